/*
 * Configures an AVI multiplexer's master stream and compatibility index through one native call:
 * codes 0 and 1 write, codes 16 and 17 read the same settings. Booleans travel as 1 or 0, and
 * results below -1 are raised as a DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IConfigAviMux extends COMObject {

  	IConfigAviMux(DSFilter p, long instancePointer) {
		filter = p;
		clsid = "{5ACD6AA0-F482-11CE-8B67-00AA00A3F1A6}";
		handle = instancePointer;
	}
	
	public int getMasterStream() {
		return handleAviMuxParameter(16, 0);
	}

	public void setMasterStream(int stream) throws DSJException {
		handleAviMuxParameter(0, stream);
	}

	public boolean getCompatibilityIndex() {
		// Any positive native result counts as enabled.
		if(handleAviMuxParameter(17, 0) > 0) return true;
		else return false;
	}

	public void setCompatibilityIndex(boolean b) throws DSJException {
		handleAviMuxParameter(1, (b ? 1 : 0));
	}

	private int handleAviMuxParameter(int index, int value) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeHandleICAMParameter(handle, index, value);
		if(toReturn < -1) throw new DSJException("Call to IConfigAVIMux failed "+ DSJException.hresultToHexString(toReturn), toReturn);
		
		return toReturn;
	}
	
	native int nativeHandleICAMParameter(long handle, int index, int value);
}
