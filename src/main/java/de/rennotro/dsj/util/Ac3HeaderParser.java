/*
 * Finds AC-3 sync frames and reads two header values. getHeader copies 8 bytes starting at the
 * first 0x0B 0x77 pair. parseInt decodes the sample rate code and the channel mode from fixed byte
 * positions in data.
 */
package de.rennotro.dsj.util;

final class Ac3HeaderParser extends BitstreamParser {
	
	Ac3HeaderParser() {
		parserType = 17;
	}
		
	@Override
	public final byte[] getHeader(int layout, byte[] data) {
		return getHeader(layout, data, 0, data.length);
	}
	
	@Override
	public final byte[] getHeader(int layout, byte[] data, int start, int end) {
		
		byte[] ret;
		switch(layout) {
		case 17000:
			//search for the sync word 0x0B77
			for (int i=start; i<end-7; i++) {
				if ((data[i] & 0xFF) != 11) continue;
				if ((data[i+1] & 0xFF) != 119) continue;
				ret = new byte[8];
				System.arraycopy(data, i, ret, 0, 8);
				return ret;
			}
		}
		return null;
	}
	
	@Override
	public final int parseInt(int layout, byte[] data, int off, int len, int field) {
		
		int sample_rate;
		
		switch(layout) {
		case 17000:
			switch(field) {
			case 17050:
				//sample rate
				sample_rate = ((data[4] & 0xFF) >> 6);
				// Code 3 is reserved and yields -1; codes 0, 1 and 2 map to 48000, 44100 and 32000
				// Hz.
				if (sample_rate==3) return -1;

				if (sample_rate==0) return  48000;
				else if (sample_rate==1) return 44100;
				else return 32000;
			case 17053:
				//channel count from acmod
				int cfg = (data[6] & 0xFF) >> 5;
				System.out.println("acmod " + cfg);
				// Counts only full-range channels per mode, e.g. mode 7 gives 5; an LFE channel is
				// never added.
				if (cfg==0) return 2;
				if (cfg==1) return 1;
				if (cfg==2) return 2;
				if (cfg==3) return 3;
				if (cfg==4) return 3;
				if (cfg==5) return 4;
				if (cfg==6) return 4;
				if (cfg==7) return 5;
				break;
			}
		}
		return -1;
	}
	
}
