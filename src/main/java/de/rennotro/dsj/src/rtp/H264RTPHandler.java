/*
 * Converts H.264 video between RTP payloads and media samples. On receive, handlePacket reads the
 * NAL type of each packet and appends single units, STAP aggregates, FU fragments or nested units
 * recorded by checkForHeader into outBuffer, each behind an Annex B start code or a 4-byte length,
 * and hands the result to the channel with adjusted flags. Parameter sets come from the SDP
 * through setSDPCodecInfo and parseConfig, or else from in-band SPS and PPS units that
 * collectParamSet gathers until both are seen; ready stays false until subtype, width and height
 * are known. parseConfig prebuilds the format block and the parameter-set buffers that
 * emitParamSets sends ahead of IDR data. On send, handleSample splits one NAL unit into FU-A
 * fragments or wraps it in a single STAP-A packet.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * H264 RTPHandler implementation.<br>
 * <b>This class is not supposed to be directly instantiated from other code.</b>
 * 
 * @exclude
 */
final class H264RTPHandler extends RTPHandler { 
    
    /**
     * Taken from the three hex byte pairs of the SDP profile-level-id and copied into avcC bytes
     * 17 to 19 by parseConfig.
     */
    private int profileIdc, levelIdc, constraintFlags;
    /**
     * Start positions of the NAL units nested in the current packet: index 0 is 0, checkForHeader
     * fills later slots, handlePacket puts the packet length after the last one, and every slot
     * past 0 is reset to Integer.MAX_VALUE once a packet is processed.
     */
    private int[] nalOffsets = new int[164];
    private int nestedNalIndex = 0, startCodeLength = 4;
    /**
     * paramSetsAssembled adds 7 for an SPS and 8 for a PPS, so 15 means one of each was collected.
     * epbMode comes from the "EPB" option: 2 never transforms the SPS, any other value above 0
     * transforms it whenever the parser reports EPB bits.
     */
    private int sequenceNumber, timestamp, paramSetsAssembled, extraDataCount, epbMode;

    /**
     * Holds one assembled output sample. parseConfig replaces it with a 128 KiB buffer for widths
     * above 720 and a 512 KiB buffer above 1440, and ensureOutputCapacity doubles it on demand.
     */
    private byte[] outBuffer = new byte[65536];
    
    /**
     * Same parameter sets in three layouts: annexBParamSets puts a start code before each set,
     * avcCParamSets puts a 4-byte big-endian length there instead, and audParamSets is the Annex B
     * layout behind the five-byte AUD prefix.
     */
    private byte[] annexBParamSets, avcCParamSets, audParamSets;
    private byte[] startCode = new byte[] { 0, 0, 0, 1 };
    /**
     * The start code followed by byte 9, which handlePacket also treats as an AUD NAL type.
     */
    private byte[] startCodeWithAud = new byte[] { 0, 0, 0, 1, 9 };
    
    /**
     * Decoded sprop sets in SDP order; index 0 is handled as the SPS, both for
     * emulation-prevention handling and for reading the picture size.
     */
    private byte[][] paramSets;

    /**
     * headerSent is set once, after the first ready packet. headerEmitted is cleared at the start
     * of each packet, so emitParamSets sends at most once per packet. idrSeenEver stays true after
     * the first IDR slice.
     */
    private boolean headerSent, sliceStarted, idrFrame, headerEmitted, stapAEnabled = true, idrSeenEver;
    /**
     * sendAud takes the value annexBMode has at construction (true). Later changes to annexBMode
     * in parseConfig leave sendAud as it is; only the "sendAUD" option changes it.
     */
    private boolean seiEnabled = true, readUserData, extendedPackets, 
                ommitSps, passInlineSps, forceInlineSps,  
                useAvcC, annexBMode = true,
                sendAud = annexBMode, 
                outOfBandSps = true;
    
    /**
     * subTypeOverride comes from the "_%subType=" option and takes precedence over the XML
     * preference in parseConfig. spropParameterSets is rebuilt from in-band units in the "sps,pps"
     * base64 form that parseConfig splits.
     */
    private String subTypeOverride, spropParameterSets = "";
    
    /**
     * Reserves 4 leading bytes (headerSkip) in every packet built by handleSample. The handler
     * starts ready only if the media type already has a subtype, width and height.
     */
    H264RTPHandler(DSMediaType mType, RTPChannel ch) {
        channel = ch; mediaType = mType; headerSkip = 4; ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
        mediaType.setFormatType(3);
        parser = BitstreamParser.createForType(BitstreamParser.H264);
    }
    
    /**
     * Takes an SDP fmtp value. A string starting with "_%" carries handler options instead;
     * otherwise profile-level-id and sprop-parameter-sets are read and handed to parseConfig.
     */
    @Override
    public final void setSDPCodecInfo(String codecInfo) {
        // Each option's presence is tested by its key name, and its value is read from just after
        // "key=" to the end of the string. For example, "_%sendAUD=false" gives "false", so
        // sendAud becomes false. A parse failure is swallowed and leaves that field as it was.
        if (codecInfo.length() > 2 && codecInfo.substring(0, 2).equals("_%")) {
            try {
                if (codecInfo.indexOf("readUserData") != -1) readUserData = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("readUserData=") + 13)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("extendedPackets") != -1) extendedPackets = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("extendedPackets=") + 16)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("ommitSPS") != -1) ommitSps = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("ommitSPS=") + 9)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("passInlineSPS") != -1) passInlineSps = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("passInlineSPS=") + 14)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("forceInlineSPS") != -1) forceInlineSps = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("forceInlineSPS=") + 15)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("subType") != -1) subTypeOverride = codecInfo.substring(codecInfo.indexOf("subType=") + 8);
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("sendAUD") != -1) sendAud = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("sendAUD=") + 8)).booleanValue();
            } catch (Exception e) {
                
            }
            try {
                // Integer.valueOf throws on any text after the digits, and the catch then leaves
                // epbMode unchanged.
                if (codecInfo.indexOf("EPB") != -1) epbMode = Integer.valueOf(codecInfo.substring(codecInfo.indexOf("EPB=") + 4)).intValue();
            } catch (Exception e) {
                
            }
            try {
                if (codecInfo.indexOf("outOfBandSPS") != -1) outOfBandSps = Boolean.valueOf(codecInfo.substring(codecInfo.indexOf("outOfBandSPS=") + 13)).booleanValue();
            } catch (Exception e) {
                
            }
            return;
        }
        
        // "ation-mode=" matches the tail of packetization-mode. The value ends at the next ';',
        // else at CRLF, else at the end of the string.
        if (codecInfo.indexOf("ation-mode=") != -1) {
            int endIndex = codecInfo.toLowerCase().indexOf(";", codecInfo.indexOf("ation-mode="));
            if (endIndex < 0) endIndex = codecInfo.toLowerCase().indexOf("\r\n", codecInfo.indexOf("ation-mode="));
            if (endIndex < 0) endIndex = codecInfo.length();
            // packetization-mode is parsed, but its value is not used
            Integer.valueOf(codecInfo.substring(codecInfo.indexOf("ation-mode=") + 11, endIndex)).intValue();
        }
        
        // The profile-level-id value is located by its "id=" suffix and ends at ';', CRLF or the
        // end of the string, the same way as above.
        int endIndex = codecInfo.indexOf(";", codecInfo.indexOf("id="));
        if (endIndex < 0) endIndex = codecInfo.indexOf("\r\n", codecInfo.indexOf("id="));
        if (endIndex < 0) endIndex = codecInfo.length();
        
        // The six hex digits give three bytes. For example, "42e01f" yields profileIdc 0x42 = 66,
        // constraintFlags 0xe0 = 224 and levelIdc 0x1f = 31. Fewer than six digits throws out of
        // this method.
        if (codecInfo.toLowerCase().indexOf("profile-level-id") != -1) {
            String profileLevelInfo = codecInfo.substring(codecInfo.indexOf("id=") + 3, endIndex);
            profileIdc = Integer.parseInt(profileLevelInfo.substring(0, 2), 16);
            constraintFlags = Integer.parseInt(profileLevelInfo.substring(2, 4), 16);
            levelIdc = Integer.parseInt(profileLevelInfo.substring(4, 6), 16);
        } else {
            DSJUtils.logln(3, "no profile-level-id given in sdp!");
        }
        
        endIndex = codecInfo.indexOf(";", codecInfo.indexOf("sets="));
        if (endIndex < 0) endIndex = codecInfo.indexOf("\r\n", codecInfo.indexOf("sets="));
        if (endIndex < 0) endIndex = codecInfo.length();
        
        // The value after "sets=" is the comma-separated base64 list that parseConfig expects.
        if (codecInfo.toLowerCase().indexOf("-sets=") != -1) {
            String sparam = codecInfo.substring(codecInfo.indexOf("sets=") + 5, endIndex);
            parseConfig(sparam);
        } else {
            DSJUtils.logln(3, "no sps / pps given in sdp!");
        }
    }
    
    /**
     * Builds every derived parameter-set structure from a comma-separated base64 list: paramSets,
     * the avcC format block, the three prebuilt buffers and, if still unknown, the picture size
     * read from the SPS.
     */
    @Override
    final void parseConfig(String extraData) {
        // With forceInlineSps set, the first call is rejected and counted, so SDP parameter sets
        // are ignored and a later call, such as the one from collectParamSet, is used.
        // extraDataCount only grows while forceInlineSps is true, because the && stops the
        // increment otherwise.
        if (extraData.length() == 0 || (forceInlineSps && extraDataCount++ <= 0)) {
            DSJUtils.logln(3, "invalid extradata, no sps / pps given!");
            return;
        }
        
        String[] spspps = extraData.split(",");
        paramSets = new byte[spspps.length][];
        
        int spsLen = 0;
        
        for (int i = 0; i < spspps.length; i++) {
            try {
                // A set that fails to decode leaves a null entry and adds nothing to spsLen.
                paramSets[i] = DSJUtils.base64decode(spspps[i].getBytes());
                
                try {
                    // Only the SPS is considered. It is transformed when the parser finds EPB
                    // bits, epbMode is not 2, and epbMode is above 0 or the registry revision is
                    // at most 4390. A registry lookup that fails returns -1, so with epbMode 0 the
                    // transform then happens.
                    if (i == 0 && parser.parseInt(BitstreamParser.EMUL_PREV_BIT, paramSets[0], 0, paramSets[i].length, -1) > 0
                            && (epbMode > 0 || getFfdshowRevision() <= 4390) && epbMode != 2)
                        paramSets[0] = parser.transform(paramSets[0], BitstreamParser.EMUL_PREV_BIT);
                } catch (Exception e) {
                    
                }
                
                DSJUtils.dump(4, (i == 0) ? "sps" : "pps", paramSets[i], 0, paramSets[i].length);  
                
                spsLen += paramSets[i].length;
            } catch (Exception e) {
                
            }
        }

        // Sized for the 22 header bytes, all set data and 2 length bytes per set, with room for at
        // least two lengths. For a 20-byte SPS and a 4-byte PPS: avcC is 22 + 24 + 4 = 50 bytes,
        // annexBParamSets is 24 + 8 = 32, and audParamSets is 37.
        byte[] avcC = new byte[22 + spsLen + Math.max(4, paramSets.length << 1)];
        annexBParamSets = new byte[spsLen + (paramSets.length << 2)];
        avcCParamSets = new byte[annexBParamSets.length];
        audParamSets = new byte[annexBParamSets.length + 5];
        System.arraycopy(startCodeWithAud, 0, audParamSets, 0, 5);
        
        avcC[16] = 1; // version

        // AVC Profile Indication
        avcC[17] = (byte) profileIdc;

        // profile compatibility
        avcC[18] = (byte) constraintFlags;

        // AVC Level Indication
        avcC[19] = (byte) levelIdc;
        
        // 6 reserved bits + NAL Length Size
        avcC[20] = (byte) 0xFF;
        
        // reserved + number of SPS / PPS
        avcC[21] = (byte) 0xE1;
        
        // Set entries start right after the fixed avcC header bytes 0 to 21.
        int offset = 22;
        
        int annexBParamPos = 0;
        int annexBPos = 5;
        
        // Writes every set into all four outputs. avcCParamSets reuses the Annex B positions,
        // because the 4-byte length takes the place of the equally long start code.
        for (int i = 0; i < paramSets.length; i++) {
            DSJUtils.writeInt(paramSets[i].length, avcCParamSets, annexBParamPos);
            System.arraycopy(startCode, 0, annexBParamSets, annexBParamPos, startCodeLength);
            System.arraycopy(startCode, 0, audParamSets, annexBPos, startCodeLength);
            annexBParamPos += startCodeLength; annexBPos += startCodeLength; 
            DSJUtils.writeShort((short) paramSets[i].length, avcC, offset); offset += 2;
            System.arraycopy(paramSets[i], 0, annexBParamSets, annexBParamPos, paramSets[i].length);
            System.arraycopy(paramSets[i], 0, audParamSets, annexBPos, paramSets[i].length);
            System.arraycopy(paramSets[i], 0, avcCParamSets, annexBParamPos, paramSets[i].length); 
            System.arraycopy(paramSets[i], 0, avcC, offset, paramSets[i].length); offset += paramSets[i].length;
            annexBParamPos += paramSets[i].length;
            annexBPos += paramSets[i].length;
        }
        
        // Subtype AVC1 switches to length-prefixed output: avcC[15] becomes 1, useAvcC is set and
        // Annex B mode is turned off. The 8D2D71CB value only sets avcC[15] to 2 and keeps Annex B
        // output.
        if (subTypeOverride != null) {
            if (subTypeOverride.equalsIgnoreCase("AVC1")) { 
                avcC[15] = 1; useAvcC = true; annexBMode = false;
            } else if (subTypeOverride.toUpperCase().indexOf("8D2D71CB") != -1)  {
                avcC[15] = 2;
            }
        } else {
            switch (getH264SubType()) {
            case -1926401589: // 0x8D2D71CB
                avcC[15] = 2;
            break;
            case 826496577: // "AVC1"
            case 828601953: // "avc1"
                avcC[15] = 1; useAvcC = true; annexBMode = false;
            break;
            }
        }
        
        if (avcC[15] > 0) {
            DSJUtils.logln(4, "H264, subtype switch set: " + avcC[15]);
            annexBParamSets[15] = avcC[15]; 
        }

        // Sets the format block only for avcC output or when outOfBandSps is on, which it is by
        // default.
        if (useAvcC || outOfBandSps) mediaType.setFormatBlock(avcC);

        
        // Size in pixels is (field + 1) * 16 macroblock units; height is doubled when mbOnly is 0.
        // Crops count 2 pixels per unit, and vertical crops count 4 when mbOnly is 0. Example:
        // mbWidth 119, mbHeight 67, mbOnly 1 and a bottom crop of 4 give 1920 x (1088 - 8) = 1920
        // x 1080.
        if (mediaType.getWidth() == 0 || mediaType.getHeight() == 0) {
            // Called with -1 only at debug levels above 4; the result is discarded.
            if (DSEnvironment.getDebugLevel() > 4) parser.parseInt(104, paramSets[0], 1, paramSets[0].length, -1);
            int mbWidth = parser.parseInt(104, paramSets[0], 1, paramSets[0].length, BitstreamParser.AVC_WIDTH_MBS);
            int mbHeight = parser.parseInt(104, paramSets[0], 1, paramSets[0].length, BitstreamParser.AVC_HEIGHT_MBS);
            int mbOnly = parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8037);            

            int cropping = parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8040);
            
            if (cropping <= 0) {
                mediaType.setWidth((mbWidth + 1) << 4);
                mediaType.setHeight(((mbHeight + 1) << 4) * (2 - mbOnly));
            } else {
                int cropLeft = 2 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8041);
                int cropRight = 2 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8042);
                
                mediaType.setWidth( ((mbWidth + 1) << 4) - (cropLeft + cropRight));
                
                int cropTop, cropBottom;
                
                if (mbOnly > 0) {
                    cropTop = 2 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8043);
                    cropBottom = 2 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8044);
                } else {
                    cropTop = 4 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8043);
                    cropBottom = 4 * parser.parseInt(104, paramSets[0], 1, paramSets[0].length, 8044);
                }
                
                mediaType.setHeight(((mbHeight + 1) << 4) * (2 - mbOnly) - (cropTop + cropBottom));
            }
            
        }

        if (mediaType.getWidth() > 720) outBuffer = new byte[131072];
        if (mediaType.getWidth() > 1440) outBuffer = new byte[524288];
    }
    
    
    /**
     * Returns the FourCC subtype named by the XML preference. The value "unknown", a missing
     * preference or any exception falls back to "H264".
     */
    private static int getH264SubType() {
        try {
            String subTypeStr = DSEnvironment.getXMLPreference("Source_H264_SubType");
            if (!subTypeStr.equalsIgnoreCase("unknown")) {
                return DSJUtils.subTypeFromFCC(subTypeStr);
            }
        } catch (Exception e) {
            
        }
        return DSJUtils.subTypeFromFCC("H264");
    }
    
    /**
     * Reads a decoder revision from the Windows registry, used only by the EPB test in
     * parseConfig. The second subkey is read only if the "h264" value of the first is above 0 and
     * both are accessible; any other case or exception returns -1.
     */
    private static int getFfdshowRevision() {
        try {
            DSEnvironment.getVersionInfo();
            Registry.setAccessLevel(1);

            String pathName = "SOFTWARE\\GNU\\ffdshow";
            boolean is64BitJVM = System.getProperty("os.arch").indexOf("64") != -1;
            pathName += (is64BitJVM ? "64" : "");
            if (Registry.isSubKeyAccessible(1, pathName, "h264") == 0) {
                if (Registry.getSubKeyValue_Int(1, pathName, "h264") > 0) {
                    pathName = "SOFTWARE";
                    // On a 32-bit JVM the second lookup goes through Wow6432Node, and the "64"
                    // suffix is added only on a 64-bit JVM.
                    pathName += (is64BitJVM ? "" : "\\Wow6432Node");
                    pathName += "\\GNU\\ffdshow";
                    pathName += (is64BitJVM ? "64" : "");
                    if (Registry.isSubKeyAccessible(2, pathName, "revision") == 0) {
                        return Registry.getSubKeyValue_Int(2, pathName, "revision");
                    }
                }
            }
        } catch (Exception e) { 
            
        }
        return -1;
    }
    
    @Override
    public final String getMIMEType() {
        return "video/H264";
    }
    
    /**
     * Once ready is true it is never cleared here, so later calls return at once. Until then it is
     * recomputed from subtype, width and height, which parseConfig may fill in.
     */
    @Override
    public final boolean prescan(byte[] buffer, int offset) {
        if(ready) return true;

        this.ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0); 
        
        return this.ready;
    }
    
    
    /**
     * When the parse position reaches the last byte of the current length-delimited unit
     * (packetSize + headerSkip - 1), that unit's length is recorded as the start of the next
     * nested NAL, and packetSize is set to -1 so the same boundary is not recorded twice.
     */
    @Override
    public final int checkForHeader(byte[] buffer, int offset) {
       if(packetSize > 0 && offset == (packetSize + headerSkip - 1)) {
            try {
                nalOffsets[++nestedNalIndex] = packetSize;
            } catch (Exception e) {
                nalOffsets = new int[nalOffsets.length << 1];
            }
            packetSize = -1;
            return offset;
        }
        return offset;
    }
    
    
    /**
     * Returns false only when finished, on an unhandled NAL type or on the output NAL-type check.
     * Packets that produce no payload return true without sending.
     */
    @Override
    public final boolean handlePacket(byte[] buffer, int offset, int length, int seqNo, int timeStamp, int packetFlags) {
        if (finished) return false;

        // The slot after the last nested start is set to the packet length, so appendAggregated
        // can compute every nested length as the next start minus this one.
        sliceStarted = idrFrame = false; nalOffsets[nestedNalIndex + 1] = length; 
        this.timestamp = timeStamp; this.sequenceNumber = seqNo; headerEmitted = false;
        
        // without parameter sets emitParamSets clears ready, so in-band SPS / PPS are collected below
        if (ready && annexBParamSets == null) emitParamSets(true);
        // On the first ready packet the sets go out through emitParamSets with a timestamp before
        // the packet, and then once more with timestamp 0, sequence -1 and flag 32, in the same
        // layout this output uses.
        if (ready && !headerSent) {
            emitParamSets(true);
            
            if (annexBMode) {
                DSJUtils.dump(6, "Setting avcC\n", sendAud ? audParamSets : annexBParamSets, 0, sendAud ? audParamSets.length : annexBParamSets.length); 
                if (sendAud) channel.sendPacket(audParamSets, 0, audParamSets.length, 0, -1, 32); 
                else channel.sendPacket(annexBParamSets, 0, annexBParamSets.length, 0, -1, 32); 
            } else if (useAvcC) {
                DSJUtils.dump(6, "Setting avcC\n", avcCParamSets, 0, avcCParamSets.length); 
                channel.sendPacket(avcCParamSets, 0, avcCParamSets.length, 0, -1, 32); 
            }
            
            headerSent = true;
        }
        
        // Payload starts at 5 after an AUD prefix, at 4 to leave room for the avcC length written
        // at the end, or at 0 otherwise.
        int ipos = 0;
        if (annexBMode && sendAud) {
            System.arraycopy(startCodeWithAud, 0, outBuffer, 0, 5); ipos = 5;
        } else if (useAvcC) ipos = 4; // room for NAL len
        

        headerEmitted = false;

        int nalType = parser.parseInt(102, buffer, 0, 4, BitstreamParser.AVC_NAL_TYPE);
        int nalRefIDC = parser.parseInt(102, buffer, 0, 4, BitstreamParser.AVC_NAL_NRI);
        DSJUtils.logln(7, "NAL type: " + nalType + " nri: " + nalRefIDC + " cf: "+ (nestedNalIndex + 1) + ", total Length: " + length); 

        // Packets that checkForHeader split into nested units bypass the type switch below and are
        // appended unit by unit.
        if (nestedNalIndex > 0) {
            ipos = appendAggregated(nalType, buffer, ipos);
        } else {
            switch (nalType) {
            case 25: // STAP B
            case 24: // STAP A
                ipos = appendStapA(buffer, 0, ipos, length, nalType == 25);
            break;  
            case 5: // IDR
                // Unless extendedPackets is set, the first byte is skipped and the length shrinks
                // by one to match.
                ipos = appendIdr(buffer, extendedPackets ? 0 : 1, ipos, length - (extendedPackets ? 0 : 1));
                idrFrame = true;
            break;  
            case 7:
            case 8:
                DSJUtils.logln(7, (nalType == 7) ? "SPS - Sequence" : "PPS - Picture Parameter Set, standalone");
                DSJUtils.dump(7, buffer, 0, length);     
                if (!ready) collectParamSet(nalType, buffer, 0, length);
            break;  
            case 1: // non IDR
                ipos = appendNonIdr(buffer, 0, ipos, length);
            break;  
            case 28: // FU A Fragmentation Unit
                ipos = appendFuA(buffer, 0, ipos, length);
            break;  
            case 6:
                // The last byte of the packet is left out of the SEI copy.
                ipos = appendSei(buffer, 0, ipos, length - 1);  
            break; 
            case 9: //AUD
            break;
            default: DSJUtils.logln(3, "unhandled NALType: " + nalType);
            return false;
            }
        }
        
        // Restores nalOffsets to its empty state so the next packet starts without nested units.
        nalOffsets[0] = 0;
        for (int i = 1; i < nalOffsets.length; i++) nalOffsets[i] = Integer.MAX_VALUE;
        nestedNalIndex = 0;
        
        // a packet that added nothing, a standalone SPS, PPS or AUD, sends no sample
        if (ipos <= 0) return true;
        
        // Bit 8 is always cleared, bit 1 is added for IDR output, and bit 4 is added until the
        // first IDR. For example, incoming flags 0x0A on a non-IDR packet before any IDR become
        // 0x02 | 4 = 0x06.
        int outFlags = packetFlags & ~8;

        
        if (idrFrame) {
            outFlags |= 1;
            idrSeenEver = true;
        }
        if (!idrSeenEver) outFlags |= 4;
        
        packetFlags = outFlags;
        
        if ((outBuffer[4] & 0x1f) >= 24 && (outBuffer[4] & 0x1f) != annexBParamSets[0]) {
            DSJUtils.logln(2, "H264_RTPHandler, invalid NAL type: " + DSJUtils.hex(outBuffer[4] & 0x1f));
            return false;
        }

        // Writes the big-endian payload length into the 4 bytes reserved at the start. For
        // example, ipos 1204 stores 1200.
        if (useAvcC) DSJUtils.writeInt(ipos - 4, outBuffer, 0);
        
        channel.sendPacket(outBuffer, 0, ipos, this.timestamp, this.sequenceNumber, packetFlags);
        
        return true;
    }
    
    /**
     * The parameter only selects flag 33 instead of 32; the buffer sent is chosen by the sendAud
     * field. The timestamp is half an RTP delta before the current packet, so with timestamp 9000
     * and a delta of 3000 the sets are stamped 7500, with the next sequence number.
     */
    private void emitParamSets(boolean sendAud) {
        if (headerEmitted) return;
        
        if (annexBParamSets == null) {
            DSJUtils.logln(4, "SPS / PPS is missing!");
            ready = false;
            return;
        }

        if (annexBMode) {
            if (!this.sendAud)
                channel.sendPacket(annexBParamSets, 0, annexBParamSets.length, timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, !sendAud ? 32 : 33);
            else 
                channel.sendPacket(audParamSets, 0, audParamSets.length, timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, !sendAud ? 32 : 33);
        } else if (useAvcC) {
            channel.sendPacket(avcCParamSets, 0, avcCParamSets.length, timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, !sendAud ? 32 : 33);
        }

        headerEmitted = true;
    }
    
    /**
     * The length argument is used as an end position: callers pass offset + size, so length -
     * offset is the unit size. Only a first SPS and a first PPS change the counter. Once it
     * reaches 15 the assembled string goes to parseConfig, and readiness is rechecked against the
     * size that call may have set.
     */
    private void collectParamSet(int nalType, byte[] buffer, int offset, int length) {
        if (nalType == 7 && paramSetsAssembled != 7) {
            DSJUtils.dump(4, "SPS from stream", buffer, offset, length);
            try {
                byte[] transformed = new byte[length - offset];
                System.arraycopy(buffer, offset, transformed, 0, transformed.length);
                if (parser.parseInt(BitstreamParser.EMUL_PREV_BIT, transformed, 0, transformed.length, -1) > 0) transformed = parser.transform(transformed, BitstreamParser.EMUL_PREV_BIT);
                if (DSEnvironment.getDebugLevel() > 4) parser.parseInt(104, transformed, 1, transformed.length, -1);
                // The SPS string ends with a comma so that the PPS appended below completes the
                // "sps,pps" form.
                spropParameterSets = (new String(DSJUtils.base64encode(transformed, 0, transformed.length)) + ",");
            } catch (Exception e) {
                spropParameterSets = (new String(DSJUtils.base64encode(buffer, offset, length)) + ",");
            }
            paramSetsAssembled += 7;
        } else if (nalType == 8 && paramSetsAssembled != 8) {
            DSJUtils.dump(4, "PPS from stream", buffer, offset, length);
            try {
                byte[] transformed = new byte[length - offset];
                System.arraycopy(buffer, offset, transformed, 0, transformed.length);
                if (parser.parseInt(BitstreamParser.EMUL_PREV_BIT, transformed, 0, transformed.length, -1) > 0) transformed = parser.transform(transformed, BitstreamParser.EMUL_PREV_BIT);
                spropParameterSets += new String(DSJUtils.base64encode(transformed, 0, transformed.length));
            } catch (Exception e) {
                spropParameterSets += new String(DSJUtils.base64encode(buffer, offset, length));
            }
            paramSetsAssembled += 8;
        }
        
        if (paramSetsAssembled != 15) return;

        DSJUtils.logln(4, "sprop-parameter-sets assembled from stream: " + spropParameterSets);
        parseConfig(spropParameterSets);
        
        ready = (mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0);
    }
    
    /**
     * Each aggregated unit is a 16-bit big-endian size followed by that many NAL bytes. For
     * example, size bytes 0x00 0x0A copy 10 bytes after the size field and move offset on by 12.
     * STAP-B also skips a two-byte DON after the type byte.
     */
    private int appendStapA(byte[] buffer, int offset, int ipos, int length, boolean donOmitted) {
        int size = 0;
        
        offset += donOmitted ? 3 : 1; // skip NAL unit type information byte in StapA packet, ev. DON
        int end = length - (donOmitted ? 3 : 1);
        while (offset < end) {
            try {
                size = ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
                int stapANALUType = buffer[offset + 2] & 0x1f;
                DSJUtils.dump(7, " STAP_A nalu: " + stapANALUType + "  size "+ size, buffer, offset - 1, offset - 1 + 16);    
                if (!ready && (stapANALUType == 7 || stapANALUType == 8)) collectParamSet(stapANALUType, buffer, offset + 2, offset + 2 + size);
                
                // If the size runs past the packet, it is re-read one byte earlier. If that still
                // overruns, the unit is truncated to the rest of the packet.
                if (offset + size > length) { // wrong packaging
                    size = ((buffer[offset - 1] & 0xff) << 8) | (buffer[offset] & 0xff);
                    if (offset + size > length) {
                        DSJUtils.logln(2, "STAP_A - read size too large: " + size + "  " + offset);
                        size = length - (offset + 2);
                    }
                }

                if (size < 0 || offset + 2 + size > buffer.length) {
                    DSJUtils.logln(2, "STAP_A - invalid size: " + size + "  " + offset);
                    break;
                }

                // ensureOutputCapacity doubles the buffer at most once per call, so the loop
                // repeats until the unit and its start code fit.
                int required = ipos + (annexBMode ? startCodeLength : 0) + size;
                while (required > outBuffer.length) ensureOutputCapacity(required);

                if (annexBMode) {
                    System.arraycopy(startCode, 0, outBuffer, ipos, startCodeLength); ipos += startCodeLength;
                }

                System.arraycopy(buffer, offset + 2, outBuffer, ipos, size); ipos += size;
                offset += size + 2;
            } catch (Exception e) {
                DSJUtils.logln(2, "appendSTAP_A: " + e.toString() + "  " + size);
                break;
            }
        }
        return ipos;
    }
    
    /**
     * Copies one NAL unit, behind a start code in Annex B mode. On failure the exception path
     * enlarges outBuffer and returns the position reached at that point.
     */
    private int appendNonIdr(byte[] buffer, int offset, int ipos, int length) {
        try {
            if (annexBMode) {
                System.arraycopy(startCode, 0, outBuffer, ipos, startCodeLength); ipos += startCodeLength;
            }
            System.arraycopy(buffer, offset, outBuffer, ipos, length); ipos += length;
        } catch (Exception e) {
            DSJUtils.logln(2, "appendNonIDR: " + e.toString());
            ensureOutputCapacity(ipos + length);
        }
        return ipos;
    }
    
    /**
     * Same copy as appendNonIdr; it also marks the sample as IDR, which handlePacket turns into
     * output flag 1.
     */
    private int appendIdr(byte[] buffer, int offset, int ipos, int length) {
        try {
            idrFrame = true;
            if (annexBMode) {
                System.arraycopy(startCode, 0, outBuffer, ipos, startCodeLength); ipos += startCodeLength;
            }
            System.arraycopy(buffer, offset, outBuffer, ipos, length); ipos += length;
        } catch (Exception e) {
            DSJUtils.logln(2, "appendIDR: " + e.toString());
            ensureOutputCapacity(ipos + length);
        }
        return ipos;
    }
    
    /**
     * Copies the SEI unit when seiEnabled is set. With readUserData set, it also reports payload
     * type 4 or 5 as a graph event: the byte after the header is the type, the next byte the
     * length. For example, bytes [hdr, 5, 16, ...] deliver the 16 bytes that follow.
     */
    private int appendSei(byte[] buffer, int offset, int ipos, int length) {
        DSJUtils.dump(7, "SEI - Supplemental enhancement info ", buffer, offset, length);
        if (seiEnabled) {
            try {
                if (annexBMode) {
                    System.arraycopy(startCode, 0, outBuffer, ipos, startCodeLength); ipos += startCodeLength;
                }
                System.arraycopy(buffer, offset, outBuffer, ipos, length); ipos += length;
            } catch (Exception e) {
                DSJUtils.logln(2, "appendSEI: " + e.toString());
                ensureOutputCapacity(ipos + length);
            }
        }
        
        if (readUserData) {
            try {
                int nalType = buffer[offset + 1] & 0xff; 
                if (nalType == 4 || nalType == 5) {
                    int len = buffer[offset + 2] & 0xff;
                    byte[][] rest = new byte[1][len];
                    System.arraycopy(buffer, offset + 3, rest[0], 0, len);
                    channel.fireGraphEvent(rest, DSFiltergraph.SOURCE_USER_DATA);
                }
            } catch (Exception e) {
                DSJUtils.logln("MP4V, failed to parse / send user data " + e.toString());
            }
        }
        return ipos;
    }
    
    /**
     * The FU indicator sits at offset and the FU header at offset + 1. A start fragment writes the
     * rebuilt NAL header into the header slot and copies from there (hl 1); later fragments skip
     * both bytes (hl 2). Example: indicator 0x7C with header 0x85 rebuilds (0x7C & 0xE0) | 5 =
     * 0x65, an IDR header.
     */
    private int appendFuA(byte[] buffer, int offset, int ipos, int length) {
        try {
            int nalType = buffer[offset + 1] & 0x1f; 
            DSJUtils.logln(7, "   FU, nalu: " + nalType); 

            int hl = 1;

            if ((buffer[offset + 1] & 0x80) != 0) { // start bit
                byte nalHeader = (byte) ((buffer[offset] & 0xe0) | (buffer[offset + 1] & 0x1f));
                DSJUtils.logln(7, "   org. Header: " + DSJUtils.hex(nalHeader) + ", framestart.");
                buffer[offset + 1] = nalHeader;
                if ((nalHeader & 0x1f) == 5) { // IDR
                    // Parameter sets are sent before the start of each IDR picture unless ommitSps
                    // is set; headerEmitted limits this to once per packet.
                    if (!ommitSps) emitParamSets(false);
                    idrFrame = true;
                } else if (((nalHeader & 0x1f) == 7 || (nalHeader & 0x1f) == 8) && !ready) {
                    collectParamSet(nalHeader & 0x1f, buffer, offset, offset + (length - 1));
                }
                if (annexBMode) {
                    System.arraycopy(startCode, 0, outBuffer, ipos, startCodeLength); ipos += startCodeLength;
                }
            } else hl = 2;

            // A fragment holding no payload after its header bytes adds nothing to the output.
            if ((length -= hl) <= 0) return ipos;
            
            System.arraycopy(buffer, offset + hl, outBuffer, ipos, length); ipos += length;
        } catch (Exception e) {
            DSJUtils.logln(2, "appendFU_A: " + e.toString() + "  " + buffer.length + "  " + offset + "  " + outBuffer.length + "  " + ipos + "  " + length);
            ensureOutputCapacity(ipos + length);
        }
        return ipos;
    }
    
    
    /**
     * Walks each nested unit from nalOffsets[i] to nalOffsets[i + 1]. For example, offsets {0, 30,
     * 100} with nestedNalIndex 1 give a 30-byte unit at 0 and a 70-byte unit at 30. The SPS, PPS
     * and STAP cases pass the end position rather than the length, matching what those callees
     * take.
     */
    private int appendAggregated(int parentNalType, byte[] buffer, int ipos) {
        for (int i = 0; i <= nestedNalIndex; i++) {
            int containedNALType = parser.parseInt(102, buffer, nalOffsets[i], 4, BitstreamParser.AVC_NAL_TYPE);
        
            DSJUtils.logln(7, "appending contained : " +i + ", parent NAL type: " + parentNalType 
                    +" , frame at " + nalOffsets[i] + ", length: " + (nalOffsets[i + 1] - nalOffsets[i]) 
                    + "\n containedNALType: " + containedNALType); 
            
            switch (containedNALType) {
            case 1:
                ipos = appendNonIdr(buffer, nalOffsets[i], ipos, nalOffsets[i + 1] - nalOffsets[i]);
            break;
            case 5: 
                ipos = appendIdr(buffer, nalOffsets[i], ipos, nalOffsets[i + 1] - nalOffsets[i]);
            break;
            case 6: // SEI
                ipos = appendSei(buffer, nalOffsets[i], ipos, nalOffsets[i + 1] - nalOffsets[i] - 1);   
            break;
            case 7:
            case 8:
                DSJUtils.logln(7, ((containedNALType == 7) ? "SPS - Sequence" : "PPS - Picture") + " Parameter Set ");
                DSJUtils.dump(7, buffer, nalOffsets[i], nalOffsets[i + 1]);
                if (!ready) collectParamSet(containedNALType, buffer, nalOffsets[i], nalOffsets[i + 1]);
                // With passInlineSps set, the in-band parameter set is forwarded as-is with flag
                // 32, in addition to being collected.
                if (passInlineSps) channel.sendPacket(buffer, nalOffsets[i], nalOffsets[i + 1], timestamp - channel.getRTPTimeStampDelta() / 2, sequenceNumber + 1, 32);
            break;
            case 28: // FU A and B
            case 29:
                ipos = appendFuA(buffer, nalOffsets[i], ipos, nalOffsets[i + 1] - nalOffsets[i]);
            break;
            case 25: // STAP
            case 24:
                ipos = appendStapA(buffer, nalOffsets[i], ipos, nalOffsets[i + 1], containedNALType == 25);
            break; 
            case 9: // AUD
            break;
            default: DSJUtils.logln(7, "nalType: " + parentNalType + " unhandled contained NAL: " + containedNALType);
            break;
            }
        }
        return ipos;
    } 
    
    /**
     * Doubles outBuffer once when the request exceeds it and keeps the existing bytes. For
     * example, 65536 becomes 131072 even if the request was larger.
     */
    private void ensureOutputCapacity(int capacity) {
        if (capacity > outBuffer.length) {
            byte[] enlarged = new byte[outBuffer.length << 1];
            System.arraycopy(outBuffer, 0, enlarged, 0, outBuffer.length);
            outBuffer = enlarged;
            DSJUtils.logln(2, "H264_RTPHandler increased output buffer");
        }
    }
    
    /**
     * Packs one sample for RTP, with headerSkip bytes left free at the front of each packet. A
     * start-code sample is walked NAL by NAL up to the first slice (type 1 or 5). Otherwise the
     * sample must hold exactly one unit behind a 4-byte length equal to the sample length - 4.
     */
    @Override
    public final byte[][] handleSample(SampleBuffer sb, int headerSkip) {
        int i = 0, nalType = -1, nalRefIDC = -1;

        if (DSJUtils.MPEGStart(sb.getSample(), 0, 4)) {
            while(i != -1 && i < sb.getSampleLength()) {
                byte[] nal = parser.getHeader(102, sb.getSample(), i);
                if (nal != null) {
                    DSJUtils.logln(7, "NAL unit at: " + (((nal[1] & 0xff) << 8) | (nal[2] & 0xff)) + " type: "+DSJUtils.hex(nal[0] & 0x1f));
                    nalType = nal[0] & 0x1f; nalRefIDC = (nal[0] >> 5) & 0x3;
                    // The parser returns the header byte followed by a 16-bit position, and the
                    // walk continues from that position.
                    i = ((nal[1] & 0xff) << 8) | (nal[2] & 0xff);
                    if (nalType == 1 || nalType == 5) break;
                } else {
                    break;
                }
            }
        }
            
        // no start code found: expect a single NAL unit behind a 4 byte length prefix
        if (nalType < 0 && nalRefIDC < 0) {
            if (DSJUtils.readInt(sb.getSample(), 0) != sb.getSampleLength() - 4) {
                return logUnsupportedFragments(sb);
            }
            i = 4; // skip the length prefix
            nalType = sb.getSample()[4] & 0x1f; 
            nalRefIDC = (sb.getSample()[4] >> 5) & 0x3;
        }

        int s = sb.getSampleLength() - i;
        int plen = 0;
        // Up to 1436 payload bytes per packet. For s = 3000, frags is 3; after skipping the NAL
        // header the 2999 bytes split into 1436, 1436 and 127.
        int frags = (s / 1436) + 1;
        byte[][] fragments = new byte[frags][];
        
        i = i < 0 ? 0 : i;

        if (frags > 1) { // discard NALU type byte
            i++;
            for (int j = 0; j < frags; j++) {
                plen = Math.min(sb.getSampleLength() - i, 1436);
                fragments[j] = new byte[plen + headerSkip + 2]; // FU A/B indicator / FU header (type, start / end bit)
                // The FU indicator keeps the NRI with type 28. The first FU header sets the start
                // bit 0x80, the last sets the end bit 0x40 (2 << 5), and middle ones carry only
                // the type.
                fragments[j][headerSkip] = (byte) (nalRefIDC << 5 | 28); // RTP FU indicator append Fragmentation type
                if (j == 0) fragments[j][headerSkip + 1] = (byte) (0x80 | nalType); // FU header append start bit
                else fragments[j][headerSkip + 1] = (byte) (((j == frags-1) ? 2 : 0) << 5 | nalType); // FU header  append end bit, else 0 (need no start nor end bit for fragments in the middle)
                System.arraycopy(sb.getSample(), i, fragments[j], headerSkip + 2, plen);
                i += plen;
            }
        } else if (!stapAEnabled) {
            s = sb.getSampleLength() - i;
            fragments[0] = new byte[s + headerSkip];
            System.arraycopy(sb.getSample(), i, fragments[0], headerSkip, s);
        } else { // StapA
            s = sb.getSampleLength() - i;
            fragments[0] = new byte[s + headerSkip + 3];
            // A single-unit STAP-A: the NRI field is 2 for IDR and 1 otherwise, then a 16-bit size
            // and the unit. For a 500-byte unit the packet is 500 + headerSkip + 3 bytes.
            fragments[0][headerSkip] = (byte) ((24 /*STAP A*/ | (( nalType == 5 ? 2 : 1 ) << 5)));
            DSJUtils.writeShort((short) s, fragments[0], headerSkip + 1); // NALU 16 Bit Size
            System.arraycopy(sb.getSample(), i, fragments[0], headerSkip + 3, s);
        }
        
        return fragments;
    }

    /**
     * Walks the sample as a chain of 4-byte length plus NAL units, logging each unit's type and
     * NRI. It then logs at level -1 and returns null, so handleSample yields no packets for
     * samples holding more than one length-prefixed unit.
     */
    private static byte[][] logUnsupportedFragments(SampleBuffer sb) {
        int i = 0, len = DSJUtils.readInt(sb.getSample(), i);
        
        while (i < sb.getSampleLength()) {
            int nalType = (sb.getSample()[i + 4] & 0x1f);
            int nalRefIDC = (sb.getSample()[i + 4] >> 5) & 0x3;
            DSJUtils.logln(6, len +" "+ nalType +" "+ nalRefIDC +" "+ sb.getSampleTime());
            DSJUtils.dump(6, sb.getSample(), i, i+16);
            i += len + 4;
            len = DSJUtils.readInt(sb.getSample(), i);
        }
        
        DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
        
        return null;
    }
    
}
