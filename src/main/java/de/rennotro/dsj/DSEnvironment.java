package de.rennotro.dsj;

import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static class to access/setup native code (DirectShow) related settings and features.
 * <p>
 * The static members of this class provide means to access and change DirectShow/native code related
 * properties, check and change runtime debug level settings, access Java side preferences & information 
 * stored in the XML file, check and change the DSJ.dll installation directory etc.
 * <p>
 */
public class DSEnvironment {
	
	private static String dllPath = null;
	private static String jarVersion = "0_8_7";
	
	private static String lastCodePage = "none", codePage = "UTF-16";
	
	private static boolean libLoaded = false;
	static boolean xmlChanged, logSourcePrefix = true;
	private static boolean isApplet, inInternetExplorer, isWebStart;
	static boolean forcedLibfaad;
	private static boolean is64Bit;
	
	private static int debugLevel = 0, requestedDebugLevel = 0, registrationState = 0, osVersion = -1, processID = 0, logFlags = 0, dispatchPriority = -1;
	private static long unlockKey;
	
	static Document xmlSetup;
	static Timer scheduler;
	private static ClassLoader contextClassLoader;
	private static CallbackResult callbackResult;
	
	static Vector activeGraphs = new Vector();
	private static Vector registeredCaptureDevices = new Vector();
	
	private static Color defaultBackground = null;

	/**
	 * Property constant for code page.
	 */
	public static final int 	SP_CODEPAGE = 1;
	/**
	 * Property constant for base tmp directory.
	 */
	public static final int 	SP_TMP_DIR = 2;
	/**
	 * Property constant for filter state files directory.
	 */
	public static final int 	SP_FILTERSTATE_DIR = 10;
	/**
	 * Property constant for process dir.
	 */
	public static final int 	SP_PROCESS_DIR = 11;
	/**
	 * Set priority of DSFiltergraph dispatch thread.
	 */
	public static final int 	SP_DISPATCH_PRIORITY = 20;

	/**
	 * Logging flag. Logs timestamp information.
	 */
	public static final int		LF_TIMESTAMP = 1;
	/**
	 * Flag to append to log files.
	 */
	public static final int		LF_APPEND = 2;
	
	/**
	 * Audio input device category constant (CLSID_AudioInputDeviceCategory).
	 */
	public static final int					CLSID_AudioInputDeviceCategory 		= 0;
	/**
	 * Audio compressor category constant (CLSID_AudioCompressorCategory).
	 */
	public static final int					CLSID_AudioCompressorCategory 		= 1;
	/**
	 * Audio rendering/output device category constant (CLSID_AudioRendererCategory).
	 */
	public static final int					CLSID_AudioRendererCategory 		= 2;
	/**
	 * Device control category constant (CLSID_DeviceControlCategory).
	 */
	public static final int					CLSID_DeviceControlCategory 		= 3;
	public static final int 				CLSID_LegacyAmFilterCategory 		= 4;
	/**
	 * Transmit filter category constant (CLSID_TransmitCategory).
	 */
	public static final int					CLSID_TransmitCategory 				= 5;
	/**
	 * MIDI renderer category constant (CLSID_MidiRendererCategory).
	 */
	public static final int					CLSID_MidiRendererCategory 			= 6;
	/**
	 * Video input device category constant (CLSID_VideoInputDeviceCategory).
	 */
	public static final int					CLSID_VideoInputDeviceCategory 		= 7;
	/**
	 * Video compressor category constant (CLSID_VideoCompressorCategory).
	 */
	public static final int					CLSID_VideoCompressorCategory 		= 8;
	/**
	 * Video effects 1 category constant (CLSID_VideoEffects1Category).
	 */
	public static final int					CLSID_VideoEffects1Category 		= 9;
	/**
	 * Video effects 2 category constant (CLSID_VideoEffects2Category) 
	 */
	public static final int		 			CLSID_VideoEffects2Category 		= 10;
	/**
	 * Capture category constant (AM_KSCATEGORY_CAPTURE).
	 */
	public static final int					AM_KSCATEGORY_CAPTURE 				= 11;
	/**
	 * Crossbar category constant (AM_KSCATEGORY_CROSSBAR).
	 */
	public static final int					AM_KSCATEGORY_CROSSBAR 				= 12;
	/**
	 * Render category constant (AM_KSCATEGORY_RENDER).
	 */
	public static final int					AM_KSCATEGORY_RENDER 				= 13;
	/**
	 * Splitter category constant (AM_KSCATEGORY_SPLITTER).
	 */
	public static final int					AM_KSCATEGORY_SPLITTER 				= 14;
	/**
	 * TV audio category constant (AM_KSCATEGORY_TVAUDIO).
	 */
	public static final int					AM_KSCATEGORY_TVAUDIO 				= 15;
	/**
	 * TV tuner category constant (AM_KSCATEGORY_TVTUNER).	
	 */
	public static final int					AM_KSCATEGORY_TVTUNER 				= 16;
	/**
	 * VBI codec category constant (AM_KSCATEGORY_VBICODEC).
	 */
	public static final int					AM_KSCATEGORY_VBICODEC 				= 17;
	/**
	 * CLSID_ActiveMovieCategories constant.
	 */
	public static final int 				CLSID_ActiveMovieCategories 		= 18;
	public static final int 				CLSID_CPCAFiltersCategory 			= 19;
	public static final int 				KSCATEGORY_BDA_NETWORK_PROVIDER		= 20;
	public static final int 				KSCATEGORY_BDA_RECEIVER_COMPONENT 	= 21;
	public static final int 				KSCATEGORY_IP_SINK 					= 22;
	public static final int 				KSCATEGORY_BDA_NETWORK_TUNER 		= 23;
	public static final int 				KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24;
	public static final int 				DMOCATEGORY_AUDIO_DECODER 			= 25;
	public static final int 				DMOCATEGORY_AUDIO_EFFECT 			= 26;
	public static final int 				DMOCATEGORY_AUDIO_ENCODER 			= 27;
	public static final int 				DMOCATEGORY_VIDEO_DECODER 			= 28;
	public static final int 				DMOCATEGORY_VIDEO_EFFECT 			= 29;
	public static final int 				DMOCATEGORY_VIDEO_ENCODER 			= 30;
	public static final int 				DMOCATEGORY_AUDIO_CAPTURE_EFFECT 	= 31;
	public static final int 				CLSID_DXA 							= 32;
	public static final int 				CLSID_MFX 							= 33;
	
	public static final int 				PINDIR_OUTPUT 						= 0;
	public static final int 				PINDIR_INPUT 						= 1;
	
	private static final String[] 			filterCategoryNames = { "AudioInputDevice", 	"AudioCompressors", "AudioRenderer", 		"DeviceControl", 
																	"DirectShowFilters", 	"Transmit", 		"MidiRenderer",			"VideoInputDevices", 
																	"VideoCompressors", 	"VideoEffects1", 	"VideoEffects2",		"AM_KSCATEGORY_CAPTURE",
																	"AM_KSCATEGORY_CROSSBAR","AM_KSCATEGORY_RENDER",
																	"AM_KSCATEGORY_SPLITTER","AM_KSCATEGORY_TVAUDIO",
																	"AM_KSCATEGORY_TVTUNER", "AM_KSCATEGORY_VBICODEC",
																	"CLSID_ActiveMovieCategories", "CLSID_CPCAFiltersCategory",
																	"KSCATEGORY_BDA_NETWORK_PROVIDER", "KSCATEGORY_BDA_RECEIVER_COMPONENT",
																	"KSCATEGORY_IP_SINK", "KSCATEGORY_BDA_NETWORK_TUNER",
																	"KSCATEGORY_BDA_TRANSPORT_INFORMATION", "DMOCATEGORY_AUDIO_DECODER",
																	"DMOCATEGORY_AUDIO_EFFECT", "DMOCATEGORY_AUDIO_ENCODER",
																	"DMOCATEGORY_VIDEO_DECODER", "DMOCATEGORY_VIDEO_EFFECT",
																	"DMOCATEGORY_VIDEO_ENCODER", "DMOCATEGORY_AUDIO_CAPTURE_EFFECT",
																	"DirectX_Audio_Plugins", "MfxSoftSynths",
																	};
	
	private static String 					setupPath = "dsj.xml";
	private static String 					tmpDir = System.getProperty("java.io.tmpdir");
	
	/**
	 * Set the whole path of the DSJ XML-setups file.
	 * 
	 * @param setupPath new setup path/name
	 */
	public static void setSetupPath(String setupPath) {
		// Any path that does not already name dsj.xml is treated as a directory, and the file name
		// is appended with a separator only if one is missing.
		if(setupPath.indexOf("dsj.xml") < 0) {
			if(setupPath.lastIndexOf(File.separator) != setupPath.length()-1) {
				setupPath += File.separator + "dsj.xml";
			} else {
				setupPath += "dsj.xml";
			}
		}
		DSEnvironment.setupPath = setupPath;
	}
	
	/**
	 * Get the path of the DSJ XML-setups file.
	 */
	public static String getSetupPath() {
		try {
			// If the configured file does not exist, the fallback path in user.home is returned,
			// which may not exist either.
			if(new File(setupPath).exists()) return new File(setupPath).getAbsolutePath();
		} catch(Exception ex) {
		
		}
		return System.getProperty("user.home") + File.separator + "dsj.xml";
	}
	
	/**
	 * Set the path of the dll manually.
	 * 
	 * @param path either the complete path to the dll or the directory the dll resides in
	 */
	public static void setDLLPath(String path) {
		// Any path without ".dll" is taken as a directory. "/dsj.dll" is appended with a forward
		// slash, which Windows also accepts.
		if(path.indexOf(".dll") < 0) dllPath = path + "/dsj.dll";
		else dllPath = path;
	}
	
	
	
	/**
	 * Get access to the XML representation of the setup, e.g. for modification from external classes.
	 */
	public static Document getXMLSetup() {
		return xmlSetup;
	}
	
    
    /**
     * Save the current Document to the configured path (either manually set or standard {user.home}/dsj.xml)
     */
    static void saveCurrentSetup() {
    	saveSetup(xmlSetup);
    }
    
    /**
     * Save a Document to the configured path (either manually set or standard {user.home}/dsj.xml)
     *
     * @param doc the <tt>Document</tt> to save
     */
    static void saveSetup(Document doc) {
    	XMLUtils.saveDocument(doc, getSetupPath());
    	// The dirty flag is cleared even when saving failed, as long as no exception was thrown.
    	xmlChanged = false;
    }
    
    /**
     * Get the DOM <tt>Node</tt> of a specific class in a particular <tt>Document</tt>.
     *
     * @param className class simple name
     * @param doc the Document to operate on
     *
     * @return the <tt>Node</tt> containing information about this class
     */
    public static Node getClassNode(String className, Document doc) {
    	return XMLUtils.getContainerNode(doc.getDocumentElement(), className, false);
    }
	
    static int getRequestedDebugLevel() { return requestedDebugLevel; }
    
    static int getDebugLevelCap() {
    	return requestedDebugLevel;
    }
    
	/**
	 * Query current debug level of DLL.
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}
	
	/**
	 * Set the debug-level of the native code/DLL. The level is capped at 3 without registration 
	 * and at 5 for registration state 1.
	 * 
	 * @param l the log level
	 */
	public static void setDebugLevel(int l) {
		
		// Registration state 0 caps the level at 3, and state 1 caps it at 5. Higher states pass
		// the level through unchanged.
		if(registrationState == 0) {
			l = Math.min(l, 3);
		} else if(registrationState == 1) {
			l = Math.min(l, 5);
		}
		
		requestedDebugLevel = l;
		
		// Only the low three bits are kept for reporting, so 9 reads back as 1. The native side
		// receives the full value.
		debugLevel = l & 0x07;
		
		loadDLL();
		
		nativeSetDebugLevel(l);
	}
	
	/**
	 * Explicitly set the logging channel.
	 * 
	 * @param ps <tt>PrintStream</tt> to receive log text from the environment.
	 */
	public static void setLogStream(PrintStream ps) {
		DSJUtils.setLogStream(ps);
	}
	
	/**
	 * Explicitly set the log file.
	 * 
	 * @param file File instance to receive log text from the environment.
	 */
	public static void setLogFile(File file) {
		DSJUtils.setLogFile(file);
	}
	
	/**
	 * Set one or more flags controlling logging behavior.
	 * @see #LF_TIMESTAMP
	 * @see #LF_APPEND
	 * 
	 * @param flags flags controlling logging behavior.
	 */
	public static void setLogFlags(int flags) {
		logFlags = flags;
	}
	/**
	 * Obtain the current logging flags.
	 * 
	 * @return current logging flags.
	 */
	static int getLogFlags() {
		return logFlags;
	}
	
	/**
	 * Get OS version, extracted from system properties.
	 * @return OS version, extracted from system properties
	 */
	public static int getOSVersion() {
		if(osVersion < 0) {
			// The major number of os.version is read, so "10.0" yields 10. "6.1" is mapped
			// to 7 and "6.2" to 8. The result is cached after the first call.
			osVersion = Integer.parseInt(System.getProperty("os.version").split("\\.")[0]);
			try {
				if(osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2, 3)) == 1) osVersion = 7; 
			} catch(Exception ex) {;}
			try {
				if(osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2, 3)) == 2) osVersion = 8; 
			} catch(Exception ex) {;}			
		}
		return osVersion;
	}
		
	/**
	 * Set the value of one of the DSJ properties.
	 * 
	 * @param property property ID
	 * @param intValue intValue associated with setting a given property
	 * @param stringValue string value of property 
	 */
	public static void setProperty(int property, int intValue, String stringValue) {
		
		switch(property) {
		case SP_CODEPAGE:
			// The Java side is updated only when the native call returns 0. A null string is
			// passed to native code as "none" but stored here as null.
			if(nativeSetProperty(property, intValue, stringValue == null ? "none" : stringValue) == 0) 
				codePage = stringValue;
		break;
		case SP_TMP_DIR:
			tmpDir = stringValue;
		break;
		case SP_DISPATCH_PRIORITY:
			dispatchPriority = intValue;
		default:
		break;
		
		}
	}
	
	/**
	 * Mark a given filter as being 'custom' in the Java setup part of the XML setup.
	 * 
	 * @param fi DSFilterInfo instance to operate on
	 * @param cCLSID CLSID or name of the container to store the filter info with
	 * @param doc the Document to operate on
	 */
	static void markCustomFilter(DSFilterInfo fi, String cCLSID, Document doc) {
		try {
			Node classNode = XMLUtils.getContainerNode(doc.getDocumentElement(), cCLSID, false);
			Element devE;
			// The device is looked up by its trimmed name. A known device returns early and does
			// not rewrite the file.
			if((devE = XMLUtils.getElementByName(classNode, "device", fi.name.trim(), false)) != null) return; // already known
			
			devE = XMLUtils.getElementByName(classNode, "device", fi.name.trim(), true);
			devE.setAttribute("name", fi.name.trim());
			
			saveSetup(doc);
			
		} catch(Exception ex) { ; }
	}
	
	/**
	 * Unregister or register a filter library (dll).
	 * 
	 * @param filterPath path of filter library to operate on
	 * @param unregister true to unregister, false to register
	 * 
	 * @return true if no error occured
	 * 
	 * @throws DSJException in case of error
	 */
	public static boolean registerFilter(String filterPath, boolean unregister) throws DSJException {
		Runtime dsenv = Runtime.getRuntime();

		// regsvr32 is run silently (/s). Success is taken only from exit code 0. A failure to
		// start the process also ends up as DSJException with code 0.
		String call = "regsvr32.exe /s " + (unregister ? "/u " : "") + filterPath;
		int rslt = 0;
		try {
			Process proc = dsenv.exec(call);
			rslt = proc.waitFor();
			if(rslt != 0) throw new DSJException("registerFilter failed: " + rslt, rslt);
			return true;
		} catch(Exception e) {
			throw new DSJException("registerFilter failed: " + rslt, rslt);
		}
	}
	
	/**
	 * Returns a sorted array of registered filter infos for a specific category.
	 * 
	 * @param type one of the filter category constants
	 *
	 * @return found matches
	 */
	public static DSFilterInfo[] getFilters(int type) {
		loadDLL();
		
		Vector flts = new Vector();
		
		nativeGetFilters(type, flts);
		
		DSFilterInfo[] info = new DSFilterInfo[flts.size()];
		
		flts.toArray(info);
		
		// Sorting relies on DSFilterInfo's natural ordering.
		Arrays.sort(info);
		
		return info;
	}
	
	/**
	 * Return an array of the String names of the filter categories.
	 * 
	 * @see #getFilters(int)
	 */
	public static String[] getFilterCategories() { return filterCategoryNames; }
		
	/**
	 * Returns a 2-dim array with filter infos for video encoders in the first and audio encoders in the second dimension. 
	 * DMO's are sorted out, each list starts with a "do not render" entry.
	 */
	public static DSFilterInfo[][] getEncoders() {
		loadDLL();
		
		DSFilterInfo[][] vEncs = new DSFilterInfo[2][];
		
		// all video compressor moniker names/descriptions
		DSFilterInfo[] all = getFilters(CLSID_VideoCompressorCategory);
		int fCount = 0;
		// Filters whose names contain "DMO" are excluded. The array is one larger than the count
		// because slot 0 holds the "do not render" entry.
		for(int vEnc = 0; vEnc < all.length; vEnc++) if(all[vEnc].getName().indexOf("DMO") < 0) fCount++;			
		vEncs[0] = new DSFilterInfo[fCount+1];
		int count = 0;
		vEncs[0][count++] = DSFilterInfo.doNotRender();
		for(int vEnc = 0; vEnc < all.length; vEnc++)
		if(all[vEnc].getName().indexOf("DMO") < 0) vEncs[0][count++] = all[vEnc];
				
		// all audio compressor moniker names/descriptions
		all = getFilters(CLSID_AudioCompressorCategory);
		fCount = 0;
		for(int vEnc = 0; vEnc < all.length; vEnc++) if(all[vEnc].getName().indexOf("DMO") < 0) fCount++;
		vEncs[1] = new DSFilterInfo[fCount+1];
		vEncs[1][0] = DSFilterInfo.doNotRender();
		
		count = 0;
		vEncs[0][count++] = DSFilterInfo.doNotRender();
		for(int aEnc = 0; aEnc < all.length; aEnc++) if(all[aEnc].getName().indexOf("DMO") < 0) vEncs[1][count++] = all[aEnc];
		
		return vEncs;
	}
		
	/**
	 * Move the stored filter state file of a filter to a target file. If the target exists, a numbered 
	 * name is used instead.
	 * 
	 * @param info the DSFilterInfo instance whose state file is persisted
	 * @param target name of the file where the filter state information is persisted
	 * 
	 * @return 0 if the target name could be used directly, else the number prefixed to the name
	 * 
	 * @throws IOException in case of error
	 */
	public static int persistCodecState(DSFilterInfo info, File target) throws IOException {
		// The state file is "<filterstate dir><filter name>.stg". The name is used as is, so it
		// must be a legal file name.
		File store = new File(getProperty(SP_FILTERSTATE_DIR) + info.getName() + ".stg");
		
		if(!store.exists()) throw new FileNotFoundException();
		
		try {
			new File(target.getParent()).getAbsoluteFile().mkdirs();
		} catch(Exception ex) {;}
		
		// The first attempt goes straight to the requested target. Success returns 0, and the
		// numbering runs only after a failed rename.
		if(store.renameTo(target)) return 0;
		
		boolean isDigit;
		int id = 1;
		String newName, fName;
		
		// If the target exists, the name is numbered. "name.xyz" becomes "1_name.xyz", then
		// "2_name.xyz", and so on. A prefix counts as a number only when the "_" sits at index 1
		// to 3.
		while(target.exists()) {
			// increment incremented name (1_name.xyz -> 2_name.xyz)
			
			try {
				fName = target.getName();
				
				isDigit = fName.indexOf("_") > 0 && fName.indexOf("_") < 4;
				
				if(isDigit) id = Integer.parseInt(fName.substring(0, fName.indexOf("_"))) + 1;
				
				newName = target.getParent() + File.separator + String.valueOf(id) +  (isDigit ? fName.substring(fName.indexOf("_")) : "_" + fName);
				target = new File(newName);
			
			} catch(Exception ex) { ex.printStackTrace(); break; }
		}
		
		if(!store.renameTo(target)) {
			throw new IOException("Failed to persist state for: " +  info.getName());
		}
		return id;
	}
	
	
	/**
	 * Retrieve supported output types of an audio encoder for the audio properties of a given graph. 
	 *
	 * @param encoder the DSFilterInfo instance to operate on.
	 * @param fg the DSFiltergraph instance to operate on
	 * 
	 * @return an array of DSMediaType descriptors for the supplied filter or null if the graph has no audio.
	 */
	public static DSMediaType[] getAudioEncoderMediaTypes(DSFilterInfo encoder, DSFiltergraph fg) {
		
		int[] svProps = fg.getAudioProperties();
		// The first audio property is 0 when the graph carries no audio, and null is then returned
		// instead of an empty array.
		if(svProps[0] == 0) return null;
		
		Vector matches = new Vector();
		nativeGetAudioEncoderCaps(encoder.getName(), svProps, matches);
		
		DSMediaType[] res = new DSMediaType[matches.size()];
		for(int m = 0; m < matches.size(); m++) res[m] = DSMediaType.parse(matches.get(m).toString());
		
		return res;
	}
	
	/**
	 * Register the dll with an unlock key.
	 * 
	 * @return true if the registration succeeded
	 */
	public static boolean unlockDLL(String key, long hires, long time, long unlockKey) {
		loadDLL();
		registrationState = registerDll(key, hires, time, unlockKey);
		DSEnvironment.unlockKey = unlockKey;
		return registrationState > 0;
	}
	
	/**
	 * Get the code base of the library when running under Web Start or as an applet.
	 * 
	 * @param fullURL true to return the complete URL, false for the host part only
	 */
	static String getCodeBase(boolean fullURL) {
		// 0x10 is the Web Start flag. javax.jnlp is reached by reflection, so the class still
		// loads when the JNLP API is absent.
		if((getEnvironmentFlags() & 0x10) != 0) {
			try {
				Class serviceManager = Class.forName("javax.jnlp.ServiceManager");
				Method[] methods = serviceManager.getMethods();
				for(int m = 0; m < methods.length; m++) {
					if(methods[m].toString().indexOf("lookup") != -1) {
						// ServiceManager.lookup is static, so the Class object passed as the
						// target is ignored by invoke.
						Object basicService = methods[m].invoke(serviceManager, "javax.jnlp.BasicService");
						Method[] bsMethods = Class.forName("javax.jnlp.BasicService").getMethods();
						for(int bm = 0; bm < bsMethods.length; bm++) {
							if(bsMethods[bm].toString().indexOf("getCodeBase") != -1) {
								String codeBase = bsMethods[bm].invoke(basicService).toString();
								// For JavaFX deployments the reported code base is not the
								// library's own location, so it is taken from the class loader
								// chain instead.
								if(codeBase.indexOf("javafx.com") != -1 || codeBase.indexOf("dl.javafx") != -1) codeBase = getFXCodeBase();
								if(fullURL) return codeBase;
								int start;
								if((start = codeBase.indexOf("://") + 3) < 0) start = 0;
								int end;
								if((end = codeBase.indexOf("/", codeBase.indexOf("://") + 4)) < 0) end = codeBase.length();
								return codeBase.substring(start, end);
							}
						}
					}
				}
				// "__jwsFail__" and "__aplFail__" are sentinel results distinct from "" (not a web
				// launch). Callers can then tell a failed lookup from a local run.
				return "__jwsFail__";
			} catch(Exception ex) {
				DSJUtils.logln(-1, "gcb " + ex.toString());
				return "__jwsFail__";
			}
		}
		if((getEnvironmentFlags() & 0x08) != 0) {
			try {
				String codeBase = "";
				ClassLoader loader;
				// The loader chain is walked up from the captured context loader. The walk stops
				// at the first plugin or applet loader, after taking the location of a de.rennotro
				// class seen there.
				for(loader = contextClassLoader; loader != null; loader = loader.getParent()) {
					Iterator it = getLoadedClasses(loader);
					while(it.hasNext()) {
						try {
							Class cls;
							if((cls = (Class)it.next()).toString().indexOf("de.rennotro") == -1) continue;
							codeBase = cls.getProtectionDomain().getCodeSource().getLocation().toString();
						} catch(Exception ex) {
							ex.printStackTrace();
							continue;
						}
						break;
					}
					if(loader.toString().indexOf("plugin") != -1 || loader.toString().indexOf("applet") != -1) break;
				}
				// If the walk reached the top without stopping, this class's own code source is
				// used.
				if(loader == null) codeBase = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
				if(fullURL) return codeBase;
				int start;
				if((start = codeBase.indexOf("://") + 3) < 0) start = 0;
				int end;
				if((end = codeBase.indexOf("/", codeBase.indexOf("://") + 4)) < 0) end = codeBase.length();
				return codeBase.substring(start, end);
			} catch(Exception ex) {
				return "__aplFail__";
			}
		}
		return "";
	}
	
	/** Location of the library's classes as seen from the context class loader chain. */
	private static String getFXCodeBase() {
		String codeBase = "";
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			while(loader != null) {
				Iterator it = getLoadedClasses(loader);
				while(it.hasNext()) {
					try {
						Class cls;
						if((cls = (Class)it.next()).toString().indexOf("de.rennotro") != -1) {
							codeBase = cls.getProtectionDomain().getCodeSource().getLocation().toString();
							break;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				loader = loader.getParent();
			}
			DSJUtils.logln(4, "FXCodeBase: " + codeBase);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return codeBase;
	}
	
	/**
	 * Load the license file for a given host when running under Web Start or as an applet.
	 * 
	 * @return the license data, zero filled if none could be loaded
	 */
	static byte[] loadWebLicense(String host) {
		DSJUtils.logln(4, "loading license for: " + host + ",  env.flags: " + getEnvironmentFlags());
		InputStream in = null;
		if((getEnvironmentFlags() & 0x10) != 0) {
			ClassLoader loader = contextClassLoader;
			try {
				// This climbs to the JNLPClassLoader. If none is found, loader is null, and the
				// NullPointerException is logged as an error locating the license.
				for(; loader != null && loader.toString().indexOf("JNLPClassLoader") == -1; loader = loader.getParent()) {}
				if(isJavaFXLoader(loader)) in = getMainPackageResource(loader, host + "_dsj.lic");
				else in = loader.getResourceAsStream(host + "_dsj.lic");
			} catch(Exception ex) {
				DSJUtils.logln(1, "error locating license: " + ex.toString());
			}
			if(in == null) DSJUtils.logln(1, "license file not found");
		} else if((getEnvironmentFlags() & 0x08) != 0) {
			URL url = null;
			try {
				try {
					ClassLoader loader = contextClassLoader;
					String launchURL = null;
					for(; loader != null; loader = loader.getParent()) {
						Iterator it = getLoadedClasses(loader);
						while(it.hasNext()) {
							try {
								// Launch URLs from JavaFX hosts or without "http" are skipped. The
								// first remaining code source location is used as the launch URL.
								if((launchURL = ((Class)it.next()).getProtectionDomain().getCodeSource().getLocation().toString()).indexOf("javafx.com") != -1
										|| launchURL.indexOf("dl.javafx") != -1 || launchURL.indexOf("http") == -1) continue;
							} catch(Exception ex) {
								continue;
							}
							break;
						}
						if(loader.toString().indexOf("plugin") != -1 || loader.toString().indexOf("applet") != -1) break;
					}
					DSJUtils.logln(4, "Applet, launchURL: " + launchURL);
					if(launchURL == null) launchURL = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
					if(host.indexOf("://") > 0) host = host.substring(host.indexOf("://") + 3);
					// The license is expected next to the launch jar, named "<host>_dsj.lic". Any
					// scheme prefix of the host is stripped first.
					url = new URL(launchURL.substring(0, launchURL.lastIndexOf("/")) + "/" + host + "_dsj.lic");
				} catch(MalformedURLException ex) {
					url = new URL("file:/" + new File("_dsj.lic").getAbsolutePath());
				}
				URLConnection connection = url.openConnection();
				in = connection.getInputStream();
			} catch(Exception ex) {
				DSJUtils.logln(1, "license file not found: " + url);
			}
		}
		try {
			// The result is always exactly 312 bytes. Missing or short license data leaves the
			// remaining bytes zero, and a single read call may not fill the buffer.
			byte[] license = new byte[312];
			if(in != null) in.read(license, 0, license.length);
			return license;
		} catch(Exception ex) {
			return new byte[312];
		}
	}
	
	/** True if the class loader has loaded JavaFX classes. */
	private static boolean isJavaFXLoader(ClassLoader loader) {
		try {
			Iterator it = getLoadedClasses(loader);
			while(it.hasNext()) {
				Class cls;
				if((cls = (Class)it.next()).toString().indexOf("com.sun.javafx.") != -1 || cls.toString().indexOf("com.oracle.javafx") != -1) return true;
			}
			return false;
		} catch(Exception ex) {
			return false;
		}
	}
	
	/** Load a resource relative to the package of the loaded ".Main" class. */
	private static InputStream getMainPackageResource(ClassLoader loader, String name) {
		InputStream in = null;
		try {
			Iterator it = getLoadedClasses(loader);
			Class cls;
			do {
				if(!it.hasNext()) return in;
			} while((cls = (Class)it.next()).toString().indexOf(".Main") == -1);
			// Class.toString gives "class pkg.Main". The second token is the class name, and the
			// package is taken up to its first dot, so only a top-level package segment is used.
			String clsName = cls.toString().split(" ")[1];
			String pkg = clsName.substring(0, clsName.indexOf("."));
			DSJUtils.logln(4, "loading resource from package: " + pkg + "/");
			in = loader.getResourceAsStream(pkg + "/" + name);
		} catch(Exception ex) {}
		return in;
	}
	
	static void setRegistered(int state) {
		registrationState = state;
	}
	
	static String cpRoundTrip(String cp) {
		lastCodePage = cp;
		return cp;
	}
	
	static void setXMLChanged(boolean changed) {
		xmlChanged = changed;
	}
	
	static boolean isLibLoaded() {
		return libLoaded;
	}
	
	/**
	 * Query current environment flags.
	 */
	static int getEnvironmentFlags() { 
		return (is64Bit ? 0x100 : 0) | (isWebStart ? 0x10 : 0) |  (isApplet ? 0x08 : 0) | (inInternetExplorer ? 0x01 : 0);
	}
	
	
	
	/** 
	 * Obtain an identifier unique to this instance of the library.
	 */
	public static int getProcessID() {
		return processID;
	}
	
	/**
	 * Query the value of one of the DSJ property values.
	 * 
	 * @param property property ID
	 */
	public static String getProperty(int property) {
		switch(property) {
			case SP_CODEPAGE:
				return codePage;
			case SP_TMP_DIR:
				// Windows separators are appended here. The process dir has the form
				// "<tmp>\dsj\<processID>\".
				return  tmpDir + "\\";
			case SP_PROCESS_DIR:
				return  tmpDir + "\\dsj\\" + String.valueOf(getProcessID()) + "\\"; 
			case SP_FILTERSTATE_DIR:
				return  tmpDir + "\\dsj\\cs\\";
			case SP_DISPATCH_PRIORITY:
				return String.valueOf(dispatchPriority);
		}
		
		return "unknown";
	}
		
	/**
	 * Add a graph to the list of active graphs.
	 * 
	 * @param fg
	 */
	public static void registerGraph(DSFiltergraph fg) {
		// Duplicates are ignored, so each graph appears at most once and a single unregister
		// removes it.
		if(activeGraphs.contains(fg)) return;
		activeGraphs.add(fg);
	}
	
	/** 
	 * Remove a graph from the list of active graphs.
	 * 
	 * @param fg
	 */
	static void unregisterGraph(DSFiltergraph fg) {
		if(!activeGraphs.contains(fg)) return;
		activeGraphs.remove(fg);
	}
	
	/** 
	 * @return an array with the currently active graphs or null if there are none
	 */
	public static DSFiltergraph[] getActiveGraphs() {
		if(activeGraphs.size() == 0) return null;
		DSFiltergraph[] gs = new DSFiltergraph[activeGraphs.size()];
		activeGraphs.copyInto(gs);
		return gs;
	}
	
	/**
	 * Find a graph by its id
	 * 
	 * @param id graph id
	 * 
	 */
	static DSFiltergraph getGraph(long id) {
		for(int g = 0; g < activeGraphs.size(); g++)
			if(((DSFiltergraph)activeGraphs.get(g)).getID() == id) return (DSFiltergraph)activeGraphs.get(g);
		return null;
	}
	
	
	/**
	 * Register use of a capture device.
	 * true if there is no device with the same name in use (or no device / "none" is given),
	 * false if a device with the same name is already registered.
	 */
	static boolean registerDeviceUse(String devName) {
		DSJUtils.logln(2, "registering capture device: " + devName);
		
		// A null name or any name containing "none" counts as no device and is always accepted
		// without being recorded.
		if(devName == null || devName.indexOf("none") >= 0) return true;
		
		boolean unique = true;
		
		for(int i = 0; i < registeredCaptureDevices.size(); i++) {
			try {
				// Matching uses substring containment, so a stored "Cam 10" also blocks "Cam 1".
				if(registeredCaptureDevices.get(i).toString().indexOf(devName) >= 0) return false;
			} catch(Exception ex) {;}
		}
		registeredCaptureDevices.add(devName);
		
		return unique;
	}
	
	/**
	 * Remove a previously registered capture device.
	 * @see #registerDeviceUse(String)
	 */
	static void unregisterDeviceUse(String devName) {
		DSJUtils.logln(2, "unregistering capture device: " + devName);
		
		if(devName == null) return;
	
		for(int i = 0; i < registeredCaptureDevices.size(); i++) {
			try {
				if(registeredCaptureDevices.get(i).toString().indexOf(devName) >= 0) {
					registeredCaptureDevices.remove(i);
					// After a removal the scan restarts at index 0, as the loop increment runs next.
					i = -1;
				}
			} catch(Exception ex) {;}
		}
	}
	
	/**
	 * Uncaught exception handler that triggers the cleanup in the native part of the code.
	 * 
	 * @param t the Thread object
	 * @param e the Throwable instance
	 */
	public static void handleUncaughtException(Thread t, Throwable e) {
		try {
			// On the AWT event thread, native cleanup is deferred to a later event instead of
			// running inside the failing dispatch.
			if(t.getName().indexOf("AWT-EventQueue") >= 0) {
				Runnable r;
				SwingUtilities.invokeLater(r = new Runnable() {
					
					public final void run() {
						handleException();
					}
				});
			} else handleException();
		} catch(Exception ex) { }
	}
	
	
	/** get filter infos for a given category */

	static native int nativeGetFilters(int type, Vector res);
	
	/** Search for a list of supported formats for a given encoder and the current audio properties */
	static native int nativeGetAudioEncoderCaps(String encoderName, int[] iProps, Vector caps);
	
	/** Set properties */
	static native int nativeSetProperty(int property, int intValue, String stringValue);
		
	/** Get properties */
	static native int nativeGetProperty(int property, int intValue, String stringValue);

	/** Get properties */
	static native String nativeGetStringProperty(int property, int intValue, String stringValue);

	/** Register dll with unlock key */
	static native int registerDll(String key, long hires, long time, long currentTime);
	
	/** Set debug level */
	static native boolean nativeSetDebugLevel(int l);
	
	/** Cleanup on irregular termination */ 
	static native void handleException();
	
	
	/** Create/write a structured storage file */
	static native String createStructuredStorage(boolean create, String path, String name, byte[] data);
	
	/** Read a stream from a structured storage file */
	static native byte[] readStorageStream(String path, String name);
	
	/**
	 * Query file format information in native format.
	 * 
	 * @param gInfo ignored, -1 is always passed on
	 * @param path the file to examine
	 * @param totalTimeMS an int[] reference to receive file information
	 * @param mediaTypes a byte[] reference to receive file information
	 * 
	 * @return the detected file type
	 * 
	 * @see #getMediaMajorTypeString(int)
	 * @see #getMediaSubTypeString(int)
	 */
	static int getFileCharacteristics(long gInfo, String path, int[] totalTimeMS, byte[] mediaTypes) { 
		loadDLL(); 
		return nativeGetFileCharacteristics(-1L, path, totalTimeMS, mediaTypes);
	}
	
	/** Query file format information in native format */
	static native int nativeGetFileCharacteristics(long gInfo, String path, int[] totalTimeMS, byte[] mediaTypes);
	
	/** Get name for media type */
	static String getMediaMajorTypeString(int mType) {
		String frmName = "Unknown";
		
		switch(mType) {
		case -1:
			frmName = "NULL";
		break;
		case 0:
			frmName = "Video";
		break;
		case 1:
			frmName = "Audio";
		break;
		case 2:
			frmName = "Stream";
		break;
		case 3:
			frmName = "DV-Interleaved";
		break;
		case 4:
			frmName = "AUXLine21Data";
		break;
		case 5:
			frmName = "Midi";
		break;
		case 6:
			frmName = "AnalogVideo";
		break;
		case 7:
			frmName = "AnalogAudio";
		break;
		case 8:
		case 75685603:
			frmName = "Timecode";
		break;
		case 9:
			frmName = "Text";
		break;
		case 403007744:
			frmName = "WM9_ASF";
		break;
		}
		return frmName;
	}
	
	/** Get string representation for media subtype */ 
	static String getMediaSubTypeString(int sType) { 
		return getSubTypeName(sType, 0); 
	}
	
	/** Get string representation for media subtype */ 
	static String getSubTypeName(int sType, int encType) {
		// For encType 1, small subtype values are shifted into the audio range, so 1 becomes 100
		// ("PCM audio") and 4 becomes 103.
		if(encType == 1 && sType < 20) sType += 99;
		
		String 	frmName = "Unknown";
		
		switch(sType) {
			case -1979357524:
			case -1926246133:
			case -841178411:
				frmName = "Vorbis";
			break;
			case -1926401589:
				frmName = "H264";
			break;
			case -466162805:
				frmName = "wav";
			break;
			case -466162803:
				frmName = "aif";
			break;
			case -1:
				frmName = "NULL";	
			break;
			case 0:
				frmName = "unknown";	
			break;
			// uncompressed
			case 1:
				frmName = "RGB8";
			break;
			case 2:
				frmName = "RGB565";
			break;
			case 3:
				frmName = "RGB555";
			break;
			case 4:
				frmName = "RGB24";
			break;
			case 5:
				frmName = "RGB32";
			break;
			case 6:
				frmName = "ARGB32";
			break;
			case 7:
				frmName = "AYUV";
			break;	
			case 8:
				frmName = "UYVY";
			break;
			case 9:
				frmName = "Y411";
			break;
			case 10:
				frmName = "Y41P";
			break;
			case 11:
				frmName = "Y211";
			break;
			case 12:
				frmName = "YUY2";
			break;
			case 13:
				frmName = "YVYU";
			break;
			case 14:
				frmName = "YUYV";
			break;
			case 15:
				frmName = "dvsl";
			break;
			case 16:
				frmName = "dvsd";
			break;
			case 17:
				frmName = "dvhd";
			break;
			case 18:
				frmName = "dv25";
			break;
			case 19:
				frmName = "dv50";
			break;
			case 20:
				frmName = "dvh1";
			break;
			case 21:
				frmName = "Avi";
			break;
			case 22:
				frmName = "Asf";
			break;
			case 30:
				frmName = "I420";
			break;
			case 40: 
				frmName = "MPEG1System";
			break;
			case 41: 
				frmName = "MPEG1VideoCD";
			break;
			case 42: 
				frmName = "MPEG1Packet";
			break;
			case 43: 
				frmName = "MPEG1Payload";
			break;
			case 44: 
				frmName = "MPEG1Video";
			break;
			case 45: 
				frmName = "MPEG1Audio";
			break;
			case 46: 
			case 103: 
				frmName = "MPEG1AudioPayload";
			break;
			case 60: 
				frmName = "MPEG2_VIDEO";
			break;
			case 61: 
			case 8192: 
			case 65534: 
				frmName = "DOLBY_AC3";
			break;
			case 62: 
				frmName = "MPEG2_AUDIO";
			break;
			case 63: 
				frmName = "DVD_LPCM_AUDIO";
			break;
			case 69: 
				frmName = "MPEG1Audio";
			break;
			case 80:
				frmName = "MP3";
			break;
			case 85:
				frmName = "MP3";
			break;
			case 100:
				frmName = "PCM audio";
			break;
			case 101:
				frmName = "PCMAudioObsolete";
			break;
			case 102:
				frmName = "MPEG1 Audio packet";
			break;
			case 104:
				frmName = "MPEG-2 audio data";
			break;
			case 105:
				frmName = "DVD audio data";
			break;
			case 106:
				frmName = "MPEG-2 audio data";
			break;
			case 107:
				frmName = "DRM_Audio";
			break;
			case 108:
				frmName = "IEEE_FLOAT";
			break;
			case 109:
				frmName = "DOLBY_AC3";
			break;
			case 110:
				frmName = "DOLBY_AC3_SPDIF";
			break;
			case 111:
				frmName = "RAW_SPORT";
			break;
			case 112: 
				frmName = "SPDIF_TAG_241h";
			break;
			// MPEG-2
			case 120: 
				frmName = "MPEG2Video";
			break;
			case 121: 
				frmName = "ATSC_SI";
			break;
			case 122: 
				frmName = "DVB_SI";
			break;
			case 123: 
				frmName = "DVD_LPCM_AUDIO";
			break;
			case 124:
				frmName = "MPEG2_PROGRAM";
			break;
			case 125:
				frmName = "MPEG2_TRANSPORT";
			break;
			case 126:
				frmName = "MPEG2_SECTIONS";
			break;
			case 127:
				frmName = "MPEG2_PES";
			break;
			case 128:
				frmName = "MPEG2_DATA";
			break;
			case 130:
				frmName = "BDA_MPEG2_TS";
			break;
			case 140: 
				frmName = "NONE";
			break;
			case 141: 
			case 1854753314: 
				frmName = "LINE21_Bytepair";
			break;
			case 142:
			case 1854753315:
				frmName = "LINE21_GOPpacket";
			break;
			
			// Windows Media
			case 149:
				frmName = "ASF";
			break;
			case 150:
				frmName = "WM_MPEG2Video";
			break;
			case 151:
				frmName = "WM_Script";
			break;
			case 152:
				frmName = "WM_VideoInfo";
			break;
			case 153:
				frmName = "WM_WaveFormatEx";
			break;
			case 154:
				frmName = "WM_WebStream";
			break;
			case 155:
				frmName = "WM_ACELPnet";
			break;
			case 156:
				frmName = "WM_Base";
			break;
			case 157:
				frmName = "WM_DRM";
			break;
			case 158:
				frmName = "WM_MP3";
			break;
			case 159:
				frmName = "WM_MP43";
			break;
			case 160:
				frmName = "WM_MP4S";
			break;
			case 161:
				frmName = "WM_M4S2";
			break;
			case 162:
				frmName = "WM_P422";
			break;
			case 163:
				frmName = "WM_MPEG2_VIDEO";
			break;
			case 164:
				frmName = "WM_MSS1";
			break;
			case 165:
				frmName = "WM_MSS2";
			break;
			case 166:
				frmName = "WM_PCM";
			break;
			case 167:
				frmName = "WM_WebStream";
			break;
			case 168:
				frmName = "WM_WMAudio_Lossless";
			break;
			case 169:
				frmName = "WM_WMAudioV2";
			break;
			case 170:
				frmName = "WM_WMAudioV7";
			break;
			case 171:
				frmName = "WM_WMAudioV8";
			break;
			case 172:
				frmName = "WM_WMAudioV9";
			break;
			case 173:
				frmName = "WM_WMSP1";
			break;
			case 174:
				frmName = "WM_WMV1";
			break;
			case 175:
				frmName = "WM_WMV2";
			break;
			case 176:
				frmName = "WM_WMV3";
			break;
			case 177:
				frmName = "WM_WMVA";
			break;
			case 178:
				frmName = "WM_WMVP";
			break;
			case 179:
				frmName = "WM_WVP2";
			break;
			case 180:
				frmName = "WMMEDIATYPE_Audio";
			break;
			case 181:
				frmName = "WMMEDIATYPE_FileTransfer";
			break;
			case 182:
				frmName = "WMMEDIATYPE_Image";
			break;
			case 183:
				frmName = "WMMEDIATYPE_Script";
			break;
			case 184:
				frmName = "WMMEDIATYPE_Text";
			break;
			case 185:
				frmName = "WMMEDIATYPE_Video";
			break;
			case 186:
				frmName = "WMSCRIPTTYPE_TwoStrings";
			break;
			case 250:	
				frmName = "ogg";
			break;
			case 251:	
				frmName = "theora";
			break;
			case 252:	
				frmName = "vorbis";
			break;
			case 255:
				frmName = "AAC";
			break;
			case 256:
				frmName = "mp4a";
			break;
			case 260:
				frmName = "mp4V";
			break;
			case 261:
				frmName = "mp4";
			break;
			case 265: 
				frmName = "RV40";
			break;
			case 266: 
				frmName = "XVID";
			break;
			case 267:
			case 1496529659:
				frmName = "FLV";
			break;
			case 268:
			case 808996950:
				frmName = "VP8";
			break;
			case 270:
				frmName = "RA";
			break;
			case 352:
				frmName = "WMA1";
			break;
			case 353:
				frmName = "WMA2";
			break;
			case 16716:
				frmName = "AAC";
			break;
			case 21068:
				frmName = "AMR";
			break;
			case 149039834:
				frmName = "MP4";
			break;
			case 403007744: // 0x18036000
				frmName = "WM9_ASF";
			break;
		}
		
		// values above 0x1000000 are taken as fourcc codes
		if(sType > 0x1000000 && frmName.equalsIgnoreCase("unknown")) {
			byte[] name = new byte[4];
			// The bytes are taken low byte first, so the first character comes from the least
			// significant byte.
			name[0] = (byte)sType;
			name[1] = (byte)(sType >> 8);
			name[2] = (byte)(sType >> 16);
			name[3] = (byte)(sType >>> 24);
			frmName = new String(name);
		}
		
		// Negative codes are shown in hex. Long.toHexString sign-extends the int, so -1979357524
		// prints as a 16-digit hex value.
		if(frmName.equalsIgnoreCase("unknown")) frmName += " (" + (sType < 0 ? Long.toHexString(sType) : String.valueOf(sType)) + ")";
		
		return frmName;
	}
	
	/** 
	 * Try to find suitable fcc code for old WAVE format tags. 
	 */ 
	static int mapLegacySubType(int legacyTag) {
		switch(legacyTag) {
		case 6 : // alaw
			return DSJUtils.subTypeFromFCC("PCMA"); 
		case 7 : // ulaw
			return DSJUtils.subTypeFromFCC("PCMU"); 
		case 49 : // GSM 
			return DSJUtils.subTypeFromFCC("GSM "); 
		case 100 : // G.726 ADPCM 
			return DSJUtils.subTypeFromFCC("G726"); 
		default:
			return legacyTag;
		}
	}
	
	
	/** get name for a particular wave format tag value */ 
	static String getWaveFormatName(int tag) {
		switch(tag) {
		case -1926246133:
		case -841178411:
			return "Vorbis";
		case 1: return "PCM";
		case 2: return "ADPCM";
		case 3: return "IEEE_FLOAT";
		case 4: return "VSELP";
		case 5: return "IBM_CVSD";
		case 6: return "ALAW";
		case 7: return "MULAW";
		case 8: return "DTS";
		case 9: return "DRM";
		case 16: return "OKI_ADPCM";
		case 17: return "DVI_ADPCM";
		case 18: return "MEDIASPACE_ADPCM";
		case 19: return "SIERRA_ADPCM";
		case 20: return "G723_ADPCM";
		case 21: return "DIGISTD";
		case 22: return "DIGIFIX";
		case 23: return "DIALOGIC_OKI_ADPCM";
		case 24: return "MEDIAVISION_ADPCM";
		case 25: return "CU_CODEC";
		case 32: return "YAMAHA_ADPCM";
		case 33: return "SONARC";
		case 34: return "DSPGROUP_TRUESPEECH";
		case 35: return "ECHOSC1";
		case 36: return "AUDIOFILE_AF36";
		case 37: return "APTX";
		case 38: return "AUDIOFILE_AF10";
		case 39: return "PROSODY_1612";
		case 40: return "LRC";
		case 48: return "DOLBY_AC2";
		case 49: return "GSM610";
		case 50: return "MSNAUDIO";
		case 51: return "ANTEX_ADPCME";
		case 52: return "CONTROL_RES_VQLPC";
		case 53: return "DIGIREAL";
		case 54: return "DIGIADPCM";
		case 55: return "CONTROL_RES_CR10";
		case 56: return "NMS_VBXADPCM";
		case 57: return "CS_IMAADPCM";
		case 58: return "ECHOSC3";
		case 59: return "ROCKWELL_ADPCM";
		case 60: return "ROCKWELL_DIGITALK";
		case 61: return "XEBEC";
		case 62: return "MP2A";
		case 64: return "G721_ADPCM";
		case 65: return "G728_CELP";
		case 66: return "MSG723";
		case 80: return "MPEG";
		case 82: return "RT24";
		case 83: return "PAC";
		case 85: return "MPEGLAYER3";
		case 89: return "LUCENT_G723";
		case 96: return "CIRRUS";
		case 97: return "ESPCM";
		case 98: return "VOXWARE";
		case 99: return "CANOPUS_ATRAC";
		case 100: return "G726_ADPCM";
		case 101: return "G722_ADPCM";
		case 103: return "DSAT_DISPLAY";
		case 105: return "VOXWARE_BYTE_ALIGNED";
		case 112: return "VOXWARE_AC8";
		case 113: return "VOXWARE_AC10";
		case 114: return "VOXWARE_AC16";
		case 115: return "VOXWARE_AC20";
		case 116: return "VOXWARE_RT24";
		case 117: return "VOXWARE_RT29";
		case 118: return "VOXWARE_RT29HW";
		case 119: return "VOXWARE_VR12";
		case 120: return "VOXWARE_VR18";
		case 121: return "VOXWARE_TQ40";
		case 128: return "SOFTSOUND";
		case 129: return "VOXWARE_TQ60";
		case 130: return "MSRT24";
		case 131: return "G729A";
		case 132: return "MVI_MVI2";
		case 133: return "DF_G726";
		case 134: return "DF_GSM610";
		case 136: return "ISIAUDIO";
		case 137: return "ONLIVE";
		case 145: return "SBC24";
		case 146:
		case 65534:
			return "DOLBY_AC3_SPDIF";
		case 147: return "MEDIASONIC_G723";
		case 148: return "PROSODY_8KBPS";
		case 151: return "ZYXEL_ADPCM";
		case 152: return "PHILIPS_LPCBB";
		case 153: return "PACKED";
		case 160: return "MALDEN_PHONYTALK";
		case 255: return "AAC";
		case 257: return "IRAT";
		case 273: return "VIVO_G723";
		case 274: return "VIVO_SIREN";
		case 291: return "DIGITAL_G723";
		case 293: return "SANYO_LD_ADPCM";
		case 304: return "SIPROLAB_ACEPLNET";
		case 305: return "SIPROLAB_ACELP4800";
		case 306: return "SIPROLAB_ACELP8V3";
		case 307: return "SIPROLAB_G729";
		case 308: return "SIPROLAB_G729A";
		case 309: return "SIPROLAB_KELVIN";
		case 320: return "G726ADPCM";
		case 336: return "QUALCOMM_PUREVOICE";
		case 337: return "QUALCOMM_HALFRATE";
		case 341: return "TUBGSM";
		case 352: return "MSAUDIO1";
		case 368: return "UNISYS_NAP_ADPCM";
		case 369: return "UNISYS_NAP_ULAW";
		case 370: return "UNISYS_NAP_ALAW";
		case 371: return "UNISYS_NAP_16K";
		case 512: return "CREATIVE_ADPCM";
		case 514: return "CREATIVE_FASTSPEECH8";
		case 515: return "CREATIVE_FASTSPEECH10";
		case 528: return "UHER_ADPCM";
		case 544: return "QUARTERDECK";
		case 560: return "ILINK_VC";
		case 576: return "RAW_SPORT";
		case 577: return "ESST_AC3";
		case 592: return "IPI_HSX";
		case 593: return "IPI_RPELP";
		case 608: return "CS2";
		case 624: return "SONY_SCX";
		case 768: return "FM_TOWNS_SND";
		case 1024: return "BTV_DIGITAL";
		case 1104: return "QDESIGN_MUSIC";
		case 1664: return "VME_VMPCM";
		case 1665: return "TPC";
		case 4096: return "OLIGSM";
		case 4097: return "OLIADPCM";
		case 4098: return "OLICELP";
		case 4099: return "OLISBC";
		case 4100: return "OLIOPR";
		case 4352: return "LH_CODEC";
		case 5120: return "NORRIS";
		case 5376: return "SOUNDSPACE_MUSICOMPRESS";
		case 8192: return "AC3";
		default:
			return "unknown";
		}
	}
	
	
	/**
	 *  Get readable name of a format type
	 */
	static String getFormatStructName(int majT, int formatT) {
		
		if(majT == 1) {
			switch(formatT) {
			case 1155551043:
			case -1284632449:
			case 1809709694:
				return "VorbisWaveFormat";
			case 0:
				return "WaveFormatEx";
			case 2:
				return "MPEG1WaveFormat";		
			}
			
			return "unknown";
		}
		
		String name = "unknown";
		
		switch(formatT) {
			
		case -1:
			name = "NULL";
		break;
		case 0:
			name = "VideoInfo";
		break;
		case 1:
			name = "VideoInfo2";
		break;
		case 2:
			name = "MPEG_VideoInfo";
		break;
		case 3:
			name = "MPEG2_VideoInfo";
		break;
		case 5:
			name = "None";
		break;
		}
		
		return name;
	}
	
	/**
	 * True if arg is an audio subtype, false if not.
	 */
	static boolean isAudioFormat(int subT) {
		// These ranges must follow the audio cases of getSubTypeName. New audio subtypes added
		// there also need adding here.
		if((subT >= 100 && subT <= 112) || subT == 166 
		|| (subT >= 168 && subT <= 172)
		|| subT == 180 
		|| subT == 252 || subT == 255 ||  subT == 352
		|| subT == 353 || subT == 80 || subT == 85)
			return true;
		
		return false;
	}
	
	/**
	 * Print some current pertinent system info on either a single or multiple lines.
	 */
	public static String getSystemInfo(boolean multiLine) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("OS: " + System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", " + System.getProperty("os.arch") + "\n");
		buf.append("JRE: " + System.getProperty("java.version") + ", class version: " + System.getProperty("java.class.version") + "\n");
		buf.append("Locale: " + Locale.getDefault() + ", codepage: " + System.getProperty("file.encoding"));

		if(multiLine) {
			buf.append("\n\njava home: " + System.getProperty("java.home") + "\n");
			buf.append("\nclass path: " + System.getProperty("java.class.path") + "\n");
			buf.append("\nlibrary path: " + System.getProperty("java.library.path"));
		}
		
		return buf.toString();
	}
	
	/**
	 * Get version info for native lib and Java classes.
	 */
	public static String getVersionInfo() {
		loadDLL();
		return "dsj.dll version: " + DSFiltergraph.getDLLVersion() + "\ndsj.jar version: " + jarVersion;
	}
	
	/**
	 * Get version info for native lib.
	 */
	public static String getDllVersion() {
		return DSFiltergraph.getDLLVersion();
	}
	
	/** 
	 * Get version info for the Java classes.
	 */
	public static String getJarVersion() {
		return jarVersion;
	}
	
	/**
	 * Get integer coded 16+16 Bit version info for current native and jar versions.
	 */
	public static int getVersionCode() {
		
		String dll = getDllVersion(), jv = getJarVersion();
		
		// The dll version may carry an "(x64)" suffix, which must be cut off before splitting on
		// "_".
		if(dll.indexOf("x64") != -1) 
			dll = dll.substring(0, dll.indexOf("(x64)")).trim();
		
		// The dll version string is packed as major<<12 | minor<<8 | part. For example "0_8_7"
		// gives (0<<12) | (8<<8) | 70 = 2118. The dll value fills the high 16 bits and the jar
		// value the low 16 bits.
		int dllV = (Integer.valueOf(dll.split("_")[0]).intValue() << 12) | (Integer.valueOf(dll.split("_")[1]).intValue() << 8) 
						| (dll.split("_").length > 2 ? parseVersionPart(dll.split("_")[2]) : 0);
		int jarV = (Integer.valueOf(jv.split("_")[0]).intValue() << 12) | (Integer.valueOf(jv.split("_")[1]).intValue() << 8)
						| (jv.split("_").length > 2 ? parseVersionPart(jv.split("_")[2]) : 0);
		
		return (dllV << 16) | jarV;
	}
	
	/** @hidden */
	private static int parseVersionPart(String v) {
		if(v.indexOf(".") > 0) v = v.substring(0, v.indexOf("."));

		// A one-digit part is scaled by 10 so that "7" and "70" compare equal, while "07" stays 7.
		// Anything after a dot is dropped first, so "12.3" becomes 12.
		return v.length() == 2 ? Integer.valueOf(v) : Integer.valueOf(v).intValue() * 10;
	}
	
	/**
	 * Callback from native code, dispatched to the graph with the given id. 
	 * @hidden
	 */
	static void nativeCallback(long graphID, int[] par) {
		
		DSFiltergraph fg;
		for(int g = 0; g < activeGraphs.size(); g++) {
			try {
				// The lookup is by graph ID. An ArrayIndexOutOfBoundsException means the list
				// shrank while it was being iterated, for example when a graph is unregistered
				// from another thread, and the callback is then dropped.
				if((fg = (DSFiltergraph)activeGraphs.get(g)).getID() == graphID) {
					try {
						// Exceptions from the graph's handler are swallowed so that they never
						// propagate back into the native caller.
						fg.nativeCallback(par);
					} catch(Exception ex) { 
					}
					return;
				}
			} catch(ArrayIndexOutOfBoundsException ex) { return; }
		}
			
		// no matching graph: keep the message for later retrieval
		switch(par[1]) {
		case 120: {
			String msg = par[2] + ", Hresult: " + DSJException.hresultToHexString(par[3]);
			CallbackResult result = new CallbackResult();
			CallbackResult.graphID = graphID;
			CallbackResult.message = msg;
			callbackResult = result;
		}
		break;
		}
	}	
	
	
	
	/**
	 * Callback from native code for still frames of capture graphs. 
	 * @hidden
	 */
	static void stillCallback(long graphID, byte[] frame) {
		DSFiltergraph fg;
		if((fg = DSEnvironment.getGraph(graphID)) != null) {
			// This assumes every graph that receives still frames is a DSCapture. A different
			// graph type with this ID would throw ClassCastException.
			DSCapture c = (DSCapture)fg;
			c.deliverFrame(frame);
		}
	}
	
	
	static String takeCallbackMessage(long graphID) {
		// The message is handed out once. It is returned only to the graph it was stored for, and
		// only that call clears it.
		if(callbackResult == null || CallbackResult.graphID != graphID) return "";
		
		String msg = CallbackResult.message;
		callbackResult = null;
		
		return msg;
	}
	
	static void nativeLog(long hwnd, String msg, int id, boolean asError) {
		
		String logFrom = "";
		int flags = logFlags;
		// An hwnd of -2 asks for a log line without log flags, for example without a timestamp.
		// The flags are cleared for this one call and restored at the end.
		if(hwnd == -2L) {
			logFlags = 0;
			hwnd = 0L;
		}
		
		if(logSourcePrefix) {
			// 0 means no prefix, -1 means a generic "dll - " source, and any other value is
			// printed as the originating handle.
			logFrom = hwnd == 0 ? "" : (hwnd == -1L ? "dll - " : "dll " + hwnd + " - ");
		}
		msg = logFrom + msg + (id != -1 ? ", " + id : (asError ? "\n" : ""));

		DSJUtils.log(-1, msg);
		// The source prefix is shown only on the line after an error line, which ended with "\n".
		// Continuation fragments of a non-error message are therefore joined without repeating the
		// prefix.
		logSourcePrefix = asError;
		
		setLogFlags(flags);
	}
	
	public static String getXMLPreference(String name) {
		return getJavaPreference(name);
	}
	
	public static void storePreference(String name, String value) {
		loadDLL();
		
		try {
			NodeList prefs = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			
			if(prefs == null || prefs.getLength() == 0) {
				XMLUtils.createElement(xmlSetup.getDocumentElement(), "preferences", -1);
				prefs = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			}
			
			Node prefsNode = prefs.item(0);
			prefs = ((Element)prefsNode).getElementsByTagName("preference");
			
			Element e = null;
			String[] elms;
			
			// A name like "a/b/c" walks nested elements, one level per segment, below the
			// preference entries, creating missing levels. The last segment becomes the "name"
			// attribute of the stored element.
			if((elms = name.split("/")).length > 1) {
				int cElm = 0;
				Element last = null;
				String lName = "";
				
				while(cElm < elms.length-1) {
					int level = cElm;
					for(int cp = 0; cp < prefs.getLength(); cp++) {
						try {
							if(((Element)prefs.item(cp)).getElementsByTagName(elms[cElm]).getLength() > 0) {
								last = (Element)prefs.item(cp);
								lName = elms[cElm];
								prefs = last.getElementsByTagName(elms[cElm]);
								
								cElm++;
								
								// When a middle segment has no child yet, the parent element and
								// the next segment are created together, and the segment index
								// advances by two.
								if(cElm > 0 && cElm < elms.length - 1) {
									if(prefs == null || prefs.getLength() == 0) {
										Element nElm = XMLUtils.createElement(last, elms[cElm-1], -1);
										XMLUtils.createElement(nElm, elms[cElm], -1);
										last = (Element)(prefs = nElm.getElementsByTagName(elms[cElm])).item(0);
										lName = elms[cElm];
										cElm++;
									}
								}
							}
						} catch(Exception ex) {
							;
						}
					}
					// A level that is not there yet is created: the first as the preference named after
					// it, a later one inside the level found last; the walk goes on below it.
					if(cElm == level) {
						last = cElm == 0 ? XMLUtils.createElement(prefsNode, "preference", -1) : prefs.getLength() > 0 ? (Element)prefs.item(0) : XMLUtils.createElement(last, elms[cElm-1], -1);
						if(cElm == 0) last.setAttribute("name", elms[0]);
						prefs = last.getElementsByTagName(lName = elms[cElm++]);
					}
				}
			
				for(int cp = 0; cp < prefs.getLength(); cp++) {
					if(((Element)prefs.item(cp)).getAttribute("name").equalsIgnoreCase(elms[elms.length-1])) {
						e = (Element)prefs.item(cp);
						break;
					}
				}
				
				if(e == null) {
					e = XMLUtils.createElement(last, lName, -1);
					e.setAttribute("name", elms[elms.length-1]);
				}
			} else {
				for(int cp = 0; cp < prefs.getLength(); cp++) {
					if(((Element)prefs.item(cp)).getAttribute("name").equalsIgnoreCase(name)) e = (Element)prefs.item(cp);
				}
			
				if(e == null) {
					e = XMLUtils.createElement(prefsNode, "preference", -1);
					e.setAttribute("name", name);
				}
			}
			
			// A null value deletes the preference element instead of storing an empty value.
			if(value != null) e.setAttribute("value", value);
			else e.getParentNode().removeChild(e);
			
			saveSetup(xmlSetup);
			// After saving, the document is reloaded from the path actually written, so xmlSetup
			// matches the file on disk.
			xmlSetup = XMLUtils.getXMLSetup(getSetupPath());
			
		} catch(Exception ex) {
			ex.printStackTrace();
			DSJUtils.logln("storePref: " + ex.toString());
		}
		
	}
	
	/** @hidden */
	static String getPreferenceOrDefault(String pName, String def) {
		String res = getJavaPreference(pName);
		// "unknown" is the not-found marker from getJavaPreference, compared ignoring case.
		if(res.equalsIgnoreCase("unknown")) return def;
		return res;
	}
	
	/** 
	 * Gets preference value, "unknown" if not found.<br> 
	 */
	static synchronized String getJavaPreference(String pName) {

		// JNI bug flag, depends on the running Java version
		if(pName.equalsIgnoreCase("JNI_bug")) {
			try {
				String jvmV = System.getProperty("java.version");
				int minV = new Integer(jvmV.substring(jvmV.indexOf(".")+1, jvmV.indexOf(".") + 2 )).intValue();
				if(minV > 5) return "0";
				if(minV == 5) {
					if(jvmV.indexOf("_") > 0) {
						int bV = new Integer(jvmV.substring(jvmV.indexOf("_")+1, jvmV.length())).intValue();
						if(bV >= 10) return "0"; else return "1"; 
					} 
				} else return "0";
			} catch(Exception e) {
				;
			}
		} else if(pName.indexOf("&") > 0) { // search on class level
			try {
				String cName = pName.substring(0, pName.indexOf("&"));
				String sName = pName.substring(pName.indexOf("&") + 1);
				Node c = getClassNode(cName, xmlSetup);
				
				NodeList nl = ((Element)c).getElementsByTagName("preference");
				for(int n = 0; n < nl.getLength(); n++) if(((Element)nl.item(n)).getAttribute("name").toLowerCase().equalsIgnoreCase(sName.toLowerCase())) return ((Element)nl.item(n)).getAttribute("value");
				
				return "unknown";
				
			} catch(Exception e) {
				return "unknown";
			}
		}		

		NodeList nl;

		try {
			Node nd = xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			
			nl = ((Element)nd).getElementsByTagName("preference");
				
			for(int n = 0; n < nl.getLength(); n++) {
					if(((Element)nl.item(n)).getAttribute("name").toLowerCase().equalsIgnoreCase(pName.toLowerCase())) {
						String pValue = ((Element)nl.item(n)).getAttribute("value");
						try {
							// A value starting with "0x" is returned as decimal, for example
							// "0x1F" becomes "31". A malformed hex value yields "0", not
							// "unknown".
							if(pValue.indexOf("0x") == 0) pValue = String.valueOf(Integer.parseInt(pValue.substring(2), 16));
							return pValue;
						} catch(Exception ex) {
							return "0";
						}
					}
				}
				return "unknown";
			} catch(Exception e2) {
				return "unknown";
			}
	}
	
	/** 
	 * Gets sub preference value, "unknown" if not found.<br> 
	 */
	static synchronized String getJavaSubPreference(String pClass, String pName) {

		NodeList nl, nl2;

		int n, m;
		try {
			// protocol:// stripping
			if(pClass.equalsIgnoreCase("protocol")) {
				if(pName.indexOf(":") > 0) pName = pName.substring(0, pName.indexOf(":"));
			}
			
			Node nd = xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			
			nl = ((Element)nd).getElementsByTagName("preference");
				
			
			for(n = 0; n < nl.getLength(); n++) {
				if(((Element)nl.item(n)).getAttribute("name").equalsIgnoreCase(pClass)) {
					nl2 = ((Element)nl.item(n)).getElementsByTagName(pClass);
					for(m = 0; m < nl2.getLength(); m++) {
						if(((Element)nl2.item(m)).getAttribute("name").equalsIgnoreCase(pName)) return ((Element)nl2.item(m)).getAttribute("value");
					}
				}
			}
			return "unknown";
			} catch(Exception ex) {
				return "unknown";
			}
	}

	/** 
	 * Gets property of given class.<br> 
	 */
	static synchronized String getJavaClassPreference(String className, String element) {
		try {
			Node e = getClassNode(className, xmlSetup);
			// The name attribute of the first matching element is returned. Any lookup failure,
			// including a missing setup, yields "none".
			return XMLUtils.getElementByName(e, element, null, false).getAttribute("name");
		} catch(Exception ex) {
			return "none";
		}
	}
	
	/** 
	 * Switches ffdshow's AAC decoder from RealAAC to libfaad, or back to RealAAC on roll back.<br> 
	 * 
	 * @return true if the setting was changed to libfaad
	 */
	static boolean applyFfdshowAacOverride(boolean rollBack) {
		try {
			String key = ffdshowKeyPath("_audio");
			
			// 0 from isSubKeyAccessible means the value is readable. Any other result leaves
			// ffdshow untouched.
			int aac = Registry.isSubKeyAccessible(1, key, "aac");
			
			if(aac != 0) return false;
			
			aac = Registry.getSubKeyValue_Int(1, key, "aac");
			
			// 19 and 8 are the stored decoder codes that this method switches between. A roll back
			// always writes 19, whatever value is currently set.
			if(aac == 19 && !rollBack) {
				DSJUtils.logln(6, "ffdshow_audio, set to RealAAC, forcing libfaad");
				Registry.setSubKeyValue_Int(1, key, "aac", 8);
				return true;
			} else if(rollBack) {
				DSJUtils.logln(6, "ffdshow_audio, reseting RealAAC");
				Registry.setSubKeyValue_Int(1, key, "aac", 19);
			}
			
		} catch(Exception ex) {
				DSJUtils.logln(6, "error forcing libfaad");
				return false;
		}
		
		return false;
	}
	
	/** Registry key path of ffdshow settings */
	private static String ffdshowKeyPath(String type) {
		return "SOFTWARE\\GNU\\ffdshow" + (is64Bit ? "64" : "") + type;
	}
	
	/**
	 * Use this to schedule a task.
	 * 
	 * @param task TimerTask to run 
	 * @param delay delay before first execution
	 * @param period &gt; 0 for adding a period to the schedule
	 */
	public static void schedule(TimerTask task, int delay, int period) {
		// A cancelled Timer throws IllegalStateException on schedule. The scheduler is then
		// dropped and a fresh Timer is built on the next pass. A task that was itself already
		// scheduled or cancelled also throws IllegalStateException, so this loop would not end for
		// such a task.
		do {
			if(scheduler == null) scheduler = new Timer();
		
			try {
				// A negative delay is clamped to 0 only for periodic tasks. For one-shot tasks a
				// negative delay makes Timer.schedule throw IllegalArgumentException, which is not
				// caught here.
				if(period > 0) scheduler.scheduleAtFixedRate(task, delay < 0 ? 0 : delay, period);
				else scheduler.schedule(task, delay);
			
				break;
			} catch(IllegalStateException ex) {
				scheduler = null;
			}
			
		} while(true);
	}
	
	/** @hidden */
	static Color getDefaultGraphBackground() {
		return defaultBackground;
	}
	
	/**
	 * Allows to globally set the background color used in the visual components associated with video rendering.
	 */
	public static void setDefaultGraphBackground(Color c) {
		defaultBackground = c;
	}
	
	
	/** Classes loaded by a class loader, read from ClassLoader's private "classes" field. @hidden */
	private static Iterator getLoadedClasses(ClassLoader cl) throws NoSuchFieldException, IllegalAccessException {
		// This reads the non-public "classes" field declared on java.lang.ClassLoader by walking
		// up to that class. It throws if the field is absent or inaccessible, and every caller
		// catches that. The returned iterator is live over the loader's own vector.
		Class clInst;
		for(clInst = cl.getClass(); clInst != ClassLoader.class; clInst = clInst.getSuperclass()) {}
		Field classesF = clInst.getDeclaredField("classes");
		classesF.setAccessible(true);
		Vector clZ = (Vector)classesF.get(cl);
		return clZ.iterator();
	}
	
	/**
	 * Obtain DSJService of type requested.
	 * 
	 * @param context reference graph
	 * @param className class name of the service to look up
	 * @param arg optional argument
	 * 
	 * @throws Exception if the service can not be created
	 */
	public static DSJService getService(DSFiltergraph context, String className, int arg) throws Exception {
		return DSJService.create(context, className, arg);
	}
	
	/** @hidden */
	static int scheduleServiceShutdown(DSJService serv) {
		if(serv == null) return -1;
		
		// The service gets a delayed close task unless registrationState is above 1 and the
		// service accepts the low 32 bits of the stored unlock key.
		if(registrationState <= 1 || !serv.isCompatible((int)unlockKey)) {
			DSEnvironment.schedule(new ServiceCloseTask(serv), serv.getDelay(), 0);
		}
		
		return registrationState;
	}
	
		
	/**
	 * @hidden
	 */
	static final class ShutdownHook extends Thread {
		
		/**
		 * The order matters here. The setup is saved first, then graphs are disposed, then the
		 * ffdshow registry change is reverted, and the shared Timer is cancelled last so no
		 * scheduled task runs during teardown.
		 */
		public final void run() {
			if(xmlChanged) DSEnvironment.saveSetup(xmlSetup);			
			
			if (activeGraphs.size() > 0) {
				try {
					// Graphs are removed from the head one at a time. A graph whose disposal
					// throws is still removed, so the loop always ends.
					while (activeGraphs.size() > 0)
						try {
							((DSFiltergraph)activeGraphs.remove(0)).disposeOnExit();
						} catch (Exception ex) {
							DSJUtils.logln(1, "hook: " + ex.toString());
						}
				} catch (Exception ex) {}
			}
			
			if(forcedLibfaad) 
				applyFfdshowAacOverride(true);
			
			if(scheduler != null) scheduler.cancel();
		}
	}
	
	/** @hidden */
	static final class ServiceCloseTask extends TimerTask {

		private DSJService service;
		
		private ServiceCloseTask(DSJService service) {
			this.service = service;
		}
		
		public final void run() {
			try {
				// A message is printed only when shutdown reports that it actually closed the
				// service.
				if(service.shutdown()) System.out.println(new String(new byte[] { 68, 101, 109, 111, 32, 108, 105, 109, 105, 116 }) + ": " + service.getServiceName() + new String(new byte[] { 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 99, 108, 111, 115, 101, 100 }));
			} catch(Exception ex) { return; }
		}
	}
	
	/**
	 * This is the one-time initialisation of the whole environment. It runs at most once per JVM
	 * after the library loads successfully, guarded by libLoaded. If the load throws
	 * UnsatisfiedLinkError, libLoaded stays false, so a later call tries again. Public entry
	 * points call it before any native method.
	 */
	static void loadDLL() {
		
		if(isLibLoaded()) return;
		
		try {
			// os.arch containing "64" decides first. sun.arch.data.model is consulted only when
			// that says no. is64Bit feeds getEnvironmentFlags (0x100) and the ffdshow registry key
			// suffix.
			if(!(is64Bit = System.getProperty("os.arch").indexOf("64") != -1)) {
				try {
					is64Bit = System.getProperty("sun.arch.data.model", "?").equals("64");
				} catch(Exception ex1) {;}
			}
		} catch(Exception ex1) {;}
		
		try {
		try {
			// The applet, Internet Explorer and Web Start flags are set before the library load.
			// getCodeBase and loadWebLicense depend on them through getEnvironmentFlags.
			isApplet = (System.getProperty("java.vendor.applet") != null) ? Boolean.valueOf(System.getProperty("java.vendor.applet")).booleanValue() : false;
			inInternetExplorer = System.getProperty("java.library.path").indexOf("Internet Explorer") != -1;
			isWebStart = (System.getProperty("javawebstart.version") != null) && (System.getProperty("jnlpx.home") != null);
		} catch(Exception ex) {;}
		
		try {
			// The context loader is captured on the thread that first triggers loading. Later
			// license and code base lookups walk from this loader, not from the caller's.
			contextClassLoader = Thread.currentThread().getContextClassLoader();
		} catch(Exception ex) {;}
		
		// Without an explicit setDLLPath, "dsj" is resolved on java.library.path. With one, the
		// absolute path is loaded as is.
		if(dllPath == null) System.loadLibrary("dsj");
		else {
			DSJUtils.logln(3, "loading dll from: " + dllPath);
			System.load(dllPath);
		}

		// This flag is set immediately after the load. The native queries below can then run, and
		// a failure in any later step does not cause a reload.
		libLoaded = true;
		
		try {
			// Property 0 yields the identifier used for the per-process tmp directory and returned
			// by getProcessID. It stays 0 if the call fails.
			processID = nativeGetProperty(0, 0, "none");
		} catch(Exception ex) {;}
		
		try {
			// The native tmp dir overrides java.io.tmpdir. The fallback is taken only when the
			// native call throws.
			tmpDir = nativeGetStringProperty(0, 0, null);
			DSJUtils.logln(4, "common.tmpdir: " + tmpDir);
		} catch(Exception ex) {
			tmpDir = System.getProperty("java.io.tmpdir");
		}
		
		try {
			// The XML setup is read from setupPath as set, not from getSetupPath's user.home
			// fallback. If this fails, xmlSetup stays null and preference lookups return
			// "unknown".
			xmlSetup = XMLUtils.getXMLSetup(setupPath);
		} catch(Exception ex) {;}
		
		// cleanup on exit hook
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());

		
		try {
			// Must run after is64Bit is known, because the registry key depends on it. The result
			// is remembered so ShutdownHook can roll the change back.
			forcedLibfaad = applyFfdshowAacOverride(false);
		} catch(Exception ex) {;}
		
		String defBKG = null;
		
		try {
			// BGColor is stored as a hex RGB string, for example "FF0000" becomes new
			// Color(0xFF0000), which is red. Unknown or unparsable values leave defaultBackground
			// unchanged.
			if((defBKG = getJavaPreference("BGColor")).equalsIgnoreCase("unknown")) defBKG = null;
			else defaultBackground = new Color(Integer.parseInt(defBKG, 16));
		} catch(NullPointerException npe) {
		} catch(Exception ex) {;}

		try {
			// The process directory is probed through the parent of a "check.txt" path, so only
			// the directory itself is tested. No file named "check.txt" is ever created.
			if(!new File(tmpDir + "dsj\\" + getProcessID() + "\\check.txt").getParentFile().exists()) {
				
				// mkdirs on the "c.txt" path creates the whole chain tmpDir/dsj/<processID>/ in
				// one call, including the last element as a directory. A false return aborts the
				// whole directory setup and skips the stale-entry sweep below.
				if(!new File(tmpDir + "dsj\\" + getProcessID() + "\\c.txt").mkdirs()) throw new IOException("mkdirs failed");
				DSJUtils.logln(4, "created process dir at: " + tmpDir + "dsj\\" + getProcessID());
				// mkdirs created "c.txt" as a directory, remove it again
				try {
					// Only the "c.txt" leaf is removed again, which leaves the process directory
					// in place. tmpDir is concatenated without a separator here, so this relies on
					// the native tmp dir string ending in a path separator.
					if(new File(tmpDir + "dsj\\" + getProcessID() + "\\c.txt").isDirectory()) new File(tmpDir + "dsj\\" + getProcessID() + "\\c.txt").delete();
				} catch(Exception e) {;}
			}
		
			// delete all files that don't correspond to running processes
			File[] pFiles = new File(tmpDir + "/dsj").listFiles();
			
			// Every entry under dsj except "cs" is tied to a process ID. A directory is named by
			// the plain ID, and a file by an "<id>_..." prefix. Entries whose ID the native side
			// does not report as active (result != 1) are deleted.
			for(int f = 0; f < pFiles.length; f++) {
				try {
					// "cs" holds filter state files shared across processes (see
					// SP_FILTERSTATE_DIR), so it must never be swept.
					if(pFiles[f].getName().equalsIgnoreCase("cs")) continue;
					
					if(pFiles[f].isDirectory()) {
						// File.delete cannot remove a non-empty directory, so the directory's
						// files are deleted first. Nested subdirectories would survive this pass.
						if(nativeGetProperty(1, Integer.parseInt(pFiles[f].getName()), "none") != 1) { // is not active
							File[] rcFiles = pFiles[f].listFiles();
							for(int rc = 0; rc < rcFiles.length; rc++) rcFiles[rc].delete();
							pFiles[f].delete();
						
						}
					} else if(nativeGetProperty(1, Integer.parseInt(pFiles[f].getName().substring(0, pFiles[f].getName().indexOf("_"))), "none") != 1) pFiles[f].delete();
					
				} catch(Exception ex) {
					// This is the fallback path for names the first branch could not parse. It
					// retries with the whole name as an ID and rebuilds the directory path from
					// tmpDir. Any failure here is swallowed, so one bad entry does not stop the
					// sweep.
					try {
						if(nativeGetProperty(1, Integer.parseInt(pFiles[f].getName()), "none") != 1) { // is not active
							File[] rcFiles = new File(tmpDir + "/dsj/" + pFiles[f].getName()).listFiles();
							for(int rc = 0; rc < rcFiles.length; rc++) rcFiles[rc].delete();
							pFiles[f].delete();
						
						}
					} catch(Exception ex2) {;}
				}
			} 
			
		} catch(Exception ex) {
			DSJUtils.logln("error creating directories: " + ex.toString());
		}
		
		try {
			// This makes sure the filter state directory exists for persistCodecState. It runs
			// even if the process-dir setup above failed.
			if(!new File(tmpDir + "/dsj/cs").exists()) new File(tmpDir + "/dsj/cs").mkdirs();
		} catch(Exception ex) {
		}

	} catch(UnsatisfiedLinkError ex) {
		// getMessage is tested for "no dsj". The extra hint about DirectX and Media Player is
		// appended only when the library was found but failed to link.
		DSJUtils.logln(ex.toString() + (ex.getMessage().indexOf("no dsj") < 0 ? ", Make sure the dsj.dll is on the library path & DirectX9 and WindowsMediaPlayer 9 or greater are installed" : ""));
	}
}
}
