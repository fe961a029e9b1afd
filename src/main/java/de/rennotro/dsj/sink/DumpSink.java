package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * Sink for file dumps of audio or video streams.
 */
public class DumpSink extends Sink {
	
	private int dumpType = -1;
	
	/** dump mode for {@link #setDumpMode(int)} */
	public static int DUMP_ORIGINAL = 1;

	
	/**
	 * @param path	target file
	 * @param type	0 for a video dump, 1 for an audio dump
	 */
	public DumpSink(String path, int type)	throws DSJException {
		majorType = DUMP;
		subType = 4;
		this.path = path;
		this.dumpType = type;
	}
	
	/**
	 * Sets dump mode.
	 * @param mode	0 or DUMP_ORIGINAL
	 */
	public void setDumpMode(int mode) {
		// Only 0 and 1 are accepted, and anything else throws before flags change.
		if(mode < 0 || mode > 1) throw(new DSJException("Undefined dump mode", DSJException.E_UNDEFINED));
		flags &= 0xfe;	// clear the mode bit, then set the selected mode
		// Example: flags 0x0B with mode 0 gives 0x0A, and with mode 1 gives 0x0B. Bits above 0xFF
		// are cleared as well.
		flags |= mode;
	}
	
	/**
	 * Overridden to check that the sink was created for video
	 * @param encoder
	 * @throws DSJException
	 */
	@Override
	public void setVideoEncoder(DSFilterInfo encoder) {
		// A sink created with type 1 rejects video encoders. A null encoder is stored as
		// doNotRender, not as null.
		if(dumpType != 0)  throw(new DSJException("DumpSink not initialized for video", DSJException.E_INVALID_TYPE));	
		videoEncoder = encoder == null ? DSFilterInfo.doNotRender() : encoder;
	}
	
	/**
	 * Overridden to check that the sink was created for audio
	 * @param encoder
	 * @throws DSJException
	 */
	@Override
	public void setAudioEncoder(DSFilterInfo encoder) {
		if(dumpType != 1)  throw(new DSJException("DumpSink not initialized for audio", DSJException.E_INVALID_TYPE));				
		audioEncoder = encoder == null ? DSFilterInfo.doNotRender() : encoder;
	} 
	
}
