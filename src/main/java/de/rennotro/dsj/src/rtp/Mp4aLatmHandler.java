/*
 * Turns AAC audio in LATM framing into what the RTP channel and the media type need.
 * setSDPCodecInfo reads the SDP parameters and passes the hex config to parseStreamMuxConfig,
 * which sets the sample rate and the format block on the shared media type. handlePacket forwards
 * received payloads, and handleSample builds outgoing LATM payloads with a length prefix.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Handler for AAC in MP4 / LATM encapsulation.
 */
final class Mp4aLatmHandler extends RTPHandler {

	/**
	 * Indexed by the 4-bit sampling-frequency index read from the config; indices 13 to 15 give 0.
	 */
	private final int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
							22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
	private boolean debugEnabled = DSEnvironment.getDebugLevel() >= 4;
	private int crcPresent, bitRate;
	
	Mp4aLatmHandler(DSMediaType stream, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = stream;
		// The only assignment of ready in this class: the media type must already carry a nonzero
		// sample rate, channel count and bit rate.
		ready = (this.mediaType.getSampleRate() != 0 && this.mediaType.getNumChannels() != 0 && this.mediaType.getBitRate() != 0);
	}
	
	/**
	 * Extract CP and stream mux configuration info from sdp line.
	 */
	public final void setSDPCodecInfo(String params) {
		int crcLayerProfile = parseIntParam(params, "profile-level-id");
		int objectType = parseIntParam(params, "object");
		crcPresent = parseIntParam(params, "cpresent");
		bitRate = parseIntParam(params, "bitrate");
		if(bitRate > 0) this.mediaType.setBitRate(bitRate);
		String streamMuxConfig = params.substring(params.indexOf("config=") + 7);
		parseStreamMuxConfig(streamMuxConfig);
	}

	final void parseStreamMuxConfig(String streamMuxConfig) {
		byte[] streamConfig = hexToBytes(streamMuxConfig);
		// Two bytes of mux fields plus at least two more bytes to realign are required.
		if(streamConfig == null || streamConfig.length < 4) {
			DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux config");
			return;
		}
		byte useSameStreamMux = (byte)((streamConfig[0] & 0x80) >> 7);
		if(useSameStreamMux != 0) DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux version");
		boolean commonFraming = ((streamConfig[0] & 0x40) >> 6 == 1);
		int numAACFrames =  (streamConfig[0] & 0x3F);
		int numPrgs = (streamConfig[1] & 0xF0) >> 4;
		int numLayers = (streamConfig[1] & 0xE) >> 1;
		byte lastBit = (byte)(streamConfig[1] & 0x01);
		int pos = 0;
		int posByte = 2;
		// The bytes after the first two are shifted right by one bit, carrying each previous
		// byte's low bit into the top bit, so the field starting at bit 15 becomes byte-aligned;
		// for example 0x21 then 0x30 gives tmp[0] = 0x80 | 0x18 = 0x98.
		byte[] tmp = new byte[streamConfig.length - 2];
		do{
			tmp[pos++] = (byte)((lastBit << 7) | ((streamConfig[posByte] & 0xFE) >> 1));
			lastBit = (byte)(streamConfig[posByte++] & 0x01);
		}while(posByte < streamConfig.length);

		// The rate index spans the low three bits of tmp[0] and the top bit of tmp[1]: 0x11 and
		// 0x90 give (1 << 1) | 1 = 3, which selects 48000.
		int sampleRateIndex = tmp[0] & 0x07;
		sampleRateIndex <<= 1;
		sampleRateIndex |= (tmp[1] & 0xFF) >> 7;
	

		if(mediaType.getSampleRate() == 0) mediaType.setSampleRate(sampleRates[sampleRateIndex]);
		else if(mediaType.getSampleRate() != sampleRates[sampleRateIndex]) DSJUtils.logln(1, "MP4A-LATM: warning, sdp / streamMuxConfig samplerate mismatch");
		this.mediaType.setFormatBlock(tmp);

		if(debugEnabled) {
			DSJUtils.logln("MPEG4-LATM: ");
			DSJUtils.logln(streamMuxConfig);
			DSJUtils.dump(streamConfig);
			DSJUtils.dump(tmp);
			DSJUtils.logln(" commonFraming: " + commonFraming);
			DSJUtils.logln(" numAACFrames: " + numAACFrames);
			DSJUtils.logln(" numPrgs: " + numPrgs);
			DSJUtils.logln(" numLayers: " + numLayers);
			DSJUtils.logln(" lastBit: " + lastBit);
		}
		
		
	}
	
	public final String getMIMEType() {
		return "audio/MP4A-LATM";
	}
	
	public final boolean prescan(byte[] rtpPayload, int sampleType) { 
		if(ready) return true;
		return ready;
	}
	
	public final boolean handlePacket(byte[] rtpData, int dataStart, int length, int seqNr, int timeStamp, int sampleType) {
		try{
			// Skips the byte at dataStart plus one more per leading 0xFF byte counted from index
			// 0, forwards only when more than 128 bytes remain past that point, swallows
			// exceptions and always reports success.
			int pos = dataStart;
			pos++;
			int i = 0;
			while((rtpData[i++] & 0xFF) == 0xFF) pos++;
				if(length - pos > 128) {
					channel.sendPacket(rtpData, pos, length, timeStamp, seqNr, sampleType);
				}
		}catch(Exception e) {
		}
		return true;
	}

	/**
	 * Each handleSample call returns this same outer array with its element replaced.
	 */
	private byte[][] outputSamples = new byte[1][];
	private int headerLength = 9;
	
	public final byte[][] handleSample(SampleBuffer incoming, int headerSpace) {
		
		headerLength = parser.parseInt(3, incoming.getSample(), 0, 10, 5220);
		// A parsed length outside 0 to 16 is treated as 0, so the whole sample becomes payload.
		if(headerLength < 0 || headerLength > 16) headerLength = 0;
		// One 0xFF byte per full 255 payload bytes, then one byte with the remainder; the
		// first headerSpace bytes stay free.
		int payloadLength = incoming.getSampleLength() - headerLength;
		// 600 payload bytes give size 3, written as 0xFF, 0xFF, then 600 % 255 = 90; 200 bytes
		// give the single byte 200.
		int size = payloadLength / 255 + 1;
		outputSamples[0] = new byte[payloadLength + size + headerSpace];
		System.arraycopy(incoming.getSample(), headerLength, outputSamples[0], size + headerSpace, payloadLength);
		if(size == 1) {
			outputSamples[0][headerSpace] = (byte)payloadLength;
		}else {
			for(int j = 0; j < size - 1; j++) outputSamples[0][headerSpace + j] = (byte)0xFF;
			outputSamples[0][headerSpace + size - 1] = (byte)(payloadLength % 255);
		}
		return outputSamples;
	}
	
}
