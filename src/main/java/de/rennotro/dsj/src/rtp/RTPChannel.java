/*
 * Converts the RTP packets of one track into timed media samples for a CompressedJavaSource
 * filter, and in the other direction writes RTP headers onto packets that an RTPHandler cuts from
 * samples. On the receive side, setMediaType must run first because it allocates buffer and
 * creates handler. After that, prepareNextPacket takes each packet's header values and read
 * appends its payload bytes one at a time. A change of RTP timestamp sends the collected bytes
 * through handleAndSend, which validates the type, infers the frame timing with computeFrameTime
 * and then creates the source filter. Samples reaching sendPacket wait in pendingSamples until the
 * graph runs; flushStartupSamples then trims and time-shifts that backlog, and later samples are
 * converted from clock ticks to milliseconds.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.NetworkSource;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Turns the RTP packets of one track into media samples for a source filter,
 * and packetizes samples into RTP packets for a sink.
 */

public class RTPChannel {

	private Source source;
    private JSink sink;
	private String trackId;
	private int payloadType;
	private int channelNr;
	private int rtpTime;
    private int rtpDelta;
	/**
	 * Base timestamp subtracted from every later packet; -1 means the next packet becomes the base
	 * (initially and after seekTo).
	 */
	private int rtpTimeOffset = -1;
	/**
	 * seqNrOffset stays -1 until the first received packet sets it; a sink channel starts it at a
	 * random value and uses it as its running sequence counter. ssrc -1 means none is set.
	 */
	private int packetFlags, deltaCount, pendingBytes, 	accumulatedLength, lastSeqNr, sampleTime, seqNrOffset = -1, ssrc = -1, frameDrops, seqWrapDrops;
	/**
	 * clockRate is in ticks per second and stays 90000 until setClockRate runs. rtpTimeStampDelta
	 * stays -1 until a frame duration in ticks has been found.
	 */
	private int clockRate = 90000, deltaSum = 0, lastDelta, sampleCount, rtpTimeStampDelta = -1;
	private int deltaWindowSize = 18, seekOffset, negativeDeltaCount, interleavedDataChannel = -1, interleavedControlChannel = -1;
	/**
	 * liveTimeOffset is in milliseconds and is subtracted from live sample times. It is set by
	 * flushStartupSamples and grows whenever samples pile up.
	 */
	private int forcedAacInterval = -1, timestampBase, deltaSkipCounter, lastSampleTime, liveTimeOffset, lastArrivalTime, packetCount, arrivalOffset,
			arrivalDelta, lastRtpTime, lastWallClock, rateSampleCount = 1, prevArrivalDelta, prevArrivalRtp, rateScale;
	/**
	 * Counts of RTP time wrapping past the int range in either direction. sendPacket uses them to
	 * rebuild a 64-bit tick count.
	 */
	private int flipNegCount, flipPosCount, maxSamplesPiling;
	private int frameDuration = -1;
	private long startTimeMs, id;
	private long validationStartMs;
	private float frameRate;
	private float msPerClockTick;
	private JSampleBuffer firstKeyframeSample = null;
	private DSMediaType mediaType;
	private CompressedJavaSource sourceFilter;
	/**
	 * Samples held back until the graph is active; index 0 may hold the codec data sample.
	 */
	private Vector pendingSamples = new Vector();
	private boolean typeValidated, validationTimedOut, closed, timeoutCancelled;
	private boolean fixedRate;
	private boolean bufferOverflowing, decoderInitSent, codecDataPresent, flipNegActive, flipPosActive, sampleSent;


	private boolean keepFirstKeyframe;

	private RTPHandler handler;
	private ChannelTimeoutTask timeoutTask;
	private SampleBuffer codecDataSample;
	private byte[] buffer;
   	/**
   	 * lastSentTime is in milliseconds, with -1 meaning nothing has been sent yet. timingMode 2
   	 * (set for avc1) switches sample times to frame counting. stableRate is -1 until the
   	 * fixed-rate path measures one.
   	 */
   	private int lastSentTime = -1, timingMode, stableDeltaCount, stableRate = -1;
   	private int maxFrameTime;
   	/**
   	 * deltas holds the timestamp steps seen after the first minDeltaCount packets;
   	 * computeFrameTime writes at most about 33 of its 40 slots.
   	 */
   	private int[] deltaWindow, deltas = new int[40];
   	/**
   	 * Number of initial timestamp deltas ignored before analysis, so that start-up irregularities
   	 * don't skew the frame rate.
   	 */
   	private int minDeltaCount = 5;
	private boolean inDeltaAnalysis;
	private int handleCounter = 1, firstSampleTime;

	RTPChannel() { }

	/**
	 * Receiving constructor. Bit 0x40000 of sourceFlags keeps the first keyframe during start-up
	 * trimming. An empty trackId is replaced by the channel number. A negative payload type is
	 * stored as positive but suppresses the 15 second timer.
	 */
	public RTPChannel(Source src, String trackId, int payloadType, int channelNr, int sourceFlags) {
		this.source = src;
		this.id = source.getID();
		this.channelNr = channelNr;
		this.keepFirstKeyframe = (sourceFlags & 0x40000) != 0;
		this.trackId = trackId.length() == 0 ? String.valueOf(this.channelNr) : trackId;
		this.payloadType = Math.abs(payloadType);
		startTimeMs = System.currentTimeMillis();
		// The two limits come from NetworkSource: maxFrameTime (ms per frame) rejects a media type
		// before the filter is built, and maxSamplesPiling caps queued live duration in
		// sendPacket.
		maxFrameTime = NetworkSource.getTimeConstraint(1);
		maxSamplesPiling = NetworkSource.getTimeConstraint(2);
		validationStartMs = startTimeMs;
		if(typeValidated)
			DSJUtils.logln(5, new StringBuffer("starting mediatype validation ").append(validationStartMs).toString());
		// Each receiving channel starts its own Timer; the first packet cancels the task through
		// cancelTimeout.
		timeoutTask = new ChannelTimeoutTask();

		// timeout only for positive payload types
		if(payloadType > 0)
			new Timer().schedule(timeoutTask, 15000);
	}

	/**
	 * Sending constructor; no timeout task is created, so timeoutTask stays null here.
	 */
	public RTPChannel(JSink sink, String trackId, int payloadType, int channelNr, int ssrc) {
		this.sink = sink;
		this.trackId = trackId;
		this.payloadType = payloadType;
		this.channelNr = channelNr;

		// negative ssrc: pick a random one
		if(ssrc<0)
			this.ssrc = (int)(Math.random()*Integer.MAX_VALUE);
		else
			this.ssrc = ssrc;

		// Random start for the 16-bit sequence number, incremented per packet in handleSample.
		this.seqNrOffset = (int)(Math.random()*65536);
	}

	/**
	 * Runs only once. closed is set before the filter shuts down, so read ignores any bytes that
	 * still arrive. For a sink channel timeoutTask is null, and the exception from cancel is
	 * swallowed.
	 */
	public void close() {
		if(closed) return;
		DSJUtils.logln(7,new StringBuffer().append(id).append(new StringBuffer(": closing RTPChannel ").append(channelNr).toString()).toString());
		try {
			closed = true;
			if(sourceFilter!=null)
				sourceFilter.shutDown(true);
            if(handler != null)
                handler.close();
		} catch(Exception e) { DSJUtils.logln(new StringBuffer("RTPChannel.close: ").append(e.toString()).toString()); }

		try {
			timeoutTask.cancel();
		} catch(Exception e) {}
	}

	final Source getSource() { return source; }


	public void setMediaType(DSMediaType mType) {
		// A second call only replaces the type and disables the delta warm-up; buffer and handler
		// from the first call are kept.
		if(mediaType != null) {
			mediaType = mType;
			DSJUtils.logln(4, new StringBuffer("reset type to: ").append(mediaType.toString()).toString());
			minDeltaCount = 0;
			return;
		}

		mediaType = mType;
		// Initial payload buffer by major type: 192000 bytes for 0, 8192 for 1 and 16384 for 2.
		// Other major types get none here.
		if(mediaType.getMajorType() == 0)
				buffer = new byte[192000];
		else if(mediaType.getMajorType() == 1)
			buffer = new byte[8192];
		else if(mediaType.getMajorType() == 2)
			buffer = new byte[16384];

		handler = RTPHandler.forMediaType(mediaType, this);

		if(handler == null)
			throw new DSJException(new StringBuffer("Failed to load RTPHandler for subtype: ").append(mediaType.getSubType()).append("\n").append(this.toString()).toString(), DSJException.E_NO_HANDLER);
		else
			DSJUtils.logln(4, new StringBuffer("created Handler for: ").append(mediaType.toString()).append(" ").append(handler).toString());

		// Warm-up length for video. It is 3 when clockRate is below 90000, which needs
		// setClockRate to have run first. It is 8 for a frame time other than 40 and below 80, and
		// 0 for live sources; otherwise it keeps the default of 5.
		if(mediaType.getMajorType() == 0) {
			if(clockRate < 90000)
				minDeltaCount = 3;
			else if(mediaType.getFrameTime() != 40 && mediaType.getFrameTime() < 80)
				minDeltaCount = 8;
			else if(source != null && source.isLive())
				minDeltaCount = 0;
		}
	}

	public void setSDPCodecInfo(String codecInfo) {
		if(handler==null) return;
		handler.setSDPCodecInfo(codecInfo);
	}

	/**
	 * For a sink channel this derives rtpDelta, the tick step per sample. Subtypes 255 and 256 use
	 * 1024. Audio (major 1) uses clockRate divided by samples per second from the frame time.
	 * Others use clockRate divided by frame rate, e.g. 90000/25 = 3600. The return value is
	 * timestampBase, which a sink channel resets to 0.
	 */
	public int setClockRate(int clockRate) {
		this.clockRate = clockRate;
		if(sink!=null) {
			if(mediaType.getSubType()==255 || mediaType.getSubType()==256) {
				rtpDelta =1024;
			} else {
				if(mediaType.getMajorType()!= 1)
					rtpDelta = Math.round(this.clockRate/mediaType.getFrameRate());
				else
					rtpDelta = Math.round(this.clockRate/(1000f/mediaType.getFrameTime()));
			}

			// Steps just under 6000 are rounded up, e.g. 90000/15.1 gives 5960, which becomes
			// 6000.
			if(rtpDelta > 5900 && rtpDelta < 6000)
				rtpDelta = 6000;

			DSJUtils.logln(4, new StringBuffer("RTPSink clock rate: ").append(this.clockRate).append(" delta: ").append(rtpDelta).append(" frameTime ").append(mediaType.getFrameTime()).append(" frameRate ").append(mediaType.getFrameRate()).toString());
			deltaSkipCounter=0;
			timestampBase=0;
		}
		// Milliseconds per tick, about 0.0111 at 90000; used by the fixed-rate path in sendPacket.
		msPerClockTick = 1000f/this.clockRate;
		return timestampBase;
	}

	/**
	 * Compares the reported packet number sNr with the local packetCount. The first call records
	 * their offset, and arrivalDelta is how far sNr has since run ahead. rateScale is 256 times
	 * the change in arrivalDelta per change in sNr. For example, arrivalDelta going from 0 to 2
	 * while sNr goes from 100 to 110 gives 256*2/10 = 51. It is 0 when either change is zero.
	 */
	final void updateTiming(long packetTime, long lastWallClock, int sNr, int timestamp) {
		if(packetTime==-1) return;
		lastPacketTime = packetTime;
		if(lastArrivalTime == 0)
			arrivalOffset = sNr - packetCount;

		lastArrivalTime = sNr;

		arrivalDelta = lastArrivalTime - (packetCount + arrivalOffset);

		if(arrivalDelta-prevArrivalDelta == 0 || lastArrivalTime - prevArrivalRtp == 0)
			rateScale = 0;
		else {
			rateScale = (int)(256*((arrivalDelta-prevArrivalDelta)/(float)(lastArrivalTime-prevArrivalRtp)));
		}
		prevArrivalDelta = arrivalDelta;
		prevArrivalRtp = lastArrivalTime;
	}

	private long jitterAccumulator;
	private long lastPacketTime;

	/**
	 * Returns the mean jitter since the previous call and restarts accumulation. rateSampleCount
	 * is reset to 1, not 0, so the next division never divides by zero.
	 */
	final long[] getStatsSnapshot() {

		long 	lastJitter = jitterAccumulator/rateSampleCount;

			rateSampleCount = 1;
			jitterAccumulator = 0;

		// Order: arrivalDelta, rateScale, last sNr, last sequence number, wrap drops, mean jitter,
		// last packet time.
		return new long[] {arrivalDelta, rateScale, lastArrivalTime, lastSeqNr, seqWrapDrops, lastJitter, lastPacketTime};
	}


	public DSMediaType getMediaType() {
		return mediaType;
	}

	public CompressedJavaSource getSourceFilter() {
		return sourceFilter;
	}

	public String getTrackID() {
		return trackId;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public int getChannelNr() {
		return channelNr;
	}

	public int getSSRC() {
		return ssrc;
	}

	public void setSSRC(int ssrc) {
		this.ssrc=ssrc;

		if(this.ssrc!=-1)
			DSJUtils.logln(4, new StringBuffer("RTPChannel idx ").append(channelNr).append(", set ssrc: ").append(this.ssrc).toString());
	}

	public void setInterleavedChannels(int dataChannel, int controlChannel) {
		this.interleavedDataChannel=dataChannel;
		this.interleavedControlChannel=controlChannel;

		DSJUtils.logln(4, new StringBuffer("RTPChannel idx ").append(channelNr).append(", set interleaved channels: ").append(interleavedDataChannel).append(", ").append(interleavedControlChannel).toString());
	}

	public int getInterleavedChannel(boolean isData) {
	  if(isData)
	      return interleavedDataChannel;
	  else return interleavedControlChannel;
	}

	/**
	 * Later packets add seekOffset, so relative time continues from the current rtpTime instead of
	 * restarting at 0.
	 */
	public void setSeekOffset() {
		this.seekOffset=rtpTime;
	}


	/**
	 * Also clears the base timestamp, so the first packet after the seek becomes the new base.
	 * lastSentTime -1 lets the first sample through again. Failures of the handler notification
	 * are ignored.
	 */
	public void seekTo(int position) {
		this.seekOffset=rtpTime;
		lastSentTime=-1;
		rtpTimeOffset=-1;


		try {
			handler.notifyStreamEvent(10,position);
		} catch(Exception e) {

		}
	}

	/**
	 *
	 * @param rtpTimestamp
	 * @param length
	 * @param seqNum
	 * @param isDelimiter
	 */
	public void prepareNextPacket(int rtpTimestamp, int length, int seqNum, boolean isDelimiter) throws DSJException {
		packetCount++;
		if(!timeoutCancelled) cancelTimeout();

		// A call with length and seqNum both -1 and no delimiter marks end of stream. A one-byte
		// sample with flag 128 is queued just after the last time and sequence number.
		if(length==-1 && seqNum==-1 && !isDelimiter) {
			DSJUtils.logln(3,"RTPChannel: received EOS sample");
			try {
				sourceFilter.putSample(new JSampleBuffer(new byte[1], -1,-1, rtpTime+10, lastSeqNr+1-seqNrOffset, -1, 128));
			}catch(Exception e) {
				System.err.println("RTPChannel - cant send eof");
			}
			return;
		}
		int seqNrDiff = 0;

		boolean wrongSeq = false;
		// Sequence numbers 0 and 1 and major type 5 are exempt, so a normal wrap is not reported
		// as backwards.
		if(seqNum>1 && seqNum <= lastSeqNr && mediaType.getMajorType()!=5) {
			DSJUtils.logln(2,new StringBuffer().append(id).append(": ").append(mediaType.getMajorType()).append(" - warning, wrong / bwd. seqNumbers: ").append(seqNum).append(" - ").append(lastSeqNr).toString());
			wrongSeq = true;
		}

		if(seqNrOffset==-1)
			seqNrOffset = seqNum;


		int seqNr = seqNum - seqNrOffset;

		// Offsets the 16-bit wrap. For example, offset 65000 and seqNum 10 give -64990 + 65535 =
		// 545.
		if(seqNr<0) seqNr = seqNr + 65535;

		// Any gap larger than one is counted; a step from 65535 to 0 or 1 counts as a wrap, and
		// every other gap counts as a frame drop.
		if(Math.abs(seqNum-lastSeqNr)>1) {
			DSJUtils.logln(6,new StringBuffer().append(mediaType.getMajorType()).append("  rtp framedrop! ").append(seqNum).append("  ").append(lastSeqNr).toString());
			if(seqNum<=1 && lastSeqNr >= 65535)
				seqWrapDrops++;
			else frameDrops++;
		}

		lastSeqNr = seqNum;

		bufferOverflowing = false;

		int rtpTime = 0;

		// The first packet fixes the base, keeps relative time 0 and sets flag bit 1 on the sample
		// it starts.
		if(rtpTimeOffset==-1) {
			rtpTimeOffset = rtpTimestamp;

			packetFlags |= 1;
			DSJUtils.logln(4, new StringBuffer().append(id).append(": Tr.:").append(trackId).append(" type ").append(mediaType.getMajorType()).append(" - RTP timestamp offset: ").append(rtpTimeOffset).append(", seqNr. offset: ").append(seqNrOffset).append(", seekOffset: ").append(seekOffset).append("  ").append((int)((seekOffset/(float)clockRate)*1000)).toString());
		} else {
			rtpTime = rtpTimestamp-rtpTimeOffset+seekOffset;

			// During the first ten packets, negative relative times (reordered packets before the
			// base) are clamped to 0.
			if(packetCount>=0 && packetCount<10)
				if(rtpTime < 0) {
					rtpTime = 0;
					DSJUtils.logln(7, "clamping timestamp");
				}

				// detect RTP timestamps wrapping around the int range
				if(sampleSent) {
				// The previous time was within one second below Integer.MAX_VALUE and the new one
				// is negative, so the int overflowed. flipNegActive makes sendPacket drop stale
				// positive times until a negative one arrives.
				if(rtpTime < 0 && this.rtpTime>Integer.MAX_VALUE-clockRate && !wrongSeq) {
					flipNegActive=true;
					flipNegCount++;
					if(flipNegCount>1) flipPosCount++;

					DSJUtils.logln(5, new StringBuffer("rtpFlipNeg ").append(flipNegCount).toString());
				} else {
					// Crossing from just below zero to just above zero, within one second of clock
					// on each side, counts as a positive flip.
					if(rtpTime > 0 && rtpTime<clockRate && this.rtpTime<0 && this.rtpTime>-clockRate && !wrongSeq) {
						flipPosActive=true;
						flipPosCount++;
						flipNegCount++;
						DSJUtils.logln(5, new StringBuffer("rtpFlipPos ").append(flipPosCount).toString());
					}
				}
			}
		}

		seqNrDiff = seqNr;

		// A new timestamp means the bytes collected so far form one complete unit; payload type 33
		// ends a unit on every packet.
		if(rtpTime != this.rtpTime || payloadType == 33) {
			if(pendingBytes > 0) {
					DSJUtils.logln(7, new StringBuffer().append(id).append(": Tr.:").append(trackId).append(" - sending ").append(pendingBytes).append(" bytes, rtpTime: ").append(this.rtpTime).append("  ").append(isDelimiter).append(" sNr: ").append(seqNrDiff).toString());
			}

			// Recorded sources accept only steps under one second of clock, e.g. 3600 at 90000, so
			// a large jump keeps the previous rtpDelta.
			if(source.isLive() || (Math.abs(rtpTime-this.rtpTime))<clockRate)
				rtpDelta = Math.abs(rtpTime-this.rtpTime);

			// The buffered bytes belong to the previous timestamp, so the old this.rtpTime and the
			// flags gathered for it are passed on.
			if(pendingBytes>0)
				handleAndSend(buffer, 0, pendingBytes, seqNrDiff, this.rtpTime, packetFlags);

			// Clears bits 0, 1 and 3 and keeps the rest only when this packet carries the
			// delimiter.
			packetFlags &= ~0xb;

			if(!isDelimiter)
				packetFlags = 0;
			pendingBytes = 0;
            handler.newPacket(pendingBytes);
			accumulatedLength = length;
		} else {
			accumulatedLength += length;
			DSJUtils.logln(7, new StringBuffer().append(id).append(": Tr.:").append(trackId).append(" - continue reading to ").append(accumulatedLength).append(", marker: ").append(isDelimiter).append(" rtpTime: ").append(rtpTime).append(" sNr: ").append(seqNrDiff).toString());
			handler.newPacket(pendingBytes);
		}

		this.rtpTime = rtpTime;

		// The clock is in ticks, so the change in (rtpTime - wallClock) between packets measures
		// arrival variation, summed unsmoothed until getStatsSnapshot averages it.
		int wallClock = (int)(System.currentTimeMillis()/1000f*clockRate);
		jitterAccumulator+=Math.abs((rtpTime-wallClock)-(lastRtpTime - lastWallClock));
		rateSampleCount++;

		// While no positive time has been seen, the sum is discarded so the first difference
		// doesn't count.
		if(lastRtpTime<=0) jitterAccumulator = 0;

		lastRtpTime = rtpTime;
		lastWallClock = wallClock;
	}

	/**
	 * Hands a complete packet to the handler, validates the media type and
	 * its timing, and creates the source filter once both are known.
	 */
	private void handleAndSend(byte[] data, int offset, int length, int seqNr, int rtpTime, int flags) {
		if(validationTimedOut) return;

		if(!timeoutCancelled) cancelTimeout();

		// Until the graph runs, every packet goes to the handler so samples are buffered through
		// queueSample. After that only the last branch forwards them. The graph is asked once, so a
		// graph that starts meanwhile doesn't get the packet twice.
		boolean active = sourceFilter!=null && sourceFilter.getGraph()!=null && sourceFilter.getGraph().getActive();
		if(!active)
			handler.handlePacket(data, offset, length, seqNr, rtpTime, flags);

		// The stages run strictly in order across calls: validate the type, find the frame
		// duration, create the filter, then forward. Each call advances at most one stage.
		if(!typeValidated) {
			typeValidated = handler.prescan(data, length);
			if(!typeValidated)
				validationTimedOut = isTimedOut();
			if(validationTimedOut)
				source.notifyChannelFailure(2, channelNr, 2, "RTPChannel, timeout on mediaType");
			if(typeValidated && mediaType.getMajorType()==5)
				handler.handlePacket(data, offset, length, seqNr, rtpTime, flags);
		} else if(frameDuration<=0 && mediaType.getMajorType()!=2 && mediaType.getMajorType()!=5) {
			try {
				// Source flag 0x10000 takes the rate from SDP or the URL for non-audio types and
				// skips delta analysis. A frame time of 0 is derived from the rate: 25 fps gives
				// 40 ms and 90000/25 = 3600 ticks.
				if((source.getSourceFlags() & 0x10000)!=0 && mediaType.getMajorType()!=1) {
					DSJUtils.logln(3, new StringBuffer("using sdp / url framerate: ").append(mediaType.getFrameRate()).toString());
					frameDuration = mediaType.getFrameTime()==0 ? (int)(1000f/mediaType.getFrameRate()) : mediaType.getFrameTime();
					rtpTimeStampDelta = (int)(clockRate/mediaType.getFrameRate());
					return;
				}
			} catch(Exception e) {}

			if(mediaType.getMajorType()==5)
				frameDuration = mediaType.getFrameTime();
			else {
				frameDuration = computeFrameTime();
				if(frameDuration<=0)
					validationTimedOut = isTimedOut();
				if(validationTimedOut)
					source.notifyChannelFailure(2, channelNr, 2, "RTPChannel, timeout on delta time check");
			}
		} else if(sourceFilter==null) {
			// timingMode is passed to the filter in bits 10 and up.
			int filterFlags = timingMode << 10;
			try {
				// Types other than major 2 whose frame time exceeds maxFrameTime are reported as
				// failed, and no filter is built.
				if(mediaType.getMajorType()!=2 && mediaType.getFrameTime()>maxFrameTime)
					source.notifyChannelFailure(2, channelNr, 0, new StringBuffer("invalid frameTime / mediatype: ").append(mediaType).append(" - max. allowed: ").append(maxFrameTime).append(" ms/frame").toString());
				else
					sourceFilter = source.createSourceFilter(filterFlags, mediaType.copy());
			} catch(DSJException e) {
				DSJUtils.logln(2, e.toString());
				source.notifyChannelFailure(2, channelNr, 0, e.toString());
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(active) {
			try {
				handler.handlePacket(data, offset, length, seqNr, rtpTime, flags);
			} catch(Exception e) {
				e.printStackTrace();
				System.err.println(new StringBuffer("RTPChannel - handleAndSend: ").append(e.toString()).toString());
			}
		}
	}

	/**
	 *
	 * @param data
	 */
	public void read(byte data) {
		// After closing, or after a growth step, bytes are dropped until the next
		// prepareNextPacket clears bufferOverflowing.
		if(closed || bufferOverflowing) return;
		try {
			// A full buffer is doubled while below 128 KiB, e.g. 8192 to 16384. The 192000-byte
			// video buffer never grows; a write past its end throws and the byte is lost.
			if(pendingBytes>buffer.length-1 && buffer.length<128*1024) {
				DSJUtils.logln(-1, new StringBuffer().append(mediaType.getMajorType()).append(" - RTPChannel read(), stack overflow, increasing buffer").toString());
				byte[] tmp = buffer;
				buffer = new byte[tmp.length<<1];
				System.arraycopy(tmp, 0, buffer, 0, tmp.length);
				bufferOverflowing = true;
			}
				buffer[pendingBytes] = data;
			// The handler may move the write position, for example when it recognizes a header,
			// and returns the index of the last kept byte.
			pendingBytes = handler.checkForHeader(buffer, pendingBytes);
			pendingBytes++;
		}catch(Exception e) {return;}
	}

	/**
	 *
	 * @param temp
	 * @param offset
	 * @param sampleEnd
	 */
	final void sendPacket(byte[] temp, int offset, int sampleEnd, int sampleTime, int sequenceNumber, int sampleFlags) {
		// Before the graph exists, samples are only queued, with absolute times made relative to
		// the base. Sequence number -1 marks codec data, which goes to the front; the first video
		// keyframe (flag bit 1) is remembered for flushStartupSamples.
		if(sourceFilter==null || sourceFilter.getGraph()==null) {
			if(rtpTimeOffset>0 && sampleTime>=rtpTimeOffset) sampleTime-=rtpTimeOffset;

			if(sequenceNumber==-1) {
				DSJUtils.dump(6, "inserting codec data, length "+(sampleEnd-offset)+" "+sampleTime, temp, offset, 256);
				codecDataSample=new JSampleBuffer(temp, offset, sampleEnd, sampleTime, 0, -1, sampleFlags);
				pendingSamples.insertElementAt(codecDataSample, 0);
				codecDataPresent = true;
			} else if(mediaType.getMajorType()==0 && (sampleFlags & 1)!=0 && firstKeyframeSample==null) {
				firstKeyframeSample = new JSampleBuffer(temp, offset, sampleEnd, sampleTime, sequenceNumber, -1, sampleFlags);
				pendingSamples.add(firstKeyframeSample);
			} else {
				pendingSamples.add(new JSampleBuffer(temp, offset, sampleEnd, sampleTime, sequenceNumber, -1, sampleFlags));
			}

			return;
		} else if((!sourceFilter.getGraph().getActive() || !decoderInitSent && !source.isLive()) && sourceFilter.getGraph().getID()!=-1) {
			// When the graph exists but is not running, or runs already when the filter of a
			// recorded source came late, the first queued sample goes out once at time 0 as
			// decoder initialization. This is skipped for AVC1 and MP4V with that decoder present.
			if(!decoderInitSent && pendingSamples.size()>0) {
				// send available codec data packet
				if(DSEnvironment.getOSVersion() >= 7 && mediaType.getMajorType()==0 && (mediaType.getSubType()==DSJUtils.subTypeFromFCC("AVC1") || mediaType.getSubType()==DSJUtils.subTypeFromFCC("MP4V")) && sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder")!=null) {
					decoderInitSent = true;
					DSJUtils.logln(6, "sps sample not added for MS DTV-DVD");
				} else {
					DSJUtils.logln(6, new StringBuffer().append(mediaType.getMajorType()).append(" graph present, sending decoder initialization sample").toString());
					JSampleBuffer firstSample = (JSampleBuffer)pendingSamples.remove(0);
					try {
						DSJUtils.dump(6, firstSample.getSample(), 0, firstSample.getSampleLength());
						sourceFilter.putSample(new JSampleBuffer(firstSample.getSample(), 0, firstSample.getSampleLength(), 0, 0, -1, firstSample.getSampleFlags()));
						decoderInitSent = true;
					} catch(Exception e) { }
				}
			}
			// The same relative-time conversion as above applies, so every queued sample uses
			// ticks from the base.
			if(rtpTimeOffset>0 && sampleTime>=rtpTimeOffset) sampleTime-=rtpTimeOffset;

			pendingSamples.add(new JSampleBuffer(temp, offset, sampleEnd, sampleTime, sequenceNumber, -1, sampleFlags));
			return;
		}

		// A backlog is flushed before live forwarding begins. If flushStartupSamples finds no
		// starting point yet, this sample joins the queue and the flush is tried again next time.
		if(pendingSamples.size()>1) {// flush buffered samples

			try {
				if(!flushStartupSamples()) {
					pendingSamples.add(new JSampleBuffer(temp, offset, sampleEnd, sampleTime, sequenceNumber, -1, sampleFlags));
					return;
				}
			} catch(Exception e) { }
		}

		sampleCount++;

		if(timingMode<=1) {
			// map RTP time to millis, accounting for timestamp wrap-arounds
			if(flipPosCount==0 && flipNegCount==0)
				this.sampleTime = (int)((sampleTime/(float)clockRate)*1000);
			else {
				if(flipNegActive) {
					if(sampleTime>0)
						return;
					else
						flipNegActive = false;
				}
				if(flipPosActive) {
					if(sampleTime<0)
						return;
					else
						flipPosActive = false;
				}

				// Rebuilds total ticks in 64 bits. For example, flipNegCount 1 and sampleTime
				// -2147000000 give 2147483647 + 483647 = 2147967294 ticks, about 23866303 ms at
				// 90000.
				long st = -1;
				if(sampleTime<0)
					st = ((long)flipNegCount*Integer.MAX_VALUE)+(Integer.MAX_VALUE+(long)sampleTime);
				else
					st = (((long)flipPosCount*Integer.MAX_VALUE)+(Integer.MAX_VALUE+(long)sampleTime));

				this.sampleTime = (int)((st/(float)clockRate)*1000);
			}
		}
		else if(fixedRate) {
			// Mean of the last two steps in milliseconds, so alternating steps average out. For
			// example, 3000 and 4200 ticks average to 3600, which is 40 ms at 90000.
			int delta = Math.round(((lastDelta + rtpDelta) >> 1)*msPerClockTick);

			if(delta != stableRate) {
				stableDeltaCount++;
				// The measured rate is adopted the first time, and later only after 10 calls with
				// a differing rate and no match in between.
				if(stableDeltaCount >= 10 || stableRate < 0) {
					stableRate = delta;
					// This equals 1000/stableRate, so 40 ms gives 25 fps.
					frameRate = (clockRate / (float)stableRate)*(1000f/clockRate);

					sourceFilter.setFlag(0, sequenceNumber, frameRate);

					mediaType.setFrameRate(frameRate);
					mediaType.setFrameTime(Math.round(1000 / frameRate));
				}
			} else stableDeltaCount = 0;

			// save sample duration for reference on next iteration
			lastDelta = rtpDelta;

			// Counts elapsed frames of stableRate ms and multiplies by the nominal frame time.
			this.sampleTime = (int)((((sampleTime*msPerClockTick)/stableRate)*mediaType.getFrameTime()));

			sourceFilter.setFlag(1,0x01, 0);
		} else {
			pushDelta(rtpDelta);
			// Scales by the window's average step, e.g. 36000 ticks / 3600 * 40 = 400 ms.
			this.sampleTime = (int)(((sampleTime/(float)computeAverageSampleDuration()) * mediaType.getFrameTime()));
		}

		if(!fixedRate && !source.isLive()) {
			// On recorded sources a jump of more than two frame times since the last sample (over
			// 80 ms at 40 ms per frame) sets flag bit 2.
			if(mediaType.getMajorType()!=2 && Math.abs(this.sampleTime-lastSentTime)>(mediaType.getFrameTime()<<1))
				{
				sampleFlags|=2;
			}
		}

		int sampleTimeMs = this.sampleTime;

		if(source.isLive())	sampleTimeMs = sampleTimeMs-liveTimeOffset;

		// On recorded sources, non-positive times are dropped until the first sample has been
		// sent.
		if(lastSentTime<0 && sampleTimeMs<=0 && !source.isLive()) {
			return;
		}

		// Live samples are dropped when negative or when they jump by more than clockRate (90000
		// at the default) milliseconds from the last one.
		if(source.isLive() && (sampleTimeMs<0 || (lastSentTime>0 && Math.abs(sampleTimeMs-lastSentTime)>clockRate))) {
			DSJUtils.logln(1, new StringBuffer("RTPChannel - timejump: ").append(sampleTimeMs).append(" last: ").append(lastSentTime).toString());
			return;
		}

		try {
			sampleSent=true;
			int samples = sourceFilter.putSample(new JSampleBuffer(temp, offset, sampleEnd, sampleTimeMs, sequenceNumber, stableRate, sampleFlags));

			if(source.isLive()) {

				if(mediaType.getMajorType()==0)
					DSJUtils.logln(7, new StringBuffer("DS time ").append(sampleTimeMs).append(", flags ").append(sampleFlags).toString());


				// After the first two seconds, if the queued samples reported by putSample span
				// more than maxSamplesPiling, the offset advances by the lag behind the filter
				// clock, the filter is flushed and failure type 8 is raised.
				if(sampleTimeMs>2000 && samples>1
						&& samples*mediaType.getFrameTime()>maxSamplesPiling) {
					liveTimeOffset += sampleTimeMs - sourceFilter.getTime();
					sourceFilter.flush();
					notifyFailure(0, 8, "samples piling up");
				}

				// Warns on every tenth sample once times come within 10 seconds of the int limit.
				if(sampleTimeMs > Integer.MAX_VALUE - 10000 && sampleCount%10 == 0)
					notifyFailure(0, 64, "sample timestamps about to flip!");
			}
		} catch (Exception e) {
			System.err.println(new StringBuffer("RTPChannel - cant send packet ").append(e.toString()).toString());
		}

		lastSentTime = sampleTimeMs;
	}

	/**
	 * Returns false while no starting point is found; the caller then keeps queuing. On success
	 * the queue is sent and emptied, except for a codec data sample at index 0.
	 */
	private boolean flushStartupSamples() {

		// remove the codec data sample for the MS DTV-DVD decoder
		if(DSEnvironment.getOSVersion() >= 7 && mediaType.getMajorType()==0 && sourceFilter.getGraph().findFilterByName("Microsoft DTV-DVD Video Decoder")!=null) {
			if(codecDataSample!=null && pendingSamples.contains(codecDataSample)) {
				if(mediaType.getSubType()==DSJUtils.subTypeFromFCC("AVC1"))
					try {
						pendingSamples.remove(codecDataSample);
						DSJUtils.logln(4, "sps sample removed for MS DTV-DVD");
						codecDataPresent = false;
					} catch(Exception e) {}
			}
		}

		// For recorded sources with a minimum buffer above 500 ms, or once decoder initialization
		// has been sent, the whole queue is sent with times converted to milliseconds and clamped
		// at 0. For major type 2 the queue is dropped instead.
		if(!source.isLive() && (source.getMinBufferTime()>500 || decoderInitSent)) {
			if(mediaType.getMajorType()==2)
				pendingSamples.removeAllElements();
			else
				DSJUtils.logln(5, new StringBuffer().append(mediaType.getMajorType()).append(" - sending ").append(pendingSamples.size()).append(" startup samples ").toString());

			while(pendingSamples.size()>0) {
				JSampleBuffer sample = (JSampleBuffer)pendingSamples.remove(0);
				int sampleTime = 0;

				if(timingMode<2)
					sampleTime = (int)(((sample.getSampleTime()/(float)clockRate)*1000));
				else
					sampleTime = (int)((sample.getSampleTime()/(float)rtpTimeStampDelta)*mediaType.getFrameTime());

				sample.setSampleTime(sampleTime<0? 0 : sampleTime);

				try {
					sourceFilter.putSample(sample);
				}catch(Exception e) { DSJUtils.logln(1, new StringBuffer("RTPChannel, lost startup sample ").append(e.toString()).toString()); }
			}
			return true;
		}

		try {
			int clockTimeMs = -1;

			// The reference time comes from the minimum buffer time for video. Audio uses the
			// offset of track 0 when its filter exists, and the minimum buffer otherwise. Any
			// other major type leaves -1, so the queue is kept.
			if(mediaType.getMajorType()==0)
				clockTimeMs = source.getMinBufferTime();
			else if(mediaType.getMajorType()==1) {
				if(source.getSourceFilter(0)==null)
					clockTimeMs = source.getMinBufferTime();
				else
					clockTimeMs = source.getOffsetTime(0);
			}

			if(clockTimeMs<0) return false;

			lastSampleTime = sampleTimeMs((SampleBuffer)pendingSamples.get(pendingSamples.size()-1));
			int prevTime = lastSampleTime;
			int i = pendingSamples.size()-1;

			// Walks back from the newest sample to the first gap wider than three frame times and
			// removes everything older. For example, times 0, 40, 80, 2000, 2040 at 40 ms remove
			// the first three.
			while(i>0) {
				int t0 = sampleTimeMs((JSampleBuffer)pendingSamples.get(i--));
				if(Math.abs(prevTime - t0)<=3*mediaType.getFrameTime()) {
					prevTime = t0;
					continue;
				}
				int r = 0;

				// remove all samples from queue up to here..
				while(r++<=i+1) {
					JSampleBuffer sampleToRemove = ((JSampleBuffer)pendingSamples.remove(0));
					// ...except initial keyframe
					if(keepFirstKeyframe) {
						if((sampleToRemove.getSampleFlags()&1)!=0 )
							firstKeyframeSample=sampleToRemove;
					}
				}
				break;
			}

			i = pendingSamples.size()-1;
			lastSampleTime = sampleTimeMs((JSampleBuffer)pendingSamples.get(i));
			boolean found = false;

			while(i>0) {
				JSampleBuffer sample = (JSampleBuffer)pendingSamples.get(i--);
				int t0 = sampleTimeMs(sample);

				// The queue already spans more than the minimum buffer. With keepFirstKeyframe,
				// the stored keyframe is inserted one frame step before this point so decoding can
				// start from it.
				if(clockTimeMs<=source.getMinBufferTime() && lastSampleTime - t0 > source.getMinBufferTime()) {
					found = mediaType.getMajorType()==1 && source.getSourceFilter(0)==null;
					// add stored initial keyframe if requested
					if(keepFirstKeyframe && !found && firstKeyframeSample!=null) {
						firstKeyframeSample.setSampleTime(sample.getSampleTime()-getRTPTimeStampDelta());
						pendingSamples.insertElementAt(firstKeyframeSample, i);
						found = true;
					}
					break;
				}
				// check the buffer for the first keyframe we find
				else if((sample.getSampleFlags()&1)!=0
						|| (mediaType.getMajorType()==1 &&

								(clockTimeMs==source.getMinBufferTime() ? lastSampleTime - t0 > clockTimeMs : t0 <= clockTimeMs)
								)
					) {

					// For video, a copy of the starting keyframe is inserted half a step later,
					// just after it. If that index is out of range the copy is appended instead.
					found = true;

					if(mediaType.getMajorType()!=1) {
						JSampleBuffer sampleToRepeat = null;
						try {
							sampleToRepeat = sample.copy();
							sampleToRepeat.setSampleTime(sample.getSampleTime()+rtpDelta/2);

							pendingSamples.insertElementAt(sampleToRepeat, (i+1)+1);
						} catch(ArrayIndexOutOfBoundsException e) {
							pendingSamples.add(sampleToRepeat); // copy of startup sample
						} catch(Exception e) { }
					}

					// The loop variable was already decremented, so this points i back at the
					// starting sample.
					i++;
					break;
				}
			}


			if(!found) return false;

			// The start sample's time becomes time 0. Its offset is passed to the source,
			// presumably so other tracks can align, and every later sample is shifted by it.
			liveTimeOffset = sampleTimeMs((JSampleBuffer)pendingSamples.get(i));
			source.setOffsetTime(mediaType, liveTimeOffset);
			// shift sample times by the offset and send them
			while(i<pendingSamples.size()) {
				JSampleBuffer sample = (JSampleBuffer)pendingSamples.remove(i);
				int sampleTime = sampleTimeMs(sample)-liveTimeOffset;
				sample.setSampleTime(sampleTime<0 ? 0 : sampleTime);
					sourceFilter.putSample(sample);
			}

			i--;

			// remove unused buffered samples
			while(i>=(codecDataPresent ? 1 : 0))
				pendingSamples.remove(i--);
		} catch(Exception e) { e.printStackTrace(); }


		return true;
	}

	/**
	 * Same conversion as sendPacket uses: plain ticks to ms, or in timingMode 2 frame count times
	 * frame time, e.g. 7200/3600*40 = 80 ms.
	 */
	private int sampleTimeMs(SampleBuffer jsb) {
		int stMs = -1;
		if(timingMode < 2) {
			stMs = (int)(((jsb.getSampleTime()/(float)clockRate)*1000));
		}
		else
			stMs = (int)((jsb.getSampleTime()/(float)rtpTimeStampDelta)*mediaType.getFrameTime());
		return stMs;
	}

	/**
	 * Drops queued samples earlier than hotZone (in ticks) that carry flag 0x20. Index 0 is never
	 * removed.
	 */
	final void removeStaleSamples(int hotZone) {
		for(int i=pendingSamples.size()-1;i>0;i--) {
			JSampleBuffer sample = (JSampleBuffer)pendingSamples.get(i);
			if(sample.getSampleTime()<hotZone && (sample.getSampleFlags()&0x20)!=0) {
				pendingSamples.remove(i);
			}
		}
	}


	/**
	 * Infers the actual frame time from the average RTP timestamp delta.
	 */

	private int computeFrameTime() {
		// Equal timestamps give a zero step, which takes back one count instead of adding one.
		if(rtpDelta==0) {
			if(deltaCount>0)
				deltaCount--;
			return -1;
		}

		deltaCount++;

		if(inDeltaAnalysis)
			return -1;

		if(deltaCount<minDeltaCount) return -1;

		// Rejects large backward steps: for video, more than one second of clock; for audio, more
		// than four times the last step.
		if(mediaType.getMajorType()==0 && rtpDelta<-clockRate || (mediaType.getMajorType()==1 && rtpDelta<-(lastDelta<<2))) {
			deltaCount--;
			return -1;
		}

		if(mediaType.getMajorType()==0 && lastDelta>0 && !fixedRate && !source.isLive()) {
			// On recorded video a step that is an exact multiple of at least twice the last one is
			// taken as skipped frames and reduced to it, e.g. 7200 after 3600 becomes 3600. A
			// non-multiple such as 5000 is discarded.
			if(rtpDelta>=lastDelta<<1) {
				if(rtpDelta % lastDelta!=0) {
					deltaCount--;
					return -1;
				}
					rtpDelta = lastDelta;
			}
		}

		// Steps within 5 ticks of the previous one snap to it, so rounding jitter counts as the
		// same value.
		if(Math.abs(lastDelta-rtpDelta)<5)
			rtpDelta = lastDelta;


		if(deltaCount<minDeltaCount) deltaCount=minDeltaCount;
		deltas[deltaCount-minDeltaCount] = rtpDelta;

		if((rtpDelta<0) && lastDelta>0) {
			negativeDeltaCount++;

			// More than five positive-to-negative step changes mark the stream as fixed-rate with
			// alternating steps and set type flag 8.
			if(negativeDeltaCount>5 && !fixedRate) {
				fixedRate=true;
				mediaType.setFlags(mediaType.getFlags() | 8);
			}
		}

		lastDelta = rtpDelta;

		// Window sizes: 32 for fixed-rate; 4 when the average step exceeds 1000 at a clock below
		// 90000; 20 otherwise. This is overridden below by 3 when the average exceeds one second,
		// or by 8 on live sources above a third of a second.
		deltaWindowSize =  fixedRate ? 32 : averageDelta(deltaCount - minDeltaCount) > 1000 && clockRate < 90000 ? 4 : 20;

		// large steps - look at just a few packets
		if(averageDelta(deltaCount - minDeltaCount) > clockRate)
			deltaWindowSize = 3;
		else if(source.isLive() && averageDelta(deltaCount - minDeltaCount) > (clockRate/3))
			deltaWindowSize = 8;

			// For example, at 90000 with 3600-tick steps and the default warm-up of 5, analysis
			// waits for 25 counted steps.
			if(deltaCount < deltaWindowSize+minDeltaCount) return -1;

		inDeltaAnalysis = true;

		// For windows of 20 or more, values seen fewer than 3 times (4 when fixed-rate) are zeroed
		// as outliers. If at least 13 values are suspicious, every slot is replaced by the mean of
		// the nonzero snapshot.
		if(!(source instanceof RTPSource) && deltaWindowSize>=20) {
			int[] deltaBuffer = new int[deltas.length];
			System.arraycopy(deltas, 0, deltaBuffer, 0, deltaBuffer.length);

			int susp = 0;
			for(int i=0;i<deltaCount-minDeltaCount;i++) {
				int numOccurances = 0;
				if(deltas[i] == 0) continue;

				for(int k=0;k<deltaCount-minDeltaCount;k++) {
					if(deltas[k] == deltas[i])
						numOccurances++;
				}

				if(numOccurances<(fixedRate ? 4 : 3)) {
					susp++;
					DSJUtils.logln(7, new StringBuffer("suspicious delta time: ").append(deltas[i]).append(", numOccurances: ").append(numOccurances).toString());
					for(int k=0;k<deltaCount-minDeltaCount;k++) {
						if(deltas[k] == deltas[i]) {
							deltas[k] = 0;
						}
					}
				}
			}

			if(susp>=deltas.length/3) {
				int sum = 0;
				int cnt = deltaBuffer.length;
				for(int i=0;i<deltaBuffer.length;i++)
					if(deltaBuffer[i]!=0)
						sum+=deltaBuffer[i];
					else
						cnt--;
				sum/=cnt;
				DSJUtils.logln(3, new StringBuffer("too much drifting in timestamps, averaging to: ").append(sum).toString());
				for(int i=0;i<deltaBuffer.length;i++)
					deltas[i] = sum;
				deltaWindowSize = deltaCount - minDeltaCount - 1;
			}
		}

		// Zeroed slots shrink the divisor, so the sum is averaged over kept values only.
		for(int i=0;i<deltaCount-minDeltaCount;i++) {
			if(deltas[i]==0)
				deltaWindowSize--;
			deltaSum += deltas[i];
		}

		if(deltaWindow==null)
			deltaWindow = new int[deltaWindowSize<0 ? 20 : deltaWindowSize];

		// Fixed-rate streams alternate two steps. If every adjacent pair sums to the same value,
		// the step is half that sum, e.g. 3000 and 4200 give 3600; otherwise the average is used.
		if(fixedRate) {
			int rtpTimeDeltaSum = 0;
			for(int i=0;i<deltaCount-minDeltaCount-1;i++) {
				if(deltas[i]==0 || deltas[i+1]==0) continue;
				if(rtpTimeDeltaSum==0 || rtpTimeDeltaSum==deltas[i]+deltas[i+1])
					rtpTimeDeltaSum = deltas[i]+deltas[i+1];
				else {
					rtpTimeDeltaSum = 0;
					break;
				}
			}
			rtpTimeStampDelta = rtpTimeDeltaSum==0 ? deltaSum/deltaWindowSize : Math.abs(rtpTimeDeltaSum/2);
		} else {// test for variable (drifting)
			int errs = 0;

			try {
				// Counts slots whose two neighbours are equal to each other but differ from the
				// slot. When these are frequent enough, the average is halved.
				for(int i=1;i<deltaCount-minDeltaCount-2;i++) {
					if((deltas[i]!=deltas[i-1]) && deltas[i]-deltas[i-1]==deltas[i]-(deltas[i+1]))
						errs++;
				}
			}catch(Exception e) { errs = 0; }

			rtpTimeStampDelta = deltaSum/deltaWindowSize;
			int resolution = 2;

			if(errs >= (deltaCount-minDeltaCount)/2-2) {
				rtpTimeStampDelta/=resolution;
			}
		}

		// For subtype 255 the step becomes 1024 unless some delta is not a multiple of 1024, which
		// restores the average. If an interval was forced, the computed value is kept and only
		// logged.
		if(mediaType.getSubType()==255 && rtpTimeStampDelta!=1024) {
			if(forcedAacInterval<0) {
				rtpTimeStampDelta = 1024;
			} else
				DSJUtils.logln(4, new StringBuffer("aac interval forced to: ").append(rtpTimeStampDelta).toString());
			for(int i=0;i<deltaCount-minDeltaCount;i++) {
				if(deltas[i]%1024!=0) {
					rtpTimeStampDelta = deltaSum/deltaWindowSize;
					break;
				}
			}
		}

		switch(mediaType.getMajorType()) {
			case 0:
				// For example, 90000/3600 gives 25 fps and a 40 ms frame time; the window is
				// filled with this step so averaging starts settled.
				frameRate = clockRate/(float)rtpTimeStampDelta;
				if(mediaType.getSubType()==DSJUtils.subTypeFromFCC("avc1"))
					timingMode = 2;
				java.util.Arrays.fill(deltaWindow, rtpTimeStampDelta);
				mediaType.setFrameRate(frameRate);
				mediaType.setFrameTime(Math.round(1000 / frameRate));
				DSJUtils.logln(4, new StringBuffer("video rate: ").append(frameRate).append("  av.timedelta: ").append(rtpTimeStampDelta).append("  clockrate: ").append(clockRate).toString());
				break;
			case 1:
				// Audio rates use the type's sample rate, except for format type 2, which uses
				// clockRate.
				if(mediaType.getFormatType()!=2)
					frameRate = (float)mediaType.getSampleRate()/rtpTimeStampDelta;
				else frameRate = (float)clockRate/rtpTimeStampDelta;

				mediaType.setFrameTime(Math.round(1000 / frameRate));

				if(mediaType.getSubType()==255) {
					if(rtpTimeStampDelta!=1024) {
						// A delta between 3072 and 4096 is read as several frames per packet and
						// reduced to 1024. Otherwise it is divided by the handler's frames per
						// packet, so 2048 with 2 frames gives 1024 and a doubled rate. This path
						// casts the handler to AacHandler.
						if(rtpTimeStampDelta>3072 && rtpTimeStampDelta < 4096) {
							rtpTimeStampDelta = 1024;
							frameRate = (float)mediaType.getSampleRate()/rtpTimeStampDelta;
						} else {
							int ifc = ((AacHandler)handler).getAuCount();
							rtpTimeStampDelta/=ifc;
							frameRate *= ifc;
						}
					} else {
						frameRate = (float)mediaType.getSampleRate()/rtpTimeStampDelta;
						mediaType.setFrameTime((int)(1000 / frameRate));
					}
				} else if(mediaType.getSubType()==49 || mediaType.getSubType()==541938503) {
					frameRate = clockRate / (rtpTimeStampDelta*4.5959597f);
					mediaType.setFrameTime(Math.round(1000 / frameRate));
				}
				DSJUtils.logln(4, new StringBuffer("audio rate: ").append(frameRate).append("  av.timedelta:").append(rtpTimeStampDelta).append("  clockrate: ").append(clockRate).toString());
				break;
			default: break;
		}

		inDeltaAnalysis = false;
		return mediaType.getFrameTime();
	}


	/**
	 * Returns a fallback of 40 when no deltas are stored yet.
	 */
	private int averageDelta(int numSamples) {
		if(numSamples<=0) return 40;
		int sum = 0;

		for(int i=0;i<numSamples;i++)
			sum+=deltas[i];

		return sum/numSamples;
	}

	final void forceAacInterval(int aacInterval) {
		this.forcedAacInterval=aacInterval;
	}

	/**
	 * Shifts the base so that later relative times move back by timestamp ticks.
	 */
	final void syncTimeStamp(int timestamp) {
		rtpTimeOffset += timestamp;
	}

	public int getLastSentTime() {
		return lastSentTime;
	}

	/**
	 * Computes the average value from deltaWindow.
	 * @return
	 */
	private int computeAverageSampleDuration() {
		// Mean of the sliding window. When clockRate/rtpTimeStampDelta no longer matches the
		// type's frame rate, the frame rate and frame time are rewritten from this mean.
		int sum = 0;

		for(int i=0;i<deltaWindow.length;i++)
			sum+=deltaWindow[i];

		sum/=deltaWindow.length;

		if((clockRate/(float)rtpTimeStampDelta)!=mediaType.getFrameRate()) {
			mediaType.setFrameRate(clockRate/(float)sum);
			mediaType.setFrameTime(Math.round(1000 / mediaType.getFrameRate()));
		}

		return sum;
	}

	/** Pushes a value into deltaWindow. */
	private void pushDelta(int delta) {
		// Shifts every entry one place towards the front, dropping the oldest, and stores the new
		// delta last.
		for(int i=0;i<deltaWindow.length-1;i++)
			deltaWindow[i]=deltaWindow[i+1];
		deltaWindow[deltaWindow.length-1]=delta;
	}

	public int getRTPTimeStampDelta() { return rtpTimeStampDelta; }

	/**
	 * Sending side. The handler leaves room for the 12-byte RTP header, plus 4 bytes of
	 * interleaved framing when offset is nonzero. A null result means the handler is still
	 * collecting, and the first collected sample's time is kept for the packets that eventually
	 * come out.
	 */
	public byte[][] handleSample(SampleBuffer sample, int offset) {
		byte[][] packets = handler.handleSample(sample, 12+(offset!=0 ? 4 : 0));

		if(packets==null) {
			if(handleCounter==1) firstSampleTime=sample.getSampleTime();
			handleCounter++;
			return null;
		}

		for(int i=0;i<packets.length;i++) {
			if(handleCounter==1) firstSampleTime=sample.getSampleTime();
			int o = offset!=0 ? 4 : 0;

			if(offset!=0) {
				// Interleaved framing: a '$' byte, the channel byte (channelNr-1)*2, then the
				// packet length without these 4 bytes.
				packets[i][0] = (byte)'$';
				packets[i][1] = (byte)(channelNr-1<<1);
				DSJUtils.writeShort((short)(packets[i].length-4), packets[i], 2);
			}

			// 0x80 sets RTP version 2 with no padding, extension or CSRC entries.
			packets[i][o] = (byte)-128;

			// these subtypes get no marker bit
			int marker;
			switch(mediaType.getSubType()) {
				case 85:
				case 1919770995:
					marker = 0;
					break;
				default:
					marker = i==packets.length-1 ? 0x80 : 0x00;
					break;
			}
			packets[i][o+1] = (byte)(marker | payloadType);

			if(i==0) {
				// All packets from one call share the timestamp of the first sample, converted
				// from ms, e.g. 1000 ms at 90000 gives 90000.
				timestampBase=(int)((long)firstSampleTime*clockRate/1000L);

					rtpTimeStampDelta=rtpDelta;

				lastSentTime = firstSampleTime;
			}
			// The sequence number advances once per packet and is written as its low 16 bits.
			DSJUtils.writeShort((short)(seqNrOffset++ % 65536), packets[i], (o)+2);
			DSJUtils.writeInt(timestampBase, packets[i], (o)+4);
			DSJUtils.writeInt(ssrc, packets[i], (o)+8);

			handleCounter = 1;
		}

		return packets;
	}

	/**
	 * The deadline Source.TIMEOUT is measured from construction; past half of it, a progress line
	 * is logged on each call.
	 */
	private boolean isTimedOut() {

		boolean timedOut = (System.currentTimeMillis()-startTimeMs)>Source.TIMEOUT;

		if((System.currentTimeMillis()-startTimeMs)>(Source.TIMEOUT/2))
			DSJUtils.logln(4, new StringBuffer("RTPChannel, idx: ").append(channelNr).append(", id: ").append(trackId).append(" MediaType: ").append(mediaType).append((typeValidated ? ", still trying to figure out timing..." : " still validating")).toString());

		return timedOut;
	}

	private void cancelTimeout() {
		try {
			timeoutTask.cancel();
			timeoutCancelled = true;
		} catch(Exception e) { e.printStackTrace(); }
	}


	final void notifyFailure(int level, int type, String message) {
		source.notifyChannelFailure(level, this.getChannelNr(), type, message);
	}

	final void fireGraphEvent(Object data, int eventID) {
		if(source.getGraph()==null) return;

		// GRAPH_ERROR events go out in CALLER mode, others in SWING mode; a negative event ID is
		// made positive first.
		int mode = DSFiltergraph.SWING;
		int eCode = Math.abs(eventID);
		if(eCode==DSFiltergraph.GRAPH_ERROR)
			mode = DSFiltergraph.CALLER;

		PropertyChangeEvent pce = new PropertyChangeEvent(source, source.getPath(), data, new Integer(eCode));
		pce.setPropagationId(String.valueOf(source.getID()));

		source.getGraph().setEvent(pce, mode);
	}


	public String toString() {
		return new StringBuffer("RTPChannel, idx: ").append(channelNr).append(", id: ").append(trackId).append("\npayloadType: ").append(payloadType).append("\nMediaType:\n").append(mediaType).append("\nrtpTimeOffset: ").append(rtpTimeOffset).append("\nssrc: ").append(ssrc).append("\n").toString();
	}


	/**
	 * Scheduled once for 15 seconds by the receiving constructor; it fires only if no packet
	 * cancelled it first.
	 */
	final class ChannelTimeoutTask extends TimerTask {

		public final void run() {
			notifyFailure(2, 4, "No data received for 15 seconds, giving up");
		}
	}
}
