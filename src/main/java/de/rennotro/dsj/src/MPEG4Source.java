/*
 * Reads an mp4 file from a local path or an HTTP download and delivers its audio and video samples
 * to one CompressedJavaSource filter per track. A StreamReader thread first parses the header
 * atoms into per-track sample tables, where index 0 is video and 1 is audio. It then walks the
 * media data chunk by chunk, using locateChunk to find which track owns the bytes at the current
 * file position and sendNextSample to time-stamp and deliver each sample. The constructor blocks
 * until the header and video size are known, createSourceFilter builds filters on helper threads,
 * and createGraph waits for them before handing out the graph. Seeks run later as a SeekTask that
 * repositions the file, drops already buffered data or reconnects with a start query, sharing the
 * index, cursor and flag fields with the reader thread.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.Atom;
import de.rennotro.dsj.util.AtomParser;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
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
 * JavaSource reading mp4 files from local files or progressive http downloads and
 * feeding the samples into compressed source filters.
 */
public class MPEG4Source extends NetworkSource {

	/**
	 * Set to this object by both constructors; handed to graph.insertCompressedSourceFilter as the
	 * sample source and checked for MP4FragSource to pick a longer graph wait in
	 * createSourceFilter.
	 */
	protected Source srcInstance;
	
	/**
	 * Built by readTrack for each track found; either stays null when the file has no such track,
	 * and getMediaTypes reflects that.
	 */
	protected DSMediaType videoType, audioType;
	
	private AtomParser atomParser;
	/**
	 * Copied as the first four bytes of the 22-byte format block of '.mp3' audio tracks, from
	 * which the bit rate is then parsed.
	 */
	private byte[] mpegAudioHeader = { (byte)0xFF, (byte)0xFB, (byte)0xB2, (byte)0x64 };
	/**
	 * readBuffer holds each 1452-byte block read while parsing the header; sampleBuffer is
	 * allocated once with maxSampleSize after the sample tables are known and receives every
	 * sample before it is passed on.
	 */
	private byte[] readBuffer = new byte[1452], sampleBuffer;
	/**
	 * Carries the video parameter sets from the avcC atom; it is queued first in startupBuffer,
	 * and a copy is sent ahead of each later keyframe.
	 */
	protected JSampleBuffer avcsb;
	private StreamReader reader;
	
	/**
	 * Width and height stay -1 until a video tkhd atom is read; the constructor polls them, and
	 * they are forced to 0 when there is no video track.
	 */
	private int headerPasses, attempts, videoWidth = -1, videoHeight = -1, trackCount;
	/**
	 * A negative moovPos makes the reader parse the header on its next pass, which is why a
	 * network seek resets it to -1; mdatFilePos is the absolute mdat position kept when the moov
	 * atom lies behind the mdat in a local file.
	 */
	private int moovPos = -1, ftypPos, atomPos, mdatPos = -1, mdatFilePos = -1, atomSize, bufferPos;
	/**
	 * movieTimeScale defaults to 1000 units per second until the mvhd atom is read; the base and
	 * start times shift sample times after a seek, and lastAudioTime and syncAudioTime feed
	 * getSourceTime.
	 */
	private int movieTimeScale = 1000, maxSampleSize, videoBaseTime, audioBaseTime, 
				syncAudioTime, lastAudioTime, videoSampleCount, audioSampleCount, audioFrameTime;
	/**
	 * samplesInChunk is the sample count of the chunk being read and sampleCounter how many of its
	 * samples were taken; chunkBytes sums their sizes so the next chunk is located at the chunk
	 * offset plus that sum. filePosition is the file offset of the next byte to read.
	 */
	private int sampleCounter, samplesInChunk = 1, chunkBytes, fileLength, filePosition, lastReadCount, lastProgress, moovFound;
	private int seekTime, videoStartTime, audioStartTime;
	/**
	 * vIndex and aIndex count the samples already taken from each track, so they are the 0-based
	 * index of the next sample and, right after the increment, the 1-based number of the sample
	 * just read; vTime and aTime hold millisecond times.
	 */
	protected int filtersBuilt, videoTrackID, audioTrackID, vIndex, aIndex, vTime, aTime;
	
	private long streamPosition;
	private float videoFrameTime = -1;
	/**
	 * Milliseconds per media time unit for each track, set from the time scales; a time scale of
	 * 25000 gives 0.04.
	 */
	private float[] msPerUnit = { 1f, 1f, 1f, 1f };
	
	private String userAgent = "dsj_MPEG4Source ("+DSEnvironment.getJarVersion()+")";
	private String fileType;
	
	protected CompressedJavaSource videoFilter, audioFilter;
	protected Vector tempFilters = new Vector(), startupBuffer = new Vector(), chunkVec = new Vector(), sampleVec = new Vector();
	
	private FileOutputStream dumpStream;
	private RandomAccessFile fileInput;
	protected DSGraph graph;
	
	/**
	 * needsSyncFlag marks video samples after a seek until a sync sample is found; isReadingFlag
	 * is true while the reader reads and delivers one sample, so a seek waits for it;
	 * rebuildChunkTable asks the reader to check the first chunk of each table after a network
	 * reconnect.
	 */
	private boolean hasVideo, hasAudio, isLocalFile, needsSyncFlag, rebuildChunkTable, isReadingFlag, seekPending;
	/**
	 * seeking stops the streaming loop and, while the header is read again after a reconnect,
	 * makes readTrack refresh the sample tables instead of creating new filters.
	 */
	private boolean seeking, expectHttpHeader = true;
	boolean sendParameterSets = true;
	private String httpReturn;
	protected boolean running, graphBuilt, mdatRead;
	
	private long elapsedMs = 0;
	private static boolean minBufferSet;
	/**
	 * Shared by all instances: construction sets 100 ms for files and 1000 ms for HTTP unless
	 * setMinBufferTime was called, and a network seek raises it to 2000 ms while reconnecting.
	 */
	static int minBufferTime = 1000;
	
	/**
	 * Describes the chunk being read: [0] track (0 video, 1 audio), [1] chunk index in that
	 * track's offset table, [2] chunk file offset, [3] size of the current sample, [4] 1 when that
	 * sample is a sync sample.
	 */
	private int[] currentSample = new int[5];
	private int[] mediaTimeScale = new int[2];
	private int[] mediaDuration = new int[2];
	/**
	 * All indexed by track. chunkCursor holds the index of the current sample-to-chunk entry in
	 * [0] and the count of chunks read within it in [1]; seekTable keeps the last result of
	 * computeSeekTables.
	 */
	private int[][] syncSamples = new int[2][],
					sampleSizes = new int[2][],
					chunkOffsets = new int[2][],
					chunkCursor = new int[2][],
					seekTable;
	private SampleToChunkEntry[][] sampleToChunk = new SampleToChunkEntry[2][];
	private TimeToSampleEntry[][] timeToSample = new TimeToSampleEntry[2][];
	private EditEntry[][] editLists = new EditEntry[2][];

	private HttpURLConnection connection;
	private InputStream inputStream;
	private URL url;

	
	/**
	 * Create an mp4 reader for the given url (file or http).
	 * 
	 * @throws Exception
	 */
	public MPEG4Source(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		this.url = url;
		this.path = url.toString();
		this.sourceType = 9;
		this.flags = flags;
		DSJUtils.logln(4, "opening: "+this.url);
		sendEvent(1);
		this.srcInstance = this;

		// a start parameter given in milliseconds is converted to seconds
		if (this.url.getQuery() != null) {			
			String qry = url.getQuery();
			try {
				// Only the text after the first '=' is kept, so a query with other parameters
				// before the start value fails the number parse below and the URL stays unchanged.
				if (qry.toLowerCase().indexOf("start=")!= -1 || qry.toLowerCase().indexOf("starttime=")!= -1) qry = qry.substring(qry.indexOf("=")+1);
				if (qry.indexOf(".") == -1) {
					Integer num = new Integer(qry);
					// Example: "?start=2500" becomes "?start=2.5"; a value that already holds a
					// dot is taken as seconds and kept as is.
					this.url = new URL(url.toString().substring(0, url.toString().indexOf("=")+1) + String.valueOf(num/1000f));					
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		if (this.url.getProtocol().equalsIgnoreCase("file")) {
			if (!MPEG4Source.minBufferSet) minBufferTime = 100;
			// isLocalFile makes every later read use fileInput instead of the HTTP stream.
			isLocalFile = true;
			// url.getHost() yields the drive letter
			fileInput = new RandomAccessFile(this.url.getHost() + ":/" + this.url.getPath(), "r");
			// File data has no HTTP response text in front of the ftyp atom, so the reader must
			// not look for a status line.
			expectHttpHeader = false;
			
		} else if (this.url.getProtocol().equalsIgnoreCase("http")) {
			if (!MPEG4Source.minBufferSet) minBufferTime = 1000;
			connection = openConnection(this.url);
			if (MPEG4Source.agentName.length() > 0) userAgent = MPEG4Source.agentName + " (dsj_MPEG4Source "+DSEnvironment.getJarVersion()+")";
			connection.setRequestProperty("x-flash-version", "10,0,12,36");
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// The stream is opened before the status is checked; any answer other than 200
			// disconnects and throws.
			inputStream = connection.getInputStream();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect(); 
				throw new DSJException("Http connection failure: "+connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
			}

			try {
				Map map = connection.getHeaderFields();
				String ct = "";
				// Header index 0 is the status line and is only logged; the Server value, with the
				// Content-Type appended when both are present, becomes serverName.
				for (int i = 0; i < map.size(); i++) {
					DSJUtils.logln(3, connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
					if (i > 0 && connection.getHeaderFieldKey(i).indexOf("Server") != -1) serverName = connection.getHeaderField(i);										
					else if (i > 0 && connection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) ct = ", MIME: "+connection.getHeaderField(i);
					else if (i > 0) connection.getHeaderFieldKey(i).toLowerCase().indexOf("mod-h264-streaming");
				}
				if (serverName != null && serverName.length() > 0 && ct.length() > 0) serverName = serverName+ct;
			} catch (Exception e) { }		
		} else {
			throw new DSJException("MPEG4Source, unsupported protocol: "+this.url.getProtocol(), DSJException.E_UNSUPPORTED);
		}

		sendEvent(2);
		// Flag 0x100 selects dump mode: the reader copies the whole stream to a file named after
		// the last path segment in the working directory instead of parsing samples.
		if ((flags&0x100) != 0) {
			dumpEnabled = true;
			dumpStream = new FileOutputStream("./"+this.url.getPath().substring(this.url.getPath().lastIndexOf("/")));
		}
		
		// The reader sets running to true in its constructor, before the thread starts, so the
		// wait loop below does not fail at once.
		reader = new StreamReader(inputStream);
		new Thread(reader).start();
		// Dump mode needs no header, so it returns here; otherwise the loop below polls once a
		// second for up to 75 % of TIMEOUT while the mdat atom is not reached or both dimensions
		// are still unknown.
		if (dumpEnabled) return;
		
		// wait for the mp4 header and the video resolution to be retrieved
		while ((!mdatRead || videoWidth < 0 && videoHeight < 0) && elapsedMs < (TIMEOUT*.75)) { 
			try { Thread.currentThread().sleep(1000); } catch (InterruptedException e) { }
			elapsedMs += 1000;
			// The reader reports a missing moov atom through moovFound -1 and a rejected HTTP
			// answer by stopping with httpReturn set.
			if (moovFound == -1) throw new DSJException("MPEG4Source: no moov atom at filestart, currently not supported", DSJException.E_UNSUPPORTED);
			if (!running) throw new DSJException("MPEG4Source - unexpected http return: "+httpReturn, DSJException.E_HTTP_ERROR);
		}
	
		if (hasVideo && (videoWidth <= 0 || videoHeight <= 0)) { 
			running = false;
			throw new Exception("MPEG4Source: could not read video format");
		}

		// wait max. TIMEOUT for frame time to be retrieved
		while (hasVideo && (videoFrameTime < 0.0f || videoFrameTime > 1000) && elapsedMs < TIMEOUT) { 
			// A frame time outside 0 to 1000 ms means the video sample table is not read yet;
			// these steps add to the same elapsedMs, so both loops share one TIMEOUT.
			try { Thread.currentThread().sleep(1000); } catch (InterruptedException e) { }
			elapsedMs += 1000;
		}		
		
		if (elapsedMs >= TIMEOUT) {
			running = false;
			throw new Exception("MPEG4Source: connection-timeout "+TIMEOUT);
		}		
	}

	
	/**
	 * For subclasses that open their own stream: sets only the fields needed to take part in graph
	 * building, without starting a reader.
	 */
	MPEG4Source(int flags, PropertyChangeListener pcl) throws Exception {
		this.sourceType = 9;
		this.pcl = pcl;
		this.flags = flags;
		this.srcInstance = this;
	}
	
	
	/**
	 * Shuts down the filters, closes the media stream and disposes an internally created graph.
	 */
	public void closeSource(boolean graphGone) {
		// Later calls return at once, which matters because the reader thread, createGraph and
		// callers can each close the source.
		if (closed) return;
		closed = true;
		try {
			// Clearing running ends the reader loops; closing the file or stream below also
			// unblocks a reader waiting in read, and its closed-stream errors are not printed.
			running = false;
			for (int i = 0; i < filters.length; i++) try { filters[i].shutDown(true); } catch (Exception e) { }
			DSJUtils.logln(2, "MPEG4Source - closed");
			if (isLocalFile) { 
				fileInput.close(); 
			} else inputStream.close();
			// Only a graph that createSourceFilter had to create itself is disposed here;
			// createGraph clears ownsGraph when it hands its graph to the caller.
			if (ownsGraph) {
				try { graph.dispose(); } catch (Exception e) {}
				ownsGraph = false;				
			}
			sendEvent(12);
		} catch (Exception e) { }
	}
	
	
	public static void setMinBufferTime(int minBufferTime) {
		// Marks the value as chosen so later constructors keep it instead of applying their
		// per-protocol defaults.
		minBufferSet = true;
		MPEG4Source.minBufferTime = minBufferTime;
	}
	
	
	public int getMinBufferTime() {
		return minBufferTime;
	}

	
	/**
	 * Move startpoint for media-presentation in media-time. 
	 * @param mt
	 */
	public void setSourceTime(int mt) {
		// Cancels a seek that has not run yet and schedules the new one 500 ms later, so a burst
		// of calls ends in one seek to the last requested time.
		if (seekTask != null) { seekTask.cancel(); seekTask = null; }
		seekTask = new SeekTask(mt);
		try {
			scheduleTask(seekTask, 500, -1);
		} catch (Exception e) { }
	}

	
	public int getSourceTime() {
		// The larger of the last audio sample time read and the audio time recorded when the last
		// video sample was sent, both before the base-time shift.
		sourceTime = Math.max(lastAudioTime, syncAudioTime);
		return sourceTime;
	}

	
	public DSGraph createGraph(int buildFlags) {			
		return createGraph(buildFlags, null, null);
	}


	/**
	 * Build a graph for the given stream, optionally adding the given filters.
	 */
	public DSGraph createGraph(int buildFlags, DSFilterInfo dsfi, DSFilterInfo sg) {
	    
		// In dump mode no filters are created, so there is no graph to build.
		if (dumpEnabled) return null;
		DSJUtils.logln(3,"creating filtergraph");
		// An existing graph, possibly made by createSourceFilter after its wait ran out, is
		// reused.
		if (graph == null) graph = DSGraph.createFilterGraph(buildFlags, pcl);

		if (dsfi != null && !dsfi.getName().equalsIgnoreCase("none")) {
			try { 
				graph.addFilterToGraph(dsfi);
			} catch (Exception e) { reportError(-12, 12); }
		}		

		if (sg != null && !sg.getName().equalsIgnoreCase("none")) {
			try { 
				graph.addFilterToGraph(sg);
			} catch (Exception e) { reportError(-12, 12); }
		}
				
		// Both waits add to the same waitTime counter and give up once it passes TIMEOUT; this one
		// waits for the header to be parsed.
		while (!mdatRead) { try { Thread.currentThread().sleep(100); waitTime+=100; if (waitTime > TIMEOUT) { DSJUtils.logln(1,"MPEG4Source: unsupported file, can't find moov or mdat atom"); break; } } catch (Exception e) { } }
		// filtersBuilt is raised by the builder threads, so the count reaches trackCount only
		// after each createSourceFilter thread has inserted its filter.
		while (trackCount <= 0 || filtersBuilt < trackCount) { try { Thread.currentThread().sleep(100); waitTime+=100; if (waitTime > TIMEOUT) { DSJUtils.logln(1,"MPEG4Source: only "+filtersBuilt+" of "+trackCount+" ch. built!"); break; } } catch (Exception e) { } }

		if (trackCount != 0 && filtersBuilt != 0) {
			if (!running) return null;
			// Filters are taken from tempFilters in the order their threads added them, which may
			// differ from track order, so videoFilter and audioFilter are chosen by major type.
			filters = new CompressedJavaSource[filtersBuilt];
			for (int i = 0; i < filtersBuilt; i++) {
				try {
					filters[i] = (CompressedJavaSource)tempFilters.remove(0);
					if (filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter = filters[i];
					if (filters[i].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioFilter = filters[i];
				} catch (Exception e) { }
			}
			graph.setupComplete();			
			sendEvent(4);
			// graphBuilt releases the reader, which waits for it before streaming and before
			// sendNextSample flushes startupBuffer.
			graphBuilt = true;
			// The graph is returned to the caller, so closeSource must not dispose it.
			ownsGraph = false;
			
		} else {
			// With no track or no filter, the source is closed and the graph disposed before the
			// exception.
			closeSource(true);
			graph.dispose();
			throw new DSJException("MPEG4Source could not resolve streams", DSJException.E_UNKNOWN);
		}

		return graph;
	}

	
	/**
	 * Called by readTrack, for each stream found create a corresponding CompressedJavaSource and
	 * insert into the graph. This filter acts as the source for the actual decompressors.
	 * @param mt
	 */
	protected void createSourceFilter(final DSMediaType mt) {
    	// Runs on its own thread because readTrack calls it from the reader thread, which must
    	// keep parsing while the graph may not exist yet; it waits up to 2 s, or 20 s for an
    	// MP4FragSource, for createGraph to supply one.
    	Runnable r = new Runnable() { public final void run() {
            long time = System.currentTimeMillis();
            while (graph == null && System.currentTimeMillis()-time < ((srcInstance instanceof MP4FragSource) ? 20000 : 2000)) { try { Thread.sleep(100); } catch (Exception e) { }}
            // Without a graph in time a private one is made, and ownsGraph lets closeSource
            // dispose it.
            if (graph == null) { ownsGraph = true; graph = DSGraph.createFilterGraph(0, null); }
            DSJUtils.logln(3,"creating source filter for: "+mt.toString());
            CompressedJavaSource src = graph.insertCompressedSourceFilter(2, mt, srcInstance);	
            // The filter is added before filtersBuilt is raised, so createGraph never counts more
            // filters than tempFilters holds.
            tempFilters.add(src);	
            filtersBuilt++;
    	}};

    	new Thread(r).start();
	}


	/**
	 * Get media-types found in this source. mp4 files may have
	 * audio, video or both.
	 */
	public DSMediaType[] getMediaTypes() {
		// Video comes first when both exist; null when no track was found.
		if (videoType != null && audioType != null) return new DSMediaType[] { videoType, audioType };
		else if (videoType != null) return new DSMediaType[] { videoType };
		else if (audioType != null) return new DSMediaType[] { audioType };
		else return null;
	}

	
	/**
	 * Find the chunk starting at the given read position (or the first chunk for a negative position),
	 * skipping data in the stream until a chunk boundary is reached.
	 */
	final void locateChunk(int readpos) {
		// Needs chunkOffsets filled for both tracks, with an absent track holding the single entry
		// Integer.MAX_VALUE set by resetSampleTables. Each pass looks for a chunk of either track
		// starting at startPos; if none does, bytes are read and dropped up to the nearest
		// following chunk and the search repeats there.
		int startPos = readpos;

		while (true) {
			DSJUtils.logln(6, "get next "+startPos+" vI "+vIndex+" aI "+aIndex);
			
			// A negative position means the first chunk in the file, the smaller first offset of
			// the two tracks.
			if (startPos < 0) startPos = (chunkOffsets[0][0] < chunkOffsets[1][0]) ? chunkOffsets[0][0] : chunkOffsets[1][0];
			
			// A new chunk starts as not being a sync sample; keyframe flags are set later from the
			// sync table.
			currentSample[4] = 0;
			
			// Video is searched first, so if both tracks listed the same offset the video chunk
			// would win; the scan stops at the first offset past startPos because offsets ascend.
			for (int i = 0; i < chunkOffsets[0].length && hasVideo; i++) {
				// tolerate chunk offsets that are off by 4 bytes, unless an audio chunk starts there
				if (chunkOffsets[0][i] == startPos || chunkOffsets[0][i]-4 == startPos && java.util.Arrays.binarySearch(chunkOffsets[1], startPos) < 0) {
					// The stream is four bytes short of the listed chunk start, so four bytes are
					// consumed to align it.
					if (chunkOffsets[0][i]-4 == startPos) {
						DSJUtils.logln(4, "video, chunk offset error at: "+startPos+", should be "+chunkOffsets[0][i]);
						try {
							for (int k = 0; k < 4; k++) {
								if (isLocalFile) fileInput.read();
								else in.read(); 
							}
						} catch (Exception e) { }
						filePosition += 4;
					}

					currentSample[0] = 0;
					currentSample[1] = i;
					currentSample[2] = chunkOffsets[0][i];
					// vIndex already points at the chunk's first sample; a size table holding one
					// uniform entry falls back to that last, only entry.
					try { currentSample[3] = sampleSizes[0][vIndex]; 
					} catch (Exception e1) { currentSample[3] = sampleSizes[0][sampleSizes[0].length-1]; }
					currentSample[4] = 0;
					
					// Set by a local seek; the check here only logs when the chunk found lies
					// before the video seek offset.
					if (seekPending) {
						DSJUtils.logln(5, "after seek "+currentSample[2]+" "+seekTable[0][1]+"  "+chunkCursor[0][1]);
						if (currentSample[2] < seekTable[0][1]) {
							DSJUtils.logln(5, "alert");
						}
						seekPending = false;
					}
					
					// With more than one sample-to-chunk entry the chunk counter is advanced after
					// samplesInCurrentChunk has possibly moved to the next entry; a single entry
					// needs no counting.
					if (sampleToChunk[0].length > 1) {
						samplesInChunk = samplesInCurrentChunk(0);
						chunkCursor[0][1]++;
						return;
					} else {
						samplesInChunk = samplesInCurrentChunk(0);
						return;
					}
				} else if (chunkOffsets[0][i] > startPos) {
					break;
				}
			}

			// Same matching for audio, but a four-byte shortfall is accepted without checking the
			// video table.
			for (int i = 0; i < chunkOffsets[1].length && hasAudio; i++) {
				if (chunkOffsets[1][i] == startPos || chunkOffsets[1][i]-4 == startPos) {
					if (chunkOffsets[1][i]-4 == startPos) {
						DSJUtils.logln(4, "audio, chunk offset error at: "+startPos+", should be "+chunkOffsets[1][i]);
						try {
							for (int k = 0; k < 4; k++) {
								if (isLocalFile) fileInput.read();
								else in.read(); 
							}
						} catch (Exception e) { }
						filePosition += 4;
					}

					currentSample[0] = 1;
					currentSample[1] = i;
					currentSample[2] = chunkOffsets[1][i];
					try { currentSample[3] = sampleSizes[1][aIndex]; 
					} catch (Exception e1) { currentSample[3] = sampleSizes[1][sampleSizes[1].length-1]; }

					if (sampleToChunk[1].length > 1) {
						samplesInChunk = samplesInCurrentChunk(1);
						chunkCursor[1][1]++;
						return;
					} else {
						samplesInChunk = samplesInCurrentChunk(1);
						return;
					}
				} else if (chunkOffsets[1][i] > startPos) {
					break;
				}
			}
		
			// no chunk at this position, skip to the closest following one
			int closestPos = Integer.MAX_VALUE;
			for (int i = 0; i < chunkOffsets[0].length && hasVideo; i++) {
				if (chunkOffsets[0][i] > startPos) {
					closestPos = chunkOffsets[0][i];
					break;
				}
			}
			for (int i = 0; i < chunkOffsets[1].length && hasAudio; i++) {
				if (chunkOffsets[1][i] > startPos) {
					closestPos = Math.min(closestPos, chunkOffsets[1][i]);
					break;
				}
			}
			if (closestPos != Integer.MAX_VALUE) {
				DSJUtils.logln(2, "mismatch! cur.: "+startPos+", should be: "+closestPos);						
			}

			// Data between chunks, such as other atoms, is read one byte at a time and dropped,
			// keeping filePosition in step with the stream.
			for (int i = 0; i < closestPos-startPos; i++) {
				try {
					if (isLocalFile) fileInput.read();
					else in.read(); 
				} catch (Exception e) { }				
				filePosition++;
			}
			startPos = closestPos;
		}
	}


	/**
	 * Returns the samples per chunk for the chunk about to be read, moving the cursor to the next
	 * entry once the current entry's chunk range is used up. Example with entries starting at
	 * chunks 1 (10 samples) and 5 (8 samples): after four chunks the counter equals 5 - 1, so the
	 * cursor moves to entry 1 with counter 0 and 8 is returned. Within the last entry its count is
	 * used for all remaining chunks.
	 */
	private int samplesInCurrentChunk(int track) {

		int spc;
		int currChunkIdx = chunkCursor[track][0];
		if (currChunkIdx+1 < sampleToChunk[track].length) {
			if (chunkCursor[track][1] == sampleToChunk[track][currChunkIdx+1].getFirstChunk()-sampleToChunk[track][currChunkIdx].getFirstChunk()) {
				chunkCursor[track][0]++;
				chunkCursor[track][1] = 0;
			}		
			spc = sampleToChunk[track][chunkCursor[track][0]].getSamplesPerChunk();
			
		} else {
			spc = sampleToChunk[track][sampleToChunk[track].length-1].getSamplesPerChunk();
		}
		
		DSJUtils.logln(6, "gnsic out: "+track+" currentChunk: "+chunkCursor[track][0]+" cnt in chunk: "+chunkCursor[track][1]+", num samples: "+spc);
		return spc;		
	}

	
	/**
	 * Delivers the current contents of sampleBuffer as one sample of the track in
	 * currentSample[0]; callers increment vIndex or aIndex first, so the sample's index is one
	 * less.
	 */
	private JSampleBuffer sendNextSample(final int size) {
	
		// Samples queued before the filters could accept them are delivered first, in order, so
		// parameter sets and early samples precede the current one.
		if (graphBuilt && startupBuffer.size() > 0) {
			// On OS version 7 or later with one particular decoder filter in the graph, the
			// parameter-set sample and queued samples with flag 0x20 are dropped and parameter
			// sets are no longer resent.
			if (DSEnvironment.getOSVersion() >= 7 && graph != null && graph.findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
				if (avcsb != null && startupBuffer.contains(avcsb)) {
					startupBuffer.remove(avcsb);
					DSJUtils.logln(6, "removed sps sample for MS DTV-DVD");
				}
				
				for (int i = 0; i < startupBuffer.size(); i++) {
					if ((((JSampleBuffer)startupBuffer.get(i)).getSampleFlags() & 0x20) != 0) {
						startupBuffer.remove(i);
					}
				}
				
				sendParameterSets = false;
						
			}
			while (startupBuffer.size() > 0) {
				// Waits while a filter is not yet part of a graph; a null filter ends the flush
				// through the caught NullPointerException.
				if ((videoFilter != null && videoFilter.getGraph() == null) || (audioFilter != null && audioFilter.getGraph() == null)) {
					try { Thread.currentThread().sleep(100); } catch (Exception e) { }					
				} else {
					try {
						JSampleBuffer sb = (JSampleBuffer)startupBuffer.remove(0);
						if (sb.getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter.putSample(sb);
						else audioFilter.putSample(sb);
					} catch (NullPointerException e) { break; }
				}
			}
		}
		
		int time;
		if (currentSample[0] == 0) {
			// Sample time = base time + media time of the sample - start time; after a local seek
			// the base is the filter's current time and the start the media time of the seek
			// sample, so times continue without a jump. Example: base 5000, start 2000 and a
			// sample at 2040 ms give 5040.
			vTime = timeForSample(0, vIndex-1);
			// Remembers the audio time current when this video sample goes out, used by
			// getSourceTime.
			syncAudioTime = aTime;
			vTime -= videoStartTime;
			// Before each sync sample after the first one, a copy of the parameter-set sample is
			// sent, stamped half a frame earlier: with vTime 2000 and 40 ms frames it gets the
			// base plus 1980.
			if (currentSample[4] == 1 && avcsb != null && vIndex > 1) {
				JSampleBuffer nsb = avcsb.copy();
				nsb.setSampleTime(videoBaseTime+(int)(vTime > 0 ? vTime-(videoFrameTime/2) : 0));
				if (sendParameterSets) {
					try {
						videoFilter.putSample(nsb);
					} catch (Exception e) { startupBuffer.add(nsb); }
				}
			}
			time = videoBaseTime + vTime;
		} else {
			aTime = timeForSample(1, aIndex-1);
			lastAudioTime = aTime;
			aTime -= audioStartTime;
			time = audioBaseTime + aTime;
		}
		
		// Sample ids count up separately per track.
		int sid = currentSample[0] == 0 ? videoSampleCount++ : audioSampleCount++;
		JSampleBuffer sb = new JSampleBuffer(sampleBuffer, 0, size, time, sid, -1, currentSample[4]);
		sb.setMediaType((currentSample[0] == 0) ? videoType : audioType);
			
		// Flag 4 marks video samples sent after a seek until the reader clears needsSyncFlag at
		// the next sync sample; a filter that refuses a sample gets it later through
		// startupBuffer.
		try {				
			if (currentSample[0] == 0) {
				if (needsSyncFlag) sb.setSampleFlags(sb.getSampleFlags()|4);
				videoFilter.putSample(sb);
			}
			else audioFilter.putSample(sb);

		} catch (Exception e) { startupBuffer.add(sb); }
		return sb;		
	}

	
	/**
	 * Parses one complete trak atom held in buf. For a video or audio track it fills the media
	 * type, reads the sample tables, counts the track and starts a filter builder; during a
	 * network re-read it only refreshes the sample tables of the track found. atomPos and atomSize
	 * are scratch fields shared by all the parsing methods.
	 */
	protected void readTrack(byte[] buf, int pos, int size) {
		DSJUtils.logln(6, "found trak atom at: "+pos+" size: "+size);

		// Offsets are taken from the type code position returned by findFCC, so an atom's size
		// sits 4 bytes before it.
		atomPos = DSJUtils.findFCC(buf, pos, "tkhd", true);
		if (atomPos < 0) return;
		atomSize = DSJUtils.readInt(buf, atomPos-4);				
		DSJUtils.dump(6, "found tkhd atom at: "+atomPos+" size: "+atomSize, buf, atomPos-4, atomSize+4);	
		
		// In a version 0 tkhd the track ID lies 16 bytes and the duration 24 bytes after the type
		// code.
		int duration = DSJUtils.readInt(buf, atomPos+24);
		int trackID = DSJUtils.readInt(buf, atomPos+16);

		int isaudio = 0;
		
		if (seeking) {
			int t = -1;
			// The handler type picks the table slot: video unless the atom also holds 'hint', else
			// audio.
			if (DSJUtils.findFCC(buf, pos, "vide", true) > 0 && DSJUtils.findFCC(buf, pos, "hint", true) < 0) t = 0;
			else if (DSJUtils.findFCC(buf, pos, "soun", true) > 0) t = 1;
			
			atomPos = DSJUtils.findFCC(buf, pos, "stbl", true);
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			readSampleTable(t, buf, atomPos, atomSize);
			
		} else if (DSJUtils.findFCC(buf, pos, "vide", true) > atomPos && DSJUtils.findFCC(buf, pos, "hint", true) < 0) {
			// A 'vide' handler after the tkhd atom, with no 'hint' anywhere in the atom, makes
			// this the video track.
			trackCount++;
			hasVideo = true;
			videoTrackID = trackID;
			
			DSJUtils.logln(7, "video track ID: "+videoTrackID);

			// track width and height are 16.16 fixed point values
			videoWidth = (int)DSJUtils.fromFix(DSJUtils.readInt(buf, atomPos+80));
			videoHeight = (int)DSJUtils.fromFix(DSJUtils.readInt(buf, atomPos+84));
			DSJUtils.logln(5, "Track duration "+duration+" width: "+videoWidth+" height: "+videoHeight);

			videoType = new DSMediaType(DSMediaType.MT_VIDEO, 0, 0);
			videoType.setWidth(videoWidth);
			videoType.setHeight(videoHeight);		
			
			readMediaHeader(0, buf, pos);
			// Without a media time scale the movie time scale is used for the video track.
			if (mediaTimeScale[0] == 0) {
				mediaTimeScale[0] = movieTimeScale;
				if (movieTimeScale > 0) msPerUnit[0] = 1000f/movieTimeScale;
			}
			
			// Passed offset 0, so the stsd search covers the whole trak atom.
			readSampleDescription(videoType, buf, 0, readBuffer.length);	

			atomPos = DSJUtils.findFCC(buf, pos, "avcC", true);	
			if (atomPos != -1) {
				atomSize = DSJUtils.readInt(buf, atomPos-4);
				
				DSJUtils.dump(6, "found avcC atom at: "+atomPos+" size: "+atomSize, buf, atomPos-4, atomSize);
				
				byte[] avccData;
				int spsSize,
					ppsSize;
					
				// The atom size must fit the buffer before the parameter sets are copied.
				if (atomSize < 8 || atomSize > buf.length-(atomPos-4)) throw new IndexOutOfBoundsException("avcC atom exceeds data: "+atomSize);
				videoType.setFormatType(DSMediaType.MPEG2_VIDEO_INFO);
				// After the type code come six configuration bytes, then the 2-byte SPS length at
				// +10 and the SPS at +12; after the SPS follow one count byte and the 2-byte PPS
				// length.
				spsSize = ((buf[atomPos+10]&0xFF)<<8)|(buf[atomPos+11]&0xFF);
				ppsSize = ((buf[atomPos+13+spsSize]&0xFF)<<8)|(buf[atomPos+14+spsSize]&0xFF);
				// Holds 16 leading bytes, then the six configuration bytes, the length-prefixed
				// SPS and the length-prefixed PPS; for one SPS and one PPS that is exactly
				// atomSize - 9 bytes after the first 16.
				avccData = new byte[16+atomSize-8-1];

				// Copies the configuration bytes, the SPS length and the SPS: spsSize + 8 bytes
				// starting right after the type code.
				System.arraycopy(buf, atomPos+4, avccData, 16, spsSize+8);
				// Skips the PPS count byte and copies the PPS length and the PPS.
				System.arraycopy(buf, atomPos+4+6+2+spsSize+1, avccData, 16+spsSize+8, ppsSize+2);
				
				// The sample covers the parameter data after the 16 leading bytes and carries flag
				// 32, by which sendNextSample can find and drop such samples.
				avcsb = new JSampleBuffer(avccData, 16, avccData.length, 0, 0, -1, 32);
				videoType.setFormatBlock(avccData);

				// read the coded size from the sequence parameter set
				try {
					// The copy keeps the 2-byte length, so parsing starts at offset 3, past the
					// length and one more byte.
					byte[] sps = new byte[spsSize+2];
					System.arraycopy(buf, atomPos+10, sps, 0, spsSize+2);
					
					BitstreamParser h264Parser = BitstreamParser.createForType(BitstreamParser.H264);
					h264Parser.setParserMode(1);
					if (DSEnvironment.getDebugLevel() > 4) h264Parser.parseInt(104, sps, 3, sps.length, -1);
					
					int widthInMbs = h264Parser.parseInt(104, sps, 3, sps.length, BitstreamParser.AVC_WIDTH_MBS);
					int heightInMbs = h264Parser.parseInt(104, sps, 3, sps.length, BitstreamParser.AVC_HEIGHT_MBS);
					int frame_mbs_only = h264Parser.parseInt(104, sps, 3, sps.length, 8037);
					int crop = h264Parser.parseInt(104, sps, 3, sps.length, 8040);
					if (crop > 0) {
						int cropLeft = h264Parser.parseInt(104, sps, 3, sps.length, 8041)*2;
						int cropRight = h264Parser.parseInt(104, sps, 3, sps.length, 8042)*2;
						// Sizes count 16-pixel macroblocks minus one: a width value of 119 gives
						// 120 * 16 = 1920; horizontal crop values are doubled.
						videoType.setWidth((widthInMbs+1)*16-(cropLeft+cropRight));
						
						// Height doubles when frame_mbs_only is 0; vertical crop values are scaled
						// by 2 when it is set and by 4 otherwise. Example: height value 67,
						// frame_mbs_only 1 and bottom crop 4 give 68 * 16 - 8 = 1080.
						if (frame_mbs_only > 0) {
							int cropTop = h264Parser.parseInt(104, sps, 3, sps.length, 8043)*2;
							int cropBottom = h264Parser.parseInt(104, sps, 3, sps.length, 8044)*2;
							videoType.setHeight((heightInMbs+1)*16*(2-frame_mbs_only)-(cropTop+cropBottom));
						} else {
							int cropTop = h264Parser.parseInt(104, sps, 3, sps.length, 8043)*4;
							int cropBottom = h264Parser.parseInt(104, sps, 3, sps.length, 8044)*4;
							videoType.setHeight((heightInMbs+1)*16*(2-frame_mbs_only)-(cropTop+cropBottom));						
						}
					} else {
						videoType.setWidth((widthInMbs+1)*16);
						videoType.setHeight((heightInMbs+1)*16*(2-frame_mbs_only));
					}
				} catch (Exception e) { DSJUtils.logln(-1, "MPEG4 - in read sps: "+e.getMessage()); }

				// pixel aspect ratio
				try {
					atomPos = DSJUtils.findFCC(buf, pos, "pasp", true);
					if (atomPos > 0) {
						int ax = DSJUtils.readInt(buf, atomPos+4);
						int ay = DSJUtils.readInt(buf, atomPos+8);
						DSJUtils.logln(5, "'pasp' atom found, ax: "+ax+", ay: "+ay);
						// Only ratio values above 1 are stored.
						if (ax > 1) videoType.setExtendedField(DSMediaType.VX_ASPECT_X, ax);
						if (ay > 1) videoType.setExtendedField(DSMediaType.VX_ASPECT_Y, ay);
					}					
				} catch (Exception e) { }
				
			} else {
				// The format block becomes the sample description data from the detected header
				// start on, behind 16 leading bytes and without its last three bytes; width and
				// height then come from a following VOL header when one is found.
				DSJUtils.logln(3, "no avcC atom found");
				byte[] stsdData = atomParser.getAtom("stsd", buf, 0).getData();
				BitstreamParser bps = BitstreamParser.createForType(BitstreamParser.MPEG4);
				int headerStart;
				if (stsdData != null && (headerStart = bps.getNextHeaderStart(BitstreamParser.MPEG4_VOSS, stsdData, 0, stsdData.length)) > 0) {
					
					videoType.setFormatType(DSMediaType.MPEG2_VIDEO_INFO);
					byte[] temp = new byte[16+(stsdData.length-3-headerStart)];
					System.arraycopy(stsdData, headerStart, temp, 16, temp.length-16);
					videoType.setFormatBlock(temp);

					if ((temp = bps.getHeader(BitstreamParser.MPEG4_VOL, stsdData, headerStart, stsdData.length)) != null) {
						videoWidth = bps.parseInt(BitstreamParser.MPEG4_VOL, temp, 0, temp.length, BitstreamParser.VOL_WIDTH);
						videoHeight = bps.parseInt(BitstreamParser.MPEG4_VOL, temp, 0, temp.length, BitstreamParser.VOL_HEIGHT);
						videoType.setWidth(videoWidth);
						videoType.setHeight(videoHeight);	
					}
				}
			}

			atomPos = DSJUtils.findFCC(buf, pos, "stbl", true);
			if (atomPos != -1) {
				atomSize = DSJUtils.readInt(buf, atomPos-4);

				readSampleTable(0, buf, atomPos, atomSize);
				// Average frame duration in ms: track duration converted with the movie time
				// scale, divided by the sample count; 60000 units at scale 1000 over 1500 samples
				// give 40 ms and 25 frames per second. Without a duration 40 ms is assumed.
				if (duration != 0) {
					// frame-time in millis
					videoFrameTime = (duration*(1000f/movieTimeScale))/sampleSizes[0].length;
				} else videoFrameTime = 40;

				videoType.setFrameTime((int)videoFrameTime);
				videoType.setFrameRate(1000f/videoFrameTime);
				DSJUtils.logln(6, "Frame time / rate "+(int)videoFrameTime+", "+1000f/videoFrameTime);
			}
			DSJUtils.logln(3, videoType.toString());

			// The parameter-set sample is put at the head of startupBuffer so it reaches the
			// decoder before any video sample.
			if (avcsb != null) {
				avcsb.setMediaType(videoType);
				if (startupBuffer.size() == 0) startupBuffer.add(avcsb);
				else startupBuffer.insertElementAt(avcsb, 0);
			}
			createSourceFilter(videoType);
						
		} else if (DSJUtils.findFCC(buf, pos, "soun", true) > atomPos) {
			// Same handling for a 'soun' track after the tkhd atom; isaudio routes its edit list
			// to table 1.
			isaudio = 1;
			trackCount++;
			hasAudio = true;
			audioTrackID = trackID;
			
			DSJUtils.logln(7, "audio track ID: "+audioTrackID);
			
			audioType = new DSMediaType(DSMediaType.MT_AUDIO, 0, 0);
			readMediaHeader(1, buf, pos);
			readSampleDescription(audioType, buf, pos, readBuffer.length);	

			atomPos = DSJUtils.findFCC(buf, pos, "stbl", true);
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			
			readSampleTable(1, buf, atomPos, atomSize);
			// Same average as for video, truncated to whole ms.
			audioFrameTime = (int) ((duration*(1000f/movieTimeScale))/sampleSizes[1].length);
			audioType.setFrameTime(audioFrameTime);
			DSJUtils.logln(5, "Track duration "+duration+" audio frametime: "+audioFrameTime);
			DSJUtils.logln(5,audioType.toString());
			
			createSourceFilter(audioType);
						
		} else if (DSJUtils.findFCC(buf, pos, "hint", true) > atomPos) {

		} else if (DSJUtils.findFCC(buf, pos, "musi", true) > atomPos) {
		}		
		
		// Edit lists are read for any track type; they are stored and logged only.
		atomPos = DSJUtils.findFCC(buf, pos, "elst", true);
		if (atomPos > 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			// version/flags, number of entries, then 12 byte entries (trackDuration, mediaTime, mediaRate)
			int numEdits = DSJUtils.readInt(buf, atomPos+8);
			DSJUtils.logln(6, "got an editlist, num edits: "+numEdits);
			
			readEditList(isaudio, buf, atomPos+12, numEdits);
		}
	}

	
	/**
	 * Read timescale and duration from the media header, log the handler name.
	 */
	private void readMediaHeader(int trackType, byte[] buf, int pos) {
		// Reads a version 0 mdhd: time scale 16 bytes and duration 20 bytes after the type code,
		// then language and quality; msPerUnit is updated only for a positive scale, e.g. 90000
		// gives 1000/90000 ms per unit.
		atomPos = DSJUtils.findFCC(buf, pos, "mdhd", true); 
		if (atomPos > 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			atomPos += 16;

			mediaTimeScale[trackType] = DSJUtils.readInt(buf, atomPos);
			if (trackType == 0 && mediaTimeScale[0] > 0) msPerUnit[0] = 1000f/mediaTimeScale[0];
			if (trackType == 1 && mediaTimeScale[1] > 0) msPerUnit[1] = 1000f/mediaTimeScale[1];
			atomPos += 4;
			mediaDuration[trackType] = DSJUtils.readInt(buf, atomPos);
			atomPos += 4;
			short lang = DSJUtils.readShort(buf, atomPos);			
			atomPos += 2;
			short quality = DSJUtils.readShort(buf, atomPos);			
			atomPos += 2;

			DSJUtils.logln(6, trackType+" mediaTimeScale: "+mediaTimeScale[trackType]+", mediaDuration: "+mediaDuration[trackType]+", lang: "+lang+", quality: "+quality);
		}
		
		// The handler atom is searched over the whole buffer, and its name is only logged when it
		// fits.
		atomPos = DSJUtils.findFCC_BE(buf, "hdlr");
		if (atomPos > 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			byte[] hData;
			if (atomSize > 32 && atomSize-32 <= buf.length-(atomPos+28)) {
				hData = new byte[atomSize-32];
				System.arraycopy(buf, atomPos+28, hData, 0, hData.length);
				DSJUtils.logln(6, new String(hData));
			}
		}
	}
	
	
	/**
	 * Read the sample description into the given media type.
	 *  
	 * @param type media-type to fill
	 * @param buf data
	 * @param pos atom-pos
	 * @param len atom-length
	 */
	protected void readSampleDescription(DSMediaType type, byte[] buf, int pos, int len) {
		// Walks every sample description entry field by field, advancing atomPos; most fields are
		// read only to step over them. The type code sets the subtype, video entries add the bit
		// depth, and audio entries add channels, bit depth, sample rate and a format block.
		atomPos = DSJUtils.findFCC(buf, pos, "stsd", true);
		atomSize = DSJUtils.readInt(buf, atomPos-4);
		DSJUtils.dump(6, "SampleDescription: ", buf, atomPos-4, atomSize);
		
		int numDesc = DSJUtils.readInt(buf, atomPos+8);
		atomPos += 12;
		for (int i = 0; i < numDesc; i++) {
			int sdSize = DSJUtils.readInt(buf, atomPos);
			DSJUtils.logln(6, "SDSize: "+sdSize);
			atomPos += 4;
			// The type code is read little-endian so it matches the subtype constants, e.g. 'mp4a'
			// as 0x6134706D.
			int temp = DSJUtils.readInt_LE(buf, atomPos);
			if (temp == 0x33706D2E) type.setSubType(DSMediaType.AST_MP3); // '.mp3'
			else if (temp == 0x6134706D) type.setSubType(DSMediaType.AST_AAC); // 'mp4a'
			else  type.setSubType(temp);
			// On OS version 7 or later an 'avc1' track gets the 'AVC1' subtype instead.
			if (DSEnvironment.getOSVersion() >= 7) if (temp == DSJUtils.subTypeFromFCC("avc1")) type.setSubType(DSJUtils.subTypeFromFCC("AVC1")); 
			
			DSJUtils.logln(6, "Format: "+temp+" "+DSJUtils.toFCC(temp));
			atomPos += 10;
			DSJUtils.logln(6, "Index: "+DSJUtils.readShort(buf, atomPos));
			atomPos += 2;
			short version = DSJUtils.readShort(buf, atomPos);
			atomPos += 2;
			DSJUtils.readShort(buf, atomPos);
			atomPos += 2;
			DSJUtils.readInt(buf, atomPos);
			atomPos += 4;
			
			if (type.getMajorType() == DSMediaType.MT_VIDEO) {
				DSJUtils.readInt(buf, atomPos);
				atomPos += 4;
				DSJUtils.readInt(buf, atomPos);
				atomPos += 4;
				DSJUtils.readShort(buf, atomPos);
				atomPos += 2;
				DSJUtils.readShort(buf, atomPos);
				atomPos += 2;
				DSJUtils.readInt(buf, atomPos);
				atomPos += 4;
				DSJUtils.readInt(buf, atomPos);
				atomPos += 4;
				DSJUtils.readInt(buf, atomPos);
				atomPos += 4;
				DSJUtils.readShort(buf, atomPos);
				atomPos += 2;
				// skip the compressor name
				atomPos += 32;
				int depth = DSJUtils.readShort(buf, atomPos);
				type.setBitDepth(depth);
				atomPos += 2;
				DSJUtils.readShort(buf, atomPos);

			} else if (type.getMajorType() == DSMediaType.MT_AUDIO) {
				short nChannels = DSJUtils.readShort(buf, atomPos);
				// A channel count of 3 is reported as 6.
				if (nChannels == 3) nChannels = 6;
				type.setNumChannels(nChannels);
				atomPos += 2;
				
				int depth = DSJUtils.readShort(buf, atomPos);
				type.setBitDepth(depth);
				atomPos += 2;
				
				short comp = DSJUtils.readShort(buf, atomPos);
				if (comp == (short)0xFFFE) {
					DSJUtils.logln(6,"VBR audio");
				}
				atomPos += 2;
				
				DSJUtils.readShort(buf, atomPos);
				atomPos += 2;
				
				// The rate is read from two bytes and sets the audio time scale only when mdhd
				// gave none.
				int sRate = (int)DSJUtils.readLong(buf, atomPos, 2);
				if (mediaTimeScale[1] == 0) {
					mediaTimeScale[1] = sRate;
					if (mediaTimeScale[1] > 0) msPerUnit[1] = 1000f/mediaTimeScale[1];
				}

				type.setSampleRate(sRate);
				atomPos += 4;				
				
				if (temp == 0x33706D2E) { // '.mp3'
					byte[] tempBuffer = new byte[22];
					System.arraycopy(mpegAudioHeader, 0, tempBuffer, 0, 4);
					type.setFormatBlock(tempBuffer);
					type.setBitRate(BitstreamParser.createForType(BitstreamParser.MPA).parseInt(BitstreamParser.MPA_HEADER, type.getFormatBlock(), BitstreamParser.MPA_BITRATE));
					
				} else if (temp == 0x6134706D) { // 'mp4a'
					// The esds atom is searched across the whole buffer; the 7 bytes copied as the
					// format block start at an offset chosen from the atom size by the table
					// below, 22 by default, and are parsed as an AAC audio specific config whose
					// sample rate replaces the one read above.
					atomPos = DSJUtils.findFCC_BE(buf, "esds");
					atomSize = DSJUtils.readInt(buf, atomPos-4);
					byte[] tempBuffer = new byte[7];
					int offset;
					switch (atomSize) {
					case 39:
					case 42:
					case 44:
						offset = 30;
						break;
					case 47: 
						offset = 36;
						break;
					case 48:
					case 50:
					case 51:
					case 54:
						offset = 39;
						break;
					default: offset = 22;
					}
					
					System.arraycopy(buf, atomPos+offset, tempBuffer, 0, tempBuffer.length);

					type.setFormatBlock(tempBuffer);
					DSJUtils.dump(6, "AAC esds ", tempBuffer, 0, tempBuffer.length);

					int sr = BitstreamParser.createForType(BitstreamParser.AAC).parseInt(BitstreamParser.AAC_ASC, tempBuffer, 0, tempBuffer.length, BitstreamParser.ASC_SAMPLE_RATE);
					type.setSampleRate(sr);					
				}
				
				// A version 1 sound description has 16 more bytes to step over before the next
				// entry.
				if (version == 1) atomPos += 16;
			}	
		}	
	}


	/**
	 * Called by readTrack. Reads the time-to-sample, sync sample, sample-to-chunk, sample size 
	 * and chunk offset tables of a track.
	 * 
	 * @param trackType
	 * @param buf data to read from
	 * @param pos offset of the stbl atom within buf
	 * @param len len of the stbl atom
	 * @return position after the chunk offset atom
	 */
	protected int readSampleTable(int trackType, byte[] buf, int pos, int len) {

		// A missing table is replaced by a one-entry default so later indexing by track never
		// meets a null array.
		atomPos = DSJUtils.findFCC(buf, pos, "stts", true);
		if (atomPos >= 0) {			
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			int entryCount = DSJUtils.readInt(buf, atomPos+8);
			DSJUtils.logln(6, "Time-to-sample atom, nr. entries: "+entryCount+" timescale "+mediaTimeScale[hasVideo ? trackType : 0]);	
			readTimeToSample(trackType, buf, atomPos+12, entryCount);
		} else {
			timeToSample[trackType] = new TimeToSampleEntry[] {new TimeToSampleEntry(0, 0)};
		}

		atomPos = DSJUtils.findFCC(buf, pos, "stss", true);
		if (atomPos >= 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			int entryCount = DSJUtils.readInt(buf, atomPos+8);
			DSJUtils.logln(6, "Sync sample atom, numKeyFrames: "+entryCount);			
			readSyncSamples(trackType, buf, atomPos+12, entryCount);
		} else {
			syncSamples[trackType] = new int[] {-1};
		}

		atomPos = DSJUtils.findFCC(buf, pos, "stsc", true);
		if (atomPos >= 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			int numChunks = DSJUtils.readInt(buf, atomPos+8);
			DSJUtils.logln(6, "Sample-to-Chunk atom, numChunks: "+numChunks);
			readSampleToChunk(trackType, buf, atomPos+12, numChunks);
		} else {
			sampleToChunk[trackType] = new SampleToChunkEntry[] {new SampleToChunkEntry(0, 0, 0, 0, 0)};
		}
		
		atomPos = DSJUtils.findFCC(buf, pos, "stsz", true);
		if (atomPos >= 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			int uniformSize = DSJUtils.readInt(buf, atomPos+8);
			int numEntries = DSJUtils.readInt(buf, atomPos+12);
			DSJUtils.logln(6, "sample size atom, nr. entries: "+numEntries+"  "+atomPos+" "+(buf.length-atomPos));
			int numRead = 0;
						
			// An stsz atom of 20 bytes holds no per-sample list, only the uniform size, which
			// becomes the single table entry.
			if (atomSize == 20) {
				DSJUtils.logln(6, "uniform size: "+uniformSize);
				sampleSizes[trackType] = new int[1];
				sampleSizes[trackType][0] = uniformSize;
				maxSampleSize = uniformSize;
				
			} else {
				try {
					numRead = readSampleSizes(trackType, buf, atomPos+16, numEntries);	
				} catch (Exception e) {
					// table exceeds the data read so far, read the rest from the stream
					if (numEntries < 0 || numEntries > (atomSize-20) >> 2) throw new IndexOutOfBoundsException("sample size table exceeds atom: "+numEntries);
					// Holds the whole table: the part already in buf is copied and the rest read
					// from the file or stream, advancing filePosition.
					byte[] temp = new byte[numEntries << 2];
					DSJUtils.dump(2, "exc. on read size: ", buf, 0, buf.length);
					System.arraycopy(buf, atomPos+16, temp, 0, buf.length-(atomPos+16));
					bufferPos = buf.length-(atomPos+16);
					
					try {
						while (bufferPos < temp.length) {
							if (isLocalFile) lastReadCount = fileInput.read(temp, bufferPos, temp.length-bufferPos);
							else lastReadCount = in.read(temp, bufferPos, temp.length-bufferPos);
							bufferPos += lastReadCount;
							filePosition += lastReadCount;
						}
						numRead = readSampleSizes(trackType, temp, 0, numEntries);
						
						// The next block is read into readBuffer and searched for the mdat atom,
						// setting mdatPos for the reader.
						if (isLocalFile) filePosition += fileInput.read(readBuffer, 0, readBuffer.length);
						else filePosition += in.read(readBuffer, 0, readBuffer.length);
						mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");				
						
						DSJUtils.dump(7, "2nd read: "+mdatPos, readBuffer, 0, readBuffer.length);
						
					} catch (Exception e1) { e1.printStackTrace(); }
				}
								
				if (numRead < 0) {
					DSJUtils.dump(7, "STSZ: ", buf, atomPos-4, atomSize+4);
				}
			}

		} else sampleSizes[trackType] = new int[] { 0 };

		atomPos = DSJUtils.findFCC(buf, pos, "stco", true);
		if (atomPos >= 0) {
			atomSize = DSJUtils.readInt(buf, atomPos-4);
			int numOffsets = DSJUtils.readInt(buf, atomPos+8);
			DSJUtils.logln(6, "Chunk offset atom, nr. entries: "+numOffsets);
			try {
				readChunkOffsets(trackType, buf, atomPos+12, numOffsets);
			} catch (Exception e) {
				DSJUtils.dump(2, "exc. on read chunkOffset: ", buf, atomPos, buf.length-atomPos);
				if (numOffsets < 0 || numOffsets > (atomSize-16) >> 2) throw new IndexOutOfBoundsException("chunk offset table exceeds atom: "+numOffsets);
				// Same completion from the stream as for the size table.
				byte[] temp = new byte[numOffsets << 2];
				System.arraycopy(buf, atomPos+12, temp, 0, buf.length-(atomPos+12));
				bufferPos = buf.length-(atomPos+12);

				try {
					while (bufferPos < temp.length) {
						if (isLocalFile) lastReadCount = fileInput.read(temp, bufferPos, temp.length-bufferPos);
						else lastReadCount = in.read(temp, bufferPos, temp.length-bufferPos);
						bufferPos += lastReadCount;
						filePosition += lastReadCount;
					}
					readChunkOffsets(trackType, temp, 0, numOffsets);
				} catch (Exception e1) { }
			}
			
			try {
				// Builds the Chunk and Sample objects used by findSampleAtOffset; failures leave
				// them partial and are ignored.
				buildChunks(trackType);
			} catch (Exception e) { }
			
		} else chunkOffsets[trackType] = new int[] { Integer.MAX_VALUE };
		
        // Returns the end of the chunk offset atom, or pos when no stco was found.
        return atomPos < 0 ? pos : atomPos+atomSize;
	}
	

	/**
	 * Rejects a negative count or a table that would run past buf; the long arithmetic keeps a
	 * huge count, such as 0x40000000 entries of 4 bytes, from overflowing into a small value.
	 */
	private static void checkTableBounds(byte[] buf, int offset, int numEntries, int entrySize) {
		if (numEntries < 0 || (numEntries > 0 && (offset < 0 || (long)offset+(long)numEntries*entrySize > buf.length))) {
			throw new IndexOutOfBoundsException("table exceeds data: "+numEntries+" entries at "+offset);
		}
	}


	/**
	 * Each 8-byte entry is a sample count followed by a duration in media time units.
	 */
	private void readTimeToSample(int trackType, byte[] buf, int offset, int numEntries) {

		checkTableBounds(buf, offset, numEntries, 8);
		timeToSample[trackType] = new TimeToSampleEntry[numEntries];
		int curOffset = offset;
		for (int i = 0; i < numEntries; i++) {
			timeToSample[trackType][i] = new TimeToSampleEntry(DSJUtils.readInt(buf, curOffset), DSJUtils.readInt(buf, curOffset+4));
			DSJUtils.logln(6, "TTS "+i+" "+timeToSample[trackType][i].toString());
			curOffset += 8;
		}
	}


	/**
	 * Return the media-time in ms for a sample index
	 * @param trackType
	 * @param sIndex
	 * @return
	 */
	final int timeForSample(int trackType, int sIndex) {
		// Converts a 0-based sample index to ms by summing whole runs of the time-to-sample table.
		// Example: runs of 10 samples of 1000 units and 5 of 2000 at 0.04 ms per unit; index 12
		// passes the first run (10 samples, 10000 units) and gives (10000 + 2 * 2000) * 0.04 = 560
		// ms. An index past the table gives -1.
		int i, sCount = 0, sOffset = 0;

		// One run: plain multiplication, with any index accepted.
		if (timeToSample[trackType].length == 1) return (int)(sIndex*timeToSample[trackType][0].getSampleDuration()*msPerUnit[trackType]);
		else {
			for (i = 0; i < timeToSample[trackType].length; i++) {
				if ((sCount+timeToSample[trackType][i].getSampleCount()) > sIndex) {
					return (int)((sOffset+(sIndex-sCount)*timeToSample[trackType][i].getSampleDuration())*msPerUnit[trackType]);
				}
				sCount += timeToSample[trackType][i].getSampleCount();
				sOffset += timeToSample[trackType][i].getSampleCount()*timeToSample[trackType][i].getSampleDuration();			
			}
		}
		return -1;
	}
	
	
	/**
	 * Sync samples are 1-based sample numbers in ascending order; the reader compares them with
	 * vIndex after incrementing it.
	 */
	private void readSyncSamples(int trackType, byte[] buf, int offset, int numEntries) {
		checkTableBounds(buf, offset, numEntries, 4);
		syncSamples[trackType] = new int[numEntries];
		int curOffset = offset;
		for (int i = 0; i < numEntries; i++) {
			syncSamples[trackType][i] = DSJUtils.readInt(buf, curOffset);		
			curOffset += 4;
		}
	}

	
	/**
	 * Each 12-byte entry holds first chunk, samples per chunk and description id; firstSample adds
	 * up samples per chunk for printing. When an entry repeats the previous first chunk, i is
	 * stepped back so the next entry is read into the same slot. The chunk cursor is reset because
	 * the table was replaced.
	 */
	private void readSampleToChunk(int trackType, byte[] buf, int pos, int numChunks) {
		int firstSample = 0;
		
		checkTableBounds(buf, pos, numChunks, 12);
		sampleToChunk[trackType] = new SampleToChunkEntry[numChunks];
		int curPos = pos;
		for (int i = 0; i < numChunks; i++) {
			// The track number is passed as entryNumber.
			sampleToChunk[trackType][i] = new SampleToChunkEntry(DSJUtils.readInt(buf, curPos), DSJUtils.readInt(buf, curPos+4), DSJUtils.readInt(buf, curPos+8), firstSample, trackType);
			firstSample += DSJUtils.readInt(buf, curPos+4);
			if (i > 0 && sampleToChunk[trackType][i].getFirstChunk() == sampleToChunk[trackType][i-1].getFirstChunk()) {
				DSJUtils.logln(3, "double entry in stc table, removing");
				i--;
			}
			curPos += 12;
		}

		chunkCursor[trackType] = new int[3];
	}


	/**
	 * A non-positive count keeps the previous table; only 32-bit offsets are read.
	 */
	private void readChunkOffsets(int trackType, byte[] buf, int offset, int numOffsets) {
		if (numOffsets <= 0) return;

		checkTableBounds(buf, offset, numOffsets, 4);
		chunkOffsets[trackType] = new int[numOffsets];
		int currOffset = offset;
		for (int i = 0; i < numOffsets; i++) {
			chunkOffsets[trackType][i] = DSJUtils.readInt(buf, currOffset);
			currOffset += 4;
		}
		DSJUtils.logln(6, "1 st chunk at "+chunkOffsets[trackType][0]);
	}
		
		
	/**
	 * Returns the count, or -1 at the first size of 0 or above 1000000, leaving later entries at
	 * 0. maxSampleSize grows over all tracks so one sampleBuffer fits every sample.
	 */
	private int readSampleSizes(int trackType, byte[] buf, int pos, int numEntries) {
		checkTableBounds(buf, pos, numEntries, 4);
		sampleSizes[trackType] = new int[numEntries];
		int curOffset = pos;
		for (int i = 0; i < numEntries; i++) {
			sampleSizes[trackType][i] = DSJUtils.readInt(buf, curOffset);
			
			if (sampleSizes[trackType][i] == 0 || sampleSizes[trackType][i] > 1000000) {
				DSJUtils.logln(3,"error reading size table: "+sampleSizes[trackType][i]);
				return -1;
			}
				
			maxSampleSize = Math.max(maxSampleSize, sampleSizes[trackType][i]);
			
			curOffset += 4;
		}
		return numEntries;
	}
	

	/**
	 * Each entry holds track duration, media time and a 16.16 fixed-point rate converted to float.
	 */
	private void readEditList(int trackType, byte[] buf, int pos, int numEntries) {
		checkTableBounds(buf, pos, numEntries, 12);
		editLists[trackType] = new EditEntry[numEntries];
		int curOffset = pos;
		for (int i = 0; i < numEntries; i++) {
			editLists[trackType][i] = new EditEntry(DSJUtils.readInt(buf, curOffset), DSJUtils.readInt(buf, curOffset+4), DSJUtils.fromFix(DSJUtils.readInt(buf, curOffset+8)));
			DSJUtils.logln(6, editLists[trackType][i].toString());
			curOffset += 12;
		}
	}
	
	
	/**
	 * Build the chunk and sample lists of each sample-to-chunk entry from the offset and size tables.
	 */
	private void buildChunks(int trackType) {
		// For every sample-to-chunk entry but the last, creates one Chunk per chunk in its range,
		// taking offsets from chunkOffsets in order, and one Sample per sample with offsets
		// running on from the chunk start. Example: entries starting at chunks 1 and 3 with 2
		// samples each give entry 0 chunks 0 and 1 holding samples 0 to 3. The shared chunkVec and
		// sampleVec are emptied by finishSamples and finishChunks, so each chunk and entry must be
		// finished before the next starts.
		int cStart, cEnd;
		int sIndex = 0, cChunk = 0;
		for (int i = 0; i < sampleToChunk[trackType].length-1; i++) {
			cStart = sampleToChunk[trackType][i+1].getFirstChunk();
			cEnd = sampleToChunk[trackType][i].getFirstChunk();
			for (int k = 0; k < cStart - cEnd; k++) {
				Chunk chunk = sampleToChunk[trackType][i].addChunk(i, k, chunkOffsets[trackType][cChunk]);
				for (int n = 0; n < sampleToChunk[trackType][i].getSamplesPerChunk(); n++) {
					// Samples beyond the size table are left out.
					if ((sIndex) <= sampleSizes[trackType].length-1) {
						chunk.addSample(sIndex, sampleSizes[trackType][sIndex++]);
					}
				}
				cChunk++;
				chunk.finishSamples();
			}
			sampleToChunk[trackType][i].finishChunks();
		}
	}

	/**
	 * Returns the first sample, in table order, whose offset is at or after position; chunks of
	 * the last entry have no Chunk objects, so a position beyond the earlier entries gives null.
	 */
	private Sample findSampleAtOffset(int trackType, int position) {
		int numChunksAtEntry, numSamplesInChunk;
		Chunk chunk;
		Sample sample;
		for (int i = 0; i < sampleToChunk[trackType].length-1; i++) {
			numChunksAtEntry = sampleToChunk[trackType][i].getChunkCount();
			for (int k = 0; k < numChunksAtEntry; k++) {
				chunk = sampleToChunk[trackType][i].getChunkAt(k);
				numSamplesInChunk = chunk.getSampleTotal();
				for (int n = 0; n < numSamplesInChunk; n++) {
					sample = chunk.getSampleAt(n);
					if (sample.getOffset() >= position) {
						return sample;
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Compute the sample numbers and file offsets to seek to for a given time and
	 * update the sample indices and chunk cursors accordingly.
	 * 
	 * @param time
	 * @return per track: sample number, file offset, next and previous sync sample (video only)
	 */
	private int[][] computeSeekTables(int time) {
		// Finds for each track the sample reached at time ms and the chunk holding it, moves back
		// to that chunk's first sample and returns per track its number, the chunk's file offset
		// and, for video, the next and previous sync sample numbers. It also sets vIndex, aIndex,
		// vTime, aTime and chunkCursor, which SeekTask relies on. Any exception gives null.
		try {
			int[][] sTables = new int [timeToSample.length][4];
			int[] frametimes = new int[timeToSample.length]; 
			
			for (int i = 0; i < timeToSample.length; i++) {
				if (i == 0 && !hasVideo) continue;
				float currTotalTime = 0;
				int numSamples = 0;
				
				for (int k = 0; k < timeToSample[i].length; k++) {
					// Each run lasts count * duration * 1000 / timescale ms; once a run ends past
					// the target, or the total is still 0, the run is undone and walked sample by
					// sample.
					currTotalTime += timeToSample[i][k].getSampleCount()*(1000f/((float)mediaTimeScale[i]/timeToSample[i][k].getSampleDuration())); 
					numSamples += timeToSample[i][k].getSampleCount();
					if (currTotalTime > time || currTotalTime == 0) {
						if (currTotalTime != 0) {
							currTotalTime -= timeToSample[i][k].getSampleCount()*(1000f/((float)mediaTimeScale[i]/timeToSample[i][k].getSampleDuration()));
							numSamples -= timeToSample[i][k].getSampleCount();
						}
						
						for (int n = 0; n < timeToSample[i][k].getSampleCount(); n++) {
							currTotalTime += 1000f/((float)mediaTimeScale[i]/timeToSample[i][k].getSampleDuration());
							numSamples++;
							// Stops at the first sample ending at or after time - 1 ms: with 40 ms
							// samples and time 2000, sample 50 ends at 2000 and is chosen.
							if (currTotalTime >= time-1) {
								sTables[i][0] = numSamples;
								frametimes[i] = (int)(1000f/((float)mediaTimeScale[i]/timeToSample[i][k].getSampleDuration())); 
								if (i == 0) { vIndex = numSamples; vTime = (int)currTotalTime; }
								else { aIndex = numSamples; aTime = (int)currTotalTime; }
								k = timeToSample[i].length;
								break;
							}
						}
					}
				}
			}

			DSJUtils.logln(6, "samples for time: "+sTables[0][0]+" "+(sTables.length > 1 ? String.valueOf(sTables[1][0]) : ""));

			// Second pass per track: maps the sample number to a chunk through the sample-to-chunk
			// ranges before the last entry; samples inside the last entry are handled by the
			// fallback further down.
			for (int i = 0; i < timeToSample.length; i++) {
				if (i == 0 && !hasVideo) continue;
				
				int currentChunk = 0,
					sampleCount = 0,
					sampleInChunk = 0,
					chunkInEntry = 0,
					k = 0;
				boolean found = false;

				while (k < sampleToChunk[i].length-1) {
					sampleCount += (sampleToChunk[i][k+1].getFirstChunk()-sampleToChunk[i][k].getFirstChunk())*sampleToChunk[i][k].getSamplesPerChunk();
					currentChunk += sampleToChunk[i][k+1].getFirstChunk()-sampleToChunk[i][k].getFirstChunk();
					if (sampleCount <= sTables[i][0]) {
						k++;
						continue;
					}
					// walk back to the chunk containing the wanted sample
					chunkInEntry = sampleToChunk[i][k+1].getFirstChunk()-sampleToChunk[i][k].getFirstChunk();
					// Steps back one chunk at a time until the counted samples no longer exceed
					// the wanted one; the difference is the position inside the chunk.
					while (sampleCount > sTables[i][0]) {
						sampleCount -= sampleToChunk[i][k].getSamplesPerChunk();
						chunkInEntry--;
						currentChunk--;
					}
					sampleInChunk = sTables[i][0]-sampleCount;
					chunkCursor[i][0] = k;
					chunkCursor[i][1] = chunkInEntry;
					DSJUtils.logln(6, i+" sampleCount "+sampleCount+" wanted "+sTables[i][0]);
					// A video target landing exactly on a chunk's first sample, past sample 10,
					// restarts the search five frame times earlier, e.g. 200 ms with 40 ms frames.
					if (i == 0 && sampleCount > 10 && sampleCount == sTables[i][0]) {
						DSJUtils.logln(6, "keyframe on chunk border, resetting ");
						return computeSeekTables(time-5*frametimes[0]);
					}
					DSJUtils.logln(6, i+"  chunk for time: abs.chunk: "+currentChunk+" "+k+"  inChunkCnt "+chunkInEntry+"  sampleNum: "+sampleInChunk);
					found = true;
					break;
				}
				
				if (sampleCount < sTables[i][0] && !found) {
					// One entry: with one sample per chunk, sample n lies in chunk n and the
					// position equals the sample number.
					if (sampleToChunk[i].length == 1) {
						chunkInEntry = sTables[i][0]/sampleToChunk[i][0].getSamplesPerChunk();
						DSJUtils.logln(6, i+"  chunk for time: 0"+"  inChunkCnt "+chunkInEntry+"  sampleNum: "+(sTables[i][0]%sampleToChunk[i][0].getSamplesPerChunk()));
						if (sampleToChunk[i].length == 1 && sampleToChunk[i][0].getSamplesPerChunk() == 1) {
							sampleInChunk = sTables[i][0];
						} else {
							sampleInChunk = sTables[i][0]%sampleToChunk[i][0].getSamplesPerChunk();
						}
						currentChunk = sampleInChunk;
						chunkCursor[i][0] = 0;
					} else if (sampleToChunk[i].length == 2) {
						// Two entries. Example: entry 0 from chunk 1 with 4 samples, entry 1 from
						// chunk 11 with 2; the first range has 10 chunks and 40 samples, so sample
						// 45 leaves 5, giving chunk 10 + 2 = 12, position 1 and chunk 2 within
						// entry 1.
						if (sTables[i][0] < (sampleToChunk[i][1].getFirstChunk()-sampleToChunk[i][0].getFirstChunk())*sampleToChunk[i][0].getSamplesPerChunk()) {
							chunkInEntry = sTables[i][0]/sampleToChunk[i][0].getSamplesPerChunk();
							DSJUtils.logln(6, i+"  chunk for time: 0"+"  inChunkCnt "+chunkInEntry+"  sampleNum: "+(sTables[i][0]%sampleToChunk[i][0].getSamplesPerChunk()));
							sampleInChunk = sTables[i][0]%sampleToChunk[i][0].getSamplesPerChunk();
							currentChunk = sTables[i][0]/sampleToChunk[i][0].getSamplesPerChunk();
							chunkCursor[i][0] = 0;
						} else {
							int firstRange = (sampleToChunk[i][1].getFirstChunk()-sampleToChunk[i][0].getFirstChunk())*sampleToChunk[i][0].getSamplesPerChunk();
							int remaining = sTables[i][0]-firstRange;
							currentChunk = sampleToChunk[i][1].getFirstChunk()-sampleToChunk[i][0].getFirstChunk()+remaining/sampleToChunk[i][1].getSamplesPerChunk();
							sampleInChunk = remaining%sampleToChunk[i][1].getSamplesPerChunk();
							chunkInEntry = remaining/sampleToChunk[i][1].getSamplesPerChunk();
							DSJUtils.logln(6, i+"  chunk for time: 1"+"  inChunkCnt "+chunkInEntry+"  sampleNum: "+(remaining%sampleToChunk[i][1].getSamplesPerChunk()));
							chunkCursor[i][0] = 1;
						}
					}
					chunkCursor[i][1] = chunkInEntry;
				}
				
				// Reading restarts at the chunk boundary, so the index moves back to the chunk's
				// first sample and the time by that many frames; this is skipped when every chunk
				// holds one sample.
				int chunkOffset = chunkOffsets[i][currentChunk];
				// move back to the first sample of the chunk
				if (i == 0 && hasVideo) {
					if (sampleToChunk[i].length != 1 || sampleToChunk[i][0].getSamplesPerChunk() != 1) {
						vIndex -= sampleInChunk;
						vTime -= sampleInChunk*frametimes[0];
					}
					sTables[i][0] = vIndex;
				} else {
					if (sampleToChunk[i].length != 1 || sampleToChunk[i][0].getSamplesPerChunk() != 1) {
						aIndex -= sampleInChunk;
						aTime -= sampleInChunk*frametimes[hasVideo ? 1 : 0];
					}
					sTables[i][0] = aIndex;
				}
				
				// Debug output only: lists sample sizes from the chunk offset up to the next chunk
				// of either track.
				if (DSEnvironment.getDebugLevel() > 5) {
					try {
						int nextOffset = chunkOffsets[i][currentChunk+1];
						if (trackCount > 1) {
							for (int n = 0; n < chunkOffsets[i == 0 ? 1 : 0].length; n++) {
								if (chunkOffsets[i == 0 ? 1 : 0][n] > chunkOffset && chunkOffsets[i == 0 ? 1 : 0][n] < nextOffset) {
									nextOffset = chunkOffsets[i == 0 ? 1 : 0][n];
									break;
								}
							}
						}
						if (i == 0 && hasVideo) {
							DSJUtils.logln(6, "video, chunk offset: "+chunkOffset+" next: "+nextOffset+" v-idx: "+vIndex);
							if (DSEnvironment.getDebugLevel() > 5) {
								int off = chunkOffset;
								for (int n = 0; n < 50; n++) {
									DSJUtils.logln(off+"    "+sampleSizes[i][vIndex+n]+" "+(vIndex+n));
									if ((off += sampleSizes[i][vIndex+n < sampleSizes[i].length ? vIndex+n : sampleSizes[i].length-1]) == nextOffset || off > nextOffset) {
										break;
									}
								}
							}
						} else {
							DSJUtils.logln(6, "audio, chunk offset: "+chunkOffset+" next: "+nextOffset+"  a-idx: "+aIndex);
							if (DSEnvironment.getDebugLevel() > 5) {
								int off = chunkOffset;
								for (int n = 0; n < 90; n++) {
									DSJUtils.logln(off+"    "+sampleSizes[i][aIndex+n]);
									if ((off += sampleSizes[i][aIndex+n < sampleSizes[i].length ? aIndex+n : sampleSizes[i].length-1]) == nextOffset || off > nextOffset) {
										break;
									}
								}
							}
						}
					} catch (Exception e) { }
				}
				
				sTables[i][1] = chunkOffset;
				// Next sync sample after the seek sample and the one before it, or the found one
				// twice when none is earlier.
				if (i == 0) {
					for (int n = 0; n < syncSamples[i].length; n++) {
						if (syncSamples[i][n] > sTables[i][0]) {
							sTables[i][2] = syncSamples[i][n];
							sTables[i][3] = n > 0 ? syncSamples[i][n-1] : syncSamples[i][n];
							break;
						}
					}
					DSJUtils.logln(6, i+" sampleNr.: "+sTables[i][0]+" fileOffset: "+sTables[i][1]+"  next sync sample: "+sTables[i][2]+" prev. sync sample: "+sTables[i][3]);
				} else {
					DSJUtils.logln(6, i+" sampleNr.: "+sTables[i][0]+" fileOffset: "+sTables[i][1]);
				}
			}
			
			// align the track located further back to the first chunk following the other track's position
			if (trackCount > 1) {
				// The track whose position lies further into the file is moved back to its first
				// chunk past the other track's offset, so reading from the smaller offset meets
				// chunks of both in file order. Its index and cursor come from the prebuilt Sample
				// objects when one is found, else from sampleNumberForChunk and findChunkAt.
				int later = sTables[0][1] > sTables[1][1] ? 0 : 1;
				int earlier = later == 1 ? 0 : 1;
				for (int k = 0; k < chunkOffsets[later].length; k++) {
					if (chunkOffsets[later][k] > sTables[earlier][1]) {
						int nextOffset = chunkOffsets[later][k];
						DSJUtils.logln(6, "next offset "+nextOffset+" stc index "+k);
						int sampleNumber = sampleNumberForChunk(later, k);
						DSJUtils.logln(6, "sampleNumberForChunkOffset "+sampleNumber);
						sTables[later][0] = sampleNumber;
						sTables[later][1] = nextOffset;
						if (later == 1) {
							Sample sample;
							if ((sample = findSampleAtOffset(1, nextOffset)) != null) {
								DSJUtils.logln(5, "audio \n"+sample.getChunk().toString()+"\n"+sample.toString());
								aIndex = sample.getIndex();
								chunkCursor[1][1] = sample.getChunk().getChunkNumber();
								chunkCursor[1][0] = sample.getChunk().getIndex();
								return sTables;
							}
							aIndex = sampleNumber;
							chunkCursor[1] = findChunkAt(1, chunkOffsets[later][k], k);
							return sTables;
						}
						Sample sample;
						if ((sample = findSampleAtOffset(0, nextOffset)) != null) {
							DSJUtils.logln(5, "video \n"+sample.getChunk().toString()+"\n"+sample.toString());
							vIndex = sample.getIndex();
							chunkCursor[0][1] = sample.getChunk().getChunkNumber();
							chunkCursor[0][0] = sample.getChunk().getIndex();
							return sTables;
						}
						vIndex = sampleNumber;
						chunkCursor[0] = findChunkAt(0, chunkOffsets[later][k], k);
						return sTables;
					}
				}
				return sTables;
			}
			// Without video the video offset becomes Integer.MAX_VALUE, so the smaller offset is
			// the audio one.
			if (!hasVideo) sTables[0][1] = Integer.MAX_VALUE;
			return sTables;
					
		} catch (Exception e) { 
			e.printStackTrace(); 
			return null;
		}
	}

	
	/**
	 * Counts the samples ahead of a 0-based chunk index. Example: entries from chunk 1 with 4
	 * samples and chunk 11 with 2; chunk 5 lies in entry 0 and gives 5 * 4 = 20. Only entries
	 * before the last are walked.
	 */
	private int sampleNumberForChunk(int trackType, int chunkIndex) {
		int i;
		int sampleCount = 0;
		int chunkCount = 0;
		for (i = 0; i < sampleToChunk[trackType].length-1; i++) {
			int currentEntryChunkCount = sampleToChunk[trackType][i+1].getFirstChunk()-sampleToChunk[trackType][i].getFirstChunk();
			if (chunkCount+currentEntryChunkCount >= chunkIndex) {
				int remainingChunks = chunkIndex-chunkCount;
				int currentEntrySampleCount = remainingChunks * sampleToChunk[trackType][i].getSamplesPerChunk();
				sampleCount += currentEntrySampleCount;
				break;
			} else {
				sampleCount += currentEntryChunkCount * sampleToChunk[trackType][i].getSamplesPerChunk();
				chunkCount += currentEntryChunkCount;
			}				
		}		
		return sampleCount;
	}

	
	/**
	 * Finds the index cc of the chunk at offset, then the first entry whose first chunk exceeds
	 * cc, and returns that entry's index (less 1 when the gap is more than one chunk) with the gap
	 * firstChunk - cc; first chunks 1 and 11 with cc 4 give {0, 7}. Without such an entry fallback
	 * and cc are returned.
	 */
	private int[] findChunkAt(int trackType, int offset, int fallback) {
	    int k, e;
	    
	    int cc = 0;
	    for (k = 0; k < chunkOffsets[trackType].length; k++) {
	    	if (chunkOffsets[trackType][k] == offset) {
	    		cc = k;
	    		break;
	    	}
	    }
	    
		for (e = 0; e < sampleToChunk[trackType].length; e++) {
			DSJUtils.logln(trackType+"  "+sampleToChunk[trackType][e].getFirstChunk()+" "+e);
			
			if (sampleToChunk[trackType][e].getFirstChunk() > cc) {
				int i = sampleToChunk[trackType][e].getFirstChunk()-cc > 1 ? 1 : 0;			
				DSJUtils.logln(5, "returning "+(e-i)+", "+cc);
				
				return new int[] { e-i, sampleToChunk[trackType][e].getFirstChunk()-cc };
			}
		}
		return new int[] { fallback, cc };
	}


	/**
	 * Reset the tables of tracks that were not found to dummy entries.
	 */
	static void resetSampleTables(MPEG4Source src) {
		for (int i = 0; i < 2; i++) {
			if (i == 0 && src.hasVideo) continue;
			if (i == 1 && src.hasAudio) return;
			src.chunkOffsets[i] = new int[] { Integer.MAX_VALUE };
			src.sampleSizes[i] = new int[] { 0 };
			src.sampleToChunk[i] = new SampleToChunkEntry[] { src.new SampleToChunkEntry(0, 0, 0, 0, 0) };
			src.syncSamples[i] = new int[] { -1 };
			src.timeToSample[i] = new TimeToSampleEntry[] { src.new TimeToSampleEntry(0, 0) };
			src.chunkCursor[i] = new int[3];
		}
	}


	/**
	 * Find the time of the first video keyframe after the given time.
	 * @return keyframe time and sample number, or -1, -1
	 */
	static int[] findKeyframeTime(MPEG4Source src, int targetTime) {
		// First finds the sample reached at targetTime the same way computeSeekTables does, then
		// takes the first sync sample numbered above it and returns its number times the frame
		// duration of its run with the number. Example with 40 ms samples: target 3000 reaches
		// sample 75, and sync sample 76 gives 3040 ms.
		int sampleIdx = 0;

		float currTotalTime = 0;
		int numSamples = 0;
		
		for (int k = 0; k < src.timeToSample[0].length; k++) {
			currTotalTime += src.timeToSample[0][k].getSampleCount()*(1000f/((float)src.mediaTimeScale[0]/src.timeToSample[0][k].getSampleDuration())); 
			numSamples += src.timeToSample[0][k].getSampleCount();
			if (currTotalTime > targetTime) {
				currTotalTime -= src.timeToSample[0][k].getSampleCount()*(1000f/((float)src.mediaTimeScale[0]/src.timeToSample[0][k].getSampleDuration()));
				numSamples -= src.timeToSample[0][k].getSampleCount();
				for (int n = 0; n < src.timeToSample[0][k].getSampleCount(); n++) {
					currTotalTime += 1000f/((float)src.mediaTimeScale[0]/src.timeToSample[0][k].getSampleDuration());
					numSamples++;
					if (currTotalTime >= targetTime-1) {
						sampleIdx = numSamples;
						break;
					}						
				}
			}						
		}

		int sCount = 0, sampleIndex;
		float frameTime = 0;
		int syncSample;
		for (sampleIndex = 0; sampleIndex < src.syncSamples[0].length; sampleIndex++) {
	 		if (src.syncSamples[0][sampleIndex] <= sampleIdx) continue;
			syncSample = src.syncSamples[0][sampleIndex];
			
			for (int i = 0; i < src.timeToSample[0].length; i++) {
				if ((sCount+src.timeToSample[0][i].getSampleCount()) >= syncSample) {
					frameTime += (syncSample-sCount)*(1000f/((float)src.mediaTimeScale[0]/src.timeToSample[0][i].getSampleDuration()));
					return new int[] { (int)frameTime, syncSample };
				}
				frameTime += src.timeToSample[0][i].getSampleCount()*(1000f/((float)src.mediaTimeScale[0]/src.timeToSample[0][i].getSampleDuration()));
				sCount += src.timeToSample[0][i].getSampleCount();
			}
			// Only the first later sync sample is evaluated.
			break;
		}

		return new int[] { -1, -1 };
	}


	/**
	 * Local files count as always buffered; HTTP sources only when a filter holds data beyond the
	 * target time.
	 */
	static boolean hasBufferedAhead(MPEG4Source src, int targetTime) {
		if (src.isLocalFile) return true;
		for (int i = 0; i < src.filters.length; i++) {
			if (src.filters[i].getMaxBufferedTime() > targetTime) return true;
		}
		return false;
	}
	
	
	/**
	 * Reads the source on its own thread in two phases: while moovPos is negative it parses the
	 * header, builds the sample tables and delivers the samples already in the block; then it
	 * reads sample by sample, following locateChunk, until the data ends, running is cleared or a
	 * seek starts.
	 */
	final class StreamReader extends Thread {
		
		/**
		 * moovStreamPos is the absolute moov position found behind an mdat; moovStartPos is the
		 * file pointer where the current header block was read.
		 */
		private int headerStart, firstOffset, moovStreamPos;
		private long moovStartPos;
		private InputStream stream;
		
		
		private StreamReader(InputStream stream) {
			this.stream = stream;
			// Set here, on the caller's thread, so waiters see the source running before the
			// thread is scheduled.
			running = true;
		}
		
		
		public final void run() {						
			while (running) {
				// Index errors and other exceptions are caught per pass, so reading goes on while
				// data remains.
				while (lastReadCount != -1 && running) {				
					try {
						if (moovPos < 0) {
							// parse the header
							if (isLocalFile) {
								// Remembered so an mdat found in this block can be turned into an
								// absolute file position.
								moovStartPos = fileInput.getFilePointer();
								lastReadCount = fileInput.read(readBuffer, 0, readBuffer.length);
							} else {
								// For HTTP, keeps reading until the block is full or the stream
								// ends.
								int ti = 0;
								while (ti != -1 && lastReadCount < readBuffer.length) {
									ti = stream.read(readBuffer, lastReadCount, readBuffer.length-lastReadCount);
									lastReadCount += ti;
								}
							}
							streamPosition += lastReadCount;
							DSJUtils.dump(7, "moov Atom at " + moovPos, readBuffer, 0, readBuffer.length);

							// Bytes before the ftyp atom are treated as text and searched for
							// server and content-length lines.
							ftypPos = DSJUtils.findFCC_BE(readBuffer, "ftyp");
							if (ftypPos > 0) {
								headerStart = ftypPos-4;
								// filePosition becomes the file offset just past this block, since
								// the file starts at the ftyp atom.
								filePosition = lastReadCount - headerStart;
								atomSize = DSJUtils.readInt(readBuffer, ftypPos-4);
								
								DSJUtils.logln(7, "found ftyp atom at: "+ftypPos+" type: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, ftypPos+4)));
								
								fileType = DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, ftypPos+4));
								byte[] temp = new byte[ftypPos-4];
								System.arraycopy(readBuffer, 0, temp, 0, temp.length);
								String tt = new String(temp);
								try {
									serverName = tt.substring(tt.toLowerCase().indexOf("server:")+7, tt.toLowerCase().indexOf("\r\n", tt.toLowerCase().indexOf("server"))).trim();
									serverName += ", ftyp: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, ftypPos+4));
									DSJUtils.logln(5, getServerInfo());
								} catch (Exception e) { }
								try {
									// Skips the 16 characters of "content-length: ", so
									// "Content-Length: 12345" gives 12345 for the progress
									// percentage.
									tt = tt.substring(tt.toLowerCase().indexOf("content-len")+16, tt.toLowerCase().indexOf("\r\n", tt.toLowerCase().indexOf("content-len"))).trim();
									fileLength = Integer.parseInt(tt);
								} catch (Exception e) { }
								
								// write the stream to a file, reporting the progress
								if (dumpEnabled) {
									dumpStream.write(readBuffer, ftypPos-4, readBuffer.length-(ftypPos-4));
									int totalWrite = readBuffer.length;
									while (lastReadCount != -1) {
										if (isLocalFile) lastReadCount = fileInput.read(readBuffer, 0, readBuffer.length);
										else lastReadCount = stream.read(readBuffer, 0, readBuffer.length);
										try {
											dumpStream.write(readBuffer, 0, lastReadCount);
										} catch (IndexOutOfBoundsException e) {
											reportError(0, 105);
										}
										totalWrite += lastReadCount;
										if (fileLength > 0) {
											// E.g. 500000 of 2000000 bytes reports 25, and only
											// when the percentage changed.
											int percent = (int)(((float)totalWrite/fileLength)*100);
											if (percent != lastProgress) reportError(percent, 7);
											
											lastProgress = percent;
										}
									}
									
									dumpStream.close();
									// After the dump the source is closed and the thread ends.
									closeSource(true);
									return;
								}
								
							} else if (!isLocalFile) {
								// no ftyp yet, check the http response
								String s = new String(readBuffer);
								// The first block must carry a 200 status; otherwise the reader
								// stops and keeps the status line in httpReturn for the
								// constructor's error, or throws during a seek.
								if (expectHttpHeader) {
									if (s.indexOf("HTTP/1.1 200 OK") == -1) {
										running = false;
										try {
											Integer.valueOf(s.substring(s.indexOf("Content-Length: ")+15, s.indexOf("\r\n", s.indexOf("Content-Length:"))).trim()).intValue();
										} catch (Exception e) { }
										if (seeking) throw new DSJException("MPEG4 - unexpected http return", DSJException.E_BAD_RETURN);
										try {
											httpReturn = s.substring(0, s.indexOf("\r\n"));
											return;
										} catch (Exception e) { 
											return;
										}
									}
									try {
										serverName = s.substring(s.toLowerCase().indexOf("server:")+7, s.toLowerCase().indexOf("\r\n", s.toLowerCase().indexOf("server"))).trim();
										DSJUtils.logln(3, getServerInfo());
									} catch (Exception e) { }
									continue;
								}
								expectHttpHeader = false;
								continue;
							}
							
							if (atomParser == null) atomParser = AtomParser.createForType("isom");
							moovPos = DSJUtils.findFCC_BE(readBuffer, "moov");
							// No moov in this block: after three failing passes moovFound -1 makes
							// the constructor throw.
							if (moovPos < 0) {
								if (headerPasses > 2) {
									moovFound = -1;
									running = false;
									return;
								}
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");
								if (mdatPos > 0) {
									try {
										// A size of 1 means a 64-bit size follows, so the position
										// moves 8 bytes on.
										if (DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8;
									} catch (Exception e) { }
									int mdatSize = DSJUtils.readInt(readBuffer, mdatPos-4);
									DSJUtils.logln(7, "moov not found, mdat at: "+mdatPos+", size: "+mdatSize);

									// local files: skip the mdat and look for the moov behind it
									if (isLocalFile) {
										mdatFilePos = (int) (moovStartPos+mdatPos);
										fileInput.seek((mdatPos-4)+mdatSize);
										streamPosition = fileInput.getFilePointer();
										lastReadCount = fileInput.read(readBuffer, 0, readBuffer.length);
										moovPos = DSJUtils.findFCC_BE(readBuffer, "moov");
										moovStreamPos = (int) (streamPosition+moovPos);
										streamPosition += lastReadCount;
									}
								}
							} 
								
							// For local files the whole file is checked for moov or mvhd before
							// going on, then the file is set back to the mdat.
							if (moovPos < 0) {
								if (!isLocalFile) throw new DSJException("No 'moov' atom, unsupported file", DSJException.E_UNSUPPORTED);
								try {
									File f = new File(url.getHost() + ":/" + url.getPath());
									AtomParser iap = AtomParser.createForFile(f);
									Atom moov = iap.getAtom("moov", 0);
									if (moov == null) moov = iap.getAtom("mvhd", 0);
									iap.close();
									
									if (moov == null) throw new DSJException("Neither 'moov' nor 'mvhd' atom, unsupported file", DSJException.E_UNSUPPORTED);
									
									if (moovPos < 0) {
										moovPos = 0;
										if (isLocalFile && mdatFilePos > 0) {
											fileInput.seek(mdatFilePos);
											mdatRead = true;
										}
									}

								} catch (Exception e) { 
									running = false;
									throw new DSJException("No 'moov' atom, unsupported file", DSJException.E_UNSUPPORTED); 
								}
							} else {
								DSJUtils.readInt(readBuffer, moovPos-4);
								DSJUtils.logln(7, "found moov atom at: "+moovPos+" size: "+atomSize);
							}
							
							// Up to ten more blocks are read to find mvhd.
							atomPos = DSJUtils.findFCC_BE(readBuffer, "mvhd");					
							
							if (atomPos < 0) {
								while (atomPos < 0) {
									if (attempts++ > 10) throw new DSJException("No 'mvhd' atom, unsupported file", DSJException.E_UNSUPPORTED);
									
									if (isLocalFile) lastReadCount = fileInput.read(readBuffer, 0, readBuffer.length);
									else lastReadCount = stream.read(readBuffer, 0, readBuffer.length);
									streamPosition += lastReadCount;
									filePosition += lastReadCount;

									DSJUtils.dump(6, "searching mvhd", readBuffer, 0, readBuffer.length);

									atomPos = DSJUtils.findFCC_BE(readBuffer, "mvhd");
								}
							}
							
							atomSize = DSJUtils.readInt(readBuffer, atomPos-4);
							DSJUtils.logln(7, "found mvhd atom at: "+atomPos+" size: "+atomSize);							
							// In mvhd the time scale lies 16 and the duration 20 bytes after the
							// type code; 90000 units at scale 600 give 150000 ms.
							movieTimeScale = DSJUtils.readInt(readBuffer, atomPos+16);					
							long ltD = DSJUtils.readLong(readBuffer, atomPos+20, 4)*1000L/movieTimeScale;					
							
							duration = (int)ltD;
							DSJUtils.logln(4, "timeScale: "+movieTimeScale+", ms: "+duration);
							
							// Reads trak atoms until mdat shows up in the current block.
							mdatPos = -1;
							int nextPos = 0;
							
							// read the tracks until the mdat atom is found
							while (mdatPos < 0) {
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");
								int trakPos = DSJUtils.findFCC(readBuffer, nextPos, "trak", true);
								// Outside a seek, parsing stops once a track was read and no trak
								// lies before the mdat in this block.
								if (!seeking && mdatPos > 0 && trackCount > 0 && (trakPos < 0 || trakPos > mdatPos)) break;
									
								atomPos = trakPos;
									
								if (trakPos > 0) {
									int start = trakPos;
									atomSize = DSJUtils.readInt(readBuffer, atomPos-4);
									// A size below 8 or above the file or content length is
									// rejected before allocating.
									if (atomSize < 8 || (isLocalFile ? atomSize > fileInput.length() : (connection != null && connection.getContentLength() > 0 && atomSize > connection.getContentLength()))) {
										throw new DSJException("Invalid 'trak' atom size: "+atomSize, DSJException.E_UNSUPPORTED);
									}
									byte[] temp = new byte[atomSize];
									
									// handle an atom cut off at the buffer end
									if (atomSize < readBuffer.length) {
										// An atom smaller than the block may end inside it, so the
										// next search starts right after it; bufferPos is how much
										// of the atom the block already holds.
										nextPos = start + atomSize;
										bufferPos = lastReadCount - (atomPos-4);
										if (bufferPos < 0) {
											bufferPos = Integer.MAX_VALUE;
										}
									} else {
										nextPos = 0;
										bufferPos = lastReadCount - (atomPos-4);									
										if (bufferPos < 0) {
											continue;
										}
									}
									
									// The held part is copied and the rest read from the file or
									// stream into temp.
									System.arraycopy(readBuffer, atomPos-4, temp, 0, Math.min(atomSize, bufferPos));
									
									while (bufferPos < temp.length) {
										if (isLocalFile) lastReadCount = fileInput.read(temp, bufferPos, temp.length-bufferPos);
										else lastReadCount = stream.read(temp, bufferPos, temp.length-bufferPos);
										streamPosition += lastReadCount;
										filePosition += lastReadCount;									

										bufferPos += lastReadCount;
									}									
									
									readTrack(temp, 0, temp.length);
									DSJUtils.dump(1, trakPos+" ", readBuffer, nextPos, 16);									
								}
								
								if (mdatPos > 0) {
									// another trak ahead of the mdat in this buffer is read first
									if ((trakPos = DSJUtils.findFCC(readBuffer, nextPos, "trak", true)) > 0 && trakPos < mdatPos) { mdatPos = -1; continue; }
									break;
								} 
								// For '3gh9' files further trak atoms in the same block are
								// searched before reading more.
								if (trakPos > 0 && nextPos < readBuffer.length && fileType.equalsIgnoreCase("3gh9")) {
									continue;
								} 
								// the bytes behind a trak that ended inside the buffer start the next atom: they are kept
								int keep = trakPos > 0 && nextPos > 4 && nextPos - 4 < lastReadCount ? lastReadCount - (nextPos - 4) : 0;
								// E.g. a trak ending with nextPos 1000 in a full 1452-byte block
								// keeps 456 bytes, starting at 996.
								if (keep > 0) System.arraycopy(readBuffer, nextPos - 4, readBuffer, 0, keep);
								nextPos = 0;
								if (isLocalFile) {
									lastReadCount = keep + fileInput.read(readBuffer, keep, readBuffer.length - keep);
								} else {
									lastReadCount = keep;
									while (lastReadCount < readBuffer.length && lastReadCount != -1) {
										lastReadCount += stream.read(readBuffer, lastReadCount, readBuffer.length-lastReadCount);
									}
									if (lastReadCount < 0) {
										if (fileType.equalsIgnoreCase("3gh9") && mdatPos < 0) {
											mdatPos = 1;
										}
										break;
									}
								}
								streamPosition += lastReadCount - keep;
								filePosition += lastReadCount - keep;									
								// local file with the moov behind the mdat: go back to the mdat
								if (isLocalFile && lastReadCount < 0 && moovStreamPos > mdatFilePos) {
									lastReadCount = 0;
									fileInput.seek(mdatFilePos);
									mdatRead = true;
									mdatPos = mdatFilePos;
									filePosition = mdatFilePos;
								}
							}
							
							// A single-track file gets dummy tables for the other track.
							if (trackCount < 2) resetSampleTables(MPEG4Source.this);
							
							DSJUtils.dump(5, "mdat, at offset: "+(filePosition-(lastReadCount-mdatPos)), readBuffer, 0, 16);
							// Releases the constructor and createGraph, which wait for this flag.
							mdatRead = true;
							try {
								// 64 bit size
								if (DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8;
								
								if (atomParser.getAtom("wide", readBuffer, mdatPos+4) != null) {
									mdatPos += 8;
									if (atomParser.getAtom("mdat", readBuffer, mdatPos) != null) mdatPos += 8; 
								}
								
							} catch (Exception e) { }
							
							// After a reconnect the first chunk of each table is checked: when its
							// samples would end past the second chunk and not at one of the other
							// track's first two chunks, the first offset and its samples are
							// dropped by shifting both tables left.
							if (rebuildChunkTable) {
								for (int i = 0; i < sampleToChunk.length; i++) {
									int numSamples = sampleToChunk[i][0].getSamplesPerChunk();
									
									int off = chunkOffsets[i][0];
									for (int k = 0; k < numSamples; k++) {
										off += sampleSizes[i][k];
									}
									if (off > chunkOffsets[i][1] && off != chunkOffsets[i == 0 ? 1 : 0][0] && off != chunkOffsets[i == 0 ? 1 : 0][1]) {
										DSJUtils.logln(4, i+" - wrong entry in rebuilt chunk offset table, removing");
										for (int l = 0; l < chunkOffsets[i].length-1; l++) {
											chunkOffsets[i][l] = chunkOffsets[i][l+1];
										}
										for (int l = 0; l < sampleSizes[i].length-numSamples; l++) {
											sampleSizes[i][l] = sampleSizes[i][l+numSamples];
										}
										
										chunkCursor[i][1]++;
									}		
								}
							}
							
							if (sampleBuffer == null) sampleBuffer = new byte[maxSampleSize];
							if (!hasVideo) videoWidth = videoHeight = 0;
							
							// Picks the first chunk in the file and sets currentSample and
							// samplesInChunk for it.
							locateChunk(-1);
							
							DSJUtils.logln(5, "maxSampleLength: "+maxSampleSize);

							firstOffset = Math.min(chunkOffsets[0][0], chunkOffsets[1][0]);
							
							// A reconnect ends here: graph rate 1 resumes playback, and a failure
							// ends the thread.
							if (seeking) {
								seeking = false;
								try { graph.setGraphRate(1); } catch (DSJException e) { return; }
							}
							
							// The first chunk lies beyond what was read, so bytes up to it are
							// skipped, at most one block at a time.
							if (firstOffset > filePosition) {
								// skip to the first sample
								while (firstOffset > filePosition) {
									if (isLocalFile) lastReadCount = fileInput.read(readBuffer, 0, Math.min(readBuffer.length, firstOffset-filePosition));
									else lastReadCount = stream.read(readBuffer, 0, Math.min(readBuffer.length, firstOffset-filePosition));
									filePosition += lastReadCount;
								}
							} else {
								// samples start within the buffer already read
								int size = lastReadCount-(mdatPos+4);
								
								// Otherwise the samples start in this block right after the mdat
								// type code and are taken from it before normal reading continues.
								DSJUtils.logln(5, "fileOffset "+filePosition+", first sample at "+firstOffset+" numSamplesInChunk: "+samplesInChunk+" mdat at "+mdatPos);
								
								if (samplesInChunk == 1) {
									// vIndex + 1 is the 1-based number of the sample about to be
									// read.
									if (currentSample[0] == 0 && java.util.Arrays.binarySearch(syncSamples[0], vIndex+1) >= 0) { currentSample[4] = 1; needsSyncFlag = false; }
									// The sample extends past the block, so the rest is read into
									// sampleBuffer.
									if (currentSample[3] > size) {
										System.arraycopy(readBuffer, mdatPos+4, sampleBuffer, 0, size);
										bufferPos = size;
										
										while (bufferPos < currentSample[3]) {
											if (isLocalFile) lastReadCount = fileInput.read(sampleBuffer, bufferPos, currentSample[3]-bufferPos);											
											else lastReadCount = stream.read(sampleBuffer, bufferPos, currentSample[3]-bufferPos);
											filePosition += lastReadCount;
											bufferPos += lastReadCount;
										}																		
										if (currentSample[0] == 0) vIndex++;
										else aIndex++;
										sendNextSample(currentSample[3]);
										
									} else {									
										// Several samples in the block, each its own chunk: each
										// is copied, completed from the stream when cut off,
										// delivered, and then the next chunk is located after it.
										bufferPos = mdatPos+4;
										
										while (bufferPos < readBuffer.length) {
											if (bufferPos+currentSample[3] < readBuffer.length) {
												System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, currentSample[3]);
											} else {
												System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, readBuffer.length-bufferPos);
												if (isLocalFile) lastReadCount = fileInput.read(sampleBuffer, readBuffer.length-bufferPos, currentSample[3]-(readBuffer.length-bufferPos));
												else lastReadCount = stream.read(sampleBuffer, readBuffer.length-bufferPos, currentSample[3]-(readBuffer.length-bufferPos));
												filePosition += lastReadCount;
											}
											
											bufferPos += currentSample[3];
											
											if (currentSample[0] == 0) vIndex++;
											else aIndex++;
												
											sendNextSample(currentSample[3]);
													
											DSJUtils.dump(7, "left at "+bufferPos, sampleBuffer, 0, 16);
												
											if (bufferPos < readBuffer.length)
												locateChunk(currentSample[2]+currentSample[3]);
										}					
									}
									
								} else {
									// Chunks with several samples are handled like the streaming
									// loop below, but read from the block.
									bufferPos = mdatPos + 4;

									DSJUtils.logln(5, size+" bytes left, readPos "+bufferPos+" "+samplesInChunk);
									
									while (bufferPos < readBuffer.length) {
										if (sampleCounter >= samplesInChunk) {
											sampleCounter = 0;
											locateChunk(currentSample[2]+chunkBytes);
											chunkBytes = 0;
										}										
										
										sampleCounter++;
										
										if (currentSample[0] == 0) {
											currentSample[4] = 0;
											currentSample[3] = sampleSizes[0][vIndex]; 
											vIndex++;
										} else {
											currentSample[3] = sampleSizes[1][aIndex]; 
											aIndex++;
										}
											
										// flag keyframes
										if (currentSample[0] == 0) {
											for (int i = 0; i < syncSamples[0].length; i++) {
												if (syncSamples[0][i] == vIndex) {
													DSJUtils.logln(5, "keyframe: "+vIndex+" size: "+currentSample[3]);
													currentSample[4] = 1;
													needsSyncFlag = false;
													break;
												} else if (syncSamples[0][i] > vIndex+5) break;
											}																			
										}		
	
										DSJUtils.logln(5, ">> "+sampleCounter+" "+chunkBytes+" | "+currentSample[0]+"  "+currentSample[1]+"  "+currentSample[2]+"  "+currentSample[3]+"  "+currentSample[4]);									

										if (bufferPos + currentSample[3] < readBuffer.length) {
											System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, currentSample[3]);
										} else {
											System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, readBuffer.length-bufferPos);
											
											if (isLocalFile) lastReadCount = fileInput.read(sampleBuffer, readBuffer.length-bufferPos, currentSample[3]-(readBuffer.length-bufferPos));
											else lastReadCount = stream.read(sampleBuffer, readBuffer.length-bufferPos, currentSample[3]-(readBuffer.length-bufferPos));
											filePosition += lastReadCount;												
										}									
										
										chunkBytes += currentSample[3];
										bufferPos += currentSample[3];									
										
										sendNextSample(currentSample[3]);
									}									
								}
							}								
							
							if (headerPasses++ > 10) 
								throw new DSJException("No 'moov' atom, unsupported file", DSJException.E_UNSUPPORTED);

							// moovPos is now set, so the next pass streams samples.
							continue;								
						}
						
						// wait for the filters to be built
						while (!graphBuilt || (seeking && running)) Thread.sleep(100);
						
						// Reached only after createGraph has built the filters and no seek is in
						// progress.
						while (running && lastReadCount != -1 && !seeking) {
							// While set, a SeekTask waits, so a seek never starts in the middle of
							// one sample.
							isReadingFlag = true;								
							
							// With several samples per chunk the next chunk is located at the
							// chunk offset plus the bytes read: a chunk at 5000 with samples of
							// 100, 200 and 150 bytes leads to a search at 5450.
							if (samplesInChunk > 1) {
								if (sampleCounter >= samplesInChunk) {
									sampleCounter = 0;
									locateChunk(currentSample[2]+chunkBytes);
									chunkBytes = 0;
								}
								
								sampleCounter++;
								
								if (currentSample[0] == 0) {
									try { currentSample[3] = sampleSizes[0][vIndex]; } 
									catch (Exception e2) { currentSample[3] = sampleSizes[0][sampleSizes[0].length-1]; }
									vIndex++;
								} else {
									try { currentSample[3] = sampleSizes[1][aIndex]; } 
									catch (Exception e2) { currentSample[3] = sampleSizes[1][sampleSizes[1].length-1]; }
									aIndex++;
								}							
							} else {
								// One sample per chunk: each sample needs its own chunk lookup.
								locateChunk(currentSample[2]+currentSample[3]);
								sampleCounter = 1;
								
								if (currentSample[0] == 0) vIndex++;
								else aIndex++;
							}							
							
							if (samplesInChunk > 1) chunkBytes += currentSample[3];
							
							// flag keyframes
							if (currentSample[0] == 0) {
								// The sync table ascends, so the scan stops once entries pass
								// vIndex + 5.
								for (int i = 0; i < syncSamples[0].length; i++) {
									if (syncSamples[0][i] == vIndex) {
										DSJUtils.logln(5, "keyframe: "+vIndex+" size: "+currentSample[3]);
										currentSample[4] = 1;
										needsSyncFlag = false;
										break;
									} else if (syncSamples[0][i] > vIndex+5) break;
								}																			
							}		
							
							DSJUtils.logln(6, sampleCounter+" "+chunkBytes+" "+(currentSample[0] == 0 ? vIndex : aIndex)+" | "+currentSample[0]+"  "+currentSample[1]+"  "+currentSample[2]+"  "+currentSample[3]+"  "+currentSample[4]);									
							
							bufferPos = 0;
							
							// Reads until the sample is complete; the loop ends early at the end
							// of data or when a seek starts.
							while (bufferPos < currentSample[3] && lastReadCount != -1 && !seeking) {
								try {
									if (isLocalFile) lastReadCount = fileInput.read(sampleBuffer, bufferPos, currentSample[3]-bufferPos);
									else lastReadCount = stream.read(sampleBuffer, bufferPos, currentSample[3]-bufferPos);
									
								} catch (Exception e) { 
									// A sample larger than the buffer gets a buffer of its size
									// and the read is retried.
									if (sampleBuffer.length < currentSample[3]-bufferPos) {
										sampleBuffer = new byte[currentSample[3]];
										continue;
									}
								}
								bufferPos += lastReadCount;
								filePosition += lastReadCount;									
							}

							sendNextSample(currentSample[3]);
															
							// Cleared so the next sample is flagged as keyframe only if the sync
							// table says so.
							currentSample[4] = 0;
							
							// sleep depending on the number of buffered samples
							int samplesBufferedMin = Integer.MAX_VALUE;
							// Pauses in proportion to the least filled filter: 100 buffered
							// samples give 20 ms for files and 10 ms for HTTP; an unavailable
							// filter counts as 25.
							for (int i = 0; i < trackCount; i++) {
								try {
									 samplesBufferedMin = Math.min(samplesBufferedMin, filters[i].getSamplesBuffered());
								} catch (Exception e) { 
									samplesBufferedMin = 25;
									break; 
								}
							}
							try { Thread.currentThread().sleep(samplesBufferedMin/(isLocalFile ? 5 : 10)); } catch (InterruptedException e) { }
									
							// End of a local file: each filter gets a one-byte sample with flag
							// 128 timed 10 ms after the last video time, and the end event is sent
							// once.
							if (isLocalFile && fileInput.getFilePointer() >= fileInput.length()) {
								for (int i = 0; i < filters.length; i++) {
									filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, vTime+10, videoSampleCount+1, -1, 128));
								}
								if (running) sendEvent(-1);
								running = false;
							} else if (isLocalFile == false && !seeking && stream.available() == 0) {
								// no more data: wait a second, then send end of stream
								int count = 0;
								while (stream.available() == 0 && count++ < 10) { try { Thread.sleep(100); } catch (InterruptedException e) { } }
								if (stream.available() == 0 || stream.read() < 0) {
									for (int i = 0; i < filters.length; i++) {
										filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, vTime+10, videoSampleCount+1, -1, 128));
									}
									if (running) sendEvent(-1);
									running = false;
								}
							}
							isReadingFlag = false;
						}						
						
						// The loop ended without a seek, so both filters get the end sample.
						if (!seeking) {
							DSJUtils.logln(2,"MPEG4Source - read eof 0");
							try {
								if (videoFilter != null) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, vTime+10, videoSampleCount+1, -1, 128));
								if (audioFilter != null) audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, aTime+10, audioSampleCount+1, -1, 128));
								sendEvent(-1);
							} catch (Exception e) { 
								DSJUtils.logln(1,"MPEG4Source - cant send eos");
							}
						}
						
					} catch (IndexOutOfBoundsException e) { 
						e.printStackTrace();
						
					} catch (Exception e) {
						// Errors caused by closing the stream or file during a seek or close are
						// not printed.
						if (e.toString().toLowerCase().indexOf("socket closed") < 0 && e.toString().toLowerCase().indexOf("stream closed") < 0 && e.toString().toLowerCase().indexOf("handle is invalid") < 0) {	
							e.printStackTrace();
						}											
					}
				}
				
				// Data ran out while the source was still running, so the source is closed.
				if (running) {
					sendEvent(11);
					DSJUtils.logln(2,"MPEG4Source - read eof 2");
					if (dumpEnabled) try { dumpStream.close(); } catch (IOException e) { }
					
					closeSource(true);
								
					try { Thread.sleep(1000); } catch (Exception e) { }
				}
			}
		}
	}
	
	
	/**
	 * Carries out one seek on the timer thread. It stops the reader at a sample boundary, pauses
	 * the graph, moves the target to a keyframe and a chunk boundary, then either repositions a
	 * local file, drops HTTP data already buffered up to the target, or reconnects with a start
	 * query and lets a new StreamReader parse the server's new header.
	 */
	final class SeekTask extends TimerTask {
		
		private int targetTime;
		
		private SeekTask(int targetTime) {
			this.targetTime = targetTime;
		} 

		public final void run() {
			try {
				DSJUtils.logln(3,"MPEG4, init seek: "+vTime+"  "+aTime+"  "+graph.getTime()+" seekTo: "+targetTime);
				// Stops the streaming loop; the wait below lets a sample already being read finish
				// delivery.
				seeking = true;
				// wait for the current read operation to complete
				while (isReadingFlag) { try { Thread.currentThread().sleep(10); } catch (Exception e) { } }

				graph.getTime();
				DSJUtils.logln(6,"current read position: "+filePosition);

				graph.setGraphRate(0);
				
				int keyframeTime;
				// With video, for a local file or a jump past the last network seek, the target
				// moves to the next keyframe when that lies beyond 100 ms.
				if (hasVideo && (isLocalFile || targetTime > seekTime) && (keyframeTime = findKeyframeTime(MPEG4Source.this, targetTime)[0]) > 100) {
					targetTime = keyframeTime;						
					DSJUtils.logln(6, "next KF time: "+keyframeTime);
				}
								
				vTime = aTime = targetTime;
				sendEvent(10);
				seekTable = computeSeekTables(targetTime); 					
				// computeSeekTables moved vTime to the first sample of the chunk, which becomes
				// the target.
				targetTime = vTime;

				// Reading restarts at the smaller offset of the two tracks.
				int seekOffset = seekTable.length > 1 ? Math.min(seekTable[0][1], seekTable[1][1]) : seekTable[0][1];
				boolean bufferedAhead = hasBufferedAhead(MPEG4Source.this, targetTime);
				
				sampleCounter = 0;
				chunkBytes = 0;

				if (isLocalFile) {
					// local files: flush and reposition the file
					try {
						// New samples are stamped relative to the filter's current time, so times
						// continue after the flush.
						videoBaseTime = videoFilter.getTime();
						videoStartTime = timeForSample(0, vIndex); 
					} catch (NullPointerException e) { }
					try {
						audioBaseTime = audioFilter.getTime();
						audioStartTime = timeForSample(1, aIndex);
					} catch (NullPointerException e) { }
				
					for (int i = 0; i < filters.length; i++) {
				 		filters[i].flush();
				 	}
				 	
					// Repositions the file; clearing seeking lets the waiting reader resume, and
					// locateChunk makes the chunk there the current one.
					fileInput.seek(seekOffset);
					seeking = false;
					
					seekPending = true;				
					needsSyncFlag = true;
					
					locateChunk(seekOffset);
										
					try { Thread.currentThread().sleep(100); } catch (Exception e) { }
					graph.setGraphRate(1);
					
					return;
					
				} else {
					// target already buffered: just flush up to the target time
					if (targetTime > graph.getTime() && bufferedAhead) {
						// A forward target already held by the filters: earlier samples are
						// dropped and the filters restarted without touching the connection.
						seeking = true;
						for (int i = 0; i < filters.length; i++) {
					 		filters[i].flushBuffers(targetTime, false);
					 	}
	
						for (int i = 0; i < filters.length; i++) {
							filters[i].start();
						}
	
						seeking = false;
						graph.setGraphRate(1);
						
						return;						
					} 
				}				
				
				// otherwise reconnect to the server with a start parameter
				try {
					// Stops the current reader; errors from the closed stream are not printed.
					seeking = true;
					running = false;
					inputStream.close();
					connection.disconnect();
					Thread.currentThread().sleep(200);
					
					MPEG4Source.minBufferTime = 2000;
					for (int i = 0; i < filters.length; i++) {
					 	filters[i].flushBuffers(i == filters.length-1);
					}
					
					// Resets the parse state so the new reader reads the header again; with
					// seeking still set, readTrack only refreshes the sample tables.
					moovPos = -1;
					mdatPos = -1;
					filePosition = 0;
					lastReadCount = 0;
					chunkBytes = 0;
					
					chunkCursor[0][0] = chunkCursor[1][0] = 0;
					chunkCursor[0][1] = chunkCursor[1][1] = 0;
					vIndex = aIndex = 0;
					
					sampleCounter = 0;
					samplesInChunk = 0;
					maxSampleSize = 0;
					
					for (int i = 0; i < currentSample.length; i++) {
						currentSample[i] = 0;
					}
					
					seekTime = targetTime;
					// the server's file starts at the start time sent below: sample times go on from there
					videoBaseTime = audioBaseTime = targetTime / 100 * 100;
					
					// Sent in seconds with one decimal: 12345 ms gives "12.345", cut to "12.3".
					String start = String.valueOf(targetTime/1000f);
					// An existing query is dropped only when it starts with start.
					String nURL = url.toString().indexOf("?start") != -1 ? url.toString().substring(0, url.toString().indexOf("?")) : url.toString();
					connection = openConnection(new URL(nURL+"?start="+start.substring(0, start.indexOf(".")+2)));					
					connection.setRequestProperty("x-flash-version", "10,0,12,36");
					connection.setRequestProperty("User-Agent", "Shockwave Flash");
					connection.setRequestProperty("Connection", "Keep-Alive");

					inputStream = connection.getInputStream();
					
					// The new reader checks the first chunk of each rebuilt table.
					rebuildChunkTable = true;
					new Thread(new StreamReader(inputStream)).start();
					Thread.currentThread().sleep(100);
					
				} catch (Exception e) { 
					fireEvent(new String[] { String.valueOf(MPEG4Source.this.getID()), "0", String.valueOf(32), "seek request error "+e.toString()}, 152);
					MPEG4Source.minBufferTime = 1000;
					return;
				}
				
				// Waits until the reader has delivered a sync sample, then half a second more,
				// before restoring the buffer time.
				needsSyncFlag = true;
				while (needsSyncFlag) { try { Thread.currentThread().sleep(2); } catch (Exception e) { }}
				try { Thread.currentThread().sleep(500); } catch (Exception e) { }
				MPEG4Source.minBufferTime = 1000;
				
			} catch (Exception e) { e.printStackTrace(); fireEvent(new String[] { String.valueOf(MPEG4Source.this.getID()), "0", String.valueOf(32), "seek request error "+e.toString()}, 152); }
		}
	}
	

	/**
	 * Time-to-sample table entry: a run of samples having the same duration.
	 */
	final class TimeToSampleEntry {
	
		private TimeToSampleEntry(int sampleCount, int sampleDuration) {
			this.sampleCount = sampleCount;
			this.sampleDuration = sampleDuration;
		}
		
		
		public final String toString() {
			return "TTS, samplecount: "+sampleCount+" sample dur.: "+sampleDuration;
		}

		private int sampleCount;
		private int sampleDuration; // in time-scale units
		
		int getSampleDuration() {
			return sampleDuration;
		}
		
		int getSampleCount() {
			return sampleCount;
		}
	}
	
	/**
	 * One chunk of a sample-to-chunk entry, built by buildChunks; its samples are collected in the
	 * outer sampleVec and fixed into sampleList by finishSamples.
	 */
	final class Chunk {
		
		private Chunk(int index, int chunkNumber, int offset) {
			this.index = index;
			this.chunkNumber = chunkNumber;
			this.offset = offset;
			// nextOffset starts at the chunk offset and grows by each sample size, giving every
			// sample its file offset: a chunk at 1000 with sizes 300 and 200 puts its samples at
			// 1000 and 1300.
			this.nextOffset = offset;
		}

		
		public final String toString() {
			return "Chunk "+index+", "+chunkNumber+", offset: "+offset;
		}
				

		private int index;			// index of the sample-to-chunk entry
		private int chunkNumber;	// number of the chunk within that entry
		private int offset; 
		private int nextOffset;
		
		private Sample[] sampleList;
		
		
		void addSample(int sampleIndex, int size) {
			Sample sample = new Sample(this, sampleIndex, size, nextOffset);
			sampleVec.add(sample);
			nextOffset += size;
		}
		
		void finishSamples() {
			sampleList = new Sample[sampleVec.size()];
			sampleVec.copyInto(sampleList);
			sampleVec.removeAllElements();
		}
		
		int getSampleTotal() {
			return sampleList.length;
		}
		
		Sample getSampleAt(int i) {
			return sampleList[i];
		}
		
		int getChunkNumber() {
			return chunkNumber;
		}
		
		int getIndex() {
			return index;
		}
	}
	
	
	/**
	 * A sample's 0-based index in the size table, its size and file offset, linked to its chunk.
	 */
	final class Sample {

		public final String toString() {
			return "   Sample "+index+", offset: "+offset+", size: "+size;
		}

		private Sample(Chunk chunk, int index, int size, int offset) {
			this.chunk = chunk;
			this.index = index;
			this.size = size;
			this.offset = offset;
		}
		
		private Chunk chunk;
		private int index;
		private int size;
		private int offset;
		
		int getOffset() {
			return offset;
		}
		
		Chunk getChunk() {
			return chunk;
		}
		
		int getIndex() {
			return index;
		}

	}
	
	
	/**
	 * One sample-to-chunk entry: from firstChunk, 1-based as in the file, each chunk holds
	 * samplesPerChunk samples until the next entry's first chunk. buildChunks fills its chunk list
	 * through the outer chunkVec.
	 */
	final class SampleToChunkEntry {
	
		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("STC, "+entryNumber+" - first chunk: "+firstChunk+" samples/chunk: "+samplesPerChunk+" ("+(firstSample+1)+" - "+(firstSample+samplesPerChunk)+") sampleDescID: "+sampleDescId);

			for (int i = 0; i < chunks.length; i++) {
				sb.append("\n");
				Chunk c = chunks[i];
				sb.append(c.toString());
				for (int k = 0; k < c.getSampleTotal(); k++) {
					sb.append("\n");
					sb.append(c.getSampleAt(k).toString());
				}
			}
			return sb.toString();
		}
		
		private SampleToChunkEntry(int firstChunk, int samplesPerChunk, int sampleDescId, int firstSample, int entryNumber) {
			this.firstChunk = firstChunk;
			this.samplesPerChunk = samplesPerChunk;
			this.sampleDescId = sampleDescId;
			this.firstSample = firstSample;
			this.entryNumber = entryNumber;
		}

		
		private int firstChunk, samplesPerChunk, sampleDescId;
		private Chunk[] chunks;
		private int firstSample, entryNumber;


		int getSamplesPerChunk() {
			return samplesPerChunk;
		}
		
		int getFirstChunk() {
			return firstChunk;
		}
		
		Chunk addChunk(int index, int k, int offset) {
			Chunk chunk = new Chunk(index, k, offset);
			chunkVec.add(chunk);
			return chunk;
		}
		
		void finishChunks() {
			chunks = new Chunk[chunkVec.size()];
			chunkVec.copyInto(chunks);
			chunkVec.removeAllElements();
		}
		
		int getChunkCount() {
			return chunks.length;
		}
		
		Chunk getChunkAt(int index) {
			return chunks[index];
		}
	}
	
	/**
	 * One edit list entry as read from the file; it is only printed.
	 */
	final class EditEntry {
		
		private EditEntry(int trackDuration, int mediaTime, float mediaRate) {
			this.trackDuration = trackDuration;
			this.mediaTime = mediaTime;
			this.mediaRate = mediaRate;
		}
		
		public final String toString() {
			return "ELST, trackDur: "+trackDuration+" mediaTime.: "+mediaTime+" media rate.: "+mediaRate;
		}
		
		private int trackDuration;
		private int mediaTime;
		private float mediaRate;
	}
}
