/*
 * Parses HEVC parameter data: a decoder configuration record (hvcC), the VPS and SPS bit syntax,
 * and Annex B start-code streams. parseInt dispatches by opcode, and its param argument selects
 * the behaviour: a negative value logs each field as it is read, while the codes 8020–8025 and
 * 8050–8051 ask for one value to be returned. getHeader uses parseInt's walk of the record to find
 * a VPS, SPS or PPS and copy its bytes, or it scans a start-code stream in b directly. Every
 * bit-level parse counts from start<<3 in the array returned by transform(b, EMUL_PREV_BIT), so
 * the byte offsets it hands back refer to that array, not to b.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Handles only the HEVC-specific opcodes and header types; other opcodes fall through to
 * AvcParser, and getHeader answers null for unknown types.
 */
final class HevcParser extends AvcParser {
    HevcParser() {
        parserType = 18;
    }

    @Override // de.rennotro.dsj.util.AvcParser
    public final int parseInt(int opcode, byte[] b, int start, int end, int param) {
        switch (opcode) {
            // Opcode 1 walks the record's fixed 23-byte header and then its NAL arrays, returning
            // -1 when no requested value is found.
            case 1: {
                byte[] avcc = transform(b, AvcParser.EMUL_PREV_BIT);
                int pos = start << 3;
                int version = readBits(avcc, pos, 8);
                if (param < 0) DSJUtils.logln("   configurationVersion: " + version);
                pos += 8;
                int profileSpace = readBits(avcc, pos, 2);
                if (param < 0) DSJUtils.logln("   general_profile_space: " + profileSpace);
                pos += 2;
                // Skips general_tier_flag, general_profile_idc, the 32 compatibility flags and the
                // 48 constraint bits; together with the version and profile space these fill the
                // first 13 bytes.
                readBits(avcc, pos, 1);
                pos++;
                readBits(avcc, pos, 5);
                pos += 5;
                readBits(avcc, pos, 32);
                pos += 32;
                readBits(avcc, pos, 48);
                pos += 48;
                int levelIdc = readBits(avcc, pos, 8);
                if (param < 0) DSJUtils.logln("   general_level_idc: " + levelIdc);
                pos += 8;
                // Each reserved field checked below must be all ones. For version 0 or 1 a
                // mismatch is only logged with its byte and bit offset, and parsing goes on.
                int tmp = readBits(avcc, pos, 4);
                if (version <= 1 && tmp != 0xf) DSJUtils.logln("   invalid reserved fields at: " + (pos / 8) + " " + pos);
                pos += 4;
                readBits(avcc, pos, 12);
                pos += 12;
                tmp = readBits(avcc, pos, 6);
                if (version <= 1 && tmp != 0x3f) DSJUtils.logln("   invalid reserved fields at: " + (pos / 8) + " " + pos);
                pos += 6;
                readBits(avcc, pos, 2);
                pos += 2;
                tmp = readBits(avcc, pos, 6);
                if (version <= 1 && tmp != 0x3f) DSJUtils.logln("   invalid reserved fields at: " + (pos / 8) + " " + pos);
                pos += 6;
                readBits(avcc, pos, 2);
                pos += 2;
                tmp = readBits(avcc, pos, 5);
                if (version <= 1 && tmp != 0x1f) DSJUtils.logln("   invalid reserved fields at: " + (pos / 8) + " " + pos);
                pos += 5;
                readBits(avcc, pos, 3);
                pos += 3;
                tmp = readBits(avcc, pos, 5);
                if (version <= 1 && tmp != 0x1f) DSJUtils.logln("   invalid reserved fields at: " + (pos / 8) + " " + pos);
                pos += 5;
                readBits(avcc, pos, 3);
                pos += 3;
                int avgFrameRate = readBits(avcc, pos, 16);
                if (param < 0) DSJUtils.logln("   avgFrameRate: " + avgFrameRate);
                pos += 16;
                int constantFrameRate = readBits(avcc, pos, 2);
                if (param < 0) DSJUtils.logln("   constantFrameRate: " + constantFrameRate);
                pos += 2;
                // Skips numTemporalLayers (3 bits) and temporalIdNested (1 bit);
                // lengthSizeMinusOne then completes byte 21.
                readBits(avcc, pos, 3);
                pos += 3;
                readBits(avcc, pos, 1);
                pos++;
                int lengthSizeMinusOne = readBits(avcc, pos, 2);
                if (param < 0) DSJUtils.logln("   length size - 1: " + lengthSizeMinusOne);
                pos += 2;
                // After this field pos is start*8 + 184, which is 23 bytes in, so pos stays
                // byte-aligned and pos/8 is exact.
                int numOfArrays = readBits(avcc, pos, 8);
                if (param < 0) DSJUtils.logln("   numOfArrays at: " + numOfArrays);
                pos += 8;

                for (int j = 0; j < numOfArrays; j++) {
                    // Each array opens with a completeness bit, a reserved bit, a 6-bit NAL type
                    // and a 16-bit NAL count.
                    readBits(avcc, pos, 1);
                    pos++;
                    readBits(avcc, pos, 1);
                    pos++;
                    int nut = readBits(avcc, pos, 6);
                    if (param < 0) DSJUtils.logln("   NAL_unit_type: " + nut);
                    pos += 6;
                    int numNalus = readBits(avcc, pos, 16);
                    if (param < 0) DSJUtils.logln("   numNalus: " + numNalus);
                    pos += 16;

                    for (int i = 0; i < numNalus; i++) {
                        int nalUnitLength = readBits(avcc, pos, 16);
                        if (param < 0) DSJUtils.logln("   nalUnitLength: " + nalUnitLength);
                        pos += 16;
                        // pos now sits on the first payload byte. An offset request returns pos/8
                        // and a length request returns the 16-bit length, and the first NAL of the
                        // requested type wins. Example: start 0 with a single VPS array gives 23 +
                        // 3 + 2 = byte 28.
                        int length = nalUnitLength;
                        switch (nut) {
                            case 32: // VPS
                                if (param == 8020) return pos / 8;
                                if (param == 8021) return length;
                                break;
                            case 33: // SPS
                                if (param == 8022) return pos / 8;
                                if (param == 8023) return length;
                                break;
                            case 34: // PPS
                                if (param == 8024) return pos / 8;
                                if (param == 8025) return length;
                                break;
                        }
                        // A NAL that does not match is stepped over by its byte length, so a param
                        // outside 8020–8025 walks the whole record and ends at -1.
                        pos += length * 8;
                    }
                }
                return -1;
            }
            // Opcode 2 parses a VPS and opcode 3 an SPS, both from byte start of the transformed
            // array.
            case 2: return parseScalingList(b, start, param);
            case 3: return parseSps(b, start, param);
            default: return super.parseInt(opcode, b, start, end, param);
        }
    }

    @Override
    public final byte[] getHeader(int type, byte[] b, int start, int end) {
        // The default codes select the VPS; types 3 and 4 switch to the SPS and PPS codes.
        int offPos = 8020, lenPos = 8021;
        switch (type) {
            case 2: case 3: case 4: { // HEVC VPS / SPS / PPS
                if (type == 3) {
                    offPos = 8022;
                    lenPos = 8023;
                } else if (type == 4) {
                    offPos = 8024;
                    lenPos = 8025;
                }
                // The record is walked twice, once for the offset and once for the length; if
                // either lookup fails the result is null.
                int offset = parseInt(1, b, start, end, offPos);
                int length = parseInt(1, b, start, end, lenPos);
                if (offset < 0 || length < 0) return null;
                byte[] data = transform(b, AvcParser.EMUL_PREV_BIT);
                // The test subtracts offset from data.length instead of adding offset and length,
                // so a large length cannot overflow past it. The copy leaves out the 16-bit length
                // prefix.
                if (data == null || offset > data.length || length > data.length - offset) return null;
                byte[] sps = new byte[length];
                System.arraycopy(data, offset, sps, 0, length);
                return sps;
            }
            // Types 32 and 33 are used directly as the HEVC NAL type to look for (VPS or SPS) in a
            // start-code stream.
            case 32: case 33: { // annex b
                byte[] head = b;
                // Stopping 16 bytes before the end keeps the fallback 16-byte copy in bounds.
                for (int i = start; i < end && i < head.length - 16; i++) {
                    // The NAL header is read at i+3 and i+4. Mask 0x81 requires a zero forbidden
                    // bit and a zero top layer-id bit, a second byte of 1 means layer id 0 with
                    // temporal id plus one equal to 1, and bits 1–6 of the first byte give the
                    // type.
                    if (isStartCode(head, i) && (head[i + 3] & 0x81) == 0 && head[i + 4] == 1 && ((head[i + 3] & 0x7e) >> 1) == type) {
                        // The copy runs from the match, start code included, up to the next start
                        // code. For example, a match at 10 with the next start code at 40 copies
                        // 30 bytes; with no later start code, 16 bytes are taken.
                        int ol = 16;
                        for (int j = i + 4; j < head.length - 4; j++) {
                            if (isStartCode(head, j)) {
                                ol = j - i;
                                break;
                            }
                        }
                        byte[] sps = new byte[ol];
                        System.arraycopy(head, i, sps, 0, ol);
                        return sps;
                    }
                }
                return null;
            }
            default: return null;
        }
    }

    /**
     * Reads a VPS payload from byte start and logs its fields when param is negative. The only
     * return is -1, so it is useful only for logging. The first 32 bits hold the id, reserved
     * bits, layer and sub-layer counts, the nesting flag and a 16-bit reserved field.
     */
    private int parseScalingList(byte[] b, int start, int param) {
        byte[] raw = transform(b, AvcParser.EMUL_PREV_BIT);
        int pos = start << 3;
        if (param < 0) DSJUtils.dump("parsing HEVC VPS", raw);
        int id = readBits(raw, pos, 4);
        if (param < 0) DSJUtils.logln("   vps_video_parameter_set: " + id);
        pos += 4;
        if (param < 0) DSJUtils.logln("   vps_reserved_three_2bits: " + readBits(raw, pos, 2));
        pos += 2;
        id = readBits(raw, pos, 6);
        if (param < 0) DSJUtils.logln("   vps_max_layers_minus1: " + id);
        pos += 6;
        int maxSubLayersMinus1 = readBits(raw, pos, 3);
        if (param < 0) DSJUtils.logln("   vps_max_sub_layers_minus1: " + maxSubLayersMinus1);
        pos += 3;
        id = readBits(raw, pos++, 1);
        if (param < 0) DSJUtils.logln("   vps_temporal_id_nesting_flag: " + id);
        if (param < 0) DSJUtils.logln("   vps_reserved_0xffff_16bits: " + readBits(raw, pos, 16));
        pos += 16;

        int[] hevc = parseProfileTierLevel(raw, pos, maxSubLayersMinus1);
        pos = hevc[0];
        id = readBits(raw, pos++, 1);
        if (param < 0) DSJUtils.logln("   vps_sub_layer_ordering_info_present_flag: " + id);

        int value;
        // When the ordering flag is clear, only the entry for the highest sub-layer is present, so
        // the loop starts at maxSubLayersMinus1.
        for (int l = id != 0 ? 0 : maxSubLayersMinus1; l <= maxSubLayersMinus1; l++) {
            // The caps change only the logged value, because the bits consumed come from the
            // leading-zero count. num_reorder_pics is capped by the buffering value read just
            // before it.
            hevc = readUeLimited(raw, pos, 31);
            value = hevc[1]; if (param < 0) DSJUtils.logln("      vps_max_dec_pic_buffering_minus1[" + l + "]: " + value);
            pos += hevc[0];

            hevc = readUeLimited(raw, pos, value);
            value = hevc[1]; if (param < 0) DSJUtils.logln("      vps_max_num_reorder_pics[" + l + "]: " + value);
            pos += hevc[0];

            hevc = readUeLimited(raw, pos, 31);
            value = hevc[1]; if (param < 0) DSJUtils.logln("      vps_max_latency_increase[" + l + "]: " + value);
            pos += hevc[0];
        }

        // value now holds the 6-bit vps_max_layer_id, and each layer set carries value+1 inclusion
        // flags.
        value = readBits(raw, pos, 6);
        pos += 6;

        hevc = readUeLimited(raw, pos, 1023);
        id = hevc[1]; if (param < 0) DSJUtils.logln("   vps_num_op_sets_minus1: " + id);
        pos += hevc[0];

        // For sets 1 through id, each flag is read only to advance pos. For example, id 2 and
        // value 3 skip 8 bits.
        for (int l = 1; l <= id; l++) {
            for (int i = 0; i <= value; i++) {
                readBits(raw, pos++, 1);
            }
        }

        // When flagged, the timing info is two 32-bit fields read into int.
        id = readBits(raw, pos++, 1);
        if (id != 0) {
            value = readBits(raw, pos, 32);
            if (param < 0) DSJUtils.logln("   vps_num_units_in_tick: " + value);
            pos += 32;
            value = readBits(raw, pos, 32);
            if (param < 0) DSJUtils.logln("   vps_time_scale: " + value);
        }
        return -1;
    }

    @Override
    final int parseSps(byte[] b, int start, int param) {
        byte[] raw = transform(b, AvcParser.EMUL_PREV_BIT);
        int pos = start << 3;
        if (param < 0) DSJUtils.dump("parsing HEVC SPS", raw);
        int id = readBits(raw, pos, 4);
        if (param < 0) DSJUtils.logln("   sps_video_parameter_set: " + id);
        pos += 4;
        int maxSubLayersMinus1 = readBits(raw, pos, 3);
        if (param < 0) DSJUtils.logln("   sps_max_sub_layers_minus1: " + maxSubLayersMinus1);
        pos += 3;
        id = readBits(raw, pos++, 1);
        if (param < 0) DSJUtils.logln("   sps_temporal_id_nesting_flag: " + id);

        int[] hevc = parseProfileTierLevel(raw, pos, maxSubLayersMinus1);
        pos = hevc[0];
        id = readExpGolomb(raw, pos);
        // A ue(v) field spans twice its leading zeros plus one bits, so pos is advanced from
        // leadingZeroBits rather than from the decoded value.
        pos += (leadingZeroBits(raw, pos) << 1) + 1;
        if (param < 0) DSJUtils.logln("   sps_seq_parameter_set_id: " + id);
        id = readExpGolomb(raw, pos);
        pos += (leadingZeroBits(raw, pos) << 1) + 1;
        if (param < 0) DSJUtils.logln("   chroma_format_idc: " + id);

        // A chroma_format_idc of 3 puts separate_colour_plane_flag before the picture dimensions.
        if (id == 3) {
            int bit = readBits(raw, pos++, 1);
            if (param < 0) DSJUtils.logln("      separate_colour_plane_flag: " + bit);
        }

        id = readExpGolomb(raw, pos);
        pos += (leadingZeroBits(raw, pos) << 1) + 1;

        if (param < 0) DSJUtils.logln("   pic_width_in_luma_samples: " + id);
        else if (param == 8050) return id;

        id = readExpGolomb(raw, pos);
        pos += (leadingZeroBits(raw, pos) << 1) + 1;
        if (param < 0) DSJUtils.logln("   pic_height_in_luma_samples: " + id);
        else if (param == 8051) return id;

        return -1;
    }

    /** ue(v) at bit pos, capped at max: {bits read, value} */
    private int[] readUeLimited(byte[] b, int pos, int max) {
        // For example, two leading zeros consume 5 bits, whatever the capped value turns out to
        // be.
        return new int[] {(leadingZeroBits(b, pos) << 1) + 1, Math.min(readExpGolomb(b, pos), max)};
    }

    /**
     * Advances past a profile_tier_level structure and returns {new bit position, 0}; the values
     * are read only to move pos. The general part is a fixed 88 bits.
     */
    private int[] parseProfileTierLevel(byte[] b, int pos, int maxSubLayersMinus1) {
        int id = readBits(b, pos, 2);
        pos += 2;
        id = readBits(b, pos++, 1);
        id = readBits(b, pos, 5);
        pos += 5;
        id = readBits(b, pos, 32);
        pos += 32;
        id = readBits(b, pos++, 1);
        id = readBits(b, pos++, 1);
        id = readBits(b, pos++, 1);
        id = readBits(b, pos++, 1);
        id = readBits(b, pos, 44);
        pos += 44;
        id = readBits(b, pos, 8);
        pos += 8;

        // These are the per-sub-layer profile-present and level-present flags, which decide the
        // skips below.
        boolean[][] hevc = new boolean[2][maxSubLayersMinus1];
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            id = readBits(b, pos++, 1);
            hevc[0][i] = id != 0;
            id = readBits(b, pos++, 1);
            hevc[1][i] = id != 0;
        }

        // Flag pairs plus 2-bit reserved slots up to index 8 always make 16 bits when sub-layers
        // exist. With maxSubLayersMinus1 at 2, that is 4 flag bits plus 6 slots of 2 bits.
        if (maxSubLayersMinus1 > 0) {
            for (int i = maxSubLayersMinus1; i < 8; i++) {
                id = readBits(b, pos, 2);
                pos += 2;
            }
        }
        // A present sub-layer profile costs 88 bits, like the general one: 8 bits read, then 32
        // flags read one by one, then 48 bits skipped. A present level adds 8 bits.
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            if (hevc[0][i]) {
                id = readBits(b, pos, 2);
                pos += 2;
                id = readBits(b, pos++, 1);
                id = readBits(b, pos, 5);
                pos += 5;

                for (int k = 0; k < 32; k++) {
                    id = readBits(b, pos++, 1);
                }
                pos += 48;
            }
            if (hevc[1][i]) {
                id = readBits(b, pos, 8);
                pos += 8;
            }
        }
        return new int[] {pos, 0};
    }
}
