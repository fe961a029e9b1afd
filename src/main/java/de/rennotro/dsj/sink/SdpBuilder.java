/*
 * Builds the SDP text for an RTP sink: one session header, then one media section per track. Each
 * builder method clears one shared StringBuffer first, so the string it returns holds only its own
 * section. The constructor splits the address/port strings into parallel arrays. It also decides
 * whether one session-level connection line can serve every stream. buildSessionHeader stores the
 * sync mode that the media sections read, so it should be called first; each buildMediaDescription
 * call then advances the track counter used for trackID attributes.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.sink.announce.StreamAnnouncement;

import java.net.InetAddress;

/**
 * Internal class for building SDP description substrings.
 *
 */
final class SdpBuilder {
	private StringBuffer sdp = new StringBuffer();
	private String[] adr;
	private int[] port;
	private String ttl = "15";
	private int trackCount = 0;
	private int syncModus = 0;
	private String sessionId;
	private int streams;
	private boolean isMc;
	private boolean commonAdr;
	private StreamAnnouncement sa;
	
	SdpBuilder(String[] adrPort, String sessionId, int streams, StreamAnnouncement sa) {
		this.adr = new String[adrPort.length];
		this.port = new int[adrPort.length];
		for(int i = 0; i < adrPort.length; i++) {
			this.adr[i] = DSJUtils.parseURL(adrPort[i], 1, "235.0.0.1");
			// syncModus is still 0 here, so the default port is always 6972 + 2*i, for example
			// 6974 for the second entry.
			String prt = DSJUtils.parseURL(adrPort[i], 2, syncModus == 2 ? "0" : String.valueOf(6972 + (i << 1)));
			this.port[i] = Integer.parseInt(prt);
		}
		isMc = DSJUtils.isMulticast(adr[0]);
		commonAdr = adr.length < streams || adr.length <= 1 || checkAdress(this.adr[adr.length - 1]);
		this.sessionId = sessionId;
		this.streams = streams;
		this.sa = sa;
	}
	
	/**
	 * Has a side effect: when the address contains "null", it overwrites the last array slot with
	 * the first address before returning true.
	 */
	private boolean checkAdress(String address) {
		if(address.indexOf("null") != -1) {
			this.adr[adr.length - 1] = this.adr[0]; // fall back to the first address
			return true;
		}
		return false;
	}

	/**
	 * Type 0 is the first port. Type 1 uses a second configured port if there is one; otherwise it
	 * is the first port plus 2 when there is more than one stream. For example, port 6972 with
	 * streams=2 gives 6974, while a first port of 0 stays 0. Any other type gives 0.
	 */
	private int getPort(int type) {
		if(port == null) return 6972 + (type << 1);
		switch(type) {
			case 0:
				return port[0];
			case 1:
				if(port.length > 1) return port[1];
				int p = getPort(0);
				if(p == 0) return 0;
				return p + (streams > 1 ? 2 : 0);
		}
		return 0;
	}


	final String buildSessionHeader(int duration, int syncModus) {
		sdp.setLength(0);
		sdp.append("v=0\r\n");
		this.syncModus = syncModus;
		if(syncModus == 1) {
			// In sync mode 1 the session id serves as both the origin session id and its version,
			// and the local host name is added; if the host lookup throws, a loopback-style
			// address is written instead.
			sdp.append("o=- " + sessionId + " " + sessionId + " ");
			try{sdp.append("IN IP4 " + InetAddress.getLocalHost().getHostName() + "\r\n");
			} catch(Exception e) { sdp.append("IN IP4 127.0.0.0\r\n"); }
		} else {
			sdp.append("o=- 0 " + sessionId + " ");
			sdp.append("IN IP4 127.0.0.0\r\n");
		}
		if(sa != null && sa.getKeyValue("s=") != null) sdp.append("s=" + sa.getKeyValue("s=") + "\r\n");
		else sdp.append("s=dsj_RTPSink (" + "dsj " + DSEnvironment.getJarVersion() + ")\r\n");
		// Emits the session-level connection line only when media sections will not carry their
		// own, and appends the TTL only for multicast.
		if(commonAdr || syncModus > 1) sdp.append("c=IN IP4 " + (adr[0]) + (DSJUtils.isMulticast(adr[0]) ? "/" + ttl : "") +"\r\n");
		sdp.append("t=0 0\r\n");
		// duration is in milliseconds and npt is in seconds: 12500 gives "npt=0-12.5", while zero
		// or a negative value gives an open range from now.
		if(duration <= 0) sdp.append("a=range:npt=now-\r\n");
		else sdp.append("a=range:npt=0-" + String.valueOf(duration / 1000.0f) + "\r\n"); 
		if(syncModus == 1) sdp.append("a=type:broadcast\r\n");
		
		return sdp.toString();
	}
	
	/**
	 * Major type 0 builds a video section and 1 an audio section; other major types produce an
	 * empty string. Any exception is printed and the partly built text is returned.
	 */
	final String buildMediaDescription(DSMediaType mType, byte[] codecPrivate, String sprop, int codec, int pt) {
		sdp.setLength(0);
		try {
		switch(mType.getMajorType()) {
			case 0:
				sdp.append("m=video " + port[0] + " RTP/AVP " + pt + "\r\n");
				if(!commonAdr) {
					if(isMc) {
						sdp.append("c=IN IP4 " + adr[0] + "/" + ttl + "\r\n");
					} else {
						sdp.append("c=IN IP4 " + adr[0] + "\r\n");
					}
				}
				if(mType.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || mType.getSubType() == DSJUtils.subTypeFromFCC("mp4v") || mType.getSubType() == DSJUtils.subTypeFromFCC("XVID") || mType.getSubType() == DSJUtils.subTypeFromFCC("xvid") || mType.getSubType() == 266 || mType.getSubType() == DSJUtils.subTypeFromFCC("DIVX") || mType.getSubType() == DSJUtils.subTypeFromFCC("divx") || mType.getSubType() == DSJUtils.subTypeFromFCC("3IVX") || mType.getSubType() == DSJUtils.subTypeFromFCC("3ivx")) {
					sdp.append("a=rtpmap:" + pt + " MP4V-ES/90000\r\n");
					sdp.append("a=fmtp:" + pt + " profile-level-id=1;");
					// The sprop text is preferred. The hex of codecPrivate is used only when sprop
					// is null and codecPrivate is present.
					if(sprop != null || codecPrivate == null) sdp.append("config=" + sprop + "\r\n");
					else sdp.append("config=" + DSJUtils.byteArrayToHexString(codecPrivate) + "\r\n");
				} else if(mType.getSubType() == -1926401589 || mType.getSubType() == -1926401589 || mType.getSubType() == 875967048 || mType.getSubType() == 875967080 || mType.getSubType() == 828601953 || mType.getSubType() == 826496577) {
					// For the listed subtypes, H.264 is advertised with packetization mode 1.
					sdp.append("a=rtpmap:" + pt + " H264/90000\r\n");
					if(sprop != null || codecPrivate == null ) {
						sdp.append("a=fmtp:" + pt + " packetization-mode=1;profile-level-id=");
						sdp.append(DSJUtils.byteArrayToHexString(codecPrivate));
						sdp.append(";sprop-parameter-sets=");
						sdp.append(sprop + "\r\n");
					} else {
						// profile-level-id is taken from bytes 1..3 of the codec private data
						byte[] p = new byte[3];
						// codecPrivate needs at least 4 bytes here; a shorter array throws, and
						// the outer catch ends the section early.
						System.arraycopy(codecPrivate, 1, p, 0, 3);
						sdp.append("a=fmtp:" + pt + " packetization-mode=1;profile-level-id=" + DSJUtils.byteArrayToHexString(p) + ";sprop-parameter-sets=");
						sdp.append(DSJUtils.byteArrayToHexString(codecPrivate) + "\r\n");
					}
				}
				sdp.append("a=cliprect:0,0," + String.valueOf(mType.getHeight()) + "," + String.valueOf(mType.getWidth()) + "\r\n");
				sdp.append("a=framesize:" + pt + " " + String.valueOf(mType.getWidth()) + "-" + String.valueOf(mType.getHeight()) + "\r\n");
				try {
					if(sa != null && sa.getKeyValue("a=framerate") != null) {
						String fr = sa.getKeyValue("a=framerate");
						// Keeps one decimal digit: "29.97" becomes "29.9", while "25.0" has only
						// one digit after the point and is left unchanged.
						if(fr.indexOf(".") != -1 && fr.indexOf(".") < fr.length() - 2) fr = fr.substring(0, fr.indexOf(".") + 2);
						sdp.append("a=framerate:" + fr + "\r\n");
					}
				} catch(Exception e) {}
				
				// trackCount is incremented only at the end of the method, so the first media
				// section gets trackID=1.
				if(syncModus > 1) sdp.append("a=control:trackID=" + (trackCount + 1) + "\r\n");
				break;
				
			case 1:
				if(mType.getSubType() == 255 || mType.getSubType() == 256) {
					if(syncModus <= 1) {
						// With a shared address the audio port is always the first port plus 2,
						// ignoring any second configured port.
						if(commonAdr) sdp.append("m=audio " + (port[0] + 2) + " RTP/AVP " + pt + "\r\n");
						else {
							sdp.append("m=audio " + getPort(1) + " RTP/AVP " + pt + "\r\n");
							if(isMc) sdp.append("c=IN IP4 " + adr[1] + "/" + ttl + "\r\n");
							else sdp.append("c=IN IP4 " + adr[1] + "\r\n");
						}
					} else {
						sdp.append("m=audio " + getPort(1) + " RTP/AVP " + pt + "\r\n");
						if(!commonAdr) sdp.append("c=IN IP4 " + adr[1] + (isMc ? "/" + ttl : "") + "\r\n");
					}
					
					// Bit 512 of codec selects LATM framing; without it mpeg4-generic is used,
					// whose config is the first two bytes of codecPrivate.
					if((codec & 512) == 0) {
						sdp.append("a=rtpmap:" + pt + " mpeg4-generic/" + mType.getSampleRate() + "/" + mType.getNumChannels() + "\r\n");
						sdp.append("a=fmtp:" + pt + " profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;");
						sdp.append("config=" + DSJUtils.hex(codecPrivate[0]) + DSJUtils.hex(codecPrivate[1]) + "\r\n");
					} else {
						sdp.append("a=rtpmap:" + pt + " MP4A-LATM/" + mType.getSampleRate() + "/" + mType.getNumChannels() + "\r\n");
						sdp.append("a=fmtp:" + pt + " profile-level-id=1;object=0;cpresent=0;config=");
						sdp.append(DSJUtils.byteArrayToHexString(codecPrivate) + "\r\n");
					}
				} else if(mType.getSubType() == 85) {
					// Uses the fixed static payload type 14 and ignores pt.
					sdp.append("m=audio " + getPort(1) + " RTP/AVP 14\r\n");
					if(!commonAdr) {
						if(isMc) sdp.append("c=IN IP4 " + adr[adr.length - 1] + "/" + ttl + "\r\n");
						else sdp.append("c=IN IP4 " + adr[adr.length - 1] + "\r\n");
					}
				} else if(mType.getSubType() == 1431126864 || mType.getSubType() == 1970103152
								|| mType.getSubType() == 2002873461 || mType.getSubType() == 1463897173
								|| mType.getSubType() == 1634558832 || mType.getSubType() == 1095582544) {
					int fcc;
					// Static payload type 0 is used for the first three listed subtypes and 8 for
					// the other three.
					sdp.append("m=audio " + (getPort(1)) + " RTP/AVP " + (((fcc = mType.getSubType()) == 1431126864 || fcc == 1970103152 || fcc == 2002873461) ? "0" : (fcc == 1463897173 || fcc == 1634558832 || fcc == 1095582544) ? "8" : "-1") + "\r\n");
					if(!commonAdr) {
						if(isMc) sdp.append("c=IN IP4 " +  adr[adr.length - 1] + "/" + ttl + "\r\n");
						else sdp.append("c=IN IP4 " +  adr[adr.length - 1] + "\r\n");
					}
				} else if(mType.getSubType() == 1919770995) {
					sdp.append("m=audio " + getPort(1) + " RTP/AVP " + pt + "\r\n");
					if(!commonAdr) {
						if(isMc) sdp.append("c=IN IP4 " + adr[adr.length - 1] + "/" + ttl + "\r\n");
						else sdp.append("c=IN IP4 " + adr[adr.length - 1] + "\r\n");
					}
					sdp.append("a=3GPP-Adaptation-Support:1\r\n");
					sdp.append("a=rtpmap:" + pt + " AMR/" + mType.getSampleRate() + "/" + mType.getNumChannels() + "\r\n");
					sdp.append("a=fmtp:" + pt + " octet-align=1\r\n"); 
				}
				if(syncModus > 1) sdp.append("a=control:trackID=" + (trackCount + 1) + "\r\n");
				break;
		}
		} catch(Exception e) {e.printStackTrace();}
		// Runs even after an exception or an unmatched major type, so track numbering advances
		// once per call.
		trackCount++;
		return sdp.toString();
	}
}
