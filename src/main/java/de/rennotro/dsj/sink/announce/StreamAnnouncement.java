package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSJUtils;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.Vector;

public class StreamAnnouncement {

	public static final int SDP = 0;
	public static final int SAP = 1;
	public static final int DARWIN_PUSH = 2;
	
	int type;

	String attributes;
	String target;
	
	int[] serverPorts = new int[8];

	
	private Vector parameters;

	private static Vector registry = new Vector();



	StreamAnnouncement() {
		
	}
	
	
	
	public static StreamAnnouncement createForType(int type, String target) throws Exception {
		switch(type) {
			case(SDP): return new SdpAnnouncement(target);
			case(SAP): return new SapAnnouncement(target);
			case(DARWIN_PUSH):return new RtspAnnouncement(target);
			// the following code is to allow reserved but as yet unused ids or custom ids
			default:
				for (int i = 0; i < registry.size(); i++) {
					if (((StreamAnnouncement)registry.get(i)).getType() == type) {
						// The registered instance itself is returned, so every caller asking for
						// this type shares one object, and the target is ignored.
						return (StreamAnnouncement)registry.get(i);
					}
				}
				// Unknown type ids yield null.
				return null;
		}
	}

	
	/**
	 * Returns the type id.
	 * 
	 * @return int type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Returns the target's URL.
	 * 
	 * @return String target
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * Returns the specified server port.
	 * 
	 * @param port int port index
	 * @return int server port
	 */
	public int getServerPort(int port) {
		// Valid indexes are 0 to 7; others throw ArrayIndexOutOfBoundsException.
		return serverPorts[port];
	}
	
	/**
	 * Used for provisioning with a preconfigured socket <b>prior to announcing</b>.
	 *  
	 * @param socket Socket socket
	 */
	public void setSocket(Socket socket) {
	}
	
	/**
	 * Used for setting options relevant to the announcement process.
	 * The keys "title", "author", "copyright", "info" and "comment" are turned into
	 * sdp attributes, all other keys are stored and can be queried with getKeyValue.
	 * @param key String key
	 * @param value String value
	 */
	public void setParameter(String key, String value) {
		// Known keys are trimmed and case-insensitive. A null key or value throws
		// NullPointerException.
		if (key.trim().equalsIgnoreCase("title")) {
			appendAttribute(0, value.trim());
		} else if (key.trim().equalsIgnoreCase("author")) {
			appendAttribute(1, value.trim());
		} else if (key.trim().equalsIgnoreCase("copyright")) {
			appendAttribute(2, value.trim());
		} else if (key.trim().equalsIgnoreCase("info")) {
			appendAttribute(3, value.trim());
		} else if (key.trim().equalsIgnoreCase("comment")) {
			appendAttribute(4, value.trim());
		} else {
			if (parameters == null) parameters = new Vector();
			// Only the text before the first CRLF is kept. The key is stored untrimmed.
			if (value.indexOf("\r\n") != -1) value = value.substring(0, value.indexOf("\r\n"));
			// Duplicate keys are all kept; getKeyValue returns the earliest one.
			parameters.add(new String[]{key, value});
		}
	}
	
	/**
	 * Can be used to query for additional / custom options from within implementations
	 * 
	 * @param key String key
	 * @return String value (null if key missing)
	 */
	public String getKeyValue(String key) {
		int ct = 0;
		if (parameters == null) return null;
		try {
			while (ct < parameters.size()) {
				if (((String[])parameters.get(ct))[0].equalsIgnoreCase(key)) {
					return ((String[])parameters.get(ct))[1];
				}
				ct++;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	private void appendAttribute(int what, String str) {
		// Each call adds a CRLF-terminated line, so repeating a key adds another attribute line.
		if (attributes == null) attributes = new String("");
		switch(what) {
			case(0):attributes = new StringBuffer().append(attributes).append("a=x-qt-text-nam:").append(str).append("\r\n").toString();break;
			case(1):attributes = new StringBuffer().append(attributes).append("a=x-qt-text-aut:").append(str).append("\r\n").toString();break;
			case(2):attributes = new StringBuffer().append(attributes).append("a=x-qt-text-cpy:").append(str).append("\r\n").toString();break;
			case(3):attributes = new StringBuffer().append(attributes).append("a=x-qt-text-inf:").append(str).append("\r\n").toString();break;
			case(4):attributes = new StringBuffer().append(attributes).append("a=x-qt-text-cmt:").append(str).append("\r\n").toString();break;			
		}		
	}

	/**
	 * <b>All implementations shall call this as soon as they no longer need their connection</b>
	 */
	public void close() {
	};
	
	
	/**
	 * Sends the session description.
	 * @param sdp String session description
	 */
	public void createAnnouncement(String sdp) throws Exception {
		
	}
	
	/**
	 * Sends the session description.
	 * @param sdp String session description
	 * @param ports (one int pair for each media)
	 */
	public void createAnnouncement(String sdp, int[] ports) throws Exception {
		
	}


	
	/**
	 * Used for building authorization header.
	 * 
	 * @param method String method
	 * @param username String user name
	 * @param password String password
	 * @param nonce String nonce
	 * @param realm String realm
	 * @param sdpName String sdp path
	 * @param basic boolean basic (true) or digest (false)
	 * @return String authorization header
	 */
	static String buildAuthHeader(String method, String username, String password, String nonce, String realm, String sdpName, boolean basic) {
		if (basic) {
			// Credentials are joined as "username:password" before Base64. The returned header has
			// no trailing CRLF.
			return new StringBuffer("Authorization: Basic ").append(new String(DSJUtils.base64encode(new StringBuffer().append(username).append(":").append(password).toString().getBytes()))).toString();			
		} else {
			try {
				MessageDigest dig = MessageDigest.getInstance("MD5");
				MessageDigest digLow = MessageDigest.getInstance("MD5");
				StringBuffer sb = new StringBuffer();
				String ha1, ha2, response = null;
				String chunk;
				byte[] hash;

				// Digest response without qop: HA1 = MD5(username:realm:password), HA2 =
				// MD5(method:uri), response = MD5(HA1:nonce:HA2). getBytes uses the platform
				// default charset, so non-ASCII credentials hash according to that charset.
				hash = digLow.digest(new String(new StringBuffer().append(username).append(":").append(realm).append(":").append(password).toString()).getBytes());
				for (int i = 0; i < hash.length; i++){
					// Prefixing "0" and keeping the last two characters zero-pads each byte, so
					// 0x0a gives "0a"; the 0xff mask turns a negative byte like -1 into 255,
					// giving "ff".
					chunk = new StringBuffer("0").append(Integer.toHexString(0xff & hash[i])).toString();
					sb.append(chunk.substring(chunk.length() - 2));
				}
				ha1 = sb.toString();
				// The buffer must be emptied before HA2, or HA2 would be appended to HA1's hex.
				sb.setLength(0);

				digLow.reset();
				hash = digLow.digest(new String(new StringBuffer().append(method).append(":").append(sdpName).toString()).getBytes());
				for (int i = 0; i < hash.length; i++){
					chunk = new StringBuffer("0").append(Integer.toHexString(0xff & hash[i])).toString();
					sb.append(chunk.substring(chunk.length() - 2));
				}
				ha2 = sb.toString();

				// HA1, ":nonce:" and HA2 are fed in sequence, giving the same digest as one
				// concatenated string.
				dig.update(ha1.getBytes());
				dig.update(new String(new StringBuffer(":").append(nonce).append(":").toString()).getBytes());
				hash = dig.digest(ha2.getBytes());
				sb.setLength(0);

				for (int i = 0; i < hash.length; i++){
					chunk = new StringBuffer("0").append(Integer.toHexString(0xff & hash[i])).toString();
					sb.append(chunk.substring(chunk.length() - 2));
				}
				response = sb.toString();

				return new StringBuffer("Authorization: Digest username=\"")
				.append(username).append("\", realm=\"")
				.append(realm).append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(sdpName).append("\", response=\"")
				.append(response).append("\"").toString();
			} catch (Exception e) {
				e.printStackTrace();
				// On any digest failure the caller gets an empty string, not an exception.
				return "";
			}
		}
	}
	

}
