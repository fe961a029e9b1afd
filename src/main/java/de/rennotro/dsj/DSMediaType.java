package de.rennotro.dsj;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class DSMediaType {

	/** Major types:
	 * 0: Video 
	 * 1: Audio
	 * 2: Stream
	 * 3: interleaved
	 * 4: Line21
	 * 5: Midi
	 * 6: Analog Video
	 * 7: Analog Audio
	 * 8: Timecode
	 * 9: Text */
	public static final int MT_VIDEO = 0;
	public static final int MT_AUDIO = 1;
	public static final int MT_STREAM = 2;
	public static final int MT_INTERLEAVED = 3;
	public static final int MT_LINE21 = 4;
	public static final int MT_MIDI = 5;
	public static final int MT_ANALOG_VIDEO = 6;
	public static final int MT_ANALOG_AUDIO = 7;
	public static final int MT_TIMECODE = 8;
	public static final int MT_TEXT = 9;
	
	public static final int SST_ASF = 0x14;
	public static final int SST_AVI = 0x15;
	public static final int SST_MPEG1_SYSTEM = 0x28;
	public static final int SST_MPEG_PS = 0x7c;
	public static final int SST_MPEG_TS = 0x7d;
	public static final int SST_DV = 0x10;
	public static final int SST_FLV = 0x0400;
	public static final int SST_MKV = 0x0401;
	public static final int SST_WEBM = 0x0402;
	public static final int SST_MP4 = 0x0406;
	/**
	 * This is 0x406 + 10 = 0x410, or 1040.
	 */
	public static final int SST_HIK = SST_MP4 + 10;
	
	public static final int SST_WAVE = 0x64;
	
	/** VideoInfo Sub types:
	 * 0: RGB4
	 * 1: RGB8
	 * 2: RGB565
	 * 3: RGB555
	 * 4: RGB24
	 * 5: RGB32
	 * 6: ARGB32
	 * 7: AYUV
	 * 8: UYVY
	 * 9: Y411
	 * 10: Y41P
	 * 11: Y211
	 * 12: YUY2
	 * 13: YVYU
	 * 14: YUYV
	 * 15: DVSL
	 * 16: DVSD
	 * 17: DVHD
	 * 30: I420
	 * 40: MPEG1System
	 * 41: MPEG1VideoCD
	 * 42: MPEG1Packet
	 * 43: MPEG1Payload
	 * 44: MPEG1Video
	 * 45: MPEG1Audio
	 * 46: MPEG1AudioPayload
	 * 120: FORMAT_MPEG2Video
	 * 121: ATSC_si
	 * 122: DVB_si
	 * 124: MPEG2_PROGRAM
	 * 125: MPEG2_TRANSPORT
	 * 126: MPEG2_SECTIONS
	 * 127: MPEG2_PES
	 * 250: OGG/video-Stream
	 * 251: Theora FourCC
	 * 265: Real Video
	 * -2: QuickTime */
	
	public static final int VST_RGB4 = 0;
	public static final int VST_RGB8 = 1;
	public static final int VST_RGB565 = 2;
	public static final int VST_RGB555 = 3;
	public static final int VST_RGB24 = 4;
	public static final int VST_RGB32 = 5;
	public static final int VST_ARGB32 = 6;
	public static final int VST_AYUV = 7;
	public static final int VST_UYVY = 8;
	public static final int VST_Y411 = 9;
	public static final int VST_Y41P = 10;
	public static final int VST_Y211 = 11;
	public static final int VST_YUY2 = 12;
	public static final int VST_YVYU = 13;
	public static final int VST_YUYV = 14;
	public static final int VST_DVSL = 15;
	public static final int VST_DVSD = 16;
	public static final int VST_DVHD = 17;
	public static final int VST_DV25 = 18;
	public static final int VST_DV50 = 19;
	public static final int VST_DVH1 = 20;
	public static final int VST_I420 = 30;
	/**
	 * VST_MPEG1 equals MPEG1Video (44), and VST_MPEG2 equals VST_MPEG2_VIDEO (60).
	 */
	public static final int VST_MPEG1 = 44;
	public static final int VST_MPEG2 = 60;
	
	public static final int VST_MPEG1System = 40;
	public static final int VST_MPEG1VideoCD = 41;
	public static final int VST_MPEG1Packet = 42;
	public static final int MPEG1Payload = 43;
	public static final int MPEG1Video = 44;
	public static final int MPEG1Audio = 45;
	public static final int MPEG1AudioPayload = 46;
	
	public static final int VST_MPEG2_VIDEO = 60;
	public static final int VST_IMP2 = 844123465;
	public static final int VST_FORMAT_MPEG2Video = 120;
	public static final int ATSC_SI = 121;
	public static final int DVB_SI = 122;
	public static final int VST_MPEG2_PROGRAM = 124;
	public static final int VST_MPEG2_TRANSPORT = 125;
	public static final int VST_MPEG2_SECTIONS = 126;
	public static final int VST_MPEG2_PES = 127;
	
	public static final int VST_MP4V = 130;
	
	public static final int VST_ASF = 149;
	
	public static final int VST_OGG = 250;
	public static final int VST_THEORA = 251;
	public static final int VST_3IVX = 260;
	public static final int VST_RV40 = 0x109;
	public static final int VST_XVIDMKV = 0x10a;
	public static final int VST_FLV = 0x10b;
	
	public static final int VST_VP8 = 0x30385056;
	
	public static final int QTV = -2;

	/** AudioInfo Sub types:
	 * 100: PCM
	 * 62: MP2A
	 * 80: MPEG1AudioPayload
	 * 85: MP3
	 * 49: GSM
	 * 104: MPEG AUDIO
	 * 108: IEEE_FLOAT
	 * 109: AC3
	 * 110: AC3/SPDIF
	 * 112: SPDIF */
	
	public static final int AST_PCM = 100;
	public static final int AST_MP2A = 62;
	public static final int AST_MPEG1_AUDIO_PAYLOAD = 80;
	public static final int AST_MP3 = 85;
	public static final int AST_GSM = 49;
	public static final int AST_MPEG1Packet = 102;
	public static final int AST_MPEG1Payload = 103;
	public static final int AST_MPEG2_AUDIO = 104;
	public static final int AST_DVD_LPCM_AUDIO = 105;
	public static final int AST_DRM_Audio = 107;
	public static final int AST_IEEE_FLOAT = 108;
	public static final int AST_DOLBY_AC3 = 109;
	public static final int AST_DOLBY_AC3_SPDIF = 110;
	public static final int AST_RAW_SPORT = 111;
	public static final int AST_SPDIF_TAG_241h = 112;
	
	/**
	 * These are the same values as AST_MPEG1Payload (103) and AST_MPEG2_AUDIO (104).
	 */
	public static final int AST_MPEG1 = 103;
	public static final int AST_WF_MPEG1 = 46;
	public static final int AST_MPEG2 = 104;
	public static final int AST_AAC = 255;
	public static final int AST_MP4A = 256;
	
	
	public static final int AST_AMR = 1919770995;
	public static final int AST_ASF = 149;
	public static final int AST_REAL = 270;
	public static final int AST_AC3 = 8192;
	public static final int AST_VORBIS = -1926246133;
	public static final int AST_VORBIS_ENC = -1979357524;
	public static final int AST_VORBIS_LEAD = -841178411;
	
	public static final int QTA = -2;
	
	/** FormatInfo types:
	 * 0: VIDEOINFO
	 * 1: VIDEOINFO2
	 * 2: MPEG_VIDEOINFO
	 * 3: MPEG2_VIDEOINFO
	 * 0: WAVEFORMAT
	 * 2: MPEG1WAVEFORMAT
	 * 5: NONE
	 * 
	 * 150: WMFORMAT_MPEG2Video
	 * 151: WMFORMAT_Script
	 * 152: WMFORMAT_VideoInfo
	 * 153: WMFORMAT_WaveFormatEx
	 * 154: WMFORMAT_WebStream */

	public static final int VIDEO_INFO = 0;
	public static final int VIDEO_INFO2 = 1;
	public static final int MPEG_VIDEO_INFO = 2;
	public static final int MPEG2_VIDEO_INFO = 3;
	
	/**
	 * These values overlap the video format types (0 and 2), so a format type has meaning only
	 * together with its major type.
	 */
	public static final int WAVEFORMAT = 0;
	public static final int MPEG1WAVEFORMAT = 2;
	
	public static final int VORBISFORMAT = -1284632449;

	
	public static final int NONE = 5;

	public static final int WMFORMAT_MPEG2Video = 150;
	public static final int WMFORMAT_Script = 151;
	public static final int WMFORMAT_VideoInfo = 152;
	public static final int WMFORMAT_WaveFormatEx = 153;
	public static final int WMFORMAT_WebStream = 154;
	
	public static final int WMMEDIASUBTYPE_ACELPnet = 155;
	public static final int WMMEDIASUBTYPE_Base = 156;
	public static final int WMMEDIASUBTYPE_DRM = 157;
	public static final int WMMEDIASUBTYPE_MP3 = 158;
	public static final int WMMEDIASUBTYPE_MP43 = 159;
	public static final int WMMEDIASUBTYPE_MP4S = 160;
	/**
	 * These are derived from MP4S, giving 161 to 165; PCM at 166 continues the run.
	 */
	public static final int WMMEDIASUBTYPE_M4S2 = WMMEDIASUBTYPE_MP4S + 1;
	public static final int WMMEDIASUBTYPE_P422 = WMMEDIASUBTYPE_MP4S + 2;
	public static final int WMMEDIASUBTYPE_MPEG2_VIDEO = WMMEDIASUBTYPE_MP4S + 3;
	public static final int WMMEDIASUBTYPE_MSS1 = WMMEDIASUBTYPE_MP4S + 4;
	public static final int WMMEDIASUBTYPE_MSS2 = WMMEDIASUBTYPE_MP4S + 5;
	public static final int WMMEDIASUBTYPE_PCM = 166;
	public static final int WMMEDIASUBTYPE_WebStream = 167;
	public static final int WMMEDIASUBTYPE_WMAudio_Lossless = 168;
	public static final int WMMEDIASUBTYPE_WMAudioV2 = 169;
	public static final int WMMEDIASUBTYPE_WMAudioV7 = 170;
	public static final int WMMEDIASUBTYPE_WMAudioV8 = 171;
	public static final int WMMEDIASUBTYPE_WMAudioV9 = 172;
	public static final int WMMEDIASUBTYPE_WMSP1 = 173;
	public static final int WMMEDIASUBTYPE_WMV1 = 174;
	/**
	 * These run from 175 to 179, directly below WMMEDIATYPE_Audio at 180.
	 */
	public static final int WMMEDIASUBTYPE_WMV2 = WMMEDIASUBTYPE_WMV1 + 1;
	public static final int WMMEDIASUBTYPE_WMV3 = WMMEDIASUBTYPE_WMV1 + 2;
	public static final int WMMEDIASUBTYPE_WMVA = WMMEDIASUBTYPE_WMV1 + 3;
	public static final int WMMEDIASUBTYPE_WMVP = WMMEDIASUBTYPE_WMV1 + 4;
	public static final int WMMEDIASUBTYPE_WVP2 = WMMEDIASUBTYPE_WMV1 + 5;
	
	public static final int WMMEDIATYPE_Audio = 180;
	public static final int WMMEDIATYPE_FileTransfer = 181;
	public static final int WMMEDIATYPE_Image = 182;
	public static final int WMMEDIATYPE_Script = 183;
	public static final int WMMEDIATYPE_Text = 184;
	public static final int WMMEDIATYPE_Video = 185;
	
	public static final int WMSCRIPTTYPE_TwoStrings = 186;

	public static final int GUID_NULL = -1;
	
	public static final int VX_BIT_ERROR_RATE = 8;
	public static final int VX_INTERLACE = 9;
	public static final int VX_COPY_PROTECT = 10;
	public static final int VX_ASPECT_X = 11;
	public static final int VX_ASPECT_Y = 12;
	public static final int VX_CTRL = 13;
	public static final int VX_PROFILE = 14;
	public static final int VX_LEVEL = 15;
	public static final int VX_FLAGS = 16;
	
	public static final int AX_FORMAT_TAG = 18;
	public static final int AX_BLOCK_ALIGN = 23;
	public static final int AX_CH_MASK = 24;
	public static final int AX_SUBFORMAT = 25;
	public static final int AX_SPB = 26;
	public static final int AX_VBPS = 27;
	
	
	/**
	 * The 34 slots are indexed by the VX_ and AX_ constants. Names exist only up to index 27, and
	 * dump reads below 27.
	 */
	private int[] extendedFields = new int[34];
	private String[] extendedFieldNames = new String[]{"", "", "", "", "", "", "", "", 
														"BitErrorRate", "Interlace", "Copy Protection", "AspectX", 
														"AspectY", "ControlFlags", "Profile", "Level", 
														"Flags", "", "FormatTag", "", "",
														"", "", "BlockAlign", "ChannelMask",
														"SubFormat", "SamplesPerBlock", "ValidBitsPerSample"};

	String majorTypeString, subTypeString;
	
	private String formatTypeString, subTypeGuid;
	
	int majorType, subType, formatType;
	int width, height, frameTime, numChannels;
	/**
	 * Only bitRate starts at -1; sampleRate and bitDepth start at 0. frameRate starts at 25, which
	 * setFrameTime treats as unset.
	 */
	int sampleRate, bitDepth, bitRate = -1;
	private int dataSize = -1;
	
	private int formatBlockSize, flags, imageSize;
	float frameRate = 25;
	private byte[] formatBlock;
	
	/**
	 * Creates an "empty" media type.
	 */
	public DSMediaType() {}
	
	public DSMediaType(int majorType, int subType, int formatType) {
		this.majorType = majorType;
		this.subType = subType;
		this.formatType = formatType;
		majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
		subTypeString = DSEnvironment.getSubTypeName(subType, majorType);
		formatTypeString = DSEnvironment.getFormatStructName(majorType, formatType);
	}
	
	/**
	 * The copy keeps the same type triple. Extended fields, the sub type GUID and imageSize are
	 * not carried over.
	 */
	public DSMediaType copy() {
		DSMediaType n = new DSMediaType(majorType, subType, formatType);
		
		if(majorType != MT_AUDIO) {
			n.setWidth(width);
			n.setHeight(height);
			n.setBitRate(getBitRate());
			// A video bit depth of 0 becomes 24. Audio keeps the raw field, without getBitDepth's
			// AAC substitute.
			n.setBitDepth(bitDepth == 0 ? 24 : bitDepth);
			
		} else {
			n.setNumChannels(numChannels);
			n.setSampleRate(sampleRate);
			n.setBitRate(getBitRate());
			n.setBitDepth(bitDepth);	
		}
		
		// setFrameTime runs first because it may overwrite frameRate: the new object starts at 25,
		// which setFrameTime treats as unset. setFrameRate then restores the source rate.
		n.setFrameTime(frameTime);
		n.setFrameRate(frameRate);
		n.setDataSize(dataSize);
		n.setFlags(flags);
		try {
			// getFormatBlock never returns null, so the copy gets its own array. With no source
			// block nothing is set on the copy, and its block size stays 0.
			byte[] b = new byte[getFormatBlock().length];
			System.arraycopy(getFormatBlock(), 0, b, 0, getFormatBlock().length);
			if(formatBlock != null) n.setFormatBlock(b);
		} catch(Exception e) {}
		
		return n;
	}
	
	void setSubTypeGUID(String subTp) {
		subTypeGuid = subTp;
	}
	
	/**
	 * Compares with given media type by comparing all fields corresponding to the given mode.
	 * @param t another fully specified media type
	 * @param checkDepth: 0: standard, 1: medium, 2: all
	 */
	public boolean compare(DSMediaType t, int checkDepth) {
		// t must not be null. Video compares size, depth and frame time; audio compares channels,
		// sample rate, bit rate and depth.
		if((majorType != t.majorType) || (subType != t.subType) || (formatType != t.formatType)) return false;
		if(majorType != MT_AUDIO) {
			if(t.getWidth() != getWidth()) return false;
			if(t.getHeight() != getHeight()) return false;
			if(t.getBitDepth() != getBitDepth()) return false;
			if(t.getFrameTime() != getFrameTime()) return false;
		} else {
			if(t.getNumChannels() != getNumChannels()) return false;
			if(t.getSampleRate() != getSampleRate()) return false;
			if(t.getBitRate() != getBitRate()) return false;
			if(t.getBitDepth() != getBitDepth()) return false;
		}
		
		// Any depth other than 0 also compares frame rate by exact float equality, then data size
		// and flags.
		if(checkDepth == 0) return true;
		
		if(t.getFrameRate() != getFrameRate()) return false;
		if(t.getDataSize() != getDataSize()) return false;
		if(t.getFlags() != getFlags()) return false;		
		if(checkDepth == 1) return true;
		
		return true;
	}
	
	/**
	 * Creates an audio DSMediaType from a comma separated description. Each part is expected to start
	 * with an integer value followed by a space and a unit (hz, bits, ch, bps).
	 * @param s description, e.g. "44100 hz, 16 bits, 2 ch"
	 * @return
	 */
	static DSMediaType parse(String s) {
		// Parts are matched by unit in the order hz, bits, ch, bps, and the number must come
		// before the first space of the trimmed part. A part with no space or a non-numeric value
		// throws and is skipped, so "44100hz" leaves the sample rate at 0.
		String[] d = s.split(",");
		DSMediaType t = new DSMediaType(MT_AUDIO, 0, 0);
		
		for(int i = 0; i < d.length; i++) {
			try {
				if(d[i].toLowerCase().indexOf("hz") != -1) t.setSampleRate(Integer.valueOf(d[i].trim().substring(0, d[i].trim().indexOf(" ")).trim()));
				else if(d[i].toLowerCase().indexOf("bits") != -1) t.setSampleSize(Integer.valueOf(d[i].trim().substring(0, d[i].trim().indexOf(" ")).trim()));
				else if(d[i].toLowerCase().indexOf("ch") != -1) t.setNumChannels(Integer.valueOf(d[i].trim().substring(0, d[i].trim().indexOf(" ")).trim()));
				else if(d[i].toLowerCase().indexOf("bps") != -1) t.setBitRate(Integer.valueOf(d[i].trim().substring(0, d[i].trim().indexOf(" ")).trim()));
			} catch(Exception e) {}
		}
		
		return t;
	}
	
	/**
	 *	Returns the major type as human readable string.
	 */
	public String getMajorTypeString() {
		return majorTypeString;
	}
	
	/**
	 * Returns the subtype as human readable string.
	 */
	public String getSubTypeString() {
		// Audio sub types 3 to 79 are legacy codes: the name comes from getAudioFormatName, and
		// getSubType maps the code to a WAVE id. AST_GSM (49) and AST_MP2A (62) fall in that
		// range; AST_PCM (100) and AST_MP3 (85) do not.
		if(majorType == MT_AUDIO && subType > 2 && subType < 80) return DSEnvironment.getWaveFormatName(subType);
		return subTypeString;
	}
	
	public int getMajorType() {
		return majorType;
	}
	
	/**
	 * Returns the subtype.<br>
	 * Note that legacy codes for common audio types are translated into WAVE id's 
	 * @return the sub type
	 */
	public int getSubType() {
		return majorType == MT_AUDIO && subType > 2 && subType < 80 ? DSEnvironment.mapLegacySubType(subType) : subType;
	}
	
	public int getFormatType() {
		return formatType;
	}
	
	public void setMajorType(int type) {
		// Only the major type name is refreshed. The sub type and format names, looked up with the
		// old major type, stay until setSubType or setFormatType is called.
		majorType = type;
		majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
	}
	
	public void setSubType(int subType) {
		this.subType = subType;
		subTypeString = DSEnvironment.getSubTypeName(this.subType, majorType);
	}
	
	public void setFormatType(int type) {
		formatType = type;
		formatTypeString =	DSEnvironment.getFormatStructName(majorType, formatType);
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getBitDepth() {
		return majorType == MT_AUDIO && subType == AST_AAC && bitDepth < 0 ? 16: bitDepth;
	}

	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}
	
	/**
	 * Same as {@link DSMediaType#getBitDepth()} for audio format, no relation for video.
	 * @return
	 */
	public int getSampleSize() {
		return bitDepth;
	}
	
	/**
	 * Same as {@link DSMediaType#setBitDepth(int)} for audio format, no relation for video.
	 */
	public void setSampleSize(int sizeInBits) {
		bitDepth = sizeInBits;
	}

	/**
	 * @return bitrate in bps
	 */
	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
		// frameTime is derived only if not yet set: 25 fps gives 40 ms. A rate of 0 makes 1000f /
		// 0 infinite, and the int cast turns that into Integer.MAX_VALUE.
		if(getMajorType() != MT_AUDIO && frameTime <= 0) frameTime = (int)(1000f / frameRate);
	}

	public int getFrameTime() {
		// An unset frameTime is derived from the rate, so 29.97 gives 33. Failing that, the fixed
		// defaults are 23 ms for AAC, 27 for other audio and 40 otherwise.
		if(frameTime == 0) {
			if(frameRate != 0) return (int)(1000f/frameRate);
			else if(majorType == MT_AUDIO) return subType == AST_AAC ? 23 : 27;
			else return 40;
		}
		return frameTime;
	}

	public void setFrameTime(int frameTime) {
		this.frameTime = frameTime;
		// A frame rate still at its initial 25 counts as unset for any major type, so an explicit
		// 25 fps is replaced too. frameTime 40 gives 25.0, 33 gives about 30.3, and 0 gives an
		// infinite rate.
		if((getMajorType() == MT_VIDEO && frameRate <= 0) || frameRate == 25f) frameRate = (1000f / (float)frameTime);
	}

	public int getNumChannels() {
		return numChannels;
	}

	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public String toString() {
		// The no-argument constructor leaves majorTypeString null, so this throws
		// NullPointerException until a major type is set. The output depends on the exact names
		// "Video", "Audio" and "unknown".
		if (majorTypeString.equals("Video")) {
			return new String(majorTypeString + ", " +
							  getSubTypeString() +
					", width: " + width + ", height: " + height +
					", bitDepth: " + getBitDepth() + ", fps: " + frameRate);
		} else if (majorTypeString.equals("Audio")) {
			return new String(majorTypeString + ", " +
							  getSubTypeString() +
					", ch.: " + numChannels + ", hz: " + sampleRate +
					", bits: " + getBitDepth() + ". bps: " + getBitRate());
		} else if (!majorTypeString.equals("unknown")) {
			return new String(majorTypeString + ", " +
							  getSubTypeString());
		}
		
		return "DSMediaType - unknown major type";
	}
	
	/**
	 * Creates a human readable string descibing the media type.<p>
	 * <li>Audio: display rate, channels, bit depth and bitrate</li>
	 * <li>video: display width, height and bit depth</li>
	 */
	public String getDisplayString() {

		if (majorTypeString.equals("Video")) {
			return new String(subTypeString+", " +
											width + " * " + height + 
											", " + bitDepth + " bits");
		} else if (majorTypeString.equals("Audio")) {
			// The sample rate is shown in kHz, so 44100 gives 44.1khz. Depth and bit rate appear
			// only when positive.
			return new String(numChannels + "ch., " +
					sampleRate / 1000f + "khz, " + (bitDepth > 0 ? bitDepth + "bit, " : "") + (bitRate > 0 ? bitRate + "bps, " : ""));
		} else if (!majorTypeString.equals("unknown")) {
			return new String(majorTypeString + ", " + subTypeString);
		}
		
		return "DSMediaType - unknown major type";
	}
	
	/**
	 * Provides a detailed description of the various media type parameters.
	 * @return a multiline human readable string including a hex dump.
	 */
	public String dump() {
		StringBuffer dump = new StringBuffer();
		dump.append("MajorType: " + majorTypeString + "\n");
		dump.append("SubType: " + getSubTypeString() + "\n");
		dump.append("FormatType: " + formatTypeString + "\n");
		
		if(majorType == MT_VIDEO) {
			dump.append("Width: " + getWidth() + "\n");
			dump.append("Height: " + getHeight() + "\n");
			if(getBitDepth() > 0) dump.append("BitDepth: " + getBitDepth() + "\n");
			dump.append("FrameRate: " + getFrameRate() + "\n");
			if(getBitRate() > 0) dump.append("BitRate: " + getBitRate() + "\n");
			
		} else if(majorType == MT_AUDIO) {
			dump.append("SampleRate: " + getSampleRate() + "\n");
			dump.append("Channels: " + getNumChannels() + "\n");
			if(getBitDepth() > 0) dump.append("BitDepth: " + getBitDepth() + "\n");
			if(getBitRate() > 0) dump.append("BitRate: " + getBitRate() + "\n");
		
		} else if((majorType == MT_STREAM || majorType == MT_INTERLEAVED) && formatType > 0) {
			dump.append("Width: " + getWidth() + "\n");
			dump.append("Height: " + getHeight() + "\n");
			if(getBitDepth() > 0) dump.append("BitDepth: " + getBitDepth() + "\n");
			dump.append("FrameRate: " + getFrameRate() + "\n");
			if(getBitRate() > 0) dump.append("BitRate: " + getBitRate() + "\n");
		}
		for(int i = VX_BIT_ERROR_RATE; i < AX_VBPS; i++) if(getExtendedField(i) != 0) dump.append(extendedFieldNames[i] + ": " + getExtendedField(i) + "\n");
		
		if(getFormatBlockSize()> 0) {
			try {
				// temporarily redirect the utility output to capture the hex dump
				PrintStream oldOut = DSJUtils.getOutStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DSJUtils.setOutStream(new PrintStream(baos));
				DSJUtils.dump("format block: ", getFormatBlock());
				dump.append(new String(baos.toByteArray()));
				DSJUtils.setOutStream(oldOut);
			} catch(Exception e) {}
		}		
		return dump.toString();
	}
	
	/**
	 * Configures media type parameters for video usage.
	 * @param width
	 * @param height
	 * @param bitDepth
	 * @param frameRate
	 */
	public void configureVideoType(int width, int height, int bitDepth, float frameRate) {
		// Calls on audio types are ignored. A negative depth becomes 24 and a rate of 0 or less is
		// stored as 25. frameTime is always recomputed from the stored frame rate: 30 gives 33
		// ms.
		if(majorType == MT_AUDIO) return;
		
		this.height = height;
		this.width = width;
		this.bitDepth = bitDepth < 0 ? 24 : bitDepth;
		this.frameRate = frameRate <= 0 ? 25f : frameRate;
		this.frameTime = (int)(1000f / this.frameRate);
	}
	
	/**
	 * Configures media type parameters for audio usage.
	 * @param sampleRate
	 * @param bitDepth
	 * @param channels
	 * @param bitRate
	 */
	public void configureAudioType(int sampleRate, int bitDepth, int channels, int bitRate) {
		if(majorType != MT_AUDIO) return;
		
		this.sampleRate = sampleRate;
		this.bitDepth = bitDepth;
		this.numChannels = channels;
		this.bitRate = bitRate;
	}
	
	/**
	 * Sets data size (bytes) of a full buffer.
	 * @param dataSize
	 */
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
	
	/**
	 * In contrast to getBitRate, this refers to the size of a video frame or sound buffer.
	 * For uncompressed video it is calculated as W * H * BitDepth / 8 (bytes), otherwise the value set via setDataSize is returned.
	 * @return
	 */
	public int getDataSize() {
		// Video sub types up to VST_DVH1 (20) compute the size in bytes: 640 * 480 * 24 / 8 = 921600.
		// The int product wraps for large frames: 8192 * 8192 * 32 = 2^31 comes out negative.
		// Other types return the set value, which is -1 by default.
		return majorType == MT_VIDEO && subType <= VST_DVH1 ? width * height * bitDepth / 8 : dataSize;
	}
	
	/**
	 * Sets the format block to the given byte array.
	 * @param b byte array used as format block
	 */
	public void setFormatBlock(byte[] b) {
		// The caller's array is kept without copying, so later changes to it show through. A null
		// array throws NullPointerException.
		formatBlock = b;
		this.formatBlockSize = b.length;
	}
	
	/**
	 * Returns the format block size (bytes).
	 * @return
	 */
	public int getFormatBlockSize() {
		return formatBlockSize;
	}	

	/**
	 * Returns the format block, or an empty 22 byte array if none is set.
	 * @return
	 */
	public byte[] getFormatBlock() {
		// With no block set, each call returns a new 22-byte zero array. Writes to it are lost,
		// and getFormatBlockSize stays 0.
		return formatBlock != null ? formatBlock : new byte[22];
	}
	
	/**
	 * Sets an extended field in the format block.
	 * @param field VX_* fields for video, AX_* fields for audio.
	 * @param value
	 */
	public void setExtendedField(int field, int value) {
		// Indices outside 0 to 33 throw here, while getExtendedField returns -1 for them.
		extendedFields[field] = value;
	}
	
	/**
	 * Reads the extendedField.
	 * @param field VX_* fields for video, AX_* fields for audio. WAVE format tags can be found via AX_FORMAT_TAG (18).
	 * @return either the field value or -1 if the field index is out of range.
	 */
	public int getExtendedField(int field) {
		if(field >= 0 && field < extendedFields.length) return extendedFields[field];
		return -1;
	}
	
	/**
	 * Returns GUID of sub type as String or "unknown" if none is defined.
	 * @return
	 */
	public String getSubTypeGUID() {
		if(subTypeGuid == null) return "unknown";
		return subTypeGuid;
	}
	
	/** 
	 * Returns media type details as array with fixed meaning
	 * 0: Major type
	 * 1: Sub type
	 * 2: Format type
	 * 3: Width/Sample rate
	 * 4: Height/#Channels
	 * 5: Bit depth/Sample size
	 * 6: frame time (ms)
	 * 7: buffer size
	 * 8: bit rate
	 * 9: frame rate *100 (video only)
	 * 10: format block size
	 * 11: flags  */
	int[] toIntArray() {

		// Index 1 holds the raw sub type, without getSubType's legacy mapping. Major types other
		// than video, stream and audio leave indices 3 to 9 at 0.
		int[] ret = new int[12];
		ret[0] = majorType;
		ret[1] = subType;
		ret[2] = getFormatType();
		
		switch(majorType) { 
			case MT_VIDEO:
			case MT_STREAM:
				ret[3] = getWidth();
				ret[4] = getHeight();
				ret[5] = getBitDepth();
				ret[6] = frameTime == 0 ? (int)(1000f / getFrameRate()) : frameTime;
				ret[7] = getDataSize();
				ret[8] = getBitRate();
				// This is the frame rate times 100, truncated: 29.97 gives 2997.
				ret[9] = (int)(getFrameRate() * 100f);
				break;
				
			case MT_AUDIO:
				ret[3] = getSampleRate();
				ret[4] = getNumChannels();
				ret[5] = getBitDepth() < 0 ? 16 : getBitDepth();
				ret[6] = getFrameTime();
				// With no positive data size, the sample rate stands in for the buffer size.
				ret[7] = getDataSize() <= 0 ? getSampleRate() : getDataSize();
				ret[8] = getBitRate();
				break;
		}
		
		ret[10] = formatBlockSize;
		// The interlace field is placed above the flags; shift binds tighter than OR, so interlace
		// 3 with flags 1 gives 0x31.
		ret[11] = (getFormatType() == VIDEO_INFO2 || getFormatType() == MPEG2_VIDEO_INFO) ? getExtendedField(VX_INTERLACE) << 4 | getFlags() : getFlags();
		return ret;
	}
	
	public void dumpFormatBlock(boolean hex) {
		if(formatBlock==null) return;
		for(int i = 0; i < formatBlock.length; i++) {
			// Output goes straight to System.out, eight bytes per line, not through the DSJUtils
			// stream.
			if(hex) System.out.print(Long.toHexString(formatBlock[i] & 0xFF)+" ");
			else System.out.print(formatBlock[i]+" ");
			if((i+1)%8 == 0) System.out.println();
		}
	}
	
	/**
	 * Stores a byte array holding a native format structure and sets fields like sample rate, width and so on accordingly.
	 * Do not use unless you know what you are doing.
	 * @param asInfo
	 */
	void initFromByteArray(byte[] asInfo) {
		int headerLen = 0;
		int bufPos = 0;
		// Any exception, such as an array too short for the offsets read, ends parsing quietly.
		// Fields set before it keep their values, and the format block copy after the try still
		// runs with whatever headerLen was reached.
		try { 
			if (getMajorType() == MT_VIDEO || getMajorType() == MT_STREAM || getMajorType() == MT_INTERLEAVED) {
				long avgFrameTime = 400000;
				
				try {
					// Offset 40 holds the average frame time in 100 ns units. If the read throws,
					// the 400000 default stays, which yields 40 ms and 25 fps below. A stored 25
					// is rewritten as 10000000 / 25 = 400000.
					avgFrameTime = DSJUtils.readLong_LE(asInfo, 40);
					// small values are taken as frames per second rather than 100ns units
					if(avgFrameTime <= 0xff && avgFrameTime > 0) avgFrameTime = (int)(10000000f / avgFrameTime);
				} catch(Exception e) {}
				switch(getFormatType()) {
					case VIDEO_INFO:
					case MPEG_VIDEO_INFO:
						setWidth(DSJUtils.readInt_LE(asInfo, 52));
						setHeight(DSJUtils.readInt_LE(asInfo, 56));
						setBitRate(DSJUtils.readInt_LE(asInfo, 32));
						setFrameTime((int)(avgFrameTime / 10000f));
						// This must follow setFrameTime, which may replace frameRate with 1000 /
						// frameTime; this call puts back the unrounded rate. For 333667, frameTime
						// is (int) 33.3667 = 33 while frameRate is 1000 / 33.3667, about 29.97.
						setFrameRate(1000f/(avgFrameTime / 10000f));
						setBitDepth(DSJUtils.readShort_LE(asInfo, 62));
						setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(asInfo, 36));
						imageSize = DSJUtils.readInt_LE(asInfo, 68);
						// Everything past the 88-byte header becomes the format block.
						headerLen = asInfo.length - 88;
						bufPos = 88;
						break;
						
					case VIDEO_INFO2:
						setWidth(DSJUtils.readInt_LE(asInfo, 76));
						setHeight(DSJUtils.readInt_LE(asInfo, 80));
						setBitDepth(DSJUtils.readShort_LE(asInfo, 86));
						setBitRate(DSJUtils.readInt_LE(asInfo, 32));
						setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(asInfo, 36));
						setFrameTime((int)(avgFrameTime / 10000f));
						setFrameRate(1000f/(avgFrameTime / 10000f));
						setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(asInfo, 36));
						setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(asInfo, 48));
						setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(asInfo, 52));
						setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(asInfo, 56));
						setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(asInfo, 60));
						setExtendedField(VX_CTRL, DSJUtils.readInt_LE(asInfo, 64));
						headerLen = asInfo.length - 112;
						bufPos = 112;
						break;
						
					case MPEG2_VIDEO_INFO:
						setWidth(DSJUtils.readInt_LE(asInfo, 76));
						setHeight(DSJUtils.readInt_LE(asInfo, 80));
						setBitDepth(DSJUtils.readShort_LE(asInfo, 86));
						setBitRate(DSJUtils.readInt_LE(asInfo, 32));
						setFrameTime((int)(avgFrameTime / 10000f));
						setFrameRate(1000f/(avgFrameTime / 10000f));
						setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(asInfo, 36));
						setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(asInfo, 48));
						setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(asInfo, 52));
						setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(asInfo, 56));
						setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(asInfo, 60));
						setExtendedField(VX_CTRL, DSJUtils.readInt_LE(asInfo, 64));
						setExtendedField(VX_PROFILE, DSJUtils.readInt_LE(asInfo, 120));
						setExtendedField(VX_LEVEL, DSJUtils.readInt_LE(asInfo, 124));
						setExtendedField(VX_FLAGS, DSJUtils.readInt_LE(asInfo, 128));
						// The trailing length comes from offset 116 rather than the array length.
						// toByteArray writes the block length minus 16 back to the same offset, so
						// a round trip keeps it.
						headerLen = DSJUtils.readInt_LE(asInfo, 116);
						bufPos = 132;
						
						if(!DSJUtils.MPEGStart(asInfo, 132))
							DSJUtils.MPEGStart(asInfo, 133);
						
						// This search runs only when offset 120 held no profile. The loop leaves j
						// one past the index where MPEGStart matched, and j += 2 moves it three
						// past. If the low nibble there is 7, the next byte gives the profile and
						// the byte two further on gives the level.
						if(getExtendedField(VX_PROFILE) == 0) {
							// search the sequence header for profile and level
							int j = 128;
							while(j < asInfo.length - 4 && !DSJUtils.MPEGStart(asInfo, j++));
							if(j < asInfo.length - 4) { 
								j+=2;
								if((asInfo[j] & 0xF) == 7) {
									setExtendedField(VX_PROFILE, asInfo[j+1]);
									setExtendedField(VX_LEVEL, asInfo[j+3]);
								}
							}	
						}
						break;
				}
			} else if (getMajorType() == MT_AUDIO) {
				if(formatType == 1155551043) {
					setNumChannels(DSJUtils.readInt_LE(asInfo, 20));
					setSampleRate(DSJUtils.readInt_LE(asInfo, 4));
				}
					
				else if(formatType == 1809709694) {
					setNumChannels(DSJUtils.readInt_LE(asInfo, 0));
					setSampleRate(DSJUtils.readInt_LE(asInfo, 4));
				} else {
					setNumChannels(DSJUtils.readShort_LE(asInfo, 2));
					setSampleRate(DSJUtils.readInt_LE(asInfo, 4));
					// The value at offset 8 counts bytes per second and is shifted into bits per
					// second: 176400 << 3 = 1411200. toByteArray divides by 8 again.
					setBitRate(DSJUtils.readInt_LE(asInfo, 8) << 3);
					setBitDepth(DSJUtils.readShort_LE(asInfo, 14));
					setExtendedField(AX_FORMAT_TAG, DSJUtils.readShort_LE(asInfo, 0));
					setExtendedField(AX_BLOCK_ALIGN, DSJUtils.readShort_LE(asInfo, 12));
					// The 16-bit count at offset 16 gives the bytes that follow the 18-byte
					// header. formatBlockSize is set here even if the copy below is skipped, so it
					// can be non-zero while no block is stored.
					headerLen = DSJUtils.readShort_LE(asInfo, 16);
					formatBlockSize = headerLen;
					bufPos = 18;
					// These four fields are read only when there are at least 22 extra bytes.
					// toByteArray writes back only the raw block, not these fields.
					if(headerLen >= 22) {
						setExtendedField(AX_CH_MASK, DSJUtils.readShort_LE(asInfo, 22));
						setExtendedField(AX_SUBFORMAT, DSJUtils.readInt_LE(asInfo, 28));
						setExtendedField(AX_SPB, DSJUtils.readShort_LE(asInfo, 24));
						setExtendedField(AX_VBPS, DSJUtils.readShort_LE(asInfo, 26));
					}
				}
			} 
			
		} catch (Exception e) {  }

		// The block is taken only when headerLen is positive and smaller than the whole input.
		// Video blocks get 16 zero bytes in front, which toByteArray skips again; audio blocks
		// start at 0. If bufPos lies past the end, arraycopy throws and the input is logged and
		// dumped.
		if(headerLen > 0 && headerLen < asInfo.length) {
			int offs = getMajorType() == MT_AUDIO ? 0 : 16;
			byte[] afb = new byte[headerLen + offs];
			try {
				System.arraycopy(asInfo, bufPos, afb, offs, Math.min(headerLen, asInfo.length - bufPos));
				setFormatBlock(afb);
			} catch (Exception ex) { 
				DSJUtils.logErr(1, ex, "pos: " + bufPos + ", length " + headerLen);
				DSJUtils.dump(1, asInfo);
			}
		}	
	}
	
	/**
	 * Very simple getter.
	 * @param id 0: major type, 1: sub type, 2: format type
	 * @return
	 */
	int getIntField(int id) {
		switch(id) {
			case 0: return getMajorType();
			case 1: return getSubType();
			case 2:	 
				// Major type 1 is MT_AUDIO. Its format types 0, 2 and VORBISFORMAT are reported as
				// 16, 17 and 18; other values pass through unchanged. Unknown ids give -1.
				if(getMajorType() == MT_AUDIO) {
					if(getFormatType() == DSMediaType.WAVEFORMAT) return 16;
					else if(getFormatType() == DSMediaType.MPEG1WAVEFORMAT)return 17;
					else if(getFormatType() == DSMediaType.VORBISFORMAT)return 18;
				} return getFormatType();
		}
		return -1;
	}
	
	/**
	 * Very simple getter.
	 * @param id
	 * @return
	 */
	String getStringField(int id) {
		// Only id 1 returns the GUID, which may be null here, unlike getSubTypeGUID.
		return id == 1 ? subTypeGuid : "unknown";
	}
	
	
	byte[] toByteArray() {
		byte[] asInfo;

		if(getMajorType() == DSMediaType.MT_AUDIO) {
			switch(getFormatType()) {
				// This is the same value as VORBISFORMAT; like MPEG1WAVEFORMAT, it returns only a
				// zeroed 88-byte array.
				case -1284632449:
					return new byte[88];
					
				case DSMediaType.WAVEFORMAT:
					// Extra bytes are appended for any non-empty block: 22 gives 18
					// + 22 = 40 bytes.
					asInfo = new byte[formatBlockSize > 0 ? 18 + formatBlockSize : 18];
					DSJUtils.writeShort_LE((short)getExtendedField(AX_FORMAT_TAG), asInfo, 0);
					DSJUtils.writeShort_LE((short)getNumChannels(), asInfo, 2);
					DSJUtils.writeInt_LE(getSampleRate(), asInfo, 4);
					DSJUtils.writeInt_LE(getBitRate() / 8, asInfo, 8);
					DSJUtils.writeShort_LE((short)getExtendedField(AX_BLOCK_ALIGN), asInfo, 12);
					DSJUtils.writeShort_LE((short)getBitDepth(), asInfo, 14);
					DSJUtils.writeShort_LE((short)formatBlockSize, asInfo, 16);
					if(formatBlockSize > 0) {
						try {
							System.arraycopy(getFormatBlock(), 0, asInfo, 18, getFormatBlock().length);
						} catch(Exception e) {}
					}
					return asInfo;
				case DSMediaType.MPEG1WAVEFORMAT:
					return new byte[88];
				default:
					asInfo = null;
			}
		} else {
			switch(getFormatType()) {
				case VIDEO_INFO:
				case MPEG_VIDEO_INFO:
					asInfo = new byte[88];
					DSJUtils.writeInt_LE(getWidth(), asInfo, 8);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 12);
					DSJUtils.writeInt_LE(getWidth(), asInfo, 24);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 28);
					DSJUtils.writeInt_LE(getBitRate(), asInfo, 32);
					DSJUtils.writeInt_LE(getExtendedField(VX_BIT_ERROR_RATE), asInfo, 36);
					// This converts the frame rate back to 100 ns units, the inverse of
					// initFromByteArray: 25 fps gives 1000 / 25 * 10000 = 400000. Without a
					// positive rate, frameTime in ms is scaled by 10000 instead.
					if(getFrameRate() > 0) DSJUtils.writeInt_LE((int)(1000f/(getFrameRate())*10000f), asInfo, 40);
					else DSJUtils.writeInt_LE(getFrameTime() * 10000, asInfo, 40);
					DSJUtils.writeInt_LE(40, asInfo, 48);
					DSJUtils.writeInt_LE(getWidth(), asInfo, 52);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 56);
					DSJUtils.writeShort_LE((short)getBitDepth(), asInfo, 62);
					// compression FourCC is taken from the first GUID block of the sub type
					int fcc = subTypeGuid == null ? 0 : DSJUtils.readInt(DSJUtils.byteArrayFromHexString(subTypeGuid.substring(1, 9)), 0);
					 
					// fcc is built from the eight characters after the first one of subTypeGuid,
					// read with readInt and stored little-endian; with no GUID it is 0. A GUID
					// string shorter than nine characters makes substring throw, and nothing here
					// catches it.
					DSJUtils.writeInt_LE(fcc, asInfo, 64);
					DSJUtils.writeInt_LE(imageSize, asInfo, 68);
				break;
					
				case VIDEO_INFO2:
					// formatBlockSize includes the 16 leading bytes that initFromByteArray adds,
					// and those bytes are skipped on copy: a 26-byte block gives 112 + 10 = 122
					// bytes.
					asInfo = new byte[112 + Math.max(0, formatBlockSize - 16)];
					DSJUtils.writeInt_LE(getWidth(), asInfo, 8);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 12);
					DSJUtils.writeInt_LE(getWidth(), asInfo, 24);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 28);
					DSJUtils.writeInt_LE(getBitRate(), asInfo, 32);
					DSJUtils.writeInt_LE(getExtendedField(VX_BIT_ERROR_RATE), asInfo, 36);
					if(getFrameRate() > 0)  DSJUtils.writeInt_LE((int)(1000f/(getFrameRate())*10000f), asInfo, 40);
					else DSJUtils.writeInt_LE(getFrameTime() * 10000, asInfo, 40);
					
					DSJUtils.writeInt_LE(getWidth(), asInfo, 76);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 80);
					DSJUtils.writeShort_LE((short)getBitDepth(), asInfo, 86);
					
					DSJUtils.writeInt_LE(getExtendedField(VX_INTERLACE), asInfo, 48);
					DSJUtils.writeInt_LE(getExtendedField(VX_COPY_PROTECT), asInfo, 52);
					DSJUtils.writeInt_LE(getExtendedField(VX_ASPECT_X), asInfo, 56);
					DSJUtils.writeInt_LE(getExtendedField(VX_ASPECT_Y), asInfo, 60);
					DSJUtils.writeInt_LE(getExtendedField(VX_CTRL), asInfo, 64);
					if(asInfo.length >= 132) {
						DSJUtils.writeInt_LE(getExtendedField(VX_PROFILE), asInfo, 120);
						DSJUtils.writeInt_LE(getExtendedField(VX_LEVEL), asInfo, 124);
						DSJUtils.writeInt_LE(getExtendedField(VX_FLAGS), asInfo, 128);
					}
					try {
						System.arraycopy(getFormatBlock(), 16, asInfo, 112, getFormatBlock().length - 16);
					} catch(Exception e) {}
					break;
					
				case MPEG2_VIDEO_INFO:
					// The size comes from getFormatBlock, so with no block set its 22 zero bytes
					// count: 132 + 6 = 138 bytes, with 6 written at offset 116.
					asInfo = new byte[132 + (getFormatBlock().length - 16)];
					DSJUtils.writeInt_LE(getWidth(), asInfo, 8);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 12);
					DSJUtils.writeInt_LE(getWidth(), asInfo, 24);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 28);
					DSJUtils.writeInt_LE(getBitRate(), asInfo, 32);
					DSJUtils.writeInt_LE(getExtendedField(VX_BIT_ERROR_RATE), asInfo, 36);
					if(getFrameRate() > 0)  DSJUtils.writeInt_LE((int)(1000f/(getFrameRate())*10000f), asInfo, 40);
					else DSJUtils.writeInt_LE(getFrameTime() * 10000, asInfo, 40);
					
					DSJUtils.writeInt_LE(getWidth(), asInfo, 76);
					DSJUtils.writeInt_LE(getHeight(), asInfo, 80);
					DSJUtils.writeShort_LE((short)getBitDepth(), asInfo, 86);
					
					DSJUtils.writeInt_LE(this.getExtendedField(VX_BIT_ERROR_RATE), asInfo, 36);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_INTERLACE), asInfo, 48);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_COPY_PROTECT), asInfo, 52);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_ASPECT_X), asInfo, 56);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_ASPECT_Y), asInfo, 60);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_CTRL), asInfo, 64);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_PROFILE), asInfo, 120);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_LEVEL), asInfo, 124);
					DSJUtils.writeInt_LE(this.getExtendedField(VX_FLAGS), asInfo, 128);
					
					DSJUtils.writeInt_LE(getFormatBlock().length - 16, asInfo, 116);
					try {
						System.arraycopy(getFormatBlock(), 16, asInfo, 132, getFormatBlock().length - 16);
					} catch(Exception e) {}
					break;
					
				default:
					asInfo = null;
			}
		}
		
		return asInfo;
	}
}
