package de.rennotro.dsj.src;

/**
 * The variants (bandwidth and playlist path) a segmented stream offers, handed to listeners.
 */
public class SubstreamInfo {
	private Source source;
	private int index, type;
	private int[] bandwidthOptions;
	private String[] variantPaths;

	/**
	 * The arrays are kept as passed, and the getters return these same arrays, so changes made by
	 * either side show through.
	 */
	SubstreamInfo(Source source, int index, int type, int[] bandwidthOptions, String[] variantPaths) {
		this.source = source;
		this.index = index;
		this.type = type;
		this.bandwidthOptions = bandwidthOptions;
		this.variantPaths = variantPaths;
	}

	public int[] getBandwidthOptions() { return bandwidthOptions; }

	public String[] getVariantPaths() { return variantPaths; }
}
