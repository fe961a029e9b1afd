/*
 * Exercises the stream recording service that DSEnvironment hands out for DSJService.SRS. A graph
 * is built from a network source, the service's directory and file parameters are set, and
 * initialize starts writing. The nginx RTMP server shared with RTMPSourceTest runs for the whole
 * class. Each stream test starts an ffmpeg publisher first and destroys it in a finally block, and
 * checks the recording with ffprobe or by reading the file's bytes.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.RTMPSourceTest;
import de.rennotro.dsj.src.TSNetworkSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordingServiceTest {

	@BeforeAll
	static void start() throws Exception { RTMPSourceTest.startNginx(); }

	@AfterAll
	static void stop() throws Exception { RTMPSourceTest.stopNginx(); }

	@Test
	void recordsTheStreamUntilClosedAfterItsDelay() throws Exception {
		Process ff = RTMPSourceTest.publish("rec");
		try {
			// Gives the publisher time to reach the server before the RTMP source connects to
			// stream "rec".
			Thread.sleep(1500);
			DSGraph g = new RTMPSource("rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live", "rec", 0, null).createGraph(DSFiltergraph.HEADLESS);
			// Taken before the service is fetched, so the elapsed-time check below covers the
			// whole run from setup to close.
			long t = System.currentTimeMillis();
			DSJService s = DSEnvironment.getService(g, DSJService.SRS, 0);
			File dir = Files.createTempDirectory("rec").toFile();
			s.setParameter_String(DSJService.SRS_DIR, dir.getPath());
			s.setParameter_String(DSJService.SRS_FILE, "rec.mkv");
			CountDownLatch closed = new CountDownLatch(1);
			// The latch opens on the first event whose new value is 180; the listener is added
			// before initialize so that event cannot be missed.
			s.addPropertyChangeListener(e -> { if ((Integer)e.getNewValue() == 180) closed.countDown(); });
			s.initialize();
			// no unlock: the demo limit closes the service after its delay
			assertTrue(closed.await(20, TimeUnit.SECONDS));
			// The service must have stayed open at least 14.9 s, which is 100 ms under 15 s.
			assertTrue(System.currentTimeMillis() - t >= 14900);
			g.dispose();
			Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "stream=codec_name,width", "-of", "csv=p=0", new File(dir, "rec.mkv").getPath()).start();
			// The \A delimiter reads all of ffprobe's output as one token; sorting puts the audio
			// line "aac" before the video line "h264,160" (codec and width) whatever order ffprobe
			// lists them in.
			String[] streams = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next().trim().split("\n");
			java.util.Arrays.sort(streams);
			assertArrayEquals(new String[] {"aac", "h264,160"}, streams);
		} finally {
			ff.destroy();
		}
	}

	/** A source of stream samples, MPEG-TS over UDP, is recorded through StreamSink: the file holds the TS packets as they came. */
	@Test
	void recordsAStreamSourceThroughStreamSink() throws Exception {
		// Binding port 0 and closing the socket picks a UDP port that ffmpeg then sends to.
		java.net.DatagramSocket free = new java.net.DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		Process ff = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "8",
			"-c:v", "mpeg2video", "-f", "mpegts", "udp://127.0.0.1:" + port + "?pkt_size=1316").inheritIO().start();
		try {
			DSGraph g = new TSNetworkSource("127.0.0.1", port, 0, null).createGraph(DSFiltergraph.HEADLESS);
			DSJService s = DSEnvironment.getService(g, DSJService.SRS, 0);
			File dir = Files.createTempDirectory("rec").toFile();
			s.setParameter_String(DSJService.SRS_DIR, dir.getPath());
			s.setParameter_String(DSJService.SRS_FILE, "rec.ts");
			s.initialize();
			Thread.sleep(2000);
			s.shutdown();
			g.dispose();
			byte[] ts = Files.readAllBytes(new File(dir, "rec.ts").toPath());
			// 1316 is the datagram size ffmpeg sends, seven 188-byte TS packets, so at least ten
			// datagrams' worth must have been written in the 2 s of recording.
			assertTrue(ts.length >= 10 * 1316, "bytes: " + ts.length);
			// Each 188-byte step must land on the TS sync byte 0x47, so the file holds whole
			// packets starting at offset 0.
			for (int i = 0; i < ts.length; i += 188) assertEquals(0x47, ts[i], "sync byte at " + i);
		} finally {
			ff.destroy();
		}
	}

	@Test
	void recordingNeedsAGraphWithASource() throws Exception {
		assertThrows(DSJException.class, () -> DSEnvironment.getService(null, DSJService.SRS, 0));
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		// A graph with no source filter is refused with -43; a null graph also throws, but its
		// code is not checked.
		assertEquals(-43, assertThrows(DSJException.class, () -> DSEnvironment.getService(g, DSJService.SRS, 0)).getErrorCode());
		g.dispose();
	}
}
