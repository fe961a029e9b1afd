package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Filtergraph class to set up capture filtergraphs. Use <code>queryDevices()</code> to get
 * information about the DirectShow capture devices available in the system.<br/>
 * The DirectShow filtergraph is created as part of the constructor and must always
 * be released with the <code>dispose()</code> method (inherited from DSFiltergraph).<br/>
 * <br/>
 * If the class is not instantiated with a video capture device, the first video capture device
 * is used; the same applies to the first audio capture device.
 *
 * @see de.rennotro.dsj.DSEnvironment
 * @see de.rennotro.dsj.DSFilterInfo
 */

public class DSCapture extends DSFiltergraph {

    /**
     * Capture state: preview only, no capture file set
     **/
    public static final int PREVIEW = 0;
    /**
     * Capture state: capture file set, not recording
     **/
    public static final int ARMED = 1;
    /**
     * Capture state: recording
     **/
    public static final int RECORDING = 2;

    /**
     * Used with <code>setMasterStream()</code> to use no master stream for file capture
     **/
    public static final int MST_NONE = 3;
    /**
     * Used with <code>setMasterStream()</code> to use video as master stream for file capture
     **/
    public static final int MST_VIDEO = 1;
    /**
     * Used with <code>setMasterStream()</code> to use audio as master stream for file capture
     **/
    public static final int MST_AUDIO = 2;

    private String captureFileName;
    private int dimensionWaitCount = 0;
	private int mpegMask = 2048;
    private int state;
    private boolean mpegWithAudio;
	private int masterStream = 0;
        
	private String mpegDemuxName="none", mpegDecoderName="none";
    
    private CaptureDevice activeVideoDevice, activeAudioDevice;

    private static DSFilterInfo[][] cachedDevices;


    /**
     * Create a capture filtergraph using the specified video and audio sources.
     *
     * @param settings    graph flags
     * @param videoSource description of video device to use, null for the first available device
     * @param mpegDV      true to capture mpeg with audio from the video device (the audio source is then not rendered)
     * @param audioSource description of audio device to use, null for the first available device
     * @param l           listener for property changes of the graph, may be null
     */
 	public DSCapture(int settings, DSFilterInfo videoSource, boolean mpegDV, DSFilterInfo audioSource, PropertyChangeListener l) {
        initFlags(settings);
		// The mpeg bit is added only for an explicit video source that is not the do-not-render
		// entry, and flags is updated to match.
		if(mpegDV && videoSource != null && videoSource.type != -1) {
			settings |= mpegMask; 
			flags = settings;
		}
		// With the mpeg bit set, whether passed in or added above, audio comes from the video
		// device and the audio source is not rendered.
		if((settings & mpegMask) != 0) audioSource = DSFilterInfo.doNotRender();
		if((settings & 0x20) != 0 && videoSource != null && videoSource.type == -1) settings &= ~0xff;
		if(l != null) addPropertyChangeListener(l);
        setupGraph(settings, videoSource, audioSource); 
    }
	 /**
	 * <p>Create a capture filter graph using specified settings.
     * Video and audio sources are automatically chosen.
     * </p>
	 * @param settings graph flags
     * @param l listener for property changes of the graph, may be null
	 */
	public DSCapture(int settings, PropertyChangeListener l) {
		initFlags(settings);
		if(l != null) addPropertyChangeListener(l);
		setupGraph(settings, null, null);
	}

    /* Method used to actually set up graph and native environment for Capture filter graphs */
    private void setupGraph(int _settings, DSFilterInfo videoSource, DSFilterInfo audioSource) {
        boolean videoActive = false;
 
        if(limitedFlags) {
            // Clears the low 7 bits of the settings, for example 0x00ff & 0xff80 = 0x0080.
            _settings &= 0xff80;
			initFlags(_settings);
		}
        // The native graph must exist before any CaptureDevice is built, because the CaptureDevice
        // constructor copies graphHandle at construction time.
        type = 4;
        graphHandle = initInstance(4);
		setName(String.valueOf(graphHandle));
        initializeGraph(graphHandle, DSEnvironment.getSystemFlags());
		setBackground(Color.black);

        // create DS Capture graph framework
        nativeResult = setupDSCapture(graphHandle, _settings);
       
        // mount video source
        if(videoSource == null) {
            // Reuses whatever an earlier queryDevices call cached; a fresh query happens only when
            // the cache is empty.
            if(cachedDevices == null) cachedDevices = queryDevices(1);
            CaptureDevice v = new CaptureDevice(cachedDevices[0][0]);
            try {
		        videoActive = v.activate();
 			} catch(DSJException e) {
                graphActive = true;
				shutDown = true;
				// The constructor is throwing, so the caller never gets an instance to call
				// dispose() on. The native graph is released here before the exception propagates.
				dispose();
				throw(e);
            }
        } else if(videoSource.type != -1) {
            CaptureDevice v = new CaptureDevice(videoSource);
			try {
		        videoActive = v.activate();
			} catch(DSJException e) {
                graphActive = true;
				shutDown = true;
				dispose();
				throw(e);
            }
        } else audioOnly = true;
		
		// If the video device reports no activation, the graph from here on is treated as
		// audio-only.
		if(!videoActive && !audioOnly) audioOnly = true;
 
        // mount audio source
        if(audioSource == null) {
            if(cachedDevices == null) cachedDevices = queryDevices(1);
			try {
				(new CaptureDevice(cachedDevices[1][0])).activate();
			} catch(DSJException e) {graphActive = true; shutDown = true; dispose(); throw(e);}
        } else if(audioSource.type != -1) {
			CaptureDevice a = new CaptureDevice(audioSource);
			try {
				a.activate();
			} catch(DSJException e) { if(audioOnly) {graphActive = true; shutDown = true; dispose(); throw(e);}}
		}

        if(nativeResult == -1) {shutDown = true; dispose(); throw new DSJException("dsj, unknown error in dll", -1);}
        
        if(deliverAudio) 
        	try {audioStream = new DSAudioStream();} catch(Exception e){shutDown = true; dispose(); throw new DSJException("error in dll, can't deliver audio.", -20);}

        // An audio-only graph skips the dimension wait and the display setup. It uses a fixed 400
        // x 0 size.
        if(audioOnly) {videoWidth = 400; videoHeight = 0; registerInstance(graphHandle); graphActive = true; return;}

        // wait until the buffer size is known or the graph has been shut down
        while(!shutDown && getBufferSize(graphHandle) == 0) {
			try{Thread.currentThread().sleep(100);}
			catch (InterruptedException ie){}
			dimensionWaitCount++;

			// at 20 * 100 ms this makes 2 seconds, meaning
			// something went wrong. Bail out with exception.
			if(dimensionWaitCount > 20) {
				shutDown = true;
				dispose();
				throw new DSJException("Could not get Video dimension", -30);
			}
		}
		
		if(skipDisplaySetup) {
            getMovieInfo(graphHandle, movieInfo);
			registerInstance(graphHandle); graphActive = true;
            return;
        }
                        
 		// On this path the movie info is read before the display is initialised; on the full path
 		// below it is read after.
 		if(limitedFlags || deferredSetup) {
			getMovieInfo(graphHandle, movieInfo);
            initDisplay();
			initBuffers();
			registerInstance(graphHandle);
			graphActive = true;
			return;
		}
	
        initDisplay();
			
        // cache movie info & dimension
		getMovieInfo(graphHandle, movieInfo);

        if(!audioOnly) initBuffers();
        
        registerInstance(graphHandle);
		graphActive = true;

 		// Playback starts automatically only when one of the auto flags is set.
 		if(audioOnly || !(autoStart || autoLoop || autoSync)) return;

		startPlayback();
	}

	/**
	 * Re-sends the transport command while recording if environment flag 8 is set
	 */
	final void syncMovieTransport(boolean restart) {
		// Sends the same transport command as record(), but only while recording and with
		// environment flag 8 set.
		if(state == RECORDING && (DSEnvironment.getEnvironmentFlags() & 8) != 0) { transportCommand = 64; transportParams[4] = 8; handleMovieTransport(graphHandle, transportParams, transportCommand);}
	}

	/**
	 * Release all capture devices used by this graph
	 */
	final void releaseDevices() {
		// Each release is in its own try, so a missing video device does not prevent the audio
		// device from being released.
		try {DSEnvironment.unregisterDeviceUse(getActiveVideoDevice().getPath());} catch(Exception ex){}
		try {DSEnvironment.unregisterDeviceUse(getActiveAudioDevice().getPath());} catch(Exception ex){}
		graphHandle = -1;
	}
    
    
    native int setupDSCapture(long _source, int _settings);

    /**
     * Same as <code>queryDevices(1)</code>.
     */
    public static DSFilterInfo[][] queryDevices() { return queryDevices(1);}

    /**
     * Get the capture devices available in the system.
     * Index 0 holds the video devices (including MPEG and DV devices), index 1 the audio devices,
     * each list ending with a do-not-render entry. If inactive devices were found they are
     * returned at index 2.
     */
    public synchronized static DSFilterInfo[][] queryDevices(int mode) {
		// Synchronized because every call overwrites the static cachedDevices, which the
		// constructors also fill when a source is null.
		DSEnvironment.loadDLL();
		int sysF = DSEnvironment.getSystemFlags();
        boolean hasInactive = false;
		
		Vector<Object> deviceData = new Vector<Object>();
		getDevices(deviceData, mode, sysF);

		Vector<DSFilterInfo> out = new Vector<DSFilterInfo>();
		String str;
	    DSFilterInfo ftc = null;
		DSFilterInfo.DSCrossBarInfo cbi = null;
	    DSFilterInfo.DSPinInfo dpi = null;
	    DSFilterInfo.DSTVTunerInfo tvi = null;
	    int state = 0; // -1 == inactive, 0 == name, 1 == path, 2 == GUID, 3 == pin type, 4 == pin path,
			            // 5 == pin name, 6 == pin direction, >= 7 == format(s) , 99 == default format
						// >= 100 < 200 = cross bar input
						// >= 200 < 300 = cross bar output
						// >= 300 = tv tuner

		// create descriptor objects, analyze info-strings and set fields of objects
		for(int i = 0; i < deviceData.size(); i++) {
			if(deviceData.get(i).toString().equals("videodevice")) {
				out.add(new DSFilterInfo());
				// The previous device is completed before the new one replaces ftc. The last
				// device has no following marker and is completed after the loop.
				if(ftc != null) ftc.completeInfo();
				state = 0;
				ftc = out.get(out.size()-1);
				ftc.type = 0;
				ftc.setCategory(7);
			} else if(deviceData.get(i).toString().equals("audiodevice")) {
				out.add(new DSFilterInfo());
				if(ftc != null) ftc.completeInfo();
				state = 0;
				ftc = out.get(out.size()-1);
				ftc.type = 1;
				ftc.setCategory(0);
			} else if(deviceData.get(i).toString().equals("device, inactive")) {
				out.add(new DSFilterInfo());
				if(ftc != null) ftc.completeInfo();
				hasInactive = true;
				state = -1;
				ftc = out.get(out.size()-1);
				ftc.setAvailable(false);
			} else if(deviceData.get(i).toString().equalsIgnoreCase("pin")) {
				Vector<Object> t = ftc.getPinList();
				state = 3;
				dpi = ftc.createPinInfo();
				t.add(dpi);
			} else if(deviceData.get(i).toString().equalsIgnoreCase("formats")) {
				// This marker does not change state, so format values keep being added as long as
				// the state stays between 7 and 98.
				dpi.beginFormats();
			} else if(deviceData.get(i).toString().equalsIgnoreCase("defFormat")) {
				dpi.beginFormats();
				state = 99;
			} else if(deviceData.get(i).toString().equalsIgnoreCase("crossbar")) {
				cbi = ftc.createCrossBarInfo();
			} else if(deviceData.get(i).toString().equalsIgnoreCase("tv_tuner")) {
				tvi = ftc.createTVTunerInfo();
				state = 300;
			} else if(deviceData.get(i).toString().equalsIgnoreCase("cb_in")) {
				state = 100;
			} else if(deviceData.get(i).toString().equalsIgnoreCase("cb_out")) {
				state = 200;
			} else {
			    try {
                    // Exceptions here are swallowed, so a value that arrives before the marker
                    // creating its object (for example a pin value while dpi is still null) is
                    // dropped and parsing goes on.
                    switch(state) {
						case -1:
							ftc.name = "(" + deviceData.get(i).toString() + ")";
							break;
						case 0:
							ftc.name = deviceData.get(i).toString().trim();
							break;
						case 1:
							ftc.path = DSJUtils.unescape(deviceData.get(i).toString());
 							break;
						case 2:
							ftc.CLSID = DSJUtils.unescape(deviceData.get(i).toString());
 							break;
						case 3:	
							str = deviceData.get(i).toString(); 
                            if(str.equals("video")) dpi.mediaType = 0;
                            else if(str.equals("audio")) dpi.mediaType = 1;
							else if(str.equals("mpeg")) {dpi.mediaType = 2; ftc.type = 2;}
                            else if(str.equals("dv")) {dpi.mediaType = 3; ftc.type = 3;}
                           break;
						case 4:
							dpi.pinId = DSJUtils.unescape(deviceData.get(i).toString());
                           break;
						case 5:
							dpi.pinName = DSJUtils.unescape(deviceData.get(i).toString());
                           break;
						case 6:
							dpi.direction = Integer.valueOf(deviceData.get(i).toString());
                            if(dpi.direction == 0 && dpi.mediaType == 2) ftc.type = 2;
							break;
                        default:
                    }
                }catch(Exception _e){}
				
				if(state >= 7 && state < 99) {
                    if(deviceData.get(i) instanceof byte[]) {
						byte[] bb = (byte[])deviceData.get(i);
					} else {
						try {dpi.addFormat(deviceData.get(i).toString());} catch(Exception e){e.printStackTrace();}
					}
				} else if(state == 99) {
					try {dpi.setDefaultFormat(deviceData.get(i).toString());} catch(Exception e){}	
				} else if(state >= 100 && state < 200) {
					try {cbi.addInput(deviceData.get(i).toString());} catch(Exception e){}
				} else if(state >= 200 && state < 300) {
					try {cbi.addOutput(deviceData.get(i).toString());} catch(Exception e){}
				} else if(state >= 300) {
					try {tvi.addProperty(deviceData.get(i).toString());} catch(Exception e){}
				}
				// Every plain value advances the parse state by one, so the values after a marker
				// fill consecutive fields. After "pin", state 3 takes the pin type, 4 the pin
				// path, 5 the pin name, 6 the direction, and 7 onward take the formats until the
				// next marker.
				state++;
			}
		}
		if(ftc != null) ftc.completeInfo();

		// register MPEG capture devices as custom filters for "DSCapture"
		for(int i = 0; i < out.size(); i++) {
		    if(out.get(i).type == 2)
				try {DSEnvironment.markCustomFilter(out.get(i), "DSCapture", DSFiltergraph.xmlConfig);}catch(Exception e){}
		}

		// The shared static cache is replaced on every query. Index 2 exists only if at least one
		// inactive device was reported.
		cachedDevices = new DSFilterInfo[hasInactive ? 3 : 2][];
		
		// separate video sources from audio input only devices
		try {
		    Vector<DSFilterInfo> separator = new Vector<DSFilterInfo>();
		    for(int i = 0; i < out.size(); i++)    
		        if(out.get(i).isAvailable() && (out.get(i).type == 0 || out.get(i).type == 2 || out.get(i).type == 3)) 
		            separator.add(out.get(i));
		    // Each list gets one extra slot for the do-not-render entry at its end. With no audio
		    // devices, cachedDevices[1] is just that single entry, so cachedDevices[1][0] is never
		    // out of bounds.
		    cachedDevices[0] = new DSFilterInfo[separator.size()+1];
		    separator.toArray(cachedDevices[0]);
			cachedDevices[0][separator.size()] = DSFilterInfo.doNotRender();
		    
		    separator.removeAllElements();
		    for(int i = 0; i < out.size(); i++)    
		        if(out.get(i).isAvailable() && out.get(i).type == 1) 
		            separator.add(out.get(i));
		    cachedDevices[1] = new DSFilterInfo[separator.size()+1];
		    separator.toArray(cachedDevices[1]);
			cachedDevices[1][separator.size()] = DSFilterInfo.doNotRender();
				
			separator.removeAllElements();
			if(hasInactive) {
				for(int i = 0; i < out.size(); i++)
					if(!out.get(i).isAvailable()) 
						separator.add(out.get(i));
				cachedDevices[2] = new DSFilterInfo[separator.size()];
				separator.toArray(cachedDevices[2]);
				separator.removeAllElements();			
			}
			
			out.removeAllElements();
			deviceData.removeAllElements();
			
			// mark the listed video and audio devices
			for(int i = 0; i < cachedDevices[0].length; i++) {
				cachedDevices[0][i].listed = true;
			}
			for(int i = 0; i < cachedDevices[1].length; i++) cachedDevices[1][i].listed = true;
		} catch(Exception e){e.printStackTrace();}
        
        return cachedDevices;
    }

	final long getGraphPointer() { return graphHandle;}

    
    static native int getDevices(Vector system, int mode, int sysFlags);
	
	native int addDeviceToGraph(long _source, DSFilterInfo dfi, String demuxId, String decoderId);

	native boolean nativeSetPreview(long _mediaInstance);
    
	native int getDialogCaps(long _mediaInstance, int deviceType);
	
	native int getPinIndexForCategory(long _mediaInstance, long devId, int category);
	
	native float nativeGetPinFrameRate(long _mediaInstance, long devId, String outPinName);
	
    native int getRecordState(long _mediaInstance);
    
    native int nativeShowDialog(long _mediaInstance, int type, int index, String msg);

    native boolean crossBarConnect(long _mediaInstance, int startPin, int endPin, boolean isTuner);

   	native int nativeGetCrossBarConnection(long _mediaInstance, int pin);
   	
   	native boolean nativeSetTVParameters(long _mediaInstance, int[] params);
   	
   	native int nativeSetTVChannel(long _mediaInstance, int channel, boolean isCable);


	/**
	 * A capture device (video, audio, MPEG or DV) that is part of this capture filtergraph.
	 */
	public class CaptureDevice extends DSFilter {
		public static final int VIDEO = 0;
		public static final int AUDIO = 1;
		public static final int MPEG = 2;
		public static final int DV = 3;
		public static final int CAPTION = 4;
		private int type;

		public static final int VFW_SOURCE =  1;
		public static final int VFW_FORMAT =  2;
		public static final int WDM_DEVICE =  8;
		public static final int WDM_CAPTURE = 16;
		public static final int WDM_PREVIEW = 32;
		public static final int CROSSBAR_1 =  64;
		public static final int CROSSBAR_2 = 128;
		public static final int TV_VIDEO =   256;
		public static final int TV_AUDIO =   512;
		private int supportedDialogs = -1;
		private long nativeVideoPointer, nativeAudioPointer;
		private String deviceName, devicePath;
		private boolean activated;
		private CaptureDeviceControls controls;

		public static final int PIN_CATEGORY_CAPTURE = 0;
		public static final int PIN_CATEGORY_PREVIEW = 1;
		public static final int PIN_CATEGORY_CC = 2;
		public static final int PIN_CATEGORY_VBI = 3;
		
		/*
		* Private internal instantiation by owning DSCapture
		*/
		CaptureDevice(DSFilterInfo sdi) {
			filterInfo = sdi;
			// Infos that did not come from the queryDevices lists get native pointer -1.
			if(!sdi.listed) sdi.setNativePointer(-1);
			type = sdi.type;
			deviceName = sdi.name;
			devicePath = sdi.getPath();
			graphPointer = DSCapture.this.getGraphPointer();
		}
		
		public boolean activate(String _name, int mode) {
			return activate();
		}
		
		/*
		* Adds the device to the graph and makes it the active video or audio device.
		*/
		public boolean activate() {
			// Activating twice is a no-op. release() clears the flag, so the device is added to
			// the graph again on the next call.
			if(activated) return true;

			// The device path is claimed before the device is added to the graph. A path that is
			// already in use fails with -200.
			if(!DSEnvironment.registerDeviceUse(devicePath)) throw new DSJException("DSCapture: device is busy: " + deviceName, -200);  
			 	  
			if(type == MPEG) {  
				Element _me = XMLUtils.getElementByName(DSEnvironment.getClassNode("DSCapture", DSFiltergraph.xmlConfig), "device", deviceName, false);
				// Demux and decoder names are stored on the owning graph and looked up only while
				// still "none". A failed lookup leaves "none".
				if(mpegDemuxName.equalsIgnoreCase("none")) try{mpegDemuxName = XMLUtils.getElementByName(_me, "mpegdemux", null, false).getAttribute("name");} catch(Exception e) {}
				if(mpegDecoderName.equalsIgnoreCase("none")) try{mpegDecoderName = XMLUtils.getElementByName(_me, "mpegdecoder", null, false).getAttribute("name");} catch(Exception e) {} 
			}
				
			int res = addDeviceToGraph(graphHandle, getFilterInfo(), mpegDemuxName, mpegDecoderName); 
			activated = res >= 0;
			
			if(!activated) {try {DSEnvironment.unregisterDeviceUse(devicePath);} catch(Exception ex){} throw new DSJException("DSCapture: Could not activate device: " + getFilterInfo().getName() + ", " + res, res);}
			
			// update cached format settings
			if(graphActive && type != AUDIO) { 
				getFormatInfo(graphHandle, formatInfo);
				videoWidth = formatInfo[0];
				videoHeight = formatInfo[1];
				notifyListeners(-1, 5);
			}
			
			// Any non-audio type (video, MPEG, DV) becomes the single active video device, and a
			// different previously active one is released.
			if(type != AUDIO) {
			    if(activeVideoDevice != null && activeVideoDevice != this) activeVideoDevice.release();
				activeVideoDevice = this;
				nativeVideoPointer = getNativeDevicePointer(graphHandle, 0);
			} else if(type == AUDIO) {
			    if(activeAudioDevice != null && activeAudioDevice != this) activeAudioDevice.release();
				activeAudioDevice = this;
				nativeAudioPointer = getNativeDevicePointer(graphHandle, 1);
			}

		    return activated;
		}
	
		/*
	     * Whether this device has been activated in the graph.
		 */
		public boolean isActive() {return activated;}
	
        /*
		* Internal use
		*/
		final void release() {try {DSEnvironment.unregisterDeviceUse(getPath());} catch(Exception ex){} activated = false;}
		
		/**
		* Return the type of this device: VIDEO, AUDIO, MPEG or DV
		*/
		public int getType() {return type;}
		
		/**
		* Return human readable filter name.
		*/
		public String getName() { return deviceName;}
		
		/**
		* Return internal name (device path) of filter.
		*/
		public String getPath() {return devicePath;}
		
		
		/**
		 * Check if this device can output MPEG data.
		 */
		public boolean canDoMPEG() {
			try{
				 DSFilterInfo.DSPinInfo[] pinInfo = filterInfo.getDownstreamPins();
				 for(int i = 0; i < pinInfo.length; i++) {
				 	if(pinInfo[i].getName().equalsIgnoreCase("656")) return true;
				 	DSFilterInfo.DSMediaFormat[] formats = pinInfo[i].getFormats();
				 	for(int j = 0; j < formats.length; j++)
				 		if(formats[j].getMajorType() == 2 && (formats[j].getSubType() == 60 || formats[j].getSubType() == 124 || formats[j].getSubType() == 120 || formats[j].getSubType() == 125 || formats[j].getSubType() == 127)) return true;
				 }
				 return false;
			 } catch(Exception e) {e.printStackTrace(); return false;}
		}
	
		/**
		 * Returns true if the device has a cross bar available
		 */
		 public boolean hasCrossBar() { return filterInfo.getCrossBarInfo() != null;}
		
		/**
		 * Connect an input pin with an output pin of this cross bar.
		 * @param inIndex index of input pin
		 * @param outIndex index of output pin
		 * @param isTuner passed on to the native cross bar connection
		 */
		public void connectCrossBarPins(int inIndex, int outIndex, boolean isTuner) {
			if(!hasCrossBar()) return;
			if(crossBarConnect(graphHandle, inIndex, outIndex, isTuner)) notifyListeners(-1, 5);
		}
		
		/**
		 * Get the connection state of specified output pin, -2 if there is no cross bar.
		 * @param index index of output pin to check for connection.
		 */
		public int getCrossBarConnection(int index) {
			if(!hasCrossBar()) return -2;
			return nativeGetCrossBarConnection(graphHandle, index);
		}
		
		/**
		 * Returns an Object describing this devices cross bar (<code>null</code> if no cross bar available)
		 */
		public DSFilterInfo.DSCrossBarInfo getCrossBar() {return filterInfo.getCrossBarInfo();}
		
		/**
		 * Returns true if the device has a TV tuner available
		 */
		 public boolean hasTVTuner() { return filterInfo.getTVTunerInfo() != null;}
		 
		 /**
		  * Returns the devices TV tuner info.
		  */
		public DSFilterInfo.DSTVTunerInfo getTVTuner() { return filterInfo.getTVTunerInfo(); }
		
		/**
		 * Set the basic TV tuner parameters
		 * @param countryCode The country code
		 * @param tuningSpace The tuning space
		 * @return The two values as set, or <code>null</code> if this device has no tuner
		 */
		 public int[] setBasicTVParameters(int countryCode, int tuningSpace) {
		 	if(!hasTVTuner()) return null;
		 	// Shared parameter layout: slots 0-1 hold the basic parameters, 2-3 the tuner mode and
		 	// 4-5 the frequencies. -1 marks slots that are not being set.
		 	int[] params = new int[] {countryCode, tuningSpace, -1, -1, -1, -1};
		 	nativeSetTVParameters(graphHandle, params);
		 	// Returns the entries as they are after the native call.
		 	return new int[] {params[0], params[1]};
		 }
		 
		 /**
		  * Set the tuner mode
		  * @param inputType The input type
		  * @param countryCode The country code
		  * @return The two values as set, or <code>null</code> if this device has no tuner
		  */
		 public int[] setTunerMode(int inputType, int countryCode) {
		 	if(!hasTVTuner()) return null;
		 	int[] params = new int[] {-1, -1, inputType, countryCode, -1, -1};
		 	nativeSetTVParameters(graphHandle, params);
		 	return new int[] {params[2], params[3]};
		 }
		 
		 /**
		  * Get the current frequencies that this device is tuned to
		  * @return The video and audio frequencies or <code>null</code> if this device has no tuner
		  */
		 public int[] getCurrentFrequencies() {
		 	if(!hasTVTuner()) return null;
		 	// The zeros are read back after the native call as the video and audio frequencies.
		 	int[] params = new int[] {-1, -1, -1, -1, 0, 0};
		 	nativeSetTVParameters(graphHandle, params);
		 	return new int[] {params[4], params[5]};
		 }
		 
		 /**
		  * Set the TV tuner to a specific channel
		  * @param channel The channel index
		  * @param autoTune passed on to the native tuner call
		  * @return the native result
		  */
		 public int setTVChannel(int channel, boolean autoTune) {
		 	return nativeSetTVChannel(graphHandle, channel, autoTune);
		 }
		
		 /**
		  * Get a bit mask indicating the supported property pages.
		  */
		public int getSupportedDialogs() {
			// -1 means not yet queried; the first successful query is cached.
			if(supportedDialogs == -1) supportedDialogs = getDialogCaps(graphHandle, type);
			return supportedDialogs; 
		};
		
		/**
		 * Show a property page associated with this device.
		 * Returns -1 if the device does not support the dialog, otherwise the native result (0 on success).
		 * @param dlgIndex The static ID of the property page
		 */
		public int showDialog(int dlgIndex) {
			if(supportedDialogs < 0) supportedDialogs = getSupportedDialogs(); 
			// dlgIndex is tested as a bit against the supported mask; a dialog without a set bit
			// returns -1.
			if((supportedDialogs & dlgIndex) == 0) return -1;
			String instance;
			// A blank title is passed when the component has no window title.
			if((instance = getWindowTitle(asComponent())) == null || instance.length() == 0) instance = " ";				
			int result = nativeShowDialog(graphHandle, type, dlgIndex, instance);
			// Only VFW_SOURCE, VFW_FORMAT, WDM_CAPTURE and WDM_PREVIEW dialogs on video or MPEG
			// devices refresh the format, and only on result 0.
			if(result == 0 && (type == VIDEO || type == MPEG) && dlgIndex != WDM_DEVICE && dlgIndex < CROSSBAR_1) updateFormat();
			return result;
		}
		
		// update native video format description after capture format changes
	    private void updateFormat() {
	        // lockDestRect is cleared while the new size is applied and restored on exit.
	        boolean forbid = lockDestRect;
	        lockDestRect = false;
	        getFormatInfo(graphHandle, formatInfo);
	        videoWidth = formatInfo[0];
	        videoHeight = formatInfo[1];
	        displayWidth = videoWidth;
	        displayHeight = videoHeight;
	        setPreferredSize(new Dimension(videoWidth, videoHeight));
            int xp = 0, yp = 0;
			try {
				// Offset of the top-level window from this component, for example 100 - 120 = -20.
				// It stays 0 if either is not on screen.
				xp = topLevelOf(asComponent()).getLocationOnScreen().x - asComponent().getLocationOnScreen().x;
				yp = topLevelOf(asComponent()).getLocationOnScreen().y - asComponent().getLocationOnScreen().y;
			} catch(Exception e){}
            updateLayout();
            setDestRect(graphHandle, 0, 0, videoWidth, videoHeight, xp, yp, lockDestRect);
	        notifyListeners(-1, 5); 
	        // Float division, for example 640/480 = 1.333; a height of 0 yields infinity rather
	        // than an exception.
	        aspectRatio = (float)videoWidth/videoHeight;
	        lockDestRect = forbid;
	    }
		
		/**
		* Return the controls associated with this device, or null if none are available.
		*/
		 public CaptureDeviceControls getControls() {
		 	 // Only a successful lookup is cached; a null result is retried on the next call.
		 	 if(controls != null) return controls;
		 	 int[] data = new int[130];
		 	 if(this.type != AUDIO) {
		 	 	if(CaptureDeviceControls.getVProcControls(nativeVideoPointer, data)) {
		 	 		controls = new CaptureDeviceControls(0, nativeVideoPointer, data, null);
		 	 		return controls;
		 	 	}
		 	 } else if(this.type == AUDIO) {
		 	 	Vector<String> dT = new Vector<String>();
		 	 	int anType;
                if((anType = CaptureDeviceControls.getAudioInputs(nativeAudioPointer, data, dT)) != -1) {
		 	 		CaptureDeviceControls.getAudioInputMixer(nativeAudioPointer, anType, data);
		 	 		controls = new CaptureDeviceControls(AUDIO, nativeAudioPointer, data, dT);
		 	 		return controls;
				}
		 	}
		 	return null;
		 }
		
		/**
		*  Get device output for specified category 
		*/
		public DSPin getDeviceOutput(int category) {
		    int pinIndex;
		    // A negative native index means no pin of that category, and null is returned.
		    if((pinIndex = getPinIndexForCategory(graphPointer, getID(), category)) < 0) return null;
		    return getPin(0, pinIndex);
	    }
	    
	    /**
		 * Return the supported frame rate range (minimum, maximum) of the specified pin.
		 * @param pin pin to be queried for supported frame rates.
		 */
	    public int[] getOutputFrameRates(DSPin pin) {
	        return pin.getParameters(0);
	    }
		
		/**
		* Returns the current frame rate of the specified pin.
		*/
		public float getFrameRate(DSPin pin) {
			return nativeGetPinFrameRate(graphPointer, getID(), pin.getName());
		}
		
		/**
		 * Set the frame rate of the first connected capture output of this device.
		* @param range The frame rate to set
		* @return The frame rate actually set
		*/
		public float setFrameRate(float range) {
			if(type == AUDIO) throw new DSJException("Can't set frame rate for audio devices", -4);
       		int index = getPinIndexForCategory(graphPointer, getID(), 0);
			DSPin pin = getPin(0, index);
           	DSPin cOut = null;
           	// Starting at the first capture pin, later pins are tried until one is connected. If
           	// none is connected, pin 0 is used.
           	while(cOut == null && pin != null)
             	if((cOut = pin.connectedTo()) == null) pin = getPin(0, ++index);
           	if(cOut == null) pin = getPin(0, 0);
           	
			return setFrameRate(pin, range);
		}
		
		/**
		 * Set the frame rate of a pin.
		 * @param pin The pin
		 * @param range The frame rate
		 * @return The new frame rate
		 */
		public float setFrameRate(DSPin pin, float range) {
			if(type == AUDIO) throw new DSJException("Can't set frame rate for audio devices", -4);
       		int[] limits = pin.getParameters(0);
			// limits holds the pin's minimum and maximum frame rate.
			if(range < limits[0] || range > limits[1]) throw new DSJException("Set capture device frame rate, value out of range", -401);
			boolean wasRunning = getRate() != 0.0f; 
			// The rate is passed in thousandths, for example 29.97 becomes 29970.
			limits[0] = (int)(range * 1000);
			int res;
			if((res = pin.setParameters(0, limits)) == 0) {
				// The graph is restarted to apply the rate, and rate 1.0 is restored only if it
				// was running before.
				restartGraph();
				if(wasRunning) setRate(1.0f);
				return getFrameRate(pin);
			} else throw new DSJException("can't set framerate: " + DSJException.hresultToHexString(res), res);
		}	
		
		/**
		* Set the format of the first connected capture output of this device by format index.
		* Returns 1 instead of 0 on success if the pin is not connected.
		* @param formatIndex The index of the format to be set 
		* @return The native result 
		*/
		public int setOutputFormat(int formatIndex) {
	  		if(DSCapture.this.getState() != PREVIEW) throw new DSJException("Can't change format when record enabled", -400);
			int index = getPinIndexForCategory(graphPointer, getID(), 0);
	     	DSPin pin = getPin(0, index);
	     	DSPin cOut = null;
	     	while(cOut == null && pin != null)
	     		if((cOut = pin.connectedTo()) == null) pin = getPin(0, ++index);
	     	if(cOut == null) pin = getPin(0, 0);
			return setOutputFormat(pin, formatIndex);
		}
		
		/**
		* Set the format of specified pin of this device by format index.
		* Returns -1 for a null pin and 1 instead of 0 on success if the pin is not connected.
		* @param pin The pin to set the format for
		* @param formatIndex The index of the format to be set 
		*/
		public int setOutputFormat(DSPin pin, int formatIndex) {
	        	if(DSCapture.this.getState() != PREVIEW) throw new DSJException("Can't change format when record enabled", -400);
			
	        	int res = 0;
			if(pin != null) {
				// The index must be below the pin's format count.
				if(formatIndex >= pin.getPinInfo().getFormats().length) throw new DSJException("Format index out of bounds", -400);
				DSPin cOut = pin.connectedTo();
				if(type != AUDIO) {
					// -1 tells the native side the pin is unconnected. In that case success
					// returns 1 and the displayed format is not refreshed.
					res = pin.setParameters(1, new int[]{formatIndex, cOut == null ? -1 : 0});
					if(cOut != null && res == 0) {
						updateFormat();
					} else if(cOut == null && res == 0) res = 1;					
				} else {
					// Audio pins use parameter 11 and return the raw native result.
					res = pin.setParameters(11, new int[]{formatIndex, cOut == null ? -1 : 0});
				}
			} else res = -1;
			return res;
		}				
	}

	static void refreshFormat(CaptureDevice dev) {dev.updateFormat();}

	static int typeOf(CaptureDevice dev) {return dev.type;}
	
	static String fetchMpegDemuxName(DSCapture gr) {return gr.mpegDemuxName;}

	static String setMpegDemuxName(DSCapture gr, String name) {return gr.mpegDemuxName = name;}
	
	static String fetchMpegDecoderName(DSCapture gr) {return gr.mpegDecoderName;}
	
	static String setMpegDecoderName(DSCapture gr, String name) {return gr.mpegDecoderName = name;}
	
	static CaptureDevice fetchActiveVideoDevice(DSCapture gr) {return gr.activeVideoDevice;}
	
	static CaptureDevice setActiveVideoDevice(DSCapture gr, CaptureDevice dev) {return gr.activeVideoDevice = dev;}
	
	static CaptureDevice fetchActiveAudioDevice(DSCapture gr) {return gr.activeAudioDevice;}
	
	static CaptureDevice setActiveAudioDevice(DSCapture gr, CaptureDevice dev) {return gr.activeAudioDevice = dev;}
	
	public CaptureDevice getActiveVideoDevice() {return activeVideoDevice;};
	
	public CaptureDevice getActiveAudioDevice() {return activeAudioDevice;};

	/**
	 * Create a capture device for the specified DSFilterInfo object, activate it in this graph and return it.
     * @param src DSFilterInfo object describing the device to create an instance of.
	 * @return the activated device
	 */
	public CaptureDevice activateDevice(DSFilterInfo src) { CaptureDevice dev = new CaptureDevice(src); dev.activate(); return dev;}

	/**
	 * Set the graph to preview state and re-activate the active devices.
	 */
	 public void setPreview() { 
		if(!graphActive) throw new DSJException("Graph not active", -2);
		if(getState() == PREVIEW) return;
		// State is set to preview before the native call, so getState() already reports PREVIEW.
		state = 0; setBusy(true);
		nativeSetPreview(graphHandle);
		if(activeVideoDevice != null) activeVideoDevice.release(); 
		if(activeAudioDevice != null) activeAudioDevice.release();
		// Devices are re-activated in reverse order of release, audio first, and each reclaims its
		// path and re-adds itself to the graph.
		if(activeAudioDevice != null) activeAudioDevice.activate();
		if(activeVideoDevice != null) activeVideoDevice.activate();
 		setBusy(false);
		setRate(1);
        // After an mpeg capture with audio, the video format is refreshed once on return to
        // preview.
        if(mpegWithAudio) {refreshFormat(getActiveVideoDevice()); mpegWithAudio = false;}
		notifyListeners(-1, 6);
	}
	
	public int[] getActiveDeviceIndices() {
		int[] out = new int[2];
		// Matching is by name, ignoring case, against the cached lists. 0 is returned both for
		// index 0 and for no match.
		for(int i = 0; i < cachedDevices[0].length && activeVideoDevice != null; i++) if(cachedDevices[0][i].getName().equalsIgnoreCase(activeVideoDevice.getName())) {out[0] = i; break;}
		for(int i = 0; i < cachedDevices[1].length && activeAudioDevice != null; i++) if(cachedDevices[1][i].getName().equalsIgnoreCase(activeAudioDevice.getName())) {out[1] = i; break;}
		return out;
	}
	
	/**
	 * Set capture file.
	 * @param fileName file to capture to
	 * @param videndc video encoder, null for none
	 * @param audendc audio encoder, null for none
	 * @param resetTimecode passed on to the native capture file setup
	 */
	public void setCaptureFile(String fileName, DSFilterInfo videndc, DSFilterInfo audendc, boolean resetTimecode) {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// The graph is stopped before the file target is changed.
		setBusy(true); stop();

		try {
			File f = new File(fileName);
			// Creates missing directories and an empty file. Failures are ignored, including a
			// name without a parent directory.
			if(!new File(f.getParent()).getAbsoluteFile().exists()) new File(f.getParent()).getAbsoluteFile().mkdirs();
			if(!f.getAbsoluteFile().exists()) f.createNewFile();
		} catch(Exception e){}
		if(videndc == null) videndc = DSFilterInfo.doNotRender();
		if(audendc == null) audendc = DSFilterInfo.doNotRender();
		int renDev = 0;
		// Device type in the low bits, master stream from bit 16 up. For example, video (0) with
		// MST_AUDIO (2) gives 0x20000, and audio-only (1) gives 0x20001.
		if(activeVideoDevice != null) renDev = typeOf(activeVideoDevice) | masterStream << 16;
		else renDev = CaptureDevice.AUDIO | masterStream << 16;
        
        if(isMuxedFile(fileName)) { // add mux
            // The preferred format is saved before the encoder is replaced, then reapplied to the
            // new one.
            int fourCC = videndc.getPreferredFormat();
            if(videndc != null && videndc.getName().indexOf("none") == -1) videndc = prepareEncoder(videndc); else videndc = defaultEncoder();
            videndc.setPreferredFormat(fourCC);
        }
        
        nativeResult = setCapFile(graphHandle, renDev, fileName, videndc, audendc, resetTimecode);
		if(nativeResult < 0) {
			// Any negative result disposes the whole graph, not just the file setup.
			dispose(); 
			String message = "DSCapture; can't set up file capture: " + nativeResult;
			if(nativeResult == -402) message = "DSCapture: cant write audio files with video device active"; 
			throw new DSJException(message, nativeResult);
		}
		
        state = ARMED;
		// Result bit 0x10 means the video format changed; bit 8 triggers event -403 and resumes at
		// rate 1.
		if((nativeResult & 0x10) != 0) refreshFormat(getActiveVideoDevice());
		if((nativeResult & 8) != 0) {
            notifyListeners(-403, 12);
            setRate(1.0f);
        }
		
		// Only the part after the last "/" is kept. changeCaptureFile uses it to find the writer
		// filter.
		try {captureFileName = fileName.substring(fileName.lastIndexOf("/")+1);} catch(Exception e){}
		
		setBusy(false);
		notifyListeners(-1, 6);
	}

	native int setCapFile(long ptr, int captureTarget, String fileName, DSFilterInfo videndec, DSFilterInfo audendec, boolean resetTimecode);
	
	/**
	 * Change the file to capture to. Not possible in preview state; a running recording is stopped first.
	 * @param fileName new file to capture to
	 * @param resetTimecode when true, recording is started again after the change
	 */
	public void changeCaptureFile(String fileName, boolean resetTimecode) {
		if(getState() == PREVIEW) throw new DSJException("Graph is in preview mode", -51);
		// record() toggles, so a running recording is stopped here.
		if(getState() == RECORDING) record();
		setBusy(true); stop(); DSFilter fw = null;	
		// The writer is looked up as "Mux" or "File Writer", then by the stored file name.
		if(DSJUtils.needsMux(captureFileName)) fw = findFilterByName("Mux"); else fw = findFilterByName("File Writer"); 
		if(fw == null) fw = findFilterByName(captureFileName); 
		if(fw != null) fw.setParameter("src", fileName); else {throw new DSJException("cant find FileWriter", -1);}
		play();
		// Recording restarts only when resetTimecode is true; otherwise the graph stays armed and
		// playing.
		if(resetTimecode) record();
		setBusy(false);
		notifyListeners(-1, 6);
	}
	
	/**
	 * Capture MPEG data directly to file from capture devices that can output MPEG.
	 * Requires the graph to be set up for mpeg capture with audio from the same device.
	 * @param fileName file to capture to
	 * @param mode capture mode passed to the native setup
	 * @param resetTimecode passed to the native setup
	 */
	public void captureMPEG(String fileName, int mode, boolean resetTimecode) {
        // Returns silently without an active graph or video device.
        if(!graphActive || getActiveVideoDevice() == null) return;
        if(!getActiveVideoDevice().canDoMPEG()) throw new DSJException("Device can not output MPEG", -400);
        // The mpeg bit comes from the constructor's mpegDV argument or its settings.
        if((flags & mpegMask) == 0) throw new DSJException("Can only capture mpeg with audio from same device", -400); 
        setBusy(true);
		
		nativeResult = nativeCaptureMPEG(graphHandle, fileName, mode, resetTimecode);
		if(nativeResult < 0) {
			dispose();
			throw new DSJException("DSCapture; can't set up mpeg capture", nativeResult);
		}
		
        state = ARMED;
		if((nativeResult & 0x10) != 0) refreshFormat(getActiveVideoDevice());
		if((nativeResult & 8) != 0) notifyListeners(-403, 12);
        // setPreview reads this to refresh the video format once.
        mpegWithAudio = resetTimecode;
		setBusy(false);
		notifyListeners(-1, 6);
	}
	
    native int nativeCaptureMPEG(long _mediaInstance, String fileName, int mode, boolean resetTimecode);

	/**
	 * Toggle recording. Has no effect in preview state.
	 */
	public void record() {
    	if(!graphActive) throw new DSJException("Graph not active", -2);
       	if(state == PREVIEW) return;
		// Native record state 0 means not recording, so the toggle moves to RECORDING.
		state = getRecordState(graphHandle) == 0 ? RECORDING : ARMED;
		transportCommand = 64; transportParams[4] = 8; handleMovieTransport(graphHandle, transportParams, transportCommand);
		notifyListeners(-1, 6);
	}

	/**
	 * Get current capture state.<br/>
	 * PREVIEW = 0, ARMED = 1, RECORDING = 2
	 * @return the current capture state
	 */
	public int getState() {return state;}
    /**
	 * Package internal allowing caching state on device de-/activation
	 */
	void setState(int st) {state = st;}
	
	/**
	 * Returns dropped frame information while recording, split from the native value
	 * into its upper part (shifted by 16 bits) and its lower 16 bits.
	 */
	public int[] getFrameDropInfo() {
    	if(!graphActive) throw new DSJException("Graph not active", -2);
		if(getState() != RECORDING) throw new DSJException("DSCapture, not in record mode", -400);
        // Only valid while recording.
        long inf = getDroppedFrames(graphHandle);
        // For example, 0x50003 gives {5, 3}.
        return new int[] {(int)(inf >> 16), (int)(inf & 0xffff)};
	}
	native long getDroppedFrames(long _mediaInstance);
	
	/**
	 * Set master stream for file capture (MST_VIDEO, MST_AUDIO or MST_NONE).
	 */
	public void setMasterStream(int masterStream) {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Accepts 1 to 3. The initial value 0 cannot be set again through this method.
		if(masterStream > 3 || masterStream < 1) throw new DSJException("DSCapture, invalid master stream", -400);
		this.masterStream = masterStream;
	}
	
	/**
	 * Lock the audio input volume to the given value.
	 */
	public void lockVolume(float dB) {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		nativeLockVolume(graphHandle, dB);
	}
	native void nativeLockVolume(long _mediaInstance, float dB);
}
