package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Small simple MDNS browser. Limited to _http._tcp. on 224.0.0.251. Start browsing by calling sendQuery(); 
 * services found in the responses are passed to the listener.
 */
class MdnsBrowser {
	
	MulticastSocket socket;
	DatagramPacket receivePacket;
	private DatagramPacket sendPacket;
	boolean parseMode;
	boolean stopped;
	ServiceListener listener;
	
	MdnsBrowser(ServiceListener listener) {
		try {
			this.listener = listener;
			// dsj.mdns.group "host:port" points the query elsewhere, e.g. at a responder on this machine
			String[] g = System.getProperty("dsj.mdns.group", "224.0.0.251:5353").split(":");
			InetAddress group = InetAddress.getByName(g[0]); 
			socket = group.isMulticastAddress() ? new MulticastSocket(5353) : new MulticastSocket();
			if(group.isMulticastAddress()) socket.joinGroup(group);
			// The timeout lets a blocked receive return, so after stop() the receive task ends
			// within 5 seconds.
			socket.setSoTimeout(5000);
			receivePacket = new DatagramPacket(new byte[9000], 9000);
			sendPacket = new DatagramPacket(new byte[512], 512, group, Integer.parseInt(g[1]));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	void sendQuery() {
		stopped = false;
		DSEnvironment.schedule(new ReceiveTask(this), 0, -1);
		
		String subType = "_http";
		String serviceProto = "_tcp";
		String domain = "local";
		
		try {
			byte[] query = buildQuery(subType, serviceProto, domain);
			sendPacket.setData(query, 0, query.length);
			socket.send(sendPacket);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	void stop() {
		stopped = true;
	}
	
	/**
	 * Stop receiving and close the socket.
	 */
	void close() {
		stop();
		try {
			socket.close();
		} catch(Exception ex) {}
	}
	
	/**
	 * Build a mDNS query for given service type and -protocol in given domain.
	 * @param serviceName service type, e.g. "_http"
	 * @param serviceProto service protocol, eg. "_tcp"
	 * @param domain domain to issue query for.
	 * @return raw byte data ready for sending in udp datagram
	 */
	private static byte[] buildQuery(String serviceName, String serviceProto, String domain) {
		// The 12-byte header, one length byte per label, the closing zero byte, type and class
		// give 20 bytes plus the label lengths, e.g. 34 for _http._tcp.local.
		byte[]r = new byte[18 + serviceName.length() + serviceProto.length() + domain.length() + 2];
		DSJUtils.writeShort((short)1,  r, 4);
		
		// Each label length is written as one byte taken from String.length(), so labels must be
		// under 256 characters that encode to one byte each.
		r[12] = (byte)serviceName.length();
		System.arraycopy(serviceName.getBytes(), 0, r, 13, serviceName.length());
		int pos = 13+serviceName.length();
		r[pos++] = (byte)serviceProto.length();
		System.arraycopy(serviceProto.getBytes(), 0, r, pos, serviceProto.length());
		pos += serviceProto.length();
		r[pos++] = (byte)domain.length();
		System.arraycopy(domain.getBytes(), 0, r, pos, domain.length());
		pos += domain.length();
		// Skips the zero byte ending the name and the high byte of the type; type 12 (PTR) goes in
		// the low byte, and class 1 (IN) follows it.
		pos+=2;
		r[pos++] = (byte)12;
		DSJUtils.writeShort((short)1,  r, pos);
		return r;
	}
	
	/**
	 * Type 1 picks on bits 4-7 of flags, any other type on bits 0-3; e.g. type 1 with flags 0x2F
	 * gives 0x55. Unmatched values return -1.
	 */
	static int getSubType(int type, int flags) {
		int subType = -1;
		if (type == 1) { // audio
			switch((flags & 0xf0) >> 4) {
			case 0:
				subType = 100;
				break;
			case 1:
				subType = 101;
				break;
			case 2:
			case 14:
				subType = 0x55;
				break;
			case 5:
			case 6:
				subType = 0x4c4c454e;
				break;
			case 10:
				subType = 0xff;
				break;
			} 
		} else { // video
			switch(flags & 0x0f) {
			case 2:
				subType = DSJUtils.subTypeFromFCC("FLV1");
				break;
			case 3:
				subType = DSJUtils.subTypeFromFCC("FPS1");
				break;
			case 4:
				subType = DSJUtils.subTypeFromFCC("FLV4");
				break;
			case 5:
				subType = DSJUtils.subTypeFromFCC("VP62");
				break;
			case 7:
				subType = DSJUtils.subTypeFromFCC("AVC1");
				break;
			}
		}
		return subType;
	}

}
