package de.rennotro.dsj;

/** 
 * <p>Wrapper class for DirectShow media type structure.</p>
 * 
 * <p>The AM_MEDIA_TYPE structure contains a media type description as seen on DirectShow
 * pins. Instances of this class can be set on pins before connecting, queried for 
 * information about the output of a chain in the builder, obtain information about
 * SampleBuffer formats and more.</p>
 * 
 * <p>To obtain a DSMediaType instance one should call the getMediaType method on
 * chain interfaces of Samplebuffer, rather than using the default constructor...
 * </p>
 *  
 *  */
public class DSMediaType {
	
	
	/** Media major types */
	public static final int MT_VIDEO              =   0;
	public static final int MT_AUDIO              =   1;
	public static final int MT_STREAM             =   2; // ASF etc
	public static final int MT_INTERLEAVED        =   3; // special media type to flag audio/video interleaved synced stuff (AC3 for example)



	/** Used with MT_STREAM */
	public static final int SST_ASF               =   0;
	public static final int SST_AVI               =   1;
	public static final int SST_MPEG1_SYSTEM      =  40; // MPEG1 System Bitstream
	public static final int SST_MPEG_PS		      = 124; // MPEG Program Stream
	public static final int SST_MPEG_TS 	      = 125; // MPEG2 TransportStream
	
	/** Video subtypes (compression) */
	public static final int VST_RGB4              =   0;
	public static final int VST_RGB8              =   1;
	public static final int VST_RGB565            =   2;
	public static final int VST_RGB555            =   3;
	public static final int VST_RGB24             =   4;   // standard RGB (8bit each)
	public static final int VST_RGB32             =   5;
	public static final int VST_ARGB32            =   6;   // standard RGB (8bit each), alpha channel (8bit)
	public static final int VST_AYUV              =   7;
	public static final int VST_UYVY              =   8;
	public static final int VST_Y411              =   9;
	public static final int VST_Y41P              =  10;
	public static final int VST_Y211              =  11;
	public static final int VST_YUY2              =  12;
	public static final int VST_YVYU              =  13;
	public static final int VST_YUYV              =  14;
	public static final int VST_DVSL              =  15;
	public static final int VST_DVSD              =  16;
	public static final int VST_DVHD              =  17;
	public static final int VST_DV25              =  18;
	public static final int VST_DV50              =  19;
	public static final int VST_DVH1              =  20;
	public static final int VST_I420              =  30; // YUV Planar (12 bit per pixel)
	public static final int VST_MPEG1             =  44; // "MPEG1Video"
	public static final int VST_MPEG2             =  60; // "MPEG2_VIDEO"
	public static final int VST_MPEG1System		  =  40; // MPEG1 System Stream
	public static final int VST_MPEG1VideoCD	  =  41; // MPEG1 Video CD
	public static final int VST_MPEG1Packet	      =  42; // MPEG1 System Stream packet
	public static final int MPEG1Payload	  	  =  43;
	public static final int MPEG1Video  	 	  =  44;
	public static final int MPEG1Audio  	 	  =  45;
	public static final int MPEG1AudioPayload	  =  46;
	public static final int VST_MPEG2_VIDEO       =  60; // same as above..
	public static final int VST_FORMAT_MPEG2Video =  120; // FORMAT_MPEG2Video
	public static final int ATSC_SI               =  121; // FORMAT_ATSC_SI
	public static final int DVB_SI                =  122; // FORMAT_DVB_SI
	public static final int VST_MPEG2_PROGRAM     =  124; // MPEG2 PS
	public static final int VST_MPEG2_TRANSPORT   =  125; // MPEG2 TS
	public static final int VST_MPEG2_SECTIONS    =  126;
	public static final int VST_MPEG2_PES    	  =  127;
	/** video as used by MP4/DiVX */
	public static final int VST_MP4V              =  130;
	public static final int VST_ASF				  =  149;
	public static final int VST_OGG              =  250;
	/** video as used by Ogg Theora */
	public static final int VST_THEORA            =  251;
	public static final int VST_3IVX              =  260;
	/** Real Media only */
	public static final int VST_RV40              =  265;
	public static final int VST_XVIDMKV			  =  266;
	/** Flash only */
	public static final int VST_FLV				  =  267;
	/** QuickTime only */
	public static final int QTV					  =   -2;
	/** Audio subtypes */
	public static final int AST_PCM               =  100;
	/** MP3 */
	public static final int AST_MP3               =   85;
	public static final int AST_MPEG1Packet       =  102; // MPEG
	public static final int AST_MPEG1Payload      =  103;
	public static final int AST_MPEG2_AUDIO       =  104; // MPEG2
	public static final int AST_DVD_LPCM_AUDIO    =  105; // DVD LPCM
	public static final int AST_DRM_Audio         =  107; // MS DRM Audio
	public static final int AST_IEEE_FLOAT        =  108; // Floating point Audio
	public static final int AST_DOLBY_AC3         =  109;
	public static final int AST_DOLBY_AC3_SPDIF   =  110;
	public static final int AST_RAW_SPORT         =  111;
	public static final int AST_SPDIF_TAG_241h    =  112;
	public static final int AST_MPEG1             =  AST_MPEG1Payload;
	public static final int AST_MPEG2             =  AST_MPEG2_AUDIO;
	/** used by MP4/DivX */
	public static final int AST_AAC               =  255;
	/** MP4 audio */
	public static final int AST_MP4A              =  256;
	/** AMR audio */
	public static final int AST_AMR               =  0x726D6173/*'samr'*/;
	public static final int AST_ASF               =  VST_ASF;
	public static final int AST_REAL              =  270;


	/** Non DirectShow - DSJ intermediate subtypes (Quicktime) */ 
	public static final int QTA                   =  -2;
	
	/**
	 * VIDEO_INFO : a rectangle which identifies the source video (pixel width, height), a rectangle which identifies the video destination, and the bit rate, in bits per second. 
	 * VIDEO_INFO2 : extension of the VIDEO_INFO (includes 64-bit mask values and an interlacing setting, which are specifically used to identify widescreen and letterboxing in DVD) 
	 * MPEG_VIDEO_INFO
	 * MPEG2_VIDEO_INFO
	 */
	public static final int VIDEO_INFO            =  0;
	public static final int VIDEO_INFO2           =  1;
	public static final int MPEG_VIDEO_INFO	      =  2;
	public static final int MPEG2_VIDEO_INFO       =  3;
	

	
	/**
	 * Simple WAVEFORMAT structure contains at least the six fundamental wave data elements. These elements are not enough to handle common multichannel configurations and extended PCM formats. 
	 * MPEG1WAVEFORMAT :  defines format of MEDIASUBTYPE_MPEG1Packet
	 * MPEG1WAVEFORMAT : structure defines format of MEDIASUBTYPE_MPEG1Payload.
	 * (The WAVEFORMATEX structure is used for most newer audio formats. See STANDARD_WAVE_FORMATS.)
	 */
	public static final int WAVEFORMAT            =  0;
	public static final int MPEG1WAVEFORMAT	      =  2;
	
	
	public static final int WMFORMAT_MPEG2Video               = 150,
							WMFORMAT_Script                   = 151,
							WMFORMAT_VideoInfo                = 152,
		                    WMFORMAT_WaveFormatEx             = 153,
		                    WMFORMAT_WebStream                = 154;
	
	public static final int WMMEDIASUBTYPE_ACELPnet           = 155,
	                        WMMEDIASUBTYPE_Base               = 156,
	                        WMMEDIASUBTYPE_DRM                = 157,
	                        WMMEDIASUBTYPE_MP3                = 158,
	                        WMMEDIASUBTYPE_MP43               = 159,
	                        WMMEDIASUBTYPE_MP4S               = 160,
	                        WMMEDIASUBTYPE_M4S2               = 161,
	                        WMMEDIASUBTYPE_P422               = 162,
	                        WMMEDIASUBTYPE_MPEG2_VIDEO        = 163,
	                        WMMEDIASUBTYPE_MSS1               = 164,
	                        WMMEDIASUBTYPE_MSS2               = 165,
	                        WMMEDIASUBTYPE_PCM                = 166,
	                        WMMEDIASUBTYPE_WebStream          = 167,
	                        WMMEDIASUBTYPE_WMAudio_Lossless   = 168,
	                        WMMEDIASUBTYPE_WMAudioV2          = 169,
	                        WMMEDIASUBTYPE_WMAudioV7          = 170,
	                        WMMEDIASUBTYPE_WMAudioV8          = 171,
	                        WMMEDIASUBTYPE_WMAudioV9          = 172,
	                        WMMEDIASUBTYPE_WMSP1              = 173,
	                        WMMEDIASUBTYPE_WMV1               = 174,
	                        WMMEDIASUBTYPE_WMV2               = 175,
	                        WMMEDIASUBTYPE_WMV3               = 176,
	                        WMMEDIASUBTYPE_WMVA               = 177,
	                        WMMEDIASUBTYPE_WMVP               = 178,
	                        WMMEDIASUBTYPE_WVP2               = 179;
	
	public static final int WMMEDIATYPE_Audio                 = 180,
	                        WMMEDIATYPE_FileTransfer          = 181,
	                        WMMEDIATYPE_Image                 = 182,
	                        WMMEDIATYPE_Script                = 183,
	                        WMMEDIATYPE_Text                  = 184,
	                        WMMEDIATYPE_Video                 = 185;

	public static final int WMSCRIPTTYPE_TwoStrings           = 186;
	
	
	public static final int GUID_NULL                         = -1;

	/** major type of stream, i.e. audio, MPEG2 etc.*/
	String majorTypeString;
	
	/** sub type of the stream, i.e. mp3, or MPEG2 video */
	String subTypeString;
	
	/** major type of stream, integer mapped */
	int majorType;
	
	/** sub type of the stream, integer mapped i.e. MEDIASUBTYPE_MPEG2_VIDEO */
	int subType;
	
	/** format type of the stream, integer mapped */
	private int formatType;
	
	/** video frame width if video major type */
	int width;
	
	/** video sample height if video major type */
	int height;
	
	/** video frame time in ms if video major type */
	int frameTime=40;
	
	/** number of audio channels if audio major type */
	int numChannels;
	
	/** sample rate if audio major type */
	int sampleRate;
	
	/** sample bit depth */
	int bitDepth;
	
	/** audio bit rate if audio major type */
	int bitRate=-1;
	
	/** size of the data block for one sample */
	private int dataSize=-1;
	
	/** size of the format block */
	private int formatBlockSize;
	
	/** flags field */
	private int flags;
	
	/** frame rate if video major type */
	float frameRate=25;
	
	/** format specific information */
	private byte[] formatBlock; 
	
	
	DSMediaType() { 

	}
	
	
	/**
	 * Instantiates a DSMediaType from an intVals array.
	 * @param intVals -> array of values as found in this class
	 */
	private DSMediaType(int[] intVals) {
		// At least six elements are required; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		majorType = intVals[0];
		subType = intVals[1];
		majorTypeString = DSEnvironment.getMediaMajorTypeString(intVals[0]);
		subTypeString = DSEnvironment.getMediaSubTypeString(intVals[1]);
		// Non-audio major types are taken as video: elements 2-5 hold width, height, frame time
		// in ms and bit depth. The audio major type is taken as audio: channels, sample rate, byte
		// rate and bit depth.
		if(intVals[0]!=MT_AUDIO ) {
			width = intVals[2];
			height = intVals[3];
			frameTime = intVals[4];
			// A frame time of 0 gives an infinite frame rate instead of an exception, because this
			// is float division.
			frameRate = 1000.f/frameTime;
			bitDepth = intVals[5];
		} else {
		numChannels = intVals[2];
		sampleRate = intVals[3];
		// Bytes per second times 8 gives bits, divided by 1000 gives kbit/s; 16000 becomes 128.
		// The left shift overflows int for values at or above 2^28.
		bitRate = (intVals[4]<<3)/1000;
		bitDepth = intVals[5];
		}
	}
	

	/**
	 * Instantiates a new DSMediaType with major/sub/format information.
	 * @param majorType
	 * @param subType
	 * @param formatType
	 */
	public DSMediaType(int majorType, int subType, int formatType) {
		this.majorType = majorType;
		this.subType = subType;
		this.formatType = formatType;
		majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
		subTypeString = DSEnvironment.getMediaSubTypeString(subType);
	}
	
	
	public DSMediaType copy() {
		DSMediaType mt = new DSMediaType(majorType, subType, formatType);
		// Every non-audio major type, including stream and interleaved types, is copied with its
		// video fields.
		if(majorType!=MT_AUDIO) {
			mt.setWidth(width);
			mt.setHeight(height);
			// A bit depth of 0 becomes 24 in the copy, so the copy can differ from this instance
			// when compared.
			mt.setBitDepth(bitDepth==0 ? 24 : bitDepth); //correct for DV
		} else {
			mt.setNumChannels(numChannels);
			mt.setSampleRate(sampleRate);
			mt.setBitRate(bitRate);
			mt.setBitDepth(bitDepth);
		} 
		// The frame time is set before the frame rate, so for video the frame time ends up
		// re-derived from the rate and truncated; 30 fps gives 33 ms.
		mt.setFrameTime(frameTime);
		mt.setFrameRate(frameRate);
		mt.setDataSize(dataSize);
		mt.setFlags(flags);
		// With no format block nothing is set on the copy, and its formatBlockSize stays 0. Any
		// exception during the copy is swallowed and the copy is returned without a block.
		try {
		byte[] fb = new byte[getFormatBlock().length];
		System.arraycopy(getFormatBlock(), 0, fb, 0, getFormatBlock().length);
		if(formatBlock != null) mt.setFormatBlock(fb);
		} catch (Exception e) {
			
		}
		return mt;
	}
	
	
	/**
	 * Compares this DSMediaType to reference.
	 * 
	 * @param reference -> The reference
	 * @param level -> comparison level, 0 = basic format specs only, otherwise also time/datasize/flags 
	 * @return true if the compared values match
	 */
	public boolean compare(DSMediaType reference, int level) {
		// Only fields matching this instance's major type are compared, so the reference's major
		// type and subtype are never checked. A null reference throws NullPointerException.
		if(majorType!=MT_AUDIO) {
		    if(reference.getWidth()!=getWidth()) return false;
		    if(reference.getHeight()!=getHeight()) return false;
		    if(reference.getBitDepth()!=getBitDepth()) return false;
		} else {
		    if(reference.getNumChannels()!=getNumChannels()) return false;
		    if(reference.getSampleRate()!=getSampleRate()) return false;
		    if(reference.getBitRate()!=getBitRate()) return false;
		    if(reference.getBitDepth()!=getBitDepth()) return false;
		}
		if(level==0) return true;
		if(reference.getFrameTime()!=getFrameTime()) return false;
		// This is exact float equality; rates derived by different paths (1000/40 against a stored
		// 25) may differ in the last bits.
		if(reference.getFrameRate()!=getFrameRate()) return false;
		if(reference.getDataSize()!=getDataSize()) return false;
		if(reference.getFlags()!=getFlags()) return false;
		// Levels above 1 add no further checks.
		if(level==1) return true;
		return true;
	}
	
	
	/**
	 * Creates a DSMediaType object from its string representation. May return null when type could not be instantiated.
	 * @param type -> the string representation of a type
	 * @return the media type object
	 */
	static DSMediaType fromString(String type) {
		String[] elements;
		// An empty string splits into one empty element, and parsing it throws instead of
		// returning null.
		if((elements=type.split(",")).length>0) {
			int[] entries = new int[elements.length];
			for(int e=0; e<elements.length; e++) {
				// Each element must parse as a decimal int, or NumberFormatException is thrown.
				// split always returns at least one element, so null comes back only if all
				// elements are empty, as in ",,,".
				entries[e] = Integer.valueOf(elements[e].trim()).intValue();
			}
			return new DSMediaType(entries);
		}
		return null;
	}


	/**
	 * Returns a String constant representing the major type of this media type, 
	 * i.e. audio, video etc. 
	 * 
	 * @return The major type name
	 */
	public String getMajorTypeString() {
		return majorTypeString;
	}

	/**
	 * Returns a String constant representing the subType of this media type, i.e.
	 * mp3, pcm etc. 
	 * 
	 * Remember that many decoders only choose the media type for processing or 
	 * offer streaming themselves (ASF, AVI) so that the MEDIASUBTYPE may not 
	 * be the actual type of the media one is dealing with. 
	 * 
	 * @return The sub type name
	 */
	public String getSubTypeString() {
		return subTypeString;
	}

	/**
	 * @return Returns the majorType.
	 */
	public int getMajorType() {
		return majorType;
	}
	
	/**
	 * @return Returns the subType.
	 */
	public int getSubType() {
		return subType;
	}
	
	
	/**
	 * @return Returns the formatType.
	 */
	public int getFormatType() {
		return formatType;
	}
	/**
	 * @param major -> the major type to set
	 */
	public void setMajorType(int major) {
		this.majorType = major;
		majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
	}
	/**
	 * @param sub -> the sub type to set
	 */
	public void setSubType(int sub) {
		this.subType = sub;
		subTypeString = DSEnvironment.getMediaSubTypeString(subType);
	}
	
	/**
	 * @param formatType -> the formatType to set
	 */
	public void setFormatType(int formatType) {
		this.formatType = formatType;
	}
	
	/**
	 * Returns the width of the video data in pixels.
	 * 
	 * @return The width
	 */
	public int getWidth() {
		return width;
	}
	
	
	/**
	 * Set the width (video media types only) in pixels.
	 * @param width -> width in pixels
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	
	/**
	 * Returns the height of the video data in pixels.
	 * 
	 * @return The height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Set the height (video media types only) in pixels.
	 * @param height -> height in pixels
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Return the sample size if media type is video or audio.
	 * @return the sample size
	 */
	public int getBitDepth() {
		return bitDepth;
	}

	/**
	 * Set the sample size in bits.
	 * @param size -> sample size in bits
	 */
	public void setBitDepth(int size) {
		this.bitDepth = size;
	}
	
	/**
	 * Return the sample size if media type is video or audio.
	 * @return the sample size
	 */
	public int getSampleSize() {
		return bitDepth;
	}

	/**
	 * Set the sample size in bits.
	 * @param size -> sample size in bits
	 */
	public void setSampleSize(int size) {
		this.bitDepth = size;
	}
	
	/**
	 * Returns the bit rate information.
	 * 
	 * @return the bit rate
	 */
	public int getBitRate() {
		return bitRate;
	}
	
	public void setBitRate(int br) {
		this.bitRate = br;
	}

	/**
	 * Returns the frame rate of the video.
	 * 
	 * @return the frame rate
	 */
	public float getFrameRate() {
		return frameRate;
	}
	
	
	/**
	 * Sets the target frame rate. For video types the frame time is updated as well.
	 * @param frameRate
	 */
	public void setFrameRate(float frameRate) {
		this.frameRate = frameRate;
		// A frame rate of 0 makes 1000/0 infinite, and the cast yields Integer.MAX_VALUE. For
		// non-video types the frame time is left as it was.
		if(getMajorType()==MT_VIDEO) frameTime = (int)(1000.f/frameRate);
	}

	
	/**
	 * Returns the frame time in ms.
	 * @return frame time
	 */
	public int getFrameTime() {
		return frameTime;
	}
	

	/**
	 * Sets the target frame time in ms.
	 * @param frameTime -> frame time in ms
	 */
	public void setFrameTime(int frameTime) {
		this.frameTime = frameTime;
		// A frame time of 0 gives an infinite rate, with no exception.
		if(getMajorType()==MT_VIDEO) frameRate = 1000.f/frameTime;
	}
	

	/**
	 * @return Returns the channels (audio media types only).
	 */
	public int getNumChannels() {
		return numChannels;
	}
	

	/**
	 * Sets the number of channels for the simple audio/video type.
	 * @param channels -> The channels to set
	 */
	public void setNumChannels(int channels) {
		this.numChannels = channels;
	}
	

	/**
	 * Returns the sample rate (audio media types only) in hz.
	 * @return the sample rate
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	
	/**
	 * Sets the sample rate for the simple audio/video type. Takes on value in hz.
	 * @param rate -> The samplerate to set
	 */
	public void setSampleRate(int rate) {
		this.sampleRate = rate;
	}

	/**
	 * Sets the flags for this type. 
	 * 
	 * @param flags
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Returns the flag value of this media type. Meaning is media specific.
	 * 
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}
	
	
	/**
	 * Returns a String describing the current media type.
	 * @return the description
	 */
	public String toString() {
		// Branching is done on the name strings, not on majorType. A null majorTypeString, as left
		// by the package constructor, throws NullPointerException.
		if(majorTypeString.equals("Video")) 		  
			return new String(majorTypeString+", "+subTypeString+
			", width: "+width+", height: "+height+", bitDepth: "+bitDepth+
			", fps: "+frameRate); 
		 else if(majorTypeString.equals("Audio")) 
			return new String(majorTypeString+", "+
			subTypeString+", ch.: "+numChannels+", hz: "+sampleRate+", bits: "+
		bitDepth+". bps: "+getBitRate());
		 else if(!majorTypeString.equals("unknown"))
			return new String(majorTypeString+", "+subTypeString);
		else 
			return "DSMediaType - unknown major type";
	}
	

	public String getDisplayString() {
		if(majorTypeString.equals("Video")) 
		return new String(subTypeString+", "+width+" * "+height+
			", "+bitDepth+" bits"+""); 
		else if(majorTypeString.equals("Audio"))
			return new String(numChannels+"ch., "+sampleRate/1000.f+"khz "+bitDepth+
			"bit"+""); 
		else if(!majorTypeString.equals("unknown"))
			return new String(majorTypeString+", "+subType+"");
		else 
			return "DSMediaType - unknown major type";
	}

	public void configureVideoType(int width, int height, int bitDepth, float frameRate) {
		// This is ignored for audio types. configureAudioType below does the opposite and acts
		// only on audio.
		if(majorType == MT_AUDIO) return;
		this.height = height;
		this.width = width;
		// Only negative depths fall back to 24; 0 is kept.
		this.bitDepth = bitDepth <0 ? 24 : bitDepth;
		// A rate of 0 or below defaults to 25 fps, so frame time is always positive here; 25 gives
		// 40 ms.
		this.frameRate = frameRate<=0 ? 25 : frameRate;
		this.frameTime = (int)(1000.f/this.frameRate);

	}
	
	
	public void configureAudioType(int sampleRate, int sampleSize, int numChannels, int bitRate) {
		if(majorType != MT_AUDIO) return;
		this.sampleRate = sampleRate;
		this.bitDepth = sampleSize;
		this.numChannels = numChannels;
		this.bitRate = bitRate;
	}


	public void setDataSize(int size) {
		this.dataSize = size;
	}


	public int getDataSize() {
		// Uncompressed video (subtype 20 or less) derives the size from its dimensions. Because
		// bitDepth is in bits, the product is divided by 8, so 640*480*24 gives 921600 bytes. Other types
		// return the stored value, which is -1 until it is set.
		return (majorType!=MT_VIDEO || subType > 20 ? dataSize : width * height * bitDepth / 8);
	}


	public void setFormatBlock(byte[] fb) {
		formatBlock = fb;
		// A null array throws NullPointerException. The array is kept by reference, not copied.
		formatBlockSize = fb.length;
	}


	public int getFormatBlockSize() {
		return formatBlockSize;
	}


	public byte[] getFormatBlock() {
		// Returns 22 zero bytes when no block is set, without storing them, so getFormatBlockSize
		// stays 0.
		return formatBlock!=null ? formatBlock :new byte[22];
	}

	
	int[] toIntArray() {
		// The layout is fixed at 12 ints. Slot 2 holds the format type, slots 3-9 depend on the
		// major type, slot 10 holds the format block size and slot 11 the flags. Audio stores
		// sample rate before channels, unlike the string form read by fromString.
		int[] types = new int[12];
		types[0] = majorType; 
		types[1] = subType; 
		types[2] = getFormatType();
		switch(majorType) {
		case MT_AUDIO:
			types[3] = getSampleRate();
			types[4] = getNumChannels();
			// Negative bit depth defaults to 16, and a data size of 0 or below defaults to 1024,
			// for audio only.
			types[5] = getBitDepth()<0 ? 16 : getBitDepth();
			types[6] = getFrameTime();
			types[7] = getDataSize()<=0 ? 1024 : getDataSize();
			types[8] = getBitRate();
			break;
		case MT_VIDEO:
		case MT_STREAM:
			types[3] = getWidth();
			types[4] = getHeight();
			types[5] = getBitDepth();
			// When frame time is 0 this writes the frame duration times 100; 25 fps gives 4000.
			types[6] = frameTime==0 ? (int)(1000.f/getFrameRate())*100 : frameTime;
			types[7] = getDataSize();
			types[8] = getBitRate();
			// The frame rate is scaled by 100 and truncated; 29.97 becomes 2997.
			types[9] = (int)(getFrameRate()*100);
			break;
		default:
			break;
		}
		types[10] = formatBlockSize;
		types[11] = getFlags();
		return types;
	}
	
	
	public void dumpFormatBlock(boolean hex) {
		if(formatBlock==null) return;
		for(int b=0; b<formatBlock.length; b++) {
			if(hex) System.out.print(Long.toHexString(formatBlock[b]&0xFF)+" "); else System.out.print(formatBlock[b]+" ");
			// Prints a line break after every 8 bytes.
			if((b+1) % 8 == 0) System.out.println();
		}
	}


	
}
