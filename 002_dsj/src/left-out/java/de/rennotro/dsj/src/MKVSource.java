/*
 * Opens a Matroska or WebM stream from an http or file URL and starts a BlockReader thread that
 * walks the top-level EBML elements in read order. Track entries become DSMediaType descriptions,
 * and block data becomes timed JSampleBuffer samples for the video and audio source filters of a
 * DSGraph. Each parsed track starts a thread that calls createSourceFilter, while createGraph
 * polls shared fields (tracksReady, sourceCount, the sample counts, sourceReady) until the reader
 * has produced enough to finish the graph. Samples read before all expected filters exist wait in
 * pendingSamples and are flushed in order. For files with parsed cues, seeking runs as a SeekTask
 * that waits for the reader to leave a cluster and then repositions the file at a cue.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSConstants;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

/**
 * MKVSource  reads data from Matroska / WebM streams.
 */
public class MKVSource extends NetworkSource {
	/**
	 * Queue for samples created while sourceCount is still below expectedStreams;
	 * flushPendingSamples drains it front to back before the next direct put, so queued samples
	 * reach the filters first.
	 */
	private Vector pendingSamples = new Vector();
	/**
	 * Default User-Agent header; the http branch of the constructor replaces it when agentName is
	 * non-empty.
	 */
	private String userAgent = "dsj_MKVSource ("+ DSEnvironment.getJarVersion() + ")";
	private static final  byte[] ebmlId = {(byte)0x1A, (byte)0x45, (byte)0xDF, (byte)0xA3};
	private static final  byte[] segmentId = {(byte)0x18, (byte)0x53, (byte)0x80, (byte)0x67};
	private static final  byte[] seekHeadId = {(byte)0x11, (byte)0x4D, (byte)0x9B, (byte)0x74};
	private static final  byte[] infoId = {(byte)0x15, (byte)0x49, (byte)0xA9, (byte)0x66};
	private static final  byte[] clusterId = {(byte)0x1F, (byte)0x43, (byte)0xB6, (byte)0x75}; 
	private static final  byte[] tracksId = {(byte)0x16, (byte)0x54, (byte)0xAE, (byte)0x6B};
	private static final  byte[] cuesId = {(byte)0x1C, (byte)0x53, (byte)0xBB, (byte)0x6B};
	private static final  byte[] attachmentsId = {(byte)0x19, (byte)0x41, (byte)0xA4, (byte)0x69};
	private static final  byte[] chaptersId = {(byte)0x10, (byte)0x43, (byte)0xA7, (byte)0x70};
	private static final  byte[] tagsId = {(byte)0x12, (byte)0x54, (byte)0xC3, (byte)0x67};
	/**
	 * readElementId uses only the length of this table and asks streamParser for header type i at
	 * each index, so the index order here matches the section numbers 0 to 9 handled in
	 * BlockReader.run.
	 */
	private static final byte[][] elementIds = {ebmlId, segmentId, seekHeadId, infoId, clusterId, tracksId, cuesId, attachmentsId, chaptersId, tagsId}; 
	/**
	 * Shared scratch buffer for every element read; readBuffer can replace it with a larger array,
	 * so code must read the field again after a read rather than keep an older reference.
	 */
	private byte[] buffer = new byte[65536];
	/**
	 * readCluster compares against these bytes when a byte of 0x1F appears inside a cluster, to
	 * confirm that a new cluster begins there.
	 */
	private byte[] clusterIdBytes = {(byte)0x1F, (byte)0x43, (byte)0xB6, (byte)0x75};
	/**
	 * The two codec-private arrays are filled by parseTrack only in one case and are then passed
	 * to every sample of their track; subtitleData holds a copy of the last subtitle frame sent.
	 */
	private byte[] videoCodecPrivate, audioCodecPrivate, subtitleData;
	/**
	 * Only column 0 is written: it records subtitle track ids, at most 16 of them.
	 */
	private int[][] trackTable = new int[16][4];
	/**
	 * Text and attachment entries collected while parsing, sent once through sendBuffers by
	 * createGraph; headerCount counts the used slots.
	 */
	private byte[][] headerEntries = new byte[16][];
	private BlockReader reader;

	/**
	 * Static, so it is shared by all instances; the constructor sets 500 ms for http and 50 ms for
	 * files unless setMinBufferTime has been called first.
	 */
	private static int minBufferTime = 0;	
	/**
	 * clusterTime, timeBase and lastClusterTime together rebase negative cluster times in
	 * readCluster; videoTime and audioTime keep the last output times, and timeOffset is added to
	 * every sample time after a file seek.
	 */
	private int debugLevel, expectedStreams, lastReadResult, clusterTime, timeBase, lastClusterTime,
			videoTime, audioTime, timeOffset, audioTrackId, videoTrackId, 
			videoSampleCount, audioSampleCount, videoPutCount, audioPutCount, 
		    subtitleTrackCount, headerCount; 
	/**
	 * -1 means not yet seen: firstClusterTime is taken from the first cluster, and subtitleTrackId
	 * is only set once parseTrack selects a subtitle track.
	 */
	private int firstClusterTime = -1, subtitleTrackId = -1;
	/**
	 * segmentOffset is the file position just after the segment size field; seek-head positions
	 * and cue positions are relative to it. The other two are file positions used to resume
	 * sequential reading after index lookups.
	 */
	private int segmentOffset = -1, clusterFilePosition = -1, seekHeadPosition = -1;

	private DSMediaType videoType, audioType;
	private DSGraph graph;

	/**
	 * These flags are written by the reader thread and read by createGraph, SeekTask and the
	 * filter-creating threads without locking.
	 */
	private boolean running, fileSource, sourceReady, negativeTimes, indexPending, inCluster;
		
	/**
	 * Set by setMinBufferTime so constructors keep the value chosen by the caller.
	 */
	private static boolean minBufferSet;
	
    private HttpURLConnection connection;
    private InputStream input;
    private RandomAccessFile file;
    private URL url;
	private FileOutputStream recordStream;

    /**
     * Both stay null until the first seek head or cue element is parsed; canSeek requires cues to
     * be non-null.
     */
    private Vector seekEntries, cues;
		

	/**
	 * Constructor. Establishes a connection to the source stream.<br>
	 * 
	 * @param url The URL for the stream.
	 * @param flags bit-field, options for the created media source:<br>
	 *  0x2000 sync play, 0x100 (http only) records the incoming stream to a file
	 * @param pcl Implementation of PropertyChangeListener to receive status messages.
	 * 
	 *  @throws A DSJException is thrown, if the URL given doesn't point to a supported stream.
	 */
	public MKVSource(final URL url, int flags, PropertyChangeListener pcl) throws Exception {
		// Any failure before the reader thread starts is thrown to the caller; after that, errors
		// are reported through errorText and messages.
		int serverCode;
        this.pcl = pcl;
		this.url = url;
		path = url.toString();
		priority = 15;
		debugLevel = DSEnvironment.getDebugLevel();
		DSJUtils.logln(2, "opening: " +url);
		
		timeout = TIMEOUT;
		this.flags = flags;
		streamParser = BitstreamParser.createForType(13);
		
		// Flag bit 0x2000 selects low-latency (sync) play.
		lowLatency = (this.flags&0x2000) != 0;
		url.getQuery();
	    if(url.getProtocol().equalsIgnoreCase("http")) {
	    	// For http sources, started doubles as the recording switch taken from flag bit 0x100.
	    	started = (this.flags&0x100) != 0;
	    	sendEvent(1);
	    	
	    	if(!minBufferSet) minBufferTime = 500;
	    	connection = openConnection(this.url);
	    	if(agentName.length() > 0) userAgent = agentName+" (dsj_MKVSource "+DSEnvironment.getJarVersion()+")"; 
	    	connection.setRequestProperty("User-Agent", userAgent);
	    	connection.setRequestProperty("Connection", "Keep-Alive");
	        // getInputStream sends the request; the response code is checked only afterwards, and
	        // any code other than 200 disconnects and throws.
	        input = connection.getInputStream();
	     	serverCode = connection.getResponseCode();
	     	  if(serverCode != 200) {
	     		  connection.disconnect();
			    	throw new DSJException("Http connection failure: "+serverCode+" "+connection.getResponseMessage(), 1);
	     	  }
	    	// Header index 0 is the status line, whose key is null, so the p > 0 tests keep it out
	    	// of the Server and Content-Type checks; errors while reading headers are ignored
	    	// because this only fills serverInfo.
	    	try {
		     	Map info = connection.getHeaderFields();
		    	String mime = "";
		    	for(int p=0; p<info.size(); p++) {
		    		DSJUtils.logln(3, connection.getHeaderFieldKey(p)+ ": " + connection.getHeaderField(p));
		    		if(p > 0 && connection.getHeaderFieldKey(p).indexOf("Server") != -1) serverInfo = connection.getHeaderField(p);
		    		else if(p > 0 && connection.getHeaderFieldKey(p).indexOf("Content-Type") != -1)  mime = ", MIME: "+connection.getHeaderField(p);
		    	}
		    	if(serverInfo != null && serverInfo.length() > 0 && mime.length() > 0) serverInfo += mime;
	    	} catch(Exception e) {}
	    	// The http reader pulls from the connection stream.
	    	reader = new  BlockReader(input);
 
	    } else if(url.getProtocol().equalsIgnoreCase("file")) {
	    	fileSource = true;
	    	file = new RandomAccessFile(url.getHost()+":/"+url.getPath(), "r");
	    	if(!minBufferSet) minBufferTime = 50;
	    	// File sources pass no stream; readBuffer reads from the RandomAccessFile whenever
	    	// fileSource is set.
	    	reader = new  BlockReader(null);
	    } else throw new DSJException("MKVSource, unsupported protocol: "+url.getProtocol(), -4);
	    
	   	// The recording file sits next to the URL path with "_rec" before the extension, e.g.
	   	// "/x/clip.mkv" gives "x/clip_rec.mkv"; any failure here leaves recordStream null, and
	   	// readBuffer then skips writing.
	   	if(started) {
    		try {
    		   	String fName = url.getPath().substring(1, url.getPath().lastIndexOf("."));
    		   	String ext = url.getPath().substring(url.getPath().lastIndexOf("."));
    		   	DSJUtils.logln(3, "recording to "+ fName+"_rec"+ext);
    		   	recordStream = new FileOutputStream(fName+"_rec"+ext);	
    		} catch(Exception e) {}
    	} 

 		// Parsing starts at once in its own thread, so tracks and samples may already be arriving
 		// before createGraph is called.
 		new Thread(reader).start(); 
	}
	
	/**
	 * Closes the network source.
	 * 
	 */
	@Override
public void closeSource(boolean ownerClosed) {
	// Clearing running ends the BlockReader loop; when the owner did not ask for the close,
	// nothing else is released.
	running = false;
	if(!ownerClosed) return;
	// File sources close the RandomAccessFile; other sources close the socket field of the base
	// class.
	try {
		if(fileSource) file.close();
		else socket.close();
	} catch(Exception e) {}
	// cues and seekEntries may still be null, so the NullPointerException from either is swallowed
	// on purpose.
	try {
		cues.removeAllElements();
	} catch(NullPointerException e) {}
	try {
		seekEntries.removeAllElements();
	} catch(NullPointerException e) {}
	try {
    	if(started) recordStream.close();
	} catch(Exception e) {}
	// The graph is disposed only when this source created it itself in createSourceFilter;
	// createGraph hands ownership to its caller by clearing ownsGraph.
	if(ownsGraph) try {
		graph.dispose();
	} catch(Exception e) {}
	ownsGraph = false;
	sendEvent(12);
}
  @Override
  public int getNumChannels() {
  	/* Number of channels on each end of stream.
  	 * MKVSource supports only a single input and output.
  	 * However, the actual stream may be multiplexed
  	 */
  	return 1; 
  }
  

  @Override
  public boolean canSeek() {
  	// Only file sources whose cue index has been parsed can seek, because SeekTask moves the file
  	// pointer to a cue position.
  	if(fileSource && cues != null) return true;
  	else return false;
  }

  /**
   * Being static, the value applies to all instances created afterwards, and minBufferSet keeps
   * constructors from overriding it.
   */
  public static void setMinBufferTime(int ms) {
  	minBufferSet = true;
  	minBufferTime = ms;
  }
  @Override
  public int getMinBufferTime() {
  	return minBufferTime;
  }
  
  /**
   * Seeks to a given time in a seekable source.
   * 
   * @param time: target time
   */
  @Override
  public void setSourceTime(int time) {
  	// A pending seek is cancelled before a new one is scheduled, so quick repeated calls within
  	// the 500 ms delay end with only the last target being used.
  	if(!canSeek()) return;
	if(seekTask != null) {
		seekTask.cancel();
		seekTask = null;
	}
	seekTask = new SeekTask(time);
	try {
		scheduleTask(seekTask, 500, -1);
	} catch(Exception e) {} 
  }
  
  /**
   * Query the current time within the stream in milliseconds.
   * 
   * @return current time
   */
 @Override
 public int getSourceTime() {
   	// Takes the largest time reported by the source filters; with an empty filters array the
   	// result is -1.
   	sourceTime = -1;
  	for(int f=0; f<filters.length; f++)  sourceTime = Math.max(sourceTime, filters[f].getTime());
  	return sourceTime;
  }
   
 /**
  *  Create new filter graph with (a default instance of) the source and decoders, renderers etc. as set. 
  *  
  * @return created DSGraph instance
  **/
  @Override
  public DSGraph createGraph(int renderer) {
  	// Adds no decoders.
  	return createGraph(renderer, null, null);
  }
  /**
   * Create new filter graph with (a default instance of) the source and decoders, renderers etc. as set. 
   * 
   * @param renderer Integer flag, identifying the output renderer instance. 
   * @param firstDec first decoder to add, null or "none" to skip 
   * @param secondDec second decoder to add, null or "none" to skip
   * @return created DSGraph instance
   * 
   * @throws DSJException thrown in case of internal errors.
   */
  @Override
  public DSGraph createGraph(int renderer, DSFilterInfo firstDec, DSFilterInfo secondDec) throws DSJException {	
	  	// Blocks until the reader has parsed the tracks element or has set an error text; the
	  	// error is then thrown as a DSJException.
	  	while(!tracksReady && (errorText == null || errorText.length() < 2)) try {
			  Thread.currentThread().sleep(100);
		} catch(Exception e) {}
	  	if(errorText != null && errorText.length() > 2) throw new DSJException(errorText, -952);
		// Reuses a graph that createSourceFilter may already have built; otherwise the renderer
		// flags are combined with 0x200.
		if(graph == null) graph = DSGraph.createFilterGraph(renderer | 0x200, pcl);
		// A decoder that cannot be added is reported through reportStatus and does not stop graph
		// creation.
		if(firstDec != null && (!firstDec.getName().equalsIgnoreCase("none"))) {
			try {
				graph.addFilterToGraph(firstDec);
			} catch(Exception e) {
				reportStatus(-12, 12);
			}
		}
		if(secondDec != null && (!secondDec.getName().equalsIgnoreCase("none"))) {
			try {
				graph.addFilterToGraph(secondDec);
			} catch(Exception e) {
				reportStatus(-12, 12);
			}
		}
		
		// first, general dependence on available buffer
		if(!fileSource)	while(elapsed < timeout && ((videoSampleCount < 0 ? 12 : videoSampleCount) + (audioSampleCount < 0 ? 12 : audioSampleCount)) < 25) {
			try {
				Thread.currentThread().sleep(100);
			} catch(Exception e) {}
			elapsed += 100;
		}
		// Waits until every track counted in expectedStreams has its filter; elapsed carries over
		// from the loop above, so both waits share one timeout budget, after which the graph
		// continues with fewer channels.
		while(expectedStreams <= 0 || sourceCount < expectedStreams) {
			try {
				Thread.currentThread().sleep(100);
				elapsed += 100;
					if(elapsed > timeout) {
						DSJUtils.logln(1, "MKVSource: only "+sourceCount+" of " + expectedStreams +" ch. built!");
						break;
					}
			} catch(Exception e) {}
		}

		// With no filter built the source is closed and creation fails.
		if(sourceCount == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("MKVSource could not resolve streams", -1);
		}				
		// Video, when present, is always at index 0, and audio follows it or takes index 0 when
		// there is no video.
		filters = new CompressedJavaSource[sourceCount];
		if(videoSource != null) filters[0] = videoSource;

		if(audioSource != null) filters[videoSource != null ? 1 : 0] = audioSource;
		// then potential dependence on first frames
		while(unknownDuration && !sourceReady)
			try {
	   			Thread.currentThread().sleep(20);
			} catch(Exception e) {}
		// The graph is completed and left stopped; event 4 signals that it is ready.
		graph.setupComplete();
		graph.stop();
		sendEvent(4);
		// Collected header entries are sent once, and headerCount is reset so they are not sent
		// again.
		if(headerCount > 0) try {
				byte[][] hdrs = new byte[headerCount][];
				for(int hC=0; hC<headerCount; hC++) hdrs[hC] = headerEntries[hC];
			sendBuffers(hdrs, 151);
			headerCount = 0;
		} catch(Exception e) {e.printStackTrace();}
		// Ownership passes to the caller, so closeSource will not dispose this graph.
		ownsGraph = false;
		return graph;
  }
  

 /**
   * Creates a filter implementing the CompressedJavaSource class and containing a specified media type.<br>
   * Creates a basic filter graph, if none has been set up within 4 seconds.
   * 
   *  @param  type A media type this source should accept.
   **/
 public synchronized CompressedJavaSource createSourceFilter(DSMediaType type) {
   	// Synchronized, so filter-creating threads started by parseTrack insert their filters one at a
   	// time.
   	if(state != 5) reportStatus(5, -150);

   	// Gives createGraph up to 4 seconds to create the graph; after that a bare graph is built with
   	// the same 0x200 flag (512) and this source owns it.
   	long start = System.currentTimeMillis();
   	while(graph == null && System.currentTimeMillis()-start < 4000) try {
   		Thread.currentThread().sleep(100);
   	} catch(Exception e) {}
   	if(graph == null) {
   		graph = DSGraph.createFilterGraph(512, null);
   		ownsGraph = true;
   	}
  	DSJUtils.logln(3, "creating source filter for: "+type.toString());
    CompressedJavaSource filter = graph.insertCompressedSourceFilter(2, type, this);
    // Major type 0 is video and 1 is audio; sourceCount rises for every filter, and parseBlockData
    // starts direct delivery once it reaches expectedStreams.
    if(type.getMajorType() == 0) videoSource = filter;
    else if(type.getMajorType() == 1) audioSource = filter; 
    sourceCount++;
    return filter;
  }
  
  
  @Override
  public CompressedJavaSource[] getSourceFilters() {
  	return filters; 
  }
  
  @Override
  public  DSMediaType[] getMediaTypes() {
  	// Either entry is null when the stream has no track of that kind.
  	return new  DSMediaType[] {videoType, audioType};
  }

/**
 * Runs one seek request; file sources jump to a cue, network sources can only move forward within
 * already buffered data.
 */
final class SeekTask extends TimerTask {
	private int targetTime;
	private MKVSource owner;
	private SeekTask(int time) {
		this.owner = MKVSource.this;
		targetTime =  time;
	}
	@Override
	public final void run() {
		try {
			// Setting seeking makes readCluster leave the current cluster and makes the reader
			// loop pause after its current element.
			owner.seeking = true;
			// Waits until readCluster has cleared inCluster, so the file pointer is not moved
			// while a cluster is half read.
			while(owner.inCluster) try {
				Thread.currentThread().sleep(10);
			} catch(Exception e) {}
			int time = targetTime;
			owner.graph.getTime();
			// Only reached for file sources, since canSeek gates scheduling, so file is open here.
			DSJUtils.logln(3, "current read position: "+owner.file.getFilePointer());
			owner.sendEvent(10);
	 		// For network sources bt becomes true when some filter has already buffered data past
	 		// the target time.
	 		boolean bt = owner.fileSource;
			if(!bt) for(int f=0; f<owner.filters.length; f++) if(owner.filters[f].getMaxBufferedTime() > time) {
	 			bt = true;
	 			break;
	 		}
			// Picks the first cue whose time is at or after the target, scanning in file order;
			// with cues at 0, 5000 and 10000 ms a target of 6000 goes to 10000, and a target past
			// the last cue cancels the seek.
			if(owner.fileSource) {
					Cue cue = null;
					if(owner.cues != null) {
						for(int i=0; i<owner.cues.size(); i++) {
							Cue tCue = (Cue)owner.cues.get(i);
							if(tCue.time >= time)  {
									cue = tCue;
									break;
								}
						}
					}
					if(cue == null) {
						owner.seeking = false;
						return;
					}
						DSJUtils.logln(3, "going to cue: "+cue.toString());
					// The graph is paused while the filters are flushed and the file is
					// repositioned.
					owner.graph.setGraphRate(0.0f);
					// timeOffset keeps output times running on from the current video time instead
					// of jumping; with videoTime 12000 and a cue at 30000, setting
					// firstClusterTime to the cue time makes the first new sample come out near
					// 12000.
					owner.timeOffset = owner.videoTime;
					for(int f=0; f<owner.filters.length; f++) owner.filters[f].flush();
					// Cue positions are relative to the segment start, hence the added
					// segmentOffset.
					owner.file.seek(owner.segmentOffset+cue.filePos);
					// Clearing seeking lets the reader, waiting in its loop, continue from the new
					// position.
					owner.seeking = false;
					owner.firstClusterTime = cue.time;
					try {
						Thread.currentThread().sleep(100);
					} catch(Exception e) {}
					owner.graph.setGraphRate(1.0f);
			} else {
	 			// A network stream cannot be repositioned, so only a forward target that is
	 			// already buffered is served by flushing each filter up to that time and
	 			// restarting it.
	 			if(time > owner.graph.getTime() && bt) {
	 				owner.seeking = true;
	 				for(int f=0; f<owner.filters.length; f++) owner.filters[f].flushBuffers(time, false);
	 				for(int f=0; f<owner.filters.length; f++) owner.filters[f].start();
	 				owner.seeking = false;
					owner.graph.setGraphRate(1.0f);
	 			} else {
	 				try {
	 					Thread.currentThread().sleep(500);
	 				} catch(Exception e) {}
	 			}
			}
		} catch(Exception e) {
			// Any failure is reported as a message with code 32 rather than thrown, because this
			// runs on a timer thread.
			owner.sendMessage(new String[] {""+owner.getID(), "0", String.valueOf(32), "seek request error "+e.toString()}, 152);
		}
	} 
}

/**
 * One parsed cue point: time in stream units, track number, and cluster position relative to
 * segmentOffset.
 */
final class Cue {
	private int time, track, filePos;
	private Cue(int time, int track, int filePos) {
		this.time = time;
		this.track = track;
		this.filePos = filePos;
		DSJUtils.logln(7, toString());
	}
	@Override
	public final String toString() {
		return "Cue: "+time+", track "+track+", pos.:"+filePos;
	}
}

/**
 * One seek-head entry; parseSeekHead follows position, while id is only logged.
 */
final class SeekEntry {
	private byte[] id;
	private int position;
	private SeekEntry(byte[] id, int position) {
		this.id = id;
		this.position = position;
		DSJUtils.log(7, "SeekEntry: ");
		for(int i=0; i<id.length; i++) DSJUtils.log(7, DSJUtils.hex(id[i]));
		DSJUtils.logln(7, ", pos.:"+position);
	}
	
}
  
  /**
   * BlockReader handles incoming data.<br>
   */
  final class BlockReader extends ChannelReceiver {
	private InputStream source;
  	private boolean headerSeen, clusterSeen, mpeg4Flag;
  	/**
  	 * The 40 and 27 ms frame durations are used until two timestamps of a track have been seen;
  	 * pacing is the sleep basis used between frames of file sources.
  	 */
  	private int bytesRead, pacing = 10, blockTime, audioBlockTime, videoFrameDuration = 40, audioFrameDuration = 27, lastVideoTs, lastAudioTs;
  	/**
  	 * Holds the frame sizes of one laced block; grown when a block has more frames.
  	 */
  	private int[] blockSizes = new int[1];

	private BlockReader(InputStream source) {
		this.source = source;
		running = true;
	}
	@Override
	final void stop() {
		running = false;
	}
	
	@Override
	public final void run() {
		int sectionType;
		// Runs until a read hits end of stream or closeSource clears running.
		while(lastReadResult != -1 && running) try {
			// readElementId reads the first four bytes of the element into buffer and maps them to
			// a section number.
			if((sectionType = readElementId()) >= 0) {	
				switch(sectionType) {
					case 0:	// ebmlId section
							// Only a known doctype is accepted; any other one is reported and
							// closes the source, which also stops this loop.
							int headerSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, headerSize);
							headerSeen = true;
							DSJUtils.dump(7, "ebml", buffer, 0, headerSize);
							if(debugLevel > 3) streamParser.parseInt(0, buffer, 0, headerSize, -1);
							int docType = streamParser.parseInt(0, buffer, 0, headerSize, 15004);
							if(docType != DSJUtils.subTypeFromFCC("webm", true) &&
								docType != DSJUtils.subTypeFromFCC("weba", true) && 
								docType != 1700949367 && 
								docType != 1869840243
							) {
								errorText = "Unsupported doctype: "+DSJUtils.hex(streamParser.parseInt(0, buffer, 0, headerSize, 15004));
								sendMessage(new String[] {""+getID(), "-1", "-4", errorText}, 152);
								closeSource(true);
							}
							break;
					// The segment body is not skipped: only its start position is recorded, and
					// its children are then read as the next elements of this loop.
					case 1: int segmentSize = readElementSize();
							DSJUtils.logln(7, "found segment, length "+segmentSize);
							if(fileSource && segmentOffset < 0) {
								// The file pointer now sits just after the segment size field,
								// which is the base for seek and cue positions.
								segmentOffset = (int)file.getFilePointer();
								DSJUtils.logln(7, "levelOneOffset "+segmentOffset);
							}
							break;
					case 2: int seekHeadSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, seekHeadSize);
							DSJUtils.logln(7, "seekHead, size "+seekHeadSize);
							// indexPending marks that index data was read before any cluster; the
							// end-of-data branch then rewinds the file to resume normal reading.
							indexPending = true;
							// Only the first seek head is parsed here; parseSeekHead itself
							// follows further seek heads.
							if(seekEntries == null) try {
								parseSeekHead(buffer, 0, seekHeadSize, true);
							} catch(Exception e) {}
							break;
					case 3:	int infoSize = readElementSize();
								lastReadResult = readBuffer(buffer, 0, infoSize);
					 			DSJUtils.dump(7, "info", buffer, 0, infoSize);
							if(debugLevel > 3) streamParser.parseInt(3, buffer, 0, infoSize, -1);
							
							// A missing or non-positive duration marks the stream as of unknown
							// duration, which makes createGraph wait for the first sample.
							duration = (int)streamParser.parseFloat(3, buffer, 0, infoSize, 15027);
							if(duration <= 0) {
								duration = 0;
								unknownDuration = true;
							}
							streamParser.parseInt(3, buffer, 0, infoSize, 15026);
							// Two slots are needed for the muxing and writing app strings, so both
							// are added only when two remain.
							if(headerCount+2 <= headerEntries.length) try {
								headerEntries[headerCount++] = ("Muxing app: "+streamParser.parseString(3, buffer, 0, infoSize, 15029)).getBytes();
								headerEntries[headerCount++] = ("Writing app: "+streamParser.parseString(3, buffer, 0, infoSize, 15030)).getBytes();
							} catch(Exception e) {}
							break;
					case 4:	
							// The first cluster ends the index phase; for files its start is
							// remembered, 4 bytes back to include the id already read.
							indexPending = false;
							clusterSeen = true;
							if(fileSource && clusterFilePosition < 0) clusterFilePosition = (int)(file.getFilePointer()-4);
							int clusterSize = readElementSize();
							readCluster(clusterSize);
							break;
					// Track entries are parsed one after another until the header search finds no
					// more.
					case 5:	int trackSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, trackSize);
							int offset = 0;
							byte[] trackData;
							while(offset < trackSize) {
								if((trackData = streamParser.getHeader(15100, buffer, offset, trackSize)) == null) {
									DSJUtils.logln(7, "no more trackdata "+offset+" "+trackSize);
									break;
								}
								DSJUtils.dump(7, "track "+trackData.length, trackData);
								if(debugLevel > 3) streamParser.parseInt(15100, trackData, 0, trackData.length, -1);
								parseTrack(trackData);
								// skip the one byte entry id, then size field and entry data
								offset++;
								// Advances past one entry: its one-byte id, its size field and its
								// data, e.g. a 2-byte size field and 100 data bytes move offset by
								// 103.
								offset += DSJUtils.readEBML_int(buffer, offset)[1]+trackData.length;
							}
							// Setting tracksReady releases the first wait in createGraph.
							tracksReady = true;
							break;
					case 6: int cuesSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, cuesSize);
							DSJUtils.logln(7, "cues, size "+cuesSize);							
							indexPending = true;
							// Only the first cue element is parsed; a seek head may already have
							// parsed cues through its entries.
							if(cues == null) try {
								parseCues(buffer, 0, cuesSize);
							} catch(Exception e) {}
							break;
					case 7: int attSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, attSize);
							DSJUtils.logln(7, "attachments, size "+attSize);
							// Searches for the two-byte tag shown and copies the data of the
							// element that follows, keeping the copy within attSize and within the
							// free header slots.
							int idx = DSJUtils.findBytes(buffer, 0, attSize, new byte[] {(byte)0x46, (byte)0x5C}, 2);
							if(idx > 0 && headerCount < headerEntries.length) {
								int[] dLen = DSJUtils.readEBML_int(buffer, idx+2);
								int dStart = idx+2+dLen[1];
								if(dLen[0] >= 0 && dStart >= 0 && dStart <= attSize && dLen[0] <= attSize-dStart) {
									headerEntries[headerCount] = new byte[dLen[0]];
									System.arraycopy(buffer, dStart, headerEntries[headerCount++], 0, dLen[0]);
								}
							}
							break;
					// Chapters and tags are read only to skip past them.
					case 8: int chapSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, chapSize);
							DSJUtils.logln(7, "chapters, size "+chapSize);
							// nothing to do, currently
							break;							
					case 9: int tagSize = readElementSize();
							lastReadResult = readBuffer(buffer, 0, tagSize);
							DSJUtils.logln(7, "tags, size "+tagSize);
							// nothing to do, currently
							break;
					// The four bytes already read hold the tag and the start of the size field; a
					// size field longer than three bytes needs its remaining bytes read into
					// buffer[4..].
					case 15200: int vBitPos = DSJUtils.getVIntLength(buffer[1]);
								int extraBytes = vBitPos - 3;
								if(extraBytes > 0) readBuffer(buffer, 4, extraBytes+4);
								int voidLength = DSJUtils.readEBML_int(buffer, 1)[0];
								DSJUtils.dump(7, "void "+", length "+voidLength, buffer, 0, extraBytes > 0 ? extraBytes+4 : 4);
								// With a size field shorter than three bytes, some payload bytes
								// were already read, so fewer remain: a 1-byte size field means 2
								// bytes consumed, and voidLength-2 are skipped.
								if(vBitPos < 3) readBuffer(buffer, 0, voidLength-(4-(vBitPos+1)));
								else readBuffer(buffer, 0, voidLength);
								break;
					default:  DSJUtils.logln("MKVSource - unknown element ");
							  	break;
				}
				try {
					// Pauses after each element, longer after a cluster, so the reader does not
					// race through the input.
					Thread.sleep(sectionType == 4 ? 100 : 10);
				} catch(InterruptedException e) {}
				// Holds the reader while a SeekTask repositions the file, so it resumes at the new
				// position.
				while(seeking) {
					try {
						Thread.sleep(10);
					} catch(InterruptedException ie) {}
				}
			} else {
				// An unknown element before any EBML header means the input is not a Matroska or
				// WebM stream.
				if(!headerSeen) {
					errorText = "MKVSource - not an ebml file";
					sendMessage(new String[] {""+getID(), "-1", "-4", errorText}, 152);
					closeSource(true);
				}
				// When index elements were followed from a file before any cluster, reading
				// restarts at the first cluster, or after the seek head when no cluster position
				// is known, instead of ending.
				if(fileSource && indexPending && !clusterSeen) try {
					indexPending = false;
					file.seek(clusterFilePosition < 0 ? seekHeadPosition : clusterFilePosition);
				} catch (Exception e) {
					finishRead();
					return;
				}
				else {
					finishRead();
					return;
				}
			}
		} catch(Exception e) {
			DSJUtils.logErr(1, e, "MKVSource, read");
			errorText = "MKV read: "+e.toString();
			sendMessage(new String[] {""+getID(), "-1", "-1", errorText}, 152);
			closeSource(true);
		}

			// Also reached after a normal end of the loop, so finishRead runs on every exit except
			// the two early returns above.
			finishRead();
	} 
	
	/**
	 * Reads into buffer from index start up to index end and returns end, or -1 at end of stream
	 * or on error; an end below start is taken as a length, so (4, 2) reads indices 4 and 5.
	 */
	private int readBuffer(byte[] targetArray, int start, int end) {
		int  nb = 0;
		// Callers pass (0, n) to read n bytes and (1, len) to read up to index len.
		if(end < start) end = start+end;
		// Growth keeps the bytes before start and takes the larger of end+1024 and 2.5 times the
		// old size: a 65536-byte buffer asked for 100000 grows to 163840. Requests over 4 MiB are
		// not grown, and the read then throws and returns -1.
		if(end > targetArray.length) {
			// grow, keeping the bytes before start
			if(end > 4194304) DSJUtils.logln(7, "invalid resize request: "+end);
			else {
				byte[] kept = new byte[start];
				System.arraycopy(targetArray, 0, kept, 0, kept.length);
				byte[] resized = new byte[Math.max(end+1024, (int)(targetArray.length*2.5f))];
				System.arraycopy(kept, 0, resized, 0, kept.length);
				DSJUtils.logln(7, "resized, required: "+end+" nl "+resized.length);
				targetArray = resized;
			}
			buffer = targetArray;
		}
		// Loops because a single read may return fewer bytes than asked; each chunk is also
		// written to the recording file when recording is on.
		while(nb != -1 && start < end) try {
			if(fileSource) nb = file.read(buffer, start, end-start);
			else nb = source.read(buffer, start, end-start);
			if(nb != -1) {
				// bytesRead is a running total of all bytes read, which readCluster and
				// readBlockGroup use to measure how much of an element has been consumed; -1 marks
				// end of stream.
				bytesRead += nb;
				try {
					if(started && recordStream != null) {
						recordStream.write(buffer, start, nb);
						recordStream.flush();
					}
				} catch(IOException ioe) {}
			} else bytesRead = -1;
			start += nb;
			
		} catch(Exception e) {
			// Messages mentioning read error, write error or closed are not logged, since closing
			// the source produces them.
			if(e.toString().toLowerCase().indexOf("read error") < 0 && e.toString().toLowerCase().indexOf("closed") < 0 && e.toString().toLowerCase().indexOf("write error") < 0) {
				DSJUtils.logln(1, "MKVSource, read: "+e.toString()+" "+start+" "+end);
			}
			bytesRead = -1;
			return -1;
		}
		if(nb < 0) return -1;
		
		return start;
	} 
  	/**
  	 * Reads four bytes; a return of 0 from getNextHeaderStart for type i is taken as a match at
  	 * the buffer start and gives section i. A first byte of 0xEC gives 15200, and anything else
  	 * -1, which run treats as end of data or as not EBML.
  	 */
  	private int readElementId() {
  		readBuffer(buffer, 0, 4);
  		for(int i=0; i<elementIds.length; i++) if(streamParser.getNextHeaderStart(i+0, buffer, 0, 8) == 0) return i+0;		
		if((buffer[0]&0xFF) == 0xEC) return 15200; 
  		else return -1;
  	}
  	/**
  	 * The first byte tells the size-field length; the remaining bytes go to buffer[1..length-1],
  	 * and the decoded value is returned.
  	 */
  	private int readElementSize() {
		readBuffer(buffer, 0, 1);
		readBuffer(buffer, 1, DSJUtils.getVIntLength(buffer[0]));
		return DSJUtils.readEBML_int(buffer, 0)[0];
  	}
  	
  	/**
  	 * Reads child elements of a cluster until its size is used up, the stream ends or a seek
  	 * starts; the outer loop lets it move straight on into a following cluster that appears early.
  	 */
  	private void readCluster(int size) {
		while(true) {
			int startBytes = bytesRead;
			DSJUtils.logln(5, "found cluster, length "+size);
			inCluster = true;
			if(fileSource) try {
				DSJUtils.logln(5, "position "+(int)(file.getFilePointer()-(12+segmentOffset)) );
			} catch(Exception e) {}
			while(true) {
				// A negative size never ends the cluster by count, so only end of stream, a seek
				// or a new cluster id moves on.
				if((size >= 0 && bytesRead-startBytes >= size) || bytesRead == -1 || seeking) {
					inCluster = false;
					DSJUtils.logln(7, "leaving cluster after "+(bytesRead-startBytes));
					return;
				}
				readBuffer(buffer, 0, 1);
				// get sections till end of cluster
				if((buffer[0]&0xFF) == 0xBF) {
					int crc = readElementSize();
					readBuffer(buffer, 0, crc);
					continue;
				} else if((buffer[0]&0xFF) == 0xE7) {
					readBuffer(buffer, 0, 1);
					int cl = DSJUtils.readEBML_int(buffer, 0)[0];
					readBuffer(buffer, 0, cl);
					clusterTime = DSJUtils.readInt(buffer, 0, cl);
					DSJUtils.logln(5, "cluster time: "+clusterTime+" "+cl);
					// On the first negative time the base switches to timeBase; each later nonzero
					// time adds the absolute change to timeBase. Example from a zero base: -100
					// gives 0, then -50 adds 50 and gives 50.
					if(clusterTime < 0) {
						if(!negativeTimes) {
							negativeTimes = true;
							if(firstClusterTime < 0) firstClusterTime = 0;
							lastClusterTime = clusterTime;
							clusterTime = timeBase;
						} 
					} else if(!negativeTimes) timeBase = clusterTime;
					// The first cluster time is taken as zero point, so sample times start near 0.
					if(firstClusterTime < 0) firstClusterTime = clusterTime;
					if(negativeTimes && clusterTime != 0) {
						timeBase += Math.abs(Math.abs(clusterTime)-Math.abs(lastClusterTime));
						lastClusterTime = clusterTime;
						clusterTime = timeBase;
					}
					continue;
				} else if((buffer[0]&0xFF) == 0xAB) {
					int pt = readElementSize();
					readBuffer(buffer, 0, pt);
					continue;
				} else if((buffer[0]&0xFF) == 0xA0) { 	//block group
					readBlockGroup();
					continue;
				} else if((buffer[0]&0xFF) == 0xA1 || (buffer[0]&0xFF) == 0xA3) { //block or simple block
					readBlock(((buffer[0]&0xFF) == 0xA3));
						continue;
				} else if((buffer[0]&0xFF) == 0x1F) { // a new cluster starts before the announced size was read
					DSJUtils.logln(7, "prematurely leaving cluster after "+(bytesRead-startBytes-1));
					readBuffer(buffer, 1, 4);
					if(DSJUtils.findBytes(buffer, 0, 8, clusterIdBytes, 4) == 0) {
						size = readElementSize();
						break;
					}
				}
			}
		}
	}
	  /**
	   * Consumes a block group by size, passing blocks on to readBlock and skipping the other
	   * children, which are only logged.
	   */
	  private void readBlockGroup( ) {
	    int crc = readElementSize();
		int startBytes = bytesRead;
		DSJUtils.logln(6, "BlockGroup, size: "+crc);

	    // Stops at the group size or when bytesRead has become -1 at end of stream; unknown bytes
	    // are consumed one at a time.
	    while(bytesRead-startBytes < crc && bytesRead > 0) {
		    readBuffer(buffer, 0, 1);
			if((buffer[0]&0xFF) == 0xA1 || (buffer[0]&0xFF) == 0xA3) { //block or simple block
				readBlock((buffer[0]&0xFF) == 0xA3);
				continue;
			} else if((buffer[0]&0xFF) == 0x9B) { // DurationTime
				int cl = readElementSize();
				readBuffer(buffer, 0, cl);
				int dt = DSJUtils.readInt(buffer, 0, cl);
				DSJUtils.logln(6, "BlockDuration "+dt);
				continue;
			} else if((buffer[0]&0xFF) == 0xFB) { // ReferenceBlock
				int cl = readElementSize();
				readBuffer(buffer, 0, cl);
				DSJUtils.logln(6, "BlockReference  "+DSJUtils.readEBML_sint(buffer, 0)[0]);
				continue;
			} else continue;
	    }
	}
	/**
	 * Reads the whole block into buffer and hands it to parseBlockData; the simple flag only
	 * affects the log line.
	 */
	private void readBlock(boolean simple) {
	    int arl = readElementSize();
	    readBuffer(buffer, 0, arl);
		DSJUtils.logln(6, (simple ? "simple " : "") + "block, size: "+arl);
		parseBlockData(buffer, 0, arl);
	}
	


	/**
	 * Parses one block: track number, 2-byte timecode relative to the cluster, flags byte, then
	 * optional lacing that splits the payload into several frames.
	 */
	private void parseBlockData(byte[] blockData, int dataStart, int dataEnd) {
		int[] turns = DSJUtils.readEBML_int(blockData, dataStart);
		dataStart += turns[1];
		short timeCode = DSJUtils.readShort(blockData, dataStart);
		dataStart += 2;
		int flags, lacing;
		// Bit 0x80 of the flags marks a key frame; bits 1 and 2 give the lacing mode.
		int setKeyFrame = ((flags = (blockData[dataStart]&0xFF)) & 0x80) != 0 ? 1 : 0;
		lacing = (flags & 0x06) >> 1;
		int numFrames = 1;
		int frameStart = ++dataStart;
		DSJUtils.log(7, "   Sample, track: "+turns[0]+", "+(dataEnd-dataStart)+" databytes at "+dataStart +"\n   header: ");
		DSJUtils.dump(7, blockData, 0, 16);
		int bytesLeft = dataEnd-dataStart;
		blockBytes += bytesLeft;
		int totalLaceSize = 0, totalLaceSamples = 0;
		if(lacing > 0) {
			// A laced block starts with its frame count minus one.
			numFrames = 1 + (blockData[dataStart++]&0xFF);
			if(blockSizes.length < numFrames) blockSizes = new int[numFrames];
			switch(lacing) {
				case 1:	
					// Each size is a run of bytes added together while a byte is 0xFF, so FF 10
					// gives 271; the last frame gets what is left after the size bytes and listed
					// sizes, less 4.
					for(int i=0; i<numFrames; i++) blockSizes[i] = 0;
					for(int i=0; i<numFrames-1; i++) {
						do {
							blockSizes[i] += (blockData[dataStart]&0xFF);
							totalLaceSize++;
						} while((blockData[dataStart++]&0xFF) == 0xFF);
						totalLaceSamples += blockSizes[i];
					}
					blockSizes[numFrames-1] = bytesLeft-totalLaceSize-totalLaceSamples-4;
					break;
				// Equal split: 300 bytes over 3 frames gives 100 each.
				case 2: for(int i=0; i<numFrames; i++) blockSizes[i] = bytesLeft/numFrames;
						break;
				// The first size is absolute and each later one is a signed difference from the
				// previous, so 500 then -20 gives 480; the last frame again takes the remainder.
				case 3:	int[] t = DSJUtils.readEBML_int(blockData, dataStart);
						dataStart += t[1];
						int last = blockSizes[0] = t[0];
						totalLaceSamples += last;
						for(int i=1; i<numFrames-1; i++) {
							t = DSJUtils.readEBML_sint(blockData, dataStart);
							dataStart += t[1];
							blockSizes[i] = last+t[0];
							totalLaceSamples += (last = blockSizes[i]);
						}
						blockSizes[numFrames-1] = bytesLeft-(dataStart-frameStart)-totalLaceSamples-4;
						break;
			}
		} else blockSizes[0] = bytesLeft;
		// Frame duration is the timecode step since the last block of the track divided by its
		// frames, e.g. 40 to 120 with 2 frames gives 40 ms; it is only updated when the last
		// timestamp is above 0 and time moved forward.
		if(turns[0] == videoTrackId) { // determine and add frame duration, required for accurate display timing
			if(timeCode > lastVideoTs && lastVideoTs > 0) {
				videoFrameDuration = (timeCode-lastVideoTs);
				videoFrameDuration /= numFrames;
			}
			lastVideoTs = timeCode;
		} else if(turns[0] == audioTrackId) {
			if(timeCode > lastAudioTs && lastAudioTs > 0) {
				audioFrameDuration = (timeCode-lastAudioTs);
				audioFrameDuration /= numFrames;
			}
			lastAudioTs = timeCode;
		}
		
		for(int s=0; s<numFrames; s++) {
		   // Stops at the first frame whose size or start falls outside the block data.
		   if(blockSizes[s] < 0 || dataStart < 0 || dataStart > blockData.length || blockSizes[s] > blockData.length-dataStart) break;
		   // Only the first frame of a laced block keeps the key-frame flag.
		   if(s > 0) setKeyFrame = 0;
		  	JSampleBuffer sample = null;
			if(turns[0] == videoTrackId) { 
				// For MPEG-4 part 2 tracks with a zero flags byte, bits read at fixed offsets in
				// the frame data can mark it as a key frame.
				if(mpeg4Flag && flags == 0 && ((DSJUtils.getBits(blockData, dataStart*8+32, 2) == 0) || (DSJUtils.getBits(blockData, dataStart*8+28, 4) == 0))) setKeyFrame = 1;
				// Sample time is cluster time plus block timecode plus one frame duration per
				// earlier laced frame, less the first cluster time, plus timeOffset: cluster
				// 10000, timecode 80, frame 1 at 40 ms and first cluster 0 give 10120.
				blockTime = clusterTime+timeCode+videoFrameDuration*s;
				blockTime -= firstClusterTime;
				videoTime = timeOffset+blockTime;
				if(videoTime < 0) continue;
				if(videoCodecPrivate != null) sample = new JSampleBuffer(videoType, videoCodecPrivate, blockData, dataStart, dataStart+blockSizes[s], videoTime, videoSampleCount++, 0, setKeyFrame);
				else sample = new JSampleBuffer(videoType, blockData, dataStart, dataStart+blockSizes[s], videoTime, videoSampleCount++, 0, setKeyFrame);	
				DSJUtils.logln(5, "creating video sample "+dataStart+" "+blockSizes[s]+" flags: "+flags+" time "+blockTime+" lacing "+lacing);
				DSJUtils.dump(7, (setKeyFrame==1?"keyframe ":""), sample.getSample(), 0, 16);
				// Samples go straight to the filter only once every expected filter exists; before
				// that they wait in pendingSamples in read order.
				if(videoSource != null && sourceCount >= expectedStreams) {
					if(pendingSamples.size() > 0) flushPendingSamples();
					videoPutCount = videoSource.putSample(sample);
					sourceReady = true; 
					// The put results set pacing, which controls the sleep between frames for file
					// sources.
					pacing = (videoPutCount+audioPutCount)/expectedStreams;
					
				} else {
					pendingSamples.add(sample);
					videoPutCount++;
				}
			} else if(turns[0] == audioTrackId) { 
				boolean syncFrame = unknownDuration;
				audioBlockTime = clusterTime+timeCode+audioFrameDuration*s;
				audioBlockTime -= firstClusterTime;
				audioTime = timeOffset+audioBlockTime;
				if(audioTime < 0) continue;
				if(audioCodecPrivate != null) sample = new JSampleBuffer(audioType, audioCodecPrivate, blockData, dataStart, dataStart+blockSizes[s], audioTime, audioSampleCount++, 0, setKeyFrame);
				else sample = new JSampleBuffer(audioType, blockData, dataStart, dataStart+blockSizes[s], audioTime, audioSampleCount++, 0, setKeyFrame);
				DSJUtils.logln(5, "   creating audio sample "+dataStart+" "+blockSizes[s]+" flags: "+flags+" time "+audioBlockTime+" lacing "+lacing);
				DSJUtils.dump(7, sample.getSample(), 0, 16);
				if(audioSource != null && sourceCount >= expectedStreams) {
						if(pendingSamples.size() > 0) flushPendingSamples();
						audioPutCount = audioSource.putSample(sample);
						sourceReady = true;					
						pacing = (videoPutCount+audioPutCount)/expectedStreams;
				} else {
					pendingSamples.add(sample);
					audioPutCount++;
				}
			} else if(turns[0] == subtitleTrackId) {
				try {
					subtitleData = new byte[blockSizes[s]];
					System.arraycopy(blockData, dataStart, subtitleData, 0, blockSizes[s]);
					sendBuffers(new byte[][] {subtitleData}, 151);
				} catch(Exception e) {}
			} else DSJUtils.logln(5, "MKVSource - unknown / inactive track, ID: "+turns[0]);
			// File sources are throttled to at most 20 ms per frame so the file is not read far
			// ahead of playback.
			if(fileSource) try {
				Thread.currentThread().sleep(Math.min(20, pacing/numFrames));
			} catch(InterruptedException ie) {}
			dataStart += blockSizes[s];
		}
	}
	
	/**
	 * Sends queued samples in arrival order to the filter matching their major type.
	 */
	private void flushPendingSamples() {
		while(pendingSamples.size() > 0) {
			JSampleBuffer samp = (JSampleBuffer)pendingSamples.remove(0);
			if(samp.getMediaType().getMajorType() == 0)	videoSource.putSample(samp);
			else if(samp.getMediaType().getMajorType() == 1)	audioSource.putSample(samp);
		}
	}
	
	/**
	 * Parse track header
	 * 
	 * @param trackData
	 * @throws Exception
	 */
	
	private void parseTrack(byte[] trackData) throws Exception {	
		// Reads the track number and track type, maps the codec id string to a subtype, then
		// builds a video, audio or subtitle description.
		final int trackEntryId = streamParser.parseInt(15100, trackData, 0, trackData.length, 15150);
		final int trackType = streamParser.parseInt(15100, trackData, 0, trackData.length, 15152);
		final long fourCC;
		long lFcc = 0;
		final DSMediaType mediaType = new DSMediaType();
		int aacProfile = 1, rateFactor = 1;
	
		if(DSEnvironment.getDebugLevel() > 3) {
			streamParser.parseInt(15100, trackData, 0, trackData.length, -1);
		}
		String codecId = streamParser.parseString(15100, trackData, 0, trackData.length, 15165);
		if(codecId == null) throw new DSJException("MKVSource - no codec ID", -39);
		DSJUtils.logln(7, "MKV - codecID: "+codecId);
		// Each recognized codec id selects a subtype constant; an unrecognized id gives 0. AAC ids
		// marked SBR also double the reported sample rate through rateFactor.
		if(codecId.equalsIgnoreCase("A_VORBIS") || codecId.toUpperCase().indexOf("VORBIS") != -1) lFcc = 1398759263L;
		else if(codecId.equalsIgnoreCase("V_VP8") || codecId.toUpperCase().indexOf("VP8") != -1) lFcc = 1599492222L;
		else if(codecId.equalsIgnoreCase("A_AC3")) lFcc = 8192;
		else if(codecId.equalsIgnoreCase("V_MPEG4/ISO/AVC")) lFcc = DSJUtils.subTypeFromFCC("AVC1");
		else if(codecId.indexOf("A_AAC") != -1) {
			lFcc = 255;
			if(codecId.equalsIgnoreCase("A_AAC/MPEG4/LC/SBR") || codecId.equalsIgnoreCase("A_AAC/MPEG2/LC/SBR")) {
				aacProfile = 2;
				rateFactor = 2;
			}
			else if(codecId.equalsIgnoreCase("A_AAC/MPEG4/LC") || codecId.equalsIgnoreCase("A_AAC/MPEG2/LC")) aacProfile = 1;
			else if(codecId.equalsIgnoreCase("A_AAC/MPEG4/MAIN") || codecId.equalsIgnoreCase("A_AAC/MPEG2/MAIN")) aacProfile = 0;
		} else if(codecId.equalsIgnoreCase("A_MPEG/L1")) lFcc = 0x67;
		else if(codecId.equalsIgnoreCase("A_MPEG/L2")) lFcc = 0x68;
		else if(codecId.equalsIgnoreCase("A_MPEG/L3")) lFcc = 0x55;
		else if(codecId.equalsIgnoreCase("A_PCM/INT/LIT") || codecId.equalsIgnoreCase("A_PCM/INT/BIG")) lFcc = 0x64;
		else if(codecId.equalsIgnoreCase("V_MPEG1")) lFcc = 0x2C;
		else if(codecId.equalsIgnoreCase("V_THEORA")) lFcc = 0xFB;
		else if(codecId.equalsIgnoreCase("V_MPEG4/ISO/AP") || codecId.equalsIgnoreCase("V_MPEG4/ISO/ASP") || codecId.equalsIgnoreCase("V_MPEG4/ISO/SP")) {
			lFcc = 0x82;
			mpeg4Flag = true;
		}
		else if(codecId.equalsIgnoreCase("V_MS/VFW/FOURCC")) lFcc = -2;
		else if(codecId.equalsIgnoreCase("V_MPEGH/ISO/HEVC")) lFcc  = DSJUtils.subTypeFromFCC("HVC1"); 
	    else lFcc = 0;
		fourCC = lFcc;
		// Three chosen values are remapped to other subtype constants; all others are used as they
		// are.
		final int subType = 	fourCC == 1398759263L ? -1926246133 : 
								fourCC == 1599492222L ? 808996950 : 
								fourCC == 1598112627L ? 8192 : (int)fourCC;
		// Type 1 is video, 2 audio and 17 subtitles; other types are logged and ignored.
		switch((int)trackType) {
			case 1: videoTrackId = trackEntryId;
									mediaType.setMajorType(0);
									mediaType.setSubType(subType);
									if(fourCC == DSJUtils.subTypeFromFCC("AVC1"))	mediaType.setFormatType(3);
									else mediaType.setFormatType(0);
									streamParser.parseInt(15100, trackData, 0, trackData.length, 15156);
									int width = streamParser.parseInt(15100, trackData, 0, trackData.length, 15181);
									int height = streamParser.parseInt(15100, trackData, 0, trackData.length, 15182);
									try {
										int displayWidth = streamParser.parseInt(15100, trackData, 0, trackData.length, 15187) ;
										int displayHeight = streamParser.parseInt(15100, trackData, 0, trackData.length, 15188) ;
										// Display dimensions that differ from the coded width go
										// into bytes 12 to 15 of a format block, only for the
										// value chosen for VP8 ids.
										if(displayWidth > 0 && displayWidth != width && fourCC == 1599492222L) {
											byte[] adjCompDims = new byte[16];
											DSJUtils.writeShort((short)displayWidth, adjCompDims, 12);
											DSJUtils.writeShort((short)displayHeight, adjCompDims, 14);
											mediaType.setFormatBlock(adjCompDims);
										}
									} catch(Exception e) {}
									float frameRate = streamParser.parseFloat(15100, trackData, 0, trackData.length, 15193);
									// A frame rate that is missing, not a number or at most 1
									// falls back to 25.
									mediaType.configureVideoType(width, height, 0, new Float(frameRate).isNaN() | frameRate <= 1 ? 25 : frameRate);
									byte[] codecInfo = streamParser.getHeader(15166, trackData, 0, trackData.length);
									if(codecInfo != null) { 
										DSJUtils.dump(4, "codec private ", codecInfo);
										boolean isAVC = false;
										if(subType == DSJUtils.subTypeFromFCC("HEVC") || subType == DSJUtils.subTypeFromFCC("HVC1")) {
											byte[] cpy = new byte[codecInfo.length+16];
											System.arraycopy(codecInfo, 0, cpy, 16, codecInfo.length);
											mediaType.setBitDepth(12);
											mediaType.setFormatType(3);
											mediaType.setFormatBlock(cpy);
										} else if(subType == DSJUtils.subTypeFromFCC("AVC1")) {
											// avcC: SPS and PPS, each preceded by a 2 byte length
											if(codecInfo.length < 8) throw new DSJException("MKVSource - invalid codec private data", -39);
											// The codec data holds a 6-byte head, then the SPS
											// with a 2-byte length, an optional count byte of 1,
											// then the PPS with a 2-byte length. With an SPS of 25
											// bytes, spsLength is 27, ppsOffset 33, then 34 after
											// the count byte; a 4-byte PPS makes ppsLength 6 and
											// the block 55 bytes.
											int spsLength = 2 + ((codecInfo[6]&0xFF) << 8) + (codecInfo[7]&0xFF);
											int ppsOffset = spsLength + 6;
											if(ppsOffset >= codecInfo.length) throw new DSJException("MKVSource - invalid codec private data", -39);
											if(codecInfo[ppsOffset] == 1) ppsOffset++;
											if(ppsOffset+1 >= codecInfo.length) throw new DSJException("MKVSource - invalid codec private data", -39);
											int ppsLength = 2 + ((codecInfo[ppsOffset]&0xFF) << 8) + (codecInfo[ppsOffset+1]&0xFF);
											if(ppsLength > codecInfo.length-ppsOffset) throw new DSJException("MKVSource - invalid codec private data", -39);
											// The block is a 16-byte prefix, the 6 head bytes at
											// 16, the SPS at 22 and the PPS right after it.
											byte[] cpy = new byte[spsLength+22+ppsLength];
											System.arraycopy(codecInfo, 0, cpy, 16, 6);
											System.arraycopy(codecInfo, 6, cpy, 22, spsLength);
											System.arraycopy(codecInfo, ppsOffset, cpy, spsLength+22, ppsLength);
											mediaType.setFormatBlock(cpy);
										} else if(subType >= 0) {
											byte[] cpy = new byte[codecInfo.length+16];
											System.arraycopy(codecInfo, 0, cpy, 16, codecInfo.length);
											mediaType.setFormatBlock(cpy);
										} else if(subType == -2) {
											mediaType.setSubType(DSJUtils.readInt_LE(codecInfo, 16));
											mediaType.setBitDepth(24);
											mpeg4Flag = (mediaType.getSubType() == DSJUtils.subTypeFromFCC("MP4V", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("mp4v", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("DX50", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("XviD", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("xvid", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("Div3", true) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("DX40", true));
											if(mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264", false) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("h264", false) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("AVC1", false) || mediaType.getSubType() == DSJUtils.subTypeFromFCC("avc1", false)) {
												mediaType.setFormatType(3);
												isAVC = true;
											}
											if(mediaType.getSubType() == 826496599) mediaType.setFormatType(1);
											else if(mpeg4Flag) mediaType.setFormatType(3);
											if(codecInfo.length > 40) {
												byte[] cpy = new byte[codecInfo.length-40+16];
												System.arraycopy(codecInfo, 40, cpy, 16, codecInfo.length-40);
												mediaType.setFormatBlock(cpy);
												// For AVC data byte 15 of the prefix is set to 2 or
												// 1 depending on getDecoderPreference.
												if(isAVC) switch(MKVSource.getDecoderPreference()) {
													case -1926401589:  cpy[15] = 2;
																		break;
													case 826496577:
													case 828601953:	cpy[15] = 1;
																		break;
													default:
																		break;
												}
											}
										}
									}
									try {
										// When the value for tag 15207 is 3, the object for tag
										// 15208 is kept and passed to every sample of this track.
										int cpr = streamParser.parseInt(15100, trackData, 0, trackData.length, 15207);
										if(cpr == 3)  videoCodecPrivate = ((byte[])streamParser.parseObject(15100, trackData, 0, trackData.length, 15208));
									} catch(Exception e) {}
									videoType = mediaType.copy();
									break;
			// Only the first audio track is used; later ones return early and are not counted in
			// expectedStreams.
			case 2: if(audioTrackId > 0) return;
									audioTrackId = trackEntryId;
									mediaType.setMajorType(1);
									mediaType.setSubType(subType);
									mediaType.setFormatType(fourCC == 1398759263L ? -1284632449 : 0);
									streamParser.parseInt(15100, trackData, 0, trackData.length, 15156);
									streamParser.parseInt(15100, trackData, 0, trackData.length, 15154);
									float sampleRate = streamParser.parseFloat(15100, trackData, 0, trackData.length, 15195);
									int channels = streamParser.parseInt(15100, trackData, 0, trackData.length, 15197);
									mediaType.configureAudioType((int)sampleRate*rateFactor, 16, channels, 0);
									byte[] codecInfo2 = streamParser.getHeader(15166, trackData, 0, trackData.length);
									if(codecInfo2 != null) {
										// For the Vorbis id, the codec data is rebuilt as a
										// 12-byte prefix holding the three header sizes, followed
										// by the header data; with 4000 bytes and sizes 30 and
										// 200, the third size is 3767 and the block 4009 bytes.
										if(fourCC == 1398759263L) {
											byte[] cpy = new byte[codecInfo2.length-3+12];
											cpy[0] = codecInfo2[1];
											cpy[4] = codecInfo2[2];
											int left = (codecInfo2.length-3-(cpy[0]&0xFF)-(cpy[4]&0xFF));
											cpy[8] = (byte)left;
											cpy[9] = (byte)(left >> 8);
											System.arraycopy(codecInfo2, 3, cpy, 12, codecInfo2.length-3);
											mediaType.setFormatBlock(cpy);
										} else {
											mediaType.setFormatBlock(codecInfo2);
										}
									}
									
									// For AAC, a 2-byte block is built from profile, sample-rate
									// index and channels: profile 1, index 4 and 2 channels give
									// 0x0A 0x10. A rate missing from the table uses index 0, and
									// the match uses the rate before rateFactor.
									if(subType == 0xFF) {
										int ind = 0;
										for(int i=0; i<DSConstants.AACSampleRates.length; i++) 
											if(sampleRate == DSConstants.AACSampleRates[i]) {
												ind = i;
												break;
											}
										byte[] cpy = new byte[2];
										cpy[0] = (byte)(aacProfile << 3 | ind >> 1);
										cpy[1] = (byte)(((ind&1) << 7) | channels << 3);
										mediaType.setFormatBlock(cpy);
										(BitstreamParser.createForType(5)).parseInt(2, cpy, 0, cpy.length, -1);
									}
									try {
										int cpr = streamParser.parseInt(15100, trackData, 0, trackData.length, 15207);
										if(cpr == 3)  audioCodecPrivate = ((byte[])streamParser.parseObject(15100, trackData, 0, trackData.length, 15208));
									} catch(Exception e) {}
									audioType =  mediaType.copy();
									break;
			// Subtitle ids are kept in up to 16 rows; the last track that is English, or lacks a
			// language, or is marked default becomes the active one. Subtitles are not counted as
			// a stream.
			case 17: 	if(subtitleTrackCount < trackTable.length) trackTable[subtitleTrackCount++][0] = trackEntryId;
										try {
											String tLanguage = streamParser.parseString(15100, trackData, 0, trackData.length, 15164);
											if(tLanguage == null) tLanguage = "eng";
											String codecName = streamParser.parseString(15100, trackData, 0, trackData.length, 15163); 
											DSJUtils.logln(5, "subtitles "+codecId+", "+tLanguage+", "+codecName);
											int isDefault = streamParser.parseInt(15100, trackData, 0, trackData.length, 15154);
											if(tLanguage.equalsIgnoreCase("eng") || isDefault == 1) {
												subtitleTrackId = trackEntryId;
												DSJUtils.logln(5, "default subtitle track: "+subtitleTrackId);
											}
										} catch(Exception e) {}
										return;
			default:  DSJUtils.logln(3,"unsupported track type "+trackType);
					return;
		}
		
		// createGraph and parseBlockData both wait for sourceCount to reach this count.
		expectedStreams++;

		// The filter is created on a separate thread after 100 ms, so the reader keeps running
		// while createSourceFilter waits for the graph.
		Runnable srcFactory = new Runnable() {
			public final void run() {
				try {Thread.sleep(100);} catch(InterruptedException ie) {}
				createSourceFilter(mediaType);
			}
		};
		(new Thread(srcFactory)).start();
	}
/**
 * Parses a seek head and, for file sources, follows its entries to cues and further seek heads.
 * 
 * @param seekHeadData
 * @param sStart
 * @param sEnd
 * @param recurse
 */
private void parseSeekHead(byte[] seekHeadData, int sStart, int sEnd, boolean recurse) {
	// Scans the data for entries, each made of an entry tag, an id tag with the element id, and a
	// position tag with the position; an incomplete entry ends the scan.
	DSJUtils.dump(7, "parsing seekhead", seekHeadData, 0, sEnd);
	if(seekEntries == null) seekEntries = new Vector();
	int nextStart = 0, seekPos;
	while(sStart < sEnd && (nextStart = DSJUtils.findBytes(seekHeadData, sStart, sEnd, new byte[] {0x4D, (byte)0xBB}, 2)) >= 0)  {
		// Skips the entry tag and its size field so the id tag is searched inside the entry.
		sStart = nextStart+2+DSJUtils.readEBML_int(seekHeadData, nextStart+2)[1];
		if((nextStart = DSJUtils.findBytes(seekHeadData, sStart, sEnd, new byte[] {0x53, (byte)0xAB}, 2)) < 0) break;
		int[] longInt = DSJUtils.readEBML_int(seekHeadData, nextStart+2);
		int tStart = nextStart + 2 + longInt[1];
		byte[] id = new byte[longInt[0]];
		System.arraycopy(seekHeadData, tStart, id, 0, longInt[0]);
		tStart += longInt[0];
		if((nextStart  = DSJUtils.findBytes(seekHeadData, tStart, sEnd, new byte[] {0x53, (byte)0xAC}, 2)) < 0) break;
		longInt = DSJUtils.readEBML_int(seekHeadData, nextStart+2);
		seekPos = DSJUtils.readInt(seekHeadData, nextStart+2+longInt[1], longInt[0]);
		int offset = nextStart+2+longInt[1]+longInt[0];
		sStart = offset;
		seekEntries.add(new SeekEntry(id, seekPos));
	} 

	// Network streams cannot jump, and nested seek heads are not followed again, so only a file's
	// first seek head follows its entries.
	if(!fileSource || !recurse) return;
	
	// second round
	try {
		// The position after the first seek head is kept so reading can return there.
		if(seekHeadPosition < 0) seekHeadPosition = (int)file.getFilePointer();
	} catch(IOException ioe) {}
	int type;
	for(int i=0; i<seekEntries.size(); i++) {
		SeekEntry sp = (SeekEntry)seekEntries.get(i);
		// Only entries with a position greater than sStart+sEnd are followed, by seeking to
		// segmentOffset plus that position and reading the element found.
		if(sp.position > sStart+sEnd) {
			try {
				file.seek(segmentOffset + sp.position);
			} catch(IOException ioe) {ioe.printStackTrace();continue;}
			type = readElementId();
			// Cue elements there are parsed into cues; another seek head is parsed without
			// recursion.
			if(type == 6) {
				int cuesSize = readElementSize();
				lastReadResult = readBuffer(seekHeadData, 0, cuesSize);
				DSJUtils.logln(7, "cues, size "+cuesSize);							
				indexPending = true;
				if(cues == null) try {
					parseCues(buffer, 0, cuesSize);
				} catch(Exception e) {}
			} else if(type == 2) {
				indexPending = true;
				int atpSize = readElementSize();
				DSJUtils.logln(7, "another seekhead, size "+atpSize);
				lastReadResult = readBuffer(seekHeadData, 0, atpSize);
				try {
					parseSeekHead(seekHeadData, 0, atpSize, false);
				} catch(Exception e) {}
			} 
		}
	}
	try {
		// Returns to the position after the first seek head, so the sequential reader continues
		// where it left off.
		file.seek(seekHeadPosition);
	} catch(IOException ioe) {ioe.printStackTrace();}
}

/**
 * Parses cue points (time, track, cluster position).
 * 
 * @param cuesData
 * @param cStart
 * @param cEnd
 */
private void parseCues(byte[] cuesData, int cStart, int cEnd) {
	
	// Each cue is found by single-byte tags: a point tag, then a time tag, then a position-group
	// tag whose track tag and cluster-position tag give the other fields; cues are added in data
	// order, and the first incomplete one ends the scan.
	if(cues == null) cues = new Vector();
	int cueTime, cueTrack, cueClusterPos;
	int offset = 0, nextStart = 0;
	while(cStart < cEnd && (nextStart = DSJUtils.findBytes(cuesData, cStart, cEnd, new byte[] {(byte)0xBB}, 1)) >= 0)  {
		// Skips the size field of the point tag before looking for its time tag.
		if((nextStart = DSJUtils.findBytes(cuesData, nextStart+1 + DSJUtils.readEBML_int(cuesData, nextStart+1)[1], cEnd, new byte[] {(byte)0xB3}, 1)) < 0) break;
		int[] longInt = DSJUtils.readEBML_int(cuesData, nextStart+1);
		int tStart = nextStart + 1 + longInt[1];
		cueTime = DSJUtils.readInt(cuesData, tStart, longInt[0]);
		tStart += longInt[0];
		if((nextStart  = DSJUtils.findBytes(cuesData, tStart, cEnd, new byte[] {(byte)0xB7}, 1)) < 0) break;
		else if((nextStart = DSJUtils.findBytes(cuesData, nextStart+1 + DSJUtils.readEBML_int(cuesData, nextStart+1)[1], cEnd, new byte[] {(byte)0xF7}, 1)) < 0) break;
		longInt = DSJUtils.readEBML_int(cuesData, nextStart+1);
		tStart = nextStart + 1 + longInt[1];
		cueTrack = DSJUtils.readInt(cuesData, tStart, longInt[0]);
		tStart += longInt[0];
		if((nextStart = DSJUtils.findBytes(cuesData, tStart, cEnd, new byte[] {(byte)0xF1}, 1)) < 0) break;
		longInt = DSJUtils.readEBML_int(cuesData, nextStart+1);
		tStart = nextStart + 1 + longInt[1];
		cueClusterPos = DSJUtils.readInt(cuesData, tStart, longInt[0]);
		// Scanning continues after the cluster-position value of the cue just read.
		offset = (tStart + longInt[0]);
		cStart = offset;
		cues.add(new Cue(cueTime, cueTrack, cueClusterPos));
	} 
}
}
}
