/*
 * Configures how a filter interleaves streams, using one native call selected by an index: 0 sets
 * the mode, 1 sets frequency and preroll together, and 16 to 18 read mode, frequency and preroll.
 * Results below -1 are raised as a DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IConfigInterleaving extends COMObject {

  	/**
  	 * Mode values for setMode and getMode.
  	 */
  	public static final int INTERLEAVE_NONE            = 0x00000000;
	public static final int INTERLEAVE_CAPTURE         = 0x00000001;
	public static final int INTERLEAVE_FULL            = 0x00000002;
	public static final int INTERLEAVE_NONE_BUFFERED   = 0x00000003;


  	IConfigInterleaving(DSFilter p, long instancePointer) {
		filter = p;
		clsid = "{BEE3D220-157B-11D0-BD23-00A0C911CE86}";
		handle = instancePointer;
	}
	
	public int getMode() {
		return handleInterleavingParameter(16, 0);
	}
	
	public void setMode(int mode) throws DSJException {
		handleInterleavingParameter(0, mode);
	}
	
	public int getInterleavingFrequency() {
		return handleInterleavingParameter(17, 0);
	}
	
	public int getAudioPreroll() {
		return handleInterleavingParameter(18, 0);
	}
	
	public void setInterleaving(int millis, int prerollInMillis) throws DSJException {
		// Both times share one int, frequency in the upper 16 bits: 500 ms with 100 ms preroll
		// gives (500 << 16) | 100 = 32768100. A preroll above 65535 would spill into the frequency
		// bits.
		handleInterleavingParameter(1, (millis << 16) | prerollInMillis);
	}
	
	
	private int handleInterleavingParameter(int index, int value) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeHandleICIParameter(handle, index, value);
		if(toReturn < -1) throw new DSJException("Call to IConfigInterleaving failed "+ DSJException.hresultToHexString(toReturn), toReturn);
		
		return toReturn;
	}
	native int nativeHandleICIParameter(long handle, int index, int value);
	
}
