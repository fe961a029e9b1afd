/*
 * Locates ASF header objects in a byte buffer and decodes fields from them. An object is found by
 * matching the first four bytes of its GUID, in the byte order guidToBytes produces. It is cut out
 * using the little-endian size that follows the GUID, or up to the next known GUID from
 * getNextHeaderStart when that size is implausible. The field parsers expect a buffer that begins
 * with one object, check its GUID with matchesGuid, and walk fixed or length-driven positions;
 * they return as soon as the requested fieldType has been read, and log every field when fieldType
 * is negative. getArrayField chains both steps, extracting an object with getHeader and then
 * slicing a byte range from it, while getHeader and getHeaders catch exceptions and return null.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Vector;

/**
 * Holds no per-buffer state beyond the inherited parserType; all GUID and length tables are
 * static, so each call works only on the array it is given.
 */
final class AsfParser extends BitstreamParser
{
    /**
     * Tags the instance with the ASF parser type kept by the base class.
     */
    AsfParser()
    {
        parserType=ASF;
    }

    /**
     * Only the group before the first hyphen of each GUID is ever compared, through guidToBytes;
     * the remaining groups play no part in matching.
     */
    private static String asfHeaderGuid = "75B22630-668E-11CF-A6D9-00AA0062CE6C",
           topLevelGuid1 = "5FBF03B5-A92E-11CF-8EE3-00C00C205365",
           filePropertiesGuid = "8CABDCA1-A947-11CF-8EE4-00C00C205365",
           contentDescriptionGuid = "75B22633-668E-11CF-A6D9-00AA0062CE6C",
           extendedContentDescriptionGuid = "D2D0A440-E307-11D2-97F0-00A0C95EA850",
           streamPropertiesGuid = "B7DC0791-A9B7-11CF-8EE6-00C00C205365",
           extendedStreamPropertiesGuid = "14E6A5CB-C672-4332-8399-A96952065B5A",
           bitratePropertiesGuid = "7BF875CE-468D-11D1-8D82-006097C9A2B2",
           codecListGuid = "86D15240-311D-11D0-A3A4-00A0C90348F6",
           topLevelGuid9 = "1EFB1A30-0B62-11D0-A39B-00A0C90348F6",
           topLevelGuid10 = "F487CD01-A951-11CF-8EE6-00C00C205365",
           topLevelGuid11 = "D6E229DC-35DA-11D1-9034-00A0C90349BE",
           topLevelGuid12 = "75B22635-668E-11CF-A6D9-00AA0062CE6C",
           topLevelGuid13 = "2211B3FA-BD23-11D2-B4B7-00A0C955FC6E",
           topLevelGuid14 = "2211B3FB-BD23-11D2-B4B7-00A0C955FC6E",
           topLevelGuid15 = "298AE614-2622-4C17-B935-DAE07EE9289C",
           topLevelGuid16 = "2211B3FC-BD23-11D2-B4B7-00A0C955FC6E",
           topLevelGuid17 = "1806D474-CADF-4509-A4BA-9AABCB96AAE8",
           topLevelGuid18 = "75B22636-668E-11CF-A6D9-00AA0062CE6C";

    /**
     * Order matters: the header constants minus 10 index slots 0 to 8 here, and getHeaders(-1) and
     * getNextHeaderStart try the GUIDs in this order.
     */
    private static String[] topLevelGuids = {asfHeaderGuid, topLevelGuid1, filePropertiesGuid, contentDescriptionGuid, extendedContentDescriptionGuid,
                                             streamPropertiesGuid, extendedStreamPropertiesGuid, bitratePropertiesGuid, codecListGuid, topLevelGuid9,
                                             topLevelGuid10, topLevelGuid11, topLevelGuid12, topLevelGuid13, topLevelGuid14,
                                             topLevelGuid15, topLevelGuid16, topLevelGuid17, topLevelGuid18};

    /**
     * Smallest object size in bytes accepted from an object's size field, indexed like
     * topLevelGuids; a smaller size, or one running past the buffer end, switches to the
     * getNextHeaderStart fallback.
     */
    private static final int[] minHeaderLengths = {30, 46, 104, 34, 26,
                                                   78, 88, 26, 44, 44,
                                                   48, 42, 44, 40, 40,
                                                   24, 32, 24, -1, -1};

    private static String streamTypeGuid0 = "BC19EFC0-5B4D-11CF-A8FD-00805F5C442B",
           streamTypeGuid1 = "F8699E40-5B4D-11CF-A8FD-00805F5C442B",
           streamTypeGuid2 = "59DACFC0-59E6-11D0-A3AC-00A0C90348F6",
           streamTypeGuid3 = "B61BE100-5B4E-11CF-A8FD-00805F5C442B",
           streamTypeGuid4 = "35907DE0-E415-11CF-A917-00805F5C442B",
           streamTypeGuid5 = "91BD222C-F21C-497A-8B6D-5AA86BFC0185",
           streamTypeGuid6 = "3AFB65E2-47EF-40F2-AC2C-70A90D71D343",
           streamTypeGuid7 = "776257D4-C627-41CB-8F81-7AC7FF1C40CC",
           streamTypeGuid8 = "DA1E6B13-8359-4050-B398-388E965BF00C";

    /**
     * parseStreamProperties reports a matched stream type as its index in this array, so
     * reordering it changes the numbers callers receive.
     */
    private static String[] streamTypeGuids = {streamTypeGuid0, streamTypeGuid1, streamTypeGuid2, streamTypeGuid3, streamTypeGuid4,
                                               streamTypeGuid5, streamTypeGuid6, streamTypeGuid7, streamTypeGuid8};

    /**
     * Returns a copy of the first object of the requested kind found in data, or of the first 32
     * bytes for ASF_RTP. Any other headerType, a GUID that never matches, or an exception such as
     * a negative fallback length or an index beyond the buffer yields null.
     */
    @Override
    public final byte[] getHeader(int headerType, byte[] data)
    {
        byte[] result = null;
        try{
            switch(headerType)
            {
                case ASF_RTP:
                    // No search is done here; the first 32 bytes are copied as they stand, and a
                    // shorter buffer throws into the catch below.
                    result = new byte[32];
                    System.arraycopy(data, 0, result, 0, 32);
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
                {
                    // The header constant minus 10 picks the matching slot in both topLevelGuids
                    // and minHeaderLengths.
                    byte[] FF = guidToBytes(topLevelGuids[headerType-10], true);
                    int length = 0;
                    // Scans byte by byte from the start and stops at the first four-byte prefix
                    // match; the rest of the GUID is not checked.
                    for(int di=0;di<data.length;di++)
                        if(data[di]==FF[0] && data[di+1]==FF[1] && data[di+2]==FF[2] && data[di+3]==FF[3])
                        {
                            // object size: 64 bit little endian after the 16 byte GUID
                            for(int i=0;i<8;i++)
                                length |= ((int)data[di+16+i]&0xFF)<<(i<<3);
                            // Example: if the size field reads 12 for a slot whose minimum is 26,
                            // or claims more bytes than remain after di, the length becomes the
                            // next known GUID's position minus di. If no GUID follows, that
                            // difference is negative and the allocation below throws into the
                            // catch.
                            if(length<minHeaderLengths[headerType-10] || length>data.length-di)
                                length = getNextHeaderStart(0, data, di, data.length)-di;

                            result = new byte[length];
                            System.arraycopy(data, di, result, 0, length);
                            return result;
                        }
                }
            }
        }
        catch(Exception e)
        {
            // Errors go to stderr and become a null result rather than being rethrown.
            e.printStackTrace();
            System.err.println("dsj: ASFParser - error reading header: "+e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Collects copies of several objects: headerType -1 gathers every known top-level object,
     * while a specific type gathers each occurrence of that one. The array is null when nothing
     * matched or an exception reached the outer catch.
     */
    @Override
    public final byte[][] getHeaders(int headerType, byte[] data)
    {
        Vector headerV = new Vector();
        byte[][] result = null;
        try{
            int length = 0;
            switch(headerType)
            {
                case -1:
                    // Results come out grouped by GUID in table order, each group in buffer order,
                    // so the array need not follow the order of objects in the file.
                    for(int q=0;q<topLevelGuids.length;q++)
                    {
                        byte[] FF = guidToBytes(topLevelGuids[q], true);
                        // Starting at byte 16 means a match beginning in the first 16 bytes is
                        // never collected; stopping four bytes short keeps the four-byte compare
                        // inside the array.
                        for(int di=16;di<data.length-4;di++)
                            if(data[di]==FF[0] && data[di+1]==FF[1] && data[di+2]==FF[2] && data[di+3]==FF[3])
                            {
                                length = 0;
                                for(int i=0;i<8;i++)
                                    length |= ((int)data[di+16+i]&0xFF)<<(i<<3);

                                // Unlike getHeader, an implausible size is logged together with
                                // the expected minimum before the fallback length is used.
                                if(length<minHeaderLengths[q] || length>data.length-di)
                                {
                                    DSJUtils.logln(-1, "Warning: incorrect headerlength: "+length+" in asf bitstream. Should be minimum: "+minHeaderLengths[q]);
                                    length = getNextHeaderStart(0, data, di, data.length)-di;
                                }

                                byte[] header = new byte[length];
                                // A failed copy, for example from a negative fallback length,
                                // drops only this object, and the scan continues.
                                try{
                                    System.arraycopy(data, di, header, 0, length);
                                    headerV.add(header);
                                }catch(Exception ex){}
                                // Together with the loop's di++, the next compare starts at
                                // di+length, so bytes inside the object just taken are not
                                // searched again for this GUID. Example: an object at 30 with
                                // length 50 resumes the scan at 80.
                                di += length-1;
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
                {
                    byte[] FF = guidToBytes(topLevelGuids[headerType-10], true);
                    // Here the scan starts at byte 0, so an object at the very start is found,
                    // unlike in the -1 case.
                    for(int di=0;di<data.length-4;di++)
                        if(data[di]==FF[0] && data[di+1]==FF[1] && data[di+2]==FF[2] && data[di+3]==FF[3])
                        {
                            length = 0;
                            for(int i=0;i<8;i++)
                                length |= ((int)data[di+16+i]&0xFF)<<(i<<3);

                            if(length<minHeaderLengths[headerType-10] || length>data.length-di)
                                length = getNextHeaderStart(0, data, di, data.length)-di;

                            byte[] header = new byte[length];
                            System.arraycopy(data, di, header, 0, length);
                            headerV.add(header);
                            di += length-1;
                        }
                    break;
                }
            }
            // Null rather than an empty array signals that no object matched.
            if(headerV.size()==0) return null;

            result = new byte[headerV.size()][];
            // remove(0) drains the Vector from the front, keeping insertion order.
            for(int s=0;s<result.length;s++)
                result[s] = (byte[])headerV.remove(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.err.println("dsj: ASFParser - error reading header: "+e.toString());
        }

        return result;
    }

    /**
     * Returns the start of a known top-level GUID at or after offset+16, or -1; only headerType 0
     * is handled. GUIDs are tried in table order and each search returns its first hit, so the
     * result is the lowest-indexed GUID present, which need not be the nearest. Example: with slot
     * 5 at byte 100 and slot 2 at byte 300, 300 is returned.
     */
    @Override
    public final int getNextHeaderStart(int headerType, byte[] data, int offset, int length)
    {
        if(headerType==0)
        {
            for(int q=0;q<topLevelGuids.length;q++)
            {
                byte[] FF = guidToBytes(topLevelGuids[q], true);
                // Starting 16 bytes past offset keeps the object's own GUID at offset from
                // matching itself.
                for(int di=offset+16;di<data.length-4;di++)
                {
                    if(data[di]==FF[0] && data[di+1]==FF[1] && data[di+2]==FF[2] && data[di+3]==FF[3])
                        return di;
                }
            }
        }

        return -1;
    }

    /**
     * Reads integer fields; for ASF_RTP, offset is a bit position, while ASF_STREAM_BITRATE
     * delegates with fieldType taken as a stream number. Returns -1 whenever no earlier return
     * fired, including after logging.
     */
    @Override
    public final int parseInt(int headerType, byte[] data, int offset, int length, int fieldType)
    {
        // rd counts bits, not bytes; each read advances it by the width just read.
        int rd = offset;
        switch(headerType)
        {
            case ASF_RTP:
                {
                    // Fields are read in order, and the method returns as soon as the requested
                    // one is read, so later fields are never touched in that call.
                    int   asf_rtp_P = readBits(data, rd, 1);
                    if(fieldType==ASF_RTP_P) return asf_rtp_P;
                    rd++;
                    int   asf_rtp_F = readBits(data, rd, 1);
                    if(fieldType==ASF_RTP_F) return asf_rtp_F;
                    rd++;
                    int   asf_rtp_G = readBits(data, rd, 1);
                    if(fieldType==ASF_RTP_G) return asf_rtp_G;
                    rd++;
                    int   asf_rtp_C = readBits(data, rd, 1);
                    if(fieldType==ASF_RTP_C) return asf_rtp_C;
                    rd++;

                    // The four bits after C are skipped unread.
                    rd += 4;
                    int   asf_rtp_OBJ_ID = readBits(data, rd, 8);
                    if(fieldType==ASF_RTP_OBJ_ID) return asf_rtp_OBJ_ID;
                    rd += 8;
                    int   asf_rtp_DPT = readBits(data, rd, 16);
                    if(fieldType==ASF_RTP_DPT) return asf_rtp_DPT;
                    rd += 16;
                    int   asf_rtp_PT = readBits(data, rd, 32);
                    if(fieldType==ASF_RTP_PT) return asf_rtp_PT;
                    rd += 32;

                    // The two extra 32-bit fields are read only when F is set; otherwise they stay
                    // 0, and asking for them falls through to -1.
                    int   asf_rtp_OIO = 0,
                          asf_rtp_OS = 0;
                    if(asf_rtp_F!=0)
                    {
                        asf_rtp_OIO = readBits(data, rd, 32);
                        if(fieldType==ASF_RTP_OIO) return asf_rtp_OIO;
                        rd += 32;
                        asf_rtp_OS = readBits(data, rd, 32);
                        if(fieldType==ASF_RTP_OS) return asf_rtp_OS;
                    }

                    // Zero or a negative fieldType logs the whole header instead of returning a
                    // field.
                    if(fieldType<=0)
                    {
                       DSJUtils.logln("ASF_RTP header:");
                       DSJUtils.logln("   asf_rtp_P: "+asf_rtp_P);
                       DSJUtils.logln("   asf_rtp_F: "+asf_rtp_F);
                       DSJUtils.logln("   asf_rtp_G: "+asf_rtp_G);
                       DSJUtils.logln("   asf_rtp_C: "+asf_rtp_C);
                       DSJUtils.logln("   asf_rtp_OBJ_ID: "+asf_rtp_OBJ_ID);
                       DSJUtils.logln("   asf_rtp_DPT: "+asf_rtp_DPT);
                       DSJUtils.logln("   asf_rtp_PT: "+asf_rtp_PT);
                       if(asf_rtp_F!=0)
                       {
                           DSJUtils.logln("   asf_rtp_OIO: "+asf_rtp_OIO);
                           DSJUtils.logln("   asf_rtp_OS: "+asf_rtp_OS);
                       }
                    }
                    break;
                }
            case ASF_STREAM_BITRATE:
                return parseBitrateProperties(data, fieldType);
        }

        return -1;
    }

    /**
     * Decodes fields of a File Properties or Extended Stream Properties object whose GUID starts
     * at byte 0, at bit positions fixed from that start. A GUID mismatch, an unknown headerType or
     * a fieldType never reached gives -1; Stream Properties are delegated.
     */
    @Override
    public final long parseLong(int headerType, byte[] data, int offset, int length, int fieldType)
    {
        int rd;
        switch(headerType)
        {
            case ASF_FILE_PROPS:
            {
                if(!matchesGuid(data, filePropertiesGuid))
                    break;

                // 320 bits is byte 40, past the 24-byte object header and a further 16 bytes; six
                // 64-bit values then fill bytes 40 to 87.
                rd = 256+64;
                long fileSize = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_FILE_SIZE) return fileSize;
                rd += 64;
                long asf_creation_date = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_CR_DATE) return asf_creation_date;
                rd += 64;
                long asf_packet_count = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_PKT_COUNT) return asf_packet_count;
                rd += 64;
                long asf_play_duration = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_PLAY_DUR) return asf_play_duration;
                rd += 64;
                long asf_send_duration = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_SEND_DUR) return asf_send_duration;
                rd += 64;
                long asf_preroll = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_PREROLL) return asf_preroll;
                // flags are taken from the low end of the flags byte
                rd += 64+7;
                long asf_broadcast = readBits(data, rd, 1);
                if(fieldType==ASF_BROADCAST) return asf_broadcast;
                // Worked through: preroll is read at bit 640, so broadcast is bit 711 and seekable
                // bit 710, both inside byte 88.
                rd--;
                long asf_seekable = readBits(data, rd, 1);
                if(fieldType==ASF_CAN_SEEK) return asf_seekable;
                // From bit 710, 26 more bits reach bit 736, byte 92, past the 32-bit flags field;
                // minimum packet size, maximum packet size and maximum bitrate are read at bytes
                // 92, 96 and 100.
                rd += 26;
                long asf_minPacketSize = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_MIN_PKT_SIZE) return asf_minPacketSize;
                rd += 32;
                long asf_maxPacketSize = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_MAX_PKT_SIZE) return asf_maxPacketSize;
                rd += 32;
                long asf_maxBitrate = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_MAX_BITRATE) return asf_maxBitrate;

                // Logging happens only for a negative fieldType, once every field has been read,
                // and the method still returns -1.
                if(fieldType<0)
                {
                   DSJUtils.logln("ASF_File_Properties header:");
                   DSJUtils.logln("   asf_file size: "+fileSize);
                   DSJUtils.logln("   asf_creation date: "+asf_creation_date);
                   DSJUtils.logln("   asf_packet count: "+asf_packet_count);
                   DSJUtils.logln("   asf_play duration: "+asf_play_duration);
                   DSJUtils.logln("   asf_send duration: "+asf_send_duration);
                   DSJUtils.logln("   asf_preroll: "+asf_preroll);
                   DSJUtils.logln("   asf_broadcast: "+asf_broadcast);
                   DSJUtils.logln("   asf_seekable: "+asf_seekable);
                   DSJUtils.logln("   asf_minPacketSize: "+asf_minPacketSize);
                   DSJUtils.logln("   asf_maxPacketSize: "+asf_maxPacketSize);
                   DSJUtils.logln("   asf_maxBitrate: "+asf_maxBitrate);
                }
                break;
            }
            case ASF_STREAM_PROPS:
                return parseStreamProperties(data, fieldType);
            case ASF_EXT_STREAM_PROPS:
            {
                if(!matchesGuid(data, extendedStreamPropertiesGuid))
                    break;

                // Bit 192 is byte 24, the first byte after the GUID and the 64-bit size.
                rd = 192;
                long asf_startTime = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_START_TIME) return asf_startTime;
                rd += 64;
                long asf_endTime = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_END_TIME) return asf_endTime;
                rd += 64;
                long asf_bitRate = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_BITRATE) return asf_bitRate;
                rd += 32;
                long asf_bufferSize = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_BUFFER_SIZE) return asf_bufferSize;
                rd += 32;
                long asf_initialBufferFullness = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_INIT_FULL) return asf_initialBufferFullness;
                rd += 32;
                long asf_altDataBitrate = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_ALT_BITRATE) return asf_altDataBitrate;
                rd += 32;
                long asf_altBufferSize = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_ALT_BUFFER_SIZE) return asf_altBufferSize;
                rd += 32;
                long asf_altInitialBufferFullness = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_ALT_INIT_FULL) return asf_altInitialBufferFullness;
                rd += 32;
                long asf_maxObjectSize = DSJUtils.getBits_LE(data, rd, 32);
                if(fieldType==ASF_MAX_OBJ_SIZE) return asf_maxObjectSize;
                // flags are taken from the low end of the flags byte
                rd += 32+7;
                int asf_reliable = readBits(data, rd, 1);
                if(fieldType==ASF_RELIABLE) return asf_reliable;
                // The maximum object size is read at bit 512, so the four flags are bits 551 down
                // to 548, all in byte 68.
                rd--;
                int asf_seekable = readBits(data, rd, 1);
                if(fieldType==ASF_SEEKABLE) return asf_seekable;
                rd--;
                long asf_noCleanpoints = readBits(data, rd, 1);
                if(fieldType==ASF_NO_CLEAN_POINTS) return asf_noCleanpoints;
                rd--;
                long asf_resendLiveCleanpoints = readBits(data, rd, 1);
                if(fieldType==ASF_RESEND_LIVE) return asf_resendLiveCleanpoints;
                // From bit 548, 28 more bits reach bit 576, byte 72, skipping the rest of the
                // 32-bit flags field.
                rd += 28;
                // Each 16-bit field is read as stored and then byte-swapped with endianFlip16,
                // because the stored value is little-endian.
                long asf_streamNumber = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
                if(fieldType==ASF_EXT_STREAM_NR) return asf_streamNumber;
                rd += 16;
                long asf_streamLang = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
                if(fieldType==ASF_STREAM_LANG) return asf_streamLang;
                rd += 16;
                // Frame time starts at byte 76, and the stream name and payload extension counts
                // follow at bytes 84 and 86.
                long asf_frameTime = DSJUtils.getBits64_LE(data, rd, 64);
                if(fieldType==ASF_FRAME_TIME) return asf_frameTime;
                rd += 64;
                long asf_streamNameCount = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
                if(fieldType==ASF_STREAM_NAME_CNT) return asf_streamNameCount;
                rd += 16;
                long asf_payloadExtSysCount = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
                if(fieldType==ASF_PAYLOAD_EXT_SYS_CNT) return asf_payloadExtSysCount;

                if(fieldType<0)
                {
                   DSJUtils.logln("ASF_Ext_Stream_Properties header:");
                   DSJUtils.logln("   asf_startTime: "+asf_startTime);
                   DSJUtils.logln("   asf_endTime: "+asf_endTime);
                   DSJUtils.logln("   asf_bitRate: "+asf_bitRate);
                   DSJUtils.logln("   asf_bufferSize: "+asf_bufferSize);
                   DSJUtils.logln("   asf_initialBufferFullness: "+asf_initialBufferFullness);
                   DSJUtils.logln("   asf_altDataBitrate: "+asf_altDataBitrate);
                   DSJUtils.logln("   asf_altBufferSize: "+asf_altBufferSize);
                   DSJUtils.logln("   asf_altInitialBufferFullness: "+asf_altInitialBufferFullness);
                   DSJUtils.logln("   asf_maxObjectSize: "+asf_maxObjectSize);
                   DSJUtils.logln("   asf_reliable: "+asf_reliable);
                   DSJUtils.logln("   asf_seekable: "+asf_seekable);
                   DSJUtils.logln("   asf_noCleanpoints: "+asf_noCleanpoints);
                   DSJUtils.logln("   asf_resendLiveCleanpoints: "+asf_resendLiveCleanpoints);
                   DSJUtils.logln("   asf_streamNumber: " +asf_streamNumber);
                   DSJUtils.logln("   asf_streamLang: " +asf_streamLang);
                   DSJUtils.logln("   asf_frameTime: " +asf_frameTime);
                   DSJUtils.logln("   asf_streamNameCount: " +asf_streamNameCount);
                   DSJUtils.logln("   asf_payloadExtSysCount: " +asf_payloadExtSysCount);
                }
                break;
            }
        }

        return -1;
    }

    /**
     * Returns text fields: Content Description fields chosen by fieldType, Extended Content
     * Description records chosen by index, and codec entries chosen by codec type. Null for an
     * unknown headerType, a GUID mismatch or a fieldType never reached.
     */
    @Override
    public final String parseString(int headerType, byte[] data, int offset, int length, int fieldType)
    {
        int rd;
        switch(headerType)
        {
            case ASF_EXT_CONTENT_DESC:
                return parseExtendedContentDescription(data, fieldType);
            case ASF_CONTENT_DESC:
            {
                if(!matchesGuid(data, contentDescriptionGuid))
                    break;

                // five 16 bit lengths follow the object header, the strings start at byte 34
                int titleLength = DSJUtils.endianFlip16(readBits(data, 192, 16));
                // Each string goes through the platform charset and back, then
                // bytesToPrintableString keeps only bytes from 32 to 127, so the UTF-16LE bytes A,
                // 0, B, 0 come out as AB.
                String asf_title = bytesToPrintableString(new String(data, 34, titleLength).getBytes());
                if(fieldType==ASF_TITLE) return asf_title;
                // Each string starts where the previous one ended; a 10-byte title puts the author
                // at byte 44.
                rd = titleLength+34;
                int authorLength = DSJUtils.endianFlip16(readBits(data, 208, 16));
                String asf_author = bytesToPrintableString(new String(data, rd, authorLength).getBytes());
                if(fieldType==ASF_AUTHOR) return asf_author;
                rd += authorLength;
                int copyrightLength = DSJUtils.endianFlip16(readBits(data, 224, 16));
                String asf_copyright = bytesToPrintableString(new String(data, rd, copyrightLength).getBytes());
                if(fieldType==ASF_COPYRIGHT) return asf_copyright;
                rd += copyrightLength;
                int descriptionLength = DSJUtils.endianFlip16(readBits(data, 240, 16));
                String asf_description = bytesToPrintableString(new String(data, rd, descriptionLength).getBytes());
                if(fieldType==ASF_DESC) return asf_description;
                rd += descriptionLength;
                int ratingLength = DSJUtils.endianFlip16(readBits(data, 256, 16));
                String asf_rating = bytesToPrintableString(new String(data, rd, ratingLength).getBytes());
                if(fieldType==ASF_RATING) return asf_rating;

                if(fieldType<0)
                {
                   DSJUtils.logln("ASF_Content description header:");
                   DSJUtils.logln("   asf_title: "+asf_title);
                   DSJUtils.logln("   asf_author: "+asf_author);
                   DSJUtils.logln("   asf_copyright: "+asf_copyright);
                   DSJUtils.logln("   asf_description: "+asf_description);
                   DSJUtils.logln("   asf_rating: "+asf_rating);
                }
                break;
            }
            case ASF_CODEC_LIST:
                return parseCodecList(data, fieldType);
        }

        return null;
    }

    @Override
    public final byte[] getArrayField(int headerType, byte[] data, int fieldType)
    {
        // A non-negative headerType first cuts that object out of data with getHeader; a negative
        // one means data already begins with the object.
        byte[] header = (headerType>=0) ? getHeader(headerType, data) : data;
        if(header==null) return null;

        // An unrecognised fieldType leaves both length and offset at 0, giving an empty array.
        int length = 0, offset = 0;
        switch(fieldType)
        {
            case ASF_HEADER_EXT_DATA:
                // Bit 336 is byte 42, where the 32-bit data size lies; the data itself starts
                // right after it, at byte 46.
                length = DSJUtils.getBits_LE(header, 336, 32);
                offset = 46;
                break;
            // type specific data starts at byte 78, error correction data follows it
            case ASF_STREAM_PROPS_TSD:
                length = (int)parseStreamProperties(header, ASF_TYPE_SPEC_L);
                offset = 78;
                break;
            case ASF_STREAM_PROPS_ECD:
                length = (int)parseStreamProperties(header, ASF_ERR_CORRECT_L);
                // Example: 18 bytes of type-specific data place the error correction data at byte
                // 96.
                offset = (int)(78L+parseStreamProperties(header, ASF_TYPE_SPEC_L));
                break;
        }

        // A length of -1 from a failed GUID check, or a range running past the header end, returns
        // null instead of throwing in arraycopy.
        if(length<0 || offset<0 || offset>header.length || length>header.length-offset)
            return null;

        byte[] result = new byte[length];
        System.arraycopy(header, offset, result, 0, length);
        return result;
    }

    /**
     * Converts only the first hyphen-separated group of a GUID string into bytes, last hex pair
     * first, which is how that 32-bit group lies in little-endian data; "12345678-…" gives 0x78,
     * 0x56, 0x34, 0x12.
     */
    private static byte[] guidToBytes(String guid, boolean le)
    {
        guid = guid.substring(0, guid.indexOf("-"));
        byte[] result = new byte[guid.length()/2];
        for(int i=result.length-1, j=0;i>=0;i--,j++)
            result[j] = (byte)Integer.parseInt(guid.substring(i<<1, (i<<1)+2), 16);
        return result;
    }


    /**
     * Compares that four-byte prefix with data[0..3] only, so the object must start at byte 0 of
     * the array.
     */
    private boolean matchesGuid(byte[] data, String guid)
    {
        boolean match = true;

        byte[] FF = guidToBytes(guid, true);
        // The assignment inside the condition records the comparison, so the method returns false
        // at the first differing byte.
        for(int i=0;i<FF.length;i++)
            if((match = FF[i]==data[i])==false) return match;

        return match;
    }

    /**
     * Reads one field of a Stream Properties object at byte 0 by fieldType, or logs all fields for
     * a negative one. Returns -1 on a GUID mismatch or when the field is not among these;
     * getArrayField relies on the two data lengths it returns.
     */
    private long parseStreamProperties(byte[] data, int fieldType)
    {
        if(!matchesGuid(data, streamPropertiesGuid))
            return -1;

        // If the loop below finds no match, the stream type stays the raw 64-bit little-endian
        // value of the first 8 bytes of the GUID at byte 24.
        int rd = 192;
        long asf_streamType = DSJUtils.getBits64_LE(data, rd, 64);
        // a known stream type is replaced by its index in streamTypeGuids
        for(int si=0;si<streamTypeGuids.length;si++)
        {
            byte[] FF = guidToBytes(streamTypeGuids[si], true);
            // Each candidate prefix is tried at start bytes 24 to 27, not only 24, and si +=
            // length ends the outer loop after the first hit, so the earliest matching array entry
            // wins.
            for(int rdi=24;rdi<28;rdi++)
                if(data[rdi]==FF[0] && data[rdi+1]==FF[1] && data[rdi+2]==FF[2] && data[rdi+3]==FF[3])
                {
                    asf_streamType = si;
                    si += streamTypeGuids.length;
                    break;
                }
        }
        if(fieldType==ASF_STREAM_TYPE) return asf_streamType;
        // Bit 320 is byte 40, the start of the error correction type GUID; as with the stream
        // type, only its first 8 bytes are read, as a number.
        rd = 320;
        long asf_errCorrectType = DSJUtils.getBits64_LE(data, rd, 64);
        if(fieldType==ASF_ERR_CORRECT_TYPE) return asf_errCorrectType;
        // Adding 128 skips the rest of the 16-byte error correction GUID, landing on the time
        // offset at byte 56; the two lengths follow at bytes 64 and 68, and the flags at byte 72.
        rd += 128;
        long asf_timeOffset = DSJUtils.getBits64_LE(data, rd, 64);
        if(fieldType==ASF_TIME_OFFSET) return asf_timeOffset;
        rd += 64;
        long asf_typeSpecificDataLength = DSJUtils.getBits_LE(data, rd, 32);
        if(fieldType==ASF_TYPE_SPEC_L) return asf_typeSpecificDataLength;
        rd += 32;
        long asf_errCorrectDataLength = DSJUtils.getBits_LE(data, rd, 32);
        if(fieldType==ASF_ERR_CORRECT_L) return asf_errCorrectDataLength;
        rd += 32;
        long flags = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
        // Example: flags 0x8003 give stream number 3 and encrypted 1; bits 7 to 14 are not used.
        long asf_streamNumber = flags&0x7f;
        long asf_encryptedContent = flags>>15;
        if(fieldType==ASF_STREAM_NR) return asf_streamNumber;
        if(fieldType==ASF_ENCRYPT_CONT) return asf_encryptedContent;

        if(fieldType<0)
        {
           DSJUtils.logln("ASF_Stream_Properties header:");
           // Values below 10 are printed as the GUID string at that index, and anything else as
           // the number.
           DSJUtils.logln("   asf_streamType: "+(asf_streamType<10 ? streamTypeGuids[(int)asf_streamType] : String.valueOf(asf_streamType)));
           DSJUtils.logln("   asf_timeOffset: "+asf_timeOffset);
           DSJUtils.logln("   asf_typeSpecificDataLength: "+asf_typeSpecificDataLength);
           DSJUtils.logln("   asf_errCorrectDataLength: "+asf_errCorrectDataLength);
           DSJUtils.logln("   asf_streamNumber: "+asf_streamNumber);
           DSJUtils.logln("   asf_encryptedContent: "+asf_encryptedContent);
        }

        return -1;
    }

    /**
     * Builds semicolon-separated name;type;value text for the records of an Extended Content
     * Description object. A fieldType equal to a record index returns just that record; any other
     * value returns all records concatenated, and a negative one also logs them. Null on a GUID
     * mismatch.
     */
    private String parseExtendedContentDescription(byte[] data, int fieldType)
    {
        if(!matchesGuid(data, extendedContentDescriptionGuid))
            return null;

        // rd is a bit offset starting at byte 24, the record count; parsed holds the matching byte
        // offset used to build Strings.
        int rd = 192, parsed = 0;
        StringBuffer sb = new StringBuffer();
        int numberOfRecords = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
        rd += 16;
        for(int i=0;i<numberOfRecords;i++)
        {
            // Clearing the buffer at the start of the wanted record leaves only that record in the
            // returned text.
            if(fieldType==i)
                sb.setLength(0);

            int descriptionLength = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
            rd += 16;
            parsed = rd>>3;
            String contentDescriptor = bytesToPrintableString(new String(data, parsed, descriptionLength).getBytes());   //Name
            sb.append(contentDescriptor+";");
            // The name length counts bytes, so shifting it left by 3 turns it into bits.
            rd += (descriptionLength<<3);
            int valueType = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
            sb.append(valueType+";");
            rd += 16;
            int valueLength = DSJUtils.endianFlip16(DSJUtils.getBits(data, rd, 16));
            rd += 16;
            parsed = rd>>3;
            // Only types 0 to 5 append a value; any other type leaves just name and type. Example:
            // name bytes A, 0, B, 0 with type 3 and value 1 give AB;3;1;.
            switch(valueType)
            {
                case 0:
                    String stringDescriptor= bytesToPrintableString(new String(data, parsed, valueLength).getBytes());
                    sb.append(stringDescriptor+";");
                    break;
                case 1:
                    // Type 1 is kept as raw characters, without the printable filter.
                    String rawString= new String(data, parsed, valueLength);
                    sb.append(rawString+";");
                    break;
                case 2:
                case 3:
                    // Numeric values are read at bit offset rd rather than through parsed, and
                    // their width comes from the type, not from valueLength.
                    int intData = DSJUtils.getBits_LE(data, rd, 32);
                    sb.append(intData+";");
                    break;
                case 4:
                    long longData = DSJUtils.getBits64_LE(data, rd, 64);
                    sb.append(longData+";");
                    break;
                case 5:
                    int shortData = DSJUtils.getBits_LE(data, rd, 16);
                    sb.append(shortData+";");
                    break;
            }

            // rd moves on by valueLength bytes whatever was read, so the next record starts right
            // after the stored value.
            rd += (valueLength<<3);
            if(fieldType==i)
                return sb.toString();
        }

        if(fieldType<0)
        {
            DSJUtils.logln("ASF_Extended_Content_description header:");
            // Splitting on semicolons and ending a line after every third token prints one name,
            // type and value per line.
            String[] strings = sb.toString().split(";");
            for(int i=0;i<strings.length;i++)
            {
                DSJUtils.log("   "+strings[i]);
                if((i+1)%3==0) DSJUtils.logln("");
            }
        }

        return sb.toString();
    }

    /**
     * Keeps each byte of 32 or more as a char. Java bytes are signed, so values 0x80 to 0xFF count
     * as negative and are dropped, along with control bytes and the zero bytes between UTF-16LE
     * characters.
     */
    private static String bytesToPrintableString(byte[] data)
    {
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<data.length;i++)
            if(data[i]>=32)
                sb.append((char)data[i]);

        return sb.toString();
    }

    /**
     * Here fieldType is a stream number: returns the average bitrate of the first record whose
     * flags have that value in their low 7 bits, else -1. A negative fieldType logs every record
     * instead, repeating the title line for each one.
     */
    private int parseBitrateProperties(byte[] data, int fieldType)
    {
        if(!matchesGuid(data, bitratePropertiesGuid))
            return -1;

        int rd = 192;
        // The record count is at byte 24, followed by 6-byte records of 16-bit flags and a 32-bit
        // bitrate, both little-endian.
        int number_of_records = DSJUtils.getBits_LE(data, rd, 16);
        rd += 16;
        for(int i=0;i<number_of_records;i++)
        {
            int streamNumber = DSJUtils.getBits_LE(data, rd, 16)&0x7f;
            rd += 16;
            int averageBitrate = DSJUtils.getBits_LE(data, rd, 32);
            rd += 32;
            if(streamNumber==fieldType) return averageBitrate;

            if(fieldType<0)
            {
                DSJUtils.logln("ASF_Stream_Bitrate_Properties header:");
                DSJUtils.logln("   stream: "+streamNumber+", av. bitrate: "+averageBitrate);
            }
        }

        return -1;
    }

    /**
     * Returns name;description;info text for the first codec entry whose 16-bit type equals
     * fieldType, or null if none does; a negative fieldType logs every entry. Two cursors walk the
     * entries: rd in bits for the type and length fields, and ptr in bytes for the text.
     */
    private String parseCodecList(byte[] data, int fieldType)
    {
        // Bit 320 is byte 40, the 32-bit entry count; the first entry's type is at byte 44, its
        // name length at 46 and the name at byte 48, where ptr starts.
        int rd = 320;
        if(!matchesGuid(data, codecListGuid))
            return null;

        int codecEntries = DSJUtils.getBits_LE(data, rd, 32);
        rd += 32;
        StringBuffer sb = new StringBuffer();

        int ptr = 48;
        if(fieldType<0) DSJUtils.logln("ASF_Codec_List_object header:");

        for(int i=0;i<codecEntries;i++)
        {
            sb.setLength(0);
            int type = DSJUtils.getBits_LE(data, rd, 16);
            rd += 16;

            // A read past the buffer is swallowed; the entry keeps the text gathered so far, and
            // the loop goes on.
            try{
                // Name and description lengths count 16-bit characters, hence the doubling, while
                // the info length is already in bytes.
                int length = 2*DSJUtils.getBits_LE(data, rd, 16);
                sb.append(bytesToPrintableString(new String(data, ptr, length).getBytes())+";");
                rd += 16+(length<<3);
                // The extra 2 skips the following length field, so ptr lands on the next text.
                // Example: a 3-character name fills bytes 48 to 53, the description length takes
                // 54 to 55, and ptr becomes 56.
                ptr += length+2;
                length = 2*DSJUtils.getBits_LE(data, rd, 16);
                sb.append(bytesToPrintableString(new String(data, ptr, length).getBytes())+";");
                rd += 16+(length<<3);
                ptr += length+2;
                length = DSJUtils.getBits_LE(data, rd, 16);
                sb.append(bytesToPrintableString(new String(data, ptr, length).getBytes()));
                ptr += length+2;
                rd += 16+(length<<3);
                // The extra 2 on top of the info step skips both the next entry's type and its
                // name length, so ptr reaches the next entry's name.
                ptr += 2;
            }catch(Exception ex){}

            // Only the first entry with a matching type is returned; later entries with the same
            // type are never reached.
            if(type==fieldType) return sb.toString();
            else if(fieldType<0) DSJUtils.logln("   type "+type+": "+sb.toString());
        }

        return null;
    }
}
