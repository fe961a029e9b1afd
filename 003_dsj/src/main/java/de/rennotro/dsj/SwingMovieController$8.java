package de.rennotro.dsj;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse-press handler for the selection bar. It decides whether a press grabs the start handle,
 * the end handle or the track.
 */
final class SwingMovieController$8 extends MouseAdapter {
	private final SwingMovieController.SelectionBar owner;
	SwingMovieController$8(SwingMovieController.SelectionBar bar, SwingMovieController controller) {
		super();
		owner = bar;
	}

	public final void mousePressed(MouseEvent event) {
		// When selection is disabled, presses are ignored and the drag flags keep their old
		// values.
		if (SwingMovieController.isSelectionDisabled(SwingMovieController.SelectionBar.getController(owner))) {
			return;
		}
		// no selection yet: select the whole movie and reset both handles
		if (SwingMovieController.getSelectionEnd(SwingMovieController.SelectionBar.getController(owner)) == Integer.MAX_VALUE) {
			((DSMovie)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner))).setSelection(0, SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration());
			SwingMovieController.SelectionBar.getStartHandle(owner).setRect(0.0F, 1.0D, 6.0D, 8.0D);
			SwingMovieController.SelectionBar.getEndHandle(owner).setRect(owner.getWidth() - 4, 1.0D, 6.0D, 8.0D);
			// width * (duration / width) gives back the duration, up to float rounding. For
			// example, width 400 and duration 8000 give 400 * 20 = 8000.
			SwingMovieController.setSelectionEnd(SwingMovieController.SelectionBar.getController(owner), (int)((float)owner.getWidth() * ((float)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration() / (float)owner.getWidth())));
			SwingMovieController.SelectionBar.setStartX(owner, event.getX());
		}

		SwingMovieController.SelectionBar.setDraggingStart(owner, SwingMovieController.SelectionBar.getStartHandle(owner).contains(event.getX(), event.getY()));
		// Also testing 3 px to the left of the press widens the end handle's hit area 3 px to the
		// right.
		SwingMovieController.SelectionBar.setDraggingEnd(owner, SwingMovieController.SelectionBar.getEndHandle(owner).contains(event.getX(), event.getY()) || SwingMovieController.SelectionBar.getEndHandle(owner).contains(event.getX() - 3, event.getY()));
		// A press on neither handle counts as a press on the track.
		SwingMovieController.setTrackPressed(SwingMovieController.SelectionBar.getController(owner), !SwingMovieController.SelectionBar.isDraggingStart(owner) && !SwingMovieController.SelectionBar.isDraggingEnd(owner));
		owner.repaint();
	}

	public final void mouseReleased(MouseEvent event) {
	}
}
