package de.rennotro.dsj;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3 and 11: play a media file, its frames into Java, edit its selection, the SwingMovieController bar. */
class MovieTest {

	@TempDir
	Path dir;

	/** A short clip made by ffmpeg, played headless. */
	static DSMovie open(Path dir, Vector events) throws Exception {
		File f = dir.resolve("clip.avi").toFile();
		if(!f.exists()) assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
				"-i", "testsrc=size=64x48:rate=10:duration=1", f.getPath()).inheritIO().start().waitFor());
		DSFiltergraph g = DSFiltergraph.createDSFiltergraph(f.getPath(), DSFiltergraph.HEADLESS, events == null ? null : e -> events.add(e));
		assertTrue(g instanceof DSMovie);
		return (DSMovie)g;
	}

	static boolean received(Vector events, int type, int value) throws InterruptedException {
		for(int i = 0; i < 100; i++, Thread.sleep(20)) {
			for(Object o : events.toArray()) {
				PropertyChangeEvent e = (PropertyChangeEvent)o;
				if(DSJUtils.getEventType(e) == type && DSJUtils.getEventValue_int(e) == value) return true;
			}
		}
		return false;
	}

	@Test
	void playsFileAndTellsListeners() throws Exception {
		Vector events = new Vector();
		DSMovie m = open(dir, events);
		m.play();
		assertEquals(1, m.getState());
		m.pause();
		assertEquals(0, m.getState());
		m.stop();
		assertEquals(-1, m.getState());
		m.setTimeFormat(DSMovie.TIME_FORMAT_FRAMES);
		assertTrue(received(events, DSFiltergraph.TIME_FORMAT_CHANGED, DSMovie.TIME_FORMAT_FRAMES));
		m.dispose();
	}

	@Test
	void framesIntoJava() throws Exception {
		DSMovie h = open(dir, null);
		assertNull(h.getImage());
		DSFiltergraph g = DSFiltergraph.createDSFiltergraph(dir.resolve("clip.avi").toString(), DSFiltergraph.JAVA_POLL, null);
		// the stand-in's frame holds its row number in each byte; rows come bottom-up unless flipped
		BufferedImage im = g.getImage();
		assertEquals(320, im.getWidth());
		assertEquals(240, im.getHeight());
		byte[] px = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
		assertEquals(239, px[0] & 0xff);
		assertEquals(1, g.flipImage(1));
		assertSame(px, g.getData());
		assertEquals(0, px[0]);
		assertEquals(239, px[px.length - 1] & 0xff);
		g.dispose();
		h.dispose();
	}

	@Test
	void missingFileIsRefused() {
		DSJException e = assertThrows(DSJException.class, () -> DSFiltergraph.createDSFiltergraph(dir.resolve("none.avi").toString(), DSFiltergraph.HEADLESS, null));
		assertEquals(0x80070002, e.getErrorCode());
	}

	@Test
	void selectionIsSetAndChecked() throws Exception {
		DSMovie m = open(dir, null);
		int d = m.getDuration();
		assertTrue(d > 0);
		m.setSelection(d / 4, d / 2);
		assertEquals(d / 4, m.getSelectionStart());
		assertEquals(d / 2, m.getSelectionEnd());
		assertEquals(-121, assertThrows(DSJException.class, () -> m.setSelection(d / 2, d / 4)).getErrorCode());
		assertEquals(-121, assertThrows(DSJException.class, () -> m.setSelection(0, d + 1)).getErrorCode());
		m.dispose();
	}

	@Test
	void controllerBarSelectsOnPressAndDrag() throws Exception {
		DSMovie m = open(dir, null);
		int d = m.getDuration();
		SwingMovieController c = new SwingMovieController();
		c.setFiltergraph(m);
		JComponent bar = (JComponent)c.getComponent(0);
		bar.setSize(404, 10);
		MouseEvent press = new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 101, 5, 1, false);
		for(MouseListener l : bar.getMouseListeners()) l.mousePressed(press);
		// the first press selects up to the end and puts the start handle under the mouse
		assertEquals((int)(101 * (d / 404f)), m.getSelectionStart());
		assertEquals(d, m.getSelectionEnd(), 1);
		MouseEvent drag = new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 202, 5, 0, false);
		for(MouseMotionListener l : bar.getMouseMotionListeners()) l.mouseDragged(drag);
		assertEquals((int)(202 * (d / 404f)), m.getSelectionStart());
		// a graph that is no DSMovie has no selection: presses are ignored
		c.setFiltergraph(null);
		for(MouseListener l : bar.getMouseListeners()) l.mousePressed(press);
		assertEquals((int)(202 * (d / 404f)), m.getSelectionStart());
		m.dispose();
	}
}
