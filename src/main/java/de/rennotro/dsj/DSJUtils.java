package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLDecoder;

/**
 * Static helpers: logging, byte and bit access, FourCCs, strings and URLs.
 */
public final class DSJUtils {

	/**
	 * One stream is shared by every logging call. setOutStream, setLogStream and setLogFile all
	 * replace it.
	 */
	private static PrintStream out = System.out;

	private DSJUtils() {}

	/** The one check of the debug level that logging obeys. */
	static boolean logs(int level) {
		return level <= DSEnvironment.getDebugLevel();
	}

	public static PrintStream getOutStream() {
		return out;
	}

	public static void setOutStream(PrintStream ps) {
		out = ps;
	}

	public static void setLogStream(PrintStream ps) {
		out = ps;
	}

	public static void setLogFile(File file) {
		try {
			// LF_APPEND decides between appending and truncating. Autoflush makes lines reach the
			// file without a close.
			out = new PrintStream(new FileOutputStream(file, (DSEnvironment.getLogFlags() & DSEnvironment.LF_APPEND) != 0), true);
		} catch(IOException e) {
			throw new DSJException("can't open log file " + file, DSJException.E_CANT_OPEN);
		}
	}

	/**
	 * No level check and no timestamp, unlike the overloads that take a level.
	 */
	public static void log(String s) {
		out.print(s);
	}

	public static void log(int level, String s) {
		if(logs(level)) out.print(stamp() + s);
	}

	public static void logln(String s) {
		out.println(s);
	}

	public static void logln(int level, String s) {
		if(logs(level)) out.println(stamp() + s);
	}

	/** The time in msec before a line when DSEnvironment's LF_TIMESTAMP flag is set. */
	private static String stamp() {
		return (DSEnvironment.getLogFlags() & DSEnvironment.LF_TIMESTAMP) != 0 ? System.currentTimeMillis() + " " : "";
	}

	public static void loglnDecHex(int level, String name, int value) {
		logln(level, name + " " + decHex(value));
	}

	public static void logErr(Exception e, String s) {
		out.println((s == null ? "" : s + " ") + e);
	}

	public static void logErr(int level, Exception e, String s) {
		if(logs(level)) logErr(e, s);
	}

	public static void dump(byte[] b) {
		dump(-1, null, b, 0, b.length);
	}

	public static void dump(byte[] b, int off, int len) {
		dump(-1, null, b, off, len);
	}

	public static void dump(int level, byte[] b) {
		dump(level, null, b, 0, b.length);
	}

	public static void dump(int level, byte[] b, int off, int len) {
		dump(level, null, b, off, len);
	}

	public static void dump(String title, byte[] b) {
		dump(-1, title, b, 0, b.length);
	}

	public static void dump(String title, byte[] b, int off, int len) {
		dump(-1, title, b, off, len);
	}

	public static void dump(int level, String title, byte[] b) {
		dump(level, title, b, 0, b.length);
	}

	/** Prints len bytes from off in hex, 16 a line. */
	public static void dump(int level, String title, byte[] b, int off, int len) {
		// Overloads without a level pass -1, so they print unless the debug level is below -1.
		if(!logs(level)) return;
		StringBuffer sb = new StringBuffer(title == null ? "" : title + "\n");
		// Stops at the end of b even if len reaches past it. A line break follows every 16th byte.
		for(int i = 0; i < len && off + i < b.length; i++) {
			sb.append(hex(b[off + i])).append((i & 15) == 15 ? "\n" : " ");
		}
		out.println(sb.toString());
	}

	public static String hex(byte b) {
		// Or-ing 0x100 forces three hex digits, and substring drops the 1, leaving a zero-padded
		// pair: 0x0a becomes "0a".
		return Integer.toHexString((b & 0xff) | 0x100).substring(1);
	}

	public static String hex(int i) {
		return "0x" + Integer.toHexString(i);
	}

	/** "decimal (0xhex)" */
	public static String decHex(int i) {
		return i + " (" + hex(i) + ")";
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < b.length; i++) sb.append(hex(b[i]));
		return sb.toString();
	}

	public static byte[] byteArrayFromHexString(String s) {
		byte[] b = new byte[s.length() / 2];
		// An odd length drops the last character. Non-hex input throws NumberFormatException.
		for(int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Big-endian, most significant bit first, up to 32 bits. */
	public static int getBits(byte[] b, int bitOffset, int bits) {
		long v = 0;
		for(int i = 0; i < bits; i++, bitOffset++) {
			// Bit 0 is the top bit of b[0]. Example: b[0]=0xA5 with bitOffset 1 and bits 3 gives
			// binary 010 = 2. The cast keeps only the last 32 bits.
			v = (v << 1) | ((b[bitOffset >> 3] >> (7 - (bitOffset & 7))) & 1);
		}
		return (int)v;
	}

	/** Little-endian bytes from a byte-aligned bit offset, up to 32 bits. */
	public static int getBits_LE(byte[] b, int bitOffset, int bits) {
		return (int)getBits64_LE(b, bitOffset, bits);
	}

	public static long getBits64_LE(byte[] b, int bitOffset, int bits) {
		// Both values are cut to whole bytes: bitOffset 13 starts at byte 1, and bits 12 reads a
		// single byte.
		return readLong_LE(b, bitOffset >> 3, bits >> 3);
	}

	public static short readShort(byte[] b, int off) {
		return (short)readInt(b, off, 2);
	}

	public static short readShort_LE(byte[] b, int off) {
		return (short)readInt_LE(b, off, 2);
	}

	public static int readInt(byte[] b, int off) {
		return readInt(b, off, 4);
	}

	/** len bytes big-endian; past 4 bytes the bytes are or-ed in with int shifts (MKVSource's "matroska" doctype value). */
	public static int readInt(byte[] b, int off, int len) {
		int v = 0;
		for(int i = 0; i < len; i++) v |= (b[off + i] & 0xff) << (8 * (len - 1 - i));
		return v;
	}

	public static int readInt_LE(byte[] b, int off) {
		return readInt_LE(b, off, 4);
	}

	public static int readInt_LE(byte[] b, int off, int len) {
		// Length 4 keeps the sign, so ff ff ff ff gives -1. Shorter lengths are zero-extended.
		return (int)readLong_LE(b, off, len);
	}

	/** len bytes big-endian. */
	public static long readLong(byte[] b, int off, int len) {
		long v = 0;
		for(int i = 0; i < len; i++) v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	public static long readLong_LE(byte[] b, int off) {
		return readLong_LE(b, off, 8);
	}

	public static long readLong_LE(byte[] b, int off, int len) {
		long v = 0;
		// Runs from the last byte down so that b[off] lands lowest: 01 02 gives 0x0201.
		for(int i = len - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	public static double readDouble(byte[] b, int off) {
		return Double.longBitsToDouble(readLong(b, off, 8));
	}

	public static double readDouble_LE(byte[] b, int off) {
		return Double.longBitsToDouble(readLong_LE(b, off));
	}

	/** Packed BCD, digits nibbles, high nibble first. */
	public static int[] readBCD(byte[] b, int off, int digits) {
		int[] d = new int[digits];
		// Even digits take the high nibble: 0x12 gives 1, then 2.
		for(int i = 0; i < digits; i++) d[i] = (b[off + (i >> 1)] >> ((i & 1) == 0 ? 4 : 0)) & 0x0f;
		return d;
	}

	/** Length of an EBML variable size integer from its first byte. */
	public static int getVIntLength(byte b) {
		int n = 1;
		while(n < 8 && (b & (0x80 >> (n - 1))) == 0) n++;
		return n;
	}

	/** {value without length marker, length in bytes} */
	public static int[] readEBML_int(byte[] b, int off) {
		int len = getVIntLength(b[off]);
		// Masking with 0xff >> len clears the length marker: 40 02 gives {2, 2}, and 0x81 gives
		// {1, 1}. Lengths past 4 overflow the int.
		long v = b[off] & (0xff >> len);
		for(int i = 1; i < len; i++) v = (v << 8) | (b[off + i] & 0xff);
		return new int[] {(int)v, len};
	}

	/** Signed EBML lacing value: {value, length in bytes}. */
	public static int[] readEBML_sint(byte[] b, int off) {
		int[] v = readEBML_int(b, off);
		// Subtracts 2^(7n-1)-1 to center the range: the one-byte 0xBF (raw 63) gives 0, and 0x80
		// gives -63.
		v[0] -= (1 << (7 * v[1] - 1)) - 1;
		return v;
	}

	public static void writeShort(short v, byte[] b, int off) {
		b[off] = (byte)(v >> 8);
		b[off + 1] = (byte)v;
	}

	public static void writeShort_LE(short v, byte[] b, int off) {
		b[off] = (byte)v;
		b[off + 1] = (byte)(v >> 8);
	}

	public static void writeInt(int v, byte[] b, int off) {
		for(int i = 0; i < 4; i++) b[off + i] = (byte)(v >> (24 - 8 * i));
	}

	public static void writeInt_LE(int v, byte[] b, int off) {
		for(int i = 0; i < 4; i++) b[off + i] = (byte)(v >> (8 * i));
	}

	public static int endianFlip16(int v) {
		// Only the low 16 bits are used: 0x1234 gives 0x3412.
		return ((v & 0xff) << 8) | ((v >> 8) & 0xff);
	}

	public static int endianFlip32(int v) {
		return Integer.reverseBytes(v);
	}

	/** 16.16 fixed point. */
	public static float fromFix(int v) {
		// Example: 0x00018000 gives 1.5.
		return v / 65536f;
	}

	/** The DirectShow FourCC: first character in the lowest byte. */
	public static int subTypeFromFCC(String fcc) {
		return subTypeFromFCC(fcc, false);
	}

	/** bigEndian: first character in the highest byte, as in a file. */
	public static int subTypeFromFCC(String fcc, boolean bigEndian) {
		int v = 0;
		// fcc needs at least four characters, and only the low 8 bits of each are kept. findFCC
		// uses the big-endian form so it compares equal with readInt.
		for(int i = 0; i < 4; i++) v |= (fcc.charAt(i) & 0xff) << (bigEndian ? 24 - 8 * i : 8 * i);
		return v;
	}

	public static String toFCC(int v) {
		return toFCC_BE(Integer.reverseBytes(v));
	}

	public static String toFCC_BE(int v) {
		char[] c = new char[4];
		for(int i = 0; i < 4; i++) c[i] = (char)((v >> (24 - 8 * i)) & 0xff);
		return new String(c);
	}

	/** Index of the big-endian int v in b, or -1. */
	public static int findInt(byte[] b, int v) {
		// Stops so that four bytes remain to read. Arrays under 4 bytes give -1.
		for(int i = 0; i < b.length - 3; i++) if(readInt(b, i) == v) return i;
		return -1;
	}

	/** Index of the FourCC's first byte from off on, or -1. */
	public static int findFCC(byte[] b, int off, String fcc, boolean bigEndian) {
		int v = subTypeFromFCC(fcc, bigEndian);
		// A negative off starts at 0. The first match at any byte alignment wins.
		for(int i = Math.max(off, 0); i < b.length - 3; i++) if(readInt(b, i) == v) return i;
		return -1;
	}

	public static int findFCC_BE(byte[] b, String fcc) {
		return findFCC(b, 0, fcc, true);
	}

	/** Index of the first len bytes of pattern in b between off and end, or -1. */
	public static int findBytes(byte[] b, int off, int end, byte[] pattern, int len) {
		end = Math.min(end, b.length);
		// The whole match must end by end. len may be less than pattern.length but not more.
		outer: for(int i = Math.max(off, 0); i <= end - len; i++) {
			for(int j = 0; j < len; j++) if(b[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** An MPEG start code 00 00 01 at off. */
	public static boolean MPEGStart(byte[] b, int off) {
		return MPEGStart(b, off, 3);
	}

	/** A start code of len bytes (3: 00 00 01, 4: 00 00 00 01) at off. */
	public static boolean MPEGStart(byte[] b, int off, int len) {
		// Out of range returns false instead of throwing.
		if(off < 0 || off + len > b.length) return false;
		for(int i = 0; i < len - 1; i++) if(b[off + i] != 0) return false;
		return b[off + len - 1] == 1;
	}

	public static byte[] base64encode(byte[] b) {
		return java.util.Base64.getEncoder().encode(b);
	}

	public static byte[] base64encode(byte[] b, int off, int len) {
		byte[] c = new byte[len];
		System.arraycopy(b, off, c, 0, len);
		return base64encode(c);
	}

	public static byte[] base64decode(byte[] b) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(b);
	}

	/** Index of the next '\r' or '\n' from off on, or -1. */
	public static int getNextLineBreak(String s, int off) {
		for(int i = Math.max(off, 0); i < s.length(); i++) if(s.charAt(i) == '\r' || s.charAt(i) == '\n') return i;
		return -1;
	}

	/** Part 1: host, 2: port, 4: path after the host; def where the url has none. */
	public static String parseURL(String url, int part, String def) {
		String s = url.indexOf("://") >= 0 ? url.substring(url.indexOf("://") + 3) : url;
		int slash = s.indexOf('/');
		String path = slash < 0 ? "" : s.substring(slash + 1);
		s = slash < 0 ? s : s.substring(0, slash);
		s = s.substring(s.lastIndexOf('@') + 1);
		int colon = s.lastIndexOf(':');
		String v = part == 1 ? (colon < 0 ? s : s.substring(0, colon)) : part == 2 ? (colon < 0 ? "" : s.substring(colon + 1)) : part == 4 ? path : "";
		return v.length() == 0 ? def : v;
	}

	public static boolean isMulticast(String host) {
		try {
			// May trigger a name lookup. Any failure gives false.
			return InetAddress.getByName(host).isMulticastAddress();
		} catch(Exception e) {
			return false;
		}
	}

	public static String urlDecode(String s) {
		try {
			// '+' becomes a space. A malformed escape returns s unchanged.
			return URLDecoder.decode(s, "UTF-8");
		} catch(Exception e) {
			return s;
		}
	}

	/** Drops control characters and surrounding blanks. */
	public static String cleanString(String s) {
		StringBuffer sb = new StringBuffer();
		// Tabs and line breaks are dropped too, since they are below 0x20.
		for(int i = 0; i < s.length(); i++) if(s.charAt(i) >= 0x20) sb.append(s.charAt(i));
		return sb.toString().trim();
	}

	public static String normalizeTagString(String s) {
		return cleanString(s);
	}

	/** The event code a graph or source sends as the new value. */
	public static int getEventType(PropertyChangeEvent e) {
		// The new value must be an Integer, or this throws.
		return ((Integer)e.getNewValue()).intValue();
	}

	/** The int parameter sent as the old value. */
	public static int getEventValue_int(PropertyChangeEvent e) {
		return ((Integer)e.getOldValue()).intValue();
	}

	/** hh:mm:ss.mmm, or hh:mm:ss:ff where fps > 0 (';' before the frames when dropFrame). */
	public static String msecToSMPTE(int ms, float fps, boolean dropFrame) {
		String s = two(ms / 3600000) + ":" + two(ms / 60000 % 60) + ":" + two(ms / 1000 % 60);
		// Hours do not wrap. Example: 3723456 ms gives 01:02:03.456, or 01:02:03:11 at 25 fps.
		// dropFrame changes only the separator.
		if(fps <= 0) return s + "." + Integer.toString(1000 + ms % 1000).substring(1);
		return s + (dropFrame ? ";" : ":") + two((int)(ms % 1000 * fps / 1000));
	}

	private static String two(int i) {
		return i < 10 ? "0" + i : String.valueOf(i);
	}

	/** The bytes of a stream, read up to its end. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// The stream is left open for the caller.
		for(int n; (n = in.read(b)) != -1;) bos.write(b, 0, n);
		return bos.toByteArray();
	}

	public static void copyFile(File from, File to, boolean overwrite) {
		// An existing target without overwrite is kept, and nothing is thrown.
		if(to.exists() && !overwrite) return;
		try {
			InputStream in = new FileInputStream(from);
			OutputStream os = new FileOutputStream(to);
			byte[] b = new byte[8192];
			for(int n; (n = in.read(b)) > 0;) os.write(b, 0, n);
			in.close();
			os.close();
		} catch(IOException e) {
			throw new DSJException("can't copy " + from + " to " + to, DSJException.E_CANT_OPEN);
		}
	}

	private static String extension(String path) {
		// Without a dot, the whole path, lowercased, is the extension.
		return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
	}

	/** A path the Windows Media ASF writer writes. */
	public static boolean isWindowsMediaPath(String path) {
		String e = extension(path);
		return e.equals("asf") || e.equals("wmv") || e.equals("wma");
	}

	public static boolean isASFFile(String path) {
		return isWindowsMediaPath(path);
	}

	/** Capture files other than Windows Media are written through a multiplexer. */
	public static boolean needsMuxer(String path) {
		return !isWindowsMediaPath(path);
	}

	public static boolean isMuxedFormat(String path) {
		return needsMuxer(path);
	}

	/** Exported by stream copy besides avi, wav and mp3. */
	public static boolean isStreamCopyFormat(String path) {
		return isWindowsMediaPath(path);
	}

	/** Video subtypes whose decoders deliver the first frame late. */
	public static boolean needsPreviewWait(int subType) {
		// Upper-casing lets avc1 and AVC1 both match.
		String f = toFCC(subType).toUpperCase();
		return f.equals("H264") || f.equals("AVC1") || f.equals("HEVC") || f.equals("HVC1");
	}

	/** Duration in msec and the other values the native side reports for a media file. */
	public static int[] getBasicFileStats(String path) {
		int[] stats = new int[4];
		// Only the four ints are returned. Whatever the native side writes into the 64-byte buffer
		// is discarded.
		DSEnvironment.getFileCharacteristics(-1L, path, stats, new byte[64]);
		return stats;
	}
}
