/*
 * Tests AMF encoding: objects encode to the length they report and read back at fixed offsets, a
 * 300-character string needs a two-byte length, and AMF3 integers and strings encode with their
 * own markers.
 */
package de.rennotro.dsj.src.rtmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import de.rennotro.dsj.DSJUtils;

class AMFTest {

	@Test
	void commandObjectRoundTrip() {
		AMFType o = new AMFType(AMF.OBJECT, new AMFType[] {
				new AMFType(AMF.SHORT, Integer.valueOf(3)), new AMFType(AMF.STRING, "live", false),
				new AMFType(AMF.SHORT, Integer.valueOf(8)), new AMFType(AMF.NUM, Double.valueOf(2.5)),
				new AMFType(AMF.END, null)});
		byte[] b = o.encode();
		assertEquals(o.encodedLength(), b.length);
		assertEquals(o.encodedLength(), AMF.objectLength(b, 0, b.length));
		assertEquals("live", AMF.readString(b, 3));
		// The number's marker sits at 11, so its double starts at 12.
		assertEquals(AMF.LOF_NUM, AMF.objectLength(b, 11, b.length));
		assertEquals(2.5, DSJUtils.readDouble(b, 12));
	}

	@Test
	void stringLengthAboveOneByte() {
		String s = new String(new char[300]).replace('\0', 'x');
		byte[] b = new AMFType(AMF.STRING, s).encode();
		// 303 is one marker byte, two length bytes and 300 characters; reading from 1 skips the
		// marker.
		assertEquals(303, AMF.objectLength(b, 0, b.length));
		assertEquals(s, AMF.readString(b, 1));
	}

	@Test
	void amf3Values() {
		assertArrayEquals(new byte[] {4, 100}, new AMFType(260, Integer.valueOf(100)).encode());
		// 300 needs two U29 bytes; the message body carries all three
		AMFType i300 = new AMFType(260, Integer.valueOf(300));
		assertEquals(3, i300.encodedLength());
		byte[] chunks = new RTMPMessage(17, new AMFType[] {i300}).toChunks(128);
		// The first 12 bytes are skipped; 300 splits into 2·128 + 44, giving 0x82 (continuation
		// bit set) then 0x2c.
		assertArrayEquals(new byte[] {4, (byte)0x82, 0x2c}, java.util.Arrays.copyOfRange(chunks, 12, chunks.length));
		assertArrayEquals(new byte[] {6, 7, 'a', 'b', 'c', 0}, new AMFType(262, "abc").encode());
	}
}
