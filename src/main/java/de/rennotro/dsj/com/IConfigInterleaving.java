package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * wrapper for COM IConfigInterleaving interface
 */
public class IConfigInterleaving extends COMObject {

	/**
	 * Mode values for setMode, as returned by getMode.
	 */
	public static final int INTERLEAVE_NONE = 0;
	public static final int INTERLEAVE_CAPTURE = 1;
	public static final int INTERLEAVE_FULL = 2;
	public static final int INTERLEAVE_NONE_BUFFERED = 3;

	
    IConfigInterleaving(DSFilter f, long ptr) {
		filter = f;
		clsid = "{BEE3D220-157B-11D0-BD23-00A0C911CE86}";
		nativePointer = ptr;
    }
	
	/**
	 * get the current interleaving-mode	
	 */
	public int getMode() {
		return callInterleavingParameter(0x10, 0);
	}
	
	/**
	 * set interleaving mode
	 */
	public void setMode(int mode) throws DSJException {
		callInterleavingParameter(0, mode);
	}
	
	/**
	 * get the current interleaving frequency
	 */
	public int getInterleavingFrequency() {
		return callInterleavingParameter(0x11, 0);
	}
	
	/**
	 * get the current audio-preroll value
	 */
	public int getAudioPreroll() {
		return callInterleavingParameter(0x12, 0);
	}
	
	/**
	 * set both Interleaving- and Audio-Preroll value	
	 * @param frequency
	 * @param audioPreroll
	 */
	public void setInterleaving(int frequency, int audioPreroll) throws DSJException {
		// Frequency goes in the high 16 bits and preroll in the low 16. Preroll must be in
		// 0..65535, or its upper bits overwrite the frequency. For example, 10 and 500 send
		// 0x000A01F4.
		callInterleavingParameter(1, (frequency << 16) | audioPreroll);
	}
	
	private int callInterleavingParameter(int fn, int val) throws DSJException {
		checkNotReleased();
		int ret;
		// Only results below -1 are errors. -1 is returned as a value.
		if((ret = nativeHandleICIParameter(nativePointer, fn, val)) < -1) {
			throw new DSJException("Call to IConfigInterleaving failed " + DSJException.hresultToHexString(ret), ret);
		}
		return ret;
	}

	native int nativeHandleICIParameter(long ptr, int fn, int val);
	
}
