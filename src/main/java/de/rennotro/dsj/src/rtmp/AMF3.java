package de.rennotro.dsj.src.rtmp;

/**
 * AMF3 values with their type byte: integer (U29), double and string.
 */
public class AMF3 {
	public static final int INTEGER = 4, DOUBLE = 5, STRING = 6;

	/** With target null nothing is written; returns the offset after the value. */
	public static int encodeVarLengthInt(int value, byte[] target, int start){
		if(target != null) target[start] = INTEGER;
		return u29(value, target, start + 1);
	}

	public static int encodeDouble(long value, byte[] target, int start){
		target[start++] = DOUBLE;
		for(int i = 0; i < 8; i++) target[start++] = (byte)(value >> (8 * (7 - i)));
		return start;
	}

	/** withType: write the type byte first. The length is U29 with the inline flag. */
	public static int encodeString(String string, boolean withType, byte[] target, int start){
		// Uses the platform default charset.
		byte[] b = string.getBytes();
		if(withType) target[start++] = STRING;
		// The length is shifted left with the low bit set to mark an inline string. For example, 3
		// bytes are written as 7.
		start = u29((b.length << 1) | 1, target, start);
		System.arraycopy(b, 0, target, start, b.length);
		return start + b.length;
	}

	private static int u29(int v, byte[] target, int start){
		v &= 0x1fffffff;
		// The byte count follows the value. For example, 300 needs 2 bytes, written as 0x82 0x2C.
		int n = v < 0x80 ? 1 : v < 0x4000 ? 2 : v < 0x200000 ? 3 : 4;
		for(int i = 0; i < n && target != null; i++) {
			// In the 4 byte form the last byte holds 8 bits. Every other byte holds 7 bits and
			// sets the high bit if more bytes follow.
			target[start + i] = (byte)(n == 4 ? (i == 3 ? v : (v >> (22 - 7 * i)) & 0x7f | 0x80) : (v >> (7 * (n - 1 - i))) & 0x7f | (i < n - 1 ? 0x80 : 0));
		}
		return start + n;
	}
}
