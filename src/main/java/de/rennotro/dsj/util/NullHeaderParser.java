/*
 * Parser whose getHeader yields null for every layout and input.
 */
package de.rennotro.dsj.util;

final class NullHeaderParser extends BitstreamParser {
		
	@Override
	public final byte[] getHeader(int layout, byte[] data) {
		return null;
	}
	
}
