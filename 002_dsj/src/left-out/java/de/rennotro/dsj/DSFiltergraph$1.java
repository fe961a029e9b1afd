/*
 * Key adapter bound to one graph at construction; it reacts only to Escape.
 */
package de.rennotro.dsj;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Leaves full screen mode when escape is pressed
final class DSFiltergraph$1 extends KeyAdapter {
    private DSFiltergraph graph;

    DSFiltergraph$1(DSFiltergraph graph) {
        this.graph = graph;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Outside full screen, Escape is ignored.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && graph.fullScreen) {
            graph.leaveFullScreen();
        }
    }
}
