/*
 * Builds a playout sink for DV output that chains a DV video encoder and muxer into a hardware DV
 * output filter. Each filter is looked up by name first and by CLSID only when the name lookup
 * throws. The encoder and muxer are set only when they are found, but the hardware output is
 * required, and its absence aborts construction with DSJException. toString lists the path and
 * filter names, skipping any filter that is not set.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * Playout sink that outputs DV through a DV camera or VCR filter.
 *
 */
public class DVPlayoutSink extends PlayoutSink {

	public DVPlayoutSink() {
		
		subType = 0;

		DSFilterInfo muxer;
		try {muxer = DSFilterInfo.filterInfoForName("DV Muxer");}
		catch(Exception e) {muxer = DSFilterInfo.filterInfoForCLSID("{129D7E40-C10D-11D0-AFB9-00AA00B67A42}");}
		// A null lookup result leaves the multiplexer unset rather than failing.
		if(muxer != null) setMultiplexer(muxer);
		
		DSFilterInfo dv_encoder;
		try {dv_encoder = DSFilterInfo.filterInfoForName("DV Video Encoder");}
		catch(Exception e) {dv_encoder = DSFilterInfo.filterInfoForCLSID("{13AA3650-BB6F-11D0-AFB9-00AA00B67A42}");}
		if(dv_encoder != null) setVideoEncoder(dv_encoder);
	
		DSFilterInfo camera = null;
		// Each fallback lookup runs only when the previous one throws.
		try {
			camera = DSFilterInfo.filterInfoForName("Microsoft DV Camera and VCR");
		} catch (Exception e) {
			try {camera = DSFilterInfo.filterInfoForName("AV/C Tape Recorder/Player");}
			catch (Exception e1) {
				try {camera = DSFilterInfo.filterInfoForCLSID("{17CCA71B-ECD7-11D0-B908-00A0C9223196}");} 
				catch (Exception e2) {}
			}
		}
			
		// Without a hardware output filter the sink cannot play out, so construction fails here.
		if(camera == null) throw new DSJException("DVPlayoutSink, MSDV", DSJException.E_FILTER_NOT_FOUND);
		
		setHardwareOutputFilter(camera);
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("DVPlayoutSink: ");
		ret.append(path);
		ret.append("\n");
		try{
			// A NullPointerException from an unset filter skips its line, so the text shows only
			// the filters that are present.
			ret.append(videoEncoder.getName());
			ret.append("\n");
		} catch(NullPointerException npe) {}
		try{
			ret.append(muxer.getName());
			ret.append("\n");
		} catch(NullPointerException npe) {}
		try{
			ret.append(writer.getName());
		} catch(NullPointerException npe) {}
		
		return ret.toString();
	}
}
