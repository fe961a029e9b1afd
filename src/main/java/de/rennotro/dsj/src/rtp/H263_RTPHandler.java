/*
 * Strips the H.263 RTP payload header from each packet and forwards the rest, taking the picture
 * size from a picture header found in prescan. The header length of 4, 8 or 12 bytes follows from
 * the top two bits of the first payload byte. The handler is ready only once subtype, width and
 * height are all nonzero.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Depacketizer for H263 video.
 * The picture size is taken from the source format of the first picture header.
 */
public class H263_RTPHandler extends RTPHandler {
	
	private DSMediaType mediaType3;
	private RTPChannel channel3;
	private boolean ready3;
	/**
	 * Indexed by the 3-bit source format field; 2 gives 176 x 144, while 0, 6 and 7 give 0 and
	 * keep the handler not ready.
	 */
	private static final int[] WIDTHS =   new int[] { 0, 128, 176, 352, 704, 1408, 0, 0 };
	private static final int[] HEIGHTS =  new int[] { 0,  96, 144, 288, 576, 1152, 0, 0 }; 
	/**
	 * Used only in checkForHeader to recognise a packet boundary.
	 */
	private int headerLength = 4;
	

	H263_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.mediaType3 = mediaType;
		this.channel3 = channel;
		this.ready3 = this.mediaType3.getSubType() != 0 && this.mediaType3.getWidth()!= 0 && this.mediaType3.getHeight()!= 0;
		this.mediaType3.setFormatType(0);
	}
	
	public boolean prescan(byte[] data, int packetEnd) {
		int hLength = computeHeaderLength(data, 0);
		// A picture start is two zero bytes and a third byte whose top six bits are 100000; the
		// source format sits in bits 2-4 of the fifth byte.
		if(data[hLength] == 0 && data[hLength+1] == 0) {
			if((data[hLength+2] & 0xFC) == 0x80) {
				int srcWidth = (data[hLength+4] >> 2) & 7;
				mediaType3.setWidth(WIDTHS[srcWidth]);
				mediaType3.setHeight(HEIGHTS[srcWidth]);
			}
		}
		ready3 = mediaType3.getSubType() != 0 && mediaType3.getWidth()!= 0 && mediaType3.getHeight()!= 0;
		return ready3;
	}
	
	public int checkForHeader(byte[] data, int packetEnd) {
		// When packetEnd equals packetSize + 3, the header length found at packetSize is
		// subtracted from packetEnd and packetSize is cleared.
		if(ready3 && packetSize > 0 && packetEnd == packetSize + headerLength - 1) {
			int hLength = computeHeaderLength(data, packetSize);
			DSJUtils.dump(6, " headerCheck at "+packetSize+" hLength: "+hLength , data, packetSize, 8);
			packetSize = -1; 
			return packetEnd - hLength;
		}
		return packetEnd;
	}

	public boolean handlePacket(byte[] data, int pos, int packetEnd, int sequence, int RTPTime, int marker) {
		try {
			// The payload header is skipped; exceptions are swallowed and the packet still counts
			// as handled.
			int skip = pos + computeHeaderLength(data,  pos);
			channel3.sendPacket(data, skip, packetEnd, RTPTime, sequence, marker);
		} catch (Exception ex) {
		}
		return true;
	}
	
	/* payload header length: mode A (4), B (8) or C (12) bytes, selected by the F and P bits
	 */
	private static int computeHeaderLength(byte[] data, int pos) {
		int len = 0;
		// F clear gives 4 bytes; F set gives 8, or 12 when P is also set.
		if((data[pos] & 0x80) != 0) {
			if((data[pos] & 0x40) != 0) {
				len = 12;
			} else len = 8;
		} else len = 4;
		return len;
	}
}
