package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * This is a utility class for Advanced Audio Coding related information retrieval
 * from ADTS, ADIF and AudioSpecificConfig headers.
 */

final class AacParser extends BitstreamParser {

	// sampling frequencies by sampling_frequency_index
	private static final int[] sampleRates = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
	
	/**
	 * The 2-bit ADTS profile field indexes entries 0 to 3 of this table.
	 */
	private static final String[] profileNames = new String[] {"Main profile", "Low Complexity profile (LC)", "Scalable Sample Rate profile (SSR)", "(reserved)", 
		"AAC_MAIN", "AAC_LC", "AAC_SSR", "AAC_LTP"};
	
	//################################################################################################
	//## class constructor
	//################################################################################################	
	
	AacParser() {
	
		parserType = AAC;
	}

	//################################################################################################
	//## Overrides BitstreamParser
	//################################################################################################	

	/**
	 * Extract header block.
	 * @param input	the type of data in <b>data</b>
	 * @param data	the data to search for type	header bytes
	 * @return		the header bytes or <b>null</b> if no header of the specified type was found
	 */
	public final byte[] getHeader(final int input, final byte[] data) {
		
		// Scans the whole array. A null data throws NullPointerException on data.length.
		return getHeader(input, data, 0, data.length);
	}
	
	/**
	 * Input 1 hands back the array itself. Inputs 2 to 4 scan between start and end for an ADTS
	 * sync word and copy the header from there. Any other input, or no match, gives null.
	 */
	public final byte[] getHeader(final int input, final byte[] data, final int start, final int end) {
		
		switch(input) {
			
			case 1:
				return data;
				
			case 2:
			case 3:
			case 4:
				// search for the 0xFFF sync word
				for (int i = start; i < end-6; i++) {
					// 0xFF followed by a byte whose top three bits are set forms the 12-bit 0xFFF
					// sync. A second 0xFF is refused, so a run of 0xFF bytes does not match at
					// every position.
					if ((data[i] & 0xff) == 0xff && (data[i+1] & 0xff) != 0xff && (data[i+1] & 0xff) >> 5 == 7) {
						DSJUtils.dump(7, "AAC header at: " + i, data, i, i+8);
						// inputs 3 and 4 require an ADTS layer of 0
						if((input == 3 && parseInt(3, data, i, 12, 5212) != 0) ||
								(input == 4 && parseInt(4, data, i, 12, 5212) != 0)) continue;
						// Input 2 copies 6 bytes and inputs 3 and 4 copy 8. Stop when that would
						// pass end.
						if(i + ((input == 2) ? 6 : 8) > end) break;
						// For inputs 3 and 4 only the first 8 of the 12 slots are filled; the rest
						// stay zero.
						final byte[] adts = new byte[(input == 2) ? 6 : 12];
						System.arraycopy(data, i, adts, 0, (input == 2) ? 6 : 8);
						// Input 4 returns a header only when isRepeatedHeader accepts it;
						// otherwise scanning goes on at the next byte.
						if(input != 4 || isRepeatedHeader(adts)) return adts;
					}
				}
				break;
		}
		return null;
	}
	
	/**
	 * Input 4 detection state persists across getHeader calls on this instance.
	 */
	private int repeatCount = 0;
	private byte[] previousHeader;
	
	/**
	 * Compares only the first three bytes, the fields up to the first channel_configuration bit,
	 * with the stored header. A mismatch stores the new header. A match increments repeatCount,
	 * and the second increment returns true and clears the state, so detection starts over.
	 */
	private boolean isRepeatedHeader(byte[] header) {
		
		if(header == null) return false;
		
		// A fresh zero-filled buffer makes the first comparison fail, since every header found by
		// getHeader starts with 0xFF.
		if(previousHeader == null) previousHeader = new byte[header.length];
		
		for(int i = 0; i < 3; i++) {
			if(previousHeader[i] != header[i]) {
				// Keeps a reference to this header for the next comparison.
				previousHeader = header;
				return false;
			}
		}
		if(++repeatCount < 2) return false;
		previousHeader = null;
		repeatCount = 0;
		return true;
	}
	
	/**
	 * Get information about a data block.
	 * Note that some methods may not be meaningfully called on arbitrary data.
	 * @param input	the type of data in <b>data</b>
	 * @param data	the data to retrieve information from
	 * @param offset index to the start of the relevant block of data
	 * @param size length of the block
	 * @param request query for specific information to retrieve
	 * @return		result
	 */
	public final int parseInt(int input, byte[] data, int offset, int size, int request) {

		// Inputs 3 and 4 share the ADTS layout. Unknown inputs give -1.
		switch(input) {
		case AAC_RTP_AU:
			return AAC_AU_HEADERS(data, offset, request, size);
			
		case AAC_ASC:
			return AAC_ASC(data, offset, request, size);
			
		case 3:
		case 4:
			return AAC_ADTS(data, offset, request, size);
			
		case 5:
			return AAC_ADIF(data, offset, request, size);
		}
		return -1;
	}
	
//================================================================================================
// Private aac methods
//================================================================================================

	/**
	 * Extract the AU headers length.
	 * @param data			the AAC data
	 * @param offset		bit position of the AU headers length field
	 * @param size			block length
	 * @param request		the information to return
	 * @return				requested information
	 */
	private int AAC_AU_HEADERS(byte[] data, int offset, int request, int size) {
		
		// Here offset is already a bit position and is not shifted by 3 as in the other readers.
		if(request == AU_HL) return readBits(data, offset, 16);
		if(request < 0) DSJUtils.log("   AU Headers length: "+DSJUtils.getBits(data, 0, 16));
		return -1;
	}

	/**
	 * Extract information from ADTS header blocks.
	 * @param data			the AAC data to search for ADTS headers
	 * @param offset		the offset to the start of the ADTS header
	 * @param size			block length
	 * @param request		the information to return
	 * @return				requested information
	 */
	private int AAC_ADTS(byte[] data, int offset, int request, int size) {
		
		// offset is in bytes; every later read is by bit position.
		int bitPos = (offset << 3);
		
		// Without the 0xFFF sync at offset, every request, logging included, yields -1.
		if(readBits(data, bitPos, 12) != 0xfff) return -1;
		bitPos += 12;
		
		final int ID = readBits(data, bitPos++, 1);
		if(request == 5211) return ID;
		
		final int layer = readBits(data, bitPos, 2);
		if(request == 5212) return layer;
		bitPos += 2;
		
		final int protection_absent = readBits(data, bitPos++, 1);
		if(request == 5213) return protection_absent;
		
		final int profile = readBits(data, bitPos, 2);
		if(request == 5214) return profile;
		bitPos += 2;
		
		final int sampling_frequency_index = readBits(data, bitPos, 4);
		if(request == 5215) return sampling_frequency_index;
		// Indexes 13 to 15 map to 0 in sampleRates.
		if(request == 5216) return sampleRates[sampling_frequency_index];
		bitPos += 4;
		
		// private_bit
		bitPos++;
		
		final int channel_configuration = readBits(data, bitPos, 3);
		if(request == 5217) return channel_configuration;
		bitPos += 3;
					
		final int org_copy = readBits(data, bitPos++, 1);
		final int home = readBits(data, bitPos++, 1);
		
		final int copyright_identification_bit = readBits(data, bitPos++, 1);
		final int copyright_identification_start = readBits(data, bitPos++, 1);
			
		final int aac_frame_length = readBits(data, bitPos, 13);
		if(request == 5218) return aac_frame_length;
		bitPos += 13;
			
		 final int adts_buffer_fullness = readBits(data, bitPos, 11);
		 bitPos += 11;
		 final int no_raw_data_blocks_in_frame = readBits(data, bitPos, 2);
		 bitPos += 2;
			
		 // Header size: the fields total 56 bits, 7 bytes, and the CRC raises this to 72 bits, 9
		 // bytes.
		 if (protection_absent == 0) {
		 	// crc_check
		 	readBits(data, bitPos, 16);
		 	bitPos += 16;
		 }
		
		// header length in bytes
		if(request == 5220 || request == 5230) return (bitPos/8) - offset;
		
		// Other positive requests give -1. Zero or negative requests log every field.
		if(request > 0) return -1;
		DSJUtils.logln("AAC_ADTS:");
		DSJUtils.logln("   ID: "+ID);
		DSJUtils.logln("   layer: "+layer+(layer == 0 ? " (MPEG4)" : " (MEG2)"));
		DSJUtils.logln("   protection_absent: "+protection_absent);
		DSJUtils.logln("   profile: "+profile+" ("+profileNames[profile]+")");
		DSJUtils.logln("   sampling_frequency_index: "+sampling_frequency_index+" ("+sampleRates[sampling_frequency_index]+")");
		DSJUtils.logln("   channel_configuration: "+channel_configuration);
		DSJUtils.logln("   org_copy: "+org_copy);
		DSJUtils.logln("   home: "+home);
		DSJUtils.logln("   copyright_identification_bit: "+copyright_identification_bit);
		DSJUtils.logln("   copyright_identification_start: "+copyright_identification_start);
		DSJUtils.logln("   aac_frame_length: "+aac_frame_length);
		DSJUtils.logln("   adts_buffer_fullness: "+adts_buffer_fullness);
		DSJUtils.logln("   no_raw_data_blocks_in_frame: "+no_raw_data_blocks_in_frame);
		DSJUtils.logln("   header length: "+bitPos+" bits, ("+(bitPos/8)+" bytes)");
		
		return -1;
	}
	
	/**
	 * Extract information from ADIF header blocks.
	 * @param data			the AAC data to search for ADIF headers
	 * @param offset		the offset to the start of the ADIF header
	 * @param request		the information to return
	 * @return				requested information
	 */
	private int AAC_ADIF(byte[] data, int offset, int request, int size) {
		
		int bitPos = (offset << 3);
		
		// The first 32 bits must equal the value DSJUtils.subTypeFromFCC gives for "ADIF";
		// otherwise the result is -1.
		if(readBits(data, bitPos, 32) != DSJUtils.subTypeFromFCC("ADIF", true)) {
			if(request < 0) DSJUtils.logln("not an ADIF header");
			return -1;
		}
		bitPos += 32;
		
		final int copyright_id_present = readBits(data, bitPos++, 1);
		if(copyright_id_present != 0) {
			// skip copyright_id
			bitPos += 72;
		}
		final int org_copy = readBits(data, bitPos++, 1);
		final int home = readBits(data, bitPos++, 1);
		
		final int bitstream_type = readBits(data, bitPos++, 1);
		final int bitrate = readBits(data, bitPos, 23);
		if(request == 5240) return bitrate;
		bitPos += 23;
		
		// Stored as count minus one, so 0 still means one program_config_element.
		final int num_program_config_elements = readBits(data, bitPos, 4);
		bitPos += 4;
		
		if(request < 0) {
			DSJUtils.logln("AAC_ADIF:");
			DSJUtils.logln("   org_copy: "+org_copy);
			DSJUtils.logln("   home: "+home);
			DSJUtils.logln("   bitstream_type: "+bitstream_type);
			DSJUtils.logln("   bitrate: "+bitrate);
			DSJUtils.logln("   num_program_config_elements: "+(num_program_config_elements+1));
		}
		
		// Requests 5241 to 5243 return during the first pass, so they always describe the first
		// element. adif_buffer_fullness precedes an element only when bitstream_type is 0.
		for(int i = 0; i < num_program_config_elements+1; i++) {
			
			// program_config_element:
			if(bitstream_type == 0) {
				// adif_buffer_fullness
				readBits(data, bitPos, 20);
				bitPos += 20;
			}
			final int element_instance_tag = readBits(data, bitPos, 4);
			bitPos += 4;
			final int object_type = readBits(data, bitPos, 2);
			bitPos += 2;
			final int sampling_frequency_index = readBits(data, bitPos, 4);
			if(request == 5241) return sampling_frequency_index;
			if(request == 5242) return sampleRates[sampling_frequency_index];
			bitPos += 4;
			
			final int num_front_channel_elements = readBits(data, bitPos, 4);
			if(request == 5243) return num_front_channel_elements;
			bitPos += 4;
			final int num_side_channel_elements = readBits(data, bitPos, 4);
			bitPos += 4;
			final int num_back_channel_elements = readBits(data, bitPos, 4);
			bitPos += 4;
			final int num_lfe_channel_elements = readBits(data, bitPos, 2);
			bitPos += 2;
			final int num_assoc_data_elements = readBits(data, bitPos, 3);
			bitPos += 3;
			final int num_valid_cc_elements = readBits(data, bitPos, 4);
			bitPos += 4;
			if(request < 0) {
				DSJUtils.logln("   program_config_element:");
				DSJUtils.logln("      element_instance_tag: "+element_instance_tag);
				DSJUtils.logln("   \t  object_type: "+object_type);
				DSJUtils.logln("      sampling_frequency_index: "+sampling_frequency_index);
				DSJUtils.logln("      num_front_channel_elements: "+num_front_channel_elements);
				DSJUtils.logln("      num_side_channel_elements: "+num_side_channel_elements);
				DSJUtils.logln("   \t  num_back_channel_elements: "+num_back_channel_elements);
				DSJUtils.logln("      num_lfe_channel_elements: "+num_lfe_channel_elements);
				DSJUtils.logln("      num_assoc_data_elements: "+num_assoc_data_elements);
				DSJUtils.logln("      num_valid_cc_elements: "+num_valid_cc_elements);
			}
			
			final int mono_mixdown_present = readBits(data, bitPos++, 1);
			if(mono_mixdown_present == 1) {
				// mono_mixdown_element_number
				readBits(data, bitPos, 4);
				bitPos += 4;
			}
			final int stereo_mixdown_present = readBits(data, bitPos++, 1);
			if(stereo_mixdown_present ==1) {
				// stereo_mixdown_element_number
				readBits(data, bitPos, 4);
				bitPos += 4;
			}
			final int matrix_mixdown_idx_present = readBits(data, bitPos++, 1);
			if(matrix_mixdown_idx_present ==1) {
				// matrix_mixdown_idx
				readBits(data, bitPos, 2);
				bitPos += 2;
				// pseudo_surround_enable
				readBits(data, bitPos++, 1);
			}
		}
		
		// Reached after logging or for requests not answered above.
		return -1;
	}
	
	/**
	 * Extract information from AudioSpecificConfig blocks.<br>
	 * No check of validity is made.
	 * @param data			the AAC data
	 * @param offset		the offset to the start of the AudioSpecificConfig
	 * @param size			block length
	 * @param request		the information to return
	 * @return				requested information
	 */
	private int AAC_ASC(byte[] data, int offset, int request, int size) {
		
		// Example: bytes 0x12 0x10 give audioObjectType 2, samplingFrequencyIndex 4 (44100 Hz) and
		// channelConfiguration 2.
		int bitPos = (offset << 3);
		
		final int audioObjectType = readBits(data, bitPos, 5);
		if(request == ASC_OBJECT_TYPE) return audioObjectType;
		bitPos += 5;
		
		final int samplingFrequencyIndex = readBits(data, bitPos, 4);
		if(request == ASC_SAMPLE_RATE_IX) return samplingFrequencyIndex;
		// Index 0x0f is answered below from the explicit field, since sampleRates[15] holds 0.
		if(samplingFrequencyIndex != 0x0f && request == ASC_SAMPLE_RATE)	return sampleRates[samplingFrequencyIndex];
		bitPos += 4;
		
		// index 0x0f: explicit 24 bit sampling frequency follows
		int samplingFrequency = -1;
		if(samplingFrequencyIndex == 0x0f) {
			samplingFrequency = readBits(data, bitPos, 24);
			if(request == ASC_SAMPLE_RATE) return samplingFrequency;
			bitPos += 24;
		}
		
		// Read without advancing bitPos, as nothing after it is parsed.
		final int channelConfiguration = readBits(data, bitPos, 4);
		if(request == 5203) return channelConfiguration;
		
		if(request > 0) return -1;
		DSJUtils.logln("AAC_AudioSpecificConfig:");
		DSJUtils.logln("   audio_object_type: "+audioObjectType);
		DSJUtils.logln("   sample_rate_index: "+samplingFrequencyIndex);
		DSJUtils.logln("   sample_rate: "+(samplingFrequency < 0 ? sampleRates[samplingFrequencyIndex] : samplingFrequency));
		DSJUtils.logln("   channel_config: "+channelConfiguration);
		
		return -1;
	}
}
