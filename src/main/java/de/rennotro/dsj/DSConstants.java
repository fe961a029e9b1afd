/*
 * Holds the event-name table that eventToString uses to name DirectShow graph event codes, and a
 * public table of AAC sample rates.
 */
package de.rennotro.dsj;

/**
 * Constants of the DirectShow host.
 */
public final class DSConstants {

	/**
	 * The index is the event code; the empty entries at 0 and 15 make those codes fall back to the
	 * hex form.
	 */
	private static final String[] EVENT_NAMES = { "", "EC_COMPLETE", "EC_USERABORT", "EC_ERRORABORT", "EC_TIME", "EC_REPAINT",
		"EC_STREAM_ERROR_STOPPED", "EC_STREAM_ERROR_STILLPLAYING", "EC_ERROR_STILLPLAYING", "EC_PALETTE_CHANGED",
		"EC_VIDEO_SIZE_CHANGED", "EC_QUALITY_CHANGE", "EC_SHUTTING_DOWN", "EC_CLOCK_CHANGED", "EC_PAUSED", "",
		"EC_OPENING_FILE", "EC_BUFFERING_DATA", "EC_FULLSCREEN_LOST", "EC_ACTIVATE", "EC_NEED_RESTART",
		"EC_WINDOW_DESTROYED", "EC_DISPLAY_CHANGED", "EC_STARVATION", "EC_OLE_EVENT", "EC_NOTIFY_WINDOW",
		"EC_STREAM_CONTROL_STOPPED", "EC_STREAM_CONTROL_STARTED", "EC_END_OF_SEGMENT", "EC_SEGMENT_STARTED",
		"EC_LENGTH_CHANGED", "EC_DEVICE_LOST" };

	/**
	 * Rates in Hz, from 96000 down to 7350, in the order of the AAC sampling frequency index.
	 */
	public static final int[] AACSampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private DSConstants() {}

	/**
	 * Name of a DirectShow graph event code.
	 */
	public static String eventToString(int code) {
		// For example, 14 gives "EC_PAUSED", while 15 (empty entry) and 32 (past the table) give
		// "EC_0xf" and "EC_0x20".
		if(code > 0 && code < EVENT_NAMES.length && EVENT_NAMES[code].length() > 0) return EVENT_NAMES[code];
		return "EC_0x" + Integer.toHexString(code);
	}
}
