package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;

/** Peers and checks shared by the RTP tests: the clip, the stand-in's record of pulled samples. */
final class RtpPeers {

	/** 4 s of H.264 (320x240, 25 fps, a key frame each second) and AAC at 44.1 kHz, mono (ac 1) or stereo. */
	static File clip(File dir, int ac) throws Exception {
		File f = new File(dir, "clip.mp4");
		// -g 25 at 25 fps gives a key frame each second. ffmpeg must exit with 0.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=4",
				"-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-c:v", "libx264", "-profile:v", "baseline", "-g", "25", "-pix_fmt", "yuv420p",
				"-c:a", "aac", "-ar", "44100", "-ac", "" + ac, "-shortest", f.getPath()).inheritIO().start().waitFor());
		return f;
	}

	/** GStreamer's RTSP server on host:port (0: any port): the clip at /clip, the dir's halves.mkv (a test makes it; H.264 and MP3) at /halves, live H.264
	 *  (a key frame a second) and MPEG audio at /live. It answers a seek 100 ms after sending the new place's first packets (of /halves video last). It prints
	 *  its port first, then "rtcp" for each RTCP packet it gets and "teardown" for each TEARDOWN; its output goes to out, its errors to rtsp.log.
	 *  With an auth method (BASIC or DIGEST) it asks for user / pass. */
	static Process rtspServer(File dir, final StringBuffer out, String host, int port, String... auth) throws Exception {
		File script = new File(dir, "rtsp.py");
		// The script takes argv[1] as the clip path (its directory holds halves.mkv), then host,
		// port and an optional auth method.
		Files.write(script.toPath(), ("import sys, gi, time\n"
			+ "gi.require_version('Gst', '1.0'); gi.require_version('GstRtsp', '1.0'); gi.require_version('GstRtspServer', '1.0')\n"
			+ "from gi.repository import Gst, GstRtsp, GstRtspServer, GLib\n"
			+ "Gst.init(None)\n"
			+ "s = GstRtspServer.RTSPServer(); s.set_address(sys.argv[2]); s.set_service(sys.argv[3])\n"
			+ "if len(sys.argv) > 4:\n"
			+ "	a = GstRtspServer.RTSPAuth(); a.set_supported_methods(getattr(GstRtsp.RTSPAuthMethod, sys.argv[4]))\n"
			+ "	t = GstRtspServer.RTSPToken(); t.set_string('media.factory.role', 'user')\n"
			+ "	a.add_basic(GstRtspServer.RTSPAuth.make_basic('user', 'pass'), t); a.add_digest('user', 'pass', t); s.set_auth(a)\n"
			+ "def rtcp(sess, buf): print('rtcp', flush=True)\n"
			+ "def prepared(m):\n"
			+ "	for i in range(m.n_streams()): m.get_stream(i).get_rtpsession().connect('on-receiving-rtcp', rtcp)\n"
			+ "def mount(path, launch):\n"
			+ "	f = GstRtspServer.RTSPMediaFactory(); f.set_launch(launch)\n"
			+ "	f.connect('media-configure', lambda fac, m: m.connect('prepared', prepared))\n"
			+ "	if len(sys.argv) > 4: f.add_role_from_structure(Gst.Structure.from_string('user, media.factory.access=(boolean)true, media.factory.construct=(boolean)true')[0])\n"
			+ "	s.get_mount_points().add_factory(path, f)\n"
			+ "mount('/clip', '( filesrc location=%s ! qtdemux name=d d.video_0 ! queue ! h264parse ! rtph264pay name=pay0 pt=96 "
			+ "d.audio_0 ! queue ! aacparse ! rtpmp4gpay name=pay1 pt=97 ssrc=305419896 )' % sys.argv[1])\n"
			+ "mount('/halves', '( filesrc location=%s/halves.mkv ! matroskademux name=d d.video_0 ! queue ! identity sleep-time=20000 ! h264parse ! rtph264pay name=pay0 pt=96 "
			+ "d.audio_0 ! queue ! mpegaudioparse ! rtpmpapay name=pay1 max-ptime=30000000 )' % sys.argv[1].rsplit('/', 1)[0])\n"
			+ "mount('/live', '( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=25/1 ! x264enc tune=zerolatency key-int-max=25 "
			+ "! rtph264pay name=pay0 pt=96 config-interval=-1 audiotestsrc is-live=true ! audio/x-raw,rate=44100,channels=2 ! avenc_mp2 ! mpegaudioparse ! rtpmpapay name=pay1 )')\n"
			+ "def sent(c, ctx, m):\n"
			+ "	r = ctx.request.get_header(GstRtsp.RTSPHeaderField.RANGE, 0)[1] if ctx.request else None\n"
			+ "	if r and not r.startswith('npt=0'): time.sleep(0.1)\n"
			+ "def connected(srv, c):\n"
			+ "	c.connect('teardown-request', lambda c, ctx: print('teardown', flush=True))\n"
			+ "	c.connect('send-message', sent)\n"
			+ "s.connect('client-connected', connected)\n"
			+ "s.attach(None)\n"
			+ "print(s.get_bound_port(), flush=True)\n"
			+ "GLib.MainLoop().run()\n").getBytes());
		// The clip is made in mono.
		List<String> cmd = new ArrayList<>(java.util.Arrays.asList("/usr/bin/python3", script.getPath(), clip(dir, 1).getPath(), host, "" + port));
		cmd.addAll(java.util.Arrays.asList(auth));
		Process server = new ProcessBuilder(cmd).redirectError(new File(dir, "rtsp.log")).start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The first line, the bound port, is read before returning, so callers can build their URL
		// at once.
		out.append(in.readLine().trim()).append('\n');
		// Keeps draining the server's output into out, so the "rtcp" and "teardown" lines reach
		// the tests.
		new Thread() {
			public void run() {
				try { for(String l; (l = in.readLine()) != null; ) out.append(l).append('\n'); } catch(Exception e) {}
			}
		}.start();
		return server;
	}

	/** An even UDP port that is free together with the one above it. */
	static int freePort() throws Exception {
		while(true) {
			DatagramSocket s = new DatagramSocket(0);
			// & ~1 rounds down to an even port, as RTP takes the even port and RTCP the one above.
			// If either is in use, a new port is tried.
			int p = s.getLocalPort() & ~1;
			s.close();
			try {
				new DatagramSocket(p).close();
				new DatagramSocket(p + 1).close();
				return p;
			} catch(Exception e) {}
		}
	}

	/** The samples the stand-in pulled from the graph's sources: mode, length | flags << 24, time. */
	static int[] pulled(DSGraph g) throws Exception {
		Method m = DSFiltergraph.class.getDeclaredMethod("nativeGetMultiParameter", long.class, int.class, int.class);
		m.setAccessible(true);
		// Reached by reflection with setAccessible, so its declared access does not block the
		// call.
		return (int[])m.invoke(g, g.getID(), -1, 0);
	}

	/** Video: two key frames a GOP (1000 ms) apart with 25 samples 40 ms apart; audio: 1024 samples at 44.1 kHz each. */
	static void assertClipTiming(int[] rec) {
		List<Integer> video = new ArrayList<>(), keys = new ArrayList<>(), audio = new ArrayList<>();
		for(int i = 0; i < rec.length; i += 3) {
			int flags = rec[i + 1] >>> 24;
			if(rec[i] == 1) audio.add(rec[i + 2]);
			else if((flags & 32) == 0) {
				video.add(rec[i + 2]);
				if((flags & 1) != 0) keys.add(rec[i + 2]);
			}
		}
		int k = -1;
		// k is the first key frame followed by another exactly 1000 ms later.
		for(int i = 1; i < keys.size() && k < 0; i++) if(keys.get(i) - keys.get(i - 1) == 1000) k = keys.get(i - 1);
		assertTrue(k >= 0, "two key frames 1 s apart: " + keys);
		int last = -1, n = 0;
		for(int t : video) {
			// Only video in [k, k + 1000) counts: 25 frames 40 ms apart.
			if(t < k || t >= k + 1000) continue;
			if(last >= 0) assertEquals(40, t - last);
			last = t;
			n++;
		}
		assertEquals(25, n);
		assertTrue(audio.size() > 40, "audio samples: " + audio.size());
		for(int i = 1; i < audio.size(); i++) assertTrue(audio.get(i) >= audio.get(i - 1));
		// AAC frame: 1024 * 1000 / 44100 ≈ 23.22 ms per sample. The average runs from the second
		// sample to the last, over size - 2 intervals, within 0.3 ms.
		assertEquals(1024 * 1000 / 44100f, (audio.get(audio.size() - 1) - audio.get(1)) / (float)(audio.size() - 2), 0.3f);
	}
}
