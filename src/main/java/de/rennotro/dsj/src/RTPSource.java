/*
 * Receives RTP streams over UDP and turns each into a compressed source filter in a media filter
 * graph. The URL-list constructor creates channels lazily from packet payload types, while the SDP
 * constructor first parses the description into host:port URLs and pre-built RTPChannel objects.
 * initialize starts a thread that runs openStreams, which opens one StreamReceiver socket per URL
 * and waits until each stream has delivered data. Receivers parse each datagram's RTP header and
 * feed the payload byte by byte to the channel for its payload type. createSourceFilter inserts
 * filters and counts builtChannels, which createGraph waits for before it completes the graph,
 * trims buffered time and starts RTCP reporting; the receivers set gotData and ReceiverReportTask
 * clears it on every tick.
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
import java.io.File;
import java.io.FileInputStream;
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
 * <p><code>RTPSource</code> receives RTP streams given as URLs or described by an SDP
 * and feeds them into compressed source filters.</p>
 */
public class RTPSource extends NetworkSource {
	
	/**
	 * Tested in createGraph and startRtcp; when set, rtcpHandler stays null and no
	 * ReceiverReportTask is scheduled, so the idle check that ends the stream never runs.
	 */
	public static final int NO_RTCP = 1 << 12; /* do not open RTCP ports and do not send reports */
	
	/* Use the frame rate given in the SDP. */
	public static final int FORCE_SDP_FRAMERATE = 1 << 16;
	
	/* Treat all received packets as carrying the payload type of the first SDP media description. */
	public static final int FORCE_SDP_PAYLOAD = 1 << 22;

	/**
	 * StreamReceiver threads, one per opened URL; closeSource and the openStreams timeout path
	 * shut them down and empty the list.
	 */
	private Vector readers = new Vector();
	private RTCPHandler rtcpHandler;
	/**
	 * RTPChannel objects, either pre-built by parseSdp or added per new payload type by
	 * getOrCreateChannel; their order sets the order of the filters in createGraph.
	 */
	private Vector channels = new Vector();
	/**
	 * Static, so it is shared by all instances. initialize copies it into myBufferTime, so a
	 * change only affects sources initialized afterwards.
	 */
	private static int defaultBufferTime = 500;
	/**
	 * Applied to each socket as openStreams opens it, so it only affects streams opened after the
	 * call.
	 */
	private static int receiveBufferSize = 32768;
	/**
	 * Grows in both the openStreams wait loop and the createGraph wait loop, so createGraph's
	 * budget includes the time already spent waiting in openStreams.
	 */
	private int waitedMillis;
	/**
	 * Passed to RTCPHandler.createRTCPChannels as the RTCP port.
	 */
	private int rtcpPort = 8080;
	private int port;
	/**
	 * Set by parseSdp from media index 0 only; it stays 0 for the URL-list constructor.
	 */
	private int firstPayloadType;
	private boolean skipUserData, mp2Info, omitVol;
	private boolean forceSdpPayload;
	/**
	 * True when the stream host is this machine's address or 127.0.0.1. Unicast sockets are then
	 * left unconnected, so they accept packets from any sender on the local port.
	 */
	private boolean localSource;
	private boolean multicast;
	/**
	 * Becomes true once every URL index has received data. It also selects the wording of the
	 * failure messages in createGraph.
	 */
	private boolean allResolved;
	/**
	 * Set by receiver threads on every datagram and cleared by ReceiverReportTask after each tick,
	 * which lets the task detect an interval without data.
	 */
	private boolean gotData;
	private String host;
	private String primaryUrl;
	private String[] urls;
	/**
	 * localPorts holds the port bound for each unicast stream index. channelPorts holds the remote
	 * port for each stream, which startRtcp pairs with port+1 for RTCP.
	 */
	private int[] localPorts, channelPorts;
	/**
	 * Written by receiver threads and polled by openStreams to decide when all streams are
	 * resolved.
	 */
	private boolean[] channelReceived;
	/**
	 * builtChannels is incremented by createSourceFilter; createGraph waits for it to reach the
	 * expected channel count.
	 */
	private int maxStreams, streamOffset, builtChannels;
	private boolean rtpTimestamps;
	private String sessionName;
	private StreamReceiver unicastReceiver;
	private TimerTask reportTask, flushTask;
		

	/**
	 * <p>Creates a source receiving the streams at the given URLs (no more than two).</p>
	 * 
	 * @param urlList	stream URLs in the form host:port
	 * @param ports		local ports over which the streams are received (or <code>null</code> for automatically chosen ports)
	 * @param flags		operations flags (combined by bitwise OR)
	 * @param pcl		object to receive event notifications
	 * @throws Exception
	 */
	public RTPSource(String[] urlList, int[] ports, int flags, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		mp2Info = (flags & 0x100000) != 0;
		omitVol = (flags & 0x80000) != 0;
		readUserData = (flags & 0x2000) != 0;
		skipUserData =  (flags & 0x200000) != 0;
		 
		// No SDP is involved here, so no channel exists yet; receivers create one per payload type
		// as packets arrive, through getOrCreateChannel.
		initialize(urlList, ports, flags, pcl);
	}

	
	/**
	 * <p>Convenience constructor using SDP info to derive destination IPs &amp; ports.</p>
	 *  
	 * @param url name of an sdp file on the local machine, an http URL of an sdp file or an SDP string
	 * @param flags		operations flags (combined by bitwise OR)
	 * @param pcl		object to receive event notifications
	 * @throws Exception
	 */
	public RTPSource(String url, int flags, PropertyChangeListener pcl) throws Exception {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		String[] urlList;
		// The option bits become fields that parseSdp reads when it sets up codec info for MP4V
		// and H264 video channels.
		mp2Info = (flags & 0x100000) != 0;
		omitVol = (flags & 0x80000) != 0;
		readUserData = (flags & 0x2000) != 0;
		skipUserData =  (flags & 0x200000) != 0;
		// Must be set before parsing, because parseSdp reads and modifies flags and passes them to
		// each RTPChannel it builds.
		this.flags = flags;

		// Any location containing ".sdp", in any case, is loaded over http or from disk; any other
		// string is parsed as SDP text itself.
		if (url.toLowerCase().indexOf(".sdp") != -1) {
			urlList = loadSdp(url);
		} else {
			urlList = parseSdp(url);
		}
		// parseSdp returns an empty array when no audio or video section with a nonzero port
		// remains.
		if (urlList.length == 0) throw new DSJException("No URLs in sdp", DSJException.E_INVALID_ARG);
		// ports is null here; localPorts may already have been filled by parseSdp for a local
		// source, and initialize keeps those values.
		initialize(urlList, null, flags, pcl);
	}
	
	
	private void initialize(String[] urls, int[] ports, int flags, PropertyChangeListener pcl) throws Exception {
	
		// The URL array is stored before the length check, and a list longer than two is rejected.
		if ((this.urls = urls).length > 2) throw new DSJException("RTPSource, no more than 2 streams per session", DSJException.E_UNKNOWN);
		maxStreams = 8;
		streamOffset = 0;
		// primaryUrl later becomes the target of the RTCPHandler created in startRtcp.
		primaryUrl = urls[0];
		path = urls[0];
		this.flags = flags;
		forceSdpPayload = (flags & FORCE_SDP_PAYLOAD) != 0;

		rtpTimestamps = true;
		timeout = TIMEOUT;
		myBufferTime = defaultBufferTime;
		// Existing localPorts, such as those set by parseSdp for a local source, win. Otherwise
		// the caller's ports are used, or two freshly allocated ports, which matches the
		// two-stream limit.
		if (localPorts == null) {
			if (ports != null) localPorts = ports;
			else localPorts = new int[] {allocatePort(), allocatePort()};	
		}
		this.pcl = pcl;
		
		if (agentName.length() > 0) {
			String userAgent = "User-Agent: " + agentName + " (dsj_RTP_SOURCE - " + DSEnvironment.getJarVersion() + ")";
		}
		// Starts at the URL count; openStreams lowers it to the number of resolved streams when
		// some streams time out.
		numChannels = this.urls.length;
		channelReceived = new boolean[numChannels];
		channelPorts = new int[numChannels];
		
		sendEvent(1);

		// Streams are opened on their own thread so the constructor returns at once. Exceptions
		// from openStreams, including its timeout DSJException, are discarded here, so a failure
		// only shows through closeSource having run and createGraph's own wait timing out.
		Runnable r = new Runnable() {
			public void run() {
				try {
					RTPSource.resolveStreams(RTPSource.this);
				} catch (Exception e) {}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * <p>Define the minimum amount of time (milliseconds) to preserve in any DSJ Media Samples buffers.</p>
	 * DSJ default is 500.
	 *
	 * @param millis	minimum amount of time to hold in the media samples buffers, 80 millis is DSJ minimum
	 */
	public static void setMinBufferTime(int millis) {
		// Values below 80 are raised to 80, so 50 becomes 80 while 600 stays 600.
		defaultBufferTime = Math.max(80, millis);
	}
	
	/**
	 * <p>Query the minimum buffer time.</p>
	 * 
	 * @return value currently in use by DSJ
	 */
	public int getMinBufferTime() {
		// A myBufferTime of zero or less falls back to the current static default.
		return myBufferTime <= 0 ? defaultBufferTime : myBufferTime;
	}

	
	/**
	 * <p>SO_RECEIVEBUFFER size of dgram receiving sockets in bytes.</p>
	 * 
	 * @param size
	 */
	public static void setReceiveBufferSize(int size) {
		receiveBufferSize = size;
	}
	
	
	
	/**
	 * <p>Opens a receiving socket per stream and waits until data arrived on all of them or the timeout passed.</p>
	 * 
	 * @return <code>true</code> if at least one stream delivered data
	 */
	private boolean openStreams() throws Exception {
		// The port comes from parseUrlPart, which returns "0" when the URL has no port; such a URL
		// opens no socket and leaves its channelReceived entry false.
		for (int i = 0 ; i < urls.length; i++) {
			
			host = parseUrlPart(urls[i], 1);
			port = Integer.parseInt(parseUrlPart(urls[i], 2));
			if (port > 0) {
				channelPorts[i] = port;
				try {
					/* is the stream sent from this machine to the local port? */
					if (!localSource) localSource = (host.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || host.equalsIgnoreCase("127.0.0.1")) && port == localPorts[i];
				} catch (Exception e) {}
				
				// A multicast socket is bound to the group's port, whereas unicast binds
				// localPorts[i].
				multicast = DSJUtils.isMulticast(host);
				if (multicast) {
					MulticastSocket s = new MulticastSocket(port);
					Enumeration e =  NetworkInterface.getNetworkInterfaces();
					boolean match = false;
					InetAddress iad = null;
					// With no interface chosen, every interface is scanned for one carrying the
					// address getLocalHost resolves to. Without a match, theInterface ends as the
					// last one enumerated and iad as the last address inspected.
					if (theInterface == null) {
						while (e.hasMoreElements() && !match) {
							try {
								try {
									theInterface = (NetworkInterface)e.nextElement();
								} catch (NoSuchElementException ee) {
									continue;
								}
								Enumeration e0 = theInterface.getInetAddresses();
								while (e0.hasMoreElements()) {
									
									try{
										iad = (InetAddress)e0.nextElement();
									} catch (NoSuchElementException ee0) {
										break;
									}
									if (iad == null) break;
									if (iad.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
										match = true;
										break;
									}
								}
							} catch (Exception ex) {
								DSJUtils.logln(4, ex.toString());
							}
						}
					} else if (theInterface.getInetAddresses().hasMoreElements()) iad = theInterface.getInetAddresses().nextElement();
					
					DSJUtils.logln(4, "RTP multicast, using interface: " + theInterface);
					if (iad != null) s.setInterface(iad);
					address = InetAddress.getByName(host);
					s.joinGroup(address);
					s.setReceiveBufferSize(receiveBufferSize);
					StreamReceiver r = new StreamReceiver(s, i);
					readers.add(r);
					r.start();
				} else {
					// Binding to localPorts[i] requires that array to have an entry for each URL
					// index.
					DatagramSocket s = new DatagramSocket(localPorts[i]);
					s.setReceiveBufferSize(receiveBufferSize);
					// Connecting restricts the socket to datagrams from the remote host:port; a
					// local source skips this so it accepts whatever arrives on the local port.
					if (!localSource) s.connect(InetAddress.getByName(host), port);
					DSJUtils.logln(4, "RTP unicast, local socket: " + s.getLocalSocketAddress() + (localSource ? " - inbound connection" :  " remote " + s.getRemoteSocketAddress()));
					unicastReceiver = new StreamReceiver(s, i);
					readers.add(unicastReceiver);
					unicastReceiver.start();
				}
				sendEvent(2);
				
			}
		}

		// Polls every 100 ms. After TIMEOUT passes with some streams resolved, numChannels drops
		// to that count and the method still succeeds. For example, with two URLs of which only
		// stream 0 delivered, numChannels becomes 1. With none resolved, the loop breaks and the
		// code below tears down and throws.
		while (!allResolved) {
			int resolvedStreams = 0;
			for (int i = 0; i < urls.length; i++)
				if (channelReceived[i]) resolvedStreams++;
			allResolved = resolvedStreams == urls.length;
			try {
				waitedMillis += 100;
				if (waitedMillis <= TIMEOUT) { 
					Thread.currentThread(); 
					Thread.sleep(100);
				} else {
					if (resolvedStreams == 0) break;
					numChannels = resolvedStreams;
					fireEvent("not all streams could be resolved", 12);
					return true;
				}
			} catch (Exception e) {}
		}
		
		// Receivers are shut down before closeSource so their sockets close. The message reports
		// TIMEOUT in seconds.
		if (!allResolved) {
			for (int i = 0; i < readers.size(); i++) ((StreamReceiver)readers.get(i)).shutdown();
			readers.removeAllElements();
			closeSource(true);
			throw new DSJException("no data received for " + (TIMEOUT / 1000.0f) + " seconds", DSJException.E_TIMEOUT);
		}
		
		return true;
	}
	
	/**
	 * The sequence stops delivery, then closes every channel while ignoring single failures.
	 * Shutting the receivers closes their sockets, and each loop ends on the "socket closed"
	 * exception. Setting closed makes ReceiverReportTask cancel itself. The graph is disposed only
	 * when this source created it in createSourceFilter.
	 */
	public void closeSource(boolean close) {
		try {
			deliver = false;
			for (int i = 0; i < channels.size(); i++) {
				try {
					((RTPChannel)channels.get(i)).close();
				} catch (Exception e) {}
			}
			for (int i = 0; i < readers.size(); i++) ((StreamReceiver)readers.get(i)).shutdown();
			readers.removeAllElements();
			if (reportTask != null) reportTask.cancel();
			if (rtcpHandler != null) rtcpHandler.close();
			
			closed = true;
			if (ownsGraph) {
				try {
					graph.dispose();			
				} catch (Exception e) {}
				ownsGraph = false;
			}
			
			DSJUtils.logln(2, "RTPSource closed");
		} catch (Exception e){
			DSJUtils.logln(e.toString());
		}
	}
	

	
	/**
	 * Takes the maximum last-sent time over all channels; it is 0 when there are no channels.
	 */
	public int getSourceTime() {
		sourceTime = 0;
		for (int i = 0; i < channels.size(); i++) sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		return sourceTime;
	}
	
	/**
	 * Any pending FlushTask is cancelled first, so at most one task from this method is
	 * outstanding.
	 */
	public void setSourceTime(int millis) {
		if (flushTask != null) {
			flushTask.cancel();
			flushTask = null;
		}
		flushTask = new FlushTask(millis);
		scheduleTask(flushTask, 1000, -1);	
	}

	
	public void setSourceRate(float rate) {
		if (!getBuffered()) return;
	}
	
	
	/**
	 * Delegates without extra filters.
	 */
	public DSGraph createGraph(int GRAPH_FLAGS) throws DSJException{
		return createGraph(GRAPH_FLAGS, null, null);	
	}

	/**
	 * <p>Builds a filter graph with the source filters of the received streams, optionally
	 * adding the given filters.</p>
	 * If a graph already exists, it is completed and returned instead.
	 *
	 * @param graphFlags	graph creation flag
	 * @param audioFilter	optional filter to add (may be <code>null</code>)
	 * @param videoFilter	optional filter to add (may be <code>null</code>)
	 * @return	DSGraph object representing the created/extended media graph
	 */
	public DSGraph createGraph(int graphFlags, DSFilterInfo audioFilter, DSFilterInfo videoFilter) throws DSJException{
		
		// A graph already exists when createSourceFilter had to create one itself or a previous
		// call built it. The wait for filters runs only if none has been built yet, and is bounded
		// by TIMEOUT.
		if (graph != null) {
			int count = 0;
			if (builtChannels == 0) {
				long waitStart = System.currentTimeMillis();
				while (builtChannels < channels.size() && System.currentTimeMillis() - waitStart < TIMEOUT) {
					try {
						Thread.currentThread(); 
						Thread.sleep(100);
					} catch (Exception e) {}
				}
			}

			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] chs = new RTPChannel[filters.length];
			// Gathers the source filters of channels that have one, in channel order.
			for (int j = 0; j < channels.size(); j++) {
				if (((RTPChannel)channels.get(j)).getSourceFilter() != null) {
					filters[count] = ((RTPChannel)channels.get(j)).getSourceFilter();
					chs[count++] = (RTPChannel)channels.get(j);
				}
			}
			if (pcl != null) graph.addPropertyChangeListener(pcl);
			// Setup runs only when the graph is not already running; an active graph is returned
			// as it is.
			if (!graph.getActive()) {
				graph.setupComplete();
				graph.stop();
				sendEvent(4);
			}
			if (rtcpHandler == null) startRtcp();
			// Extra filters cannot be added to an existing graph here, so a request for them is
			// reported as an error and otherwise ignored.
			if (audioFilter != null || videoFilter != null) reportError(-12, 12);
			// The caller now owns the graph, so closeSource will not dispose it.
			ownsGraph = false;
			return graph;
		} else {
			// createSourceFilter polls for graph to become non-null, so once this assignment is
			// made, filters for the arriving streams are inserted into this graph.
			graph = DSGraph.createFilterGraph(graphFlags | 0x200, pcl);
			// Filters named "none" in any case are skipped; a failure to add a filter is reported,
			// and the build goes on.
			if (audioFilter != null && !audioFilter.getName().equalsIgnoreCase("none")) {
				try {graph.addFilterToGraph(audioFilter);} catch(Exception e) {reportError(-12, 12);}
			}
			if (videoFilter != null && !videoFilter.getName().equalsIgnoreCase("none")) {
				try {graph.addFilterToGraph(videoFilter);} catch(Exception e) {reportError(-12, 12);}
			}
			
			// Waits until every expected channel has a filter. The limit is TIMEOUT, doubled once
			// any datagram has arrived, counted on from what openStreams already spent.
			// numChannels of 0 or less keeps the loop waiting until that limit.
			while (numChannels <= 0 || builtChannels < numChannels) {
				try {
					Thread.currentThread(); 
					Thread.sleep(100);
					waitedMillis += 100;
					if (waitedMillis > (gotData? 2*TIMEOUT : TIMEOUT)) {
						DSJUtils.logln(1, "RTPSource" + (allResolved ? "" : ": no data received") + ", only " + builtChannels + " of " + numChannels + " ch. built!");
						break;
					}
				} catch (Exception e) {}
			}
			// With no filter built, the source and graph are torn down and the call fails.
			if (channels.size() == 0 || builtChannels == 0) {
				closeSource(true);
				graph.dispose();
				throw new DSJException("RTPSource could not resolve streams" + (allResolved ? "" : ", no data received"), DSJException.E_UNKNOWN);
			}
			// Sized by builtChannels, so only channels that received a source filter are included.
			filters = new CompressedJavaSource[builtChannels];
			RTPChannel[] chs = new RTPChannel[filters.length];
			int count = 0;
			for (int j = 0; j < channels.size(); j++) {
				if (((RTPChannel)channels.get(j)).getSourceFilter() != null) {
					filters[count] = ((RTPChannel)channels.get(j)).getSourceFilter();
					chs[count++] = (RTPChannel)channels.get(j);
				}
			}
			graph.setupComplete();
			graph.stop();
			if ((flags & NO_RTCP) == 0 && rtcpHandler == null) startRtcp();
			
			// Trims buffered media down to the shared minimum. For example, with filters holding
			// 1300 and 900 ms and a minimum of 500, maxMillis is 900 and each filter is asked to
			// flush 400.
			int maxMillis = Integer.MAX_VALUE;
			for (int i = 0 ; i < filters.length; i++) maxMillis = Math.min(maxMillis, filters[i].getBufferedTime());
			for (int i = 0 ; i < filters.length; i++) 
				if (maxMillis > getMinBufferTime()) {
					filters[i].flushBuffers(maxMillis - getMinBufferTime());
					// the channels may have buffered and started the filters already: restart them after the cut
					filters[i].start();
				}
			
			sendEvent(4);
			ownsGraph = false;
			return graph;
		}		
	}
	
	/**
	 * <p>Sets up and starts RTCP task.</p>
	 *
	 */
	private void startRtcp() {
		// Returns at once with NO_RTCP set, leaving rtcpHandler null.
		if ((flags & NO_RTCP) != 0) return;
		try {
			// Collects channels that have a source filter; the array is sized by numChannels.
			RTPChannel[] chs = new RTPChannel[numChannels];
			int count = 0;
			for (int j = 0; j < channels.size(); j++) {
				if (((RTPChannel)channels.get(j)).getSourceFilter() != null) {
					chs[count++] = (RTPChannel)channels.get(j);
				}
			}
			rtcpHandler = new RTCPHandler(primaryUrl, true);
			// Ports of streams beyond the number of channels are set to -1 before pairing.
			if (channels.size() < channelPorts.length) {
				int diff = channels.size();
				for (int i = diff ; i < channelPorts.length; i++) {
					channelPorts[i] = -1;
				}
			}
			int[] ports = new int[channelPorts.length << 1]; // pairs of RTP and RTCP port, as the handler reads them
			// For example, channelPorts {5004, 5006} becomes {5004, 5005, 5006, 5007}.
			for (int i = 0; i < channelPorts.length; i++) ports[(i << 1) + 1] = (ports[i << 1] = channelPorts[i]) + 1;
			// On success the handler sends SDES and a report task is scheduled at once with period
			// 1000. On failure the handler is dropped, so no reports are sent.
			if (rtcpHandler.createRTCPChannels(rtcpPort, ports, null, chs)) {
				rtcpHandler.sendRTCP(202, false); // SDES
				scheduleTask(reportTask = new ReceiverReportTask(), 0, 1000);
			} else rtcpHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>Retrieves base, host or port from a network url string.</p>
	 * 
	 * @param url		the url to parse
	 * @param component 0 for the base, 1 for the host, 2 for the port
	 * @return	the requested url part or "0" if the port part isn't in the url, "?" if the command otherwise is invalid
	 */
	private static String parseUrlPart(String url, int component) {
		int URLString = 2;
		
		int start = url.indexOf("//") + URLString;
		if (start == URLString - 1) start = 0;
		
		switch (component) {
			case 0:
								return url.substring(0, start);
			case 1:
								try {
									// Without a ':', substring throws, and the host runs up to the
									// next '/' or to the end.
									return url.substring(start, url.indexOf(":", start));
								} catch (Exception e) {
									if (url.indexOf("/", start) != -1) return url.substring(start, url.indexOf("/", start));
									return url.substring(start);
								}
			case 2:
								try {
									if (url.indexOf(":", start) < 0) return "0";
									// Everything after the first ':' is returned, so a trailing
									// path would make Integer.parseInt fail in openStreams.
									return url.substring(url.indexOf(":", start) + 1, url.length());
								} catch (Exception e) {
									return "0";
								}
			default:			return "?";
		}
	}
	
	/**
	 * <p>Gets the subtype 4CC associated with rtp payload type.</p>
	 *
	 * @param payloadType
	 * @return <code>null</code> means dynamic type, i.e. has to be set in sdp
	 */
	private String fccForPayloadType(int payloadType) {
		// Maps the static RTP payload types to four-character codes, some padded with spaces. Any
		// other type, including the dynamic ones, yields null.
		switch (payloadType){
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
			case 32: return "MPV ";
			// Besides returning the code, payload type 33 sets bit 0x80 in flags, which changes
			// the flags passed to channels created afterwards.
			case 33: flags |= 0x80; return "MP2T";
			case 34: return "H263"; 
			case 36: return "H263";
			
			default: 
					return null;
		}
	}
	
	/**
	 * <p>Once the payload type for a packet is known, we can create/use the right channel.</p>
	 * 
	 * @param payloadType		rtp payload type
	 * @return the channel for the payload type, or <code>null</code> if it could not be created
	 */
	private RTPChannel getOrCreateChannel(int payloadType) {
		// A linear search by payload type; the first packet of an unseen type creates a channel
		// named by its 1-based position.
		try {
			RTPChannel c;
			for (int i = 0; i < channels.size(); i++) {
				if ((c = (RTPChannel)channels.get(i)).getPayloadType() == payloadType) return c;
			}
			c = new RTPChannel(this, String.valueOf(channels.size() + 1), payloadType, channels.size(), flags);
			DSMediaType mt;
			// Payload types up to 18 are treated as audio and all others as video. Type 33 also
			// turns rtpTimestamps off.
			if (payloadType <= 18) {
				mt = new DSMediaType(DSMediaType.MT_AUDIO, DSJUtils.subTypeFromFCC(fccForPayloadType(payloadType)), 0);
			} else{
				mt = new DSMediaType(DSMediaType.MT_VIDEO, DSJUtils.subTypeFromFCC(fccForPayloadType(payloadType)), 0);
				if (payloadType == 33) rtpTimestamps = false;
			}
			c.setMediaType(mt);
			// The codec info is just the payload number as text, for example "96".
			c.setSDPCodecInfo(String.valueOf(payloadType));
			channels.addElement(c);
			DSJUtils.logln(5, "RTPSource, created channel: " + c);
			
			return c;
		} catch (DSJException e) {
			// A missing handler is rethrown to the receiver, which then stops itself. Any other
			// failure returns null, and the receiver logs it.
			if (e.getErrorCode() == DSJException.E_NO_HANDLER) {
				DSJUtils.logln(-1, e.toString());
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	final void sendEndOfStream() {
		// Each channel receives -1 for timestamp, length and sequence number. The BYE call sits in
		// its own catch because rtcpHandler is null when RTCP is off.
		for (int i = 0; i < channels.size(); i++) ((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		try {rtcpHandler.sendRTCP(203, false);} catch (Exception e) {} // BYE
		sendEvent(-1);
	}

	public DSMediaType[] getMediaTypes() {
		// Returns one media type per channel, including channels without a source filter.
		DSMediaType[] mTypes = new DSMediaType[channels.size()];
		for (int i = 0; i < mTypes.length; i++) mTypes[i] = ((RTPChannel)channels.get(i)).getMediaType();
		return mTypes;		
	}
	
	public CompressedJavaSource createSourceFilter(int number, DSMediaType mType) {
		// A status other than 5 is reported, but creation still proceeds.
		if (status != 5) reportError(5, -150);
		long start = System.currentTimeMillis();
		// Waits up to 4000 ms for createGraph to create the graph. Without one, it creates its own
		// and marks ownsGraph, and createGraph later completes that graph.
		while(graph == null && System.currentTimeMillis() - start < 4000) {
			try {
				Thread.currentThread(); 
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		if (graph == null) {
			graph = DSGraph.createFilterGraph(512, null);
			ownsGraph = true;
		}
		DSJUtils.logln(3, "creating source filter for: " + mType.toString());
		CompressedJavaSource sf = graph.insertCompressedSourceFilter(2 | flags, mType, this);
		// createGraph compares this count with numChannels to decide when all filters exist.
		builtChannels++;
		return sf;
	}
	
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}

	
	public void notifyChannelFailure(int reason, int streamIndex, int code, String message) {
		// The failure is always forwarded as an event with the source id, stream index, code and
		// message. Reasons below 2 stop there; others tear down the source and dispose the graph.
		fireEvent(new String[] {getID() + "", streamIndex + "", code + "", message}, 152);
		if (reason < 2) return;
		closeSource(true);
		graph.dispose();
	}

	private String[] loadSdp(String loc) throws Exception {
		String sdp = null;
		byte[] buf = null;
		if (loc.indexOf("http") != -1) {
			URL url = new URL(loc);
			HttpURLConnection c = openConnection(url);
			if (c == null) throw new DSJException("URLConnection, failed to open: " + loc, 1);
			try {
				buf = DSJUtils.readAll(c.getInputStream());
			} catch (Exception e) {
				throw new DSJException("URLConnection, cant open stream: " + e.toString(), 1);
			}
		} else {
			if (loc.indexOf("file://") != -1) loc =  loc.substring(loc.indexOf("file://") + 7);
			FileInputStream fis = new FileInputStream(new File(loc)); 
			buf = new byte[fis.available()];
			fis.read(buf, 0, fis.available());
		}
		sdp = new String(buf);
		return parseSdp(sdp);
	}
	
	private String[] parseSdp(String sdp) throws Exception {
		
		int connIndex = sdp.indexOf("c=IN IP4 ") + 9;
		String host = sdp.substring(connIndex, sdp.indexOf("\n", connIndex)).trim();
		String ttl = "255";
		if (host.indexOf("/") != -1) {
			ttl = host.substring(host.indexOf("/")+1);
			host = host.substring(0, host.indexOf("/"));
		}
		localSource = host.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress()) || host.equalsIgnoreCase("127.0.0.1");
		
		String mediaInfo = sdp.substring(sdp.indexOf("m=") + 2);
		// Text after the first "m=" is split at every line that starts with "m=". For example,
		// "m=audio 5004 RTP/AVP 0 ... m=video 5006 RTP/AVP 96" yields the sections "audio 5004
		// ..." and "video 5006 ...".
		String[] media = mediaInfo.split("(?m)^m=");
		channelPorts = new int[media.length << 1];
		String[] mips = new String[media.length];
		int[] ttls = new int[mips.length];
		
		if(host != null && host.split("/").length == 3) {
			mips = new String[Integer.parseInt(host.split("/")[2])];
			ttls = new int[mips.length];
			InetAddress inad = InetAddress.getByName(host.split("/")[0]);
			byte[] ad = inad.getAddress();
			for (int i = 0 ; i < mips.length; i++) {
				ad[3] += 1;
				mips[i] = InetAddress.getByAddress(ad).getHostAddress();
				ttls[i] = Integer.parseInt(host.split("/")[1]);
			}
		}

		try {
			// The session name runs from "s=" to the next carriage return; a description without
			// one leaves it unset.
			sessionName = sdp.substring(sdp.toLowerCase().indexOf("s=") + 2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s=")));
		} catch (Exception e) {}
		String testPayload = null;
		int[] ports = new int[media.length];
		for (int i = 0; i < media.length; i++) {

			// numChannels counts up from its current value for every audio or video section.
			if (media[i].indexOf("audio") >= 0 || media[i].indexOf("video ") >= 0) {
				numChannels++;
				// A section-level c= line overrides the session host and its TTL for that stream.
				if (media[i].indexOf("c=IN IP4 ") != -1) {
					int connIndex2 = media[i].indexOf("c=IN IP4 ") + 9;
					int end = media[i].indexOf("\n", connIndex2);
					mips[i] = media[i].substring(connIndex2, end);
					mips[i] = mips[i].trim();
					if (mips[i].indexOf("/") != -1) {
						ttl = mips[i].substring(mips[i].indexOf("/"));
						try{ttls[i] = Integer.parseInt(ttl.split("/")[1]);
						} catch (Exception e) {}
						mips[i] = mips[i].substring(0, mips[i].indexOf("/"));
					}
				} else {
					if (host != null) {
						mips[i] = host;
						try {ttls[i] = Integer.valueOf(ttl);
						} catch (Exception e) {}
					}
				}		
				// The port is the token after "audio " or "video ", so "video 5006 RTP/AVP 96"
				// gives 5006.
				int portIndex = media[i].indexOf("audio ") >= 0 ? media[i].indexOf("audio ") + 6 : media[i].indexOf("video ") + 6;
				int portEnd =  media[i].indexOf(" ", portIndex);
				ports[i] = Integer.valueOf(media[i].substring(portIndex, portEnd));
				// A port of 0 disables the track; its mips entry becomes null, so the final
				// compaction leaves it out.
				if (ports[i] == 0) {
					DSJUtils.logln(4, "port is 0, removing track");
					numChannels--;
					mips[i] = null;
					try {
					int[] tx = new int[numChannels];						
					System.arraycopy(ttls, 0, tx, 0, i);
					ttls = new int[numChannels];
					System.arraycopy(tx, 0, ttls, 0, i);
					} catch (Exception e) {}
					continue;
				}
				// For a local source, the SDP ports also serve as the local bind ports.
				if (localSource) {
					if (localPorts == null) localPorts = new int[media.length];
					localPorts[i] = ports[i];
				}
				
				if (DSJUtils.isMulticast(host)) channelPorts[i<<1] = ports[i];
				int pt;
				// The payload type is the number after "a=fmtp:" when that line exists, or
				// otherwise the last token of the m= line, for example 96.
				if (media[i].indexOf("a=fmtp:") != -1) {
					int fmtpIndex = media[i].indexOf("a=fmtp:") + 7;
					int fmtpEnd =  media[i].indexOf(" ", fmtpIndex);
					pt = new Integer(media[i].substring(fmtpIndex, fmtpEnd)).intValue();
				} else {
					testPayload = media[i].split("\r\n")[0];
					pt = Integer.parseInt(testPayload.substring(testPayload.lastIndexOf(" ") + 1).trim());
				}
				if (i==0) firstPayloadType = pt;
				RTPChannel c = new RTPChannel(this, String.valueOf(i), pt, channels.size(), flags);
				String media0 = media[i];
								
				String codecString = null;

				
					// For video, the codec is the four characters after the rtpmap number, so
					// "a=rtpmap:96 H264/90000" gives "H264"; without rtpmap the static table is
					// used. Codes containing "X-" keep subtype -1.
					if ( media0.substring(0, 5).equalsIgnoreCase("video") || media0.substring(0, 5).equalsIgnoreCase("OTHER")) {
						int rmIndex = media0.indexOf(" ", media0.indexOf("a=rtpmap"));
						codecString = (media0.indexOf("a=rtpmap") < 0 || rmIndex < 0 ? fccForPayloadType(c.getPayloadType()) : media0.substring(rmIndex + 1, rmIndex + 5));
						
						DSJUtils.logln(6, "video fcc: " + codecString);
						DSMediaType mt;
						int stype = -1;
						int cfcc = 0;
						if (codecString.toUpperCase().indexOf("X-") < 0) {
							if (codecString.equalsIgnoreCase("H263")) {
								stype = DSJUtils.subTypeFromFCC("H263");
								try {
									String h263String = media0.substring(media0.indexOf(codecString) + 4, media0.indexOf(codecString) + 9);
									if (h263String.equalsIgnoreCase("-1998") || h263String.equalsIgnoreCase("-2000")) codecString += h263String;
								} catch (Exception e){DSJUtils.logln(e.toString());}
							} else if (codecString.equalsIgnoreCase("MPV ")) {
								stype = 0x2C;
								cfcc = 2;
							} else if (codecString.equalsIgnoreCase("IMP2")) {
								stype = 0x32504D49;
								cfcc = 3;
							} else stype = DSJUtils.subTypeFromFCC(codecString);
						} 
						mt = new DSMediaType(DSMediaType.MT_VIDEO, stype, cfcc);
					
						try {
							// The clock rate is the number after the rtpmap '/', so "H264/90000"
							// gives 90000. Parse failures are ignored.
							c.setClockRate(Integer.parseInt(media0.substring(media0.indexOf("/", rmIndex) + 1, media0.indexOf("\r", rmIndex))));
						} catch (Exception e) {}

						int in;
						// "a=framesize:96 640-480" gives width 640 and height 480. The cliprect
						// fallback "a=cliprect:0,0,480,640" uses its fourth value as the width and
						// its third as the height.
						if ((in = media0.indexOf("a=framesize")) > 0) {
							String temp = media0.substring(media0.indexOf(" ", in) + 1, media0.indexOf("\r", in));
							mt.configureVideoType(Integer.parseInt(temp.split("-")[0]), Integer.parseInt(temp.split("-")[1]), -1, -1.0f);
						} else if ((in = media0.indexOf("a=cliprect")) > 0) {
							String temp = media0.substring(media0.indexOf(":", in) + 1, media0.indexOf("\r", in));
							mt.configureVideoType(Integer.parseInt(temp.split(",")[3]), Integer.parseInt(temp.split(",")[2]), -1, -1.0f);
						}
						
						// "a=framerate:25" sets 25.0; a malformed value is ignored.
						if ((in = media0.indexOf("a=framerate:")) > 0) {
							try {
								mt.setFrameRate(Float.parseFloat(media0.substring(in + 12, media0.indexOf("\n", in))));
							} catch (Exception e) {}
						} else if ((flags & FORCE_SDP_FRAMERATE) != 0) {
							DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp");
							flags &= ~FORCE_SDP_FRAMERATE;
						}
						// The fmtp line becomes the codec info except for H263 and subtype 149.
						// When setMediaType fails without fmtp, errorCode is set, the source
						// closes and the exception propagates out of the constructor.
						if (media0.indexOf("a=fmtp:") != -1 && stype != 149 && stype != DSJUtils.subTypeFromFCC("H263")) {
							c.setMediaType(mt);
							int inEnd = DSJUtils.getNextLineBreak(media0, media0.indexOf("a=fmtp:"));
							if (inEnd < 0) inEnd = media0.length();
							c.setSDPCodecInfo(media0.substring(media0.indexOf("a=fmtp:"), inEnd).trim());
						} else {
							try {
								c.setMediaType(mt);
							} catch (Exception d) {
								errorCode = -1100;
								closeSource(true);
								throw d;
							}
						} 
						if (codecString.toLowerCase().indexOf("h263-") != -1) c.setSDPCodecInfo(codecString);
						// The option bits become marker strings in the codec info, applied only to
						// MP4V, and to H264 as well for readUserData.
						if (mp2Info && mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) c.setSDPCodecInfo("_%mp2Info=true");
						if (omitVol && mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) c.setSDPCodecInfo("_%ommitVOL=true");
						if (readUserData && (mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || mt.getSubType() == DSJUtils.subTypeFromFCC("H264"))) {
							c.setSDPCodecInfo("_%readUserData=true");
						}
						if (skipUserData && mt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) c.setSDPCodecInfo("_%skipUserData=true");
					} else if (media0.substring(0, 5).equalsIgnoreCase("audio")) {
						// Flag 0x800 drops audio sections: the channel is closed, numChannels is
						// decremented and the URL is left out.
						if ((flags & 0x800) != 0) {
							DSJUtils.logln(4, "removing audio track");
							channels.remove(c);
							c.close();
							numChannels--;
							mips[i] = null;
							continue;
						} else {
							int rmIndex = media0.indexOf(" ", media0.indexOf("a=rtpmap"));
							// Payload types below 18 use the static table. Otherwise the name runs
							// from after the rtpmap number to '/', so "a=rtpmap:97
							// mpeg4-generic/44100/2" gives "mpeg4-generic".
							codecString = (media0.indexOf("a=rtpmap") < 0 || rmIndex < 0 || c.getPayloadType() < 18 ? fccForPayloadType(c.getPayloadType()) : media0.substring(rmIndex + 1, media0.indexOf("/", rmIndex)));
							DSJUtils.logln(6, "audio fcc: " + codecString);
							int stype = -1;
							if (codecString.toUpperCase().indexOf("X-") < 0) {
								if (codecString.trim().equalsIgnoreCase("MPA")) {
									stype = 0x55;
								} else if (codecString.equalsIgnoreCase("mpeg4-generic")){
									// AAC, LATM and AMR get a subtype only when a fmtp line
									// follows the rtpmap; otherwise stype stays -1.
									if (media0.indexOf("a=fmtp:", rmIndex) > 0) {
										int aac = media0.indexOf("AAC", rmIndex);
										if (aac > 0) stype = 0xff; 
									}
								} else if (codecString.equalsIgnoreCase("mp4a-latm")){
									if (media0.indexOf("a=fmtp:", rmIndex) > 0) stype = 0x100; 
								} else if (codecString.equalsIgnoreCase("AMR")){
									if (media0.indexOf("a=fmtp:", rmIndex) > 0) stype = 0x726D6173; // "samr"
								} else stype = DSJUtils.subTypeFromFCC(codecString);
							}
							DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, stype, 0);

							try {
								if (media0.indexOf("a=rtpmap:") != -1) {
									// "44100/2" yields a 44100 Hz rate with 2 channels, and the
									// channel count defaults to 1. A rate of 90000 is treated as
									// unknown, and then the clock rate is not set.
									String rates = media0.substring(media0.indexOf("/", rmIndex) + 1, media0.indexOf("\r", rmIndex));
									if (rates.split("/").length > 0) {
										int sampleRate = Integer.valueOf(rates.split("/")[0]).intValue();
										if (sampleRate == 90000) sampleRate = -1;
										mt.configureAudioType(sampleRate, -1, rates.split("/").length > 1 ? Integer.valueOf(rates.split("/")[1]).intValue() : 1, -1);
										if (sampleRate > 0) c.setClockRate(sampleRate);
									}
								}
							} catch (Exception e) {DSJUtils.logln(1, "sdpRate - " + e.toString());}
							// The number after '-' is divided by 8, so "G726-32" gives a bit depth
							// of 4.
							if (codecString.indexOf("G726") != -1 && codecString.indexOf("-") != -1) {
								try {
									mt.setBitDepth(new Integer(codecString.substring(codecString.indexOf("-") + 1).trim()).intValue()/8);
								} catch (Exception e) {}
							}
							
							if (media0.indexOf("a=fmtp:") != -1 && stype != 149) {
								c.setMediaType(mt);
								int inEnd = DSJUtils.getNextLineBreak(media0, media0.indexOf("a=fmtp:"));
								if (inEnd < 0) inEnd = media0.length();
								c.setSDPCodecInfo(media0.substring(media0.indexOf("a=fmtp:"), inEnd).trim());
							} else c.setMediaType(mt);
							// Without fmtp, the payload number text becomes the codec info.
							if (media0.indexOf("a=fmtp:") < 0) c.setSDPCodecInfo(String.valueOf(c.getPayloadType()));
						}
					}
				
				channels.addElement(c);
				mips[i] += ":" + ports[i];
				DSJUtils.logln(3, "DirectRTP, stream at: " + mips[0] + "\nchannel created: " + c);
			}
		}
		// Dropped tracks are removed and localPorts is shifted to match. For example, mips {a,
		// null, b} returns {a, b}, and localPorts[1] takes the value of localPorts[2].
		Vector kept = new Vector();
		for (int j = 0; j < mips.length; j++) if (mips[j] != null) {
			if (localPorts != null && j < localPorts.length) localPorts[kept.size()] = localPorts[j];
			kept.add(mips[j]);
		}
		return numChannels > 0 ? (String[])kept.toArray(new String[kept.size()]) : new String[0];
	}

	
	/**
	 * <p>Receives the datagrams of one stream and hands the RTP payload to its channel.</p>
	 * 
	 */
	final class StreamReceiver extends ReceiverThread {
		private DatagramSocket socket;
		private DatagramPacket packet;

		private int streamIndex, packetCount;
		private int bytesSinceHeader, headerLength;
		private RTPChannel channel;
		private byte[] lastHeader = new byte[8];
		private boolean running, skipping;
		private int timeoutCount;

		StreamReceiver(DatagramSocket s, int streamIndex) {
			this.streamIndex = streamIndex;
			socket = s;
			// A third of the source timeout lets receive wake periodically to count timeouts and
			// check for shutdown.
			try {socket.setSoTimeout(timeout/3);} catch (SocketException e) {}
			// Datagrams longer than 1560 bytes are truncated to the buffer by
			// DatagramSocket.receive.
			packet = new DatagramPacket(new byte[1560], 1560);
			running = true;
		}
		
		/**
		 * Closing the socket unblocks a pending receive; its exception text contains "socket
		 * closed", which ends the run loop.
		 */
		final void shutdown() {
			running = false;
			socket.close();
		}
		
		public final void run() {

			while (running) {
				try {
					synchronized(this) {
						while (running && sourcePaused && RTPSource.this.graph.getActive()) this.wait();
					}
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException ste) {
						try {sleep(50);} catch (InterruptedException ie) {}
						timeoutCount++;
						if (timeoutCount <= 2) continue;
						fireEvent(new String[] {getID() + "", streamIndex + "", 128 + "", "SocketTimeoutException: no more data received"}, 152);	
						timeoutCount = 0;
						continue;
					}
					channelReceived[streamIndex] = true;
					timeoutCount = 0;
					gotData = true;

					int pLen = packet.getLength();
					byte[] packetData = packet.getData();
					
					// The first 8 bytes, which cover flags, payload type, sequence number and
					// timestamp, are compared with the previous packet's. Since they include the
					// sequence number, only an exact repeat of the previous packet is dropped.
					boolean isDuplicate = true;
					for (int i = 0; i < lastHeader.length; i++) {
						if (packetData[i] != lastHeader[i]) {
							isDuplicate = false;
							break;
						}
					}
					System.arraycopy(packetData, 0, lastHeader, 0, lastHeader.length);
					
					if (isDuplicate) {
						continue;
					}
					
					// Only index 0 can be an RTP header; after header parsing i jumps to the
					// payload, and every later byte goes to the current channel.
					for (int i = 0; i < pLen; i++) { 
						
						if (i == 0 && (packetData[i] & 0x80) != 0) {
							//new RTP packet
							if (pLen < 12) break;
							// The timestamp is big-endian in bytes 4 to 7, and the payload type is
							// the low 7 bits of byte 1.
							int timeStamp = ((packetData[i+4] & 0xFF) << 24) | ((packetData[i+5] & 0xFF) << 16) | ((packetData[i+6] & 0xFF) << 8) | (packetData[i+7] & 0xFF);
							boolean marked = (packetData[i+1] & 0x80) != 0;
							int pt = packetData[i+1] & 0x7F & 0xFF;
							if (isForceSdpPayload(RTPSource.this) && getFirstPayloadType(RTPSource.this) > 0) pt = getFirstPayloadType(RTPSource.this); 
							// Packets of disallowed types are not treated as media; their bytes go
							// to the RTCP handler through the skipping branch.
							if (!isPayloadAllowed(RTPSource.this, pt)) {
								skipping = true;
								if (getRtcpHandler(RTPSource.this) != null) getRtcpHandler(RTPSource.this).prepareNextPacket(streamIndex, pLen - 12);
								continue;
							}
							skipping = false;
							boolean hasExt = (packetData[i] & 0x10) != 0;
							int contributingSources = packetData[i] & 0x0F;
							int extensionLength = 0;
							if (hasExt) {
								if (pLen < 12 + 4) break;
								// The extension length is counted in 32-bit words, so a value of 3
								// means 12 bytes.
								extensionLength = DSJUtils.readInt(packetData, i+14, 2) << 2;
							}
							if (pLen < 12 + (contributingSources << 2) + (hasExt ? 4 + extensionLength : 0)) break;
							int seqNum = ((packetData[2] & 0xFF) << 8) | (packetData[3] & 0xFF);
							try {
								
							channel = getChannelFor(RTPSource.this, pt);
							if (channel !=null) {
								
								// The SSRC is taken from bytes 8 to 11 of the first packet that
								// reaches a channel and is not updated afterwards.
								if (channel.getSSRC() == -1) {

									int ssrc = ((packetData[8] & 0xFF) << 24) | ((packetData[9] & 0xFF) << 16) | ((packetData[10] & 0xFF) << 8) | (packetData[11] & 0xFF);
									
									channel.setSSRC(ssrc);
								}			
								
								// With an extension header, prepareNextPacket is called later with
								// the extension subtracted from the length instead.
								if (!hasExt) channel.prepareNextPacket(timeStamp, pLen - 12, seqNum, marked);
								
							} else DSJUtils.logln(2, "ERROR channel for plt:" + pt + "is null ");
							
							
							} catch (DSJException e) {
								
								// Any DSJException from channel lookup ends this receiver; missing
								// handlers and timeouts also raise an event first.
								if (e.getErrorCode() == DSJException.E_NO_HANDLER) {
									errorCode = -1100;
									fireEvent("ERROR no handler for rtp payload type: " + pt, 12);
								} else if (e.getErrorCode() == DSJException.E_TIMEOUT) fireEvent(e.toString(), 12);
								shutdown();
								return;
							}

							if (!hasExt) {
								// The value is one less than the header size because the loop's
								// i++ adds the last step. With no CSRC and no extension,
								// headerLength is 11, so i lands on 12, the first payload byte.
								headerLength = 12 -1 + (contributingSources << 2);	
							} else {
								DSJUtils.readInt(packetData, i+12, 2);
								headerLength = 12 - 1 + (contributingSources << 2) + 4  + extensionLength;	
								if (channel != null) channel.prepareNextPacket(timeStamp, pLen - (extensionLength + 12 + 4), seqNum, marked);
							}
							i += headerLength;
							bytesSinceHeader = 0;

						} else {
							// Payload bytes are handed over one at a time; bytes of skipped
							// packets go to the RTCP handler when one exists.
							if (!skipping) {
								if (channel != null) {
									bytesSinceHeader++;
									channel.read(packetData[i]);
								} 
							} else if (getRtcpHandler(RTPSource.this) != null) getRtcpHandler(RTPSource.this).read(streamIndex, packetData[i]);
						}
					}
					packetCount++;
				} catch (Exception e) {
					// Only a closed socket ends the loop; any other exception just starts the next
					// receive.
					if (e.toString().toLowerCase().indexOf("socket closed") != -1) running = false;
				}
			}
		}
	}

	
	/**
	 * Scheduled every 1000 by startRtcp. A tick with no data and no pause counts as idle; more
	 * than four idle ticks in a row send end-of-stream and cancel the task. Every tenth tick sends
	 * a receiver report. Clearing gotData at the end makes the next tick show whether any datagram
	 * arrived in between.
	 */
	final class ReceiverReportTask extends TimerTask {
		
		private int ticks;
		private int idleTicks;
		
		public final void run() {
			try{
				ticks++;
				if (closed) {
					cancel();
					return;
				}
				if (!RTPSource.isGotData(RTPSource.this) && !sourcePaused) { 
					DSJUtils.logln(2, "no more data?"); 
					idleTicks++;
					if (idleTicks > 4) {
						DSJUtils.logln(2, "sending eof"); 
						sendEndOfStream();
						cancel();
						return;
					}
				} else idleTicks = 0;
				if (ticks % 10 == 0) {
					try {RTPSource.getRtcpHandler(RTPSource.this).sendRTCP(201, true);}catch (Exception f) {} // receiver report
				}
				RTPSource.setGotData(RTPSource.this, false);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Each filter flushes its buffers, with true passed only for the last one, and falls back to
	 * flush() when nothing was flushed. It then raises the static minimum buffer time to 5000 for
	 * sources initialized later.
	 */
	final class FlushTask extends TimerTask {

		FlushTask(int millis) {
		}
		
		public final void run() {
			try{
				for (int i = 0; i < filters.length; i++) {
					int flushed = filters[i].flushBuffers(i == filters.length - 1);
					if (flushed == 0) filters[i].flush();
				}
				setMinBufferTime(5000);
				
			} catch (Exception e) {e.printStackTrace();}
		}				
	}


	/**
	 * Called from the thread started in initialize.
	 */
	static boolean resolveStreams(RTPSource instance) throws Exception {
		return instance.openStreams();
	}
	
	static boolean[] getChannelReceived(RTPSource instance) {
		return instance.channelReceived;
	}

	/**
	 * Returns the value it stored.
	 */
	static boolean setGotData(RTPSource instance, boolean flag) {
		return instance.gotData = flag;
	}
	
	static boolean isForceSdpPayload(RTPSource instance) {
		return instance.forceSdpPayload;
	}
	
	
	static int getFirstPayloadType(RTPSource instance) {
		return instance.firstPayloadType;
	}

	/**
	 * Payload types 72 to 76 are treated as RTCP packets.
	 */
	static boolean isPayloadAllowed(RTPSource instance, int payloadType) {
		// RTCP packet types 200 to 204 share the second byte with the RTP marker bit and payload
		// type, and 200 & 0x7F is 72. The instance argument is not used.
		if (payloadType >= 72 && payloadType <= 76) return false;
		return true;
	}
	static RTPChannel getChannelFor(RTPSource instance, int payloadType) {
		// Can throw the E_NO_HANDLER DSJException from getOrCreateChannel back into the receiver.
		return instance.getOrCreateChannel(payloadType);
	}
	static RTCPHandler getRtcpHandler(RTPSource instance) {
		return instance.rtcpHandler;
	}
	
	static boolean isGotData(RTPSource instance) {
		return instance.gotData;
	}
}
