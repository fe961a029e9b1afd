/*
 * Writes the raw bytes of each received sample with major type 2 to an output stream and skips all
 * other samples.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.SampleBuffer;

import java.io.IOException;
import java.io.OutputStream;

final class StreamSink extends JSink {

	private OutputStream output;	
	
	
	StreamSink(DSFiltergraph dsFiltergraph, OutputStream output, int streamType) {
		super(streamType);
		this.output = output;
	}

	/**
	 * Errors while closing are ignored.
	 */
	public final void close() {
		try {
			output.close();
		} catch (Exception e) {}
	}

	public final void sampleReceived(SampleBuffer sample) {
		try {
			// Exceptions other than IOException are swallowed without logging.
			if (sample.getMediaType().getMajorType() != 2) return;
			// Each sample is flushed at once, and write errors are logged.
			output.write(sample.getSample(), 0, sample.getSampleLength());
			output.flush();
		} catch (IOException e) {
			DSJUtils.logln("StreamSink - write failed: "+e);
		} catch (Exception e) {
		}
	}

}
