package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

import java.beans.PropertyChangeEvent;
import java.io.OutputStream;

/**
 * A sink fed with samples from Java (source filters, sources, services).
 */
public class JSink extends Sink {
	DSFiltergraph sinkGraph;
	boolean paused;
	/** filled by the native side when the sink is connected: the filter ids of the streams it gets */
	long videoFilterId, audioFilterId, streamPosition;
	int streamCount, timeout, dropLimit, overflowLimit, videoTime, audioTime;
	boolean started, closed;
	DSMediaType mediaType, videoType, audioType;
	/** 1: the native side hands the sink its samples */
	private int state;
	private static int sinkCount;
	/**
	 * Ids count up from 1 over all sinks made in this JVM.
	 */
	private final int id = ++sinkCount;

	JSink(int type) {
		subType = type;
	}

	JSink(int type, DSFiltergraph fg, DSFilterInfo videoEncoder, DSFilterInfo audioEncoder, DSFilterInfo muxer, int flags) {
		this(type);
		sinkGraph = fg;
		setVideoEncoder(videoEncoder);
		setAudioEncoder(audioEncoder);
		setMultiplexer(muxer);
		this.flags = flags;
		// The output types are read only after connectSink has connected the sink.
		fg.connectSink(this);
		videoType = getOutputMediaType(0);
		audioType = getOutputMediaType(1);
		// With both streams present, mediaType is the audio type.
		mediaType = audioType != null ? audioType : videoType;
	}

	/** The media type of the stream of the given major type the sink gets, null without one. */
	native DSMediaType getOutputMediaType(int majorType);

	/** Bytes the native side holds for the stream and has not yet handed to the sink. */
	native int getOutputBufferSize(int majorType);

	final void setState(int state) {
		this.state = state;
	}

	public int getID() {
		return id;
	}

	final void fireEvent(String[] values, int type) {
		PropertyChangeEvent e = new PropertyChangeEvent(this, toString(), values, new Integer(type));
		// The propagation id carries the sink id, so listeners can tell which sink fired.
		e.setPropagationId(String.valueOf(id));
		sinkGraph.setEvent(e, DSFiltergraph.GD);
	}

	/** Keeps the latest sample time of the stream (0 video, 1 audio) as the stream position. */
	void updateSampleTime(int stream, int time) {
		// Only a later time moves the position; stream is not used, so video and audio share one
		// position.
		if(time > streamPosition) streamPosition = time;
	}

	/** Sizes the queue of a sink that keeps one; this base keeps none. */
	void computeQueueSize(int frameDelta) {}

	/** Takes one sample handed back by a framer; this base passes it to sampleReceived. */
	boolean processSample(SampleBuffer sb) throws DSJException {
		sampleReceived(sb);
		return true;
	}

	/** Takes one sample; this base drops it. */
	public void sampleReceived(SampleBuffer sb) {}

	public boolean write(SampleBuffer sb) {
		// A paused sink drops the sample and returns false.
		if(paused) return false;
		return processSample(sb);
	}

	/** 4097 pauses the sink, 4096 resumes it. */
	public void setSinkOption(int option, int value) {
		// Other options are ignored; 4097 sets paused and 4096 clears it.
		if(option == 4096 || option == 4097) paused = option == 4097;
	}

	public void close() {}

	/** Type 13 writes Matroska; other types write the stream samples' bytes as they come (StreamSink). */
	public static JSink create(int type, DSFiltergraph fg, final OutputStream os, DSMediaType[] types, int flags) throws Exception {
		// Any type other than 13 gets a StreamSink.
		if(type == 13) return new MKVSink(fg, os, types, flags);
		return new StreamSink(fg, os, type);
	}
}
