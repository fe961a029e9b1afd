package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * wrapper for COM IConfigAviMux interface
 */
public class IConfigAviMux extends COMObject {
	
    IConfigAviMux(DSFilter f, long ptr) {
		filter = f;
		clsid = "{5ACD6AA0-F482-11CE-8B67-00AA00A3F1A6}";
		nativePointer = ptr;
    }
	
	/**
	 * get index of the master stream
	 */
	public int getMasterStream() {
		// 0x10 and 0x11 read what function codes 0 and 1 write.
		return callAviMuxParameter(0x10, 0);
	}
	
	/**
	 * set master stream	
	 */
	public void setMasterStream(int index) throws DSJException {
		callAviMuxParameter(0, index);
	}
	
	/**
	 * @return status of the compatibility index setting
	 */
	public boolean getCompatibilityIndex() {
		int ret = callAviMuxParameter(0x11, 0);
		// Errors are thrown only below -1, so a -1 result reads as false.
		return ret > 0 ? true : false;
	}
	
	/**
	 * set the mode for creating index of the file	
	 */
	public void setCompatibilityIndex(boolean idx) throws DSJException {
		callAviMuxParameter(1, idx ? 1 : 0);
	}

	private int callAviMuxParameter(int fn, int val) throws DSJException {
		checkNotReleased();
		int ret;
		if((ret = nativeHandleICAMParameter(nativePointer, fn, val)) < -1) {
			throw new DSJException("Call to IConfigAVIMux failed " + DSJException.hresultToHexString(ret), ret);
		}
		return ret;
	}

	native int nativeHandleICAMParameter(long ptr, int fn, int val);

}
