/*
 * Announces an SDP session over SAP multicast. createAnnouncement sends the packet once, then a
 * timer task repeats it every 5000 ms; close cancels the timer, sends a deletion and closes the
 * socket.
 */
package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.TimerTask;

/**
 * Announces the session description by SAP packets to the target group (every 5 seconds),
 * and deletes it on close.
 */
final class SapAnnouncement extends StreamAnnouncement {
	private InetAddress group;
	private int port;
	private MulticastSocket socket;
	private byte[] sdpBytes;
	private TimerTask repeat;

	SapAnnouncement(String target) throws Exception {
		this.target = target;
		this.type = StreamAnnouncement.SAP;
		// Group and port come from fields 1 and 2 of the target, with the given defaults when
		// those are absent.
		group = InetAddress.getByName(DSJUtils.parseURL(target, 1, "224.2.127.254"));
		port = Integer.parseInt(DSJUtils.parseURL(target, 2, "9875"));
		socket = new MulticastSocket();
	}

	public void createAnnouncement(String sdp) throws Exception {
		// Extra attributes go in front of the first media line.
		if (attributes != null) sdp = sdp.replaceFirst("m=", attributes+"m=");
		sdpBytes = sdp.getBytes();
		send(0x20);
		repeat = new TimerTask() {
			public void run() {
				// Failures are ignored so the repeating task keeps running.
				try { send(0x20); } catch (Exception e) {}
			}
		};
		DSEnvironment.schedule(repeat, 5000, 5000);
	}

	public void createAnnouncement(String sdp, int[] ports) throws Exception {
		createAnnouncement(sdp);
	}

	// SAP header (RFC 2974): flags, no authentication, message id hash, IPv4 origin, payload type
	private void send(int flags) throws Exception {
		byte[] type = "application/sdp\0".getBytes();
		byte[] pkt = new byte[8 + type.length + sdpBytes.length];
		// The message id is the low 16 bits of the SDP text's hash, the same for every repeat and
		// for the deletion; byte 1, the authentication length, stays 0.
		int hash = new String(sdpBytes).hashCode();
		pkt[0] = (byte)flags;
		pkt[2] = (byte)(hash >> 8);
		pkt[3] = (byte)hash;
		// Only the first four bytes of the local address are copied.
		System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, pkt, 4, 4);
		System.arraycopy(type, 0, pkt, 8, type.length);
		System.arraycopy(sdpBytes, 0, pkt, 8 + type.length, sdpBytes.length);
		socket.send(new DatagramPacket(pkt, pkt.length, group, port));
	}

	public void close() {
		if (repeat != null) repeat.cancel();
		try {
			// Flag 0x24 marks a deletion, sent only when an announcement was made.
			if (sdpBytes != null) send(0x24);
		} catch (Exception e) {}
		socket.close();
	}
}
