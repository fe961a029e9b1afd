/*
 * Handles MPEG audio for an RTP channel. The handler is ready once sample rate, channel count and
 * bit rate are known, either from the given media type or from prescan, which waits for two
 * consecutive packets whose frame headers agree and then fills the media type and a 12-byte format
 * block. handlePacket forwards data past a 4-byte prefix, and handleSample packs outgoing samples
 * into one buffer until the next would not fit.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * RTP handler for MPEG-2 Audio (layer I, II, III).
 */
final class MpegAudioHandler extends RTPHandler {

	private byte[] lastHeader;
	private boolean debug;
	
	public MpegAudioHandler(DSMediaType stream, RTPChannel channel) {
		debug = DSEnvironment.getDebugLevel() > 5;
		this.channel = channel;
		this.mediaType = stream;
		// a valid sample rate, number of channels and bitrate
		// means we can pass 
		ready = (this.mediaType.getSampleRate() != 0 && this.mediaType.getNumChannels() != 0 && this.mediaType.getBitRate() != 0);
		// headerSkip is the prefix size that checkForHeader allows for.
		headerSkip = 4;
		// prime parser
		parser = BitstreamParser.createForType(BitstreamParser.MPA);
	}
	
	public final boolean prescan(byte[] rtpPayload, int length) {
		if(ready) {
			return true;
		}
		boolean prescanVerified = false;
		byte[] header;		
		if((header = parser.getHeader(BitstreamParser.MPA_HEADER, rtpPayload)) != null) {
			// The first header is compared against zeros, and any mismatch in the first three
			// bytes makes it the new reference; a match with the previous packet's header verifies
			// the stream and clears the reference.
			if(lastHeader == null) lastHeader = new byte[header.length];
			for(int i = 0; i < 3; i++) {
				if(lastHeader[i] != header[i]) {
					lastHeader = header;
					break;
				}
				if(i == 2) {
					prescanVerified = true;
					lastHeader = null;
				}
			}
		}
		if(prescanVerified) {
			if(debug && header != null) {
				DSJUtils.dump("MPA header: ", header, 0, 4);
				parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, -1);
			}
			byte[] tmpBlock = new byte[4];
			System.arraycopy(header, 0, tmpBlock, 0, 4);
			mediaType.setSampleRate(parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, BitstreamParser.MPA_SAMPLERATE));
			// Channel mode 3 means one channel and every other mode means two; the parsed bit rate
			// is multiplied by 1000, and the second argument is stored as the data size.
			mediaType.setNumChannels((parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, BitstreamParser.MPA_CHANNELS) == 3) ? 1 : 2);
			mediaType.setBitRate(parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, BitstreamParser.MPA_BITRATE) * 1000);
			mediaType.setBitDepth(16);
			mediaType.setDataSize(length);
			mediaType.setFormatBlock(tmpBlock);
			// The 12-byte block gets a layer code at offset 0 (parsed 1, 2 and 3 give 4, 2 and 1)
			// and a mode code at offset 6 (0 and 1 give 1, 2 gives 4, 3 gives 8), and it replaces
			// the 4-byte block set above.
			byte[] formatBlock = new byte[12];
			switch (parser.parseInt(BitstreamParser.MPA_HEADER, tmpBlock, BitstreamParser.MPA_LAYER)) {
							case 0x01 : DSJUtils.writeShort_LE((short)0x0004, formatBlock, 0); break; 
							case 0x02 : DSJUtils.writeShort_LE((short)0x0002, formatBlock, 0); break; 
							case 0x03 : DSJUtils.writeShort_LE((short)0x0001, formatBlock, 0); break; 
			}
			parser.parseInt(BitstreamParser.MPA_HEADER, tmpBlock, BitstreamParser.MPA_BITRATE); 
			switch (parser.parseInt(BitstreamParser.MPA_HEADER, tmpBlock, BitstreamParser.MPA_CHANNELS)) {
							case 0x00 : DSJUtils.writeShort_LE((short)0x0001, formatBlock, 6); break; 
							case 0x01 : DSJUtils.writeShort_LE((short)0x0001, formatBlock, 6); break; // JS 
							case 0x02 : DSJUtils.writeShort_LE((short)0x0004, formatBlock, 6); break; // Dual Mono Channel 
							case 0x03 : DSJUtils.writeShort_LE((short)0x0008, formatBlock, 6); break; // Mono Channel 
			}
			ready = (mediaType.getSampleRate() != 0 && mediaType.getNumChannels() != 0 && mediaType.getBitRate() != 0);
			mediaType.setFormatBlock(formatBlock);
		}
		return ready;
	}

	public final int checkForHeader(byte[] data, int length) {
		if(packetSize > 0) {
			// For example, packetSize 10 with a prefix of 4 matches length 13 and returns 9; the
			// pending index is cleared either way it matches.
			if(length == packetSize + headerSkip - 1) {
				int di = packetSize - 1;
				packetSize = -1;
				return di;
			}
		}
		// Without a pending packetSize, or for any other length, the length passes through
		// unchanged.
		return length;
	}
	
	public final boolean handlePacket(byte[] rtpData, int dataStart, int length, int seqNr, int timeStamp, int sampleType) {
		try{
			// Skips four bytes ahead of the audio data; the length is passed on unchanged and
			// exceptions are ignored.
			dataStart += 4;
			channel.sendPacket(rtpData, dataStart, length, timeStamp, seqNr, sampleType);
		}catch(Exception e) {
		}
		return true;
	}

	private int bufferedLength = 0;
	private byte[][] sampleOut = new byte[1][];
	/**
	 * Holds headerSpace + 4 reserved bytes followed by bufferedLength bytes of pending samples.
	 */
	private byte[] buffer = new byte[1500];
	
	public final byte[][] handleSample(SampleBuffer incoming, int headerSpace) {
		
		// With headerSpace 12, 1000 bytes buffered and 500 incoming need 1516 bytes, which is not
		// under 1500, so the 1016 bytes so far are returned as one sample and the buffer restarts
		// with the 500 new bytes; a sample that fits returns null.
		if(headerSpace + 4 + bufferedLength + incoming.getSampleLength() < buffer.length) { 
			System.arraycopy(incoming.getSample(), 0, buffer, headerSpace + 4 + bufferedLength, incoming.getSampleLength());
			bufferedLength += incoming.getSampleLength();
			return null;
		}else {
			
			sampleOut[0] = new byte[headerSpace + 4 + bufferedLength];
			System.arraycopy(buffer, 0, sampleOut[0], 0, headerSpace + 4 + bufferedLength);
			if(headerSpace + 4 + incoming.getSampleLength() > buffer.length) buffer = new byte[headerSpace + 4 + incoming.getSampleLength()];
			System.arraycopy(incoming.getSample(), 0, buffer, headerSpace + 4, incoming.getSampleLength());
			bufferedLength = incoming.getSampleLength();
			return sampleOut;
		}
	}
	
}
