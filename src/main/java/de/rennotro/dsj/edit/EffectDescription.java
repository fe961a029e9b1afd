/*
 * Describes a video or audio effect filter and the parameter values it should start with.
 * createForType builds one of five built-in effects, keyed by the constants below. The two
 * getAvailable methods wrap every filter installed in the video effects category.
 * getParameterNames maps a built-in effect's CLSID to the names it accepts. addParameter keeps at
 * most one CuePoint per name, each at time 0.
 */
package de.rennotro.dsj.edit;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import java.util.Vector;

public class EffectDescription extends DSFilterInfo {
	
	private Vector parameters;
	private int majorType;
	/**
	 * Stays -1 for descriptions built by the getAvailable methods, and toString relies on that to
	 * pick what to show.
	 */
	private int subType = -1;
	private String subGUID = "none";
	/**
	 * TrackEffect.resolveEffectName maps the same CLSIDs back to these constants.
	 */
	public final static int SMPTE_WIPE = 0;
	public final static int COMPOSITOR = 1;
	public final static int KEY = 2;
	public final static int ALPHA = 3;
	public final static int VOLUME = 5;

	private EffectDescription(String name, String clsid, String subGUID, int majorType) {
		
		super(name, clsid);
		isDescriptive = true;
		parameters = new Vector();
		this.majorType = majorType;
		this.subGUID = subGUID;
		
	}
	
	/**
	 * Any value other than these five constants returns null, for example 4. The last constructor
	 * argument is 1 for wipe, compositor and key, and 0 for alpha and volume.
	 */
	public static EffectDescription createForType(int subType) {
		
		EffectDescription d = null;
		
		switch(subType) {
		
			case SMPTE_WIPE:
				d = new EffectDescription("SMPTE_Wipe", "{DE75D012-7A65-11D2-8CEA-00A0C9441E20}", "none", 1);
				break;
				
			case COMPOSITOR:
				d = new EffectDescription("Compositor", "{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}", "none", 1);
				break;
				
			case KEY:
				d = new EffectDescription("Key", "{C5B19592-145E-11D3-9F04-006008039E37}", "none", 1);
				break;
				
			case ALPHA:
				d = new EffectDescription("Alpha", "{506D89AE-909A-44f7-9444-ABD575896E35}", "none", 0);
				break;
				
			case VOLUME:
				d = new EffectDescription("Volume", "{036A9790-C153-11D2-9EF7-006008039E37}", "none", 0);
				break;
		
		}
		if(d != null) d.subType = subType;
		
		return d;
	
	}
	
	/**
	 * Names of available parameters.
	 */
	public String[] getParameterNames() {
				
		// CLSIDs are compared case-insensitively. Filters listed by getAvailableVideoEffects fall
		// through to null unless they share one of these CLSIDs.
		if(getCLSID().equalsIgnoreCase("{036A9790-C153-11D2-9EF7-006008039E37}")) {
		
			return new String[] {"Vol"}; /*volume*/
			
		} else  if(getCLSID().equalsIgnoreCase("{506D89AE-909A-44f7-9444-ABD575896E35}")) {
			
			return new String[] {"Alpha", "AlphaRamp"}; /*alpha*/
			
		} else  if(getCLSID().equalsIgnoreCase("{DE75D012-7A65-11D2-8CEA-00A0C9441E20}")) {
			
			return new String[] {"BorderColor", "BorderSoftness", "BorderWidth", "MaskName", "MaskNum", "OffsetX", 
								 "OffsetY", "ReplicateX", "ReplicateY", "ScaleX", "ScaleY"}; /*smpte wipe*/
			
		} else  if(getCLSID().equalsIgnoreCase("{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}")) {
			
			return new String[] {"Width", "Height", "OffsetX", "OffsetY", "SrcOffsetX", /*compositor*/
								 "SrcOffsetY", "SrcWidth", "SrcHeight"}; 
			
		} else  if(getCLSID().equalsIgnoreCase("{C5B19592-145E-11D3-9F04-006008039E37}")) {
			
			return new String[] {"Hue", "Invert", "KeyType", "Luminance", "RGB", "Similiarity"}; /*key*/
			
		} 
		
		return null;
	
	}

	/**
	 * Set the sub type of this effect.
	 * @param subType sub type.
	 */
	public void setSubType(int subType) {this.subType = subType;}
	
	/**
	 * Returns "none" for built-ins and the installed filter's sub GUID for listed filters.
	 */
	@Override
	public String getSubGUID() {return subGUID;}
	
	/**
	 * Adds a parameter definition, replacing one of the same name. 
	 * @param parameterName parameter name
	 * @param value parameter value.
	 * @see EffectDescription#getParameterNames()
	 */
	public void addParameter(String parameterName, int value) {
	
		// Because every add goes through this removal, the list holds at most one CuePoint per
		// name, compared case-insensitively.
		for(int i = 0; i < parameters.size(); i++) {
			
			CuePoint check = ((CuePoint) parameters.get(i));
			if(check.getParameterName().equalsIgnoreCase(parameterName)) parameters.remove(i);
		
		}
		
		// The int constructor divides by 1000, so a value of 5 becomes 5000 and is stored as 5.0f.
		// Time 0 and curve 0 (jump) make it a fixed start value.
		parameters.add(new CuePoint(parameterName, 0, value * 1000, 0));
	
	}
	
	public void clearParameters() {parameters.removeAllElements();}
	
	/**
	 * @return the effect's sub type. -1 if not set.
	 */
	public int getSubType() {return subType;}

	/**
	 * @return 0 for effects, 1 for transitions.
	 */
	public int getMajorType() {return majorType;}
	
	/**
	 * @return the parameter CuePoints added to this description.
	 */
	public Vector getParameters() {return parameters;}
	
	@Override
	public String toString() {

		// createForType(VOLUME) shows "Volume, " and its CLSID. A listed filter, whose subType is
		// -1, shows its sub GUID instead.
		return getName()+", "+(getSubType() < 0 ? getSubGUID() : getCLSID());
		
	}
	
	/**
	 * Lists the installed video effect filters as effect descriptions.
	 */
	public static EffectDescription[] getAvailableVideoEffects() {

		EffectDescription[] effectList;
		
		// Both listing methods query the same category and differ only in the major type given to
		// each description.
		DSFilterInfo[] fInfo = DSEnvironment.getFilters(DSEnvironment.CLSID_VideoEffects1Category);
		effectList = new EffectDescription[fInfo.length];
		for(int i = 0; i < effectList.length; i++) {
	
			// Carrying the sub GUID lets TrackEffect.resolveEffectName find a display name for
			// CLSIDs it does not know.
			effectList[i] = new EffectDescription(fInfo[i].getName(), fInfo[i].getCLSID(), fInfo[i].getSubGUID(), 0);
		
		}
		
		return effectList;
	
	}
	
	/**
	 * Lists the installed video effect filters as transition descriptions.
	 */
	public static EffectDescription[] getAvailableVideoTransitions() {

		EffectDescription[] transitionList;
		
		DSFilterInfo[] fInfo = DSEnvironment.getFilters(DSEnvironment.CLSID_VideoEffects1Category);
		transitionList = new EffectDescription[fInfo.length];
		for(int i = 0; i < transitionList.length; i++) {
	
			// Major type 1 marks these descriptions as transitions.
			transitionList[i] = new EffectDescription(fInfo[i].getName(), fInfo[i].getCLSID(), fInfo[i].getSubGUID(), 1);
			
		}
		
		return transitionList;
	
	}

}
