package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

/** Jobs 15, 16, 18: HLS and DASH segments, progressive FLV (and a seek in an FLV file), MP4 and Matroska over HTTP (and a seek past the last cue of a Matroska file), MJPEG over HTTP. */
class HttpSourcesTest extends SourceTestBase {
	static final String[] AV = {"-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440"};

	static String[] with(String[] a, String... b) { return MpegSourcesTest.with(a, b); }

	/** nginx on loopback over the temp dir, answering FLV and MP4 requests with a start parameter; returns its base URL. */
	String nginx() throws Exception {
		int port = freePort();
		// nginx opens files under the logs directory of its prefix, so it must exist.
		dir.resolve("logs").toFile().mkdir();
		// daemon and master_process off keep nginx a single process in the foreground.
		java.nio.file.Files.write(dir.resolve("nginx.conf"), ("daemon off; master_process off; pid nginx.pid; error_log error.log;\nevents {}\n"
				+ "http { access_log off; server { listen 127.0.0.1:" + port + "; root " + dir + "; location ~ \\.flv$ { flv; } location ~ \\.mp4$ { mp4; } } }\n").getBytes());
		return serve(port, "nginx", "-p", dir.toString(), "-c", "nginx.conf");
	}

	@Test
	void httpLiveStreamingAndMissingPlaylist() throws Exception {
		ffmpeg("index.m3u8", with(MpegSourcesTest.AV, "-t", "6", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod"));
		String base = httpServer();
		HTTPStreamingSource s = new HTTPStreamingSource(new URL(base + "index.m3u8"), 0, null);
		int[][] got = play(s, 20);
		// the playlist's segments last 2.4, 1.92 and 1.68 s
		assertEquals(6000, s.getSourceDuration());
		assertEquals("MPEG2_TRANSPORT", s.getMediaTypes()[0].toString().split(", ")[1]);
		// Every sample is 1316 bytes, seven 188-byte transport packets, with no flags in the top
		// byte.
		for (int[] r : got) assertArrayEquals(new int[] {2, 1316}, new int[] {r[0], r[1]});
		HTTPStreamingSource missing = new HTTPStreamingSource(new URL(base + "none.m3u8"), 0, null);
		// A missing playlist fails only when the graph is made, not in the constructor.
		assertThrows(DSJException.class, () -> missing.createGraph(0));
	}

	@Test
	void dynamicAdaptiveStreaming() throws Exception {
		ffmpeg("m.mpd", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "1.6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25",
				"-f", "dash", "-seg_duration", "1", "-use_template", "0", "-use_timeline", "0");
		String base = httpServer();
		// the MPD in the form the source reads, over the segments ffmpeg made
		String mpd = "<?xml version=\"1.0\"?><MPD mediaPresentationDuration=\"PT1.6S\"><Period><Group><Representation bandwidth=\"1\">"
				+ "<SegmentInfo duration=\"PT1S\"><InitialisationSegmentURL sourceURL=\"" + base + "init-stream0.m4s\"/>";
		// The segment names ffmpeg writes with templates and timelines off:
		// chunk-stream0-00001.m4s and chunk-stream0-00002.m4s.
		for (int i = 1; i <= 2; i++) mpd += "<Url sourceURL=\"" + base + "chunk-stream0-0000" + i + ".m4s\"/>";
		java.nio.file.Files.write(dir.resolve("old.mpd"), (mpd + "</SegmentInfo></Representation></Group></Period></MPD>").getBytes());
		DASHSource s = new DASHSource(new URL(base + "old.mpd"), 0, null);
		// all 40 frames of this short stream play at the default buffer (4 s): 40 ms apart, a key frame (flag 1) each second,
		// and the parameter sets (flag 0x20) ahead of key frames and second frames
		int[][] got = play(s, 45);
		// The top byte of r[1] holds the flags. Dropping samples flagged 0x20 leaves only the
		// frame times.
		int[] t = java.util.Arrays.stream(got).filter(r -> (r[1] >>> 24 & 0x20) == 0).mapToInt(r -> r[2]).toArray();
		// Flags masked with 0x21 equal to 1 means key frames that are not parameter sets: at 0 and
		// 1000 ms.
		assertArrayEquals(new int[] {0, 1000}, java.util.Arrays.stream(got).filter(r -> (r[1] >>> 24 & 0x21) == 1).mapToInt(r -> r[2]).toArray());
		assertEquals(240, s.getMediaTypes()[0].getHeight());
		assertEquals(1600, s.getSourceDuration());
		assertEquals(40, t.length);
		// 40 frames at 0, 40, and so on up to 1560 ms.
		for (int i = 0; i < t.length; i++) assertEquals(40 * i, t[i]);
		// the same MPD without its optional XML declaration
		java.nio.file.Files.write(dir.resolve("bare.mpd"), (mpd.substring(mpd.indexOf("<MPD")) + "</SegmentInfo></Representation></Group></Period></MPD>").getBytes());
		assertTrue(play(new DASHSource(new URL(base + "bare.mpd"), 0, null), 40).length >= 40);
		DASHSource missing = new DASHSource(new URL(base + "none.mpd"), 0, null);
		// The timeout makes a hang on the missing MPD fail the test instead of blocking it.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(DSJException.class, () -> missing.createGraph(0)));
	}

	@Test
	void flashVideoSeek() throws Exception {
		java.io.File f = ffmpeg("s.flv", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "60",
				"-c:v", "flv1", "-g", "25", "-c:a", "mp3", "-ar", "44100", "-flvflags", "add_keyframe_index");
		// in the file, and over HTTP beyond what is loaded, where nginx sends the file from the key frame's position (start=)
		for (String u : new String[] {f.toURI().toString(), nginx() + "s.flv"}) {
			FLVSource s = new FLVSource(new URL(u), 0, null);
			DSGraph g = s.createGraph(0);
			try {
				g.play();
				pulled(g, 20);
				// Over HTTP the target lies well past what the first 20 samples loaded.
				int to = u.startsWith("file") ? 3500 : 40500;
				g.setTimeValue(to);
				// the video jumps to the key frame before: 3 s (40 s), 25 ms into the video stream
				int[] v = new int[0];
				// Polls for up to 5 s until the last video time reaches to - 500.
				for (int i = 0; i < 50 && (v.length == 0 || v[v.length - 1] < to - 500); i++, Thread.sleep(100))
					v = java.util.Arrays.stream(pulled(g, 0)).filter(r -> r[0] == 0).mapToInt(r -> r[2]).toArray();
				int k = 0;
				while (k < v.length - 1 && v[k] < to - 500) k++;
				// With key frames each second, 3500 gives 3025 (3 s plus 25 ms) and 40500 gives
				// 40025.
				assertEquals(to - 475, v[k]);
				// The frame before is more than 600 ms earlier, so the frames in between were
				// skipped.
				assertTrue(v[k - 1] < to - 600, "jumped from " + v[k - 1]);
			} finally {
				s.closeSource(true);
				g.dispose();
			}
		}
	}

	@Test
	void mpeg4Seek() throws Exception {
		// the tone is silent (AAC frames of a few bytes) from 40 s on: samples after the seek sized by the old tables would be the tone's
		ffmpeg("l.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440,volume=0:enable=gte(t\\,40)", "-t", "60",
				"-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-movflags", "+faststart");
		MPEG4Source s = new MPEG4Source(new URL(nginx() + "l.mp4"), 0, null);
		DSGraph g = s.createGraph(0);
		try {
			g.play();
			pulled(g, 20);
			g.setTimeValue(40500);
			// nginx sends the file from the key frame after 40.5 s (start=41.0): the video times go on from there, 40 ms apart
			int[][] m = new int[0][];
			int[] v = new int[0];
			// Polls for up to 5 s until the video passes 41500 ms. m keeps the last pull for the
			// checks below.
			for (int i = 0; i < 50 && (v.length == 0 || v[v.length - 1] < 41500); i++, Thread.sleep(100))
				v = java.util.Arrays.stream(m = pulled(g, 0)).filter(r -> r[0] == 0 && (r[1] >>> 24 & 0x20) == 0).mapToInt(r -> r[2]).toArray();
			int k = 0;
			while (k < v.length - 1 && v[k] < 40000) k++;
			assertEquals(41000, v[k], "after the seek");
			// and it is the key frame, flagged (some 2300 bytes; the frames after it have under 200)
			int f = java.util.Arrays.stream(m).filter(r -> r[0] == 0 && r[2] == 41000 && (r[1] >>> 24 & 0x20) == 0).findFirst().get()[1];
			// Flag bit 1 marks the key frame. The low 24 bits hold the size.
			assertTrue((f >>> 24 & 1) == 1 && (f & 0xffffff) > 1000, "first sample after the seek: " + (f & 0xffffff) + " bytes, flags " + (f >>> 24));
			for (int i = k + 1; i < v.length; i++) assertEquals(40, v[i] - v[i - 1]);
			// and the audio from there, silent samples from the new file's tables
			int[][] a = java.util.Arrays.stream(m).filter(r -> r[0] == 1 && r[2] >= 40000 && (r[1] >>> 24 & 0x20) == 0).toArray(int[][]::new);
			assertEquals(41000, a[0][2]);
			// Audio from the old tables would be the tone's frames, far above 100 bytes.
			for (int[] r : a) assertTrue((r[1] & 0xffffff) < 100, "audio sample of " + (r[1] & 0xffffff) + " bytes at " + r[2]);
		} finally {
			s.closeSource(true);
			g.dispose();
		}
	}

	@Test
	void flashVideo() throws Exception {
		ffmpeg("a.flv", with(AV, "-t", "4", "-c:v", "flv1", "-c:a", "mp3", "-ar", "44100"));
		FLVSource s = new FLVSource(new URL(httpServer() + "a.flv"), 0, null);
		DSMediaType[] t = s.getMediaTypes();
		assertEquals(320, t[0].getWidth());
		assertEquals(44100, (int) t[1].getSampleRate());
		// MP3 frames of 1152 samples at 44.1 kHz are 26 ms apart
		int[][] got = play(s, 50);
		int[] audio = java.util.Arrays.stream(got).filter(r -> r[0] == 1).mapToInt(r -> r[2]).sorted().toArray();
		// the video frames are 40 ms apart, the first at 25 ms
		assertEquals(40, t[0].getFrameTime());
		assertEquals(25, java.util.Arrays.stream(got).filter(r -> r[0] == 0).mapToInt(r -> r[2]).min().getAsInt());
		assertTrue(audio.length > 10);
		// 1152 / 44100 s is 26.1 ms, hence the 1 ms tolerance.
		for (int i = 1; i < audio.length; i++) assertEquals(26, audio[i] - audio[i - 1], 1);
	}

	@Test
	void mpeg4AndMatroska() throws Exception {
		// a small file: its first trak ends inside a read, where the second one begins; chunks of one to five samples (100 ms)
		ffmpeg("a.mp4", "-f", "lavfi", "-i", "testsrc=size=176x144:rate=10", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3", "-c:v", "libx264",
				"-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "+faststart", "-chunk_duration", "100000");
		MPEG4Source mp4 = new MPEG4Source(new URL(httpServer() + "a.mp4"), 0, null);
		assertEquals(144, mp4.getMediaTypes()[0].getHeight());
		assertEquals(44100, (int) mp4.getMediaTypes()[1].getSampleRate());
		int[][] m = play(mp4, 160);
		// all 30 frames, 100 ms apart from 0, and the audio from 0 too
		int[] v = java.util.Arrays.stream(m).filter(r -> r[0] == 0 && (r[1] >>> 24 & 0x20) == 0).mapToInt(r -> r[2]).toArray();
		// 3 s at 10 frames per second gives 30 frames.
		assertEquals(30, v.length);
		for (int i = 0; i < v.length; i++) assertEquals(100 * i, v[i]);
		assertTrue(java.util.Arrays.stream(m).filter(r -> r[0] == 1).count() > 100);
		assertEquals(0, java.util.Arrays.stream(m).filter(r -> r[0] == 1).mapToInt(r -> r[2]).min().getAsInt());
		int port = freePort();
		// ffmpeg serves the stream itself at real time (-re, -listen 1). The 500 ms sleep gives it
		// time to start listening.
		ffmpeg("http://127.0.0.1:" + port + "/a.mkv", with(with(new String[] {"-re"}, AV), "-t", "10", "-c:v", "libx264", "-pix_fmt", "yuv420p",
				"-g", "25", "-c:a", "aac", "-f", "matroska", "-listen", "1"));
		Thread.sleep(500);
		MKVSource mkv = new MKVSource(new URL("http://127.0.0.1:" + port + "/a.mkv"), 0, null);
		int[][] got = play(mkv, 20);
		assertEquals(320, mkv.getMediaTypes()[0].getWidth());
		assertEquals(44100, (int) mkv.getMediaTypes()[1].getSampleRate());
		assertTrue(got.length >= 20);
		// the Info element, CRC-32 first, holds the Duration as an 8-byte float
		assertEquals(10000, mkv.getSourceDuration());
	}

	@Test
	void matroskaFile() throws Exception {
		// 4 s, a key frame each second: the last cue is at about 3 s; the file URL is read as a Windows drive path, x: here, a link to /
		File f = ffmpeg("a.mkv", with(halves("160x120", 2), "-t", "4", "-c:v", "libx264", "-bf", "0", "-g", "25", "-c:a", "aac"));
		Path x = Paths.get("x:");
		// Creates a link named "x:" in the working directory. It is deleted in the outer finally,
		// so a failing run leaves nothing behind.
		Files.createSymbolicLink(x, Paths.get("/"));
		try {
			CountDownLatch done = new CountDownLatch(1);
			// The latch falls when the graph reports DONE, that is, at the stream's end.
			MKVSource s = new MKVSource(new URL("file://x" + f.getAbsolutePath()), 0, e -> { if (DSJUtils.getEventType(e) == DSFiltergraph.DONE) done.countDown(); });
			DSGraph g = s.createGraph(0);
			try {
				int[][] r = new int[0][];
				for (int i = 0; i < 50 && r.length < 20; i++, Thread.sleep(100)) { g.play(); r = pulled(g, 0); }
				// a seek past the last cue finds none: the source plays on, every frame in turn, through the plain second half to its end
				g.setTimeValue(3500);
				assertTrue(done.await(10, TimeUnit.SECONDS), "the stream's end after " + r.length + " samples");
				int[][] v = after(pulled(g, 0), 0, 0);
				// 4 s at 25 frames per second gives 100 frames: the seek skipped none.
				assertEquals(100, v.length);
				for (int i = 0; i < v.length; i++) assertEquals(v[0][2] + 40 * i, v[i][2]);
				// From 2000 ms on, every frame is either under 100 bytes or flagged as a key
				// frame.
				for (int[] t : after(v, 0, 2000)) assertTrue((t[1] & 0xffffff) < 100 || (t[1] >>> 24 & 1) == 1, (t[1] & 0xffffff) + " bytes at " + t[2]);
				// Audio reaches 3900 ms, close to the 4 s end.
				assertTrue(after(pulled(g, 0), 1, 3900).length > 0);
			} finally {
				s.closeSource(true);
				g.dispose();
			}
		} finally {
			Files.delete(x);
		}
	}

	@Test
	void motionJpeg() throws Exception {
		int port = freePort();
		// one colour at a fixed quality: every JPEG is as long as this one; the noise of the first half second grows the client's
		// buffer, so that each later part comes in one read ending at the boundary
		long jpeg = ffmpeg("blue.jpg", "-f", "lavfi", "-i", "color=c=blue:size=320x240", "-frames:v", "1", "-q:v", "5").length();
		ffmpeg("http://127.0.0.1:" + port + "/cam.mjpg", "-re", "-f", "lavfi", "-i", "color=c=blue:size=320x240:rate=10", "-vf", "noise=alls=100:allf=t:enable=lt(t\\,0.5)",
				"-t", "10", "-c:v", "mjpeg", "-q:v", "5", "-f", "mpjpeg", "-content_type", "multipart/x-mixed-replace;boundary=ffmpeg", "-listen", "1");
		Thread.sleep(500);
		MJPGNetworkSource s = new MJPGNetworkSource("http://127.0.0.1:" + port + "/cam.mjpg", null);
		DSMediaType t = s.getMediaTypes()[0];
		assertEquals(320, t.getWidth());
		assertEquals(10f, t.getFrameRate(), 3f);
		int[][] got = play(s, 10);
		// The mean spacing is 100 ms at 10 frames per second, within 20 ms.
		assertEquals(100, (got[got.length - 1][2] - got[0][2]) / (got.length - 1), 20);
		// one JPEG a sample, from its SOI, not from the part header before it (the part's closing CRLF and the boundary's dashes may follow)
		for (int[] r : got) assertEquals(jpeg, r[1] & 0xffffff, 4);
	}
}
