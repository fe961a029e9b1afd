/*
 * Locates MPEG-4 video start codes in a byte buffer and reads bit fields from the headers that
 * follow them. getHeader copies out a header, getNextHeaderStart returns the offset of the next
 * start code of the requested kinds, and parseInt reads one named field. Reading a VOL header
 * stores the time-increment resolution and its bit width in static fields. VOP parsing returns -1
 * until that has happened, so a VOL must be parsed before any VOP. The statics are shared by every
 * instance, so the last VOL parsed in the process sets the width used for VOP time increments.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class Mpeg4VideoHeaderParser extends BitstreamParser {

	/**
	 * Stays -1 until parseVolHeader has run; the VOP branch of parseInt tests this to decide
	 * whether it can read vop_time_increment.
	 */
	private static int timeIncrementResolution = -1;
	/**
	 * Number of bits vop_time_increment takes in each VOP, derived from timeIncrementResolution by
	 * parseVolHeader.
	 */
	private static int timeIncrementBits;

	// names of the VOP coding types, indexed by vop_coding_type
	private static String[] VOP_CODING_TYPES = new String[] {
			"intra-coded (I)", "predictive-coded (P)",
			"bidirectionally-predictive-coded (B)", "sprite (S)" };

	Mpeg4VideoHeaderParser() {
		parserType = MPEG4;
	}

	public final byte[] getHeader(int field, byte[] buffer) {
		return getHeader(field, buffer, 0, buffer.length);
	}

	/**
	 * Returns a copy of the header of the requested kind, or null if none is found between start
	 * and length or the field is unknown; length is an end index, not a count.
	 */
	public final byte[] getHeader(int field, byte[] bytes, int start,
			int length) {

		switch (field) {
		// Any field value of -1 is searched as a VOP.
		case -1:
		case MPEG4_VOP:
			return findStartCode(bytes, 182, start, length);
		case MPEG4_VOSS:
			return findStartCode(bytes, 176, start, length);
		case MPEG4_UD:
			return findStartCode(bytes, 178, start, length);
		case MPEG4_GOV:
			return findStartCode(bytes, 179, start, length);
		// Accepts the first start code whose fourth byte is in 32..175, the range
		// getNextHeaderStart logs as a visual object layer start, and the scan stops four bytes
		// before the array end.
		case MPEG4_VOL: {
				final int length_long = length;
				final int start_long = start;
				final byte[] bytes_long = bytes;
				for (int i = start_long; i < length_long && i <= bytes_long.length - 4; ++i) {
					if (isStartCode(
							bytes_long, i)
							&& (bytes_long[i + 3] & 0xff) > 31
							&& (bytes_long[i + 3] & 0xff) < 176) {
						// The copy runs from i up to the next multiple of 188 bytes, clipped to
						// the array end; for example i = 200 gives (1 + 1) * 188 - 200 = 176
						// bytes.
						int available = (((i / 188 + 1) * 188) - i);
						if (available > bytes_long.length) {
							available = bytes_long.length - i;
						}
						final byte[] volHead = new byte[Math.min(available,
								bytes_long.length - i)];
						System.arraycopy(bytes_long, i, volHead, 0,
								volHead.length);

						return volHead;
					}
				}
				return null;
			}
		case MPEG4_VOS:
			return findStartCode(bytes, 181, start, length);
		default:
			return null;
		}
	}

	/**
	 * Copies from the matching start code up to, but not including, the next start code. If none
	 * follows, it copies a fixed 16 bytes, which the outer bound i < bytes.length - 16 keeps
	 * inside the array.
	 */
	private byte[] findStartCode(byte[] bytes, int startCode, int start,
			int length) {
		for (int i = start; i < length
				&& i < bytes.length - 16; ++i) {
			if (isStartCode(bytes, i)
					&& (bytes[i + 3] & 0xff) == startCode) {
				int size = 16;
				for (int j = i + 4; j < bytes.length - 4; ++j) {
					if (isStartCode(bytes, j)) {
						size = j - i;
						break;
					}
				}

				final byte[] header = new byte[size];
				System.arraycopy(bytes, i, header, 0, header.length);
				return header;
			}
		}
		return null;
	}

	/**
	 * Only the VOL and VOP fields are handled, and every other field returns -1. stream_field
	 * chooses which header value to return, and a negative stream_field logs the decoded values
	 * instead.
	 */
	public final int parseInt(int field, byte[] bytes, int start,
			int length, int stream_field) {

		switch (field) {
		case MPEG4_VOL:
			return parseVolHeader(bytes, start, stream_field);

		case MPEG4_VOP:
			final int start_long = start;
			final byte[] bytes_long = bytes;

			if (timeIncrementResolution != -1) {
				// The first 32 bits are the start code, so reading begins right after it.
				final int startBit = 32 + (start_long << 3);
				int offset = startBit;
				final int vopCodingType = readBits(
						bytes_long, offset, 2);
				if (stream_field == VOP_CODING_TYPE) {
					return vopCodingType;
				}
				offset += 2;
				int moduloTimeBase = 0;
				// Each 1 bit in modulo_time_base moves the value left, and the first 1 turns 0
				// into 1. One set bit gives 1, two give 2 and three give 4, and the terminating 0
				// is skipped afterwards.
				while (readBits(
						bytes_long, offset, 1) != 0) {
					offset++;
					moduloTimeBase <<= 1;
					if (moduloTimeBase == 0)
						moduloTimeBase++;
				}

				if (stream_field == MODULO_TIME_BASE) {
					return moduloTimeBase;
				}

				offset++;

				int markerBit = readBits(
						bytes_long, offset, 1);
				if (markerBit != 1) {
					DSJUtils.logln("   error - markerBit not 1 after modulo_time_base ");
				}

				offset++;

				int timeIncrement = readBits(
						bytes_long, offset, timeIncrementBits);

				if (stream_field == VOP_TIME_INCREMENT) {
					return timeIncrement;
				}

				offset += timeIncrementBits;

				markerBit = readBits(
						bytes_long, offset, 1);
				if (markerBit != 1) {
					DSJUtils.logln("   error - markerBit not 1 after time increment");
				}

				if (stream_field < 0) {
					DSJUtils.log("VOP: ");
					for (int i = 0; i < 16; ++i) {
						DSJUtils.log(DSJUtils.hex(bytes_long[i]) + " ");
					}
					DSJUtils.logln("");
					DSJUtils.logln("   vop_coding_type: " + vopCodingType + " - "
							+ VOP_CODING_TYPES[vopCodingType]);
					DSJUtils.logln("   modulo_time_base: " + moduloTimeBase);
					DSJUtils.logln("   vop_time_increment: " + timeIncrement);
				}
			}
			// Reached after the debug log, and also when no VOL has been parsed yet.
			return -1;
		}

		return -1;
	}

	/**
	 * Walks the VOL header bit by bit from the start code at start. It returns as soon as the
	 * requested field is reached, so later fields need the earlier flags to be correct. The
	 * resolution statics are updated only when parsing gets that far.
	 */
	private int parseVolHeader(byte[] bytes, int start, int stream_field) {

		if (stream_field < 0) {
			DSJUtils.logln("VOLHeader at: " + start);

			for (int i = 0; i < 16; ++i) {
				try {
					DSJUtils.log(DSJUtils.hex(bytes[i]) + " ");
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			DSJUtils.logln("");
			DSJUtils.loglnDecHex(1, "video_object_layer_id: ", bytes[start + 3] & 0xf);
		}

		// -1 logs everything below, while lower negatives stop after the layer id.
		if (stream_field < -1)
			return -1;

		if (stream_field == VIDEO_OBJECT_LAYER_ID) {
			return (bytes[start + 3] & 0xf);
		}
		int offset = (start << 3) + 32;
		int random_accessible = readBits(bytes, offset, 1);
		if (stream_field == RANDOM_ACCESSIBLE_VOL) {
			return random_accessible;
		}

		offset++;
		int video_object_type_indication = readBits(bytes,
				offset, 8);
		if (stream_field == VIDEO_OBJECT_TYPE_INDICATION) {
			return video_object_type_indication;
		}
		offset += 8;
		int is_object_layer_identifier = readBits(bytes,
				offset, 1);
		if (stream_field == IS_OBJECT_LAYER_IDENTIFIER) {
			return is_object_layer_identifier;
		}

		// offset still points at the flag, so 8 skips the flag and seven following bits, while 1
		// skips only the flag.
		if (is_object_layer_identifier != 0) {
			offset += 8;
		} else {
			offset += 1;
		}

		int aspect_ratio_info = readBits(bytes, offset, 4);
		if (stream_field == ASPECT_RATIO_INFO) {
			return aspect_ratio_info;
		}

		offset += 4;
		// An aspect_ratio_info of 15 is followed by 16 extra bits, which are skipped.
		if (aspect_ratio_info == 15) {
			offset += 16;
		}
		int vol_control_parameters = readBits(bytes, offset, 1);
		if (stream_field == VOL_CONTROL_PARAMETERS) {
			return vol_control_parameters;
		}

		offset++;
		int vbv_parameters = 0;
		if (vol_control_parameters != 0) {
			// skip the three bits in front of the vbv_parameters flag
			offset += 3;
			vbv_parameters = readBits(
					bytes, offset, 1);
			if (vbv_parameters != 0) {
				// Skips the flag together with the 79 bits that follow it.
				offset += 80;
			} else {
				offset += 1;
			}
		}
		int video_object_layer_shape = readBits(
				bytes, offset, 2);
		if (stream_field == VOL_SHAPE) {
			return video_object_layer_shape;
		}
		// Skips the two shape bits and one bit after them, so the 16-bit resolution read comes
		// next.
		offset += 3;

		timeIncrementResolution = readBits(bytes,
				offset, 16);

		int highest_time_inc_bit = 16;
		// Counts the bits required to hold values up to the resolution minus one; for 30000 (bit 14
		// highest) this gives 15 bits, for 16 it gives 4.
		while (highest_time_inc_bit > 0
				&& ((Math.max(timeIncrementResolution - 1, 1) >> highest_time_inc_bit) & 1) == 0) {
			--highest_time_inc_bit;
		}
		highest_time_inc_bit++;
		timeIncrementBits = highest_time_inc_bit;
		if (stream_field == VOP_TIME_INCREMENT_RESOLUTION) {
			return timeIncrementResolution;
		}
		// Skips the 16 resolution bits plus one more.
		offset += 17;

		int fixed_vop_rate = readBits(bytes, offset, 1);
		if (stream_field == FIXED_VOP_RATE) {
			return fixed_vop_rate;
		}
		offset++;
		int fixed_vop_time_increment = 0;
		if (fixed_vop_rate != 0) {
			// The fixed increment uses the same bit width as vop_time_increment.
			fixed_vop_time_increment = readBits(bytes,
					offset, highest_time_inc_bit);
			if (stream_field == FIXED_VOP_TIME_INCREMENT) {
				return fixed_vop_time_increment;
			}
			offset += highest_time_inc_bit;
		}

		int vol_width = 0;
		int vol_height = 0;
		if (video_object_layer_shape != 2) {
			// Width and height are read only for shape 0. offset++ skips one bit before the width,
			// and each += 14 skips 13 value bits plus one.
			if (video_object_layer_shape == 0) {
				offset++;
				vol_width = readBits(bytes,
						offset, 13);
				offset += 14;
				vol_height = readBits(bytes,
						offset, 13);
				offset += 14;

				if (stream_field == VOL_WIDTH)
					return vol_width;
				if (stream_field == VOL_HEIGHT)
					return vol_height;
				if (stream_field == VOL_LENGTH)
					return 4 + (offset / 8) + (offset % 8 == 0 ? 0 : 1);
			}
		}

		if (stream_field < 0) {
			DSJUtils.logln("   random_accessible_vol: " + random_accessible);
			DSJUtils.logln("   video_object_type_indication: "
					+ video_object_type_indication);
			DSJUtils.logln("   is_object_layer_identifier: "
					+ is_object_layer_identifier);
			DSJUtils.logln("   aspect_ratio_info: " + aspect_ratio_info);
			DSJUtils.logln("   vol_control_parameters: " + vol_control_parameters);
			DSJUtils.logln("   vbv_parameters: " + vbv_parameters);
			DSJUtils.logln("   video_object_layer_shape: " + video_object_layer_shape);
			DSJUtils.logln("   vop_time_increment_resolution: "
					+ timeIncrementResolution);
			DSJUtils.logln("   highest_time_inc_bit: " + timeIncrementBits);
			DSJUtils.logln("   fixed_vop_rate: " + fixed_vop_rate);
			DSJUtils.logln("   fixed_vop_time_increment: " + fixed_vop_time_increment);
			DSJUtils.logln("   vol_width: " + vol_width + " vol_height: " + vol_height);
			DSJUtils.logln("   vol_length "
					+ (4 + (offset / 8) + (offset % 8 == 0 ? 0 : 1)));
		}
		// small mpeg volhead, can't get past this
		if (Math.round(offset / 8f) > bytes.length - 1) {
			return -1;
		}

		int interlaced = readBits(bytes, offset, 1);
		offset++;
		int obmc_disable = readBits(bytes, offset, 1);
		offset++;
		int longFieldPresent = (readBits(bytes, offset, 1) == 1) ? 1 : 0;
		offset++;

		if (longFieldPresent != 0) {
			// A set flag is followed by 68 bits, which are skipped.
			offset += 68;
		}

		if (Math.round(offset / 8f) > bytes.length - 1) {
			return -1;
		}

		int shortFieldPresent = (readBits(bytes, offset, 1) == 1) ? 1 : 0;
		offset++;
		if (shortFieldPresent != 0) {
			offset += 8;
		}

		if (video_object_layer_shape == 2)
			offset += 3;

		if (Math.round(offset / 8f) > bytes.length - 1) {
			return -1;
		}

		int complexity_estimation_disable = readBits(
				bytes, offset, 1);
		// Any field that has not returned earlier ends here with -1.
		return -1;
	}

	/**
	 * field is a bit mask of MPEG4_* kinds, and the first start code whose kind is in the mask
	 * wins. A negative field only logs every start code found and always ends with -1, because
	 * each break leaves only the switch and scanning goes on.
	 */
	public final int getNextHeaderStart(int field, byte[] bytes,
			int start, int length) {
		for (int i = start; i < length - 4; ++i) {
			if (isStartCode(bytes, i)) {
				final int code = bytes[i + 3] & 0xff;
				switch (code) {
				case 178:
					if (field < 0) {
						DSJUtils.logln("mpeg4 - User data at: " + i);
						break;
					}
					if ((field & MPEG4_UD) != 0) {
						return i;
					}
					break;
				case 176:
					if (field < 0) {
						DSJUtils.logln("mpeg4 - visual object sequence start at: " + i);
						break;
					}
					if ((field & MPEG4_VOSS) != 0) {
						return i;
					}
					break;
				case 179:
					if (field < 0) {
						DSJUtils.logln("mpeg4 - group of vop at: " + i);
						break;
					}
					if ((field & MPEG4_GOV) != 0) {
						return i;
					}
					break;
				case 177:
					if (field < 0) {
						DSJUtils.logln("mpeg4 - visual object sequence end at: " + i);
						break;
					}
					if ((field & MPEG4_VOSE) != 0) {
						return i;
					}
					break;
				case 182:
					if (field < 0) {
						DSJUtils.logln("mpeg4 - video object plane at: " + i);
						break;
					}
					if ((field & MPEG4_VOP) != 0) {
						return i;
					}
					break;
				default:
					// Codes 0..31 count as visual object starts and 32..175 as visual object layer
					// starts; any other code is ignored.
					if (code <= 31) {
						if (field < 0) {
							DSJUtils.logln("mpeg4 - visual object start at: " + i);
							break;
						}
						if ((field & MPEG4_VOS) != 0) {
							return i;
						}
					} else if (code > 31 && code < 176) {
						if (field < 0) {
							DSJUtils.logln("mpeg4 - visual object layer start at: " + i);
							break;
						}
						if ((field & MPEG4_VOL) != 0) {
							return i;
						}
					}
					break;
				}
			}
		}
		return -1;
	}
}
