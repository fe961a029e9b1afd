/*
 * Splits and reads the headers of QuickTime RTP hint samples held in byte arrays. getHeader cuts
 * leading header bytes out of a sample. It finds the RTP header span from flag bits and length
 * fields, and derives the payload-description and sample-info spans by calling parseInt for their
 * lengths. parseInt walks the header with readBits, returns the first field whose key matches, and
 * logs each field it passes when key is negative. Payload descriptions are handed to
 * parseTrackInfo, which scans length/type/value entries.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class QuickTimeParser extends BitstreamParser {	
	
	QuickTimeParser() {
		// Records this parser's kind in the inherited parserType field.
		parserType = QT;
	}
		
	/**
	 * Get a complete chunk header from data.
	 * @param chunkKey header specification
	 * @param data byte-array from which to obtain the header
	 * @return header as byte array. null if enough correctly aligned bytes can't be found or if invalid chunkKey is passed.
	 */
	public final byte[] getHeader(int chunkKey, byte[] data) {
		byte[] header = null;
		// Any exception, such as an index past the array or a negative array size, is logged here
		// and turns the result into null.
		try {
			switch (chunkKey) {
				case QT_RTP:
					// The version sits in the high nibble of byte 0, and versions above 1 give
					// null.
					if (data[0] >> 4 > 1) return null;	// unsupported version
					int ix = 8;
					// Example: byte 0 = 0x01 and bytes 6-7 = 0x00 0x0C give ix = 8 + 12 = 20.
					if ((data[0] & 0x1) != 0) ix += ((data[6]&0xFF)<<8)|data[7]&0xFF;	// add length field from bytes 6-7
					// The added length is built from the low nibble of data[ix] shifted by 6, the
					// low nibble of data[ix+1] shifted by 2, and the top two bits of data[ix+2].
					if ((data[1]&0x80) != 0) ix += (data[ix]&0xF)<<6 | (data[ix+1]&0xF)<<2 | (data[ix+2]&0xFF)>>6;	// add payload header length
					
					// Clamping keeps the copy inside the sample when the length fields point past
					// its end.
					if (ix > data.length) ix = data.length;
					header = new byte[ix];
					System.arraycopy(data, 0, header, 0, ix);
					break;
				case QT_RTP_PAYLOAD_DESC:
					byte[] samp;
					int ssHdr;
					// This applies only when the header is longer than its fixed 8 bytes and the
					// low bit of byte 0 is set; otherwise the result stays null.
					if ((samp = getHeader(QT_RTP, data)) != null && samp.length > 8 && ((samp[0] & 0x01) != 0)) {
						if ((ssHdr = parseInt(QT_RTP, samp, 0, samp.length, QT_RTP_PAYLOAD_DL)) <= 0) return null;
						// The description starts after the 8 fixed bytes and is PAYLOAD_DL minus 4
						// bytes long, so DL 12 copies 8 bytes from offset 8.
						header = new byte[ssHdr-4];
						System.arraycopy(samp, 8, header, 0, ssHdr-4);
					}
					break;
				case 10:
					int off;
					if ((samp = getHeader(QT_RTP, data)) != null && samp.length > 8 && ((samp[1]&0x80) != 0)) {
						// With the low bit set, the sample-info copy starts PAYLOAD_DL bytes into
						// data; otherwise it starts at 0.
						off = ((samp[0] & 0x01) != 0) ? parseInt(QT_RTP, samp, 0, samp.length, QT_RTP_PAYLOAD_DL): 0;
						if ((ssHdr = parseInt(QT_RTP, samp, 0, samp.length, QT_RTP_SSINFO_LENGTH)) <= 0) return null;
						header = new byte[ssHdr];
						System.arraycopy(data, off, header, 0, ssHdr);
					}
					break;
			}
		} catch (Exception e) { e.printStackTrace(); System.err.println("dsj: QTParser - error reading header: "+e.toString()); return null;}
	
		return header;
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
			switch (chunkKey) {
			case QT_RTP_PAYLOAD_DESC:
				// off is passed unchanged, and parseTrackInfo uses it directly as a bit position.
				return parseTrackInfo(data, off, max, key);
			case QT_RTP:
				// off is a byte offset, but readBits takes bit positions.
				int pos = off<<3;
				// *** rtp_data_header
				int qt_rtp_VER =  readBits(data, pos, 4);	//[0-3]
				if (key == QT_RTP_VER) return qt_rtp_VER;
				pos += 4;
				int qt_rtp_PCK =  readBits(data, pos, 2);	//[4-5]
				if (key == QT_RTP_PCK) return qt_rtp_PCK;
				pos += 2;
				int qt_rtp_S =  readBits(data, pos, 1);	//[6]
				if (key == QT_RTP_S) return qt_rtp_S;
				pos += 1;
				int qt_rtp_Q =  readBits(data, pos, 1);	//[7]
				if (key == QT_RTP_Q) return qt_rtp_Q;
				pos += 1;
				int qt_rtp_L =  readBits(data, pos, 1);	//[8]
				if (key == QT_RTP_L) return qt_rtp_L;
				pos += 1;
				pos += 7; // reserved
				int qt_rtp_D =  readBits(data, pos, 1);	//[16]
				if (key == QT_RTP_D) return qt_rtp_D;
				pos += 1;
				int qt_rtp_PAYLOAD_ID = readBits(data, pos, 15);//[17-31]
				if (key == QT_RTP_PAYLOAD_ID) return qt_rtp_PAYLOAD_ID;
				pos += 15;
				
				if (key < 0) {
					DSJUtils.logln("QT_RTP header:");
					DSJUtils.logln("   qt_rtp_VER: "+qt_rtp_VER);
					DSJUtils.logln("   qt_rtp_PCK: "+qt_rtp_PCK);
					DSJUtils.logln("   qt_rtp_S: "+qt_rtp_S);
					DSJUtils.logln("   qt_rtp_Q: "+qt_rtp_Q);
					DSJUtils.logln("   qt_rtp_L: "+qt_rtp_L);
					DSJUtils.logln("   qt_rtp_D: "+qt_rtp_D);
					DSJUtils.logln("   qt_rtp_PAYLOAD_ID: "+qt_rtp_PAYLOAD_ID);
				}
				
				// With 4 bytes or fewer only the data header exists, so keys numerically above
				// QT_RTP_PAYLOAD_ID yield -1.
				if (max <= 4 && key > QT_RTP_PAYLOAD_ID) return -1;
				
				// *** rtp_payload_header
				int qt_rtp_K =  readBits(data, pos, 1);	//[0]
				if (key == QT_RTP_K) return qt_rtp_K;
				pos += 1;
				int qt_rtp_F =  readBits(data, pos, 1);	//[1]
				if (key == QT_RTP_F) return qt_rtp_F;
				pos += 1;
				int qt_rtp_A =  readBits(data, pos, 1);	//[2]
				if (key == QT_RTP_A) return qt_rtp_A;
				pos += 1;
				int qt_rtp_Z =  readBits(data, pos, 1);	//[3]
				if (key == QT_RTP_Z) return qt_rtp_Z;
				pos += 1;
				pos += 12; // reserved
				int qt_rtp_PAYLOAD_DL = readBits(data, pos, 16);	//[16-31]			
				if (key == QT_RTP_PAYLOAD_DL) return qt_rtp_PAYLOAD_DL;
				
				pos += 16;				
				if (key < 0) {
					DSJUtils.logln("   qt_rtp_K: "+qt_rtp_K);
					DSJUtils.logln("   qt_rtp_F: "+qt_rtp_F);
					DSJUtils.logln("   qt_rtp_A: "+qt_rtp_A);
					DSJUtils.logln("   qt_rtp_Z: "+qt_rtp_Z);
					DSJUtils.logln("   qt_rtp_PAYLOAD_DL: "+qt_rtp_PAYLOAD_DL);
				}
				
				if (qt_rtp_L == 0) return -1;	// no ssInfo
				// pos/8 is the byte just past the payload header, which is 8 when off is 0.
				if (max <= (pos/8) && key > QT_RTP_PAYLOAD_DL) return -1;	// probably no ssInfo
				
				// Example: with off 0 and PAYLOAD_DL 12, pos goes 64 → 128 → 144, so the
				// sample-info length is read from bytes 18-19.
				pos += ((qt_rtp_PAYLOAD_DL-4)<<3); // skip payload data
				pos += 16;
				int qt_rtp_SSINFO_LENGTH = readBits(data, pos, 16);
				if (key == QT_RTP_SSINFO_LENGTH) return qt_rtp_SSINFO_LENGTH;				
				// Any other positive key ends here; key 0 and negative keys go on to the log line.
				if (key > 0) return -1;
				
				DSJUtils.logln("   qt_rtp_SSINFO_LENGTH: "+qt_rtp_SSINFO_LENGTH);
			}		
		return -1;
	}

	private int parseTrackInfo(byte[] data, int off, int max, int key) {		
		int pos = off;
		int qt_rtp_PL_FCC = readBits(data, pos, 32);
		if (key == QT_RTP_PL_FCC) return qt_rtp_PL_FCC;				
		pos += 32;
		int qt_rtp_PL_TSC = readBits(data, pos, 32);
		if (key == QT_RTP_PL_TSC) return qt_rtp_PL_TSC;				
		
		if (key < 0) {
			DSJUtils.logln("QT_RTP payload description:");
			DSJUtils.dump("", data, off, 4);
			DSJUtils.logln("   qt_rtp_PL_FCC: "+qt_rtp_PL_FCC+" - "+DSJUtils.toFCC_BE(qt_rtp_PL_FCC));
			DSJUtils.logln("   qt_rtp_PL_TSC: "+qt_rtp_PL_TSC);
		}
		
		// Fewer than 12 units between off and max leaves no room for entries.
		if ((max-off) < 12) return -1;

		pos += 32;
		int len, type;
		// walk the length / type / value entries
		while (pos/8 < max) {
			// Each entry is a 16-bit length and a 16-bit type, then the value. Because pos is
			// already past those 32 bits, len counts value bytes only.
			len = readBits(data, pos, 16);
			pos += 16;
			type = readBits(data, pos, 16);
			pos += 16;
			if (key < 0) DSJUtils.logln("QT_TLV: length: "+len+", type: "+type+" - "+DSJUtils.toFCC_BE(type));
			
			// The reads below are offsets from the start of the value.
			if (type == 29540) { // 0x7364
				int var = readBits(data, pos+32, 32);
				// The format code is returned byte-swapped, but it is logged unswapped.
				if (key == QT_RTP_TR_FCC) return  DSJUtils.endianFlip32(var);
				if (key < 0) DSJUtils.logln("  Track format: "+var+" - "+DSJUtils.toFCC_BE(var));
				var = readBits(data, pos+192, 16);
				if (key == QT_RTP_ATR_CH) return var;
				// The channel, size and rate lines are logged only when the payload FCC equals
				// this constant.
				if (key < 0 && qt_rtp_PL_FCC == 1936684398) DSJUtils.logln("   SD channels: "+var);
				var = readBits(data, pos+208, 16);
				if (key == QT_RTP_ATR_SIZE) return var;
				if (key < 0 && qt_rtp_PL_FCC == 1936684398) DSJUtils.logln("   SD sample size: "+var);
				var = readBits(data, pos+256, 16);
				if (key == QT_RTP_ATR_RATE) return var;
				if (key < 0 && qt_rtp_PL_FCC == 1936684398) DSJUtils.logln("   SD sample rate: "+var);
			} else if (type == 29801) { // 0x7469
				// The value is read with a width of len bytes.
				if (key == QT_RTP_TR_ID) return readBits(data, pos, len<<3);
				if (key < 0) DSJUtils.logln("  Track ID: "+readBits(data, pos, len<<3));				
			} else if (type == 29815) { // 0x7477
				if (key == QT_RTP_VTR_WIDTH) return readBits(data, pos, 16);
				if (key < 0) DSJUtils.logln("  Track width: "+readBits(data, pos, 16));				
			} else if (type == 29800) { // 0x7468
				if (key == QT_RTP_VTR_HEIGHT) return readBits(data, pos, 16);
				if (key < 0) DSJUtils.logln("  Track height: "+readBits(data, pos, 16));				
			} else if (type == 25717) { // 0x6475
				if (key == 6933) return readBits(data, pos, len<<3);
				if (key < 0) DSJUtils.logln("  Duration: "+readBits(data, pos, len<<3));				
			}
				
				
			if (key < 0) {
				DSJUtils.dump("", data, pos/8, (pos/8)+len);
				DSJUtils.logln("");
			}
			// The header bits were already skipped, so an entry with len 0 still advances 4 bytes
			// and the loop always moves toward max.
			pos += len<<3;
		}
		
		return -1;
	}

}
