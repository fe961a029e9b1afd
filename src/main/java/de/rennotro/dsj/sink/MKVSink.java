/*
 * Writes a Matroska stream for the given tracks straight to an OutputStream, never seeking back.
 * The constructor writes the EBML header, a segment start of unknown size, the info element and
 * every track entry; each later sampleReceived appends one SimpleBlock, and opens a new cluster of
 * unknown size when time runs backward or too far past the cluster start. clusterTime and closed
 * are the shared state, and sampleReceived and close are synchronized so closing never cuts a
 * block in half. Every element comes from the size, id, element, uint and concat helpers, which
 * give each element an eight-byte size and each unsigned value eight bytes.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes the samples of up to two streams (video, audio) as a Matroska file to the stream,
 * segment and clusters of unknown size, one SimpleBlock per sample.
 */
final class MKVSink extends JSink {
	private OutputStream os;
	private DSMediaType[] types;
	/**
	 * -1 means no cluster is open yet, so the first sample always starts one.
	 */
	private int clusterTime = -1;
	private boolean closed;

	MKVSink(DSFiltergraph fg, OutputStream os, DSMediaType[] types, int flags) throws Exception {
		super(13);
		this.os = os;
		this.types = types;
		ByteArrayOutputStream tracks = new ByteArrayOutputStream();
		// Track entries are built before anything is written, so a failing type throws before the
		// stream gets a byte; a null entry leaves its number unused, e.g. {null, audio} makes the
		// audio track number 2.
		for (int i = 0; i < types.length; i++) if (types[i] != null) tracks.write(track(i + 1, types[i]));
		os.write(element(0x1A45DFA3, concat(new byte[][] {element(0x4282, "matroska".getBytes()), uint(0x4287, 2), uint(0x4285, 2)})));
		// Segment start: the 0x01 byte and seven 0xFF bytes form the reserved unknown size, so no
		// length has to be patched in later.
		os.write(new byte[] {0x18, 0x53, (byte)0x80, 0x67, 0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
		os.write(element(0x1549A966, concat(new byte[][] {uint(0x2AD7B1, 1000000), element(0x4D80, "dsj".getBytes()), element(0x5741, "dsj".getBytes())})));
		os.write(element(0x1654AE6B, tracks.toByteArray()));
		if (fg != null) fg.addPropertyChangeListener(new MKVSinkCloseListener(this));
	}

	private static byte[] track(int nr, DSMediaType mt) throws Exception {
		boolean video = mt.getMajorType() == 0;
		String codec;
		switch (mt.getSubType()) {
			case -1926401589: case 875967048: case 875967080: case 828601953: case 826496577: codec = "V_MPEG4/ISO/AVC"; break;
			case 130: codec = "V_MPEG4/ISO/ASP"; break;
			case 60: codec = "V_MPEG2"; break;
			case 85: codec = "A_MPEG/L3"; break;
			case 62: case 80: codec = "A_MPEG/L2"; break;
			case 8192: codec = "A_AC3"; break;
			case 100: codec = "A_PCM/INT/LIT"; break;
			default: codec = video ? "V_MPEG4/ISO/AVC" : "A_AAC";
		}
		byte[] detail = video
			? element(0xE0, concat(new byte[][] {uint(0xB0, mt.getWidth()), uint(0xBA, mt.getHeight())}))
			: element(0xE1, concat(new byte[][] {element(0xB5, java.nio.ByteBuffer.allocate(8).putDouble(mt.getSampleRate()).array()), uint(0x9F, mt.getNumChannels())}));
		byte[] priv = mt.getFormatBlock();
		// For AVC the private data is the decoder configuration rather than the whole format
		// block; avcConfig may return null, which leaves the track without private data.
		if (codec.equals("V_MPEG4/ISO/AVC") && priv != null) priv = avcConfig(priv);
		boolean withPrivate = (codec.equals("A_AAC") || codec.equals("V_MPEG4/ISO/AVC")) && priv != null && priv.length > 0;
		return element(0xAE, concat(new byte[][] {uint(0xD7, nr), uint(0x73C5, nr), uint(0x83, video ? 1 : 2),
			element(0x86, codec.getBytes()), withPrivate ? element(0x63A2, priv) : new byte[0], detail}));
	}

	// the H.264 decoder configuration: behind an "avcC" name, or behind the 16 byte header as
	// RTMPSource puts it there, without the PPS count
	private static byte[] avcConfig(byte[] fb) {
		int at = DSJUtils.findFCC_BE(fb, "avcC");
		if (at >= 0) return Arrays.copyOfRange(fb, at + 4, fb.length);
		if (fb.length < 24 || fb[16] != 1) return null;
		int sps = ((fb[22] & 0xFF) << 8) | (fb[23] & 0xFF);
		return concat(new byte[][] {Arrays.copyOfRange(fb, 16, 24 + sps), {1}, Arrays.copyOfRange(fb, 24 + sps, fb.length)});
	}

	public synchronized void sampleReceived(SampleBuffer sb) {
		if (closed || sb == null || sb.getMediaType() == null) return;
		try {
			int nr = 1;
			// The track number is index+1 of the last type whose major type matches the sample's;
			// with no match it stays 1.
			for (int i = 0; i < types.length; i++) if (types[i] != null && types[i].getMajorType() == sb.getMediaType().getMajorType()) nr = i + 1;
			int t = Math.max(0, sb.getSampleTime());
			// A new cluster starts when the time goes back or lies more than 30000 past the
			// cluster start, which keeps the relative time within the block's signed 16 bits; e.g.
			// a cluster at 1000 and a sample at 31500 give 30500, so a cluster opens at 31500 and
			// rel is 0.
			if (clusterTime < 0 || t < clusterTime || t - clusterTime > 30000) {
				clusterTime = t;
				os.write(new byte[] {0x1F, 0x43, (byte)0xB6, 0x75, 0x01, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
				os.write(uint(0xE7, t));
			}
			int rel = t - clusterTime;
			// Samples of track 2 are always marked as key frames, others only with bit 0 of the
			// sample flags.
			boolean key = nr == 2 || (sb.getSampleFlags() & 1) != 0;
			// Block header: the track number as a one-byte size-coded value (0x80|nr, so it fits
			// up to 127), the relative time big-endian, then the flags byte; e.g. rel 19000 gives
			// 0x4A 0x38.
			byte[] head = {(byte)(0x80 | nr), (byte)(rel >> 8), (byte)rel, (byte)(key ? 0x80 : 0)};
			os.write(size(0xA3, head.length + sb.getSampleLength()));
			os.write(head);
			os.write(sb.getSample(), 0, sb.getSampleLength());
		} catch (Exception e) {
			DSJUtils.logln(2, "MKVSink: " + e.toString());
		}
	}

	public synchronized void close() {
		if (closed) return;
		// Set before closing, so later samples return at once even when os.close fails.
		closed = true;
		try { os.close(); } catch (Exception e) {}
	}

	// EBML id and 8 byte size
	private static byte[] size(int id, long len) {
		byte[] idb = id(id);
		byte[] b = new byte[idb.length + 8];
		System.arraycopy(idb, 0, b, 0, idb.length);
		b[idb.length] = 0x01;
		// The first size byte 0x01 marks an eight-byte size, and the next seven bytes take len
		// from high to low, so lengths up to 2^56-1 fit.
		for (int i = 1; i < 8; i++) b[idb.length + i] = (byte)(len >> (8 * (7 - i)));
		return b;
	}

	private static byte[] id(int id) {
		// Leading zero bytes are dropped: 0x4282 gives two bytes, 0x1A45DFA3 four, 0xE7 one.
		int n = (id & 0xFF000000) != 0 ? 4 : (id & 0xFF0000) != 0 ? 3 : (id & 0xFF00) != 0 ? 2 : 1;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte)(id >> (8 * (n - 1 - i)));
		return b;
	}

	private static byte[] element(int id, byte[] payload) {
		return concat(new byte[][] {size(id, payload.length), payload});
	}

	private static byte[] uint(int id, long v) {
		// Always eight value bytes, big-endian; e.g. track number 1 becomes seven zeros and a 1.
		return element(id, java.nio.ByteBuffer.allocate(8).putLong(v).array());
	}

	private static byte[] concat(byte[][] parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) bos.write(parts[i], 0, parts[i].length);
		return bos.toByteArray();
	}
}
