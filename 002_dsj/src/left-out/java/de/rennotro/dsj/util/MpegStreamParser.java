/*
 * Pulls header structures out of raw MPEG data and decodes fields from them: transport-stream
 * packets found by sync byte 0x47 and PID, PES and program-stream units found by start code, plus
 * the PAT, PMT and program stream map tables. getHeader locates and copies one unit from a buffer.
 * parseInt, getIntValues and fillValues then read single values or arrays from such a unit, with
 * the format code picking the layout and the id picking the field; an id of -1 logs the decoded
 * fields instead. The instance fields packetSize and pmtPid carry state between calls:
 * detectPacketSize and setParserParameter set packetSize, getHeader records pmtPid, and both later
 * decide which packets match.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Subclass of BitstreamParser; inputMode, isStartCode and readBits come from there. Setting
 * parserType to 2 in the constructor is the only state it passes to the base class.
 */
final class MpegStreamParser extends BitstreamParser {

    /**
     * PID of the program map table; -1 until getHeader format 52 or parameter 52 sets it.
     * getIntValues format 52 only filters packets by it when it is above 0.
     */
    private int				pmtPid = -1;

    /**
     * Transport packet length in bytes. Scans that require i % packetSize == 0 only find packets
     * when the buffer starts on a packet boundary.
     */
    private int         	packetSize = 188;
    /**
     * Milliseconds added per frame when parseInt turns a GOP time code into milliseconds (id
     * 1010); parameter 1004 overrides it.
     */
    private int			 	frameInterval = 33;


    /**
     * Display names that dumpPmt matches by index with streamTypeIds; both arrays hold 24 entries.
     */
    private String[]		streamTypeNames = {
        "custom", "MPEG-1 video", "MPEG-2 video", "MPEG-2 MOTO",
        "MPEG-1 audio", "MPEG-2 audio", "PRIVATE_SECTIONS", "PES_PRIVATE",
        "ISO/IEC 13818-7 Audio", "MP4V", "MP4A", "H264", " ? ", "private", "a52",
        "spu", "lpcm", "sdds", "dts", "A52 vls", "DVD_SPU", "SDDS", "MP4 generic",
        "priv. ES"};



    /**
     * Stream type values looked up by dumpPmt; a match at index t prints streamTypeNames[t], and
     * no match prints "unknown".
     */
    private int[]			streamTypeIds = {
        0,    1,    2,   0x80,
        0x3,  0x4,  0x5,  0x6,
        0xF,  0x10, 0x11, 0x1B, 0x68, 0xa0,
        0x81, 0x82, 0x83, 0x84, 0x85, 0x91, 0x92, 0x94, 0x12, 0xea
    };

    /**
     * Indexed by the low 4 bits of byte 7 of a sequence header (parseInt format 2, id 1004);
     * indices with no entry give -1.
     */
    private int[]			frameRateTable = {0,2398,2400,2500,2997,3000,5000,5994,6000,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Indexed by the high 4 bits of byte 7 of a sequence header (parseInt format 2, id 1002);
     * indices with no entry give -1.
     */
    private int[]			aspectRatioTable = {0,11,43,169,2211,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Candidate packet sizes in the order detectPacketSize tries them; the first size that fits
     * wins.
     */
    private int[]			packetSizes = {188, 192, 208};

    /**
     * Feedback taps of the 32-bit shift register in computeCrc; where tap j is 1, stage j takes
     * the previous stage XOR the feedback bit.
     */
    private int[] 			lfsrTaps = {1,1,1,0,1,1,0,1,1,0,1,1,1,0,0,0,1,0,0,0,0,0,1,1,0,0,1,0,0,0,0,0,1};
    /**
     * Shift register stages shared by every computeCrc call, which is why that method is
     * synchronized.
     */
    private int[] 			lfsrState = new int[32];

    MpegStreamParser() {
        new CRC32();
        parserType = 2;
    }

    /**
     * Parameter 40 sets packetSize, 52 sets pmtPid and 1004 sets frameInterval; any other id is
     * ignored.
     */
    @Override
    public final void setParserParameter(int id, int value) {
        switch (id) {
        case 40:
            packetSize = value;
            return;
        case 52:
            pmtPid = value;
            return;
        case 1004:
            frameInterval = value;
            break;
        }
    }


    // start detection part ------------------------------------------------------------

    @Override
    public final byte[] getHeader(int format, byte[] buf, int off, int len) {
        byte[] out = null;
        // The format code picks the search: formats 1 to 32 look for a fixed start-code id, 51 to
        // 54 look for transport packets by PID, and 60 to 62 copy a start-code unit up to the next
        // start code. The off and len arguments are not used; every search begins at index 0 of
        // buf.
        switch (format) {
        case 1:
            out = findPesPacket(buf, 0);
            break;
        // Format 2 searches for id 179 (0xB3), the one id that findPesPacket sizes specially.
        case 2:
            out = findPesPacket(buf, (int) 179);
            break;
        case 4:
            out = findPesPacket(buf, (int) 181);
            break;
        case 8:
            out = findPesPacket(buf, (int) 183);
            break;
        case 16:
            out = findPesPacket(buf, (int) 184);
            break;
        case 32:
            out = findPesPacket(buf, (int) 186);
            break;

        // Formats 51, 53 and 54 look for the fixed PIDs 0, 1 and 17.
        case 51:
            out = extractPidPacket(buf, format, 0);
            break;

        case 52:
            // The first call only finds the PMT PID and returns null. After pmtPid is set, each
            // later call returns the packet that carries that PID.
            if (pmtPid < 0) {
                // look up the PMT PID in the PAT (PID 0)
                pmtPid = -1;
                // A packet counts only if its 0x47 sits on a packetSize boundary and its 13-bit
                // PID (bits from bytes i+1 and i+2) is 0.
                for (int i=0;i<buf.length-10; i++) {
                    if ((((int)buf[i])&0xFF)==0x47 && i%packetSize==0) {
                        if ((((int)buf[i+1]&0x3F)<<8 | ((int)buf[i+2])&0xFF)==0) {
                            int x = i+4;
                            // Adaptation-field control values 2 and 3 mean an adaptation field
                            // follows the 4-byte header, so the length byte plus that many bytes
                            // are skipped to reach the payload.
                            if (((int)(buf[i+3]&0x30))>>4>1) x += 1+((int)buf[i+4]&0xFF);
                            pmtPid = extractPid(buf, x);
                            break;
                        }
                    }
                }
            } else out = extractPidPacket(buf, format, pmtPid);
            break;

        case 53:
            out = extractPidPacket(buf, format, 1);
            break;

        case 54:
            out = extractPidPacket(buf, format, 17);
            break;

        case 60:
        case 61:
        case 62:
            // For formats 60 to 62, each start code marks a unit that runs to the next start code.
            // Only the first unit whose id byte matches the format is copied; the scan stops 10
            // bytes before the end, so a unit near the end is cut at that point.
            for (int i=0; i<buf.length-10; i++) {
                if (isStartCode(buf, i)) {
                    int id = (int) buf[i+3]&0xFF;
                    int j;
                    for (j=i+4;j<buf.length-10; j++) {
                        if (isStartCode(buf, j)) break;
                    }
                    switch (format) {
                    case 60:
                        if (id == 0xBA) {
                            out = new byte[j-i];
                            System.arraycopy(buf, i, out, 0, out.length);
                            return out;
                        }
                        break;
                    case 61:
                        if (id == 0xBB) {
                            out = new byte[j-i];
                            System.arraycopy(buf, i, out, 0, out.length);
                            return out;
                        }
                        break;
                    case 62:
                        if (id == 0xBC) {
                            out = new byte[j-i];
                            System.arraycopy(buf, i, out, 0, out.length);
                            return out;
                        }
                        break;
                    }
                }
            }
            return null;
        // Any other format is used directly as the start-code id to search for.
        default: return findPesPacket(buf, format);
        }

        return out;
    }

    /**
     * Returns the first transport packet with the given PID, minus its trailing 0xFF stuffing
     * bytes, or null if no packet matches.
     */
    private byte[] extractPidPacket(byte[] data, int format, int pid) {

        switch (format) {
        case 51:
        case 52:
        case 53:
        case 54: {
            for (int i=0;i<data.length-10; i++) {
                if ((((int)data[i])&0xFF)==0x47) {
                    try {
                        // A sync byte counts only if the bytes one and two packetSize steps ahead
                        // are also 0x47. A step that runs past the end of the buffer is not
                        // checked, so packets at the end of the buffer still qualify.
                        if ((i+packetSize<data.length && (((int)data[i+packetSize])&0xFF)!=0x47) ||
                            (i+2*packetSize<data.length && (((int)data[i+2*packetSize])&0xFF)!=0x47)) continue;
                    } catch (Exception e) { if (data.length > 192) break; }
                    int pidf;
                    // The PID is the low 5 bits of byte 1 joined with byte 2. For example, 0x41
                    // 0x00 gives PID 0x100.
                    if ((pidf = (((int)data[i+1]&0x1F)<<8 | ((int)data[i+2]&0xFF)))==pid) {
                        // The packet is cut short if the buffer ends before packetSize bytes.
                        byte[] out = new byte[packetSize>i+data.length?data.length-i:packetSize];
                        // strip trailing stuffing bytes
                        int j = i+packetSize-1;
                        if (j>=data.length) j = data.length-1;
                        // The copy shrinks by one byte for each trailing 0xFF. For example, a
                        // 188-byte packet that ends in 100 stuffing bytes is returned as 88 bytes.
                        while (j > i && ((((int)data[j])&0xFF)==0xFF)) { j--; out = new byte[out.length-1]; }
                        try {
                            System.arraycopy(data, i, out, 0, out.length);
                            return out;
                        } catch (Exception e) { return null; }
                    }
                }
            }
            break;
        }
        }

        return null;
    }

    /**
     * Copies a unit that starts at a start code whose id byte matches id. An id of 0xC0 also
     * matches ids 0xC0 to 0xDF, and 0xE0 matches 0xE0 to 0xEF.
     */
    private byte[] findPesPacket(byte[] buf, int id) {
        for (int i = 0; i<buf.length-4; i++) {
            if (isStartCode(buf, i)) {
                if (((((int)buf[i+3]&0xFF)==id) ||
                        ((id==0xC0) && (((int)buf[i+3]&0xFF)>=0xC0) &&
                         (((int)buf[i+3]&0xFF)<0xE0)) ||
                        ((id==0xE0) && (((int)buf[i+3]&0xFF)>=0xE0) &&
                         (((int)buf[i+3]&0xFF)<0xF0)))) {

                    // The default copy is 11 bytes from the start code.
                    int off = 11;

                    // For id 0xB3, bits 1 and 0 of byte 10 each add 8 bytes. The length then
                    // becomes the distance to the next start code if one is found, so the flag sum
                    // only holds when no start code follows.
                    if (id==0xb3 && buf.length>=32 && i+10<buf.length) {
                        if (((buf[i+10] >>1)&0x1)!=0) off += 8;
                        if ((buf[i+10]&0x1)!=0) off += 8;
                        for (int j=i+4;j<buf.length; j++) {
                            if (isStartCode(buf, j)) {
                                off = j-i;
                                break;
                            }
                        }
                    }
                    // Returns null when the buffer holds fewer bytes than the length worked out; a
                    // partial unit is never returned.
                    if (off > buf.length-i) return null;
                    byte[] out = new byte[off];
                    System.arraycopy(buf, i, out, 0, out.length);
                    return out;
                }
            }
        }
        return null;
    }


    // start parsing part --------------------------------------------------------------

    @Override
    public final int parseInt(int format, byte[] buf, int off, int len, int id) {

        switch (format) {
        // Sequence header fields, read at offsets from off. For example, bytes 4 to 6 of 0x2D 0x02
        // 0x40 give width 0x2D0 = 720 and height 0x240 = 576.
        case 2 : {

            // sequence header: 12 bit width, 12 bit height, 4 bit aspect ratio index, 4 bit frame rate index

            if (id == 1000) return ((((int)buf[off+4]&0xFF)<<4 | ((int)buf[off+5]&0xF0)>>4));
            if (id == 1001) return ((((int)buf[off+5]&0xF)<<8 | ((int)buf[off+6]&0xFF)));
            if (id == 1003) return (((int)buf[off+7]&0xFF)>>4);
            // Ids 1002 and 1004 turn the same nibbles that 1003 and 1005 return into table values.
            if (id == 1002) return aspectRatioTable[(((int)buf[off+7]&0xFF)>>4)];
            if (id == 1005) return (((int)buf[off+7]&0xF));
            if (id == 1004) return frameRateTable[(((int)buf[off+7]&0xF))];

            if (id == -1) {
                DSJUtils.dump(-1, "seq.Header at: "+off, buf, off, Math.min(off+16, len));
                DSJUtils.logln("");
                DSJUtils.logln(-1, "   width: "+(((int) buf[off+4]&0xFF)<<4 | ((int)buf[off+5]&0xF0)>>4));
                DSJUtils.logln(-1, "   height: "+(((int)buf[off+5]&0xF)<<8 | ((int)buf[off+6]&0xFF)));
                DSJUtils.logln(-1, "   aspect idx: "+(((int)buf[off+7]&0xFF)>>4));
                DSJUtils.logln(-1, "   frameRate idx: "+(((int)buf[off+7]&0xF)));

            }
            break;
        }

        // The time code is read bit by bit, and the id picks the value at which reading stops; any
        // id without a match only finishes reading, or logs when negative.
        case 16 : {

            // group of pictures header
            // time code: drop flag | 5 bit hours | 6 bit minutes | marker | 6 bit seconds | 6 bit frames

            if (id < 0) DSJUtils.logln("GOP Header at " + off);
            int hrs = (((int)buf[off+4]&0xFF)>>2 & 0x1F);
            if (id == 1006) return hrs;
            int mins = (((int)buf[off+4]&0x3)<<4 | ((int)buf[off+5]&0xFF)>>4);
            if (id == 1007) return mins;
            // Seconds take 3 bits from byte 5 below the marker bit, plus the top 3 bits of byte 6;
            // frames take the low 5 bits of byte 6 plus the top bit of byte 7.
            int secs = (((int)(buf[off+5]&0xFF)&0x7))<<3 | ((int)buf[off+6]&0xFF)>>5;
            if (id == 1008) return secs;
            int frms = ((int)(buf[off+6]&0xFF)&0x1F)<<1 | ((int)buf[off+7]&0xFF)>>7;
            if (id == 1009) return frms;
            // For example, 0:01:02 at frame 10 with the default interval of 33 gives 62000 + 330 =
            // 62330 ms.
            if (id == 1010) return ((hrs*3600000)+(mins*60000)+(secs*1000)+(frms*frameInterval));
            if (id < 0) DSJUtils.logln(hrs+":"+mins+":"+secs+":"+frms);
            break;
        }

        case 50 : {
            // Id 500 is answered even when off does not hold a sync byte, because detectPacketSize
            // searches for sync itself and stores the size it finds in packetSize.
            if (buf[off]==71 || id==500) {
                if (id == 500) return detectPacketSize(buf, len);
                if (id == 508) return (((int)buf[off+1]&0x3F)<<8 | (int)buf[off+2]&0xFF);
                if (id == 510) {
                    // PCR base from the adaptation field, in milliseconds
                    if (((int)(buf[off+3]&0x30))>>4 > 1 && (buf[off+5]>>4&0x1)!=0) {
                        // Builds the 33-bit PCR base from bytes 6 to 9 and the top bit of byte 10.
                        // It is read only when an adaptation field is present and its PCR flag
                        // (bit 4 of byte 5) is set.
                        long pts = (long)(((long)(buf[off+6]&0xFF)<<25)|((long)(buf[off+7]&0xFF)<<17)|
                                          ((long)(buf[off+8]&0xFF)<<9)|((long)(buf[off+9]&0xFF)<<1)|
                                          ((long)(buf[off+10]&0x80)>>7));
                        // The base counts 90 kHz ticks, so dividing by 90 gives milliseconds; for
                        // example, 90000 gives 1000.
                        return (int)(pts/90L);
                    }
                }
            }
            break;
        }

        // Compares a table's stored check value (id 504) with one worked out by computeCrc (id
        // 505). Both are read only when the section fits inside buf.
        case 51 : {
            parseTableValues(buf, off, len, id);
            // With inputMode not 0, offset starts at -1, and the check below ends the case unless
            // a sync byte moved offset to 3 or more.
            int offset = inputMode == 0 ? off : -1;
            if ((((int)buf[off])&0xFF)==0x47) {
                offset += 4;
                if (((int)(buf[off+3]&0x30))>>4 > 1) offset += 1 + ((int)buf[off+4]&0xFF);
            }
            if (offset < 0 || offset >= buf.length) break;
            // The byte at offset is the pointer field, so the table starts 1 + pointer bytes after
            // it.
            int tableStart = offset + 1 + ((int)buf[offset]&0xFF);
            if (tableStart + 2 >= buf.length) break;
            // The 12-bit section length comes from the low nibble at tableStart+1 plus
            // tableStart+2.
            int sectionLen = (((int) buf[tableStart+1]&0xF)<<8 | ((int)buf[tableStart+2]&0xFF));
            // CRC_32 follows the program loop
            int crcOffset = tableStart + 8 + (((sectionLen-5)/4-1)<<2);
            // The check value follows 8 header bytes and one 4-byte entry for each program. For
            // example, a section length of 13 gives (13-5)/4 - 1 = 1 entry, so the check value
            // sits at tableStart + 12.
            if (crcOffset < tableStart || crcOffset + 4 > buf.length) break;
            if (id == 504) return DSJUtils.readInt(buf, crcOffset);
            if (id == 505) return (int)computeCrc(buf, tableStart, crcOffset-tableStart);
            break;
        }

        // PMT fields are read at fixed offsets; ids 508, 509 and 515 return raw header bytes
        // before any offset is worked out.
        case 52 : {
            if (inputMode == 0) {
                switch (id) {
                case -1 :
                    if (pmtPid >= 0) {
                        int currentPid = pmtPid;
                    }
                    dumpPmt(buf, off, len);
                    break;
                case 508 :
                    return (((int)buf[off+1]&0x3F)<<8 | ((int)buf[off+2]&0xFF));
                case 509 :
                    return (((int)buf[off+7]&0x3F)<<8 | ((int)buf[off+8]&0xFF));
                case 515 :
                    return ((int)buf[off+5]&0xFF);
                }
                // Moves past the 4-byte packet header, one more byte, and any adaptation field
                // with 2 extra bytes; id 514 reads 12 bits at bytes 10 and 11 from that point.
                int offset = inputMode == 0 && (((int)buf[off])&0xFF)==0x47 ? off+4 : 0;
                offset++;
                if (((int)(buf[off+3]&0x30))>>4 > 1) offset += 2 + ((int)buf[off+4]&0xFF);
                if (id == 514) return (((int)buf[offset+10]&0xF)<<8 | ((int)buf[offset+11]&0xFF));
            } else if (id < 0) {
                if (pmtPid >= 0) {
                    int currentPid = pmtPid;
                }
                dumpPmt(buf, 0, len);
            }
            break;
        }

        case 55 : {
            // With transport input, pos skips the 4-byte header and any adaptation field so that
            // it points at the PES start code. Otherwise pos moves back one byte from off.
            int pos = off;
            if (inputMode == 0) {
                if (((int)(buf[off+3]&0x30))>>4 > 1) pos = off + (1 + ((int)buf[off+4]&0xFF));
                pos += 4;
            } else pos--;
            if (id < 0) DSJUtils.log("PES header\n");
            int streamId = ((int)buf[pos+3]&0xFF);
            if (id == 650) return streamId;
            if (id < 0) DSJUtils.logln("    Stream ID: "+DSJUtils.decHex(streamId));
            int packetLength = (((int)buf[pos+4]&0xFF)<<8 | ((int)buf[pos+5]&0xFF));
            if (id == 651) return packetLength;
            if (id < 0) DSJUtils.logln("    Packet length: "+packetLength);
            // These stream ids carry no optional PES header, so flags, header length and PTS are
            // read only for the other ids.
            if (streamId != 0xBC && streamId != 0xBE && streamId != 0xBF && streamId != 0xF0 &&
                    streamId != 0xF1 && streamId != 0xFF && streamId != 0xF2 && streamId != 0xF8) {
                if (id < 0) {
                    DSJUtils.logln("    PTS, DTS: "+(((int)buf[pos+7]&0xFF)>>6));
                    DSJUtils.logln("    ESCR flag: "+(((int)buf[pos+7]&0x20)>>5));
                    DSJUtils.logln("    ES rate flag: "+(((int)buf[pos+7]&0x10)>>4));
                    DSJUtils.logln("    PES CRC flag: "+(((int)buf[pos+7]&0x2)>>1));
                    DSJUtils.logln("    PES Ext flag: "+((int)buf[pos+7]&0x1));
                    int headerLen = ((int)buf[pos+8]&0xFF);
                    DSJUtils.logln("    Header length: "+headerLen);
                    int dataStart = pos+9;
                    if (((((int)buf[pos+7]&0xFF)>>6)&0x2)!=0) {
                        // The PTS is read only when the top bit of the 2-bit PTS/DTS field in byte
                        // 7 is set, which the standard uses to mean a PTS is present.
                        long pts = (((int)buf[pos+9]&0xE0)>>1<<29 | ((int)buf[pos+10]&0xFF)<<22 |
                                    ((int)buf[pos+11]&0xFE)>>1<<14 | ((int)buf[pos+12]&0xFF)<<7 |
                                    ((int)buf[pos+13]&0xFE)>>1);
                        // refTime is in 100 ns units, because PTS counts 90 kHz ticks. For
                        // example, a PTS of 90000 gives refTime 10,000,000 and 1000 ms.
                        long refTime = pts*1000L/9L;
                        long ms = refTime/10000L;
                        int hrs = (int)(ms/3600000L);
                        int mins = (int)(ms/60000L%60L);
                        int secs = (int)(ms%60000L/1000L);
                        int rest = Math.round(refTime%10000000L);
                        DSJUtils.logln("      PTS: "+pts+", refTime: "+refTime+" - "+hrs+":"+mins+":"+secs+":"+rest);
                    }
                    // Private stream 1 payload starts after the 9 fixed bytes plus the header
                    // length; it is decoded only for logging.
                    if (streamId == 0xBD) parseDvbPrivateData(buf, dataStart+headerLen, len, id);
                }
            } else if (streamId != 0xDE) {
                if (id < 0) DSJUtils.logln("data");
            } else if (id < 0) DSJUtils.logln("padding");
            break;
        }

        case 62 : {

            // Values of the program stream map are read at fixed bit offsets from the start of
            // buf; off is not used.
            return parseProgramStreamMap(buf, id);
        }

        case 192 :
        case 224 : {
            // Formats 192 and 224 only answer id 0, with the byte at off+3; any other id gives -1.
            if (id == 0) return  ((int) buf[off+3]&0xFF);
            else return -1;
        }
        }

        return -1;
    }

    @Override
    public final int[] getIntValues(int format, byte[] buf, int off, int len, int id) {

        switch (format) {
        case 51 : {

            return parseTableValues(buf, off, len, id);
        }
        // Walks the elementary stream loop of a PMT and returns one value per stream: PIDs for ids
        // 502 and 520, stream types for 503 and 521, and a value per descriptor for 506 and 507.
        case 52 : {
            int[] out = null;
            int offset = off;
            if (inputMode == 0) offset += 4;
            if (inputMode == 0) {
                if (((int)(buf[off+3]&0x30))>>4 > 1) offset += 2 + ((int)buf[off+4]&0xFF);
                while (buf[offset]==0 || buf[offset]==(byte)0xFF) offset++;
            }

            // A packet whose PID differs from a known pmtPid gives null.
            if (pmtPid > 0 && ((((int) buf[off+1]&0x1F)<<8 | ((int)buf[off+2]&0xFF)) != pmtPid)) return null;
            // The 12 bits at bytes 10 and 11 of the section give the length of the program info
            // that comes before the stream loop, so the loop starts 12 + sectionLen bytes in.
            int sectionLen = (((int) buf[offset+10]&0xF)<<8 | ((int)buf[offset+11]&0xFF));
            switch (id) {
            case -1 : {
                dumpPmt(buf, 0, len);
                break;
            }
            case 502 :
            case 503 :
            case 506 :
            case 507 :
            case 520 :
            case 521 : {
                // The first pass counts stream entries, 5 + info length bytes each. It stops at
                // PID 0x1FFF or stream type 0xFF, which is how 0xFF stuffing reads; the count
                // sizes the output array.
                int l = 12+sectionLen;
                int count = 0;

                for (int i=offset+l; i<buf.length-5; i++) {
                    int type = (int) buf[i]&0xFF;
                    int pid = (((int) buf[i+1]&0x1F)<<8 | ((int)buf[i+2]&0xFF));
                    int infoLen = (((int) buf[i+3]&0xF)<<8 | ((int)buf[i+4]&0xFF));
                    i += (4+infoLen);
                    if (pid == 0x1FFF || type == 0xFF) break;
                    count++;
                }


                out = new int[count];
                offset = offset + l;

                int idx = 0;
                // end is set 4 bytes before the last non-0xFF byte, so the check value at the end
                // of the section and any stuffing after it are kept out of the loop.
                int end = len-4;
                for (int i=len-1; i>12+sectionLen; i--)
                    if (buf[i] != (byte)0xFF) {
                        end = i-4;
                        break;
                    }
                // The second pass reads each entry's type, PID and info length, and stores only
                // the fields the id asks for. idx < count keeps writes inside the array when this
                // pass reads more entries than the first.
                while (offset < end) {
                    int type = (int)buf[offset++]&0xFF;
                    if ((id == 521 || id == 503) && idx < count)
                        out[idx++] = type;
                    int pid = (((int) buf[offset++]&0x1F)<<8 | ((int)buf[offset++]&0xFF));
                    if ((id == 520 || id == 502) && idx < count)
                        out[idx++] = pid;
                    if (offset>=len-3) break;
                    int infoLen = (((int) buf[offset++]&0xF)<<8 | ((int)buf[offset++]&0xFF));
                    if (id == 506 || id == 507) {
                        for (int l2 =0; l2<infoLen && offset<buf.length-2; ) {
                            int tag = ((int)buf[offset++]&0xFF);
                            int value = ((int)buf[offset++]&0xFF);

                            l2+=2;
                            // Id 506 packs PID and descriptor tag, so PID 0x100 with tag 0x0A
                            // gives 0x100000A. Id 507 reads an int at the descriptor's data bytes.
                            if (idx<count) out[idx++] = (id == 506) ? (pid<<16)|tag : DSJUtils.readInt(buf, offset);
                            l2 += value;
                            offset += value;
                        }
                    } else {
                        offset += infoLen;
                    }
                }
            }
            }
            return out;
        }
        case 62 : {
            int[] out = null;
            // mapStart is the byte index of the last byte of the ES map length field, so the first
            // entry starts at mapStart+1.
            int mapStart = parseProgramStreamMap(buf, 624);
            int mapLength = parseProgramStreamMap(buf, 625);
            switch (id) {
            case 626 :
            case 627 : {
                int count =0;
                int pos;
                // Counts ES map entries by reading each entry's 16-bit info length, 2 bytes into
                // the entry, at a bit position; each entry spans 4 + info length bytes.
                for (int b=mapStart+1; b<mapStart+mapLength && (pos = (b<<3)+16)/8 < buf.length; b++) {
                    int infoLen = readBits(buf, pos, 16);
                    b = b+4+infoLen-1;
                    count++;
                }
                out = new int[count];

                int a = 0;
                int i = mapStart+1;
                // Second pass over the same entries: id 627 stores the first byte of each entry
                // (stream type) and 626 the second byte (stream id).
                while (i<mapStart+mapLength && (pos = i<<3)/8 < buf.length) {
                    if (id == 627) out[a] = readBits(buf, pos, 8);
                    pos+=8;
                    if (id == 626) out[a] = readBits(buf, pos, 8);
                    pos+=8;

                    int infoLen = readBits(buf, pos, 16);
                    i = i+4+infoLen-1;
                    i++;
                    a++;
                }
                break;
            }}
            return out;
        }}
        return null;
    }

    @Override
    public final int[] fillValues(int format, byte[] buf, int off, int len, int id, int[] out) {
        switch(format) {
        // Id 502 scans packets aligned to packetSize for a video PID and an audio PID. It expects
        // out to hold at least 6 ints, and it only fills slots that are still 0 or below, so the
        // first match wins.
        case 50 : {
            switch (id) {
            case 502 : {
                int pid;
                for (int i=0;i<buf.length-10; i++) {
                    if (((((int)buf[i])&0xFF)==0x47 && i%packetSize==0)) {
                        // Only packets with a PID from 1 to 1999 and the payload-unit-start bit
                        // (0x40 of byte 1) set are checked.
                        if (((pid = (((int)buf[i+1]&0x1F)<<8 | ((int)buf[i+2]&0xFF)))!=0)
                                && pid < 2000 && ((((int) buf[i+1]&0x40)>>6!=0))) {
                            // With no adaptation field, byte 7 is the stream id that follows the
                            // three start-code prefix bytes of a PES header.
                            int type = (((int)buf[i+7])&0xFF);

                            if (out[2+0] <= 0 && ((type >= 0xE0 && type <= 0xEF) ||
                                                  type == 0x01 || type == 0x02 || type == 0x10 || type == 0x1B || type == 0x68))

                            {
                                out[2+0] = pid;
                                out[2+1] = type;
                            }
                            // The audio slots are never given the PID already taken for video.
                            if (out[2+2] <= 0 && ((type >= 0xC0 && type <= 0xDF) ||
                                                  type == 0x03 || type == 0x04 || type == 0x81 || type == 0x82 || type == 0x83 || type == 0x06)
                                    && pid != out[2+0] ) {
                                out[2+2] = pid;
                                out[2+3] = type;
                            }
                        }
                    }
                }
                return out;
            }}
            return out;
        }
        // Id 503 walks the PMT stream loop and replaces the types in out[3] and out[5] with the
        // stream type listed there for the PIDs held in out[2] and out[4], the slots that format
        // 50 id 502 fills.
        case 52 : {
            switch (id) {
            case 503 : {
                int offset = off;
                // The search for the table id starts no earlier than byte 8, whatever off is.
                if (offset < 8) offset = 8;
                while (buf[offset]==0 || buf[offset]==(byte)0xFF) offset++;
                int sectionLen = (((int) buf[offset+10]&0xF)<<8 | ((int)buf[offset+11]&0xFF));
                offset = offset + 12 + sectionLen;

                // Each entry spans 5 bytes plus the 12-bit info length from its bytes 3 and 4; the
                // walk stops 4 bytes before len.
                for (int i=offset; i<len-4 && i+2<buf.length; i+=5+(((int) buf[i+3]&0xF)<<8 | ((int)buf[i+4]&0xFF))) {
                    int pid;
                    if ((pid = (((int) buf[i+1]&0x1F)<<8 | ((int)buf[i+2]&0xFF))) == out[2+0]) out[2+1] = ((int) buf[i]&0xFF);
                    if (pid == out[2+2]) out[2+3] = ((int) buf[i]&0xFF);
                }
                return out;
            }
            }
            return out;
        }}
        return out;
    }

    /**
     * Reads the program stream map at fixed bit positions that assume buf starts at the start
     * code. Ids 620 to 625 return one value each; -1 logs the fields and each ES entry; any other
     * id returns -1.
     */
    private int parseProgramStreamMap(byte[] buf, int id) {
        int res = readBits(buf, 32, 16);
        if (id == 620) return res;
        if (id == -1) DSJUtils.logln(-1, "    program_stream_map_length: "+res);

        res = readBits(buf, 48, 1);
        if (id == 621) return res;
        if (id == -1) DSJUtils.logln(-1, "    current_next_indicator: "+res);

        res  = readBits(buf, 51, 5);
        if (id == 622) return res;
        if (id == -1) DSJUtils.logln(-1, "    program_stream_map_version: "+res);

        res  = readBits(buf, 63, 1);
        // The marker bit is only reported on stderr; parsing continues either way.
        if (res != 0x1) System.err.println("marker bit not set!");
        res  = readBits(buf, 64, 16);
        if (id == 623) return res;
        if (id == -1) DSJUtils.logln(-1, "    program_stream_info_length: "+res);

        int infoLength = res;
        // The ES map length follows the 16-bit info length field at bit 64 and the info bytes it
        // covers.
        int offset = 64 + (16 + infoLength*8);
        res  = readBits(buf, offset, 16);
        // For example, an info length of 0 puts the ES map length field at bit 80, so this returns
        // 96/8 - 1 = 11 and the entries start at byte 12.
        if (id == 624) return  (offset+16)/8-1;
        if (id == 625) return res;
        if (id == -1) DSJUtils.logln(-1, "    program_stream_es_map_length: "+res);
        offset += 16;
        int end = offset/8+res;
        int a = offset/8;
        try {
            // Each entry is 4 bytes plus its info length. Exceptions from reads past the end are
            // caught and end the walk quietly.
            while (a<end && offset/8 < buf.length) {
                res = readBits(buf, offset, 8);
                if (id == -1) DSJUtils.logln(-1, "\n        stream_type: "+res);
                offset+=8;

                res = readBits(buf, offset, 8);
                if (id == -1) DSJUtils.logln(-1, "        stream_id: "+res);
                offset+=8;

                res = readBits(buf, offset, 16);
                if (id == -1) DSJUtils.logln(-1, "        stream_info_length: "+res);
                offset += 16;
                offset += (res<<3);
                a += 4;
                a += res-1;
                a ++;

            }
        } catch (Exception e) { }
        if (id == -1) DSJUtils.logln("");
        return -1;
    }



    // generic stuff -------------------------------------------------------------------

    private int[] parseTableValues(byte[] buf, int off, int len, int id) {
        // Reads PAT values after the 4-byte packet header and any adaptation field: -1 logs every
        // field and entry, 511 returns PIDs and 512 returns program numbers.
        int[] out = null;
        int offset = inputMode == 0 ? off : -1;
        if ((((int)buf[off])&0xFF)==0x47) {
            offset += 4;
            if (((int)(buf[off+3]&0x30))>>4 > 1) offset += 1 + ((int)buf[off+4]&0xFF);
        }
        switch (id) {
        case -1 : {
            DSJUtils.dump("PAT:      ", buf, off, len);

            int pos = offset;
            DSJUtils.logln("    pointer_field: "+((int)buf[pos]&0xFF)+"\n");
            pos += 1 + ((int)buf[pos]&0xFF);


            DSJUtils.logln("    table_ID: "+ (pos<0 ? 0 : ((int)buf[pos]&0xFF)));
            DSJUtils.logln("    section_syntax_indicator: " + (((int)buf[pos+1]&0xFF)>>7));
            int sectionLen = (((int)buf[pos+1]&0xF)<<8 | ((int)buf[pos+2]&0xFF));
            DSJUtils.logln("    section_length: "+ sectionLen);
            DSJUtils.logln("    transport_stream_id: "+ (((int)buf[pos+3]&0xFF)<<8 | ((int)buf[pos+4]&0xFF)));
            DSJUtils.logln("    version_nr: "+ (int)(((buf[pos+5]&0xff)&0x3E)>>1 ));
            DSJUtils.logln("    current_next: "+ (int)((buf[pos+5]&0xff)&0x1));
            DSJUtils.logln("    section_number: "+ (int)((buf[pos+6]&0xff)));
            DSJUtils.logln("    last_section_number: "+ (int)((buf[pos+7]&0xff)));

            pos += 8;
            // Entries fill the section after 5 header bytes, less 4 bytes for the check value. For
            // example, a section length of 17 gives (12/4) - 1 = 2 programs.
            int size = ((sectionLen-5)/4)-1;
            for (int i=pos; i<pos+(size<<2); i+=4) {
                int progNum = (((int)buf[i]&0xFF)<<8 | ((int)buf[i+1]&0xFF));
                int pid = (((int) buf[i+2]&0x1F)<<8 | ((int)buf[i+3]&0xFF));
                DSJUtils.logln("      program_number: "+ progNum);
                DSJUtils.logln("      program_map_PID: "+ pid);
            }
            DSJUtils.logln("");
            break;
        }
        case 511:
        case 512 : {
            int size = 0;
            // Entries start at offset+9 when the pointer field is 0. Counting stops at PID 0x1FFF
            // or program number 0xFFFF, which is what 0xFF stuffing reads as.
            for (int i=offset+9; i<buf.length-4; i+=4) {
                int progNum = (((int)buf[i]&0xFF)<<8 | ((int)buf[i+1]&0xFF));
                int pid = (((int) buf[i+2]&0x1F)<<8 | ((int)buf[i+3]&0xFF));
                if (pid == 0x1FFF || progNum == 0xFFFF) break;

                size++;
            }
            out = new int[size];
            int idx = 0;
            int i = offset + 9;
            while (i < offset+9+(size<<2)) {
                if (id == 512) out[idx] = (((int)buf[i]&0xFF)<<8 | ((int)buf[i+1]&0xFF));
                if (id == 511) out[idx] = (((int) buf[i+2]&0x1F)<<8 | ((int)buf[i+3]&0xFF));
                i +=4;
                idx++;
            }
            break;
        }}
        return out;
    }

    /**
     * Finds the first sync byte, then tries each candidate size, stepping from there; a step that
     * lands on anything other than 0x47 rejects that size. The size found is stored in packetSize
     * as well as returned, and -1 means no size fit or the buffer had no sync byte.
     */
    private int detectPacketSize(byte[] buf, int len) {

        try {
            int i = 0;
            while (((((int)buf[i++])&0xFF)!=0x47)) ;
            i--;
            int check = -1;
            // sync byte hits are counted over all candidate sizes
            int cnt = 0;
            for (int a=0; a<packetSizes.length; a++) {
                boolean works = false;
                for (int b=i; b<len-packetSizes[a];) {
                    b += packetSizes[a];
                    if ((((int)buf[b])&0xFF)!=0x47) {
                        if (b>0) {
                            works = false;
                            break;
                        }
                    } else {
                        works = true;
                        if (cnt++ > 4) break;
                    }
                }
                if (works) {
                    check = a;
                    break;
                }
            }
            if (check <0) return -1;
            packetSize = packetSizes[check];
            return packetSizes[check];
        } catch (Exception e) { e.printStackTrace(); }
        return -1;
    }

    /**
     * Returns the PID at bytes off+11 and off+12. When the pointer field at off is 0, these are
     * the last two bytes of the first PAT program entry; -1 is returned if they lie outside buf.
     */
    private static int extractPid(byte[] buf, int off) {
        try {
            return ((((int)buf[off+11]&0x1F)<<8 | ((int)buf[off+12]&0xFF)));
        } catch (Exception e) { return -1; }
    }

    /**
     * Logs a PMT: header fields, then each stream with its type name from streamTypeNames and
     * every descriptor it carries.
     */
    private void dumpPmt(byte[] buf, int off, int len) {
        if (off >= 0) {
            while (buf[off]==0 || buf[off]==(byte)0xFF) off++;
        }
        int offset = inputMode == 0 && (((int)buf[off])&0xFF)==0x47 ? off+4 : 0;
        DSJUtils.dump("PMT on PID: "+(((int)buf[off+1]&0xF)<<8 | ((int)buf[off+2]&0xFF)), buf, off, buf.length);
        if (inputMode == 0) {
            if (((int)(buf[off+3]&0x30))>>4 > 1) offset += 2 + ((int)buf[off+4]&0xFF);
            while (buf[offset]==0 || buf[offset]==(byte)0xFF) offset++;
        }
        DSJUtils.logln("\n");
        if (offset >= 0) DSJUtils.logln("   Table ID: "+((int)buf[offset]&0xFF));
        DSJUtils.logln("   section_syntax indicator: "+(((int)buf[offset+1]&0xFF)>>7));
        DSJUtils.logln("   section length: "+(((int)buf[offset+1]&0xF)<<8 | ((int)buf[offset+2]&0xFF)));
        DSJUtils.logln("   prg nr: "+(((int)buf[offset+3]&0xFF)<<8 | ((int)buf[offset+4]&0xFF)));
        DSJUtils.logln("   version nr: "+(((int)buf[offset+5]&0x20)>>1));
        DSJUtils.logln("   current_next: "+((int)buf[offset+5]&0x1));
        DSJUtils.logln("   section number: "+((int)buf[offset+6]&0xFF));
        DSJUtils.logln("   last section: "+((int)buf[offset+7]&0xFF));
        DSJUtils.loglnDecHex(1, "PCR_PID", (((int)buf[offset+8]&0x1F)<<8 | ((int)buf[offset+9]&0xFF)));
        int infoLen = (((int)buf[offset+10]&0xF)<<8 | ((int)buf[offset+11]&0xFF));
        DSJUtils.logln("   prg info length: "+infoLen);
        // As in getIntValues, the stream loop ends 4 bytes before the last non-0xFF byte.
        int end = len-4;
        for (int i=len-1; i>offset+12+infoLen; i--)
            if (buf[i] != (byte)0xFF) {
                end = i-4;
                break;
            }
        int i = offset+12+infoLen;
        while (i < end) {
            int type = ((int)buf[i++]&0xFF);
            DSJUtils.log("      stream type: "+type);
            try {
                String name = "unknown";
                for (int t=0; t<streamTypeIds.length; t++) {
                    if (type == streamTypeIds[t]) {
                        name = streamTypeNames[t];
                        break;
                    }
                }
                DSJUtils.logln(" ("+name+")");
            } catch (Exception e) { DSJUtils.logln(""); }
            DSJUtils.loglnDecHex(2, "elementary PID", (((int)buf[i++]&0x1F)<<8 | ((int)buf[i++]&0xFF)));
            int esInfoLen = (((int)buf[i++]&0xF)<<8 | ((int)buf[i++]&0xFF));
            DSJUtils.logln("      ES_info_length: "+esInfoLen);
            int descLen;
            // Each descriptor takes 2 bytes for tag and length plus its data; both l and i advance
            // by the data length after the 2 bytes already counted.
            for (int l=0; l<esInfoLen && i<len-2; l+=descLen, i+=descLen) {
                DSJUtils.logln("      Descriptor type: "+buf[i++]);
                descLen = ((int)buf[i++]&0xFF);
                DSJUtils.logln("      Descriptor length: "+descLen);
                l += 2;
                DSJUtils.dump(buf, i, descLen);
            }
        }
        DSJUtils.logln("");
    }

    /**
     * Decodes private stream data for logging only; the return value is always -1.
     */
    private static int parseDvbPrivateData(byte[] buf, int offset, int len, int id) {

        if (id< 0) DSJUtils.dump("DVB private data\n        ", buf, offset, offset+16);
        // data_identifier							8					uimsbf

        int data_identifier = ((int)buf[offset++]&0xFF);
        if (id< 0) {
            DSJUtils.log("data_identifier: "+data_identifier);
            if (data_identifier >= 0x10 && data_identifier <= 0x1F) DSJUtils.logln(" (EBU data)"); else
                if (data_identifier == 0x20) DSJUtils.logln(" (DVB subtitling)"); else
                    if (data_identifier == 0x21) DSJUtils.logln(" (DVB synchronous data stream)");  else
                        if (data_identifier == 0x22) DSJUtils.logln(" (DVB synchronized data stream)"); else
                            DSJUtils.logln("");
        }

        // Data identifiers 0x10 to 0x1F are read as a sequence of data units, each with a 1-byte
        // id and a 1-byte length.
        if (data_identifier >= 0x10 && data_identifier <= 0x1F)
            while (offset < len) {
                int unit_id = ((int)buf[offset++]&0xFF);
                if (id< 0) DSJUtils.logln("data_unit_id: "+unit_id);

                int unit_length = ((int)buf[offset++]&0xFF);
                if (id< 0) DSJUtils.logln("data_unit_length: "+unit_length);
                if (unit_id == 0x02 || unit_id == 0x03) {

                    int field_parity = ((int)buf[offset]&0x20)>>5;

                    if (id< 0) DSJUtils.logln("    field_parity: "+field_parity);

                    int line_offset = ((int)buf[offset++]&0x1F);
                    if (id< 0) DSJUtils.logln("    line_offset: "+line_offset);
                    int framing_code = ((int)buf[offset++]&0xFF);

                    if (id< 0) DSJUtils.logln("    framing_code: "+framing_code);
                    int map_address = (((int)buf[offset++]&0xFF)<<8 | ((int)buf[offset++]&0xFF));
                    if (id< 0) DSJUtils.logln("    magazine_and_packet_address: "+map_address);
                    DSJUtils.dump(buf, offset, offset+40);
                    // Four bytes of the unit have been read, so adding unit_length - 4 moves to
                    // the next unit.
                    offset += unit_length-4;
                }
                // A zero-length unit stops the loop, since offset would not move forward.
                if (unit_length == 0) return -1;
            }
        else {
            // Other identifiers are read as a substream id, a flag byte with the header length in
            // its low nibble, and optional PTS extension and data-rate bytes.
            int sub_stream_id = ((int)buf[offset++]&0xFF);
            if (id< 0) DSJUtils.logln("        sub_stream_id: "+sub_stream_id);
            int PTS_extension_flag =((int)(buf[offset]&0x80)>>7);
            if (id< 0) DSJUtils.logln("        PTS_extension_flag: "+PTS_extension_flag);

            int output_data_rate_flag =((int)(buf[offset]&0x40)>>6);
            if (id< 0) DSJUtils.logln("        output_data_rate_flag: "+output_data_rate_flag);
            int PES_packet_data_header_length = ((int)buf[offset++]&0xF);
            if (id< 0) DSJUtils.logln("        PES_data_packet_header_length: "+PES_packet_data_header_length);
            if (PTS_extension_flag == 0x1) {

                int PTS_extension = (((int)buf[offset++]&0x80)>>7 | ((int)buf[offset++]&0xFF));
                if (id< 0) DSJUtils.logln("        PTS_extension: "+PTS_extension);
            }

            if (output_data_rate_flag == 0x1) {
                int output_data_rate = (((int)buf[offset++]&0xF)>>4 | ((int)buf[offset++]&0xFF) | ((int)buf[offset++]&0xFF) | ((int)buf[offset]&0xFF));
                if (id< 0) DSJUtils.logln("        output_data_rate: "+output_data_rate);
            }
        }
        return -1;
    }

    /**
     * Feeds len bytes through a 32-stage shift register one bit at a time, most significant bit
     * first, starting from all ones, and returns the final state with stage 31 as the top bit.
     */
    private synchronized long computeCrc(byte[] buf, int off, int len) {
        long res = 0x0;
        Arrays.fill(lfsrState, 0x1);
        len = len<<3;
        int b = 0;
        for (int i =0;i<len;i++) {
            // b cycles from 0 to 7 to pick bits 0x80 down to 0x01, and off moves to the next byte
            // after every 8 bits.
            int c = buf[off]&(0x80>>>b++);
            b &= 0x7;
            if (b == 0) off++;


            // The feedback bit is the input bit XOR the highest stage.
            c = ((c!=0) ? 0x1 : 0x0) ^ lfsrState[31];
            for (int j=31;j>0;j--) {
                // Stages are shifted from the top down so that each reads its lower neighbour
                // before that neighbour is overwritten.
                lfsrState[j] = (lfsrTaps[j] == 0x1) ? lfsrState[j-1] ^ c : lfsrState[j-1];
            }
            lfsrState[0] = c;
        }
        // Packs stage 31 first, so stage 0 ends up as bit 0 of the result.
        for (int i=0;i<32;i++) {
            res = (res <<1)|lfsrState[31-i];
        }
        return res;
    }
}
