package de.rennotro.dsj.src;

/**
 * Optional interface MPEG sources may implement.
 */
public interface MPEGSource {
	
	public int[] getProgramPIDs();
	public int[] getStreamTypes();	
}
