/*
 * Drives the digital TV and stream buffer classes headless. A channel scan is saved to a channel
 * list file and read back, a time-shift graph takes a capture file, and a DVR editing session sums
 * the sections appended to it. The scan depends on DSEnvironment's XML setup: its DSBDAGraph
 * channellist file attribute is pointed at a list in the temporary folder before any graph is
 * built.
 */
package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import de.rennotro.dsj.sbe.DVREditingSession;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.xml.XMLUtils;

/** Job 8: digital TV (scan, channel list, EPG) and DVR editing. */
class TelevisionTest {

	@TempDir
	Path dir;

	@Test
	void scannedChannelsGoToXmlAndBack() throws Exception {
		File list = dir.resolve("channels.xml").toFile();
		// One DVB-T network with a single 8 MHz frequency at 506000 kHz, so the scan below finds
		// exactly one channel there.
		Files.write(list.toPath(), "<channels><networks><network name=\"DVBT\"><frequencies><frequency khz=\"506000\" bandwidth=\"8\"/></frequencies></network></networks></channels>".getBytes());
		assertEquals(1, DSBDAGraph.getBDADevices().length);
		Element bda = (Element)XMLUtils.getContainerNode(DSEnvironment.getXMLSetup().getDocumentElement(), "DSBDAGraph", true);
		((Element)XMLUtils.getContainerNode(bda, "channellist", true)).setAttribute("file", list.getPath());
		DSBDAGraph g = new DSBDAGraph(DSBDAGraph.DVBT, DSFiltergraph.HEADLESS, null);
		BDAChannelInfo[] found = g.performChannelScan(0);
		assertEquals(1, found.length);
		assertEquals(506000, found[0].getFrequency());
		// The channels written here for DVBT are what the second graph reads back through
		// getChannelsFromXML.
		g.persistToXML(DSBDAGraph.DVBT, found);
		g.dispose();
		// a new graph reads the list back from the file and names the EPG events after it
		g = new DSBDAGraph(DSBDAGraph.DVBT, DSFiltergraph.HEADLESS, null);
		BDAChannelInfo[] read = g.getChannelsFromXML(DSBDAGraph.DVBT);
		assertEquals(1, read.length);
		assertTrue(read[0].equals(found[0]));
		assertEquals(found[0].getProgramName(), read[0].getProgramName());
		assertEquals(found[0].getProgramName(), g.getEPG()[0].programName);
		g.dispose();
		// Network type 4 is refused with -39.
		assertEquals(-39, assertThrows(DSJException.class, () -> new DSBDAGraph(4, DSFiltergraph.HEADLESS, null)).getErrorCode());
	}

	@Test
	void timeShiftGraphRecords() {
		String os = System.getProperty("os.name");
		// the stream buffer engine asks for Windows XP or later, which the stand-in stands for
		System.setProperty("os.name", "Windows 7");
		try {
			DSStreamBufferGraph g = new DSStreamBufferGraph(DSFiltergraph.HEADLESS, new StreamBufferFileSource(dir.resolve("in.dvr-ms").toString()), null);
			String rec = dir.resolve("rec.dvr-ms").toString();
			g.setCaptureFile(rec);
			// A second setCaptureFile keeps the first file, as the getCaptureFile check below
			// shows.
			g.setCaptureFile(dir.resolve("next.dvr-ms").toString());
			assertEquals(rec, g.getCaptureFile());
			// A capture file ending in .avi is refused with -39.
			assertEquals(-39, assertThrows(DSJException.class, () -> g.setCaptureFile(dir.resolve("rec.avi").toString())).getErrorCode());
			g.record();
			g.dispose();
		} finally {
			// Restores the real os.name so that tests run later in the same JVM see it.
			System.setProperty("os.name", os);
		}
	}

	@Test
	void dvrSessionAppendsSections() {
		File target = dir.resolve("cut.dvr-ms").toFile();
		DVREditingSession s = new DVREditingSession(target.getPath(), dir.toString());
		s.append(dir.resolve("rec.dvr-ms").toString(), 1000, 5000);
		s.append(dir.resolve("rec.dvr-ms").toString(), 0, 0);
		// 5000 - 1000 gives 4000 ms, and the 0 to 0 append adds nothing.
		assertEquals(4000, s.getCurrentLength());
		// sections shorter than 3 s are refused
		assertEquals(-39, assertThrows(DSJException.class, () -> s.append(target.getPath(), 1000, 3500)).getErrorCode());
		s.closeSession();
	}
}
