package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;

/** Peers on loopback for the network source tests: ffmpeg, an HTTP/1.1 file server, and what the stand-in records. */
abstract class SourceTestBase {
	@TempDir
	Path dir;
	final List<Process> peers = new ArrayList<>();
	final Vector events = new Vector();

	@AfterEach
	void stopPeers() {
		// JUnit makes a fresh instance for each test by default, so the list holds only this
		// test's peers.
		for (Process p : peers) p.destroyForcibly();
	}

	static int freePort() throws Exception {
		// The socket is closed on return, which frees the port for the peer to bind.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	Process start(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("peer" + peers.size() + ".log").toFile()).start();
		peers.add(p);
		return p;
	}

	/** ffmpeg with the arguments given, waited for when it writes a file. */
	File ffmpeg(String out, String... args) throws Exception {
		// Five slots beyond args: ffmpeg, -loglevel, error, -y, and the output last.
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg"; cmd[1] = "-loglevel"; cmd[2] = "error"; cmd[3] = "-y";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = out;
		Process p = start(cmd);
		// Outputs with "://" stream to a server and are left running. File outputs are waited for
		// and must exit with 0.
		if (out.indexOf("://") < 0) assertEquals(0, p.waitFor());
		return dir.resolve(out).toFile();
	}

	/** Serves the temp dir over HTTP/1.1, returns its base URL. */
	String httpServer() throws Exception {
		int port = freePort();
		return serve(port, "/usr/bin/python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1", "-p", "HTTP/1.1");
	}

	/** Starts an HTTP server peer listening on the loopback port given, waits until it accepts, returns its base URL. */
	String serve(int port, String... cmd) throws Exception {
		start(cmd);
		for (int i = 0; i < 50; i++) {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
		}
		return "http://127.0.0.1:" + port + "/";
	}

	/** What the stand-in took from the graph's sources: {mode, length | flags << 24, time} each. */
	static int[][] pulled(DSGraph g, int atLeast) throws Exception {
		Method get = DSFiltergraph.class.getDeclaredMethod("nativeGetMultiParameter", long.class, int.class, int.class);
		Method handle = DSFiltergraph.class.getDeclaredMethod("getHandle");
		get.setAccessible(true);
		handle.setAccessible(true);
		int[] r;
		// Polls every 100 ms, up to 10 s, for atLeast records. After that it returns whatever it
		// has, three ints per record.
		for (int i = 0; (r = (int[]) get.invoke(g, handle.invoke(g), -1, 0)).length < atLeast * 3 && i < 100; i++) Thread.sleep(100);
		int[][] s = new int[r.length / 3][];
		for (int i = 0; i < s.length; i++) s[i] = new int[] {r[3 * i], r[3 * i + 1], r[3 * i + 2]};
		return s;
	}

	/** Input arguments of media whose halves tell themselves apart by size: a noisy test pattern with a tone, from the second given a plain colour with silence. */
	static String[] halves(String size, int half) {
		// The comma inside gte() is escaped so the filtergraph parser does not split there.
		return new String[] {"-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25,noise=alls=10:allf=t,drawbox=c=blue:t=fill:enable=gte(t\\," + half + ")",
				"-f", "lavfi", "-i", "sine=frequency=440,volume=0:enable=gte(t\\," + half + ")"};
	}

	/** Seeks the playing graph into the second half of such media (made without B-frames) as a caller does, waits until video (0) and audio (1) have gone on
	 * a second past the target, and asserts that from their first sample after the seek on they are second-half samples (under 100 bytes but video key frames),
	 * times ascending from a second before the target to the end given; returns the samples pulled since the seek. */
	static int[][] seekIntoSecondHalf(DSGraph g, int to, int end) throws Exception {
		// The record count before the seek marks where the seek's samples begin.
		int from = pulled(g, 0).length;
		g.setTimeValue(to);
		int[][] r = new int[0][];
		// Waits up to 15 s until both streams have a sample at least a second past the target.
		for (int i = 0; i < 150 && !(after(r, 0, to + 1000).length > 0 && after(r, 1, to + 1000).length > 0); i++, Thread.sleep(100)) {
			int[][] all = pulled(g, 0);
			// Math.min keeps the range valid if fewer records come back than before.
			r = java.util.Arrays.copyOfRange(all, Math.min(from, all.length), all.length);
		}
		for (int m = 0; m < 2; m++) {
			int[][] s = after(r, m, to - 1000);
			assertTrue(after(r, m, to + 1000).length > 0, "stream " + m + " after the seek to " + to + ": " + s.length + " samples");
			for (int i = 0; i < s.length; i++) {
				assertTrue(s[i][2] <= end && (i == 0 || s[i][2] > s[i - 1][2]), "stream " + m + ": " + s[i][2] + " after " + (i == 0 ? to : s[i - 1][2]));
				// Only video samples with bit 1 in the flags byte may be 100 bytes or more.
				assertTrue((s[i][1] & 0xffffff) < 100 || m == 0 && (s[i][1] >>> 24 & 1) == 1, "stream " + m + ": " + (s[i][1] & 0xffffff) + " bytes at " + s[i][2]);
			}
		}
		return r;
	}

	/** The samples of the stream given from its first one at or past the time given on. */
	static int[][] after(int[][] r, int mode, int time) {
		// Records with bit 0x20 in the flags byte are dropped. The cut is at the first sample at
		// or past time in pulled order, so later samples with earlier times are kept.
		int[][] s = java.util.Arrays.stream(r).filter(x -> x[0] == mode && (x[1] >>> 24 & 0x20) == 0).toArray(int[][]::new);
		int k = 0;
		while (k < s.length && s[k][2] < time) k++;
		return java.util.Arrays.copyOfRange(s, k, s.length);
	}

	/** Builds and plays the source's graph, returns the first samples the stand-in pulled. */
	int[][] play(Source s, int atLeast) throws Exception {
		return play(s, atLeast, () -> true);
	}

	/** The same, with the graph kept running until the condition holds (10 s at most). */
	int[][] play(Source s, int atLeast, java.util.function.BooleanSupplier until) throws Exception {
		DSGraph g = s.createGraph(0);
		try {
			// a source that buffers first takes play once its buffers are filled
			int[][] r = new int[0][];
			// play is called again each round because a buffering source only starts once its
			// buffers are full.
			for (int i = 0; i < 50 && r.length < atLeast; i++, Thread.sleep(100)) {
				g.play();
				r = pulled(g, 0);
			}
			for (int i = 0; i < 100 && !until.getAsBoolean(); i++) Thread.sleep(100);
			return pulled(g, atLeast);
		} finally {
			s.closeSource(true);
			g.dispose();
		}
	}
}
