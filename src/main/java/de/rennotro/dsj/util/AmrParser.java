/*
 * Reads the AMR payload header: a leading byte whose top four bits are the CMR, then one-byte
 * table-of-contents entries, each holding an F bit, a four-bit FT and a Q bit. getHeader with
 * AMR_TOC returns the TOC bytes without the CMR byte. parseFrames reads such an array from bit 0
 * and treats its offset argument as an entry index, not a byte position.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * This is a utility class for Adaptive MultiRate related information retrieval.
 */

final class AmrParser extends BitstreamParser {

	//################################################################################################
	//## class constructor
	//################################################################################################	
	
	AmrParser() {
	
		parserType = AMR;
	}
	
	public final byte[] getHeader(final int input, final byte[] data) {
		
		switch(input) {
			case AMR_CMR_H:
				if((data[0] & 0x0f) == 0) return new byte[] { data[0] };
				break;
			case AMR_TOC:
				// consistency check
				if((data[0] & 0x0f) != 0) return null;
				int i = 8;
				boolean F = true;
				int frameCount = 0;
				// Each TOC entry takes eight bits, the last two skipped as padding. The walk ends
				// at the first entry with F clear, and if the data runs out while F is still set,
				// null is returned.
				while(F && i < (data.length << 3)) {
					F = (readBits(data, i++, 1) == 0 ? false : true);
					// FT
					readBits(data, i, 4);
					i+=4;
					// Q
					readBits(data, i, 1);
					i+=3;
					frameCount++;
				}
				if(F) return null;
				final byte[] frameList = new byte[frameCount];	
				// Entries start at byte 1, after the CMR byte; since each entry advances eight
				// bits from bit 8, frameCount never exceeds data.length - 1 and the copy stays in
				// range.
				System.arraycopy(data, 1, frameList, 0, frameCount);
				return frameList;
		}
		return null;
	}
	
	public final int parseInt(int input, byte[] data, int offset, int size, int request) {
		
		switch(input) {
			case AMR_CMR_H:
				// CMR
				if(request == AMR_CMR_V) return readBits(data, offset << 3, 4);
				if(request < 0) DSJUtils.logln("   AMR_CMR_V: "+readBits(data, offset << 3, 4));
				break;
			case AMR_TOC:
				return parseFrames(data, offset, request);
		}
		return -1;
	}
	
	private int parseFrames(byte[] data, int offset, int request) {
		
		boolean F = true;
		int i = 0;
		int bitOffset = 0;
		while(F && bitOffset < (data.length << 3)) {
			F = (readBits(data, bitOffset, 1) == 0 ? false : true);
			// return the requested field of frame <offset>
			if(offset == i && request == AMR_F) return F ? 1 : 0;
			if(request < 0) DSJUtils.logln("AMR_F: "+(F ? 1 : 0));
			bitOffset++;
			int FT = DSJUtils.getBits(data, bitOffset, 4);
			if(offset == i && request == AMR_FT) return FT;
			if(request < 0) DSJUtils.logln("AMR_FT: "+FT);
			bitOffset+=4;
			int Q = DSJUtils.getBits(data, bitOffset, 1);
			if(offset == i && request == AMR_Q) return Q;
			if(request < 0) DSJUtils.logln("AMR_Q: "+Q);
			bitOffset+=3;
			i++;
		}
		return -1;
	}
}
