/*
 * Draws a selection bar for a DSMovie and turns mouse presses and drags on it into selection
 * changes on the attached graph. The controller holds the graph and the selection end in msec; the
 * nested SelectionBar holds the two handle rectangles and the drag flags, and reaches the
 * controller through static accessors. A press either first selects the whole movie or picks which
 * handle to drag; a drag moves that handle, converts pixels to msec by duration / width and calls
 * setSelection, and with Alt held also seeks the graph. For graphs other than DSMovie the bar
 * paints nothing and ignores the mouse.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A Swing control for a DSFiltergraph. Its selection bar sets the selection of a DSMovie with a
 * start and an end handle; with Alt held, dragging scrubs the movie.
 */
public class SwingMovieController extends JPanel {
	private DSFiltergraph graph;
	/**
	 * Integer.MAX_VALUE marks that no selection has been made yet; paintComponent draws nothing
	 * while it is set.
	 */
	private int selectionEnd = Integer.MAX_VALUE;
	private boolean trackPressed;
	private SelectionBar selectionBar;

	public SwingMovieController() {
		super(new BorderLayout());
		selectionBar = new SelectionBar(this);
		add(selectionBar, BorderLayout.CENTER);
	}

	/**
	 * Attaches the controller to a graph; the selection bar starts without a selection.
	 */
	public void setFiltergraph(DSFiltergraph graph) {
		this.graph = graph;
		selectionEnd = Integer.MAX_VALUE;
		selectionBar.repaint();
	}

	static DSFiltergraph getFiltergraph(SwingMovieController c) {
		return c.graph;
	}

	/** Only a DSMovie has a selection. */
	static boolean isSelectionDisabled(SwingMovieController c) {
		return !(c.graph instanceof DSMovie);
	}

	static int getSelectionEnd(SwingMovieController c) {
		return c.selectionEnd;
	}

	static void setSelectionEnd(SwingMovieController c, int end) {
		c.selectionEnd = end;
	}

	static void setTrackPressed(SwingMovieController c, boolean pressed) {
		c.trackPressed = pressed;
	}

	static final class SelectionBar extends JComponent {
		private final SwingMovieController controller;
		/**
		 * Both handles are 6 by 8 pixels at y = 1; only their x changes.
		 */
		private final Rectangle2D.Double startHandle = new Rectangle2D.Double(0, 1, 6, 8), endHandle = new Rectangle2D.Double(0, 1, 6, 8);
		private boolean draggingStart, draggingEnd;

		SelectionBar(SwingMovieController controller) {
			this.controller = controller;
			setPreferredSize(new Dimension(200, 10));
			final SelectionBar owner = this;
			addMouseListener(new MouseAdapter() {
				// Decides whether a press grabs the start handle, the end handle or the track.
				public final void mousePressed(MouseEvent event) {
					if (SwingMovieController.isSelectionDisabled(SwingMovieController.SelectionBar.getController(owner))) {
						return;
					}
					// no selection yet: select the whole movie and reset both handles
					if (SwingMovieController.getSelectionEnd(SwingMovieController.SelectionBar.getController(owner)) == Integer.MAX_VALUE) {
						((DSMovie)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner))).setSelection(0, SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration());
						SwingMovieController.SelectionBar.getStartHandle(owner).setRect(0.0F, 1.0D, 6.0D, 8.0D);
						SwingMovieController.SelectionBar.getEndHandle(owner).setRect(owner.getWidth() - 4, 1.0D, 6.0D, 8.0D);
						// width * (duration / width) comes back to about the duration, e.g. 200 *
						// (10000 / 200) = 10000 msec, subject to float rounding.
						SwingMovieController.setSelectionEnd(SwingMovieController.SelectionBar.getController(owner), (int)((float)owner.getWidth() * ((float)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration() / (float)owner.getWidth())));
						// The end handle is placed first so that setStartX clamps the click x
						// against it before calling select.
						SwingMovieController.SelectionBar.setStartX(owner, event.getX());
					}

					SwingMovieController.SelectionBar.setDraggingStart(owner, SwingMovieController.SelectionBar.getStartHandle(owner).contains(event.getX(), event.getY()));
					// The second test at x - 3 widens the end handle's grab area by 3 pixels to
					// its right.
					SwingMovieController.SelectionBar.setDraggingEnd(owner, SwingMovieController.SelectionBar.getEndHandle(owner).contains(event.getX(), event.getY()) || SwingMovieController.SelectionBar.getEndHandle(owner).contains(event.getX() - 3, event.getY()));
					// A press that hits neither handle counts as a press on the track.
					SwingMovieController.setTrackPressed(SwingMovieController.SelectionBar.getController(owner), !SwingMovieController.SelectionBar.isDraggingStart(owner) && !SwingMovieController.SelectionBar.isDraggingEnd(owner));
					owner.repaint();
				}

				public final void mouseReleased(MouseEvent event) {
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public final void mouseDragged(MouseEvent event) {
					try {
						if (SwingMovieController.isSelectionDisabled(SwingMovieController.SelectionBar.getController(owner))) {
							return;
						}

						if (SwingMovieController.SelectionBar.isDraggingStart(owner)) {
							SwingMovieController.SelectionBar.setStartX(owner, event.getX());
						} else if (SwingMovieController.SelectionBar.isDraggingEnd(owner)) {
							SwingMovieController.SelectionBar.setEndX(owner, event.getX());
						}

						owner.repaint();
						// with Alt held, scrub the movie to the dragged position
						if (event.isAltDown()) {
							// For example, a duration of 10000 msec on a 200 pixel bar gives 50
							// msec per pixel, so x = 40 seeks to 2000 msec.
							float scale = (float)SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).getDuration() / (float)owner.getWidth();
							SwingMovieController.getFiltergraph(SwingMovieController.SelectionBar.getController(owner)).setTimeValue((int)((float)event.getX() * scale));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				public final void mouseMoved(MouseEvent event) {
				}
			});
		}

		static SwingMovieController getController(SelectionBar bar) {
			return bar.controller;
		}

		static Rectangle2D.Double getStartHandle(SelectionBar bar) {
			return bar.startHandle;
		}

		static Rectangle2D.Double getEndHandle(SelectionBar bar) {
			return bar.endHandle;
		}

		static boolean isDraggingStart(SelectionBar bar) {
			return bar.draggingStart;
		}

		static void setDraggingStart(SelectionBar bar, boolean dragging) {
			bar.draggingStart = dragging;
		}

		static boolean isDraggingEnd(SelectionBar bar) {
			return bar.draggingEnd;
		}

		static void setDraggingEnd(SelectionBar bar, boolean dragging) {
			bar.draggingEnd = dragging;
		}

		/** Moves the start handle to x, kept left of the end handle, and sets the selection start. */
		static void setStartX(SelectionBar bar, int x) {
			// Clamps x to the range 0 through the end handle's x, so the start can never pass the
			// end.
			x = Math.max(0, Math.min(x, (int)bar.endHandle.x));
			bar.startHandle.x = x;
			bar.select();
		}

		/** Moves the end handle to x, kept right of the start handle, and sets the selection end. */
		static void setEndX(SelectionBar bar, int x) {
			// Clamps x to the range from the start handle's x through width - 4.
			x = Math.max((int)bar.startHandle.x, Math.min(x, bar.getWidth() - 4));
			bar.endHandle.x = x;
			// The selection end is taken at the handle's right side: on a 200 pixel bar, x = 196
			// gives toTime(200), the full duration.
			bar.controller.selectionEnd = bar.toTime(x + 4);
			bar.select();
		}

		private int toTime(int x) {
			int duration = controller.graph.getDuration();
			// Capped at the duration, so an x past the bar's width cannot select beyond the end of
			// the movie.
			return Math.min(duration, (int)((float)x * ((float)duration / (float)getWidth())));
		}

		private void select() {
			((DSMovie)controller.graph).setSelection(toTime((int)startHandle.x), controller.selectionEnd);
		}

		protected void paintComponent(Graphics g) {
			if (SwingMovieController.isSelectionDisabled(controller) || controller.selectionEnd == Integer.MAX_VALUE) return;
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(Color.lightGray);
			// The track runs from the start handle to the right edge of the end handle, hence the
			// extra 6 pixels of handle width.
			g2.fill(new Rectangle2D.Double(startHandle.x, 3, endHandle.x - startHandle.x + 6, 4));
			g2.setColor(Color.darkGray);
			g2.fill(startHandle);
			g2.fill(endHandle);
		}
	}
}
