/*
 * Reads fields out of Flash Video data held in a byte array, choosing the layout by an integer
 * mode: 12 for the 9-byte file header, 13 for an 11-byte tag header, 14 for tag body data in AMF
 * form and 15 for a bit-packed video frame header. getHeader and getNextHeaderStart find and copy
 * header bytes. parseInt returns one field chosen by an item code, or logs every field of that
 * mode when item is negative. parseObject decodes one AMF value by its type byte. Object and
 * strict-array values recurse back into parseObject and use AMF.objectLength to step from one
 * value to the next.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;

import java.util.Vector;

/**
 * Parser for Flash Video streams.
 */
final class FlvBitstreamParser extends BitstreamParser {
    /**
     * Sets the inherited parser type to 12, the same number used below as the file-header mode.
     */
    FlvBitstreamParser() {
        parserType = 12;
    }

    /**
     * Return the header of the request type.
     * 
     * @param mode 12 for the file header, 13 for a tag header
     * @param stream 	complete stream
     * @param from start of header
     * @param length available stream length
     * @return header, or null if none was found
     */
    public byte[] getHeader(int mode, byte[] stream, int from, int length) {
        // Only modes 12 and 13 can produce a header; any other mode falls through to null.
        switch (mode) {
        case 12: {
            // file header
            int from_;
            // The search runs over the whole array from index 0, so from and length are not used
            // here; the nine bytes are copied from the first "FLV" match.
            if ((from_ = indexOfString(stream, "FLV"))< 0)
                return null;
            byte[] header = new byte[9];
            System.arraycopy(stream, from_, header, 0, 9);
            return header;
        }
        case 13:
            // tag header: audio (8), video (9) or script data (18)
            if ((stream[from]&0xff) == 8 || (stream[from]&0xff) == 9 || (stream[from]&0xff) == 18) {
                // Eleven bytes are copied starting at from: the type byte plus the fields that
                // parseInt mode 13 reads at offsets 1 to 10.
                byte[] header = new byte[11];
                System.arraycopy(stream, from, header, 0, 11);
                return header;
            }
            break;
        }
        return null;
    }

    /**
     * Only mode 12 has a search; it returns the index of the first "FLV" in the whole array or -1,
     * and every other mode returns -1.
     */
    public int getNextHeaderStart(int mode, byte[] stream, int from, int length) {
        switch (mode) {
        case 12:
            return indexOfString(stream, "FLV");
        }
        return -1;
    }

    /**
     * Read an integer value.
     * 
     * @param stream
     * @param from offset to start reading from
     * @param length available length
     * @param item request, negative to log all fields
     * @return integer value (-1 if failed)
     */
    public int parseInt(int mode, byte[] stream, int from, int length, int item) {
        // Each mode reads its fields in a fixed order. An item that matches a code returns that
        // field at once, a negative item logs every field, and any other item runs through to the
        // final -1.
        int tagLen, ts;
        switch (mode) {
        case 12: {
            // file header
            if (item < 0)
                DSJUtils.logln("FLV header: ");
            int version = stream[from+3]&0xff;
            if (item == 12000)
                return version;
            if (item < 0)
                DSJUtils.logln("  version: " +version);

            // Bit 2 of the flags byte is shifted down to 0 or 1; for example, flags 0x05 give
            // audio 1 here and video 1 from bit 0 below.
            int typeFlagsAudio = (stream[from+4]&0x04)>>2;
            if (item == 12001)
                return typeFlagsAudio;
            if (item < 0)
                DSJUtils.logln("  typeFlagsAudio: " +typeFlagsAudio);

            int typeFlagsVideo = stream[from+4]&0x01;
            if (item == 12002)
                return typeFlagsVideo;
            if (item < 0)
                DSJUtils.logln("  typeFlagsVideo: " +typeFlagsVideo);

            int headerLen = DSJUtils.readInt(stream, from+5);
            if (item == 12003)
                return headerLen;
            if (item < 0)
                DSJUtils.logln("  dataOffset: " +headerLen);
            break;
        }
        case 13: {
            // tag header
            if (item < 0)
                DSJUtils.logln("FLV tag: ");
            int type = stream[from]&0xff;
            if (item == 12010)
                return type;
            if (item < 0)
                DSJUtils.logln("  type: " +type);

            // Tag fields sit at fixed offsets from the type byte: a 3-byte size at 1, a 3-byte
            // timestamp at 4, its extension byte at 7 and a 3-byte stream ID at 8. tagLen and ts
            // are reused for the later fields.
            tagLen = DSJUtils.readInt(stream, from+1, 3);
            if (item == 12011)
                return tagLen;
            if (item < 0)
                DSJUtils.logln("  size: " +tagLen);
            ts = DSJUtils.readInt(stream, from+4, 3);
            if (item == 12012)
                return ts;
            if (item < 0)
                DSJUtils.logln("  time: " +ts);
            ts = stream[from+7]&0xff;
            if (item == 12013)
                return ts;
            if (item < 0)
                DSJUtils.logln("  time, ext: " +ts);
            tagLen = DSJUtils.readInt(stream, from+8, 3);
            if (item == 12014)
                return tagLen;
            if (item < 0)
                DSJUtils.logln("  streamID: " +tagLen);
            break;
        }
        // Item 12030 is checked before any read and returns the offset where skipObject stopped
        // walking the AMF object at from; other items read the previous tag size at from.
        case 14: {
            // tag body
            if (item == 12030)
                return skipObject(stream, from, length);
            int previousTagSize = DSJUtils.readInt(stream, from);
            if (item == 12020)
                return previousTagSize;
            if (item < 0)
                DSJUtils.logln("  prev. tag size: " +previousTagSize);
            break;
        }
        case 15: {
            // Mode 15 works in bits: the byte offset from becomes a bit offset, so from 2 starts
            // at bit 16, and offset then advances by the width of each field.
            int offset = from << 3;
            if (item < 0)
                DSJUtils.logln("");
            int frame_mode = DSJUtils.getBits(stream, offset++, 1);
            if (item < 0)
                DSJUtils.logln("frame_mode "+frame_mode);
            int qp = DSJUtils.getBits(stream, offset, 6);
            if (item < 0)
                DSJUtils.logln("qp "+qp);
            offset += 6;
            int marker = DSJUtils.getBits(stream, offset++, 1);
            if (item < 0)
                DSJUtils.logln("marker "+marker);
            // The version, size and render fields are read only when frame_mode is 0; otherwise no
            // item can match and the method returns -1.
            if (frame_mode == 0) {
                int version = DSJUtils.getBits(stream, offset, 5);
                if (item < 0)
                    DSJUtils.logln("   version "+version);
                offset += 5;
                int version2 = DSJUtils.getBits(stream, offset, 2);
                if (item < 0)
                    DSJUtils.logln("   version2 "+version2);
                offset += 2;
                int interlace = DSJUtils.getBits(stream, offset++, 1);
                if (item < 0)
                    DSJUtils.logln("   interlace "+interlace);
                // A 16-bit field is skipped when marker is 1 or version2 is 0, which moves the
                // following size bytes two bytes further on.
                if (marker == 1 || version2 == 0) {
                    int offs_ = DSJUtils.getBits(stream, offset, 16);
                    if (item < 0)
                        DSJUtils.logln("   offset "+offs_);
                    offset += 16;
                }
                // The four 8-bit size fields come y first, then x. The item codes do not follow
                // that order: 12041 and 12043 are the y values.
                int dim_y = DSJUtils.getBits(stream, offset, 8);
                if (item == 12041)
                    return dim_y;
                if (item < 0)
                    DSJUtils.logln("   dim_y "+dim_y);
                offset += 8;
                int dim_x = DSJUtils.getBits(stream, offset, 8);
                if (item == 12040)
                    return dim_x;
                if (item < 0)
                    DSJUtils.logln("   dim_x "+dim_x);
                offset += 8;
                int render_y = DSJUtils.getBits(stream, offset, 8);
                if (item == 12043)
                    return render_y;
                if (item < 0)
                    DSJUtils.logln("   render_y "+render_y);
                offset += 8;
                int render_x = DSJUtils.getBits(stream, offset, 8);
                if (item == 12042)
                    return render_x;
                if (item < 0)
                    DSJUtils.logln("   render_x "+render_x);
            }
            break;
        }
        }
        return -1;
    }

    /**
     * Read an object.
     * 
     * @param stream
     * @param from offset to start reading from
     * @param length available length
     * @param item request
     * @return parsed value, or null
     */
    public Object parseObject(int mode, byte[] stream, int from, int length, int item) {
        // Only mode 14 is decoded, and item is not used. The first byte is the AMF type marker and
        // the value starts at from+1; any other mode gives null.
        if (mode == 14) {
            switch (stream[from]) {
                case 0x00:
                    // number
                    return new Double(DSJUtils.readDouble(stream,from+1));
                case 0x01:
                    // boolean
                    return new Boolean(stream[from+1] == 0x01);
                case 0x02:
                    // string
                    return AMF.readString(stream, from+1);
                case 0x03:
                    // object
                    return readObject(stream, from, length);
                case 0x04: {
                    // movieclip
                    int pos = from+1;
                    int value = 0;
                    // A read past the array end is swallowed, and whatever bits were gathered so
                    // far are returned.
                    try {
                        // The value is a variable-length integer. The first loop counts bytes
                        // whose high bit is set, and the second joins the low 7 bits of each byte,
                        // most significant first. For example, bytes 0x81 0x05 leave count at 1
                        // after the decrement and give (1<<7)|5 = 133.
                        int count = 1;
                        while ((stream[pos++]&0x80) != 0)
                            count++;
                        count--;
                        for (pos = from+1; count >= 0; pos++) {
                            value |= (stream[pos]&0x7f) << count*7;
                            count--;
                        }
                    } catch (Exception e) {}
                    return new Integer(value);
                }
                case 0x05:
                    // null
                    return null;
                case 0x0A:
                    // strict array
                    return readStrictArray(stream, from, length);
                case 0x0B:
                    // date
                    return new Double(DSJUtils.readDouble(stream,from+1));
                // Long strings are not decoded and give null, as do unknown type bytes.
                case 0x0C:
                    // long string
                    return null;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Returns the object's members as one flat array that alternates property name and value, such
     * as {name, value, name2, value2}. The end bound is from plus AMF.objectLength of the whole
     * object, or the given length when that length is negative.
     */
    private Object[] readObject(byte[] stream, int from, int length) {
        int dataChunkEnd;
        if ((dataChunkEnd = AMF.objectLength(stream, from, length)) < 0) {
            dataChunkEnd = (length);
        } else dataChunkEnd += from;
        Vector ret = new Vector();
        // Skips the type byte so that from points at the first property name.
        from += 1;
        while (from < dataChunkEnd && from < stream.length) {
            int ptr = from;
            String s = AMF.readString(stream, ptr);
            ret.add(s);
            // Steps past the name string: its character count plus the 2-byte length prefix.
            ptr += (s.length()+2);
            // Nested objects and arrays recurse through parseObject, with the object's end passed
            // as the available length.
            Object o = parseObject(14, stream, ptr, dataChunkEnd, 0);
            ret.add(o);
            int objLen = AMF.objectLength(stream, ptr, length);
            // A value length of zero or less stops the loop, since from would otherwise not
            // advance.
            if (objLen <= 0)
                break;
            from = ptr + objLen;
        }
        Object[] o = new Object[ret.size()];
        ret.copyInto(o);
        return o;
    }

    /**
     * Walks an AMF object member by member as readObject does, but builds no values. It returns
     * the offset where it stopped: past the last member it could measure, or at the chunk end. A
     * read that throws or a value length that is not positive ends the walk early.
     */
    private static int skipObject(byte[] stream, int from, int length) {
        int dataChunkEnd;
        if ((dataChunkEnd = AMF.objectLength(stream, from, length)) < 0) {
            dataChunkEnd = (length);
        } else dataChunkEnd += from;
        from += 1;
        while (from < dataChunkEnd) {
            try {
                // The name length is the 2-byte length field plus those 2 bytes, so a 5-character
                // name spans 7 bytes.
                int nameLen = DSJUtils.readInt(stream, from, 2) + 2;
                int valueLen = AMF.objectLength(stream, from + nameLen, length);
                if (valueLen <= 0)
                    break;
                from += nameLen + valueLen;
            } catch (Exception e) {
                break;
            }
        }

        return from;
    }

    /**
     * Decodes a strict array: a 4-byte element count after the type byte, then that many AMF
     * values laid end to end. Collection stops when the count is reached, the array runs out, a
     * value length is not positive or a read throws; a count of zero or less gives an empty array.
     */
    private Object[] readStrictArray(byte[] stream, int from, int length) {
        int ptr = from+1;
        int elements = DSJUtils.readInt(stream, ptr);
        ptr += 4;
        Vector ret = new Vector();
        while (ret.size() < elements && ptr < stream.length) {
            try {
                ret.add(parseObject(14, stream, ptr, length, 0));
                int objLen = AMF.objectLength(stream, ptr, length);
                if (objLen <= 0)
                    break;
                ptr += objLen;
            } catch (Exception e) {
                break;
            }
        }
        Object[] o = new Object[ret.size()];
        ret.copyInto(o);
        return o;
    }

    /**
     * Byte search that returns the first index where the bytes of s appear, or -1. Start positions
     * run from 0 to stream.length - s.length() - 1, and s.getBytes() uses the platform default
     * charset.
     */
    private static int indexOfString(byte[] stream, String s) {
        int found = -1;
        outer: for (int i = 0; i < stream.length-s.length(); i++) {
            inner: for (int j = 0; j < s.length(); j++) {
                if (stream[i+j] != s.getBytes()[j])
                    break inner;
                else {
                    if (j == s.length()-1) {
                        found = i;
                        break outer;
                    }
                }
            }
        }
        return found;
    }
}
