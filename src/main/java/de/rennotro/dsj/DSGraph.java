/*
 * Wraps a native DirectShow filter graph. The graph is built from a .grf file or from an XML graph
 * description, or it is left empty so it can be assembled by hand and then finished with
 * setupComplete. For XML, the filters are created and given their parameters, the connect elements
 * are ordered into chains and connected natively, and activate reads the movie info and starts the
 * graph. Java data reaches the graph through native NIO buffers: raw video and audio sources, and
 * compressed sources that wait in a pending list until activate turns them into the jSrc array.
 * Notifications from the compressed sources then arrive through postFilterEvent and drive
 * buffering: flushGraph pauses playback, bufferFilled resumes it, and time bookkeeping is updated
 * along the way.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DirectShow filtergraph built from a .grf file, from an XML graph description
 * (.xgr file, XML string or stream) or as an empty graph.
 * The <i>empty</i> graph can be set up by using the createFilterGraph method.
 * 
 * @see DSFiltergraph    for basic functionality
 * @see DSFilterInfo     for filter coordinates
 * @see Source           for handling Java data input
 */
public class DSGraph extends DSFiltergraph {

	/**
	 * The parsed graph description; it stays null for .grf and empty graphs.
	 */
	private Document doc;
	/**
	 * Set during XML parsing when a "src" parameter returns 2; requestProgress does nothing unless
	 * it is true.
	 */
	boolean needsProgress;
	/**
	 * True once every compressed source holds its minimum buffered time (see bufferFilled);
	 * flushGraph clears it and returns early when it is already false.
	 */
	private boolean buffered;

	private Source source;
	private JavaSourceFilter videoSourceFilter, audioSourceFilter;
	/**
	 * pendingCompressedSources collects compressed sources inserted before activate;
	 * exchangeFilters holds filters whose native pointer must be fetched again once the graph is
	 * built.
	 */
	private Vector pendingCompressedSources, exchangeFilters;
	/**
	 * Fixed array of compressed sources, built in activate; most buffering methods return early or
	 * do nothing while it is null.
	 */
	private CompressedJavaSource[] jSrc;
	private boolean sourceRateSync, finished, primed, setupDone, shutdownRequested, emptyGraph;
	/**
	 * timeOverride is the time reported for streamed sources, streamTime the last video time and
	 * seekTarget the last audio time; negative values mean unset, and while seekTarget is negative
	 * each video time also updates timeOverride.
	 */
	private int timeOverride = -1, streamTime = -1, seekTarget = -2, completedSources,
		lastProgress;
	
	float rate = 1f;
	private int setupResult, updateCount, eventFlags, frameRate;
	private boolean setupFailed, rendererFailed, defaultRendering, useVmr9, vmr9Renderless, noBufferWait, deferredStart, renderRequested;
	boolean exportRunning;

	DSGraph() { }

	/**
	 * builds a graph from a .grf file, an .xgr file or an XML string.
	 * 
	 * @param media     file to load. The string "empty" may be passed in to
	 * create an empty filtergraph.
	 * @param cfg       configuration flags
	 * @param dspc      property change listener that can deliver notifications.
	 */
	 public DSGraph(String media, int cfg, PropertyChangeListener dspc) throws DSJException {
		// Rejects null, names shorter than four characters, and paths whose last component is
		// "null" in any case; "empty" passes.
		if(media == null || media.length() < 4 || media.substring(media.lastIndexOf(File.separator)+1,
				media.length()).equalsIgnoreCase("null")) throw new IllegalArgumentException("Invalid file, DSGraph construction failed");
		
		// Bits 2 and 4 of cfg select VMR9 and renderless mode, and with neither set default
		// rendering at 30 fps applies; for example, cfg 2 gives useVmr9 true, vmr9Renderless
		// false, defaultRendering false, and frameRate stays 0.
		defaultRendering = (cfg & 6) == 0;
		useVmr9 = (cfg & 2) != 0;
		vmr9Renderless = (cfg & 4) != 0;
		if(defaultRendering) frameRate = 30;	
		if(dspc != null) addPropertyChangeListener(dspc);
		
		boolean grf;
		try {
			// For a name without a dot, lastIndexOf returns -1 and substring throws; the catch
			// then treats the media as non-grf and sends it to buildGraph.
			grf = media.substring(media.lastIndexOf("."), media.length()).equalsIgnoreCase(".grf"); 
		} catch(StringIndexOutOfBoundsException s) { grf = false; }
		
		if(grf){
			type = 2;
			applyFlags(cfg);
			setBackground(Color.black);
	
			handle = initInstance(type);
			setName(String.valueOf(handle));
			
		    initializeGraph(handle, DSEnvironment.getDebugLevelCap());
		    try {
		    	// A result of -2 is accepted and later marks the renderer as failed; any other
		    	// nonzero result aborts construction.
		    	setupResult = setupDSGraph(handle, media, cfg);
		    } catch(Exception e) { 
		    	setupFailed = true;
		    	throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
	    	}
	    	
		    if((setupResult != 0) && (setupResult != -2)){
		    	setupFailed = true;
		    	throw new DSJException("dsj, failed to load grf stream " + DSJException.hresultToHexString(setupResult), setupResult);
		    } else if(hasAudioStream) {
				try { 
					audioStream = new DSAudioStream(); 
				} catch(Exception e) { throw new IllegalArgumentException("error in dll, can't deliver audio"); }
			}
		    
		    if(!rendererFailed) rendererFailed = (setupResult == -2);
		    // With a failed renderer, the graph counts as audio-only when no renderer of kind 0
		    // exists but one of kind 1 does.
		    if(rendererFailed) audioOnly = (findRenderer(0) == null) && (findRenderer(1) !=null);		    
		    
		    // The grf path returns here, so buildGraph never runs for it.
		    activate();
		    return;
		}
		buildGraph(media, cfg);
	}

	/**
	 * builds graph when XML document has been loaded as InputStream
	 * 
	 * @param stream    InputStream of XML graph description file
	 * @param cfg       configuration flags
	 * @param dspc      property change listener that can deliver notifications.
	 * 
	 * @throws DSJException if the stream does not hold a graph document
	 */
	public DSGraph(InputStream stream, int cfg, PropertyChangeListener dspc) throws Exception	{
		if(dspc != null) addPropertyChangeListener(dspc);
		
		// Reads until the end of the stream; the bytes are decoded together once all have been read.
		String xml = new String(DSJUtils.readAll(stream)).trim();
		// The trimmed text must start with "<graph", and its first "</graph>" must be its last
		// eight characters, both checked in lower case; anything else is rejected before parsing.
		if(xml.toLowerCase().indexOf("<graph") != 0 || xml.toLowerCase().indexOf("</graph>") != xml.length() - 8)
			throw new DSJException("Invalid xml", DSJException.E_INVALID_XML);
		
		buildGraph(xml, cfg);
	}

	/**
	 * creates an empty filtergraph.
	 */
	public static DSGraph createFilterGraph(int cfg, PropertyChangeListener dspc) {
		// "empty" passes the name check, has no dot so it is not a grf, and buildGraph stops right
		// after the graph builder is initialised.
		return new DSGraph("empty", cfg, dspc);
	}

	public static JavaSourceGraph createJavaSourceGraph(int cfg, int width, int height, float fps, String fileName, DSFilterInfo rendererInfo,
			boolean audio, PropertyChangeListener dspc) {
		// A null rendererInfo becomes doNotRender, and 0 is passed as the format.
		return new JavaSourceGraph(cfg, 0, width, height, fps, fileName, rendererInfo == null ? DSFilterInfo.doNotRender() : rendererInfo, audio, dspc);
	}

	public static JavaSourceGraph createJavaSourceGraph(int cfg, int format, int width, int height, float fps, String fileName,
			DSFilterInfo rendererInfo, boolean audio, PropertyChangeListener dspc) {
		return new JavaSourceGraph(cfg, format, width, height, fps, fileName, rendererInfo == null ? DSFilterInfo.doNotRender() : rendererInfo, audio, dspc);
	}

	@Override
	final boolean isAudioOnlyHack() {
		// Reports emptyGraph, which is true from buildGraph("empty") until setupComplete clears
		// it.
		return emptyGraph;
	}

	/**
	 * Filters must exist before the connects, because connects refer to them by name; pointer
	 * refresh and initial parameters follow, and activate comes last.
	 */
	private void buildGraph(String source, int cfg) throws DSJException{
		int mask, res;

		type = 2;
		mask = applyFlags(cfg);

		handle = initInstance(type);
		setName(String.valueOf(handle));

	    initializeGraph(handle, DSEnvironment.getDebugLevelCap());
	    
	    /* just initialize graph builder first */
		if((res = initGraphBuilder(handle, mask)) < 0) throw new DSJException("graph setup failed " + res, res);
		
		/* an empty graph does not have source - return here */
		if(source.equalsIgnoreCase("empty")) {
			emptyGraph = true;
			return;
		} else active = true;
		
		/* load from .xgr file, else parse source as XML string */
		boolean file = source.toLowerCase().endsWith(".xgr");
		
		// Only names ending in ".xgr" are read as files; any other string is parsed as XML text,
		// and a null document from either path aborts.
		doc = file? XMLUtils.buildDocument( (new File(source)).getAbsoluteFile() )
			: XMLUtils.buildDocument( source );
		
		if(doc == null) throw new IllegalArgumentException("DSGraph: invalid XML");
		
		NodeList fNodes = doc.getDocumentElement().getElementsByTagName("FILTER");
		DSFilter f;
		DSFilterInfo fi;
		
		/*
		 * create and setup filters
		 */
		for(int i = 0; i < fNodes.getLength(); i++) {
			String fName = ((Element) fNodes.item(i)).getAttribute("ID");
			// Underscores in the ID stand for spaces, so "Video_Renderer" becomes "Video
			// Renderer"; the connect loop applies the same mapping so the names match.
			fName = fName.replace('_', ' ');				
			String iid = ((Element) fNodes.item(i)).getAttribute("clsid");				
			// An ID containing ":/" or ":\" is taken as a path to a DLL; otherwise it is a filter
			// name with the given clsid.
			fi = fName.indexOf(":/") == -1 && fName.indexOf(":\\") == -1 ? new DSFilterInfo(fName, iid) : DSFilterInfo.filterInfoForDll(fName, iid);
			
			if((f = addFilterToGraph(fi)) == null) throw new DSJException("failed to createFilter: " + fName, DSJException.E_CANT_ADD_FILTER);
		
			NodeList pNodes = ((Element) fNodes.item(i)).getElementsByTagName("PARAM");
			// res is reset for each filter, so an earlier filter's result cannot fail this one;
			// parameters other than "src" and "data" leave res unchanged.
			res = 0;			
			
			for(int j = 0; j < pNodes.getLength(); j++) {
				if (((Element)pNodes.item(j)).getAttribute("name").equalsIgnoreCase("src")) {
					// The value goes through resolveFilePath, so "LOAD" or "SAVE" opens a file
					// dialog; a result of 2 means progress events are wanted.
					res = setFilterParameter(handle, fName, f.getID(), ((Element)pNodes.item(j)).getAttribute("name"), 
						resolveFilePath(fName, ((Element)pNodes.item(j)).getAttribute("value")), new byte[1]);
					
					if (res == 2 && !needsProgress) 
						needsProgress = true;
				} else if (((Element)pNodes.item(j)).getAttribute("name").equalsIgnoreCase("data")) {
					// The value is a hex string converted to raw bytes and sent with "none" as the
					// value string.
					res = setFilterParameter(handle, fName, f.getID(), "data", "none", DSJUtils.byteArrayFromHexString(((Element)pNodes.item(j)).getAttribute("value")));
				}
				
				if (res < 0) throw new DSJException("Failed to set parameter \"" +
					((Element)pNodes.item(j)).getAttribute("name") + "\" on " + f.getName() +
					": " + DSJException.hresultToHexString(res), res);
			}
		}

		/*
		 * parse XML for connect commands and store
		 * in Vector in order of connection
		 */
		NodeList cNodes = doc.getDocumentElement().getElementsByTagName("connect");
		// destU and destPinU are parallel lists of destination filters and pins whose connect
		// returned -2; cs receives the connects in the order they will be made.
		Vector srcU = new Vector(), destU = new Vector(), destPinU = new Vector();
		Vector cs = new Vector(), srcs = new Vector();
		
		/* fill srcs Vector with all connects defined in XML */
		for(int i = 0; i < cNodes.getLength(); i++) srcs.add(cNodes.item(i));
		 
		/* start with a connect whose source is no other connect's destination */
		for(int i = 0; i < srcs.size(); i++) {
			boolean single = false;
			String src = ((Element)srcs.get(i)).getAttribute("src");
			for(int j = 0; j < srcs.size(); j++) 
				if(single = ((Element)srcs.get(j)).getAttribute("dest").equalsIgnoreCase(src)) break;
			if(!single) { cs.add(srcs.remove(i)); break; }
		}
		
		 /* fill in rest - connects with topmost filter first */
		while(cs.size() < cNodes.getLength()) {
			String srcNext = ((Element)cs.get(cs.size()-1)).getAttribute("dest");
			String pinNext = ((Element)cs.get(cs.size()-1)).getAttribute("destPin");
			for(int j = 0; j < srcs.size(); j++) {
				if(((Element)srcs.get(j)).getAttribute("src").equalsIgnoreCase(srcNext)) {
					cs.add(srcs.remove(j));
					break;
				} else {
					for(int k = 0; k < srcs.size(); k++) {
						boolean single = false;
						String src = ((Element)srcs.get(k)).getAttribute("src");
						for(int l = 0; l < srcs.size(); l++) 
							if(single = ((Element)srcs.get(l)).getAttribute("dest").equalsIgnoreCase(src)) break;
						if(!single) { cs.add(srcs.remove(k)); break; }
					}

				} 
			}
		}
		
		/* perform the necessary connects,
		 * replacing _ by ' ' in filter names
		 */
		for(int i = 0; i < cs.size(); i++) {
			String src = ((Element)cs.get(i)).getAttribute("src");
			src = src.replace('_', ' ');				
			String srcPin = ((Element)cs.get(i)).getAttribute("srcpin");
			String dest = ((Element)cs.get(i)).getAttribute("dest");
			dest = dest.replace('_', ' ');				
			String destPin = ((Element)cs.get(i)).getAttribute("destpin");
			boolean isDestInSource = false;
			// If this connect's source is a deferred destination, that entry is replaced by this
			// connect's destination and no native connect is made, so the deferral moves down the
			// chain.
			for(int j = 0; j < destU.size(); j++)
				if(src.equalsIgnoreCase(destU.get(j).toString())) {
					destU.removeElementAt(j); destPinU.removeElementAt(j);
					destU.add(dest); destPinU.add(destPin);
					isDestInSource = true;
					break;
				}
				
			if(!isDestInSource) {
				boolean direct = ((Element)cs.get(i)).getAttribute("direct").equalsIgnoreCase("yes");
				// A "direct" attribute of "yes" requests a direct connection; -2 defers the
				// destination, and any other negative result disposes the graph and throws.
				res = connect(handle, src, srcPin, dest, destPin, direct);
				
				if(res == -2) {
					destU.add(dest);
					destPinU.add(destPin);
				} else if(res < 0) {
					dispose();
					throw new DSJException("DSGraph: cant connect " + src + " & " + dest + ": " + String.valueOf(res), res);
				}
			}
		}

		if (needsProgress) requestProgress();

		// Filters queued through registerForExchange get their native pointer again now that the
		// graph is built; an exception leaves the rest unrefreshed.
		if(exchangeFilters != null) {
			try {
				while(exchangeFilters.size()>0) refreshFilterPointer((DSFilter)exchangeFilters.remove(0));
			} catch(Exception e) { }
		}
		
		/* set initial graph params */
		if(!rendererFailed) rendererFailed = !initXMLGraph(handle);
		else initXMLGraph(handle);

		activate();
	}
	
	/**
	 * Finishes graph setup once; collects pending compressed sources,
	 * reads the movie info and marks the graph active.
	 */
	final void activate(){		
		// Once the graph is active and set up, further calls do nothing; both constructors and
		// setupComplete end here.
		if(active && setupDone) return;
		setupDone = true;
		
		// The pending sources become the jSrc array and the list is dropped;
		// insertCompressedSourceFilter later checks exactly this to detect a late insert.
		if(pendingCompressedSources != null) {
			jSrc = new CompressedJavaSource[pendingCompressedSources.size()];
			pendingCompressedSources.copyInto(jSrc);
			pendingCompressedSources.removeAllElements();
			pendingCompressedSources = null;
		}
				
		// Audio-only case: setup result 1, or compressed sources with none of major type 0 or 2;
		// the graph starts at once with a 400 ms frame interval and no buffer wait.
		if(setupResult == 1 || (jSrc != null && getCompressedSource(0) == null
				&& getCompressedSource(2) == null)) {
			audioOnly = true;
			rendererFailed = false;
			frameIntervalMs = 400;
			updateCount = 0;
			
			getMovieInfo(handle, movieInfo);
			initRendering(); 
		    startGraph(handle);
			active = true;
			return;
		}
		
	    // With a failed renderer, movie info and rendering are set up, raising event flag 0x10,
	    // but neither the graph nor the render thread is started.
	    if(rendererFailed) {
			eventFlags |= 0x10;
			frameIntervalMs = 400;
			updateCount = 0;
			
			getMovieInfo(handle, movieInfo);
			initRendering(); 
		    active = true;
		    return;
	    }
		
		// These paths skip the buffer wait below and start the graph immediately.
		if(noBufferWait || deferredStart) {
			refreshFormat();
			getMovieInfo(handle, movieInfo);
			startGraph(handle);
			initRendering();
			active = true;
			return;
		}
	
		try { 
			// Polls every 100 ms until the native buffer size is nonzero; the loop has no timeout,
			// and an exception ends the wait.
			while(getBufferSize(handle) == 0) { Thread.currentThread().sleep(100); }
		} catch(Exception e) { }
			
		refreshFormat();
		getMovieInfo(handle, movieInfo);
		startGraph(handle);

		initRendering();
	
		active = true;
		// The render thread starts only on this path, and only with default rendering, VMR9 or a
		// renderer requested through setVideoRenderer.
		if(defaultRendering || useVmr9 || renderRequested) startRenderThread();
	}
	
	/**
	 * Finishes a graph assembled by hand: refreshes registered filter pointers, sets the initial
	 * graph parameters, creates the audio stream if there is one, and activates. It counts as
	 * audio-only only with a source that has a compressed type 1 stream and no type 0 or 2 stream.
	 */
	public boolean setupComplete() {
		if(exchangeFilters != null) {
			try {
				while(exchangeFilters.size()>0) refreshFilterPointer((DSFilter)exchangeFilters.remove(0));
			} catch(Exception e) { }
		}
		
		emptyGraph = false;
		rendererFailed = !initXMLGraph(handle);
		
		if(hasAudioStream) {
			try { audioStream = new DSFiltergraph.DSAudioStream(); }
			catch(Exception e) { hasAudioStream = false;
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}
		if(source != null && (getCompressedSource(0) == null && getCompressedSource(2) == null)
			&& getCompressedSource(1) != null) audioOnly = true;
		activate();
		return true;
	}
	
	final void registerForExchange(DSFilter f){
		if(exchangeFilters == null) exchangeFilters = new Vector();
		DSJUtils.logln(6,	"registerForExchange: " + f + " " + f.getID());
		exchangeFilters.add(f);
	}
	
	private void refreshFilterPointer(DSFilter f) { 
		// The filter's pointer is replaced by the value the native side returns for its ID, with
		// selector 2.
		f.filterPointer = nativeSetParameter(handle, 2, 0, (int)f.getID()); 
	}		
	
	public void playRange(int start, int end){
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Passes start and end to the native side with selector 1; the graph must be active.
		nativeSetParameter(handle, 1, start, end);
	}
	
	@Override
	public int getDuration() {
		// Without a source, or with an AsyncSource, the native duration is used; any other source
		// reports its own.
		if(source == null || source instanceof AsyncSource) return super.getDuration();
		return source.getSourceDuration();
	}
	
	@Override
	public int getTime() throws DSJException	{
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(source != null) {
			int tp;
			// RTMP always reports timeOverride, which stays -1 until setAudioTime or setVideoTime
			// supplies a time; RTSP prefers timeOverride and falls back to the source time; types
			// 9, 10 and TSFILE use the source time directly.
			if((tp = source.getType()) == Source.RTMP) return timeOverride;
			if(tp == Source.RTSP) 
				return timeOverride >= 0? timeOverride : source.getSourceTime();
			if(tp == 10 || tp == 9 || tp == Source.TSFILE)
				return source.getSourceTime();
		}
			
		return super.getTime();
	}

	@Override
	public void setTimeValue(int time) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A seek to 0, or any seek without a source, goes straight to the native graph.
		if(source == null || time == 0) {
			super.setTimeValue(time);
			return;
		}
		if(source instanceof AsyncSource) {
			// For an AsyncSource whose first filter has subtype 21, the rate is set to 0 during
			// the seek and to 1 afterwards.
			boolean rewn = source.getSourceFilters()[0].getMediaType().getSubType() == 21;
			if(rewn) super.setRate(0f);
			super.setTimeValue(time);
			if(rewn) super.setRate(1f);
			return;
		} 	
		// Other sources seek themselves, and the native graph time is not set here.
		if(!source.canSeek()) throw new DSJException("Source - can't seek", DSJException.E_UNSUPPORTED);
		source.getSourceTime();
		source.setSourceTime(time);
	}

	/**
	 * sets rate of the graph, 1.0 is normal speed.
	 * The rate is also passed on to the source once source rate sync is on.
	 * 
	 * @param rate     playback rate
	 */
	@Override
	public void setRate(float rate)	throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The source follows rate changes only once sourceRateSync is on, which bufferFilled sets
		// after a complete buffering pass.
		if(source != null) if(sourceRateSync) source.setSourceRate(rate);
		super.setRate(rate);
	}
	
	/**
	 * use this method to bypass source synchronization if SourceRateSync
	 * has been activated on a Source.
	 * 
	 * @param rate     playback rate
	 */
	public void setGraphRate(float rate) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		super.setRate(rate);
	}
	
	/**
	 * a graph may request PROGRESS events from the underlying filters.
	 * Only has an effect if a filter parameter asked for it.
	 */
	public void requestProgress() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(!needsProgress) return;
 		// Selector 0 with value 1 turns progress on at the native side.
 		nativeSetParameter(handle, 0, 0, 1);
	}
	
	/**
	 * add source filter for a file
	 * @return DSFilter object that can be interacted with
	 */
	public DSFilter addFileSourceFilter(String name){
		long filter = nativeAddFileSourceFilter(handle, name);
		
		// A positive native value is the filter pointer; any other value becomes the exception's
		// error code, narrowed to int.
		if(filter > 0) {
			DSFilter dsf = new DSFilter(this, name);
			dsf.filterPointer = filter;
			trackFilter(dsf);
			return dsf;
		}
		
		throw new DSJException("no filter found for file " + filter, (int)filter);
	}
	
	/**
	 * insert java video source 
	 * 
	 * @param width    video width
	 * @param height   video height
	 * @param framerate
	 * @param pixf     pixelformat
	 */
	public JavaSourceFilter insertJavaSourceFilter(int width, int height, float framerate, int pixf) throws IllegalArgumentException {
		videoSourceFilter = null;
		
		// Formats below 256 get bit 256 added when the "JSource_bitdepth" preference reads 32, so
		// pixf 3 becomes 259; a missing or unparsable preference keeps 24 bits.
		if(pixf < 256) {
			int bits = 24;
			try {
				bits = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth")).intValue();
			} catch(Exception e) { }
			if(bits == 32) pixf |= 256;
		}
		
		int code;
		// A positive code identifies the new filter; its NIO buffer is registered natively and the
		// returned pointer stored, so data written to the buffer reaches the graph.
		if ((code = addJavaSourceFilter(handle, width, height, framerate, pixf)) > 0) {
			videoSourceFilter = new JavaSourceFilter(handle, 0, code);
			videoSourceFilter.configureVideo(width, height, framerate, pixf);
			
			ByteBuffer buf = videoSourceFilter.getByteBuffer();
			long pointer = setSourceNIOBuffer(handle, 0, code, buf);
			videoSourceFilter.setNativePointer(pointer);
			return videoSourceFilter;
		}
		
		throw new IllegalArgumentException("Filter not installed");
	}

	/**
	 * inserts a java audio source.
	 * Sample rates up to 48 are taken as kHz.
	 * 
	 * @param dsfi         renderer info, null for no rendering
	 */
	public JavaSourceFilter insertJavaAudioSource(int bits, int channels, float samplerate, int rendererType, DSFilterInfo dsfi, String mediaFile) throws DSJException{
		// Rates above 48000 are rejected, and rates up to 48 are scaled, so 44.1 becomes 44100.
		if(samplerate > 48000f) throw new DSJException("dsj_JavaAudioSource, invalid sampleRate", DSJException.E_INVALID_RATE);
		if(samplerate <= 48f) samplerate *= 1000f;
		
		audioSourceFilter	= null;
		if(dsfi == null) dsfi = DSFilterInfo.doNotRender();
	
		int buffer = 22050;
		// The buffer is 22050 below 32000 Hz; from 32000 Hz up it is the rate divided by bytes per
		// sample, so 44100 Hz at 16 bits gives 44100 / 2 = 22050.
		if(samplerate >= 32000) buffer = (int)(samplerate / (bits / 8));
		
		int code;
		if((code = addJavaAudioSourceFilter(handle, bits, channels, samplerate, buffer, rendererType, dsfi, mediaFile)) > 0) {
			audioSourceFilter = new JavaSourceFilter(handle, 1, code);
			audioSourceFilter.configureAudio(buffer, bits, channels, samplerate);
			return audioSourceFilter;
		}

		throw new DSJException("Filter not available", DSJException.E_FILTER_NOT_FOUND);
	}

	public CompressedJavaSource insertCompressedSourceFilter(int cFlags, DSMediaType mediaType, Source source) throws DSJException {
		boolean insertForVideo = false;
		// A null pending list together with an existing jSrc means activate has already run, so
		// this is a late insert handled at the end.
		if(pendingCompressedSources == null) {
			pendingCompressedSources = new Vector();
			if(jSrc != null) insertForVideo = true;
		}
		int code;
		int[] decoder;
		
		// Only the low byte of cFlags is passed as maxch; error codes below -100 are reported as
		// hex HRESULTs, others in decimal.
		if((code = nativeInsertCompressedSource(handle, decoder = mediaType.toIntArray(), mediaType.getFormatBlock(), cFlags & 0xFF)) < 0)
			throw new DSJException("CompressedSrc - filter creation failed: " + 
				(code < -100 ? DSJException.hresultToHexString(code) : String.valueOf(code))
				, code);
		
		CompressedJavaSource jcs = new CompressedJavaSource(source, handle, decoder[11], cFlags, mediaType);
		// The source is queued before its buffer is set up, so a setup failure leaves it in the
		// pending list.
		pendingCompressedSources.add(jcs);
		long code2;
		if((code2 = setCompressedSourceBuffer(handle, decoder[0], decoder[11],
				jcs.getBuffer())) < 0) 
			throw new DSJException("CompressedSrc - filter setup failed: " + DSJException.hresultToHexString((int)code2)
				, (int)code2);
		
		boolean graphFormat;
		// Any of bits 56 to 59 set in the native result signals graph format; those bits are
		// removed, and the low 56 bits are kept as the filter pointer.
		if(graphFormat = (code2 & 0xF00000000000000L) != 0) code2 &= 0xFFFFFFFFFFFFFFL;
		
		jcs.filterPointer = code2;
		jcs.setGraph(this);
		// In graph format the source is rendered natively by major and subtype, and a failure
		// disposes the whole graph; the source listens for property changes in both cases.
		if(graphFormat) {
			addPropertyChangeListener(jcs);
			if((code = nativeRenderSource(handle, mediaType.getMajorType(), mediaType.getSubType())) < 0) {
				dispose();
				throw new DSJException("Render AsyncSource failed: " + DSJException.hresultToHexString(code)
					, code);
			}
		} else addPropertyChangeListener(jcs);
		
		// The last inserted source becomes the graph's source, used for time, duration and rate
		// handling.
		this.source = source; 

		// On a late insert, the former first source is put ahead of the new one, jSrc is rebuilt
		// from the two, and the new source starts at full volume; errors here are only logged.
		if(insertForVideo) {
			try {
				pendingCompressedSources.insertElementAt(jSrc[0], 0);
				jSrc = new CompressedJavaSource[pendingCompressedSources.size()];
				pendingCompressedSources.copyInto(jSrc);
				pendingCompressedSources.removeAllElements();
				pendingCompressedSources = null;
				jcs.start();
				setVolume(1f);
			} catch(Exception e) { DSJUtils.logln("late add: " +e.toString());}	
		}		
		return jcs;
	}
	
	@Override
	final boolean isRateSupported() {
		if(jSrc != null) {
			// With compressed sources, rate changes are allowed for pull and async transports;
			// other transports allow them only while buffering is suspended.
			if(source.getTransport() == Source.PULL || source.getTransport() == Source.ASYNC)
				return true;
			return isBufferingSuspended();
		}
		return true;
	}
	
	final Source getSource() { return source; }
	final JavaSourceFilter getJavaSource(int kind) { return kind == 0 ? videoSourceFilter : audioSourceFilter; }
	final void setVideoRenderer(DSFilter f) { renderRequested = f != null; }
	final void setBuffering(boolean b) { buffered = !b; }
	/**
	 * Converts a fill fraction to a percentage, so 0.42 becomes 42.
	 */
	final void setBufferFill(float fill) { lastProgress = (int)(fill * 100); }
	
	/**
	 * An audio time sets both seekTarget and timeOverride; from then on, video times no longer
	 * change timeOverride.
	 */
	final void setAudioTime(int st){ seekTarget = timeOverride = st; }
	final int getVideoTime() { return streamTime; }
	final void setVideoTime(int st){ 
		streamTime = st;
		if(seekTarget < 0) timeOverride = st; 
	}
	final int getAudioTime() { return seekTarget; }

	/**
	 * Returns the first compressed source of the given major type; it returns null when none
	 * matches, including while jSrc is still null, because the exception is caught.
	 */
	private CompressedJavaSource getCompressedSource(int type) {
		try {
			for(int i=0; i < jSrc.length; i++) {
				if(jSrc[i].getMediaType().getMajorType() == type) return jSrc[i];
			}
			return null;
		} catch(Exception e) { return null; }
	}
	
	/**
	 * Flushes every compressed source; a volume above 0.3 is muted and restored after 1500 ms by a
	 * VolumeTask, or at once if scheduling fails, and the result is always 0.
	 */
	final int handleNioError(int t){
		for(int i=0; i < jSrc.length; i++)
			jSrc[i].flush();
		float v = getVolume();
		
		if(v <= .3f) return 0;
		setVolume(0f);
		
		/* restore the volume after 1.5 seconds */
		try { DSEnvironment.schedule(new VolumeTask(v), 1500, -1); }
		catch(Exception e) { setVolume(v); }
		return 0;
	}
	
	final boolean isBufferingSuspended(){
		if(!getActive()) return false;
		// Once finished is set, buffering counts as suspended whatever buffered holds.
		if(finished) return true;
		
		return buffered;
	}
	
	final boolean isUnderrunCheckDisabled() { return finished; }
	
	final void bufferUnderrun(){	
		if(jSrc == null) return;
		
		try {
			int total = 0;		
			// Each fill is capped at 100 before averaging, so 80 and 150 give (80 + 100) / 2 = 90;
			// an event is sent only when the value changes.
			for(int i=0; i < jSrc.length; i++) total += Math.min(100, jSrc[i].getBufferPercent());
			int prg = total / jSrc.length;
			
			if(prg != lastProgress && prg <= 100){
				dispatchEvent(prg, BUFFERING, SWING);
				lastProgress = prg;
			}
		} catch(NullPointerException e) { }
	}
	
	final void flushGraph(boolean mt_driven){
		if(!getActive()) return;
 		// Unless mt_driven is set, a finished stream or one in its last tenth is not flushed; with
 		// a duration of 60000, any time above 54000 skips the flush.
 		if(!mt_driven) if(finished || (getDuration() > 0 && getTime() > getDuration() - getDuration()/10))
			 return;
		
		// Only a buffered graph flushes, so a second flush before refilling sends no further
		// event.
		if(!buffered) return;
		
	 	buffered = false;
	 	primed = false;
 	 	dispatchEvent(-1, BUFFERING, SWING);
 	 	
 		try {
 			// The volume is muted, and unless mt_driven the rate drops to 0, which bufferFilled
 			// later raises back to 1.
 			muteVolume(0f);
 		} catch(DSJException de) { }
 		
	 	if(!mt_driven) setRate(0f);
	}
	
	final void bufferFilled(){
		if(!active || jSrc == null || buffered) return;	
 	
		for(int i=0; i < jSrc.length; i++){
	 		// Each source needs its minimum buffer time, or half of it once primed, for example
	 		// 4000 ms first and 2000 ms afterwards; the first source that falls short ends the
	 		// check with buffered false.
	 		buffered = jSrc[i].getBufferedTime() >= (jSrc[i].getSourceMinBufferTime() / (primed? 2 : 1));
	 	
	 		if(!buffered) return;
	 	}
	 	
	 	if(source != null) dispatchEvent(-1, BUFFER_COMPLETE, SWING);
	 	primed = true;
 	
	 	// A source of type 9 stops the graph once everything is buffered.
	 	if(source != null && source.getType() == 9) stop();
	 	
 		// Playback resumes at rate 1 only when the rate is 0, the state flushGraph leaves it in.
 		if(buffered && (super.getRate() == 0 )) {
	 		super.setRate(1f);
	 		if(source != null) dispatchEvent(Source.SS_RUNNING, SOURCE_STATE_CHANGED, SWING);
	 	}
 	
	 	boolean fss = false;
	 	for(int i=0; i < jSrc.length; i++)
	 		if(jSrc[i].isSeeking()) fss = true;
 				
 				// After a seek, each source finishes it; the type 0 source skips ahead and returns
 				// a time, logged as the first keyframe time, and the type 1 source is moved to
 				// that same time.
 				if(fss) {
 					for(int i=0; i < jSrc.length; i++)
 						jSrc[i].finishSeek();
 	
 					CompressedJavaSource src0 = getCompressedSource(0);
 					if(src0 != null)
 						try {
 							int sync;
 							if((sync = src0.skipToTime(-1)) > 0) {
 								if(getCompressedSource(1) != null) {
 									DSJUtils.logln(5, "after seek, 1st keyframe-time " + sync);
 									getCompressedSource(1).skipToTime(sync);
 								}
 							}
 						} catch(Exception e) { e.printStackTrace(); }
 				}
 	
 				for(int i=0; i < jSrc.length; i++)
 					jSrc[i].start();
 				// With a single source, seekTarget becomes -1, so video times drive timeOverride
 				// again.
 				if(jSrc.length < 2) seekTarget = -1;
 				
 				// From here on, setRate also passes rates on to the source.
 				sourceRateSync = true;	
	}
	
	/* handles notifications from the compressed sources */
	final void postFilterEvent(long param, int notification){
		switch(notification) {
		// -1 sets finished, 0 flushes, 1 checks whether all buffers are full, and 3 counts a
		// completed source; 2 and any other code do nothing.
		case -1:
 	 		finished = true;
 	 	 	return;
 	 	case 0:
 	 		flushGraph(false);
 	 		return;
 	 	case 1:
 	 		bufferFilled();
 	 		return;
 	 	case 2:
 	 		return;
 	 	case 3:
 	 		completedSources++;
 	 		// Once every source has completed the end event fires, a pending shutdown is cancelled and
 	 		// the count starts again; with several sources the first completion schedules a shutdown
 	 		// after 500 ms, and the next one cancels it.
 	 		if(completedSources == jSrc.length) {
 	 			if(shutdownTask != null) { shutdownTask.cancel(); shutdownTask = null; }
 	 			completedSources = 0;
 	 			dispatchEvent(-1, DONE, SWING);
 	 		}
 	 		else if(jSrc.length > 1 && !shutdownRequested)
 	 			if(shutdownTask != null) { shutdownTask.cancel(); shutdownTask = null; }
 	 			else { shutdownTask = new ShutdownTask();
 	 				DSEnvironment.schedule(shutdownTask, 500, -1); }
 	 		break;
 	 	default:
 	 		break;
 	 	}
	}
	
	/**
	 * Pending delayed shutdown; it is null when none is scheduled, and cleared when cancelled or
	 * when all sources complete.
	 */
	private ShutdownTask shutdownTask;

	final class ShutdownTask extends TimerTask {
		@Override
		public final void run(){
			DSJUtils.logln(6, "shutdown filter, task run");
 			// Shuts down every compressed source, sends DONE on the calling thread and sets
 			// shutdownRequested, so later single completions no longer schedule another shutdown.
 			for(int i=0; i < jSrc.length; i++) jSrc[i].shutDown(true);
 			dispatchEvent(-1, DONE, CALLER);
 			shutdownRequested = true;
		}
	}
	
	final class VolumeTask extends TimerTask {
		private float v;
		
		private VolumeTask(float volume) {
			v = volume;
		}
		
		@Override
		public final void run(){
			// Restores the volume that handleNioError saved before muting.
			setVolume(v);
		}
	}
	
	/**
	 * "LOAD" and "SAVE", in any case, open a blocking file dialog and return the chosen path, and
	 * a cancelled dialog throws; any other exception, such as a dialog that cannot be shown, is
	 * swallowed and processing continues with src unchanged.
	 */
	static String resolveFilePath(String sourceName, String src) {
		try {
			if(src.equalsIgnoreCase("LOAD")) {
				FileDialog fd = new FileDialog(new Frame(), "load source file", FileDialog.LOAD);
				// The FileDialog blocks until closed; if it is cancelled no file is set.
				fd.setVisible(true);
				if(fd.getFile() == null) throw new DSJException("no source file selected", DSJException.E_UNKNOWN);
				src = fd.getDirectory() + File.separator + fd.getFile();
				return src;
			} else if (src.equalsIgnoreCase("SAVE")) {
				FileDialog fd = new FileDialog(new Frame(), "set destination file", FileDialog.SAVE);
				fd.setVisible(true);
				if(fd.getFile() == null) throw new DSJException("no destination file selected", DSJException.E_UNKNOWN);
				src = fd.getDirectory() + File.separator + fd.getFile();
				return src;
			}
		} catch (DSJException e) {
			throw e;
		} catch (Exception e) {}
	
		// For a "File Writer" filter, missing parent directories of the target file are created
		// first.
		if(sourceName != null && sourceName.equalsIgnoreCase("File Writer")) {
			File f = new File(src);
			f = f.getAbsoluteFile();
			File parent;
			
			if (!(parent = new File(f.getParent())).exists()) {
				try {
					parent.mkdirs();
				} catch (Exception e) {
					throw new DSJException("FileWriter: parent directory could not be created",
						DSJException.E_UNKNOWN);
				}
			}	
		}
	 
		return src;
	}

	void closeSources(boolean dispose) {
 	 	// With dispose the video source is released, otherwise only its image is cleared; the
 	 	// audio source is cleared and the source closed either way.
 	 	if(videoSourceFilter != null) if(dispose) videoSourceFilter.release();
 		else videoSourceFilter.setJavaImage(null);
 	 	if(audioSourceFilter != null) audioSourceFilter.setJavaAudio(null);
	
 	 	if(source != null) source.closeSource( dispose );
	}
	
	@Override
	final void onDisposed(){
		// Compressed sources are released one by one, and a failing release does not stop the
		// rest.
		closeSources(true);
		if(jSrc != null) 
			for(int i=0; i < jSrc.length; i++)
				try { jSrc[i].release(); }
				catch(Exception e) { }
	}
	
	@Override
	final long getHandle() { return handle; }

	/**
	 * Native bridge; each call takes the instance handle obtained from initInstance.
	 */
	native int setupDSGraph(long instance, String filename, int mask);	
	native int initGraphBuilder(long instance, int mask);	
	native long nativeAddFileSourceFilter(long instance, String file);
	native boolean initXMLGraph(long instance);
	native int addJavaSourceFilter(long instance, int width, int height, float framerate, int format);
	native int addJavaAudioSourceFilter(long instance, int bits, int channels, float samplerate, int buffer, int renderType, DSFilterInfo dsfi, String mediaFile);
	native int setSourceGraphRenderFile(long instance, String file, DSFilterInfo dsfi, boolean audio);
	native int nativeInsertCompressedSource(long instance, int[] decoder, byte[] format, int maxch);
	native int nativeRenderSource(long instance, int majorType, int subType);
	native long setSourceNIOBuffer(long instance, int video, long address, ByteBuffer nioBuffer);
	native long setCompressedSourceBuffer(long instance, int type, long address, ByteBuffer nioBuffer);
	
	native int nioUpdate(long gStruct, int update, long address, int off, int len);
}
