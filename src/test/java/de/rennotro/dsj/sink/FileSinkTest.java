/*
 * Registers a sink module in the XML setup and checks what FileSink.fromXML builds from it: the
 * output path is kept, the missing folder is created, the muxer and writer are found by CLSID, and
 * an unknown module name gives null.
 */
package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FileSinkTest {

	/**
	 * getElementsByTagName searches all descendants, so the first match at any depth is reused;
	 * only when there is none is a new element appended directly under parent.
	 */
	private static Element child(Document doc, Element parent, String name) {
		Element e = (Element)parent.getElementsByTagName(name).item(0);
		return e != null ? e : (Element)parent.appendChild(doc.createElement(name));
	}

	@Test
	void sinkFromXmlModule(@TempDir File dir) {
		DSEnvironment.getFilters(4);
		Document doc = DSEnvironment.getXMLSetup();
		Element module = (Element)child(doc, child(doc, doc.getDocumentElement(), "modules"), "sinkmodules").appendChild(doc.createElement("module"));
		module.setAttribute("name", "graphTestSink");
		((Element)module.appendChild(doc.createElement("muxer"))).setAttribute("clsid", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
		// braces are added where missing
		((Element)module.appendChild(doc.createElement("filewriter"))).setAttribute("clsid", "E436EBB5-524F-11CE-9F53-0020AF0BA770");

		String target = dir + "/new/test.avi";
		FileSink sink = FileSink.fromXML("graphTestSink", target);
		// fromXML has created the missing "new" folder of the target path.
		assertTrue(new File(dir, "new").isDirectory());
		assertEquals(target, sink.getOutputPath());
		assertEquals("dsj_Dump", sink.getMultiplexerInfo().getName());
		assertEquals(DSFilterInfo.filterInfoForCLSID("{E436EBB5-524F-11CE-9F53-0020AF0BA770}").getName(), sink.getWriterInfo().getName());
		// The module names no video encoder, so its info is the null info.
		assertTrue(sink.getVideoEncoderInfo().isNullInfo());
		assertNull(FileSink.fromXML("noSuchSink", target));
	}
}
