/*
 * Decodes G.711 mu-law and A-law bytes and 4-bit DVI4 ADPCM blocks into 16-bit PCM, then passes
 * each decoded packet to the channel with the original timestamp, sequence and marker.
 * setSDPCodecInfo supplies the numeric payload type that selects the decoder in handlePacket.
 * prescan derives the sample rate and channel count from the media subtype, builds the expansion
 * table for the law codecs and sets ready2; handlePacket refuses packets until then. The output
 * buffer is reused and grows only when a packet needs more room.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * Handler for DVI4 ADPCM (payload types 5, 6, 16 & 17), mu-law (0, 1)
 * and A-law (8) audio, decoding to 16 bit PCM.
 */
public class ADPCM_RTPHandler extends RTPHandler {
	/**
	 * Numeric RTP payload type; it chooses the decoding branch in handlePacket.
	 */
	private int payloadType;
	// byte order of the decoded samples
	private boolean littleEndian = true;
	/**
	 * Only the first idx bytes of this buffer are sent for each packet.
	 */
	private byte[] outBuffer;
	
	// **************************************************
	// Adaptive Differential Pulse Code Modulation (ADPCM)
	// **************************************************
	private int[] indexAdjust =	{   -1, -1, -1, -1, 2, 4, 6, 8,	-1, -1, -1, -1, 2, 4, 6, 8	};
	/**
	 * Step sizes indexed by the step index, which is clamped to 0..88; after each nibble the index
	 * moves by indexAdjust[code], down 1 for magnitudes 0-3 and up 2, 4, 6 or 8 for 4-7, whatever
	 * the sign bit.
	 */
	private int[] stepTable = {	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19,
									21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
									73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190,
									209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
									544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
									1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
									3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
									7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
									16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

/**
 * 256-entry tables mapping a code byte to a signed 16-bit sample.
 */
private short[] ulawTable, alawTable;
	
private boolean ready2;
private DSMediaType mediaType2;
private RTPChannel channel2;
	
	ADPCM_RTPHandler(DSMediaType mediaType, RTPChannel channel) {
		this.mediaType2 = mediaType;
		this.channel2 = channel;
		// Ready at once only when sample rate and channel count are already known.
		this.ready2 = this.mediaType2.getSampleRate() != 0 && this.mediaType2.getNumChannels()!= 0;
		
	}
	
	public boolean prescan(byte[] data, int packetEnd) {
		// Each byte after the 4-byte block header holds two 4-bit samples that become two 2-byte
		// samples, so the data size is (packetEnd - 4) * 4.
		if(mediaType2.getSubType() == DSJUtils.subTypeFromFCC("DVI4")) {
				switch(payloadType) {
					case 5: mediaType2.setSampleRate(8000); break;
					case 6: mediaType2.setSampleRate(16000); break;
					case 16: mediaType2.setSampleRate(11025); break;
					case 17: mediaType2.setSampleRate(22050); break;
				}
				mediaType2.setNumChannels(1);
				mediaType2.setDataSize(((packetEnd - 4) << 2));
				ready2 = true;
		} else if(mediaType2.getSubType() == DSJUtils.subTypeFromFCC("ALAW") || mediaType2.getSubType() == DSJUtils.subTypeFromFCC("PCMA")) {
			alawTable = buildTable(8);
			mediaType2.setSampleRate(8000);
			mediaType2.setNumChannels(1);
			// One code byte becomes one 2-byte sample.
			mediaType2.setDataSize(packetEnd << 1);
			ready2 = true;
		} else if(mediaType2.getSubType() == DSJUtils.subTypeFromFCC("PCMU") || mediaType2.getSubType() == DSJUtils.subTypeFromFCC("ULAW")) {
			ulawTable = buildTable(1);
			mediaType2.setSampleRate(8000);
			mediaType2.setNumChannels(1);
			ready2 = true;
		}
		
		// A recognised subtype relabels the media type as 16-bit PCM and sets the channel clock to
		// the sample rate.
		if(ready2) {
			int subType = mediaType2.getSubType();
			String fourCC = new String(new byte[]{(byte)subType, (byte)(subType >> 8), (byte)(subType >> 16), (byte)(subType >>> 24)}).toLowerCase();
			mediaType2.setFormatType(fourCC.contains("div") || fourCC.contains("ulaw") || fourCC.contains("linear") || fourCC.contains("pcm") ? 0 : fourCC.contains("mpeg") ? 2 : -1);
			mediaType2.setSubType(100);
			mediaType2.setFormatType(0);
			mediaType2.setSampleSize(16);
			channel2.setClockRate(mediaType2.getSampleRate());
		}
		return ready2;
	}
	
	public void setSDPCodecInfo(String str) {
		// The string must be a bare decimal number, or Integer.parseInt throws
		// NumberFormatException.
		payloadType = Integer.parseInt(str);
	}
	
	public boolean handlePacket(byte[] data, int pos, int packetEnd, int sequence, int RTPTime, int marker) {
		
		if(!ready2) return false;

		try {
			int idx = 0;
			switch (payloadType) {
			
			case 0:
			case 1:
				// Each law byte becomes one 16-bit sample, low byte first when littleEndian; 160
				// input bytes give 320 output bytes.
				if(outBuffer == null || outBuffer.length < (packetEnd - pos)*2)
					outBuffer = new byte[(packetEnd - pos)*2];
				for (int i = 0; i < packetEnd - pos; i++) {
					if(littleEndian) {
						outBuffer[i*2] = (byte) ulawTable[data[pos+i]&0xFF];
						outBuffer[i*2+1] = (byte) (ulawTable[data[pos+i]&0xFF]>>8);
					} else {
						outBuffer[i*2+1] = (byte) ulawTable[data[pos+i]&0xFF];
						outBuffer[i*2] = (byte) (ulawTable[data[pos+i]&0xFF]>>8);
					}
				}
				idx = (packetEnd - pos)*2;
				break;
				
			case 5:
			case 6:
			case 16:
			case 17:
				if(outBuffer == null || outBuffer.length <  (packetEnd - (pos + 4))*4)
					outBuffer = new byte[(packetEnd - (pos + 4))*4];
				// Two samples per byte after the 4-byte header; 164 bytes from pos give 320
				// samples.
				int bufLen = (packetEnd -(pos + 4))*2;
				
				int predicted=0,index=0,step=0,B=0,code=0;

				// The header starts with a big-endian signed 16-bit predictor, then the step
				// index; pos ends on the index byte, so nibbles begin two bytes later.
				predicted = data[pos++] << 8;
				predicted |= data[pos++] & 0xFF;
                index = data[pos] & 0xFF;
 
                // read position of the first sample nibble
                int readPos = pos + 2;
 
                if(index < 0) index = 0;
                else if(index > 88) index = 88;
 
                // stepBit alternates so that each byte yields its high nibble first, then its low
                // nibble.
                boolean stepBit = false;
                step = stepTable[index];
                                               		
				while(bufLen-- > 0) {
					
					if(stepBit == false) {
						B = data[readPos++];
						code = B >> 4 & 0x0F;
						stepBit = true;
					} else {
						code = B & 0x0F;
						stepBit = false;
					}
					index += indexAdjust[code];
					if(index < 0) index = 0;
					else if(index > 88) index = 88;
		                
					// diff is step/8 plus step, step/2 and step/4 for each set magnitude bit,
					// computed as shifted sums divided by 4; step 16 with magnitude 5 gives (8 +
					// 64 + 16) >> 2 = 22.
					int sign = code & 0x08;
					int delta = code & 0x07;
		                
					int diff = step >> 1;
		                
					if((delta & 0x04) == 0x04) diff += step << 2;
					if((delta & 0x02) == 0x02) diff += step << 1;
					if((delta & 0x01) == 0x01) diff += step;
		                
					diff = diff >> 2;
					if(0 != sign) predicted -= diff;
					else predicted += diff;
					if(predicted > 32767) {
						predicted = 32767;
					} else if(predicted < -32768) {
						predicted = -32768;
					}
					// The new step takes effect from the next code, so each code is scaled by the
					// previous step.
					step = stepTable[index];
		                
					// DVI4 output is always written low byte first, whatever littleEndian says.
					outBuffer[idx++] = (byte) (predicted);/* write PCM sample to output */
					outBuffer[idx++] = (byte) (predicted >> 8);
				}
				break;
				
			case 8:
				if(outBuffer == null || outBuffer.length < (packetEnd - pos)*2)
					outBuffer = new byte[(packetEnd - pos)*2];
				for (int i = 0; i < packetEnd - pos; i++) {
					if(littleEndian) {
						outBuffer[i*2] = (byte) alawTable[data[pos+i]&0xFF];
						outBuffer[i*2+1] = (byte) (alawTable[data[pos+i]&0xFF]>>8);
					} else {
						outBuffer[i*2+1] = (byte) alawTable[data[pos+i]&0xFF];
						outBuffer[i*2] = (byte) (alawTable[data[pos+i]&0xFF]>>8);
					}
				}
				idx = (packetEnd - pos)*2;
				break;
			}
			
				// For a payload type outside the handled cases idx stays 0, so zero bytes are
				// sent.
				channel2.sendPacket(outBuffer, 0, idx, RTPTime, sequence, marker);
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Returns true even after a caught exception.
		return true;
	}
	
	//creates tables to avoid expensive exponent and logarithm operations
	private short[] buildTable(int type) {
		
		// Type 1 fills and returns the mu-law table and type 8 the A-law table; any other type
		// returns null.
		switch(type) {
		
		case 1:
			ulawTable =  new short[256];
			short code ;
			      for (code = 0; code < 256; code++)
			      {
					   int val;
					   // The inverted code gives sign (bit 7), exponent (bits 4-6) and mantissa
					   // (bits 0-3), expanded as ((mantissa | 16) * 2 + 1) << (exponent + 2) minus
					   // the bias 132; code 0xFF inverts to 0 and gives 132 - 132 = 0.
					   int expo = (byte) ~code;
					   boolean sign = (expo & 0x80) != 0;
					   expo &= 0x70;
					   expo >>= 4;
					   int mant = (byte) ~code;
					   mant &= 0x0f;
					   mant |= 16;
					   mant <<= 1;
					   mant++;
					   mant <<= expo + 2;
					   val  = mant - 33 * 4;
		          if(!sign)
		              ulawTable[code] = (short)(val);
		          else
		        	  ulawTable[code] = (short)(-val);
		      }
			return ulawTable;
			
		case 8:
			alawTable = new short[256];
			for (code = 0; code < 256; code++){
				// XOR with 0xD5 undoes the A-law bit inversion; the value is mantissa * 16 + 8,
				// plus 0x100 from exponent 1, shifted left by exponent - 1 from exponent 2 on;
				// code 0xD5 becomes 0 and gives 8.
				byte cw = (byte)(code ^ 0xD5);
				boolean sign = (cw & 0x80) != 0;
				int expo = (cw & 0x70) >> 4;
				int data = (cw &= 0x0F) << 4;
				data += 8;
				if(expo != 0)
					data += 0x100;
				if(expo > 1)
					data <<= expo - 1;
				
				if(!sign)
					 alawTable[code] =(short)data;
				else
					  alawTable[code] = (short)-data; 
			}
			return alawTable;
	}
		return null;
	}
}
