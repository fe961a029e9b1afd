/*
 * Wraps a native demultiplexer interface pointer held for a filter and forwards output-pin
 * creation, deletion and media-type changes to native methods, using the stored handle.
 * createOutputPin first checks that the object has not been released. It throws a DSJException on
 * a negative status. It then returns the filter's pin looked up by the same string.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

public class IMpeg2Demultiplexer extends COMObject {

	IMpeg2Demultiplexer(DSFilter filter, long handle) {
		this.filter = filter;
		clsid =  "{436eee9c-264f-4242-90e1-4e330c107512}";
		this.nativePointer = handle;
	}

	public DSFilter.DSPin createOutputPin(String mediaType, DSMediaType mt) throws DSJException {
		checkNotReleased();
		int response;
		// A negative result is a COM failure code. On success, the new pin is looked up on the
		// owning filter by the string passed as mediaType.
		if((response =  nativeCreateOutputPin(nativePointer, mediaType, mt)) < 0) 
			throw new DSJException("Can't create pin: "+DSJException.hresultToHexString(response), response);
		return filter.getPin(mediaType);
	}
	
	/**
	 * Returns the raw native status, so callers must test it for a negative failure value
	 * themselves.
	 */
	public int deleteOutputPin(String pinName) {
		return nativeDeleteOutputPin(nativePointer, pinName);	
	}
	
	public int setOutputPinMediaType(String pinName, DSMediaType mt) {
		return nativeSetOutputPinMediaType(nativePointer, pinName, mt);
	}
	
	DSFilter getFilter() {
		return filter;
	}
	
	native int nativeCreateOutputPin(long handle, String mediaType, DSMediaType mt);
	native int nativeDeleteOutputPin(long handle, String pinName);
	native int nativeSetOutputPinMediaType(long handle, String pinName, DSMediaType mt);
}
