package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * Wraps a pin's video compression settings. Parameter ids are 0-3 for current values, 16-19 for
 * the matching setters (current id + 16) and 32-34 for defaults (current id + 32). Id 35 gives the
 * capability flags.
 */
public class IAMVideoCompression extends COMObject{

	/** The quality value can be changed.*/
	public static final int CompressionCaps_CanQuality  = 0x1;
	public static final int CompressionCaps_CanCrunch   = 0x2;
	/** The keyframe rate value can be changed.*/
	public static final int CompressionCaps_CanKeyFrame = 0x4;
	public static final int CompressionCaps_CanBFrame   = 0x8;
	/** The window size value can be changed.*/
	public static final int CompressionCaps_CanWindow   = 0x10;  
	
	IAMVideoCompression(DSFilter.DSPin pin, long ptr){
		this.pin = pin;
		clsid =  COMFactory.IID_IAMVideoCompression;
		nativePointer = ptr;		
	}
	
	/**
	 * Returns a bitmask of the CompressionCaps constants. The flags are small enough to pass
	 * through a float exactly.
	 */
	public int getCapabilites() throws DSJException{
			return (int)handleParameter(35, 0);
	}
	
	/**
	 * Returns the current quality value.
	 */	
	public float getQuality() throws DSJException{
		return handleParameter(0, 0);

	}
	
	/**
	 * Returns the default quality value.
	 */
	public float getDefaultQuality() throws DSJException{
			return handleParameter(32, 0);
	}
	
	/**
	 * Returns the current keyframe rate (the number of frames between keyframes). 
	 */
	public int getKeyframeRate() throws DSJException{
		// Integer results travel as float and are truncated by the cast.
		return (int)handleParameter(1, 0);
		
	}
	
	/**
	 * Returns the default keyframe rate (the number of frames between keyframes). 
	 */
	public int getDefaultKeyframeRate() throws DSJException{
		return (int)handleParameter(33, 0);
	}
	
	/**
	 * Returns the current P-frame setting.
	 */
	public int getPFrames() throws DSJException{
		return (int)handleParameter(2, 0);
	}
	
	/**
	 * Returns the default P-frame setting.
	 */
	public int getDefaultPFrames() throws DSJException{
			return (int)handleParameter(34, 0);
	}	
	
	/**
	 * Returns the current window size.
	 */
	public int getWindowSize() throws DSJException{
			return (int)handleParameter(3, 0);
	}
		
	/**
	 * Sets the quality value.
	 */
	public void setQuality(float value) throws DSJException{
		handleParameter(16, value);
	}
	
	/**
	 * Sets the keyframe rate (the number of frames between key frames).
	 */
	public void setKeyframeRate(int rate) throws DSJException{
		handleParameter(17, rate);
	}
	
	/**
	 * Sets the P-frame setting.
	 */
	public void setPFrames(int frames) throws DSJException{
		handleParameter(18, frames);
	}
	
	/**
	 * Sets the window size.
	 */
	public void setWindowSize(int size) throws DSJException{
		handleParameter(19, size);
	}
	
	private float handleParameter(int paramID, float value) throws DSJException{
		checkNotReleased();
		float res;
		// Only results below -1 count as failures, so -1 comes back as an ordinary value.
		if((res = nativeHandleIVCParameter(nativePointer, paramID, value)) < -1) 
				throw new DSJException("Call to IAMVideoCompression failed "+DSJException.hresultToHexString((int)res), (int)res);	
		return res;
	}
	
	native float nativeHandleIVCParameter(long fp, int paramID, float parameter);
}
