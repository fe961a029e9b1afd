/*
 * DSMovie drives a native media filter graph, either for playback of a file or URL or as an
 * editable timeline session. Each constructor checks and normalizes the path, then calls
 * openGraph. openGraph either builds a playback graph through the native setup calls, or hands off
 * to openEditableGraph for timelines and INIT_EDITABLE requests. It then maps errors, falls back
 * to reading the file as an XML playlist, creates the audio stream, prepares rendering and starts
 * the graph and its monitor. All methods share the native handle and the cached movieInfo and
 * mediaInfo arrays inherited from DSFiltergraph. Editing methods require editable mode, run a
 * native edit, refill the cached tracks vector, call graphChanged, reset the selection and post a
 * notice. MovieSelection carries a source path and an in/out range into copy, paste, add and
 * replace.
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
 * Graph state that every path here reads and writes, such as handle, active, result, type,
 * graphFlags, movieInfo and mediaInfo, is inherited from DSFiltergraph rather than declared in
 * this class.
 */
public class DSMovie extends DSFiltergraph {
	/**
	 * Selection bounds checked by setSelection against getDuration. Equal values count as no
	 * selection: setEditable only reapplies the selection when they differ, and copy, cut, clear
	 * and trim reject end <= start.
	 */
	private int selectionStart, selectionEnd;
	/**
	 * Changed only after nativeSetParameter succeeds in setTimeFormat, so it stays at 0
	 * (TIME_FORMAT_MSEC) until a switch is accepted.
	 */
	private int timeFormat;
	/**
	 * recueOnStop starts true. editable becomes true only in openEditableGraph, which setEditable
	 * and the timeline route of openGraph both reach.
	 */
	private boolean playSelection, recueOnStop = true, editable;
	/**
	 * Mirrors the last value passed to setRerendering. It is stored even if the native call does
	 * not take it.
	 */
	private boolean rerendering = true;

    /**
     * Set by saveAs for encode targets when savePathRemembered is true. reopen(null) reads it and
     * then clears it.
     */
    String savePath;

    /**
     * Opens the movie in an editable session.
     */
    public static final int INIT_EDITABLE		= 0x0800;
    public static final int DES_SRE = 0x2000;

    /**
     * Identifies the time format of a movie as milliseconds. <br>
     * See setTimeFormat, getTimeFormat
     */
    public static final int TIME_FORMAT_MSEC    = 0;
    /**
     * Identifies the time format of a movie as frames. <br>
     * See setTimeFormat, getTimeFormat
     */
    public static final int TIME_FORMAT_FRAMES  = 1;

    /**
     * (Re)start capture at next Keyframe.
     */
    public static final int SC_SEEK_KF = 1;
    /**
     * Wait without timeout for next keyframe, only effective with SC_SEEK_KF.
     */
    public static final int SC_NO_TIMEOUT = 8;
    
	/**
	 * Cache of MovieTrack objects that getTracks fills from native code. It stays null until the
	 * first track query, so the track accessors load it lazily, while hasTrack simply reports
	 * false.
	 */
	private Vector tracks;
	
	/**
	 * Builds no graph and checks no path. The object has no handle until openGraph or
	 * openEditableGraph runs.
	 */
	DSMovie() {}
    /**
     * Constructor for media playback with minimum configuration and no, standard notification and callbacks.<br>
     * ! Has to be called inside try-catch
     * @param path String (path to media file)
     * @param flags int (adjustments)
     * @param observer PropertyChangeListener (can be null)
     */
    public DSMovie(String path, int flags, PropertyChangeListener observer) throws DSJException {
        // Rejects a null path, a path shorter than 4 characters, or one whose last segment after
        // File.separator is "null" in any case. For example "C:\media\NULL" fails with -11.
        if (path == null || path.length() < 4 || path.substring(path.lastIndexOf(File.separator)+1, path.length()).equalsIgnoreCase("null")) 
		throw new DSJException("Invalid file, DSMovie construction failed", -11);
        
        try {
        // A path without "://" is taken as local and made absolute, while URLs pass unchanged. The
        // two constructors below test for ":/" instead.
        if (path.indexOf("://") < 0) path = (new java.io.File(path)).getAbsolutePath();
        // "%2C" is turned into a comma on its own. Any "%20" then sends the whole path through
        // DSJUtils.urlDecode, so "my%20clip.avi" becomes "my clip.avi".
        if (path.indexOf("%2C") != -1) path = path.replace("%2C", ",");
        if (path.indexOf("%20") != -1) path = DSJUtils.urlDecode(path);
        } catch (Exception ex) {
        	throw new DSJException("Invalid file, DSMovie construction failed", -40);
        }
        
        // The listener is attached before openGraph, which can post notices while it builds the
        // graph.
        if (observer != null) addPropertyChangeListener(observer);
        // A pair of nulls and editableByUser false send openGraph to setupDSMovie with no external
        // source or renderer.
        openGraph(path, flags, new DSFilterInfo[] {null, null}, false);
        // Reached only when openGraph returned without throwing.
        finishInit();
    }
    
    /**
     * Constructor for media playback with minimum configuration and no, standard notification and callbacks using external source and renderer filters .<br>
     * ! Has to be called inside try-catch
     * @param path String (path to media file)
     * @param flags int (adjustments)
     * @param observer PropertyChangeListener (can be null)
     */
    public DSMovie(String path, int flags, DSFilterInfo src, DSFilterInfo rnd, PropertyChangeListener observer) throws DSJException {
        if (path == null || path.length() < 4 || path.substring(path.lastIndexOf(File.separator)+1, path.length()).equalsIgnoreCase("null")) 
		throw new DSJException("Invalid file, DSMovie construction failed", -11);
        
        try {
        if (path.indexOf(":/") < 0) path = (new java.io.File(path)).getAbsolutePath();
        if (path.indexOf("%2C") != -1) path = path.replace("%2C", ",");
        if (path.indexOf("%20") != -1) path = DSJUtils.urlDecode(path);
        } catch (Exception ex) {
        	throw new DSJException("Invalid file, DSMovie construction failed", -40);
        }
        
        if (observer != null) addPropertyChangeListener(observer);
        // The given source and renderer become filters[0] and filters[1], which openGraph passes
        // to setupDSMovie as its split and render arguments.
        openGraph(path, flags, new DSFilterInfo[] {src, rnd}, false);
        finishInit();
    }
    
    /**
     * Constructor building the movie from the given filters. <br>
     * ! Has to be called inside try-catch
     * @param path String (path to media file)
     * @param flags int (adjustments)
     * @param filters DSFilterInfo[] (filters to build the graph from)
     * @param observer PropertyChangeListener (can be null)
     */
    public DSMovie(String path, int flags, DSFilterInfo[] filters, PropertyChangeListener observer) throws DSJException {
        if (path == null || path.length() < 4 || path.substring(path.lastIndexOf(File.separator)+1, path.length()).equalsIgnoreCase("null")) 
		throw new DSJException("Invalid file, DSMovie construction failed", -11);
        
        // Timeline files are rejected by this constructor. INIT_EDITABLE is then cleared, so
        // openGraph takes the plain route with the given filters.
        if (path.indexOf(".xtl") >= 0) throw new DSJException("Timeline files not supported in this constructor", -40);
        
        // clear the editable flag
        if ((flags&INIT_EDITABLE) != 0) flags &= ~INIT_EDITABLE;
        try {
        if (path.indexOf(":/") < 0) path = (new java.io.File(path)).getAbsolutePath();
        if (path.indexOf("%2C") != -1) path = path.replace("%2C", ",");
        if (path.indexOf("%20") != -1) path = DSJUtils.urlDecode(path);
        } catch (Exception ex) {
        	throw new DSJException("Invalid file, DSMovie construction failed", -40);
        }
        
        if (observer != null) addPropertyChangeListener(observer);
        // editableByUser true makes openGraph use movieFromFilters with the whole filter array
        // instead of setupDSMovie.
        openGraph(path, flags, filters, true);
        finishInit();
    }
    
    /**
     * Builds and starts a playback graph for path, or delegates to openEditableGraph. It fills
     * frame size, movie info and audio state, and recurses on the first playlist entry when the
     * stream is not recognized.
     */
    private void openGraph(String path, int flags, DSFilterInfo[] filters, boolean editableByUser) throws DSJException {
        // type 0 marks a plain playback graph. openEditableGraph sets 7, which export tests.
        type = 0;
    	flags = adjustFlags(flags);
    	// The plain route is taken when INIT_EDITABLE is clear and ".xtl" is not found after index
    	// 0. Otherwise the last line of this method opens an editing session.
    	if ((flags&INIT_EDITABLE) == 0 && path.indexOf(".xtl") <= 0) {
	        // The component is hidden and ignores repaints while the native graph is built.
	        if (hasWindow) {
	        	setIgnoreRepaint(true);
	        	setVisible(false);
	        }
	
	        this.filePath = path;
	        graphFlags = flags;
	
	        try {
	        	// Kind 0 asks for a playback instance, whereas openEditableGraph asks for kind 7.
	        	handle = initInstance(0);
	        	
                DSJUtils.logln(5, "Java - inited(): "+handle);
	        	// This exception is caught just below and rethrown as "unknown error in dll" with
	        	// failed set, so its own message does not reach the caller.
	        	if (!initializeGraph(handle, DSEnvironment.getRequestedDebugLevel())) throw new DSJException("dsj, can not initialize", -1);
                
                	// Both native calls store their code in the inherited result field, which
                	// every later step of this method tests.
                	if (!editableByUser) result = setupDSMovie(handle, filePath, flags, filters[0], filters[1]);
	        	else result = movieFromFilters(handle, filePath, flags, filters, true);
	        }
	        catch (Exception e) {
	        	failed = true;
	        	throw new DSJException("dsj, unknown error in dll", -1);
	        }
		    
            // A negative result is a failure. The message defaults to the number, switches to hex
            // for values below -10000, and is then replaced for a few known codes, so -10 yields
            // "can't find decoder".
            if (result < 0)  {
	        	failed = true;
	            String msg = "DSMovie construction failed, errorCode: "+result;
                if (result < -10000) msg = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(result);
                if (result == -10) msg = "DSMovie: can't find decoder.";
                else if (result == -15) msg = "DSMovie: can't find audio codec.";
                else if (result == -14) msg = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
                else if (result == -18) msg = "DSMovie: can't instantiate VMR";
			    else if (result == -104) msg = "DSMovie: can't handle protocol: "+filePath;
                
                // These two specific codes, or any hex-range failure on OS version 6 or later for
                // a path containing ".asx", are turned into -17 so that the playlist fallback
                // below runs.
                if (result == -1072887838 || result == -1072889818 || (result < -10000 && DSEnvironment.getOSVersion() >= 6 && path.indexOf(".asx") != -1)) { 
                    DSJUtils.logln(2, "DSMovie, stream not recognized: "+result);
                    result = -17;
                }

                // A result of -17 means the stream was not recognized. The file is then read as an
                // XML playlist: every quoted HREF value becomes a playlist entry, and the graph is
                // reopened on the first one through recursion. If no URL is found, or reading
                // fails, the graph is disposed and the method throws.
                if (result == -17) {
                	// Waits half a second before the file is opened again for reading.
                	try { Thread.currentThread().sleep(500); } catch (InterruptedException ex) {}
                	try {
						StringBuffer sb = new StringBuffer();
						
                        InputStream src = null;

                    	try {
                    		// The path is tried as a URL first. A local path such as "C:\x.asx"
                    		// throws MalformedURLException (unknown protocol) and is opened as a
                    		// file instead.
                    		URL url = new URL(filePath);
                    		src = url.openStream();
                    	} catch (MalformedURLException ex) {
                    		src = new java.io.FileInputStream(new java.io.File(filePath).getAbsoluteFile());                    		
                    	}

                        // The stream is read until its end, so the whole playlist text gets
                        // parsed, also for network streams.
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        // The text is collected in 4096-byte reads and decoded with the platform
                        // default charset.
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = src.read(buffer, 0, buffer.length)) != -1) bos.write(buffer, 0, n);
                        String txt = new String(bos.toByteArray());
                        
                    	String[] urls = parseHrefs(txt);
                    	
                    	if (urls.length != 0) {
	                    	// failed is cleared because the recursive call builds a fresh graph.
	                    	// The full URL list is also handed to setPlaylist.
	                    	failed = false;
	                    	setPlaylist(urls, 0x10, 2);
	                    	// Opens the first entry with the same flags and filters, and returns
	                    	// before dispose. If that entry fails with -17 as well, the fallback
	                    	// runs again on it.
	                    	openGraph(urls[0], flags, filters, editableByUser);
	                    	return;
                    	}
                    	else msg = "DSMovie: can't read URLs from xml playlist";
                	} catch (Exception ex) {}
                }
                
	            // The half-built graph is disposed before the throw, and failed stays set.
	            dispose();
	            throw new DSJException(msg, result);
	        }
            
	        // Bit 2 of the result turns audio off. graphFlags becomes flags with bit 2 toggled by
	        // XOR, which clears it if the caller had set it.
	        if ((result&2) != 0) {
	        	audioEnabled = false;
	        	graphFlags = flags^2;
	        }
            
            // Bit 8 of the result also disables audio, and notice -15 is posted to tell the
            // caller.
            if ((result&8) != 0) {
            	audioEnabled = false;
            	postNotice(-15, 12);
            }
	        
            
	        // The audio stream object is made only while audio is still enabled. If it cannot be
	        // made, audio is switched off and construction fails with -20.
	        if (audioEnabled) {
	        	try {
	        	audioStream = new DSAudioStream();
	        	} catch (Exception caEx) {
	        		audioEnabled = false;
	                throw new DSJException("error in dll, can't deliver audio.", -20);
	        	}
	        }
	        
	        // audio only movies
	        if (result == 1) {
	            audioOnly = true;
	            frameWidth = 400;
	            frameHeight = 0;
	            getMovieInfo(handle, movieInfo);
	            startGraph(handle);
	            prepareDisplay();
	            active = true;
	            return;
	        }
            
            // Pre-rolled graphs skip the buffer wait, the frame size copy, prepareDisplay and the
            // monitor thread.
            if (preRolled) {
            	prepareRender();
             	getMovieInfo(handle, movieInfo);
             	
                int res = startGraph(handle);
                if (res != 0) throw new DSJException("Can't start filtergraph: "+DSJException.hresultToHexString(res), res);
	            active = true;
                return;
            }            

	        // wait until the renderer has a buffer
	        if (!isStream && !isNetwork && !isLive) {
                try {
                    while(getBufferSize(handle) == 0) Thread.currentThread().sleep(100);
                } catch (Exception tEx) {}
	        }

	        prepareRender();

	        // mediaInfo is read only after prepareRender, and the size is copied to savedWidth and
	        // savedHeight as well.
	        frameWidth = mediaInfo[0];
	        frameHeight = mediaInfo[1];

            savedWidth = frameWidth;
            savedHeight = frameHeight;

	        getMovieInfo(handle, movieInfo);

	        prepareDisplay();
            
	        int res = startGraph(handle);

	        // A failed start disposes the graph and throws with the code in hex.
	        if (res != 0) {
                dispose();
                throw new DSJException("Can't start filtergraph: "+DSJException.hresultToHexString(res), res);
	        }
            
	        active = true;
	        // With rewindOnStart set, playback is positioned at time 0 once the graph is active.
	        if (rewindOnStart) setTimeValue(0);
	        // Streams, network sources and live sources return here, so they get no flip detection
	        // and no monitor thread.
	        if (isStream || isNetwork || isLive) return;
	        // flipped is true only when isFlippedCodec accepts the codec id in movieInfo[3] and
	        // the OS version is above 6.
	        flipped = DSJUtils.isFlippedCodec((int)movieInfo[3]) && DSEnvironment.getOSVersion() > 6;
	        
	        // eventual callbacks and standard notify go into monitor thread
	        if (hasWindow || hasCallbacks || hasStatus || hasTimer) {
	        	setName(String.valueOf(handle));
	        	startMonitor();
	        }
			return;
    	}
        else openEditableGraph(path, flags);
    }
    
    @Override
    final void releaseHandle() {
    	// Only forgets the handle by setting it to -1. No native release happens here.
    	this.handle = -1;
    }
    
    public String getCurrentFile() {
    	return filePath;
    }
    
    final String getFilePath() {
    	return filePath;
    }
    
    /**
     * Load a new file without releasing the filtergraph.
     */
    public int loadFile(String newPath, int flags) throws DSJException {
    	// Swapping the file requires an active, non-editable graph.
    	if (!active) throw new DSJException("Graph not active", -2);
    	if (getEditable()) throw new DSJException("DSMovie: operation not supported when editable.", -51);
    	
    	if (newPath.indexOf("mms") < 0 && newPath.indexOf("http") < 0 && !new File(newPath).exists()) throw new DSJException("DSMovie: file not found.", -9);
    	int result = 0;
    	
    	if (newPath.indexOf("mms") < 0 && newPath.indexOf("http") < 0) try { newPath = new File(newPath).getAbsolutePath(); } catch (Exception ex) {}
    	
    	// The native file swap and the updates to movieInfo and filePath happen together under the
    	// graph lock. filePath changes only if the swap returns a non-negative code.
    	synchronized(getLock()) {
	    	if ((result = setMovieFile(handle, newPath, flags)) >= 0) {
	    		getMovieInfo(handle, movieInfo);
		    	this.filePath = newPath;
	    	}
    	}
    	
    	// A failed swap disposes the whole graph, so this object cannot play anything afterwards.
    	if (result < 0) {
    		failed = true;
            dispose();
            throw new DSJException("DSMovie: can't load new file into existing graph.", result);
    	}
    	return result;
    }
    
    public int loadFile(String newPath) throws DSJException {
    	// Passes -1 as flags to the full overload.
    	return loadFile(newPath, -1);
    }
    
    public void setSelection(int start, int end) throws DSJException {
    	if (!active) throw new DSJException("Graph not active", -2);
        // An empty selection (start == end) is allowed. With a duration of 10000, (0, 12000) is
        // rejected with -121.
        if (start > end || end > getDuration() || start < 0) throw new DSJException("DSMovie: invalid selction times (in: "+start+", out: "+end+", dur: "+getDuration()+")", -121);
    	this.selectionStart = start;
    	this.selectionEnd = end;
        // The native call is told whether the session is editable through 1 or 0.
        nativeSetSelection(handle, selectionStart, selectionEnd, getEditable() ? 1 : 0);
    }
    
    public int getSelectionStart() {
    	return selectionStart;
    }
    
    public int getSelectionEnd() {
    	return selectionEnd;
    }
    
    public void setPlaySelection(boolean playSelection) throws DSJException {
 	if (!active) throw new DSJException("Graph not active", -2);
   	updateState();
 	// Unlike setSelection, this requires a non-empty selection: start must be strictly less than
 	// end.
 	if (selectionStart >= selectionEnd ||  selectionEnd > getDuration() || selectionStart < 0) throw new DSJException("DSMovie: invalid selction times", -121);
    	this.playSelection = playSelection;
    	nativeSetPlaySelection(handle, playSelection, getEditable() ? 1 : 0);
    }
    
    public boolean getPlaySelection() {
    	return playSelection;
    }
    
    public void setRecueOnStop(boolean recueOnStop) throws DSJException {
    	if (!active) throw new DSJException("Graph not active", -2);
    	// The field is updated before the native call, whose boolean result is not checked.
    	this.recueOnStop = recueOnStop;
    	nativeSetRecue(handle, recueOnStop, getEditable() ? 1 : 0);
    }
    
    public boolean getRecueOnStop() {
    	return recueOnStop;
    }
    
    /**
     * Switch media time representation to value- TIME_FORMAT_MSEC or TIME_FORMAT_FRAMES.
     * @param value
     */
    public void setTimeFormat(int value) {
    	// Returns silently in editing sessions, leaving the format as it was.
    	if (editable) return;
        updateState();
        // Uses getID() rather than handle. Any nonzero result throws and leaves timeFormat
        // unchanged.
        int res = nativeSetParameter(getID(), -1, 0, value);
        if (res == 0) {
        	timeFormat = value;
        	// movieInfo is reloaded after the switch so the cached movie info matches the new
        	// format, and notice 54 carries the new value.
        	getMovieInfo(handle, movieInfo);
        	postNotice(value, 54, 2);
        }
        else throw new DSJException("Can't change time format "+DSJException.hresultToHexString(res), res);
    }
    
    /**
     * Query current defined time format.
     * See TIME_FORMAT
     * @return int
     */
    public int getTimeFormat() {
    	return timeFormat;
    }
    
    /**
     * Grabs the frame at the given time, scaled to the given width.
     */
    public BufferedImage getThumbnail(int time, int width) {
    	if (!active) throw new DSJException("Graph not active", -2);
        updateState();
 
        // The height keeps the frame's aspect ratio and truncates: a 640x480 movie at width 320
        // gives 240.
        int height = (int)(width*((float)frameHeight/frameWidth));
        // The buffer holds 3 bytes per pixel plus a 40-byte header, which is why every copy below
        // starts at offset 40.
        byte[] data = new byte[width*height*3+40];
        int stride = width*3;
        // The request passes -1, the time, the size and the buffer length. A positive return is
        // taken as the required size, and the call is repeated with a buffer of exactly that size.
        int result = nativeGetMovieIcon(handle, new int[] {-1, time, width, height, data.length}, data);
        
        if (result > 0) {
	        data = new byte[result];
	        // When the size differs from the packed size, the stride is derived from it. For width
	        // 322 and height 241, rows of 966 bytes padded to 968 give result 968*241+40, so the
	        // stride is 968.
	        if (result-(width*height*3) != 40) stride = (result-40)/height;
	        result = nativeGetMovieIcon(handle, new int[] {-1, time, width, height, data.length}, data);
        }
        if (result < 0) throw new DSJException("failed to get thumbnail: "+DSJException.hresultToHexString(result), result);

        // A positive little-endian int at header offset 8 marks the rows as stored upside down.
        boolean flipped = DSJUtils.readInt_LE(data, 8, 4) > 0; 
        
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster wRaster = img.getWritableTile(width, height);
        
        // Without row padding, the pixels are copied into the raster in a single block.
        if (stride  == width*3) {
    	        System.arraycopy(data, 40, ((DataBufferByte)wRaster.getDataBuffer()).getData(), 0, width*height*3);
        }
        else {
        	// With padding, each row copies width*3 bytes and then skips ahead by stride in the
        	// source.
        	int src = 40, dst = 0;
	        for (int i = 0; i < height; i++) {
		    	    System.arraycopy(data, src, ((DataBufferByte)wRaster.getDataBuffer()).getData(), dst, width*3);  
		    	    src += stride;
		    	    dst += width*3;;
	        }
        }
        
        // Scaling by -1 on y and translating by -height mirrors the rows back into the 0..height
        // range.
        if (flipped) {
	        AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
	        tx.translate(0, -height);
	        AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
	        img = op.filter(img, null);
        }
        
        return img;
    }

    native int nativeGetMovieIcon(long handle, int[] req, byte[] data);
    
    /**
     * Switch on in-place editing.<br>
     * This method is unsupported when filtergraph is not active.
     * @param editable true or false
     */
    public void setEditable(boolean editable) throws DSJException {
        // Already editable returns silently, and an inactive graph is refused.
        if (this.editable) return;
        if (!active) throw new DSJException("Graph not active", -2);
        updateState();

        // A nonzero rate counts as pre-rolled. Only when the rate was zero is 512 added to
        // graphFlags before reopening.
        boolean preRolled = getRate() != 0.0f;
        // The position is remembered so the new session resumes at the same time.
        int currentTime = getTime();
        // The playback graph is fully torn down before the editing session opens: the watcher is
        // halted, the graph stopped, released and unregistered, and the handle reset.
        if (watcher != null) watcher.halt();
        active = false;
        playing = false;
    	stopDS(handle);
    	releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
    	DSEnvironment.unregisterGraph(this);
    	handle = -1;
        
        graphFlags |= preRolled ? 0 : 512;
    	// openEditableGraph throws on most failures. The false check covers the remaining case.
    	this.editable = openEditableGraph(this.filePath, graphFlags);
        if (!this.editable) throw new DSJException("Cant create editing session", -1);
        // The watcher is restarted only when there are event listeners and no live watcher thread.
        if (eventListeners.size() > 0) {
            if (watcher == null || !watcher.isAlive()) {
                watcher = new GraphWatcher(this);
                watcher.start();
            }
        }
    	postNotice(-1, 50);
        // The old selection and play-selection are reapplied to the new graph, which now receives
        // editable = 1.
        if (selectionStart != selectionEnd) setSelection(selectionStart, selectionEnd);
        if (getPlaySelection()) setPlaySelection(true);
        setTimeValue(currentTime);
    }
    
    public boolean getEditable() {
    	return editable;
    }
    
    /**
     * Get the media types of the source streams in the graph.
     * Returns null if none are found.
     * @return DSMediaType[] 
     */
    public DSMediaType[] getSourceMediaTypes() {
    	if (!active) throw new DSJException("Graph not active", -2);
    	if (getEditable()) throw new DSJException("method unsupported when editable", -4);
    	// Cached types are returned first. The search below fills videoType and audioType, so
    	// later calls answer from the cache.
    	if (videoType != null && audioType != null) return new DSMediaType[] {videoType, audioType};
    	if (videoType != null && audioType == null) return new DSMediaType[] {videoType};
    	if (videoType == null && audioType != null) return new DSMediaType[] {audioType};
    	
    	// find something to connect to and parse connected types
		DSFilter[] flts = listFilters();
		Vector types = new Vector();
		
		for (int f = 0; f < flts.length; f++) {
			DSFilter.DSPin[] oPins = flts[f].getOutputs();
			for (int p = 0; p < oPins.length; p++) {
				DSMediaType mt = oPins[p].getConnectionMediaType();
				if (mt == null) continue;
				if (mt.getMajorType() == 0) {
					videoType = mt;
					types.add(mt);
				}
				else if (mt.getMajorType() == 1) {
					audioType = mt;
					types.add(mt);
				}
				else if(mt.getMajorType() == 2) {
					DSFilter.DSPin pin = oPins[0].connectedTo();
					DSFilter.DSPin[] fPins = pin.getFilter().getOutputs();
					for (int fp = 0; fp < fPins.length; fp++) {
						DSMediaType iMt = fPins[fp].getConnectionMediaType();
						if (iMt == null) continue;
						if (iMt.getMajorType() == 0) {
							videoType = iMt;
							types.add(videoType);
						}
						else if (iMt.getMajorType() == 1) {
							audioType = iMt;
							types.add(audioType);
						}
					}
					break;
				}
			}
			
			// Returns after the first filter that produced any type. If no filter does, the result
			// is null.
			if (types.size() > 0) {
				DSMediaType[] mTypes = new DSMediaType[types.size()];
				types.toArray(mTypes);
				return mTypes;
			}
		}
    	return null;
    }

    /**
     * Returns the video codec used to decompress the current movie stream.
     * See getAudioCodec();
     */
    public String getVideoCodec() throws DSJException {
    	if (!active) throw new DSJException("Graph not active", -2);
    	// A codec id of 0 or less gives "n.a.", and ids up to 500 are looked up as subtype names.
    	// Larger ids are read as four characters, low byte first, so 0x34363248 becomes "H264".
    	if (movieInfo[3] <= 0) return "n.a.";
	    if (movieInfo[3] <= 500) return DSEnvironment.getMediaSubTypeString((int)movieInfo[3]);
    	byte[] bArr = new byte[] {(byte)(movieInfo[3]&0xff), (byte)((movieInfo[3]>>8)&0xff),
    			(byte)((movieInfo[3]>>16)&0xff), (byte)((movieInfo[3]>>24)&0xff)};
	    return new String(bArr);
    }
    
    /**
     * Returns the input stream format.
     * See getStreamType_int
     */
    public String getStreamType() throws DSJException {
    	if (!active) throw new DSJException("Graph not active", -2);
    	return DSEnvironment.getMediaSubTypeString((int)movieInfo[2]);
    }
    
    /**
     * Returns the input stream format as an integer. See getStreamType()
     */
    public int getStreamType_int() {
    	// Unlike getStreamType, this does not check that the graph is active.
    	return (int)movieInfo[2];
    }

    /**
     * Returns the audio codec used to decompress current media stream.
     * See getVideoCodec();
     */
    public String getAudioCodec() throws DSJException {
	if (!active) throw new DSJException("Graph not active", -2);
	return DSEnvironment.getMediaSubTypeString((int)movieInfo[6]);
    }
 
    /**
     * Get an info string describing the current media.
     */
    @Override
    public String getInfo() {
    	int[] aProps = getAudioProperties();
    	String info = filePath;
    	// The 400x0 audio-only marker suppresses the size and bit-depth lines.
    	info += (frameWidth == 400 && frameHeight == 0) ? "" : "\nwidth: "+frameWidth+", height: "+frameHeight;
	    // The aspect line appears only when both mediaInfo[5] and mediaInfo[6] are nonzero.
	    info += (mediaInfo[5] == 0 || mediaInfo[6] == 0) ? "" : "\naspect: "+getAspectRatio()[0]+":"+getAspectRatio()[1];
	    info += (frameWidth == 400 && frameHeight == 0) ? "" : "\nbitDepth: "+mediaInfo[2];
	    info += "\nduration: "+movieInfo[0]+"ms ("+DSJUtils.msecToSMPTE((int)movieInfo[0], -1, false)+")";
	    info += (movieInfo[1] > 0) ? "\nframeRate: "+getFrameRate() : "";
	    info += (movieInfo[2] > 0) ? "\nstreamtype: "+DSEnvironment.getMediaSubTypeString((int)movieInfo[2]) : "";
	    info += (movieInfo[3] > 0) ? "\nvideo: "+getVideoCodec() : "";
	    info += (hasYuv && mediaInfo[7] != 0) ? "\nyuv type: "+DSJUtils.toFCC(mediaInfo[7]) : "";
	    info += (movieInfo[6] != 0) ?"\naudio: "+DSEnvironment.getMediaSubTypeName((int)movieInfo[6], 1) : "";
	    // Appends the audio rate, bits and channels to the "audio:" line if a codec line was
	    // written, or starts a new one otherwise.
	    info += (aProps != null && aProps[0] != 0) ? ((movieInfo[6] != 0 ? ", " : "\naudio: ")+aProps[0]+" Hz, "+aProps[1]+" bit, "+aProps[2]+" ch.") : "";
	    return info;
    }

 
    public String[][] getMetaData() {
	if (!active) throw new DSJException("Graph not active", -2);
	// An editing session gets two null rows, whereas an empty native result gives two empty rows.
	if (getEditable()) return new String[2][];
	Vector v = new Vector();
	// The native side fills the vector with alternating name and value entries.
	nativeGetMetaData(handle, v);
	
	if (v.size() == 0) return new String[2][0];
	// Row i/2 holds pair i. With an odd count such as 5, the last name falls outside the arrays
	// and the swallowed exception drops it.
	String[][] mdata = new String[2][v.size()/2];
	for (int i = 0; i < v.size(); i +=2) {
		try {
			// A name containing "|" after index 0 is cut before the "|" without cleaning.
			// Otherwise the name is cleaned. Values are always cleaned and then cut at "|".
			if (v.get(i).toString().indexOf("|") > 0) mdata[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
			else mdata[0][i/2] = DSJUtils.cleanString(v.get(i).toString());
			mdata[1][i/2] = DSJUtils.cleanString(v.get(i+1).toString());
			if (mdata[1][i/2].indexOf("|") > 0) mdata[1][i/2] = mdata[1][i/2].substring(0, mdata[1][i/2].indexOf("|"));
		} catch (Exception ex) {}
	}
	// The vector is emptied once its contents have been copied into the arrays.
	v.removeAllElements();
		
	return mdata;
    }

    public String[][] getChapters() {
	if (!active) throw new DSJException("Graph not active", -2);
	if (getEditable()) return new String[2][];
	Vector v = new Vector();
	// Parsed exactly like getMetaData: alternating title and value entries with the same "|"
	// trimming.
	nativeGetChapters(handle, v);
	
	if (v.size() == 0) return new String[2][0];
	String[][] chapters = new String[2][v.size()/2];
	for (int i = 0; i < v.size(); i +=2) {
		try {
			if (v.get(i).toString().indexOf("|") > 0) chapters[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
			else chapters[0][i/2] = DSJUtils.cleanString(v.get(i).toString());
			
			chapters[1][i/2] = DSJUtils.cleanString(v.get(i+1).toString());
			if (chapters[1][i/2].indexOf("|") > 0) chapters[1][i/2] = chapters[1][i/2].substring(0, chapters[1][i/2].indexOf("|"));
		} catch (Exception ex) {}
	}
	v.removeAllElements();
		
	return chapters;
    }
    
    /**
     * Collects the text between the double quotes that follow each HREF match, so <ref
     * href="a.wmv"/> yields "a.wmv". Upper-case HREF is searched first and lower case only if none
     * remains, so a lower-case href before the next HREF is skipped. Mixed case such as "Href" is
     * not matched.
     */
    private static String[] parseHrefs(String xml) {
    	int pos = 0;
    	Vector v = new Vector();
    	
    	while(pos < xml.length()) {
    		try {
    			int found = xml.indexOf("HREF", pos);
    			if (found < 0) found = xml.indexOf("href", pos);
    			if (found >= 0) {
    				pos = found;
    				int from = xml.indexOf("\"", pos)+1;
    				int to = xml.indexOf("\"", from);
    				v.add(xml.substring(from, to));
    				pos = to+1;
    				continue;
    			}
    		} catch (Exception ex) { break; }
    		break;
    	}
    	
    	
    	String[] mdata = new String[v.size()];
    	v.toArray(mdata);
    		
		return mdata;
    }

    
    @Override
    final long getGraphHandle() {
        // Returns -1 once releaseHandle or a teardown has run.
        return handle;
    }
    
	native int doExport(long handle, String path, DSFilterInfo vCodec, DSFilterInfo aCodec);
	native boolean nativeCancelExport(long handle);
	native int setupDSMovie(long handle, String path, int flags, DSFilterInfo split, DSFilterInfo render);
	native int movieFromFilters(long handle, String path, int flags, DSFilterInfo[] filters, boolean graphBuilder);
	native int setMovieFile(long handle, String path, int flags);
	native boolean nativeGetMetaData(long handle, Vector data);
	native boolean nativeGetChapters(long handle, Vector data);
    native boolean nativeSetSelection(long handle, int start, int end, int editable);
    native boolean nativeSetPlaySelection(long handle, boolean play, int editable);
    native boolean nativeSetRecue(long handle, boolean recue, int editable);
    
    
    /**
     * Init filtergraph for encoding to path- a filename with path as extension is expected.<br>
     * Use DSFilterInfo.doNotRender() for output streams that should not be rendered.<br>
     * @param path to write to
     * @param video encoder (or splitter)
     * @param audio encoder (or splitter) 
     */
    public int export(String path, DSFilterInfo video, DSFilterInfo audio) throws DSJException {
		// Requires an active graph and an existing parent directory for the target.
		if (!active) throw new DSJException("Graph not active", -2);
		updateState();

		if (!new File(new File(path).getAbsoluteFile().getParent()).exists()) throw new DSJException("Parent directory does not exist", -9);
		
		// A null video becomes doNotRender here, so the null checks further down never see a null
		// video.
		if (video == null) video = DSFilterInfo.doNotRender();

		// The preferred format of the incoming video info is saved and copied onto whichever
		// profile replaces it.
		if (needsDefaultProfile(path)) {
			int mFormat = video.getPreferredFormat();
			DSFilterInfo prof;
			// A real video encoder is resolved directly. Otherwise an editing session (type 7)
			// first recounts audio-only and video-only from its tracks. The audio profile is
			// chosen when audio-only or when the path contains wma or WMA; otherwise a video-only
			// source gets the video profile and others get doNotRender. For example, an audio-only
			// timeline exported to out.wmv uses the audio profile.
			if (video != null && video.getName().indexOf("none") == -1) prof = resolveInfo(video);
			else {
				if (type == 7) {
					audioOnly = getIndTrackType(0, 0) == null && getIndTrackType(1, 0) != null;
					videoOnly = getIndTrackType(1, 0) == null && getIndTrackType(0, 0) != null;
				}
				prof = (!audioOnly && path.indexOf("wma") == -1 && path.indexOf("WMA") == -1) ?
					(videoOnly ? DSFilterInfo.filterInfoForProfile(loadProfile("img/video.prx")) : DSFilterInfo.doNotRender())
					: DSFilterInfo.filterInfoForProfile(loadProfile("img/audio.prx"));
			}
			video = prof;
			prof.setPreferredFormat(mFormat);
		}
		// Checked on the lower-cased path, so "OUT.WAV" also counts as audio output.
		audioOutput = path.toLowerCase().indexOf(".wav") > 0 || path.toLowerCase().indexOf(".wma") > 0 ||
		path.toLowerCase().indexOf(".mp3") > 0 || path.toLowerCase().indexOf(".m4a") > 0 || path.toLowerCase().indexOf(".mka") > 0;

		updateState();
		setExporting(true);
		// Forward slashes become backslashes, and a null audio encoder is replaced with
		// doNotRender.
		int result = doExport(handle, path.replace('/', '\\'), video == null ? DSFilterInfo.doNotRender() : video, audio == null ? DSFilterInfo.doNotRender() : audio);
		if (result < 0) {
			setExporting(false);
			throw new DSJException("failed to setup encoding: "+DSJException.hresultToHexString(result), result);
		}

		// The exporting field is set only after a successful setup, and setExporting is turned off
		// again around it. cancelExport relies on this field.
		exporting = true;
		setExporting(false);
		postNotice(-1, 103, 2);
		
		return result;
    }
    
    /**
     * Stop encoding.
     */
    public void cancelExport() throws DSJException{
    	// The flag is cleared before the native cancel, so it stays false even if the cancel fails
    	// and throws.
    	if (!exporting) return;
		exporting = false;
    	if (nativeCancelExport(handle)) {
			postNotice(-1, 105, 2);
			
			// if live or stream, free all resources here
			if (isStream || isLive) {
				dispose();
				return;
			}
    	}
    	else throw new DSJException("DSMovie, error on reseting export graph", -16);
    }
    
    /**
     * Stream copy from source to target.
     * @param source 
     * @param target
     * @param video
     * @param audio
     * @param in in point
     * @param out out point
     * @param mode
     */
    public static void streamCopy(String source, String target, DSFilterInfo video, DSFilterInfo audio, int in, int out, int mode) {
    	// in must be non-negative, and a positive out must lie after in. An out of 0 or less
    	// passes, while in 5000 with out 3000 is rejected.
    	if (((out > 0 && out <= in) || in < 0)) throw new DSJException("Invalid times", -39);
        // Unless a non-null audio info is given, the source must be a known container or contain
        // avi, wav or mp3 in lower case.
        if (!(DSJUtils.isKnownContainer(source) || source.toLowerCase().indexOf("avi") >= 0 || source.toLowerCase().indexOf("wav") >= 0 || source.toLowerCase().indexOf("mp3") >= 0) &&  !(audio != null && !audio.isNullInfo())) throw new DSJException("need to give muxer and evtl. splitter for this format!", -39);

        try {
            // Missing parent directories are created. Any error here, such as a target with no
            // parent, becomes error -39.
            if (!(new File(target).getParentFile().exists())) new File(target).getParentFile().mkdirs();
        } catch (Exception ex) {
            throw new DSJException("parent directory does not exist & could not be created", -39);
        }

		int result = nativeDSC(source, target, video, audio, in, out, mode);
		if (result < 0) throw new DSJException("Failed to split file "+DSJException.hresultToHexString(result), result);
    }

    private boolean openEditableGraph(String path, int flags) throws DSJException {
		// The low 8 bits of the flags are cleared: 0x0A05 becomes 0x0A00.
		int fileStreams = (flags>>8)<<8;
		
		adjustFlags(fileStreams);
		
		if (hasWindow) {
			setIgnoreRepaint(true);
			setVisible(false);
		}

	    this.filePath = (new java.io.File(path)).getAbsolutePath();
	    graphFlags = fileStreams;
	    
        try {
        	// Kind 7 asks for an editing instance, and type is set to 7 afterwards even if setup
        	// fails.
        	handle = initInstance(7);
        	DSJUtils.logln(2, "Java - inited: "+handle);
        	if (!initializeGraph(handle, DSEnvironment.getRequestedDebugLevel())) throw new DSJException("dsj, can not initialize", -1);
	    	result = setupEditable(handle, filePath, fileStreams);
        }
        catch (Exception e) {
        	failed = true;
        	throw new DSJException("dsj, unknown error in dll", -1);
        }	        	        
        
        type = 7;
        if (result < 0) 	{
		failed = true;
                String msg = "DSMovie construction failed, errorCode: "+result;
                if (result < -10000) {
	                msg = "DSMovie construction failed, errorCode: "+DSJException.hresultToHexString(result);
			// For hex-range failures, any pending native callback message is appended to the error
			// text.
			String desCB = DSEnvironment.takeCallbackMessage(handle);
			if (desCB != null && desCB.length() > 0) msg += ", DES errorcode: "+desCB;
		}
                // These checks are independent ifs, so a matching code replaces the hex message.
                if (result == -10) msg = "DSMovie: can't find decoder.";
                if (result == -15) msg = "DSMovie: can't find audio codec.";
                if (result == -14) msg = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
                dispose();
                throw new DSJException(msg, result);
	        }

	    // The session counts as editable before the audio and start steps, so a failure there
	    // leaves editable set.
	    editable = true;    
            
	        if ((result&2) != 0) {
	        	audioEnabled = false;
	        	graphFlags = fileStreams^2;
	        }
	        if ((result&8) != 0) {
	        	audioEnabled = false;
	        	postNotice(-15, 12);
	        }

	        
	        if (audioEnabled) {
	        	try {
	        	audioStream = new DSAudioStream();
	        	} catch (Exception caEx) {
	        		audioEnabled = false;
	                throw new DSJException("error in dll, can't deliver audio.", -20);
	        	}
	        }
	        
	        // The audio-only branch mirrors openGraph, but here the start result is checked.
	        if (result == 1) {
	        	audioOnly = true;
	            frameWidth = 400;
	            frameHeight = 0;
	            getMovieInfo(handle, movieInfo);
	            int res = startGraph(handle);
	            if (res != 0) throw new DSJException("Can't start filtergraph: "+DSJException.hresultToHexString(res), res);
	            active = true;
		        return true;
	        }

	        if (preRolled)  {
	            getMovieInfo(handle, movieInfo);
	            int res = startGraph(handle);
	            if (res != 0) throw new DSJException("Can't start filtergraph: "+DSJException.hresultToHexString(res), res);
	            active = true;
		        return true;
	        }
	        // For local files this polls every 20 ms. active is set before startGraph, and only
	        // this branch starts the monitor thread.
	        if (!isStream && !isNetwork && !isLive) {
	            try {
	                while(getBufferSize(handle) == 0) Thread.currentThread().sleep(20);
	            } catch (Exception tEx) {}
    	
	            prepareRender();
	            frameWidth = mediaInfo[0];
	            frameHeight = mediaInfo[1];

                savedWidth = frameWidth;
                savedHeight = frameHeight;
	        
	            getMovieInfo(handle, movieInfo);

	            prepareDisplay();

	            active = true;
	            int res = startGraph(handle);
	            if (res != 0) throw new DSJException("Can't start filtergraph: "+res, res);
	            if (hasWindow || hasCallbacks || hasStatus || hasTimer) {
	            	setName(String.valueOf(handle));
	            	startMonitor();
	            }
	            return true;
	        }

	        // Streams, network sources and live sources do not wait for a buffer and keep their
	        // previous frame size.
	        prepareRender();
	        getMovieInfo(handle, movieInfo);
	        prepareDisplay();
	        int res = startGraph(handle);
	        if (res != 0) throw new DSJException("Can't start filtergraph: "+DSJException.hresultToHexString(res), res);
	        active = true;
		    return true;
    }
    
    void getTracks() throws DSJException {
    	// Fills the cached vector through native code and points each track back at this movie.
    	// cut and clear empty the vector before calling this.
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (tracks == null) tracks = new Vector();
    	
    	int res = nativeGetTracks(handle, tracks);
    	if (res < 0) throw new DSJException("error reading movie tracks", -1);
    	for (int i = 0; i < tracks.size(); i++) ((MovieTrack)tracks.get(i)).setMovie(this);
    }

    public int getTrackCount() throws DSJException {
    	// Loads the tracks on first use.
    	if (tracks == null) getTracks();
    	return tracks.size();
    }
    
    public int getTrackCount(int mediaType) throws DSJException {
    	// Only types 0 and 1 are counted. Counting stops at the first missing index: for tracks
    	// [video, audio, audio] with type 1, i=0 and i=1 find tracks and i=2 breaks, giving 2.
    	if (!(mediaType == 0 || mediaType == 1)) return 0;
    	
    	int cnt = 0;
    	for (int i = 0; i < getTrackCount(); i++) {
    		MovieTrack track = getIndTrackType(mediaType, i);
    		if (track != null) cnt = i+1;
    		else break;
    	}
    	return cnt;
    }
    
    public MovieTrack getIndTrack(int index) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (tracks == null) getTracks();
    	// An index outside the vector throws ArrayIndexOutOfBoundsException from Vector.get.
    	return (MovieTrack)tracks.get(index);
    }
    
    public MovieTrack getTrack(int trackId) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (tracks == null) getTracks();
    	
    	// A linear search by track ID, returning null if nothing matches.
    	for (int i = 0; i < tracks.size(); i++) if (((MovieTrack)tracks.get(i)).getID() == trackId) return (MovieTrack)tracks.get(i);
    	return null;
    }
    
    public MovieTrack getIndTrackType(int mediaType, int streamInType) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (tracks == null) getTracks();
    	
    	int cnt = 0;
    	// streamInType is a 0-based index among tracks of that type. For [audio, video, audio],
    	// asking for (1, 1) skips the first audio and returns the third track.
    	for (int i = 0; i < tracks.size(); i++) if (((MovieTrack)tracks.get(i)).getMediaMajorType() == mediaType) if (cnt++ == streamInType) return (MovieTrack)tracks.get(i);
    	return null;
    }
 
    public void createBackground(int startTime, int duration, int color, int width, int height) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
        // "none" as the path adds a solid colour clip. A return of -2 triggers a reload from the
        // temporary timeline file.
        if (nativeAdd(handle, "none", startTime, duration, "none", color, width, height) == -2) 
        	reloadFromTempFile();
    }
    
    /**
     * Writes a minimal XTL file with an optional video group (bit depth, size, frame rate) and an
     * optional audio group, then opens it. The .xtl name routes openGraph to an editing session.
     * With both types null the file is just "<timeline></timeline>", and any failure returns null.
     */
    public static DSMovie createEmptyMovie(DSMediaType video, DSMediaType audio, PropertyChangeListener observer) {
    	try {
    		StringBuffer sb = new StringBuffer();
    		if (video != null) {
    			sb.append("<timeline framerate=\""+video.getFrameRate()+"\">");
    			sb.append("<group type=\"video\" bitdepth=\""+video.getBitDepth()+"\" width=\""+video.getWidth()+"\" height=\""+video.getHeight()+"\" framerate=\""+video.getFrameRate()+"\"></group>");
    		}
    		else sb.append("<timeline>");
    		if (audio != null) {
    			if (video != null) sb.append("<group type=\"audio\" framerate=\""+video.getFrameRate()+"\"></group>");
    			else sb.append("<group type=\"audio\"></group>");
    		}
    		sb.append("</timeline>");
    		// This is the same temporary file that reloadFromTempFile writes over.
    		java.io.FileOutputStream fos = new java.io.FileOutputStream(DSEnvironment.getProperty(11)+"temp.xtl");
    		fos.write(sb.toString().getBytes());
    		fos.flush();
    		fos.close();
    		return new DSMovie(DSEnvironment.getProperty(11)+"temp.xtl", 0, observer);
    	}
    	catch (Exception ex) {}
    	return null;
    }
    
    /**
     * Saves the current timeline to the temporary XTL file, then tears the graph down and opens it
     * again from that file. This is how an audio-only session gets a video group after video is
     * added. Errors are printed and thrown as DSJException; otherwise 0 is returned.
     */
    private int reloadFromTempFile() {    		
		try {
			int ret;
			// The current timeline must save with result 0 before the graph is torn down.
			if ((ret = nativeSave(handle, (DSEnvironment.getProperty(11)+"temp.xtl").replace('/', '\\'))) != 0) throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(ret), -106);
            
            if (watcher != null) watcher.halt();
			active = false;
			playing = false;
    		stopDS(handle);
        	releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
        	DSEnvironment.unregisterGraph(this);
        	handle = -1;
            // audioOnly is cleared so that openGraph can set it again only if the reloaded
            // timeline still has no video.
            audioOnly = false;
            
        	// The previous graphFlags are reused. The .xtl path sends openGraph to
        	// openEditableGraph, which marks the session editable again.
        	openGraph(DSEnvironment.getProperty(11)+"temp.xtl", this.graphFlags, new DSFilterInfo[] {null, null}, false);
            if (eventListeners.size() > 0) {
                if (watcher == null || !watcher.isAlive()) {
                    watcher = new GraphWatcher(this);
                    watcher.start();
                }
            }
            // The graph change and notice 5 are issued only after the watcher is running again.
            graphChanged();
        	postNotice(-1, 5);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof DSJException) throw (DSJException)ex;
			throw new DSJException("DSMovie: can't reload timeline: "+ex, -1);
		}
		return 0;
    	}
    
    boolean hasTrack(int trackId) {
    	// Answers false without loading tracks when they have never been fetched.
    	if (tracks == null) return false;
    	if (getTrack(trackId) != null) return true;
    	return false;
    }
    
    void updateTrackParams(int trackId, int type, int param1, int param2) {
    	try {
	    	MovieTrack track = getTrack(trackId);
	    	// Type 0 updates timeline times and type 1 updates media times. Other types are
	    	// ignored, and errors such as a missing track are only printed.
	    	switch(type) {
	    		case 0:
	    			track.setTimelineTimes(param1, param2);
	    		break;
	    		case 1:
	    			track.setMediaTimes(param1, param2);
	    		break;
	    	}
    	}
    	catch (Exception ex) { System.err.println("updateTrack: "+ex.toString()); }
    }
    
    void setSourceCount(int cnt) {
    	// Only shrinks the cache. It removes entries for which getIndTrack returns null and stops
    	// once the live count reaches the vector's size. A larger count leaves the cache
    	// unchanged.
    	if (tracks == null || cnt == tracks.size()) return;
    	if (cnt < tracks.size()) {
    		int alive = 0;
    		for (int i = 0; i < tracks.size(); i++) {
    			if (getIndTrack(i) == null) {
    				tracks.removeElementAt(i);
    				i--;
    			}
    			else alive++;
    			
    			if (alive >= tracks.size()) break;
    		}
    	}
    }
    
    public void setMasterVolume(float volume) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	// The first audio track must exist before the master volume is set.
    	MovieTrack at = getIndTrackType(1, 0);
    	if (at == null) throw new DSJException("SetMAsterVolume: no audio track", -52);
        // The volume is sent as thousandths, so 0.5 becomes 500, and the current duration is used
        // as the range end.
        nativeSetMultiParameter(getID(), new int[] {2, 5,
        		-1, 0, getDuration(), 0, 0,
        		3, 1000, 0, 0,
        		(int)(volume*1000), 1, 0, 1000, getDuration(), 0}, "none");
    }
    
    public MovieSelection copy() throws DSJException {
    	// A copy needs a non-empty selection and records whether the session is editable.
    	if (selectionEnd <= selectionStart) throw new DSJException("DSMovie copy: invalid selection.", -121);
    	return new MovieSelection(this, selectionStart, selectionEnd, getEditable());
    }
    
    public static MovieSelection copyToClipboard(String path, int in, int out) throws DSJException {
    	// Needs no open movie; the selection constructor validates the file and the times.
    	return new MovieSelection(new java.io.File(path).getAbsolutePath(), in, out);
    }
    
    public void paste(MovieSelection sel) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
        // Remembers whether the session was audio-only before the paste. If video then appears,
        // the session is rebuilt from the temporary file.
        boolean convertToVideo = audioOnly;
    	if (sel.getOut() <= sel.getIn()) {
    		// An out not after in is replaced by the file's duration from getBasicFileStats.
    		sel.setOut(DSJUtils.getBasicFileStats(sel.getPath())[0]);
    		if (sel.getOut() <= sel.getIn()) throw new DSJException("DSMovie add: invalid range.", -121);
    	}
        
        // The new selection starts at the current time and spans the pasted length. At time 2000
        // with a selection of 1000..4000, it becomes 2000..5000. A failing setSelection is
        // ignored.
        int start = getTime();
        // The selection's name, editing flag and movie id all reach the native paste.
        int result = nativePaste(handle, sel.getPath(), sel.getIn(), sel.getOut(), sel.getName(), sel.isEditing(), sel.getMovieId());
    	if (result == 0) {
            getTracks();
            
            if (convertToVideo && getIndTrackType(0, 0) != null) {
                reloadFromTempFile();
                return;
            }
    		this.graphChanged();
    		try { setSelection(start, start+(sel.getOut()-sel.getIn())); } catch (Exception ex) {}
            postNotice(-1, 50);    
            return;
    	}
    	throw new DSJException("DSMovie paste failed! "+DSJException.hresultToHexString(result), result);
    }
    
    public void add(MovieSelection sel) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
        boolean convertToVideo = audioOnly;
    	if (sel.getOut() <= sel.getIn()) {
    		sel.setOut(DSJUtils.getBasicFileStats(sel.getPath())[0]);
    		if (sel.getOut() <= sel.getIn()) throw new DSJException("DSMovie add: invalid range.", -121);
    	}
    	
        int start = getTime();
        // add passes a fixed id, splice and loop of -1, 1 and -1, unlike paste.
        int result = nativeAdd(handle, sel.getPath(), sel.getIn(), sel.getOut(), sel.getName(), -1, 1, -1);
    	if (result < 0) throw new DSJException("DSMovie add failed!", result);
        
        getTracks();
        
        if (convertToVideo && getIndTrackType(0, 0) != null) {
            reloadFromTempFile();
        	// After a reload this setSelection is not guarded, so an out-of-range selection throws
        	// here.
        	setSelection(start, start+(sel.getOut()-sel.getIn()));
            return;
        }
    	
    	this.graphChanged();
    	try { setSelection(start, start+(sel.getOut()-sel.getIn())); } catch (Exception ex) {}
        postNotice(-1, 50);    
    }
    
    public void cut() throws DSJException {
    	cutSelection(true);
    }
    
    /**
     * update false skips the refresh. replace uses that because paste refreshes right afterwards.
     */
    private void cutSelection(boolean update) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (selectionEnd <= selectionStart) throw new DSJException("DSMovie cut: invalid selection.", -121);
    	// true asks the native cut to close the gap, whereas clear passes false.
    	int result = nativeCut(handle, selectionStart, selectionEnd, true);
    	if (result == 0) {
    		if (!update) return;
    		if (tracks != null) tracks.removeAllElements();
    		getTracks();
    		graphChanged();
    		// The selection collapses to its start point.
    		try { setSelection(selectionStart, selectionStart); } catch (Exception ex) {} // adjust selection times
            postNotice(-1, 50);    
    		return;
    	}
    	throw new DSJException("DSMovie cut failed!", result);
    }
    
    public void clear() throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (selectionEnd <= selectionStart) throw new DSJException("DSMovie clear: invalid selection.", -121);
    	int result = nativeCut(handle, selectionStart, selectionEnd, false);
    	if (result == 0) {
    		if (tracks != null) tracks.removeAllElements();
    		getTracks();
    		graphChanged();
    		try { setSelection(selectionStart, selectionStart); } catch (Exception ex) {}
            postNotice(-1, 50);    
    		return;
    	}
    	throw new DSJException("DSMovie clear failed!", result);
    }
    
    public void replace(MovieSelection sel) {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	// Seeks to the selection start, cuts without refresh while ignoring errors, seeks again,
    	// then pastes at that time.
    	setTimeValue(selectionStart);
    	try { cutSelection(false); } catch (DSJException ex) { }
    	setTimeValue(selectionStart);
    	paste(sel);
    }
    
    public void trim() throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	if (selectionEnd <= selectionStart) throw new DSJException("DSMovie trim: invalid selection.", -121);
    	// Only a zero result refreshes the tracks and selection. Any other result leaves the state
    	// unchanged and nothing is thrown.
    	int result = nativeTrim(handle, selectionStart, selectionEnd);
    	if (result == 0) {
    		getTracks();
    		graphChanged();
    		// After trimming, the selection spans the whole new duration.
    		try { setSelection(0, getDuration()); } catch (Exception ex) {}
            postNotice(-1, 50);    
    	}
    }
    
    public void removeTrack(MovieTrack track) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	// A null track is rejected before any native call.
    	if (track == null) throw new DSJException("invalid track: "+track, -1);
    	
    	int result = nativeRemoveTrack(handle, track.getMediaMajorType(), track.getID());
    	if (result < 0) throw new DSJException("error removing track: "+result, result);
    	
        try {
    	    // Errors while dropping and releasing the track are printed, and the cache is then
    	    // reloaded anyway.
    	    if (tracks != null) tracks.remove(track);
    	    track.release();
        } catch (Exception ex) { ex.printStackTrace(); }
    	getTracks();
   		graphChanged();
    	try { setSelection(0, getDuration()); } catch (Exception ex) {}
        postNotice(-1, 50);    
    }
    
    public void setRerendering(boolean rerender) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	rerendering = rerender;
    	// Sent through getID(), and the field changes whatever the native result.
    	nativeSetParameter(getID(), -1, -1, rerender ? 1 : 0);
    	}
    
    public boolean getRerendering() {
    	return rerendering;
    	}

    public void setMasterFrameRate(float fps) throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	// The rate is stored in thousandths and divided back on read, so 25 fps is sent as 25000
    	// and read as 25.0.
    	nativeSetParameter(handle, -1, 1, (int)(fps*1000));
    }

    public float getMasterFrameRate() throws DSJException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	return (float)nativeGetParameter(handle, -1, 1) / 1000;
    }
    
    public String getAsXML() {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	String res = nativeGetAsXML(handle);
    	// A leading '?' byte is removed from the native XML.
    	if (res.getBytes()[0] == '?') return res.substring(1);
    	return res;
    }

    public void saveAs(String toPath, boolean savePathRemembered) throws DSJException, java.io.IOException {
    	if (!getEditable()) throw new DSJException("DSMovie: not editable.", -50);
    	// The target must not be the current file, compared without regard to case.
    	if (toPath == null || toPath.equalsIgnoreCase(this.filePath))
		throw new IOException("DSMovie saveAs: invalid or busy targetfile");
    	int result = 0;
		// A path without "xtl" or "grf" is treated as an encode. exporting is set and notice 106
		// posted, and the path is remembered if requested.
		if (toPath.indexOf("xtl") < 0 && toPath.indexOf("grf") < 0) {
			exporting = true;
			postNotice(-1, 106, 2);
            
            if (savePathRemembered) this.savePath = toPath;
		}
    	// Any nonzero result posts notice 107. -120 becomes a format-mismatch error, and any other
    	// code becomes -106.
    	if ((result = nativeSave(handle, toPath.replace('/', '\\'))) != 0) {
			postNotice(-1, 107, 2);
			if (result == -120) throw new DSJException("DSMovie: format mismatch, can't save.", -120);
			throw new DSJException("DSMovie: error saving file "+DSJException.hresultToHexString(result), -106);
    	}
    }
    
    final void reopen(String fileName) {
        // The graph is torn down exactly as in setEditable before reopening with bit 0x200 (512)
        // added to the flags.
        active = false;
        playing = false;
        if (watcher != null) watcher.halt();
		stopDS(handle);
		        
		releaseGraph(handle, false, DSEnvironment.getEnvironmentFlags());
		DSEnvironment.unregisterGraph(this);
		handle = -1;
        // With a null file name, the graph reopens on the remembered save path on the Swing
        // thread. The path is taken first, because savePath is cleared right afterwards on this
        // thread.
        if (fileName == null) {
        // The path is captured before the Swing task runs, because savePath is cleared at the end
        // of this method.
        final String path = savePath;
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					openGraph(path, (graphFlags|0x200), new DSFilterInfo[] {null, null}, false);
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
        	});
        }
        else openGraph(fileName, (graphFlags|0x200), new DSFilterInfo[] {null, null}, false);
        
        savePath = null;
    }
    
    /**
     * Use this method to mux two streams (addressed by their file names) into the AVI defined by targetPath.
     */
    public static void mux(String streamPath0, String streamPath1, int[] trackAlloc, String targetPath) throws DSJException {
		// The target path must contain "avi" or "AVI".
		if (targetPath.indexOf("avi") < 0 && targetPath.indexOf("AVI") < 0) throw new DSJException("Mux: Invalid output file", -40);
    	int res = nativeMux(streamPath0, streamPath1, targetPath);
    	if (res < 0) {
    		// The 0x60000000 bits of a failing result give the connection number: 0x40000000
    		// shifted right by 29 gives 2. They are removed before the code is shown in hex.
    		int type = res&0x60000000;
    		if (type != 0) {
    			res &= ~type;
                String msg = "avi mux, connection "+(type>>29)+" failed "+DSJException.hresultToHexString(res);
                throw new DSJException(msg, res);
    		}
            throw new DSJException("avi mux failed "+DSJException.hresultToHexString(res), res);
    	}
    }
    
    /**
     * Rewrites the index of the current asf file.
     * @return boolean- true (success) or false (failure)
     */
    public boolean rewriteASFIndex() {
    	// Non-ASF files give false. Playback rate is set to 0 before the native rewrite.
    	if (!DSJUtils.isAsfFile(filePath)) return false;
		setRate(0);
    	return nativeRewriteASFIndex(handle, filePath);
    }
    
    native boolean nativeRewriteASFIndex(long handle, String srcPath);
    
    static native int nativeMux(String path0, String path1, String to);
    static native int nativeDSC(String source, String target, DSFilterInfo video, DSFilterInfo audio, int in, int out, int mode);
    native int setupEditable(long handle, String path, int flags);
    native int nativePaste(long handle, String path, int in, int out, String trackMapping, boolean isEntireFile, long id);
    native int nativeAdd(long handle, String path, int in, int out, String trackMapping, long id, int splice, int loop);
    native int nativeTrim(long handle, int a, int b);
    native int nativeCut(long handle, int a, int b, boolean update);
    native int nativeSave(long handle, String path);
    native int nativeGetTracks(long handle, Vector tracks);
    native int nativeRemoveTrack(long handle, int type, int id);
    native String nativeGetAsXML(long handle);


	/**
	 * The name starts as "none" and movieId as -1. paste passes all fields to native code, while
	 * add uses the path, the times and the name.
	 */
	public static class MovieSelection {
		private String path, filename;
		private String name = "none";
		private long movieId = -1;
		private int in, out;
		private boolean editing;
		
		MovieSelection(DSMovie source, int in, int out, boolean editing) throws DSJException {
			if (in < 0) throw new DSJException("invalid selection start", -1);
	    	// An out not after in is replaced by the file's duration. If that is still not after
	    	// in, construction fails.
	    	if (out <= in) {
	    		out = DSJUtils.getBasicFileStats(source.getFilePath())[0];
	    		if (out <= in) throw new DSJException("invalid selection end", -121);
	    	}
			this.path = source.getFilePath();
	    	this.filename = path.substring(path.lastIndexOf(File.separator)+1);
	    	
	    	try {
	    		int duration = source.getDuration();
	    		if (out > duration || in > duration) throw new DSJException("MovieSelection: invalid times, max duration in "+filename+" is "+duration+" msec", -1);
	    	}
			catch (Exception ex) { ex.printStackTrace(); }
	    	this.in = in;
	    	this.out = out;
			this.editing = editing;
			// The id of the source movie, which paste passes on to native code.
			this.movieId = source.getID();
		}
		
		/**
		 * Selection constructor for any file on disk. It has no movie id and is not marked as
		 * editing. Unlike above, a duration check failure is thrown.
		 */
		public MovieSelection(String path, int in, int out) throws DSJException {
			if (in < 0) throw new DSJException("invalid selection start", -1);
	    	if (out <= in) {
	    		out = DSJUtils.getBasicFileStats(path)[0];
	    		if (out <= in) throw new DSJException("invalid selection end", -121);
	    	}
			File src;
			// The file must exist, and its absolute path is stored.
			if (!(src = new File(path)).exists()) throw new DSJException("file not found", -1);
	        this.path = src.getAbsolutePath();
	    	this.filename = this.path.substring(this.path.lastIndexOf(File.separator)+1);
	    	
	    	try {
	    		int[] bfs = DSJUtils.getBasicFileStats(this.path);
	    		int duration = bfs[0];
	    		if (out > duration || in > duration) throw new DSJException("MovieSelection: invalid times, max duration in "+filename+" is "+duration+" msec", -1);
	    	}
			catch (DSJException dex) { throw dex; }
			catch (Exception ex) { ex.printStackTrace(); }
	    	this.in = in;
	    	this.out = out;
		}

		/**
		 * May be used to pass a custom name to the selection.
		 * The name is passed on by DSMovie.paste and DSMovie.add.
		 * @param name
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * Get the file's name.<br>
		 * See getPath.
		 */
		public String getFileName() {
			return filename;
		}
		
		/**
		 * Get the path to file.<br>
		 * See getFileName.
		 */
		public String getPath() {
			return path;
		}
		
		/**
		 * Get custom name (default is none).
		 * See setName.
		 * @return String
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Get in time in msec.
		 */
		public int getIn() {
			return in;
		}
		
		/**
		 * Get Out time in msec.
		 */
		public int getOut() {
			return out;
		}
		
		/**
		 * No checks here. paste and add replace an out not after in with the file duration.
		 */
		public void setIn(int in) {
			this.in = in;
		}
		
		public void setOut(int out) {
			this.out = out;
		}
		
		@Override
		public String toString() {
			// Gives the file name, in and out separated by two spaces, such as "clip.avi  1000
			// 4000".
			return new String(filename+"  "+in+"  "+out);
		}
		
		final boolean isEditing() {
			return editing;
		}
		
		final long getMovieId() {
			return movieId;
		}
	}
}
