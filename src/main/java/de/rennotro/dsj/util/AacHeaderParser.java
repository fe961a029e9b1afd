/*
 * Locates and decodes AAC stream headers. getHeader scans a byte range for an ADTS sync pattern
 * and copies out the header bytes. parseInt walks an ADTS header, an AudioSpecificConfig, an ADIF
 * header or an RTP AU-header length bit by bit with readBits. The layout argument picks the
 * format, and the field argument picks which value parseInt returns as soon as it has been read; a
 * negative field logs the whole structure, and an unrecognised positive field yields -1. getHeader
 * calls parseInt to test the ADTS layer bits, and for layout 4 it keeps state in hCount and ph
 * across calls.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class AacHeaderParser extends BitstreamParser {
	/**
	 * Indexed by the 4-bit sampling-frequency index; indices 13 to 15 map to 0, while an
	 * AudioSpecificConfig index of 15 reads an explicit 24-bit rate instead.
	 */
	private static final int[] SAMPLE_RATES = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0
	};
	/**
	 * Only the first four entries are reachable from the ADTS log, because the profile field there
	 * is two bits wide.
	 */
	private static final String[] PROFILE_NAMES = {
		"Main profile", "Low Complexity profile (LC)", "Scalable Sample Rate profile (SSR)", "(reserved)",
		"AAC_MAIN", "AAC_LC",  "AAC_SSR", "AAC_LTP"
	};
	
	AacHeaderParser() {
		parserType = AAC;
	}
	
	@Override
	public final byte[] getHeader(int layout, byte[] data) {
		return getHeader(layout, data, 0, data.length);
	}
	
	@Override
	public final byte[] getHeader(int layout, byte[] data, int start, int end) {
		
		byte[] ret;
		switch(layout) {
		
		case 1:
			// Layout 1 hands back the input array itself rather than a copy.
			return data;
			
		case 2:
		case 3:
		case 4:
			//ADTS: search for the sync word
			for (int i=start; i<end-((layout == 2) ? 6 : 7); i++) {
				// With the two checks below, a candidate is a 0xFF byte followed by a byte from
				// 0xE0 to 0xFE.
				if ((data[i] & 0xFF) != 255) continue;
				//check if not sync mark
				if ((data[i+1] & 0xFF) == 255) continue;
				//first three bits should be set
				if (((data[i+1] & 0xFF)>>5) != 7) continue;
				DSJUtils.dump(7, "AAC header at: " + i, data, i, i+8);
				//only accept headers whose layer field is 0
				if (layout == 3 && parseInt(3, data, i, 12, 5212)!=0) continue;
				if (layout == 4 && parseInt(4, data, i, 12, 5212)!=0) continue;
				// Layouts 3 and 4 get a 12-byte array of which only the first 8 bytes are filled
				// and the rest stay zero.
				ret = new byte[(layout == 2) ? 6 : 12];
				System.arraycopy(data, i, ret, 0, (layout == 2) ? 6 : 8);
				//layout 4 only returns a header after it has repeated
				if (layout == 4 && !isRepeatedHeader(ret))
					continue;
				return ret;
			}
		}
		// Reached when no candidate matches, and for any layout other than 1 to 4.
		return null;
	}
	
	
	/**
	 * Matches counted by isRepeatedHeader since its last true result.
	 */
	private int hCount = 0;
	/**
	 * Reference header for isRepeatedHeader; null before the first call and again after each true
	 * result.
	 */
	private byte[] ph;
	
	//Returns true once the first three bytes matched the previous header on two further calls
	private boolean isRepeatedHeader(byte[] data) {
		if (data==null)
			return false;
		// The fresh array is all zeros, so a header starting with the 0xFF sync byte mismatches at
		// index 0 and becomes the stored reference.
		if (ph==null)
			ph = new byte[data.length];
		for (int i=0; i<3; i++) {
			if (ph[i]==data[i])
				continue;
			ph = data;
			return false;
		}
			
        hCount++;
        
        // Trace: the first call stores the header and returns false, a second matching call makes
        // hCount 1 and returns false, and a third makes it 2, resets the state and returns true.
        if (hCount<2)
                return false;
        ph = null;
        hCount =0;
       
		return true;
	}

	
	
	@Override
	public final int parseInt(int layout, byte[] data, int off, int sync, int field) {
		// bitPos is the absolute bit index of byte off; each case advances it field by field.
		int i=0, bitPos = off<<3;
		int obj, samplingIndex;
		switch(layout) {
		
		case AAC_RTP_AU:
			//off is used as a bit position here
			if (field==AU_HL)
				return readBits(data, off, 16);
			if (field<0)
				DSJUtils.log("   AU Headers length: " + DSJUtils.getBits(data, 0, 16));
			break;
			
		// Example: bytes 0x12 0x10 give object type 2 (00010), index 4 (0100, 44100 Hz) and
		// channel configuration 2 (0010).
		case AAC_ASC:
			//AudioSpecificConfig
			obj = readBits(data, bitPos, 5);
			if (field==ASC_OBJECT_TYPE)
				return obj;
			bitPos+=5;
			i = readBits(data, bitPos, 4);
			if (field==ASC_SAMPLE_RATE_IX)
				return i;
			// An index of 15 means the rate follows explicitly, so the table lookup is skipped and
			// the 24-bit value after the index is returned.
			if ((i != 0xf) && (field==ASC_SAMPLE_RATE))
				return SAMPLE_RATES[i];
			bitPos+=4;
	        int samplingRate = -1;
			if (i==0xf) {
				samplingRate = readBits(data, bitPos, 24);
				if (field==ASC_SAMPLE_RATE)
					return samplingRate;
				bitPos+=24;
			}
	        int channelConfig = readBits(data, bitPos, 4);
	        if (field==5203)
	        	return channelConfig;
	        // Parsing stops after the channel configuration, so any other positive field ends here
	        // with -1.
	        if (field>0)
	        	return -1;
			DSJUtils.logln(5, "AAC_AudioSpecificConfig:");
			DSJUtils.logln(5, "   audio_object_type: " + obj);
			DSJUtils.logln(5, "   sample_rate_index: " + i);
			// samplingRate stays -1 unless an explicit rate was read, and that chooses between the
			// table entry and the explicit value.
			DSJUtils.logln(5, "   sample_rate: " + ((samplingRate<0) ? SAMPLE_RATES[i] : samplingRate));
			DSJUtils.logln(5, "   channel_config: " + channelConfig);
			//we'd have more to parse..
			break;
			
		case 3:
		case 4:
			//ADTS
			if (readBits(data, bitPos, 12) != 4095)
				return -1;
			bitPos+=12;
						
			// Reading with bitPos++ consumes a one-bit field and advances in the same step.
			int id = readBits(data, bitPos++, 1);
			if (field==5211)
				return id;

			int lay = readBits(data, bitPos, 2);
			if (field==5212)
				return lay;
			bitPos+=2;

			int protection_absent = readBits(data, bitPos++, 1);
			if (field==5213)
				return protection_absent;

			int profile = readBits(data, bitPos, 2);
			if (field==5214)
				return profile;
			bitPos+=2;

			//= samplingrateindex
			samplingIndex = readBits(data, bitPos, 4);
			if (field==5215)
				return samplingIndex;
			if (field==5216)
				return SAMPLE_RATES[samplingIndex];
			bitPos+=4;

			bitPos++; //private field

			int chCfg = readBits(data, bitPos, 3);
			if (field==5217)
				return chCfg;
			bitPos+=3;
			
			int org_copy = readBits(data, bitPos++, 1);

			int home = readBits(data, bitPos++, 1);

			int emphasis = -1;
			// Reading emphasis only when id is 0 shifts every later field by two bits.
			if (id==0) { //This bit indicates usage of the emphasis field 
				emphasis = readBits(data, bitPos, 2);
				bitPos+=2;
			}

			//variable headers
			int copyright_id = readBits(data, bitPos++, 1);

			int copyright_id_start = readBits(data, bitPos++, 1);

			int frame_length = readBits(data, bitPos, 13);
			if (field==5218)
				return frame_length;
			bitPos+=13;

			int buffer_fullness = readBits(data, bitPos, 11);
			bitPos+=11;
			
			int ndata = readBits(data, bitPos, 2);
			bitPos+=2;
			
			if (protection_absent==0) {
				readBits(data, bitPos, 16); //crc
				bitPos+=16;
			}
			// The length is relative to off: 56 bits (id 1, no CRC) give 7 bytes, 58 bits with
			// emphasis still give 7 because the shift floors, and the 16-bit CRC raises both to 9.
			if (field==5220 || field==5230)
				return (bitPos>>3) - off;

			if (field>0)
				return -1;

			DSJUtils.logln("AAC_ADTS:");
			DSJUtils.logln("   ID: "+id);
			DSJUtils.logln("   layer: "+lay+((lay==0) ? " (MPEG4)" : " (MEG2)"));
			DSJUtils.logln("   protection_absent: "+protection_absent);
			DSJUtils.logln("   profile: "+profile+" ("+PROFILE_NAMES[profile]+")");
			DSJUtils.logln("   sampling_frequency_index: "+samplingIndex+" ("+SAMPLE_RATES[samplingIndex]+")");
			DSJUtils.logln("   channel_configuration: "+chCfg);
			DSJUtils.logln("   org_copy: "+org_copy);
			DSJUtils.logln("   home: "+home);
			if (id==0)
				DSJUtils.logln("   emphasis: "+emphasis);
			DSJUtils.logln("   copyright_identification_bit: "+copyright_id);
			DSJUtils.logln("   copyright_identification_start: "+copyright_id_start);
			DSJUtils.logln("   aac_frame_length: "+frame_length);
			DSJUtils.logln("   adts_buffer_fullness: "+buffer_fullness);
			DSJUtils.logln("   no_raw_data_blocks_in_frame: "+ndata);
			DSJUtils.logln("   header length: "+bitPos+" bits, ("+(bitPos/8)+" bytes)");
	        break;

		case 5:
			//ADIF
			i = readBits(data, bitPos, 32);
			// The first 32 bits at off must equal what DSJUtils.subTypeFromFCC returns for "ADIF",
			// otherwise the call ends with -1.
			if (i != DSJUtils.subTypeFromFCC("ADIF", true)) {
				if (field<0) DSJUtils.logln("not an ADIF header");
				return -1;
			}
			bitPos+=32;
			
			i=readBits(data, bitPos++, 1); //copyright id present
			if (i!=0)
				bitPos+=72; //skip the copyright id
			org_copy = readBits(data, bitPos++, 1);
			home = readBits(data, bitPos++, 1);
			int bitstream_type = readBits(data, bitPos++, 1);
			int bitrate = readBits(data, bitPos, 23);
			if (field== 5240)
				return bitrate;
			bitPos+=23;
			// The 4-bit count stores elements minus one, so a stored 0 means one program config
			// element.
			int elements = readBits(data, bitPos, 4)+1;
			bitPos+=4;
            if (field<0) {
    			DSJUtils.logln("AAC_ADIF:");
    			DSJUtils.logln("   org_copy: "+org_copy);
    			DSJUtils.logln("   home: "+home);
    			DSJUtils.logln("   bitstream_type: "+bitstream_type);
    			DSJUtils.logln("   bitrate: "+bitrate);
    			DSJUtils.logln("   num_program_config_elements: "+elements);
            }

			// Fields 5241 to 5243 are answered from the first element, because the loop returns
			// during its first pass.
			for (int e=0; e<elements; e++) {
				if (bitstream_type==0) {
					readBits(data, bitPos, 20); //adif_buffer_fullness
					bitPos+=20;
				}
				int elementTag = readBits(data, bitPos, 4);
				bitPos+=4;
				obj = readBits(data, bitPos, 2);
				bitPos+=2;
				samplingIndex = readBits(data, bitPos, 4);
				if (field==5241)
					return samplingIndex;
				if (field==5242)
					return SAMPLE_RATES[samplingIndex];
				bitPos+=4;
				int fel = readBits(data, bitPos, 4);
				if (field== 5243)
					return fel;
				bitPos+=4;
				int sel = readBits(data, bitPos, 4);
				bitPos+=4;
				int bel = readBits(data, bitPos, 4);
				bitPos+=4;
				int lfe = readBits(data, bitPos, 2);
				bitPos+=2;
				int ret = readBits(data, bitPos, 3);
				bitPos+=3;
				int cmt = readBits(data, bitPos, 4);
				bitPos+=4;
				if (field<0) {
					DSJUtils.logln("   program_config_element:");
					DSJUtils.logln("      element_instance_tag: "+elementTag);
					DSJUtils.logln("   \t  object_type: "+obj);
					DSJUtils.logln("      sampling_frequency_index: "+samplingIndex);
					DSJUtils.logln("      num_front_channel_elements: "+fel);
					DSJUtils.logln("      num_side_channel_elements: "+sel);
					DSJUtils.logln("   \t  num_back_channel_elements: "+bel);
					DSJUtils.logln("      num_lfe_channel_elements: "+lfe);
					DSJUtils.logln("      num_assoc_data_elements: "+ret);
					DSJUtils.logln("      num_valid_cc_elements: "+cmt);
				}
				// Three optional entries follow, each announced by a one-bit flag: two of 4 bits,
				// then one of 2 bits plus 1 bit.
				int mdp = readBits(data, bitPos++, 1);
				if (mdp==1) {
					readBits(data, bitPos, 4);
					bitPos+=4;
				}
				mdp = readBits(data, bitPos++, 1);
				if (mdp==1) {
					readBits(data, bitPos, 4);
					bitPos+=4;
				}
				mdp = readBits(data, bitPos++, 1);
				if (mdp==1) {
					readBits(data, bitPos, 2);
					bitPos+=2;
					readBits(data, bitPos++, 1);
				}
				
			}
			break;
		}
		// Cases that only log, and unknown layouts, end here with -1.
		return -1;
	}
	
}
