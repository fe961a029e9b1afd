package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

/**
 * COMObject representation for IAMStreamConfig interface.
 *
 */
public class IAMStreamConfig extends COMObject {

	/**
	 * IAMStreamConfig description
	 *
	 * @param pin			pin the interface belongs to
	 * @param handle		native handle to IAMStreamConfig interface associated with a DSPin
	 */
	IAMStreamConfig(DSFilter.DSPin pin, long handle) {
		this.pin = pin;
		clsid = COMFactory.IID_IAMStreamConfig;
		this.handle = handle;
	}

	/**
	 * Retrieves the count of supported capabilities for the associated pin.
	 */
	public int getNumberOfCapabilities() {
		// Index -1 with a null array asks the native side for the count instead of one entry.
		return nativeGetStreamCaps(handle, -1, null);
	}

	/**
	 * Retrieves one of the supported formats by index.
	 *
	 * @param index format index
	 */
	public DSMediaType getFormat(int index) throws DSJException {
		DSMediaType ent;
		// A null result from the native side means the format could not be read; it is reported as
		// an exception rather than returned.
		if ((ent = (DSMediaType)nativeGetFormat(handle, index))==null) throw new DSJException("Failed to get format", -3);
		return ent;
	}

	/**
	 * Retrieves the native stream config caps at the given index as a flat int array.
	 *
	 * @return 26 values, or only the first 10 for the shorter caps structure
	 */
	public int[] getStreamCaps(int index) throws DSJException {
		// Sized for the longer caps structure; the native side fills it for any index of 0 or
		// more.
		int[] caps = new int[26];
		int hr;
		// A negative HRESULT means failure; the hex form goes into the message and the raw value
		// into the exception code.
		if ((hr = nativeGetStreamCaps(handle, index, caps))<0) throw new DSJException("Failed to get StreamConfigCaps: " + DSJException.hresultToHexString(hr), hr);
		if (caps[0]==1935963489) {//shorter caps structure, only the first 10 values apply
			int[] c = new int[10];
			// Only the leading values are copied, so callers can tell the two layouts apart by
			// array length, 10 or 26.
			System.arraycopy(caps, 0, c, 0, c.length);
			return c;
		}
		return caps;
	}

	/**
	 * Sets the format on associated pin.
	 *
	 * @param mt media type to set
	 */
	public void setFormat(DSMediaType mt) {
		int hr;
		// Only negative HRESULTs fail; success codes above zero are accepted.
		if ((hr = nativeSetFormat(handle, mt))<0)throw new DSJException("Failed to set format: " + DSJException.hresultToHexString(hr), hr);
	}

//---------------------------- NATIVE METHOD DECLARATIONS --------------------------------

	/**
	 * Parameters & Return value:
	 * @param handle	- native handle
	 * @param index		- caps index, -1 to retrieve the count
	 * @param caps		- array to hold result (twentysix elements) if index >= 0
	 */
	native int nativeGetStreamCaps(long handle, int index, int[] caps);

	/**
	 * Parameters & Return value:
	 * @param handle	- native handle
	 * @param index		- type index to retrieve
	 * @return Object	- media type DSMediaType
	 */
	native Object nativeGetFormat(long handle, int index);

	/**
	 * Parameters & Return value:
	 * @param handle	- native handle
	 * @param mt		- type to set
	 * @return int		- hr, negative value indicates failure
	 */
	native int nativeSetFormat(long handle, DSMediaType mt);
}
