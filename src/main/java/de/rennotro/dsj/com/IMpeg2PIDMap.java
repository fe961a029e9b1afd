/*
 * Wraps a native PID-mapping interface for one pin and keeps that pin and its filter. mapPIDs and
 * unmapPIDs pass the PID array to native code and turn a negative status into a DSJException.
 * getMappedPIDs returns the native array, except that a lone negative element is treated as an
 * error code.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IMpeg2PIDMap extends COMObject {
	/**
	 * These constants are the values for the type argument of mapPIDs.
	 */
	public static final int MEDIA_TRANSPORT_PACKET = 0;
	public static final int MEDIA_ELEMENTARY_STREAM = 1;
	public static final int MEDIA_MPEG2_PSI = 2;
	public static final int MEDIA_TRANSPORT_PAYLOAD = 3;

	IMpeg2PIDMap(DSFilter.DSPin pin, long handle) {
		this.pin = pin;
		this.filter = pin.getFilter();
		clsid =  "{afb6c2a1-2c41-11d3-8a60-0000f81e0e4a}";
		this.nativePointer = handle;
	}

	public void mapPIDs(int[] pids, int type) {
		checkNotReleased();
		int response;
		if((response = nativeMapPIDs(nativePointer, pids, type)) < 0) 
			throw new DSJException("Failed to map PIDs: "+DSJException.hresultToHexString(response), response);
	}

	public void unmapPIDs(int[] pids) {
		checkNotReleased();
		int response;
		if((response = nativeUnmapPIDs(nativePointer, pids)) < 0) 
			throw new DSJException("Failed to unmap PIDs: "+DSJException.hresultToHexString(response), response);
	}

	public int[] getMappedPIDs() {
		checkNotReleased();
		int[] pids = nativeGetPIDs(nativePointer);
		// A one-element array holding a negative value is a failure code rather than a PID. For
		// example, {-5} throws with code -5, while {256, 257} is returned unchanged.
		if(pids.length == 1 && pids[0] < 0)
			throw new DSJException("Failed to get PIDs: "+DSJException.hresultToHexString(pids[0]), pids[0]);	
		return pids;
	}

	native int nativeMapPIDs(long handle, int[] pids, int type);
	native int nativeUnmapPIDs(long handle, int[] pids);
	native int[] nativeGetPIDs(long handle);
}
