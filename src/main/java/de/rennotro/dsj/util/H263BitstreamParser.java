/*
 * Parses the picture header of an H.263 frame held in a byte array to report its width or height.
 * parseInt mode 14000 walks the header bit by bit from the picture start code. It returns the
 * width for item 14010 or the height for item 14011, or logs the decoded fields when item is
 * negative. Standard source formats take their size from the two lookup tables, while the extended
 * header with a custom picture format computes it from coded fields.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parser for H.263 video streams.
 */
final class H263BitstreamParser extends BitstreamParser {

    /**
     * Picture sizes indexed by the 3-bit source format code: codes 1 to 5 map from 128x96 up to
     * 1408x1152, while 0, 6 and 7 hold 0 and are never returned as a size.
     */
    private static final int[] extWidths = {0, 128, 176, 352, 704, 1408, 0, 0};
    private static final int[] extHeights = {0, 96, 144, 288, 576, 1152, 0, 0};

    H263BitstreamParser() {
        parserType = 14;
    }

    /**
     * Read an integer from the stream.
     * 
     * @param stream stream to read from
     * @param from offset within stream to start reading
     * @param length available length 
     * @param item what item is requested, negative to log all fields
     * @return integer value (-1 if not found)
     */
    public int parseInt(int mode, byte[] stream, int from, int length, int item) {
        // Any mode other than 14000 skips parsing and returns -1.
        int offset = from;

        switch (mode) {
        case 14000:
            // The 22-bit picture start code is sixteen zero bits followed by 100000. A mismatch is
            // only logged, and parsing goes on anyway.
            if (stream[from] != 0 || stream[from+1]!=0 || (stream[from+2]&0xfc) != 0x80) {
                DSJUtils.logln(2, "invalid startCode");
            }
            // From here offset counts bits: from*8 + 22 skips the start code, so for from 0 the
            // temporal reference starts at bit 22.
            offset = (from<<3)+22;
            int temporal_reference = DSJUtils.getBits(stream, offset, 8);
            offset += 8;
            if (item < 0)
                DSJUtils.logln("temporal ref: "+temporal_reference);

            // Counted from the start code, these are bits 30 and 31 of the header; a wrong value
            // ends parsing with -1.
            int bit30 = DSJUtils.getBits(stream, offset++, 1);
            if (bit30 != 1) {
                DSJUtils.logln(2, "H263, false data - bit 30 must be 1");
                break;
            }
            int bit31 = DSJUtils.getBits(stream, offset++, 1);
            if (bit31 != 0) {
                DSJUtils.logln(2, "H263, false data - bit 31 must be 0");
                break;
            }

            // These three flags are read only to step past them; their values are not used.
            int split_screen_on = DSJUtils.getBits(stream, offset++, 1);

            int document_camera_on = DSJUtils.getBits(stream, offset++, 1);

            int freeze_picture_release = DSJUtils.getBits(stream, offset++, 1);

            int source_format = DSJUtils.getBits(stream, offset, 3);
            if (item < 0)
                DSJUtils.logln("source format: "+source_format);
            offset += 3;
            if (source_format != 7) {   // regular PTYPE format
                // Only formats 1 to 5 have a size in the tables, so the width or height is
                // returned here before the remaining PTYPE bits are read; for example, source
                // format 2 gives 176 by 144.
                if (source_format > 0 && source_format < 6) {
                    if (item == 14010)
                        return extWidths[source_format];
                    if (item == 14011)
                        return extHeights[source_format];
                }
                int picCodingType = DSJUtils.getBits(stream, offset++, 1);
                if (item < 0)
                    DSJUtils.logln("pic. coding type: "+picCodingType);
                int umode = DSJUtils.getBits(stream, offset++, 1);
                if (item < 0)
                    DSJUtils.logln("unrestricted motion vector mode: "+umode);
                int sacMode = DSJUtils.getBits(stream, offset++, 1);
                if (item < 0)
                    DSJUtils.logln("syntax-based arithmetic coding: "+sacMode);
                int apMode = DSJUtils.getBits(stream, offset++, 1);
                if (item < 0)
                    DSJUtils.logln("advanced prediction mode: "+apMode);
                int pbMode = DSJUtils.getBits(stream, offset, 1);
                if (item < 0)
                    DSJUtils.logln("PB-frames mode: "+pbMode);
            } else {    // extended PTYPE format
                if (item < 0)
                    DSJUtils.logln("extended ptype present");
                int ufep = DSJUtils.getBits(stream, offset, 3);
                if (item < 0)
                    DSJUtils.logln("UFEP: "+ufep);
                offset += 3;
                if (ufep == 1) {   // OPPTYPE functional
                    int src;
                    // Values of src from 0 to 5 log the table size; src 6 is handled below.
                    if ((src = DSJUtils.getBits(stream, offset, 3)) < 6  && item < 0)
                        DSJUtils.logln("ext. dim: "+extWidths[src]+"*"+extHeights[src]);
                    if (item < 0)
                        DSJUtils.logln("src: "+src);
                    offset += 3;
                    // Skips the remaining 15 bits of the optional part, 18 bits in all with the 3
                    // bits of src.
                    offset += 15;

                    int picCodingType = DSJUtils.getBits(stream, offset, 3);
                    offset += 3;
                    if (item < 0)
                        DSJUtils.logln("pic. coding type: "+picCodingType);
                    // Skips six bits after the coding type, and two more when the rTruncation bit
                    // is 1, so that offset reaches the custom format fields.
                    offset += 6;
                    int rTruncation = DSJUtils.getBits(stream, offset++, 1);
                    if (rTruncation == 1) {
                        offset += 2;
                    }
                    if (src == 6) { // custom picture format
                        int par = DSJUtils.getBits(stream, offset, 4);
                        offset += 4;
                        // The width is coded as a 9-bit value one less than the width in units of
                        // four pixels: a raw 175 gives (175+1)<<2 = 704.
                        int width = DSJUtils.getBits(stream, offset, 9)+1;
                        width = width<<2;
                        if (item == 14010)
                            return width;
                        offset += 9;
                        // skip marker bit
                        offset++;
                        // The height has no added one: a raw 144 gives 144<<2 = 576.
                        int height = DSJUtils.getBits(stream, offset, 9);
                        height = height<<2;
                        if (item == 14011)
                            return height;
                        offset += 9;
                        if (item < 0)
                            DSJUtils.logln("CSFMT: par: "+par+", width: "+width+", height: "+height);
                        int parWidth;
                        int parHeight;
                        // A par value of 15 is followed by an explicit 8-bit width and height,
                        // which are only logged.
                        if (par == 15) {
                            parWidth = DSJUtils.getBits(stream, offset, 8);
                            offset += 8;
                            parHeight = DSJUtils.getBits(stream, offset, 8);
                            if (item < 0)
                                DSJUtils.logln("       parWidth: "+parWidth+", parHeight: "+parHeight);
                        }
                    }
                } else {
                    // Without the optional part, the 3-bit coding type follows UFEP directly; no
                    // size is available there, so every item gets -1.
                    int picCodingType = DSJUtils.getBits(stream, offset, 3);
                    if (item < 0)
                        DSJUtils.logln("pic. coding type: "+picCodingType);
                }
            }
            break;
        }
        return -1;
    }

}
