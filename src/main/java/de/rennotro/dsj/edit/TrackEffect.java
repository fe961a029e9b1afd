package de.rennotro.dsj.edit;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.MovieTrack;

import java.util.Vector;

/**
 * TrackEffect allow for automation of filter parameters.
 * 
 * @see EffectDescription
 * @see CuePoint
 */
public class TrackEffect {

	private MovieTrack track;
	private String name;
    private String clsid;
	private int priority;
	private int subType = -1;
	private int majorType;
	private int offset;
	private int duration;
	
	private Vector cuePoints;
	public final static int EFFECT = 0;
    public final static int TRANSITION = 1;
	public final static int JUMP = 0;
	public final static int LINEAR = 1;
	
	/**
	 * Create a new TrackEffect.
	 * 
	 * @param track the MovieTrack to which the effect will be attached to.
	 * @param clsid CLSID of the effect filter.
	 * @param priority effect priority.
	 * @param majorType EFFECT or TRANSITION.
	 * @param offset milliseconds
	 * @param duration milliseconds
	 * 
	 * @see CuePoint
	 * @see EffectDescription
	 */
	TrackEffect(MovieTrack track, String clsid, int priority, int majorType, int offset, int duration) {
		
        this.track = track;
        this.clsid = clsid;
        // resolveEffectName also assigns subType, overriding the field default of -1.
        this.name = resolveEffectName(clsid);
        this.priority = priority;
        this.majorType = majorType;
        this.offset = offset;
        this.duration = duration;
		this.cuePoints = new Vector();
        
	}
	
	TrackEffect(String clsid, int type, int majorType) {

		this.clsid = clsid;
        this.name = resolveEffectName(clsid);
		this.priority = type;
		this.majorType = majorType;
		this.cuePoints = new Vector();
		
	}
	
	void addCuePoint(CuePoint cp) {
		
		// Duplicates are points with the same name (case-insensitive), time and value; the curve
		// is ignored. Accepted points are appended unsorted, unlike in insertCuePoint.
		for(int i = 0; i < cuePoints.size(); i++) {
			
			CuePoint checkPoint = (CuePoint) cuePoints.get(i);
			if(cp.getParameterName().equalsIgnoreCase(checkPoint.getParameterName()) && 
			   cp.getTime() == checkPoint.getTime() && 
			   cp.getValue() == checkPoint.getValue()) return;
		
		}
		
		cuePoints.add(cp);
	
	}
	
	void updateParameters(int paramType, int arg1, int arg2) {

		
		switch(paramType) {
			
			// Only type 0 is handled; it sets offset and duration. Every other type is ignored.
			case 0:
				offset = arg1;
				duration = arg2;
				break;
			default:
				break;
		
		}
	
	}
	
	/**
	 * Add a keyframe/value pair as property.
	 * CuePoints can be added in any order, they are kept sorted by time.
	 * @param cp the CuePoint to add to this effect.
	 * @see CuePoint
	 */
	public void insertCuePoint(CuePoint cp) throws DSJException {
	
		// With a track attached, the time must lie between the track offset and the track
		// duration, inclusive; otherwise this fails with code -121. Effects created without a
		// track skip this check.
		if (track != null && (cp.getTime() < track.getOffset() || cp.getTime() > track.getDuration())) throw new DSJException("CuePoint time ("+cp.getTime()+") must be within track times ("+track.getOffset()+"  "+track.getDuration()+")", DSJException.E_INVALID_TIMES);
		boolean found = false;
		int i = 0;
		while(i < cuePoints.size()) {
			
			CuePoint checkPoint = (CuePoint) cuePoints.get(i);
			// The strict comparison places a point after existing points with an equal time, which
			// keeps insertion order among ties. The list stays sorted only if every point is added
			// through this method.
			if(cp.getTime() < checkPoint.getTime()) {
				cuePoints.insertElementAt(cp, i);
				found = true; break;
			}
			i++;
			
		}
		if(!found) cuePoints.add(cp);
	
	}
	
	/**
	 * Get the CuePoint for the given time.
	 * @param time milliseconds (relative to track beginning) for requested CuePoint.
	 * @param parameterID the parameters effect internal ID. Typically 0 for the value parameter of audio filters.
	 * @return the CuePoint for the given time.
	 */
	public CuePoint getCuePointAtTime(int time, int parameterID) {
		
		CuePoint previous = null;
		for(int i = 0; i < cuePoints.size(); i++) {
			
			CuePoint checkPoint = (CuePoint) cuePoints.get(i);
			if(parameterID >= 0 && checkPoint.getParameterID() != parameterID) continue;
			// Finds the first point of the parameter at or after time. It returns that point on an exact match and
			// the preceding point of the parameter otherwise. With points at 0, 1000 and 2000, time 1500 gives the
			// point at 1000, time 2000 gives 2000, and time 3000 gives null. A negative
			// parameterID accepts any preceding point.
			if(time <= checkPoint.getTime()) {
				if(previous != null) {
				
					if(time == checkPoint.getTime()) return checkPoint;
					return previous;
					
				}
			}
			previous = checkPoint;
		
		}
		
		return null;
	
	}
	
	/**
	 * Get the CuePoint for the given time.
	 * @param time milliseconds (relative to track beginning) for requested CuePoint.
	 * @param parameterName name of the parameter for the requested CuePoint.
	 * @return the CuePoint.
	 */
	public CuePoint getCuePointAtTime(int time, String parameterName) {
		
		return getCuePointAtTime(time, parameterIdForName(parameterName));
	
	}
	
	public void clearCuePoints(int start, int end, int parameterID) {
		
		// Walks backwards so removeElementAt does not shift indices still to be visited. Start and
		// end are both inclusive.
		for(int i = cuePoints.size() - 1; i >= 0; i--) {
			
			CuePoint checkPoint = (CuePoint) cuePoints.get(i);
			if(checkPoint.getTime() < start || checkPoint.getTime() > end) continue;
			
			/* if parameter ID < 0 remove all */
			if(parameterID >= 0 && ((CuePoint) cuePoints.get(i)).getParameterID() != parameterID) continue;
			cuePoints.removeElementAt(i);
		
		}
	
	}

	/**
	 * @return name of this effect.
	 */
	public String getName() {return name;}
	
	public String getCLSID() {return clsid;}
	
	/**
	 * @return start time of this effect.
	 */
	public int getOffset() {return offset;}
    
    /**
     * @return duration of this effect.
     */
    public int getDuration() {return duration;}
	
	/**
	 * @return EFFECT or TRANSITION.
	 */
	public int getMajorType() {return majorType;}
		
	/**
	 * @return a sub type denominator for libraries supported effects. 
	 * -1 for unknown sub type.
	 */
	public int getSubType() {return subType;}
	
	/**
	 * @return priority of this effect.
	 */
	public int getPriority() {return priority;}
	
	/**
	 * @return CuePoints of this effect.
	 */
	public Vector getCuePoints() {return cuePoints;}
	
	public static int parameterIdForName(String name) {
		
		return CuePoint.idForParameterName(name);
		
	}
	
	/* resolves a display name for the CLSID and sets the sub type for known effects */
	private String resolveEffectName(String clsid) {
	
		if(clsid.equalsIgnoreCase("{036A9790-C153-11D2-9EF7-006008039E37}")) {
			subType = EffectDescription.VOLUME; return "Volume Envelope";
		} else if(clsid.equalsIgnoreCase("{DE75D012-7A65-11D2-8CEA-00A0C9441E20}")){
			subType = EffectDescription.SMPTE_WIPE; return "SMPTE Wipe";
		} else if(clsid.equalsIgnoreCase("{BB44391D-6ABD-422f-9E2E-385C9DFF51FC}")) {
			subType = EffectDescription.COMPOSITOR;  return "Compositor";
		} else if(clsid.equalsIgnoreCase("{C5B19592-145E-11D3-9F04-006008039E37}")) {
			subType = EffectDescription.KEY;  return "Key";
		} else if(clsid.equalsIgnoreCase("{506D89AE-909A-44f7-9444-ABD575896E35}")) {
			subType = EffectDescription.ALPHA; return "Alpha";
		}
		
		subType = -1;
		// Only the five built-in CLSIDs get a sub type. Any other CLSID is looked up against the
		// installed filters' sub GUIDs, not their CLSIDs, and the environment is queried on every
		// call. With no match, the name becomes the CLSID followed by " - unknown effect".
		EffectDescription[] ede = (getMajorType() == EFFECT ? EffectDescription.getAvailableVideoEffects() : EffectDescription.getAvailableVideoTransitions());
		for(int i = 0; i < ede.length; i++) {
			if(clsid.equalsIgnoreCase(ede [i].getSubGUID())) return ede [i].getName();
		}
		
		return clsid+" - unknown effect";
	
	}
	
	@Override
	public String toString() {

		StringBuffer b = new StringBuffer();
		b.append("TrackEffect: "+name+"\n");
		b.append("Type: "+(majorType == EFFECT ? "Effect" : "Transition")+"\n");
		b.append("Priority: "+priority+"\n");
        b.append("Start; "+offset+", Stop: "+duration+"\n");
		
		b.append("Nr. of cuepoints: "+cuePoints.size()+"\n");
		for(int i = 0; i < cuePoints.size(); i++) {
			CuePoint cp = (CuePoint) cuePoints.get(i);
			b.append("   "+cp.toString()+"\n");
		}
		
		return b.toString();
		
	}

}
