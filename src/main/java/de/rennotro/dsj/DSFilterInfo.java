package de.rennotro.dsj;

import de.rennotro.dsj.ext.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Description of a filter found in the system or specified by name, CLSID, DLL, Windows Media profile or codec state.
 *
 * Basic (generic), creation is done by
 * <ul>
 * <li> <b>filterInfoForName</b>: create from filter name
 * <li> <b>filterInfoForCLSID</b>: create from filter CLSID
 * <li> <b>DSFilterInfo</b>: init with filter name and CLSID <i>(constructor)
 * </ul>
 *
 * Primary (specific), creation is done by
 * <ul>
 * <li> <b>filterInfoForCodecState</b>: for codec states, create from a filter name and the exported state
 * <li> <b>filterInfoForDLL</B>: create a filter by DLL path and CLSID
 * <li> <b>filterInfoForProfile</b>: Windows Media profile, based on a file or a path / URL pointing to a WM profile.
 * <li> <b>filterInfoForSystemProfile</b>: system supplied Windows Media profile, accessed by index (starting at 0)
 * </ul>
 */
public class DSFilterInfo implements Comparable {
	public static final int SHOW_USER_DIALOG = -2;
	public static final int SHOW_DLG_SAVE = -4;
	/**
	 * Do not use
	 */
	public static final int DO_NOT_USE = -1;
	public static final int CAPTURE_VIDEO = 0;
	public static final int CAPTURE_AUDIO = 1;
	public static final int CAPTURE_MPEG = 2;
	public static final int CAPTURE_DV = 3;

	// compressor property flags
	public static final int IAMVideoCompression = 0x00;
	public static final int QUALITY = 0x01;
	public static final int CRUNCH = 0x02;
	public static final int KEYFRAME = 0x04;
	public static final int BFRAME = 0x08;


	/**
	 * If true, the pins of this FilterInfo are not resolved.
	 */
	public boolean isDescriptive;
	boolean resolved;
	private boolean changed;
	private boolean isLocal;
	private boolean available = true;

	String path = "none";
	String name = "none";
	String CLSID = "none";
	String subGUID = "none";
	String preferredPin = "none";

	int type =  0xFE;
	int preferredFormat = -1;
	int wmProfileFlags = 0;
	int category = -1;

	int tvFormat;
	private int[] codecCaps = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};

	int[] pinFormatMap = new int[] {0x01};

	private Vector pins;
	private DSPinInfo[] resolvedPins, downstreamPins, upstreamPins;
	private DSCrossBarInfo crossBar;
	private DSTVTunerInfo tvTuner;

	DSFilterInfo() {
		new String(new byte[]{-3});
	}

	/**
	 * Quasi-NULL: instantiates a FilterInfo that indicates not to use a filter, instead of supplying a NULL reference.
	 */
	public static DSFilterInfo doNotRender() {
		// A type of -1 makes isNullInfo true, and the isLocal flag set by this constructor keeps
		// pin resolution from running.
		return new DSFilterInfo(-1);
	}

	/**
	 * Create from filter name.
	 */
	public static DSFilterInfo filterInfoForName(String filterName) throws DSJException {
		DSFilterInfo val = null;
		try {
			if(filterName.equalsIgnoreCase("dsj_Dump")) {
				return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			}

			// Category 4 is searched first. The loop below then skips it along with 9, 10, 11 and
			// 19, and trims names before comparing, which this first loop does not.
			DSFilterInfo[] dsfi = DSEnvironment.getFilters(DSEnvironment.CLSID_LegacyAmFilterCategory);
			for(int i=0; i< dsfi.length; i++) {
				if(dsfi[i].getName().equalsIgnoreCase(filterName)) {
					val = dsfi[i];
					break;
				}
			}
			filterInfoSearch: {
				if(val != null)break filterInfoSearch;

				for(int i=0; i<DSEnvironment.getFilterCategories().length ; i++) {
					if(i==4 || i==9 || i==10 || i==11 || i==19) continue;
					dsfi = DSEnvironment.getFilters(i);
					for(int j=0; j< dsfi.length; j++) {
						if(dsfi[j].getName().trim().equalsIgnoreCase(filterName)) {
							val = dsfi[j];
							break filterInfoSearch;
						}
					}
				}
			}
		} catch(Exception e) {}

		if(val==null) throw new DSJException("filterInfoForName: "+filterName+", no such filter", DSJException.E_FILTER_NOT_FOUND);
		return val;
	}

	/**
	 * Init FilterInfo (null value)
	 */
	DSFilterInfo(int nulltype) {
		new String(new byte[]{-3});
		type = nulltype;
		if(type==-1) isLocal = true;
	}

	/**
	 * Init with filter name and CLSID.
	 */
	public DSFilterInfo(String s, String id) {
		new String(new byte[]{-3});
		try {
			name =DSJUtils.cleanString(s);
		} catch(Exception e) {}
		try {
			CLSID = DSJUtils.cleanString(id);
		} catch(Exception e) {CLSID = "CLSID unknown";}
	}

	/**
	 * Init with filter name and path.
	 */
	DSFilterInfo(String filterName, String filterPath, int category) {
		new String(new byte[]{-3});
		try {
			name = DSJUtils.cleanString(filterName);
		} catch(Exception e) {}
		try {
			path = DSJUtils.cleanString(filterPath);
		} catch(Exception e) {}

		this.category = category;
		// Category 7 gives type 0 and every other category gives type 1. The default 0xFE is
		// replaced here.
		type =  (this.category==7) ? 0 : 1;
	}

	/**
	 * Create from CLSID.
	 */
	public static DSFilterInfo filterInfoForCLSID(String id) throws DSJException {
		DSFilterInfo val = null;
		try {
			try {
				// Adds missing braces, so "1209BB63-..." is compared as "{1209BB63-...}".
				if(id.indexOf("{")<0) id = "{"+id.trim();
				if(id.indexOf("}")<0) id = id.trim()+"}";
			} catch(Exception e) {}

			if(id.trim().equalsIgnoreCase("{1209BB63-E9D1-4f03-AC25-426367DEB524}")) {
				return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			}

			DSFilterInfo[] dsfi = DSEnvironment.getFilters(DSEnvironment.CLSID_LegacyAmFilterCategory);
			for(int i=0; i< dsfi.length; i++) {
				if(dsfi[i].getCLSID().equalsIgnoreCase(id.trim())) {
					val = dsfi[i];
					break;
				}
			}
			filterInfoSearch: {
				if(val  !=null) break filterInfoSearch;

				for(int i=0; i<DSEnvironment.getFilterCategories().length ; i++) {
					if(i==4 || i==9 || i==10 || i==11 || i==19) continue;
					dsfi = DSEnvironment.getFilters(i);
					for(int j=0; j< dsfi.length; j++) {
						if(dsfi[j].getCLSID().equalsIgnoreCase(id.trim())) {
							val = dsfi[j];
							break filterInfoSearch;
						}
					}
				}
			}
		} catch(Exception e) {}

		if(val==null) throw new DSJException("filterInfoForCLSID: "+id+", no such filter", DSJException.E_FILTER_NOT_FOUND);
		return val;
	}

	/**
	 * Init with path to file/ URL to be played. (null)
	 */
	public static DSFilterInfo createFileInfo(String file) {
		DSFilterInfo val = DSFilterInfo.doNotRender();
		try {
			File f = new File(file);
			file = f.getAbsolutePath();
		} catch(Exception e) {}
		val.isLocal = true;
		val.setPath(file);
		val.setCategory(4);
		return val;
	}

	/**
	 * Create a FilterInfo from a Windows Media profile, indicated by a File object.
	 */
	public static DSFilterInfo filterInfoForProfile(File profileFile) {
		DSFilterInfo info = new DSFilterInfo();
		try {
			// Keeps bytes 32 to 125 only and collapses repeated spaces. The bytes "a  b\n c"
			// become "a b c", and that whole text is stored as the path.
			StringBuffer sb = new StringBuffer();
			FileInputStream fis = new FileInputStream(profileFile.getAbsoluteFile());
			int last = -1;
			while(true) {
				int b = fis.read();
				if(b < 0) break;
				// keep printable ASCII only and collapse runs of spaces
				if((b >=32) && (b < 126) && !((b == 32) && (last == 32))) {
					sb.append(new String(new byte[]{(byte) b}));
					last = b;
				}
			}
			info.setPath(new String(sb.toString()));
			fis.close();
			sb.setLength(0);
		} catch(Exception e) {return null;}
		info.isLocal = true;
		info.setName("WMProfile");
		return info;
	}

	/**
	 * Create a FilterInfo from a Windows Media profile, indicated by a file path or URL.
	 */
	public static DSFilterInfo filterInfoForProfile(String profilePathOrUrl) {
		DSFilterInfo info = new DSFilterInfo();
		info.setName("WMProfile");
		info.setPath(profilePathOrUrl);
		info.isLocal = true;
		return info;
	}

	/**
	 * Create a FilterInfo from a system supplied Windows Media profile.
	 */
	public static DSFilterInfo filterInfoForSystemProfile(int wmProfileIndex) throws DSJException {
		// Valid indexes are 0 to 27 inclusive. The index is carried as the path string.
		if(wmProfileIndex<0 || wmProfileIndex>27)throw new DSJException("Invalid profile index: "+wmProfileIndex, -4);
		DSFilterInfo val = new DSFilterInfo();
		val.setName("WMProfile");
		val.setPath(String.valueOf(wmProfileIndex));
		val.isLocal = true;
		return val;
	}

	/**
	 * Create a FilterInfo for a given filter based on an exported codec state file.
	 */
	public static DSFilterInfo filterInfoForCodecState(String codec, File stateFile) throws DSJException {
		if(!stateFile.exists()) {throw new DSJException("Codecstate - file not found: "+stateFile.getAbsolutePath() , DSJException.E_FILE_NOT_FOUND);}

		DSFilterInfo info = null;


		// Searches encoder list 0, then list 1, then falls back to a name search, which throws
		// instead of returning null.
		DSFilterInfo[][] codecs = DSEnvironment.getEncoders();
		for(int i=0; i<codecs[0].length; i++) {
			if(codecs[0][i].getName().equalsIgnoreCase(codec)) {
				info = codecs[0][i];
				break;
			}
		}
		if(info == null) {
			for(int i=0; i<codecs[1].length; i++) {
				if(codecs[1][i].getName().equalsIgnoreCase(codec)) {
					info = codecs[1][i];
					break;
				}
			}
		}
		if(info == null) info = filterInfoForName(codec);

		if(info == null) {throw new DSJException("No such filter: "+codec, DSJException.E_FILTER_NOT_FOUND);}

		// Appends the state file after "|" to both name and CLSID. getName and getCLSID strip it
		// again, so callers still see the plain values.
		info.setName(info.getName()+"|"+stateFile.getAbsolutePath());
		info.setCLSID(info.getCLSID()+"|"+stateFile.getAbsolutePath());
		return info;
	}
	
	/**
	 * Create a FilterInfo for a given filter based on a codec state given as hex string. If the codec string starts with a brace it is understood as a CLSID, otherwise as a name.
	 */
	public static DSFilterInfo filterInfoForCodecState(String codec, String temp) throws DSJException {
		DSFilterInfo info;
		// Only a brace in the first position selects a CLSID lookup.
		if(codec.indexOf("{") == 0) info = filterInfoForCLSID(codec);
		else info = filterInfoForName(codec);
		
		if(info == null) {throw new DSJException("No such filter: "+codec, DSJException.E_FILTER_NOT_FOUND);}
		
		// The hex state is written to a per-process storage file, and the string "error" signals
		// failure.
		String stg = DSEnvironment.createStructuredStorage(true, "dsj\\"+DSEnvironment.getProcessID()+"\\"+codec+".stg", "dsj_FilterState", DSJUtils.byteArrayFromHexString(temp));
		if(stg.equalsIgnoreCase("error")) throw new DSJException("Can't create storage", DSJException.E_UNKNOWN);

		info.setName(info.getName()+"|"+stg);
		info.setCLSID(info.getCLSID()+"|"+stg);
		return info;
	}

	/**
	 * Init with CLSID and full path to DLL.
	 */
	public static DSFilterInfo filterInfoForDll(String dllPath, String CLSID) throws DSJException {
		// Requires a drive-qualified path with either slash style, such as "C:/x" or "C:\x".
		if(dllPath.indexOf(":/")<0 && dllPath.indexOf(":\\")<0) {
			throw new DSJException("Not a full path", DSJException.E_INVALID_ARG);
		}
		// 36 characters is the length of a GUID without braces. Braces are added only when none
		// are present.
		if(CLSID==null || CLSID.length()<36) {
			throw new DSJException("Invalid CLSID", DSJException.E_INVALID_ARG);
		} else {
			try {
				dllPath = dllPath.replace('/', '\\');
			} catch(Exception e) {e.printStackTrace();}
			if(CLSID.indexOf("{")<0)
				CLSID = "{"+CLSID+"}";

			// The filter name is the file name without its extension, so "C:\x\MyFilter.ax" gives
			// "MyFilter". The DLL path is appended after "^".
			String fName = dllPath.substring(dllPath.lastIndexOf("\\")+1);
			if(fName.indexOf(".")!=-1) fName = fName.substring(0,fName.lastIndexOf("."));
			return new DSFilterInfo(fName+"^"+dllPath, CLSID+"^"+dllPath);
		}
	}

	/**
	 * Emptying the pin list and setting changed makes the next resolvePins query the filter again
	 * instead of returning its cache.
	 */
	void changed() {System.out.println("FilterInfo changed: "+getName());changed = true;getPinList().removeAllElements();}


	/**
	 * String representation of the current FilterInfo instance.
	 */
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(getName());
		// getCLSID may run a lookup by name here.
		if(CLSID != null) out.append("  CLSID: "+getCLSID());
		if(path != null && !path.equalsIgnoreCase("none")) out.append("\npath: "+getPath());
		try {
			for(int j = 0; j<pins.size(); j++) {
				DSPinInfo pin = (DSPinInfo)pins.get(j);
				out.append("\n     Pin ID:   "+pin.pinId);
				out.append("\n     Pin name:      "+pin.pinName);
				out.append("\n     Pin type: "+pin.pinType+"  direction: "+(pin.direction==0x01 ? "in" : "out"));
				out.append("\n      \t  Formats: ");
				for(int p=0; p<pin.getFormatList().size(); p++) {
					DSMediaType mf = (DSMediaType)pin.getFormatList().get(p);
					if(mf.majorTypeString.equals("Video")) {
						out.append("\n      \t      "+mf.majorTypeString+" - "+mf.subTypeString+", width: "+mf.width+", height: "+mf.height+", bitDepth: "+mf.bitDepth);
					} else if(mf.majorTypeString.equals("Audio")) {
						out.append("\n      \t      "+mf.majorTypeString+" - "+mf.subTypeString+", ch.: "+mf.numChannels+", sampleRate: "+mf.sampleRate+", bits: "+mf.bitDepth+". kbps: "+mf.getBitRate());
					} else out.append("\n      \t        "+mf.majorTypeString+" - "+mf.subTypeString);
				}
			}
			out.append("\n");
		} catch(NullPointerException npe) {
		} catch(Exception e) {}

		return out.toString();
	}

	void setType(int thisType) {
		type = thisType;
	}
	void setPath(String p) {
		// The string "null", in any case, leaves the path unchanged.
		if(!p.equalsIgnoreCase("null")) path = DSJUtils.cleanString(p);
	}
	void setName(String n) {
		name = n;
	}
	void setCLSID(String clsid) {
		CLSID = clsid;
	}
	void setCategory(int cat) {
		category = cat;
	}
	final int getCategory() {
		return category;
	}
	/** Capture devices are of category 7 (video) or 0 (audio). */
	final boolean isDevice() {
		return category == 7 || category == 0;
	}
	void setSubGUID(String gstr) {
		subGUID = gstr;
	}
	/**
	 * Splits a 32-bit value into bytes with the low byte first. 0x01020304 gives codecCaps {4, 3,
	 * 2, 1}. The >>> keeps the top byte in 0..255 even when the sign bit is set.
	 */
	void setCompressorCaps(int capsDword) {
		codecCaps[3] = capsDword>>>24;
		codecCaps[2] = (capsDword>>16 & 0xff);
		codecCaps[1] = (capsDword>>8 & 0xff);
		codecCaps[0] = (capsDword & 0xff);

	}

	/**
	 * Path based access to filter location.
	 */
	public String getPath() {
		// When no path is set, the name stands in for it.
		if(path.equalsIgnoreCase("none")) return name;
		return path;
	}

	/**
	 * Get filter name.
	 */
	public String getName() {
		// Codec-state infos carry "|path" and DLL infos carry "^path" after the name. Both are cut
		// off here, so "Foo|C:\s.stg" reads as "Foo". A separator at position 0 is not cut.
		if(name.indexOf("|")>0) return name.substring(0,name.indexOf("|"));
		if(name.indexOf("^")>0) return name.substring(0,name.indexOf("^"));
		return name;
	}

	/**
	 * Get the filter CLSID.
	 * <br> If not yet provided, look up is performed.
	 */
	public String getCLSID() {
		// A placeholder or unknown CLSID triggers a lookup by name, and a successful result is
		// stored. A failed lookup leaves the field as it was.
		if(CLSID == null ||  CLSID.indexOf("none")>=0 || CLSID.indexOf("unknown")>=0) {
			try {
				CLSID = filterInfoForName(getName()).CLSID;
			} catch(Exception e) {}
		}

		// Strips the same "|" and "^" suffixes that getName strips.
		if(CLSID != null && CLSID.indexOf("|")>0) return CLSID.substring(0,CLSID.indexOf("|"));
		if(CLSID != null && CLSID.indexOf("^")>0) return CLSID.substring(0,CLSID.indexOf("^"));
		return CLSID;
	}


	/**
	 * Get the filter sub GUID.
	 */
	public String getSubGUID() {
		return subGUID;
	}


	/**
	 * Get the location of the filter DLL from the system registry.
	 * <br>Returns "not registered" for FilterInfos that do not describe a registered filter.
	 */
	public String getDllLocation() throws DSJException {
		// Local and null infos have no registry entry. Otherwise this reads the default value of
		// the CLSID's InprocServer32 key.
		if(isLocal) return "not registered";
		Registry.setAccessLevel(1);
		return Registry.getSubKeyValue_String(0, "CLSID\\"+getCLSID()+"\\InprocServer32", "");
	}



	/**
	 * Get the filter type. Negative values indicate a null info.
	 */
	public int getType() {return type;}
	/**
	 * Indicate whether information about filter exists at all
	 */
	public boolean isNullInfo() {if(type < 0) return true; return false;}

	void setAvailable(boolean b) {available = b;}
	final boolean isAvailable() {return available;}
	void setTVFormat(int analogVideoStandard) {
		tvFormat = analogVideoStandard;
	}

	/**
	 * Set the preferred format for the positively evaluated filter. Note that this is the default option for all pins.
	 * @param formatIndex			index of a format at the connected pins as returned by getPins()[n].getFormats()
	 * @see de.rennotro.dsj.DSFilterInfo.DSPinInfo
	 */
	public void setPreferredFormat(int formatIndex) {
		if(isLocal) preferredFormat = formatIndex;
		else {
			// The initial map {0x01} has length 1 and no pin slots, so it is rebuilt per pin
			// before any slot is written.
			if((pinFormatMap == null) || (pinFormatMap.length == 1))closeQuery(true);
			preferredFormat = formatIndex;
			try {
				// Writes the same format index into every output pin's format slot. A map too
				// short for the pins raises an exception, which is swallowed after preferredFormat
				// is already stored.
				for(int j = 0; j<getDownstreamPins().length; j++) pinFormatMap[4+(j << 1)] = formatIndex;
			} catch(Exception e) {}
		}
	}

	/**
	 * Get index of preset format.
	 */
	public int getPreferredFormat() {
		return preferredFormat;
	}

	/**
	 * For sorting.
	 */
	public int compareTo(Object fi) {
		// Non-filter objects always sort first. Names compare without case and without their "|"
		// or "^" suffixes.
		if(!(fi instanceof DSFilterInfo)) return -1;
		return getName().compareToIgnoreCase(((DSFilterInfo)fi).getName());
	}

	/**
	 * Get all pins of the filter, resolving them if needed.
	 */
	public DSPinInfo[] getPins() {
		return resolvePins(-1L, -1L);
	}

	final DSPinInfo[] resolvePins(long graphHandle, long filterHandle) {
		// Null infos (type -1), unavailable, descriptive and local infos have no pins, so all
		// three pin getters return null for them.
		if(type != -1 && available && !isDescriptive && !isLocal) {
			if(resolvedPins != null && !changed) return resolvedPins;
			int hr;
			// The filter is only queried when no pins are known yet. A negative HRESULT becomes a
			// DSJException.
			if(getPinList().size() == 0 && (hr = resolveFilterInfo(graphHandle, filterHandle)) < 0) {
				throw new DSJException("cant resolve filter "+DSJException.hresultToHexString(hr), hr);
			}
			resolvedPins = new DSPinInfo[getPinList().size()];
			getPinList().toArray(resolvedPins);
			return resolvedPins;
		}
		return null;
	}

	/**
	 * Get the output pins of the filter.
	 */
	public DSPinInfo[] getDownstreamPins() {
		return resolveDownstreamPins(-1L, -1L);
	}

	final DSPinInfo[] resolveDownstreamPins(long graphHandle, long filterHandle) {
		if(type != -1 && available && !isDescriptive && !isLocal) {
			int hr;
			if(getPinList().size() == 0 && (hr = resolveFilterInfo(graphHandle, filterHandle)) < 0) {
				throw new DSJException("cant resolve filter "+DSJException.hresultToHexString(hr), hr);
			}
			// Output pins (direction 0) are cached after the first call. This cache is reset only
			// by clearPins.
			if(downstreamPins != null) return downstreamPins;
			int num = 0;
			for(int j=0; j<getPinList().size(); j++) {
				if(((DSPinInfo)getPinList().get(j)).direction == 0) num++;
			}
			downstreamPins = new DSPinInfo[num];
			int n = 0;
			for(int j=0; j<getPinList().size(); j++) {
				if(((DSPinInfo)getPinList().get(j)).direction == 0) downstreamPins[n++] = (DSPinInfo)getPinList().get(j);
			}
			return downstreamPins;
		}
		return null;
	}

	/**
	 * Get the input pins of the filter.
	 */
	public DSPinInfo[] getUpstreamPins() {
		return resolveUpstreamPins(-1L, -1L);
	}

	final DSPinInfo[] resolveUpstreamPins(long graphHandle, long filterHandle) {
		if(type != -1 && available && !isDescriptive && !isLocal) {
			int hr;
			if(getPinList().size() == 0 && (hr = resolveFilterInfo(graphHandle, filterHandle)) < 0) {
				throw new DSJException("cant resolve filter "+DSJException.hresultToHexString(hr), hr);
			}
			// Input pins are direction 1. The same caching applies as for output pins.
			if(upstreamPins != null) return upstreamPins;
			int num = 0;
			for(int j=0; j<getPinList().size(); j++) {
				if(((DSPinInfo)getPinList().get(j)).direction == 1) num++;
			}
			upstreamPins = new DSPinInfo[num];
			int n = 0;
			for(int j=0; j<getPinList().size(); j++) {
				if(((DSPinInfo)getPinList().get(j)).direction == 1) upstreamPins[n++] = (DSPinInfo)getPinList().get(j);
			}
			return upstreamPins;
		}
		return null;
	}

	public DSCrossBarInfo getCrossBarInfo() {
		return crossBar;
	}

	public DSTVTunerInfo getTVTunerInfo() {
		return tvTuner;
	}

	private Vector getPinList() {
		if(pins == null) pins = new Vector();
		return pins;
	}

	final DSPinInfo newPin() {
		if(pins == null) pins = new Vector();
		DSPinInfo pin = new DSPinInfo(this);
		pins.add(pin);
		return pin;
	}

	final void addPins(String inputId, String outputId) {
		if(inputId != null) {
			DSPinInfo pin = newPin();
			pin.direction = 1;
			pin.pinName = inputId;
			pin.pinId = inputId;
		}
		if(outputId != null) {
			DSPinInfo pin = newPin();
			pin.direction = 0;
			pin.pinName = outputId;
			pin.pinId = outputId;
		}
	}

	DSPinInfo addPin(String name, String id, int dir, int index, int ptype) {
		DSPinInfo pin = new DSPinInfo(this, name, id, dir, index, ptype);
		getPinList().add(pin);
		return pin;
	}

	DSCrossBarInfo addCrossBar() {
		// Only one crossbar is created. addTVTuner, by contrast, replaces any earlier tuner.
		if(crossBar == null) crossBar = new DSCrossBarInfo();
		return crossBar;
	}

	void addTVTuner(int tvFormatCode, int tuningSpace, int countryCode, int minChannel, int maxChannel) {
		tvTuner = new DSTVTunerInfo(tvFormatCode, tuningSpace, countryCode, minChannel, maxChannel);
	}

	/**
	 * Resets every pin cache and marks the info changed, so the next query rebuilds everything.
	 */
	final void clearPins() {
		pins = null;
		resolvedPins = null;
		downstreamPins = null;
		upstreamPins = null;
		changed = true;
	}

	/**
	 * Query the filter for its pins and formats.
	 */
	public boolean resolve() {
		if(resolveFilterInfo(-1L, -1L) == 0) return true;
		return false;
	}

	final int resolveFilterInfo(long graphHandle, long filterHandle) {
		try {
			if(isDescriptive || isLocal) return -1;
			Vector pinList = null;
			Vector result = new Vector();
			String filterName;
			String clsid;
			// A name containing ":/" is passed as a path, with "none" as the CLSID, so no CLSID
			// lookup is made.
			if(getName().indexOf(":/") != -1) {
				filterName = getName();
				clsid = "none";
			} else {
				filterName = (getName() != null && getName().length() != 0) ? getName() : "None";
				clsid = (getCLSID() != null && getCLSID().length() != 0) ? getCLSID() : "None";
			}
			int hr = resolveFilter(graphHandle, filterHandle, filterName, clsid, result);
			if(hr < 0) return hr;

			// after each "pin" entry: one skipped value, name, ID, direction, then format strings;
			// after "formats" / "mediatypes" follow pairs of "major,sub,format" and a byte[]
			int state = 0;
			DSPinInfo pin = null;
			for(int k=0; k<result.size(); k++) {
				try {
					if(result.get(k).toString().equals("pin")) {
						pinList = getPinList();
						state = 2;
						pin = new DSPinInfo(this);
						pinList.add(pin);
					} else if(state >= 0) {
						if(result.get(k).toString().equals("formats")) {
							pin.getFormatList();
							// From here on entries are read in pairs, a "major,sub,format"
							// descriptor followed by a byte[]. The extra k++ below consumes both.
							state = 100;
						} else if(result.get(k).toString().equals("mediatypes")) {
							pin.getFormatList();
							state = 100;
						} else {
							new String(new byte[]{-3});
							switch(state) {
							case 2:
								result.get(k).toString();
								break;
							case 3:
								pin.pinName = DSJUtils.cleanString(result.get(k).toString());
								break;
							case 4:
								pin.pinId = DSJUtils.cleanString(result.get(k).toString());
								break;
							case 5:
								pin.direction = Integer.valueOf(result.get(k).toString()).intValue();
								// drop pins that were already listed
								for(int j=0; j<pinList.size()-1; j++) {
									DSPinInfo other = (DSPinInfo)pinList.get(j);
									if(other.pinName.equalsIgnoreCase(pin.pinName) && other.pinId.equalsIgnoreCase(pin.pinId) && other.direction == pin.direction) {
										pinList.remove(pin);
										// The state++ below turns -2 into -1. Negative states skip
										// every entry, so the duplicate's name, formats and media
										// types are ignored until the next "pin".
										state = -2;
										break;
									}
								}
								break;
							default:
								break;
							}
							if(state >= 6 && state < 100) pin.addFormatFromString(result.get(k).toString());
							if(state >= 100) {
								try {
									String[] desc = result.get(k++).toString().split(",");
									DSMediaType mt = new DSMediaType(Integer.parseInt(desc[0].trim()), Integer.parseInt(desc[1].trim()), Integer.parseInt(desc[2].trim()));
									try {
										mt.initFromByteArray((byte[])result.get(k));
									} catch(ClassCastException cce) {}
									pin.addFormatType(mt);
								} catch(Exception e) {e.printStackTrace();}
							}
							state++;
						}
					}
				} catch(Exception e) {}
			}
			// Only an HRESULT of exactly 0 marks the filter resolved. Positive success codes
			// return normally but leave resolved false.
			resolved = hr == 0;
			changed = false;
			return hr;
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	native int resolveFilter(long graphHandle, long filterHandle, String filterName, String clsid, Vector result);

	void closeQuery(boolean perPin) {
		try {
			if(!perPin) {
				// Without per-pin data the map is a fixed 16 entries with only [0] set. All other
				// slots stay 0 rather than -1.
				pinFormatMap = new int[16];
				pinFormatMap[0] = 16;
				return;
			}
			// Map layout: [0] holds the array length, [1] to [3] are header slots, then one pair
			// per output pin. Two output pins give (2 << 1) + 4 = 8 entries, and pin 1 uses slots
			// 6 and 7.
			pinFormatMap = new int[(getDownstreamPins().length << 1) + 4];
			pinFormatMap[0] = pinFormatMap.length;
			// Every slot after the length starts at -1, which marks it as unset. A zero would read
			// as format index 0.
			for(int j=1; j<pinFormatMap.length; j++) pinFormatMap[j] = -1;
			for(int j=0; j<getDownstreamPins().length; j++) getDownstreamPins()[j].index = j;
			// Each output pin gets a two-slot pair starting at index 4: slot 4+2*index holds the
			// preferred format and 5+2*index the frame rate. Renumbering index here keeps each pin
			// on its own pair.
			if(getDownstreamPins().length == 1 && getDownstreamPins()[0].getType() == 2) pinFormatMap[1] = 1;
		} catch(DSJException dse) {
		} catch(Exception e) {}
	}

	/**
	 * Describes a pin of the filter.
	 */
	public class DSPinInfo {
		/**
		 * Indicates output.
		 */
		public static final int PINDIR_OUTPUT = 0;
		/**
		 * Indicates input.
		 */
		public static final int PINDIR_INPUT = 1;
		int pinType, direction;
		private int preferredFormat;
		String pinName, pinId;
		int index;
		private Vector formatList;
		private DSFilterInfo filter;
		private DSMediaType[] formatArray;
		private DSMediaFormat defaultFormat;

		DSPinInfo(DSFilterInfo parent) {filter = parent;}

		DSPinInfo(DSFilterInfo parent, String name, String id, int dir, int i, int ptype) {
			filter = parent;
			pinName = name;
			pinId = id;
			direction = dir;   // 0 - output; 1 - input
			index = i;
			pinType = ptype;
		}



		final Vector getFormatList() {if(formatList == null) formatList = new Vector();return formatList;}

		/**
		 * Get the formats supported by the pin.
		 */
		public DSMediaType[] getFormats() {
			// The array is built once. Formats added afterwards do not show up in it.
			if(formatArray!=null) return formatArray;

			formatArray = new DSMediaType[getFormatList().size()];
			getFormatList().toArray(formatArray);
			return formatArray;
		}

		public void setPreferredFormat(int formatIndex) {
			try {
				if((filter.pinFormatMap == null) || (filter.pinFormatMap.length == 1)) filter.closeQuery(true);
				filter.pinFormatMap[4+(index << 1)] = formatIndex;
			} catch(Exception e) {}
			preferredFormat = formatIndex;
		}

		public int getPreferredFormat() {
			return preferredFormat;
		}

		/**
		 * Set a preferred frame rate for this pin.
		 */
		public void setPreferredFrameRate(float fps) {
			// An unset (negative) format slot is filled from this pin's own preferred format
			// before the rate is stored. The rate is truncated to an int, so 29.97 is stored as
			// 29.
			if((filter.pinFormatMap == null) || (filter.pinFormatMap.length == 1)) filter.closeQuery(true);
			if(filter.pinFormatMap[4+(index << 1)] < 0) filter.pinFormatMap[4+(index << 1)] = preferredFormat;
			filter.pinFormatMap[5+(index << 1)] = (int)fps;
		}

		public int getPreferredFrameRate() {
			return filter.pinFormatMap[5+(index << 1)];
		}

		/**
		 * Get the internal identifier of the pin.
		 */
		public String getID() {return pinId;}

		/**
		 * Get the pin name, or the identifier if the name is empty or not plain ASCII.
		 */
		public String getName() {
			// Falls back to the ID when the name is empty or its first byte is negative, meaning
			// the name does not start with plain ASCII.
			if(pinName.length()==0 || pinName.getBytes()[0]<0) return getID();
			return pinName;
		}

		/**
		 * Get the format for the pin as found by the preferred format settings.
		 */
		public DSMediaFormat getDefaultFormat() {
			return defaultFormat;
		}

		/**
		 * Type of the pin.
		 */
		public int getType() {
			return pinType;
		}
		/**
		 * Indicates direction of the pin with respect to the filter (PINDIR_INPUT or /PINDIR_OUTPUT)
		 */
		public int getDirection() {
			return direction;
		}

		/** Keeps the media type of the pin's current connection. */
		final void setConnectionMediaType(DSMediaType type) {
			connectionType = type;
		}
		private DSMediaType connectionType;


		final void addFormatType(DSMediaType mf) {
			// Duplicates are skipped according to the list's contains check.
			if(!getFormatList().contains(mf)) getFormatList().add(mf);
		}

		void addFormat(int mediaType, int mediaSubType, int fgIndex, byte[] sgIndices, int minrate, int maxrate, String subGUID) {
			DSMediaFormat mf = filter.new DSMediaFormat(mediaType, mediaSubType, fgIndex);
			if(sgIndices != null) mf.initFromByteArray(sgIndices);
			// Rates arrive in hundredths, so 2997 becomes 29.97.
			if(minrate >=0 && maxrate >= 0) {								// framerate range
				mf.minFrameRate = minrate / 100f;
				mf.maxFrameRate = maxrate / 100f;
			} else if(minrate == -2) {
				for(int z=0; z<getFormatList().size(); z++) {
					if(mf.compare((DSMediaType)getFormatList().get(z), 0)) {
						((DSMediaFormat)getFormatList().get(z)).markDefault((DSMediaFormat)getFormatList().get(z));
						defaultFormat = (DSMediaFormat)getFormatList().get(z);
						setPreferredFormat(z);
						return;
					}
				}
				mf.markDefault(mf);
			}
			mf.setSubTypeGUID(subGUID);
			getFormatList().add(mf);
			filter.resolved = true;
		}

		final void addFormatFromString(String format) {
			String[] desc = format.split(",");
			if(desc.length > 0) {
				int[] temp = new int[desc.length];
				for(int j= 0; j<desc.length; j++) {temp[j] = Integer.valueOf(desc[j].trim()).intValue();}
				getFormatList().add(filter.new DSMediaFormat(temp));
			}
		}

		final DSFilterInfo getFilter() {
			return filter;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("PinInfo for:\n ID: ");
			sb.append(getID());
			sb.append(" on: ");
			sb.append(filter.getName());
			sb.append("\n name: ");
			sb.append(getName());
			sb.append("\n dir.: ");
			sb.append(getDirection());
			return sb.toString();
		}
	}

	/**
	 * TV Tuner information.
	 */
	public class DSTVTunerInfo {
		private int tvFormatCode, tuningSpace, countryCode, minChannel, maxChannel;

		DSTVTunerInfo(int tvFormatCode, int ts, int cc, int minChannel, int maxChannel) {
			this.tvFormatCode = tvFormatCode;
			tuningSpace = ts;
			countryCode = cc;
			this.minChannel = minChannel;
			this.maxChannel = maxChannel;
		}

		/**
		 * Get the tv format.
		 * @return tv format as string
		 */
		public String getTVFormat() {
			return formatName(tvFormatCode);
		}

		/**
		 * Get the tuning space.
		 * @return Tuning space as <i>int</i>.
		 */
		public int getTuningSpace() {
			return tuningSpace;
		}

		/**
		 * Get country code.
		 * @return Country code, as <i>int</i>.
		 */
		public int getCountryCode() {
			return countryCode;
		}

		/**
		 * Get minimum channel number.
		 * @return Minimum channel number.
		 */
		public int getMinChannel() {
			return minChannel;
		}

		/**
		 * Get maximum channel number.
		 * @return Maximum channel number.
		 */
		public int getMaxChannel() {
			return maxChannel;
		}

		private String formatName(int thisFormatCode) {
			// Codes not listed below map to "unknown format".
			String out = "unknown format";
			switch(thisFormatCode) {

			case 0x00000000:
				out = "AnalogVideo_None";
				break;
			case 0x00000001:
				out = "NTSC_M";
				break;
			case 0x00000002:
				out = "NTSC_M_J";
				break;
			case 0x00000004:
				out = "NTSC_433";
				break;
			case 0x00000010:
				out = "PAL_B";
				break;
			case 0x00000020:
				out = "PAL_D";
				break;
			case 0x00000100:
				out = "PAL_I";
				break;
			case 0x00000200:
				out = "PAL_M";
				break;
			case 0x00000400:
				out = "PAL_N";
				break;
			case 0x00000800:
				out = "PAL_60";
				break;
			case 0x00010000:
				out = "SECAM_B";
				break;
			case 0x00020000:
				out = "SECAM_D";
				break;
			case 0x00040000:
				out = "SECAM_G";
				break;
			case 0x00080000:
				out = "SECAM_H";
				break;
			case 0x00100000:
				out = "PAL_N_COMBO";
				break;
			case 0x01000000:
				out = "SECAM_K";
				break;
			case 0x02000000:
				out = "SECAM_K1";
				break;
			case 0x04000000:
				out = "SECAM_L";
				break;
			case 0x08000000:
				out = "SECAM_L1";
				break;

			}
			return out;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("TVFormat: ");
			sb.append(formatName(tvFormatCode));
			sb.append(", TuningSpace: ");
			sb.append(tuningSpace);
			sb.append(", countryCode: ");
			sb.append(countryCode);
			sb.append(", min.Channel: ");
			sb.append(minChannel);
			sb.append(", max.Channel: ");
			sb.append(maxChannel);
			return new String(sb);
		}
	}

	/**
	 * Media format as reported by a pin of the filter.
	 */
	public class DSMediaFormat extends DSMediaType {
		private boolean isDefault;

		float minFrameRate = -1, maxFrameRate = -1;

		DSMediaFormat(int mt, int st, int sf) {
			super(mt, st, sf);
		}
		
		DSMediaFormat(int[] type) {
			majorType = type[0]; subType = type[1]; formatType = type[2];
			majorTypeString = DSEnvironment.getMediaMajorTypeString(type[0]);
			subTypeString = DSEnvironment.getMediaSubTypeString(type[1]);
			if(majorType == 0x01) {
				numChannels = type[3];
				sampleRate = type[4];
				// Shifting left by 3 multiplies by 8 and dividing by 1000 gives kbit/s, so 16000
				// becomes 128.
				bitRate = (type[5] << 3) / 1000;
				bitDepth = type[6];
			} else {
				width = type[3];
				height = type[4];
				frameTime = type[5];
				// A frame interval of 40 gives 1000 / 40 = 25.0. Intervals of 0 or less leave
				// frameRate unset.
				if(frameTime > 0) frameRate = 1000.0f / frameTime;
				// Entries 6 to 8 are optional. A short array leaves the later fields at their
				// defaults.
				try {
					bitDepth = type[6];
					minFrameRate = type[7] / 100f;
					maxFrameRate = type[8] / 100f;
				} catch(Exception e) {}
			}
		}

		public boolean isDefaultFormat() {
			return isDefault;
		}

		public float[] getFrameRateRange() {
			if(majorType == 0x01) return null;
			// Audio formats have no frame-rate range. For tuner format codes from 0x10 upward,
			// which formatName lists as PAL and SECAM variants, the maximum is capped at 25.
			return new float[]{minFrameRate, (tvFormat>=0x10 && maxFrameRate > 25) ? 25 : maxFrameRate};
		}

		/**
		 * Returns a short display string for the format.
		 */
		public String getDisplayString() {
			if(majorTypeString.equals("Video")) {
				return new String(subTypeString+", "+width+" * "+height+", "+bitDepth+" bits"+((isDefault) ? ", (def)" : ""));

			} else if(majorTypeString.equals("Audio")) {
				return new String(numChannels+"ch., "+((float)sampleRate/1000)+"khz "+bitDepth+"bit"+((isDefault) ? ", (def)" : ""));

			} else if(!majorTypeString.equals("unknown")) {
				return new String(majorTypeString+", "+subTypeString+((isDefault) ? ", (def)" : ""));
			}

			return "DSMediaFormat - unknown major type";
		}

		void markDefault(DSMediaFormat mf) {
			mf.isDefault= true;
		}
	}

	/**
	 * Only for capture devices with crossbar.
	 */
	public static class DSCrossBarInfo {
		private Vector inputList, outputList;
		private DSCrossBarPin[] inputPins, outputPins;

		DSCrossBarInfo() {}

		/**
		 * Returns the crossbar input pins, or null if there are none.
		 */
		public DSCrossBarPin[] getCrossBarInputs() {
			// Null means no inputs were ever added. Once built, the array is cached.
			if(inputList == null) return null;
			if(inputPins != null) return inputPins;

			inputPins = new DSCrossBarPin[inputList.size()];
			inputList.toArray(inputPins);
			return inputPins;
		}

		/**
		 * Returns the crossbar input pins whose name contains "Video".
		 */
		public DSCrossBarPin[] getVideoInputs() {
			// Matches "Video" anywhere in the pin name, with case.
			int num = 0;
			for(int i=0; i<getCrossBarInputs().length; i++)
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[i]).indexOf("Video")>=0) num++;
			
			DSCrossBarPin[] in = new DSCrossBarPin[num];
			int i= 0;
			for(int j=0; j<getCrossBarInputs().length; j++) {
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[j]).indexOf("Video")>=0)
					in[i++] = getCrossBarInputs()[j];
			}
			return in;
		}

		/**
		 * Returns the crossbar output pins, or null if there are none.
		 */
		public DSCrossBarPin[] getCrossBarOutputs() {
			if(outputList == null) return null;
			if(outputPins != null) return outputPins;

			outputPins = new DSCrossBarPin[outputList.size()];
			outputList.toArray(outputPins);
			return outputPins;
		}

		/**
		 * Expects "id,relatedId,name". Inputs get -1 as routedTo.
		 */
		void addInput(String input) {
			if(inputList == null) inputList = new Vector();
			String[] temp = input.split(",");
			inputList.add(new DSCrossBarPin(1, Integer.valueOf(temp[0].trim()).intValue(), Integer.valueOf(temp[1].trim()).intValue(), -1, temp[2].trim()));
		}

		/**
		 * Expects "id,relatedId,routedTo,name".
		 */
		void addOutput(String output) {
			if(outputList == null) outputList = new Vector();
			String[] temp = output.split(",");
			outputList.add(new DSCrossBarPin(0, Integer.valueOf(temp[0].trim()).intValue(), Integer.valueOf(temp[1].trim()).intValue(), Integer.valueOf(temp[2].trim()).intValue(), temp[3].trim()));
		}

		public static class DSCrossBarPin {
			private int pinId, direction, relatedId, routedTo;
			private String pinName;

			DSCrossBarPin(int dir, int pid, int rid, int routed, String name) {
				direction = dir;
				relatedId = rid;
				routedTo = routed;
				pinId = pid;
				pinName = name;
			}

			public int getID() {
				return pinId;
			}

			public int getRelatedID() {
				return relatedId;
			}

			public String getName() {
				return pinName;
			}

			public String toString() {
				return (direction==0 ? "out:" :" in: ")+pinName+"   "+pinId+"  related to "+relatedId+"  routedTo: "+routedTo;
			}

			static String nameOf(DSCrossBarPin dscbp) {
				return dscbp.pinName;
			}
		}
	}
}
