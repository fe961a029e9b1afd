package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RTMPSource against nginx with the rtmp module; ffmpeg publishes the stream, or nginx plays recorded files from the temp dir (application "vod"). */
public class RTMPSourceTest {
	static Process nginx;
	static File dir;
	public static int port;

	/** Starts nginx-rtmp on a free loopback port (applications "live" and "vod"). */
	@BeforeAll
	public static void startNginx() throws Exception {
		dir = Files.createTempDirectory("nginx").toFile();
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// The module is looked up in two places, and the second path is used when the first file
		// is absent.
		String module = new File("/usr/lib/nginx/modules/ngx_rtmp_module.so").exists() ? "/usr/lib/nginx/modules/ngx_rtmp_module.so" : "/usr/share/nginx/modules/ngx_rtmp_module.so";
		Files.write(new File(dir, "nginx.conf").toPath(), ("load_module " + module + ";\ndaemon off; pid nginx.pid; error_log error.log;\n"
			+ "events {}\nrtmp { server { listen 127.0.0.1:" + port + "; application live { live on; } application vod { play " + dir + "; } } }\n").getBytes());
		new File(dir, "logs").mkdir();
		dir.setExecutable(true, false);	// nginx's workers open the recorded files
		nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", "nginx.conf").redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		// Waits up to 5 s (50 × 100 ms) for nginx to accept a connection.
		for (int i = 0; i < 50; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(100); }
		}
		fail("nginx did not start");
	}

	@AfterAll
	public static void stopNginx() throws Exception {
		nginx.destroy();
		nginx.waitFor(5, TimeUnit.SECONDS);
	}

	public static Process publish(String name) throws Exception {
		return new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100",
			"-t", "20", "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "flv", "rtmp://127.0.0.1:" + port + "/live/" + name).redirectErrorStream(true).redirectOutput(new File(dir, "ffmpeg.log")).start();
	}

	static int relayPort;

	/** A relay in front of nginx that passes everything on and answers getStreamLength, which nginx-rtmp leaves unanswered, with _result and a length; returns its port. */
	static int relay() throws Exception {
		// The relay is started once and shared by every test in the class.
		if (relayPort > 0) return relayPort;
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// Each client gets its own connection to nginx. Only the client-to-nginx
					// direction injects answers, which go back to the client.
					Socket c = ss.accept(), n = new Socket("127.0.0.1", port);
					pipe(n.getInputStream(), c.getOutputStream(), null);
					pipe(c.getInputStream(), n.getOutputStream(), c.getOutputStream());
				}
			} catch (Exception e) {}
		});
		t.setDaemon(true);
		t.start();
		return relayPort = ss.getLocalPort();
	}

	static void pipe(InputStream in, OutputStream out, OutputStream back) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[65536];
			try {
				for (int n; (n = in.read(b)) > 0;) {
					// The lock is needed because the injected answer and the nginx-to-client pipe
					// write to the same client stream. It keeps an answer from landing inside a
					// forwarded write.
					synchronized (out) { out.write(b, 0, n); }
					// ISO-8859-1 maps each byte to one char, so the index is a byte offset. \2
					// marks an AMF0 string and \0\17 is its length, 15, the length of
					// "getStreamLength".
					int i = back == null ? -1 : new String(b, 0, n, "ISO-8859-1").indexOf("\2\0\17getStreamLength");
					// the answer on chunk stream 3 (header type 0, 29 bytes, invoke): "_result", the call's transaction id, null, 40 s
					if (i >= 0) synchronized (back) { back.write(ByteBuffer.allocate(41).put(new byte[] {3, 0, 0, 0, 0, 0, 29, 20, 0, 0, 0, 0, 2, 0, 7}).put("_result".getBytes())
						.put(b, i + 18, 9).put(new byte[] {5, 0}).putDouble(40).array()); }
				}
			} catch (Exception e) {}
			// Closing the far side passes the end of one connection on to the other.
			try { out.close(); } catch (Exception e) {}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A source for the recorded file given, made in nginx's play directory unless there: 40 s of media whose halves tell themselves apart by size
	 * (H.264 without B-frames, AAC; an FLV with the key frame index nginx seeks by), played through the relay. */
	static RTMPSource recorded(String name) throws Exception {
		// Each file is encoded only once per temp dir and reused by later tests.
		if (!new File(dir, name).exists()) {
			List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
			cmd.addAll(Arrays.asList(SourceTestBase.halves("160x120", 20)));
			cmd.addAll(Arrays.asList("-t", "40", "-c:v", "libx264", "-bf", "0", "-g", "25", "-c:a", "aac", "-flvflags", "add_keyframe_index", new File(dir, name).getPath()));
			assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		}
		return new RTMPSource("rtmp://127.0.0.1:" + relay() + "/vod", name, 0, null);
	}

	@Test
	void seeksARecordedFlvAndMp4() throws Exception {
		for (String name : new String[] {"halves.flv", "halves.mp4"}) {
			RTMPSource src = recorded(name);
			DSGraph g = src.createGraph(DSFiltergraph.HEADLESS);
			try {
				// Calls play again every 100 ms, for up to 5 s, until samples arrive.
				for (int i = 0; i < 50 && SourceTestBase.pulled(g, 0).length == 0; i++, Thread.sleep(100)) g.play();
				SourceTestBase.seekIntoSecondHalf(g, 25000, 40000);
			} finally {
				src.closeSource(true);
				g.dispose();
			}
		}
	}

	/** play() on a playing graph, called again as a caller does with a buffered graph, leaves a recorded FLV where it is: nginx-rtmp starts it again on an un-pause. */
	@Test
	void playsARecordedFlvOnce() throws Exception {
		RTMPSource src = recorded("halves.flv");
		DSGraph g = src.createGraph(DSFiltergraph.HEADLESS);
		try {
			for (int i = 0; i < 30; i++, Thread.sleep(100)) g.play();
			// Keeps stream 0 samples whose flag bits 0x21 read 1, and takes their sizes.
			int[] keys = Arrays.stream(SourceTestBase.pulled(g, 0)).filter(x -> x[0] == 0 && (x[1] >>> 24 & 0x21) == 1).mapToInt(x -> x[1] & 0xffffff).toArray();
			// Had nginx started the file again, its first key frame would arrive a second time and
			// its size would appear twice.
			assertEquals(1, Arrays.stream(keys).filter(k -> k == keys[0]).count(), "the first key frame (" + keys[0] + " bytes) of " + Arrays.toString(keys));
		} finally {
			src.closeSource(true);
			g.dispose();
		}
	}

	@Test
	void playsAStreamAndDeliversSamples() throws Exception {
		Process ff = publish("test");
		try {
			// Gives ffmpeg time to publish before the stream is asked for.
			Thread.sleep(1500);
			RTMPSource src = new RTMPSource("rtmp://127.0.0.1:" + port + "/live", "test", 0, null);
			DSGraph g = src.createGraph(DSFiltergraph.HEADLESS);
			DSMediaType audio = src.getSourceFilter(0).getMediaType(), video = src.getSourceFilter(1).getMediaType();
			// The order of the filters is not fixed, so they are swapped when the first one is the
			// video.
			if (audio.getMajorType() == DSMediaType.MT_VIDEO) { video = audio; audio = src.getSourceFilter(1).getMediaType(); }
			// H.264 160x120 from the metadata, AAC with its AudioSpecificConfig (LC, 44.1 kHz, mono)
			assertEquals("AVC1 160x120", video.getSubTypeString() + " " + video.getWidth() + "x" + video.getHeight());
			assertEquals(255, audio.getSubType());
			// 5 bits object type 2, 4 bits rate index 4 and 4 bits channels 1 give 00010 0100 0001
			// 000, which is 0x12 0x08.
			assertArrayEquals(new byte[] {0x12, 0x08}, java.util.Arrays.copyOf(audio.getFormatBlock(), 2));
			// Waits up to 5 s for the source time to pass 500.
			for (int i = 0; i < 50 && src.getSourceTime() <= 500; i++) Thread.sleep(100);
			assertTrue(src.getSourceTime() > 500, "time " + src.getSourceTime());
			g.dispose();
		} finally {
			ff.destroy();
		}
	}

	@Test
	void unknownStreamIsRefused() throws Exception {
		RTMPSource src = new RTMPSource("rtmp://127.0.0.1:" + port + "/live", "nothing", 0, null);
		assertThrows(DSJException.class, () -> src.createGraph(DSFiltergraph.HEADLESS));
	}
}
