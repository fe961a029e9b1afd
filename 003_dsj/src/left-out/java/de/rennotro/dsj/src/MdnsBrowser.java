/*
 * Browses the local network for HTTP services over multicast DNS. The constructor joins the mDNS
 * group on port 5353 and prepares a reusable receive packet and a send packet; start() queues a
 * PacketReceiver and multicasts one PTR query for _http._tcp.local. Each PacketReceiver handles
 * one datagram, hands likely replies to parseResponse, and queues a fresh receiver until stop()
 * sets the stopped flag and closes the socket. When a reply yields an accepted IPv4 address and an
 * SRV port, the listener's onServiceFound is called. subTypeForCodec is a standalone mapping used
 * by no other member here.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.TimerTask;

/*
    Simple mDNS service browser
 */

class MdnsBrowser {
	/**
	 * Shared by start's send, every PacketReceiver's receive and stop's close.
	 */
	private MulticastSocket socket;
	/**
	 * rp is reused by every receive, so its bytes are valid only until the next receive; sp is
	 * addressed to the group on 5353 and gets its payload in start.
	 */
	private DatagramPacket rp, sp;
	private ServiceListener listener;
	/**
	 * stopped is checked before each reschedule; handlingResponse, when true, sends each packet
	 * straight to parseResponse without the header pre-check.
	 */
	private boolean handlingResponse, stopped;
	
	MdnsBrowser(ServiceListener serviceListener) {
		try {
			listener = serviceListener;
			socket = new MulticastSocket(5353);
			InetAddress mdnsgroupaddr = InetAddress.getByName("224.0.0.251");
			socket.joinGroup(mdnsgroupaddr);
			// Receives block at most five seconds; run reschedules on SocketTimeoutException, so
			// polling continues.
			socket.setSoTimeout(5000);
			// Datagrams longer than 9000 bytes are truncated to this buffer.
			rp = new DatagramPacket(new byte[9000], 9000);
			sp = new DatagramPacket(new byte[512], 512, mdnsgroupaddr, 5353);
		} catch (Exception e) {
			// A failure is only printed, leaving any later fields unset.
			e.printStackTrace();
		}
	}
	
	final void start() {
		stopped = false;
		DSEnvironment.schedule(new PacketReceiver(), 0, -1);
		try {
			byte[] query = buildQuery("_http", "_tcp", "local");
			sp.setData(query, 0, query.length);
			socket.send(sp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void stop() {
		// Closing makes a blocked receive throw; run prints that exception only when its text
		// lacks "closed".
		stopped = true;
		try {
			socket.close();
		} catch (Exception e) { }
	}
	
	/**
	 * Counts assume each label encodes to one byte per char. For _http, _tcp, local the array is
	 * 18+5+4+5+2 = 34 bytes: label bytes fill 12..28, byte 29 is the root zero, 30..31 the type,
	 * 32..33 the class.
	 */
	private static byte[] buildQuery(String sname, String proto, String domain) {
		byte[] q = new byte[18+sname.length()+proto.length()+domain.length()+2];
		int cnt = 12;
		// Offset 4 of the header is the question count.
		DSJUtils.writeShort((short)1, q, 4);
			q[cnt] = (byte)sname.length();
			System.arraycopy(sname.getBytes(), 0, q, ++cnt, sname.length());
			cnt += sname.length();
			q[cnt++] = (byte)proto.length();
			System.arraycopy(proto.getBytes(), 0, q, cnt, proto.length());
			cnt += proto.length();
			q[cnt++] = (byte)domain.length();
			System.arraycopy(domain.getBytes(), 0, q, cnt, domain.length());
			cnt += domain.length();
			// Skips the root zero and the type's high byte, both already zero from array creation.
			cnt +=2;
			// Type 12 is PTR; the class written next is 1, IN.
			q[cnt++] = (byte)12;
			DSJUtils.writeShort((short)1, q, cnt);
		
		return q;
	}

	// Maps a codec id to a media subtype; stream type 1 reads the upper nibble, any other type the lower one.
	static int subTypeForCodec(int streamType, int codecFlags) {
		// For codecFlags 0x2A, stream type 1 takes nibble 2 and returns 85; any other type takes
		// nibble 10, which has no case, so -1 results.
		if (streamType == 1) {
			switch ((codecFlags & 0xF0) >> 4) {
				case 0 : return 100;
				case 1 : return 101;
				case 2 : return 85;
				case 5 : return 1280066894;
				case 6 : return 1280066894;
				case 10 : return 255;
				case 14 : return 85;
				default : break;
			}
		} else {
			switch (codecFlags & 0xF) {
				case 2 : return DSJUtils.subTypeFromFCC("FLV1");
				case 3 : return DSJUtils.subTypeFromFCC("FPS1");
				case 4 : return DSJUtils.subTypeFromFCC("FLV4");
				case 5 : return DSJUtils.subTypeFromFCC("VP62");
				case 7 : return DSJUtils.subTypeFromFCC("AVC1");
				default : break;
			}
		}
		return -1;
	}
	
	/**
	 * Each instance handles one datagram, then queues a new instance instead of looping.
	 */
	final class PacketReceiver extends TimerTask {
		public final void run() {
			try {
				socket.receive(rp);
				// Datagrams whose sender equals the local host address are dropped, and the next
				// receiver is queued with a 1000 delay.
				if (((InetSocketAddress)rp.getSocketAddress()).getAddress().getHostAddress().equals(InetAddress.getLocalHost().getHostAddress())) {
					if (!stopped) DSEnvironment.schedule(new PacketReceiver(), 1000, -1);
					return;
				} 
				if (!handlingResponse) {
					byte[] msg = rp.getData();
					int len = rp.getLength();
					if (len > 12) {
						short id = DSJUtils.readShort(msg, 0);	
						short flags = DSJUtils.readShort(msg, 2);
						short queryCnt = DSJUtils.readShort(msg, 4);
						short respCnt = DSJUtils.readShort(msg, 6);
						short authRRCnt = DSJUtils.readShort(msg, 8);
						short addRRCnt = DSJUtils.readShort(msg, 10);
						int cnt = 12;
						// Each label is read only if it fits; past the end the length becomes 0
						// and the string "".
						int name_length = (msg[cnt++]&0xFF);
						String sub = fits(cnt, name_length, len) ? new String(msg, cnt, name_length) : "";
						cnt += name_length;
						name_length = cnt < len ? (msg[cnt++]&0xFF) : 0;
						String serviceSets = fits(cnt, name_length, len) ? new String(msg, cnt, name_length) : "";
						cnt += name_length;
						name_length = cnt < len ? (msg[cnt++]&0xFF) : 0;
						String domain = fits(cnt, name_length, len) ? new String(msg, cnt, name_length) : "";
						// Only the first label is tested for _http.
						if (sub.indexOf("_http")!=-1) parseResponse(msg, len);
					}
				} else parseResponse(rp.getData(), rp.getLength());
				if (!stopped) DSEnvironment.schedule(new PacketReceiver(), 0, -1);
			} catch (SocketTimeoutException ste) {
				if (!stopped) DSEnvironment.schedule(new PacketReceiver(), 0, -1);
			} catch (Exception e) {
				if (e.toString().indexOf("closed")==-1) e.printStackTrace();
			}
		}

		private void parseResponse(byte[] msg, int len) {
			int cnt = 0;
			int name_length = 0;
			String name = null, instance = "", serviceSets = "", service = "", domain = "";
			short id, qcnt, acnt, arcnt, adrrcnt, type, cl, data_length;
			int flags, port = -1;
			String sub = null;
			int ttl;
						
			id = DSJUtils.readShort(msg, cnt);
			cnt +=2;
			flags = DSJUtils.readInt(msg, cnt, 2);

			handlingResponse = false;
			// 0x8400 passes only responses with exactly the response and authoritative-answer bits
			// set.
			if (flags != DNS_FLAGS || len < 12) return;
			cnt +=2;
			qcnt = DSJUtils.readShort(msg, cnt);
			cnt +=2;
			acnt = DSJUtils.readShort(msg, cnt);
			cnt +=2;
			arcnt = DSJUtils.readShort(msg, cnt);
			cnt +=2;
			adrrcnt = DSJUtils.readShort(msg, cnt);
			cnt +=2;
			
			for (int i = 0; i < qcnt; i++) {
				if (cnt >= len) return;
				// Top bits 0xC0 mark a 2-byte compression pointer instead of a label; here the
				// whole upper nibble is compared.
				if ((msg[cnt]&0xF0)!=0xC0) { // not pointer
					// With more than one question, the first carries an extra leading instance
					// label.
					if ((qcnt>1) && i==0) {
						if ((msg[cnt]&0xF0)!=0xC0) {
							name_length = (msg[cnt++]&0xFF);
							if (!fits(cnt, name_length, len)) return;
							instance = new String(msg, cnt, name_length);
							cnt+=name_length;
						}
					}
					name_length = 2;
					if (cnt >= len) return;
					if ((msg[cnt]&0xF0)!=0xC0) {
						 name_length = (msg[cnt++]&0xFF);
						 if (!fits(cnt, name_length, len)) return;
						 serviceSets = new String(msg, cnt, name_length);
					}
					cnt += name_length;
					name_length = 2;
					if (cnt >= len) return;
					if ((msg[cnt]&0xF0)!=0xC0) {
						name_length = (msg[cnt++]&0xFF);
						if (!fits(cnt, name_length, len)) return;
						service = new String(msg, cnt, name_length);
					}
					cnt += name_length;
					name_length = 2;
					if (cnt >= len) return;
					if ((msg[cnt]&0xF0)!=0xC0) {
						name_length = (msg[cnt++]&0xFF);
						if (!fits(cnt, name_length, len)) return;
						domain = new String(msg, cnt, name_length);
					}
					cnt += name_length;
					// After the first question one byte more is skipped, the zero ending its name.
					if (i==0) cnt++;
				} else cnt +=2; // skip pointer
			
				// Each question entry is read with record fields: type, class, 4-byte ttl and
				// 2-byte data length, 10 bytes in all, then its data.
				if (!fits(cnt, 10, len)) return;
				type = DSJUtils.readShort(msg, cnt);
				cnt+=2;
				cl = DSJUtils.readShort(msg, cnt);
				cnt+=2;
				ttl = (int)DSJUtils.readInt(msg, cnt);
				cnt+=4;
				data_length = DSJUtils.readShort(msg, cnt);
				cnt+=2;
				if (!fits(cnt, data_length, len)) return;
				// The logged text leaves out the last two data bytes.
				String data = data_length > 3 ? new String(msg, cnt, data_length-2) : "";
				cnt+=data_length;
				DSJUtils.logln(2, "type "+type+", cl "+cl+", ttl "+ttl+", data length "+data_length+", "+data);
			}
			
			for (int i = 0; i < acnt && cnt < len; i++) {
				try { DSJUtils.dump(msg, cnt, len);
					// A skip of 2 assumes a pointer name; a literal first label is read into sub
					// and skip grows by its length, so two bytes after the label are passed over
					// too.
					int skip = 2;
					if (i==0 && (msg[cnt]&0xF0)!=0xC0) {
						name_length = (msg[cnt++]&0xFF);
						if (!fits(cnt, name_length, len)) break;
						sub = new String(msg, cnt, name_length);
						skip += name_length;
					}
					cnt+=skip;
					if (!fits(cnt, 10, len)) break;
					type = DSJUtils.readShort(msg, cnt);
					cnt+=2;
					cl = DSJUtils.readShort(msg, cnt);
					cnt+=2;
					ttl = (int)DSJUtils.readInt(msg, cnt);
					cnt+=4;
					data_length = DSJUtils.readShort(msg, cnt);
					cnt+=2;
					if (!fits(cnt, data_length, len)) break;
					switch (type) {
						case 1 : // IPv4 address
						case 28 : // IPv6
							String addr = new String(msg, cnt, data_length);
							if (type==1 && data_length >= 4) {
								String ip = (msg[cnt++]&0xFF)+"."+(msg[cnt++]&0xFF)+"."+(msg[cnt++]&0xFF)+"."+(msg[cnt++]&0xFF);
								InetAddress localHost = InetAddress.getLocalHost();
								String localip = localHost.getHostAddress().toString();
								if (localHost.isLoopbackAddress() || localip.lastIndexOf(".") == -1 || ip.indexOf(localip.substring(0, localip.lastIndexOf(".")))!=-1) name = ip;
							} else cnt+=data_length;
							break;
						case 33 : // service
							// Priority, weight and port take 6 bytes, plus at least one target
							// byte.
							if (data_length < 7) {
								cnt+=data_length;
								break;
							}
							short priority = DSJUtils.readShort(msg, cnt);
							cnt+=2;
							short weight = DSJUtils.readShort(msg, cnt);
							cnt+=2;
							port = DSJUtils.readInt(msg, cnt, 2);
							DSJUtils.logln(2, "port "+port);
							cnt+=2;
							// The target is either a 2-byte pointer or one label followed by 2
							// more bytes.
							if ((msg[cnt]&0xF0)==0xC0) cnt+=2; // skip pointer
							else {
								name_length = (msg[cnt++]&0xFF);
								if (!fits(cnt, name_length, len)) return;
								addr = new String(msg, cnt, name_length);
								cnt+=name_length+2;
							}
							break;
						default : 
							cnt+=data_length;
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
			// Needs an _http label from the questions, an accepted address and a positive port.
			if ((serviceSets.indexOf("_http")!=-1) && (name!=null&port>0)) {
				DSJUtils.logln(2, "dns-sd: found _http service at "+name+":"+port);
				listener.onServiceFound(name, (int)port);
			}
		}

		/**
		 * data_length is a signed short, so values above 32767 arrive negative and fail n >= 0.
		 */
		private boolean fits(int off, int n, int len) {
			return off >= 0 && n >= 0 && off + n <= len;
		}
	}

	/**
	 * Response bit plus authoritative-answer bit, compared for exact equality in parseResponse.
	 */
	static final int DNS_FLAGS = 0x8400;
	
	/**
	 * The default callback does nothing; callers subclass and override it.
	 */
	static class ServiceListener {
		public void onServiceFound(String name, int port) { }
	}
}
