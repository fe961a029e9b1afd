/*
 * Turns the RTP packets of one track into timed media samples for a source filter.
 * prepareNextPacket groups consecutive packets that share a timestamp, read appends their payload
 * bytes to a buffer, and a timestamp change flushes the bytes through handleAndSend. That method
 * moves through stages on successive samples: the handler prescans until the media is detected,
 * computeDelta estimates the tick step per frame, a source filter is created, and then packets go
 * to the handler. sendPacket converts RTP ticks into sample times and queues samples while no
 * filter or active graph exists. setMediaType must run before packets arrive, since it creates the
 * buffer and handler that packet processing uses.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.Source;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Collects the RTP packets of one track and forwards them as sample buffers
 * to a source filter.
 */
public class RTPChannel {

	private Source source;
	private String trackId;
	private int payloadType;
	private int channelNr;
	private int prevRtpTime;
	/**
	 * Tick difference between the current and previous timestamp group; updated only when the step
	 * is below one second of clock.
	 */
	private int delta;
	/**
	 * -1 until the first packet after construction or a seek; later timestamps are made relative
	 * to it.
	 */
	private int rtpTimeOffset = -1;
	/**
	 * Bit 0x1 marks the first packet after (re)basing, bit 0x2 a sequence gap; both are cleared
	 * once a sample is flushed.
	 */
	private int flags;
	private int deltaCount;
	/**
	 * Byte count of the sample being assembled, which is also the next write index into buffer.
	 */
	private int pendingBytes;
	private int readTarget;
	/**
	 * Result of computeDelta; zero or negative means delta estimation is still running.
	 */
	private int frameDelta = -1;
	private int lastSeqNr;
	/**
	 * Time in ms of the last sample put to the filter; -1 before the first send and after seekTo.
	 */
	private int lastSentTime = -1;
	private int firstSeqNr = -1;
	private int ssrc = -1;
	private int framedrops;
	private int seqWraps;
	private int clockRate = 90000;
	private int sumDeltas = 0;
	private int prevDelta;
	private int packetCount;
	/**
	 * Average ticks per frame found by computeDelta; -1 until that finishes.
	 */
	private int avgTimeDelta = -1;
	private int sampleCount = 18;
	/**
	 * Set to 2 for avc1 video; shifted into the filter creation flags and, above 1, switches
	 * sendPacket to delta-based timing.
	 */
	private int videoShift;
	private int rateChangeCount;
	private int roundedDelta = -1;
	private int seekOffset;
	private int negativeCount;
	private long startTime;
	private long lastTimeStamp;
	private float frameRate;
	private float msPerTick;
	private DSMediaType mediaType;
	private CompressedJavaSource sourceFilter;
	
	/**
	 * Samples held while no filter or no active graph exists; drained in order once the graph
	 * runs.
	 */
	private Vector pendingSamples = new Vector();
	private boolean detected,failed,closed,timeoutCancelled,reordered,bufferResized,initSent;
	private RTPHandler handler;
	private TimeoutTask timeoutTask;
	private byte[] buffer;
	
	/**
	 * deltaWindow holds the deltas gathered after warmup; at most 32 slots are used, since
	 * collection stops at sampleCount (20 or 32).
	 */
	private int[] deltaHistory, deltaWindow = new int[40];
	/**
	 * The first five nonzero deltas are counted but not collected.
	 */
	private int warmup = 5;
	private boolean deltaReady;
	
	
	RTPChannel() {
	}
	
	
	/**
	 * Starts a one-shot 15-second timer that fails the channel unless the first packet cancels it
	 * through cancelTimeout.
	 */
	public RTPChannel(Source src, String trackID, int payloadType, int channelNr) {
		source = src;
		this.trackId = trackID;
		this.payloadType = payloadType;
		this.channelNr = channelNr;
		startTime = System.currentTimeMillis();
		timeoutTask = new TimeoutTask(this);
		(new Timer()).schedule(timeoutTask, 15000L);
	}
	
	
	/**
	 * Exceptions are swallowed so close never throws, even when setMediaType was never called.
	 */
	public void close() {
		try {
			closed = true;
			if (sourceFilter!=null) sourceFilter.shutDown(true);
			if (handler != null) handler.b = true;
			timeoutTask.cancel();
		} catch (Exception ex) { }
	}
	
	
	public void setMediaType(DSMediaType dst) {
		mediaType = dst;
		// Buffer size by major type: 0 gets 64 KiB, 1 gets 8 KiB, 2 gets 16 KiB; other types leave
		// it unset.
		if (mediaType.getMajorType()==0) buffer = new byte[65536];
		else if (mediaType.getMajorType()==1) buffer = new byte[8192];
		else if (mediaType.getMajorType()==2) buffer = new byte[16384];
	
		handler = RTPHandler.forMediaType(mediaType, this);
		// A media type without a handler aborts with error code -1100.
		if (handler==null) throw new DSJException("Failed to load RTPHandler for: \n"+this, -1100);
		DSJUtils.logln(4, "created Handler for: "+mediaType.toString()+ " " +handler);
	}
	
	
	public void setSDPCodecInfo(String info) {
		if (handler == null) return;
		handler.setSDPCodecInfo(info);
	}
	
	
	public void setClockRate(int clockRate) {
		this.clockRate = clockRate;
		// Milliseconds per RTP tick, e.g. 1000/90000 ≈ 0.0111 at the default rate; stays 0 until
		// this is called.
		msPerTick = 1000f / this.clockRate;
	}
	
	
	final void setLastTimeStamp(long ts, long realTime) {
		// Only ts is kept; it is reported as the last entry of getStatistics.
		lastTimeStamp = ts;
	}
	
	
	public DSMediaType getMediaType() { return mediaType; }
	
	
	public CompressedJavaSource getSourceFilter() { return sourceFilter; }
	
	
	public String getTrackID() { return trackId; }
	
	
	public int getPayloadType() { return payloadType; }
	
	
	public int getChannelNr() { return channelNr; }
	
	
	public int getSSRC() { return ssrc; }
	
	
	public void setSSRC(int ssrc) { this.ssrc = ssrc; }
	
	
	public void setTimeStampSource(RTPChannel src) { }
	
	
	public void setSeekOffset() { 
		seekOffset = prevRtpTime;
		return;
	}
	
	
	/**
	 * Keeps the current relative time as seekOffset and clears the offset, so after the next
	 * packet re-bases, later timestamps continue from there: with prevRtpTime 180000 and a packet
	 * 3000 ticks past the new base, currRtpTime becomes 183000.
	 */
	public void seekTo(int offset) {
		seekOffset = prevRtpTime;
		lastSentTime = -1;
		rtpTimeOffset = -1;
		// Event code 10 carries the seek offset to the handler; failures are ignored.
		try { handler.notifyStreamEvent(10, offset); }
		catch (Exception ex) { }
	}
	
	
	/**
	 * Called per RTP packet header; packets with the same timestamp extend the current sample, and
	 * a new timestamp flushes the pending bytes under the previous one.
	 */
	public void prepareNextPacket(int timeStamp, int length, int seqNr, boolean m) {		
		if (!timeoutCancelled) cancelTimeout();
		
		// Length -1, sequence -1 and no marker signal end of stream: a one-byte sample with flag
		// 128 and time prevRtpTime+10 is put, and nothing else is done.
		if ((length == -1) && (seqNr == -1) && (!m)) {	// send an eof - sample
			DSJUtils.logln(3,"RTPChannel: received EOS sample");
			try {
				sourceFilter.putSample(new JSampleBuffer(new byte[1],-1,-1,prevRtpTime+10, (lastSeqNr+1)-firstSeqNr ,-1, 128));
			} catch (Exception ex) { System.err.println("RTPChannel - cant send eof"); }
			
			return;
		}
		
		if (firstSeqNr < 0)		firstSeqNr = seqNr;
		
		int currSeqNr = seqNr-firstSeqNr;
		
		// Wraps negative offsets, e.g. first 65530 and seqNr 3 gives 3-65530+65535 = 8.
		if (currSeqNr < 0) currSeqNr += 65535;
		
		if (Math.abs(seqNr-lastSeqNr)!=1) {
			DSJUtils.logln(4,mediaType.getMajorType()+"  rtp framedrop! "+seqNr+"  "+lastSeqNr );
			// Any step other than ±1 counts as a drop and sets flag 0x2, except seqNr ≤ 1 after
			// lastSeqNr 65535, which counts as a wrap.
			if (seqNr>1 || lastSeqNr <65535) { // catch RTP seq# wraps 
				this.flags|=0x2;
				framedrops++;
			} else seqWraps++;
		}
		
		lastSeqNr = seqNr;
		bufferResized = false;
		int currRtpTime = 0;
		
		// The first packet only records the offset, so its relative time stays 0.
		if (this.rtpTimeOffset==-1) {
			rtpTimeOffset = timeStamp;
			flags |= 0x1;
			DSJUtils.logln(4, "Tr.:"+trackId+" type "+mediaType.getMajorType()+" - RTP timestamp offset: "+this.rtpTimeOffset+", seekOffset: "+seekOffset+"  "+((int)(seekOffset/(float)clockRate*1000)));
		} else currRtpTime = timeStamp-this.rtpTimeOffset+seekOffset;
		
		
		// A timestamp equal to the previous one continues the same sample, so readTarget grows and
		// the handler is told the bytes gathered so far.
		if (currRtpTime == prevRtpTime) {
			readTarget+=length;
			DSJUtils.logln(6,"Tr.:"+trackId+" - continue reading to "+readTarget+", marker: "+m+" rtpTime: "+currRtpTime+" sNr: "+currSeqNr);
			handler.newPacket(pendingBytes);
		} else {
			// try packet depacketization, forward sample			
			if (prevRtpTime<0) prevRtpTime = 0;			
			if (pendingBytes>0) {
				DSJUtils.logln(6,"Tr.:"+trackId+" - sending "+pendingBytes+" bytes, rtpTime: "+prevRtpTime+"  "+m);
			}
			// At 90000 Hz a step of 3000 (33.3 ms) is taken, while a jump of 90000 or more keeps
			// the old delta; negative steps are taken too.
			if (currRtpTime-this.prevRtpTime<clockRate) delta = currRtpTime-prevRtpTime;
			
			// The flushed bytes belong to the previous timestamp group, so prevRtpTime is passed
			// rather than the current time.
			if (pendingBytes>0) handleAndSend(buffer, pendingBytes, currSeqNr, (prevRtpTime<0)?0:prevRtpTime, flags);
						
			// Clears bits 0x1, 0x2 and 0x8; without a marker every flag is cleared.
			flags &= ~0xB;
			if (!m) flags = 0;
			pendingBytes = 0;
	
			// Tells the handler a new sample starts at byte 0.
			handler.newPacket(pendingBytes);
			this.readTarget = length;
		}
		prevRtpTime = currRtpTime;
	}
	
	
	/**
	 * Appends one byte, doubling the buffer when full (8192 → 16384 …) until its length reaches
	 * 131072; the handler may return a different index, and the count continues one past it.
	 */
	public void read(byte b) {
		if (closed && bufferResized) return;
		try {
			if (pendingBytes>buffer.length-1 && buffer.length<131072) {
				DSJUtils.logln(-1,mediaType.getMajorType()+" - RTPChannel read(), stack overflow, increasing buffer");
				buffer = Arrays.copyOf(buffer, buffer.length<<1);
				bufferResized = true;
			}
			buffer[pendingBytes] = b;
			pendingBytes = handler.checkForHeader(buffer, pendingBytes);
			pendingBytes++;
		} catch (Exception ignore) { }
	}
	
	
	public long[] getStatistics() {
		// Order: drops, last sequence number, wraps, 0, last timestamp.
		return new long[] {framedrops, lastSeqNr, seqWraps, 0, lastTimeStamp};
	}
	
	
	/**
	 * Three paths: with a filter whose graph is inactive and has an ID other than -1, the first
	 * queued sample is sent once at time 0 and new samples are queued; with an active graph the
	 * queue is drained and this sample is timed and sent; without a filter or graph, samples are
	 * queued.
	 */
	public void sendPacket(byte[] samples, int offset, int sampleLength, int timeStamp, int packetFlags, int sampleFlags) {
		JSampleBuffer temp;
		if (sourceFilter!=null && sourceFilter.getGraph()!= null ) {
			if (!sourceFilter.getGraph().getActive() && sourceFilter.getGraph().getID() != -1) {
				if (!initSent && pendingSamples.size()>0) {
					DSJUtils.logln(6, "graph present, sending decoder initialization sample");
					temp = (JSampleBuffer)pendingSamples.remove(0);
					try { 
						sourceFilter.putSample(new JSampleBuffer(temp.getSample(), 0, temp.getSampleLength(), 0, 0,-1,temp.getSampleFlags())); 
						initSent = true;
					} catch (Exception ex) { }
				}
				// Queued timestamps are made relative to the first RTP timestamp when they lie at
				// or past it.
				if (rtpTimeOffset > 0 && timeStamp >= rtpTimeOffset ) timeStamp-= rtpTimeOffset;
				pendingSamples.add(new JSampleBuffer(samples, offset, sampleLength, timeStamp, packetFlags,-1, sampleFlags));
			} else {
				if (pendingSamples.size()>0) {
					DSJUtils.logln(6,mediaType.getMajorType()+" - sending "+pendingSamples.size()+" startup samples");
					int timeUnits = -1;
					while (pendingSamples.size()>0) {
						temp = (JSampleBuffer)pendingSamples.remove(0);
						// Rescales queued tick times into frame time: 6000 ticks with avgTimeDelta
						// 3000 and frameTime 33 gives 66.
						timeUnits = (int)((temp.getSampleTime()/(float)avgTimeDelta)*mediaType.getFrameTime());
						temp.setSampleTime(timeUnits);
						try { 
							DSJUtils.logln(6, "Startup playout: "+mediaType.getMajorType()+"  "+temp.getSampleFlags()+", "+timeUnits);
							sourceFilter.putSample(temp); 
						} catch (Exception ex) { System.err.println("RTPChannel, lost startup sample"); }
					}
				}
				packetCount++;
				int time; 
				// Plain conversion: 180000 ticks at 90000 Hz give 2000 ms.
				if (videoShift<=1) 
					time=(int)((timeStamp/(float)clockRate)*1000f);
				else if (reordered) {
					 // Averages this and the previous delta in ms, e.g. (6000+3000)>>1 = 4500
					 // ticks × 0.0111 = 50 ms.
					 int newDelta = Math.round(((prevDelta + delta)>>1) * msPerTick);
					 if (newDelta != roundedDelta) {
						 rateChangeCount++;
						 // A new rounded delta is applied on the first call or after ten
						 // mismatches; the count is reset only when a value matches, and the rate
						 // is then 1000/roundedDelta, e.g. 50 ms gives 20 fps.
						 if (rateChangeCount >= 10 || roundedDelta < 0) {
							 roundedDelta = newDelta;
							 frameRate = (clockRate/(float)roundedDelta) * (1000f / clockRate); 
							 sourceFilter.setFlag(0, packetFlags, frameRate);
							 mediaType.setFrameRate(frameRate);
							 mediaType.setFrameTime(Math.round(1000f/frameRate));
						 }	 
					 } else rateChangeCount = 0;
					 prevDelta = delta;
					 time = (int)((timeStamp * msPerTick / roundedDelta)*mediaType.getFrameTime());
					 sourceFilter.setFlag(1, 1, 0f);
				} else {
					// Slides the newest delta into the history; getAveragedTimeDelta may also
					// update the frame rate.
					pushDelta(delta);
					time = (int)((timeStamp/(float)getAveragedTimeDelta())*mediaType.getFrameTime());
				}
				// A jump of more than frameTime+5 ms since the last sent sample sets bit 2, e.g.
				// 46 ms or more when frameTime is 40.
				if (!reordered && Math.abs(time - lastSentTime)>mediaType.getFrameTime()+5) {
					sampleFlags |= 2;
				}
				// Samples are sent only at non-negative times within 1000 ms of the last one, or
				// before any send, unless the source is unbuffered; other samples are dropped.
				if ((time >= 0 && (Math.abs(time - lastSentTime)<=1000 || lastSentTime <= 0)) || !source.getBuffered()) {
					// Before the first send, samples at time 0 or earlier are dropped.
					if (lastSentTime<0 && time<=0) return;
					try { sourceFilter.putSample(new JSampleBuffer(samples, offset, sampleLength, time, packetFlags,roundedDelta, sampleFlags)); } 
					catch (Exception ex) { ex.printStackTrace(); System.err.println("RTPChannel - cant send packet"); }
					
					lastSentTime = time;
				}
			}
		} else {
			// buffer until a source filter exists
			if (rtpTimeOffset > 0 && timeStamp >= rtpTimeOffset ) timeStamp-= rtpTimeOffset;
			// packetFlags -1 puts the sample at the head with flags 0, so it becomes the decoder
			// initialization sample sent first.
			if (packetFlags == -1) pendingSamples.insertElementAt(new JSampleBuffer(samples, offset, sampleLength, timeStamp, 0,-1, sampleFlags),0);
			else pendingSamples.add(new JSampleBuffer(samples, offset, sampleLength, timeStamp, packetFlags,-1, sampleFlags));
		}
	}
	
	
	/**
	 * Walks back to index 1, so the head sample always stays; removes samples before minSampleTime
	 * that carry flag 0x20.
	 */
	final void dropStaleSamples(int minSampleTime) {
		JSampleBuffer temp;
		for (int i=pendingSamples.size()-1; i>0; i--) {
			temp = (JSampleBuffer)pendingSamples.get(i);
			if (temp.getSampleTime()<minSampleTime && (temp.getSampleFlags()&0x20)!=0) pendingSamples.remove(i);
		}

	}
	
	
	/**
	 * Called for each flushed sample until it returns a positive frame time; a rejected delta
	 * still advances deltaCount, leaving its window slot at 0.
	 */
	private int computeDelta() {
		if (delta ==  0){
			if (deltaCount > 0) deltaCount--;    // non-incremental timestamps
			return -1;
		} else deltaCount++;
		
		if (!deltaReady && deltaCount >= warmup) {
			// Video steps below minus one second and audio steps below -4× the previous delta are
			// rejected.
			if (mediaType.getMajorType() == 0 && delta < -clockRate) return -1;
			if (mediaType.getMajorType() == 1 && delta < -4 * prevDelta) return -1;
			
			// remove strict mode violation if possible
			if (mediaType.getMajorType() == 0 && prevDelta > 0 && !reordered && delta >= 2 * prevDelta) {
				// Exact multiples of the previous delta count as one frame, e.g. 6000 after 3000
				// becomes 3000; other large steps are rejected.
				if (delta%prevDelta != 0) return -1;
				else delta = prevDelta;
			}
			
			// remove rounding differences
			if (Math.abs(prevDelta-delta) < 5) delta = prevDelta;
			
			deltaWindow[deltaCount-warmup] = delta;
			// More than five positive-to-negative turns mark the stream as reordered and set media
			// flag 8.
			if (delta < 0 && prevDelta > 0) {
				negativeCount++;
				if (negativeCount > 5 && !reordered) {
					reordered = true;
					mediaType.setFlags(8);
				}
			}
			prevDelta = delta;
			
			sampleCount =  reordered ? 32 : 20;
			if (deltaCount < sampleCount + warmup) {
				return -1;
			} else {
				deltaReady = true;
				// Each nonzero value seen fewer than 3 times (4 when reordered) is zeroed and
				// removed from sampleCount: 18×3000 plus 2×4500 gives 54000/18 = 3000.
				if (!(source instanceof RTPSource)) { // drop delta times that occur too rarely
					for (int i=0; i < deltaCount-warmup; i++) {
						int numOccurrences = 0;
						if(deltaWindow[i] == 0) continue;
						for (int j=0; j < deltaCount-warmup; j++) if (deltaWindow[j] == deltaWindow[i]) numOccurrences++;
						if (numOccurrences < (reordered ? 4 : 3)) {
						        DSJUtils.logln(2, "suspicious delta time: "+deltaWindow[i]+", numOccurances: "+numOccurrences);
							for (int j=0; j < deltaCount-warmup; j++) {
								if (deltaWindow[j] == deltaWindow[i]) {
									deltaWindow[j] = 0;
									sampleCount--;
								}
							}
						}
					}
				}
				
				// sumDeltas starts at 0 and is not reset here.
				for (int i=0; i <deltaCount-warmup; i++) { sumDeltas+=deltaWindow[i]; }
				if (deltaHistory == null) deltaHistory = new int[sampleCount];
				 
				// When all adjacent nonzero pairs share one sum, half of it is the step, e.g.
				// 9000,-3000,9000 gives pairs of 6000 and a delta of 3000; otherwise the plain
				// average is used.
				if (reordered) {
                    			    int val = 0;
                    			    for (int i=0; i < deltaCount-warmup-1; i++) {
                                		 if (deltaWindow[i] == 0 || deltaWindow[i+1] == 0) continue;
                                		 if (val == 0 || val == (deltaWindow[i]+deltaWindow[i+1])) val = deltaWindow[i]+deltaWindow[i+1];
                                		 else {
                    				 val = 0;
                    				 break;
                    			     }
                    			}
					avgTimeDelta = val != 0 ? Math.abs(val/2) : sumDeltas/sampleCount;
                        	} else avgTimeDelta = sumDeltas/sampleCount;
				
				
				
				// AAC: use 1024 when every delta is a multiple of it
				if (mediaType.getSubType() == 0xFF && avgTimeDelta != 1024) {
					avgTimeDelta = 1024;
					for (int i=0; i < deltaCount-warmup; i++) {
						if ((deltaWindow[i]%1024) != 0) {
							avgTimeDelta = sumDeltas/sampleCount;
							break;
						}
					}
				} else if (mediaType.getSubType() == DSJUtils.subTypeFromFCC("H264") && !reordered) {
					((H264_RTPHandler)handler).a(16);
				}
				
				switch (mediaType.getMajorType()) {
					case 0:
						// E.g. 90000/3000 = 30 fps and a frame time of round(33.3) = 33 ms.
						frameRate = clockRate/(float)avgTimeDelta;
						if (mediaType.getSubType() == DSJUtils.subTypeFromFCC("avc1")) videoShift = 2;
						Arrays.fill(deltaHistory, avgTimeDelta);
						mediaType.setFrameRate(frameRate);
						mediaType.setFrameTime(Math.round(1000f/frameRate));
						DSJUtils.logln(4, "video rate: "+frameRate+" "+" av.timedelta: "+avgTimeDelta+"  clockrate: "+clockRate);
						break;
					case 1:
						// Audio uses the sample rate except for format type 2, e.g. 44100/1024 ≈
						// 43.07 fps and 23 ms.
						if (mediaType.getFormatType()!=2)	frameRate = mediaType.getSampleRate()/(float)avgTimeDelta;
						else frameRate = clockRate/(float)avgTimeDelta;
						mediaType.setFrameTime(Math.round(1000f/frameRate));
						
						if (mediaType.getSubType() == 0xFF) {
							if (avgTimeDelta != 1024) {
								// AAC averages strictly between 3072 and 4096 are taken as 1024;
								// others are divided by the handler's value and the rate
								// multiplied by it.
								if (avgTimeDelta > 3072 && avgTimeDelta < 4096) {
									avgTimeDelta = 1024;
									frameRate = mediaType.getSampleRate()/(float)avgTimeDelta;
								} else {
									int aacx = (((AAC_RTPHandler)handler).a());
									avgTimeDelta /= aacx;
									frameRate *= aacx; 
								}
							} else {
								frameRate = mediaType.getSampleRate()/(float)avgTimeDelta;
								mediaType.setFrameTime((int)(1000f / frameRate));
							}
						}
						DSJUtils.logln(4, "audio rate: "+frameRate+" "+" av.timedelta:"+avgTimeDelta+"  clockrate: "+clockRate);
						break;
				}
				// The returned frame time becomes frameDelta in handleAndSend, ending estimation.
				deltaReady = false;
				return mediaType.getFrameTime();
			}
		}
		return -1;
	}
	
	
	public int getLastSentTime() {
		return lastSentTime;
	}
	
	
	/**
	 * Integer mean of the history; the rate check uses avgTimeDelta, but a new rate is set from
	 * this mean.
	 */
	public int getAveragedTimeDelta() {
		int sum = 0;
		for (int i=0; i < deltaHistory.length; i++) sum+=deltaHistory[i];
		int av = sum/deltaHistory.length;
		
		if (clockRate/(float)avgTimeDelta!=mediaType.getFrameRate()) {
			mediaType.setFrameRate(clockRate/(float)av);
			mediaType.setFrameTime(Math.round(1000f/mediaType.getFrameRate()));
		}
		
		return av;
	}
	
	
	/**
	 * Shifts every entry left and stores the newest delta last.
	 */
	private void pushDelta(int delta) {
		for (int i=0; i < deltaHistory.length-1; i++) deltaHistory[i] = deltaHistory[i+1];
		deltaHistory[deltaHistory.length-1] = delta;
	}
	
	
	public int getRTPTimeStampDelta() {
		return avgTimeDelta;
	}
	
	
	
	/**
	 * Advances one stage per call; during detection, estimation and filter creation the handler
	 * still receives the packet when no active graph exists.
	 */
	private void handleAndSend(byte[] samples, int sampleLength, int lastSeqNr, int timeStamp, int packetFlags) { 
		if (failed) return;
		if (!timeoutCancelled) cancelTimeout();
		
		if (sourceFilter == null || sourceFilter.getGraph()  == null || !sourceFilter.getGraph().getActive() )
			 handler.handlePacket(samples, 0, sampleLength, lastSeqNr, timeStamp, packetFlags);
		if (!detected) {
			detected = handler.prescan(samples, sampleLength);
			// Detection fails after 8 s; success restarts the clock so delta estimation gets its
			// own 8 s.
			if (!detected) failed = isTimedOut();
			else startTime = System.currentTimeMillis();
			
			if (failed) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on mediaType");
		} else if (frameDelta  <= 0) {
			frameDelta = computeDelta();
			if (frameDelta  <= 0) failed = isTimedOut();
			if (failed) source.notifyChannelFailure(channelNr, 2, "RTPChannel, timeout on delta time check");
		} else if (sourceFilter == null) {
			// E.g. videoShift 2 gives flags 2048; the filter gets a copy of the media type.
			int flags = videoShift<<10;
			try { sourceFilter = source.createSourceFilter(flags, mediaType.copy());  }
			catch (DSJException ve) { DSJUtils.logln(2, ve.toString()); source.notifyChannelFailure(channelNr, 0, ve.toString()); }
			catch (Exception ex) { ex.printStackTrace(); }
		} else if (sourceFilter.getGraph() != null && sourceFilter.getGraph().getActive()) {
			try { handler.handlePacket(samples, 0, sampleLength, lastSeqNr, timeStamp, packetFlags); }
			catch (Exception ex) { System.err.println("RTPChannel - handleAndSend: "+ex.toString()); }
		}
	}
	
	
	private boolean isTimedOut() {
		// Measured from construction, or from media detection once that succeeds.
		return (System.currentTimeMillis() - startTime > 8000);
	}
	
	
	private void cancelTimeout() {
		try {
			timeoutTask.cancel();
			timeoutCancelled = true;
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	
	static void fail(RTPChannel ch, int cascadeErrorLevel, String reason) {
		// Reports failure level 1 with the channel description and reason.
		ch.source.notifyChannelFailure(ch.getChannelNr(), 1, ch.toString()+": "+reason);
	}
	
	
	public String toString() {
		return "RTPChannel, idx: "+channelNr+", id: "+trackId+"\npayloadType: "+payloadType+"\nMediaType:\n"+mediaType+"\nrtpTimeOffset: "+rtpTimeOffset+"\nssrc: "+ssrc+"\n";
	}
	
	
	/**
	 * Fires once, 15 s after construction, unless the first packet cancelled it.
	 */
	private final class TimeoutTask extends TimerTask {
		
		private RTPChannel channel;
		
		private TimeoutTask(RTPChannel channel) {
			this.channel = channel;
		}
		
		
		public final void run() {
			RTPChannel.fail(channel, 1, "No data received for 15 seconds, giving up");
		}
	}
}
