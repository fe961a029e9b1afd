/*
 * Finds MPEG audio frame headers in a byte buffer and decodes their four header bytes. Both
 * finders pick sync candidates and call parseInt to get the frame length, and only lengths of
 * 24..1441 bytes are accepted. getHeader also wants confirmation that the match is real: a
 * matching next frame, field 31, or the same header seen repeatedly, which isCurrentRepeated
 * tracks in per-instance state. Field 32 turns a found header into a 12-byte blob of layer and
 * channel-mode codes.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class MpegAudioHeaderParser extends BitstreamParser {

	private static final int[] SAMPLE_RATES = new int[] {
			44100, 48000, 32000, 22050 };

	/**
	 * Maps the two version bits to 25, 0, 2 and 1. The code uses 25 for the quarter-rate version
	 * and 0 for a value lookupSampleRate rejects with -1.
	 */
	private final static int[] VERSION_INDEX_MAP = new int[] {25, 0, 2, 1};
	/**
	 * Maps the two layer bits 00, 01, 10 and 11 to layer 0, 3, 2 and 1.
	 */
	private final static int[] LAYER_INDEX_MAP = new int[] {0, 3, 2, 1};

	private int[] MPEG1_LAYER1_BITRATES = new int[] {0,  32,  64,  96, 128, 160, 192, 224,
			//При нуле - бесплатно, 15 - плохой битрейт.
			256, 288, 320, 352, 384, 416, 448, -1};
	private int[] MPEG1_LAYER2_BITRATES = new int[] {0,  32,  48,  56,  64,  80,  96, 112,
			128, 160, 192, 224, 256, 320, 384, -1};
	private int[] MPEG1_LAYER3_BITRATES = new int[] {0,  32,  40,  48,  56,  64,  80,  96,
			112, 128, 160, 192, 224, 256, 320, -1};

	private int[] MPEG2_LAYER1_BITRATES = new int[] {0,  32,  48,  56,  64,  80,  96, 112,
			128, 144, 160, 176, 192, 224, 256, -1};
	private int[] MPEG2_LAYER23_BITRATES = new int[] {0,  8,  16,  24,  32,  40,  48,  56,
			64,  80,  96, 112, 128, 144, 160, -1};

	/**
	 * Holds the last header bytes seen by isCurrentRepeated, so one instance should serve a single
	 * stream.
	 */
	private byte[] previousHeader;

	MpegAudioHeaderParser() {
		parserType = MPA;
	}

	/**
	 * Only MPA_HEADER and 31 are searched, and any other field returns -1 at once. A bitrate index
	 * of 15 looks up -1, which gives a negative frame length that fails the 24..1441 range.
	 */
	public final int getNextHeaderStart(int field, byte[] bytes,
			int start, int length) {

		switch (field) {
		case MPA_HEADER:
		case 31:

			// Ищем последоватьность ff e?/f? ?? ?? ?? если
			// нашли и битрейт не плохой (1111) - возьмем этот кадр.
			for (int i = start; i < (length - 6); ++i) {
				// A sync candidate is 0xFF followed by a byte whose top three bits are set but which
				// is not itself 0xFF, and a bitrate index below 15; the loop stops six bytes short
				// so reads of i+1..i+3 stay inside the array.
				if ((bytes[i] & 0xff) == 0xff
						&& (bytes[i + 1] & 0xff) != 0xff
						&& ((bytes[i + 1] & 0xff) >> 5) == 0x7
						&& ((bytes[i + 2] & 0xff) >> 4) < 0xf) {
					final int frameLength = parseInt(MPA_HEADER, bytes,
							i, 6, 3011);
					if (frameLength >= 24 && frameLength <= (1440+1)) {
						return i;
					}
				}
			}
			break;
		}

		return -1;
	}

	public final byte[] getHeader(int field, byte[] bytes) {
		return getHeader(field, bytes, 0, bytes.length);
	}

	public final byte[] getHeader(int field, byte[] bytes, int start) {
		return getHeader(field, bytes, start, bytes.length);
	}

	public final byte[] getHeader(int field, byte[] bytes, int start, int len) {
		// A len smaller than start is taken as a count, so start 100 with len 50 scans up to index
		// 150.
		final int length = (len < start) ? start + len : len;

		switch (field) {
		case MPA_HEADER:
		case 31:

			// Ищем последоватьность ff e?/f? ?? ?? ?? если
			// нашли и битрейт не плохой (1111) - возьмем этот кадр.
			for (int i = start; i < (length - 6); ++i) {
				if ((bytes[i] & 0xff) == 0xff
						&& (bytes[i + 1] & 0xff) != 0xff
						&& ((bytes[i + 1] & 0xff) >> 5) == 0x07
						&& ((bytes[i + 2] & 0xff) >> 4) < 0x0f) {
					final int frameLength = parseInt(MPA_HEADER, bytes,
							i, 6, 3011);
					if (frameLength >= 24 && frameLength <= (1440+1)) {

						//Проверяем, есть ли следующий фрейм.
						boolean hasOneMoreFrame = false;

						// Confirms the frame by checking for a sync word exactly frameLength bytes
						// later that has the same bytes 2 and 3, and the check must fit before
						// length - 4.
						if (frameLength > 0
								&& ((i+frameLength) < (length-4))
								&& (bytes[i + frameLength] & 0xff) == 0xff
								&& (bytes[i + frameLength +1] & 0xff) != 0xff
								&& (bytes[i + frameLength +1] & 0xE0) ==0xE0
								&& bytes[i + 2] == bytes[i + frameLength +2]
								&& bytes[i + 3] == bytes[i + frameLength +3])
						{
							hasOneMoreFrame = true;
						}

						final byte[] candidate = new byte[4];
						System.arraycopy(bytes, i, candidate, 0, 4);

						if (((hasOneMoreFrame) ||
								field == 31)
								|| this.isCurrentRepeated(candidate)) {
							return candidate;
						}
					}
				}
			}

			break;
		case 32:

			// Field 31 accepts the first candidate in range without needing confirmation.
			final byte[] frameHeader = getHeader(31, bytes,
					start, length);
			if (frameHeader == null)
				break;

			// Only offsets 0 and 6 are written, and the other bytes stay zero as allocated; a
			// layer outside 1..3 leaves offset 0 zero as well.
			final byte[] headerBlob = new byte[12];
			final int layer = parseInt(MPA_HEADER, frameHeader, MPA_LAYER);

			switch (layer) {
			case 1:
				DSJUtils.writeShort_LE((short) 1, headerBlob, 0);
				break;
			case 2:
				DSJUtils.writeShort_LE((short) 2, headerBlob, 0);
				break;
			case 3:
				DSJUtils.writeShort_LE((short) 4, headerBlob, 0);
				break;
			}

			parseInt(MPA_HEADER, frameHeader, MPA_BITRATE);

			final int mode = parseInt(MPA_HEADER, frameHeader,
					MPA_CHANNELS);
			switch (mode) {
			case 0 /* MP2_CHANNELMODE_STEREO */:
				DSJUtils.writeShort_LE((short) 1, headerBlob, 6);
				break;
			case 1 /* MP2_CHANNELMODE_JOINT_STEREO */:
				DSJUtils.writeShort_LE((short) 1, headerBlob, 6);
				break;
			case 2 /* MP2_CHANNELMODE_DUAL_CHANNEL */:
				DSJUtils.writeShort_LE((short) 4, headerBlob, 6);
				break;
			case 3 /* MPA_CHANNELMODE_MONO */:
				DSJUtils.writeShort_LE((short) 8, headerBlob, 6);
				break;
			}

			return headerBlob;
		}

		return null;
	}

	private int repeatCount = 0;
	/**
	 * The first call, or any call whose first three bytes differ from the stored ones, stores the
	 * candidate and returns false. Matching calls return false while repeatCount counts 0, 1 and
	 * 2, and the next match returns true and clears both fields. So the fifth identical candidate
	 * in a row is the first accepted.
	 */
	private boolean isCurrentRepeated(byte[] candidate) {
		if (candidate != null) {
			if (this.previousHeader == null) {
				this.previousHeader = new byte[candidate.length];
			}

			for (int i = 0; i < 3; i++) {
				if (this.previousHeader[i] != candidate[i]) {
					this.previousHeader = candidate;
					return false;
				}
			}

			if (this.repeatCount++ < 3) {
				return false;
			} else {
				this.previousHeader = null;
				this.repeatCount = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * Decodes the four header bytes at start in field order and returns as soon as stream_field is
	 * reached; length is not read. An unmatched positive stream_field gives -1, and zero or a
	 * negative value dumps every field and also returns -1.
	 */
	public final int parseInt(int field, byte[] bytes, int start,
			int length, int stream_field) {
		switch (field) {
		case MPA_HEADER:

			final int start_long = start;

			int version = VERSION_INDEX_MAP[(bytes[start_long + 1] >> 3) & 0x03];
			if (stream_field == MPA_VERSION)
				return version;
			int layer = LAYER_INDEX_MAP[(bytes[start_long + 1] >> 1) & 0x03];
			if (stream_field == MPA_LAYER)
				return layer;
			int crc = (bytes[start_long + 1] & 0x01);
			int bitrate_index = (bytes[start_long + 2] & 0xff) >> 4;
			if (stream_field == MPA_BITRATE_IX)
				return bitrate_index;
			if (stream_field == MPA_BITRATE)
				return lookupBitrate(version, layer, bitrate_index);
			int samplerate_index = (bytes[start_long + 2] >> 2) & 0x03;
			if (stream_field == MPA_SAMPLERATE_IX)
				return samplerate_index;
			if (stream_field == MPA_SAMPLERATE)
				return lookupSampleRate(samplerate_index, version);
			int pad = (bytes[start_long + 2] & 0x02) >> 1;
			if (stream_field == 3010)
				return pad;
			int mode = (bytes[start_long + 3] >> 6) & 0x03;
			if (stream_field == MPA_CHANNELS)
				return mode;
			if (stream_field == 3009) {
				// Mode 3 yields one channel, any other mode two.
				return (mode > 0x02) ? 1 : 2;
			}
			int modeExt = (bytes[start_long + 3] >> 4) & 0x03;
			if (stream_field == 3012) {
				return modeExt;
			}

			int copyright = (bytes[start_long + 3] >> 3) & 0x01;
			if (stream_field == 3013) {
				return copyright;
			}

			int isOriginal = (bytes[start_long + 3] >> 2) & 0x01;
			if (stream_field == 3014) {
				return isOriginal;
			}

			int emphasis = (bytes[start_long + 3]) & 0x03;
			if (stream_field == 3015) {
				return emphasis;
			}

			int frameLength = 0;

			switch (layer) {
			case 1:
				float bps = lookupBitrate(version, layer, bitrate_index) * 1000f;
				float sps = lookupSampleRate (samplerate_index, version);
				// The cast applies before the multiplication; for example 384 kbps at 48000 Hz
				// gives 12 * 384000 / 48000 = 96, which becomes 384 bytes.
				frameLength = (int) ((12 * bps) / sps + pad) * 4;
				break;
			case 2:
			case 3:
				bps = lookupBitrate(version, layer, bitrate_index) * 1000f;
				sps = lookupSampleRate (samplerate_index, version);
				// Layers II and III count bytes; for 128 kbps at 44100 Hz with padding,
				// 144*128000/44100 + 1 is about 418.9, giving 418. MPEG-2 and 2.5 layer III
				// frames hold half the samples, so they take 72.
				frameLength = (int) (((layer == 3 && version != 1 ? 72 : 144) * bps) / sps + pad);
				break;
			}

			if (stream_field == 3011) {
				return frameLength;
			}
			if (stream_field > 0)
				return -1;

			DSJUtils.dump("MPA:", bytes, start_long, 4);
			DSJUtils.logln("   version: " + version);
			DSJUtils.logln("   layer: " + layer);
			DSJUtils.logln("   crc: " + crc);
			DSJUtils.logln("   bitrateIndex: " + bitrate_index);
			DSJUtils.logln("   bitrate: "
					+ lookupBitrate(version, layer, bitrate_index) + "kbps");
			DSJUtils.logln("   samplerateIndex: " + samplerate_index);
			DSJUtils.logln("   samplerate: "
					+ lookupSampleRate(samplerate_index, version));
			DSJUtils.logln("   pad: " + pad);
			DSJUtils.logln("   channelmode " + mode);
			DSJUtils.logln("   stereomode Ext " + ((bytes[start_long + 3] >> 4) & 0x03));
			DSJUtils.logln("   copyright " + copyright);
			DSJUtils.logln("   original " + isOriginal);
			DSJUtils.logln("   emphasis " + ((bytes[start_long + 3]) & 0x03));
			DSJUtils.logln("   framesize " + frameLength + "\n");

			return -1;
		}

		return -1;
	}

	/**
	 * Versions 2 and 25 share one pair of tables. Any other version, and layer 0 under version 1,
	 * yields 0, which gives a frame length of 0 that the callers reject.
	 */
	private int lookupBitrate(int version, int layerIndex, int bitrate_index) {
		switch (version) {
		case 1:
			if (layerIndex == 1)
				return MPEG1_LAYER1_BITRATES[bitrate_index];
			else if (layerIndex == 2)
				return MPEG1_LAYER2_BITRATES[bitrate_index];
			else if (layerIndex == 3)
				return MPEG1_LAYER3_BITRATES[bitrate_index];
			break;
		case 2:
		case 25:
			if (layerIndex == 1)
				return MPEG2_LAYER1_BITRATES[bitrate_index];
			else
				return MPEG2_LAYER23_BITRATES[bitrate_index];
		}
		return 0;
	}

	/**
	 * Version 2 halves the table rate and version 25 quarters it, so index 0 gives 44100, 22050 or
	 * 11025 Hz; version 0 yields -1.
	 */
	private static int lookupSampleRate(int samplerate_index, int version) {
		if (version == 1)
			return SAMPLE_RATES[samplerate_index];
		else if (version == 2)
			return SAMPLE_RATES[samplerate_index] / 2;
		else if (version == 25)
			return SAMPLE_RATES[samplerate_index] / 4;
		else
			return -1;
	}
}
