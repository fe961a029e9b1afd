/*
 * Provides a tuner stream buffer source that reads channels from the XML channel list named in
 * dsj.xml and tunes the native device to them. getChannelsFromXML, findNetwork and findFrequencies
 * each reach loadChannelList, which parses the file again on every call and, as a side effect,
 * sets lastChannel for the current standard. loadLastChannel and getSrcParameters depend on that
 * side effect, so the channel list must be read before they can use lastChannel. The satellite
 * name and srcParameters are static, so every instance shares them.
 */
package de.rennotro.dsj.sbe;

import de.rennotro.dsj.BDAChannelInfo;
import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.xml.XMLUtils;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Stream buffer source for BDA tuners.
 *
 */
public class StreamBufferBDASource extends StreamBufferSource {
	
	/**
	 * Masked network standard (0 DVBT, 1 DVBS, 2 DVBC, 3 ATSC); it indexes the four-entry name
	 * arrays, so only 0 to 3 map to a network.
	 */
	private int standard;
	/**
	 * Set only by loadChannelList; it holds khz, SID, bandwidth and type, and empty name and
	 * provider strings.
	 */
	private BDAChannelInfo lastChannel;
	
	private static String satelliteName = "";
	/**
	 * Shared parameter slots, all -1 until set: 0 to 2 from the satellite frequencies element, 8
	 * to 10 from setMPEGType, 11 to 13 from lastChannel.
	 */
	private static int[] srcParameters = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	
	private static final String[] networkTypes = new String[]{"DVBT", "DVBS", "DVBC", "ATSC"};
	
	/**
	 * 
	 * @param tuner filter info of the tuner
	 * @param standard DVBT = 0, DVBS = 1, DVBC = 2, ATSC = 3
	 */
	public StreamBufferBDASource(DSFilterInfo tuner, int standard) {
		this.info = tuner;
		type = SB_SRC_BDA;
		// Keeps the low four bits, so 0x11 becomes 1 (DVBS).
		this.standard = standard & 0xF;
	}
	
	/**
	 * @param bdaChannel BDAChannelInfo to tune to
	 * @return true if tuning was successful, false otherwise
	 * @throws de.rennotro.dsj.DSJException if graph not running
	 */
	public boolean setChannel(BDAChannelInfo bdaChannel) throws DSJException {
		// A negative devicePointer means no native device is attached yet.
		if(devicePointer < 0)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return tuneToChannel(devicePointer, bdaChannel);
	}
	
	/**
	 * Tune to the last channel read from the channel list.<br>
	 */
	public void loadLastChannel() {
		// Null until a channel-list read has found a matching "last" entry.
		if(lastChannel == null)
			return;
		DSJUtils.logln(3, "loading last channel: "+lastChannel);
		setChannel(lastChannel);
	}
	
	/**
	 * Pick up list of all network channels from the channel list.<br>
	 * @param networkType DVBT = 0, DVBS = 1, DVBC = 2, ATSC = 3
	 * @return an array of BDAChannelInfo objects
	 */
	public BDAChannelInfo[] getChannelsFromXML(int networkType) {
		
		Node network;
		
		Vector<BDAChannelInfo> channels = new Vector<BDAChannelInfo>();
	
		// Parses the channel list again; if the network is missing, an empty element is added to
		// that parsed copy.
		if((network = findNetwork(networkTypes[networkType])) == null) return null;
		
		Element frequencies = (Element)findFrequencies(networkTypes[networkType]);
		NodeList frequency_al = frequencies.getElementsByTagName("frequency");
	
		for(int k = 0; k < frequency_al.getLength(); k++) {
			Element frequency = (Element)frequency_al.item(k);
			NodeList stream_al = frequency.getElementsByTagName("stream");
			for(int l = 0; l < stream_al.getLength(); l++) {
					
				int bandwidth = -1;
				int polarization = -1;
				int qam = -1;
					
				Element stream = (Element)stream_al.item(l);
				// Each standard reads its own attributes; ATSC reads none of them and leaves all
				// three at -1, and DVBS and DVBC put the symbol rate in the bandwidth slot.
				if(networkType == DSBDAGraph.DVBT) {
					bandwidth = XMLUtils.getAttValue_int(frequency, "bandwidth");
				} else if(networkType == DSBDAGraph.DVBS) {
					bandwidth = XMLUtils.getAttValue_int(frequency, "symbolrate");
					polarization = XMLUtils.getAttValue_int(frequency, "polarization");
					qam = XMLUtils.getAttValue_int(frequency, "qam");
				} else if(networkType == DSBDAGraph.DVBC) {
					bandwidth = XMLUtils.getAttValue_int(frequency, "symbolrate");
					qam = XMLUtils.getAttValue_int(frequency, "qam");
				}
					
				// Slot order is ChID, khz, SID, TSID, FEC, bandwidth, polarization, qam, network
				// type; only SID comes from the stream, the rest from its parent frequency.
				channels.add(
						new BDAChannelInfo(
						stream.getAttribute("name"),
						frequency.getAttribute("provider"),
						new int[]{
							XMLUtils.getAttValue_int(frequency, "ChID"),
							XMLUtils.getAttValue_int(frequency, "khz"),
							XMLUtils.getAttValue_int(stream, "SID"),
							XMLUtils.getAttValue_int(frequency, "TSID"),
							XMLUtils.getAttValue_int(frequency, "FEC"),
							bandwidth,
							polarization,
							qam,
							networkType
						})
					);
				
				}
				
			}
			
			BDAChannelInfo[] ret_channels = new BDAChannelInfo[channels.size()];
			channels.toArray(ret_channels);
			
			return ret_channels;
		
	}
	
	//find the named network element in the channel list, create it if missing
	private Node findNetwork(String network) {
		Element networks;
		Node ret = null;
		
		// Loading the list also refreshes lastChannel for the current standard.
		networks = (Element)loadChannelList().getDocumentElement().getElementsByTagName("networks").item(0);
		
		try {
			NodeList network_al = networks.getElementsByTagName("network");
			
			for(int i = 0; i < network_al.getLength(); i++) {
				// Matching ignores case and the first match wins.
				if(((Element)network_al.item(i)).getAttribute("name").equalsIgnoreCase(network)) {
					ret = network_al.item(i);
					break;
				}
			}
			if(ret == null) {
				ret = XMLUtils.createElement(networks, "network");
				((Element)ret).setAttribute("name", network);
			}
		} catch (Exception e) {}
		
		return (ret);
	}

	private Node findFrequencies(String network) {
		Node networkNode = findNetwork(network);
		NodeList frequencies_al;
		
		// With several frequencies elements, DVBS picks the one whose name equals the name given
		// to setSatellite and falls back to the first; other networks always take the first.
		if((frequencies_al = ((Element)networkNode).getElementsByTagName("frequencies")).getLength() > 1) {
			if(network.equalsIgnoreCase("DVBS")) {
				//...for satellites: get by name
				for(int i = 0; i < frequencies_al.getLength(); i++)
					if(((Element)frequencies_al.item(i)).getAttribute("name").equalsIgnoreCase(satelliteName))
						return frequencies_al.item(i);
				return frequencies_al.item(0);
			} else {
				return frequencies_al.item(0);
			}
		} else if(frequencies_al.getLength() == 1 ) {
			return frequencies_al.item(0);
		} else {
			// No frequencies element yet: one is added under the network.
			return (XMLUtils.createElement(networkNode, "frequencies"));
		}
	}
	
	
	//load the channel list file named in dsj.xml and read the last channel for the current standard
	private Document loadChannelList() throws DSJException {
		
		// The list path comes from the "file" attribute of channellist under the DSBDAGraph node
		// of dsj.xml.
		Node filters_config = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
		Element cp = XMLUtils.getElement(filters_config, "channellist", -1, true);
		String path =  cp.getAttribute("file");
		if(path == null || path.length() == 0) throw new DSJException("Path to channel list is empty in dsj.xml", DSJException.E_INVALID_LIST);
		
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document xmlDoc = null;
	
		try	{
		      dbf = DocumentBuilderFactory.newInstance();
		      // External entities are turned off before parsing the channel list.
		      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      db = dbf.newDocumentBuilder();
		      xmlDoc = db.parse( new File(path).getAbsoluteFile() );
		} catch (SAXParseException spe) {
			spe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			
			Element lastChannel = XMLUtils.getElement(xmlDoc.getDocumentElement(), "lastChannel", -1, false);
			// An entry that stores network, SID and khz directly on lastChannel is moved into a
			// "last" child, and the three attributes are removed from the parent.
			if(lastChannel.hasAttribute("network")) {
				Element last = XMLUtils.createElement(lastChannel, "last", standard);
				last.setAttribute("khz", lastChannel.getAttribute("khz"));
				last.setAttribute("SID", lastChannel.getAttribute("SID"));
				last.setAttribute("network", lastChannel.getAttribute("network"));
				
				try {
					lastChannel.removeAttribute("network");
					lastChannel.removeAttribute("SID");
					lastChannel.removeAttribute("khz");
				} catch (Exception e) {
					
				}
			}
			
			NodeList last_al = lastChannel.getElementsByTagName("last");
			int i;
			Element lastChannel_ = null;
			// Picks the "last" entry whose network name matches the current standard.
			for(i = 0; i < last_al.getLength(); i++) {
				if(((Element)last_al.item(i)).getAttribute("network").equalsIgnoreCase(networkTypes[standard])) {
					lastChannel_ = (Element)last_al.item(i);
					break;
				}
			}
			
			// Without a match, lastChannel keeps any value from an earlier read.
			if(lastChannel_ == null) return xmlDoc;
			
			int last_khz = XMLUtils.getAttValue_int(lastChannel_, "khz");
			int last_sid = XMLUtils.getAttValue_int(lastChannel_, "SID");
			int bandwidth = 0;
			
			String[] nwx = { "DVBT", "DVBS", "DVBC", "ATSC" };
			
			NodeList network_al = xmlDoc.getDocumentElement().getElementsByTagName("network");
			Node network = null;
			for(i = 0; i < network_al.getLength(); i++) {
				if(((Element)network_al.item(i)).getAttribute("name").equalsIgnoreCase(nwx[standard])) { 
					network = network_al.item(i);
					break;
				}
			}
			
			Element frequencies = (Element)((Element)network).getElementsByTagName("frequencies").item(0);
			NodeList frequency_al = frequencies.getElementsByTagName("frequency");
			
			Element frequency;
			// There is no break, so the last frequency with the matching khz sets the bandwidth.
			for(i = 0; i < frequency_al.getLength(); i++) {
				frequency = (Element)frequency_al.item(i);
				if(XMLUtils.getAttValue_int(frequency, "khz") == last_khz) {
					if(nwx[standard].equalsIgnoreCase("DVBT")) {
						bandwidth = XMLUtils.getAttValue_int(frequency, "bandwidth");
						// A missing DVBT bandwidth reads as 0 and defaults to 8; DVBS and DVBC
						// default to 27500 or 6900 symbols, and ATSC gets no default.
						if(bandwidth == 0) bandwidth = 8;
					} else if(nwx[standard].equalsIgnoreCase("DVBS") || nwx[standard].equalsIgnoreCase("DVBC")) {
						bandwidth = XMLUtils.getAttValue_int(frequency, "symbolrate");
						if(bandwidth == 0) bandwidth = nwx[standard].equalsIgnoreCase("DVBS") ? 27500 : 6900;
					} else if(nwx[standard].equalsIgnoreCase("ATSC")) bandwidth = XMLUtils.getAttValue_int(frequency, "bandwidth");
				}
			}
			
			// Uses the same slot layout as getChannelsFromXML; ChID, TSID, FEC, polarization and
			// qam stay 0.
			int[] details = new int[9];
			details[8] = standard;//type
			details[2] = last_sid;//sid
			details[1] = last_khz;//khz
			details[5] = bandwidth;
			
			this.lastChannel = new BDAChannelInfo("", "", details);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xmlDoc;
	}
	
	public static void setSatellite(String name, int lowOsc, int highOsc) {
		// Only the name is stored; findFrequencies reads it to choose among several DVBS
		// frequencies elements.
		satelliteName = name;
	}
	
	//native API
	native boolean tuneToChannel(long devicePointer, BDAChannelInfo bdaChannel);

	public int getSrcFlags() {
		return standard;
	}
	
	/**
	 * Set the MPEG type entries of the source parameters.<br>
	 * Subtype and tuner are only stored for types above 4.
	 * 
	 * @param type MPEG type
	 * @param subtype MPEG subtype
	 * @param tuner tuner value
	 */
	
	public static void setMPEGType(int type, int subtype, int tuner) {
		
		srcParameters[8] = type;
		
		// Example: setMPEGType(3, 7, 1) stores only 3 in slot 8, while setMPEGType(5, 7, 1) also
		// stores 7 and 1.
		if(type > 4) {
			srcParameters[9] = subtype;
			srcParameters[10] = tuner;
		}
	}
	
	/**
	 * Returns the shared static array itself; slots that fail to parse keep their earlier values.
	 */
	public int[] getSrcParameters() {
		if(standard == DSBDAGraph.DVBS) {
			try {
				Element dvbTuner = (Element)findFrequencies("DVBS");
				srcParameters[0] = Integer.parseInt(dvbTuner.getAttribute("lowOscillator"));
				srcParameters[1] = Integer.parseInt(dvbTuner.getAttribute("highOscillator"));
				srcParameters[2] = Integer.parseInt(dvbTuner.getAttribute("LNBSwitch"));
			} catch (Exception e) {
				
			}
		}
		//reading the channel list also picks up the last channel
		if(DSEnvironment.getOSVersion() > 6) {
			try {
				// Called only so the list is read and lastChannel is loaded; the returned array is
				// discarded.
				getChannelsFromXML(standard);
				if(lastChannel != null) {
					srcParameters[11] = lastChannel.getTSID();
					srcParameters[12] = lastChannel.getSID();
					srcParameters[13] = lastChannel.getBandWidth();
				}
			} catch (Exception e) {}
		}
		
		return srcParameters;
	}
	
}
