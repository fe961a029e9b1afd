/*
 * Exposes volume and balance of a native audio interface as floats: each of the four accessors
 * passes a function code to one native dispatcher through callFloatParameter, 0 and 1 to read and
 * 2 and 3 to write, and release sets the released flag before freeing the pointer.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * wrapper for COM IBasicAudio interface
 */
public class IBasicAudio extends COMObject {

    IBasicAudio(DSFilter f, long ptr) {
	filter = f;
	clsid = "{56A868B3-0AD4-11CE-B03A-0020AF0BA770}";	
	nativePointer = ptr;
    }
	
    public float getVolume() {
	return callFloatParameter(0, 0);
    }

    public void setVolume(float val) throws DSJException {
	callFloatParameter(2, val);
    }

    public float getBalance() {
	return callFloatParameter(1, 0);
    }

    public void setBalance(float val) throws DSJException {
	callFloatParameter(3, val);
    }

    private float callFloatParameter(int fn, float val) throws DSJException {
	checkNotReleased();
	float ret;
	// Any negative float counts as failure and is truncated to an int error code; getters pass 0
	// as an unused value.
	if((ret = nativeHandleIBAParameter(nativePointer, fn, val)) < 0) {
	    throw new DSJException("Call to IBasicAudio failed " + DSJException.hresultToHexString((int)ret), (int)ret);
	}
	return ret;
    }

    native float nativeHandleIBAParameter(long ptr, int fn, float val);
    
    public void release() {
	checkNotReleased();
	released = true;
	nativeRelease(nativePointer);
    }

}
