/*
 * Wraps an audio interface that reads and writes volume and balance through one native call chosen
 * by index: 0 and 1 read, 2 and 3 write. Any negative native result is raised as a DSJException,
 * so valid values must be zero or above.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IBasicAudio extends COMObject {

  	IBasicAudio(DSFilter p, long instancePointer) {
		filter = p;
		clsid = "{56A868B3-0AD4-11CE-B03A-0020AF0BA770}";
		handle = instancePointer;
	}
	
	public float getVolume() {
		return   handleAudioParameter(0, 0);  
	}

	public void setVolume(float f) throws DSJException {
		handleAudioParameter(2, f);  
	}

	public float getBalance() {
		return  handleAudioParameter(1, 0);  
	}

	public void setBalance(float b) throws DSJException {
		handleAudioParameter(3, b);  
	}

	
	private float handleAudioParameter(int index, float value) throws DSJException {
		checkNotReleased();
				
		float toReturn = nativeHandleIBAParameter(handle, index, value);
		// Unlike the other wrappers here, the threshold is 0, so any negative float counts as a
		// failure code.
		if(toReturn < 0f) throw new DSJException("Call to IBasicAudio failed "+ DSJException.hresultToHexString((int)toReturn), (int)toReturn);
		
		return toReturn;
	}

	@Override
	public void release() {
		checkNotReleased();
		// The flag is set before the native release so the wrapper counts as released once freeing
		// starts.
		released = true;
		nativeRelease(handle);
	}

	native float nativeHandleIBAParameter(long handle, int index, float value);
}
