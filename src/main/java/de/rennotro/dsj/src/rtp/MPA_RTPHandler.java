/*
 * Takes MPEG audio from RTP. prescan sets sample rate, channels, bit rate, bit depth and format
 * block from a frame header once it repeats. checkForHeader adjusts the offset where a header is
 * checked, and handlePacket forwards payloads.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

public class MPA_RTPHandler extends RTPHandler {
	private byte[] lastHeader;
	private boolean debugEnabled = DSEnvironment.getDebugLevel() > 3;
	
	public MPA_RTPHandler(DSMediaType dsmt, RTPChannel rtpchan) {
		this.channel   	   = rtpchan;
		this.mediaType	   = dsmt;
		this.ready         = this.mediaType.getSampleRate() != 0 && 
							 this.mediaType.getNumChannels() != 0 && 
							 this.mediaType.getBitRate() != 0;
		payloadLength = 4;
		parser = BitstreamParser.createForType(BitstreamParser.MPA);
	}
	

	public boolean prescan(byte[] buffer, int length) {		
		if(ready) return true;
		byte[] info = parser.getHeader(BitstreamParser.MPA_HEADER, buffer);
		// the format is taken once the same header was seen twice in a row
		boolean headerChange = false;
		if(info != null) {
			// A fresh buffer is all zeros, so the first header usually mismatches and is simply
			// stored.
			if(lastHeader == null) lastHeader = new byte[info.length];
			for(int i=0; i<3; i++) {
				headerChange = true;
				if(lastHeader[i] != info[i]) {
					lastHeader = info;
					headerChange = false;
					break;
				}
			}
			// Only the first three bytes are compared. After a match the stored header is cleared,
			// so a later scan must see two matches again.
			if(headerChange) lastHeader = null;
		}
		if(headerChange) {
			if(debugEnabled) if(info != null) DSJUtils.dump("MPA header: ", info, 0, 4);
			// The 22-byte format block starts with the header. Mode 3 means one channel and any
			// other mode means two. The bit rate is multiplied by 1000, and length becomes the
			// data size.
			byte[] btmp = new byte[22];
			System.arraycopy(info, 0, btmp, 0, info.length);
			mediaType.setSampleRate(parser.parseInt(BitstreamParser.MPA_HEADER, info, 0, 4, BitstreamParser.MPA_SAMPLERATE));
			mediaType.setNumChannels(parser.parseInt(BitstreamParser.MPA_HEADER, info, 0, 4, BitstreamParser.MPA_CHANNELS) == 3 ? 1 : 2);
			mediaType.setBitRate(parser.parseInt(BitstreamParser.MPA_HEADER, info, 0, 4, BitstreamParser.MPA_BITRATE) * 1000);
			mediaType.setBitDepth(16);
			mediaType.setDataSize(length);
			mediaType.setFormatBlock(btmp); 
			ready = mediaType.getSampleRate() != 0 && mediaType.getNumChannels() != 0 && mediaType.getBitRate() != 0;
		}		
		return ready;
	}
	
	
	public int checkForHeader(byte[] buffer, int headerCheckOffset) {
		// With packetSize 100 and payloadLength 4, offset 103 maps to 99. packetSize then becomes
		// -1, so this fires only once.
		if(packetSize > 0 && headerCheckOffset == packetSize + payloadLength - 1) {
			int headerOffset = packetSize - 1;
			packetSize = -1;
			return headerOffset;
		}
		return headerCheckOffset;
	}

	public boolean handlePacket(byte[] payloadBuffer, int payloadOffset, int packetSize, int sequenceNumber, int timeStamp, int flags) {
		try {
			// The first four payload bytes are skipped. Failures are ignored, and true is always
			// returned.
			channel.sendPacket(payloadBuffer, payloadOffset + 4, packetSize, timeStamp, sequenceNumber, flags);
		} catch(Exception e) {
			
		}
		
		return true;
	}
}
