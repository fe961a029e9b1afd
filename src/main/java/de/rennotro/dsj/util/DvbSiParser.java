/*
 * Recognises DVB event information table sections by table_id and reads fields of the section
 * header and of its first event. getHeader hands back the same array when byte 0 lies in the range
 * for the chosen input. parseInt then walks the section bit by bit from offset and returns as soon
 * as the requested field is read. A negative request logs every field instead, and any other
 * request falls through to -1.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

/**
 * This is a utility class for DVB SI event information table related data retrieval. 
 */ 

final class DvbSiParser extends BitstreamParser {

	//################################################################################################ 
	//## Constructor 
	//################################################################################################ 

	DvbSiParser() { 

		parserType = 0x0000030;
	} 

	//################################################################################################ 
	//## Overrides BitstreamParser
	//################################################################################################ 

	public final byte[] getHeader(final int input, final byte[] data) {

		// accept only sections with a matching table_id
		switch(input) {

			// 0x4E and 0x4F are the present/following tables for the actual and for another
			// transport stream; 0x50 to 0x5F and 0x60 to 0x6F are the schedule tables for each.
			case 14000:
				if(data[0] == 0x4e) return data;
				break;
			case 14001:
				if(data[0] == 0x4f) return data;
				break;
			case 14002:
				if(data[0] >= 0x50 && data[0] <= 0x5f) return data;
				break;
			case 14003:
				if(data[0] >= 0x60 && data[0] <= 0x6f) return data;
				break;
		}
		return null;
	}

	public final int parseInt(int input, byte[] data, int offset, int size, int request) {
	
		switch(input) {
			
			case 14000:
				
				int bitPos = (offset << 3);
				
				final int table_id = readBits(data, bitPos, 8);
				bitPos += 8;
				
				final int section_syntax_indicator = readBits(data, bitPos++, 1);
				// Skips the reserved_future_use bit and the two reserved bits between the syntax
				// indicator and section_length.
				bitPos += 3;
				
				// Example: bytes 0x4E 0xF0 0x8A give section_syntax_indicator 1 and section_length
				// 0x08A, that is 138, the count of bytes after this field.
				final int section_length = readBits(data, bitPos, 12);
				if(request == 14100) return section_length;
				bitPos += 12;
				
				final int service_id = readBits(data, bitPos, 16);
				if(request == 14101) return service_id;
				bitPos += 16;
				
				// Two reserved bits precede version_number; a byte 0xC3 here gives version 1 and
				// current_next_indicator 1.
				bitPos += 2;
				
				final int version_number = readBits(data, bitPos, 5);
				if(request == 14102) return version_number;
				bitPos += 5;
				
				final int current_next_indicator = readBits(data, bitPos++, 1);
				if(request == 14103) return current_next_indicator;
				
				final int section_number = readBits(data, bitPos, 8);
				bitPos += 8;

				final int last_section_number = readBits(data, bitPos, 8);
				bitPos += 8;
				
				final int transport_stream_id = readBits(data, bitPos, 16);
				if(request == 14105) return transport_stream_id;
				bitPos += 16;

				final int original_network_id = readBits(data, bitPos, 16);
				if(request == 14106) return original_network_id;
				bitPos += 16;
				
				final int segment_last_section_number = readBits(data, bitPos, 8);
				bitPos += 8;

				final int last_table_id = readBits(data, bitPos, 8);
				
				if(request < 0) {
					DSJUtils.logln("table_id: "+table_id);
					DSJUtils.logln("section_syntax_indicator: "+section_syntax_indicator);
					DSJUtils.logln("section_length: "+section_length);
					DSJUtils.logln("service_id: "+service_id);
					DSJUtils.logln("version_number: "+version_number);
					DSJUtils.logln("current_next_indicator: "+current_next_indicator);
					DSJUtils.logln("section_number: "+section_number);
					DSJUtils.logln("last_section_number: "+last_section_number);
					DSJUtils.logln("transport_stream_id: "+transport_stream_id);
					DSJUtils.logln("original_network_id: "+original_network_id);
					DSJUtils.logln("segment_last_section_number: "+segment_last_section_number);
					DSJUtils.logln("last_table_id: "+last_table_id);
					DSJUtils.logln("bit "+bitPos+" "+bitPos/8);
				}
				// Steps over last_table_id, which was read without advancing, so bitPos lands 112
				// bits, 14 bytes, past offset, where the first event starts.
				bitPos += 8;
				
				// only the first event is parsed
				for(int i = 0; i <= 0; i++) {
				
					// An event entry spans 96 bits: event_id, a 40-bit start_time, a 24-bit
					// duration, running_status, free_CA_mode and descriptors_loop_length. Only
					// event_id can be requested.
					final int event_id = readBits(data, bitPos, 16);
					if(request == 14110) return event_id;
					bitPos += 16;
					
					final int start_time = readBits(data, bitPos, 40);
					bitPos += 40;
						
					final int duration = readBits(data, bitPos, 24);
					bitPos += 24;
						
					final int running_status = readBits(data, bitPos, 3);
					bitPos += 3;
					
					final int free_CA_mode = readBits(data, bitPos, 1);
					bitPos++;
					
					final int descriptors_loop_length = readBits(data, bitPos, 12);
					bitPos += 12;
					
					if(request < 0) {
						DSJUtils.logln("event_id: "+event_id);
						DSJUtils.logln("start_time: "+start_time);
						DSJUtils.logln("duration: "+duration);
						DSJUtils.logln("running_status: "+running_status);
						DSJUtils.logln("free_CA_mode: "+free_CA_mode);
						DSJUtils.logln("descriptors_loop_length: "+descriptors_loop_length);
						DSJUtils.logln("bit "+bitPos+" "+bitPos/8);
					}
				}
		}
		return -1;
	}

	/**
	 * No string fields are read; every call returns null.
	 */
	public final String parseString(int input, byte[] data, int offset, int size, int request) {
	
		return null;
	}
}
