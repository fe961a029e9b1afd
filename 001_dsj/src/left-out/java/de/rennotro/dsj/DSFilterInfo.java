package de.rennotro.dsj;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/** 
 * Objects of this class encapsulate information about filters. 
 * Instances either reflect existing filters in the system or act as containers of information about sources (files, profiles, codec states).
 */
public class DSFilterInfo implements Comparable {

    /**
     * These negative values are outside the range of the category constants below.
     */
    public static final int SHOW_USER_DIALOG = -2;
    public static final int SHOW_DLG_SAVE = -4;
    
    /** Type of information objects returned by {@link #doNotRender() doNotRender}. */
    public static final int DO_NOT_USE = -1;
    /** category value indicating video capture filter */
    public static final int CAPTURE_VIDEO = 0;
    /** category value indicating audio capture filter */
    public static final int CAPTURE_AUDIO = 1;
    /** category value indicating MPEG capture filter */
    public static final int CAPTURE_MPEG = 2;
    /** category value indicating DV capture filter */
    public static final int CAPTURE_DV = 3;
    
    /** If filter implements IAMVideoCompression interface, or supports the corresponding set of apis, this type may be used in configureFilter method */
    public static final int IAMVideoCompression = 0;
        
    /** IAMVideoCompression: quality property support */
    public static final int QUALITY = 1;
    /** IAMVideoCompression: crunching property support */
    public static final int CRUNCH = 2;
    /** IAMVideoCompression: keyframe property support */
    public static final int KEYFRAME = 4;
    /** IAMVideoCompression: bframe property support */
    public static final int BFRAME = 8;
        
    private static final String NONE = "none";
    String path = NONE; 
    String name = NONE; 
    String CLSID = NONE; 
    String subGUID = NONE; 
    String preferredPin = NONE; 
    /**
     * 254 is the initial type until setType or the type constructor replaces it.
     */
    int type = 254; 
    int preferredFormat = -1; 
    int wmProfileFlags = 0;
    /** Filter category as used with DSEnvironment.getFilters, -1 if unknown. */
    int category = -1;
    /** Capability bytes of a video compressor in 0-3, followed by the configured quality, crunch, keyframe and bframe values in 4-7. */	
    private int[] codecCaps = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    // [0]: length of the map, [4 + downstream pin index]: preferred format of that pin
    int[] pinFormatMap = new int[] {1};
    private Vector pins;
    private DSPinInfo[] pinArray;
    private DSPinInfo[] downstreamPins;
    private DSPinInfo[] upstreamPins;
    private DSCrossBarInfo crossBarInfo;
    private DSTVTunerInfo tvTunerInfo;

    /** Boolean value indicating whether this instance is descriptive only (not to be resolved). */
    public boolean isDescriptive;
    boolean resolved;
    private boolean dirty;
    private boolean available = true;

    DSFilterInfo() {
    	// The local string is never read.
    	@SuppressWarnings("unused")
		String space = new String(new byte[] {(byte) 0xfd});
    }
    
    /** 
     * Returns a filter information object that marks the corresponding element as not to be rendered.
     */
    public static DSFilterInfo doNotRender() {
        return new DSFilterInfo(DO_NOT_USE );
    }
    
    /**
     * Query filter information by name.<br>
     * <br>
     * @param name Friendly name of the filter to return information for.
     * @return Filter information object for given filter.
     * @throws DSJException if no filter with the given name is found.
     */
    public static DSFilterInfo filterInfoForName(String name) {
        DSFilterInfo info;
		try {
			info = null;
	        DSFilterInfo[] fArray;
	        fArray = DSEnvironment.getFilters(4);
	        for(int i = 0; i < fArray.length; i++) {
	            // The all-filters category 4 is searched first. Here names are compared untrimmed,
	            // while the later per-category pass trims them.
	            if(fArray[i].getName().equalsIgnoreCase(name)) {
	                return fArray[i];
	            }
	        }
	        for(int s = 0; s < DSEnvironment.getFilterCategories().length; s++) {
	            // These category indexes are skipped in the second pass. Category 4 has already
	            // been searched above.
	            if(s == 4 || s == 9 || s == 10 || s == 11 || s == 19) continue;
	            fArray = DSEnvironment.getFilters(s);
	            for(int i = 0; i < fArray.length; i++) {
	                if(fArray[i].getName().trim().equalsIgnoreCase(name)) {
	                    return fArray[i];
	                }
	            }
	        }
	        
		} catch (Exception e) {    }
        throw new DSJException("filterInfoForName: " + name + ", no such filter", -10);
    }

    DSFilterInfo(int type) {
    	@SuppressWarnings("unused")
		String space = new String(new byte[] {(byte) 0xfd});
        this.type = type;
    }
    
    /**
     * Create information for a filter from name and CLSID.
     * @param name Name of the filter.
     * @param CLSID CLSID of the filter.
     */
    public DSFilterInfo(String name, String CLSID) {
    	@SuppressWarnings("unused")
		String space = new String(new byte[] {(byte) 0xfd});
        try{this.name = DSJUtils.a_3 (name);} catch(Exception ex) {} 
        // If the CLSID is unreadable, it is marked with "unknown", which makes getCLSID look it up
        // by name later.
        try{this.CLSID = DSJUtils.a_3 (CLSID);} catch(Exception ex) {this.CLSID = "CLSID unknown";}
    }
    
    /**
     * Query filter information by CLSID.<br>
     * <br>
     * @param clsid String representation of filter's CLSID.
     * @return Filter information object for given filter, or null if none is found.
     */
    public static DSFilterInfo filterInfoForCLSID(String clsid) {
		try {
			DSFilterInfo info = null;
	        DSFilterInfo[] fArray;
	        fArray = DSEnvironment.getFilters(4);
	        for(int i = 0; i < fArray.length; i++) {
	            if(fArray[i].getCLSID().equalsIgnoreCase(clsid)) {
	                return fArray[i];
	            }
	        }
	        // The categories are scanned in the same order, with the same skips, as in
	        // filterInfoForName. The first CLSID match wins.
	        for(int s = 0; s < DSEnvironment.getFilterCategories().length; s++) {
	            if(s == 4 || s == 9 || s == 10 || s == 11 || s == 19) continue;
	            fArray = DSEnvironment.getFilters(s);
	            for(int i = 0; i < fArray.length; i++) {
	                if(fArray[i].getCLSID().equalsIgnoreCase(clsid)) {
	                    return fArray[i];
	                }
	            }
	        }

		} catch (Exception e) {   }
        return null;
    }
    
    /**
     * Returns a DSFilterInfo object for given path.<br>
     * <br>
     * @param filePath Path to source file.
     * @return DSFilterInfo object for given source file.
     */
    public static DSFilterInfo createFileInfo(String filePath) {
        DSFilterInfo info = DSFilterInfo.doNotRender();
        // If the path cannot be made absolute, the argument is used as given.
        File f; try{filePath =(f = new File(filePath)).getAbsolutePath();}catch(Exception ex) {}
        info.setPath(filePath);
        // Category 4 matches the all-filters category that is searched first in the name lookups.
        info.setCategory(4);
        return info;
    }

    /**
     * Creates a DSFilterInfo object describing a Windows Media profile read from a file.
     * Only printable characters of the file are kept, runs of spaces are collapsed.
     * @param f Profile file.
     * @return Information object describing given profile, or null if the file could not be read.
     */
    public static DSFilterInfo filterInfoForProfile(File f) {
        DSFilterInfo info = new DSFilterInfo();
        try {
            StringBuffer sb = new StringBuffer();
            FileInputStream fin = new FileInputStream(f.getAbsoluteFile());
            int lc = -1, read = 0;
            while((read = fin.read()) >= 0) {
                // Only bytes 32 through 125 are kept, and a space directly after another kept
                // space is dropped. For example, "a\n  b" becomes "a b".
                if (read < 32 || read >= 126 || (read == 32 && lc == 32)) { continue; }
                sb.append(new String(new byte[] {(byte) read}));
                lc = read;
            }
            // The filtered profile text is stored as the path. It then goes through setPath, so
            // the literal "null" is ignored.
            info.setPath(new String(sb.toString()));
            fin.close();
            sb.setLength(0);
        } catch (Exception ex) {
        	// Any read failure returns null instead of throwing, and the stream is left unclosed.
        	return null;
    	}
        info.setName("WMProfile");
        return info;
    }
    
    /**
     * Creates a DSFilterInfo object describing a Windows Media profile.
     * @param str Profile data.
     * @return Information object describing given profile.
     */
    public static DSFilterInfo filterInfoForProfile(String str) {
        DSFilterInfo info = new DSFilterInfo();
        info.setName("WMProfile");
        info.setPath(str);
        return info;
    }
    
    /**
     * Creates a DSFilterInfo object describing a Windows Media system profile.
     * @param index Index of the system profile (0 - 27).
     * @return Information object describing given profile.
     * @throws DSJException if the index is out of range.
     */
    public static DSFilterInfo filterInfoForSystemProfile(int index) {
        // Only the index is stored, as text in the path. For example, index 5 gives the path "5".
        if (index < 0 || index > 27) throw new DSJException("Invalid profile index: " + index, -4);
        DSFilterInfo info = new DSFilterInfo();
        info.setName("WMProfile");
        info.setPath(String.valueOf(index));
        return info;
    }
    
    /**
     * Returns a DSFilterInfo object for given codec and state file.<br>
     * <br>
     * @param codecName Name of the codec.
     * @param f Stored state of codec.
     * @return DSFilterInfo object for given codec.
     * @throws DSJException if no encoder with the given name is found.
     */
    public static DSFilterInfo filterInfoForCodecState(String codecName, File f) {
        DSFilterInfo[][] c = DSEnvironment.getEncoders();
        DSFilterInfo codec = null;
        // Only row 0 of the encoder table is searched, and the first case-insensitive name match
        // is used.
        for(int i = 0; i < c[0].length; i++) {
            if(c[0][i].getName().equalsIgnoreCase(codecName)) {
                codec = c[0][i];
                break;
            }
        }
        if(codec == null) throw new DSJException("No such codec: " + codecName, -10);
        // This changes the shared encoder object in place by appending ">" and the state file path
        // to its name. Calling it twice appends twice.
        codec.setName(codec.getName() + ">" + f.getAbsolutePath());
        return codec;
    }

    void changed() {
    	System.out.println("FilterInfo changed: " + getName());
        dirty = true;
        // Clearing the pin list makes the next pin query resolve again through the native side.
        getPinList().removeAllElements();    
    }
    /**
     * For debug use. Creates a more or less readable version of this instance's data.<br>
     * <br>
     * @return Textual representation of this filter information instance.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        if(CLSID != null) sb.append("  CLSID: " + CLSID );
        try {
            for(int i = 0; i < pins.size(); i++) {
                DSPinInfo pi = (DSPinInfo)(pins.get(i));
                sb.append("\n     Pin ID:   " + pi.id);
                sb.append("\n     Pin name:      " + pi.name);
                sb.append("\n     Pin type: " + pi.type + "  direction: " + ((pi.direction == 1) ? "in" : "out"));
                sb.append("\n      \t  Formats: ");
                DSMediaFormat ml = null;
                for(int fi = 0; fi < pi.formatList().size(); fi++) {
                    ml = (DSMediaFormat) pi.formatList().get(fi);
                    if(ml.a.equals("Video")) {
                        sb.append("\n      \t      " + ml.a + " - " + ml.b + ", width: " + ml.c + ", height: " + ml.d +", bitDepth: " + ml.h);
                    } else if(ml.a.equals("Audio")) {
                        sb.append("\n      \t      " + ml.a + " - " + ml.b + ", ch.: " + ml.f + ", sampleRate: " + ml.g + ", bits: " + ml.h + ". kbps: " + ml.getBitRate());                    
                    } else {
                        sb.append("\n      \t        " + ml.a + " - " + ml.b);
                    }
                }
            }
            sb.append("\n");
        } catch(Exception ex) {}
        return sb.toString();
    }

    void setType(int t) {
        type = t;
    }
    
    void setPath(String p) {
        // The literal text "null", in any case, leaves the path unchanged, and a null argument
        // throws.
        if(!p.equalsIgnoreCase("null")) path = DSJUtils.a_3 (p); 
    }
    
    void setName(String n) {
        name = n; 
    }
    
    void setCategory(int c) {
        category = c;
    }
    
    void setSubGUID(String g) {
        subGUID = g; 
    }
    
    void setCompressorCaps(int e_caps) {
        // The unsigned shift keeps the top byte in 0-255 even when bit 31 of the caps is set. For
        // example, caps 0x8000000F give 0x80 in [3] and 15 in [0].
        codecCaps[3] = (int) (e_caps >>> 24);
        codecCaps[2] = (int) ((e_caps >> 16) & 0xff);
    	codecCaps[1] = (int) ((e_caps >> 8) & 0xff);
    	// configureFilter and supportsParameter test the QUALITY, CRUNCH, KEYFRAME and BFRAME bits
    	// against this low byte only.
    	codecCaps[0] = (int) (e_caps & 0xff);
    }
    
    /**
     * Return path of this instance.<br>
     * If no path is set, the name is returned.
     * @return Path of this instance.
     */
    public String getPath() {
        // While the path is still the "none" placeholder, the name stands in for it.
        if(path.equalsIgnoreCase(NONE)) return name;
        return path;
    }
    
    /**
     * Return name of this instance.<br>
     * <br>
     * @return Name of this instance.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Return CLSID of this instance. If it is not known, it is looked up by name.<br>
     * <br>
     * @return CLSID of this filter.
     */
    public String getCLSID() {
        // An unknown CLSID is replaced by a name lookup. If the lookup fails, the old value is
        // kept and returned.
        if(CLSID == null || CLSID.indexOf(NONE) >= 0 || CLSID.indexOf("unknown") >= 0) {
            try{CLSID = filterInfoForName(name).CLSID;}catch(Exception ex) { }
        }
        return CLSID;
    }
    
    /**
     * Return SUBTYPE GUID of this instance.<br>
     * <br>
     * @return SUBTYPE GUID of this instance.
     */
    public String getSubGUID() {
        return subGUID;
    }

    /**
     * Return type of this instance.<br>
     * <br>
     * @return Type of this instance.
     */
    public int getType() {
        return type;
    }

    final void setUnavailable(boolean na) {
        // The argument is not used, so every call marks the filter unavailable.
        this.available = false;
    }
    
    final boolean isAvailable() {
    	return available;
    }
    
    /**
     * Set filter's preferred output pin. Passing the ID of the first downstream pin resets to the default.<br>
     * <br>
     * @param pinID ID of the pin that should be used.
     * @throws DSJException if this filter is not available.
     */
    public void setPreferredPin(String pinID) {
        if(!available) throw new DSJException("Filter not available: " + name, -400);
        // Choosing the first output pin resets the preference to "none". If the pins cannot be
        // read, the preference is also reset.
        try { if(pinID.equalsIgnoreCase(getDownstreamPins()[0].getID())) { this.preferredPin = NONE; } else { this.preferredPin = pinID; } }
        catch(Exception de) {this.preferredPin = NONE; }
    }

    /**
     * Set preferred media format for all downstream pins of this filter.
     * Passing 0 resets the preferred format of the filter to -1.
     * <br>
     * @param preferredFormat Preferred format.
     */
    public void setPreferredFormat(int preferredFormat) {
        // A map of length 1 is the initial {1}, so it is built on the first call. This must run
        // before the loop, which writes from index 4 upward.
        if(pinFormatMap == null || pinFormatMap.length == 1) initPinFormatMap();
        this.preferredFormat = (preferredFormat == 0 ? -1 : preferredFormat);
        // The map receives the raw value, so 0 is stored as 0 there, while the field above stores
        // -1 for 0. When the filter has no downstream pins, the exception is swallowed and only
        // the field is set.
        try {for(int i = 0; i < getDownstreamPins().length; i++) { pinFormatMap[4 + (i << 1)] = preferredFormat; } }
        catch(Exception de) { }
    }
    
    public int getPreferredFormat() {
        return preferredFormat; 
    }

    /**
     * Set configuration variables for the filter (codec configuration).<br>
     * <br>
     * @param type Type of configuration - currently only IAMVideoCompression is supported.
     * @param mask Parameter to set (QUALITY, CRUNCH, KEYFRAME or BFRAME).
     * @param val Value associated with the given mask.
     * @param extra Currently unused.
     * @throws DSJException if the filter is no video compressor or does not support the parameter.
     */
    public void configureFilter(int type, int mask, int val, Object extra) {
        switch(type) {
            case (IAMVideoCompression): {
                if(category != 8) throw new DSJException("Filter is no VideoCompressor", -4);
                // Masks above 8 are rejected. 0 still passes this check but fails the support
                // test, since 0 & caps is 0.
                if(mask > 8) throw new DSJException("Invalid parameter", -4);
                // The mask is tested bitwise against the support byte, so a mask combining several
                // bits passes if any one of them is supported. The inner switch then stores
                // nothing, because it only matches single-bit masks.
                if((codecCaps[0] & mask) == 0) throw new DSJException("Codec does not support parameter", -4);
                switch(mask) {
                    case QUALITY: { codecCaps[4] = val; break; }
                    case CRUNCH: { codecCaps[5] = val; break; }
                    case KEYFRAME: { codecCaps[6] = val; break; }
                    case BFRAME: { codecCaps[7] = val; break; }
                }
            }
            default: { }
        }
    }

    /**
     * Query if filter supports a given parameter.<br>
     * <br>
     * @param type Type of configuration
     * @param mask Capability bit mask to check for support.
     * @return True, if mask is supported, false otherwise.
     */
    public boolean supportsParameter(int type, int mask) {
        boolean b = false;
        switch(type) {
            // This is true only for category 8 filters that have any of the masked bits in the
            // support byte.
            case (IAMVideoCompression): {b = (category == 8 && ((codecCaps[0] & mask) != 0)); break;}
            default: { }
        }
        return b;
    }
    
    public int compareTo(Object o) {
        // A non-filter argument always sorts first. Filters are ordered by name, ignoring case.
        if(!(o instanceof DSFilterInfo)) return -1;
        return getName().compareToIgnoreCase(((DSFilterInfo) o).getName());
    }

    /**
     * Returns all pins of this filter.<br>
     * <br>
     * @return The pins of this filter or <b>null</b>, if this instance is "do not render", unavailable or descriptive only.
     * @throws DSJException if the filter can't be resolved.
     */
    public DSFilterInfo.DSPinInfo[] getPins() {
    	return getPinsInternal(-1);
    }
    
    final DSFilterInfo.DSPinInfo[] getPinsInternal(long timeout) {
        // This returns null rather than throwing for do-not-render, unavailable or descriptive
        // instances. Callers must check for null.
        if(type == DO_NOT_USE || !available || isDescriptive) return null;
        // The cached array is reused until changed() sets dirty. An empty pin list triggers a
        // native resolve before the array is built.
        if(pinArray != null && !dirty) return pinArray;
        if(getPinList().size() == 0) if(!resolvePins(timeout)) throw new DSJException("cant resolve filter", -1);
        pinArray = new DSPinInfo[getPinList().size()];
        getPinList().toArray(pinArray);
    	return pinArray;
    }	

    /**
     * Returns the output pins of this filter.<br>
     * <br>
     * @return Downstream pins of this filter, or null if this instance is "do not render", unavailable or descriptive only.
     * @throws DSJException if the filter can't be resolved.
     */
    public DSFilterInfo.DSPinInfo[] getDownstreamPins() {
    	return getDownstreamPinsInternal(-1);
    }	
    
    final DSFilterInfo.DSPinInfo[] getDownstreamPinsInternal(long timeout) {
        if(type == DO_NOT_USE || !available || isDescriptive) return null;
        if(getPinList().size() == 0) if(!resolvePins(timeout)) throw new DSJException("cant resolve filter", -900);
        // The downstream and upstream caches are not reset by changed(), only by clearPinCaches.
        // The pin list is checked first, so an empty list still forces a resolve.
        if(downstreamPins != null) return downstreamPins;
        int cnt = 0;
        // Two passes are used: the first counts the output pins (direction 0) to size the array,
        // and the second fills it in the same order as the pin list.
        for(int i = 0; i < getPinList().size(); i++) if(((DSPinInfo) (getPinList().get(i))).direction == 0) cnt++;
        downstreamPins = new DSPinInfo[cnt];
        cnt = 0;
        for(int i = 0; i < getPinList().size(); i++) if(((DSPinInfo) (getPinList().get(i))).direction == 0) downstreamPins[cnt++] = (DSPinInfo) (getPinList().get(i));
    	return downstreamPins;
    }	

    /**
     * Returns the input pins of this filter.<br>
     * <br>
     * @return Upstream pins of this filter, or null if this instance is "do not render", unavailable or descriptive only.
     * @throws DSJException if the filter can't be resolved.
     */
    public DSFilterInfo.DSPinInfo[] getUpstreamPins() {
    	return getUpstreamPinsInternal(-1);
    }	
    
    final DSFilterInfo.DSPinInfo[] getUpstreamPinsInternal(long timeout) {
    	if(type == DO_NOT_USE || !available || isDescriptive) return null;
    	if(getPinList().size() == 0) if(!resolvePins(timeout)) throw new DSJException("cant resolve filter", -1);
    	if(upstreamPins != null) return upstreamPins;
    	int cnt = 0;
    	for(int i = 0; i < getPinList().size(); i++) if(((DSPinInfo)(getPinList().get(i))).direction == 1) cnt++;
    	upstreamPins = new DSPinInfo[cnt];
    	cnt = 0;
    	for(int i = 0; i < getPinList().size(); i++) if(((DSPinInfo)(getPinList().get(i))).direction == 1) upstreamPins[cnt++] = (DSPinInfo)(getPinList().get(i));
    	return upstreamPins;
    }	
    
    /**
     * Returns the cross bar information object for this filter instance.<br>
     * <br>
     * @return Cross bar information instance of this filter, or null if none is available.
     */
    public DSFilterInfo.DSCrossBarInfo getCrossBarInfo() {
        return crossBarInfo;
    }
    /**
     * Returns the TV tuner information object for this filter instance.<br>
     * <br>
     * @return TV tuner information instance of this filter, or null if none is available.
     */
    public DSFilterInfo.DSTVTunerInfo getTVTunerInfo() {
        return tvTunerInfo;
    }
    
    final Vector getPinList() {
        if(pins == null) { pins = new Vector(); }
        return pins;
    }
    
    final DSPinInfo newPin() {
    	return new DSPinInfo(this);
    }
    
    final DSPinInfo addPin() {
        if(pins == null) { pins = new Vector(); }
        DSPinInfo pin = new DSPinInfo(this);
        pins.add(pin);
        return pin;
    }
    
    final DSCrossBarInfo getOrCreateCrossBarInfo() {
        if(crossBarInfo == null) { crossBarInfo = new DSCrossBarInfo(); }
        return crossBarInfo;
    }
    
    final DSTVTunerInfo getOrCreateTVTunerInfo() {
        if(tvTunerInfo == null) { tvTunerInfo = new DSTVTunerInfo(); }
        return tvTunerInfo;
    }

    final void clearPinCaches() {
    	pins = null;
    	pinArray = null;
    	downstreamPins = null;
    	upstreamPins = null;
    }
    
    /**
     * Tries to initialize given filter instance.
     * @return True, if the filter has been resolved, false otherwise.
     */
    public boolean resolve() {
    	return resolvePins(-1);
    }
    
    final boolean resolvePins(long timeout) {
        try {
	        if(isDescriptive) return false;
	        DSFilterInfo.DSPinInfo pin = null;
	        Vector in = new Vector();
	        Vector list = null;
	        int rCnt = -1;
	        // A result of -1 from the native lookup ends resolution before any pin is parsed. The
	        // pin list and the dirty flag are left as they were.
	        if((rCnt = this.resolveFilter(timeout, name, CLSID, in)) == -1) { return false; }
	        // each "pin" token is followed by an unused entry, the pin name, the pin id, the direction and the formats
	        int stage = 0;
	        for(int r = 0; r < in.size(); r++) {
	                try {
			            if(in.get(r).toString().equals("pin")) {
	   		                list = this.getPinList();
	   		                stage = 2;
	   		                pin = newPin();
	   		                list.add(pin);
			            } else if(stage >= 0) {
			                // The "formats" marker does not advance the stage. It only makes sure
			                // the pin's format list exists, so a pin with no formats still has an
			                // empty list.
			                if(in.get(r).toString().equals("formats")) {
			                    pin.formatList();
	                	    } else {
			                    new String(new byte[] {(byte) 0xfd});
	    	                    switch (stage) {
	        		                case (2): {in.get(r).toString(); break;}
	        		                case (3): {pin.name = DSJUtils.a_3 (in.get(r).toString()); break;}
	        		                case (4): {pin.id = DSJUtils.a_3 (in.get(r).toString()); break;}
	        		                case (5): {
	        		                    // drop the pin again if it duplicates one already listed
	        		                    pin.direction = Integer.valueOf(in.get(r).toString()).intValue();
	        		                    // Only entries before the last are compared, because the
	        		                    // last list entry is the pin being built. If a match is
	        		                    // found, the pin is removed and stage drops to -2, so its
	        		                    // remaining entries are skipped.
	        		                    for(int pi = 0; pi < list.size() - 1; pi++) {
	        		                        DSFilterInfo.DSPinInfo cmp = (DSFilterInfo.DSPinInfo) list.get(pi);
	        		                        if(cmp.name.equalsIgnoreCase(pin.name) && cmp.id.equalsIgnoreCase(pin.id) && cmp.direction == pin.direction) {
	        		                            list.remove(pin);
	        		                            stage = -2;
	        		                            break;
	        		                        }
	        		                    }
	        		                    break;
	        		                }
	                                default: break;
	    	                    }
	           
	        		            if(stage >= 6) {
	        		    	        pin.addFormat(in.get(r).toString());
	        		            }
	        		            // The stage advances on every non-marker entry, including format
	        		            // entries. So once a pin reaches stage 6, every following entry up
	        		            // to the next "pin" token is parsed as a format.
	        		            stage++;
			                }
			            }
	                }
	            
	                catch(Exception de) { }
	        }
	        // A native result of 0 counts as fully resolved. Any other value except -1 still keeps
	        // the parsed pins, but reports false.
	        resolved = (rCnt == 0);
	        dirty = false;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return resolved;
	}	
    
    native int resolveFilter(long timeout, String name, String CLSID, Vector in);
   
    final void initPinFormatMap() {
        try {
            // The layout is [0] the map length, [1] a flag, [2] and [3] reserved, then [4 + 2i] the
            // format and [5 + 2i] the frame rate for downstream pin i. For example, with 2
            // downstream pins the map has length 8, [0] = 8, and [1] to [7] are -1.
            pinFormatMap = new int[(getDownstreamPins().length << 1) + 4];
            pinFormatMap[0] = pinFormatMap.length;
            for(int i = 1; i < pinFormatMap.length; i++) { pinFormatMap[i] = -1; }
            // Each pin's index must match its position here, because DSPinInfo.setPreferredFormat
            // writes to pinFormatMap[4 + (index << 1)].
            for(int i = 0; i < getDownstreamPins().length; i++) { getDownstreamPins()[i].index = i; }
            // The flag in [1] is set only when there is exactly one downstream pin and its type is
            // 2. Otherwise it stays -1.
            if (getDownstreamPins().length != 1 || getDownstreamPins()[0].getType() != 2){return; }
            pinFormatMap[1] = 1;
        } catch(DSJException de) {
            
        } catch(Exception ex) { }
    }
    
    /**
     * Pin description class.<br>
     * <br>
     * This class is responsible for pin descriptions.<br>
     * <br>
     */
    public class DSPinInfo {
    	int type;
    	/** 
    	 * Pin direction - one of PINDIR_OUTPUT / PINDIR_INPUT
    	 */
    	int direction;
        private int preferredFormat = -1;
        /** Position among the filter's downstream pins */
		int index;
    	String name;
    	String id;
    	private Vector formats;
    	private DSFilterInfo owner;
    	private DSMediaFormat[] formatArray;
    	private DSMediaFormat defaultFormat;

        public static final int PINDIR_OUTPUT=0;
        public static final int PINDIR_INPUT=1;
    	
    	DSPinInfo(DSFilterInfo owner) {
    		this.owner = owner;
    	}

        final Vector formatList() {
        	if(formats == null) { formats = new Vector(); }
        	return formats;
        }
        
        /** 
         * Return formats for this pin.
    	 * @return Array of format information objects for this pin.
    	 */
        public DSMediaFormat[] getFormats() {
        	// The array is cached on first call, so formats added later do not show in it.
        	if(formatArray != null) return formatArray;
        	formatArray = new DSMediaFormat[formatList().size()];
        	formatList().toArray(formatArray);
        	return formatArray;
    	}

        /**
         * Set the preferred format for this pin. Passing 0 resets the pin's preferred format to -1.<br>
         * <br>
         * @param index Preferred format.
         */
        public void setPreferredFormat(int index) {
            // The owner's map is built by initPinFormatMap first if it is still the initial {1}.
            if(owner.pinFormatMap == null || owner.pinFormatMap.length == 1) owner.initPinFormatMap();
            owner.pinFormatMap[4 + (this.index << 1)] = index;
            this.preferredFormat = (index == 0 ? -1 : index);
        }
        
        public int getPreferredFormat() {
        	return preferredFormat;
        }

        
        /** 
         * Set the preferred frame rate for this pin.<br>
         * <br>
         * @param frameRate Frame rate in frames per second, stored as integer.
         */
        public void setPreferredFrameRate(float frameRate) {
            // This writes to the frame-rate slot after this pin's format slot. The fraction is
            // truncated, so 29.97 is stored as 29.
            if(owner.pinFormatMap == null || owner.pinFormatMap.length == 1) owner.initPinFormatMap();
            owner.pinFormatMap[5 + (this.index << 1)] = (int) frameRate;
        }
        
        /** 
    	 * Return ID of this pin.
    	 * @return String representaion of ID of the pin.
    	 */
        public String getID() {
        	return id;
    	}

        /** 
    	 * Return name of this pin, or its ID if the name is empty.
    	 * @return String representaion of name of the pin.
    	 */
        public String getName() {
        	// A name whose first byte is negative, as with non-ASCII text in the platform charset,
        	// falls back to the pin ID.
        	if(name.length() == 0 || name.getBytes()[0] < 0) return getID();
        	return name;
    	}

        /** 
    	 * Return default format of the pin.
    	 * @return MediaFormat object describing the default format of the pin, or null if none is set.
    	 */
        public DSMediaFormat getDefaultFormat() {
        	return defaultFormat;
    	}
    
    	/** 
    	 * Return type of the pin.
    	 */
        public int getType() {
    		return type;
    	}
        
    	/** 
    	 * Return direction as integer constant.<br>
    	 * <br>
    	 * @return PINDIR_OUTPUT (0) or PINDIR_INPUT (1).
    	 */
        public int getDirection() {
    		return direction;
    	}
        
	    final void addFormat(String format) {
	    	String[] str = format.split(",");
	    	if(str.length <= 0) return;
	    	int[] vals = new int[str.length];
	    	// Each comma-separated field must be an integer, or a NumberFormatException is thrown.
	    	// resolvePins catches that and drops the format.
	    	for(int i = 0; i < str.length; i++) vals[i] = Integer.valueOf(str[i].trim()).intValue();
	    	formatList().add(new DSMediaFormat(vals));
	    }
	    
	    final void setDefaultFormat(String format) {
	    	String[] fStr = format.split(",");
	    	int[] fVal = new int[fStr.length];
	    	for(int i = 0; i < fStr.length; i++) fVal[i] = Integer.valueOf(fStr[i].trim()).intValue();
	    	defaultFormat = new DSMediaFormat(fVal);
	    	// The default is marked on a new object built from the same numbers, not on a matching
	    	// entry in the list.
	    	DSMediaFormat.setDefault(defaultFormat);
	    	// The default format is added to the list only when the list is empty. Otherwise it is
	    	// kept only as the default.
	    	if(formatList().size() == 0) addFormat(format);
	    }
	    
	    final DSFilterInfo getFilter() {
	    	return owner;
	    }

        public String toString() {
    		StringBuffer sb = new StringBuffer();
    		sb.append("PinInfo for:\n ID: ");
    		sb.append(getID());
    		sb.append(" on: ");
    		sb.append(this.owner.getName());
    		sb.append("\n name: ");
    		sb.append(getName());
    		sb.append("\n dir.: ");
    		sb.append(getDirection());
    		return sb.toString();
    	}
    }
    
    /**
     * Cross bar information class.<br>
     * <br>
     * Used with {@link DSFilterInfo#getCrossBarInfo() getCrossBarInfo}.
     */
    public class DSCrossBarInfo {
    	public class DSCrossBarPin {
    		private int direction;
    		private int relatedId;
    		private int routedTo;
    		private String pinName;
    		private int id;
    		
    		DSCrossBarPin(int type, int id, int related, int routedToId, String pinName) {
    			direction = type;
    			relatedId = related;
    			routedTo = routedToId;
    			this.id = id;
    			this.pinName = pinName;
    		}
    		
    		public int getID() {
    			return id;
    		}
    		
    		public int getRelatedID() {
    			return relatedId;
    		}
    		
    		public String getName() {
    			return pinName;
    		}
    		
    		public String toString() {
    			return (direction == 0 ? "out:" : " in: ") + pinName + "   " + id + "  related to " + relatedId + "  routedTo: " + routedTo;
    		}
    		
    		static String nameOf(DSCrossBarPin pin) {
    			return pin.pinName;
    		}
    	}
    	
    	private Vector inputList;
    	private Vector outputList;
    	private DSCrossBarPin[] inputs;
    	private DSCrossBarPin[] outputs;
    	
        DSCrossBarInfo() { }

        public DSCrossBarPin[] getCrossBarInputs() {
    		if(inputList == null) { return null; }
    		if(inputs != null) { return inputs; }
    		inputs = new DSCrossBarPin[inputList.size()];
    		inputList.toArray(inputs);
    		return inputs;
    	}	

    	public DSCrossBarPin[] getVideoInputs() {
    		int num = 0;
    		// This throws NullPointerException when no inputs were added, because
    		// getCrossBarInputs returns null in that case. Inputs are matched by "Video" in the
    		// name, with case mattering.
    		for(int i = 0; i < getCrossBarInputs().length; i++) if(DSCrossBarPin.nameOf(getCrossBarInputs()[i]).indexOf("Video") >= 0) num++;
    		DSCrossBarPin[] vInputs = new DSCrossBarPin[num];
    		num = 0;
    		for(int i = 0; i < getCrossBarInputs().length; i++) if(DSCrossBarPin.nameOf(getCrossBarInputs()[i]).indexOf("Video") >= 0) vInputs[num++] = getCrossBarInputs()[i];
    		return vInputs;
    	}
    	
    	public DSCrossBarPin[] getCrossBarOutputs() {
    		if(outputList == null) { return null; }
    		if(outputs != null) { return outputs; }
    		outputs = new DSCrossBarPin[outputList.size()];
    		outputList.toArray(outputs);
    		return outputs;
    	}
    	
    	final void addInput(String value) {
    		if(inputList == null) inputList = new Vector();
    		String[] vals = value.split(",");
    		// The input format is "id, related id, name" and is stored with routedTo set to -1.
    		// The output format below has a fourth field, "routedTo", before the name.
    		inputList.add(new DSCrossBarPin(1, Integer.valueOf(vals[0].trim()).intValue(),
    				                           Integer.valueOf(vals[1].trim()).intValue(),
    				                           -1,
    				                           vals[2].trim()));
    	}
    	
    	final void addOutput(String value) {
    		if(outputList == null) outputList = new Vector();
    		String[] vals = value.split(",");
    		outputList.add(new DSCrossBarPin(0, Integer.valueOf(vals[0].trim()).intValue(),
	                           Integer.valueOf(vals[1].trim()).intValue(),
	                           Integer.valueOf(vals[2].trim()).intValue(),
	                           vals[3].trim()));
    	}


    }
    
    /**
     * TV tuner description class.<br>
     * <br>
     * This class is responsible for describing tv tuner features.<br>
     * An instance of this class should only be accessed via {@link DSFilterInfo#getTVTunerInfo() getTVTunerInfo}.<br>
     * <br>
     */
    public class DSTVTunerInfo {
    	private int tvFormat;
    	private int countryCode;
    	private int tuningSpace;
    	private int minChannel;
    	private int maxChannel;

        DSTVTunerInfo() { }
        
        final void setValues(String value) {
        	String[] values = value.split(",");
        	// The value order is format, tuning space, country, minimum channel, maximum channel.
        	// Note that the tuning space comes before the country.
        	tvFormat = Integer.valueOf(values[0].trim());
        	tuningSpace = Integer.valueOf(values[1].trim());
        	countryCode = Integer.valueOf(values[2].trim());
        	minChannel = Integer.valueOf(values[3].trim());
        	maxChannel = Integer.valueOf(values[4].trim());
        }
        
        /** 
         * @return Name of TV format. One of:<br>
         * "AnalogVideo_None"  <br>
         * "NTSC_M"		<br>
         * "NTSC_M_J"	<br>
         * "NTSC_433"	<br>
         * "PAL_B"		<br>
         * "PAL_D"		<br>
         * "PAL_I"		<br>
         * "PAL_M" 		<br>
         * "PAL_N"		<br>
         * "PAL_60"		<br>
         * "SECAM_B"	<br>
         * "SECAM_D"	<br>
         * "SECAM_G"	<br>
         * "SECAM_H"	<br>
         * "SECAM_K"	<br>
         * "SECAM_K1"	<br>
         * "SECAM_L"	<br>
         * "SECAM_L1"	<br>
         * "PAL_N_COMBO" <br>
         * or "unknown format".
         */
        public String getTVFormat() {
        	return formatName(tvFormat);
        }	
        
        /** 
         *@return Current tuning space.
         */
        public int getTuningSpace() {
        	return tuningSpace;
        }	
        
        /** 
         *@return Country code in use.
         */
        public int getCountryCode() {
        	return countryCode;
        }	

        /** 
         *@return Lowest supported channel number.
         */
        public int getMinChannel() {
        	return minChannel;
        }	

        /** 
         *@return Highest supported channel number. 
         */
        public int getMaxChannel() {
        	return maxChannel;
        }	

        /**
         * Values not listed here map to "unknown format", so a combination of bits is unknown.
         */
        private static String formatName(int i) {
        	String s = "unknown format";
			switch(i) {
				case (0): s = "AnalogVideo_None"; break;
				case (1): s = "NTSC_M"; break;
				case (2): s = "NTSC_M_J"; break;
				case (4): s = "NTSC_433"; break;
				case (16): s = "PAL_B"; break;
				case (32): s = "PAL_D"; break;
				case (256): s = "PAL_I"; break;
				case (512): s = "PAL_M"; break;
				case (1024): s = "PAL_N"; break;
				case (2048): s = "PAL_60"; break;
				case (65536): s = "SECAM_B"; break;
				case (131072): s = "SECAM_D"; break;
				case (262144): s = "SECAM_G"; break;
				case (524288): s = "SECAM_H"; break;
				case (1048576): s = "PAL_N_COMBO"; break;
				case (16777216): s = "SECAM_K"; break;
				case (33554432): s = "SECAM_K1"; break;
				case (67108864): s = "SECAM_L"; break;
				case (134117728): s = "SECAM_L1"; break;
			}	return s;
        }	

		public String toString() {
			return "TVFormat: " + formatName(tvFormat) + ", " +
				   "TuningSpace: " + tuningSpace + ", " +
				   "countryCode: " + countryCode + ", " +
				   "min.Channel: " + minChannel + ", " +
				   "max.Channel: " + maxChannel;
		}
    }
    
    


    /**
     * Structured media format representation class.<br>
     * <br>
     */
    public class DSMediaFormat extends DSMediaType {
    	private boolean isDefault;
        private float minFrameRate = -1.0f;
        private float maxFrameRate = -1.0f;

        DSMediaFormat(int[] fNum) {
            a_2 =fNum[0]; 
            b_2 =fNum[1];
            a = DSEnvironment.getMediaMajorTypeString(fNum[0]);
            b = DSEnvironment.getMediaSubTypeString(fNum[1]);
            // A subtype id below 100 is read as video: width, height, a frame time, bit depth and
            // an optional frame-rate range. Any other subtype is read as audio.
            if(fNum[1] < 100) {
	            c = fNum[2];
	            d = fNum[3];
	            e = fNum[4];
	            // The frame time is taken in milliseconds. For example, 40 gives 1000 / 40 = 25
	            // frames per second. A value of 0 or less leaves the rate unset.
	            if(e > 0) a_3 = 1000f / (float)e;
	            h = fNum[5];
                try {
                    // A 6-field video format ends here with an index exception, so the rates stay
                    // -1.
                    minFrameRate = (float) fNum[6];
                    maxFrameRate = (float) fNum[7];
                } catch(Exception ex) { }
            } else {
            	f = fNum[2];
    	        g = fNum[3];
    	        // The field is shifted left by 3, which multiplies it by 8, and then divided by
    	        // 1000. For example, 16000 gives 128000 / 1000 = 128.
    	        i = (fNum[4] << 3) / 1000;
    	        h = fNum[5];
            }
        }
        
    	/** 
    	 * Query if this format represents the default format for the corresponding pin.
    	 * @return True, if this format is the default, false otherwise.
    	 */
        public boolean isDefaultFormat() {
    	    return isDefault;
    	}
        
        /** 
         * Returns minimum and maximum supported frame rate for this format.<br>
         * <br>
         * @return Array of {min.framerate, max.framerate} or null, if the major type id of this format is 1.
         */
        public float[] getFrameRateRange() {
            // Only major type id 1 returns null here. Audio formats never set the rates, so they
            // return {-1, -1}.
            if(a_2 == 1) { return null; }
            return new float[] {minFrameRate, maxFrameRate};
        }

        /** 
         * Return display representation of this MediaFormat.<br>
         * <br>
         * @return String of attributes, suited for displaying these in user interfaces.
         */
        public String getDisplayString() {
            if(a.equals("Video")) 
                return new String(b + ", " + c + " * " + d + ", " + h + " bits" + (isDefault ? ", (def)" : ""));
    	    if(a.equals("Audio"))
                return new String(f + "ch., " + (g / 1000f) + "khz " + h + "bit" + (isDefault ? ", (def)" : ""));
    	    if(!a.equals("unknown")) {
                return new String(a + ", " + b_2 + (isDefault ? ", (def)" : ""));
            }
            return new String("DSMediaFormat - unknown major type");
    	}
        
        static void setDefault(DSMediaFormat dsmf) {
    	    dsmf.isDefault = true;
        }
    }
}
