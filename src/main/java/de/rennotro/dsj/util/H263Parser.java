package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Parses H.263 picture headers.
 */
final class H263Parser extends BitstreamParser {
	/**
	 * Indexed by the 3-bit source format. Formats 0, 6 and 7 have no fixed size, so they hold 0.
	 */
	private final static int standardWidths[] = {0, 128, 176, 352, 704, 1408, 0, 0};
	private final static int standardHeights[] = {0, 96, 144, 288, 576, 1152, 0, 0};

	H263Parser() {
		parserType = 14;
	}
	
	// a negative valType logs all fields, otherwise the requested field is returned
	@Override
	public final int parseInt(int filterType, byte[] buffer, int offset, int len, int valType) {
		int temp;
		
		// Only filter type 14000 is parsed. A value is returned only for valType 14010 (custom
		// width) or 14011 (custom height) with a custom source format; every other path returns
		// -1.
		switch (filterType) {
			case 14000:
				// The first 22 bits must be two zero bytes followed by the six bits 100000. A
				// mismatch is only logged and parsing continues.
				if (buffer[offset] != 0 || buffer[offset + 1] != 0 || (buffer[offset + 2] & 0xfc) != 128) {
					DSJUtils.logln(2, "invalid startCode");
				}
				// Bit position just past the 22-bit start code, e.g. byte offset 3 gives bit 46.
				int bitOffs = (offset << 3) + 22;				
				// get the temporal reference (0-255)
				temp = DSJUtils.getBits(buffer, bitOffs, 8);
				bitOffs += 8;
				if (valType < 0) DSJUtils.logln("temporal ref: " + temp);

				// 30th bit must be 1
				if (DSJUtils.getBits(buffer, bitOffs++, 1) != 1){
					DSJUtils.logln(2, "H263, false data - bit 30 must be 1");
					break;
				}
				
				// 31st bit must be 0
				if (DSJUtils.getBits(buffer, bitOffs++, 1) != 0) {
					DSJUtils.logln(2, "H263, false data - bit 31 must be 0");
					break;
				}
				
				// next 3 bits are not used
				temp = DSJUtils.getBits(buffer, bitOffs++, 1);
				temp = DSJUtils.getBits(buffer, bitOffs++, 1);
				temp = DSJUtils.getBits(buffer, bitOffs++, 1);
				
				// read source format
				temp = DSJUtils.getBits(buffer, bitOffs, 3);
				if (valType < 0) DSJUtils.logln("source format: " + temp);
				bitOffs += 3;
								
				// source format 7 signals an extended ptype
				if (temp != 7) {
					temp = DSJUtils.getBits(buffer, bitOffs++, 1);
					if (valType < 0) DSJUtils.logln("pic. coding type: " + temp);
					
					temp = DSJUtils.getBits(buffer, bitOffs++, 1);
					if (valType < 0) DSJUtils.logln("unrestricted motion vector mode: " + temp);					
					
					temp = DSJUtils.getBits(buffer, bitOffs++, 1);
					if (valType < 0) DSJUtils.logln("syntax-based arithmetic coding: " + temp);	
					
					temp = DSJUtils.getBits(buffer, bitOffs++, 1);
					if (valType < 0) DSJUtils.logln("advanced prediction mode: " + temp);	
					
					temp = DSJUtils.getBits(buffer, bitOffs, 1);
					if (valType < 0) DSJUtils.logln("PB-frames mode: " + temp);	
					break;
				}
				
				if (valType < 0) DSJUtils.logln("extended ptype present");

				// check the optional source format
				temp = DSJUtils.getBits(buffer, bitOffs, 3);
				if (valType < 0) DSJUtils.logln("UFEP: " + temp);
				bitOffs += 3;

				if (temp != 1) {
					// no optional format follows, read picture coding type
					temp = DSJUtils.getBits(buffer, bitOffs, 3);
					if (valType < 0) DSJUtils.logln("pic. coding type: " + temp);
					break;
				}

				// the optional format follows, get the source format
				int srcFormat = DSJUtils.getBits(buffer, bitOffs, 3);
				// Indices 6 and 7 hold 0 in the size tables, so only the standard formats are
				// logged with a size.
				if (srcFormat < 6 && valType < 0) {
					DSJUtils.logln("ext. dim: " + standardWidths[srcFormat] + "*" + standardHeights[srcFormat]);
				}
				if (valType < 0) DSJUtils.logln("src: " + srcFormat);
				bitOffs += 3;
				// The 15 bits after the source format are skipped unread.
				bitOffs += 15;
				
				// picture coding type
				temp = DSJUtils.getBits(buffer, bitOffs, 3);
				bitOffs += 3;
				
				if (valType < 0) DSJUtils.logln("pic. coding type: " + temp);
				bitOffs += 6;
				
				// a set flag bit is followed by 2 more bits
				temp = DSJUtils.getBits(buffer, bitOffs++, 1);
				if (temp == 1) {
					bitOffs += 2;
				}
				
				if (srcFormat == 6) {
					// custom format - read CSFMT
					int par = DSJUtils.getBits(buffer, bitOffs, 4);
					bitOffs += 4;
					// Width is stored as (n + 1) * 4, e.g. n = 43 gives 176.
					int width = (DSJUtils.getBits(buffer, bitOffs, 9) + 1) << 2;
					if (valType == 14010) return width;
					bitOffs += 9;
					// One bit between the width and height fields is skipped.
					bitOffs++;
					// Height is n * 4 with no +1, e.g. n = 36 gives 144.
					int height = DSJUtils.getBits(buffer, bitOffs, 9) << 2;
					if (valType == 14011) return height;
					bitOffs += 9;

					if (valType < 0) DSJUtils.logln("CSFMT: par: " + par + ", width: " + width + ", height: " + height);
					
					// check the custom pixel aspect ratio
					if (par == 15) {
						int parWidth = DSJUtils.getBits(buffer, bitOffs, 8);
						bitOffs += 8;
						int parHeight = DSJUtils.getBits(buffer, bitOffs, 8);
						if (valType < 0) DSJUtils.logln("       parWidth: " + parWidth + ", parHeight: " + parHeight);
					}
				}
				
				break;
			default:
				return -1;
		}
		return -1;
	}
}
