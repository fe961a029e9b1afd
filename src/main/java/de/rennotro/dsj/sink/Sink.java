package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

/**
 *	A <code>Sink</code> represents (part of) a filter graph endpoint.
 *	It defines intermediate filters (encoders, multiplexer) and the writer
 *	to be used before writing to a file or other type of media endpoint.
 */

public class Sink {
	/**
	 * Output target; it may stay null for sinks that never set it.
	 */
	String path;
	public static final int DISPLAY_LOCAL = 1;
	public static final int SHOW_DIALOGS = 2;
	/**
	 * Flag values are distinct bits so they can be combined with |.
	 */
	public static final int NO_TRANSCODE = 4;

	public int majorType, subType;
	public int flags;
	
	public boolean connected;

	/**
	 * Encoders and muxer start as "do not render" and the setters never store null, so their
	 * getters never return null; the writer defaults to the file writer.
	 */
	DSFilterInfo
		audioEncoder = DSFilterInfo.doNotRender(),
		videoEncoder = DSFilterInfo.doNotRender(),
		muxer = DSFilterInfo.doNotRender(),
		writer = new DSFilterInfo("File Writer", "{8596E5F0-0DA5-11D0-BD21-00A0C911CE86}");

	/**
	 * Values for majorType.
	 */
	public static final int
		WM_NETWORK = 0,
		DS_NETWORK = 1,
		FILE = 2,
		PLAY_OUT = 3,
		DUMP = 4;

	public static final int
		CONTROLABLE = 1;
	
	/**
	 * Supplies the audio encoder for the graph.
	 */	
	public void setAudioEncoder(DSFilterInfo component) {
		if(component == null) component = DSFilterInfo.doNotRender();
		audioEncoder = component;
	}

	/**
	 * Supplies the video encoder for the graph.
	 */	
	public void setVideoEncoder(DSFilterInfo component) {
		if(component == null) component = DSFilterInfo.doNotRender();
		videoEncoder = component;
	}

	/**
	 * Supplies the stream multiplexer for the graph.
	 */	
	public void setMultiplexer(DSFilterInfo component) {
		if(component == null) component = DSFilterInfo.doNotRender();
		muxer = component;
	}

	/**
	 * Returns the info of the writer filter.
	 */	
	public DSFilterInfo getFileWriterInfo() {
		return writer;
	}

	/**
	 *	Determines whether filter's configuration dialogs (if such exist) will be shown.
	 */
	public void enableCodecDialogs() {
		flags |= SHOW_DIALOGS;
	}

	/**
	 *	Instructs <code>DSFiltergraph</code> to show a preview of the stream(s) during the transcoding process.
	 */
	public void enablePreview() {
		flags |= DISPLAY_LOCAL;
	}

	/**
	 * Returns the info of the (audio) encoder filter. If none was set, returns the "do not render" info. Thus, will NEVER return <code>null</code>.
	 */
	public DSFilterInfo getAudioEncoderInfo() {
		return audioEncoder;
	}

	/**
	 * Returns the info of the video encoder filter. If none was set, returns the "do not render" info. Thus, will NEVER return <code>null</code>.
	 */
	public DSFilterInfo getVideoEncoderInfo() {
		return videoEncoder;
	}

	/**
	 * Returns the info of the multiplexer filter. If none was set, returns the "do not render" info. Thus, will NEVER return <code>null</code>.
	 */
	public DSFilterInfo getMultiplexerInfo() {
		return muxer;
	}

	/**
	 * Returns the info of the writer filter. Defaults to the "File Writer" filter.
	 */
	public DSFilterInfo getWriterInfo() {
		return writer;
	}
	
	/**
	 * Returns the path this sink writes to.
	 */
	public String getOutputPath() {
		return path;
	}
}
