package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

/**
 * IAMStreamConfig enables communication between an application and a filter 
 * to configure the stream format. Use this interface when the filter can capture 
 * audio or video. Examples of this type of filter include capture filters and 
 * compression (encoder) filters.
 */
public class IAMStreamConfig extends COMObject{
	
	IAMStreamConfig(DSFilter.DSPin pin, long ptr){
		this.pin = pin;
		clsid =  COMFactory.IID_IAMStreamConfig;
		nativePointer = ptr;
	}
	
	/**
	 * Returns the number of <code>DSMediaType</code> and <code>DSCaps</code> objects 
	 * supported by this interface. This value describes the index values that are to 
	 * be used when calling the <code>getFormat</code> or <code>getStreamCaps</code>
	 * methods. The range of valid indices is 0 to n - 1, where n is the value 
	 * returned.
	 * @see #getFormat(int)
	 * @see #getStreamCaps(int) 
	 */
	public int getNumberOfCapabilities(){
		// Index -1 with no output array asks only for the count.
		return nativeGetStreamCaps(nativePointer, -1, null);
	}
	
	/**
	 * Retrieves a <code>DSMediaType</code> with the current streaming format.
	 * @param index The index to use.
	 */
	public DSMediaType getFormat(int index) throws DSJException{
		DSMediaType mt;
		// A null result from native code becomes a -3 exception.
		if((mt =(DSMediaType) nativeGetFormat(nativePointer, index)) == null) 
			throw new DSJException("Failed to get format", DSJException.E_NULL);
		return mt;
	}
	
	/**
	 * Retrieves an array of int(s) containing the <code>DSCaps</code> for a given
	 * index.
	 * @param index The index to query.
	 */
	public int[] getStreamCaps(int index) throws DSJException{
		// Sized for the largest caps structure that native code fills.
		int[] caps = new int[26];
		int res;
		// A negative result is an HRESULT and is thrown with that code.
		if((res = nativeGetStreamCaps(nativePointer, index, caps)) < 0) 
				throw new DSJException("Failed to get StreamConfigCaps: "+DSJException.hresultToHexString(res), res);
		/*
		 * audio caps ('auds' format) only use the first 10 values
		 */
		if(caps[0] == 1935963489){
			// The array is trimmed, so callers get length 10 for audio and 26 otherwise.
			int[] audioCaps = new int[10];
			System.arraycopy(caps, 0, audioCaps, 0, 10);
			return audioCaps;
		}else return caps;
	}
	
	/**
	 * Set the media type of the output pin. 
	 */
	public void setFormat(DSMediaType mt){
		int res;
		if((res = nativeSetFormat(nativePointer, mt)) < 0) throw new DSJException("Failed to set format: "+DSJException.hresultToHexString(res), res);		
	}
		
	native int nativeGetStreamCaps(long fp, int index, int[] out);
	native Object nativeGetFormat(long fp, int index);
	native int nativeSetFormat(long fp, DSMediaType mt);
}
