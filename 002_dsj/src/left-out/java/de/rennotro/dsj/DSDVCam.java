package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * DSDVCam encapsulates a DirectShow graph which records, renders and manipulates a DV signal coming from a camera.
 */ 
public class DSDVCam extends DSFiltergraph implements AVCDevice{
	/**
	 * CAMERA, PREVIEW and AVC share the value 0. NO_AUDIO and AUDIO_BITS_16 are bits in the
	 * constructor flags.
	 */
	public static final int CAMERA = 0, VCR = 1, PREVIEW = 0, T2F = 1, F2T = 2, C2F = 3, RECORDING = 4, NO_AUDIO = 0x0800, AUDIO_BITS_16= 0x100000, AVC = 0, UVC = 1;

	private int captureMode, deviceType;
	private boolean audioEnabled;
	private String cameraFile = "", lastFileName = "";

	/**
	 * Creates a graph for previewing and recording the DV stream of the first DV device found.
	 * @param flags int a set of flags describing properties of the graph to be built.
	 * @param pcl listener for status and progress events
	 * @exception DSJException thrown if no suitable device can be found
	 */
	public DSDVCam(int flags, PropertyChangeListener pcl) throws DSJException{
		super();
		if(pcl != null) addPropertyChangeListener(pcl);
		// No device is named here, so native setup picks the first DV device and returns -300 if
		// there is none.
		setup(flags, DSFilterInfo.doNotRender());
		completeSetup();
	}

	/**
	* Creates a graph for previewing and recording the DV stream of the device described by <code>finfo</code>.
	* @param flags int a set of flags describing properties of the graph to be built.
	* @param finfo the DV device to use.
	* @param pcl listener for status and progress events.
	* @exception DSJException if <code>finfo</code> does not refer to a DV device or if the graph cannot be built.
	*/
	public DSDVCam(int flags, DSFilterInfo finfo, PropertyChangeListener pcl) throws DSJException{
		super();
		// The device is accepted if any downstream pin offers a format with major type 3 or a
		// subtype from 15 to 20.
		boolean valid = false;
		DSFilterInfo.DSPinInfo[] downPin = finfo.getDownstreamPins();
		for (int n = 0; n < downPin.length; n++){
			DSMediaType[] mt = downPin[n].getFormats();
			for (int i = 0; i < mt.length; i++){
				if(mt[i].getMajorType() == 3
				|| (mt[i].getSubType() >= 15 && mt[i].getSubType() <= 20)){
					valid = true;
					break;
				}
			}
			if(valid) break;
		}
		if(!valid) throw new DSJException("DSDVCam: FilterInfo does not point to a DV device", -1);
		if(pcl != null) addPropertyChangeListener(pcl);
		setup(flags, finfo);
		completeSetup();
	}

	private void setup(int flags, DSFilterInfo finfo) throws DSJException{
		// AUDIO_BITS_16 is handled in Java and cleared before toNativeFlags. The 16 bit switch
		// happens only when NO_AUDIO is not also set.
		if((flags & AUDIO_BITS_16) != 0){
			audioEnabled = (flags & NO_AUDIO) == 0;
			flags &= ~AUDIO_BITS_16;
		}
		int f = toNativeFlags(flags);
		type = 3;
		handle = initInstance(3);
		setName(String.valueOf(handle));
		initializeGraph(handle, DSEnvironment.getRequestedDebugLevel());
		setBackground(Color.black);
		if(invertFlag) modeFlags ^= 0x100;
		String msg = "DSDVCam, construction failed";
		try{
			status = setupDSDVCam(handle, f, finfo);
		}catch(Exception e){
			setupFailed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		// Any negative status fails construction. Only -300 and -303 get their own message, and
		// the status is always passed on as the error code.
		if(status < 0){
			setupFailed = true;
			switch(status){
			case -300: msg = "DSDVCam, no DV device found"; break;
			case -303: msg = "DSDVCam, DV device might be busy, can't render preview"; break;
			default: break;
			}
			throw new DSJException(msg, status);
		}else{
			// Movie mode and AVC/UVC devices return early, skipping the buffer wait and the
			// automatic start of playback.
			if(movieMode){
				getMovieInfo(handle, movieInfo);
				initMovie(handle);
				active = true;
				if(audioEnabled) switchTo16BitAudio();
				return;
			}
			if(avcDevice || uvcDevice){
				prepareGraph();
				getMovieInfo(handle, movieInfo);
				deviceType = (status >> 15) & 1;
				applyDeviceState();
				initMovie(handle);
				active = true;
				if(audioEnabled) switchTo16BitAudio();
				return;
			}		
			DSJUtils.logln(3, "DV - setup: "+status);
			int rep = 0;
			// Waits up to 20 x 100 ms, about 2 s, for the native buffer size to become non-zero.
			// Any exception ends the wait early without an error.
			try{ while(getBufferSize(handle) == 0 && rep ++ < 20) Thread.currentThread().sleep(100); } catch(Exception e){}
			prepareGraph();
			getMovieInfo(handle, movieInfo);
			// Status bit 12 is reported with the -305 code, and bit 15 becomes the device type (0
			// AVC, 1 UVC).
			if((status >> 12 & 1) != 0) reportStatus(-305, 12);
			deviceType = (status >> 15) & 1;
			applyDeviceState();
			initMovie(handle);
			active = true;
			if(audioEnabled) switchTo16BitAudio();
			if(!movieMode && (previewFlag || recordFlag || dumpFlag)) startPlayback();
		}
	}
	
	private void switchTo16BitAudio(){ // re-renders the splitter's audio output as 16 bit
		try{
			DSJUtils.logln(4, "changing splitter audio output type to 16bit, 48khz");
			// pause() and stop() here are this class's tape transport overrides. The graph is
			// stopped before the renderer is removed, then the upstream audio pin is rendered
			// again so it connects anew. Failures are only logged.
			pause();
			stop();
			DSFilter split = findRenderer(1);
			DSFilter.DSPin in = split.getPin(1, 0);
			DSFilter.DSPin audioPin = in.connectedTo();
			removeFilter(split, false);
			play();
			stop();
			audioPin.getFilter().renderPin(audioPin);
			play();
		}catch(Exception e){ DSJUtils.logln("failed to switch to 16 bit output type: "+e.toString()); }
	}
	
	/**
	 * Returns the device mode, <code>DSDVCam.CAMERA</code> or <code>DSDVCam.VCR</code>.
	 *
	 * @return int
	 */
	public int getDeviceMode(){
		// The status layout is: bits 0-7 operation mode, bits 8-11 device mode, bit 12 the -305
		// report, bit 15 device type.
		return status >> 8 & 0xF;
	}
	
	public int getOperationMode(){
		return status & 0xFF;
	}
	
	void setState(int state){
		// Only the low 8 bits are replaced, so state must lie in 0..255 or it spills into the
		// device mode bits.
		status = (status & ~0xFF) | state;
	}
	
	/**
	 * Returns one of <code>DSDVCam.UVC</code> or <code>DSDVCam.AVC</code> depending on the type of device in use.
	 */
	public int getDeviceType(){
		return deviceType;
	}

	@Override
	final void clearHandle(){
		handle = -1;
	}

	/** 
	 * Rewind tape.
	 * @exception DSJException is thrown if the graph is not active or the device reports it has no tape.
	 */
	public void rewind() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		// Every transport command uses commandSize 0x40 with the opcode in transportArgs[4]. A
		// native result of -305 means the device has no tape.
		commandSize = 0x40;
		transportArgs[4] = 0x00;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/**
	 * Scan tape backward.
	 * @exception DSJException is thrown if the graph is not active or the device reports it has no tape.
	 */
	public void scanBwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		commandSize = 0x40;
		transportArgs[4] = 0x02;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/**
	 * Step backward a single frame.
	 * @exception DSJException is thrown if the graph is not active or the device reports it has no tape.
	 */
	public void stepBwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x04;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/**
	 * Fast forward tape.
	 *
	 * @exception DSJException is thrown if the graph is not active or the device reports it has no tape.
	 */
	public void fastFwd() throws DSJException{	
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x01;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/**
	 * Scan tape forward.
	 *
	 * @exception DSJException is thrown if the graph is not active or the device reports it has no tape.
	 */
	public void scanFwd() throws DSJException{	
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x03;
			if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/**
	 * Step forward a single frame.
	 *
	 * @exception DSJException is thrown if the graph is not active or the device reports that is has no tape.
	 */
	public void stepFwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x05;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/** 
	 * Toggles pause on the tape transport.
	 * @exception DSJException is thrown if the graph is not active or the device reports that it has no tape.
	 */
	@Override
	public void pause() {
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x06;
			// transportArgs[0] flips between 0 and 1, so successive calls alternate. stop() resets
			// it to 0, so the next pause() starts from 0 again.
			transportArgs[0] = transportArgs[0] == 0 ? 1 : 0;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
	}

	/** 
	 * Stop tape.
	 * @exception DSJException is thrown if the graph is not active or the device reports that it has no tape.
	 */
	@Override
	public void stop() {
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x07;
			transportArgs[0] = 0;
		if(handleMovieTransport(handle, transportArgs, commandSize) == -305) throw new DSJException("DSDVCam, device has no tape", -305);
		// Sets the shared flag to 0 so the next pause() call toggles from a known state.
		switch(captureMode){
		}
	}

	/** 
	 * Toggles recording to tape.
	 * @exception DSJException is thrown if the graph is not active.
	 */
	public void record() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x08;
			// record() and grabToDisc() toggle the same transportArgs[2] flag. The native result
			// is ignored, so a missing tape raises no exception here.
			transportArgs[2] = transportArgs[2] == 0 ? 1 : 0;
		handleMovieTransport(handle, transportArgs, commandSize);
	}

	/**
	 * Toggles grabbing the signal to file.
	 * @exception DSJException is thrown if the graph is not active.
	 */
	public void grabToDisc() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
			commandSize = 0x40;
			transportArgs[4] = 0x09;
			transportArgs[2] = transportArgs[2] == 0 ? 1 : 0;
		handleMovieTransport(handle, transportArgs, commandSize);
	}
	
	/**
	 * Seeks the tape to the given time code (hours, minutes, seconds, frames).
	 * @exception DSJException if the graph is not active, the device is not in VCR mode or is a USB device.
	 */
	public void seekToTime(int h, int m, int s, int f) throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		if(getDeviceMode() != DSDVCam.VCR) throw new DSJException("DSDVCam: Device not in VCR mode", -4);
		if(deviceType == UVC) throw new DSJException("DSDVCam: seekToTime not supported for USB Devices", -4);
		// Seeking uses the longer 0x80 command with hours, minutes, seconds and frames in slots 4
		// to 7.
		commandSize = 0x80;
		transportArgs[4] = h;
		transportArgs[5] = m;
		transportArgs[6] = s;
		transportArgs[7] = f;
		handleMovieTransport(handle, transportArgs, commandSize);
	}
	
	public void seekToTime(int ms){
		// Splits milliseconds into clock parts, e.g. 3,723,500 ms gives h 1, m 2, s 3.
		int h = ms / 3600000,
			m = (ms % 3600000) / 60000,
			s = (ms % 60000) / 1000,
			f = (int)((ms % 1000) * getFrameRate() / 1000);
		seekToTime(h, m, s, f);
	}
	
	public int sendRawAVC(byte[] blob){
		if(!active) throw new DSJException("Graph not active", -2);
		return nativeSendRawCommand(handle, 3, 0, blob);
	}
	
	public Dimension setResolution(){
		if(!active) throw new DSJException("Graph not active", -2);
		// Events are forced on so the resize report below is delivered, then the caller's setting
		// is restored.
		boolean ignEv = ignoreEvents;
		ignoreEvents = false;
			
		int res = nativeSetResolution(handle);
		// The native result packs width into the high 16 bits and height into the low 16 bits,
		// e.g. 0x02D00240 gives 720 x 576.
		this.width = res >> 16;
		this.height = res & 0xffff;
		this.lastWidth = this.width;
		this.lastHeight = this.height;
			
		reportStatus(-1, 5);
		aspectRatio = (float)this.width / (float)this.height;
		ignoreEvents = ignEv;
		return new Dimension(this.width, this.height);
	}
	
	native int nativeSetResolution(long handle);
	
	native int setupDSDVCam(long handle, int flags, DSFilterInfo finfo);
	
	/**
	 * Writes a file to tape.
	 * @param fname String name of the file to be written to tape.
	 * @param devIdx int values below 1 are treated as 1
	 * @exception DSJException if the graph is not active or writing fails.
	 */
	public void writeFileToTape(String fname, int devIdx){
		if(!active) throw new DSJException("Graph not active", -2);
		captureMode = F2T;
		if(devIdx <= 0) devIdx = 1;
		status = writeToTape(handle, fname, devIdx);
		if(status < 0) throw new DSJException("tape dump failed: "+DSJException.hresultToHexString(status), status);
		else reportStatus(-1, 4);
	}

	native int writeToTape(long handle, String fname, int devIdx);

	/**
	 * Writes the tape to a file.
	 * @param fname String path (including filename and extension) of the file about to be created.
	 * @param filterInfo DSFilterInfo contains description of filters up to encoder & muxer --> may be null
	 * @param encode boolean if true an encoded stream will be connected directly to the preview pin of the encoder (if filterInfo is provided)
	 * @param muxed boolean if true a muxer filter will be tried to add to the graph.
	 * @param buffered int output type; 3 forces a .dv extension.
	 */
	public void grabTapeToFile(String fname, DSFilterInfo filterInfo, boolean encode, boolean muxed, int buffered) {
		if(!active) throw new DSJException("Graph not active", -2);
		captureMode = T2F;
		setBusy(true);
		// lastFileName keeps the part after the last '/'. changeCaptureFile uses it to find the
		// writer filter, and it also decides between the "Mux", "File Writer" and "dsj_Dump"
		// filters.
		try { lastFileName = fname.substring(fname.lastIndexOf("/") + 1); } catch(Exception e) {}
		try{
			// With buffered 3 the extension is replaced by ".dv", e.g. "clip.avi" becomes
			// "clip.dv". A name without '.' throws inside the try and stays unchanged.
			if(buffered == 3 && fname.toLowerCase().indexOf(".dv") < 0) fname = fname.substring(0, fname.lastIndexOf(".")) + ".dv";
		}catch(Exception e){}
		try { lastFileName = fname.substring(fname.lastIndexOf("/") + 1); } catch(Exception e) {}
		try{
			File f = new File(fname );
			// Parent directories and an empty file are created before the native call. Any
			// failure, including a name without a parent directory, is ignored.
			if(!(new File(f.getParent())).getAbsoluteFile().exists())(new File(f.getParent())).getAbsoluteFile().mkdirs();
			f.createNewFile();
		}catch(Exception e){}
		
		// A null filterInfo or one whose name contains "none" is replaced by defaultInfo(), and
		// any other is converted. The caller's preferred format is carried over only when a
		// filterInfo was given.
		if(needsConversion(fname)){
			boolean hadInfo = filterInfo != null;
			int pp = hadInfo ? filterInfo.getPreferredFormat() : 0;
			if(filterInfo == null || filterInfo.getName().indexOf("none") != -1) filterInfo = defaultInfo();
			else filterInfo = convertInfo(filterInfo);
			if(hadInfo) filterInfo.setPreferredFormat(pp);
		}

		int res = tapeToFile(handle, fname, filterInfo, encode, muxed, buffered);
		setBusy(false);
		if(res < 0) throw new DSJException("tape grab failed: "+DSJException.hresultToHexString(res), res);
		status = res;
		reportStatus(-1, 4);
	}

	native int tapeToFile(long handle, String fname, DSFilterInfo previewInfo, boolean encode, boolean muxed, int buffered);
	
	/**
	 * Write stream from camera directly to file.
	 * @param fname String path (including filename and extension) of the file about to be created.
	 * @param filterInfo DSFilterInfo contains description of filters up to encoder & muxer --> may be null
	 * @param encode boolean if true an encoded stream will be connected directly to the preview pin of the encoder (if filterInfo is provided)
	 * @param muxed boolean if true a muxer filter will be tried to add to the graph.
	 */
	public void cameraToFile(String fname, DSFilterInfo filterInfo, boolean encode, boolean muxed) {
		if(!active) throw new DSJException("Graph not active", -2);
		captureMode = C2F;
		setBusy(true);
		try { lastFileName = fname.substring(fname.lastIndexOf("/") + 1); } catch(Exception e) {}
		try{
			File f = new File(fname);
			if(!(new File(f.getParent())).getAbsoluteFile().exists())(new File(f.getParent())).getAbsoluteFile().mkdirs();
			f.createNewFile();
		}catch(Exception e){}
		cameraFile = fname;
		if(needsConversion(fname)){
			boolean hadInfo = filterInfo != null;
			int pp = hadInfo ? filterInfo.getPreferredFormat() : 0;
			if(filterInfo == null || filterInfo.getName().indexOf("none") != -1) filterInfo = defaultInfo();
			else filterInfo = convertInfo(filterInfo);
			if(hadInfo) filterInfo.setPreferredFormat(pp);
		}
		// A still-null filterInfo is sent to native code as DSFilterInfo.doNotRender().
		status = camToFile(handle, cameraFile, filterInfo == null ? DSFilterInfo.doNotRender() : filterInfo, encode, muxed);
		setBusy(false);
		reportStatus(-1, 4);
	}

	native int camToFile(long handle, String fname, DSFilterInfo previewInfo, boolean encode, boolean muxed);
	
	/** 
	 * Switches capture to a new file, stopping and restarting playback.
	 * @param fname String path of the new file.
	 * @param doRec boolean if true recording is started again afterwards.
	 * @exception DSJException is thrown if the graph is currently in preview mode or no file writer is found.
	 */
	public void changeCaptureFile(String fname, boolean doRec) {
		// The order matters: turn recording off if it is on, stop, point the writer at the new
		// file, then play again. A VCR is paused, and paused a second time unless the transport
		// state reads 4296.
		if(getState() == 0) throw new DSJException("Graph is in preview mode", -51);
		boolean on = nativeGetParameter(handle, 0, -1) == 1;
		if(on) record();
		stop();
		DSFilter fw = null;
		if(DSJUtils.isMuxName(lastFileName)) fw = findFilterByName("Mux");
		else if(lastFileName.indexOf(".dv") < 0)	fw = findFilterByName("File Writer");
		else fw = findFilterByName("dsj_Dump");
		// Falls back to a filter named after the last file when the standard writer names are not
		// found.
		if(fw == null) fw = findFilterByName(lastFileName);
		if(fw == null) throw new DSJException("cant find FileWriter", -1);
		fw.setParameter("src", fname);
		play();
		if(getDeviceMode() == VCR){
			pause();
			if(getExtTransportState() != 4296) pause();
		}
		if(doRec) record();
		
		reportStatus(-1, 4);
	}
	
	/**
	 * Switches the graph to preview mode.
	 * @exception DSJException if the graph is not active.
	 */
	public void setPreview() {
		if(!active) throw new DSJException("Graph not active", -2);
		int cc = captureMode;
		setBusy(true);
		status = nativeSetPreview(handle);
		// Any overlay is cleared and dropped when switching to preview.
		if(overlay != null){
			overlay.clear();
			overlay = null;
		}
		setBusy(false);
		reportStatus(-1, 4);
	}
	
	public int getExtTransportState(){
		return nativeGetParameter(handle, 1, -1);
	}

	native int nativeSetPreview(long handle);

	@Override
	final long getHandle(){ return handle; }
}
