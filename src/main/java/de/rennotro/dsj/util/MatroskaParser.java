/*
 * Reads EBML (Matroska) element data from byte arrays by searching for each element's ID bytes and
 * decoding the size field that follows. Every ID table has a parallel name table. A type code is a
 * table's base constant plus an index into it, so one int picks the element a parse method
 * returns. getHeader and getNextHeaderStart locate an element by ID; the parse methods then walk a
 * payload, descend into the entries isMasterElement lists, and decode values as int, long, float,
 * String or raw bytes. A negative type makes them log each field through DSJUtils.logln instead of
 * returning one; all state is in static tables.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Date;

/**
 * @exclude
 */
final class MatroskaParser extends BitstreamParser {

	/**
	 * Base of the type codes for ebmlHeaderIds: 15004 selects index 4, MKV_DOCTYPE.
	 */
	private static int LEVEL0 = 15000;

	/**
	 * Base of the type codes for segmentInfoIds: 15027 selects index 7, MKV_DURATION, which
	 * isFloatElement lists.
	 */
	private static int LEVEL1 = 15020;

	private static int[] lMasks = new int[] { 0, 0x7F, 0x3F, 0x1F, 0xF, 0xF, 0xF, 0xF, 0xF, 0xF };
	/**
	 * Four-byte IDs indexed directly by level ids 0 to 9 in getHeader and getNextHeaderStart, in
	 * the same order as the topLevel names.
	 */
	private static byte[][] topLevelIds = new byte[][] {
		{(byte)0x1A,(byte)0x45,(byte)0xDF, (byte)0xA3},
		{(byte)0x18,(byte)0x53,(byte)0x80,(byte)0x67},
		{(byte)0x11,(byte)0x4D,(byte)0x9B,(byte)0x74},
		{(byte)0x15,(byte)0x49,(byte)0xA9,(byte)0x66},
		{(byte)0x1F,(byte)0x43,(byte)0xB6,(byte)0x75},
		{(byte)0x16,(byte)0x54,(byte)0xAE,(byte)0x6B},
		{(byte)0x1C,(byte)0x53,(byte)0xBB,(byte)0x6B},
		{(byte)0x19,(byte)0x41,(byte)0xA4,(byte)0x69},
		{(byte)0x10,(byte)0x43,(byte)0xA7,(byte)0x70},
		{(byte)0x12,(byte)0x54,(byte)0xC3,(byte)0x67}
	};
	private static String[] topLevel = new String[] {
		"MKV_EBML",
		"MKV_SEGMENT",
		"MKV_SEEKHEAD",
		"MKV_SEGMENTINFO",
		"MKV_CLUSTER",
		"MKV_TRACKS",
		"MKV_CUES",
		"MKV_ATTACHMENTS",
		"MKV_CHAPTERS",
		"MKV_TAGS"
	};

	/**
	 * Serves both as a level and as a type code for the single ID in trackEntryId.
	 */
	private static final int TRACK_ENTRY = 15100;
	private static byte[][] trackEntryId = new byte[][] { {(byte)0xAE} };
	private static String[] trackEntry = new String[] { "MKV_TRACK_ENTRY" };

	/**
	 * Type code that makes parseInt return the size of the next element of a level instead of a
	 * field value.
	 */
	private static final int PROBLEVEL = 15500;

	/**
	 * All seven IDs are two bytes long, which the fixed length 2 in parseInt level 0 relies on.
	 */
	private static byte[][] ebmlHeaderIds = new byte[][] {
		{(byte)0x42,(byte)0x86},
		{(byte)0x42,(byte)0xF7},
		{(byte)0x42,(byte)0xF2},
		{(byte)0x42,(byte)0xF3},
		{(byte)0x42,(byte)0x82},
		{(byte)0x42,(byte)0x87},
		{(byte)0x42,(byte)0x85}
	};
	private static String[] ebmlHeader = new String[] {
		"MKV_VERSION",
		"MKV_EBMLREADVERSION",
		"MKV_EBMLMAXIDLENGTH",
		"MKV_EBMLMAXSIZELENGTH",
		"MKV_DOCTYPE",
		"MKV_DOCTYPEVERSION",
		"MKV_DOCTYPEREADVERSION"
	};
	/**
	 * 1 marks the entry (MKV_DOCTYPE) whose dump line is read through parseString; 0 marks entries
	 * logged as int.
	 */
	private static int[] isString = new int[] { 0, 0, 0, 0, 1, 0, 0 };
	

	/**
	 * Type codes start at 15010; index 0 (MKV_SEEK) is a master element whose payload holds the
	 * other two.
	 */
	private static byte[][] seekIds = new byte[][] {
		{(byte)0x4D,(byte)0xBB},
		{(byte)0x53,(byte)0xAB},
		{(byte)0x53,(byte)0xAC}
	};
	private static String[] seek = new String[] {
		"MKV_SEEK",
		"MKV_SEEK_ID",
		"MKV_SEEK_POS"
	};
	
	/**
	 * Type codes start at 15035; indices 0, 2 and 7 (15035, 15037, 15042) are master elements.
	 */
	private static byte[][] cueIds = new byte[][] {
		{(byte)0xBB},
		{(byte)0xB3},
		{(byte)0xB7},
		{(byte)0xF7},
		{(byte)0xF1},
		{(byte)0x53,(byte)0x78},
		{(byte)0xEA},
		{(byte)0xDB},
		{(byte)0x96},
		{(byte)0x97},
		{(byte)0x53,(byte)0x5F},
		{(byte)0xEB}
	};
	private static String[] cues = new String[] {
		"CuePoint",
		"CueTime",
		"CueTrackPositions",
		"CueTrack",
		"CueClusterPosition",
		"CueBlockNumber",
		"CueCodecState",
		"CueReference",
		"CueRefTime",
		"CueRefCluster",
		"CueRefNumber",
		"CueRefCodecState"
	};

	/**
	 * IDs are one to three bytes long, so each search uses the entry's own length.
	 */
	private static byte[][] segmentInfoIds = new byte[][] {
		{(byte)0x73,(byte)0xA4},
		{(byte)0x73,(byte)0x84},
		{(byte)0x3C,(byte)0xB9,(byte)0x23},
		{(byte)0x3C,(byte)0x83,(byte)0xAB},
		{(byte)0x3E,(byte)0xB9,(byte)0x23},
		{(byte)0x3E,(byte)0x83,(byte)0xBB},
		{(byte)0x2A,(byte)0xD7,(byte)0xB1},
		{(byte)0x44,(byte)0x89},
		{(byte)0x7B,(byte)0xA9},
		{(byte)0x4D,(byte)0x80},
		{(byte)0x57,(byte)0x41},
		{(byte)0x44,(byte)0x61},
		{(byte)0xEC}
	};

	private static String[] segmentInfo = new String[] {
		"MKV_SEGMENTUID",
		"MKV_SEGMENTFILENAME",
		"MKV_PREVUID",
		"MKV_PREVFILENAME",
		"MKV_NEXTUID",
		"MKV_NEXTFILENAME",
		"MKV_TIMECODESCALE",
		"MKV_DURATION",
		"MKV_TITLE",
		"MKV_MUXINGAPP",
		"MKV_WRITINGAPP",
		"MKV_DATE_UTC",
		"void"
	};
	
	/**
	 * Decoder choice for the level-3 dump in parseInt: 0 int, 1 string, 3 float, 4 date; entries
	 * marked 2 print nothing.
	 */
	private static int[] segmentInfoType = new int[] { 2, 1, 2, 1, 2, 1, 0, 3, 1, 1, 1, 4, 2 }; 

	/**
	 * Base of the cluster type codes: 15050 selects the timecode, 15054 the simple block.
	 */
	private static final int TIMECODE = 15050;
	
	private static byte[][] clusterIds = new byte[][] {
		{(byte)0xE7},
		{(byte)0xA7},
		{(byte)0xAB},
		{(byte)0xA0},
		{(byte)0xA3},
		{(byte)0xA1},
		{(byte)0xFB},
		{(byte)0x9B}
	};

	private static String[] cluster = new String[] {
		"MKV_TIMECODE",
		"MKV_POSITION",
		"MKV_PREVSIZE",
		"MKV_BLOCKGROUP",
		"MKV_SIMPLEBLOCK",
		"MKV_BLOCK",
		"MKV_REFERENCEBLOCK",
		"MKV_BLOCKDURATION"
	};

	/**
	 * Base of the track field type codes: 15166 is index 16, CodecPrivate, which getHeader
	 * handles.
	 */
	private static int TNUMBER = 15150;
	
	/**
	 * Index i here, index i in trackFields and type code TNUMBER + i must stay aligned, since the
	 * parse methods use one index for all three.
	 */
	private static byte[][] trackFieldIds = new byte[][] {
		{(byte)0xD7},
		{(byte)0x73,(byte)0xC5},
		{(byte)0x83},
		{(byte)0xB9},
		{(byte)0x88},
		{(byte)0x55,(byte)0xAA},
		{(byte)0x9C},
		{(byte)0x6D,(byte)0xE7},
		{(byte)0x6D,(byte)0xF8},
		{(byte)0x23,(byte)0xE3,(byte)0x83},
		{(byte)0x23,(byte)0x31,(byte)0x4F},
		{(byte)0x53,(byte)0x7F},
		{(byte)0x55,(byte)0xEE},
		{(byte)0x53,(byte)0x6E},
		{(byte)0x22,(byte)0xB5,(byte)0x9C},
		{(byte)0x86},
		{(byte)0x63,(byte)0xA2},
		{(byte)0x25,(byte)0x86,(byte)0x88},
		{(byte)0x74,(byte)0x46},
		{(byte)0x3A,(byte)0x96,(byte)0x97},
		{(byte)0x3B,(byte)0x40,(byte)0x40},
		{(byte)0x26,(byte)0xB2,(byte)0x40},
		{(byte)0xAA},
		{(byte)0x6F,(byte)0xAB},
		{(byte)0x66,(byte)0x24},
		{(byte)0x66,(byte)0xFC},
		{(byte)0x66,(byte)0xBF},
		{(byte)0x66,(byte)0xA5},
		{(byte)0xE0},
		{(byte)0x9A},
		{(byte)0x53,(byte)0xB8},
		{(byte)0xB0},
		{(byte)0xBA},
		{(byte)0x54,(byte)0xAA},
		{(byte)0x54,(byte)0xBB},
		{(byte)0x54,(byte)0xCC},
		{(byte)0x54,(byte)0xDD},
		{(byte)0x54,(byte)0xB0},
		{(byte)0x54,(byte)0xBA},
		{(byte)0x54,(byte)0xB2},
		{(byte)0x54,(byte)0xB3},
		{(byte)0x2E,(byte)0xB5,(byte)0x24},
		{(byte)0x2F,(byte)0xB5,(byte)0x23},
		{(byte)0x23,(byte)0x83,(byte)0xE3},
		{(byte)0xE1},
		{(byte)0xB5},
		{(byte)0x78,(byte)0xB5},
		{(byte)0x9F},
		{(byte)0x7D,(byte)0x7B},
		{(byte)0x62,(byte)0x64},
		{(byte)0xEC},
		{(byte)0x6D,(byte)0x80},
		{(byte)0x62,(byte)0x40},
		{(byte)0x50,(byte)0x31},
		{(byte)0x50,(byte)0x32},
		{(byte)0x50,(byte)0x33},
		{(byte)0x50,(byte)0x34},
		{(byte)0x42,(byte)0x54},
		{(byte)0x42,(byte)0x55},
		{(byte)0x50,(byte)0x35},
		{(byte)0x47,(byte)0xE1},
		{(byte)0x47,(byte)0xE2},
		{(byte)0x47,(byte)0xE3},
		{(byte)0x47,(byte)0xE4},
		{(byte)0x47,(byte)0xE5},
		{(byte)0x47,(byte)0xE6},
		{(byte)0xC6},
		{(byte)0xEA}
	};

	private static String[] trackFields = new String[] {
		"TrackNumber",
		"TrackUID",
		"TrackType",
		"FlagEnabled",
		"FlagDefault",
		"FlagForced",
		"FlagLacing",
		"MinCache",
		"MaxCache",
		"DefaultDuration",
		"TrackTimecodeScale",
		"TrackOffset",
		"MaxBlockAdditionID",
		"Name",
		"Language",
		"CodecID",
		"CodecPrivate",
		"CodecName",
		"AttachmentLink",
		"CodecSettings",
		"CodecInfoURL",
		"CodecDownloadURL",
		"CodecDecodeAll",
		"TrackOverlay",
		"TrackTranslate",
		"TrackTranslateEditionUID",
		"TrackTranslateCodec",
		"TrackTranslateTrackID",
		"Video",
		"FlagInterlaced",
		"StereoMode",
		"PixelWidth",
		"PixelHeight",
		"PixelCropBottom",
		"PixelCropTop",
		"PixelCropLeft",
		"PixelCropRight",
		"DisplayWidth",
		"DisplayHeight",
		"DisplayUnit",
		"AspectRatioType",
		"ColourSpace",
		"GammaValue",
		"FrameRate ",
		"Audio",
		"SamplingFrequency",
		"OutputSamplingFrequency",
		"Channels",
		"ChannelPositions",
		"BitDepth",
		"void",
		"ContentEncodings",
		"ContentEncoding",
		"ContentEncodingOrder",
		"ContentEncodingScope",
		"ContentEncodingType",
		"ContentCompression",
		"ContentCompAlgo",
		"ContentCompSettings",
		"ContentEncryption",
		"ContentEncAlgo",
		"ContentEncKeyID",
		"ContentSignature",
		"ContentSigKeyID",
		"ContentSigAlgo",
		"ContentSigHashAlgo",
		"DivX_Unknown1",
		"DivX_Unknown2"
	};


	/**
	 * @exclude
	 */
	@Override
	public final byte[] getHeader(int id, byte[] data) {
		// Searches the whole array.
		return getHeader(id, data, 0, data.length);
	}
	
	/**
	 * @exclude
	 */
	@Override
	public final byte[] getHeader(int id, byte[] data, int offset, int end) {

		// st holds the match position (-1 for none); hl is the ID length, four for top-level IDs
		// and reset below for shorter ones.
		int st = -1, hl = 4;
		byte[] hea = null;
		switch(id) {
			case 0x0: case 0x1: case 0x2: case 0x3: case 0x4: case 0x5: case 0x6:
			case 0x7: case 0x8: case 0x9:
				st = DSJUtils.findBytes(data, offset, end, topLevelIds[id], 4);
				break;
			case TRACK_ENTRY:
				hl = 1;
				// id - TRACK_ENTRY is always 0 here, the only entry of trackEntryId.
				st = DSJUtils.findBytes(data, offset, end, trackEntryId[id - TRACK_ENTRY], 1);
				break;
			// TNUMBER + 16 is the two-byte CodecPrivate ID, so hl becomes 2.
			case 15166:
				st = DSJUtils.findBytes(data, offset, end, trackFieldIds[id - TNUMBER], trackFieldIds[id - TNUMBER].length);
				hl = trackFieldIds[id - TNUMBER].length;
				break;
			default:
		}
		// Ids without a case leave st at -1 and null is returned.
		if(st >= 0) {
			// p[0] is used as the payload length and p[1] as the width of the size field, so the
			// payload starts at st + hl + p[1].
			int[] p = DSJUtils.readEBML_int(data, st + hl);
			// skip a leading CRC-32 element
			if((data[st + hl + p[1]] & 0xFF) == 0xBF) {
				// Moving hl past the CRC element's ID byte, size field and body shifts the copy
				// start, and the length shrinks by the same amount. Example: st 10, hl 1, p {20,
				// 1}, crc {4, 1}: hl becomes 7, p[0] 14, and copying starts at 18 instead of 12.
				int[] crc = DSJUtils.readEBML_int(data, st + hl + p[1] + 1);
				hl += (1 + crc[0]) + crc[1];
				p[0] -= ((1 + crc[0]) + crc[1]);
			}
			// A size running past the array end makes arraycopy throw.
			hea = new byte[p[0]];
			System.arraycopy(data, st + hl + p[1], hea, 0, p[0]);
		}
		return hea;
	}

	/**
	 * @exclude
	 */
	@Override
	public final int getNextHeaderStart(int id, byte[] data, int offset, int end) {
		// Stays -1 for ids without a case.
		int ret = -1;

		switch(id) {
			case 0x0: case 0x1: case 0x2: case 0x3: case 0x4: case 0x5: case 0x6:
			case 0x7: case 0x8: case 0x9:
				ret = DSJUtils.findBytes(data, offset, end, topLevelIds[id], 4);
				break;
			case TRACK_ENTRY:
				ret = DSJUtils.findBytes(data, offset, end, trackEntryId[id - TRACK_ENTRY], 1);
				break;
			// TIMECODE + 3 to 7: block group, simple block, block, reference block and block
			// duration, all one-byte IDs.
			case 15053: case 15054: case 15055: case 15056: case 15057:
				ret = DSJUtils.findBytes(data, offset, end, clusterIds[id - TIMECODE], 1);
				break;
			default:
		}

		return ret;
	}

	/**
	 * @exclude
	 */
	@Override
	public final long parseLong(int level, byte[] data, int offset, int end, int type) {

		// cid is where the next element must start; part is the table's base code, so type - part
		// gives the wanted index.
		int cid = offset, tag = -1, part = 0;
		long rel = -1;

		int[] e;
		byte[] temp = null;

		byte[][] nid = null;

		// Only segment info (level 3) and track entries are walked; other levels return -1 at
		// once.
		switch(level) {
			case 3:
				nid = segmentInfoIds;
				part = 15020;
				break;
			case TRACK_ENTRY:
				nid = trackFieldIds;
				part = 15150;
				break;
			default:
				return -1;
		}

		for(int i = 0; i < nid.length; i++) {
			// A hit counts only if it starts exactly at cid; an ID pattern found later in the data
			// is ignored and the next table entry is tried.
			tag = DSJUtils.findBytes(data, cid, end, nid[i], nid[i].length);
			if(tag == cid) {
				e = DSJUtils.readEBML_int(data, tag + nid[i].length);
				try {
					// Master payloads are copied and walked recursively with the same table; any
					// nested result other than -1 is returned, so a stored value of -1 looks like
					// no match.
					if(isMasterElement(part + i)) {
						temp = new byte[e[0]];
						System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);

						if(type < 0)
							parseLong(level, temp, 0, temp.length, -1);
						else if((rel = parseLong(level, temp, 0, temp.length, type)) != -1)
							return rel;
					}

					// Only payloads of five to eight bytes are read here; shorter integers are
					// left to parseInt. An eight-byte MKV_DATE_UTC (type 15031) is returned this
					// way.
					if(e[0] > 4 && e[0] <= 8) {
						long lg = DSJUtils.readLong(data, tag + nid[i].length + e[1], e[0]);
						if(type - part == i)
							return lg;
					}
					// Step past ID, size field and payload to the next sibling.
					cid = tag + nid[i].length + e[0] + e[1];
					if(i == nid.length - 1 && cid < data.length)
						i = 0;
					// With a wanted type each matched element restarts the ID search at index 0,
					// so siblings may come in any order; in dump mode the scan goes on from the
					// next index.
					if(type >= 0)
						i = -1;
				} catch(Exception ex) {
					// Any exception ends the search with -1.
					ex.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}

	

	/**
	 * @exclude
	 */
	@Override
	public final float parseFloat(int level, byte[] data, int offset, int end, int type) {

		int l = 0, cid = offset, tag = -1, part = 0;
		float rel = -1;
		int[] e;
		byte[] temp = null;

		byte[][] nid = null;
		String[] sid = null;


		switch(level) {
			case 3:
				nid = segmentInfoIds;
				sid = segmentInfo;
				part = 15020;
				break;
			case TRACK_ENTRY:
				nid = trackFieldIds;
				sid = trackFields;
				part = 15150;
				break;
			default:
				// Levels without a float table go through parseInt and reinterpret its 32 bits; a
				// -1 from parseInt becomes a NaN.
				return Float.intBitsToFloat(parseInt(level, data, offset, end, type));
		}

		for(int i = 0; i < nid.length; i++) {
			tag = DSJUtils.findBytes(data, cid, end, nid[i], nid[i].length);
			if(tag == cid) {
				e = DSJUtils.readEBML_int(data, tag + nid[i].length);
				try {
					if(isMasterElement(part + i)) {
						temp = new byte[e[0]];
						System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);
						if(type < 0)
							parseFloat(level, temp, 0, temp.length, -1);
						else if((rel = parseFloat(level, temp, 0, temp.length, type)) != -1)
							return rel;
					}

					// Only IDs isFloatElement lists are decoded: up to four bytes as a float bit
					// pattern, five to eight as a double narrowed to float. Type 15027 at level 3,
					// for example, returns the duration.
					if(isFloatElement(i + part)) {

						if(e[0] <= 4) {
							l = DSJUtils.readInt(data, tag + nid[i].length + e[1], e[0]);
							if(type - part == i)
								return Float.intBitsToFloat(l);
							if(type < 0)
								DSJUtils.logln(""+ sid[i] + ": " + l + " ["+ DSJUtils.hex(l) +"]");

						} else if(e[0] > 4 && e[0] <= 8) {
							// Errors reading a double are swallowed so the walk goes on.
							try {
								double dbl = DSJUtils.readDouble(data, tag + nid[i].length + e[1]);
								if(type - part == i)
									return new Double(dbl).floatValue();
								if(type < 0)
									DSJUtils.logln("" + sid[i] + ": " + dbl);
							} catch(Exception ex) {
							}
						}
					}
					cid = tag + nid[i].length + e[0] + e[1];
					// Setting i to -1 makes the increment restart the scan at index 0.
					if(i == nid.length - 1 && cid < data.length)
						i = -1;

					if(type >= 0)
						i = -1;

				} catch(Exception ex) {
					ex.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * @exclude
	 */
	@Override
	public final String parseString(int level, byte[] data, int offset, int end, int type) {

		int cid = offset, tag = -1, part = 0;
		String rel;

		int[] e;
		byte[] temp = null;

		byte[][] nid = null;
		String[] sid = null;

		// Only levels 0, 3 and track entries have string tables; others return null.
		switch(level) {
			case 0x0:
				nid = ebmlHeaderIds;
				sid = ebmlHeader;
				part = LEVEL0;
				break;
			case 3:
				nid = segmentInfoIds;
				sid = segmentInfo;
				part = LEVEL1;
				break;
			case TRACK_ENTRY:
				nid = trackFieldIds;
				sid = trackFields;
				part = TNUMBER;
				break;
			default:
				return null;
		}

		for(int i = 0; i < nid.length; i++) {
			tag = DSJUtils.findBytes(data, cid, end, nid[i], nid[i].length);
			if(tag == cid) {
				e = DSJUtils.readEBML_int(data, tag + nid[i].length);
				try {
					if(isMasterElement(part + i)) {
						temp = new byte[e[0]];
						System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);
						if(type < 0)
							parseString(level, temp, 0, temp.length, -1);
						else if((rel = parseString(level, temp, 0, temp.length, type)) != null)
							return rel;
					}
					// Every matched payload becomes a trimmed String in the platform default
					// charset, textual or not, because the dump logs each field as text.
					temp = new byte[e[0]];
					System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);
					String pStr = new String(temp).trim();
					// Other indices are logged in dump mode and skipped; the wanted index returns
					// its text.
					if(type - part != i) {
						if(type < 0)
							DSJUtils.logln(""+ sid[i] + ": " + pStr);
						cid = tag + nid[i].length + e[0] + e[1];
						if(i == nid.length - 1 && cid < data.length)
							i = -1;
						if(type >= 0)
							i = -1;
					}
					else return pStr;
				} catch(Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}


	/**
	 * @exclude
	 */
	@Override
	public final Object parseObject(int level, byte[] data, int offset, int end, int type) {

		int cid = offset, tag = -1, part = 0;
		Object rel;

		int[] e;
		byte[] temp = null;

		byte[][] nid = null;


		switch( level) {
			case 3:
				nid = segmentInfoIds;
				part = LEVEL1;
				break;
			case TRACK_ENTRY:
				nid = trackFieldIds;
				part = TNUMBER;
				break;
			default:
				return null;
		}

		for(int i = 0; i < nid.length; i++) {
			tag = DSJUtils.findBytes(data, cid, end, nid[i], nid[i].length);
			if(tag == cid) {
				e = DSJUtils.readEBML_int(data, tag + nid[i].length);
				try {
					if(isMasterElement(part + i)) {
						temp = new byte[e[0]];
						System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);
						if(type < 0)
							parseObject(level, temp, 0, temp.length, -1);
						else if((rel = parseObject(level, temp, 0, temp.length, type)) != null)
							return rel;
					}
					// Other elements are skipped undecoded; the wanted one comes back as a fresh
					// copy of its payload bytes, such as the CodecPrivate data for type 15166.
					if(type - part != i) {
						cid = tag + nid[i].length + e[0] + e[1];
						if(i == nid.length - 1 && cid < data.length)
							i = -1;
						if(type >= 0)
							i = -1;
					}
					else {
						temp = new byte[e[0]];
						System.arraycopy(data, tag + nid[i].length + e[1], temp, 0, e[0]);
						return temp;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}



	/**
	 * @exclude
	 */
	@Override
	public final int parseInt(int level, byte[] data, int offset, int end, int type) {

		// st is used only for PROBLEVEL and cid only by the track entry walk.
		int l = 0, cid = -1, tag = -1, st = offset;
		int[] e;
		byte[] temp = null;

		// PROBLEVEL reads the size right after the element's first four bytes, which fits the
		// four-byte top-level IDs.
		if(type == PROBLEVEL) {
			st = getNextHeaderStart(level, data, offset, end);
			if(st >= 0) {
				e = DSJUtils.readEBML_int(data, st + 4);
				return e[0];
			}
			return -1;
		}

		switch(level) {
			case 0x0:
				// Unlike the anchored walks, each header ID is searched anywhere in [offset, end),
				// so the first occurrence wins and order does not matter.
				l:
					for(int i = 0; i < ebmlHeaderIds.length; i++) {
						if((tag = DSJUtils.findBytes(data, offset, end, ebmlHeaderIds[i], 2)) >= 0) {
							e = DSJUtils.readEBML_int(data, tag + 2);
							try {
								// Any exception leaves the loop through break l and the method
								// returns -1.
								l = DSJUtils.readInt(data, tag + 2 + e[1], e[0]);
								if(type - LEVEL0 == i)
									return l;
								else if(type < 0) {
									// MKV_DOCTYPE is text, so its line comes from parseString with
									// type LEVEL0 + 4.
									if(isString[i] == 0)
										DSJUtils.logln(""+ ebmlHeader[i] + ": " + l);
									else if(isString[i] == 1)
										DSJUtils.logln(""+ ebmlHeader[i] + ": " + parseString(level, data, offset, end, LEVEL0 + i));
								}
							} catch(Exception ex) {
								break l;
							}
						}
					}
				break;
			case 0x2:
				l:
					for(int i = 0; i < seekIds.length; i++) {
						if((tag = DSJUtils.findBytes(data, offset, end, seekIds[i], seekIds[i].length)) >= 0) {
							e = DSJUtils.readEBML_int(data, tag + seekIds[i].length);
							// 15010 is MKV_SEEK, whose payload is searched recursively for the
							// seek ID and position.
							if(isMasterElement(i + 15010)) {
								temp = new byte[e[0]];
								System.arraycopy(data, tag + seekIds[i].length + e[1], temp, 0, e[0]);
								if(type < 0)
									parseInt(level, temp, 0, temp.length, -1);
								else if((l = parseInt(level, temp, 0, temp.length, type)) != -1)
									return l;
							}
							try {
								// The constant 2 equals the length of every seekIds entry.
								l = DSJUtils.readInt(data, tag + 2 + e[1], e[0]);
								if(type - 15010 == i)
									return l;
								else if(type < 0)
									DSJUtils.logln(""+ seek[i] + ": " + l);
							} catch(Exception ex) {
								break l;
							}
						}
					}
				break;
			case 0x3:
				l:
					for(int i = 0; i < segmentInfoIds.length; i++) {
						if((tag = DSJUtils.findBytes(data, offset, end, segmentInfoIds[i], segmentInfoIds[i].length)) >= 0) {
							e = DSJUtils.readEBML_int(data, tag + segmentInfoIds[i].length);
							try {
								l = DSJUtils.readInt(data, tag + segmentInfoIds[i].length + e[1], e[0]);
								if(type - 15020 == i)
									return l;
								else if(type < 0) {
									// Each decoder is started at tag, so its anchored walk begins
									// at this element.
									if(segmentInfoType[i] == 0)
										DSJUtils.logln(""+ segmentInfo[i] + ": " + l);
									if(segmentInfoType[i] == 3)
										DSJUtils.logln(""+ segmentInfo[i] + ": " + parseFloat(level, data, tag, end, i + 15020));
									else if(segmentInfoType[i] == 1)
										DSJUtils.logln(""+ segmentInfo[i] + ": " + parseString(level, data, tag, end, i + 15020));
									else if(segmentInfoType[i] == 4) {
										// lt is divided by 1,000,000 and a fixed millisecond
										// offset is added; Date takes the sum as milliseconds
										// since the Unix epoch. Example: lt 2,000,000,000 gives
										// 2000 plus the offset.
										long lt = parseLong(level, data, tag, end, i + 15020);
										DSJUtils.logln(
											""
											+ segmentInfo[i] + ": " +
											new Date(
												(((lt / 1000000l)) + 978307200000l))
											.toString());
									}
								}
							} catch(Exception ex) {
								break l;
							}
						}
					}
				break;
			case 0x4:
				l:
					for(int i = 0; i < clusterIds.length; i++) {
						if((tag = DSJUtils.findBytes(data, offset, end, clusterIds[i], clusterIds[i].length)) >= 0) {
							e = DSJUtils.readEBML_int(data, tag + clusterIds[i].length);
							try {
								l = DSJUtils.readInt(data, tag + clusterIds[i].length + e[1], e[0]);
								if(type - TIMECODE == i)
									return l;
								else if(type < 0) DSJUtils.logln(""+ cluster[i] + ": " + l + " ["+ DSJUtils.hex(l) +"]");
							} catch(Exception ex) {
								break l;
							}
						}
					}
				break;
			case 0x6:
				l:
					for(int i = 0; i < cueIds.length; i++) {
						if((tag = DSJUtils.findBytes(data, offset, end, cueIds[i], cueIds[i].length)) >= 0) {
							e = DSJUtils.readEBML_int(data, tag + cueIds[i].length);
							// 15035, 15037 and 15042 are CuePoint, CueTrackPositions and
							// CueReference, searched recursively.
							if(isMasterElement(i + 15035)) {
								temp = new byte[e[0]];
								System.arraycopy(data, tag + cueIds[i].length + e[1], temp, 0, e[0]);
								if(type < 0)
									parseInt(level, temp, 0, temp.length, -1);
								else if((l = parseInt(level, temp, 0, temp.length, type)) != -1)
									return l;
							}
							try {
								l = DSJUtils.readInt(data, tag + cueIds[i].length + e[1], e[0]);
								if(type - 15035 == i)
									return l;
								else if(type < 0)
									DSJUtils.logln(""+ cues[i] + ": " + l);
							} catch(Exception ex) {
								break l;
							}
						}
					}
				break;
			case TRACK_ENTRY:
				l:
				{
					// cy counts restarts of the field list; no restart happens once it reaches
					// trackFieldIds.length.
					int cy = 0;
					// set once the field list has been restarted
					int wrapped = 0;
					cid = offset;
					for(int i = 0; i < trackFieldIds.length; i++) {
						// As in the other walks, a field counts only when it starts exactly at
						// cid.
						tag = DSJUtils.findBytes(data, cid, end, trackFieldIds[i], trackFieldIds[i].length);
						if(tag == cid) {
							e = DSJUtils.readEBML_int(data, tag + trackFieldIds[i].length);
							try {
								if(isMasterElement(i + 15150)) {
									temp = new byte[e[0]];
									System.arraycopy(data, tag + trackFieldIds[i].length + e[1], temp, 0, e[0]);
									if(type < 0)
										parseInt(level, temp, 0, temp.length, -1);
									else if((l = parseInt(level, temp, 0, temp.length, type)) != -1)
										return l;
								}
								// Up to four bytes are read as int; five to eight as long cast to
								// int, which keeps only the low 32 bits.
								if(e[0] <= 4) {
									l = DSJUtils.readInt(data, tag + trackFieldIds[i].length + e[1], e[0]);
									if(type - 15150 == i)
										return l;
									else if(type < 0) {
										// Float fields are re-read through parseFloat from tag
										// with data.length as end.
										if(isFloatElement(i + 15150))
											DSJUtils.logln(""+ trackFields[i] + ": " + parseFloat(level, data, tag, data.length, i + 15150));
										else DSJUtils.logln(""+ trackFields[i] + ": " + l);
									}
								} else if(e[0] > 4 && e[0] <= 8) {
									try {
										long lg = DSJUtils.readLong(data, tag + trackFieldIds[i].length + e[1], e[0]);
										if(type - 15150 == i)
											return (int)lg;
										else if(type < 0) {
											if(isFloatElement(i + 15150))
												DSJUtils.logln(""+ trackFields[i] + ": " + parseFloat(level, data, tag, data.length, i + 15150));
											else DSJUtils.logln(""+ trackFields[i] + ": " + lg);
										}
									} catch(Exception ex) {
									}
								}
								cid = tag + trackFieldIds[i].length + e[0] + e[1];
								// A match on the last entry with bytes left restarts the list and
								// counts the restart.
								if(i == trackFieldIds.length - 1 && cid < data.length && cy < trackFieldIds.length) {
									cy++;
									i = -1;
									wrapped = 1;
								}
								// A wanted type restarts the list after every match, as in the
								// other walks.
								if(type >= 0 && cy < trackFieldIds.length) {
									i = -1;
								}

							} catch(Exception ex) {
								ex.printStackTrace();
								break l;
							}
						} else if(wrapped == 0 && i == trackFieldIds.length - 1 && cid < data.length - 1) {
							// If nothing matched at cid and no restart has happened yet, the list
							// is tried once more while at least two bytes remain; a further miss
							// ends the walk.
							i = -1;
							cy++;
							wrapped = 1;
						}
					}
				}
				break;
			default:
		}
		return -1;
	}

	/**
	 * Type codes whose payload is a list of child elements: TRACK_ENTRY, MKV_SEEK, three cue
	 * entries, and seven track fields such as Video (15178), Audio (15194) and ContentEncodings
	 * (15201).
	 */
	private final static boolean isMasterElement(int id) {
		switch(id) {
			case TRACK_ENTRY: case 15174: case 15178: case 15194: case 15010: case 15035:
			case 15037: case 15042: case 15201: case 15202: case 15206: case 15209:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Type codes decoded as floating point: MKV_DURATION (15027) and the track fields
	 * TrackTimecodeScale (15160), FrameRate (15193), SamplingFrequency (15195) and
	 * OutputSamplingFrequency (15196).
	 */
	private final static boolean isFloatElement(int id) {
		switch(id) {
			case 15160: case 15193: case 15195: case 15196: case 15027:
				return true;
			default:
				return false;
		}
	}
}
