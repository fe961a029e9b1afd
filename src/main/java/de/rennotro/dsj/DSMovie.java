/*
 * Wraps a native media graph, addressed through a long handle, in a component that can play a file
 * or URL and, once opened in editable mode, edit the timeline. The constructors normalize the
 * source string and register the listener, then call open, which either builds a playback graph or
 * hands off to openEditable. Both read a native displayMode whose negative values are errors and
 * whose bits and value 1 select the audio and rendering setup. Later calls share the handle,
 * label, the millisecond selection and the lazily filled track cache. Each edit calls the native
 * layer, then refreshes tracks, runs graphChanged, moves the selection and posts GRAPH_CHANGED,
 * rebuilding the whole graph when an audio-only movie gains video.
 */
package de.rennotro.dsj;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
* <p>Plays a movie or audio file from the file system or a URL.</p>
* 
* <p>Besides playback, <code>DSMovie</code> allows loading further files into the running graph,
* working with selections, exporting, stream copying and muxing. In editable mode clips can be
* added, pasted, cut, trimmed and the result saved as a timeline.</p>
*/
public class DSMovie extends DSFiltergraph {
	
	/**
	 * Whether playback returns to the start after stop.
	 */
	private boolean recueOnStop = true;
	/**
	 * Editable state.
	 */
	private boolean editable;
	/**
	 * Whether editable DSMovies will rerender.
	 */
	private boolean rerendering = true;
	
	/**
	 * Set by saveAs only when switch_to_play_on_finish is true and the target is neither xtl nor
	 * grf; releaseAndReopen resets it to null.
	 */
	String savePath;
	
	/**
	 * Opens the media in editable mode.
	 */
	public static final int INIT_EDITABLE = 1 << 11;
	/**
	 * Use the DES smart render engine.
	 */
	public static final int DES_SRE = 1 << 13;
	
	
	/**
	 * Times are set/returned in milliseconds.
	 */
	public static final int TIME_FORMAT_MSEC = 0;
	/**
	 * Times are set/returned as frames.
	 */
	public static final int TIME_FORMAT_FRAMES = 1;
	
	/**
	 * Seek flag: seek to keyframe.
	 */
	public static final int SC_SEEK_KF = 1; 	
	/**
	 * Seek flag: no timeout.
	 */
	public static final int SC_NO_TIMEOUT = 8;
	
    /**
     * Cache of MovieTrack objects filled by nativeGetTracks in getTracks; it stays null until the
     * first track query on an editable movie, and every element gets this movie through setMovie.
     */
    private Vector tracks;
    
    
    /**
     * Internal constructor.
     */
    DSMovie() {
		
	}
	
    /**
     * Plays a media file or movie (from file system or URL).
     * 
     * @param src		String that points to a URL or file name that can be parsed by DirectShow.
     * @param flags		Setup flags, see constants in class DSFiltergraph.
     * @param listener	PropertyChangeListener object listening on events occuring on the Filtergraph
     * @throws DSJException if construction fails
     */
	public DSMovie(String src, int flags, PropertyChangeListener listener) throws DSJException {
		// Rejects null, strings shorter than four characters, and sources whose last path segment
		// equals "null" ignoring case; with no separator present, lastIndexOf gives -1 and the
		// whole string is compared. For example "C:\media\NULL" throws E_CANT_ADD_SRC.
		if(src==null || src.length()<4 || src.substring(src.lastIndexOf(File.separator)+1, src.length()).equalsIgnoreCase("null")) {
			throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_CANT_ADD_SRC);
		}
		try {			
			// A string without "://" is taken as a local path and made absolute, and URLs are left
			// as they are. Then "%2C" becomes a comma, and any "%20" triggers full URL decoding;
			// an exception from any of these steps becomes E_INVALID_FILE.
			if(src.indexOf("://")<0) src = new File(src).getAbsolutePath();
			if(src.indexOf("%2C")!=-1) src = src.replace("%2C", ",");
			if(src.indexOf("%20")!=-1) src = DSJUtils.urlDecode(src);
		} catch(Exception e) {
			throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_INVALID_FILE);
		}
		
		if(listener!=null) this.addPropertyChangeListener(listener);

		// The event thread starts only after open returns; if open throws, no thread is started.
		open(src, flags, null, null);
		startEventThread();
	}
	
	
	/**
	 * Plays a media file or movie (from file system or URL).
	 * 
	 * @param src		String that points to a URL or file name that can be parsed by DirectShow.
	 * @param flags		Setup flags, see constants in class DSFiltergraph.
	 * @param src_filter_info	source filter information. Pass <code>null</code> to use defaults.
	 * @param splitter_info		splitter filter information. Pass <code>null</code> to use defaults.
	 * @param listener	PropertyChangeListener object listening on events occuring on the DSFiltergraph
	 * @throws DSJException if construction fails
	 */
	public DSMovie(String src, int flags, DSFilterInfo src_filter_info, DSFilterInfo splitter_info, PropertyChangeListener listener) throws DSJException {
		if(src==null || src.length()<4 || src.substring(src.lastIndexOf(File.separator)+1, src.length()).equalsIgnoreCase("null")) {
			throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_CANT_ADD_SRC);
		}
		try {
			// This constructor tests for ":/" instead of "://", so a string such as
			// "C:/videos/a.avi" counts as a URL here and is not made absolute.
			if(src.indexOf(":/")<0) src = new File(src).getAbsolutePath();
			if(src.indexOf("%2C")!=-1) src = src.replace("%2C", ",");
			if(src.indexOf("%20")!=-1) src = DSJUtils.urlDecode(src);
		} catch(Exception e) {
			throw new DSJException("Invalid file, DSMovie construction failed", DSJException.E_INVALID_FILE);
		}
		
		if(listener!=null) this.addPropertyChangeListener(listener);
		
		open(src, flags, src_filter_info, splitter_info);
		startEventThread();
	}
	
	/**
	 * Also called recursively for the first playlist link, from rebuildGraph, from
	 * releaseAndReopen and from openMovie, so it must leave the object consistent after each
	 * earlier release. applyFlags returns the effective flags that are used from here on.
	 */
	private void open(final String src, int this_flags, final DSFilterInfo src_filter_info, final DSFilterInfo splitter_info) throws DSJException {
		super.type = MOVIE;
		int flags = applyFlags(this_flags);
		// indexOf(".xtl")>0 matches the extension anywhere except at position 0; createEmptyMovie
		// and rebuildGraph depend on this routing to reach openEditable.
		if((flags&INIT_EDITABLE)!=0 || src.indexOf(".xtl")>0) {
			openEditable(src, flags);
			return; 
		}
		
		// With native rendering the AWT component is hidden and its repaints are ignored.
		if(nativeRender) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
		this.label = src;
		this.outFlags = flags;
		try {
			// Native instance kind 0 is used for playback, while openEditable uses 7. Any
			// exception from the native setup is reported as E_UNKNOWN, with released set first.
			handle = initInstance(0);
			DSJUtils.logln(5, "Java - inited(): "+handle);	
			if(!initializeGraph(handle, DSEnvironment.getDebugLevelCap())) throw new DSJException("dsj, can not initialize", DSJException.E_UNKNOWN);
			// displayMode is negative on error, exactly 1 for audio-only media, and otherwise
			// carries flag bits 0x2 and 0x8 that are tested below.
			displayMode = setupDSMovie(handle, label, flags, src_filter_info, splitter_info);
		} catch(Exception e) {
			released = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		
		// The message starts as the plain number, or its hex form when below -10000, and a few
		// known codes then replace it with a specific text.
		if(displayMode < 0) {
			released = true;
			String err = "DSMovie construction failed, errorCode: "+displayMode;
			if(displayMode < -10000) err = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(displayMode);
			if(displayMode==DSJException.E_FILTER_NOT_FOUND) 
				err = "DSMovie: can't find decoder.";
			else if(displayMode==DSJException.E_NO_AUDIO_FILTER) 
				err = "DSMovie: can't find audio codec.";
			else if(displayMode==DSJException.E_SINK_CONNECT) 
				err = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
			else if(displayMode==DSJException.E_NO_RENDERER) 
				err = "DSMovie: can't instantiate VMR";
			else if(displayMode==DSJException.E_NO_PROTOCOL_PREF)
				err = "DSMovie: can't handle protocol: "+this.label; 
			
			// Two specific native codes, or on OS version 6 and later any code below -10000 for a
			// source containing ".asx", are remapped to E_ASX so that the playlist fallback below
			// runs.
			if(displayMode==-1072887838 ||
					displayMode==-1072889818 ||
					(displayMode<-10000 && DSEnvironment.getOSVersion()>=6 && src.indexOf(".asx")!=-1)				
			) {
				DSJUtils.logln(2, "DSMovie, stream not recognized: "+displayMode);
				displayMode = DSJException.E_ASX;
			}
			
			/* try to read the source as playlist */
			if(displayMode==DSJException.E_ASX) {					
				// Pauses for 500 ms before the source is read as a playlist; an interrupt just
				// ends the pause.
				try {
					Thread.currentThread().sleep(500);
				} catch(InterruptedException ie) {}
				try {
					InputStream is;
					try {
						// The label is tried as a URL first; a MalformedURLException makes it a
						// local file instead.
						URL url = new URL(label);
						is = url.openStream();					
					} catch(MalformedURLException mue) {
						is = new FileInputStream(new File(label).getAbsoluteFile());
					}
					// Reads the whole stream up to its end.
					String text = new String(DSJUtils.readAll(is));
					// Only the first link is opened, with the same flags and filter infos; the
					// full array goes to listeners through PLAYLIST_PARSED. released is reset
					// because the recursive open builds a new graph. Any exception here is
					// swallowed, and the mapped message and code are used in the throw that
					// follows.
					String[] ext = parsePlaylistLinks(text);
					if(ext.length!=0) {
						released = false;
						super.postEventTo(ext, PLAYLIST_PARSED, SWING);
						open(ext[0], flags, src_filter_info, splitter_info);
						return;
					}
					err = "DSMovie: can't read URLs from xml playlist";
				} catch(Exception e) {}
			}
			dispose();
			// Every failure throws with the mapped message, also a source left at -17 that yields
			// no links.
			throw new DSJException(err, displayMode);
		}
		
		
		// Bit 0x2 disables audio and toggles bit 2 of outFlags through XOR. For example flags
		// 0x803 become 0x801, and flags 0x801 would become 0x803.
		if((displayMode&0x2)!=0) {
			hasAudioStream = false;
			outFlags = flags ^ 2;
		}
		// Bit 0x8 also disables audio and posts GRAPH_ERROR with code -15 to listeners.
		if((displayMode&0x8)!=0) {
			hasAudioStream = false;
			dispatchSimpleEvent(-15, GRAPH_ERROR);
		}
		// Audio delivery is set up only when neither bit above cleared hasAudioStream; failure
		// throws E_CANT_PUMP_AUDIO.
		if(hasAudioStream) {
			try {
				audioStream = new DSAudioStream();
			} catch(Exception e) {
				hasAudioStream = false;
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}
		
		// Audio-only media gets the fixed placeholder size 400x0; getInfo tests for exactly this
		// pair to leave out the video lines.
		if(displayMode==1) {
			audioOnly = true;
			videoWidth = 400;
			videoHeight = 0;
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			initRendering();
			active = true;			
			return;
		}
		
		// Headless graphs only refresh the format and start, with no rendering setup.
		if(headless)  {
			refreshFormat();
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			active = true;	
			return;
		}
		
		// For VMR7, VMR9 and EVR the size comes straight from formatInfo, and rendering is set up
		// before the graph starts; vmrPending then forces a seek to time 0.
		if(vmr7 || vmr9 || evrMode) {
			refreshFormat();
			videoWidth = formatInfo[0];
			videoHeight = formatInfo[1];
			this.mediaWidth = videoWidth;
			this.mediaHeight = videoHeight;
			getMovieInfo(handle, movieInfo);
			initRendering();
			startGraph(handle);
			active = true;
			if(vmrPending) this.setTimeValue(0);
			return;
		}
		
		/* wait for render initialization */
		try {
			// Polls every 100 ms until the native side reports a nonzero buffer size; any
			// exception ends the loop silently.
			while(getBufferSize(handle)==0) {
				Thread.currentThread().sleep(100);
			}
		} catch(Exception e2) {}
		
		refreshFormat();
		videoWidth = formatInfo[0];
		videoHeight = formatInfo[1];
		this.mediaWidth = videoWidth;
		this.mediaHeight = videoHeight;
		
		getMovieInfo(handle, movieInfo);
		initRendering();
		startGraph(handle);
		active = true;
		if(vmrPending) this.setTimeValue(0);
		
		// waitForPreview depends on the video codec value in movieInfo[3] and needs an OS version
		// above 6.
		waitForPreview = DSJUtils.needsPreviewWait((int)movieInfo[3]) && DSEnvironment.getOSVersion()>6;
			
		// The render thread runs only for native, Java auto-draw, GDI or D3D9 drawing; the
		// component is named after the handle value first.
		if(!(this.nativeRender || this.javaAutoDraw || this.forceGdi || this.d3d9)) return;
		this.setName(String.valueOf(handle));
		
		startRenderThread();
	}
		
	/**
	 * Marks the handle as released with -1, the same value used after every graph teardown here.
	 */
	final void clearHandle() {
		this.handle = -1L;
	}
	
	/**
	 * Get the label (filename resp. URL) of the media in currently active filtergraph
	 */
	public String getCurrentFile() {
		return label;
	}
	
	final String getSourcePath() {
		return label;
	}
	
	
	/**
	 * Loads another media file into the existing graph.
	 * 
	 * @param file		filename or URL
	 * @param pre_render	load parameter passed to the native graph
	 * @return			native result code
	 * @throws DSJException
	 */
	public int loadFile(String file, int pre_render) throws DSJException {
		// Requires an active, non-editable graph. Strings without "mms" or "http" are treated as
		// local files, must exist and are made absolute; if that conversion throws, the original
		// string is kept.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(getEditable()) throw new DSJException("DSMovie: operation not supported when editable.", DSJException.E_WRONG_STATE);
		if((file.indexOf("mms")<0 && file.indexOf("http")<0) && !new File(file).exists()) throw new DSJException("DSMovie: file not found.", DSJException.E_FILE_NOT_FOUND);
		
		int audioStreams;
		if(file.indexOf("mms")<0 && file.indexOf("http")<0) {
			try {
				file = new File(file).getAbsolutePath();
			} catch(Exception e) {
				
			}
		}
		// setMovieFile returns a count of audio streams, or a negative code; movieInfo and label
		// are updated under the graph lock only on success.
		synchronized(getLock()) {
			if((audioStreams = setMovieFile(handle, file, pre_render))>=0) {
				getMovieInfo(handle, movieInfo);
				this.label = file;				
			}
		}
		// A failed load releases and disposes the whole movie, not just the new file, before
		// throwing with the native code.
		if(audioStreams < 0) {
			this.released = true;
			dispose();
			throw new DSJException("DSMovie: can't load new file into existing graph.", audioStreams);
		}
		
		return audioStreams;
	}
	
	
	/**
	 * Loads another media file into the existing graph.
	 * 
	 * @param s		filename
	 * @return		native result code
	 * @throws DSJException
	 */
	public int loadFile(String s) throws DSJException {
		// Uses -1 as the default pre_render value.
		return loadFile(s, -1);
	}
	
	
	/**
	 * Indicates a section of the source media that can be subjected to clipboard operations.
	 * 
	 * @param in		start of edit selection in milliseconds	
	 * @param out		end of edit selection in milliseconds
	 */
	public void setSelection(int in, int out) throws DSJException {
		// Accepts 0 <= in <= out <= duration, so an empty selection such as in=500, out=500 is
		// allowed here, while setPlaySelection, copy, cut, clear and trim all reject it. The
		// native side is told whether the movie is editable.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(in>out || out>getDuration() || in < 0) throw new DSJException("DSMovie: invalid selction times (in: "+in+", out: "+out+", dur: "+getDuration()+")", DSJException.E_INVALID_TIMES);
		
		selectionStart = in;
		selectionEnd = out;
		
		nativeSetSelection(handle, selectionStart, selectionEnd, getEditable()?1:0);
	}
	
	/**
	 * Millisecond bounds, both 0 until set; setEditable reapplies them after reopening only when
	 * they differ.
	 */
	private int selectionStart;
	private int selectionEnd;
	
	public int getSelectionStart() {
		return selectionStart;
	}
	
	public int getSelectionEnd() {
		return selectionEnd;
	}
	
	
	/**
	 * Plays only the section of the source media indicated by setSelection().
	 * 
	 * @param b		Playback is being restricted to set selection
	 */
	public void setPlaySelection(boolean b) throws DSJException {
		// Unlike setSelection, this requires a selection with start strictly before end.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		if(selectionStart>=selectionEnd || selectionEnd>getDuration() || selectionStart < 0)	throw new DSJException("DSMovie: invalid selction times", DSJException.E_INVALID_TIMES);
		playSelection = b;
		
		nativeSetPlaySelection(handle, b, getEditable()?1:0);
	}
	
	private boolean playSelection;
	
	public boolean getPlaySelection() {
		return playSelection;
	}
	
	/**
	 * Whether media after stop event will be rewound.
	 * 
	 * @param b		true rewinds after stop.
	 */
	public void setRecueOnStop(boolean b) throws DSJException {
		// The Java flag is stored before the native call, whose result is not checked.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		recueOnStop = b;
		
		nativeSetRecue(handle, b, getEditable()?1:0);
	}
	
	public boolean getRecueOnStop() {
		return recueOnStop;
	}
	
	private int timeFormat;
	
	/**
	 * Silently does nothing on an editable movie. The native parameter call returns 0 on success;
	 * movieInfo is then reread and TIME_FORMAT_CHANGED posted. The method throws DSJException
	 * without declaring it, so DSJException is an unchecked exception.
	 */
	public void setTimeFormat(int mode) {
		if(editable) return;
		
		awaitReady();
		
		int ret;
		if((ret = nativeSetParameter(getID(), -1, 0, mode))==0) {
			timeFormat = mode;
			getMovieInfo(handle, movieInfo);
			dispatchEvent(mode, TIME_FORMAT_CHANGED, SWING);
			return;
		}	
		else {
			throw new DSJException("Can't change time format "+DSJException.hresultToHexString(ret), ret);
		}
	}
	
	public int getTimeFormat() {
		return timeFormat;
	}
	
	
	/**
	 * Grabs a frame from the movie as thumbnail.
	 * 
	 * @param grab_at	time in msec from movie start
	 * @param width		thumbnail width
	 */
	public BufferedImage getThumbnail(int grab_at, int width) {
		// Height keeps the video aspect: width 160 on a 640x480 video gives 160*0.75 = 120.
		// Because the buffer and the raster both use this height, an audio-only movie with its
		// 400x0 placeholder yields height 0.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		int height = (int)(width * ((float)videoHeight/(float)videoWidth));
		
		/* 40 bytes of header precede the pixel data */
		byte[] imgData = new byte[width*height*3+40];
		int scanSize = width*3;
		int ret = 0;
		// A positive native return is taken as the buffer size the native side needs; the buffer
		// is reallocated and the call repeated. When that size is not header plus tight rows, the
		// row stride is derived: width 150, height 113 and ret = 40+452*113 give scanSize 452
		// instead of 450.
		if((ret = nativeGetMovieIcon(handle, new int[] { -1, grab_at, width, height, imgData.length}, imgData))>0) {
			imgData = new byte[ret];
			if(ret-(width*height*3) != 40) scanSize = (ret-40) / height;
			ret = nativeGetMovieIcon(handle, new int[] { -1, grab_at, width, height, imgData.length}, imgData);
		}
		if(ret < 0) {
			throw new DSJException("failed to get thumbnail: "+DSJException.hresultToHexString(ret), ret);
		}
		
		// A positive little-endian 32-bit value at header offset 8 makes the image get mirrored
		// vertically before it is returned.
		boolean flip = DSJUtils.readInt_LE(imgData, 8, 4) > 0;
		BufferedImage bufImg = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		WritableRaster raster = bufImg.getWritableTile(width, height);
		
		// Tightly packed rows are copied in one block after the 40-byte header; padded rows are
		// copied one by one, skipping scanSize minus width*3 bytes each time.
		if(scanSize==(width*3)) System.arraycopy(imgData, 40, ((DataBufferByte)raster.getDataBuffer()).getData(), 0, width*height*3);
		else {
			for(int s = 40, d = 0, y = 0; y<height; y++) {
				System.arraycopy(imgData, s, ((DataBufferByte)raster.getDataBuffer()).getData(), d, (width*3));
				s += scanSize; d += (width*3);
			}
		}
		
		if(flip) {
			// Scaling by -1 and then translating by -height maps row y to height-y, so for height
			// 120 row 0 lands at the bottom edge; filter with a null destination returns a new
			// image.
			AffineTransform at = AffineTransform.getScaleInstance(1d, -1d);
			at.translate(0, -height);
			AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			return atOp.filter(bufImg, null);
		}
		else return bufImg;
	}
	
	native int nativeGetMovieIcon(long handle, int[] cmd, byte[] imgData);
	
	
	/**
	 * Releases the current graph and reopens the media as editable session.
	 * The argument is not evaluated; calling this on an editable movie does nothing.
	 * 
	 * @param b		Whether to enable editable state
	 */
	public void setEditable(boolean b) throws DSJException {
		// Captures whether playback is running and the current time, then tears the graph down in
		// a fixed order: clear queued events, mark inactive, stop, release, unregister, reset the
		// handle.
		if(editable) return;
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		
		boolean running = getRate()!=0;
		int time = getTime();
		
		//release main graph
		if(dispatchThread!=null) dispatchThread.clearQueue();
		active = started = false;
		stopDS(handle);
		releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);
		this.handle = -1L;

		//reinit as editable
		outFlags |= (running ? 0 : 512);
		editable = openEditable(DSMovie.this.label, DSMovie.this.outFlags);
		
		// openEditable throws on failure and otherwise returns true, so this check only runs if
		// that changes.
		if(!editable) throw new DSJException("Cant create editing session", DSJException.E_UNKNOWN);
		
		// The dispatch thread is recreated only when listeners exist and there is no live thread.
		if(this.listeners.size()>0 && (dispatchThread==null || !dispatchThread.isAlive())) {
			dispatchThread = new DispatchThread(DSMovie.this);
			dispatchThread.start();
		}
		
		this.dispatchSimpleEvent(-1, GRAPH_CHANGED);
		// Selection and play selection are restored only after editable is true, so the native
		// calls receive the editable flag 1.
		if(selectionStart!=selectionEnd) setSelection(selectionStart, selectionEnd);
		if(getPlaySelection()) setPlaySelection(true);
		setTimeValue(time);
	}
	
	/**
	 * Returns whether the movie is in editable state.
	 */
	public boolean getEditable() {
		return editable;
	}
	
	
	/**
	 * videoType and audioType are cached, so once found they are returned without walking the
	 * graph again.
	 */
	public DSMediaType[] getSourceMediaTypes() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(getEditable()) throw new DSJException("method unsupported when editable", DSJException.E_UNSUPPORTED);
		
		if(videoType!=null && audioType!=null) return new DSMediaType[] { videoType, audioType };
		else if(videoType!=null && audioType==null) return new DSMediaType[] { videoType };
		else if(videoType==null && audioType!=null) return new DSMediaType[] { audioType };
		
		DSFilter[] filters = listFilters();
		DSMediaType mt;
		DSFilter.DSPin[] _in;
		DSFilter.DSPin[] _out;
		Vector dmtv = new Vector();
		for(int i = 0; i<filters.length; i++) {
			_out = filters[i].getOutputs();
			for(int j = 0; j<_out.length; j++) {
				mt = _out[j].getConnectionMediaType(); 
				if(mt==null) continue;
				// For a stream-type output, the filter behind the first output pin (_out[0]) is
				// inspected and its video and audio outputs are collected; the loop over this
				// filter's pins then stops.
				if(mt.getMajorType()==DSMediaType.MT_STREAM) {
					_in = _out[0].connectedTo().getFilter().getOutputs();
					for(int k = 0; k<_in.length; k++) {
						if((mt = _in[k].getConnectionMediaType())==null) continue;
						if(mt.getMajorType()==DSMediaType.MT_VIDEO) videoType = mt;
						else if(mt.getMajorType()==DSMediaType.MT_AUDIO) audioType = mt;
						else continue;
						dmtv.add(mt);
					}
					break;
				}
				
				if(mt.getMajorType()==DSMediaType.MT_VIDEO) {
					videoType = mt;
					dmtv.add(mt);
				}
				else if(mt.getMajorType()==DSMediaType.MT_AUDIO) {
					audioType = mt;
					dmtv.add(mt);
				}
			}
			// Returns after the first filter that yields any media type, so later filters are not
			// examined; null means no filter gave a video or audio type.
			if(dmtv.size()>0) {
				DSMediaType[] ret_mt = new DSMediaType[dmtv.size()];
				dmtv.toArray(ret_mt);
				return ret_mt;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the video codec as subtype name or as FOURCC string.
	 */
	public String getVideoCodec() throws DSJException {
		// Values up to 500 are looked up as subtype names. Larger values are read as a
		// four-character code from the low byte upward, so 0x44434241 gives "ABCD", decoded with
		// the platform charset.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(movieInfo[3]<=0) return "n.a.";
		else if(movieInfo[3]<=500) return DSEnvironment.getMediaSubTypeString((int)movieInfo[3]);
		else {
			byte[] b = new byte[] { (byte)(movieInfo[3]&0xff), (byte)(movieInfo[3]>>8&0xff), (byte)(movieInfo[3]>>16&0xff), (byte)(movieInfo[3]>>24&0xff) };
			return new String(b);
		}
	}
	
	
	/**
	 * Returns the stream type as subtype name.
	 */	
	public String getStreamType() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// movieInfo[2] holds the stream subtype; getStreamType_int returns it without the active
		// check.
		return DSEnvironment.getMediaSubTypeString((int)movieInfo[2]);
	}
	
	public int getStreamType_int() {
		return (int)movieInfo[2];
	}
	
	/**
	 * Returns the audio codec as subtype name.
	 */
	public String getAudioCodec() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// movieInfo[6] holds the audio subtype value.
		return DSEnvironment.getMediaSubTypeString((int)movieInfo[6]);
	}
	
	
	/**
	 * Returns a textual summary of the opened media.
	 */
	public String getInfo() {
		// No active check is made here, but getVideoCodec throws when movieInfo[3] is positive and
		// the graph is inactive. The 400x0 audio-only placeholder suppresses the size and
		// bit-depth lines, and the audio properties join the codec line with ", " or start their
		// own "audio:" line.
		int[] aProps = getAudioProperties();
		return (
				new StringBuffer()
					.append(label)
					.append(videoWidth==400 && videoHeight==0 ? 
							"" 
							: 
							"\nwidth: "+videoWidth+", height: "+videoHeight)
					.append(formatInfo[5]!=0 && formatInfo[6]!=0 ? 
							"\naspect: "+formatInfo[5]+":"+formatInfo[6] 
							: 
							"")
					.append(videoWidth==400 && videoHeight==0 ? 
							"" 
							: 
							"\nbitDepth: "+formatInfo[2])
					.append("\nduration: "+movieInfo[0]+"ms ("+DSJUtils.msecToSMPTE((int)movieInfo[0], -1, false)+")")
					.append(movieInfo[1]>0 ? 
							"\nframeRate: "+getFrameRate()
							: 
							"")
					.append(movieInfo[2]>0 ? 
							"\nstreamtype: "+DSEnvironment.getMediaSubTypeString((int)movieInfo[2])
							: 
							"")
					.append(movieInfo[3]>0 ? 
							"\nvideo: "+getVideoCodec()
							: 
							"")
					
				.append(transparentRead && formatInfo[7]!=0 ? 
							"\nyuv type: "+DSJUtils.toFCC(formatInfo[7]) 
							: 
							"")
				.append(movieInfo[6]==0 ? 
							"" 
							: 
							"\naudio: "
							+DSEnvironment.getSubTypeName((int)movieInfo[6], 1))
				.append((aProps==null || aProps[0]==0) ? 
							"" 
							: 
							(movieInfo[6]!=0 ? ", " : "\naudio: ")+aProps[0]+" Hz, "+aProps[1]+" bit, "+aProps[2]+" ch.")
				.toString()
				);
	}
	
	/**
	 * Returns media tags.
	 * 
	 * @return Tag names and their values.
	 */
	public String[][] getMetaData() {
		// On an editable movie the result is a two-row array whose rows are null; with no tags it
		// has two empty rows. The native side fills the vector with alternating name and value
		// entries.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(getEditable()) return new String[2][];
		Vector v = new Vector();
		nativeGetMetaData(handle, v);
		if(v.size()==0) return new String[2][0];
	
		String[][] tags = new String[2][v.size()/2];
		
		// Names containing "|" after position 0 are cut there without normalizing; values are
		// normalized first and then cut at "|", so "Title|x" becomes "Title". An exception for one
		// pair is swallowed and leaves that slot null.
		for(int i = 0; i<v.size(); i+=2) {
			try {
				if(v.get(i).toString().indexOf("|")>0)
					tags[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
				else
					tags[0][i/2] = DSJUtils.normalizeTagString(v.get(i).toString());
				
				tags[1][i/2] = DSJUtils.normalizeTagString(v.get(i+1).toString());
				if(tags[1][i/2].indexOf("|")>0) tags[1][i/2] = tags[1][i/2].substring(0, tags[1][i/2].indexOf("|"));
			} catch(Exception e) {
			}
		}

		v.removeAllElements();
		return tags;
	}
	
	
	/**
	 * Names and values of chapters.
	 * @return a two dimensional array with names and values.
	 */
	public String[][] getChapters() {
		// Same layout and parsing as getMetaData, filled by the native chapter query instead.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(getEditable()) return new String[2][];
		Vector v = new Vector();
		nativeGetChapters(handle, v);

		if(v.size()==0) return new String[2][0];
		
		String[][] tags = new String[2][v.size()/2];
		
		for(int i = 0; i<v.size(); i+=2) {
			try {
				if(v.get(i).toString().indexOf("|")>0)
					tags[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
				else
					tags[0][i/2] = DSJUtils.normalizeTagString(v.get(i).toString());
	
				tags[1][i/2] = DSJUtils.normalizeTagString(v.get(i+1).toString());
				if(tags[1][i/2].indexOf("|")>0) tags[1][i/2] = tags[1][i/2].substring(0, tags[1][i/2].indexOf("|"));
			} catch(Exception e) {
			}
		}
		
		v.removeAllElements();
		return tags;
	}
	
	/**
	 * Extracts the quoted HREF values from a playlist text.
	 * 
	 * @param text	typically the contents of a playlist file 
	 * @return an array with the links found. 
	 */
	private static String[] parsePlaylistLinks(String text) {
		// pos[0] is the scan cursor and pos[1] scratch. Upper-case "HREF" is searched first and
		// lower-case "href" only when none remains, so mixed case such as "Href" is never matched,
		// and lower-case links before an upper-case one are passed over.
		int[] pos = new int[] { 0, -1 };
		Vector v = new Vector();
		
		while(pos[0]<text.length())
			try {
				pos[0] = (pos[1] = text.indexOf("HREF", pos[0]))<0 ? text.indexOf("href", pos[0]) : pos[1];
				if(pos[0]>=0) {
					pos[0] = text.indexOf("\"", pos[0])+1;
					pos[1] = text.indexOf("\"", pos[0]);
					// pos[0]==0 means indexOf found no opening quote (-1+1); a missing closing
					// quote also ends the scan. For <ref HREF="a.wmv"/><ref href="b.wmv"/> the
					// result is a.wmv then b.wmv.
					if(pos[0]==0 || pos[1]<0) break;
					v.add(text.substring(pos[0], pos[1]));
					pos[0] = pos[1]+1;
					
				} else break;
			} catch(Exception e) {}
			
		String[] ext = new String[v.size()];
		v.toArray(ext);
		return ext;
	}
	
	
	
	
	/******** editor section ****/
	
	
	final long getHandle() {
		return handle;
	}
	
	native int doExport(long handle, String renderTo, DSFilterInfo video_export_filter, DSFilterInfo audio_export_filter);
	native boolean nativeCancelExport(long handle);
	
	native int setupDSMovie(long handle, String m, int flags, DSFilterInfo src_in, DSFilterInfo splitter_in);
	native int setMovieFile(long handle, String m, int pre_render);
	native boolean nativeGetMetaData(long handle, Vector v);
	native boolean nativeGetChapters(long handle, Vector v);
	native boolean nativeSetPlaySelection(long handle, boolean b, int editable);
	native boolean nativeSetSelection(long handle, int in, int out, int editable);
	native boolean nativeSetRecue(long handle, boolean b, int editable);
	
	
	/**
	 * Exports media to a file.
	 * 
	 * @param outputFile path and filename of destination file
	 * @param video_export_info	optional, or use DSFilterInfo.doNotRender
	 * @param audio_export_info	optional, or use DSFilterInfo.doNotRender
	 * @return result code of the native export setup
	 * @throws DSJException
	 */
	public int export(String outputFile, DSFilterInfo video_export_info, DSFilterInfo audio_export_info) throws DSJException {
		// The absolute parent directory of the target must already exist; unlike streamCopy it is
		// not created.
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		if(!new File(new File(outputFile).getAbsoluteFile().getParent()).exists()) throw new DSJException("Parent directory does not exist", DSJException.E_FILE_NOT_FOUND);
		if(video_export_info==null) video_export_info = DSFilterInfo.doNotRender();
		
		// For Windows Media targets, the caller's preferred format is carried over to the
		// profile-based filter info that replaces video_export_info.
		if(isWmFile(outputFile)) {
			int pF = video_export_info.getPreferredFormat();
			DSFilterInfo wmInfo;
			if(video_export_info!=null && video_export_info.getName().indexOf("none")==-1) wmInfo = resolveProfile(video_export_info);
			else {
				// On an editable movie, audioOnly and noAudio are recomputed from the tracks:
				// audio-only means no type 0 track but a type 1 track, and no-audio the reverse.
				if(type==EDITABLE) {
					audioOnly = getIndTrackType(0, 0)==null && getIndTrackType(1, 0)!=null;
					noAudio = getIndTrackType(1, 0)==null && getIndTrackType(0, 0)!=null;
				}
				// When no named profile was given, audio-only movies or names containing wma use
				// the audio profile, movies without audio use the video profile, and everything
				// else gets doNotRender.
				wmInfo = (this.audioOnly || (outputFile.indexOf("wma")!=-1 || outputFile.indexOf("WMA")!=-1)) ?
						DSFilterInfo.filterInfoForProfile(this.readProfileText("img/audio.prx"))
						: (noAudio ? DSFilterInfo.filterInfoForProfile(this.readProfileText("img/video.prx")) : DSFilterInfo.doNotRender());
			}
			video_export_info = wmInfo;
			wmInfo.setPreferredFormat(pF);
		}
		
		// True only for targets whose lower-cased name contains .wav, .wma, .mp3, .m4a or .mka
		// after position 0.
		gdExportEvents = outputFile.toLowerCase().indexOf(".wav")>0 || outputFile.toLowerCase().indexOf(".wma")>0 || outputFile.toLowerCase().indexOf(".mp3")>0
			|| outputFile.toLowerCase().indexOf(".m4a")>0  || outputFile.toLowerCase().indexOf(".mka")>0;
		awaitReady();
		// The graph stays suspended only while the native export is set up, and is resumed on both
		// the failure and the success path.
		super.setSuspended(true);
		int ret = 0;
		// Slashes are turned into backslashes; a null audio info becomes doNotRender, and a
		// negative result throws with its hex code.
		if((ret = doExport(handle, outputFile.replace('/', '\\'), video_export_info==null ? DSFilterInfo.doNotRender():video_export_info, audio_export_info==null ? DSFilterInfo.doNotRender():audio_export_info))<0) {
			super.setSuspended(false);
			throw new DSJException("failed to setup encoding: "+DSJException.hresultToHexString(ret), ret);
		}
		super.sinkConnected = true;		//enables cancelExport()
		super.setSuspended(false);
		dispatchEvent(-1, EXPORT_STARTED, SWING);
		
		// Returns the non-negative native setup code; EXPORT_STARTED has already been posted.
		return ret;
	}
	
	
	/**
	 * Stops a running export and resets the graph.
	 */
	public void cancelExport() throws DSJException {
		// Does nothing unless an export or save set sinkConnected. The flag is cleared before the
		// native call, so a second call is a no-op even after a failed cancel.
		if(!super.sinkConnected) return;
		super.sinkConnected = false;
		if(nativeCancelExport(handle))	dispatchEvent(-1, EXPORT_DONE, SWING);
		else throw new DSJException("DSMovie, error on reseting export graph", DSJException.E_CANT_CONNECT);
		
		// With VMR7 or EVR rendering the whole movie is disposed after the cancel.
		if(vmr7 || evrMode) dispose();
	}
	
	native static int nativeMux(String video, String audio, String target);
	public static void mux(String video, String audio, int[] offsets, String target) throws DSJException {
		// The target must contain "avi" or "AVI"; no other container is accepted.
		if(target.indexOf("avi")<0 && target.indexOf("AVI")<0) throw new DSJException("Mux: Invalid output file", DSJException.E_INVALID_FILE);
		int ret = nativeMux(video, audio, target);
		if(ret < 0) {
			int connection;
			// Bits 29 and 30 of a failure carry a connection number and the remaining bits the
			// error: 0xA0004005 gives connection 1 and code 0x80004005... for example 0x80000001
			// with bit 29 set reports connection 1 and code 0x80000001.
			if((connection = ret&(3<<29))!=0) {	
				int part = ret & ~connection;
				throw new DSJException("avi mux, connection "+(connection>>29)+" failed "+DSJException.hresultToHexString(part), part);
			}
			else 
				throw new DSJException("avi mux failed "+DSJException.hresultToHexString(ret), ret);
		}
	}
	
	/**
	 * Stream copy of a section of a media file into a new file. Formats other than
	 * avi, wav and mp3 require a muxer to be given in dest_info.
	 */
	public static void streamCopy(String iFile, String oFile, DSFilterInfo source_info, DSFilterInfo dest_info, int startTime, int endTime, int accurate) {
		// An endTime of 0 or less skips the ordering check; a negative startTime is always
		// rejected.
		if((endTime>0 && endTime<=startTime) || startTime < 0) throw new DSJException("Invalid times", DSJException.E_INVALID_ARG);

		// Sources that are not a stream-copy format and contain neither avi, wav nor mp3 in their
		// lower-cased name need a non-null dest_info that is not a null info.
		if(!(DSJUtils.isStreamCopyFormat(iFile) || iFile.toLowerCase().indexOf("avi")>=0 || iFile.toLowerCase().indexOf("wav")>=0 || iFile.toLowerCase().indexOf("mp3")>=0) && (dest_info==null || dest_info.isNullInfo())) 
			throw new DSJException("need to give muxer and evtl. splitter for this format!", DSJException.E_INVALID_ARG);
		
		// Missing parent directories are created; a bare file name has no parent, and the
		// resulting exception becomes E_INVALID_ARG.
		try {
			if(!new File(oFile).getParentFile().exists()) new File(oFile).getParentFile().mkdirs();
		} catch(Exception e) {
			throw new DSJException("parent directory does not exist & could not be created", DSJException.E_INVALID_ARG);
		}
			
		int ret = 0;
		if((ret = nativeDSC(iFile, oFile, source_info, dest_info, startTime, endTime, accurate))<0) throw new DSJException("Failed to split file "+DSJException.hresultToHexString(ret), ret);
	}
	
	native static int nativeDSC(String iFile, String oFile, DSFilterInfo source_info, DSFilterInfo dest_info, int in, int out, int rewind);
	
	/**
	 * Clears the low 8 bits of the flags, e.g. 0x8A3 becomes 0x800, and passes them to applyFlags
	 * whose return is not used. A URL source is also turned into an absolute file path here.
	 * Failures throw, so the method only returns true.
	 */
	private boolean openEditable(String src, int this_flags) throws DSJException {
		int flags = this_flags>>8<<8;
		applyFlags(flags);
		
		if(nativeRender) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
		this.label = new File(src).getAbsolutePath();
		this.outFlags = flags;
		try {
			// Native instance kind 7 is used for editing sessions.
			handle = initInstance(7);
			DSJUtils.logln(2, "Java - inited: "+handle);
			if(!initializeGraph(handle, DSEnvironment.getDebugLevelCap())) throw new DSJException("dsj, can not initialize", DSJException.E_UNKNOWN);
			displayMode = setupEditable(handle, DSMovie.this.label, flags);
		} catch(Exception e) {
			released = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		// type is set to EDITABLE before the error check, so it holds even when setup fails.
		type = EDITABLE;
		
		if(displayMode < 0) {
			released = true;
			String err = "DSMovie construction failed, errorCode: "+displayMode;
			// For codes below -10000, any message the native callback stored for this handle is
			// added to the error text.
			if(displayMode < -10000) {
				err = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(displayMode);
				String cb_message;
				if((cb_message = DSEnvironment.takeCallbackMessage(handle))!=null && cb_message.length()>0) {
					err += ", DES errorcode: "+cb_message;
				}
			}
			if(displayMode==DSJException.E_FILTER_NOT_FOUND) err = "DSMovie: can't find decoder.";
			if(displayMode==DSJException.E_NO_AUDIO_FILTER) err = "DSMovie: can't find audio codec.";
			if(displayMode==DSJException.E_SINK_CONNECT) err = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
			
			dispose();
			throw new DSJException(err, displayMode);
		}
		
		// editable is set before audio setup, so it is already true if DSAudioStream creation
		// throws.
		editable = true;
		if((displayMode&0x2)!=0) {
			hasAudioStream = false;
			outFlags = flags ^ 2;
		}
		if((displayMode&0x8)!=0) {
			hasAudioStream = false;
			dispatchSimpleEvent(-15, GRAPH_ERROR);
		}
		if(hasAudioStream) {
			try {
				audioStream = new DSAudioStream();
			} catch(Exception e) {
				hasAudioStream = false;
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}
		
		if(displayMode==1) {
			audioOnly = true;
			videoWidth = 400;
			videoHeight = 0;
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			active = true;
			return true;
		}
		
		// Unlike open, the headless editable path does not refresh the format.
		if(headless)  {
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			active = true;	
			return true;
		}
		
		// Unlike open, this branch does not copy formatInfo into videoWidth and videoHeight.
		if(vmr7 || vmr9 || evrMode) {
			refreshFormat();
			getMovieInfo(handle, movieInfo);
			initRendering();
			startGraph(handle);
			active = true;
			return true;	
		}
		
		/* wait for render initialization */
		try {
			// Same unbounded wait as in open, polling every 20 ms.
			while(getBufferSize(handle)==0) {
				Thread.currentThread().sleep(20);
			}
		} catch(Exception e2) {}
		
		refreshFormat();
		videoWidth = formatInfo[0];
		videoHeight = formatInfo[1];
		this.mediaWidth = videoWidth;
		this.mediaHeight = videoHeight;
		
		getMovieInfo(handle, movieInfo);
		initRendering();
		// Here active is set before startGraph, the reverse of the playback path.
		active = true;
		startGraph(handle);
		
		if(!(this.nativeRender || this.javaAutoDraw || this.forceGdi || this.d3d9)) return true;

		this.setName(String.valueOf(handle));
		startRenderThread();
		
		return true;
	}
	
	native int setupEditable(long handle, String m, int flags);
	
	/**
	 * The vector is created once and passed to the native side; cut, clear and removeTrack empty
	 * it themselves before calling here. A negative native result throws E_UNKNOWN.
	 */
	void getTracks() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) tracks = new Vector();
		int ret;
		if((ret = nativeGetTracks(handle, tracks))<0) throw new DSJException("error reading movie tracks", DSJException.E_UNKNOWN);

		MovieTrack mt;
		for(int i = 0; i<tracks.size(); i++) {
			mt = (MovieTrack)tracks.get(i);
			mt.setMovie(this);
		}
	}
	
	/**
	 * Loads the cache on first use, which throws when the movie is not editable.
	 */
	public int getTrackCount() throws DSJException {
		if(tracks==null) getTracks();
		return tracks.size();
	}
	
	/**
	 * Only types 0 and 1 are counted; anything else returns 0. Tracks [video, audio, audio] with
	 * type 1 give audio 0 at i=0, audio 1 at i=1, then null at i=2, so the count is 2.
	 */
	public int getTrackCount(int trackType) throws DSJException {
		if(trackType!=0 && trackType!=1) return 0;
		int count = 0;
		MovieTrack track;
		for(int i = 0; i<getTrackCount(); i++) {
			track = getIndTrackType(trackType, i);
			if(track==null) break;
			count = i+1;
		}
		
		return count;
	}
	
	/**
	 * Returns the track at the given index.
	 */
	public MovieTrack getIndTrack(int track_index) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		// An index outside the cache makes Vector.get throw ArrayIndexOutOfBoundsException.
		return (MovieTrack)tracks.get(track_index);
	}
	
	/**
	 * Returns the track with the given ID, or null.
	 */
	public MovieTrack getTrack(int movieID) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		MovieTrack mt;
		for(int i = 0; i<tracks.size(); i++) {
			mt = (MovieTrack)tracks.get(i);
			// Linear search by ID; the first match wins.
			if(mt.getID()==movieID) return (MovieTrack)tracks.get(i);
		}
		return null;
	}
	
	/**
	 * Returns the n-th track of the given media major type, or null.
	 */
	public MovieTrack getIndTrackType(int mediaType, int trackCountChannel) throws DSJException {
		// trackCountChannel is a zero-based ordinal among tracks of that major type; type 0 is
		// used for video and type 1 for audio elsewhere in this class.
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(tracks==null) getTracks();
		MovieTrack mt;
		int count = 0;
		for(int i = 0; i<tracks.size(); i++) {
			mt = (MovieTrack)tracks.get(i);
			if(mt.getMediaMajorType()==mediaType) {
				if(count++==trackCountChannel) return mt;
			}
		}
		return null;
	}
	
	public void createBackground(int start, int end, int channelCount, int sampleRate, int mediaMajorType) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		int ret;
		// Adds a source with path "none" through nativeAdd; a result of -2 rebuilds the whole
		// graph, while the track cache is not refreshed here.
		if((ret = nativeAdd(handle, "none", start, end, "none", channelCount, sampleRate, mediaMajorType))==-2) rebuildGraph();
	}
	
	/**
	 * Creates an editable movie from an empty timeline with the given video and/or audio group.
	 * 
	 * @return the new movie, or null on failure
	 */
	public static DSMovie createEmptyMovie(DSMediaType video_type, DSMediaType audio_type, PropertyChangeListener listener) {
		// The timeline text is written to temp.xtl in the process directory, whose name is joined
		// without a separator, and then opened with flags 0; the .xtl name routes open to
		// openEditable. rebuildGraph writes the same file, and any exception returns null.
		try {
			StringBuffer xtl = new StringBuffer();
			if(video_type!=null) {
				xtl.append("<timeline framerate=\""+video_type.getFrameRate()+"\">");
				xtl.append("<group type=\"video\" bitdepth=\""+video_type.getBitDepth()+"\" width=\""+video_type.getWidth()+"\" height=\""+video_type.getHeight()+"\" framerate=\""+video_type.getFrameRate()+"\"></group>");
			}
			else xtl.append("<timeline>");
			if(audio_type!=null) {
				// When both groups exist, the audio group takes the video frame rate.
				if(video_type!=null) xtl.append("<group type=\"audio\" framerate=\""+video_type.getFrameRate()+"\"></group>");
				else xtl.append("<group type=\"audio\"></group>");
			}
			xtl.append("</timeline>");
			FileOutputStream fos = new FileOutputStream(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+"temp.xtl");
			fos.write(xtl.toString().getBytes());
			fos.flush();
			fos.close();
			return new DSMovie(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+"temp.xtl", 0, listener);
		} catch(Exception e) {
			return null;
		}
	}
	
	
	private int rebuildGraph() {
		try {
			// Saves the current timeline first, so the rebuilt graph reopens with every edit made
			// so far.
			// nativeSave is called directly: saveAs refuses the path of the open temp.xtl.
			int ret;
			// The target is the shared temp.xtl, so reopening it below yields the edited timeline.
			if((ret = nativeSave(handle, (DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+"temp.xtl").replace('/', '\\')))!=0) throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(ret), DSJException.E_EXP_FAILED);
		
			if(dispatchThread!=null) dispatchThread.clearQueue();
			super.active = super.started = false;
			stopDS(handle);
			releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
			DSEnvironment.unregisterGraph(this);

			handle = -1L;
			// Reset so the reopened graph can report video again; open sets audioOnly anew from
			// displayMode.
			audioOnly = false;
			// The .xtl path sends open into openEditable with the current outFlags.
			open(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+"temp.xtl", outFlags, null, null);
			
			if(super.listeners.size()>0 && (dispatchThread==null || !dispatchThread.isAlive())) {
				dispatchThread = new DispatchThread(DSMovie.this);
				dispatchThread.start();
			}
			
			// Any failure is printed and rethrown as E_UNKNOWN, so the original native code is not
			// kept.
			graphChanged();
			super.dispatchSimpleEvent(-1, FORMAT_CHANGED);
		} catch(Exception e) {
			e.printStackTrace();
			throw new DSJException("DSMovie: can't rebuild graph", DSJException.E_UNKNOWN);
		}
		// Returns 0 on success; failures are thrown.
		return 0;		
	}
	
	/**
	 * Returns false until the cache exists; getTrack throws when the movie is not editable.
	 */
	boolean hasTrack(int r) {
		if(tracks==null) return false;
		if(getTrack(r)!=null) return true;
		else return false;
	}
	
	
	/**
	 * Mode 0 sets timeline times and mode 1 media times; other modes do nothing. An unknown ID
	 * makes getTrack return null, and the resulting exception is printed, not thrown.
	 */
	void updateTrackParams(int r, int mode, int start, int end) {
		try {
			MovieTrack t = getTrack(r);
				switch(mode) {
					case 0: t.setTimelineTimes(start, end);	break;
					case 1: t.setMediaTimes(start, end); return;
					default: return;
				}
		} catch(Exception e) {
			System.err.println("updateTrack: "+e.toString());
		}
	}
	
	
	/**
	 * r is the new source count; nothing happens without a cache, when the size already matches,
	 * or when r is larger. Null entries are removed and i is stepped back to recheck the shifted
	 * slot: [A, null, B] with r=2 keeps A, removes null, then counts B and stops at 2.
	 */
	void setSourceCount(int r) {
		int c = 0;
		if(tracks==null || r==tracks.size()) return;
		if(r < tracks.size()) for(int i = 0; i<tracks.size(); i++) {
			if(getIndTrack(i)!=null) c++;
			else {
				tracks.removeElementAt(i);
				i--;
			}
			if(c>=tracks.size()) return;
		}
	}
	
	/**
	 * Sets master volume on first audio track.
	 */
	public void setMasterVolume(float vol) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		// The first type 1 track is required even though the parameters are sent for the whole
		// movie.
		MovieTrack mt = getIndTrackType(1, 0);
		if(mt==null) throw new DSJException("SetMAsterVolume: no audio track", DSJException.E_TRACK_NOT_FOUND);
		
		// Apart from the fixed entries, the array holds getDuration() twice and vol scaled by 1000
		// and truncated, so 0.75f gives 750.
		int[] params = new int[] { 
				2, 5, 
				-1, 0, getDuration(), 0,
				0, 3, 1000, 0, 0, (int)(vol*1000f),
				1, 0, 1000, getDuration(), 0 
				};
		nativeSetMultiParameter(getID(), params, "none");
	}
	
	
	public MovieSelection copy() throws DSJException {
		// Needs a non-empty selection; the selection records this movie's ID and whether it is
		// editable.
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie copy: invalid selection.", DSJException.E_INVALID_TIMES);
		return new MovieSelection(DSMovie.this, selectionStart, selectionEnd, getEditable());
	}
	
	
	public static MovieSelection copyToClipboard(String source, int in, int out) throws DSJException {
		// The path is made absolute; when out <= in, out becomes the file's duration.
		return new MovieSelection(new File(source).getAbsolutePath(), in, out);
	}
	
	public void paste(MovieSelection ms) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		boolean aOnly = audioOnly;
		// An empty range is widened to the source file's duration, which changes the caller's
		// MovieSelection.
		if(ms.getOut()<=ms.getIn()) {
			ms.setOut(DSJUtils.getBasicFileStats(ms.getPath())[0]);
			if(ms.getOut()<=ms.getIn()) throw new DSJException("DSMovie add: invalid range.", DSJException.E_INVALID_TIMES);
		}
		
		int time = getTime();
		int err = 0;
		if((err = nativePaste(handle, ms.getPath(), ms.getIn(), ms.getOut(), ms.getName(), ms.isEditable(), ms.getMovieId()))==0) {
			getTracks();
			// If an audio-only movie now has a video track, the graph is rebuilt, and the
			// selection is left unchanged in that branch.
			if(aOnly && getIndTrackType(0, 0)!=null) rebuildGraph();
			else {
				graphChanged();
				try {
					// Selects the pasted range at the time taken before the paste: time 5000 with
					// in 1000 and out 4000 selects 5000 to 8000. Failures here are ignored.
					setSelection(time, time+(ms.getOut()-ms.getIn()));
				} catch(Exception e) {}
				dispatchSimpleEvent(-1, GRAPH_CHANGED);
			}
		} else throw new DSJException("DSMovie paste failed! "+DSJException.hresultToHexString(err), err);
	}
	
	public void add(MovieSelection ms) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		boolean aOnly = audioOnly;
		if(ms.getOut()<=ms.getIn()) {
			ms.setOut(DSJUtils.getBasicFileStats(ms.getPath())[0]);
			if(ms.getOut()<=ms.getIn()) throw new DSJException("DSMovie add: invalid range.", DSJException.E_INVALID_TIMES);
		}
		
		int time = getTime();
		int err = 0;
		// movieId, position and trackId are fixed at -1, 1 and -1; success is any non-negative
		// result, while paste requires exactly 0.
		if((err = nativeAdd(handle, ms.getPath(), ms.getIn(), ms.getOut(), ms.getName(), -1, 1, -1 ))>=0) {
			getTracks();
			if(aOnly && getIndTrackType(0, 0)!=null) {
				rebuildGraph();
				// In the rebuild branch this setSelection is not guarded, so an out-of-range
				// selection throws from add.
				setSelection(time, time+(ms.getOut()-ms.getIn()));
			}
			else {
				graphChanged();
				try {
					setSelection(time, time+(ms.getOut()-ms.getIn()));
				} catch(Exception e) {}
				dispatchSimpleEvent(-1, GRAPH_CHANGED);
			}
		}
		else throw new DSJException("DSMovie add failed!", err);
	}
	
	public void cut() throws DSJException {
		removeSelection(true);
	}
	
	/**
	 * bGc false returns right after the native cut, leaving the track cache and selection
	 * untouched; replace relies on this.
	 */
	private void removeSelection(boolean bGc) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie cut: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int err = 0;
		if((err = nativeCut(handle, selectionStart, selectionEnd, true))==0) {
			if(!bGc) return;
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			graphChanged();
			try {
				// The selection collapses to an empty one at its old start.
				setSelection(selectionStart, selectionStart);
			} catch(Exception e) {}
			dispatchSimpleEvent(-1, GRAPH_CHANGED);
		}
		else throw new DSJException("DSMovie cut failed!", err);
	}
	
	public void clear() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie clear: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int err = 0;
		// Same as cut except the native relocate argument is false.
		if((err = nativeCut(handle, selectionStart, selectionEnd, false))==0) {
			if(tracks!=null) tracks.removeAllElements();
			getTracks();
			graphChanged();
			try {
				setSelection(selectionStart, selectionStart);
			} catch(Exception e) {}
			dispatchSimpleEvent(-1, GRAPH_CHANGED);
		}
		else throw new DSJException("DSMovie clear failed!", err);
	}
	
	
	public void replace(MovieSelection ms) {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		
		// Seeks to the selection start before and after the removal so paste, which uses the
		// current time, inserts where the removed range began. Errors from the removal are
		// ignored.
		setTimeValue(selectionStart);
		try {
			removeSelection(false);
		} catch(DSJException dsje) {}
		setTimeValue(selectionStart);
		paste(ms);
	}
	
	public void trim() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		if(selectionEnd<=selectionStart) throw new DSJException("DSMovie trim: invalid selection.", DSJException.E_INVALID_TIMES);
		
		int err = 0;
		// On success the selection becomes the whole new duration.
		if((err = (nativeTrim(handle, selectionStart, selectionEnd)))==0) {
			getTracks();
			graphChanged();
			try {
				setSelection(0, getDuration());
			} catch(Exception e) {}
			dispatchSimpleEvent(-1, GRAPH_CHANGED);
		}
	}
	
	public void removeTrack(MovieTrack mt) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		int ret;
		// A null track is rejected before any native call; a negative native result throws with
		// that code.
		if(mt==null) throw new DSJException("invalid track: "+mt, DSJException.E_UNKNOWN);
		if((ret = nativeRemoveTrack(handle, mt.getMediaMajorType(), mt.getID()))<0 ) throw new DSJException("error removing track: "+ret, ret);
		try {
			// The track is dropped from the cache and invalidated; errors there are printed and
			// the refresh continues.
			if(tracks!=null) 	tracks.remove(mt);
			mt.invalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
		getTracks();
		graphChanged();
		try {
			setSelection(0, getDuration());
		} catch(Exception e) {}
		dispatchSimpleEvent(-1, GRAPH_CHANGED);
	}	
	
	public void setRerendering(boolean b) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		// The Java flag is stored before the native call and is returned by getRerendering
		// regardless of the native result.
		rerendering = b;
		nativeSetParameter(getID(), -1, -1, b?1:0);
	}
	
	public boolean getRerendering() {
		return rerendering;
	}
	
	
	public void setMasterFrameRate(float f) throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		// The rate is sent as thousandths, so 29.97 becomes 29970, and the getter divides it back
		// to 29.97.
		nativeSetParameter(handle, -1, 1, (int)(f*1000f));
	}
	
	public float getMasterFrameRate() throws DSJException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		return nativeGetParameter(handle, -1, 1)/(float)1000;
	}
	
	/**
	 * Returns the timeline as XML, without a leading '?' character.
	 */
	public String getAsXML() {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		String ret = nativeGetAsXML(handle);
		// Compares the first byte in the platform encoding with 63 and strips only that one
		// character.
		if(ret.getBytes()[0]==63) return ret.substring(1);
		else return ret;
	}
	
	
	/**
	 * Saves the edited movie. For targets other than xtl/grf the save runs as export;
	 * the target path is then remembered if switch_to_play_on_finish is set.
	 * 
	 * @param path	destination
	 * @param switch_to_play_on_finish	remember the target path for reopening
	 */
	public void saveAs(String path, boolean switch_to_play_on_finish) throws DSJException, IOException {
		if(!getEditable()) throw new DSJException("DSMovie: not editable.", DSJException.E_NO_EDITS);
		// Rejects null and the currently open path, compared ignoring case.
		if(path==null || path.equalsIgnoreCase(label)) throw new IOException("DSMovie saveAs: invalid or busy targetfile");
		int ret;
		// A target whose path contains neither "xtl" nor "grf" anywhere counts as an export, so
		// "out/xtl_clips/a.avi" is still saved as a timeline; exports set sinkConnected so
		// cancelExport can stop them.
		if(path.indexOf("xtl")<0 && path.indexOf("grf")<0) {
			super.sinkConnected = true;
			dispatchEvent(-1, SAVE_STARTED, SWING);
			if(switch_to_play_on_finish) 
				this.savePath = path;
								
		}
		// On a nonzero result SAVE_DONE is posted before throwing; only E_FORMAT_MISMATCH keeps
		// its own code, every other failure becomes E_EXP_FAILED.
		if((ret = nativeSave(handle, path.replace('/', '\\')))!=0) {
			super.dispatchEvent(-1, SAVE_DONE, SWING);
			if(ret==DSJException.E_FORMAT_MISMATCH) throw new DSJException("DSMovie: format mismatch, can't save.", DSJException.E_FORMAT_MISMATCH);
			else throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(ret), DSJException.E_EXP_FAILED);
		}
	}
	
	
	
	/**
	 * Releases the graph and reopens the given file.
	 */
	final void releaseAndReopen(final String saveFile) {
		// Tears down the graph like setEditable, but marks it inactive before clearing the event
		// queue.
		super.active = super.started = false;
		if(dispatchThread!=null) dispatchThread.clearQueue();
		stopDS(handle);
		releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);

		handle = -1L;
		// Without a save file the reopen runs later on the Swing event thread; with one it runs
		// synchronously, adding bit 0x200 to outFlags. savePath is cleared right away in both
		// cases.
		if(saveFile==null) {
			Runnable r = new Runnable() {
					public void run() {
						try {
							// If the rename succeeds, the movie's label is reopened through
							// openMovie with bit 0x200 added; otherwise the failure is only
							// logged.
							if(new File(DSMovie.getMoviePath(DSMovie.this)).getAbsoluteFile().renameTo(new File("media/Dead_Chickens1.avi").getAbsoluteFile())) {
								DSMovie.openMovie(DSMovie.this, DSMovie.this.label, DSMovie.this.outFlags|0x200, null, null);
							} else {
								DSJUtils.logln(-1, "can't rename");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}					
					}
			};
			SwingUtilities.invokeLater(r);
		} else {
			open(saveFile, outFlags|0x200, null, null);
		}
		this.savePath = null;
	}
	
	
	public boolean rewriteASFIndex() {
		// Only ASF sources qualify; the rate is set to 0 before the index of the open file is
		// rewritten in place.
		if(!DSJUtils.isASFFile(label)) return false;
		setRate(0.0F);
		return nativeRewriteASFIndex(handle, label);
	}
	
	native boolean nativeRewriteASFIndex(long handle, String path);
	
	native int nativeRemoveTrack(long handle, int trackType, int movieID);
	
	native int nativeGetTracks(long handle, Vector v);
	
	native int nativeAdd(long handle, String path, int in, int out, String mt, long movieId, int position, int trackId);
	
	native int nativePaste(long handle, String path, int in, int out, String mt, boolean sre, long movieId);
	
	native int nativeTrim(long handle, int in, int out);
	
	native int nativeCut(long handle, int in, int out, boolean relocate);
	
	native int nativeSave(long handle, String path);
	
	native String nativeGetAsXML(long handle);
	
	
	/**
	 * Returns null for every movie.
	 */
	static String getMoviePath(DSMovie mm) {
		return null;
	}
	
	
	/**
	 * Static bridge to the private open of the given movie, used from the anonymous Runnable in
	 * releaseAndReopen.
	 */
	static void openMovie(DSMovie mm, String path, int flags, DSFilterInfo src_in, DSFilterInfo mux_in) throws DSJException {
		mm.open(path, flags, null, null);
	}
	
	
	/**
	 * Container object holding information about a section of a media file that can be copied/pasted. Instances of this can either
	 * be obtained through methods in DSMovie or can be constructed manually.
	 */
	public static class MovieSelection {
		/**
		 * Absolute path of the source; fileName is the part after the last separator.
		 */
		private String path;
		private String fileName;
		/**
		 * Passed as the media-type argument of nativeAdd and nativePaste; "none" until setName is
		 * called.
		 */
		private String name = "none";
		/**
		 * Stays -1 for file-based selections and is set to the movie's ID when the selection is
		 * taken from a DSMovie.
		 */
		private long movieId = -1;
		private int in;
		private int out;
		private boolean editable;
	
		/**
		 * An empty range is widened to the file duration from the movie's source path before the
		 * path is stored.
		 */
		MovieSelection(DSMovie mm, int in, int out, boolean sre) throws DSJException {
			if(in<0) throw new DSJException("invalid selection start", DSJException.E_UNKNOWN);
			if(out<=in) {
				out = DSJUtils.getBasicFileStats(mm.getSourcePath())[0];
				if(out<=in) throw new DSJException("invalid selection end", DSJException.E_INVALID_TIMES);
			}
			
			this.path = mm.getSourcePath();
			fileName = this.path.substring(this.path.lastIndexOf(File.separator)+1);
			try {
				int duration = mm.getDuration();
				if(out > duration
					||
					in > duration
					)
					throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+duration+" msec", DSJException.E_UNKNOWN);
			} catch(Exception ioe) {
				ioe.printStackTrace();
			}
			this.in = in;
			this.out = out;
			this.editable = sre;
			// Links the selection to the source movie so nativePaste can receive its ID.
			movieId = mm.getID();
		}
		
		
		
		/**
		 * The file-duration lookup for an empty range runs before the existence check. A
		 * DSJException from the duration check is rethrown: duration 10000 with in 2000 and out
		 * 12000 throws, while other exceptions are only printed.
		 */
		public MovieSelection(String source, int in, int out) throws DSJException {
			if(in<0) throw new DSJException("invalid selection start", DSJException.E_UNKNOWN);
			if(out<=in) {
				out = DSJUtils.getBasicFileStats(source)[0];
				if(out<=in) throw new DSJException("invalid selection end", DSJException.E_INVALID_TIMES);
			}
			
			File f = new File(source);
			if(!f.exists()) throw new DSJException("file not found", DSJException.E_UNKNOWN);
			
			this.path = f.getAbsolutePath();
			fileName = path.substring(path.lastIndexOf(File.separator)+1);
			try {
				int[] props = DSJUtils.getBasicFileStats(path);
				int duration = props[0];
				if(out > duration
					||
					in > duration
					)
					throw new DSJException("MovieSelection: invalid times, max duration in "+fileName+" is "+duration+" msec", DSJException.E_UNKNOWN);
			} catch(DSJException dsje) {
				throw dsje;
			} catch(Exception ioe) {
				ioe.printStackTrace();
			}
			this.in = in;
			this.out = out;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public String getPath() {
			return path;
		}
		
		public String getName() {
			return name;
		}
		
		public int getIn() {
			return in;
		}
		
		public int getOut() {
			return out;
		}
		
		public void setIn(int in) {
			this.in = in;
		}
		
		public void setOut(int out) {
			this.out = out;
		}
		
		
		/**
		 * Fields are separated by two spaces, e.g. "clip.avi  0  5000".
		 */
		public String toString() {
			return new String(fileName+"  "+in+"  "+out);
		}
		
		final boolean isEditable() {
			return editable;
		}
		
		final long getMovieId() {
			return movieId;
		}
	}
}
