/*
 * Reads and sets a DV encoder's video standard, DV format and resolution through one native call
 * selected by an index code. Code 0 writes all three at once, and codes 16 to 18 read each back.
 * setDVFormat fills in any argument left negative by reading the current value first, so a caller
 * can change one setting and keep the others. Any negative native result is raised as a
 * DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IDVEnc extends COMObject {

	/**
	 * Values for the three setDVFormat arguments and the getter results; they fall into video
	 * standard, DV format and resolution groups.
	 */
	public static final int DVENCODERVIDEOFORMAT_NTSC          	= 2000;
	public static final int DVENCODERVIDEOFORMAT_PAL           	= 2001;
	public static final int DVENCODERFORMAT_DVSD               	= 2007;
	public static final int DVENCODERFORMAT_DVHD               	= 2008;
	public static final int DVENCODERFORMAT_DVSL               	= 2009;
	public static final int DVENCODERRESOLUTION_720x480        	= 2012;
	public static final int DVENCODERRESOLUTION_360x240        	= 2013;
	public static final int DVENCODERRESOLUTION_180x120        	= 2014;
	public static final int DVENCODERRESOLUTION_88x60          	= 2015;


  	IDVEnc(DSFilter p, long instancePointer) {
		filter = p;
		clsid = "{D18E17A0-AACB-11D0-AFB0-00AA00B67A42}";
		handle = instancePointer;
	}
	
	public void setDVFormat(int videoFormat, int dvFormat, int resolution, int[] customDef) throws DSJException {
		// Example: setDVFormat(DVENCODERVIDEOFORMAT_PAL, -1, -1, null) reads the current DV format
		// and resolution, passes them back unchanged with PAL, and sends false for custom data,
		// since the custom flag is true only for a six-element array.
		int ret = nativeHandleIDVParameter(handle, 0, (videoFormat >= 0) ? videoFormat : getVideoFormat(), (dvFormat >= 0) ? dvFormat : getDVFormat(), (resolution >= 0) ? resolution : getResolution(), (customDef != null && customDef.length == 6), customDef);
		if(ret < 0) throw new DSJException("Call to IDVEnc failed "+ DSJException.hresultToHexString(ret), ret);
	}
	
	public int getVideoFormat() throws DSJException {
		return handleDVParameter(16);
	}
	
	public int getDVFormat() throws DSJException {
		return handleDVParameter(17);
	}
	
	public int getResolution() throws DSJException {
		return handleDVParameter(18);
	}
	
	
	private int handleDVParameter(int index) throws DSJException {
		// Reads need no values, so zeros, false and null fill the write-only arguments.
		int toReturn = nativeHandleIDVParameter(handle, index, 0, 0, 0, false, null);
		if(toReturn < 0) throw new DSJException("Call to IDVEnc failed "+ DSJException.hresultToHexString(toReturn), toReturn);
		
		return toReturn;
	}
	
	public int[] getDVInfo() {
		// The native array is returned as is, without a status check.
		return nativeGetDVInfo(handle);
	}
	
	native int nativeHandleIDVParameter(long handle, int index, int videoFormat, int dvFormat, int resolution, boolean customDef, int[] customValues); 
	native int[] nativeGetDVInfo(long handle);
}
