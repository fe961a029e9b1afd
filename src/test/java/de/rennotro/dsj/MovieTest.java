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

import de.rennotro.dsj.edit.EffectDescription;
import de.rennotro.dsj.edit.TrackEffect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3 and 11: play a media file, its frames into Java, edit its selection, the SwingMovieController bar. */
class MovieTest {

	/**
	 * An instance field gives each test a fresh directory, so each test makes its own clip.
	 */
	@TempDir
	Path dir;

	/** A short clip made by ffmpeg, played headless. */
	static DSMovie open(Path dir, Vector events) throws Exception {
		// This makes 10 frames of 64 × 48 (1 s at 10 fps), only when the file is missing, so later
		// opens in the same test reuse it. A non-zero exit fails the test.
		File f = dir.resolve("clip.avi").toFile();
		if(!f.exists()) assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
				"-i", "testsrc=size=64x48:rate=10:duration=1", f.getPath()).inheritIO().start().waitFor());
		// With no vector there is no listener at all.
		DSFiltergraph g = DSFiltergraph.createDSFiltergraph(f.getPath(), DSFiltergraph.HEADLESS, events == null ? null : e -> events.add(e));
		assertTrue(g instanceof DSMovie);
		return (DSMovie)g;
	}

	/**
	 * This polls for up to 100 × 20 ms = 2 s. toArray takes a snapshot, so events added meanwhile
	 * by the listener thread cannot break the loop.
	 */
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
		// The states are 1 playing, 0 paused and -1 stopped.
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
		// A headless graph gives no image.
		assertNull(h.getImage());
		DSFiltergraph g = DSFiltergraph.createDSFiltergraph(dir.resolve("clip.avi").toString(), DSFiltergraph.JAVA_POLL, null);
		// the stand-in's frame holds its row number in each byte; rows come bottom-up unless flipped
		BufferedImage im = g.getImage();
		assertEquals(g.getMediaDimension().width, im.getWidth());
		assertEquals(g.getMediaDimension().height, im.getHeight());
		byte[] px = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
		int last = im.getHeight() - 1;
		// Rows come bottom-up, so with a height of 48 the first byte holds 47.
		assertEquals(last, px[0] & 0xff);
		// The flip works in place: getData returns the same array the image shows.
		assertEquals(1, g.flipImage(1));
		assertSame(px, g.getData());
		assertEquals(0, px[0]);
		assertEquals(last, px[px.length - 1] & 0xff);
		// in J2D mode the frame comes in as the graph signals it, once played
		DSFiltergraph j = DSFiltergraph.createDSFiltergraph(dir.resolve("clip.avi").toString(), DSFiltergraph.J2D, null);
		byte[] jpx = ((DataBufferByte)j.getImage().getRaster().getDataBuffer()).getData();
		// The image stays blank until played, so the first byte is still 0.
		assertEquals(0, jpx[0]);
		j.play();
		// This waits up to 2 s for the first frame.
		for(int i = 0; i < 100 && jpx[0] == 0; i++) Thread.sleep(20);
		assertEquals(last, jpx[0] & 0xff);
		j.dispose();
		g.dispose();
		h.dispose();
	}

	@Test
	void editsTracksAndEffects() throws Exception {
		// This only makes the clip file.
		open(dir, null).dispose();
		String clip = dir.resolve("clip.avi").toString();
		DSMovie m = new DSMovie(clip, DSMovie.INIT_EDITABLE, null);
		assertEquals(2, m.getTrackCount());
		MovieTrack v = m.getIndTrackType(0, 0), a = m.getIndTrackType(1, 0);
		int out = v.getDuration();
		// an effect is clamped to its track and moves with it; the timeline out moves with the in
		v.addEffect(EffectDescription.createForType(EffectDescription.ALPHA), 100, out + 1000);
		TrackEffect fx = v.getIndTrackEffect(0);
		assertEquals("Alpha", fx.getName());
		assertEquals(out, fx.getDuration());
		// Moving the track by 500 takes its effect from 100 to 600 and lengthens both to out +
		// 500.
		v.setOffset(500);
		assertEquals(out + 500, v.getDuration());
		assertEquals(1, v.getEffectCount());
		assertEquals(600, fx.getOffset());
		assertEquals(out + 500, fx.getDuration());
		v.addEffect(EffectDescription.createForType(EffectDescription.SMPTE_WIPE), 500, out);
		assertEquals("SMPTE Wipe", v.getTrackEffect(EffectDescription.SMPTE_WIPE, null).getName());
		// a clip added gets its tracks; the tracks there keep the times set
		m.add(DSMovie.copyToClipboard(clip, 0, 500));
		assertEquals(4, m.getTrackCount());
		assertSame(v, m.getIndTrackType(0, 0));
		assertEquals(500, v.getOffset());
		assertEquals(out + 500, v.getDuration());
		assertEquals(500, m.getIndTrackType(1, 1).getSourceDuration());
		// the volume envelope comes back with the cues set; a change over a range restores the old level after it
		a.setVolume(0.5f);
		TrackEffect vol = a.getTrackEffect(EffectDescription.VOLUME, null);
		assertEquals(0.5f, vol.getCuePointAtTime(a.getOffset(), "Vol").getValue());
		// The level is 0.25 from 1000 to 2000. At 2500 it is back to the earlier 0.5.
		a.setVolume(0.25f, 1000, 2000, 0);
		assertSame(vol, a.getTrackEffect(EffectDescription.VOLUME, null));
		assertEquals(0.25f, vol.getCuePointAtTime(1500, "Vol").getValue());
		assertEquals(0.5f, vol.getCuePointAtTime(2500, "Vol").getValue());
		// also on the added clip's track, moved to start later on the timeline
		MovieTrack b = m.getIndTrackType(1, 1);
		// Cue times are timeline times, so the range is given relative to the new offset.
		b.setOffset(1000);
		int at = b.getOffset();
		b.setVolume(0.5f);
		b.setVolume(0.25f, at + 100, at + 200, 0);
		assertEquals(0.5f, b.getTrackEffect(EffectDescription.VOLUME, null).getCuePointAtTime(at + 300, "Vol").getValue());
		// The XML must not be empty.
		assertTrue(m.getAsXML().length() > 0);
		m.dispose();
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
		// A start after the end is refused with -121, and so is an end past the duration.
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
		// At 404 pixels wide, x = 101 is a quarter of the duration and x = 202 half. With a
		// duration of 1000 those are 250 and 500.
		bar.setSize(404, 10);
		MouseEvent press = new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 101, 5, 1, false);
		for(MouseListener l : bar.getMouseListeners()) l.mousePressed(press);
		// the first press selects up to the end and puts the start handle under the mouse
		assertEquals((int)(101 * (d / 404f)), m.getSelectionStart());
		// A delta of 1 allows for the float rounding.
		assertEquals(d, m.getSelectionEnd(), 1);
		// The drag has button 1 held, as a real drag has.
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
