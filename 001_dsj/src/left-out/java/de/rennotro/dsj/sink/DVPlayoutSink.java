/*
 * Builds a play-out sink that sends DV to a hardware device, choosing its filters by name. The
 * multiplexer and video encoder are optional; a missing output filter aborts construction.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

public class DVPlayoutSink extends PlayoutSink {
	
	public DVPlayoutSink() {
		super();
		// The superclass constructor has already set the major type to PLAY_OUT; only the subtype
		// is set here.
		subType = 0;

		DSFilterInfo mux;
		if ((mux = DSFilterInfo.filterInfoForName("DV Muxer")) != null)
			setMultiplexer(mux);
		
		DSFilterInfo enc;
		if ((enc = DSFilterInfo.filterInfoForName("DV Video Encoder")) != null)
			setVideoEncoder(enc);
		
		DSFilterInfo pink;
		// Without this filter the sink cannot play out, so a failed lookup throws a DSJException
		// with code -10.
		if ((pink = DSFilterInfo.filterInfoForName("Microsoft DV Camera and VCR")) != null)
			setHardwareOutputFilter(pink);
		else 
			throw new DSJException("DVPlayoutSink, MSDV", -10);

	}
	
	/**
	 * Returns information on the sink's core components.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DVPlayoutSink: ");		
		sb.append(path);
		sb.append("\n");
		// Each component's name goes on its own line; a null component is skipped through the
		// caught NullPointerException.
		try {
			sb.append(videoEncoder.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
		try {
			sb.append(muxer.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
		try {
			sb.append(writer.getName());
		} catch (NullPointerException exc) {}
		
		return sb.toString();
	}
}
