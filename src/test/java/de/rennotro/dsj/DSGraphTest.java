package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.src.Source;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DSGraphTest {

	@Test
	void compressedSourceDeliversWhatTheGraphPulls() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, e -> {
			if(DSJUtils.getEventType(e) == DSFiltergraph.DONE) done.countDown();
		});
		Source src = new Source() {
			public int getMinBufferTime() { return 120; }
		};
		CompressedJavaSource cjs = g.insertCompressedSourceFilter(0, new DSMediaType(DSMediaType.MT_AUDIO, 0x55, 0), src);
		g.setupComplete();
		// the first sample goes out at once, the others when 120 ms are buffered and the graph asks
		cjs.putSample(new JSampleBuffer(new byte[] {9, 0, 1, 2}, 1, 4, 0, 0, 40, 1));
		cjs.putSample(new JSampleBuffer(new byte[] {0, 1}, 0, 2, 40, 1, 40, 1));
		cjs.putSample(new JSampleBuffer(new byte[] {0}, 0, 1, 120, 3, 40, 1));
		cjs.putSample(new JSampleBuffer(new byte[] {0, 1, 2, 3, 4}, 0, 5, 80, 2, 40, 8));
		cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 130, 4, -1, SampleBuffer.SF_EOS));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		int[] r = g.nativeGetMultiParameter(g.getHandle(), -1, 0);
		g.dispose();
		// mode, length | flags << 24, time; the sample flagged 8 took its place by time
		assertArrayEquals(new int[] {1, 3 | 1 << 24, 0, 1, 2 | 1 << 24, 40, 1, 5 | 8 << 24, 80, 1, 1 | 1 << 24, 120}, Arrays.copyOf(r, 12));
	}

	private static final String FILTERS = "<FILTER ID=\"File_Source_(Async.)\" clsid=\"{E436EBB5-524F-11CE-9F53-0020AF0BA770}\"/>"
		+ "<FILTER ID=\"dsj_Dump\" clsid=\"{1209BB63-E9D1-4f03-AC25-426367DEB524}\"/>";

	@Test
	void graphFromXml() throws Exception {
		DSGraph g = new DSGraph("<graph>" + FILTERS + "<connect src=\"File_Source_(Async.)\" srcpin=\"Output\" dest=\"dsj_Dump\" destpin=\"Input\"/></graph>",
			DSFiltergraph.HEADLESS, null);
		assertTrue(g.getActive());
		DSFilter[] f = g.listFilters();
		assertEquals("dsj Dump", f[0].getName());
		assertEquals("File Source (Async.)", f[1].getName());
		assertSame(f[0], g.findFilterByName("dsj Dump"));
		g.dispose();
	}

	@Test
	void mistakesAreRefused() throws Exception {
		assertThrows(DSJException.class, () -> new DSGraph("<graph>" + FILTERS + "<connect src=\"dsj_Dump\" dest=\"Nothing\"/></graph>", DSFiltergraph.HEADLESS, null));
		assertEquals(-40, assertThrows(DSJException.class, () -> DSFiltergraph.createDSFiltergraph("c:/media/null", 0, null)).getErrorCode());
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		assertEquals(-2, assertThrows(DSJException.class, () -> g.getTime()).getErrorCode());
		assertEquals(-250, assertThrows(DSJException.class, () -> g.insertJavaAudioSource(16, 2, 96000f, 0, null, null)).getErrorCode());
		g.dispose();
	}
}
