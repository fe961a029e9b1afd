/*
 * Central static hub between Java callers and the native dsj library. It loads the library once,
 * records how the JVM was started (applet, Web Start, Internet Explorer) and captures the context
 * class loader, and all of that is read later by the code-base and license lookups. Filter,
 * encoder and capture-device queries go through native calls that fill Vectors, which are then
 * turned into arrays. Preferences are read from and written to an XML setup document that is
 * loaded in loadDLL and saved again by the shutdown hook. Running graphs and claimed capture
 * devices are tracked in shared Vectors, which route native callbacks and support cleanup at exit.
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSEnvironment {

	/**
	 * A null dllPath makes loadDLL use System.loadLibrary("dsj"); otherwise the value is passed to
	 * System.load as a full file path. jarVersion is split on "_" by getVersionCode.
	 */
	private static String dllPath = null, jarVersion = "0_8_51";

	/**
	 * libLoaded guards loadDLL against repeat loading; the three environment flags are set there
	 * and combined by getEnvironmentFlags.
	 */
	private static boolean libLoaded = false, applet, internetExplorer, webStart;
	/**
	 * The shutdown hook saves the setup when xmlChanged is true, and writes the ffdshow registry
	 * value back when libfaadForced is true.
	 */
	static boolean xmlChanged, libfaadForced;
	/**
	 * registration comes from registerDll or setRegistered and caps the level accepted by
	 * setDebugLevel; debugLevel keeps only the low three bits of requestedDebugLevel.
	 */
	private static int debugLevel = 0, requestedDebugLevel, registration;


	/**
	 * -1 marks "not read yet"; osMajorVersion() fills it on first use.
	 */
	private static int osMajorVersion = -1;


	/**
	 * Stays null until loadDLL parses the setup file, so until then preference lookups fail inside
	 * their catch blocks and return their default strings.
	 */
	static Document xmlSetup;
	/**
	 * Created lazily by schedule() and cancelled by the shutdown hook.
	 */
	static Timer scheduler;
	/**
	 * Graphs registered through registerGraph; getGraph and nativeCallback search it by native ID.
	 */
	static Vector graphs = new Vector();
	/**
	 * Names of capture devices currently claimed, matched by substring in registerDeviceUse and
	 * unregisterDeviceUse.
	 */
	private static Vector usedDevices = new Vector();
	/**
	 * Captured in loadDLL; it is the starting point for the class-loader chain walks in
	 * getCodeBase and loadWebLicense.
	 */
	private static ClassLoader contextClassLoader;
	private static Color backgroundColor = null;
	/**
	 * Both Class fields are filled on first use through classForName and then reused.
	 */
	private static Class dsEnvironmentClass;
	private static Class classLoaderClass; //class java.lang.ClassLoader

	/**
	 * Category constants are indexes into filterCategories and are passed unchanged to
	 * nativeGetFilters as the category argument.
	 */
	public static final int CLSID_AudioInputDeviceCategory = 0;
	public static final int CLSID_AudioCompressorCategory = 1;
	public static final int CLSID_AudioRendererCategory = 2;
	public static final int CLSID_DeviceControlCategory = 3;
	public static final int CLSID_LegacyAmFilterCategory = 4;
	public static final int CLSID_TransmitCategory = 5;
	public static final int CLSID_MidiRendererCategory = 6;
	public static final int CLSID_VideoInputDeviceCategory = 7;
	public static final int CLSID_VideoCompressorCategory = 8;
	public static final int CLSID_VideoEffects1Category = 9;
	public static final int CLSID_VideoEffects2Category = 10;
	public static final int AM_KSCATEGORY_CAPTURE = 11;
	public static final int AM_KSCATEGORY_CROSSBAR = 12;
	public static final int AM_KSCATEGORY_RENDER = 13;
	public static final int AM_KSCATEGORY_SPLITTER = 14;
	public static final int AM_KSCATEGORY_TVAUDIO = 15;
	public static final int AM_KSCATEGORY_TVTUNER = 16;
	public static final int AM_KSCATEGORY_VBICODEC = 17;
	public static final int CLSID_ActiveMovieCategories = 18;
	public static final int CLSID_CPCAFiltersCategory = 19;
	public static final int KSCATEGORY_BDA_NETWORK_PROVIDER = 20;
	public static final int KSCATEGORY_BDA_RECEIVER_COMPONENT = 21;
	public static final int KSCATEGORY_IP_SINK = 22;
	public static final int KSCATEGORY_BDA_NETWORK_TUNER = 23;
	public static final int KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24;
	public static final int DMOCATEGORY_AUDIO_DECODER = 25;
	public static final int DMOCATEGORY_AUDIO_EFFECT = 26;
	public static final int DMOCATEGORY_AUDIO_ENCODER = 27;
	public static final int DMOCATEGORY_VIDEO_DECODER = 28;
	public static final int DMOCATEGORY_VIDEO_EFFECT = 29;
	public static final int DMOCATEGORY_VIDEO_ENCODER = 30;
	public static final int DMOCATEGORY_AUDIO_CAPTURE_EFFECT = 31;
	public static final int CLSID_DXA = 32;
	public static final int CLSID_MFX = 33;

	public static final int PINDIR_OUTPUT = 0;
	public static final int PINDIR_INPUT = 1;

	/**
	 * Order must match the category constants: index 0 is CLSID_AudioInputDeviceCategory and index
	 * 33 is CLSID_MFX, 34 entries in all.
	 */
	private static final String[] filterCategories = {
			"AudioInputDevice", "AudioCompressors", "AudioRenderer", "DeviceControl",
			"DirectShowFilters", "Transmit", "MidiRenderer", "VideoInputDevices",
			"VideoCompressors", "VideoEffects1", "VideoEffects2",
			"AM_KSCATEGORY_CAPTURE", "AM_KSCATEGORY_CROSSBAR", "AM_KSCATEGORY_RENDER",
			"AM_KSCATEGORY_SPLITTER", "AM_KSCATEGORY_TVAUDIO", "AM_KSCATEGORY_TVTUNER",
			"AM_KSCATEGORY_VBICODEC",
			"CLSID_ActiveMovieCategories", "CLSID_CPCAFiltersCategory",
			"KSCATEGORY_BDA_NETWORK_PROVIDER", "KSCATEGORY_BDA_RECEIVER_COMPONENT",
			"KSCATEGORY_IP_SINK", "KSCATEGORY_BDA_NETWORK_TUNER",
			"KSCATEGORY_BDA_TRANSPORT_INFORMATION",
			"DMOCATEGORY_AUDIO_DECODER", "DMOCATEGORY_AUDIO_EFFECT",
			"DMOCATEGORY_AUDIO_ENCODER", "DMOCATEGORY_VIDEO_DECODER",
			"DMOCATEGORY_VIDEO_EFFECT", "DMOCATEGORY_VIDEO_ENCODER", "DMOCATEGORY_AUDIO_CAPTURE_EFFECT",
			"DirectX_Audio_Plugins", "MfxSoftSynths"};

	/**
	 * A relative default, so it resolves against the working directory until setSetupPath changes
	 * it.
	 */
	private static String setupPath = "dsj.xml";


	/**
	 * Enumerates the filters of a category on the native side.
	 *
	 * @param typeCategory slot in the array: {@link #getFilterCategories}.
	 * @return sorted array of DSFilterInfo objects
	 */
	public static DSFilterInfo[] getFilters(int typeCategory) {
		Vector result = new Vector();
		// Must run before the native call, since nativeGetFilters is only usable once the library
		// is loaded.
		loadDLL();
		nativeGetFilters(typeCategory, result);
		DSFilterInfo[] fInfo = new DSFilterInfo[result.size()];
		result.toArray(fInfo);
		// Sorting relies on DSFilterInfo's natural ordering; Arrays.sort on an Object array throws
		// ClassCastException if the elements are not Comparable.
		Arrays.sort(fInfo);
		return fInfo;
	}

	/**
	 * Retrieves the names of the filter categories
	 * used to enumerate filters according to type.
	 *
	 * @return String-array with the category names, indexed by the category constants.
	 */
	public static String[] getFilterCategories() {
		return filterCategories;
	}

	/**
	 * Returns the installed non-DMO video ([0]) and audio ([1]) compressors,
	 * each list starting with a "do not render" entry.
	 *
	 * @return video and audio compressors
	 */
	public static DSFilterInfo[][] getEncoders() {
		loadDLL();
		DSFilterInfo[][] enc = new DSFilterInfo[2][];
		// The first pass counts the filters to keep and the second copies them, so the array can
		// be sized exactly; any name containing "DMO" is left out.
		DSFilterInfo[] list = DSEnvironment.getFilters(CLSID_VideoCompressorCategory);
		int count = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().indexOf("DMO") < 0) {
				count++;
			}
		}
		// One extra slot for the leading "do not render" entry: for a list [A, X DMO, B], count is
		// 2, the array has length 3 and is filled as doNotRender, A, B.
		enc[0] = new DSFilterInfo[count + 1];
		int offset = 0;
		enc[0][offset++] = DSFilterInfo.doNotRender();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().indexOf("DMO") < 0) {
				enc[0][offset++] = list[i];
			}
		}
		// The audio compressor list is counted the same way to size enc[1].
		list = DSEnvironment.getFilters(CLSID_AudioCompressorCategory);
		int count1 = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().indexOf("DMO") < 0) {
				count1++;
			}
		}
		enc[1] = new DSFilterInfo[count1 + 1];
		enc[1][0] = DSFilterInfo.doNotRender();
		offset = 0;
		enc[0][offset++] = DSFilterInfo.doNotRender();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getName().indexOf("DMO") < 0) {
				enc[1][offset++] = list[i];
			}
		}
		return enc;
	}

	/**
	 * Moves the state file named after the filter from the temporary directory to the given file.
	 *
	 * @param filterInfo used to identify the filter instance
	 * @param stateFile target file, its parent directories are created if needed
	 * @throws IOException if there is no state file or it cannot be moved
	 */
	public static void persistCodecState(DSFilterInfo filterInfo, File stateFile) throws IOException {
		File tempState;
		// The temporary path is the java.io.tmpdir value with the filter name appended directly,
		// and a missing file is reported as FileNotFoundException.
		if (!(tempState = new File(System.getProperty("java.io.tmpdir") + filterInfo.getName())).exists()) {
			throw new FileNotFoundException();
		}
		// getParent() returns null for a bare file name, and new File(null) then throws; stateFile
		// therefore needs a parent component.
		File stateDir = new File(stateFile.getParent());
		stateDir.getAbsoluteFile().mkdirs();
		// File.renameTo returns false instead of throwing, for example when the target lies on a
		// different file system, so the failure is turned into an IOException here.
		if (!tempState.renameTo(stateFile)) {
			throw new IOException("Failed to persist state for: " + filterInfo.getName());
		}

	}

	/**
	 * Get available formats for an audio compressor, based on the audio properties of the graph.
	 *
	 * @param filter compression filter
	 * @param graph graph supplying the audio properties
	 * @return formats offered by the compressor, or "formats unknown" if the graph has no audio properties
	 */
	public static String[] getAudioEncoderFormats(DSFilterInfo filter, DSFiltergraph graph) {
		Vector result = new Vector();
		int[] audio;
		// A zero first audio property is treated as "no audio information", and a placeholder list
		// is returned without calling native code.
		if ((audio = graph.getAudioProperties())[0] == 0) {
			return new String[]{"formats unknown"};
		}
		// The native side appends each supported format string to result.
		nativeGetAudioEncoderCaps(filter.getName(), audio, result);
		String[] aList = new String[result.size()];
		result.toArray(aList);
		return aList;
	}


	/**
	 * Returns the capture devices, each list starting with a "do not render" entry.
	 *
	 * @return capture devices
	 */
	public static DSFilterInfo[][] getCaptureDevices() {
		loadDLL();
		// queryDevices returns a two-dimensional array, and each result row is built from the
		// matching row of cl with that row's length. Each row gets a "do not render" entry at index 0, with the copied
		// entries starting at index 1.
		DSFilterInfo[][] cl = DSCapture.queryDevices();
		DSFilterInfo[][] ret = new DSFilterInfo[2][];
		ret[0] = new DSFilterInfo[cl[0].length + 1];
		ret[0][0] = DSFilterInfo.doNotRender();
		System.arraycopy(cl[0], 0, ret[0], 1, cl[0].length);
		ret[1] = new DSFilterInfo[cl[1].length + 1];
		ret[1][0] = DSFilterInfo.doNotRender();
		System.arraycopy(cl[1], 0, ret[1], 1, cl[1].length);
		return ret;
	}


	/**
	 * Stores the native registration result; a positive value means success, and setDebugLevel
	 * later reads it to decide the debug level cap.
	 */
	public static boolean unlockDLL(String key, long h1, long h2, long h3) {
		loadDLL();
		if ((registration = registerDll(key, h1, h2, h3)) > 0) return true;
		return false;
	}

	static String getCodeBase(boolean complete) {
		// Flag 0x10 is Web Start (see getEnvironmentFlags).
		if ((DSEnvironment.getEnvironmentFlags() & 0x10) != 0) {
			try {
				// The JNLP classes are reached only through reflection, so this class still loads
				// when javax.jnlp is not on the class path.
				Class sm = Class.forName("javax.jnlp.ServiceManager");
				Method[] m = sm.getMethods();
				for (int i = 0; i < m.length; i++) {
					if (m[i].toString().indexOf("lookup") != -1) {
						// The static lookup method is invoked with the service name to get the
						// BasicService instance.
						Object bs = m[i].invoke(sm, new Object[]{"javax.jnlp.BasicService"});
						Class basicService = Class.forName("javax.jnlp.BasicService");
						Method[] bm = basicService.getMethods();
						for (int j = 0; j < bm.length; j++) {
							if (bm[j].toString().indexOf("getCodeBase") != -1) {
								if (complete) {
									// With complete set, the full code base URL string is
									// returned; otherwise only the host part.
									return bm[j].invoke(bs, null).toString();
								}
								String bBase = bm[j].invoke(bs, null).toString();
								int firstIndx = bBase.indexOf("://") + 3;
								if (firstIndx < 0) firstIndx = 0;
								int lastIndx = bBase.indexOf("/", bBase.indexOf("://") + 4);
								if (lastIndx < 0) lastIndx = bBase.length();
								return bBase.substring(firstIndx, lastIndx);
							}
						}
					}
				}
				// Sentinel returned when no lookup or getCodeBase method was found.
				return "__jwsFail__";
			} catch (Exception e) {
				DSJUtils.logln(-1, e.toString());
				return "__jwsFail__";
			}
		} else if ((DSEnvironment.getEnvironmentFlags() & 0x08) != 0) { //applet
			try {
				Class cl;
				ClassLoader topClassLoader;
				String appletBase = "";
				// Walks from the context class loader up through its parents, checking each class
				// already loaded by each loader for a code source location containing "http".
				for (topClassLoader = DSEnvironment.contextClassLoader; topClassLoader != null; topClassLoader = topClassLoader.getParent()) {
					Iterator i = getLoadedClasses(topClassLoader);
					while (i.hasNext()) {
						try {
							cl = (Class) i.next();
							appletBase = cl.getProtectionDomain().getCodeSource().getLocation().toString();
							// This break only leaves the scan of the current loader's classes; the
							// outer loop then decides whether to stop at this loader.
							if (appletBase.indexOf("http") != -1) break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Stops at the first loader whose toString mentions "plugin" or "applet",
					// keeping the location found last.
					if (topClassLoader.toString().indexOf("plugin") != -1 || topClassLoader.toString().indexOf("applet") != -1) {
						break;
					}
				}
				// If the walk ran off the top of the chain, the location of this class's own code
				// source is used instead.
				if (topClassLoader == null) {
					appletBase = (dsEnvironmentClass == null ? (dsEnvironmentClass = DSEnvironment.classForName("de.rennotro.dsj.DSEnvironment")) :
							dsEnvironmentClass).getProtectionDomain().getCodeSource().getLocation().toString();
				}
				if (complete) {
					return appletBase;
				}
				int firstIndx = appletBase.indexOf("://") + 3;
				if (firstIndx < 0) firstIndx = 0;
				int lastIndx = appletBase.indexOf("/", appletBase.indexOf("://") + 4);
				if (lastIndx < 0) lastIndx = appletBase.length();
				return appletBase.substring(firstIndx, lastIndx);
			} catch (Exception e) {
				return "__aplFail__";
			}

		}
		// Neither Web Start nor applet: no code base.
		return "";
	}

	/**
	 * Reads up to 312 license bytes named "<base>_dsj.lic", from the JNLP class loader under Web
	 * Start or from a URL next to the applet code. Every failure is logged rather than thrown.
	 */
	static byte[] loadWebLicense(String base) {
		InputStream cis = null;
		if ((DSEnvironment.getEnvironmentFlags() & 0x10) != 0) {
			try {
				ClassLoader topClassLoader;
				// Looks for the loader whose toString contains "JNLPClassLoader"; if none is
				// found, topClassLoader is null, and the resulting exception is caught and logged
				// as a missing license.
				for (topClassLoader = DSEnvironment.contextClassLoader; topClassLoader != null; topClassLoader = topClassLoader.getParent()) {
					if (topClassLoader.toString().indexOf("JNLPClassLoader") != -1) {
						break;
					}
				}
				cis = topClassLoader.getResourceAsStream(base + "_dsj.lic");
			} catch (Exception e) {
				DSJUtils.logln(1, "license file not found");
			}
		} else if ((DSEnvironment.getEnvironmentFlags() & 0x08) != 0) { //applet
			URL ci = null;
			try {
				try {
					Class cl;
					ClassLoader topClassLoader = DSEnvironment.contextClassLoader;
					String appletBase = null;
					// The same loader walk as in getCodeBase; here a null appletBase, not a null
					// loader, triggers the fallback to this class's own location.
					for (; topClassLoader != null; topClassLoader = topClassLoader.getParent()) {
						Iterator i = getLoadedClasses(topClassLoader);
						while (i.hasNext()) {
							try {
								cl = (Class) i.next();
								appletBase = cl.getProtectionDomain().getCodeSource().getLocation().toString();
								if (appletBase.indexOf("http") != -1) break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (topClassLoader.toString().indexOf("plugin") != -1 || topClassLoader.toString().indexOf("applet") != -1) {
							break;
						}
					}
					if (appletBase == null) {
						appletBase = (dsEnvironmentClass == null ? (dsEnvironmentClass = DSEnvironment.classForName("de.rennotro.dsj.DSEnvironment")) :
								dsEnvironmentClass).getProtectionDomain().getCodeSource().getLocation().toString();
					}
					// A scheme prefix on base is dropped, so only the part after "://" goes into
					// the file name.
					if (base.indexOf("://") > 0) {
						base = base.substring(base.indexOf("://") + 3);
					}
					// The license URL is the applet location cut at its last "/" plus
					// "/<base>_dsj.lic".
					ci = new URL(appletBase.substring(0, appletBase.lastIndexOf("/")) + "/" + base + "_dsj.lic");
				} catch (MalformedURLException e) {

					// If that URL is malformed, "_dsj.lic" in the working directory is used
					// instead.
					ci = new URL("file:/" + new File("_dsj.lic").getAbsolutePath());
				}
				URLConnection urlConnection = ci.openConnection();
				cis = urlConnection.getInputStream();
			} catch (Exception e) {
				DSJUtils.logln(1, "license file not found: " + ci);
			}
		}
		try {
			byte[] reg = new byte[312];
			// A single read may return fewer bytes than requested; unread positions keep their
			// initial value.
			if (cis != null) cis.read(reg, 0, reg.length);
			return reg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only if the read throws; the caller still gets a 312-byte array.
		return new byte[312];
	}

	static void setRegistered(int r) {
		registration = r;
	}

	static void setXMLChanged(boolean changed) {
		xmlChanged = changed;
	}

	static boolean isLibLoaded() {
		return libLoaded;
	}

	/**
	 * Idempotent once loading has succeeded. If the library fails to link, libLoaded stays false,
	 * so a later call tries again.
	 */
	static void loadDLL() {
		if (isLibLoaded()) {
			return;
		}
		try {
			try {
				// The environment flags are recorded before loading, so getCodeBase and
				// loadWebLicense can use them after any later call.
				applet = (System.getProperty("java.vendor.applet") != null && Boolean.valueOf(System.getProperty("java.vendor.applet")).booleanValue());
				internetExplorer = System.getProperty("java.library.path").indexOf("Internet Explorer") != -1;
				webStart = System.getProperty("javawebstart.version") != null && System.getProperty("jnlpx.home") != null;
			} catch (Exception e) {

			}
			try {
				contextClassLoader = Thread.currentThread().getContextClassLoader();
			} catch (Exception e) {

			}
			// setDLLPath only has an effect if it is called before the first loadDLL.
			if (dllPath == null) {
				System.loadLibrary("dsj");
			} else {
				System.load(dllPath);
			}
			// Set right after linking, so a failure in the XML, shutdown-hook or preference steps
			// below does not cause the library to be loaded again.
			libLoaded = true;
			try {
				// An unreadable setup leaves xmlSetup null; preference reads then fall back to
				// their default strings.
				xmlSetup = XMLUtils.getXMLSetup(setupPath);
			} catch (Exception e) {

			}
			// Registered once per successful load, because the early return above prevents a
			// second pass.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			try {
				// The result is kept so the shutdown hook can write back the registry value this
				// call may change.
				libfaadForced = forceLibFaad(false);
			} catch (Exception e) {
			}
			try {
				// BGColor is read as hex RGB: "FF0000" parses to 0xFF0000, which is red; the
				// "unknown" default leaves backgroundColor null.
				String s = getJavaPreference("BGColor");
				if (!s.equalsIgnoreCase("unknown")) {
					backgroundColor = new java.awt.Color(Integer.parseInt(s, 16));
				}
			} catch (Exception e) {
			}
		} catch (UnsatisfiedLinkError e) {
			// Only linking errors are reported here, on standard error; other errors from the
			// loading calls propagate to the caller.
			System.err.println(e.toString() +
					", Make sure the dsj.dll is on the library path & DirectX9 and WindowsMediaPlayer 9 or greater are installed");
		}
	}




	/**
	 * Bit mask: 0x10 Web Start, 0x08 applet, 0x01 Internet Explorer; Web Start under Internet
	 * Explorer, for example, gives 0x11.
	 */
	static int getEnvironmentFlags() {
		return (webStart ? 0x10 : 0) |
				(applet ? 8 : 0) |
				(internetExplorer ? 1 : 0);
	}


	/**
	 * Duplicate registrations are ignored, so each graph appears at most once.
	 */
	public static void registerGraph(DSFiltergraph fg) {
		if (graphs.contains(fg)) return;
		graphs.add(fg);
	}

	static void unregisterGraph(DSFiltergraph fg) {
		if (!graphs.contains(fg)) return;
		graphs.remove(fg);
	}

	/**
	 * <p>Returns the registered graphs, or null if there are none.</p>
	 */
	public static DSFiltergraph[] getActiveGraphs() {
		// An empty registry yields null, not an empty array; callers must check for it.
		if (graphs.size() == 0) return null;
		DSFiltergraph[] gs = new DSFiltergraph[graphs.size()];
		graphs.copyInto(gs);
		return gs;
	}

	/**
	 * Linear search by native ID; returns null when no registered graph matches.
	 */
	static DSFiltergraph getGraph(long ptr) {
		for (int i = 0; i < graphs.size(); i++) {
			if (((DSFiltergraph) graphs.get(i)).getID() == ptr) return (DSFiltergraph) graphs.get(i);
		}
		return null;
	}


	/**
	 * Returns false when the device is already claimed. Null or any name containing "none" is
	 * always accepted and never recorded.
	 */
	static boolean registerDeviceUse(String name) {
		DSJUtils.logln(2, "registering capture device: " + name);
		if (name == null || name.indexOf("none") >=0) return true;
		for (int i = 0; i < usedDevices.size(); i++) {
			try {
				// The match is by substring: once "Cam 2" is registered, a request for "Cam" is
				// refused because "Cam 2" contains it.
				if (usedDevices.get(i).toString().indexOf(name) >= 0) {
					return false;
				}
			} catch (Exception e) {
			}
		}
		usedDevices.add(name);
		return true;
	}

	/**
	 * Removes recorded names that contain the given name, using the same substring match as
	 * registration.
	 */
	static void unregisterDeviceUse(String name) {
		DSJUtils.logln(2, "unregistering capture device: " + name);
		if (name == null) return;
		for (int i = 0; i < usedDevices.size(); i++) {
			try {
				if (usedDevices.get(i).toString().indexOf(name) >= 0) {
					usedDevices.remove(i);
					i = 0;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On the event dispatch thread the native handler is deferred with invokeLater; on other
	 * threads it runs at once, and any exception it throws is ignored.
	 */
	public static void handleUncaughtException(Thread thread, Throwable throwable) {
		try {
			if(thread.getName().indexOf("AWT-EventQueue") >= 0) {
			
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						DSEnvironment.handleException();
					}
				});
			} else {
				handleException();
			}
		} catch(Exception e) {
		}
	}

	static native int nativeGetFilters(int categoryGUID, Vector filters);

	static native int nativeGetAudioEncoderCaps(String filterName, int[] audio, Vector params);

	static native int registerDll(String key, long h1, long h2, long h3);

	static native boolean nativeSetDebugLevel(int debugLevel);

	static native void handleException();

	/**
	 * Makes sure the library is loaded before the native query, which fills chars and reg and
	 * returns a status.
	 */
	static int getFileCharacteristics(String fileName, int[] chars, byte[] reg){
		loadDLL();
		return nativeGetFileCharacteristics(fileName, chars, reg);
	}

	static native int nativeGetFileCharacteristics(String fileName, int[] chars, byte[] reg);

	/**
	 * A convenience method to return the textual representation of an AM_MEDIA_TYPE's majortype field,
	 *
	 * @param major value representing the majortype
	 * @return String the name of the major type
	 */

	static String getMediaMajorTypeString(int major){
		String s;
		switch(major){
			case 0x0 : s = "Video"; break;
			case 0x1 : s = "Audio"; break;
			case 0x2 : s = "Stream"; break;
			case 0x3 : s = "DV-Interleaved"; break;
			case 0x4 : s = "AUXLine21Data"; break;
			case 0x5 : s = "Midi"; break;
			case 0x6 : s = "AnalogVideo"; break;
			case 0x7 : s = "AnalogAudio"; break;
			default :
				s = "Unknown";
		}

		return s;
	}

	/**
	 * Returns the name of a media subtype code; codes above 1000000 are read as a
	 * little-endian four character code.
	 */
	static String getMediaSubTypeString(int subtype){
		// Maps known subtype codes to names; codes above 1000000 (0xF4240) are instead decoded as
		// four characters, and that result replaces any match from the table.
		String s;
		switch(subtype){
			case 0x0 : s = "unknown"; break;
			case 0x01 : s = "RGB8"; break;
			case 0x02 : s = "RGB565"; break;
			case 0x03 : s = "RGB555"; break;
			case 0x04 : s = "RGB24"; break;
			case 0x05 : s = "RGB32"; break;
			case 0x06 : s = "ARGB32"; break;
			case 0x07 : s = "AYUV"; break;
			case 0x08 : s = "UYVY"; break;
			case 0x09 : s = "Y411"; break;
			case 0x0A : s = "Y41P"; break;
			case 0x0B : s = "Y211"; break;
			case 0x0C : s = "YUY2"; break;
			case 0x0D : s = "YVYU"; break;
			case 0x0E : s = "YUYV"; break;
			case 0x0F : s = "dvsl"; break;
			case 0x10 : s = "dvsd"; break;
			case 0x11 : s = "dvhd"; break;
			case 0x12 : s = "dv25"; break;
			case 0x13 : s = "dv50"; break;
			case 0x14 : s = "dvh1"; break;
			case 0x15 : s = "Avi"; break;
			case 0x16 : s = "Asf"; break;
			case 0x1E : s = "I420"; break;
			case 0x28 : s = "MPEG1System"; break;
			case 0x29 : s = "MPEG1VideoCD"; break;
			case 0x2A : s = "MPEG1Packet"; break;
			case 0x2B : s = "MPEG1Payload"; break;
			case 0x2C : s = "MPEG1Video"; break;
			case 0x2D : s = "MPEG1Audio"; break;
			case 0x2E : s = "MPEG1AudioPayload"; break;
			case 0x3C : s = "MPEG2_VIDEO"; break;
			case 0x3D : s = "DOLBY_AC3"; break;
			case 0x3E : s = "MPEG2_AUDIO"; break;
			case 0x3F : s = "DVD_LPCM_AUDIO"; break;
			case 0x50 : s = "PCM audio"; break;
			case 0x55 : s = "MP3"; break;
			case 0x64 : s = "PCM audio"; break;
			case 0x65 : s = "PCMAudioObsolete"; break;
			case 0x66 : s = "MPEG1 Audio packet"; break;
			case 0x67 : s = "MPEG1 Audio Payload"; break;
			case 0x68 : s = "MPEG-2 audio data"; break;
			case 0x69 : s = "DVD audio data"; break;
			case 0x6A : s = "MPEG-2 audio data"; break;
			case 0x6B : s = "DRM_Audio"; break;
			case 0x6C : s = "IEEE_FLOAT"; break;
			case 0x6D : s = "DOLBY_AC3"; break;
			case 0x6E : s = "DOLBY_AC3_SPDIF"; break;
			case 0x6F : s = "RAW_SPORT"; break;
			case 0x70 : s = "SPDIF_TAG_241h"; break;
			case 0x78 : s = "MPEG2Video"; break;
			case 0x79 : s = "ATSC_SI"; break;
			case 0x7A : s = "DVB_SI"; break;
			case 0x7B : s = "DVD_LPCM_AUDIO"; break;
			case 0x7C : s = "MPEG2_PROGRAM"; break;
			case 0x7D : s = "MPEG2_TRANSPORT"; break;
			case 0x7E : s = "MPEG2_SECTIONS"; break;
			case 0x7F : s = "MPEG2_PES"; break;
			case 0x80 : s = "MPEG2_DATA"; break;
			case 0x82 : s = "BDA_MPEG2_TS"; break;
			case 0x8C : s = "NONE"; break;
			case 0x95 : s = "ASF"; break;
			case 0x96 : s = "WM_MPEG2Video"; break;
			case 0x97 : s = "WM_Script"; break;
			case 0x98 : s = "WM_VideoInfo"; break;
			case 0x99 : s = "WM_WaveFormatEx"; break;
			case 0x9A : s = "WM_WebStream"; break;
			case 0x9B : s = "WM_ACELPnet"; break;
			case 0x9C : s = "WM_Base"; break;
			case 0x9D : s = "WM_DRM"; break;
			case 0x9E : s = "WM_MP3"; break;
			case 0x9F : s = "WM_MP43"; break;
			case 0xA0 : s = "WM_MP4S"; break;
			case 0xA1 : s = "WM_M4S2"; break;
			case 0xA2 : s = "WM_P422"; break;
			case 0xA3 : s = "WM_MPEG2_VIDEO"; break;
			case 0xA4 : s = "WM_MSS1"; break;
			case 0xA5 : s = "WM_MSS2"; break;
			case 0xA6 : s = "WM_PCM"; break;
			case 0xA7 : s = "WM_WebStream"; break;
			case 0xA8 : s = "WM_WMAudio_Lossless"; break;
			case 0xA9 : s = "WM_WMAudioV2"; break;
			case 0xAA : s = "WM_WMAudioV7"; break;
			case 0xAB : s = "WM_WMAudioV8"; break;
			case 0xAC : s = "WM_WMAudioV9"; break;
			case 0xAD : s = "WM_WMSP1"; break;
			case 0xAE : s = "WM_WMV1"; break;
			case 0xAF : s = "WM_WMV2"; break;
			case 0xB0 : s = "WM_WMV3"; break;
			case 0xB1 : s = "WM_WMVA"; break;
			case 0xB2 : s = "WM_WMVP"; break;
			case 0xB3 : s = "WM_WVP2"; break;
			case 0xB4 : s = "WMMEDIATYPE_Audio"; break;
			case 0xB5 : s = "WMMEDIATYPE_FileTransfer"; break;
			case 0xB6 : s = "WMMEDIATYPE_Image"; break;
			case 0xB7 : s = "WMMEDIATYPE_Script"; break;
			case 0xB8 : s = "WMMEDIATYPE_Text"; break;
			case 0xB9 : s = "WMMEDIATYPE_Video"; break;
			case 0xBA : s = "WMSCRIPTTYPE_TwoStrings"; break;
			case 0xFA: s = "ogg"; break;
			case 0xFB: s = "theora"; break;
			case 0xFC: s = "vorbis"; break;
			case 0xFF : s = "AAC"; break;
			case 0x100 : s = "mp4a"; break;
			case 0x104 : s = "mp4V"; break;
			case 0x105 : s = "mp4"; break;
			case 0x109 : s = "RV40"; break;
			case 0x10A : s = "XVID"; break;
			case 0x10B : s = "FLV"; break;
			case 0x10E : s = "RA"; break;
			case 0x160 : s = "WMA1"; break;
			case 0x161 : s = "WMA2"; break;
			default :
				s = "Unknown";
		}
		if(subtype > 0xF4240) {
			byte[] buf = new byte[4];
			// The lowest byte becomes the first character, and the bytes are turned into
			// characters with the platform default charset.
			buf[0] = (byte)subtype; buf[1] = (byte)(subtype >> 8); buf[2] = (byte)(subtype >> 16); buf[3] = (byte)(subtype >>> 24);
			s = new String(buf);
		}

		return s;
	}

	/**
	 * True for the audio-related codes in getMediaSubTypeString's table: the 0x64 to 0x70 run plus
	 * the listed single codes, such as 0x50 and 0x55.
	 */
	static boolean isAudioFormat(int mediaSubtype) {
		return ((mediaSubtype >= 0x64 && mediaSubtype <= 0x70) || mediaSubtype == 0xA6 || (mediaSubtype >= 0xA8 && mediaSubtype <= 0xAC) || mediaSubtype == 0xB4 || mediaSubtype == 0xFC || mediaSubtype == 0xFF || mediaSubtype == 0x160 || mediaSubtype == 0x161 || mediaSubtype == 0x50 || mediaSubtype == 0x55);
	}

	/** Retrieve version strings **/
	public static String getVersionInfo() {
		// Getting the DLL version goes through DSFiltergraph, so it needs the native library to be
		// available.
		return "dsj.dll version: "+DSFiltergraph.getDLLVersion()+"\ndsj.jar version: " +jarVersion;
	}

	/**
	 * Get native library version.
	 *
	 * @return version string, parts separated by "_"
	 */
	public static String getDllVersion() {
		return DSFiltergraph.getDLLVersion();
	}

	/**
	 * Get supporting jar version. Format identical to {@link #getDllVersion()}
	 *
	 * @return version string, parts separated by "_"
	 */
	public static String getJarVersion() {
		return jarVersion;
	}

	/**
	 * Combined library version, 16 bit per lib, with patch versions optional.
	 * @return versionCode: upper 16 bit dsj.dll, lower 16 bit dsj.jar<br>
	 *          each as major &lt;&lt; 12 | minor &lt;&lt; 8 | patch
	 */
	public static int getVersionCode() {
		String dll = getDllVersion();
		String cls = getJarVersion();
		String[] parts = dll.split("_");
		// Each version is packed as major<<12 | minor<<8 | patch. For jarVersion "0_8_51": 0<<12 |
		// 8<<8 | 51 = 2048 + 51 = 2099.
		int code = Integer.valueOf(parts[0]) << 12 | Integer.valueOf(parts[1]) << 8 | (parts.length > 2 ? parseVersionPart(parts[2]) : 0 );
		// Moves the DLL code into the upper 16 bits before the jar code is ORed into the lower 16.
		code <<= 16;
		parts = cls.split("_");
		// Non-numeric parts throw NumberFormatException, and fewer than two parts throw
		// ArrayIndexOutOfBoundsException; neither is caught here.
		code |= Integer.valueOf(parts[0]) << 12 | Integer.valueOf(parts[1]) << 8 | (parts.length > 2 ? parseVersionPart(parts[2]) : 0 );
		return code;
	}

	/**
	 * A two-character patch is used as given, and any other length is multiplied by ten: "51"
	 * gives 51, while "5" gives 50.
	 */
	private static int parseVersionPart(String s) {
		if(s.length() == 2) return Integer.valueOf(s);
		int part = Integer.valueOf(s);
		return part * 10;
	}

	/**
	 * Dispatches to the first graph with a matching ID and stops there; exceptions from the graph
	 * are swallowed so they never reach the native caller.
	 */
	static void nativeCallback(long owner, int[] args) {
		for (int i = 0; i < graphs.size(); i++) {
			DSFiltergraph fg = ((DSFiltergraph) graphs.get(i));
			if (fg.getID() == owner) {
				try {
					fg.nativeCallback(args);
				} catch (Exception e) {
				}
				return;
			}
		}
	}

	static void nativeLog(long owner, String text, int len, boolean close) {
		// Owner 0 gives no prefix, owner -1 gives "dll - ", and any other value gives "dll <owner>
		// - ".
		String id = owner == 0 ? "" : owner != -1 ? "dll " + owner + " - " : "dll - ";
		// When len is not -1, it is appended after a comma; the newline for close is added only
		// when len is -1.
		DSJUtils.log(-1, id + text + (len != -1 ? ", " + len : "" + (close ? "\n" : "")));
	}

	/**
	 * Load a preference stored in the XML setup.
	 *
	 * @param key name of the preference
	 */
	public static String getXMLPreference(String key){
		// Delegates directly, so the special keys handled by getJavaPreference ("JNI_bug" and
		// "class&key") apply here too.
		return getJavaPreference(key);
	}

	/**
	 * Stores a preference in the XML setup and saves it.
	 * @param appKey preference name; a path separated by slashes ("/") addresses nested elements
	 *
	 * @param val if val is null, the preference is removed from the XML setup
	 */
	public static void storePreference(String appKey, String val) {
		try{
			// Only the first <preferences> element is used; a missing setup or element throws and
			// is swallowed by the catch below.
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList nn = preferences.getElementsByTagName("preference");
			Element p = null;
			// A key such as "a/b/c" walks nested elements a and b, then looks for a node whose
			// name attribute is "c"; a key without a slash works on direct <preference> entries.
			String[] keys = appKey.split("/");
			if(keys.length > 1) {
				NodeList ni = nn;
				Element el = null;
				String nodeName = "";
				int depth = 0;
				// Each pass tries to go one level deeper by finding a node that contains an
				// element named after the current key part.
				while(depth < keys.length - 1) {
					int start = depth;
					for(int n = 0; n<ni.getLength(); n++) {
						try {
							if(((Element)ni.item(n)).getElementsByTagName(keys[depth]).getLength() > 0)  {
								el = (Element)ni.item(n);
								nodeName = keys[depth];
								ni = el.getElementsByTagName(keys[depth]);
								depth++;
								// When the next level does not exist yet, a parent and child pair
								// is created so the walk can continue.
								if(depth > 0 && depth < keys.length - 1) {
									if(ni == null || ni.getLength() == 0) {
										Element parent = XMLUtils.createElement(el, keys[depth - 1], -1);
										XMLUtils.createElement(parent, keys[depth], -1);
										ni = parent.getElementsByTagName(keys[depth]);
										el = (Element)ni.item(0);
										nodeName = keys[depth];
										depth++;
									}
								}
							} 
						} catch(Exception e) {
							
						}
					}
					// no element matched on this level
					if(depth == start) break;
				}
				// At the deepest level reached, the entry is looked up by its name attribute,
				// ignoring case.
				for(int n = 0; n<ni.getLength(); n++) {
					if(((Element)ni.item(n)).getAttribute("name").equalsIgnoreCase(keys[keys.length - 1])) {
						p = (Element)ni.item(n);
						break;
					}
				}
				if(p == null)  {
					p = XMLUtils.createElement(el, nodeName, -1);
					p.setAttribute("name", keys[keys.length - 1]);
				}
			} else {
				// With duplicate names, the last matching entry wins because the loop does not
				// break.
				for(int i = 0; i<nn.getLength(); i++){
					if(((Element)nn.item(i)).getAttribute("name").equalsIgnoreCase(appKey)){
						p = (Element)nn.item(i);
					}
				}
				if(p == null)  {
					p = XMLUtils.createElement(preferences, "preference", -1);
					p.setAttribute("name", appKey);
				}
			} 
			// A null value removes the entry instead of setting it.
			if( val  != null)  p.setAttribute("value", val);
			else p.getParentNode().removeChild(p);
			// The save is followed by a reload from setupPath, so xmlSetup reflects what was
			// written to disk.
			saveSetup(xmlSetup);	
			xmlSetup = XMLUtils.getXMLSetup(setupPath);
		} catch (Exception e) {

		}
	}

	/**
	 * Lookups are case-insensitive and return "unknown" when the setup or key is missing;
	 * synchronized keeps concurrent readers off the shared document.
	 */
	static synchronized String getJavaPreference(String appKey){
		// "JNI_bug" is computed from java.version: "1.5.0_09" gives the digit 5 and update 9, so
		// the result is "1"; any other digit, or an update of 10 or more, gives "0".
		if(appKey.equalsIgnoreCase("JNI_bug")){
			try {
				String version = System.getProperty("java.version");
				int majVersion = new Integer(version.substring(version.indexOf(".")+1, version.indexOf(".")+2)).intValue();
				if(majVersion != 5) {
					return "0";
				}
				// A 1.5 version without "_" falls through to the normal XML lookup below.
				if(version.indexOf("_")>0){
					int subversion = new Integer(version.substring(version.indexOf("_")+1, version.length())).intValue();
					if(subversion >= 10){
						return "0";
					}
					return "1";
				}
			} catch (Exception e) {
			}
		}
		// A "class&key" form looks up a preference under the container node named by the text
		// before "&".
		if(appKey.indexOf("&") > 0) {
			try{
				String classKey = appKey.substring(0, appKey.indexOf("&"));
				String elementKey = appKey.substring(appKey.indexOf("&") + 1);
				Element classEl = (Element)getClassNode(classKey, xmlSetup);
				NodeList nl = classEl.getElementsByTagName("preference");
				for(int i = 0; i < nl.getLength(); i++){
					if(((Element)nl.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(elementKey.toLowerCase()))
						return ((Element)nl.item(i)).getAttribute("value");
				}
			} catch(Exception e) {}
			return "unknown";
		}
		try{
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList nl = preferences.getElementsByTagName("preference");
			for(int i = 0; i < nl.getLength(); i++){
				if(((Element)nl.item(i)).getAttribute("name").toLowerCase().equalsIgnoreCase(appKey.toLowerCase())) {
					String val = ((Element)nl.item(i)).getAttribute("value");
					try {
						// Hex values are converted to decimal text: "0x1F" becomes "31";
						// unparsable hex gives "0".
						if(val.indexOf("0x") == 0) val = String.valueOf(Integer.parseInt(val.substring(2), 16));
						return val;
					}catch(Exception e) {
						return "0";
					}
				}
			}
		} catch (Exception e){
		}
		return "unknown";
	}

	/**
	 * Finds the <preference> named appKey, then its child elements tagged appKey whose name
	 * attribute equals subKey; returns "unknown" otherwise.
	 */
	static synchronized String getJavaSubPreference(String appKey, String subKey){
		try{
			// For protocol lookups only the scheme is kept: "rtsp:..." is reduced to "rtsp".
			if(appKey.equalsIgnoreCase("protocol") && subKey.indexOf(":") > 0) {
				subKey = subKey.substring(0, subKey.indexOf(":"));
			}
			Element preferences = (Element)xmlSetup.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList preference = preferences.getElementsByTagName("preference");
			for(int i = 0; i < preference.getLength(); i++){
				if(((Element)preference.item(i)).getAttribute("name").equalsIgnoreCase(appKey)) {
					NodeList nl = ((Element)preference.item(i)).getElementsByTagName(appKey);
					for(int k = 0; k < nl.getLength(); k++){
						if(((Element)nl.item(k)).getAttribute("name").equalsIgnoreCase(subKey))
							return ((Element)nl.item(k)).getAttribute("value");
					}
				}
			}
		} catch (Exception e){

		}
		return "unknown";
	}


	/**
	 * Returns the name attribute of the element that XMLUtils.getElementByName finds for base
	 * under the class node; any failure, including a null result, gives "none".
	 */
	static synchronized String getJavaClassPreference(String appKey, String base){
		try{
			Node classEl = getClassNode(appKey, xmlSetup);
			Element element = XMLUtils.getElementByName(classEl, base, null, false);
			return element.getAttribute("name");
		} catch (Exception e){
		}
		return "none";
	}


	public static Document getXMLSetup(){
		return xmlSetup;
	}

	static void saveSetup() {
		saveSetup(xmlSetup);
	}

	/**
	 * Clearing xmlChanged after saving keeps the shutdown hook from writing the same document
	 * again.
	 */
	static void saveSetup(Document doc) {
		XMLUtils.saveDocument(doc, setupPath);	
		xmlChanged = false;
	}

	public static Node getClassNode(String appClass, Document doc) {
		Element docEl = doc.getDocumentElement();
		return XMLUtils.getContainerNode(docEl, appClass, false);
	}

	/**
	 * Adds a device entry for the filter to the given container node, unless it is already there,
	 * and saves the document.
	 */
	static void markCustomFilter(DSFilterInfo filterInfo, String container, Document doc) {
		// Checks first without creating anything; the second getElementByName call is the one that
		// creates the element, and the save only happens when a new entry was added.
		try {
			Node containerNode = XMLUtils.getContainerNode(doc.getDocumentElement(), container, false);
			if (XMLUtils.getElementByName(containerNode, "device", filterInfo.name.trim(), false) != null) {
				return;
			}
			Element device = XMLUtils.getElementByName(containerNode, "device", filterInfo.name.trim(), true);
			device.setAttribute("name", filterInfo.name.trim());
			saveSetup(doc);
		} catch (Exception e) {
		}
	}

	public static void setSetupPath(String path){
		// A path not containing "dsj.xml" is treated as a directory: "conf" becomes
		// "conf<sep>dsj.xml", and "conf<sep>" becomes "conf<sep>dsj.xml".
		if(path.indexOf("dsj.xml")<0){
			if(path.lastIndexOf(File.separator)!= path.length()-1)
				path+=File.separator+"dsj.xml";
			else
				path+="dsj.xml";
		}
		setupPath = path;
	}

	public static String getSetupPath(){
		try {
			// The absolute path is returned only when the configured file exists; otherwise the
			// result points into user.home whatever setupPath holds.
			if(new File(setupPath).exists()) return new File(setupPath).getAbsolutePath();
		}catch(Exception e){}
		return System.getProperty("user.home") + File.separator + "dsj.xml";
	}

	public static void setDLLPath(String path) {
		dllPath = path;
	}



	/**
	 * Returns the level last passed to {@link #setDebugLevel(int)}, after capping.
	 */
	static int getRequestedDebugLevel() {
		return requestedDebugLevel;
	}

	static int getDebugLevelSetting() {
		return requestedDebugLevel;
	}

	/**
	 * Gets the current debug level, the lower three bits of the level set.
	 *
	 * @return the current debug level
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Sets the debug level on the native side.
	 *
	 * <b>Note: unregistered DLLs are limited to level 3, registration level 1 to level 5.</b>
	 * @param check the requested debug level
	 */
	public static void setDebugLevel(int check) {
		// The cap depends on registration: 0 allows at most 3, 1 allows at most 5, and any other
		// value is uncapped. With registration 0, a request for 7 is stored as 3.
		if(registration == 0){
			check = Math.min(check, 3);
		}else if(registration == 1){
			check = Math.min(check, 5);
		}
		requestedDebugLevel = check;
		// Only the low three bits are kept: a request of 12 with no cap gives debugLevel 12 & 7 =
		// 4, while the native side still receives 12.
		debugLevel = check & 0x07;
		loadDLL();
		nativeSetDebugLevel(check);
	}

	public static void setLogStream(PrintStream stream) {
		DSJUtils.a(stream);
	}

	public static void setLogFile(File f){
		DSJUtils.a(f);
	}
	
	/**
	 * First digit of the os.version system property, cached after the first call.
	 */
	static int osMajorVersion() {
		// Only the first character of os.version is parsed: "6.1" gives 6.
		if (osMajorVersion < 0) {
			osMajorVersion = Integer.parseInt(System.getProperty("os.version").substring(0, 1));
		}
		return osMajorVersion;
	}
	
	/**
	 * Runs at JVM exit. It saves pending setup changes, calls f() on every registered graph,
	 * restores the ffdshow setting if it was forced, and stops the scheduler thread.
	 */
	private static final class ShutdownHook extends Thread {

		private ShutdownHook() {
		}

		public final void run() {
			if (xmlChanged) DSEnvironment.saveSetup(xmlSetup);
			// Each graph is removed before f() runs, so an unregisterGraph triggered from inside
			// it finds nothing left to remove, and a failure on one graph is logged while the loop
			// goes on.
			if (graphs.size() > 0) try {
				while (graphs.size() > 0) {
					try {
						((DSFiltergraph) graphs.remove(0)).f();
					} catch (Exception e) {
						DSJUtils.logln(1, "hook: " + e.toString());
					}
				}
			} catch (Exception e) {
			}
			if (libfaadForced) forceLibFaad(true);
			if (scheduler != null) scheduler.cancel();
		}
	}


	/**
	 * A positive period schedules at a fixed rate, with a negative delay clamped to 0; otherwise
	 * the task runs once after delay, which Timer requires to be non-negative.
	 */
	public static void schedule(TimerTask tt, int delay, int period) {
		if (scheduler == null) scheduler = new Timer();
		try{
			if (period > 0)	scheduler.scheduleAtFixedRate(tt, delay >= 0 ? delay : 0, period);
			else scheduler.schedule(tt, delay);
		}catch(IllegalStateException e){
			// A cancelled Timer rejects new tasks with IllegalStateException, so it is dropped and
			// the call is retried with a fresh Timer.
			scheduler = null;
			schedule(tt, delay, period);
		}
	}
	
	/**
	 * Returns true only when it has just changed the ffdshow_audio "aac" value from 19 to 0x08. A
	 * later call with reset true writes 0x13, which is 19, back; that call returns false.
	 */
	static boolean forceLibFaad(boolean reset) {
		try {
			// A non-zero result from isSubKeyAccessible means the key cannot be used, and nothing
			// is changed.
			if (Registry.isSubKeyAccessible(1, "SOFTWARE\\GNU\\ffdshow_audio", "aac") != 0) return false;
			if (Registry.getSubKeyValue_Int(1, "SOFTWARE\\GNU\\ffdshow_audio", "aac") == 19 && !reset) {
				DSJUtils.logln(6, "ffdshow_audio, set to RealAAC, forcing libfaad");
				Registry.setSubKeyValue_Int(1, "SOFTWARE\\GNU\\ffdshow_audio", "aac", 0x08);
				return true;
			} else {
				if (reset) {
					DSJUtils.logln(6, "ffdshow_audio, reseting RealAAC");
					Registry.setSubKeyValue_Int(1, "SOFTWARE\\GNU\\ffdshow_audio", "aac", 0x13);
				}
			}
		} catch (Exception e) {
			DSJUtils.logln(6, "error forcing libfaad");
			return false;
		}
		return false;
	}

	static Color getDefaultGraphBackground(){
		return backgroundColor;
	}
	

	public static void setDefaultGraphBackground(Color defBGCol){
		backgroundColor = defBGCol;
	}

	/**
	 * Reads the private "classes" field declared on java.lang.ClassLoader through reflection and
	 * expects it to hold a Vector. A missing field throws NoSuchFieldException, which the callers
	 * catch.
	 */
	private static Iterator getLoadedClasses(ClassLoader cl) throws IllegalAccessException, NoSuchFieldException {
		Class clLoader = cl.getClass();
		// Climbs the superclass chain because getDeclaredField only sees fields declared directly
		// on the given class.
		while (clLoader != (classLoaderClass == null ? (classLoaderClass = DSEnvironment.classForName("java.lang.ClassLoader")) : classLoaderClass)) {
			clLoader = clLoader.getSuperclass();
		}
		Field f = clLoader.getDeclaredField("classes");
		f.setAccessible(true);
		Vector classes = (Vector) f.get(cl);
		return classes.iterator();
	}
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError,
			// with the original kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
