package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.RTMPSourceTest;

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
			Thread.sleep(1500);
			DSGraph g = new RTMPSource("rtmp://127.0.0.1:" + RTMPSourceTest.port + "/live", "rec", 0, null).createGraph(DSFiltergraph.HEADLESS);
			long t = System.currentTimeMillis();
			DSJService s = DSEnvironment.getService(g, DSJService.SRS, 0);
			File dir = Files.createTempDirectory("rec").toFile();
			s.setParameter_String(DSJService.SRS_DIR, dir.getPath());
			s.setParameter_String(DSJService.SRS_FILE, "rec.mkv");
			CountDownLatch closed = new CountDownLatch(1);
			s.addPropertyChangeListener(e -> { if ((Integer)e.getNewValue() == 180) closed.countDown(); });
			s.initialize();
			// no unlock: the demo limit closes the service after its delay
			assertTrue(closed.await(20, TimeUnit.SECONDS));
			assertTrue(System.currentTimeMillis() - t >= 14900);
			g.dispose();
			Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "stream=codec_name,width", "-of", "csv=p=0", new File(dir, "rec.mkv").getPath()).start();
			String[] streams = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next().trim().split("\n");
			java.util.Arrays.sort(streams);
			assertArrayEquals(new String[] {"aac", "h264,160"}, streams);
		} finally {
			ff.destroy();
		}
	}

	@Test
	void recordingNeedsAGraphWithASource() throws Exception {
		assertThrows(DSJException.class, () -> DSEnvironment.getService(null, DSJService.SRS, 0));
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		assertEquals(-43, assertThrows(DSJException.class, () -> DSEnvironment.getService(g, DSJService.SRS, 0)).getErrorCode());
		g.dispose();
	}
}
