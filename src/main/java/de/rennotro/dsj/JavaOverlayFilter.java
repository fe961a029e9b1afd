package de.rennotro.dsj;

/**
 * The overlay filter of a graph: Java draws into the video on OVERLAY_BUFFER_REQUEST events.
 */
public class JavaOverlayFilter extends DSFilter {

	JavaOverlayFilter(long graph, int pointer, int flags) {
		super("dsj_JavaOverlayFilter", null, graph);
		// flags is not used; the native pointer is stored as given.
		filterPointer = pointer;
	}

	/** Removes the overlay from its graph. */
	public void release() {
		// Removal goes through the owning graph, not through this filter.
		getGraph().removeFilter(this, true);
	}
}
