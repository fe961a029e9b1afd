package de.rennotro.dsj.util;

/**
 * This parser extracts no headers.
 */

final class NullParser extends BitstreamParser {
	
	//################################################################################################
	//## Overrides BitstreamParser
	//################################################################################################
	
	/**
	 * This method never extracts any data.<br>
	 * @return <b>null</b> in all cases
	 */
	public final byte[] getHeader(int input, byte[] data) { return null; }
}
