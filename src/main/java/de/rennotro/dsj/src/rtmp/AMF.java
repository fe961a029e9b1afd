/*
 * Encodes and measures AMF values in byte arrays and builds chunk headers for RTMP messages. The
 * encode methods write at a start offset and return the offset just past what they wrote, so calls
 * can be chained into one buffer. The caller must size that buffer in advance. objectLength reads
 * a type byte and returns how many bytes the value starting there takes, and readString decodes a
 * length-prefixed string. AMFType relies on the type ids and the LOF_ byte counts below to size
 * its encodings.
 */
package de.rennotro.dsj.src.rtmp;

import de.rennotro.dsj.DSJUtils;

public class AMF {
    public static final int NUM = 0;
    public static final int BOOL = 1;
    public static final int STRING = 2;
    public static final int OBJECT = 3;
    public static final int INT = 4;
    public static final int NULL = 5;
    public static final int UNDEFINED = 6;
    public static final int REF = 7;
    public static final int ECMA_ARRAY = 8;
    public static final int END = 9;
    public static final int STRICT_ARRAY = 10;
    public static final int DATE = 11;
    public static final int XML = 11;
    public static final int BYTE_ARRAY = 12;
    public static final int SHORT = 16;
    
    /**
     * Byte counts of whole encoded values: 1 type byte plus the payload, e.g. NUM is 1 + 8 = 9 and
     * the date is 1 + 8 + 2 = 11.
     */
    public static final int LOF_NULL = 1;
    public static final int LOF_BOOL = 2;
    public static final int LOF_INT = 4;
    public static final int LOF_NUM = 9;
    public static final int LOF_REF = 12;
    public static final int LOF_SWFDATE = 11;
    
    public static final String STR_UNDEFINED = "undefined";
    public static final String STR_TRUE = "true";
    public static final String STR_FALSE = "false";
    
    
    /**
     * Returns the byte length of the value whose type byte is at start, or -1 for an unhandled
     * type or an object with no end marker.
     */
    public static int objectLength(byte[] data, int start, int size){
        int type = (0xFF &(int)data[start]);
        switch(type){
            case NUM:
                return LOF_NUM;
            case BOOL:
                return LOF_BOOL;
            case INT:
                return LOF_INT;
            case NULL:
                return LOF_NULL;
            case DATE:
                return LOF_SWFDATE;
            case OBJECT:
                // The scan stops at the first 00 00 09 from start, so a nested object's marker
                // ends it early. Example: an object at 10 whose marker sits at 20..22 gives 23 -
                // 10 = 13.
                for(int i = start; i < data.length - 2; i++)
                    if(data[i] == 0x00 && data[i+1] == 0x00 && data[i+2] == END)
                        return (i + 3) - start;
                return -1;
            case STRING:
                // The type byte plus the 2-byte big-endian length plus the text, e.g. length 00 05
                // gives 8.
                return 3 + (((0xFF & (int)data[start + 1]) << 8) | (0xFF &(int)data[start + 2]));
            case SHORT:
                return 2;
            case STRICT_ARRAY:
                // The element count is read at start+1 and multiplied by the length of the first
                // element at start+5, so the result holds only when all elements share that
                // length.
                return 5 + DSJUtils.readInt(data, start + 1) * objectLength(data, start + 5, size);
        }
        return -1;
    }
    
    /**
     * Writes the NUM type byte, then the 8 bytes of value most significant first. Callers pass
     * Double.doubleToLongBits, e.g. 1.0 gives 00 3F F0 00 00 00 00 00 00.
     */
    public static int encodeNum(long value, byte[] target, int start){
        target[start++] = NUM;
        for(int i = 0; i < 8; i++)
            target[start++] = (byte)(value>>(8 * (7 - i)));
        return start;
    }

    /**
     * Two bytes big-endian with no type byte; bits above 16 are dropped, e.g. 0x1234 gives 12 34.
     */
    public static int encodeShort(int value, byte[] target, int start){
        for(int i = 0; i < 2; i++)
            target[start++] = (byte)(value >> (8 * (1 - i)));
        return start;
    }
    
    /**
     * Four bytes big-endian with no type byte, e.g. 258 gives 00 00 01 02.
     */
    public static int encodeInt(int value, byte[] target, int start){
        for(int i = 0; i < 4; i++)
            target[start++] = (byte)(value >> (8 * (3 - i)));
        return start;
    }
    
    public static int encodeBool(boolean value, byte[] target, int start){
        target[start++] = BOOL;
        target[start++] = (byte)(value ? 1 : 0);
        return start;
    }
    
    /**
     * null writes nothing and "undefined" writes the single UNDEFINED byte. Otherwise target needs
     * the encoded byte length + 2 bytes, one more when longStr adds the type byte.
     */
    public static int encodeString(String string, boolean longStr, byte[] target, int start){
        if(string == null)
            return start;
        if(string.equals(STR_UNDEFINED)){
            target[start++] = UNDEFINED;
            return start;
        }
        if(longStr)
            target[start++] = STRING;
        // The default charset is used, and the prefix counts bytes, not characters. Example: "hi"
        // with longStr gives 02 00 02 68 69.
        byte[] bytes = string.getBytes();
        target[start++] = (byte)(bytes.length >> 8);
        target[start++] = (byte)bytes.length;
        for(int i = 0; i < bytes.length; i++)
            target[start++] = bytes[i];
		return start;
    }
    
    public static int encodeNull(byte[] target, int start){
        target[start++] = NULL;
        return start;
    }
    
    public static int writeObjectStart(int offset, byte[] dest){
        dest[offset++] = OBJECT;
        return offset;
    }
    
    /**
     * Writes the 00 00 09 marker that objectLength scans for when measuring an object.
     */
    public static int writeObjectEnd(int offset, byte[] dest){
        dest[offset++] = 0x00;
        dest[offset++] = 0x00;
        dest[offset++] = END;
        return offset;
    }
    
    /**
     * offset points at the 2-byte length itself, not at a type byte.
     */
    public static String readString(byte[] data, int offset){
        int strLen = ((0xFF & (int)data[offset]) << 8) | (0xFF & (int)data[offset + 1]);
        byte[] strData = new byte[strLen];
        System.arraycopy(data, offset + 2, strData, 0, strLen);
        return new String(strData);
    }
    
    /**
     * Builds a chunk header of the given length (1, 4, 8 or 12 bytes). The first byte holds the
     * header type in its top two bits and the channel in the lower six; it is followed, as far as
     * the header length allows, by the 3 byte timestamp, the 3 byte body length, the message type id
     * and the little-endian stream id. A given body is appended after the header.
     */
    public static byte[] createAMFHeader(int headerLength, int channel, byte[] timestamp, int length, int id, int streamId, byte[] body){
        byte[] header;
        if(body == null)
            header = new byte[headerLength];
        else
            header = new byte[headerLength + body.length];
        switch(headerLength){
            case 1:
                // A 1-byte header with no body is returned at once.
                if(body == null)
                    return new byte[]{(byte)(0xC0|(channel & 0x3F))};
                header[0] = (byte)(0xC0|(channel & 0x3F));
                break;
            case 4:
                header[0] = (byte)(0x80|(channel & 0x3F));
                header[3] = 0x00;
                break;
            case 8:
                header[0] = (byte)(0x40|(channel & 0x3F));
                header[3] = 0x00;
                // A negative length with a body takes the body's size, e.g. a 5-byte body gives 00
                // 00 05.
                if(length < 0 && body != null)
                    length = body.length;
                for(int i = 0; i < 3; i++)
                    header[4 + i] = (byte)(length >> 8 * (2 - i)); //length of body
                header[7] = (byte)id; //mId
                break;
            case 12:
                header[0] = (byte)(channel & 0x3F); // byte 0
                header[3] = 0x00;
                for(int i = 0; i < 3; i++)
                    header[4 + i] = (byte)(length >> 8 * (2 - i)); //length of body
                header[7] = (byte)id;
                // The stream id is written least significant byte first, e.g. 1 gives 01 00 00 00.
                // A negative id becomes 0.
                if(streamId < 0) streamId = 0;
                for(int i = 0; i < 4; i++)
                    header[8 + i] = (byte)(streamId >> i*8);
        }
        // Without a timestamp, bytes 1 to 3 keep their zero from allocation.
        if(timestamp != null)
            System.arraycopy(timestamp, 0, header, 1, 3);
        if(body != null)
            System.arraycopy(body, 0, header, headerLength, body.length);
        return header;
    }
}
