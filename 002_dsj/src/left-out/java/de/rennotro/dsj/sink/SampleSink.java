/*
 * Base sink type: create always returns a MediaSampleSink for the given media type and sink,
 * ignoring the type argument.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/** 
 * Superclass for sinks.
 */

class SampleSink {
	DSMediaType mediaType;
	JSink sink;
	
	static SampleSink create(int type, DSMediaType mediaType, JSink sink) {
		return new MediaSampleSink(mediaType, sink);
	}
	
	void onBuffer(SampleBuffer buffer) {
		
	}
}
