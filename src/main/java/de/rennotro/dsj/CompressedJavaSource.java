/*
 * Queues compressed media samples and hands them one at a time to a native filter graph: each is
 * copied into a direct ByteBuffer, then nioUpdate is called with the length and flags packed into
 * one int. putSample fills the queue, inserting by time when a sample asks for it, and reports
 * buffer fill or underrun to the graph. Graph property-change events drive delivery: video or
 * audio buffer requests take the head of the queue or read a pull source directly, and sync and
 * async requests read the source. The flushBuffers methods trim the queue and set seeking,
 * seekPending and not-ready, and graph time -2. start clears seeking and sets ready, which queued
 * delivery waits for.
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
 * Registers itself as a property-change listener on its graph, so delivery runs on whatever thread
 * fires the graph's events, while samples arrive through putSample.
 */
public class CompressedJavaSource
    extends DSFilter
    implements PropertyChangeListener {
  /**
   * mode holds the first int of the media type definition; CALLBACK is compared against it, mode 1
   * follows the audio-clock path and other modes follow the video clock.
   */
  public static final int RUNNING = 0, BLOCKING = 1, CALLBACK = 2;

  private int debugLevel = DSEnvironment.getDebugLevel();
  /**
   * sampleDuration is the per-sample time used by getBufferedTime. formatOffset locates the fields
   * parsed for subtype 0x2c. endSequence stays -1 until a final sample arrives. timeJumpLimit
   * starts at 300 ms.
   */
  private int mode, subType, channelCount, sampleDuration, formatOffset = 16, currentTime, frameRate,
      endSequence = -1, bufferPercent, timeJumpLimit = 300, baseTimeJumpLimit, waitCount;
  private float savedVolume; ;
  private float sizeFactor = 1.0f;
  private ByteBuffer nioBuffer;
  /**
   * streamPosition is passed unchanged to every nioUpdate; frameInterval, in ms, is the sleep used
   * whenever delivery has to wait.
   */
  private long streamPosition, frameInterval, initialInterval; ;
  private int maxBufferSize;

  private DSGraph graph;
  private DSMediaType mediaType;
  private JSampleBuffer lastKeyFrame;

  /**
   * Shared between putSample and the event thread; Vector makes each single call synchronized, but
   * the get/remove sequences below are not atomic.
   */
  private Vector sampleQueue;
  private byte[] lastSample;
  private int[] frameTimes;
  /**
   * Static, so one lock is shared by every instance; it is created lazily on the first flush.
   */
  private static Object flushLock;

  private boolean initialSent, fastMode, ready, shutDownFlag, endSent, seekPending,
      seeking, keyFrameResend, callbackOnKeyFrame;

  private Source source;
  private JSink sink;

  /**
   * Indexed by the low nibble of a format byte for subtype 0x2c; any index above 8 uses entry 2.
   */
  private static final double[] FRAME_RATES = {
      1, 23.976, 24.0, 25.0, 29.97, 30.0, 50.0, 59.94, 60.0};

  /**
   * mtDef slots read here: 0 mode, 1 subtype, 2 channel count, 6 sample duration or interval, 7
   * buffer size, 8 a rate, 11 option bits. In flags, bits 10 and 11 select the frame-time table
   * and bit 0x200 enables keyframe callbacks.
   */
  CompressedJavaSource(Source src, long grRef, long fRef, int flags, DSMediaType dsmt) {
    super("dsj_CompressedJavaSource", "{BE4F6CD7-17F3-42a2-AA02-53E3DEF3108A}", grRef);
    this.source = src;
    long t = System.currentTimeMillis();
    this.mediaType = dsmt;
    int[] mtDef = mediaType.toIntArray();
    byte[] fBlock = mediaType.getFormatBlock();

    graph = (DSGraph) DSEnvironment.getGraph(grRef);
    filterPointer = fRef;
    sampleQueue = new Vector();

    mode = mtDef[0];
    subType = mtDef[1];
    channelCount = mtDef[2];
    sampleDuration = mtDef[6] <= 0 ? 40 : mtDef[6];
    // A size of 1024 or less is replaced by 16384.
    maxBufferSize = mtDef[7] <= 1024 ? 16384 : mtDef[7];
    fastMode = (mtDef[11] & 8) != 0;
    // Fast mode doubles the limit from 300 to 600 ms; baseTimeJumpLimit keeps this value so that
    // start can rescale it.
    if (fastMode)
      timeJumpLimit <<= 1;
    baseTimeJumpLimit = timeJumpLimit;

    if (debugLevel > 4)
      DSJUtils.logln(dsmt.dump());

    switch (mode) {
    case 1:
    case 5:
      // With a channel count below 2 the buffer is maxBufferSize bytes (2048 for subtype 0xff);
      // otherwise it is four times that.
      if (mtDef[2] < 2) {
        if (subType == 0xff)
          maxBufferSize = 2048;
        nioBuffer = ByteBuffer.allocateDirect(maxBufferSize);
        frameInterval = mtDef[6];
      }
      else {
        nioBuffer = ByteBuffer.allocateDirect(maxBufferSize << 2);
        if (mtDef[8] <= 0)
          frameInterval = mtDef[6];
        else {
          // Values from 1 to 49 are scaled by 1000, so 44 becomes 44000.
          if (mtDef[8] > 0 && mtDef[8] < 50)
            mtDef[8] *= 1000;
          // Interval is the ms that mtDef[8]/8 units per second take to fill maxBufferSize:
          // 128000/8 = 16000 per second, divided by 16384 gives 0.977, so 1000/0.977 gives 1024
          // ms.
          frameInterval = (int) (1000 / (mtDef[8] / 8f / maxBufferSize));
        }
      }
      if (frameInterval <= 0)
        frameInterval = 40;
      if (sampleDuration <= 0)
        sampleDuration = (int) frameInterval;
      break;
    default:
      // For other modes the buffer is sized by source type, and the final allocation at the end of
      // this branch is maxBufferSize times 8 times sizeFactor.
      if (source.getType() == Source.JAS
          || source.getTransport() == Source.ASYNC) {
        // JAS sources with subtype 0x15 get 768000, and other JAS or ASYNC sources get 128000.
        maxBufferSize = source.getType() == Source.JAS
            && ( (AsyncSource) source).getSubType() == 0x15 ? 768000 : 128000;
      }
      else if (source.getType() == Source.MJPG) {
        // For 640x480 the size becomes 307200. With parameter 1 at 100, sizeFactor stays 0.3 and
        // the buffer is 307200*8*0.3 = 737280 bytes.
        if (mediaType.getWidth() * mediaType.getHeight() > maxBufferSize)
          maxBufferSize = mediaType.getWidth() * mediaType.getHeight();
        sizeFactor = 0.3f;
        if (source != null)
          sizeFactor = sizeFactor * source.queryParameter_int(1) / 100f;
      }
      else if (source.getType() == 15) {
        if (mediaType.getWidth() * mediaType.getHeight() > maxBufferSize)
          maxBufferSize = mediaType.getWidth() * mediaType.getHeight();
        sizeFactor = 0.3f;
      }
      else if (source.getType() == Source.RTSP || source.getType() == Source.RTMP
               || source.getType() == Source.RTP) {
        // Streaming protocols need only half a width*height frame, for example 153600 for 640x480.
        if (mediaType.getWidth() * mediaType.getHeight() / 2 > maxBufferSize)
          maxBufferSize = mediaType.getWidth() * mediaType.getHeight() / 2;
      }
      else if (source.getType() == 16) {
        if (mediaType.getWidth() * mediaType.getHeight() > maxBufferSize)
          maxBufferSize = mediaType.getWidth() * mediaType.getHeight();
      }
      else if (subType == 0x2c) {
        // Width is 12 bits from byte 20 and the high nibble of byte 21, and height is the low
        // nibble of byte 21 with byte 22. Bytes 0x2D, 0x01, 0xE0 give 0x2D0 = 720 by 0x1E0 = 480.
        int w = (fBlock[formatOffset + 4] << 4)
            + ( (fBlock[formatOffset + 5] & 0xf0) >> 4);
        int h = ( ( (fBlock[formatOffset + 5] & 0xff) & 0xf) << 8) + (fBlock[formatOffset + 6] & 0xff);
        if (w * h > maxBufferSize)
          maxBufferSize = w * h;
        int s = fBlock[formatOffset + 7] & 0xf;
        // Index 3 selects 25.0 fps, so the interval is 40 ms.
        frameInterval = (int) (1000 / FRAME_RATES[s > 8 ? 2 : s]);
      }
      else if (channelCount < 2) {
        // Here mtDef[8] is read in hundredths of a frame per second: 2500 gives 25 fps and 40 ms.
        frameInterval = mtDef[6] <= 0 ?
            (long) (int) (1000 / (mtDef[8] / 100f)) : mtDef[6];
      }
      else if (subType == 0x7d || channelCount != 3) {
        if (subType == 0x7d)
          frameInterval = 1;
      }
      else {
        // Rounded, so 2997 gives 29.97 fps and 33 ms.
        frameInterval = mtDef[6] <= 0 ?
            Math.round(1000 / (mtDef[8] / 100f)) : mtDef[6];

        if (subType == DSJUtils.subTypeFromFCC("H264")
            || subType == DSJUtils.subTypeFromFCC("h264")
            || subType == DSJUtils.subTypeFromFCC("AVC1")
            || subType == DSJUtils.subTypeFromFCC("avc1"))
          maxBufferSize = 16000;
      }
      if (frameInterval <= 0)
        frameInterval = 40;
      // Shift before the float multiply: maxBufferSize 16384 with factor 1.0 yields 131072 bytes.
      nioBuffer = ByteBuffer.allocateDirect( (int) ( (maxBufferSize << 3) * sizeFactor));
      break;
    }
    nioBuffer.capacity();

    // Keeps the interval computed at construction.
    initialInterval = frameInterval;

    // Bits 10 and 11 of flags; only value 2 builds a table.
    initFrameTimes( (flags >> 10) & 3);

    // setup pins
    DSFilterInfo info = getFilterInfo();
    // One pin with direction 0, named Output.
    DSFilterInfo.DSPinInfo pin = info.newPin();
    pin.direction = 0;
    pin.pinName = "Output";
    pin.pinId = "Output";

    callbackOnKeyFrame = (flags & 0x200) != 0;
  }

  final void setGraph(DSGraph g) {
    graph = g;
  }

  /**
   * Resolves the graph, restores volume for mode 1 and registers as listener. After a seek it
   * drops samples stamped 0 or less and tells the graph the new start time with flag -3. Ready is
   * set last, because queued delivery sends nothing until it is set.
   */
  public void start() throws DSJException {
    if (graph == null)
      graph = (DSGraph) DSEnvironment.getGraph(graphPointer);
    if (graph == null)
      throw new DSJException("Can't start filter, graph is null", DSJException.E_UNKNOWN);
    if (mode == 1) {
    	try {
	    	// A nonzero graph volume is reapplied; otherwise the value saved when the initial
	    	// sample was sent is used. Failures are ignored.
	    	if (graph.volume != 0)
	    		graph.setVolume(graph.volume);
	    	else
	    		graph.setVolume(savedVolume);
    	} catch(Exception e) {}
    }
    try {
	    graph.addPropertyChangeListener(this);
    } catch(Exception e) {}
    
    // This scales the base limit, so repeated starts do not compound the factor.
    timeJumpLimit = baseTimeJumpLimit * graph.transportFlags;
    if (seeking && sampleQueue.size() > 0) {
    	try {
	    	while (sampleQueue.size() > 0 && ((JSampleBuffer) sampleQueue.get(0)).getSampleTime() <= 0)
	    		sampleQueue.remove(0);
    	} catch(Exception e) {}
    	try {
	    	JSampleBuffer smp;
	      // On an emptied queue get throws, the catch swallows it, and seeking is still cleared
	      // below.
	      if ( (smp = (JSampleBuffer) sampleQueue.get(0)) != null) {
	        graph.nioUpdate(graphPointer, mode, -3, -1,
	                smp.getSampleTime());
	        DSJUtils.logln(4, mode + " restarting after seek "
	                       + smp.getSampleTime() + ", flags " + smp.getSampleFlags());
	      }
    	} catch(Exception e) {}
      seeking = false;
    }
    ready = true;
  }

  final boolean isSeeking() {
    return seeking;
  }

  /**
   * The first pass looks at up to 10 head samples. If fewer are queued and no jump shows up among
   * them, get throws on the missing index and the method returns 0 at once.
   */
  final int finishSeek() {
    int t = -1;
    JSampleBuffer s = null;
    int i = 0;
    for (; i < 10; i++) {
      try {
    	  s = (JSampleBuffer) sampleQueue.get(i);
      }
      catch (ArrayIndexOutOfBoundsException ae) {
        return 0;
      }
      // A jump of more than six frame intervals (240 ms at 40 ms) counts only after a positive
      // time. For times 100, 140, 5000 it is found at i = 2, and the loop removes the 2 samples
      // before 5000.
      if (t > 0 && Math.abs(s.getSampleTime() - t) > 6 * frameInterval) {
        DSJUtils.logln(4, mode + " end seek, found timejump");
        for (int k = 0; k++ < i; )
          sampleQueue.remove(0);
        break;
      }
      if (s != null)
        t = s.getSampleTime();
    }

    int lastTime = 0;
    // The second pass finds the first sample earlier than its predecessor, then the first earlier
    // sample at or after its time. For 100, 140, 180, 120: i = 3, j = 1, count 2, and one sample
    // (140) is removed.
    for (i = 0; i < sampleQueue.size(); i++) {
      s = (JSampleBuffer) sampleQueue.get(i);
      if (s.getSampleTime() < lastTime) {
        int j = 0;
        for (; j < i; j++) {
          if (s.getSampleTime() <= ( (JSampleBuffer) sampleQueue.get(j)).getSampleTime())
            break;
        }
        int count = i - j;
        for (int k = 0; ++k < count; )
          sampleQueue.remove(j);
        break;
      }
      lastTime = s.getSampleTime();
    }

    // The queue is non-empty here, since the first pass either saw 10 samples or stopped at a
    // jump; currentTime -1 marks the clock as unknown.
    s = (JSampleBuffer) sampleQueue.get(0);
    currentTime = -1;

    return s != null ? s.getSampleTime() : 0;
  }

  // remove this source from graph
  public synchronized void shutDown(boolean async) {
    if (shutDownFlag)
      return;
    flush();
    // Only an async shutdown sets the flag, so synchronous calls can repeat.
    shutDownFlag = async;
    try {
      graph.nioUpdate(graph.getID(), mode, streamPosition,
                      Integer.MIN_VALUE, -1);
    }
    catch (Exception e) {}
  }

  /**
   * Both the buffer and the queue become null, so this must follow the last call that uses either.
   */
  final void release() {
    try {
    	nioBuffer = null;
    	sampleQueue = null;
    	System.gc();
    } catch(Exception e) {}
  }

  /**
   * Lazily resolves the graph and registers as listener only on that first resolution.
   */
  public DSFiltergraph getGraph() {
    if (graph == null) {
      graph = (DSGraph) DSEnvironment.getGraph(graphPointer);
      if (graph != null)
        graph.addPropertyChangeListener(this);
    }
    return graph;
  }

  final ByteBuffer getBuffer() {
    return nioBuffer;
  }

  final void setStreamPosition(long p) {
    streamPosition = p;
  }

  final void setSink(JSink sink) {
    this.sink = sink;
  }

  /**
   * Queues the frame, detects the final sample, updates buffer status, sends the very first sample
   * directly and forwards every frame to the sink. Returns the queue size, or 0 when the
   * initial-sample step ends early.
   */
  public int putSample(JSampleBuffer frame) {
    int flags = frame.getSampleFlags();

    if (graph == null) {
      graph = (DSGraph) DSEnvironment.getGraph(graphPointer);
      if (graph == null)
        throw new DSJException("Graph not ready", DSJException.E_NULL);
      graph.addPropertyChangeListener(this);
    }

    int stamp;
    int i;
    // Flag 8 with a real time inserts the frame between the first adjacent pair that strictly
    // brackets it. With 100, 140, 180 a frame at 150 goes to index 2. Equal times or no match
    // append it.
    if ( (frame.getSampleTime() != -1)
        && (flags & 8) != 0) {
      for (stamp = 0, i = 0; i++ < sampleQueue.size() - 1; ) {
        if (frame.getSampleTime() > ( (JSampleBuffer) sampleQueue.get(i - 1)).getSampleTime()
            &&
            frame.getSampleTime() < ( (JSampleBuffer) sampleQueue.get(i)).getSampleTime()) {
          sampleQueue.insertElementAt(frame, i);
          stamp = 1;
          break;
        }
      }
      if (stamp == 0)
        sampleQueue.add(frame);
    }
    else
      sampleQueue.add(frame);

    // Flag 0x80 without 0x20 marks the final sample, once queued. Its sequence number later
    // triggers filter event 3 when it is sent.
    if ( (flags & 0x80) != 0
        && (flags & 0x20) == 0) {
      graph.postFilterEvent(filterPointer, -1);
      endSequence = frame.getSequenceNumber();
      DSJUtils.logln(2, "CJS: received last sample");
      // the stream ends before the minimum buffer time is queued: what is queued is all there is
      graph.bufferFilled();
    }

    // Buffer status is skipped for ASYNC transport and while the graph suspends buffering.
    if (graph != null
        && (source == null || source.getTransport() != Source.ASYNC)) {
      if (graph.isBufferingSuspended()) {
          ;
      }
      else {
        // For example, 10 samples of 40 ms against a 1000 ms minimum give 40 percent.
        if (source.getMinBufferTime() > 0)
          bufferPercent = (int)
              (100f * ( (float) getBufferedTime() / source.getMinBufferTime()));
        if (getBufferedTime() >= source.getMinBufferTime()) {
          graph.bufferFilled();
        }
        else {
          graph.bufferUnderrun();
        }
      }
    }

    // Runs once per instance for non-async transport: the head sample goes out immediately,
    // without waiting for a buffer request.
    if (! initialSent && graph != null
        && this.source.getTransport() != Source.ASYNC) {
      if (mode == CALLBACK) {
        initialSent = true;
        return 0;
      }

      savedVolume = graph.volume <= 0 ? graph.getVolume() : graph.volume;
      nioBuffer.position(0);
      try {
        // Mode 1 with subtype 100 and CALLBACK mode only mark the initial sample as sent.
        if (mode == 1 && mediaType.getSubType() == 100) {
          initialSent = true;
          return 0;
        }
        else if (mode == 0
            && (mediaType.getSubType() == 0x31435641
                || mediaType.getSubType() == 0x31637661)) {
          JSampleBuffer smp;
          // For the two subtypes tested, leading samples without flag bit 1 are discarded, keeping
          // at least one, so the first sample sent carries that bit.
          while (sampleQueue.size() > 1
                 && ((smp = (JSampleBuffer) sampleQueue.get(0)).getSampleFlags() & 1) == 0)
            sampleQueue.remove(0);
        }
        if (sampleQueue.size() == 0)
          return 0;
        JSampleBuffer smp = (JSampleBuffer) sampleQueue.remove(0);
        DSJUtils.dump(5, mode + " - sending initial sample:" + smp.getSampleTime() + " "
                      + smp.getSampleFlags() + " " + smp.getSampleLength(), smp.getSample(), 0,
                      smp.getSampleLength() > 128 ? 128 : smp.getSampleLength());
        nioBuffer.position(0);
        nioBuffer.put(smp.getSample(), 0, smp.getSampleLength());
        // Length fills the low 24 bits and sample flags the top byte: length 1000 with flags 1
        // gives 0x010003E8.
        flags = smp.getSampleLength() | (smp.getSampleFlags() << 24);
        graph.nioUpdate( graphPointer, mode, streamPosition, flags, smp.getSampleTime());
        if (source.getMinBufferTime() > 200)
          graph.setBufferFill(0f);

        lastSample = new byte[smp.getSampleLength()];
        System.arraycopy(smp.getSample(), 0, lastSample, 0, smp.getSample().length);
      }
      catch (Exception e) {
        DSJUtils.logln("CJS - putSample: "
                       + mediaType.getMajorType() + " " + e.toString());
      }
      initialSent = true;
    }
    // The sink sees every frame as it arrives, stamped with this filter's media type, regardless
    // of when it is delivered.
    if (sink != null) {
      frame.setMediaType(getMediaType());
      sink.sampleReceived(frame);
    }
    return sampleQueue.size();
  }

  public DSMediaType getMediaType() {
    return mediaType;
  }

  public int getSamplesBuffered() {
    return sampleQueue.size();
  }

  /**
   * Counts samples, not timestamps: 25 queued samples at 40 ms report 1000 ms.
   */
  public int getBufferedTime() {
    return sampleDuration < 0 ? 0 : sampleQueue.size() * sampleDuration;
  }

  public int getMaxBufferedTime() {
    if (sampleQueue.size() < 2)
      return 0;

    // Once a final sample is known, the second-to-last sample's time is reported.
    return endSequence > 0
        ? getSampleTimeAt(sampleQueue.size() - 2)
        : getSampleTimeAt(sampleQueue.size() - 1);
  }

  final int getSourceMinBufferTime() {
    // Zero after the final sample so the half-minimum wait in buffer requests no longer holds
    // delivery back.
    return endSequence >= 0 ? 0 : source.getMinBufferTime();
  }

  final int getBufferPercent() {
    if (this.source.getMinBufferTime() <= 0)
      return 100;
    return bufferPercent;
  }

  /**
   * Returns the sample's srcTime field, or -1 for a position outside the queue.
   */
  public int getSampleTimeAt(int pos) {
    if (pos < 0 || pos >= sampleQueue.size())
      return -1;
    try {
      return ( (JSampleBuffer) sampleQueue.get(pos)).srcTime;
    }
    catch (Exception e) {
      return ( (JSampleBuffer) sampleQueue.get(sampleQueue.size() - 2)).srcTime;
    }
  }

  /**
   * Clear source buffer.
   */
  public void flush() {
    if (flushLock == null)
      flushLock = new Object();
    synchronized (flushLock) {
      DSJUtils.log(4, mode + " - flushing " + sampleQueue.size());
      sampleQueue.removeAllElements();
      DSJUtils.logln(4, ", remaining " + sampleQueue.size());
    }
  }

  /**
   * Flushes to the time first, then optionally the graph.
   */
  public int flushBuffers(int time, boolean andGraph) {
    int flushed = flushBuffers(time);
    if (andGraph)
      graph.flushGraph(true);
    return flushed;
  }

  /**
   * A negative time skips to the first sample with flag bit 1; otherwise it drops samples earlier
   * than the time. Returns the new head time, or -1 when empty.
   */
  final int skipToTime(int time) {
    if (time < 0) {
      while (sampleQueue.size() > 0 && (((SampleBuffer) sampleQueue.get(0)).getSampleFlags() & 1) == 0)
        sampleQueue.remove(0);
    }
    else {
      while (sampleQueue.size() > 0 && (((SampleBuffer) sampleQueue.get(0)).getSampleTime() < time))
        sampleQueue.remove(0);
    }
    return sampleQueue.size() == 0 ? -1 : ( (SampleBuffer) sampleQueue.get(0)).getSampleTime();
  }

  /**
   * Forward from currentTime it removes from the head until a removed sample reaches the target
   * and reinserts that one at the head: 100, 140, 180, 220 to 150 leaves 180, 220 and returns 3.
   * Backward it removes from the tail until time is at or below the target and puts that one at
   * the head.
   */
  public int flushBuffers(int time) {
    DSJUtils.logln(2, mode + " flushing to " + time
                       + " current: " + this.currentTime);

    int lastVal = 0;
    int removed = 0;
    seekPending = true;
    seeking = true;
    ready = false;
    JSampleBuffer s = null;
    try {
      if (time > currentTime)
        for (; lastVal < time && sampleQueue.size() > 0; removed++)
          lastVal = (s = (JSampleBuffer) sampleQueue.remove(0)).getSampleTime();
      else
        for (lastVal = Integer.MAX_VALUE; lastVal > time &&
            sampleQueue.size() > 0; removed++)
          lastVal = (s = (JSampleBuffer) sampleQueue.remove(sampleQueue.size() - 1)).getSampleTime();
      if (sampleQueue.size() > 0)
        sampleQueue.insertElementAt(s, 0);
      else if (s != null)
        sampleQueue.add(s);
    }
    catch (Exception e) {}
    if (s != null)
      DSJUtils.logln(5, mode + " removed " + removed
                     + " samples, left: " + sampleQueue.size()
                     + " " + s.getSampleTime());

    // Graph time -2 makes buffer requests wait until delivery resumes.
    if (mode != 1)
      graph.setVideoTime(-2);
    else
      graph.setAudioTime(-2);

    currentTime = time;
    return removed;
  }

  /**
   * Empties the queue entirely and sets the same seek state and -2 graph time as a timed flush.
   */
  public int flushBuffers(boolean andGraph) {
    DSJUtils.logln(5, mode + " flushing,  current time: " + currentTime);
    seekPending = true;
    seeking = true;
    ready = false;
    int removed = sampleQueue.size();
    sampleQueue.removeAllElements();
    DSJUtils.logln(5, mode + " removed " + removed + " samples");

    if (mode != 1) {
      graph.setVideoTime(-2);
    }
    else
      graph.setAudioTime(-2);

    if (andGraph)
      graph.flushGraph(true);
    return removed;
  }

  /* package access */
  final void clearSeekPending() {
    seekPending = false;
  }

  /** Fills the frame time table with the media type's frame time for type 2. */
  private void initFrameTimes(int type) {
    // Only type 2 builds the table, 24 entries all equal to the media type's frame time.
    if (type != 2)
      return;
    frameTimes = new int[24];
    for (int i = 0; i < frameTimes.length; i++)
      frameTimes[i] = mediaType.getFrameTime();
    return;
  }

  /**
   * Sets an internal value or state of this filter.
   *
   * @param type  selects the value or state to be modified
   * @param value integer value to set
   * @param level float value, not used here
   */
  public void setFlag(int type, int value, float level) {
    // Type 1 changes fastMode without recomputing timeJumpLimit; type 2 sends an update with mode
    // -1; unknown types are ignored.
    switch (type) {
      case 0:
        frameRate = value;
        DSJUtils.logln(1, "framerate changes at: " + frameRate);
        return;
      case 1:
        fastMode = value != 0;
        return;
      case 2:
        graph.nioUpdate(graphPointer, -1, -1, 0, 0);
        return;
      case 3:
        keyFrameResend = value != 0;
    }
  }

  public int getTime() {
    // Reports -1 while a seek is in progress.
    return seeking ? -1 : currentTime;
  }

  /**
   * Dispatches graph events; the outer catch swallows every failure, so an error drops that
   * request silently.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    JSampleBuffer smp;
    try {
      int type = DSJUtils.getEventType(evt);
      byte[] b = null;
      int v = 0, time = 0;

      switch (type) {
        case DSFiltergraph.COMP_VIDEO_BUFFER_REQ:
        case DSFiltergraph.COMP_AUDIO_BUFFER_REQ:

          // Each instance answers only the request matching its clock: mode 1 audio, others video.
          if (type == DSFiltergraph.COMP_VIDEO_BUFFER_REQ && mode == 1)
            return;
          if (type == DSFiltergraph.COMP_AUDIO_BUFFER_REQ && mode != 1)
            return;
          if (endSent)
            return;

          int status;
          // Delivery needs a graph state above 0 and either ready or a mode of CALLBACK or higher.
          if ( (status = graph.getState()) > 0 && (mode >= CALLBACK || ready)) {
            if ( (source != null && source.getTransport() == Source.PULL)
                || (source == null && mediaType.getMajorType() == DSMediaType.MT_STREAM)) {
              // Pull sources bypass the queue: one block is read and sent. Bit 30 marks the first
              // block after a seek, and oversized or null blocks are skipped.
              b = source.read();
              if (b == null || b.length > nioBuffer.capacity())
                break;

              try {
                nioBuffer.position(0);
                nioBuffer.put(b, 0, b.length);
                v = b.length;
                if (seekPending) {
                  v |= (1 << 30); //seek flag
                  seekPending = false;
                }
                v = graph.nioUpdate(graphPointer, mode, streamPosition, v,
                                    source.getSourceTime());
                if (v == -4)
                  graph.handleNioError(-4);
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              if (sink != null) {
                try {
                  sink.sampleReceived(new JSampleBuffer(mediaType, b));
                }
                catch (Exception e) {}
              }
              break;
            }
            else {
              int minBuffer = source.getMinBufferTime();
              // While seeking, each request sleeps one frame interval and sends nothing until
              // start clears the flag.
              if (seeking) {
                try {
                  Thread.currentThread().sleep(frameInterval);
                }
                catch (Exception se) {}
                return;
              }
              if (mode != CALLBACK) {
                // check if enough samples are queued, wait otherwise
                if (! graph.isUnderrunCheckDisabled()) {
                  // Until the last sample is received, while less than half the minimum buffer time
                  // is queued, nothing is sent. Each pull waits one frame interval, and buffers over
                  // 1000 ms also flush the graph.
                  if (getBufferedTime() < getSourceMinBufferTime() >> 1) {
                    if (minBuffer > 1000)
                      graph.flushGraph(false);
                    try {
                      Thread.currentThread().sleep(frameInterval);
                    }
                    catch (Exception se) {}
                    return;
                  }
                }
                // On an empty queue, a known final sample triggers the end marker. Otherwise
                // low-buffer sources poll up to 20 times 2 ms, and others sleep one interval.
                if (sampleQueue.size() == 0) {
                  if (endSequence > 0) {
                    graph.nioUpdate(graphPointer, mode, streamPosition,
                                    Integer.MIN_VALUE, -1);
                  }
                  else {
                    if (source.getMinBufferTime() < 200) {
                      while (sampleQueue.size() == 0 && waitCount++ < 20) {
                        try {
                          Thread.currentThread().sleep(2);
                        }
                        catch (Exception se) {}
                      }
                      waitCount = 0;
                    }
                    else {
                      try {
                        Thread.currentThread().sleep(frameInterval);
                      }
                      catch (Exception se) {}
                    }
                    if (keyFrameResend) {
                      nioBuffer.position(0);
                      nioBuffer.put(lastKeyFrame.getSample(), 0,
                                    lastKeyFrame.getSampleLength());
                      v = lastKeyFrame.getSampleLength()
                          | (lastKeyFrame.getSampleFlags() << 24);
                      // A resent keyframe is stamped one frame time past the graph's audio clock.
                      int timeStamp = graph.getAudioTime()
                         + mediaType.getFrameTime();
                      graph.nioUpdate
                          (graphPointer,
                           mode, streamPosition, v, timeStamp);
                      DSJUtils.logln(5, "resent keyframe");
                    }
                  }
                }
              }
              else {
                // in callback mode no problems with missing samples allowed
                while (sampleQueue.size() == 0 && waitCount++ < 20) {
                  try {
                    Thread.currentThread().sleep(2);
                  }
                  catch (Exception se) {}
                }
                waitCount = 0;
              }

              if (sampleQueue.size() == 0)
                return;
              smp = (JSampleBuffer) sampleQueue.get(0);
              time = smp.getSampleTime();
              // The -2 clock set by a flush leaves the sample queued. A sample ahead of the clock
              // by more than the limit still goes out, but only after one interval: at limit 300,
              // clock 1000 and sample 1400, it sleeps first.
              if (mode == 1) {
                graph.setAudioTime(time);
                currentTime = Math.max(time, graph.getAudioTime());
                if (graph.getAudioTime() == -2) {
                  try {
                    Thread.currentThread().sleep(frameInterval);
                  }
                  catch (Exception se) {}
                  return;
                }
                if (graph.getAudioTime() > 0 && (time - graph.getAudioTime()) > timeJumpLimit) {
                  try {
                    Thread.currentThread().sleep(frameInterval);
                  }
                  catch (Exception se) {}
                }
              }
              else {
                graph.setVideoTime(time);
                currentTime = Math.max(time, graph.getVideoTime());
                if (graph.getVideoTime() == -2)
                {
                  try {
                    Thread.currentThread().sleep(frameInterval);
                  }
                  catch (Exception se) {}

                  return;
                }
              }
              // The sample is dequeued only after the clock checks; a null or oversized sample is
              // then dropped without an update.
              sampleQueue.remove(0);
              if ( (b = smp.getSample()) == null)
                return;

              if (smp.getSampleLength() > nioBuffer.capacity())
                return;

              if (seekPending) {
                DSJUtils.logln(5, mode
                               + " - setting seek flag, last time "
                              + smp.getSampleTime());
                // 0x40 marks the first sample delivered after a flush; seekPending clears once it
                // is sent.
                smp.setSampleFlags(smp.getSampleFlags() | 0x40);
              }
              nioBuffer.position(0);

              nioBuffer.put(b, 0, smp.getSampleLength());
              // Event 3 is posted once, when the final sample's sequence number goes out.
              if (endSequence > 0
                  && smp.getSequenceNumber() == endSequence && !endSent) {
                graph.postFilterEvent(filterPointer, 3);
                endSent = true;
              }

              // Flag bit 1 without 0x20 triggers native callback 19 with the sample time.
              if (callbackOnKeyFrame && (smp.getSampleFlags() & 1) != 0
                  && (smp.getSampleFlags() & 0x20) == 0)
                try {
                  graph.nativeCallback(new int[] {
                  0, 19, time});
                }
                catch (Exception e) {
                  e.printStackTrace();
                }

              v = smp.getSampleLength() | (smp.getSampleFlags() << 24);
              if ( (v = graph.nioUpdate(graphPointer, mode, streamPosition, v, time))
                  == -4)
                graph.handleNioError(-4);
              seekPending = false;

              // Only mode 0 keeps a copy of the last flag-1 sample for resending.
              if (keyFrameResend && mode == 0) {
                if ( (smp.getSampleFlags() & 1) != 0)
                  lastKeyFrame = smp.copy();
              }
              break;
            }
          }
          else {
            // Not running or not ready: wait one interval and skip this request.
            try {
              Thread.currentThread().sleep(frameInterval);
            }
            catch (Exception se) {
              se.printStackTrace();
            }
            return;
          }
        case 807:
        case 808:

          return;
        case DSFiltergraph.SYNC_BUFFER_REQ:
          v = DSJUtils.getEventValue_int(evt);
          // The requested length is capped at the source's available count, and put uses this
          // capped length.
          if (v > source.getAvailable()) {
            DSJUtils.logln("2, warning, attempt to read beyound eos");
            v = source.getAvailable();
          }

          b = source.syncRead(v);
          // An oversized block is answered with length 0.
          if (b != null && b.length > nioBuffer.capacity()) {
            graph.nioUpdate(graphPointer, mode, streamPosition, 0, source.getAvailable());
            break;
          }

          try {
            nioBuffer.position(0);
            if (b != null)
              nioBuffer.put(b, 0, v);
            graph.nioUpdate(graphPointer, mode, streamPosition, b == null || v <= 0 ? 0 : v,
                            source.getAvailable());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case DSFiltergraph.ASYNC_BUFFER_REQ:
          v = DSJUtils.getEventValue_int(evt);

          // Reads only when the queue is empty; the block is queued through putSample and the
          // graph is told with mode -2.
          if (sampleQueue.size() > 0)
            return;

          b = source.asyncRead(v);
          if (b != null && b.length > nioBuffer.capacity())
            return;

          if (b != null)
            putSample(new JSampleBuffer(b, 0, v, source.getAvailable(), -1, -1, 0));

          graph.nioUpdate(graphPointer, -2, -1, -1, source.getAvailable());
          break;
        case DSFiltergraph.ASYNC_BUFFER_GET:
          // On an empty queue remove throws and the outer catch drops the request. After sending,
          // asyncRead(-1) is called on the source.
          smp = (JSampleBuffer) sampleQueue.remove(0);
          b = smp.getSample();
          try {
            nioBuffer.position(0);
            if (b != null)
              nioBuffer.put(b, 0, smp.getSampleLength());
            graph.nioUpdate(graphPointer, mode, streamPosition, smp.getSampleLength(),
                            smp.getSampleTime());
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          source.asyncRead(-1);
          break;
        case DSFiltergraph.STREAM_SEEK:
          if (source.streamSeek(DSJUtils.getEventValue_int(evt)))
            graph.nioUpdate(graphPointer, mode, streamPosition, 0, source.getAvailable());
          break;
        // Runs on a separate thread that waits 500 ms, then stops the graph and resets its rate to
        // 1, so the event thread is not blocked.
        case DSFiltergraph.RESTART_REQ:
          DSJUtils.logln(4, "restart request");
          final Runnable restarter = new Runnable() {
            public final void run() {
              try {
                Thread.currentThread().sleep(500);
              }
              catch (InterruptedException ie) {}
              graphOf(CompressedJavaSource.this).stop();
              graphOf(CompressedJavaSource.this).setRate(1f);
            }
          };
          (new Thread(restarter)).start();
          break;
        default:
          return;
      }
    }
    catch (Exception e) {
      // The only recovery is resolving a missing graph for later events.
      if (graph == null) {
        try {
          graph = (DSGraph) DSEnvironment.getGraph(graphPointer);
        }
        catch (Exception ex) {
          System.err.println(ex.toString());
        }
      }
    }
  }

  /**
   * Lets the restart Runnable reach this instance's graph field.
   */
  static DSGraph graphOf(CompressedJavaSource cjs) {
    return cjs.graph;
  }


}
