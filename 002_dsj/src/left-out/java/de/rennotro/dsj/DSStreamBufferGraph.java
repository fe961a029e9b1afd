/*
 * Builds and drives a DirectShow stream buffer graph on a StreamBufferSource. Each constructor
 * checks the OS name and runs initialize to create and set up the native graph, then does startup
 * for the source type before finishSetup. The native handle held in nativeGraph is passed to every
 * later native call, and releaseDevices sets it to -1 after freeing the capture devices registered
 * during initialize. Content time, recording and transport calls map to native parameter ids or
 * transport modes, and negative results become a DSJException. Static helpers list candidate
 * source devices, create sources by context number and load the native library.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A DSFiltergraph running on a stream buffer source.
 */
public class DSStreamBufferGraph extends DSFiltergraph {
	/**
	 * Set once in initialize. Its getType() value picks the startup path: 1 is cast to the BDA
	 * source, and 0 gets the time updater. For a StreamBufferCaptureSource, its first two device
	 * infos are registered here and released later.
	 */
	private StreamBufferSource source;
	/**
	 * Native graph handle returned by initInstance(5); it is set to -1 after releaseDevices.
	 */
	private long nativeGraph;
	/**
	 * First file name accepted by setCaptureFile; later calls don't replace it.
	 */
	private String captureFile;
	
	public DSStreamBufferGraph(int flags, StreamBufferSource source, PropertyChangeListener listener) throws DSJException {		
		// The check is a substring match on os.name for "XP", "Vista" or "windows 7", or Windows
		// version 6.2 and later. Any other name throws.
		if(System.getProperty("os.name").indexOf("XP")<0 && System.getProperty("os.name").indexOf("Vista")<0 && 
				System.getProperty("os.name").toLowerCase().indexOf("windows 7")<0 && !isNewerWindows())
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
		if(listener!=null) addPropertyChangeListener(listener);
		// For a source of type 1, flag 0x40000 is added before initialize turns the flags into
		// graph parameters.
		if(source.getType()==1) flags |= 0x40000;
		initialize(flags, source, null, null);
		// The BDA source reloads its last channel, then the graph is stopped, given 500 ms, and
		// set back to rate 1.0.
		if(source.getType()==1) {
			StreamBufferBDASource.class.cast(source).loadLastChannel();
			stop();
			try {
				Thread.currentThread().sleep(500);
			} catch (Exception e) {
			}
			setRate(1.0f);
		}else if (source.getType()==0) {
			startTimeUpdater();//currently only a win7 fix
		}
		finishSetup();
	}
	
	/**
	 * Allows to set the video and/or audio decoder filter.
	 * @throws DSJException
	 */
	public DSStreamBufferGraph(int flags, StreamBufferSource source, DSFilterInfo video, DSFilterInfo audio, 
			PropertyChangeListener listener) throws DSJException {		
		if(System.getProperty("os.name").indexOf("XP")<0 && System.getProperty("os.name").indexOf("Vista")<0 &&
				System.getProperty("os.name").toLowerCase().indexOf("windows 7")<0 && !isNewerWindows())
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
		if(listener!=null) addPropertyChangeListener(listener);
		if(source.getType()==1) flags |= 0x40000;
		initialize(flags, source, video, audio);
		if(source.getType()==1) {
			StreamBufferBDASource.class.cast(source).loadLastChannel();
			stop();
			try {
				Thread.currentThread().sleep(500);
			} catch (Exception e) {
			}
			setRate(1.0f);
		}else if (source.getType()==0) {
			startTimeUpdater();//currently only a win7 fix
		}
		finishSetup();
	}

	private void initialize(int flags, StreamBufferSource source, DSFilterInfo video, DSFilterInfo audio) throws DSJException {
		this.source = source;
		// Both the first and the second device info must register. A busy device throws, while any
		// other exception, such as fewer than two infos, is swallowed and setup continues.
		if(this.source instanceof StreamBufferCaptureSource)
			try {
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[0].getPath())) {
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+this.source.getDeviceInfos()[0].getName(), -200);
				}
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[1].getPath())) {
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+this.source.getDeviceInfos()[1].getName(), -200);
				}
			} catch (DSJException e) {
				throw e;
			} catch (Exception e) {
			}
		type = 5;
		int sbParam = processFlags(flags);
		graphFlags = sbParam;
		// A missing decoder is looked up from the mpegdecoder or audiodecoder name in this class's
		// config node. If that lookup fails in any way, that stream is not rendered.
		if(video==null || audio==null) {
			Node classNode = DSEnvironment.getClassNode("DSStreamBufferGraph", configRoot);
			if(video==null) try {
				video = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "mpegdecoder", null, false).getAttribute("name"));
			}catch (Exception e) {
				video = DSFilterInfo.doNotRender();
			}
			if(audio==null) try {
				audio = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(classNode, "audiodecoder", null, false).getAttribute("name"));
			}catch (Exception e) {
				audio = DSFilterInfo.doNotRender();
			}
		}
		try {
			// The handle also becomes the graph's name.
			nativeGraph = this.initInstance(5);
			setName(String.valueOf(nativeGraph));

			this.initializeGraph(nativeGraph, DSEnvironment.getRequestedDebugLevel());
			setupResult = setupStreamBufferGraph(nativeGraph, sbParam, this.source, this.source.getSrcFlags(), video, audio, this.source.getSrcParameters());
			
			// The source is told the native device pointer before the profile is locked. A
			// negative lockProfile result replaces setupResult, so the check below throws.
			long baseId = getNativeDevicePointer(nativeGraph, 0);
			this.source.notifySource(this, baseId);
			int action = lockProfile(nativeGraph, "none");
			if(action<0) setupResult = action;
		} catch (Exception arg0) {
			setupFailed = true;
			if(DSEnvironment.getDebugLevel()>0) arg0.printStackTrace();
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		// Error codes below -1000 are shown in HRESULT hex form, and other codes in decimal.
		if(setupResult<0) {
			setupFailed = true;
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: "+(setupResult<-1000 ? DSJException.hresultToHexString(setupResult) : String.valueOf(setupResult)), setupResult);
		}
		// Result bit 2 turns audio delivery off and flips bit 2 of graphFlags through the XOR. Bit
		// 8 also turns audio off and posts event -15/12.
		if((setupResult&2)!=0) {
			deliverAudio = false;
			graphFlags = sbParam^2;
		}
		if((setupResult&8)!=0) {
			deliverAudio = false;
			postEvent(-15, 12);
		}
		
		if(deliverAudio) {
			try {
				audioStream = new DSAudioStream();
			} catch (Exception e) {
				deliverAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			} 
		}
		// A result of exactly 1 (full stream) and minimalSetup both skip buffer and display setup
		// and register the graph at once.
		if(setupResult==1) {
			fullStream = true;
			updateInterval = 400;
			frameOffset = 0;
			getMovieInfo(nativeGraph, movieInfo);
			registerGraph(nativeGraph);
			graphActive = true;
			return;
		}else if(minimalSetup) {
			getMovieInfo(nativeGraph, movieInfo);
			registerGraph(nativeGraph);
			graphActive = true;
			return;
		}
		// Without a Java frame buffer there is no need to wait. Otherwise the loop below polls
		// every 100 ms, with no time limit, until the native buffer size is non-zero, and only
		// then allocates buffers and extras.
		if(nativeRendering || headless || noFrameBuffer) {
			setupBuffers();
			getMovieInfo(nativeGraph, movieInfo);
			setupDisplay();
			registerGraph(nativeGraph);
			graphActive = true;
		}else {
			try {
				while(getBufferSize(nativeGraph)==0)Thread.currentThread().sleep(100);
			} catch (Exception e) {}
			setupBuffers();
			getMovieInfo(nativeGraph, movieInfo);
			setupDisplay();
			registerGraph(nativeGraph);
			graphActive = true;
			if(overlayRequested || grabRequested || scaleRequested) setupExtras();
		}
	}
	
	private void startTimeUpdater() {
		// On OS version 7 and above, a background thread sets the time to 20000 twice, one second
		// apart, and counts its passes in timeCount.
		if(DSEnvironment.getOSVersion()<7) return;
		Runnable runner = new Runnable() {
			public final void run() {
				while(timeCount<2) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (Exception e) {}
					setTimeValue(20000);
					timeCount++;
				}
			}

		};
		Thread t = new Thread(runner);
		t.start();
	}
	/**
	 * Counts the time updater's passes; the loop stops when it reaches 2.
	 */
	private int timeCount;

	@Override
	final void releaseDevices() {
		// Each unregister has its own catch, so a failure on the first device still lets the
		// second be attempted and the handle be cleared.
		if(source instanceof StreamBufferCaptureSource) {
			try {
				DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath());
			} catch (Exception e) {
			}
			try {
				DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[1].getPath());
			} catch (Exception e) {
			}
		}
		nativeGraph = -1;
	}
	
	@Override
	final long getGraphHandle() {
		return nativeGraph;
	}
	
	public int getContentStart() {
		// Parameter id 1 is the content start; a negative value is a native error code.
		int i = nativeGetParameter(nativeGraph, 1, 0);
		if(i<0) throw new DSJException("Failed to get content start: "+DSJException.hresultToHexString(i), i);
		return i;
	}
	
	public int getContentEnd() {
		int i = nativeGetParameter(nativeGraph, 2, 0);
		if(i<0) throw new DSJException("Failed to get content end: "+DSJException.hresultToHexString(i), i);
		return i;
	}

	public int getContentDuration() {
		int i = nativeGetParameter(nativeGraph, 3, 0);
		if(i<0) throw new DSJException("Failed to get duration: "+DSJException.hresultToHexString(i), i);
		return i;
	}

	public int getContentTime() {
		// Gives playback time relative to the content start from parameter id 1. For example, time
		// 15000 with start 5000 gives 10000.
		return getTime()-nativeGetParameter(nativeGraph, 1, 0);
	}
	
	/**
	 * Sets the time of the stream buffer graph.
	 * @param time
	 */
	@Override
	public void setTimeValue(int time) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		if(time<0) throw new DSJException("Invalid time", -39);
		nativeSetTime(nativeGraph, time);
	}

	public void setCaptureFile(String fname) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// The extension check is a case-insensitive substring match, so any name containing
		// .dvr-ms passes. An existing file with that name is deleted first, and failures there are
		// ignored.
		if(fname.toLowerCase().indexOf(".dvr-ms")<0) throw new DSJException("Only dvr-ms filetype allowed here", -39);
		try {
			File f = new File(fname);
			if(f.exists()) f.delete();
		}catch (Exception e) {}
		int i = setupRecorder(nativeGraph, fname);
		if(i<0) throw new DSJException("SBE: failed to set capture file "+DSJException.hresultToHexString(i), i);
		if(captureFile==null) captureFile = fname;
	}
	
	public String getCaptureFile() {
		return captureFile;
	}

	/**
	 * For SBE source only.
	 */
	public void record() throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Transport mode 64, with parameter slot 4 set to 8, starts recording. Event -1/35 is
		// posted only after the native call succeeds.
		transportMode = 64;
		transportParams[4] = 8;
		int i = handleMovieTransport(nativeGraph, transportParams, transportMode);
		if(i<0) throw new DSJException("SBE: record error", i);
		postEvent(-1, 35);
	}
	
	/**
	 * Starts a recording referenced to the current time.
	 * @param pre passed as first transport parameter
	 * @param post passed as second transport parameter
	 * @throws DSJException if graph is not active or recording fails.
	 */
	public void referenceRecord(int pre, int post) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// pre and post go into transport slots 0 and 1 under mode 0x100; the other slots keep
		// whatever earlier calls left there.
		transportMode = 0x100;
		transportParams[0] = pre;
		transportParams[1] = post;
		int i = handleMovieTransport(nativeGraph, transportParams, transportMode);
		if(i<0) throw new DSJException("SBE record error: "+DSJException.hresultToHexString(i), i);
		postEvent(-1, 35);
	}
	
	@Override
	public int getState() {
		// Parameter id 0 holds the state. Unlike the content getters, a negative value is returned
		// as is.
		return nativeGetParameter(nativeGraph, 0, 0);
	}
	
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int source, boolean checkFormat) {
		DSFilterInfo[][] sources = null;
		// For source 0, a video device in row 0 is kept when checkFormat is false, when its type
		// is 2 or 3, or when isCaptureCompatible accepts it; row 0 stays null if none qualify.
		// Audio devices in row 1 are copied only when checkFormat is false. An exception is
		// printed, and whatever was built so far is returned. Source 1 lists filters of category
		// 23, and any other value gives null.
		switch (source) {
		case 0 :
			try {
				DSFilterInfo[][] vcDevice = DSCapture.queryDevices(1);
				Vector v = new Vector();
				for(int i=0; i<vcDevice[0].length; i++) {
					if(!checkFormat || vcDevice[0][i].type==2 || vcDevice[0][i].type==3) {
						v.add(vcDevice[0][i]);
					}else if(isCaptureCompatible(vcDevice[0][i])) {//check formats of the downstream pins
						v.add(vcDevice[0][i]);
					}
				}
			sources = new DSFilterInfo[2][];
			if(v.size()>0) {
				sources[0] = new DSFilterInfo[v.size()];
				v.toArray(sources[0]);
				v.removeAllElements();
			}
			
			if(!checkFormat && vcDevice[1].length>0) {
				sources[1] = new DSFilterInfo[vcDevice[1].length];
				System.arraycopy(vcDevice[1], 0, sources[1], 0, vcDevice[1].length);
			}
			}catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1 :
			sources = new DSFilterInfo[1][];
			sources[0] = DSEnvironment.getFilters(23);
			break;
		}
		return sources;
	}
	
	private static boolean isCaptureCompatible(DSFilterInfo source) {
		try {
			DSFilterInfo.DSPinInfo[] pi = source.getDownstreamPins();
			if(pi==null) return false;
			for(int i=0; i<pi.length; i++) {
				// A pin named 656, or any format with major type 2 and one of the listed subtypes,
				// is enough to return true. A null pin list or an exception gives false.
				if(pi[i].getName().equalsIgnoreCase("656")) return true;
				DSMediaType[] mt = pi[i].getFormats();
				for(int j=0; j<mt.length; j++) {
					if(mt[j].getMajorType()==2 &&
							(mt[j].getSubType()==60	|| 
							 mt[j].getSubType()==124	 					||
							 mt[j].getSubType()==120			||	
							 mt[j].getSubType()==125 		||	
							 mt[j].getSubType()==127)) return true;
		  }
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		
		return false;
	}
	
	/**
	 * Creates a stream buffer source for the given context.
	 */
	public static StreamBufferSource createSource(int contextIdentifier, DSFilterInfo sourceName, int cd) {
		StreamBufferSource sbs = null;
		// Context 0 makes a capture source, 1 a BDA source that also takes cd, and 2 a file
		// source; any other value returns null.
		if(contextIdentifier==0)sbs =  new StreamBufferCaptureSource(sourceName);
		else if(contextIdentifier==1)sbs =  new StreamBufferBDASource(sourceName, cd);
		else if(contextIdentifier==2)sbs =  new StreamBufferFileSource(sourceName);
		return sbs;
	}
	
	public static StreamBufferSource createNonStandardSource(int contextIdentifier, DSFilterInfo video, DSFilterInfo audio, int cd) {
		StreamBufferSource sbs = null;
		// Only context 0 is handled; any other value returns null.
		if(contextIdentifier==0) sbs =  new StreamBufferCaptureSource(video, audio, cd);
		return sbs;
	}

	public void controlSourceGraph(int[] params) {
		// The params are passed with transport mode 0x200, and the native result is discarded.
		handleMovieTransport(nativeGraph, params, 0x200);
	}

	//---- stream buffer specific native methods
	native int setupStreamBufferGraph(long graph, int flags, StreamBufferSource source, int srcFlags, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, int[] srcParams);
	
	native int setupRecorder(long graph, String file);
	
	native int lockProfile(long graph, String action);
	
	public static void setupEnvironment(String dllPath, int debugLevel, int mps) { 
		// The library is loaded first so that the native setup call below can link.
		DSEnvironment.loadDLL();
		nativeSetupEnvironment(dllPath, debugLevel, mps);
	}
	static native void nativeSetupEnvironment(String dllPath, int debugLevel, int mps);
	
	private static boolean isNewerWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		// os.version is split on dots. For example, "6.2" gives major 6 and minor 2, and "10.0"
		// gives major 10, so both return true. "6.1" returns false, and a non-numeric part also
		// returns false.
		String[] v = System.getProperty("os.version", "0").split("\\.");
		try {
			int major = Integer.parseInt(v[0]);
			int minor = v.length>1 ? Integer.parseInt(v[1]) : 0;
			return os.startsWith("windows") && (major>6 || (major==6 && minor>=2));
		} catch(NumberFormatException e) {
			return false;
		}
	}
}
