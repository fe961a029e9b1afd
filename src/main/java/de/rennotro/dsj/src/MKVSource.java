/*
 * Reads a Matroska or WebM stream over http or from a local file and feeds its audio and video
 * frames, with timestamps, into compressed source filters inside a DirectShow graph. The
 * constructor opens the connection or file and starts an EbmlReader thread right away. That thread
 * walks the top-level elements; each audio or video track entry starts a short-lived thread that
 * calls createSourceFilter. createGraph waits, within one shared timeout, until those filters
 * exist and then completes the graph. Samples that are parsed before every expected filter exists
 * are queued in pendingSamples and later flushed in order. Local files with cues can seek through
 * SeekTask, which coordinates with the reader through the readPaused and seekInProgress flags.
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
 * MKVSource is a Java source for media read from Matroska / WebM containers, either over http or from a local file.
 * Seeking is available for local files that contain cues.
 */
public class MKVSource extends NetworkSource {
	
	/**
	 * Default User-Agent value; the constructor replaces it when agentName is non-empty, keeping
	 * the "dsj_MKVSource" tag and the jar version in parentheses.
	 */
	private String agentString = new StringBuffer("dsj_MKVSource (").append(DSEnvironment.getJarVersion()).append(")").toString();

	private static final byte[] ebmlHeaderId = new byte[] {0x1A, 0x45, (byte)0xDF, (byte)0xA3};
	private static final byte[] segmentId = new byte[] {0x18, 0x53, (byte)0x80, 0x67};
	private static final byte[] seekHeadId = new byte[] {0x11, 0x4D, (byte)0x9B, 0x74};
	private static final byte[] infoId = new byte[] {0x15, 0x49, (byte)0xA9, 0x66};
	private static final byte[] clusterId = new byte[] {0x1F, 0x43, (byte)0xB6, 0x75};
	private static final byte[] tracksId = new byte[] {0x16, 0x54, (byte)0xAE, 0x6B};
	private static final byte[] cuesId = new byte[] {0x1C, 0x53, (byte)0xBB, 0x6B};
	private static final byte[] attachmentsId = new byte[] {0x19, 0x41, (byte)0xA4, 0x69};
	private static final byte[] chaptersId = new byte[] {0x10, 0x43, (byte)0xA7, 0x70};
	private static final byte[] tagsId = new byte[] {0x12, 0x54, (byte)0xC3, 0x67};
	/**
	 * The order of these ids matches the case numbers 0 to 9 in EbmlReader.run, where
	 * readElementId returns the matching index.
	 */
	private static final byte[][] topLevelIds = new byte[][] {
											ebmlHeaderId,
											segmentId,
											seekHeadId,
											infoId,
											clusterId,
											tracksId,
											cuesId,
											attachmentsId,
											chaptersId,
											tagsId
										};
					
	private HttpURLConnection connection;
	private InputStream inputStream;
	/**
	 * Set only for file URLs; every segment-relative jump (seek entries, cues, SeekTask) goes
	 * through this handle.
	 */
	private RandomAccessFile file;
	/**
	 * Opened only for http sources whose flags request recording; readBytes copies every byte it
	 * reads into it.
	 */
	private FileOutputStream recordingStream;
	private EbmlReader reader;

	/**
	 * Scratch array that readBytes always fills. It is replaced by a larger array when an element
	 * does not fit, so code reads it through the field after each read.
	 */
	private byte[] buffer = new byte[65536];
	/**
	 * Filled only when a track's content encoding value parses as 3; it is then passed into every
	 * JSampleBuffer built for that track.
	 */
	private byte[] videoCodecPrivate;
	private byte[] audioCodecPrivate;
	private byte[] subtitleBuffer;
	/**
	 * Up to 16 subtitle track numbers, kept in column 0; further subtitle tracks are not stored.
	 */
	private int[][] subtitleTracks = new int[16][4];
	/**
	 * Up to 16 byte strings (muxing app, writing app, an attachment payload) that createGraph
	 * sends once as event 151.
	 */
	private byte[][] infoEntries = new byte[16][];
	
	/**
	 * The reader loop ends when this becomes -1, meaning a whole-element read reached the end of
	 * the stream.
	 */
	private int lastReadResult;
	private int debugLevel = DSEnvironment.getDebugLevel();
	private URL url;
	/**
	 * Timecode of the cluster being read, possibly rebased in readCluster; every block timecode in
	 * the cluster is added to it.
	 */
	private int clusterTime;
	/**
	 * Running time base used when cluster timecodes arrive negative; see readCluster.
	 */
	private int timeOffset;
	private int previousClusterTime;
	private int	videoSampleTime;
	private int	audioSampleTime;
	/**
	 * Added to every sample time. A file seek sets it to the last video sample time, so output
	 * time keeps rising across the jump.
	 */
	private int baseTime;
	private int audioTrackNumber;
	private int videoTrackNumber;
	/**
	 * Counts the video samples created; on network sources createGraph waits until this plus the
	 * audio count reaches 25.
	 */
	private int videoFrameIndex;
	private int audioFrameIndex;
	/**
	 * Holds the filter's queue size returned by putSample, or a plain count while samples wait in
	 * pendingSamples; it sets the pacing in frameDelay.
	 */
	private int queuedVideoCount;
	private int queuedAudioCount;
	private int subtitleIndex;
	private int infoCount;
	/**
	 * Incremented once per accepted audio or video track. Samples go straight to filters only
	 * after filterCount reaches it.
	 */
	private int expectedStreamCount;	
	/**
	 * Subtracted from each sample time so output starts near zero; -1 until the first cluster
	 * timecode. A file seek sets it to the cue time.
	 */
	private int firstClusterTime = -1;
	private Vector seekEntries;
	private Vector cueList;
	/**
	 * Track number whose blocks are fired as raw subtitle events; -1 when no subtitle track
	 * qualified.
	 */
	private int defaultSubtitleTrack = -1;
	/**
	 * File position just after the Segment size field. Seek entry and cue positions are added to
	 * it to form absolute file offsets.
	 */
	private int levelOneOffset = -1;
	/**
	 * Absolute position of the first Cluster id, used to resume reading after header jumps.
	 */
	private int firstClusterOffset = -1;
	/**
	 * File position right after the first seek head, where parseSeekHead returns after visiting
	 * the referenced elements.
	 */
	private int headerEndPosition = -1;

	private DSMediaType videoType;
	private DSMediaType audioType;
	
	private DSGraph graph;
	
	private boolean running;
	private boolean fileSource;
	private boolean sourcesReady;
	private boolean timeBaseSet;
	/**
	 * True after a seek head or cues were read; with no cluster reached yet, an unrecognized
	 * element then sends a file reader to the first cluster instead of ending.
	 */
	private boolean seekPending;
	/**
	 * readPaused is true while readCluster runs, and SeekTask waits for it to clear. While
	 * seekInProgress is true, the cluster loop stops and the run loop idles.
	 */
	private boolean readPaused, lowLatency, recording, seekInProgress, unknownDuration;
	/**
	 * elapsedTime is shared by every wait loop in createGraph, so they all draw on one timeout
	 * budget.
	 */
	private int maxBuffers, elapsedTime, filterCount;
	private long receivedBytes;
	/**
	 * Once setMinBufferTime has been called, the constructors no longer apply their per-protocol
	 * defaults.
	 */
	private static boolean minBufferTimeSet;
	private static int minBufferTime = 0;
	
	/**
	 * Same bytes as clusterId; readCluster compares against it to spot a new cluster inside one of
	 * unknown length.
	 */
	private byte[] clusterMarker = new byte[]{0x1F, 0x43, (byte)0xB6, 0x75};

	/**
	 * Samples parsed before all expected filters exist, kept in arrival order until
	 * flushPendingSamples hands them over.
	 */
	private Vector pendingSamples = new Vector();

	
	/**
	 * The constructor supports only the http and file protocols; any other protocol throws
	 * E_UNSUPPORTED. The reader thread starts at the end, so element parsing runs at the same time
	 * as the caller's later createGraph.
	 */
	public MKVSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		this.pcl = pcl;
		this.url = url;
		path = this.url.toString();
		maxBuffers = 15;
		DSJUtils.logln(2, new StringBuffer("opening: ").append(url).toString());
		timeout = TIMEOUT;
		this.flags = flags;
		this.streamParser = BitstreamParser.createForType(13);
		lowLatency = (flags & 0x2000) != 0;

		url.getQuery();
		if(url.getProtocol().equalsIgnoreCase("http")) {
			recording = (flags & 0x100) != 0;
			sendEvent(1);
			// 500 is the default for http; the file branch uses 50.
			if(!minBufferTimeSet) minBufferTime = 500;
			connection = openConnection(this.url);
			// With agentName set, the header becomes, for example, "Player (dsj_MKVSource <jar
			// version>)".
			if(agentName.length() > 0) agentString = new StringBuffer().append(agentName).append(" (dsj_MKVSource ").append(DSEnvironment.getJarVersion()).append(")").toString();
			connection.setRequestProperty("User-Agent", agentString);	
			connection.setRequestProperty("Connection","Keep-Alive");
			inputStream = connection.getInputStream();
	 		// Any status other than 200 disconnects and throws with the code and message.
	 		if(connection.getResponseCode() == 200) {
				try{
					Map headers = connection.getHeaderFields();
					String mime = "";
					// HttpURLConnection keeps the status line at index 0 with a null key, hence
					// the i > 0 tests. A Server value "Srv" and a Content-Type "video/webm" yield
					// the serverName "Srv, MIME: video/webm".
					for(int i = 0; i < headers.size(); i++) {
						DSJUtils.logln(3, new StringBuffer().append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i)).toString());
						if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Server") != -1) {
							serverName = connection.getHeaderField(i);
						}else if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) {
							mime = new StringBuffer(", MIME: ").append(connection.getHeaderField(i)).toString();
						}
					}
					if(serverName != null && serverName.length() > 0 && mime.length() > 0) serverName = new StringBuffer().append(serverName).append(mime).toString();
				}catch(Exception e) {}
				reader = new EbmlReader(inputStream);
	 		}else{
	 			connection.disconnect();
	 			throw new DSJException(new StringBuffer("Http connection failure: ").append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage()).toString(), 1);
	 		}
		}else if(url.getProtocol().equalsIgnoreCase("file")) {
			fileSource = true;
			file = new RandomAccessFile(new StringBuffer().append(this.url.getHost()).append(":/").append(url.getPath()).toString(), "r");		
			if(!minBufferTimeSet) minBufferTime = 50;
			// No stream is given here; readBytes reads from the file field whenever fileSource is
			// set.
			reader = new EbmlReader(null);
		}else{
			throw new DSJException(new StringBuffer("MKVSource, unsupported protocol: ").append(url.getProtocol()).toString(), DSJException.E_UNSUPPORTED);
		}

		if(recording) {
			try{
				// The leading slash is dropped and "_rec" goes before the extension, so
				// "/live/a.webm" records to "live/a_rec.webm". A path without a dot throws, and
				// recording is then turned off.
				String rf = new StringBuffer(url.getPath().substring(1, url.getPath().lastIndexOf("."))).append("_rec").append(url.getPath().substring(url.getPath().lastIndexOf("."))).toString();
				DSJUtils.logln(3, new StringBuffer("recording to ").append(rf).toString());
				recordingStream = new FileOutputStream(rf);
			}catch(Exception e) { recording = false; }
		}
		// Parsing starts at once; track entries found by this thread trigger createSourceFilter.
		new Thread(reader).start();
	}
	
	/**
	 * Clears running; with full set to false, nothing else is released.
	 */
	public void closeSource(boolean full) {
		running = false;
		if(!full) return;
		try{
			if(fileSource) {
				file.close();
			}else{
				socket.close();
			}
		}catch(Exception e) {}
		// The lists exist only if a seek head or cues were parsed; the NullPointerException catch
		// covers files without them.
		try{
			cueList.removeAllElements();
		}catch(NullPointerException e) {}
		try{
			seekEntries.removeAllElements();
		}catch(NullPointerException e) {}
		try{
			if(recording) recordingStream.close();
		}catch(Exception e) {}
		// Only a graph this source built itself in createSourceFilter is disposed here; graphs
		// returned by createGraph belong to the caller.
		if(ownsGraph) {
			try{
				graph.dispose();
			}catch(Exception e) {}
			ownsGraph = false;
		}
		sendEvent(12);
	}

	public int getNumChannels() {
		return 1;
	}

	/**
	 * Only local files whose cues were parsed can seek; network sources always report false.
	 */
	public boolean canSeek() {
		if(fileSource && cueList != null) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so the value applies to every MKVSource created afterwards.
	 */
	public static void setMinBufferTime(int millis) {
		minBufferTimeSet = true;
		minBufferTime = millis;
	}

	public int getMinBufferTime() {
		return minBufferTime;
	}
	
	public void setSourceTime(int nanos) {
		if(!canSeek()) return;
		
		// A newer request cancels the pending task, so rapid calls leave only the last target
		// scheduled.
		if(seekTask != null) {
			seekTask.cancel();
			seekTask = null;
		}
		
		// The value is handed to SeekTask, which compares it with cue times.
		seekTask = new SeekTask(nanos);
		try {
			scheduleTask(seekTask, 500, -1);
		} catch (Exception e) {}
	}

	public int getSourceTime() {	
		// The result is the largest time among the filters, or -1 when there are none.
		sourceTime = -1;
			
		for(int i = 0; i < filters.length; i++) {
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		}
		return sourceTime;
	}

	/**
	 * Builds a DirectShow graph for this media source.
	 * @param flags	rendering flags
	 * @return the constructed DSGraph 
	 */
	public DSGraph createGraph(int flags) {
		// Delegates with no extra filters.
		return createGraph(flags, null, null);
	}

	/**
	 * Builds a DirectShow graph for this media source, incorporating the given filters.
	 * @param flags	rendering flags
	 * @param va_video	filter to be added to the graph, may be null or named "none"
	 * @param va_audio	filter to be added to the graph, may be null or named "none"
	 * @return the constructed DSGraph 
	 */
	public DSGraph createGraph(int flags, DSFilterInfo va_video, DSFilterInfo va_audio) throws DSJException{
		// A graph already made by createSourceFilter's fallback is reused; flag bit 0x200 is
		// always added.
		if(graph == null) graph = DSGraph.createFilterGraph(flags|0x200, pcl);
		// A filter named "none" is skipped like null; a failed insert is only reported, and graph
		// building goes on.
		if(va_video != null && !va_video.getName().equalsIgnoreCase("none")) {
			try{
				graph.addFilterToGraph(va_video);
			}catch(Exception e) {
				reportError(-12, 12);
			}
		}
		if(va_audio != null && !va_audio.getName().equalsIgnoreCase("none")) {
			try{
				graph.addFilterToGraph(va_audio);
			}catch(Exception e) {
				reportError(-12, 12);
			}
		}

		// A negative frame index counts as 12. For example, 10 video and 14 audio samples (24)
		// keep waiting, while one more sample ends the wait.
		if(!fileSource) {
			// wait until enough frames of both streams have been read (or the timeout is reached)
			while(elapsedTime < timeout && (videoFrameIndex >= 0 ? videoFrameIndex : 12)+(audioFrameIndex >= 0 ? audioFrameIndex : 12) < 25) {
				try { Thread.currentThread().sleep(100); } catch (Exception e) {}
				elapsedTime += 100;
			}
		}

		// Also waits while no track has been counted yet. Time spent in the loop above counts
		// against the same timeout, e.g. 4000 ms used there leaves 6000 of a 10000 budget.
		while(expectedStreamCount <= 0 || filterCount < expectedStreamCount) {
			try { Thread.currentThread().sleep(100); }catch(Exception e) { continue; }
			elapsedTime += 100;
			if(elapsedTime > timeout) {
				DSJUtils.logln(1, new StringBuffer("MKVSource: only ").append(filterCount).append(" of ").append(expectedStreamCount).append(" ch. built!").toString());
				break;
			}
		}

		// Without any filter the source is closed, the graph disposed and an exception thrown.
		if(filterCount == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("MKVSource could not resolve streams", DSJException.E_UNKNOWN);
		}

		// Video always takes slot 0 when present; audio takes the next slot, or slot 0 when there
		// is no video.
		filters = new CompressedJavaSource[filterCount];
		if(videoFilter != null) filters[0] = videoFilter;
		if(audioFilter != null) filters[videoFilter != null ? 1 : 0] = audioFilter;

		// For unknown duration (Info gave none), waits until the first sample reached a filter, in
		// 20 ms steps, within what is left of the timeout.
		while(unknownDuration && !sourcesReady && elapsedTime <= timeout) {
			try{ Thread.currentThread().sleep(20);}catch(Exception e){}
			elapsedTime += 20;
		}
		// The graph is completed and then left stopped for the caller to run.
		graph.setupComplete();

		graph.stop();
		
		sendEvent(4);
		// The info strings go out once; resetting the count keeps a later call from sending them
		// again.
		if(infoCount > 0) {
			try {
				byte[][] tmp = new byte[infoCount][];
				for(int i = 0; i < infoCount; i++) tmp[i] = infoEntries[i];
				fireEvent(tmp, 151);
				infoCount = 0;
			}catch(Exception e) { e.printStackTrace(); }
		}
		// The caller owns the returned graph, so closeSource will not dispose it.
		ownsGraph = false;
		return graph;
	}

	/**
	 * Build Java source filter for media type (usually called by graph).
	 * @param mt	DSMediaType to be connected
	 * @return the created source filter
	 */
	public synchronized CompressedJavaSource createSourceFilter(DSMediaType mt) {
		// Called from the per-track threads started in parseTrack. Being synchronized, concurrent
		// calls update filterCount and the filter fields one at a time.
		if(status != 5) reportError(5, -150);
		
		// Gives createGraph up to 4000 ms to create the graph this filter should join.
		long t1 = System.currentTimeMillis();
		while(graph == null && (System.currentTimeMillis()-t1) < 4000) {
			try { Thread.currentThread().sleep(100); } catch (Exception e) {}
		}
		
		// Falls back to a private graph that this source owns and closeSource disposes; a later
		// createGraph reuses it.
		if(graph == null) {
			graph = DSGraph.createFilterGraph(512, null);
			ownsGraph = true;
		}
		DSJUtils.logln(3, new StringBuffer("creating source filter for: ").append(mt.toString()).toString());
		// The major type decides which field keeps the filter; other types are still counted in
		// filterCount.
		CompressedJavaSource jf = graph.insertCompressedSourceFilter(2, mt, this);
		if(mt.getMajorType() == DSMediaType.MT_VIDEO) {
			videoFilter = jf;
		}else if(mt.getMajorType() == DSMediaType.MT_AUDIO) {
			audioFilter = jf;
		}
		// This count is what createGraph and parseBlock compare against expectedStreamCount.
		filterCount++;
		return jf;
	}


	/**
	 * Null until createGraph has built the array.
	 */
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}

	
	/**
	 * An entry is null when the container has no track of that kind.
	 */
	public DSMediaType[] getMediaTypes() {
		return new DSMediaType[]{videoType, audioType};
	}
	
				
	private boolean hasBufferedTime(int ms) {
		
		// Files always count as buffered. A network source is buffered only when some filter holds
		// more than ms milliseconds.
		if(fileSource) return true;
		for(int i = 0; i < filters.length; i++) {
				if(filters[i].getMaxBufferedTime() > ms) return true;
			}
		return false;
	}

	private Cue findCue(int ms) {
		if(cueList != null) {
			// Takes the first cue in stored order with time at or after ms. For example, cues at
			// 0, 5000 and 10000 with ms 6000 give the 10000 cue; a target past the last cue gives
			// null.
			for(int i = 0; i < cueList.size(); i++) {
				Cue next = (Cue)(cueList.get(i));
				if(next.cueTime >= ms) return next;
			}
		}
		return null;
	}

	// grows the read buffer, keeping the first "keep" bytes
	private static byte[] resize(int keep, int required, byte[] data) {
		// Requests above 4 MiB leave the array unchanged.
		if(required > 4194304) {
			DSJUtils.logln(7, new StringBuffer("invalid resize request: ").append(required).toString());
			return data;
		}
		byte[] head = new byte[keep];
		System.arraycopy(data, 0, head, 0, head.length);
		// The new length is at least 2.5 times the old one. For example, 65536 bytes with 100000
		// required gives max(101024, 163840) = 163840.
		byte[] resized = new byte[Math.max(required + 1024, (int)(data.length * 2.5f))];
		System.arraycopy(head, 0, resized, 0, head.length);
		DSJUtils.logln(7, new StringBuffer("resized, required: ").append(required).append(" nl ").append(resized.length).toString());
		return resized;
	}

	/**
	 * One seek-head entry: the referenced element's id bytes and its position relative to
	 * levelOneOffset.
	 */
	final class SeekEntry {
		private byte[] id;
		private int position;
		
		private SeekEntry(byte[] id, int pos) {
			this.id = id;
			this.position = pos;
			DSJUtils.log(7, "SeekEntry: ");
			for(int i = 0; i < this.id.length; i++) DSJUtils.log(7, DSJUtils.hex(this.id[i]));
			DSJUtils.logln(7, new StringBuffer(", pos.:").append(this.position).toString());
		}
	}

	/**
	 * One cue point: cue time, track number, and cluster position relative to levelOneOffset.
	 */
	final class Cue {
		private int cueTime;
		private int cueTrack;
		private int cuePosition;
		
		private Cue(int time, int track, int pos) {
			this.cueTime = time;
			this.cueTrack = track;
			this.cuePosition = pos;
			DSJUtils.logln(7, toString());
		}
		
		public final String toString() {
			return new StringBuffer("Cue: ").append(cueTime).append(", track ").append(cueTrack).append(", pos.:").append(cuePosition).toString();
		}
	}


	/**
	 * Runs once on the scheduler thread. For files, it pauses the graph, flushes the filters and
	 * moves the file pointer to the cue's cluster. For network sources, it only skips ahead within
	 * data already buffered.
	 */
	final class SeekTask extends TimerTask {
		private int seekTime;
		
		private SeekTask(int ms) {
			super();
			seekTime = ms;
		}
		
		public final void run() {
			try{
				// the cue is looked up before the reader is held: a seek past the last cue finds none and leaves it reading on
				Cue nextCue = findCue(seekTime);
				// A file target past the last cue does nothing; network sources go on without a
				// cue.
				if(fileSource && nextCue == null) return;
				seekInProgress = true;
				// Waits until the reader has left the cluster it is in, so the file pointer is not
				// moved mid-cluster.
				while(readPaused) {try {Thread.currentThread().sleep(10);} catch(Exception e) {}}
				graph.getTime();

				DSJUtils.logln(3, new StringBuffer("current read position: ").append(file.getFilePointer()).toString());
				sendEvent(10);
				boolean checkBuffered = hasBufferedTime(seekTime);
				if(fileSource) {
					DSJUtils.logln(3, new StringBuffer("going to cue: ").append(nextCue.toString()).toString());
					graph.setGraphRate(0.0f);
					// Example: played up to 12000 ms and seeking to a cue at 30000 gives baseTime
					// 12000 and firstClusterTime 30000. A block at 30040 then gets 12000 + 40 =
					// 12040.
					baseTime = videoSampleTime;
					for(int i = 0; i < filters.length; i++) filters[i].flush();
					// Cue positions are relative to the segment data, hence the added
					// levelOneOffset.
					file.seek(levelOneOffset + nextCue.cuePosition);
					seekInProgress = false;
					// Clearing seekInProgress first lets the reader resume, now from the cue's
					// cluster.
					firstClusterTime = nextCue.cueTime;
					try{ Thread.currentThread().sleep(100); }catch(Exception e ) {}
					graph.setGraphRate(1.0f);
					return;
				}else if(seekTime > graph.getTime() && checkBuffered) { 
					seekInProgress = true;
					for(int i = 0; i < filters.length; i++) filters[i].flushBuffers(seekTime, false);
					for(int i = 0; i < filters.length; i++) filters[i].start();
					seekInProgress = false;
					graph.setGraphRate(1.0f);
					return;
				}
				// Any other case returns with no repositioning after this pause.
				try{ Thread.currentThread().sleep(500); } catch(Exception e) {}
			}catch(Exception e) {
				// Failures are reported as event 152, carrying the source id and the exception
				// text.
				fireEvent(new String[]{String.valueOf(getID()), "0", String.valueOf(32), new StringBuffer("seek request error ").append(e.toString()).toString()}, 152); 
			}
		}
	}
	
	/**
	 * Runs on its own thread from the constructor and reads elements strictly in stream order. All
	 * reads go through readBytes, which tracks the cumulative bytesRead that the cluster and
	 * block-group loops use to know when an element is used up.
	 */
	final class EbmlReader extends ReceiverThread {

		private int bytesRead;
		/**
		 * Sleep time used for pacing file reads, derived from the filters' queue sizes.
		 */
		private int frameDelay = 10;
		private int videoTimecode;
		private int audioTimecode;
		/**
		 * Defaults of 40 and 27 ms apply until two increasing block timecodes of a track have been
		 * seen.
		 */
		private int videoFrameDuration = 40;
		private int audioFrameDuration = 27;
		private int lastVideoTimecode;
		private int lastAudioTimecode;

		private InputStream inputStream;
		private boolean clusterReached;
		/**
		 * Set for MPEG-4 video codec ids, where parseBlock marks key frames by inspecting frame
		 * bits rather than relying only on the block flag.
		 */
		private boolean needsKeyframeScan;
		/**
		 * Grown to the largest lace count seen and reused for every block.
		 */
		private int[] laceSizes = new int[1];
		
		private EbmlReader(InputStream inputStream) {
			super();
			this.inputStream = inputStream;
			running = true;
		}
		
		final void finish() {
			running = false;
		}
		
		public final void run() {
			int elementId;
			int elementSize;

			// Each pass reads one four-byte id and handles that element whole, except Segment,
			// whose children are read as the following elements.
			while(lastReadResult != -1 && running) {
				try{
					// Ids 0 to 9 are the top-level elements, 15200 marks a Void element, and -1
					// marks anything else.
					if((elementId = readElementId()) >= 0) {
						switch(elementId) {
							case 0: // EBML header
								int headerData = 0;
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.dump(7, "ebml", buffer, 0, elementSize);
								if(debugLevel > 3) streamParser.parseInt(0, buffer, 0, elementSize, -1);
								// The doctype value must be one of four accepted codes; otherwise
								// the DSJException lands in the catch below, which closes the
								// source.
								if((headerData = streamParser.parseInt(0, buffer, 0, elementSize, 15004)) != DSJUtils.subTypeFromFCC("webm", true) &&
									headerData != DSJUtils.subTypeFromFCC("weba", true) &&
									headerData != 1700949367 && 
									headerData != 1869840243) throw new DSJException(new StringBuffer("unsupported doctype: ").append(DSJUtils.hex(streamParser.parseInt(0, buffer, 0, elementSize, 15004))).toString(), DSJException.E_UNSUPPORTED);
								break;
							case 1: // Segment header
								elementSize = readElementSize();
								DSJUtils.logln(7, new StringBuffer("found segment, length ").append(elementSize).toString());
								// Only the first Segment counts. The position after its size field
								// is the origin for seek-head and cue offsets.
								if(fileSource && levelOneOffset < 0) {
									levelOneOffset = (int)file.getFilePointer();
									DSJUtils.logln(7, new StringBuffer("levelOneOffset ").append(levelOneOffset).toString());
								}
								break;
							case 2: //SeekHead
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.logln(7, new StringBuffer("seekHead, size ").append(elementSize).toString());
								seekPending = true;
								// Only the first seek head is parsed here; parseSeekHead may then
								// jump through the file and come back.
								if(seekEntries == null) {
									try { parseSeekHead(buffer, 0, elementSize, true); }catch(Exception e) {}
								}
								break;
							case 3: // Info
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.dump(7, "info", buffer, 0, elementSize);
								if(debugLevel > 3) streamParser.parseInt(3, buffer, 0, elementSize, -1);
								// the parser reads the Info children from the offset on, past a leading CRC-32 element (0xBF, 6 bytes)
								duration = (int)streamParser.parseFloat(3, buffer, (buffer[0]&0xff) == 0xbf ? 6 : 0, elementSize, 15027);
								// A missing or non-positive duration marks the stream as unknown
								// length, which makes createGraph wait for sourcesReady.
								if(duration <= 0) {duration = 0; unknownDuration = true;}
								streamParser.parseInt(3, buffer, 0, elementSize, 15026);
								try{
									// Both app strings are added only if two slots are still free.
									if(infoCount + 2 <= infoEntries.length) {
										infoEntries[infoCount++] = new StringBuffer("Muxing app: ").append(streamParser.parseString(3, buffer, 0, elementSize, 15029)).toString().getBytes(); 
										infoEntries[infoCount++] = new StringBuffer("Writing app: ").append(streamParser.parseString(3, buffer, 0, elementSize, 15030)).toString().getBytes(); 
									}
								}catch(Exception e) {}
								break;
							case 4: // Cluster
								seekPending = false;
								clusterReached = true;
								// The four id bytes were already read, so the cluster starts four
								// bytes before the pointer.
								if(fileSource && firstClusterOffset < 0) firstClusterOffset = (int)(file.getFilePointer() - 4);
								elementSize = readElementSize();
							    readCluster(elementSize);
								break;
							case 5: // Tracks
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								// the track entries follow a leading CRC-32 element (0xBF, 6 bytes), whose bytes may hold the TrackEntry id
								int bytesInspected = (buffer[0]&0xff) == 0xbf ? 6 : 0;
								// Steps through the track entries one at a time until the parser
								// finds no further entry.
								while(bytesInspected < elementSize) {
									byte[] trackData;

									if((trackData = streamParser.getHeader(15100, buffer, bytesInspected, elementSize)) == null) {
										DSJUtils.logln(7, new StringBuffer("no more trackdata ").append(bytesInspected).append(" ").append(elementSize).toString());
										break;
									}

									DSJUtils.dump(7, new StringBuffer("track ").append(trackData.length).toString(), trackData);
									if(debugLevel > 3) streamParser.parseInt(15100, trackData, 0, trackData.length, -1);
									parseTrack(trackData);

									// skip the id byte, the size field and the track entry
									bytesInspected++;
									// Example: a one-byte id, a two-byte size field and a 120-byte
									// entry advance bytesInspected by 123.
									int sizeLength = DSJUtils.readEBML_int(buffer, bytesInspected)[1];
									bytesInspected += sizeLength + trackData.length;
								}
								break;
							case 6: //Cues
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.logln(7, new StringBuffer("cues, size ").append(elementSize).toString());
								seekPending = true;
								// Cues are parsed once; a later Cues element is only read past.
								if(cueList == null) {
									try { parseCues(buffer, 0, elementSize); }catch(Exception e) {}
								}
								break;
							case 7: //Attachments
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.logln(7, new StringBuffer("attachments, size ").append(elementSize).toString());
								// Searches the attachments for the id bytes 0x46 0x5C and copies
								// that child's payload into one free info slot.
								int p1 = DSJUtils.findBytes(buffer, 0, elementSize, new byte[]{0x46, 0x5C}, 2);
								if(p1 > 0 && infoCount < infoEntries.length) {
									int[] n1 = DSJUtils.readEBML_int(buffer, p1+2);
									// Example: the id at 10 with a one-byte size of 20 copies
									// buffer[13] to buffer[32]. A payload that would end past the
									// element or the buffer is not copied.
									if(n1[0] >= 0 && n1[1] >= 0 && (long)p1 + 2 + n1[1] + n1[0] <= Math.min(elementSize, buffer.length)) {
										infoEntries[infoCount] = new byte[n1[0]];
										System.arraycopy(buffer, p1+2+n1[1], infoEntries[infoCount++], 0, n1[0]);
									}
								}
								break;
							case 8: //Chapters
								elementSize = readElementSize();
								// Chapters and Tags are read only to move past them.
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.logln(7, new StringBuffer("chapters, size ").append(elementSize).toString());
								break;
							case 9: //Tags
								elementSize = readElementSize();
								lastReadResult = readBytes(buffer, 0, elementSize);
								DSJUtils.logln(7, new StringBuffer("tags, size ").append(elementSize).toString());
								break;
							case 15200: // void element, skipped
								int sl = 0;
								// readElementId has already read four bytes: the id and the start
								// of the size field, whose total length sl is taken from byte 1.
								sl = DSJUtils.getVIntLength(buffer[1]);
								int fourthByte = sl-3;
								if(fourthByte > 0) readBytes(buffer, 4, fourthByte+4);
								elementSize = DSJUtils.readEBML_int(buffer, 1)[0];
								DSJUtils.dump(7, new StringBuffer("void ").append(", length ").append(elementSize).toString(), buffer, 0, fourthByte > 0 ? fourthByte+4 : 4);
								// With sl 1, the four bytes already hold 2 payload bytes, so size
								// 10 reads 8 more. From sl 3 up, the bytes read so far are the id
								// and size only, so the full size is read.
								if(sl < 3) readBytes(buffer, 0, elementSize - (4-(sl+1)));
								else readBytes(buffer, 0, elementSize);
								break;
							default:
								DSJUtils.logln("MKVSource - unknown element ");
								break;
						}
						// Pauses after each element, longer after a cluster, which paces reading;
						// then stays idle while a seek is repositioning the file.
						try{ Thread.sleep(elementId == 4 ? 100 : 10);}catch(InterruptedException i) {}
						while(seekInProgress) {try{ Thread.sleep(10);}catch(InterruptedException i) {}}
					}else {
						// A file reader that found a seek head or cues but no cluster yet jumps to
						// the first cluster, or to the header end when its offset is unknown.
						// Otherwise an unrecognized id ends the loop.
						if(fileSource && seekPending && !clusterReached) {
							try{
								seekPending = false;
								file.seek(firstClusterOffset < 0 ? headerEndPosition : firstClusterOffset);
							}catch(Exception e) { break; }
						}else break;
					}
				  }catch(Exception e) {
					DSJUtils.logErr(1, e, "MKVSource, read");
					closeSource(true);
					running = false;
				}
			}
		    // Runs however the loop ended, so the filters always receive their end markers.
		    finishSource();
		}

		private int readBytes(byte[] buf, int offset, int numBytes) {
			
			// numBytes is an end index into the buffer; a value below offset is taken as a count
			// instead, so readBytes(buf, 4, 2) fills indices 4 and 5.
			if(numBytes < offset) numBytes += offset;
			// Only the bytes before offset survive the resize; reading continues into the new
			// array.
			if(numBytes > buf.length) buffer = resize(offset, numBytes, buf);
			int numRead = 0;
			
			// Stream reads may return fewer bytes than asked, so the loop repeats until the end
			// index is filled or the stream ends.
			while(numRead != -1 && offset < numBytes) {
				try {
					if(fileSource) {
						numRead = file.read(buffer, offset, numBytes - offset);
					}else{
						numRead = inputStream.read(buffer, offset, numBytes - offset);
					}
				
					// At end of stream bytesRead becomes -1, which stops the cluster loop and
					// block-group loop.
					if(numRead != -1) {
						bytesRead += numRead;
						try{
							if(recording) {
								recordingStream.write(buffer, offset, numRead);
								recordingStream.flush();
							}
						}catch(IOException ie) {}
					}else bytesRead = -1;
					offset += numRead;
				} catch (Exception e) {
					// Messages containing "read error", "closed" or "write error" are not logged;
					// in every case the read returns -1.
					if(e.toString().toLowerCase().indexOf("read error") < 0 && e.toString().toLowerCase().indexOf("closed") < 0 && e.toString().toLowerCase().indexOf("write error") < 0) {
						DSJUtils.logln(1, new StringBuffer("MKVSource, read: ").append(e.toString()).append(" ").append(offset).append(" ").append(numBytes).toString());
					}
					bytesRead = -1;
					return -1;
				}
			}
			// Returns the end index reached, or -1 if the stream ended.
			return numRead < 0 ? -1 : offset;
		}
		

		private void readCluster(int numBytes) {
			// The label lets a cluster of unknown size hand over to the next cluster without
			// returning, giving it a fresh byte count.
			cluster:
			while(true) {
				int startBytes = bytesRead;
				DSJUtils.logln(5, new StringBuffer("found cluster, length ").append(numBytes).toString());
				// Holds off SeekTask until this cluster has been left.
				readPaused = true;

				if(fileSource) {
					try{DSJUtils.logln(5, new StringBuffer("position ").append((int)(file.getFilePointer()-(12+levelOneOffset))).toString()); }catch(Exception e) {}
				}

				// a negative size (unknown length) reads on until the stream ends or the next cluster starts
				while((numBytes < 0 || (bytesRead - startBytes) < numBytes) && bytesRead != -1 && !seekInProgress) {
				
					readBytes(buffer, 0, 1);
					if((buffer[0] & 0xFF) == 0xBF) {	// CRC-32
						int ns = readElementSize();
						readBytes(buffer, 0, ns);
					}else if((buffer[0] & 0xFF) == 0xE7) {	//cluster timecode
						readBytes(buffer, 0, 1);
						int[] tnl = DSJUtils.readEBML_int(buffer, 0);
						readBytes(buffer, 0, tnl[0]);
						// The timecode's size field is taken from the single byte read above.
						clusterTime = DSJUtils.readInt(buffer, 0, tnl[0]);
						DSJUtils.logln(5, new StringBuffer("cluster time: ").append(clusterTime).append(" ").append(tnl[0]).toString());
						// A negative timecode switches once to relative timing, continuing from
						// the last non-negative timecode kept in timeOffset.
						if(clusterTime < 0) {
							if(!timeBaseSet) {
								timeBaseSet = true;
								if(firstClusterTime < 0) firstClusterTime = 0;
								previousClusterTime = clusterTime;
								clusterTime = timeOffset;
							}
						}else{
							// Until then, timecodes are used as read, and timeOffset follows the
							// latest one.
							if(!timeBaseSet) {
								timeOffset = clusterTime;
							}
						}
						// The first timecode seen becomes the zero point for all sample times.
						if(firstClusterTime < 0) firstClusterTime = clusterTime;
						// In relative mode each new timecode adds the difference of magnitudes to
						// the running time. For example, -5000 followed by -3000 advances
						// timeOffset by 2000.
						if(timeBaseSet && clusterTime != 0) {
							timeOffset += Math.abs(Math.abs(clusterTime) - Math.abs(previousClusterTime));
							previousClusterTime = clusterTime;
							clusterTime = timeOffset;
						}
					}else if((buffer[0] & 0xFF) == 0xAB) {	// previous cluster position
						int ns = readElementSize();
						readBytes(buffer, 0, ns);
					}else if((buffer[0] & 0xFF) == 0xA0) {	//block group
						readBlockGroup();
					}else if((buffer[0] & 0xFF) == 0xA1 || (buffer[0] & 0xFF) == 0xA3) {	//Block (,not a BlockGroup) or SimpleBlock
						readSimpleBlock((buffer[0] & 0xFF) == 0xA3);
					}else {
						if((buffer[0] & 0xFF) == 0x1F) {	// possibly the start of the next cluster
							DSJUtils.logln(7, new StringBuffer("prematurely leaving cluster after ").append(bytesRead - startBytes - 1).toString());	// subtract the 0x1F for correct padding calculations
							// Reads three more bytes into indices 1 to 3 so all four possible id
							// bytes can be compared; on no match they are dropped.
							readBytes(buffer, 1, 4);
							// A match reads the new cluster's size and restarts the loop, so each
							// cluster's byte count starts from its own id.
							if(DSJUtils.findBytes(buffer, 0, 8, clusterMarker, 4) == 0) {
								numBytes = readElementSize();
								continue cluster;
							}
						}
					}
				}
				// Reached when the cluster's bytes are used up, the stream ends, or a seek starts.
				readPaused = false;
				DSJUtils.logln(7, new StringBuffer("leaving cluster after ").append(bytesRead - startBytes).toString());
				return;
			}
		}

		
		/**
		 * Reads child elements until the group's bytes are used up. Duration and reference values
		 * are only logged, and any other byte is consumed one at a time.
		 */
		private void readBlockGroup() {
			int numBytes = readElementSize();
			int startBytes = bytesRead;
			DSJUtils.logln(6, new StringBuffer("BlockGroup, size: ").append(numBytes).toString());

			// A bytesRead of -1 (end of stream) also ends the loop.
			while((bytesRead - startBytes) < numBytes && bytesRead > 0) {
				readBytes(buffer, 0, 1);
				if((buffer[0] & 0xFF) == 0xA1 || (buffer[0] & 0xFF) == 0xA3) {
					readSimpleBlock((buffer[0] & 0xFF) == 0xA3);
				}else if((buffer[0] & 0xFF) == 0x9B) {
					int durMSize = readElementSize();
					readBytes(buffer, 0, durMSize);
					int duration = DSJUtils.readInt(buffer, 0, durMSize);
					DSJUtils.logln(6, new StringBuffer("BlockDuration ").append(duration).toString());
				}else if((buffer[0] & 0xFF) == 0xFB) {
					int refInt = readElementSize();
					readBytes(buffer, 0, refInt);
					DSJUtils.logln(6, new StringBuffer("BlockReference  ").append(DSJUtils.readEBML_sint(buffer, 0)).toString());
				}
			}
		}

		
		/**
		 * The whole block is read into buffer before parsing; the simple flag affects only the log
		 * line.
		 */
		private void readSimpleBlock(boolean simple) {
			int numBytes = readElementSize();
			readBytes(buffer, 0, numBytes);
			DSJUtils.logln(6, new StringBuffer().append(simple ? "simple " : "").append("block, size: ").append(numBytes).toString());
			parseBlock(buffer, 0, numBytes);
		}

		
		private int readElementId() {
			// The four bytes are consumed whether or not they match; the parser is asked for each
			// header type in index order, and the first one starting at offset 0 wins.
			readBytes(buffer, 0, 4);
			for(int i = 0; i < topLevelIds.length; i ++) {
				if(streamParser.getNextHeaderStart(0+i, buffer, 0, 8) == 0) return 0+i;
			}
			// A Void element is recognized by its first byte only.
			if((buffer[0] & 0xFF) == 0xEC) return 15200;	// void
			return -1;
		}


		private int readElementSize() {
			// The first size byte gives the total size-field length; readBytes with offset 1 then
			// reads the rest up to that end index.
			readBytes(buffer, 0, 1);
			readBytes(buffer, 1, DSJUtils.getVIntLength(buffer[0]));
			return DSJUtils.readEBML_int(buffer, 0)[0];
		}

		
		private void parseBlock(byte[] data, int start, int len) {
			
			// Block layout: a track-number field, a two-byte relative timecode, then the flags
			// byte. The start argument is replaced by the position after the track number.
			int[] trackNumber = DSJUtils.readEBML_int(data, 0);
			start = trackNumber[1];
			short ts = DSJUtils.readShort(data, start);
			start += 2;			
			// Bit 0x80 marks a key frame, and bits 0x06 give the lacing mode.
			int flags = data[start] & 0xFF; 
			int keyFrame = (flags & 0x80) != 0 ? 1 : 0;
			int  lacingType = (flags & 0x06) >> 1;
			int numSamples = 1;		// number of frames laced into the block
			start++;
			int dataStart = start;
			 
			DSJUtils.log(7, new StringBuffer("   Sample, track: ").append(trackNumber[0]).append(", ").append(len - start).append(" databytes at ").append(start).append("\n   header: ").toString());
			DSJUtils.dump(7, data, 0, 16);

			int sampleBytes = len-start;
			receivedBytes += sampleBytes; 
			
			if(lacingType > 0) {
				// With lacing, the first data byte holds the frame count minus one.
				numSamples = 1+(data[start++] & 0xFF);
				if(laceSizes.length < numSamples) laceSizes = new int[numSamples];
				int b0 = 0;
				int ss = 0;
				switch(lacingType) {
					case 1: //xiph
						// Each Xiph lace size is the sum of bytes up to the first one below 255,
						// so bytes 255 and 10 give 265; the last frame gets the remainder.
						for(int i = 0; i < numSamples; i++) laceSizes[i] = 0;
						for(int i = 0; i < numSamples-1; i++) {
							do{
								laceSizes[i] += data[start] & 0xFF;
								b0++;
							}while((data[start++] & 0xFF) == 255);
							ss += laceSizes[i];
						}
						laceSizes[numSamples - 1] = sampleBytes - b0 - ss - 4;
						break;
					case 2:	//fixed size
						// Fixed lacing splits the data evenly by integer division.
						for(int i = 0; i < numSamples; i++) { laceSizes[i] = sampleBytes/numSamples; }
						break;
					case 3: //EBML: First coded size absolute, following ones signed difference to previous size
						// The first size is absolute and each later one adds a signed difference,
						// so 400 then +20 gives 420.
						int[] val = DSJUtils.readEBML_int(data, start);
						start += val[1];
						ss = laceSizes[0] = val[0];
						for(int i = 1; i < numSamples-1; i++) {
							val = DSJUtils.readEBML_sint(data, start);
							start += val[1];
							laceSizes[i] = laceSizes[i-1] + val[0];
							ss += laceSizes[i];
						}
						laceSizes[numSamples-1] = sampleBytes - (start-dataStart) - ss - 4;
						break;
				}
			}else laceSizes[0] = sampleBytes;	//single sample in block

			// The frame duration is estimated from consecutive block timecodes. For example, 40
			// then 120 with 2 laced frames gives 40 ms per frame.
			if(trackNumber[0] == videoTrackNumber) {
				if(ts > lastVideoTimecode && lastVideoTimecode > 0) {
					videoFrameDuration = ts - lastVideoTimecode;
					videoFrameDuration = videoFrameDuration/numSamples;
				}
				lastVideoTimecode = ts;
			}else if(trackNumber[0] == audioTrackNumber) {
				if(ts > lastAudioTimecode && lastAudioTimecode > 0) {
					audioFrameDuration = ts - lastAudioTimecode;
					audioFrameDuration = audioFrameDuration/numSamples;
				}
				lastAudioTimecode = ts;
			}
			for(int i = 0; i < numSamples; i++) {
				// A lace that is negative or would end past the data stops the block.
				if(laceSizes[i] < 0 || start < 0 || (long)start + laceSizes[i] > data.length) break;
				// Only the first frame of a laced block keeps the block's key-frame flag.
				if(i > 0) keyFrame = 0;
				JSampleBuffer jsb;
				if(trackNumber[0] == videoTrackNumber) {
					// With no block flags set, MPEG-4 frames count as key frames when the bits
					// inspected at those offsets are zero.
					if(needsKeyframeScan && (flags) == 0 && (DSJUtils.getBits(data, (start<<3)+32, 2) == 0 || DSJUtils.getBits(data, (start<<3)+28, 4) == 0)) {
						keyFrame = 1;
					}
					// Example: cluster 2000, block offset 40, second frame (i = 1) at 20 ms, first
					// cluster 2000 and baseTime 0 give 60.
					videoTimecode = clusterTime + ts + videoFrameDuration*i;
					videoTimecode -= firstClusterTime;
					videoSampleTime = baseTime + videoTimecode;
					// Frames that would fall before time zero are skipped but still consume their
					// bytes.
					if(videoSampleTime < 0) continue;
					if(videoCodecPrivate != null) jsb = new JSampleBuffer(videoType, videoCodecPrivate, data, start, start+laceSizes[i], videoSampleTime, videoFrameIndex++, 0, keyFrame);
					else jsb = new JSampleBuffer(videoType, data, start, start+laceSizes[i], videoSampleTime, videoFrameIndex++, 0, keyFrame);
					DSJUtils.logln(5, new StringBuffer("creating video sample ").append(start).append(" ").append(laceSizes[i]).append(" flags: ").append(flags).append(" time ").append(videoTimecode).append(" lacing ").append(lacingType).toString());
					DSJUtils.dump(7, keyFrame == 1 ? "keyframe " : "", jsb.getSample(), 0, 16);
					// Pending samples are flushed first so the filters receive samples in parse
					// order.
					if(videoFilter != null && filterCount >= expectedStreamCount) {
						if(pendingSamples.size() > 0) flushPendingSamples();
						queuedVideoCount = videoFilter.putSample(jsb);
						sourcesReady = true;
						frameDelay = (queuedVideoCount+queuedAudioCount)/expectedStreamCount;
					}else{
						// Until every expected filter exists, samples are held here and counted.
						pendingSamples.add(jsb);
						queuedVideoCount++;
					}
				}else if(trackNumber[0] == audioTrackNumber) {
					audioTimecode = clusterTime + ts + audioFrameDuration*i;
					audioTimecode -= firstClusterTime;
					audioSampleTime = baseTime + audioTimecode;
					if(audioSampleTime < 0) continue;
					if(audioCodecPrivate != null) jsb = new JSampleBuffer(audioType, audioCodecPrivate, data, start, start+laceSizes[i], audioSampleTime, audioFrameIndex++, 0, keyFrame);
					else jsb = new JSampleBuffer(audioType, data, start, start+laceSizes[i], audioSampleTime, audioFrameIndex++, 0, keyFrame);
					DSJUtils.logln(5, new StringBuffer("   creating audio sample ").append(start).append(" ").append(laceSizes[i]).append(" flags: ").append(flags).append(" time ").append(audioTimecode).append(" lacing ").append(lacingType).toString());
					DSJUtils.dump(7, jsb.getSample(), 0, 16);
					if(audioFilter != null && filterCount >= expectedStreamCount) {
						if(pendingSamples.size() > 0) flushPendingSamples();
						queuedAudioCount = audioFilter.putSample(jsb);
						sourcesReady = true;
						frameDelay = (queuedVideoCount+queuedAudioCount)/expectedStreamCount;
					}else{
						pendingSamples.add(jsb);
						queuedAudioCount++;
					}
				}else if(trackNumber[0] == defaultSubtitleTrack) {
					// Subtitle frames are fired as raw bytes in event 151 and never reach a
					// filter.
					try{
						subtitleBuffer = new byte[laceSizes[i]];
						System.arraycopy(data, start, subtitleBuffer, 0, laceSizes[i]);
						fireEvent(new byte[][]{subtitleBuffer}, 151);
					}catch(Exception e) {}
				}else{
					DSJUtils.logln(5, new StringBuffer("MKVSource - unknown / inactive track, ID: ").append(trackNumber[0]).toString());
				}

				// Only file sources are paced, by at most 20 ms per frame, so reading does not run
				// far ahead of the filters' queues.
				if(fileSource) {
					try{Thread.currentThread().sleep(Math.min(20, frameDelay/numSamples));}catch(InterruptedException e){}
				}
				start += laceSizes[i];
			}

		}
		
		private void finishSource() {
			try {
				// A one-byte end marker, timed 10 after the last sample and numbered one past it,
				// closes each filter's stream; event -1 follows.
				if(videoFilter != null) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, videoSampleTime+10, videoFrameIndex+1, -1, 128));
				if(audioFilter != null) audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, audioSampleTime+10, audioFrameIndex+1, -1, 128));
				sendEvent(-1);
			} catch(Exception e) {}
		}

		/**
		 * Removes from the front, keeping arrival order, and picks the filter by each sample's
		 * major type.
		 */
		private void flushPendingSamples() {
			while(pendingSamples.size() > 0) {
				Object jsb = pendingSamples.remove(0);
				if(((JSampleBuffer)jsb).getMediaType().getMajorType() == DSMediaType.MT_VIDEO) {
					 videoFilter.putSample((JSampleBuffer)jsb);
				}else if(((JSampleBuffer)jsb).getMediaType().getMajorType() == DSMediaType.MT_AUDIO){
					audioFilter.putSample((JSampleBuffer)jsb);
				}
			}
		}
		

		private void parseTrack(byte[] data) throws Exception {
			int type = -1;
			int ct;
			// The parsed values are used as the track number and the track type.
			int id  = streamParser.parseInt(15100, data, 0, data.length, 15150);
			int tt  = streamParser.parseInt(15100, data, 0, data.length, 15152);

			DSMediaType mt = new DSMediaType();
			long ftc = 0;
			int objectType = 1;	// AAC object type
			int fts = 1;	// sample rate factor for HE AAC (SBR)
			if(DSEnvironment.getDebugLevel() > 3) streamParser.parseInt(15100, data, 0, data.length, -1);
			
			String codecID;
			// A track without a codec id throws, which ends the Tracks loop through the reader's
			// catch.
			if((codecID = streamParser.parseString(15100, data, 0, data.length, 15165)) == null) throw new DSJException("MKVSource - no codec ID", DSJException.E_INVALID_ARG);
			DSJUtils.logln(7, new StringBuffer("MKV - codecID: ").append(codecID).toString());
			// Vorbis and VP8 are also matched by substring; most other ids need an exact,
			// case-insensitive match, while AAC is matched by the substring "A_AAC".
			if(codecID.equalsIgnoreCase("A_VORBIS") || codecID.toUpperCase().indexOf("VORBIS") != -1) {
				ftc = 1398759263L;
			}else if(codecID.equalsIgnoreCase("V_VP8") || codecID.toUpperCase().indexOf("VP8") != -1) {
				ftc = 1599492222L;
			}else if(codecID.equalsIgnoreCase("A_AC3")) {
				ftc = 8192;
			}else if(codecID.equalsIgnoreCase("V_MPEG4/ISO/AVC")) {
				ftc = DSJUtils.subTypeFromFCC("AVC1");
			}else if(codecID.indexOf("A_AAC") != -1) {
				ftc = 255;
				if(codecID.equalsIgnoreCase("A_AAC/MPEG4/LC/SBR") || codecID.equalsIgnoreCase("A_AAC/MPEG2/LC/SBR")) {
					objectType = 2;
					fts = 2;
				}else if(codecID.equalsIgnoreCase("A_AAC/MPEG4/LC") || codecID.equalsIgnoreCase("A_AAC/MPEG2/LC")) {
					objectType = 1;
				}else if(codecID.equalsIgnoreCase("A_AAC/MPEG4/MAIN") || codecID.equalsIgnoreCase("A_AAC/MPEG2/MAIN")) {
					objectType = 0;
				}
			}else if(codecID.equalsIgnoreCase("A_MPEG/L1")) {
				ftc = 0x67;
			}else if(codecID.equalsIgnoreCase("A_MPEG/L2")) {
				ftc = 0x68;
			}else if(codecID.equalsIgnoreCase("A_MPEG/L3")) {
				ftc = 0x55;
			}else if(codecID.equalsIgnoreCase("A_PCM/INT/LIT") || codecID.equalsIgnoreCase("A_PCM/INT/BIG")) {
				ftc = 0x64;
			}else if(codecID.equalsIgnoreCase("V_MPEG1")) {
				ftc = 0x2C;
			}else if(codecID.equalsIgnoreCase("V_THEORA")) {
				ftc = 0xFB;
			}else if(codecID.equalsIgnoreCase("V_MPEG4/ISO/AP") || codecID.equalsIgnoreCase("V_MPEG4/ISO/ASP") || codecID.equalsIgnoreCase("V_MPEG4/ISO/SP")) {
				ftc = 0x82;
				needsKeyframeScan = true;
			}else if(codecID.equalsIgnoreCase("V_MS/VFW/FOURCC")) {
				// This marker makes the video branch read the real subtype from the codec private
				// data.
				ftc = -2;
			}

			// Vorbis and VP8 get separate subtype codes; every other value is used as it is, and
			// unknown codec ids give 0.
			ct = ftc == 1398759263L ? -1926246133 : ftc == 1599492222L ? 808996950 : ftc == 1598112627L ? 8192 : (int)ftc;

			switch(tt) {
				case 0x01:	//VIDEO
					// A later video track replaces the number, so only its blocks become video
					// samples, though each video track counts toward expectedStreamCount.
					videoTrackNumber = id;
					mt.setMajorType(DSMediaType.MT_VIDEO);
					mt.setSubType(ct);
					if(ftc == DSJUtils.subTypeFromFCC("AVC1")) mt.setFormatType(DSMediaType.MPEG2_VIDEO_INFO);
					else mt.setFormatType(DSMediaType.VIDEO_INFO);
					
					streamParser.parseInt(15100, data, 0, data.length, 15156);
					int width = streamParser.parseInt(15100, data, 0, data.length, 15181);
					int height = streamParser.parseInt(15100, data, 0, data.length, 15182);
					// display width / height, if given
					try{
						int d_width = streamParser.parseInt(15100, data, 0, data.length, 15187);
						int d_height = streamParser.parseInt(15100, data, 0, data.length, 15188);
						// Only VP8 with a display width differing from the coded width gets a
						// 16-byte format block holding display width and height at bytes 12 and
						// 14.
						if(d_width > 0 && d_width != width && ftc == 1599492222L) {
							byte[] ba = new byte[16];
							DSJUtils.writeShort((short)d_width, ba, 12);
							DSJUtils.writeShort((short)d_height, ba, 14);
							mt.setFormatBlock(ba);
						}
					}catch(Exception e) {}
					
					float fps = streamParser.parseFloat(15100, data, 0, data.length, 15193);
					// A frame rate that is missing (NaN) or at most 1 becomes 25.
					mt.configureVideoType(width, height, 0, new Float(fps).isNaN() | fps <= 1 ? 25 : fps); 
					byte[] privData;
					if((privData = streamParser.getHeader(15166, data, 0, data.length)) != null) {
					      DSJUtils.dump(4, "codec private ", privData);
					      boolean isH264 = false;
					      if(ct == DSJUtils.subTypeFromFCC("AVC1")) {
					    	  // first parameter set and the one following it, both with their 2 byte length, behind a 16 byte header
					    	  int ps = 2 + ((privData[6] & 0xFF) << 8) + (privData[7] & 0xFF);
					    	  // Example: a parameter set of 25 bytes gives ps 27 and pp 33; a
					    	  // count byte of 1 there moves pp to 34; a second set of 4 bytes
					    	  // gives pl 6 and a 55-byte block.
					    	  int pp = ps+6;
					    	  if(privData[pp] == 1) pp++;
					    	  int pl = 2 + ((privData[pp] & 0xFF) << 8) + (privData[pp+1] & 0xFF);
					    	  byte[] ba = new byte[ps+22+pl];
					    	  System.arraycopy(privData, 0, ba, 16, 6);
					    	  System.arraycopy(privData, 6, ba, 22, ps);
					    	  System.arraycopy(privData, pp, ba, ps+22, pl);
					    	  mt.setFormatBlock(ba);
					      }else if(ct >= 0) {
							// Other known video codecs get the private data placed after 16 zero
							// bytes.
							byte[] ba = new byte[16+privData.length];		// track data + std vf header
							System.arraycopy(privData, 0, ba, 16, privData.length);
							mt.setFormatBlock(ba);
					      }else if(ct == -2) {
						      // The FourCC is read little-endian at offset 16 of the private data;
						      // it replaces the subtype.
						      mt.setSubType(DSJUtils.readInt_LE(privData, 16));
						      mt.setBitDepth(24);
						      // These FourCCs turn on the key-frame inspection in parseBlock.
						      needsKeyframeScan = mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("mp4v", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("DX50", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("XviD", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("xvid", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("Div3", true) ||
						      mt.getSubType() == DSJUtils.subTypeFromFCC("DX40", true);
						      
						      if(mt.getSubType() == DSJUtils.subTypeFromFCC("H264", false) ||
							      mt.getSubType() == DSJUtils.subTypeFromFCC("h264", false) ||
							      mt.getSubType() == DSJUtils.subTypeFromFCC("AVC1", false) ||
							      mt.getSubType() == DSJUtils.subTypeFromFCC("avc1", false)) {
							      mt.setFormatType(DSMediaType.MPEG2_VIDEO_INFO);
						    	  isH264 = true;
						      }
						      // The format type picked here overrides the H264 choice above only
						      // for this one subtype, or when key-frame inspection is on.
						      if(mt.getSubType() == 826496599) {
						    	  mt.setFormatType(DSMediaType.VIDEO_INFO2);
						      }else if(needsKeyframeScan) {
						    	  mt.setFormatType(DSMediaType.MPEG2_VIDEO_INFO);
						      }

						      // Bytes past the first 40 of the private data go after a 16-byte
						      // header; for some H264 subtypes byte 15 is then set.
						      if(privData.length > 40) {
									byte[] ba = new byte[16+(privData.length-40)];
									System.arraycopy(privData, 40, ba, 16, privData.length-40);	
									mt.setFormatBlock(ba);
									if(isH264) {
										switch(mt.getSubType()) {
											case -1926401589: ba[15] = 0x02; break;
											case 826496577: case 828601953: ba[15] = 0x01; break;
										}
									}
							   }
					      }
					}

					int ef = -1;
					try { 
						// Content encoding value 3 makes the encoding's data the codec private
						// passed with each sample.
						if((ef = streamParser.parseInt(15100, data, 0, data.length, 15207)) == 3) {
							videoCodecPrivate = (byte[])streamParser.parseObject(15100, data, 0, data.length, 15208);
						}
					}catch(Exception e) {}

					videoType = mt.copy();
					break;
				case 0x02:	//AUDIO
					// Only the first audio track is used; later ones return early and are not
					// counted.
					if(audioTrackNumber > 0) return;

					audioTrackNumber = id;
					mt.setMajorType(DSMediaType.MT_AUDIO);
					mt.setSubType(ct);
					mt.setFormatType(ftc == 1398759263L ? DSMediaType.VORBISFORMAT : DSMediaType.WAVEFORMAT);
					streamParser.parseInt(15100, data, 0, data.length, 15156);
					streamParser.parseInt(15100, data, 0, data.length, 15154);

					float sr = streamParser.parseFloat(15100, data, 0, data.length, 15195);
					int cc = streamParser.parseInt(15100, data, 0, data.length, 15197);
					// The sample rate is multiplied by fts, so a 24000 SBR track is configured as
					// 48000, always with 16 bits.
					mt.configureAudioType((int)sr*fts, 16, cc, 0);

					if((privData = streamParser.getHeader(15166, data, 0, data.length)) != null) {
						// Vorbis private data holds a count byte, two size bytes and then the
						// headers. The block stores the three sizes at bytes 0, 4 and 8–9, for
						// example sizes 30 and 100 in 4000 bytes give a third size of 3867.
						if(ftc == 1398759263L) {
							byte[] ba = new byte[12 - 3 + privData.length];
							ba[0] = privData[1];
							ba[4] = privData[2];
							int s3 = privData.length - 3 - (ba[0] & 0xFF) - (ba[4] & 0xFF);
							ba[8] = (byte)s3;
							ba[9] = (byte)(s3 >> 8);
							System.arraycopy(privData, 3, ba, 12, privData.length-3);
							mt.setFormatBlock(ba);
						}else{
							mt.setFormatBlock(privData);
						}
					}

					// A two-byte configuration is built from objectType, the sample-rate index (0
					// if the rate is not listed) and the channel count, replacing any block set
					// above.
					if(ct == 255) {
						int otypeIdx = 0;
						for(int i = 0; i < DSConstants.AACSampleRates.length; i++) {
							if(sr == DSConstants.AACSampleRates[i]) {
								otypeIdx = i;
								break;
							}
						}
						byte[] ba = new byte[2];
						// Example: objectType 1, index 3 and 2 channels give the bytes 0x09 and
						// 0x90.
						ba[0] = (byte)((objectType << 3) | (otypeIdx >> 1));
						ba[1] = (byte)(((otypeIdx & 0x01) << 7) | (cc << 3));
						mt.setFormatBlock(ba);
						BitstreamParser aacp = BitstreamParser.createForType(BitstreamParser.AAC);
						aacp.parseInt(BitstreamParser.AAC_ASC, ba, 0, ba.length, -1);
					}

					try { 
						if((ef = streamParser.parseInt(15100, data, 0, data.length, 15207)) == 3) {
							audioCodecPrivate = (byte[])streamParser.parseObject(15100, data, 0, data.length, 15208);
						}
					}catch(Exception e) {}

					audioType = mt.copy();
					break;
				case 0x11:	//SUBTITLE
					// Subtitle tracks never create filters; they only choose which track's blocks
					// become subtitle events.
					if(subtitleIndex < subtitleTracks.length) subtitleTracks[subtitleIndex++][0] = id;
					try{
						String lang;
						if((lang = streamParser.parseString(15100, data, 0, data.length, 15164)) == null) lang = "eng";
						String name = streamParser.parseString(15100, data, 0, data.length, 15163);
						DSJUtils.logln(5, new StringBuffer("subtitles ").append(codecID).append(", ").append(lang).append(", ").append(name).toString());
						type = streamParser.parseInt(15100, data, 0, data.length, 15154);
						// A missing language counts as "eng"; the last qualifying track becomes
						// the default.
						if(lang.equalsIgnoreCase("eng") || type == 0x01) {
							defaultSubtitleTrack = id;
							DSJUtils.logln(5, new StringBuffer("default subtitle track: ").append(defaultSubtitleTrack).toString());
						}
					}catch(Exception e) {}
					// Returns before the stream count, so subtitles never delay createGraph.
					return;
				default:
					DSJUtils.logln(3, new StringBuffer("unsupported track type ").append(tt).toString());
					return;
			}
			// Counted before the filter exists; parseBlock holds samples back until filterCount
			// catches up.
			expectedStreamCount++;
			// Runs on a separate thread after 100 ms so the reader is not blocked while
			// createSourceFilter waits for the graph.
			Runnable starter = new Runnable() {
				private final DSMediaType mediaType;
				
				{ mediaType = mt; }
				
				public final void run() {
					try { Thread.sleep(100); }
					catch(InterruptedException e) {}
					MKVSource.this.createSourceFilter(mediaType);
				}
			};
			new Thread(starter).start();
		}
		
		/**
		 * Collects the id and position of each entry. For a file, the first call (jump true) also
		 * visits the referenced Cues and nested seek heads before seeking back to where the reader
		 * stopped.
		 */
		private void parseSeekHead(byte[] buffer, int offset, int length, boolean jump) {
			DSJUtils.dump(7, "parsing seekhead", buffer, 0, length);
			if(seekEntries == null) seekEntries = new Vector();
			int idIndex = -1;
			byte[] idEl = null;
			// Each entry is found by byte search: the entry marker, then the id field 0x53 0xAB,
			// then the position field 0x53 0xAC. A missing piece ends the scan.
			while(offset < length) {
				if((idIndex = DSJUtils.findBytes(buffer, offset, length, new byte[]{0x4D, (byte)0xBB}, 2)) < 0) break;
				int[] esl = DSJUtils.readEBML_int(buffer, idIndex+2);
				offset = idIndex + 2 + esl[1];
				int idEIndex = DSJUtils.findBytes(buffer, offset, length, new byte[]{0x53, (byte)0xAB}, 2);
				if(idEIndex < 0) break;
				esl = DSJUtils.readEBML_int(buffer, idEIndex+2);
				int idEStart = idEIndex + 2 + esl[1];
				// An id field whose length is negative or runs past the data ends the scan.
				if(esl[0] < 0 || (long)idEStart + esl[0] > Math.min(length, buffer.length)) break;
				idEl = new byte[esl[0]];
				System.arraycopy(buffer, idEStart, idEl, 0, esl[0]);
				offset = idEStart + esl[0];
				int posIndex = DSJUtils.findBytes(buffer, offset, length, new byte[]{0x53, (byte)0xAC}, 2);
				if(posIndex < 0) break;
				esl = DSJUtils.readEBML_int(buffer, posIndex+2);
				int posStart = posIndex + 2 + esl[1];
				int pos = DSJUtils.readInt(buffer, posStart, esl[0]);
				offset = posStart + esl[0];
				// Entries go into one shared list, so a nested seek head parsed below adds entries
				// that this loop also visits, since it reads size() on each pass.
				seekEntries.add(new SeekEntry(idEl, pos));
			}

			// visit the cues and further seek heads referenced here, then return to the end of the header
			if(fileSource && jump) {
				try{
					if(headerEndPosition < 0) headerEndPosition = (int)file.getFilePointer();
				}catch(IOException io) {}

				// The reader's position is recorded first, so reading resumes there once the jumps
				// are done.
				for(int i = 0; i < seekEntries.size(); i++) {
					SeekEntry entry = (SeekEntry)seekEntries.get(i);
					// Only entries lying beyond offset plus length are visited; others fall
					// through without a jump.
					if(entry.position > offset+length) {
						try{
							file.seek(levelOneOffset+entry.position);
						}catch(IOException io) {
							io.printStackTrace();
							continue;
						}
						int elementId;
						if((elementId = readElementId()) == 6) {	// cues element
							int elementSize = readElementSize();
							lastReadResult = readBytes(buffer, 0, elementSize);
							DSJUtils.logln(7, new StringBuffer("cues, size ").append(elementSize).toString());
							seekPending = true;
							if(cueList == null) {
								// The cue bytes are read from the outer buffer field, which
								// readBytes fills.
								try{ parseCues(MKVSource.this.buffer, 0, elementSize); }catch(Exception e) {}
							}
						}else if(elementId == 2) {	//seekhead
							seekPending = true;
							int elementSize = readElementSize();
							DSJUtils.logln(7, new StringBuffer("another seekhead, size ").append(elementSize).toString());
							lastReadResult = readBytes(buffer, 0, elementSize);
							// Nested seek heads are parsed without jumping, so the visiting
							// happens only at the first level.
							try{ parseSeekHead(buffer, 0, elementSize, false); }catch(Exception e) {}
						}
						continue;
					}
				}
				try{
					// Resumes where the first seek head ended, ahead of any cluster the reader has
					// not read yet.
					file.seek(headerEndPosition);
				}catch(IOException io) {io.printStackTrace();}
			}
		}

		/**
		 * Walks the cue data by searching single id bytes: cue point, time, track positions, track
		 * and cluster position. A missing piece ends parsing, keeping the cues found so far.
		 */
		private void parseCues(byte[] buffer, int offset, int length) {
			if(cueList == null) cueList = new Vector();
			int idIndex = -1;
			// Each cue point yields one Cue, e.g. time 5000, track 1 and position 123456, which
			// SeekTask turns into file offset levelOneOffset + 123456.
			while(offset < length) {
				if((idIndex = DSJUtils.findBytes(buffer, offset, length, new byte[]{(byte)0xBB}, 1)) < 0) break;
				int[] esl = DSJUtils.readEBML_int(buffer, idIndex+1);
				offset = idIndex + 1 + esl[1];
				int ti;
				if((ti = DSJUtils.findBytes(buffer, offset, length, new byte[]{(byte)0xB3}, 1)) < 0) break;
				esl = DSJUtils.readEBML_int(buffer, ti+1);
				int tStart = ti + 1 + esl[1];
				int cueTime = DSJUtils.readInt(buffer, tStart, esl[0]);
				int tp;
				// The positions element is searched for after the time value, and the track after
				// the positions element's size field.
				if((tp = DSJUtils.findBytes(buffer, tStart + esl[0], length, new byte[]{(byte)0xB7}, 1)) < 0) break;
				if((ti = DSJUtils.findBytes(buffer, tp + 1 + DSJUtils.readEBML_int(buffer, tp + 1)[1], length, new byte[]{(byte)0xF7}, 1)) < 0) break;
				esl = DSJUtils.readEBML_int(buffer, ti+1);
				ti += esl[1] + 1;
				int cueTrack = DSJUtils.readInt(buffer, ti, esl[0]);
				if((tp = DSJUtils.findBytes(buffer, ti + esl[0], length, new byte[]{(byte)0xF1}, 1)) < 0) break;
				esl = DSJUtils.readEBML_int(buffer, tp+1);
				ti = tp + 1 + esl[1];
				int cuePosition = DSJUtils.readInt(buffer, ti, esl[0]);
				// Parsing goes on after the cluster position, so only the first track position of
				// each cue point is kept.
				offset = ti + esl[0];
				cueList.add(new Cue(cueTime, cueTrack, cuePosition));
			}
		}
	}
	

}
