package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;

/** RTSPSource against the RTSP server of GStreamer, serving the clip at /clip; it prints "rtcp" for each RTCP packet it gets. */
class RTSPSourceTest {

	static final String SERVER = "import sys, gi\n"
		+ "gi.require_version('Gst', '1.0'); gi.require_version('GstRtspServer', '1.0')\n"
		+ "from gi.repository import Gst, GstRtspServer, GLib\n"
		+ "Gst.init(None)\n"
		+ "s = GstRtspServer.RTSPServer(); s.set_address('127.0.0.1'); s.set_service('0')\n"
		+ "f = GstRtspServer.RTSPMediaFactory()\n"
		+ "f.set_launch('( filesrc location=%s ! qtdemux name=d d.video_0 ! queue ! h264parse ! rtph264pay name=pay0 pt=96 "
		+ "d.audio_0 ! queue ! aacparse ! rtpmp4gpay name=pay1 pt=97 )' % sys.argv[1])\n"
		+ "def rtcp(sess, buf): print('rtcp', flush=True)\n"
		+ "def prepared(m):\n"
		+ "	for i in range(m.n_streams()): m.get_stream(i).get_rtpsession().connect('on-receiving-rtcp', rtcp)\n"
		+ "f.connect('media-configure', lambda fac, m: m.connect('prepared', prepared))\n"
		+ "s.get_mount_points().add_factory('/clip', f)\n"
		+ "s.attach(None)\n"
		+ "print(s.get_bound_port(), flush=True)\n"
		+ "GLib.MainLoop().run()\n";

	@TempDir
	static File dir;
	static Process server;
	static String url;
	static final StringBuffer serverOut = new StringBuffer();

	@BeforeAll
	static void startServer() throws Exception {
		File script = new File(dir, "rtsp.py");
		Files.write(script.toPath(), SERVER.getBytes());
		server = new ProcessBuilder("/usr/bin/python3", script.getPath(), RtpPeers.clip(dir, 1).getPath()).start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		url = "rtsp://127.0.0.1:" + in.readLine().trim();
		new Thread() {
			public void run() {
				try { for(String l; (l = in.readLine()) != null; ) serverOut.append(l).append('\n'); } catch(Exception e) {}
			}
		}.start();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	private static int[] play(int flags) throws Exception {
		RTSPSource s = new RTSPSource(url + "/clip", flags, null);
		DSGraph g = s.createGraph(0);
		DSMediaType v = s.getMediaTypes()[0];
		assertEquals(320, v.getWidth());
		assertEquals(240, v.getHeight());
		assertEquals(44100, s.getMediaTypes()[1].getSampleRate());
		g.play();
		Thread.sleep(3000);
		int[] rec = RtpPeers.pulled(g);
		s.closeSource(true);
		g.dispose();
		return rec;
	}

	@Test
	void udpDeliversTheStreamAndSendsReceiverReports() throws Exception {
		RtpPeers.assertClipTiming(play(0));
		assertTrue(serverOut.indexOf("rtcp") >= 0, "RTCP at the server");
	}

	@Test
	void interleavedTcpDeliversTheStream() throws Exception {
		RtpPeers.assertClipTiming(play(RTSPSource.FORCE_TCP));
	}

	@Test
	void describeOfAnUnknownPathFails() {
		Exception e = assertThrows(Exception.class, () -> new RTSPSource(url + "/nothing", 0, null));
		assertTrue(e.getMessage().indexOf("404") > 0, e.getMessage());
	}
}
