package de.rennotro.dsj;

/**
 * The last native message for which no graph was found (see DSEnvironment.nativeCallback).
 */
final class CallbackResult {
	/**
	 * Static, so there is one value for the whole process, not one per graph.
	 */
	static long graphID;
	static String message;
}
