/*
 * Rebuilds JPEG frames from RFC 2435 packets. checkForHeader reads the payload header as the scan
 * position reaches it and stores type, Q, size, restart interval and quantization tables.
 * handlePacket then wraps the packet's scan data in SOI, DQT, DRI, SOF0, SOS and EOI markers and
 * hands it to the channel. q stays -1 until a header is read, and handlePacket refuses packets
 * until then.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;

/**
 * RTP handler for JPEG payload (RFC 2435): strips the JPEG headers of each packet and
 * puts the frame headers (DQT, SOF0, DRI, SOS) in front of the scan data.
 * No DHT is written, MJPEG decoders use the standard tables.
 */
final class JPEG_RTPHandler extends RTPHandler {

	private static final int[] LUMA = {16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40,
		26, 24, 22, 22, 24, 49, 35, 37, 29, 40, 58, 51, 61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68,
		87, 69, 55, 56, 80, 109, 81, 87, 95, 98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99};
	private static final int[] CHROMA = {17, 18, 18, 24, 21, 24, 47, 26, 26, 47, 99, 66, 56, 66, 99, 99};

	private int type, q = -1, restartInterval;
	private byte[] tables = new byte[128];
	private byte[] out = new byte[65536];

	JPEG_RTPHandler(DSMediaType mt, RTPChannel ch) {
		super(mt, ch);
		headerSkip = 8;
		packetSize = -1;
	}

	public String getMIMEType() {
		return "video/JPEG";
	}

	public void newPacket(int l) {
		packetSize = l;
		headerSkip = 8;
	}

	public int checkForHeader(byte[] b, int pos) {
		// Acts only when pos reaches the last byte of the current header window, packetSize plus
		// headerSkip; a packetSize of -1 means this packet's header is already done.
		if(packetSize < 0 || pos != packetSize + headerSkip - 1) return pos;
		int p = packetSize;
		int fragOffset = ((b[p+1] & 0xff) << 16) | ((b[p+2] & 0xff) << 8) | (b[p+3] & 0xff);
		if(headerSkip == 8) {
			type = b[p+4] & 0xff;
			q = b[p+5] & 0xff;
			// Width and height come in units of 8 pixels, e.g. 80 gives 640.
			mediaType.setWidth((b[p+6] & 0xff) << 3);
			mediaType.setHeight((b[p+7] & 0xff) << 3);
			if(type >= 64) headerSkip += 4;
			if(fragOffset == 0 && q >= 128) headerSkip += 4;
			// A larger window means more header to wait for; e.g. type 65 with Q 255 on the first
			// fragment grows it from 8 to 16.
			if(headerSkip > 8) return pos;
		} else if(fragOffset == 0 && q >= 128 && headerSkip == (type >= 64 ? 16 : 12)) {
			if(type >= 64) restartInterval = ((b[p+8] & 0xff) << 8) | (b[p+9] & 0xff);
			// The table length sits in the last two bytes of the quantization header; with 128 the
			// window grows again so the tables are read before the scan.
			int len = ((b[p+headerSkip-2] & 0xff) << 8) | (b[p+headerSkip-1] & 0xff);
			if(len > 0) {
				headerSkip += len;
				return pos;
			}
		} else {
			if(type >= 64) restartInterval = ((b[p+8] & 0xff) << 8) | (b[p+9] & 0xff);
			if(fragOffset == 0 && q >= 128)
				System.arraycopy(b, p + (type >= 64 ? 16 : 12), tables, 0, Math.min(128, headerSkip - (type >= 64 ? 16 : 12)));
		}
		packetSize = -1;
		return p - 1;
	}

	public boolean prescan(byte[] b, int offset) {
		// Ready once a header has given a size.
		ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
		return ready;
	}

	public boolean handlePacket(byte[] data, int offset, int end, int seqNr, int timeStamp, int flags) {
		if(q < 0) return false;
		// A Q below 128 means computed tables, rebuilt for each packet from that quality.
		if(q < 128) makeTables(q);
		int len = end - offset;
		// The 700 extra bytes leave room for the added markers, which take at most 181 bytes.
		if(out.length < len + 700) out = new byte[len + 700];
		int p = 0;
		out[p++] = (byte)0xff; out[p++] = (byte)0xd8;
		for(int t = 0; t < 2; t++) {
			// Each DQT segment has length 67: two length bytes, the table id t and 64 values.
			out[p++] = (byte)0xff; out[p++] = (byte)0xdb; out[p++] = 0; out[p++] = 67; out[p++] = (byte)t;
			System.arraycopy(tables, t << 6, out, p, 64);
			p += 64;
		}
		if(restartInterval > 0) {
			out[p++] = (byte)0xff; out[p++] = (byte)0xdd; out[p++] = 0; out[p++] = 4;
			out[p++] = (byte)(restartInterval >> 8); out[p++] = (byte)restartInterval;
		}
		int w = mediaType.getWidth(), h = mediaType.getHeight();
		// Three components at 8 bits; a type whose low six bits are 0 gives luma sampling 0x21,
		// any other type 0x22.
		byte[] sof = {(byte)0xff, (byte)0xc0, 0, 17, 8, (byte)(h >> 8), (byte)h, (byte)(w >> 8), (byte)w, 3,
			1, (byte)((type & 63) == 0 ? 0x21 : 0x22), 0, 2, 0x11, 1, 3, 0x11, 1,
			(byte)0xff, (byte)0xda, 0, 12, 3, 1, 0, 2, 0x11, 3, 0x11, 0, 63, 0};
		System.arraycopy(sof, 0, out, p, sof.length);
		p += sof.length;
		System.arraycopy(data, offset, out, p, len);
		p += len;
		out[p++] = (byte)0xff; out[p++] = (byte)0xd9;
		channel.sendPacket(out, 0, p, timeStamp, seqNr, flags | 1);
		return true;
	}

	private void makeTables(int quality) {
		int factor = quality < 1 ? 1 : quality > 99 ? 99 : quality;
		// E.g. quality 25 gives scale 200, so luma[0] 16 becomes 32; 75 gives scale 50 and 8; 50
		// keeps the base values.
		int scale = factor < 50 ? 5000 / factor : 200 - factor * 2;
		for(int i = 0; i < 64; i++) {
			tables[i] = (byte)Math.min(255, Math.max(1, (LUMA[i] * scale + 50) / 100));
			tables[64 + i] = (byte)Math.min(255, Math.max(1, ((i < 16 ? CHROMA[i] : 99) * scale + 50) / 100));
		}
	}
}
