/*
 * Holds one number and one label as static fields open to the package.
 */
package de.rennotro.dsj;

final class SharedValues {
	static long sharedValue;
	static String sharedLabel;
}
