package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;

/*
   Implements a class to work with digital video devices
   (firewire or usb), AVC and UVC devices respectively.
*/

public class DSDVCam extends DSFiltergraph implements AVCDevice {
	
	private int lastOperation;
	private int deviceType;
	private String captureFile = "";
	private String captureFileName = "";
	private boolean hasAudio;
	
	/**
	 * Construct a <code>DSDVCam</code> object capable of handling a DV
	 * device.<br><br>
	 *
	 * With <code>AUDIO_BITS_16</code> set and <code>NO_AUDIO</code> not set
	 * the audio output is switched to 16 bit, 48khz after setup.<br>
	 *
	 * @param flags parameter that controls device behaviour
	 * @throws DSJException if no device found or construction fails
	 */
	public DSDVCam(int flags, PropertyChangeListener l) throws DSJException {
		// The listener is registered before setup so events dispatched while configuring reach it.
		if (l != null) addPropertyChangeListener(l);
		configure(flags, DSFilterInfo.doNotRender());
		startEventThread();
	}

	/**
	 * Construct a <code>DSDVCam</code> object capable of handling the
	 * DV hardware specified in <code>info</code>
	 *
	 * @param flags parameter that controls device behaviour
	 *
	 * @param info DSFilterInfo of the DV hardware to address
	 *
	 * @see de.rennotro.dsj.DSFilterInfo
	 *
	 * @throws DSJException if info does not point to a DV device
	 */
	public DSDVCam(int flags, DSFilterInfo info, PropertyChangeListener l) throws DSJException {
		DSFilterInfo.DSPinInfo[] pInfos = info.getDownstreamPins();
		boolean foundDV = false;
		
		for (int i=0; i<pInfos.length; i++) {
			DSMediaType[] mts = pInfos[i].getFormats();
			for (int j=0; j<mts.length; j++) {
				// The first format with major type 3 or subtype 15..20 qualifies the device. The
				// check runs before any native handle exists.
				if (mts[j].getMajorType() == DSMediaType.MT_INTERLEAVED || (mts[j].getSubType() >= 15 && 
					mts[j].getSubType() <= 20)) {
					foundDV = true;
					break;
				} 	
			}
			if (foundDV) break;
		}
		
		if (!foundDV) throw new DSJException("DSDVCam: FilterInfo does not point to a DV device", DSJException.E_UNKNOWN);
		if (l != null) addPropertyChangeListener(l);
		configure(flags, info);
		startEventThread();
	}
	
	private void configure(int flags, DSFilterInfo info) throws DSJException {
		// AUDIO_BITS_16 is consumed here and cleared before applyFlags, so the native setup never
		// sees it. The 16-bit switch runs only when NO_AUDIO is also clear.
		if ((flags &  AUDIO_BITS_16) != 0) {
			hasAudio = (flags &  NO_AUDIO) == 0;
			flags &= ~AUDIO_BITS_16;
		}
		
		flags = applyFlags(flags);
		
		// type must be set before initInstance. The returned handle is needed by every later
		// native call.
		type = 3;
		handle = initInstance(type);
		setName(String.valueOf(handle));
		initializeGraph(handle, DSEnvironment.getDebugLevelCap());
		setBackground(Color.black);
		// XOR flips bit 0x100 rather than setting it.
		if (hasAudioStream) outFlags = 0x100 ^ outFlags;
		
		try {
			
		
		displayMode = setupDSDVCam(handle, flags, info);
		} catch (Exception e) {
			// Any native exception marks the instance released so it is not used afterwards.
			released = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		
		// Negative results are failures: -300 means no device, -303 a busy device. Other codes get
		// a generic text, and every code goes into the exception.
		if (displayMode < 0) {
			String txt = "DSDVCam, construction failed";
			released = true;
			if (displayMode == DSJException.E_NO_DEVICE) txt = "DSDVCam, no DV device found";
			else if (displayMode == DSJException.E_DV_BUSY) txt = "DSDVCam, DV device might be busy, can't render preview";
			throw new DSJException(txt, displayMode);
		}
		// Bit 15 of the setup result selects AVC (0) or UVC (1).
		deviceType = (displayMode >> 15) & 0x1;
		
		if (headless) {
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			active = true;
			if (hasAudio) releaseComObjects();
			return;
		}
		if (!vmr7 && !vmr9) {
			DSJUtils.logln(3, "DV - setup: " + displayMode);

			int i = 0;
			try {
				// Polls up to 20 times at 100 ms, about 2 s, for a non-zero buffer size. Setup
				// continues even if it stays zero.
				while (getBufferSize(handle) == 0 && i++<20) {
					Thread.currentThread().sleep(100);
				}
			} catch (Exception e) { }
			
			refreshFormat();
			
			getMovieInfo(handle, movieInfo);
			
			// Bit 12 of the setup result raises event -305.
			if (((displayMode >> 12) & 0x1) != 0) dispatchSimpleEvent(DSJException.E_NO_TAPE, GRAPH_ERROR);
			
			initRendering();
			startGraph(handle);
			active = true;
			if (hasAudio) releaseComObjects();
			if (headless) return;
			if (nativeRender || javaAutoDraw || d3d9) startRenderThread();
			return;
		} 
		
		refreshFormat();
		getMovieInfo(handle, movieInfo);
		initRendering();
		startGraph(handle);
		active = true;
		if (hasAudio) releaseComObjects();
	}
	
	/**
	 * Switches audio to 16 bit by rebuilding the audio path. pause() and stop() here are this
	 * class's tape commands. The upstream pin is taken before the renderer is removed, then
	 * re-rendered to build a new one. Failures are only logged.
	 */
	private void releaseComObjects() {
		try {
			DSJUtils.logln(4, "changing splitter audio output type to 16bit, 48khz");
			DSFilter f;
			
			pause();
			stop();
			
			f = findRenderer(1);
			DSFilter.DSPin p = f.getPin(DSFilter.PINDIR_INPUT, 0).connectedTo();
			removeFilter(f, false);

			play();	
			stop();			
			
			p.getFilter().renderPin(p);
			play();
		} catch (Exception e) {
			DSJUtils.logln("failed to switch to 16 bit output type: " + e.toString());
		}
	}

	/**
	 * Get device mode (VCR, CAM)
	 * @return int - device mode (DSDVCam.VCR, DSDVCam.CAM)
	 */
	public int getDeviceMode() {
		// Bits 8-11 hold the device mode and the low byte the operation. For example 0x0104 is VCR
		// while RECORDING.
		return ((displayMode >> 8) & 0xF);
	}
	
	public int getOperationMode() {
		return (displayMode & 0xFF);
	}
	
	void setState(int mode) {
		// Only the low byte is replaced, so mode must fit in 8 bits or it spills into the device
		// mode.
		displayMode = (displayMode & ~0xFF) | mode;
	}
	
	public int getDeviceType() {
		return deviceType;
	}
	
	final void clearHandle() {
		handle = -1;
	}
	
	/**
	 * Rewind tape.
	 * @throws DSJException
	 */
	public void rewind() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		// Flag 64 selects a transport command. commandArray[4] holds its code: 0 rewind, 1 fast
		// forward, 2/3 scan back/forward, 4/5 step back/forward, 6 pause, 7 stop, 8 record, 9
		// grab.
		transportFlags = 64;
		commandArray[4] = 0;
		
		// Only -305 raises an exception; other results are ignored.
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
		
	}
	
	/**
	 * Scan (fast) rewind through tape.
	 * @throws DSJException
	 */
	public void scanBwd() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 2;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
	}
	
	/**
	 * Step back on tape.
	 * @throws DSJException
	 */
	public void stepBwd() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 4;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
		
	}
	
	/**
	 * Fast forward through tape.
	 * @throws DSJException
	 */
	public void fastFwd() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 1;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
	}
	
	/**
	 * Scan (fast) forward through tape.
	 * @throws DSJException
	 */
	public void scanFwd() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 3;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
	}
	
	/**
	 * Step forward on tape.
	 * @throws DSJException
	 */
	public void stepFwd() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 5;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
		
	}
	
	/**
	 * Pause tape. Toggles the pause state.
	 * @throws DSJException
	 */
	public void pause() {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 6;
		// Each call toggles the pause bit. stop() clears it, so the first pause after a stop
		// pauses.
		commandArray[0] = commandArray[0] == 0 ? 1 : 0;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
		
	}
	
	/**
	 * Stop tape.
	 * @throws DSJException
	 */
	public void stop() {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		
		transportFlags = 64;
		commandArray[4] = 7;
		commandArray[0] = 0;
		
		if ((res = handleMovieTransport(handle, commandArray, transportFlags)) == -305) throw new DSJException("DSDVCam, device has no tape", res);
	}
	
	/**
	 * Start recording (or switch off recording() if already recording).
	 * @throws DSJException
	 */
	public void record() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		transportFlags = 64;
		commandArray[4] = 8;
		// record and grabToDisc toggle the same slot, so each undoes the other's on state. The
		// result is not checked.
		commandArray[2] = commandArray[2] == 0 ? 1 : 0;

		handleMovieTransport(handle, commandArray, transportFlags);
	}
	
	/**
	 * Start grabbing from tape to disk (or switch off if already grabbing).
	 * @throws DSJException
	 */
	public void grabToDisc() throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		transportFlags = 64;
		commandArray[4] = 9;
		commandArray[2] = commandArray[2] == 0 ? 1 : 0;
		
		handleMovieTransport(handle, commandArray, transportFlags);

	}
	
	
/* ------------------------------
TIMECODE METHODS 
------------------------------- */
	
	/**
	 * Seek to specific timecode location 
	 *
	 * @throws DSJException
	 *
	 * @param h int - hour
	 * @param m int - minute
	 * @param s int - second
	 * @param f int - frame
	 */
	public void seekToTime(int h,int m,int s,int f) throws DSJException {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if (getDeviceMode() != VCR) throw new DSJException("DSDVCam: Device not in VCR mode", DSJException.E_UNSUPPORTED);
		if (deviceType == UVC) throw new DSJException("DSDVCam: seekToTime not supported for USB Devices", DSJException.E_UNSUPPORTED);
		// Flag 0x80 selects a timecode seek with h, m, s, f in slots 4..7.
		transportFlags =  0x80;
		commandArray[4] = h; commandArray[5] = m; commandArray[6] = s; commandArray[7] = f;
		handleMovieTransport(handle, commandArray, transportFlags);
	}
	
	
	/**
	 * Seek to specific timecode location 
	 *
	 * @param time int - position in milliseconds
	 */
	public void seekToTime(int time) {
		// Milliseconds split into fields, e.g. 3723500 gives 1 h, 2 min, 3 s.
		seekToTime(time/3600000, (time%3600000)/60000, (time%60000)/1000, (int)((time%1000) * getFrameRate() / 1000));
	}

	/**
	 * Send raw AVC multimedia command to connected DV device.
	 *
	 * @param cmd byte[] - the AVC command bytes
	 *
	 * @return int - result of the native command
	 */
	public int sendRawAVC(byte[] cmd) {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return nativeSendRawCommand(handle, 3, 0, cmd);
	}
	
	/**
	 * Reads current format details from DV device.
	 *
	 * @return Dimension - Dimension holding resolution of current stream
	 */
	public Dimension setResolution() {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The aspect lock is lifted while the new size is applied, then restored. The native
		// result packs width<<16 | height, e.g. 0x02D00240 is 720x576.
		boolean lock = aspectLocked;
		aspectLocked = false;
		int res = nativeSetResolution(handle);
		videoWidth = res >> 16;
		videoHeight = res & 0xFFFF;
		mediaWidth = videoWidth;
		mediaHeight = videoHeight;
		dispatchSimpleEvent(-1, FORMAT_CHANGED);
		aspectRatio = (float)videoWidth/videoHeight;
		aspectLocked = lock;
		return new Dimension(videoWidth, videoHeight);
	}
	native int nativeSetResolution(long handle);
	
	//#####native methods#####//
	native int setupDSDVCam(long handle, int mode, DSFilterInfo mt);
	
	public void writeFileToTape(String file, int count) {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		lastOperation = 2;
		// A count of zero or below writes once.
		if (count <= 0) count = 1;
		displayMode = writeToTape(handle, file, count);
		if (displayMode < 0) throw new DSJException("tape dump failed: " + DSJException.hresultToHexString(displayMode), displayMode);
		dispatchSimpleEvent(-1, DV_STATE_CHANGED);
	}
	
	native int writeToTape(long handle, String file, int count);
	
	public void grabTapeToFile(String file, DSFilterInfo encoder, boolean primaryFlag, boolean secondaryFlag, int format) {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		lastOperation = 1;
		// Callbacks stay suspended during the native rebuild.
		setSuspended(true);
		try {
			// Only '/' is treated as a separator; a path without one is kept whole.
			captureFileName = file.substring(file.lastIndexOf("/") + 1);
		} catch (Exception e) { }
		try {
			// format 3 forces a .dv extension
			if (format == 3 && file.toLowerCase().indexOf(".dv") < 0) file = file.substring(0, file.lastIndexOf(".")) + ".dv";
			captureFileName = file.substring(file.lastIndexOf("/") + 1);
		} catch (Exception e) { }
		try {
			File f = new File(file);
			// Directory and file creation failures are swallowed; the native call reports the real
			// outcome.
			if (!new File(f.getParent()).getAbsoluteFile().exists()) new File(f.getParent()).getAbsoluteFile().mkdirs();
			f.createNewFile();
		} catch (Exception e) { }
		if (isWmFile(file)) {
			DSFilterInfo source = encoder;
			// A null encoder or one whose name contains "none" falls back to the default encoder.
			// The preferred format of a given encoder is carried over either way.
			if (encoder != null && encoder.getName().indexOf("none") == -1) encoder = resolveProfile(encoder);
			else encoder = defaultProfile();
			if (source != null) encoder.setPreferredFormat(source.getPreferredFormat());
		}
		int res = tapeToFile(handle, file, encoder, primaryFlag, secondaryFlag, format);
		setSuspended(false);
		if (res < 0) throw new DSJException("tape grab failed: " + DSJException.hresultToHexString(res), res);
		displayMode = res;
		dispatchSimpleEvent(-1, DV_STATE_CHANGED);
	}
	
	native int tapeToFile(long handle, String file, DSFilterInfo encoder, boolean primaryFlag, boolean secondaryFlag, int format);
	
	public void cameraToFile(String file, DSFilterInfo encoder, boolean primaryFlag, boolean secondaryFlag) {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		lastOperation = 3;
		setSuspended(true);
		try {
			captureFileName = file.substring(file.lastIndexOf("/") + 1);
		} catch (Exception e) { }
		try {
			File f = new File(file);
			if (!new File(f.getParent()).getAbsoluteFile().exists()) new File(f.getParent()).getAbsoluteFile().mkdirs();
			f.createNewFile();
		} catch (Exception e) { }
		captureFile = file;
		if (isWmFile(file)) {
			DSFilterInfo source = encoder;
			if (encoder != null && encoder.getName().indexOf("none") == -1) encoder = resolveProfile(encoder);
			else encoder = defaultProfile();
			if (source != null) encoder.setPreferredFormat(source.getPreferredFormat());
		}
		// A null encoder is passed as doNotRender.
		displayMode = camToFile(handle, captureFile, encoder == null ? DSFilterInfo.doNotRender() : encoder, primaryFlag, secondaryFlag);
		setSuspended(false);
		dispatchSimpleEvent(-1, DV_STATE_CHANGED);
	}
	
	native int camToFile(long handle, String file, DSFilterInfo encoder, boolean primaryFlag, boolean secondaryFlag);
	
	public void changeCaptureFile(String file, boolean restartRecording) {
		// State 0 is preview, where there is no capture file to change.
		if (getState() == 0) throw new DSJException("Graph is in preview mode", DSJException.E_WRONG_STATE);
		// Parameter 0 equal to 1 means recording. record() toggles it off before stopping.
		if (nativeGetParameter(handle, 0, -1) == 1) record();
		stop();
		DSFilter writer;
		// The writer is looked up from the name of the last capture: muxed files use "Mux",
		// non-.dv files "File Writer", .dv files "dsj_Dump". The name itself is the fallback.
		if (DSJUtils.isMuxedFormat(captureFileName)) writer = findFilterByName("Mux");
		else if (captureFileName.indexOf(".dv") < 0) writer = findFilterByName("File Writer");
		else writer = findFilterByName("dsj_Dump");
		if (writer == null) writer = findFilterByName(captureFileName);
		if (writer == null) throw new DSJException("cant find FileWriter", DSJException.E_UNKNOWN);
		writer.setParameter("src", file);
		play();
		// In VCR mode pause toggles. A second call runs unless the transport reports 4296.
		if (getDeviceMode() == VCR) {
			pause();
			if (getExtTransportState() != 4296) pause();
		}
		if (restartRecording) record();
		dispatchSimpleEvent(-1, DV_STATE_CHANGED);
	}
	
	public void setPreview() {
		if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		setSuspended(true);
		displayMode = nativeSetPreview(handle);
		// The overlay filter is released on return to preview.
		if (overlayFilter != null) {
			overlayFilter.release();
			overlayFilter = null;
		}
		setSuspended(false);
		dispatchSimpleEvent(-1, DV_STATE_CHANGED);
	}
	
	public int getExtTransportState() {
		return nativeGetParameter(handle, 1, -1);
	}
	
	final long getHandle() {
		return handle;
	}
	
	native int nativeSetPreview(long handle);
	
	
	/**
	 * CAMERA/VCR are device-mode values (bits 8-11). PREVIEW..RECORDING are low-byte operation
	 * modes. AVC/UVC are bit-15 device types. NO_AUDIO and AUDIO_BITS_16 are constructor flags.
	 */
	public static final int CAMERA = 0,
	                    VCR = 1,
	
						PREVIEW = 0x0,
						T2F = 0x1,
                        F2T = 0x2,
						C2F = 0x3,
						
						RECORDING = 0x4,
						
                        NO_AUDIO = 0x800,
						AUDIO_BITS_16 = 0x100000,
                        
                        AVC = 0,
                        UVC = 1;


}
