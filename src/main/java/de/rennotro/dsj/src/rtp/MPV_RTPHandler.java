/*
 * Builds a DSMediaType from incoming MPEG video RTP packets and forwards their payloads to the
 * channel. prescan runs on each packet until it returns true: it takes width and height from a
 * sequence header found by the parser, and only reports ready once it has been called more than
 * four times and both dimensions are known. checkForHeader adjusts the read offset once the fixed
 * payload header has been read. handlePacket strips the payload header and sends the rest through
 * the channel.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Stream type handling for the
 * RTP payload format for MPEG1/MPEG2 video
 *
 */
public class MPV_RTPHandler extends RTPHandler {
	 
	/*
	0                   1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |    MBZ      |T|         TR          |N|S|B|E|  P  |FBV|BFC|FFV|
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |FFC|                                                           |
   +-+-+-+-+-+-+-+-+                                               |
   .                 MPEG Video-stream-specific data               .
   .                                                               .
   |                                                               |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+	 */
	MPV_RTPHandler(DSMediaType mt, RTPChannel chan) {		
		channel = chan;
		mediaType = mt;
		// A media type that already has both dimensions makes prescan return true at once.
		ready = mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
		// checkForHeader treats offset packetSize + 7 as the last byte of this 8-byte window.
		payloadLength = 8;
		parser = BitstreamParser.createForType(BitstreamParser.MPEG2);
	}

	public String getMIMEType() {
		return "video/MPEG";
	}
	
	public boolean prescan(byte[] b, int offs) {
		if(ready) return true;
		// This field counts prescan calls; the seqNr parameter of handlePacket shadows it.
		seqNr++;
		boolean sequenceHeader = (b[0] & 4) != 0;
				
		if(sequenceHeader) {
			mediaType.setSubType(60);
			mediaType.setFormatType(3);
		}
		
		DSJUtils.dump(4, "mpeg", b, 0, 16);
		byte[] h = parser.getHeader(BitstreamParser.MPEG_SEQ, b);
		if(h != null) {
			mediaType.setWidth(parser.parseInt(BitstreamParser.MPEG_SEQ, h, 0, h.length, BitstreamParser.SEQ_WIDTH));
			mediaType.setHeight(parser.parseInt(BitstreamParser.MPEG_SEQ, h, 0, h.length, BitstreamParser.SEQ_HEIGHT));
			// The format block is 16 zero bytes followed by the header: a 12-byte header gives 28
			// bytes, with the header at 16..27.
			byte[] mph2 = new byte[16 + h.length];
			System.arraycopy(h, 0, mph2, 16, h.length);
			mediaType.setFormatBlock(mph2);
		}
		h = parser.getHeader(BitstreamParser.MPEG_EXT, b);
		if(h != null) {
			mediaType.setSubType(60);
			mediaType.setFormatType(3);
		}
		
		// Even if the dimensions arrive in the first packet, at least five calls are needed.
		ready = seqNr > 4 && mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
		return ready;
	}

	public int getTimeRes(byte[] b, int offs) {
		byte[] h = parser.getHeader(BitstreamParser.MPEG_SEQ, b);
		if(h != null) {
			int fps = parser.parseInt(BitstreamParser.MPEG_SEQ, h, 0, h.length, BitstreamParser.SEQ_FR);
			// The parsed rate is divided by 100. For example, 2500 gives 25 fps and a result of
			// 40; values below 100 give 0 and so return -1.
			fps /= 100;
			if(fps <= 0) return -1;
			return 1000 / fps;
		}
		return -1;
	}
	
	public int checkForHeader(byte[] b, int offset) {
		// Fires once per packet, then packetSize is reset to -1. With packetSize 12 and offset 19
		// and the bit clear, bytes 16..19 move to 12..15 and 15 is returned; with the bit set, 11
		// is returned.
		if(packetSize > 0 && offset == packetSize + payloadLength - 1) {
			boolean sequenceHeader = (b[packetSize] & 4) != 0;
			int res;
			
			if(sequenceHeader) {
				res = packetSize - 1;
			} else {
				System.arraycopy(b, packetSize + 4, b, packetSize, 4);
				res = packetSize + 3;
			}
			packetSize = -1;
			return res;
		}
		return offset;
	}

	public boolean handlePacket(byte[] b, int offs, int length, int seqNr, int timeStamp, int marker) {
		// Bit 2 of byte 0 adds 4 more header bytes. Bit 5 of byte 2 starts the start-code search,
		// and a low 3-bit value of 1 in byte 2 sets marker bit 0.
		boolean frag = (b[0] & 4) != 0;
		boolean ext = (b[2] & (1 << 5)) != 0;
		int frame_type = b[2] & 7;
		boolean iframe = frame_type == 1;
		if(iframe) marker |= 0x1;
		
		try {
			offs += 4;
			if(frag) offs += 4;
			
			if(ext) {
				// look for a sequence header start code within the first 96 bytes and skip past it
				byte[] temp = b;
				int ll = 96;
				int add = 0;
				
				// The scan covers b from index 0, not from offs. The skip is 12, or 76 when byte
				// i+11 ends in 01, or 140 whenever bit 0 of byte i+75 is set.
				search:
				for(int i = 0; i < ll - 3; i++) {
					if(temp[i] == 0 && temp[i + 1] == 0 && temp[i + 2] ==1 && 
							(temp[i + 3] & 0xFF) == 0xb3) {						
						add = 12;
						if((temp[i + 11] & 3) == 0) {
							add = 12;
						} else if((temp[i + 11] & 3) == 1) {
							add = 76;
						}
						if((temp[i + 75] & 1) == 1) {
							add = 140;
						}
						break search;
					}
				}
				
				offs += add;
			}
			channel.sendPacket(b, offs, length, timeStamp, seqNr, marker);
		} catch(Exception e) {
			return true;//ignore
		}
		return true;
	}
}
