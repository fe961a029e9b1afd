/*
 * Builds playout sinks whose final stage is a hardware output filter, kept in the inherited writer
 * slot. fromXML finds a sink module by name in the XML setup and fills the encoders, the muxer and
 * the output filter from the clsid attributes of that module's child elements. toString reports
 * the path, the flags and every filter that is set.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sink for playout through a hardware output filter.
 */
public class PlayoutSink extends Sink {

	public PlayoutSink() {
		// subType starts at -1 here; DVPlayoutSink overwrites it with 0 after this constructor
		// runs.
		majorType = PLAY_OUT;
		subType = -1;
	}
	
	/**
	 * Builds a sink from the named sink module of the XML setup.
	 * @param identifier	module name
	 * @param target	unused
	 * @return	the sink, or <code>null</code> if no such module exists
	 */
	public static PlayoutSink fromXML(String identifier, String target) {
		Element doc = DSEnvironment.getXMLSetup().getDocumentElement();
        NodeList nl = ((Element)doc.getElementsByTagName("modules").item(0)).getElementsByTagName("sinkmodules");
        Node fsNode = null;
        Node aNode, vNode, mNode, fwNode;
        // Only the first sinkmodules element is searched; if there is no modules or sinkmodules
        // element, the chained calls throw a NullPointerException.
        nl = ((Element)nl.item(0)).getElementsByTagName("module");
        for(int i = 0; i < nl.getLength(); i++) {
        	// Names match without regard to case, and the first matching module wins.
        	if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(identifier)) {
        		fsNode = nl.item(i);
        		break;
        	}
        }
        if(fsNode == null) return(null);
        PlayoutSink ps = new PlayoutSink();
        
        if((aNode = ((Element)fsNode).getElementsByTagName("audioencoder").item(0)) != null) {
        	ps.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)aNode).getAttribute("clsid")));
        }
        
        // If the CLSID lookup gives a filter named "none" or "ACM Wrapper", the encoder is looked
        // up again by the element's name attribute; the video block below does the same for "ICM
        // Wrapper".
        if((aNode != null) && (ps.getAudioEncoderInfo().getName().equalsIgnoreCase("none") || ps.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) {
        	ps.setAudioEncoder(DSFilterInfo.filterInfoForName(((Element)aNode).getAttribute("name")));
        }
        
        if((vNode = ((Element)fsNode).getElementsByTagName("videoencoder").item(0)) != null) {
        	ps.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)vNode).getAttribute("clsid")));
        }
        
        if((vNode != null) && (ps.getVideoEncoderInfo().getName().equalsIgnoreCase("none") || ps.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) {
        	ps.setVideoEncoder(DSFilterInfo.filterInfoForName(((Element)vNode).getAttribute("name")));
        } 
        
        if((mNode = ((Element)fsNode).getElementsByTagName("muxer").item(0)) != null) {
        	ps.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)mNode).getAttribute("clsid")));
        }
        
        // The filewriter element fills the hardware output filter, which has no name fallback, and
        // neither does the muxer.
        if((fwNode = ((Element)fsNode).getElementsByTagName("filewriter").item(0)) != null) {
        	ps.setHardwareOutputFilter(DSFilterInfo.filterInfoForCLSID(((Element)fwNode).getAttribute("clsid")));        	
        }
              
        return(ps);
	}
	
	/**
	 * Sets the hardware output filter.
	 * @param filterInfo	output filter, <code>null</code> for {@link DSFilterInfo#doNotRender()}
	 */
	public void setHardwareOutputFilter(DSFilterInfo filterInfo) {
        writer = (filterInfo == null) ? DSFilterInfo.doNotRender() : filterInfo;

	}
	
	
	/**
	 * Debug method that lists the path, flags and the filters set on this sink.	  
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PlayoutSink, output path: ");
		sb.append(path);
		sb.append("\nflags: ");
		sb.append(String.valueOf(flags));
		sb.append("\n");

		// Each name is read in its own guard, so a filter that is not set is skipped without
		// dropping the lines after it.
		try {
			sb.append(audioEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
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
