/*
 * Opens an RTSP session over a TCP control socket, or reads a local SDP file, and feeds the RTP
 * media it receives into RTPChannel objects that back compressed source filters in a DSGraph. The
 * constructor connects and calls startStreaming, which sends OPTIONS, DESCRIBE (where parseSdp and
 * configureChannel build the channel list), one SETUP per track and PLAY, then starts a UdpReader
 * thread per track. If no datagram arrives within the rollover timeout, it tears the session down,
 * reconnects and repeats the exchange with RTP interleaved on the TCP socket, which TcpReader
 * demultiplexes. createGraph waits until as many source filters exist as channels were described,
 * then starts an RTCPHandler and a ReceiverReportTask, which signals end of stream after several
 * idle ticks. Flags such as dataReceived, dataFlowing, described and setupDone carry state between
 * the reader threads, the timer tasks and the request methods.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Fields not declared here, such as socket, in, out, graph, filters, timer, numChannels, bitrate
 * and duration, are inherited; the request methods and reader threads fill and read them.
 */
public class RTSPSource extends NetworkSource
{
/**
 * Milliseconds startStreaming waits for the first UDP datagram, polled in 100 ms steps, before
 * switching to TCP interleaved transport; static, so setTCPRolloverTimeout changes it for every
 * instance.
 */
private static int tcpRolloverTimeout = 3000;

/**
 * UdpReader threads started for UDP or multicast reception; stopReceivers stops and clears them.
 */
private Vector receivers = new Vector();
private RTCPHandler rtcpHandler;
/**
 * One RTPChannel per SDP media section, in the order parseSdp built them; index i is also the
 * SETUP order, giving local ports localPort+2i and +2i+1 or interleaved channels 2i and 2i+1.
 */
private Vector channels = new Vector();
private static int minBufferTime = 10000;
/**
 * Stays -1 until the OPTIONS reply or the SDP identifies the server; parseSdp and setup use it to
 * choose the control suffix (track, streamid= or trackID=), and sendRequest sets 7 on some
 * redirects.
 */
private int serverType = -1;

/** sequence number */
private int cseq = 1;

/**
 * Grows by 100 for each wait step in startStreaming and is compared against tcpRolloverTimeout.
 */
private int tcpWaitCounter;
private int tcpMode = 0; // 0: UDP, 1: TCP interleaved
/**
 * Tells sendRequest which request is in flight: 0 OPTIONS, 1 DESCRIBE, 2 SETUP, 3 PLAY, 4
 * TEARDOWN, 10 seek PLAY; the reply-reading strategy depends on it.
 */
private int lastMethod;
/**
 * Only raised, to the largest Blocksize header seen in WMS SETUP replies; TcpReader sets 1504 for
 * other servers.
 */
private int blockSize = 4 * 1024;
/**
 * Length field of the interleaved frame TcpReader last detected.
 */
private int packetLength;
/**
 * First local UDP port; track i uses localPort+2i for RTP and the next port for RTCP.
 * parseLocalSdp replaces it from the SDP while it is negative or 8080.
 */
private static int localPort = 8080;
/**
 * Server port pairs appended from each SETUP reply, so even indices are RTP ports; startStreaming
 * steps through them by two, one reader per pair.
 */
private int[] serverPorts;
private byte[] base64Config;
/**
 * Last request and reply; the static seek helper builds its request in requestText as well.
 */
private String url, requestText, response;

/** RTSP session identifier */
private String sessionId;

/** Server hostname */
private String serverHost;
/**
 * Replaced in the constructor when agentName is non-empty.
 */
private String userAgentHeader = "User-Agent: dsj_RTSPSource (" + DSEnvironment.getJarVersion() + ")";
private boolean described;
private boolean setupDone;
private boolean playing;
/**
 * Set by UdpReader on the first datagram; startStreaming polls it to decide on TCP fallback, and
 * closeSource stops UDP readers only when it is set.
 */
private boolean dataReceived;
private boolean isWmsServer;
private boolean multicast;
private boolean isLive555, isRealServer;
/**
 * Set by sendRequest on a 302 reply carrying a Location header; describe then follows the new
 * location and clears it.
 */
private boolean redirected;
/**
 * True while TcpReader is inside a frame whose payload value is in the non-RTP range, so the frame
 * body goes to the RTCP handler rather than a media channel.
 */
private boolean rtpSeen;
/**
 * Set once syncTimeStamps has found a reference channel, so TcpReader stops calling it.
 */
private boolean timeStampSynced;
/**
 * Lets configureChannel build the replacement media type for subtype 149 only once per source.
 */
private boolean audioConfigSent;
/**
 * Taken from the URL extension; together with isWmsServer it makes startStreaming drop the RTSP
 * session and createGraph hand the URL to a reader filter.
 */
private boolean isAsf;
private boolean isSdpFile;

/** set by the readers, reset in ReceiverReportTask */
private boolean dataFlowing;

/** set in RTSPSource.signalEndOfStream() */
private boolean endOfStream;

/** set in SeekTask */
private boolean gotPacket;


/**
 * Connects to an RTSP url, or reads a local .sdp file.
 * @param url 
 * @param pcl
 * @throws IOException
 */
public RTSPSource(String url, PropertyChangeListener pcl) throws IOException
{
	type = 5;
	transport = 0;
	this.url = url;
	path = url;
	this.pcl = pcl;
	// A non-empty agentName replaces the default User-Agent header, keeping the jar version in
	// parentheses.
	if(agentName.length() > 0) {
		userAgentHeader = "User-Agent: " + agentName + " (dsj_RTSP_SOURCE " + DSEnvironment.getJarVersion() + ")";
	}
	isAsf = (this.url.toLowerCase().indexOf(".wmv")>0 || this.url.toLowerCase().indexOf(".asf")>0 || this.url.toLowerCase().indexOf(".wma")>0);
	isSdpFile = (this.url.toLowerCase().indexOf(".sdp")>0) && (this.url.toLowerCase().indexOf("rtsp:")<0);

	if(!isSdpFile) {
		sendEvent(1);
		socket = new Socket(parseUrlPart(this.url, 1), Integer.valueOf(parseUrlPart(this.url, 2)).intValue());
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The whole handshake runs synchronously, so the constructor returns only after
		// startStreaming has finished.
		startStreaming();
	} else {
		// parseLocalSdp builds the channels and calls startStreaming itself.
		parseLocalSdp(this.url);
	}
}

/**
 * Static, so the port applies to every instance created afterwards and is what getLocalPort
 * returns.
 */
public static void setLocalPort(int localPort)
{
	RTSPSource.localPort = localPort;
}

public int getLocalPort()
{
	return localPort;
}

/**
 * Static, shared by all instances and returned by getMinBufferTime.
 */
public static void setMinBufferTime(int minBufferTime)
{
	RTSPSource.minBufferTime = minBufferTime;
}

public int getMinBufferTime()
{
	return minBufferTime;
}

/**
 * Returns false when DESCRIBE, or SETUP on the TCP retry, does not complete, and true once readers
 * are running; for SDP files the RTSP exchange is skipped because parseLocalSdp already set
 * described and setupDone.
 */
private boolean startStreaming() throws IOException {
	if(!isSdpFile) {
		sendEvent(2);
		String reply = sendOptions();
		// The first matching marker wins, so a reply naming WMServer is never also classed as
		// Live555; indexOf > 0 ignores a match at the very first character.
		if(reply.indexOf("WMServer")>0) {
			isWmsServer = true;
			serverType = 5;
		} else if(reply.indexOf("555")>0) {
			isLive555 = true;
			serverType = 2;
		} else if(reply.indexOf("VStream")>0) {
			serverType = 4;
		} else if(reply.indexOf("RealServer")>0) { 
			isRealServer = true;
			serverType = 6;
		}
			
		if(reply.indexOf("PAUSE")>0) {
			
		}
		// Cleared so describe can take the host from Content-Base, with setup falling back to the
		// Transport source= value.
		serverHost = null;
		describe();
		if(!described) return false;
		setup();
	}
	if(setupDone) {
		// For a WMS server with an ASF-type URL the session is torn down and the channels closed
		// right after SETUP; createGraph later lets a graph reader filter open the URL, so no
		// receivers are started.
		if(isWmsServer && isAsf) {
			try {teardown(true); socket.close(); for(int i=0;i<channels.size();i++) { try {((RTPChannel)channels.get(i)).close();} catch(Exception e){} }} catch(Exception e){}
			return true;
		}
		// With interleaved transport, PLAY goes out first and TcpReader then demultiplexes media
		// from the control socket.
		if(tcpMode == 1) {
			play();
			new Thread(new TcpReader()).start();
			playing = true;
			return true;	
		} else {
			// A multicast destination gets a joined MulticastSocket per track, while unicast gets
			// a DatagramSocket per track.
			multicast = DSJUtils.isMulticast(serverHost);
			if(multicast) {
				// serverPorts holds pairs, so i steps by 2 and i/2 is the reader's channel number;
				// ports {6970,6971,6972,6973} start readers for channels 0 and 1.
				for(int i = 0; i < serverPorts.length; i+=2) {
					Enumeration en = NetworkInterface.getNetworkInterfaces();
					// pick the interface whose first address matches the local host address
					InetAddress ia = null;
					// If no interface address equals the local host address, ia keeps the first
					// address of the last interface that had any.
					while(en.hasMoreElements()){
						if((theInterface = (NetworkInterface)en.nextElement()).getInetAddresses().hasMoreElements()
								&& (ia = (InetAddress)theInterface.getInetAddresses().nextElement()) != null
								&& ia.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
							break;
						}
					}
					
					// Bound to the server port from SETUP for this track and joined to the group
					// named by serverHost.
					MulticastSocket ms = new MulticastSocket(serverPorts[i]);
					ms.setInterface(ia);
					address = InetAddress.getByName(serverHost);
					ms.joinGroup(address);
					sourceThread = new UdpReader(ms, i/2);
					receivers.add(sourceThread);
					sourceThread.start();
				}
			} else {
				for(int i = 0; i < serverPorts.length; i+=2) {
					try {
						DatagramSocket sock = null;
						if(!isSdpFile) {
							// Local ports match the client_port pairs sent in SETUP: the track at
							// pair i listens on localPort+i, e.g. 8080 and 8082 for two tracks;
							// connect limits reception to the server's RTP port.
							sock = new DatagramSocket(/*sequential pairs*/RTSPSource.localPort+i);
							sock.connect(InetAddress.getByName(serverHost), serverPorts[i]);
						} else {
							// SDP files have no server, so the socket binds to the local address
							// parseLocalSdp stored in serverHost.
							sock = new DatagramSocket(RTSPSource.localPort+i, InetAddress.getByName(serverHost));
						}
						sourceThread = new UdpReader(sock, i/2);
						receivers.add(sourceThread);
						sourceThread.start();
					} catch(Exception e){ e.printStackTrace();}
				}
			}

			// An SDP file has no session to PLAY.
			if(!isSdpFile) play();
							
			// Waits for the first datagram: with the default 3000 the loop sleeps 30 times, and
			// the counter reaching 3100 ends it.
			while(!dataReceived) { // udp
				try {
					tcpWaitCounter+=100;
					if(tcpWaitCounter > tcpRolloverTimeout) break;
					Thread.currentThread().sleep(100);
				} catch(Exception e){}
			}
		}
	}

	// No UDP data: except on WMS, the session is torn down and rebuilt from OPTIONS over a new TCP
	// connection with tcpMode 1, so SETUP requests interleaved channels.
	if(!dataReceived)
	{
		if(setupDone) {
			DSJUtils.logln(1, "no udp data received for " + (RTSPSource.tcpRolloverTimeout/1000f) + " seconds, switching to tcp");
			sendEvent(3);
		}

		if(!isWmsServer) {
			try {teardown(true); stopReceivers(); this.socket.close(); for(int i=0;i<channels.size();i++) { try {((RTPChannel)channels.get(i)).close();} catch(Exception e){} }} catch(Exception e){}
			described = false;
			setupDone = false;
			try{Thread.currentThread().sleep(1500);}catch(InterruptedException e){}
			this.socket = new Socket(parseUrlPart(url, 1), Integer.valueOf(parseUrlPart(this.url, 2)).intValue());
			this.in = this.socket.getInputStream();
			this.out = this.socket.getOutputStream();
			// A new connection restarts CSeq numbering at 1.
			this.cseq = 1;
			tcpMode = 1;
			sendOptions();
			describe();
			if(!described) { return false; }
			setup();
			if(!setupDone) { return false; }
		} else {
			// A WMS session is kept; only the UDP readers stop, and TcpReader reads the existing
			// socket without a new PLAY.
			stopReceivers();
		}
		sourceThread = new TcpReader();
		sourceThread.start();
		if(!isWmsServer) play();
	}

	playing = true;
	return true;
}

public static void setTCPRolloverTimeout(int rolloverTimeout) {
	RTSPSource.tcpRolloverTimeout = rolloverTimeout;
}

/**
 * Stops delivery, closes the channels and RTCP, sends TEARDOWN without waiting, then stops the UDP
 * readers, the socket and the timer; an exception in any step skips the remaining steps silently.
 */
public void closeSource(boolean releaseFilter)
{
	try {
		deliver = false;
		
		for(int i = 0; i < channels.size(); i++)
			((RTPChannel)channels.get(i)).close();
		if(rtcpHandler != null) rtcpHandler.close();
		if(!isSdpFile) teardown(false);
		// Readers only exist when datagrams were received; the TCP fallback path has already
		// stopped them.
		if(dataReceived)
			stopReceivers();
		
		if(socket != null) socket.close();
		if(timer != null)
			timer.cancel();

		DSJUtils.logln(2, "RTSPSource closed");
	}
	catch(Exception e){}
}

/**
 * Reports the furthest time any channel has delivered: channels at 4000 and 4200 give 4200, and no
 * channels give 0.
 */
public int getSourceTime()
{
	sourceTime = 0;
	for(int i = 0; i<channels.size(); i++)
		sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());

	return sourceTime;
}

/**
 * The seek runs in SeekTask, scheduled 1000 ahead; a new call before then cancels the pending
 * task, so only the latest position is sent.
 */
public void setSourceTime(int ms)
{
	if(timerTask != null) {
		timerTask.cancel();
		timerTask = null;
	}
	timerTask = new SeekTask(ms);
	scheduleTask(timerTask, 1000, -1);
}

public void setSourceRate(float rate)
{
	if(!getBuffered()) return;
}

/**
 * A repeat call reuses the existing graph, rebuilding filters from the channels that have a source
 * filter.
 */
public DSGraph createGraph(int validate)
{
	if(graph != null) {
		int count = 0;
		filters = new CompressedJavaSource[channels.size()];
		RTPChannel[] chan = new RTPChannel[channels.size()];		
		for(int i = 0; i<channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
				filters[count] = ((RTPChannel)channels.get(i)).getSourceFilter();
				chan[count++] = ((RTPChannel)channels.get(i));
			}
		}
		if(pcl != null) graph.addPropertyChangeListener(pcl);
		return graph;
	}

	graph = DSGraph.createFilterGraph(validate | 0x200, pcl);
	// Instead of RTP channels, a reader filter opens the URL itself and each output pin is
	// rendered; pins that fail to render are skipped, and errors still return the graph.
	if(isWmsServer && isAsf) {		
		try {
			DSFilterInfo sfi = DSFilterInfo.filterInfoForName("WM ASF Reader");
			DSFilter filter = graph.addFilterToGraph(sfi);
			filter.setParameter("src", this.url);
			DSFilter.DSPin[] pins = filter.getOutputs();
			for(int i=0;i<pins.length;i++) {
				try { filter.renderPin(pins[i]); } catch(Exception e) {}
			}
			graph.setupComplete();
			sendEvent(7);
			postEvent(18, -1);
		} catch(Exception e) {}
		return graph;
	}
	
	
	// createSourceFilter increments bitrate once per filter it creates, so this blocks until every
	// described channel has one; with numChannels 2 it waits for two calls.
	while((numChannels > 0 && bitrate < numChannels)) {
		try {Thread.currentThread().sleep(100);}catch(Exception e){}
	}
	
	// With nothing resolved, the new graph is disposed and the call fails.
	if(channels.size() == 0 || numChannels <= 0) {
		graph.dispose();
		throw new DSJException("RTSPSource could not resolve streams", -1);		
	}
	
	// Only channels that have a source filter are packed into filters, starting at index 0.
	filters = new CompressedJavaSource[numChannels];
	RTPChannel[] chan = new RTPChannel[numChannels];
	int count = 0;
	for(int i = 0; i<channels.size(); i++) {
		if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
			filters[count] = ((RTPChannel)channels.get(i)).getSourceFilter();
			chan[count++] = ((RTPChannel)channels.get(i));
		}
	}
	graph.setupComplete();
	graph.stop();
	sendEvent(7);

	// SDP-file sessions have no RTSP server and therefore no RTCP.
	if(isSdpFile) return graph;
	
	// RTCP is created once: channels with source filters are paired with the local port base and
	// serverPorts, and on success a first packet is sent and ReceiverReportTask is scheduled at
	// once with period 1000; otherwise rtcpHandler stays null.
	if(rtcpHandler == null) try {
		chan = new RTPChannel[numChannels];
		count = 0;
		for(int i = 0; i<channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSourceFilter() != null)
				chan[count++] = ((RTPChannel)channels.get(i));
		}
		rtcpHandler = new RTCPHandler(url);
		if(this.tcpMode == 1) rtcpHandler.setTransport(1);
		if(rtcpHandler.createRTCPChannels(RTSPSource.localPort, serverPorts, chan))
		{
			rtcpHandler.sendRTCP(202);
			scheduleTask(new ReceiverReportTask(), 0, 1000);
		}
		else
		{
			rtcpHandler = null;
		}	
	} catch(Exception e) { e.printStackTrace(); }
	
	return graph;
}

/**
 * Closing each reader's socket ends its blocked receive with a socket closed exception, which
 * stops that thread.
 */
private void stopReceivers()
{
	for(int i=0;i<receivers.size();i++)
		((UdpReader)receivers.get(i)).stopReceiving();
	receivers.removeAllElements();
}

/**
 * Checks a 16-byte window for an interleaved header: '$', a channel byte from 0 to 15, then an RTP
 * version-2 byte. For example, 24 00 05 DC 80 60 gives channel 0, length 1500 and payload 96.
 * Frames with a non-RTP payload value are accepted; RTP frames are accepted only when some channel
 * has that payload type, or always on WMS.
 */
final boolean isRtpPacket(byte[] packet, int channel)
{
	boolean rtpVersionTwo = (packet[0]=='$' && (packet[1]>>4 == 0) && ((packet[4] & 0xFF) & 0xF0) == 0x80);

	if(!rtpVersionTwo) return false;

	int payloadType = packet[5] & 0x7F;

	if(!isRtpPayload(payloadType)) return true;
	
	if(!isWmsServer) {
		if(findChannelByPayload(payloadType) != null)	
			return true;
		else return false;
	} else {
		return true;
	}
}

/**
 * Values 72 to 76 are the non-RTP range, and the readers route such frames to the RTCP handler
 * instead of a media channel.
 */
private static boolean isRtpPayload(int payloadType)
{
	if(payloadType>=72 && payloadType<=76)
		return false;
	else return true;
}

/**
 * Does nothing while described is set. Otherwise it sends DESCRIBE, follows a redirect by
 * recursing with the new URL, takes the host from Content-Base, and rebuilds the channels,
 * counting those that got a media type.
 */
private void describe() throws IOException
{
	if(described) return;

	lastMethod = 1;
	numChannels = 0;
	requestText = resolveLocalHost("DESCRIBE " + url);
	requestText += "\r\nAccept: " + "application/sdp";
	requestText += "\r\n" + userAgentHeader;

	try
	{
		response = sendRequest(requestText, true);
	}
	catch(Exception e)
	{
		throw e;
	}
 
	try { 
		// The base64 block of a WMS SDP is kept, and configureChannel checks it for subtype 149.
		if(isWmsServer) { 
			base64Config = decodeBase64Config(response);
		}
		// When sendRequest flagged a redirect, the Location value becomes the URL and OPTIONS and
		// DESCRIBE are sent again; parsing errors here are ignored.
		if(redirected) {
			String streamlocation = response.substring(response.indexOf("Location: ")+10, response.indexOf("\r\n", response.indexOf("Location:")));
			DSJUtils.logln(2,"Redirect, streamlocation " + streamlocation);
			url = streamlocation;
			redirected = false;
			sendOptions();
			describe();
			return;
		} 
	} catch(Exception e) {}

	String lc = response.toLowerCase();
	if(lc.indexOf("content-base:") != -1) {
		int localStart = lc.indexOf("://",lc.indexOf("content-base:"))+3;
		int localEnd = lc.indexOf(":",localStart);
		int localEndI = lc.indexOf("/",localStart);
		if(localEndI > 0 && localEndI < localEnd) { localEnd = localEndI; }
		serverHost = lc.substring(localStart, localEnd);
	}

	parseSdp(response);
	for(int i=0;i<channels.size();i++) {
		// numChannels counts only channels with a media type; createGraph waits for that many
		// source filters.
		if(((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;
	}
	described = true;
}

/**
 * Sends one SETUP per channel. The first reply supplies the session id that later requests carry,
 * and in UDP mode each reply's server_port pair is appended to serverPorts.
 */
private void setup() throws IOException
{
	if(!described) throw new IOException("Not Described!");
	
	lastMethod = 2;

	if(!isWmsServer) {
		StringBuffer sb;
		// For track ID 1 the control URL is url/track1 on Live555, url/streamid=1 for serverType 6
		// and url/trackID=1 otherwise.
		if(isLive555) {
			sb = new StringBuffer("SETUP ").append(url).append("/track").append(((RTPChannel)channels.elementAt(0)).getTrackID());
			requestText = resolveLocalHost(sb.toString());
		} else if(serverType == 6) {
			requestText = resolveLocalHost("SETUP "+ url + "/streamid=" + ((RTPChannel)channels.elementAt(0)).getTrackID());
		} else {
			requestText = resolveLocalHost("SETUP "+ url + "/trackID=" + ((RTPChannel)channels.elementAt(0)).getTrackID());
		}
		
		if(this.tcpMode == 1) {
			requestText += "\r\nTRANSPORT: RTP/AVP/TCP;unicast;interleaved=0-1";
			requestText += "\r\n"+userAgentHeader;
		} else {
			// Track 0 asks for client ports localPort and localPort+1, the ports startStreaming
			// later binds.
			requestText += "\r\nTRANSPORT: RTP/AVP;unicast;client_port=" + String.valueOf(RTSPSource.localPort)
			+ "-" + String.valueOf(RTSPSource.localPort+1);
			if(this.serverType == 7) {
				requestText += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
			}
		}
		
		response = sendRequest(requestText, true);
		parseSessionId(response);
		// Without a session id, none of the later requests can be sent, so setup fails.
		if(sessionId == null) {
			throw new IOException("Could not find session info");
		}

		if(this.tcpMode == 0) {
			serverPorts = parseServerPorts(response);
			// When Content-Base gave no host, the Transport source= value up to the next ';' is
			// used.
			if(this.serverHost == null) this.serverHost = response.substring(response.indexOf("source=")+"source=".length(),response.indexOf(";", response.indexOf("source="))).trim();
		}
		for(int i=1;i<channels.size();i++) {
			if(isLive555) {
				requestText = resolveLocalHost("SETUP " + url + "/track" + ((RTPChannel)channels.elementAt(i)).getTrackID());
			} else if(serverType == 6) {
				requestText = resolveLocalHost("SETUP "+ url + "/streamid=" + ((RTPChannel)channels.elementAt(i)).getTrackID());
			} else {
				requestText = resolveLocalHost("SETUP " + url + "/trackID=" + ((RTPChannel)channels.elementAt(i)).getTrackID());
			}
			requestText += "\r\nSession: " + this.sessionId + "\r\n";
			if(this.tcpMode == 0) {
				// Track i gets client ports localPort+2i and +2i+1, or interleaved channels 2i and
				// 2i+1; with localPort 8080, track 1 asks for 8082-8083.
				requestText += "TRANSPORT: RTP/AVP;unicast;client_port=" + String.valueOf(RTSPSource.localPort+(i<<1)) + "-" + String.valueOf((RTSPSource.localPort+(i<<1)+1));
			} else {
				requestText += "TRANSPORT: RTP/AVP/TCP;unicast;interleaved="+String.valueOf((i<<1))+"-"+String.valueOf((i<<1)+1);
			}
			requestText += "\r\n"+userAgentHeader;
			response = sendRequest(requestText, true);
			
			if(this.tcpMode == 0) {
				serverPorts = parseServerPorts(response);
			}
		}
	} else {
		// One server port slot per channel after the first, matching the loop that starts at index
		// 1.
		serverPorts = new int[channels.size()-1];

		for(int i=1;i<channels.size();i++) {
			// Tracks without rtx in their ID are set up on url/<trackID>; an rtx track is set up
			// on url/video with interleaved channels 0-1.
			if(((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
				requestText = resolveLocalHost("SETUP "+ url +"/" + ((RTPChannel)channels.elementAt(i)).getTrackID());
				if(this.sessionId != null) {
					requestText += "\r\nSession: " + this.sessionId + "\r\n";	
					requestText += "TRANSPORT: RTP/AVP;unicast;client_port=";
					requestText += "\r\n"+userAgentHeader;
				} else {
					requestText += "\r\nTRANSPORT: RTP/AVP;unicast;client_port=";
					requestText += "\r\n"+userAgentHeader;
				}
			} else {
				requestText = resolveLocalHost("SETUP "+ url +"/video");
				requestText += "\r\nSession: " + this.sessionId + "\r\n";
				requestText += "TRANSPORT: RTP/AVP/TCP;unicast;interleaved="+String.valueOf(0)+"-"+String.valueOf(1);
				requestText += "\r\n"+userAgentHeader;

			}
			
			response = sendRequest(requestText, true); 
			parseSessionId(response);

			try { 
				int[] ports=serverPorts;
				int portIndex=i-1;
				// Keeps the first number of server_port: server_port=5004-5005 stores 5004 in slot
				// i-1, and a missing field leaves the slot 0.
				String s2 = response.substring(response.indexOf("server_port=")+"server_port=".length(),response.indexOf(";", response.indexOf("server_port="))).trim();
				if(s2.indexOf("-")>0) { s2 = s2.split("-")[0]; }
				ports[portIndex]=Integer.valueOf(s2);


			} catch(Exception e) {}

			// pick up the "blocksize" parameter
			try {
				String ns = response.substring(response.indexOf("Blocksize:")+"Blocksize:".length(), response.indexOf("\r", response.indexOf("Blocksize: "))).trim();
				int current;
				int newSize = Integer.valueOf(ns).intValue();
				// The block size only grows: a 1400 header keeps the default 4096, while 8192
				// replaces it.
				this.blockSize = ( newSize>(current=this.blockSize)) ? newSize : current;
			} catch(Exception e) { e.printStackTrace(); }

		}
	}

	setupDone = true;
}

/**
 * Always starts from npt 0.000; in TCP mode sendRequest treats a PLAY with exactly this Range as
 * successful whatever the reply holds.
 */
private void play() throws IOException
{
	lastMethod = 3;
	requestText = resolveLocalHost("PLAY " + url);
	requestText += "\r\nSession: " + sessionId;	
	requestText += "\r\nRange: npt=" + "0.000-";
	requestText += "\r\n"+userAgentHeader;

	sendRequest(requestText, true);
}

/**
 * Returns the raw reply, which startStreaming scans for server markers.
 */
private String sendOptions() throws IOException
{
	lastMethod = 0;
	requestText = resolveLocalHost("OPTIONS " + url);
	requestText += "\r\n" + userAgentHeader;
	return sendRequest(requestText, true);
}

/**
 * Does nothing before SETUP completes; afterwards it clears playing, setupDone and described so
 * describe and setup can run again.
 */
private void teardown(boolean waitForResponse) throws IOException
{
	if(!setupDone) return;

	lastMethod = 4;
	requestText = resolveLocalHost("TEARDOWN " + url);
	requestText += "\r\nSession: " + sessionId;
	requestText += "\r\n"+userAgentHeader;
	sendRequest(requestText, waitForResponse);
	
	playing = false;
	setupDone = false;
	described = false;
}

/**
 * Writes the request followed by a blank line, waits up to 5000 ms for bytes, then reads the reply
 * in 1500-byte chunks; a 200 reply is returned, a 302 sets redirected, and other replies throw
 * IOException.
 */
private String sendRequest(String text, boolean waitForResponse) throws IOException
{
	int n = 0;
	String result = null;
	byte[] buf = new byte[1500];

	DSJUtils.logln(2, ">> - to server ");
	DSJUtils.logln(2, text+"\r\n");
	out.write((text+"\r\n"+"\r\n").getBytes());

	// The returned text is only a marker, and callers passing false do not read it.
	if(!waitForResponse) return "connection closed";

	long m = System.currentTimeMillis();
	while((in.available() <= 0) && ((System.currentTimeMillis()-m) < 5000))
	{
		try{Thread.currentThread().sleep(100);}catch(Exception e){}
	}
	if((System.currentTimeMillis() - m) > 5000) throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
	
	// DESCRIBE on WMS or RealServer keeps reading until the text from v= onward reaches
	// Content-Length; with Content-Length 900 and 600 SDP bytes in the first chunk, another read
	// follows.
	if(lastMethod == 1 && (isWmsServer || isRealServer))  {
		n = in.read(buf);
		result = new String(buf, 0, n);
		try {
			if(lastMethod == 1 && result.toLowerCase().indexOf("content-length: ") > 0) {
				int start = result.toLowerCase().indexOf("content-length: ")+"content-length: ".length();
				int len = Integer.valueOf(result.substring(start, result.indexOf("\r", start)));
				m = System.currentTimeMillis();
				while(result.length()-result.indexOf("v=") < len) {
					while((in.available() < 0) && ((System.currentTimeMillis()-m) < 1000))
					{
						try{Thread.currentThread().sleep(100);}catch(Exception e){}
					}
					int ns = in.read(buf);
					result += new String(buf, 0, ns);
				}
			}
		} catch(Exception e) {}
	} else {
	
		n = in.read(buf);
		if(n < 0) throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		result = new String(buf, 0, n);			
		// A full buffer, or no CRLF within the last 10 characters, means the reply may continue.
		if(n == buf.length || result.indexOf("\r\n", result.length()-10) < 0) {
			m = System.currentTimeMillis();
			// keep reading while the buffer fills up, or while a Real server's header is not terminated yet
			while(n == buf.length || (serverType == 6 && this.lastMethod < 3 && result.indexOf("\r\n", result.length()-10) < 0)) {
				while((in.available() < 0) && ((System.currentTimeMillis()-m) < 1000))
				{
					try{Thread.currentThread().sleep(100);} catch(Exception e){}
				}
				n = in.read(buf);
				result += new String(buf, 0, n);
			}
		}
	}

	// In TCP mode the initial PLAY reports success without checking the reply.
	if(text.indexOf("PLAY") >= 0 && text.indexOf("Range: npt=" + "0.000-") > 0) {
		if(tcpMode == 1)
			return " 200 OK";
	}
	
	// Without 200 OK: a seek PLAY or PAUSE keeps replacing result with new chunks for up to 5000
	// ms until one holds 200 OK; a 302 with a location flags a redirect; anything else throws with
	// the reply text.
	if(result.indexOf(" 200 OK") < 0) {			
		if((text.indexOf("PLAY") >= 0 && text.indexOf("Range: npt=" + "0.000-") < 0) 
				|| text.indexOf("PAUSE") >= 0) {

			m = System.currentTimeMillis();
			while(result.indexOf(" 200 OK") < 0 && ((System.currentTimeMillis()-m) < 5000)) {
				int len = 0;
				if((len = in.read(buf)) > 0) {
					result = new String(buf, 0, len);
				} else {
					try{Thread.currentThread().sleep(500);} catch(Exception e){}
					continue;
				}

				// Keeps only the text from RTSP/ up to the blank line, dropping other bytes read
				// from the socket.
				int prePartNr = result.indexOf("RTSP/");
				int postPartNr = result.indexOf("\r\n\r\n", prePartNr);
				if(prePartNr != -1) {
					postPartNr = (postPartNr<0)?result.length():postPartNr;
					result = result.substring(prePartNr, postPartNr);
				}
			}				
			
			if(System.currentTimeMillis()-m > 5000) {
				DSJUtils.logln(-1, "timeout");
			}
		} else {
			if(result.indexOf("302 Found")==-1) {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, result);
				throw new IOException("invalid / unexpected return from server: " + result);
			} else {
				// redirect, handled in describe()
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, result);
				if(result.toLowerCase().indexOf("location") != -1) {
					redirected = true;
					// serverType 7 makes the first SETUP append extra transport text.
					if(result.indexOf("Google RTSP")!=-1) this.serverType = 7;						
					return result;
				}
			}
		}
	}

	if(result.indexOf(" 200 OK") != -1) {
		DSJUtils.logln(2, "<< - from server");
		if(!isRealServer) {
			try {
				int localStart = result.indexOf("RTSP/");
				int nextStart = result.lastIndexOf("\r\n\r\n", localStart);
				if(nextStart < 0) { // no header terminator: log up to the first non-text byte
					int m2 = localStart+1;
					while(m2 < result.length() && (result.getBytes()[m2] == '\n' || result.getBytes()[m2] == '\r' || (result.getBytes()[m2]&0xff)>=32 && (result.getBytes()[m2]&0xff)<200 )) {
						m2++;
					}
					nextStart = m2;
				}
				DSJUtils.logln(2, result.substring(localStart, (nextStart<0)?result.length():nextStart).trim());					
			} catch(Exception e) {}
			DSJUtils.logln(2, "");
		} else {
			DSJUtils.logln(2, result);
		}
	}

	return result;
}

private String resolveLocalHost(String text)
{
	return text + ' ' + "RTSP/1.0" + "\r\n" + "CSeq: " + cseq++;
}

/**
 * Rebuilds channels from SDP text. It identifies the server type and info, derives duration from
 * a=range, then creates one RTPChannel per m= section: every section on WMS, otherwise only
 * sections whose control attribute is found.
 */
private void parseSdp(String sdp)
{
	int start;
	String type;
	RTPChannel chan;

	if(channels.size()>0) channels.removeAllElements();

	if(sdp.indexOf("a=tool:LIVE555") > 0)
	{
		serverType = 2;
		isLive555 = true;
		serverInfo = sdp.substring(sdp.toLowerCase().indexOf("a=tool:")+7,sdp.toLowerCase().indexOf("\r\n",sdp.toLowerCase().indexOf("a=tool:")) ).trim();
	}
	else
	{
		if(sdp.indexOf("DSS") > 0)
		{
			serverType = 0;
		}
		else if(sdp.indexOf("QTSS") > 0)
		{
			serverType = 1;
		}
		else if(sdp.indexOf("RealServer") > 0)
		{
			serverType = 6;
		}

		// pick up the server description if there is one
		if(sdp.toLowerCase().indexOf("server") != -1) {
			serverInfo = sdp.substring(sdp.toLowerCase().indexOf("server:")+7, sdp.toLowerCase().indexOf("\r\n",sdp.toLowerCase().indexOf("server:")) ).trim();
		}
	}

	// pick range info for duration
	try {
		if(sdp.indexOf("a=range:npt=") > 0) {
			String d = sdp.substring(sdp.indexOf("a=range:npt=")+"a=range:npt=".length(), sdp.indexOf("\n", sdp.indexOf("a=range:npt=")));
			String[] dur = d.split("-");
			if(dur.length > 1) {
				// Duration in ms: a=range:npt=0-120.5 gives 120500, while an open range such as 0-
				// has one part and leaves duration unchanged.
				duration = (int)(Float.valueOf(dur[1])*1000 - Float.valueOf(dur[0])*1000);
			}
		}
	} catch(Exception e) {}

	// Index 0 is the session part before the first m=, so media sections start at 1.
	String[] m = sdp.split("m=");

	for(int s=1;s<m.length;s++)
	{
		int payloadType;
		try
		{
			// The payload type is the last token of the m= line: for "video 0 RTP/AVP 96", the
			// scan walks back from three characters before the newline to the space and yields 96.
			// Longer tokens use the last three characters, and a failure falls back to 97.
			int startOfString = m[s].indexOf("\n") - 3;
			int eos = m[s].indexOf("\n");
			while(!m[s].substring(startOfString, startOfString+1).equalsIgnoreCase(" ")) startOfString--;
			if((eos-startOfString) <= 5)
				type = m[s].substring(startOfString, eos).trim();
			else
				type = m[s].substring(m[s].indexOf("\n")-3, m[s].indexOf("\n")).trim();
		}
		catch(Exception e){ type="97"; }
		payloadType = Integer.valueOf(type).intValue();

		// WMS channels use the whole a=control value as ID; a new section is inserted before the
		// first existing rtx channel, so rtx channels stay last.
		if(isWmsServer) {
			start = m[s].indexOf("a=control:");
			start += "a=control:".length();
			String trackID = m[s].substring(start, m[s].indexOf("\r", start));
			
			boolean rtx = false;
			for(int i=0;i<channels.size();i++) {
				if(!(((RTPChannel)channels.get(i)).getTrackID().indexOf("rtx") < 0)) {
					chan = new RTPChannel(this, trackID, payloadType, s);
					configureChannel(chan, m[s]);
					channels.insertElementAt(chan,i);	
					rtx=true;
					break;
				}
			}
			if(!rtx) {
				chan = new RTPChannel(this, trackID, payloadType, channels.size());
				configureChannel(chan, m[s]);
				channels.addElement(chan);	
			}
		} else
		{
			int controlIndex;
			if(serverType == 2)
			{
				controlIndex = m[s].indexOf("a=control:track");
				start = controlIndex + "a=control:track".length();
			}
			else if(serverType == 6) {
				controlIndex = m[s].indexOf("a=control:streamid=");
				if(controlIndex < 0) {
					controlIndex = m[s].indexOf("a=control:streamid=".toLowerCase());
				}
				start = controlIndex + "a=control:streamid=".length();
			}
			else
			{
				controlIndex = m[s].indexOf("a=control:trackID=");
				if(controlIndex < 0) {
					controlIndex = m[s].indexOf("a=control:trackID=".toLowerCase());
				}
				start = controlIndex + "a=control:trackID=".length();
			}
			// One character after the control prefix becomes the track ID, e.g.
			// a=control:trackID=3 gives 3.
			if(controlIndex >= 0)
			{
				String ID = m[s].substring(start, start+1);
				chan = new RTPChannel(this, ID, payloadType, channels.size());
				configureChannel(chan, m[s]);
				channels.addElement(chan);
			}
		}
	}
}

/**
 * Takes the Session value up to ';', a Date header or the line end, then trims it: "Session:
 * 12345678;timeout=60" gives 12345678. Outside WMS, a reply without the header clears sessionId.
 */
private void parseSessionId(String text)
{
	int start, end;
	start = text.indexOf("Session: ");

	if(!isWmsServer) {
		try 
		{
			if(start < 0) { sessionId = null; return; }
			if(serverType != 6) {
				int eol = text.indexOf("\n", start);
				if(eol < 0) eol = text.length();
				if((end = text.indexOf("Date:", start)) < 0 || end > eol) {
					end = text.indexOf(";", start);
				}
				if(end < 0 || end > eol) end = eol;
			} else {
				if((end = text.indexOf("\n", start)) < 0) {
					end = text.indexOf("\r", start);
				}
				if(end < 0) end = text.indexOf("-", start)+2;
			}
			
			sessionId = text.substring(start+"Session: ".length(), end).trim();
		} catch(Exception e){}
	} else {
		sessionId = text.substring(text.indexOf("Session:")+"Session:".length(), text.indexOf(";", text.indexOf("Session:"))).trim();
	}
}

/**
 * Appends both numbers of server_port=a-b to the current serverPorts: {6970,6971} plus
 * server_port=6972-6973 gives {6970,6971,6972,6973}; callers assign the result back.
 */
private int[] parseServerPorts(String serverResponse)
{
	int start, end;
	int[] ports;
	start = serverResponse.indexOf("server_port=") + "server_port=".length();

	if((end = serverResponse.indexOf(";", start)) < 0)
		end = serverResponse.indexOf("\r", start);
	if(end < 0) end=serverResponse.length();
	String serverPortsString = serverResponse.substring(start, end).trim();
	String[] p = serverPortsString.split("-");
	if(serverPorts == null)
	{
		ports = new int[] {Integer.valueOf(p[0]).intValue(),
				Integer.valueOf(p[1]).intValue()};
	}
	else
	{
		ports = new int[serverPorts.length+2];
		System.arraycopy(serverPorts, 0, ports, 0, serverPorts.length);
		ports[ports.length-2] = Integer.valueOf(p[0]).intValue();
		ports[ports.length-1] = Integer.valueOf(p[1]).intValue();
	}

	return ports;
}

private static String parseUrlPart(String url, int request)
{
	int start = url.indexOf("//") + 2;
	if(start == 1) // no "//" in the url
		start = 0;
	switch (request)
	{
		case (0):
			return url.substring(0, start);
		case (1):
			try
			{
				return url.substring(start, url.indexOf(":", start));
			}
			catch(Exception e)
			{
				// With no colon after the scheme, the host ends at the first slash.
				return url.substring(start, url.indexOf("/", start));
			}
		case (2):
			try
			{
				if(url.indexOf(":", start) < 0)
					return "554";
				return url.substring(url.indexOf(":", start)+1, url.indexOf("/", start));
			}
			catch(Exception e)
			{
				return "554";
			}
		default:
			return "?";
	}
}

/**
 * Derives a DSMediaType from one SDP media section. The subtype comes from the a=rtpmap encoding
 * name, or from the static payload table when there is none, and clock rate and a=fmtp codec text
 * go onto the channel. A channel gets a media type only when this method sets one, and describe
 * counts channels by that.
 */
private void configureChannel(RTPChannel channel, String sdpSection)
{
	try{
		DSMediaType mt = null;
		int subtype = -1, format = 0;
		String frameRate = "";

		if(sdpSection.substring(0,5).equalsIgnoreCase("video") || sdpSection.substring(0,5).equalsIgnoreCase("OTHER")) {
			int index = 0;
			String sub = "";

			int rtpmapStart = sdpSection.indexOf("a=rtpmap");
			index = sdpSection.indexOf(" ", rtpmapStart);

			// no rtpmap: derive the name from the static payload type
			if(sdpSection.indexOf("a=rtpmap") < 0 || index < 0) {
				sub = payloadTypeName(channel.getPayloadType());
			} else {
				// The four characters after the rtpmap space are the FCC: "a=rtpmap:96 H264/90000"
				// gives H264.
				sub = sdpSection.substring(index + 1, index + 5);
			}
			
			// Encoding names containing X- are mapped by videoSubType instead.
			if(sub.toUpperCase().indexOf("X-") < 0) {
				if(sub.equalsIgnoreCase("MPV ")) {
					subtype = 44;
					format = 2;
				} else {
					subtype = DSJUtils.subTypeFromFCC(sub);
					format = 0;
				}
			} else {
				subtype = videoSubType(0, sdpSection.substring(index, sdpSection.indexOf("\r", index)));
			}
				
			mt = new DSMediaType(0, subtype, format);

			try	{
				// The text between the slash and the CR after rtpmap is the clock rate, e.g.
				// 90000.
				String clockRate = sdpSection.substring(sdpSection.indexOf("/", index)+1,sdpSection.indexOf("\r", index));
				channel.setClockRate(Integer.valueOf(clockRate));
			}
			catch(Exception e){}

			// "a=framesize:96 640-480" passes 640 and 480 to configureVideoType, and
			// a=cliprect:0,0,480,640 passes its fourth value and then its third.
			if((index = sdpSection.indexOf("a=framesize")) > 0)
			{
				frameRate = sdpSection.substring(sdpSection.indexOf(" ", index)+1,sdpSection.indexOf("\r", index));
				mt.configureVideoType(Integer.valueOf(frameRate.split("-")[0]).intValue(), Integer.valueOf(frameRate.split("-")[1]).intValue(), -1, -1.0f);
			}
			else if((index = sdpSection.indexOf("a=cliprect")) > 0)
			{
				frameRate = sdpSection.substring(sdpSection.indexOf(":", index)+1, sdpSection.indexOf("\r", index));
				mt.configureVideoType(Integer.valueOf(frameRate.split(",")[3]).intValue(), Integer.valueOf(frameRate.split(",")[2]).intValue(), -1, -1.0f);
			}
			// When a=fmtp is present, its whole line is stored as codec info alongside the media
			// type.
			if(sdpSection.indexOf("a=fmtp:") != -1 && subtype != 149) {
				channel.setMediaType(mt);
				channel.setSDPCodecInfo(sdpSection.substring(sdpSection.indexOf("a=fmtp:"), sdpSection.indexOf("\r", sdpSection.indexOf("a=fmtp:"))));
			} else if(subtype == 149 && this.base64Config != null) {
				if(!audioConfigSent) {
					mt = new DSMediaType(2, 0, -1);
					audioConfigSent = true;
				}
			} else {
				channel.setMediaType(mt);
			}
			
		} else if(sdpSection.substring(0,5).equalsIgnoreCase("audio")) {
			int index = 0;
			String sub = "";

			int rtpmapStart = sdpSection.indexOf("a=rtpmap");
			index = sdpSection.indexOf(" ", rtpmapStart);
			
			// Payload types below 18, or a missing rtpmap, take their name from the payload table;
			// otherwise the name runs to the slash, e.g. "a=rtpmap:97 mpeg4-generic/44100/2" gives
			// mpeg4-generic.
			if(sdpSection.indexOf("a=rtpmap") < 0 || index < 0 || channel.getPayloadType() < 18)			
				sub = payloadTypeName(channel.getPayloadType());
			else	
				sub = sdpSection.substring(index + 1, sdpSection.indexOf("/", index));

			format = 0;
			if(sub.toUpperCase().indexOf("X-")<0) {
				if(sub.equalsIgnoreCase("MPA ")) {
					subtype = 103;
					format = 2;
				} else if(sub.equalsIgnoreCase("mpeg4-generic")) { // AAC
					// AAC is recognised only when an fmtp line and the text AAC follow the rtpmap.
					subtype = (sdpSection.indexOf("a=fmtp:", index) > 0 && sdpSection.indexOf("AAC", index) > 0) ? 255 : -1;
				} else if(sub.equalsIgnoreCase("mp4a-latm")) { // LATM
					subtype = (sdpSection.indexOf("a=fmtp:", index) > 0) ? 256 : -1;
				} else if(sub.equalsIgnoreCase("AMR")) { 
					subtype = (sdpSection.indexOf("a=fmtp:", index) > 0) ? 1919770995 : -1;
				} else {
					subtype = DSJUtils.subTypeFromFCC(sub);
				} 
			} else {
				subtype = videoSubType(1, sdpSection.substring(index, sdpSection.indexOf("\r", index)));
			}
			
			mt = new DSMediaType(1, subtype, format);

			try {
				// "44100/2" passes 44100 and 2 to configureAudioType and sets clock rate 44100. A
				// 90000 rate is passed as -1 and not set, and text without a second part throws
				// here, leaving both unset.
				String rateInfo = sdpSection.substring(sdpSection.indexOf("/", index)+1,sdpSection.indexOf("\r", index));
				if(rateInfo.split("/").length > 0) {
					int rate = Integer.valueOf(rateInfo.split("/")[0]).intValue();
					rate = (rate != 90000) ? rate : -1;
					mt.configureAudioType(rate, -1,	Integer.valueOf(rateInfo.split("/")[1]).intValue(), -1);
					if(rate > 0) {
						channel.setClockRate(rate);
					}
				}
			} catch(Exception e){}
			
			if(sdpSection.indexOf("a=fmtp:") != -1 && subtype != 149) {
				channel.setMediaType(mt);
				channel.setSDPCodecInfo(sdpSection.substring(sdpSection.indexOf("a=fmtp:"), sdpSection.indexOf("\r", sdpSection.indexOf("a=fmtp:"))));
			} else if(subtype == 149 && this.base64Config != null) { 
				if(audioConfigSent) return;
				mt = new DSMediaType(2, 0, -1);
				audioConfigSent = true;
			} else 	{
	    	channel.setMediaType(mt);	    	
			}
		}
	} catch(Exception e){e.printStackTrace();}
}

/**
 * Maps static RTP payload types to four-character names, padded with spaces where shorter, which
 * configureChannel compares or passes to subTypeFromFCC; unlisted types give null.
 */
private static String payloadTypeName(int payloadType)
{
	switch(payloadType)
	{
		case 0:
			return "PCMU";
		case 1:
			return "1016";
		case 2:
			return "G721";
		case 3:
			return "GSM ";
		case 4:
			return "G723";
		case 5:
			return "DVI4";
		case 6:
			return "DVI4";
		case 7:
			return "LPC ";
		case 8:
			return "PCMA";
		case 9:
			return "G722";
		case 10:
			return "L16 ";
		case 11:
			return "L16 ";
		case 12:
			return "QCEL";
		case 13:
			return "CN  ";
		case 14:
			return "MPA ";
		case 15:
			return "G728";
		case 16:
			return "DVI4";
		case 17:
			return "DVI4";
		case 18:
			return "G729";
		case 26:
			return "JPEG";
		case 28:
			return "nv  ";
		case 31:
			return "H261";
		case 32:
			return "MPV ";
		case 33:
			return "MP2T";
		case 34:
			return "H263";
		default:
			return null;
	}
}

/**
 * Reads the name between X- and the slash: X-QT/600 gives -2 and X-ASF-PF/1000 gives 149. An
 * unmatched name, or one without a slash, gives 0.
 */
private static int videoSubType(int type, String typeName)
{
	try
	{
		typeName = typeName.substring(typeName.indexOf("X-")+2, typeName.indexOf("/"));
		if(typeName.toUpperCase().indexOf("SORENSONVIDEO") != -1 || typeName.toUpperCase().indexOf("SORENSON-VIDEO") != -1)
			return DSJUtils.subTypeFromFCC("SVQ3");
		else if(typeName.toUpperCase().indexOf("ASF") != -1 || typeName.toUpperCase().indexOf("WMV") != -1)
			return (type == 0) ? 149 : 149;
		else if(typeName.toUpperCase().indexOf("QT") != -1 || typeName.toUpperCase().indexOf("QDM") != -1)
			return (type == 0) ? -2 : -2;
		else if(typeName.toLowerCase().indexOf("realaudio") != -1)
			return 270;
		return 0;
	}
	catch(Exception e){}
	return 0;
}

/**
 * Decodes the text after "base64," up to the next m=; returns null when the marker is absent or
 * decoding fails.
 */
private static byte[] decodeBase64Config(String formatblock) {
	int localStart = -1;
	if((localStart = formatblock.indexOf("base64,"))>=0) {
		try {
			return (DSJUtils.base64decode((formatblock = formatblock.substring(localStart+"base64,".length(), formatblock.indexOf("m=", localStart+"base64,".length()))).getBytes()));
		} catch(Exception e) {}
	}
	return null;
}

/**
 * The first channel with the payload type wins; null when none matches.
 */
private RTPChannel findChannelByPayload(int payload)
{
	for(int i = 0; i < channels.size(); i++)
	{
		if(((RTPChannel)channels.get(i)).getPayloadType() == payload)
			return ((RTPChannel)channels.get(i));
	}
	return null;
}

/**
 * Waits up to 2000 ms for createGraph to make the graph, otherwise creates one itself. Each call
 * increments bitrate, which createGraph polls as the count of filters made.
 */
public CompressedJavaSource createSourceFilter(int type, DSMediaType mt)
{
	if(currentTime != 5) postEvent(5,-150);
	long started = System.currentTimeMillis();
	while(graph == null && System.currentTimeMillis()-started < 2000) {
		try{Thread.currentThread().sleep(100);}catch(Exception e){}
	}
	if(graph == null) graph = DSGraph.createFilterGraph(0, null);
	
	DSJUtils.logln(3, "creating source filter for: "+mt.toString());
	CompressedJavaSource cjs = graph.insertCompressedSourceFilter(2, mt, this);
	bitrate++;

	return cjs;
}

public CompressedJavaSource[] getSourceFilters()
{
	return filters;
}

/**
 * Reports the failure, then closes the whole source and disposes the graph, so one failing channel
 * stops all of them.
 */
public void notifyChannelFailure(int channel, int channelCount, String description)
{
	firePropertyChange(description, 12);
	closeSource(true);
	try{ graph.dispose(); } catch(Exception ex){}
}

/**
 * Handles only SDP files containing s=QuickTime; other files leave the source without channels.
 * The receive host becomes the local address, and each audio or video section becomes a channel.
 */
private void parseLocalSdp(String url)
{
	try
	{
		// get sdp
		FileInputStream fis = new FileInputStream(new File(url));
		byte[] buf = new byte[fis.available()];
		fis.read(buf, 0, fis.available());
		
		String response = new String(buf);
		if(response.indexOf("s=QuickTime") > 0)
		{
			RTPChannel chan;
			int descriptionStart, descriptionEnd;

			serverHost = InetAddress.getLocalHost().getHostAddress();

			String media = response.substring(response.indexOf("m=")+2);
			String[] m = media.split("m=");

			// Two slots per section, left 0; startStreaming uses only the array length and binds
			// localPort+i itself.
			serverPorts = new int[(m.length) << 1];
			for(int s = 0; s < m.length; s++) {
				if(m[s].indexOf("audio")>=0||m[s].indexOf("video ")>=0) {
					numChannels++;
					descriptionStart = m[s].indexOf("audio") >= 0 ? m[s].indexOf("audio ")+6 : m[s].indexOf("video ")+6;
					descriptionEnd = m[s].indexOf(" ", descriptionStart);
					// The first media section's port replaces localPort while it is negative or
					// still 8080.
					if(RTSPSource.localPort<0 || RTSPSource.localPort==8080) {
						RTSPSource.localPort = Integer.valueOf(m[s].substring(descriptionStart, descriptionEnd)).intValue();
					}

					descriptionStart = m[s].indexOf("a=fmtp:")+7;
					descriptionEnd = m[s].indexOf(" ", descriptionStart);
					// The number after a=fmtp: is passed where the other call sites pass the
					// payload type, e.g. a=fmtp:96 gives 96.
					int trackID = new Integer(m[s].substring(descriptionStart, descriptionEnd)).intValue();
					
					chan = new RTPChannel(this, String.valueOf(s), trackID, channels.size());
					configureChannel(chan, m[s]);
					channels.addElement(chan);
				}
			}

			// Marks the session ready, so startStreaming skips the RTSP exchange and goes straight
			// to opening sockets.
			setupDone=true;
			described=true;
			startStreaming();
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
		// Checked exceptions are wrapped in DSJException, which can leave this method without a
		// throws clause.
		throw e instanceof RuntimeException ? (RuntimeException)e : new DSJException(e.toString(), -1);
	}
}

/**
 * Loads a QuickTime reference movie from a URL, or from a file when the string is not a URL, and
 * returns an rtsp URL found in its rdrf or dref data. A URL naming another ref.mov is followed
 * recursively, and anything else gives null.
 */
public static String parseReferenceMovie(String url)
{
	try {
		int atomPos = 0, urlstart = 0, rdrf = 0, urlsize = 0;
		URL u = null;
		InputStream is = null;
		byte[] b = null;
		try {
	    u = new URL(url);
	    is = u.openStream();
	  } catch(MalformedURLException nex) {
	  	is = (new FileInputStream(new File(url).getAbsoluteFile()));
	  }
		b = DSJUtils.readAll(is);

    String s = new String(b);
    while(true) {
	    // Each pass looks for rdrf from atomPos, falling back to dref from the start; when neither
	    // is found, the last extracted string decides the result.
	    if(atomPos < 0 || atomPos >= b.length ||
	    		((rdrf = DSJUtils.findFCC(b, atomPos, "rdrf", true)) < 0 &&
	    		(rdrf = DSJUtils.findFCC(b, 0, "dref", true)) < 0)) {
	    	String r = s.substring(urlstart, urlstart+urlsize);
	    	if(r.toLowerCase().indexOf("rtsp") != -1)
	    		return r;
	    	else if(r.toLowerCase().indexOf("ref.mov") != -1)
	    		return parseReferenceMovie(r);
	    	else return null;
	    }

	    // A "url " atom holds the string 8 bytes after its type, with the length read just after
	    // the type. Otherwise a "data" atom holds it 4 bytes on, with the length taken from the
	    // size field before the type minus 8.
	    atomPos = DSJUtils.findFCC(b, rdrf, "url ", true);
	    urlstart = atomPos + 8;
	    if(atomPos < 0) {
	    	atomPos = DSJUtils.findFCC(b, rdrf, "data", true);
	    	urlstart = atomPos + 4;
	    	urlsize = DSJUtils.readInt(b, atomPos-4, 4)-8;
	    } else {
	    	urlsize = DSJUtils.readInt(b, atomPos+4, 4);
	    }
	    if(s.substring(urlstart, urlstart+urlsize).indexOf("rtsp") != -1)
	    	return s.substring(urlstart, urlstart+urlsize);
    }

	}
	catch(Exception e) {
		e.printStackTrace();
	}
	return null;
}

/**
 * Gives each channel a closing packet of -1 values, sends a final RTCP packet and a TEARDOWN
 * without waiting, then sets endOfStream so TcpReader stops on its next EOF; RTCP and TEARDOWN
 * errors are ignored.
 */
static void signalEndOfStream(RTSPSource rs) {
	for(int i = 0; i < rs.channels.size(); i++) {
  	((RTPChannel)rs.channels.get(i)).prepareNextPacket(-1, -1, -1, false);
  }

  try {
  	rs.rtcpHandler.sendRTCP(203);
  }catch(Exception e) {}

	try { rs.teardown(false); } catch(Exception e){}
  rs.sendEvent(-1);
  rs.endOfStream = true;
}

/**
 * SSRCs that match no channel map to channel 0.
 */
static int channelNrForSsrc(RTSPSource rs, long ssrc) {
	for(int i = 0; i < rs.channels.size(); i++) {
		if(((RTPChannel)rs.channels.get(i)).getSSRC() == ssrc)
			return ((RTPChannel)rs.channels.get(i)).getChannelNr();
  }
	return 0;
}

/**
 * Makes the channel with the smallest frame time the timestamp source for all others, so frame
 * times of 40 and 23 pick the second channel. Channels without a media type are skipped, and with
 * none the flag stays false so TcpReader retries.
 */
static void syncTimeStamps(RTSPSource rs) {
	RTPChannel mtC = null;
	int minFrameTime = Integer.MAX_VALUE;
	RTPChannel c;
	for(int i = 0; i < rs.channels.size(); i++) {
		if((c=((RTPChannel)rs.channels.get(i))).getMediaType() != null && c.getMediaType().getFrameTime() < minFrameTime) {
			minFrameTime = c.getMediaType().getFrameTime();
			mtC = c;
		}
	}
	if(mtC != null) {
		for(int i = 0; i < rs.channels.size(); i++) {
			if((c=((RTPChannel)rs.channels.get(i))) != mtC) {
				c.setTimeStampSource(mtC);
			}
		}
		rs.timeStampSynced = true;
	}
}

/**
 * Pauses RTCP, sends PLAY with the new start, tells each channel the seek position, then resumes
 * RTCP. The time gets three decimals: 12500 ms becomes 12.5, then 12.500.
 */
static void sendSeek(RTSPSource rs, int millis)
{
	rs.lastMethod = 10;

	if(rs.rtcpHandler != null) rs.rtcpHandler.pauseExecution(true);
	
	rs.requestText = rs.resolveLocalHost("PLAY " + rs.url);
	rs.requestText += "\r\nSession: " + rs.sessionId;

	String time = String.valueOf(millis/1000f);
	String decimal = time.substring(time.indexOf(".")+1);
	if(decimal.length() == 1) time += "00";
	else if(decimal.length() == 2) time += "0";
	
	rs.requestText += "\r\nRange: npt=" + time + "-";
  rs.requestText += "\r\n"+rs.userAgentHeader;
  try {rs.sendRequest(rs.requestText, true);} catch(Exception e) { e.printStackTrace();}

  for(int i = 0; i < rs.channels.size(); i++) ((RTPChannel)rs.channels.get(i)).seekTo(millis);
  if(rs.rtcpHandler != null) rs.rtcpHandler.pauseExecution(false);
}

private final class SeekTask extends TimerTask
{

	private int seekTime;
	final RTSPSource owner = RTSPSource.this;
	
	SeekTask(int seekTime)
	{
		this.seekTime = seekTime;
	}

	/**
	 * Sets graph rate 0, flushes each filter's buffers and calls flush when flushBuffers returns
	 * 0, then sends the seek.
	 */
	public final void run ()
	{
		try{

			// pause
			owner.graph.setGraphRate(0.0f);

			for(int i=0; i < owner.filters.length; i++) {
				int ret = owner.filters[i].flushBuffers(i==owner.filters.length-1);
				if( ret==0) {
					owner.filters[i].flush();
				} 						
			}

			// After a seek, ReceiverReportTask tolerates 10 idle ticks instead of 4.
			owner.gotPacket =true;
			sendSeek(owner, seekTime);
		} catch(Exception e) {e.printStackTrace();}
	}
}

/**
 * Each run is a tick; a tick in which no reader set dataFlowing and the source is not paused
 * counts as idle. Without a seek, the fifth idle tick in a row signals end of stream and cancels
 * the task. Every tenth tick sends an RTCP packet, and the flag is cleared so the readers must set
 * it again.
 */
private final class ReceiverReportTask extends TimerTask
{
	private int ticks, idleTicks;
	final RTSPSource owner = RTSPSource.this;

	public final void run ()
	{
		try
		{
			ticks++;
			if(dataFlowing||sourcePaused) {
				idleTicks = 0;
			} else {
				DSJUtils.logln(4, "no more data?");
				idleTicks++;
				if(idleTicks > ((gotPacket)?10:4)) {
					DSJUtils.logln(4, "sending eof");		
					RTSPSource.signalEndOfStream(owner);
					cancel();
					return;
				}
			}

			// every 10 seconds only
			if(ticks%10 == 0) {
			 try {
			 	rtcpHandler.sendRTCP(201);
				} catch(Exception e) {
				}
			}
			dataFlowing = false;
		} catch(Exception e) {
		}
	}
}


/**
 * Reads the control socket byte by byte through a 16-byte sliding window. When the window holds an
 * interleaved header plus a 12-byte RTP header, the packet is announced to its channel and the
 * following bytes are fed to it once the header has passed. Frames with non-RTP payload values go
 * to the RTCP handler under the channel matching their SSRC.
 */
final class TcpReader extends WakeableThread
{
	final RTSPSource owner = RTSPSource.this;
	/**
	 * window[0] is the oldest byte; a packet is detected when all 16 bytes line up as '$',
	 * channel, two length bytes and 12 header bytes.
	 */
	private byte[] window = new byte[16];
	private int skipCount;
	private int packetCount;
	private int channelNr, payloadType;
	private boolean running = true;

	private RTPChannel currentChannel, lastChannel;

	TcpReader()
	{
	}

	public final void run()
	{	
		// Non-WMS streams use block size 1504 in TCP mode.
		if(! owner.isWmsServer) this.owner.blockSize = 1504;
		
		while(running)
		{
			try
			{
				synchronized (this)
				{
					// Waits while the source is paused and the graph is active, until the thread
					// is notified.
					while (owner.sourcePaused && owner.graph.getActive())
						this.wait();
				}

				int bytesRead = 0;
				for(int i = 0; i < 15; i++)
					window[i] = window[i+1];

				// On the first EOF, end of stream is signalled and -1 enters the window as 0xFF;
				// the next EOF finds endOfStream set and ends the loop.
				if((bytesRead = owner.in.read()) == -1)
				{
					DSJUtils.logln(2, "RTSPSource - EOS");					
					// the receiver report task may already have signalled the end of the stream
					if(owner.endOfStream) break;
					
					RTSPSource.signalEndOfStream(owner);
				}

				window[window.length - 1] = (byte)bytesRead;
				owner.dataFlowing = true;
				if(owner.isRtpPacket(window,0))
				{
					payloadType = (int)(window[5] & 0x7f);
					if(RTSPSource.isRtpPayload(payloadType)) {
						owner.rtpSeen = false;
						// Interleaved length: bytes 05 DC give 1500, and the channel is told 1488
						// payload bytes after the 12-byte header.
						owner.packetLength = ((window[2] & 0xff) << 8) + (window[3] & 0xff);
						int timeStamp = ((window[8] & 0xff) << 24)
						+ ((window[9] & 0xff) << 16)
						+ ((window[10] & 0xff) << 8)
						+ (window[11] & 0xff);
						boolean marker = (window[5] & 0x80) != 0;
						boolean padding = false;
						if((padding = (window[4] & 0x20) != 0))
							DSJUtils.logln(2, "padded packet!");
						int csrcCount = window[4] & 0xf;
						int seqNr = ((window[6] & 0xff) << 8)
						+ (window[7] & 0xff);

						// the interleaved length has to cover the RTP header and its CSRC list
						if(owner.packetLength < 12 + (csrcCount << 2)) {
							currentChannel = null;
							packetCount = 0;
							continue;
						}

						if(!owner.isWmsServer) {
							currentChannel = owner.findChannelByPayload(payloadType);
						} else currentChannel = (RTPChannel)owner.channels.get(0);

						if (currentChannel != null) {
							if(currentChannel.getSSRC() == -1) {
								int ssrc = ((window[12] & 0xff) << 24)
										+ ((window[13] & 0xff) << 16)
										+ ((window[14] & 0xff) << 8)
										+ (window[15] & 0xff);
								currentChannel.setSSRC(ssrc);
							}
							currentChannel.prepareNextPacket(timeStamp, owner.packetLength - 12,
									seqNr, marker);
							// Bytes reach the channel as they leave window[0]. After detection, 15
							// more header bytes pass through it, plus 4 per CSRC, so with no CSRC
							// the 16th following read delivers the first payload byte.
							skipCount = 15 + (csrcCount << 2);
							lastChannel = currentChannel;
						}						
						else {
							DSJUtils.logln(2, "ERROR Channel is null " + payloadType);
							// An unknown payload type keeps the previous channel for the following
							// bytes.
							currentChannel = lastChannel;
						}
						packetCount = 0;
					}
					else {
						owner.rtpSeen = true;
						owner.packetLength = ((window[2] & 0xff) << 8)
								+ (window[3] & 0xff);
						// In the non-RTP frame, window bytes 8 to 11 hold the sender SSRC, which
						// picks the channel number for the RTCP handler.
						long ssrc = (((window[8] & 0xff) << 24)
								| ((window[9] & 0xff) << 16)
								| ((window[10] & 0xff) << 8)
								| (window[11] & 0xff)) & 0xffffffffL;
						channelNr = RTSPSource.channelNrForSsrc(owner, ssrc);
						if (owner.rtcpHandler != null)
							owner.rtcpHandler.prepareNextPacket(channelNr,
									owner.packetLength);
					}
					try {
						// When the filters' summed buffered time divided by the channel count
						// exceeds 10000, the reader sleeps 1 ms per detected header, slowing
						// input.
						int v=0;
						for(int i=0; i<owner.filters.length; i++) {
							v+=owner.filters[i].getBufferedTime();
						}
						if(v/owner.channels.size() > 10000) {
							try{Thread.sleep(1);}catch(Exception e){}
						}
					} catch(Exception e) {}
				}
				else
				{
					// Bytes outside a header go to the current media channel after the skip count
					// runs out, or to the RTCP handler inside a non-RTP frame.
					if(!owner.rtpSeen) {
						if(currentChannel == null || skipCount-- > 0) continue;
						currentChannel.read(window[0]);
					} else {
						if(owner.rtcpHandler != null)
							owner.rtcpHandler.read(channelNr, window[0]);
					}
					packetCount++;
				}
				if(owner.playing && !owner.timeStampSynced && owner.channels.size() > 1) RTSPSource.syncTimeStamps(owner);
			}
			catch(Exception e)
			{
				// A closed socket ends the thread; other errors are logged and reading continues.
				if(e.toString().indexOf("socket closed") != -1) 
					running = false;
				else DSJUtils.logln(-1, "RTSPSource: " + e.toString() );
			}
		}
	}
}

/**
 * One reader per track socket, each parsing datagrams in place. A first byte with bit 0x80 marks
 * an RTP header: the payload goes byte by byte to the channel matching its payload type. Datagrams
 * with a non-RTP payload value go to the RTCP handler under this reader's channel number.
 */
final class UdpReader extends WakeableThread
{
	final RTSPSource owner = RTSPSource.this;
	private int channelNr;
  private int packetCount;
	private int skipCount;
	private boolean running, dropping;

	private RTPChannel currentChannel;
	private DatagramSocket socket;
	private DatagramPacket packet;

	UdpReader(DatagramSocket socket, int channel) {
		this.channelNr = channel;
		this.socket = socket;
		// Datagrams longer than 1500 bytes are truncated by receive.
		byte[] buf = new byte[1500];
		this.packet = new DatagramPacket(buf, buf.length);
		this.running = true;
	}

	final void stopReceiving()
	{
		this.running = false;
		// Closing the socket makes a blocked receive throw, which run treats as the stop signal.
		this.socket.close();
	}

	public final void run()
	{		
		while(this.running) {
			try {
				synchronized (this)
				{
					while (owner.sourcePaused && owner.graph.getActive())
							this.wait();
				}
				
				socket.receive(packet);
				owner.dataReceived = true;
				owner.dataFlowing = true;

				int bytesRead = packet.getLength();
				byte[] buf = packet.getData();
				for(int i=0; i<bytesRead; i++)
				{
					// Only byte 0 is tested for a header. A 1012-byte datagram without CSRCs
					// announces 1000 payload bytes; i jumps to 11, so the loop feeds bytes 12 to
					// 1011.
					if(i==0 && ((buf[i] & 0x80) != 0)) {
						int timeStamp = ((buf[i + 4] & 0xff) << 24)
							+ ((buf[i + 5] & 0xff) << 16)
							+ ((buf[i + 6] & 0xff) << 8)
							+ (buf[i + 7] & 0xff);
						boolean marker = (buf[i+1]&0x80) != 0;
					
						int payloadType = (int)(((int)buf[i+1] & 0xff) & 0x7f);
						if(RTSPSource.isRtpPayload(payloadType)) {
							int csrcCount = buf[i] & 0xf;
							this.currentChannel = owner.findChannelByPayload(payloadType);
							// the datagram has to hold the RTP header and its CSRC list
							if(bytesRead < 12 + (csrcCount << 2) || currentChannel == null) {
								this.currentChannel = null;
								break;
							}
							this.dropping = false;
							int seqNr = ((buf[2] & 0xff) << 8) + (buf[3] & 0xff);
							if(currentChannel.getSSRC() == -1) {
								int ssrc = ((buf[8] & 0xff) << 24) + ((buf[9] & 0xff) << 16)
										+ ((buf[10] & 0xff) << 8) + (buf[11] & 0xff);
								currentChannel.setSSRC(ssrc);
							}
							currentChannel.prepareNextPacket(timeStamp,
									bytesRead-12, seqNr, marker);
							this.skipCount = 11 + (csrcCount << 2);
							i += skipCount;
							this.packetCount = 0;
						}
						else {
							this.dropping = true;
							if (owner.rtcpHandler != null)
								owner.rtcpHandler.prepareNextPacket(this.channelNr, bytesRead-12);
						}
					}
					else {
						if (!dropping) {
							if(currentChannel != null) {
								packetCount++;
								currentChannel.read(buf[i]);
						 	}
						} else if(owner.rtcpHandler != null) 
							owner.rtcpHandler.read(this.channelNr, buf[i]);
					}
				}
			} catch(Exception e) {
				// Only a closed socket stops the loop; other receive errors are ignored and
				// reception continues.
				if(e.toString().indexOf("socket closed") != -1)
					this.running = false;
			}
		}
	}
}
}
