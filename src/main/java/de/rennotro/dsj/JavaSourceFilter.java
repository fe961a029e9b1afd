package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

/**
 * A video (0) or audio (1) source filter fed from Java through a direct buffer shared with the graph.
 */
public class JavaSourceFilter extends DSFilter {
	private int width, height, bits;
	private ByteBuffer buffer;

	JavaSourceFilter(long graph, int kind, long pointer) {
		super(kind == 0 ? "dsj_JavaSourceFilter" : "dsj_JavaAudioSource", null, graph);
		filterPointer = pointer;
		// one listed from the graph writes to the buffer of the one the graph inserted
		DSFiltergraph g = DSEnvironment.getGraph(graph);
		// The copy shares the same ByteBuffer object, so its setJavaImage and setJavaAudio write
		// into the memory the graph reads.
		JavaSourceFilter s = g instanceof DSGraph ? ((DSGraph)g).getJavaSource(kind) : null;
		if(s == null) return;
		width = s.width;
		height = s.height;
		bits = s.bits;
		buffer = s.buffer;
	}

	/** Format codes with bit 8 set are 32 bit, the others 24 bit. */
	final void configureVideo(int width, int height, float fps, int format) {
		this.width = width;
		this.height = height;
		bits = (format & 256) != 0 ? 32 : 24;
		// Example: format 256 at 640 x 480 gives 4 bytes per pixel, a buffer of 1228800 bytes.
		buffer = ByteBuffer.allocateDirect(width * height * bits / 8);
	}

	final void configureAudio(int bufferSize, int bits, int channels, float sampleRate) {
		// Only bufferSize is used; bits, channels and sampleRate are not kept.
		buffer = ByteBuffer.allocateDirect(bufferSize);
	}

	final ByteBuffer getByteBuffer() {
		return buffer;
	}

	final void setNativePointer(long pointer) {
		filterPointer = pointer;
	}

	final void release() {
		// Once the buffer is dropped, setJavaImage and setJavaAudio return without doing anything.
		buffer = null;
	}

	/**
	 * Writes the image, scaled to the filter's size, into the buffer; <code>null</code> blanks it.
	 */
	public void setJavaImage(BufferedImage image) {
		if(buffer == null) return;
		buffer.clear();
		if(image == null) {
			// A null image zeroes the whole capacity.
			buffer.put(new byte[buffer.capacity()]);
			return;
		}
		// The frame type follows bits, so the raster holds exactly width * height * bits / 8
		// bytes, the buffer's capacity.
		BufferedImage frame = new BufferedImage(width, height, bits == 32 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
		frame.getGraphics().drawImage(image, 0, 0, width, height, null);
		buffer.put(((DataBufferByte)frame.getRaster().getDataBuffer()).getData());
	}

	/**
	 * Writes audio bytes into the buffer, up to its capacity.
	 */
	public void setJavaAudio(byte[] data) {
		if(buffer == null || data == null) return;
		buffer.clear();
		// Longer data is cut at the capacity; shorter data leaves the bytes after it as they were.
		buffer.put(data, 0, Math.min(data.length, buffer.capacity()));
	}
}
