/*
 * Tests ShoutcastSource and HTTPAudioSource against a local icecast2 server that ffmpeg feeds as
 * its source client, and against a bare server socket that only records the first request line. A
 * test that needs a station calls icecast first: it writes a config into the test directory,
 * starts the server, then starts a real-time ffmpeg encode onto one mount. The tests read what the
 * sources hand on through play from the base class. removeLogs runs after each test and deletes
 * the log directory icecast made.
 */
package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 17: internet radio from icecast2, ffmpeg as its source client. */
class RadioSourcesTest extends SourceTestBase {

	/** icecast2 on a free port with one mount fed by ffmpeg, returns the port. */
	int icecast(String mount, String... encode) throws Exception {
		int port = freePort();
		// as root icecast2 runs as nobody, which needs a log dir of its own outside the private temp dir
		logs = Files.createTempDirectory("icecast").toFile();
		logs.setWritable(true, false);
		logs.setExecutable(true, false);
		// Only a root run gets the changeowner block, which is why the log directory above must be
		// open to every user.
		boolean root = "root".equals(System.getProperty("user.name"));
		Files.write(dir.resolve("ice.xml"), ("<icecast><authentication><source-password>pw</source-password><admin-user>admin</admin-user>"
				+ "<admin-password>pw</admin-password></authentication><listen-socket><port>" + port + "</port><bind-address>127.0.0.1</bind-address>"
				+ "</listen-socket><paths><logdir>" + logs + "</logdir><webroot>/usr/share/icecast2/web</webroot>"
				+ "<adminroot>/usr/share/icecast2/admin</adminroot></paths><logging><errorlog>-</errorlog></logging>"
				+ (root ? "<security><changeowner><user>nobody</user><group>nogroup</group></changeowner></security>" : "") + "</icecast>").getBytes());
		// The config is named by a relative path, matching the file just written into dir.
		start("icecast2", "-c", "ice.xml");
		// There is no readiness check: the fixed sleeps give the server time to listen and the
		// mount time to fill before a source connects.
		Thread.sleep(1000);
		// The caller's encode options go after the 8 kHz mono sine input and before -ice_name; the
		// output URL's source password matches the config's source-password.
		String[] cmd = with(with(new String[] {"-re", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000", "-t", "30", "-ac", "1"}, encode),
				"-ice_name", "test");
		ffmpeg("icecast://source:pw@127.0.0.1:" + port + mount, cmd);
		Thread.sleep(1500);
		return port;
	}

	static String[] with(String[] a, String... b) { return MpegSourcesTest.with(a, b); }

	/**
	 * Set by each icecast call and left null by tests that start no server, which removeLogs
	 * checks.
	 */
	File logs;

	@AfterEach
	void removeLogs() {
		if (logs == null) return;
		for (File f : logs.listFiles()) f.delete();
		logs.delete();
	}

	/** A station given by host and port alone is asked for its root. */
	@Test
	void shoutcastAsksAStationWithoutPathForItsRoot() throws Exception {
		try (java.net.ServerSocket station = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// The constructor runs on its own thread because the station never answers; its
			// exceptions are dropped.
			new Thread(() -> { try { new ShoutcastSource("http://127.0.0.1:" + station.getLocalPort(), 0, null); } catch (Exception e) {} }).start();
			try (java.net.Socket c = station.accept()) {
				assertEquals("GET / HTTP/1.1", new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream())).readLine());
			}
		}
	}

	@Test
	void shoutcastReportsIcyTitle() throws Exception {
		int ice = icecast("/radio.mp3", "-ar", "44100", "-c:a", "libmp3lame", "-b:a", "64k", "-content_type", "audio/mpeg", "-f", "mp3");
		String done = "";
		// The metadata update is retried every 200 ms, up to 50 times, because the mount may not
		// exist yet; failed requests are swallowed until the answer holds "<return>1".
		for (int i = 0; i < 50 && done.indexOf("<return>1") < 0; i++, Thread.sleep(200)) {
			HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1:" + ice + "/admin/metadata?mount=/radio.mp3&mode=updinfo&song=Test+Title").openConnection();
			admin.setRequestProperty("Authorization", "Basic YWRtaW46cHc=");
			// The \A delimiter makes the Scanner return the whole response as one token.
			try (java.util.Scanner r = new java.util.Scanner(admin.getInputStream()).useDelimiter("\\A")) { done = r.next(); } catch (Exception e) {}
		}
		StringBuffer meta = new StringBuffer();
		// Only events whose old value is a byte[][] are taken, each entry appended as one line.
		ShoutcastSource s = new ShoutcastSource("http://127.0.0.1:" + ice + "/radio.mp3", 0, e -> {
			if (e.getOldValue() instanceof byte[][]) for (byte[] m : (byte[][]) e.getOldValue()) meta.append(new String(m)).append('\n');
		});
		int[][] got = play(s, 10, () -> meta.indexOf("StreamTitle") >= 0);
		assertTrue(meta.indexOf("StreamTitle='Test Title'") >= 0, meta.toString());
		assertTrue(got.length >= 10);
		assertEquals(1, got[0][0]);
		// the format block's layer: 4 for Layer III
		assertEquals(4, s.getMediaTypes()[0].getFormatBlock()[0]);
		// 64 kbit/s at 44.1 kHz: frames of 208 bytes, 209 with padding
		for (int[] r : got) assertEquals(208, r[1] & 0xffffff & ~1);
	}

	@Test
	void httpAudioFromIcecast() throws Exception {
		int ice = icecast("/ulaw", "-ar", "8000", "-c:a", "pcm_mulaw", "-content_type", "audio/basic", "-f", "mulaw");
		HTTPAudioSource s = new HTTPAudioSource("http://127.0.0.1:" + ice + "/ulaw", 0, null);
		assertEquals(8000, (int) s.getMediaTypes()[0].getSampleRate());
		int[][] got = play(s, 10);
		assertTrue(got.length >= 10);
		// 512 one-byte mu-law samples at 8000 Hz last 64 ms, so the times run 0, 64, 128, and
		// record 3 sits at 192.
		for (int i = 0; i < got.length; i++) assertArrayEquals(new int[] {1, 512 | 1 << 24, i * 64}, got[i]);
	}
}
