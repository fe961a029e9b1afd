/*
 * Locates AVI chunks in a byte array by their four-character tags and reads little-endian integer
 * fields from them. The header kind numbers in the class comment choose the tag.
 * getNextHeaderStart returns where a tag occurs. getHeader finds a tag, reads the 4-byte
 * little-endian size that follows it and returns a copy of the chunk body. parseInt then reads one
 * field of a main or stream header, given the position where that header's fields begin. For each
 * tag the lower-case spelling is searched first, and the upper-case one only when that search
 * fails; no state is kept between calls.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * This class does AVI header processing.
 * 
 * Header kinds: 13000 LIST, 13002 main header, 13003 stream header,
 * 13004 stream format, 13005 stream data, 13006 file info, 13007 junk
 */

final class AviParser extends BitstreamParser {
	@Override
	public final byte[] getHeader(int kind, byte[] src) {
		
		// -1 stays for kinds not listed, so the check below returns null for them.
		int offset = -1;
		switch (kind) {
			
			// Each offset points at the 4-byte size field after the tag, so a search result r
			// becomes r+4; an offset below 4 means the search result was negative.
			case 13000: offset = DSJUtils.findFCC_BE(src, "LIST")+4; break;
            case 13002: offset = DSJUtils.findFCC_BE(src, "avih")+4;
            					// The upper-case spelling is tried only when the lower-case search
            					// missed.
            					if (offset < 4) offset = DSJUtils.findFCC_BE(src, "AVIH")+4;
            					break;
            						
            case 13003: offset = DSJUtils.findFCC_BE(src, "strh")+4;
            					if (offset < 4) offset = DSJUtils.findFCC_BE(src, "STRH")+4;
            					break;
            	            	
            case 13004: offset = DSJUtils.findFCC_BE(src, "strf")+4;
            					if (offset < 4) offset = DSJUtils.findFCC_BE(src, "STRF")+4;
            					break;
           	
            case 13005: offset = DSJUtils.findFCC_BE(src, "strd")+4;
            					if (offset < 4) offset = DSJUtils.findFCC_BE(src, "STRD")+4;
            					break;
            						
            case 13006: offset = DSJUtils.findFCC_BE(src, "info")+4;
            					if (offset < 4) offset = DSJUtils.findFCC_BE(src, "INFO")+4;
            					break;
		}
		
		// no header found? 
		if (offset < 4)
			return null;
		
		// All four size bytes must lie inside src before readInt_LE reads them.
		if (offset > src.length - 4)
			return null;
		
		// The chunk size must be non-negative and fit in the bytes after the size field. Example:
		// a tag found at 12 gives offset 16; a size of 56 copies bytes 20 to 75 and needs a
		// src.length of at least 76.
		int size = DSJUtils.readInt_LE(src, offset, 4);
		if (size < 0 || size > src.length - offset - 4)
			return null;
		
		byte[] ret = new byte[size];
		// The body starts after the size field, hence offset+4.
		System.arraycopy(src, offset+4, ret, 0, ret.length);

		return ret;
	}
	
	/**
	 * Get position of next header within src.
	 * 
	 * @param kind the header kind to find
	 * @param src
	 * @param pos starting position within src
	 * @param max not used
	 * @return position of the next matching header as found by DSJUtils.findFCC
	 */
	@Override
	public final int getNextHeaderStart(int kind, byte[] src, int pos, int max) {
		
		// Unlike getHeader, this returns the tag's own position from findFCC rather than the size
		// field's, and -1 for kinds not listed.
		int offset = -1;
		switch (kind) {
			
			case 13000: offset = DSJUtils.findFCC(src, pos, "LIST", true); 					break;
            case 13002: offset = DSJUtils.findFCC(src, pos, "avih", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "AVIH", true);	break;
            						
            case 13003: offset = DSJUtils.findFCC(src, pos, "strh", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "STRH", true);	break;
            	            	
            case 13004: offset = DSJUtils.findFCC(src, pos, "strf", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "STRF", true);	break;
           	
            case 13005: offset = DSJUtils.findFCC(src, pos, "strd", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "STRD", true);	break;
            						
            case 13006: offset = DSJUtils.findFCC(src, pos, "info", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "INFO", true);	break;
            case 13007: offset = DSJUtils.findFCC(src, pos, "junk", true);
            						if (offset < 0) offset = DSJUtils.findFCC(src, pos, "JUNK", true);	break;
		}
		
		return offset;
	}

	
	/**
	 * Walks the fields of a main (13002) or stream (13003) header from pos, 4 bytes per field, and
	 * returns the requested field as a little-endian int as soon as it is reached; pos must be
	 * where the field area begins, and max is not read. Ids 13012, 13014, 13016 and 13019 to 13022
	 * occur in both kinds at different offsets, so the kind decides which bytes are read.
	 */
	@Override
	public final int parseInt(int kind, byte[] src, int pos, int max, int property) {
		
		switch (kind) {
			// Field offsets from pos are 0 and 4, then 12, 16 and so on up to 52 for AVI_LENGTH.
			case 13002:		// main header
			
				if (property == 13010) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_MSEC_FR
				pos +=4;
				if (property == 13011) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_MAX_BYTES
				// Advancing by 8 steps over one 4-byte word that has no property id.
				pos +=8;
				if (property == 13012) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_FLAGS
				pos +=4;
				if (property == 13013) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_TOTAL_FR
				pos +=4;
				if (property == 13014) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_INIT_FR
				pos +=4;
				if (property == 13015) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_NUM_STREAMS
				pos +=4;
				if (property == 13016) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_BUF_SIZE
				pos +=4;
				if (property == 13017) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_WIDTH
				pos +=4;
				if (property == 13018) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_HEIGHT
				pos +=4;
				if (property == 13019) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_SCALE
				pos +=4;
				if (property == 13020) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_RATE
				pos +=4;
				if (property == 13021) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_START
				pos +=4;
				if (property == 13022) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_LENGTH
				
				// Property -1 logs the header's fields instead of returning one, and the call
				// still returns -1.
				if (property == -1) {
					DSJUtils.logln("AVI_MSEC_FR: "+DSJUtils.readInt_LE(src, pos-48, 4));
					DSJUtils.logln("AVI_MAX_BYTES: "+DSJUtils.readInt_LE(src, pos-44, 4));
					DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(src, pos-36, 4));
					DSJUtils.logln("AVI_TOTAL_FR: "+DSJUtils.readInt_LE(src, pos-32, 4));
					DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(src, pos-28, 4));
					DSJUtils.logln("AVI_NUM_STREAMS: "+DSJUtils.readInt_LE(src, pos-24, 4));
					DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(src, pos-20, 4));
					DSJUtils.logln("AVI_WIDTH: "+DSJUtils.readInt_LE(src, pos-16, 4));
					DSJUtils.logln("AVI_HEIGHT: "+DSJUtils.readInt_LE(src, pos-12, 4));
					DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(src, pos-8, 4));
					DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(src, pos-4, 4));
					DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(src, pos, 4));
					DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(src, pos+4, 4));
				}
				
				return -1;
				
			// Offsets from pos are type 0, handler 4 and flags 8, then one skipped word, then 16
			// to 44 for the remaining fields, ending with AVI_SAMPLE_SIZE at 44.
			case 13003: 	// stream header
				
				if (property == 13023) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_FCC_TYPE
				pos +=4;
				if (property == 13024) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_FCC_HANDLER
				pos +=4;
				if (property == 13012) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_FLAGS
				// Skips the 4-byte word between flags and AVI_INIT_FR.
				pos +=8;
				if (property == 13014) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_INIT_FR
				pos +=4;
				if (property == 13019) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_SCALE
				pos +=4;
				if (property == 13020) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_RATE
				pos +=4;
				if (property == 13021) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_START
				pos +=4;
				if (property == 13022) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_LENGTH
				pos +=4;
				if (property == 13016) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_BUF_SIZE
				pos +=4;
				if (property == 13025) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_QUALITY
				pos +=4;
				if (property == 13026) return DSJUtils.readInt_LE(src, pos, 4);		// AVI_SAMPLE_SIZE
				
				if (property == -1) {
					// The two FCC fields are logged as hex, the rest as decimal.
					DSJUtils.logln("AVI_FCC_TYPE: "+DSJUtils.hex(DSJUtils.readInt_LE(src, pos-44, 4)));
					DSJUtils.logln("AVI_FCC_HANDLER: "+DSJUtils.hex(DSJUtils.readInt_LE(src, pos-40, 4)));
					DSJUtils.logln("AVI_FLAGS: "+DSJUtils.readInt_LE(src, pos-36, 4));
					DSJUtils.logln("AVI_INIT_FR: "+DSJUtils.readInt_LE(src, pos-28, 4));
					DSJUtils.logln("AVI_SCALE: "+DSJUtils.readInt_LE(src, pos-24, 4));
					DSJUtils.logln("AVI_RATE: "+DSJUtils.readInt_LE(src, pos-20, 4));
					DSJUtils.logln("AVI_START: "+DSJUtils.readInt_LE(src, pos-16, 4));
					DSJUtils.logln("AVI_LENGTH: "+DSJUtils.readInt_LE(src, pos-12, 4));
					DSJUtils.logln("AVI_BUF_SIZE: "+DSJUtils.readInt_LE(src, pos-8, 4));
					DSJUtils.logln("AVI_QUALITY: "+DSJUtils.readInt_LE(src, pos-4, 4));
					DSJUtils.logln("AVI_SAMPLE_SIZE: "+DSJUtils.readInt_LE(src, pos, 4));
				}
				
				return -1;
				
		}
		// Kinds other than 13002 and 13003 give -1.
		return -1;
	}

}
