/*
 * Defines the ID constants and default query methods shared by the stream parsers, and creates a
 * parser for a stream type code. Callers obtain a parser from createForType and then pass a
 * header, field or flag ID from the constant groups to getHeader, parseInt, parseString and the
 * other query methods. A subclass overrides these for the IDs it understands; every query method
 * here returns a neutral value such as null, -1 or its input unchanged. readBits, leadingZeroBits,
 * readExpGolomb and isStartCode are bit-level helpers, and setParserMode stores the input format.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;

public class BitstreamParser {
	
	/** supported stream types + types for... */
	public static final int MPEG1 = 1, MPEG2 = 2, MPA = 3, MPEG4 = 4, AAC = 5, QT = 6, ASF = 7, AVC = 8, H264 = 9, AMF0 = 10, AMR = 11, JPEG = 15, RTP = 32; 
	/** ... MPEG TS */
	public static final int MPEG_ES_A = 0xC0, MPEG_ES_V = 0xE0, MPEG_ECM = 0xF0, MPEG_ES_PID = 00, MPEG_PIC = 01,  MPEG_SEQ = 02, MPEG_EXT = 04, MPEG_SEQEND = 0x08, MPEG_GOP = 0x10, MPEG_PACKET = 0x20;
	/** Video header data */
	public static final int SEQ_WIDTH = 1000, SEQ_HEIGHT = 1001, SEQ_AR = 1002, SEQ_AR_IX = 1003, SEQ_FR = 1004, SEQ_FR_IX = 1005;
	
	/** ...TS */
	public static final int TS_PKT = 0x32, TS_PAT = 0x33, TS_PMT = 0x34, TS_SYNC_WIDTH = 500, TS_PMT_PID = 501, TS_PES_PIDS = 502, TS_PES_TYPES = 503, TS_PKT_PID = 504, TS_PKT_CLK_REF = 505;

	/** TS program map and elementary stream data */
	public static final int TS_PMT_PIDS = 511, TS_PMT_PRG_NRS = 512, TS_PMT_CLK_REF = 513, TS_ES_PID = 520, TS_ES_STREAMTYPE = 521, TS_ES_CLK_REF = 523;
	
	/** ...PS */
	public static final int PS_PACK = 0x3C, PS_SYS = 0x3D, PS_MAP = 0x3E, PS_MAP_LENGTH = 620, PS_MAP_CURRNEXT = 621, PS_MAP_VERSION = 622, PS_MAP_INFOLENGTH = 623;
	public static final int PS_MAP_ESMAPSTART = 624, PS_MAP_ESMAPLENGTH = 625, PS_MAP_PID = 626, PS_MAP_STREAMTYPE = 627;
	
	/** MPA header data */
	public static final int MPA_HEADER = 0x1E, TS_PKT_LENGTH = 0x28, MPA_VERSION = 3000, MPA_LAYER = 3001, MPA_BITRATE = 3004;
	public static final int MPA_BITRATE_IX = 3005, MPA_SAMPLERATE = 3006, MPA_SAMPLERATE_IX = 3007, MPA_CHANNELS = 3008;
	
	/** MPEG4 Flags*/
	public static final int MPEG4_VOSS = 1, MPEG4_VOSE = 2, MPEG4_UD = 4, MPEG4_GOV = 8, MPEG4_VOL = 0x10, MPEG4_VOP = 0x20, MPEG4_VOS = 0x40, MPEG4_VOSL = 0x80;
	/** MPEG4 Video Object Layer Data */
	public static final int VIDEO_OBJECT_LAYER_ID = 4300, RANDOM_ACCESSIBLE_VOL = 4301, VIDEO_OBJECT_TYPE_INDICATION = 4302, IS_OBJECT_LAYER_IDENTIFIER = 4303;
	public static final int ASPECT_RATIO_INFO = 4306, VOL_CONTROL_PARAMETERS = 4307, VOL_SHAPE = 4317, VOP_TIME_INCREMENT_RESOLUTION = 4318, FIXED_VOP_RATE = 4319, FIXED_VOP_TIME_INCREMENT = 4320;
	public static final int VOL_WIDTH = 4321, VOL_HEIGHT = 4322, VOL_LENGTH = 4323;
	/** MPEG4 Video Object Plane Data */
	public static final int VOP_CODING_TYPE = 4400, MODULO_TIME_BASE = 4401, VOP_TIME_INCREMENT = 4402;
	/** AAC HEADER DATA */
	public static final int AAC_RTP_AU = 1, AAC_ASC = 2;
	/** ... AU header length */
	public static final int AU_HL = 5100;
	/** ... AudioSpecificConfig Information */
	public static final int ASC_OBJECT_TYPE = 5200, ASC_SAMPLE_RATE_IX = 5201, ASC_SAMPLE_RATE = 5202;
	
	/** ASF Header Data */
	public static final int ASF_RTP = 8, ASF_RTP_EXT = 9, ASF_HEADER_OBJECT = 10, ASF_HEADER_EXT = 11;
	/**
	 * ID values repeat across groups: ASF_RTP and QT_RTP are both 8, and AMF0, ASF_HEADER_OBJECT
	 * and QT_RTP_TLV are all 10. An ID only has meaning for the parser it is passed to.
	 */
	public static final int ASF_FILE_PROPS = 12, ASF_CONTENT_DESC = 13, ASF_EXT_CONTENT_DESC = 14, 
            ASF_STREAM_PROPS = 15, ASF_EXT_STREAM_PROPS = 16, ASF_STREAM_BITRATE = 17, ASF_CODEC_LIST = 18, ASF_SCRIPT_CMD = 19,
            ASF_MARKER = 20, ASF_BITRATE_MUTUAL_EXCL = 21, ASF_ERROR_CORRECTION = 22, ASF_CONTENT_BRANDING = 23, 
            ASF_CONTENT_ENCRYPTION = 24, ASF_EXT_CONTENT_ENC = 25, ASF_DIGITAL_SIGNATURE = 26, ASF_PADDING = 27, ASF_DATA_OBJECT = 28;
    
    /**
     * ASF field IDs occupy 7100 to 7202, so they overlap no other field ID range in this class.
     */
    public static final int ASF_RTP_P = 7100, ASF_RTP_F = 7101, ASF_RTP_G = 7102, ASF_RTP_C = 7103, ASF_RTP_OBJ_ID = 7104,
            ASF_RTP_DPT = 7105, ASF_RTP_PT = 7106, ASF_RTP_OIO = 7107, ASF_RTP_OS = 7108, ASF_FILE_SIZE = 7120, 
            ASF_CR_DATE = 7121, ASF_PKT_COUNT = 7122, ASF_PLAY_DUR = 7123, ASF_SEND_DUR = 7124, ASF_PREROLL = 7125, 
            ASF_BROADCAST = 7126, ASF_CAN_SEEK = 7127, ASF_MIN_PKT_SIZE = 7128, ASF_MAX_PKT_SIZE = 7129, 
            ASF_MAX_BITRATE = 7130, ASF_TITLE = 7140, ASF_AUTHOR = 7141, ASF_COPYRIGHT = 7142, ASF_DESC = 7143, 
            ASF_RATING = 7144, ASF_STREAM_TYPE = 7150, ASF_ERR_CORRECT_TYPE = 7151, ASF_TIME_OFFSET = 7152, 
            ASF_TYPE_SPEC_L = 7153, ASF_ERR_CORRECT_L = 7154, ASF_STREAM_NR = 7155, ASF_ENCRYPT_CONT = 7156, 
            ASF_START_TIME = 7160, ASF_END_TIME = 7161, ASF_BITRATE = 7162, ASF_BUFFER_SIZE = 7163, 
            ASF_INIT_FULL = 7164, ASF_ALT_BITRATE = 7165, ASF_ALT_BUFFER_SIZE = 7166, ASF_ALT_INIT_FULL = 7167, 
            ASF_MAX_OBJ_SIZE = 7168, ASF_RELIABLE = 7169, ASF_SEEKABLE = 7170, ASF_NO_CLEAN_POINTS = 7171, 
            ASF_RESEND_LIVE = 7172, ASF_EXT_STREAM_NR = 7173, ASF_STREAM_LANG = 7174, ASF_FRAME_TIME = 7175,
            ASF_STREAM_NAME_CNT = 7176, ASF_PAYLOAD_EXT_SYS_CNT = 7177, ASF_HEADER_EXT_DATA = 7200, 
            ASF_STREAM_PROPS_TSD = 7201, ASF_STREAM_PROPS_ECD = 7202;
	
	/** QuickTime Header Data */
	public static final int QT_RTP = 8, QT_RTP_PAYLOAD_DESC = 9, QT_RTP_TLV = 10, QT_RTP_SSINFO = 11;
	/**
	 * QuickTime field IDs occupy 6800 to 6932, below the ASF range and above the MPEG4 and AAC
	 * ranges.
	 */
	public static final int QT_RTP_VER = 6800, QT_RTP_PCK = 6801, QT_RTP_S = 6802, QT_RTP_Q= 6803, QT_RTP_L = 6804, QT_RTP_D = 6805, 
		QT_RTP_PAYLOAD_ID = 6806, QT_RTP_K = 6807, QT_RTP_F = 6808, QT_RTP_A = 6809, QT_RTP_Z = 6810, QT_RTP_PAYLOAD_DL = 6811, 
		QT_RTP_TLV_LENGTH = 6812, QT_RTP_SSINFO_LENGTH = 6813, QT_RTP_PL_FCC = 6900, QT_RTP_PL_TSC = 6901, QT_RTP_TR_FCC = 6910, QT_RTP_TR_ID = 6920, 
		QT_RTP_VTR_WIDTH = 6921, QT_RTP_VTR_HEIGHT = 6922, QT_RTP_ATR_CH = 6930, QT_RTP_ATR_SIZE = 6931, QT_RTP_ATR_RATE = 6932;
	
	/** AVC/H264 Header Data */
	public static final int AVC_C = 1, AVC_NAL_UNIT = 2, AVC_SPS = 3, AVC_NAL_NRI = 8000, AVC_NAL_TYPE = 8001;
	public static final int AVC_C_VERSION = 8010, AVC_C_PROFILE = 8011, AVC_C_PR_COMP = 8012, AVC_C_LEVEL = 8013, AVC_C_NALU_LS = 8014;
	
	public static final int EMUL_PREV_BIT = 8020;
	
	public static final int AVC_WIDTH_MBS = 8035, AVC_HEIGHT_MBS = 8036;
	
	/** RTP Stream Buffer Data */
	public static final int RTP_HEADER = 0x01, RTCP = 0x02, RTP_PAD = 0x7d00, RTP_CC = 0x7d01, RTP_MARKER = 0x7d02, RTP_PAYLOAD = 0x7d03, RTP_SEQ_NR = 0x7d04, RTP_TIME = 0x7d05, RTP_SSRC = 0x7d06, RTCP_TYPE = 0x7d07, RTCP_LENGTH = 0x7d08;
	/**
	 * RTP and RTCP field IDs run consecutively from 0x7d00 (32000) to 0x7d12 (32018), above every
	 * decimal field range here.
	 */
	public static final int RTCP_SSRC_I = 0x7d09, RTCP_NTP_M_I = 0x7d0a, RTCP_NTP_L_I = 0x7d0b, RTCP_RTP_TIME_I = 0x7d0c, RTCP_PCNT = 0x7d0d, RTCP_BCNT = 0x7d0E, RTCP_SSRC_L = 0x7d0F;
	public static final int RTCP_NTP_M_L = 0x7d10, RTCP_NTP_L_L = 0x7d11, RTCP_RTP_TIME_L = 0x7d12; 
  
    /** RTP AMR fields */
    public static final int AMR_CMR_H = 10; // header CMR field.
    /**
     * AMR_CMR_H and AMR_TOC reuse 10 and 11, the same values as the AMF0 and AMR stream types.
     */
    public static final int AMR_TOC = 11; // Table of content 
    
    /** RTP AMR fields */
	public static final int AMR_CMR_V = 10000, AMR_F = 10001, AMR_FT = 10002, AMR_Q = 10003;    

	/** stream type */
	int parserType;
	/** input format, 0: MPEG-TS packets */
	int inputFormat;
	
	/**
	 * Package-private, so instances come from createForType or from subclasses in this package.
	 */
	BitstreamParser(){}
	
	/**
	 * Each call returns a new instance. MPEG1 and MPEG2 share one parser class, as do H264 and
	 * AVC. Codes 12 to 14, 16 to 18 and 48 have no named constant here. Any unmapped code,
	 * including JPEG (15), throws DSJException with E_UNDEFINED.
	 */
	public static BitstreamParser createForType(int streamType){
		switch(streamType){
		case MPEG1:
		case MPEG2:
			return new MpegStreamParser();
		case MPA:
			return new MpegAudioParser();
		case MPEG4:
			return new Mpeg4VideoParser();
		case AAC:
			return new AacParser();
		case QT:
			return new QtRtpParser();
		case ASF:
			return new AsfParser();
		case H264:
		case AVC:
			return new AvcParser();
		case AMF0:
			return new StubBitstreamParser();
		case AMR:
			return new AmrParser();
		case RTP:
			return new RtpRtcpParser();
		case 12:
			return new FlvBitstreamParser();
		case 13:
			return new MatroskaParser();
		case 14:
			return new H263BitstreamParser();
		case 16:
			return new Packet80HeaderParser();
		case 17:
			return new Ac3Parser();
		case 18:
			return new HevcParser();
		case 48:
			return new EitTableParser();
		default:
			throw new DSJException("BitstreamParser - undefined type", DSJException.E_UNDEFINED);

		}
	}
	
	/**
	 * The shorter overloads below delegate to this four-argument form; the base version knows no
	 * header and returns null.
	 */
	public byte[] getHeader(int headerType, byte[] stream, int start, int length){
		return null;
	}

	public byte[] getHeader(int headerType, byte[] stream, int start){
		return getHeader(headerType, stream, start, stream.length);
	}
	
	public byte[] getHeader(int headerType, byte[] stream){
		return getHeader(headerType, stream, 0, stream.length);
	}
	
	/**
	 * The base version returns null for every header type.
	 */
	public byte[][] getHeaders(int headerType, byte[] stream){
		return null;
	}
	
	/**
	 * -1 means no further header start was found before limit; the base version never finds one.
	 */
	public int getNextHeaderStart(int headerType, byte[] stream, int start, int limit){
		return -1;
	}
	
	/**
	 * Parses over the whole array, from 0 to stream.length, keeping the given offset.
	 */
	public int parseInt(int intID, byte[] stream, int offset){
		return parseInt(intID, stream, 0, stream.length, offset);
	}

	/**
	 * The base result is -1 for every ID; the long, float, String and Object variants below
	 * likewise return -1 or null.
	 */
	public int parseInt(int intID, byte[] stream, int start, int end, int offset){
		return -1;
	}
	
	public long parseLong(int intID, byte[] stream, int start, int end, int offset){
		return -1;
	}
	
	public String parseString(int stringID, byte[] stream, int start, int end, int offset){
		return null;
	}
	
	public float parseFloat(int id, byte[] stream, int start, int end, int offset){
		return -1;
	}
	
	public Object parseObject(int id, byte[] stream, int start, int end, int offset){
		return null;
	}
	
	/**
	 * Identity in the base class: the same array object comes back, not a copy.
	 */
	public byte[] transform(byte[] data, int transform){
		return data;
	}
	
	/**
	 * Whole-array shortcut to the five-argument form, which returns null here.
	 */
	public int[] getIntValues(int id, byte[] b, int offset){
		return getIntValues(id, b, 0, b.length, offset);
	}
	
	public int[] getIntValues(int id, byte[] b, int start, int end, int offset){
		return null;
	}
	
	/**
	 * The base version leaves values untouched and returns the same array.
	 */
	public int[] fillValues(int id, byte[] b, int start, int end, int offset, int[] values){
		return values;
	}
	
	/**
	 * The base version returns null for every array ID.
	 */
	public byte[] getArrayField(int arrayID, byte[] stream, int offset){
		return null;
	}

	/** reads len bits starting at bit position start, -1 if the array is too short */
	static int readBits(byte[] data, int start, int len){
		int i, byteStart, len8; long bpos;
		
		try{
			// Bits are counted from the most significant bit of data[0], so byteStart is the byte
			// that holds bit start.
			byteStart = start / 8; 
			// len8 is the number of bytes the field spans. For start=3, len=7 it is (3+7+7)/8 =
			// 2: two bytes are packed into bpos, shifted right by 16-(7+3)=6, then masked to 7
			// bits.
			len8 = ((start%8) + len + 7) / 8;
			// The spanned bytes are packed big-endian, first byte highest; a long holds 8 bytes,
			// which fits when start%8 + len is at most 64.
			for(bpos=0, i=0; i<len8; i++) bpos |= (data[byteStart+i]&0xffL) << ((len8-i-1)<<3);
			bpos >>= (len8 << 3) - (len + (start % 8));
			int mask = 0;
	        // mask has the low len bits set, e.g. 0x7f for len 7 and 0 for len 0, so a zero-length
	        // read yields 0.
	        for (int j = 0; j < len; ++j) mask |= 1 << j;
	        return (int)(bpos & mask);
		}catch(Exception e){
			// Reading outside the array lands here. For len up to 31 the mask keeps real results
			// non-negative, so -1 then only signals this failure.
			System.err.println("getBits(..), attempt to read beyond array length");
			return -1;
		}		
	}
	
	/**
	 * This stops at the first 1 bit, or at the array end, because readBits then returns -1, which
	 * is not 0.
	 */
	final int leadingZeroBits(byte[] data, int start){
		int cnt = 0;
		while(readBits(data, start++, 1)==0) cnt++;
		return cnt;
	}
	
	/**
	 * Decodes an unsigned Exp-Golomb code: n zero bits, a 1 bit, then n info bits, giving 2^n - 1
	 * + info. For bits 00111 at start, n is 2 and info is 3, so the value is 6. Only the value is
	 * returned; the caller must advance by 2n + 1 bits itself.
	 */
	final int readExpGolomb(byte[] data, int start){
		int leadingZeros = leadingZeroBits(data, start);
		return (1 << leadingZeros) - 1 + readBits(data, start+leadingZeros+1, leadingZeros);
	}
	
	/**
	 * True when bytes p, p+1 and p+2 are 00 00 01. Bounds are not checked, so if the leading bytes
	 * are zero and the next index lies past the end, the index exception propagates.
	 */
	static boolean isStartCode(byte[] data, int p){
		if(data[p] == 0 && data[p+1] == 0 && data[p+2] == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * No-op in the base class; parameter IDs only take effect in parsers that override it.
	 */
	public void setParserParameter(int id, int value){
		
	}
	
	/**
	 * The base class only stores the mode; nothing in it reads inputFormat.
	 */
	public void setParserMode(int mode){
		inputFormat = mode;
	}
	
	/**
	 * parserType is never assigned in this class, so the base result is 0 unless a subclass sets
	 * it.
	 */
	public int getType(){
		return parserType;
	}	
}
