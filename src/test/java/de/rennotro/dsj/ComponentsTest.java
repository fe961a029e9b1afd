package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import de.rennotro.dsj.com.COMFactory;
import de.rennotro.dsj.com.IBasicAudio;
import de.rennotro.dsj.rc.VMRControls;
import de.rennotro.dsj.sink.DumpSink;
import de.rennotro.dsj.sink.NetworkSink;
import de.rennotro.dsj.sink.PlayoutSink;
import de.rennotro.dsj.xml.XMLUtils;

/** Jobs 4, 9 and 10: COM wrappers, renderer controls, sinks. */
class ComponentsTest {

	static final String ASYNC_SOURCE = "{E436EBB5-524F-11CE-9F53-0020AF0BA770}";

	@TempDir
	Path dir;

	@Test
	void comInterfaceOfFilter() throws Exception {
		DSMovie m = MovieTest.open(dir, null);
		DSFilter f = m.addFilterToGraph(DSFilterInfo.filterInfoForCLSID(ASYNC_SOURCE));
		IBasicAudio a = (IBasicAudio)COMFactory.queryInterface(m, f, COMFactory.IID_IBasicAudio);
		a.setVolume(0.5f);
		assertEquals(0.5f, a.getVolume());
		a.release();
		assertEquals(-3, assertThrows(DSJException.class, () -> a.getVolume()).getErrorCode());
		assertEquals(-44, assertThrows(DSJException.class, () -> COMFactory.queryInterface(m, f, "{00000000-0000-0000-0000-000000000000}")).getErrorCode());
		m.dispose();
	}

	@Test
	void vmrControlsKeepProcAmpInRange() throws Exception {
		File f = dir.resolve("a.avi").toFile();
		assertTrue(f.createNewFile());
		DSMovie m = new DSMovie(f.getPath(), DSFiltergraph.VMR9, null);
		VMRControls c = (VMRControls)m.getRendererControls();
		c.setContrast(0, 1.5f);
		assertEquals(1.5f, c.getContrast(0));
		assertEquals(-401, assertThrows(DSJException.class, () -> c.setContrast(0, 20f)).getErrorCode());
		m.dispose();
		// a headless graph has no renderer to control
		DSMovie h = new DSMovie(f.getPath(), DSFiltergraph.HEADLESS, null);
		assertEquals(-505, assertThrows(DSJException.class, () -> h.getRendererControls()).getErrorCode());
		h.dispose();
	}

	@Test
	void sinksFromPresetsConnect() throws Exception {
		DSEnvironment.loadDLL();
		Element sinks = (Element)XMLUtils.getContainerNode(XMLUtils.getContainerNode(DSEnvironment.getXMLSetup().getDocumentElement(), "modules", true), "sinkmodules", true);
		Element module = (Element)XMLUtils.createElement(sinks, "module");
		module.setAttribute("name", "Stand-in Out");
		((Element)XMLUtils.createElement(module, "filewriter")).setAttribute("clsid", ASYNC_SOURCE);
		PlayoutSink p = PlayoutSink.fromXML("stand-in out", null);
		assertEquals("File Source (Async.)", p.getWriterInfo().getName());
		NetworkSink n = NetworkSink.fromXML("Stand-in Out", "http://127.0.0.1:8080/");
		assertEquals(NetworkSink.WM_PUSH, n.majorType);
		assertEquals("http://127.0.0.1:8080/", n.getOutputPath());
		assertNull(PlayoutSink.fromXML("no such module", null));

		DSMovie m = MovieTest.open(dir, null);
		DumpSink d = new DumpSink(dir.resolve("dump.bin").toString(), 1);
		d.setDumpMode(DumpSink.DUMP_ORIGINAL);
		assertEquals(1, d.flags);
		assertEquals(-42, assertThrows(DSJException.class, () -> d.setVideoEncoder(null)).getErrorCode());
		m.connectSink(d);
		assertTrue(d.connected);
		assertEquals(-51, assertThrows(DSJException.class, () -> m.connectSink(d)).getErrorCode());
		m.dispose();
	}
}
