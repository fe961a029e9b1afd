/*
 * Reads H.264/AVC data held in byte arrays. getHeader finds NAL units by start code and repackages
 * them in one of several forms: a single unit, a unit with a start-code prefix, or a
 * length-prefixed SPS and PPS pair. parseInt switches on a numeric property code to read one value
 * from a NAL header, an avcC configuration record or a sequence parameter set, or to look up
 * bitrate limits; its flags argument picks the field to return, and a negative value logs every
 * field instead. SPS parsing first strips emulation prevention bytes through transform. It then
 * walks the bitstream with one running bit offset using the inherited readBits, readExpGolomb and
 * leadingZeroBits helpers, so fields must be read strictly in stream order. The array fields are
 * read-only lookup tables for aspect ratios, video format names and bitrate columns.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parses AVC streams and configuration data.
 */
class AvcParser extends BitstreamParser {
	
	/**
	 * Column thresholds for getMaxBitrate: a second argument of at most 77 selects the first
	 * column, while 100, 200 and 300 must match exactly; any other value, such as 150, yields -1.
	 */
	private int smallFrameLimit = 77, mediumFrameLimit = 100, largeFrameLimit = 200, maxFrameLimit = 300;
	
	/**
	 * Sample aspect ratios as {width, height}, indexed directly by the VUI aspect_ratio_idc;
	 * parseSps consults it only for indices 1 to 16, so row 0 is never returned. For example idc
	 * 14 gives 4:3.
	 */
	private int[][] sarTable = {
								{0,1}, 	// 0: Unspecified
								{1,1}, 	// 1
								{12,11}, 	// 2
								{10,11}, 	// 3
								{16,11}, 	// 4
								{40,33}, 	// 5
								{24,11}, 	// 6
								{20,11}, 	// 7
								{32,11}, 	// 8
								{80,33}, 	// 9
								{18,11}, 	// 10
								{15,11}, 	// 11
								{64,33}, 	// 12
								{160,99},	// 13
								{4,3}, 	// 14
								{3,2}, 		// 15 
								{2,1} };		// 16
	
	/**
	 * Names for the 3-bit video_format field, one entry for each of the eight values such a field
	 * can hold.
	 */
	private String[] videoFormatNames = {	"Component",	// 0
											"PAL", 			// 1
											"NTSC",			// 2
											"SECAM",		// 3
											"MAC",			// 4
											"Unspecified", 	// 5
											"reserved",		// 6
											"reserved"		// 7
										};
	
	AvcParser(){
		// parserType is inherited and tags this instance as the AVC parser.
		parserType = AVC;
	}
	
	/**
	 *	Extracts the header of the given kind, searching from start to the end of data.
	 */
	public final byte[] getHeader(int nal, byte[] data, int start) {
		// Searches up to the end of the array; the four-argument overload holds the meaning of
		// each nal code.
		return getHeader( nal,  data,  start, data.length);
	}

	/**
	 *	Extracts the header of the given kind, searching from start to end.
	 */
	public byte[] getHeader(int nal, byte[] data, int start, int end) {
		// p is the scan cursor; start is reused later as the position of the matched unit.
		int p = start;
		// Codes below 32 are NAL unit types to locate; 102 and above select other output layouts
		// built around the first start code after start.
		switch (nal) {
		// NAL unit types
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 24:
		case 25:
		case 28:
			// Each pass of the outer loop finds the next start code and checks the NAL header
			// behind it. If it is not the wanted unit, scanning resumes from there; if end is
			// reached without a match, the switch breaks and null is returned.
			int len;
			// find nal_unit_start_code_prefix
			while(p<end-4) {
				while( p<data.length-3 && !isStartCode(data, p++) );
				// Moves p to three bytes after the match, where the NAL header byte is read.
				p+=2; 
				// A unit is accepted only when nal_ref_idc is non-zero and its type equals the
				// requested code, so units with NRI 0 are never returned here, whatever their
				// type.
				if (parseInt(102, data, p, 1, AVC_NAL_NRI) != 0 && parseInt(102, data, p, 1, AVC_NAL_TYPE) == nal) {
					// The copy starts at the start code itself, three bytes before the header.
					start = p-3;
					while(!isStartCode(data, p++) );
					// After the second scan p is one past the next match, so the copied range ends
					// two bytes before that match position.
					len = (p-2)-start;
					p-=2; 

					byte[] rslt = new byte[len];
					System.arraycopy(data, start, rslt, 0, rslt.length);
					return rslt;
				}
			}
			break;
		// Locates the first start code with DSJUtils.MPEGStart, giving up with null when fewer
		// than three bytes remain before end.
		case 102:
			while( start<end-3 && !DSJUtils.MPEGStart(data, start++));
			if (start>= end-3) return null;
			// After the post-increment, adding 2 leaves start on the byte three past the match,
			// the NAL header.
			start += 2; 
			// Returns a 3-byte record: the header byte followed by its position as a 16-bit
			// big-endian value, the layout that parseInt(102, …, 8002) reads back. Positions above
			// 65535 keep only their low 16 bits; e.g. position 70000 is stored as 4464.
			return new byte[]{data[start], (byte)(start>>8), (byte)(start)};
		// Prefixes a 3-byte start code to the bytes from start-1 up to the byte before the next
		// match; start must be at least 1 because the copy begins one byte before it.
		case 103:
        	while( !isStartCode(data, p++) );
        	// The array holds the p-start copied bytes plus three prefix bytes; new arrays are
        	// zero-filled, so only delim[2] needs setting.
        	byte[] delim = new byte[(p-start)+3];
        	delim[2] = 1;
        	System.arraycopy(data, start-1, delim, 3, delim.length-3);
        	return delim;
		// Like 103 but with a 4-byte prefix. When the unit after the first start code is a PPS
		// (type 8, non-zero NRI), the copy extends to the start code after that PPS.
		case 105:
        	while( !isStartCode(data, p++) );
        	// Skips to the NAL header three bytes past the match before testing its type.
        	p+=2; 
        	if (parseInt(102, data, p, 1, AVC_NAL_NRI) != 0 && parseInt(102, data, p, 1, AVC_NAL_TYPE) == 8) 
        		while( !isStartCode(data, p++) );
        	// Four prefix bytes plus p-start-1 bytes copied from start-1; delim[0..2] stay zero
        	// from allocation.
        	delim = new byte[(p-start)+3];
        	delim[3] = 1;
        	System.arraycopy(data, start-1, delim, 4, delim.length-4);
        	return delim;
		// Builds a length-prefixed pair. The bytes from start up to the first start code form the
		// SPS. The unit behind that start code forms the PPS if it is type 8 with non-zero NRI;
		// otherwise the PPS is empty.
		case 106:
	    	while( !isStartCode(data, p++) );
	    	// p is one past the match here, so the SPS covers match-start-1 bytes, ending two
	    	// bytes before the match position.
	    	byte[] sps = new byte[p-start-2];
	    	byte[] pps = new byte[0];
	    	p+=2; 
	    	// ppsStart and ppsP stay 0 when no PPS follows, so the later copy of pps moves zero
	    	// bytes.
	    	int ppsStart = 0, ppsP = 0;
	    	if (parseInt(102, data, p, 1, AVC_NAL_NRI) != 0 && parseInt(102, data, p, 1, AVC_NAL_TYPE) == 8) {
	    		ppsStart = p;
	        	while( !isStartCode(data, p++) ) ppsP++;
	    		// ppsP counts the positions tested before the next match (next match minus
	    		// ppsStart); decrementing drops the last byte before that match.
	    		ppsP--;
	        	pps = new byte[ppsP];
	    	}
	    	
        	System.arraycopy(data, start, sps, 0, sps.length);
        	System.arraycopy(data, ppsStart, pps, 0, pps.length);
        	
        	// Layout: 2-byte big-endian SPS length, SPS, 2-byte PPS length, PPS. For example, a
        	// 10-byte SPS and a 4-byte PPS give 18 bytes starting 0x00 0x0A. These are the same
        	// length-then-unit entries that parseAvcConfig walks.
        	byte[] spsPps = new byte[sps.length+pps.length+4];
        	spsPps[0] = (byte)(sps.length>>8);
        	spsPps[1] = (byte)sps.length;
        	System.arraycopy(sps, 0, spsPps, 2, sps.length);
        	spsPps[2+sps.length] = (byte)(pps.length>>8);
        	spsPps[3+sps.length] = (byte)(pps.length);
        	System.arraycopy(pps, 0, spsPps, 4+sps.length, pps.length);
	    	return spsPps;			
		// Same layout as 106, but the SPS starts one byte earlier (at start-1) and ends at the
		// same place, and the parts are dumped. The braces give the case its own scope, yet sps,
		// pps, ppsStart and ppsP are the variables declared under case 106, visible throughout the
		// switch and re-assigned here.
		case 107: {
	    	while( !isStartCode(data, p++) );
	    	sps = new byte[p-start-1];
	    	pps = new byte[0];
	    	p+=2; 
	    	ppsStart = 0;
	    	ppsP = 0;
	    	if (parseInt(102, data, p, 1, AVC_NAL_NRI) != 0 && parseInt(102, data, p, 1, AVC_NAL_TYPE) == 8) {
	    		ppsStart = p;
	        	while( !isStartCode(data, p++) ) ppsP++;
	    		ppsP--;
	        	pps = new byte[ppsP];
	    	}
        	
        	System.arraycopy(data, start-1, sps, 0, sps.length);
        	System.arraycopy(data, ppsStart, pps, 0, pps.length);
        	byte[] spsPpsReal = new byte[sps.length+pps.length+4];
        	spsPpsReal[0] = (byte)(sps.length>>8);
        	spsPpsReal[1] = (byte)sps.length;
        	System.arraycopy(sps, 0, spsPpsReal, 2, sps.length);
        	spsPpsReal[2+sps.length] = (byte)(pps.length>>8);
        	spsPpsReal[3+sps.length] = (byte)(pps.length);
        	System.arraycopy(pps, 0, spsPpsReal, 4+sps.length, pps.length);
        	// Logs SPS, PPS and the combined unit through DSJUtils.dump on every call with this
        	// code.
        	DSJUtils.dump("sps: ", sps);
        	DSJUtils.dump("pps: ", pps);
        	DSJUtils.dump("unit: ", spsPpsReal);
	    	return spsPpsReal;
		}
		default: break;
		}
		// Reached by the default case and when the NAL-type scan finds no matching unit.
		return null;
	}
	
	/**
	 *	Reads the requested property; flags selects the value, a negative value logs all fields.
	 */
	public int parseInt(int property, byte[] data, int start, int index, int flags) {

		// property picks the structure being read; unknown codes and paths that only log return
		// -1.
		switch (property) {
		// AVC configuration box
		case 101:
			// index is passed as len, which parseAvcConfig compares with absolute positions, not
			// as a count from start.
			return parseAvcConfig(data, start, index, flags);
		
		// NAL header
		case 102:
			// nal_ref_idc is bits 5–6 of the header byte. For 0x67 it is 3 and the type below is
			// 7; for 0x65 the type is 5.
			int nri = ((data[start] >> 5) & 3);
			if (flags == AVC_NAL_NRI) return nri;
			
			int nalType = data[start] & 31;
			if (flags == AVC_NAL_TYPE) return nalType;

			// Reads the 16-bit position that getHeader(102, …) stores after the header byte; on
			// raw stream data these two bytes are payload instead.
			int nalOffset = ((data[start+1]&0xff)<<8) | (data[start+2]&0xff);
			if (flags == 8002) return nalOffset;

			// Logging path; with flags < 0 the method still ends with -1.
			if (flags < 0) {
				DSJUtils.logln("\nAVC_NAL_HEADER: "+DSJUtils.hex(data[start])+", at "+nalOffset);
				DSJUtils.logln("   avc_nal_nri: "+nri);
				
				DSJUtils.logln("   avc_nal_type: "+nalType+" - "+(
						nalType <= 23 && nalType > 0 ? "Single NAL unit packet per H.264" :
						nalType == 24 ? "STAP-A Single-time aggregation packet" :
						nalType == 25 ? "STAP-B Single-time aggregation packet" :
						nalType == 26 ? "MTAP16 Multi-time aggregation packet" :
						nalType == 27 ? "MTAP24 Multi-time aggregation packet" :
						nalType == 28 ? "FU-A  Fragmentation unit" :
						nalType == 29 ? "FU-B  Fragmentation unit" : "undefined"));
			}
			break;
		
		// sequence parameter set
		case 104:
			return parseSps(data, start, flags);
			
		// emulation prevention bytes
		case EMUL_PREV_BIT: 
			// index is passed as the scan end; flags < 0 counts occurrences, otherwise the
			// position of the first 03 byte is returned.
			return findEmulationPrevention(data, start, index, flags);
			
		// maximum bitrate
		case 8050:
			// Direct table lookup: start is the row code and index the column selector.
			return getMaxBitrate(start, index);
			
		// estimated maximum bitrate
		case 8051: {
			// Arguments are repurposed: flags carries the frame rate, start the frame size in
			// samples, and index the column selector passed on to getMaxBitrate.
			float frameRate = flags;
			int frameSize = start, level = index;

			// Thresholds are sample counts in multiples of 256 (one 16x16 macroblock): 99*256 =
			// 25344 equals 176x144. For example, 320x240 = 76800 falls in the 300*256 branch, and
			// at 30 fps with column value 50 it returns (768000 + 2000000) / 2 = 1384000.
			if 	(frameSize <= 48*256)
				return getMaxBitrate((frameRate>=25 ? 12:11), level);
			else if	(frameSize <= 99*256) 			// qcif
				return getMaxBitrate((frameRate>=25 ? 13:12), level);
			else if	(frameSize <= 300*256) 			// qvga
				return (getMaxBitrate(13, level) +  getMaxBitrate((frameRate>=25 ? 20:12), level)) /2;
			else if	(frameSize <= 396*256) 			// cif
				return (getMaxBitrate(13, level) +  getMaxBitrate((frameRate>=25 ? 20:12), level)) /2;
			else if	(frameSize <= 660*256)
				return getMaxBitrate((frameRate>=25 ? 21:20), level);
			else if	(frameSize <= 792*256)
				return getMaxBitrate((frameRate>=25 ? 22:21), level);
			else if	(frameSize <= 480*45*16)
				return getMaxBitrate((frameRate>=25 ? 30:22), level);
			else if	(frameSize <= 480*54*16)
				return getMaxBitrate((frameRate>=25 ? 31:30), level);
			else if	(frameSize <= 480*120*16)		// 720p
				return getMaxBitrate((frameRate>=25 ? 32:31), level);
			else if	(frameSize <= 480*270*16)		// 1080p
				return getMaxBitrate((frameRate>=25 ? 40:32), level);
			else if	(frameSize <= 512*256*16)		// 2Kx1K
				return getMaxBitrate((frameRate>=25 ? 41:40), level);
			else if	(frameSize <= 1024*512*16)		// 4Kx2K
				return getMaxBitrate((frameRate>=25 ? 50:42), level);	
			// Frames above 1024*512*16 = 8388608 samples fall through to -1.
			break;
		}
		default: break;
		}
		return -1;
	}
	
	/**
	 * Removes emulation prevention bytes when transform is 8020; otherwise returns data unchanged.
	 */
	public final byte[] transform(byte[] data, int transform) {
		// clean-up emulationPrevention byte sequences
		if (transform == EMUL_PREV_BIT && findEmulationPrevention(data, 0, data.length, -1) > 0) {
			// Only runs when at least one 00 00 03 exists; the position check is a second guard
			// before allocating.
			if (findEmulationPrevention(data, 0, data.length, 0) == -1) return data;
			try {
				// Output shrinks by exactly one byte per occurrence. Counted patterns cannot
				// overlap, because the 03 byte cannot start the next 00 00, so the count matches
				// the number of removals below.
				byte[] rslt = new byte[data.length - findEmulationPrevention(data, 0, data.length, -1)];
				int eBegin = 0, eEnd = 0, bytes = 0;
				// Each round copies the bytes up to the next 03 and resumes just after it; e.g. 00
				// 00 03 01 becomes 00 00 01.
				while (eEnd != -1) {
					eEnd = findEmulationPrevention(data, eBegin, data.length, 0);
					if (eEnd  != -1) {
						System.arraycopy(data, eBegin, rslt, bytes, eEnd-eBegin);
						bytes += eEnd-eBegin;
						eBegin = eEnd+1;
					} else {
						// The final round copies the remainder, and eEnd == -1 ends the loop.
						System.arraycopy(data, eBegin, rslt, bytes, data.length-eBegin);
					}
				}
				return rslt;
			} catch (Exception e){
				// On any exception the failure is logged and the untouched input is returned
				// below.
				DSJUtils.logln(3, "error erradicating emulationPrevention bytes");
			}
		}
		return data;
	}
	
	// counts 00 00 03 sequences when eIdx < 0, else returns the index of the next 03 byte or -1
	private static int findEmulationPrevention(byte[] data, int from, int end, int eIdx) {
		// Starting at -1 in search mode makes "not found" return -1, while counting mode starts at
		// 0.
		int found = eIdx < 0 ? 0:-1;
		// The scan stops at end-3, so a pattern starting exactly three bytes before end is neither
		// counted nor found.
		for(int i = from; i<end-3; i++) {
			if( (data[i]&0xff) == 0 &&
				(data[i+1]&0xff) == 0 &&
				(data[i+2]&0xff) == 0x3) {
				// Search mode returns the index of the 03 byte itself, two past the first zero.
				if (eIdx < 0) found++;
				else return i+2;
			}
		}
		return found;
	}
	
	// parse AVC Configuration box
	private static int parseAvcConfig(byte[] data, int offset, int len, int flags) {
		// Fixed fields sit at offsets 0 to 4 from offset; the first field matching flags is
		// returned at once, leaving later bytes unread.
		int avcc_config_version	= data[offset+0]&0xff;
		if( flags == AVC_C_VERSION) return avcc_config_version;
		
		int avcc_config_profile	= data[offset+1]&0xff;
		if( flags == AVC_C_PROFILE) return avcc_config_profile;
		
		// The byte is masked with 0xd0 rather than 0xff, so only those bits are reported.
		int avcc_config_compatibility = data[offset+2]&0xd0;
		if( flags == AVC_C_PR_COMP) return avcc_config_compatibility;
		
		int avcc_config_level	= data[offset+3]&0xff;
		if( flags == AVC_C_LEVEL) return avcc_config_level;
		
		// Only the low two bits of byte 4 are kept.
		int avcc_config_naluSize= data[offset+4]&0x3;
		if( flags == AVC_C_NALU_LS) return avcc_config_naluSize;
		
		if (flags < 0) {
			DSJUtils.logln("\nAVC_C: "+DSJUtils.hex(data[0]));
			DSJUtils.logln("   avcC_version: "+avcc_config_version);
			DSJUtils.logln("   avcC_profile: "+avcc_config_profile);
			DSJUtils.logln("   avcC_profileCompatibility: "+avcc_config_compatibility);				
			DSJUtils.logln("   avcC_level: "+avcc_config_level);				
			DSJUtils.logln("   avcC_NALU_lengthSize: "+avcc_config_naluSize);				
		}
		
        // Walks entries from byte 6: each is a 16-bit big-endian length followed by that many
        // bytes, and the low five bits of the first of those bytes give the NAL type.
        int nalLen, offset2 = offset+6;
        // len is an absolute bound; the loop needs at least two bytes left to read a length.
        while( offset2<len-2 ) {
        	nalLen = (data[offset2]&0xff)<<8 | (data[offset2+1]&0xff);
        	// Types 7 (SPS) and 8 (PPS) are logged; other types are skipped silently.
        	switch( (data[offset2+2]&0x1f) ) {
        	case 7 : 
        		if (flags < 0) DSJUtils.logln("SPS, length: "+(nalLen-2));
        		break;
        	case 8 : if (flags < 0) DSJUtils.logln("PPS, length: "+(nalLen-2));
        		break;
        	default: break;
        	}
        	// Advances past the length field and the unit; a length of 0 still moves 2 bytes, so
        	// the walk always terminates.
        	offset2+= nalLen+2;
       }
       
       // Once flags matches none of the fixed fields the result is -1; the walk above only
       // produces log output.
       return -1;
	}

	// parse sequence parameter set
	int parseSps(byte[] input, int offset, int flags) {
		// Emulation prevention bytes are removed from the whole input before offset is applied, so
		// offset indexes the cleaned array.
		byte[] sps = transform(input, EMUL_PREV_BIT);
        // All reads below use a bit offset; offset << 3 converts bytes to bits, e.g. byte 4 is bit
        // 32.
        int offs_bits = offset<<3;
        
        // Every field's position depends on the sizes of all fields before it, so the read order
        // below must stay as it is.
        int profileIdc = readBits(sps, offs_bits, 8);
        if (flags < 0) DSJUtils.logln("   profile_idc: "+profileIdc);
        offs_bits += 8;
        
        int constSet0 = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   const_set0: "+constSet0);
        
        int constSet1 = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   const_set1: "+constSet1);
        
        int constSet2 = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   const_set2: "+constSet2);
        
        offs_bits+=5; //Skip 5-bit reserved

        int levelIdc = readBits(sps, offs_bits, 8);
        if (flags < 0) DSJUtils.logln("   level_idc: "+levelIdc);
        offs_bits += 8;
        
        int spsId = readExpGolomb(sps, offs_bits);
        // An Exp-Golomb code with n leading zero bits occupies 2n+1 bits, so this skips the whole
        // code; e.g. 00111 has two leading zeros and spans 5 bits. The same step follows every
        // readExpGolomb below.
        offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
        if (flags < 0) DSJUtils.logln("   sps_id: "+spsId);
        
		// A profile_idc of 100 or more brings extra chroma, bit depth and scaling fields before
		// log2_max_frame_num.
		if(profileIdc >= 100){
			if (flags < 0) DSJUtils.logln("   high profile: ");
			int chromaFormatIdc = readExpGolomb(sps, offs_bits);
			if (flags < 0) DSJUtils.logln("      chroma_format_idc: "+chromaFormatIdc);
			
			offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;

			// This one-bit flag is present only when chroma_format_idc is 3.
			if(chromaFormatIdc == 3) {
				int residualColorTransform = readBits(sps, offs_bits++, 1);
				if (flags < 0) DSJUtils.logln("      residual_colour_transform_flag: "+residualColorTransform);
			}
			int bitDepthLumainMinus8 = readExpGolomb(sps, offs_bits);
			if (flags < 0) DSJUtils.logln("      bit_depth_luma_minus8: "+bitDepthLumainMinus8);
			offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
			
			int bitDepthChromaMinus8 = readExpGolomb(sps, offs_bits);
			if (flags < 0) DSJUtils.logln("      bit_depth_chroma_minus8: "+bitDepthChromaMinus8);
			offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
			
			int bypassFlag = readBits(sps, offs_bits++, 1);
			if (flags < 0) DSJUtils.logln("      qpprime_y_zero_transform_bypass_flag: "+bypassFlag);
			
			int seqScalingFlag = readBits(sps, offs_bits++, 1);
			if (flags < 0) DSJUtils.logln("      seq_scaling_matrix_present_flag: "+seqScalingFlag);
			
			if (seqScalingFlag == 1) {
				// Eight scaling lists are present, or twelve when chroma_format_idc is 3; lists
				// 0–5 have 16 entries and the rest 64.
				int scalingMax = (chromaFormatIdc != 3) ? 8:12;
				for(int i=0; i<scalingMax; i++) {
					int pSl = readBits(sps, offs_bits++, 1);
					if (flags < 0) DSJUtils.logln("            seq_scaling_list_present_flag_"+i+": "+pSl+" at: "+(offs_bits-1));
					if (pSl == 1) {
						if(i < 6) {
							// Each present list is skipped by parseScalingList, which returns the
							// bit offset after it.
							offs_bits = parseScalingList(sps, offs_bits, 16);
						} else {
							offs_bits = parseScalingList(sps, offs_bits, 64);
						}
					}
				}
			}
		}

		// Log2MaxFrameNum
		int log2maxFrame = readExpGolomb(sps, offs_bits);
		// Read only to move the offset past it and for logging.
		offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
		if (flags < 0) DSJUtils.logln("   log2maxFrame: "+log2maxFrame);

		int pic_order_cnt_type = readExpGolomb(sps, offs_bits);
		offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
		if (flags < 0) DSJUtils.logln("   pic_order_cnt_type: "+pic_order_cnt_type);

        // Type 0 adds one code, type 1 adds a flag and a variable list of codes, and any other
        // type adds nothing.
        if(pic_order_cnt_type == 0){
            int log2_pic_max_order_cnt = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if (flags < 0) DSJUtils.logln("   log2_pic_max_order_cnt: "+log2_pic_max_order_cnt);
        }else if(pic_order_cnt_type == 1){
            // A single bit is skipped without being kept.
            readBits(sps, offs_bits++, 1);
            int offsetNonRefPic = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if (flags < 0) DSJUtils.logln("   offset_for_non_ref_pic: "+offsetNonRefPic);
            int offsetTopToBottomField = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if (flags < 0) DSJUtils.logln("   offset_for_top_to_bottom_field: "+offsetTopToBottomField);
            int noRefFramesInPicOrder = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if (flags < 0) DSJUtils.logln("   num_ref_frames_in_pic_order: "+noRefFramesInPicOrder);
            // The loop length comes from the stream, so every code must be consumed to keep later
            // fields aligned.
            for(int i = 0; i < noRefFramesInPicOrder; i++){
                int offsetForRefFrame = readExpGolomb(sps, offs_bits);
                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
                if (flags < 0) DSJUtils.logln("       offset_for_ref_frame: "+offsetForRefFrame);
            }
        }

        int numRefFrames = readExpGolomb(sps, offs_bits);
        offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
        if (flags < 0) DSJUtils.logln("   num_ref_frames: "+numRefFrames);
        
        int gaps_in_frame_num_value_allowed_flag = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   gaps_in_frame_num_allowed: "+gaps_in_frame_num_value_allowed_flag);

        int picWidthInMbsMinus1 = readExpGolomb(sps, offs_bits);
        offs_bits += leadingZeroBits(sps, offs_bits) * 2  + 1;
        if (flags < 0) DSJUtils.logln("   pic_width_in_mbs: "+picWidthInMbsMinus1+" ("+(picWidthInMbsMinus1+1)*16+")");
        // Returns the coded width minus one, in macroblocks; e.g. 119 means (119+1)*16 = 1920
        // pixels.
        if( flags == AVC_WIDTH_MBS) return picWidthInMbsMinus1;
        
        int picHeightInMbsMinus1 = readExpGolomb(sps, offs_bits);
        offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
        
        // The flag is read before the height is logged or returned because the logged pixel height
        // doubles when it is 0: 33 with flag 0 gives 34*16*2 = 1088. AVC_HEIGHT_MBS still returns
        // the raw coded value, not doubled.
        int frame_mbs_only_flag = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   pic_height_in_mbs: "+picHeightInMbsMinus1+" ("+(picHeightInMbsMinus1+1)*16*(2-frame_mbs_only_flag)+")");
        if( flags == AVC_HEIGHT_MBS) return picHeightInMbsMinus1;
        if (flags < 0) DSJUtils.logln("   frame_mbs_only_flag: "+frame_mbs_only_flag);
        // Numeric flags such as 8037 return one field as soon as it is parsed, leaving the rest
        // unread.
        if( flags == 8037 ) return frame_mbs_only_flag;
        
        // The adaptive flag is present only when frame_mbs_only_flag is 0.
        if( frame_mbs_only_flag == 0 ) {
        	int mb_adaptive_frame_field_flag = readBits(sps, offs_bits++, 1);
            if (flags < 0) DSJUtils.logln("     mb_adaptive_frame_field_flag: "+mb_adaptive_frame_field_flag);
        }
        
        int direct_8x8_inference_flag = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   direct_8x8_inference_flag: "+direct_8x8_inference_flag);

        int frame_cropping_flag = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   frame_cropping_flag: "+frame_cropping_flag);
        // Returns the flag before any offsets; asking for 8041–8044 when cropping is off skips
        // those returns and the method carries on to -1.
        if( flags == 8040 ) return frame_cropping_flag;
        
        int frame_crop_left_offset = 0, frame_crop_right_offset = 0, frame_crop_top_offset = 0, frame_crop_bottom_offset = 0;
        if( frame_cropping_flag != 0 ) {
        	frame_crop_left_offset = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if( flags == 8041 ) return frame_crop_left_offset;
            if (flags < 0) DSJUtils.logln("     frame_crop_left_offset: "+frame_crop_left_offset);
            frame_crop_right_offset = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if( flags == 8042 ) return frame_crop_right_offset;
            if (flags < 0) DSJUtils.logln("     frame_crop_right_offset: "+frame_crop_right_offset);
            frame_crop_top_offset = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if( flags == 8043 ) return frame_crop_top_offset;
            if (flags < 0) DSJUtils.logln("     frame_crop_top_offset: "+frame_crop_top_offset);
            frame_crop_bottom_offset = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
            if( flags == 8044 ) return frame_crop_bottom_offset;
            if (flags < 0) DSJUtils.logln("     frame_crop_bottom_offset: "+frame_crop_bottom_offset);
        }
        // If the bit offset already lies past the last byte, no VUI follows: code 8070 still gets
        // the byte offset reached, all other requests get -1.
        if (offs_bits/8 > sps.length-1) {
        	if (flags < 0) DSJUtils.logln("   vui_parameter_present: 0");
            if( flags == 8070 ) 
                return offs_bits/8;
            return -1;
        }
        
        int vui_parameter_present = readBits(sps, offs_bits++, 1);
        if (flags < 0) DSJUtils.logln("   vui_parameter_present: "+vui_parameter_present);
        
        if (vui_parameter_present != 0) {
	        // Any exception while reading the VUI, including the range error from
	        // parseHrdParameters, is logged and stops parsing. Execution then reaches the 8070
	        // check with the offset last stored.
	        try {
	        int aspect_ratio_info_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     aspect_ratio_info_present_flag: "+aspect_ratio_info_present);
	        if( aspect_ratio_info_present != 0 ) {
	        	// aspect_ratio_idc is 8 bits; code 8060 returns it before any width or height is
	        	// resolved.
	        	int aspect_ratio_idc = readBits(sps, offs_bits, 8);
	            offs_bits += 8;            
                if (flags < 0) DSJUtils.logln("     aspect_ratio_idc: "+aspect_ratio_idc);
	            if( flags == 8060 ) return aspect_ratio_idc;
	            // 255 means width and height follow as two explicit 16-bit fields. Values 1 to 16
	            // are looked up in sarTable. For 0 or 17 to 254 no ratio is produced, so 8038/8039
	            // then end in -1.
	            if (aspect_ratio_idc == 255) {
	            	// Extended_SAR: explicit sar_width and sar_height
		            int sar_width = readBits(sps, offs_bits, 16);
		            offs_bits += 16;
		            if( flags == 8038 ) return sar_width;
		            if (flags < 0) DSJUtils.logln("       sar_width: "+sar_width);
		        	
		            int sar_height = readBits(sps, offs_bits, 16);
		            // Returning before the offset advance has no effect, since nothing more is
		            // read.
		            if( flags == 8039 ) return sar_height;
		            offs_bits += 16;
		            if (flags < 0) DSJUtils.logln("       sar_height: "+sar_height);
	            } else if (aspect_ratio_idc != 0 && aspect_ratio_idc < sarTable.length) { 	            	
	            	// predefined sample aspect ratios
		            if (flags == 8038)
	            		return sarTable[aspect_ratio_idc][0];
		            // e.g. idc 2 yields 12 for 8038 and 11 for 8039.
		            if (flags == 8039)
	            		return sarTable[aspect_ratio_idc][1];
		            if (flags < 0) DSJUtils.logln("       sar_width: "+sarTable[aspect_ratio_idc][0]);
		            if (flags < 0) DSJUtils.logln("       sar_height: "+sarTable[aspect_ratio_idc][1]);
	            }
	        }        
	        int overscan_info_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     overscan_info_present_flag: "+overscan_info_present);
	        if( overscan_info_present != 0 ) {
	            int overscan_appropriate = readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("        overscan_appropriate: "+overscan_appropriate);
	        } 
	        int video_signal_type_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     video_signal_type_present_flag: "+video_signal_type_present);
	        if( video_signal_type_present != 0 ) {
	            // video_format is 3 bits, so it indexes one of the eight names.
	            int video_format = readBits(sps, offs_bits, 3);
	            if (flags < 0) DSJUtils.logln("        video_format: "+video_format+" ("+videoFormatNames[video_format]+")");
	            offs_bits += 3;           	
	            
	            int video_full_range_flag= readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("        video_full_range_flag: "+video_full_range_flag);
	            
	            int colour_description_present_flag= readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("        color_description_present_flag: "+colour_description_present_flag);
	            // Primaries, transfer characteristics and matrix coefficients are three 8-bit
	            // fields present only with this flag.
	            if (colour_description_present_flag != 0) {
		            int colour_primaries= readBits(sps, offs_bits, 8);
		            offs_bits += 8;
		            if (flags < 0) DSJUtils.logln("           colour_primaries: "+colour_primaries);
		            
		            int transfer_characteristics= readBits(sps, offs_bits, 8);
		            offs_bits += 8;
		            if (flags < 0) DSJUtils.logln("           transfer_characteristics: "+transfer_characteristics);
		            
		            int matrix_coefficients= readBits(sps, offs_bits, 8);
		            offs_bits += 8;
		            if (flags < 0) DSJUtils.logln("           matrix_coefficients: "+matrix_coefficients);
	            }
	        }        
	        int chroma_loc_info_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     chroma_loc_info_present: "+chroma_loc_info_present);
	        if( chroma_loc_info_present != 0 ) {
	        	// Both chroma location values are Exp-Golomb codes.
	        	int chroma_sample_loc_type_top_field = readExpGolomb(sps, offs_bits);
	            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1; 
                if (flags < 0) DSJUtils.logln("        chroma_sample_loc_type_top_field: "+chroma_sample_loc_type_top_field);
	            int chroma_sample_loc_type_bottom_field = readExpGolomb(sps, offs_bits);
	            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
                if (flags < 0) DSJUtils.logln("        chroma_sample_loc_type_bottom_field: "+chroma_sample_loc_type_bottom_field);
	        }        
	        int timing_info_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     timing_info_present_flag: "+timing_info_present);
	        if( timing_info_present != 0 ) {
	        	// num_units_in_tick and time_scale are 32-bit fields.
	        	int num_units_in_tick = readBits(sps, offs_bits, 32);
	            if (flags < 0) DSJUtils.logln("        num_units_in_tick: "+num_units_in_tick);
                if( flags == 8047 ) return num_units_in_tick;
	            offs_bits += 32;            
	            int time_scale = readBits(sps, offs_bits, 32);
	            if (flags < 0) DSJUtils.logln("        time_scale: "+time_scale);
	            if( flags == 8048 ) return time_scale;
	            offs_bits += 32;            
	            int fixed_frame_rate_flag = readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("        fixed_frame_rate_flag: "+fixed_frame_rate_flag);
	            // 8049 yields the frame rate times 100, derived as time_scale / (2 *
	            // num_units_in_tick); a variable frame rate gives -1.
	            if( flags == 8049 ) {
                	if (fixed_frame_rate_flag != 1) return -1;

                	// Special case for 21 units per tick with a time_scale ending in 1: the last
                	// digit is dropped and the rest halved, e.g. 51 gives (50/2)*100 = 2500.
                	if (num_units_in_tick == 21 && time_scale % 10 == 1) {
                		return (int)(((time_scale-(time_scale%10))/2f)*100);
                	} else {
                		// e.g. time_scale 50 with 1 unit per tick gives 25 fps, returned as 2500;
                		// time_scale 60000 with 1001 units gives 29.97…, returned as 2997.
                		return (int)((time_scale/(2f*num_units_in_tick))*100);
                	}
                }
	        }        
	        // NAL and VCL HRD blocks share one layout; both go through parseHrdParameters, which
	        // returns the advanced offset.
	        int nal_hrd_parameters_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     nal_hrd_parameters_present_flag: "+nal_hrd_parameters_present);
	        if( nal_hrd_parameters_present != 0 ) {
	            offs_bits = parseHrdParameters(sps, offs_bits, flags);
	        }        
	        int vcl_hrd_parameters_present = readBits(sps, offs_bits++, 1);
	        if (flags < 0) DSJUtils.logln("     vcl_hrd_parameters_present_flag: "+vcl_hrd_parameters_present);
	        if( vcl_hrd_parameters_present != 0 ) {
	            offs_bits = parseHrdParameters(sps, offs_bits, flags);
	        }
	        // low_delay_hrd_flag exists only if at least one HRD block was present.
	        if( nal_hrd_parameters_present != 0 || vcl_hrd_parameters_present != 0 ) {
	        	int low_delay_hrd_flag = readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("     low_delay_hrd_flag: "+low_delay_hrd_flag);
	        }
	        {
	            // The remaining fields sit in a bare block that only limits variable scope.
	            int pic_struct_present_flag = readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("     pic_struct_present_flag: "+pic_struct_present_flag);
	            
	            int bitstream_restriction_flag = readBits(sps, offs_bits++, 1);
	            if (flags < 0) DSJUtils.logln("     bitstream_restriction_flag: "+bitstream_restriction_flag);
	            // With this flag set, one bit and six Exp-Golomb codes follow.
	            if( bitstream_restriction_flag != 0 ) {
	            	int motion_vectors_over_pic_boundaries_flag = readBits(sps, offs_bits++, 1);
	                if (flags < 0) DSJUtils.logln("        motion_vectors_over_pic_boundaries_flag: "+motion_vectors_over_pic_boundaries_flag);
	
	                int max_bytes_per_pic_denom = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        max_bytes_per_pic_denom: "+max_bytes_per_pic_denom);
	                int max_bits_per_mb_denom = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        max_bits_per_mb_denom: "+max_bits_per_mb_denom);
	                int log2_max_mv_length_horizontal = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        log2_max_mv_length_horizontal: "+log2_max_mv_length_horizontal);
	                int log2_max_mv_length_vertical = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        log2_max_mv_length_vertical: "+log2_max_mv_length_vertical);
	                
	                int num_reorder_frames = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        max_num_reorder_frames: "+num_reorder_frames);
	
	                int max_dec_frame_buffering = readExpGolomb(sps, offs_bits);
	                offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
	                if (flags < 0) DSJUtils.logln("        max_dec_frame_buffering: "+max_dec_frame_buffering);
	            }
	        } 
	        } catch (Exception e) {
	        	DSJUtils.logln("AVCParser - failed to read Annex E data: "+e.getMessage());
	        }
        }
        
        // 8070 returns the byte offset of the bit position reached, truncated by /8; e.g. bit 203
        // gives byte 25.
        if( flags == 8070 ) {
            return offs_bits/8;
        }
		// Field codes not matched along the way end here.
		return -1;
	}
	
	// skips a scaling list, returns the bit offset behind it
	private int parseScalingList(byte[] sps, int offs_bits, int ScalingList) {	
		// The list is filled by the delta rule but discarded; only the returned offset is used.
		int[] scalingList = new int[ScalingList];
		// Both start at 8, so the first delta is applied to 8.
		int lastScale = 8;
		int nextScale = 8;
		for(int j=0; j<ScalingList; j++) {
			// Once nextScale reaches 0, no further codes are read and every remaining entry
			// repeats lastScale.
			if(nextScale != 0){
				int deltaScale = readExpGolomb(sps, offs_bits);
				offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
				// Adding 256 before % 256 wraps negative sums back into 0..255 as long as the
				// total stays non-negative; e.g. lastScale 8 with delta 248 gives 0, which stops
				// further reads.
				nextScale = (lastScale + (deltaScale + 256)) % 256 ;
			}
			scalingList[j] = (nextScale == 0) ? lastScale : nextScale;
			lastScale = scalingList[j];
		}
		return offs_bits;
	}

	/**
	 * Skips one HRD parameter block and returns the bit offset after it; the per-CPB values go
	 * into local arrays that are not returned.
	 */
	private int parseHrdParameters(byte[] sps, int offs_bits, int flags) {
    	// A count outside 0..31 makes the check below throw IllegalArgumentException, which
    	// parseSps catches, ending its VUI parse.
    	int cpb_cnt_minus1 = readExpGolomb(sps, offs_bits);
        offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;
        if (flags < 0) DSJUtils.logln("        hrd_cpb_cnt_minus1: "+cpb_cnt_minus1);
        // cpb_cnt_minus1 shall be in the range of 0 to 31, inclusive
        if (cpb_cnt_minus1 < 0 || cpb_cnt_minus1 > 31)
        	throw new IllegalArgumentException("hrd_cpb_cnt_minus1 out of range: "+cpb_cnt_minus1);
        
        // Two 4-bit scale fields follow the count.
        int bit_rate_scale = readBits(sps, offs_bits, 4);
        offs_bits += 4;
        if (flags < 0) DSJUtils.logln("        hrd_bit_rate_scale: "+bit_rate_scale);                	
        
        int cpb_size_scale = readBits(sps, offs_bits, 4);
        offs_bits += 4;
        if (flags < 0) DSJUtils.logln("        hrd_cpb_size_scale: "+cpb_size_scale);                	

        int bit_rate_value;
        int cpb_value;
        boolean cpr_flag;        
        // The arrays hold cpb_cnt_minus1+1 entries, 1 to 32 after the range check.
        int[] bitRateValueMinus1 = new int[cpb_cnt_minus1+1];
        int[] cpbValueMinus1 = new int[cpb_cnt_minus1+1];
        boolean[] cprFlag = new boolean[cpb_cnt_minus1+1];
        // Each CPB entry is two Exp-Golomb codes and a one-bit flag.
        for (int i=0; i <= cpb_cnt_minus1; i++) {
            bit_rate_value = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;            
            cpb_value = readExpGolomb(sps, offs_bits);
            offs_bits += leadingZeroBits(sps, offs_bits) * 2 + 1;    
            cpr_flag = readBits(sps, offs_bits++, 1) > 0;        

            bitRateValueMinus1[i] = bit_rate_value;
            cpbValueMinus1[i] = cpb_value;
            cprFlag[i] = cpr_flag;
        }
        // Four 5-bit length fields close the block, 20 bits in all.
        int initial_cpb_removal_delay_length = readBits(sps, offs_bits, 5);
        offs_bits += 5;
        if (flags < 0) DSJUtils.logln("        hrd_initial_cpb_removal_delay_length_minus1: "+initial_cpb_removal_delay_length);  
        int cpb_removal_delay_length = readBits(sps, offs_bits, 5);
        offs_bits += 5;
        if (flags < 0) DSJUtils.logln("        hrd_cpb_removal_delay_length_minus1: "+cpb_removal_delay_length);  
        int dpb_output_delay_length = readBits(sps, offs_bits, 5);
        offs_bits += 5;
        if (flags < 0) DSJUtils.logln("        hrd_dpb_output_delay_length_minus1: "+dpb_output_delay_length);  
        int time_offset_length= readBits(sps, offs_bits, 5);
        offs_bits += 5;
        if (flags < 0) DSJUtils.logln("        hrd_time_offset_length: "+time_offset_length);  
        return offs_bits;
	}
	
	// maximum bitrate for a level_idc; the second argument selects the column, -1 if none matches
	private int getMaxBitrate(int idc, int flags) {
		// idc chooses the row and flags the column. Cases 21/22, 32/40 and 41/42 share identical
		// values. An unlisted idc, or a column value other than ≤77, 100, 200 or 300, returns -1.
		switch(idc){
		case 1: 
			// e.g. idc 1 with 50 gives 64000, with 200 gives 192000.
			if(flags <= smallFrameLimit) return 64000;
			else if(flags == mediumFrameLimit) return 80000;	
			else if(flags == largeFrameLimit) return 192000;
			else if(flags == maxFrameLimit) return 256000;
			break;
		case 10: 
			if(flags <= smallFrameLimit) return 99000;
			else if(flags == mediumFrameLimit) return 160000;	
			else if(flags == largeFrameLimit) return 384000;
			else if(flags == maxFrameLimit) return 512000;
			break;
		case 11: 
			if(flags <= smallFrameLimit) return 192000;
			else if(flags == mediumFrameLimit) return 240000;	
			else if(flags == largeFrameLimit) return 576000;
			else if(flags == maxFrameLimit) return 768000;
			break;
		case 12: 
			if(flags <= smallFrameLimit) return 384000;
			else if(flags == mediumFrameLimit) return 480000;	
			else if(flags == largeFrameLimit) return 1152000;
			else if(flags == maxFrameLimit) return 1536000;
			break;
		case 13: 
			if(flags <= smallFrameLimit) return 768000;
			else if(flags == mediumFrameLimit) return 960000;
			else if(flags == largeFrameLimit) return 2304000;
			else if(flags == maxFrameLimit) return 3072000;
			break;
		case 20: 
			if(flags <= smallFrameLimit) return 2000000;
			else if(flags == mediumFrameLimit) return 2500000;
			else if(flags == largeFrameLimit) return 6000000;
			else if(flags == maxFrameLimit) return 8000000;
			break;
		case 21: 
		case 22: 
			if(flags <= smallFrameLimit) return 4000000;
			else if(flags == mediumFrameLimit) return 5000000;
			else if(flags == largeFrameLimit) return 12000000;
			else if(flags == maxFrameLimit) return 16000000;
			break;
		case 30: 
			if(flags <= smallFrameLimit) return 10000000;
			else if(flags == mediumFrameLimit) return 12500000;
			else if(flags == largeFrameLimit) return 30000000;
			else if(flags == maxFrameLimit) return 40000000;
			break;
		case 31: 
			if(flags <= smallFrameLimit) return 14000000;
			else if(flags == mediumFrameLimit) return 17500000;
			else if(flags == largeFrameLimit) return 42000000;
			else if(flags == maxFrameLimit) return 56000000;
			break;
		case 32: 
			if (flags <= smallFrameLimit) return 20000000;
			else if (flags == mediumFrameLimit) return 25000000;
			else if (flags == largeFrameLimit) return 60000000;
			else if (flags == maxFrameLimit) return 80000000;
			break;
		case 40: 
			if (flags <= smallFrameLimit) return 20000000;
			else if (flags == mediumFrameLimit) return 25000000;
			else if (flags == largeFrameLimit) return 60000000;
			else if (flags == maxFrameLimit) return 80000000;
			break;
		case 41: 
			if (flags <= smallFrameLimit) return 50000000;
			else if (flags == mediumFrameLimit) return 62500000;
			else if (flags == largeFrameLimit) return 150000000;
			else if (flags == maxFrameLimit) return 200000000;
			break;
		case 42: 
			if (flags <= smallFrameLimit) return 50000000;
			else if (flags == mediumFrameLimit) return 62500000;
			else if (flags == largeFrameLimit) return 150000000;
			else if (flags == maxFrameLimit) return 200000000;
			break;
		case 50: 
			if (flags <= smallFrameLimit) return 135000000;
			else if (flags == mediumFrameLimit) return 168750000;
			else if (flags == largeFrameLimit) return 405000000;
			else if (flags == maxFrameLimit) return 540000000;
			break;
		case 51: 
			if (flags <= smallFrameLimit) return 240000000;
			else if (flags == mediumFrameLimit) return 300000000;
			else if (flags == largeFrameLimit) return 720000000;
			else if (flags == maxFrameLimit) return 960000000;
			break;
		default: break;
		}
		// Reached for unmatched rows and for column values between thresholds, e.g. 150.
		return -1;
	}
}
