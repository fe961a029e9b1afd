/*
 * Returns null from getHeader for every format, so it recognizes no headers.
 */
package de.rennotro.dsj.util;

final class StubBitstreamParser extends BitstreamParser {

	public byte[] getHeader(int format, byte[] frame) {
		return null;
	}
	
}
