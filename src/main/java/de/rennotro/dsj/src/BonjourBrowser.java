package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TimerTask;

class BonjourBrowser {
	
	private MulticastSocket msock;
	private DatagramPacket rpacket, spacket;
	private boolean rawMode, stopped;
	private ServiceListener dssl;

	/**
	 * The socket and both packets are created once here, and any failure is only printed, which
	 * leaves these fields null.
	 */
	BonjourBrowser (ServiceListener dssl) {
		try {
			this.dssl = dssl;
			msock = new MulticastSocket(5353);
			InetAddress maddr = InetAddress.getByName("224.0.0.251");
			msock.joinGroup(maddr);
			msock.setSoTimeout(5000);
			
			// Datagrams longer than 9000 bytes are truncated to fit this buffer.
			rpacket = new DatagramPacket(new byte[9000], 9000);
			spacket = new DatagramPacket(new byte[512], 512, maddr, 5353);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void sendQuery() {
		// Clearing stopped lets the task chain keep rescheduling itself.
		stopped = false;
		DSEnvironment.schedule(new DiscoveryTask(), 0, -1);
		String dom = "local";
		String prt = "_tcp";
		String svc = "_http";
		try {
			byte[] b = buildQuery(svc, prt, dom);
			spacket.setData(b, 0, b.length);
			msock.send(spacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void stop() {
		stopped = true;
		try {
			msock.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Builds a 12-byte header, with the question count set to 1 at offset 4, followed by one
	 * question. For "_http", "_tcp" and "local" the array has 18 + 14 + 2 = 34 bytes, and the
	 * labels fill offsets 12 to 28. Adding domain length + 2 moves pos from 24 to 31, which leaves
	 * zero bytes at 29 and 30. Offset 31 gets 0x0c, and offsets 32 to 33 hold the class.
	 */
	private static byte[] buildQuery(String service, String prot, String domain) {
	
		byte[] buf = new byte[18 + service.length() + prot.length() + domain.length() + 2];
		DSJUtils.writeShort((short) 1, buf, 4);
		buf[12] = (byte)service.length();
		System.arraycopy(service.getBytes(), 0, buf, 13, service.length());
		int pos = 13 + service.length();
		buf[pos++] = (byte)prot.length(); 
		System.arraycopy(prot.getBytes(), 0, buf, pos, prot.length());
		pos += prot.length();
		buf[pos++] = (byte)domain.length(); 
		System.arraycopy(domain.getBytes(), 0, buf, pos, domain.length());
		pos += domain.length() + 2;
		buf[pos++] = 0x0c;
		DSJUtils.writeShort((short) 1, buf, pos);
		
		return buf;
	}
	
	/**
	 * When type is 1 the upper nibble of code selects the result, and otherwise the lower nibble
	 * does. For example, type 1 with code 0x2F gives 0x55, type 2 with code 0x17 gives the value
	 * for "AVC1", and an unmatched nibble gives -1.
	 */
	static int codecToFourCC(int type, int code) {
		if (type == 1) {
			int tmp = (code & 0xf0) >> 4;
			switch (tmp) {
				case 0: return 0x64;
				case 1: return 0x65;
				case 2: return 0x55;
				case 5:	return 0x4C4C454E;
				case 6: return 0x4C4C454E;
				case 10: return 0xff;
				case 14: return 0x55;
			}
			
		} 
		else {
			int tmp = code & 0x0f;
			switch (tmp) {
				case 2: return DSJUtils.subTypeFromFCC("FLV1");
				case 3: return DSJUtils.subTypeFromFCC("FPS1");
				case 4: return DSJUtils.subTypeFromFCC("FLV4");
				case 5: return DSJUtils.subTypeFromFCC("VP62");
				case 7: return DSJUtils.subTypeFromFCC("AVC1");			
			}
		}
		return -1;
	}
	
	static class ServiceListener {
		
		public void onServiceFound(String address, int port) {}
		
	}
	
	final class DiscoveryTask extends TimerTask {
		
		@Override
		public final void run() {
			try {
				msock.receive(rpacket);

				// A datagram whose source equals this host's address, such as an echo of its own
				// query, is skipped, and the next receive is scheduled after 1000 ms.
				if (((InetSocketAddress)rpacket.getSocketAddress()).getAddress().getHostAddress().equals(InetAddress.getLocalHost().getHostAddress())) {
					if (!stopped) DSEnvironment.schedule(new DiscoveryTask(), 1000, -1);
					return;
				}
			
				if (!rawMode) {
					// The copy is limited to the received length so that the header and question
					// reads see only this datagram's bytes.
					byte[] buf = Arrays.copyOf(rpacket.getData(), Math.min(rpacket.getLength(), rpacket.getData().length));
					int j = 0;
					int tid = DSJUtils.readShort(buf, j); j += 2;
					int flg = DSJUtils.readShort(buf, j); j += 2;
					int qnm = DSJUtils.readShort(buf, j); j += 2;
					int anm = DSJUtils.readShort(buf, j); j += 2;
					int nnm = DSJUtils.readShort(buf, j); j += 2;
					int dnm = DSJUtils.readShort(buf, j); j += 2;
					int slen = buf[j++] & 0xff;
					String service = new String(buf, j, slen); 
					j += slen;
					slen = buf[j++] & 0xff;
					String protocol = new String(buf, j, slen);
					j += slen;
					slen = buf[j++] & 0xff;
					String domain = new String(buf, j, slen);
					
					// Only a reply whose first question label contains "_http" is parsed further.
					if (service.indexOf("_http") != -1) {
						parseResponse(buf, rpacket.getLength());
					}
					
				} else parseResponse(rpacket.getData(), rpacket.getLength());
				// Timeouts and malformed packets also reschedule the task. Any other exception
				// ends the chain, which is what happens when stop closes the socket.
				if (!stopped) DSEnvironment.schedule(new DiscoveryTask(), 0, -1);
				else return;
			} catch (SocketTimeoutException timeout) {		
				if (!stopped) DSEnvironment.schedule(new DiscoveryTask(), 0, -1);
			} catch (IndexOutOfBoundsException malformed) {
				if (!stopped) DSEnvironment.schedule(new DiscoveryTask(), 0, -1);
			} catch (Exception e) {
				if (e.toString().indexOf("closed") == -1) e.printStackTrace();
			}
		}
		
		/**
		 * Any failed check returns before the listener is called. The service, address and port
		 * that are reported are the last ones seen while walking the records.
		 */
		private void parseResponse(byte[] buf, int dataLen) {
		
			String service = "";
			if (dataLen > buf.length) dataLen = buf.length;
			if (dataLen < 12) return;
			buf = Arrays.copyOf(buf, dataLen);
			int j = 0;
			int tid = DSJUtils.readShort(buf, j); j += 2;	//transaction id
			int flg = DSJUtils.readInt(buf, j, 2); j += 2;	//should be 0x8400
			rawMode = false;
			// 33792 is 0x8400, the value the comment names.
			if (flg != 33792) return;
			int qnm = DSJUtils.readShort(buf, j); j += 2;
			int anm = DSJUtils.readShort(buf, j); j += 2;
			int nnm = DSJUtils.readShort(buf, j); j += 2;
			int dnm = DSJUtils.readShort(buf, j); j += 2;
			short rtype, rclass, elen;
			String record;
			for (int s = 0; s < anm; s++) {
				if (j < 0 || j >= dataLen) return;
				// A leading 0xc0 byte marks a two-byte name pointer, which is skipped without
				// being read.
				if ((buf[j] & 0xf0) == 0xc0) {
					j += 2; // compressed name, skip the pointer
				} else {
					// When there are several answers, the first one's name is taken to begin with
					// an extra instance label in front of the service label.
					if (anm > 1 && s == 0) {
						int len = 2;
						if ((buf[j] & 0xf0) != 0xc0) {
							len = buf[j++] & 0xff;
							String instance = new String(buf, j, len); 
						}
						j += len;
					}	
					int len = 2;
					if ((buf[j] & 0xf0) != 0xc0) {
						len = buf[j++] & 0xff;
						service = new String(buf, j, len); 
					}
					j += len;
					len = 2;
					if ((buf[j] & 0xf0) != 0xc0) {
						len = buf[j++] & 0xff;
						String protocol = new String(buf, j, len); 
					}
					j += len;
					
					len = 2;
					if ((buf[j] & 0xf0) != 0xc0) {
						len = buf[j++] & 0xff;
						String domain = new String(buf, j, len); 
					}
					j += len;
					// This skips the zero byte that ends the first answer's name.
					if (s ==0) j++;
				}
				rtype = DSJUtils.readShort(buf, j); j += 2;
				rclass = DSJUtils.readShort(buf, j); j += 2;
				int rttl = DSJUtils.readInt(buf, j); j += 4;
				elen = DSJUtils.readShort(buf, j); j += 2;
				// Checking the data length against dataLen stops the loop before it reads past the
				// packet.
				if (elen < 0 || j + elen > dataLen) return;
				record = "";
				if (elen > 3) record = new String(buf, j, elen - 2);
				j += elen;
				DSJUtils.logln(2, "type " + rtype + ", cl " + rclass + ", ttl " + rttl + ", data length " + elen + ", "  + record);
			}
			String addr = null;
			int port = -1;
			for (int aj = 0; aj < dnm; aj++) {
				if (j < 0 || j >= dataLen) break;
				try {
				DSJUtils.dump(buf, j, dataLen);
				int skip = 2;
				// Only the first additional record may carry an inline name, which is skipped
				// along with the two bytes that follow it.
				if (aj == 0 && (buf[j] & 0xf0) != 0xc0) {
					skip = buf[j++] & 0xff;
					String name = new String(buf, j, skip);
					skip += 2;
				}
				j+= skip;
				rtype = DSJUtils.readShort(buf, j); j += 2;
				rclass = DSJUtils.readShort(buf, j); j += 2;
				int rttl = DSJUtils.readInt(buf, j); j += 4;
				elen = DSJUtils.readShort(buf, j); j += 2;
				if (elen < 0 || j + elen > dataLen) break;
				if (rtype == 1 || rtype == 28) {
					String rdata = new String(buf, j, elen);
					if (rtype == 1 && elen >= 4) {
						String ip = String.valueOf((buf[j++] & 0xff));
						ip += "." + String.valueOf((buf[j++] & 0xff));
						ip += "." + String.valueOf((buf[j++] & 0xff));
						ip += "." + String.valueOf((buf[j++] & 0xff));
						InetAddress localHost = InetAddress.getLocalHost();
						String local = localHost.getHostAddress().toString();
						if (localHost.isLoopbackAddress() || local.lastIndexOf(".") == -1
								|| ip.indexOf(local.substring(0, local.lastIndexOf("."))) != -1)
							addr = ip;
					} else j += elen;
				}
				else if (rtype == 33) {
					int max = DSJUtils.readShort(buf, j); j += 2;
					rclass = DSJUtils.readShort(buf, j); j += 2;
					// Masking turns the signed short into 0 to 65535, so 0x1F90 becomes 8080.
					port = DSJUtils.readShort(buf, j) & 0xffff; j += 2;
					DSJUtils.logln(2, "port " + port);
					if ((buf[j] & 0xf0) == 0xc0) {
						j+=2;
					}
					else {
					skip = buf[j++] & 0xff;
					String name = new String(buf, j, skip);
					j += skip + 2;
					}
				} else j += elen;
				} catch (Exception e) {e.printStackTrace();}
			}
			// A reply is reported only when it yields an "_http" service, an accepted address and
			// a positive port.
			if (service.indexOf("_http") != -1 && addr != null & port > 0) {
				DSJUtils.logln(2, "dns-sd: found _http service at " + addr + ":" + port);
				dssl.onServiceFound(addr, port);
			}
		}
	}
}
