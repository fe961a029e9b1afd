/*
 * Turns MPEG-4 video RTP packets into packets for the channel. Width, height, frame time and
 * format block come from the VOL header, found either in the SDP config string or by prescan in
 * the stream. Once a config header is known, handlePacket sends it once on its own. After that it
 * prepends the header to each packet whose two bits after the start code are zero.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

public class MP4V_RTPHandler extends RTPHandler {
	private int timeIncrementResolution, headerSentCount = 0;
	private byte[] configBytes, configHeader;
	/**
	 * Staging buffer for a header plus a payload. It doubles on an index error in handlePacket.
	 */
	private byte[] outBuffer = new byte[32678];
	
	MP4V_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel 	   = channel;
		this.mediaType 	   = mediaType;
		this.ready     	   = this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0;	
		this.mediaType.setFormatType(0);
		this.parser = BitstreamParser.createForType(BitstreamParser.MPEG4);
	}
	
	public void setSDPCodecInfo(String s) {
		parseIntParam(s, "profile-level-id");
		String configStr = s.substring(s.indexOf("config=") + 7);
		// Each pair of hex digits becomes one byte, and a trailing odd digit is ignored.
		configBytes = new byte[configStr.length()/2];
		for(int i=0; i<configBytes.length; i++) configBytes[i] = (byte)Integer.parseInt(configStr.substring(i<<1, (i<<1)+2), 16);
	
		configHeader = parser.getHeader(BitstreamParser.MPEG4_VOL, configBytes);
		// Without a VOL header the method returns here, and width, height and ready stay as they
		// were.
		if(configHeader == null) return;
		mediaType.setWidth( parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.VOL_WIDTH));
		mediaType.setHeight(parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.VOL_HEIGHT));
		
		timeIncrementResolution = parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.VOP_TIME_INCREMENT_RESOLUTION);
		int b = parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.FIXED_VOP_RATE);
		// A frame time is only set for a fixed VOP rate. Resolution 30000 with increment 1001
		// gives 29.97 fps, and 1000/29.97 truncates to 33 ms.
		if(b == 1) {
			float frameRate = (float)timeIncrementResolution / parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.FIXED_VOP_TIME_INCREMENT);
			mediaType.setFrameTime((int)(1000f / frameRate));
		}
		
		try {
			// The format block is 16 zero bytes followed by the header, capped at the header's
			// size. ready is set only if this succeeds.
			int hl = parser.parseInt(BitstreamParser.MPEG4_VOL, configHeader, 0, configHeader.length, BitstreamParser.VOL_LENGTH);
			if(hl > configHeader.length) hl = configHeader.length;
			byte[] btmp = new byte[hl + 16];
			System.arraycopy(configHeader, 0, btmp, 16, hl);
			mediaType.setFormatBlock(btmp);
			ready = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getMIMEType() {
		return "video/MP4V";
	}
	
	/*
	 * Reads the format from a header in the stream when it is not known yet
	 */
	public boolean prescan(byte[] buffer, int tcpBufferOffset) {		
		if(ready) return true;
		
		byte[] info = parser.getHeader(BitstreamParser.MPEG4_VOL, buffer);
		if(info != null) {
			parser.parseInt(BitstreamParser.MPEG4_VOL, info, 0, info.length, -1);
			mediaType.setWidth( parser.parseInt(BitstreamParser.MPEG4_VOL, info, 0, info.length, BitstreamParser.VOL_WIDTH));
			mediaType.setHeight(parser.parseInt(BitstreamParser.MPEG4_VOL, info, 0, info.length, BitstreamParser.VOL_HEIGHT));
			int hl = parser.parseInt(BitstreamParser.MPEG4_VOL, info, 0, info.length, BitstreamParser.VOL_LENGTH);
			byte[] btmp = new byte[hl + 16];
			System.arraycopy(info, 0, btmp, 16, hl);
			mediaType.setFormatBlock(btmp);
			// Needs a positive width and height. Otherwise the next call scans again.
			ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
		}
		return ready;
	}
	
	public boolean handlePacket(byte[] payloadBuffer, int payloadOffset,
			int packetSize, int sequenceNumber, int timeStamp, int flags) {
		// While marker is set, nothing is sent and false is returned.
		if(marker) return false;
			
		try {
			if(!DSJUtils.MPEGStart(payloadBuffer, 0)) {
				DSJUtils.logln(1, "MP4, no startcode");
				return true;
			}
			// The counter grows on every packet that gets this far, so the header goes out alone
			// only before the first one.
			if(configHeader != null && headerSentCount++ == 0) {
				System.arraycopy(configHeader, 0, outBuffer, 0, configHeader.length);
				channel.sendPacket(outBuffer, 0, configHeader.length, timeStamp, sequenceNumber, flags); 
			}
			// Two zero bits after the 32-bit start code set flag bit 0. The same test then selects
			// the copy with the header in front.
			if(DSJUtils.getBits(payloadBuffer, 32, 2) == 0) flags |= 1;
			if(DSJUtils.getBits(payloadBuffer, 32, 2) == 0 && configHeader != null) {
				System.arraycopy(configHeader, 0, outBuffer, 0, configHeader.length);
				System.arraycopy(payloadBuffer, payloadOffset, outBuffer, configHeader.length, packetSize);
				channel.sendPacket(outBuffer, 0,  configHeader.length + packetSize, timeStamp, sequenceNumber, flags);
				return true;
			}
			channel.sendPacket(payloadBuffer, payloadOffset, packetSize, timeStamp, sequenceNumber, flags);
		} catch(ArrayIndexOutOfBoundsException e) {
			// The current packet is dropped, not resent with the larger buffer.
			outBuffer = new byte[outBuffer.length<<1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
