/*
 * Reads FLV data from a local file or an HTTP URL, splits it into tags on a background
 * ReaderThread, and passes audio and video payloads as JSampleBuffers to compressed source filters
 * inside a DSGraph. The constructor takes an optional start time from the query, opens the input,
 * starts the reader and blocks until a video size is known or a wait limit runs out. handleTag
 * derives the media types from the first tags and, at the fifth tag of a stream, builds that
 * stream's source filter on its own thread; createGraph waits until every expected stream has a
 * filter, collects them and sets ready. Samples that arrive before a filter exists wait in
 * pendingSamples and are pushed on a later queueSample call once ready is set. Seeks run as a
 * timer SeekTask that repositions a local file through keyframe metadata or, for HTTP, either
 * flushes to an already loaded keyframe or reconnects with a "start=" byte offset, coordinating
 * with the reader through seeking and seekState.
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
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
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
 * FLV source reading from local files or http urls.
 *
 * <p>A start time can be passed as url query ("?start=..."), it is sought to
 * once the graph has been built.</p>
 */
public class FLVSource extends NetworkSource {

	/**
	 * Always this object once the constructor succeeds; the filter-building runnable in
	 * addSourceFilter hands it to the graph as the sample source.
	 */
	private Source source;
	private HttpURLConnection connection;
	private InputStream input;

	private URL url;
	private RandomAccessFile file;
	private boolean localFile;

	private DSMediaType videoType, audioType;

	private BitstreamParser parser;
	private byte[] buffer;
	private int videoWidth = -1, videoHeight = -1;
	/**
	 * expectedStreams counts streams whose type has been detected and builtStreams counts filters
	 * created for them, and createGraph polls both. nextHeaderPos stays -1 until the FLV file
	 * header has been found in the first chunk.
	 */
	private int expectedStreams, builtStreams, nextHeaderPos = -1;
	/**
	 * Fields of the tag currently being read, written by readTagHeader or the reader's first-chunk
	 * code and reused across loop iterations; a header that cannot be read leaves the previous
	 * values in place.
	 */
	private int dataSize, tagType, timeExtLow, timeExtHigh, audioFrameTime, videoFrameTime;
	/**
	 * bufferFill is the number of payload bytes already in buffer for the current tag. bufferSize
	 * is the allocation size for buffer and only grows, through ensureBufferCapacity and the video
	 * size check in handleTag.
	 */
	private int bufferFill, bufferSize = 65536;
	/**
	 * Despite the names, these hold the sum of the timestamps of the first four tags of each
	 * stream, from which handleTag derives the frame time.
	 */
	private int audioSizeSum, videoSizeSum;
	private int videoTagCount, audioTagCount;
	private boolean recording, skipHeader;
	private boolean verbose = DSEnvironment.getDebugLevel() > 2;
	private long waitedMillis = 0;
	/**
	 * Parallel arrays from the onMetaData keyframes entry: times in milliseconds and byte offsets
	 * in the file, both needed for seeking.
	 */
	private int[] keyframeTimes, keyframePositions;
	/**
	 * Milliseconds to seek to once the graph is built; -1 when the url had no parsable start time.
	 */
	private int startTime = -1;
	private ReaderThread readerThread;
	private FileOutputStream dumpStream;
	/**
	 * Samples that could not be delivered yet, kept in arrival order until the filters exist and
	 * ready is set.
	 */
	private Vector pendingSamples = new Vector();
	/**
	 * Alternating key and value entries from the last onMetaData object, searched by getMetaValue.
	 */
	private Vector metaData = new Vector();
	private int videoSamples, audioSamples;
	/**
	 * Set to the seek target by SeekTask and used to time the end-of-stream samples sent at the
	 * end of input.
	 */
	private int audioTime, videoTime;
	/**
	 * seekInProgress is set by a local-file seek and cleared by queueSample when a video keyframe
	 * arrives, or any audio sample in an audio-only stream, which ends SeekTask's wait.
	 */
	private boolean endSent, seekInProgress;
	/**
	 * seekState: 1 asks the running reader to stop, the reader sets 2 when it has stopped, and 3
	 * tells the reader started for a network seek to resync on the new response; 0 means no
	 * network seek is pending.
	 */
	private int seekState, filePosition;
	/**
	 * Result of the last video putSample; a value of 200 or more makes the reader wait longer
	 * between tags.
	 */
	private int lastVideoResult;
	private DSGraph graph;
	/**
	 * Set at the end of createGraph; until then queueSample only collects samples that cannot be
	 * delivered.
	 */
	private boolean ready;
	private boolean running;
	private String userAgent;
	

	/**
	 * Opens an FLV stream from a file or http url.
	 *
	 * @param url the url of the FLV resource, optionally with a start time as query
	 * @param config configuration switches, 0x100 saves an http stream to a local file instead of decoding it
	 * @throws Exception
	 */
	public FLVSource(URL url, int config, PropertyChangeListener pcl) throws Exception {
		// The event codes sent here and below are passed through to the listener unchanged.
		super();
		this.pcl = pcl;
		this.url = url;
		path = this.url.toString();
		priority = Thread.MAX_PRIORITY;
		sendEvent(1);
		
		DSJUtils.logln(2, "opening: "+this.url);
		
		// A query value with a decimal point is read as seconds, one without as milliseconds:
		// "?start=12.5" gives 12500 and "?start=12500" gives 12500. Any parse failure is
		// swallowed, leaving startTime at -1 and the query still on the url.
		if(this.url.getQuery() != null) {
			String sTime = url.getQuery();
			try {
				if(sTime.toLowerCase().indexOf("start=") != -1) sTime = sTime.substring(sTime.indexOf("=")+1);
				if(sTime.indexOf(".") != -1) startTime = (int)(new Float(sTime)*1000);
				else startTime = (new Integer(sTime)).intValue();

				// The query is cut off so that later seek requests can append their own "?start="
				// to the bare url.
				this.url = new URL(url.toString().substring(0, url.toString().indexOf("?")));
			} catch(Exception e) {}
		}
		parser = BitstreamParser.createForType(12);

		// A local file is opened twice; the reader reads through the RandomAccessFile so it can
		// seek, and closeSource closes both.
		if(this.url.getProtocol().equalsIgnoreCase("file")) {
			bufferDelay = 1000;
			localFile = true;
			file = new RandomAccessFile(this.url.getPath(), "r");
			input = new FileInputStream(new File(this.url.getPath()));

		} else if(this.url.getProtocol().equalsIgnoreCase("http")) {
			if(isLocalNetwork(this.url.getHost())) bufferDelay = 1000;
			else bufferDelay = 2000;

			// openConnection and agentName belong to NetworkSource; the same headers are set again
			// on every reconnect in SeekTask.
			connection = openConnection(this.url);
			
			if(agentName.length() > 0) userAgent = agentName+" (dsj_FLVSource "+DSEnvironment.getJarVersion()+")";
			else userAgent = "dsj_FLVSource ("+DSEnvironment.getJarVersion()+")";
			
			connection.setRequestProperty("x-flash-version", "10,0,12,36");
			connection.setRequestProperty("User-Agent", userAgent);

			connection.setRequestProperty("Connection", "Keep-Alive");
			input = connection.getInputStream();
			// Any status other than 200, including other 2xx codes, closes the connection and
			// fails the constructor.
			if(connection.getResponseCode() != 200) {
				connection.disconnect();
				throw new DSJException("Http connection failure: "+connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
			}

			try {
				Map headers = connection.getHeaderFields(); String mime = "";
				// Header index 0 is the status line, whose key can be null, so the key tests start
				// at index 1.
				for(int i = 0; i < headers.size(); i ++) {
					DSJUtils.logln(3, connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
					if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Server") != -1) serverInfo = connection.getHeaderField(i);
					else if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) mime = ", MIME: "+connection.getHeaderField(i);
				}
				// The result reads like "<server>, MIME: video/x-flv" and is only extended when
				// both parts were found.
				if(serverInfo != null && serverInfo.length() > 0 && mime.length() > 0) serverInfo += mime;
			} catch(Exception e) { e.printStackTrace(); }
		} else throw new DSJException("FLVSource, unsupported protocol: "+this.url.getProtocol(), -4);

		source = this;
		sendEvent(2);
		// Recording applies only to HTTP; the path's last segment keeps its slash, so
		// "/media/clip.flv" is written to ".//clip.flv".
		if(!localFile && (config & 0x100) != 0) {
			recording = true;
			dumpStream = new FileOutputStream("./"+(this.url.getPath()).substring((this.url.getPath()).lastIndexOf("/")));
		}

		// The ReaderThread constructor sets running to true before the thread starts, so the
		// running check in the wait loop below cannot see a stale false.
		readerThread = new ReaderThread(input);
		new Thread(readerThread).start();

		// A recording source never decodes, so it skips the format wait and createGraph returns
		// null for it.
		if(recording) return;

		// Polls once a second until handleTag has stored a video width or height, for at most half
		// of TIMEOUT; running turns false when the reader stops, which ends the wait with the
		// superclass's httpResponse in the message.
		while(videoWidth < 0 && videoHeight < 0 && waitedMillis < TIMEOUT/2) {
			try { Thread.currentThread().sleep(1000); } catch(InterruptedException e) {}
			if(!running)
				throw new DSJException("FLVSource: unexpected http return: " + this.httpResponse, -952);
			waitedMillis += 1000;
		}

		// A size of 0 (unknown Sorenson resolution code) or -1 (no metadata) fails here, unless
		// the stream is audio only.
		if((videoWidth <= 0 || videoHeight <= 0) && (videoType != null || audioType == null)) {
			running = false;
			throw new Exception("FLVSource: could not read format");
		} else if(waitedMillis >= TIMEOUT) {
			running = false;
			throw new Exception("FLVSource: connection-timeout "+TIMEOUT);
		}
	}

	/**
	 * Closes the source, shuts down the source filters and closes the input.
	 *
	 */
	public void closeSource(boolean nopause) {
		// running doubles as the closed flag, so only the first call does the work; the reader
		// also calls this at end of recording or after a failed resync.
		if(!running) return;

		try {
			// Cleared first so the reader's loops stop before the input underneath them is closed.
			running = false;
			for(int i = 0; i < filters.length; i ++) {
				try {
					filters[i].shutDown(true);
				} catch(Exception e) {}
			}
			input.close();
			if(localFile) {
				file.close();
			}
			// ownsGraph is only true when addSourceFilter had to create the graph itself; once
			// createGraph has returned the graph, closing leaves it to the caller.
			if(ownsGraph) {
				try {
					graph.dispose();
				} catch(Exception e) {}
				ownsGraph = false;
			}
			DSJUtils.logln(2, "FLVSource - closed");
			sendEvent(12);
		} catch(Exception e) {}
	}

	public void setSourceTime(int time) {
		// seekable is true only when readMetadata found both keyframe times and positions.
		if(!seekable) throw new DSJException("FLVSource - can't seek", -4);
		// Cancelling the pending task and rescheduling with a 500 ms delay means calls made within
		// that delay collapse into the last requested time.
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
	 * Seeks within a local file, within already loaded data or by a new http request.
	 */
	final class SeekTask extends TimerTask {
		private FLVSource owner;
		private int seekTime;

		private SeekTask(int seekTime) {
			this.owner = FLVSource.this;
			this.seekTime = seekTime;
		}
		/**
		 * The graph rate is held at 0 while data is repositioned; only the in-buffer path below
		 * sets it back to 1.
		 */
		public final void run() {
			try {
				owner.graph.setGraphRate(0);
				owner.sourceTime = -1;
				owner.videoTime = owner.audioTime = seekTime;
				// Picks 1 ms before the first keyframe at or after the target, or that keyframe
				// itself when it is the first one: with times {0, 2000, 4000} a target of 3000
				// gives 3999 and a target of 0 gives 0. Without such a keyframe the target is used
				// as is.
				int keyFrame = seekTime;
				for(int i = 0; i < owner.keyframeTimes.length; i ++) {
					if(owner.keyframeTimes[i] >= seekTime) {
						keyFrame = i > 0 ? owner.keyframeTimes[i]-1 : owner.keyframeTimes[i];
						break;
					}
				}
				DSJUtils.logln(3, "FLV, init seek, current "+owner.graph.getTime()+" seekTo: "+seekTime+" keyFrame: "+keyFrame+" max loaded: "+owner.getMaxTimeLoaded());

				// For a local file the reader is paused through seeking while seekLocalFile
				// flushes and repositions, then this task spins with no time limit until
				// queueSample clears seekInProgress on the next keyframe.
				if(owner.localFile) {
					float volume = owner.graph.getVolume();
					owner.seeking = true;
					bufferDelay = 1000;
					owner.reportEvent(153, 17);
					owner.seekLocalFile(seekTime);
					owner.seeking = false;
					owner.seekInProgress = true;
					while(owner.seekInProgress) { try { Thread.currentThread().sleep(2); } catch(Exception e) {}}

					bufferDelay = 20;
					owner.graph.setVolume(volume);
					return;
				}

				// Reconnects when the target is at or behind the current graph time or beyond the
				// data already loaded; otherwise it seeks inside the buffered data below.
				if(seekTime <= owner.graph.getTime() || owner.getMaxTimeLoaded() <= seekTime) {
					owner.sendEvent(10);
					// seekState 1 and running false make the current reader set state 2 and
					// return; the wait here lasts about 100 ms at most.
					owner.seekState = 1;
					owner.running = false;
					int count = 0;
					while(owner.seekState == 1 && count ++ < 10) Thread.currentThread().sleep(10);
					DSJUtils.logln(4, "maxTimeLoaded: "+owner.getMaxTimeLoaded());

					for(int i = 0; i < owner.filters.length; i ++) {
						// Only the last filter gets true for its flag; a filter reporting 0 is
						// flushed completely.
						int f = owner.filters[i].flushBuffers(i == owner.filters.length-1);
						if(f == 0) {
							owner.filters[i].flush();
						}
					}
					owner.input.close();
					owner.connection.disconnect();
					Thread.currentThread().sleep(200);
					String sStart;
					// -1 means no byte position is known for the time. The stream is then
					// requested from its start.
					sStart = String.valueOf(owner.filePositionForTime(seekTime));

					DSJUtils.logln(4, "seek request: "+owner.url.toString()+"?start="+sStart);
					owner.connection = openConnection(sStart.equals("-1") ? owner.url : new URL(owner.url.toString()+"?start="+sStart));
					owner.connection.setRequestProperty("x-flash-version", "10,0,12,36");
					owner.connection.setRequestProperty("User-Agent", userAgent);
					owner.connection.setRequestProperty("Connection", "Keep-Alive");
					owner.input = owner.connection.getInputStream();
					try {
						Map headers = owner.connection.getHeaderFields();
						for(int i = 0; i < headers.size(); i ++) {
							DSJUtils.logln(3, owner.connection.getHeaderFieldKey(i)+": "+owner.connection.getHeaderField(i));
						}
					} catch(Exception e) {}
					// nextHeaderPos still holds the value from the first chunk, so the new reader
					// skips its header block and goes to the resync branch for seekState 3;
					// skipHeader lets it reuse the tag header read there.
					owner.skipHeader = true;
					owner.seeking = true;
					owner.seekState = 3;
					new Thread(owner.new ReaderThread(owner.input)).start();
					return;
				}

				// In-buffer seek: every filter drops data before the chosen keyframe time and is
				// restarted, with no new request.
				owner.seeking = true;
				int f = 0, st = keyFrame;
				for(int i = 0; i < owner.filters.length; i ++) {
					f = owner.filters[i].flushBuffers(st, false);
				}
				for(int i = 0; i < owner.filters.length; i ++) {
					owner.filters[i].start();
				}

				owner.seeking = false;
				owner.graph.setGraphRate(1f);

			} catch(Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Flushes the filters, positions the file at the keyframe before the given time and hands over the first tag.
	 */
	private void seekLocalFile(int seekTime) {
		// The first video tag read after the seek clears seekInProgress, which ends SeekTask's
		// wait.
		int buffered = 0;
		for(int i = 0; i < filters.length; i ++) {
			int f = filters[i].flushBuffers(seekTime, i == filters.length-1);
			buffered = Math.max(buffered, filters[i].getMaxBufferedTime());
			if(f == 0) {
				filters[i].flush();
			}
		}

		// Positions the file 4 bytes before the last keyframe earlier than the target, so the 15
		// bytes read next are the 4-byte previous tag size followed by the 11-byte tag header.
		for(int i = 0; i < keyframeTimes.length; i ++) {
			if(keyframeTimes[i] >= seekTime) {
				try {
					file.seek(keyframePositions[i-1]-4);
					DSJUtils.logln(4, "start position: "+keyframePositions[i-1]);
					break;
				} catch(Exception e) {}
			}
		}
		
		try {
			filePosition = (int)file.getFilePointer();
			file.read(buffer, 0, 15);
			byte[] header = parser.getHeader(13, buffer, 4, 15);
			// Resync when no tag header sits at offset 4. With the type byte found at 6, two more
			// bytes are read so the 11 bytes from 6 are complete; with it at 2, the bytes are
			// shifted right by 2, the first two zeroed and the file moved back 2 so the tag
			// payload is read from its start.
			if(header == null) {
				int tagStart = findTagOffset(buffer, 1, 15);
				if(tagStart < 0) throw new DSJException("invalid flv tag after seek", -38);
				if(tagStart > 4) file.read(buffer, 15, tagStart-4);
				else {
					for(int j = 15; j > 4-tagStart; j --) buffer[j] = buffer[j-(4-tagStart)];
					for(int j = 0; j < 4-tagStart; j ++) buffer[j] = 0;
					file.seek(file.getFilePointer()-(4-tagStart));
				}
				header = parser.getHeader(13, buffer, (tagStart > 4) ? tagStart : 4, 15);
				if(header == null) return;
			}
			// The payload is read straight after its header and handed over on this task's thread;
			// the timestamp puts ts1 in the top byte above the 24-bit ts0.
			dataSize = parser.parseInt(13, header, 12011);
			int type = parser.parseInt(13, header, 12010);
			int ts0 = parser.parseInt(13, header, 12012);
			int ts1 = parser.parseInt(13, header, 12013);
			ensureBufferCapacity(0, dataSize);
			file.read(buffer, 0, dataSize);
			handleTag(buffer, type, dataSize, ((ts1 << 24) | ts0));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * generates a filter graph and prepares all necessary modules for the specified media types.
	 */
	public DSGraph createGraph(int render) {
		return createGraph(render, null, null);
	}

	/**
	 * generates a filter graph and prepares all necessary modules for the specified media types.
	 */
	public DSGraph createGraph(int render, DSFilterInfo vCodec, DSFilterInfo aCodec) {		
		// A recording source builds no graph and returns null.
		if(recording) return null;

		// Reuses a graph created by an earlier call; vCodec and aCodec are added only when given
		// and not named "none", and a failure is reported without stopping the build.
		if(graph == null) {
			graph = DSGraph.createFilterGraph(render, pcl);
		}
		if(vCodec != null && !vCodec.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(vCodec);
			} catch(Exception e) {
				reportEvent(-12, 12);
			}
		}
		if(aCodec != null && !aCodec.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(aCodec);
			} catch(Exception e) {
				reportEvent(-12, 12);
			}
		}

		// Waits in 100 ms steps until every detected stream has a filter. waitTime belongs to the
		// superclass and is only increased here, so the TIMEOUT limit covers the total time
		// waited.
		while(expectedStreams <= 0 || builtStreams < expectedStreams) {
			try {
				Thread.currentThread().sleep(100);
				waitTime += 100;
				if(waitTime > TIMEOUT) {
					DSJUtils.logln(1, "FLVSource: only "+builtStreams+" of "+expectedStreams+" ch. built!"); break;
				}
			} catch(Exception e) {}
		}

		// With no detected or no built stream the source is closed and the build fails; a source
		// stopped meanwhile returns null.
		if(expectedStreams == 0 || builtStreams == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("FLVSource could not resolve streams", -1);
		} else if(!running)
			return null;

		// Filters are taken from pendingFilters in the order addSourceFilter built them; major
		// type 0 marks video and 1 audio, as set by the queryVideoMediaType and
		// queryAudioMediaType methods.
		filters = new CompressedJavaSource[builtStreams];
		for(int i = 0; i < builtStreams; i ++) {
			try {
				filters[i] = (CompressedJavaSource)pendingFilters.remove(0);
				if(filters[i].getMediaType().getMajorType() == 0) videoFilter = filters[i];
				if(filters[i].getMediaType().getMajorType() == 1) audioFilter = filters[i];
			} catch(Exception e) {}
		}
		graph.setupComplete();
		sendEvent(4);
		// From now on queueSample pushes any samples collected before the filters existed.
		ready = true;
		
		// The url's start time is applied only when the source is seekable with a known duration;
		// a start time beyond the duration is reported instead of sought.
		if(startTime > 0 && canSeek()) {
			if(startTime > duration) {
				reportEvent(new String[] {
					String.valueOf(getID()), "-1", String.valueOf(32), "seektime is beyond duration"}, 152);
			} else {
				seekTask = new SeekTask(startTime);
				try { scheduleTask(seekTask, 100, -1);
				} catch(Exception e) {}
			}
		}
			
		// The graph now belongs to the caller, so closeSource will not dispose it.
		ownsGraph = false;
		return graph;
	}

	/**
	 * Builds the filter on a new thread so the reader is not blocked; it waits up to 2 s for
	 * createGraph to provide a graph and otherwise creates its own with render 0 and marks it as
	 * owned. builtStreams is the counter createGraph waits on.
	 */
	private synchronized void addSourceFilter(final DSMediaType type) {
		Runnable r = new Runnable() {
			public final void run() {
				long startTime = System.currentTimeMillis();
				while(graph == null && System.currentTimeMillis()-startTime < 2000) {
					try { Thread.sleep(100); } catch(Exception e) {}
				}
				if(graph == null) {
					ownsGraph = true;
					graph = DSGraph.createFilterGraph(0, null);
				}
				DSJUtils.logln(3, "creating source filter for: "+type.toString());
				CompressedJavaSource fi = graph.insertCompressedSourceFilter(2, type, source);
				pendingFilters.add(fi);
				builtStreams++;
			}
		};
		new Thread(r).start();
	}

	public DSMediaType[] getMediaTypes() {
		// Video comes first when both types are known; null when neither is.
		if(videoType != null && audioType != null) return new DSMediaType[] {videoType, audioType};
		else if(videoType != null) return new DSMediaType[] {videoType};
		else if(audioType != null) return new DSMediaType[] {audioType};
		return null;
	}

	public int getSourceTime() {
		// Reports the largest time among the filters, or -1 when none has a larger time.
		sourceTime = -1;
		for(int i = 0; i < super.filters.length; i ++)
			sourceTime = Math.max(sourceTime, super.filters[i].getTime());
		
		return sourceTime;
	}

	public boolean canSeek() {
		// Seeking needs the keyframe tables and a duration above zero.
		return (seekable && duration > 0);
	}

	private void ensureBufferCapacity(int offset, int size) {
		// An FLV tag's data size is a 24-bit field, so anything above 0xFFFFFF or below zero is
		// rejected.
		if(offset < 0 || size < 0 || size > 0xFFFFFF) throw new DSJException("invalid flv tag size: "+size, -38);
		int required = offset+size;
		if(buffer.length >= required) return;
		// Grows to exactly offset+size and keeps the old contents, so bytes already stored before
		// offset survive: a 65536-byte buffer asked for 10000 bytes at 60000 becomes 70000 bytes.
		byte[] grown = new byte[required];
		System.arraycopy(buffer, 0, grown, 0, buffer.length);
		buffer = grown;
		// Later fresh allocations of buffer in the reader use the grown size.
		bufferSize = Math.max(bufferSize, required);
	}

	/**
	 * Scans indices 1 to 14 for a byte equal to one of the three tag types handled by handleTag
	 * (8, 9, 18) and returns the first index found, or -1.
	 */
	static int findTagOffset(byte[] data, int start, int end) {
		for(int i = 1; i < 15; i ++) {
			if(data[i] == 8 || data[i] == 9 || data[i] == 18) return i;
		}
		return -1;
	}

	final void handleTag(byte[] buffer, int type, int dataSize, int time) {
		DSJUtils.logln(7, "handleFLVData "+type+" "+dataSize);
		switch(type) {
			case 8: // audio
				audioTagCount ++;
				// Type detection and filter creation run only until the stream's filter exists;
				// every tag is still queued.
				if(audioFilter == null) {
					if(audioType == null) {
						// The first audio tag determines the stream type and counts the stream for
						// createGraph.
						expectedStreams ++;
						audioType = queryAudioMediaType(buffer);
					}

					// the frame time is derived from the timestamps of the first tags
					if(audioTagCount < 5) audioSizeSum += time;
					else if(audioTagCount == 5) {
						// Timestamps 0, 23, 46 and 69 on the first four tags give a sum of 138 and
						// a frame time of 138 / 5 = 27 in integer division.
						audioFrameTime = audioSizeSum / 5;
						audioType.setFrameTime(audioFrameTime);
						addSourceFilter(audioType);
					}
				}
				queueSample(1, buffer, dataSize, time);
				break;

			case 9: // video
				videoTagCount ++;
				if(videoFilter == null) {
					if(videoType == null) {
						expectedStreams ++;
						videoType = queryVideoMediaType(buffer);
						// An unknown video codec leaves videoType null; the tag is dropped and the
						// next video tag tries again.
						if(videoType == null) {
							expectedStreams --;
							return;
						}
						// Only FLV1 frames carry their size in the picture header; other codecs
						// take width and height from onMetaData, which are -1 when no metadata has
						// been read yet.
						if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1")) {
							videoWidth = videoType.getWidth();
							videoHeight = videoType.getHeight();
						} else {
							videoWidth = getMetaValue("width");
							videoHeight = getMetaValue("height");
							videoType.setWidth(videoWidth);
							videoType.setHeight(videoHeight);
						}
					}

					if(videoTagCount < 5) {
						videoSizeSum += time;
					} else if(videoTagCount == 5) {
						videoFrameTime = videoSizeSum / 5;
						videoType.setFrameTime(videoFrameTime);
						addSourceFilter(videoType);
					}
					// When one frame's pixel count exceeds bufferSize, the buffer grows to twice
					// that count, capped at 0xFFFFFF: 640 × 480 = 307200 grows the buffer to
					// 614400 bytes.
					long frameSize = (long)videoWidth*videoHeight;
					if(videoWidth > 0 && videoHeight > 0 && frameSize > bufferSize && bufferSize < 0xFFFFFF) {
						bufferSize = (int)Math.min(frameSize << 1, 0xFFFFFF);
						ensureBufferCapacity(0, bufferSize);
					}
				}
				queueSample(0, buffer, dataSize, time);
				break;

			case 18: // script data
				parseScriptData(buffer, dataSize);
				break;

			default:
				DSJUtils.logln(1, "FLVSource, undefined tag: " + type);
		}
	}

	/**
	 * Only an AMF string marker (0x02) is acted on; every other byte is skipped one at a time. The
	 * name is followed by a 2-byte length prefix, hence the +2.
	 */
	private void parseScriptData(byte[] data, int limit) {
		int idx = 0;
		while(idx < limit) {
			switch(data[idx++]) {
				case 0x02: // AMF-String
					String name = AMF.readString(data, idx);
					idx += name.length()+2;
					if(name.equalsIgnoreCase("onMetaData")) {
						idx += readMetadata(data, idx, limit);
					}
					break;
			}
		}
	}

	private int readMetadata(byte[] data, int idx, int limit) {
		// Each onMetaData object replaces the stored key-value pairs.
		try { metaData.removeAllElements(); } catch(Exception e) {}
		// Skips the value's type marker and then the 4-byte entry count, which is read but not
		// used.
		idx++;
		DSJUtils.readInt(data, idx);
		DSJUtils.dump(7, "metadata "+limit, data, idx, limit);
		idx += 4;
		// Key-value pairs are read until 3 bytes before the end, the size of the object end marker
		// 00 00 09.
		while(idx < limit-3) {
			String key = AMF.readString(data, idx);
			idx += key.length()+2;
			Object value = null;
			// The keyframes object is read directly: its first property name, then a strict array
			// (0x0A) with a 4-byte count and 9 bytes per number entry, so 3 keyframes take 5 + 3 ×
			// 9 = 32 bytes.
			if(key.equalsIgnoreCase("keyframes") && data[idx] == 0x03) {
				String s = new String(data, idx+2, DSJUtils.readInt(data, idx+1, 2));
				idx += s.length()+3;
				if(data[idx] == 0x0A) {
					int order = DSJUtils.readInt(data, idx+1);
					DSJUtils.logln(4, "reading "+order+" keyframe times ");
					Object keyfTimes = ((BitstreamParser)parser).parseObject(14, data, idx, limit, 0);
					idx += (5+order*9);
					DSJUtils.dump(5, "after times ", data, idx, idx+16);
					s = new String(data, idx+2, DSJUtils.readInt(data, idx, 2));
					idx += s.length()+2;
					Object keyfPos = null;
					if(data[idx] == 0x0A) {
						order = DSJUtils.readInt(data, idx+1);
						DSJUtils.logln(4, "reading "+order+" keyframe positions");
						keyfPos = ((BitstreamParser)parser).parseObject(14, data, idx, limit, 0);
						idx += (5+order*9);
						DSJUtils.dump(5, "after positions "+idx, data, idx, idx+16);
						// Skips the end marker closing the keyframes object, if present.
						if(idx < limit-3 && data[idx] == 0 && data[idx+1] == 0 && data[idx+2] == 9) idx += 3;
					}
					value = new Object[] {"times", keyfTimes, "filepositions", keyfPos};
				}

			} else {
				try {
					// Any other value is stored with its key, and idx advances by the encoded
					// length AMF.objectLength reports.
					value = ((BitstreamParser)parser).parseObject(14, data, idx, limit, 0);
					metaData.add(key);
					metaData.add(value);
					DSJUtils.logln(7, key+"  "+value.toString()+" at "+idx+" length: "+AMF.objectLength(data, idx, limit)+" "+limit);
					idx += AMF.objectLength(data, idx, limit);
				} catch(Exception e) {}
			}

			// Durations are given in seconds and stored in milliseconds: 125.5 becomes 125500.
			// lastkeyframetimestamp is used only while no duration is known.
			if(key.equalsIgnoreCase("duration")) duration = (int)(1000*Float.parseFloat(value.toString()));
			if(key.equalsIgnoreCase("lastkeyframetimestamp") && duration <= 0)
				duration = (int)(1000*Float.parseFloat(value.toString()));

			// The list alternates names and arrays: a "times" or "filepositions" name flags the
			// array that follows it, and the flag is cleared after that array. Times become
			// milliseconds and positions stay in bytes.
			if(value instanceof Object[]) {
				boolean times = false, filepos = false;
				int parsed = 0; // 1 times, 2 filepositions
				for(int i = 0; i < ((Object[])value).length; i ++) {
					Object o = ((Object[])value)[i];
					try {
						if(o instanceof String) {
							if(o.toString().equalsIgnoreCase("times")) times = true;
							else if(o.toString().equalsIgnoreCase("filepositions")) filepos = true;
						} else if(o instanceof Object[]) {
							if(times) {
								keyframeTimes = new int[((Object[])o).length];
								DSJUtils.logln(5, "times: ");
							} else if(filepos) {
								keyframePositions = new int[((Object[])o).length];
								DSJUtils.logln(5, "positions "+keyframePositions.length);
							}
							for(int j = 0; j < ((Object[])o).length; j ++) {
								if(times) {
									keyframeTimes[j] = (int)(1000*Float.parseFloat(((Object[])o)[j].toString()));
									parsed |= 1;
								} else if(filepos) {
									keyframePositions[j] = (int)Float.parseFloat(((Object[])o)[j].toString());
									parsed |= 2;
								}
							}
							// Without a duration field, the last keyframe time stands in for it.
							if(times && duration <= 0) duration = keyframeTimes[keyframeTimes.length-1];
							if(times) times = false; if(filepos) filepos = false;
						}
					} catch(Exception e) { e.printStackTrace(); }
				}
				if(DSEnvironment.getDebugLevel() > 4)
				try {
					for(int i = 0; i < keyframeTimes.length; i ++) {
						DSJUtils.logln(4, "   "+keyframeTimes[i]+"   "+keyframePositions[i]);
					}
				} catch(Exception e) {}
				// Seeking is enabled only when both non-empty arrays were filled, setting bits 1
				// and 2 to make 3.
				seekable = parsed == 3;
			}
		}
		return idx;
	}

	private DSMediaType queryVideoMediaType(byte[] data) {
		// The codec is looked up from the first payload byte; an unknown codec yields null, which
		// handleTag treats as "not yet".
		int fcc = TSNetworkSource.Codecs.codecToFourCC(0, data[0]), bits;
		if(fcc == -1) return null;

		DSMediaType dsmt = new DSMediaType(0, fcc, 0);

		int formatID = (int)(data[0] & 0xf);
		switch(formatID) {
			case 2: // Sorenson H.263
				// These reads only step past the version and temporal reference fields; the 3-bit
				// size code at bit 38 selects the case below.
				bits = DSJUtils.getBits(data, 25, 5); // version
				bits = DSJUtils.getBits(data, 30, 8); // temporal ref.
				bits = DSJUtils.getBits(data, 38, 3); // resolution

				// parse picture header
				switch(bits) {
					// Custom sizes follow the size code directly at bit 41, as 8-bit fields in
					// case 0 and 16-bit fields in case 1.
					case 0: // custom 1
						dsmt.setWidth(DSJUtils.getBits(data, 41, 8));
						dsmt.setHeight(DSJUtils.getBits(data, 49, 8));
						break;
					case 1: // custom 2
						dsmt.setWidth(DSJUtils.getBits(data, 41, 16));
						dsmt.setHeight(DSJUtils.getBits(data, 57, 16));
						break;
					case 2:
						dsmt.setWidth(352); dsmt.setHeight(288); break;
					case 3:
						dsmt.setWidth(176); dsmt.setHeight(144); break;
					case 4:
						dsmt.setWidth(128); dsmt.setHeight(96); break;
					case 5:
						dsmt.setWidth(320); dsmt.setHeight(240); break;
					case 6:
						dsmt.setWidth(160); dsmt.setHeight(120); break;
					// Unknown size codes give 0 × 0, which the constructor treats as a format
					// failure unless the stream has audio only.
					default:
						dsmt.setWidth(0); dsmt.setHeight(0); break;
				}
				dsmt.setBitDepth(24);
				break;
		}
		return dsmt;
	}

	private DSMediaType queryAudioMediaType(byte[] data) {
		int fcc = TSNetworkSource.Codecs.codecToFourCC(1, data[0] & 0xff);
		int sub = 0;

		switch(data[0] & 0xff) {
			case 0x0:
			case 0x3:
				sub = 0;
				break;
			case 0x1:
				sub = 0;
				break;
			case 0x2:
				sub = 2;
				break;
			case 0x5:
				sub = 0;
				break;
			case 0x6:
				sub = 0;
				break;
			case 0xa:
				sub = 0;
				break;
			case 0xe:
				sub = 2;
				break;
		}

		DSMediaType dsmt = new DSMediaType(1, fcc, sub);
		int rate = 0;
		// Bits 2–3 give the rate, bit 1 the sample size and bit 0 the channel count: 0x2F gives
		// 44100 Hz, 16 bits, 2 channels.
		switch((data[0] & 12) >> 2) {
			case 0:
				rate = 5500; break;
			case 1:
				rate = 11000; break;
			case 2:
				rate = 22050; break;
			case 3:
				rate = 44100; break;
		}
		int bits = ((data[0] & 2) >> 1) == 0 ? 8 : 16;
		dsmt.configureAudioType(rate, bits, (data[0] & 1) == 0 ? 1 : 2, -1);

		// When the upper nibble is 2, as in 0x2F, the 4 bytes after the flag byte are kept as the
		// format block.
		if(data[0] >> 4 == 2) {
			byte[] fmt = new byte[4];
			System.arraycopy(data, 1, fmt, 0, 4);
			dsmt.setFormatBlock(fmt);
		}
		return dsmt;
	}

	/**
	 * called by reader thread
	 */
	private JSampleBuffer queueSample(int stream, byte[] data, int length, int time) {
		// Once the graph is ready, samples held back earlier are pushed first in arrival order; a
		// NullPointerException from a missing filter stops this flush.
		if(ready && pendingSamples.size() > 0) {
			while(pendingSamples.size() > 0) {
				JSampleBuffer sample = null;
				try {
					sample = (JSampleBuffer)pendingSamples.remove(0);

					if(sample.getMediaType().getMajorType() == 0)
						videoFilter.putSample(sample);
					else
						audioFilter.putSample(sample);

					DSJUtils.dump(6, "startup "+sample.getSampleTime(), sample.getSample(), 0, 16);
				} catch(NullPointerException e) {
					break;
				}
			}
		}

		// Frame numbers count samples per stream, starting at 0.
		int frameNo = 0;
		if(stream == 0) frameNo = videoSamples ++;
		else frameNo = audioSamples ++;
		
		int streamSubType;
		if(stream == 0) {
			if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1")) streamSubType = 1;
			else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4")) streamSubType = 2;
			else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62")) streamSubType = 5;
			else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("AVC1")) streamSubType = 5;
			else streamSubType = 1;
		} else {
			if(audioType.getSubType() == 85) streamSubType = 1;
			else if(audioType.getSubType() == 255) streamSubType = 2;
			else streamSubType = 1;
		}

		int chunkType = 0;
		if(stream == 0) {
			if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1") ||
				videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4") ||
				videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62")) {
				// keyframe ends a pending seek
				if(((data[0] & 0xF0) >> 4) == 1) { chunkType = 1; seekInProgress = false; }

			} else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("AVC1")) {
				if(((data[0] & 0xF0) >> 4) == 1) seekInProgress = false;

			}
		} else if(stream == 1) {
			// An audio-only stream has no keyframes, so any audio sample ends a pending local
			// seek.
			if(videoType == null) seekInProgress = false;
			if(audioType.getSubType() == 85) chunkType = 1;
			else if(audioType.getSubType() == 255) chunkType = 2;
		}

		// The sample is built over the shared buffer with the given length and time.
		JSampleBuffer sample = new JSampleBuffer(buffer, streamSubType, length, time, frameNo, -1, chunkType);
		sample.setMediaType(stream == 0 ? videoType : audioType);

		// A NullPointerException means the filter is not built yet and a DSJException with code -3
		// is treated the same way; both keep the sample for later, while other exceptions are only
		// printed.
		try {
			if(stream == 0) {
				lastVideoResult = videoFilter.putSample(sample);

			} else audioFilter.putSample(sample);
		} catch(NullPointerException e) {
			pendingSamples.add(sample);
		} catch(DSJException e) {
			if(e.getErrorCode() == -3) pendingSamples.add(sample);
		} catch(Exception e) { e.printStackTrace(); }

		return sample;
	}

	/**
	 * Returns the byte offset 4 bytes before the last keyframe earlier than the time: with times
	 * {0, 2000, 4000} and positions {13, 5000, 9000}, a time of 3000 gives 4996. It returns -1
	 * when the first keyframe already qualifies, since index -1 throws, or when no keyframe is
	 * late enough.
	 */
	private int  filePositionForTime(int time) {
		for(int i = 0; i < keyframeTimes.length; i ++) {
			if(keyframeTimes[i] >= time) {
				try { return keyframePositions[i-1]-4; } catch(Exception e) { return -1; }
			}
		}
		return -1;
	}

	private int getMetaValue(String key) {
		// Searches the key-value pairs and truncates the value to an int; -1 when the key is
		// absent.
		for(int i = 0; i < metaData.size()-1; i += 2) {
			if(metaData.get(i).toString().equalsIgnoreCase(key))
				return (int)Float.parseFloat(metaData.get(i+1).toString());
		}
		return -1;
	}

	private void readTagHeader(byte[] header) {
		// A null header keeps the previous tag's values.
		if(header != null) {
			if(seeking) parser.parseInt(13, header, -1);
			dataSize = parser.parseInt(13, header, 12011);
			tagType = parser.parseInt(13, header, 12010);
			timeExtLow = parser.parseInt(13, header, 12012);
			timeExtHigh = parser.parseInt(13, header, 12013);
		}
	}

	/**
	 * Reads the FLV header and the following tags and passes them to handleTag.
	 */
	final class ReaderThread extends Thread {
		/**
		 * One network chunk; tags are cut out of it on the first pass, while later tags are read
		 * straight from the input.
		 */
		private byte[] buffer = new byte[1452];
		private byte[] header;
		private int fileStart, totalRead, offset, tagSize;
		private InputStream input;
		private FLVSource owner;

		private ReaderThread(InputStream input) {
			this.owner = FLVSource.this;
			this.input = input;
			// Each new reader, including the one started by a network seek, turns running back on.
			running = true;
		}

		public final void run() {
			int bytesRead = 0, pos;

			while(running) {
				try {
					// First pass only: fills a whole chunk (for HTTP, repeated reads until full or
					// end of stream) and locates the FLV file header in it.
					if(nextHeaderPos < 0) {
						if(localFile) bytesRead = file.read(buffer, 0, buffer.length);
						else {
							int r = 0;
							while(bytesRead < buffer.length && r != -1) {
								r = input.read(buffer, bytesRead, buffer.length-bytesRead);
								bytesRead += r;
							}
						}
						totalRead += bytesRead;
						DSJUtils.dump(6, bytesRead+"\n", buffer, 0, buffer.length);
						nextHeaderPos = parser.getNextHeaderStart(12, buffer, 0, buffer.length);
						if(nextHeaderPos < 0) continue;

						byte[] fileHeader = parser.getHeader(12, buffer, nextHeaderPos, buffer.length);
						if(verbose) parser.parseInt(12, fileHeader, -1);

						parser.parseInt(12, fileHeader, 0, fileHeader.length, 12001);
						parser.parseInt(12, fileHeader, 0, fileHeader.length, 12002);
						fileStart = nextHeaderPos; offset = fileStart+fileHeader.length;
						DSJUtils.logln(3, "fileStart "+fileStart+" "+fileHeader.length);

						// Recording copies the stream from the file header on unchanged until end
						// of input, then closes the source; no tags are parsed.
						if(recording) {
							dumpStream.write(buffer, nextHeaderPos, buffer.length-nextHeaderPos);
							while(bytesRead != -1) {
								if(localFile) bytesRead = file.read(buffer, 0, buffer.length);
								else bytesRead = input.read(buffer, 0, buffer.length);

								try { dumpStream.write(buffer, 0, bytesRead); } catch(IndexOutOfBoundsException e) { reportEvent(0, 105); }
							}
							dumpStream.close();
							closeSource(true);
							return;
						}

						owner.buffer = new byte[bufferSize];
						// the first previous tag size has to be 0
						tagSize = parser.parseInt(14, buffer, offset, offset+4, 12020);
						// While seeking, the start is searched forward byte by byte up to offset
						// 33 for a zero previous-tag-size; without one the seek fails and the
						// source closes.
						if(tagSize != 0) {
							if(!seeking) {
								DSJUtils.dump(3, "FLVSource, out of sync, invalid tag", buffer, offset, offset+16);
								continue;
							}
							boolean corrected = false;
							do {
								offset ++;
								if(parser.parseInt(14, buffer, offset, offset+4, 12020) == 0) {
									DSJUtils.logln("network seek, corrected filestart: "+offset);
									corrected = true;
									break;
								}
							} while(offset <= 32);
							if(!corrected) {
								reportEvent(new String[] {String.valueOf(getID()), "0", String.valueOf(32), "invalid flv data at filestart after seek"}, 152);
								closeSource(true);
								return;
							}
						}
						header = parser.getHeader(13, buffer, (offset += 4), buffer.length);
						if(header == null) {
							DSJUtils.logln("FLVSource, out of sync, invalid tag");
							continue;
						}
						offset += header.length;
						if(verbose) parser.parseInt(13, header, -1);
						dataSize = parser.parseInt(13, header, 12011);
						tagType = parser.parseInt(13, header, 12010);
						owner.ensureBufferCapacity(0, dataSize);

						// The first tag fits in the chunk, so it and the tags after it are copied
						// out of the chunk until one crosses its end.
						if(dataSize <= buffer.length-offset) {
							System.arraycopy(buffer, offset, owner.buffer, 0, dataSize);
							handleTag(owner.buffer, tagType, dataSize, 0);
							offset += dataSize; bufferFill = 0;
							while(offset < buffer.length) {
								// Fewer than 15 bytes left means the next size and header are
								// split: buffer length 1452 at offset 1445 moves 7 bytes to
								// 1437–1443, reads 8 into 1444–1451 and continues at 1437.
								if(buffer.length-offset < 15) {
									bytesRead = 0;
									int fragmented = 15-(buffer.length-offset);
									DSJUtils.logln(5, "fragmented tag, missing "+fragmented);
									System.arraycopy(buffer, offset, buffer, buffer.length-15, buffer.length-offset);
									if(localFile) bytesRead = file.read(buffer, buffer.length-fragmented, fragmented);
									else bytesRead = input.read(buffer, buffer.length-fragmented, fragmented);
									offset = buffer.length-15;
									bufferFill += bytesRead; totalRead += bytesRead;
								}
								tagSize = parser.parseInt(14, buffer, offset, offset+4, 12020);
								offset += 4;
								header = parser.getHeader(13, buffer, offset, buffer.length);
								dataSize = parser.parseInt(13, header, 12011);
								tagType = parser.parseInt(13, header, 12010);
								owner.ensureBufferCapacity(bufferFill, dataSize);
								offset += header.length;
								if(offset+dataSize < buffer.length) {
									System.arraycopy(buffer, offset, owner.buffer, bufferFill, dataSize);
									offset += dataSize;
									handleTag(owner.buffer, tagType, dataSize, 0);
								} else {
									bufferFill = 0;
									System.arraycopy(buffer, offset, owner.buffer, bufferFill, buffer.length-offset); bufferFill += buffer.length-offset;
									int fragmented = dataSize-(buffer.length-offset);
									offset += buffer.length-offset;
									if(fragmented > 0)
										while(bufferFill < dataSize) {
											if(localFile) bytesRead = file.read(owner.buffer, bufferFill, dataSize-bufferFill);
											else bytesRead = input.read(owner.buffer, bufferFill, dataSize-bufferFill);
											if(bytesRead < 0) break;
											bufferFill += bytesRead; totalRead += bytesRead;
										}
									break;
								}
							}
							handleTag(owner.buffer, tagType, dataSize, 0);
						} else {
							// The first tag is larger than the rest of the chunk, so the remainder
							// is read directly into the payload buffer.
							try {
								System.arraycopy(buffer, offset, owner.buffer, 0, buffer.length-offset);
								bufferFill += buffer.length-offset;
								while(bufferFill < dataSize) {
									if(localFile) bytesRead = file.read(owner.buffer, bufferFill, dataSize-bufferFill);
									else bytesRead = input.read(owner.buffer, bufferFill, dataSize-bufferFill);
									if(bytesRead < 0) break;
									bufferFill += bytesRead; totalRead += bytesRead;
								}
								handleTag(owner.buffer, tagType, dataSize, 0);
								offset += dataSize;
							} catch(Exception e) { e.printStackTrace(); }
						}
						offset = 0;
						// Realigns the file pointer with the count of bytes consumed so far.
						if(localFile) file.seek(totalRead);
					}
					filePosition = totalRead;
					// SeekTask asked this reader to stop: the chunk is cleared and state 2 tells
					// the task it may close the connection.
					if(seekState == 1) {
						bytesRead = 0;
						for(int i = 0; i < buffer.length; i ++) buffer[i] = 0;
						seekState = 2;
						return;
					} else if(seeking && seekState > 2) {
						// resync on the stream delivered for a network seek
						if((pos = parser.getNextHeaderStart(12, buffer, 0, 4)) == -1) {
							for(int i = 0; i < 3; i ++) buffer[i] = buffer[i+1];
							buffer[3] = (byte)input.read();
							continue;
						}
						// Skips through the end of the 9-byte FLV file header, then reads the
						// previous tag size and tag header, with the same resync as seekLocalFile.
						bytesRead = input.read(buffer, 0, pos+9);
						filePosition += bytesRead;
						bytesRead = input.read(buffer, 0, 15); filePosition += bytesRead;
						header = parser.getHeader(13, buffer, 4, 15);
						if(header == null) {
							int tagStart = findTagOffset(buffer, 1, 15);
							if(tagStart < 0) throw new DSJException("invalid flv tag after seek", -38);
							if(tagStart > 4)
								input.read(buffer, 15, tagStart-4);
							else {
								for(int j = 15; j > 4-tagStart; j --) buffer[j] = buffer[j-(4-tagStart)];
								for(int j = 0; j < 4-tagStart; j ++) buffer[j] = 0;
							}
							header = parser.getHeader(13, buffer, (tagStart > 4) ? tagStart : 4, 15);
						}
						if(header != null) {
							readTagHeader(header);
							// The header just read is used for the next payload instead of reading
							// another.
							skipHeader = true;
							seeking = false;
							seekState = 0;
						}
					} else if(seekState == 2) {
						try { Thread.currentThread().sleep(5); } catch(Exception e) {}
						continue;
					}
					// The main loop reads one tag per pass until end of input; for a local file it
					// keeps polling at the end so a later seek can resume reading.
					while(header != null && (bytesRead != -1 || localFile) && running) {
						// SeekTask is moving the file pointer, so reading waits.
						if(localFile && seeking) {
							DSJUtils.logln(3, "seek, wait");
							try { Thread.currentThread().sleep(5); } catch(Exception e) {}
							continue;
						}
						pos = 0;

						if(!skipHeader) {
							// Reads the 4-byte previous tag size plus the 11-byte header; stops
							// early on end of stream, a seek or a stop request.
							if(!localFile) for(bufferFill = 0; bufferFill < 15 && bytesRead != -1 && !seeking && seekState != 1; ) {
								try {
									bytesRead = input.read(buffer, bufferFill, 15-bufferFill);
									bufferFill += bytesRead; filePosition += bytesRead;
								} catch(Exception e) {
									break;
								}
							}
							else filePosition += file.read(buffer, 0, 15);

							tagSize = parser.parseInt(14, buffer, 0, 4, 12020);
							// previous tag size does not match: try to find the tag start again
							if(dataSize > 0 && tagSize != dataSize+11 && findTagOffset(buffer, 1, 15) != 4) {
								// During a seek a mismatch ends this loop instead of being
								// repaired.
								if(seeking || seekState > 0) break;

								DSJUtils.dump(4, "FLV alert: wrong size at "+filePosition+" "+tagSize, buffer, 0, 15);
								boolean intm = false, shrtm = false; int tint = 0;
								// Looks at offsets 1 to 10 for the expected previous tag size as a
								// 4-byte int or a 2-byte short.
								while(tint++ < 11 && !seeking && seekState != 1) {
									if(DSJUtils.readInt(buffer, tint) == dataSize+11) {
										DSJUtils.logln(4, "int match at "+tint);
										intm = true; break;
									} else if(DSJUtils.readShort(buffer, tint) == dataSize+11) {
										DSJUtils.logln(4, "short match at "+tint);
										shrtm = true; break;
									} else {
										DSJUtils.logln(4, "   "+DSJUtils.readInt(buffer, tint)+" exp.:"+dataSize);
									}
								}
								if(tint < 11) {
									if(intm) {
										for(int i = 0; i < 15-tint; i ++) buffer[i] = buffer[i+tint];
										int count = 0;
										while(count++ < tint && buffer[15-tint] != -1 && !seeking && seekState != 1) {
											if(!localFile) buffer[15-tint] = (byte)input.read();
											else file.read(buffer, 15-tint, 1);
										}

									} else if(shrtm) {
										int src = 14, dst = 0;
										while(src > tint) {
											if(dst < tint) owner.buffer[dst] = buffer[src];
											buffer[src] = buffer[src-1];
											src -= 1; dst += 1;
										}
										for(int i = 0; i < tint; i ++) buffer[i] = 0;
										// pos tells the payload read below how many bytes of the
										// payload buffer count as already filled.
										pos = tint;
									}
								}
							}
							header = parser.getHeader(13, buffer, 4, 15);
							// With no header at offset 4, the window slides one byte at a time
							// from the input, up to 10 times. It looks for an int equal to the
							// expected previous tag size, and the 11 bytes after it become the
							// header.
							if(header == null) {
								int tries = 0;
								while(tries++ < 10 && header == null && buffer[14] != -1 && !seeking && seekState != 1) {
									byte[] newHead = null;
									for(int i = 0; i < 16; i ++) {
										if(DSJUtils.readInt(buffer, i) == dataSize+11) {
											newHead = new byte[11];
											System.arraycopy(buffer, i+4, newHead, 0, 11);
											break;
										}
									}
									header = newHead;
									for(int i = 0; i < 14; i ++) buffer[i] = buffer[i+1];
									if(!localFile) buffer[14] = (byte)input.read();
									else file.read(buffer, 14, 1);
									if(verbose) parser.parseInt(13, buffer, -1);
								}
							}
							readTagHeader(header);
						}
						// Cleared after one use, so only the tag right after a resync skips its
						// header read.
						skipHeader = false;
						owner.ensureBufferCapacity(0, dataSize);

						// For HTTP the payload read stops early on end of stream, a seek or a
						// pending seek state.
						if(!localFile) for(bufferFill = pos; bufferFill < dataSize && bytesRead != -1 && !seeking && seekState <= 0; ) {
							try {
								bytesRead = input.read(owner.buffer, bufferFill, dataSize-bufferFill);
								bufferFill += bytesRead; filePosition += bytesRead;
							} catch(Exception e) {
								break;
							}
						}
						else filePosition += file.read(owner.buffer, pos, dataSize-pos);

						// The extended byte becomes the top byte of the timestamp: high 1 with low
						// 16 gives 16777232 ms.
						handleTag(owner.buffer, tagType, dataSize, timeExtHigh << 24|timeExtLow);

						if(localFile) {
							try { Thread.currentThread().sleep(5); } catch(Exception e) {}
							// At the end of a local file each filter gets a one-byte sample of
							// chunk type 128, timed 10 ms after the last stream time, and the end
							// event is sent once; endSent clears when data follows again, as after
							// a seek.
							if(file.getFilePointer() >= file.length()) {
								if(!endSent) {
									for(int i = 0; i < filters.length; i ++) {
										if(filters[i].getMediaType().getMajorType() == 0)
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoSamples+1, -1, 128));
										else
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime+10, audioSamples+1, -1, 128));
									}
									owner.sendEvent(-1);
									endSent = true;
								}
								try { Thread.currentThread().sleep(5); } catch(Exception e) {}
								continue;
							} else  endSent = false;
						} else if(seeking == false && input.available() == 0) {
							int bytes = 0;
							while(input.available() == 0 && bytes++ < 100) {
								try { Thread.currentThread().sleep(10); } catch(Exception e) {}
							}
							if((bytes = input.read()) < 0) {
								if(!endSent) {
									for(int i = 0; i < filters.length; i ++) {
										if(filters[i].getMediaType().getMajorType() == 0)
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoSamples+1, -1, 128));
										else
											filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime+10, audioSamples+1, -1, 128));
									}
									owner.sendEvent(-1);
									endSent = true;
								}
							} else endSent = false;
						}
						// wait until the graph has been built for both streams
						if(videoType != null && audioType != null && !ready) {
							try { Thread.currentThread().sleep(100); } catch(Exception e) {}
							continue;
						}

						// Paces delivery: 2 ms per tag, plus 15 ms for files or 12 ms for HTTP
						// while the video filter's last result is 200 or more.
						try { Thread.currentThread().sleep(2+(lastVideoResult >= 200 ? (localFile ? 15 : 12) : 0)); }
						catch(Exception e) {}
					}

				} catch(IOException e) {
					// closed is a superclass flag; errors after closing are not logged.
					if(!closed) DSJUtils.logln(1, e.toString());
				} catch(Exception e) { e.printStackTrace(); if(running) DSJUtils.logln(1, e.toString()); }
				if(localFile) try { Thread.currentThread().sleep(20); } catch(Exception e) {}
				// Reset after every outer pass so a seek state left by an error does not persist.
				seekState = 0;
			}
		}
	}
}
