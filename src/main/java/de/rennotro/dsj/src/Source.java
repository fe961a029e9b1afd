package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for pluggable stream sources. Subclasses override the
 * reading, seeking and graph building methods.
 */
public class Source {
	public static final int PUSH = 0x00;
	public static final int PULL = 0x02;
	public static final int ASYNC = 0x04;
	
	/**
	 * Equals -1 as an int.
	 */
	public static final int SS_EOS = 0xffffffff;
    public static final int SS_CONNECT = 0x01;
    public static final int SS_CONNECTED = 0x02;
    public static final int SS_TCP_ROLLOVER = 0x03;
    public static final int SS_STREAMS_READ = 0x05;
    public static final int SS_FORMAT_READ = 0x06;
    public static final int SS_SETUP = 0x07;
    public static final int SS_RUNNING = 0x08;
    public static final int SS_SEEKING = 0x0A;
    public static final int SS_DONE = 0x0B;
    
    public static final int UNKNOWN = 0x00;
    public static final int TSNET = 0x01;
    public static final int PSNET = 0x02;
    public static final int TSFILE = 0x03;
    public static final int MJPG = 0x04;
    public static final int RTSP = 0x05;
    public static final int RTMP = 0x06;
    public static final int JAS = 0x07;
    public static final int RTP = 0x08;
    
    private static int nextId = 0;
    final int id = nextId++;
    public static int TIMEOUT = 10000;
    
    String path, label = ""; // source path and label
	CompressedJavaSource cjs, filters[]; // source filter and chain of source filters
	DSGraph graph; // graph the source is attached to, if any
	WakeableThread streamReader; // stream reader thread, if any
	Timer timer; // runs scheduled tasks
    TimerTask timerTask;
    BitstreamParser streamParser, audioParser;
    PropertyChangeListener pcl; // receives source related events
    static String agentName = "";
	
	int sourceType, transport, duration = 0, numChannels = 0, flags;
	int bitrate, sourceTime = 0, frameCount,  errorCount, retryCount, 
	aSeqNumber, vSeqNumber, networkReadRate = -1, status;
	
	boolean deliver, readyToDeliver,  sourcePaused, buffering, closed, liveSource;
	int[] offsetTimes = new int[2];
	
	/**
	 * @return -
	 */
	public int getType() {
		return sourceType;
	}
	
	/**
	 * Creates a graph for this source. Returns null in this base class.
	 * 
	 * @param deviceIndex -
	 * @return -
	 */
	public DSGraph createGraph(int deviceIndex) {
		return null;
	}
	
	public DSGraph createGraph(int flags, DSFilterInfo videoFilter, DSFilterInfo audioFilter) {
		return null;
	}
	
	public DSMediaType[] getMediaTypes() {
		return null;
	}
	
	int queuedSampleCount() {
		return 0;
	}
	
	/** 
	 * Get channel count implied by source.
	 * 
	 * @return -
	 */
	public int getNumChannels() {
		return numChannels;
	}
	
	/**
	 * Create a source filter as part of this source. Returns null in this base class.
	 * 
	 * @param index position in source filter chain
	 * @param smt media type
	 * @return a source filter over a bit stream
	 */
	public CompressedJavaSource createSourceFilter(int index, DSMediaType smt) {
		return null;
	}
	
   	/**
     * Returns the duration of the underlying stream
     */
	public int getSourceDuration() {
		return this.duration;
	}
	
	/**
	 *  If the underlying stream supports random access, the current stream time is set to supplied value
	 * 
	 * @param millis position in milliseconds
	 */
	public void setSourceTime(int millis) {
		
	}
	
	/**
     * Returns the time of the underlying stream
     */
	public int getSourceTime() {
		return this.sourceTime;
	}
	
	/**
     * Checks whether the source has a known duration
     * @return -
     */
    public boolean canSeek() {
        // A duration of 0 or less means the source cannot seek, so subclasses that change the
        // duration also change this.
        return getSourceDuration() > 0;
    }
    
    /**
     * 
     * @return pull | push | async
     */
    public int getTransport() {
    	return transport;
    }
    
	/**
	 * Sets streaming rate. A rate of 0 marks the source as paused; the rate is passed on to the stream reader, if any.
	 * @param rate streaming rate
	 */
	public void setSourceRate(float rate) {
		// The paused flag is set even when there is no reader to signal.
		sourcePaused = rate == 0;
		if(streamReader == null) return;
		// Failures while signalling the reader are printed and not passed to the caller.
		try {
			streamReader.signal(rate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the source.
	 * @param closeStream whether to close the stream
	 */
	public void closeSource(boolean closeStream) {
		
	}
	
    void sendEvent(int code) {
		status = code;
		fireEvent(new Integer(code), 150);
	}
	
    final void reportError(int code, int bit) {
		// Only events posted with bit 150 or -150 update status; others leave the last recorded
		// code in place.
		if(Math.abs(bit) == 150) status = code;
		fireEvent(new Integer(code), bit);
	}
	
	/**
	 * Routes an event to the listener. A negative bit gives code 0 and any other gives 2, except
	 * that bit 12 (of either sign) forces code 1; the event carries the path as property name, obj
	 * as old value and the absolute bit as new value.
	 */
	final void fireEvent(Object obj, int bit) {
    	if(pcl == null) return; // do nothing, if nobody listens
    	
    	int code = bit < 0 ? 0 : 2;
	    bit = Math.abs(bit);
	    if(bit == 12) code = 1;
	  	PropertyChangeEvent evt = new PropertyChangeEvent(this, path, obj, new Integer(bit));
	  	evt.setPropagationId(this.toString());
	  	// Without a graph the listener is called directly on this thread; otherwise delivery goes
	  	// through the graph with the computed code.
	  	if(graph == null) pcl.propertyChange(evt); 
	  	else {
	  		try {
	  			graph.setEvent(evt, code);
	  		} catch (Exception e) {
	  			e.printStackTrace();
	  		}
	  	}
	}
    
	/**
	 * Reports a channel failure: logs the message and posts an event.
	 * @param filterIndex -
     * @param renderer -
	 * @param e -
	 */
	public void notifyChannelFailure(int filterIndex, int renderer, int code, String e) {
		DSJUtils.logln(-1, e);
		// Bit 12 makes fireEvent use code 1, and status keeps its previous value.
		reportError(-10, 12);
	}
	
	/*
	 * Returns the number of available bytes / items that can be read from logical stream without blocking.
	 * @return
	 */
	public int getAvailable() { return 0; }
	
	/*
	 * Reads from the underlying bit stream.
	 * @return null if stream is not available.
	 */
	public byte[] read() {
		return null;
		
	}
    
    /** 
     * Returns requested items from logical stream.
     * @param len -
     * @return null in this base class
     */
    public byte[] syncRead(int len) {
    	return null;
    }
    
    /** 
     * Returns requested items from logical stream.
     * @param len -
     * @return null in this base class
     */
    public byte[] asyncRead(int len) {
    	return null;
    }
    
    /**
     * Seeks the stream. Returns false in this base class.
     * 
     * @param rate -
     */
    public boolean streamSeek(int rate) {
    	return false;
    }
    
    /**
     * The minimum amount of stream to be buffered until playback starts.
     * @return -
     */
    public int getMinBufferTime() {
    	return 0;
    }
    
	
	/**
	 * Configures java source filters in demuxing mode.
	 * 
	 * @param graph native handle
	 * @param format the media type whose format block is passed on
	 */
	final void configureDemux(long graph, DSMediaType format) {
    	// format must be non-null; only its format block reaches native code.
    	nativeConfigureDemux(graph, format.getFormatBlock());
    }
	
	native int nativeConfigureDemux(long graph, byte[] format);
	
	/**
	 * Get attached source filters.
	 * 
	 * @return -
	 */
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}
	
	public CompressedJavaSource getSourceFilter(int majorType) {
		for(int i = 0; filters != null && i < filters.length; i++)
			if(filters[i] != null && filters[i].getMediaType().getMajorType() == majorType) return filters[i];
		return null;
	}
	
	public int getID() { return id; }
	public String getPath() { return path; }
	public DSGraph getGraph() { return graph; }
	public boolean isLive() { return liveSource; }
	public int getSourceFlags() { return flags; }
	public int getOffsetTime(int majorType) { return offsetTimes[majorType]; }
	public void setOffsetTime(DSMediaType type, int millis) { offsetTimes[type.getMajorType()] = millis; }
	public int queryParameter_int(int par) { return -1; }
	
	/*
	 * For streaming sources, check whether all source filters have buffered at least the minimum buffer time.
	 * @return
	 */
    public boolean getBuffered() {
    	if(getMinBufferTime() <= 0) return true;
    	
    	boolean ret = true;
    	// Returns false at the first filter below the minimum; null entries in the array are
    	// skipped by the catch.
    	for(int i = 0; i < getSourceFilters().length; i++) {
			try {
				if(getSourceFilters()[i].getBufferedTime() < getMinBufferTime())
					return false;
			} catch (NullPointerException npe) {}
		}
    	return ret;
    }
    
    /**
     * 
     * Utility method to extract URL protocol, address port or file name.

     * @param path - the URl path to test
     * @param slot -
     * @param defVal -
     * @return -
     */
	final String getPathElement(String path, int slot, String defVal) {
		// Slots outside 0 to 3 return "?".
		String retVal =  "?";
		int startIndex = path.indexOf("//")+2;
		switch(slot) {
			case 0: // return protocol
				retVal = path.substring(0, startIndex);
			break;
			case 1: // return address
				try {
					int endIndex = path.indexOf(":", startIndex); // look for port
					int slashIndex = path.indexOf("/", startIndex);
					if(endIndex < 0 || (slashIndex >= 0 && slashIndex < endIndex)) {
						// If neither ":" nor "/" follows the host, endIndex stays -1, substring
						// throws and defVal is returned.
						endIndex = slashIndex; // else, look for beginning file name
					}
					retVal = path.substring(startIndex, endIndex);
					
					retVal = resolveLocalHost(retVal);
					
				} catch(Exception e) {
					retVal = defVal;
				};
			break;
			case 2: // return port
				try {
					int endIndex = path.indexOf(":", startIndex); // look for port
					if(endIndex < 0) {
						retVal = defVal;
					} else {
						// A port with no "/" after it makes the end index -1, so defVal is
						// returned.
						retVal = path.substring(path.indexOf(":", startIndex)+1, path.indexOf("/", startIndex));
					}
				} catch(Exception e) {
					retVal = defVal;
				};
			break;
			case 3: // return file name
				try {
					retVal = path.substring(path.lastIndexOf("/")+1);
				} catch(Exception e) {
					retVal = defVal;
				};
			break;
		}
		return retVal;
	}
	
	private static String resolveLocalHost(String retVal) {
		// Case-insensitive substring match, so any host text containing either string is replaced;
		// if the lookup fails the text is returned unchanged.
		if(retVal.toLowerCase().indexOf("localhost") >= 0 || retVal.toLowerCase().indexOf("127.0.0.1") >= 0) {
			try {
				retVal = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {};
		}
		return retVal;
	}
	
	static boolean isVideoStreamType(int code) {
		// Codes 1 and 2 count as video and 3 and 4 as audio; 0 is neither.
		if(code >= 0xe0 && code <= 0xef
			|| code == 0x10 || code == 0x1b || code == 0x68
			|| code > 0 && code <= 0x02) return true;
			return false;
	}
	
	static boolean isAudioStreamType(int code) {
		if(code >= 0xc0 && code <= 0xdf
		|| code == 0x81 ||  code == 0x83 || code == 0x06 || code == 0x0f
		|| code > 0x02 && code <= 0x04) return true;
		return false;
	}
	
	/**
	 *  Schedules a timertask, at a fixed rate if interval is positive.
	 */
	final void scheduleTask(TimerTask timerTask, int startTime, int interval) {
		// The timer is created on first use and then shared by all tasks of this source.
		if(timer == null) timer = new Timer();
        // Negative start times are clamped only for fixed-rate tasks; Timer.schedule throws
        // IllegalArgumentException on a negative delay.
        if(interval > 0) timer.scheduleAtFixedRate(timerTask, startTime >= 0 ? startTime : 0, interval);
        else timer.schedule(timerTask, startTime);
	}
	
	/**
     * Timer task that marks the source as ready to deliver again.
     */
	final class ResumeTask extends TimerTask {
		public final void run() {
			readyToDeliver = true;
		}
	}
}
