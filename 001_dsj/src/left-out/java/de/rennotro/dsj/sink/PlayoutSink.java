/*
 * Describes a sink that plays output on a hardware device rather than writing a file. Its major
 * type is PLAY_OUT. fromXML fills the encoders, multiplexer and output filter from a named module
 * in the XML setup. The output filter takes the writer slot, so the inherited writer getters
 * return it.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlayoutSink extends Sink {
	int flags;

	public PlayoutSink() {
		majorType = PLAY_OUT;
	}

	/**
	 * Selects the first module under modules/sinkmodules whose name matches type, ignoring case,
	 * and returns null if there is none. The path argument is not stored on the sink.
	 */
	public static PlayoutSink fromXML(String type, String path) {
		Element root = DSEnvironment.getXMLSetup().getDocumentElement();
		Element modules = (Element)root.getElementsByTagName("modules").item(0);
		Element sMods = (Element)modules.getElementsByTagName("sinkmodules").item(0);
		NodeList list = sMods.getElementsByTagName("module");
		Node n = null;
		for(int i = 0; i < list.getLength(); i++) {
			Element m = (Element)list.item(i);
			if(m.getAttribute("name").equalsIgnoreCase(type)) {n = list.item(i); break;}
		}
		
		if(n == null) return null;
		PlayoutSink s = new PlayoutSink();
		Element audioEnc;
		if((audioEnc = (Element)((Element)n).getElementsByTagName("audioencoder").item(0)) != null) {
			s.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(audioEnc.getAttribute("clsid")));
		}
		// A CLSID result named "none" or "ACM Wrapper" is retried by the name attribute; video
		// uses "ICM Wrapper".
		if(audioEnc != null && (s.getAudioEncoderInfo().getName().equalsIgnoreCase("none") || s.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) {
			s.setAudioEncoder(DSFilterInfo.filterInfoForName(audioEnc.getAttribute("name")));
		}
		Element videoEnc;
		if((videoEnc = (Element)((Element)n).getElementsByTagName("videoencoder").item(0)) != null) {
			s.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(videoEnc.getAttribute("clsid")));
		}
		if(videoEnc != null && (s.getVideoEncoderInfo().getName().equalsIgnoreCase("none") || s.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) {
			s.setVideoEncoder(DSFilterInfo.filterInfoForName(videoEnc.getAttribute("name")));
		}
		Element muxer;
		// The multiplexer is resolved by CLSID only, without the name fallback used for the
		// encoders.
		if((muxer = (Element)((Element)n).getElementsByTagName("muxer").item(0)) != null) {
			s.setMultiplexer(DSFilterInfo.filterInfoForCLSID(muxer.getAttribute("clsid")));
		}
		Element filewriter;
		if((filewriter = (Element)((Element)n).getElementsByTagName("filewriter").item(0)) != null) {
			// The filewriter element supplies the hardware output filter.
			s.setHardwareOutputFilter(DSFilterInfo.filterInfoForCLSID(filewriter.getAttribute("clsid")));
		}
		return s;
	}
	

	public void setHardwareOutputFilter(DSFilterInfo component) {
		// A null filter is stored as the "do not render" info, so the writer field never ends up
		// null through this method.
		if(component == null) component = DSFilterInfo.doNotRender();
		writer = component;
	}

	/**
	 * Returns information on the sink's core components.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PlayoutSink: ");		
		sb.append(path);
		sb.append("\n");
		// A null component is skipped, and its line is left out of the listing.
		try {
			sb.append(audioEncoder.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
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
