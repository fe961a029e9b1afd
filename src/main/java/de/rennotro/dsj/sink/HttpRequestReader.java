/*
 * Parses the first read of an HTTP request and builds decoder configuration records for AVC video,
 * either from a media type's format block or from a frame. readRequest fills requestLine, and
 * getRequestText returns that text, so the text reflects only the latest readRequest call.
 * createAvcDecoderConfig is static and shares no state with the reader. It picks a byte layout by
 * media subtype.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

import java.io.IOException;
import java.io.InputStream;

class HttpRequestReader {
	
	StringBuffer requestLine = new StringBuffer(2048);
	
	private InputStream input;
	byte[] buffer = new byte[2048];

	private HttpRequestReader(HTTPAudioSink sink, InputStream input) {
		this.input = input;
	}
	
	HttpRequestReader(HTTPAudioSink sink, InputStream input, byte marker) {
		this(sink, input);
	}
	
	/**
	 * Takes a single read of up to 2048 bytes as the whole request. On an IOException b stays -1,
	 * so the loop is skipped and requestLine stays empty. Each byte becomes a char on its own,
	 * with no charset decoding.
	 */
	void readRequest() {
		int b = -1;
		requestLine.setLength(0);
		try {
			b = input.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int ch = 0; ch < b; ch++) {
			requestLine.append((char)buffer[ch]);
		}
		String request = requestLine.toString();
		// The target is the text between the first and second space. For example, "GET /a?b=1
		// HTTP/1.1" gives "/a?b=1", which splits at the first '?' into "/a" and "b=1". Without a
		// second space nothing is split.
		int blank = request.indexOf(' ');
		int end;
		if (blank != -1 && (end = request.indexOf(' ', blank + 1)) > blank) {
			String rd = request.substring(blank + 1, end);
			int query;
			String[] pairs;
			if ((query = rd.indexOf("?")) < 0) {
				pairs = new String[] {rd};
			} else {
				pairs = new String[] {rd.substring(0, query), rd.substring(query + 1, rd.length())};
			}
			
		}
	}
	
	String getRequestText() {
		return requestLine.toString();		
	}
	
	// builds an avcC decoder configuration record from the format block or the given frame
	static byte[] createAvcDecoderConfig(DSMediaType mediaType, byte[] frame) {
		// Stays null when the subtype matches no case, so callers get null for any other subtype.
		byte[] decoderConfig = null;
		BitstreamParser bsparse = BitstreamParser.createForType(BitstreamParser.AVC);
		switch (mediaType.getSubType()) {
			case -1926401589: {
				int frameSize = mediaType.getExtendedField(14);
				int lenPos = mediaType.getExtendedField(15);
				mediaType.getExtendedField(16);
				// The parser is asked from offset 20 of the format block. Byte 2 of its result is
				// the offset where the second block starts, and the first block runs from offset
				// 20 to four bytes before it, so sppos must be at least 24.
				byte[] nal = bsparse.getHeader(102, mediaType.getFormatBlock(), 20);
				int sppos = nal[2];
				byte[] sps = new byte[sppos - 4 - 20];
				byte[] pps = new byte[mediaType.getFormatBlock().length - sppos];
				System.arraycopy(mediaType.getFormatBlock(), 20, sps, 0, sps.length);
				System.arraycopy(mediaType.getFormatBlock(), sppos, pps, 0, pps.length);
				// Version at 0, extended fields 14 and 15 at bytes 1 and 3, fixed bytes at 4 and
				// 5, first block length at 7, the block from 8, a byte 1, a zero, the second
				// length, then the second block. For example, sppos 40 and a 50-byte format block
				// give lengths 16 and 10 and a 37-byte array with the second block at 27.
				decoderConfig = new byte[10 + sps.length + 1 + pps.length];
				decoderConfig[0] = 0x1; // configurationVersion
				decoderConfig[1] = (byte)frameSize;
				decoderConfig[3] = (byte)lenPos;
				decoderConfig[4] = (byte)0xff;
				decoderConfig[5] = (byte)0xe1;
				// Only the low byte of each length is stored, and byte 6 stays zero.
				decoderConfig[7] = (byte)sps.length;
				System.arraycopy(sps, 0, decoderConfig, 8, sps.length);
				decoderConfig[8 + sps.length] = 0x1;
				decoderConfig[8 + sps.length + 2] = (byte)pps.length;
				System.arraycopy(pps, 0, decoderConfig, 8 + sps.length + 3, pps.length);
				DSJUtils.dump(7, "sps: ", sps, 0, sps.length);
				DSJUtils.dump(7, "pps: ", pps, 0, pps.length);
				DSJUtils.dump(7, "avcC: ", decoderConfig, 0, decoderConfig.length);
			}
			break;
			
			case 826496577:
			case 828601953: {
				// With an "avcC" tag in the format block, everything after its four tag bytes up
				// to the end is returned as is.
				if (DSJUtils.findFCC_BE(mediaType.getFormatBlock(), "avcC") != -1) {
					int off = DSJUtils.findFCC_BE(mediaType.getFormatBlock(), "avcC");
					decoderConfig = new byte[mediaType.getFormatBlock().length - (off + 4)];
					System.arraycopy(mediaType.getFormatBlock(), off + 4, decoderConfig, 0, decoderConfig.length);
					DSJUtils.dump(4, "avcC: ", decoderConfig, 0, decoderConfig.length);
				} else {
					// The record is built from two length-prefixed blocks starting at offset 16,
					// in an array four bytes shorter than the format block. For example, a 34-byte
					// block with lengths 10 and 4 gives 30 bytes: the first block with its prefix
					// at 11 to 22, a 1 at 23 and the second at 24 to 29.
					int l0 = 11 + mediaType.getFormatBlock().length - 16;
					decoderConfig = new byte[l0 + 1];
					decoderConfig[0] = (byte)0x17;
					decoderConfig[5] = (byte)0x1;
					decoderConfig[6] = mediaType.getFormatBlock()[19];
					decoderConfig[8] = mediaType.getFormatBlock()[21];
					decoderConfig[9] = (byte)0xff;
					decoderConfig[10] = (byte)0xe1;
					short pl0 = DSJUtils.readShort(mediaType.getFormatBlock(), 16);
					System.arraycopy(mediaType.getFormatBlock(), 16, decoderConfig, 11, pl0 + 2);
					decoderConfig[pl0 + 11 + 2] = (byte)0x1;
					short pl1 = DSJUtils.readShort(mediaType.getFormatBlock(), 16 + pl0 + 2);
					System.arraycopy(mediaType.getFormatBlock(), 16 + pl0 + 2, decoderConfig, pl0 + 11 + 2 + 1, pl1 + 2);
					DSJUtils.dump(4, "avcC: ", decoderConfig, 0, decoderConfig.length);
				}
			}
			break;
				
			case 875967048: {
				// Works on the frame, not the format block. Each parser call starts at the offset
				// found by the one before, and bytes 1 and 2 of each result form a 16-bit offset
				// into the frame.
				byte[] nal0 = bsparse.getHeader(102, frame, 5);
				byte[] nal1 = bsparse.getHeader(102, frame, (((int)nal0[1] & 0xff) << 8) | ((int)nal0[2] & 0xff));
				byte[] nal2 = bsparse.getHeader(102, frame, (((int)nal1[1] & 0xff) << 8) | ((int)nal1[2] & 0xff));
				// Each block runs from its offset to four bytes before the next. For example,
				// offsets 9, 30 and 39 give lengths 17 and 5, a 33-byte record, the first block at
				// 8 and the second at 28.
				int spsLength = ((((int)nal1[1] & 0xff) << 8) | ((int)nal1[2] & 0xff)) - ((((int)nal0[1] & 0xff) << 8) | ((int)nal0[2] & 0xff)) - 4;
				int ppsLength = ((((int)nal2[1] & 0xff) << 8) | ((int)nal2[2] & 0xff)) - ((((int)nal1[1] & 0xff) << 8) | ((int)nal1[2] & 0xff)) - 4;
				decoderConfig = new byte[10 + spsLength + 1 + ppsLength];
				decoderConfig[0] = 0x1; // configurationVersion
				decoderConfig[7] = (byte)spsLength;
				decoderConfig[8 + spsLength] = 0x1;
				decoderConfig[8 + spsLength + 1] = 0x0;
				decoderConfig[8 + spsLength + 2] = (byte)ppsLength;
				System.arraycopy(frame, (((int)nal0[1] & 0xff) << 8) | ((int)nal0[2] & 0xff), decoderConfig, 8, spsLength);
				System.arraycopy(frame, (((int)nal1[1] & 0xff) << 8) | ((int)nal1[2] & 0xff), decoderConfig, 8 + spsLength + 3, ppsLength);
				
				// Only on the first call are fields 14 and 15 stored, from bytes 1 and 3 of the
				// SPS. Bytes 1, 3, 4 and 5 are written on every call.
				if (mediaType.getExtendedField(14) == 0) {
					// A zero field 14 counts as unset. The stored values are what the first case
					// reads back into bytes 1 and 3.
					mediaType.setExtendedField(14, decoderConfig[9] & 0xff);
					mediaType.setExtendedField(15, decoderConfig[11] & 0xff);
				}
				decoderConfig[1] = decoderConfig[9];
				decoderConfig[3] = decoderConfig[11];
				decoderConfig[4] = (byte)0xff;
				decoderConfig[5] = (byte)0xe1;
			}
			break;
		}
		
		return decoderConfig;
	}
	
}
