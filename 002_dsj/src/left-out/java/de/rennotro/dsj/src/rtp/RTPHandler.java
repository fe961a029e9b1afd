package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

/**
 * Stream specific decoding of RTP payloads and creation of media samples. 
 * The default implementation copies every data packet from a RTP stream into a sample. 
 */
public class RTPHandler{
	DSMediaType mediaType;
	RTPChannel channel;
	BitstreamParser parser;
	boolean formatReady;
	boolean finished, closed = false;
	int packetOffset, counterB, headerSkip;
	int counterD, counterE;
	byte[] pendingData;

	
	/** Constructor. */
	RTPHandler(){
	}

	/**
	 * Constructor. 
	 * 
	 * @param mediaType Media type describing the RTP stream to handle.
	 * @param channel Associated channel.
	 */
	public RTPHandler(DSMediaType mediaType, RTPChannel channel){
		this.mediaType = mediaType;
		this.channel = channel;
	}
	
	/**
	 * Creates a RTPHandler for a media type.
	 * 
	 * @param mt Media type describing the RTP stream.
	 * @param channel Associated channel.
	 * @return Handler for stream according to mt, or null if the type is not supported.
	 * @throws DSJException on error.
	 */
	public static RTPHandler forMediaType(DSMediaType mt, RTPChannel channel) throws DSJException {
		if(handlerRegistry != null){
			try{
				RTPHandler causeHandler = null;
				for(int i = 0; i< handlerRegistry.size(); i++){
					HandlerEntry e = (HandlerEntry)handlerRegistry.get(i);
					if((e.mediaType.getMajorType() == mt.getMajorType()) && (e.mediaType.getSubType() == mt.getSubType())){
						Class handlerClass =  ClassLoader.getSystemClassLoader().loadClass(e.className);
						causeHandler = (RTPHandler)handlerClass.getDeclaredConstructor(new Class[]{DSMediaType.class, RTPChannel.class}).newInstance(new Object[]{mt, channel});
						break;
					}
				}
				if(causeHandler != null) return causeHandler;
			}catch(Exception ex){
				throw new DSJException("error loading RTPHandler: " + ex.toString(), -1);
			}
		}
			
		switch(mt.getMajorType()){
		case 0:
		case 2:
			DSJUtils.logln(5, "RTPHandler, video subtype "+mt.getSubType() + " [" + Long.toHexString(mt.getSubType()) + "]");
			switch(mt.getSubType()){
			case -1926401589:
			case 826496577://'AVC1'
			case 828601953://'avc1'
			case 875967048://'H264'
			case 875967080://'h264'
				return new H264Handler(mt, channel);
			case -2:
				return new RawPayloadHandler(mt, channel);
			case 44:
			case 60:
			case 542527565://'MPV '
				if(mt.getSubType() == 542527565) mt.setSubType(44);
				mt.setFormatType(mt.getSubType() != 60 ? 2 : 3);
				return new MpegVideoHandler(mt, channel);
			case 266:
			case 1145656920://'XVID'
			case 1446269005://'MP4V'
			case 1482049843://'3IVX'
			case 1482049860://'DIVX'
			case 1684633208://'xvid'
			case 1983148141://'mp4v'
			case 2021026099://'3ivx'
			case 2021026148://'divx'
				return new Mpeg4VideoHandler(mt, channel);
			case 541544522://'JPG '
			case 543649898://'jpg '
			case 1195724874://'JPEG'
			case 1734701162://'jpeg'
				return new JpegHandler(mt, channel);
			case 844123465:
				mt.setSubType(60);
				mt.setFormatType(3);
				return new Mpeg2Handler(mt, channel);
			case 859189832://'H263'
			case 859189864://'h263'
				return new H263Handler(mt, channel);
			case 1412583501://'MP2T'
				mt.setMajorType(2);
				mt.setSubType(125);
				mt.setFormatType(3);
				return new TransportStreamHandler(mt, channel);
			default:
				return null;
			}
			
		case 1:
			DSJUtils.logln(4, "audio subtype "+Long.toHexString(mt.getSubType()));
			switch(mt.getSubType()){
			case -2:
				return new RawPayloadHandler(mt, channel);
			case 49:
			case 541938503://'GSM '
			case 544043879://'gsm '
				return new GsmHandler(mt, channel);
			case 80:
			case 85:
			case 102:
			case 103:
			case 104:
			case 540233805://'MP3 '
			case 540242029://'mp3 '
			case 541151309://'MPA '
			case 543256685://'mpa '
			case 860900640:
			case 863005984:
			case 1095781664:
			case 1634757920:
				if(mt.getSubType() == 541151309){
					mt.setSubType(103);
				}
				return new MpegAudioHandler(mt, channel);
			case 255:
			case 16716:
			case 541278529://'AAC '
			case 543383905://'aac '
			case 1128349984:
			case 1667326240:
				return new AacHandler(mt, channel);
			case 256:
			case 1093947469://'MP4A'
			case 1630826605://'mp4a'
				return new Mpeg4AudioHandler(mt, channel);
			case 21068:
			case 542264641://'AMR '
			case 544370017://'amr '
			case 1919770995://'samr'
				return new AmrHandler(mt, channel);
			case 877221444://'DVI4'
			case 879326820://'dvi4'
				return new Dvi4Handler(mt, channel);
			case 909260615://'G726'
				return new G726Handler(mt, channel);
			case 1095582544://'PCMA'
			case 1431126864://'PCMU'
			case 1463897173://'ULAW'
			case 1634558832://'pcma'
			case 1970103152://'pcmu'
			case 2002873461://'ulaw'
				if(channel.getSource() instanceof RTPSource){
					return new Dvi4Handler(mt, channel);
				}
				return new AcmHandler(mt, channel);
			default:
				return null;
			}
		default:
			return null;
		}
	}

	private static Vector handlerRegistry;
	/**
	 * Sets a RTPHandler to use for a media type.
	 * @param mt Media type to handle.
	 * @param handlerClass Handler for type.
	 */
	public static void setHandlerForType(DSMediaType mt, String handlerClass){
		if(handlerRegistry == null) handlerRegistry = new Vector();
		handlerRegistry.add(new HandlerEntry(mt, handlerClass));
	}
	
	/** Returns the mime type of this handler. */
	public String getMIMEType(){
		return "unknown mime time";
	}
	
	/**
	 * Retrieves extra format parameters from the SDP string.
	 * 
	 *  @param sdp SDP string received with the RTP stream.
	 */
	public void setSDPCodecInfo(String sdp){}

	/** Parses codec configuration data, implemented by handlers that need it. */
	void parseConfig(String config){}

	/** Converts a hex string into bytes. */
	static byte[] hexToBytes(String config){
		byte[] b = new byte[config.length()/2];
		for(int i = 0; i < b.length; i++){
			b[i] = (byte)Integer.parseInt(config.substring(i<<1, (i<<1)+2), 16);
		}
		return b;
	}
	
	/**
	 * Helper method for extracting parameters from describing SDP string to value.
	 * @param sdp SDP configuration info from streaming session.
	 * @param param Desired parameter.
	 * @return Value of parameter, 0 if not found or not parsable.
	 */
	static int parseIntParam(String sdp, String param){
		sdp = sdp.toLowerCase();
		String pn = param.toLowerCase();
		int s = sdp.indexOf(pn);
		if(s < 0) return 0;
		s = sdp.indexOf("=", s);
		if(s < 0) return 0;
		int e = sdp.indexOf(";", s);
		if(e < 0) e = sdp.length();
		try{
			return Integer.valueOf(sdp.substring(s+1, e).trim());
		}catch(Exception ex){
			return 0;
		}
	}
	
	/** Notifies the handler of stream events. 
	 * @param what The event.
	 * @param rdn A parameter associated with the event.
	 */
	public void notifyStreamEvent(int what, int rdn){
		
	}
	
	/**
	 *  Stores the payload offset of the next packet.
	 */
	public void newPacket(int packetOffset){
		this.packetOffset = packetOffset;
	}
	
	/** Returns the offset to continue with, the default returns carriedOver unchanged. */
	public int checkForHeader(byte[] data, int carriedOver){
		return carriedOver;
	}
	
	/** Returns whether the handler is ready to handle packets. */
	public boolean prescan(byte[] data, int offs){
		return true;
	}
	
	/** 
	 * Passes the packet payload on to the channel.
	 */
	public boolean handlePacket(byte[] data, int packetOffset, int packetLen, int seq, int rtpTime, int marker){
		try{
			channel.deliver(data, packetOffset, packetLen, rtpTime, seq, marker);
		}catch(Exception ex){ }
		return true;
	}
	
	/**
	 * Optional method used by handlers that manipulate 
	 * (parse) the payload instead of storing it in a media sample.
	 * @param sb The media sample to handle.
	 * @param packetOffset offset, where RTP header ends and payload starts.
	 * @return Always returns null here. 
	 */
	public byte[][] handleSample(SampleBuffer sb, int packetOffset){
		return null;
	}
	
	/** 
	 * Sets the finished flag.
	 */
	final void finish(){
		finished = true;
	}
}
