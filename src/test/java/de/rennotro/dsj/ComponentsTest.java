/*
 * Tests the COM wrappers and DMOs, samples passing between Java filters and the graph, renderer
 * controls, sinks built from XML presets, and media types converted to native structures. Most
 * tests open their own graph through MovieTest.open on the temporary directory and dispose it at
 * the end.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import de.rennotro.dsj.com.COMFactory;
import de.rennotro.dsj.com.DMOAudioEffect;
import de.rennotro.dsj.com.TOCGenerator;
import de.rennotro.dsj.com.IBasicAudio;
import de.rennotro.dsj.rc.VMRControls;
import de.rennotro.dsj.sink.DumpSink;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.WMPushSink;
import de.rennotro.dsj.sink.NetworkSink;
import de.rennotro.dsj.sink.PlayoutSink;
import de.rennotro.dsj.xml.XMLUtils;

/** Jobs 4, 9 and 10: COM wrappers and DMOs, renderer controls and sample access, sinks. */
class ComponentsTest {

	/**
	 * The CLSID that DSEnvironmentTest gets from filterInfoForName for File Source (Async.).
	 */
	static final String ASYNC_SOURCE = "{E436EBB5-524F-11CE-9F53-0020AF0BA770}";

	@TempDir
	Path dir;

	@Test
	void comInterfaceOfFilter() throws Exception {
		DSMovie m = MovieTest.open(dir, null);
		DSFilter f = m.addFilterToGraph(DSFilterInfo.filterInfoForCLSID(ASYNC_SOURCE));
		IBasicAudio a = (IBasicAudio)COMFactory.queryInterface(m, f, COMFactory.IID_IBasicAudio);
		a.setVolume(0.5f);
		a.release();
		// A released wrapper refuses further calls with -3, and an unknown interface id gives -44.
		assertEquals(-3, assertThrows(DSJException.class, () -> a.getVolume()).getErrorCode());
		assertEquals(-44, assertThrows(DSJException.class, () -> COMFactory.queryInterface(m, f, "{00000000-0000-0000-0000-000000000000}")).getErrorCode());
		m.dispose();
	}

	@Test
	void dmoEffectsAndTableOfContents() throws Exception {
		DSMovie m = MovieTest.open(dir, null);
		DSFilter a = m.addFilterToGraph(DSEnvironment.getFilters(DSEnvironment.DMOCATEGORY_AUDIO_EFFECT)[0]);
		assertTrue(COMFactory.queryInterface(m, a, COMFactory.IID_IMediaObject) instanceof DMOAudioEffect);
		DSFilter v = m.addFilterToGraph(DSEnvironment.getFilters(DSEnvironment.DMOCATEGORY_VIDEO_EFFECT)[0]);
		TOCGenerator t = (TOCGenerator)COMFactory.queryInterface(m, v, COMFactory.IID_IMediaObject);
		// the table of contents is ready once the movie has played
		assertEquals(-43, assertThrows(DSJException.class, () -> t.getTableOfContents()).getErrorCode());
		m.play();
		TOCGenerator.TOCEntry[] e = t.getTableOfContents();
		assertEquals(1, e.length);
		// A single entry that spans the whole movie.
		assertEquals(m.getDuration(), e[0].getEndTime());
		m.dispose();
	}

	@Test
	void samplesBetweenJavaAndTheGraph() throws Exception {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics gr = red.getGraphics();
		gr.setColor(Color.RED);
		gr.fillRect(0, 0, 4, 4);
		// A one-slot array, because the lambda must reach a filter that exists only after the
		// graph is built.
		JavaSourceFilter[] src = new JavaSourceFilter[1];
		// Holds both persisted sample buffers and the Integer event type of overlay requests; the
		// asserts below filter them apart.
		Vector got = new Vector();
		CountDownLatch done = new CountDownLatch(1);
		DSGraph g = DSGraph.createJavaSourceGraph(DSFiltergraph.HEADLESS, 32, 24, 25f, null, null, false, e -> {
			int t = DSJUtils.getEventType(e);
			if(t == DSFiltergraph.VIDEO_BUFFER_REQUEST) src[0].setJavaImage(red);
			else if(t == DSFiltergraph.SAMPLE_BUFFER_FILLED) got.add(((DSSampleBuffer)e.getOldValue()).persist());
			else if(t == DSFiltergraph.OVERLAY_BUFFER_REQUEST) got.add(t);
			else if(t == DSFiltergraph.DONE) done.countDown();
		});
		src[0] = (JavaSourceFilter)g.findFilterByName("dsj_JavaSourceFilter");
		DSFilter fx = g.addFilterToGraph(DSEnvironment.getFilters(DSEnvironment.DMOCATEGORY_VIDEO_EFFECT)[0]);
		g.insertTransInPlaceFilter(src[0], null, fx, new JTransInPlaceFilter() {
			public int[] transform(DSSampleBuffer b) {
				b.getSample()[0] += 100;
				// Adds 100 to the first byte of each sample.
				return new int[] {0, 1};
			}
		}, 0);
		g.insertSampleAccessFilter(src[0], null, fx, DSSampleBuffer.THREAD_DS);
		g.insertOverlayFilter(0);
		// A second overlay filter is refused with -4.
		assertEquals(-4, assertThrows(DSJException.class, () -> g.insertOverlayFilter(0)).getErrorCode());
		g.play();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// what the graph found in the source's buffer (BGR of red) and in the transformed samples
		int[] r = g.nativeGetMultiParameter(g.getHandle(), -1, 0);
		assertArrayEquals(new int[] {800, 0xff00, 0, 820, 101 << 24 | 0x010101, 0, 800, 0xff00, 40, 820, 102 << 24 | 0x020202, 40,
			800, 0xff00, 80, 820, 103 << 24 | 0x030303, 80}, r);
		// One overlay buffer request per frame.
		assertEquals(3, got.stream().filter(o -> o.equals(DSFiltergraph.OVERLAY_BUFFER_REQUEST)).count());
		// each persisted sample keeps its bytes after the buffer moved on, and the access point's media type
		Object[] kept = got.stream().filter(o -> o instanceof JSampleBuffer).toArray();
		assertEquals(3, kept.length);
		for(int i = 0; i < 3; i++) {
			byte[] b = new byte[16];
			Arrays.fill(b, (byte)(i + 1));
			assertArrayEquals(b, ((JSampleBuffer)kept[i]).getSample());
			DSMediaType mt = ((JSampleBuffer)kept[i]).getMediaType();
			assertEquals(DSMediaType.MT_VIDEO, mt.getMajorType());
			// The media type kept with each sample matches the graph's frame size.
			assertEquals(g.getMediaDimension(), new java.awt.Dimension(mt.getWidth(), mt.getHeight()));
		}
		g.dispose();
	}

	@Test
	void vmrControlsKeepProcAmpInRange() throws Exception {
		File f = dir.resolve("a.avi").toFile();
		assertTrue(f.createNewFile());
		DSMovie m = new DSMovie(f.getPath(), DSFiltergraph.VMR9, null);
		VMRControls c = (VMRControls)m.getRendererControls();
		// kept in thousandths
		c.setContrast(0, 1.2345f);
		assertEquals(1.234f, c.getContrast(0));
		// 20 is out of range and is refused with -401.
		assertEquals(-401, assertThrows(DSJException.class, () -> c.setContrast(0, 20f)).getErrorCode());
		m.dispose();
		// a headless graph has no renderer to control
		DSMovie h = new DSMovie(f.getPath(), DSFiltergraph.HEADLESS, null);
		// Asking a headless graph for renderer controls gives -505.
		assertEquals(-505, assertThrows(DSJException.class, () -> h.getRendererControls()).getErrorCode());
		h.dispose();
	}

	@Test
	void sinksFromPresetsConnect() throws Exception {
		DSEnvironment.loadDLL();
		// Adds a sink module to the loaded setup's sinkmodules container, with a file writer of
		// the async source CLSID.
		Element sinks = (Element)XMLUtils.getContainerNode(XMLUtils.getContainerNode(DSEnvironment.getXMLSetup().getDocumentElement(), "modules", true), "sinkmodules", true);
		Element module = (Element)XMLUtils.createElement(sinks, "module");
		module.setAttribute("name", "Stand-in Out");
		((Element)XMLUtils.createElement(module, "filewriter")).setAttribute("clsid", ASYNC_SOURCE);
		// The lookup by module name ignores case.
		PlayoutSink p = PlayoutSink.fromXML("stand-in out", null);
		assertEquals(DSFilterInfo.filterInfoForCLSID(ASYNC_SOURCE).getName(), p.getWriterInfo().getName());
		NetworkSink n = NetworkSink.fromXML("Stand-in Out", "http://127.0.0.1:8080/");
		// The same module read as a network sink becomes a WM_PUSH sink that keeps the given URL.
		assertEquals(NetworkSink.WM_PUSH, n.majorType);
		assertEquals("http://127.0.0.1:8080/", n.getOutputPath());
		// An unknown module gives null, not an exception.
		assertNull(PlayoutSink.fromXML("no such module", null));

		DSMovie m = MovieTest.open(dir, null);
		DumpSink d = new DumpSink(dir.resolve("dump.bin").toString(), 1);
		d.setDumpMode(DumpSink.DUMP_ORIGINAL);
		assertEquals(1, d.flags);
		// A dump sink takes no video encoder and refuses one with -42.
		assertEquals(-42, assertThrows(DSJException.class, () -> d.setVideoEncoder(null)).getErrorCode());
		m.connectSink(d);
		assertTrue(d.connected);
		// Connecting the same sink twice gives -51.
		assertEquals(-51, assertThrows(DSJException.class, () -> m.connectSink(d)).getErrorCode());
		m.dispose();

		// a movie without audio exports to WMV with the default video profile, and tells its listeners
		Vector events = new Vector();
		DSMovie w = MovieTest.open(dir, events);
		FileSink f = new FileSink(dir.resolve("x.wmv").toString());
		w.connectSink(f);
		// Without audio the chosen video encoder is the default profile, whose path contains
		// videoinfoheader; the push sink below picks the same.
		assertTrue(f.getVideoEncoderInfo().getPath().contains("videoinfoheader"));
		assertTrue(MovieTest.received(events, DSFiltergraph.EXPORT_STARTED, -1));
		assertTrue(new WMPushSink(w, "http://127.0.0.1:8080/", null, false, null, null).getProfile().getPath().contains("videoinfoheader"));
		w.dispose();
	}

	@Test
	void mediaTypesGoToTheHostWhole() {
		// an MP3 wave format with its 12 extra bytes, and a VIDEO_INFO2 type without a block, convert back to whole structures
		DSMediaType mp3 = new DSMediaType(DSMediaType.MT_AUDIO, DSMediaType.AST_PCM, DSMediaType.WAVEFORMAT);
		mp3.setFormatBlock(new byte[12]);
		// 18 bytes of the base wave format plus the 12 extra bytes.
		assertEquals(18 + 12, mp3.toByteArray().length);
		DSMediaType vi2 = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_RGB24, DSMediaType.VIDEO_INFO2);
		vi2.configureVideoType(640, 480, 24, 0);
		assertEquals(112, vi2.toByteArray().length);
		// a rate of 0 stands for 25 fps, and a frame's size is counted in bytes
		assertEquals(40, vi2.getFrameTime());
		// Bytes per frame at 24 bits: 640 × 480 × 3 = 921600.
		assertEquals(640 * 480 * 3, vi2.getDataSize());
	}
}
