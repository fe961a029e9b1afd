/*
 * Reassembles AAC access units from RTP payloads that begin with a 16-bit AU-headers-length field
 * followed by per-unit size and index fields, and passes each unit to the channel with its own
 * timestamp. prescan and handlePacket divide by sizeLength + indexLength, so setSDPCodecInfo has
 * to set those widths first; it also reads the codec config, whose sampling frequency index
 * selects the sample rate. prescan looks for the largest AU index, and a value above zero switches
 * to interleaving with a grid of PacketBuffers. handlePacket either reorders units through that
 * grid or sends each unit in order, with timestamps spaced by the channel's timestamp delta.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**
 * Depacketizer for Advanced Audio Codec data (audio/MPEG4-GENERIC).
 */
public class AAC_RTPHandler extends RTPHandler{
	
	/**
	 * maxIndex stays -1 until prescan reads AU indices; currentIndex is the current packet's
	 * position within an interleave group, baseTimestamp the RTP time the group's output
	 * timestamps count from, and sentCount the number of units sent since that base.
	 */
	private int maxIndex = -1, currentIndex = -1, sentCount, baseTimestamp, lastTimestamp, lastTime, packetCount ;
	/**
	 * Bit widths of the AU-size, AU-index and AU-index-delta fields, taken from the sizelength,
	 * indexlength and indexdeltalength SDP parameters.
	 */
	private int sizeLength, indexLength, indexDeltaLength;
	private int auCount = 0;
	/* upper limit for the number of access units in one packet; an interleave group spans
	 * (maxIndex + 1) packets of (maxIndex + 1) units each, so maxIndex stays below it as well
	 */
	private static final int MAX_AU_COUNT = 10;
	/**
	 * Selects the interleaved path in handlePacket; it is set from SDP when both constantDuration
	 * and maxDisplacement appear, and forced on by prescan when maxIndex > 0.
	 */
	private boolean constantDuration;
	/**
	 * Holds (maxIndex + 1) squared buffers indexed by auIdx; with maxIndex 2 that is 9 slots.
	 */
	private Vector interleavedBuffers;
	
	/* mapping of the sampling frequency index in the codec config to the sample rate
	 */
	private final int[] sampleRates = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350,
			0, 0, 0} ;
	
	
	AAC_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = mediaType;
		// ready starts true only when a format block already exists; otherwise setSDPCodecInfo
		// sets it.
		ready = this.mediaType.getFormatBlockSize() != 0;
		// The 2-byte AU-headers-length field, which checkForHeader adds to packetSize.
		payloadLength = 2;
		parser = BitstreamParser.createForType(BitstreamParser.AAC);
	}

	public void setSDPCodecInfo(String str) {
		if(str.indexOf("AAC-lbr") == -1) {
			str.indexOf("AAC-hbr");
		}
		constantDuration = str.indexOf("constantDuration") != -1 && str.indexOf("maxDisplacement") != -1;
		str.indexOf("constantSize");
		sizeLength = parseIntParam(str, "sizelength");
		indexLength = parseIntParam(str, "indexlength");
		indexDeltaLength = parseIntParam(str, "indexdeltalength");
		parseIntParam(str, "profile-level-id");
		// The config value runs from after config= to the next semicolon, or to the end of the
		// string.
		String cfgStr = str.substring(str.indexOf("config=") + 7);
		if(cfgStr.indexOf(";") > 0)
			cfgStr = cfgStr.substring(0, cfgStr.indexOf(";"));
		byte[] fBlB = hexToBytes(cfgStr);
		
		// The 4-bit frequency index spans the low 3 bits of the first config byte and the top bit
		// of the second; bytes 0x12 0x10 give (2 << 1) | 0 = 4, which selects 44100.
		int samplingFreqIndex = ((fBlB[0] & 0x07) << 1) | ((fBlB[1]&0xFF) >> 7);
		mediaType.setSampleRate(sampleRates[samplingFreqIndex]);
		
		mediaType.setFormatBlock(fBlB);
		ready = true;
	}
	
	public String getMIMEType() {
		return "audio/MPEG4-GENERIC";
	}
	
	public boolean prescan(byte[] data, int len) {
		if(maxIndex < 0) {
			// AU-headers-length is a count of bits, not bytes.
			int AULSize = DSJUtils.getBits(data, 0, 16);
			
			if(len < AULSize) return false;
			// Each AU header is sizeLength + indexLength bits; 32 header bits with 13-bit sizes
			// and 3-bit indices give 2 units.
			auCount = AULSize / (sizeLength + indexLength);
			if(auCount > MAX_AU_COUNT) {
				DSJUtils.logln(1, "AAC, invalid number of AUs: "+auCount);
				return false;
			}
			if(indexLength > 0 || indexDeltaLength > 0) {
				int eos = 16;
				// Headers start at bit 16, after the length field; each index follows its size
				// field, and the largest index read becomes maxIndex.
				for (int i = 0; i < auCount; i++) {
					eos += sizeLength;
					maxIndex = Math.max(maxIndex, DSJUtils.getBits(data, eos , indexLength));
					eos += indexLength;
				}
			}
			// maxIndex is reset to -1 so that the next prescan call parses its packet again.
			if(maxIndex >= MAX_AU_COUNT) {
				DSJUtils.logln(1, "AAC, invalid AU index: "+maxIndex);
				maxIndex = -1;
				return false;
			}
		}
		
		// With maxIndex 2 this allocates 3 x 3 = 9 buffers of 500 bytes.
		if(maxIndex > 0) {
			constantDuration = true;
			interleavedBuffers = new Vector();
			for (int i = 0; i < ((maxIndex + 1) * (maxIndex + 1)); i++) {
				interleavedBuffers.add(new PacketBuffer(500));
			}
		}
		
		return ready;
	}
	
	public void notifyStreamEvent(int i, int j) {
		// After event 10, the next unit in the non-interleaved path only re-anchors lastTime and
		// its packet is dropped.
		if(i == 10)
			lastTime = -1;
	}
	
	public int checkForHeader(byte[] data, int packetEnd) {
		// When packetEnd equals packetSize plus the 2-byte length field, this returns packetSize -
		// 1 as the header start and clears packetSize; otherwise packetEnd passes through.
		if(packetSize > 0 && packetEnd == packetSize + payloadLength) {
			DSJUtils.getBits(data, packetSize, 16);
			if(sizeLength > 0)
				DSJUtils.getBits(data, packetSize + 16, sizeLength);
			int hStart = packetSize - 1;
			packetSize = -1;
			return hStart;
		}
		return packetEnd;
	}

	/**
	 * Returns false when a packet is rejected and true otherwise, including after a caught
	 * exception.
	 */
	public boolean handlePacket(byte[] data, int pos, int packetEnd, int sequence, int RTPTime, int marker) {
		try {
			if(packetCount < 50) {
				packetCount++;
			}
			int AULSize = DSJUtils.getBits(data, pos, 16);
			// Unit data follows the 2-byte length and the header bits rounded down to whole bytes;
			// 32 header bits give sStart = 2 + 4 = 6.
			int sStart = 2 + (AULSize / 8);
			int sEnd = 0;
			auCount = AULSize / (sizeLength + indexLength);
			if(auCount > MAX_AU_COUNT) {
				DSJUtils.logln(1, "AAC, invalid number of AUs: "+auCount);
				return false;
			}
			
			if(packetEnd < AULSize/8) return false;
			
			// eos is a bit offset, so the byte position is multiplied by 8.
			int eos = (pos << 3) + 16;
			// Sums every AU size into sEnd for the bounds check against packetEnd.
			for (int i = 0; i < auCount; i++) {
				sEnd += DSJUtils.getBits(data, eos, sizeLength);
				eos += sizeLength;
				eos += indexLength;
			}
			
			eos = (pos << 3) + 16;
			int sPos = pos + sStart;
			int auIdx = 0;
			if(constantDuration) {
				int timeJump = RTPTime - lastTimestamp;
				lastTimestamp = RTPTime;
				// A jump larger than one delta starts a new group: currentIndex is set to maxIndex
				// so that the step below wraps it to 0, and baseTimestamp restarts here.
				if(timeJump > channel.getRTPTimeStampDelta()) {
					if(currentIndex != maxIndex) {
						currentIndex = maxIndex;
					}
					baseTimestamp = RTPTime;
				}
				// currentIndex cycles through 0..maxIndex on consecutive packets, and auIdx starts
				// at that position.
				if(currentIndex <  maxIndex) {
					currentIndex++;
					auIdx = currentIndex;
				} else {
					currentIndex = 0;
					sentCount = 0;
				}
			}
			
			if(sEnd > packetEnd) return false;
			
			for(int i = 0; i < auCount; i++) {
				int sectionSize = DSJUtils.getBits(data, eos, sizeLength);
				eos += sizeLength;
				if(constantDuration) {
					DSJUtils.getBits(data, eos, indexLength);
					eos += indexLength;
					// Each further unit lands maxIndex + 1 slots later; with maxIndex 2, packet 1
					// stores units in slots 1, 4 and 7.
					if(i > 0)
						auIdx += maxIndex +1;
					switch(i) {
						case 0:
						// Every packet's first unit is sent immediately, timestamped baseTimestamp
						// plus sentCount deltas.
						channel.sendPacket(data, sPos, sPos + sectionSize, baseTimestamp + (sentCount * channel.getRTPTimeStampDelta()), sequence, marker);
						sentCount++;
							if(data[sPos] != (byte)0x21 && data[sPos-1] == 0x21) sPos--;
						
						// On the group's last packet, slots maxIndex + 1 up to 2 * maxIndex
						// follow; with maxIndex 2 those are slots 3 and 4.
						if(currentIndex == maxIndex) {
							
							for (int a = maxIndex + 1; a < maxIndex + 1 + maxIndex; a++) {
								PacketBuffer pb = (PacketBuffer)interleavedBuffers.get(a);
								channel.sendPacket(pb.getData(), 0, pb.getLength(), baseTimestamp + (sentCount * channel.getRTPTimeStampDelta()), sequence, 0);
								sentCount++;
							}
						}
						break;
						
						
						default:
						// Before the group's last packet, later units are stored in their slot; on
						// the last packet they are sent directly, followed by the buffered slots
						// after auIdx up to the second-to-last slot.
						if(currentIndex < maxIndex) {
							// buffer interleaved units until the group is complete
							PacketBuffer pb = (PacketBuffer)interleavedBuffers.get(auIdx);
								if(data[sPos] != 0x21 && data[sPos - 1] == 0x21) sPos--;
							pb.fill(data, sPos, sPos + sectionSize);
						} else {
							if(data[sPos] != 0x21 && data[sPos - 1] == 0x21) sPos--;
							channel.sendPacket(data, sPos, sPos + sectionSize, baseTimestamp + (sentCount * channel.getRTPTimeStampDelta()), sequence, marker);
							sentCount++;
							if(i < auCount) {
								for (int a = auIdx + 1; a < interleavedBuffers.size() - 1; a++) {
									PacketBuffer pb = (PacketBuffer)interleavedBuffers.get(a);
									
									channel.sendPacket(pb.getData(), 0, pb.getLength(), baseTimestamp + (sentCount * channel.getRTPTimeStampDelta()), sequence, 0);
									sentCount++;
								}
							}
						}
						break;
					}
					sPos += sectionSize;
				} else {
					// Units are spaced by the timestamp delta, or by 1024 when it is negative;
					// RTPTime 9000 with delta 1024 gives 9000, 10024, 11048.
					int incr = 0;
					if(channel.getRTPTimeStampDelta() < 0)
						incr = 1024;
					else incr = channel.getRTPTimeStampDelta();
					int packetTime = RTPTime + i * incr;
					// A unit earlier than the last one sent drops the rest of the packet, unless
					// lastTime is 0.
					if(lastTime != 0 && packetTime < lastTime) {
						DSJUtils.logln(4, "AAC RTP time went backwards, dropping "+packetTime+"  "+lastTime+" "+channel.getRTPTimeStampDelta());
						return false;
					}
					// Any gap other than one increment is logged; within the first 20 sequence
					// numbers it resyncs the channel clock, and after a reset (negative lastTime)
					// it only re-anchors lastTime and drops the packet.
					if(packetTime > 0 && packetTime - lastTime != incr) {
						DSJUtils.logln(5, "AAC RTP timejump "+packetTime+"  "+lastTime);
						if(sequence < 20)
							channel.syncTimeStamp(packetTime);
						if(lastTime < 0) {
							lastTime = packetTime;
							return false;
						}
					}
					lastTime = packetTime;
					if(sPos + sectionSize > packetEnd) {
						return false;
					}
					// Units whose first byte is 0 are not sent, but sPos still moves past them.
					if(data[sPos] != 0x0)
						channel.sendPacket(data, sPos, sPos + sectionSize, packetTime, sequence, marker);
					eos += indexLength;//eliminate index or delta index
					sPos += sectionSize;
				}
			}
			return true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	final int getAuCount() {
		// Returns 1 while auCount is 0 or negative.
		return auCount <= 0 ? 1 : auCount;
	}
	
	
}
