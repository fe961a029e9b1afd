package de.rennotro.dsj.edit;

/**
 * Keyframe/parameter value pair for filter/effect automation.
 * 
 * @see EffectDescription
 */
public class CuePoint {
	
    private String parameterName;
    private int time;
	private float value;
	private int curve;
	private int parameterID;
	
	/**
	 * Create a new CuePoint object.
	 * @param name parameter name.
	 * @param time milliseconds (relative track time) since track beginning.
	 * @param value parameter value at CuePoint.
	 * @param curve parameter course till next CuePoint.
	 */
    public CuePoint(String name, int time, float value, int curve) {
        this.parameterName = name;
    	this.time = time;
    	this.value = value;
		this.curve = curve;
		// The ID is derived once from the name. The name has no setter, so the two stay
		// consistent. A null name throws NullPointerException here.
		parameterID = idForParameterName(parameterName);
    }
    
    /* value is given in thousandths */
    CuePoint(String name, int time, int value, int curve) {
        this.parameterName = name;
    	this.time = time;
    	// The int value is in thousandths, so 2500 becomes 2.5f.
    	this.value = (float) value / 1000f;
		this.curve = curve;
		parameterID = idForParameterName(parameterName);
    }
    
    /**
	 * @return the float value the parameter will be set to at this CuePoint.
	 */
	public float getValue() {return value;}
	
    /**
	 * @return the time in milliseconds (relative to track beginning) for this CuePoint.
	 */
	public int getTime() {return time;}
	
    /**
	 * @return the curvature of the parameter course till next CuePoint.
	 */
	public int getCurve() {return curve;}
	
	/**
	 * Set the value the parameter will be set to at this CuePoint.
	 * @param v new parameter value.
	 */
	public void setFloatValue(float v) {this.value = v;}
	
	/**
	 * Set the value the parameter will be set to at this CuePoint.
	 * @param v new parameter value.
	 */
	public void setIntValue(int v) {this.value = v;}
	
	/**
	 * Set the time for this CuePoint.
	 * @param t time of this CuePoint in milliseconds since beginning of track.
	 */
	public void setTime(int t) {time = t;}
	
	/**
	 * Set the curvature of the parameter course till next CuePoint.<br/>
	 * 0 - Jumps to the value of this CuePoint.
	 * 1 - Linear increase/decrease to the value of next CuePoint.
	 * @param t value of curvature type.
	 */
	public void setCurve(int t) {curve = t;}

	/**
	 * @return the parameters effect internal ID. Typically 0 for the value parameter of audio filters. 
	 */
	public int getParameterID() {return parameterID;}

    /**
	 * @return name of the parameter controlled by this CuePoint.
	 */
	public String getParameterName() {return parameterName;}

    @Override
    public String toString() {return "parameter: "+parameterName+", time: "+time+", value: "+value+", interpolation: "+curve;}

	/* static convenience method to identify parameters */
	static int idForParameterName(String paramName) {
	
		
		// Names match case-insensitively and the first match wins. IDs are only unique within one
		// effect, so BorderColor, Width and Hue all give 0. OffsetX and OffsetY always resolve
		// through the wipe group to 5 and 6. Unknown names also give 0, the same as "vol".
		if(paramName.equalsIgnoreCase("vol")) return 0;
		
		/* smpte wipe */
		if(paramName.equalsIgnoreCase("BorderColor")) return 0;
		if(paramName.equalsIgnoreCase("BorderSoftness")) return 1;
		if(paramName.equalsIgnoreCase("BorderWidth")) return 2;
		if(paramName.equalsIgnoreCase("MaskName")) return 3;
		if(paramName.equalsIgnoreCase("MaskNum")) return 4;
		if(paramName.equalsIgnoreCase("OffsetX")) return 5;
		if(paramName.equalsIgnoreCase("OffsetY")) return 6;
		if(paramName.equalsIgnoreCase("ReplicateX")) return 7;
		if(paramName.equalsIgnoreCase("ReplicateY")) return 8;
		if(paramName.equalsIgnoreCase("ScaleX")) return 9;
		if(paramName.equalsIgnoreCase("ScaleY")) return 10;
		
		/* compositor */
		if(paramName.equalsIgnoreCase("Width")) return 0;
		if(paramName.equalsIgnoreCase("Height")) return 1;
		if(paramName.equalsIgnoreCase("SrcOffsetX")) return 2;
		if(paramName.equalsIgnoreCase("SrcOffsetY")) return 3;
		if(paramName.equalsIgnoreCase("SrcWidth")) return 4;
		if(paramName.equalsIgnoreCase("SrcHeight")) return 7;
		
		/* key */
		if(paramName.equalsIgnoreCase("Hue")) return 0;
		if(paramName.equalsIgnoreCase("Invert")) return 1;
		if(paramName.equalsIgnoreCase("KeyType")) return 2;
		if(paramName.equalsIgnoreCase("Luminance")) return 3;
		if(paramName.equalsIgnoreCase("RGB")) return 4;
		if(paramName.equalsIgnoreCase("Similiarity")) return 5;
		
		return 0;
	
	}

}
