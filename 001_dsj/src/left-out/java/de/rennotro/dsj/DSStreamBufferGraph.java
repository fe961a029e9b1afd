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
Plays content from a StreamBufferSource (capture, BDA or file source) through the DirectShow Stream Buffer Engine.<br>
Requires Windows XP or Vista.<br>
Content can be recorded to a file set by setCaptureFile(String) via record() or referenceRecord(int, int).
*/
public class DSStreamBufferGraph extends DSFiltergraph{
	private StreamBufferSource source;
	private long pointer;
	
	public DSStreamBufferGraph(int flags, StreamBufferSource strBufSource, PropertyChangeListener listener) throws DSJException {
			// The Stream Buffer Engine needs Windows XP SP1 or later; checked by os.name
			// containing "XP" or "Vista", or Windows version 6.2 and later; other names are rejected.
			if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && !isNewerWindows()) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);

			if(listener != null) addPropertyChangeListener(listener);
			
			buildStreamBufferGraph(flags, strBufSource, null, null);
	}
	
	public DSStreamBufferGraph(int flags, StreamBufferSource strBufSource, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder, PropertyChangeListener listener) throws DSJException {
		if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && !isNewerWindows()) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);

		if(listener != null) addPropertyChangeListener(listener);
		
		buildStreamBufferGraph(flags, strBufSource, videoDecoder, audioDecoder);
	}
	
	private void buildStreamBufferGraph(int flags, StreamBufferSource strBufSource, DSFilterInfo videoDecoder, DSFilterInfo audioDecoder) throws DSJException {		
		source = strBufSource;
		
		// Both capture devices, video [0] and audio [1], are registered as in use. Every exception
		// is swallowed, including the busy DSJException thrown here, so a busy device does not
		// stop construction.
		if (source instanceof StreamBufferCaptureSource) {
			try {
				if(!DSEnvironment.registerDeviceUse(source.getDeviceInfos()[0].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[0].getName(), -200);
				if(!DSEnvironment.registerDeviceUse(source.getDeviceInfos()[1].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[1].getName(), -200);
			} catch (Exception e) {
			}
		}

		handleSetupFlags(flags);
		type = 5;
		outFlags = flags;
		

		// fall back to the decoders configured for this class
		if (videoDecoder == null || audioDecoder == null) {
			Node n = DSEnvironment.getClassNode("DSStreamBufferGraph", myXML);
			if (videoDecoder == null ) {
				try {
					videoDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null , false).getAttribute("name"));
				} catch (Exception e) {
					videoDecoder = DSFilterInfo.doNotRender();
				}
			}
			if (audioDecoder == null) {
				try {
					audioDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null , false).getAttribute("name"));
				} catch (Exception e) {
					audioDecoder = DSFilterInfo.doNotRender();
				}
			}
		}
		
		
		try{        
		
			
			pointer =  initInstance(type);
			setName(String.valueOf(pointer));
			
			initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
			
			
			// The native device pointer is passed to the source after setup, and the profile is
			// locked; a negative profile result replaces movieState, so the check below fails.
			movieState = setupStreamBufferGraph(pointer, flags, source, source.getSrcFlags(), videoDecoder, audioDecoder);
			long devPointer = getNativeDevicePointer(pointer, 0);
			source.notifySource(this, devPointer);
			int profileERR = lockProfile(pointer, "none");
			if (profileERR < 0) movieState = profileERR;
		} catch (Exception e) { 
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}

		if (movieState < 0) {
			failed = true;
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: "+ String.valueOf(movieState), movieState);
		}
		 
		// Bit 2 of the state means no audio, so audio pumping is turned off and bit 2 is toggled
		// in outFlags.
		if((movieState & 2) != 0) {
			pumpAudio = false;
			outFlags ^= 2;
		}		
		// Bit 8 also turns audio pumping off and fires event -15 with value 12.
		if((movieState & 8) != 0) {
			pumpAudio = false;
			fireEvent(-15, 12);
		} 
		
		if(pumpAudio) {
			try {
				dsa = new DSAudioStream();			
			} catch (Exception io) {
				pumpAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}	
		}			
		
		
		if (movieState == 1) {
			audioOnly = true;
			w = 400;
			h = 0;
			getMovieInfo(pointer, mInfo); 			
			startGraph(pointer);
			active = true;		
			return;
		} else if (headless) {
			getMovieInfo(pointer, mInfo);
			startGraph(pointer);
			active = true;
			return;
		} else if(vmrEmbed) {
			getFormat();
			getMovieInfo(pointer, mInfo);
			initDrawingChain();
			startGraph(pointer);
			active = true;
			return;
		} else {	
			
			// wait until the graph delivers a buffer
			try{
				// Waits in 100 ms steps until the first buffer arrives, with no timeout, before
				// the format can be read.
				while(getBufferSize(pointer) == 0){				
					Thread.currentThread().sleep(100);
				}
			} catch (Exception is){
			}
			
			getFormat();
			getMovieInfo(pointer, mInfo);					
			initDrawingChain();
			
			startGraph(pointer);
			active = true;
			
			if(renderNative || autoDraw) startRendering();
		} 
		
	}
	

	/**
	 * Releases both device registrations made at construction, each on its own so one failure does
	 * not skip the other, then sets the pointer to -1.
	 */
	void close() {
		if (source instanceof StreamBufferCaptureSource) {
			try { DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath());
			} catch (Exception e) { 
				
			}
			try {
				DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[1].getPath());
			} catch (Exception e) { 
					
			}
		}
		pointer = -1;
	}
	
	
	
	long getPointer() {
		return pointer;
	}

	/**
	 * Sets the target file for the Stream Buffer Engine's recorder. An existing file at that path is deleted first.
	 * @param path Path of the file
	 * @throws DSJException When the graph is not active.
	 */
	public void setCaptureFile (String path) throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		try {
			File fil = new File (path);
			// An existing capture file is deleted first; a failed delete is ignored and the
			// recorder is set up anyway.
			if (fil.exists()) fil.delete();
		} catch (Exception e) {
		}
			setupRecorder(pointer, path);
	}
	
	/**
	 * Starts recording to the capture file.
	 * @throws DSJException When the graph is not active or recording fails.
	 */
	public void record () throws DSJException {
		if (!active) throw new DSJException("Graph not active", -2);
		// Transport flag 64 with transport[4] set to 8 starts recording; a negative result is
		// thrown as the error code.
		tFlags  = 64;
		transport[4] = 8;		
		int feedback = handleMovieTransport(pointer, transport, tFlags);
		if (feedback < 0) {
			throw new DSJException("SBE: record error", feedback);
		}
	}
		
	/**
	 * Requests a StreamBuffer reference recording.
	 * @param videoRecordTime video reference value passed to the recorder
	 * @param audioRecordTime audio reference value passed to the recorder
	 * @throws DSJException When the graph is not active or recording fails.
	 */
	public void referenceRecord (int videoRecordTime, int audioRecordTime) throws DSJException {		
		if (!active) throw new DSJException("Graph not active", -2);
		// Flag 256 sends both reference times through the transport array.
		tFlags  = 256;
		transport[0] = videoRecordTime;
		transport[1] = audioRecordTime;
		int feedback = handleMovieTransport(pointer, transport, tFlags);
		if (feedback < 0) {
			throw new DSJException("SBE record error", feedback);
		}		
	}
	
	/**
	 * Returns the devices usable as StreamBufferSources.
	 * <p>
	 * For type 0 (capture) video devices are in [0] and audio devices in [1], for type 1 the BDA sources are in [0].
	 * </p>
	 * 
	 * @return the available devices, null for an unknown type
	 */
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int type, boolean displayableOnly) {
			DSFilterInfo[][] filters = null;
			
			switch (type) {	
				case 0:
						try {
							DSFilterInfo[][] allDevices = DSCapture.queryDevices(1);
							Vector video = new Vector();
							for (int i = 0; i< allDevices[0].length; i++) {
									// With displayableOnly, only video devices of type 2 or 3 are
									// kept, and the audio row stays null. Either row can be null
									// when it has no devices.
									if (!displayableOnly || (allDevices[0][i].type == 2|| allDevices[0][i].type == 3)) video.add(allDevices[0][i]);
							}
							
							filters = new DSFilterInfo[2][];							
							if(video.size() > 0) {
								filters[0] = new DSFilterInfo[video.size()];
								video.toArray(filters[0]); 
								video.removeAllElements();
							}
		
							if(!displayableOnly && allDevices[1].length > 0) {
								filters[1] = new DSFilterInfo[allDevices[1].length];
								System.arraycopy(allDevices[1], 0, filters[1], 0, allDevices[1].length);
							}
						} catch (Exception e) { 
								e.printStackTrace();
					}
						break;
				case 1: 
					filters = new DSFilterInfo[1][];
					filters[0] = DSEnvironment.getFilters(23);
						break;
					
			}
						
			return filters;
	}
	
	/**
	 * Creates a StreamBufferSource that can be passed to the constructor to initiate a graph with 
	 * @param type			0: capture, 1: BDA, 2: file source
	 * @param renderInfo	device or file info of the source
	 * @return				StreamBufferSource object, null for an unknown type
	 */
	static StreamBufferSource createSource(int type, DSFilterInfo renderInfo) {
		return createSource(type, renderInfo, 0);
	}
	

	/**
	 * Creates a StreamBufferSource that can be passed to the constructor to initiate a graph with 
	 * @param type			0: capture, 1: BDA, 2: file source
	 * @param renderInfo	device or file info of the source
	 * @param srcFlags		flags passed to a BDA source
	 * @return				StreamBufferSource object, null for an unknown type
	 */
	public static StreamBufferSource createSource(int type, DSFilterInfo renderInfo, int srcFlags) {
		StreamBufferSource strBufSource = null;
		
		if (type ==	0) {
			strBufSource = new StreamBufferCaptureSource(renderInfo);
		} else if (type == 1) {
			strBufSource = new StreamBufferBDASource(renderInfo, srcFlags);
		} else if (type == 2) {
			strBufSource = new StreamBufferFileSource(renderInfo);
		}
		
		return strBufSource;
	}
	
	/**
	 * Creates a non-standard capture StreamBufferSource that can be passed to the constructor to initiate a graph with 
	 * @param type			only 0 (capture) is supported
	 * @param renderInfo	device info of the source
	 * @param cameraInfo	second device info
	 * @param flags			source flags
	 * @return				StreamBufferSource object, null for other types
	 */	
	public static StreamBufferSource createNonStandardSource(int type, DSFilterInfo renderInfo, DSFilterInfo cameraInfo, int flags) {
		StreamBufferCaptureSource strBufSource = null;
		
		if (type ==	0) {
			strBufSource = new StreamBufferCaptureSource(renderInfo, cameraInfo, flags);
		}
		
		return strBufSource;
		
	}
			
	/**
	 * Sends control values on to the source graph.
	 * @param controls
	 */
	public void controlSourceGraph(int[] controls) {
		// Flag 512 passes the control array on to the source graph; the result is not checked.
		handleMovieTransport(getPointer(), controls, 512);	
	}
		
	native int setupStreamBufferGraph(long instance,  int mode, StreamBufferSource source, int srcFlags, DSFilterInfo vidDecoder, DSFilterInfo audDecoder);
	
	/**
	 *	Sets the recorder's capture file.
	 */
	native int setupRecorder(long pointer, String path);
	
	native int lockProfile(long pointer, String profile);
	
	/**
	 * Loads the native library and sets up the native environment.
	 */
	
	public static void setupEnvironment(String mediaDB, int loggingLevel, int socketPort) {
		// The native library must be loaded before the native environment setup is called.
		DSEnvironment.loadDLL();
		nativeSetupEnvironment(mediaDB, loggingLevel, socketPort);
	}
	
	static native void nativeSetupEnvironment(String mediaDB, int loggingLevel, int socketPort);
	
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
	
}
