/*
 * Component adapter bound to one graph that redraws the paused frame by seeking to the current
 * time again.
 */
package de.rennotro.dsj;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

// Redraws the current frame when the component is resized or moved while paused
final class DSFiltergraph$13 extends ComponentAdapter {
    private DSFiltergraph graph;

    DSFiltergraph$13(DSFiltergraph graph) {
        this.graph = graph;
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        try {
            // A zero rate means paused; resizing also requires a positive time, moving does not.
            if (graph.isDisplayable() && graph.active
                    && graph.getRate() == 0.0f
                    && graph.getTime() > 0) {
                graph.setTimeValue(graph.getTime());
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
        try {
            // Any exception is swallowed so layout events never fail.
            if (graph.isDisplayable() && graph.active
                    && graph.getRate() == 0.0f) {
                graph.setTimeValue(graph.getTime());
            }
        } catch (Exception ex) {
        }
    }
}
