package de.rennotro.dsj;

/**
 * Java side of a transform-in-place filter: transform changes the sample's bytes.
 */
public abstract class JTransInPlaceFilter {
	DSFiltergraph graph;
	DSFilter filter;

	/**
	 * graph and filter stay null until attach is called.
	 */
	final void attach(DSFiltergraph graph, DSFilter filter) {
		this.graph = graph;
		this.filter = filter;
	}

	/**
	 * @return start and end offset of the changed bytes, <code>null</code> for no change
	 */
	public abstract int[] transform(DSSampleBuffer buffer);
}
