package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/**
 * RTP handler for audio/GSM. This class takes care of rearranging the
 * the GSM frames, so normal GSM code may be used.
 */
final class GSMHandler extends RTPHandler {
    /** destination buffer */
    private byte[] outBuf = new byte[455];
    /** input buffer, suitable for 14 GSM frames */
    private byte[] inBuf = new byte[462];
    /**
     * Holds 14 frames of 65 nibbles each: the low nibble of a frame's first byte plus two nibbles
     * for each of its remaining 32 bytes.
     */
    private byte[] unpacked = new byte[910];
    /**
     * Stores one byte per bit, 3640 entries in all, which matches the 455 output bytes.
     */
    private byte[] bits = new byte[unpacked.length<<2];
    /** bit widths of the GSM frame parameters */
    private int[] bitOrder = new int[] {6, 6, 5, 5, 4, 4, 3, 3, 7, 2, 2, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 7, 2, 2, 6, 3, 3,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 7, 2, 2, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 7, 2, 2, 6, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3, 3, 3, 3};
    /** timestamp of current frame */
    private int timestamp;
    /** buffer fill level */
    private int fill;

    /**
     * Standard constructor.
     *
     *	@param format GSM media type
     *	@param chan RTPChannel to write data to
     */
    GSMHandler(DSMediaType format, RTPChannel chan) {
        this.channel = chan;
        mediaType = format;
        mediaType.setSampleRate(8000);
        mediaType.setNumChannels(1);
        mediaType.setFormatType(0);
        this.channel.setClockRate(mediaType.getSampleRate());
        ready = mediaType.getSampleRate() != 0 && mediaType.getNumChannels() != 0;
        mode = 1;
    }//.CTOR


    /**
     * Return encoding designation of supported payload format.
     * 
     * @return "audio/GSM"
     */
    public String getMIMEType() {
        return "audio/GSM";
    }


    /**
     * Always return true. Input format is known at construction.
     */
    public boolean prescan(byte[] buf, int off) {
        return ready;
    }

    /** overflow buffer for data exceeding the input buffer */
    private byte[] carryBuf = new byte[99];
    /** size of overflow */
    private int carryLen;


    public boolean handlePacket(byte[] data, int off, int len, int seqNr, int tstamp, int disc) {
        // Only whole 33-byte frames are accepted.
        if (len%33!=0) {
            DSJUtils.dump(5, "GSM - invalid input data: ", data, off, len);
            return false;
        }
        // A block takes the timestamp of its first packet, or of the packet that follows
        // carried-over data.
        if (fill == 0 || fill == carryLen)
            timestamp = tstamp;
        if (fill<inBuf.length) {
            // Data beyond the 462-byte block goes to carryBuf, which grows as needed, and it
            // starts the next block.
            int rem = (fill+len > inBuf.length) ? inBuf.length-fill : len;
            System.arraycopy(data, off, inBuf, fill, rem);
            if (rem<len) {
                carryLen = len-rem;
                if (carryBuf.length < carryLen)
                    carryBuf = new byte[carryLen];
                System.arraycopy(data, off+rem, carryBuf, 0, carryLen);
            } else
                carryLen = 0;
            fill += rem;
            // Nothing is sent until a full 14-frame block is buffered.
            if (fill<inBuf.length-1)
                return false;
        }
        fill = 0;
        // Cleared first because bits are ORed into place below.
        for (int i = 0; i<outBuf.length; i++)outBuf[i] = 0;
        int idx = 0;
        for (int i = 0; i<inBuf.length; i++) {
            // Only the low nibble of each frame's first byte is kept, which leaves 260 bits per
            // frame.
            if (i%33 == 0) {
                unpacked[idx++] = (byte)(inBuf[i]&0x0f);
            } else {
                unpacked[idx++] = (byte)(inBuf[i]>>4&0x0f);
                unpacked[idx++] = (byte)(inBuf[i]&0x0f);
            }
        }
        idx = 0;
        for (int i = 0; i<unpacked.length; i++) {
            bits[idx]	= (byte)((unpacked[i]&0x08) != 0 ? 1 : 0);
            bits[idx+1]	= (byte)((unpacked[i]&0x04) != 0 ? 1 : 0);
            bits[idx+2]	= (byte)((unpacked[i]&0x02) != 0 ? 1 : 0);
            bits[idx+3]	= (byte)((unpacked[i]&0x01) != 0 ? 1 : 0);
            idx += 4;
        }
        int didx = 0;
        idx = 0;
        int shift = 0;
        // repack the parameter bits in reversed order
        while(didx/8 < outBuf.length) {
            // One pass over bitOrder consumes 260 bits, i.e. one frame, so 14 passes fill 455
            // bytes. Each parameter is written from its lowest bit, and output bytes fill from bit
            // 0 upward.
            for (int group = 0; group<bitOrder.length; group++) {
                for (int bit = bitOrder[group]-1; bit>=0; bit--) {
                    outBuf[didx/8] |= bits[idx+bit] << shift;
                    didx++;
                    shift++;
                    if (shift > 7) shift = 0;
                }
                idx += bitOrder[group];
            }
        }
        try {Thread.currentThread();
            Thread.sleep(2);
        } catch (Exception e) { }
        channel.sendPacket(outBuf, 0, outBuf.length, timestamp, seqNr, disc);
        // The carried-over bytes begin the next block.
        if (carryLen > 0) {///left over -> composing new frame
            System.arraycopy(carryBuf, 0, inBuf, 0, carryLen);
            fill = carryLen;
        }
        return true;
    }//.handlePacket()

}//.class GSMHandler
