package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Filtergraph for live capture from video and audio capture devices.
 * Devices are set up on construction; capture to file is prepared with
 * {@link #setCaptureFile(String, DSFilterInfo, DSFilterInfo, boolean)} and started with {@link #record()}.
 */
public class DSCapture extends DSFiltergraph {
	
	/**
	 * Filtergraph is set up to preview the device.
	 */
	static final public int PREVIEW = 0;
	
	/**
	 * Filtergraph is coupled to the capture file writer, but not capturing.
	 */
	static final public int ARMED = 1;
	
	/**
	 * Filtergraph is capturing to disk.
	 */
	static final public int RECORDING = 2;
	
	/**
	 * No master stream.
	 */
	static final public int MST_NONE = 3;
	
	/**
	 * Sets the video stream as master stream.
	 */
	static final public int MST_VIDEO = 1;
	
	/**
	 * Sets the audio stream as master stream.
	 */
	static final public int MST_AUDIO = 2;
	
	
	/**
	 * Resolve available output formats of the devices.
	 */
	static final public int RESOLVE_OUTPUTS = 1;
	
	/**
	 * Resolve input formats of the devices.
	 */
	static final public int RESOLVE_INPUTS = 2;
	
	/**
	 * Don't use video devices
	 */
	static final public int SKIP_VIDEO = 0x0004;
	
	/**
	 * Don't use audio devices
	 */
	static final public int SKIP_AUDIO = 0x0008;
	
	/**
	 * Don't use Crossbar devices
	 */
	static final public int SKIP_XBARS = 0x0010;
	
	/**
	 * Skip BDA devices
	 */
	static final public int SKIP_BDA = 0x0020;
	
	/**
	 * Maximum resizeable output.
	 */
	static final public int MAX_RESIZEABLE = 0x0400;
	
	
	
	/**
	 * Simplified webcam handling.
	 */
	static final public int SIMPLIFIED_WEBCAM = 0x400000;

	/**
	 * Enables still image capture.
	 */
	static final public int STILL_ENABLED = 0x100000;
	
	
	
	/** Indicates current state */
	private int state;
	/** counting waiting cycles for buffer init */
	private int waitCount = 0;
	/** Flag bit requesting audio from the video device */
	private int simplifiedFlags = 0x800;
	
	/** selected master stream */
	private int masterStream = 0;
	
	/** Active video CaptureDevice */
	private CaptureDevice videoDevice;
	/** Active audio CaptureDevice */
	private CaptureDevice audioDevice;

	/** Devices found on this computer */
	private static DSFilterInfo[][] devices;
	
	/** Name of the MPEG demultiplexer filter to use */
	private String videoFilterName = "none";
	/** Name of the MPEG decoder filter to use */
	private String audioFilterName = "none";
	/** Filename of currently captured media file */
	private String captureFileName;
	
	/** Flag indicating need to renew video size when returning to preview */
	private boolean reactivateVideo;
	
	/** Flag indicating simplified webcam handling */
	private boolean simplifiedWebcam;
	
	/**
	 * flag indicating that recording was requested.
	 */
	boolean recording;
	
	

	/** Creates a capture graph for the given devices.
	 * 
	 * @param flags &nbsp;graph option flags
	 * @param vfi &nbsp;video device to activate - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()} for audio only.
	 * @param mastering &nbsp;if true and a video device is given, audio is taken from the video device.
	 * @param afi &nbsp;audio device to activate - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()} for video only.
	 * @param pcl &nbsp;listener to get status callbacks and frame grabs
	 * @throws DSJException (error code -1: dsj unknown error, -200: device busy, -30: unable to get image size)
	 */
	public DSCapture(int flags, DSFilterInfo vfi, boolean mastering, DSFilterInfo afi, PropertyChangeListener pcl) throws DSJException {

		// applyFlags returns the working flag set that is used for the rest of the constructor.
		int nFlags = applyFlags(flags);
		
		if((nFlags & SIMPLIFIED_WEBCAM) != 0) simplifiedWebcam = true;
		if(mastering && vfi != null && vfi.type != -1) {
			// Asking for audio from the video device also stores the flags in outFlags.
			// captureMPEG later checks outFlags for this bit.
			nFlags |= simplifiedFlags;
			outFlags = nFlags;
		}
		
		// When audio comes from the video device, a separate audio device is never opened.
		if( (nFlags & simplifiedFlags) != 0) afi = DSFilterInfo.doNotRender();
		
		// drop video related flags when no video device is used
		if( (nFlags & 0xb0) != 0 && vfi != null && vfi.type == -1) nFlags &= ~0xff;
		if (pcl != null) addPropertyChangeListener(pcl);
		
		// Listeners are registered before setup so that they receive the events sent during setup.
		setupGraph(nFlags, vfi, afi);
		startEventThread();
	}
	
	/**
	 * Creates a capture graph using the default devices.
	 * 
	 * @param flags graph option flags
	 * @param pcl Listener to get status callbacks and frame grabs
	 * @throws DSJException (error codes concerning device initializing)
	 */
	public DSCapture(int flags, PropertyChangeListener pcl) throws DSJException {
		
		int nFlags = applyFlags(flags);
	
		if(pcl != null) addPropertyChangeListener(pcl);
		
		setupGraph( nFlags, null, null);
		startEventThread();
	}
	
	/**
	 * Convenience method opening a device selection dialog.  
	 * 
	 * @param host parent frame of the dialog
	 * @param mode &nbsp;graph option flags
	 * @param pcl Listener to get status callbacks and frame grabs
	 * @return DSCapture instance built using user selection
	 * @throws DSJException (Error code -210 to indicate user cancel)
	 */
	static public DSCapture fromUserDialog(Frame host, int mode, PropertyChangeListener pcl) throws DSJException {
		
		DSFilterInfo[][] dfi = queryDevices();
		int[] userIn;
		if((userIn = CaptureConfigDialog.showDialog(host, dfi)) == null) throw new DSJException("User cancelled", DSJException.E_CANCELLED);
		// A negative selection means the last entry, which is the do-not-render placeholder.
		if(userIn[0] < 0) userIn[0] = dfi[0].length - 1;
		if(userIn[1] < 0) userIn[1] = dfi[1].length - 1;
		
		// userIn[2] == 1 means audio is taken from the video device.
		return new DSCapture(mode, dfi[0][userIn[0]], userIn[2] == 1, dfi[1][userIn[1]], pcl);
	}
	

	
	/**
	 * Set up the filtergraph.
	 * @param flags mode flags
	 * @param vfi &nbsp;video device to activate - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()} for audio only.
	 * @param afi &nbsp;audio device to activate - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()} for video only.
	 * @throws DSJException (error code -1: dsj unknown error, -20: can't deliver audio, -30: unable to get image size)
	 */
	private void setupGraph(int flags, DSFilterInfo vfi, DSFilterInfo afi) throws DSJException {
		
		boolean vidok = false;
		
		// Mode six keeps only bits 0x0080 to 0x8000 of the flags and applies them again.
		if(vmr7) {
			flags &= 0xff80;
			applyFlags(flags);
		}
		type = CAPTURE;
		handle = initInstance(type);
		setName(String.valueOf(handle));
		initializeGraph(handle, DSEnvironment.getDebugLevelCap());
		setBackground(Color.black);
		
		displayMode = setupDSCapture(handle, flags);
		
		if(vfi == null) {
			if(devices == null) devices = queryDevices(RESOLVE_OUTPUTS); // may be no audio devices, i.e. devices[1].length - 1 == 0!
			// The last entry is always the do-not-render placeholder, so a length of 1 means no
			// real device. Only the first device found is used by default.
			if(devices[0].length > 1) {
				CaptureDevice vcd = new CaptureDevice(devices[0][0]);
				try {
					vidok = vcd.activate();
				} catch (DSJException dExc) {
					// active and released are set before dispose() so that disposal runs without
					// going into the release cycle. The exception from the device is then passed
					// on to the caller.
					active = true;
					released = true; // escape release() cycle;
					dispose();
					throw dExc;
				}
			}
		}
		else if(vfi.type != -1) {
			CaptureDevice vcd = new CaptureDevice(vfi);
			try {
				vidok = vcd.activate();
			} catch (DSJException dExc) {
				active = true;
				released = true; // escape release() cycle;
				dispose();
				throw dExc;
			}
		}
		else audioOnly = true;
		// If the video device did not report success, the graph goes on as audio-only.
		if(!vidok && !audioOnly) audioOnly = true;
		
		// instantiate audio
		if(afi == null) {
			if(devices == null) devices = queryDevices(RESOLVE_OUTPUTS); // may be no audio devices, i.e. devices[1].length - 1 == 0!
			// A length of 1 means only the placeholder is present, so no audio device is
			// activated.
			if(devices[1].length > 1) {
				CaptureDevice acd;
				acd = new CaptureDevice(devices[1][0]);
				try {
					acd.activate();
				} catch (DSJException dExc) {
					active = true;
					released = true; // escape release() cycle;
					dispose();
					throw dExc;
				}
			}
		}
		else if(afi.type != -1) {
			CaptureDevice acd = new CaptureDevice(afi);
			try {
				acd.activate();
			} catch (DSJException dExc) {
				// An audio failure is fatal only in an audio-only graph. When video is running,
				// the graph carries on without audio.
				if(audioOnly) {
					active = true;
					released = true; // escape release() cycle;
					dispose();
					throw dExc;
				}
			}
		}
		
		// The native setup result is checked only after the devices have been added, so device
		// errors are reported first.
		if(displayMode == -1) {
			released = true; // escape release() cycle;
			dispose();
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		
		if(hasAudioStream) {
			try {
				audioStream = new DSFiltergraph.DSAudioStream();
			} catch(Exception e) {
				released = true; // escape release() cycle;
				dispose();
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}

		if(audioOnly) {
			// An audio-only graph gets a fixed 400 x 0 size, skips buffer waiting and rendering,
			// and is started at once.
			videoWidth = 400;
			videoHeight = 0;
			startGraph(handle);
			active = true;
			return;
		}
		
		// wait for the video buffer to become available
		while(!released && getBufferSize(handle) == 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
			waitCount++;
			
			if(waitCount > 20) {
				released = true; // escape release() cycle;
				dispose();
				throw new DSJException("Could not get Video dimension", DSJException.E_NO_IMG_BUFFER);
			}
		}
		
		// prep rendering etc...
		if(headless) {
			getMovieInfo(handle, movieInfo);
			
			startGraph(handle);
			active = true;
		}
		else if(vmr7 || vmr9) {
			getMovieInfo(handle, movieInfo);
			
			refreshFormat();
			initRendering();
			
			startGraph(handle);
			active = true;
		}
		else {
			
			// In the default mode the format is refreshed before the movie info is read. Modes
			// five and six read it in the opposite order.
			refreshFormat();
			getMovieInfo(handle, movieInfo);
			if(!audioOnly) initRendering();

			startGraph(handle);

			active = true;
			// A render thread is started only for canvas, panel or mode-zero rendering.
			if(!audioOnly && (nativeRender || javaAutoDraw || d3d9)) startRenderThread();
		}
		
		try {
			// Failures here are ignored because the export options do not affect capture.
			setAviExportOptions(2, -1, -1, false, -1);
		} catch(Exception e) { }
		
	}
	
	final void setWaiting(boolean wait) {
		// When environment flag 8 is set and a recording is running, the same transport command as
		// record() is sent to toggle it off before waiting.
		if(state == RECORDING && (DSEnvironment.getEnvironmentFlags() & 8) != 0) {
			transportFlags = 64;
			commandArray[4] = 8;
			handleMovieTransport(handle, commandArray, transportFlags);
		}
		try {
			getActiveVideoDevice().releaseControls();
		} catch (Exception e) { }
		try {
			getActiveAudioDevice().releaseControls();
		}
		catch (Exception e) { }
	}
	
	/**
	 * Unregisters the active devices and invalidates the graph handle.
	 */
	final void clearHandle() {
		try {
			DSEnvironment.unregisterDeviceUse(getActiveVideoDevice().getPath());
		} catch (Exception ex) { }
		try {
			DSEnvironment.unregisterDeviceUse(getActiveAudioDevice().getPath());
		} catch (Exception ex) { }
		
		// The active devices are unregistered before the references are cleared, because their
		// paths are read through the getters.
		if(videoDevice != null) videoDevice = null;
		if(audioDevice != null) audioDevice = null;

		handle = -1;
	}
	

	
	/**
	 * Native setup of the capture graph.
	 * @param handle native handle to the filtergraph
	 * @param flags mode flags
	 * @return result bitflags, -1 on error
	 */
	native int setupDSCapture(long handle, int flags);
	
	/**
	 * Queries available capture devices. 
	 * @return array of arrays of video and audio capture devices
	 * available on this system. A 'do not render' entry is always added as last element.
	 */
	public static DSFilterInfo[][] queryDevices() {
		// 65 sets RESOLVE_OUTPUTS (bit 1) together with bit 0x40.
		return queryDevices(65);
	}
	
	/**
	 * Queries available capture devices. 
	 * @param mode mode of device query
	 * @return array of arrays of video and audio capture devices
	 * available on this system. A 'do not render' entry is always added as last element.
	 * If {@link #RESOLVE_OUTPUTS} is set, further entries go to a third array.
	 */
	public synchronized static DSFilterInfo[][] queryDevices(int mode) {
		int mc = 0, ac = 0, ec = 0;

		DSEnvironment.loadDLL();
		int debug = DSEnvironment.getDebugLevelCap();
		
		Vector<DSFilterInfo> dfis = new Vector<DSFilterInfo>();
		getDevicesEx(dfis, mode, debug);
		
		int f;
		DSFilterInfo dfi;
		for(int i = 0; i < dfis.size(); i++) {
			
			dfi = dfis.get(i);
			if(!dfi.isDevice() && (mode & RESOLVE_OUTPUTS) != 0) {
				ec++;
				continue;
			}
			if(((f = dfi.getCategory()) == DSEnvironment.CLSID_VideoInputDeviceCategory)) mc++;
			else if(f == DSEnvironment.CLSID_AudioInputDeviceCategory) ac++;
		}
		// A third array is added only when entries that are not devices were counted. That happens
		// only in RESOLVE_OUTPUTS mode, so callers must check the length before reading
		// devices[2].
		devices = new DSFilterInfo[(ec > 0) ? 3 : 2][];  
		// Each list gets one extra slot. The last slot is filled with the do-not-render entry
		// below, so even with no devices the list has length 1.
		devices[0] = new DSFilterInfo[mc + 1];
		devices[1] = new DSFilterInfo[ac + 1];
		if(ec > 0) devices[2] = new DSFilterInfo[ec];
		
		// The counters are reset and reused as write positions. The second pass must skip and sort
		// entries exactly as the first pass did, or the arrays overflow or keep null slots.
		mc = 0;
		ac = 0;
		ec = 0;
		
		for(int i = 0; i < dfis.size(); i++) {
			dfi = dfis.get(i);
			if(!dfi.isDevice() && (mode & RESOLVE_OUTPUTS) != 0) {
				devices[2][ec++] = dfi;
				continue;
			}
			if(((f = dfi.getCategory()) == DSEnvironment.CLSID_VideoInputDeviceCategory)) devices[0][mc++] = dfi;
			else if(f == DSEnvironment.CLSID_AudioInputDeviceCategory) devices[1][ac++] = dfi;
		}
		
		devices[0][devices[0].length - 1] = DSFilterInfo.doNotRender();
		devices[1][devices[1].length - 1] = DSFilterInfo.doNotRender();
		
		return devices;
	}
	
	final long getHandle() {
		return handle;
	}
	
	static native int getDevicesEx(java.util.Vector dfa, int mode, int debug);
	
	native int addDeviceToGraph(long handle, DSFilterInfo dfi, String vcName, String acName);
	
	/** Native call switching the graph to preview mode */
	native boolean nativeSetPreview(long handle);
	
	/**
	 * Native call returning supported dialog bitflags for the device specified.
	 * @param c device type
	 * @return supported dialogs as bitflags
	 */
	native int getDialogCaps(long handle, int c);
	
	/**
	 * Returns the index of the output pin for the given capture pin category
	 */
	native int getPinIndexForCategory(long graphHandle, long filterHandle, int category);
	
	native float nativeGetPinFrameRate(long graphHandle, long filterHandle, int index);
	
	/**
	 * native call returning actual recording state of the filtergraph.
	 * @param handle dsj native handle to the filtergraph
	 * @return state actual state of the filtergraph
	 */
	native int getRecordState(long handle);
	
	native int nativeShowDialog(long handle, int c, int type, String title);
	
	native boolean crossBarConnect(long handle, int in, int out, boolean rebuild);
	
	native int nativeGetCrossBarConnection(long handle, int pin);
	
	native boolean nativeSetTVParameters(long handle, int[] params);
	
	native int nativeSetTVChannel(long handle, int channel, boolean tune);
	
	/**
	 * Returns the active video CaptureDevice.
	 * @return active video device. Null if no video device active.
	 */
	public CaptureDevice getActiveVideoDevice() {

		return videoDevice;
	}
	
	/**
	 * Returns the active audio CaptureDevice.
	 * @return active audio device. Null if no audio device active
	 */
	public CaptureDevice getActiveAudioDevice() {
		
		return audioDevice;
	}
	
	/**
	 * Creates a CaptureDevice from the specified DSFilterInfo and activates it.
	 * @param dfi DSFilterInfo specifying the device to be created
	 * @return CaptureDevice corresponding to the DSFilterInfo passed.
	 * @throws DSJException (Exception code -2 if graph is not in active state)
	 */
	public CaptureDevice activateDevice(DSFilterInfo dfi) {
		
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		CaptureDevice dev = new CaptureDevice(dfi);
		dev.activate();
		
		return dev;
	}
	
	/**
	 * Returns the graph to preview mode.
	 * @throws DSJException (Exception code -2 if graph is not in active state)
	 */
	public void setPreview() {

		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Leaving preview mode stops callbacks, removes any overlay, and deactivates then
		// reactivates both devices. Audio is reactivated before video.
		if(state == PREVIEW) return; // already previewing
		state = PREVIEW;
		
		setSuspended(true);
		nativeSetPreview(handle);
		
		if(overlayFilter != null) {
			overlayFilter.release();
			overlayFilter = null;
		}
		
		if(videoDevice != null) videoDevice.deactivate();
		if(audioDevice != null) audioDevice.deactivate();
		
		if(audioDevice != null) audioDevice.activate();
		if(videoDevice != null) videoDevice.activate();
		
		setSuspended(false);
		setRate(1f);
		
		// After an MPEG capture with append, the video size is read again on return to preview.
		if(reactivateVideo) {
			videoDevice.updateVideoSize();
			reactivateVideo = false;
		}
		
		dispatchSimpleEvent(PREVIEW, CAP_STATE_CHANGED);
	}
	

	/**
	 * Finds out which devices are currently in use, if any
	 * @return indices of the active video and audio device in the queried device lists
	 */
	public int[] getActiveDeviceIndices() {
		
		int[] acInds = new int[2];
		
		// An index stays 0 if no device matches by name, or if the device is missing. This reads
		// the static device list, so it must be set before this is called.
		for(int i = 0; i < devices[0].length && videoDevice != null; i++) {
			if(devices[0][i].getName().equalsIgnoreCase(videoDevice.getName())) {
				acInds[0] = i;
				break;
			}
		}
		
		for(int i = 0; i < devices[1].length && audioDevice != null; i++) {
			if(devices[1][i].getName().equalsIgnoreCase(audioDevice.getName())) {
				acInds[1] = i;
				break;
			}
		}
		
		return acInds;
	}
	
	/**
	 * Sets the graph up to capture to a file. Missing folders and the file are created.
	 * 
	 * @param fileName name of media file to be created
	 * @param vfi &nbsp;video encoder to use - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()}.
	 * @param audioNullCompress audio encoder to use - may be {@link de.rennotro.dsj.DSFilterInfo#doNotRender()}.
	 * @param notify passed on to the native file setup
	 * @throws DSJException (Exception code -2 if graph is not in active state, native error code if file capture can't be set up)
	 */
	public void setCaptureFile(String fileName, DSFilterInfo vfi, DSFilterInfo audioNullCompress, boolean notify) {
		
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		setSuspended(true);
		
		stop();
		
		try {
			File fi = new File(fileName);
			// The parent folder and the file are created in advance. Any failure is ignored, and
			// the native setup then reports it. A file name with no parent folder ends up here as
			// well.
			if (!new File(fi.getParent()).getAbsoluteFile().exists()) new File(fi.getParent()).getAbsoluteFile().mkdirs();
			if (!fi.getAbsoluteFile().exists()) fi.createNewFile();
		} catch (Exception e) { }
		
		if(vfi == null) vfi = DSFilterInfo.doNotRender();
		if(audioNullCompress == null) audioNullCompress = DSFilterInfo.doNotRender();
		
		int vExtFlag;
		if(videoDevice != null) {
			// Bits 16 and up carry the master stream, with 0x10000 added for simplified webcam
			// handling, and the low bits carry the device type. Because 0x10000 is the same bit as
			// MST_VIDEO << 16, simplified webcam handling and MST_VIDEO set the same bit. For
			// example, MST_AUDIO with an MPEG device gives 0x20002.
			vExtFlag = (simplifiedWebcam ? 0x10000 : 0) | (masterStream << 16) | videoDevice.type;
		} else {
			// Without a video device, type 1 is passed in the low bits, which is the AUDIO
			// constant.
			vExtFlag = (masterStream << 16) | 1;
		}

		if(isWmFile(fileName)) {
			// The format the user chose is kept while a Windows Media profile replaces the encoder
			// info, and it is set again afterwards.
			int fmt = vfi.getPreferredFormat();// retrieve format user chose.
			if(vfi == null || (vfi != null && vfi.getName().indexOf("none") != -1)) vfi = defaultProfile();
			else vfi = resolveProfile(vfi);
			vfi.setPreferredFormat(fmt);// reset to user format
		}
		

		displayMode = setCapFile(handle, vExtFlag, fileName, vfi, audioNullCompress, notify);
		// A negative result disposes the whole graph before throwing. -402 gets its own message.
		if(displayMode < 0) {
			dispose();
			String errMsg = "DSCapture; can't set up file capture. Graph disposed: " + DSJException.hresultToHexString(displayMode);
			if(displayMode == -402) errMsg = "DSCapture: cant write audio files with video device active";
			throw new DSJException(errMsg, displayMode);
		}
		
		state = ARMED;
		
		// Bit 0x10 of the result means the video size changed. Bit 8 sends event -403 and restarts
		// playback.
		if((displayMode & 0x10) != 0) videoDevice.updateVideoSize();
		if((displayMode & 8) != 0) {
			dispatchSimpleEvent(-403, GRAPH_ERROR);
			setRate(1f);
		}

		// Only the part after the last '/' is kept. changeCaptureFile uses it to choose the writer
		// filter.
		try {captureFileName = fileName.substring(fileName.lastIndexOf("/") + 1);} catch(Exception e) { }
		
		setSuspended(false);
		dispatchSimpleEvent(ARMED, CAP_STATE_CHANGED);
	}
	
	/**
	 * Change to a different capture file. 
	 * 
	 * @param fileName filename to change to
	 * @param continuous if true, recording is restarted after the change.
	 * 
	 */
	public void changeCaptureFile(String fileName, boolean continuous) {

		if(getState() == PREVIEW) throw new DSJException("Graph is in preview mode", DSJException.E_WRONG_STATE);
		// When recording, record() is called first, which toggles the recording off.
		if(getState() == RECORDING) record();
		
		
		setSuspended(true);
		
		stop();
		
		DSFilter fileWriter = null;
		try {
			// Files that need a muxer are written through the "Mux" filter. Other files use "File
			// Writer". If the lookup fails, a filter named after the file is tried.
			if(DSJUtils.needsMuxer(captureFileName)) fileWriter = findFilterByName("Mux");
			else fileWriter = findFilterByName("File Writer");
		} catch (Exception e) {
			try {
				if(fileWriter == null) fileWriter = findFilterByName(captureFileName);
				
			} catch (Exception e1) { }
		}
		if(fileWriter == null) throw new DSJException("cant find FileWriter", DSJException.E_UNKNOWN);
		
		fileWriter.setParameter("src", fileName);
		
		play();
		if(continuous) record();
		
		setSuspended(false);
		dispatchSimpleEvent(continuous ? RECORDING :ARMED, CAP_STATE_CHANGED);
	}
	
	
	/**
	 * Sets the graph up to capture the MPEG output of the active video device.
	 * Does nothing if the graph is not active or there is no video device.
	 * 
	 * @param fileName path of the file to capture to
	 * @param useCodecs passed on to the native setup
	 * @param append passed on to the native setup
	 * @throws DSJException (Exception code -400 if the device can't output MPEG or audio is not taken from the video device, native error code if the setup fails)
	 */
	public void captureMPEG(String fileName, int useCodecs, boolean append) throws DSJException {
		
		if (!active) return;
		if (getActiveVideoDevice() == null) return;
		if (!getActiveVideoDevice().canDoMPEG()) throw new DSJException("Device can not output MPEG", DSJException.E_NOT_AVAILABLE);
		if((outFlags & simplifiedFlags) == 0) throw new DSJException("Can only capture mpeg with audio from same device", DSJException.E_NOT_AVAILABLE);
		
		setSuspended(true);
		
		displayMode = nativeCaptureMPEG(handle, fileName, useCodecs, append);
		if(displayMode < 0) {
			dispose();
			throw new DSJException("DSCapture; can't set up mpeg capture", displayMode);
		}
		
		state = ARMED;
		
		if((displayMode & 0x10) != 0) videoDevice.updateVideoSize();
		if((displayMode & 8) != 0) dispatchSimpleEvent(-403, GRAPH_ERROR);

		// When appending, the video size is renewed on the next return to preview.
		reactivateVideo = append;
		setSuspended(false);
		dispatchSimpleEvent(-1, CAP_STATE_CHANGED);
	}
	
	/**
	 * Stops a running recording.
	 */
	final void releaseComObjects() {
		if(getState() == RECORDING) record();
	}
	
	/**
	 * Native method to set up file capture.
	 * @return native result: negative values indicate errors, otherwise bitflags
	 */
	native int setCapFile(long handle, int vExtFlag, String fileName, DSFilterInfo vfi, DSFilterInfo afi, boolean append);
	
	
	/**
	 * Native method to set up MPEG capture.
	 */
	native int nativeCaptureMPEG(long handle, String fileName, int useCodecs, boolean append);
	
	/**
	 * Toggles recording when the graph is armed or recording.
	 * @throws DSJException (Exception code -2 if graph is not in active state, -400 in preview mode)
	 */	
	public void record() {
		
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(state == PREVIEW) throw new DSJException("Graph is in preview mode", DSJException.E_NOT_AVAILABLE);
		
		// The state comes from the native record state before the toggle: 0 means recording
		// starts, anything else means it stops.
		state = getRecordState(handle) == 0 ? RECORDING : ARMED;
		transportFlags = 64;
		commandArray[4] = 8;
		handleMovieTransport(handle, commandArray, transportFlags);
		
		recording = true;
		dispatchSimpleEvent(state, CAP_STATE_CHANGED);
	}
	
	/**
	 * Returns the capture state of this instance.
	 * @return one of the constants {@link #PREVIEW}, {@link #ARMED},
	 * {@link #RECORDING}. 
	 */
	public int getState() { 
		
		return state;
	}
	
	void setState(int s) { 
		
		state = s;
	}
	
	/**
	 * Returns frame drop statistics of the capture
	 * @return the high and the low 16 bit part of the native frame counter
	 * @throws DSJException (Exception code -2 if graph is not active, -400 in preview mode)
	 */
	public int[] getFrameDropInfo() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(getState() == PREVIEW) throw new DSJException("DSCapture, not in record mode", DSJException.E_NOT_AVAILABLE);
		long result = getDroppedFrames(handle);
		// The native counter packs two values: bits 16 and up are returned first, the low 16 bits
		// second. For example, 0x00030007 gives {3, 7}.
		return new int[] {(int)(result >> 16), (int)(result & 0xFFFF)};
	}
	
	/**
	 * Native call returning frame counters packed in 16 bit pieces
	 */
	native long getDroppedFrames(long handle);
	
	/**
	 * Sets the master stream used for file capture.
	 * @param ms MST_VIDEO, MST_AUDIO or MST_NONE
	 * @throws DSJException (Exception code -2 if graph is not in active state, -400 for invalid mode)
	 */
	public void setMasterStream(int ms) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Only 1, 2 and 3 are accepted, which are MST_VIDEO, MST_AUDIO and MST_NONE.
		if(ms > 3 || ms <= 0) throw new DSJException("DSCapture, invalid master stream", DSJException.E_NOT_AVAILABLE);
		masterStream = ms;
	}

	/**
	 * Locks the volume level of the audio input
	 * @param volume volume level
	 * @throws DSJException (Exception code -2 if graph is not in active state)
	 */
	public void lockVolume(float volume) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		nativeLockVolume(handle, volume);
	}
	
	/**
	 * Native call locking the volume level.
	 * @param volume gain value
	 */
	native void nativeLockVolume(long handle, float volume);
	
	

	
	/**
	 * Wraps frame data from the still pin in an image and posts it to listeners.
	 * @param image raw frame data
	 */
	final void deliverFrame(byte[] image) {
		
		CaptureDevice vcd = null;
		if((vcd = getActiveVideoDevice()) == null) return;
		DSFilter.DSPin dsPin = vcd.getDeviceOutput(DSCapture.CaptureDevice.PIN_CATEGORY_STILL);
		if(dsPin == null) return;
		DSMediaType dsmt = dsPin.getConnectionMediaType();

		// 32-bit frames map to 4-byte ABGR and anything else to 3-byte BGR. The raw bytes are
		// copied as they are, so image must be no longer than the raster.
		BufferedImage bufferedImage = new BufferedImage(dsmt.getWidth(), dsmt.getHeight(), dsmt.getBitDepth() == 32 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		byte[] iSource = ((DataBufferByte)bufferedImage.getWritableTile(bufferedImage.getWidth(), bufferedImage.getHeight()).getDataBuffer()).getData();
		
		System.arraycopy(image, 0, iSource, 0, image.length);

		postEventTo(bufferedImage, STILL_IMG_RECEIVED, GD);
	}

	
	
	//--------------------------- inner CaptureDevice class -----------------------------------
   
	public class CaptureDevice extends DSFilter {
		/** Indicator of video device */
		public static final int VIDEO 			= 0;
		/** Indicator of audio device */
		public static final int AUDIO 			= 1;
		/** Indicator of Mpeg format device */
		public static final int MPEG 			= 2;
		/** Indicator of DV device */
		public static final int DV				= 3;
		/** Indicator of closed caption device */
		public static final int CAPTION			= 4;
		/** dialog flag */
		static public final int VFW_SOURCE		= 0x0001;
		/** dialog flag */
		static public final int VFW_FORMAT		= 0x0002;
		/** dialog flag */
		static public final int WDM_DEVICE		= 0x0008;
		/** dialog flag */
		static public final int WDM_CAPTURE		= 0x0010;
		/** dialog flag */
		static public final int WDM_PREVIEW		= 0x0020;
		/** dialog flag */
		static public final int CROSSBAR_1		= 0x0040;
		/** dialog flag */
		static public final int CROSSBAR_2		= 0x0080;
		/** dialog flag */
		static public final int TV_VIDEO		= 0x0100;
		/** dialog flag */
		static public final int TV_AUDIO		= 0x0200;
		
		/** Indicator for PIN_CATEGORY_CAPTURE stream for use with {@link CaptureDevice#getDeviceOutput(int)} */
		static public final int PIN_CATEGORY_CAPTURE 		= 0;
		/** Indicator for PIN_CATEGORY_PREVIEW stream for use with {@link CaptureDevice#getDeviceOutput(int)}*/
		static public final int PIN_CATEGORY_PREVIEW	 	= 1;
		/** Indicator for PIN_CATEGORY_STILL stream for use with {@link CaptureDevice#getDeviceOutput(int)}*/
		static public final int PIN_CATEGORY_STILL 			= 2;
		/** Indicator for PIN_CATEGORY_CC stream for use with {@link CaptureDevice#getDeviceOutput(int)}*/
		static public final int PIN_CATEGORY_CC 			= 3;
		/** Indicator for PIN_CATEGORY_VBI stream for use with {@link CaptureDevice#getDeviceOutput(int)}*/
		static public final int PIN_CATEGORY_VBI 			= 4;
		

		/** Indicates type of device */
		private int type;
		/** Supported dialogs; queried on first use. */
		private int supportedDialogs = -1;
		/** preferred format index from the filter info */
		private int preferredFormat = -1;
		
		/** native pointer of the video device */
		private long videoPointer;
		/** native pointer of the audio device */
		private long audioPointer;
		/** Name of this device */
		private String name;
		/** Path of this device */
		private String path;
		/** flag indicating if device is activated */
		private boolean active;
		/** array holding indices of selected output formats of the pins */
		private int[] selectedFormats;
		/** references device controls */
		private CaptureDeviceControls controls;
		
		private final DSCapture owner;
		
		/**
		 * @param dfi DSFilterInfo describing the underlying capture device.
		 */
		CaptureDevice(DSFilterInfo dfi) {
			owner = DSCapture.this;
			filterInfo = dfi;
			// Pins are resolved when the device is built, because the pin formats are read below.
			if(!dfi.resolved) dfi.resolvePins(-1L, -1L);
			type = dfi.type;

			name = dfi.name;
			String pref = dfi.preferredPin;
			
			preferredFormat = dfi.preferredFormat;
			path = dfi.getPath();

			graphPointer = owner.getHandle();
			
			
			try {
				selectedFormats = new int[dfi.getDownstreamPins().length];
				for(int i = 0; i < selectedFormats.length; i++) selectedFormats[i] = dfi.getDownstreamPins()[i].getPreferredFormat();
			} catch(Exception e) { }
			
		}
		
		/** Releases the device controls */
		final void releaseControls() {
			if(controls != null) controls.release(-1);
		}
		
		/**
		 * Activates this device and adds it to the graph. A previously active device
		 * of the same kind (video or audio) is deactivated.
		 * @return true on success
		 * @throws DSJException (-200 if the device is busy, native error code if it can't be added to the graph)
		 */
		public boolean activate() {
			if(active) return true;
			
			// A device path can be registered only once. A second activation anywhere fails with
			// -200 until deactivate() or clearHandle() unregisters it.
			if(!DSEnvironment.registerDeviceUse(path)) throw new DSJException("DSCapture: device is busy: "+name, DSJException.E_DEVICE_BUSY);
			
			int devConnErr;
			if(type == MPEG) {
				// look up demultiplexer and decoder configured for this device
				Element dev = XMLUtils.getElementByName(DSEnvironment.getClassNode("DSCapture", DSFiltergraph.xmlSetup), "device", name, false);
				// The demultiplexer and decoder names found in the XML setup are stored on the
				// owner only while they are still "none". The first MPEG device found therefore
				// sets them for later devices too.
				if(owner.videoFilterName.equalsIgnoreCase("none")) {
					try {
						owner.videoFilterName = XMLUtils.getElementByName(dev, "mpegdemux", null, false).getAttribute("name");
					} catch(Exception e) { }
				}
				if(owner.audioFilterName.equalsIgnoreCase("none")) {
					try {
						owner.audioFilterName = XMLUtils.getElementByName(dev, "mpegdecoder", null, false).getAttribute("name");
					} catch(Exception e) { }
				}
			}

			devConnErr = owner.addDeviceToGraph(owner.handle, getFilterInfo(), owner.videoFilterName, owner.audioFilterName);
			active = devConnErr >= 0;
			
			if(!active) {
				deactivate();
				throw new DSJException("DSCapture: Could not activate device: "+getFilterInfo().getName()+", "+DSJException.hresultToHexString(devConnErr), devConnErr);
			}
			
			
			// The video size is read only once the graph is already running. During construction,
			// setup does this itself.
			if(owner.active && type != AUDIO) {
				owner.getFormatInfo(owner.handle, owner.formatInfo);
				owner.videoWidth = owner.formatInfo[0];
				owner.videoHeight = owner.formatInfo[1];
				owner.dispatchSimpleEvent(-1, DSFiltergraph.FORMAT_CHANGED);
			}
			
			if(type != AUDIO) {
				// Only one device of each kind stays active. Activating another one deactivates
				// the previous one but does not remove it from the graph.
				if(owner.videoDevice != null && owner.videoDevice != this) owner.videoDevice.deactivate();
				owner.videoDevice = this;
				// Selectors 0 and 1 return the video and audio device pointers, and 16 and 17
				// return their filter pointers.
				videoPointer = owner.getNativeDevicePointer(owner.handle, 0);
				filterPointer = owner.getNativeDevicePointer(owner.handle, 16);
			}
			else if(type == AUDIO) {
				if(owner.audioDevice != null && owner.audioDevice != this) owner.audioDevice.deactivate();
				owner.audioDevice = this;
				audioPointer = owner.getNativeDevicePointer(owner.handle, 1);
				filterPointer = owner.getNativeDevicePointer(owner.handle, 17);
			}
			
			return active;
		}
		
		/** Returns true if device is active */
		public boolean isActive() { return active; }
		
		/** Unregisters the use of this device and marks it inactive. */
		final void deactivate() {
			try {
				DSEnvironment.unregisterDeviceUse(getPath());
			} catch(Exception e) { }
			active = false;
		}
		
		/**
		 * returns type of this device
		 * @return device type, e.g. VIDEO or AUDIO
		 */
		public int getType() { return type; }
		
		/** Returns name of device */
		public String getName() { return name; }
		
		/** Returns path of device */
		public String getPath() { return path; }
		
		/**
		 * Returns true if the device offers an MPEG output format
		 */
		public boolean canDoMPEG() {
			try {
				DSFilterInfo.DSPinInfo[] dpis = filterInfo.getDownstreamPins();
				for(int j = 0; j < dpis.length; j++) {
					if(dpis[j].getName().equalsIgnoreCase("656")) return true;
					else {
						DSMediaType[] dmt = dpis[j].getFormats();
						for(int i = 0; i < dmt.length; i++) {
							if(dmt[i].getMajorType() == DSMediaType.MT_STREAM && (dmt[i].getSubType() == 60 || dmt[i].getSubType() == 0x0000007C || dmt[i].getSubType() == 0x00000078 || dmt[i].getSubType() == 0x0000007D || dmt[i].getSubType() == 0x0000007F)) return true;
						}
					}
				}
			} catch(Exception e) { e.printStackTrace(); }
			return false;
		}
		
		/**
		 * Find out whether device has a crossbar
		 * @return true if device has crossbar info
		 */
		public boolean hasCrossBar() {
			if(filterInfo.getCrossBarInfo() != null) return true;
			return false;
		}
		
		/**
		 * Connect crossbar pins. Does nothing if the device has no crossbar.
		 * @param pinIn input pin index
		 * @param pinOut output pin index
		 * @param rebuild passed on to the native call
		 */
		public void connectCrossBarPins(int pinIn, int pinOut, boolean rebuild) {
			
			if(!hasCrossBar()) return;
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(owner.crossBarConnect(owner.handle, pinIn, pinOut, rebuild)) {
			
				owner.dispatchSimpleEvent(-1, DSFiltergraph.FORMAT_CHANGED);
			}
		}
		
		/**
		 * returns index of the input connected to the crossbar output specified
		 * @param outPin index of output pin
		 * @return index of connected input, -2 if no crossbar present
		 */
		public int getCrossBarConnection(int outPin) {
			if(!hasCrossBar()) return -2;
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			
			return owner.nativeGetCrossBarConnection(owner.handle, outPin);
		}
		
		/**
		 * Returns DSCrossBarInfo instance holding CrossBar pin information
		 * @return DSCrossBarInfo instance
		 */
		public DSFilterInfo.DSCrossBarInfo getCrossBar() {
			
			return filterInfo.getCrossBarInfo();
		}
		
		/**
		 * Find out whether device has a TV tuner 
		 * @return true if device has TV tuner info
		 */
		public boolean hasTVTuner() {
			if(filterInfo.getTVTunerInfo() != null) return true;
			return false;
		}
		
		/**
		 * Returns DSTVTunerInfo instance holding TV-Tuner information
		 * @return DSTVTunerInfo instance
		 */
		public DSFilterInfo.DSTVTunerInfo getTVTuner() {
			
			return filterInfo.getTVTunerInfo();
		}
		
		/**
		 * Sets basic TV tuner parameters
		 * @return the first two values reported back by the native call, null if there is no tuner
		 */
		public int[] setBasicTVParameters(int ciIn, int caIn) {
			if(!hasTVTuner()) return null;
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			int[] res = {ciIn, caIn, -1, -1, -1, -1};
			owner.nativeSetTVParameters(owner.handle, res);
			return new int[] {res[0], res[1]};
		}
		
		/**
		 * Sets mode and input source of a TV tuner
		 * @return mode and source reported back by the native call, null if there is no tuner
		 */
		public int[] setTunerMode(int mode, int source) {
			if(!hasTVTuner()) return null;
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			int[] res = {-1, -1, mode, source, -1, -1};
			owner.nativeSetTVParameters(owner.handle, res);
			return new int[] {res[2], res[3]};
		}
		
		/**
		 * Returns the current tuner frequencies
		 * @return the two frequency values reported by the native call, null if there is no tuner
		 */
		public int[] getCurrentFrequencies() {
			if(!hasTVTuner()) return null;
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			int[] res = {-1, -1, -1, -1, 0, 0};
			owner.nativeSetTVParameters(owner.handle, res);
			return new int[] {res[4], res[5]};
		}
		
		/**
		 * Sets the tuner channel.
		 * 
		 * @param chNo channel number
		 * @param setFreq passed on to the native call
		 * @return result of the native call
		 */
		public int setTVChannel(int chNo, boolean setFreq) {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return owner.nativeSetTVChannel(owner.handle, chNo, setFreq);
		}
		
		/**
		 * Configure analog video decoder parameters
		 * @param inputType input type
		 * @param standard video standard
		 * @throws DSJException
		 */
		public void configureVDig(int inputType, int standard) throws DSJException {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(type == AUDIO) throw new DSJException("Method not supported by audio devices", DSJException.E_UNSUPPORTED);
			
			int[] params = new int[] {1, inputType, standard};
			int fc = -1;
			if((fc = owner.nativeSetMultiParameter(owner.getHandle(), params, "none")) < 0) {
				if(fc == -2147467262) throw new DSJException("QI IAMAnalogVideoDecoder failed", fc);
				else if(fc == -2147024846) throw new DSJException("Format not supported "+DSJException.hresultToHexString(fc), fc);
				else throw new DSJException("Failed to configure VDig "+DSJException.hresultToHexString(fc), fc);
			}
		}
		
		/**
		 * Retrieve current analog video decoder settings.
		 * @return settings as delivered by the native call
		 * @throws DSJException
		 */
		public int[] getVDigSettings() throws DSJException {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(type == AUDIO) throw new DSJException("Method not supported by audio devices", DSJException.E_UNSUPPORTED);
			
			int[] res = owner.nativeGetMultiParameter(owner.getHandle(), 1, 4);
			if(res[0] < 0) {
				if(res[0] == -2147467262) throw new DSJException("QI IAMAnalogVideoDecoder failed", res[0]);
				else throw new DSJException("Failed to get VDig settings "+DSJException.hresultToHexString(res[0]), res[0]);
			}
			return res;
		}
		
		/** Returns the dialogs supported by the device as bitflags (see VFW_SOURCE ... TV_AUDIO).
		 * @throws DSJException (Exception code -2 if graph is not in active state)
		 */
		public int getSupportedDialogs() {
			if (!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			
			// -1 means not queried yet, so the dialog caps are fetched from native code only once
			// per device.
			if(supportedDialogs == -1) supportedDialogs = owner.getDialogCaps(owner.handle, type);
			return supportedDialogs;
		}
	
		/**
		 * Shows a configuration dialog of the device
		 * 
		 * @param dialog flag of the dialog to show
		 * @return result of the native call, -1 if the dialog is not supported
		 */
		public int showDialog(int dialog) throws DSJException {
			
			if(!(owner.active && owner.getHandle() >= 0)) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			
			if(supportedDialogs < 0) supportedDialogs = getSupportedDialogs();
			if( (supportedDialogs & dialog) == 0) return -1;
				
			String title;
			if((title = owner.getWindowTitle(owner.asComponent())) == null || title.length() == 0) title = " ";
			
			if(type != AUDIO) owner.ensureImage();
			// Repaint is suppressed for the dialogs up to WDM_PREVIEW and turned back on
			// afterwards.
			if(dialog <= WDM_PREVIEW) owner.setIgnoreRepaint(true);
			
			int error;
			if((error = owner.nativeShowDialog(owner.handle, type, dialog, title)) < 0) throw new DSJException("Can't show dialog", error);
			else {
				// find the format index matching the newly connected media type
				try {
					if(dialog == WDM_CAPTURE || dialog == WDM_PREVIEW) {					
						DSFilter.DSPin dp = getDeviceOutput((dialog == WDM_PREVIEW) ? PIN_CATEGORY_PREVIEW : PIN_CATEGORY_CAPTURE);
						if(dp == null && dialog == WDM_PREVIEW) dp = getDeviceOutput(PIN_CATEGORY_CAPTURE);
						if(dp != null) {
							
							DSMediaType dsmNew = null;
							try { dsmNew = dp.getConnectionMediaType(); } 
							catch(DSJException dExc) { if(dExc.getErrorCode() == -2147220983) {
								try {
									Thread.sleep(500);
									dsmNew = dp.getConnectionMediaType();
								} catch (Exception e) { }
							}}
							if(dsmNew != null) {
								DSMediaType[] mts = dp.getPinInfo().getFormats();
								for(int i = 0; i < mts.length; i++) {
									// Formats are matched on subtype and bit depth. Subtype 1 also
									// compares sample rate and channel count, and other subtypes
									// compare width and height.
									if(mts[i].getSubType() == dsmNew.getSubType() && (mts[i].getSubType() == 1 ? (mts[i].getSampleRate() == dsmNew.getSampleRate()) : (mts[i].getWidth() == dsmNew.getWidth())) && (mts[i].getSubType() == 1 ? mts[i].getNumChannels() == dsmNew.getNumChannels() : mts[i].getHeight() == dsmNew.getHeight()) && mts[i].getBitDepth() == dsmNew.getBitDepth()) {
										selectedFormats[dp.getIndex()] = i;
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
				// The video size is renewed only after a successful format-type dialog on a video
				// or MPEG device.
				if(error == 0 && (type == VIDEO || type == MPEG) && dialog != WDM_DEVICE && dialog < CROSSBAR_1) updateVideoSize();
			}
			owner.setIgnoreRepaint(false);
			
			return error;
		}
		
		/** Refresh size params upon format change*/
		private void updateVideoSize() {
			
			// The aspect lock is lifted while the size changes, so the new ratio can be set. It is
			// put back at the end.
			boolean locked = owner.aspectLocked;
			owner.aspectLocked = false;
			owner.getFormatInfo(owner.handle, owner.formatInfo);
			owner.videoWidth = Math.abs(owner.formatInfo[0]);
			owner.videoHeight = Math.abs(owner.formatInfo[1]);
			owner.mediaWidth = owner.videoWidth;
			owner.mediaHeight = owner.videoHeight;
			
			
			owner.setPreferredSize(new Dimension(owner.videoWidth, owner.videoHeight));
			int sX1 = 0, sY1 = 0;
			try {
				sX1 = owner.findFrame(owner.asComponent()).getLocationOnScreen().x - owner.asComponent().getLocationOnScreen().x;
				sY1 = owner.findFrame(owner.asComponent()).getLocationOnScreen().y - owner.asComponent().getLocationOnScreen().y;
			} catch(Exception cce) { }//component not yet realized
			
			// The buffer rebuild and the destination rectangle are set under the owner's lock so
			// that rendering does not use a half-built buffer.
			synchronized(owner.getLock()) {
				owner.rebuildBuffer();
				owner.setDestRect(owner.handle, 0, 0, owner.videoWidth, owner.videoHeight, sX1, sY1, owner.displayFlags);
			}
			
			owner.dispatchSimpleEvent(-1, DSFiltergraph.FORMAT_CHANGED);
			// A height of 0 gives an infinite ratio, because this is float division.
			owner.aspectRatio = (float)owner.videoWidth / owner.videoHeight;
			owner.aspectLocked = locked;
		}
		
		
		/**
		 * Delivers a CaptureDeviceControls instance for the device.
		 *
		 * @return DeviceControls instance, null if no audio inputs are found
		 * @throws DSJException (Error code -2 if graph is not in active state or error code if controls are not available)
		 */
		public CaptureDeviceControls getControls() {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(controls != null) return controls;
			int[] data = new int[200];
			Vector dCaps = null;
			
			if(type != AUDIO) {
				if(CaptureDeviceControls.getVProcControls(videoPointer, data)) controls = new CaptureDeviceControls(VIDEO, videoPointer, data, null);
				else throw new DSJException("DeviceControls not available for video", DSJException.E_UNKNOWN);
			}
			else if(type == AUDIO) {
				dCaps = new Vector();
				int audioMixerIndex;
				// -1 means no audio inputs were found, and then null is returned instead of
				// throwing.
				if((audioMixerIndex = CaptureDeviceControls.getAudioInputs(audioPointer, data, dCaps)) != -1) {
					if(CaptureDeviceControls.getAudioInputMixer(audioPointer, audioMixerIndex, data)) controls = new CaptureDeviceControls(AUDIO, audioPointer, data, dCaps);
					else throw new DSJException("DeviceControls not available for audio", DSJException.E_UNKNOWN);
				}
				else return null;
			}
			return controls;
		}
		
		/**
		 * Returns the output pin of this device for the given pin category.
		 * 
		 * @param pinIndex The pin category of the output stream needed.
		 * @return DSPin found or null if there is no pin for that category.
		 * @throws DSJException (Exception code -2 if graph is not in active state)
		 */
		public DSFilter.DSPin getDeviceOutput(int pinIndex) {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			
			int pIndex = owner.getPinIndexForCategory(graphPointer, getID(), pinIndex);
			return pIndex >= 0 ? getPin(0, pIndex) : null;
		}
		
		/**
		 * Returns frame rates supported by the given output pin.
		 * @param pin DSPin to get supported frame rates from
		 * @return frame rate range of that pin
		 */
		public int[] getOutputFrameRates(DSFilter.DSPin pin) {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return pin.getCapabilityRange(0);
		}
		
		/**
		 * retrieves current frame rate of a pin. 
		 * 
		 * @param pin pin to read the frame rate from
		 * @return frame rate
		 * @throws DSJException (-42 or native error code if the frame rate can't be read)
		 */
		public float getFrameRate(DSFilter.DSPin pin) throws DSJException {
			if (!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			
			float result = owner.nativeGetPinFrameRate(graphPointer, getID(), pin.getIndex());
			if(result < 0) {
				// The native -2 is reported as -42 and -1 stays -1. Any other negative float is
				// cut to an int and used as the error code.
				int errCode = result == -2 ? -42 : (result == -1 ? -1 : (int)result);
				throw new DSJException("failed to get framerate "+errCode, errCode);
			}
			return result;
		}
		
		/**
		 * Sets the frame rate of an output pin.
		 * 
		 * @param pin pin to set frame rate for
		 * @param frameRate frame rate.
		 * @return frame rate now set on the pin
		 * @throws DSJException  (Exception code -401 if frameRate is outside the supported range)
		 */
		public float setFrameRate(DSFilter.DSPin pin, float frameRate) throws DSJException {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(type == AUDIO) throw new DSJException("Can't set frame rate for audio devices", DSJException.E_UNSUPPORTED);
			
			
			final int[] minMaxDefRate = pin.getCapabilityRange(0);
			
			// Only the min and max entries of the range are compared. The value in between is
			// ignored.
			if(frameRate < minMaxDefRate[0] || frameRate > minMaxDefRate[1]) throw new DSJException("Set capture device frame rate, value out of range", DSJException.E_OUT_OF_RANGE);
			boolean wasPlaying = owner.getRate() != 0;
			
			
			// The frame rate is sent as a whole number of thousandths, so 29.97 becomes 29970. Any
			// digits past three decimal places are cut off.
			int fpsSet = pin.setOutputFormat(0, new int[] {(int)(frameRate * 1000), 0, pin.getIndex()});
			if(fpsSet == 0) {
				owner.resetFrameRate();
				if(wasPlaying) owner.setRate(1f);
				return getFrameRate(pin);
			}
			else throw new DSJException("can't set framerate: "+DSJException.hresultToHexString(fpsSet), fpsSet);
		}
		
		/**
		 * Selects an output format of a pin.
		 * 
		 * @param pin pin to set format for
		 * @param index index of format of that pin
		 * @return result code, 1 if the pin is not connected, -1 if pin is null
		 * @throws DSJException (Exception code -2 if graph is not in active state, -400 if not in preview mode or index out of bounds)
		 */
		public int setOutputFormat(DSFilter.DSPin pin, int index) {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(owner.getState() != PREVIEW) throw new DSJException("Can't change format when record enabled", DSJException.E_NOT_AVAILABLE);
			if(pin == null) return -1;
			if(index >= pin.getPinInfo().getFormats().length) throw new DSJException("Format index out of bounds", DSJException.E_NOT_AVAILABLE);
			
			int result;
			DSFilter.DSPin dp = pin.connectedTo();
			if(type != AUDIO) {
				owner.ensureImage();
				// An unconnected pin passes -1, and a successful call then returns 1 instead of 0.
				result = pin.setOutputFormat(1, new int[] {index, dp == null ? -1 : 0, pin.getIndex()});
				if(dp != null && result == 0) updateVideoSize();
				else if(dp == null && result == 0) result = 1;
			}
			else {
				result = pin.setOutputFormat(11, new int[] {index, dp == null ? -1 : 0, pin.getIndex()});
			}
			// The chosen index is stored for any result that is not negative, including 1 for an
			// unconnected pin.
			if(result >= 0) selectedFormats[pin.getIndex()] = index;
			
			return result;
		}
		
		/**
		 * Sets cropping on an output pin.
		 * 
		 * @param pin pin to set cropping on
		 * @param cropLeft left edge
		 * @param cropTop top edge
		 * @param cropRight horizontal extent added to cropLeft
		 * @param cropBottom vertical extent added to cropTop
		 * @return result code, 1 if the pin is not connected
		 * @throws DSJException (Exception code -2 if graph is not in active state, -4 for invalid parameters, native error code if cropping fails)
		 */
		public int setCropSize(DSFilter.DSPin pin, int cropLeft, int cropTop, int cropRight, int cropBottom) throws DSJException {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(type == AUDIO) throw new DSJException("Can't set cropping for audio devices", DSJException.E_UNSUPPORTED);
			DSFilter.DSPin dp = pin.connectedTo();
			int[] minMaxDefRate = pin.getCapabilityRange(1);
			
			// The range holds min width, min height, max width and max height, which are checked
			// against left+right and top+bottom.
			if(cropLeft + cropRight < minMaxDefRate[0] || cropLeft + cropRight > minMaxDefRate[2] || cropTop + cropBottom < minMaxDefRate[1] || cropTop + cropBottom > minMaxDefRate[3]) throw new DSJException("parameter out of range", DSJException.E_UNSUPPORTED);
			int[] granul = pin.getCapabilityRange(2);
			if(granul[2] == 0 || granul[3] == 0) throw new DSJException("Device can't crop - 0 granularity", DSJException.E_UNSUPPORTED);
			// Only the left and top offsets must be multiples of the granularity. The extents are
			// not checked.
			if((cropLeft % granul[2]) != 0 || (cropTop % granul[3]) != 0) throw new DSJException("crop x or y: invalid parameter", DSJException.E_UNSUPPORTED);
			
			owner.ensureImage();
			// Capture is suspended during the format change. It is not turned back on if
			// setOutputFormat throws.
			owner.suspended = true;
			
			int result = pin.setOutputFormat(2, new int[] {selectedFormats[pin.getIndex()], dp == null ? -1 : 0, cropLeft, cropTop, cropLeft + cropRight, cropTop + cropBottom, pin.getIndex()});
			if(dp != null && result == 0) updateVideoSize();
			else if(dp == null && result == 0) result = 1;
			
			owner.suspended = false;
			if(result < 0) throw new DSJException("Failed to set cropping: "+DSJException.hresultToHexString(result), result);
			
			return result;
		}
		
		
		/**
		 * Retrieves index of selected format
		 * @param pin output pin to retrieve information about
		 * @return index, -1 for input pins
		 */
		public int getSelectedFormat(DSFilter.DSPin pin) {
			if(pin.getDirection() != 0) return -1;
			try {
			return selectedFormats[pin.getIndex()];
			} catch(Exception e) { return preferredFormat < 0 ? 0 : preferredFormat; }
		}
		
		/**
		 * Retrieves currently selected DSMediaType of an output pin.
		 * @param pin output pin to retrieve information about
		 * @return mediatype
		 */
		public DSMediaType getSelectedMediaType(DSFilter.DSPin pin) {
			return pin.getPinInfo().getFormats()[getSelectedFormat(pin)];
		}
		
		
		/**
		 * Retrieves the actual frame rate reported by the device.
		 * 
		 * @param pin output pin to get the actual frame rate of
		 * @return Frames per second, or 0 for input pins
		 * @throws DSJException (Error code -4 for audio devices, -39 if pin is null, native error code on failure)
		 * 
		 */
		public float getActualFramerate(DSFilter.DSPin pin) throws DSJException {
			if(!owner.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(type == AUDIO) throw new DSJException("No IAMVideoControl on audio devices", DSJException.E_UNSUPPORTED);
			if(pin == null) throw new DSJException("pin can not be null", DSJException.E_INVALID_ARG);
			if(pin.getDirection() != 0) return 0.0f;
			
			int[] result; 
			if((result = owner.nativeGetMultiParameter(owner.getHandle(), 2 | (pin.getIndex() << 8), 1))[0] < 0) throw new DSJException("Failed to get VideoControl framerate info: "+DSJException.hresultToHexString(result[0]), result[0]);
			// The native call reports the time per frame, and dividing 1000 by it gives frames per
			// second. For example, 40 gives 25.0. A result of 0 passes the sign check and returns
			// Infinity.
			return 1000.0f/result[0];
		}

	}

}
