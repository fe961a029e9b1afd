/*
 * Lists and switches the streams a filter exposes, each reached by a zero-based index below
 * getStreamCount. Each method calls native code with the stored pointer and turns a negative
 * status or a null result into a DSJException. The media type comes back through a Vector that
 * native code fills, because the native call's own return value carries the status.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

public class IAMStreamSelect extends COMObject {

    /**
     * Bits describing a stream's state, found in the getStreamInfo result.
     */
    public static final int AMSTREAMSELECTINFO_ENABLED = 0x00000001;
    public static final int AMSTREAMSELECTINFO_EXCLUSIVE = 0x00000002;

    /**
     * Flags for enable: enable one stream, or enable all streams.
     */
    public static final int AMSTREAMSELECTENABLE_ENABLE = 0x00000001;
    public static final int AMSTREAMSELECTENABLE_ENABLEALL = 0x00000002;


	IAMStreamSelect(DSFilter source, long instancePointer) {
		filter = source;
		clsid = "{C1960960-17F5-11D1-ABE1-00A0C905F375}";
		nativePointer = instancePointer;
	}
	
	public int getStreamCount() throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeGetStreamCount(nativePointer);
		// The message shows the raw negative number rather than its hex form.
		if(toReturn < 0) throw new DSJException("Failed to get stream count: "+toReturn, toReturn);
		
		return toReturn;
	}
	
	public void enable(int index, int flags) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeEnableStream(nativePointer, index, flags);
		if(toReturn < 0) throw new DSJException("Failed to enable stream: "+ DSJException.hresultToHexString(toReturn), toReturn);
	}
	
	public DSMediaType getStreamMediaType(int index) throws DSJException {
		checkNotReleased();

		java.util.Vector pmt = new java.util.Vector();

		int ret;
		// The Vector starts empty; on success, native code is expected to place the media type at
		// element 0, which is then cast.
		if((ret = nativeGetStreamMediaType(nativePointer, index, pmt)) < 0)  throw new DSJException("Can't get stream mediatype: "+ DSJException.hresultToHexString(ret), ret);
		
		return (DSMediaType)pmt.get(0);
	}
	
	public String getStreamName(int index) throws DSJException {
		checkNotReleased();
				
		String toReturn = nativeGetStreamName(nativePointer, index);
		// A null name has no status of its own, so the generic unknown-error code is reported.
		if(toReturn == null) throw new DSJException("Failed to get stream name", DSJException.E_UNKNOWN);
		
		return toReturn;
	}
	
	public int[] getStreamInfo(int index) throws DSJException {
		checkNotReleased();
				
		int[] toReturn = nativeGetStreamInfo(nativePointer, index);
		if(toReturn == null) throw new DSJException("Failed to get stream info", DSJException.E_UNKNOWN);
		
		return toReturn;
	}


	native int nativeGetStreamCount(long handle);
	native int nativeEnableStream(long handle, int index, int flags);
	native int nativeGetStreamMediaType(long handle, int index, java.util.Vector pmt);
	native String nativeGetStreamName(long handle, int index);
	native int[] nativeGetStreamInfo(long handle, int index);
}
