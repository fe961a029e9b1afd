/*
 * Turns MP4A-LATM RTP streams into packets for the channel. setSDPCodecInfo stores the SDP bit
 * rate and the config string's sample rate and format block in the shared media type. handlePacket
 * forwards payloads. ready comes only from the constructor.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

public class MP4A_RTPHandler extends RTPHandler {
	private int packetCount;
	private final int[] sampleRateTable = new int[] {						
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};			
		
	MP4A_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel   	   = channel;
		this.mediaType	   = mediaType;
		this.ready         = this.mediaType.getSampleRate() != 0 && this.mediaType.getNumChannels() != 0 && this.mediaType.getBitRate() != 0;
	}
	
	public void setSDPCodecInfo(String s) {
		parseIntParam(s, "profile-level-id");
		parseIntParam(s, "object");
		clockRate  = parseIntParam(s, "cpresent");
		frameCount = parseIntParam(s, "bitrate"); 
		if(frameCount > 0) mediaType.setBitRate(frameCount);
		
		// The config runs to the end of the string and needs at least four bytes for the steps
		// below.
		String streamMuxStr = s.substring(s.indexOf("config=") + 7);
		byte[] streamMuxBytes = hexToBytes(streamMuxStr);
		int readVersion = (streamMuxBytes[0] & 0x80) >> 7;
		if(readVersion != 0) DSJUtils.logln(-1, "MP4A-LATM: invalid stream mux version");

		// Output byte k is the low bit of input byte k+1 followed by the top seven bits of byte
		// k+2, so the result starts 15 bits in. For example, 40 00 24 20 gives 12 10.
		byte leftoverbyte = (byte)(streamMuxBytes[1] & 0x01);
		byte[] truncStreamMuxBytes = new byte[streamMuxBytes.length - 2];
		int truncPos = 0, i = 2;
		do {			
			truncStreamMuxBytes[truncPos++] = (byte)((leftoverbyte << 7) | ((streamMuxBytes[i] & 0x00fe) >> 1));
			leftoverbyte = (byte)(streamMuxBytes[i++] & 0x01);
		} while(i < streamMuxBytes.length);
		
		// For 12 10 the index is (2<<1)|0 = 4, which gives 44100. Indexes 13 to 15 give 0.
		int sampleRateIndex = ((truncStreamMuxBytes[0] & 0x007) << 1) | ((truncStreamMuxBytes[1] & 0xff) >> 7);
		if(mediaType.getSampleRate() == 0) {
			mediaType.setSampleRate(sampleRateTable[sampleRateIndex]);
		} else if(mediaType.getSampleRate() != sampleRateTable[sampleRateIndex]) {
			DSJUtils.logln(1, "MP4A-LATM: warning, sdp / streamMuxConfig samplerate mismatch");
		}
		
		mediaType.setFormatBlock(truncStreamMuxBytes);
	}
	
	public String getMIMEType() {
		return "audio/MP4A-LATM";
	}

	public boolean prescan(byte[] buffer, int tcpBufferOffset) {		
		if(ready) return true;
		return ready;
	}	
	
	public boolean handlePacket(byte[] payloadBuffer, int payloadOffset, int packetSize, int sequenceNumber, int timeStamp, int flags) {
		try {
			if(packetCount < 50) packetCount++;
			// counts the 0xFF length bytes from the start of the buffer
			int skipped = 0, pos = 0;
			while((payloadBuffer[pos++] & 0x0ff) == 0x0ff) skipped++;
			// Forwards the payload only when this byte is non-zero and more than 128 bytes remain.
			// Any exception drops the packet.
			if(payloadBuffer[payloadOffset + skipped + 1] != 0) {
				if(packetSize - (payloadOffset + skipped + 1) > 128) 
				channel.sendPacket(payloadBuffer, payloadOffset + skipped + 1, packetSize, timeStamp, sequenceNumber, flags);
			}
		} catch(Exception e) {
		}
		return true;
	}
}
