/*
 * Reads AMR payload headers: a first byte whose low four bits must be zero, then a table of
 * contents with one byte per frame. getHeader copies the table of contents without the first byte.
 * readField walks that copy from bit 0, taking a one-bit follow flag, a four-bit frame type and a
 * one-bit quality flag in each eight-bit entry.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class AmrParser extends BitstreamParser {

	AmrParser() {
		this.type = 11;
	}
	
	public byte[] getHeader(int parameter, byte[] frame) {
		switch(parameter) {
		case 10:
			if ((frame[0] & 0xF) == 0) 
				return new byte[]{frame[0]};
			break;
		case 11:
			if ((frame[0] & 0xF) == 0) {
				// one table of contents byte per frame, the F bit tells whether another entry follows
				int nFrame = 0, offset = 8;
				boolean more = true;
				while (more && offset < frame.length << 3) {
					more = getBits2(frame, offset, 1)!=0;
					offset += 8;
					nFrame++;
				}
				// Running out of bytes while the follow flag is still set means the table was cut
				// short, so null is returned.
				if (more) return null;
				byte[] amrFrames = new byte[nFrame];
				System.arraycopy(frame, 1, amrFrames, 0, nFrame);
				return amrFrames;
			}
		}
		return null;
	}

	public int parseInt(int parameter, byte[] frame, int offset, int length, int request) {
		switch(parameter) {
		case 10:
			if (request == 10000) return getBits2(frame, offset<<3, 4);
			if (request < 0) DSJUtils.logln("   AMR_CMR_V: "+getBits2(frame, offset<<3, 4));
			break;
		case 11:
			return readField(frame, offset, request);
			
		}
		return -1;
	}
	
	private int readField(byte[] frame, int nField, int request) {
		int n =0, offset = 0;
		boolean more = true;
		// Entry n starts at bit 8n, since each pass advances 1 + 4 + 3 bits; a field number past
		// the last entry gets -1.
		for(;more && offset + 8 <= frame.length << 3;n++) {
			more = getBits2(frame, offset, 1)!=0;
			if (nField == n && request == 10001) return more ? 1 : 0;
			if (request < 0) DSJUtils.logln("AMR_F: "+(more ? 1 : 0));
			offset++;
			int ft = DSJUtils.getBits(frame, offset, 4);
			if (nField == n && request == 10002) return ft;
			if (request < 0) DSJUtils.logln("AMR_FT: "+ft);
			offset += 4;
			int q = DSJUtils.getBits(frame, offset, 1);
			if (nField == n && request == 10003) return q;
			if (request < 0) DSJUtils.logln("AMR_Q: "+q);
			offset += 3;
		}
		return -1;
	}
}
