/*
 * Tests the XML setup file, stored preferences, the version code, logging and filter lookup, all
 * against a setup created in a temporary directory shared by the whole class.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.w3c.dom.Element;

import de.rennotro.dsj.xml.XMLUtils;

class DSEnvironmentTest {

	@TempDir
	static File dir;
	static String path;

	/**
	 * Creates dsj.xml before DSEnvironment is pointed at the directory, so getSetupPath finds that
	 * file.
	 */
	@BeforeAll
	static void setup() {
		path = new File(dir, "dsj.xml").getAbsolutePath();
		assertNotNull(XMLUtils.getXMLSetup(path));
		DSEnvironment.setSetupPath(dir.getAbsolutePath());
	}

	@Test
	void setupSettingsAndLogging() {
		assertEquals(path, DSEnvironment.getSetupPath());

		DSEnvironment.storePreference("BGColor", "0x1F");
		// A hex value reads back as decimal, while the file keeps the text as stored.
		assertEquals("31", DSEnvironment.getXMLPreference("BGColor"));
		assertEquals("0x1F", XMLUtils.getElementByName(XMLUtils.getXMLSetup(path).getDocumentElement(), "preference", "BGColor", false).getAttribute("value"));
		// Storing null removes the element; reading it then gives "unknown".
		DSEnvironment.storePreference("BGColor", null);
		assertEquals("unknown", DSEnvironment.getXMLPreference("BGColor"));
		assertNull(XMLUtils.getElementByName(XMLUtils.getXMLSetup(path).getDocumentElement(), "preference", "BGColor", false));
		// a nested name whose first level is not there yet creates it, a second store finds it
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> DSEnvironment.storePreference("codec/h264", "a"));
		DSEnvironment.storePreference("codec/h264", "b");
		Element codec = XMLUtils.getElementByName(XMLUtils.getXMLSetup(path).getDocumentElement(), "preference", "codec", false);
		// The second store changes the existing child instead of adding one.
		assertEquals(1, codec.getElementsByTagName("codec").getLength());
		assertEquals("h264", ((Element)codec.getElementsByTagName("codec").item(0)).getAttribute("name"));
		assertEquals("b", ((Element)codec.getElementsByTagName("codec").item(0)).getAttribute("value"));
		// the native and jar versions, 16 bits each
		assertEquals(0x846, DSEnvironment.getVersionCode() & 0xffff);

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		DSEnvironment.setLogStream(new PrintStream(log, true));
		try {
			assertFalse(DSEnvironment.unlockDLL("key", 1, 2, 3));
			DSEnvironment.setDebugLevel(5);
			// Levels above 3 are capped at 3, so the level 4 message below is dropped.
			assertEquals(3, DSEnvironment.getDebugLevel());
			DSJUtils.logln(3, "shown");
			DSJUtils.logln(4, "hidden");
			DSEnvironment.setLogFlags(DSEnvironment.LF_TIMESTAMP);
			DSJUtils.logln(1, "stamped");
		} finally {
			DSEnvironment.setLogFlags(0);
			DSEnvironment.setDebugLevel(0);
			DSEnvironment.setLogStream(System.out);
		}
		// The stamped line starts with digits and a space; \R matches any line break.
		assertTrue(log.toString().matches("shown\\R\\d+ stamped\\R"), log.toString());
	}

	@Test
	void filtersAndEncoders() {
		DSFilterInfo fi = DSFilterInfo.filterInfoForName("File Source (Async.)");
		assertEquals("{E436EBB5-524F-11CE-9F53-0020AF0BA770}", fi.getCLSID());
		// CLSID lookup ignores case and braces.
		assertEquals(fi.getName(), DSFilterInfo.filterInfoForCLSID("e436ebb5-524f-11ce-9f53-0020af0ba770").getName());
		assertEquals(1, fi.getDownstreamPins().length);

		DSFilterInfo[][] enc = DSEnvironment.getEncoders();
		assertEquals(1, enc[0].length);
		assertEquals(1, enc[1].length);
		// Each encoder category lists only one null info.
		assertTrue(enc[0][0].isNullInfo() && enc[1][0].isNullInfo());
	}

	@Test
	void unknownFiltersAreRefused() {
		assertEquals(-10, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForName("no such filter")).getErrorCode());
		assertEquals(-10, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForCLSID("{00000000-0000-0000-0000-000000000000}")).getErrorCode());
		assertEquals(-39, assertThrows(DSJException.class, () -> DSFilterInfo.filterInfoForDll("filter.ax", "{E436EBB5-524F-11CE-9F53-0020AF0BA770}")).getErrorCode());
	}
}
