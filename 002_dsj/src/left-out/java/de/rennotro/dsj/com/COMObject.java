package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * Class for wrapping native COM interface instances. Native resources are freed via a call to release().
 */
public class COMObject {

	/**native handle to COM interface*/
	long handle;
	/**class identifier string*/
	String clsid;
	/**original filter the interface described by this COMObject object is associated with*/
	DSFilter filter;
	/**original pin the interface described by this COMObject object is associated with*/
	DSFilter.DSPin pin;
	/**indicates whether or not the object has been released natively*/
	boolean released;

	/**
	 * Releases native resources. The object can not be used after release; releasing it
	 * a second time throws a DSJException.
	 */
	public void release() {
		// The check comes first so a second release throws instead of freeing the handle twice.
		checkNotReleased();
		// The flag is set before the native call, so the object counts as released even if the
		// native release fails.
		released = true;
		nativeRelease(handle);
	};

	/**
	 * Returns the DSFilter this interface belongs to.
	 */
	public Object getServer() {
		// Wrappers built from a pin leave filter null and report the pin's filter instead.
		if (filter!=null) return filter; else return pin.getFilter();
	}

	/**
	 * General method for retrieving the class id of this interface.
	 *
	 * @return	clsid
	 */
	public String getCLSID() {
		return clsid;
	}

	/**
	 * Throws a DSJException if this instance has already been released natively.
	 */
	final void checkNotReleased() {
		// Every public call that uses the handle should run this first to avoid using a released
		// handle.
		if (released) throw new DSJException("The native object is no longer valid", -3);
	}
//-------------------------------------------------------NATIVE CALLS -----------------------------------------------------------------------------

	/**
	 * Parameters:
	 * @param handle	- native handle to interface
	 * @return int		- hr
	 */
	native int nativeRelease(long handle);

}
