/*
 * Describes a digital TV tuner source for a stream buffer graph and reads its channel list from an
 * XML file whose path comes from the DSBDAGraph channellist entry of the setup. getChannelsFromXML
 * and getSrcParameters go through findNetworkNode and findFrequenciesNode, and each of those calls
 * parses the file again through loadChannelDocument. Parsing also stores lastChannel, so
 * loadLastChannel has an effect only after one of those lookups has run. The satellite name and
 * source parameter array are static, so every instance shares them.
 */
package de.rennotro.dsj.sbe;

import de.rennotro.dsj.BDAChannelInfo;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.xml.XMLUtils;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamBufferBDASource extends StreamBufferSource {
	/**
	 * The network type index from the constructor; loadChannelDocument uses it to index the four
	 * network names, and getSrcParameters treats 1 as DVBS.
	 */
	private int flags;
	/**
	 * Built by loadChannelDocument from the lastChannel element; it stays null until a document
	 * has been parsed.
	 */
	private BDAChannelInfo lastChannel;
	private static String satelliteName = "";
	/**
	 * Shared slots: 0 to 2 hold the DVBS oscillator and switch values, 5 holds the MPEG type, and
	 * 6 and 7 hold width and height.
	 */
	private static int[] srcParameters = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

	/* only the low four bits of source are kept; they select the
	 * network type: 0,1,2 (DVBT, DVBS, DVBC), or 3 indicating ATSC */
	public StreamBufferBDASource(DSFilterInfo bdaSrc, int source) {
		info = bdaSrc;
		type = SB_SRC_BDA;
		flags = source & 0xF;
	}

	/**
	 * devicePointer is set by notifySource once the graph has added this source.
	 */
	public boolean setChannel(BDAChannelInfo ch){
		if(devicePointer < 0) throw new DSJException("Graph not active", -2);
		return tuneToChannel(devicePointer, ch);
	}

	public void loadLastChannel(){
		if(lastChannel==null) return;
		setChannel(lastChannel);
	}

	/**
	 * type indexes the name table, so only 0 to 3 are valid. One entry is built for each stream
	 * element, taking the frequency, transport and FEC values from the enclosing frequency
	 * element. For example, a DVBS frequency with two streams gives two entries that share khz and
	 * differ only in SID.
	 */
	public BDAChannelInfo[] getChannelsFromXML(int type){
		Vector<BDAChannelInfo> ret = new Vector<BDAChannelInfo>();
		String[] tt = new String[]{"DVBT", "DVBS", "DVBC", "ATSC"};

		Node networkNode;
		// The node is fetched only for this null check; the frequencies lookup below parses the
		// document again.
		if((networkNode = findNetworkNode(tt[type]))==null) return null;

		Element ele;
		NodeList frequenciesList = ((Element)findFrequenciesNode(tt[type])).getElementsByTagName("frequency");
		for(int n=0; n<frequenciesList.getLength(); n++){
			ele = (Element)frequenciesList.item(n);
			int rate, quality, bitRate;
			NodeList streamList = ((Element)ele).getElementsByTagName("stream");
			Element st;
			for(int i=0; i<streamList.getLength(); i++){
				st = (Element)streamList.item(i);

				// Attributes that do not apply to a network type stay -1; ATSC (type 3) leaves all
				// three at -1.
				rate = quality = bitRate = -1;
				if(type == 0){
					rate = XMLUtils.getAttValue_int(ele, "bandwidth");
				} else if(type == 1){
					rate = XMLUtils.getAttValue_int(ele, "symbolrate");
					quality = XMLUtils.getAttValue_int(ele, "polarization");
					bitRate = XMLUtils.getAttValue_int(ele, "qam");
				} else if(type == 2){
					rate = XMLUtils.getAttValue_int(ele, "symbolrate");
					bitRate = XMLUtils.getAttValue_int(ele, "qam");
				}

				ret.add(new BDAChannelInfo(	st.getAttribute("name"),//"stream name",
											ele.getAttribute("provider"),//"provider",
											new int[]{XMLUtils.getAttValue_int(ele, "ChID"),//"ChannelID",
																XMLUtils.getAttValue_int(ele, "khz"), //"Frequency in kHz",
																XMLUtils.getAttValue_int(st, "SID"),//"Service ID",
																XMLUtils.getAttValue_int(ele, "TSID"),//"Transport ID",
																XMLUtils.getAttValue_int(ele, "FEC"),//"FEC",
																// rate=symRateOrBandwidth and quality=polarization
																rate,
																quality,
																// qam
																bitRate,
																type//"TYPE"
																}));
			}
		}
		BDAChannelInfo[] out = new BDAChannelInfo[ret.size()];
		return ret.toArray(out);
	}

	/**
	 * Matches network elements under the first networks element by name, ignoring case. If none
	 * matches, a new one is created. Any exception is swallowed, and the method then returns
	 * whatever it found so far, possibly null.
	 */
	private Node findNetworkNode(String type){
		Document doc = loadChannelDocument();
		Node netNodes, ret = null;
		ret = null;
		netNodes = doc.getDocumentElement().getElementsByTagName("networks").item(0);
		try{
			NodeList nl = ((Element)netNodes).getElementsByTagName("network");
			for(int i=0; i<nl.getLength(); i++){
				if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(type)){
					ret = (Element)nl.item(i);
					break;
				}
			}
			if(ret==null){
				ret = XMLUtils.createElement(netNodes, "network");
				((Element)ret).setAttribute("name", type);
			}
		} catch(Exception e){}

		return ret;
	}

	private Node findFrequenciesNode(String type){
		Node fNode = findNetworkNode(type), ret;
		NodeList nl = ((Element)fNode).getElementsByTagName("frequencies");

		// With several frequencies lists, only DVBS picks one by the name given to setSatellite
		// and falls back to the first; other networks always take the first. With none, an empty
		// list element is created.
		if(nl.getLength()>1) {
			if(type.equalsIgnoreCase("DVBS")){
				for(int i=0; i<nl.getLength(); i++){
					if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(satelliteName)) return nl.item(i);
				}
				return nl.item(0);
			} else {
				return nl.item(0);
			}
		} else if(nl.getLength()==1) {
			return nl.item(0);
		} else {
			ret = XMLUtils.createElement(fNode, "frequencies");
			return ret;
		}
	}

	private Document loadChannelDocument(){
		Node bdaGraphNode = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
		Element cListNode = (Element)XMLUtils.getElement(bdaGraphNode, "channellist", -1, true);
		String channelPath = cListNode.getAttribute("file");
		// An empty or missing file attribute stops the lookup with code -605 before any parsing.
		if((channelPath==null) || (channelPath.length()==0)) throw new DSJException("Path to channel list is empty in dsj.xml", -605);

		javax.xml.parsers.DocumentBuilderFactory dbf;
		javax.xml.parsers.DocumentBuilder db;
		org.w3c.dom.Document doc = null;
		NodeList nl = null;

        dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the channel list
		dbf.setExpandEntityReferences(false);
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {}
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(new java.io.File(channelPath).getAbsoluteFile());
		} catch (org.xml.sax.SAXParseException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try{
			// Finds the stored last channel by khz inside the first frequencies list of this
			// source's network, then fills the rate from that frequency. When no frequency
			// matches, rate stays 0.
			Element lC = (Element)(XMLUtils.getElement(doc.getDocumentElement(), "lastChannel", -1, false));
			if(lC!=null){
				int channel = XMLUtils.getAttValue_int(lC, "khz");
				int SID = XMLUtils.getAttValue_int(lC, "SID");
				String[] tt = new String[]{"DVBT", "DVBS", "DVBC", "ATSC"};
				Node networkNode;

				nl = doc.getDocumentElement().getElementsByTagName("network");
				networkNode = null;
				for(int i=0; i<nl.getLength(); i++){
					if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(tt[flags])){
						networkNode = (Element)nl.item(i);
						break;
					}
				}
				nl = ((Element)((Element)networkNode).getElementsByTagName("frequencies").item(0)).getElementsByTagName("frequency");
				Element innerNode;
				int rate = 0;
				for(int j=0; j<nl.getLength(); j++){
					innerNode = (Element)nl.item(j);
					// Every match overwrites rate, so if several frequencies share the khz value,
					// the last one wins.
					if(XMLUtils.getAttValue_int((Element)nl.item(j), "khz") == channel){
						if((tt[flags]).equalsIgnoreCase("DVBT")){
							rate = XMLUtils.getAttValue_int(innerNode, "bandwidth");
							// Fixed fallbacks apply when the attribute reads 0: 8 for DVBT, and
							// 27500 or 6900 for DVBS or DVBC.
							if(rate==0) rate = 8;
						} else if(((tt[flags]).equalsIgnoreCase("DVBS")) ||
								((tt[flags]).equalsIgnoreCase("DVBC"))){
							rate = XMLUtils.getAttValue_int(innerNode, "symbolrate");
							if(rate==0){
								if((tt[flags]).equalsIgnoreCase("DVBS")) rate = 27500;
								else rate = 6900;
							}
						} else if((tt[flags]).equalsIgnoreCase("ATSC")){
							rate = XMLUtils.getAttValue_int(innerNode, "bandwidth");
						}
					}
				}
				// Uses the same nine-slot layout as getChannelsFromXML: khz, SID, rate and the
				// type are filled, and the other slots are 0.
				lastChannel = new BDAChannelInfo("", "", new int[]{0, channel, SID, 0, 0, rate, 0, 0, flags});
			}
		} catch (Exception e) {e.printStackTrace();}
		return doc;
	}

	public static void setSatellite(String name, int lowOsc, int highOsc){
		satelliteName = name;
	}

	native boolean tuneToChannel(long devicePtr, BDAChannelInfo ci);

	public int getSrcFlags(){
		return flags;
	}

	public static void setMPEGType(int type, int width, int height){
		// Writes into the static array, so the values show up in every instance's
		// getSrcParameters; width and height are stored only when type is above 4.
		srcParameters[5] = type;
		if(type > 4){
			srcParameters[6] = width;
			srcParameters[7] = height;
		}
	}

	public int[] getSrcParameters() {
		// Only DVBS refreshes slots 0 to 2 from the selected frequencies element. A missing or
		// non-numeric attribute ends the refresh at that slot and keeps the earlier values.
		if(flags == 1){
			try{	//DVBS
				Element tN = (Element)(Element)findFrequenciesNode("DVBS");
				srcParameters[0] = Integer.parseInt(tN.getAttribute("lowOscillator"));
				srcParameters[1] = Integer.parseInt(tN.getAttribute("highOscillator"));
				srcParameters[2] = Integer.parseInt(tN.getAttribute("LNBSwitch"));
			} catch(Exception e) {}
		}

		// Returns the shared static array itself, not a copy.
		return srcParameters;
	}
}
