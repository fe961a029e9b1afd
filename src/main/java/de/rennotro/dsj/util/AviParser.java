package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * Finds RIFF chunks in AVI data. The chunk key picks the code: the lower-case form is tried first,
 * then upper case. RIFF sizes and fields are little-endian.
 */
final class AviParser extends BitstreamParser {	
		
	/**
	 * Get a complete chunk header from data.
	 * @param chunkKey header specification
	 * @param data byte-array from which to obtain the header
	 * @return header as byte array. null if the header start or a valid header size can't be found or if invalid chunkKey is passed.
	 */
	public final byte[] getHeader(int chunkKey, byte[] data) {
		byte[] header = null;
		int headerStart = -1;
		switch (chunkKey) {
			case 13000:
				// The +4 moves from the code to its size field.
				headerStart = DSJUtils.findFCC_BE(data, "LIST") + 4;
				break;
			case 13002:
				// A negative search result stays below 4 after adding 4, which triggers the
				// upper-case search.
				if ((headerStart = DSJUtils.findFCC_BE(data, "avih") + 4) < 4) headerStart = DSJUtils.findFCC_BE(data, "AVIH") + 4;
				break;
			case 13003:
				if ((headerStart = DSJUtils.findFCC_BE(data, "strh") + 4) < 4) headerStart = DSJUtils.findFCC_BE(data, "STRH") + 4;
				break;
			case 13004:
				if ((headerStart = DSJUtils.findFCC_BE(data, "strf") + 4) < 4) headerStart = DSJUtils.findFCC_BE(data, "STRF") + 4;
				break;
			case 13005:
				if ((headerStart = DSJUtils.findFCC_BE(data, "strd") + 4) < 4) headerStart = DSJUtils.findFCC_BE(data, "STRD") + 4;
				break;
			case 13006:
				if ((headerStart = DSJUtils.findFCC_BE(data, "info") + 4) < 4) headerStart = DSJUtils.findFCC_BE(data, "INFO") + 4;
				break;
		}
		// An unknown chunkKey leaves -1. At least 4 bytes must remain to read the size.
		if (headerStart < 4 || headerStart > data.length - 4) return null;
				
		// The size excludes the code and size fields. The copy starts after the size field.
		int headerSize = DSJUtils.readInt_LE(data, headerStart, 4);
		if (headerSize < 0) return null;
		// An oversized length is clipped: buffer length 100, headerStart 40 and size 80 give 56
		// bytes.
		if (headerSize > data.length - headerStart - 4) headerSize = data.length - headerStart - 4;
		header = new byte[headerSize];
		System.arraycopy(data, headerStart+4, header, 0, headerSize);
		return header;
	}
	
	/**
	 * Get start-offset of next chunk header from data.
	 * @param chunkKey header specification
	 * @param data byte-array from which to obtain the header
	 * @param off byte offset for data - call getHeader(..) first to make sure you're working on correctly aligned byte-values
	 * @param max syntactic limit - should be set to header length as supplied by getHeader()
	 * @return appropriate byte offset. -1 if enough correctly aligned bytes can't be found or if invalid chunkKey is passed.
	 */
	public final int getNextHeaderStart(int chunkKey, byte[] data, int off, int max) {
		// Unlike getHeader, returns the position of the code itself, not its size field. Key 13007
		// exists only here.
		int headerStart = -1;
		switch (chunkKey) {
			case 13000:
				headerStart = DSJUtils.findFCC(data, off, "LIST", true);
				break;
			case 13002:
				if ((headerStart = DSJUtils.findFCC(data, off, "avih", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "AVIH", true);
				break;
			case 13003:
				if ((headerStart = DSJUtils.findFCC(data, off, "strh", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "STRH", true);
				break;
			case 13004:
				if ((headerStart = DSJUtils.findFCC(data, off, "strf", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "STRF", true);
				break;
			case 13005:
				if ((headerStart = DSJUtils.findFCC(data, off, "strd", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "STRD", true);
				break;
			case 13006:
				if ((headerStart = DSJUtils.findFCC(data, off, "info", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "INFO", true);
				break;
			case 13007:
				if ((headerStart = DSJUtils.findFCC(data, off, "junk", true)) < 0) headerStart = DSJUtils.findFCC(data, off, "JUNK", true);
		}
		// Negative when neither case form is found, or when the key is unknown.
		return headerStart;
	}
	
	/**
	 * Parses some specific header fields..
	 * @param chunkKey type of header
	 * @param data byte-array from which to read value
	 * @param off byte offset for data - call getHeader(..) first to make sure you're working on correctly aligned byte-values
	 * @param max syntactic limit - should be set to header length as supplied by getHeader()
	 * @param key type of bit/byte chunk to obtain
	 * @return integer value. -1 if key is invalid of not found.
	 * 
	 */
	public final int parseInt(int chunkKey, byte[] data, int off, int max, int key) {		
		// off must point at the start of a header returned by getHeader. Each key maps to a fixed
		// little-endian field offset. Key -1 logs every field and returns -1.
		switch (chunkKey) {
			// Main header: offset 8 is never read, so AVI_FLAGS is at 12.
			case 13002:
				switch (key) {
					case 13010: // AVI_MSEC_FR
						return DSJUtils.readInt_LE(data, off, 4);
					case 13011: // AVI_MAX_BYTES
						return DSJUtils.readInt_LE(data, off+4, 4);
					case 13012: // AVI_FLAGS
						return DSJUtils.readInt_LE(data, off+12, 4);
					case 13013: // AVI_TOTAL_FR
						return DSJUtils.readInt_LE(data, off+16, 4);
					case 13014: // AVI_INIT_FR
						return DSJUtils.readInt_LE(data, off+20, 4);
					case 13015: // AVI_NUM_STREAMS
						return DSJUtils.readInt_LE(data, off+24, 4);
					case 13016: // AVI_BUF_SIZE
						return DSJUtils.readInt_LE(data, off+28, 4);
					case 13017: // AVI_WIDTH
						return DSJUtils.readInt_LE(data, off+32, 4);
					case 13018: // AVI_HEIGHT
						return DSJUtils.readInt_LE(data, off+36, 4);
					case 13019: // AVI_SCALE
						return DSJUtils.readInt_LE(data, off+40, 4);
					case 13020: // AVI_RATE
						return DSJUtils.readInt_LE(data, off+44, 4);
					case 13021: // AVI_START
						return DSJUtils.readInt_LE(data, off+48, 4);
					case 13022: // AVI_LENGTH
						return DSJUtils.readInt_LE(data, off+52, 4);
				// Logs all main-header fields; the break falls through to return -1.
				case -1:
					DSJUtils.logln("AVI_MSEC_FR: "+DSJUtils.readInt_LE(data, off, 4));
					DSJUtils.logln("AVI_MAX_BYTES: "+DSJUtils.readInt_LE(data, off+4, 4));
					DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(data, off+12, 4));
					DSJUtils.logln("AVI_TOTAL_FR: "+DSJUtils.readInt_LE(data, off+16, 4));
					DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(data, off+20, 4));
					DSJUtils.logln("AVI_NUM_STREAMS: "+DSJUtils.readInt_LE(data, off+24, 4));
					DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(data, off+28, 4));
					DSJUtils.logln("AVI_WIDTH: "+DSJUtils.readInt_LE(data, off+32, 4));
					DSJUtils.logln("AVI_HEIGHT: "+DSJUtils.readInt_LE(data, off+36, 4));
					DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(data, off+40, 4));
					DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(data, off+44, 4));
					DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(data, off+48, 4));
					DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(data, off+52, 4));
					break;
				}
				break;
			// Stream header: offset 12 is never read, so AVI_INIT_FR is at 16.
			case 13003:
				switch (key) {
					case 13023: // AVI_FCC_TYPE
						return DSJUtils.readInt_LE(data, off, 4);
					case 13024: // AVI_FCC_HANDLER
						return DSJUtils.readInt_LE(data, off+4, 4);
					case 13012: // AVI_FLAGS
						return DSJUtils.readInt_LE(data, off+8, 4);
					case 13014: // AVI_INIT_FR
						return DSJUtils.readInt_LE(data, off+16, 4);
					case 13019: // AVI_SCALE
						return DSJUtils.readInt_LE(data, off+20, 4);
					case 13020: // AVI_RATE
						return DSJUtils.readInt_LE(data, off+24, 4);
					case 13021: // AVI_START
						return DSJUtils.readInt_LE(data, off+28, 4);
					case 13022: // AVI_LENGTH
						return DSJUtils.readInt_LE(data, off+32, 4);
					case 13016: // AVI_BUF_SIZE
						return DSJUtils.readInt_LE(data, off+36, 4);
					case 13025: // AVI_QUALITY
						return DSJUtils.readInt_LE(data, off+40, 4);
					case 13026: // AVI_SAMPLE_SIZE
						return DSJUtils.readInt_LE(data, off+44, 4);
					case -1:
						// Type and handler are codes, so they are logged in hex.
						DSJUtils.logln("AVI_FCC_TYPE: "+DSJUtils.hex(DSJUtils.readInt_LE(data, off, 4)));
						DSJUtils.logln("AVI_FCC_HANDLER: "+DSJUtils.hex(DSJUtils.readInt_LE(data, off+4, 4)));
						DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(data, off+8, 4));
						DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(data, off+16, 4));
						DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(data, off+20, 4));
						DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(data, off+24, 4));
						DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(data, off+28, 4));
						DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(data, off+32, 4));
						DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(data, off+36, 4));
						DSJUtils.logln("AVI_QUALITY: "+DSJUtils.readInt_LE(data, off+40, 4));
						DSJUtils.logln("AVI_SAMPLE_SIZE: "+DSJUtils.readInt_LE(data, off+44, 4));					
						break;
				}				
				break;
		}	
		return -1;
	}

}
