/*
 * Works on data split into 80-byte packets. getHeader returns a copy of the first packet whose
 * first byte has the 0x50 bits set and whose third byte equals layout minus 16003. parseInt reads
 * single bytes of such a packet when a marker byte equals 97.
 */
package de.rennotro.dsj.util;

final class Packet80HeaderParser extends BitstreamParser {
	
	Packet80HeaderParser() {
		parserType = 16;
	}

	@Override
	public final byte[] getHeader(int layout, byte[] data) {
		
		
		boolean syncWord;
		for (int start = 0; start + 80 <= data.length; start+=80) {
			syncWord = false;
			switch (layout) {
			case 16003:
			case 16004:
			case 16005:
				// Only whole 80-byte packets are scanned, so a short last packet is never read.
				if (((data[start] & 0x50)==0x50) && (data[start + 2]==(layout - 16003)))
					syncWord = true;
				break;
			}
			if (syncWord) {
				byte[] head = new byte[80];					
				System.arraycopy(data, start, head, 0, 80);
				return head;
			}
		}
		
		return null;
	}

	@Override
	public final int parseInt(int layout, byte[] data, int start, int nBytes, int field) {
		
		int countOff = 3;
		// Layout 16005 keeps its marker bytes at offsets 48 and 53 instead of 3 and 8.
		if (layout ==  16005) countOff = 48;
		
		switch (layout) {
		case 16003:
		case 16004:
		case 16005:
			if (field==16050 && (data[start + countOff] & 0xFF)==97)
				return (data[start + 51] & 0xFF);
			
			if (field==16051 && (data[start + countOff + 5] & 0xFF)==97)
				return (data[start + 55] & 0xFF);
		}
		return -1;
	}

}
