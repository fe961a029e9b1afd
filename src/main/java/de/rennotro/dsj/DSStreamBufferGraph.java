/*
 * Builds a native stream-buffer graph over a capture, BDA tuner or file source, and exposes
 * seeking, content range queries and dvr-ms recording on it. Each constructor checks the Windows
 * version, registers the listener and calls initGraph, which picks default decoders, creates the
 * native graph, reads the returned display mode and starts the graph on the path that mode and the
 * rendering flags select. All later calls go through the nativeGraph handle that initGraph stores,
 * so they need a successfully built graph; most public calls also require the active flag that
 * initGraph sets. Static helpers list usable source devices and create the matching source
 * objects.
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

public class DSStreamBufferGraph extends DSFiltergraph {
	
	private StreamBufferSource source;
	/**
	 * Native handle from initInstance, passed to every native call; clearHandle sets it to -1.
	 */
	private long nativeGraph;
	/**
	 * Holds only the first path passed to setCaptureFile; later paths are used but not stored.
	 */
	private String captureFile;
	
	/**
	 * Creates a stream buffer graph for the given source.
	 * @param flags same flags as for regular graph 
	 * @param source source to render
	 * @param l PropertyChangeEvents notifying of video and audio events and errors or null
	 * @throws DSJException
	 */
	public DSStreamBufferGraph(int flags, StreamBufferSource source, PropertyChangeListener l) throws DSJException {
		// Only os.name strings containing XP, Vista or Windows 7, or Windows version 6.2 and later,
		// are accepted; any other Windows release is rejected.
		if(System.getProperty("os.name").indexOf("XP")<0 &&
				System.getProperty("os.name").indexOf("Vista")<0 && 
				System.getProperty("os.name").toLowerCase().indexOf("windows 7")<0 &&
				!isNewerWindows())
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", DSJException.E_UNKNOWN);
		
		if(l!=null)
			addPropertyChangeListener(l);
		// BDA sources get the extra flag 0x40000 before the native graph is set up.
		if(source.getType()==StreamBufferSource.SB_SRC_BDA)
			flags |= 0x40000;
		initGraph(flags, source, null, null);
		// After setup a BDA source restores its last channel, then the graph is stopped, given 500
		// ms and set back to rate 1.0.
		if(source.getType()==StreamBufferSource.SB_SRC_BDA) {
			((StreamBufferBDASource)source).loadLastChannel();
			stop();
			try {
				Thread.currentThread().sleep(500);
			} catch(Exception e) {}
			setRate(1.0f);
		} else if(source.getType()==StreamBufferSource.SB_SRC_CAPTURE) {
			releaseComObjects();
		}
		// The event thread starts only after the graph is fully built, so a failed setup never
		// leaves one running.
		startEventThread();
	}
	
	/**
	 * 
	 * @param flags same flags as for regular graph
	 * @param source source to render
	 * @param videoRenderer video filter to use or null for the configured default
	 * @param audioRenderer audio filter to use or null for the configured default
	 * @param l PropertyChangeEvents listener or null
	 * @throws DSJException
	 */
	public DSStreamBufferGraph(int flags, StreamBufferSource source, 
			DSFilterInfo videoRenderer, DSFilterInfo audioRenderer, PropertyChangeListener l) throws DSJException {
		if(System.getProperty("os.name").indexOf("XP")<0 &&
				System.getProperty("os.name").indexOf("Vista")<0 && 
				System.getProperty("os.name").toLowerCase().indexOf("windows 7")<0 &&
				!isNewerWindows())
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", DSJException.E_UNKNOWN);
		
		if(l!=null)
			addPropertyChangeListener(l);
		if(source.getType()==StreamBufferSource.SB_SRC_BDA)
			flags |= 0x40000;
		// Same sequence as the other constructor; a null renderer here falls back to the
		// configured decoder inside initGraph.
		initGraph(flags, source, videoRenderer, audioRenderer);
		if(source.getType()==StreamBufferSource.SB_SRC_BDA) {
			((StreamBufferBDASource)source).loadLastChannel();
			stop();
			try {
				Thread.currentThread().sleep(500);
			} catch(Exception e) {}
			setRate(1.0f);
		} else if(source.getType()==StreamBufferSource.SB_SRC_CAPTURE) {
			releaseComObjects();
		}
		startEventThread();
	}
	
	private void initGraph(int flags, StreamBufferSource source, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer) throws DSJException {
		this.source = source;
		
		// register the usage of the capture devices
		if(this.source instanceof StreamBufferCaptureSource) {
			// A busy device stops construction; other failures here are swallowed.
			try {
				// Both the video device at index 0 and the audio device at index 1 are registered;
				// a busy device aborts construction, while any other exception, such as a missing
				// second device, is ignored.
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[0].getPath()))
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+
							this.source.getDeviceInfos()[0].getName(), DSJException.E_DEVICE_BUSY);
				if(!DSEnvironment.registerDeviceUse(this.source.getDeviceInfos()[1].getPath()))
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+
							this.source.getDeviceInfos()[1].getName(), DSJException.E_DEVICE_BUSY);
			} catch (DSJException e) {
				throw e;
			} catch (Exception e) {}
		}

		type = 5;
		
		flags = applyFlags(flags);
		outFlags = flags;
		
		// default decoders from the class configuration
		if(videoRenderer==null || audioRenderer==null) {
			// Decoder names come from the mpegdecoder and audiodecoder elements of this class's
			// configuration node; any lookup failure means that stream is not rendered.
			Node n = DSEnvironment.getClassNode("DSStreamBufferGraph", xmlSetup);
			
			if(videoRenderer==null)
				try {
					videoRenderer = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name"));
				} catch (Exception e1) {
					videoRenderer = DSFilterInfo.doNotRender();
				}
			
			if(audioRenderer==null)
				try {
					audioRenderer = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name"));
				} catch (Exception e1) {
					audioRenderer = DSFilterInfo.doNotRender();
				}
		}
		
		try {
			nativeGraph = initInstance(5);
			
			setName(String.valueOf(nativeGraph));
			initializeGraph(nativeGraph, DSEnvironment.getDebugLevelCap());
		
			// The returned display mode is a bit set on success and an error code when negative.
			displayMode = setupStreamBufferGraph(nativeGraph, flags, this.source, this.source.getSrcFlags(), 
					videoRenderer, audioRenderer, this.source.getSrcParameters());
			
			long src = getNativeDevicePointer(nativeGraph, 0);
			// The source receives the native device pointer so it can control the device directly.
			this.source.notifySource(this, src);
			
			int lck;
			// A negative lockProfile result replaces displayMode so the check below reports it as
			// a failure.
			if((lck = lockProfile(nativeGraph, "none"))<0)
				displayMode = lck;														
			
		} catch (Exception e) {
			released = true;
			if(DSEnvironment.getDebugLevel()>0) e.printStackTrace();
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		
		if(displayMode<0) {
			released = true;
			// Codes below -1000 are shown as hex HRESULTs, smaller failures as decimal; e.g. -5
			// prints as "-5".
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: "+(displayMode<-1000 ? DSJException.hresultToHexString(displayMode) : String.valueOf(displayMode)), displayMode);
		}
		
		// Bit 2 means no audio stream; flag bit 2 is toggled in outFlags to match.
		if((displayMode&2) != 0) {
			hasAudioStream = false;
			outFlags = flags ^ 2;
		}
		
		// Bit 8 means no audio filter could be used; listeners get an E_NO_AUDIO_FILTER error
		// event.
		if((displayMode&8)!=0) {
			hasAudioStream = false;
			dispatchSimpleEvent(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
		}

		if(hasAudioStream) {
			try {
				audioStream = new DSAudioStream();
			} catch(Exception e) {
				hasAudioStream = false;
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}
		
		// A display mode of exactly 1 is treated as audio only: a fixed 400 by 0 size is used and
		// no video rendering is set up.
		if(displayMode==1) {
			audioOnly = true;
			videoWidth = 400;
			videoHeight = 0;
			getMovieInfo(nativeGraph, movieInfo);
			startGraph(nativeGraph);
			active = true;
			return; //exit for audio only graphs
		}


		if(headless) {
			getMovieInfo(nativeGraph, movieInfo);
			startGraph(nativeGraph);
			active = true;
			return;
		}

		// VMR7, VMR9 and EVR modes render natively, so they skip the buffer wait below.
		if(vmr9||vmr7||evrMode) {
			refreshFormat();
			getMovieInfo(nativeGraph, movieInfo);
			initRendering();
			startGraph(nativeGraph);
			active = true;
			return;
		}
		
		try {
			// Blocks, polling every 100 ms, until the native side reports a non-zero buffer size,
			// since refreshFormat needs the video format.
			while(getBufferSize(nativeGraph)==0) {
				Thread.currentThread().sleep(100);
			}
		} catch (Exception e) {}
		refreshFormat();
		getMovieInfo(nativeGraph, movieInfo);
		initRendering();
		startGraph(nativeGraph);
		active = true;

		// The render thread is only needed for native, Java auto-draw or D3D9 rendering.
		if(!nativeRender &&!javaAutoDraw &&!d3d9) return;
    	startRenderThread();
	}
	
	/**
	 * Accepts Windows 6.2 and later from os.version; "6.2" gives 6/2 and "10.0" gives 10/0, both
	 * true, while "6.1" is false and a non-numeric part returns false.
	 */
	private static boolean isNewerWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		String[] v = System.getProperty("os.version", "0").split("\\.");
		try {
			int major = Integer.parseInt(v[0]);
			int minor = v.length>1 ? Integer.parseInt(v[1]) : 0;
			return os.startsWith("windows") && (major>6 || (major==6 && minor>=2));
		} catch(NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Counts the delayed seeks done by the thread from releaseComObjects.
	 */
	private int runCount;
	
	/**
	 * Only for OS version 7 and higher: a background thread waits a second, then seeks to 20000,
	 * and does this twice as runCount goes from 0 to 2.
	 */
	private void releaseComObjects() {
		if(DSEnvironment.getOSVersion()<7)
			return;
		
		Runnable r = new Runnable() {
			public final void run() {
				while(runCount<2) {
					try {Thread.currentThread().sleep(1000);} catch(Exception e) {}
					setTimeValue(20000);
					runCount++;
				}
			}
		};
		new Thread(r).start();
		
	}
	
	final void clearHandle() {
		// Each device is unregistered in its own try so a failure on the first does not skip the
		// second.
		if(source instanceof StreamBufferCaptureSource) {
			try {
				DSEnvironment.unregisterDeviceUse(this.source.getDeviceInfos()[0].getPath());
			} catch (Exception e) {}
			try {
				DSEnvironment.unregisterDeviceUse(this.source.getDeviceInfos()[1].getPath());
			} catch (Exception e) {}
		}
		nativeGraph = -1;
	}
	
	final long getHandle() {
		return nativeGraph;
	}
	
	
	public int getContentStart() {
		// Native parameter 1 is the content start; 2 and 3 below give end and duration, all
		// negative on error.
		int i = nativeGetParameter(nativeGraph, 1, 0);
		if(i<0)
			throw new DSJException("Failed to get content start: "+DSJException.hresultToHexString(i), i);
		return i;
	}
	
	public int getContentEnd() {
		int i = nativeGetParameter(nativeGraph, 2, 0);
		if(i<0)
			throw new DSJException("Failed to get content end: "+DSJException.hresultToHexString(i), i);
		return i;
	}
	
	public int getContentDuration() {
		int i = nativeGetParameter(nativeGraph, 3, 0);
		if(i<0)
			throw new DSJException("Failed to get duration: "+DSJException.hresultToHexString(i), i);
		return i;
	}
	
	public int getContentTime() {
		// Playback time relative to content start; unlike the getters above, a negative native
		// result is not checked here.
		return getTime()-nativeGetParameter(nativeGraph, 1, 0);
	}
	
	public void setTimeValue(int seek) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(seek<0)
			throw new DSJException("Invalid time", DSJException.E_INVALID_ARG);

		nativeSetTime(nativeGraph, seek);
	}
	
	/**
	 * Sets the dvr-ms file to record to. An existing file is deleted.
	 * @param path
	 * @throws DSJException
	 */
	public void setCaptureFile(String path) throws DSJException  {
		if(!active)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Only paths containing ".dvr-ms" in any case are accepted.
		if(path.toLowerCase().indexOf(".dvr-ms")<0)
			throw new DSJException("Only dvr-ms filetype allowed here", DSJException.E_INVALID_ARG);
			
		int res;
		try {
			File f = new File(path);
			// An existing file is removed first; a failed delete is ignored and setupRecorder
			// still runs.
			if(f.exists()) f.delete();
		} catch (Exception e) {}
		if((res = setupRecorder(nativeGraph, path))<0)
			throw new DSJException("SBE: failed to set capture file "+DSJException.hresultToHexString(res), res);
			
		if(captureFile==null) captureFile = path;
	}
	
	/**
	 * 
	 * @return the first set capture file or null
	 */
	public String getCaptureFile() {
		return captureFile;
	}
	
	/**
	 * Starts the recording.
	 * @throws DSJException
	 */
	public void record() throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		// Transport flag 64 with command slot 4 set to 8 selects recording in
		// handleMovieTransport.
		transportFlags = 64;
		commandArray[4] = 8;
		if((res = handleMovieTransport(nativeGraph, commandArray, transportFlags))<0)
			throw new DSJException("SBE: record error", res);
		dispatchSimpleEvent(-1, SBE_REC_STATE_CHANGED);
	}
	
	/**
	 * Creates a "referenced" recording.
	 * @param timeFlags
	 * @param subTime
	 * @throws DSJException
	 */
	public void referenceRecord(int timeFlags, int subTime) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		// Flag 256 passes the time flags and sub time in command slots 0 and 1.
		transportFlags = 256;
		commandArray[0] = timeFlags;
		commandArray[1] = subTime;
		if((res = handleMovieTransport(nativeGraph, commandArray, transportFlags))<0)
			throw new DSJException("SBE record error: "+DSJException.hresultToHexString(res), res);
		dispatchSimpleEvent(-1, SBE_REC_STATE_CHANGED);
	}
	
	
	public int getState() {
		// Native parameter 0 returns the graph state.
		return nativeGetParameter(nativeGraph, 0, 0);
	}
	
	
	/**
	 * 
	 * @param sourceType
	 * @param filter
	 * @return for capture sources an array of length 2, element 0 - video or channel capture devices, element 1 - audio capture devices, either may be null
	 */
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int sourceType, boolean supportEVCodeFlag) {
		DSFilterInfo[][] devices = null;
		
		// Type 0 lists capture devices and type 1 BDA network tuners; any other type returns null.
		switch(sourceType) {
		case 0:
			try {
				DSFilterInfo[][] all = DSCapture.queryDevices(1);
				Vector<DSFilterInfo> videoSource = new Vector<DSFilterInfo>();
				for(int i=0; i<all[0].length; i++) {
					// With supportEVCodeFlag, devices of type 2 or 3 are always kept and others
					// only when hasCaptureFormat finds a matching output; without it every video
					// device is kept.
					if(supportEVCodeFlag &&
							(all[0][i].type!=2 &&
							all[0][i].type!=3)) {
						if(hasCaptureFormat(all[0][i]))
							videoSource.add(all[0][i]);
					} else {
						videoSource.add(all[0][i]);
					}
				}
				
				// Either slot may stay null when no device qualifies; an exception leaves the
				// array partly filled or null.
				devices = new DSFilterInfo[2][];
				
				if(videoSource.size()>0) {
					devices[0] = new DSFilterInfo[videoSource.size()];
					videoSource.toArray(devices[0]);
					videoSource.removeAllElements();
				}
				
				// Audio devices are returned only when supportEVCodeFlag is false.
				if(!supportEVCodeFlag && all[1].length>0) {
					devices[1] = new DSFilterInfo[all[1].length];
					System.arraycopy(all[1], 0, devices[1], 0, all[1].length);
				}
		
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			devices = new DSFilterInfo[1][];
			devices[0] = DSEnvironment.getFilters(DSEnvironment.KSCATEGORY_BDA_NETWORK_TUNER);
			break;
		default:
			break;
		}

		return devices;
	}
	
	private static boolean hasCaptureFormat(DSFilterInfo fi) {
		try {
			DSFilterInfo.DSPinInfo[] downstream = fi.getDownstreamPins();
			if(downstream==null) return false;
			for(int i=0; i<downstream.length; i++) {
				// A pin named "656", in any case, qualifies at once without checking its formats.
				if(downstream[i].getName().equalsIgnoreCase("656"))
					return true;
				DSMediaType[] formats = downstream[i].getFormats();
				for(int j=0; j<formats.length; j++) {
					// Otherwise one stream-type format with one of the listed subtypes on any
					// downstream pin is enough.
					if(formats[j].getMajorType()==DSMediaType.MT_STREAM &&
							(formats[j].getSubType()==60 ||
								formats[j].getSubType()==124	||
								formats[j].getSubType()==120	||
								formats[j].getSubType()==125	||
								formats[j].getSubType()==127))
						return true;
					
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	public static StreamBufferSource createSource(int sourceType, DSFilterInfo file, int mode) {
		StreamBufferSource src = null;
		
		// Returns null for a type that is none of capture, BDA or file.
		if(sourceType==StreamBufferSource.SB_SRC_CAPTURE)
			src = new StreamBufferCaptureSource(file);
		else if(sourceType==StreamBufferSource.SB_SRC_BDA)
			src = new StreamBufferBDASource(file, mode);
		else if(sourceType==StreamBufferSource.SB_SRC_FILE)
			src = new StreamBufferFileSource(file);

		return src;
	}
	
	public static StreamBufferSource createNonStandardSource(int sourceType, DSFilterInfo video, DSFilterInfo audio, int mode) {
		StreamBufferCaptureSource src = null;
		
		// Only capture sources support separate video and audio devices; other types give null.
		if(sourceType==StreamBufferSource.SB_SRC_CAPTURE)
			src = new StreamBufferCaptureSource(video, audio, mode);
		return src;
	}
	
	public void controlSourceGraph(int[] commands) {
		// Flag 512 forwards the commands to the source graph; the native result is ignored.
		handleMovieTransport(nativeGraph, commands, 512);
	}

	native int setupStreamBufferGraph(long nativeGraph, int flags, 
			StreamBufferSource source, int srcDescript, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer, int[] params);
	native int setupRecorder(long nativeGraph, String captureFile);
	native int lockProfile(long nativeGraph, String profile);
	
	public static void setupEnvironment(String path, int debugLevel, int bufferLengthMilliSecs) {
		// The DLL must be loaded before the native environment call can be bound.
		DSEnvironment.loadDLL();
		
		nativeSetupEnvironment(path, debugLevel, bufferLengthMilliSecs);
	}
	
	static native void nativeSetupEnvironment(String path, int debugLevel, int bufferLengthMilliSecs);
}
