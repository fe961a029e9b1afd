package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSGraph;

/** Announcements and answers sent on loopback; the listeners' addresses point at this machine. */
class DiscoveryTest {

	@Test
	void sapListenerReadsTheAnnouncedSession() throws Exception {
		int port = RtpPeers.freePort();
		SapListener sap = new SapListener("sap://127.0.0.1:" + port);
		sap.new SapReceiver().start();
		byte[] sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=test\r\nm=video 5004 RTP/AVP 96\r\n".getBytes();
		ByteBuffer b = ByteBuffer.allocate(100 + sdp.length).putInt(0x20000001).putInt(0x7f000001).put("application/sdp\0".getBytes()).put(sdp);
		DatagramSocket out = new DatagramSocket();
		// The announcement is resent every 100 ms until the listener holds a session or 5 s pass,
		// because the receiver thread may not be listening when the first datagram goes out.
		for(int i = 0; i < 50 && sap.getSessionInfo() == null; i++) {
			out.send(new DatagramPacket(b.array(), b.position(), InetAddress.getByName("127.0.0.1"), port));
			Thread.sleep(100);
		}
		sap.stop();
		assertEquals(new String(sdp), sap.getSessionInfo());
	}

	/** The responder answers the _http._tcp.local query with PTR, SRV (port 8554) and an A record of this host. */
	@Test
	void mdnsBrowserFindsTheAnsweredService() throws Exception {
		DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		System.setProperty("dsj.mdns.group", "127.0.0.2:" + responder.getLocalPort());
		// The queue holds one entry, so offer drops any later find instead of blocking the
		// browser's callback.
		final BlockingQueue<String> found = new ArrayBlockingQueue<>(1);
		MdnsBrowser browser = new MdnsBrowser(new ServiceListener() {
			public void onServiceFound(String host, int port) { found.offer(host + ":" + port); }
		});
		browser.sendQuery();
		byte[] ip = InetAddress.getLocalHost().getAddress();
		answer(responder, 8554, ip);
		assertEquals(InetAddress.getByAddress(ip).getHostAddress() + ":8554", found.poll(5, TimeUnit.SECONDS));
		browser.close();
		responder.close();
	}

	/** An RTSPSource on the mDNS group browses, and plays the service found (GStreamer's RTSP server) through RTSP tunnelled over HTTP, with RTCP. */
	@Test
	void rtspSourcePlaysTheServiceMdnsFinds(@TempDir File dir) throws Exception {
		// the browser takes only an address of this host's network; the SRV port is above 32767
		final InetAddress host = InetAddress.getLocalHost();
		int p = 0;
		// Random ports in 40000–59999 are tried until a ServerSocket binds on the host's address.
		// It is closed at once so the RTSP server can take the port.
		while(p == 0) try { new ServerSocket(p = 40000 + new Random().nextInt(20000), 1, host).close(); } catch(Exception e) { p = 0; }
		final int port = p;
		StringBuffer out = new StringBuffer();
		Process server = RtpPeers.rtspServer(dir, out, host.getHostAddress(), port);
		final DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		System.setProperty("dsj.mdns.group", "127.0.0.2:" + responder.getLocalPort());
		// answer blocks in receive until the source's browser queries. It runs on its own thread,
		// and its failures, the 5 s timeout included, are dropped.
		new Thread(() -> { try { answer(responder, port, host.getAddress()); } catch(Exception e) {} }).start();
		try {
			RTSPSource s = new RTSPSource("rtsp://224.0.0.251/clip", 0, null);
			DSGraph g = s.createGraph(0);
			g.play();
			Thread.sleep(3000);
			int[] rec = RtpPeers.pulled(g);
			s.closeSource(true);
			g.dispose();
			RtpPeers.assertClipTiming(rec);
			// The teardown may reach the server's output after closeSource returns, so this waits
			// up to 2 s for it.
			for(int i = 0; i < 20 && out.indexOf("teardown") < 0; i++) Thread.sleep(100);
			assertTrue(out.indexOf("rtcp") > 0 && out.indexOf("teardown") > 0, "reports and TEARDOWN through the tunnel reach the server: " + out);
		} finally {
			responder.close();
			server.destroy();
		}
	}

	/** Answers the query that comes to responder with PTR, SRV (port) and an A record (ip). */
	private static void answer(DatagramSocket responder, int port, byte[] ip) throws Exception {
		DatagramPacket q = new DatagramPacket(new byte[512], 512);
		responder.setSoTimeout(5000);
		responder.receive(q);
		// The DNS header has id 0 and flags 0x8400 (authoritative response). It carries no
		// questions, one answer and two additional records.
		ByteBuffer a = ByteBuffer.allocate(512).putShort((short)0).putShort((short)0x8400).putShort((short)0).putShort((short)1).putShort((short)0).putShort((short)2);
		// The question name is copied without the 12-byte header and the trailing 4 bytes of type
		// and class. For example, _http._tcp.local takes 18 bytes of a 34-byte query. The PTR
		// record's data is then a pointer (0xc00c) to that name.
		a.put(q.getData(), 12, q.getLength() - 16).putShort((short)12).putShort((short)1).putInt(120).putShort((short)2).putShort((short)0xc00c);
		// The SRV owner is the label cam followed by the query name. Its 8 data bytes are priority
		// 0, weight 0, the port and a pointer target.
		a.put((byte)3).put("cam".getBytes()).putShort((short)0xc00c).putShort((short)33).putShort((short)1).putInt(120).putShort((short)8)
			.putShort((short)0).putShort((short)0).putShort((short)port).putShort((short)0xc00c);
		a.putShort((short)0xc00c).putShort((short)1).putShort((short)1).putInt(120).putShort((short)4).put(ip);
		// The reply goes by unicast to the querying socket's address.
		responder.send(new DatagramPacket(a.array(), a.position(), q.getSocketAddress()));
	}
}
