package de.rennotro.dsj;

import de.rennotro.dsj.edit.CuePoint;
import de.rennotro.dsj.edit.EffectDescription;
import de.rennotro.dsj.edit.TrackEffect;

import java.util.TimerTask;
import java.util.Vector;

/**
* MovieTrack is the DSJ representation of a Track of a DSMovie, for viewing or manipulation.
*/

public class MovieTrack {
	/** always stretch (margins dependent on screen ratio) */
	public static final int SM_STRETCH = 0;
	/** crop until the margins are gone, if box and movie ratios don't match */
	public static final int SM_CROP = 1;
	/** preserve movie aspect ratio, box can be different RECT, margins are top/bottom or right/left (with letterbox color) */
	public static final int SM_PRESERVEASPECT = 2;
	/** same as above but letterbox is not drawn */
	public static final int SM_PA_NOLETTERBOX = 3;
	
	private int offset, duration, sourceOffset, sourceDuration, mediaType, trackId;
	private String mediaPath;
	private String trackName;
	private boolean enabled, locked;
	
	
 	private boolean invalid;
	private DSMovie movie;
	
	private Vector effects;

 	private VolumeTask volumeTask;
 	private long lastVolumeTime;
 	
	MovieTrack(long movieID, int offset, int duration, int sourceOffset, int sourceDuration) {
		this.offset = offset;
		this.duration = duration;
		this.sourceOffset = sourceOffset;
		this.sourceDuration = sourceDuration;
		movie = (DSMovie)DSEnvironment.getGraph(movieID);
	}
	
	MovieTrack() {}
	
	/*---------------------------------------- public API -----------------------------------------------------*/
	
	/** returns the movie the given track belongs to */
	static DSMovie getMovie(MovieTrack tl) { return tl.movie; }

	void setMediaType(int type) { mediaType = type; }
	
	/** the media type of this track (0 = video, 1 = audio) */
	public int getMediaMajorType() { return mediaType; }
	
 	/** the timeline-in of this track */
	public int getOffset() { return offset; }
	
	/**
	* sets the timeline-in (start time) of this Track
	* @throws DSJException if value is smaller than 0 
	*/
	public void setOffset(int offs) throws DSJException {
		if (offs<0) throw new DSJException("illegal offset value", DSJException.E_UNKNOWN); 
		int oldOffs = offset, oldDur = duration, diff = offs-offset;
		// Effect positions are captured before offset and duration change, because getEffectCount
		// and getIndTrackEffect reload the list from the native side.
		int[][] fxpos = new int[getEffectCount()][3];
		for (int i=0; i<fxpos.length; i++) {
			TrackEffect fx = getIndTrackEffect(i);
			fxpos[i][0] = fx.getOffset();
			fxpos[i][1] = fx.getDuration();
			fxpos[i][2] = fx.getOffset()-getOffset();
			for (int r=0; r<fx.getCuePoints().size(); r++) {
				// Cue point times are shifted in place by the same delta as the track, so a move
				// from 1000 to 1500 moves a cue at 1200 to 1700.
				CuePoint cp = (CuePoint)fx.getCuePoints().get(r); cp.setTime(cp.getTime()+diff);
			}
		}
		// Duration holds the timeline-out time, not a length, so it moves by the same delta as the
		// offset to keep the span the same.
		duration += diff;
		offset=offs;
		int result;
		// The third array element chooses which time is set: 0 offset, 1 duration, 2 source
		// offset, 3 source duration.
		if ((result =nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 0, offset, duration}))<0) throw new DSJException("cant set offset", result);
		if (fxpos.length>0) {
			for (int i=0; i<fxpos.length; i++) {
				// Each effect is moved by the offset delta; the duration read earlier is treated
				// as an end time and shifted the same way.
				setEffectStartStop(getIndTrackEffect(i), fxpos[i][0]+diff, fxpos[i][1]+diff);
			}
		loadEffects();
		}
		movie.graphChanged();
		movie.dispatchSimpleEvent(-1, DSFiltergraph.GRAPH_CHANGED);
	}
	
 	/** the timeline-duration of this track */
	public int getDuration() { return duration; }
 	
 	public void setDuration(int duration) throws DSJException {
		// The field is updated before the native call, so a failed call leaves it out of step with
		// the native track.
		this.duration = duration; int result;
		if ((result = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 1, offset, duration}))<0) throw new DSJException("cant set duration", result);
		movie.graphChanged();
	}

	/** sets the timeline times without updating the native track */
	void setTimelineTimes(int offset, int duration) {
		this.offset = offset; this.duration = duration;
	}
	
	/** same as setTimelineTimes but for the media source times of this track */
	void setMediaTimes(int mstart, int mdur) {
		sourceOffset = mstart; sourceDuration = mdur;
	}
	
	 /** the media file-offset of this track */
	public int getSourceOffset() { return sourceOffset; }
	
	 /** sets the media file-offset of this Track.
	 @param offs the offset value in milliseconds.
	 @throws DSJException if value is smaller than 0.
	 */
	public void setSourceOffset(int offs) throws DSJException { 
		if (offs<0) throw new DSJException("illegal offset value", DSJException.E_UNKNOWN);
		int diff = offs-sourceOffset;
		// Like the timeline pair, the source duration is an end time and moves with the offset,
		// e.g. 0..4000 becomes 500..4500.
		sourceDuration+=diff;
		sourceOffset=offs;
		int result;
		if ((result=nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 2, sourceOffset, sourceDuration}))<0) throw new DSJException("cant set srcOffset", result);
	}
	
	 
	/** the media file-duration of this track */
	public int getSourceDuration() { return sourceDuration; }
	/** sets the media file-duration of this Track 
	* @throws DSJException if the native call fails 
	*/
	public void setSourceDuration(int dur) throws DSJException { 
		sourceDuration = dur; int result;
		if ((result = nativeSetTime(movie.getID(), new int[] {mediaType, trackId, 3, sourceOffset, sourceDuration}))<0) throw new DSJException("cant set src duration", result);
	}
	
	void setMediaPath(String path) { mediaPath = path; }
	
	void setDllName(String name) { trackName=name; }
	
	void setDllParam(int ID, int val) {
		switch (ID) {
			// The native flag is inverted: 0 means enabled, matching setEnabled below.
			case 0: enabled=val==0?true:false; break; 
		}
	}

	 /** the media file name */
	public String getMediaPath() { return mediaPath; }
	 
	/* sets the unique internal Ds/J trackHandle for assignment */
	void setAppID(int id) { trackId = id; }
	/** the unique internal Ds/J trackHandle */
	public int getID() { return trackId; }
	
	/** enables/disables the track... it will not be rendered if set to off */
	public void setEnabled(boolean enabled) { 
		// Parameter 0 is the enabled state, sent inverted (0 for enabled, 1 for disabled).
		this.enabled = enabled; movie.nativeSetParameter(movie.getID(), trackId, 0, this.enabled ? 0 : 1);
	}
	public boolean getEnabled() { return enabled; }
	
	/** locks the track... it will not be user-editable while locked */
	public void lockTrack(boolean lock) { 
		locked = lock; movie.nativeSetParameter(movie.getID(), trackId, 1, this.locked ? 1 : 0);
	}
	public boolean getLocked() { return locked; }
	
	public String getName() { return trackName; }
	
	public void setName(String name) { trackName = name; int result;
		if ((result = movie.nativeSetStringParam(movie.getID(), trackId, 0, trackName))<0) throw new DSJException("cant set trackname", result);
	}
			
	/** sets the stacking layer of this video track, clamped to the range of video tracks */
	public void setLayer(int laid) {
		if (getMediaMajorType() == 1) return;
		// The layer is clamped into 0..videoTrackCount-1; the lower bound is applied in the call
		// itself.
		if (laid >= movie.getTrackCount(0)) laid = movie.getTrackCount(0)-1;
		int result;
		if ((result =movie.nativeSetParameter(movie.getID(), trackId, 2, laid < 0 ? 0 : laid))<0) throw new DSJException("cant set layer", result);
		// Parameter -1 is sent after the layer change; its meaning lies on the native side.
		movie.nativeSetParameter(movie.getID(), trackId, -1, 0);
	}
	
	/** the layer ID of this video track */
	public int getLayer() { return movie.nativeGetParameter(movie.getID(), trackId, 2); }
	
	/** for editing, sets the way the video source fits into the output box
	* types e.g. SM_PRESERVEASPECT, SM_CROP 
	*/
	public void setStretchMode(int type) {
		if (getMediaMajorType() == 1) return;
		movie.nativeSetParameter(movie.getID(), trackId, 3, type); 
	}
	
	/**
	* sets the volume of the track (as fraction) on the entire 
	* timeline region this track occupies using a curve of 0.
	* Calls following each other within 200 ms are deferred.
	*/
	public void setVolume(float volume) {
 		// Any pending deferred change is dropped; volumeTask is null until the first deferral,
 		// which the empty catch absorbs.
 		try {volumeTask.cancel();} catch (Exception exc) { }
		// The lock check comes after cancelling, so a locked track also loses its pending change.
		if (getLocked()) throw new DSJException("Track is locked", DSJException.E_WRONG_STATE); 
		// Calls less than 200 ms after the previous one are deferred 200 ms, so a fast slider run
		// applies only its last value.
		if (System.currentTimeMillis()-lastVolumeTime < 200) {
			volumeTask = new VolumeTask(this, volume);
			DSEnvironment.schedule(volumeTask, 200, -1);
		} else {
			setVolume(volume, getOffset(), getDuration(), 0);
		}
		lastVolumeTime = System.currentTimeMillis();
	}
	
	/**
	* sets the volume of the track (as fraction) between the given
	* start and end timeline times using the given curve
	*/
	public void setVolume(float audlevel, int startTime, int endTime, int putCurve) throws DSJException { 
		// Only audio tracks (media type 1) take a volume; other tracks return without error.
		if (mediaType != 1) return;
		// Out-of-range times fall back to the whole track: start to the offset, end to the
		// duration (the timeline-out time).
		if (startTime <= getOffset() || startTime > getDuration()) startTime = getOffset();
		if (endTime > getDuration()-1 || endTime < getOffset()) endTime = getDuration();
		// The level is clamped to 0..1 and sent as thousandths, so 0.5 becomes 500.
		if (audlevel<0.0f) audlevel = 0.0f;
		if (audlevel > 1.0f) audlevel = 1.0f;
		
		int result = -1, off = getOffset();
		try {
			TrackEffect fx;
			CuePoint endCue;
			if ((fx = getTrackEffect(5, null)) != null) {
				// The cue already in effect at the end time is read before clearing, so the old
				// level can be restored right after the range.
				endCue = fx.getCuePointAtTime(endTime, "Vol");
				fx.clearCuePoints(startTime, endTime, 0);
				fx.insertCuePoint(new CuePoint("Vol", startTime, audlevel, putCurve));
				fx.insertCuePoint(new CuePoint("Vol", endTime, audlevel, putCurve));
				if (endCue != null && endTime < getDuration()) {
					// One millisecond after the range the old level comes back, so the change
					// stays inside startTime..endTime.
					fx.insertCuePoint(new CuePoint("Vol", endTime+1, endCue.getValue(), 0));
				}
				Vector cp = fx.getCuePoints(); int n = 0;
				for (int i=0; i<cp.size(); i++) if (((CuePoint)cp.get(i)).getTime()-off >= 0) n++;
				// Header: 8 ints (kind, subtype 5 for volume, track, start, length, two zeros, cue
				// count), then value, time, curve for each cue.
				int[] audData = new int[8+(3*n)]; 
				audData[0] = 2; audData[1] = 5; audData[2] = trackId; audData[3] = 0; audData[4] = getDuration()-getOffset(); audData[5] = 0; audData[6] = 0; audData[7] = n;
				for (int i=0, pos=8; i<cp.size(); i++) {
					CuePoint c = (CuePoint)cp.get(i);
					// Cues before the track offset are skipped and are not counted in audData[7].
					if (c.getTime()-off >= 0) {
						audData[pos++] = (int)(c.getValue()*1000);
						audData[pos++] = c.getTime()-off;
						audData[pos++] = c.getCurve();
					}
				}
				result = movie.nativeSetMultiParameter(movie.getID(), audData, "none");
			} else {
				// With no volume effect, a new one is built; when the range starts after the
				// offset a full-level cue at time 0 comes first, so earlier audio keeps its level. The
				// full level comes back at the end time with a jump, so the level is held over the range.
				int[] audData = startTime != getOffset() ? new int[] {
					2, 5, trackId, 0, getDuration()-getOffset(), 0, 0, 3, 1000, 0, 0, (int)(audlevel*1000), startTime-off, putCurve, 1000, endTime-off, 0
				} : 
				new int[] {
					2, 5, trackId, 0, getDuration()-getOffset(), 0, 0, 2, (int)(audlevel*1000),  startTime-off, putCurve, 1000, endTime-off, 0
				};
				
				
				result = movie.nativeSetMultiParameter(movie.getID(), audData, "none");
			}
			
		} catch (Exception exc) {exc.printStackTrace(); }
		if (result<0) throw new DSJException("setVolume failed: "+Long.toHexString(result), result);
	}
	

	
	/** 	
	* applies the given FX (with its parameter CuePoints, if any) between the
	* given start and end timeline times
	*/
	public void addEffect(EffectDescription fxDesc, int st, int et) throws DSJException {
		// A negative subtype selects the effect by its sub GUID instead of its CLSID.
		String clsid = fxDesc.getSubType() < 0 ? fxDesc.getSubGUID() : fxDesc.getCLSID();
		int majorType = fxDesc.getMajorType(), subType = fxDesc.getSubType();
		Vector tVect = fxDesc.getParameters();
		
		// The range is clamped to the track; it is rejected only when it lies fully outside.
		st = Math.max(st, getOffset());
		et = Math.min(et, getDuration());	
		if (et < getOffset() || st > getDuration()) throw new DSJException("Transition must overlap track!", DSJException.E_UNKNOWN);
		
		int result = -1;
		if (tVect != null && tVect.size()>0) {
			// When all cues share one parameter they go in one call; otherwise there is one call
			// per parameter.
			boolean isTrackFX = allSameParameter(tVect);
			int[] tDat = null;
			if (isTrackFX) {
				tDat = new int[8+(3*tVect.size())];
				tDat[0] = majorType == 0 ? 2 : 3; tDat[1] = subType; tDat[2] = trackId;
				tDat[3] = st; tDat[4] = et; tDat[5] = 0; tDat[6] = ((CuePoint)tVect.get(0)).getParameterID();
				tDat[7] = tVect.size();
				int[] cueData = buildCueData(tVect, -1, -1);
				
				// This adjusts only the local st; tDat already holds the absolute start.
				st -= getOffset();
				
				System.arraycopy(cueData, 0, tDat, 8, cueData.length);

				result = movie.nativeSetMultiParameter(movie.getID(), tDat, clsid);
			} else {
				tDat = new int[8];
				tDat[0] = majorType == 0 ? 2 : 3; tDat[1] = subType; tDat[2] = trackId;
				tDat[3] = st; tDat[4] = et; tDat[5] = 0;
				int[] pids = distinctParameterIDs(tVect);
				for (int k=0; k<pids.length; k++) {
					int[] cueData = buildCueData(tVect, pids[k], -1);
					tDat[6] = pids[k];
					tDat[7] = cueData.length/3;
					int[] inData = new int[8+cueData.length];
					System.arraycopy(tDat, 0, inData, 0, 8);
					System.arraycopy(cueData, 0, inData, 8, cueData.length);
					// Calls after the first negate the kind code, which sets them apart from the
					// first call for the same effect.
					if (k > 0) inData[0] = -inData[0];
					result = movie.nativeSetMultiParameter(movie.getID(), inData, clsid);
				}
			}
		} else {
			int[] tDat = new int[] {majorType == 0 ? 2 : 3, subType, trackId, st, et, 0, 0, 0};					
			result = movie.nativeSetMultiParameter(movie.getID(), tDat, clsid);
			
		}
		if (result<0) throw new DSJException("addTransition failed: "+Long.toHexString(result), result);
 	}
	
	/** changes the start/end position of an existing FX */
	public void setEffectStartStop(TrackEffect effect, int st, int et) {
		st = Math.max(st, getOffset());
		// Existing cue points of the effect are cleared before it is moved.
		effect.clearCuePoints(effect.getOffset(), effect.getDuration(), -1);
 		int[] dat = new int[8];
		dat[0] = effect.getMajorType() == 0 ? 2 : 3;
		dat[1] = effect.getSubType();
		dat[2] = trackId;
		dat[3] = st; dat[4] = et;
		
		int result = movie.nativeSetMultiParameter(movie.getID(), dat, effect.getCLSID());
 		if (result<0) throw new DSJException("setEffectStart failed: "+Long.toHexString(result), result);
		loadEffects();
	}
	
	public void removeEffect(TrackEffect effect) throws DSJException {
		int[] dat = new int[8];
		dat[0] = effect.getMajorType() == 0 ? 2 : 3;
		dat[1] = effect.getSubType();
		dat[2] = trackId;
		// Start and end of -1 tell the native side to remove the effect.
		dat[3] = -1; dat[4] = -1; 
		int result = movie.nativeSetMultiParameter(movie.getID(), dat, effect.getCLSID());
		if (result<0) throw new DSJException("removeEffect failed: "+Long.toHexString(result), result);
		// The cached list is emptied before reloading so the removed effect does not stay in it.
		effects.removeAllElements();
		loadEffects();
	}
	
	public void updateEffectAutomation(TrackEffect effect) throws DSJException {
		Vector tVect = effect.getCuePoints();
		if (tVect == null || tVect.size() == 0) throw new DSJException("update FX - invalid cue points", DSJException.E_INVALID_ARG);
		int result = -1;
		boolean isTrackFX = allSameParameter(tVect);
		int[] tDat = null, cueData;
		if (isTrackFX) {
			tDat = new int[8+(3*tVect.size())];
 			tDat[0] = effect.getMajorType() == 0 ? 2 : 3; tDat[1] = effect.getSubType(); tDat[2] = trackId;
			tDat[3] = effect.getOffset(); tDat[4] = effect.getDuration(); tDat[5] = 0; tDat[6] = ((CuePoint)tVect.get(0)).getParameterID();
			tDat[7] = tVect.size();
			// Cue times are sent relative to the effect start here, while addEffect sends them
			// unchanged.
			cueData = buildCueData(tVect, -1, effect.getOffset());
			System.arraycopy(cueData, 0, tDat, 8, cueData.length);
			result = movie.nativeSetMultiParameter(movie.getID(), tDat, effect.getCLSID());
		} else {
			tDat = new int[8];
 			tDat[0] = effect.getMajorType() == 0 ? 2 : 3; tDat[1] = effect.getSubType(); tDat[2] = trackId;
			tDat[3] = effect.getOffset(); tDat[4] = effect.getDuration(); tDat[5] = 0; 
			int[] pids = distinctParameterIDs(tVect);
			for (int k=0; k<pids.length; k++) {
				cueData = buildCueData(tVect, pids[k], effect.getOffset());
				tDat[6] = pids[k];
				tDat[7] = cueData.length/3;
				int[] inData = new int[8+cueData.length];
				System.arraycopy(tDat, 0, inData, 0, 8);
				System.arraycopy(cueData, 0, inData, 8, cueData.length);
				if (k > 0) inData[0] = -inData[0];
				result = movie.nativeSetMultiParameter(movie.getID(), inData, effect.getCLSID());
			}
		}
		
 		if (result<0) throw new DSJException("updateEffectAutomation failed: "+Long.toHexString(result), result);
 		loadEffects();
	}
		
	public int getEffectCount() {
		// Every count or lookup reloads the list from the native side, so indices refer to the
		// current state.
		loadEffects();
		return effects.size();
	}
	private void loadEffects() {
		if (effects == null) effects = new Vector();
		nativeGetEffects(movie.getID(), trackId, effects);
	}
	
	
	public TrackEffect getIndTrackEffect(int i) {
		loadEffects();
		if (i>effects.size()-1) return null;
		return (TrackEffect)effects.get(i);
	}
	
	/** returns the FX with the given subType or CLSID, or null if there is none */
	public TrackEffect getTrackEffect(int subtype, String clsid) { 
		loadEffects();
		for (int i=0; i<effects.size(); i++) {
			// A subtype other than -1 takes priority; the first effect matching either key is
			// returned.
			if (subtype != -1 && ((TrackEffect)effects.get(i)).getSubType() == subtype) return (TrackEffect)effects.get(i);
			else if (clsid != null && ((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(clsid)) return (TrackEffect)effects.get(i);
		}
		return null;
	}
	
	/**
	 * Unlike the lookups above, this does not reload and checks only the cached list.
	 */
	boolean hasEffect(String effectID) {
		if (effects == null || effects.size()==0) return false;
		for (int i=0; i<effects.size(); i++) {
			if (((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(effectID)) return true;
		}
		return false;
	}
	TrackEffect getEffect(String clsId) {
		// No reload and no null check: this needs an earlier load of the effects list.
		for (int i=0; i<effects.size(); i++) {
			if (((TrackEffect)effects.get(i)).getCLSID().equalsIgnoreCase(clsId)) return (TrackEffect)effects.get(i);
		}
		return null;
	}
	
	private static boolean allSameParameter(Vector inv) {
		for (int i=1; i<inv.size(); i++) {
			if (((CuePoint)inv.get(i-1)).getParameterID() != ((CuePoint)inv.get(i)).getParameterID()) return false;
 		}
		return true;
	}
	
	/** packs value, time and curve of the matching cue points, times made relative to effectOffset unless it is -1 */
	private static int[] buildCueData(Vector inv, int parameterID, int effectOffset) {
		// A negative parameterID takes all cues; otherwise only cues whose ID equals it are counted.
		int numpoints = (parameterID < 0 ? inv.size() : 0);
		if (parameterID >= 0) for (int i=0; i<inv.size(); i++) if (((CuePoint)inv.get(i)).getParameterID() == parameterID) numpoints++;
		int[] result = new int[numpoints*3];
		for (int i=0, pos=0; i<inv.size(); i++) {
			CuePoint cp = (CuePoint)inv.get(i);
			if ((parameterID < 0 || cp.getParameterID() == parameterID)) { 
				result[pos++] = (int)(cp.getValue()*1000);
				result[pos] = cp.getTime();
				// Only positive times are made relative; anything below zero afterwards becomes 0.
				if (result[pos] > 0 && effectOffset != -1) result[pos] -= effectOffset;
				if (result[pos] < 0) result[pos] = 0;
				pos++;
				result[pos++] = cp.getCurve();
			}
		}
		return result;
	}
	
	/**
	 * Returns parameter IDs in order of first appearance, e.g. cues with IDs 3,1,3 give {3,1}.
	 */
	private static int[] distinctParameterIDs(Vector inv) {
		Vector res = new Vector();
		for (int i=0; i<inv.size(); i++) {
			int newPID = ((CuePoint)inv.get(i)).getParameterID(); boolean unique = true;
			for (int j=0; j<res.size(); j++) {
				if (Integer.valueOf(res.get(j).toString()).intValue() == newPID) {unique = false; break; }
			}
			if (unique) res.add(new Integer(newPID)); 
		}
		int[] pids = new int[res.size()];
		for (int k=0; k<res.size(); k++) pids[k] = Integer.valueOf(res.get(k).toString()).intValue(); 
		return pids;
	}
	
	/** cuts the track with the times specified
	* @param start start time
	* @param end end time
	* @throws DSJException if the times lie outside the track or the native call fails.
	*/
	public void cut(int start, int end) throws DSJException { 
		// Both times must lie within offset..duration; the track list is refreshed afterwards
		// because the native edit can change the tracks.
		if (start < offset || end > duration) throw new DSJException("cut track: invalid times", DSJException.E_INVALID_TIMES); 
		int result;
		if ((result = nativeEditTrack(movie.getID(), new int[] {trackId, 0, start, end}, "none"))<0) throw new DSJException("cut track failed: "+Long.toHexString(result), result);
		movie.getTracks();
	}
	
	/** trims the track with the times specified
	* @param start start time
	* @param end end time
	* @throws DSJException if the times lie outside the track or the native call fails. 
	*/
	public void trim(int start, int end) throws DSJException { 
		if (start < offset || end > duration) throw new DSJException("trim track: invalid times", DSJException.E_INVALID_TIMES);
		int result;
		if ((result = nativeEditTrack(movie.getID(), new int[] {trackId, 1, start, end}, "none"))<0) throw new DSJException("cut track failed: "+Long.toHexString(result), result);
		movie.getTracks();
	}
	
	/**
	* Internal used for initialization...
	*/
	final void setMovie(DSMovie movie) {
		this.movie = movie;
	}
	
	/*
	* Flags this track as no longer valid.
	*/
	final void invalidate() {
		// A track id of -1 marks a track whose native counterpart is gone; toString then reports
		// it as invalid.
		trackId = -1;
		invalid = true;
	}

	/** 
	* Returns a description of this track's type, state, times and media.
	*/
	public String toString() {
		if (invalid) return "track no longer valid";
		StringBuffer s = new StringBuffer();
		s.append("Track "+trackId);
		s.append(", type: "+(mediaType == 0 ? "video" : "audio")+", enabled: "+enabled);
		if (trackName != null && trackName.length() > 0) s.append(", name: "+trackName);
		s.append("\ntimeline in: "+offset+", timeline out: ");
		s.append(""+duration+"");
		s.append("\nmedia: "+mediaPath);
		s.append(", media in: "+sourceOffset+", media out: ");
		s.append(""+sourceDuration+"");
		return s.toString();
	}
	/*------------------------ native methods --------------------------------------------*/
	
	native int nativeSetTime(long movieID, int[] params);
	
	native int nativeEditTrack(long movieID, int[] iparams, String clsid);
	
	/** fills the given list with the effects of this track */
	native int nativeGetEffects(long movieID, int trackID, Vector list);

	
	/*--------------------- applies a deferred volume change ------------*/
		
 	final class VolumeTask extends TimerTask { 
		private MovieTrack track;
		private float volume;
	
		private VolumeTask(MovieTrack track, float volume) {
			this.track = track;
			this.volume = volume;
		}
		
		public final void run() { 
			// The playback rate is saved and set again after the change, since setting the volume
			// can disturb playback.
			float rate = MovieTrack.getMovie(MovieTrack.this).getRate();
			MovieTrack.this.setVolume(volume, track.getOffset(), track.getDuration(), 0); 
			if (rate != 0) MovieTrack.getMovie(MovieTrack.this).setRate(rate);
		}
	};
}
