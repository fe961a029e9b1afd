/*
 * Converts depacketized H.264 RTP payloads into samples of start-code-prefixed NAL units for an
 * RTPChannel. setSDPCodecInfo must run first: it decodes the sprop parameter sets into avcCBlock
 * and a format block for the media type, and fills in width and height when they are missing.
 * checkForHeader records NAL boundaries inside a packet in nalOffsets. handlePacket then either
 * splits the packet at those offsets or dispatches on its single NAL type, appending into the
 * shared outBuffer before sending one sample. The avcC block goes out before the first sample and
 * again ahead of IDR fragment starts.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/*
 * RTPHandler for H264 video.
 * Sends an avcC block built from the sprop parameter sets and
 * writes every NAL unit with a 4 byte start code prefix.
 */
 
public class H264_RTPHandler extends RTPHandler {
	/**
	 * naluLengthSize is how many bytes of startCode precede each NAL, both in outBuffer and in
	 * avcCBlock.
	 */
	private int profileIdc, profileCompatibility, levelIdc, containedNalCount = 1, naluLengthSize = 4;
	private int sequenceNumber, timeStamp, extraFlags;
	/**
	 * nalOffsets[i] is the start of the i-th NAL in the current packet and
	 * nalOffsets[containedNalCount + 1] is its end; after each packet, slots past index 0 are
	 * reset to Integer.MAX_VALUE.
	 */
	private int[] nalOffsets = new int[128];
	/**
	 * outBuffer collects one sample per handlePacket call and is only ever replaced by a buffer
	 * twice as long.
	 */
	private byte[] outBuffer = new byte[65536], avcCBlock;
	private byte[] startCode = new byte[]{ 0, 0, 0, 1};
	private byte[][] parameterSets;
	/**
	 * headerSent flips once, after the first avcC send; headerSentThisPacket limits sendHeader to
	 * one send per packet; idrFound sets the IDR bit in the sample flags.
	 */
	private boolean headerSent, framePending, idrFound, headerSentThisPacket;
		
	H264_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel 			= channel;
		this.mediaType 		= mediaType;
		this.payloadLength	= 4;
		// Subtype, width and height must all be non-zero; prescan re-evaluates this once
		// setSDPCodecInfo has filled in the dimensions.
		this.ready        	= this.mediaType.getSubType() != 0 && this.mediaType.getWidth() != 0 && this.mediaType.getHeight() != 0;
		
		this.mediaType.setFormatType(3);
		
		parser = BitstreamParser.createForType(BitstreamParser.H264);
	}

	/*
	 *  Parses the SDP fmtp string for packetization mode, profile-level-id
	 *  and sprop-parameter-sets and stores the format infos
	 */
	public void setSDPCodecInfo(String s) {
		// Each parameter value runs to the next semicolon, else to the next CRLF, else to the end
		// of the string.
		int s2 = s.indexOf(";", s.indexOf("packetization-mode=")); //finding end of the parameter value
		if(s2 < 0) s2 = s.indexOf("\r\n", s.indexOf("packetization-mode="));
		if(s2 < 0) s2 = s.length();
		// parsed, but the value is not used
		if(s.indexOf("packetization-mode=") >= 0)
			Integer.valueOf(s.substring(s.indexOf("packetization-mode=") + "packetization-mode=".length(), s2)).intValue();
		
		s2 = s.indexOf(";", s.indexOf("id="));
		if(s2 < 0) s2 = s.indexOf("\r\n", s.indexOf("id="));
		if(s2 < 0) s2 = s.length();
		String profileLevelId = s.substring(s.indexOf("id=") + "id=".length(), s2);
		// The six hex digits after "id=" give profile, compatibility and level; for example,
		// 42e01f yields 66, 224 and 31.
		profileIdc 			 = Integer.parseInt(profileLevelId.substring(0, 2), 16);
		profileCompatibility = Integer.parseInt(profileLevelId.substring(2, 4), 16);
		levelIdc             = Integer.parseInt(profileLevelId.substring(4, 6), 16);
		
		s2 = s.indexOf(";", s.indexOf("sets="));
		if(s2 < 0) s2 = s.indexOf("\r\n", s.indexOf("sets="));
		if(s2 < 0) s2 = s.length();
		String spropParameterSets = s.substring(s.indexOf("sets=") + "sets=".length(), s2);

		// Sets are comma-separated base64 strings; a set that fails to decode stays null and adds
		// nothing to spsLength.
		String[] spropSets = spropParameterSets.split(",");
		parameterSets = new byte[spropSets.length][];
		
		int spsLength = 0;
		for(int i=0; i<spropSets.length; i++) {
			try {
				parameterSets[i] = DSJUtils.base64decode(spropSets[i].getBytes());
				DSJUtils.dump(1, "spropSet: "+i, parameterSets[i], 0, parameterSets[i].length);
				spsLength += parameterSets[i].length;
			} catch(Exception e) {
			}
		}
		// btmp is a 22-byte prefix with the profile fields at offsets 17, 19 and 20, followed by
		// all sets back to back; avcCBlock gives each set its own 4-byte start code. With a
		// 10-byte SPS and a 4-byte PPS, btmp is 36 bytes and avcCBlock is 22.
		byte[] btmp = new byte[22 + spsLength];
		avcCBlock   = new byte[spsLength + (parameterSets.length<<2)];

		btmp[16] = 1;
		btmp[17] = (byte)profileIdc;
		btmp[19] = (byte)profileCompatibility;
		btmp[20] = (byte)levelIdc;
		
		int i1 = 0, bpos = 22;
		for(int i=0; i<parameterSets.length; i++) {
			System.arraycopy(startCode, 0, avcCBlock, i1, naluLengthSize);
			i1 += naluLengthSize;
			System.arraycopy(parameterSets[i], 0, avcCBlock, i1, parameterSets[i].length);
			System.arraycopy(parameterSets[i], 0, btmp, bpos, parameterSets[i].length);
			bpos += parameterSets[i].length;
			i1 += parameterSets[i].length;
		}
		mediaType.setFormatBlock(btmp);

		// Missing dimensions are read from the first set, starting past its NAL header byte, so
		// the first sprop set must be the SPS. The code adds one to each macroblock count before
		// multiplying by 16, so 79 gives a width of (79 + 1) << 4 = 1280.
		if(this.mediaType.getWidth() == 0 || this.mediaType.getHeight() == 0) {
			int mbWidth  = parser.parseInt(3, parameterSets[0], 1, parameterSets[0].length, BitstreamParser.AVC_WIDTH_MBS);
			int mbHeight = parser.parseInt(3, parameterSets[0], 1, parameterSets[0].length, BitstreamParser.AVC_HEIGHT_MBS);
			this.mediaType.setWidth(((mbWidth  + 1) << 4));	
			this.mediaType.setHeight(((mbHeight + 1) << 4));
		}
	
	}

	
	public String getMIMEType() {
		return "video/H264";
	}

	public boolean prescan(byte[] buffer, int arrivalMarker) {		
		if(ready) return true;

		ready = mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0;		
	 	return ready;
	}

 	public int checkForHeader(byte[] buffer, int headerCheckOffset) {
		//records the current position as the start of another contained NAL unit
		if(ready && packetSize > 0 && headerCheckOffset == packetSize + payloadLength - 1) {
			try {
				 nalOffsets[++containedNalCount] = packetSize; 
			} catch(Exception e) {
				// When the index runs past the array, the array is replaced by one twice as long.
				nalOffsets = new int[nalOffsets.length<<1];
			}
			DSJUtils.dump(8, containedNalCount+" headerCheck at "+packetSize, buffer, packetSize, 4);
			packetSize = -1;
			return headerCheckOffset;
		}
		return headerCheckOffset;
	}

	public boolean handlePacket(byte[] payloadBuffer, int payloadOffset, int packetSize, int sequenceNumber, int timeStamp, int flags) {
		// While marker is set, no sample is built and false is returned.
		if(marker) return false; 
			
		framePending = false;
		idrFound 	 = false;
		// Example: one boundary at 300 in a 1000-byte packet gives containedNalCount 1 and offsets
		// 0, 300 and 1000, so two NALs are copied.
		nalOffsets[containedNalCount + 1] = packetSize; // end of the last contained NAL unit
		this.timeStamp      		  = timeStamp;
		this.sequenceNumber 		  = sequenceNumber;
		this.headerSentThisPacket     = false;
		
		int pos = 0;
		// On the very first packet the avcC block is sent twice: first through sendHeader with the
		// keyframe flag, then with timestamp 0 and sequence -1.
		if(!headerSent) {
			sendHeader(true);
			DSJUtils.dump(2, "Setting avcC\n", avcCBlock, 0, avcCBlock.length);    
			channel.sendPacket(avcCBlock, 0, avcCBlock.length, 0, -1, 32);
			headerSent = true;
		}
		// This is reset after the first-time send so that an IDR fragment start in this same
		// packet still puts the block ahead of its frame.
		headerSentThisPacket = false;
		
		// Type and NRI come from the first payload byte; with no recorded boundaries, the whole
		// packet is treated as one NAL, aggregate or fragment.
		int nalType 		 = parser.parseInt(2, payloadBuffer, 0, 4, BitstreamParser.AVC_NAL_TYPE);
		int nalRefIdc		 = parser.parseInt(2, payloadBuffer, 0, 4, BitstreamParser.AVC_NAL_NRI);

		DSJUtils.logln(7, "NAL type: "+nalType+" nri: "+nalRefIdc+" cf: "+containedNalCount+", total Length: "+packetSize);

		if(containedNalCount > 0) { 
			pos = appendContainedNals(nalType, payloadBuffer, pos);
		} else { 
			switch(nalType) {
				case 1:
					pos = appendNonIdr(payloadBuffer, 0, pos, packetSize);
					break;
				case 5:
					pos = appendIdr(payloadBuffer, 0, pos, packetSize);
					break;
				case 6:
					pos = appendSei(payloadBuffer, 0, pos, packetSize - 1);
					break;
				case 7:
					DSJUtils.logln(7, "SPS - Sequence Parameter Set ");
					break;
				case 8:
					DSJUtils.logln(7, "PPS - Picture Parameter Set ");
					break;
				case 24:
				case 25:
					pos = appendAggregate(payloadBuffer, 0, pos, packetSize, nalType == 25);
					break;
				case 28:
					pos = appendFragment(payloadBuffer, 0, pos, packetSize);
					break;
				default:
					System.err.println("unhandled NALType: "+nalType);
					break;
			}
		}
		// Boundary state is cleared here so that the next packet's checkForHeader calls start
		// recording at index 1.
		containedNalCount = 0;
		nalOffsets[0] = 0;
		for(int i=1; i<nalOffsets.length; i++) nalOffsets[i] = Integer.MAX_VALUE;
		if(pos <= 0) return true; // a standalone SPS or PPS sends no sample
		// The 8 bit of the incoming flags is cleared, bit 1 is set for an IDR, and extraFlags is
		// ORed in.
		int i2 = flags & (~8);
		i2 |= idrFound ? 1 : 0;
		i2 |= extraFlags;
		// The first NAL header sits at outBuffer[4], right after the start code; if its type is 24
		// or above and differs from avcCBlock[0], the sample is dropped and false is returned.
		if((outBuffer[4] & 0x1F) >= 24 && (outBuffer[4] & 0x1F) != avcCBlock[0]) {
			DSJUtils.logln(2, "H264 RTPHandler, invalid NAL type: "+DSJUtils.hex(outBuffer[4] & 0x1F));
			return false;
		}	
		channel.sendPacket(outBuffer, 0, pos, timeStamp, sequenceNumber, i2);
		return true;
	}
	
	final void markKeyFrame(int timeStamp) {
		// handlePacket ORs extraFlags into the flags of each sample it sends afterwards, and no
		// method here clears it.
		extraFlags |= 0x10;
	}	
	
	// sends the avcC block at most once per packet, ahead of the current frame
	private void sendHeader(boolean isKeyFrame) {
		if(headerSentThisPacket) return;
		// The block is stamped half a channel timestamp delta before the frame and given the next
		// sequence number; keyframe calls pass flag 33 instead of 32.
		channel.sendPacket(avcCBlock, 0, avcCBlock.length, timeStamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, isKeyFrame ? 33 : 32);
		headerSentThisPacket = true;
	}
	
	private int appendAggregate(byte[] buf, int bufStart, int outBufPos, int packetSize, boolean isSTAP_B) {
		// STAP-A data starts after a 1-byte header; STAP-B adds a 16-bit decoding order number, so
		// reading starts at 3. Here packetSize is an end offset in buf, not a length. With sizes
		// 10 then 4 from bufStart 0, the first size is read at 1 and buf[3..13) is copied, then
		// the second at 13 and buf[15..19) is copied.
		int naluSize = 0, bufPos = bufStart + (isSTAP_B ? 3 : 1);	
		while(bufPos < packetSize - (isSTAP_B ? 3 : 1)) {
			try {
				naluSize  = ((buf[bufPos] & 0x0FF) << 8) | (buf[bufPos+1] & 0x0FF);
				DSJUtils.dump(7, "  nalu: "+(buf[bufPos+2] & 0x1F)+"  size "+naluSize, buf, bufPos - 1, 16);

				// size field would read past the packet end
				if(bufPos + naluSize > packetSize) {
					naluSize = ((buf[bufPos - 1] & 0x0FF) << 8) | (buf[bufPos] & 0x0FF); // try the previous 16bit value first
					if(bufPos + naluSize > packetSize) {
						DSJUtils.logln(2, "STAP_A - read size too large: "+naluSize+"  "+bufPos);
						// If that value still overruns, the size is clamped to what remains after
						// the size field.
						naluSize = packetSize - (bufPos + 2);
					}
				}
				// A negative or out-of-array size ends the walk, keeping what was appended so far.
				if(naluSize < 0 || bufPos + 2 + naluSize > buf.length) {
					DSJUtils.logln(2, "STAP_A - invalid size: "+naluSize+"  "+bufPos);
					break;
				}

				System.arraycopy(startCode, 0, outBuffer, outBufPos, naluLengthSize);
				outBufPos += naluLengthSize;
				System.arraycopy(buf, bufPos + 2, outBuffer, outBufPos, naluSize);
				outBufPos += naluSize;
				bufPos    += naluSize + 2;
			} catch	(Exception e) {
				DSJUtils.logln(2, "appendSTAP_A: "+e.toString()+"  "+naluSize);
				// bufPos has not advanced, so after the buffer grows the loop retries the same
				// entry.
				ensureBufferCapacity(outBufPos + naluSize);
			}
		}
		return outBufPos;
	}
	
	private int appendNonIdr(byte[] buf, int bufStart, int outBufPos, int packetSize) {
		try {
			System.arraycopy(startCode, 0, outBuffer, outBufPos, naluLengthSize);
			outBufPos += naluLengthSize;
			System.arraycopy(buf, bufStart, outBuffer, outBufPos, packetSize);
			return outBufPos + packetSize;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendNonIDR: "+e.toString());
			// The returned position leaves out this payload; the larger buffer serves only later
			// appends.
			ensureBufferCapacity(outBufPos + packetSize);
		}
		return outBufPos;
	}
	
	private int appendIdr(byte[] buf, int bufStart, int outBufPos, int packetSize) {
		try {
			idrFound = true;
			System.arraycopy(startCode, 0, outBuffer, outBufPos, naluLengthSize);
			outBufPos += naluLengthSize;
			System.arraycopy(buf, bufStart, outBuffer, outBufPos, packetSize);
			return outBufPos + packetSize;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendIDR: "+e.toString());
			ensureBufferCapacity(outBufPos + packetSize);
		}
		return outBufPos;
	}
	
	/**
	 * Callers pass one less than the NAL length, so the last byte of the SEI NAL is not copied.
	 */
	private int appendSei(byte[] buf, int bufStart, int outBufPos, int packetSize) {
		try {
			System.arraycopy(startCode, 0, outBuffer, outBufPos, naluLengthSize);
			outBufPos += naluLengthSize;
			System.arraycopy(buf, bufStart, outBuffer, outBufPos, packetSize);
			return outBufPos + packetSize;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendSEI: "+e.toString());
			ensureBufferCapacity(outBufPos +packetSize);
		}
		return outBufPos;
	}
	
	private int appendFragment(byte[] buf, int bufStart, int outBufPos, int packetSize) {
		try {
			int i = 1;
			// Byte 0 is the FU indicator and byte 1 the FU header; bit 0x80 of the header marks
			// the first fragment of a NAL.
			int innerNalType = (buf[bufStart + 1] & 0x1f);
			DSJUtils.logln(7, "   FU, nalu: "+innerNalType);
			if((buf[bufStart + 1] & 0x80) != 0) {
				// start fragment: rebuild the original NAL header
				byte b = (byte)((buf[bufStart] & 0xE0) | (buf[bufStart + 1] & 0x1F));
				DSJUtils.logln(7, "   org. Header: "+DSJUtils.hex(b)+", framestart.");
				// The rebuilt header overwrites the FU header in the caller's buffer, so copying
				// from offset 1 yields header plus payload. For example, indicator 0x7C with FU
				// header 0x85 gives 0x65, type 5.
				buf[bufStart + 1] = b;
				if((b & 0x1F) == 5) {
					sendHeader(false);  
					idrFound = true;
				}
				System.arraycopy(startCode, 0, outBuffer, outBufPos, naluLengthSize);
				outBufPos += naluLengthSize;
			} else {
				// Later fragments skip both bytes and append raw payload without a start code, so
				// they join the preceding fragment.
				i++;
			}
			packetSize -= i;
			System.arraycopy(buf, bufStart + i, outBuffer, outBufPos, packetSize);
			return outBufPos + packetSize;
		} catch(Exception e) {
			DSJUtils.logln(2, "appendFU_A: "+e.toString()+"  "+buf.length+"  "+bufStart+"  "+outBuffer.length+"  "+outBufPos+"  "+packetSize);
			ensureBufferCapacity(outBufPos + packetSize);
		}
		return outBufPos;
	}
	
	private int appendContainedNals(int nalType, byte[] buf, int outBufPos) {
		int containedNalType;
		for(int i=0; i<=containedNalCount; i++) {
			// Each range from nalOffsets[i] to nalOffsets[i+1] is dispatched on the type read at
			// its start; lengths are passed, except for aggregates, which take the absolute end
			// offset.
			containedNalType = parser.parseInt(2, buf, nalOffsets[i], 4, BitstreamParser.AVC_NAL_TYPE);
			DSJUtils.logln(7, i+" NAL type: "+nalType+" contains frame at "+nalOffsets[i]+
					", length: "+(nalOffsets[i+1]-nalOffsets[i])+"\n containedNALType: "+containedNalType);
	
			switch(containedNalType) {
				case 1:
					outBufPos = appendNonIdr(buf, nalOffsets[i], outBufPos, nalOffsets[i+1] - nalOffsets[i]);
					break;
				case 5:
					outBufPos = appendIdr(buf, nalOffsets[i], outBufPos, nalOffsets[i+1] - nalOffsets[i]);
					break;
				case 6:
					outBufPos = appendSei(buf, nalOffsets[i], outBufPos, nalOffsets[i+1] - nalOffsets[i] - 1);
					break;
				case 24:
				case 25:
					outBufPos = appendAggregate(buf, nalOffsets[i], outBufPos, nalOffsets[i+1], containedNalType == 25);
					break;
				case 28:
				case 29:
					outBufPos = appendFragment(buf, nalOffsets[i], outBufPos, nalOffsets[i+1] - nalOffsets[i]);
					break;
				default:
					DSJUtils.logln(7, "nalType: "+nalType+" unhandled contained NAL: "+containedNalType);
			}
		}

		return outBufPos;
	}
	
	private void ensureBufferCapacity(int targetSize) {
		// This doubles once rather than growing to targetSize, so a target above twice the current
		// length still does not fit.
		if(targetSize > outBuffer.length) {
			outBuffer = new byte[outBuffer.length<<1];
			DSJUtils.logln(2, "H264_RTPHAndler increased output buffer");
		}
	}
}
