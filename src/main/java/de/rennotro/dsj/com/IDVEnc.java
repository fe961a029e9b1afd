/*
 * Drives a DV encoder's settings through one native dispatcher: function 0 writes video format, DV
 * format, resolution and optional aspect ratios together, while 0x10 to 0x12 read each setting
 * back; negative results become DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * wrapper for COM IDVEnc interface (used by DV encoder)
 */
public class IDVEnc extends COMObject {

	public static final int DVENCODERVIDEOFORMAT_NTSC = 2000;
	public static final int DVENCODERVIDEOFORMAT_PAL = 2001;
	public static final int DVENCODERFORMAT_DVSD = 2007;
	public static final int DVENCODERFORMAT_DVHD = 2008;
	public static final int DVENCODERFORMAT_DVSL = 2009;
	public static final int DVENCODERRESOLUTION_720x480 = 2012;
	public static final int DVENCODERRESOLUTION_360x240 = 2013;
	public static final int DVENCODERRESOLUTION_180x120 = 2014;
	public static final int DVENCODERRESOLUTION_88x60 = 2015;

	IDVEnc(DSFilter f, long ptr) { 
		filter = f;
		clsid = "{D18E17A0-AACB-11D0-AFB0-00AA00B67A42}";
		nativePointer = ptr;
    }
	
    /**
     * A negative argument keeps the current setting, fetched first through its getter, so one call
     * may make up to four native calls; ratios count as present only when the array has exactly
     * six elements.
     */
    public void setDVFormat(int videoFormat, int dvFormat, int resolution, int[] aspectRatio) throws DSJException {
    	int res;
    	if((res = nativeHandleIDVParameter(nativePointer, 0, videoFormat < 0 ? getVideoFormat() : videoFormat, dvFormat < 0 ? getDVFormat() : dvFormat, 
    			resolution < 0 ? getResolution() : resolution, aspectRatio != null && aspectRatio.length == 6, aspectRatio)) < 0) {
    		throw new DSJException("Call to IDVEnc failed " + DSJException.hresultToHexString(res), res);
    	}
    }
    
    public int getVideoFormat() throws DSJException {
    	return callDVParameter(0x10);
    }
    
    public int getDVFormat() throws DSJException {
    	return callDVParameter(0x11);
    }
    
    public int getResolution() throws DSJException {
    	return callDVParameter(0x12);
    }
    
    private int callDVParameter(int fn) throws DSJException {
    	int res;
    	// Reads pass zeros and no ratios; any non-negative result is the value itself, such as
    	// 2001 for DVENCODERVIDEOFORMAT_PAL.
    	if((res = nativeHandleIDVParameter(nativePointer, fn, 0, 0, 0, false, null)) < 0) {
    		throw new DSJException("Call to IDVEnc failed " + DSJException.hresultToHexString(res), res);    		
    	}
    	return res;
    }
    
    /**
     * Returns the native array as given, with no release or error check.
     */
    public int[] getDVInfo() {
    	return nativeGetDVInfo(nativePointer);
    }

    native int nativeHandleIDVParameter(long ptr, int fn, int vFmt, int dvFmt, int res, boolean hasRatios, int[] aRatio);
    native int[] nativeGetDVInfo(long nativePointer);

}
