/*
 * Finds AAC frame headers in a byte buffer and reads fields of an AudioSpecificConfig bit by bit,
 * returning one requested field or logging them. getHeader scans for a 0xFF byte followed by a
 * byte whose top three bits are set and copies six bytes from there. parseInt moves a bit position
 * through the config and returns as soon as the request code matches.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class AacParser extends BitstreamParser {

	private static int[] samplerate = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
		12000, 11025,  8000,     0,    0,     0,     0};

	private static String[] profile = {"Main profile", "Low Complexity profile (LC)",
		"Scalable Sample Rate profile (SSR)", "(reserved)", "AAC_MAIN", "AAC_LC", "AAC_SSR", "AAC_LTP"};
	
	AacParser() {
		this.type = 5;
	}
	
	public byte[] getHeader(int parameter, byte[] frame) {
		switch(parameter) {
		case 1:
			return frame;
		case 2:
			// Stopping six bytes before the end keeps the six-byte copy inside the array; no match
			// gives null.
			for (int i=0; i<frame.length-6; i++) {
				if (((int)frame[i] & 0xFF) == 0xFF && ((int)frame[i+1] & 0xFF) >> 5 == 0x7) {
					DSJUtils.logln(3, "AAC header at: "+i);			
					byte[] header = new byte[6];
					System.arraycopy(frame, i, header, 0, header.length);
					return header;
				}
			}
			break;
		}
		return null;	
	}
	
	public int parseInt(int parameter, byte[] data, int offset, int length, int request) {
		switch(parameter) {
		case 2:
			// Bit position example: offset 2 gives bit 16, so the object type spans bits 16 to 20,
			// the sample rate index bits 21 to 24 and an explicit rate bits 25 to 48.
			int bp = offset << 3;
			int audioObjectType = getBits2(data, bp, 5);
			if (request == 5200) return audioObjectType;
			bp += 5;
			int samplerateIndex = getBits2(data, bp, 4);
			if (request == 5201) return samplerateIndex;
			bp += 4;
			int samplerate = -1;
			// an explicit 24 bit sample rate follows only for index 15
			if (samplerateIndex == 0xF) {
				samplerate = getBits2(data, bp, 24);
				if (request == 5202) return samplerate;
			}
			if (request > 0) break;
			DSJUtils.logln("AAC_AudioSpecificConfig:");
			DSJUtils.logln("   audio_object_type: "+audioObjectType);
			DSJUtils.logln("   sample_rate_index: "+samplerateIndex);
			DSJUtils.logln("   sample_rate: "+samplerate);
			break;
		case 1:
			if (request == 5100) return getBits2(data, offset, 16);
			if (request < 0) DSJUtils.log("   AU Headers length: "+DSJUtils.getBits(data, 0, 16));
			break;
		}
		return -1;
	}
	
}
