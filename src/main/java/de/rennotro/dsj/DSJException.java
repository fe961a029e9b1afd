package de.rennotro.dsj;

/**
 * Unchecked, so pause(), stop(), setPreview() and others can throw it without declaring it.
 */
public class DSJException extends java.lang.RuntimeException {
    /** Unknown error. */
    public final static int E_UNKNOWN                    = -1;
    
    /** Graph not active. */
    public final static int E_NOT_ACTIVE                 = -2;
    
    /** Reference pointed to NULL. */
    public final static int E_NULL                       = -3;
    
    /** Unsupported operation. */
    public final static int E_UNSUPPORTED                = -4;
    
    /** Undefined return. */
    public final static int E_UNDEFINED                  = -5;
    
    /** Can't show system dialog */
    public final static int E_CANT_SHOW_DLG              = -6;

    /** Can't find file. */
    public final static int E_FILE_NOT_FOUND             = -9;

    /** Can't find filter name in the system. */
    public final static int E_FILTER_NOT_FOUND           = -10;

    /** Can't add source. */
    public final static int E_CANT_ADD_SRC               = -11;

    /** Can't add filter. */
    public final static int E_CANT_ADD_FILTER            = -12;

    /** Pin not found. */
    public final static int E_PIN_NOT_FOUND              = -13;

    /** Can't connect sink. */
    public final static int E_SINK_CONNECT               = -14;

    /** No audio filter. */
    public final static int E_NO_AUDIO_FILTER            = -15;

    /** Can't connect. */
    public final static int E_CANT_CONNECT               = -16;

    /** ASX error. */
    public final static int E_ASX                        = -17;

    /** No renderer. */
    public final static int E_NO_RENDERER                = -18;

    /** No entry point. */
    public final static int E_NO_ENTRY_POINT             = -19;

    /** Can't pump audio. */
    public final static int E_CANT_PUMP_AUDIO            = -20;

    /** Unrecognized stream format */
    public final static int E_STREAM_FORMAT              = -21;

    /** No NIO buffer. */
    public final static int E_NO_NIO_BUFFER              = -29;
    
    /** No image buffer. */
    public final static int E_NO_IMG_BUFFER              = -30;

    /** Wrong size. */
    public final static int E_WRONG_SIZE                 = -31;

    /** Video failed to be rendered */
    public final static int E_RENDER_VIDEO               = -32;

    /** Audio stream failed to be rendered */
    public final static int E_RENDER_AUDIO               = -33;

    /** No YUV format. */
    public final static int E_NO_YUV_FORMAT             =  -34;

    /** Invalid data. */
    public final static int E_INVALID_DATA               = -38;

    /** Invalid argument. */
    public final static int E_INVALID_ARG                = -39;

    /** Invalid file. */
    public final static int E_INVALID_FILE               = -40;

    /** Invalid XML. */
    public final static int E_INVALID_XML                = -41;

    /** Invalid type. */
    public final static int E_INVALID_TYPE               = -42;

    /** Invalid pointer. */
    public final static int E_POINTER                    = -43;

    /** Object doesn't support this functionality */
    public final static int E_NO_INTERFACE               = -44;

    /** Can't read registry content. */
    public final static int E_REG_NO_ACCESS              = -48;

    /** No edits. */
    public final static int E_NO_EDITS                    = -50;

    /** Wrong state for operation. */
    public final static int E_WRONG_STATE                 = -51;

    /** Track not found. */
    public final static int E_TRACK_NOT_FOUND             = -52;

    /** Track locked. */
    public final static int E_TRACK_LOCKED                = -53;

    /** Can't open. */
    public final static int E_CANT_OPEN                  = -100;

    /** Returnvalue didn't reflect success or specific reason. */
    public final static int E_BAD_RETURN                 = -101;

    /** No stream. */
    public final static int E_NO_STREAM                  = -103;

    /** No protocol preference. */
    public final static int E_NO_PROTOCOL_PREF           = -104;

    /** DRM protection. */
    public final static int E_DRM                        = -105;

    /** Export to file failed. */
    public final static int E_EXP_FAILED                 = -106;

     /** Saving failed. */
    public final static int E_SAVE_FAILED                = -107;

    /** Invalid playback rate set. */
    public final static int E_INVALID_PB_RATE            = -110;

    /** Format mismatch. */
    public final static int E_FORMAT_MISMATCH            = -120;

    /** Invalid times. */
    public final static int E_INVALID_TIMES              = -121;

    /** No media in disc drive. */
    public final static int E_NO_DISC                    = -150;

    /** Device busy. */
    public final static int E_DEVICE_BUSY                = -200;

    /**  Process was cancelled */
    public final static int E_CANCELLED                   = -210;

    /** Invalid rate */
    public final static int E_INVALID_RATE               = -250;

    /** Graphics surface lost and could not be restored */
    public final static int E_DD_SURFACELOST             = -260;

    /** Graphics renderer not capable of YUV */
    public final static int E_D3D_YUV                    = -265;

    /** No device found. */
    public final static int E_NO_DEVICE                  = -300;

    /** Device busy. */
    public final static int E_DV_BUSY                    = -303;

    /** Device in VCR mode without tape. */
    public final static int E_NO_TAPE                   = -305;

    /** Feature not supported on current platform/element. */
    public final static int E_NOT_AVAILABLE             = -400;

    /** Trying to set a value out of the target's range */
    public final static int E_OUT_OF_RANGE              = -401;

    /** Invalid file type. */
    public final static int E_INVALID_FILE_TYPE         = -402;

    /** Preview via tee not possible. */
    public final static int E_PREVIEW_VIA_TEE           = -403;

    /** Unsupported file type. */
    public final static int E_UNSUPPRTED_FILE_TYPE      = -404;

    /** Can't acquire lock. */
    public final static int E_CANT_LOCK                 = -500;

    /** Can't set sink. */
    public final static int E_CANT_SET_SINK             = -501;

    /**  No recorder found. */
    public final static int E_NO_RECORDER               = -502;

    /**  No recording control found. */
    public final static int E_NO_REC_CTRL               = -503;

    /**  Operation not supported / invalid in state. */
    public final static int E_CTRL_NOT_SUPPORTED        = -505;

    /**  Invalid list. */
    public final static int E_INVALID_LIST              = -605;
    
    public final static int E_DES_DISCONNECT             = -702;
    public final static int E_DES_FRONTEND               = -703;
    public final static int E_DES_RENDER_V               = -704;
    public final static int E_DES_RENDER_A               = -705;
    public final static int E_DES_NOCODEC                = -706;
    public final static int E_DES_INVALID_OUTPUT         = -710;

    /** Can't resolve. */
    public final static int E_CANT_RESOLVE               = -900;

    /** Timeout. */
    public final static int E_TIMEOUT                    = -950;

    /** Couldn't parse or read format information from stream */
    public final static int E_FORMAT_READ                = -951;
    
    /** HTTP error. */
    public final static int E_HTTP_ERROR                 = -952;
    
    public final static int E_NO_TRACKS                  = -955;
    
    /** Pin has wrong direction for requested action */
    public final static int E_WRONG_PINDIR               = -1005;

    /** No protocol handler found for stream. */
    public final static int E_NO_HANDLER                 = -1100;
    
    /** Redirect. */
    public final static int E_REDIRECT                   = -1105;

    /** No transport stream found. */
    public final static int E_MPG_NO_TS                 = -1200;
    
    /** Defined PID not existing in stream. */
    public final static int E_MPG_NO_PID                = -1201;
    
    /** Error setting up selected stream. */
    public final static int E_MPG_NO_ST                 = -1202;

    
    /** No VOL header found in stream */
    public final static int E_MP4_NO_VOL                = -1240;
           
    /** 
    * Generic DirectDraw error.
    */
    public final static int E_DD_ERR                     = -5000;
    
    /**
     * Fixed at construction; the message carries the text and this field the numeric code.
     */
    private int errorCode;

    /**
     * Codes are normally the negative constants above, but native return values are passed through
     * unchanged. A code outside this list, such as a raw HRESULT, can therefore appear.
     */
    public DSJException(String errorMsg, int errorCode) {
        super(errorMsg);
        this.errorCode = errorCode;
    }
    
    /** 
    * Get DSJ errror code. 
    */
    public int getErrorCode() {
        // Callers compare this against the constants above, for example E_NO_TAPE from the tape
        // transport methods.
        return errorCode;
    }
    
   /**
    * Converts int containing HRESULT value to hex String. 
    **/
    public static String hresultToHexString(int hRes) {
       // The int is sign-extended to long, so a negative value prints as 16 digits with a leading
       // ffffffff; -2147024891 becomes "ffffffff80070005".
       String errorCode = Long.toHexString(hRes);
       try {
            // Dropping the first 8 digits keeps the low 32 bits, giving "80070005". Non-negative
            // values have at most 8 digits. A shorter string makes substring throw and is returned
            // whole, so 255 gives "ff".
            errorCode = errorCode.substring(8, errorCode.length());
        } catch(Exception e) {}
        return errorCode;
    }
}
