package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sink for network streaming.
 */
public class NetworkSink extends Sink {
	
	DSFiltergraph dsfg;
	
	String localAddress;
	String pushServerURL;
	String userName;
	String passWord;
	
	/**
	 * maxClients defaults to 5, and port stays 0 until it is assigned.
	 */
	int maxClients = 5;
	int port;
	DSFilterInfo wmProfile;

    /** Windows Media networking */
    public static final int WM_NET = 0;
    /** Windows Media push */
    public static final int WM_PUSH = 1;
    /** DirectShow stream writer */
    public static final int DSHOW = 2;
    
    /**
     * 
     * @param majorType	WM_NET | WM_PUSH | DSHOW
     */
	public NetworkSink(int majorType) {
		// Only majorType is set here, and subType keeps its inherited value.
		this.majorType = majorType;
	}
	
    public void start() {
        
    }
    
    public void close() {
        
    }
    
    /**
     * Returns the local address.
	 * 
	 * @return
	 */
	public String getLocalAddress() {
		return localAddress;
	}
    
    /**
     * Returns the port.
     * @return
     */
    public int getPort() {
    	return port;
    }
	
	
	/**
	 * Builds a WM_PUSH sink from the named sink module of the XML setup.
	 * @param identifier	module name
	 * @param target	target path
	 * @return	the sink, or <code>null</code> if no such module exists
	 */
	public static NetworkSink fromXML(String identifier, String target) {
		// Unlike the file and playout variants, filters are resolved by CLSID only, with no
		// fallback by name.
		Element doc = DSEnvironment.getXMLSetup().getDocumentElement();
        NodeList nl = ((Element)doc.getElementsByTagName("modules").item(0)).getElementsByTagName("sinkmodules");
        Node fsNode = null;
        Node aNode, vNode, mNode, fwNode;
        nl = ((Element)nl.item(0)).getElementsByTagName("module");
        for(int i = 0; i < nl.getLength(); i++) {
        	if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(identifier)) {
        		fsNode = nl.item(i);
        		break;
        	}
        }
        if(fsNode == null) return(null);
        // Both majorType and subType are WM_PUSH, and target becomes the path.
        NetworkSink ps = new NetworkSink(NetworkSink.WM_PUSH);
        ps.path = target;
        ps.subType = NetworkSink.WM_PUSH;
        
        if((aNode = ((Element)fsNode).getElementsByTagName("audioencoder").item(0)) != null) {
        	ps.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)aNode).getAttribute("clsid")));
        }
        
        if((vNode = ((Element)fsNode).getElementsByTagName("videoencoder").item(0)) != null) {
        	ps.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)vNode).getAttribute("clsid")));
        }
        
        if((mNode = ((Element)fsNode).getElementsByTagName("muxer").item(0)) != null) {
        	ps.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)mNode).getAttribute("clsid")));
        }
        
        if((fwNode = ((Element)fsNode).getElementsByTagName("filewriter").item(0)) != null) {
        	// The filewriter element supplies the stream writer.
        	ps.setStreamWriter(DSFilterInfo.filterInfoForCLSID(((Element)fwNode).getAttribute("clsid")));        	
        }
        
        return(ps);
	}
	
	
	
	/**
	 * Set stream writer.
	 * @param wri
	 */
	public void setStreamWriter(DSFilterInfo wri) {
		// A null writer is stored as doNotRender, not as null.
		this.writer = (wri == null) ? DSFilterInfo.doNotRender() : wri;
	}
	
	/**
	 * Get stream writer.
	 */
	public DSFilterInfo getStreamWriterInfo() {
		return this.writer;
	}
	
	/**
	 * Debug method that lists the path and the filters set on this sink.	  
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("NetworkSink: ");
		sb.append(path);
		sb.append("\n");
		// Unset filters are skipped by catching the NullPointerException.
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
