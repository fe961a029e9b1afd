/*
 * Publishes a filtergraph's encoded video and audio samples to an RTMP server, wrapping each
 * sample as an FLV tag split into RTMP chunks. The constructor reads the negotiated media types to
 * pick FLV codec ids, build the AVC or AAC sequence headers and size the send queue. connect()
 * then runs the createStream and publish handshake by polling flags that propertyChange sets from
 * server events. sampleReceived routes each sample to writeSample, which rebuilds stream
 * timestamps and asks createHeader for chunk headers from per-channel state that must match what
 * was really sent. The bytes are then either sent at once or queued for SenderThread, which paces
 * them by time and drops non-key video frames while the output buffer is over dropLimit.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.SocketException;
import java.util.Vector;

/**
 * Muxes A/V streams into FLV and streams the resulting data to an RTMP server.
 * 
 * Supported audio codecs: MP3, AAC<br>
 * Supported video codecs: Sorenson Spark, H.264
 */
public class RTMPSink extends JSink implements PropertyChangeListener {

	/* publish types */
	/** Publish the stream as a recording on the server. */
	public static final int RECORD = 0x100;
	/** Append the stream to an existing recording on the server. */
	public static final int APPEND = 0x200;
	
	/**
	 * Shared by every sink built afterwards; the constructor copies it into timeout, and connect()
	 * waits up to that many milliseconds, five times as long for rtmpt.
	 */
	private static int connectionTimeout = 2000;

	/**
	 * Set by propertyChange when a "_result" event arrives; connect() polls it after createStream
	 * and clears it before and after the wait.
	 */
	private boolean resultReceived;
	/**
	 * Set by propertyChange once an onStatus or onFCPublish event carries code
	 * NetStream.Publish.Start; connect() fails with a timeout if it stays false.
	 */
	private boolean published;
	
	/**
	 * Loop condition of SenderThread; set true when the sender starts and false on CLOSING,
	 * close() or a socket error.
	 */
	private boolean running;
	/* samples are handed to the sender thread instead of being written directly */
	private boolean queued = true;
	/**
	 * rtmpt is set when the url contains "rtmpt:/" and lengthens every connect wait. fixAudioDelta
	 * makes audio times come from a fixed per-rate delta instead of sample times.
	 */
	private boolean rtmpt, fixAudioDelta;
	/* video frames are dropped until the next keyframe while the output buffer is over its limit */
	private boolean dropping, debug;
	
	/**
	 * Chunk stream ids; createHeader ORs them into 0xC0, so the one-byte continuation headers
	 * written between chunks are 0xC6 for video and 0xC5 for audio.
	 */
	private int videoChannel = 6, audioChannel = 5;
	/**
	 * FLV codec ids, also sent in the metadata: video 2 selects the Sorenson Spark path and 7
	 * H.264; audio 2 selects MP3 and 10 AAC.
	 */
	private int videoCodecId = 2, audioCodecId = 2;
	/**
	 * Only videoEncoderType 0 and audioEncoderType 10 or 11 trigger registry lookups in
	 * createMetaDataMessage; -1 means no match.
	 */
	private int audioEncoderType = -1, videoEncoderType = -1;

	/**
	 * messageStreamId is the stream id put in full chunk headers and in the publish, unpublish and
	 * metadata messages.
	 */
	private int streamId = 1, messageStreamId = 1;
	/**
	 * Most payload bytes per chunk; writeSample and writeMp3Frame split larger tags at this size
	 * and put a one-byte continuation header between parts.
	 */
	private int chunkSize = 128;
	/**
	 * lastAudioTime and lastVideoTime hold the last positive sample time per stream, from which
	 * audioTime and videoTime are advanced.
	 */
	private int lastAudioTime, lastVideoTime, firstVideoTime = -1, firstAudioTime = -1;
	/**
	 * Start at -1 so the first post-incremented test writes slot 0 of videoTimes or audioTimes.
	 */
	private int audioSampleIndex, videoSampleIndex; 
	/**
	 * audioDelta is the per-sample delta in fixed-delta mode; defaultAudioDelta is restored
	 * whenever audio is within 50 ms of video.
	 */
	private int audioDelta, defaultAudioDelta = -1, trackedVideoTime = -1, trackedAudioTime = -1;
	/**
	 * queueSize is how many samples SenderThread keeps queued before it sends; about that many
	 * samples stay buffered as latency.
	 */
	private int outputLimit, dropThreshold, queueSize, lastKeyframeTime;
	
	private long connectTime;
	/**
	 * The values 40 and 27 act as markers: writeSample only measures frame times while they are
	 * unchanged. At 25 fps the constructor still yields 40, so video is measured; at 30 fps it
	 * yields 33.3 and measurement is skipped.
	 */
	private float frameInterval = 40, audioInterval = 27;
	/**
	 * fileName becomes the text after the url's last slash and is sent with unpublish; title is
	 * the stream name used for publishing.
	 */
	private String fileName = "live", url, title;
	private String publishType = "live";
	
	/**
	 * avcConfig is the FLV video tag body carrying the AVC sequence header, except on the
	 * first-sample path, where it is the bare configuration record. aacConfig is the AAC sequence
	 * header tag body; each is sent once before the first frame of its stream.
	 */
	private byte[] avcConfig, aacConfig;
	/**
	 * Reused for every sample; videoBuffer grows when a frame does not fit, the audio and MP3
	 * buffers keep their size.
	 */
	private byte[] videoBuffer = new byte[1024*128], audioBuffer = new byte[4096];
	private byte[] mp3Buffer = new byte[2048];
	/**
	 * One row per chunk stream id 0..63: [0] type of the last header (-1 forces a full header
	 * next), [1] last delta, [2] last message length.
	 */
	private int[][] chunkState = new int[64][4];
	/**
	 * Times of the first video (8) and audio (16) samples, averaged to measure each stream's frame
	 * time.
	 */
	private int[] videoTimes = new int[8], audioTimes = new int[16];
	/**
	 * FLV audio tag byte for MP3: 0x20 puts codec 2 in the upper nibble, and the constructor ORs
	 * in channel, sample size and rate bits.
	 */
	private byte audioFlags = 0x20;
	/* parsers for the AAC and H.264 bitstreams */
	private BitstreamParser aacParser, videoParser;
	/**
	 * Name of the video encoder filter; connect() looks it up in the graph to reread the connected
	 * media type.
	 */
	private String encoderName;
	/**
	 * Created on the first writeSample when queued is set.
	 */
	private SenderThread sender;
	/**
	 * Previous MP3 sample, kept to drop an identical repeat.
	 */
	private JSampleBuffer lastAudioSample;
	private SinkBase audioEncoder;
	/**
	 * RTMP connection; being non-null makes connect() a no-op on later calls.
	 */
	private RTMPSource source;
	private boolean isMp3;
	/**
	 * Read and write positions while an AAC sample is split into chunks; reset to -1 and 0 when
	 * writeSample fails.
	 */
	private int sampleOffset = -1, writePos = 0;
	/**
	 * frameTime starts at 1000 so the first Math.min takes the stream's frame time; the sender's
	 * idle sleep derives from it. avgDelta first sums per-stream frame times, then holds their
	 * mean.
	 */
	private int videoCount, audioCount, prevVideoTime, prevAudioTime, videoFrameTime, audioFrameTime, avgDelta, frameTime = 1000, totalBitRate, overflowCount;
	/**
	 * Counted in writeSample and SenderThread and logged when the server reports the bytes it has
	 * read.
	 */
	private long bytesIn, bytesSent;
	private boolean hasVideo, hasAudio;
	/**
	 * Send queue ordered by sample time; writeSample fills it and SenderThread drains it.
	 */
	private Vector pendingSamples = new Vector();
	
	/**
	 * Creates a sink that publishes the encoded streams of the given filtergraph to an RTMP server.
	 * 
	 * @param filterGraph the filtergraph delivering the samples
	 * @param url RTMP destination url (rtmp:// or rtmpt://)
	 * @param title stream name on the server
	 * @param videoInfo video encoder info, may be <b>null</b>
	 * @param audioInfo audio encoder info, may be <b>null</b>
	 * @param flags RECORD or APPEND or'ed with further flags
	 * @throws Exception
	 */
	public RTMPSink(DSFiltergraph filterGraph, String url, String title, DSFilterInfo videoInfo, DSFilterInfo audioInfo, int flags) throws Exception {
		// videoFilterId, audioFilterId, videoType, audioType, streamCount, timeout and sinkGraph
		// read below are inherited fields.
		super(6, filterGraph, videoInfo, audioInfo, DSFilterInfo.doNotRender(), flags);

		DSEnvironment.getDebugLevel();

		// These assignments repeat the field initializers, so a changed default has to be changed
		// in both places.
		audioSampleIndex = -1;
		videoSampleIndex = -1;
		defaultAudioDelta = 27;
		trackedVideoTime = -1;
		trackedAudioTime = -1;
		outputLimit = 0;
		dropThreshold = 0;
		queueSize = 32;
		frameInterval = 40;
		audioInterval = 27;
		fileName = "live";
		publishType = "live";
		videoBuffer = new byte[1024 * 128];
		audioBuffer = new byte[4096];
		mp3Buffer = new byte[2048];
		chunkState = new int[64][4];
		videoTimes = new int[8];
		audioTimes = new int[16];
		audioFlags = (byte) 0x20;
		sampleOffset = -1;
		writePos = 0;

		
		// With no audio encoder the NullPointerException is swallowed and isMp3 stays false.
		try {
			isMp3 = audioInfo.getName().equalsIgnoreCase("MPEG Layer-3");
		} catch (NullPointerException npex) { }
		
		
		
		// Bits 8 and 9 of flags choose the publish type: RECORD (0x100) gives 1 and "record",
		// APPEND (0x200) gives 2 and "append"; neither or both bits leave "live".
		switch((flags>>8)&0x03) {
			case 1 : publishType = "record"; break;
			case 2 : publishType = "append"; break;
		}
		
		/* chunkstate info: 0: chunk type, 1: last delta time, 2: msg size */
		for(int i = 0; i < 64; i++) chunkState[i][0] = -1;
		/* use the connection timeout for this sink */
		timeout = connectionTimeout;
		this.url = url;
		if(this.url.toLowerCase().indexOf("rtmpt:/") != -1) rtmpt = true;
		this.title = title;
		try {
			// A url ending in "/app/name" gives fileName "name"; with no slash the last backslash
			// is used instead, otherwise "live" stays.
			if(url.indexOf("/") != -1) fileName = url.substring(url.lastIndexOf("/")+1);
			else if(url.indexOf("\\") != -1) fileName = url.substring(url.lastIndexOf("\\")+1);	
		} catch(Exception iex) {}
		
		// At debug level 6 every received sample time is logged with a "v" or "a" prefix.
		debug = DSEnvironment.getDebugLevel() == 6;
		
		/* identify the encoders, their settings may be read from the registry for the metadata */
		if(videoInfo != null) {
			// The first matching substring of the lowercased filter name sets the type;
			// encoderName is kept for any video encoder, matched or not.
			if(videoInfo.getName().toLowerCase().indexOf("ffdshow") != -1) videoEncoderType = 0;
			else if(videoInfo.getName().toLowerCase().indexOf("elecard avc video encoder sd") != -1) videoEncoderType = 1;
			else if(videoInfo.getName().toLowerCase().indexOf("elecard avc video encoder hd") != -1) videoEncoderType = 2;
			else if(videoInfo.getName().toLowerCase().indexOf("lead h264 encoder") != -1) videoEncoderType = 3;
			encoderName = videoInfo.getName();
		}
		if(audioInfo != null) {
			if(audioInfo.getName().toLowerCase().indexOf("lame") != -1) audioEncoderType = 10;
			else if(audioInfo.getName().toLowerCase().indexOf("elecard aac") != -1) audioEncoderType = 11;
		}
	
		// A positive filter id means a video stream was found; the same holds for audio below.
		if(videoFilterId > 0) {
			DSJUtils.dump(3, "subtype: 0x" + Long.toHexString(videoType.getSubType()), videoType.getFormatBlock(), 0, videoType.getFormatBlock().length); 
			hasVideo = true;
			switch(videoType.getSubType()) {
				// The format block of this subtype carries SPS and PPS, which are repackaged into
				// an FLV tag holding an AVCDecoderConfigurationRecord.
				case -1926401589 : {
					videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					/* build avcC from the SPS and PPS in the format block */
					byte[] formatBlock = videoType.getFormatBlock();
					int profile = videoType.getExtendedField(14);
					int level = videoType.getExtendedField(15);
					videoType.getExtendedField(16);
					byte[] nalHeader = videoParser.getHeader(102, formatBlock, 20);
					// ppsOffset is read from the parsed header; the SPS starts at 20 and the four
					// bytes in front of the PPS are left out of it.
					byte ppsOffset = nalHeader[2];
					int ppsSize = formatBlock.length - ppsOffset;
					int spsSize = ppsOffset - 24;
					byte[] sps = new byte[spsSize];
					System.arraycopy(formatBlock, 20, sps, 0, sps.length);
					byte[] pps = new byte[ppsSize];
					System.arraycopy(formatBlock, ppsOffset, pps, 0, pps.length);
					// Layout: tag byte and four zero bytes, version at 5, profile at 6, level at
					// 8, 0xFF and 0xE1 at 9 and 10, SPS length at 12, SPS from 13, PPS count, PPS
					// length, PPS. With a 10-byte SPS and 4-byte PPS the array is 30 bytes, PPS
					// count at 23, PPS length at 25, PPS from 26.
					avcConfig = new byte[spsSize + 15 + 1 + ppsSize];
					avcConfig[0] = 0x17;
					avcConfig[5] = 0x01;
					avcConfig[6] = (byte) profile;
					avcConfig[8] = (byte) level;
					avcConfig[9] = (byte) 0xFF;
					avcConfig[10] = (byte) 0xE1;
					avcConfig[12] = (byte) spsSize;
					System.arraycopy(sps, 0, avcConfig, 13, sps.length);
					avcConfig[spsSize+12+1] = 0x01;
					avcConfig[spsSize+12+3] = (byte) ppsSize;
					System.arraycopy(pps, 0, avcConfig, spsSize+12+4, pps.length);
					// Adds the parser's estimate, divided by 1000, to totalBitRate.
					totalBitRate += (int) (videoParser.parseInt(8051, null, videoType.getWidth() * videoType.getHeight(), profile, (int) videoType.getFrameRate())/1000f);
					DSJUtils.dump(4, "avcC: ", avcConfig, 0, avcConfig.length);
					break;
				}
				/* H264 */
				case 826496577 :
				case 828601953 :
					videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					// With an avcC box, the five bytes before avcCOffset fill positions 6 to 10
					// and the rest of the format block follows from 11.
					if(DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC") != -1) {
						int avcCOffset = DSJUtils.findFCC_BE(videoType.getFormatBlock(), "avcC") + 10;
						avcConfig = new byte[11 + (videoType.getFormatBlock().length-avcCOffset)];
						avcConfig[0] = 0x17;
						avcConfig[5] = 0x01;
						System.arraycopy(videoType.getFormatBlock(), avcCOffset-5, avcConfig, 6, 5);
						System.arraycopy(videoType.getFormatBlock(), avcCOffset, avcConfig, 6+5, videoType.getFormatBlock().length-avcCOffset);
						
						DSJUtils.dump(4, "avcC: ", avcConfig, 0, avcConfig.length);
					} else {
						// Without an avcC box, the format block from 16 holds a two-byte SPS
						// length, the SPS, a two-byte PPS length and the PPS. The record adds a
						// PPS count byte between them, hence the extra 1: a 10-byte SPS and 4-byte
						// PPS in a 34-byte block give a 30-byte array.
						avcConfig = new byte[11 + (videoType.getFormatBlock().length-16) + 1];
						avcConfig[0] = 0x17;
						avcConfig[5] = 0x01;
						avcConfig[6] = videoType.getFormatBlock()[19]; // profile idc
						avcConfig[8] = videoType.getFormatBlock()[21]; // level_idc
						avcConfig[9] = (byte) 0xFF;
						avcConfig[10] = (byte) 0xE1;
						/* get sps size */
						short spsLength = DSJUtils.readShort(videoType.getFormatBlock(), 16);
						System.arraycopy(videoType.getFormatBlock(), 16, avcConfig, 11, spsLength+2);
						avcConfig[11+spsLength+2] = 0x01;
						/* get pps size */
						short ppsLength = DSJUtils.readShort(videoType.getFormatBlock(), 16 + spsLength+2);
						System.arraycopy(videoType.getFormatBlock(), 16 + spsLength+2, avcConfig, 11+spsLength+2+1, ppsLength+2);
						DSJUtils.dump(4, "avcC: ", avcConfig, 0, avcConfig.length);
					}
					break;
				// For this subtype avcConfig stays null and writeSample builds it from the first
				// sample.
				case 875967048 :
					videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					/* avcC is built from the first sample */
					break;
				// Any other subtype keeps videoCodecId 2 and takes the Sorenson Spark path.
				default :
					break;
			}
			frameTime = Math.min(videoType.getFrameTime(), frameTime);
			// For example 30 fps gives 33.3 ms; a zero rate keeps the marker 40.
			if(videoType.getFrameRate() > 0) frameInterval = (float) 1000/videoType.getFrameRate();
			avgDelta += videoType.getFrameTime();
		}
		if(audioFilterId > 0) {
			hasAudio = true;
			/* DV sources get a fixed audio delta */
			if(filterGraph.type == 3 || ((filterGraph.type == 4) && 
				((DSCapture) filterGraph).getActiveVideoDevice() != null && ((DSCapture) filterGraph).getActiveVideoDevice().getFilterInfo().getPath().indexOf("avc") != -1 && ((DSCapture) filterGraph).getActiveAudioDevice() == null) ) {
				
				DSJUtils.logln(3,"RTMPSink - DVSource, using fix audio delta");
				// In this mode sample times are ignored and each audio sample advances audioTime
				// by audioDelta.
				fixAudioDelta = true;
			}

			// Subtype 85 takes the MP3 path and 255 or 256 the AAC path; anything else aborts
			// construction before connect.
			switch(audioType.getSubType()) {
				case 85 :
					audioCodecId = 2;
					audioFlags = (byte) 0x20;
					// Bit 0 marks stereo, bit 1 16-bit samples and bits 2 and 3 the rate: stereo
					// 16-bit 44100 Hz gives 0x20|0x01|0x02|0x0C = 0x2F; other rates leave the rate
					// bits 0.
					audioFlags |= (audioType.getNumChannels()==2) ? 0x01 : 0x00;
					audioFlags |= (audioType.getBitDepth() == 8) ? 0x00 : 0x02;
					
					if(audioType.getSampleRate() == 44100) audioFlags |= 0x0C;
					else if(audioType.getSampleRate() == 22050) audioFlags |= 0x08;
					else if(audioType.getSampleRate() == 11025) audioFlags |= 0x04;
					// MP3 samples are handed to this encoder in writeSample; processSample writes
					// each MP3 frame.
					audioEncoder = SinkBase.create(3, audioType, this);
					break;
				case 255 :
				case 256 :
					audioCodecId = 10;
					aacParser = BitstreamParser.createForType(BitstreamParser.AAC);
					/* AAC sequence header with the audio specific config from the format block */
					aacConfig = new byte[]{(byte) 0xAF, 0x00,
											audioType.getFormatBlock()[0], audioType.getFormatBlock()[1],
											0x06
											};
					break;
				default: throw new DSJException("RTMPSink - unsupported audio type", DSJException.E_UNSUPPORTED);
			}
			// For example 44100 Hz gives 23 ms per sample; other rates leave audioDelta 0.
			if(fixAudioDelta) {
				/* fixed deltas per sample rate */
				if(audioType.getSampleRate() == 32000) audioDelta = 32;
				else if(audioType.getSampleRate() == 44100) audioDelta = 23;
				else if(audioType.getSampleRate() == 48000) audioDelta = 21;
				defaultAudioDelta = audioDelta;
				avgDelta += audioDelta;
			} else avgDelta += audioType.getFrameTime();
			// Audio bit rate enters totalBitRate in kbit/s.
			totalBitRate += (int) (audioType.getBitRate() / 1000f);
			frameTime = Math.min(audioType.getFrameTime(), frameTime);
		}
		DSJUtils.logln(3, "RTMPSink, nr. of streams: " + streamCount + " vID: " + videoFilterId + " aID: " + audioFilterId);
		/* queue size for the sender thread */
		avgDelta /= streamCount;
		// avgDelta is clamped to 30 when outside 1..100, and the queue holds about a second of
		// samples but at least 32. An average of 40 ms gives max(32, 25) = 32 and 20 ms gives 50;
		// a single stream always uses 10.
		if(avgDelta <= 0 || avgDelta > 100) avgDelta = 30;
		queueSize = Math.max(32, 1000 / avgDelta);
		if(streamCount == 1) queueSize = 10;
		DSJUtils.logln(4, "RTMPSink, avg. delta: " + avgDelta + " queue size: " + queueSize);
		// Server replies arrive as graph events; connect() relies on this listener to see them.
		this.sinkGraph.addPropertyChangeListener(this);
		// With flag 8 set the caller must call connect(); until then writeSample discards every
		// sample because started is false.
		if((flags & 8) == 0) connect();
	}
	
	
	/**
	 * Opens the connection to the server, creates and publishes the stream and sends the stream metadata.
	 * Called from the constructor unless flag 8 is set.
	 */
	public void connect() throws Exception {
		
		// Only the first call connects; later ones return at once.
		if(source != null) return;
		
		connectTime = System.currentTimeMillis();

		// Bit 0x2000 of the sink flags is passed on to the source; if opening fails the graph is
		// stopped and the exception rethrown.
		try { source = new RTMPSource(url, "", 0x60 | (flags & 0x2000), this); } 
		catch(Exception sex) { sinkGraph.stop(); throw sex; }

		/* wait for connection to be established */
		int cTime = 0;
		// Waits in 20 ms steps for propertyChange to see "Connection succeeded.", up to timeout or
		// five times it for rtmpt, e.g. 2000 ms or 10000 ms.
		while(this.connected == false) {
			if((cTime += 20) > (rtmpt ? 5 : 1)*timeout) throw new DSJException("Connection failed, timeout", DSJException.E_TIMEOUT);
			try { Thread.currentThread().sleep(20); } catch(Exception rie) {} 
		}

		// Command message (type 20) createStream with transaction id 2 and no command object.
		sendRTMP(new RTMPMessage(20, new AMFType[] { 
				new AMFType(2, "createStream"),
				/* transaction ID */
				new AMFType(0, new Double(2)),
				/* no command object */
				new AMFType(5, null),
				}
				));

		int pTime = 0;
		int pollInterval = rtmpt ? 500 : 200;
		
		resultReceived = false;
		
		// The counter is incremented before the test, so with 200 ms steps and a 2000 ms timeout
		// there are at most nine sleeps, about 1800 ms.
		while(!resultReceived && (pTime += pollInterval) < (rtmpt ? 5 : 1)*timeout) {
			try { Thread.currentThread().sleep(pollInterval); } catch(Exception iex) {}
		}

		if(!resultReceived) throw new DSJException("CreateStream failed, timeout", DSJException.E_TIMEOUT); 

		resultReceived = false;
		
		try { Thread.currentThread().sleep(100); } catch(Exception iex) {}
		
		// Publishes on messageStreamId with the stream name title and the type chosen in the
		// constructor.
		sendRTMP(new RTMPMessage(4, messageStreamId, 20, new AMFType[] {
				new AMFType(2, "publish"),
					/* transaction ID */
					new AMFType(0, new Double(0)),
					/* no command object */
					new AMFType(5, null),
					/* stream name */
					new AMFType(2, title),
					new AMFType(2, publishType)
			}
		));

		/* wait until publish is acknowledged or timeout */
		pTime = 0; // in ms
		
		while(!published && (pTime += pollInterval) < (rtmpt ? 5 : 1)*timeout) {
			try { Thread.currentThread().sleep(pollInterval); } catch(Exception iex) {}
		}
		
		if(!published) throw new DSJException("Stream not published, timeout", DSJException.E_TIMEOUT);
		
		/* try to get valid videotype from encoder node */
		if(((encoderName != null) && (flags & 8) != 0) || ((flags & 6) != 0)) {
			try {
				videoType = sinkGraph.findFilterByName(encoderName).getPin(0, 0).getConnectionMediaType();
				if(videoType.getFrameRate() <= 0f || videoType.getFrameRate() == 25) videoType.setFrameRate(1000f/videoType.getFrameTime());
				DSJUtils.logln(4, "videoType from encoder "+videoType);
			} catch(Exception ex) { }
		}
		
		// Metadata is sent only after publishing has been acknowledged.
		sendRTMP(createMetaDataMessage());
		
		try { Thread.currentThread().sleep(500); } catch(Exception iex) {}
		
		// User control message (type 4) on chunk stream 2 with event 3, the stream id and 0.
		sendRTMP(new RTMPMessage(2, 0, 4, new AMFType[] { 
				new AMFType(16, Integer.valueOf(3)),
				new AMFType(4, Integer.valueOf(streamId)),
				new AMFType(4, Integer.valueOf(0)),
			}));

		// started opens writeSample for samples.
		this.started = true;
		this.setState(1);
	}
	
	/**
	 * 
	 * Set connection timeout globally.
	 * 
	 * @param timeout timeout value in milliseconds
	 */
	public static void setConnectionTimeout(int timeout) {
		// Sinks already constructed keep the timeout they copied.
		connectionTimeout = timeout;
	}
	
	/**
	 * Overridden from super to adjust the queue size.
	 * 
	 * @param frameDelta time span to be covered by the queue
	 */
	@Override
	final void computeQueueSize(int frameDelta) {
		// For example frameDelta 2000 with avgDelta 25 gives 80; short spans still keep 32.
		queueSize = Math.max(32, frameDelta / avgDelta);
	}
	
	/**
	 * 
	 * Send (complete) RTMP message object.
	 * 
	 * @param message
	 * @throws Exception writing to stream failed, most probably as a result if connection has been lost
	 */
	public void sendRTMP(RTMPMessage message) throws Exception {
		// Whole messages go through here; writeSample sends raw, already chunked bytes through the
		// source's byte-array overload.
		this.source.sendRTMP(message);
	}
	
	/**
	 * 
	 * Get current chunkSize (default=128)
	 * 
	 * @return current chunkSize
	 */
	public int getChunkSize() {
		return chunkSize;
	}
	
	/**
	 * Sets the chunk size used for transmitting messages and announces it to the server.
	 * 
	 * @param cSize chunk size for transmitting messages
	 * @throws Exception writing msg to socket failed
	 */
	public void setChunkSize(int cSize) throws Exception {
		// Stored before the announcement, so tags split afterwards use the new size; the set chunk
		// size message is type 1 on chunk stream 2.
		chunkSize = cSize;
		/* inform the server of the new chunk size */
		sendRTMP(new RTMPMessage(2, 0, 1, new AMFType[]{ new AMFType(4, Integer.valueOf(cSize)) }));
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		
		// Server events carry alternating key and value strings in the old value.
		if(DSJUtils.getEventType(pce) == DSFiltergraph.RTMP_EVENT) {
			String id = pce.getPropagationId().toString();
			boolean notify = true;
			// A numeric propagation id equal to this sink's id marks an event this sink re-fired
			// itself and is ignored; a non-numeric id is still read but not re-fired.
			try { if(Integer.parseInt(id) == this.getID()) return; }
			catch(Exception nex) { notify = false; }
			
			try {
				String[] la_updates = (String[]) pce.getOldValue();
				for(int i = 0; i < la_updates.length; i+=2) {
					DSJUtils.logln(4,la_updates[i]+" - "+la_updates[i+1]);
					if(la_updates[i+1].equalsIgnoreCase("Connection succeeded.")) connected = true;	
					if(la_updates[i+1].equalsIgnoreCase("_result")) resultReceived = true;
					la_updates[i+1].equalsIgnoreCase("onBWDone");
					if(la_updates[i+1].equalsIgnoreCase("onFCPublish") || la_updates[i+1].equalsIgnoreCase("onStatus")) {
						// Only an onFCPublish or onStatus event whose "code" entry is
						// NetStream.Publish.Start sets published.
						if(findValue("code", la_updates).equalsIgnoreCase("NetStream.Publish.Start")) published = true;
					}
					/* log throughput */
					if(la_updates[i].equalsIgnoreCase("Bytes read")) 
							DSJUtils.logln(4, "total bytes in: "+bytesIn+"\ntotal bytes sent: "+bytesSent+"\nServer received: "+la_updates[i+1]);
				}
				// Re-fired with this sink's id so that its own listener drops it the next time.
				if(notify) {
					pce.setPropagationId(String.valueOf(this.getID()));
					sinkGraph.setEvent(pce, DSFiltergraph.GD);
				}
            } catch(Exception ex) {}
		} else if(DSJUtils.getEventType(pce) == DSFiltergraph.SOURCE_STATE_CHANGED) {
			// Source state 11 makes the sink send unpublish with title and fileName; a failed send
			// is ignored.
			if(DSJUtils.getEventValue_int(pce) == 11) {
				try {
					sendRTMP(new RTMPMessage(4, messageStreamId, 20, new AMFType[] { 
						new AMFType(2, "unpublish"),
						/* transaction ID */
						new AMFType(0, new Double(0)),
						/* no command object */
						new AMFType(5, null),
						new AMFType(2, title),
						new AMFType(2, fileName)
						}
					));
				} catch(Exception iex) {}
			}	
		} else if(DSJUtils.getEventType(pce) == DSFiltergraph.CLOSING) {
			// Ends the SenderThread loop.
			running = false;
		} else if(DSJUtils.getEventType(pce) == DSFiltergraph.CLOSED) {
			close();	
		}
	}
	
	@Override
	public void close() {
		
		/* will close socket with flushToServer == true */
		try {              
			DSJUtils.logln(7, "RTMPSink close");
			running = false;
			// Passing true flushes pending data to the server before the socket closes.
			source.closeSource(true);
		} catch(Exception ex) {}
	}
	
	private static String findValue(String key, String[] keyValArray) {
		// Returns the value after the first key that matches case-insensitively, or null when none
		// does.
		for(int i = 0; i < keyValArray.length; i+=2) if(keyValArray[i].equalsIgnoreCase(key)) return keyValArray[i+1];  
		return null;
	}
	
	/**
	 * Builds the onMetaData array as alternating name and value entries; videodatarate and
	 * audiodatarate are added only when a value can be found.
	 */
	private RTMPMessage createMetaDataMessage() {
		Vector list = new Vector();
		
		list.add(new AMFType(2, "title", false));
		list.add(new AMFType(2, title));
		
		if(videoType != null) {
			list.add(new AMFType(2, "framerate", false));
            list.add(new AMFType(0, new Double(videoType.getFrameRate())));
            list.add(new AMFType(2, "width", false));
            list.add(new AMFType(0, new Double(videoType.getWidth())));
            list.add(new AMFType(2, "height", false));
            list.add(new AMFType(0, new Double(videoType.getHeight())));
		
            if(videoEncoderType == 0) {
            	/* read the encoder settings from the registry */
            	String keyPath = "SOFTWARE\\GNU\\ffdshow" + ((System.getProperty("os.arch").indexOf("64") != -1) ? "64_enc" : "_enc");
            	try {
            		int value = Registry.getSubKeyValue_Int(1, keyPath, "bitrate1000");
            		list.add(new AMFType(2, "videodatarate", false));
            		list.add(new AMFType(0, new Double(value)));
            	} catch(Exception sax) {}

            	try {
            		int value = Registry.getSubKeyValue_Int(1, keyPath, "max_key_interval");
            		list.add(new AMFType(2, "videokeyframe_frequency", false));
            		list.add(new AMFType(0, new Double(value)));
            	} catch(Exception sax) {}
            } else if(videoType.getBitRate() > 0) {
            	list.add(new AMFType(2, "videodatarate", false));
            	list.add(new AMFType(0, new Double(videoType.getBitRate())));
            }
            
            list.add(new AMFType(2, "videocodecid", false));			
            list.add(new AMFType(0, new Double(videoCodecId)));

            /* profile and level for H.264 */
        	if(videoCodecId == 7 && (videoType.getExtendedField(15) > 0)) {
        			list.add(new AMFType(2, "avclevel", false));
        			list.add(new AMFType(0, new Double(videoType.getExtendedField(15))));
        			list.add(new AMFType(2, "avcprofile", false));
        			list.add(new AMFType(0, new Double(videoType.getExtendedField(14))));
            }
		}
		if(audioType != null) {
			list.add(new AMFType(2, "audiosamplerate", false));			
            list.add(new AMFType(0, new Double(audioType.getSampleRate())));			
            list.add(new AMFType(2, "audiochannels", false));
            list.add(new AMFType(0, new Double(audioType.getNumChannels())));
            list.add(new AMFType(2, "audiocodecid", false));
            list.add(new AMFType(0, new Double(audioCodecId)));
            if(audioType.getBitRate() > 0) {
            	 list.add(new AMFType(2, "audiodatarate", false));
                 // The bit rate is divided by 1000 before it is sent.
                 list.add(new AMFType(0, new Double(audioType.getBitRate()/1000)));
            } else {
            	// With no audio bit rate, the matched encoder's registry setting is tried instead.
            	if(audioEncoderType == 10) {
            		try {
            			int value = Registry.getSubKeyValue_Int(1, "Software\\GNU\\LAME MPEG Layer III Audio Encoder Filter", "Bitrate");
            			list.add(new AMFType(2, "audiodatarate", false));
            			list.add(new AMFType(0, new Double(value)));
            		} catch (Exception sax) {}
            	} else if(audioEncoderType == 11) {
            		try {
            			int value = Registry.getSubKeyValue_Int(1, "Software\\Elecard\\Elecard AAC Audio Encoder\\java.exe", "Bit rate (kbps)");
            			list.add(new AMFType(2, "audiodatarate", false));
            			list.add(new AMFType(0, new Double(value)));
            		} catch (Exception sax) {}
            	}
            }
		}
		// The list is copied to an array for the ECMA array element and then emptied.
		AMFType[] elements = new AMFType[list.size()];
		list.copyInto(elements);
		list.removeAllElements();
		/* onMetaData as data message (type 18) */
		return new RTMPMessage(4, 1, 18, new AMFType[]{ 
				new AMFType(2, "@setDataFrame"),
				new AMFType(2, "onMetaData"),
				new AMFType(3, elements),
				new AMFType(9, null)

				}
		);
	}
	
	/**
	 * Called when a sample has been received, passes it on to the video or audio path.
	 * 
	 * @param buffer the received DSSampleBuffer
	 */
	@Override
	public void sampleReceived(SampleBuffer buffer) {
		
		// Samples from any other filter are ignored, and any exception from writing is swallowed.
		final DSSampleBuffer sample = (DSSampleBuffer) buffer;
		
		try {
			if(sample.getFilterID() == videoFilterId) {
				writeSample(0, sample);
				if(debug) DSJUtils.logln("v "+buffer.getSampleTime());
			} else if(sample.getFilterID() == audioFilterId) {
				writeSample(1, sample);
				if(debug) DSJUtils.logln("a "+buffer.getSampleTime());
			}
		} catch(Exception sx) {}
	}

	/**
	 * Packs a sample into FLV tags and RTMP chunks and sends or enqueues it.
	 * 
	 * @param type 0 for video, 1 for audio
	 * @param buffer the sample
	 */
	private synchronized void writeSample(final int type, final DSSampleBuffer buffer) {
		// Until connect() finishes, and after close, samples are discarded.
		if(!this.started || this.closed) return;
		
		// The sender is started on the first sample and sets running at the same time.
		if(this.queued && sender == null) {
			running = true;
			sender = new SenderThread();	
			(new Thread(sender)).start();
		}
		
		try {
			byte[] data = buffer.getSample();
			int size = buffer.getSampleLength();
			
			int outPtr = 0, offset = 0, chunkCount = 0;
			int nal_unit_type = 0, b_keyframe = buffer.getSampleFlags();

			// Empty samples are skipped before counters or times change.
			if(size <= 0) return;
			
			// A sample matching the previous one over the shorter length counts as a duplicate,
			// e.g. 417 bytes equal to the first 417 of a longer one, and is dropped.
			if(this.isMp3 && type == 1) {
				if(lastAudioSample == null) lastAudioSample = buffer.persist();
				else try {
					boolean eq = true;
					for(int i = 0; i < Math.min(lastAudioSample.getSampleLength(), size); i++) {
						if(lastAudioSample.getSample()[i] != data[i]) {
							eq = false;
							break;
						}
					}
					if(eq) {
						DSJUtils.logln(4, "got equal sample twice");
						return;
					}
				} catch(Exception exx) {
					exx.printStackTrace();
				}
			}
			this.bytesIn += size;
			
			try {
				// Uses the filter id, not the type argument, to pick the stream.
				updateSampleTime(buffer.getFilterID() == videoFilterId ? 0 : 1,  buffer.getSampleTime());
			} catch(Exception dex) {}
			
			switch(type){
				case 0:
					// videoCount counts every video call, including frames dropped further down.
					videoCount++;
					if(videoCount >= 2 && firstVideoTime < 0)
						firstVideoTime = buffer.getSampleTime();
					/* derive the video frame time from the first timestamps */
					if(videoCount > 2 && frameInterval == 40 && videoSampleIndex++ < videoTimes.length-1) {
						videoTimes[videoSampleIndex] = buffer.getSampleTime();
						if(videoSampleIndex >= videoTimes.length-1) {
							int keyLag = 0;
							for(int i = videoTimes.length-1; i > 0; i--) {
								keyLag += (videoTimes[i]-videoTimes[i-1]); 
							}
							videoType.setFrameTime((int)((float)keyLag/(videoTimes.length-1))); 
							videoFrameTime = videoType.getFrameTime();
							frameInterval = (float) 1000/(videoType.getFrameRate());
							frameTime = audioFrameTime > 0 ? Math.min(videoType.getFrameTime(), audioFrameTime) : videoType.getFrameTime();
							if(queued) sender.setSleepTime(frameTime - 9);
						}
					}
					// videoTime advances by the sample-time gain, or by one measured frame time
					// when the timestamp did not move forward. Last 1000 and new 1040 add 40; a
					// repeated 1000 adds videoFrameTime, which is 0 until measured.
					if(buffer.getSampleTime() > lastVideoTime) this.videoTime += (buffer.getSampleTime()-lastVideoTime);
					else this.videoTime += videoFrameTime;
					if(buffer.getSampleTime() > 0)
						lastVideoTime = buffer.getSampleTime();

					int deltaTime;
					// SenderThread can set videoTime back to audioTime, so this delta can be
					// negative; such a frame is skipped.
					if((deltaTime = this.videoTime-this.prevVideoTime) < 0) {
						DSJUtils.logln(4,"RTMPSink, negative video delta "+buffer.getSampleTime()+" "+this.videoTime+" " +this.prevVideoTime); 
						break;
					}
					buffer.setDeltaTime(deltaTime);
					int vTime = this.videoTime; 
					this.prevVideoTime = this.videoTime;
					
					switch(videoCodecId) {
						/* Sorenson Spark */
						case 2 :
							// The message length includes the one-byte FLV video tag header.
							byte[] header = createHeader(videoChannel, deltaTime, size+1); 
							/* make sure videoBuffer is large enough */
							if(size+header.length+size/chunkSize > videoBuffer.length)
								videoBuffer = new byte[Math.max((int) (videoBuffer.length * 1.5f), size+header.length+size/chunkSize+1)];
							// The first video message gets timestamp 0 in its header.
							if(videoCount == 1) writeTimestamp(header, 0);
							System.arraycopy(header, 0, videoBuffer, 0, header.length);
							// Bit 43 of the frame data being 0 marks an inter frame as disposable.
							boolean disposable = DSJUtils.getBits(data, 43, 1) == 0;
							/* FLV video tag: frame type in the upper, codec id in the lower nibble */
							videoBuffer[header.length] = (byte) ((b_keyframe & 1) != 0 ? 0x12 : disposable ? 0x32 : 0x22);
							/* write frame data, fragment into chunkSize blocks */
							if(size <= chunkSize - 1) {
								System.arraycopy(data, 0, videoBuffer, header.length+1, size);
								if(queued) sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, size+header.length+1, vTime, 0, deltaTime, b_keyframe));
								else source.sendRTMP(videoBuffer, 0, size+header.length+1);
								break;
							} else {
								offset = header.length+1;
								while(outPtr < size) {
									// The first chunk carries one frame byte fewer for the tag
									// byte. With chunkSize 128 and 300 bytes the parts are 127,
									// 128 and 45, joined by two 0xC6 bytes.
									int len = chunkSize - (chunkCount++ > 0 ? 0 : 1);
									// A frame of exactly chunkSize bytes is sent as chunkSize - 1
									// bytes and a one-byte remainder.
									if(size != chunkSize) { 
										if(outPtr+chunkSize >= size) len = size-outPtr;
									} else if(chunkCount > 1) len = size-outPtr;
									 try { 
										 System.arraycopy(data, outPtr, videoBuffer, offset, len);
									 } catch(Exception ioo) { 
										 DSJUtils.logln("RTMPSink "+size+" "+outPtr+" "+offset+" "+len);
										 break; 
									 }
									outPtr+=len;
									offset+=len;
									// 0xC6 is the one-byte continuation header for chunk stream 6.
									if(outPtr < size) videoBuffer[offset++] = (byte) 0xC6;
									
								}
								if(queued) sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, offset, vTime, 0, deltaTime, b_keyframe));
								else source.sendRTMP(videoBuffer, 0, offset);
								break;
							} 
						/* H264 */
						case 7 :
							/* write initial avcC before writing first data packet */
							if(videoCount == 1) {
								// The sequence header goes straight to the socket with delta and
								// timestamp 0, ahead of any queued frame; chunkState is reset
								// before and after so both it and the next frame get full headers.
								if(avcConfig != null) {
									chunkState[videoChannel][0] = -1;
									writeTimestamp(header = createHeader(videoChannel, 0, avcConfig.length), 0);
									System.arraycopy(header, 0, videoBuffer, 0, header.length);
									System.arraycopy(avcConfig, 0, videoBuffer, header.length, avcConfig.length);
									source.sendRTMP(videoBuffer, 0, header.length+avcConfig.length);
									DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, header.length+avcConfig.length);
									chunkState[videoChannel][0] = -1;
								} else if(DSJUtils.findFCC(data, 0, "x264", true) != -1 && DSJUtils.findFCC(data, 0, "x264", true) < 48) {
									/* no avcC yet: build it from the SPS and PPS of the first sample */
									byte[] sps = videoParser.getHeader(102, data, 5), pps = videoParser.getHeader(102, data, (sps[1]&0xFF) << 8 | sps[2]&0xFF),
										iTest = videoParser.getHeader(102, data, (pps[1]&0xFF) << 8 | pps[2]&0xFF);
									int spsSize = ((pps[1]&0xFF) << 8 | pps[2]&0xFF) - ((sps[1]&0xFF) << 8 | sps[2]&0xFF) - 4;
									int ppsSize = ((iTest[1]&0xFF) << 8 | iTest[2]&0xFF) - ((pps[1]&0xFF) << 8 | pps[2]&0xFF) - 4;
									
									/* AVCDecoderConfigurationRecord */
									avcConfig = new byte[11 + spsSize +ppsSize];
									
									avcConfig[0] = 0x01; // configuration version
									avcConfig[7] = (byte) spsSize;
									avcConfig[8+spsSize] = 0x01;
									avcConfig[9+spsSize] = 0x00;
									avcConfig[10+spsSize] = (byte) ppsSize;
									System.arraycopy(data, ((sps[1]&0xFF) << 8 | sps[2]&0xFF), avcConfig, 8, spsSize);
									System.arraycopy(data, ((pps[1]&0xFF) << 8 | pps[2]&0xFF), avcConfig, spsSize+11, ppsSize);
									// Bytes 9 and 11 are the SPS bytes after its NAL header,
									// profile_idc and level_idc; they fill the media type when it
									// has no profile yet.
									if(videoType.getExtendedField(14) == 0) {
										videoType.setExtendedField(14, avcConfig[9]&0xFF);
										videoType.setExtendedField(15, avcConfig[11]&0xFF);
										totalBitRate += (int)(videoParser.parseInt(8051, null, videoType.getWidth() * videoType.getHeight(), videoType.getExtendedField(14), (int) videoType.getFrameRate())/1000f);
									}
									avcConfig[1] = avcConfig[9];
									avcConfig[3] = avcConfig[11];
									avcConfig[4] = (byte) 0xFF;
									avcConfig[5] = (byte) 0xE1;
									chunkState[videoChannel][0] = -1;
									// The five extra bytes are tag byte 0x17, packet type 0 and a
									// zero composition time.
									writeTimestamp(header = createHeader(videoChannel, 0, avcConfig.length+5), 0);
									System.arraycopy(header, 0, videoBuffer, 0, header.length);
									videoBuffer[header.length] = 0x17;
									for(int i = 0; i < 4; i++)
										videoBuffer[header.length+1+i] = 0x00;
									System.arraycopy(avcConfig, 0, videoBuffer, header.length+5, avcConfig.length);
									source.sendRTMP(videoBuffer, 0, header.length+avcConfig.length+5);
									DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, header.length+avcConfig.length+5);
									// Counting the sequence header as a video message makes the
									// later first-message timestamp reset no longer apply.
									videoCount++;
									chunkState[videoChannel][0] = -1;
								}
							}
							/* write data packet */
							int nextNal_pos = 0;
							
							/* with start codes, find the first slice NAL; otherwise the sample must hold a single length-prefixed NAL */
							if(DSJUtils.MPEGStart(data , 0, 4)) {
								while(nextNal_pos != -1 && nextNal_pos < size) {
									byte[] nals = videoParser.getHeader(102, data, nextNal_pos);
									if(nals == null) {
										nextNal_pos = -1;
										break;
									}
									nal_unit_type = nals[0] & 0x1F;
									nextNal_pos = ((nals[1]&0xFF) << 8 | nals[2]&0xFF);
									/* skip everything but slices */
									if(nal_unit_type == 1 || nal_unit_type == 5) {
										b_keyframe &= ~1;
										if(nal_unit_type == 5) b_keyframe |= 1;
										break;
									}
								}	
							} else {
								// Otherwise the sample must be one NAL with a four-byte big-endian
								// length equal to size - 4; anything else is dropped.
								if(DSJUtils.readInt(data, 0) != size-4) {
									DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
									return;
								}
								nextNal_pos = 4;
								nal_unit_type = data[nextNal_pos] & 0x1F;
								if(nal_unit_type == 1 || nal_unit_type == 5) {
									b_keyframe &= ~1;
									if(nal_unit_type == 5) b_keyframe |= 1;
								}
							}
							if(nextNal_pos < 0) return;
							int nalSize = size - nextNal_pos;
							// Nine bytes precede the NAL: tag byte, packet type, three-byte
							// composition time and the four-byte length.
							header = createHeader(videoChannel, deltaTime, nalSize+9); 
							/* make sure videoBuffer is large enough */
							if(nalSize+9+header.length+nalSize/chunkSize > videoBuffer.length)
								videoBuffer = new byte[Math.max((int) (videoBuffer.length * 1.5f), nalSize+9+header.length+nalSize/chunkSize+1)];
							if(videoCount == 1) writeTimestamp(header, 0);
							System.arraycopy(header, 0, videoBuffer, 0, header.length);
							videoBuffer[header.length] = (byte) ((b_keyframe & 0x01) != 0 ? 0x17 : 0x27);
							// Packet type 1 marks NAL unit data, as opposed to the sequence
							// header.
							videoBuffer[header.length+1] = 0x01;
							for(int t = 0; t < 3; t++) videoBuffer[header.length+2+t] = 0x00; // cts = 0
							/* NAL length prefix */
							DSJUtils.writeInt(nalSize, videoBuffer, header.length+5);
							
							if(nalSize <= chunkSize-9) {
								System.arraycopy(data, nextNal_pos, videoBuffer, header.length+9, nalSize);
								if(queued) sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, nalSize+header.length+9, this.videoTime, 0, deltaTime, b_keyframe));
								else source.sendRTMP(videoBuffer, 0, nalSize+header.length+9);
								break;
							} else {
								outPtr = nextNal_pos;
								offset = header.length+9;
								while(outPtr < nalSize+nextNal_pos) {
									// The first chunk holds nine NAL bytes fewer. A 304-byte
									// sample from position 4 with chunkSize 128 gives parts of
									// 119, 128 and 53.
									int len = chunkSize - (chunkCount++ > 0 ? 0 : 9);
									 if(outPtr+len >= size) len = size-outPtr;
									 try { 
										 System.arraycopy(data, outPtr, videoBuffer, offset, len);
									 } catch(Exception xxx) { 
										 DSJUtils.logln(size + " "+outPtr+" "+offset+" "+len); 
										 break; 
									 }
									
									outPtr+=len;
									offset+=len;
									if(outPtr < size) videoBuffer[offset++] = (byte) 0xC6;
									
								}
								if(queued) sender.enqueue(new JSampleBuffer(videoType, videoBuffer, 0, offset, this.videoTime, 0, deltaTime, b_keyframe));
								else source.sendRTMP(videoBuffer, 0, offset);
								break;
							}
						default :
							break;
					}
					break;
				case 1:
					audioCount++;
					// Without the fixed delta, audio time follows sample times as video does.
					if(!fixAudioDelta) {
						if(audioCount > 1 && firstAudioTime < 0)
							firstAudioTime = buffer.getSampleTime();
						
						/* derive the audio frame time from the first timestamps */
						if(audioInterval == 27 && audioSampleIndex++ < audioTimes.length-1) {
							audioTimes[audioSampleIndex] = buffer.getSampleTime();

							if(audioSampleIndex >= audioTimes.length-1) {
								int toneLag = 0;
								for(int i = audioTimes.length-1; i > 0; i--) {
									toneLag += (audioTimes[i]-audioTimes[i-1]);
								}
								if(toneLag < 25) {
									DSJUtils.logln(2,"warning, suspicious audio timestamps");
									break;
								}
								audioType.setFrameTime(toneLag/(audioTimes.length-1));
								audioFrameTime = audioType.getFrameTime();
								audioInterval = (float) toneLag / (audioTimes.length-1);
								frameTime = videoFrameTime > 0 ? Math.min(audioType.getFrameTime(), videoFrameTime) : audioType.getFrameTime();
								// AAC takes 19 ms off the frame time for the sender's idle sleep,
								// other audio 9.
								if(queued) sender.setSleepTime(frameTime - (audioCodecId == 10 ? 19 : 9));
							}
						}
						if(buffer.getSampleTime() > lastAudioTime) this.audioTime += (buffer.getSampleTime()-lastAudioTime);
						else this.audioTime += audioFrameTime;
						if(buffer.getSampleTime() > 0)
							lastAudioTime = buffer.getSampleTime();
						// A negative delta makes the check below skip the sample.
						deltaTime = audioTime-prevAudioTime;
					} else {
						/* nudge the fixed delta to follow the video time */
						if(this.audioTime > this.videoTime + 100 && audioCount % 30 == 0) {
							audioDelta--;
						}
						else if( this.audioTime < this.videoTime - 100 && audioCount % 30 == 0) {
							audioDelta++;
						} else if(this.audioTime < this.videoTime + 50 && this.audioTime > this.videoTime - 50) audioDelta = defaultAudioDelta;
						deltaTime = audioDelta;
						this.audioTime += audioDelta;
					}

					if(deltaTime < 0) {
						DSJUtils.logln(4,"RTMPSink, negative audio delta "+buffer.getSampleTime()+" "+this.audioTime+" " +this.prevAudioTime); 
						break;
					}
					
					// time is kept for MP3 frames built outside this method.
					int time = this.audioTime;
					this.prevAudioTime = this.audioTime;
					buffer.setDeltaTime(deltaTime);
					
					switch(audioCodecId) {
						/* MP3 */
						case 0x02:
							// The MP3 path gets the delta through the buffer set above.
							audioEncoder.write(buffer);
							break;
						/* AAC */
						case 0x0A :
							byte[] header;
							/* send the AAC sequence header first */
							if(audioCount == 1) {
								System.arraycopy(header = createHeader(audioChannel, 0, aacConfig.length), 0, audioBuffer, 0, header.length);
								System.arraycopy(aacConfig, 0, audioBuffer, header.length, aacConfig.length);
								source.sendRTMP(audioBuffer, 0, header.length+aacConfig.length);
								DSJUtils.dump(4, "aac : ", aacConfig, 0, aacConfig.length);
								DSJUtils.dump(4, "aac config: ", audioBuffer, 0, header.length+aacConfig.length);
								audioCount++;
								chunkState[audioChannel][0] = -1;
							}
							// Samples shorter than 31 bytes are not sent, though audio time has
							// already advanced.
							if(size < 31) return;
							// The parser gives where the raw frame data starts; a negative result
							// sends the whole sample.
							if((offset = aacParser.parseInt(3, buffer.getSample(), 0, 0x0A, 0x1464)) < 0) {
								offset = 0;
							}
						
							// Two extra bytes for 0xAF and packet type 1 (raw AAC).
							header = createHeader(audioChannel, deltaTime, size-offset+2);
							sampleOffset = offset;
									System.arraycopy(header, 0, audioBuffer, 0, header.length);
									audioBuffer[header.length] = (byte) 0xAF;
									audioBuffer[header.length+1] = (byte) 0x01;
									writePos = header.length+2;
									
									while(sampleOffset < size) {
										// The first chunk holds two bytes fewer; 200 bytes from
										// offset 0 with chunkSize 128 give 126 and 74, joined by
										// 0xC5.
										int nextPacketSize = chunkSize - (chunkCount++ > 0 ? 0 : 2);
										if(sampleOffset+nextPacketSize >= size)
											nextPacketSize = size-sampleOffset;
										System.arraycopy(data, sampleOffset, audioBuffer, writePos, nextPacketSize);
										sampleOffset+=nextPacketSize;
										writePos+=nextPacketSize;
										if(sampleOffset < size) audioBuffer[writePos++] = (byte) 0xC5;
									}
								if(queued) sender.enqueue(new JSampleBuffer(audioType, audioBuffer, 0, writePos, this.audioTime, 0, deltaTime, b_keyframe));
								else source.sendRTMP(audioBuffer, 0, writePos);
								break;
						default :
							break;
					}
					break;
				default :
					break;
			}
			// The reference for duplicate detection is updated only for samples that reach this
			// point.
			if(isMp3 && type == 1) 
				lastAudioSample = buffer.persist();
		} 
		catch(Exception ex) {
			ex.printStackTrace();
			// Resets AAC split positions so the next sample starts cleanly.
			sampleOffset = -1;
			writePos = 0;
		}
	}
	
	/**
	 * Create RTMP chunk header.
	 * 
	 * @param channel chunk stream id
	 * @param deltaTime timestamp delta of the message
	 * @param length size of the message payload
	 * @return chunk header
	 */
	private byte[] createHeader(int channel, int deltaTime, int length) {
		/* chunkState info: 0: chunk type, 1: last delta time, 2: msg size */
		byte[] chunk;
		// The stored type is the header size in bytes: 12 full, 8 with length, 4 with delta only,
		// 1 channel byte only. Without state a full header with message type 9 for video or 8 for
		// audio is built.
		if(chunkState[channel][0] < 0) {
			chunk = AMF.createAMFHeader(12, channel, null, length, channel == videoChannel ? 9 : 8, messageStreamId, null);
			chunkState[channel][0] = 12;
			chunkState[channel][2] = length;
		} else if(chunkState[channel][0] != 12 && length == chunkState[channel][2] && (channel != videoChannel || dropLimit <= 0)) {
			/* same length: header with delta only, or just the channel byte if the delta is unchanged */
			if(chunkState[channel][1] == deltaTime) {
				// Unchanged length and delta need only 0xC0 | channel.
				chunkState[channel][0] = 1;
				return new byte[]{ (byte) (0xC0 | channel) };
			}
			chunk = AMF.createAMFHeader(4, channel, null, -1, -1, -1, null);
			chunkState[channel][0] = 4;
		} else {
			// Video messages always get their length and delta while the sender may drop some
			// (dropLimit > 0), so no header relies on a dropped message.
			chunk = AMF.createAMFHeader(8, channel, null, length, channel == videoChannel ? 9 : 8, -1, null);
			chunkState[channel][0] = 8;
			chunkState[channel][2] = length;
		}
		
		// Headers of size 4 and 8 carry the delta as 24 bits in bytes 1 to 3, e.g. 40 as 00 00 28;
		// full headers get their time elsewhere.
		if(chunkState[channel][0] > 0 && chunkState[channel][0] < 12) {
			// Deltas over twice the stream's frame time are only logged.
			if(deltaTime > 2 * (channel == videoChannel ? videoType.getFrameTime() : audioType.getFrameTime()))
				DSJUtils.logln(4,(channel == videoChannel ? "video, " : "audio, ")+" alert suspicious deltatime: "+deltaTime);
			chunk[1] = (byte) (deltaTime >> 16);
			chunk[2] = (byte) (deltaTime >> 8);
			chunk[3] = (byte) deltaTime;
			
			chunkState[channel][1] = deltaTime;
		}
		return chunk;
	}

	/**
	 * Writes the sample as an MP3 frame.
	 * 
	 * @param buffer the sample
	 * @return true if the frame was sent or enqueued
	 */
	@Override
	final boolean processSample(SampleBuffer buffer) throws DSJException {
		// Writes one MP3 frame with the time and delta set in writeSample.
		return this.writeMp3Frame(buffer.getSample(), buffer.getSampleLength(), buffer.getSampleTime(), buffer.getDeltaTime());
	}
	
	private boolean writeMp3Frame(byte[] data, int size, int time, int deltaTime) {
		try {
			// The extra byte is audioFlags, the FLV audio tag header.
			byte[] header = createHeader(audioChannel, deltaTime, size+1); 
			if(audioCount == 1) writeTimestamp(header, 0);
			System.arraycopy(header, 0, mp3Buffer, 0, header.length);
			mp3Buffer[header.length] = audioFlags;
			if(size < chunkSize) {
				System.arraycopy(data, 0, mp3Buffer, header.length+1, size);
				try { Thread.currentThread().sleep(1); } catch(InterruptedException ieex) {}
				if(chunkState[audioChannel][2] != size+1)
					DSJUtils.logln("RTMPSink, header size mismatch");
				// A frame whose first data byte is not 0xFF is rejected and audioTime goes back
				// one frame so the next delta is not inflated.
				if((mp3Buffer[header.length+1]&0xFF) != 0xFF) {
					DSJUtils.dump(4,"wrong mp3 startcode", mp3Buffer, 0, 16);
					audioTime -= audioFrameTime;	
					prevAudioTime = audioTime;
					return false;
				} 
				if(queued) sender.enqueue(new JSampleBuffer(audioType, mp3Buffer, 0, size+header.length+1, time, 0, deltaTime, 0));
				else source.sendRTMP(mp3Buffer, 0, size+header.length+1);
			} else {
				int pos = 0;
				int chunkPtr = 0;
				int outPos = header.length+1;
				while(pos < size) {
					// Splits like the video path, with 0xC5 between chunks.
					int len = chunkSize - (chunkPtr++ > 0 ? 0 : 1);
					if(pos+chunkSize >= size) len = size-pos;
					System.arraycopy(data, pos, mp3Buffer, outPos, len);
					pos+=len;
					outPos+=len;
					if(pos < size) mp3Buffer[outPos++] = (byte) 0xC5;
				}
				if(chunkState[audioChannel][2] != pos+1)
					DSJUtils.logln("RTMPSink, header size mismatch");
				if((mp3Buffer[header.length+1]&0xFF) == 0xFF) {
					if(queued) sender.enqueue(new JSampleBuffer(audioType, mp3Buffer, 0, outPos, time, 0, deltaTime, 0));
					else source.sendRTMP(mp3Buffer, 0, outPos);
				} else {
					DSJUtils.dump(4,"wrong mp3 startcode", mp3Buffer, 0, 16);
					audioTime -= audioFrameTime;	
					prevAudioTime = audioTime;
					return false;
				}
			}
			return true;
		} catch(Exception ex) { ex.printStackTrace();}
		return false;
	}
	
	private static void writeTimestamp(byte[] data, int timestamp) {
		// The one-byte continuation header has no time field and is left unchanged.
		if(data.length < 4) return;
		data[1] = (byte) (timestamp >> 16);
		data[2] = (byte) (timestamp >> 8);
		data[3] = (byte) timestamp;
	}

	
	/**
	 * Drains pendingSamples on its own thread, sending in time order and pacing sends by the gaps
	 * between sample times.
	 */
	final class SenderThread extends Thread {
		/**
		 * Last dequeued sample, also dumped when the socket fails.
		 */
		private JSampleBuffer pending;
		private boolean ready, videoSeen, audioSeen;
		/**
		 * lastTime and lastMajorType detect samples going backwards; lastVideoSent spans the gap
		 * when dropping ends.
		 */
		private int lastTime, lastMajorType, bytesSent, lastVideoSent;
		private int sleepTime = 18;
		private Object lock = new Object();
		private RTMPSink owner;
		
		SenderThread() {
			this.owner = RTMPSink.this;
			// With frameTime 40 the initial idle sleep is 31 ms.
			sleepTime = frameTime - 9;
		}
		
		final void setSleepTime(int delta) {
			// A negative delta sets 5 ms; otherwise the sleep can only shrink.
			if(delta < 0) sleepTime = 5;
			/* only ever lower the sleep time */
			else sleepTime = Math.min(sleepTime, delta);
			DSJUtils.logln(6, "sleepTime adjusted to: "+sleepTime);
		}
		
		/* inserts the sample ordered by sample time */
		final void enqueue(final JSampleBuffer sample) {
			// Becomes ready once each stream present has queued a sample.
			if(!ready) {
				if(!videoSeen) videoSeen = sample.getMediaType().getMajorType() == 0;
				if(!audioSeen) audioSeen = sample.getMediaType().getMajorType() == 1;
				ready = (owner.videoFilterId <= 0 || videoSeen) && (owner.audioFilterId <= 0 || audioSeen);
			}

			if(pendingSamples.size() == 0) {
				pendingSamples.add(sample);
			} else {
				synchronized(lock) {
					boolean isSet = false;
					// Inserted before the first later sample, so equal times keep arrival order:
					// 80 into 40, 80, 120 lands before 120.
					for(int i = 0; i < pendingSamples.size(); i++) {
						try {
							final JSampleBuffer buffer = (JSampleBuffer) pendingSamples.get(i); 
							if(buffer.getSampleTime() > sample.getSampleTime()) {
								if(i < pendingSamples.size()) pendingSamples.insertElementAt(sample, i);
								else pendingSamples.add(sample);
								isSet = true;
								break;
							}
						} catch(Exception ex) {} 
					}
					if(!isSet) pendingSamples.add(sample);
				}
			}
		}
		
		/**
		 * Removes the head under the same lock as insertion.
		 */
		private JSampleBuffer dequeue() {
			JSampleBuffer sample;
			synchronized(lock) {
				sample = (JSampleBuffer) pendingSamples.remove(0);
			}
			return sample;
		}

		@Override
		public final void run() {
			while(running) {
				try {
					// Nothing is sent until ready and at least queueSize samples wait; it polls
					// every 5 ms.
					if((pendingSamples.size() < queueSize || !ready) && owner.running) {
						if(ready) DSJUtils.log(7,".");
						Thread.currentThread().sleep(5);
						continue;
					}
					
					pending = dequeue();
					int sampleMajor = pending.getMediaType().getMajorType();

					/* samples going back in time are discarded and the stream times are synchronized */
					if(pending.getSampleTime() < lastTime && sampleMajor == lastMajorType) {
						DSJUtils.logln(3, sampleMajor+" Alert, time goes backwards " +pending.getSampleTime()+" "+lastTime+" " +lastMajorType);
						if(sampleMajor == 0) owner.videoTime = owner.audioTime;
						else owner.audioTime = owner.videoTime;
						pending.setSampleTime(lastTime+1);
						continue;
					} else if(sampleMajor == 0) {
						if((pending.getSampleFlags() & 1) != 0) {
							/* keyframe ends dropping, its delta spans the dropped frames */
							if(owner.dropping) {
								// When dropping ends at a keyframe, its delta covers the whole gap
								// since the last video frame sent, e.g. a frame sent at 1000 and a
								// keyframe at 3000 give a delta of 2000.
								pending.setDeltaTime(pending.getSampleTime() - lastVideoSent);
								DSJUtils.logln(4,"RTMPSink, dropping frames, adjusting kf delta to "+pending.getDeltaTime());
							}
							lastKeyframeTime = pending.getSampleTime();
						} else if(owner.dropping) {
							continue;
						}
					}
					
					owner.bytesSent += pending.getSampleLength();
					bytesSent += pending.getSampleLength();
					lastTime = pending.getSampleTime();
					lastMajorType = sampleMajor;
					if(sampleMajor == 0) lastVideoSent = pending.getSampleTime();

					byte[] data = pending.getSample();
					
					// Headers other than the one-byte 0xC? form carry a time in bytes 1 to 3; if
					// its low byte differs from the delta, as after the keyframe adjustment, the
					// field is rewritten.
					if(((data[0] & 0xF0) >> 4) < 12) {
						/* update header frame delta */
						if((data[3]&0xFF) != pending.getDeltaTime()) {
							writeTimestamp(data, pending.getDeltaTime());
							DSJUtils.logln(5, "adjusting header time");
						}
					}
					
					DSJUtils.logln(7, "sending "+sampleMajor+" "+lastTime +" delta "+pending.getDeltaTime() + " stack size "+pendingSamples.size());
					
					owner.source.sendRTMP(data, 0, pending.getSampleLength());

					// Dropping switches on whenever the output buffer exceeds a positive
					// dropLimit.
					int out = owner.getOutputBufferSize(1);
					owner.dropping = owner.dropLimit > 0 && out > owner.dropLimit;
					
					// Over overflowLimit the pacing sleep is skipped, and more than 100 such sends
					// fire a SINK_ERROR and restart the count.
					if(out > owner.overflowLimit) {
						 if(owner.overflowCount++ > 100) {
							 owner.fireEvent(new String[]{String.valueOf(owner.getID()), String.valueOf(owner.pendingSamples.size()), String.valueOf(8), "output buffer overflow"}, DSFiltergraph.SINK_ERROR);
							 owner.overflowCount = 0;
						 }
						 continue;
					}

					// Sleeps the time gap to the next queued sample, less 2 ms above 5 ms: next at
					// 1040 after 1000 gives 38 ms; a negative gap gives 1 ms.
					if(owner.pendingSamples.size() > 0) {
						int next = ((JSampleBuffer) owner.pendingSamples.get(0)).getSampleTime() - pending.getSampleTime();
						if(next > 5) next -= 2;
						Thread.currentThread().sleep(next < 0 ? 1 : next);
					} else Thread.currentThread().sleep(sleepTime);
				} catch(SocketException sex) {
					if(sex.toString().indexOf("connection abort") != -1) {
						DSJUtils.logln(1, "Software caused connection abort: socket write error");
					} else if(!owner.running) {
						return;
					} else DSJUtils.logln(1, "RTMPSink, socket error: "+sex);
					owner.fireEvent(new String[]{"Error", "Connection dropped by server"}, DSFiltergraph.RTMP_EVENT);
					DSJUtils.dump(1,"last sample w/ time "+pending.getSampleTime()+" sent: ", pending.getSample(), 0, Math.min(128, pending.getSampleLength()));
					owner.running = false;
					owner.sinkGraph.stop();
					// Other errors are printed and the loop continues.
					return;
				} catch(Exception ex) { ex.printStackTrace(); }	
			}
		}			
	}

	
	
}
