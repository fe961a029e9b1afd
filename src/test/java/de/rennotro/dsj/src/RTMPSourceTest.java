package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RTMPSource against nginx with the rtmp module; ffmpeg publishes the stream. */
public class RTMPSourceTest {
	static Process nginx;
	static File dir;
	public static int port;

	/** Starts nginx-rtmp on a free loopback port (application "live"). */
	@BeforeAll
	public static void startNginx() throws Exception {
		dir = Files.createTempDirectory("nginx").toFile();
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String module = new File("/usr/lib/nginx/modules/ngx_rtmp_module.so").exists() ? "/usr/lib/nginx/modules/ngx_rtmp_module.so" : "/usr/share/nginx/modules/ngx_rtmp_module.so";
		Files.write(new File(dir, "nginx.conf").toPath(), ("load_module " + module + ";\ndaemon off; pid nginx.pid; error_log error.log;\n"
			+ "events {}\nrtmp { server { listen 127.0.0.1:" + port + "; application live { live on; } } }\n").getBytes());
		new File(dir, "logs").mkdir();
		nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", "nginx.conf").redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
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

	@Test
	void playsAStreamAndDeliversSamples() throws Exception {
		Process ff = publish("test");
		try {
			Thread.sleep(1500);
			RTMPSource src = new RTMPSource("rtmp://127.0.0.1:" + port + "/live", "test", 0, null);
			DSGraph g = src.createGraph(DSFiltergraph.HEADLESS);
			DSMediaType audio = src.getSourceFilter(0).getMediaType(), video = src.getSourceFilter(1).getMediaType();
			if (audio.getMajorType() == DSMediaType.MT_VIDEO) { video = audio; audio = src.getSourceFilter(1).getMediaType(); }
			// H.264 160x120 from the metadata, AAC with its AudioSpecificConfig (LC, 44.1 kHz, mono)
			assertEquals("AVC1 160x120", video.getSubTypeString() + " " + video.getWidth() + "x" + video.getHeight());
			assertEquals(255, audio.getSubType());
			assertArrayEquals(new byte[] {0x12, 0x08}, java.util.Arrays.copyOf(audio.getFormatBlock(), 2));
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
