/*
 * Wraps a video compression interface on a filter pin, routing every getter and setter through one
 * native call selected by an index code. Reads use codes 0 to 3 for current values, writes use the
 * same slot plus 16, defaults use plus 32, and 35 reads the capability bits. Each value travels as
 * a float, so integer settings are widened on the way in and cast back on the way out. A result
 * below -1 is treated as a failure code, so -1 itself passes through as an ordinary value.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IAMVideoCompression extends COMObject {

    /**
     * Capability bits that can be tested against the value returned by getCapabilites, for example
     * (caps & CompressionCaps_CanKeyFrame) != 0.
     */
    public static final int CompressionCaps_CanQuality	= 0x00000001;
    public static final int CompressionCaps_CanCrunch	= 0x00000002;
    public static final int CompressionCaps_CanKeyFrame	= 0x00000004;
    public static final int CompressionCaps_CanBFrame	= 0x00000008;
    public static final int CompressionCaps_CanWindow	= 0x00000010;


	/**
	 * Keeps the owning pin and the native pointer; every later call passes that pointer back to
	 * native code.
	 */
	IAMVideoCompression(DSFilter.DSPin p, long instancePointer) {
		pin = p;
		clsid = "{C6E13343-30AC-11D0-A18C-00A0C9118956}";
		handle = instancePointer;
	}
	
	public int getCapabilites() throws DSJException {
		return (int)handleCompressionParameter(35, 0);  
	}

	public float getQuality() throws DSJException {
		return handleCompressionParameter(0, 0);  
	}
	
	public float getDefaultQuality() throws DSJException {
		return handleCompressionParameter(32, 0);  
	}
	
	public int getKeyframeRate() throws DSJException {
		return (int)handleCompressionParameter(1, 0);  
	}
	
	public int getDefaultKeyframeRate() throws DSJException {
		return (int)handleCompressionParameter(33, 0);  
	}
	
	public int getPFrames() throws DSJException {
		return (int)handleCompressionParameter(2, 0);  
	}
	
	public int getDefaultPFrames() throws DSJException {
		return (int)handleCompressionParameter(34, 0);  
	}
	
	public int getWindowSize() throws DSJException {
		return (int)handleCompressionParameter(3, 0);  
	}
	
	public void setQuality(float q) throws DSJException {
		// Code 16 writes the same setting that code 0 reads, as with 17/1, 18/2 and 19/3.
		handleCompressionParameter(16, q);  
	}
	
	public void setKeyframeRate(int n) throws DSJException {
		handleCompressionParameter(17, n);  
	}
	
	public void setPFrames(int n) throws DSJException {
		handleCompressionParameter(18, n);  
	}
	
	public void setWindowSize(int n) throws DSJException {
		handleCompressionParameter(19, n);  
	}

	
	private float handleCompressionParameter(int index, float value) throws DSJException {
		// Runs before the native pointer is touched, so a released wrapper never reaches native
		// code.
		checkNotReleased();
				
		float toReturn = nativeHandleIVCParameter(handle, index, value);
		// Failure results come back as negative numbers carried in a float; casting to int
		// recovers the code for the message and the exception.
		if(toReturn < -1f) throw new DSJException("Call to IAMVideoCompression failed "+ DSJException.hresultToHexString((int)toReturn), (int)toReturn);
		
		return toReturn;
	}
	
	native float nativeHandleIVCParameter(long handle, int index, float value);
}
