/*
 * JUnit tests that drive a headless DSGraph through its Java-facing calls: compressed sources fed
 * with JSampleBuffer samples, an AsyncSource reading from a local HTTP server, a JSink joined to
 * running sources, graphs built from XML, and the error codes returned for bad input. Most tests
 * wait for the DONE event through the callback given when the graph is created. They then read
 * back the graph's record of its deliveries with nativeGetMultiParameter(handle, -1, 0), and
 * dispose the graph at the end. Each test builds its own graph.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DSGraphTest {

	@Test
	void compressedSourceDeliversWhatTheGraphPulls() throws Exception {
		// The latch lets the test block until the callback sees DONE, and the 5 second await turns
		// a hang into a failure instead of a fixed sleep.
		CountDownLatch done = new CountDownLatch(1);
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, e -> {
			if(DSJUtils.getEventType(e) == DSFiltergraph.DONE) done.countDown();
		});
		Source src = new Source() {
			// These 120 ms are the buffering the comment below refers to.
			public int getMinBufferTime() { return 120; }
		};
		CompressedJavaSource cjs = g.insertCompressedSourceFilter(0, new DSMediaType(DSMediaType.MT_AUDIO, 0x55, 0), src);
		g.setupComplete();
		// the first sample goes out at once, the others when 120 ms are buffered and the graph asks
		cjs.putSample(new JSampleBuffer(new byte[] {9, 0, 1, 2}, 1, 4, 0, 0, 40, 1));
		cjs.putSample(new JSampleBuffer(new byte[] {0, 1}, 0, 2, 40, 1, 40, 1));
		cjs.putSample(new JSampleBuffer(new byte[] {0}, 0, 1, 120, 3, 40, 1));
		// Put after the 120 ms sample but timed at 80 ms; the expected result lists it third,
		// between 40 and 120.
		cjs.putSample(new JSampleBuffer(new byte[] {0, 1, 2, 3, 4}, 0, 5, 80, 2, 40, 8));
		// The end-of-stream sample carries no byte range and adds no entry to the result; it is
		// what leads to DONE.
		cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 130, 4, -1, SampleBuffer.SF_EOS));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Each delivered sample comes back as three ints; the first sample, bytes 1 to 4 of its
		// array with flags 1 at time 0, gives 1, 3 | 1 << 24 = 16777219, 0.
		int[] r = g.nativeGetMultiParameter(g.getHandle(), -1, 0);
		g.dispose();
		// mode, length | flags << 24, time; the sample flagged 8 took its place by time
		assertArrayEquals(new int[] {1, 3 | 1 << 24, 0, 1, 2 | 1 << 24, 40, 1, 5 | 8 << 24, 80, 1, 1 | 1 << 24, 120}, r);
	}

	@Test
	void twoCompressedSourcesEndOnce() throws Exception {
		// A counter rather than a latch, so a second DONE shows up as 2.
		java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, e -> {
			if(DSJUtils.getEventType(e) == DSFiltergraph.DONE) done.incrementAndGet();
		});
		Source src = new Source() {};
		CompressedJavaSource video = g.insertCompressedSourceFilter(0, new DSMediaType(DSMediaType.MT_VIDEO, 0x34363248, 0), src);
		CompressedJavaSource audio = g.insertCompressedSourceFilter(0, new DSMediaType(DSMediaType.MT_AUDIO, 0x55, 0), src);
		g.setupComplete();
		for(CompressedJavaSource c : new CompressedJavaSource[] {video, audio}) {
			c.putSample(new JSampleBuffer(new byte[] {0}, 1, 1, 0, 0, 40, 1));
			c.putSample(new JSampleBuffer(new byte[1], -1, -1, 40, 1, -1, SampleBuffer.SF_EOS));
		}
		// Polls for up to 5 s for the first DONE, then waits 200 ms more so an end from the other
		// source is counted as well.
		for(int i = 0; i < 50 && done.get() == 0; i++) Thread.sleep(100);
		Thread.sleep(200);
		int ends = done.get();
		// the shutdown that the first source's end scheduled, 500 ms on, doesn't follow the end of both
		Thread.sleep(800);
		g.dispose();
		assertTrue(ends > 0);
		// Equal only if no DONE arrived during the 800 ms wait.
		assertEquals(ends, done.get());
	}

	@Test
	void asyncSourceReadsUrl() throws Exception {
		// No server is expected on port 1, so construction must fail with error code -42.
		assertEquals(-42, assertThrows(DSJException.class, () -> new AsyncSource(new URL("http://127.0.0.1:1/a.mp4"), null)).getErrorCode());
		// Port 0 takes a free port; the backlog of 1 is enough for the one client.
		try(ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try(Socket s = ss.accept()) {
					// The request is read once and ignored.
					s.getInputStream().read(new byte[4096]);
					// head and body in one write; more than the client has available at first
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					o.write("HTTP/1.0 200 OK\r\nContent-Length: 400000\r\n\r\n".getBytes());
					o.write(new byte[400000]);
					s.getOutputStream().write(o.toByteArray());
				} catch(Exception e) {}
			}).start();
			CountDownLatch done = new CountDownLatch(1);
			AsyncSource src = new AsyncSource(new URL("http://127.0.0.1:" + ss.getLocalPort() + "/a.mpg"), e -> {
				if(DSJUtils.getEventType(e) == DSFiltergraph.DONE) done.countDown();
			});
			DSGraph g = src.createGraph(DSFiltergraph.HEADLESS);
			assertTrue(done.await(5, TimeUnit.SECONDS));
			// mode, bytes read, bytes still available: the whole body in reads of 4096
			int[] r = g.nativeGetMultiParameter(g.getHandle(), -1, 0);
			// 400000 / 4096 gives 97 full reads (397312 bytes) and one of 2688, so 98 reads of
			// three ints each, 294 in all.
			assertEquals(98 * 3, r.length);
			for(int i = 0; i < r.length; i += 3) assertArrayEquals(new int[] {2, i < r.length - 3 ? 4096 : 400000 % 4096}, new int[] {r[i], r[i + 1]});
			assertEquals(0, r[r.length - 1]);
			// a seek to 5 s of the 10: the source is asked for byte 200000 (answering no bytes and the 200000 left from there) and read on to its end
			g.setTimeValue(5000);
			int[] s = r;
			// Polls up to 50 times, 100 ms apart. The 200000 bytes give 48 reads of 4096 and one
			// of 3392, which with the zero-byte answer makes 50 new triples.
			for(int i = 0; i < 50 && s.length < r.length + 50 * 3; i++, Thread.sleep(100)) s = g.nativeGetMultiParameter(g.getHandle(), -1, 0);
			g.dispose();
			assertEquals(r.length + 50 * 3, s.length);
			assertArrayEquals(new int[] {2, 0, 200000}, java.util.Arrays.copyOfRange(s, r.length, r.length + 3));
			// left counts down from 200000; after the first read it is 195904, and the last read
			// of 3392 leaves 0.
			for(int i = r.length + 3, left = 200000, n; i < s.length; i += 3) {
				n = Math.min(4096, left);
				assertArrayEquals(new int[] {2, n, left -= n}, java.util.Arrays.copyOfRange(s, i, i + 3));
			}
		}
	}

	@Test
	void streamSinkWritesTheStreamSamples() throws Exception {
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		Source src = new Source() {};
		CompressedJavaSource ts = g.insertCompressedSourceFilter(2, new DSMediaType(DSMediaType.MT_STREAM, 125, 3), src);
		CompressedJavaSource audio = g.insertCompressedSourceFilter(2, new DSMediaType(DSMediaType.MT_AUDIO, 0x55, 0), src);
		g.setupComplete();
		// This sample goes in before the sink exists and, as the expected bytes show, is not
		// written.
		ts.putSample(new JSampleBuffer(new byte[] {0}, 0, 1, 0, 0, 40, 0));
		// as the recording service does: the sink joins the running sources
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sink gets only the stream's media type; the audio sample below reaches it but does
		// not appear in the output.
		JSink sink = JSink.create(15, g, out, new DSMediaType[] {ts.getMediaType()}, 0);
		ts.setSink(sink);
		audio.setSink(sink);
		ts.putSample(new JSampleBuffer(new byte[] {1, 2, 3}, 0, 3, 40, 1, 40, 0));
		audio.putSample(new JSampleBuffer(new byte[] {9}, 0, 1, 40, 1, 40, 0));
		ts.putSample(new JSampleBuffer(new byte[] {4, 5}, 0, 2, 80, 2, 40, 0));
		// Checked right after putSample with no wait, so the writes must have happened by the time
		// the calls return.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out.toByteArray());
		sink.close();
		g.dispose();
	}

	/**
	 * Two filter declarations, by ID and clsid, shared by the XML tests.
	 */
	private static final String FILTERS = "<FILTER ID=\"File_Source_(Async.)\" clsid=\"{E436EBB5-524F-11CE-9F53-0020AF0BA770}\"/>"
		+ "<FILTER ID=\"dsj_Dump\" clsid=\"{1209BB63-E9D1-4f03-AC25-426367DEB524}\"/>";

	@Test
	void graphFromXml() throws Exception {
		DSGraph g = new DSGraph("<graph>" + FILTERS + "<connect src=\"File_Source_(Async.)\" srcpin=\"Output\" dest=\"dsj_Dump\" destpin=\"Input\"/></graph>",
			DSFiltergraph.HEADLESS, null);
		assertTrue(g.getActive());
		DSFilter[] f = g.listFilters();
		// Display names use spaces where the IDs have underscores, and the filter declared second
		// is listed first.
		assertEquals("dsj Dump", f[0].getName());
		assertEquals("File Source (Async.)", f[1].getName());
		assertSame(f[0], g.findFilterByName("dsj Dump"));
		g.dispose();
		// the same graph read from a stream that, like a socket's, reports nothing available ahead
		String xml = "<graph>" + FILTERS + "</graph>";
		// available() always reports 0, so the graph must be read to the end of the stream rather
		// than stopping when nothing is reported ahead.
		g = new DSGraph(new FilterInputStream(new ByteArrayInputStream(xml.getBytes())) { public int available() { return 0; } }, DSFiltergraph.HEADLESS, null);
		assertEquals(2, g.listFilters().length);
		g.dispose();
	}

	@Test
	void mistakesAreRefused() throws Exception {
		// A connect that names a filter not declared in the graph must be refused.
		assertThrows(DSJException.class, () -> new DSGraph("<graph>" + FILTERS + "<connect src=\"dsj_Dump\" dest=\"Nothing\"/></graph>", DSFiltergraph.HEADLESS, null));
		assertEquals(-40, assertThrows(DSJException.class, () -> DSFiltergraph.createDSFiltergraph("c:/media/null", 0, null)).getErrorCode());
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		// getTime on a graph that has had no sources set up must fail with -2.
		assertEquals(-2, assertThrows(DSJException.class, () -> g.getTime()).getErrorCode());
		assertEquals(-250, assertThrows(DSJException.class, () -> g.insertJavaAudioSource(16, 2, 96000f, 0, null, null)).getErrorCode());
		g.dispose();
	}
}
