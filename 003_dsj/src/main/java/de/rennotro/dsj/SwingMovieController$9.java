package de.rennotro.dsj;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class SwingMovieController$9 extends MouseMotionAdapter {
	private final SwingMovieController.SelectionBar owner;
	SwingMovieController$9(SwingMovieController.SelectionBar bar, SwingMovieController controller) {
		super();
		owner = bar;
	}

	public final void mouseDragged(MouseEvent event) {
		try {
			if (SwingMovieController.isSelectionDisabled(SwingMovieController.SelectionBar.getController(owner))) {
				return;
			}

			// If both drag flags are set, the start handle wins.
			if (SwingMovieController.SelectionBar.isDraggingStart(owner)) {
				SwingMovieController.SelectionBar.setStartX(owner, event.getX());
			} else if (SwingMovieController.SelectionBar.isDraggingEnd(owner)) {
				SwingMovieController.SelectionBar.setEndX(owner, event.getX());
			}

			owner.repaint();
			// with Alt held, scrub the movie to the dragged position
			if (event.isAltDown()) {
				// This is media time per pixel. For example, duration 8000 over width 400 gives
				// 20, so x = 150 seeks to 3000.
				float scale = (float)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration() / (float)owner.getWidth();
				SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).setTimeValue((int)((float)event.getX() * scale));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void mouseMoved(MouseEvent event) {
	}
}
