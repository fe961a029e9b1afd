/*
 * Holds the shared state for streaming sinks: the graph, the push server address and credentials,
 * a client limit, a local address and port, and a Windows Media profile. Subclasses set most of
 * these fields. fromXML builds a push-type sink from a named module in the XML setup, and the
 * writer slot holds the stream writer.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for network/streaming sinks.
 *
 */
public class NetworkSink extends Sink {
	/**
	 * Graph that subclasses query, for example to choose a default profile from the media types it
	 * holds.
	 */
	DSFiltergraph dsfg;
	String pushServerURL, userName, passWord;
	int maxClients = 5;
	String localAddress;
	int port;
	DSFilterInfo wmProfile;

	/**
	 * Values passed to the constructor as the sink's major type.
	 */
	public static final int WM_NET = 0;
	public static final int WM_PUSH = 1;
	public static final int DSHOW = 2;
	public static final int JMF = 3;


	public NetworkSink(int majorType) {
		// Only the major type is set; encoders, multiplexer and writer keep the defaults from
		// Sink.
		this.majorType = majorType;
	}

	public void start() {
		
	}

	public void close() {
		
	}

	/**
	 * Returns the local URL for receiving network stream.
	 */
	public String getLocalAddress() {
		return localAddress;
	}
	
	/**
	 * Returns the local port for receiving network stream.
	 */
	public int getPort() {
		return port;
	}
	
	public static NetworkSink fromXML(String type, String path) {
		Element root = DSEnvironment.getXMLSetup().getDocumentElement();
		Element modules = (Element)root.getElementsByTagName("modules").item(0);
		Element sMods = (Element)modules.getElementsByTagName("sinkmodules").item(0);
		NodeList list = sMods.getElementsByTagName("module");
		Node n = null;
		for(int i = 0; i < list.getLength(); i++) {
			Element m = (Element)list.item(i);
			if(m.getAttribute("name").equalsIgnoreCase(type)) {n = list.item(i); break;}
		}
		
		// The module lookup matches FileSink.fromXML, but the result is always a WM_PUSH sink with
		// subtype 1.
		if(n == null) return null;
		NetworkSink s = new NetworkSink(NetworkSink.WM_PUSH);
		s.path = path;
		s.subType = 1;

		Element audioEnc;
		if((audioEnc = (Element)((Element)n).getElementsByTagName("audioencoder").item(0)) != null) {
			// Components are resolved only by clsid attribute, with no fallback to the name
			// attribute.
			s.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(audioEnc.getAttribute("clsid")));
		}
		Element videoEnc;
		if((videoEnc = (Element)((Element)n).getElementsByTagName("videoencoder").item(0)) != null) {
			s.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(videoEnc.getAttribute("clsid")));
		}
		Element muxer;
		if((muxer = (Element)((Element)n).getElementsByTagName("muxer").item(0)) != null) {
			s.setMultiplexer(DSFilterInfo.filterInfoForCLSID(muxer.getAttribute("clsid")));
		}
		Element filewriter;
		if((filewriter = (Element)((Element)n).getElementsByTagName("filewriter").item(0)) != null) {
			// The module's filewriter element fills the stream writer.
			s.setStreamWriter(DSFilterInfo.filterInfoForCLSID(filewriter.getAttribute("clsid")));
		}
		return s;
	}


	public void setStreamWriter(DSFilterInfo component) {
		// The stream writer uses the same writer field that getWriterInfo and getFileWriterInfo
		// return; null becomes the "do not render" info.
		if(component == null) component = DSFilterInfo.doNotRender();
		writer = component;
	}

	public DSFilterInfo getStreamWriterInfo() {
		return writer;
	}

	public void enableCodecDialogs() {
		// Adds SHOW_DIALOGS to the flags and leaves any other flags as they are.
		flags |= Sink.SHOW_DIALOGS;
	}

	/**
	 * Returns information on the sink's core components.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("NetworkSink: ");		
		sb.append(path);
		sb.append("\n");
		// A null component is skipped through the caught NullPointerException.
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
