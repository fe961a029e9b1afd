/*
 * Finds an AC-3 frame by its 0x0B77 sync word and reads its sampling rate and channel count.
 * getHeader copies the eight bytes that begin at the sync word. parseInt reads bytes 4 and 6 of
 * its array directly and ignores offset and size, so it expects such a copy or any array that
 * starts at a sync word.
 */
package de.rennotro.dsj.util;

/** 
 * This is a utility class for Dolby Digital (AC-3) related data retrieval. 
 */ 

final class Ac3Parser extends BitstreamParser {

	//################################################################################################ 
	//## Constructor 
	//################################################################################################ 

	Ac3Parser() { 

		parserType = 0x0000011;
	} 

	//################################################################################################ 
	//## Overrides BitstreamParser 
	//################################################################################################ 
	@Override
	public final byte[] getHeader(int input, byte[] data) { 

		return getHeader(input, data, 0, data.length);
	} 

	@Override
	public final byte[] getHeader(int input, byte[] data, int start, int end) { 

		switch(input) {
			case 17000:
				// search for the 0x0B77 sync word
				for(int i = start; i < end-7; i++) {
					// The loop stops at end-8, so all eight copied bytes lie before end; a range
					// shorter than eight bytes yields null.
					if((data[i] & 0xff) == 0x0b && (data[i+1] & 0xff) == 0x77) {
						final byte[] ac3 = new byte[8];
						System.arraycopy(data, i, ac3, 0, 8);
						return ac3;
					}
				}
				break;
		}
		return null;
	} 

	@Override
	public final int parseInt(int input, byte[] data, int offset, int size, int request) { 

		switch(input) {

			case 17000:
				switch(request) {
					// sampling frequency
					case 17050:
						// fscod is the top two bits of byte 4: a byte of 0x40 gives 1, hence
						// 44100, and code 3 has no rate and yields -1.
						final int fscod = (data[4] & 0xff) >> 6;
						if(fscod == 0x03) return -1;
						if(fscod == 0x00) return 48000;
						if(fscod == 0x01) return 44100;
						return 32000;
					
					// number of channels
					case 17053:
						// acmod is the top three bits of byte 6: 0xE0 gives 7, hence 5 channels,
						// and code 0 also counts as 2.
						final int acmod = (data[6] & 0xff) >> 5;
						System.out.println("acmod "+acmod);
						if(acmod == 0x00) return 2;
						if(acmod == 0x01) return 1;
						if(acmod == 0x02) return 2;
						if(acmod == 0x03) return 3;
						if(acmod == 0x04) return 3;
						if(acmod == 0x05) return 4;
						if(acmod == 0x06) return 4;
						if(acmod == 0x07) return 5;
						return -1;
				}
		}
		return -1; 
	} 
}
