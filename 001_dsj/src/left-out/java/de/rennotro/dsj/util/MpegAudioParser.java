/*
 * Finds MPEG audio frame headers and decodes their version, layer, bitrate, sample rate and
 * channel mode. getHeader scans for a sync pattern and accepts a four-byte candidate only after
 * matchesPrevious has seen the same first three bytes just before. That check keeps state in
 * previousHeader across candidates and calls. parseInt then reads fields from an accepted header,
 * with getBitrate and the tables supplying the rates.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class MpegAudioParser extends BitstreamParser {

	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000, 22050 };
	/**
	 * Indexed by the two version bits: 0 maps to 25, 1 to 0, 2 to 2 and 3 to 1.
	 */
	private static final int[] VERSION_INDEX = { 25, 0, 2, 1 };
	private static final int[] LAYER_INDEX = { 0, 3, 2, 1 };
		
	private int[] BITRATES_LAYER1 = { 0, 32, 64, 96, 128, 160, 192, 224,
		256, 288, 320, 352, 384, 416, 448, -1 };
	private int[] BITRATES_LAYER2 = { 0, 32, 48, 56, 64, 80, 96, 112,
		128, 160, 192, 224, 256, 320, 384, -1 };
	private int[] BITRATES_LAYER3 = { 0, 32, 40, 48, 56, 64, 80, 96,
		112, 128, 160, 192, 224, 256, 320, -1 };
	
	private int[] BITRATES_V2_LAYER1 = { 0, 32, 48, 56, 64, 80, 96, 112,
		 128, 144, 160, 176, 192, 224, 256, -1 };
	private int[] BITRATES_V2_LAYER23 = { 0, 8, 16, 24, 32, 40, 48, 56,
		64, 80, 96, 112, 128, 144, 160, -1 };
	
	/**
	 * Starts null, so the first candidate is compared with a zeroed array and never matches. It
	 * then holds the last rejected candidate and is cleared after a match.
	 */
	private byte[] previousHeader;

	MpegAudioParser() {
		this.type = 3;
	}
	
	public byte[] getHeader(int parameter, byte[] frame) {
		return getHeader(parameter, frame, 0, frame.length);
	}
	
	public byte[] getHeader(int parameter, byte[] frame, int offset) {
		return getHeader(parameter, frame, offset, frame.length);
	}
	
	public byte[] getHeader(int parameter, byte[] frame, int offset, int length) {
		// A length below offset is taken as a count from offset: offset 100 and length 50 scan up
		// to byte 150.
		if (length < offset)
			length += offset;
		byte[] header;
	
		switch (parameter) {
		case 30:
			for (int i=offset; i<length-6; i++) {
				// Sync test: a 0xFF byte followed by a byte other than 0xFF whose top three bits
				// are set.
				if (((int)frame[i] & 0xFF) == 0xFF && ((int)frame[i+1] & 0xFF) != 0xFF &&
					(((int)frame[i+1] & 0xFF) >> 4 == 0xF || ((int)frame[i+1] & 0xFF) >> 5 == 0x7)) {
				
					DSJUtils.logln(8, "MPA header at: "+i);				
					int bitrateIndex = (((int)frame[i+2] & 0xFF) >> 4);
					// Bitrate index 15 ends the whole search with null rather than moving on to
					// the next byte.
					if (bitrateIndex >= 15) return null;
					header = new byte[4];
					System.arraycopy(frame, i, header, 0, header.length);
					if (matchesPrevious(header)) return header;
				}
			}
			break;
		}
		return null;
	}
		
	// A header is only accepted once the same first three bytes were seen in the previous call
	private boolean matchesPrevious(byte[] header) {
		if (previousHeader == null) previousHeader = new byte[header.length];
		int i = 0;
		// Compares only the first three bytes, so the fourth byte may differ between the two
		// candidates.
		for (; i<3; i++) {
			if (previousHeader[i] != header[i]) {
				previousHeader = header;
				return false;
			}
		}
		previousHeader = null;
		return true;
	}

	public int parseInt(int parameter, byte[] frame, int offset, int length, int request) {
		switch(parameter) {
		case 30:
			// For header bytes FF FB 90 64: version bits 3 give 1, layer bits 1 give 3, bitrate
			// index 9 gives 128, sample rate index 0 gives 44100, and channel mode is 1.
			int version = VERSION_INDEX[(frame[offset+1] >> 3) & 0x03];
			if (request == 3000) return version;
			int layer = LAYER_INDEX[(frame[offset+1] >> 1) & 0x03];
			if (request == 3001) return layer;
			int crc = frame[offset+1] & 0x1;
			int bitrateIndex = ((int)frame[offset+2] & 0xFF) >> 4;
			if (request == 3005) return bitrateIndex;
			if (request == 3004) return getBitrate(version, layer, bitrateIndex);
			int sampleRateIndex = (frame[offset+2] >> 2) & 0x03;
			if (request == 3007) return sampleRateIndex;
			if (request == 3006) {
				// Version 2 halves the version 1 rates and version 25 quarters them; any other
				// version gives -1.
				if (version == 1) return SAMPLE_RATES[sampleRateIndex];
				else if (version == 2) return SAMPLE_RATES[sampleRateIndex]/2;
				else if (version == 25) return SAMPLE_RATES[sampleRateIndex]/4;
				return -1;
			}
			int pad = (frame[offset+2] & 0x02) >> 1;
			int channelMode = (frame[offset+3] >> 6) & 0x03;
			if(request == 3008) return channelMode;
			
			// Positive requests that matched nothing return -1 without logging.
			if (request > 0) break;

			DSJUtils.logln("MPAHeader:");
			DSJUtils.logln("   version: "+version);
			DSJUtils.logln("   layer: "+layer);
			DSJUtils.logln("   crc: "+crc);
			DSJUtils.logln("   bitrateIndex: "+bitrateIndex);
			DSJUtils.logln("   bitrate: "+getBitrate(version, layer, bitrateIndex)+"kbps");
			DSJUtils.logln("   samplerateIndex: "+sampleRateIndex);
			DSJUtils.logln("   samplerate: "+SAMPLE_RATES[sampleRateIndex]);			
			DSJUtils.logln("   pad: "+pad);
			DSJUtils.logln("   channelmode "+ channelMode);
			DSJUtils.logln("   stereomode Ext "+((frame[offset+3]>>4) & 0x03));
			DSJUtils.logln("   emphasis "+(int)(frame[offset+3]&0x3));
			break;				
		}
		return -1;
	}

	/**
	 * Returns 0 for reserved versions and, in version 1, for reserved layer 0. Version 2.5 uses the
	 * version 2 tables. Example: version 1, layer 3, index 9 gives 128.
	 */
	private int getBitrate(int version, int layer, int bitrateIndex) {
		switch(version) {
		case 1:
			if (layer == 1) return BITRATES_LAYER1[bitrateIndex];
			else if (layer == 2) return BITRATES_LAYER2[bitrateIndex];
			else if (layer == 3) return BITRATES_LAYER3[bitrateIndex];
			break;
		case 2:
		case 25:
			return layer == 1 ? BITRATES_V2_LAYER1[bitrateIndex] : 
				BITRATES_V2_LAYER23[bitrateIndex];
		}
		return 0;
	}
}
