/*
 * Depacketizes octet-aligned AMR RTP payloads and regroups samples. setSDPCodecInfo reads the
 * octet-align, interleaving and crc settings from SDP text. handlePacket only unpacks when
 * octetAlign is 1: it walks the table of contents, writes the last TOC byte in front of each
 * frame, and passes the result to the channel. handleSample merges every three samples into one
 * buffer behind a four-byte lead-in.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * RTP handler for audio/AMR payload.
 * <p>Handles octet aligned AMR only.
 */
final class AMRHandler extends RTPHandler {

    /** octet-align flag from SDP */
    private int octetAlign = 1;
    /** CRC-present flag from SDP */
    private boolean crcPresent;
    /** interleave flag from SDP */
    private boolean interleaved;
    /** TOC of current frame */
    private byte tocByte;
    /** expected frame size for this packet */
    private int frameSize;

    /**
     * Standard constructor.
     * 
     * @param mt media type to be handled
     * @param src channel receiving the depacketized data
     */
    AMRHandler(DSMediaType mt, RTPChannel src) {
        this.channel = src;
        mediaType = mt;
        // Ready only if the media type already has both a sample rate and a channel count; prescan
        // just returns this flag.
        ready = mediaType.getSampleRate() != 0 && mediaType.getNumChannels() != 0;
        mediaType.getSampleRate();
        mode = 1;

        parser = BitstreamParser.createForType(BitstreamParser.AMR);
    }//.CTOR


    /**
     * Return encoding designation of supported payload format.
     * 
     * @return "audio/AMR"
     */
    public String getMIMEType() {
        return "audio/AMR";
    }


    public void setSDPCodecInfo(String codecConfig) {
        System.out.println(codecConfig);
        try {
            // The value starts 12 characters past the key, the length of "octet-align=", and ends
            // at the next semicolon, else the next CRLF, else the end of the string. If parsing
            // throws, octetAlign keeps its previous value.
            int n = codecConfig.indexOf(";", codecConfig.indexOf("octet-align=") + 12);
            if (n<0) n = codecConfig.indexOf("\r\n", codecConfig.indexOf("octet-align=") + 12);
            if (n<0) n = codecConfig.length();
            octetAlign = Integer.parseInt(codecConfig.substring(codecConfig.indexOf("octet-align=") + 12, n));
            if (octetAlign == 1) {
                // format block: 16 zero bytes, 'appl' tag and codec settings
                byte[] fb = new byte[]{
                                0,0,0,0, 0,0,0,0,
                                0,0,0,0, 0,0,0,0,
                                'a','p','p','l',
                                1,0,16,0,5
                };
                mediaType.setFormatBlock(fb);
            }
        } catch (Exception e) {
        }
        try {
            interleaved = codecConfig.indexOf("interleaving") > 0;
            if (interleaved) {
                int n = codecConfig.indexOf(";", codecConfig.indexOf("interleaving=") + 12);
                if (n<0) n = codecConfig.indexOf("\r\n", codecConfig.indexOf("interleaving=") + 12);
                if (n<0) n = codecConfig.length();
                int interleaveGroupSize = Integer.parseInt(codecConfig.substring(codecConfig.indexOf("interleaving=") + 12, n));
            }
        } catch (Exception e) {
        }
        crcPresent = codecConfig.indexOf("crc")>0;
    }//.setSDPCodecInfo


    void acceptConfig(String codecConfig) {	}


    /** Returns whether the format is known. */
    public boolean prescan(byte[] buf, int off) {
        return ready;
    }


    public int checkForHeader(byte[] buf, int off) {
        return off;
    }


    public boolean handlePacket(byte[] data, int off, int len, int seqNr, int tstamp, int disc) {
        try {
            if (octetAlign == 1) {
                // In octet-aligned mode the low four bits of the first byte are reserved, so a
                // nonzero value is only logged.
                byte cmr = (byte)(data[off++] & 0x0f);
                if (cmr != 0)
                    DSJUtils.logln(1, "AMR - reserved bits not 0");
                // idx counts bits. Each TOC byte is F (1 bit, set when another entry follows), FT
                // (4 bits), Q (1 bit) and two padding bits, so idx advances 3 after Q.
                int idx = (off<<3);
                boolean tocFollows = true;
                int count = 0;
                // walk the table of contents
                while (tocFollows) {
                    tocFollows = DSJUtils.getBits(data, idx, 1) != 0;
                    // Only the final entry's TOC byte is kept, and it is written in front of every
                    // frame.
                    if (!tocFollows) tocByte = data[off];
                    idx++;
                    int ft = DSJUtils.getBits(data, idx, 4);
                    idx += 4;
                    int q = DSJUtils.getBits(data, idx, 1);
                    idx += 3;
                    off++;
                    count++;
                }
                if (crcPresent) off += off-1;
                // The buffer holds the bytes after the TOC plus one TOC byte per frame, and all
                // frames are assumed equal in size. Example: with off 0, len 65 and two entries,
                // off ends at 3, giving 64 bytes and frameSize 64/2-1 = 31. frameSize is
                // recomputed only when the buffer length changes.
                if (frameBuffer == null || frameBuffer.length != len-off+count) {
                    frameBuffer = new byte[len-off+count];
                    frameSize = (frameBuffer.length/count)-1;
                }
                int p = 0;
                for (int i = 0; i<count; i++) {
                    frameBuffer[p++] = tocByte;
                    System.arraycopy(data, off, frameBuffer, p, frameSize);
                    p += frameSize;
                    off += frameSize;
                }
                channel.sendPacket(frameBuffer, 0, frameBuffer.length, tstamp, seqNr, disc);
            }
        } catch (Exception e) {
            DSJUtils.logln(e.toString());
            return true;
        }
        return true;
    }

    private byte[][] sampleBuf = new byte[1][];
    private int sampleCount = 0;
    private int writeOffset = 4;

    public byte[][] handleSample(SampleBuffer sample, int offset) {
        if (sampleCount == 0) {
            // Sized from the first sample of each group of three, on the assumption that all three
            // have its length.
            sampleBuf[0] = new byte[offset+((sample.getSampleLength()-1)*3)+4];
            sampleBuf[0][offset] = -16;	sampleBuf[0][offset+1] = -92; sampleBuf[0][offset+2] = -92;
            sampleBuf[0][offset+3] = sample.getSample()[0];
        }
        // Each sample's first byte is skipped here. Only the first sample's first byte is kept, at
        // offset+3.
        System.arraycopy(sample.getSample(), 1, sampleBuf[0], offset+writeOffset, sample.getSampleLength()-1);
        writeOffset += sample.getSampleLength()-1;
        sampleCount++;
        // Returns null until the third sample, then resets the counters and returns the same
        // sampleBuf array.
        if (sampleCount<3) return null;
        sampleCount = 0;
        writeOffset = 4;
        return sampleBuf;
    }
}//.class AMRHandler
