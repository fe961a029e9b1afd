/*
 * Picks out 80-byte block headers and reads two one-byte values from fixed positions in them.
 * getHeader returns a copy of the first block whose first byte has the 0x50 bits set and whose
 * third byte equals input minus 16003, that is 0, 1 or 2 for the three accepted inputs.
 */
package de.rennotro.dsj.util;

/**
 * This is a parser for 80 byte block headers.
 */

final class BlockHeaderParser extends BitstreamParser {

	//################################################################################################
	//## Parser constructor
	//################################################################################################	
	
	BlockHeaderParser() {
	
		parserType = 0x0000010;
	}
	
	//################################################################################################
	//## Overrides BitstreamParser
	//################################################################################################
	
	public final byte[] getHeader(final int input, final byte[] data) {
		
		boolean jump = false;
		
		// data is read as whole 80-byte blocks; a shorter trailing block is never read.
		for(int i = 0; i + 80 <= data.length; i+=80) {
			switch(input) {
				case 16003:
				case 16004:
				case 16005:
				if((data[i] & 0x50) == 0x50
					&& data[i+2] == input-16003) jump = true;
					break;
			}
			if(jump) {
				byte[] header = new byte[80];
				System.arraycopy(data, i, header, 0, 80);
				return header;
			}
		}
		return null;
	}
	
	public final int parseInt(int input, byte[] data, int offset, int size, int request) {
	
		switch(input) {
			
			case 16003:
			case 16004:
			case 16005:
				int pos = 3;
				if(input == 16005) pos += 45;
				// For input 16005 the marker bytes checked are offset+48 and offset+53 rather than
				// offset+3 and offset+8. The returned values stay at offset+51 and offset+55, and
				// -1 comes back when the marker is not 0x61.
				if(request == 16050 && (data[offset+pos] & 0xff) == 0x61)
					return data[offset+51] & 0xff;
				if(request == 16051 && (data[offset+pos+5] & 0xff) == 0x61)
					return data[offset+55] & 0xff;
		}
		return -1;
	}
}
