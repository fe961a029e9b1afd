package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * Playout sink with a default setup for DV output:
 * DV muxer, DV video encoder and an MSDV / AV/C tape device as hardware output.
 */
public class DVPlayoutSink extends PlayoutSink {
	
	/**
	 * Each filter is looked up by its registered name first, and by CLSID only if the name lookup
	 * throws. A null result leaves the muxer or encoder unset.
	 */
	public DVPlayoutSink() {
		subType = 0;
		
        DSFilterInfo fi;
        try {
            fi = DSFilterInfo.filterInfoForName("DV Muxer");	
        } catch(Exception e) {
            fi = DSFilterInfo.filterInfoForCLSID("{129D7E40-C10D-11D0-AFB9-00AA00B67A42}");
        } 
        if(fi != null) setMultiplexer(fi);
        try {
            fi = DSFilterInfo.filterInfoForName("DV Video Encoder");	
        } catch(Exception e) {
            fi = DSFilterInfo.filterInfoForCLSID("{13AA3650-BB6F-11D0-AFB9-00AA00B67A42}");
        } 
        if(fi != null) {
        	setVideoEncoder(fi);
        }

        // try the known names of the DV output device first, then its CLSID
        fi = null;
        // fi is reset so that a failed lookup chain cannot pass the video encoder's info on as the
        // hardware output.
        try {
			fi = DSFilterInfo.filterInfoForName("Microsoft DV Camera and VCR");
		} catch(Exception ie) {
			try {
                fi = DSFilterInfo.filterInfoForName("AV/C Tape Recorder/Player");	
            } catch(Exception e) {
    			try {
                    fi = DSFilterInfo.filterInfoForCLSID("{17CCA71B-ECD7-11D0-B908-00A0C9223196}");
                } catch(Exception e2) {}
            } 
		}
         
        // A missing output device is fatal: the constructor throws instead of returning a sink
        // without hardware output.
        if(fi == null) throw(new DSJException("DVPlayoutSink, MSDV", -10));
        setHardwareOutputFilter(fi);
	}
	
	/**
	 * Debug method that lists the path and the filters set on this sink.	  
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DVPlayoutSink: ");
		sb.append(path);
		sb.append("\n");
		// Unset filters are skipped by catching the NullPointerException.
		try {
			sb.append(videoEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
		try {
			sb.append(muxer.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
		try {
			sb.append(writer.getName());
		} catch(NullPointerException e) {}
		
		return sb.toString();
	}
}
