/*
 * Recognises and reads DVB event information table sections. getHeader accepts data by its first
 * byte, the table_id, and returns the same array when that byte is in the range of the given
 * layout: 0x4E, 0x4F, 0x50 to 0x5F or 0x60 to 0x6F. Otherwise it returns null. parseInt reads the
 * section header from byte off, returns the requested field as soon as it is read, then reads the
 * fixed part of the first event. A negative field logs every value, and any other field not found
 * gives -1.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class EitTableParser extends BitstreamParser {
	
	EitTableParser() {
		parserType = 48;
	}	

	@Override
	public final byte[] getHeader(int layout, byte[] data) {

		byte[] ret = null;
		switch (layout) {
			case 14000:
				if (data[0] == 0x4E)
					return data;
				break;

			case 14001:
				if (data[0] == 0x4F)
					return data;
				break;

			case 14002:
				// data[0] is a signed byte, but every bound here is below 0x80, so the comparison
				// behaves as unsigned.
				if (data[0] >= 0x50 && data[0] <= 0x5F)
					return data;
				break;

			case 14003:
				if (data[0] >= 0x60 && data[0] <= 0x6F)
					return data;
				break;
		}
		return ret;
	}

	@Override
	public final int parseInt(int layout, byte[] data, int off, int len, int field) {

		int i, j, bitPos = off << 3;
		switch (layout) {

		case 14000:
			int table_id = readBits(data, bitPos, 8);
			bitPos += 8;
			int section_syntax_indicator = readBits(data, bitPos++, 1);
			// Skips the three bits between the syntax indicator and the 12-bit section_length.
			bitPos += 3;
			int section_length = readBits(data, bitPos, 12);
			if (field == 14100)
				return section_length;
			bitPos += 12;

			int service_id = readBits(data, bitPos, 16);
			if (field == 14101)
				return service_id;
			bitPos += 16;

			// Two reserved bits before version_number.
			bitPos += 2;

			int version_number = readBits(data, bitPos, 5);
			if (field == 14102)
				return version_number;
			bitPos += 5;

			int current_next_indicator = readBits(data, bitPos++, 1);
			if (field == 14103)
				return current_next_indicator;

			int section_number = readBits(data, bitPos, 8);
			bitPos += 8;

			int last_section_number = readBits(data, bitPos, 8);
			bitPos += 8;

			int transport_stream_id = readBits(data, bitPos, 16);
			if (field == 14105)
				return transport_stream_id;
			bitPos += 16;

			int original_network_id = readBits(data, bitPos, 16);
			if (field == 14106)
				return original_network_id;
			bitPos += 16;

			int segment_last_section_number = readBits(data, bitPos, 8);
			bitPos += 8;

			int last_table_id = readBits(data, bitPos, 8);

            if (field<0) {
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
    			// Logged before the last 8-bit read is added, so with off 0 this prints bit 104,
    			// byte 13.
    			DSJUtils.logln("bit "+bitPos+" "+(bitPos/8));
            }

			// The event loop starts 14 bytes, or 112 bits, after off.
			bitPos += 8;
			i = 0;
			j = 0;
			//only the first event is parsed
			while (i <= j) {
				int event_id = readBits(data, bitPos, 16);
				if (field == 14110)
					return event_id;
				bitPos += 16;

				int start_time = readBits(data, bitPos, 40);
				bitPos += 40;

				int duration = readBits(data, bitPos, 24);
				bitPos += 24;

				int running_status = readBits(data, bitPos, 3);
				bitPos += 3;

				int free_CA_mode = readBits(data, bitPos, 1);
				bitPos += 1;

				int descriptors_loop_length = readBits(data, bitPos, 12);
				bitPos += 12;

                if (field<0) {
    				DSJUtils.logln("event_id: "+event_id);
    				DSJUtils.logln("start_time: "+start_time);
    				DSJUtils.logln("duration: "+duration);
    				DSJUtils.logln("running_status: "+running_status);
    				DSJUtils.logln("free_CA_mode: "+free_CA_mode);
    				DSJUtils.logln("descriptors_loop_length: "+descriptors_loop_length);
    				DSJUtils.logln("bit "+bitPos+" "+(bitPos/8));
				}
				// jetzt folgt die Deskriptor-Liste, deren Laenge wir oben
				// gelesen haben
				i++;
			}
			break;

		}
		return -1;
	}

	@Override
	public final String parseString(int layout, byte[] data, int off, int len, int field) {
		// Always null, because no string field of an EIT section is decoded.
		return null;
	}


}
