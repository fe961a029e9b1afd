/*
 * Holds process-wide static state for a native DirectShow binding. On first use, loadDLL() detects
 * the runtime environment, loads the native library, reads the process ID and temp directory from
 * native code, loads the XML setup document and registers a shutdown hook. Most public entry
 * points call loadDLL() first so that native methods and these values are ready. Filter, encoder
 * and media-type queries turn native results into sorted arrays or readable names. Preferences are
 * read from and written to the XML setup, which is saved at the path from getSetupPath(). Shared
 * Vectors track active graphs and capture devices for native callbacks and the hook, and one
 * lazily created Timer runs scheduled tasks.
 */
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
 * <p>DSEnvironment provides general configuration options for DSJ operation.</p>
 * <p>Apart from paths and log levels,
 * it also provides several utility functions and static registries for
 * connecting misc. DSJ objects.</p>
 * <p>DSEnvironment also provides a shutdown hook and task scheduler. </p>
 * 
 */
public class DSEnvironment  {
	/**
	 * When null, loadDLL() finds the library by name through System.loadLibrary("dsj"); otherwise
	 * it loads this full path with System.load. It only matters before the first successful load,
	 * because loadDLL() returns early afterwards.
	 */
	private static String dllPath = null;
	/**
	 * Cached result of getOSVersion(); -1 means it has not been computed yet.
	 */
	private static int osVersion = -1;
	private static String jarVersion = "0_8_71.7";
	/**
	 * requestedDebugLevel keeps the capped flags passed to setDebugLevel, and debugLevel keeps
	 * only their low three bits. registeredState comes from native registration and limits both
	 * the debug cap and scheduleServiceCheck. processID is read from native code in loadDLL() and
	 * stays 0 if that read fails.
	 */
	private static int debugLevel = 0, requestedDebugLevel = 0, registeredState = 0, 
					   processID = 0, logFlags = 0;
	/**
	 * Last code passed to unlockDLL, kept even when registration fails; scheduleServiceCheck hands
	 * it to the service as an int.
	 */
	private static long unlockCode = 0;
    /**
     * codepage changes only when the native side accepts SP_CODEPAGE. codepageName is written only
     * by cpRoundTrip.
     */
    private static String codepageName = "none", codepage = "UTF-16";
	/**
	 * Stays -1 until SP_DISPATCH_PRIORITY is set; getProperty reports it as a decimal string.
	 */
	private static int dispatchPriority = -1;
	/**
	 * Set to true only after the native load call returns, so a load that fails with
	 * UnsatisfiedLinkError is tried again on the next loadDLL() call.
	 */
	private static boolean libLoaded = false;
	/**
	 * logLineStart tells nativeLog whether the next text begins a line and so gets the "dll"
	 * prefix. aacWorkaroundApplied tells the shutdown hook to put the registry value back.
	 */
	static boolean logLineStart = true, aacWorkaroundApplied = false;
	
	/**
	 * Dirty flag for xmlSetup: when true, the shutdown hook saves the document. saveDocument
	 * clears it.
	 */
	static boolean xmlChanged = false;
    /**
     * Loaded in loadDLL() from setupFile. It stays null if loading fails, and preference lookups
     * then catch the resulting exception and answer "unknown".
     */
    static Document xmlSetup = null;	
    /**
     * setupFile is relative by default, so getSetupPath resolves it against the working directory.
     * tempDir starts as the Java temp dir and is replaced by the native value in loadDLL().
     */
    private static String setupFile = "dsj.xml", tempDir = System.getProperty("java.io.tmpdir");
    
    /**
     * Shared timer. schedule() creates it lazily and replaces it once cancelled; the shutdown hook
     * cancels it.
     */
    static Timer scheduler = null;
    /**
     * Captured in loadDLL(). getCodeBase and loadWebLicense start their class-loader walks here
     * instead of at the calling thread's loader.
     */
    private static ClassLoader contextClassLoader;

	/**
	 * Graphs known to the environment, walked by nativeCallback, getGraph and the shutdown hook.
	 * Each Vector call is synchronized on its own.
	 */
	static Vector activeGraphs = new Vector();
	/**
	 * Names of capture devices currently claimed through registerDeviceUse.
	 */
	private static Vector captureDevices = new Vector();
	/**
	 * Set by nativeCallback for message 120 and cleared by takeCallbackMessage. The id and text
	 * live in static fields of CallbackResult, so only one message is pending at a time and a
	 * newer one replaces an older one.
	 */
	private static CallbackResult pendingCallback = null;
	
	/**
	 * Filled in by loadDLL() and combined into the bit mask from getEnvironmentFlags().
	 */
	private static boolean appletVendor = false, inInternetExplorer = false, webStart = false, is64Bit = false;
	
	/**
	 * Initialised from the hex "BGColor" preference in loadDLL(); null when that preference is
	 * absent.
	 */
	private static Color defaultBackground = null;
	
	/**
	 * Bit flags for setLogFlags; they can be ORed, e.g. LF_TIMESTAMP | LF_APPEND gives 3.
	 */
	public static final int LF_TIMESTAMP = 1, LF_APPEND = 2;
	
	/**
	 * Category indexes passed as the stage argument to getFilters and used as positions in
	 * filterCategoryNames, e.g. 8 for video compressors and 1 for audio compressors in
	 * getEncoders.
	 */
	public static final int CLSID_AudioInputDeviceCategory = 0, CLSID_AudioCompressorCategory = 1, CLSID_AudioRendererCategory = 2,
			CLSID_DeviceControlCategory = 3, CLSID_LegacyAmFilterCategory = 4, CLSID_TransmitCategory = 5, CLSID_MidiRendererCategory = 6,
			CLSID_VideoInputDeviceCategory = 7, CLSID_VideoCompressorCategory = 8, CLSID_VideoEffects1Category = 9, CLSID_VideoEffects2Category = 10,
			AM_KSCATEGORY_CAPTURE = 11, AM_KSCATEGORY_CROSSBAR = 12, AM_KSCATEGORY_RENDER = 13, AM_KSCATEGORY_SPLITTER = 14,
			AM_KSCATEGORY_TVAUDIO = 15, AM_KSCATEGORY_TVTUNER = 16, AM_KSCATEGORY_VBICODEC = 17, CLSID_ActiveMovieCategories = 18,
			CLSID_CPCAFiltersCategory = 19, KSCATEGORY_BDA_NETWORK_PROVIDER = 20, KSCATEGORY_BDA_RECEIVER_COMPONENT = 21,
			KSCATEGORY_IP_SINK = 22, KSCATEGORY_BDA_NETWORK_TUNER = 23, KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24,
			DMOCATEGORY_AUDIO_DECODER = 25, DMOCATEGORY_AUDIO_EFFECT = 26, DMOCATEGORY_AUDIO_ENCODER = 27, DMOCATEGORY_VIDEO_DECODER = 28,
			DMOCATEGORY_VIDEO_EFFECT = 29, DMOCATEGORY_VIDEO_ENCODER = 30, DMOCATEGORY_AUDIO_CAPTURE_EFFECT = 31, CLSID_DXA = 32, CLSID_MFX = 33;
	
	/**
	 * Pin direction codes: 0 for output, 1 for input.
	 */
	public static final int PINDIR_OUTPUT = 0, PINDIR_INPUT = 1;
    
	/**
	 * Sets the path to be used to read general configuration data.
	 *
	 *@param  fileName  Path and filename. Defaults to <i>dsj.xml</i>.
	 */
	public static void setSetupPath(String fileName) {
		// A name without "dsj.xml" is taken as a directory, e.g. "cfg" becomes "cfg" + separator +
		// "dsj.xml", and "cfg" + separator keeps its trailing separator and just gets "dsj.xml".
		// Any name containing "dsj.xml" anywhere is kept as given. A null name throws
		// NullPointerException.
		if(fileName.indexOf("dsj.xml") < 0) fileName = fileName.lastIndexOf(File.separator) != fileName.length() - 1 ? fileName + File.separator + "dsj.xml" : fileName + "dsj.xml";
		setupFile = fileName;
	}
	
	/**
	 * Gets the path to be used to read general configuration data.
	 *
	 *@return  Path and filename. 
	 */
	public static String getSetupPath() {
		// Returns the absolute path only if the configured file exists. Otherwise it falls back to
		// dsj.xml in the user's home directory, so saves go there whenever the setup file is
		// missing.
		try { if(new File(setupFile).exists()) return new File(setupFile).getAbsolutePath(); }
		catch(Exception e) {}
		return System.getProperty("user.home") + File.separator + "dsj.xml";
	}

	/**
	 * Sets the path to dsj.dll. NOTE: To be effective this call has to be made before the library is loaded.
	 *
	 *@param  path  Full path of dsj.dll or the directory containing it.
	 */
	public static void setDLLPath(String path) {
		// A path without ".dll" is taken as a directory, e.g. "lib" becomes "lib/dsj.dll". Any
		// path containing ".dll" is kept unchanged.
		if(path.indexOf(".dll") < 0) path += "/dsj.dll";
		DSEnvironment.dllPath = path;
	}
	
    /**
     * Gets the XML setup document loaded by DSJ, or null if it has not been loaded.
     */
	public static Document getXMLSetup() {
		return xmlSetup;
	}

    /**
     * Saves the in-memory setup document to getSetupPath() and clears the dirty flag.
     */
    static void saveXMLSetup() { 
		saveDocument(xmlSetup);
	}
	
	static void saveDocument(Document doc) {
		// Writes to getSetupPath(), which can differ from setupFile when that file does not exist.
		// Clearing xmlChanged keeps the shutdown hook from writing the same document again.
		XMLUtils.saveDocument(doc, getSetupPath());
		xmlChanged = false;
	}
	
	/**
	 * Gets the node-representation  of a named class in the XML data.
	 */
	public static Node getClassNode(String className, Document source) {
		// Passes false, so a missing class node is not created; the result can be null.
		return XMLUtils.getContainerNode(source.getDocumentElement(), className, false);
	}
	
	/**
	 * Returns the same capped flags as getRequestedDebugLevel(), not the masked debugLevel.
	 */
	static int getDebugLevelSetting() {
		return requestedDebugLevel;
	}

	static int getRequestedDebugLevel() {
		return requestedDebugLevel;
	}
	
	/**
	 * Gets the current debug level of the Java layer (the lower three bits of the flags set with setDebugLevel()).
	 */
	public static int getDebugLevel () {
		return debugLevel;
	}
	
	/**
	 * Sets the debug flags for the Java layer and the native library. The value is capped depending on the registration state.
	 */
	public static void setDebugLevel(int flags) {
		// Cap by registration state: state 0 allows at most 3, state 1 at most 5, higher states
		// are not capped. E.g. flags 7 with state 0 becomes 3, so debugLevel is 3.
		if(registeredState == 0) flags = Math.min(flags, 3);
		else if(registeredState == 1) flags = Math.min(flags, 5);
		requestedDebugLevel = flags;
		// Only the low three bits drive Java-side logging, e.g. flags 12 with no cap give
		// requestedDebugLevel 12 and debugLevel 4.
		debugLevel = flags & 0x7;
		// The native library must be loaded before nativeSetDebugLevel can be called.
		loadDLL();
		nativeSetDebugLevel(flags);	
	}

	/**
	 * Sets the stream to use for debug output.
	 *@see java.io.PrintStream
	 */
	public static void setLogStream(PrintStream stream) {
		DSJUtils.setLogStream(stream);
	}

	/**
	 * Sets a file to be used for debug output.
	 *@see java.io.File
	 */
	public static void setLogFile(File file) {
		DSJUtils.setLogFile(file);
	}

	
	/**
	* Sets flags controlling the debug output. See LF_* flags for details.
	*/
	public static void setLogFlags(int flags) {
		// nativeLog clears this field for one message when dText is -2 and restores it afterwards.
		logFlags = flags;
	}
	
	static int getLogFlags() {
		return logFlags;
	}
	
	/**
	 * Provides the OS version of the current platform in numbers.
	 */
	public static int getOSVersion() {
		// Computed once from the first character of os.version. "6.1" gives 7 and "6.2" gives 8;
		// other values keep their first digit, e.g. "5.1" gives 5.
		if(osVersion < 0) { 
			osVersion = Integer.parseInt(System.getProperty("os.version").substring(0, 1));
			// If the third character is missing or not a digit, the exception is swallowed and the
			// first digit stands.
			try { if (osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2, 3)) == 1) osVersion = 7; }
			catch(Exception e) {}
			try { if (osVersion == 6 && Integer.parseInt(System.getProperty("os.version").substring(2, 3)) == 2) osVersion = 8; }
			catch(Exception e) {}
		}
		return osVersion;
	}
	
    /**
     * SP_CODEPAGE, SP_TMP_DIR and SP_DISPATCH_PRIORITY can be set; SP_FILTERSTATE_DIR and
     * SP_PROCESS_DIR can only be read, since they are derived from the temp dir.
     */
    public static final int SP_CODEPAGE = 1, SP_TMP_DIR = 2, SP_FILTERSTATE_DIR = 10, SP_PROCESS_DIR = 11, SP_DISPATCH_PRIORITY = 20;
    
    /**
	 * Sets a DSJ property. The type of data needed depends on the property to be set, {@link #SP_DISPATCH_PRIORITY} needs an int value, the others expect or take a String. 
	 * @param property Property to set as an SP_* constant.
	 * @param intVal An int value 
	 * @param strVal A String value
       */
    public static void setProperty(int property, int intVal,  String strVal) {
    	// Properties other than these three are ignored without an error.
    	switch(property) {
    	case SP_CODEPAGE:
    		// Passes "none" to native code for a null string, but the Java copy is updated only
    		// when native code returns 0.
    		if(nativeSetProperty(property, intVal, strVal == null ? "none" : strVal) == 0) codepage = strVal; 
    	break;
    	case SP_DISPATCH_PRIORITY:
    		dispatchPriority = intVal;
    	break;   
    	case SP_TMP_DIR:
    		// Replaces the base used by every derived path in getProperty. A later first call to
    		// loadDLL() overwrites it with the native temp dir.
    		tempDir = strVal;
    	break;
    	}
	}
    
    /**
     * Gets a DSJ property as a String. 
     * @param property Property to get as an SP_* constant.
     * @return The requested piece of information. Unknown properties will return a String "unknown".
     */
    public static String getProperty(int property) {			
			// Derived paths add backslashes, e.g. tempDir "T" and process 42 give "T\dsj\42\" for
			// SP_PROCESS_DIR and "T\dsj\cs\" for SP_FILTERSTATE_DIR.
			switch(property) {
			case SP_CODEPAGE: return codepage;
			case SP_DISPATCH_PRIORITY: return String.valueOf(dispatchPriority);
			case SP_TMP_DIR: return tempDir + "\\";
			case SP_FILTERSTATE_DIR: return tempDir + "\\dsj\\cs\\";
			case SP_PROCESS_DIR: return tempDir + "\\dsj\\" + String.valueOf(getProcessID()) + "\\"; 
			}
			return "unknown";
	}
    
    /**
     * Records a filter as a "device" element under the named category node and saves the document.
     * It returns early if the element is already there, and every exception is swallowed.
     */
    static void markCustomFilter(DSFilterInfo fInfo, String name, Document setupDoc) {
		try {
			Node catNode = XMLUtils.getContainerNode(setupDoc.getDocumentElement(), name, false);
			// The lookup without creation comes first, so an existing entry causes no write to
			// disk.
			Element element = XMLUtils.getElementByName(catNode, "device", fInfo.name.trim(), false);
			if(element != null) return;
			else element = XMLUtils.getElementByName(catNode, "device", fInfo.name.trim(), true);
			element.setAttribute("name", fInfo.name.trim());
			DSEnvironment.saveDocument(setupDoc);
		} catch (Exception e) {}   	    	
    }
    
    /**
     * Registers a DirectShow filter. 
     * @return true for successful registration, otherwise throws Exception 
     */
    public static boolean registerFilter(String path, boolean unregister) throws DSJException {
		// "/s" runs silently and "/u" unregisters. The path is appended as given, so the command
		// is split on spaces.
		String cmd = "regsvr32.exe /s " + (unregister ? "/u " : "") + path;
		int result = 0;
		try {
			Process p = Runtime.getRuntime().exec(cmd); 
			// A nonzero exit code is thrown as DSJException. Every exception, including that one,
			// is caught and rethrown with the current exit code, so failures always arrive as
			// DSJException, with code 0 if the process never ran.
			if((result = p.waitFor()) != 0) throw new DSJException("registerFilter failed: " + result, result);
			else return true;
		} catch(Exception e) {
			throw new DSJException("registerFilter failed: " + result, result);
		}
	}

	/**
	 * Gets all available DirectShow filters of the requested category.
	 *@param stage Filter category, one of the category constants (CLSID_*, AM_KSCATEGORY_*, KSCATEGORY_*, DMOCATEGORY_*).
	 *@return A sorted array of filterinfos
	 *@see de.rennotro.dsj.DSFilterInfo
	 */
	public static DSFilterInfo[] getFilters(int stage) {
		// The native side fills the Vector with DSFilterInfo objects; Arrays.sort orders them by
		// DSFilterInfo's natural ordering.
		loadDLL();
		Vector cFilters = new Vector();
		nativeGetFilters(stage, cFilters);
		DSFilterInfo[] infos = new DSFilterInfo[cFilters.size()]; 
		cFilters.toArray(infos);
		Arrays.sort(infos);
		return infos;
	}
	
    static native int nativeGetFilters(int stage, Vector dest);
	
	/**
	 * Display names indexed by the category constants; the 34 entries line up with values 0 to 33.
	 */
	private static final String[] filterCategoryNames = {"AudioInputDevice", "AudioCompressors", "AudioRenderer", "DeviceControl", "DirectShowFilters",
                "Transmit", "MidiRenderer", "VideoInputDevices", "VideoCompressors", "VideoEffects1",
                "VideoEffects2", "AM_KSCATEGORY_CAPTURE", "AM_KSCATEGORY_CROSSBAR", "AM_KSCATEGORY_RENDER",
                "AM_KSCATEGORY_SPLITTER", "AM_KSCATEGORY_TVAUDIO", "AM_KSCATEGORY_TVTUNER", "AM_KSCATEGORY_VBICODEC",
                "CLSID_ActiveMovieCategories", "CLSID_CPCAFiltersCategory", "KSCATEGORY_BDA_NETWORK_PROVIDER",
                "KSCATEGORY_BDA_RECEIVER_COMPONENT", "KSCATEGORY_IP_SINK", "KSCATEGORY_BDA_NETWORK_TUNER",
                "KSCATEGORY_BDA_TRANSPORT_INFORMATION", "DMOCATEGORY_AUDIO_DECODER", "DMOCATEGORY_AUDIO_EFFECT",
                "DMOCATEGORY_AUDIO_ENCODER", "DMOCATEGORY_VIDEO_DECODER", "DMOCATEGORY_VIDEO_EFFECT",
                "DMOCATEGORY_VIDEO_ENCODER", "DMOCATEGORY_AUDIO_CAPTURE_EFFECT", "DirectX_Audio_Plugins", "MfxSoftSynths"};
	
	/**
	 * Gets the names of the DirectShow filter categories, indexed by the category constants.
	 */
	public static String[] getFilterCategories() { return filterCategoryNames; }
	
	/**
	 * Gets all available DirectShow filters that function as video or audio encoders, leaving out DMOs.
	 *@return An array of DSFilterInfo arrays. First element holds the video compressors, second the audio compressors, each starting with DSFilterInfo.doNotRender().
	 *@see DSFilterInfo
	 */
	public static DSFilterInfo[][] getEncoders() {		
		// Each result array has one slot for the DSFilterInfo.doNotRender() entry plus one per
		// filter whose name lacks "DMO". E.g. 5 video compressors, 2 of them DMOs, give an array
		// of length 4.
		loadDLL();
		DSFilterInfo[][] fInfos = new DSFilterInfo[2][];

		// 8 is CLSID_VideoCompressorCategory.
		DSFilterInfo[] cFilters = getFilters(8);
		int size = 0;
		for(int i = 0; i < cFilters.length; i++) 
			 if(cFilters[i].getName().indexOf("DMO") < 0)  size++;
		fInfos[0] = new DSFilterInfo[size+1];
		int cnt = 0;
		fInfos[0][cnt++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < cFilters.length; i++) 
				if(cFilters[i].getName().indexOf("DMO") < 0) fInfos[0][cnt++] = cFilters[i];

		// 1 is CLSID_AudioCompressorCategory.
		cFilters = getFilters(1);
		size = 0;
		for(int i = 0; i < cFilters.length; i++) if(cFilters[i].getName().indexOf("DMO") < 0) size++;
		fInfos[1] = new DSFilterInfo[size+1];
		fInfos[1][0] = DSFilterInfo.doNotRender();
		cnt = 0;
		fInfos[0][cnt++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < cFilters.length; i++) if(cFilters[i].getName().indexOf("DMO") < 0) fInfos[1][cnt++] = cFilters[i];

		return fInfos;
	}
	
	/**
	 * Moves the stored state file of the given encoder to the given location. If the location is taken, a numeric prefix is put in front of the file name.
	 *@param encoder The filter whose state is to be persisted.
	 *@param dest The location to store the data at.
	 *@return 0 if the state was moved to dest directly, otherwise the numeric prefix used.
	 *@see File
	 *@see DSFilterInfo
	 */
	public static int persistCodecState(DSFilterInfo encoder, File dest) throws IOException {		
		// The saved state is expected in the filter-state directory under the encoder's name plus
		// ".stg"; a missing file throws FileNotFoundException.
		File src = new File(getProperty(SP_FILTERSTATE_DIR) + encoder.getName() + ".stg");
		if(!src.exists()) {
			throw new FileNotFoundException();
		}
		
		// Creates the destination's folders. Failures are ignored, including a destination without
		// a parent, where getParent() is null.
		try { new File(dest.getParent()).getAbsoluteFile().mkdirs(); }
		catch(Exception e) {}
		
		// A direct rename is tried first; renameTo returns false, among other cases, when dest
		// already exists.
		if(src.renameTo(dest)) return 0;
		else {
			int index = 1;
			
			// While the name is taken, a new one is built. A name with "_" at position 1 to 3 is
			// read as an index and incremented, e.g. "2_enc.stg" becomes "3_enc.stg"; otherwise
			// "1_" is prepended, e.g. "enc.stg" becomes "1_enc.stg". A prefix that fails to parse
			// stops the loop with the current name.
			while(dest.exists()) {
				try {				
					String name = dest.getName();
					boolean hasIndex = name.indexOf("_") > 0 && name.indexOf("_") < 4;
					if(hasIndex) index = Integer.parseInt(name.substring(0, name.indexOf("_"))) + 1;
					dest = new File(dest.getParent() + File.separator + String.valueOf(index) + (hasIndex ? name.substring(name.indexOf("_")) : "_" + name));
					continue;
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
			}
			
			// If even the renamed target fails, IOException is thrown. When the first rename
			// failed although dest did not exist, the loop never runs and 1 is returned for an
			// unchanged dest.
			if(!src.renameTo(dest)) throw new IOException("Failed to persist state for: " + encoder.getName());
			return index;
		}
	}
	
	/**
	 * Gets the audio media types the given encoder supports for the audio properties of the given graph.
	 * @return null if the graph reports no audio.
	 */
	public static DSMediaType[] getAudioEncoderMediaTypes(DSFilterInfo aCodec, DSFiltergraph parent) {
		// props[0] of 0 means the graph reports no audio. Otherwise native code fills rVec with
		// strings, each parsed by DSMediaType.fromString in order.
		int[] props = parent.getAudioProperties();
		if(props[0] == 0) return null;
		Vector rVec = new Vector();
		DSEnvironment.nativeGetAudioEncoderCaps(aCodec.getName(), props, rVec);
		DSMediaType[] ret = new DSMediaType[rVec.size()];
		for(int i = 0; i < rVec.size(); i++) ret[i] = DSMediaType.fromString(rVec.get(i).toString());
		return ret;
	}
	native static int nativeGetAudioEncoderCaps(String encoderName, int[] srcProps, Vector dest);
	
	/**
	 * Unlocks the native library with the given registration data.
	 * @return true if the library reports a registered state.
	 */
	public static boolean unlockDLL (String regName, long serial, long request, long code) {
		// The native result becomes registeredState and any value above 0 counts as registered.
		// The code is stored even when registration fails.
		loadDLL();
		registeredState = DSEnvironment.registerDll(regName, serial, request, code);
		unlockCode = code; 
		if(registeredState > 0) return true;
		else return false;
	}
	static native int registerDll(String regName, long serial, long request, long code);
	
	static String getCodeBase(boolean long_) {
		String codeBase = "";
		if((getEnvironmentFlags() & 0x10) != 0) {  // started through web start
			try {
				Class servicesClass = Class.forName("javax.jnlp.ServiceManager");
				Method[] methods = servicesClass.getMethods();
				for(int apm = 0; apm < methods.length; apm++) {
					// Methods are matched by their toString() containing "lookup"; the first match
					// is invoked as ServiceManager.lookup("javax.jnlp.BasicService").
					if(methods[apm].toString().indexOf("lookup") == -1) continue;
					Object service = methods[apm].invoke(servicesClass, "javax.jnlp.BasicService");
					Class cl = Class.forName("javax.jnlp.BasicService");
					Method[] cMeths = cl.getMethods();
					for(int dp = 0; dp < cMeths.length; dp++) {
						if(cMeths[dp].toString().indexOf("getCodeBase") != -1) {
							codeBase = cMeths[dp].invoke(service).toString();
							// For code bases on some JavaFX download hosts, the location of the
							// library's own jar found by getFXCodeBase() is used instead.
							if(codeBase.indexOf("javafx.com") != -1 || codeBase.indexOf("dl.javafx") != -1) codeBase = getFXCodeBase();
							if(long_) return codeBase;
							// The host runs from just after "://" to the next "/" found at least
							// one character later, or to the end of the string.
							int url = codeBase.indexOf("://")+3; 
							if(url < 0) url = 0; 
							int url_end = codeBase.indexOf("/", codeBase.indexOf("://")+4);
							if(url_end < 0) url_end = codeBase.length();
							return codeBase.substring(url, url_end);
						}
					}
				}
				// The sentinels "__jwsFail__" and "__aplFail__" let callers tell failures apart
				// from the "" returned outside web launches.
				return "__jwsFail__";
			} catch(Exception e) {  DSJUtils.logln(1, "gcb, failed to read jnlp classes: " + e.toString()); return "__jwsFail__"; }
		} else if((getEnvironmentFlags() & 8) != 0) { // applet run through web plugin 
			try {
				Object c = null;
				// Applet path: walks from the captured context loader toward the root and takes
				// the code-source location of the first loaded class whose name contains the
				// library's package prefix. The walk stops at a loader whose toString() names
				// "plugin" or "applet".
				ClassLoader cl = contextClassLoader;
				while(cl != null) {
					Iterator it = getLoadedClasses(cl);
					while(it.hasNext()) {
						try { 
							c = it.next();
							if(c.toString().indexOf("de.rennotro") != -1) {
								codeBase = ((Class)c).getProtectionDomain().getCodeSource().getLocation().toString();
								break; } 
						}
						catch (Exception e) { e.printStackTrace(); }
					}
					if(cl.toString().indexOf("plugin") != -1 || cl.toString().indexOf("applet") != -1) break;
					cl = cl.getParent();
				}

				// If the walk passed the root loader, this class's own code source is used.
				if(cl == null) codeBase = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
				if(long_) return codeBase;
				int url = codeBase.indexOf("://")+3; if(url < 0) url = 0;
				int url2 = codeBase.indexOf("/", codeBase.indexOf("://")+4); if(url2 < 0) url2 = codeBase.length();
				return codeBase.substring(url, url2);
			} catch(Exception e) { DSJUtils.logln(1, "gcb, failed to read applet codebase: " + e.toString()); return "__aplFail__"; }
		}

		return "";
	}
	
	/**
	 * Walks every loader from the current thread's context loader to the root; break leaves only
	 * the inner scan, so a match in a higher loader replaces one found lower down.
	 */
	private static String getFXCodeBase() {
		String codeBase = "";
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			while(cl != null) {
				Iterator it = getLoadedClasses(cl);
				while(it.hasNext()) {
					try { 
						Class c = (Class) it.next();
						if(c.toString().indexOf("de.rennotro") != -1) {
							codeBase = c.getProtectionDomain().getCodeSource().getLocation().toString();
							break; } 
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				cl = cl.getParent();
			} 
			DSJUtils.logln(4, "FXCodeBase: " + codeBase);
		} catch(Exception e) { e.printStackTrace(); }
		return codeBase;
	}

	
	/**
	 * Always returns a 312-byte buffer, zero-filled where nothing was read. Under Web Start the
	 * license "<userLic>_dsj.lic" is read as a resource of the JNLPClassLoader ancestor; for
	 * applets it is fetched from a URL next to the applet's code source. Without either flag the
	 * buffer stays all zero.
	 */
	static byte[] loadWebLicense(String userLic) {
		DSJUtils.logln(4, "loading license for: " + userLic + ",  env.flags: " + getEnvironmentFlags());
		InputStream in = null;
		if((getEnvironmentFlags() & 0x10) != 0) {
			ClassLoader cl = DSEnvironment.contextClassLoader;
			try {
				// If no loader's name contains "JNLPClassLoader", cl ends as null and the resource
				// lookup below throws; the exception is caught and logged.
				while(cl != null) { 
					if(cl.toString().indexOf("JNLPClassLoader") != -1) break;
					cl = cl.getParent(); 
				}
				if(hasJavaFX(cl)) in = openResourceStream(cl,  userLic + "_dsj.lic");
				else in = cl.getResourceAsStream(userLic + "_dsj.lic");
			}
			catch (Exception e) { DSJUtils.logln(1, "error locating license: " + e.toString()); }
			if(in == null)  DSJUtils.logln(1, "license file not found");
		} else if((getEnvironmentFlags() & 8) != 0) { // applet run through web plugin 	
			URL resource = null;
			try { 
				try {
					ClassLoader cl = DSEnvironment.contextClassLoader;
					String urlSrc = null;
					while(cl != null) {
						Iterator it = getLoadedClasses(cl);
						while(it.hasNext()) {
							try {
								urlSrc = ((Class) it.next()).getProtectionDomain().getCodeSource().getLocation().toString();
								// Code sources on JavaFX hosts or without "http" are skipped; the
								// first other one ends the scan of this loader. urlSrc keeps the
								// last value read, even a skipped one.
								if(urlSrc.indexOf("javafx.com") != -1) continue;
								if(urlSrc.indexOf("dl.javafx") != -1) continue;
								if(urlSrc.indexOf("http") == -1) continue; 
								else break;
							} catch (Exception e) {}
						} 
						if(cl.toString().indexOf("plugin") != -1 || cl.toString().indexOf("applet") != -1) break;
						cl = cl.getParent();
					}
					DSJUtils.logln(4, "Applet, launchURL: " + urlSrc);
					if(urlSrc == null) urlSrc = DSEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toString();
					// Keeps only what follows "://" in userLic, so a full URL turns into host and
					// path.
					if(userLic.indexOf("://") > 0) userLic = userLic.substring(userLic.indexOf("://")+3);
					// The license sits in the code source's directory, e.g. ".../app/x.jar" with
					// userLic "h" gives ".../app/h_dsj.lic".
					resource = new URL(urlSrc.substring(0, urlSrc.lastIndexOf("/")) + "/" + userLic + "_dsj.lic");
				} catch(MalformedURLException ue) { 
					// A malformed URL falls back to "_dsj.lic" in the working directory.
					resource = new URL("file:/" + new File("_dsj.lic").getAbsolutePath());
				}
				URLConnection cc = resource.openConnection();
				in = cc.getInputStream();
			} catch(Exception e) { DSJUtils.logln(1, "license file not found: " + String.valueOf(resource)); }
		}
	
		try {
			byte[] licData = new byte[312];
			// A single read call, so fewer than 312 bytes may arrive; the rest of the buffer stays
			// zero.
			if(in != null) in.read(licData, 0, licData.length);
			return licData;
		} catch(Exception e) { return new byte[312]; }
	}
	
	/**
	 * True if any class loaded by the loader comes from a JavaFX package. A null loader or a
	 * failed reflection gives false.
	 */
	private static boolean hasJavaFX(ClassLoader loader) {
		try {
			Iterator it = getLoadedClasses(loader);
			while(it.hasNext()) {
				Class c = (Class) it.next();
				if(c.toString().indexOf("com.sun.javafx.") != -1 || c.toString().indexOf("com.oracle.javafx") != -1) 
					return true;
			}
		} catch(Exception e) {}
		return false;
	}
	
	/**
	 * Finds a loaded class whose name contains ".Main" and uses the first segment of its package
	 * as the resource folder, e.g. "class app.ui.Main" gives "app/" + s. It returns null if no
	 * such class exists.
	 */
	private static InputStream openResourceStream(ClassLoader cL, String s) {
		InputStream in = null;
		try {
			Iterator it = getLoadedClasses(cL);
			while(it.hasNext()) {
				Class c = (Class) it.next();
				if(c.toString().indexOf(".Main") != -1) {
					String pack = c.toString().split(" ")[1];
					pack = pack.substring(0, pack.indexOf("."));
					DSJUtils.logln(4, "loading resource from package: " + pack + "/");
					in = cL.getResourceAsStream(pack + "/" + s);
					break;
				}
			}
		} catch(Exception e) {}
		return in;
	}
	
    /**
     * Sets the registration state directly, without the native call made by unlockDLL.
     */
    static void setRegistered(int registrationState) {
		registeredState = registrationState;
	}
	
	/**
	 * Records the code-page name and hands it back unchanged.
	 */
	static String cpRoundTrip(String codepage) {
		codepageName = codepage;
		return codepage;
	}
	
    static void setXMLChanged(boolean changed) {
		xmlChanged = changed;
	}
	
	static boolean isLibLoaded() {
		return libLoaded;
	}
    
    /**
     * Runs the setup once; later calls return at once. Order matters: the environment flags and
     * context loader are captured before loading, and native queries (process ID, temp dir) run
     * only after the library is loaded. Then follow the setup document, shutdown hook, registry
     * tweak, background colour and temp-dir housekeeping, which all use these values.
     */
    static void loadDLL() {
		if(isLibLoaded()) return;
		try { 
			// Counts as 64-bit if os.arch contains "64" or the data model property is "64".
			is64Bit = System.getProperty("os.arch").indexOf("64") != -1;
			if(!is64Bit) try { is64Bit = System.getProperty("sun.arch.data.model", "?").equals("64"); }
			catch (Exception e) { }
		}
		catch (Exception e) { }
		try {
			try { 
				// Applet detection needs the vendor property to be "true". The browser flag checks
				// the library path for a browser folder. Web Start needs both JNLP properties.
				appletVendor = System.getProperty("java.vendor.applet") != null ? Boolean.valueOf(System.getProperty("java.vendor.applet")).booleanValue() : false; 
				inInternetExplorer = System.getProperty("java.library.path").indexOf("Internet Explorer") != -1;
				webStart = System.getProperty("javawebstart.version") != null && System.getProperty("jnlpx.home") != null;
			}
			catch(Exception e) {}	
			// Stored for later class-loader walks that may run on other threads.
			try { contextClassLoader = Thread.currentThread().getContextClassLoader(); }
			catch (Exception e) {}
        		
			// Without a configured path the library is located through java.library.path.
			if(dllPath == null) System.loadLibrary("dsj");
			else {
				DSJUtils.logln(3, "loading dll from: " + dllPath);
				System.load(dllPath);
			}
			// Set before the native property calls, since those need the library and the flag
			// gates every later loadDLL() call.
			libLoaded = true;
            	
			// Property 0 returns the current process ID; on failure it stays 0.
			try { processID = nativeGetProperty(0, 0, "none"); }
			catch(Exception pe) {}
            		
			try { 
				// The native temp dir replaces Java's, and the Java property is used only if the
				// native call throws.
				tempDir = nativeGetStringProperty(0, 0, null); 
				DSJUtils.logln(4, "common.tmpdir: " + tempDir);
			}
			catch(Exception ce) { tempDir = System.getProperty("java.io.tmpdir"); }

			// Reads setupFile rather than getSetupPath(); on failure xmlSetup stays null.
			try { xmlSetup = XMLUtils.getXMLSetup(setupFile); }
			catch(Exception e) { }		
			// Registered once, because loadDLL() does nothing after a successful load.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			// The result is remembered so the shutdown hook puts the registry value back only when
			// this call changed it.
			try {	aacWorkaroundApplied = DSEnvironment.applyAacWorkaround(false); }
			catch(Exception e){}
        
			try {
				String pref = getJavaPreference("BGColor");
				// The preference is parsed as hex RGB, e.g. "FF0000" gives pure red; "unknown" or
				// a bad value leaves the default null.
				if(!pref.equalsIgnoreCase("unknown")) defaultBackground = new Color(Integer.parseInt(pref, 16));
			} catch(NullPointerException npe) {} catch(Exception ex) { }
			
			// create this process' directory and remove those of processes no longer running
			try {
				// Creates this process's folder by making a placeholder path inside it with mkdirs
				// and then deleting the placeholder folder, so only the process folder remains.
				File checkFile = new File(tempDir + "dsj\\" + processID +"\\check.txt");
				if(!checkFile.getParentFile().exists()) {
					File cFile = new File(tempDir + "dsj\\" + processID +"\\c.txt");
					if(!cFile.mkdirs()) throw new IOException("mkdirs failed");
					else DSJUtils.logln(4, "created process dir at: " + tempDir + "dsj\\" + processID);
					try  {
						if(cFile.isDirectory()) cFile.delete();
					} catch(Exception e) {}
				}
				// Housekeeping: every entry under the temp "dsj" folder except "cs" is named after
				// a process ID. Native property 1 returns 1 for a running process, and those
				// entries are kept. Otherwise folders are emptied and deleted, and files named
				// "<pid>_..." are deleted.
				File[] dirs = new File(tempDir + "/dsj").listFiles();
				
				for(int i = 0; i < dirs.length; i++) {
					try { if(!dirs[i].getName().equalsIgnoreCase("cs")) {
						if(dirs[i].isDirectory()) {
							if(nativeGetProperty(1, Integer.parseInt(dirs[i].getName()), "none") == 1) continue;				
							File[] files = dirs[i].listFiles();
							for (int l =0; l < files.length; l++) files[l].delete();
							dirs[i].delete();
						} else { 
							if(nativeGetProperty(1, Integer.parseInt(dirs[i].getName().substring(0, dirs[i].getName().indexOf("_"))), "none") == 1) continue;
							dirs[i].delete();
						}} } catch(Exception de) { 
						// If the first attempt throws, the entry is read once more as a process
						// folder and removed when its process is not running.
						try { 
							if(nativeGetProperty(1, Integer.parseInt(dirs[i].getName()), "none") == 1) continue;
							File[] files = new File(tempDir + "/dsj/" + dirs[i].getName()).listFiles();
							for (int l =0; l < files.length; l++) files[l].delete();
							dirs[i].delete();
						} catch(Exception ee) {}
					}
				}				
			} catch(Exception e) { DSJUtils.logln("error creating directories: " + e.toString());}
			try { 
				// The shared filter-state folder read through SP_FILTERSTATE_DIR, e.g. by
				// persistCodecState.
				File filtercs = new File(tempDir + "/dsj/cs");
				if(!filtercs.exists()) filtercs.mkdirs();
			} catch (Exception e) {}
		} catch(UnsatisfiedLinkError ue) { DSJUtils.logln(ue.toString() + (ue.getMessage().indexOf("no dsj") < 0 ? ", Make sure the dsj.dll is on the library path & DirectX9 and WindowsMediaPlayer 9 or greater are installed" : "")); }
	}
	
	/**
	 * Bit mask: 256 for 64-bit, 16 for Web Start, 8 for applet, 1 for the browser library path.
	 * getCodeBase and loadWebLicense test 16 before 8.
	 */
	static int getEnvironmentFlags() {
		return (is64Bit ? 256 : 0) | (DSEnvironment.webStart ? 16 : 0) | (DSEnvironment.appletVendor ? 8 : 0) | (DSEnvironment.inInternetExplorer ? 1 : 0);
	}
	
	native static int nativeSetProperty(int property, int value, String extValue);

	public static int getProcessID() { return processID; }
	native static int nativeGetProperty(int property, int value, String extValue);
	native static String nativeGetStringProperty(int property, int value, String extValue);

	/**
	 * A graph that is already registered is ignored, so each graph appears at most once.
	 */
	public static void registerGraph(DSFiltergraph g) {
		if(activeGraphs.contains(g)) return;
		activeGraphs.add(g); 
	}
	static void unregisterGraph(DSFiltergraph g) {
		if(!activeGraphs.contains(g)) return;
		activeGraphs.remove(g); 
	}
	/**
	 * Gets references to all currently registered graphs, or null if there are none.
	 */
	public static DSFiltergraph[] getActiveGraphs() {
		// Returns null rather than an empty array when no graph is registered.
		if(activeGraphs.size() == 0) return null;
		DSFiltergraph[] graphs = new DSFiltergraph[activeGraphs.size()];
		activeGraphs.copyInto(graphs);
		return graphs;
	}

	/**
	 * Linear search by getID(); null if no graph matches.
	 */
	static DSFiltergraph getGraph(long id) {
		if(activeGraphs.size() == 0) return null;
		for(int i = 0; i < activeGraphs.size(); i++)
			if(((DSFiltergraph)activeGraphs.get(i)).getID() == id) 
				return (DSFiltergraph)activeGraphs.get(i);
		return null;
	}
		
	/**
	 * A null name or one containing "none" is always allowed and is not recorded. Otherwise the
	 * claim fails if any recorded name contains this one, e.g. after "Cam 2" is recorded, "Cam" is
	 * refused.
	 */
	static boolean registerDeviceUse(String name) {
		DSJUtils.logln(2, "registering capture device: " + name);
		if(name == null || name.indexOf("none") >= 0) return true;
		for(int i = 0; i < captureDevices.size(); i++) try { 
			if(captureDevices.get(i).toString().indexOf(name) >= 0) return false; 
		} catch(Exception e) {}
		captureDevices.add(name); return true;
	}
	
	/**
	 * Removes recorded names that contain the given name.
	 */
	static void unregisterDeviceUse(String name) {
		DSJUtils.logln(2, "unregistering capture device: " + name);
		if(name == null) return;
		for(int i = 0; i < captureDevices.size(); i++) try {
			if(captureDevices.get(i).toString().indexOf(name) >= 0) { 
			captureDevices.remove(i); i = 0; }
		} catch (Exception e) {}
	}
	
	/**
	 * Handles an uncaught exception through the native library. Meant to be called from a Thread.UncaughtExceptionHandler; on the AWT event thread the handling is deferred with SwingUtilities.invokeLater().
	 * @param t The thread to handle the exception for.
	 * @param e The uncaught Throwable.
	 */
	public static void handleUncaughtException(Thread t, Throwable e) {
		// The AWT event thread is recognised by its name. There the native handler is queued with
		// invokeLater, so it runs after the current event; other threads call it directly.
		// Exceptions are swallowed.
		try {
			if(t.getName().indexOf("AWT-EventQueue") >= 0) SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					handleException();
				}
			}); 
			else handleException(); 
		} catch(Exception e2) { }
	}
	

	native static boolean nativeSetDebugLevel(int level);
	native static void handleException();
	
	native static String createStructuredStorage(boolean interleaved, String newFile, String subPath, byte[] data);
	native static byte[] readStorageStream(String file, String subPath);
	
	/**
	 * The graphID argument is not passed on; native code always gets -1.
	 */
	static int getFileCharacteristics(long graphID, String sourceAddress, int[] fInfo, byte[] formats) {
		DSEnvironment.loadDLL();
		return nativeGetFileCharacteristics(-1, sourceAddress, fInfo, formats);
	}
	native static int nativeGetFileCharacteristics(long graphID, String sourceAddress, int[] fInfo, byte[] formats);
	
	/**
	 * Maps numeric major-type codes from native code to names; two codes map to "Timecode" and
	 * unlisted codes give "Unknown".
	 */
	static String getMediaMajorTypeString(int majorType) {
		String mediaType = "Unknown";
		switch(majorType) {
			case -1: mediaType = "NULL"; break;
			case 0:	mediaType = "Video"; break;
			case 1:	mediaType = "Audio"; break;
			case 2:	mediaType = "Stream"; break;
			case 3:	mediaType = "DV-Interleaved"; break;
			case 4:	mediaType = "AUXLine21Data"; break;
			case 5:  mediaType = "Midi"; break;
			case 6: mediaType= "AnalogVideo"; break;
			case 7: 	mediaType = "AnalogAudio"; break;
			case 8:
			case 75685603:
			mediaType = "Timecode"; break;
			case 9: mediaType = "Text"; break;
			case 403007744: mediaType = "WM9_ASF"; break;
		}
		return mediaType;
	}
	
	static String getMediaSubTypeString(int mediaSubType) {
		return getMediaSubTypeName(mediaSubType, 0);
	}
	
	/**
	 * With checkLegacy 1, values below 20 are moved up by 99, e.g. 1 becomes 100 "PCM audio" and 4
	 * becomes 103 "MPEG1AudioPayload".
	 */
	static String getMediaSubTypeName(int mediaSubType, int checkLegacy) {
		// legacy audio subtypes are shifted into the audio range
		if(checkLegacy == 1 && mediaSubType < 20) mediaSubType += 99;
		String mediaType = "Unknown";
		switch(mediaSubType) {
			case -1979357524: 
			case -1926246133:
			case -841178411: mediaType = "Vorbis"; break;
			case -1926401589: mediaType = "H264"; break;
			case -466162805: mediaType = "wav"; break;
			case -466162803: mediaType = "aif"; break;
			case -1: mediaType = "NULL"; break;
			case 0: mediaType = "unknown"; break;
			case 1: mediaType = "RGB8"; break;
			case 2: mediaType = "RGB565"; break;
			case 3: mediaType = "RGB555"; break;
			case 4: mediaType = "RGB24"; break;
			case 5: mediaType = "RGB32"; break;
			case 6: mediaType = "ARGB32"; break;
			case 7: mediaType = "AYUV"; break;
			case 8: mediaType = "UYVY"; break;
			case 9: mediaType = "Y411"; break;
			case 10: mediaType = "Y41P"; break;
			case 11: mediaType = "Y211"; break;
			case 12: mediaType = "YUY2"; break;
			case 13: mediaType = "YVYU"; break;
			case 14: mediaType = "YUYV"; break;
			case 15: mediaType = "dvsl"; break;
			case 16: mediaType = "dvsd"; break;
			case 17: mediaType = "dvhd"; break;
			case 18: mediaType = "dv25"; break;
			case 19: mediaType = "dv50"; break;
			case 20: mediaType = "dvh1"; break;
			case 21: mediaType = "Avi"; break;
			case 22: mediaType = "Asf"; break;
			case 30: mediaType = "I420"; break;
			case 40: mediaType = "MPEG1System"; break;
			case 41: mediaType = "MPEG1VideoCD"; break;
			case 42: mediaType = "MPEG1Packet"; break;
			case 43: mediaType = "MPEG1Payload"; break;
			case 44: mediaType = "MPEG1Video"; break;
			case 45: mediaType = "MPEG1Audio"; break;
			case 46:
			case 103: mediaType = "MPEG1AudioPayload"; break;
			case 60: mediaType = "MPEG2_VIDEO"; break;
			case 61: 
			case 8192:
			case 65534: mediaType = "DOLBY_AC3"; break;
			case 62: mediaType = "MPEG2_AUDIO"; break;
			case 63: mediaType = "DVD_LPCM_AUDIO"; break;
			case 69: mediaType = "MPEG1Audio"; break;
			case 80: mediaType = "MP3"; break;
			case 85: mediaType = "MP3"; break;
			case 100: mediaType = "PCM audio"; break;
			case 101: mediaType = "PCMAudioObsolete"; break;
			case 102: mediaType = "MPEG1 Audio packet"; break;
			case 104: mediaType = "MPEG-2 audio data"; break;
			case 105: mediaType = "DVD audio data"; break;
			case 106: mediaType = "MPEG-2 audio data"; break;
			case 107: mediaType = "DRM_Audio"; break;
			case 108: mediaType = "IEEE_FLOAT"; break;
			case 109: mediaType = "DOLBY_AC3"; break;
			case 110: mediaType = "DOLBY_AC3_SPDIF"; break;
			case 111: mediaType = "RAW_SPORT"; break;
			case 112: mediaType = "SPDIF_TAG_241h"; break;
			case 120: mediaType = "MPEG2Video"; break;
			case 121: mediaType = "ATSC_SI"; break;
			case 122: mediaType = "DVB_SI"; break;
			case 123: mediaType = "DVD_LPCM_AUDIO"; break;
			case 124: mediaType = "MPEG2_PROGRAM"; break;
			case 125: mediaType = "MPEG2_TRANSPORT"; break;
			case 126: mediaType = "MPEG2_SECTIONS"; break;
			case 127: mediaType = "MPEG2_PES"; break;
			case 128: mediaType = "MPEG2_DATA"; break;
			case 130: mediaType = "BDA_MPEG2_TS"; break;
			case 140: mediaType = "NONE"; break;
			case 141: 
			case 1854753314: mediaType = "LINE21_Bytepair"; break;
			case 142:
			case 1854753315: mediaType = "LINE21_GOPpacket"; break;
			case 149: mediaType = "ASF"; break;
			case 150: mediaType= "WM_MPEG2Video"; break;
			case 151: mediaType= "WM_Script"; break;
			case 152: mediaType= "WM_VideoInfo"; break;
			case 153: mediaType= "WM_WaveFormatEx"; break;
			case 154: mediaType= "WM_WebStream"; break;
			case 155: mediaType= "WM_ACELPnet"; break;
			case 156: mediaType= "WM_Base"; break;
			case 157: mediaType= "WM_DRM"; break;
			case 158: mediaType= "WM_MP3"; break;
			case 159: mediaType= "WM_MP43"; break;
			case 160: mediaType= "WM_MP4S"; break;
			case 161: mediaType= "WM_M4S2"; break;
			case 162: mediaType= "WM_P422"; break;
			case 163: mediaType= "WM_MPEG2_VIDEO"; break;
			case 164: mediaType= "WM_MSS1"; break;
			case 165: mediaType= "WM_MSS2"; break;
			case 166: mediaType= "WM_PCM"; break;
			case 167: mediaType= "WM_WebStream"; break;
			case 168: mediaType= "WM_WMAudio_Lossless"; break;
			case 169: mediaType= "WM_WMAudioV2"; break;
			case 170: mediaType= "WM_WMAudioV7"; break;
			case 171: mediaType= "WM_WMAudioV8"; break;
			case 172: mediaType= "WM_WMAudioV9"; break;
			case 173: mediaType= "WM_WMSP1"; break;
			case 174: mediaType= "WM_WMV1"; break;
			case 175: mediaType= "WM_WMV2"; break;
			case 176: mediaType= "WM_WMV3"; break;
			case 177: mediaType= "WM_WMVA"; break;
			case 178: mediaType= "WM_WMVP"; break;
			case 179: mediaType= "WM_WVP2"; break;
			case 180: mediaType= "WMMEDIATYPE_Audio"; break;
			case 181: mediaType= "WMMEDIATYPE_FileTransfer"; break;
			case 182: mediaType= "WMMEDIATYPE_Image"; break;
			case 183: mediaType= "WMMEDIATYPE_Script"; break;
			case 184: mediaType= "WMMEDIATYPE_Text"; break;
			case 185: mediaType= "WMMEDIATYPE_Video"; break;
			case 186: mediaType= "WMSCRIPTTYPE_TwoStrings"; break;
			case 250: mediaType = "ogg"; break;
			case 251: mediaType = "theora"; break;
			case 252: mediaType = "vorbis"; break;
			case 255: mediaType = "AAC"; break;
			case 256: mediaType = "mp4a"; break;
			case 260: mediaType = "mp4V"; break;
			case 261: mediaType = "mp4"; break;
			case 265: mediaType = "RV40"; break;
			case 266: mediaType = "XVID"; break;
			case 267: case 1496529659: mediaType = "FLV"; break;
			case 268: case 808996950: mediaType = "VP8"; break;
			case 270: mediaType = "RA"; break;
			case 352: mediaType = "WMA1"; break;
			case 353: mediaType = "WMA2"; break;
			case 16716: mediaType = "AAC"; break;
			case 21068: mediaType = "AMR"; break;
			case 149039834: mediaType = "MP4"; break;
			case 403007744: mediaType = "WM9_ASF"; break;
		}
		// unknown large values are taken as FourCC codes
		if(mediaSubType > 0x1000000 && mediaType.equalsIgnoreCase("unknown")) {
            // The four bytes are read low byte first, e.g. 0x32595559 gives "YUY2".
            byte[] b4cc = {(byte) mediaSubType, (byte) (mediaSubType >> 8), (byte)(mediaSubType >> 16), (byte)(mediaSubType >>> 24) };
            mediaType = new String(b4cc);
        }
		// Unnamed codes get their value appended: negatives as hex of the sign-extended long, e.g.
		// -2 gives "Unknown (fffffffffffffffe)", others in decimal, e.g. 23 gives "Unknown (23)".
		if(mediaType.equalsIgnoreCase("unknown")) mediaType += " (" + (mediaSubType < 0 ? Long.toHexString(mediaSubType) : String.valueOf(mediaSubType)) + ")";
		return mediaType;
	}
	
	/**
	 * Legacy codes 6, 7, 49 and 100 become FourCC-based subtypes through DSJUtils.subTypeFromFCC;
	 * every other value is returned unchanged.
	 */
	static int mapLegacySubType(int subType) { 
		int type = subType;
		switch(subType) {
		case 6:	type = DSJUtils.subTypeFromFCC("PCMA"); break;
		case 7:	type = DSJUtils.subTypeFromFCC("PCMU"); break;
		case 49: type = DSJUtils.subTypeFromFCC("GSM "); break;
		case 100: type = DSJUtils.subTypeFromFCC("G726"); break;
		}
		return type;
	}
	
	/**
	 * Maps audio format tags to names; unlisted tags give "unknown".
	 */
	static String getAudioFormatName(int formatTag) {
		String format = "unknown";
		switch (formatTag) {
	  case -1926246133:
	  case -841178411: format = ("Vorbis"); break;
	  case 1:	format = ("PCM"); break;
	  case 2: format = ("ADPCM");break ; 
	  case 3: format = ("IEEE_FLOAT");break ; 
	  case 4: format = ("VSELP"); break; 
	  case 5: format = ("IBM_CVSD"); break; 
	  case 6: format = ("ALAW"); break; 
	  case 7: format=("MULAW"); break; 
	  case 8: format = ("DTS");break ; 
	  case 9: format = ("DRM"); break; 
	  case 16: format = ("OKI_ADPCM");break ; 
	  case 17: format = ("DVI_ADPCM"); break; 
	  case 18: format = ("MEDIASPACE_ADPCM"); break; 
	  case 19: format = ("SIERRA_ADPCM");break ; 
	  case 20: format = ("G723_ADPCM"); break; 
	  case 21: format = ("DIGISTD");break ; 
	  case 22: format = ("DIGIFIX"); break; 
	  case 23: format = ("DIALOGIC_OKI_ADPCM"); break; 
	  case 24: format = ("MEDIAVISION_ADPCM"); break; 
	  case 25: format = ("CU_CODEC"); break; 
	  case 32: format = ("YAMAHA_ADPCM"); break; 
	  case 33: format = ("SONARC"); break; 
	  case 34: format = ("DSPGROUP_TRUESPEECH");break ; 
	  case 35: format = ("ECHOSC1");break ; 
	  case 36: format = ("AUDIOFILE_AF36");break ;  
	  case 37: format = ("APTX"); break; 
	  case 38: format = ("AUDIOFILE_AF10");break ; 
	  case 39: format = ("PROSODY_1612");break ;  
	  case 40: format = ("LRC"); break; 
	  case 48: format = ("DOLBY_AC2"); break; 
	  case 49: format = ("GSM610"); break; 
	  case 50: format= ("MSNAUDIO"); break; 
	  case 51: format = ("ANTEX_ADPCME"); break; 
	  case 52: format = ("CONTROL_RES_VQLPC"); break; 
	  case 53: format = ("DIGIREAL"); break; 
	  case 54: format = ("DIGIADPCM"); break; 
	  case 55: format = ("CONTROL_RES_CR10"); break; 
	  case 56: format = ("NMS_VBXADPCM"); break; 
	  case 57: format = ("CS_IMAADPCM");break ; 
	  case 58: format = ("ECHOSC3");break ; 
	  case 59: format = ("ROCKWELL_ADPCM"); break; 
	  case 60: format = ("ROCKWELL_DIGITALK"); break; 
	  case 61: format = ("XEBEC");break ; 
	  case 62: format = ("MP2A");break ; 
	  case 64: format = ("G721_ADPCM"); break; 
	  case 65: format = ("G728_CELP"); break; 
	  case 66: format = ("MSG723");break ; 
	  case 80: format = ("MPEG");break ;  
	  case 82: format = ("RT24");break ; 
	  case 83: format = ("PAC"); break; 
	  case 85: format = ("MPEGLAYER3"); break; 
	  case 89: format = ("LUCENT_G723"); break; 
	  case 96: format = ("CIRRUS"); break; 
	  case 97: format = ("ESPCM");break ; 
	  case 98: format = ("VOXWARE"); break; 
	  case 99: format = ("CANOPUS_ATRAC"); break; 
	  case 100: format = ("G726_ADPCM"); break; 
	  case 101: format = ("G722_ADPCM"); break;  
	  case 103: format = ("DSAT_DISPLAY"); break; 
	  case 105: format = ("VOXWARE_BYTE_ALIGNED"); break; 
	  case 112: format = ("VOXWARE_AC8"); break; 
	  case 113: format = ("VOXWARE_AC10"); break; 
	  case 114: format = ("VOXWARE_AC16"); break; 
	  case 115: format = ("VOXWARE_AC20"); break; 
	  case 116: format = ("VOXWARE_RT24");break ; 
	  case 117: format = ("VOXWARE_RT29"); break; 
	  case 118: format = ("VOXWARE_RT29HW");break ; 
	  case 119: format = ("VOXWARE_VR12"); break; 
	  case 120: format = ("VOXWARE_VR18"); break; 
	  case 121: format = ("VOXWARE_TQ40"); break; 
	  case 128: format = ("SOFTSOUND"); break; 
	  case 129: format = ("VOXWARE_TQ60");break ; 
	  case 130: format = ("MSRT24"); break; 
	  case 131: format = ("G729A"); break; 
	  case 132: format = ("MVI_MVI2");break ; 
	  case 133: format = ("DF_G726"); break; 
	  case 134: format = ("DF_GSM610");break ; 
	  case 136: format = ("ISIAUDIO");break ; 
	  case 137: format = ("ONLIVE");break ; 
	  case 145: format = ("SBC24");break ; 
	  case 146:
	  case 65534: format = ("DOLBY_AC3_SPDIF");break ; 
	  case 147: format = ("MEDIASONIC_G723");break ; 
	  case 148: format = ("PROSODY_8KBPS");break ; 
	  case 151: format = ("ZYXEL_ADPCM"); break; 
	  case 152: format = ("PHILIPS_LPCBB");break ; 
	  case 153: format = ("PACKED");break ; 
	  case 160: format = ("MALDEN_PHONYTALK");break ; 
	  case 255: format = ("AAC"); break;
	  case 257: format = ("IRAT"); break; 
	  case 273: format = ("VIVO_G723"); break; 
	  case 274: format = ("VIVO_SIREN"); break; 
	  case 291: format = ("DIGITAL_G723"); break; 
	  case 293: format = ("SANYO_LD_ADPCM");break ; 
	  case 304: format = ("SIPROLAB_ACEPLNET");break ; 
	  case 305: format = ("SIPROLAB_ACELP4800"); break; 
	  case 306: format = ("SIPROLAB_ACELP8V3"); break; 
	  case 307: format = ("SIPROLAB_G729"); break; 
	  case 308: format = ("SIPROLAB_G729A"); break; 
	  case 309: format = ("SIPROLAB_KELVIN"); break; 
	  case 320: format = ("G726ADPCM");break ; 
	  case 336: format = ("QUALCOMM_PUREVOICE"); break; 
	  case 337: format = ("QUALCOMM_HALFRATE"); break; 
	  case 341: format = ("TUBGSM");break ; 
	  case 352: format = ("MSAUDIO1");break ; 
	  case 368: format = ("UNISYS_NAP_ADPCM"); break; 
	  case 369: format = ("UNISYS_NAP_ULAW"); break; 
	  case 370: format = ("UNISYS_NAP_ALAW"); break; 
	  case 371: format = ("UNISYS_NAP_16K"); break; 
	  case 512: format = ("CREATIVE_ADPCM"); break; 
	  case 514: format=("CREATIVE_FASTSPEECH8"); break; 
	  case 515: format = ("CREATIVE_FASTSPEECH10"); break; 
	  case 528: format = ("UHER_ADPCM");break ; 
	  case 544: format = ("QUARTERDECK");break ; 
	  case 560: format = ("ILINK_VC");break ; 
	  case 576: format = ("RAW_SPORT"); break; 
	  case 577: format = ("ESST_AC3");break ; 
	  case 592: format = ("IPI_HSX");break ; 
	  case 593: format = ("IPI_RPELP"); break; 
	  case 608: format = ("CS2");break ; 
	  case 624: format=("SONY_SCX"); break; 
	  case 768: format = ("FM_TOWNS_SND"); break; 
	  case 1024: format = ("BTV_DIGITAL");break ; 
	  case 1104: format = ("QDESIGN_MUSIC");break ; 
	  case 1664: format = ("VME_VMPCM");break ; 
	  case 1665: format = ("TPC"); break; 
	  case 4096: format = ("OLIGSM");break ; 
	  case 4097: format = ("OLIADPCM"); break; 
	  case 4098: format = ("OLICELP");break ; 
	  case 4099: format = ("OLISBC"); break; 
	  case 4100: format = ("OLIOPR"); break; 
	  case 4352: format = ("LH_CODEC"); break; 
	  case 5120: format = ("NORRIS");break ; 
	  case 5376: format = ("SOUNDSPACE_MUSICOMPRESS"); break;
	  case 8192: format = ("AC3"); break;
	}
	return format;
	}
	
	static String getFormatStructName(int majorType, int formatType) {
		// For major type 1 only the audio names apply, and an unmatched format gives "unknown"
		// without trying the video names; every other major type uses the video names.
		if(majorType == 1) switch(formatType) {
				case -1284632449:
				case 1155551043:
				case 1809709694: return "VorbisWaveFormat";
				case 0: return "WaveFormatEx";
				case 2: return "MPEG1WaveFormat"; }
		else switch(formatType) {
			case -1: return "NULL";
			case 0: return "VideoInfo";
			case 1: return "VideoInfo2";
			case 2: return "MPEG_VideoInfo";
			case 3: return "MPEG2_VideoInfo";
			case 5: return "None";
			} 
		return "unknown";
	}
	
	static boolean isAudioFormat(int subType) {
		// True for 100 to 112, 168 to 172, and the single codes listed, e.g. 80 and 85.
		if(subType >= 100 && subType <= 112 || subType == 166 || subType >= 168 && subType <= 172 || subType == 180 || subType == 252 || subType == 255 || subType == 352 || subType == 353 || subType == 80 || subType == 85) return true;
		else return false;
	}
	
	/**
	 * Gets some general information about the execution environment.
	 */
    public static String getSystemInfo(boolean verbose) { 
    	// Always gives OS, JRE and locale lines; verbose adds Java home, class path and library
    	// path.
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("OS: " + System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", " + System.getProperty("os.arch") + "\n");
    	buffer.append("JRE: " + System.getProperty("java.version") + ", class version: " + System.getProperty("java.class.version") + "\n");
    	buffer.append("Locale: " + Locale.getDefault() + ", codepage: " + System.getProperty("file.encoding"));
    	if(verbose) {
    	buffer.append("\n\njava home: " + System.getProperty("java.home") + "\n");
    	buffer.append("\nclass path: " + System.getProperty("java.class.path") + "\n");
    	buffer.append("\nlibrary path: " + System.getProperty("java.library.path"));
    	}
    	return buffer.toString();
	}
    
    public static String getVersionInfo() { 
		// Loads the library first so the native DLL version can be queried.
		loadDLL();
		return "dsj.dll version: " + DSFiltergraph.getDLLVersion() + "\ndsj.jar version: " + jarVersion;
    }
    
    public static String getDllVersion() { return DSFiltergraph.getDLLVersion(); }
    public static String getJarVersion() { return jarVersion; }
    
    /**
     * Gets a numeric version code: the dll version in the upper 16 bits, the jar version in the lower 16 bits.
     */
    public static int getVersionCode() {
    	// The dll version loses any "(x64)" suffix. Each version packs as major<<12 | minor<<8 |
    	// third part. E.g. jar "0_8_71.7" gives 8<<8 | 71 = 2119 in the low 16 bits, and the dll
    	// value fills the high 16 bits.
    	String dllVersion = getDllVersion();
    	String javaVersion = getJarVersion();
    	if(dllVersion.indexOf("x64") != -1) dllVersion = dllVersion.substring(0, dllVersion.indexOf("(x64)")).trim();
    	String[] sdkDll = dllVersion.split("_");
    	String[] sdkJar = javaVersion.split("_");
    	return (( Integer.valueOf(sdkDll[0]).intValue() << 12 | Integer.valueOf(sdkDll[1]).intValue() << 8 | (sdkDll.length > 2 ? parseVersionPart(sdkDll[2]) : 0)) << 16)
		| (Integer.valueOf(sdkJar[0]).intValue() << 12 | Integer.valueOf(sdkJar[1]).intValue() << 8 | (sdkJar.length > 2 ? parseVersionPart(sdkJar[2]) : 0));
    }
    
    private static int parseVersionPart(String part) {
    	if(part.indexOf(".") > 0) part = part.substring(0, part.indexOf("."));
    	// Drops anything from the first ".", then scales one-digit parts by ten, e.g. "71" gives
    	// 71 and "7" gives 70. Any length other than 2 is multiplied, so "123" gives 1230.
    	return part.length() == 2 ? Integer.valueOf(part).intValue() : Integer.valueOf(part).intValue() * 10;
    }
    
    static void nativeCallback(long cookie, int[] data) {
    	// The data goes to the first registered graph whose ID equals the cookie, and any
    	// exception it throws is swallowed. If the Vector shrinks during the loop, the index error
    	// ends the call.
    	for(int i = 0; i < activeGraphs.size(); i++) try { 
    		DSFiltergraph g = (DSFiltergraph)activeGraphs.get(i);
    		if(g.getID() == cookie) { 
    			try { g.nativeCallback(data); } catch(Exception e) { return; } 
    			return; } 
    	} catch(ArrayIndexOutOfBoundsException ae) { return; }
		// With no matching graph, message 120 is kept as "<data[2]>, Hresult: <hex of data[3]>"
		// for takeCallbackMessage.
		switch (data[1]) {
		case 120:
			CallbackResult result = new CallbackResult();
			CallbackResult.callbackId = cookie;
			CallbackResult.message = data[2] + ", Hresult: " + DSJException.hresultToHexString(data[3]);
			pendingCallback = result;
		}
	}
    
    static void stillCallback(long cookie, byte[] stillBuffer) {
    	// Delivers a still frame to the graph with this ID; the graph is cast to DSCapture.
    	DSFiltergraph g = getGraph(cookie);
		if(g == null) return;
		((DSCapture)g).deliverStill(stillBuffer);
    }
    
    static String takeCallbackMessage(long id) {
    	// One-shot: the message is returned and cleared only when the ID matches; otherwise "" is
    	// returned and the message stays.
    	if(pendingCallback != null && CallbackResult.callbackId == id) {
    		String message = CallbackResult.message;
    		pendingCallback = null;
    		return message;
    	}
    	return "";
    }
	
	/**
	 * Logs a message received from the native library. 
	 */
	static void nativeLog(long dText, String cText, int value, boolean eol) {
		// "Closing..." forces a fresh line, so the prefix is written.
		if(cText.indexOf("Closing...") != -1) logLineStart = true;
		String st = "";
		int flags = logFlags;
		// dText -2 suppresses the prefix and clears logFlags for this message only; the saved
		// flags are restored at the end.
		if(dText == -2) { dText = logFlags = 0; }
		// The prefix is "dll <dText> - ", or "dll - " for -1, or nothing for 0, and appears only
		// at the start of a line.
		if(logLineStart) 
		st = (dText != 0 ? (dText != -1 ? "dll " + dText + " - " : "dll - ") : "");
		
		// A value other than -1 is appended as ", <value>" with no newline even if eol is true,
		// e.g. "x" with 5 gives "x, 5"; with -1, eol adds "\n".
		DSJUtils.log(-1, st + cText + (value != -1 ? ", " + value : (eol ? "\n" : "")));
		// The next message starts a new line only if this one ended one.
		logLineStart = eol;
		setLogFlags(flags);
	}
	
	/**
	 * Gets the value of a named preference in the XML setup file.
	 */
	public static String getXMLPreference(String name) {
		return getJavaPreference(name);
	}
	
	/**
	 * Stores a named preference in the XML setup file and saves the file. Names containing "/" address nested preferences. A null value removes the preference.
	 * @param name The preference to store, either a plain name or a path in the style of "parent/child".
	 * @param value The value to assign to the named preference, or null to delete it.
	 */
	public static void storePreference(String name, String value) {
		// Makes sure a preferences element exists, then finds or creates the target element and
		// sets its value or removes it. It saves the document and reloads it from getSetupPath().
		// A null xmlSetup throws, and the exception is printed and logged.
		loadDLL();
		try {
			NodeList pList = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			if(pList == null || pList.getLength() == 0) {
				XMLUtils.createElement(xmlSetup.getDocumentElement(), "preferences", -1);
				pList = xmlSetup.getDocumentElement().getElementsByTagName("preferences");
			}
			Element root = (Element)pList.item(0);
			NodeList p = root.getElementsByTagName("preference");
			Element pref = null;
			
			// For "a/b/c" the walk descends through elements named by each key but the last, and
			// the target is the element whose name attribute equals the last key.
			String[] keys = name.split("/");
			if(keys.length > 1) {
				pList = p; 
				int cnt = 0;
				Element parent = null;
				String parentName = "";
				while(cnt < keys.length-1) {
					for(int  i = 0; i < pList.getLength(); i++) try { 
						if (((Element)pList.item(i)).getElementsByTagName(keys[cnt]).getLength() > 0) {
							parent = (Element)pList.item(i); 
							parentName = keys[cnt];
							pList = ((Element)(pList.item(i))).getElementsByTagName(keys[cnt]);
							if(++cnt > 0 && cnt < keys.length -1) 
							if(pList == null || pList.getLength() == 0) { 
							Element t0 = XMLUtils.createElement(parent, keys[cnt-1], -1);
							XMLUtils.createElement(t0, keys[cnt], -1); 
							parent = (Element)(pList = t0.getElementsByTagName(keys[cnt])).item(0); 
							parentName = keys[cnt]; 
							cnt++; }
						} 
					} catch(Exception e) {}
				}
				for(int i = 0; i < pList.getLength(); i++) if(((Element)pList.item(i)).getAttribute("name").equalsIgnoreCase(keys[keys.length-1])) {
					pref = (Element)pList.item(i);
					break;
				}
				if(pref == null) {
					// A missing target is created under the last parent reached, with that
					// parent's tag name.
					pref = XMLUtils.createElement(parent, parentName, -1);
					pref.setAttribute("name", keys[keys.length-1]);
				}
			} else {
				// Flat names match case-insensitively; if several match, the last one wins.
				for(int i = 0; i < p.getLength(); i++) if(((Element)p.item(i)).getAttribute("name").equalsIgnoreCase(name)) pref = (Element)p.item(i);
				if(pref == null) { pref = XMLUtils.createElement(root, "preference", -1); pref.setAttribute("name", name); }
			}
			
			// null removes the element instead of storing an empty value.
			if(value != null) pref.setAttribute("value", value); else pref.getParentNode().removeChild(pref);
			saveDocument(xmlSetup);
			// Reloads from the file so the in-memory document matches what was written.
			xmlSetup = XMLUtils.getXMLSetup(getSetupPath());
		} catch(Exception e) {e.printStackTrace(); DSJUtils.logln("storePref: " + e.toString());}
	}
	
	/**
	 * Gets a java-wide preference. Attempts to return the preference named by the first String argument. If the first argument
	 * yields "unknown" returns the value of the second argument.
	 */
	static String getJavaPreferenceOrDefault(String tag, String def) {
		// "unknown" from the lookup is replaced by the default; any other value, including "0", is
		// returned as is.
		String pref = getJavaPreference(tag);
		if(pref.equalsIgnoreCase("unknown")) return def;
		else return pref;
	}

	/**
	 * Gets a preference from the XML setup. "JNI_bug" is answered from the Java version where possible; names of the form
	 * "class&amp;name" are looked up in the node of the named class. Values starting with "0x" are returned as decimal numbers.
	 *@param attribName Name of the attribute.
	 *@return The requested preference value, represented by a String. No match yields "unknown".
	 */
	static synchronized String getJavaPreference(String attribName) { 
	// "JNI_bug" is computed from the digit after the first dot of java.version. A digit other than
	// 5 gives "0"; 5 with an update suffix gives "1" below update 10 and "0" from 10 on, e.g.
	// "1.5.0_09" gives "1". Without "_", the normal lookup follows.
	if(attribName.equalsIgnoreCase("JNI_bug")) {
		try {
			final String jres = System.getProperty("java.version");
			int jversion = new Integer(jres.substring((jres.indexOf(".")+1), (jres.indexOf(".")+2))).intValue();
			if(jversion != 5) return "0";
			if(jres.indexOf("_") > 0) {
				int jsub = new Integer(jres.substring((jres.indexOf("_")+1), jres.length())).intValue();
				if (jsub >= 10) return "0"; else return "1";
			}
		} catch(Exception e) {}
	} else
    if (attribName.indexOf("&") > 0) {
		try {			
			// "Cls&key" looks for a preference named "key" in the node of class "Cls"; a missing
			// node or any error gives "unknown".
			String classRef = attribName.substring(0, attribName.indexOf("&"));
			String sPref = attribName.substring(attribName.indexOf("&")+1);
			Element element = (Element)getClassNode(classRef, xmlSetup);
			NodeList prefs = element.getElementsByTagName("preference");
					
			for (int i =0; i < prefs.getLength(); i++) 
				if(((Element)prefs.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(sPref.toLowerCase())) return ((Element)prefs.item(i)).getAttribute("value");
		
		} catch(Exception e) { return "unknown"; }
		return "unknown";
	} 
		
	Node pNode = null;
	try {
		Element item = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
		NodeList prefs = item.getElementsByTagName("preference");
		// Matches names case-insensitively. Values beginning "0x" are turned into decimal, e.g.
		// "0x1F" gives "31", and an unparseable hex value gives "0". A missing preferences element
		// or a null document gives "unknown".
		for (int i =0; i < prefs.getLength(); i++) 
			if(((Element)prefs.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(attribName.toLowerCase())) { 
				String tag = ((Element)prefs.item(i)).getAttribute("value");
				try { if(tag.indexOf("0x") == 0) tag = String.valueOf(Integer.parseInt(tag.substring(2), 16)); }
				catch(Exception nfe) { return "0"; }
				return tag; }
	} 
	catch(Exception pne) {  
		return "unknown";
	}
	return "unknown";
	}
	
	/**
	 * Gets a sub preference nested in the preference named by group. For the "protocol" group, anything from ":" on is cut off the name.
	 *@return The requested preference value, represented by a String. No matching sub pref yields "unknown".
	 */
	static synchronized String getJavaSubPreference(String group, String name) {
		try {
			// For the "protocol" group, "rtsp:xyz" is looked up as "rtsp".
			if(group.equalsIgnoreCase("protocol") && name.indexOf(":") > 0) name = name.substring(0, name.indexOf(":"));
			Element item = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList prefs = item.getElementsByTagName("preference");
			for (int i =0; i < prefs.getLength(); i++) if(((Element)prefs.item(i)).getAttribute("name").equalsIgnoreCase(group)) {
				// Sub-preferences are elements tagged with the group name inside the preference
				// whose name attribute is the group.
				NodeList sPrefs = ((Element)prefs.item(i)).getElementsByTagName(group);
				for(int j = 0; j < sPrefs.getLength(); j++) if(((Element)sPrefs.item(j)).getAttribute("name").equalsIgnoreCase(name)) 
					return ((Element)sPrefs.item(j)).getAttribute("value"); 
			}
		}
		catch(Exception pe) { return "unknown"; }
		return "unknown";
	}
	
	/**
	 * Gets a class-specific preference.
	 * @param caller Name of the class node.
	 *@param name Name of the attribute.
	 *@return The requested preference in case of success, "none" otherwise.
	 */
	static synchronized String getJavaClassPreference(String caller, String name) {
	try {
		// Returns the name attribute of the element found by name inside the class node; any
		// failure, including a missing node, gives "none".
		Node pNode = getClassNode(caller, xmlSetup);
		Element prefs = XMLUtils.getElementByName(pNode, name, null, false);
		return ((Element)prefs).getAttribute("name");
	} catch(Exception e) {}
	return "none";
	}
	
	static boolean applyAacWorkaround(boolean reset) {
		try {
			// A nonzero result from the accessibility check gives false and changes nothing. If
			// the value is 19 and reset is false, it becomes 8 and true is returned. With reset it
			// is set to 19 and false is returned. Other values are left alone.
			if(Registry.isSubKeyAccessible(1, getRegistryPath("_audio"), "aac") != 0) return false;
			else {
				int currentValue = Registry.getSubKeyValue_Int(1, getRegistryPath("_audio"), "aac");
				if (currentValue == 19 && !reset) {
					DSJUtils.logln(6, "ffdshow_audio, set to RealAAC, forcing libfaad");
					Registry.setSubKeyValue_Int(1, getRegistryPath("_audio"), "aac", 8);
					return true;
				} else if(reset) {
					DSJUtils.logln(6, "ffdshow_audio, reseting RealAAC");
					Registry.setSubKeyValue_Int(1, getRegistryPath("_audio"), "aac", 19);
				}	
			}
		} catch(Exception e) {  DSJUtils.logln(6, "error forcing libfaad"); }
		return false;
	}
	
	private static String getRegistryPath(String splitName) {
		// On 64-bit JVMs "64" is placed before the suffix, so the key matches the 64-bit install.
		return "SOFTWARE\\GNU\\ffdshow" + (is64Bit ? "64" : "") + splitName;
	}
	
	/**
	 * Schedules a TimerTask on the shared timer.
	 * @param task The TimerTask to schedule.
	 * @param delay Delay before first execution in ms. For repeated tasks a negative value is taken as 0.
	 * @param interval Interval between executions, a value smaller 1 schedules a single execution.
	 */
	public static void schedule(TimerTask task, int delay, int interval) {
		// If the timer has been cancelled, scheduling throws IllegalStateException; the timer is
		// dropped and the loop retries with a new one.
		while(true) {
			if(scheduler == null) scheduler = new Timer();
			try { 
				// A negative delay becomes 0 only for repeating tasks; a one-shot task needs a
				// delay of at least 0, or Timer.schedule throws IllegalArgumentException.
				if(interval > 0) scheduler.scheduleAtFixedRate(task, delay >= 0 ? delay : 0, interval); 
				else scheduler.schedule(task, delay); 
				break;
			}
			catch(IllegalStateException e) {
				// timer was cancelled, create a new one
				scheduler = null;
			}
		}
	}
	
	static Color getDefaultGraphBackground() {
		return defaultBackground;
	}
	
	public static void setDefaultGraphBackground(Color c) {
		defaultBackground = c;
	}
	
	/**
	 * Run order at JVM exit: save a changed setup document, close every registered graph, put back
	 * the registry value if it was changed, then cancel the timer.
	 */
	final static class ShutdownHook extends Thread {
		private ShutdownHook() {}
		
    	public final void run () { 
    	    if(xmlChanged) DSEnvironment.saveDocument(xmlSetup);
			// Each graph is removed before closeOnExit runs, so a graph whose close fails is
			// logged and not tried again, and the loop still ends.
			if(activeGraphs.size() > 0) try { while(activeGraphs.size() > 0) try { ((DSFiltergraph)activeGraphs.remove(0)).closeOnExit(); } catch(Exception e) { DSJUtils.logln(1, "hook: " + e.toString()); } } catch (Exception shutdownExc) {}
    	    if(aacWorkaroundApplied) DSEnvironment.applyAacWorkaround(true);
    	    if(scheduler != null) scheduler.cancel();
    	}
    }
	
	// reads the classes loaded by the given loader through the private "classes" field of ClassLoader
	private static Iterator getLoadedClasses(ClassLoader loader) 
    throws NoSuchFieldException, IllegalAccessException {    
      Class classLoaderClass = loader.getClass();

      // Ends because every loader class extends ClassLoader; the "classes" field is read there
      // because subclasses do not declare it. Missing fields or denied access propagate to the
      // caller.
      while (classLoaderClass != ClassLoader.class) {
        classLoaderClass = classLoaderClass.getSuperclass();
      }

      Field classesField = classLoaderClass.getDeclaredField("classes");
      classesField.setAccessible(true);
      Vector classes = (Vector) classesField.get(loader);

      return classes.iterator();
    }
	
	/**
	 * Delegates to DSJService.createService; its exceptions pass through.
	 */
	public static DSJService getService(DSFiltergraph parent, String configString, int userData) throws Exception {
		return DSJService.createService(parent, configString, userData);
	}
	
	/**
	 * One-shot task that shuts a service down and, when shutdown() returns true, prints a fixed
	 * notice with the service's name to standard output. Exceptions are swallowed.
	 */
	final static class ServiceShutdownTask extends TimerTask {
		private DSJService service;
		
		private ServiceShutdownTask(DSJService service) {
			this.service = service;
		}
		
		public final void run() {
			try { if(service.shutdown()) System.out.println(new String(new byte[] {68, 101, 109, 111, 32, 108, 105, 109, 105, 116}) + ": " + service.getName() + new String(new byte[] {32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 99, 108, 111, 115, 101, 100})); } catch (Exception e) {}
		}	
	}
	
	static int scheduleServiceCheck(DSJService service) {
		if(service == null) return -1;
    	// Returns -1 for null. Otherwise a one-shot shutdown is scheduled after the service's own
    	// delay when registeredState is at most 1 or the service rejects unlockCode cast to int;
    	// registeredState is returned either way.
    	if(registeredState <= 1 || !service.isUnlocked((int)unlockCode)) schedule(new ServiceShutdownTask(service), service.getShutdownDelay(), 0);
		return registeredState;
	}
}
