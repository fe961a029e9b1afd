/*
 * Reads an FLV stream from a file or HTTP URL on a StreamReader thread, splits it into tags and
 * feeds audio and video samples to compressed source filters in a graph. The constructor opens the
 * input, starts the reader and waits for the video size; handleFlvTag derives media types and, at
 * each stream's fifth tag, addSourceFilter inserts its filter. createGraph waits for those filters
 * and adopts them, and deliverSample queues samples until a filter accepts them. Keyframe tables
 * from onMetaData let SeekTask reposition the file or reopen the URL, coordinating with the reader
 * through running, seekState, seekActive and seeking.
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
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

public class FLVSource extends NetworkSource {
	/**
	 * Built from the first audio or video tag in handleFlvTag and null until that stream is seen;
	 * videoType also stays null while the video codec maps to no subtype.
	 */
	private DSMediaType videoType;
	private DSMediaType audioType;
	/**
	 * Both stay -1 until a video type is set, and the constructor polls them to decide that the
	 * format is known; missing metadata can set them back to -1.
	 */
	private int width = -1;
	private int height = -1;
	/**
	 * Counts streams whose type is known; createGraph waits until builtCount, raised by each
	 * addSourceFilter thread, reaches it.
	 */
	private int streamCount;
	/**
	 * Receives each tag body and is handed to every JSampleBuffer; allocated with bufferSize when
	 * the file header is parsed, and replaced by a larger array in handleFlvTag.
	 */
	private byte[] buffer;
	/**
	 * Set true by each StreamReader constructor; clearing it ends the reader loops, and the
	 * constructor reads a false value as the reader having stopped.
	 */
	private boolean running;
	private boolean graphBuilt;
	private boolean dumping;
	private InputStream inputStream;
	private HttpURLConnection connection;
	private RandomAccessFile fileAccess;
	private boolean isFile;
	private URL url;
	private BitstreamParser parser;
	/**
	 * seeking tells the tag loop that a header was already read, so only the body is read next;
	 * seekActive pauses reading while a seek repositions; seekable becomes true only when metadata
	 * filled both keyframe arrays.
	 */
	private boolean seeking, seekActive, seekable;
	private int pollDelay, bufferSeconds;
	private String lastStatus;
	/**
	 * Compressed source filters created by addSourceFilter wait here until createGraph moves them
	 * into filters, in creation order.
	 */
	private Vector pendingFilters = new Vector();
	/**
	 * Samples whose filter did not exist yet or that were rejected with E_NULL; deliverSample
	 * drains them first once the graph is built.
	 */
	private Vector pendingBuffers = new Vector();
	private int videoSampleCount;
	private int audioSampleCount;
	/**
	 * Alternating metadata names and parsed values from the last onMetaData; getMetaNumber reads
	 * it in pairs.
	 */
	private Vector metadataList = new Vector();

	/**
	 * Parallel arrays from the onMetaData keyframes object: index i holds the byte position of the
	 * keyframe whose time in milliseconds is keyframeTimes[i].
	 */
	private int[] keyframePositions;
	private int[] keyframeTimes;

	private StreamReader dataReader;
	private int lastVideoTime;
	private int lastAudioTime;
	private boolean eofSent;
	/**
	 * Set true by a file seek and cleared by deliverSample at the next video keyframe, or at any
	 * sample when there is no video stream; SeekTask spins until it clears.
	 */
	private boolean keyframeSeen;
	/**
	 * Starts at 64 KiB; a video frame area above it makes twice that area the new size, e.g.
	 * 320x240 = 76800 gives 153600.
	 */
	private int bufferSize = 1024*64;
	private Source filterSource;
	/**
	 * The header sums hold the time of the first tag of each stream; the frame times average the
	 * spacing up to the fifth tag, e.g. times 0 and 160 give (160 - 0) / 4 = 40.
	 */
	private int audioHeaderSum;
	private int videoHeaderSum;
	private int videoFrameTime;
	private int videoTagCount;
	private int audioFrameTime;
	private int audioTagCount;
	/**
	 * Last result of putting a video sample; 200 or more makes the reader pause longer between
	 * tags.
	 */
	private int lastPutResult;
	private long elapsedWait = 0;
	/**
	 * Filled by readTagHeader from the current tag header. tagTimestamp holds the field passed to
	 * handleFlvTag as the tag type, and the sample time is (tagExtendedTime << 24) | tagFlags,
	 * e.g. 1 and 16 give 16777232.
	 */
	private int tagDataSize;
	private int tagTimestamp;
	private int tagFlags;
	private int tagExtendedTime;
	private boolean verbose = DSEnvironment.getDebugLevel() > 2;
	private DSGraph graph;
	/**
	 * Filters inserted so far, incremented from the addSourceFilter threads and read by
	 * createGraph.
	 */
	private int builtCount;
	// 1: stop reader for a network seek, 2: reader stopped, 3: positioning in the new stream
	private int seekState;
	/**
	 * Start position in ms taken from the URL's start query, or -1; createGraph seeks to it once
	 * the graph exists.
	 */
	private int startTime = -1;
	/**
	 * Bytes consumed from the input, as counted by the reader.
	 */
	private int filePosition;
	private FileOutputStream dumpStream;
	
	/**
	 * -1 until the first buffer's FLV file header is found. As a field it keeps its value across
	 * readers, so a reader started after a network seek skips the file-header pass.
	 */
	private int nextHeaderStart = -1;
	/**
	 * Bytes already placed in buffer for the tag being assembled.
	 */
	private int bufferFill;
	private String userAgent = new StringBuffer("dsj_FLVSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
	
	/**
	 * Blocks until the reader thread has seen the video size, unless dumping. Throws when the
	 * reader stops first, when a video stream's format stays unknown, or on an HTTP status other
	 * than 200.
	 */
	public FLVSource(URL url, int mode, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		this.url = url;
		path = this.url.toString();
		bufferSeconds = 10;
		
		sendEvent(1);
		DSJUtils.logln(2, new StringBuffer("opening: ").append(this.url).toString());
		
		// A start value in the query becomes startTime and the query is cut from the URL:
		// start=12.5 gives 12500, start=3000 gives 3000. If parsing fails, the URL keeps its query
		// and startTime stays -1.
		if(this.url.getQuery()!= null) {
			String s = url.getQuery();
			try {
				if(s.toLowerCase().indexOf("start=")!= -1) s = s.substring(s.indexOf("=")+1);
				if(s.indexOf(".")!= -1) startTime = (int)(new Float(s).floatValue()*1000f);
				else 
					startTime = new Integer(s).intValue();
				this.url = new URL(url.toString().substring(0, url.toString().indexOf("?")));
			
			} catch(Exception ex) {
			}
		}
		
		parser = BitstreamParser.createForType(12);
		
		// File data is read through fileAccess; inputStream is still opened because the reader
		// wraps it and closeSource closes it.
		if(this.url.getProtocol().equalsIgnoreCase("file")) {
			pollDelay = 1000;
			isFile = true;
			fileAccess = new RandomAccessFile(this.url.getPath(), "r");
			inputStream = new FileInputStream(new File(this.url.getPath()));
			
		} else if(this.url.getProtocol().equalsIgnoreCase("http")) {	
			pollDelay = isLocalHost(url.getHost()) ? 1000 : 2000;
			connection = openConnection(this.url);
			if(agentName.length() > 0) userAgent = new StringBuffer(agentName).append(" (dsj_FLVSource ").append(DSEnvironment.getJarVersion()).append(")").toString();
			connection.setRequestProperty("x-flash-version", "10,0,12,36");
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Connection", "Keep-Alive");
			// The stream is opened before the status is checked; any status other than 200
			// disconnects and throws with code 1.
			inputStream = connection.getInputStream();
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new DSJException(new StringBuffer("Http connection failure: ").append(connection.getResponseCode())
									   .append(" ").append(connection.getResponseMessage()).toString(), 1);
			}
			
			try {
				// Logs all response headers; a Server header becomes serverName, extended with the
				// Content-Type as a MIME detail when both exist. Index 0 is left out of the
				// matching because its key can be null for the status line.
				Map hdrs = connection.getHeaderFields();
				String details = "";
				for(int i = 0; i < hdrs.size(); i++) {
					DSJUtils.logln(3, connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
					if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Server") != -1) serverName = connection.getHeaderField(i);
					else if(i > 0 && connection.getHeaderFieldKey(i).indexOf("Content-Type") != -1) details = new StringBuffer(", MIME: ").append(connection.getHeaderField(i)).toString();
				}
				if(serverName != null && serverName.length() > 0 && details.length() > 0) serverName = new StringBuffer().append(serverName).append(details).toString();
			} catch(Exception ex) {ex.printStackTrace();}
		} else throw new DSJException(new StringBuffer("FLVSource, unsupported protocol: ").append(this.url.getProtocol()).toString(), DSJException.E_UNSUPPORTED);
		
		// Kept in a field because inside the anonymous Runnable in addSourceFilter, this would
		// name the Runnable; every inserted filter gets this source.
		filterSource = this;		
		sendEvent(2);
		
		// Bit 0x100 of mode, for network sources only, writes the raw stream from the FLV header
		// on into a file in the working directory instead of building a graph; the constructor
		// then returns at once.
		if(!isFile && ((mode & 0x100) != 0)) {
			dumping = true;
			dumpStream = new FileOutputStream(dumpFile(this.url.getPath()));
		} 
		
		// The StreamReader constructor sets running before the thread starts, so the loop below
		// can read a false running as the reader having stopped.
		dataReader = new StreamReader(inputStream);
		(new Thread(dataReader)).start();
		if(dumping) return;
		
		// Waits in 1 s steps, up to TIMEOUT/2, while no video size is known. An audio-only stream
		// never sets width, so it always waits the full TIMEOUT/2.
		while(width < 0 && height < 0 && elapsedWait < TIMEOUT/2) {
			try {Thread.currentThread().sleep(1000); } catch(InterruptedException e) {}
			if(!running) throw new DSJException(new StringBuffer("FLVSource: unexpected http return: ").append(lastStatus).toString(), DSJException.E_HTTP_ERROR);
			elapsedWait += 1000;
		}
		// Fails for a stream with video but no valid size, or with neither type; an audio-only
		// stream passes.
		if((width <= 0 || height <= 0) && (videoType != null || audioType == null)) {
			running = false;
			throw new Exception("FLVSource: could not read format");
		}
		if(elapsedWait >= TIMEOUT) {
			running = false;
			throw new Exception(new StringBuffer("FLVSource: connection-timeout ").append(TIMEOUT).toString());
		}

	}
	
	/**
	 * Resolves the last path segment of the URL against the canonical working directory and
	 * rejects any name whose canonical parent is not that directory, e.g. a segment of .. or an
	 * empty one.
	 */
	private static File dumpFile(String urlPath) throws IOException {
		File base = new File(".").getCanonicalFile();
		String name = urlPath.substring(Math.max(urlPath.lastIndexOf('/'), urlPath.lastIndexOf('\\')) + 1);
		File file = new File(base, name).getCanonicalFile();
		if(!base.equals(file.getParentFile())) throw new IOException(new StringBuffer("FLVSource, invalid dump file name: ").append(name).toString());
		return file;
	}
	
	/**
	 * Runs once, guarded by closed. Clears running so the reader ends, shuts down each filter,
	 * then closes the inputs; the graph is disposed only when addSourceFilter created it. Any
	 * exception ends closing silently.
	 */
	public void closeSource(boolean force) {
		if(closed) return;
		closed = true;
		try {
			running = false;		
			
			for(int i = 0; i < filters.length; i++) {
				try {
					filters[i].shutDown(true);
				} catch(Exception ex) {}
			}
			
			inputStream.close();
			if(isFile) fileAccess.close();
			if(ownsGraph) {
				try {graph.dispose();} catch(Exception ex) {}
				ownsGraph = false;
			}	
			DSJUtils.logln(2, "FLVSource - closed");
			sendEvent(12);
		} catch(Exception ex) {}
	}	
	
	/**
	 * Throws unless metadata made the source seekable. A pending SeekTask is cancelled so only the
	 * latest request runs; scheduling errors are ignored.
	 */
	public void setSourceTime(int seekTime) {
		if(!seekable) throw new DSJException("FLVSource - can't seek", DSJException.E_UNSUPPORTED);
		
		if(seekTask != null) {
			seekTask.cancel();
			seekTask = null;
		}
		seekTask = new SeekTask(seekTime);
		try {scheduleTask(seekTask, 500, -1);} catch(Exception e) {}
	}
	
	public DSGraph createGraph(int mode) {
		return createGraph(mode, null, null);
	}

	/**
	 * Returns null when dumping or when the reader stopped before the filters were adopted.
	 * Decoder infos named none are not added, and a failure to add one is reported rather than
	 * thrown.
	 */
	public DSGraph createGraph(int mode, DSFilterInfo video, DSFilterInfo audio) {
		if(dumping) {
			return null;
		}
		if(graph == null) graph = DSGraph.createFilterGraph(mode, pcl);
		
		if(video != null && !video.getName().equalsIgnoreCase("none")) {
			try {graph.addFilterToGraph(video);} catch(Exception e) {reportError(-12, 12);}
		}
		
		if(audio != null && !audio.getName().equalsIgnoreCase("none")) {
			try {graph.addFilterToGraph(audio);} catch(Exception e) {reportError(-12, 12);}
		}
		// Polls every 100 ms until at least one stream is known and every known stream has a
		// filter; once waitTime exceeds TIMEOUT, the loop logs how many were built and stops
		// waiting.
		while(streamCount <= 0 || builtCount < streamCount) {
			try {
				Thread.currentThread().sleep(100);
				waitTime += 100;
				if(waitTime <= TIMEOUT) continue;
				DSJUtils.logln(1, new StringBuffer("FLVSource: only ").append(builtCount).append(" of ").append(streamCount).append(" ch. built!").toString());
			} catch(Exception ex) {
				continue;
			}
			break;
		}
		// With no stream or no filter, the source is closed and the graph disposed before
		// throwing.
		if(streamCount == 0 || builtCount == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("FLVSource could not resolve streams", DSJException.E_UNKNOWN);
		}

		if(!running) return null;

		// Takes the first builtCount pending filters in order and records the video and audio ones
		// by major type; deliverSample needs these before samples stop queuing.
		filters = new CompressedJavaSource[builtCount];

		for(int i = 0; i < builtCount; i++) {
			try {
				filters[i] = (CompressedJavaSource)pendingFilters.remove(0);
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter = filters[i];
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioFilter = filters[i];
			} catch(Exception ex) {}
		}
		graph.setupComplete();

		sendEvent(4);
		// graphBuilt lets deliverSample drain pendingBuffers and lets the reader stop pacing
		// itself for a graph still being built.
		graphBuilt = true;
		// A start time from the URL applies only when seeking is possible; one beyond duration
		// fires an error event instead, otherwise a SeekTask runs shortly after.
		if(startTime > 0 && canSeek()) {
			if(startTime > duration) fireEvent(new String[] {String.valueOf(getID()), "-1", String.valueOf(32), "seektime is beyond duration"}, 152);
			else {
				seekTask = new SeekTask(startTime);
				try {scheduleTask(seekTask, 100, -1);} catch(Exception e) {}
			}
		}
		// The graph returned to the caller is not disposed by closeSource.
		ownsGraph = false;
		return graph;
	}
	
	/**
	 * Called from handleFlvTag at a stream's fifth tag. The thread waits up to 2 s for createGraph
	 * to provide a graph and otherwise creates one itself, setting ownsGraph so closeSource
	 * disposes it; the new filter is queued for createGraph.
	 */
	private synchronized void addSourceFilter(final DSMediaType type) {
		Runnable r = new Runnable() {
				public final void run() {
					long t = System.currentTimeMillis();
					while((graph == null) && (System.currentTimeMillis()-t < 2000)) {
						try {Thread.currentThread().sleep(100);} catch(Exception ex) {}
					}
					if((graph == null)) {
						ownsGraph = true;
						graph = DSGraph.createFilterGraph(0, null);						
					}
					DSJUtils.logln(3, new StringBuffer("creating source filter for: ").append(type.toString()).toString());
					CompressedJavaSource cjs = graph.insertCompressedSourceFilter(2, type, filterSource);
					pendingFilters.add(cjs);
					builtCount++;
				}
			};
		(new Thread(r)).start();
	}
	
	/**
	 * Video comes first when both exist; null when neither type is known yet.
	 */
	public DSMediaType[] getMediaTypes() {
		if(videoType != null && audioType != null) return new DSMediaType[] {videoType, audioType};
		else if(videoType != null) return new DSMediaType[] {videoType};
		else if(audioType != null) return new DSMediaType[] {audioType};
		else return null;
	}	
	
	/**
	 * The latest time of any filter, or -1 when filters is empty.
	 */
	public int getSourceTime() {
		sourceTime = -1;
		for(int i = 0; i < filters.length; i++) sourceTime = Math.max(sourceTime, filters[i].getTime());
		return sourceTime;
	}
	
	/**
	 * Needs both keyframe tables and a positive duration from metadata.
	 */
	public boolean canSeek() {
		if(!seekable || (duration <= 0)) return false;
		else return true;
	}
	
	/**
	 * Scans indexes 1 to 14 of buffer for a tag type byte 8, 9 or 18 and returns the first index
	 * found, or -1; the scan always covers those indexes whatever offset and length are.
	 */
	static int findTagStart(byte[] buffer, int offset, int length) {
		for(int i = 1; i < 15; i++) {
			if(buffer[i] == 8 || buffer[i] == 9 || buffer[i] == 18) return i;
		}
		return -1;
	}

	/**
	 * Dispatches one tag body by FLV tag type: 18 script data, 8 audio, 9 video. Until a stream's
	 * filter exists, it derives the media type from the first tag, times the first five tags and,
	 * at the fifth, asks addSourceFilter for a filter; audio and video tags then go to
	 * deliverSample.
	 */
	final void handleFlvTag(byte[] data, int tagType, int tagSize, int time) {
		DSJUtils.logln(7, new StringBuffer("handleFLVData ").append(tagType).append(" ").append(tagSize).toString());
		switch(tagType) {
			case 0x12: //meta
				parseScriptData(data, tagSize);
				break;
			case 0x08: //audio
				audioTagCount++;
				if(audioFilter == null) {
					if(audioType == null) {
						streamCount++;
						// Audio byte 0 packs the format in bits 4-7, the rate in bits 2-3, the
						// sample size in bit 1 and the channels in bit 0, e.g. 0x2F is format 2,
						// 44100 Hz, 16 bit, stereo.
						int codec = ((data[0]&0xff) >> 4);
						int subType = MdnsBrowser.getSubType(1, data[0]&0xff);
						int chans = 0;
						switch((data[0]&0xff)) {
							case 0:
							case 1:
							case 5:
							case 6:
							case 10: chans = 0;break;
							case 2:
							case 14: chans = 2;break;
						}
						DSMediaType dsmt = new DSMediaType(DSMediaType.MT_AUDIO, subType, chans);
						int sampleRate = 0;
						switch((data[0]&0xc) >> 2) {
							case 0: sampleRate = 5500;break;
							case 1: sampleRate = 11000;break;
							case 2: sampleRate = 22050;break;
							case 3: sampleRate = 44100;break;
						}
						int bits = (data[0]&0x2) >> 1 == 0 ? 8 : 16;
						chans = ((data[0]&0x1) == 0) ? 1 : 2;
						dsmt.configureAudioType(sampleRate, bits, chans, -1);
						
						// For format 2, the four bytes after the audio header byte become the
						// format block.
						if(codec == 2) {
							byte[] d = new byte[4]; //mp3-details
							System.arraycopy(data, 1, d, 0, 4);
							dsmt.setFormatBlock(d);
						}
						audioType = dsmt;
					}
					// Tags 2 to 4 are only counted; the filter is requested once, at tag 5, so a
					// stream with fewer than five tags never gets one.
					if(audioTagCount == 1) audioHeaderSum = time;
					else if(audioTagCount == 5) {
						audioFrameTime = (time-audioHeaderSum)/(audioTagCount-1);
						audioType.setFrameTime(audioFrameTime);
						addSourceFilter(audioType);
					}
				}
				deliverSample(1, data, tagSize, time);
				break;
			case 0x09: //video			
				videoTagCount++;
				if(videoFilter == null) {
					if(videoType == null) {
						streamCount++;
						// The low four bits of video byte 0 are the codec ID; only ID 2 is parsed
						// here for a size.
						int cID = (data[0]&0xf);
						int subType = MdnsBrowser.getSubType(0, data[0]);
						DSMediaType dsmt = null;
						if(subType == -1) dsmt = null;
						else {
							dsmt = new DSMediaType(DSMediaType.MT_VIDEO, subType, 0);
	
							switch(cID) {
								case 2:// H.263
									// Size code fs selects explicit 8-bit or 16-bit dimensions (0,
									// 1) or a fixed size (2 to 6, e.g. 2 gives 352x288); any other
									// code leaves 0x0.
									int sr = DSJUtils.getBits(data, 25, 5);
									int fn = DSJUtils.getBits(data, 30, 8);
									int fs = DSJUtils.getBits(data, 38, 3);
									int width = 0;
									int height = 0;
									switch(fs) {
										case 0: width = DSJUtils.getBits(data, 41, 8);
											height = DSJUtils.getBits(data, 49, 8);
										break;
										case 1: width = DSJUtils.getBits(data, 41, 16);
											height = DSJUtils.getBits(data, 57, 16);
										break;
										case 2: width = 352;
											height = 288;
											break;
										case 3: width = 176;
											height = 144;
											break;
										case 4: width = 128;
											height = 96;
											break;
										case 5: width = 320;
											height= 240;
											break;
										case 6: width = 160;
											height= 120;
											break;
									}
									dsmt.setWidth(width);
									dsmt.setHeight(height);
									dsmt.setBitDepth(24);
									break;
							}
						}
						videoType = dsmt;						
						// An unmapped codec undoes the stream count and drops the tag, so every
						// later video tag repeats the lookup.
						if(videoType == null) {
							streamCount--;
							return;
						}
						
						//parse metadata for duplicate info, esp. width + height 
						if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1")) {
							width = videoType.getWidth();
							height = videoType.getHeight();
						} else {
							width = getMetaNumber("width");
							height = getMetaNumber("height");
							videoType.setWidth(width);
							videoType.setHeight(height);
						}
					}
					if(videoTagCount == 1) videoHeaderSum = time;
					else if(videoTagCount == 5) {
						videoFrameTime = (time-videoHeaderSum)/(videoTagCount-1);
						videoType.setFrameTime(videoFrameTime);
						addSourceFilter(videoType);
					}
					// deliverSample sends the field buffer, not data, so the current tag's bytes
					// are copied into the larger array before it replaces the old one.
					if(width * height > bufferSize) {
						bufferSize = (width*height)<<1;
						byte[] newData = new byte[buffer.length];
						System.arraycopy(buffer, 0, newData, 0, newData.length);
						buffer = new byte[bufferSize];
						System.arraycopy(newData, 0, buffer, 0, newData.length);
					}
				}
				deliverSample(0, data, tagSize, time);
				break;
			default: DSJUtils.logln(1, new StringBuffer("FLVSource, undefined tag: ").append(tagType).toString());
		}
	}
	
	/**
	 * Walks the script tag one type byte at a time; only string markers are read, and a string
	 * named onMetaData hands the rest to parseMetaData. Any other type byte just advances one
	 * position.
	 */
	private void parseScriptData(byte[] data, int tagSize) {
		int dataPos = 0;
		
		while(dataPos < tagSize) {
			switch(data[dataPos++]) {
				case 2://	String()
					String desc = AMF.readString(data, dataPos);
					// An AMF string is a two-byte length followed by its characters, so the
					// position moves by 2 plus the length.
					dataPos += 2+desc.length();
					
					if(desc.equalsIgnoreCase("onMetaData")) {
						dataPos += parseMetaData(data, dataPos, tagSize);
					}
					break;
			}
		}
	}
	
	/**
	 * Clears metadataList, skips the array type byte and four-byte count, then reads name and
	 * value pairs until three bytes before length and returns the position reached. Values go into
	 * metadataList, except the keyframes object, whose times and positions fill the keyframe
	 * arrays.
	 */
	private int parseMetaData(byte[] data, int position, int length) {
		try {
			metadataList.removeAllElements();
		} catch(Exception ex) {}
		int dataPos = position;
		Object metaObject;
		dataPos++;
		DSJUtils.readInt(data, dataPos);
		DSJUtils.dump(7, new StringBuffer("metadata ").append(length).toString(), data, dataPos, length);
		dataPos += 4;
		
		while(dataPos < (length-3)) {
			String tagName = AMF.readString(data, dataPos);
			dataPos += 2 + tagName.length();
			
			metaObject = null;
			// The keyframes object holds two strict arrays of numbers; each element takes 9 bytes
			// (type byte plus 8-byte double) after a 5-byte array header, so 3 keyframes span 5 +
			// 27 = 32 bytes.
			if(tagName.equalsIgnoreCase("keyframes") && data[dataPos] == 3) { // associative array
				String firstKey = AMF.readString(data, dataPos+1);
				dataPos += 1 + firstKey.length() + 2;
				if(data[dataPos] == 10) { // strict array
					int size = DSJUtils.readInt(data, dataPos+1);
					DSJUtils.logln(4, new StringBuffer("reading ").append(size).append(" keyframe times ").toString());
					Object timesObject = parser.parseObject(14, data, dataPos, length, 0);
					dataPos += 5+ 9*size;
					DSJUtils.dump(5, "after times ", data, dataPos, dataPos+16);
					String secondKey = AMF.readString(data, dataPos);
					dataPos += 2 + secondKey.length();
					Object positionsObject = null;
					if(data[dataPos] == 10) {
						size = DSJUtils.readInt(data, dataPos+1);
						DSJUtils.logln(4, new StringBuffer("reading ").append(size).append(" keyframe positions").toString());
						positionsObject = parser.parseObject(14, data, dataPos, length, 0);
						dataPos += 5 + size*9;
						DSJUtils.dump(5, "after positions "+dataPos, data, dataPos, dataPos+16);
						// Skips the three-byte object end marker 0, 0, 9 when it follows the
						// positions.
						if(dataPos < length-3 && data[dataPos] == 0 && data[dataPos+1] == 0 && data[dataPos+2] == 9) dataPos += 3;
					}
					metaObject = new Object[] {firstKey, timesObject, secondKey, positionsObject};
				}
			} else {
				try {
					metaObject = parser.parseObject(14, data, dataPos, length, 0);
					metadataList.add(tagName);
					metadataList.add(metaObject);
					DSJUtils.logln(7, new StringBuffer().append(tagName).append("  ").append(metaObject.toString()).append(" at ")
						.append(dataPos).append(" length: ").append(AMF.objectLength(data, dataPos, length)).append(" ").append(length).toString());
					dataPos += AMF.objectLength(data, dataPos, length);
				} catch(Exception ex) {}
			}

			// Metadata times are seconds and become ms, e.g. 12.5 gives 12500;
			// lastkeyframetimestamp serves only while duration is not positive.
			if(tagName.equalsIgnoreCase("duration")) {
				duration = (int)(Float.parseFloat(metaObject.toString())*1000);
			} if(tagName.equalsIgnoreCase("lastkeyframetimestamp") && duration <= 0) {
				duration = (int)(Float.parseFloat(metaObject.toString())*1000);
			}
			
			// Each string times or filepositions marks the next nested array as keyframe times
			// (seconds to ms) or byte positions. info gets 0x01 for times and 0x02 for positions,
			// so seekable needs both arrays with at least one entry.
			if(metaObject instanceof Object[]) {
				int info = 0;
				boolean times = false;
				boolean filepositions = false;
				for(int o = 0; o < ((Object[])metaObject).length; o++) {
					Object oo = ((Object[])metaObject)[o];
					try {
						if(oo instanceof String) {
							if(oo.toString().equalsIgnoreCase("times")) times = true;
							else if(oo.toString().equalsIgnoreCase("filepositions")) filepositions = true;
						} else if(oo instanceof Object[]) {
							if(times) {
								keyframeTimes = new int[((Object[])oo).length];
								DSJUtils.logln(5, "times: ");
							} else if(filepositions) {
								keyframePositions = new int[((Object[])oo).length];
								DSJUtils.logln(5, new StringBuffer("positions ").append(keyframePositions.length).toString());
							}
							for(int i = 0; i < ((Object[])oo).length; i++) {
								if(times) {
									keyframeTimes[i] = (int)(Float.parseFloat(((Object[])oo)[i].toString())*1000);
									info |= 0x01;
								} else if(filepositions) {
									keyframePositions[i] = (int)Float.parseFloat(((Object[])oo)[i].toString());
									info |= 0x02;
								}
							}
							// Without a duration, the last keyframe time stands in for it.
							if(times && duration <= 0) duration = keyframeTimes[keyframeTimes.length-1];
							if(times) times = false;
							if(filepositions) filepositions = false;
						}
					} catch(Exception ex) {ex.printStackTrace();}
				}
				if(DSEnvironment.getDebugLevel() > 4) try {
					for(int k = 0; k < keyframeTimes.length; k++) {
						DSJUtils.logln(4, new StringBuffer("   ").append(keyframeTimes[k]).append("   ").append(keyframePositions[k]).toString());
					}
				} catch (Exception exc) {}
				seekable = (info == 0x03);
			}
		}
		return dataPos;
	}
	
	/**
	 * Drains queued samples once the graph is built, then wraps the shared buffer as the next
	 * sample of its stream and puts it to that stream's filter. A null filter or an E_NULL
	 * rejection queues the sample instead; other errors drop it.
	 */
	private JSampleBuffer deliverSample(int type, byte[] data, int size, int time) {
		if(graphBuilt && pendingBuffers.size() > 0) {
			while(pendingBuffers.size() > 0) {
				try {
					JSampleBuffer buf = (JSampleBuffer)pendingBuffers.remove(0);
					if(buf.getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter.putSample(buf);
					else audioFilter.putSample(buf);
					DSJUtils.dump(6, new StringBuffer("startup ").append(buf.getSampleTime()).toString(), buf.getSample(), 0, 16);		
				} catch(NullPointerException nex) {
					// Stops at the first sample whose filter is still null.
					break;
				}
			}
		}
		
		// Sample numbers count per stream from 0.
		int sampleNumber = (type == 0 ? videoSampleCount++ : audioSampleCount++);
		
		int sampleType;
		if(type == 0) {
			if(videoType.getSubType() != DSJUtils.subTypeFromFCC("FLV1")) {
				if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4")) sampleType = 2;
				else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62")) sampleType = 5;
				else if(videoType.getSubType() == DSJUtils.subTypeFromFCC("AVC1")) sampleType = 5;
				else sampleType = 1;
			} else sampleType = 1;
		} else if(type == 1 && audioType.getSubType() == DSMediaType.AST_AAC) sampleType = 2;
		else sampleType = 1;
		
		// A video tag whose frame type nibble is 1, or any tag when there is no video stream,
		// clears keyframeSeen, which ends the wait in a file SeekTask.
		if((type == 0 && ((data[0]&0xf0)>>4) == 1) || videoType == null) keyframeSeen = false;
		// Only FLV1, FLV4 and VP62 keyframes get flag 1; MP3 audio gets 1 and AAC gets 2;
		// everything else gets 0.
		int flags;
		if(type == 0) {
			if((videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1") || videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4") || videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62")) && ((data[0]&0xf0)>>4) == 1) {
				keyframeSeen = false;
				flags = 1;
			} else flags = 0;
		} else if(type == 1) {
			if(audioType.getSubType() == DSMediaType.AST_MP3) flags = 1;
			else if(audioType.getSubType() == DSMediaType.AST_AAC) flags = 2;
			else flags = 0;
		} else flags = 0;
		
		// Each sample is built over the shared buffer with the tag size and composed time.
		JSampleBuffer sample = new JSampleBuffer(buffer, sampleType, size, time, sampleNumber, -1, flags);
		sample.setMediaType(type == 0 ? videoType : audioType);
		try {
			if(type == 0) lastPutResult = videoFilter.putSample(sample);
			else audioFilter.putSample(sample);
		} catch(NullPointerException nex) {
			pendingBuffers.add(sample);
		} catch(DSJException dsex) {
			if(dsex.getErrorCode() == DSJException.E_NULL) {
				pendingBuffers.add(sample);
			}
		} catch(Exception e) {e.printStackTrace();}
		
		return sample;
	}
	
	/**
	 * Composes the time of the last read tag header the same way as the sample times.
	 */
	private int getMaxTimeLoaded() {
		return (tagExtendedTime<<24) | tagFlags;
	}

	/**
	 * Returns the position of the keyframe before the first one at or after time, minus 4 so
	 * reading starts at its previous-tag-size field. E.g. times {0,2000,4000}, positions
	 * {100,5000,9000} and time 3000 give 4996; a time at or before the first keyframe, or past the
	 * last, gives -1.
	 */
	private int filePositionForTime(int time) {
		int ref = -1;
		for(int i = 0; i < keyframeTimes.length; i++) if(keyframeTimes[i] >= time) {
			try {
				ref = keyframePositions[i-1] - 4; 
			} catch(Exception ex) {} //if below first known keyframe
			break;
		} 
		return ref;
	}
	
	/**
	 * Reads metadataList in name and value pairs and truncates the number, e.g. 320.0 gives 320;
	 * -1 when the name is absent.
	 */
	private int getMetaNumber(String name) {
		for(int i = 0; i < (metadataList.size()-1); i+=2) {
			if(metadataList.get(i).toString().equalsIgnoreCase(name)) return (int)Float.parseFloat(metadataList.get(i+1).toString());
		}
		return -1;
	}

	
	/**
	 * Runs a seek on a timer thread. A file is repositioned in place; a network stream is either
	 * flushed to a keyframe when the target is already loaded ahead, or stopped and reopened at
	 * the keyframe's byte position.
	 */
	final class SeekTask extends TimerTask {
		private int seekTime;
		private SeekTask(int seekTime) {
			this.seekTime = seekTime;
		}
		public final void run() {
		try {
			// Rate 0 pauses the graph while positions change.
			graph.setGraphRate(0);
			sourceTime = -1;
			// The last times become the target, so end markers are timed after it.
			lastVideoTime = lastAudioTime = seekTime;
			
			DSJUtils.logln(3, new StringBuffer("FLV, init seek, current ").append(graph.getTime()).append(" seekTo: ").append(seekTime).append(" keyFrame: ").append(keyframeTimeBefore(seekTime)).append(" max loaded: ").append(getMaxTimeLoaded()).toString());
			
			if(isFile) {
				// The volume is saved and set back after the keyframe arrives.
				float vol = graph.getVolume();
				seekActive = true;
				pollDelay = 1000;
				reportError(153, 17);
				
				seekTo(seekTime);
				seekActive = false;
				keyframeSeen = true;
				// Waits until deliverSample sees the first keyframe after seekTo; polling then
				// speeds up to 20 ms.
				while(keyframeSeen) {
					try {Thread.currentThread().sleep(2);} catch(Exception ex) {}
				}
				pollDelay = 20;
				graph.setVolume(vol);
				return; 
			} else if(seekTime > graph.getTime() && getMaxTimeLoaded() > seekTime) {
				seekActive = true;
				
				int keyFrameTime = keyframeTimeBefore(seekTime);
			
				for(int i = 0; i < filters.length; i++) {
					filters[i].flushBuffers(keyFrameTime, false);
				}
				for(int i = 0; i < filters.length; i++) filters[i].start();
				seekActive = false;
				graph.setGraphRate(1.0f);
				return;
			}
		
			
			// With no keyframe position before the target there is no network seek, and playback
			// just resumes.
			if(filePositionForTime(seekTime) == -1) {
				graph.setGraphRate(1.0f);
				return;
			}
			sendEvent(10);
			// running false ends the reader's loops; a reader that reaches its seekState check
			// clears its buffer and answers with seekState 2.
			seekState = 1;
			running = false;		
			
			// Waits until the reader leaves seekState 1 or about 100 ms pass, then flushes the
			// filters and drops the connection.
			int idx = 0;
			while(seekState == 1 && idx++ < 10) Thread.currentThread().sleep(10);
			DSJUtils.logln(4, new StringBuffer("maxTimeLoaded: ").append(getMaxTimeLoaded()).toString());
			for(int i = 0; i < filters.length; i++) {
				if(filters[i].flushBuffers(i == (filters.length-1)) == 0) filters[i].flush();
			}
			inputStream.close();
			connection.disconnect();
			
			Thread.currentThread().sleep(200);
			
			String startPos;
			if((startPos = String.valueOf(filePositionForTime(seekTime))).equalsIgnoreCase("-1")) return;
			
			DSJUtils.logln(4, new StringBuffer("seek request: ").append(url.toString()).append("?start=").append(startPos).toString());
			
			// The server is asked to start at that byte, e.g. ?start=4996; the new reader searches
			// the reply for an FLV file header before reading tags.
			connection = openConnection(new URL(new StringBuffer().append(url.toString()).append("?start=").append(startPos).toString()));
			connection.setRequestProperty("x-flash-version", "10,0,12,36");
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Connection", "Keep-Alive");
			inputStream = connection.getInputStream();
			try {
				Map hdrs = connection.getHeaderFields();
				for(int i = 0; i < hdrs.size(); i++) {
					DSJUtils.logln(3, connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
				}
			} catch(Exception ex) {}
			
			// These values route the new reader into the header search after a seek; its
			// constructor sets running true again.
			seeking = true;
			seekActive = true;
			seekState = 3;
			(new Thread(new StreamReader(inputStream))).start();
			
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
	}
	}
	
	/**
	 * Reads the stream on its own thread. The first pass finds the file header and handles the
	 * tags in the first 1452-byte buffer; later passes read one tag at a time as a 15-byte block
	 * of previous size plus header, then the body, resyncing when sizes disagree.
	 */
	final class StreamReader extends Thread {
		private InputStream in;
		private byte[] dataBuffer = new byte[1452];
		private int headerStart;
		private byte[] tagHeader;
		private int read;
		private int tagOffset;
		private int tag;
		
		private StreamReader(InputStream in) {
			// The pushback wrapper lets the end-of-stream probe put a read byte back.
			this.in = new PushbackInputStream(in);
			running = true;
		}
		public final void run() {	
			int read = 0;
			
			while(running) {
				try {
					if(nextHeaderStart < 0) {
						if(isFile) read = fileAccess.read(dataBuffer, 0, dataBuffer.length);
						else for(int count = 0; read < dataBuffer.length && count != -1; count = in.read(dataBuffer, read, dataBuffer.length - read), read += count) {}
						
						this.read += read;
						DSJUtils.dump(6, new StringBuffer().append(read).append("\n").toString(), dataBuffer, 0, dataBuffer.length);
						
						nextHeaderStart = parser.getNextHeaderStart(12, dataBuffer, 0, dataBuffer.length);
						if(nextHeaderStart < 0) continue;
						
						byte[] fileHeader = parser.getHeader(12, dataBuffer, nextHeaderStart, dataBuffer.length);
					
						if(verbose) parser.parseInt(12, fileHeader, -1);

						parser.parseInt(12, fileHeader, 0, fileHeader.length, 12001);
						parser.parseInt(12, fileHeader, 0, fileHeader.length, 12002);

						headerStart = nextHeaderStart;
						// Tag data begins right after the file header, with the four-byte previous
						// tag size that must be 0 for the first tag.
						int fileStart = headerStart + fileHeader.length;
						DSJUtils.logln(3, new StringBuffer("fileStart ").append(headerStart).append(" ").append(fileHeader.length).toString());
						
						// In dump mode, all bytes from the header on are written to the dump file
						// until the stream ends, then the source closes itself.
						if(dumping) {
							dumpStream.write(dataBuffer, nextHeaderStart, dataBuffer.length - nextHeaderStart);
							while(read != -1) {
								if(isFile) read = fileAccess.read(dataBuffer, 0, dataBuffer.length);
								else read = in.read(dataBuffer, 0, dataBuffer.length);
								try {
									dumpStream.write(dataBuffer, 0, read);
								} catch(IndexOutOfBoundsException ie) {
									reportError(0, 105);
								}
							}
							dumpStream.close();
							closeSource(true);
							return;
						}
						buffer = new byte[bufferSize];
						// A nonzero first previous size is skipped as out of sync, except after a
						// seek, where fileStart advances one byte at a time up to 33 looking for a
						// zero; if none is found, an error event fires and the source closes.
						if((tag = parser.parseInt(14, dataBuffer, fileStart, fileStart+4, 12020)) != 0) {
							if(!seekActive) {
								DSJUtils.dump(3, "FLVSource, out of sync, invalid tag", dataBuffer, fileStart, fileStart+16);
								continue;
							} else { // brute force search for a zero previous tag size
								boolean corrected = false;
								do {
									fileStart++;
									if(parser.parseInt(14, dataBuffer, fileStart, fileStart+4, 12020) == 0) {
										DSJUtils.logln(new StringBuffer("network seek, corrected filestart: ").append(fileStart).toString());
										corrected = true;
										break;
									}
								} while(fileStart <= 32);
								if(!corrected) {
									fireEvent(new String[] {String.valueOf(getID()), "0", String.valueOf(32), "invalid flv data at filestart after seek"}, 152);
									closeSource(true);
									return;
								}
							}
						}

						tagOffset = fileStart+4;
						tagHeader = parser.getHeader(13, dataBuffer, tagOffset, dataBuffer.length);
						if(tagHeader == null) {
							DSJUtils.logln("FLVSource, out of sync, invalid tag");
							continue;
						}

						tagOffset += tagHeader.length;
						if(verbose) parser.parseInt(13, tagHeader, -1);
							
						readTagHeader(tagHeader);
		
						// Here the first tag fits in the buffer. The loop then handles each
						// further complete tag from the same buffer, and the first one that
						// crosses its end is finished by direct reads into buffer.
						if(tagDataSize <= (dataBuffer.length-tagOffset)) {
							System.arraycopy(dataBuffer, tagOffset, buffer, 0, tagDataSize);
							handleFlvTag(buffer, tagTimestamp, tagDataSize, (tagExtendedTime<<24) | tagFlags);
							tagOffset += tagDataSize;
							bufferFill = 0;
																			
							//write as many tags we can get from first buffer
							while(tagOffset < (dataBuffer.length)) {
								// Fewer than 15 bytes left cannot hold a previous size and header,
								// so they move to the last 15 slots and the gap is read in, e.g.
								// 10 left means 5 bytes are read.
								if(dataBuffer.length - tagOffset < 15) {
									read = 0;
									int left = 15 - (dataBuffer.length - tagOffset);
									DSJUtils.logln(5, new StringBuffer("fragmented tag, missing ").append(left).toString());
									System.arraycopy(dataBuffer, tagOffset, dataBuffer, dataBuffer.length - 15, dataBuffer.length-tagOffset);
									if(isFile) read = fileAccess.read(dataBuffer, dataBuffer.length-left, left);
									else read = in.read(dataBuffer, dataBuffer.length-left, left);
									tagOffset = dataBuffer.length - 15;
									bufferFill += read;
									this.read += read;
								}
								tag = parser.parseInt(14, dataBuffer, tagOffset, tagOffset+4, 12020);						
								tagOffset += 4;
								tagHeader = parser.getHeader(13, dataBuffer, tagOffset, dataBuffer.length);
									
								readTagHeader(tagHeader);
								tagOffset += tagHeader.length;
			
								// A tag that crosses the buffer end ends the first pass; the
								// handleFlvTag call after the loop delivers it.
								if(tagOffset + tagDataSize < dataBuffer.length) {
									System.arraycopy(dataBuffer, tagOffset, buffer, bufferFill, tagDataSize);
									tagOffset += tagDataSize;
									handleFlvTag(buffer, tagTimestamp, tagDataSize, (tagExtendedTime<<24) | tagFlags);
								} else {
									bufferFill = 0;
									System.arraycopy(dataBuffer, tagOffset, buffer, bufferFill, dataBuffer.length-tagOffset);
									bufferFill += (dataBuffer.length - tagOffset);
									int rem = tagDataSize - (dataBuffer.length - tagOffset);
									tagOffset += (dataBuffer.length - tagOffset);
									if(rem > 0) {
										while(bufferFill < tagDataSize) {
											if(isFile) read = fileAccess.read(buffer, bufferFill, tagDataSize-bufferFill);
											else read = in.read(buffer, bufferFill, tagDataSize-bufferFill);
											if(read < 0) break;
											bufferFill += read;
											this.read += read;
										}
									} 
									break;
								}
							}	

							handleFlvTag(buffer, tagTimestamp, tagDataSize, (tagExtendedTime<<24) | tagFlags);

						} else {
							// A first tag larger than the rest of the buffer is copied in part and
							// finished by reads until its size is reached or input ends.
							try {
							System.arraycopy(dataBuffer, tagOffset, buffer, 0, dataBuffer.length - (fileStart + 4 + tagHeader.length));
							bufferFill += (dataBuffer.length - (fileStart + 4 + tagHeader.length));
							while(bufferFill < tagDataSize) {
								if(isFile) read = fileAccess.read(buffer, bufferFill, tagDataSize-bufferFill);
								else read = in.read(buffer, bufferFill, tagDataSize-bufferFill);
								if(read < 0) break;
								bufferFill += read;
								this.read += read;
							}
							handleFlvTag(buffer, tagTimestamp, tagDataSize, (tagExtendedTime<<24) | tagFlags);
							tagOffset += tagDataSize;
							} catch(Exception ex) {ex.printStackTrace();}
						}
						tagOffset = 0;
						if(isFile) fileAccess.seek(this.read);
					}
					
					filePosition = this.read;
					
					// seekState 1 from a network seek ends this reader after clearing its buffer;
					// seekState 2 tells SeekTask it stopped.
					if(seekState == 1) {
						read = 0;
						for(int i = 0; i < dataBuffer.length; i++) dataBuffer[i]=0;
						seekState = 2;
						return;
					} else if(seekActive && seekState > 2) {
						int headerPos;
						// After a network seek, slides a 4-byte window one byte at a time until
						// the FLV file header is found, then reads headerPos + 9 bytes past it and
						// the next 15 bytes, expecting a tag header at offset 4.
						if((headerPos = parser.getNextHeaderStart(12, dataBuffer, 0, 4)) == -1) {
							for(int i=0; i < 3;i++) dataBuffer[i] = dataBuffer[i+1];
							dataBuffer[3] = (byte)in.read();
							continue;
						} else {
							read = in.read(dataBuffer, 0, headerPos+9);
							filePosition += read;
							read = in.read(dataBuffer, 0, 15);
							filePosition += read;
							tagHeader = parser.getHeader(13, dataBuffer, 4, 15);
							// When the header is not at offset 4, findTagStart locates a tag type
							// byte: a start past 4 reads the missing bytes, and an earlier one
							// shifts the block right and zero-fills, e.g. start 2 shifts by 2.
							if(tagHeader == null) {
								int tagStart;
								if((tagStart = findTagStart(dataBuffer, 1, 15)) < 0) {
									throw new DSJException("invalid flv tag after seek", DSJException.E_INVALID_DATA);
								} else { 
									if(tagStart > 4) {
										in.read(dataBuffer, 15, tagStart-4);
									} else {
										for(int l = 15; l > 4-tagStart; l--) dataBuffer[l] = dataBuffer[l-(4-tagStart)];
										for(int l = 0; l < (4-tagStart); l++) dataBuffer[l] = 0;
									}
									tagHeader = parser.getHeader(13, dataBuffer, tagStart > 4 ? tagStart : 4, 15);
								}
							}
							// With a header parsed, seeking makes the tag loop read only this
							// tag's body next, and seekState 0 resumes normal reading.
							if(tagHeader != null) {
								readTagHeader(tagHeader);
								seeking = true;
								seekActive = false;
								seekState = 0;
							}
						}
					} else if(seekState == 2) {
						try {
							Thread.currentThread().sleep(5);
						} catch(Exception ex) {}
						continue;
					}
					
					// Each pass reads one tag. A network reader leaves at end of input, while a
					// file reader keeps polling past its end so that a growing file is followed.
					while(tagHeader != null && (read != -1 || isFile) && running) {
						if(isFile && seekActive) {
							DSJUtils.logln(3, "seek, wait");
							try {Thread.currentThread().sleep(5);} catch(Exception ex){}
							continue;
						}
						
						int sampleOffset = 0;
						if(!seeking) {	
							if(isFile) filePosition += fileAccess.read(dataBuffer, 0, 15);
							else {
								bufferFill = 0;
								while(bufferFill < 15 && read != -1 && !seekActive && seekState != 1) {
									try {
										read = in.read(dataBuffer, bufferFill, 15-bufferFill);
										bufferFill += read;
										filePosition += read;										
									} catch(Exception ex) {
										break;
									}
								}
							}
							tag = parser.parseInt(14, dataBuffer, 0, 4, 12020);
							
							// The previous size must equal the last body size plus 11, e.g. 500
							// expects 511. On a mismatch with no tag type at index 4, offsets 1 to
							// 10 are searched for that value as int or short and the block is
							// shifted to match; during a seek the loop is left instead.
							if(tagDataSize > 0 && tag != tagDataSize + 11) { // check for wrong sync
								if(findTagStart(dataBuffer, 1, 15) != 4) {
									if(seekActive || seekState > 0) break;
									DSJUtils.dump(4, new StringBuffer("FLV alert: wrong size at ").append(filePosition).append(" ").append(tag).toString(), dataBuffer, 0, 15);
									int pos = 0;
									boolean intMatch = false;
									boolean shortMatch = false;
									while(pos++ < 11 && !seekActive && seekState != 1) {
										if(DSJUtils.readInt(dataBuffer, pos) == tagDataSize + 11) {
											DSJUtils.logln(4, new StringBuffer("int match at ").append(pos).toString());
											intMatch = true;
											break;
										} else if(DSJUtils.readShort(dataBuffer, pos) == tagDataSize + 11) {
											DSJUtils.logln(4, new StringBuffer("short match at ").append(pos).toString());
											shortMatch = true;
											break;
										}
										DSJUtils.logln(4, new StringBuffer("   ").append(DSJUtils.readInt(dataBuffer, pos)).append(" exp.:").append(tagDataSize).toString());
									}
									if(pos < 11)  {//match found
										if(intMatch) {
											for(int k = 0; k < (15-pos); k++) dataBuffer[k] = dataBuffer[k+pos];
											int refill = 0;
											while(refill++ < pos && dataBuffer[15-pos] != -1 && !seekActive && seekState != 1) {
												if(!isFile) dataBuffer[15-pos] = (byte)in.read();
												else fileAccess.read(dataBuffer, 15-pos, 1);
											} 
										} else if(shortMatch) {
											int k = 14; 
											int c = 0;
											while(k > pos) {
												if(c < pos) buffer[c] = dataBuffer[k];
												dataBuffer[k] = dataBuffer[k-1];
												k--;
												c++;
											}
											for(k = 0; k < pos; k++) dataBuffer[k] = 0;
											sampleOffset = pos;
										}
									}
								}
							}
							// If no valid header is found, up to 10 one-byte shifts are tried,
							// each looking for the expected previous size with findHeader.
							tagHeader = parser.getHeader(13, dataBuffer, 4, 15);
							if(tagHeader == null) {
								int tries = 0;
								while(tries++ < 10 && tagHeader == null && dataBuffer[14] != -1 && !seekActive && seekState != 1) {
									tagHeader = findHeader(dataBuffer, tagDataSize+11, 16);
									for(int b = 0; b < 14; b++) dataBuffer[b] = dataBuffer[b+1];
									if(!isFile) dataBuffer[14] = (byte)in.read();
									else fileAccess.read(dataBuffer, 14, 1);
									if(verbose) parser.parseInt(13, dataBuffer, -1);
								}
							}
							
							readTagHeader(tagHeader);							
						}
						
						// The body is read after the header, starting at sampleOffset when a short
						// match has already moved bytes into buffer.
						seeking = false;
						if(!isFile) {
							bufferFill = sampleOffset;
							while(bufferFill < tagDataSize && read != -1 && !seekActive && seekState <= 0) {
								try {
									read = in.read(buffer, bufferFill, tagDataSize-bufferFill);
									bufferFill += read;
									filePosition += read;
								} catch(Exception ex) {
									break;
								}
							}
						} else filePosition += fileAccess.read(buffer, sampleOffset, tagDataSize-sampleOffset);		
								
						handleFlvTag(buffer, tagTimestamp, tagDataSize, (tagExtendedTime<<24) | tagFlags);
											
						// At end of file, each filter gets a single one-byte sample with flag 128,
						// timed 10 ms after its last time, and event -1 is sent; eofSent resets
						// once the file has grown.
						if(isFile) {
							try {
								Thread.currentThread().sleep(5);
							} catch(Exception ex) {}
							if(fileAccess.getFilePointer() >= fileAccess.length()) {
								if(!eofSent) {
									for(int i = 0; i < filters.length; i++) {
										if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) filters[i].putSample(new JSampleBuffer(new byte[1], -1,-1, lastVideoTime+10, videoSampleCount+1, -1, 128));
										else filters[i].putSample(new JSampleBuffer(new byte[1], -1,-1, lastAudioTime+10,  audioSampleCount+1, -1, 128));
									}
									sendEvent(-1);
									eofSent = true;
								}
								try {
									Thread.currentThread().sleep(5);
								} catch(Exception ex) {}
								continue;
							} else eofSent = false;
						} else if(!seekActive && in.available() == 0) {
							// A network stream counts as ended only when a one-byte read returns
							// -1 after up to 100 waits of 10 ms for data; a byte that was read is
							// pushed back.
							int tries = 0;
							while(in.available() == 0 && tries++ < 100) try {Thread.currentThread().sleep(10);
							} catch(Exception ex) {}
							int probe;
							if((probe = in.read()) < 0) {
								if(!eofSent) {
									for(int i = 0; i < filters.length; i++) {
										if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) filters[i].putSample(new JSampleBuffer(new byte[1], -1,-1, lastVideoTime+10, videoSampleCount+1, -1, 128));
										else filters[i].putSample(new JSampleBuffer(new byte[1], -1,-1, lastAudioTime+10,  audioSampleCount+1, -1, 128));
									}
									sendEvent(-1);
									eofSent = true;
								}
							} else {
								eofSent = false;
								((PushbackInputStream)in).unread(probe);
							}
						}
						
						// With both types known but the graph not built, reading slows to one tag
						// per 100 ms.
						if(videoType != null && audioType != null && !graphBuilt) {
							try {Thread.currentThread().sleep(100); } catch(Exception ex) {}
							continue;
						}
						
						// Waits 2 ms per tag, or 17 ms for a file and 14 ms for a network stream
						// when the last video put returned 200 or more.
						try {
							Thread.currentThread().sleep(2+(lastPutResult < 200 ? 0 : (isFile ? 15 : 12)));
						} catch(Exception ex) {}
						
					}
				} catch(IOException ioex) {
					if(!closed) DSJUtils.logln(1, ioex.toString());
				} catch(Exception ex) {ex.printStackTrace(); if(running) DSJUtils.logln(1, ex.toString());}
				if(isFile) {
					try {Thread.currentThread().sleep(20); } catch(Exception ex) {}					
				}
				seekState = 0;
			}
		}
	}
	
	// looks for an 11 byte tag header preceded by the expected previous tag size
	static byte[] findHeader(byte[] dataBuffer, int size, int length) {
		// Tries offsets 0 to 15 for a four-byte value equal to size and returns the 11 bytes after
		// it as a tag header, or null.
		for(int i = 0; i < 16; i++) {
			if(DSJUtils.readInt(dataBuffer, i) == size) {
				byte[] header = new byte[11];
				System.arraycopy(dataBuffer, i+4, header, 0, 11);
				return header;
			}
		}
		return null;
	}
		
	/**
	 * A null header leaves the previous values in place. Field 12010 is stored in tagTimestamp and
	 * later passed to handleFlvTag as the tag type.
	 */
	void readTagHeader(byte[] header) {
		if(header != null) {		
			if(seekActive) parser.parseInt(13, header, -1);
			tagDataSize = parser.parseInt(13, header, 12011);
			tagTimestamp = parser.parseInt(13, header, 12010);
			tagFlags = parser.parseInt(13, header, 12012);
			tagExtendedTime = parser.parseInt(13, header, 12013);
		}
	}	
		
	/**
	 * Returns the time of the keyframe before the first one at or after seekTime, or that first
	 * one when it is index 0, and seekTime itself when none qualifies; e.g. times {0,2000,4000}
	 * and 3000 give 2000.
	 */
	private int keyframeTimeBefore(int seekTime) {
		int keyFrameTime = seekTime;
		for(int i = 0; i < keyframeTimes.length; i++) if(keyframeTimes[i] >= seekTime) {
			if(i > 0) keyFrameTime = keyframeTimes[i-1];
			else keyFrameTime = keyframeTimes[i];
			break;
		}
		return keyFrameTime;
	}
	
	/**
	 * Repositions a file read: flushes the filters to seekTime, moves the file pointer to a
	 * keyframe tag, re-aligns on a tag header if needed and delivers that first tag itself.
	 */
	void seekTo(int seekTime) {		
		int maxLoaded = 0;

		for(int i = 0; i < filters.length; i++) {
			int maxStored = filters[i].flushBuffers(seekTime, i == (filters.length-1));
			maxLoaded = Math.max(maxLoaded, filters[i].getMaxBufferedTime());
			// Filters for which flushBuffers returns 0 also get flush().
			if(maxStored == 0) filters[i].flush();
		}
		
		// Seeks to the keyframe before the first one at or after seekTime, minus 4. If that first
		// one is index 0, index -1 throws and is ignored, so the next qualifying keyframe decides,
		// e.g. times {0,2000} and seekTime 0 seek to positions[0] - 4; with none qualifying, the
		// pointer stays.
		for(int i = 0; i < keyframeTimes.length; i++) if(keyframeTimes[i] >= seekTime) {
			try {
				fileAccess.seek(keyframePositions[i-1] - 4);
				DSJUtils.logln(4, new StringBuffer("start position: ").append(keyframePositions[i-1]).toString());
				break;
			} catch(Exception ex) {} //if below first known keyframe
		} 
		
		try {
			filePosition = (int)fileAccess.getFilePointer();
			fileAccess.read(buffer, 0, 15);
			byte[] arr = parser.getHeader(13, buffer, 4, 15);
			// Same realignment as after a network seek; when the block is shifted, the file
			// pointer moves back by the shift so the body read starts right after the header.
			if(arr == null) { //misaligned position, look for tag start, adjust pointer to current read
				int tagStart;
				if((tagStart = findTagStart(buffer, 1, 15)) < 0) {
					throw new DSJException("invalid flv tag after seek", DSJException.E_INVALID_DATA);
				} else { 
					if(tagStart > 4) fileAccess.read(buffer, 15, tagStart-4);
					else {
						for(int l = 15; l > 4-tagStart; l--) buffer[l] = buffer[l-(4-tagStart)];
						for(int l = 0; l < (4-tagStart); l++) buffer[l] = 0;
						fileAccess.seek(fileAccess.getFilePointer() - (4-tagStart));
					}
					arr = parser.getHeader(13, buffer, tagStart > 4 ? tagStart : 4, 15);
					if(arr == null) return;
				}
			}
			
			tagDataSize = parser.parseInt(13, arr, 12011);
			int packetType = parser.parseInt(13, arr, 12010);
			int tagFlags = parser.parseInt(13, arr, 12012);
			int tagExtendedTime = parser.parseInt(13, arr, 12013);
		
			// The tag body is read straight into buffer and handed to handleFlvTag with its type
			// and composed time.
			fileAccess.read(buffer, 0, tagDataSize);
			handleFlvTag(buffer, packetType, tagDataSize, (tagExtendedTime<<24) | tagFlags);
								
		} catch(Exception ex) {ex.printStackTrace();}
	}
}
