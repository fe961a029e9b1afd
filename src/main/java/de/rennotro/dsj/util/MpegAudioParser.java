/*
 * Finds and decodes MPEG audio frame headers. A candidate is a sync pattern whose bitrate index is
 * below 15 and whose frame length falls between 24 and 1441 bytes; parseInt computes that length
 * from the header fields and the bitrate and sample rate tables. getHeader accepts a candidate
 * when an identical header follows one frame later, when flags is 31, or when foundSync has seen
 * the same bytes repeatedly across calls. Flag 32 turns the accepted header into a 12-byte info
 * buffer.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class MpegAudioParser
        extends BitstreamParser
{
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000, 22050};

    /**
     * Maps the 2-bit version field to 25, 0, 2 and 1. Versions 2 and 25 select the lower bitrate
     * tables and halve or quarter the sample rate.
     */
    private static final int[] versions = {25, 0, 2, 1};

    /**
     * Maps the 2-bit layer field to a layer number; field value 0 gives 0.
     */
    private static final int[] layers = {0, 3, 2, 1};

    /**
     * kbps per 4-bit bitrate index. The trailing -1 sits at index 15, which the scans reject.
     */
    private int[] v1Layer1Bitrates = {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1};

    private int[] v1Layer2Bitrates = {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1};

    private int[] v1Layer3Bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1};

    private int[] v2Layer1Bitrates = {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, -1};

    private int[] v2Layer23Bitrates = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1};

    /**
     * Header bytes last seen by foundSync. A mismatch replaces it with the caller's array itself.
     */
    private byte[] previousHeader;


    MpegAudioParser()
    {
        this.parserType = MPA;
    }

    /**
     * Returns the first position before endIndex - 6 that holds a plausible frame header, or -1.
     * It checks candidates as getHeader does, but without confirmation. Example: 128 kbps at 44100
     * Hz gives a 417-byte frame, which passes the length check.
     */
    public final int getNextHeaderStart(int flags, byte[] data, int startIndex, int endIndex) {
        int k;
        int index = startIndex;
        switch (flags) {

            case 31:
            case MPA_HEADER:
                while (index < endIndex - 6) {
                    // Byte 255 followed by a byte whose top three bits are set and which is not
                    // itself 255.
                    if ((data[index] & 0xFF) == 255 && (data[index + 1] & 0xFF) != 255 && (data[index + 1] & 0xFF) >> 5 == 7) {

                        int bitrateIndex = (data[index + 2] & 0xFF) >> 4;
                        if (bitrateIndex < 15) {

                            k = parseInt(MPA_HEADER, data, index, 6, 3011);


                            if (k >= 24 && k <= 1441) {
                                return index;
                            }
                        }
                    }
                    index++;
                }
                break;
        }

        return -1;
    }


    public final byte[] getHeader(int flags, byte[] source) {
        return getHeader(flags, source, 0, source.length);
    }


    public final byte[] getHeader(int flags, byte[] source, int startPosition) {
        return getHeader(flags, source, startPosition, source.length);
    }


    public final byte[] getHeader(int flags, byte[] source, int startPosition, int endPosition) {
        // An end before the start is taken as a length from it: start 100 and end 50 scan up to
        // 150.
        if (endPosition < startPosition) endPosition += startPosition;

        switch (flags) {


            case MPA_HEADER:
            case 31:
                for (int i = startPosition; i < endPosition - 6; i++) {
                    if ((source[i] & 0xFF) == 255 && (source[i + 1] & 0xFF) != 255 && (source[i + 1] & 0xFF) >> 5 == 7) {

                        int bitrateIndex = (source[i + 2] & 0xFF) >> 4;
                        if (bitrateIndex < 15) {
                            int k = parseInt(MPA_HEADER, source, i, 6, 3011);


                            if (k >= 24 && k <= 1441) {

                                // a matching header one frame further on confirms the sync
                                boolean secondSync = false;
                                // The second header must carry the same sync bits and identical
                                // third and fourth bytes, and it must lie before endPosition - 4
                                // so that reading it stays in range.
                                if (k > 0 && i + k < endPosition - 4 && (source[i + k] & 0xFF) == 255 && (source[i + k + 1] & 0xFF) != 255 && (source[i + k + 1] & 0xE0) == 224 && source[i + 2] == source[i + k + 2] && source[i + 3] == source[i + k + 3]) {
                                    secondSync = true;
                                }

                                byte[] retHeader = new byte[4];
                                System.arraycopy(source, i, retHeader, 0, 4);

                                // Flag 31 accepts the first candidate outright. Otherwise, an
                                // unconfirmed candidate goes to foundSync, which succeeds only
                                // after repeats.
                                if (secondSync || flags == 31 || foundSync(retHeader)) {
                                    return retHeader;
                                }
                            }
                        }
                    }
                }
                break;


            // Builds the buffer from the first header found with flag 31: a little-endian short at
            // offset 0 from the layer and one at offset 6 from the channel mode. All other bytes
            // stay zero.
            case 32:
                byte[] retHeader = getHeader(31, source, startPosition, endPosition);
                if (retHeader == null) return null;

                byte[] infoBuf = new byte[12];


                int i = parseInt(MPA_HEADER, retHeader, MPA_LAYER);
                // Layer 1 writes 1, layer 2 writes 2, layer 3 writes 4; any other layer leaves
                // zero.
                switch (i) {
                    case 1:
                        DSJUtils.writeShort_LE((short) 1, infoBuf, 0);
                        break;
                    case 2:
                        DSJUtils.writeShort_LE((short) 2, infoBuf, 0);
                        break;
                    case 3:
                        DSJUtils.writeShort_LE((short) 4, infoBuf, 0);
                        break;
                }


                parseInt(MPA_HEADER, retHeader, MPA_BITRATE);

                int k = parseInt(MPA_HEADER, retHeader, MPA_CHANNELS);
                // Channel mode 3 writes 8, modes 0 and 1 write 1, and mode 2 writes 4.
                switch (k) {
                    case 3:
                        DSJUtils.writeShort_LE((short) 8, infoBuf, 6);
                        break;
                    case 1:
                        DSJUtils.writeShort_LE((short) 1, infoBuf, 6);
                        break;
                    case 0:
                        DSJUtils.writeShort_LE((short) 1, infoBuf, 6);
                        break;
                    case 2:
                        DSJUtils.writeShort_LE((short) 4, infoBuf, 6);
                        break;
                }

                return infoBuf;

        }

        return null;
    }

    private int syncCount = 0;


    // Reports a sync only after the same header bytes have repeated several times in a row.
    private boolean foundSync(byte[] header) {
        boolean found = false;
        if (header != null) {
            if (this.previousHeader == null) this.previousHeader = new byte[header.length];
            int i = 0;
            while (i < 3) {
                if (this.previousHeader[i] != header[i]) {
                    this.previousHeader = header;
                    break;
                }
                i++;
            }
            // Each call whose first three bytes equal previousHeader counts up syncCount. The
            // first three such calls return false, and the fourth returns true and clears the
            // count and previousHeader, so the next sync again needs four repeats.
            if (i == 3) {
                if (this.syncCount++ < 3) {
                    return found;
                }
                found = true;
                this.syncCount = 0;
                this.previousHeader = null;
            }
        }
        return found;
    }


    /**
     * Decodes the 4-byte header at index field by field and returns as soon as the requested field
     * is reached. Request 3011 yields the frame length, and 3009 yields 2 channels for modes 0 to
     * 2 or 1 for mode 3. Unmatched positive requests return -1; zero or negative requests log
     * every field.
     */
    public final int parseInt(int flags, byte[] header, int index, int dataLength, int request) {
        int i;
        int j;
        int i1;
        switch (flags) {
            case MPA_HEADER:
                break;

            default:
                return -1;
        }

        // The mask keeps only two bits, so the sign extension from shifting the signed byte does
        // not reach the result.
        i = versions[header[index + 1] >> 3 & 0x3];
        if (request == MPA_VERSION) {
            return i;
        }

        j = layers[header[index + 1] >> 1 & 0x3];
        if (request == MPA_LAYER) {
            return j;
        }

        // The low bit of the second byte, used only in the log.
        int k = header[index + 1] & 0x1;

        i1 = (header[index + 2] & 0xFF) >> 4;
        if (request == MPA_BITRATE_IX) {
            return i1;
        }
        if (request == MPA_BITRATE) {
            return getBitrate(i, j, i1);
        }

        int l = header[index + 2] >> 2 & 0x3;
        if (request == MPA_SAMPLERATE_IX) {
            return l;
        }
        if (request == MPA_SAMPLERATE) {
            return getSampleRate(l, i);
        }

        int i2 = (header[index + 2] & 0x2) >> 1;
        if (request == 3010) {
            return i2;
        }

        int j2 = header[index + 3] >> 6 & 0x3;
        if (request == MPA_CHANNELS) {
            return j2;
        }
        if (request == 3009) {
            if (j2 <= 2) {
                return 2;
            }
            return 1;
        }

        int k2 = header[index + 3] >> 4 & 0x3;
        if (request == 3012) {
            return k2;
        }

        int l2 = header[index + 3] >> 3 & 0x1;
        if (request == 3013) {
            return l2;
        }

        int i3 = header[index + 3] >> 2 & 0x1;
        if (request == 3014) {
            return i3;
        }

        int j3 = header[index + 3] & 0x3;
        if (request == 3015) {
            return j3;
        }


        // Frame length in bytes. Layer 1 uses 12 * bitrate / rate plus padding, times 4-byte
        // slots; example: 32 kbps at 32000 Hz gives 12 * 4 = 48. Layers 2 and 3 use 144 * bitrate
        // / rate plus padding, MPEG-2 and 2.5 layer 3 half that; example: 128 kbps at 44100 Hz
        // gives 417, or 418 padded.
        int s = 0;
        switch (j) {
            case 1:
                s = (int) (getBitrate(i, j, i1) * 1000.0F * 12.0F / getSampleRate(l, i) + i2) << 2;
                break;
            case 2:
            case 3:
                s = (int) (getBitrate(i, j, i1) * 1000.0F * (j == 3 && i != 1 ? 72.0F : 144.0F) / getSampleRate(l, i) + i2);
                break;
        }

        if (request == 3011) {
            return s;
        }


        if (request > 0) return -1;

        DSJUtils.dump("MPA:", header, index, 4);
        DSJUtils.logln("   version: " + i);
        DSJUtils.logln("   layer: " + j);
        DSJUtils.logln("   crc: " + k);
        DSJUtils.logln("   bitrateIndex: " + i1);
        DSJUtils.logln("   bitrate: " + getBitrate(i, j, i1) + "kbps");
        DSJUtils.logln("   samplerateIndex: " + l);
        DSJUtils.logln("   samplerate: " + getSampleRate(l, i));
        DSJUtils.logln("   pad: " + i2);
        DSJUtils.logln("   channelmode " + j2);
        DSJUtils.logln("   stereomode Ext " + (header[index + 3] >> 4 & 0x3));
        DSJUtils.logln("   copyright " + l2);
        DSJUtils.logln("   original " + i3);
        DSJUtils.logln("   emphasis " + (header[index + 3] & 0x3));
        DSJUtils.logln("   framesize " + s + "\n");

        return -1;
    }


    /**
     * Picks the kbps table by version and layer. Versions 2 and 25 share their tables, and within
     * them layers 2 and 3 share one. Example: version 1, layer 3, index 9 gives 128. Unknown
     * versions, and layer 0 in version 1, give 0.
     */
    private int getBitrate(int version, int layer, int index) {
        switch (version) {
            case 1:
                if (layer == 1) return this.v1Layer1Bitrates[index];
                if (layer == 2) return this.v1Layer2Bitrates[index];
                if (layer == 3) return this.v1Layer3Bitrates[index];
                break;
            case 2:
            case 25:
                if (layer == 1) return this.v2Layer1Bitrates[index];
                return this.v2Layer23Bitrates[index];
        }
        return 0;
    }


    /**
     * Example: index 0 gives 44100 Hz for version 1, 22050 for version 2 and 11025 for version 25;
     * any other version gives -1.
     */
    private static int getSampleRate(int index, int version) {
        if (version == 1) return SAMPLE_RATES[index];
        if (version == 2) return SAMPLE_RATES[index] / 2;
        if (version == 25) return SAMPLE_RATES[index] / 4;
        return -1;
    }
}
