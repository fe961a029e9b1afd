/*
 * Reads FLV container data for several filter types: 12 is the file header, 13 a tag header, 14
 * AMF script data or a previous-tag-size field, and 15 a video frame header. getHeader copies raw
 * header bytes and getNextHeaderStart finds the "FLV" signature. parseInt either returns one field
 * chosen by a valType code or logs every field when valType is negative. parseObject decodes one
 * AMF value, and readAmfObject and readStrictArray call back into it for nested values, stepping
 * with AMF.objectLength.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;

import java.util.Vector;

/**
 * Parses FLV file and tag headers, AMF script data and video frame headers.
 */
final class FlvParser extends BitstreamParser {
	FlvParser() {
		parserType = 12;
	}

	// copies the FLV file header (12) or an FLV tag header (13)
	@Override
	public final byte[] getHeader(int filterType, byte[] buffer, int offset, int len) {
		int offs;
		int tsSize;

		switch (filterType) {
			case 12:
				// file header: 9 bytes starting at the "FLV" signature
				offs = findMarker(buffer, "FLV");
				
				// findMarker scans the whole buffer from index 0, ignoring offset and len, so the
				// header copied is the first signature in the buffer.
				if (offs < 0 || offs + 9 > buffer.length) return null;
				
				byte[] h = new byte[9];
				System.arraycopy(buffer, offs, h, 0, 9);
				return h;

			case 13:
				// FLV tag type
				switch (buffer[offset] & 0xff) {
					case 8: // audio data packet
					case 9: // video data packet
					case 18: // info object

					// An 11-byte tag header holds type (1), size (3), timestamp (3), timestamp
					// extension (1) and stream id (3); parseInt case 13 reads these fields in the
					// same order.
					tsSize = 11;
					break;

					default:
					
					// unknown tag type
					return null;
				}
				
				if (offset < 0 || offset + tsSize > buffer.length) return null;
				
				byte[] t = new byte[tsSize];
				System.arraycopy(buffer, offset, t, 0, tsSize);				
				return t;

			default:
				return null;
		}
	}

	/**
	 * Only the file-header filter has a searchable start marker; every other filter type yields
	 * -1.
	 */
	@Override
	public final int getNextHeaderStart(int filterType, byte[] buffer, int offset, int len) {
		switch (filterType) {
			case 12:
				return findMarker(buffer, "FLV");

			default:
				return -1;
		}
	}
	
	// a negative valType logs all fields, otherwise the requested field is returned
	@Override
	public final int parseInt(int filterType, byte[] buffer, int offset, int len, int valType) {
		int cTag	= 0;
		int cOffset = offset;
		
		switch (filterType) {
			case 12:
				// Codes 12000 to 12003 select version, audio flag, video flag and data offset;
				// each field is returned as soon as its code matches, so later fields are not
				// read.
				if (valType < 0) DSJUtils.logln("FLV header: ");
				// version
				cTag = buffer[cOffset + 3] & 0xff;				
				if (valType == 12000) return cTag;				
				if (valType < 0) DSJUtils.logln("  version: " + cTag);				
					
				// audio stream?
				cTag = (buffer[cOffset + 4] & 4) >> 2;				
				if (valType == 12001) return cTag;				
				if (valType < 0) DSJUtils.logln("  typeFlagsAudio: " + cTag);
				
				// video stream?
				cTag = buffer[cOffset + 4] & 1;				
				if (valType == 12002) return cTag;				
				if (valType < 0) DSJUtils.logln("  typeFlagsVideo: " + cTag);

				cTag = DSJUtils.readInt(buffer, cOffset+5);				
				if (valType == 12003) return cTag;				
				if (valType < 0) DSJUtils.logln("  dataOffset: " + cTag);
				break;

			case 13:
				if (valType < 0) DSJUtils.logln("FLV tag: ");
				// type
				cTag = buffer[cOffset] & 0xff;				
				if (valType == 12010) return cTag;				
				if (valType < 0) DSJUtils.logln("  type: " + cTag);
				
				// Size
				cTag = DSJUtils.readInt(buffer, ++cOffset, 3);				
				if (valType == 12011) return cTag;				
				if (valType < 0) DSJUtils.logln("  size: " + cTag);
				
				// timestamp
				cTag = DSJUtils.readInt(buffer, cOffset+=3, 3);				
				if (valType == 12012) return cTag;				
				if (valType < 0) DSJUtils.logln("  time: " + cTag);

				cTag = buffer[cOffset+=3] & 0xff;				
				if (valType == 12013) return cTag;				
				if (valType < 0) DSJUtils.logln("  time, ext: " + cTag);
				
				cTag = DSJUtils.readInt(buffer, ++cOffset, 3);				
				if (valType == 12014) return cTag;				
				if (valType < 0) DSJUtils.logln("  streamID: " + cTag);
				break;
				
			case 14:
				// With code 12030 the value returned is an end offset from skipAmfObject, not a
				// field, and the previous tag size is not read.
				if (valType == 12030) return skipAmfObject(buffer, cOffset, len);

				int prevTagLen = DSJUtils.readInt(buffer, cOffset);				
				if (valType == 12020) return prevTagLen;				
				if (valType < 0) DSJUtils.logln("  prev. tag size: " + prevTagLen);
				break;
				
			case 15:
				// The byte offset is turned into a bit offset, so offset 2 starts at bit 16.
				int bitOffs = cOffset<<3;
				
				if (valType < 0) DSJUtils.logln("");
				
				int fmve = DSJUtils.getBits(buffer, bitOffs++, 1);
				if (valType < 0) DSJUtils.logln("frame_mode " + fmve);
				
				int qp = DSJUtils.getBits(buffer, bitOffs, 6);
				if (valType < 0) DSJUtils.logln("qp " + qp);
				bitOffs += 6;
				
				int pos0 = DSJUtils.getBits(buffer, bitOffs++, 1);
				if (valType < 0) DSJUtils.logln("marker " + pos0);
				
				if (fmve == 0) {
					int ver = DSJUtils.getBits(buffer, bitOffs, 5);
					if (valType < 0) DSJUtils.logln("   version " + ver);
					bitOffs += 5;
					
					int pos1 = DSJUtils.getBits(buffer, bitOffs, 2);
					if (valType < 0) DSJUtils.logln("   version2 " + pos1);
					bitOffs += 2;
					
					int intr = DSJUtils.getBits(buffer, bitOffs++, 1);
					if (valType < 0) DSJUtils.logln("   interlace " + intr);
					
					// The 16-bit field is read and skipped only when the marker bit is 1 or the
					// second version field is 0, so the position of the dimensions depends on
					// both.
					if (pos0 == 1 || pos1 == 0) {
						intr = DSJUtils.getBits(buffer, bitOffs, 16);
						if (valType < 0) DSJUtils.logln("   offset " + intr);
						bitOffs += 16;
					}
			
					// The dimension bytes are read in the order y, x, render y, render x, and
					// codes 12041, 12040, 12043 and 12042 return them; with fmve 1 none of them is
					// read.
					intr = DSJUtils.getBits(buffer, bitOffs, 8);				
					if (valType == 12041) return intr;				
					if (valType < 0) DSJUtils.logln("   dim_y " + intr);
					bitOffs += 8;
					
					intr = DSJUtils.getBits(buffer, bitOffs, 8);				
					if (valType == 12040) return intr;				
					if (valType < 0) DSJUtils.logln("   dim_x " + intr);
					bitOffs += 8;
					
					intr = DSJUtils.getBits(buffer, bitOffs, 8);				
					if (valType == 12043) return intr;				
					if (valType < 0) DSJUtils.logln("   render_y " + intr);
					bitOffs += 8;
					
					intr = DSJUtils.getBits(buffer, bitOffs, 8);				
					if (valType == 12042) return intr;				
					if (valType < 0) DSJUtils.logln("   render_x " + intr);
				}
				break;
				
			default:
				return -1;
		}
		
		// A non-negative valType that matches no field in this filter ends here with -1.
		return -1;
	}
		
	// reads one AMF value, selected by its type marker
	@Override
	public final Object parseObject(int filterType, byte[] buffer, int offset, int len, int objspec) {
		if (filterType != 14) return null;
		
		// The marker byte picks the decoder; markers 0 and 11 both read the 8 bytes after the
		// marker as a double, and 5 and 12 give null.
		switch(buffer[offset]) {
			case 3:
			return readAmfObject(buffer, offset, len);

			case 10:
			return readStrictArray(buffer, offset, len);

			case 2:
			return AMF.readString(buffer, ++offset);

			case 1:
			return new Boolean(buffer[offset+1] == 1);

			case 0:
			return new Double(DSJUtils.readDouble(buffer, ++offset));

			case 11:
			return new Double(DSJUtils.readDouble(buffer, ++offset));

			case 5:

			case 12:
			return null;

			case 4:
			// A continuation bit 0x80 extends the value by 7 bits per byte; for the bytes 0x81
			// 0x05, temp ends at 1, giving (1<<7)|5 = 133. An index past the buffer is caught and
			// the partial value is returned.
			int i = ++offset;
			int uint29 = 0;
				
				try {
					int temp = 1;
					while ((buffer[i++] & 0x80) != 0) {
						temp++;				
				}
				
				temp--;
				
					for (i = offset; temp >= 0; i++) {
						uint29 |= (buffer[i] & 0x7f) << (temp * 7);
						temp--;
					}
				} catch(Exception e) {};
				return new Integer(uint29);
					
			default:
				return null;
		}
	}
	
	private Object[] readAmfObject(byte[] buffer, int offset, int blen) {
		int cOffset = offset;
		// get total object length;
		int endOffset = AMF.objectLength(buffer, cOffset, blen);
		
		// A negative length falls back to blen as the end, while a valid length is relative and
		// becomes absolute; the end is then clamped to the buffer.
		if (endOffset < 0) endOffset = blen; else endOffset += cOffset;
		if (endOffset > buffer.length) endOffset = buffer.length;
		
		Vector children = new Vector();
		String name;
		
		// Skips the object's type marker so that the loop starts at the first name.
		cOffset++;

		// name / value pairs
		while (cOffset < endOffset) {
			name = AMF.readString(buffer, cOffset);
			children.add(name);

			// The 2 extra bytes step over the name's length prefix.
			cOffset += name.length()+2;
			// The result alternates name and value, for example {"width", 640.0, "height", 480.0}.
			children.add(parseObject(14, buffer, cOffset, endOffset, 0));
			int step = AMF.objectLength(buffer, cOffset, blen);
			// A length of zero or less would not advance cOffset, so the loop stops to avoid
			// spinning.
			if (step <= 0) break;
			cOffset += step;
		}
		
		Object[] kids = new Object[children.size()];
		
		children.copyInto(kids);
		
		return kids;
	}	

	private static int skipAmfObject(byte[] buffer, int offset, int blen) {
		int	cOffset		= offset;
		int	endOffset	= AMF.objectLength(buffer, cOffset, blen);
		
		if (endOffset < 0) endOffset = blen; else endOffset += cOffset;
		if (endOffset > buffer.length) endOffset = buffer.length;
		
		cOffset++;

		while (cOffset < endOffset) {
			try {
			// The name is skipped by its 2-byte length prefix without being decoded; any exception
			// ends the walk, and the offset reached so far is returned.
			int nameLen = DSJUtils.readInt(buffer, cOffset, 2) + 2;
			int step = AMF.objectLength(buffer, cOffset + nameLen, blen);
			if (step <= 0) break;
			cOffset += nameLen + step;
			} catch (Exception e) {break;}						
		}

		return cOffset;
	}

	private Object[] readStrictArray(byte[] buffer, int offset, int blen) {
		// The pre-increment steps past the marker to the element count, so elements begin 4 bytes
		// after it.
		int	arrayLen		= DSJUtils.readInt(buffer, ++offset);
		int cOffset 	= offset + 4;
		
		Vector children = new Vector();

		// The loop stops at the declared count or the buffer end, whichever comes first, so a
		// short buffer yields fewer elements.
		while(children.size() < arrayLen && cOffset < buffer.length) {
			try {
				children.add(parseObject(14, buffer, cOffset, blen, 0));
				int step = AMF.objectLength(buffer, cOffset, blen);
				if (step <= 0) break;
				cOffset += step;
			} catch (Exception e) {
				break;
			};
		}

		Object[] kids = new Object[children.size()];
		children.copyInto(kids);

		return kids;
	}

	private static int findMarker(byte[] src, String mark) {
			// Returns the first index where every marker byte matches, or -1 when none does or the
			// buffer is shorter than the marker.
			for (int i = 0; i <= src.length-mark.length(); i++) {
				for (int j = 0; j < mark.length(); j++) {
					if (src[i+j] != (mark.getBytes())[j]) break;
					if (j == mark.length()-1) return i;
				}
			}
			
		return -1;
	}
}
