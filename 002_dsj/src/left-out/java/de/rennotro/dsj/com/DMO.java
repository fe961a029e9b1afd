package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSMediaType;

import java.util.Vector;

/**
 * COMObject representation of a DMO's IMediaObject interface.
 */
public class DMO extends COMObject {

	/**media type of the DMO's connection*/
	DSMediaType mediaType;
	/**array of parameter info wrappers*/
	private DMOParameterInfo[] parameterInfo;

	/**Cap flag indicating read only properties*/
	public static final int READ_ONLY = -1;
	/**Cap flag indicating jump curve*/
	public static final int CURVE_JUMP = 0x01;
	/**Cap flag indicating linear curve*/
	public static final int CURVE_LINEAR = 0x02;
	/**Cap flag indicating square curve*/
	public static final int CURVE_SQUARE = 0x04;
	/**Cap flag indicating inverse square curve*/
	public static final int CURVE_INVSQUARE = 0x08;
	/**Cap flag indicating sine curve*/
	public static final int CURVE_SINE = 0x10;
	/**Parameter type indicating INT*/
	public static final int MPT_INT = 0x0;
	/**Parameter type indicating float*/
	public static final int MPT_FLOAT = 0x1;
	/**Parameter type indicating boolean*/
	public static final int MPT_BOOL = 0x2;
	/**Parameter type indicating enumerated type*/
	public static final int MPT_ENUM = 0x3;

	/**
	 * DMO wrapper
	 *
	 * @param filter		corresponding filter
	 * @param handle		native handle to the IMediaObject interface
	 * @param mediaType		media type of the DMO's connection
	 */
	DMO(DSFilter filter, long handle, DSMediaType mediaType) {
		this.filter = filter;
		this.mediaType = mediaType;
		// The CLSID field holds the IMediaObject IID for every DMO wrapper, whatever the DMO's own
		// CLSID is.
		clsid = COMFactory.IID_IMediaObject;
		this.handle = handle;
	}

	/**
	 * Returns an array of wrappers for parameter info. The result is cached after the first call.
	 *
	 * @return array of DMOParameterInfo wrappers
	 */
	public DMOParameterInfo[] getParameterInfo() {
		checkNotReleased();
		// Cached after the first call; later native changes to the parameter list are not seen.
		if (parameterInfo!=null) return parameterInfo;
		Vector v = new Vector();
		// The native side fills the vector; its order gives the parameter indexes used by the
		// setters and getters.
		nativeGetParameterInfo(handle, v);
		parameterInfo = new DMOParameterInfo[v.size()];
		v.copyInto(parameterInfo);
		return parameterInfo;
	}

	/**
	 * Sets a parameter by name. Unknown names are ignored.
	 *
	 * @param paramName	parameter name
	 * @param value		value to set
	 */
	public void setParameter(String paramName, float value) {
		checkNotReleased();
		// Loads the cache on first use so names can be resolved to indexes.
		if (parameterInfo==null) parameterInfo = getParameterInfo();
		int s = -1;
		// Names match case-insensitively and the first match wins.
		for (int i = 0; i<parameterInfo.length; i++) if (parameterInfo[i].getName().equalsIgnoreCase(paramName)) {
			s = i;
			break;
		}
		// An unknown name is silently ignored, no exception is thrown.
		if (s<0) return;
		// Mode 0 sets the value.
		nativeHandleDMOParameter(handle, 0, s, paramName, value);
	}

	/**
	 * Sets a parameter by index.
	 *
	 * @param index		parameter index
	 * @param value		value to set
	 */
	public void setParameter(int index, float value) {
		checkNotReleased();
		if (parameterInfo==null) parameterInfo = getParameterInfo();
		// The index is not checked here; an index outside the parameter list throws
		// ArrayIndexOutOfBoundsException.
		nativeHandleDMOParameter(handle, 0, index, parameterInfo[index].getName(), value);
	}

	/**
	 * Retrieves a parameter by index.
	 *
	 * @param index		parameter index
	 * @return current parameter value
	 */
	public float getParameter(int index) {
		checkNotReleased();
		if (parameterInfo==null) parameterInfo = getParameterInfo();
		// Mode 1 reads the value; the value argument is unused for a read.
		return nativeHandleDMOParameter(handle, 1, index, parameterInfo[index].getName(), 0F);
	}

	/**
	 * Retrieves a parameter by name.
	 *
	 * @param paramName	parameter name
	 * @return current parameter value, -1 if parameter cannot be found
	 */
	public float getParameter(String paramName) {
		checkNotReleased();
		if (parameterInfo==null) parameterInfo = getParameterInfo();
		int s = -1;
		for (int i = 0; i<parameterInfo.length; i++) if (parameterInfo[i].getName().equalsIgnoreCase(paramName)) {
			s = i;
			break;
		}
		// -1 is returned for an unknown name, which is indistinguishable from a parameter whose
		// value really is -1.
		if (s<0) return -1F;
		return nativeHandleDMOParameter(handle, 1, s, paramName, 0F);
	}

//-------------------------------------------------- PARAMETER INFO -----------------------------------------------------------------------------

	/**
	 * Description of a DMO parameter.
	 *
	 */
	public class DMOParameterInfo {
		/**parameter name*/
		private String name;
		/**parameter index*/
		private int index;
		/**parameter value type*/
		private int type;
		/**parameter caps*/
		private int caps;
		/**parameter min allowed value*/
		private float minimum;
		/**parameter max allowed value*/
		private float maximum;
		/**parameter default value*/
		private float defaultValue;

		/**
		 * Parameter info wrapper. Maximums of position and size parameters are taken from the media type's
		 * width or height, frame rate parameters default to the media type's frame rate. The default is
		 * clamped to the minimum / maximum.
		 *
		 * @param paramName parameter name
		 * @param paramIndex parameter index
		 * @param paramType parameter type
		 * @param paramCaps parameter caps
		 * @param min minimum allowed parameter value
		 * @param max maximum allowed parameter value
		 * @param def parameter default value
		 */
		private DMOParameterInfo(String paramName, int paramIndex, int paramType, int paramCaps, float min, float max, float def) {
			name = paramName;
			type = paramType;
			caps = paramCaps;
			minimum = min;
			maximum = max;
			defaultValue = def;
			index = paramIndex;
			// Name matching is case-sensitive. A horizontal position or size gets the frame width
			// as maximum; a width defaults to the full width, for example 640 for a 640 pixel
			// frame.
			if (name.indexOf("LEFT")!=-1 || name.indexOf("WIDTH")!=-1 || name.indexOf("APX")!=-1) {
				maximum = mediaType.getWidth();
				if (name.indexOf("WIDTH")!=-1) defaultValue = maximum;
			} else if (name.indexOf("TOP")!=-1 || name.indexOf("HEIGHT")!=-1 || name.indexOf("APY")!=-1) {
				// A vertical position or size gets the frame height as maximum; a height defaults
				// to the full height.
				maximum = mediaType.getHeight();
				if (name.indexOf("HEIGHT")!=-1) defaultValue = maximum;
			} else if (name.indexOf("MFPKEY_COLORCONV_MODE")!=-1) {
				// Color conversion mode is limited to 0 through 2 and treated as stepped rather
				// than interpolated.
				maximum = 2;
				caps = CURVE_JUMP;
			} else if (name.indexOf("MFPKEY_CONV_INPUTFRAMERATE")!=-1 || name.indexOf("MFPKEY_CONV_OUTPUTFRAMERATE")!=-1) {
				caps = CURVE_JUMP;
				// Frame rate parameters default to the connection's rate but keep the native min
				// and max.
				defaultValue = mediaType.getFrameRate();
			}
			// The default is clamped last, after any overrides above, so for example a default of
			// 720 with a maximum of 640 becomes 640.
			if (defaultValue<minimum) defaultValue = minimum;
			else if (defaultValue>maximum) defaultValue = maximum;
		}

		public String getName() {return name;}
		public int getType() {return type;}
		public int getCaps() {return caps;}
		public int getIndex() {return index;}
		public float getMinimum() {return minimum;}
		public float getMaximum() {return maximum;}
		public float getDefault() {return defaultValue;}

		@Override
		public String toString() {
			return	"DMOParameterInfo:\n" +
					"name: " + name + "\n" +
					"index: " + index + "\n" +
					"type: " + type + "\n" +
					"caps: " + caps + "\n" +
					"min: " + minimum + "\n" +
					"max: " + maximum + "\n" +
					"def: " + defaultValue;
		}
	}
//---------------------------- NATIVE METHOD DECLARATIONS --------------------------------

	/**
	 * Parameters:
	 * @param handle	- native handle
	 * @param vec		- vector to fill with the DMO's parameter info
	 * @return int		- hr
	 */
	native int nativeGetParameterInfo(long handle, Vector vec);

	/**
	 * Parameters & Return value:
	 * @param handle	- native handle
	 * @param mode
	 *  - 0: set
	 *  - 1: get
	 * @param index		- parameter index
	 * @param name		- parameter name
	 * @param value		- parameter value (set only)
	 * @return float	- parameter value (get only)
	 */
	native float nativeHandleDMOParameter(long handle, int mode, int index, String name, float value);

	
	/**
	 * Retrieves DMO classID.
	 */
	static native String getCLSIDforDMO(String name);

	/**
	 * Parameters & Return value:
	 * @param handle	- native handle
	 * @return int
	 */
	 native int nativeGetTOC(long handle);
}
