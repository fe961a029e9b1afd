package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Base class for media type specific dissectors.
 *
 */
class SinkBase {
	JSink sink;
	DSMediaType mediaType;
	
	/**
	 * Always returns an MpegAudioFramer, whatever the subtype.
	 */
	static SinkBase create(int subtype, DSMediaType type, JSink sink) {
		return new MpegAudioFramer(type, sink);
	}
	
	/**
	 * Drops the buffer unless a subclass overrides it.
	 */
	void write(SampleBuffer sb) {
		return;
	}
}
