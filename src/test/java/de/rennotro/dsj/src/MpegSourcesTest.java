package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJService;
import de.rennotro.dsj.util.MPEGProgram;

/** Job 14: MPEG-TS over UDP and from a file (played and broadcast), MPEG-PS over HTTP. */
class MpegSourcesTest extends SourceTestBase {
	static final String[] AV = {"-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
		"-c:v", "mpeg2video", "-c:a", "mp2"};

	static String[] with(String[] a, String... b) {
		String[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	void transportStreamOverUdp() throws Exception {
		int port = freePort();
		// H.264 (a key frame each second) and AAC in datagrams of 188 to 752 bytes: both streams selected, samples of 1316 bytes
		ffmpeg("udp://127.0.0.1:" + port + "?pkt_size=752", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
				"-c:v", "libx264", "-g", "25", "-c:a", "aac", "-t", "8", "-f", "mpegts");
		TSNetworkSource s = new TSNetworkSource("127.0.0.1", port, 0, null);
		assertArrayEquals(new int[] {256, 257}, s.getProgramPIDs());
		assertArrayEquals(new int[] {27, 15}, s.getStreamTypes());
		int[][] got = play(s, 20);
		assertTrue(got.length >= 20);
		for (int[] r : got) assertArrayEquals(new int[] {2, 1316}, new int[] {r[0], r[1]});
	}

	/** Sends the files as they are to the UDP port given, in datagrams of 1316 bytes, each file over the time given (ms). */
	static Thread send(int port, File[] files, int... ms) {
		Thread t = new Thread(() -> {
			try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
				for (int k = 0; k < files.length; k++) {
					byte[] b = java.nio.file.Files.readAllBytes(files[k].toPath());
					for (int i = 0; i < b.length; i += 1316, Thread.sleep(ms[k] * 1316L / b.length))
						s.send(new java.net.DatagramPacket(b, i, Math.min(1316, b.length - i), java.net.InetAddress.getLoopbackAddress(), port));
				}
			} catch (Exception e) {}
		});
		t.start();
		return t;
	}

	@Test
	void secondProgramFromAFileAndOverUdp() throws Exception {
		// A: 320x240 (PMT 4096, PIDs 256/257), B: 352x288 (PMT 4097, PIDs 258/259)
		File ts = ffmpeg("ab.ts", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine", "-f", "lavfi", "-i",
				"testsrc=size=352x288:rate=25", "-f", "lavfi", "-i", "sine=frequency=880", "-map", "0:v", "-map", "1:a", "-map", "2:v", "-map", "3:a",
				"-program", "title=A:st=0:st=1", "-program", "title=B:st=2:st=3", "-c:v", "mpeg2video", "-c:a", "mp2", "-t", "4", "-f", "mpegts");
		TSFileSource first = new TSFileSource(ts.getPath(), null);
		MPEGProgram b = first.getPrograms()[1];
		first.closeSource(true);
		int port = freePort();
		Thread sender = send(port, new File[] {ts}, 4000);
		Source[] sources = {new TSNetworkSource("127.0.0.1", port, b, 0, null), new TSFileSource(ts.getPath(), b, 0, null)};
		for (Source s : sources) {
			assertArrayEquals(new int[] {258, 259}, ((MPEGSource) s).getProgramPIDs());
			DSGraph g = s.createGraph(0);
			// the sequence header in the format block, after the PIDs: width and height, 12 bits each
			byte[] fb = s.getMediaTypes()[0].getFormatBlock();
			assertArrayEquals(new int[] {352, 288}, new int[] {(fb[20] & 0xff) << 4 | (fb[21] & 0xff) >> 4, (fb[21] & 15) << 8 | fb[22] & 0xff}, s.getClass().getName());
			s.closeSource(true);
			g.dispose();
		}
		sender.interrupt();
	}

	@Test
	void programChangeUnderMonitorPat() throws Exception {
		// the program changes after 2 s: PMT 0x1000, PIDs 256/257, then service 2, PMT 0x1200, PIDs 768/769
		File a = ffmpeg("a.ts", with(AV, "-t", "2", "-f", "mpegts"));
		File b = ffmpeg("b.ts", with(AV, "-t", "3", "-mpegts_service_id", "2", "-mpegts_pmt_start_pid", "0x1200", "-mpegts_start_pid", "0x300", "-f", "mpegts"));
		int port = freePort();
		Thread sender = send(port, new File[] {a, b}, 2000, 3000);
		TSNetworkSource s = new TSNetworkSource("127.0.0.1", port, TSNetworkSource.MONITOR_PAT, null);
		assertArrayEquals(new int[] {256, 257}, s.getProgramPIDs());
		play(s, 1, () -> !sender.isAlive());
		assertArrayEquals(new int[] {768, 769}, s.getProgramPIDs());
		assertEquals(2, s.getPrograms().length);
	}

	@Test
	void elementaryStreamOverUdp() throws Exception {
		File m2v = ffmpeg("a.m2v", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "8", "-c:v", "mpeg2video");
		// the smallest I picture of the file: from its picture start code to the next
		byte[] m = java.nio.file.Files.readAllBytes(m2v.toPath());
		int minI = Integer.MAX_VALUE;
		for (int i = 0, start = -1; i + 5 < m.length; i++) if (m[i] == 0 && m[i + 1] == 0 && m[i + 2] == 1 && m[i + 3] == 0) {
			if (start >= 0 && (m[start + 5] >> 3 & 7) == 1) minI = Math.min(minI, i - start);
			start = i;
		}
		int port = freePort();
		ffmpeg("udp://127.0.0.1:" + port + "?pkt_size=1316", "-re", "-i", m2v.getPath(), "-c", "copy", "-f", "mpeg2video");
		ESNetworkSource s = new ESNetworkSource("udp://127.0.0.1:" + port + "/", 0, null);
		int[][] got = play(s, 20);
		assertEquals(240, s.getMediaTypes()[0].getHeight());
		// 25 fps: 40 ms a frame; I pictures whole
		int keys = 0;
		for (int i = 1; i < got.length; i++) assertTrue(got[i][0] == 0 && got[i][2] - got[i - 1][2] == 40);
		for (int[] r : got) if (r[1] >>> 24 == 1) {
			keys++;
			assertTrue((r[1] & 0xffffff) >= minI, (r[1] & 0xffffff) + " < " + minI);
		}
		assertTrue(keys > 0);
	}

	@Test
	void transportStreamFilePlayedAndBroadcast() throws Exception {
		File ts = ffmpeg("a.ts", with(AV, "-t", "2", "-f", "mpegts"));
		int port = freePort();
		TSNetworkSource[] received = new TSNetworkSource[1];
		Thread receiver = new Thread(() -> {
			try { received[0] = new TSNetworkSource("127.0.0.1", port, 0, null); } catch (Exception e) { e.printStackTrace(); }
		});
		receiver.start();
		TSFileSource file = new TSFileSource(ts.getPath(), null);
		assertArrayEquals(new int[] {2, 3}, file.getStreamTypes());
		DSGraph g = file.createGraph(0);
		file.broadcast("127.0.0.1:" + port, file.getPrograms(), 0);
		g.play();
		receiver.join(15000);
		int[][] got = pulled(g, (int) ((ts.length() + 1315) / 1316));
		file.closeSource(true);
		g.dispose();
		// every block, the last one too
		assertEquals((ts.length() + 1315) / 1316, got.length);
		// from the first to the last PCR of the file, also where the MP2 header search finds nothing (in this 1 s file)
		assertEquals(2000, file.getSourceDuration(), 100);
		TSFileSource shorter = new TSFileSource(ffmpeg("b.ts", with(AV, "-t", "1", "-f", "mpegts")).getPath(), null);
		// the prescan scans it after the sequence header the constructor waits for
		for (int i = 0; i < 20 && shorter.getSourceDuration() == 0; i++) Thread.sleep(100);
		assertEquals(1000, shorter.getSourceDuration(), 100);
		shorter.closeSource(true);
		// an H.264 stream too, scanned after its SPS
		TSFileSource avc = new TSFileSource(ffmpeg("c.ts", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
				"-t", "1", "-c:v", "libx264", "-g", "5", "-c:a", "mp2", "-f", "mpegts").getPath(), null);
		for (int i = 0; i < 20 && avc.getSourceDuration() == 0; i++) Thread.sleep(100);
		assertEquals(1000, avc.getSourceDuration(), 100);
		avc.closeSource(true);
		assertNotNull(received[0]);
		assertArrayEquals(file.getProgramPIDs(), received[0].getProgramPIDs());
		received[0].closeSource(true);
	}

	@Test
	void transportStreamFileSeeksLandOnPacketStarts() throws Exception {
		TSFileSource file = new TSFileSource(ffmpeg("a.ts", with(AV, "-t", "30", "-f", "mpegts")).getPath(), null);
		DSGraph g = file.createGraph(0);
		g.play();
		// the blocks the source hands on, recorded as a caller does, while it seeks every 1.5 s (the first 0x47 after the target is often inside a payload)
		DSJService rec = DSEnvironment.getService(g, DSJService.SRS, 0);
		rec.setParameter_String(DSJService.SRS_DIR, dir.toString());
		rec.setParameter_String(DSJService.SRS_FILE, "rec.ts");
		rec.initialize();
		for (int ms = 1500; ms < 30000; ms += 1500) {
			int n = pulled(g, 0).length;
			g.setTimeValue(ms);
			pulled(g, n + 3);
		}
		rec.shutdown();
		file.closeSource(true);
		g.dispose();
		byte[] b = java.nio.file.Files.readAllBytes(dir.resolve("rec.ts"));
		for (int i = 0; i < b.length; i += 188) assertEquals(0x47, b[i] & 0xff, "sync byte at " + i + " of " + b.length);
	}

	@Test
	void programStreamOverHttp() throws Exception {
		ffmpeg("a.m2v", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-c:v", "mpeg2video");
		Process mux = start("/usr/bin/python3", "-c", "import gi; gi.require_version('Gst', '1.0'); from gi.repository import Gst; Gst.init(None);"
				+ "p = Gst.parse_launch('filesrc location=a.m2v ! mpegvideoparse ! mpegpsmux ! filesink location=a.mpg'); p.set_state(Gst.State.PLAYING);"
				+ "p.get_bus().timed_pop_filtered(Gst.CLOCK_TIME_NONE, Gst.MessageType.EOS | Gst.MessageType.ERROR); p.set_state(Gst.State.NULL)");
		assertEquals(0, mux.waitFor());
		boolean[] done = new boolean[1];
		// the source's event -1 (bit 150): end of stream
		PSNetworkSource s = new PSNetworkSource(new java.net.URL(httpServer() + "a.mpg"), 0,
				e -> done[0] |= Integer.valueOf(-1).equals(e.getOldValue()) && Integer.valueOf(150).equals(e.getNewValue()));
		assertArrayEquals(new int[] {0xe0, -1}, s.getProgramPIDs());
		assertEquals(2, s.getStreamTypes()[0]);
		int[][] got = play(s, 10, () -> done[0]);
		assertTrue(got.length >= 10);
		assertArrayEquals(new int[] {2, 1316}, new int[] {got[0][0], got[0][1]});
		// the bytes the probing left, up to the end of the file
		long sum = 0, length = dir.resolve("a.mpg").toFile().length();
		for (int[] r : got) sum += r[1] & 0xffffff;
		assertTrue(sum > length / 2 && sum <= length, sum + " of " + length);
	}

	@Test
	void notATransportStreamOrNothingSending() throws Exception {
		File m2v = ffmpeg("a.m2v", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-c:v", "mpeg2video");
		assertEquals(-40, assertThrows(DSJException.class, () -> new TSFileSource(m2v.getPath(), null)).getErrorCode());
		int timeout = Source.TIMEOUT;
		NetworkSource.setConnectionTimeout(1000);
		try {
			assertEquals(-1201, assertThrows(DSJException.class, () -> new TSNetworkSource("127.0.0.1", freePort(), 0, null)).getErrorCode());
		} finally {
			NetworkSource.setConnectionTimeout(timeout);
		}
	}
}
