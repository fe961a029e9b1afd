/*
 * Builds SDP text with SdpBuilder and hands it to StreamAnnouncement, then checks what reaches the
 * far end. The far end is either a GStreamer RTSP server in record mode run from Python, a minimal
 * RTSP server on a socket that refuses RECORD, or a UDP socket that receives SAP packets. Each
 * test builds its text through sdp, which joins a session header to one audio media description.
 * createAnnouncement throws -2 for an unmounted path and -4 for a refused RECORD.
 */
package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.sink.announce.StreamAnnouncement;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The session description SdpBuilder writes, announced over RTSP (to a recording gst-rtsp-server) and SAP. */
class AnnouncementTest {

	/**
	 * The announcement is given to the builder, so its parameters can show up in the SDP; the SAP
	 * test finds the title as an a=x-qt-text-nam line.
	 */
	static String sdp(StreamAnnouncement sa) {
		SdpBuilder b = new SdpBuilder(new String[] {"127.0.0.1:0"}, "4711", 1, sa);
		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 1431126864, 0);
		return b.buildSessionHeader(0, 2) + b.buildMediaDescription(mt, null, null, 0, 0);
	}

	@Test
	void rtspServerTakesTheAnnouncedStreamForRecording() throws Exception {
		File dir = Files.createTempDirectory("rtsp").toFile();
		int port;
		// Closing the probe socket frees the port for the Python server to bind.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File py = new File(dir, "server.py");
		// The server mounts /test.sdp in RECORD mode with a PCMU depayloader feeding a fakesink,
		// which fits the payload-0 m=audio line checked below.
		Files.write(py.toPath(), ("import gi\ngi.require_version('Gst','1.0'); gi.require_version('GstRtspServer','1.0')\n"
			+ "from gi.repository import Gst, GstRtspServer, GLib\nGst.init(None)\ns = GstRtspServer.RTSPServer(address='127.0.0.1', service='" + port + "')\n"
			+ "f = GstRtspServer.RTSPMediaFactory()\nf.set_transport_mode(GstRtspServer.RTSPTransportMode.RECORD)\n"
			+ "f.set_launch('( rtppcmudepay name=depay0 ! fakesink )')\ns.get_mount_points().add_factory('/test.sdp', f)\ns.attach(None)\nGLib.MainLoop().run()\n").getBytes());
		Process server = new ProcessBuilder("/usr/bin/python3", py.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		try {
			// Polls up to 50 times at 100 ms, about 5 s, until the server accepts connections; if
			// it never does, the loop just ends and the announcement fails.
			for (int i = 0; i < 50; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
			}
			StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "rtsp://127.0.0.1:" + port + "/test.sdp");
			sa.setParameter("title", "dsj test");
			String sdp = sdp(sa);
			assertTrue(sdp.contains("m=audio 0 RTP/AVP 0\r\na=control:trackID=1\r\n"), sdp);
			// record mode (0x100) over UDP from client port 5000
			sa.createAnnouncement(sdp, new int[] {0x100, 5000});
			// A positive server port shows that SETUP got a Transport answer from the server.
			assertTrue(sa.getServerPort(0) > 0);
			sa.close();
			StreamAnnouncement other = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "rtsp://127.0.0.1:" + port + "/other.sdp");
			// /other.sdp has no factory mounted, and that refusal comes back as -2.
			assertEquals(-2, assertThrows(DSJException.class, () -> other.createAnnouncement(sdp(other), new int[] {0x100, 5000})).getErrorCode());
			other.close();
		} finally {
			server.destroy();
			server.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void refusedRecordReachesTheCaller() throws Exception {
		// a server that takes ANNOUNCE, OPTIONS and SETUP, and refuses RECORD
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// Serves one connection. The first line of each request gives the method, and CSeq is
			// echoed back. A blank line ends the headers, after which the body is skipped and the
			// reply is sent.
			new Thread(() -> {
				try (Socket c = server.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "ISO-8859-1"));
					String line, method = null, cseq = null;
					int body = 0;
					while ((line = in.readLine()) != null) {
						if (method == null) method = line.split(" ")[0];
						else if (line.startsWith("CSeq:")) cseq = line.substring(5).trim();
						else if (line.startsWith("Content-Length:")) body = Integer.parseInt(line.substring(15).trim());
						else if (line.isEmpty()) {
							// With ISO-8859-1 each byte is one char, so skipping Content-Length
							// chars skips exactly the body.
							in.skip(body);
							c.getOutputStream().write(("RTSP/1.0 " + (method.equals("RECORD") ? "403 Forbidden" : "200 OK") + "\r\nCSeq: " + cseq
									+ "\r\nSession: 1\r\nTransport: RTP/AVP;unicast;client_port=5000-5001;server_port=6000-6001\r\n\r\n").getBytes());
							// Reset so that the next line read is taken as a new request's method.
							method = null;
							body = 0;
						}
					}
				} catch (Exception e) {}
			}).start();
			StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "rtsp://127.0.0.1:" + server.getLocalPort() + "/test.sdp");
			// The 403 answer to RECORD reaches the caller as -4 from createAnnouncement.
			assertEquals(-4, assertThrows(DSJException.class, () -> sa.createAnnouncement(sdp(sa), new int[] {0x100, 5000})).getErrorCode());
			sa.close();
		}
	}

	@Test
	void sapAnnouncesAndDeletesTheSession() throws Exception {
		try (DatagramSocket in = new DatagramSocket(0)) {
			// The receive timeout makes a missing packet fail the test after 3 s instead of
			// hanging it.
			in.setSoTimeout(3000);
			StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.SAP, "sap://127.0.0.1:" + in.getLocalPort());
			sa.setParameter("title", "dsj test");
			sa.createAnnouncement(sdp(sa));
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			in.receive(p);
			String body = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
			assertEquals(0x20, p.getData()[0]);
			// The payload type text ends with a NUL byte, and the SDP follows it directly.
			assertTrue(body.contains("application/sdp\0v=0\r\n"), body);
			// The title parameter set above appears as an attribute line just before the media
			// section.
			assertTrue(body.contains("a=x-qt-text-nam:dsj test\r\nm=audio"), body);
			sa.close();
			in.receive(p);
			// close sends one more packet; its first byte is 0x24 rather than the announcement's
			// 0x20, marking the deletion the test name refers to.
			assertEquals(0x24, p.getData()[0]);
		}
	}
}
