package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;

/** RTSPSource against the RTSP server of GStreamer (RtpPeers.rtspServer), which prints "rtcp" for each RTCP packet it gets. */
class RTSPSourceTest {

	@TempDir
	static File dir;
	static Process server;
	static String url;
	static final StringBuffer serverOut = new StringBuffer();

	@BeforeAll
	static void startServer() throws Exception {
		server = RtpPeers.rtspServer(dir, serverOut, "127.0.0.1", 0);
		url = "rtsp://127.0.0.1:" + serverOut.substring(0, serverOut.indexOf("\n"));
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

	/** The live mount over interleaved TCP: every H.264 frame, 40 ms apart, and MPEG audio, a frame of 1152 samples at 44.1 kHz each. */
	@Test
	void interleavedTcpDeliversALiveMountWithMpegAudio() throws Exception {
		RTSPSource s = new RTSPSource(url + "/live", RTSPSource.FORCE_TCP, null);
		DSGraph g = s.createGraph(0);
		assertEquals(0x50, s.getSourceFilter(DSMediaType.MT_AUDIO).getMediaType().getSubType());
		g.play();
		Thread.sleep(3000);
		int[] rec = RtpPeers.pulled(g);
		s.closeSource(true);
		g.dispose();
		int video = 0, last = -1, audio = 0, first = 0, end = 0;
		for(int i = 0; i < rec.length; i += 3) {
			int t = rec[i + 2];
			if(rec[i] == 1) {
				if(audio++ == 1) first = t;
				end = t;
			} else if((rec[i + 1] >>> 24 & 32) == 0) {
				if(last >= 40) assertEquals(40, t - last, "video at " + t);
				last = t;
				video++;
			}
		}
		assertTrue(video > 50, "video samples: " + video);
		assertTrue(audio > 50, "audio samples: " + audio);
		assertEquals(1152 * 1000 / 44100f, (end - first) / (float)(audio - 2), 0.3f);
	}

	@Test
	void describeOfAnUnknownPathFails() {
		Exception e = assertThrows(Exception.class, () -> new RTSPSource(url + "/nothing", 0, null));
		assertTrue(e.getMessage().indexOf("404") > 0, e.getMessage());
	}
}
