package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * H264NalParser for parsing of H264 data streams/NAL units.<br/>
 *
 * <br/><b>Class is not part of public API.</b><br/>
 */

@SuppressWarnings("static-access")
final class H264NalParser extends BitstreamParser {

	/**
	 * The value 8 is kept as given; it is not explained here.
	 */
	H264NalParser() {
		super();
		parserType = AVC;
	}

	/**
	 * Get the NAL unit header byte.<br/>
	 * Returns the first byte following the start code bytes (sub type 2).
	 *
	 * @param sub_type Subtype.
	 * @param frame Frame data.
	 * @param offset Offset within frame data.
	 *
	 * @return Header, null for unsupported sub types.
	 */

	public byte[] getHeader(int sub_type, byte[] frame, int offset) {
		// Only sub type 2 is handled; every other value yields null.
		switch (sub_type) {
			case AVC_NAL_UNIT:
				while ((frame[offset++] & 0xff) <= 1); // skip start code bytes (0x00 / 0x01)
				// The loop stops on the first byte above 0x01 but has already stepped past it, so
				// offset-1 is that byte. A header byte of 0x00 or 0x01 would be skipped as start
				// code.
				return new byte[]{frame[offset-1]};
			default:
				return null;
		}
	}

	/**
	 * Parse H264 data stream/NAL units.
	 *
	 * @param sub_type Subtype - 1: avcC, 2: NAL unit header, 3: SPS, 8020: emulation prevention.
	 * @param r_data Byte data to parse.
	 * @param o Offset.
	 * @param rs Data size.
	 * @param itm Element type to parse for.
	 *
	 * @return Integer value of requested element.
	 */

	public int parseInt(int sub_type, byte[] r_data, int o, int rs, int itm) {
		// Stays -1 for unknown sub types, and for sub type 2 when itm is neither 8000 nor 8001.
		int pt = -1;
		switch (sub_type) {
			case EMUL_PREV_BIT:
				pt = findEmulationPrevention(r_data, o, rs, itm);
				break;
			case AVC_C:
				pt = parseAvcC(r_data, o, rs, itm);
				break;
			case AVC_SPS:
				pt = parseSequenceParameterSet(r_data, o, rs, itm);
				break;
			case AVC_NAL_UNIT:
				//0x00 0x00 0x00 0x01 SYNC HEADER (4 bytes)
				//0xYY NAL UNIT HEADER (1+ bytes)
				//        nal_ref_idc (2 bits)
				byte avc_nal_type = r_data[o];
				int avc_nal_nri = (avc_nal_type >> 5) & 0x03;
				if(itm == AVC_NAL_NRI) return avc_nal_nri;
				// The low five bits are nal_unit_type, e.g. 0x67 & 0x1F = 7 (SPS) and 0x68 gives 8
				// (PPS).
				avc_nal_type &= 0x1F;
				if(itm == AVC_NAL_TYPE) return avc_nal_type;

				// A negative itm only logs the fields; -1 is returned.
				if(itm < 0) {
					DSJUtils.logln("\nAVC_NAL_UNIT: " + DSJUtils.hex(r_data[o]));
					DSJUtils.logln("   avc_nal_nri: " + avc_nal_nri);
					DSJUtils.logln("   avc_nal_type: " + avc_nal_type + " - " +
							(avc_nal_type > 0 && avc_nal_type <= 23 ? "Single NAL unit packet per H.264" :
								avc_nal_type == 24 ? "STAP-A Single-time aggregation packet" : avc_nal_type == 25 ? "STAP-B Single-time aggregation packet" :
									avc_nal_type == 26 ? "MTAP16 Multi-time aggregation packet" : avc_nal_type == 27 ? "MTAP24 Multi-time aggregation packet" :
										avc_nal_type == 28 ? "FU-A  Fragmentation unit" : avc_nal_type == 29 ? "FU-B  Fragmentation unit" : "undefined"));
				}
		}
		return pt;
	}

	/**
	 * Parse AvcC block.
	 */

	private static int parseAvcC(byte[] r_data, int o, int rs, int itm) {
		int version = r_data[o]&0xff;
		if(itm == AVC_C_VERSION) return version;

		int profile = r_data[o+1]&0xff;
		if(itm == AVC_C_PROFILE) return profile;

		int profile_compat = r_data[o+2] & 0xd0;
		if(itm == AVC_C_PR_COMP) return profile_compat;

		int level = r_data[o+3]&0xff;
		if(itm == AVC_C_LEVEL) return level;

		// Only the low two bits are taken; the upper six are reserved in avcC.
		int lengthSize = r_data[o+4]&3;
		if(itm == AVC_C_NALU_LS) return lengthSize;

		if(itm < 0) {
			DSJUtils.logln("\nAVC_C: " + DSJUtils.hex(r_data[0]));
			DSJUtils.logln("   avcC_version: " + version);
			DSJUtils.logln("   avcC_profile: " + profile);
			DSJUtils.logln("   avcC_profileCompatibility: " + profile_compat);
			DSJUtils.logln("   avcC_level: " + level);
			DSJUtils.logln("   avcC_NALU_lengthSize: " + lengthSize);
		}

		// Skips the five header bytes read above plus the following count byte. Each record is
		// then a 2-byte big-endian length and the NAL bytes, e.g. 0x00 0x1A gives 26.
		int i = o+6;
		// rs is an absolute end index into r_data, not a length counted from o.
		while (i < rs-2) {
			int length = ((r_data[i]&0xff)<<8) | (r_data[i+1]&0xff);
			i+=2;

			int nal_type = r_data[i]&0x1f;
			switch (nal_type) {
				case 7: if(itm < 0) DSJUtils.logln("SPS, length: " + (length - 2));
				break;
				case 8: if(itm < 0) DSJUtils.logln("PPS, length: " + (length - 2));
			}
			i+=length;
		}
		// Nothing past element code 8014 is returned; records are only logged.
		return -1;
	}

	/**
	 * Find start code emulation prevention within a NAL data stream.
	 *
	 * @param r_data Byte data to parse.
	 * @param o Offset.
	 * @param rs Data length.
	 * @param itm negative - Return number of occurrences of the 0x00 0x03 0x00 sequence<br/>>=0 - Return position of the 0x03 byte of the first occurrence.
	 * @return Number of occurrences or position.
	 */

	private static int findEmulationPrevention(byte[] r_data, int o, int rs, int itm) {
		int c = 0;
		// rs is an end index; stopping before rs-2 keeps i+2 inside the range. Overlapping
		// patterns such as 00 03 00 03 00 count twice.
		for (int i = o; i < rs-2; i++) {
			if ((r_data[i]&0xff) == 0x00 && (r_data[i+1]&0xff) == 0x03&& (r_data[i+2]&0xff) == 0x00) {
				// The returned index is at least 1, so a result of 0 with itm >= 0 means no match.
				if(itm >= 0) return i+1;
				c++;
			}
		}
		return c;
	}

	/**
	 * Parse SPS.<br/>
	 *
	 * @param r_data Byte data to parse.
	 * @param o Offset.
	 * @param rs Data length.
	 * @param itm Element type to parse.
	 * @return Requested value, -1 if not returned.
	 */

	private int parseSequenceParameterSet(byte[] r_data, int o, int rs, int itm) {
		// Positions below are bit offsets, e.g. o = 4 starts at bit 32. Fields are read in stream
		// order and each position depends on the previous field, so none can be skipped or
		// reordered. Any 0x03 emulation-prevention bytes inside the range are read as ordinary
		// bits.
		int pt = -1;

		if(itm < 0) DSJUtils.dump(-1, "sequence_parameter_Set: ", r_data, o, rs);

		// bit offset
		int bo = (o*8);

		// profile_IDC()
		int profile_IDC = readBits(r_data, bo, 8);
		if(itm < 0) DSJUtils.logln("   profile_idc: "  + profile_IDC);
		bo += 8;

		// Constraint sets
		int const_set0 = readBits(r_data, bo++, 1);
		if(itm < 0) DSJUtils.logln("   const_set0: "  + const_set0);
		int const_set1 = readBits(r_data, bo++, 1);
		if(itm < 0) DSJUtils.logln("   const_set1: "  + const_set1);
		int const_set2 = readBits(r_data, bo++, 1);
		if(itm < 0) DSJUtils.logln("   const_set2: "  + const_set2);
		// The three flags plus these five bits make one byte, so level_idc starts byte-aligned.
		bo += 5;

		// level_IDC
		int level_IDC = readBits(r_data, bo, 8);
		if(itm < 0) DSJUtils.logln("   level_idc: "  + level_IDC);
		bo += 8;

		// sps
		int sps = readExpGolomb(r_data, bo);
		// An Exp-Golomb code with n leading zeros takes 2n+1 bits: two zeros mean five bits, no
		// zero a single bit.
		bo+= (leadingZeroBits(r_data, bo)*2)+1;
		if(itm < 0) DSJUtils.logln("   sps_id: "  + sps);

		// log2_max_frame_num
		int log2_max_frame_num = readExpGolomb(r_data, bo);
		bo+= (leadingZeroBits(r_data, bo)*2)+1;
		if(itm < 0) DSJUtils.logln("   log2maxFrame: "  + log2_max_frame_num);

		// pic_order_cnt_type
		int pic_order_cnt_type = readExpGolomb(r_data, bo);
		bo+= (leadingZeroBits(r_data, bo)*2)+1;
		if(itm < 0) DSJUtils.logln("   pic_order_cnt_type: "  + pic_order_cnt_type);

		// For type 2 no further fields are read before num_ref_frames.
		if (pic_order_cnt_type == 0) {
			int log2_max_pic_order_cnt = readExpGolomb(r_data, bo);
			bo+= (leadingZeroBits(r_data, bo)*2)+1;
			if(itm < 0) DSJUtils.logln("   log2_pic_max_order_cnt: "  + log2_max_pic_order_cnt);
		} else if (pic_order_cnt_type == 1) {
			// skip one flag bit
			readBits(r_data, bo++, 1);
			int offset_for_non_ref_pic = readExpGolomb(r_data, bo);
			bo+= (leadingZeroBits(r_data, bo)*2)+1;
			if(itm < 0) DSJUtils.logln("   offset_for_non_ref_pic: "  + offset_for_non_ref_pic);

			int offset_for_top_to_bottom_field = readExpGolomb(r_data, bo);
			bo+= (leadingZeroBits(r_data, bo)*2)+1;
			if(itm < 0) DSJUtils.logln("   offset_for_top_to_bottom_field: "  + offset_for_top_to_bottom_field);

			int num_ref_frames_in_pic_order = readExpGolomb(r_data, bo);
			bo+= (leadingZeroBits(r_data, bo)*2)+1;
			if(itm < 0) DSJUtils.logln("   num_ref_frames_in_pic_order: "  + num_ref_frames_in_pic_order);

			for(int k=0; k < num_ref_frames_in_pic_order; k++) {
				int offset_for_ref_frame = readExpGolomb(r_data, bo);
				bo+= (leadingZeroBits(r_data, bo)*2)+1;
				if(itm < 0) DSJUtils.logln("       offset_for_ref_frame: "  + offset_for_ref_frame);
			}
		}

		// ref_frames
		int num_ref_frames = readExpGolomb(r_data, bo);
		bo+= (leadingZeroBits(r_data, bo)*2)+1;
		if(itm < 0) DSJUtils.logln("   num_ref_frames: "  + num_ref_frames);

		int gaps_in_frame_num_allowed = readBits(r_data, bo, 1);
		if(itm < 0) DSJUtils.logln("   gaps_in_frame_num_allowed: "  + gaps_in_frame_num_allowed);
		bo++;

		int pic_width_in_mbs = readExpGolomb(r_data, bo);
		bo += (leadingZeroBits(r_data, bo)*2)+1;
		if(itm < 0) DSJUtils.logln("   pic_width_in_mbs: "  + pic_width_in_mbs);
		// Returned as coded in the stream, without adding 1 or scaling to pixels.
		if(itm == AVC_WIDTH_MBS) return pic_width_in_mbs;

		int pic_height_in_mbs = readExpGolomb(r_data, bo);
		leadingZeroBits(r_data, bo);
		if(itm < 0) DSJUtils.logln("   pic_height_in_mbs: "  + pic_height_in_mbs);
		if(itm == AVC_HEIGHT_MBS) return pic_height_in_mbs;

		// Any other itm yields -1 once the fields are read.
		return pt;
	}
}
