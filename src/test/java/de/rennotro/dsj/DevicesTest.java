package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5, 6 and 7: capture devices, DV and HDV tape, DVD, on the stand-in's devices. */
class DevicesTest {

	@TempDir
	Path dir;

	@Test
	void capturesFromListedCamera() {
		DSFilterInfo[][] d = DSCapture.queryDevices();
		// the stand-in lists one camera and no microphone; each list ends with "do not render"
		assertEquals(2, d[0].length);
		assertEquals(1, d[1].length);
		assertEquals("Stand-in Camera", d[0][0].getName());
		assertTrue(d[0][1].isNullInfo());
		DSCapture c = new DSCapture(DSFiltergraph.HEADLESS, null);
		assertEquals(d[0][0].getPath(), c.getActiveVideoDevice().getPath());
		assertEquals(DSCapture.PREVIEW, c.getState());
		// a device in use by one graph is refused to a second one
		assertEquals(-200, assertThrows(DSJException.class, () -> new DSCapture(DSFiltergraph.HEADLESS, null)).getErrorCode());
		c.dispose();
	}

	@Test
	void unknownDeviceIsRefused() {
		DSFilterInfo gone = new DSFilterInfo("Gone Camera", "\\\\?\\gone#camera#0", 7);
		DSJException e = assertThrows(DSJException.class, () -> new DSCapture(DSFiltergraph.HEADLESS, gone, false, DSFilterInfo.doNotRender(), null));
		assertEquals(0x80070002, e.getErrorCode());
	}

	@Test
	void tapeDevicesAnswer() {
		DSDVCam dv = new DSDVCam(DSFiltergraph.HEADLESS, null);
		assertEquals(DSDVCam.CAMERA, dv.getDeviceMode());
		dv.dispose();
		DSHDVTape hdv = new DSHDVTape(DSFiltergraph.HEADLESS, null);
		assertEquals(0x100, hdv.getPMT_PID());
		assertArrayEquals(new int[] {0x810, 0x814}, hdv.getProgramPIDs());
		assertArrayEquals(new int[] {2, 3}, hdv.getStreamTypes());
		hdv.dispose();
		// only the HDV source filter is taken
		assertEquals(-1, assertThrows(DSJException.class, () -> new DSHDVTape(DSFiltergraph.HEADLESS, DSFilterInfo.doNotRender(), null, null, null)).getErrorCode());
	}

	@Test
	void playsDvdFolder() throws Exception {
		File ifo = dir.resolve("VIDEO_TS.IFO").toFile();
		assertTrue(ifo.createNewFile());
		DSDvd dvd = new DSDvd(ifo.getPath(), 0, DSFiltergraph.HEADLESS, null, null, null);
		assertTrue(dvd.getActive());
		dvd.play();
		assertEquals(1, dvd.getState());
		dvd.dispose();
		// without a path there is no disc in a drive here
		assertEquals(-150, assertThrows(DSJException.class, () -> DSFiltergraph.createDSFiltergraph("dvd", DSFiltergraph.HEADLESS, null)).getErrorCode());
	}
}
