/*
 * Builds and drives a DirectShow graph for a broadcast tuner of one of four network kinds, and
 * keeps its channel list in an XML document. The constructors check for a tuner device and pick
 * decoders. initGraph then loads the channel document, reads LNB settings for satellite, has
 * native code build the graph, and starts rendering according to the returned display mode.
 * Tuning, scanning, EPG reading and transport stream dumping go to native methods through the
 * device pointer or graph handle, and native code reports back through channelScanNotify and
 * signalStrengthNotify. The loaded document is shared state: networkNode and frequenciesNode find
 * or create elements in it, persistToXML and saveLastChannel write it to channelListPath, and
 * loadLastChannel, collectScanParams and getChannelsFromXML read it.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**<p>Digital television through DirectShow BDA tuners (DVB-T, DVB-S, DVB-C, ATSC).<br>
 * Channel lists are read from and saved to the xml file set as "channellist" in dsj.xml.
 */
public class DSBDAGraph extends DSFiltergraph {

    /**
     * Network type codes; they index NETWORK_NAMES, so the constructors reject anything outside
     * 0..3.
     */
    public static final int DVBT    = 0x00000000;
    public static final int DVBS    = 0x00000001;
    public static final int DVBC    = 0x00000002;
    public static final int ATSC    = 0x00000003;

    public static final int BDA_MT_PAL = 0x00000001;
    public static final int BDA_MT_NTSC = 0x00000002;
    public static final int BDA_MT_PAL_NARROW = 0x00000002;
    public static final int BDA_MT_NTSC_NARROW = 0x00000004;
    public static final int BDA_MT_CUSTOM = 0x00000005;

    /**
     * Order must match the type codes DVBT..ATSC; the chosen name goes to native setup and is
     * matched case-insensitively against the "name" of network elements and the "network" of last
     * elements.
     */
    private static final String[] NETWORK_NAMES = new String[]{"DVBT", "DVBS", "DVBC", "ATSC"};

    /**
     * Set only when native setup returns a non-negative display mode; setChannel and
     * performChannelScan require it to be non-negative.
     */
    private long devicePointer;
    /**
     * One Vector reused by every scan; it is emptied before each native fill so results of earlier
     * scans do not mix in.
     */
    private Vector scanResults;

    private int networkType;
    /**
     * Number of ints per frequency in the flat array built by collectScanParams, e.g. 3
     * frequencies give 24 ints.
     */
    private int fieldsPerChannel = 8;
    private String networkName;
    /**
     * Static and shared by all instances; frequenciesNode uses it to choose among several DVBS
     * frequencies elements, falling back to the first when no name matches.
     */
    private static String satellite = "";

    /**
     * Filled by the constructor from the XML and left null if that fails; getCurrentChannel and
     * getEPG use it to look up program names.
     */
    private BDAChannelInfo[] channels; // channellist for current setting
    /**
     * The same array object is cleared, refilled and posted for every signal event.
     */
    private int[] sig = new int[4]; // signal strength values

    /**
     * Shared by all instances and passed whole to native setup in initGraph, so changes affect
     * graphs built afterwards; slots stay -1 until set.
     */
    private static int[] tuneParams = new int[]{-1, -1, -1, -1, -1, -1, -1, -1}; // 0-2: LNB low/high oscillator and switch frequency, 5-7: MPEG type settings

    /**
     * Set by saveLastChannel; getCurrentChannel may swap it for the matching entry from channels.
     */
    private BDAChannelInfo currentChannel;
    /**
     * Null when loading failed; the XML helpers then throw and their callers swallow the
     * exception.
     */
    private Document document;
    private String channelListPath;
    /**
     * Set as the last step of initGraph, so any exception thrown during setup leaves it false.
     */
    boolean initialized; // events are held until the tuner graph is set up

    /**
     * Constructor using the MPEG and audio decoders set in dsj.xml
     * @param type network type (DVBT, DVBS, DVBC or ATSC)
     * @param mode option flags
     * @throws DSJException
     */
    public DSBDAGraph(int type, int mode, PropertyChangeListener pl) {
        // The device check runs before any native instance is created, so construction without a
        // tuner fails early.
        if (DSBDAGraph.getBDADevices().length == 0)
            throw new DSJException("No BDA devices found", DSJException.E_FILTER_NOT_FOUND);

        // The listener is registered before initGraph so it also receives events dispatched during
        // setup, such as a missing audio filter.
        if(pl != null) addPropertyChangeListener(pl);

        this.networkType = type;

        // This range check must come before the array lookup below, which would otherwise fail
        // with an index exception.
        if(networkType < 0 || networkType > 3) throw new DSJException("Invalid network type", DSJException.E_INVALID_ARG);

        this.networkName =  NETWORK_NAMES[networkType];

        // Null decoders make initGraph read them from the DSBDAGraph node of dsj.xml.
        initGraph(mode, networkName, null, null);

        try{
            // Best effort: any failure leaves channels null and the graph untuned; mode bit 0x200
            // skips retuning to the saved last channel.
            channels = getChannelsFromXML(networkType);
            if((mode & 0x200) == 0) loadLastChannel();
        }catch(Exception e){;}
    }

    /**
     * Constructor using user-specified MPEG and audio decoders
     * @param type network type (DVBT, DVBS, DVBC or ATSC)
     * @param mode option flags
     * @param mpeg MPEG decoder to use, null for the one set in dsj.xml
     * @param ac3 audio decoder to use, null for the one set in dsj.xml
     * @throws DSJException
     */
    public DSBDAGraph(int type, int mode, DSFilterInfo mpeg, DSFilterInfo ac3, PropertyChangeListener pl) {
        // Same sequence as the other constructor; a null decoder here still falls back to dsj.xml.
        if (DSBDAGraph.getBDADevices().length == 0)
            throw new DSJException("No BDA devices found", DSJException.E_FILTER_NOT_FOUND);

        if(pl != null) addPropertyChangeListener(pl);

        this.networkType = type;

        if(networkType < 0 || networkType > 3) throw new DSJException("Invalid network type", DSJException.E_INVALID_ARG);

        this.networkName =  NETWORK_NAMES[networkType];

        // Caller decoders are passed through; initGraph only fills in the ones that are null.
        initGraph(mode, networkName, mpeg, ac3);

        try{
            channels = getChannelsFromXML(networkType);
            // Errors are swallowed here too, so construction succeeds even without a readable
            // channel list.
            if((mode & 0x200) == 0) loadLastChannel();
        }catch(Exception e){;}
    }

    /**
     * Order: apply flags, resolve decoders, load the channel document, read LNB values, create and
     * set up the native graph, then act on the display mode bits and start playback.
     */
    private void initGraph(int mode, String networkName, DSFilterInfo mpeg, DSFilterInfo ac3)
    {
        applyFlags(mode);
        // The same type code as the initInstance(6) call below.
        type = 6;
        outFlags = mode;

        // dsj.xml is read only when a decoder is missing, and each missing one comes from the
        // "name" attribute of its mpegdecoder or audiodecoder element.
        if(mpeg == null || ac3 == null){
            Node node = DSEnvironment.getClassNode("DSBDAGraph", xmlSetup);
            if(mpeg == null){
                try{
                    mpeg = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(node, "mpegdecoder", null, false).getAttribute("name"));
                }catch(Exception e){
                    DSJUtils.logln(1, "MPEG decoder not found: "+e.toString());
                    // A lookup that throws, like one that returns null just below, falls back to
                    // doNotRender rather than handing null to native setup.
                    mpeg = DSFilterInfo.doNotRender();
                }
                if(mpeg == null) mpeg = DSFilterInfo.doNotRender();
            }
            if(ac3 == null){
                try{
                    ac3 = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(node, "audiodecoder", null, false).getAttribute("name"));
                }catch(Exception e){
                    DSJUtils.logln(1, "Audio decoder not found: "+e.toString());
                    ac3 = DSFilterInfo.doNotRender();
                }
                if(ac3 == null) ac3 = DSFilterInfo.doNotRender();
            }
        }

        // A failed load leaves document null; the LNB read below and later XML calls then fail
        // inside their own handlers.
        try{ document = loadDocument(); }catch(Exception e){;}

        // DVB-S: read the LNB settings
        if(networkType == DVBS){
            // Fills tuneParams slots 0-2 from the satellite frequencies element; if an attribute
            // is missing or not numeric, the slots after it keep their previous values, e.g. a bad
            // highOscillator leaves slots 1 and 2 at -1 or at values left by an earlier graph.
            try{
                Element elem = (Element)frequenciesNode("DVBS");
                tuneParams[0] = Integer.parseInt(elem.getAttribute("lowOscillator"));
                tuneParams[1] = Integer.parseInt(elem.getAttribute("highOscillator"));
                tuneParams[2] = Integer.parseInt(elem.getAttribute("LNBSwitch"));
            }catch(Exception e){;}
        }

        // Any exception from native setup marks the graph released and is rethrown as a generic
        // DSJException; the device pointer is fetched only on success.
        try{
            handle = initInstance(6);
            // The decimal handle becomes the graph's name.
            this.setName(String.valueOf(this.handle));
            initializeGraph(handle, DSEnvironment.getDebugLevelCap());
            displayMode = setupBDAGraph(handle, mode, networkName, this.networkType, mpeg, ac3, tuneParams);
            if(displayMode >= 0) devicePointer = getNativeDevicePointer(handle, 0);
        }catch(Exception e){
            released = true;
            throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
        }

        // A negative result is an error code: below -1000 it is shown in hex via
        // hresultToHexString, otherwise in decimal, e.g. -5 gives "errorCode: -5".
        if(displayMode < 0){
            released = true;
            if(displayMode < -1000)throw new DSJException("DSBDAGraph, constructor failed, errorCode: "+DSJException.hresultToHexString(displayMode), displayMode);
            else throw new DSJException("DSBDAGraph, constructor failed, errorCode: "+displayMode, displayMode);
        }

        // Value 2 in the result clears the audio flag and flips value 2 in the stored flags.
        if((displayMode & 2) != 0){
            hasAudioStream = false;
            outFlags = mode ^ 2;
        }

        // Value 8 clears the audio flag as well and also sends a GRAPH_ERROR event with
        // E_NO_AUDIO_FILTER to listeners.
        if((displayMode & 8) != 0){
            hasAudioStream = false;
            dispatchSimpleEvent(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
        }

        // If the audio stream cannot be created, the flag is cleared before the exception is
        // thrown.
        if(hasAudioStream) try{ audioStream = new DSAudioStream(); }catch(Exception e){hasAudioStream = false;  throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);}

        // A result of exactly 1 means an audio-only graph; a placeholder size of 400x0 is set and
        // the graph is started without connecting.
        if(displayMode == 1){
            audioOnly = true;
            videoWidth = 400;
            videoHeight = 0;
            getMovieInfo(handle, movieInfo);
            startGraph(handle);
            active = true;
        }else if(headless){
            getMovieInfo(handle, movieInfo);
            startGraph(handle);
            active = true;
        }else if(vmr9 || vmr7 || evrMode){
            refreshFormat();
            getMovieInfo(handle, movieInfo);
            initRendering();
            startGraph(handle);
            active = true;
        }else{
            try{
                // Polls every 50 ms until the native buffer size is non-zero; there is no timeout,
                // and only an exception ends the wait early.
                while(!(getBufferSize(handle) != 0)){Thread.currentThread().sleep(50);}
            }catch(Exception e){;}

            refreshFormat();
            getMovieInfo(handle, movieInfo);
            initRendering();
            startGraph(handle);
            active = true;

            // A render thread is started only for these drawing modes.
            if(nativeRender || javaAutoDraw || d3d9) startRenderThread();
        }
        initialized = true;
    }

    final void clearHandle(){ handle = -1; }
    final long getHandle(){ return handle; }

    /**
     * Writes static slot 5; level and profile go into slots 6 and 7 only when mpegType > 3, e.g.
     * setMPEGType(2, 1, 1) changes slot 5 alone and keeps earlier level and profile.
     */
    public static void setMPEGType(int mpegType, int level, int profile){
        tuneParams[5] = mpegType;
        if(mpegType > 3){
            tuneParams[6] = level;
            tuneParams[7] = profile;
        }
    }

    /**
     * An empty result makes both constructors throw E_FILTER_NOT_FOUND.
     */
    public static DSFilterInfo[] getBDADevices(){
        return DSEnvironment.getFilters(DSEnvironment.KSCATEGORY_BDA_NETWORK_TUNER);
    }

    //////// TUNER +++++++++++++++++++++++ ////////////////////////

    /**
     * Tune to new channel.
     * @param chInfo BDAChannelInfo with parameters of channel to tune to. A reference to the channel parameters is returned as a return value by performChannelScan(), it can be manipulated as required and passed back using setChannel().
     * @see BDAChannelInfo
     * @return true if the channel was tuned, false for a channel without valid SID
     */
    public boolean setChannel(BDAChannelInfo chInfo) {
        // A negative SID returns false without tuning, while a failed native tune throws, so true
        // always means the tune succeeded and saveLastChannel ran.
        if(active && devicePointer >= 0){
            if(chInfo.getSID() < 0) return false;
            boolean worked;
            if(!(worked = tuneToChannel(devicePointer, chInfo))) throw new DSJException("DSBDA - can't get channel", DSJException.E_NO_STREAM);
            else saveLastChannel(chInfo);
            return worked;
        }
        throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    }

    /**
     * Uses the frequencies stored in the XML as scan input; throws E_NOT_ACTIVE unless the graph
     * is active with a device pointer.
     */
    public BDAChannelInfo[] performChannelScan(int mode) {
        BDAChannelInfo[] chList;
        if(active && devicePointer >= 0){
            if(scanResults == null) scanResults = new Vector();
            scanResults.removeAllElements();

            int[] gotParams = collectScanParams();
            // The count passed is the full flat array length, e.g. 24 for 3 frequencies.
            getChannels(devicePointer, mode, scanResults, gotParams, gotParams.length);

            // Walks backwards so removing an entry does not shift entries not yet visited, e.g.
            // SIDs [-1, 5, -1] remove index 2, then index 0, leaving [5].
            for(int i = scanResults.size() - 1; i >= 0; i--){
                BDAChannelInfo c;
                if( (c = (BDAChannelInfo)scanResults.get(i)).getSID() == -1) scanResults.remove(i);
            }

            chList = new BDAChannelInfo[scanResults.size()];
            scanResults.toArray(chList);
        }else throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

        return chList;
    }

    public void enableEPG(boolean enable){
        // Sends 1 or 0 for the flag through the generic native parameter call.
        nativeSetParameter(getID(), -1, 1, enable ? 1 : 0);
    }

    native int getChannels(long devicePointer, int mode, Vector results, int[] gotParams, int paramCount);

    /**
     * Called from native code; the total is always dispatched, the channel number only when
     * positive.
     */
    void channelScanNotify(int channelNumber, int totalChannels){
        dispatchSimpleEvent(totalChannels, BDA_SCAN_PROGRESS);
        if(channelNumber > 0) dispatchSimpleEvent(channelNumber, BDA_SCANNED_FREQ);
    }

    void signalStrengthNotify(int value){
        // Clears all four slots first, so an unpacked value leaves [0, value, 0, 0].
        for(int i = 0; i < sig.length; i++)sig[i] = 0;
        // With the top bit set the value is packed: bits 16 and up go to sig[0], bits 8-15 to
        // sig[1], bit 1 to sig[2] and bit 0 to sig[3]; e.g. 0x80123403 gives 18, 52, 1, 1.
        if((value & 0x80000000) != 0){
            value ^= 0x80000000;
            sig[0] = (value >> 16) & 0xffff;
            sig[1] = (value >> 8) & 0xff;
            sig[2] = (value >> 1) & 0x1;
            sig[3] = value & 0x1;
        }else sig[1] = value;
        postEventTo(sig, BDA_SIG_REC, SWING);
    }

    native boolean tuneToChannel(long devicePointer, BDAChannelInfo chInfo);

    /**
     * Unlike performChannelScan, this does not check that the graph is active, keeps entries with
     * SID -1, and returns null instead of an empty array when nothing is found.
     */
    public BDAChannelInfo[] scanChannel(int frequency, int programNumber, int transportId, int spec) {
        if(scanResults == null) scanResults = new Vector();
        scanResults.removeAllElements();

        // Only the first three of the eight slots carry values; the rest are zero.
        int[] parameters = new int[]{frequency, programNumber, transportId, 0, 0, 0, 0, 0};
        getChannels(devicePointer, spec, scanResults, parameters, parameters.length + 3);

        if(scanResults.size() == 0) return null;

        BDAChannelInfo[] channelInfo = new BDAChannelInfo[scanResults.size()];
        scanResults.toArray(channelInfo);
        // When both frequency and program number are -1, a zero stream is added to the first
        // result.
        if(frequency == -1 && programNumber == -1) channelInfo[0].addStream(0, 0, 0);
        return channelInfo;
    }

    public void interruptScan() {
        // Asks native code, through parameter 5, to stop a scan in progress.
        nativeSetParameter(getID(), -1, 5, 0);
    }

//////// +++++++++++++ XML ++++++++++++++++++++++++++++//////////////


    private Document loadDocument(){
        // Reads the "file" attribute of the channellist element in dsj.xml; an empty path throws
        // E_INVALID_LIST before any file access.
        Node node = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
        Element e = XMLUtils.getElement(node, "channellist", -1, true);
        String fileName = e.getAttribute("file");
        if(fileName == null || fileName.length() == 0) throw new DSJException("Path to channel list is empty in dsj.xml", DSJException.E_INVALID_LIST);
        Document doc = null;

        try {
            // The absolute path is stored before parsing, so later saves target this file even if
            // parsing fails.
            channelListPath = (new File(fileName)).getAbsolutePath();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // don't resolve external entities or DTDs
            try{
                // Turns off external entity and external DTD loading; if the parser rejects a
                // feature, the error is ignored and parsing continues.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }catch(Exception fe){;}
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse((new File(fileName)).getAbsoluteFile());
        }catch(SAXParseException spe){
            spe.printStackTrace();
        }catch (Exception e2){
            e2.printStackTrace();
        }
        // Null when parsing failed; the error is only printed.
        return doc;
    }

    /**
     * Merges the infos into the network's frequencies element, matching a frequency by khz and a
     * stream by SID and creating either when absent; existing attributes are kept, e.g. a stored
     * ChID 5 stays 5 even if the info says 7, except "type" and the per-type PID attributes, which
     * are always written.
     */
    public void persistToXML(int networkType, BDAChannelInfo[] infos){
        Element membNode = (Element)frequenciesNode(NETWORK_NAMES[networkType]);

        Node frequencyNode = null;
        NodeList frequencyList = membNode.getElementsByTagName("frequency");
        BDAChannelInfo info;
        for(int i = 0; i < infos.length; i++){
            info = infos[i];
            frequencyNode = null;
            for(int j = 0; j < frequencyList.getLength(); j++){
                // Matches on the attribute text against the decimal frequency string, and the
                // first match wins.
                try{if(((Element)frequencyList.item(j)).getAttribute("khz").equalsIgnoreCase(String.valueOf(info.getFrequency()))){
                        frequencyNode = frequencyList.item(j);
                        break;
                    }
                }catch(Exception e){}
            }
            if(frequencyNode == null){
                frequencyNode = XMLUtils.createElement(membNode, "frequency");
                ((Element)frequencyNode).setAttribute("khz", String.valueOf(info.getFrequency()));
            }
            if(!((Element)frequencyNode).hasAttribute("ChID"))((Element)frequencyNode).setAttribute("ChID", String.valueOf(info.getChannelNumber()));
            if(!((Element)frequencyNode).hasAttribute("provider"))((Element)frequencyNode).setAttribute("provider", info.getProvider());
            if(!((Element)frequencyNode).hasAttribute("PID")) ((Element)frequencyNode).setAttribute("PID", String.valueOf(info.getPID()));
            if(!((Element)frequencyNode).hasAttribute("TSID")) ((Element)frequencyNode).setAttribute("TSID", String.valueOf(info.getTSID()));

            Node streamNode = null;
            // getElementsByTagName searches all descendants of the frequency element.
            NodeList streamList = ((Element)frequencyNode).getElementsByTagName("stream");
            for(int j = 0; j < streamList.getLength(); j++){
                try{
                    if(((Element)streamList.item(j)).getAttribute("SID").equalsIgnoreCase(String.valueOf(info.getSID()))){
                        streamNode = streamList.item(j);
                        break;
                    }
                }catch(Exception e){}
            }
            if(streamNode == null){
                streamNode = XMLUtils.createElement(frequencyNode, "stream");
            }
            if(!((Element)streamNode).hasAttribute("name"))((Element)streamNode).setAttribute("name", info.getProgramName());
            if(!((Element)streamNode).hasAttribute("SID"))((Element)streamNode).setAttribute("SID", String.valueOf(info.getSID()));

            ((Element)streamNode).setAttribute("type", String.valueOf(info.getServiceType()));
            String typeName;
            try{
                // Each stream writes its pid under an attribute named for its component type, so
                // with two audio streams of pids 101 and 102 the last one wins: Audio="102"; a
                // null stream list just ends the loop.
                for(int j = 0; j < info.getStreams().size(); j++){
                    // stream type -> attribute name
                    switch(((BDAChannelInfo.Stream)info.getStreams().get(j)).componentType){
                        case -1:
                            typeName = "NotSet";
                            break;
                        case 0:
                            typeName = "Video";
                            break;
                        case 1:
                            typeName = "Audio";
                            break;
                        case 2:
                            typeName = "Text";
                            break;
                        case 3:
                            typeName = "Data";
                            break;
                        case 4:
                            typeName = "Other";
                            break;
                        default:
                            typeName = "unknown";
                            break;
                    }
                    ((Element)streamNode).setAttribute(typeName, String.valueOf(((BDAChannelInfo.Stream)info.getStreams().get(j)).pid));
                }
            }catch(NullPointerException npe){;}
        }
        // Writes the whole document back to the path recorded by loadDocument.
        XMLUtils.saveDocument(document, channelListPath);
    }

    /**
     * Keeps one "last" element per network type under lastChannel; errors are printed rather than
     * thrown, so setChannel still returns true when saving fails.
     */
    public void saveLastChannel(BDAChannelInfo chInfo){
        try{
            currentChannel = chInfo;
            Element e = XMLUtils.getElement(document.getDocumentElement(), "lastChannel", -1, true);
            e = XMLUtils.getElement(e, "last", networkType, true);
            e.setAttribute("khz", String.valueOf(chInfo.getFrequency()));
            e.setAttribute("SID", String.valueOf(chInfo.getSID()));
            e.setAttribute("network", networkName);
            XMLUtils.saveDocument(document, channelListPath);
        }catch(Exception e){e.printStackTrace(); System.out.println("DSBDAGraph: Could not save channel");}
    }

    /**
     * Rebuilds the saved channel for this network from its khz and SID plus the matching frequency
     * element, then tunes to it; any failure, including a missing document or lastChannel element,
     * ends silently.
     */
    public void loadLastChannel(){
        try{
            Element e = XMLUtils.getElement(document.getDocumentElement(), "lastChannel", -1, false);

            if(e.hasAttribute("network")){ // old format: move the attributes into a per-network "last" element
                Element last = XMLUtils.createElement(e, "last", networkType);
                last.setAttribute("khz", e.getAttribute("khz"));
                last.setAttribute("SID", e.getAttribute("SID"));
                last.setAttribute("network", e.getAttribute("network"));

                // The old attributes are removed only after being copied into the new element.
                try{
                		e.removeAttribute("network");
                		e.removeAttribute("SID");
                		e.removeAttribute("khz");
                }catch(Exception ex){;}
            }

            NodeList netList;
            netList = e.getElementsByTagName("last");
            Element k = null;
            for(int i = 0; i < netList.getLength(); i++){
                if(((Element)netList.item(i)).getAttribute("network").equalsIgnoreCase(networkName)){
                    k = (Element)netList.item(i);
                    break;
                }
            }

            // No saved channel for this network, so nothing is tuned.
            if(k == null){
                return;
            }

            BDAChannelInfo chInfo = new BDAChannelInfo();
            chInfo.freq = XMLUtils.getAttValue_int(k, "khz");
            chInfo.SID = XMLUtils.getAttValue_int(k, "SID");

            String networkName;

            networkName = k.getAttribute("network");
            if(!networkName.equalsIgnoreCase(this.networkName)){
                return;
            }
            // lookupValue returns -1 when no frequency element has this khz.
            chInfo.TSID = lookupValue(networkName, chInfo.freq, "TSID");
            // DVBT and ATSC read bandwidth and the other two read symbol rate; the network codes
            // set here and below match the type constants, and DVBT keeps the default.
            if(networkName.equalsIgnoreCase("DVBT") || networkName.equalsIgnoreCase("ATSC")){
                chInfo.bandwidth = lookupValue(networkName, chInfo.freq, "bandwidth");
                if(networkName.equalsIgnoreCase("ATSC")) chInfo.network = 3;
            }else{
                chInfo.symbolrate = lookupValue(networkName, chInfo.freq, "symbolrate");
            }

            if(networkName.equalsIgnoreCase("DVBS")){
                chInfo.network = 1;
                chInfo.TSID = lookupValue(networkName, chInfo.freq, "TSID");
                chInfo.FEC = lookupValue(networkName, chInfo.freq, "FEC");
                chInfo.polarization = lookupValue(networkName, chInfo.freq, "polarization");
            }else if(networkName.equalsIgnoreCase("DVBC")){
                chInfo.network = 2;
            }

            // The name comes from the stream element whose SID matches.
            chInfo.name = lookupString(networkName, chInfo.freq, chInfo.SID, "name");

            DSJUtils.logln(2, "loading last channel: "+chInfo);
            // setChannel saves the last channel again, and any exception it throws is swallowed
            // below.
            setChannel(chInfo);

        }catch(Exception e){;}
    }

    public BDAChannelInfo getCurrentChannel(){
        if(currentChannel == null) return null;
        // A channel without a program name is swapped for the first scanned entry with the same
        // SID; TSID is not compared.
        if(currentChannel.getProgramName() == null && channels != null) for(int i = 0; i < channels.length; i++){
            if(currentChannel.getSID() == channels[i].getSID()){
                currentChannel = channels[i];
                break;
            }
        }
        return currentChannel;
    }

    /**
     * Flat layout per frequency: slot 0 khz, 1 SID, 2 TSID, 3 FEC, 4 symbol rate, 5 polarization,
     * 6 modulation; e.g. the second frequency's khz is at index 8 and its TSID at 10, and slots
     * that are never set stay 0.
     */
    private int[] collectScanParams(){
        Node freqNode = frequenciesNode(networkName);
        NodeList frequencyList = ((Element)freqNode).getElementsByTagName("frequency");
        int[] returnValues = new int[frequencyList.getLength() * fieldsPerChannel];

        for(int i = 0; i < frequencyList.getLength(); i++){
            returnValues[i * fieldsPerChannel] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "khz");

            if(networkType == DVBT) returnValues[i * fieldsPerChannel + 1] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "bandwidth");

            if(networkType == DVBS){
                returnValues[i * fieldsPerChannel + 3] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "FEC");
                returnValues[i * fieldsPerChannel + 4] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "symbolrate");
                returnValues[i * fieldsPerChannel + 5] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "polarization");
            }else if(networkType == DVBC){
                returnValues[i * fieldsPerChannel + 4] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "symbolrate");
                returnValues[i * fieldsPerChannel + 6] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "modulation");
            }
            returnValues[i * fieldsPerChannel + 1] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "SID");
            returnValues[i * fieldsPerChannel + 2] = XMLUtils.getAttValue_int((Element)frequencyList.item(i), "TSID");
        }

        return returnValues;
    }

    /**
     * Returns null when the network node cannot be found or created, or when neither frequency
     * elements nor an ini import yield any; otherwise it makes one info per stream, so a frequency
     * without streams contributes none.
     */
    public BDAChannelInfo[] getChannelsFromXML(int networkType){
        Vector returnList = new Vector();

        Node n = networkNode(NETWORK_NAMES[networkType]);
        if(n == null) return null;

        Node freqNode = frequenciesNode(NETWORK_NAMES[networkType]);

        NodeList frequencyList = ((Element)freqNode).getElementsByTagName("frequency");

        if(frequencyList.getLength() == 0){
            NodeList iniList = ((Element)freqNode).getElementsByTagName("ini");
            if(iniList == null || iniList.getLength() == 0) return null;
            // When no frequency elements exist, the file named by the first ini element is
            // imported into freqNode.
            frequencyList = DSBDAGraph.parseIniFile(((Element)iniList.item(0)).getAttribute("file"), freqNode);
            if(frequencyList == null || frequencyList.getLength() == 0) return null;
        }

        for(int i = 0; i < frequencyList.getLength(); i++){
            Element f = (Element)frequencyList.item(i);
            NodeList streamList = f.getElementsByTagName("stream");
            for(int j = 0; j < streamList.getLength(); j++){
                Element k = (Element)streamList.item(j);
                int bandwidth = -1;
                int pol = -1;
                int qam = -1;

                if(networkType == DVBT) bandwidth = XMLUtils.getAttValue_int(f, "bandwidth");
                else if(networkType == DVBS){
                    bandwidth = XMLUtils.getAttValue_int(f, "symbolrate");
                    pol = XMLUtils.getAttValue_int(f, "polarization");
                    qam = XMLUtils.getAttValue_int(f, "qam");
                }else if(networkType == DVBC){
                    bandwidth = XMLUtils.getAttValue_int(f, "symbolrate");
                    qam = XMLUtils.getAttValue_int(f, "qam");
                }

                // Value order is ChID, khz, SID, TSID, FEC, then bandwidth or, for DVBS and DVBC,
                // symbol rate, then polarization, qam and network type.
                returnList.add(
                        new BDAChannelInfo(k.getAttribute("name"), f.getAttribute("provider"),
                        new int[]{XMLUtils.getAttValue_int(f, "ChID"), XMLUtils.getAttValue_int(f, "khz"), XMLUtils.getAttValue_int(k, "SID"), XMLUtils.getAttValue_int(f, "TSID"),
                        XMLUtils.getAttValue_int(f, "FEC"), bandwidth, pol, qam, networkType}));
            }
        }
        BDAChannelInfo[] infos = new BDAChannelInfo[returnList.size()];
        returnList.toArray(infos);
        return infos;
    }

    /**
     * With several frequencies elements, DVBS picks the one named after the current satellite,
     * else the first; other networks always take the first; with none, an empty element is created
     * and returned.
     */
    private Node frequenciesNode(String networkName){
        Node networkNode = networkNode(networkName);
        NodeList networkSetChildren = ((Element)networkNode).getElementsByTagName("frequencies");
        if(networkSetChildren.getLength() > 1){
            if(networkName.equalsIgnoreCase("DVBS")){
                for(int i = 0; i < networkSetChildren.getLength(); i++){
                    if(((Element)networkSetChildren.item(i)).getAttribute("name").equalsIgnoreCase(DSBDAGraph.satellite)) return networkSetChildren.item(i);
                }
                return networkSetChildren.item(0);
            }else return networkSetChildren.item(0);
        }else if(networkSetChildren.getLength() == 1){
            return networkSetChildren.item(0);
        }else{
            Element node = XMLUtils.createElement(networkNode, "frequencies");
            return (Node)node;
        }
    }

    /**
     * Finds the network element by name under the first networks element and creates it if
     * missing; returns null if the document or networks element is absent, since the exception is
     * swallowed.
     */
    private Node networkNode(String networkName){
        Node subNode = null;
        try{
            Element setupNode = document.getDocumentElement();
            NodeList networksChildren = ((Element)setupNode.getElementsByTagName("networks").item(0)).getElementsByTagName("network");
            for(int i = 0; i < networksChildren.getLength(); i++){
                Element networkNode = (Element)networksChildren.item(i);
                if(networkNode.getAttribute("name").equalsIgnoreCase(networkName)){
                    subNode = networksChildren.item(i);
                    break;
                }
            }
            if(subNode == null){
                Element networksList = (Element)setupNode.getElementsByTagName("networks").item(0);
                subNode = XMLUtils.createElement(networksList, "network");
                ((Element)subNode).setAttribute("name", networkName);
            }
        }catch(Exception e){;}

        return subNode;
    }

    /**
     * Returns the key's value from the first frequency element whose khz matches, or -1 when none
     * matches.
     */
    private int lookupValue(String networkName, int frequency, String key){
        Node n = networkNode(networkName);
        NodeList nodeSetList = ((Element)frequenciesNode(networkName)).getElementsByTagName("frequency");
        int vals = -1;
        for(int i = 0; i < nodeSetList.getLength(); i++){
            Element k = (Element)nodeSetList.item(i);
            if(XMLUtils.getAttValue_int(k, "khz") == frequency){
                vals = XMLUtils.getAttValue_int(k, key);
                break;
            }
        }
        return vals;
    }

    /**
     * For "name" it searches the streams by SID, and for other keys it reads the frequency
     * attribute; with no break, a later frequency element with the same khz overrides an earlier
     * one, e.g. two elements at 11778000 give the second one's provider.
     */
    private String lookupString(String networkName, int frequency, int sid, String key){
        networkNode(networkName);
        NodeList nodeSetList = ((Element)frequenciesNode(networkName)).getElementsByTagName("frequency");
        String value = null;
        for(int i = 0; i < nodeSetList.getLength(); i++){
            Element k = (Element)nodeSetList.item(i);
            if(XMLUtils.getAttValue_int(k, "khz") == frequency){
                if(key.equalsIgnoreCase("name")){
                    // program names are stored per stream
                    NodeList streamList = k.getElementsByTagName("stream");
                    for(int j = 0; j < streamList.getLength(); j++){
                        if(XMLUtils.getAttValue_int((Element)streamList.item(j), "SID") == sid){
                            value = ((Element)streamList.item(j)).getAttribute(key);
                            break;
                        }
                    }
                    continue;
                }
                value = k.getAttribute(key);
            }
        }
        return value;
    }

    /**
     * Imports a satellite ini file: finds the [DVB] section, reads the entry count from "0=",
     * turns each numbered entry into a frequency element under node, then removes the ini element
     * and saves the setup; any unexpected error prints and returns null.
     */
    private static NodeList parseIniFile(String iniFileName, Node node){
        try{
            FileInputStream fis = new FileInputStream((new File(iniFileName)).getAbsoluteFile());

            byte[] f = new byte[fis.available()];
            fis.read(f, 0, fis.available());
            fis.close();
            String ch = new String(f);
            int k = ch.indexOf("[DVB]");
            k = ch.indexOf("0=", k);
            int c = k;
            c += 2;
            int i = c;
            while((f[i++] & 0xff) >= 0x20);
            String g = ch.substring(c, i).trim();
            int channelsListed = Integer.parseInt(g);
            int begin = i;
            String channelString;
            for(int i2 = 0; i2 < channelsListed; i2++){
                // Each entry runs from "n=" up to "n+1="; for the last entry that second search
                // fails, the substring throws and the catch takes the rest of the file.
                try{channelString = ch.substring(ch.indexOf(String.valueOf(i2 + 1)+"=", begin), ch.indexOf(String.valueOf(i2 + 2)+"=", begin));}
                catch(Exception e){channelString = ch.substring(ch.indexOf(String.valueOf(i2 + 1)+"=", begin));}
                // Moves the search start to near the end of this entry so the next "n=" is looked
                // for after it.
                begin += channelString.length()-1;
                try{
                    String[] infos = channelString.split(",");
                    Element f2 = XMLUtils.createElement(node, "frequency", -1);
                    // Appends "000" to the first field, e.g. 11778 becomes "11778000";
                    // polarization H maps to 0 and anything else to 1; symbol rate and FEC are
                    // copied as written, and a short entry is skipped.
                    f2.setAttribute("khz", infos[0].substring(infos[0].indexOf("=")+1)+"000");
                    f2.setAttribute("polarization", infos[1].equalsIgnoreCase("H") ? "0" : "1");
                    f2.setAttribute("symbolrate", infos[2]);
                    f2.setAttribute("FEC", infos[3]);
                }catch(Exception e){;}
            }
            // Removes the ini element, so later reads use the imported frequency elements.
            XMLUtils.removeElement(node, "ini", -1, false);
            DSEnvironment.saveCurrentSetup();
            return ((Element)node).getElementsByTagName("frequency");
        }catch(Exception e){e.printStackTrace(); return null;}
    }
    /**
     * Stores only the name, which frequenciesNode uses to choose the DVBS frequencies element for
     * every instance.
     */
    public static void setSatellite(String name, int tuningSpaceID, int networkID){
        DSBDAGraph.satellite = name;
    }

//////////////// EPG ///////////////////////

    public EPGData[] getEPG(){
        Vector epgVector = new Vector();
        // Native code fills the vector with EPG entries read through a device pointer fetched at
        // call time.
        nativeGetEPG(getNativeDevicePointer(handle, 0), epgVector);
        EPGData[] epgArray = new EPGData[epgVector.size()];
        epgVector.toArray(epgArray);

        // use information from scanned channels to label it with program name
        try{
            if(channels != null) for(int i = 0; i < epgArray.length; i++){
                try{
                    // TSID is the second colon-separated field of program and SID the third of
                    // descID, e.g. values 1073 and 28006 match the channel with that TSID and SID;
                    // entries that fail to parse keep their names.
                    int tsid = new Integer(epgArray[i].program.split(":")[1]).intValue();
                    int sid = new Integer(epgArray[i].descID.split(":")[2]).intValue();
                    for(int j = 0; j < channels.length; j++){
                        if(channels[j].getTSID() == tsid && channels[j].getSID() == sid){
                            epgArray[i].setProgramName(channels[j].getProgramName());
                            break;
                        }
                    }
                }catch(Exception e){;}
            }
        }catch(Exception e){e.printStackTrace();}
        return epgArray;
    }

    public EPGData[] getCurrentChannelEPG(){
        EPGData[] all = getEPG();
        // A current channel must exist; getCurrentChannel returning null makes this throw before
        // the try block.
        int currentSid = getCurrentChannel().getSID();
        Vector epgVector = new Vector();
        try{
            for(int i = 0; i < all.length; i++){
                try{
                    int tsid = new Integer(all[i].program.split(":")[1]).intValue();
                    int sid = new Integer(all[i].descID.split(":")[2]).intValue();
                    // Filters on SID alone.
                    if(sid == currentSid) epgVector.add(all[i]);
                }catch(Exception e){;}
            }

            EPGData[] epgArray = new EPGData[epgVector.size()];

            // sort by start time
            long gps;
            int j = 0;
            // Selection sort by gpsStart: each pass moves the earliest remaining entry, and the
            // strict comparison keeps input order for equal starts, e.g. starts 300, 100, 200 come
            // out as 100, 200, 300.
            while(!epgVector.isEmpty()){
                gps = Long.MAX_VALUE;
                int earliest = 0;
                for(int i = 0; i < epgVector.size(); i++){
                    if(((EPGData)epgVector.get(i)).gpsStart < gps){
                        earliest = i;
                        gps = ((EPGData)epgVector.get(i)).gpsStart;
                    }
                }
                epgArray[j++] = (EPGData)epgVector.remove(earliest);
            }
            return epgArray;
        }catch(Exception e){e.printStackTrace();}
        // Reached only when an unexpected exception was printed above.
        return null;
    }

////////////////////////////////////////////////////

    public boolean dumpTransportStream(String path, boolean noPBDA){
        int err;
        if(!dumpConnected){
            if((err = nativeInsertDump(handle, path, noPBDA)) == 0){
                dumpConnected = true;
                dumpActive = true;
            }else throw new DSJException("cant insert dump connection point", err);
        }else{
            if(dumpActive){
                if(path != null){
                    // Sets "none" first and the new path only if that succeeded.
                    if((err = nativeSetStringParam(handle, 0, 0, "none")) == 0) err = nativeSetStringParam(handle, 0, 0, path);
                }else{
                    if((err = nativeSetStringParam(handle, 0, 0, "none")) == 0) dumpActive = false;
                }
            }else{
                // Already stopped and asked to stop: nothing to do.
                if(path == null) err = 0;
                else dumpActive = (err = nativeSetStringParam(handle, 0, 0, path)) == 0;
            }
            if(err != 0) throw new DSJException("cant (dis)connect dump", err);
        }
        return true;
    }

    private ByteBuffer tsBuffer;
    /**
     * dumpConnected stays true once insertion succeeds; dumpActive tracks whether a path is
     * currently being written.
     */
    private boolean dumpConnected, dumpActive;

    public ByteBuffer insertTransportStreamBuffer(boolean noPBDA){
        int buffersize;
        // With "none", the native result is the buffer size; a negative value means insertion
        // failed.
        if((buffersize = nativeInsertDump(handle, "none", noPBDA)) < 0) throw new DSJException("BDA: can't insert dump", DSJException.E_UNKNOWN);
        // A direct buffer is used because native code writes into it through setTSBuffer.
        tsBuffer = ByteBuffer.allocateDirect(buffersize);
        setTSBuffer(handle, tsBuffer, buffersize);
        return tsBuffer;
    }

    public int getNetworkType(){ return networkType; }

    /**
     * The result is the display mode read by initGraph: negative means an error, 1 means audio
     * only, and values 2 and 8 clear the audio flag.
     */
    native int setupBDAGraph(long graph, int mode, String networkName, int networkType, DSFilterInfo mpegDecoder, DSFilterInfo audioDecoder, int[] tuneParams);
    native int nativeInsertDump(long graph, String path, boolean noPBDA);
    native int setTSBuffer(long graph, ByteBuffer buf, int size);

    native int nativeGetEPG(long devicePointer, Vector epgVector);
}
