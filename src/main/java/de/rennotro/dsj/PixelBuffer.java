/*
 * Copies one video frame at a time from a byte source into a pixel array. For 24 and 32 bits that
 * array is the image's own raster, so the image shows each copied frame. Each constructor fixes
 * the source: a direct buffer it allocates (mode 0) or a read-only file mapping (mode 1). update
 * copies the source, reversing row order when rowReversed is set, skipping row padding in direct
 * mode, swapping pixels within rows in mapped mode and reordering 32-bit bytes; setFlip changes
 * those modes and release frees the source.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An extended BufferedImage that copies frame data from an NIO direct or memory-mapped buffer
 * into its pixel array.
 */
final class PixelBuffer extends BufferedImage {
	private RandomAccessFile file;
	private FileChannel channel;
	private ByteBuffer buffer;
	private MappedByteBuffer mappedBuffer;
	
	private byte[] pixels, swapBuffer = new byte[4];
	/**
	 * frameOffset holds the extra padding bytes per source row in direct mode; -1 means it has not
	 * been measured yet.
	 */
	private int sourceMode, bitDepth, totalSize, stride, bytesPerPixel, height, frameOffset = -1;
	private WritableRaster raster;
	private boolean rowReversed, swapHalves;
	
	PixelBuffer(int width, int height, int bitDepth) {
		super(width, height, ((bitDepth > 24) ? (BufferedImage.TYPE_4BYTE_ABGR) : (BufferedImage.TYPE_3BYTE_BGR)));
		buffer = ByteBuffer.allocateDirect(width*height*bitDepth/8);
		stride = width*bitDepth/8;
		this.height = height;
		this.bitDepth = bitDepth;
		bytesPerPixel = (bitDepth/8);
		totalSize = width*height*bytesPerPixel;
		// Rows are read in reverse order by default for 24 bits and above; setFlip can change
		// this.
		rowReversed = this.bitDepth >= 24;
		// Below 24 bits pixels is a separate array that is not part of the image and is reached
		// through getPixelBytes.
		if (this.bitDepth>=24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[totalSize];	
		}
		sourceMode = 0;
	}
	
	PixelBuffer(DSFiltergraph fg, RandomAccessFile file, int width, int height, int bitDepth) throws Exception {
		super((int)fg.getMediaDimension().getWidth(), height, ((bitDepth > 24) ? (BufferedImage.TYPE_4BYTE_ABGR) : (BufferedImage.TYPE_3BYTE_BGR)));
		// The image width always comes from the media dimension; the width used for stride and
		// mapping follows it only when this output flag is set.
		if ((fg.getOutFlags() & 0x00040000) != 0)
			width = (int)fg.getMediaDimension().getWidth();
		this.file = file;
		channel = this.file.getChannel();
		int add = 1;
		if (fg.type == DSFiltergraph.CAPTURE && width < 1024) add = 9;
		// Maps one frame's bytes from file offset 0, multiplied by add for capture graphs narrower
		// than 1024 pixels.
		mappedBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, width*height*bitDepth/8*add);
		stride = width*bitDepth/8;
		this.height = height;
		this.bitDepth = bitDepth;
		bytesPerPixel = (bitDepth/8);
		totalSize = width*height*bytesPerPixel;
		rowReversed = this.bitDepth >= 24;
		if (this.bitDepth>=24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[totalSize];	
		}
		sourceMode = 1;
	}
	
	PixelBuffer(MappedByteBuffer buffer, int width, int height, int bitDepth) throws Exception {
		super(width, height, ((bitDepth > 24) ? (BufferedImage.TYPE_4BYTE_ABGR) : (BufferedImage.TYPE_3BYTE_BGR)));
		this.mappedBuffer = buffer;
		stride = width*bitDepth/8;
		this.height = height;
		this.bitDepth = bitDepth;
		bytesPerPixel = (bitDepth/8);
		totalSize = width*height*bytesPerPixel;
		rowReversed = this.bitDepth >= 24;
		if (this.bitDepth>=24) {
			raster = getWritableTile(width, height);
			pixels = ((DataBufferByte)raster.getDataBuffer()).getData();
		} else {
			pixels = new byte[totalSize];	
		}
		sourceMode = 1;
	}
	
	final MappedByteBuffer getMapping() {
		return mappedBuffer;
	}
	
	final byte[] getPixelBytes() {
		return pixels;
	}
	
	public final int refresh() {
		// Passing -1 copies a frame without measuring row padding.
		return update(-1);
	}
	
	public final int update(int pos) {
		if (sourceMode == 0) { // direct buffer
			// Padding is measured once, from the first byte count that differs from totalSize.
			// Example: 640x480 at 3 bytes with pos 933120 gives round(933120/1440) = 648 pixels
			// per row, minus 640, times 3 = 24 padding bytes.
			if (frameOffset == -1 && pos != -1 && pos != totalSize) {
				DSJUtils.logln(5, "NIOImage - size mismatch: "+pos+" - expected: "+totalSize);
				frameOffset = Math.round(((float)pos)/(height*(float)bytesPerPixel) )-(stride/bytesPerPixel);
				frameOffset *= bytesPerPixel;
			}

			// A zero or negative measurement leaves srcStride equal to stride; with 24 padding
			// bytes and stride 1920 it is 1944.
			int srcStride = (frameOffset > 0) ? stride+frameOffset : stride;
			try {
				if (!rowReversed && srcStride == stride) {
					buffer.position(0);
					if (bitDepth >= 24) {
						buffer.get(pixels);
					} else {
						buffer.get(pixels, 0, totalSize);
					}
				} else if (!rowReversed) {
					// Rows stop when the next padded row would run past the buffer limit, leaving
					// later rows unchanged.
					for (int y = 0; y < height && y*srcStride+stride <= buffer.limit(); y++) {
						buffer.position(y*srcStride);
						buffer.get(pixels, y*stride, stride);
					}
				} else {
					// Copies the last source row into the first pixel row and moves up: unpadded,
					// for height 3 and stride 12, source offsets 24, 12, 0 fill targets 0, 12, 24.
					int is = (height-1)*srcStride, s = 0;
					while (is >= 0) {
						try {
							buffer.position(is);
						} catch (IllegalArgumentException iae) {
							// A padded row beyond the buffer end is skipped.
							is -= srcStride;
							s += stride;
							continue;
						}
						try {
							// A bulk get with too few bytes left transfers nothing and throws, so
							// that row keeps its previous content.
							buffer.get(pixels, s, stride);
						} catch (BufferUnderflowException bue) {
						}
						is -= srcStride;
						s += stride;
					}
				}

				if (bitDepth == 32) {
					shiftPixelBytes();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (sourceMode == 1) { // memory-mapped file
			try {
				if (!rowReversed) {
					mappedBuffer.position(0);
					if (bitDepth >= 24) {
						mappedBuffer.get(pixels);
					} else {
						mappedBuffer.get(pixels, 0, totalSize);
					}
				} else {
					int is = totalSize-stride, s = 0;
					while (is >= 0) {
						mappedBuffer.position(is);
						mappedBuffer.get(pixels, s, stride);
						is -= stride;
						s += stride;
					}
				}
				if (swapHalves) swapHalfRows();
				if (bitDepth == 32) shiftPixelBytes();
			} catch (Exception e) { e.printStackTrace(); }
		}
		return 0;
	}

	/**
	 * Rotates each 4-byte pixel right by one byte and stores the inverted last byte first: (10,
	 * 20, 30, 0) becomes (255, 10, 20, 30), matching the A, B, G, R byte order of TYPE_4BYTE_ABGR.
	 */
	private void shiftPixelBytes() {
		byte swap;
		for (int i = 0; i < totalSize; i+=4) {
			swap = (byte)(255-pixels[i+3]);
			pixels[i+3] = pixels[i+2];
			pixels[i+2] = pixels[i+1];
			pixels[i+1] = pixels[i];
			pixels[i] = swap;
		}
	}

	private void swapHalfRows() {
		// Within each row, exchanges the pixel at byte i with the one at endIndex, which walks
		// inward from the last pixel as i walks outward; swapBuffer holds one pixel of up to 4
		// bytes.
		int endIndex, half = stride>>1;
		int xo = 0, x;
		for (int j = 0; j < height; ++j) {
			xo = j*stride;
			endIndex = stride - bytesPerPixel;
			for (int i = 0; i < half-bytesPerPixel; i+=bytesPerPixel) {
				x = endIndex;
				endIndex -= bytesPerPixel;
				System.arraycopy(pixels, xo+i, swapBuffer, 0, bytesPerPixel);
				System.arraycopy(pixels, xo+x, pixels, xo+i, bytesPerPixel);
				System.arraycopy(swapBuffer, 0, pixels, xo+x, bytesPerPixel);
			}
		}
		
	}

	final void setFlip(int flags) {
		// Bit 0 clear selects reversed rows and bit 1 set selects row swapping. Below 24 bits the
		// row sense is inverted, so flags 0 reverses rows for 32 bits but not for 16.
		rowReversed = ((flags&0x0001) == 0);
		swapHalves = ((flags&0x0002) != 0);
		if (bitDepth < 24) rowReversed = !rowReversed;
	}
	
	final void release() {
		// Direct mode leaves the buffer with limit 0, so no bytes remain to read. Mapped mode
		// closes the channel and the file, and ignores failures.
		if (sourceMode != 1) {
			buffer.clear();
			buffer.limit(0);
			System.gc();
		} else {
			try { channel.close(); } catch (Exception e) {}
			try { file.close(); } catch (Exception e) {}
		}
	}

	final ByteBuffer getNIOBuffer() {
		return buffer;
	}
}
