package de.rennotro.dsj.src.rtmp;

import java.io.ByteArrayOutputStream;

/**
 * An RTMP message of AMF values: chunk stream (channel), message stream id, message type, body.
 */
public class RTMPMessage {
	private int channel = 3, streamId, type;
	private AMFType[] body;

	public RTMPMessage(int type, AMFType[] body) {
		this.type = type;
		this.body = body;
	}

	public RTMPMessage(int channel, int streamId, int type, AMFType[] body) {
		this(type, body);
		this.channel = channel;
		this.streamId = streamId;
	}

	/**
	 * The message as chunks: a 12 byte header, the body split at chunkSize with 1 byte headers.
	 */
	public byte[] toChunks(int chunkSize) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for(int i = 0; i < body.length; i++) {
			byte[] enc = body[i].encode();
			bos.write(enc, 0, enc.length);
		}
		byte[] data = bos.toByteArray();
		bos.reset();
		// The header length covers the whole body, not one chunk.
		byte[] header = AMF.createAMFHeader(12, channel, null, data.length, type, streamId, null);
		bos.write(header, 0, header.length);
		// chunkSize must be positive, or pos never advances. An empty body yields only the header.
		for(int pos = 0; pos < data.length; pos += chunkSize) {
			// Continuation chunks use the 1 byte header with both format bits set. Only the low 6
			// bits of channel fit.
			if(pos > 0) bos.write(0xC0 | (channel & 0x3F));
			bos.write(data, pos, Math.min(chunkSize, data.length - pos));
		}
		return bos.toByteArray();
	}
}
