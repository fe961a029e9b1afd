/*
 * Reads the payload header of octet-aligned AMR RTP data. getHeader requires the low four bits of
 * the first byte to be zero, then returns that byte for the CMR layout, or the TOC bytes after it
 * for the TOC layout. parseInt reads the 4-bit CMR from byte sge, or passes the data to
 * parseAmrFrames, which treats sge as a TOC entry index.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class AmrHeaderParser extends BitstreamParser {
	
	AmrHeaderParser() {
		parserType = AMR;
	}
	
	@Override
	public final byte[] getHeader(int layout, byte[] data) {
		switch (layout) {
		case AMR_CMR_H:
			//CMR
			if ((data[0] & 0x0F)!=0)
				return null;
			return new byte[]{data[0]};
		case AMR_TOC:
			if ((data[0] & 0x0F)!=0)
				return null;

			//Cycle through TOC bytes to see how many are in
			//if the high bit is set, expect another
			boolean more = true;
			int cnt = 0;
			int loc = 8; //skip CMR byte
			// Example: data F0 BC 3C gives entry BC (F=1, FT 7) and then 3C (F=0), so {BC, 3C} is
			// returned.
			while (more) {
				if ((loc >> 3) >= data.length)
					return null;
				more = readBits(data, loc++, 1) != 0;
				readBits(data, loc, 4); //FT
				loc+=4;
				readBits(data, loc, 1); //Q
				loc+=3; //Q followed by padding
				cnt++;
			}
			byte[] ret = new byte[cnt]; //toc
			System.arraycopy(data, 1, ret, 0, cnt);
			return ret;
		}
		return null;	
	}
	
	@Override
	public final int parseInt(int layout, byte[] data, int sge, int ch, int field) {	
		
		switch(layout) {
		case AMR_CMR_H:
			//CMR
			if (field==AMR_CMR_V)
				return readBits(data, sge<<3, 4);

			if (field<0)
				DSJUtils.logln("   AMR_CMR_V: " + readBits(data, sge<<3, 4));
			return -1;

				
		case AMR_TOC:
			return parseAmrFrames(data, sge, field);
		}
		
		return -1;
	}

	
	private int parseAmrFrames(byte[] data, int sge, int field) {
		
		boolean more = true;
		int cnt = 0;
		int i = 0;
		int FT = 0;
		// Starting at bit 0, each 8-bit entry holds F, a 4-bit FT, Q and two padding bits; the
		// walk stops after an entry with F=0 and returns -1 if entry sge was never reached.
		while (more && (i >> 3) < data.length) {
			more = readBits(data, i, 1) != 0;
 			if (sge==cnt) {
				if (field==AMR_F) 
					return more ? 1 : 0;	
			}
			if (field < 0) 
				DSJUtils.logln("AMR_F: " + (more ? 1 : 0));
			i+=1;
			
			FT = DSJUtils.getBits(data, i, 4);
			if (sge==cnt) {
				if (field==AMR_FT)
					return FT;
			}
			if (field<0) 
				DSJUtils.logln("AMR_FT: " + FT);
			i+=4;
		
			int Q = DSJUtils.getBits(data, i, 1);
			if (sge==cnt) {
				if (field==AMR_Q)
					return Q;
			}
			if (field<0) 
				DSJUtils.logln("AMR_Q: " + Q);
			i+=3;
		
			cnt++; //next frame		
		}
		
		return -1;
	}

}
