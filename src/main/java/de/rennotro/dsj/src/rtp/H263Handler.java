package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * An RTP payload handler for decoding H263-RTP streams in an RTP source
 * filter. Also determines the frame size of the stream.
 * <p>Handles the &quote;classic&quote; mode (RFC 2190)
 * of payloading as well as the new mode (RFC 4629).<br>For this to work, the
 * SDP string from the server or (as a fall back) from the
 * source filter media type has to be passed in via setSDPCodecInfo.</p>
 */
final class H263Handler extends RTPHandler {
    /** reference to format */
    private DSMediaType mediaType;
    /** target channel */
    private RTPChannel rtpChannel;
    /** format completely determined? */
    private boolean videoFormatKnown;
    /** flag indicating use of RFC 4629 */
    private boolean rfc4629Mode;
    /** debugging... */
    private boolean debug = DSEnvironment.getDebugLevel()>6;
    /** indicating a frame leader was passed */
    private boolean startSent;
    /** accounting for possibly missing header fields */
    private int extraHeaderLen;
    /** supported resolutions according to source format flag */
    private static final int[] srcWidths = {0, 128, 176, 352, 704, 1408, 0, 0};
    /**
     * Indexed by the 3-bit source format. Zero entries mark values without a fixed size, which
     * prescan handles separately.
     */
    private static final int[] srcHeights = {0, 96, 144, 288, 576, 1152, 0, 0};

    /** default header length (4 for GOBs or RFC4629) */
    private int defaultHeaderLen = 4;
    /** configured header length (may mutate to accommodate placebo fields) */
    private int headerLen = defaultHeaderLen;
    /** packets since last frame leader detected */
    private int packetCount;
    /** bitstream parser for H263 */
    private BitstreamParser h263Parser;


    /**
     * Standard constructor.
     *
     *	@param mt MediaType to handle
     *	@param chan target <code>RTPChannel</code>
     */
    H263Handler(DSMediaType mt, RTPChannel chan) {
        this.mediaType = mt;
        this.rtpChannel = chan;
        // The format counts as known only when subtype, width and height are all non-zero.
        videoFormatKnown = videoFormatKnown = mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
        mediaType.setFormatType(0);
        h263Parser = BitstreamParser.createForType(14);

        // generic CSFMT format block, currently unused
        byte[] fb = new byte[]{
            0,0,(byte)0x81,(byte)0xEA, 0x0C,0x04,0x3F,(byte)0xFC,
            (byte)0xA7,(byte)0x9F, (byte)0xD4,(byte)0x88,(byte)0xC8,(byte)0xC3,0x2F,(byte)0xF3,
            (byte)0x9F,(byte)0xFA};
    }


    /**
     * Switches to RFC 4629 mode if the SDP payload name is H263-1998 or
     * H263-2000, or the payload type is 36.
     * 
     * @param config configuration string from SDP
     */
    public void setSDPCodecInfo(String config) {
        // RFC 4629 uses a 2-byte payload header, so the default header length drops from 4 to 2.
        if (config.equalsIgnoreCase("H263-1998")
                || config.equalsIgnoreCase("H263-2000")
                || config.equalsIgnoreCase("36")) {
            rfc4629Mode = true;
            DSJUtils.logln(6,"H263RTPHandler, pt: "+config+", switch to rfc4629-mode");
            defaultHeaderLen = 2;
            headerLen = defaultHeaderLen;
        }
    }//.setSDPCodecInfo


    /**
     * Determine the frame size of the H263 stream by parsing the first
     * picture header.
     *
     * @param buf data to parse
     * @param off current offset position within buffer
     *
     * @return true flag indicating format information is valid
     */
    public boolean prescan(byte[] buf, int off) {
        // The header length is parsed at offset 0, so prescan expects the packet to start at
        // buf[0].
        int hLength  = parseHeaderLength(buf, 0, false);
        DSJUtils.logln(6,"prescan header length "+hLength);
        // An RFC 2190 payload starts with the 22-bit picture start code. Under RFC 4629 the start
        // code's two zero bytes are omitted, so only the third byte is checked.
        if (!rfc4629Mode
                && buf[hLength] == 0 && buf[hLength+1] == 0 && (buf[hLength+2]&0xfc) == 0x80
                || rfc4629Mode
                && (buf[hLength]&0xfc) == 0x80) {	//good, we're at a PSC
            // The source format sits in bits 35-37 of the picture header, i.e. bits 4-2 of its
            // fifth byte, or of its third byte when the two zero bytes are omitted.
            int idx = hLength+(rfc4629Mode ? 2 : 4);	//jump 4 (PSC,TR,PTYPE!) byte
            int srcFmt = ((int)(buf[idx])>>2)&0x07;
            DSJUtils.logln(5,"prescan SRC field: "+srcFmt);
            if (srcFmt > 0 && srcFmt<6) {
                mediaType.setWidth(srcWidths[srcFmt]);
                mediaType.setHeight(srcHeights[srcFmt]);
            } else if (srcFmt == 6) {
                mediaType.setWidth(176);
                mediaType.setHeight(144);
            } else if (srcFmt == 7) {//extended PTYPE (H263+)
                // UFEP starts at bit 38 of the picture header, or 16 bits earlier under RFC 4629.
                // A value of 1 means an OPPTYPE with a source format follows 3 bits later.
                int ufep = DSJUtils.getBits(buf, (hLength<<3)+(rfc4629Mode ? 22 : 38), 3);
                DSJUtils.logln(6,"h263+,  UFEP: "+ufep);
                if (ufep == 0x01) {	//source fmt present
                    srcFmt = DSJUtils.getBits(buf, (hLength<<3)+(rfc4629Mode ? 25 : 41), 3);
                    // OPPTYPE source formats 6 and 7 give 0 here, which leaves the format unknown.
                    mediaType.setWidth(srcWidths[srcFmt]);
                    mediaType.setHeight(srcHeights[srcFmt]);
                } else {	//let the bitstream parser determine the size
                    // A negative width means the parser failed, and 704x576 is assumed.
                    mediaType.setWidth(h263Parser.parseInt(14000, buf,0,buf.length,14010));
                    mediaType.setHeight(h263Parser.parseInt(14000, buf,0,buf.length,14011));
                    if (mediaType.getWidth() < 0) {//give up
                        mediaType.setWidth(704);
                        mediaType.setHeight(576);
                    }
                }
            }
        }
        // Recomputed on every call, so a missing size keeps the handler not ready.
        videoFormatKnown = mediaType.getSubType() != 0 && mediaType.getWidth() != 0 && mediaType.getHeight() != 0;
        return videoFormatKnown;
    }//.prescan()


    /**
     * Determine the payload header length once the last byte of a header
     * starting at <code>packetSize</code> has been received.
     *
     * @param buf data to parse
     * @param off current offset position within buffer
     *
     * @return offset to continue from, or current offset if more bytes are
     *	     needed
     */
    public int checkForHeader(byte[] buf, int off) {
        // Runs once the last byte of a headerLen-byte header starting at packetSize has been read.
        if (videoFormatKnown && packetSize>0 && off == packetSize+headerLen-1) {//last byte of a header block was read
            int hLength = parseHeaderLength(buf, packetSize, true);
            // A header longer than the default raises headerLen and returns the same offset, so
            // this check fires again once the full header has arrived. headerLen is then reset to
            // the default for the next packet.
            if (headerLen == defaultHeaderLen && hLength != defaultHeaderLen) {
                headerLen = hLength;
                return off;
            }
            DSJUtils.dump(7," headerCheck at "+packetSize+" hLength: "+hLength, buf, packetSize, 16);
            headerLen = defaultHeaderLen;	//make sure old length is valid
            if (!rfc4629Mode) {
                packetSize = -1;
                // Returns the offset moved back by the header length.
                return off - hLength;
            }
            // When bit 0x04 of the first byte is set and the 6-bit length is non-zero, both header
            // bytes are zeroed and the header length becomes that field. Under RFC 4629 these
            // zeros stand in for the omitted start code bytes.
            boolean vrcs = (buf[packetSize]&0x04) != 0;
            if (vrcs) {
                int l = readSixBitField(buf, packetSize);
                if (l>0) {
                    buf[packetSize] = buf[packetSize+1] = 0;
                    hLength = l;
                }
            }
            packetSize = -1;
            return off - hLength;
        }
        return off;
    }//.checkForHeader()


    /**
     * Strips the payload header, detects frame starts and queues the data
     * on the channel.
     *
     * @param buf packet data
     * @param off offset of the payload header within the packet
     * @param len data length
     * @param seqNr value passed through to the channel
     * @param tstamp timestamp
     * @param disc flags, bit 0 set on frame start
     *
     * @return always true
     */
    public boolean handlePacket(byte[] buf, int off, int len, int seqNr, int tstamp, int disc) {
        try {
            int hLength = parseHeaderLength(buf, off, false);
            DSJUtils.dump(7,"hLength: "+hLength+" "+(extraHeaderLen>0 ? "(no RTP header fields set!)" : "")+" dLength: "+(len-hLength), buf, 0, 16);
            extraHeaderLen = 0;
            packetCount++;
            boolean frameStart = false;
            // A frame start is a picture whose coding type, read from the header, is 0.
            if (!rfc4629Mode) {
                off += hLength;
                if (isSrcExtended(buf, hLength)) {///frameStart indicated in source type field
                    int srcFmt = DSJUtils.getBits(buf, (hLength<<3)+38, 3);
                    if (srcFmt == 1) {//H263+
                        int pType = DSJUtils.getBits(buf, (hLength<<3)+59, 3);
                        if (pType == 0) frameStart = true;
                    } else {//H263
                        int pType = DSJUtils.getBits(buf, (hLength<<3)+39, 3);
                        if (pType == 0) frameStart = true;
                    }
                } else {
                    int p = DSJUtils.getBits(buf, (hLength<<3)+38, 1);
                    if (p == 0) frameStart = true;
                }
            } else {//we must patch the GOB header
                if (isSrcExtended(buf, off)) {///frameStart indicated in source type field
                    int srcFmt = DSJUtils.getBits(buf, (off<<3)+38, 3);
                    if (srcFmt == 1) {//H263+
                        int pType = DSJUtils.getBits(buf, (off<<3)+59, 3);
                        if (pType == 0) frameStart = true;
                    } else {//H263
                        int pType = DSJUtils.getBits(buf, (off<<3)+39, 3);
                        if (pType == 0) frameStart = true;
                    }
                } else {
                    int p = DSJUtils.getBits(buf, (off<<3)+38, 1);
                    if (p == 0) frameStart = true;
                }
                // With bit 0x04 set, only hLength-2 bytes are skipped, and the last two header
                // bytes become the zero bytes of the start code. For example, a 2-byte header with
                // no extra data leaves off in place and zeroes those two bytes.
                boolean pBit = (buf[off]&0x04) != 0;
                int strip = pBit ? hLength-2 : hLength;
                off += strip;
                if (pBit) {
                    buf[off] = 0;//we want GOB start code
                    buf[off+1] = 0;
                }
            }
            // Parses the picture header for logging only; nothing here changes the output.
            if (debug) {
                if (buf[off] != 0 || buf[off+1] != 0 || (buf[off+2]&0xfc) != 0x80)
                    DSJUtils.logln(2,"invalid startCode");
                int idx = (off<<3)+22;
                int p = DSJUtils.getBits(buf, idx, 8);	// temporal ref
                idx += 8;
                DSJUtils.logln(5,"temporal ref: "+p);
                p = DSJUtils.getBits(buf, idx++, 1);	// ALWAYS 1!
                if (p != 1) {
                    DSJUtils.logln(2,"H263, false data - bit 30 must be 1");
                } else {
                    p = DSJUtils.getBits(buf, idx++, 1);	// ALWAYS 0!
                    if (p != 0) {
                        DSJUtils.logln(2,"H263, false data - bit 31 must be 0");
                    } else {
                        p = DSJUtils.getBits(buf, idx++, 1);	// split screen
                        p = DSJUtils.getBits(buf, idx++, 1);	// doc camera
                        p = DSJUtils.getBits(buf, idx++, 1);	// full screen
                        p = DSJUtils.getBits(buf, idx, 3);	// source format
                        DSJUtils.logln(5,"source format: "+p);
                        idx += 3;
                        if (p != 7) {
                            p = DSJUtils.getBits(buf, idx++, 1);
                            DSJUtils.logln(5,"pic. coding type: "+p);
                            p = DSJUtils.getBits(buf, idx++, 1);
                            DSJUtils.logln(7,"unrestricted motion vector mode: "+p);
                            p = DSJUtils.getBits(buf, idx++, 1);	//syntax based arithmetic coding
                            DSJUtils.logln(7,"syntax-based arithmetic coding: "+p);
                            p = DSJUtils.getBits(buf, idx++, 1);	//advanced prediction mode
                            DSJUtils.logln(7,"advanced prediction mode: "+p);
                            p = DSJUtils.getBits(buf, idx, 1);	// PB-frames
                            DSJUtils.logln(7,"PB-frames mode: "+p);
                        } else {
                            DSJUtils.logln(5,"extended ptype present");
                            int ufep = DSJUtils.getBits(buf, idx, 3);
                            DSJUtils.logln(5,"UFEP: "+ufep);
                            idx += 3;
                            if (ufep == 1) {//opptype present
                                int srcFmt = DSJUtils.getBits(buf, idx, 3);
                                if (srcFmt<6)
                                    DSJUtils.logln(5,"ext. dim: "+srcWidths[srcFmt]+"*"+srcHeights[srcFmt]);
                                DSJUtils.logln(5,"src: "+srcFmt);
                                idx += 3;
                                idx += 15;
                                int picType = DSJUtils.getBits(buf, idx, 3);
                                idx += 3;
                                DSJUtils.logln(5,"pic. coding type: "+picType);
                                idx += 6;
                                p = DSJUtils.getBits(buf, idx++, 1);
                                if (p == 1) idx += 1+1;

                                if (srcFmt == 6) {
                                    // read CSFMT
                                    int pidc = DSJUtils.getBits(buf, idx, 4);idx += 4;
                                    int width = (DSJUtils.getBits(buf, idx, 9)+1)<<2;idx += 9;
                                    idx += 1;//marker
                                    int height = DSJUtils.getBits(buf, idx, 9)<<2;idx += 9;
                                    DSJUtils.logln(5,"CSFMT: par: "+pidc+", width: "+width+", height: "+height);
                                    if (pidc == 0xF) {//ext PAR
                                        int parWidth = DSJUtils.getBits(buf, idx, 8);idx += 8;
                                        int parHeight = DSJUtils.getBits(buf, idx, 8);idx += 8;
                                        DSJUtils.logln(5,"       parWidth: "+parWidth+", parHeight: "+parHeight);
                                    }
                                }
                            } else {
                                p = DSJUtils.getBits(buf, idx, 3);
                                DSJUtils.logln(5,"pic. coding type: "+p);
                            }
                        }
                    }
                }
            }
            // After more than 50 packets without a frame start, a frame start is forced, once.
            if (packetCount>50 && !startSent) {// force a frame start if none was seen so far
                startSent = true;
                frameStart = true;
            }
            if (frameStart) {
                // Bit 0 of disc tells the sink that a frame starts here.
                disc |= 1;//for the sink to know
                if (!startSent) {
                    // Sent once, before the first frame start, with timestamp 0, sequence -1 and
                    // flag value 33, ahead of the regular packet below.
                    rtpChannel.sendPacket(buf, off, len, 0, -1, 33);
                }
                startSent = true;
            }
            DSJUtils.dump(7,"out,  dataOffset: "+off, buf, off, 16);
            rtpChannel.sendPacket(buf, off, len, tstamp, seqNr, disc);
        } catch (Exception e) {
            DSJUtils.logErr(e, null);
        }
        return true;
    }//.handlePacket()


    /**
     * checks data for header information according to current mode and
     * returns header length.
     *
     * @param data packet data
     * @param off offset of the payload header
     * @param headerCheck true if called from the header check
     *
     * @return header length in bytes
     */
    private int parseHeaderLength(byte[] data, int off, boolean headerCheck) {
        int hLength = 0;
        if (!rfc4629Mode) {
            // Four zero bytes with bit 0x80 of byte 6 set are taken as a 4-byte header whose
            // fields are unset, and this is noted in extraHeaderLen. The check applies only
            // outside the header check and always looks at buf[0].
            if (!headerCheck && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && (data[6]&0x80) != 0) {
                // payload header fields not set
                extraHeaderLen = 4;
                return 4;
            }
            // F clear gives mode A (4 bytes), F and P set give mode C (12 bytes), and F alone
            // gives mode B (8 bytes). In mode A, first two bytes of zero give length 0, i.e. no
            // header.
            if ((data[off]&0x80) != 0) {	// F bit
                if ((data[off]&0x40) != 0) {	// P bit: mode C
                    hLength += 12;
                } else {	// mode B
                    hLength += 8;
                }
            } else if (data[off] != 0 || data[off+1] != 0) {	// mode A
                hLength += 4;
            }
        } else {
            // Under RFC 4629 the header is 2 bytes, plus 1 when a VRC byte follows, plus the 6-bit
            // extra length. For example, bytes 0x04 0x00 give 2.
            int pLen = 2;//standard length
            if ((data[off]&0x02) != 0) pLen++;	// V bit: VRC byte follows
            hLength += pLen+readSixBitField(data, off);
        }
        return hLength;
    }//.parseHeaderLength()


    /**
     * Determine if source field is extended.
     *
     * @param buf packet data
     * @param off offset of header frame within packet's data
     *
     * @return true if the source format field is 7 (extended PTYPE)
     */
    private boolean isSrcExtended(byte[] buf, int off) {
        if (!rfc4629Mode) {
            // Source format 7 signals the extended PTYPE (H.263+). Under RFC 4629 the bits are
            // read from the start of buf, not from off.
            if (((int)(buf[off+4])>>2&0x07) == 7)
                return true;
        } else if (DSJUtils.getBits(buf, 35, 3) == 7)
            return true;
        return false;
    }//.isSrcExtended


    /**
     * Read 6 bit length field from first two octets
     *
     * @param buf data buffer
     * @param off current offset
     *
     * @return value of the 6 bit field
     */

    private static int readSixBitField(byte[] buf, int off) {
        // The field spans the low bit of byte 0 and the top 5 bits of byte 1, so bytes 0x01 0x08
        // give 32+1 = 33.
        return (buf[off]&0x01)<<5 | ((buf[off+1]&0xff)>>3);
    }//.readSixBitField()


}//.class H263Handler
