/*
 * Feeds compressed audio or video samples from a Source into a DirectShow graph. Each sample is
 * copied into one direct ByteBuffer and announced to the native side through graph.nioUpdate,
 * together with its length, flags and time. Producers call putSample, which sorts timed samples
 * into a queue, reports buffering progress and sends the first sample. The graph then drives
 * delivery by firing property-change events. propertyChange either pulls straight from the source
 * or pops the head of the queue, pacing itself with sleeps against the graph's stream time and
 * seek target. flushBuffers, loadPropPages and start coordinate seeks through the seekPending and
 * sendSeekFlag state.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * DirectShow source filter receiving audio or video samples from an external <code>Source</code>.
 */
public class CompressedJavaSource extends DSFilter implements PropertyChangeListener {
	public static final int RUNNING = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;

	/**
	 * Read once at construction; above 4 the constructor dumps the media type.
	 */
	private int debugLevel = DSEnvironment.getDebugLevel(); 
	/** Output mode (1 = audio, 0 = video)*/
	private int mode, channels, lastSequence = -1;
	/** The number of milliseconds per sample. */
	private int sampleDuration;
	/** Offset at which we pick out format specifics. */
	private int formatOffset = 16;
	/** Currently output sample time */
	private int currentTime;
	/** Frame rate change point, set via setFlag */
	private int frameRate;
	/** Percentage of currently buffered samples (100 if no buffer size set). */
	private int bufferPercent;
	/** Max. waiting time for (somewhat) missing audio samples */
	private int maxWait = 300;
	/** Wait counter for empty input queue */
	private int waitCount;
	/** Volume level saved when the initial sample is sent, restored on start. */
	private float savedVolume;
	/** Scale factor for the size of the direct byte buffer */
	private float bufferScale = 1;
	/**
	 * One direct buffer is shared with the native side. Every write starts at position 0, so it
	 * must hold the largest sample, and queued samples larger than its capacity are dropped at
	 * delivery.
	 */
	private ByteBuffer byteBuffer;
	/** Passed to the graph with every sample update. */
	private long streamPosition;
	/** Time interval in ms between samples. */
	private long frameInterval, baseFrameInterval;
	/** Buffer size as requested in output <code>MediaType</code> */
	private int bufferSize, subType;
	/** <code>JFilterGraph</code> this filter is added to */
	private DSGraph graph;
	/** <code>MediaType</code> of this filter */
	private DSMediaType mediaType;
	/** Last key frame, kept for resending. */
	private JSampleBuffer keyFrameBuffer;
	/**
	 * Holds JSampleBuffer entries; index 0 is always the next sample to deliver, and putSample
	 * keeps flag-8 samples in time order.
	 */
	private Vector sampleQueue;
	private byte [] lastSample;
	/** Frame time table (delivery sync mode). */
	private int [] frameTimes;
	/**
	 * Static and created lazily in flush, so flushes of all instances serialize on the same lock.
	 */
	private static Object flushLock;

	/** initialSent: set once the initial sample has been sent. */
	private boolean initialSent, extendedWait, started, isShutDown, 
					feedStopped, sendSeekFlag, seekPending, resendKeyFrames, nativeCallbacks, retryOnEmpty;
	private Source source;
	private JSink sink;
	
	/**
	 * Indexed by the four-bit frame-rate code read from the format block for subType 44, for
	 * example code 3 gives 25.0 fps and a 40 ms interval.
	 */
	private static final double [] frameRateTable = new double [] {1.0, 23.976, 24.0, 25.0, 29.97, 30, 50, 59.94, 60};

	
	/**
	 * Reads the media type int array (slot 0 mode, 1 subtype, 2 channels, 6 duration, 7 buffer
	 * size, 8 rate, 11 bit 8 for extended wait) and derives the byte buffer size and frame
	 * interval per mode and source type.
	 */
	CompressedJavaSource(Source source, long graphId, long filterId, int flags, DSMediaType mediaType) {
			super("dsj_CompressedJavaSource", "{BE4F6CD7-17F3-42a2-AA02-53E3DEF3108A}", graphId);
			this.source = source;
			System.currentTimeMillis();
			this.mediaType = mediaType;
			int [] mtInt = this.mediaType.toIntArray();
			byte [] mtFmt = this.mediaType.getFormatBlock();
			graph = (DSGraph)DSEnvironment.getGraph(graphId);

			this.filterPointer = filterId;
			this.sampleQueue = new Vector();
			
			mode = mtInt[0];
			subType = mtInt[1];
			channels = mtInt[2];
			// A non-positive duration defaults to 40 ms, and any buffer size up to 1024 is
			// replaced by 16384 bytes.
			sampleDuration = mtInt[6] <= 0 ? 40 : mtInt[6];
			bufferSize = mtInt[7] <= 1024 ? 16384 : mtInt[7];
			extendedWait = (mtInt [11] & 8) != 0;
			
			// Doubling turns the default 300 ms into 600 ms.
			if(extendedWait) maxWait <<= 1;
			
			if(debugLevel>4) DSJUtils.logln(mediaType.dump());
			switch(mode) {
			case 1 :
			case 5 :
				// In modes 1 and 5 with two or more channels, the buffer is four times bufferSize
				// and the interval is the play time of one bufferSize block.
				if(mtInt[2] >= 2) {
					byteBuffer = ByteBuffer.allocateDirect(bufferSize << 2);
					if(mtInt[8] <= 0) frameInterval = mtInt[6];
					else {
						// Small values are scaled up, so 32 becomes 32000.
						if(mtInt[8] > 0 && mtInt[8] < 50) mtInt[8] *= 1000;
						// Bytes per second divided by bufferSize gives blocks per second; for
						// example 128000 / 8 = 16000 bytes/s against 16384 bytes gives 0.977
						// blocks/s and a 1024 ms interval.
						frameInterval = (int)(1000f / (mtInt[8]/8f/bufferSize));
					}
				}
				else {
					// subType 0xff forces a 2048-byte buffer.
					if(subType == 0xff) bufferSize = 2048;
					byteBuffer = ByteBuffer.allocateDirect(bufferSize);
					frameInterval = mtInt[6];
				}
				if(frameInterval <= 0) frameInterval = 40;
				if(sampleDuration <= 0) sampleDuration = (int)frameInterval;
				break;
			default:
				// Source type 7 or transport 4 get a fixed size: 768000 for an AsyncSource with
				// subtype 21, otherwise 128000.
				if(this.source.getType() == 7 || this.source.getTransport() == 4) {
					bufferSize = this.source.getType() == 7 && ((AsyncSource)this.source).getSubType() == 21 ? 768000 : 128000;
				}
				else if(this.source.getType() == 4) {
					// The pixel count becomes the minimum size, scaled to 0.3 and then by a
					// percentage parameter of the source; 640x480 gives (307200 << 3) × 0.3 =
					// 737280 bytes, or half that with parameter 50.
					if(this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
					bufferScale = .3f; 
					if(this.source != null) bufferScale = bufferScale * this.source.queryParameter_int(1) / 100f;
				}
				else if(this.source.getType() == 15) {
					if(this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
					bufferScale = .3f; 
				}
				else if(this.source.getType() == 5 || this.source.getType() == 6 || this.source.getType() == 8) {
					// These source types reserve only half the pixel count.
					if(this.mediaType.getWidth() * this.mediaType.getHeight()/2 > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight()/2;
				}
				else if(this.source.getType() == 16) {
					if(this.mediaType.getWidth() * this.mediaType.getHeight() > bufferSize) bufferSize = this.mediaType.getWidth() * this.mediaType.getHeight();
				}
				else if(subType == 44) {
					// frame size and frame rate index from the sequence header
					int w = (mtFmt[formatOffset+4]<<4) + ((mtFmt[formatOffset+5]&0xF0)>>4);
					// Width is 12 bits from byte +4 and the high nibble of +5, and height is the
					// low nibble of +5 plus byte +6; bytes 0x2D, 0x01, 0xE0 give 720 × 480.
					int h = ((mtFmt[formatOffset+5]&0xFF&0x0F)<<8) + (mtFmt[formatOffset+6]&0xFF);
					if(w * h > bufferSize) bufferSize = w * h;
					// h is reused to hold the frame-rate code from the low nibble of byte +7.
					h = mtFmt[formatOffset+7]&0x0F;
					// Codes above 8 fall back to index 2 (24 fps, 41 ms); code 4 gives 1000 /
					// 29.97 truncated to 33 ms.
					frameInterval = (int)(1000f/frameRateTable[h <= 8 ? h : 2]);
				}
				else if(channels < 2) {
					// mtInt[8] holds frames per second times 100, so 2500 gives 25 fps and a 40 ms
					// interval.
					frameInterval = mtInt[6] <= 0 ? (int)(1000 / (mtInt[8] / 100f)) : mtInt[6];
				}
				else if(subType == 125 || channels != 3) {
					// Only subType 125 sets a 1 ms interval; other subtypes on this branch keep 0
					// and fall back to 40 ms below.
					if(subType != 124 && subType == 125) frameInterval = 1;
				}
				else {
					// Rounds instead of truncating, so 2997 gives 33.37 rounded to 33 ms.
					frameInterval = mtInt[6] <= 0 ? Math.round(1000 / (mtInt[8] / 100f)) : mtInt[6];
					// H264 and AVC1 fourccs in either case fix bufferSize at 16000, which gives a
					// 128000-byte buffer at scale 1.
					if(	subType == DSJUtils.subTypeFromFCC("H264") || subType == DSJUtils.subTypeFromFCC("h264") || 
						subType == DSJUtils.subTypeFromFCC("AVC1") || subType == DSJUtils.subTypeFromFCC("avc1")) bufferSize = 16000;
				}

				if(frameInterval <= 0) frameInterval = 40;
				// Allocates eight times bufferSize, reduced by bufferScale.
				byteBuffer = ByteBuffer.allocateDirect((int)((bufferSize << 3) * bufferScale));
			}
			baseFrameInterval = frameInterval;
			// Bits 10 and 11 of flags select the sync mode.
			initFrameTimes(flags >> 10 & 3);
			// Declares the filter's single pin, an output pin named "Output".
			DSFilterInfo.DSPinInfo pinInfo = getFilterInfo().addPinInfo();
			pinInfo.direction = 0;
			pinInfo.name = "Output";
			pinInfo.id = "Output";
			// Flag bit 0x200 enables the native callback for key frames in propertyChange.
			nativeCallbacks = (flags & 0x200) != 0;
		}

		/**
		 * Sets the <code>JFilterGraph</code> this filter belongs to. 
		 * @param graph
		 */
		final void setGraph(DSGraph graph) {
			this.graph = graph;
		}
		
		/**
		 * Starts feeding samples to the underlying graph.
		 */
		public void start() throws DSJException {
			if(graph == null) graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
			if(graph == null) throw new DSJException("Can't start filter, graph is null", -1);
			// For audio, a preset volume takes priority over the volume saved when putSample sent
			// the first sample.
			if(mode == 1) {
				try {
					if(graph.presetVolume != 0) graph.setVolume(graph.presetVolume);
					else graph.setVolume(savedVolume);
				}
				catch(Exception ex1) { };
			}
			// Registering is what routes graph events into propertyChange; a failure here is
			// ignored.
			try { graph.addPropertyChangeListener(this); }
			catch(Exception ex) {}
			// maxWait scales with the playback rate, for example 300 ms at rate 2 becomes 600 ms.
			maxWait *= graph.rate;
			// After a flush, samples with non-positive time are dropped and the graph is told the
			// restart time, using -3 as the stream position.
			if(seekPending && sampleQueue.size() > 0) {
				try { while(sampleQueue.size() > 0 && ((JSampleBuffer)sampleQueue.get(0)).getSampleTime() <= 0) sampleQueue.remove(0); } 
				catch(Exception ex) {}
				try {
					JSampleBuffer post;
					if((post = (JSampleBuffer)sampleQueue.get(0)) != null) {
						graph.nioUpdate(graphPointer, mode, -3, -1, post.getSampleTime());
						DSJUtils.logln(4, mode+" restarting after seek "+post.getSampleTime()+", flags "+post.getSampleFlags());
					}
				} catch(Exception ex) {}
				// Clearing the flag lets propertyChange deliver again and lets getTime report
				// currentTime.
				seekPending = false;
			}
			started = true;
		}
		
		/**
		 * Reports whether a flush is still waiting for start.
		 */
		final boolean clearPinCache() {
			return seekPending;
		}
		
		/** 
		 * Trims the sample queue at time jumps and at samples going back in time.
		 * @return Time of the first queued sample
		 */
		final int loadPropPages() {
			// The first pass looks at up to ten samples for a jump larger than six frame intervals
			// (over 240 ms at 40 ms) and drops everything before the jump.
			int lastTime = -1;
	
			for(int i = 0; i < 10; i++) {
				JSampleBuffer sb;
				try { sb = (JSampleBuffer)sampleQueue.get(i); } 
				catch(ArrayIndexOutOfBoundsException ae) { return 0; }
				if(lastTime > 0 && Math.abs(sb.getSampleTime() - lastTime) > 6 * frameInterval) {
					// cut out sample queue at stream seek
					DSJUtils.logln(4, mode+" end seek, found timejump");
					int jj = 0;
					while(jj++ < i) sampleQueue.remove(0);
					break;
				}
				if(sb != null) lastTime = sb.getSampleTime();
			}
			
			// The second pass finds the first sample earlier than its predecessor. It locates k,
			// the first earlier entry not below that sample, and removes i-k-1 entries at k; times
			// 100, 140, 180, 60 leave 180, 60.
			lastTime = 0;
			int i = 0;
			while(i < sampleQueue.size()) {
				JSampleBuffer sb = (JSampleBuffer)sampleQueue.get(i);
				if(sb.getSampleTime() >= lastTime) {
					lastTime = sb.getSampleTime();
					i++;
					continue;
				}
				int k;
				// remove incoherent bursts after first pause
				for(k = 0; k < i && sb.getSampleTime() > ((JSampleBuffer)sampleQueue.get(k)).getSampleTime(); k++) {}
				int count = i-k;
				int jj = 0;
				while(++jj < count) sampleQueue.remove(k);
				break;
			}
			
			JSampleBuffer sb = (JSampleBuffer)sampleQueue.get(0);
			// A value of -1 makes any later flushBuffers target take the forward-removal branch.
			currentTime = -1;
			
			return sb != null ? sb.getSampleTime() : 0;
		}
		
		/**
		 * Stops feeding the underlying graph.
		 */
		public synchronized void shutDown(boolean preventStart) {
			// With preventStart true, later calls return at once; with false the filter can be
			// shut down again.
			if(isShutDown) return;
			flush();
			isShutDown = preventStart;
			// Integer.MIN_VALUE as the length is the same end marker that propertyChange sends
			// once the last sequenced sample has drained.
			try { graph.nioUpdate(graph.getID(), mode, streamPosition, Integer.MIN_VALUE, -1); }
			catch(Exception ex) { }
		}
		
		final void releaseBuffers() { 
			// Afterwards only getBufferedTime checks for a null queue, so this belongs after
			// feeding has stopped.
			try { byteBuffer = null; sampleQueue = null; System.gc(); }
			catch(Exception ex) {}
		}
		
		/**
		 * Returns the <code>JFilterGraph</code> this filter belongs to, or null if it is not available. 
		 */
		@Override
		public DSFiltergraph getGraph() {
			// Lazily resolves the graph by id and registers for its events the first time it is
			// found.
			if(graph == null) { 
				graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
				if(graph != null) graph.addPropertyChangeListener(this);
			}
			return graph;
		}
		
		final ByteBuffer getByteBuffer() {
			return byteBuffer;
		}
		
		final void setStreamPosition(long pos) {
			this.streamPosition = pos;
		}
		
		final void setSink(JSink sink) {
			this.sink = sink;
		}
		
		/**
		 * This is for internal use only and might change.
		 */
		public int putSample(JSampleBuffer sample) { 
			/* last sample flagging. We use -1 as sender */
			if((sample.getSampleFlags() & 0x80) != 0 && (sample.getSampleFlags() & 0x20) == 0) {
				// Flag 0x80 without 0x20 marks the last sample of the stream.
				graph.onSourceEvent(filterPointer, -1);
				// The recorded sequence number lets propertyChange fire source event 3 when that
				// sample is delivered, and changes getMaxBufferedTime.
				lastSequence = sample.getSequenceNumber();
				DSJUtils.logln(2, "CJS: received last sample");
			}
			if(graph == null) {
				graph = (DSGraph)DSEnvironment.getGraph(graphPointer);
				if(graph == null) throw new DSJException("Graph not ready", -3);
				graph.addPropertyChangeListener(this);
			}

			int flags = sample.getSampleFlags();
			// samples with valid time are sorted into the queue
			if(sample.getSampleTime() != -1 && (flags & 8) != 0) {
				boolean sampleInserted = false;
				// Inserts between the first adjacent pair that strictly brackets the time. With
				// 40, 80, 120, a sample at 100 goes to index 2. Equal or out-of-range times, such
				// as 30, are appended at the end.
				for(int i = 0; i < sampleQueue.size()-1; i++) {
					if(sample.getSampleTime() > ((JSampleBuffer)sampleQueue.get(i)).getSampleTime() && sample.getSampleTime() < ((JSampleBuffer)sampleQueue.get(i+1)).getSampleTime()) {
						sampleQueue.insertElementAt(sample, i+1);
						sampleInserted = true;
						break;
					}
				}
				if(!sampleInserted) sampleQueue.add(sample);
			}
			else sampleQueue.add(sample);

			// Before the graph starts, progress is buffered time over minimum time; 10 samples of
			// 40 ms against 1000 ms gives 40 %. The graph starts once the minimum is reached.
			if(graph != null && (source == null || source.getTransport() != 4) && !graph.isStarted()) {
				if(source.getMinBufferTime() > 0) bufferPercent = (int)(100 * (getBufferedTime()/(float)source.getMinBufferTime()));
				if(getBufferedTime() >= source.getMinBufferTime()) graph.startWhenBuffered();
				else graph.updateProgress();
			}
	
			// The first sample is pushed straight away; mode 2 and mode 1 with subtype 100 only
			// mark it as sent.
			if(!initialSent && graph != null && source.getTransport() != 4) {
				if(mode == 2) {
					initialSent = true; return 0;
				}
				// Captured so start can restore it.
				savedVolume = graph.presetVolume > 0 ? graph.presetVolume : graph.getVolume();
				byteBuffer.position(0);
				try {
					JSampleBuffer sb;
					if(mode == 1 && mediaType.getSubType() == 100) {
						initialSent = true;
						return 0;
					}

					// AVC1 / avc1: start with a key frame
					if(mode == 0 && (mediaType.getSubType() == 0x31435641 || mediaType.getSubType() == 0x31637661)) {
						
						// Drops leading samples without key-frame bit 1 but always keeps at least
						// one.
						while(sampleQueue.size() > 1) {
							sb = ((JSampleBuffer)sampleQueue.get(0));
							if((sb.getSampleFlags() & 1) == 0) sampleQueue.remove(0);
							else break;
						}
					}

					// initialSent stays false here, so the next putSample tries again.
					if(sampleQueue.size() == 0) return 0;
					sb = (JSampleBuffer)sampleQueue.remove(0);
					DSJUtils.dump(5, mode+" - sending initial sample:" + sb.getSampleTime()+" "+sb.getSampleFlags()+" "+sb.getSampleLength(), sb.getSample(), 0, sb.getSampleLength() > 128 ? 128 : sb.getSampleLength());
					byteBuffer.position(0);
					byteBuffer.put(sb.getSample(), 0, sb.getSampleLength());
					// Length and flags share one int with the flags in the top byte; 5000 bytes
					// with flags 1 becomes 0x01001388, so a length must stay below 2^24.
					graph.nioUpdate(graphPointer, mode, streamPosition, sb.getSampleLength() | (sb.getSampleFlags() << 24), sb.getSampleTime());
					if(source.getMinBufferTime() > 200) graph.setBufferProgress(0f);
					lastSample = new byte[sb.getSampleLength()];
					System.arraycopy(sb.getSample(), 0, lastSample, 0, sb.getSample().length);
				}
				catch(Exception ex) { DSJUtils.logln("CJS - putSample: "+mediaType.getMajorType()+" "+ex.toString()); }
				// Set even when sending failed, so the first sample is not retried.
				initialSent = true;
			}
			// Every sample also goes to the sink, tagged with the media type, whether or not it
			// was queued.
			if(sink != null) {
				sample.setMediaType(getMediaType());
				sink.sampleReceived(sample);
			}
			return sampleQueue.size();
		}
		
		/** 
		 * Returns <code>MediaType</code> object
		 */
		public DSMediaType getMediaType() {
			return mediaType;
		}
		
		/**
		 * @return Number of samples currently queued
		 */
		public int getSamplesBuffered() { 
			return sampleQueue.size();
		} 

		public int getBufferedTime() { 
			// An estimate from count times duration, not from timestamps; 25 samples at 40 ms give
			// 1000 ms.
			return (sampleDuration < 0 || sampleQueue == null) ? 0 : sampleQueue.size() * sampleDuration; 
		}
		
		/**
		 * Returns the source time of the newest sample, or of the one before it once the last
		 * sequence number is known, and 0 with fewer than two samples.
		 */
		public int getMaxBufferedTime() {
			if(sampleQueue.size() < 2) return 0;
			if(lastSequence > 0) return getSampleTimeAt(sampleQueue.size()-2);
			return getSampleTimeAt(sampleQueue.size()-1);
		}
		
		final int getMinBufferTime() {
			return source.getMinBufferTime();
		}
		
		final int getBufferPercent() {
			// bufferPercent is only updated by putSample before the graph starts.
			return source.getMinBufferTime() > 0 ? bufferPercent : 100;
		}

		/**
		 * Returns time of the sample at specified position in sample buffer.
		 */
		public int getSampleTimeAt(int index) { 
			if(index < 0 || index >= sampleQueue.size()) return -1;
			// Reports srcTime, not getSampleTime.
			try { return ((JSampleBuffer)sampleQueue.get(index)).srcTime; } catch(Exception ex) { return ((JSampleBuffer)sampleQueue.get(sampleQueue.size()-2)).srcTime; }
		}
		
		
		/** 
		 * Clears the sample queue. 
		 */
		public void flush() {
			if(flushLock == null) flushLock = new Object();
			synchronized(flushLock) { 
				DSJUtils.log(4, mode+" - flushing "+sampleQueue.size());
				sampleQueue.removeAllElements();
				DSJUtils.logln(4, ", remaining "+sampleQueue.size());
			}
		}
		
		/** 
		 * Flushes in-source buffers and pauses playback.
		 * @param pause	Pause playback in-call or not.
		 */
		public int flushBuffers(int toTime, boolean pause) {
			// Delegates to flushBuffers(int), then optionally pauses the graph.
			final int res = flushBuffers(toTime);
			if(pause) {
				graph.pausePlayback(true);
			}
			return res;
		}

		/**
		 * A negative time drops samples up to the next key frame; otherwise it drops all earlier
		 * samples. With 0, 40, 80 and time 50 it returns 80, and it returns -1 when the queue
		 * empties.
		 */
		final int dropSamplesBefore(int time) {
			if(time < 0) {
				while(sampleQueue.size() > 0 && (((SampleBuffer)sampleQueue.get(0)).getSampleFlags() & 1) == 0) sampleQueue.remove(0);
			}
			else {
				while(sampleQueue.size() > 0 && ((SampleBuffer)sampleQueue.get(0)).getSampleTime() < time) sampleQueue.remove(0);
			}
			return sampleQueue.size() == 0 ? -1 : ((SampleBuffer)sampleQueue.get(0)).getSampleTime();
		}
		
		/** 
		 * Flushes in-source buffers.
		 */
		public int flushBuffers(int toTime) {
			// Forward seeks pop from the head until a popped time reaches toTime, then put that
			// sample back at the head. With 0, 40, 80, 120 and a target of 70, three are removed,
			// leaving 80, 120. Backward seeks pop from the tail until a time is at or below the
			// target, then insert it at the head.
			DSJUtils.logln(2, mode +" flushing to "+toTime+" current: "+currentTime);
			int n = 0;
			JSampleBuffer sb = null;
			int st = 0;
			// The next delivered sample carries the seek flag, and delivery pauses until start
			// clears seekPending.
			sendSeekFlag = true;
			seekPending = true;
			started = false;
			try {
				if(toTime > currentTime) {
					while(st < toTime && sampleQueue.size() > 0) {
						sb = (JSampleBuffer)sampleQueue.remove(0);
						st = sb.getSampleTime();
						n++;
					}
				}
				else {
					st = Integer.MAX_VALUE;
					while(st > toTime && sampleQueue.size() > 0) {
						sb = (JSampleBuffer)sampleQueue.remove(sampleQueue.size()-1);
						st = sb.getSampleTime();
						n++;
					}
				}
				if(sb != null && sampleQueue.size() > 0) sampleQueue.insertElementAt(sb,0);
				else if(sb != null) sampleQueue.add(sb);
			}
			catch(Exception ex) {}
			if(sb != null) DSJUtils.logln(5, mode+" removed "+n+" samples, left: "+sampleQueue.size()+" "+sb.getSampleTime());
			
			// -2 marks the value as unknown. Audio delivery waits while the stream time is -2, and
			// other modes wait while the seek target is -2, so each filter holds until the other
			// has delivered again.
			if(mode != 1) graph.setStreamTime(-2);
			else graph.setSeekTarget(-2);
			currentTime = toTime;
			return n;
		}
		
		/** 
		 * Flushes in-source buffers.
		 */
		public int flushBuffers(boolean pause) {
			// Empties the whole queue and sets the same seek state as flushBuffers(int).
			DSJUtils.logln(5, mode+" flushing,  current time: " +currentTime);
			sendSeekFlag = true;
			seekPending = true;
			started = false;
			int n = sampleQueue.size();
			sampleQueue.removeAllElements();
			DSJUtils.logln(5, mode+" removed "+n+" samples");
			if(mode != 1) graph.setStreamTime(-2);
			else graph.setSeekTarget(-2);
			
			if(pause) {
				graph.pausePlayback(true);
			}
			return n;
		}
		
		final void clearSeekFlag() {
			sendSeekFlag = false;
		}
		
		private void initFrameTimes(int syncMode) {
			// Only sync mode 2 allocates the 24-entry table, filled with the media type's frame
			// time; otherwise frameTimes stays null.
			if(syncMode == 2) frameTimes = new int[24];
			else return;
			for(int i = 0; i < frameTimes.length; i++) frameTimes[i] = mediaType.getFrameTime();
		}
		
		/**
		 * Sets filter attributes.
		 * @param type
		 * @param val
		 */
		public void setFlag(int type, int val, float val2) {
			// Unknown types are ignored.
			switch(type) {
				case 0 :
					frameRate = val;
					DSJUtils.logln(1, "framerate changes at: "+frameRate);
					break;
				case 1 :
					// Changing this does not rescale maxWait, which is only doubled in the
					// constructor.
					extendedWait = (val != 0);
					break;
				case 2 :
					graph.nioUpdate(graphPointer, -1, -1, 0, 0);
					break;
				case 3 :
					resendKeyFrames = val != 0;
					break;
				case 4 :
					retryOnEmpty = val > 0;
					break;
			}
			
		}
		
		/**
		 * @return current position in the track, in milliseconds.
		 */
		public int getTime() {
			return seekPending ? -1 : currentTime;
		}
		
		public void propertyChange(PropertyChangeEvent pce) {
			try {
			// Every exception in the handler is caught at the end, which only tries to resolve a
			// missing graph again.
			int eventType = DSJUtils.getEventType(pce);
			switch(eventType) {
			case 805 : 
			case 806 : {
				// 806 feeds audio, 805 everything else
				if(eventType == 805 && mode == 1) return;
				if(eventType == 806 && mode != 1) return;
				// Once set, by the last sample or by retryOnEmpty, no further delivery events are
				// handled.
				if(feedStopped) return; 
				// Modes 0 and 1 also wait for start(); each wait is one frame interval, and the
				// event is then dropped.
				if(graph.getState() <= 0 || (mode < 2 && !started)) {
					// graph not running yet, wait one frame interval
					try { Thread.sleep(frameInterval); } catch(Exception ex) { ex.printStackTrace(); }
					return;
				}
				
				if((source != null && source.getTransport() == 2) || (source == null && mediaType.getMajorType() == 2)) { 
					// source delivers its data on read()
					byte [] read = source.read();
					// A null or oversized read falls through to the empty-read handling below.
					if(read != null && read.length <= byteBuffer.capacity()) {
						try {
							byteBuffer.position(0);
							byteBuffer.put(read, 0, read.length);
							int length = read.length;
							if(sendSeekFlag) {
								// Bit 30 of the length marks the first pull after a seek.
								length |= 0x40000000;
								sendSeekFlag = false;
							}
							// A result of -4 from the native side triggers a volume fade-out.
							if(graph.nioUpdate(graphPointer, mode, streamPosition, length, source.getSourceTime()) == -4) graph.fadeOutVolume(-4);
						}
						catch(Exception ex) { ex.printStackTrace(); }
						if(sink != null) {
							try { sink.sampleReceived(new JSampleBuffer(mediaType, read)); }
							catch(Exception ex) {}
						}
						return;
					}
					// With retryOnEmpty, an empty read ends the stream for good; otherwise it
					// sleeps 25 ms and waits for the next event.
					if(retryOnEmpty) {
						try { graph.nioUpdate(graph.getID(), mode, streamPosition, Integer.MIN_VALUE, -1); }
						catch(Exception ex) {}
						feedStopped = true;
					}
					try { Thread.sleep(25); } catch(Exception ex) {}
					return;
				}
				int minBufferTime = source.getMinBufferTime();
				if(seekPending) { try { Thread.sleep(frameInterval); } catch(Exception ex) {} return; }	// waiting for stream
				if(mode != 2) {
					/* if less than half the recommended buffer time is queued, wait */
					if(!graph.isEndOfStream() && getBufferedTime() < source.getMinBufferTime() >> 1) {
						if(minBufferTime > 1000) graph.pausePlayback(false);
						try { Thread.sleep(frameInterval); } catch(Exception ex) {}
						return;
					}
					if(sampleQueue.size() == 0) {
						// Once the last sample is known and the queue is empty, the end marker is
						// sent on each event.
						if(lastSequence > 0) {
							graph.nioUpdate(graphPointer, mode, streamPosition, Integer.MIN_VALUE, -1); 
						}
						else {
							if(source.getMinBufferTime() < 200) {
								// Short buffers poll for at most 20 × 2 ms = 40 ms.
								for(waitCount = 0; sampleQueue.size() == 0 && waitCount++ < 20;) try { Thread.sleep(2); } catch(Exception ex) {}
								waitCount = 0;
							}
							else {
								try { Thread.sleep(frameInterval); } catch(Exception ex) {}
							}
							// keyFrameBuffer is only set after a mode-0 key frame has been
							// delivered. It is resent one frame time past the current stream time.
							if(resendKeyFrames) {
								byteBuffer.position(0);
								byteBuffer.put(keyFrameBuffer.getSample(), 0, keyFrameBuffer.getSampleLength());
								graph.nioUpdate(graphPointer, mode, streamPosition, keyFrameBuffer.getSampleLength() | (keyFrameBuffer.getSampleFlags() << 24), graph.getStreamTime() + mediaType.getFrameTime());
								DSJUtils.logln(5, "resent keyframe");
							}
						}
					}
				}
				else {
					for(waitCount = 0; sampleQueue.size() == 0 && waitCount++ < 20;) try { Thread.sleep(2); } catch(Exception ex) {}
					waitCount = 0;
				}
				
				if(sampleQueue.size() == 0) return;
				JSampleBuffer sb = (JSampleBuffer)sampleQueue.get(0);
				int timeval = sb.getSampleTime();
				// Audio publishes its time as the seek target. If it runs more than maxWait ahead
				// of stream time (1500 vs 1000 with 300 ms), it sleeps one interval but still
				// delivers.
				if(mode == 1) {
					graph.setSeekTarget(timeval);
					currentTime = Math.max(timeval, graph.getStreamTime());
					if(graph.getStreamTime() == -2) { try { Thread.sleep(frameInterval); } catch(Exception ex) {} return; }
					else if(graph.getStreamTime() > 0 && timeval - graph.getStreamTime() > maxWait) {
						// audio too far ahead of stream time, hold back one interval
						try { Thread.sleep(frameInterval); } catch(Exception ex) { }
					}
				}
				else {
					// Other modes publish their time as the stream time that audio paces against.
					graph.setStreamTime(timeval);
					currentTime = Math.max(timeval, graph.getSeekTarget());
					if(graph.getSeekTarget() == -2 ) { try { Thread.sleep(frameInterval); } catch(Exception ex) {} return; }
				}
				// Removal happens only after the pacing checks, so the early returns above leave
				// the sample queued.
				sampleQueue.remove(0);
				byte [] data = sb.getSample();
				// Null or oversized samples are discarded once removed.
				if(data == null) return;
				else if(sb.getSampleLength() > byteBuffer.capacity()) return;
				if(sendSeekFlag) {
					DSJUtils.logln(5, mode+" - setting seek flag, last time "+sb.getSampleTime());
					// 0x40 ends up in the top byte of the packed length.
					sb.setSampleFlags(sb.getSampleFlags() | 0x40);
				}
				byteBuffer.position(0);
				byteBuffer.put(data, 0, sb.getSampleLength());
				
				// Delivering the final sequence number raises source event 3 and stops the feed.
				if(lastSequence > 0 && sb.getSequenceNumber() == lastSequence && !feedStopped) {
					graph.onSourceEvent(filterPointer, 3);
					feedStopped = true;
				}
				// Key frames without flag 0x20 trigger a native callback carrying their time.
				if(nativeCallbacks && (sb.getSampleFlags() & 1) != 0 && (sb.getSampleFlags() & 0x20) == 0) {
					try { graph.nativeCallback(new int[] {0, 19, timeval}); }
					catch(Exception ex) { ex.printStackTrace(); }
				}
				if(graph.nioUpdate(graphPointer, mode, streamPosition, sb.getSampleLength() | (sb.getSampleFlags() << 24), timeval) == -4) graph.fadeOutVolume(-4);
				
				sendSeekFlag = false;
				// A copy is kept because the queued sample is released.
				if(resendKeyFrames && mode == 0 && (sb.getSampleFlags() & 1) != 0) keyFrameBuffer = sb.copy();
				return;
			}
			case 807 : 
			case 808 :
				return;
			
			case 809 : {
				// Synchronous read request; the requested size is capped at what the source has
				// available.
				int maxSize = DSJUtils.getEventValue_int(pce);
				if(maxSize > source.getAvailable()) {
					DSJUtils.logln("2, warning, attempt to read beyound eos");
					maxSize = source.getAvailable();
				}
				byte [] data = source.syncRead(maxSize);
				// Oversized data is not written; only the available count is reported, with length
				// 0.
				if(data != null && data.length > byteBuffer.capacity()) {
					// only whole samples are written into byteBuffer
					graph.nioUpdate(graphPointer, mode, streamPosition, 0, source.getAvailable());
					return;
				}
				try {
					byteBuffer.position(0);
					if(data != null) byteBuffer.put(data, 0, maxSize);
					graph.nioUpdate(graphPointer, mode, streamPosition, data != null && maxSize > 0 ? maxSize : 0, source.getAvailable());
				}
				catch(Exception ex) { ex.printStackTrace(); }
				return;
			}
			case 810 : {
				int eventValue = DSJUtils.getEventValue_int(pce);
				// Reads only while the queue is empty; the data re-enters through putSample and
				// the available count is reported with mode -2.
				if(sampleQueue.size() > 0) return; 
				byte [] data = source.asyncRead(eventValue);
				if(data != null && data.length > byteBuffer.capacity()) {
					// only whole samples are written into byteBuffer
					return;
				}
				if(data != null) {
					putSample(new JSampleBuffer(data, 0, eventValue, source.getAvailable(), -1, -1, 0));
				}
				graph.nioUpdate(graphPointer, -2, -1, -1, source.getAvailable());
				return;
			}
			case 811 : {
				// An empty queue throws here and is absorbed by the handler's outer catch.
				JSampleBuffer sb = (JSampleBuffer)sampleQueue.remove(0);
				byte [] data = sb.getSample();
				try {
					byteBuffer.position(0);
					if(data != null) byteBuffer.put(data, 0, sb.getSampleLength());
					graph.nioUpdate(graphPointer, mode, streamPosition, sb.getSampleLength(), sb.getSampleTime());
				}
				catch(Exception ex) { ex.printStackTrace(); }
				source.asyncRead(-1);
				return;
			}
			case 812 :
				// Only a successful source seek is reported to the graph.
				if(source.streamSeek(DSJUtils.getEventValue_int(pce))) {
					graph.nioUpdate(graphPointer, mode, streamPosition, 0, source.getAvailable());
				}
				return;
			case 813 : {
				DSJUtils.logln(4, "restart request");

				// Runs on its own thread after 500 ms so the event handler returns first, then
				// stops the graph and resets the rate to 1.
				Runnable r = new Runnable() { public void run() { try { Thread.sleep(500); } catch(InterruptedException ie) {} graph.stop(); graph.setRate(1.0f); } };
				new Thread(r).start();
				return;
			}
			default :
				return;
			}
			} 
			catch(Exception ex) { if(graph == null) try { graph = (DSGraph)DSEnvironment.getGraph(graphPointer); } catch(Exception ex2) { System.err.println(ex2.toString()); } }
		}
		
}
