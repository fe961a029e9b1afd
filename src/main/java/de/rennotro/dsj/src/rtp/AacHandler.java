/*
 * Extracts AAC access units from RFC 3640 RTP payloads, and in the other direction packs AAC
 * frames into RFC 3640 packets. setSDPCodecInfo reads the AU header field widths and the config
 * string, which parseConfig turns into the sample rate and format block. prescan then reads the
 * first AU header section to count AUs and detect interleaving, and allocates one buffer per
 * interleave slot. handlePacket walks the AU headers and either sends each AU with a timestamp
 * spaced by the channel delta or, when interleaved, sends some AUs at once and stores others in
 * bufferedFrames to send later. handleSample builds outgoing payloads, collecting frames in
 * packetBuffer across calls.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**
 *  Handler for AAC, AAC hbr and AAC lbr, extracts AAC elementary stream from RFC3640. 
 *  
 */
final class AacHandler extends RTPHandler{
	/**
	 * Bit widths of the AU header fields, read from SDP; each is 0 when the parameter is absent or
	 * unparsable.
	 */
	private int sizeLength, indexLength, indexDeltaLength, burstCount;
	private int auCount = 0;
	/**
	 * -1 until prescan has read the interleave indices; currentIndex tracks the position within
	 * the interleave cycle.
	 */
	private int maxIndex = -1;
	private int currentIndex = -1;
	private int sampleCounter, baseTimestamp, lastTimestamp, lastRtpTime;
	private int warmupCount;
	private int headerBits = 9, fragmentsPerSample = 3, fragmentIndex, writePos;
	private boolean interleaved, rateChanged;
	private Vector bufferedFrames;
	/**
	 * Indexed by the 4-bit sampling frequency index; indices 13 to 15 map to 0.
	 */
	private final int[] fs = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

	
	AacHandler(DSMediaType mediaType, RTPChannel channel){
		this.channel = channel;
		this.mediaType = mediaType;
		// A handler built with an existing format block is ready at once; otherwise it waits for
		// parseConfig.
		ready = mediaType.getFormatBlockSize() != 0;
		headerSkip = 2;
		parser = BitstreamParser.createForType(BitstreamParser.AAC);
	}


	/** Reads format/stream parameters from SDP info. */
	@Override
	public final void setSDPCodecInfo(String sdp){
		boolean lbr, hbr, constantSize;
		String tmp;
		lbr = sdp.indexOf("AAC-lbr") != -1;
		hbr = sdp.indexOf("AAC-hbr") != -1;
		interleaved = sdp.indexOf("constantDuration") != -1 &&  sdp.indexOf("maxDisplacement") != -1;

		constantSize = sdp.indexOf("constantSize") != -1;
		sizeLength = parseIntParam(sdp, "sizelength");
		indexLength = parseIntParam(sdp, "indexlength");
		indexDeltaLength = parseIntParam(sdp, "indexdeltalength");
		int profileLevelId = parseIntParam(sdp, "profile-level-id");

		// Takes everything after "config="; parseConfig trims it at the first ';'.
		tmp = sdp.substring(sdp.indexOf("config=")+7);
		parseConfig(tmp);

	}
	/** Reads the sampling rate from the config hex string and stores the config as format block. */
	@Override
	void parseConfig(String conf){
		byte[] b;
		if(conf.indexOf(";") > 0){
			conf = conf.substring(0, conf.indexOf(";"));
		}
		b = hexToBytes(conf);

		// sampling frequency index of the AudioSpecificConfig
		int samplingFrequencyIndex = (b[0] & 0x07) << 1 | (b[1] & 0xff) >> 7;
		// Recorded so handlePacket can tell whether a 2048-tick gap early in the stream may mean a
		// rate mismatch.
		rateChanged = mediaType.getSampleRate() != fs[samplingFrequencyIndex];
		mediaType.setSampleRate(fs[samplingFrequencyIndex]);
		mediaType.setFormatBlock(b);
		ready = true;
	}


	@Override
	public final String getMIMEType(){ return "audio/MPEG4-GENERIC"; }
	/**
	 * Reads the AU header section to find the number of AUs and the highest interleave index.
	 */
	@Override
	public final boolean prescan(byte[] data, int offs){

		int b;
		if(maxIndex < 0){
			// The first 16 bits hold the AU headers length in bits; with sizeLength 13 and
			// indexLength 3, a value of 32 gives two AUs.
			b = DSJUtils.getBits(data, 0, 16);
			if(offs < b) return false;
			auCount = b/(sizeLength+indexLength);
			if(auCount > 10) return false;//not an AAC payload

			if(indexLength > 0 || indexDeltaLength > 0){
				b = 16;
				for(int i = 0; i < auCount; i++){
					b += sizeLength;
					maxIndex = Math.max(maxIndex, DSJUtils.getBits(data, b, indexLength));
					b += indexLength;
				}
				// an interleave index beyond the AU matrix of this packet is not usable
				if(maxIndex > 0 && maxIndex >= auCount*auCount){
					maxIndex = -1;
					return false;
				}
			}
		}
		if(maxIndex > 0){
			interleaved = true;
			bufferedFrames = new Vector();

			// Allocates (maxIndex+1) squared buffers of 500 bytes; maxIndex 2 gives 9.
			for(int i = 0; i < (maxIndex+1)*(maxIndex+1); i++){
				bufferedFrames.add(new PacketBuffer(500));
			}
		}
		return ready;
	}
	
	
	
	@Override
	public final void notifyStreamEvent(int what, int rdn){
		if(what == 10){
			// Setting -1 makes the next non-interleaved AU serve only as the new timestamp
			// reference, since the timejump branch stores it and drops the packet.
			lastRtpTime = -1;
		}
	}
	
	@Override
	public final int checkForHeader(byte[] data, int carriedOver){
		// Only when exactly packetSize plus the 2-byte header skip was carried over does this
		// return packetSize-1 and clear packetSize; the bits read into b are discarded.
		if((packetSize > 0) && (carriedOver == packetSize + headerSkip)){
			int b = DSJUtils.getBits(data, packetSize, 16);
			if(sizeLength > 0){
				 b = DSJUtils.getBits(data, packetSize+16, sizeLength);//first size header
			}
			b = packetSize-1;
			packetSize = -1;
			return b;
		}else{
			return carriedOver;
		}
	}

	/** 
	 * Check for AU headers and recover AAC "elementary" stream.
	 */
	@Override
	public final boolean handlePacket(byte[] data, int offset, int length, int seq, int rtpTime, int marked){
		try{
			int headerAndMainLength = 0;
			if(warmupCount < 50) warmupCount++;
			int headerSize = DSJUtils.getBits(data, offset, 16);
			// Skips the 2-byte length field and the header bytes; a 32-bit header section gives
			// startPos 6.
			int startPos = 2+(headerSize/8);
			auCount = headerSize/(sizeLength+indexLength);

			if(auCount > 10) {//not an AAC payload
				DSJUtils.logln(3, "AAC, invalid number of AUs: "+auCount);
				return false;
			}

			if(length < headerSize/8) return false;

			int auSize = 0;
			// h is a bit position: the byte offset times 8, plus the 16-bit length field.
			int h = (offset*8)+16;
			for(int i = 0; i < auCount; i++){
				auSize = DSJUtils.getBits(data, h, sizeLength);
				headerAndMainLength += auSize;
				h += sizeLength + indexLength;
			}

			h = (offset*8)+16;

			int payloadOffset = startPos + offset;
			int index = 0;
			int ts;
			if(interleaved){
				// A gap larger than the channel delta starts a new interleave group whose AUs are
				// timed from baseTimestamp.
				if((ts = (rtpTime-lastTimestamp)) > channel.getRTPTimeStampDelta()){
					// if a new timestamp is used before all frames read... 
					if(currentIndex != maxIndex) currentIndex = maxIndex;
					baseTimestamp = rtpTime;
				}
				lastTimestamp = rtpTime;

				if(currentIndex < maxIndex){
					index = ++currentIndex;
				}else{
					currentIndex = 0;
					sampleCounter = 0;
				}

			}
			if(headerAndMainLength > length) return false;

			for(int i = 0; i < auCount; i++){
				auSize = DSJUtils.getBits(data, h, sizeLength);
				h += sizeLength;
				if(interleaved){
					DSJUtils.getBits(data, h, indexLength);
					if(i > 0) index += maxIndex+1;
					switch(i){
					case 0:
						channel.sendPacket(data, payloadOffset, payloadOffset + auSize, baseTimestamp + (sampleCounter * channel.getRTPTimeStampDelta()), seq, marked);
						sampleCounter++;

						// When the byte before the next AU is 33 and the AU's own first byte is
						// not, the start moves back one byte.
						if(data[payloadOffset] != 33 && data[payloadOffset-1] == 33) payloadOffset--;

						if(currentIndex == maxIndex){
							// At the end of a cycle, flushes buffered slots maxIndex+1 up to
							// 2*maxIndex; with maxIndex 2 these are slots 3 and 4.
							for(int j = maxIndex+1; j < (maxIndex+1)+maxIndex; j++){
								PacketBuffer frame = (PacketBuffer)bufferedFrames.get(j);
								channel.sendPacket(frame.getData(), 0, frame.getLength(), baseTimestamp + (sampleCounter * channel.getRTPTimeStampDelta()), seq, 0);
								sampleCounter++;
							}
						}
						break;
					default:
						// Mid-cycle AUs are parked at index, which grows by maxIndex+1 for each
						// further AU in the packet.
						if(currentIndex < maxIndex){
							PacketBuffer frame = (PacketBuffer)bufferedFrames.get(index);
							if(data[payloadOffset] != 33 && data[payloadOffset-1] == 33) payloadOffset--;
							frame.fill(data, payloadOffset, payloadOffset + auSize);
						}else{
							if(data[payloadOffset] != 33 && data[payloadOffset-1] == 33) payloadOffset--;
							channel.sendPacket(data, payloadOffset, payloadOffset + auSize, baseTimestamp + (sampleCounter * channel.getRTPTimeStampDelta()), seq, marked);
							sampleCounter++;
							if(i < auCount){
								for(int j = index+1; j < (bufferedFrames.size()-1); j++){
									PacketBuffer frame = (PacketBuffer)bufferedFrames.get(j);
									channel.sendPacket(frame.getData(), 0, frame.getLength(), baseTimestamp + (sampleCounter * channel.getRTPTimeStampDelta()), seq, 0);
									sampleCounter++;
								}
							}
						}
						break;
					}
					payloadOffset += auSize;
					h += indexLength;
				}else{//not interleaved, just copy to new buffer

					int timeStamp, delta = channel.getRTPTimeStampDelta();
					// Falls back to 1024 ticks when the channel delta is negative or above 2048.
					if(channel.getRTPTimeStampDelta() < 0 || channel.getRTPTimeStampDelta() > 2048){
						delta = 1024;
					}

					// Example: rtpTime 1000, delta 1024 and the second AU (i=1) give 2024.
					timeStamp = rtpTime + (i*delta);
					// Accepted when either stamp is zero or time does not decrease; otherwise the
					// packet is dropped.
					if(!((timeStamp == 0) || (lastRtpTime == 0) || (timeStamp >= lastRtpTime))){
						// RTP time went backwards
						DSJUtils.logln(4, "AAC RTP time went backwards, dropping "+timeStamp+"  "+lastRtpTime+" "+channel.getRTPTimeStampDelta());
						int tmp = indexLength;

						// A stamp within 4096 of Integer.MIN_VALUE becomes the new reference, so
						// stamps after a wraparound are accepted again.
						if(timeStamp < (-2147483648+4096)){
							lastRtpTime = timeStamp;
						}
						return false;

					}else if((timeStamp > 0) && Math.abs(timeStamp-lastRtpTime-delta) > 80){
						DSJUtils.logln(4, "AAC RTP timejump "+timeStamp+"  "+lastRtpTime+" "+Math.abs(timeStamp-lastRtpTime-delta)+"  "+delta);
						if( ((timeStamp-lastRtpTime) == 2048) && (seq < 20) && rateChanged){
							// burstCount is never reset, so after more than 10 such gaps in total
							// the channel is switched to a 2048 interval.
							if (++burstCount > 10) {
								channel.forceAacInterval(2048);
							}
						}
						if(seq < 20) channel.syncTimeStamp(timeStamp);
						if(lastRtpTime < 0){
							lastRtpTime = timeStamp;
							return false;
						}

					}
					lastRtpTime = timeStamp;
					if(payloadOffset+auSize > length) return false;

					// AUs of 48 bytes or less are not sent, but the offsets still advance past
					// them.
					if(auSize > 48) channel.sendPacket(data, payloadOffset, payloadOffset + auSize, timeStamp, seq, marked);
					h += indexLength;
					payloadOffset += auSize;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return true;
	}

	final int getAuCount(){
		// Never returns less than 1, so callers can divide by it.
		return auCount <= 0 ? 1 : auCount;
	}
	
	private byte[][] singleOutput = new byte[1][];
	private byte[] packetBuffer = new byte[1500];

	/**
	 * Builds RFC 3640 payloads from AAC frames, packing several frames into one packet
	 * unless a single frame per packet is used.
	 */
	@Override
	public final byte[][] handleSample(SampleBuffer inData, int RTPHeaderLength){
		int mtu = 1500;
		
		if(inData.getSampleLength() > 700 && auCount > 2){ //divide to MTU
		 	// Example: an 800-byte sample gives 1500/800 = 1 frame per packet.
		 	fragmentsPerSample = Math.max(1, mtu / inData.getSampleLength());
		}

		headerBits = parser.parseInt(3, inData.getSample(), 0, 10, 5220);

		// Out-of-range values mean no header bytes are skipped from the start of the sample.
		if(headerBits < 0 || headerBits > 16) headerBits = 0;

		int coded = inData.getSampleLength() - headerBits;

		if(fragmentsPerSample == 1) {

			int outDataLength = RTPHeaderLength+4+(inData.getSampleLength()-headerBits);
			singleOutput[0] = new byte[outDataLength];
			DSJUtils.writeShort((short) 16, singleOutput[0], RTPHeaderLength);
			// The AU size goes in the upper 13 bits with a 3-bit index of 0; 300 coded bytes give
			// 2400.
			DSJUtils.writeShort((short) (coded<<3), singleOutput[0], RTPHeaderLength+2);
			System.arraycopy(inData.getSample(), headerBits, singleOutput[0], RTPHeaderLength+4, coded);

			return singleOutput;
			
		}

		if(fragmentIndex == 0){
			// Payload starts after the 2-byte length field and one 2-byte header per frame; a
			// 12-byte RTP header and 3 frames give 20.
			writePos = RTPHeaderLength + 2 + 2*fragmentsPerSample;
		}
		DSJUtils.writeShort((short)(16*fragmentsPerSample), packetBuffer, RTPHeaderLength);//AU headers length in bits
		int j = fragmentIndex;
		DSJUtils.writeShort((short)(coded<<3), packetBuffer, RTPHeaderLength+2 + (fragmentIndex++)*2);
		try{
			System.arraycopy(inData.getSample(), headerBits, packetBuffer, writePos, coded);
		}catch(ArrayIndexOutOfBoundsException ex){
			// The frame that did not fit is dropped, and later packets carry one frame fewer.
			if(fragmentsPerSample > 1) fragmentsPerSample--; else throw ex;
			fragmentIndex = 0;
			return null;
		}
		writePos += coded;

		// Intermediate calls return null; the returned array is reused and overwritten by the next
		// completed packet.
		if(fragmentIndex == fragmentsPerSample){
			singleOutput[0] = new byte[writePos];
			System.arraycopy(packetBuffer, 0, singleOutput[0], 0, writePos);
			fragmentIndex = 0;
		}else{
			return null;
		}
		
		return singleOutput;
	}
}
