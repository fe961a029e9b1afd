/*
 * Buffers compressed media samples handed in through putSample in a time-ordered queue and copies
 * them one at a time into a single direct ByteBuffer, announcing each copy with graph.nioUpdate.
 * Delivery runs either on the internal SamplePump thread, which paces itself by sleeping sleepTime
 * between samples, or on the graph's property-change events, where numbered event types pull
 * queued samples or read straight from the Source. The constructor derives the buffer capacity and
 * base pacing interval from the media type's integer array and format block. flushBuffers and
 * startFeeding bracket a seek through the seeking and outputReady flags. The queue, the time
 * fields and the buffer are shared by the feeding caller, the pump thread and the event callbacks.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CompressedJavaSource extends DSFilter implements PropertyChangeListener {
	public static final int RUNNING  = 0;
	public static final int BLOCKING = 1;
	public static final int CALLBACK = 2;

	private int debugLevel = DSEnvironment.getDebugLevel();
	private boolean running = true, initialized, variableRate, outputReady, isShutDown, endReached, flushing, seeking;
	/**
	 * formatOffset is the start of the fields read from the format block; lastSequenceNumber stays
	 * -1 until a sample flagged as last arrives; syncThreshold is how far a kind 1 sample's time
	 * may lead the graph's source time before event delivery sleeps once.
	 */
	private int sourceKind, subType, formatVariant, bufferDuration, formatOffset = 16, currentTime, previousSampleTime, lastSampleTime, dynamicMode, frameRateChangeTime, lastSequenceNumber = -1, slowCount, fastCount, adjustedTime, bufferFillPercent, pendingCount = 0, retryCount = 0, syncThreshold = 300;
	private float savedVolume, frameRate;
	private ByteBuffer nioBuffer;
	private long streamPosition, sleepTime, baseSleepTime, halfSleepTime, sampleCount;
	private int bufferSize;
	private DSGraph graph;
	private SamplePump pumpThread;
	private DSMediaType mediaType;
	private Vector sampleQueue;
	private byte lastSample[];
	private int frameTimes[];
	/**
	 * Indexed by the low four bits of format-block byte formatOffset+7 in the subType 44 case;
	 * index 3 gives 25, so sleepTime becomes (int)(1000/25) = 40 ms.
	 */
	private static final double frameRates[] = { 1, 23.976, 24, 25, 29.97, 30, 50, 59.94, 60 };
	/**
	 * Static, so one lock is shared by every instance and is created on the first flush.
	 */
	private static Object flushLock;
	private boolean usePumpThread;
	private Source source;
	private int baseSyncThreshold;




	/**
	 * Reads mInfo by position: [0] kind, [1] subtype, [2] variant, [6] per-sample duration, [7]
	 * buffer size, bit 8 of [11] the variable-rate flag. Option bits 10 and 11 select the dynamic
	 * mode, bit 2 turns off the pump thread and bit 0x200 returns before usePumpThread is set.
	 */
	CompressedJavaSource(Source source, long this_pointer, long filter_pointer, int options, DSMediaType mediaType) {
		super("dsj_CompressedJavaSource", "{BE4F6CD7-17F3-42a2-AA02-53E3DEF3108A}", this_pointer);
		this.source = source;
		long clock = System.currentTimeMillis();

		this.mediaType = mediaType;
		int mInfo[] = mediaType.toIntArray();
		byte fBlock[] = mediaType.getFormatBlock();

		graph = ((DSGraph)DSEnvironment.getGraph(this_pointer));
		this.filterPointer = filter_pointer;
		sampleQueue = new Vector();

		sourceKind = mInfo[0];
		subType = mInfo[1];
		formatVariant = mInfo[2];
		bufferDuration = mInfo[6];
		bufferSize = mInfo[7] > 0 ? mInfo[7] : 8192;  //start with default size
		variableRate = (mInfo[11] & 8) != 0;

		// Variable-rate streams get twice the lead, 300 becoming 600; the unscaled value is kept
		// so startFeeding can rescale it by graph.scale.
		if(variableRate) syncThreshold <<= 1;
		baseSyncThreshold = syncThreshold;

		if(debugLevel > 4) {
			System.err.println("MediaType parameters: ");
			for(int i = 0; i < mInfo.length; i++)
				System.err.print(mInfo[i]+"  ");
			DSJUtils.dump("\nFormat block: ", fBlock, 0,	fBlock.length);
		}

		switch(sourceKind) {
			case 1:
				if(mInfo[2] >= 2) {
					// Variants 2 and up get four times bufferSize; sleepTime is the time to fill
					// bufferSize bytes at mInfo[8]/8 per second, so 128000 with 8192 bytes gives
					// 1000/(128000/8/8192) = 512 ms. Values from 1 to 49 are first multiplied by
					// 1000.
					nioBuffer = ByteBuffer.allocateDirect(bufferSize <<2);

					if(mInfo[8] <= 0)
						sleepTime = mInfo[6];
					else {
						if(mInfo[8] > 0 && mInfo[8] < 50)
							mInfo[8] = 1000 * mInfo[8];

						sleepTime = (int)(1000f/(mInfo[8]/8f/(float)bufferSize));
					}
				} else {
					if(subType == 255)  //special case
						bufferSize = 2048;

					nioBuffer = ByteBuffer.allocateDirect(bufferSize);
					sleepTime = mInfo[6];
				}
                // A non-positive interval would make the pacing sleeps zero, so 40 ms is used;
                // bufferDuration falls back to the interval so getBufferedTime still has a
                // per-sample duration.
                if(sleepTime <= 0) sleepTime = 40;
				if(bufferDuration <= 0)
					bufferDuration = (int)sleepTime;
				break;
			default:
				if(source.getType() == 7 || source.getTransport() == 4) {
					// Source type 7 or transport 4 gets 512000 bytes, which becomes 4096000 after
					// the shift by 3 below.
					bufferSize = 512000;
				} else if(subType == 44) {
					// Width and height are two 12-bit values packed into three bytes; bytes 0x2D,
					// 0x02, 0x40 give width (0x2D<<4)+0 = 720 and height (2<<8)+0x40 = 576, and
					// 720*576 = 414720 then replaces a smaller bufferSize.
					int width = (fBlock[formatOffset+4]<<4) + (((fBlock[formatOffset+5]&0xFF)&0xF0)>>4),
						height = (((fBlock[formatOffset+5]&0xFF)&0xF)<<8) + (fBlock[formatOffset+6]&0xFF);

					//correct wrong buffersize
					if(width*height > bufferSize) bufferSize = width*height;
					int sampleRate = fBlock[formatOffset+7]&0xF;
					if(sampleRate > 8) sampleRate = 2;
					sleepTime = (int)(1000d/frameRates[sampleRate]);
				} else {
					// With no positive mInfo[6], mInfo[8] is read in hundredths of a frame per
					// second: 2500 gives 25, so 1000/25 = 40 ms. Variant 3 rounds instead of
					// truncating, and variant 2 leaves sleepTime at 0 for the fallback below.
					if(formatVariant < 2)
						sleepTime = (mInfo[6] > 0 ? mInfo[6] : (int)(1000f/((float)mInfo[8]/100f)));
					else {
						if(subType != 125) {
							if(formatVariant == 3) {
								sleepTime = (mInfo[6] > 0 ? mInfo[6] : Math.round(1000f/((float)mInfo[8]/100f)));
								if(subType == DSJUtils.subTypeFromFCC("H264")  ||
									subType == DSJUtils.subTypeFromFCC("h264") ||
									subType == DSJUtils.subTypeFromFCC("AVC1") ||
									subType == DSJUtils.subTypeFromFCC("avc1"))
									bufferSize = 16000;
							}
						} else sleepTime = 1;
					}
				}
                if(sleepTime <= 0) sleepTime = 40;
				// Non-kind-1 streams get eight times bufferSize, so the H264 case holds 128000
				// bytes.
				nioBuffer = ByteBuffer.allocateDirect(bufferSize <<3);
				break;
		}
		int bufferSize2 = nioBuffer.capacity();
		// baseSleepTime is the reference that takeSample steers sleepTime back to; halfSleepTime
		// is the unit used to turn timing error into a correction factor.
		baseSleepTime = sleepTime;
		halfSleepTime = baseSleepTime/2;
		setDynamicMode((options>>10)&3);

		if(debugLevel > 6) System.err.println("type: "+sourceKind+" SIZE "+bufferSize+"  sleepTime: "+sleepTime+", dynamic: "+(dynamicMode > 0) +"  "+filterPointer);
        bufferSize2 = nioBuffer.capacity();
		DSFilterInfo finfo = getFilterInfo();
		DSFilterInfo.DSPinInfo pinfo = finfo.getPinInfo();
		// A single output pin is described at index 0.
		pinfo.index = 0;
		pinfo.name = "Output";
		pinfo.id = "Output";

		if((options&0x200) != 0) return;
		usePumpThread = (options&2) == 0;
	}


	/**
	 * Resolves the graph if needed and throws when it is still missing. Only the first call
	 * creates the pump thread, so calling it again after a seek does not start a second one.
	 */
	final void startFeeding(){
		if(graph == null)
			graph = ((DSGraph)DSEnvironment.getGraph(graphPointer));
		if(graph == null) throw new DSJException("Can't start filter, graph is null", -1);

		if(sampleQueue.size() > 0 && ((JSampleBuffer)sampleQueue.get(0)).getSampleTime() > baseSleepTime)
			((JSampleBuffer)sampleQueue.get(0)).getSampleTime();


		if(sourceKind == 1) {
			// Kind 1 volume comes back here: putSample's first-sample step preset it to 0 and
			// saved the previous level in savedVolume.
			if(graph.volume != 0)
				graph.setVolume(graph.volume);
			else
				graph.setVolume(savedVolume);
		}

		if(usePumpThread) {
			if(pumpThread == null) {
				pumpThread = new SamplePump();
				pumpThread.start();
			}
		} else
			try { graph.addPropertyChangeListener(this);} catch(Exception ex) {}


		// Runs on every call and scales the base threshold, so repeated calls do not multiply
		// again.
		syncThreshold = (int)(baseSyncThreshold * graph.scale);


		// Needs at least one queued sample with a positive time, or get(0) throws. Leading samples
		// with time 0 or below are dropped, and the graph is told the restart time through
		// nioUpdate with -3.
		if(seeking) {
			while(((JSampleBuffer)sampleQueue.get(0)).getSampleTime() <= 0)
				sampleQueue.remove(0);

			JSampleBuffer nextSample = (JSampleBuffer)sampleQueue.get(0);
			DSJUtils.logln(3, "restarting after seek "+nextSample.getSampleTime());
			if(nextSample != null)
				graph.nioUpdate(graphPointer, sourceKind, -3, -1, nextSample.getSampleTime());

			seeking = false;
		}

		// For kinds below 2, event-driven delivery waits until this is set.
		outputReady = true;
	}


	final boolean isSeeking(){
		return seeking;
	}


	/**
	 * Scans at most the first ten samples. With sleepTime 40 and times 100, 140, 900, the jump 760
	 * exceeds 240 at i = 2, so two samples are removed and 900 is returned. Requires a non-empty
	 * queue and resets currentTime to -1.
	 */
	final int peekSampleTime(){
		int time = -1, tmp;
		JSampleBuffer next = null;
		for(int i = 0; i < 10 && i < sampleQueue.size(); i++) {
			next = (JSampleBuffer)sampleQueue.get(i);
			// drop leading samples that are separated from the rest by a time jump
			if(time > 0 && Math.abs(next.getSampleTime()-time) > sleepTime*6) {
				// Removes exactly i samples from the head, the ones before the jump.
				for(tmp = 0; tmp++ < i;) sampleQueue.remove(0);
				break;
			}
			time = next.getSampleTime();
		}

		next = (JSampleBuffer)sampleQueue.get(0);
		currentTime = -1;
		return next.getSampleTime();
	}


	/**
	 * A call with ultimately false only flushes, and later calls still run. Once ultimately is
	 * true, every later call returns at once, and running going false ends the pump loop after its
	 * current pass.
	 */
	public synchronized void shutDown(boolean ultimately) {
		if(isShutDown) return;
		flush();
		if(ultimately) {
			if(pumpThread != null)
				if(pumpThread.released) pumpThread.releaseWait(true);
			running = false;
		}

		isShutDown = ultimately;
		try {
			// Integer.MIN_VALUE in the length slot is the end marker also sent when the queue runs
			// dry after the last sample.
			graph.nioUpdate(graphPointer, sourceKind, streamPosition, Integer.MIN_VALUE, -1);
		} catch(Exception e) {}
	}


	/**
	 * Get the graph object this filter is associated with
	 */
	public DSFiltergraph getGraph() {
		// The listener is registered only when the graph is first resolved here, not on later
		// calls.
		if(graph == null) {
			graph = ((DSGraph)DSEnvironment.getGraph(graphPointer));
			if(graph != null)
				graph.addPropertyChangeListener(this);
		}
		return graph;
	}


	final ByteBuffer getNioBuffer(){
		return nioBuffer;
	}


	final void setStreamPosition(long position){
		// This position is passed along with every nioUpdate call.
		this.streamPosition = position;
	}


	/**
	 * Feed a compressed MediaSample into this filter.
	 * @param sample the sample to be fed.
	 */
	public void putSample(JSampleBuffer sample) {
		// Flag 0x80 without 0x20 marks the last sample; its sequence number later decides when
		// delivery stops and the end event fires.
		if((sample.getSampleFlags() & 0x80) != 0 && (sample.getSampleFlags()&0x20) == 0) {
			graph.handleEvent(filterPointer, -1);
			lastSequenceNumber = sample.getSequenceNumber();
			DSJUtils.logln(1, "CJS: received last sample");
		}


		if(graph == null) {
			graph = ((DSGraph)DSEnvironment.getGraph(graphPointer));
			if(graph == null) throw new DSJException("Graph not ready", -3);
			graph.addPropertyChangeListener(this);
		}

		int flags = sample.getSampleFlags();
		// Samples with time -1 or without flag 8 are appended. Flagged ones go between the first
		// neighbours whose times bracket them: in 100, 140, 180, a 160 stops the scan at i = 2 and
		// is inserted there. If no gap is found, i passes the size and the sample is appended,
		// which also covers empty and one-element queues.
		if(sample.getSampleTime() == -1 || (flags&8) == 0)
			sampleQueue.add(sample);
		else {
			int i = 0;
			while(i++ < (sampleQueue.size()-1) && !(sample.getSampleTime() > ((JSampleBuffer)sampleQueue.get(i-1)).getSampleTime() && sample.getSampleTime() < ((JSampleBuffer)sampleQueue.get(i)).getSampleTime()));
			if(i >= sampleQueue.size())
				sampleQueue.add(sample);
			else
				sampleQueue.insertElementAt(sample, i);
		}

		if(graph != null && !graph.isReady()) {
			// Until the graph is ready, the fill level is tracked against the minimum buffer time;
			// 6 samples of 40 ms against 1000 ms gives 24%, and playback starts once the minimum
			// is reached.
			if(source.getMinBufferTime() > 0) bufferFillPercent = (int)(100f*((float)getBufferedTime()/source.getMinBufferTime()));
			if(getBufferedTime() >= source.getMinBufferTime())
				graph.startPlayback();
			else graph.updateProgress();
		}

		// Runs once per instance, except for transport 4. The head sample is written straight into
		// the buffer with flag 4 added and announced while volume is preset to 0. Any exception is
		// swallowed and initialized is still set, so this is never retried.
		if(!initialized && graph != null && source.getTransport() != 4) {
			savedVolume = graph.volume;

			nioBuffer.position(0);
			try {
				// Kind 1 streams of subtype 100 skip the direct write and leave every sample
				// queued.
				if(sourceKind == 1  &&  mediaType.getSubType() == 100) {
					initialized = true;
					return;
				}

				JSampleBuffer min = (JSampleBuffer)sampleQueue.remove(0);
				nioBuffer.put(min.getSample(), 0, min.getSampleLength());
				min.setSampleFlags(min.getSampleFlags()|4);
				graph.nioUpdate(graphPointer, sourceKind, streamPosition, min.getSampleLength()|(min.getSampleFlags()<<24), min.getSampleTime());
				graph.presetVolume(0.0F);
				lastSample = new byte[min.getSampleLength()];
				System.arraycopy(min.getSample(), 0, lastSample, 0, min.getSample().length);
			} catch(Exception e) {}
			initialized = true;
		}
	}


	/**
	 * Retrieve the media type of this filter's stream.
	 */
	public DSMediaType getMediaType() {		return mediaType;	}


	/**
	 * Retrieve the amount of time in milliseconds buffered in this
	 * filter's buffer.
	 */
	public int getBufferedTime() {
		// An estimate from the sample count, not from timestamps: 25 queued samples with a 40 ms
		// duration give 1000.
		if(bufferDuration < 0) return 0;
		return sampleQueue.size()*bufferDuration;
	}


	final int getMinBufferTime(){
		return source.getMinBufferTime();
	}


	final int getBufferFillPercent(){
		// Without a minimum buffer time, the buffer always counts as full.
		if(source.getMinBufferTime() <= 0) return 100;
		else return bufferFillPercent;
	}



	/**
	 * Drops all samples in the buffer.
	 */
	public void flush() {
		// Clears the queue without touching the seeking or flushing flags, unlike the flushBuffers
		// overloads.
		if(flushLock == null) flushLock = new Object();
		synchronized(flushLock) {
			DSJUtils.logln(4, sourceKind+" - flushing "+sampleQueue.size());
			sampleQueue.removeAllElements();
		}
	}



	/**
	 * Flushes buffers up to specified time.
	 * This is intended for seek operations.
	 *
	 * @param seekTime the time in milliseconds up to which
	 * 			the samples are to be dropped.
	 * @return the number of dropped samples.
	 */
	public int flushBuffers(int seekTime){
		// Sets seeking, so delivery holds until startFeeding clears it.
		DSJUtils.logln(3, sourceKind +" flushing to "+seekTime+" current: "+currentTime);
		int ts = 0, dropped = 0;
		flushing = true;
		seeking = true;
		outputReady = false;
		JSampleBuffer nxt;
		// A forward seek drops from the head until a removed sample reaches seekTime, and that
		// sample is dropped too: in 100, 140, 180, 220 with seekTime 150, three are removed and
		// 220 stays. A backward seek drops from the tail until a removed time is at or below
		// seekTime.
		if(seekTime > currentTime) {
			while(ts < seekTime && sampleQueue.size() > 0) {
				nxt = (JSampleBuffer)sampleQueue.remove(0);
				ts = nxt.getSampleTime();
				dropped++;
			}
		} else {
		    ts = Integer.MAX_VALUE;
			while(ts > seekTime && sampleQueue.size() > 0) {
				nxt = (JSampleBuffer)sampleQueue.remove(sampleQueue.size()-1);
				ts = nxt.getSampleTime();
				dropped++;
			}
		}

		DSJUtils.logln(3, sourceKind +" removed "+dropped+" samples, left: "+sampleQueue.size());
		// Each kind writes -2 into the time the other kind reads; the kind 1 event path waits
		// while the source time is -2.
		if(sourceKind != 1)
			graph.setSourceTime(-2);
		else
			graph.setInitialTime(-2);

		return dropped;
	}


	/**
	 * Drops all buffered samples.
	 * This is intended for seek operations.
	 *
	 * @return the number of dropped samples.
	 */
	public int flushBuffers(boolean toStart){
		DSJUtils.logln(3, sourceKind+" flushing, "+" current time: "+currentTime);
		int dropped = 0;
		flushing = true;
		seeking = true;
		outputReady = false;
		dropped = sampleQueue.size();
		sampleQueue.removeAllElements();
		DSJUtils.logln(3, sourceKind+" removed "+dropped+" samples");
		if(sourceKind != 1)
			graph.setSourceTime(-2);
		else
			graph.setInitialTime(-2);

		if(toStart) {
			// A start seek also pauses playback, with true as the argument, unlike the false used
			// when the buffer runs low.
			graph.pausePlayback(true);
		}
		return dropped;
	}


	final void clearFlushing(){
		flushing = false;
	}


	final JSampleBuffer pollSample() {
		// Below half the minimum buffer, this pauses playback and sleeps. It hands out nothing
		// unless the graph has ended, which lets the rest of the queue drain at the end.
		if(subType != 125 && getBufferedTime() < source.getMinBufferTime()/2) {
			graph.pausePlayback(false);
			try {
				Thread.currentThread().sleep( (sleepTime > 1 ? sleepTime/2 : 2) );
			} catch(Exception ee) {}
			if(!graph.isEnded()) return null;
		}
		if(subType != 125 && !graph.isReady()) return null;

		if(sampleQueue.size() == 0) return null;
		JSampleBuffer min = (JSampleBuffer)sampleQueue.remove(0);
		return min;
	}


	final JSampleBuffer takeSample(int timeTo) {
		// Pacing variant of pollSample: it returns the head only when it is close enough to timeTo
		// and steers sleepTime toward the target.
		if(!graph.isEnded() && subType != 125 && getBufferedTime() < source.getMinBufferTime()/2) {
			graph.pausePlayback(false);
			try { Thread.currentThread().sleep(sleepTime/2);} catch(Exception ee) {}
			return null;
		}
		if(!graph.isEnded() && subType != 125 && !graph.isReady()) {
			try { Thread.currentThread().sleep(sleepTime/2);} catch(Exception ee) {}
			return null;
		}

		JSampleBuffer min = null;
		try {
			if(sampleQueue.size() == 0) {
				try{
					Thread.currentThread().sleep(sleepTime/2);
				} catch(Exception ee) {
				}
				return null;
			}

			min = (JSampleBuffer)sampleQueue.get(0);

			int dt = 0;

			if(!variableRate)
				dt = min.getSampleTime()-timeTo;
			else {
				// For variable-rate streams, a time that does not increase and lacks flag 1 is
				// extrapolated: with base 40, a previous time of 200 and a head at 160,
				// adjustedTime advances by 40 instead of following 160.
				if(min.getSampleTime() > previousSampleTime || (min.getSampleFlags()&1) != 0)
					adjustedTime = min.getSampleTime();
				else adjustedTime += baseSleepTime;

				dt = adjustedTime-timeTo;

				previousSampleTime = min.getSampleTime();
			}

			// The tolerated error is 8 intervals below 40 ms, otherwise 5: with base 40 it is 200,
			// so dt = -300 jumps with seekCoarse(-1). A coarse seek's result goes back to the
			// caller without takeSample removing it.
			if(Math.abs(dt) > (baseSleepTime < 40 ? 8*baseSleepTime : 5*baseSleepTime) &&  !graph.isEnded()) {
				return seekCoarse((dt < 0 ? -1 : 1), timeTo);
			}

			// Integer division by half an interval: with base 40, dt = -25 gives factor -1, and
			// anything in (-20, 20) gives 0, which resets pacing. A counter must pass 5 before
			// sleepTime moves by 1 ms or snaps back to base; it then restarts at -10, so the next
			// step needs 16 more hits.
			int factor = (int)(dt/Math.max(halfSleepTime, 1));
			if(factor < 0) {
				slowCount ++;
				if(slowCount > 5) {
					if(sleepTime > baseSleepTime) sleepTime = baseSleepTime;
					else --sleepTime;
					slowCount = -10;
					fastCount = 0;
				}
			} else if(factor > 0) {
				fastCount++;
				if(fastCount > 5) {
					if(sleepTime < baseSleepTime) sleepTime = baseSleepTime;
					else ++sleepTime;
					fastCount = -10;
					slowCount = 0;
				}
			} else {
					fastCount = 0;
					slowCount = 0;
					sleepTime = baseSleepTime;
			}

			System.err.println(adjustedTime+"  "+min.getSampleTime()+"  "+timeTo+"  "+dt+"  "+factor+"  "+baseSleepTime+"  "+sleepTime+"  "+min.getSampleFlags());
			min.setSampleTime(min.getSampleTime());

			// Thread.sleep rejects negative values, so the interval is kept at 1 ms or more.
			if(sleepTime <= 0) sleepTime = 1;

			if(sampleQueue.size() > 0) sampleQueue.remove(0);

			return min;
		} catch(Exception e) {e.printStackTrace();return null; }
	}




	/**
	 * Direction -1 means the head lags the target. Scan srcTime up to the target, 100 ms earlier
	 * for variable rate, then find the nearest samples with flag 1 before and after. Example: i =
	 * 5 with flagged samples at 3 and 9 gives 2 < 4, so three samples are dropped and the flagged
	 * one becomes head. The -1 path leaves the returned head in the queue; the +1 path removes it
	 * and sleeps until the target catches up.
	 */
	private JSampleBuffer seekCoarse(int direction, int targetTime){
		int nextSampleTime = -1, i = 0, back = 0, forward = 0, count;
		JSampleBuffer min = null;
		switch(direction) {
			case -1:
				while(nextSampleTime < targetTime-(variableRate ? 100 : 0) && i < sampleQueue.size()) {
					nextSampleTime = ((JSampleBuffer)sampleQueue.get(i)).srcTime;
					i++;
				}

				if(i >= sampleQueue.size()) i = sampleQueue.size()-1;
				// look for the nearest flagged samples before and after the target position
				back = i;
				while(back > 0) {
					if((((JSampleBuffer)sampleQueue.get(back)).sampleFlags & 1) != 0 ) break;
					back--;
				};
				// If the backward search reaches index 0, back is set to i, so the tie check falls
				// to dropping i samples.
				if(back == 0) back = i;
				forward = i;
				while(forward < sampleQueue.size()) {
					if((((JSampleBuffer)sampleQueue.get(forward)).sampleFlags & 1) != 0) break;
					forward++;
				};

				if((i-back) < (forward-i)) {
					count = back;
					while(count>0) { sampleQueue.removeElementAt(0);count--;}
				} else {
					count = Math.min(forward, sampleQueue.size()-1);
					while(count>0) { sampleQueue.removeElementAt(0);count--;}
					try { Thread.currentThread().sleep(Math.max(0, ((JSampleBuffer)sampleQueue.get(0)).srcTime-targetTime));
					} catch(InterruptedException ex) {}
				}

				min = (JSampleBuffer)sampleQueue.get(0);
				System.err.println("coarse - "+min.getSampleTime()+"  "+targetTime+"  "+i+"  "+back+"  "+forward);
				break;
			case 1:
				min = (JSampleBuffer)sampleQueue.remove(0);
				System.err.println("coarse + "+min.getSampleTime()+"  "+targetTime);
				try { Thread.currentThread().sleep(min.getSampleTime()-targetTime);}
				catch(InterruptedException ex) {}
				break;
			default: min = null;
		}

		return min;
	}


	private void setDynamicMode(int flag){
		this.dynamicMode = flag;
		// Only mode 2 gets the 24-entry frame-time table, each entry set to the media type's frame
		// time.
		if(flag == 2) {
			frameTimes = new int[24];
			for(int i = 0; i < frameTimes.length; i++)
				frameTimes[i] = mediaType.getFrameTime();
		}
	}

	/**
	 * Set custom flags.
	 * @param flag	the flag ID.
	 * @param value	the value to set.
	 * @param data	arbitrary data to set.
	 */
	public void setFlag(int flag, int value, float data){
		switch(flag) {
			case 0 : //framerate change
				frameRate = (float)data;
				// value is compared with sample sequence numbers in the pump's mode 2, where
				// frameRate is applied.
				frameRateChangeTime = value;
				DSJUtils.logln(1, "framerate changes at: "+frameRateChangeTime);
				break;
			case 1 : 	//this media stream has variable frame rate
				variableRate = (value != 0);
				break;
			case 2 :
				// Forwards a notification with kind -1 and zero length and time.
				graph.nioUpdate(graphPointer, -1, -1, 0, 0);
		}
	}


	/**
	 * Get the current stream time, or -1 while seeking.
	 */
	public int getTime() {
		if(seeking) return -1;
		return currentTime;
	}


	/**
	 * Handle data requests from the graph.
	 */
	public void propertyChange(PropertyChangeEvent info) {
		// Event 805 serves non-kind-1 streams and 806 serves kind 1 from the queue; 809 reads a
		// requested length synchronously, 810 reads asynchronously into the queue, 811 sends the
		// head, and 812 seeks the source. Sleeping inside the callback slows the caller, and any
		// exception is swallowed, with the graph resolved again when null.
		try {
			int evt = DSJUtils.getEventType(info);
			JSampleBuffer min;
			ByteBuffer buf;
			byte mSample[], source_mSample[];
			int tmp;
			int length;
			int currentPTS;

			switch(evt) {
				case 805:
				case 806:
					if(evt == 805 && sourceKind == 1) return;
					if(evt == 806 && sourceKind != 1)  return;

					if(endReached) return;

					// Graph state 0 or below, or output not yet ready for kinds below 2, makes the
					// callback sleep one interval and deliver nothing.
					if(graph.getState() <= 0 || (sourceKind < 2 && !outputReady)) {
						try {
							Thread.currentThread().sleep( sleepTime);
							return;
						} catch(Exception es) {
						return;
						}
					}
					// Transport 2 bypasses the queue: one read from the source goes straight into
					// the buffer, and data larger than the buffer is silently skipped.
					if(((source != null && source.getTransport() == 2) || (source == null && mediaType.getMajorType() == 2))) {
						if((source_mSample = source.read()) == null || source_mSample.length > nioBuffer.capacity()) return;
						try {
							nioBuffer.position(0);
							nioBuffer.put(source_mSample, 0, source_mSample.length);
							graph.nioUpdate(graphPointer, sourceKind, streamPosition, source_mSample.length, source.getSourceTime());
						} catch(Exception e) {

						e.printStackTrace();
						}
						return;
					}

					if(seeking) {
						try {
							Thread.currentThread().sleep( sleepTime);
							return;
						} catch(Exception es) {return;}
					}

					if(!graph.isEnded() && getBufferedTime() < source.getMinBufferTime()/2) {
						graph.pausePlayback(false);
						try {
							Thread.currentThread().sleep( sleepTime);
							return;
						} catch(Exception es) {return;}
					}

					// After the last sample has been seen, an empty queue sends the end marker;
					// otherwise the callback waits one interval.
					if(sampleQueue.size() == 0) {
						DSJUtils.logln(6, sourceKind+" empty");
						if(lastSequenceNumber > 0) {
							graph.nioUpdate(graphPointer, sourceKind, streamPosition, Integer.MIN_VALUE, -1);
							return;
						}
						try {
							Thread.currentThread().sleep(sleepTime);
						} catch(Exception e) {};
						return;
					}

					min = (JSampleBuffer)sampleQueue.get(0);
					currentPTS = min.getSampleTime();

					//address timing
					if(sourceKind == 1) {
						// Kind 1 publishes its time as the initial time and reads the other kind's
						// source time. With PTS 1500, source time 1100 and threshold 300, the 400
						// ms lead causes one sleep before the sample is still delivered.
						graph.setInitialTime(currentPTS);

						currentTime = Math.max(currentPTS, graph.getSourceTime());

						if(graph.getSourceTime() == -2) {
							try{Thread.currentThread().sleep(sleepTime);} catch(Exception eq) {}
							return;
						} else if(graph.getSourceTime() > 0 && currentPTS-graph.getSourceTime() > syncThreshold) {
							try { Thread.currentThread().sleep(sleepTime);} catch(Exception eqq) {}
						}
					} else {
						graph.setSourceTime(currentPTS);

						currentTime = Math.max(currentPTS, graph.getInitialTime());

						if(graph.getInitialTime() == -20) {
							try{ Thread.currentThread().sleep(sleepTime); } catch(Exception eq) {}
							return;
						}
					}

					// The head is removed before the size check, so a null or oversized sample is
					// dropped rather than retried.
					sampleQueue.remove(0);
					if((mSample = min.getSample()) == null || mSample.length > nioBuffer.capacity()) return;

					//handle unset flushing flag
					if(flushing) min.setSampleFlags(min.getSampleFlags()|0x40);

					buf = nioBuffer;
					buf.position(0);
					buf.put(mSample, 0, min.getSampleLength());

					if(lastSequenceNumber > 0 && min.getSequenceNumber() == lastSequenceNumber) {
						DSJUtils.logln(2, "last sample");
						graph.handleEvent(filterPointer, 3);//complete
						endReached = true;
					}

					// The info word carries the length in the low bits and the flags in the top
					// byte: length 5000 with flags 4 gives 0x04001388. A -4 result switches on
					// muting during start.
					if((tmp = graph.nioUpdate(graphPointer, sourceKind, streamPosition, mSample.length|(min.getSampleFlags()<<24), currentPTS)) == -4)
						graph.muteDuringStart(-4);

					// Only the first sample after a flush carries flag 0x40.
					flushing = false;
					break;
				case 807:
				case 808:
					return;
				case 809:
					length = DSJUtils.getEventValue_int(info);
					// A result larger than the buffer is reported as length 0 along with the
					// source's available count.
					if((source_mSample = source.syncRead(length)) != null && source_mSample.length > nioBuffer.capacity()) {
						graph.nioUpdate(graphPointer, sourceKind, streamPosition, 0, source.getAvailable());
						return;
					}

					try {
						nioBuffer.position(0);
						if(source_mSample != null) nioBuffer.put(source_mSample, 0, length);
						graph.nioUpdate(graphPointer, sourceKind, streamPosition, source_mSample == null  || length <= 0 ? 0 : length, source.getAvailable());
					} catch(Exception e) {

					e.printStackTrace();
					}
					break;
				case 810:
					length = DSJUtils.getEventValue_int(info);
					// Runs only while the queue is empty; the sample is given time -1, so
					// putSample appends it unsorted.
					if(sampleQueue.size() > 0) return;
					if((source_mSample = source.asyncRead(length)) != null && source_mSample.length > nioBuffer.capacity()) return;
					putSample(new JSampleBuffer(source_mSample, 0, length, source.getAvailable(), -1, -1, 0));
					graph.nioUpdate(graphPointer, -2, -1, -1, source.getAvailable());
					break;
				case 811 :
					// Removes the head unconditionally; on an empty queue the exception ends up in
					// the outer catch.
					min = (JSampleBuffer)sampleQueue.remove(0);
					mSample = min.getSample();
					try {
						nioBuffer.position(0);
						if(mSample != null) nioBuffer.put(mSample, 0, min.getSampleLength());
						graph.nioUpdate(graphPointer, sourceKind, streamPosition, min.getSampleLength(), min.getSampleTime());
					} catch(Exception e) {
					e.printStackTrace();
					}
					break;
				case 812 :
					if(source.streamSeek(DSJUtils.getEventValue_int(info)))
					graph.nioUpdate(graphPointer, sourceKind, streamPosition, 0, source.getAvailable());
					break;
				default:
			}
		} catch(Exception e) {
			if(graph == null) {
				try {
					graph = ((DSGraph)DSEnvironment.getGraph(graphPointer));
				} catch(Exception ee) {System.err.println(ee.toString());}
			}
		}
	}


	private void deliverSample(JSampleBuffer sample) {
		try {
			sampleCount++;
			// The length is masked to 24 bits and the flags to 8 before packing, unlike the event
			// path. Exceptions, buffer overflow included, are printed here and do not reach the
			// pump.
			int info = (sample.getSample().length & 0xFFFFFF) | ((sample.getSampleFlags() & 0xFF) << 24);
			currentTime = sample.getSampleTime();
			nioBuffer.position(0);
			nioBuffer.put(sample.getSample(), 0, sample.getSample().length);
			graph.nioUpdate(graphPointer, sourceKind, streamPosition, info, sample.getSampleTime());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Pump loop: it pulls a sample by major type, delivers it, adjusts the interval for the
	 * dynamic mode and sleeps.
	 */
	private final class SamplePump extends Thread  {
		private boolean released;
		private JSampleBuffer min = null;

		final synchronized void releaseWait(boolean release){
			// Acts only when release equals the current state: false sets released, and true
			// clears it and notifies.
			if(released != release) return;
			released = !release;
			if(release) notify();
		}


		public final void run(){
			running = true;
			while(running) {
				try {
					if(graph == null || sampleQueue.size() == 0) {
						try {
							Thread.currentThread().sleep( (sleepTime > 1 ? sleepTime/2 : 1) );
							continue;
						} catch(Exception ee) {};
						continue;
					}

					min = null;
					// Major type 1 samples set both the time override and the initial time that
					// the other pump branch paces against.
					if(mediaType.getMajorType() == 1) {
						min = pollSample();

						if(min == null) {
							Thread.currentThread();
							try {
								Thread.sleep( (sleepTime > 1 ? sleepTime/2 : 2) );
								continue;
							} catch(Exception ee) {};
							continue;
						}

						//setting up time
						graph.setTimeOverride(min.getSampleTime());
						graph.setInitialTime(min.getSampleTime());
						min.setSampleTime(min.getSampleTime());

						// A gap larger than one interval plus 15 ms is slept through: with
						// sleepTime 40, times 1000 then 1200 give a 200 ms sleep.
						if(lastSampleTime > 0 && Math.abs(min.getSampleTime()-lastSampleTime) > sleepTime+15) {
							System.err.println("Audio time jump: "+min.getSampleTime()+" "+lastSampleTime);
							try {
								Thread.currentThread().sleep( Math.abs(min.getSampleTime()-lastSampleTime));
							} catch(Exception eq) {}
						}
						lastSampleTime = min.getSampleTime();
					} else {
						int next = 0;
						// Once a non-negative initial time is published, samples are paced against
						// it through takeSample; before that they are polled and their own time
						// overrides the graph's.
						if((next = graph.getInitialTime()) >= 0) {
							min = takeSample(next);
						} else {
							min = pollSample();
							if(min != null)
								graph.setTimeOverride(min.getSampleTime());
						}
					}

					if(min == null) {
						try {
							Thread.currentThread().sleep( (sleepTime > 1 ? sleepTime/2 : 5) );
							continue;
						} catch(Exception ee) {};
						continue;
					}
					if(graph != null) deliverSample(min);

					//stop playback when last sample was delivered
					if(lastSequenceNumber > 0 && (min.getSequenceNumber() == lastSequenceNumber || (min.getSampleFlags()&0x80) != 0)) {
						System.err.println("last sample");

						releaseWait(false);
						graph.handleEvent(filterPointer, 3);
						graph.stop();
					}

					if(dynamicMode == 1) {
						// Mode 1 sleeps for the gap between the delivered sample and the next
						// queued one.
						sleepTime = (((JSampleBuffer)sampleQueue.get(0)).srcTime-min.getSampleTime());
					} else if(dynamicMode == 2){
							// The continue also skips the sleep below, so such samples are
							// followed at once by the next pass.
							if(min.getSampleTime() <= 0 || Math.abs(min.delta) > 1000) continue;

							// A delta between 2 and 99 that differs from the base becomes both the
							// new base and the current interval.
							if(min.delta > 1 && min.delta < 100 && baseSleepTime != min.delta) {
							DSJUtils.logln(4, "new sleepTime: "+Math.abs(min.delta));
							sleepTime = baseSleepTime = (int)Math.abs(min.delta);
							}
						if(frameRateChangeTime > 0 && min.getSequenceNumber() >= frameRateChangeTime) {
							if(debugLevel > 2) System.err.println("CompressedSource: Framerate Change!");
							frameRateChangeTime = -1;
							// The frame time becomes round(1000/frameRate), so 25 gives 40; the
							// change time is set to -1 so it is applied once.
							mediaType.setFrameTime(Math.round((1000f/frameRate)));
							mediaType.setFrameRate(frameRate);
						}
					}

					Thread.sleep(sleepTime);
				} catch(BufferOverflowException be) {
					System.err.println(sourceKind+" - nio Buffer overflow: "+min.getSample().length);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
