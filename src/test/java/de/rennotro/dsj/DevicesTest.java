package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.sink.DVPlayoutSink;
import de.rennotro.dsj.util.MPEGProgram;

/** Jobs 5, 6 and 7: capture devices, DV and HDV tape, DVD, on the stand-in's devices. */
class DevicesTest {

	/**
	 * A fresh directory per test; the capture and tape files go here.
	 */
	@TempDir
	Path dir;

	@Test
	void capturesFromListedCamera() {
		// Index 0 is the video list and index 1 the audio list, each ending with the "do not
		// render" entry.
		DSFilterInfo[][] d = DSCapture.queryDevices();
		// the stand-in lists one camera and no microphone; each list ends with "do not render"
		assertEquals(2, d[0].length);
		assertEquals(1, d[1].length);
		assertTrue(d[0][1].isNullInfo());
		// With no device named, the first listed camera is taken.
		DSCapture c = new DSCapture(DSFiltergraph.HEADLESS, null);
		assertEquals(d[0][0].getPath(), c.getActiveVideoDevice().getPath());
		assertEquals(DSCapture.PREVIEW, c.getState());
		// a device in use by one graph is refused to a second one
		assertEquals(-200, assertThrows(DSJException.class, () -> new DSCapture(DSFiltergraph.HEADLESS, null)).getErrorCode());
		// the video device's controls take values within their range, and no audio parameters
		CaptureDeviceControls k = c.getActiveVideoDevice().getControls();
		int[] r = k.getParameterRange(CaptureDeviceControls.BRIGHTNESS);
		// The top of the range, r[1], is accepted. One past it is refused with -401.
		k.setParameterValue(CaptureDeviceControls.BRIGHTNESS, r[1]);
		assertEquals(-401, assertThrows(DSJException.class, () -> k.setParameterValue(CaptureDeviceControls.BRIGHTNESS, r[1] + 1)).getErrorCode());
		assertEquals(-400, assertThrows(DSJException.class, () -> k.getCurrentValue(CaptureDeviceControls.MASTER_VOL)).getErrorCode());
		// recording toggles, and the capture file changes while armed and while recording
		File a = dir.resolve("a.avi").toFile();
		// Setting the file creates it at once and arms the capture.
		c.setCaptureFile(a.getPath(), null, null, false);
		assertTrue(a.exists());
		assertEquals(DSCapture.ARMED, c.getState());
		// With false, the file changes and the capture stays armed.
		c.changeCaptureFile(dir.resolve("b.avi").toString(), false);
		assertEquals(DSCapture.ARMED, c.getState());
		// Each record() switches between RECORDING and ARMED.
		c.record();
		assertEquals(DSCapture.RECORDING, c.getState());
		c.record();
		assertEquals(DSCapture.ARMED, c.getState());
		// With true, the change goes on recording.
		c.changeCaptureFile(dir.resolve("c.avi").toString(), true);
		assertEquals(DSCapture.RECORDING, c.getState());
		// This releases the camera, which a second graph is refused while this one holds it.
		c.dispose();
	}

	/** Each showing of the capture dialog starts afresh: open, close the window, cancel, open. It needs a display, so it runs in a JVM of its own under xvfb-run. */
	@Test
	void captureDialogShownAgain() throws Exception {
		// The classpath holds the test classes and the library, so the child JVM finds both
		// DialogUser and DSCapture.
		String cp = new File(DevicesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(DSCapture.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The library path and user.home are handed on so the child loads the same native library
		// and settings. With -a, xvfb-run picks a free display number.
		Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Duser.home=" + System.getProperty("user.home"),
				DialogUser.class.getName()).redirectErrorStream(true).start();
		// If the child hangs on a dialog nobody answers, this 60 s bound fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		StringBuilder answers = new StringBuilder();
		for(Scanner in = new Scanner(p.getInputStream()); in.hasNextLine(); ) {
			String line = in.nextLine();
			// Only the answer lines are kept. Merged stderr, such as stack traces, is dropped.
			if(line.matches("(open|close|cancel): .*")) answers.append(line).append(';');
		}
		// Closing the window and Cancel both give -210. The open after them still succeeds, so a
		// refused showing leaves nothing behind.
		assertEquals("open: opened;close: -210;cancel: -210;open: opened;", answers.toString());
	}

	/** Answers each showing of the dialog by its button or by closing its window. */
	static class DialogUser {
		public static void main(String[] args) throws Exception {
			// The frame serves only as the dialog's owner and is never shown.
			Frame host = new Frame();
			for(String answer : new String[] {"open", "close", "cancel", "open"}) {
				// The answering thread starts before fromUserDialog blocks this thread on the
				// modal dialog.
				Thread t = new Thread(() -> answer(answer));
				t.start();
				try {
					DSCapture.fromUserDialog(host, DSFiltergraph.HEADLESS, null).dispose();
					System.out.println(answer + ": opened");
				} catch(DSJException e) {
					System.out.println(answer + ": " + e.getErrorCode());
				}
				// Joining first means the next round's thread cannot find the dialog of this
				// round.
				t.join();
			}
			// The AWT threads started by the frame would keep the JVM alive, so it is ended here.
			System.exit(0);
		}

		static void answer(String answer) {
			try {
				JDialog[] d = new JDialog[1];
				// This polls every 50 ms for a showing JDialog. It loops until one appears,
				// bounded only by the parent's 60 s wait.
				while(d[0] == null) {
					Thread.sleep(50);
					for(Window w : Window.getWindows()) if(w instanceof JDialog && w.isShowing()) d[0] = (JDialog)w;
				}
				// Swing components are touched only on the event dispatch thread.
				EventQueue.invokeAndWait(() -> {
					// WINDOW_CLOSING is what the window's close box sends.
					if(answer.equals("close")) d[0].dispatchEvent(new WindowEvent(d[0], WindowEvent.WINDOW_CLOSING));
					else button(d[0].getContentPane(), answer).doClick();
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * This is a depth-first search by exact button text and returns null when none matches. A
		 * null then fails doClick, and the answer thread prints the exception.
		 */
		static AbstractButton button(Container c, String text) {
			AbstractButton found = null;
			for(Component k : c.getComponents()) {
				if(k instanceof AbstractButton && text.equals(((AbstractButton)k).getText())) return (AbstractButton)k;
				if(k instanceof Container && (found = button((Container)k, text)) != null) return found;
			}
			return null;
		}
	}

	@Test
	void unknownDeviceIsRefused() {
		DSFilterInfo gone = new DSFilterInfo("Gone Camera", "\\\\?\\gone#camera#0", 7);
		DSJException e = assertThrows(DSJException.class, () -> new DSCapture(DSFiltergraph.HEADLESS, gone, false, DSFilterInfo.doNotRender(), null));
		// Both tries must give this same code.
		assertEquals(0x80070002, e.getErrorCode());
		// the failed try leaves the device free, so a second one meets the same refusal, not "busy"
		e = assertThrows(DSJException.class, () -> new DSCapture(DSFiltergraph.HEADLESS, gone, false, DSFilterInfo.doNotRender(), null));
		assertEquals(0x80070002, e.getErrorCode());
	}

	@Test
	void tapeDevicesAnswer() {
		DSDVCam dv = new DSDVCam(DSFiltergraph.HEADLESS, null);
		assertEquals(DSDVCam.CAMERA, dv.getDeviceMode());
		// a capture from the camera to a file, whose file then changes
		File cam = dir.resolve("cam.avi").toFile();
		// The capture file is created as soon as it is set.
		dv.cameraToFile(cam.getPath(), null, false, false);
		assertTrue(cam.exists());
		dv.changeCaptureFile(dir.resolve("cam2.avi").toString(), false);
		// DV playout through the DV camera's filter, which a graph takes once
		DVPlayoutSink out = new DVPlayoutSink();
		// The first sink is connected. A second one is refused with -51.
		dv.connectSink(out);
		assertTrue(out.connected);
		assertEquals(-51, assertThrows(DSJException.class, () -> dv.connectSink(new DVPlayoutSink())).getErrorCode());
		dv.dispose();
		// the HDV device listed is the one a tape graph takes
		DSHDVTape hdv = new DSHDVTape(DSFiltergraph.HEADLESS, DSHDVTape.getHDVDevices()[0], null, null, null);
		assertTrue(hdv.getActive());
		MPEGProgram p = hdv.getPrograms()[0];
		assertEquals(hdv.getPMT_PID(), p.getPMT_PID());
		// The program's streams are the pair of PIDs and stream types the graph reports.
		assertArrayEquals(new int[][] {hdv.getProgramPIDs(), hdv.getStreamTypes()}, p.getStreams());
		hdv.dispose();
		// only the HDV source filter is taken
		assertEquals(-1, assertThrows(DSJException.class, () -> new DSHDVTape(DSFiltergraph.HEADLESS, DSFilterInfo.doNotRender(), null, null, null)).getErrorCode());
	}

	@Test
	void playsDvdFolder() throws Exception {
		// An empty file is enough; createNewFile returning true shows it was not there before.
		File ifo = dir.resolve("VIDEO_TS.IFO").toFile();
		assertTrue(ifo.createNewFile());
		// an IFO path means DVD playback of its folder
		DSDvd dvd = (DSDvd)DSFiltergraph.createDSFiltergraph(ifo.getPath(), DSFiltergraph.HEADLESS, null);
		assertTrue(dvd.getActive());
		dvd.play();
		assertEquals(1, dvd.getState());
		// The disc's chapter count must equal the sum over all titles, so subtracting each title's
		// count leaves 0.
		int chapters = dvd.getNumChapters();
		for(int t = 0; t < dvd.getNumTitles(); t++) chapters -= dvd.getNumChapters(t);
		assertEquals(0, chapters);
		// At least one title is required, else the sum above would be 0 trivially.
		assertTrue(dvd.getNumTitles() > 0);
		// no menu languages here: the first one is out of range
		assertEquals(-39, assertThrows(DSJException.class, () -> dvd.selectStream(DSDvd.DVD_MENU_LANGUAGE, 0)).getErrorCode());
		dvd.dispose();
		// without a path there is no disc in a drive here
		assertEquals(-150, assertThrows(DSJException.class, () -> DSFiltergraph.createDSFiltergraph("dvd", DSFiltergraph.HEADLESS, null)).getErrorCode());
	}
}
