package de.rennotro.dsj;

// Creates a new Renderer for the graph
final class DSFiltergraph$14 implements Runnable {
    private DSFiltergraph graph;

    DSFiltergraph$14(DSFiltergraph graph) {
        this.graph = graph;
    }

    public final void run() {
        // Replaces the graph's renderer field with a new inner Renderer built with argument 0.
        graph.renderer = graph.new Renderer((byte) 0);
    }
}
