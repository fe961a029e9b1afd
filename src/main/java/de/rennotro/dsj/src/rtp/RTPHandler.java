/*
 * Chooses a codec-specific RTP handler for a media type and supplies default handler behaviour.
 * forMediaType first searches entries added by setHandlerForType, building the named class
 * reflectively through its (DSMediaType, RTPChannel) constructor. Otherwise it falls back to a
 * fixed switch on major and sub type, which may rewrite the media type's sub type and format type.
 * The base methods hand each packet unchanged to the bound channel and return neutral results
 * elsewhere.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.util.Vector;

public class RTPHandler {
	
	/** the DSMediaType of this instance */
	DSMediaType mediaType;
	
	/** the RTPChannel this instance is bound to */
	RTPChannel channel;
	
	/** a BitstreamParser - might be NULL */
	BitstreamParser parser;
	
	boolean ready;
	
	boolean marker;
	boolean started = false;
	
	/** size of currently handled packet */
	int packetSize;
	
	int seqNr, payloadLength, clockRate;
	
	int frameCount;
	
	byte[] buffer, frameBuffer;

	boolean finished, closed;

	int headerSkip, mode;
	
	/**
	 * Created on the first setHandlerForType call and only ever appended to, so for a repeated
	 * type the earliest registration wins in forMediaType.
	 */
	private static Vector handlerRegistry;
	
	/**
	 * Class objects for the reflective constructor lookup, resolved through classForName on first
	 * use and then reused.
	 */
	private static Class dsMediaTypeClass;
	
	private static Class rtpChannelClass;

	RTPHandler(){}
	
	public RTPHandler(DSMediaType mt, RTPChannel ch){
		mediaType = mt;
		channel = ch;
	}
	
	public static RTPHandler forMediaType(DSMediaType t, RTPChannel ch){
		RTPHandler handler = null;
		int i;
		HandlerEntry h;
		
		/** handlers registered via setHandlerForType take precedence over the built-in ones */
		if(handlerRegistry != null){
			try{
				for(i=0; i<handlerRegistry.size(); i++){
					h = (HandlerEntry)handlerRegistry.get(i);
					// Only major and sub type are compared, and the first matching entry ends the
					// search.
					if(HandlerEntry.getMediaType(h).getMajorType() == t.getMajorType() && 
					   HandlerEntry.getMediaType(h).getSubType() == t.getSubType()){						
						// The class is loaded with the system class loader; any reflection or
						// constructor failure is rethrown below as a DSJException with code
						// E_UNKNOWN.
						handler = (RTPHandler)ClassLoader.getSystemClassLoader().loadClass(HandlerEntry.getClassName(h)).getDeclaredConstructor(new Class[]{dsMediaTypeClass == null ? (dsMediaTypeClass = classForName("de.rennotro.dsj.DSMediaType")) : dsMediaTypeClass, 
																															rtpChannelClass == null ? (rtpChannelClass = classForName("de.rennotro.dsj.src.rtp.RTPChannel")) : rtpChannelClass}).newInstance(new Object[]{t, ch});
						break;
					}
				}				
				if(handler != null) return handler;
			}catch(Exception e){
				throw new DSJException("error loading RTPHandler: " + e.toString(), DSJException.E_UNKNOWN);
			}			
		}
		
		// Only major types 0 and 1 are mapped; any other major or sub type leaves handler null,
		// which is what the caller receives.
		switch(t.getMajorType()){
		case 0:
			switch(t.getSubType()){
			case -2:
				handler = new QT_RTPHandler(t, ch);
				break;
			case 44:
			case 60:
			case 542527565:
				// This changes the caller's DSMediaType: 542527565 becomes 44, and the format type
				// is set to 3 for 60 and to 2 for the others.
				if(t.getSubType() == 542527565) t.setSubType(44);
				t.setFormatType(t.getSubType() != 60 ? 2 : 3);
				handler = new MPV_RTPHandler(t, ch);
				break;
			case 828601953:
			case 875967048:
				handler = new H264RTPHandler(t, ch);
				break;
			case 859189832:
				handler = new H263Handler(t, ch);
				break;
			case 1195724874:
				handler = new JPEG_RTPHandler(t, ch);
				break;
			case 1446269005:
				handler = new Mpeg4VideoHandler(t, ch);
				break;
			}
			break;
		case 1:
			switch(t.getSubType()){
			case -2:
				handler = new QT_RTPHandler(t, ch);
				break;
			case 80:
			case 85:
			case 103:
			case 104:
			case 541151309:
				// Likewise 541151309 becomes 103, and every sub type in this group gets format
				// type 2.
				if(t.getSubType() == 541151309) t.setSubType(103);
				t.setFormatType(2);
				handler = new MpegAudioHandler(t, ch);
				break;
			case 255:
				handler = new AacHandler(t, ch);
				break;
			case 256:
				handler = new Mp4aLatmHandler(t, ch);
				break;				
			case 877221444:
			case 1095582544:
			case 1431126864:
            case 2002873461:
				handler = new ADPCM_RTPHandler(t, ch);
            	break;
			case 1919770995:
				handler = new AMRHandler(t, ch);
				break;
			}
			break;
		}
		return handler;
	}
	
	public static void setHandlerForType(DSMediaType t, String className){
		if(handlerRegistry == null) handlerRegistry = new Vector();
		handlerRegistry.add(new HandlerEntry(t, className));
	}
	
	public String getMIMEType(){
		return "unknown mime time";
	}
	
	public void setSDPCodecInfo(String info){
		
	}
	
	/**
	 * Each two hex digits become one byte, e.g. "0aff" gives 0x0a and 0xff; an odd last digit is
	 * dropped and a non-hex pair throws NumberFormatException.
	 */
	static byte[] hexToBytes(String h){
		byte[] b = new byte[h.length()/2];
		int i;
		for(i=0; i<b.length; i++) b[i] = (byte)Integer.parseInt(h.substring(i<<1,(i<<1)+2), 16);
		return b;
	}
	
	/**
	 * @param p the SDP parameter string
	 * @param name the name of the parameter to query
	 * @return the value of the queried parameter
	 */
	static int parseIntParam(String p, String name){
		int s, e;
		// Matching is case-insensitive and takes the first occurrence anywhere, even inside a
		// longer name. The value ends with ';' or the end of the string. For "mode=aac-hbr;sizelength=13"
		// and "sizeLength" the result is 13. A missing or non-numeric value gives 0.
		p = p.toLowerCase();
		s = p.indexOf(name.toLowerCase());
		if(s < 0) return 0;
		s = p.indexOf("=", s);
		if(s < 0) return 0;
		e = p.indexOf(";", s);
		if(e < 0) e = p.length();
		try{
			return Integer.valueOf(p.substring(s+1, e).trim());
		}catch(Exception x){}
		return 0;
	}
	
	/** Informs handler about stream event - if applicable */
	public void notifyStreamEvent(int event, int param){
		
	}
	
	public void newPacket(int l){
		packetSize = l;
	}
	
	/**
	 * The base version recognises no header and returns offset, meaning the payload starts there.
	 */
	public int checkForHeader(byte[] buffer, int offset){
		return offset;
	}
	
	public boolean prescan(byte[] buffer, int offset){
		return true;
	}
	
	/**
	 * The channel takes the timestamp before the sequence number, the reverse of this method's
	 * order; exceptions from sendPacket are discarded, so this always returns true.
	 */
	public boolean handlePacket(byte[] buffer, int offset, int len, int seqNr, int timeStamp, int clkRate){
		try{
			channel.sendPacket(buffer, offset, len, timeStamp, seqNr, clkRate);
		}catch(Exception e){}
		return true;
	}
	
	/**
	 * Base handlers produce no samples and return null.
	 */
	public byte[][] handleSample(SampleBuffer sb, int packetOffset){
		return null;
	}

	void parseConfig(String config){}

	public void close(){
		closed = true;
	}

	/**
	 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError carrying it as cause, so
	 * the lookup can sit inside an expression.
	 */
	static Class classForName(String s){
		try { return Class.forName(s);
		} catch (ClassNotFoundException ex) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex); }		
	}
	
	/**
	 * Holds a media type by reference together with a handler class name; changing that
	 * DSMediaType later changes what the entry matches.
	 */
	private static final class HandlerEntry{
		private DSMediaType mediaType;
		private String className;
		private HandlerEntry(DSMediaType mediaType, String className){
			this.mediaType = mediaType;
			this.className = className;
		}
		
		static DSMediaType getMediaType(HandlerEntry h){
			return h.mediaType;
		}
		
		static String getClassName(HandlerEntry h){
			return h.className;
		}
	}
}
