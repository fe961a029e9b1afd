/*
 * Plays a stream from an RTMP server. The constructor parses the url, opens the socket and starts
 * a reader thread. That thread performs the handshake and sends the connect, getStreamLength,
 * createStream and play commands, moved along by `connectState` and `connectStage` as replies are
 * parsed. It then reassembles incoming chunks per channel into audio, video or control buffers.
 * Parsed AMF metadata and the first media packets define the audio and video media types, which
 * create source filters in the graph that `createGraph` is polling for. Finished samples wait in
 * `pendingSamples` until the graph is active and are then fed to those filters.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.rtmp.RTMPMessage;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.TimerTask;
import java.util.Vector;

/**
 *
 * This is a CompressedSource class for FMS web streaming.
 *
 */


public class RTMPSource extends NetworkSource {
	
	// fields that readHeaderField can return
	private static final int		AMF_LENGTH = 0;
	private static final int		AMF_NUMBER = 1;
	private static final int		TIME_STAMP = 2;
	private static final int		DATA_LENGTH = 3;
	private static final int		DATA_TYPE = 4;
	private static final int		DESTINATION = 5;
	
	// slots of chunkState per channel
	private static final int		MSG_TYPE = 0;
	/**
	 * Total byte count expected for the channel's current message; for non-media messages
	 * `readChunk` adds the header size so that it also covers the header copied into `msgBuf`.
	 */
	private static final int		MSG_LENGTH = 1;
	/**
	 * Bytes of the current message stored so far; reset to 0 by every 8- or 12-byte header and
	 * after each completed message.
	 */
	private static final int		BYTES_ADDED = 2;
	private static final int		SRC_TIMESTAMP = 3;
	/**
	 * Body length as announced by the last header longer than one byte, taken before any header
	 * size is added; one-byte headers on control channels and `handleMetadata` reuse it.
	 */
	private static final int		MSG_LENGTH_INIT = 4;
	
	// rtmp message types
	private static final int		RTMP_CHUNK = 1;
	private static final int		RTMP_PING = 4;
	private static final int		RTMP_SERVER_BANDWIDTH = 5;
	private static final int		RTMP_CLIENT_BANDWIDTH = 6;
	private static final int		RTMP_REFERENCE = 7;
	private static final int		RTMP_AUDIO = 8;
	private static final int		RTMP_VIDEO = 9;
	private static final int		RTMP_META = 18;
	private static final int		RTMP_INVOKE = 20;
	
	/**
	 * Loop flag of the reader thread; `closeSource`, a negative connect state and any exception in
	 * the loop clear it.
	 */
	private boolean 				running;
	private boolean					audioReady;
	private boolean					videoReady;
	private boolean					bufferFlushed;
	/**
	 * Becomes false for live streams and after play completion or stop; while false, seeks only
	 * send event 11.
	 */
	private boolean					playable = true;
	/**
	 * Set from the stream name or from metadata codec ids; selects the mp4 timestamp rules,
	 * payload offsets and startup checks used throughout `readChunk`.
	 */
	private boolean					mp4;
	private boolean					mp3Audio;
	private boolean					aacConfigured;
	private boolean					formatBlockSet;
	private boolean					videoStartPending;
	private boolean					liveStream;
	private boolean					frameRateSet;
	private boolean					preBuffered;
	private boolean 				fmsSeen;
	
	/**
	 * Static, so a live stream calling `setMinBufferTime(0)` changes the value for every instance.
	 */
	private static int				minBufferTime = 5000;
	
	private int						videoFrameCount;

	private byte[] 					audioBuf = new byte[8192];	
	private byte[] 					videoBuf = new byte[65536];
	private byte[] 					msgBuf = new byte[1024];
	
	/**
	 * One row per chunk channel; 64 rows because the channel id is the low six bits of a chunk's
	 * first byte. The columns are the `MSG_TYPE` to `MSG_LENGTH_INIT` slots.
	 */
	private int[][]					chunkState = new int[64][5];
	/**
	 * Row 0 holds the last eight video timestamp deltas and row 1 the last eight audio deltas;
	 * `updateAverage` turns them into `videoAvg` and `audioAvg`.
	 */
	private int[][]					avgWindow = new int[2][8];
	/**
	 * Indexed by the top two bits of a chunk's first byte, e.g. 0x43 gives index 1 and an 8-byte
	 * header.
	 */
	private int[]					headerSizes = new int[] { 12, 8, 4, 1 };
	/**
	 * Sliding window of the last eight stream bytes, used only while scanning for a media header
	 * after a failed read.
	 */
	private int[]					rawHeader = new int[8];
	private byte[]					headerBuf = new byte[12];
	
	private InputStream				inputStream;
	private OutputStream			outputStream; 

	/**
	 * Messages queued by `sendRTMP`; the reader loop sends at most one per pass, so they go out in
	 * queue order.
	 */
	private Vector					pendingRtmp;

	private DSMediaType				audioType;
	private DSMediaType				videoType;
	private CompressedJavaSource 	audioFilter;
	private CompressedJavaSource	videoFilter;

	private JSampleBuffer			videoHeaderSample;
	private JSampleBuffer			emptyAudioSample;
	
	private BitstreamParser			bitstreamParser;
	
	/**
	 * Samples built before the graph is active; `flushPending` hands them to the filters once, and
	 * codec header samples are inserted at the front.
	 */
	private Vector					pendingSamples = new Vector();
	
	private String 					app = "vod";
	private String					streamName;
	private String					url;

	/**
	 * Maximum body bytes per incoming chunk; a chunk size message replaces it when the new value
	 * lies between 1 and 9999.
	 */
	private int						chunkSize = 128;
	private int						headerLength;
	private int						metaChannel;
	private int						objLength;
	private int						dataType;
	private int						headerSize;
	private int						chunkChannel;

	private int						clientBandwidth;
	private int						serverBandwidth;
	
	private int						bytesRead;
	private int						lastTimestamp;
	private int						lastMessageType;
	/**
	 * Multiplier of the 614400-byte acknowledgement threshold; `sendAck` increments it after every
	 * acknowledgement.
	 */
	private int						ackIndex = 1;
	private int						audioDataRate;
	private int						videoCodecId = -1;
	private int						audioCodecId = -1;
	private int						audioPreSum;
	private int						audioPreCount;
	private int						lastAudioTime;
	private int						videoJump;
	/**
	 * Tracks which command reply is awaited: 3 after getStreamLength, 4 once the length is known
	 * or the method is missing, 5 after createStream, 6 when the stream id is read, 7 after play.
	 */
	private int						connectStage;
	private int						audioHeaderChannel;
	private int						videoHeaderChannel;
	private int						lastVideoTs;

	private int						lastAudioTs;
	private int						audioFrameTime;
	private int 					videoAvg = 40;
	private int 					audioAvg = 30;
	/**
	 * Extra 100 ms sleeps that `createGraph` takes before its next check; `readChunk` sets 20 or
	 * 40 when it discovers a channel from media data, giving the other channel time to appear.
	 */
	private int 					pendingSleeps;
	
	private int						frameRateSum;
	private float					frameRate;
	private long					streamId;
	private long					transactionId;
	private long					lastSampleMillis;
	
	/**
	 * Chosen in `handleMetadataFields` when the presetname metadata value matches; bytes at
	 * indexes 1 and 3 of the chosen array are overwritten from avcprofile and avclevel.
	 */
	private byte[]					avc1500Config = new byte[] {
		(byte)0x01, (byte)0x42, (byte)0x00, (byte)0x1E,
		(byte)0xFF, (byte)0xE1, (byte)0x00, (byte)0x24,
		(byte)0x67, (byte)0x42, (byte)0x80, (byte)0x1E,
		(byte)0x96, (byte)0x56, (byte)0x05, (byte)0x01,
		(byte)0x7F, (byte)0xCB, (byte)0x80, (byte)0xA8,
		(byte)0x40, (byte)0x00, (byte)0x00, (byte)0xFA,
		(byte)0x40, (byte)0x00, (byte)0x2E, (byte)0xE0,
		(byte)0x38, (byte)0x18, (byte)0x00, (byte)0x19,
		(byte)0xF0, (byte)0x80, (byte)0x00, (byte)0x49,
		(byte)0x3E, (byte)0x3F, (byte)0x18, (byte)0xE0,
		(byte)0xED, (byte)0x0A, (byte)0x15, (byte)0x70,
		(byte)0x00, (byte)0x04, (byte)0x68, (byte)0xCA,
		(byte)0x43, (byte)0x52 };

	private byte[]					avc800Config = new byte[] {
		(byte)0x01, (byte)0x42, (byte)0x00, (byte)0x1E,
		(byte)0xFF, (byte)0xE1, (byte)0x00, (byte)0x24,
		(byte)0x67, (byte)0x42, (byte)0x80, (byte)0x1E,
		(byte)0x96, (byte)0x56, (byte)0x05, (byte)0x01,
		(byte)0x7F, (byte)0xCB, (byte)0x80, (byte)0xA8,
		(byte)0x40, (byte)0x00, (byte)0x00, (byte)0xFA,
		(byte)0x40, (byte)0x00, (byte)0x2E, (byte)0xE0,
		(byte)0x38, (byte)0x18, (byte)0x00, (byte)0x3D,
		(byte)0x09, (byte)0x00, (byte)0x01, (byte)0x24,
		(byte)0xF8, (byte)0xFC, (byte)0x63, (byte)0x83,
		(byte)0xB4, (byte)0x28, (byte)0x55, (byte)0xC0,
		(byte)0x00, (byte)0x04, (byte)0x68, (byte)0xCA,
		(byte)0x43, (byte)0x52 };

	private byte[]					avc300Config = new byte[] {
		(byte)0x01, (byte)0x42, (byte)0x00, (byte)0x14,
		(byte)0xFF, (byte)0xE1, (byte)0x00, (byte)0x22,
		(byte)0x67, (byte)0x42, (byte)0x80, (byte)0x14,
		(byte)0x96, (byte)0x54, (byte)0x0A, (byte)0x0A,
		(byte)0xD8, (byte)0x0A, (byte)0x84, (byte)0x00,
		(byte)0x00, (byte)0x0F, (byte)0xA4, (byte)0x00,
		(byte)0x02, (byte)0xEE, (byte)0x03, (byte)0x81,
		(byte)0x00, (byte)0x06, (byte)0x1A, (byte)0x80,
		(byte)0x00, (byte)0x49, (byte)0x3E, (byte)0x3F,
		(byte)0x18, (byte)0xE0, (byte)0xED, (byte)0x09,
		(byte)0x13, (byte)0x50, (byte)0x00, (byte)0x04,
		(byte)0x68, (byte)0xCE, (byte)0x35, (byte)0x20 };

	/**
	 * Set when reading a chunk body throws; for non-mp4 streams the next `readChunk` calls scan
	 * byte by byte for a media header instead of parsing.
	 */
	private boolean					readFailed;	
	/**
	 * Set by `SeekTask` and cleared by NetStream.Play.Start or NetStream.Seek.Notify; while set,
	 * NetStream.Play.Complete does not end the stream.
	 */
	private boolean					seeking;
	/**
	 * `connectState` is 1 after connect is sent and 2 after NetConnection.Connect.Success, and the
	 * reader loop raises it further. It is set to 7 on NetStream.Play.Start, and only above 6 are
	 * acknowledgements sent. A negative value stops the reader.
	 */
	private int						audioTime, videoTime, connectState, elapsedTime, filterCount;
	private String					errorMessage = "";

	// -------------- constructors / factories

	/**
	 * Not supported, always throws a DSJException.
	 */
	public RTMPSource(String url, int inport, String resource, String app, PropertyChangeListener pcl) throws Exception {
		
		throw new DSJException("RTMP: invalid url / resource", DSJException.E_INVALID_ARG);
	}
	
	
	/**
	 * Creates a new RTMPSource and starts connecting to the server.
	 *
	 * @param 	url					rtmp url of the server application
	 * @param 	streamName			name of the stream to play
	 * @param	pcl					Property change listener to receive events 
	 * 
	 * @throws 	IOException
	 */
	public RTMPSource(String url, String streamName, int queueSize, PropertyChangeListener pcl) throws Exception  {
		
		super();
		
		if(url == null || streamName == null) throw new DSJException("RTMP: invalid url / resource", DSJException.E_INVALID_ARG);
		
		// `indexOf > 0` requires the extension after the first character, so a name that starts
		// with ".mp4" is not treated as mp4.
		if(streamName.toLowerCase().indexOf(".mp4") > 0 ||
			streamName.toLowerCase().indexOf(".m4v") > 0 || 
			streamName.toLowerCase().indexOf(".mov") > 0){

			BitstreamParser.createForType(BitstreamParser.AVC);
			mp4 = true;

		}
		
		// A name without any of the five known extensions counts as live, e.g. "cam1" is live and
		// "cam1.flv" is not.
		liveStream = 	streamName.toLowerCase().indexOf(".flv") < 0 && 
						streamName.toLowerCase().indexOf(".mp3")< 0 && 
						streamName.toLowerCase().indexOf(".mp4") < 0 &&
						streamName.toLowerCase().indexOf(".m4v") < 0 && 
						streamName.toLowerCase().indexOf(".mov") < 0;
		
		// Live streams get a zero minimum buffer (static, see `minBufferTime`) and refuse seeks;
		// `flushPending` later also drops queued samples for them.
		if(liveStream){
			setMinBufferTime(0);
			playable = false;
		}

		sourceType = RTMP;
		this.url = url;
		path = this.url;
		this.pcl = pcl;
		// Fills both averaging windows with the defaults, so the first averages stay at 40 ms for
		// video and 30 ms for audio until real deltas arrive.
		for(int i = 0; i < avgWindow[0].length; i++){
		
			avgWindow[0][i] = videoAvg;
			avgWindow[1][i] = audioAvg;			
		}
		int appStart;
		
		if(url.indexOf(":", url.indexOf("://") + 3) > 0){
			
			appStart = url.indexOf("/", url.lastIndexOf(":")) + 1;			
		} else {
			
			appStart = url.indexOf("/", url.indexOf("://") + 3) + 1;
		}

		// `streamName` was rejected above when null, so the else branch runs and `app` is the
		// whole remainder of the url after `appStart`.
		if(streamName == null) {
			
			this.app = url.substring(appStart, url.lastIndexOf("/"));
		} else {
			
			this.app = url.substring(appStart, url.length());
		}
		
		if (streamName == null){

			this.streamName = url.substring(url.lastIndexOf("/") + 1);
		} else {

			this.streamName = streamName;
		}

		// The server expects mp4 names with an "mp4:" prefix; the prefix is added only when not
		// already present.
		if(mp4 && this.streamName.indexOf("mp4:") < 0)
			this.streamName = "mp4:" + this.streamName;
		
		String port = getPathElement(url, 2, "1935");
		int inport = Integer.parseInt(port);
		sendEvent(1);
		
		socket = new Socket(InetAddress.getByName(getPathElement(url, 1, "127.0.0.1")), inport);
		socket.setReceiveBufferSize(16384);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();

		// Everything after the socket opens runs on this thread, so the constructor returns before
		// the connection is set up and `createGraph` has to poll for the channels.
		streamReader = new ReaderThread();
		streamReader.start();
	}
	
	
	/**
	 * Sets minimum buffer time for FMS sources. 
	 * 
	 */
	public static void setMinBufferTime(int ms){
		
		minBufferTime = ms;
	}
	
	/**
	 * Retrieves minimum buffer time for FMS sources. 
	 * 
	 */	
	public int getMinBufferTime(){
		
		return minBufferTime;
	}

	/**
	 * Writes the packet whole; any exception is caught and dropped, so callers get no failure
	 * signal.
	 */
	private void sendPacket(byte[] b){
		
		try{
			outputStream.write(b);
			if((b[0] >> 6) <= 4)
				lastMessageType = b[7];
			DSJUtils.dump(5, "sent rtmp (type: " + lastMessageType + ") ", b, 0, b.length);
		}catch(Exception e){}
	}
	
	
	// reports the number of bytes read to the server every 614400 bytes
	private void sendAck(int tm){
		
		// Acknowledges once per 614400 bytes, and only after play has started. Example: `ackIndex`
		// 1 and 614401 bytes read send a 4-byte big-endian count on channel 2 and raise the next
		// threshold to 1228800.
		if(connectState > 6 && tm > ackIndex * 614400){
			
			ackIndex ++;
			int diff = tm - lastTimestamp;
			byte[] ba = new byte[4];
			putInt(tm, ba, 0);
			sendPacket(buildChunk(8, 2, 4, 3, (int)transactionId, ba));
			lastTimestamp = tm;
		}
	}


	/**
	 * Shuts down this source. 
	 */
	public void closeSource(boolean close){
		
		// The `closed` flag makes repeated calls do nothing; each step afterwards sits in one try
		// block, so an exception skips all the steps that follow it.
		if(closed) return;
		closed = true;
		
		try{

			// Body is the AMF string "close" (8 bytes), a 0x00 number marker and `transactionId`
			// written low byte first, sent on channel 3 to the message stream `streamId`.
			byte[] b = new byte[amfStringLength("close") + 9];
			int i = putAmfString("close", true, b, 0);
			b[i++] = 0x00;
			for(int j = 0; j < 8; j++) b[i++] = (byte)(transactionId >> j * 8);
			sendPacket(buildChunk(12, 3, b.length, RTMP_INVOKE, (int)streamId, b));
			outputStream.flush();
			socket.shutdownInput();
			socket.shutdownOutput();
			running = false;

			for(int j = 0; j < filters.length; j++)
				filters[j].shutDown(true);
			socket.close();

			if(timer != null) timer.cancel();
			DSJUtils.logln(2, "RTMPSource - closed");
		} catch (Exception e) {}
	}
	
	
	/**
	 * Returns the later of the audio and video stream times.
	 */	
	public int getSourceTime(){
		
		return Math.max(videoTime, audioTime);
	}


	/**
	 * Seeks the stream, scheduled one second ahead.
	 */	
	public void setSourceTime(int ms) {
		
		// A new request cancels any seek still scheduled, so only the latest position is sought.
		if(timerTask != null){
			
			timerTask.cancel();
			timerTask = null;
		}
		
		// Non-playable sources (live, or already completed) only report event 11.
		if(!playable){
			
			sendEvent(11);
			return;
		}
		
		timerTask = new SeekTask(ms);
		
		try{
			
			scheduleTask(timerTask, 1000, -1);
		}catch(Exception e){}
	}


	/**
	 * Pauses (rate 0) or resumes the stream.
	 */	
	public void setSourceRate(float rate) {
				
		// Acts only when buffered and when the requested state differs from the current pause
		// state; e.g. rate 0 while paused returns at once.
		if(!getBuffered() || sourcePaused == (rate == 0.0f)) return;
		
		try{
			
			// Size is the string, two 9-byte numbers, one null byte and a 2-byte boolean (marker
			// 1, then 1 for pause or 0 for resume).
			byte[] b = new byte[amfStringLength("pause") + 18 + 1 + 2];
			int i = putAmfString("pause", true, b, 0);
			i = putAmfNull(b, putAmfNumber(transactionId, b, i));
			b[i++] = 1;
			b[i++] = (byte)(rate == 0.0f ? 1 : 0);
			putAmfNumber(Double.doubleToLongBits(getSourceTime()), b, i);
			outputStream.write(buildChunk(8, 3, b.length, RTMP_INVOKE, (int)streamId, b));
			// Resuming wakes the reader thread, which waits while paused and the graph is active;
			// pausing schedules the resume task one second ahead.
			if(rate != 0.0f){
				
				sourcePaused = false;
				try {
					
					streamReader.signal(rate);
				} catch(Exception e) {e.printStackTrace();}
			} else {
				
				scheduleTask(new Source.ResumeTask(), 1000, -1);
			}
			sourcePaused = rate == 0.0f;
			
		} catch(Exception e) {e.printStackTrace();}
	}


	/**
	 * Creates the filter graph and waits until the channels of the stream have been set up.
	 *
	 * @param	flags				graph flags, 0x200 is added
	 *
	 * @return the graph
	 */
	public DSGraph createGraph(int flags) {
		
		// Adds flag 0x200 to the caller's flags before the graph is created; `createSourceFilter`,
		// called from the reader thread, waits for this field.
		graph = DSGraph.createFilterGraph(flags | 0x200, pcl);

		// Waits until at least one channel is known and a filter exists for each; the loop ends
		// early when a server error message arrives or `elapsedTime` passes TIMEOUT.
		while(numChannels <= 0 || filterCount < numChannels){

			try {
				
				// These extra sleeps are not added to `elapsedTime`, so `pendingSleeps` of 40
				// extends the wait by four seconds beyond TIMEOUT.
				if(pendingSleeps > 0) 
					while(pendingSleeps-- > 0) try{ Thread.currentThread().sleep(100); } catch (InterruptedException e){}
				Thread.currentThread().sleep(100);
				elapsedTime += 100;
				
				// A server error forces the timeout branch, so `createGraph` stops waiting at
				// once.
				if(errorMessage.length() > 0) elapsedTime = TIMEOUT+1;
				if(elapsedTime <= TIMEOUT) continue;
			} catch(Exception e) { continue; }

			break;
		}

		// No channel means nothing usable arrived; the source is closed and the server's
		// description is reported when one was recorded.
		if(numChannels <= 0){
			
			try{ closeSource(true);}catch (Exception e) {}
			graph.dispose();
			if(errorMessage.length() > 0) throw new DSJException("RTMPSource: " + errorMessage, DSJException.E_UNKNOWN);
			throw new DSJException("RTMPSource could not resolve stream", DSJException.E_UNKNOWN);
		}
		
		graph.setupComplete();
		return graph;
	}
	
	
	/**
	 * Inserts a compressed source filter for the given media type into the graph.
	 *
	 * @param	port					not used
	 * @param	dsMediaType				media type of the channel
	 *
	 * @return							the inserted CompressedJavaSource
	 */
	public CompressedJavaSource createSourceFilter(int port, DSMediaType dsMediaType){
		
		// Waits up to 2 s for `createGraph` to create the graph; if it still has none, a graph
		// with flags 0 and no listener is made here.
		long l = System.currentTimeMillis();
		while(graph == null && System.currentTimeMillis()-l < 2000) 
			try{ Thread.currentThread().sleep(100);}catch (Exception e) {}
		if(graph == null) graph = DSGraph.createFilterGraph(0, null);
		
		DSJUtils.logln(3, "creating source filter for: " + dsMediaType.toString());
		CompressedJavaSource cjs = graph.insertCompressedSourceFilter(2, dsMediaType, this);
		// `createGraph` polls this counter; `buildAudioFilter` and `buildVideoFilter` also use
		// `filterCount - 1` as the slot for the new filter.
		filterCount++;
		
		return cjs;
	}
	
	/**
	 * Copies the bytes into a new array and queues them; the reader loop sends queued messages, so
	 * nothing is written on the caller's thread.
	 */
	public void sendRTMP(byte[] msg, int offset, int length) throws IOException {

		if(pendingRtmp == null) pendingRtmp = new Vector();
		byte[] b = new byte[length];
		System.arraycopy(msg, offset, b, 0, length);
		pendingRtmp.add(b);
	}

	public void sendRTMP(RTMPMessage message) throws IOException {

		// The message is split at 128 bytes regardless of any chunk size the server announced for
		// its own messages.
		byte[] b = message.toChunks(128);
		sendRTMP(b, 0, b.length);
	}


	/*
				type 0
			0                   1                   2                   3
			+-------------+-------------+-------------+-------------+
			+                           timestamp                           +
			+-----------------------------------------+-------------+
			+                           messageLength                       +
			+-------------+-------------+-------------+-------------+
			+ messageType +             messageStreamID                     +
			+-------------+-------------+-------------+-------------+

		type 1
			0                   1                   2                   3
			+-------------+-------------+-------------+-------------+
			+                           timestamp                           +
			+-----------------------------------------+-------------+
			+                           messageLength                       +
			+-------------+-------------+-------------+-------------+
			+ messageType +
			+-------------+

		type 2
			0                   1                   2                   3
			+-------------+-------------+-------------+-------------+
			+                           timestamp                           +
			+-------------+-------------+-------------+
			+ messageType +

		type 3

		*/


		/** Handshake for rtmp protocol <br>
		 *
		 * @return 		boolean value stating whether the handshaking was ok
		 *
		 */
	private boolean handshake() throws IOException {
		
		// The 1536-byte client block is filled with i mod 256; the server's version byte must be
		// 3. Its first 1536-byte block is echoed back, and the second is read into `sent` without
		// any check.
		byte[] sent = new byte[1536];
		for(int i = 0; i < sent.length; i++) sent[i] = (byte)i;
		byte[] returned = new byte[1536];
		int returnBytes;
		
		outputStream.write(new byte[]{(byte)3});
		outputStream.write(sent);
		
		int err = 0;
		long t = System.currentTimeMillis();
			
		// Polls every 100 ms for at most five seconds for the first byte of the server's reply.
		while(inputStream.available() <= 0 && System.currentTimeMillis() - t < 5000){
			
			try{ Thread.currentThread().sleep(100); } catch (Exception e) {}
		}
			
		if(System.currentTimeMillis() - t > 5000)throw new DSJException("dsj_RTMPSource: Error, no server response", DSJException.E_UNKNOWN);
		err = inputStream.read();
		bytesRead++;
		if(err < 0) throw new DSJException("dsj_RTMPSource: Error, no server response", DSJException.E_UNKNOWN);
		if(err != 3) throw new DSJException("dsj_RTMPSource: invalid rtmp return", DSJException.E_UNKNOWN);
		returnBytes = readFully(inputStream, returned, 0, returned.length);
		bytesRead += returnBytes;
		if(returnBytes < 0) throw new DSJException("dsj_RTMPSource: Error, no server response", DSJException.E_UNKNOWN);
		// This second block from the server overwrites `sent`; its content is not compared with
		// what was sent.
		returnBytes = readFully(inputStream, sent, 0, sent.length);
		bytesRead += returnBytes;

		outputStream.write(returned);
		
		byte[] body = new byte[1000];
		int bodyIndex;
				
		String appName = app;

		// The connect command carries `streamId` as its number; `ReaderThread.run` sets it to 1
		// before the handshake.
		bodyIndex = putAmfString("connect", true, body, 0);
		bodyIndex = putAmfNumber(Double.doubleToLongBits(streamId), body, bodyIndex);

		byte[] ba;
		// 0x03 opens an AMF object; its keys are written without a type marker because object keys
		// are bare length-prefixed strings.
		body[bodyIndex++] = 0x03;
		bodyIndex = putAmfString("app", false, body, bodyIndex);
		bodyIndex = putAmfString(appName, true, body, bodyIndex);
		bodyIndex = putAmfString("flashVer", false, body, bodyIndex);
		bodyIndex = putAmfString("WIN 9,0,124,0", true, body, bodyIndex);		
		bodyIndex = putAmfString("swfUrl", false, body, bodyIndex);
		
		// random swf name of 5 to 15 lower case letters
		ba = new byte[5 + (int)Math.round(Math.random() * 10)];
		// 97 is 'a', so each name byte is a letter from 'a' to 'z'.
		for(int i = 0; i < ba.length; i++) ba[i] = (byte)(97 + (int)Math.round(Math.random() * 25));
		bodyIndex = putAmfString(new String(ba) + ".swf", true, body, bodyIndex );		
		bodyIndex = putAmfString("tcUrl", false, body, bodyIndex);
		bodyIndex = putAmfString(url, true, body, bodyIndex);
		// Extra connect properties, sent only for mp4 streams.
		if(mp4){

			bodyIndex = putAmfString("fpad", false, body, bodyIndex);
			body[bodyIndex++] = 0x01;
			body[bodyIndex++] = 0x00;
			bodyIndex = putAmfString("capabilities", false, body, bodyIndex);
			bodyIndex = putAmfNumber(Double.doubleToLongBits(15), body, bodyIndex);
		}
		bodyIndex = putAmfString("audioCodecs", false, body, bodyIndex);
		bodyIndex = putAmfNumber(Double.doubleToLongBits(0x0667), body, bodyIndex);
		bodyIndex = putAmfString("videoCodecs", false, body, bodyIndex);
		bodyIndex = putAmfNumber(Double.doubleToLongBits(0x00FC), body, bodyIndex);
		bodyIndex = putAmfString("videoFunction", false, body, bodyIndex);
		bodyIndex = putAmfNumber(Double.doubleToLongBits(0x0001), body, bodyIndex);
		
		bodyIndex = putAmfString("objectEncoding", false, body, bodyIndex);
		bodyIndex = putAmfNumber(Double.doubleToLongBits(0), body, bodyIndex);
		// The bytes 0x00 0x00 0x09 close the AMF object.
		body[bodyIndex++] = 0;
		body[bodyIndex++] = 0;
		body[bodyIndex++] = 9;

		byte[] body2 = new byte[bodyIndex];
		System.arraycopy(body, 0, body2, 0, bodyIndex);
		// A 12-byte header on channel 3 with message stream 0; the body is copied in separately so
		// that it can be split at 128 bytes.
		byte[] b = buildChunk(12, 3, body2.length, RTMP_INVOKE, 0, null);
		// One extra byte per 128 body bytes for the continuation headers. Example: a 300-byte body
		// needs 12 + 300 + 2 = 314 bytes, sent as 128, 0xC3, 128, 0xC3 and 44.
		byte[] b2 = new byte[b.length + body2.length + body2.length / 128];
		System.arraycopy(b, 0, b2, 0, b.length);
		// split into 128 byte chunks, each following chunk gets a one byte header
		for(int index = b.length, i = 0; i < body2.length; i += 128){
		
			// 0xC3 is a one-byte header (top bits 11) on channel 3, continuing the same message.
			if(i > 0) b2[index++] = (byte)0xC3;
			System.arraycopy(body2, i, b2, index, (128 > body2.length - i)? body2.length-i : 128);
			index += 128;
		}
		// Set before sending so that the `_result` parser, which only accepts Connect.Success in
		// state 1, sees the right state.
		setConnectState(1);
		sendPacket(b2);
		return true;
	}

	
	/**
	 * A negative state also stops the reader loop; `parseError` uses -2 for a rejected connect.
	 */
	private void setConnectState(int i){
		
		connectState = i;
		if(connectState < 0) running = false;
	}

	private byte[] buildChunk(int type, int channel, int length, int messageType, int messageStreamId, byte[] msg){
		
		return buildChunk(type, channel, null, length, messageType, messageStreamId, msg);
	}


	/**
	 * `type` is the header length 12, 8, 4 or 1 and also picks the format bits 00, 01, 10 or 11 of
	 * the first byte. The timestamp stays zero unless given, and `msg` is appended whole, with no
	 * splitting at the chunk size.
	 */
	private static byte[] buildChunk(int type, int channel, byte[] timestamp, int length, int messageType, int messageStreamId, byte[] msg){
		
		byte[] b;
		if(msg == null) b = new byte[type];
		else b = new byte[type + msg.length];
		
		switch(type){

			case 12:

				// The 12-byte form stores the length as 3 bytes big-endian at 4 to 6, the type at
				// 7 and the stream id as 4 bytes little-endian at 8 to 11; a negative id is
				// written as 0.
				b[0] = (byte)(channel & 0x3F);
				b[3] = 0;

				for(int i = 0; i < 3; i++)
					b[4+i] = (byte)(length >> (8 * (2-i)));
				b[7] = (byte)messageType;
				if(messageStreamId < 0) messageStreamId = 0;
				for(int i = 0; i < 4; i++)
					b[8+i] = (byte)(messageStreamId >> (i * 8));
				break;

			case 8:

				// Example: `buildChunk(8, 2, 4, 3, ...)` gives first byte 0x42, length bytes 00 00
				// 04 and type 3.
				b[0] = (byte)(0x40 | (channel & 0x3F));
				b[3] = 0;
				if(length < 0 && msg != null) length = msg.length;
				for(int i = 0; i < 3; i++)
					b[4+i] = (byte)(length  >> (8 * (2-i)));
				b[7] = (byte)messageType;
				break;

			case 4:

				b[0] = (byte)(0x80 | (channel & 0x3F));
				b[3] = 0;
				break;

			case 1:

				// Without a message the one-byte form is the whole result.
				if(msg == null) return new byte[]{(byte)(0xC0 | (channel & 0x3F))};
				b[0] = (byte)(0xC0 | (channel & 0x3F));
				break;

			default:
				break;
		}
		// Timestamp bytes go to positions 1 to 3, which exist for 4-, 8- and 12-byte headers.
		if(timestamp != null)
			System.arraycopy(timestamp, 0, b, 1, 3);
		if(msg != null)
			System.arraycopy(msg, 0, b, type, msg.length);

		return b;
	}


	/**
	 * Writes big-endian and returns the next free index, so calls can be nested as in `putInt(x,
	 * b, putShort(y, b, 0))`.
	 */
	private static int putShort(short s, byte[] b, int index){
		
		for(int i = 0; i < 2; i++)
			b[index++] = (byte)(s >> (8 * (2 - i - 1)));
		return index;
	}

	
	private static int putInt(int s, byte[] b, int index){
		
		for(int i = 0; i < 4; i++)
			b[index++] = (byte)(s >> (8 * (4 - i - 1)));

		return index;
	}


	/**
	 * Writes marker 0x00 and the 8 bytes of `l` big-endian, always 9 bytes; callers pass
	 * `Double.doubleToLongBits` to get an AMF number.
	 */
	private static int putAmfNumber(long l, byte[] b, int index){
		
		b[index++] = 0x00;
		for(int i = 0; i < 8; i++){
			
			b[index++] = (byte)(l >> (8 * (8 - i - 1)));
		}
		return index;
	}

	
	private static int putAmfNull(byte[] b, int index){
		
		b[index++] = 0x05;
		return index;
	}


	/**
	 * Returns `index` unchanged for null; otherwise writes the optional 0x02 marker, a 16-bit
	 * big-endian length and the bytes in the platform default charset.
	 */
	private static int putAmfString(String s, boolean useTypeMarker, byte[] b, int index){
		
		if(s == null) return index;
		
		if(useTypeMarker)
			b[index++] = 0x02;
		byte[] bytes = s.getBytes();
		b[index++] = (byte)(bytes.length >> 8);
		b[index++] = (byte)(bytes.length);
		for(int i = 0; i < bytes.length; i++) b[index++] = bytes[i];

		return index;
	}


	/**
	 * Decodes the header at `index` step by step and returns as soon as the requested field is
	 * known. A field the header form does not carry gives -1; a negative selector logs all fields.
	 */
	private int readHeaderField(byte[] buf, int index, int features){
		
		int amfLength;				// header length of the chunk
		int amfNumber;				// chunk channel
		int timeStamp = -1;
		int dataLength = -1;		// message length without the header
		byte dataType = -1;			// message type
		int destination = -1;		// message stream id

		// Example: first byte 0x43 has top bits 01, so the header is 8 bytes and the channel is 3.
		amfLength = ((buf[index] & 0xFF) >> 6) == 0? 12:((buf[index] & 0xFF) >> 6) == 1? 8:((buf[index] & 0xFF) >> 6) == 2? 4:1;

		if(features == AMF_LENGTH) return amfLength;
		amfNumber = buf[index] & 0x3F;
		if(features == AMF_NUMBER) return amfNumber;
		
		// Timestamps exist in 4-byte and longer headers; length and type only in 8- and 12-byte
		// headers.
		if(amfLength >= 4){
			
			timeStamp = DSJUtils.readInt(buf, index + 1, 3);
			if(features == TIME_STAMP) return timeStamp;
		}
		if(amfLength >= 8){

			dataLength = DSJUtils.readInt(buf, index + 4, 3);
			if(features == DATA_LENGTH) return dataLength;
			dataType = buf[index+7];
			if(features == DATA_TYPE) return dataType;
		}
		if(amfLength == 12)
			destination = DSJUtils.readInt_LE(buf, index + 8, 4);
		// The message stream id is little-endian, unlike the other fields.
		if(features == DESTINATION) return destination;
		
		if(features < 0){
		
			DSJUtils.logln("AMFHeader\n   length: " + amfLength);
			DSJUtils.logln("   AMFNumber: " + amfNumber);
			DSJUtils.logln("   timeStamp: " + timeStamp);
			DSJUtils.logln("   dataLength: " + dataLength);
			DSJUtils.logln("   dataType: " + dataType);
			DSJUtils.logln("   AMFDest: " + destination);
		}
		return -1;
	}



	/**
	 * Returns "?" when the byte at `index` is not a string marker; callers then fall through to
	 * their unhandled branches.
	 */
	private static String readAmfString(byte[] b, int index){

		if(b[index] == 0x02){

			byte[] t = new byte[DSJUtils.readInt(b, index + 1, 2)];
			System.arraycopy(b, index+3, t, 0, t.length);
			return new String(t);
		}
		return "?";
	}


	private String[] parseObject(String type, String listener, byte[] b, int index){
		
		return parseObject(type, listener, b, index, -1);
	}


	/**
	 * Reads key/value pairs of an AMF object into a flat array [type, listener, key, value, ...],
	 * so callers step by two. Only string and number values are consumed, and an empty string is
	 * stored as "?".
	 */
	private String[] parseObject(String type, String listener, byte[] b, int index, int limit){

		String s;
		Vector a = new Vector();
		int strLength;
		int startIndex = index;
		byte[] tBuf;

		// Without a limit the scan stops before the 00 00 09 terminator. Example: an object at 100
		// ending with 00 00 09 at 140 gives 43 + 100 - 3 = 140.
		if(limit < 0) limit = findObjectEnd(b, index) + startIndex - 3;
		index += 1;
		while(index < limit){

			try{

				// Keys carry no type marker, only a 16-bit length.
				strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);
				tBuf = new byte[strLength];
				System.arraycopy(b, index+2, tBuf, 0, strLength);
				a.add(new String(tBuf));
				index += strLength + 2;
				if(isAmfString(b, index)){

					strLength = ((b[index+1] & 0xFF) << 8) | (b[index+2] & 0xFF);
					if(strLength == 0) {
						index += 3;
						a.add("?");
						continue;
					}

					tBuf = new byte[strLength];
					System.arraycopy(b, index+3, tBuf, 0, strLength);
					a.add(new String(tBuf));
					index += 3 + strLength;
				} else

				if(isAmfNumber(b, index)){

					s = Double.toString(DSJUtils.readDouble(b, index+1));
					a.add(Double.valueOf(s));
					index += 9;
				}
			} catch (Exception e) { break; }
		}
		// Type and listener take slots 0 and 1, so the first key/value pair starts at index 2.
		String[] sa = new String[a.size() + 2];
		sa[0] = type;
		sa[1] = listener;
		for(int i = 0; i < a.size(); i++)
			sa[i+2] = a.get(i).toString();
		return sa;
	}



	/**
	 * Parses an ECMA-array body, as sent with onMetaData, into the same flat layout as
	 * `parseObject`; nested strict and ECMA arrays add their pairs to the same list.
	 */
	private String[] parseMetaObject(String type, String listener, byte[] b, int index, int limit){

		String s;
		Vector a = new Vector();
		byte[] tBuf;
		int strLength;

		// `m` is the value's distance from the start of the body; the loop stops three bytes short
		// of `limit + m`.
		int m = index - headerLength;
		index += 1;
		DSJUtils.readInt(b, index);

		index += 4;
		
		// Skips the 0x08 marker and the 4-byte entry count before the first key.
		while(index < limit + m - 3){
	
			try{

				strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);

				// 0x00 0x00 0x09 ends an object
				if(strLength == 0 && b[index+2] == 9){

					// Near the end the terminator ends the scan; elsewhere it closes a nested
					// object, so it is skipped together with an object marker that follows it, and
					// the next key is read.
					if(index >= limit-4) break;
					index += 3;
					if((b[index] & 0xFF) == 0x03)
						index++;
					strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);
				}
				
				tBuf = new byte[strLength];
				System.arraycopy(b, index+2, tBuf, 0, strLength);
				a.add(new String(tBuf));
				index += strLength + 2;
				if(isAmfString(b, index)){

					strLength = ((b[index+1] & 0xFF) << 8) | (b[index+2] & 0xFF);
					tBuf = new byte[strLength];
					System.arraycopy(b, index+3, tBuf, 0, strLength);
					a.add(new String(tBuf));
					index += strLength + 3;
				} else if(isAmfNumber(b, index)){
				
					s = Double.toString(DSJUtils.readDouble(b, index+1));
					a.add(Double.valueOf(s));
					index += 9;
				} else if(isAmfBoolean(b, index)){
					
					a.add(Boolean.valueOf(b[index+1] == 0? false:true));
					index += 2;
				} else if(isAmfStrictArray(b, index)){
					
					index = parseStrictArray(a, b, index, limit);
					if((b[index] & 0xFF) == 0x03)
						index++;
				} else if(isAmfEcmaArray(b, index)){
										
					index = parseEcmaArray(a, b, index, limit);
					if((b[index] & 0xFF) == 0x03)
						index++;
				}
			} catch (Exception e){ break; }
		}
		String[] sa = new String[a.size() + 2];
		sa[0] = type;
		sa[1] = listener;
		for(int i = 0; i < a.size(); i++)
			sa[i+2] = a.get(i).toString();
		return sa;
	}


	/**
	 * Reads a strict array as a sequence of key/value pairs, returning the index just after the
	 * first 00 00 09. The marker "array, length: n" serves as the value of the key that led here,
	 * which keeps the pairs aligned.
	 */
	private int parseStrictArray(Vector a, byte[] b, int index, int limit){

		long arrayLength;
		String s;
		byte[] tBuf;
		int strLength;

		index += 1;
		arrayLength = DSJUtils.readInt(b, index);
		a.add("array, length: " + arrayLength);
		index += 4;
		// Skips one more byte after the 4-byte count, the first element's marker, before reading
		// keys.
		index += 1;

		while(index < limit-3){
			
			try{

				strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);

				// The object terminator ends the array.
				if(strLength == 0 && b[index+2] == 9){

					return index + 3;
				}
				tBuf = new byte[strLength];
				System.arraycopy(b, index+2, tBuf, 0, strLength);
				a.add(new String(tBuf));
				index += strLength + 2;
				if(isAmfString(b, index)){
					
					strLength = ((b[index+1] & 0xFF) << 8) | (b[index+2] & 0xFF);
					tBuf = new byte[strLength];
					System.arraycopy(b, index+3, tBuf, 0, strLength);
					a.add(new String(tBuf));
					index += strLength + 3;
				} else if(isAmfNumber(b, index)){
					
					s = Double.toString(DSJUtils.readDouble(b, index+1));
					a.add(Double.valueOf(s));
					index += 9;
				} else if(isAmfBoolean(b, index)){
					
					a.add(Boolean.valueOf(b[index+1] == 0 ? false:true));
					index += 2;
				} else if(isAmfStrictArray(b, index)){
				
					index = parseStrictArray(a, b, index, limit);
				}
			} catch (Exception e){ break; }
		}
		return index;
	}


	/**
	 * Like `parseStrictArray`, but its count limits the number of key/value pairs read, and
	 * terminators of nested objects are skipped instead of ending the scan.
	 */
	private int parseEcmaArray(Vector a, byte[] b, int index, int limit){
		
		long arrayLength;
		String s;
		byte[] tBuf;
		int strLength;

		index += 1;
		arrayLength = DSJUtils.readInt(b, index);
		index += 4;
		
		a.add("array, length: " + arrayLength);
		int i = 0;

		while(index < limit-3 && i < arrayLength){
			
			i++;
			
			try{
				
				strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);

				if(strLength == 0 && b[index+2] == 9){
					if(index >= limit-4) break;
					index += 3;

					if((b[index] & 0xFF) == 0x03)
						index++;
					strLength = ((b[index] & 0xFF) << 8) | (b[index+1] & 0xFF);
				}

				tBuf = new byte[strLength];
				System.arraycopy(b, index+2, tBuf, 0, strLength);
				a.add(new String(tBuf));
				index += strLength + 2;
				if(isAmfString(b, index)){
					
					strLength = ((b[index+1] & 0xFF) << 8) | (b[index+2] & 0xFF);
					tBuf = new byte[strLength];
					System.arraycopy(b, index+3, tBuf, 0, strLength);
					a.add(new String(tBuf));
					index += strLength + 3;
				} else if(isAmfNumber(b, index)){
					
					s = Double.toString(DSJUtils.readDouble(b, index+1));
					a.add(Double.valueOf(s));
					index += 9;
				} else if(isAmfBoolean(b, index)){
						
					a.add(Boolean.valueOf(b[index+1] == 0? false:true));
					index += 2;
				} else if(isAmfStrictArray(b, index)){
					index = parseStrictArray(a, b, index, limit);
					if((b[index] & 0xFF) == 0x03)
						index++;
				} else if(isAmfEcmaArray(b, index)){

					index = parseEcmaArray(a, b, index, limit);
					if((b[index] & 0xFF) == 0x03)
						index++;
				}
			} catch(Exception e){ break; }

		}
		return index;
	}


	/**
	 * These tests compare one byte with the AMF0 type markers: 0x00 number, 0x01 boolean, 0x02
	 * string, 0x03 object, 0x05 null, 0x08 ECMA array, 0x0A strict array.
	 */
	private static boolean isAmfNumber(byte[] b, int index){
		
		return b[index] ==0x00;
	}


	private static boolean isAmfBoolean(byte[] b, int index){
		
		return b[index] == 0x01;
	}


	private static boolean isAmfString(byte[] b, int index){
		
		return b[index] == 0x02;
	}

	private static boolean isAmfObject(byte[] b, int index){
		
		return b[index] == 0x03;
	}


	private static boolean isAmfNull(byte[] b, int index){
		
		return b[index] ==0x05;
	}

	private static boolean isAmfEcmaArray(byte[] b, int index){
		
		return b[index] == 0x08;
	}

	private static boolean isAmfStrictArray(byte[] b, int index){
		
		return b[index] == 0x0A;
	}

	/**
	 * Adds three bytes for the marker and the 16-bit length, matching `putAmfString` with a
	 * marker; e.g. "close" gives 8.
	 */
	private static int amfStringLength(String s){
		
		if(s == null) return 0;
		return s.getBytes().length + 3;
	}
	
	/**
	 * Returns the distance from `index` to just past the first 00 00 09, so callers add it to
	 * `index`; -1 when none is found.
	 */
	private int findObjectEnd(byte[] b, int index){
	
		for(int i = index; i < b.length; i++)
			if(b[i] == 0x00 && b[i+1] == 0x00 && b[i+2] == 9)
				return i + 3 - index;

		return -1;
	}


	/**
	 * Parses one message, starting with the chunk header byte already read by the caller. Each
	 * further chunk of that message is read in the body loop below, and a header for another
	 * channel is handed to a recursive call.
	 */
	private void readChunk(InputStream is, int chunkType){
		
		try{
		
			// -1 is the stream's end-of-data value; the reader loop keeps polling afterwards.
			if(chunkType == -1){

				DSJUtils.logln(2, "End of Stream");
				return;
			}
			
			while((byte)chunkType == 255){
			
				try{ Thread.currentThread().sleep(5); } catch (InterruptedException e){}
				try{ chunkType = is.read(); } catch (ArrayIndexOutOfBoundsException e) { return; }
				bytesRead++;
				sendAck(bytesRead);
			}
			
			// Example: 0xC4 has top bits 11, index 3, a one-byte header on channel 4.
			headerSize = headerSizes[chunkType >> 6];

			// after a failed read, scan the stream for the next audio / video header
			if(!mp4  && readFailed){	
				
				// Shifts one new byte into the window per call. A window that starts on the
				// remembered audio or video channel with the matching type at its eighth byte
				// counts as a found header. Then as many bytes as the low length byte gives are
				// skipped into a media buffer.
				for(int i = 0; i < 7; i++)
					rawHeader[i] = rawHeader[i+1];
				rawHeader[7] = is.read();
				bytesRead++;

				if(audioReady){

					// Only the low four bits of the window's first byte are compared with the
					// channel.
					if(((rawHeader[0] & 15) == audioHeaderChannel) && rawHeader[7] == RTMP_AUDIO){

						bytesRead += is.read(audioBuf, 0, rawHeader[6] & 255);
						DSJUtils.logln(2, "resynced");
					}
				} else {
						
					if(((rawHeader[0] & 15) == videoHeaderChannel) && rawHeader[7] == RTMP_VIDEO){

						bytesRead += is.read(videoBuf, 0, rawHeader[6] & 255);
						DSJUtils.logln(2, "resynced");
					}
				}
				sendAck(bytesRead);
				return;
			}
			// The low six bits select the `chunkState` row.
			chunkChannel = chunkType & 63;
			int headerIndex = 0;
			headerBuf[headerIndex] = (byte)chunkType;
			
		
			if(headerSize > 1){
		
				bytesRead += is.read(headerBuf, ++headerIndex, headerSize-1);

				// 8- and 12-byte headers start a new message; a 4-byte header keeps the previous
				// type and length of this channel and only updates the timestamp delta.
				if(headerSize > 4){
					
					chunkState[chunkChannel][MSG_TYPE] = readHeaderField(headerBuf, 0, DATA_TYPE);
					chunkState[chunkChannel][MSG_LENGTH] = readHeaderField(headerBuf, 0, DATA_LENGTH);
					chunkState[chunkChannel][BYTES_ADDED] = 0;
				}	
				chunkState[chunkChannel][SRC_TIMESTAMP] = readHeaderField(headerBuf, 0, TIME_STAMP);
				// Snapshot taken before the header size is added below, so it stays the plain body
				// length.
				chunkState[chunkChannel][MSG_LENGTH_INIT] = chunkState[chunkChannel][MSG_LENGTH];
			}
			
			// Audio and video bodies go to their own buffers; every other type goes to `msgBuf`
			// behind a copy of its header, so `handleMetadata` can decode the header again.
			boolean writeToBuffer = chunkState[chunkChannel][MSG_TYPE] == RTMP_AUDIO || chunkState[chunkChannel][MSG_TYPE] == RTMP_VIDEO;
			
			boolean isAudio = chunkState[chunkChannel][MSG_TYPE] == RTMP_AUDIO;
			
			// A type outside 1 to 22 is taken as lost sync, e.g. a one-byte header on a channel
			// never seen before with type 0, and the next byte is tried as a header.
			boolean amfRange = chunkState[chunkChannel][MSG_TYPE] > 0 && chunkState[chunkChannel][MSG_TYPE] <= 22;

			if(!(amfRange)){
				
				DSJUtils.dump(3, "out of sync, unexpected amf type: " + chunkState[chunkChannel][MSG_TYPE], headerBuf, 0, headerSize);
				readChunk(is, is.read());
				bytesRead++;
				sendAck(bytesRead);
				return;
			}

			boolean fetchAnotherHeader = false;
			
			if(!writeToBuffer){

				// Length and count both grow by the header size, so the remaining body count stays
				// the same and body bytes land after the header. Example: 12-byte header and
				// 30-byte body give length 42, count 12, body into `msgBuf[12..41]`.
				System.arraycopy(headerBuf, 0, msgBuf, 0, headerSize);
				chunkState[chunkChannel][MSG_LENGTH] += headerSize;
				chunkState[chunkChannel][BYTES_ADDED] += headerSize;

			} else{

				// The first channel seen carrying audio, and the first carrying video, are
				// remembered for the resync scan.
				if(audioHeaderChannel <= 0 && isAudio) audioHeaderChannel = chunkChannel;
				if(videoHeaderChannel <= 0 && !isAudio) videoHeaderChannel = chunkChannel;
			}

			boolean complete = false;

			if(writeToBuffer){

				// Grows the buffer to the full message length before any chunk is read, so chunks
				// can be written at their final offsets.
				if(isAudio) audioBuf = ensureCapacity(audioBuf, chunkState[chunkChannel][MSG_LENGTH]);
				else videoBuf = ensureCapacity(videoBuf, chunkState[chunkChannel][MSG_LENGTH]);
			}

			// Each pass reads up to `chunkSize` body bytes. Every pass after the first starts by
			// reading the next chunk's first byte, and a message whose bytes are all stored ends
			// the loop.
			while(running && chunkState[chunkChannel][BYTES_ADDED] < chunkState[chunkChannel][MSG_LENGTH]){
				
				// Only a one-byte header on the same channel continues this message. Any other
				// header byte is parsed by a recursive call, and this message's progress stays in
				// `chunkState` until its channel continues.
				if(fetchAnotherHeader){ 

					int b = is.read();	// header byte of the next chunk
					bytesRead++;
					sendAck(bytesRead);

					DSJUtils.log(7, "headerCheck: " + DSJUtils.hex(b));
					boolean isRepeat = false;

					// Top bits 11 (192) mark a one-byte continuation header.
					if((b & 63) == chunkChannel){
						
						if((b & 192) != 192){

							DSJUtils.logln(7, " - new header for channel: " + (b & 63));
							readChunk(is, b);
							return;
						}
						DSJUtils.logln(7, " - is chunk header, skipping");
						isRepeat = true;
					} else if((b & 63) != chunkChannel){

						DSJUtils.logln(7, " - channel changed: " + (b & 63));
						readChunk(is, b);
						return;
					}
					
					if(!isRepeat && writeToBuffer){

						if(chunkState[chunkChannel][MSG_TYPE] == RTMP_AUDIO)
							audioBuf[chunkState[chunkChannel][BYTES_ADDED]] = (byte)b;
						else videoBuf[chunkState[chunkChannel][BYTES_ADDED]] = (byte)b;
						chunkState[chunkChannel][BYTES_ADDED]++;
					}
				}
				
				int bytesToRead;
				
				// A one-byte header on a control channel is read as a whole new message with the
				// last announced body length, ignoring `chunkSize`: length is cut to the count
				// already stored. Otherwise the read is min(remaining, `chunkSize`), e.g. 300
				// bytes at chunk size 128 read 128, 128, 44.
				if(headerSize == 1 && !writeToBuffer){
				
					bytesToRead = chunkState[chunkChannel][MSG_LENGTH_INIT];
					chunkState[chunkChannel][MSG_LENGTH] -= chunkState[chunkChannel][MSG_LENGTH] - chunkState[chunkChannel][BYTES_ADDED];

				} else bytesToRead = (chunkState[chunkChannel][MSG_LENGTH] - chunkState[chunkChannel][BYTES_ADDED] >= chunkSize)? chunkSize:(chunkState[chunkChannel][MSG_LENGTH] - chunkState[chunkChannel][BYTES_ADDED]);

				DSJUtils.logln(5, "will read " + bytesToRead + " bytes of type "+ chunkState[chunkChannel][MSG_TYPE] + ", remaining: " + (chunkState[chunkChannel][MSG_LENGTH] - chunkState[chunkChannel][BYTES_ADDED] - bytesToRead));
				
				int bSum = 0, bytesActuallyRead = 0;
				
				try{
					if(writeToBuffer){
					
						// Reads until the chunk's share is complete or the stream reports -1.
						while(bSum < bytesToRead && bytesActuallyRead != -1){
							
							bytesActuallyRead = is.read(isAudio? audioBuf : videoBuf, chunkState[chunkChannel][BYTES_ADDED] + bSum, bytesToRead-bSum);
							bSum += bytesActuallyRead;
						}
						DSJUtils.logln(readFailed? 3:5, "read " + (isAudio? "audio" : "video") + " chunk ("+ bSum + ") bytes");
				
					} else { 
					
						// `msgBuf` grows to hold header plus body before the read.
						msgBuf = ensureCapacity(msgBuf, chunkState[chunkChannel][BYTES_ADDED] + bytesToRead);
						bytesActuallyRead = readFully(is, msgBuf, chunkState[chunkChannel][BYTES_ADDED], bytesToRead);
						bSum = bytesActuallyRead;
					}
				} catch (Exception e) {

					e.printStackTrace();
					// The message's progress is left as is; non-mp4 streams switch to the resync
					// scan on the next calls.
					readFailed = true;
					DSJUtils.logln(-1, "failed to read " + bytesToRead + " bytes of type "+ chunkState[chunkChannel][MSG_TYPE] + ", remaining: " + (chunkState[chunkChannel][MSG_LENGTH] - chunkState[chunkChannel][BYTES_ADDED] - bytesToRead));
					DSJUtils.dump(-1, "Header: ", headerBuf, 0, headerSize);
					return;
				}
				
				bytesRead += bSum;
				readFailed = false;
				
				chunkState[chunkChannel][BYTES_ADDED] += bSum;
					
				// From now on each pass first consumes the next chunk's header byte.
				fetchAnotherHeader = true;
				
				if(chunkState[chunkChannel][BYTES_ADDED] >= chunkState[chunkChannel][MSG_LENGTH]){
					
					complete = true;
					break;
				}
				try{ Thread.currentThread().sleep(1); }catch (Exception e) {}
			}
			
			// A loop ended by `running` going false delivers nothing.
			if(!complete) return;

			if(writeToBuffer){

				DSJUtils.logln(5, (isAudio ? audioTime + " - audio" : videoTime + " - video") + " sample complete");
				
				if(isAudio){
					
					// For mp4 streams other than mp3 the clock advances by frame times. A delta
					// equal to the previous one adds the frame time plus 1. Otherwise the frame
					// time is added when the delta differs from it by more than 1 ms, else the
					// delta: frame time 23, delta 46 adds 23.
					if(mp4 && !mp3Audio){
						
						if(lastAudioTs == chunkState[chunkChannel][SRC_TIMESTAMP])
							audioTime += (audioFrameTime+1);
						else {
							
							// The delta replaces `lastAudioTs` only on this branch, so equal
							// consecutive deltas are detected.
							audioTime += (Math.abs(audioFrameTime - chunkState[chunkChannel][SRC_TIMESTAMP]) > 1)? audioFrameTime:chunkState[chunkChannel][SRC_TIMESTAMP];
							lastAudioTs = chunkState[chunkChannel][SRC_TIMESTAMP];
						}
						
					} else audioTime += chunkState[chunkChannel][SRC_TIMESTAMP];
					// Deltas over 500 ms are logged as jumps; with codec ids 5 or 6 the clock then
					// moves by one average step instead. Smaller deltas feed the average, which
					// `updateAverage` keeps only for those codecs.
					if(chunkState[chunkChannel][SRC_TIMESTAMP] > 500){
						
						DSJUtils.logln(2, "audio Timejump in RTMP!!! " + chunkState[chunkChannel][SRC_TIMESTAMP]);
						if(needsDelay())
							audioTime = lastAudioTime + audioAvg;
					} else updateAverage(1, chunkState[chunkChannel][SRC_TIMESTAMP]);

					JSampleBuffer s;
					int minus;
					// Payload starts after the 1-byte tag header for flv audio and after 2 bytes
					// for mp4 audio.
					if(!mp4){
			
						minus = 1;
						s = new JSampleBuffer(audioBuf, 1, chunkState[chunkChannel][MSG_LENGTH], audioTime, aSeqNumber++, chunkState[chunkChannel][SRC_TIMESTAMP], needsDelay()? 1:0);
					} else {

						minus = 2;
						s = new JSampleBuffer(audioBuf, 2, chunkState[chunkChannel][MSG_LENGTH], audioTime, aSeqNumber++, chunkState[chunkChannel][SRC_TIMESTAMP], 0);
					}	
					DSJUtils.dump(7, "audiodata:", audioBuf, minus, chunkState[chunkChannel][MSG_LENGTH] - minus);
					if(needsDelay())
						lastSampleMillis = System.currentTimeMillis();		

					lastAudioTime = audioTime;
					// Audio that arrives before any type is known defines the audio channel: it
					// raises the channel count and takes the codec id from the first byte's top
					// four bits. This first sample itself is not queued.
					if(audioType == null) {

						DSJUtils.dump(2, "RTMP: audio type is null, data:", audioBuf, 0, 16);
						if(pendingSleeps <= 0) pendingSleeps = 20;	// wait for pending video
						if(!audioReady){
							
							audioTime = 0;
							lastAudioTime = 0;
							numChannels++;
							ensureFilterSlots();
							// Audio discovered after the stream setup starts just ahead of video,
							// e.g. `videoTime` 4000 and `videoAvg` 40 give 4080.
							if(connectState > 5){
								
								preBuffered = true;
								audioTime = lastAudioTime = videoTime + 2 * videoAvg;
								lastSampleMillis = System.currentTimeMillis();
							}
						}
						audioReady = true;
						audioCodecId = (audioBuf[0] & 0xF0) >> 4;
						audioType = new DSMediaType(DSMediaType.MT_AUDIO, codecSubType(1, audioCodecId), 0);
					
					} else if(audioFilter == null){

						// mp4 audio without a format block or frame time is only used for
						// configuration; the sample is dropped and the clock restarts.
						if(mp4 && (!aacConfigured || audioFrameTime <= 0 && audioCodecId > 7)){
					
							byte[] ba = audioBuf;
							int inputLength =  chunkState[chunkChannel][MSG_LENGTH];
							DSJUtils.dump(5, "aac startup: ", ba, 0, inputLength);
							// A first byte of 0xAF with second byte 0 marks a configuration
							// packet; the bytes after these two become the format block.
							if((ba[0] & 0xFF) == 0xAF && ba[1] == 0){

								byte[] formatBlock = new byte[inputLength-2];
								System.arraycopy(audioBuf, 2, formatBlock, 0, inputLength-2);
								audioType.setFormatBlock(formatBlock);
								aacConfigured = true;

							} else if(aSeqNumber < 10 && chunkState[chunkChannel][SRC_TIMESTAMP] > 10 && aacConfigured){

								audioType.setFrameTime(chunkState[chunkChannel][SRC_TIMESTAMP]);
								audioFrameTime = audioType.getFrameTime();
							}
							// Restarts the audio clock at 0, or at the video time when audio was
							// found late, so the first delivered sample starts there.
							audioTime = lastAudioTime = (preBuffered)? videoTime:0;
							return;
						}
						
						// `buildAudioFilter` can return true without creating a filter while it is
						// still measuring frame times; the sample is queued either way and this
						// branch runs again on the next sample.
						if(!buildAudioFilter(chunkState[chunkChannel][MSG_LENGTH] - 1, chunkState[chunkChannel][SRC_TIMESTAMP])){
							
							throw new DSJException("cant build audio filter", DSJException.E_UNKNOWN);
						}
						s.setMediaType(audioType);
						pendingSamples.add(s);
			
					} else {
						
						// Samples go straight to the filter only while its graph is active; before
						// that they are queued with their media type.
						try{if(audioFilter.getGraph() != null && audioFilter.getGraph().getActive()){
						
							// The first sample after activation flushes the queue in arrival
							// order, then is restamped with the current clock.
							if(!bufferFlushed){
							
								flushPending();
								s.setSampleTime(audioTime);
							}
							audioFilter.putSample(s);
						} else {
						
							s.setMediaType(audioType);
							pendingSamples.add(s);
						}
						
						DSJUtils.logln(6, "audio, t:" + audioTime + " size:" + chunkState[chunkChannel][MSG_LENGTH]);
						DSJUtils.dump(7, "audioData: ", audioBuf, 0, chunkState[chunkChannel][MSG_LENGTH]);
					} catch(Exception exc){}}

				} else {		// video

					if(videoType == null){
						
						DSJUtils.dump(4, "RTMP: video type is null, data:", videoBuf, 0, 16);
						// Before a type exists, a message shorter than 16 bytes whose top nibble
						// is 5 only sets the codec id.
						if(chunkState[chunkChannel][MSG_LENGTH] < 16 && videoBuf[0] >> 4 == 5){
							videoCodecId = videoBuf[0] & 15;
							return;
						}	
						// Codec ids below 7 get a type from the packet itself. From the third
						// frame, deltas under 120 ms are summed; after six frames the type is
						// built. Earlier frames are dropped.
						if((videoBuf[0] & 15) < 7){
			
							videoFrameCount++;
							if(videoFrameCount > 2 && chunkState[chunkChannel][SRC_TIMESTAMP] < 120) frameRateSum += chunkState[chunkChannel][SRC_TIMESTAMP];
							if(videoFrameCount > 5){
		
								if(pendingSleeps <= 0) pendingSleeps = 40;
								if(!videoReady) {

									numChannels++;
									ensureFilterSlots();
									videoReady = true;
								}
								
								videoType = setupVideoType(videoBuf);
								// The sum holds four deltas (frames 3 to 6); e.g. four 40 ms
								// deltas give 40, which selects 25 fps.
								frameRateSum /= 4;

								if(frameRateSum <= 45)
									videoType.setFrameRate(25f);
								else if (frameRateSum > 45 && frameRateSum < 80)
									videoType.setFrameRate(15f);
								else videoType.setFrameRate(10f);
								videoType.getFrameTime();						
								frameRateSet = true;
								videoTime = 0;
							}
						}
						return;
					}
						
					// flv video adds the delta and updates the average; mp4 video adds the frame
					// time, plus 1 when the same delta repeats.
					if(!mp4){
						
						videoTime += chunkState[chunkChannel][SRC_TIMESTAMP];
						updateAverage(0, chunkState[chunkChannel][SRC_TIMESTAMP]);
					} else {
						
						if(lastVideoTs == chunkState[chunkChannel][SRC_TIMESTAMP])
							videoTime += (videoType.getFrameTime() + 1);
						else {
		
							videoTime += videoType.getFrameTime();
							lastVideoTs = chunkState[chunkChannel][SRC_TIMESTAMP];
						}
					}

					// mp4 video needs its configuration packet first; anything before it is
					// dropped and the clock stays at 0.
					if(mp4 && !formatBlockSet && !checkMp4Startup(videoBuf, 0, chunkState[chunkChannel][MSG_LENGTH])){
						
						videoTime = 0;
						return;
					}
					
					// Until a frame rate is set, a delta above twice the frame time is counted in
					// `videoJump` and replaced by one frame time; e.g. frame time 40 and delta 120
					// become 40.
					if(!frameRateSet && chunkState[chunkChannel][SRC_TIMESTAMP] > videoType.getFrameTime() << 1){

						DSJUtils.logln(4, "video Timejump in RTMP!!!" + chunkState[chunkChannel][SRC_TIMESTAMP]);
						videoJump += chunkState[chunkChannel][SRC_TIMESTAMP];
						chunkState[chunkChannel][SRC_TIMESTAMP] = videoType.getFrameTime();
					}
					
					int minus;
					int isKey;
					JSampleBuffer s;
					if(!mp4){
			
						// Top nibble 1 in the tag byte marks a keyframe; codec 4 adds one extra
						// header byte and codec 5 adds four.
						isKey = ((videoBuf[0] & 240) >> 4) == 1 ? 1:0;
						minus = 1;
						if(videoCodecId == 4) minus = 2;
						else if(videoCodecId == 5) minus = 5;
						s = new JSampleBuffer(videoBuf, minus, chunkState[chunkChannel][MSG_LENGTH], videoTime, vSeqNumber++, chunkState[chunkChannel][SRC_TIMESTAMP], isKey);

					} else {

						// For mp4, first byte 0x17 with a nonzero packet type marks a keyframe;
						// the payload starts after the 5-byte tag header.
						isKey = (videoBuf[0] == 0x17 && videoBuf[1] > 0) ? 1:0;
						// The shared header sample is stamped 0 at the first keyframe and half a
						// frame before each later keyframe.
						if(isKey == 1){

							if(videoStartPending)
								videoHeaderSample.setSampleTime(videoTime-(videoType.getFrameTime()/2));
							else {
								
								videoHeaderSample.setSampleTime(0);
								videoStartPending = true;
							}
						}
						minus = 5;
						s = new JSampleBuffer(videoBuf, 5, chunkState[chunkChannel][MSG_LENGTH], videoTime, vSeqNumber++, chunkState[chunkChannel][SRC_TIMESTAMP], isKey);
					}
					DSJUtils.dump(7, "videodata:", videoBuf, minus, chunkState[chunkChannel][MSG_LENGTH] - minus);
					
					if(videoType != null && videoFilter == null) {
						
						if(!buildVideoFilter()){
							
							throw new DSJException("cant build video filter", DSJException.E_UNKNOWN);
						}
						s.setMediaType(videoType);
						pendingSamples.add(s);
						
						// For flv the first keyframe is queued twice.
						if(!mp4 && vSeqNumber == 1 && (s.getSampleFlags() & 1) != 0){
							
							DSJUtils.logln(4, "inserting first keyframe");
							pendingSamples.add(s.copy());
						}
					} else {
					
					try{if(videoFilter.getGraph() != null && videoFilter.getGraph().getActive()){
						
						if(!bufferFlushed) {
							
							flushPending();
							s.setSampleTime(videoTime);
						}
						videoFilter.putSample(s);
				
						// fill gaps in the audio with empty samples
						if(bufferFlushed && needsDelay() && System.currentTimeMillis() - lastSampleMillis > 3 * videoType.getFrameTime()){ 
		
							try{
							
								// Empty audio samples fill up to the video time in steps of the
								// audio average. Example: video 5000, last audio 4880 and average
								// 30 give samples at 4910, 4940, 4970 and 5000.
								int tDiff = videoTime - lastAudioTime;
								for(int j = 0; j < (tDiff) / audioAvg; j++){
										
									lastAudioTime += audioAvg;
									emptyAudioSample.setSampleTime(lastAudioTime);
									DSJUtils.logln("    put empty " + lastAudioTime + "  " + audioFilter.getBufferedTime() / audioAvg);
									audioFilter.putSample(emptyAudioSample);		
								}
								audioTime = lastAudioTime;
							} catch (Exception exc) {} 
						}

					} else { 
						
						s.setMediaType(videoType);
						pendingSamples.add(s);
					}		
				
					DSJUtils.logln(6, "video, t:" + videoTime + " size:" + chunkState[chunkChannel][MSG_LENGTH]);
					}catch(Exception exc){}}
				}

			} else {

				// The limit covers the header copy plus the announced body length.
				handleMetadata(msgBuf, 0, chunkState[chunkChannel][MSG_LENGTH_INIT] + headerSize);
			}
			// The next header on this channel starts filling from 0.
			chunkState[chunkChannel][BYTES_ADDED] = 0;
			
		} catch (Exception ex) {
			
			// Filter build failures propagate to the reader loop, which stops; other exceptions
			// are logged.
			if(ex instanceof DSJException) throw (DSJException)ex;
			ex.printStackTrace();
			DSJUtils.logln(3, "rtmp read: " + ex.toString());
		}
	}
	
	
	/**
	 * Loops until `len` bytes arrive; at end of stream it returns the partial count, or -1 when
	 * nothing was read.
	 */
	private static int readFully(InputStream is, byte[] b, int off, int len) throws IOException {

		int n = 0;
		while(n < len){

			int r = is.read(b, off + n, len - n);
			if(r < 0) return n > 0 ? n : -1;
			n += r;
		}
		return n;
	}


	/**
	 * Returns `buf` itself when large enough; otherwise a copy grown to exactly `size` with the
	 * old content at the front.
	 */
	private static byte[] ensureCapacity(byte[] buf, int size){

		if(size <= buf.length) return buf;
		byte[] t = new byte[size];
		System.arraycopy(buf, 0, t, 0, buf.length);
		return t;
	}


	/**
	 * Enlarges `filters` to `numChannels` slots.
	 */
	private synchronized void ensureFilterSlots(){
		
		if(filters == null){
			
			filters = new CompressedJavaSource[numChannels];
		} else {
			
			if(filters.length < numChannels){
				
				CompressedJavaSource[] t = filters;
				filters = new CompressedJavaSource[numChannels];
				// Only slot 0 is carried over, and the audio or video filter field is pointed at
				// it by its media type.
				if(t[0] != null){
					
					filters[0] = t[0];
					if(filters[0].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter = filters[0];
					else if(filters[0].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioFilter = filters[0];
				}			
			}
		}
	}
	
	
	/**
	 * Shifts out the oldest of eight values, appends `time` and stores the mean. Example: all 40
	 * and a new 80 give (7·40 + 80) / 8 = 45. Only codec ids 5 and 6 use it.
	 */
	private void updateAverage(int frameType, int time){
		
		if(!needsDelay()) return;
		int temp = 0;
		for(int i = 0; i < avgWindow[frameType].length-1; i++){
			
			avgWindow[frameType][i] = avgWindow[frameType][i+1];
			temp += avgWindow[frameType][i];
		}
		avgWindow[frameType][avgWindow[frameType].length-1] = time;
		temp += time;
		if(frameType == 0){
			
			videoAvg = temp / avgWindow[frameType].length;
		} else if(frameType == 1){
			
			audioAvg = temp / avgWindow[frameType].length;
		}
	}


	/**
	 * Decodes the header copy at the start of `b`. A one-byte header takes length and type from
	 * `chunkState`; a 4-byte header keeps the values of the previous call. Body fields are read at
	 * `headerLength`.
	 */
	private boolean handleMetadata(byte[] b, int index, int limit){
		
		headerLength = readHeaderField(b, 0, AMF_LENGTH);
		metaChannel = readHeaderField(b, 0, AMF_NUMBER);

		if(headerLength >= 8){
			objLength = readHeaderField(b, 0, DATA_LENGTH);
			dataType = readHeaderField(b, 0, DATA_TYPE);
		} else if(headerLength == 1){
			objLength = chunkState[chunkChannel][MSG_LENGTH_INIT];
			dataType = chunkState[chunkChannel][MSG_TYPE];
		}
		String[] sa = null;
		String s;

		DSJUtils.dump(3, "Metadata: headerLength: " + headerLength + ", objLength: " + objLength + ",  dataType: " + dataType, b, 0, limit);

		switch(dataType){

			case RTMP_CHUNK:

				// Values outside 1 to 9999 are ignored and the old chunk size stays.
				int inInt = DSJUtils.readInt(b, headerLength);
				if(inInt > 0 && inInt < 10000){
					
					chunkSize = inInt;
					DSJUtils.logln(2, "Chunk Size: " + chunkSize);
				}
				break;

			case RTMP_PING:

				// The first two body bytes hold the event type.
				int ping = DSJUtils.readShort(b, headerLength);
				s = "";
				switch(ping){

					case 0:
						s = "Ping - Stream Clear";
						break;
					case 1:
						s = "Ping - Playbuffer Clear";
						break;
					case 3:
						s = "Ping - ClientBuffer";
						break;
					case 4:
						s = "Ping - Stream Reset";
						break;
					case 6:
						s = "Ping - PingClient, wants Pong ";
						if(objLength < 6) break;

						DSJUtils.readInt(b, headerLength + 2);
						// The reply is event type 7 followed by four bytes, sent on channel 2.
						byte[] pong = new byte[6];
						putInt((int)(System.currentTimeMillis() / 1000), pong, putShort((short)7, pong, 0));
						byte[] ba = buildChunk(8, 2, 6, RTMP_PING, (int)streamId, pong);
						// The last four reply bytes are replaced by bytes 3 to 6 of the received
						// buffer.
						System.arraycopy(b, 3, ba, ba.length - 4, 4);
						DSJUtils.dump(3, s + ":", b, 0, chunkState[metaChannel][MSG_LENGTH_INIT] + headerLength);
						try{sendPacket(ba);}catch (Exception e) {}
						return true;
					default:
						break;
				}

				DSJUtils.dump(3, s + ":", b, 0, chunkState[metaChannel][MSG_LENGTH_INIT] + headerLength);
				break;

			case RTMP_SERVER_BANDWIDTH:
			
				serverBandwidth = DSJUtils.readInt(b, headerLength);
				s = "Server bandwidth: " + serverBandwidth;
				DSJUtils.logln(4, s);
				fireEvent(new String[]{"Server bandwidth", String.valueOf(serverBandwidth)}, 160);
				break;

			case RTMP_CLIENT_BANDWIDTH:
			
				clientBandwidth = DSJUtils.readInt(b, headerLength);
				s = "Client bandwidth: " + clientBandwidth;	
				DSJUtils.logln(4, s);
				fireEvent(new String[]{"Client bandwidth", String.valueOf(clientBandwidth)}, 160);
				break;

			case RTMP_REFERENCE:

				DSJUtils.logln(4, "Reference");
				break;

			case RTMP_META:

				DSJUtils.dump(4, "Notify", b, 0, chunkState[metaChannel][MSG_LENGTH]);
				s = readAmfString(b, headerLength);
				index = headerLength + amfStringLength(s);
				
				// onMetaData may carry an ECMA array or an object; any other value type is ignored
				// without an event.
				if(s.equalsIgnoreCase("onMetaData")){

					chunkState[metaChannel][MSG_TYPE] = RTMP_META;
					if(isAmfEcmaArray(b, index))
						sa = parseMetaObject("Notify", "onMetaData", b, index, objLength);
					else if (isAmfObject(b, index))
						sa = parseObject("Notify", "onMetaData", b, index, chunkState[metaChannel][MSG_LENGTH]);
					else break;
					handleMetadataFields(sa);

				} else if(s.equalsIgnoreCase("onPlayStatus")){
					
					if(isAmfObject(b, index)){
						
						sa = parseObject("Notify", "onPlayStatus", b, index);
						
						for(int i = 0; i < sa.length; i+=2){
						
							DSJUtils.logln(4, sa[i] + " - " + sa[i+1]);
						
							// Values sit at odd indexes, so `sa[i + 1]` with even `i` walks the
							// listener and then every value.
							if(sa[i+1].equalsIgnoreCase("NetStream.Play.Complete") && !seeking){
						
								try{
								
									// End of stream is signalled by a one-byte sample with flag
									// 128, stamped 10 ms after the current clock, on each ready
									// channel.
									if(videoReady) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime + 10, vSeqNumber + 1, -1, 128));
									if(audioReady) audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime + 10, aSeqNumber + 1, -1, 128));
									sendEvent(-1);
									playable = false;
								} catch(Exception ex) {DSJUtils.logln(1, "RTMP - cant send eos");}
							}
						}						
					}
				} else if(s.equalsIgnoreCase("onStatus")){
					
					if(isAmfObject(b, index)){

						sa = parseObject("Notify", "onStatus", b, index);
						for(int i = 0; i < sa.length; i+=2)
							DSJUtils.logln(4, sa[i] + " - " + sa[i+1]);
					}
				} else {
					
					DSJUtils.dump(-1, s + " - unhandled!", b, 0, chunkState[metaChannel][MSG_LENGTH]);
				}
				break;

			case RTMP_INVOKE:

				chunkState[metaChannel][MSG_TYPE] = RTMP_INVOKE;

				// `_error` and `_result` are parsed from `msgBuf` directly, between the header end
				// and the announced body end.
				s = readAmfString(b, headerLength);
				String messageName = s;
				long num_val = -1, indexVal = -1;
				
				if(s.equalsIgnoreCase("_error")){

					parseError("Invoke", headerLength, headerLength + objLength);

				} else if(s.equalsIgnoreCase("_result")){

					parseResult("Invoke", headerLength, headerLength + objLength);

				} else if(s.equalsIgnoreCase("onStatus")){

					// Skips the 9-byte transaction number and an optional null before the status
					// object.
					index = headerLength + amfStringLength(s);
					long numValue = DSJUtils.readLong_LE(b, index + 1);
					DSJUtils.logln(2, "num_value: " + String.valueOf(numValue));
					index += 9;

					if(isAmfNull(b, index)) index += 1;
					if(isAmfObject(b, index)){
						
						sa = parseObject("Invoke", "onStatus", b, index);
						for(int i = 0; i < sa.length; i+=2){

							try{
								
								DSJUtils.logln(2, sa[i] + " - " + sa[i+1]);
								if(sa[i+1].equalsIgnoreCase("NetStream.Play.Start")){

									// Play.Start marks the connection as playing (state 7), which
									// enables acknowledgements.
									if(connectState <= 6) connectState = 7;
									if(seeking) seeking = false;
								}
								if(sa[i+1].equalsIgnoreCase("NetStream.Seek.Notify") && seeking) seeking = false;
								// Play.Stop ends the stream only when the connect reply carried no
								// fmsVer key.
								if(sa[i+1].equalsIgnoreCase("NetStream.Play.Stop") && !fmsSeen){
							
									if(videoReady) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime + 10, vSeqNumber + 1, -1, 128));
									if(audioReady) audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime + 10, aSeqNumber + 1, -1, 128));
									playable = false;
								}
							}catch(Exception ex){}
						}
					}
				} else if(s.equalsIgnoreCase("onBWDone")){
					
					DSJUtils.logln(4, "onBWDone");
				} else {

					try{DSJUtils.logln(2, "Unhandled invoke: "+ messageName + "  " + num_val + "  " + indexVal + "  " + (headerLength + amfStringLength(s)));
					DSJUtils.dump(2, b, 0, chunkState[chunkChannel][MSG_LENGTH]);} catch (Exception ex) {DSJUtils.logln(ex.toString());}
				}
				break;

			default:
				break;
		}

		// Every parsed object reaches the listener as event 160.
		if(sa != null && sa.length > 0){

			fireEvent(sa, 160);
		}

		return true;
	}

	

	/**
	 * Walks the values after "_result". Numbers are counted and interpreted by `connectStage`;
	 * objects are parsed and reported. Any other marker ends the scan.
	 */
	private int parseResult(String type, int index, int limit){

		int num = 0;
		index += amfStringLength("_result");
		
		while(index < limit){

			if(isAmfNumber(msgBuf, index)){

				num++;
				// At stage 3 the second number, the stream length, is read and discarded and setup
				// moves on; at stage 5 the numbers give the ids.
				switch(connectStage){
					
				case 3:
					
					if(num == 2){	// stream length
						
						DSJUtils.readDouble(msgBuf, index+1);
						connectStage = 4;
					}
					break;
				
				case 5:
				
					// The first number is stored in `streamId` and the second in `transactionId`;
					// later packets put `transactionId` into the message stream id field.
					if(num == 1)
						streamId = (long)DSJUtils.readDouble(msgBuf, index+1);
					
					 else if(num == 2){
						
						transactionId = (long)DSJUtils.readDouble(msgBuf, index+1);
						connectStage = 6;
					}
					break;
					
				default:
					break;
				}

				index += 9;
				continue;
			} 

			if(isAmfNull(msgBuf, index)){

				index++;
				continue;
			}

			if(isAmfObject(msgBuf, index)){

				String[] ra = parseObject(type, "_result", msgBuf, index);
				for(int i = 0; i < ra.length; i+=2){
					
					DSJUtils.logln(5, ra[i] + " - " + ra[i+1]);
					// Only the first success moves state 1 to 2, which lets the reader loop
					// continue the setup.
					if(connectState == 1 && ra[i+1].indexOf("NetConnection.Connect.Success") != -1) setConnectState(2);
					// The fmsVer key and the pair after it form `serverName`; `fmsSeen` changes
					// how NetStream.Play.Stop is handled.
					if(ra[i].indexOf("fmsVer") != -1){
						serverName = ra[i] + ": " + ra[i+1];
						try{serverName = serverName + ", " + ra[i+2] + ": " + ra[i+3];}catch (Exception e) {}
						fmsSeen = true;
					}
				}
				fireEvent(ra, 160);
				// Jumps past the object's terminator to the next value.
				index += findObjectEnd(msgBuf, index);
				continue;
			}
			index = limit;
		}

		return index;
	}

	
	/**
	 * Like `parseResult`, but for "_error". It stores the failure description in `errorMessage` or
	 * moves the setup on.
	 */
	private void parseError(String type, int index, int limit){

		int num = 0;

		index += amfStringLength("_error");

		while(index < limit){

			if(isAmfNumber(msgBuf, index)){

				if(++num == 1) DSJUtils.readLong_LE(msgBuf, index+1);
				else if(++num == 2){

					DSJUtils.readLong_LE(msgBuf, index+1);
				}
				index += 9;
				continue;
			}

			if(isAmfNull(msgBuf, index)){

				index++;
				continue;
			}

			if(isAmfObject(msgBuf, index)){

				String[] ra = parseObject(type, "_error", msgBuf, index);
				boolean notify = true;
			
				for(int i = 0; i < ra.length; i+=2){
							
					DSJUtils.logln(2, ra[i] + " - " + ra[i+1]);
					// A rejected connect records the description and sets state -2, which stops
					// the reader and lets `createGraph` fail with that message.
					if(connectState == 1 && ra[i+1].indexOf("NetConnection.Connect.Rejected") != -1){
					
						errorMessage = findValue("description", ra);
						setConnectState(-2);
						break;
					} else if(ra[i+1].indexOf("NetConnection.Call.Failed") != -1){

						String ns = findValue("description", ra);
						// A missing getStreamLength method moves setup to stage 4 and sends no
						// event, so createStream follows.
						if(ns.indexOf("Method not found") != -1){

							if(ns.indexOf("getStreamLength") != -1){

								connectStage = 4;
								notify = false;
							}
						} else {
							
							// Any other failed call records its description, which ends
							// `createGraph`'s wait.
							errorMessage = ns;
						}
						break;
					}
				}
					
				if(notify) fireEvent(ra, 160);
				index += findObjectEnd(msgBuf, index);
				continue;
			}
			index = limit;
		}
	}


	/**
	 * Case-insensitive search over every even index, including the type slot; returns the
	 * following value or null.
	 */
	private static String findValue(String name, String[] fa){

		for(int i = 0; i < fa.length; i+=2)
			if(fa[i].equalsIgnoreCase(name)) return fa[i+1];
		
		return null;
	}


	/**
	 * Finds the first value equal to `endName` and scans backwards from there for key `name`; used
	 * to find a property of the track whose codec matches.
	 */
	private static String findValueBefore(String endName, String name, String[] fa){

		for(int i = 0; i < fa.length; i+=2)
			if(fa[i+1].equalsIgnoreCase(endName)){

				for(int j = i-1; j > 0; j--){
					if(fa[j].equalsIgnoreCase(name)) return fa[j+1];
				}
			}
		
		return null;
	}
	
	
	/**
	 * Like `findValueBefore`, but only after the trackinfo key, and the backward scan stops at
	 * that key.
	 */
	private static String findTrackValue(String endName, String name, String[] fa){
		
		for(int i = 0; i < fa.length; i+=2){

			if(fa[i].equalsIgnoreCase("trackinfo")){
				for(int j = i+2; j < fa.length; j++)
					if(fa[j+1].equalsIgnoreCase(endName)){
					
						for(int k = j-1; k > i; k--){
							if(fa[k].equalsIgnoreCase(name)) return fa[k+1];
						}
					}
			}
		}

		return null;
	}
	
	
	/**
	 * Maps flv codec ids to media subtypes: major 1 is audio, anything else video, via FourCC.
	 * Unknown ids give 0.
	 */
	private static int codecSubType(int major, int subType){
		
		if(major == 1){
			
			switch(subType){
				
				case 0:
					
					return 100;
					
				case 1:
					
					return 101;
					
				case 2:		// mp3			
				case 14:		// mp3 - 8 kHz		
				
					return 85;
				case 5:		// nellymoser
				case 6:
					return 0x4C4C454E;
					
				case 10:	// aac
					
					return 255;
					
				default:
					break;
			}
			
		} else {

			switch (subType){
				
				case 2:
					
					return DSJUtils.subTypeFromFCC("FLV1");
				
				case 3:
					
					return DSJUtils.subTypeFromFCC("FPS1");
					
				case 4:
					
					return DSJUtils.subTypeFromFCC("FLV4");
					
				case 5:
					
					return DSJUtils.subTypeFromFCC("VP62");
					
				case 7:
					
					return DSJUtils.subTypeFromFCC("AVC1");					
					
				default:
					break;
			}
			
		}
		return 0;
	}
	
	/**
	 * Codec ids 5 and 6 turn on timestamp averaging, jump smoothing, audio gap filling and the
	 * live queue drop.
	 */
	private boolean needsDelay(){
		
		return (audioCodecId == 5 || audioCodecId == 6);
	}
	
	/**
	 * Runs over each key of the flat metadata array. The ready flags make each of the three setup
	 * branches run at most once, and each raises `numChannels`. The connect state advances
	 * afterwards.
	 */
	private void handleMetadataFields(String[] fa){
		
		if(fa == null) return;
		for(int i = 0; i < fa.length - 1; i+=2){
			
			try{
				
				DSJUtils.logln(1, fa[i] + " - " + fa[i+1]);
			
				String streamTitle = findValue("videodevice", fa);
				if(streamTitle == null) streamTitle = findValue("audiodevice", fa);
			
				if(fa[i].indexOf("duration") != -1)
					duration = (int)(Float.parseFloat(findValue("duration", fa)) * 1000);
			
				// flv metadata path: codec id 10 switches to mp4 handling; any other audio codec
				// counts as already configured.
				if(fa[i].indexOf("audiodatarate") != -1 && !audioReady){

					audioReady = true;
					audioCodecId = (int)Float.parseFloat(findValue("audiocodecid", fa));
					if(!mp4){

						if(audioCodecId == 10)
							mp4 = true;
						else aacConfigured = mp3Audio = true;
					}
					audioDataRate = (int)Float.parseFloat(findValue("audiodatarate", fa));
					audioType = new DSMediaType(DSMediaType.MT_AUDIO, codecSubType(1, audioCodecId), 0);
					numChannels++;
			
				} else if((mp4 && fa[i].indexOf("audiocodecid") != -1 ||  fa[i].indexOf("audiosamplerate") != -1) && !audioReady){
					
					// Channel count and sample rate come from the track whose codec id matches; a
					// stereo flag is the channel fallback.
					audioReady = true;
					String audiocodecid = findValue("audiocodecid", fa);
					int audioChannels = -1,  audioSamplerate = -1;
					
					try{ audioChannels = (int)Float.parseFloat(findValueBefore(audiocodecid, "audioChannels", fa));}
					catch (Exception e) {	
						
						try{
							
							audioChannels = Boolean.valueOf(findValueBefore(audiocodecid, "stereo", fa)).booleanValue()? 2:1;
						}catch (Exception ee) {}
					}
					
					try{ audioSamplerate = (int)Float.parseFloat(findValueBefore(audiocodecid, "audiosamplerate", fa));} catch (Exception e) {}
					
					if(!mp4){
						
						audioCodecId = (int)Float.parseFloat(audiocodecid);
						if(audioCodecId == 10)
							mp4 = true;
						else aacConfigured = mp3Audio = true;
						audioType = new DSMediaType(DSMediaType.MT_AUDIO, codecSubType(1, audioCodecId), 0);
					} else {
						
						float audioSampleRate = -1;
						
						// Text codec ids "mp4a" and ".mp3" map to 255 and 85; numeric ids are
						// kept.
						if(audiocodecid.equalsIgnoreCase("mp4a")){
	
							audioCodecId = 255;
							
						} else if(audiocodecid.equalsIgnoreCase(".mp3")){
	
							audioCodecId = 85;
						} else {
							
							try{audioCodecId = (int)Float.parseFloat(audiocodecid);}catch (Exception e) {}
						}
						
						// Only codec 10 or 255 still needs a configuration packet; the others
						// count as mp3-style audio.
						aacConfigured = (audioCodecId == 10 || audioCodecId == 255) ? false:true;
						mp3Audio = aacConfigured;
						try{ audioSampleRate = Float.parseFloat(findTrackValue(audiocodecid, "timescale", fa));}catch (Exception e) {}
						
						audioType = new DSMediaType(DSMediaType.MT_AUDIO, audioCodecId > 15 ? audioCodecId : codecSubType(1, audioCodecId), 0);
						audioType.configureAudioType(audioSamplerate, 16, audioChannels, -1);
					}
					numChannels++;

				} else if((mp4 && fa[i].indexOf("videocodecid") != -1 || fa[i].indexOf("videodatarate") != -1) && !videoReady) {
										
					// Width and height are read for both paths; the frame rate comes from
					// framerate (flv) or videoframerate (mp4, default 25).
					videoReady = true;
					int width = (int)Float.parseFloat(findValue("width", fa));
					int height = (int)Float.parseFloat(findValue("height", fa));

					if(!mp4){
	
						frameRate = Float.parseFloat(findValue("framerate", fa));
						int frameTime = Math.round(1000/frameRate);
						float bitRate = Float.parseFloat(findValue("videodatarate", fa));
						videoCodecId = (int)Float.parseFloat(findValue("videocodecid", fa));
						byte[] flowConfig = null;
						if(videoCodecId == 7){
						
							mp4 = true;
							String presetName;
							if((presetName = findValue("presetname", fa)) != null){
								
								if(presetName.indexOf("(300 Kbps) - H.264") != -1) flowConfig = avc300Config;
								else if(presetName.indexOf("(800 Kbps) - H.264") != -1) flowConfig = avc800Config;
								else if(presetName.indexOf("(1500 Kbps) - H.264") != -1) flowConfig = avc1500Config;
								
								if(flowConfig != null){

									flowConfig[1] = (byte)((int)Float.parseFloat(findValue("avcprofile", fa)));
									flowConfig[3] = (byte)((int)Float.parseFloat(findValue("avclevel", fa)));

									throw new DSJException("h264 live streams not supported yet", DSJException.E_UNKNOWN);
								}
							}
						}
						
						// Codec 7 gets 3 as the type's third argument, other codecs 0.
						videoType = new DSMediaType(DSMediaType.MT_VIDEO, codecSubType(0, videoCodecId), videoCodecId == 0x07? 3:0);
						
						if(mp4 && flowConfig != null){

							byte[] formatBlock = new byte[flowConfig.length + 16];
							System.arraycopy(flowConfig, 0, formatBlock, 16, flowConfig.length);
							videoType.setFormatBlock(formatBlock);
							videoHeaderSample = new JSampleBuffer(flowConfig, 0, flowConfig.length, 0, 0, 0, 32);
							try{pendingSamples.insertElementAt(videoHeaderSample, 0);} catch(Exception e){pendingSamples.add(videoHeaderSample);}
							formatBlockSet = true;
						}
					} else {

						// For mp4 a codec id of fewer than four characters is numeric; longer ones
						// are taken as a FourCC.
						int videoTimeScale = -1;
						try{videoTimeScale = (int)Float.parseFloat(findValueBefore(findValue("videocodecid", fa), "timescale", fa));}catch (Exception e) {}
						try{frameRate = Float.parseFloat(findValue("videoframerate", fa));}catch (Exception e) {frameRate = 25f;}
						String videocodecid = findValue("videocodecid", fa);
						videoType = new DSMediaType(DSMediaType.MT_VIDEO, videocodecid.length() < 4 ? codecSubType(0, (int)Float.parseFloat(videocodecid)) : DSJUtils.subTypeFromFCC(videocodecid), 3);
					}

					videoType.configureVideoType(width, height, 24, frameRate);
					
					numChannels++;
				}
			} catch(Exception e){
				
				if(e instanceof DSJException) throw (DSJException)e;
				e.printStackTrace();
				DSJUtils.logln(2, "setupOnMetaData: " + e.toString());
			}
			
			// Fills in sample rate and channel count from top-level keys when the type still lacks
			// them.
			if(audioType != null && audioType.getSampleRate() <= 0)
				try{
					
					int sampleRate = -1;
					try{ sampleRate = (int)Float.parseFloat(findValue("audiosamplerate", fa));}catch (Exception e) {}
					if(sampleRate > 0)
						audioType.setSampleRate(sampleRate);
				} catch(Exception e){}
			
			if(audioType != null && audioType.getNumChannels() <= 0)
				try{
					
					int channels = -1;
					try{ channels = (int)Float.parseFloat(findValue("audioChannels", fa));}catch (Exception e) {}
					if(channels > 0)
						audioType.setNumChannels(channels);
				} catch(Exception e){}
		}
			
		// Stops when neither channel was set up.
		if(!(audioReady || videoReady)) return;
	
		// Replaces the filter array, without copying it, when it has fewer slots than channels.
		if(filters == null || filters.length < numChannels)
			filters = new CompressedJavaSource[numChannels];
		// `&&` binds tighter than `||`, so a ready audio channel advances the state on its own.
		if((connectState == 5 || connectState == 7) && videoReady || audioReady)
			setConnectState(++connectState);
		if(connectState == 6) connectState++;
	}



	/**
	 * Configures `audioType` from the stream and creates the audio filter. It can return true
	 * early without a filter while it is still measuring the frame time.
	 */
	private boolean buildAudioFilter(int size, int sampleDuration){
		
		// Together with the increment in `readChunk`, the sequence number grows by two per call.
		aSeqNumber++;
		
		try{
			
			// 21 ms is used for mp4 audio once its frame time was set elsewhere.
			int frameTime = 21;
			// Records the first delta over 10 ms among the first ten samples as the frame time,
			// then waits for the next sample.
			if(mp4 && !mp3Audio){
				
				if(aSeqNumber < 10 && chunkState[chunkChannel][SRC_TIMESTAMP] > 10 && audioFrameTime <= 0){
					
					audioFrameTime = chunkState[chunkChannel][SRC_TIMESTAMP];
					return true;
				}
			} else { 
		
				// average the durations of the first ten samples
				if(audioPreCount++ < 10){
				
					// An audio clock jump over 300 ms restarts the measurement.
					if(audioTime - lastAudioTime > 300){
						
						audioPreCount = 0;
						audioPreSum = 0;
					}
					audioPreSum += sampleDuration;
					lastAudioTime = audioTime;
					return true;
				}
			
				frameTime = audioPreSum / 10;
			
				// Bit 1 of the tag byte selects 16-bit samples, bits 2 and 3 the rate and bit 0
				// stereo.
				int bitDepth = (audioBuf[0] & 0x02) >> 1 == 0? 8:16;

				if(audioCodecId != 2 && audioCodecId != 85){

					int sampleRate = 0;

					// Example: tag bits 2 and 3 equal to 3 give 44100 Hz.
					switch((audioBuf[0] & 0x0C) >> 2){
						case 0:
							sampleRate = 5500;
							break;
						case 1:
							sampleRate = 11000;
							break;
						case 2:
							sampleRate = 22050;
							break;
						case 3:
							sampleRate = 44100;
							break;
						default:
							break;
					}

					audioType.configureAudioType(sampleRate, bitDepth, (audioBuf[0] & 0x01) == 0? 1:2, audioDataRate);
					if(needsDelay())
						emptyAudioSample = new JSampleBuffer(new byte[256], 0, 256, 0, 0, 0, 1);
	
				} else {
					
					// mp3: bytes 1 to 6 hold the frame header parsed for rate, channel mode (3
					// means mono) and bitrate.
					byte[] formatBlock = new byte[22];
					System.arraycopy(audioBuf, 1, formatBlock, 0, 6);
					bitstreamParser = BitstreamParser.createForType(BitstreamParser.MPA);
					int channels = bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, formatBlock, BitstreamParser.MPA_CHANNELS) ==  3? 1:2;
					audioType.configureAudioType(bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, formatBlock, BitstreamParser.MPA_SAMPLERATE), bitDepth, channels, bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, formatBlock, BitstreamParser.MPA_BITRATE));
					audioType.setFormatBlock(formatBlock);
				}
			}
		 	
			// Example: an average of 26 ms gives a frame rate of about 38.46.
			audioType.setFrameTime(frameTime);
			audioType.setFrameRate(1000f / frameTime);
			audioType.setDataSize(size);
						
			audioFilter = createSourceFilter(0, audioType);
			// `createSourceFilter` has just raised `filterCount`, so its last slot belongs to this
			// filter.
			filters[filterCount-1] = audioFilter;
			if(preBuffered)
				try{graph.play();}catch(Exception e){}
			
			return audioFilter != null;
		}catch (Exception e) {e.printStackTrace(); return false;}
	}


	/**
	 * Creates the video filter in the slot that `createSourceFilter` just counted.
	 */
	private boolean buildVideoFilter(){

		try{

			videoFilter = createSourceFilter(0, videoType);
			filters[filterCount-1] = videoFilter;
			return videoFilter != null;
			
		}catch (Exception e) {e.printStackTrace(); return false;}
	}
	
	
	// builds the video type from the first video packet of a stream without metadata
	private DSMediaType setupVideoType(byte[] magicPacket){
		
		// The codec id is the low nibble of the first byte; only codec 2 gets a picture size.
		videoCodecId = magicPacket[0] & 15;
		DSMediaType dsMediaType = new DSMediaType(DSMediaType.MT_VIDEO, codecSubType(0, magicPacket[0] & 15), 0);
		
		switch(videoCodecId){
			
			case 2:		// Sorenson H.263, picture size from the picture header
				
				DSJUtils.getBits(magicPacket, 25, 5);
				DSJUtils.getBits(magicPacket, 30, 8);
				// A 3-bit size code at bit 38. Codes 0 and 1 read 8- or 16-bit width and height;
				// codes 2 to 6 are fixed sizes, e.g. 5 gives 320×240.
				int sizeIndicator = DSJUtils.getBits(magicPacket, 38, 3);
				int x1 = 0;
				int y1 = 0;
				
				switch(sizeIndicator){
					
					case 0:
						
						x1 =  DSJUtils.getBits(magicPacket, 41, 8);
						y1 =  DSJUtils.getBits(magicPacket, 49, 8);
						break;
						
					case 1:
						
						x1 =  DSJUtils.getBits(magicPacket, 41, 16);
						y1 =  DSJUtils.getBits(magicPacket, 57, 16);
						break;
						
					case 2:
						
						x1 =  352;
						y1 =  288;
						break;

					case 3:
						
						x1 =  176;
						y1 =  144;
						break;
						
					case 4:
						
						x1 =  128;
						y1 =  96;
						break;

					case 5:
						
						x1 =  320;
						y1 =  240;
						break;
						
					case 6:
						
						x1 =  160;
						y1 =  120;
						break;
						
					default:
						break;
				}
				
				dsMediaType.setWidth(x1);
				dsMediaType.setHeight(y1);
				dsMediaType.setBitDepth(24);
				break;
				
			default:
				break;
		}
		
		return dsMediaType;
	}

	
	/**
	 * Accepts only an AVC configuration packet (0x17, packet type 0), builds the format block and
	 * header sample from it, and queues that sample first.
	 */
	private boolean checkMp4Startup(byte[] buffy, int offset, int length){
		
		DSJUtils.dump(5, "mp4 startup: ", buffy, 0, length);
		if(buffy[0] == 0x17 && buffy[1] == 0){

			// Bytes 11 and 12 hold the length of the first parameter set of the configuration
			// record, which starts at byte 5.
			int spsCount = ((buffy[11] & 0xFF) << 8) + (buffy[12] & 0xFF);
			// 16 leading bytes stay zero; the record occupies the rest, minus one skipped byte.
			byte[] formatBlock = new byte[16 + (length - 5) - 1];
			System.arraycopy(buffy, 5, formatBlock, 16, spsCount + 8);
			
			// The byte after the first parameter set is skipped. Example: length 20 copies 28
			// bytes from 5, then resumes at 34; a 60-byte packet yields a 70-byte block.
			int ppsOffset = 5 + (spsCount + 8 + 1);
			System.arraycopy(buffy, ppsOffset, formatBlock, 16 + (spsCount + 8), length-ppsOffset);
			videoType.setFormatBlock(formatBlock);

			// The header sample starts at offset 16 of the block and carries flag 32.
			videoHeaderSample = new JSampleBuffer(formatBlock, 16, formatBlock.length, 0, 0, 0, 32);
			try{pendingSamples.insertElementAt(videoHeaderSample, 0);} catch(Exception e){pendingSamples.add(videoHeaderSample);}
			
			formatBlockSet = true;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Runs once, synchronized, since the audio and video paths can both trigger it.
	 */
	private synchronized void flushPending(){
	
		if(bufferFlushed) return;
		// Live streams with codec 5 or 6 or zero minimum buffer drop everything queued and restart
		// the clocks.
		if(liveStream && (needsDelay() || getMinBufferTime() == 0)){
		
			pendingSamples.removeAllElements();
			lastAudioTime = 0;
			audioTime = 0;
			videoTime = 0;
		}
		// Delivers in queue order; the last audio time tracks the delivered audio samples.
		while(pendingSamples.size() > 0){
		
			JSampleBuffer s = (JSampleBuffer)pendingSamples.remove(0);
			if(s.getMediaType().getMajorType() == DSMediaType.MT_AUDIO){

				audioFilter.putSample(s);
				lastAudioTime = s.getSampleTime();
			} else if(s.getMediaType().getMajorType() == DSMediaType.MT_VIDEO)
				videoFilter.putSample(s);
		}
		bufferFlushed = true;
	}
	
	
	/**
	 * Builds the getStreamLength command: name, `id` as number, null, stream name. The 12-byte
	 * header has message stream id -1, written as 0.
	 */
	private static byte[] buildGetStreamLength(RTMPSource source, long id){
		
		String s = "getStreamLength";
		byte[] b = new byte[amfStringLength(source.streamName) + amfStringLength(s) + 9 + 1];
		int i = putAmfString(s, true, b, 0);
		i = putAmfNull(b, putAmfNumber(Double.doubleToLongBits(id), b, i));
		putAmfString(source.streamName, true, b, i);
		return buildChunk(12, 3, new byte[]{0, 0, 7}, b.length, RTMP_INVOKE, -1, b);
	}
	
	
	/**
	 * Builds the createStream command with an 8-byte header on channel 3.
	 */
	private static byte[] buildCreateStream(RTMPSource source, long id){
		
		String s = "createStream";
		byte[] b = new byte[amfStringLength(s) + 9 + 1];
		int i = putAmfString(s, true, b, 0);
		putAmfNull(b, putAmfNumber(Double.doubleToLongBits(id), b, i));
		return source.buildChunk(8, 3, b.length, RTMP_INVOKE, -1, b);
	}
	
	
	/**
	 * Builds a ping of event type 3: 2-byte type, 4-byte stream id (negative as 0) and the buffer
	 * length in ms, on channel 2.
	 */
	private static byte[] buildSetBufferPacket(RTMPSource source, int type, int stream, int ms){
		
		byte[] b = null;
		if(type == 3) b = new byte[10];
		int i = putInt(stream > 0 ? stream : 0, b, putShort((short)type, b, 0));
		if(ms >= 0 && b.length >= 10) putInt(ms, b, i);
		return source.buildChunk(12, 2, b.length, RTMP_PING, 0, b);
	}
	
	
	/**
	 * "clip.flv" becomes "clip", "song.mp3" becomes "mp3:song", "a.mp4" becomes "mp4:a"; names
	 * that already carry a prefix keep it.
	 */
	private static byte[] buildPlayPacket(RTMPSource source, String name, int start, int length){
		
		String stream = name;
		if(stream.toLowerCase().indexOf(".flv") > 0)
			stream = stream.substring(0, stream.toLowerCase().indexOf(".flv"));
		else if(stream.toLowerCase().indexOf(".mp3") > 0 && stream.toLowerCase().indexOf("mp3:") < 0)
			stream = "mp3:" + stream.substring(0, stream.toLowerCase().indexOf(".mp3"));
		else if(stream.toLowerCase().indexOf(".mp4") > 0 && stream.toLowerCase().indexOf("mp4:") < 0)
			stream = "mp4:" + stream;
		
		byte[] range = null;
		byte[] b;
		if(source.mp4){
			
			// AMF numbers 0 and -1000
			range = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xC0, (byte)0x8F, 0x40, 0, 0, 0, 0, 0};
			b = new byte[range.length + amfStringLength("play") + 9 + 1 + amfStringLength(stream)];
		} else b = new byte[amfStringLength("play") + 9 + 1 + amfStringLength(stream)];
		
		int i = putAmfString("play", true, b, 0);
		i = putAmfString(stream, true, b, putAmfNull(b, putAmfNumber(Double.doubleToLongBits(source.streamId), b, i)));
		if(source.mp4) System.arraycopy(range, 0, b, i, range.length);
		// Channel 8 with `transactionId` as the message stream id, the id read from the
		// createStream reply.
		return source.buildChunk(12, 8, b.length, RTMP_INVOKE, (int)source.transactionId, b);
	}
	
	
	/**
	 * Builds the seek command: name, transaction number, null and the target in ms as an AMF
	 * number.
	 */
	private static byte[] buildSeek(RTMPSource source, long ms){
		
		byte[] b = new byte[amfStringLength("seek") + 18 + 1];
		int i = putAmfString("seek", true, b, 0);
		i = putAmfNull(b, putAmfNumber(source.transactionId, b, i));
		putAmfNumber(Double.doubleToLongBits(ms), b, i);
		return source.buildChunk(12, 3, b.length, RTMP_INVOKE, (int)source.streamId, b);
	}
	
	
	/**
	 * Runs one scheduled seek: stops the graph, moves both clocks to the target, flushes every
	 * filter and writes the seek command directly to the socket. `seeking` then stays set until
	 * the server confirms.
	 */
	private final class SeekTask extends TimerTask{
		
		private int seekTo;
		
		private SeekTask(int ms){
		
			seekTo = ms;
		}
		
		public final void run(){
			
			try{
				
				if(!playable){
				
					sendEvent(11);
					return;
				}
				
				// Pausing the graph before flushing keeps it from consuming old samples during the
				// jump.
				graph.setGraphRate(0.0f);
				videoTime = audioTime = seekTo;
				DSJUtils.logln(1, "RTMP, init seek: " + videoTime + "  " + audioTime + "  " + graph.getTime() + " seekTo: " + seekTo);
				for(int i = 0; i < filters.length; i++){
					
					int ret = 0;
					// `true` is passed for the last filter; a zero return also calls `flush()`.
					if((ret = filters[i].flushBuffers(i == filters.length-1)) == 0) filters[i].flush();
				}
				sendEvent(10);
				seeking = true;
				outputStream.write(buildSeek(RTMPSource.this, seekTo));
			}catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	
	private final class ReaderThread extends WakeableThread {
		
		ReaderThread(){
			
			// Runs while the outer constructor is still executing, resetting the channel count and
			// arming the loop before `start`.
			numChannels = 0;			
			running = true;
		}
		
		
		public void run(){
			
			int available;

			// Used as the transaction number of the connect command.
			streamId = 1;
			
			try{	
			
				// A failed handshake is only printed; the state stays 0, so the loop idles until
				// closed.
				if(!handshake()) return;
			}catch(Exception ee){ee.printStackTrace();}
				
			while(running){
									
				try{
											
					// Nothing is read until the connect command has gone out.
					if(RTMPSource.this.connectState < 1) {
	
						try{Thread.currentThread().sleep(5);}catch (InterruptedException e){}
						continue;
					}
					
					if(RTMPSource.this.connectState == 2){
					
						// Non-live streams first ask for the stream length; live streams, or stage
						// 4, continue with createStream and a buffer ping.
						if(!liveStream && connectStage < 3){
								
							connectStage = 3;
							sendPacket(buildGetStreamLength(RTMPSource.this, streamId));
						} else if(liveStream || connectStage == 4){
								
							sendEvent(2);
							RTMPSource.this.connectState++;
							connectStage = 5;
							sendPacket(buildCreateStream(RTMPSource.this, streamId));
							// The buffer ping asks for at least 1000 ms, e.g. a live stream with
							// minimum 0 asks for 1000.
							sendPacket(buildSetBufferPacket(RTMPSource.this, 3, (int)streamId, getMinBufferTime() < 1000? 1000:getMinBufferTime()));
						}
					} else if(connectStage == 6 && streamName.length() > 0){	// RTMPSink's connection has no stream to play
		
						// Play is sent once the stream id is known (stage 6).
						RTMPSource.this.connectState++;
						connectStage = 7;			
						sendPacket(buildPlayPacket(RTMPSource.this, streamName, -1, -1));
					} else if(RTMPSource.this.connectState == 6){
						
						RTMPSource.this.connectState++;
					}
		
					// At most one queued outgoing message per pass.
					if(pendingRtmp != null && pendingRtmp.size() > 0){
						
						sendPacket((byte[])pendingRtmp.remove(0));
					}
					// `available` avoids blocking in `read`, so the state machine and the queue
					// keep running while the server is silent.
					if ((available = RTMPSource.this.inputStream.available()) == 0) {
						try{Thread.currentThread().sleep(5);}catch (InterruptedException e){}
						continue;
					}
	
					// The first byte of a chunk header; `readChunk` reads the rest.
					int chunkType = RTMPSource.this.inputStream.read();
					
					readChunk(RTMPSource.this.inputStream, chunkType);
					RTMPSource.this.bytesRead++;
					
					try{ sleep(1); } catch (InterruptedException e){}
					sendAck(bytesRead);
						
					synchronized(this){
										
						// Pause waits here while the graph is active; `setSourceRate` wakes the
						// thread through `signal`.
						while (sourcePaused && graph.getActive()) {wait(); }
					}
					
				} catch (Exception e) {
					
					// Any exception stops the loop for good.
					running = false;
					e.printStackTrace();
				}
			}
		}
	}
}
