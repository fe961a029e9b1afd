package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSMediaType;

import java.util.Vector;

/**
 * DMO represents the base class for all DirectX Media Object (DMO) representations
 * in dsj.
 */
public class DMO extends COMObject{
	private DMOParameterInfo[] parameterInfos;
	
	DSMediaType mediaType;
	
	/** Value indicating a parameter is read-only */
	public static final int READ_ONLY = -1;
	
	/** Capability indicating that if an automation call is made, the parameter will make a jump to the new value. In other words, no value can exist in between the old and new parameter values */
	public static final int CURVE_JUMP = 1;
	
	/** Capability indicating that the parameter value will change linearly. */
	public static final int CURVE_LINEAR = 2;
	
	
	/** Capability indicating that the parameter changes accelerate quadratically (curve^2).
	No other flag should be set if this flag is present, except possibly the 
	DME_CURVE_INVSQUARE flag. */
	public static final int CURVE_SQUARE = 4;
	
	/** Capability indicating that the parameter changes decelerate quadratically . No other 
	flag should be set if this flag is present, except possibly the DME_CURVE_SQUARE flag*/
	public static final int CURVE_INVSQUARE = 8;
	
	/** Capability indicating that the parameter value will change sinusoidally. */	
	public static final int CURVE_SINE = 16;
	
	/** Data type indicating that the value has an integer implementation */
	public static final int MPT_INT = 0;
	
	/** Data type indicating that the value has a floating-point implementation */
	public static final int MPT_FLOAT = 1;
	
	/** Data type indicating that the value has a boolean implementation */
	public static final int MPT_BOOL = 2;
	
	/** Data type indicating that the value is an enumeration */
	public static final int MPT_ENUM = 3;

	
	/**
	 * Keeps the media type so that DMOParameterInfo can size its overrides from it.
	 */
	DMO(DSFilter filter, long ptr, DSMediaType type){
		this.filter = filter;
		this.mediaType = type;
		// getCLSID therefore returns the IMediaObject interface id for every DMO, not the DMO's
		// own class id.
		clsid = COMFactory.IID_IMediaObject;
		nativePointer = ptr;
	}
	
	/**
	 * Retrieves parameter information from the DMO.
	 */
	public DMOParameterInfo[] getParameterInfo(){
		checkNotReleased();
		// Parameter info is fetched from native code once and then cached. Every later call
		// returns the same array instance, so changes to it affect all callers.
		if(parameterInfos != null) return parameterInfos;
		Vector v = new Vector();
		nativeGetParameterInfo(nativePointer, v);
		// If the native call adds nothing, a zero-length array is cached and no parameter can be
		// set or read.
		parameterInfos = new DMOParameterInfo[v.size()];
		v.copyInto(parameterInfos);
		return parameterInfos;
	}
	
	/**
	 * Sets a property on the underlying DMO.
	 * @param name Property name
	 * @param value Property value as float
	 */
	public void setParameter(String name, float value){
		checkNotReleased();
		if(parameterInfos == null) parameterInfos = getParameterInfo();
		int pIndex = -1;
		for(int i = 0; i< parameterInfos.length; i++){
			// The first case-insensitive name match wins.
			if(parameterInfos[i].getName().equalsIgnoreCase(name)){
				pIndex = i;
				break;
			}
		}
		// An unknown name is ignored without error.
		if(pIndex <0) return ;
		// Mode 0 writes and mode 1 reads. The index is the position in the cached array, not
		// DMOParameterInfo.getIndex().
		nativeHandleDMOParameter(nativePointer, 0, pIndex, name, value);
	}
	
	/**
	 * Sets a property on the underlying DMO.
	 * @param index Property index
	 * @param value Property value as float
	 */
	public void setParameter(int index, float value){
		checkNotReleased();
		if(parameterInfos == null) parameterInfos = getParameterInfo();
		// The index must lie in 0..length-1 of the parameter info, or an
		// ArrayIndexOutOfBoundsException is thrown.
		nativeHandleDMOParameter(nativePointer, 0, index, parameterInfos[index].getName(), value);
	}
	
	/**
	 * Queries the value on a parameter.
	 * @param index Property index
	 * @return Property value as float
	 */
	public float getParameter(int index){
		checkNotReleased();
		if(parameterInfos == null) parameterInfos = getParameterInfo();
		return nativeHandleDMOParameter(nativePointer, 1, index, parameterInfos[index].getName(), 0);
	}
	
	/**
	 * Queries the value on a parameter.
	 * @param name Property name
	 * @return Property value as float or -1 if the parameter could not be found
	 */
	public float getParameter(String name){
		checkNotReleased();
		if(parameterInfos == null) parameterInfos = getParameterInfo();
		int pIndex = -1;
		for(int i = 0; i< parameterInfos.length; i++){
			if(parameterInfos[i].getName().equalsIgnoreCase(name)){
				pIndex = i;
				break;
			}
		}
		// -1 for an unknown name cannot be told apart from a parameter whose value is -1.
		if(pIndex <0) return -1;
		return nativeHandleDMOParameter(nativePointer, 1, pIndex, name, 0);
	}

	static native String getCLSIDforDMO(String name);
	
	native int nativeGetParameterInfo(long ptr, Vector v);
	
	native int nativeGetTOC(long ptr);
	
	native float nativeHandleDMOParameter(long ptr, int mode, int index, String name, float value);

	/**
	 * Defines information about the parameters that the object supports.
	 */
	public class DMOParameterInfo{
		private int caps, index, type;
		private String name;
		private float minimum, maximum, defaultValue;

		
		private DMOParameterInfo(String name, int index, int type, int caps, float min, float max, float def){
			this.name = name;
			this.type = type;
			this.caps = caps;
			
			this.minimum = min;
			this.maximum = max;
			this.defaultValue = def;
			this.index = index;
			/*
			 * set some sensible overrides
			 */
			if(name.indexOf("LEFT") != -1 || name.indexOf("WIDTH") != -1 || name.indexOf("APX") != -1){
				// For a 640x480 frame, a WIDTH parameter gets maximum 640 and default 640, and a
				// LEFT parameter only gets maximum 640.
				maximum = mediaType.getWidth();
				if(name.indexOf("WIDTH") != -1) defaultValue = maximum;
			}else if(name.indexOf("TOP") != -1 || name.indexOf("HEIGHT") != -1 || name.indexOf("APY") != -1){
				maximum = mediaType.getHeight();
				if(name.indexOf("HEIGHT") != -1) defaultValue = maximum;
			}else if(name.indexOf("MFPKEY_COLORCONV_MODE") != -1){
				maximum = 2;
				// Caps are overwritten with CURVE_JUMP alone.
				this.caps = 1;
			}else if(name.indexOf("MFPKEY_CONV_INPUTFRAMERATE") != -1|| name.indexOf("MFPKEY_CONV_OUTPUTFRAMERATE") != -1){
				this.caps = 1;
				defaultValue = mediaType.getFrameRate();
			}
			// The default is forced into [minimum, maximum]. Default 30 with min 0 and max 25
			// becomes 25. If minimum exceeds maximum, the minimum test runs first.
			if(defaultValue < minimum) defaultValue = minimum;
			else if(defaultValue > maximum) defaultValue = maximum;
		}
		
		/**
		 * Retrieves the name of the paramater
		 */
		public String getName(){
			return name;
		}
		
		/**
		 * Retrieves the type of paramater. Possible values are 
		 * DMO.MPT_INT, DMO.MPT_FLOAT, DMO.MPT_BOOL or DMO.MPT_ENUM.
		 */
		public int getType(){
			return type;
		}
		
		/**
		 * Retrieves flags indicating capabilities of the parameter. Possible flags
		 * can be created by combining one or more of the following:
		 * DMO.READ_ONLY, DMO.CURVE_JUMP, DMO.CURVE_LINEAR, DMO.CURVE_SQUARE,
		 * DMO.CURVE_INVSQUARE and DMO.CURVE_SINE
		 */		
		public int getCaps(){
			return caps;
		}
		
		/**
		 * Retrieves the index on the parameter.
		 */
		public int getIndex(){
			return index;
		}
		
		/**
		 * Retrieves the minimum value for this parameter.
		 */
		public float getMinimum(){
			return minimum;
		}
		
		/**
		 * Retrieves the maximum value for this parameter.
		 */
		public float getMaximum(){
			return maximum;
		}
		
		/**
		 * Retrieves the default value for this parameter.
		 */
		public float getDefault(){
			return defaultValue;
		}
		
		public String toString(){
			return "DMOParameterInfo:\nname: "+name+"\nindex: "+index+"\ntype: "+type+"\ncaps: "+caps+"\nmin: "+minimum+"\nmax: "+maximum+"\ndef: "+defaultValue;
		}
		
	}
}
