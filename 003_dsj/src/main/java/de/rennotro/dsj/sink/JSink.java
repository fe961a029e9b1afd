package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

import java.io.OutputStream;

/**
 * A sink fed with samples from Java (source filters, sources, services).
 */
public class JSink extends Sink {
	DSFiltergraph sinkGraph;
	boolean paused;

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
	}

	/** Takes one sample; this base drops it. */
	public void sampleReceived(SampleBuffer sb) {}

	public boolean write(SampleBuffer sb) {
		if(paused) return false;
		sampleReceived(sb);
		return true;
	}

	/** 4097 pauses the sink, 4096 resumes it. */
	public void setSinkOption(int option, int value) {
		if(option == 4096 || option == 4097) paused = option == 4097;
	}

	public void close() {}

	/** Type 13 writes Matroska; other types write the samples' bytes as they come. */
	public static JSink create(int type, DSFiltergraph fg, final OutputStream os, DSMediaType[] types, int flags) throws Exception {
		if(type == 13) return new MKVSink(fg, os, types, flags);
		return new JSink(type) {
			public void sampleReceived(SampleBuffer sb) {
				if(paused) return;
				try { os.write(sb.getSample(), 0, sb.getSampleLength()); } catch(Exception e) { DSJUtils.logln(2, "JSink: "+e); }
			}
			public void close() {
				try { os.close(); } catch(Exception e) {}
			}
		};
	}
}
