/*
 * Builds SDP text in pieces for an RTP stream. The constructor splits each address string into a
 * host and a port, and decides whether all streams share one host. buildSessionHeader writes the
 * session-level lines and records sessionMode. buildMediaDescription is then called once per
 * stream and writes an m= block whose codec lines depend on the media major and sub type. The
 * caller joins the returned strings. The header should be built first, because media blocks read
 * sessionMode and number their tracks from a counter that rises with each call.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.sink.file.StreamAnnouncement;

import java.net.InetAddress;

/**
 * Builds SDP (Session Description Protocol) blocks describing
 * a streaming session and its RTP media streams.
 */


final class SdpBuilder {
	private String[] addresses;
	private int[] ports;	
	private String sessionId;
	/**
	 * Appended as "/15" to connection lines whose address is multicast.
	 */
	private String ttl = "15";
	private int trackCounter;
	/**
	 * Set by buildSessionHeader; it is still 0 while the constructor runs.
	 */
	private int sessionMode;
	/**
	 * Reused by both builders and cleared at the start of each call, so every returned string
	 * holds only that call's lines.
	 */
	private StringBuffer sdpBuffer = new StringBuffer();
	/**
	 * multicast is decided from the first address only, and singleHost controls whether per-media
	 * c= lines are written.
	 */
	private boolean multicast, singleHost;
	/**
	 * Holds streamCount, which getPort uses to decide whether a second stream gets its own port.
	 */
	private int addressCount;
	private StreamAnnouncement announcement;
	
	
	/**
	 * Instantiates new SDP builder session for a pending stream.
	 * @param addressStrings RTP streaming addresses, parsed for host and port.
	 * @param sessionId used as common identifier.
	 * @param streamCount number of streams (may disagree with number of addresses if all streams share a single address).
	 * @param announcement optional StreamAnnouncement.
	 */
	SdpBuilder(String[] addressStrings, String sessionId, int streamCount, StreamAnnouncement announcement) {
		addresses = new String[addressStrings.length];
		ports = new int[addressStrings.length];
		String sp;
		for (int i=0; i<addressStrings.length; i++) {
			addresses[i] = DSJUtils.parseURL(addressStrings[i], 1, "235.0.0.1");
			// sessionMode is 0 here, so the port fallback passed in is always 6972+(i<<1), for
			// example "6974" for i=1.
			sp = DSJUtils.parseURL(addressStrings[i], 2, (sessionMode == 2)?"0": (""+(6972+(i<<1))));
			ports[i] = Integer.parseInt(sp);
		}
		multicast = DSJUtils.isMulticast(addresses[0]);
		// True when there are fewer addresses than streams or at most one address, for example one
		// address and two streams.
		singleHost = (addresses.length < streamCount || addresses.length <= 1) ? true : false;
		// a "null" last address falls back to the first one
		if (!singleHost && addresses[addresses.length-1].indexOf("null")!=-1) {
			addresses[addresses.length-1] = addresses[0];
			singleHost = true;
		}
		this.sessionId = sessionId;
		// addressCount is the stream count, not the number of parsed addresses.
		addressCount = streamCount;
		this.announcement = announcement;
	}
	
    /**
     * Returns the RTP port for stream 0 or 1; any other index yields 0.
     */
    private int getPort(int stream) {
    	if (ports == null) return 6972+(stream<<1);
    	switch(stream) {
    	case 0: 
    		return ports[0];
    	case 1:
    		// A second parsed port is used directly. Otherwise the first port is reused, plus 2
    		// when there is more than one stream. For example, ports {5000} with two streams gives
    		// 5002.
    		if (ports.length > 1) return ports[1];
    		int port;
    		// A zero first port gives zero for stream 1 as well.
    		if ((port = getPort(0)) == 0) return 0;
    		return port+((addressCount>1)?2:0);
    	}
    	return 0;
    }

	/**
	 * Builds the session level description.
	 * @param dur playback duration in milliseconds. 0 or less indicates an open-ended range.
	 * @param sessionMode 1 adds the origin host and broadcast type, > 1 adds the connection line and track controls.
	 */
	final String buildSessionHeader(int dur, int sessionMode) {
		sdpBuffer.setLength(0);
		sdpBuffer.append("v=0\r\n");
		// Stored for later buildMediaDescription calls, which add trackID controls and choose
		// connection lines based on it.
		this.sessionMode = sessionMode;
		if (sessionMode==1) {
			sdpBuffer.append("o=- "+sessionId+" "+sessionId+" ");
			try {
				// getLocalHost can throw, and the catch then writes a fixed fallback host.
				sdpBuffer.append("IN IP4 "+InetAddress.getLocalHost().getHostName()+"\r\n");
			} catch (Exception e) {
				sdpBuffer.append("IN IP4 127.0.0.0\r\n");
			}
		} else {
			sdpBuffer.append("o=- 0 "+sessionId+" ");
			sdpBuffer.append("IN IP4 127.0.0.0\r\n");			
		}
		// A session name from the announcement replaces the default name built from the jar
		// version.
		if (announcement == null || announcement.getKeyValue("s=") == null)
			sdpBuffer.append("s=dsj_RTPSink (dsj "+DSEnvironment.getJarVersion()+")\r\n");
		else
			sdpBuffer.append("s="+announcement.getKeyValue("s=")+"\r\n");
		// With a shared host, or when sessionMode is above 1, one session-level c= line covers all
		// media, so media blocks skip theirs.
		if (singleHost || sessionMode>1) sdpBuffer.append("c=IN IP4 "+addresses[0]+(DSJUtils.isMulticast(addresses[0])?"/"+ttl:"")+"\r\n");
		sdpBuffer.append("t=0 0\r\n");
		// The duration becomes seconds as a float: 2500 ms gives "npt=0-2.5".
		if (dur> 0) sdpBuffer.append("a=range:npt=0-"+(String.valueOf((float)dur/1000))+"\r\n");
		else sdpBuffer.append("a=range:npt=now-\r\n");
		if (sessionMode==1) sdpBuffer.append("a=type:broadcast\r\n");
		return sdpBuffer.toString();	
	}
	
	/**
	 * Builds a media description of the stream described by the given media type.
	 */
	final String buildMediaDescription(DSMediaType mt, byte[] ext, String hex, int resilience, int payloadType) {        
        // Clearing the shared buffer first keeps the session header out of this block.
        sdpBuffer.setLength(0);
		try {
			switch(mt.getMajorType()) {
			case 0: // video
				// Video always uses the first parsed port.
				sdpBuffer.append("m=video "+ports[0]+" RTP/AVP "+payloadType+"\r\n");
		        if (!singleHost) sdpBuffer.append(multicast
		        		?"c=IN IP4 "+addresses[0]+"/"+ttl+"\r\n"
    	                : "c=IN IP4 "+addresses[0]+"\r\n");
				if (mt.getSubType()==-1926401589 || mt.getSubType()==-1926401589 ||
						mt.getSubType()==875967048 || mt.getSubType()==875967080 ||
						mt.getSubType()==828601953 || mt.getSubType()==826496577){
					sdpBuffer.append("a=rtpmap:"+payloadType+" H264/90000\r\n");
		            // With no hex string, profile-level-id comes from bytes 1 to 3 of ext and the
		            // whole of ext goes into sprop-parameter-sets. ext therefore needs at least 4
		            // bytes, or arraycopy throws and the outer catch returns a partial block.
		            if (hex == null && ext != null) {                                                    			
		            	byte[] b = new byte[3];
		       	        System.arraycopy(ext,1,b,0,3);
		       	        sdpBuffer.append("a=fmtp:"+payloadType+" packetization-mode=1;profile-level-id="+DSJUtils.byteArrayToHexString(b)+";sprop-parameter-sets=");                                                                          
		       	        sdpBuffer.append(DSJUtils.byteArrayToHexString(ext)+"\r\n");
		            } else {
	            	    // With a hex string given, ext supplies profile-level-id and hex supplies
	            	    // the parameter sets.
	            	    sdpBuffer.append("a=fmtp:"+payloadType+" packetization-mode=1;profile-level-id=");
	            	    sdpBuffer.append(DSJUtils.byteArrayToHexString(ext));
            		    sdpBuffer.append(";sprop-parameter-sets=");
            		    sdpBuffer.append(hex+"\r\n");
		            }			  	          			            															
				} else if (mt.getSubType()==DSJUtils.subTypeFromFCC("MP4V") || mt.getSubType()==DSJUtils.subTypeFromFCC("mp4v") ||
						   mt.getSubType()==DSJUtils.subTypeFromFCC("XVID") || mt.getSubType()==DSJUtils.subTypeFromFCC("xvid") || 
						   mt.getSubType()==266 || mt.getSubType()==DSJUtils.subTypeFromFCC("DIVX") ||
						   mt.getSubType()==DSJUtils.subTypeFromFCC("divx")|| mt.getSubType()==DSJUtils.subTypeFromFCC("3IVX") ||
						   mt.getSubType()==DSJUtils.subTypeFromFCC("3ivx")) {                            
					sdpBuffer.append("a=rtpmap:"+payloadType+" MP4V-ES/90000\r\n");
					sdpBuffer.append("a=fmtp:"+payloadType+" profile-level-id=1;");
                	// config comes from ext only when no hex string is passed.
                	if (hex == null && ext != null) sdpBuffer.append("config="+DSJUtils.byteArrayToHexString(ext)+"\r\n");
                	else sdpBuffer.append("config="+hex+"\r\n");
				}
	            // cliprect lists height before width, while framesize lists width before height.
	            sdpBuffer.append("a=cliprect:0,0,"+String.valueOf(mt.getHeight())+","+String.valueOf(mt.getWidth())+"\r\n");
	            sdpBuffer.append("a=framesize:"+payloadType+" "+String.valueOf(mt.getWidth())+"-"+String.valueOf(mt.getHeight())+"\r\n");
	            try {
	            	if (announcement != null && announcement.getKeyValue("a=framerate") != null) {
	            		String s = announcement.getKeyValue("a=framerate");
	            		// Keeps one digit after the dot: "29.97" becomes "29.9", while "25.0"
	            		// stays as it is because the dot is not more than two places from the end.
	            		if (s.indexOf(".")!= -1 && s.indexOf(".")<s.length()-2) s = s.substring(0,s.indexOf(".")+2);		            			
	            		sdpBuffer.append("a=framerate:"+s+"\r\n");
	            	}
	            } catch (Exception e) {}
	            // trackCounter starts at 0, so the first media block gets trackID=1.
	            if (sessionMode>1) sdpBuffer.append("a=control:trackID="+(trackCounter+1)+"\r\n");
				break;
			case 1: // audio
				if (mt.getSubType()==85) {
					// The payload type is fixed at 14 here, whatever payloadType is passed in.
					sdpBuffer.append("m=audio "+getPort(1)+" RTP/AVP 14\r\n");
		            if (!singleHost) sdpBuffer.append(multicast
	    	        		?"c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n"
		                    : "c=IN IP4 "+addresses[addresses.length-1]+"\r\n");					 							     
				} else if (mt.getSubType() == 1919770995) {
					 sdpBuffer.append("m=audio "+getPort(1)+" RTP/AVP "+payloadType+"\r\n");
			         if (!singleHost) sdpBuffer.append(multicast
			                    ?"c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n"
				                : "c=IN IP4 "+addresses[addresses.length-1]+"\r\n");					 															
					 sdpBuffer.append("a=3GPP-Adaptation-Support:1\r\n");
				     sdpBuffer.append("a=rtpmap:"+payloadType+" AMR/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
				     sdpBuffer.append("a=fmtp:"+payloadType+" octet-align=1\r\n");
				} else if (mt.getSubType() == 255 || mt.getSubType() == 256) {                            
					// With sessionMode above 1, or separate hosts, the port comes from getPort(1).
					// In single-host mode with sessionMode at most 1, it is the first port plus 2.
					if (sessionMode>1) {
						sdpBuffer.append("m=audio "+getPort(1)+" RTP/AVP "+payloadType+"\r\n");
						if (!singleHost) sdpBuffer.append("c=IN IP4 "+addresses[1]+(multicast?"/"+ttl:"")+"\r\n");
					} else if (!singleHost) {                            		
						sdpBuffer.append("m=audio "+getPort(1)+" RTP/AVP "+payloadType+"\r\n");
						sdpBuffer.append(multicast
							    ?"c=IN IP4 "+addresses[1]+"/"+ttl+"\r\n"
						        : "c=IN IP4 "+addresses[1]+"\r\n");                            	
					} else {
	                	sdpBuffer.append("m=audio "+(ports[0]+2)+" RTP/AVP "+payloadType+"\r\n");
					}
	                // Bit 0x200 of resilience selects MP4A-LATM. Otherwise mpeg4-generic is used,
	                // with config taken from the first two bytes of ext, so ext must hold at least
	                // two bytes.
	                if ((resilience & 0x200) == 0){
	                	sdpBuffer.append("a=rtpmap:"+payloadType+" mpeg4-generic/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
                	    sdpBuffer.append("a=fmtp:"+payloadType+" profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;");
	                    sdpBuffer.append("config="+DSJUtils.hex(ext[0])+DSJUtils.hex(ext[1])+"\r\n");                                		
	                } else {                               		
	                	sdpBuffer.append("a=rtpmap:"+payloadType+" MP4A-LATM/"+mt.getSampleRate()+"/"+mt.getNumChannels()+"\r\n");
                	    sdpBuffer.append("a=fmtp:"+payloadType+" profile-level-id=1;object=0;cpresent=0;config=");
                	    sdpBuffer.append(DSJUtils.byteArrayToHexString(ext)+"\r\n");
	                }		                          			            											
				} else if (mt.getSubType() == 1431126864 || mt.getSubType() == 1970103152 ||
						   mt.getSubType() == 2002873461 || mt.getSubType() == 1463897173 ||
						   mt.getSubType() == 1634558832 || mt.getSubType() == 1095582544) {
					// The payload type is 0 for the first three subtypes and 8 for the other
					// three. The outer condition admits only these six, so -1 is not reached.
					sdpBuffer.append("m=audio "+getPort(1)+" RTP/AVP "+(mt.getSubType()==1431126864||
							mt.getSubType()==1970103152||mt.getSubType()==2002873461?0:(mt.getSubType()==1463897173||
							mt.getSubType()==1634558832||mt.getSubType()==1095582544?8:-1))+"\r\n");
			        if (!singleHost) sdpBuffer.append(multicast
	    	        		?"c=IN IP4 "+addresses[addresses.length-1]+"/"+ttl+"\r\n"
		                    : "c=IN IP4 "+addresses[addresses.length-1]+"\r\n");					 							     
				}
				if (sessionMode>1) sdpBuffer.append("a=control:trackID="+(trackCounter+1)+"\r\n");
				break;
			}		
		} catch (Exception e) {e.printStackTrace();}
		// Counts every call, including failed or unmatched types, so trackIDs follow call order.
		trackCounter++;
		return sdpBuffer.toString();
	}
	
}
