/*
 * Locates MPEG-4 video start codes and decodes fields from video object layer and video object
 * plane headers. parseInt with parameter 16 parses a layer header and stores its time increment
 * resolution and derived bit count in static fields. Parameter 32 needs those values to decode a
 * plane header, so a layer header must be parsed first, and the values are shared by all
 * instances. Each parse returns as soon as the requested field is reached; a negative request logs
 * the fields instead.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class Mpeg4VideoParser extends BitstreamParser {

	/**
	 * Stays -1 until a layer header has been parsed past its resolution field; requests that
	 * return before that point leave it unset.
	 */
	private static int timeIncrementResolution = -1;
	/**
	 * Width in bits of vop_time_increment, set in parseVolHeader from timeIncrementResolution.
	 */
	private static int timeIncrementBits;
	private static String[] VOP_TYPE_NAMES = {"intra-coded (I)", "predictive-coded (P)",
		"bidirectionally-predictive-coded (B)", "sprite (S)"};
	
	Mpeg4VideoParser() {
		this.type = 4;
	}
	
	public byte[] getHeader(int parameter, byte[] frame) {
		switch(parameter) {
		case -1:
		case 32:
			// Code byte 182 marks a video object plane; sixteen bytes are copied, and the loop
			// bound keeps that copy inside the array.
			for (int i=0; i<frame.length-16; i++) {			
				if (isStartCode(frame, i) && ((int)frame[i+3]&0xFF) == 182) {
					byte[] vop = new byte[16];
					System.arraycopy(frame, i, vop, 0, vop.length);
					return vop;
				}	
			}
			break;
		case 16:
			for (int i=0; i<frame.length-4; i++) {
				if (isStartCode(frame, i)) {
					int startcode = (int)frame[i+3]&0xFF;
					if (startcode > 31 && startcode < 176) {
						// copy up to the next 188 byte boundary
						int len = (i/188+1)*188 - i;
						if (i + len > frame.length) len = frame.length-i;
						byte[] chunk = new byte[len];
						System.arraycopy(frame, i, chunk, 0, chunk.length);
						return chunk;
					}
				}
			}
			break;			
		}
		return null;	
	}
	
	public int parseInt(int parameter, byte[] frame, int offset, int length, int request) {
		switch(parameter) {
		case 16:
			return parseVolHeader(frame, offset, request);
			
		case 32:
			// the VOL header has to be parsed first to know the time increment bit count
			if (timeIncrementResolution == -1) break;
			
			int bp = (offset << 3)+32;
			int vop_coding_type = getBits2(frame, bp, 2); //0=I, 1=P, 2=B
			if (request == 4400) return vop_coding_type;
			bp += 2;
			int modulo_time_base = 0;
			// Counts the run of set bits before the first zero: a run of three turns 0 into 1,
			// then 2, then 4, so the value doubles after the first bit.
			for (;true;bp++) {
				if (getBits2(frame, bp, 1) != 0) {
					if ((modulo_time_base <<= 1) == 0) modulo_time_base++; 
				}
				else break;
			}
			if (request == 4401) return modulo_time_base;
			bp++;
			if (getBits2(frame, bp, 1) != 1) DSJUtils.logln("   error - markerBit not 1 after modulo_time_base ");
			int vop_time_increment = getBits2(frame, bp+1, timeIncrementBits);
			if (request == 4402) return vop_time_increment;
			bp += timeIncrementBits; bp++;
			if (getBits2(frame, bp, 1) != 1) DSJUtils.logln("   error - markerBit not 1 after time increment");
			
			// Positive requests that matched no field end here with -1.
			if (request >= 0) break;
			
			DSJUtils.log("VOP: ");
			for (int i=0; i<16;i++) {
				DSJUtils.log(DSJUtils.hex(frame[i])+" ");
			}
			DSJUtils.logln("");
			DSJUtils.logln("   vop_coding_type: "+vop_coding_type+" - "+VOP_TYPE_NAMES[vop_coding_type]);			
			DSJUtils.logln("   modulo_time_base: "+modulo_time_base);
			DSJUtils.logln("   vop_time_increment: "+vop_time_increment);
		}	
		
		return -1;
	}
	
	private int parseVolHeader(byte[] volHeader, int offset, int request) {
		
		// Dumps up to sixteen bytes from the start of the array, not from offset; an index past
		// the end of a short array is just skipped.
		if (request < 0) {
			DSJUtils.logln("VOLHeader at: "+offset);
			for(int i=0; i< 16;i++) {
				try {
					DSJUtils.log(DSJUtils.hex(volHeader[i])+" ");
				}
				catch(ArrayIndexOutOfBoundsException ae) {}
			}
			DSJUtils.logln("");
			DSJUtils.loglnDecHex(1, "video_object_layer_id: ", ((int)volHeader[offset+3] & 0xF));
		}
		
		if (request == 4300) return ((int)volHeader[offset+3] & 0xF);

		int bp = (offset << 3)+32;
		
		int random_accessible_vol = getBits2(volHeader, bp, 1); bp++;
		if (request == 4301) return random_accessible_vol;
		
		int video_object_type_indication = getBits2(volHeader, bp, 8); bp += 8;
		if (request ==  4302) return video_object_type_indication; 
				
		int is_object_layer_identifier = getBits2(volHeader, bp, 1); bp++;
		if (request == 4303) return is_object_layer_identifier;

		// A set identifier flag is followed by seven bits that are skipped; aspect ratio code 15
		// likewise skips sixteen bits below.
		if (is_object_layer_identifier != 0) bp += 7;

		int aspect_ratio_info = getBits2(volHeader, bp, 4); bp += 4;
		if (request == 4306) return aspect_ratio_info;

		if (aspect_ratio_info == 0xF) bp +=16;
		
		int volControlParameters  = getBits2(volHeader, bp, 1); bp++;
		if(request == 4307) return volControlParameters;
		int vbv_parameters = 0;
		// With control parameters present, three bits are skipped, then a flag is read. A set flag
		// skips 80 bits counting itself; a clear one skips only the flag.
		if (volControlParameters!=0) {
			bp += 3;
			if ((vbv_parameters = getBits2(volHeader, bp, 1)) != 0) bp += 80;
			else bp++;
		}
		
		int video_object_layer_shape = getBits2(volHeader, bp, 2); bp += 3;
		if (request == 4317)
			return video_object_layer_shape;
			
		// The 16-bit value read into marker_bit is the time increment resolution; bp then moves 17
		// bits, one past that value.
		int marker_bit = getBits2(volHeader, bp, 16); bp += 17;
		timeIncrementResolution = marker_bit;

		// highest set bit of the resolution minus one gives the bit count of vop_time_increment
		marker_bit = 16;
		// Finds the highest set bit of the largest increment (resolution minus one). For example,
		// 29999 has bit 14 set, so increments take 15 bits; 16 gives 15, so 4 bits.
		for (;marker_bit > 0;marker_bit--) {
			// Math.max keeps the input at least 1, so a resolution of 0, 1 or 2 still gives one
			// bit.
			if (((Math.max(timeIncrementResolution - 1, 1) >> marker_bit) & 1) != 0) break;
		}	
		timeIncrementBits = marker_bit+1;
		if (request == 4318) return timeIncrementResolution;
		
		int fixed_vop_rate = getBits2(volHeader, bp, 1); bp++;
		if (request == 4319) return fixed_vop_rate;
		
		int fixed_vop_timeincrement = 0;
		if(fixed_vop_rate != 0) {
			fixed_vop_timeincrement = getBits2(volHeader, bp, timeIncrementBits);
			if(request == 4320) return fixed_vop_timeincrement;
			bp += timeIncrementBits;
		}

		int volWidth = 0, volHeight = 0;
		// Only shape 0 reads width and height, and one bit is skipped before each 13-bit value.
		if (video_object_layer_shape != 2) {
			if (video_object_layer_shape == 0) {
				bp++;
				volWidth = getBits2(volHeader, bp, 13); bp += 14;
				volHeight = getBits2(volHeader, bp, 13); bp += 13;
				// Request 4323 rounds the bit position up to whole bytes and adds 4: bp 100 gives
				// 12 + 4 + 1 = 17.
				if (request == 4321) return volWidth;
				else if (request == 4322) return volHeight;
				else if (request == 4323) 
					return bp/8+4+(bp%8 == 0 ? 0 : 1);
			}
		}

		if (request < 0) {
			DSJUtils.logln("   random_accessible_vol: "+random_accessible_vol);
			DSJUtils.logln("   video_object_type_indication: "+video_object_type_indication);
			DSJUtils.logln("   is_object_layer_identifier: "+is_object_layer_identifier);
			DSJUtils.logln("   aspect_ratio_info: "+aspect_ratio_info);
			DSJUtils.logln("   vol_control_parameters: "+volControlParameters);
			DSJUtils.logln("   vbv_parameters: "+vbv_parameters);
			DSJUtils.logln("   video_object_layer_shape: "+video_object_layer_shape);
			DSJUtils.logln("   vop_time_increment_resolution: "+timeIncrementResolution);
			DSJUtils.logln("   highest_time_inc_bit: "+timeIncrementBits);
			DSJUtils.logln("   fixed_vop_rate: "+fixed_vop_rate);
			DSJUtils.logln("   fixed_vop_time_increment: "+fixed_vop_timeincrement);				
			DSJUtils.logln("   vol_width: " + volWidth+ " vol_height: " + volHeight);
		}
		
		return -1;
	}
	
	/**
	 * Scans from start to four bytes before end and returns the first start code whose kind is set
	 * in the contents mask. The mask bits are 0x1 sequence start, 0x2 sequence end, 0x4 user data,
	 * 0x8 group of VOP, 0x10 layer start, 0x20 plane and 0x40 visual object. The method gives -1
	 * when nothing is found, and a negative mask logs the start codes it meets.
	 */
	public int getNextHeaderStart(int contents, byte[] stream, int start, int end) {
		for (int i=start;i<end-4;i++) {
			if (isStartCode(stream, i)) {
				int startcode = (int)stream[i+3]&0xFF;
				switch(startcode) {
				
				case 176:
					if (contents < 0) DSJUtils.logln("mpeg4 - visual object sequence start at: "+i);
					else if ((contents & 0x1) != 0) return i;
					break;
				case 182:
					if (contents < 0) DSJUtils.logln("mpeg4 - video object plane at: "+i);
					else if ((contents & 0x20) != 0) return i;
					break;
				case 177:
					if (contents < 0) DSJUtils.logln("mpeg4 - visual object sequence end at: "+i);
					else if ((contents & 0x2) != 0) return i;
					break;
				case 178:
					if (contents < 0) DSJUtils.logln("mpeg4 - User data at: "+i);
					else if ((contents & 0x4) != 0) return i;
					break;
				case 179:
					if (contents < 0) DSJUtils.logln("mpeg4 - group of vop at: "+i);
					else if ((contents & 0x8) != 0) return i;
					break;
					
				default:
					if (startcode <= 31) {
						if (contents < 0) DSJUtils.logln("mpeg4 - visual object start at: "+i);
						if ((contents & 0x40) != 0) return i;
					}
					else if (startcode > 31 && startcode < 176) {
						if (contents < 0) DSJUtils.logln("mpeg4 - visual object layer start at: "+i);
						else if ((contents & 0x10) != 0) return i;
					}
				}
			}
		}
		return -1;
	}
}
