/*
 * Finds and decodes ASF header objects inside a byte array. Each known GUID's first group is
 * turned by guidPrefixBytes into the four bytes stored in the stream, and getHeader, getHeaders
 * and getNextHeaderStart locate objects by scanning for those bytes. They return copies that begin
 * at the object's GUID, which is the layout the parse methods and getArrayField expect. Those
 * methods read fields at fixed bit offsets from the start of bi and check only its first four
 * bytes against the expected GUID. A field selector returns one value as soon as it is decoded. A
 * negative selector logs the fields through DSJUtils instead, and unmatched cases return -1 or
 * null.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Vector;

/**
 * Keeps no per-call state beyond the parserType set in the constructor; every method works only on
 * the array it is given and the shared static tables.
 */
final class AsfHeaderParser extends BitstreamParser {

	/**
	 * Each GUID is matched only through its first dash-separated group, converted by
	 * guidPrefixBytes; the remaining groups of these strings are never compared.
	 */
	private static String headerObjectGuid = "75B22630-668E-11CF-A6D9-00AA0062CE6C";
	private static String headerExtensionGuid = "5FBF03B5-A92E-11CF-8EE3-00C00C205365";
	private static String filePropertiesGuid = "8CABDCA1-A947-11CF-8EE4-00C00C205365";
	private static String contentDescriptionGuid = "75B22633-668E-11CF-A6D9-00AA0062CE6C";
	private static String extendedContentDescriptionGuid = "D2D0A440-E307-11D2-97F0-00A0C95EA850";
	private static String streamPropertiesGuid = "B7DC0791-A9B7-11CF-8EE6-00C00C205365";
	private static String extStreamPropertiesGuid = "14E6A5CB-C672-4332-8399-A96952065B5A";
	private static String streamBitratePropertiesGuid = "7BF875CE-468D-11D1-8D82-006097C9A2B2";
	private static String codecListGuid = "86D15240-311D-11D0-A3A4-00A0C90348F6";
	private static String scriptCommandGuid = "1EFB1A30-0B62-11D0-A39B-00A0C90348F6";
	private static String markerGuid = "F487CD01-A951-11CF-8EE6-00C00C205365";

	private static String bitrateMutualExclusionGuid = "D6E229DC-35DA-11D1-9034-00A0C90349BE";
	private static String errorCorrectionGuid = "75B22635-668E-11CF-A6D9-00AA0062CE6C";
	private static String contentBrandingGuid = "2211B3FA-BD23-11D2-B4B7-00A0C955FC6E"; 
	private static String contentEncryptionGuid = "2211B3FB-BD23-11D2-B4B7-00A0C955FC6E";
	private static String extendedContentEncryptionGuid = "298AE614-2622-4C17-B935-DAE07EE9289C";
	private static String digitalSignatureGuid = "2211B3FC-BD23-11D2-B4B7-00A0C955FC6E";
	private static String paddingGuid = "1806D474-CADF-4509-A4BA-9AABCB96AAE8";
	private static String dataObjectGuid = "75B22636-668E-11CF-A6D9-00AA0062CE6C";
	
	/**
	 * Order matters here: getHeader and getHeaders map a header constant to this array by
	 * subtracting 10, minHeaderLengths is indexed in parallel, and getNextHeaderStart tries GUIDs
	 * in this order.
	 */
	private static String [] headerGuids = new String [] { headerObjectGuid, headerExtensionGuid, filePropertiesGuid, 
		                                                   contentDescriptionGuid, extendedContentDescriptionGuid, streamPropertiesGuid,
		                                                   extStreamPropertiesGuid, streamBitratePropertiesGuid, codecListGuid,
		                                                   scriptCommandGuid, markerGuid, bitrateMutualExclusionGuid,
		                                                   errorCorrectionGuid, contentBrandingGuid, contentEncryptionGuid,
		                                                   extendedContentEncryptionGuid, digitalSignatureGuid, paddingGuid,
		                                                   dataObjectGuid
		                                                 };
	
	/**
	 * Smallest valid object size in bytes for the GUID at the same index of headerGuids; a stored
	 * size below it makes the search methods derive the size from the next GUID found. File
	 * properties (index 2) needs 104 bytes, which is where parseLong's last field, 32 bits at bit
	 * 800 (byte 100), ends. A -1 entry never triggers that fallback for a non-negative size.
	 */
	private static final int [] minHeaderLengths = new int [] { 30, 46, 104, 34, 26, 78,	88, 26, 44,	44, 48, 42, 44, 40, 40,	24, 32, 24,	-1, -1};
	
	
	private static String audioStreamTypeGuid = "BC19EFC0-5B4D-11CF-A8FD-00805F5C442B";
	private static String videoStreamTypeGuid = "F8699E40-5B4D-11CF-A8FD-00805F5C442B";
	private static String commandStreamTypeGuid = "59DACFC0-59E6-11D0-A3AC-00A0C90348F6";
	private static String jfifStreamTypeGuid = "B61BE100-5B4E-11CF-A8FD-00805F5C442B";
	private static String degradableJpegStreamTypeGuid = "35907DE0-E415-11CF-A917-00805F5C442B";
	private static String fileTransferStreamTypeGuid = "91BD222C-F21C-497A-8B6D-5AA86BFC0185";
	private static String binaryStreamTypeGuid = "3AFB65E2-47EF-40F2-AC2C-70A90D71D343";
	private static String extStreamEmbedMetadataGuid = "776257D4-C627-41CB-8F81-7AC7FF1C40CC";
	private static String extStreamReservedGuid = "DA1E6B13-8359-4050-B398-388E965BF00C";
	
    /**
     * parseStreamProperties reports a stream's type as the index of its GUID in this array, so the
     * audio GUID gives 0 and the video GUID gives 1.
     */
    private static String [] streamTypeGuids = new String [] { audioStreamTypeGuid, videoStreamTypeGuid, commandStreamTypeGuid,
    				                                           jfifStreamTypeGuid, degradableJpegStreamTypeGuid, fileTransferStreamTypeGuid, 
    				                                           binaryStreamTypeGuid, extStreamEmbedMetadataGuid, extStreamReservedGuid
    				                                         };
    	
    			
	AsfHeaderParser() {
		super();
		// Tags this instance with the ASF constant inherited from BitstreamParser.
		parserType = ASF;
	}
	
	
	/**
	 * Returns a copy of the first object of the requested kind, starting at its GUID. It returns
	 * null when the kind is not handled, nothing matches or an exception occurs. ASF_RTP instead
	 * copies the first 32 bytes unchanged.
	 */
	public final byte [] getHeader(int header, byte [] bi) {
		byte [] coded = null;
		try {
			switch(header) {
			
			case ASF_RTP:
				coded = new byte [32];
				System.arraycopy(bi, 0, coded, 0, 32);
				break;
			
			case ASF_HEADER_OBJECT:			
			case ASF_HEADER_EXT:
			case ASF_FILE_PROPS:	
			case ASF_CONTENT_DESC:
			case ASF_EXT_CONTENT_DESC:
			case ASF_STREAM_PROPS:	
			case ASF_EXT_STREAM_PROPS:
			case ASF_STREAM_BITRATE:
			case ASF_CODEC_LIST:
				// The scan starts at byte 0, so the top-level header object at the very start of
				// bi can be returned here.
				byte [] guid = guidPrefixBytes(headerGuids[header - 10], true);
				for(int i = 0; i < bi.length; i++) {
					if(bi[i] == guid[0] && bi[i + 1] == guid[1] && bi[i + 2] == guid[2] && bi[i + 3] == guid[3]) {
	
						int size = 0;
						// Builds the size from the eight little-endian bytes that follow the
						// 16-byte GUID; bytes 68 00 00 00 00 00 00 00 give 104.
						for (int j = 0; j < 8; j++) size |= (bi[i + 16 + j] & 0xFF) << (j << 3);
						
						if(size < minHeaderLengths[header - 10]) {
							// If no known GUID follows, getNextHeaderStart returns -1. The size
							// then turns negative and the allocation below throws, so the catch
							// returns null.
							size = getNextHeaderStart(0, bi, i, bi.length) - i;
						}
						
						// Clamping to the bytes left yields a truncated object when the stated
						// size runs past the end of bi.
						coded = new byte [Math.min(size, bi.length - i)];
						System.arraycopy(bi, i, coded, 0, coded.length);
						break;
					}
				}
				break;

			}
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("dsj: ASFParser - error reading header: " + e.toString());
			return null;
		}
		
		
		return coded;
	}
	
	
	/**
	 * Collects every occurrence instead of only the first. Type -1 gathers objects of all known
	 * GUIDs, grouped in headerGuids order rather than by position. It returns null when nothing is
	 * found or an exception escapes the inner handling.
	 */
	public final byte[][] getHeaders(int type, byte[] bi) {
		Vector<byte[]> v = new Vector<byte[]>();
		byte [] coded = null;
		try {
			switch(type) {
				
			case -1:
				for(int i = 0; i < headerGuids.length; i++) {
					byte [] guid = guidPrefixBytes(headerGuids[i], true);
					
					// Starting at byte 16 means a GUID that begins within the first 16 bytes, such
					// as the top-level header object at offset 0, is not collected. Stopping four
					// bytes early keeps the prefix comparison inside bi.
					for(int j = 16; j < bi.length - 4; j++) {
						if(bi[j] == guid[0] && bi[j + 1] == guid[1] && bi[j + 2] == guid[2] && bi[j + 3] == guid[3]) {
							
							int size = 0;
							for (int k = 0; k < 8; k++) size |= (bi[j + 16 + k] & 0xFF) << (k << 3);
							
							if(size < minHeaderLengths[i]) {
								DSJUtils.logln(-1, "Warning: incorrect headerlength: " + size + " in asf bitstream. Should be minimum: " + minHeaderLengths[i]);
								size = getNextHeaderStart(0, bi, j, bi.length) - j;
							}
							
							coded = new byte [Math.min(size, bi.length - j)];	
							
							try {
								// Copies size bytes, not coded.length. An object whose stored size
								// runs past the end of bi therefore makes arraycopy throw, and the
								// empty catch drops that object while the scan goes on.
								System.arraycopy(bi, j, coded, 0, size);
								v.add(coded);
							} catch(Exception e) {}
							// Jumps past the object body: with the loop's j++, the next check is
							// at j + size, so GUID-like bytes inside an object are not reported as
							// new objects.
							j += size - 1;
						}
					}
				}
				break;
				
			case ASF_HEADER_OBJECT:			
			case ASF_HEADER_EXT:
			case ASF_FILE_PROPS:	
			case ASF_CONTENT_DESC:
			case ASF_EXT_CONTENT_DESC:
			case ASF_STREAM_PROPS:	
			case ASF_EXT_STREAM_PROPS:
			case ASF_STREAM_BITRATE:
			case ASF_CODEC_LIST:
				byte [] guid = guidPrefixBytes(headerGuids[type - 10], true);
				for(int i = 0; i < bi.length - 4; i++) {
					if(bi[i] == guid[0] && bi[i + 1] == guid[1] && bi[i + 2] == guid[2] && bi[i + 3] == guid[3]) {
	
						int size = 0;
						for (int j = 0; j < 8; j++) size |= (bi[i + 16 + j] & 0xFF) << (j << 3);
						
						if(size < minHeaderLengths[type - 10]) {
							size = getNextHeaderStart(0, bi, i, bi.length) - i;
						}
						
						coded = new byte [Math.min(size, bi.length - i)];
						System.arraycopy(bi, i, coded, 0, coded.length);
						v.add(coded);
						// Same skip as in the -1 case: the next comparison happens at i + size.
						i += size - 1;
					}
				}
				break;
			

			}
			
			if(v.size() == 0)
				return null;
			
			else {
				byte [][] hdrBytes = new byte [v.size()][];
				for(int i = 0; i < hdrBytes.length; i++) {
					// remove(0) drains the vector front to back, so the result keeps discovery
					// order.
					hdrBytes[i] = v.remove(0);
				}
				return hdrBytes;
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("dsj: ASFParser - error reading header: " + e.toString());
			return null;
		}	
	}
	
	
	/**
	 * Only type 0 is handled; it returns the position of a known GUID found after offset + 16, or
	 * -1. GUIDs are tried in headerGuids order and the first one found anywhere wins, so the
	 * result is not always the nearest. With a padding GUID at byte 100 and a file properties GUID
	 * at byte 500, it returns 500.
	 */
	public final int getNextHeaderStart(int type, byte [] bi, int offset, int size) {
		if(type == 0) {
			for(int i = 0; i < headerGuids.length; i++) {
				byte [] guid = guidPrefixBytes(headerGuids[i], true);
				
				// Skipping the 16 GUID bytes at offset keeps the search from finding the very
				// object whose size is being derived.
				for(int j = offset + 16; j < bi.length - 4; j++) {
					if(bi[j] == guid[0] && bi[j + 1] == guid[1] && bi[j + 2] == guid[2] && bi[j + 3] == guid[3]) {
						return j;
					}
				}
			}
		}

		return -1;
	}
	
	
	/**
	 * ASF_RTP decodes a payload header from bit position offset, while ASF_STREAM_BITRATE treats
	 * field as a stream number. Any other header, or a field that matches nothing, ends in -1.
	 */
	public final int parseInt(int header, byte [] bi, int offset, int length, int field) {
		switch(header) {
		
		case ASF_RTP:
			// Each readBits call takes one field at bit position o, which then advances by that
			// field's width. P, F, G and C are single bits, four bits are skipped, then fields of
			// 8, 16 and 32 bits follow.
			int o = offset;
			int asf_rtp_P = readBits( bi, o, 1);
			if(field == ASF_RTP_P) return asf_rtp_P;
			o++;
			int asf_rtp_F = readBits(bi, o, 1);
			if(field == ASF_RTP_F) return asf_rtp_F;
			o++;
			int asf_rtp_G = readBits(bi, o, 1);
			if(field == ASF_RTP_G) return asf_rtp_G;
			o++;
			int asf_rtp_C = readBits(bi, o, 1);
			if(field == ASF_RTP_C) return asf_rtp_C;
			o++;
			o += 4;	
			int asf_rtp_OBJ_ID = readBits(bi, o, 8);
			if(field == ASF_RTP_OBJ_ID) return asf_rtp_OBJ_ID;
			o += 8;
			int asf_rtp_DPT = readBits(bi, o, 16);
			if(field == ASF_RTP_DPT) return asf_rtp_DPT;
			o += 16;
			int asf_rtp_PT = readBits(bi, o, 32);
			if(field == ASF_RTP_PT) return asf_rtp_PT;
			o += 32;
			// When F is 0 the two optional 32-bit fields are absent and stay 0xFFFFFFFF, which is
			// -1 as an int. Asking for them then falls through to the final -1.
			int asf_rtp_OIO = 0xFFFFFFFF;
			int asf_rtp_OS = 0xFFFFFFFF;
			if(asf_rtp_F != 0) {
				 asf_rtp_OIO = readBits(bi, o, 32);
				 if(field == ASF_RTP_OIO) return asf_rtp_OIO;
				 o += 32;
				 asf_rtp_OS = readBits(bi, o, 32);
				 if(field == ASF_RTP_OS) return asf_rtp_OS;
			}
			// A field of 0 also prints here, whereas the other parsers log only for negative
			// selectors.
			if(field <= 0) {
				DSJUtils.logln("ASF_RTP header:");
				DSJUtils.logln( "   asf_rtp_P: " + asf_rtp_P);
				DSJUtils.logln( "   asf_rtp_F: " + asf_rtp_F);
				DSJUtils.logln( "   asf_rtp_G: " + asf_rtp_G);
				DSJUtils.logln( "   asf_rtp_C: " + asf_rtp_C);
				DSJUtils.logln( "   asf_rtp_OBJ_ID: " + asf_rtp_OBJ_ID);
				DSJUtils.logln( "   asf_rtp_DPT: " + asf_rtp_DPT);
				DSJUtils.logln( "   asf_rtp_PT: " + asf_rtp_PT);
				if(asf_rtp_F != 0) {
					DSJUtils.logln( "   asf_rtp_OIO: " + asf_rtp_OIO);
					DSJUtils.logln( "   asf_rtp_OS: " + asf_rtp_OS);
				}
			}
			break;
			
		case ASF_STREAM_BITRATE:
			return getArraySize(bi, field);
		}
		return -1;
	}
	
	
	/**
	 * bi must begin with the object's GUID, because offsets count from its first bit. Bit 192 is
	 * byte 24, the first byte after the 16-byte GUID and the 8-byte size. If the GUID prefix does
	 * not match, nothing is read and -1 is returned.
	 */
	public final long parseLong(int header, byte [] bi, int offset, int length, int field) {
		switch(header) {

		// fileProperties
		case ASF_FILE_PROPS:
			if(startsWithGuid(bi, filePropertiesGuid)) {
				
				// Bit 320 is byte 40, since bytes 24 to 39 hold a GUID that is not decoded. The
				// 64-bit fields then follow one another 8 bytes apart.
				long asf_file_size = DSJUtils.getBits64_LE(bi, 320, 64);
				if(field == ASF_FILE_SIZE) return asf_file_size;
				long asf_creation_date = DSJUtils.getBits64_LE(bi, 384, 64);
				if(field == ASF_CR_DATE) return asf_creation_date;
				long asf_packet_count = DSJUtils.getBits64_LE(bi, 448, 64);
				if(field == ASF_PKT_COUNT) return asf_packet_count;
				long asf_play_duration = DSJUtils.getBits64_LE(bi, 512, 64);
				if(field == ASF_PLAY_DUR) return asf_play_duration;
				long asf_send_duration = DSJUtils.getBits64_LE(bi, 576, 64);
				if(field == ASF_SEND_DUR) return asf_send_duration;
				long asf_preroll = DSJUtils.getBits64_LE(bi, 640, 64);
				if(field == ASF_PREROLL) return asf_preroll;
				// Both flags come from byte 88 (bits 704 to 711): bit 711 is its last bit and bit
				// 710 the one before, as numbered by readBits.
				long asf_broadcast = readBits(bi, 711, 1);
				if(field == ASF_BROADCAST) return asf_broadcast;
				long asf_seekable = readBits(bi, 710, 1);
				if(field == ASF_CAN_SEEK) return asf_seekable;
				// Past the 32-bit flags field, the minimum packet size, maximum packet size and
				// maximum bitrate sit at bytes 92, 96 and 100.
				long asf_minPacketSize = DSJUtils.getBits_LE(bi, 736, 32);
				if(field == ASF_MIN_PKT_SIZE) return asf_minPacketSize;
				long asf_maxPacketSize = DSJUtils.getBits_LE(bi, 768, 32);
				if(field == ASF_MAX_PKT_SIZE) return asf_maxPacketSize;
				long asf_maxBitrate = DSJUtils.getBits_LE(bi, 800, 32);
				if(field == ASF_MAX_BITRATE) return asf_maxBitrate;
				if(field < 0) {
					DSJUtils.logln("ASF_File_Properties header:");
					DSJUtils.logln( "   asf_file size: " + asf_file_size);
					DSJUtils.logln( "   asf_creation date: " + asf_creation_date);
					DSJUtils.logln( "   asf_packet count: " + asf_packet_count);
					DSJUtils.logln( "   asf_play duration: " + asf_play_duration);
					DSJUtils.logln( "   asf_send duration: " + asf_send_duration);
					DSJUtils.logln( "   asf_preroll: " + asf_preroll);
					DSJUtils.logln( "   asf_broadcast: " + asf_broadcast);
					DSJUtils.logln( "   asf_seekable: " + asf_seekable);
					DSJUtils.logln( "   asf_minPacketSize: " + asf_minPacketSize);
					DSJUtils.logln( "   asf_maxPacketSize: " + asf_maxPacketSize);
					DSJUtils.logln( "   asf_maxBitrate: " + asf_maxBitrate);
				}
			}
			break;

		//stream properties
		case ASF_STREAM_PROPS:
			return parseStreamProperties(bi, field);
		

		//extended stream properties
		case ASF_EXT_STREAM_PROPS:
			if(startsWithGuid(bi, extStreamPropertiesGuid)) {
				// Fields start at byte 24. The 32-bit values from byte 40 to 67 are consecutive,
				// and the flags word at byte 68 supplies four single bits at 548 to 551.
				long asf_startTime = DSJUtils.getBits64_LE(bi, 192, 64);
				if(field == ASF_START_TIME) return asf_startTime;
				
				long asf_endTime = DSJUtils.getBits64_LE(bi, 256, 64);
				if(field == ASF_END_TIME) return asf_endTime;
				
				int asf_bitRate = DSJUtils.getBits_LE(bi, 320, 32);
				if(field == ASF_BITRATE) return asf_bitRate;

				int asf_bufferSize = DSJUtils.getBits_LE(bi, 352, 32);
				if(field == ASF_BUFFER_SIZE) return asf_bufferSize;

				int asf_initialBufferFullness = DSJUtils.getBits_LE(bi, 384, 32);
				if(field == ASF_INIT_FULL) return asf_initialBufferFullness;

				int asf_altDataBitrate = DSJUtils.getBits_LE(bi, 416, 32);
				if(field == ASF_ALT_BITRATE) return asf_altDataBitrate;

				int asf_altBufferSize = DSJUtils.getBits_LE(bi, 448, 32);
				if(field == ASF_ALT_BUFFER_SIZE) return asf_altBufferSize;

				int asf_altInitialBufferFullness = DSJUtils.getBits_LE(bi, 480, 32);
				if(field == ASF_ALT_INIT_FULL) return asf_altInitialBufferFullness;

				int asf_maxObjectSize = DSJUtils.getBits_LE(bi, 512, 32);
				if(field == ASF_MAX_OBJ_SIZE) return asf_maxObjectSize;

				int asf_reliable = readBits(bi, 551, 1);
				if(field == ASF_RELIABLE) return asf_reliable;

				int asf_seekable = readBits(bi, 550, 1);
				if(field == ASF_SEEKABLE) return asf_seekable;

				int asf_noCleanpoints = readBits(bi, 549, 1);
				if(field == ASF_NO_CLEAN_POINTS) return asf_noCleanpoints;

				int asf_resendLiveCleanpoints = readBits(bi, 548, 1);
				if(field == ASF_RESEND_LIVE) return asf_resendLiveCleanpoints;
				
				// 16-bit fields are fetched with getBits and byte-swapped by endianFlip16 for
				// their little-endian storage. The last one, at byte 86, ends at byte 88, the
				// minimum length listed for this object.
				int asf_streamNumber = DSJUtils.endianFlip16(DSJUtils.getBits (bi, 576, 16));
				if(field == ASF_EXT_STREAM_NR) return asf_streamNumber;
				
				int asf_streamLang = DSJUtils.endianFlip16(DSJUtils.getBits (bi, 592, 16));
				if(field == ASF_STREAM_LANG) return asf_streamLang;
				
				long asf_frameTime = DSJUtils.getBits64_LE(bi, 608, 64);
				if(field == ASF_FRAME_TIME) return asf_frameTime;
				
				int asf_streamNameCount = DSJUtils.endianFlip16(DSJUtils.getBits (bi, 672, 16));
				if(field == ASF_STREAM_NAME_CNT) return asf_streamNameCount;
				
				int asf_payloadExtSysCount = DSJUtils.endianFlip16(DSJUtils.getBits (bi, 688, 16));
				if(field == ASF_PAYLOAD_EXT_SYS_CNT) return asf_payloadExtSysCount;
							
				if(field < 0) {
					DSJUtils.logln("ASF_Ext_Stream_Properties header:");
					DSJUtils.logln("   asf_startTime: " + asf_startTime);
					DSJUtils.logln("   asf_endTime: " + asf_endTime);
					DSJUtils.logln("   asf_bitRate: " + asf_bitRate);
					DSJUtils.logln("   asf_bufferSize: " + asf_bufferSize);
					DSJUtils.logln("   asf_initialBufferFullness: " + asf_initialBufferFullness);
					DSJUtils.logln("   asf_altDataBitrate: " + asf_altDataBitrate);
					DSJUtils.logln("   asf_altBufferSize: " + asf_altBufferSize);
					DSJUtils.logln("   asf_altInitialBufferFullness: " + asf_altInitialBufferFullness);
					DSJUtils.logln("   asf_maxObjectSize: " + asf_maxObjectSize);
					DSJUtils.logln("   asf_reliable: " + asf_reliable);
					DSJUtils.logln("   asf_seekable: " + asf_seekable);
					DSJUtils.logln("   asf_noCleanpoints: " + asf_noCleanpoints);
					DSJUtils.logln("   asf_resendLiveCleanpoints: " + asf_resendLiveCleanpoints);
					DSJUtils.logln("   asf_streamNumber: " + asf_streamNumber);
					DSJUtils.logln("   asf_streamLang: " + asf_streamLang);
					DSJUtils.logln("   asf_frameTime: " + asf_frameTime);
					DSJUtils.logln("   asf_streamNameCount: " + asf_streamNameCount);
					DSJUtils.logln("   asf_payloadExtSysCount: " + asf_payloadExtSysCount);
				}
			}
			break;
		
		}
		return -1;
	}
	

	/**
	 * Content description strings come back with bytes below 32 removed; the codec list and
	 * extended content description are handled by their own helpers.
	 */
	public final String parseString(int header, byte [] bi, int offset, int length, int field) {
		switch(header) {
		
		case ASF_CODEC_LIST:
			return parseCodecList(bi, field);
			
		//contentDescription
		case ASF_CONTENT_DESC:
			if(startsWithGuid(bi, contentDescriptionGuid)) {
				int o = 192;
				int titleLength = DSJUtils.endianFlip16(readBits(bi, o, 16));
				o += 16;	
				// ASF stores this text as UTF-16, and stripping bytes under 32 drops the zero high
				// bytes, so 48 00 69 00 becomes "Hi". Bytes of 0x80 and up are negative as Java
				// bytes and are dropped as well.
				String asf_title = bytesToPrintableString((new String(bi, 34, titleLength)).getBytes());
				if(field == ASF_TITLE) return asf_title;
				
				int authorLength = DSJUtils.endianFlip16(readBits(bi, o, 16));
				o += 16;
			
				String asf_author = bytesToPrintableString((new String(bi, 34 + titleLength, authorLength)).getBytes());
				if(field == ASF_AUTHOR) return asf_author;
				
				int copyrightLength = DSJUtils.endianFlip16(readBits(bi, o, 16));
				o += 16;
				
				String asf_copyright = bytesToPrintableString((new String(bi, 34 + titleLength + authorLength, copyrightLength)).getBytes());
				if(field == ASF_COPYRIGHT) return asf_copyright;
				
				int descriptionLength =  DSJUtils.endianFlip16(readBits(bi, o, 16));
				o += 16;
				
				String asf_description = bytesToPrintableString((new String(bi, 34 + titleLength + authorLength + copyrightLength, descriptionLength)).getBytes());
				if(field == ASF_DESC) return asf_description;
				
				int ratingLength =  DSJUtils.endianFlip16(readBits(bi, o, 16));
				
				String asf_rating = bytesToPrintableString((new String(bi, 34 + titleLength + authorLength + copyrightLength + descriptionLength, ratingLength)).getBytes());
				if(field == ASF_RATING) return asf_rating;
				
				
				if(field < 0) {
					DSJUtils.logln("ASF_Content description header:");
					DSJUtils.logln("   asf_title: " + asf_title);
					DSJUtils.logln("   asf_author: " + asf_author);
					DSJUtils.logln("   asf_copyright: " + asf_copyright);
					DSJUtils.logln("   asf_description: " + asf_description);
					DSJUtils.logln("   asf_rating: " + asf_rating);
				}
			}
			break;
			
		case ASF_EXT_CONTENT_DESC:
			return parseExtendedContentDescription(bi, field);
		}
		return null;
	}
	

	/* 
	 * Returns a variable length data block of a header, selected by field.
	 * A negative header means bi already is the header. */

	public final byte[] getArrayField(int header, byte[] bi, int field) {
		// A non-negative header first locates the object with getHeader; if that fails, null is
		// returned before any field is read.
		byte [] headerbi = (header >= 0) ? getHeader (header, bi) : bi;
		if(headerbi == null) return null;

		int arraySize = 0;
		int arrayOffset = 0;
		
		switch(field) {
		
		case ASF_HEADER_EXT_DATA:
			// In the header extension object, bytes 24 to 41 are a GUID and a 16-bit field that
			// are not read. The 32-bit data size is at byte 42 (bit 336), and the data starts at
			// byte 46.
			arraySize = DSJUtils.getBits_LE(headerbi, 336, 32);
			arrayOffset = 46;
			break;
		
		case ASF_STREAM_PROPS_TSD:
			arraySize = (int)parseStreamProperties(headerbi, ASF_TYPE_SPEC_L);
			// The fixed part of stream properties ends at byte 78, where the type-specific data
			// begins; the error correction data follows it directly.
			arrayOffset = 78;
			break;
		
		case ASF_STREAM_PROPS_ECD:
			// If headerbi is not a stream properties object, the length lookup returns -1 and the
			// allocation below throws NegativeArraySizeException.
			arraySize = (int)parseStreamProperties(headerbi, ASF_ERR_CORRECT_L);
			arrayOffset = 78 + (int)parseStreamProperties(headerbi, ASF_TYPE_SPEC_L);
			break;
		}
		// The copy is clamped to the bytes actually present. An unknown field leaves size and
		// offset at 0 and yields an empty array.
		byte [] data = new byte [Math.min(arraySize, Math.max(0, headerbi.length - arrayOffset))];
		System.arraycopy(headerbi, arrayOffset, data, 0, data.length);
		return data;
	}
	
	
	// bytes of the first GUID group, in little endian order
	private static final byte [] guidPrefixBytes (String guid, boolean dashes) {
		// Keeps the first dash-separated group, which is eight hex digits for every GUID in this
		// class.
		guid = guid.substring(0, guid.indexOf("-"));
		
		byte [] raw = new byte [guid.length() / 2];
		// Reverses the hex pairs, so "75B22630" yields the bytes 30 26 B2 75, the order in which
		// ASF stores this little-endian group.
		for (int i = raw.length - 1, j = 0; i >= 0; i--, j++) raw[j] = (byte)Integer.parseInt(guid.substring(i << 1, (i << 1) + 2), 16);
		
		
		return raw;
	}
	
	/**
	 * Compares only the first four bytes of bi, so bi must start at the object's GUID; an array
	 * shorter than four bytes throws.
	 */
	private boolean startsWithGuid (byte [] bi, String guidToMatch) {
		byte [] guid = guidPrefixBytes(guidToMatch, true);
		
		for (int i = 0; i < guid.length; i++) if (guid[i] != bi[i]) return false;
		return true;
	}
	
	
	
	/**
	 * Returns the selected field, or -1 for a GUID mismatch, for an unknown field, or after
	 * logging for a negative field.
	 */
	private long parseStreamProperties(byte [] bi, int field) {
		if(!startsWithGuid(bi, streamPropertiesGuid)) return -1;
		// The default is the raw first eight bytes of the stream type GUID at byte 24. It is
		// replaced by an index into streamTypeGuids when a known prefix is found.
		long asf_streamType = DSJUtils.getBits64_LE(bi, 192, 64);
		for(int i = 0; i < streamTypeGuids.length; i++) {
			byte [] guid1 = guidPrefixBytes(streamTypeGuids[i], true);
			
			// Positions 24 to 27 are tried, so the prefix may start up to three bytes after the
			// stream type GUID's start.
			for(int j = 24; j < 28; j++) {
				if(bi[j] == guid1[0] && bi[j + 1] == guid1[1] && bi[j + 2] == guid1[2] && bi[j + 3] == guid1[3]) {
					asf_streamType = i;
					// Pushing i past the array length ends the outer loop once a type is found,
					// because break only leaves the inner one.
					i = i + streamTypeGuids.length;
					break;
				}
			}
		}
		
		if(field == ASF_STREAM_TYPE) return asf_streamType;
		// Bytes 40 to 55 are the error correction type GUID, and only its first eight bytes are
		// returned, raw.
		long asf_errCorrectType = DSJUtils.getBits64_LE(bi, 320, 64);
		if(field == ASF_ERR_CORRECT_TYPE) return asf_errCorrectType;
		long asf_timeOffset = DSJUtils.getBits64_LE(bi, 448, 64);
		if(field == ASF_TIME_OFFSET) return asf_timeOffset;
		long asf_typeSpecificDataLength = DSJUtils.getBits_LE(bi, 512, 32);
		if(field == ASF_TYPE_SPEC_L) return asf_typeSpecificDataLength;
		long asf_errCorrectDataLength = DSJUtils.getBits_LE(bi, 544, 32);
		if(field == ASF_ERR_CORRECT_L) return asf_errCorrectDataLength;
		// The flags word at byte 72 holds the encrypted-content marker in bit 15 and the stream
		// number in the low seven bits, so 0x8003 gives stream 3, encrypted.
		long asf_streamNumber = DSJUtils.endianFlip16(DSJUtils.getBits(bi, 576, 16));
		long asf_encryptedContent = asf_streamNumber >> 15; 
		asf_streamNumber = asf_streamNumber & 127;
		if(field == ASF_STREAM_NR) return asf_streamNumber;
		if(field == ASF_ENCRYPT_CONT) return asf_encryptedContent;
		
		if(field < 0) {
			DSJUtils.logln("ASF_Stream_Properties header:");
			DSJUtils.logln( "   asf_streamType: " + ((asf_streamType >= 0 && asf_streamType < streamTypeGuids.length) ? streamTypeGuids[(int)asf_streamType] : asf_streamType));
			DSJUtils.logln( "   asf_timeOffset: " + asf_timeOffset);
			DSJUtils.logln( "   asf_typeSpecificDataLength: " + asf_typeSpecificDataLength);
			DSJUtils.logln( "   asf_errCorrectDataLength: " + asf_errCorrectDataLength);
			DSJUtils.logln( "   asf_streamNumber: " + asf_streamNumber);
			DSJUtils.logln( "   asf_encryptedContent: " + asf_encryptedContent);
		}
		return -1;
	}
	
	
	/**
	 * Walks the descriptors with the bit cursor a, starting at the 16-bit count at byte 24. It
	 * returns "name;type;value;" for descriptor number field, or all descriptors concatenated when
	 * field is negative or past the count. It returns null if the GUID prefix does not match.
	 */
	private String parseExtendedContentDescription(byte [] bi, int field) {
		if(!startsWithGuid(bi, extendedContentDescriptionGuid)) return null;
		int a = 192;
		int length = 0;
		StringBuffer sb = new StringBuffer();
		int descriptorCount = DSJUtils.endianFlip16(DSJUtils.getBits(bi, a, 16));
		a += 16;
		
		for(int i = 0; i < descriptorCount; i++) {
			// Clearing here leaves only the requested descriptor in sb when this iteration
			// returns.
			if(field == i) sb.setLength(0);
			length = DSJUtils.endianFlip16(DSJUtils.getBits(bi, a, 16));
			a += 16;
			// a/8 turns the bit cursor into the byte index String needs. Lengths are in bytes, so
			// the cursor advances by length << 3.
			String name = bytesToPrintableString((new String(bi, a/8, length)).getBytes());
			sb.append(name + ";");
			a += (length << 3);
			int type = DSJUtils.endianFlip16(DSJUtils.getBits(bi, a, 16));
			sb.append(String.valueOf(type) + ";");
			a += 16;
			length = DSJUtils.endianFlip16(DSJUtils.getBits(bi, a, 16));
			a += 16;
			String value = null;
			// An unknown type appends no value, but the cursor still skips the value's stated
			// length.
			switch(type) {
			case 0: //string, control characters stripped
				value = bytesToPrintableString((new String(bi, a/8, length)).getBytes());
				sb.append(value + ";");
				break;
			case 1: //raw bytes
				value = (new String(bi, a/8, length));
				sb.append(value + ";");
				break;
			case 2: //32 bit value
			case 3:
				int ivalue = DSJUtils.getBits_LE(bi, a, 32);
				sb.append(String.valueOf(ivalue) + ";");
				break;
			case 4: //64 bit value
				long lvalue = DSJUtils.getBits64_LE(bi, a, 64);
				sb.append(String.valueOf(lvalue) + ";");
				break;
			case 5: //16 bit value
				sb.append(String.valueOf(DSJUtils.getBits_LE(bi, a, 16)) + ";");
				break;
			}
			a += (length << 3);
			
			if(field == i) return sb.toString();
		}
		if(field < 0) {
			DSJUtils.logln("ASF_Extended_Content_description header:");
			// Each descriptor yields three tokens, so a line break follows every third one.
			String [] s = sb.toString().split(";");
			for(int i = 0; i < s.length; i++) {
				DSJUtils.log("   " + s[i]);
				if(((i+1) % 3) == 0) DSJUtils.logln("");
			}
		}
		return sb.toString();
	}
	
	
	
	/**
	 * Drops every byte below 32, including negative Java bytes (0x80 to 0xFF), so only ASCII 32 to
	 * 127 survives.
	 */
	private static String bytesToPrintableString(byte [] ba) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < ba.length; i++) {
			if(ba[i] < 32) 	continue;
			
			sb.append((char)ba[i]);
		}
		return sb.toString(); 
	}
	

	
	/**
	 * Returns the average bitrate of the first record whose stream number equals arrayIndex, or -1
	 * if no record matches or the GUID prefix differs.
	 */
	private int getArraySize(byte [] bi, int arrayIndex) {
		if(!startsWithGuid(bi, streamBitratePropertiesGuid)) return -1;
		int o = 192;
		// The record count is at byte 24. Each record is 6 bytes: 16-bit flags whose low seven
		// bits give the stream number, then a 32-bit bitrate, so with two records the second
		// starts at byte 32.
		int arrayCount = DSJUtils.getBits_LE(bi, o, 16);
		o += 16;
		for(int i = 0; i < arrayCount; i++) {
			int flags = DSJUtils.getBits_LE(bi, o, 16);
			o += 16;
			int stream = flags & 127;
			int arraySize = DSJUtils.getBits_LE(bi, o, 32);
			o += 32;
			if(stream == arrayIndex) return arraySize;

			// A negative index logs every record and repeats the title line each time.
			if(arrayIndex < 0) {
				DSJUtils.logln("ASF_Stream_Bitrate_Properties header:");
				DSJUtils.logln( "   stream: " + stream + ", av. bitrate: " + arraySize);
			}
		}
		return -1;
	}
	
	
	private String parseCodecList(byte [] bi, int arrayIndex) {
		if(!startsWithGuid(bi, codecListGuid)) return null;
		// Bytes 24 to 39 are a GUID that is skipped. The 32-bit codec count is at byte 40, and
		// entries begin at byte 44.
		int o = 320;
		int codecCount = DSJUtils.getBits_LE(bi, o, 32);
		o += 32;
		StringBuffer sb = new StringBuffer();
		// si is a byte index that runs alongside the bit cursor o and points at string data past
		// its length field. For the first entry it is 48 while o is at the type field at byte 44.
		int si = 48;	//---------------- start index
		int ni = 0;	//<--------------------- byte length of description
		int di = 0;	//<--------------------- byte length of codec info
		int us = 0;	//<--------------------- byte length of codec name
		
		if(arrayIndex < 0) DSJUtils.logln("ASF_Codec_List_object header:");
		for(int i = 0; i < codecCount; i++) {
			
			sb.setLength(0);
			
			int codecType = DSJUtils.getBits_LE(bi, o, 16);
			o += 16;
			try {
				
				//codec name
				us = 2 * DSJUtils.getBits_LE(bi, o, 16);
				// Name and description lengths count 16-bit characters, hence the doubling; the
				// codec info length is already in bytes.
				sb.append(bytesToPrintableString((new String(bi, si, us)).getBytes()) + ";");
				o += 16 + (us << 3);
				si += 2 + us;
				
				//description
				ni = 2 * DSJUtils.getBits_LE(bi, o, 16);
				sb.append(bytesToPrintableString((new String(bi, si, ni)).getBytes()) + ";");
				o += 16 + (ni << 3);
				si += 2 + ni;
				
				//codec info
				di = DSJUtils.getBits_LE(bi, o, 16);
				sb.append(bytesToPrintableString((new String(bi, si, di)).getBytes()));
				si += 2 + di;
				o += 16 + (di << 3);
				// The extra 2 skips the next entry's type field, keeping si 4 bytes past the entry
				// start. If name, description and info take X bytes in total, the next entry
				// starts at byte 52 + X and si is 56 + X.
				si += 2;
				
			} catch (Exception e) {}
			// A string running past bi throws inside the try and leaves sb partial. The first
			// entry whose type equals arrayIndex is returned, so a type request yields a single
			// codec.
			if(codecType == arrayIndex) return sb.toString();
			if(arrayIndex < 0) DSJUtils.logln("   type " + codecType + ": " + sb.toString());
		}
		// Also reached after logging, since a negative index matches no codec type.
		return null;
	}
	
}
