/*
 * Publishes audio samples pushed from Java through RTMPSink to the nginx RTMP server shared with
 * RTMPSourceTest, and reads the stream back with ffprobe as a client. Each stream test builds a
 * headless graph with a CompressedJavaSource from HTTPSinksTest, attaches the sink and starts
 * ffprobe. It then feeds samples with short sleeps until the data runs out or ffprobe exits, and
 * closes the sink before disposing the graph.
 */
package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.RTMPSourceTest;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RTMPSinkTest {

	@BeforeAll
	static void start() throws Exception { RTMPSourceTest.startNginx(); }

	@AfterAll
	static void stop() throws Exception { RTMPSourceTest.stopNginx(); }

	/**
	 * The source comes back through the one-element array because the graph is the return value;
	 * the media type is 44100 Hz, 16 bit, mono, at 64000 bit/s.
	 */
	static DSGraph mp3Graph(CompressedJavaSource[] cjs) {
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 85, 0);
		mt.configureAudioType(44100, 16, 1, 64000);
		cjs[0] = HTTPSinksTest.source(g, mt);
		return g;
	}

	@Test
	void publishesTheGraphsMp3ForAnRtmpClient() throws Exception {
		File dir = Files.createTempDirectory("mp3").toFile();
		File mp3 = new File(dir, "a.mp3");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100:duration=8", "-c:a", "libmp3lame", "-b:a", "64k", mp3.getPath()).start().waitFor());
		byte[] data = Files.readAllBytes(mp3.toPath());
		CompressedJavaSource[] cjs = new CompressedJavaSource[1];
		DSGraph g = mp3Graph(cjs);
		// The encoder info names the MPEG Layer-3 filter, with "{}" as its CLSID.
		RTMPSink sink = new RTMPSink(g, "rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live", "pub", null, new DSFilterInfo("MPEG Layer-3", "{}"), 0);
		// ffprobe starts before any samples flow, so it connects as the stream begins; the feeding
		// loop stops once ffprobe has exited.
		Process probe = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "stream=codec_name,sample_rate", "-of", "csv=p=0", "rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live/pub").start();
		// 64 kbit/s: 200 bytes are 25 ms
		for (int i = 0, t = 0; i + 200 <= data.length; i += 200, t += 25) {
			// Sample n covers bytes i to i+200, starts at t and lasts 25 ms; for example i=400 is
			// sample 2 at 50 ms. A tail shorter than 200 bytes is never sent.
			cjs[0].putSample(new JSampleBuffer(data, i, i + 200, t, i / 200, 25, 1));
			Thread.sleep(20);
			if (!probe.isAlive()) break;
		}
		assertEquals("mp3,44100", new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim());
		sink.close();
		g.dispose();
	}

	@Test
	void publishesTheGraphsAdtsAacAsRawFrames() throws Exception {
		File aac = new File(Files.createTempDirectory("aac").toFile(), "a.aac");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anoisesrc=sample_rate=44100:duration=8", "-c:a", "aac", "-b:a", "64k", "-f", "adts", aac.getPath()).start().waitFor());
		byte[] adts = Files.readAllBytes(aac.toPath());
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 255, 0);
		mt.configureAudioType(44100, 16, 1, 64000);
		mt.setFormatBlock(new byte[] {0x12, 0x08});
		CompressedJavaSource cjs = HTTPSinksTest.source(g, mt);
		RTMPSink sink = new RTMPSink(g, "rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live", "aac", null, DSFilterInfo.doNotRender(), 0);
		// "%+#20" makes ffprobe read only the first 20 packets and print each packet's size.
		Process probe = new ProcessBuilder("ffprobe", "-v", "quiet", "-read_intervals", "%+#20", "-show_entries", "packet=size", "-of", "csv=p=0", "rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live/aac").start();
		// the raw frame sizes, without the 7 byte ADTS headers
		StringBuilder raw = new StringBuilder(",");
		// The loop runs only while at least 8 bytes remain from at, so the header bytes read at
		// at+3 to at+5 always exist.
		for (int i = 0, at = 0, len; at + 7 < adts.length; i++, at += len) {
			// The 13-bit ADTS frame length spans the low 2 bits of byte 3, all of byte 4 and the
			// top 3 bits of byte 5, and it includes the header. For example, bytes ending 0, 0x20,
			// 0x1F give 256, so the raw frame is 249 bytes and the next header starts 256 bytes
			// on.
			len = ((adts[at + 3] & 3) << 11) | ((adts[at + 4] & 0xff) << 3) | ((adts[at + 5] & 0xff) >> 5);
			raw.append(len - 7).append(',');
			// Whole ADTS frames, header included, are fed in 23 ms steps.
			cjs.putSample(new JSampleBuffer(adts, at, at + len, i * 23, i, 23, 1));
			Thread.sleep(20);
			if (!probe.isAlive()) break;
		}
		// Bounds the wait for ffprobe at 10 s before its output is read.
		if (!probe.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) probe.destroy();
		String got = new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim().replace('\n', ',');
		assertTrue(got.split(",").length >= 10, got);
		// The received packet sizes must appear as one unbroken run in the comma-framed list of
		// raw sizes, which holds only if the sink sent the frames without their headers.
		assertTrue(raw.toString().contains("," + got + ","), got);
		sink.close();
		g.dispose();
	}

	@Test
	void refusedConnectionFailsTheSink() throws Exception {
		int port;
		// The port is free once the socket closes, so the sink's connect is refused and the
		// ConnectException comes out of the constructor.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		DSGraph g = mp3Graph(new CompressedJavaSource[1]);
		assertThrows(ConnectException.class, () -> new RTMPSink(g, "rtmp://127.0.0.1:" + port + "/live", "pub", null, new DSFilterInfo("MPEG Layer-3", "{}"), 0));
		g.dispose();
	}
}
