/*
 * Builds a DSMediaType from QuickTime RTP packets and forwards their payloads. prescan runs until
 * ready. On a packet whose Q field is set, it reads the payload description for the subtype, then
 * reads width and height for major type 0, or channels, sample size and rate for major type 1. For
 * 'avc1' it also copies configuration entries into a format block. handlePacket sends that block
 * once, works out where the payload starts by skipping the optional header fields, and sends the
 * payload.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Stream type handler for QuickTime RTP.
 *  
 */
public class QT_RTPHandler extends RTPHandler {
	/**
	 * Set after the format block bytes past offset 16 have been sent once, ahead of the first
	 * payload.
	 */
	private boolean formatBlockSent;
	
	QT_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		payloadLength = 4;
		// Only major types 1 and 0 can start ready; any other type leaves ready false.
		if(this.mediaType.getMajorType() == 1) {
			ready = this.mediaType.getSubType() != 0 && 
					this.mediaType.getSampleRate() > 0 &&
					this.mediaType.getNumChannels() > 0 && 
					this.mediaType.getBitRate() > 0;
		} else if(this.mediaType.getMajorType() == 0) {
			ready = this.mediaType.getSubType() != 0 && 
					this.mediaType.getWidth() != 0 && 
					this.mediaType.getHeight() != 0;
		}
		parser = BitstreamParser.createForType(BitstreamParser.QT);
	}
	
	/**
	 * SDP codec info is ignored.
	 */
	public void setSDPCodecInfo(String sdpCodecInfo) {
	}
	
	public String getMIMEType() {
		return "QT";
	}

	public boolean prescan(byte[] b, int offs) {
		if(ready) return true;
		byte[] h = parser.getHeader(BitstreamParser.QT_RTP, b);
		if(h != null) {
			boolean leadingChunk = parser.parseInt(BitstreamParser.QT_RTP, h, 0, h.length, BitstreamParser.QT_RTP_Q) != 0;
			if(leadingChunk) {
				h = parser.getHeader(BitstreamParser.QT_RTP_PAYLOAD_DESC, b);
				if(h != null) {
					int subType = parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_TR_FCC);
					mediaType.setSubType(subType);
					// 'avc1'
					if(subType == 828601953) {						
						payloadLength = 4;						
						mediaType.setFormatType(3);
						// RTPHandler.forMediaType is called with this media type and channel.
						RTPHandler.forMediaType(mediaType, channel);
						
						int i = DSJUtils.findInt(h, DSJUtils.subTypeFromFCC("avcC", true));
						// i must be at least 2 because the size is read from the two bytes before
						// the tag. i + 10 must fit so that the six config bytes after the tag
						// exist.
						if(i >= 2 && i + 4 + 6 <= h.length) {
							// The two bytes before the tag, minus 8, give ll, and end is i + ll
							// capped at h.length. For example, 40 gives ll 32 and end i + 32.
							int ll = DSJUtils.readInt(h, i - 2, 2) - 8;
							int end = Math.min(i + ll, h.length);
							int sz = 0;
							int tot = 0;
							// Each entry is a 2-byte big-endian length followed by sz bytes. pos
							// moves sz + 3, so one byte after each entry is skipped. The loop
							// stops at the first entry that runs past end.
							for(int pos = i + 4 + 6; pos + 1 < end; pos += sz + 1, pos += 2) {
								sz = (h[pos] & 0xFF) << 8 | h[pos + 1] & 0xFF;
								if(sz + 2 > end - pos) break;
								tot += sz + 2;
							}
							
							//avcC container
							byte[] avcc = new byte[16 + tot + 6];
							int dst = 16;
							//first six bytes of the avcC record
							System.arraycopy(h, i + 4, avcc, dst, 6);
							dst += 6;
							for(int pos = i + 4 + 6; pos + 1 < end; pos += sz + 1, pos += 2) {
								sz = (h[pos] & 0xFF) << 8 | h[pos + 1] & 0xFF;
								if(sz + 2 > end - pos) break;
								System.arraycopy(h, pos, avcc, dst, sz + 2);
								dst += sz + 2;
							}
							DSJUtils.dump(5, "avcC\n", avcc, 16, avcc.length);
							mediaType.setFormatBlock(avcc);
						} else {
							DSJUtils.logln(1, "QT_RTPHandler - avcC config not found");
						}
						
					}
					
					if(mediaType.getMajorType() == 0) {
						mediaType.setWidth(parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_VTR_WIDTH));
						mediaType.setHeight(parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_VTR_HEIGHT));
						ready = mediaType.getSubType() != 0 && 
								mediaType.getWidth() != 0 && 
								mediaType.getHeight() != 0;
					} else if(mediaType.getMajorType() == 1) {
						mediaType.setNumChannels(parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_ATR_CH));
						mediaType.setSampleSize(parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_ATR_SIZE));
						mediaType.setSampleRate(parser.parseInt(BitstreamParser.QT_RTP_PAYLOAD_DESC, h, 0, h.length, BitstreamParser.QT_RTP_ATR_RATE));
						ready = mediaType.getSubType() != 0 && 
						mediaType.getSampleRate() > 0 &&
						mediaType.getNumChannels() > 0;
					}
				} else {
					// A leading chunk without a payload description returns false and leaves ready
					// unchanged.
					return false;
				}
			}
		}
		return ready;
	}
	
	public int checkForHeader(byte[] b, int offset) {
		// With payloadLength 4, this fires at offset packetSize + 3. It always returns packetSize
		// - 1 and then resets packetSize.
		if(packetSize > 0 && offset == packetSize + payloadLength - 1) {
			if(parser.parseInt(BitstreamParser.QT_RTP, b, packetSize, 4, BitstreamParser.QT_RTP_Q) != 0) {
				parser.parseInt(BitstreamParser.QT_RTP, b, packetSize, 8, BitstreamParser.QT_RTP_PAYLOAD_DL);
			}
			
			int packetType = parser.parseInt(BitstreamParser.QT_RTP, b, packetSize, 4, BitstreamParser.QT_RTP_PCK);
			
			if(packetType == 2) {
				DSJUtils.logln("PCK is " + packetType);
			}
			int res = packetSize - 1;
			packetSize = -1;
			return res;
		}
		return offset;
	}

	public boolean handlePacket(byte[] b, int offs, int length, int seqNr, 
			int timeStamp, int marker) {
		
		// The bytes after the 16-byte prefix go out once, with timestamp 0 and sequence -1.
		if(!formatBlockSent && mediaType.getFormatBlockSize() > 16) {
			byte[] fmtb = new byte[mediaType.getFormatBlockSize() - 16];
			System.arraycopy(mediaType.getFormatBlock(), 16, fmtb, 0, mediaType.getFormatBlockSize() - 16);
			channel.sendPacket(fmtb, 0, fmtb.length, 0, -1, 0);
			formatBlockSent = true;
		}
		// Skips the 4-byte fixed header.
		int pos = offs + 4;

		if(parser.parseInt(BitstreamParser.QT_RTP, b, offs, 4, BitstreamParser.QT_RTP_Q) != 0) {
			pos += parser.parseInt(BitstreamParser.QT_RTP, b, offs, 8, BitstreamParser.QT_RTP_PAYLOAD_DL);
			pos += 3;
			// Rounds pos up to a multiple of 4 as a buffer index. For example, 4 + 10 = 14 becomes
			// 17 and then 16.
			pos -= pos % 4;
		}
		
		int packetType = parser.parseInt(BitstreamParser.QT_RTP, b, offs, 4, BitstreamParser.QT_RTP_PCK);
		if(packetType == 2) {
			DSJUtils.logln("PCK is " + packetType + "  " + marker);
			// Packet type 2 carries 8 more bytes before the payload.
			pos += 8;
		}
				
		if(parser.parseInt(BitstreamParser.QT_RTP, b, offs, 4, BitstreamParser.QT_RTP_L) != 0) {
			// The sample-specific info length is skipped with the same rounding up to 4.
			pos += parser.parseInt(BitstreamParser.QT_RTP, b, offs, 8, BitstreamParser.QT_RTP_SSINFO_LENGTH);
			pos += 3;
			pos -= pos % 4;
		}
		
		if(parser.parseInt(BitstreamParser.QT_RTP, b, offs, 4, BitstreamParser.QT_RTP_S) != 0) {
			// 'avc1'
			if(mediaType.getSubType() == 828601953) {
				byte[] sp = new byte[mediaType.getFormatBlockSize() - 16];
				System.arraycopy(mediaType.getFormatBlock(), 16, sp, 0, mediaType.getFormatBlockSize() - 16);
				channel.sendPacket(sp, 0, sp.length, timeStamp - 10, seqNr - 1, 32);
			}
			marker |= 0x1;
		}
		
		mediaType.getSubType();
		channel.sendPacket(b, pos, length, timeStamp, seqNr, marker);
		return true;
	}

}
