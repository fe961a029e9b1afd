/*
 * Receives RTP media over UDP, unicast or multicast, and feeds each media stream to a compressed
 * source filter in a graph. Stream locations come straight from the caller or from sdp text, which
 * parseSdp turns into host:port strings plus pre-built RTPChannel objects carrying media types and
 * codec info. initStreams stores the settings and starts a background thread that opens one socket
 * per stream and waits until each stream has received a packet. Each PacketReceiver thread parses
 * RTP headers and pushes payload bytes into the channel for the packet's payload type, creating
 * that channel on first sight. createGraph or createSourceFilter then collect the channels'
 * filters and start RTCP, and timer tasks watch for idle streams and flush buffers. Fields such as
 * channels, channelResolved, dataReceived and builtChannels are written by these threads and read
 * by the polling loops.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Source for raw RTP streams received in unicast or multicast.
 * <br/>
 * Creates an RTPChannel per media channel, given in an .sdp or in the array of media stream URLs. 
 * createSourceFilter(int, DSMediaType) or createGraph(int, DSFilterInfo, DSFilterInfo) build the 
 * CompressedJavaSource filters for the channels.
 */

public class RTPSource extends NetworkSource{
	
	/**
	 * Don't use RTCP for this session
	 */
	public static final int NO_RTCP = 1 << 12;
	/**
	 * Force framerate for CompressedJavaSource to the value set with .sdp file (see a=framerate: tag)
	 */
	public static final int FORCE_SDP_FRAMERATE = 1 << 16;
	/**
	 * Force the sdp payload number instead of the sender reported one
	 */
	public static final int FORCE_SDP_PAYLOAD = 1 << 22;
	
	/**
	 * RTPChannel objects, one per described section or per payload type seen; getOrCreateChannel
	 * searches them by payload type and closeSource closes them all.
	 */
	private Vector channels = new Vector();
	/**
	 * PacketReceiver threads started by resolveStreams, each owning one socket; closeSource shuts
	 * them down and empties the list.
	 */
	private Vector receivers = new Vector();
	
	/**
	 * Copied into myBufferTime by initStreams, so a change reaches only instances created
	 * afterwards.
	 */
	private static int defaultBufferTime = 500;
	/**
	 * Port handed to RTCPHandler.createRTCPChannels by startRtcp.
	 */
	private int rtcpPort = 8080;
	/**
	 * Remote port of the stream currently handled in resolveStreams; 0 when the URL has no port,
	 * which skips that stream.
	 */
	private int port;
	/**
	 * Remote port per stream; initStreams replaces any array parseSdp built with one slot per
	 * stream, and startRtcp sets slots past the channel count to -1.
	 */
	private int[] ports;	
	/**
	 * Local UDP port per stream index for unicast: taken from a local sdp, from the constructor
	 * argument, or else allocated.
	 */
	private int[] localPorts;	

	
	/**
	 * Set by a PacketReceiver on its first received packet; resolveStreams counts these to decide
	 * when every stream is up.
	 */
	private boolean[] channelResolved;
	private String sourceUrl;
	private String host2;
	private boolean allResolved;
	private boolean multicast;
	/**
	 * Set by every received packet and cleared by KeepAliveTask each tick, so a tick that still
	 * finds it false counts as idle.
	 */
	private boolean dataReceived;
	/**
	 * True when the sender address is this host or loopback; unicast sockets then stay unconnected
	 * and accept datagrams from any peer.
	 */
	private boolean localSource;
	private boolean skipUserData;
	/**
	 * When set, PacketReceiver replaces each packet's payload type with the first sdp section's
	 * type, provided that type is above 0.
	 */
	private boolean forceSdpPayload;
	
	/**
	 * Receive buffer size applied to every socket opened in resolveStreams.
	 */
	private static int receiveBufferSize = 32768;
	/**
	 * Counted up in 100 ms steps by the polling loops in both resolveStreams and createGraph; time
	 * counted by one loop also shortens the other's wait.
	 */
	private int elapsedTime;
	/**
	 * Payload type of the first sdp media section; PacketReceiver reads it only when
	 * forceSdpPayload is set.
	 */
	private int payloadType;
	private boolean useMp2Info, omitVol;
	private String[] streamUrls;
	private RTCPHandler rtcpHandler;
	
	/**
	 * Create an instance of this class for the given media stream locations (one per channel).
	 * @param streamUrls URLs (ip and port) locations of the media streams
	 * @param localPorts local ports for unicast reception, chosen automatically if null
	 * @param flags valid flags for this class are defined as constants (variable)
	 * @param propertyListener PropertyChangeListener for messages coming from this class
	 */
	public RTPSource(String[] streamUrls, int[] localPorts, int flags, PropertyChangeListener propertyListener) throws Exception{
		super();
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		// Option bits decoded into fields: 0x100000 sets useMp2Info, 0x80000 omitVol, 0x2000
		// readUserData and 0x200000 skipUserData.
		useMp2Info = (flags & 0x100000) != 0;
		omitVol = (flags & 0x80000) != 0;
		readUserData = (flags & 0x2000) != 0;
		skipUserData = (flags & 0x200000) != 0;
		initStreams(streamUrls, localPorts, flags, propertyListener);
	}
	
	/**
	 * Create an instance of this class for the media details given in an .sdp.
	 * @param sdp  either the path or URL of some .sdp file or the sdp text itself
	 * @param flags valid flags for this class are defined as constants (variable)
	 * @param propertyListener PropertyChangeListener for messages coming from this class
	 */
	public RTPSource(String sdp, int flags, PropertyChangeListener propertyListener) throws Exception{
		super();
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		// Option bits are decoded before parsing because parseSdp reads these fields when it
		// attaches codec info to channels.
		useMp2Info = (flags & 0x100000) != 0;
		omitVol = (flags & 0x80000) != 0;
		readUserData = (flags & 0x2000) != 0;
		skipUserData = (flags & 0x200000) != 0;
		// flags must be in place before parsing, since parseSdp tests bit 0x800 and may clear
		// FORCE_SDP_FRAMERATE.
		this.flags = flags;
		// Any string containing ".sdp", in any case, is read as a path or URL; anything else is
		// parsed as sdp text.
		String[] streamUrls = sdp.toLowerCase().indexOf(".sdp") != -1 ? readSdp(sdp) : parseSdp(sdp);
		// parseSdp drops sections with port 0 and removed audio sections, so its result can be
		// empty.
		if(streamUrls.length == 0) throw new DSJException("No URLs in sdp", -39);
		initStreams(streamUrls, null, flags, propertyListener);
	}

	/**
	 * Stores the stream list and source settings, chooses local ports, then runs resolveStreams on
	 * its own thread so the constructor returns before any data arrives; an exception thrown there
	 * is caught and dropped inside that thread.
	 */
	private void initStreams(String[] streamUrls, int[] localPorts, int flags, PropertyChangeListener propertyListener)throws Exception{
		this.streamUrls = streamUrls;
		// At most two streams are accepted; a third throws before any socket is opened.
		if(this.streamUrls.length > 2) throw new DSJException("RTPSource, no more than 2 streams per session", -1);
		
		sourceKind = 8; 
		sourceFlags = 0;
		sourceUrl = streamUrls[0];
		path = streamUrls[0];
		this.flags = flags;
		forceSdpPayload = (flags & FORCE_SDP_PAYLOAD) != 0;
		useSystemClock = true;
		timeout = TIMEOUT;
		myBufferTime = defaultBufferTime;
		
		// Ports parseSdp filled for a local sdp are kept; otherwise the argument is used or two
		// ports are allocated, one per possible stream.
		if(this.localPorts == null){
			if(localPorts != null) this.localPorts = localPorts;
			else this.localPorts = new int[]{allocateLocalPort() , allocateLocalPort()};
		}
		this.pcl = propertyListener;
		if(agentName.length() > 0){
			String userAgent = "User-Agent: " + agentName + " (dsj_RTP_SOURCE - " + DSEnvironment.getJarVersion() + ")";
		}
		
		// numChannels restarts at the stream count here; resolveStreams lowers it to the number of
		// streams that got data if the timeout passes.
		numChannels = this.streamUrls.length;
		channelResolved = new boolean[this.numChannels];
		ports = new int[this.numChannels];
		sendEvent(1);

		Runnable resolver = new Runnable () {
 	 		public final void run() {
 	 			try{
 	 				resolveStreams();
 	 			}catch(Exception e){}
 	 		}
 	 	};
		new Thread(resolver).start();
	}

	/**
	 * Set the default buffer time in ms (at least 80). 
	 * Must/can only be set before any instance of this class is created.
	 * @param size buffer time in ms
	 */
	public static void setMinBufferTime(int size){
		// Values below 80 are raised to 80, e.g. 50 becomes 80; FlushTask also sets this default
		// to 5000 after a flush.
		defaultBufferTime = Math.max(80, size);
	}
	
	@Override
	public int getMinBufferTime(){
		// A non-positive instance value falls back to the class default.
		return myBufferTime <= 0 ? defaultBufferTime : myBufferTime;
	}
		
	/**
	 * Set the recieve buffer size in bytes for this streams unicast/multicast receivers.
	 * Must/may only be set before any instance of this class is created.
	 */
	public static void setReceiveBufferSize(int size){
		receiveBufferSize = size;
	}
	
	/**
	 * Opens a socket and starts a PacketReceiver per stream URL, then polls every 100 ms until
	 * each stream has seen a packet. Past TIMEOUT with some streams up, numChannels is cut to that
	 * count, an error is reported and true returned; with none up the source is closed and an
	 * exception thrown.
	 */
	private boolean resolveStreams() throws Exception{
		
		for(int i = 0; i < streamUrls.length; i++){
			host2 = getUrlPart(streamUrls[i], 1);
			port = Integer.parseInt(getUrlPart(streamUrls[i], 2));
		
			// A URL without a port yields 0 and opens no socket, so that stream never resolves and
			// counts against full resolution.
			if(port > 0){
				ports[i] = port;
				try{
					// Once one stream is local, later ones stay local; a stream is local when its
					// host is this machine or loopback and its port equals the local port at the
					// same index.
					if(!localSource) localSource = (host2.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || host2.equalsIgnoreCase("127.0.0.1")) && port == localPorts[i];
				}catch(Exception e){}		

				// Overwritten per stream, so it reflects the stream handled last.
				this.multicast = DSJUtils.isMulticast(host2);
				DatagramSocket channelSocket;
				InetAddress asd;
						
				if(multicast){
					// A multicast socket binds the group's port itself rather than localPorts.
					channelSocket = new MulticastSocket(port);
					Enumeration intfcs = NetworkInterface.getNetworkInterfaces();
					asd = null;
					boolean ready  = false;
					// An interface chosen earlier is reused, which covers the second stream;
					// otherwise the first interface owning the local host address is picked, and
					// if none matches theInterface stays at the last one tried.
					if(theInterface == null){
						// pick the interface that carries the local host address
						while (intfcs.hasMoreElements() && !ready) {
							try{
								try{
									theInterface = (NetworkInterface)intfcs.nextElement();
								}catch(NoSuchElementException e){
									continue;
								}
								 Enumeration adrs = theInterface.getInetAddresses();
								 while (adrs.hasMoreElements()){
									 try{
										 asd = (InetAddress)adrs.nextElement();
								 	}catch(NoSuchElementException e){
								 		break;
								 	}
								 	if(asd == null) break;
								 	if(asd.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())){
								 		ready = true;
								 		break;
								 	}
								}
							}catch(Exception e){DSJUtils.logln(4, e.toString());}
						}
					}else{
						// The preset interface's first address becomes the multicast interface
						// address.
						asd = (InetAddress)theInterface.getInetAddresses().nextElement();
					}
					
					DSJUtils.logln(4, "RTP multicast, using interface: " + theInterface);
					((MulticastSocket)channelSocket).setInterface(asd);
					address = InetAddress.getByName(host2);
					((MulticastSocket)channelSocket).joinGroup(address);
					channelSocket.setReceiveBufferSize(receiveBufferSize);
					PacketReceiver cr = new PacketReceiver(channelSocket, i);
					receivers.add(cr);
					cr.start();
				}else{
					// Unicast binds the local port at this stream's index.
					channelSocket = new DatagramSocket(localPorts[i]);
					channelSocket.setReceiveBufferSize(receiveBufferSize);
					// Connecting limits the socket to datagrams from host2:port; a local source
					// stays unconnected so inbound packets are accepted.
					if(!localSource) channelSocket.connect(InetAddress.getByName(host2), port);
					DSJUtils.logln(4, "RTP unicast, local socket: " + channelSocket.getLocalSocketAddress() + (localSource ? " - inbound connection" : " remote " + channelSocket.getRemoteSocketAddress()));
					sourceHandler = new PacketReceiver(channelSocket,i);
					receivers.add(sourceHandler);
					sourceHandler.start();	
				}
				sendEvent(2);
			}
		}
		// Each pass adds 100 ms; past TIMEOUT, partial resolution returns true early, while zero
		// resolved streams breaks out to the close-and-throw step below.
		while(!allResolved){
			
			int resCount = 0;
			for(int i = 0; i < streamUrls.length; i++) if(channelResolved[i]) resCount++;		
			allResolved = (resCount == streamUrls.length);
			try{
				elapsedTime += 100;
				if(elapsedTime > TIMEOUT){
					if(resCount == 0) break;
					numChannels = resCount;
					reportError("not all streams could be resolved", 12);
					return true;
				}
				Thread.currentThread();
				Thread.sleep(100);
			}catch(Exception e){}
		}
		if(!allResolved){
			closeSource(true);
			throw new DSJException("no data received for " + TIMEOUT/1000.0f + " seconds", -950);
		}
		return true;
	}
	
	@Override
	public void closeSource(boolean wait){
		// Delivery stops first, then channels close, then receivers shut down; an exception from
		// one channel is caught so the others still close.
		try{
			deliver = false;
			for(int i = 0; i < channels.size(); i++){
				try{
					((RTPChannel)channels.get(i)).close();
				}catch(Exception e){}
			}
			// All receivers are shut down so their sockets are closed.
			if(receivers.size() > 0){
				// shutdown closes the socket, which makes a blocked receive fail so the receiver's
				// loop ends.
				for(int i = 0; i < receivers.size(); i++) ((PacketReceiver)receivers.get(i)).shutdown();
				receivers.removeAllElements();
			}
			if(keepAliveTask != null) keepAliveTask.cancel();
			if(rtcpHandler != null){
				rtcpHandler.close();
			}
			closed = true;
			// The graph is disposed only when createSourceFilter created it here; graphOwned is
			// reset in every case.
			if(graphOwned) try{graph.dispose();}catch(Exception e){} graphOwned = false;
			DSJUtils.logln(2, "RTPSource closed");
		}catch(Exception e){DSJUtils.logln(e.toString());}
	}
	
	@Override
	public int getSourceTime(){
		// The latest sent time over all channels, or 0 when there are none.
		sourceTime = 0;
		for(int i = 0; i < channels.size(); i++) sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		return sourceTime;
	}
	
	@Override
	public void setSourceTime(int ms){
		// A pending flush is cancelled so only the newest request runs, after a 1000 ms delay.
		if(flushTask != null){
			flushTask.cancel();
			flushTask = null;
		}
		flushTask = new FlushTask(ms);
		schedule(flushTask, 1000, -1);
	}
	
	@Override
	public void setSourceRate(float rate) {
		if(!getBuffered()) return;
	}

	@Override
	public DSGraph createGraph(int renderMode) throws DSJException {
		// Same as passing no video or sound renderer.
		return createGraph(renderMode, null, null);
	}
	
	@Override
	public DSGraph createGraph(int renderMode, DSFilterInfo videoRenderer, DSFilterInfo soundRenderer) throws DSJException{
		
		// Graph already present, set by createSourceFilter for an external graph: the channels'
		// filters are collected into it instead of building a new one.
		if(graph != null){
			
			// A graph supplied through createSourceFilter is only used once every channel has
			// built its filter, or once TIMEOUT has passed.
			long waitStart = System.currentTimeMillis();
			// The wait runs only while no filter has been built; once at least one exists, the
			// graph is used as it is.
			if(builtChannels == 0) while(builtChannels < channels.size() && System.currentTimeMillis() - waitStart < TIMEOUT) try{Thread.currentThread().sleep(100);}catch(Exception e){}
			
			// Sized by all channels but filled front to back only for channels that have a filter,
			// so later slots can stay null.
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] streams = new RTPChannel[channels.size()];
			
			int nextIndex = 0; 
			for(int i = 0; i < channels.size(); i++) if(((RTPChannel)channels.get(i)).getSourceFilter() != null){
				filters[nextIndex] = ((RTPChannel)channels.get(i)).getSourceFilter(); 
				streams[nextIndex++] = (RTPChannel)channels.get(i); 
			}
			
			if(pcl != null) graph.addPropertyChangeListener(pcl);
			
			// An inactive graph is finalized and stopped; an active one is returned unchanged.
			if(!graph.getActive()){
				graph.setupComplete();
				graph.stop();
				sendEvent(4);
			}
			
			// startRtcp itself returns at once when NO_RTCP is set.
			if(rtcpHandler == null) startRtcp();
		
			if(videoRenderer != null || soundRenderer != null) setMode(-12, 12);
			// Cleared so closeSource does not dispose the graph the caller now holds.
			graphOwned = false;
			return graph;
		}
		graph = DSGraph.createFilterGraph(renderMode | 0x200, pcl);
		
		// New graph path: renderers are added first, and a renderer that fails to add switches the
		// mode through setMode instead of failing the call.
		if(videoRenderer != null && !videoRenderer.getName().equalsIgnoreCase("none")){
			try{
				graph.addFilterToGraph(videoRenderer);
			}catch(Exception e){
				setMode(-12, 12);
			}
		}
		
		if(soundRenderer != null && !soundRenderer.getName().equalsIgnoreCase("none")){
			try{
				graph.addFilterToGraph(soundRenderer);
			}catch(Exception e){
				setMode(-12, 12);
			}
		}
		
		// Waits until every channel has a filter, counted up by createSourceFilter; the limit
		// doubles to 2 * TIMEOUT once any data has arrived, and elapsedTime continues from the
		// resolve phase.
		while(numChannels <= 0 || builtChannels < numChannels) {
			try{
				Thread.currentThread();
				Thread.sleep(100);
				elapsedTime += 100;
				if(elapsedTime > (dataReceived ? 2 * TIMEOUT  : TIMEOUT)){
					DSJUtils.logln(1, "RTPSource" + (!allResolved ? ": no data received" : "") + ", only " + builtChannels + " of " + numChannels + " ch. built!");
					break;
				}
			}catch(Exception e){}
		}
		// No channel or no filter after the wait: the source is closed and the graph disposed
		// before throwing.
		if(channels.size() == 0 || builtChannels == 0){
			closeSource(true);
			graph.dispose();
			throw new DSJException("RTPSource could not resolve streams" + (!allResolved ? ", no data received" : ""), -1);
		}
		filters = new CompressedJavaSource[builtChannels];
		RTPChannel[] streams = new RTPChannel[builtChannels];
		
		int nextIndex = 0; 
		for(int i = 0; i < channels.size(); i++) if(((RTPChannel)channels.get(i)).getSourceFilter() != null){
			filters[nextIndex] = ((RTPChannel)channels.get(i)).getSourceFilter(); 
			streams[nextIndex++] = (RTPChannel)channels.get(i); 
		}
		
		graph.setupComplete();
		graph.stop();
		
		if((flags & NO_RTCP) == 0 && rtcpHandler == null) startRtcp();
		
		// Buffers are aligned: every filter is flushed by what the least-filled one holds beyond
		// the minimum buffer time, e.g. buffered 900 and 700 ms with a 500 ms minimum flushes both
		// by 200 ms; nothing is flushed when the least-filled one is at or below the minimum.
		int minBuffer = Integer.MAX_VALUE;
		
		for(int i = 0; i < filters.length; i++) minBuffer = Math.min(minBuffer, filters[i].getBufferedTime());
		for(int i = 0; i < filters.length; i++) if(minBuffer > getMinBufferTime()) filters[i].flushBuffers(minBuffer - getMinBufferTime());
		sendEvent(4);
		graphOwned = false;
		return graph;
	}
	
	/**
	 * Registers the channels that have a filter with a new RTCPHandler, setting ports beyond the
	 * channel count to -1 first. On success it sends RTCP type 202 (source description) and
	 * schedules KeepAliveTask with a 1000 period; on failure rtcpHandler stays null, so
	 * createGraph may call this again later.
	 */
	private void startRtcp(){
		
		if((flags & NO_RTCP) != 0) return;
		try{
			// numChannels slots; channels without a filter are skipped, so trailing slots can stay
			// null.
			RTPChannel[] streams = new RTPChannel[numChannels];
			
			int nextIndex = 0; 
			for(int i = 0; i < channels.size(); i++) if(((RTPChannel)channels.get(i)).getSourceFilter() != null){
				streams[nextIndex++] = (RTPChannel)channels.get(i); 
			}
			rtcpHandler = new RTCPHandler(sourceUrl, true);
			if(channels.size() < ports.length){
				for(int i = channels.size(); i < ports.length; i++) ports[i] = -1;
			}
			boolean success = rtcpHandler.createRTCPChannels(rtcpPort, ports, null, streams);
			if(success){
				rtcpHandler.sendRTCP(202, false);
				schedule(new KeepAliveTask(), 0, 1000);
			}else{
				rtcpHandler = null;
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * part: 0 = protocol, 1 = host, 2 = port
	 */
	private static final String getUrlPart(String localUrl, int part){
		int sPos = localUrl.indexOf("//") + 2;
		if(sPos == 1) sPos = 0;
		String tmp = localUrl;
		
		switch(part){
			case 0:
				tmp = localUrl.substring(0, sPos);
				break;
			case 1:
				try{
					tmp = localUrl.substring(sPos, localUrl.indexOf(":", sPos));
				}catch(Exception e){
					if(localUrl.indexOf("/", sPos) != -1) tmp = localUrl.substring(sPos, localUrl.indexOf("/", sPos));
					else tmp = localUrl.substring(sPos);
				}
				break;
			case 2:
				try{
					// Everything after the host's colon is returned, so text following the port
					// makes Integer.parseInt in resolveStreams fail.
					tmp = localUrl.indexOf(":", sPos) < 0 ? "0" : localUrl.substring(localUrl.indexOf(":", sPos)+1, localUrl.length());
				}catch(Exception e){tmp = "0";}
				break;
			default:
				tmp = "?";
		}
		return tmp;
	}
	
	/**
	 * Maps static RTP/AVP payload type numbers to four-character codes, padded with spaces where
	 * shorter; unlisted numbers give null. Type 33 also sets flag bit 0x80 as a side effect.
	 */
	private String getCodecName(int payloadType){
		switch(payloadType){
			case 0: return "PCMU"; 
	        case 1: return "1016";
	        case 2: return "G721";
	        case 3: return "GSM ";
	        case 4: return "G723";                       
	        case 5: return "DVI4";
	        case 6: return "DVI4";
	        case 7: return "LPC ";
	        case 8: return "PCMA";
	       	case 9: return "G722";
	       	case 10: return "L16 ";
	       	case 11: return "L16 ";
	       	case 12: return "QCEL";
	       	case 13: return "CN  ";
	       	case 14: return "MPA ";
	       	case 15: return "G728";
	       	case 16: return "DVI4";
	       	case 17: return "DVI4";
	       	case 18: return "G729";
	       	case 26: return "JPEG";
			case 28: return "nv  ";
			case 31: return "H261";  
			case 32:  return "MPV ";  
			case 33:  
				flags |= 0x80;
				return "MP2T";  
			case 34:  return "H263";  
			case 36:  return "H263";  
	    }
	    return null;
	}
	
	/**
	 * Returns the channel already bound to this payload type, or creates one named by its 1-based
	 * position. Types up to 18 get major type 1, as parseSdp uses for audio, higher ones major
	 * type 0; type 33 also switches off the system clock. Error code -1100 is logged and rethrown;
	 * any other failure returns null, which the receiver logs.
	 */
	private RTPChannel getOrCreateChannel(int payloadType){
		RTPChannel result;
		try{
			for(int i = 0; i < channels.size(); i++){
				result = (RTPChannel)channels.get(i);
				if(result.getPayloadType() == payloadType) return result;
			}
			result = new RTPChannel(this, String.valueOf(channels.size() + 1), payloadType, channels.size(), flags);
			DSMediaType mt = payloadType <= 18 ? new DSMediaType(1, DSJUtils.subTypeFromFCC(getCodecName(payloadType)), 0) :
				new DSMediaType(0, DSJUtils.subTypeFromFCC(getCodecName(payloadType)), 0);
			if(payloadType > 18){
				if(payloadType == 33) useSystemClock = false;
			}
			result.setMediaType(mt);
			result.setSDPCodecInfo(String.valueOf(payloadType));
			channels.addElement(result);
			DSJUtils.logln(5, "RTPSource, created channel: " + result);
			return result;
		}catch(DSJException e){
			if(e.getErrorCode() == -1100){
				DSJUtils.logln(-1,  e.toString());
				throw e;
			}
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	@Override
	final void sendGoodbye(){
		// Each channel gets a -1 marker packet before RTCP type 203 (goodbye) is sent; a missing
		// handler fails inside the try and is ignored.
		for(int i = 0; i < channels.size(); i++) ((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
	
		try{
			rtcpHandler.sendRTCP(203, false);
		}catch(Exception e){}
		sendEvent(-1);
	}
	
	@Override
	public DSMediaType[] getMediaTypes(){
		// One entry per channel, in creation order.
		DSMediaType[] result = new DSMediaType[channels.size()];
		for(int i = 0; i < result.length; i++) result[i] = ((RTPChannel)channels.get(i)).getMediaType();
		return result;
	}
	
	/**
	 * Build and return a source filter for the given media type, to be integrated in some external graph.
	 * Waits up to 4 seconds for a graph and creates one if none appears.
	 * @param channel channel index
	 * @param stream  MediaType of the stream to create the source filter for
 	 * @return the source filter
 	 */
	@Override
	public CompressedJavaSource createSourceFilter(int channel, DSMediaType stream){
		// Switches to mode 5 once, then waits up to 4 s for another thread to set graph; if none
		// appears it creates its own and marks it owned so closeSource disposes it.
		if(mode != 5){
			setMode(5, -150);
		}
		long ms = System.currentTimeMillis();
		while(graph == null && System.currentTimeMillis() - ms < 4000) try{Thread.currentThread().sleep(100);}catch(Exception e){}
		if(graph == null){
			graph = DSGraph.createFilterGraph(512, null);
			graphOwned = true;
		}
		DSJUtils.logln(3, "creating source filter for: " + stream.toString());
		CompressedJavaSource source = graph.insertCompressedSourceFilter(2 | flags, stream, this);
		// Each call counts one built channel, which createGraph compares with numChannels and
		// channels.size().
		builtChannels++;
		return source;
	}
	
	@Override
	public CompressedJavaSource[] getSourceFilters(){
		return filters;
	}
	
	@Override
	public void notifyChannelFailure(int type, int channel, int errorCode, String errorMessage){
		// The failure is always reported; types 0 and 1 stop there, while type 2 and up close the
		// source and dispose the graph.
		notifyFailure(new String[]{String.valueOf(getID()), String.valueOf(channel), String.valueOf(errorCode), errorMessage}, 152);
		if(type < 2) return;
		closeSource(true);
		graph.dispose();
	}
	
	
	private String[] readSdp(String uri) throws Exception{
		byte[] buffer = null;
		if(uri.indexOf("http") != -1){
			URL url =  new URL(uri);
			HttpURLConnection uc = openConnection(url);
			if(uc == null) throw new DSJException("URLConnection, failed to open: " + uri, 1);

			try{
				InputStream instream = uc.getInputStream();
				// The response is read until the end of the stream.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while((n = instream.read(chunk)) != -1) bos.write(chunk, 0, n);
				buffer = bos.toByteArray();
			}catch(Exception e){throw new DSJException("URLConnection, cant open stream: " + e.toString(), 1);}
		}else{
			uri = uri.indexOf("file://") != -1 ? uri.substring(uri.indexOf("file://") + 7) : uri;
			FileInputStream fInstream = new FileInputStream(new File(uri));
			buffer = new byte[fInstream.available()];
			fInstream.read(buffer, 0, fInstream.available());
		}
		// Bytes are decoded with the platform default charset.
		String sdp = new String(buffer);
		return parseSdp(sdp);
	}
	
	/**
	 * Turns sdp text into one "host:port" string per kept audio or video section and creates an
	 * RTPChannel for each, with media type, clock rate, frame size and codec info taken from its
	 * a= lines. The session c= address is the default host for sections without their own; port 0
	 * drops a section and flag 0x800 drops audio. It also sets localSource, localPorts,
	 * serverInfo, payloadType and numChannels as side effects.
	 */
	private String[] parseSdp(String sdp) throws Exception{
		int firstPos = sdp.indexOf("c=IN IP4 ") + 9;
		int endPos = sdp.indexOf("\n", firstPos);
		String tmp = sdp.substring(firstPos, endPos).trim();
		
		String ti = "255";
		if(tmp.indexOf("/") != -1){
			ti = tmp.substring(tmp.indexOf("/")+1);
			tmp = tmp.substring(0, tmp.indexOf("/"));
		}
		
		localSource = (tmp.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || tmp.equalsIgnoreCase("127.0.0.1"));
		
		// Splitting after the first "m=" yields one element per media section, each starting with
		// its media line, e.g. "video 5004 RTP/AVP 96".
		String[] strm = sdp.substring(sdp.indexOf("m=") + 2).split("m=");
		ports = new int[strm.length << 1];
		String[] streamUrls = new String[strm.length];
		int[] streamTtls = new int[streamUrls.length];
		
		if(tmp != null && tmp.split("/").length == 3){
			streamTtls = new int[(streamUrls = new String[Integer.parseInt(tmp.split("/")[2])]).length];
			InetAddress ia = InetAddress.getByName(tmp.split("/")[0]);
			byte[] bAddr = ia.getAddress();
			for(int i = 0; i < streamUrls.length; i++){
				bAddr[3] += 1;
				streamUrls[i] = InetAddress.getByAddress(bAddr).getHostAddress();
				streamTtls[i] = Integer.parseInt(tmp.split("/")[1]);
			}
			
		}
		
		try{
			serverInfo = sdp.substring(sdp.toLowerCase().indexOf("s=") + 2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s=")));
		}catch(Exception e){}
		
		int[] str = new int[strm.length];
		for(int num = 0; num < strm.length; num++){
			// Only sections mentioning "audio" or "video " become streams; the rest keep a null
			// URL and are removed at the end.
			if(strm[num].indexOf("audio") >= 0 || strm[num].indexOf("video ") >= 0){
				numChannels++;
				// A section's own c= line overrides the session address and carries its own ttl.
				if(strm[num].indexOf("c=IN IP4 ") != -1){
					int sP = strm[num].indexOf("c=IN IP4 ") + 9;
					int eP = strm[num].indexOf("\n", sP);
					
					streamUrls[num] = strm[num].substring(sP, eP).trim();
					if(streamUrls[num].indexOf("/") != -1){
						ti = streamUrls[num].substring(streamUrls[num].indexOf("/"));
						try{streamTtls[num] = Integer.parseInt(ti.split("/")[1]);}catch(Exception e){}
						streamUrls[num] = streamUrls[num].substring(0, streamUrls[num].indexOf("/"));
					}
					
				}else if(tmp != null){
					streamUrls [num] = tmp;
					try{streamTtls[num] = Integer.valueOf(ti);}catch(Exception e){}
				}
				// The port follows the media name, e.g. "audio 5006 RTP/AVP 0" gives 5006.
				int pos = strm[num].indexOf("audio ") >= 0 ? strm[num].indexOf("audio ") + 6 : strm[num].indexOf("video ") + 6;
			
				int pos2 = strm[num].indexOf(" ", pos);
				
				str[num] = Integer.valueOf(strm[num].substring(pos, pos2));
				if(str[num] == 0){
					DSJUtils.logln(4, "port is 0, removing track");
					// A disabled track leaves its slot null; empty slots are removed before the
					// URLs are returned.
					numChannels--;
					streamUrls[num] = null;
			
				}else{
					// For a local sdp the section's port is also the local port to bind, stored by
					// section index.
					if(localSource){
						if(localPorts == null) localPorts = new int[strm.length];
						localPorts[num] = str[num];
					}
					if(DSJUtils.isMulticast(tmp)) ports[(num << 1)] = str[num];
					int pt = -1;
					
					// The payload type is the number after "a=fmtp:" when present, else the last
					// word of the section's first CRLF-terminated line, e.g. "audio 5006 RTP/AVP
					// 0" gives 0.
					if(strm[num].indexOf("a=fmtp:") != -1){
						int sP = strm[num].indexOf("a=fmtp:") + 7;
						int eP = strm[num].indexOf(" ", sP);
						pt = new Integer(strm[num].substring(sP, eP)).intValue();
					}else{
						String rtpMap = strm[num].split("\r\n")[0];
						pt = Integer.parseInt(rtpMap.substring(rtpMap.lastIndexOf(" ")+1).trim()); 
					}
					// Only the first section sets payloadType.
					if(num == 0) payloadType = pt;
					final RTPChannel ch = new RTPChannel(this, String.valueOf(num), pt, channels.size(), flags);
					
					
					final String media = strm[num]; final RTPChannel channel = ch; final RTPSource owner = this; int mediaType = -1; int subType = -1;
					
					// For video, sn is the four characters after the rtpmap payload number, e.g.
					// "a=rtpmap:96 H264/90000" gives "H264"; without rtpmap the static payload
					// name is used.
					if(media.substring(0,5).equalsIgnoreCase("video") || media.substring(0,5).equalsIgnoreCase("OTHER")){
						int i = media.indexOf( " " , media.indexOf("a=rtpmap"));
						String sn = media.indexOf("a=rtpmap") >= 0 && i >= 0 ? media.substring(i+1, i+5) : getCodecName(channel.getPayloadType());
						DSJUtils.logln(6, "video fcc: " + sn);
						
						mediaType = 0;
						// Names containing "X-" leave subType at -1; MPV and IMP2 get fixed sub
						// and media types, the rest are looked up by four-character code.
						if(sn.toUpperCase().indexOf("X-") < 0){
							if(sn.equalsIgnoreCase("H263")){
								subType = DSJUtils.subTypeFromFCC("H263");
								try{
									String suffix = media.substring(media.indexOf(sn) + 4, media.indexOf(sn) + 9);
									if(suffix.equalsIgnoreCase("-1998") || suffix.equalsIgnoreCase("-2000")) sn += suffix;
								}catch(Exception e){DSJUtils.logln(e.toString());}
							}else if(sn.equalsIgnoreCase("MPV ")){
								subType = 44;
								mediaType = 2;
							}else if(sn.equalsIgnoreCase("IMP2")){
								subType = 844123465;
								mediaType = 3;
							}else subType = DSJUtils.subTypeFromFCC(sn);
						}
						
						
						DSMediaType fmt = new DSMediaType(0, subType, mediaType);
						
						// Clock rate is the number after the slash following the codec name up to
						// the carriage return, e.g. 90000; a parse failure leaves it unset.
						try{channel.setClockRate(Integer.valueOf(media.substring(media.indexOf("/", i) + 1, media.indexOf("\r", i))));}catch(Exception e){}
						
						// a=framesize gives width-height, e.g. "96 640-480" yields 640 by 480;
						// without it, a=cliprect's fourth and third values become width and
						// height.
						i = media.indexOf("a=framesize");
						if(i > 0){
							String size = media.substring(media.indexOf(" ", i) + 1, media.indexOf("\r", i));
							fmt.configureVideoType(Integer.valueOf(size.split("-")[0]).intValue(), Integer.valueOf(size.split("-")[1]).intValue(), -1, -1);
						}else{
							i = media.indexOf("a=cliprect");
							if(i > 0){
								String rect = media.substring(media.indexOf(":", i) + 1, media.indexOf("\r", i));
								fmt.configureVideoType(Integer.valueOf(rect.split(",")[3]).intValue(), Integer.valueOf(rect.split(",")[2]).intValue(), -1, -1);
							}
						}
						
						i = media.indexOf("a=framerate:");
						
						if(i > 0){
							try{
								float fr = new Float(media.substring(i + 12, media.indexOf("\n", i))).floatValue();
								fmt.setFrameRate(fr);
							}catch(Exception e){}
						}else if((owner.flags & FORCE_SDP_FRAMERATE) != 0){
								DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp");
								// FORCE_SDP_FRAMERATE is cleared when the section has no frame
								// rate, so it applies only with a rate present.
								owner.flags &=~ FORCE_SDP_FRAMERATE;
						}
						
						// With an fmtp line, except for sub type 149 and H263, the full a=fmtp
						// line becomes codec info; otherwise a failure to set the media type marks
						// error -1100, closes the source and rethrows.
						if(media.indexOf("a=fmtp:") != -1  && subType != 149 && subType != DSJUtils.subTypeFromFCC("H263")){
							channel.setMediaType(fmt);
							int i2 = DSJUtils.getNextLineBreak(media, media.indexOf("a=fmtp:"));
							if(i2 < 0) i2 = media.length();
							channel.setSDPCodecInfo(media.substring(media.indexOf("a=fmtp:"), i2).trim());
						}else{
							try{
								channel.setMediaType(fmt);
							}catch(Exception e){
								owner.errorCode = -1100;
								owner.closeSource(true);
								throw e;
							}
						}
						
						// An H263-1998 or H263-2000 name is also passed on as codec info.
						if(sn.toLowerCase().indexOf("h263-") != -1) channel.setSDPCodecInfo(sn);
						
						// Option fields become "_%name=true" codec info entries on MP4V channels,
						// and for readUserData also on H264 channels.
						if(owner.useMp2Info && fmt.getSubType() ==  DSJUtils.subTypeFromFCC("MP4V"))channel.setSDPCodecInfo("_%mp2Info=true");
						if(owner.omitVol && fmt.getSubType() ==  DSJUtils.subTypeFromFCC("MP4V"))channel.setSDPCodecInfo("_%ommitVOL=true");
						if(owner.readUserData && (fmt.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || fmt.getSubType() == DSJUtils.subTypeFromFCC("H264"))) channel.setSDPCodecInfo("_%readUserData=true");
						if(owner.skipUserData && fmt.getSubType() ==  DSJUtils.subTypeFromFCC("MP4V")) channel.setSDPCodecInfo("_%skipUserData=true");
					}else if(media.substring(0,5).equalsIgnoreCase("audio")){
						
						// Flag 0x800 drops audio: the channel is closed and gets no stream URL.
						if((owner.flags & 0x800) != 0){
							DSJUtils.logln(4, "removing audio track");
							owner.channels.remove(channel);
							channel.close();
						}else{
							int i = media.indexOf(" ", media.indexOf("a=rtpmap"));
							// For payload types 18 and up the name runs from after the rtpmap
							// payload number to the slash, e.g. "a=rtpmap:97
							// mpeg4-generic/44100/2" gives "mpeg4-generic"; lower types use the
							// static table.
							String sn = media.indexOf("a=rtpmap") >= 0 && i >= 0 && channel.getPayloadType() >= 18 ? media.substring(i+1, media.indexOf("/", i)) : getCodecName(channel.getPayloadType());
							DSJUtils.logln(6, "audio fcc: " + sn);
							
							// subType stays -1 for "X-" names and for AAC, LATM or AMR sections
							// without an fmtp line.
							subType = 0xffffffff;
							if(sn.toUpperCase().indexOf("X-") < 0){
								if(sn.trim().equalsIgnoreCase("MPA")){
									subType = 0x00000055;
								}else if(sn.equalsIgnoreCase("mpeg4-generic")){
									if(media.indexOf("a=fmtp:", i) > 0 && media.indexOf("AAC", i) > 0){
										subType = 0x000000ff;
									}
								}else if(sn.equalsIgnoreCase("mp4a-latm")){
									if(media.indexOf("a=fmtp:", i) > 0) subType = 0x00000100;
								}else if(sn.equalsIgnoreCase("AMR")){
									if(media.indexOf("a=fmtp:", i) > 0) subType = 0x726D6173;
								}else subType = DSJUtils.subTypeFromFCC(sn);
							}
							
							DSMediaType fmt = new DSMediaType(1, subType, 0);
							try{
								if(media.indexOf("a=rtpmap:") != -1){
									
									// rate and optional channel count after the codec name, e.g. "16000/2"
									String rateStr = media.substring(media.indexOf("/", i) + 1, media.indexOf("\r", i));
									if(rateStr.split("/").length > 0){
										int freq = Integer.valueOf(rateStr.split("/")[0]).intValue();
										// A rate of 90000 is not used as an audio rate: the type
										// gets -1 and the clock rate is left unset. E.g. "44100/2"
										// gives 44100 Hz and 2 channels, and "8000" gives 1
										// channel.
										if(freq == 90000) freq = -1;
										int ch2 = rateStr.split("/").length > 1 ? Integer.valueOf(rateStr.split("/")[1]).intValue() : 1;
										fmt.configureAudioType(freq, -1, ch2, -1);
										if(freq > 0 ) channel.setClockRate(freq);
									}
								}
							}catch(Exception e){DSJUtils.logln(1, "sdpRate - " + e.toString());}
							
							// E.g. "G726-32" gives a bit depth of 32 / 8 = 4.
							if(sn.indexOf("G726") != -1 && sn.indexOf("-") != -1) try{fmt.setBitDepth((new Integer(sn.substring(sn.indexOf("-")+1).trim())).intValue()/8);}catch(Exception e){}
							
							if(media.indexOf("a=fmtp:") != -1 && subType != 149) {
								channel.setMediaType(fmt);
								int i2 = DSJUtils.getNextLineBreak(media, media.indexOf("a=fmtp:"));
								if(i2 < 0) i2 = media.length();
								channel.setSDPCodecInfo(media.substring(media.indexOf("a=fmtp:"), i2));
							}else channel.setMediaType(fmt);
							// Without fmtp, the payload number as text becomes the codec info.
							if(media.indexOf("a=fmtp:") < 0) channel.setSDPCodecInfo(String.valueOf(channel.getPayloadType()));
						}
					}
					// A removed audio track gets no channel and no stream URL.
					boolean removed = (owner.flags & 0x800) != 0 && media.substring(0,5).equalsIgnoreCase("audio");
					if(!removed) channels.addElement(ch);
					
					if(!removed) streamUrls[num] += (":" + str[num]);
					else streamUrls[num] = null;
					DSJUtils.logln(3, "DirectRTP, stream at: " + streamUrls[0] + "\nchannel created: " + ch);
				} 
			}
		}
		int kept = 0;
		for(int k = 0; k < streamUrls.length; k++) if(streamUrls[k] != null){
			if(localPorts != null && k < localPorts.length) localPorts[kept] = localPorts[k];
			streamUrls[kept++] = streamUrls[k];
		}
		String[] result = new String[kept];
		System.arraycopy(streamUrls, 0, result, 0, kept);
		return result;
	}
	
	/**
	 * Timer task that sends end-of-stream after five ticks without received data 
	 * and an RTCP report every tenth tick.
	 */
	final class KeepAliveTask extends TimerTask{
		
		/**
		 * Runs counted so far, used to pace RTCP reports.
		 */
		private int tickCount;
		/**
		 * Consecutive ticks without data; reset by any data or by a pause.
		 */
		private int idleCount;
		private RTPSource source;

		private KeepAliveTask(){
			super();
			source = RTPSource.this;
			
		}
		@Override
		public final void run() {
			try{
				tickCount++;
				if(source.closed){ cancel(); return;}
				// A paused source counts as active, so a pause never leads to end of stream.
				if(source.dataReceived || source.sourcePaused) idleCount = 0;
				else{
					DSJUtils.logln(2, "no more data?");
					idleCount++;
					// On the fifth idle tick in a row, about 5 s at the period startRtcp sets,
					// goodbye is sent and the task stops.
					if(idleCount > 4){
						DSJUtils.logln(2, "sending eof");
						source.sendGoodbye();
						cancel();
						return;
					} 
				}
				// Every tenth tick sends RTCP type 201 (receiver report).
				if(tickCount % 10 == 0){
					try{
						source.rtcpHandler.sendRTCP(201, true);
					}catch(Exception e){}
				}
				// Cleared so the next tick sees only packets received in between.
				source.dataReceived = false;
				
			}catch(Exception e){}
		}	
	}
	
	/**
	 * Timer task that flushes the source filters' buffers and then raises the default minimum buffer time.
	 */
	final class FlushTask extends TimerTask{
		
		private RTPSource source;
		
		private FlushTask(int ms){
			super();
			source = RTPSource.this;
		}
		
		@Override
		public final void run() {
				
				try{
					// Every filter flushes, the last one with true; a result of 0 triggers a full
					// flush. The new 5000 ms default reaches instances created later and any
					// instance whose myBufferTime is not positive.
					for(int i = 0; i < source.filters.length; i++) {
						int result = source.filters[i].flushBuffers(i == source.filters.length - 1);
						if(result == 0) source.filters[i].flush();
					}
					setMinBufferTime(5000);
				}catch(Exception e){e.printStackTrace();}
				
		}	
	}
	/**
	 * Thread that reads datagrams from one socket and parses each as RTP: header fields go to the
	 * channel for the packet's payload type through prepareNextPacket and payload bytes one at a
	 * time through read, while payload types 72 to 76 go to the RTCP handler instead.
	 */
	final class PacketReceiver extends ChannelReceiver{
	
		private DatagramPacket packet;
		private DatagramSocket socket;
		/**
		 * First 8 bytes of the previous datagram, compared to drop repeats.
		 */
		private byte[] lastHeader = new byte[8];
		private boolean running;
		/**
		 * True while the current packet's bytes belong to RTCP.
		 */
		private boolean skipping;
		private int packetCount;
		private int channelIndex;
		private RTPChannel channel;
		private int payloadBytes;
		/**
		 * Consecutive receive timeouts; reset by each packet and after each report.
		 */
		private int timeoutCount;
		private int payloadOffset;
		private RTPSource source;
		
		
		PacketReceiver(DatagramSocket socket, int channelIndex){
			super();
			source = RTPSource.this;
			this.channelIndex = channelIndex;
			this.socket = socket;
			
			try{
				// Each receive waits a third of timeout, e.g. 3000 ms for 9000, so silence is
				// reported after the third wait, plus the 50 ms sleeps.
				this.socket.setSoTimeout(timeout/3);
			}catch(SocketException e){}
			
			// Holds one datagram; receive drops the part of a longer one that does not fit.
			byte[] buf = new byte[1560];
			packet = new DatagramPacket(buf, buf.length);
			running = true;
		}
		
		@Override
		final void shutdown(){

			running = false;
			// Closing the socket makes a blocked receive fail so run can end.
			socket.close();
		}	
		
		@Override
		public final void run(){
			
			while(running){

				try{
					// While the source is paused and the graph active, the thread stays parked
					// until another thread notifies this receiver.
					synchronized(this){
						while(running && sourcePaused && ((RTPSource)source).graph.getActive()) wait();
					}
					
					try{
						socket.receive(packet);
					}catch(SocketTimeoutException e){
						try{sleep(50);}catch(InterruptedException e2){};
						timeoutCount++;
						// The first two timeouts pass silently; the third reports code 128 for
						// this channel.
						if(timeoutCount <= 2) continue;
						// after reporting, waiting for data starts again
						source.notifyFailure(new String[]{String.valueOf(source.getID()), String.valueOf(channelIndex), String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						timeoutCount = 0;
						continue;
					}
					
					// Reached only after a received packet.
					channelResolved[channelIndex] = true;
					timeoutCount = 0;
					dataReceived = true;
					int len = packet.getLength();
					byte[] pktArr = packet.getData();	
					
					// packets repeating the first 8 header bytes of the previous one are dropped
					boolean diff = false;
					for(int i = 0; i < lastHeader.length; i++){
						if(pktArr[i] != lastHeader[i]){
							diff = true;
							break;
						}
					}
					// Every datagram updates lastHeader, including dropped repeats.
					System.arraycopy(pktArr, 0, lastHeader, 0, lastHeader.length);
					if(diff){
						// At p == 0 with the version bit set the header is parsed and p jumps to
						// the last header byte, so the loop's p++ lands on the first payload byte,
						// e.g. 11 then 12 with no CSRCs; all later bytes go to the channel or the
						// RTCP handler.
						for(int p = 0; p < len; p++){
							if(p == 0 && (pktArr[p] & 1 << 7) != 0){
									if(len < 12) break;
									// Timestamp is the big-endian 32-bit value in bytes 4 to 7;
									// byte 1 holds the marker in its top bit and the payload type
									// in the lower seven, e.g. 0xE0 gives marker true and type 96.
									int ts = ((pktArr[p+4] & 0xff) << 24) |
											 ((pktArr[p+5] & 0xff) << 16) |
											 ((pktArr[p+6] & 0xff) << 8) |
											 ((pktArr[p+7] & 0xff));
									boolean mark = (pktArr[p+1] & 0x80) != 0;
									int pl = (pktArr[p+1] & 0xff) & ~0x80;
									if(source.forceSdpPayload && source.payloadType > 0) pl = source.payloadType;
									// payload types 72 - 76 are RTCP packets on the same port
									if(pl < 72 || pl > 76){
										
										skipping = false;
										boolean ext = (pktArr[p] & 1 << 4) != 0;
										int cC = pktArr[p] & 0xf;
										// Header length is 12 plus 4 per CSRC, plus 4 and four
										// times the 16-bit word at bytes 14-15 when the extension
										// bit is set; e.g. two CSRCs and no extension give 20. A
										// datagram shorter than that is abandoned.
										int headerLen = 12 + (cC << 2);
										if(ext) headerLen += 4 + (DSJUtils.readInt(pktArr, p+14, 2) << 2);
										if(headerLen > len) break;
										int seq = ((pktArr[2] & 0xff) << 8) | (pktArr[3] & 0xff);
										try{
											channel = source.getOrCreateChannel(pl);
											if(channel != null){
												// -1 means no SSRC yet, so the first packet seen on
												// a channel fixes it.
												if(channel.getSSRC() == -1){
													int ssrc = ((pktArr[p+8] & 0xff) << 24) + ((pktArr[p+9] & 0xff) << 16) + ((pktArr[p+10] & 0xff) << 8) + (pktArr[p+11] & 0xff);
													channel.setSSRC(ssrc);
													
												}
												// Without an extension, payload length is len - 12
												// and is announced here; with one, it is announced
												// below once the offset is known.
												if(!ext) channel.prepareNextPacket(ts, len - 12, seq, mark);
											}else DSJUtils.logln(2, "ERROR channel for plt:" + pl + "is null ");
										}catch(DSJException de){
											// A channel error stops this receiver: -1100 marks the
											// source and reports the unsupported payload type,
											// -950 is reported as it stands.
											if(de.getErrorCode() == -1100){
												source.errorCode = -1100;
												source.reportError("ERROR no handler for rtp payload type: " + pl, 12);
											}else if(de.getErrorCode() == -950) source.reportError(de.toString(), 12);
											this.shutdown();
											return;
										}
									
										if(!ext) payloadOffset = 11 + (cC << 2);
										else{
											DSJUtils.readInt(pktArr, p+12, 2);
											int pl2 = DSJUtils.readInt(pktArr, p+14, 2) << 2;
											payloadOffset = 11 + (cC << 2) + 4 + pl2;
											if(channel != null) channel.prepareNextPacket(ts, len - (pl2 + 16), seq, mark);
										}
										p += payloadOffset;
										payloadBytes = 0;
									}else{
										skipping = true;
										// The RTCP handler gets this stream's index and the
										// datagram length minus 12.
										if(rtcpHandler != null) rtcpHandler.prepareNextPacket(this.channelIndex, len-12);
									}
										
								}else{
									if(!skipping){
										if(channel != null){
											payloadBytes++;
											channel.read(pktArr[p]);
										}
									}else{
										if(rtcpHandler != null) rtcpHandler.read(channelIndex, pktArr[p]);
									}
								} 
							}
							packetCount++;
						}
					}catch(Exception e){
						// A closed socket ends the loop; any other exception drops the rest of the
						// datagram and receiving goes on.
						if(e.toString().toLowerCase().indexOf("socket closed") != -1) running = false;
					}
				}
		}
	}
}
