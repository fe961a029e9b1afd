/*
 * Locates and reads MPEG-4 video headers in a byte buffer. getNextHeaderStart scans for start
 * codes and classifies them by their fourth byte, getHeader copies one header out by type, and
 * parseInt walks the bits of a VOL or VOP header to return one requested field or, for negative
 * requests, log them. The VOL walk stores the time increment resolution and its bit width in
 * static fields that the VOP walk needs. A VOL must therefore be parsed at least as far as the
 * resolution before VOP time fields can be read; until then VOP requests return -1.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class Mpeg4VideoParser
        extends BitstreamParser
{
    /**
     * Resolution from the last VOL walked, shared by all instances. It stays -1 until a VOL
     * request gets past the shape field, and VOP parsing checks it.
     */
    private static int timeIncResolution = -1;

    /**
     * Number of bits in vop_time_increment: the position of the highest set bit of the resolution
     * minus one, plus one. Example: resolution 30000 needs 15 bits.
     */
    private static int highestTimeIncBit = 0;


    /**
     * Indexed by the 2-bit vop_coding_type, so every value from 0 to 3 has an entry.
     */
    private static String[] vopCodingTypes = {"intra-coded (I)", "predictive-coded (P)", "bidirectionally-predictive-coded (B)", "sprite (S)"};


    Mpeg4VideoParser()
    {
        this.parserType = MPEG4;
    }


    public final byte[] getHeader(int flags, byte[] source) {
        return getHeader(flags, source, 0, source.length);
    }


    /**
     * Each flag value selects one start code byte to search for, and -1 behaves as MPEG4_VOP.
     * Flags are compared by equality here, unlike the bit tests in getNextHeaderStart.
     */
    public final byte[] getHeader(int flags, byte[] source, int startPosition, int endPosition) {
        int index;

        switch (flags) {


            case MPEG4_VOSS:
                return findSection(source, 176, startPosition, endPosition);

            case MPEG4_UD:
                return findSection(source, 178, startPosition, endPosition);

            case MPEG4_GOV:
                return findSection(source, 179, startPosition, endPosition);

            case -1:
            case MPEG4_VOP:
                return findSection(source, 182, startPosition, endPosition);

            case MPEG4_VOL:
                // VOL start codes cover a range of fourth-byte values, 32 to 175, so this case
                // scans by itself instead of using findSection.
                index = startPosition;

                while (index < endPosition && index <= source.length - 4) {
                    if (isStartCode(source, index) && (source[index + 3] & 0xFF) > 31 && (source[index + 3] & 0xFF) < 176) {

                        // Copies up to the next multiple of 188 bytes counted from the start of
                        // source. Example: a VOL at 200 gives (1 + 1) * 188 - 200 = 176 bytes,
                        // clipped to what remains in source.
                        int size = (index / 188 + 1) * 188 - index;
                        if (size > source.length) size = source.length - index;
                        byte[] retHeader = new byte[Math.min(size, source.length - index)];
                        System.arraycopy(source, index, retHeader, 0, retHeader.length);
                        return retHeader;
                    }
                    index++;
                }

                return null;


            case MPEG4_VOS:
                return findSection(source, 181, startPosition, endPosition);
        }

        return null;
    }

    /**
     * Returns the bytes from the first matching start code up to, but not including, the next
     * start code after it, or null if no match lies before endPosition. The scan stops 16 bytes
     * before the end of source, so the 16-byte fallback used when no later start code exists still
     * fits inside source.
     */
    private byte[] findSection(byte[] source, int sectionTypeCode, int startPosition, int endPosition) {
        int index = startPosition;
        while (index < endPosition && index < source.length - 16) {
            if (isStartCode(source, index) && (source[index + 3] & 0xFF) == sectionTypeCode) {

                int endOfSection = 16;
                // The search starts 4 bytes on, so the matched start code is not found again.
                for (int i = index + 4; i < source.length - 4; i++) {
                    if (isStartCode(source, i)) {
                        endOfSection = i - index;
                        break;
                    }
                }
                byte[] retHeader = new byte[endOfSection];
                System.arraycopy(source, index, retHeader, 0, retHeader.length);
                return retHeader;
            }
            index++;
        }

        return null;
    }


    /**
     * index is the offset of the header's start code; the method returns the requested field or
     * -1. Only MPEG4_VOL and MPEG4_VOP are handled.
     */
    public final int parseInt(int flags, byte[] header, int index, int dataLength, int request) {
        switch (flags) {
            case MPEG4_VOL:
                return parseVolHeader(header, index, request);

            case MPEG4_VOP:
                break;
            default:
                return -1;
        }

        // VOP fields can only be parsed once a VOL header supplied the time increment resolution
        if (timeIncResolution != -1) {

            // First bit after the 4-byte start code at index.
            int bitPos = 32 + index * 8;

            int vopCodingType = readBits(header, bitPos, 2);
            if (request == VOP_CODING_TYPE) return vopCodingType;
            bitPos += 2;

            // A run of leading one bits yields 1, 2, 4 and so on: two ones and then a zero leave
            // 2, and a lone zero leaves 0.
            int moduloTimeBase = 0;

            while (readBits(header, bitPos, 1) != 0) {

                bitPos++;
                moduloTimeBase <<= 1;
                if (moduloTimeBase == 0) moduloTimeBase++;
            }
            if (request == MODULO_TIME_BASE) return moduloTimeBase;
            bitPos++;


            if (readBits(header, bitPos, 1) != 1) DSJUtils.logln("   error - markerBit not 1 after modulo_time_base ");

            // The increment starts after the marker bit and is highestTimeIncBit wide.
            int timeIncrement = readBits(header, bitPos + 1, highestTimeIncBit);
            if (request == VOP_TIME_INCREMENT) return timeIncrement;
            // Together with the next step, this moves past the marker and the increment onto the
            // second marker bit.
            bitPos += highestTimeIncBit;
            bitPos++;

            if (readBits(header, bitPos, 1) != 1) DSJUtils.logln("   error - markerBit not 1 after time increment");


            // Negative requests log every VOP field; every other path that reaches the end returns
            // -1.
            if (request < 0) {
                DSJUtils.log("VOP: ");
                for (int i = 0; i < 16; i++) DSJUtils.log(DSJUtils.hex(header[i]) + " ");
                DSJUtils.logln("");
                DSJUtils.logln("   vop_coding_type: " + vopCodingType + " - " + vopCodingTypes[vopCodingType]);
                DSJUtils.logln("   modulo_time_base: " + moduloTimeBase);
                DSJUtils.logln("   vop_time_increment: " + timeIncrement);
            }
        }

        return -1;
    }


    /**
     * Walks the VOL bits in syntax order and returns as soon as the requested field is decoded;
     * fields behind optional flags are skipped by adding their widths to bitPos. Once past the
     * shape field, the walk writes the static resolution and bit width, so any request at or
     * beyond that point prepares VOP parsing. Request -1 logs and walks everything, while requests
     * below -1 only log the start.
     */
    private int parseVolHeader(byte[] header, int index, int request) {
        int videoObjectLayerWidth = 0;
        int videoObjectLayerHeight = 0;


        if (request < 0) {
            DSJUtils.logln("VOLHeader at: " + index);
            // The dump always shows the first 16 bytes of header, not those at index; a shorter
            // header just ends the dump early.
            try {
                for (int i = 0; i < 16; i++) DSJUtils.log(DSJUtils.hex(header[i]) + " ");
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            }

            DSJUtils.logln("");
            DSJUtils.loglnDecHex(1, "video_object_layer_id: ", header[index + 3] & 0xF);
        }

        if (request < -1) return -1;

        // The layer id is the low four bits of the start code's last byte.
        if (request == VIDEO_OBJECT_LAYER_ID) return header[index + 3] & 0xF;

        int bitPos = 32 + index * 8;
        int randomAccessibleVol = readBits(header, bitPos, 1);
        if (request == RANDOM_ACCESSIBLE_VOL) return randomAccessibleVol;
        bitPos++;

        int videoObjectTypeIndication = readBits(header, bitPos, 8);
        if (request == VIDEO_OBJECT_TYPE_INDICATION) return videoObjectTypeIndication;
        bitPos += 8;


        int isObjectLayerIdentifier = readBits(header, bitPos, 1);
        if (request == IS_OBJECT_LAYER_IDENTIFIER) return isObjectLayerIdentifier;
        // When the flag is set, it is skipped together with the 7 bits that follow it; otherwise
        // only the flag is skipped.
        if (isObjectLayerIdentifier != 0) {
            bitPos += 8;
        } else {
            bitPos++;
        }

        int aspectRatioInfo = readBits(header, bitPos, 4);
        if (request == ASPECT_RATIO_INFO) return aspectRatioInfo;
        bitPos += 4;
        // Aspect value 15 is followed by 16 more bits, which are skipped.
        if (aspectRatioInfo == 15) bitPos += 16;

        int volControlParameters = readBits(header, bitPos, 1);
        if (request == VOL_CONTROL_PARAMETERS) return volControlParameters;
        bitPos++;

        int vbvParameters = 0;
        if (volControlParameters != 0) {
            // Skips 3 bits after the control flag and then reads the vbv flag; a set flag skips
            // itself plus 79 more bits.
            bitPos += 3;


            vbvParameters = readBits(header, bitPos, 1);
            if (vbvParameters != 0) {
                bitPos += 79;
                bitPos++;
            } else {
                bitPos++;
            }
        }

        int videoObjectLayerShape = readBits(header, bitPos, 2);
        if (request == VOL_SHAPE) return videoObjectLayerShape;

        // Skips the 2 shape bits and the marker after them, landing on the resolution.
        bitPos += 3;

        timeIncResolution = readBits(header, bitPos, 16);

        int k;
        // Scans down from bit 16 for the highest set bit of the largest increment (resolution
        // minus one); resolutions of 0, 1 and 2 give a width of 1.
        for (k = 16; k >= 0 && ((Math.max(timeIncResolution - 1, 1) >> k) & 0x1) == 0; k--) ;

        // Example: resolution 25 makes the loop stop at bit 4 of 24, so increments are 5 bits
        // wide.
        highestTimeIncBit = k + 1;
        if (request == VOP_TIME_INCREMENT_RESOLUTION) return timeIncResolution;

        // Skips the 16 resolution bits and the marker after them.
        bitPos += 17;
        int fixedVopRate = readBits(header, bitPos, 1);
        if (request == FIXED_VOP_RATE) return fixedVopRate;
        bitPos++;

        int fixedVopTimeIncrement = 0;
        // The fixed increment exists only when fixed_vop_rate is set, and it has the same width as
        // vop_time_increment.
        if (fixedVopRate != 0) {
            fixedVopTimeIncrement = readBits(header, bitPos, highestTimeIncBit);
            if (request == FIXED_VOP_TIME_INCREMENT) return fixedVopTimeIncrement;
            bitPos += highestTimeIncBit;
        }

        // Width and height are read only for shape 0. Other shapes leave both at 0, and width,
        // height and length requests fall through to -1.
        if (videoObjectLayerShape != 2) {
            if (videoObjectLayerShape == 0) {

                // A marker bit comes before each 13-bit dimension, and one more follows the
                // height.
                bitPos++;
                videoObjectLayerWidth = readBits(header, bitPos, 13);
                bitPos += 13;
                bitPos++;
                videoObjectLayerHeight = readBits(header, bitPos, 13);
                bitPos += 13;
                bitPos++;

                if (request == VOL_WIDTH) return videoObjectLayerWidth;

                if (request == VOL_HEIGHT) return videoObjectLayerHeight;

                // Header length in bytes: whole bytes of bits read (bitPos already counts index
                // and the start code), plus 4, plus one for a partial byte. The sources copy this
                // many bytes as the VOL into the format block; the extra 4 keeps the VOL fields
                // after the height, which are not walked here.
                if (request == VOL_LENGTH) return bitPos / 8 + 4 + ((bitPos % 8 == 0) ? 0 : 1);
            }
        }

        if (request < 0) {

            DSJUtils.logln("   random_accessible_vol: " + randomAccessibleVol);
            DSJUtils.logln("   video_object_type_indication: " + videoObjectTypeIndication);
            DSJUtils.logln("   is_object_layer_identifier: " + isObjectLayerIdentifier);
            DSJUtils.logln("   aspect_ratio_info: " + aspectRatioInfo);
            DSJUtils.logln("   vol_control_parameters: " + volControlParameters);
            DSJUtils.logln("   vbv_parameters: " + vbvParameters);
            DSJUtils.logln("   video_object_layer_shape: " + videoObjectLayerShape);
            DSJUtils.logln("   vop_time_increment_resolution: " + timeIncResolution);
            DSJUtils.logln("   highest_time_inc_bit: " + highestTimeIncBit);

            DSJUtils.logln("   fixed_vop_rate: " + fixedVopRate);
            DSJUtils.logln("   fixed_vop_time_increment: " + fixedVopTimeIncrement);

            DSJUtils.logln("   vol_width: " + videoObjectLayerWidth + " vol_height: " + videoObjectLayerHeight);

            DSJUtils.logln("   vol_length " + (bitPos / 8 + 4 + ((bitPos % 8 == 0) ? 0 : 1)));
        }

        // The walk continues past the height only while the rounded byte position lies inside
        // header, and returns -1 as soon as it does not. Every remaining path returns -1.
        if (Math.round(bitPos / 8.0F) > header.length - 1) return -1;

        int interlaced = readBits(header, bitPos++, 1);

        int obmcDisable = readBits(header, bitPos++, 1);

        int spriteUsage = readBits(header, bitPos++, 1);
        // A set sprite bit skips 68 further bits.
        if (spriteUsage == 1) bitPos += 68;

        if (Math.round(bitPos / 8.0F) > header.length - 1) return -1;

        int notEightBit = readBits(header, bitPos++, 1);
        if (notEightBit == 1) bitPos += 8;

        if (videoObjectLayerShape == 2) bitPos += 3;

        if (Math.round(bitPos / 8.0F) > header.length - 1) return -1;

        readBits(header, bitPos, 1);

        return -1;
    }


    /**
     * Returns the first start code between startIndex and endIndex - 4 whose type has its bit set
     * in flags, or -1. Negative flags instead log every start code found and always end in -1.
     * Fourth-byte values 0 to 31 count as visual object starts, 32 to 175 as VOL starts, and 176
     * to 179 and 182 by name; 180, 181 and 183 to 255 match nothing.
     */
    public final int getNextHeaderStart(int flags, byte[] source, int startIndex, int endIndex) {
        for (int i = startIndex; i < endIndex - 4; i++) {
            if (isStartCode(source, i)) {
                int startCodeLast = source[i + 3] & 0xFF;

                switch (startCodeLast) {


                    case 176:
                        if (flags < 0) {
                            DSJUtils.logln("mpeg4 - visual object sequence start at: " + i);
                            break;
                        }
                        if ((flags & MPEG4_VOSS) != 0) return i;
                        break;

                    case 177:
                        if (flags < 0) {
                            DSJUtils.logln("mpeg4 - visual object sequence end at: " + i);
                            break;
                        }
                        if ((flags & MPEG4_VOSE) != 0) return i;
                        break;

                    case 178:
                        if (flags < 0) {
                            DSJUtils.logln("mpeg4 - User data at: " + i);
                            break;
                        }
                        if ((flags & MPEG4_UD) != 0) return i;
                        break;

                    case 179:
                        if (flags < 0) {
                            DSJUtils.logln("mpeg4 - group of vop at: " + i);
                            break;
                        }
                        if ((flags & MPEG4_GOV) != 0) return i;
                        break;

                    case 182:
                        if (flags < 0) {
                            DSJUtils.logln("mpeg4 - video object plane at: " + i);
                            break;
                        }
                        if ((flags & MPEG4_VOP) != 0) return i;
                        break;

                    default:
                        if (startCodeLast <= 31) {
                            if (flags < 0) {
                                DSJUtils.logln("mpeg4 - visual object start at: " + i);
                                break;
                            }
                            if ((flags & MPEG4_VOS) != 0) return i;
                            break;
                        }
                        if (startCodeLast > 31 && startCodeLast < 176) {
                            if (flags < 0) {
                                DSJUtils.logln("mpeg4 - visual object layer start at: " + i);
                                break;
                            }
                            if ((flags & MPEG4_VOL) != 0) return i;
                        }
                        break;
                }
            }
        }
        return -1;
    }
}
