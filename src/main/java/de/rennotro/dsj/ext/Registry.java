/*
 * Reads and writes Windows registry values through native calls. Each call passes the current
 * access level, a root index, a key path and a value name. The int and string readers and the int
 * writer turn a nonzero error code or a null string into a DSJException, while isSubKeyAccessible
 * returns the code unchanged.
 */
package de.rennotro.dsj.ext;

import de.rennotro.dsj.DSJException;

/**
 * Access to the Windows registry. Roots: 0 HKEY_CLASSES_ROOT, 1 HKEY_CURRENT_USER, 2 HKEY_LOCAL_MACHINE.
 */
public final class Registry {

	/**
	 * Static state shared by every call until setAccessLevel changes it.
	 */
	private static int accessLevel;

	private Registry() {}

	/** Set the access level used for the following calls. */
	public static void setAccessLevel(int level) {
		accessLevel = level;
	}

	/** @return 0 if the value can be read, else the system error code */
	public static int isSubKeyAccessible(int root, String key, String value) {
		return nativeQuery(accessLevel, root, key, value);
	}

	public static int getSubKeyValue_Int(int root, String key, String value) throws DSJException {
		int[] res = new int[1];
		// The native call stores the value in the one-element array and returns the error code.
		int err = nativeGetInt(accessLevel, root, key, value, res);
		if(err != 0) throw new DSJException("Registry: can't read " + key + "\\" + value, err);
		return res[0];
	}

	public static void setSubKeyValue_Int(int root, String key, String value, int data) throws DSJException {
		int err = nativeSetInt(accessLevel, root, key, value, data);
		if(err != 0) throw new DSJException("Registry: can't write " + key + "\\" + value, err);
	}

	public static String getSubKeyValue_String(int root, String key, String value) throws DSJException {
		String res = nativeGetString(accessLevel, root, key, value);
		// A null result carries no error code, so error code 2 is used.
		if(res == null) throw new DSJException("Registry: can't read " + key + "\\" + value, 2);
		return res;
	}

	private static native int nativeQuery(int level, int root, String key, String value);

	private static native int nativeGetInt(int level, int root, String key, String value, int[] res);

	private static native int nativeSetInt(int level, int root, String key, String value, int data);

	private static native String nativeGetString(int level, int root, String key, String value);
}
