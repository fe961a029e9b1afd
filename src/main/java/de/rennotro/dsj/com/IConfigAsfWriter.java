package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * wrapper for COM IConfigAsfWriter interface
 */
public class IConfigAsfWriter extends COMObject {
	
	/**
	 * Parameter ids for getASFWriterParam and setASFWriterParam.
	 */
	public static final int AUTOINDEX = 1;
	public static final int MULTIPASS = 2;
	public static final int DONTCOMPRESS = 3;

    IConfigAsfWriter(DSFilter f, long ptr) {
    	filter = f;
		clsid = "{7989ccaa-53f0-44f0-884a-f3b03f6ae066}";
		nativePointer = ptr;
    }

	/**
	 * set a profile by index 	
	 */
	public void setProfile(int index) {
		callAsfParameter(1, index, null);
	}
	
	/**
	 * load profile from a string
	 */
	public void setProfile(String profile) {
		callAsfParameter(2, 0, profile);
	}

    /**
     * load profile from file; only printable characters are kept and
     * runs of spaces are collapsed
     */
    public void setProfile(File profile) throws DSJException, IOException {
        // Control bytes, byte 126 and above, and repeated spaces are dropped. prevC tracks only
        // kept bytes, so "a\r\n  b" becomes "a b".
        StringBuffer buf = new StringBuffer();
        FileInputStream fis = new FileInputStream(profile.getAbsoluteFile());
        int c, prevC = -1;
        while((c = fis.read()) >= 0) {
            if(c < 32 || c >= 126 || c == 32 && prevC == 32) continue;
            buf.append(new String(new byte[]{(byte)c}));
            prevC = c;
        }
        fis.close();
        
        callAsfParameter(3, 0, buf.toString());
        buf.setLength(0);
    }

    /**
     * get indexing mode of the writer
     */
	public int getIndexMode() {
		// Function codes from 0x10 up read values; the lower codes write them.
		return callAsfParameter(0x10, 0, null);
	}
	
	/**
	 * set indexing mode
	 */
	public void setIndexMode(int mode) throws DSJException {
		callAsfParameter(0, mode, null);
	}
	
	/**
	 * get status of the specified ASF writer parameter
	 */
	public boolean getASFWriterParam(int param) {
		int ret = callAsfParameter(0x14, param, null);
		// Any positive result means enabled. 0 and the passed-through -1 read as disabled.
		return ret > 0 ? true : false;		
	}
	
	/**
	 * set status of the specified ASF writer parameter to 'enabled' or 
	 * 'disabled' as specified
	 */
	public void setASFWriterParam(int param, boolean enabled) {
		// The parameter id is shifted left one bit and the flag sits in bit 0, so param 2 enabled
		// sends 5.
		callAsfParameter(4, param << 1 | (enabled ? 1 : 0), null);
	}
	
	/**
	 * force the writer to reset the state used during multi-pass processing
	 */
	public void resetMultiPassState() {
		callAsfParameter(5, 0, null);		
	}

	private int callAsfParameter(int fn, int var, String str) throws DSJException {
		checkNotReleased();
		int ret;
		// Only results below -1 are errors. -1 reaches the callers as a value.
		if((ret = nativeHandleIASFParameter(nativePointer, fn, var, str)) < -1) {
			throw new DSJException("Call to IConfigAsfWriter failed " + DSJException.hresultToHexString(ret), ret);
		}
		return ret;
	}

	native int nativeHandleIASFParameter(long ptr, int fn, int var, String str);
		   
}
