/*
 * Splits a QuickTime RTP packet held in a byte array into its packet header, payload description
 * and payload data, and reads bit fields from those pieces. getHeader's packet-header case
 * measures the header from flags in its first two bytes and copies it. The description and data
 * cases first take that copy and then call parseInt on it to learn their lengths. parseInt reads
 * the bit layout in the class comment one field at a time, stopping at the requested property, and
 * hands the description kind to parsePayloadDescription, which walks fixed fields and then
 * length-type-value entries. A negative property logs fields instead of returning one.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
  *  This class reads QuickTime RTP packets
  *
  */
final class QtRtpParser extends BitstreamParser {

    /*
     * Packet header layout as read by parseInt (kind 8), bit widths in brackets:
     *
     *       VER (4) | PCK (2) | S (1) | Q (1) | L (1) | skipped (7) | D (1) | PAYLOAD ID (15) |
     *
     *       K (1) | F (1) | A (1) | Z (1) | skipped (12) | PAYLOAD DL (16)
     *
     *   Property ids: 6800 VER, 6801 PCK, 6802 S, 6803 Q, 6804 L, 6805 D, 6806 PAYLOAD ID,
     *                 6807 K, 6808 F, 6809 A, 6810 Z, 6811 PAYLOAD DL, 6813 SSINFO LENGTH
     *
     *   Header kinds: 8 packet header, 9 payload description, 10 payload data
     */
    
    QtRtpParser() {
		parserType = QT;
	}
    
    @Override
    public final byte[] getHeader(int kind, byte[] data) {
		// Any exception raised by short arrays or bad lengths is caught below, logged and turned
		// into null.
		try {
			byte[] header;
			switch (kind) {
				case QT_RTP_PAYLOAD_DESC:		// payload description
					header = getHeader(QT_RTP, data);
					if (header == null || header.length <= 8)
						return null;
					// Bit 0x01 of byte 0 is Q (bit 7 of parseInt's layout); only then is a
					// description taken, with its length from PAYLOAD DL.
					if ((header[0] & 1) != 0) {
						int lenPL = parseInt(QT_RTP, header, 0, header.length, QT_RTP_PAYLOAD_DL);
						if (lenPL <= 0)
							return null;
						// The description is PAYLOAD DL minus 4 bytes, copied from byte 8 on; a
						// PAYLOAD DL of 1 to 3 gives a negative array size, which the catch turns
						// into null.
						byte[] description = new byte[lenPL-4];
						System.arraycopy(header, 8, description, 0, lenPL-4);
						return description;
					}
					return null;
					
				case 10:	// payload data
					header = getHeader(QT_RTP, data);
					if ((header == null) || (header.length <= 8))
						return null;
					// search for length flag (L = 1)
					if ((header[1]& 0x80) != 0) {
						int lenPL;
						// Byte 1's 0x80 bit is L (bit 8 of the layout); offset becomes PAYLOAD DL
						// when Q is set, else 0, and is where the copy from data starts.
						int offset = 0;
						if ((header[0] & 1) != 0) {
							offset = parseInt(QT_RTP, header, 0, header.length, QT_RTP_PAYLOAD_DL);
						}
						// parseInt finds the SSINFO length past the description, so the header
						// copy must reach it.
						lenPL = parseInt(QT_RTP, header, 0, header.length, QT_RTP_SSINFO_LENGTH);
						if (lenPL <= 0)
							return null;
						header = new byte[lenPL];
						// Copies from the original packet data, not from the header copy.
						System.arraycopy(data, offset, header, 0, lenPL);
						return header;
					} else
						return null;
				case QT_RTP:		// packet header
					int pos = 0;
					if ((data[0] >> 4) > 1)		// only version 0 & 1 supported
						return null;
					// With Q set, the header is 8 fixed bytes plus PAYLOAD DL, read big-endian
					// from bytes 6 and 7; for example, bytes 0x00 0x14 give pos 28. Without Q it
					// is 8 bytes.
					if ((data[0] & 1) != 0) {
						pos = 8;	// add the 16 bit length stored in bytes 6 and 7
						pos += (((data[pos-2] & 0xFF) << 8) | (data[pos-1] & 0xFF));
					}
					else pos = 8;
					if ((data[1] & 0x80) != 0) {	// L = 1 ?
						byte len1 = data[pos];
						byte len2 = data[pos+1];
						byte len3 = data[pos+2];
						// With L set, more bytes are added from the three bytes at pos: the
						// first's low nibble shifted by 6, the second's low nibble shifted by 2,
						// and the third's top two bits. For example, 0x01, 0x02 and 0x40 add
						// 64+8+1 = 73.
						pos += ((len1 & 0xf) << 6) | ((len2 & 0xf) << 2) | ((len3 & 0xFF) >> 6);
					}
					// Clamped so that a length past the packet end copies only the bytes that
					// exist.
					if (pos > data.length) pos = data.length;
					header = new byte[pos];
					System.arraycopy(data, 0, header, 0, pos);
					return header;
					default: 
						return null;
			}
		} catch (Exception x) {
			x.printStackTrace();
			System.err.println("dsj: QTParser - error reading header: "+x.toString());
			return null;
		}
	}
	
	
	/*
	 * Parses a property from a header that has been extracted via getHeader.
	 * A negative property logs the parsed fields. Returns -1 if the property 
	 * is not found.
	 */
	@Override
	public final int parseInt(int kind, byte[] header, int offset, int length, int property) {
			switch (kind) {
				
				case QT_RTP: 
				
					// offset counts bytes here and is turned into a bit position.
					int bit = offset*8;
					
					int qt_rtp_VER = readBits(header, bit, 4);
					if (property == QT_RTP_VER) return qt_rtp_VER;
					bit += 4;
					
					int qt_rtp_PCK = readBits(header, bit, 2);
					if (property == QT_RTP_PCK) return qt_rtp_PCK;
					bit += 2;
					
					int qt_rtp_S = readBits(header, bit, 1);
					if (property == QT_RTP_S) return qt_rtp_S;
					bit++;
					
					int qt_rtp_Q = readBits(header, bit, 1);
					if (property == QT_RTP_Q) return qt_rtp_Q;
					bit++;
					
					int qt_rtp_L = readBits(header, bit, 1);						// length flag
					if (property == QT_RTP_L) return qt_rtp_L;
					bit++;
					
					// The seven bits after L are not read, which puts D at bit 16 and PAYLOAD ID
					// at bits 17 to 31.
					bit += 7;		// skipped
					
					int qt_rtp_D = readBits(header, bit, 1);
					if (property == QT_RTP_D) return qt_rtp_D;
					bit++;
					
					int qt_rtp_PAYLOAD_ID = readBits(header, bit, 15);
					if (property == QT_RTP_PAYLOAD_ID) return qt_rtp_PAYLOAD_ID;
					bit += 15;
					
					if (property< 0) {
						DSJUtils.logln("QT_RTP header:");
						DSJUtils.logln("   qt_rtp_VER: "+qt_rtp_VER); 
						DSJUtils.logln("   qt_rtp_PCK: "+qt_rtp_PCK); 
						DSJUtils.logln("   qt_rtp_S: "+qt_rtp_S);
						DSJUtils.logln("   qt_rtp_Q: "+qt_rtp_Q);
						DSJUtils.logln("   qt_rtp_L: "+qt_rtp_L); 
						DSJUtils.logln("   qt_rtp_D: "+qt_rtp_D); 
						DSJUtils.logln("   qt_rtp_PAYLOAD_ID: "+qt_rtp_PAYLOAD_ID);
					}
					
					// Fields after the first 32-bit word need more than 4 bytes, so ids above
					// PAYLOAD ID (6806) give -1 when length is 4 or less.
					if ((length <= 4) && (property > QT_RTP_PAYLOAD_ID)) return -1;
				
					int qt_rtp_K = readBits(header, bit, 1);
					if (property == QT_RTP_K) return qt_rtp_K;
					bit++;
					
					int qt_rtp_F = readBits(header, bit, 1);
					if (property == QT_RTP_F) return qt_rtp_F;
					bit++;
					
					int qt_rtp_A = readBits(header, bit, 1);
					if (property == QT_RTP_A) return qt_rtp_A;
					bit++;
					
					int qt_rtp_Z = readBits(header, bit, 1);
					if (property == QT_RTP_Z) return qt_rtp_Z;
					bit++;
					
					// Skipping bits 36 to 47 puts PAYLOAD DL at bits 48 to 63, the same bytes 6
					// and 7 that getHeader reads directly.
					bit += 12;		// skipped
					
					int qt_rtp_PAYLOAD_DL = readBits(header, bit, 16);
					if (property == QT_RTP_PAYLOAD_DL) return qt_rtp_PAYLOAD_DL;
					bit += 16;
					
					if (property < 0) {
						DSJUtils.logln("   qt_rtp_K: "+qt_rtp_K); 
						DSJUtils.logln("   qt_rtp_F: "+qt_rtp_F); 
						DSJUtils.logln("   qt_rtp_A: "+qt_rtp_A);
						DSJUtils.logln("   qt_rtp_Z: "+qt_rtp_Z);
						DSJUtils.logln("   qt_rtp_PAYLOAD_DL: "+qt_rtp_PAYLOAD_DL);
					}
					
					// With L set, the SSINFO length lies past PAYLOAD DL minus 4 bytes and a
					// further 16 bits. For example, with offset 0 and a PAYLOAD DL of 12, bit goes
					// from 64 to 128 to 144, and bytes 18 and 19 are read.
					if ((qt_rtp_L != 0) && ((length > (bit/8)) || (property <= QT_RTP_PAYLOAD_DL))) {
						// skip the payload, then 16 bits before the SSINFO length
						bit += ((qt_rtp_PAYLOAD_DL-4) << 3);
					
						bit +=16;
					
						int qt_rtp_SSINFO_LENGTH = readBits(header, bit, 16);
						if (property == QT_RTP_SSINFO_LENGTH) return qt_rtp_SSINFO_LENGTH;
					
						// Any other positive property ends here with -1; zero or negative ones log
						// the SSINFO length.
						if (property > 0) return -1;
						DSJUtils.logln("   qt_rtp_SSINFO_LENGTH: "+qt_rtp_SSINFO_LENGTH);
						return -1;
					}
					
					return -1;
				
				case QT_RTP_PAYLOAD_DESC:
					
					// The description kind uses TLV entries rather than fixed bit fields, so it
					// has its own parser.
					return parsePayloadDescription(header, offset, length, property);
				
			default:
				return -1;
		}
	}

	
	/*
	 * Reads the payload description fields and the TLV entries that follow them.
	 */
	private int parsePayloadDescription(byte[] header, int offset, int length, int property) {
		
		// Here offset is used directly as a bit position, not multiplied by 8 as in parseInt.
		int bit = offset;
		// payload FCC
		int qt_PL_FCC = readBits(header, bit, 32);
		if (property == QT_RTP_PL_FCC) return qt_PL_FCC;
		bit += 32;

		// track time scale
		int qt_PL_TSC = readBits(header, bit, 32);
		if (property == QT_RTP_PL_TSC) return qt_PL_TSC;
		
		if (property < 0) {
			DSJUtils.logln("QT_RTP payload description:");
			DSJUtils.dump("", header, offset, 4);
			DSJUtils.logln("   qt_rtp_PL_FCC: "+qt_PL_FCC+" - "+ DSJUtils.toFCC_BE(qt_PL_FCC));
			DSJUtils.logln("   qt_rtp_PL_TSC: "+qt_PL_TSC);
		}
		
		// more extension data follows?
		if ((length-offset) < 12) return -1;

		// Skips the time scale, leaving bit at the first TLV entry.
		bit += 32;

		// Each entry holds a 16-bit length, a 16-bit type and then length bytes of value. bit
		// advances by the 32 header bits plus the value, so a zero length still moves forward, and
		// the loop ends once bit/8 reaches length.
		while ((bit/8) < length) {

			// length of TLV (16 bits)
			int qt_TLV_LENGTH = readBits(header, bit, 16);
			bit += 16;

			// TLV type (16 bits)
			int qt_TLV_TYPE = readBits(header, bit, 16);
			bit += 16;

			if (property < 0) DSJUtils.logln("QT_TLV: length: "+qt_TLV_LENGTH+", type: "+qt_TLV_TYPE+" - "+DSJUtils.toFCC_BE(qt_TLV_TYPE));
			if (qt_TLV_TYPE == 29540) {				// 'sd'
				// Track format
				int qt_TRACK_FORMAT = readBits(header, bit+32, 32);
				if (property == QT_RTP_TR_FCC) {
					return DSJUtils.endianFlip32(qt_TRACK_FORMAT);
				}
				
				if (property < 0) DSJUtils.logln("  Track format: "+qt_TRACK_FORMAT+" - "+DSJUtils.toFCC_BE(qt_TRACK_FORMAT));
				
				// Audio info, logged for 'soun' payloads
				int qt_TRACK_AUDIO_CHANNEL_COUNT = readBits(header, bit+192, 16);
				// Channel count, sample size and sample rate are 16-bit values at value bytes 24,
				// 26 and 32. They are returned for any payload but logged only when the payload
				// FCC matches the constant compared here.
				if (property == QT_RTP_ATR_CH) return qt_TRACK_AUDIO_CHANNEL_COUNT;
				else if ((property < 0) && (qt_PL_FCC == 1936684398)) DSJUtils.logln("   SD channels: "+qt_TRACK_AUDIO_CHANNEL_COUNT);
				
				
				int qt_TRACK_AUDIO_SAMPLESIZE = readBits(header, bit+208, 16);
				if (property == QT_RTP_ATR_SIZE) return qt_TRACK_AUDIO_SAMPLESIZE;
				else if ((property < 0) && (qt_PL_FCC == 1936684398)) DSJUtils.logln("   SD sample size: "+qt_TRACK_AUDIO_SAMPLESIZE);
				
				int qt_TRACK_AUDIO_SAMPLERATE = readBits(header, bit+256, 16);
				if (property == QT_RTP_ATR_RATE) return qt_TRACK_AUDIO_SAMPLERATE;
				else if ((property < 0) && (qt_PL_FCC == 1936684398))  DSJUtils.logln("   SD sample rate: "+qt_TRACK_AUDIO_SAMPLERATE);

			} else if (qt_TLV_TYPE == 29801) {		// 'ti' - Track ID
				// Track ID and duration are read with a width of the TLV length in bits; for
				// example, a 4-byte value gives a 32-bit read.
				if (property == QT_RTP_TR_ID) return readBits(header, bit, qt_TLV_LENGTH << 3);
				if (property < 0) DSJUtils.logln("  Track ID: "+readBits(header, bit, qt_TLV_LENGTH << 3));
			} else if (qt_TLV_TYPE == 29815) {		// 'tw' - Video track width
				if (property == QT_RTP_VTR_WIDTH) return readBits(header, bit, 16);
				if (property < 0) DSJUtils.logln("  Track width: "+readBits(header, bit, 16));
			} else if (qt_TLV_TYPE == 29800) {		// 'th' - Video track height
				if (property == QT_RTP_VTR_HEIGHT) return readBits(header, bit, 16);
				if (property < 0) DSJUtils.logln("  Track height: "+readBits(header, bit, 16));
			} else if (qt_TLV_TYPE == 25717) {		// 'du' - Duration
				if (property == 6933) return readBits(header, bit, qt_TLV_LENGTH << 3);
				if (property < 0) DSJUtils.logln("  Duration: "+readBits(header, bit, qt_TLV_LENGTH << 3));
			}
			
			if (property < 0) {
				// Negative properties also dump each entry's value bytes.
				DSJUtils.dump("", header, bit/8, bit/8+qt_TLV_LENGTH);
				DSJUtils.logln("");
			}
			bit += (qt_TLV_LENGTH << 3);
		}
		// Reached when the entries run out before the requested property is found.
		return -1;
	}

}
