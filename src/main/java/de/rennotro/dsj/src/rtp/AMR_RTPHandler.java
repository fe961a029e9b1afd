/*
 * Repacks octet-aligned AMR RTP payloads into one buffer in which every frame is preceded by a TOC
 * byte, and sends that buffer as one packet. setSDPCodecInfo reads octet-align, interleaving and
 * crc from the SDP string, and installs a fixed format block when octet-align is 1. handlePacket
 * skips the first payload byte, walks TOC entries until one has its F bit clear, then splits the
 * remaining bytes into equal frame blocks; nothing is sent when octetAlign is not 1.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Depacketizer for mimeType audio/AMR (octet-aligned mode).
 * 
 * TOC entry layout:
 * 
 			    0 1 2 3 4 5 
   			   +-+-+-+-+-+-+-
   			   |F|  FT   |Q|
   			   +-+-+-+-+-+-+-
 */
public class AMR_RTPHandler extends RTPHandler {
	
	/**
	 * blockSize is recomputed only when frameBuffer has to change length.
	 */
	private int octetAlign = 1, blockSize;
	private boolean crcPresent, interleaved;
	/**
	 * The byte of the last TOC entry, written in front of every frame.
	 */
	private byte tocByte;
	
	
	AMR_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		ready = this.mediaType.getSampleRate() != 0 && this.mediaType.getNumChannels()!= 0;
		this.mediaType.getSampleRate();
		// One byte precedes the TOC entries.
		payloadLength = 1;
		parser = BitstreamParser.createForType(BitstreamParser.AMR);
	}

	public String getMIMEType() {
		return "audio/AMR";
	}
	
	public void setSDPCodecInfo(String str) {
		int p = -1;
		try {
			// The value ends at the next semicolon, else at a CRLF, else at the string's end; a
			// value that fails to parse throws, which is caught and leaves octetAlign unchanged.
			p = str.indexOf(";", str.indexOf("octet-align=") + "octet-align=".length());
			if(p < 0) p = str.indexOf("\r\n", str.indexOf("octet-align=") + "octet-align=".length());
			if(p < 0) p = str.length();
			octetAlign = Integer.parseInt(str.substring(str.indexOf("octet-align=") + "octet-align=".length(), p));
			if(octetAlign == 1) {
				byte[] formatBlock = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte)0x61,(byte)0x70,(byte)0x70,(byte)0x6C,
											   1, 0, 0x10, 0x0, 5};
				mediaType.setFormatBlock(formatBlock);
			}
		} catch(Exception ex) {}
		try {
			interleaved = str.indexOf("interleaving") > 0;
			if(interleaved) {
				p = str.indexOf(";", str.indexOf("interleaving=") + 12);
				if(p < 0) p = str.indexOf("\r\n", str.indexOf("interleaving=") + 12);
				if(p < 0) p = str.length();
				Integer.parseInt(str.substring(str.indexOf("interleaving=") + 12, p));
			}
		} catch(Exception ex) {}
		crcPresent = str.indexOf("crc") > 0;
	}
	
	public boolean prescan(byte[] data, int packetEnd) {
		return ready;
	}
	
	
	public int checkForHeader(byte[] data, int packetEnd) {
			return packetEnd;
	}

	public boolean handlePacket(byte[] data, int pos, int packetEnd, int sequence, int RTPTime, int marker) {
		
		try {
			if(octetAlign == 1) {
				if((data[pos++] &0x0F) != 0) DSJUtils.logln(1, "AMR - reserved bits not 0");
				// eos is the bit offset of the current TOC entry; each pass reads the F bit and
				// skips the 4-bit FT field, the Q bit and two padding bits, 8 bits in all.
				int eos = pos << 3;
				boolean f = true;
				int frames = 0;
				while(f) {
					f = DSJUtils.getBits(data, eos, 1) != 0;
					if(!f) tocByte = data[pos];
					eos++;
					DSJUtils.getBits(data, eos, 4);
					eos += 4;
					DSJUtils.getBits(data, eos, 1); //'Q' bit
					eos += 3;
					pos++;
					frames++;
				}
				if(crcPresent)
					pos += pos - 1;
				// The output holds each frame plus one TOC byte, so blockSize is the per-frame
				// share minus 1; 2 frames and 62 remaining bytes give a 64-byte buffer of 31-byte
				// blocks.
				if(frameBuffer == null || frameBuffer.length != (packetEnd - pos) + frames) {
					frameBuffer = new byte[(packetEnd - pos) + frames];
					blockSize = (frameBuffer.length / frames) - 1;
				}

				for(int i = 0, j = 0; i < frames; i++) {
					frameBuffer[j++] = tocByte;
					System.arraycopy(data, pos, frameBuffer, j, blockSize);
					j += blockSize;
					pos += blockSize;
				}
				channel.sendPacket(frameBuffer, 0, frameBuffer.length, RTPTime, sequence, marker);
			}
		} catch (Exception ex) {
		ex.printStackTrace();
		}
		return true;
	}
	
}
