/*
 * Parses H.264 (AVC) data held in byte arrays: it finds NAL units by their header byte, cuts out
 * parameter sets, reads avcC-style configuration bytes and SPS fields, removes
 * emulation-prevention bytes, and looks up maximum bitrates per level. getHeader returns byte
 * slices and parseInt returns single integers; both choose their work from a numeric code. For
 * most parseInt queries a second code (flag) names the value to return, and a negative flag logs
 * every field it passes instead. parseSps always runs transform first, so the SPS bits are read
 * without 00 00 03 escapes, and then walks the bit position forward with the inherited readBits,
 * readUe and leadingZeros. The instance keeps no per-stream state; its fields are constant tables
 * and limits that nothing shown here writes after construction.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

class AvcParser extends BitstreamParser {
	/**
	 * maxBitrate matches its second argument against these limits: any value up to 77 takes the
	 * first rate, while 100, 200 and 300 only match when exactly equal.
	 */
	private int lowTierLimit = 77, midTierLimit = 100, highTierLimit = 200, topTierLimit = 300;
	/**
	 * Indexed by aspect_ratio_idc from 0 to 16; parseSps never reads entry 0 because it skips an
	 * idc of 0.
	 */
	private int[][]sampleAspectRatios = { { 0, 1  }, {  1,  1}, { 12, 11}, { 10, 11}, { 16, 11}, { 40, 33},
											 {24, 11}, { 20, 11}, { 32, 11}, { 80, 33}, { 18, 11}, { 15, 11},
											 {64, 33}, {160, 99}, {  4,  3}, {  3,  2}, {  2,  1}, };
	/**
	 * Indexed by the 3-bit video_format field, so every value from 0 to 7 has an entry.
	 */
	private String[] videoFormatNames = new String[] { "Component", "PAL", "NTSC", "SECAM", "MAC", "Unspecified", "reserved", "reserved" };

	AvcParser() {
		headerLength = 8;
	}

	/**
	 * Uses the full array length as the scan limit.
	 */
	public byte[] getHeader(int type, byte[] data, int offset) {
		return getHeader(type, data, offset, data.length);
	}

	/**
	 * NAL unit types 1, 5, 6, 7, 8, 24, 25 and 28 return the first unit of that type; 102 returns
	 * a 3-byte header-and-position record; 103 and 105 copy bytes behind an added start-code
	 * prefix; 106 and 107 build a length-prefixed SPS plus PPS block. Any other type, or a search
	 * that finds nothing, gives null.
	 */
	public byte[] getHeader(int type, byte[] data, int offset, int limit) {
		int idx;
		byte[] sample;

		switch (type) {
			// NAL unit types
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 24:
			case 25:
			case 28:
				idx = offset;
				// When a marker is found but its unit does not match, the next scan resumes from
				// the header byte, so every marker in range is tried in turn.
				while (idx < (limit - 4)) {
					while (idx < data.length - 3 && !isStartCode(data, idx++));
					// The scan leaves idx one past the marker index, so adding 2 lands three bytes
					// after it: a marker at index 40 leaves idx at 41, and the header byte is read
					// at 43.
					idx += 2;
					// Both the nri bits and the type must match, so a unit whose nri is 0 is
					// passed over even when its type is the one requested.
					if (parseInt(102, data, idx, 1, 8000) != 0 && parseInt(102, data, idx, 1, 8001) == type) {
						// Puts the sample start back on the marker itself, so the copied bytes
						// begin with the marker.
						offset = idx - 3;
						while(!isStartCode(data, idx++));
						// The second scan stops one past the next marker, and subtracting 2 ends
						// the copy one byte before it: with markers at 40 and 90, bytes 40 through
						// 88 are copied, 49 in all.
						idx -= 2;
						if ((idx - offset) > 0) {
							sample = new byte[idx-offset];
							System.arraycopy(data, offset, sample, 0, sample.length);
							return sample;
						} else return null;
					}
				}
				break;
			case 102:
				while (offset < (limit - 3) && !DSJUtils.MPEGStart(data, offset++));
				// After the scan, offset is one past the MPEGStart match; an offset still below
				// limit - 3 means a match was found rather than the end reached.
				if (offset < (limit - 3)) {
					offset += 2;
					// Same layout that parseInt(102, ...) reads: the header byte, then the
					// position as two big-endian bytes, which flag 8002 reads back. Positions
					// above 65535 keep only their low 16 bits.
					return new byte[] { (byte)(data[offset]), (byte)(offset >> 8), (byte)(offset) };
				} else return null;
			case 103:
				idx = offset;
				while(!isStartCode(data, idx++));
				// The length is the distance to the next marker plus a 3-byte 00 00 01 prefix:
				// with offset 10 and a marker at 20, idx ends at 21, and the 14-byte sample gets
				// data[9..19] after the prefix.
				sample = new byte[idx - offset + 3];
				sample[2] = 1;
				// The copy starts at offset - 1, so offset must be at least 1.
				System.arraycopy(data, offset - 1, sample, 3, sample.length - 3);
				return sample;
			case 105:
				idx = offset;
				while(!isStartCode(data, idx++));
				idx += 2;
				// The scan only continues through the following unit when that unit is a PPS (type
				// 8 with nonzero nri). Otherwise idx stays three bytes past the first marker.
				if (parseInt(102, data, idx, 1, 8000) != 0 && parseInt(102, data, idx, 1, 8001) == 8)
					while(!isStartCode(data, idx++));
				if ((idx - offset + 3) > 0) {
					sample = new byte[idx - offset + 3];
					// With byte 3 set to 1, the prefix is four bytes (00 00 00 01), so the copy
					// length is the sample length minus 4.
					sample[3] = 1;
					System.arraycopy(data, offset - 1, sample, 4, sample.length - 4);
					return sample;
				} else return null;
			case 106:
				idx = offset;
				while(!isStartCode(data, idx++));
				// slen is the distance from offset to the first marker minus one: with offset 4
				// and a marker at 20, idx is 21 and slen is 15, covering data[4..18].
				int slen = idx - offset - 2, plen = 0, ppsStart = 0;
				idx += 2;
				if (parseInt(102, data, idx, 1, 8000) != 0 && parseInt(102, data, idx, 1, 8001) == 8) {
					ppsStart = idx;
					while(!isStartCode(data, idx++)) plen++;
					// plen counts the bytes from the PPS header to the next marker and then drops
					// one, matching the one byte dropped from slen.
					plen--;
				}
				// Without a PPS, plen and ppsStart stay 0, so the copy below moves nothing and the
				// PPS length field is written as zero.
				sample = new byte[slen];
				System.arraycopy(data, offset, sample, 0, slen);
				byte[] pps = new byte[plen];
				System.arraycopy(data, ppsStart, pps, 0, plen);

				// Layout: 2-byte big-endian SPS length, the SPS bytes, 2-byte PPS length, then the
				// PPS bytes.
				byte[] avcConfig = new byte[4 + slen + plen];
				avcConfig[0] = (byte)(slen >> 8);
				avcConfig[1] = (byte)(slen);
				System.arraycopy(sample, 0, avcConfig, 2, slen);
				avcConfig[slen + 2] = (byte)(plen >> 8);
				avcConfig[slen + 3] = (byte)(plen);
				System.arraycopy(pps, 0, avcConfig, slen + 4, plen);
				return avcConfig;
			case 107:
				idx = offset;
				while(!isStartCode(data, idx++));
				// Unlike type 106, slen keeps one more byte and the SPS copy starts at offset - 1,
				// one byte earlier.
				slen = idx - offset - 1; plen = 0; ppsStart = 0;
				idx += 2;
				if (parseInt(102, data, idx, 1, 8000) != 0 && parseInt(102, data, idx, 1, 8001) == 8) {
					ppsStart = idx;
					while(!isStartCode(data, idx++)) plen++;
					plen--;
				}
				sample = new byte[slen];
				System.arraycopy(data, offset - 1, sample, 0, slen);
				pps = new byte[plen];
				System.arraycopy(data, ppsStart, pps, 0, plen);

				avcConfig = new byte[4 + slen + plen];
				avcConfig[0] = (byte)(slen >> 8);
				avcConfig[1] = (byte)(slen);
				System.arraycopy(sample, 0, avcConfig, 2, slen);
				avcConfig[slen + 2] = (byte)(plen >> 8);
				avcConfig[slen + 3] = (byte)(plen);
				System.arraycopy(pps, 0, avcConfig, slen + 4, plen);
				// Logs the SPS, the PPS and the assembled block before returning.
				DSJUtils.dump("sps: ", sample);
				DSJUtils.dump("pps: ", pps);
				DSJUtils.dump("unit: ", avcConfig);
				return avcConfig;
		}
		return null;
	}

	/**
	 * field picks the decoder: 101 for the configuration record, 102 for a NAL header record, 104
	 * for an SPS, 8020 for the emulation-prevention search, and 8050 or 8051 for bitrate lookups.
	 * Unmatched fields and queries give -1.
	 */
	public int parseInt(int field, byte[] header, int start, int length, int flag) {
		int val;

		switch(field) {
			case 101:
				return parseAvcDecoderConfig(header, start, length, flag);
			case 102:
				// Bits 5 and 6 of the header byte hold nri, and the low five bits hold the unit
				// type.
				val = (header[start] >> 5) & 0x3;
				if (flag == 8000) return val;
				int type = header[start] & 0x1f;
				if (flag == 8001) return type;
				// Reads the 16-bit position stored by getHeader(102, ...), which is why this
				// record is three bytes long.
				int pos = (((header[start + 1] & 0xff) << 8) | (header[start + 2] & 0xff));
				if (flag == 8002) return pos;
				if (flag < 0) {
					DSJUtils.logln("\nAVC_NAL_HEADER: " + DSJUtils.hex(header[start]) + ", at " + pos);
					DSJUtils.logln("   avc_nal_nri: " + val);
					DSJUtils.logln("   avc_nal_type: " + type + " - " + (type > 0 && type <= 23 ? "Single NAL unit packet per H.264" :
							type == 24 ? "STAP-A Single-time aggregation packet" :
							type == 25 ? "STAP-B Single-time aggregation packet" :
							type == 26 ? "MTAP16 Multi-time aggregation packet" :
							type == 27 ? "MTAP24 Multi-time aggregation packet" :
							type == 28 ? "FU-A  Fragmentation unit" :
							type == 29 ? "FU-B  Fragmentation unit" : "undefined"));
				}
				// Any other non-negative flag ends here and returns -1. A negative flag logs and
				// also returns -1.
				break;
			case 104:
				// start is a byte offset into the SPS array; length is not used on this path.
				return parseSps(header, start, flag);
			case 8020:
				// A negative flag returns the count of 00 00 03 patterns; any other flag returns
				// the index of the first 03 byte, or -1.
				return findEmulationPrevention(header, start, length, flag);
			case 8050:
				// start is passed as the level and length as the tier value that maxBitrate
				// compares against its limits.
				return maxBitrate(start, length);
			case 8051:
				// Here start counts samples, flag is a frame rate, and length (held in lvl) is the
				// tier value. Example: start 200000, flag 30 and length 100 hit the 202752 bound;
				// 30 >= 25 picks maxBitrate(22, 100), which is 5000000. A tier value matching no
				// limit gives -1, and averaging two -1 results still gives -1.
				float updp = flag;
				int lvl = length, samples = start;
				if (samples <= 12288) return updp >= 25.0f ? maxBitrate(12, lvl) : maxBitrate(11, lvl);
				else if (samples <= 25344) return updp >= 25.0f ? maxBitrate(13, lvl) : maxBitrate(12, lvl);
				else if (samples <= 76800) return updp >= 25.0f ? (maxBitrate(13, lvl) + maxBitrate(20, lvl)) / 2 : (maxBitrate(13, lvl) + maxBitrate(12, lvl)) / 2;
				else if (samples <= 101376) return updp >= 25.0f ? (maxBitrate(13, lvl) + maxBitrate(20, lvl)) / 2 : (maxBitrate(12, lvl) + maxBitrate(13, lvl)) / 2;
				else if (samples <= 168960) return updp >= 25.0f ? maxBitrate(21, lvl) : maxBitrate(20, lvl);
				else if (samples <= 202752) return updp >= 25.0f ? maxBitrate(22, lvl) : maxBitrate(21, lvl);
				else if (samples <= 345600) return updp >= 25.0f ? maxBitrate(30, lvl) : maxBitrate(22, lvl);
				else if (samples <= 414720) return updp >= 25.0f ? maxBitrate(31, lvl) : maxBitrate(30, lvl);
				else if (samples <= 921600) return updp >= 25.0f ? maxBitrate(32, lvl) : maxBitrate(31, lvl);
				else if (samples <= 2073600) return updp >= 25.0f ? maxBitrate(40, lvl) : maxBitrate(32, lvl);
				else if (samples <= 2097152) return updp >= 25.0f ? maxBitrate(41, lvl) : maxBitrate(40, lvl);
				else if (samples <= 8388608) return updp >= 25.0f ? maxBitrate(50, lvl) : maxBitrate(42, lvl);
				else return -1;
		}
		return -1;
	}

	/**
	 * end is an absolute index into header, not a count from offset. Flags 8010 to 8014 return
	 * bytes 0 to 4 after offset, with byte 2 masked by 0xd0 and byte 4 by 0x03.
	 */
	private static int parseAvcDecoderConfig(byte[] header, int offset, int end, int flag) {
		int pos = offset;
		int val = header[pos++] & 0xff;
		if (flag == 8010) return val;
		val = header[pos++] & 0xff;
		if (flag == 8011) return val;
		val = header[pos++] & 0xd0;
		if (flag == 8012) return val;
		val = header[pos++] & 0xff;
		if (flag == 8013) return val;
		val = header[pos++] & 0x03;
		if (flag == 8014) return val;
		if (flag < 0) {
			DSJUtils.logln("\nAVC_C: " + DSJUtils.hex(header[0]));
			DSJUtils.logln("   avcC_version: " + (header[offset] & 0xff));
			DSJUtils.logln("   avcC_profile: " + (header[offset + 1] & 0xff));
			DSJUtils.logln("   avcC_profileCompatibility: " + (header[offset + 2] & 0xd0));
			DSJUtils.logln("   avcC_level: " + (header[offset + 3] & 0xff));
			DSJUtils.logln("   avcC_NALU_lengthSize: " + ((header[offset + 4] & 0x03)));
		}
		int type, len;

		// The unit list starts at offset + 6, so the byte at offset + 5 is skipped.
		pos = offset + 6;
		len = 0;
		int unitlen;
		while (pos < (end - 2)) {
			// Each entry begins with a 2-byte big-endian length: bytes 00 19 give 25, and the type
			// is taken from the next byte.
			unitlen = ((header[pos++] & 0xff) << 8) | (header[pos++] & 0xff);
			len = unitlen - 2;
			switch (type = (header[pos] & 0x1f)) {
				case 7:
					if (flag < 0) DSJUtils.logln("SPS, length: " + len);
					break;
				case 8:
					if (flag < 0) DSJUtils.logln("PPS, length: " + len);
					break;
				default:
					break;
			}
			// pos now sits on the unit's first byte, so adding the unit length moves to the next
			// length field.
			pos += unitlen;
		}
		// Every query past the five header bytes ends here with -1, even after logging.
		return -1;
	}

	/**
	 * Only dest 8020 changes anything: it returns a copy with the 03 of every 00 00 03 removed.
	 * When no pattern is found, the same array is returned.
	 */
	public byte[] transform(byte[] sps, int dest) {
		if (dest == 8020) {
			if (findEmulationPrevention(sps, 0, sps.length, -1) > 0) {
				if (findEmulationPrevention(sps, 0, sps.length, 0) == -1) return sps;
				else {
					try {
						int pos = findEmulationPrevention(sps, 0, sps.length, -1);
						// The count from the first search sets the output size, one byte shorter
						// per pattern found.
						byte[] sample = new byte[sps.length - pos];
						int start = 0, newpos = 0;
						pos = 0;
						while (pos != -1) {
							// Each pass copies the bytes up to the 03, then resumes just after it.
							// For 67 00 00 03 01 AA, the 03 sits at index 3, so 67 00 00 is
							// copied, then 01 AA, giving 5 bytes.
							if ((pos = findEmulationPrevention(sps, start, sps.length, 0)) != -1) {
								System.arraycopy(sps, start, sample, newpos, pos - start);
								newpos += pos - start;
								start = pos + 1;
							} else System.arraycopy(sps, start, sample, newpos, sps.length - start);
						}
						return sample;
					} catch (Exception e) {
						DSJUtils.logln(3, "error erradicating emulationPrevention bytes");
						return sps;
					}
				}
			} else return sps;
		}
		return sps;
	}

	/**
	 * The loop stops before end - 3, so a pattern whose 03 is the last byte in range is not seen.
	 * A negative flag counts from 0; otherwise the first 03 index is returned, and -1 when there
	 * is none.
	 */
	private static int findEmulationPrevention(byte[] header, int start, int end, int flag) {
		int pos = -1, occurrence = flag < 0 ? 0 : -1;
		for (pos = start; pos < end - 3; pos++) {
			if ((header[pos] & 0xff) == 0x00 && (header[pos + 1] & 0xff) == 0x00 && (header[pos + 2] & 0xff) == 0x03) {
				if (flag >= 0) return pos + 2;
				else occurrence++;
			}
		}
		return occurrence;
	}

	// flag selects the field to return; a negative flag logs all fields
	int parseSps(byte[] sps, int start, int flag) {
		// Removes escapes over the whole array, not just from start, before any bit is read.
		sps = transform(sps, 8020);
		// pos counts bits from here on, so byte offset start becomes start * 8.
		int pos = start << 3, bcount = 8;
		int profile = readBits(sps, pos, bcount);
		if (flag < 0) DSJUtils.logln("   profile_idc: " + profile);
		int profileIdc = profile;
		pos += bcount;
		profile = readBits(sps, pos++, 1);
		if (flag < 0) DSJUtils.logln("   const_set0: " + profile);
		profile = readBits(sps, pos++, 1);
		if (flag < 0) DSJUtils.logln("   const_set1: " + profile);
		profile = readBits(sps, pos++, 1);
		if (flag < 0) DSJUtils.logln("   const_set2: " + profile);
		// Skips the five bits after the three constraint flags, reaching level_idc at the next
		// byte boundary.
		pos += 5; // reserved

		profile = readBits(sps, pos, bcount);
		if (flag < 0) DSJUtils.logln("   level_idc: " + profile);
		pos += bcount;
		profile = readUe(sps, pos);
		// A ue(v) code with n leading zeros takes 2n + 1 bits, so a code beginning 001 is 5 bits
		// long. The same step follows every readUe call below.
		pos += (leadingZeros(sps, pos) << 1) + 1;
		if (flag < 0) DSJUtils.logln("   sps_id: " + profile);
		// Only profile_idc of 100 or more carries the chroma, bit-depth and scaling-matrix fields.
		if (profileIdc >= 100) {
			if (flag < 0) DSJUtils.logln("   high profile: ");
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("      chroma_format_idc: " + profile);
			int chromaFormat = profile;
			if (profile == 3) {
				profile = readBits(sps, pos++, 1);
				if (flag < 0) DSJUtils.logln("      residual_colour_transform_flag: " + profile);
			}
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("      bit_depth_luma_minus8: " + profile);
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("      bit_depth_chroma_minus8: " + profile);
			profile = readBits(sps, pos++, 1);
			if (flag < 0) DSJUtils.logln("      qpprime_y_zero_transform_bypass_flag: " + profile);
			profile = readBits(sps, pos++, 1);
			if (flag < 0) DSJUtils.logln("      seq_scaling_matrix_present_flag: " + profile);
			if (profile == 1) {
				// Eight scaling lists, or twelve when chroma_format_idc is 3; the first six hold
				// 16 entries and the rest hold 64.
				int cnt = chromaFormat != 3 ? 8 : 12;
				int bit = 0;
				for (int i = 0; i < cnt; i++) {
					bit = readBits(sps, pos++, 1);
					if (flag < 0) DSJUtils.logln("            seq_scaling_list_present_flag_" + i +
							": " + bit + " at: " + (pos - 1));
					if (bit == 1) {
						//next_scale = (last_scale + delta_scale + 256) % 256
						if (i < 6) pos = parseScalingList(sps, pos, 16);
						else pos = parseScalingList(sps, pos, 64);
					}
				}
			}
		}

		profile = readUe(sps, pos);
		pos += (leadingZeros(sps, pos) << 1) + 1;
		if (flag < 0) DSJUtils.logln("   log2maxFrame: " + profile);
		profile = readUe(sps, pos);
		pos += (leadingZeros(sps, pos) << 1) + 1;
		if (flag < 0) DSJUtils.logln("   pic_order_cnt_type: " + profile);
		// pic_order_cnt_type 0 adds one ue field; type 1 adds a flag, three ue fields and a
		// variable-length list; any other type adds nothing.
		if (profile == 0) {
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("   log2_pic_max_order_cnt: " + profile);
		} else if (profile == 1) {
			profile = readBits(sps, pos++, 1);
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("   offset_for_non_ref_pic: " + profile);
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("   offset_for_top_to_bottom_field: " + profile);
			profile = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag < 0) DSJUtils.logln("   num_ref_frames_in_pic_order: " + profile);
			// The loop count is the value just read.
			for (int i = 0; i < profile; i++) {
				int val = readUe(sps, pos);
				pos += (leadingZeros(sps, pos) << 1) + 1;
				if (flag < 0) DSJUtils.logln("       offset_for_ref_frame: " + val);
			}
		}
		profile = readUe(sps, pos);
		pos += (leadingZeros(sps, pos) << 1) + 1;
		if (flag < 0) DSJUtils.logln("   num_ref_frames: " + profile);

		profile = readBits(sps, pos, 1);
		if (flag < 0) DSJUtils.logln("   gaps_in_frame_num_allowed: " + profile);
		pos++;

		int width = readUe(sps, pos);
		pos += (leadingZeros(sps, pos) << 1) + 1;
		// The field holds macroblocks minus one, so the logged pixel width for 119 is (119 + 1) *
		// 16 = 1920. Flag 8035 returns the raw 119.
		if (flag < 0) DSJUtils.logln("   pic_width_in_mbs: " + width + " (" + ((width + 1) << 4) + ")");
		if (flag == 8035) return width;

		int height = readUe(sps, pos);
		pos += (leadingZeros(sps, pos) << 1) + 1;
		boolean frameMbsOnly = readBits(sps, pos, 1) > 0;
		pos++;
		// The logged height doubles when frame_mbs_only is 0: a raw 33 gives 34 * 16 * 2 = 1088,
		// and with the flag set a raw 67 gives 1088.
		if (flag < 0) DSJUtils.logln("   pic_height_in_mbs: " + height + " (" + ((((height + 1) << 4) * (2 - (frameMbsOnly ? 1 : 0) )) + ")"));
		if (flag == 8036) return height;
		if (flag < 0) DSJUtils.logln("   frame_mbs_only_flag: " + (frameMbsOnly ? 1 : 0));
		if (flag == 8037) return frameMbsOnly ? 1 : 0;
		if (!frameMbsOnly) {
			profile = readBits(sps, pos, 1);
			pos++;
			if (flag < 0) DSJUtils.logln("     mb_adaptive_frame_field_flag: " + profile);
		}

		profile = readBits(sps, pos, 1);
		pos++;
		if (flag < 0) DSJUtils.logln("   direct_8x8_inference_flag: " + profile);

		int frameCrop = readBits(sps, pos, 1);
		pos++;
		if (flag < 0) DSJUtils.logln("   frame_cropping_flag: " + frameCrop);
		// Flags 8041 to 8044 only return values when cropping is present; otherwise they fall
		// through to -1 at the end.
		if (flag == 8040) return frameCrop;
		if (frameCrop != 0) {
			int fcl = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag == 8041) return fcl;
			if (flag < 0) DSJUtils.logln("     frame_crop_left_offset: " + fcl);
			int fcr = readUe(sps, pos);
			pos += (leadingZeros(sps, pos) << 1) + 1;
			if (flag == 8042) return fcr;
			if (flag < 0) DSJUtils.logln("     frame_crop_right_offset: " + fcr);
				int fct = readUe(sps, pos);
				pos += (leadingZeros(sps, pos) << 1) + 1;
				if (flag == 8043) return fct;
				if (flag < 0) DSJUtils.logln("     frame_crop_top_offset: " + fct);
				int fcb = readUe(sps, pos);
				pos += (leadingZeros(sps, pos) << 1) + 1;
				if (flag == 8044) return fcb;
				if (flag < 0) DSJUtils.logln("     frame_crop_bottom_offset: " + fcb);
		}
		// When the bit position has passed the last byte, there is no VUI to read; flag 8070 then
		// returns the byte index reached.
		if ((pos / 8) > (sps.length - 1)) {
			if (flag < 0) DSJUtils.logln("   vui_parameter_present: 0");
			if (flag == 8070) return pos / 8;
			return -1;
		}

		boolean vui = readBits(sps, pos, 1) > 0;
		pos++;
		if (flag < 0) DSJUtils.logln("   vui_parameter_present: " + (vui ? 1 : 0));
		if (vui) {
			try {
				boolean aspectRatio = readBits(sps, pos, 1) > 0;
				pos++;
				if (flag < 0) DSJUtils.logln("     aspect_ratio_info_present_flag: " + (aspectRatio ? 1 : 0));
				if (aspectRatio) {
					profile = readBits(sps, pos, 8);
					pos += 8;
					//Aspect_ratio
					if (flag < 0) DSJUtils.logln("     aspect_ratio_idc: " + profile);
					// Flags 8038 and 8039 only return values when aspect information is present.
					// idc 255 reads the explicit 16-bit width and height.
					if (flag == 8060) return profile;
					if (profile == 255) {
						int sarw = readBits(sps, pos, 16);
						pos += 16;
						if (flag == 8038) return sarw;
						if (flag < 0) DSJUtils.logln("       sar_width: " + sarw);
						int sarh = readBits(sps, pos, 16);
						if (flag == 8039) return sarh;
						pos += 16;
						if (flag < 0) DSJUtils.logln("       sar_height: " + sarh);
					} else if (profile != 0 && profile < sampleAspectRatios.length) {
						if (flag == 8038) return sampleAspectRatios[profile][0];
						if (flag == 8039) return sampleAspectRatios[profile][1];
						if (flag < 0) DSJUtils.logln("       sar_width: " + sampleAspectRatios[profile][0]);
						if (flag < 0) DSJUtils.logln("       sar_height: " + sampleAspectRatios[profile][1]);
					}
				}
				boolean overscan = readBits(sps, pos, 1) > 0;
				pos++;
				if (flag < 0) DSJUtils.logln("     overscan_info_present_flag: " + (overscan ? 1 : 0));
				if (overscan) {
					boolean overscanAppropriate = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("        overscan_appropriate: " + (overscanAppropriate ? 1 : 0));
				}
				boolean videoSignal = readBits(sps, pos, 1) > 0;
				pos++;
				if (flag < 0) DSJUtils.logln("     video_signal_type_present_flag: " + (videoSignal ? 1 : 0));
				if (videoSignal) {
					int val = readBits(sps, pos, 3);
					if (flag < 0) DSJUtils.logln("        video_format: " + val + " (" + videoFormatNames[val] + ")");
					pos += 3;
					boolean videoFullRange = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("        video_full_range_flag: " + (videoFullRange ? 1 : 0));
					boolean colorDesc = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("        color_description_present_flag: " + (colorDesc ? 1 : 0));
					if (colorDesc) {
						val = readBits(sps, pos, 8);
						pos += 8;
						if (flag < 0) DSJUtils.logln("           colour_primaries: " + val);
						val = readBits(sps, pos, 8);
						pos += 8;
						if (flag < 0) DSJUtils.logln("           transfer_characteristics: " + val);
						val = readBits(sps, pos, 8);
						pos += 8;
						if (flag < 0) DSJUtils.logln("           matrix_coefficients: " + val);
					}
				}
				boolean chroma =  readBits(sps, pos++, 1) > 0;
				if (flag < 0) DSJUtils.logln("     chroma_loc_info_present: " + (chroma ? 1 : 0));
				if (chroma) {
					int ctf = readUe(sps, pos);
					pos += (leadingZeros(sps, pos) << 1) + 1;
					if (flag < 0) DSJUtils.logln("        chroma_sample_loc_type_top_field: " + ctf);
					int cbf = readUe(sps, pos);
					pos += (leadingZeros(sps, pos) << 1) + 1;
					if (flag < 0) DSJUtils.logln("        chroma_sample_loc_type_bottom_field: " + cbf);
				}
				boolean timing =  readBits(sps, pos++, 1) > 0;
				if (flag < 0) DSJUtils.logln("     timing_info_present_flag: " + (timing ? 1 : 0));
				if (timing) {
					// Timing fields are 32 bits wide, so bcount is widened from 8.
					bcount = 32;
					int numPerTick = readBits(sps, pos, bcount);
					if (flag < 0) DSJUtils.logln("        num_units_in_tick: " + numPerTick);
					if (flag == 8047) return numPerTick;
					pos += bcount;
					int timeScale = readBits(sps, pos, bcount);
					if (flag < 0) DSJUtils.logln("        time_scale: " + timeScale);
					if (flag == 8048) return timeScale;
					pos += bcount;
					boolean fixedRate = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("        fixed_frame_rate_flag: " + (fixedRate ? 1 : 0));
					// Flag 8049 returns the frame rate times 100, or -1 when the rate is not
					// fixed. A tick of 1001 with scale 60000 gives 60000 / 2002 * 100, which is
					// 2997. A tick of 21 with scale 51 drops the last digit: 50 / 2 * 100 = 2500.
					if (flag == 8049) {
						if (!fixedRate) return -1;
						else if (numPerTick == 21 && (timeScale % 10 == 1))  return (int)((((float)(timeScale - (timeScale % 10))) / 2f) * 100f);
						else return (int)((timeScale / (2f * numPerTick)) * 100f);
					}
				}
				boolean vclHrd, nalHrd = readBits(sps, pos++, 1) > 0;
				if (flag < 0) DSJUtils.logln("     nal_hrd_parameters_present_flag: " + (nalHrd ? 1 : 0));
				// pos only moves once the HRD parse returns, so a throw inside it leaves pos where
				// that HRD block began.
				if (nalHrd) pos = parseHrdParameters(sps, pos, flag);
				vclHrd = readBits(sps, pos++, 1) > 0;
				if (flag < 0) DSJUtils.logln("     vcl_hrd_parameters_present_flag: " + (vclHrd ? 1 : 0));
				if (vclHrd) pos = parseHrdParameters(sps, pos, flag);
				// The low delay flag is read only when at least one HRD set is present.
				if (nalHrd || vclHrd) {
					boolean lowDelay = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("     low_delay_hrd_flag: " + (lowDelay ? 1 : 0));
				}
				{
					boolean picStructFlag = readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("     pic_struct_present_flag: " + (picStructFlag ? 1 : 0));
					boolean bitstreamRestriction =  readBits(sps, pos++, 1) > 0;
					if (flag < 0) DSJUtils.logln("     bitstream_restriction_flag: " + (bitstreamRestriction ? 1 : 0));
					if (bitstreamRestriction) {
						boolean overPicBounds =  readBits(sps, pos++, 1) > 0;
						if (flag < 0) DSJUtils.logln("        motion_vectors_over_pic_boundaries_flag: " + (overPicBounds ? 1 : 0));
						int maxBytes = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        max_bytes_per_pic_denom: " + maxBytes);
						int maxBits = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        max_bits_per_mb_denom: " + maxBits);
						int mvHor = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        log2_max_mv_length_horizontal: " + mvHor);
						int mvVer = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        log2_max_mv_length_vertical: " + mvVer);
						int maxReorder = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        max_num_reorder_frames: " + maxReorder);
						int maxBuffering = readUe(sps, pos);
						pos += (leadingZeros(sps, pos) << 1) + 1;
						if (flag < 0) DSJUtils.logln("        max_dec_frame_buffering: " + maxBuffering);
					}
				}
			} catch(Exception e) {
				// Any exception in the VUI, including the HRD count check, ends VUI parsing here;
				// the method then carries on to the final flag check with pos as it stood.
				DSJUtils.logln("AVCParser - failed to read Annex E data: " + e.getMessage());
			}
		}

		// Returns the byte index holding the current bit: a bit position of 203 gives 25. Any flag
		// not matched earlier gives -1.
		if (flag == 8070) {
			return pos / 8;
		} else return -1;
	}

	/**
	 * Reads cnt delta codes, or fewer, and returns the bit position after them. Starting from 8, a
	 * delta of 4 gives 12. Once a computed scale is 0, later entries repeat the last scale and no
	 * more bits are read.
	 */
	private int parseScalingList(byte[] sps, int pos, int cnt) {
		int []scalingList = new int[cnt];
		int lastScale = 8, nextScale = 8;

		for (int j = 0; j < cnt; j++) {
			if (nextScale != 0) {
				int delta = readUe(sps, pos);
				pos += (leadingZeros(sps, pos) << 1) + 1;
				nextScale = (lastScale + delta + 256) % 256;
			}
			scalingList[j] = nextScale == 0 ? lastScale : nextScale;
			lastScale = scalingList[j];
		}
		return pos;
	}

	/**
	 * Reads one HRD block and returns the bit position after it. A count above 31 throws before
	 * any array is built; parseSps catches it.
	 */
	private int parseHrdParameters(byte[] sps, int pos, int flag) {
		int val = readUe(sps, pos); //hrd_cpb_cnt_minus1
		pos += (leadingZeros(sps, pos) << 1) + 1;
		if (flag < 0) DSJUtils.logln("        hrd_cpb_cnt_minus1: " + val);
		int cpbCount = val;
		if (cpbCount < 0 || cpbCount > 31) throw new IllegalArgumentException("hrd_cpb_cnt_minus1 out of range: " + cpbCount);
		val = readBits(sps, pos, 4); //hrd_bit_rate_scale
		pos += 4;
		if (flag < 0) DSJUtils.logln("        hrd_bit_rate_scale: " + val);
		val = readBits(sps, pos, 4); //hrd_cpb_size_scale
		pos += 4;
		if (flag < 0) DSJUtils.logln("        hrd_cpb_size_scale: " + val);
		int idx = -1;
		// One bit-rate value, one size value and one vbr flag are read for each index from 0 to
		// the count, so a count of 0 reads one set.
		int[] bitRate = new int[cpbCount + 1], cpbSize = new int[cpbCount + 1];
		boolean[] vbr = new boolean[cpbCount + 1];
		while (++idx <= cpbCount) {
			bitRate[idx] = readUe(sps, pos); //hrd_bit_rate_value_minus1[SchedSelIdx] (ue(v))
			pos += (leadingZeros(sps, pos) << 1) + 1;
			cpbSize[idx] = readUe(sps, pos); //hrd_cpb_size_value_minus1[SchedSelIdx] (ue(v))
			pos += (leadingZeros(sps, pos) << 1) + 1;
			vbr[idx] = readBits(sps, pos++, 1) > 0;
		}
		// The block ends with four 5-bit fields, 20 bits in all.
		val = readBits(sps, pos, 5); //hrd_initial_cpb_removal_delay_length_minus1
		pos += 5;
		if (flag < 0) DSJUtils.logln("        hrd_initial_cpb_removal_delay_length_minus1: " + val);
		val = readBits(sps, pos, 5); //hrd_cpb_removal_delay_length_minus1
		pos += 5;
		if (flag < 0) DSJUtils.logln("        hrd_cpb_removal_delay_length_minus1: " + val);
		val = readBits(sps, pos, 5); //hrd_dpb_output_delay_length_minus1
		pos += 5;
		if (flag < 0) DSJUtils.logln("        hrd_dpb_output_delay_length_minus1: " + val);
		val = readBits(sps, pos, 5); //time_offset_length
		pos += 5;
		if (flag < 0) DSJUtils.logln("        hrd_time_offset_length: " + val);
		return pos;
	}

	/**
	 * level uses ten times the level number, so 30 means level 3.0. Levels 21 and 22 share rates.
	 * Example: level 30 with 100 gives 12500000. An unknown level, or a value such as 150 that
	 * matches no limit, gives -1.
	 */
	private int maxBitrate(int level, int flag) {
		if (level == 1) {
			if (flag <= lowTierLimit) return 64000;
			if (flag == midTierLimit) return 80000;
			if (flag == highTierLimit) return 192000;
			if (flag == topTierLimit) return 256000;
		} else if (level == 10) {
			if (flag <= lowTierLimit) return 99000;
			if (flag == midTierLimit) return 160000;
			if (flag == highTierLimit) return 384000;
			if (flag == topTierLimit) return 512000;
		} else if (level == 11) {
			if (flag <= lowTierLimit) return 192000;
			if (flag == midTierLimit) return 240000;
			if (flag == highTierLimit) return 576000;
			if (flag == topTierLimit) return 768000;
		} else if (level == 12) {
			if (flag <= lowTierLimit) return 384000;
			if (flag == midTierLimit) return 480000;
			if (flag == highTierLimit) return 1152000;
			if (flag == topTierLimit) return 1536000;
		} else if (level == 13) {
			if (flag <= lowTierLimit) return 768000;
			if (flag == midTierLimit) return 960000;
			if (flag == highTierLimit) return 2304000;
			if (flag == topTierLimit) return 3072000;
		} else if (level == 20) {
			if (flag <= lowTierLimit) return 2000000;
			if (flag == midTierLimit) return 2500000;
			if (flag == highTierLimit) return 6000000;
			if (flag == topTierLimit) return 8000000;
		} else if (level == 21 || level == 22) {
			if (flag <= lowTierLimit) return 4000000;
			if (flag == midTierLimit) return 5000000;
			if (flag == highTierLimit) return 12000000;
			if (flag == topTierLimit) return 16000000;
		} else if (level == 30) {
			if (flag <= lowTierLimit) return 10000000;
			if (flag == midTierLimit) return 12500000;
			if (flag == highTierLimit) return 30000000;
			if (flag == topTierLimit) return 40000000;
		} else if (level == 31) {
			if (flag <= lowTierLimit) return 14000000;
			if (flag == midTierLimit) return 17500000;
			if (flag == highTierLimit) return 42000000;
			if (flag == topTierLimit) return 56000000;
		} else if (level == 32) {
			if (flag <= lowTierLimit) return 20000000;
			if (flag == midTierLimit) return 25000000;
			if (flag == highTierLimit) return 60000000;
			if (flag == topTierLimit) return 80000000;
		} else if (level == 40) {
			if (flag <= lowTierLimit) return 20000000;
			if (flag == midTierLimit) return 25000000;
			if (flag == highTierLimit) return 60000000;
			if (flag == topTierLimit) return 80000000;
		} else if (level == 41) {
			if (flag <= lowTierLimit) return 50000000;
			if (flag == midTierLimit) return 62500000;
			if (flag == highTierLimit) return 150000000;
			if (flag == topTierLimit) return 200000000;
		} else if (level == 42) {
			if (flag <= lowTierLimit) return 50000000;
			if (flag == midTierLimit) return 62500000;
			if (flag == highTierLimit) return 150000000;
			if (flag == topTierLimit) return 200000000;
		} else if (level == 50) {
			if (flag <= lowTierLimit) return 135000000;
			if (flag == midTierLimit) return 168750000;
			if (flag == highTierLimit) return 405000000;
			if (flag == topTierLimit) return 540000000;
		} else if (level == 51) {
			if (flag <= lowTierLimit) return 240000000;
			if (flag == midTierLimit) return 300000000;
			if (flag == highTierLimit) return 720000000;
			if (flag == topTierLimit) return 960000000;
		}
		return -1;
	}
}
