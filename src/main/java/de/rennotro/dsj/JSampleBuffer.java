package de.rennotro.dsj;

/**
 * A sample built in Java, handed to a CompressedJavaSource or a sink.
 */
public class JSampleBuffer extends SampleBuffer {

	/**
	 * Copies data from start up to end. A negative start gives an empty sample (end of stream markers).
	 */
	public JSampleBuffer(byte[] data, int start, int end, int time, int sequenceNumber, int delta, int flags) {
		// A negative start gives a zero length sample and data is never read, so it may be null
		// then; an end below a non-negative start throws.
		sample = new byte[start < 0 ? 0 : end - start];
		if(start >= 0) System.arraycopy(data, start, sample, 0, sample.length);
		srcTime = time;
		this.sequenceNumber = sequenceNumber;
		this.delta = delta;
		sampleFlags = flags;
	}

	public JSampleBuffer(DSMediaType type, byte[] data) {
		// data must not be null here, since its length sets the end.
		this(data, 0, data.length, 0, 0, 0, 0);
		mediaType = type;
	}

	public JSampleBuffer(DSMediaType type, byte[] data, int length, int time, int sequenceNumber, int delta, int flags) {
		this(data, 0, length, time, sequenceNumber, delta, flags);
		mediaType = type;
	}

	public JSampleBuffer(DSMediaType type, byte[] data, int start, int end, int time, int sequenceNumber, int delta, int flags) {
		this(data, start, end, time, sequenceNumber, delta, flags);
		mediaType = type;
	}

	/** The codec private data goes in front of the sample data. */
	public JSampleBuffer(DSMediaType type, byte[] codecPrivate, byte[] data, int start, int end, int time, int sequenceNumber, int delta, int flags) {
		this(type, data, start, end, time, sequenceNumber, delta, flags);
		if(codecPrivate == null) return;
		// The codec private bytes come first. Example: 10 private and 100 sample bytes give 110
		// bytes, the sample starting at offset 10.
		byte[] b = new byte[codecPrivate.length + sample.length];
		System.arraycopy(codecPrivate, 0, b, 0, codecPrivate.length);
		System.arraycopy(sample, 0, b, codecPrivate.length, sample.length);
		sample = b;
	}

	public void setMediaType(DSMediaType type) { mediaType = type; }

	public void setSampleFlags(int flags) { sampleFlags = flags; }

	public void setSampleTime(int time) { srcTime = time; }

	public JSampleBuffer copy() {
		// The bytes go into a new array through the constructor; mediaType and userData are
		// assigned as they are.
		JSampleBuffer s = new JSampleBuffer(sample, 0, getSampleLength(), srcTime, sequenceNumber, delta, sampleFlags);
		s.mediaType = mediaType;
		s.userData = userData;
		return s;
	}
}
