package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 *  Handler that passes the RTP payload on unaltered (except for RTP header removal).  
 *  
 */
final class AcmHandler extends RTPHandler {

	private DSMediaType mediaType2;
	private RTPChannel channel2;
	private int payloadType;
	/**
	 * prescan and handlePacket read this private flag, not the inherited one.
	 */
	private boolean ready;
	private byte[][] output = new byte[1][];
	
	/**
	 * Constructor.
	 * @param mediaType Media type describing the RTP stream to handle.
	 * @param channel Associated channel.
	 */
	AcmHandler(DSMediaType mediaType, RTPChannel channel){
		this.mediaType2 = mediaType;
		this.channel2 = channel;

		// 8 kHz mono, 8 bit samples
		mediaType2.setSampleRate(8000);
		mediaType2.setNumChannels(1);
		ready = true;
		mediaType2.setFormatType(0);
		mediaType2.setSampleSize(8);
		// The clock rate follows the fixed 8000 set above, whatever the SDP says.
		channel2.setClockRate(mediaType2.getSampleRate());
	}
	
	@Override
	public final boolean prescan(byte[] data, int offs){
		return ready;
	}
	
	@Override
	public final void setSDPCodecInfo(String sdp){
		// Expects the bare payload type number; any other text throws NumberFormatException to the
		// caller.
		payloadType = Integer.parseInt(sdp);
		DSJUtils.logln(4, "ACM, received payload type: "+payloadType);
	}
	
	/**
	 * Basically just passes the data on to the channel.
	 */
	@Override
	public final boolean handlePacket(byte[] data, int packetOffset, int packetLen, int seq, int rtpTime, int marker){
		if(!ready) return false;
		try{
			// Errors are printed, and the packet is still reported as handled.
			channel2.sendPacket(data, packetOffset, packetLen, rtpTime, seq, marker);
		}catch(Exception ex){ ex.printStackTrace(); }
		return true;
	}
	
	/**
	 * Basically just copies the data into sample and passes it on to the next class.
	 */
	@Override
	public final byte[][] handleSample(SampleBuffer sb, int packetOffset){
		// The first packetOffset bytes stay zero, left for the caller's RTP header.
		output[0] = new byte[packetOffset + sb.getSampleLength()];
		System.arraycopy(sb.getSample(), 0, output[0], packetOffset, sb.getSampleLength());
		
		return output;
	}
}
