package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.Test;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

/** Jobs 15, 16, 18: HLS segments, progressive FLV, MP4 and Matroska over HTTP, MJPEG over HTTP. */
class HttpSourcesTest extends SourceTestBase {
	static final String[] AV = {"-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440"};

	static String[] with(String[] a, String... b) { return MpegSourcesTest.with(a, b); }

	@Test
	void httpLiveStreamingAndMissingPlaylist() throws Exception {
		ffmpeg("index.m3u8", with(MpegSourcesTest.AV, "-t", "6", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod"));
		String base = httpServer();
		HTTPStreamingSource s = new HTTPStreamingSource(new URL(base + "index.m3u8"), 0, null);
		int[][] got = play(s, 20);
		assertEquals("MPEG2_TRANSPORT", s.getMediaTypes()[0].toString().split(", ")[1]);
		for (int[] r : got) assertArrayEquals(new int[] {2, 1316}, new int[] {r[0], r[1]});
		HTTPStreamingSource missing = new HTTPStreamingSource(new URL(base + "none.m3u8"), 0, null);
		assertThrows(DSJException.class, () -> missing.createGraph(0));
	}

	@Test
	void flashVideo() throws Exception {
		ffmpeg("a.flv", with(AV, "-t", "4", "-c:v", "flv1", "-c:a", "mp3", "-ar", "44100"));
		FLVSource s = new FLVSource(new URL(httpServer() + "a.flv"), 0, null);
		DSMediaType[] t = s.getMediaTypes();
		assertEquals(320, t[0].getWidth());
		assertEquals(44100, (int) t[1].getSampleRate());
		int[][] got = play(s, 50);
		int last = -1;
		for (int[] r : got) if (r[0] == 1) { assertTrue(r[2] >= last, java.util.Arrays.deepToString(got)); last = r[2]; }
		assertTrue(last > 0);
	}

	@Test
	void mpeg4AndMatroska() throws Exception {
		ffmpeg("a.mp4", with(AV, "-t", "4", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart"));
		MPEG4Source mp4 = new MPEG4Source(new URL(httpServer() + "a.mp4"), 0, null);
		assertEquals(240, mp4.getMediaTypes()[0].getHeight());
		assertTrue(play(mp4, 20).length >= 20);
		int port = freePort();
		ffmpeg("http://127.0.0.1:" + port + "/a.mkv", with(with(new String[] {"-re"}, AV), "-t", "10", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-g", "25", "-c:a", "aac", "-write_crc32", "0", "-f", "matroska", "-listen", "1"));
		Thread.sleep(500);
		MKVSource mkv = new MKVSource(new URL("http://127.0.0.1:" + port + "/a.mkv"), 0, null);
		int[][] got = play(mkv, 20);
		assertEquals(320, mkv.getMediaTypes()[0].getWidth());
		assertEquals(44100, (int) mkv.getMediaTypes()[1].getSampleRate());
		assertTrue(got.length >= 20);
	}

	@Test
	void motionJpeg() throws Exception {
		int port = freePort();
		ffmpeg("http://127.0.0.1:" + port + "/cam.mjpg", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "10", "-c:v", "mjpeg",
				"-f", "mpjpeg", "-content_type", "multipart/x-mixed-replace;boundary=ffmpeg", "-listen", "1");
		Thread.sleep(500);
		MJPGNetworkSource s = new MJPGNetworkSource("http://127.0.0.1:" + port + "/cam.mjpg", null);
		DSMediaType t = s.getMediaTypes()[0];
		assertEquals(320, t.getWidth());
		assertEquals(10f, t.getFrameRate(), 3f);
		int[][] got = play(s, 10);
		assertEquals(100, (got[got.length - 1][2] - got[0][2]) / (got.length - 1), 20);
	}
}
