package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * The superclass to all COM interface implementations in dsj.
 */
public class COMObject{
	/**
	 * In the shown subclasses, pin-based wrappers set pin and filter-based ones set filter.
	 * getServer depends on one of them being set.
	 */
	DSFilter.DSPin pin;
	DSFilter filter;
	long nativePointer;
	String clsid;
	boolean released;
	
	/**
	 * Releases the native interface.
	 */
	public void release(){
		// A second release throws instead of releasing the native pointer twice.
		checkNotReleased();
		// The flag is set before the native call, so the wrapper counts as released even if
		// nativeRelease fails.
		released = true;
		nativeRelease(nativePointer);
	}
	
	/**
	 * Retrieves the server object this interface implementation has been retrieved from. 
	 */
	public Object getServer(){
		if(filter != null) return filter;
		else return pin.getFilter();
	}
	
	/**
	 * Retrieves the CLSID of this COM interface.
	 */
	public String getCLSID(){
		return clsid;
	}
	
	final void checkNotReleased(){
		if(released) throw new DSJException("The native object is no longer valid", DSJException.E_NULL);
	}
	
	native int nativeRelease(long ptr);
}
