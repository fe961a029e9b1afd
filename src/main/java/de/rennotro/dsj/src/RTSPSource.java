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
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
* RTSP / RTP network source. Besides rtsp:// URLs it handles RTSP tunnelled over HTTP, SDP files and SAP announcements.
*
* <p>Additional settings can be appended to the source URL in a query part introduced by "dsj:",
* as a sequence of name=value pairs separated by &amp;. Recognized names are DESCRIBE, SETUP, PLAY (extra request headers),
* VideoSubType, sendAUD, EPB, outOfBandSPS, frameRate, range, axis_no_sp, buffertime and ping.
*/
public class RTSPSource extends NetworkSource {

	/** force TCP connection */
	public static final int		FORCE_TCP = 0x10;
	/** force multicast connection */
	public static final int		FORCE_MULTICAST = 0x400;
	/** don't use RTCP */
	public static final int		NO_RTCP = 0x1000;
	/** enforce framerate sent in SDP description */
	public static final int		FORCE_SDP_FRAMERATE = 0x10000;
	/** parse IP for incoming data from SDP description */
	public static final int		FORCE_SDP_IP = 0x20000;
	/** ignore RTP packet SSRC markers */
	public static final int		IGNORE_PKT_SSRC = 0x400000;
	
	/**
	 * Line terminator used both to build requests and to cut SDP lines; parseSdp switches it to
	 * "\n" while reading a media section without CRLF and switches it back after that section, so
	 * requests keep using CRLF.
	 */
	private String				lineBreak = "\r\n";
	/**
	 * Random hexadecimal cookie that ties the two HTTP connections of a tunnel together; masking
	 * with Long.MAX_VALUE keeps the value non-negative so no minus sign appears, and tunnelHttp
	 * draws a new one on every connection attempt.
	 */
	private String				sessionCookie = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
	/**
	 * Transport header prefix for UDP SETUP requests; setup() replaces it with the multicast form
	 * when FORCE_MULTICAST is set or the SDP announced a multicast address, and the client port
	 * pair is appended right after it.
	 */
	private String 				transportPrefix = "Transport: RTP/AVP;unicast;client_port=";
	/**
	 * Static, so it applies to every source opened afterwards: the time runSession waits for the
	 * first UDP packet before repeating the session with interleaved TCP. A value of 0 or less
	 * makes open() skip the UDP attempt entirely.
	 */
	private static int			tcpRolloverTimeout = 3000;
	/**
	 * Holds UdpReader threads for unicast and MulticastSocket objects for multicast, which is why
	 * stopReceivers first tries a cast to UdpReader and falls back to closing the element as a
	 * socket.
	 */
	private Vector				udpReceivers = new Vector();
	private RTCPHandler			rtcpHandler;
	private InetAddress			interfaceAddress;
	/**
	 * One RTPChannel per accepted SDP media section, in SDP order; index i lines up with
	 * destinations[i], sessionIds[i], trackUrls[i] and the interleaved pair 2i and 2i+1 requested
	 * in SETUP.
	 */
	private Vector				channels = new Vector();
	/**
	 * Static default buffer time in ms, used when no buffertime option is given; applyBufferTime
	 * overwrites it for all later sources when a live stream is found and no explicit value was
	 * ever set.
	 */
	private static int			minBufferTime = 7000;
	private static int			receiveBufferSize = 32768;
	/**
	 * Stays -1 until the OPTIONS answer, the SDP or a redirect answer sets a value; 7 adds a
	 * suffix to the SETUP transport header, 8 makes setup() start RTCP at once and halves the
	 * keep-alive period.
	 */
	private int					serverType = -1;
	/**
	 * Next CSeq number; appendCseq post-increments it, the interleaved retry resets it to 1, a
	 * redirect sets it to 0, and sendAndReceive gives up authorization once it exceeds 6.
	 */
	private int					cseqNumber = 1;
	/**
	 * waitedMillis is shared: the UDP wait in runSession and the filter wait in createGraph both
	 * add to it, so time spent in one counts against the other. transportMode 0 asks for UDP, 1
	 * for interleaved TCP. requestPhase records the request in flight (0 OPTIONS, 1 DESCRIBE, 2
	 * SETUP, 3 PLAY, 4 TEARDOWN, 10 seek PLAY) and steers how sendAndReceive reads and judges
	 * answers.
	 */
	private int					waitedMillis, transportMode = 0, requestPhase;
	/**
	 * maxPacketSize is the largest interleaved frame length isValidRtp accepts; an extra SETUP
	 * header containing "blocksize" raises it to 65535. packetLength is the length field of the
	 * last frame header TcpReader found.
	 */
	private int					blockSize = 4096, packetLength, initialBufferTime = 200, maxPacketSize = 1500;
	/**
	 * sessionTimeout comes from a timeout= value in the first SETUP answer and is -1 when absent;
	 * KeepAliveTask sends an OPTIONS request every sessionTimeout-1 ticks.
	 */
	private int					sessionTimeout = -1, rtcpRoundRobin, localPort, authRetries;
	/**
	 * rtcpPort is learned from the first sender when UDP sockets are left unconnected. The codec
	 * options at -1 mean "not given", so configureChannel passes nothing for them; pingInterval
	 * counts keep-alive ticks between GET_PARAMETER pings.
	 */
	private int					rtcpPort = -1, ttl, sendAud = -1, epbValue = -1, outOfBandSps = -1, bufferTimeParam = -1, pingInterval = 250;
	/**
	 * Static, applies to every source started later; -1 lets allocatePort pick the port when
	 * runSession needs one.
	 */
	private static int			preferredLocalPort = -1;
	/**
	 * serverPorts holds RTP/RTCP port pairs, channel c at indices 2c and 2c+1. mediaPorts holds
	 * the SDP media ports of an SDP source, 0 for a dropped track, and ttls the multicast TTL per
	 * channel.
	 */
	private int []				serverPorts, rtcpPorts, mediaPorts, ttls;
	/**
	 * Decoded base64 payload from a DESCRIBE answer of a wmServer; configureChannel only checks
	 * whether it is present.
	 */
	private byte []				embeddedSdp;
	/**
	 * Single read buffer of sendAndRead, so a tunnelled answer longer than 1500 bytes is returned
	 * only in part by one call.
	 */
	private byte[]				readBuffer = new byte[1500];	//ethernet frame size
	/**
	 * destinations holds the address each channel receives from, rtcpSources the RTCP sources
	 * named by the SDP, sessionIds the Session value granted per SETUP, and trackUrls the resolved
	 * a=control URL per media section.
	 */
	private String []			destinations, rtcpSources, sessionIds, trackUrls;
	/**
	 * serverHost comes from Content-Base, a session-level c= line or a SETUP answer; it seeds
	 * every entry of destinations and, in a tunnel, the start of playUrl.
	 */
	private String				url, request, response, serverHost;
	/**
	 * Replaced in open() by a header naming agentName when that is set; every request carries one
	 * of the two.
	 */
	private String				userAgentHeader = new StringBuffer("User-Agent: dsj_RTSPSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
	/**
	 * aggregateControl is the session-level a=control URL, preferred by play, teardown and
	 * playFrom over the plain URL; digestUri is the URL path used as uri in Digest authorization.
	 */
	private String				authScheme, realm, nonce, digestUri, ttlText, playUrl, redirectUrl = "", aggregateControl, describeHeader, setupHeader, playHeader,
								videoSubType, frameRateText, rangeText;
	/**
	 * slowStart is set by the readers on every received byte or datagram and cleared by each
	 * KeepAliveTask tick, so a tick that finds it false saw no data. tcpTransport true means
	 * runSession first tries UDP. skipNext tells TcpReader that the current frame is RTCP, and
	 * seekable turns false for live sources.
	 */
	private boolean 			described, setupDone, started, rtpReceived, wmServer, multicastReceiving, realServer, redirected, retryingSetup, skipNext,
								frameTimeKnown, inlineSpsSeen, wmFile, sdpSource, sapSource, running = true, slowStart, eos, seeked, digestAuth, authAttempted,
								basicAuth, seekable = true, tcpTransport = true, interleaved, tunnelled, axisCamera, axisNoSetParameter, nonceChanged, multicastSdp,
								sdpMulticast, proxied, serviceFound, connectUdp = true, peerConnected, blockSizeSet, ignoreSsrc, skipPackets, pingEnabled;
	/**
	 * Static: once any source gets a buffertime option or setMinBufferTime is called,
	 * applyBufferTime no longer changes minBufferTime for this or any later source.
	 */
	private static boolean		minBufferSet;
	/**
	 * Connection carrying the tunnel's POST; socket and in stay on the GET connection that
	 * delivers answers and media.
	 */
	private Socket				tunnelSocket;
	/**
	 * The reader started last; in multicast mode it is the reader of the last joined group, the
	 * others are reached through the sockets in udpReceivers.
	 */
	private ReceiverThread		receiver;
	/**
	 * Incremented by createSourceFilter for each filter it creates; createGraph waits until it
	 * reaches numChannels.
	 */
	private int					channelsBuilt;
	/**
	 * Output of the tunnel's POST connection; every request after the opening GET and POST, and
	 * RTCP in a tunnel, is written here base64-encoded, while answers arrive on the GET
	 * connection.
	 */
	private OutputStream		tunnelOutput;
	
	
	/**
	 * Creates an RTSPSource object.
	 *
	 * @param url the RTSP URL. The syntax follows standard URL syntax, may contain special attributes embedded in a dsj query string, see class description.
	 * @param l the PropertyChangeListener to fire events to
	 * @throws Exception on timeout and network errors
	 */
	public RTSPSource(String url, PropertyChangeListener l) throws Exception {
		// closeSource(true) runs before the exception is passed on, which stops receivers, sends
		// TEARDOWN where a session was set up, releases the local port and disposes a graph this
		// object created.
		try {
			open(url, 0, l);
		} catch(Exception e) {
			closeSource(true);
			throw e;
		}
	}

	/**
	 * Creates an RTSPSource object.
	 *
	 * @param url the RTSP URL. The syntax follows standard URL syntax, may contain special attributes embedded in a dsj query string, see class description.
	 * @param flags Network flags to use
	 * @param l the PropertyChangeListener to fire events to
	 * @throws Exception on timeout and network errors
	 */
	public RTSPSource(String url, int flags, PropertyChangeListener l) throws Exception {
		try {
			open(url, flags, l);
		} catch(Exception e) {
			closeSource(true);
			throw e;
		}
	}

	/**
	 * Creates an RTSPSource object.
	 *
	 * @param url the RTSP URL. The syntax follows standard URL syntax, may contain special attributes embedded in a dsj query string, see class description.
	 * @param username user name for authentication, may be null
	 * @param password password for authentication, may be null
	 * @param flags Network flags to use
	 * @param l the PropertyChangeListener to fire events to
	 * @throws Exception on timeout and network errors
	 */
	public RTSPSource(String url, String username, String password, int flags, PropertyChangeListener l) throws Exception {
		// Set before open() so that credentials found in the URL, which open() parses, take their
		// place.
		this.username = username;
		this.password = password;
		
		try {
			open(url, flags, l);
		} catch(Exception e) {
			closeSource(true);
			throw e;
		}
	}

	private void open(String url, int flags, PropertyChangeListener pl) throws Exception{
		// createSourceFilter reports an error through reportError when status is no longer 5 by
		// the time a channel asks for its filter, unless the session is tunnelled.
		this.status = 5;
		errorCode = 0;
		
		//parse dsj specific branches up front
		if(url.indexOf("&dsj:") != -1 || url.indexOf("?dsj:") != -1) {
			try {
				String dsjQuery = url.substring(url.indexOf("dsj:") + 4);
				
				String [] properties = dsjQuery.split("&");
				
				for(int i = 0; i < properties.length; i++) {
					String [] nameValue = properties[i].split("=");
					if(nameValue[0].equalsIgnoreCase("DESCRIBE")) {
						// Kept with a leading line break so describe() can append it right after
						// the CSeq line; SETUP and PLAY headers are stored the same way.
						describeHeader = new StringBuffer().append(lineBreak).append(nameValue[1]).toString();
						
					} else if(nameValue[0].equalsIgnoreCase("SETUP")) {
						setupHeader = new StringBuffer().append(lineBreak).append(nameValue[1]).toString();
						// A block size asked for in SETUP also lets TcpReader skip the isValidRtp
						// check at frame boundaries and makes runSession raise the control
						// socket's receive buffer to 65536 bytes before the interleaved setup.
						blockSizeSet = setupHeader.toLowerCase().indexOf("blocksize") != -1;
						
						if(blockSizeSet) {
							maxPacketSize = 65535;
						}
					} else if(nameValue[0].equalsIgnoreCase("PLAY")) {
						playHeader = new StringBuffer().append(lineBreak).append(nameValue[1]).toString();
						
					} else if(nameValue[0].equalsIgnoreCase("VideoSubType")) {
						videoSubType = nameValue[1].trim();
						
					} else if(nameValue[0].equalsIgnoreCase("sendAUD")) {
						sendAud = Boolean.valueOf(nameValue[1].trim()).booleanValue() ? 1 : 0;
						
					} else if(nameValue[0].equalsIgnoreCase("EPB")) {
						epbValue = Integer.valueOf(nameValue[1].trim());
						
					} else if(nameValue[0].equalsIgnoreCase("outOfBandSPS")) {
						outOfBandSps = Boolean.valueOf(nameValue[1].trim()).booleanValue() ? 1 : 0;
						
					} else if(nameValue[0].equalsIgnoreCase("frameRate")) {
						flags |= FORCE_SDP_FRAMERATE;
						frameRateText = nameValue[1].trim();
						
					} else if(nameValue[0].equalsIgnoreCase("range")) {
						rangeText = nameValue[1];
						
						// A single start time becomes an open range, e.g. "10" becomes "10-",
						// which play() sends as "Range: npt=10-".
						if(rangeText.indexOf("-") < 0) {
							rangeText = new StringBuffer(rangeText).append("-").toString();
						}
					} else if(nameValue[0].equalsIgnoreCase("axis_no_sp")) {
						try {
							axisNoSetParameter = Boolean.valueOf(nameValue[1].toLowerCase().trim());
							
							if(axisNoSetParameter) DSJUtils.logln(2, "Axis: not sending SET_PARAMETER keyframe requests");
						} catch(Exception xptn) {}
					} else if(nameValue[0].equalsIgnoreCase("buffertime")) {
						bufferTimeParam = Integer.parseInt(nameValue[1].trim());
						// Also sets the static flag, so applyBufferTime leaves minBufferTime alone
						// for this and all later sources.
						minBufferSet = true;
						
					} else if(nameValue[0].equalsIgnoreCase("ping")) {
						int pingParam = Integer.parseInt(nameValue[1].trim());
								
						// Zero or a negative value leaves pinging off; a positive value is the
						// number of KeepAliveTask ticks between GET_PARAMETER requests.
						pingEnabled = pingParam > 0;

						if(pingEnabled) {
							pingInterval = pingParam;
						
							DSJUtils.logln(5, "Setting up GET_PARAMETER ping at " + pingInterval + " sec interval");
						}
					}
				}
				
				// The whole option text is handed on, and the flags it returns replace those built
				// so far, including FORCE_SDP_FRAMERATE from a frameRate option.
				flags = applyDsjOptions(flags, dsjQuery);
				
			} catch(Exception e) {
				DSJUtils.logln("failed to parse dsj query string: " + e.toString());
			}
						
			// Cuts one character before "dsj:", dropping the '?' or '&' that introduced the
			// options together with everything after it.
			url = url.substring(0, url.indexOf("dsj:") - 1);
		}
				
		try {
			// Form "...?username=u&password=p": the user name ends at "&password", the password
			// runs to the end of the URL, and the query is removed.
			if(url.indexOf("?username=") != -1) {
				username = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
				password = url.substring(url.indexOf("password=") + 9);
				url = url.substring(0, url.indexOf("?username="));
			} 
			
			if(url.indexOf("@") != -1) {
				username = url.substring(url.indexOf("://") + 3, url.indexOf(":", url.indexOf("://") + 3));
				password = url.substring(url.indexOf(":", url.indexOf("://") + 3) + 1, url.indexOf("@"));
				url = parseUrlPart(url, 0) + url.substring(url.indexOf("@") + 1);
			}
		} catch(Exception e) {
			e.printStackTrace();
			DSJUtils.logln("error reading credentials");
		}
		
		this.url = url;
		
		this.path = url;
		this.pcl = pl;
		this.flags = flags;
		
		
		// True makes runSession ask for UDP transport first and fall back to interleaved TCP;
		// FORCE_TCP or a non-positive rollover timeout goes straight to the interleaved setup.
		tcpTransport = (flags & FORCE_TCP) == 0 && tcpRolloverTimeout > 0;
		// Bit 0x80 marks the source live from the start; parseRange can still mark it live later
		// from an open-ended SDP range.
		liveSource = (flags & 0x80) != 0;
		readUserData = (flags & 0x2000) != 0;
		
		// With bit 0x8000 the UDP sockets are not connected to the server; each UdpReader connects
		// to whoever sends first and records that sender's port plus one as rtcpPort.
		connectUdp = (flags & 0x8000) == 0;
		ignoreSsrc = (flags & IGNORE_PKT_SSRC) != 0;
		
		timeout = TIMEOUT;
		
		if(liveSource) {
			applyDefaultTimeout();
			applyBufferTime(initialBufferTime);
			seekable = false;
		}

		// A buffertime option wins; otherwise the static minBufferTime, which applyBufferTime may
		// just have replaced for a live source.
		myBufferTime = bufferTimeParam < 0 ? minBufferTime : bufferTimeParam;
		
		try {
			// The URL text alone decides this: play() then sends a SET_PARAMETER request after
			// PLAY, and under FORCE_MULTICAST KeepAliveTask sends OPTIONS every 10 ticks.
			axisCamera = (this.url.toLowerCase().indexOf("axis") != -1 || this.url.toLowerCase().indexOf("media.amp") != -1);
		} catch(Exception e) {}
		
		DSJUtils.logln(4, "opening: " + this.url);
		
		if(agentName.length() > 0) {
			userAgentHeader = new StringBuffer("User-Agent: ").append(agentName).append(" (dsj_RTSPSource ").append(DSEnvironment.getJarVersion()).append(")").toString();
		}

		digestUri = parseUrlPart(this.url, 4);

		//RTSP tunnelled over HTTP
		if(parseUrlPart(url, 0).toLowerCase().indexOf("http") != -1) {
			tcpTransport = false;
						
			if(!tunnelHttp(new URL(url))) {
				throw new DSJException(new StringBuffer("error setting up RTSP session: ").append(errorCode).toString(), DSJException.E_UNKNOWN);
			}
			
			return;
		}

		// Plain substring tests classify the URL: wmFile by a media file extension, sdpSource for
		// a .sdp address that is not rtsp:, sapSource for "sap" in a URL that is neither rtsp: nor
		// .sdp.
		wmFile = this.url.toLowerCase().indexOf(".wmv") > 0 || this.url.toLowerCase().indexOf(".asf") > 0 || this.url.toLowerCase().indexOf(".wma") > 0;
		sdpSource = this.url.toLowerCase().indexOf(".sdp") > 0 && this.url.toLowerCase().indexOf("rtsp:") < 0;
		sapSource = this.url.toLowerCase().indexOf("sap") >= 0 && this.url.toLowerCase().indexOf("rtsp:") < 0 && this.url.toLowerCase().indexOf(".sdp") < 0;

		// A listener thread collects SAP announcements while this thread polls every 500 ms; once
		// the waited total exceeds timeout the listener is stopped and a timeout exception thrown.
		// The announced SDP is then handled like an SDP file.
		if (sapSource) {
			SapListener sap = new SapListener(this.url);
			try {
				SapListener.SapReceiver sapListener = sap.new SapReceiver();
				Thread sapThread = new Thread(sapListener);
				sapThread.start();
			} catch (Exception e) {}
			
			int sapWaited = 0;
			
			while(sap.getSessionInfo() == null) {
				if((sapWaited += 500) > timeout) {
					sap.stop();
					
					throw new DSJException("sap, no announcement received", DSJException.E_TIMEOUT);
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}
			}

			sendEvent(1);	
			
			try {
				startFromSdp(sap.getSessionInfo());
			} catch(Exception e) {
				sap.stop();
				
				throw e;
			}
			
			sap.stop();
			
			return;
		}
		
		boolean haveToBrowse = this.url.toLowerCase().indexOf("224.0.0.251") != -1;		
		
		if (haveToBrowse) {
			MdnsBrowser b = new MdnsBrowser(new ServiceListener() {
				public final void onServiceFound(String addr, int port) {

					try {
						open("http://" + addr + ":" + port + RTSPSource.this.url.substring(RTSPSource.this.url.indexOf("/", RTSPSource.this.url.indexOf("://") + 3)), RTSPSource.this.flags, RTSPSource.this.pcl);
						
						serviceFound = true;
					} catch(Exception e) {}
				}
			});
			
			b.sendQuery();
			
			// Allows timeout/1000 rounds of 100 ms, e.g. a 10000 ms timeout gives ten rounds,
			// about one second; waitedMillis keeps the round count.
			while(!serviceFound && (waitedMillis++ < timeout / 1000)) {
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ex) {
				}
			}

			b.stop();
			
			if(serviceFound) {
				return;
			} else {
				throw new DSJException("no service found", DSJException.E_TIMEOUT);
			}
		}
		
		// Plain RTSP: the control socket is opened here only when the UDP attempt comes first;
		// otherwise runSession opens it before the interleaved setup.
		if(!sdpSource) {
			localPort = preferredLocalPort;	//local port, if manually set
			
			sendEvent(1);	
			
			if(tcpTransport) {
				socket = openSocket(parseUrlPart(this.url, 1), Integer.valueOf(parseUrlPart(this.url, 2)).intValue());
				
				try {
					// A third of the timeout lets blocking reads on the control connection end
					// with SocketTimeoutException, which sendAndReceive and TcpReader handle.
					socket.setSoTimeout(timeout / 3);
				} catch (SocketException ex) {}
				
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}

			// false with retryingSetup set means describe() met a redirect: the connections close
			// without releasing the graph and open() runs again on redirectUrl. retryingSetup is
			// cleared only after closeSource, so closeSource leaves running true.
			if(!runSession()) {
				if(retryingSetup) {
					closeSource(false);
					retryingSetup = false;
					
					try {
						Thread.currentThread().sleep(200);
					} catch(InterruptedException e) {}
					
					waitedMillis = 0;
					
					open(redirectUrl, this.flags, pcl);
				} else {
					throw new DSJException(new StringBuffer("error setting up RTSP session: ").append(errorCode).toString(), DSJException.E_UNKNOWN);
				}
			}
		} else {
			String sdpUrl = url;
			InputStream sdpIn;
			byte [] sdpBuffer = null;
			HttpURLConnection conn;
			
			if(sdpUrl.indexOf("http") != -1) {
				if((conn = openConnection(new URL(sdpUrl))) == null) {
					throw new DSJException(new StringBuffer("URLConnection, failed to open: ").append(sdpUrl).toString(), 1);
				}

				try {
					sdpIn = conn.getInputStream();
					
					sdpBuffer = DSJUtils.readAll(sdpIn);
				
				} 
				catch(Exception e) {
					throw new DSJException(new StringBuffer("URLConnection, cant open stream: ").append(e.toString()).toString(), 1);
				}
			} else {
				if(sdpUrl.indexOf("file://") != -1) {
					sdpUrl = sdpUrl.substring(sdpUrl.indexOf("file://") + 7);
				}
				
				sdpIn = new FileInputStream(new File(sdpUrl));
				
				sdpBuffer = new byte[sdpIn.available()];
				
				sdpIn.read(sdpBuffer, 0, sdpIn.available());
			}

			startFromSdp(new String(sdpBuffer));
		}
	}

	/** 
	 * Sets local port to use.
	 */ 
	public static void setLocalPort(int port) {
		// Applies to sources that start a session after the call; runSession copies it into
		// localPort, and -1 lets allocatePort choose.
		preferredLocalPort = port;
	}

	/**
	 * Allows querying of local port in use.
	 */ 
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Sets minimum buffer time to use in ms (default 7000). <strong>Note that settings are static (valid for all sources in app
	 * or constructed afterwards, not per DSGraph instance).</strong> 
	 * */
	public static void setMinBufferTime(int ms) {
		minBufferTime = ms;
		minBufferSet = true;
	}

	/**
	 * Applies the given buffer time unless one was set explicitly.
	 *
	 */
	private void applyBufferTime(int mediaBuffer) {
		if(!minBufferSet) {
			// Changes the static value, so a live stream found by one source also lowers the
			// default for later sources until setMinBufferTime or a buffertime option sets
			// minBufferSet.
			minBufferTime = mediaBuffer;
			myBufferTime = minBufferTime;
		}
	}

	/**
	 * Allows querying of currently used buffer time.
	 *
	 */
	public int getMinBufferTime() {
		// A myBufferTime of zero or less falls back to the static minimum.
		return myBufferTime <= 0 ? minBufferTime : myBufferTime;
	}
	
	/**
	 * Allows overriding system's default socket receive buffer (in bytes).
	 *
	 * Raising the buffer may help prevent datagram overruns (e.g. in multicast scenarios).
	 *
	 * @param receiveBuffer the buffer size in bytes
	 */
	public static void setReceiveBufferSize(int receiveBuffer) {
		// Static, used for sockets opened afterwards; multicast sockets get it as is, and each
		// UdpReader raises its socket to at least its own floor.
		receiveBufferSize = receiveBuffer;
	}

	/**
	 * Runs the RTSP exchange and starts reception. With tcpTransport it first sets up UDP (or
	 * joins multicast groups) and waits up to tcpRolloverTimeout for RTP; without data it tears
	 * the session down and repeats OPTIONS, DESCRIBE and SETUP in interleaved mode on a new
	 * connection before TcpReader and PLAY start. Returns false when DESCRIBE yields no channel or
	 * redirects, or when the interleaved SETUP fails; on an exception the control socket is closed
	 * first.
	 */
	private boolean runSession() throws Exception{
		try {
			if(tcpTransport) {
				if(!sdpSource) {
					sendEvent(2);
					
					String opt = "";
					
					// A DSJException with empty message and error code 0 is the signal
					// sendAndReceive throws after a 401 to ask for a resend with authorization;
					// OPTIONS is therefore tried a second time before the credentials count as
					// invalid.
					try {
						opt = options();
					} catch(DSJException ex) {
						if(!(ex.getMessage().length() == 0 && ex.getErrorCode() == 0)) {
							throw ex;
						} else {
							try {
								//retry before acknowledging authorization failure
								opt = options();
							} catch(DSJException exc) {
								if(ex.getMessage().length() == 0 && ex.getErrorCode() == 0) {
									throw new IOException("invalid username / password");
								}
							}
						}
					}
					
					// Substrings of the OPTIONS answer select serverType; wmServer gets its own
					// SETUP branch and channel mapping, and realServer makes DESCRIBE answers be
					// read up to their Content-Length.
					if(opt.indexOf("WMServer") > 0) {
						wmServer = true;
						serverType = 5;
					} else if(opt.indexOf("555") > 0) {
						serverType = 2;
					} else if(opt.indexOf("VStream") > 0) {
						serverType = 4;
					} else if(opt.indexOf("RealServer") > 0) {
						realServer = true;
						serverType = 6;
					}

					opt.indexOf("PAUSE");
					
					serverHost = null;
										
					// describe() returns -1 on a redirect, which makes this method return false
					// and open() retry with redirectUrl.
					int res = describe();

					if(!described || res < 0) return false;
					
					// The port is allocated once; SETUP asks for localPort+2c and localPort+2c+1
					// for channel c.
					if(localPort < 0) localPort = allocatePort();

					setup();
				} else {
					sendEvent(2);
				}
							
				if(setupDone) { 
					// For a wmServer with a media file the session is torn down again, since
					// createGraph then has a graph filter read the URL itself instead of these
					// channels.
					if(wmServer && wmFile) {
						try {
							teardown(true);
							
							socket.close();

							for(int i = 0; i < channels.size(); i++) {
								try {
									((RTPChannel)channels.get(i)).close();
								} catch(Exception e) {}
							}
						} catch(Exception e) {}
						
						return true;
					}
					
					// When SETUP asked for interleaved transport, PLAY is sent and TcpReader reads
					// the control socket; no UDP sockets are opened.
					if(transportMode == 1) {
						play();
						
						new Thread(new TcpReader()).start();
						
						started = true;
						
						return true;
					}
					
					// The SDP or a SETUP destination may have replaced serverHost with a multicast
					// address; that decides between joining groups and plain datagram sockets.
					multicastReceiving = DSJUtils.isMulticast(serverHost);	//server host can be switched to multicast by sdp
					
					if(multicastReceiving) {
						// serverPorts holds pairs, so i steps by 2 and i/2 is the channel index;
						// SDP tracks with media port 0 get no socket.
						for(int i = 0; i < serverPorts.length; i += 2) {
							if(sdpSource && mediaPorts[i / 2] == 0) continue;
							
							MulticastSocket masocket = new MulticastSocket(serverPorts[i]);

							masocket.setReceiveBufferSize(receiveBufferSize);
							
							Enumeration e = NetworkInterface.getNetworkInterfaces();
							
							// Without a preset interface, the first interface owning an address
							// equal to the local host address is chosen; a preset interface just
							// supplies its first address.
							if(theInterface == null) {
								boolean interfaceSet = false;
								
								while(e.hasMoreElements() && !interfaceSet) {
									theInterface = (NetworkInterface)e.nextElement();
									
									try {
										Enumeration inets = theInterface.getInetAddresses();
										
										while(inets.hasMoreElements()) {
											interfaceAddress = (InetAddress)inets.nextElement();
											
											if(interfaceAddress != null && interfaceAddress.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress())) {
												interfaceSet = true;
													
												DSJUtils.log(4, "RTSP multicast, using interface: " + theInterface);
												
												break;
											}
										}
									} catch(Exception ex) {}
								}
							} else {
								Enumeration inets = theInterface.getInetAddresses();
								
								if (inets.hasMoreElements()) {
									interfaceAddress = (InetAddress)inets.nextElement();
								}
							}
							
							if(interfaceAddress != null) {
								masocket.setInterface(interfaceAddress);
							}

							try {
								if(ttls[i / 2] > 0) masocket.setTimeToLive(ttls[i / 2]);
								
							} catch (Exception ex) {
								DSJUtils.logln(ex.toString());
							}
							
							// Joins the group stored for this channel in destinations, filled by
							// setup() or from the SDP.
							address = InetAddress.getByName(destinations[i / 2]);
							
							masocket.joinGroup(address);
		
							DSJUtils.logln(4, "multicast, connected to: " + address + ", port: " + serverPorts[i] + ", ttl: " + masocket.getTimeToLive());
							
							receiver = new UdpReader(masocket, i / 2);

							// The socket, not the reader, is kept in udpReceivers; stopReceivers
							// closes it, which ends the reader's receive with "socket closed".
							udpReceivers.add(masocket);
							
							receiver.start();
						}
					} else {						
						for(int i = 0; i < serverPorts.length; i += 2) {
							if(sdpSource && mediaPorts[i / 2] == 0) continue;
							
							DatagramSocket dgsocket;
							
							if(!sdpSource) {
								// Binds localPort+i, which is the client port SETUP announced for
								// channel i/2; connecting to the server's RTP port makes the
								// socket drop datagrams from other senders, unless bit 0x8000
								// turned connecting off.
								dgsocket = new DatagramSocket(localPort + i);
								
								if (connectUdp) dgsocket.connect(InetAddress.getByName(destinations[i / 2]), serverPorts[i]);
							} else {
								// An SDP source binds the announced media port on the destination
								// address instead.
								dgsocket = new DatagramSocket(mediaPorts[i / 2], InetAddress.getByName(destinations[i / 2]));
							}
							
							dgsocket.setReceiveBufferSize(receiveBufferSize);

							receiver = new UdpReader(dgsocket, i / 2);

							udpReceivers.add(receiver);
							
							receiver.start();
						}
					}
					
					if(!sdpSource) play();
					
					// Waits in 100 ms steps until a UdpReader sets rtpReceived or waitedMillis
					// exceeds tcpRolloverTimeout, e.g. the default 3000 allows about 30 steps.
					while(!rtpReceived) {
						try {
							waitedMillis += 100;
							
							if(waitedMillis > tcpRolloverTimeout) {
								break;
							}
							
							Thread.currentThread().sleep(100);
						} catch(Exception e) {}
					}
				}
			}
			
			// No UDP data: an SDP source has no other transport and fails. An RTSP session is torn
			// down, its UDP receivers and channels closed, and after a 1500 ms pause a new control
			// connection repeats the setup with transportMode 1.
			if(!rtpReceived) {
				if(sdpSource) {
					closeSource(true);
					
					waitedMillis = timeout;
					
					throw new DSJException("sdp, no rtp data received, giving up", DSJException.E_TIMEOUT);
				}

				if(setupDone) {
					DSJUtils.logln(1, "no udp data received for " + (tcpRolloverTimeout / 1000f) + " seconds, switching to tcp");
					
					sendEvent(3);
				}

				// A wmServer keeps its session; only the UDP receivers stop and TcpReader reads
				// the existing control socket, without another PLAY.
				if(!wmServer) {
					if(tcpTransport) {
						try {
							teardown(true);
						} catch (Exception e) {
							DSJUtils.logln(5, "teardown error : " + e.toString());
						}

						try {
							stopReceivers();
							socket.close();
						} catch(Exception e) {
							DSJUtils.logln(5, "error closing udp connection: " + e.toString());
						}
						
						try {
							for(int i = 0; i < channels.size(); i++) {
								try {
									((RTPChannel)channels.get(i)).close();
								} catch(Exception e) {}
							}
							
							channels.removeAllElements();
						} catch(Exception e) {}
					}

					// Cleared so that describe() and setup() run again instead of returning early
					// on the earlier state.
					described = false;
					setupDone = false;

					if(tcpTransport) {
						try {
							Thread.currentThread().sleep(1500);
						} catch(InterruptedException e) {}
					}
					
					socket = openSocket(parseUrlPart(url, 1), Integer.valueOf(parseUrlPart(url, 2)).intValue());
					in = socket.getInputStream();
					out = socket.getOutputStream();
					
					try {
						socket.setSoTimeout(timeout / 3);
					} catch (SocketException ex) {}
					
					
					// With a block size requested, interleaved frames may reach 65535 bytes, so
					// the socket receive buffer is raised to at least 65536 bytes.
					if(blockSizeSet) {
						try {
							if(socket.getReceiveBufferSize() < 65536) {
								socket.setReceiveBufferSize(65536);
							}
						} catch (SocketException ex1) {}
					}
					
					if(!tcpTransport) {
						sendEvent(2);
					}
										
					// A new connection, so CSeq restarts at 1 and SETUP now asks for interleaved
					// channels.
					cseqNumber = 1;
					transportMode = 1;
					
					try {
						options();
					} catch(DSJException e) {
						if(!(e.getMessage().length() == 0 && e.getErrorCode() == 0)) {
							throw e;
						} else {
							try {
								options();	//retry before acknowledging authorization failure
							} catch(DSJException ex) {
								if(e.getMessage().length() == 0 && e.getErrorCode() == 0) {
									throw new IOException("invalid username / password");
								}
							}
						}
					}
							
					int res = describe();
					
					if(!described || res < 0) return false;
						
					setup();
					
					if(!setupDone) {
						return false;
					}
				} else {
					stopReceivers();
				}
				
				// TcpReader starts before PLAY; in interleaved mode play() does not read the PLAY
				// answer, which this reader then takes together with the media.
				receiver = new TcpReader();
				receiver.start();

				if(!wmServer) {
					play();
				}
			}
		} catch(Exception e) {
			try {
				socket.close();
			} catch(Exception ex) {}

			throw e;
		}
			
		started = true;
			
		return true;
	}
	
	/**
	 * RTSP over HTTP: the GET connection (socket, in) carries the server's answers and media, a
	 * second connection carries a POST whose body holds the base64-encoded requests, and both
	 * carry the same x-sessioncookie. The loop repeats after new credentials for a 401 and after a
	 * 3xx redirect; then DESCRIBE, one SETUP per track with interleaved pairs 2i and 2i+1, and
	 * PLAY per distinct session follow, and TcpReader reads the GET connection. Returns false only
	 * when the SDP yields no channel.
	 */
	private boolean tunnelHttp(URL url) throws Exception {
		String response;

		do {
			tcpTransport = false;
			
			sendEvent(1);
			
			tunnelSocket = openSocket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			tunnelOutput = tunnelSocket.getOutputStream();
			
			socket = openSocket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			tunnelled = true;
			proxied = useProxy;
			
			sessionCookie = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
			
			// A URL without path asks for "index.html"; the query, if any, is kept.
			String query = url.getPath().length() <= 0 ? "index.html" : url.getPath() + (url.getQuery() != null ? "?".concat(url.getQuery()) : "");
			StringBuffer request = new StringBuffer("GET ");
			
			request.append(query + " HTTP/1.1" + lineBreak);
			request.append("Accept: application/x-rtsp-tunnelled".concat(lineBreak));
			request.append("x-sessioncookie: ".concat(sessionCookie).concat(lineBreak));
			request.append(userAgentHeader + lineBreak);
			request.append("Host: " + url.getHost() + lineBreak);
			request.append("Connection: Keep-Alive" + lineBreak);
			request.append("Cache-Control: no-cache" + lineBreak);
			
			if (username != null && password != null) {
				String loginString = new StringBuffer().append(username).append(":").append(password).toString();
				String base64Login = new String(DSJUtils.base64encode(loginString.getBytes()));
				
				request.append("Authorization: Basic ".concat(base64Login).concat(lineBreak));
			}
			
			request.append(lineBreak);
			
			DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request.toString()));
			
			try {
				// The GET answer is read from the same connection, which stays open for the
				// server's RTSP answers and media.
				response = sendAndRead(request.toString(), false, true);
			} catch(Exception ex) {
				// A 401: bit 0x4000 forbids the dialog. authRetries allows two dialogs: its values
				// 0 and 1 pass the post-increment test, the third failure sees 2 and rethrows.
				if(ex.toString().indexOf("401") != -1) {
					if((flags & 0x4000) != 0) {
						throw new IOException("authorization required: " + ex.getMessage());
					}
					
					if(authRetries++ > 1) throw ex;
					
					// The dialog uses the configured look and feel, and the previous one is
					// restored afterwards so the application's Swing appearance is unchanged.
					LookAndFeel lf = null;
					
					try {
						lf = UIManager.getLookAndFeel();
						
						UIManager.setLookAndFeel(lookAndFeelClass);
					} catch(Exception e) {}
					
					JLabel prompt = new JLabel(dialogPrompt);
					JTextField login = new JTextField();
					JPasswordField pass = new JPasswordField();
					
					int result = JOptionPane.showConfirmDialog(null, new Object[] { prompt, login, pass }, dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
					
					if(lf != null) {
						try {
							UIManager.setLookAndFeel(lf);
						} catch(Exception e) {}
					}
					
					if(result == JOptionPane.OK_OPTION) {
						password = new String(pass.getPassword()).trim();
						username = login.getText().trim();
						
						// Restarts the loop, which opens both connections again with a fresh
						// cookie and the new credentials.
						continue;
					} else {
						throw new IOException("invalid username / password");
					}
				}
							
				throw ex;
			}
			
			sendEvent(2);
			
			// Host value for the POST and the DESCRIBE URL: the URL host plus ":port" when the URL
			// names a port, replaced by the text after an x-server-ip-address header when the GET
			// answer has one.
			String origin = new StringBuffer().append(url.getHost()).append((url.getPort() > 0 ? ":".concat(String.valueOf(url.getPort())) : "")).toString();
					
			if(response.indexOf("x-server-ip-address") != -1) {
				try {
					int begin = response.indexOf("x-server-ip-address") + 19;
					int end = DSJUtils.getNextLineBreak(response, begin);
					
					origin = response.substring(begin, end);
				} catch(Exception e) {}
			}
			
			request.setLength(0);
			request.append("POST ");
			request.append(url.getPath() + (url.getQuery() != null ? "?".concat(url.getQuery()) : "") + " HTTP/1.0".concat(lineBreak));
			request.append("Content-Type: application/x-rtsp-tunnelled".concat(lineBreak));
			request.append("x-sessioncookie: ".concat(sessionCookie).concat(lineBreak));
			// Declares a large body so the POST stays open for the base64 requests written to
			// tunnelOutput during the whole session.
			request.append("Content-Length: 32767".concat(lineBreak));
			request.append(userAgentHeader + lineBreak);
			request.append("Host: " + origin);
			request.append(lineBreak);
			request.append("Connection: Keep-Alive" + lineBreak);
			request.append("Cache-Control: no-cache" + lineBreak);
			
			if (username != null && password != null) {
				String loginString = new StringBuffer().append(username).append(":").append(password).toString();
				String base64Login = new String(DSJUtils.base64encode(loginString.getBytes()));
				
				request.append("Authorization: Basic ".concat(base64Login).concat(lineBreak));
			}
			
			request.append(lineBreak);
			
			DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request.toString()));
			// The server answers the tunnelled requests on the GET connection, so nothing is read
			// after the POST.
			sendAndRead(request.toString(), true, false);
			
			request.setLength(0);
			request.append("DESCRIBE rtsp://");
			request.append(origin + url.getPath() + (url.getQuery() != null ? "?".concat(url.getQuery()) : "") + " RTSP/1.0");
			
			if(describeHeader != null) {
				request.append(describeHeader);
			}
			
			// The DESCRIBE carries CSeq 0; later tunnel requests take numbers from appendCseq,
			// which starts at 1.
			request.append(lineBreak + "CSeq: 0".concat(lineBreak));
			request.append("Accept: application/sdp" + lineBreak);
			request.append(userAgentHeader + lineBreak);
			
			if (digestAuth) {
				request.append(digestHeader("DESCRIBE").trim().concat(lineBreak));
			}
			
			request.append(lineBreak);
		
			DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request.toString()));
			
			// Requests on the POST connection are base64-encoded as the tunnel requires, while
			// answers on the GET connection arrive as plain text.
			String str = new String(DSJUtils.base64encode(request.toString().getBytes()));
			
			try {
				response = sendAndRead(str, true, true);
			} catch(DSJException ex) {
				//auth required: the challenge is read as on the plain path and the DESCRIBE sent again with the header
				if(digestAuth || username == null || password == null || ex.getMessage().indexOf("RTSP/1.0 401") == -1) throw ex;
				
				// readChallenge takes realm and nonce from the 401 text, and the header is
				// inserted four characters before the end, i.e. ahead of the closing CRLF CRLF, so
				// it stays among the headers.
				readChallenge(ex.getMessage());
				digestAuth = true;
				request.insert(request.length() - 4, digestHeader("DESCRIBE"));
				
				DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request.toString()));
				
				response = sendAndRead(new String(DSJUtils.base64encode(request.toString().getBytes())), true, true);
			}
		
			// A 3xx answer: its Location becomes the new URL and the whole tunnel is set up again
			// against it.
			if (response.indexOf("RTSP/1.0 3") > -1) {
				try {
					redirectUrl = parseLocation(response);
				} catch	(Exception e){
					throw new DSJException(response, DSJException.E_BAD_RETURN);
				}
				
				url = new URL(redirectUrl);
				
				continue;
			}

			break;
		} while(true);
		
		// Content-Base may set serverHost, which then starts playUrl and fills destinations.
		parseContentBase(response);
		parseSdp(response);
		
		if(channels.size() == 0) {
			errorCode = -955;
			
			return false;
		}
		
		for(int a = 0; a < channels.size(); a++) {
			DSJUtils.logln(3, channels.get(a).toString());
			
			// Only channels that received a media type count toward numChannels, which createGraph
			// waits for.
			if(((RTPChannel)channels.get(a)).getMediaType() != null) { 
				numChannels++;
			}
		}

		//SETUP
		destinations = new String[channels.size()];
		ttls = new int[channels.size()];
		
		for(int i = 0; i < destinations.length; i++) {
			destinations[i] = serverHost;
		}
		
		described = channels.size() > 0;
		playUrl = serverHost + url.getPath();
		
		if(playUrl.indexOf("rtsp://") < 0) {
			playUrl = "rtsp://".concat(playUrl);
		}
		
		request = new StringBuffer("SETUP ").append(trackUrls[0].replaceFirst("^http://", "rtsp://")).toString();
		request = appendCseq(request);
		
		if(setupHeader != null) {
			request = new StringBuffer().append(request).append(setupHeader).toString();
		}
		
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).append(lineBreak).toString();
		// Track 0 gets interleaved channels 0-1; the loop below gives track i the pair 2i and
		// 2i+1, e.g. track 2 uses 4-5.
		request = new StringBuffer().append(request).append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1").append(lineBreak).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("SETUP").trim()).append(lineBreak).toString();
		}
		
		request = new StringBuffer().append(request).append(lineBreak).toString();
		
		DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request));
		
		String str = new String(DSJUtils.base64encode(request.getBytes()));
		
		response = sendAndRead(str, true, true);
		
		sendEvent(5);
		
		setupDone = true;
		
		parseSession(response, 0);

		sessionTimeout = parseTimeout(response);
		
		// Records the interleaved pair the server granted, which isValidRtp and findChannel match
		// against incoming frames.
		parseInterleaved(response, 0);

		for(int i = 1; i < channels.size(); i++) {
			request = appendCseq(new StringBuffer("SETUP ").append(trackUrls[i].replaceFirst("^http://", "rtsp://")).toString());
			
			if(setupHeader != null) {
				request = new StringBuffer().append(request).append(setupHeader).toString();
			}
			
			request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).append(lineBreak).toString();
			
			// Later tracks join the session that the first SETUP created.
			if(sessionIds[0] != null) {
				request = new StringBuffer().append(request).append("Session: ").append(sessionIds[0]).append(lineBreak).toString();
			}
			
			request = new StringBuffer().append(request).append("Transport: RTP/AVP/TCP;unicast;interleaved=").append(i << 1).append("-").append((i << 1) + 1).append(lineBreak).toString();
			
			if(digestAuth) {
				request = new StringBuffer().append(request).append(digestHeader("SETUP").trim()).append(lineBreak).toString();
			}
			
			request = new StringBuffer().append(request).append(lineBreak).toString();
			
			DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request));
			
			str = new String(DSJUtils.base64encode(request.getBytes()));
			
			response = sendAndRead(str, true, true); 
			
			parseSession(response, i);

			parseInterleaved(response, i);
		}

		//PLAY
		request = appendCseq(new StringBuffer("PLAY ").append(playUrl).toString());
		
		if(playHeader != null) {
			request = new StringBuffer().append(request).append(playHeader).toString();
		}
		
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).append(lineBreak).toString();
		
		if(sessionIds[0] != null) {
			request = new StringBuffer().append(request).append("Session: ").append(sessionIds[0]).append(lineBreak).toString();
		}
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("PLAY").trim()).append(lineBreak).toString();
		}
		
		request = new StringBuffer().append(request).append(lineBreak).toString();
		
		DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request));
		
		str = new String(DSJUtils.base64encode(request.getBytes()));
		
		sendAndRead(str, true, true);
				
		// A track whose SETUP answer named a different session gets its own PLAY, sent without
		// reading the answer.
		for(int i = 1; i < channels.size(); i++) {
			if(!sessionIds[i].equalsIgnoreCase(sessionIds[0])) {
				request = appendCseq(new StringBuffer("PLAY ").append(playUrl).toString());
				request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).append(lineBreak).toString();
				request = new StringBuffer().append(request).append("Session: ").append(sessionIds[i]).append(lineBreak).toString();
				
				if(digestAuth) {
					request = new StringBuffer().append(request).append(digestHeader("PLAY").trim()).append(lineBreak).toString();
				}				
				
				request = new StringBuffer().append(request).append(lineBreak).toString();				 
				
				DSJUtils.logln(2, ">> to server:\n" + maskCredentials(request));
				
				str = new String(DSJUtils.base64encode(request.getBytes()));
									
				sendAndRead(str, true, false);
			}
		}
		
		// Interleaved mode: setupRtcp later uses the interleaved ids, and TcpReader starts reading
		// the GET connection.
		transportMode = 1;
		
		receiver = new TcpReader();
		receiver.start();
		
		sendEvent(4);
		
		return true;
	}

	private String sendAndRead(String str, boolean tunnelled, boolean read) throws Exception {
		return sendAndRead(str, tunnelled, read, true);
	}

	/**
	 * Writes to the control connection or, when tunnelled, to the POST connection, then optionally
	 * waits up to timeout/2 in 20 ms steps for input and makes one read of at most 1500 bytes.
	 * With checkOk an answer without "200 OK" that is not a 3xx status is thrown as a DSJException
	 * carrying the answer text, which tunnelHttp inspects for a 401. End of stream returns null.
	 */
	private String sendAndRead(String str, boolean tunnelled, boolean read, boolean checkOk) throws Exception {
		if(!tunnelled) {
			out.write(str.getBytes());
			out.flush();
		} else {
			tunnelOutput.write(str.getBytes());
			tunnelOutput.flush();
		}
		
		if(!read) return null;
		
		long ctm = System.currentTimeMillis();
		
		while(in.available() == 0 && System.currentTimeMillis() - ctm < timeout / 2) {
			try {
				Thread.currentThread().sleep(20);
			} catch (InterruptedException ex) {}
		}
		
		// A timeout closes the whole source before throwing.
		if(System.currentTimeMillis() - ctm > timeout / 2) {
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Timeout, no data on input", DSJException.E_UNKNOWN);
		}
		
		int bytesRead = in.read(readBuffer, 0, readBuffer.length);

		if(bytesRead < 0) return null;

		String response = new String(readBuffer, 0, bytesRead);
		
		DSJUtils.logln(2, "<< from server:\n" + response);
		
		if(checkOk && response.indexOf("200 OK") == -1 && response.indexOf("RTSP/1.0 3") == -1) {
			throw new DSJException(response, DSJException.E_BAD_RETURN);
		}
		
		return response;
	}
	
	/**
	 * Used for the SET_PARAMETER requests after PLAY; the answer is taken from one read into its
	 * own 1434-byte buffer.
	 */
	private String exchange(String str, boolean await, boolean checkOk) throws IOException {
		String response;
		int bytesRead = 0;
		byte [] readBuffer = new byte[1434];
		
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, maskCredentials(str + lineBreak));
				
		// The body form ends with "Renew-Stream: yes", 17 characters; one more CRLF makes the 19
		// bytes its Content-Length announces, so no blank line is added after the body.
		if(str.indexOf("SET_PARAMETER") != -1 && str.indexOf("Content-Length: 19") != -1) {
			str = str + lineBreak;
		}
		else if(str.indexOf(lineBreak + lineBreak) != str.length() - 4) {
			str = str + lineBreak + lineBreak;
		}
		
		try {
			out.write(str.getBytes());
		} catch (IOException e) {
			if (e.toString().indexOf("socket closed") == -1) {
				DSJUtils.logln("RTSPSource execute: " + e.toString());
			}
			 
			return null;
		}

		long ctm = System.currentTimeMillis();
		
		while(in.available() < 0 && System.currentTimeMillis() - ctm < timeout / 2) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception ex) {}
		}
		
		if(System.currentTimeMillis() - ctm > timeout / 2) {
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
		}
			

		try {
			bytesRead = in.read(readBuffer);
		} catch(SocketTimeoutException ex) {
			DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
		
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
		}
		
		if(bytesRead < 0) {
			DSJUtils.logln(3, "RTSPSource execute - read eof ");
			
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
		}
		
		response = new String(readBuffer, 0, bytesRead);
		
		if(response.indexOf("RTSP/1.0 ") != -1) {
			DSJUtils.logln(2, "<< from server:\n" + response);
		}
		
		if(checkOk && response.indexOf("200 OK") == -1) {
			throw new DSJException(response, DSJException.E_BAD_RETURN);
		}
		
		return response;
	}
	
	/**
	 * Call before source open if you prefer longer rollover period from UDP to TCP than the default
	 * (<i>default = 3000 millis</i>). A timeout value of <= 0 generally enforces TCP mode.
	 */
	public static void setTCPRolloverTimeout(int millis) {
		tcpRolloverTimeout = millis;
	}
	
	/**
	 * Shuts down all connections, does not actually release the graph / underlying DirectShow objects unless boolean is set true!
	 */
	public void closeSource(boolean graphRelease) {
		DSJUtils.logln(7, getID() + " RTSPSource - closeSource()");
		
		try {
			// During a redirect retry running stays true, so the retry is not treated as a final
			// close by code that checks running, such as createGraph's wait loop.
			if(!retryingSetup) running = false;
			
			deliver = false;

			// Channels close first, then TEARDOWN is sent for RTSP sessions; teardown itself
			// returns at once when nothing was set up.
			for(int i = 0;i < channels.size(); i++) {
				try {
					((RTPChannel)channels.get(i)).close();
				} catch(Exception e) {}
			}
			
			channels.removeAllElements();
			
			if(!sdpSource) {
				try {
					teardown(false);
				} catch (Exception e) {}
			}
			
			try {
				rtcpHandler.close();
				
				rtcpHandler = null;
			} catch(Exception e) {}
			
			try {
				Thread.currentThread().sleep(100);
			} catch(Exception e) {}
	
			// When UDP was tried, all UDP receivers and the current reader stop, and rtpReceived
			// is reset so a later runSession waits for fresh data; otherwise only the current
			// reader is told to finish.
			if(tcpTransport) {
				stopReceivers();
				
				rtpReceived = false;
			} else {
				try {
					receiver.finish();
				} catch(Exception e) {}
			}
	
			// SDP sources have no control connection to close.
			if(!sdpSource) {
				try {
					in.close();
				} catch(Exception e) {}
				
				try {
					out.close();
				} catch(Exception e) {}
				
				try {
					socket.close();
				} catch(Exception e) {}
			}
	
			if(timerTask != null) {
				try {
					timerTask.cancel();
				} catch(Exception e) {}
			}

			if(tunnelled) {
				try {
					tunnelOutput.close();
				} catch(Exception e) {}
	
				try {
					tunnelSocket.close();
				} catch(Exception e) {}
			}

			described = false;
			setupDone = false;
	
			// With false only connections stop; the redirect retry uses this so the local port,
			// the graph and the closed flag remain for the next open().
			if(!graphRelease) return;
			
			try {
				releasePort(localPort);
			} catch(Exception e) {}

			closed= true;
			
			// Only a graph created by createSourceFilter is disposed here; createGraph clears
			// ownsGraph when it hands the graph to the caller.
			if(ownsGraph) {
				try {
					graph.dispose();
				} catch(Exception e) {}
				
				ownsGraph = false;
			}
				
			DSJUtils.logln(2, "RTSPSource closed ");
			
			// Reports once: when status already equals 12 no further report is made.
			if (status != 12) {					
				reportError(12, -150);
			}
		} catch(Exception e) {
			DSJUtils.logln(", RTSP close: " + e.toString());
			
			e.printStackTrace();
		}
	}

	/**
	 * Position is the latest time any channel has passed on, e.g. channels at 4000 and 4200 ms
	 * give 4200.
	 */
	public int getSourceTime() {
		sourceTime = 0;
		
		for(int i = 0; i < channels.size(); i++) {
			sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		}
		
		return sourceTime;
	}
	
	/**
	 * Jumps to specified position (in milliseconds) in stream.
	 */
	public void setSourceTime(int source_ms) {
		// Live sources are not seekable. A new call cancels a pending SeekTask, so of quick
		// successive calls only the last position is requested.
		if(!seekable) return;
		
		if(seekTask != null) {
			seekTask.cancel();
			seekTask = null;
		}

		seekTask = new SeekTask(source_ms);
		
		scheduleTask(seekTask, 1000, -1);
	}
	

	/**
	 * Changing the source rate is not supported by this source.
	 */	
	public void setSourceRate(float sourceRate) {
		if(!getBuffered()) return;
	}
	
	public DSGraph createGraph(int flags) throws DSJException {
		return createGraph(flags, null, null);
	}
	
	/**
	 * If a channel already created a graph (createSourceFilter makes one when none appears within
	 * 2 s), that graph is completed and returned with ownership passed to the caller. Otherwise a
	 * new graph is made, optional overlay and renderer filters are added, and the call waits for
	 * each channel's filter, trims live buffers and starts RTCP. On failure the source and graph
	 * are released before the exception is passed on.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo overlayInfo, DSFilterInfo rendererInfo) throws DSJException {
		if(graph != null) {
			int buffered = 0;
			
			// Sized for every channel but filled only for channels with a filter, so trailing
			// entries can stay null.
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel [] rtpChannels = new RTPChannel[channels.size()];
			
			for(int i = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[buffered] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rtpChannels[buffered++] = (RTPChannel)channels.get(i);
				}
			}
						
			if(pcl != null) {
				graph.addPropertyChangeListener(pcl);
			}
			
			// The existing graph keeps its filters; passing overlay or renderer information is
			// then only reported through reportError.
			if(overlayInfo != null || rendererInfo != null) reportError(-12, 12);
			
			graph.setupComplete();
			
			sendEvent(4);
			
			ownsGraph = false;
			
			return graph;
		}
		
		// 0x200 is added to the caller's flags for the new graph.
		graph = DSGraph.createFilterGraph(flags | 0x200, pcl);

		try {
			if(overlayInfo != null && !overlayInfo.getName().equalsIgnoreCase("none")) {
				graph.addFilterToGraph(overlayInfo);
			}
			
			if(rendererInfo != null && !rendererInfo.getName().equalsIgnoreCase("none")) {
				graph.addFilterToGraph(rendererInfo);
			}
		} catch(DSJException e) {
			DSJUtils.logln(-1, e.toString());
			
			reportError(-12, 12);
		}

		// For a wmServer with a media file the RTSP session was already torn down in runSession; a
		// graph filter opens the URL itself and each of its output pins is rendered.
		if(wmServer && wmFile) {
			try {
				DSFilter wmasf = graph.addFilterToGraph(DSFilterInfo.filterInfoForName("WM ASF Reader"));
				
				wmasf.setParameter("src", url);
				
				DSFilter.DSPin[] pins = wmasf.getOutputs();
				
				for(int i = 0; i < pins.length; i++) {
					try {
						wmasf.renderPin(pins[i]);
					} catch(Exception e) {}
				}
				
				graph.setupComplete();	
				sendEvent(4);
				reportError(18, -1);				
			} catch(Exception e) {}
			
			ownsGraph = false;				
			
			return graph;
		}
		
		// Waits in 100 ms steps until every channel counted in numChannels has built a filter; the
		// limit doubles while slowStart shows data arriving, and waitedMillis already includes
		// time spent in runSession.
		while(running && (numChannels <= 0 || channelsBuilt < numChannels)) {
			try {
				Thread.currentThread().sleep(100);
				
				waitedMillis += 100;
			
				if(waitedMillis > (slowStart ? timeout * 2 : timeout)) {
					DSJUtils.logln(1, "RTSPSource: only " + channelsBuilt + " of " + numChannels + " ch. built!");
					
					break;
				} 
			} catch(Exception e) {}
		}
		
		if(channels.size() == 0 || channelsBuilt == 0) {	//not even initial data was received
			closeSource(true);			
			graph.dispose();
				
			throw new DSJException("RTSPSource could not resolve streams", DSJException.E_UNKNOWN);
		}

		try {
			filters = new CompressedJavaSource[channelsBuilt];
			RTPChannel [] rtpChannels = new RTPChannel[channelsBuilt];
			
			//may return fewer than channels
			for(int i = 0, buffered = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[buffered] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rtpChannels[buffered++] = (RTPChannel)channels.get(i);
				}					
			}
				
			graph.setupComplete();
			
			if (!liveSource) graph.stop();
			
			sendEvent(4);
			
			// Live: latest is the newest buffered sample time of the filter that is furthest
			// behind, and every filter is cut 300 ms before it, e.g. newest samples at 5000 and
			// 4800 ms give latest 4800 and a cut at 4500. At 300 or below nothing is cut.
			if(liveSource) {
				int latest = Integer.MAX_VALUE;
				
				for(int f = 0; f < filters.length; f++) {
					latest = Math.min(latest, filters[f].getSampleTimeAt(filters[f].getSamplesBuffered() - 1));
				}
				
				for(int f = 0; f < filters.length; f++) {
					if(latest > 300) {
						filters[f].flushBuffers(latest - 300);
						// the channels may have buffered and started the filters already: restart them after the cut
						filters[f].start();
					}
				}				
			}

			// flags here is the method parameter, so the caller decides whether the graph starts
			// playing right away.
			if ((flags & 0x200) != 0) {
				graph.play();
			}
			
			// SDP sources get no RTCP.
			if(sdpSource) {
				return graph;
			}
			
			// A later createGraph call only updates the channel list of the existing handler
			// instead of creating another one.
			if(rtcpHandler == null) {
				setupRtcp();
			} else {
				updateRtcpChannels();
			}
			
			return graph;
		} catch(Exception e) {
			closeSource(true);
			graph.dispose();
			
			if(e instanceof DSJException) throw (DSJException)e;
			
			throw new DSJException(e.toString(), DSJException.E_UNKNOWN);
		}
	}

	/**
	 * Nothing happens with NO_RTCP. Mode 0 builds a UDP handler, unicast from the URL or multicast
	 * from the channel addresses; mode 1 builds an interleaved handler on the control connection.
	 * A handler that is set up sends an initial report of type 201 and schedules KeepAliveTask.
	 */
	private void setupRtcp() {
		if((flags & NO_RTCP) != 0) return;
		
		switch (transportMode) {
			case 0:
				try {
					// Entries past the channels that have a filter stay null.
					RTPChannel [] rtpChannels = new RTPChannel[channels.size()];

					for(int i = 0, buffered = 0; i < channels.size(); i++) {
						if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
							rtpChannels[buffered++] = (RTPChannel)channels.get(i);
						}
					}
					
					// Unicast when neither FORCE_MULTICAST nor a multicast SETUP answer applies;
					// otherwise one address per channel from destinations, with ttls, the chosen
					// interface and the SDP RTCP sources.
					if((flags & FORCE_MULTICAST) == 0 && !multicastSdp) {
						rtcpHandler = new RTCPHandler(url);
					} else {
						InetAddress [] addresses = new InetAddress[destinations.length];

						try {
							for(int i = 0; i < addresses.length; i++) {
								addresses[i] = InetAddress.getByName(destinations[i]);
							}
						} catch (Exception e) {}
								
						rtcpHandler = new RTCPHandler(addresses, ttls, interfaceAddress, rtcpSources);
					}					
					
					// With unconnected UDP sockets the RTCP port learned from the first sender
					// replaces the first channel's server RTCP port.
					if(!connectUdp && rtcpPort != -1) try {
						serverPorts[1] = rtcpPort;
					} catch(Exception e) {}
						
					// A failed channel creation leaves rtcpHandler null, so no keep-alive task is
					// scheduled in UDP mode; the task gets 0 and 1000 as timing arguments, or 500
					// for serverType 8.
					if(rtcpHandler.createRTCPChannels(localPort, serverPorts, rtcpPorts, rtpChannels)) {
						sendRtcp(201, false);	//init
						
						scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
					} else {
						rtcpHandler = null;
					}
				} catch(Exception e) {
					e.printStackTrace();
					DSJUtils.logln("RTSP, createRTCPHandler: " + e.toString() + " " + serverPorts);
					
					rtcpHandler = null;
				}
				
				break;
			case 1:						
				try {
					int [] ids = null;
					RTPChannel channel;
					
					for(int i = 0; i < channels.size(); i++) {
						channel = (RTPChannel)channels.get(i);
						
						// Interleaved RTCP needs at least one channel with a non-zero interleaved
						// id; ids then holds every channel's id, and the handler gets the control
						// socket, or null in a tunnel where sendRtcp writes the messages itself.
						if(channel.getInterleavedChannel(false) != 0 && ids == null) {
							ids = new int[channels.size()];
						}
						
						if(ids != null) {
							ids[i] = channel.getInterleavedChannel(false);
						}
					}
					
					if(ids != null) {
						interleaved = true;
						
						RTPChannel [] rtpChannels = new RTPChannel[channels.size()];	
						channels.copyInto(rtpChannels);
							
						rtcpHandler = new RTCPHandler(ids, rtpChannels, tunnelled ? null : socket);
						
						sendRtcp(201, false);
						
						scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
					}
				} catch(Exception e) {
					e.printStackTrace();
					DSJUtils.logln("error setting up RTCP interleaved: " + e.toString());
				}
				
				break;
		}
	}

	/**
	 * Sized by numChannels and filled with the channels that have a filter, in channel order.
	 */
	private void updateRtcpChannels() {
		try {
			RTPChannel [] rtpChannels = new RTPChannel[numChannels];
			
			for(int i = 0, buffered = 0; i < channels.size(); i++) {
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					rtpChannels[buffered++] = (RTPChannel)channels.get(i);
				}
			}
			
			rtcpHandler.setRTPChannels(rtpChannels);
		} catch(Exception e) {
			DSJUtils.logln("RTSP, setRTCPChannels: " + e.toString());
		}
	}

	/**
	 * Ends every UDP receiver, either through finish() or by closing its multicast socket, then
	 * the current reader, and empties the list.
	 */
	private void stopReceivers() {
		for(int i = 0; i < udpReceivers.size(); i++) {
			try{
				((UdpReader)udpReceivers.get(i)).finish();
			} catch(ClassCastException e) {
				try {
					((MulticastSocket)udpReceivers.get(i)).close();
				} catch(Exception ex) {}
			}
		}
		
		try {
			receiver.finish();
		} catch(Exception e1) {}

		udpReceivers.removeAllElements();
	}
	
	/**
	 * Decides whether the 16 bytes at data[b] start an interleaved frame: '$', a channel id, a
	 * 16-bit length and an RTP or RTCP header. Ids of 16 and above must match a channel's
	 * interleaved id, or some channel must have no granted id (a negative value).
	 */
	final boolean isValidRtp(byte [] data, int b) {
		if(data[b] != '$') return false;
		
		int interleavedId = data[b + 1] & 0xFF;
		
		boolean idValid = true;
				
		if(interleavedId >> 4 != 0) {
			idValid = false;
			
			for(int i = 0; i < channels.size(); i++) {
				RTPChannel channel = (RTPChannel)channels.get(i);
				
				int intChannel = channel.getInterleavedChannel(true);
				
				if(intChannel < 0 || intChannel == interleavedId) {	//received intchannel may be "negative" default
					idValid = true;
					
					break;
				}
				
				if(channel.getInterleavedChannel(false) == interleavedId) {
					idValid = true;
					
					break;
				}
			}
		}
		
		if(!idValid) return false;
		
		// The top two bits 10 are RTP version 2, shared by RTCP; anything else is treated as stray
		// bytes.
		if((data[b + 4] & 0xC0) == 0x80) {
			// Only the high length byte is used, so the compared length is rounded down to a
			// multiple of 256, e.g. 0x05DC (1500) counts as 1280.
			int PAYLOAD_SIZE = (data[b + 2] & 0xFF) << 8;
			
			if(PAYLOAD_SIZE > maxPacketSize) return false;
			
			// RTCP packet types 200 to 204 read as marker bit plus payload type give 72 to 76;
			// such frames are accepted so TcpReader can route them to the RTCP handler.
			int payloadType = data[b + 5] & 0x7F;
			
			if(!isRtpPayload(payloadType)) {
				return payloadType >= 72 && payloadType <= 76;
			} 
			
			if(wmServer) return true;

			// Without negotiated interleaving the payload type must belong to a channel, and in a
			// tunnel the frame's id must also match.
			if(!interleaved) {
				if(tunnelled && !hasInterleavedChannel(data[b + 1] & 0xFF)) {
					return false;
				}
				
				return findChannelByPayload(payloadType) != null;
			}
			
			// The SSRC sits in the last four bytes of the 16-byte window: 4 bytes of frame prefix
			// plus offset 8 of the RTP header.
			int SSRC = DSJUtils.readInt(data, b + 12);
								
			// With a requested block size only SSRCs already known to a channel are accepted.
			if(blockSizeSet && findChannelBySsrc(SSRC) < 0) {
				return false;
			}
			
			// An id granted to no channel is still accepted when a channel matches it by a
			// non-strict id lookup and by SSRC.
			if(!hasInterleavedChannel(data[b + 1] & 0xFF)) {
				if(findChannel(data[b + 1] & 0xFF, SSRC, false) == null) {
					return false;
				}
			}
			
			return true;
		} else {
			return false;	//ignore garbage
		}
	}

	/**
	 * Everything outside 72 to 76 counts as media payload.
	 */
	private static boolean isRtpPayload(int payloadType) {		
		return !(payloadType >= 72 && payloadType <= 76);
	}
	
	/**
	 * A channel without a granted id (a negative value) accepts any id.
	 */
	private boolean hasInterleavedChannel(int idReceived) {
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel channel = (RTPChannel)channels.get(i);
			
			int intChannel = channel.getInterleavedChannel(true);
			
			if(intChannel < 0 || intChannel == idReceived) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sends DESCRIBE unless already described, and on the authorization signal (error code 0)
	 * resends it once with an Authorization header. A redirect answer tears the old session down,
	 * stores Location in redirectUrl and returns -1 so open() retries; otherwise the SDP becomes
	 * channels, and destinations, session ids and ttls are allocated per channel.
	 */
	private int describe() throws Exception {
		if(described) return 0;
		
		requestPhase = 1;
		// Recounted by this call from the channels that receive a media type.
		numChannels = 0;
		
		request = appendCseq(new StringBuffer("DESCRIBE ").append(url).toString());
		
		if(describeHeader != null) {
			request = new StringBuffer().append(request).append(describeHeader).toString();
		}
		
		// The Accept text carries its own CRLF, so the User-Agent header follows on the next line.
		request = new StringBuffer().append(request).append(lineBreak).append("Accept: application/sdp\r\n").append(userAgentHeader).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("DESCRIBE")).toString();
		}
		
		try {
			response = sendAndReceive(request, true);
		} catch(Exception e) {
			// The resend uses a new CSeq and adds digestHeader, which readChallenge has just
			// supplied with realm and nonce.
			if (e instanceof DSJException && ((DSJException) e).getErrorCode() == 0) { //auth required											
				request = appendCseq(new StringBuffer("DESCRIBE ").append(url).toString());
		
				if(describeHeader != null) {
					request = new StringBuffer().append(request).append(describeHeader).toString();
				}
		
				request = new StringBuffer().append(request).append(lineBreak).append("Accept: application/sdp\r\n").append(userAgentHeader).toString();
				request = new StringBuffer().append(request).append(digestHeader("DESCRIBE")).toString();
				
				try {
					response = sendAndReceive(request, true);
				} catch(Exception exc) {
					throw exc;
				}
			} else {	
				throw e;
			}
		}
		
		try {
			 if(wmServer) {
				embeddedSdp = decodeEmbeddedSdp(response);
			 }
			 
			 if(redirected) {
				 // setupDone is forced so teardown() really sends TEARDOWN for the redirected
				 // session; with cseqNumber at 0 the next connection's first request carries CSeq
				 // 0.
				 setupDone = true;
 
				try {
					teardown(false);
				} catch (Exception e) {}
				
				cseqNumber = 0;
				
				try {
					redirectUrl = parseLocation(response);
				} catch(Exception e) {
					// A redirect without readable Location returns 0 with described still false,
					// so runSession fails and open() throws with errorCode -1105 instead of
					// retrying.
					errorCode = -1105;
					
					return 0;
				}

				redirected = false;
				skipPackets = false;
				digestAuth = false;
				retryingSetup = true;
				
				 return -1;
			 }
		} catch (Exception e) {}
		
		parseContentBase(response);
		parseSdp(response);
		
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getMediaType() != null) {
				numChannels++;
			}
		}
		
		//SETUP
		destinations = new String[channels.size()];
		sessionIds = new String[channels.size()];
		ttls = new int[channels.size()];
		
		for(int i = 0; i < destinations.length; i++) {
			destinations[i] = serverHost;
		}
		
		// A multicast address with TTL in the SDP gives every channel that TTL.
		if(sdpMulticast && ttl > 0) {
			for(int i = 0; i < ttls.length; i++) {
				ttls[i] = ttl;
			}
		}
		
		// No channels leaves described false, which makes runSession return false.
		described = channels.size() > 0;

		return 0;
	}

	/**
	 * Sends SETUP per track in order: track 0 opens the session, later tracks carry its Session
	 * id. UDP mode announces client ports localPort+2c and localPort+2c+1 and collects server
	 * ports and destinations; interleaved mode records the granted channel pair and SSRC. A
	 * wmServer takes its own branch with track names from the SDP.
	 */
	private void setup() throws IOException {
		if(!described) {
			throw new IOException("Not Described!");
		}
		
		requestPhase = 2;
		
		if(!wmServer) {	
			String request2 = appendCseq(new StringBuffer("SETUP ").append(trackUrls[0]).toString());
			
			if(setupHeader != null) {
				request2 = new StringBuffer().append(request2).append(setupHeader).toString();
			}
			
			if(transportMode == 0) {			
				if((flags & FORCE_MULTICAST) != 0 || sdpMulticast) {
					transportPrefix = "Transport: RTP/AVP;multicast;client_port=";
				}
				
				request2 = new StringBuffer()
					.append(request2)
					.append(lineBreak)
					.append(transportPrefix)
					.append(String.valueOf(localPort)).append("-").append(String.valueOf(localPort + 1))	
					.append(lineBreak)
					.append(userAgentHeader)
					.toString();
				
				if(serverType == 7) {
					request2 = new StringBuffer()
					.append(request2)
					.append(";mode=play;RTP/AVC/TCP;unicast;mode=play").toString();
				}
			} else {
				request2 = new StringBuffer()
					.append(request2)
					.append(lineBreak)
					.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
					.append(lineBreak)
					.append(userAgentHeader)
					.toString();
			}	
			
			if(digestAuth) {
				request2 = new StringBuffer().append(request2).append(digestHeader("SETUP")).toString();
			}
			
			response = sendAndReceive(request2, true);
			
			// null means the write failed and "connection closed" is what sendAndReceive returns
			// when not reading; both leave setupDone false.
			if((response == null) || (response.indexOf("closed") != -1)){ //nothing received
				return;
			} else {
				parseSession(response, 0);
			
				if(sessionIds[0] == null) {
					throw new IOException("Could not find session info");
				}
				
				sessionTimeout = parseTimeout(response);
				
				if(transportMode == 0) {
					serverPorts = parseServerPorts(response);

					// The address of the SETUP answer is taken when no Content-Base gave a host,
					// under FORCE_MULTICAST, or when the answer names a multicast destination.
					if(serverHost == null || (flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("multicast;destination") != -1) {

						serverHost = parseServerAddress(response);
						multicastSdp = response.toLowerCase().indexOf("multicast;destination") != -1;
						
						for(int i = 0; i < destinations.length; i++) {
							if(destinations[i] == null || (flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("destination") != -1) {
								destinations[i] = serverHost;
							}
						}
					}
				} else {
					if (response.indexOf("ssrc") < 0 || transportMode == 1) {
						if (response.indexOf("interleaved") < 0) {
							throw new IOException("RTSP - no interleaving info in setup return");
						} else {
							int strIdx = response.indexOf("interleaved=") + 12;
							int endIdx = response.indexOf(";", strIdx);
								
							if (endIdx < 0) {
								endIdx = DSJUtils.getNextLineBreak(response, strIdx);
							}
							
							// A value longer than seven characters is cut at the first space or
							// control byte instead; the usual case "interleaved=0-1;mode=play"
							// gives "0-1".
							if (endIdx - strIdx > 7) {
								endIdx = strIdx; 
								while (response.getBytes()[endIdx++] > 33) {}
							}

							try {
								String str = response.substring(strIdx, endIdx).trim();
								((RTPChannel)channels.get(0)).setInterleavedChannels
									(Integer.parseInt(str.split("-")[0].trim()), Integer.parseInt(str.split("-")[1].trim()));
							} catch	(Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					try {
						// The value ends at the first ';', LF or CRLF found by findLineEnd.
						if (response.indexOf("ssrc=") != -1 && findLineEnd(response, response.indexOf("ssrc=")) != -1) {
							String ssrc = response.substring
								(response.indexOf("ssrc") + 5, findLineEnd(response, response.indexOf("ssrc="))).trim();
							
							//the ssrc is hex, also when it has only decimal digits
							int ssrcDec = (int) Long.parseLong(ssrc, 16);
	
							// The cast keeps the low 32 bits, e.g. "FFFFFFFF" becomes -1, which
							// marks an unknown SSRC and is not stored.
							if (ssrcDec != -1) {
								((RTPChannel)channels.get(0)).setSSRC(ssrcDec);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				for(int i = 1; i < channels.size(); i++) {
					request2 = appendCseq(new StringBuffer("SETUP ").append(trackUrls[i]).toString());
					
					if(setupHeader != null) {
						request2 = new StringBuffer().append(request2).append(setupHeader).toString();
					}
					
					request2 = new StringBuffer()
						.append(request2)
						.append(lineBreak)
						.append("Session: ")
						.append(sessionIds[0])
						.append(lineBreak)
						.toString();
						
					if(transportMode == 0) {
						request2 = new StringBuffer()
							.append(request2)
							.append(transportPrefix)
							.append(String.valueOf(localPort + (i << 1))).append("-").append(String.valueOf(localPort + (i << 1) + 1))
							.toString();
						
						if(serverType == 7) {
							request2 = new StringBuffer()
							.append(request2)
							.append(";mode=play;RTP/AVC/TCP;unicast;mode=play").toString();
						}
					} else {
						request2 = new StringBuffer()
							.append(request2)
							.append("Transport: RTP/AVP/TCP;unicast;interleaved=")
							.append(String.valueOf(i << 1)).append("-").append(String.valueOf((i << 1) + 1))
							.toString();
					}
					
					request2 = new StringBuffer()
						.append(request2)
						.append(lineBreak)
						.append(userAgentHeader)
						.toString();
					
					if(digestAuth) {
						request2 = new StringBuffer().append(request2).append(digestHeader("SETUP")).toString();
					}				
					
					// After the authorization signal this SETUP is sent again with the
					// Authorization header appended.
					try {
						response = sendAndReceive(request2, true);
					} catch(DSJException e) {
						if(e.getMessage().length() == 0 && e.getErrorCode() == 0) {
							request2 = new StringBuffer().append(request2).append(digestHeader("SETUP")).toString();
							response = sendAndReceive(request2, true);
						}
					}
					
					if(transportMode == 0) {
						serverPorts = parseServerPorts(response);
						
						if((flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("multicast;destination") != -1) {
							multicastSdp = response.toLowerCase().indexOf("multicast;destination") != -1;
							
							try {
								destinations[i] = parseServerAddress(response);
							} catch(Exception e) {
								DSJUtils.logln("failed to read add. channel serverIP: " + e.toString());
							}
						}
					} else {
						if (response.indexOf("ssrc") < 0 || transportMode == 1) {
							int strEndIdx = response.indexOf(";", response.indexOf("interleaved=") + 12);
							
							if (strEndIdx < 0) {
								strEndIdx = DSJUtils.getNextLineBreak(response, response.indexOf("interleaved=") + 12);
							}			
							
							try {
								String str = response.substring(response.indexOf("interleaved=") + 12, strEndIdx).trim();
								((RTPChannel)channels.get(i))
									.setInterleavedChannels(Integer.parseInt(str.split("-")[0]), Integer.parseInt(str.split("-")[1]));
								
							} catch	(Exception e) {}
						}
					}
					
					try {
						if (response.indexOf("ssrc=") != -1 && findLineEnd(response, response.indexOf("ssrc=")) != -1) {
							String ssrc = response.substring
								(response.indexOf("ssrc") + 5, findLineEnd(response, response.indexOf("ssrc="))).trim();
							
							//the ssrc is hex, also when it has only decimal digits
							int ssrcDec = (int) Long.parseLong(ssrc, 16);
	
							if (ssrcDec != -1) {
								((RTPChannel)channels.get(i)).setSSRC(ssrcDec);
							}
						}
					} catch (Exception e) {}
				}
				
				// serverType 8 gets RTCP right after SETUP instead of waiting for createGraph.
				if (serverType == 8 && rtcpHandler == null) {
					setupRtcp();
				}
			}
		} else {	// WM server
			// One server port per track after the first; the first channel gets no SETUP here.
			serverPorts = new int[channels.size() - 1];
			
			for(int i = 1; i < channels.size(); i++) {
				String request2;
				
				if(((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
					String setupLine = appendCseq(new StringBuffer("SETUP ").append(this.url).append("/").append(
							((RTPChannel)channels.elementAt(i)).getTrackID()).toString());
					
					if(sessionIds[0] != null) {
						request2 = new StringBuffer().append(setupLine).append(lineBreak).append("Session: ").append(sessionIds[0]).append(lineBreak)
								.append(transportPrefix).append(lineBreak).append(userAgentHeader).toString();
					} else {
						request2 = new StringBuffer().append(setupLine).append(lineBreak).append(transportPrefix).append(lineBreak).append(userAgentHeader).toString();
					}
				} else {
					String setupLine = appendCseq(new StringBuffer("SETUP ").append(this.url).append("/video").toString());
					
					request2 = new StringBuffer().append(setupLine).append(lineBreak).append("Session: ").append(sessionIds[0]).append(lineBreak)
							.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1").append(lineBreak).append(userAgentHeader).toString();
				}
				
				if(digestAuth) {
					request2 = new StringBuffer().append(request2).append(digestHeader("SETUP")).toString();
				}
				
				response = sendAndReceive(request2, true);
				
				parseSession(response, 0);
				
				try {
					// Takes the first port of "server_port=a-b;" or a single port value.
					serverPorts[i-1] = Integer.valueOf(response.substring(response.indexOf("server_port=") + 12, response.indexOf(";", response.indexOf("server_port="))).trim().indexOf("-") > 0 ?
								response.substring(response.indexOf("server_port=") + 12, response.indexOf(";", response.indexOf("server_port="))).trim().split("-")[0]
									: response.substring(response.indexOf("server_port=") + 12, response.indexOf(";", response.indexOf("server_port="))).trim());
				} catch (Exception e) {}
				
				try {
					int oldBlockSize = blockSize;
					
					// Block size from a "Blocksize:" header; only an increase over the current
					// value is kept.
					blockSize =	Integer.valueOf(response.substring(response.indexOf("Blocksize:") + 10, response.indexOf("\r", response.indexOf("Blocksize: "))).trim()) ;
					
					if (blockSize <= oldBlockSize) {
						blockSize = oldBlockSize;
					}
				} catch	(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		setupDone = true;
	}
	
	/**
	 * Returns the earliest of ';', LF or CRLF at or after from, e.g. "ssrc=1A2B\r\n" gives the
	 * index of '\r'; -1 when none of them occurs.
	 */
	private static int findLineEnd(String str, int from) {
		int nextLineBreakIdx = str.indexOf("\r\n", from);
		int nextNlIdx = str.indexOf("\n", from);
		int nextMergeIdx = str.indexOf(";", from);
		
		if (nextLineBreakIdx < 0) {
			nextLineBreakIdx = Integer.MAX_VALUE;
		}
		if (nextNlIdx < 0) {
			nextNlIdx = Integer.MAX_VALUE;
		}
		if (nextMergeIdx < 0) {
			nextMergeIdx = Integer.MAX_VALUE;
		}
		
		if (nextMergeIdx < nextLineBreakIdx && nextMergeIdx < nextNlIdx) {		
			return nextMergeIdx;
		} else if (nextNlIdx < nextLineBreakIdx && nextNlIdx < nextMergeIdx) {
			return nextNlIdx;
		} else if (nextLineBreakIdx < nextMergeIdx && nextLineBreakIdx < nextNlIdx) {
			return nextLineBreakIdx;
		}
		
		return -1;
	}
	
	/**
	 * Sends PLAY to the aggregate control URL when the SDP had one, with "Range: npt=0.000-"
	 * unless a range option or the PLAY header supplies a range. Over the control connection the
	 * answer is read only in UDP mode; in a tunnel the request goes base64 over the POST
	 * connection. For a URL marked axisCamera, outside a tunnel and unless axis_no_sp disabled it,
	 * a SET_PARAMETER request follows, repeated with a text body when the answer contains 551.
	 */
	private void play() throws IOException {
		requestPhase = 3;
		
		byte [] result = appendCseq(new StringBuffer("PLAY ").append(aggregateControl != null ? aggregateControl : url).toString()).getBytes();
		
		request = new String(result);
		
		if(playHeader != null) {
			request = new StringBuffer().append(request).append(playHeader).toString();
		}

		request = new StringBuffer().append(request).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
		
		// A PLAY header that already names a range keeps it, so no second Range line is added.
		if(request.toLowerCase().indexOf("range") < 0) {
			if(rangeText == null) {
				request = new StringBuffer().append(request).append(lineBreak).append("Range: npt=0.000-").toString();			
			} else {
				request = new StringBuffer().append(request).append(lineBreak).append("Range: npt=").append(rangeText).toString();						
			}
		}
		
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("PLAY")).toString();
		}
		
		if(!tunnelled) {
			sendAndReceive(request, transportMode != 1);	//over TCP the TcpReader reads the answer with the stream, a read here would take RTP packets from it
		} else {
			try {
				tunnelOutput.write(DSJUtils.base64encode(new StringBuffer().append(request).append(lineBreak).append(lineBreak).toString().getBytes()));
				tunnelOutput.flush();
			} catch (Exception e) {}
		}
		
		if(axisCamera && !tunnelled && !axisNoSetParameter) {	//SET_PARAMETER keyframe request for Axis cameras
			try {
				request = appendCseq(new StringBuffer("SET_PARAMETER ").append(tunnelled ? playUrl : url).toString());
				request = new StringBuffer().append(request).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
				request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
				
				if(digestAuth) {
					request = new StringBuffer().append(request).append(digestHeader("SET_PARAMETER")).toString();
				}
				
				request = new StringBuffer().append(request).append(lineBreak).append("Require: com.axis.parameters-in-header").toString();
				request = new StringBuffer().append(request).append(lineBreak).append("RenewStream: yes").toString();
	
				String response;
				
				if(!tunnelled) {
					response = exchange(request, true, false);
				} else {
					response = sendAndRead(new String(DSJUtils.base64encode(new StringBuffer().append(request).append(lineBreak).append(lineBreak).toString().getBytes())), true, false, false);
				}
				
				// A 551 answer leads to the second form, which moves the request into a
				// text/parameters body.
				if(response != null && response.indexOf("551") != -1) {
					request = appendCseq(new StringBuffer("SET_PARAMETER ").append(tunnelled ? playUrl : url).toString());
					request = new StringBuffer().append(request).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
					request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
					
					if(digestAuth) {
						request = new StringBuffer().append(request).append(digestHeader("SET_PARAMETER")).toString();
					}
					
					request = new StringBuffer().append(request).append(lineBreak).append("Content-Type: text/parameters").toString();
					request = new StringBuffer().append(request).append(lineBreak).append("Content-Length: 19").toString();
					
					request = new StringBuffer().append(request).append(lineBreak).append(lineBreak).append("Renew-Stream: yes").toString();
					
					if(!tunnelled) {
						exchange(request, true, true);
					} else {
						sendAndRead(new String(DSJUtils.base64encode(new StringBuffer().append(request).append(lineBreak).append(lineBreak).toString().getBytes())), true, false, true);
					}
				}
			} catch(Exception e) {}
		}
	}

	/**
	 * Returns the answer text, which runSession scans to pick serverType.
	 */
	private String options() throws IOException {
		requestPhase = 0;
		
		request = appendCseq(new StringBuffer("OPTIONS ").append(url).toString());
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("OPTIONS")).toString();
		}
		
		return sendAndReceive(request, true);
	}

	/**
	 * Returns at once when no session is set up; in a tunnel the request goes base64 over the POST
	 * connection and no answer is read.
	 */
	private void teardown(boolean await) throws IOException {
		if(!setupDone) return;
		
		requestPhase = 4;
		
		// Address preference: aggregate control URL, then playUrl in a tunnel, else the URL.
		request = appendCseq(new StringBuffer("TEARDOWN ").append(aggregateControl != null ? aggregateControl : tunnelled ? playUrl : url).toString());
				
		try {
			request = new StringBuffer().append(request).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
		} catch(Exception e) {}
		
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("TEARDOWN")).toString();
		}
		
		if(!tunnelled) {
			sendAndReceive(request, await);
		} else {
			try {
				DSJUtils.logln(2, ">> to server: \n" + maskCredentials(request));

				tunnelOutput.write(DSJUtils.base64encode(new StringBuffer().append(request).append(lineBreak).append(lineBreak).toString().getBytes()));
				tunnelOutput.flush();
			} catch (Exception e) {}
		}
				
		// Cleared so that describe() and setup() run again for a later session.
		started = false;
		setupDone = false;
		described = false;
	}

	/**
	 * Used by the keep-alive and ping requests: on the control connection the answer is not read
	 * here, in a tunnel the text goes base64 over the POST connection.
	 */
	final void sendQuick(String request, boolean encode) throws Exception {
		if(!tunnelled) {
			sendAndReceive(request, false);
			
			return;
		}
		
		DSJUtils.logln(2, ">> to server: \n" + maskCredentials(request));

		tunnelOutput.write(DSJUtils.base64encode(request.getBytes()));
		tunnelOutput.flush();
	}
	
	/**
	 * Writes a request that ends with a blank line and, if asked, reads the answer, collecting
	 * more reads for long bodies and digging a status line out of interleaved data after a PLAY or
	 * PAUSE. On a 401 it records the challenge and throws DSJException("", 0) so the caller
	 * resends with digestHeader; other unexpected answers throw IOException.
	 */
	private String sendAndReceive(String request, boolean waitResponse) throws IOException {
		byte [] readBuffer = new byte[1500];
		String response;
		
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, maskCredentials(request + lineBreak));
				
		try {
			// A request ending "...User-Agent: x" gets CRLF CRLF; one already ending with a single
			// CRLF gets only one more.
			if (request.indexOf(lineBreak + lineBreak) != request.length() - 4) {
				if (request.lastIndexOf(lineBreak) == (request.length() - 2)) {
					request = request + lineBreak;
				} else {
					request = request + lineBreak + lineBreak;
				}
			}
		} catch (Exception e) {}
		
		try {
			out.write(request.getBytes());
		} catch (IOException e) {
			if (e.toString().indexOf("socket closed") == -1) {
				DSJUtils.logln("RTSPSource execute: " + e.toString());
			}
			 
			return null;
		}
			
		if(!waitResponse) {
			// "connection closed" is the value setup() treats as "nothing received".
			return "connection closed";
		}

		long ctm = System.currentTimeMillis();
		
		while(in.available() < 0 && System.currentTimeMillis() - ctm < timeout / 2) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception ex) {}
		}
		
		if(System.currentTimeMillis() - ctm > timeout / 2) {
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
		}
		
		// DESCRIBE answers of a wmServer or realServer are read until the SDP body, measured from
		// its first "v=", reaches the Content-Length.
		if(requestPhase == 1 && (wmServer || realServer)) {
			int bytesRead;
			
			bytesRead = in.read(readBuffer);

			response = new String(readBuffer, 0, bytesRead);
			
			try {
				if(requestPhase == 1 && response.toLowerCase().indexOf("content-length: ") > 0) {
					int start = response.toLowerCase().indexOf("content-length: ") + 16;
					int contentLength = Integer.valueOf(response.substring(start, response.indexOf("\r", start)));
					
					ctm = System.currentTimeMillis();
					
					while(response.length() - response.indexOf("v=") < contentLength) {
						while(in.available() < 0 && System.currentTimeMillis() - ctm < timeout / 10) {
							try {
								Thread.currentThread().sleep(100);
							} catch (Exception ex) {}
						}
						
		 				bytesRead = in.read(readBuffer);
		 				
						response = new StringBuffer().append(response).append(new String(readBuffer, 0, bytesRead)).toString();
					}
				}
			} catch(Exception e) {}
		} else {
			int bytesRead;
			
			try {
				bytesRead = in.read(readBuffer);
			} catch(SocketTimeoutException ex) {
				DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
			
				closeSource(true);
				throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
			}
			
			if(bytesRead < 0) {
				DSJUtils.logln(3, "RTSPSource execute - read eof");
									
				if(status != 3) {
					closeSource(true);
					
					throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
				} else {
					return "";
				}
			}
				
			response = new String(readBuffer, 0, bytesRead);
			
			int contentLength = -1;
			
			// For a 200 OK DESCRIBE answer the expected size is Content-Length plus headers, e.g.
			// headers whose blank line starts at index 120 and Content-Length 400 give 120+4+400 =
			// 524 characters.
			if (requestPhase == 1 && response.toLowerCase().indexOf("content-length:") != -1 && response.indexOf(" 200 OK") != -1) {
					contentLength = parseContentLength(response);
					int contentStartIndex = response.indexOf(lineBreak + lineBreak);
					
					contentLength = contentStartIndex > 0 ? contentLength + contentStartIndex + 4 : contentLength;
			}
			
			// Reading goes on while the content is short, while a read filled all 1500 bytes, or
			// while no line break appears in the last 10 characters; end of stream stops it.
			if((contentLength > 0 && response.length() < contentLength) ||
					(bytesRead == readBuffer.length || response.indexOf(lineBreak, response.length() - 10) < 0) && response.indexOf(" 200 OK") != -1)
			{	//some servers don't terminate their responses with a line break
											
				ctm = System.currentTimeMillis();
				
				while(contentLength > 0 && response.length() < contentLength || bytesRead == readBuffer.length || response.indexOf("\n", response.length() - 10) < 0) {
					while(in.available() < 0 && System.currentTimeMillis() - ctm < timeout / 10) {
						try {
							Thread.currentThread().sleep(100);
						} catch (Exception ex) {}
					}
					
					if((bytesRead = in.read(readBuffer)) != -1) {
						response = new StringBuffer().append(response).append(new String(readBuffer, 0, bytesRead)).toString();
					} else {
						break;
					}
				}
			}
		}
		
		// In interleaved mode a PLAY with the default range counts as accepted without looking at
		// the answer.
		if(request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") > 0 && transportMode == 1) {
			return " 200 OK";
		}		
		
		if(response.indexOf(" 200 OK") < 0) {
			// A PLAY with an explicit range or a PAUSE: reads repeat for up to timeout/2 until a
			// "200 OK" appears, each read cut from its "RTSP/" status line to the end of its
			// headers, since media frames may arrive first.
			if((request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") < 0) || request.indexOf("PAUSE") >= 0) {
				int bytesRead;
				
				ctm = System.currentTimeMillis();
				
				while(response.indexOf(" 200 OK") < 0 && (System.currentTimeMillis() - ctm < timeout / 2)) {
					bytesRead = in.read(readBuffer);
					
					if(bytesRead > 0) {
						response = new String(readBuffer, 0, bytesRead);
						
						int start = response.indexOf("RTSP/");
						int end = response.indexOf(lineBreak + lineBreak, start);
						
						if(start != -1) {
							response = response.substring(start, (end < 0 ? response.length() : end));
						}
					} else {
						try {
							Thread.currentThread().sleep(500);
						} catch(Exception e) {}
					}
				}
				
				if(System.currentTimeMillis() - ctm > 5000) {
					DSJUtils.logln(-1, "timeout");
				}
			} else if(response.indexOf("302 Found") == -1 && response.indexOf("RTSP/1.0 3") == -1) {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, response);

				if(response.indexOf("RTSP/1.0 401") != -1) {	//auth required
					// More than six requests sent on this connection means repeated refusals, so
					// authorization is given up.
					if(cseqNumber > 6) throw new IOException("authorization failed: " + response);
					
					readChallenge(response);
					
					// First 401: stored credentials lead straight to the resend signal; without
					// them bit 0x4000 fails at once, otherwise a dialog asks for user name and
					// password and then signals the resend.
					if(!digestAuth) {
						if(password != null && username != null) {
							digestAuth = true;
							
							throw new DSJException("", 0);
						}
	
						if((flags & 0x4000) != 0) {
							throw new IOException("authorization required: " + response);
						}

						LookAndFeel lf = null;
						
						try {
							lf = UIManager.getLookAndFeel();
							
							UIManager.setLookAndFeel(lookAndFeelClass);
						} catch(Exception e) {}
						
						JLabel prompt = new JLabel(dialogPrompt);
						JTextField login = new JTextField();
						JPasswordField pass = new JPasswordField();
						
						int result = JOptionPane.showConfirmDialog(null, new Object[] { prompt, login, pass }, dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, dialogIcon);
						
						if(lf != null) {
							try {
								UIManager.setLookAndFeel(lf);
							} catch(Exception e) {}
						}
						
						if(result == JOptionPane.OK_OPTION) {
							password = new String(pass.getPassword()).trim();
							username = login.getText().trim();
							
							digestAuth = true;
							
							throw new DSJException("", 0);
						} else {
							throw new IOException("invalid username / password");
						}
					} else {	//second trial failed
						// A 401 despite authorization: one more attempt is allowed when none was
						// made yet or the nonce changed, by signalling a resend during OPTIONS or
						// after a new nonce; otherwise the credentials are reported invalid.
						if(username != null && password != null) {
							if(!authAttempted || nonceChanged) {
								authAttempted = true;
								
								if(requestPhase == 0 || nonceChanged) {
									throw new DSJException("", 0);
								} else {
									throw new IOException("invalid username / password");
								}
							}
						}
				
						if((flags & 0x4000) != 0) {
							throw new IOException("authorization required: " + response);
						}
						
						throw new IOException("invalid username / password");
					}
					
				} else if(requestPhase < 5) {
					// From PLAY on, non-200 answers to OPTIONS or GET_PARAMETER are ignored; other
					// unexpected answers before phase 5 throw, while a seek PLAY in phase 10
					// passes.
					if (!(requestPhase >= 3 && (request.indexOf("OPTIONS") != -1 || request.indexOf("GET_PARAMETER") != -1))) {
						throw new IOException("invalid / unexpected return from server: " + response);
					}
				}
			} else {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, response);
				
				// A redirect with a Location header sets redirected, which describe() acts on; one
				// particular server banner also sets serverType 7.
				if(response.toLowerCase().indexOf("location") != -1) {	//session redirected
					redirected = true;
					
					if(response.indexOf("Google RTSP") != -1) serverType = 7;
					
					return response;
				}
			}
		}
		
		if(response.indexOf(" 200 OK") != -1) {
			DSJUtils.logln(2, "<< - from server");
			
			if(!realServer) {
				try {
					int startIndex = response.indexOf("RTSP/");
					int endIndex = response.lastIndexOf(lineBreak + lineBreak, startIndex);
						
					if (endIndex < 0) {
						endIndex = startIndex + 1;
						while (endIndex < response.length() && (
								response.getBytes()[endIndex] == '\n' 
								|| response.getBytes()[endIndex] == '\r' 
								|| ((response.getBytes()[endIndex] & 0xFF) >= ' ' 
									&& (response.getBytes()[endIndex] & 0xFF) < 200))) {		
							endIndex++;
						}
					}

					DSJUtils.logln(2, response.substring(startIndex, endIndex < 0 ? response.length() : endIndex).trim());
				} catch	(Exception e) {}
				
				DSJUtils.logln(2, "");
			} else {
				DSJUtils.logln(2, response);
			}
		}
		
		return response;
	}	
		
	/* reads scheme, realm and nonce of a 401 answer's WWW-Authenticate header */
	private void readChallenge(String response) {
		String authenticate = "WWW-Authenticate";
		// e.g. 'WWW-Authenticate: Digest realm="cam", nonce="abc"' gives scheme "Digest", realm
		// "cam" and nonce "abc"; basicAuth is true only for scheme Basic, and nonceChanged
		// compares the new nonce with the one kept before.
		String authenString = response.substring(response.indexOf(authenticate + ":") + authenticate.length() + 1).trim();
		
		try {
			authScheme = authenString.substring(0, authenString.indexOf(" ")).trim();
			basicAuth = authScheme.equalsIgnoreCase("basic");
			realm = authenString.substring(authenString.indexOf("realm=\"") + 7, authenString.indexOf("\"", authenString.indexOf("realm") + 8)).trim();
			nonceChanged = nonce != null && !nonce.equalsIgnoreCase(authenString.substring(authenString.indexOf("nonce=\"") + 7, authenString.indexOf("\"", authenString.indexOf("nonce") + 8)).trim());
			
			nonce = authenString.substring(authenString.indexOf("nonce=\"") + 7, authenString.indexOf("\"", authenString.indexOf("nonce") + 8)).trim();
			
			DSJUtils.logln(5, "requires authorization: scheme: " + authScheme + ", realm: " + realm + ", nonce: " + nonce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String appendCseq(String content) {
		return new StringBuffer(content).append(" RTSP/1.0").append(lineBreak).append("CSeq: ").append(cseqNumber++).toString();
	}
	
	/** Hides Basic credentials in request text that is about to be logged. */
	private static String maskCredentials(String text) {
		// Replaces the rest of every "Authorization: Basic " line with ***, e.g. "Authorization:
		// Basic dTpw" is logged as "Authorization: Basic ***".
		return text.replaceAll("(Authorization: Basic )[^\\r\\n]*", "$1***");
	}
	
	/**
	 * Returns an Authorization header that starts with a line break so callers can append it
	 * directly. For Basic it encodes "user:password"; for Digest it computes HA1 =
	 * MD5(user:realm:password), HA2 = MD5(method:digestUri) and response = MD5(HA1:nonce:HA2),
	 * each as lowercase hex.
	 */
	private String digestHeader(String cmd) {
		if(basicAuth) {
			String loginString = new StringBuffer().append(username).append(":").append(password).toString();
			String base64Login = new String(DSJUtils.base64encode(loginString.getBytes()));
			
			return new StringBuffer().append(lineBreak).append("Authorization: Basic ").append(base64Login).toString();
		}
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			MessageDigest md51 = MessageDigest.getInstance("MD5");

			StringBuffer temp = new StringBuffer();
			
			byte [] digest = md51.digest(new String(new StringBuffer().append(username).append(":").append(realm).append(":").append(password).toString()).getBytes());
			String hex = null;
		
			for(int i = 0; i < digest.length; i++) {
				// Each byte becomes two hex digits: a "0" is put in front and the last two
				// characters kept, e.g. 0x0a gives "0a" and 0xff gives "0ff", hence "ff".
				hex = new StringBuffer("0").append(Integer.toHexString(0xFF & digest[i])).toString();
				temp.append(hex.substring(hex.length() - 2));
			}
			
			String ha1 = temp.toString();
			
			temp.setLength(0);
			
			md51.reset();
			digest = md51.digest(new String(new StringBuffer().append(cmd).append(":").append(digestUri).toString()).getBytes());

			for(int i = 0; i < digest.length; i++) {
				hex = new StringBuffer("0").append(Integer.toHexString(0xFF & digest[i])).toString();
				temp.append(hex.substring(hex.length() - 2));
			}
			
			String ha2 = temp.toString();
		
			md5.update(ha1.getBytes());
			md5.update(new String(new StringBuffer(":").append(nonce).append(":").toString()).getBytes());

			digest = md5.digest(ha2.getBytes());
			
			temp.setLength(0);

			for(int i = 0; i < digest.length; i++) {
				hex = new StringBuffer("0").append(Integer.toHexString(0xFF & digest[i])).toString();
				temp.append(hex.substring(hex.length() - 2));
			}
			
			String response = temp.toString();
			
			String result = new StringBuffer()
					.append(lineBreak)
					.append("Authorization: Digest username=\"")
					.append(username)
					.append("\", realm=\"")
					.append(realm)
					.append("\", nonce=\"")
					.append(nonce)
					.append("\", uri=\"")
					.append(digestUri)
					.append("\", response=\"")
					.append(response)
					.append("\"")
				.toString();
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty string on failure, so callers append nothing.
		return "";
	}

	/**
	 * Rebuilds the channel list from an SDP text: the server type and name come first, then
	 * session-level multicast address, RTCP settings and aggregate control, then one RTPChannel
	 * per media section whose payload type, track URL and track id are read from that section.
	 * Earlier channels are closed first, so a second DESCRIBE replaces them.
	 */
	private void parseSdp(String sdp) {
		if(channels.size() > 0) {
			for(int i = 0; i < channels.size(); i++) {
				try {
					((RTPChannel)channels.get(i)).close();
				} catch(Exception e) {}
			}
			
			channels.removeAllElements();
		}

		// A tool attribute naming a known server sets serverType 2 and takes the server name from
		// it; other markers pick other types, and the name then comes from a "server:" line or the
		// s= line.
		if(sdp.indexOf("a=tool:LIVE555") != -1 || sdp.indexOf("a=tool:LIVE.COM Streaming Media") != -1) {
			serverType = 2;
			serverName = sdp.substring(sdp.toLowerCase().indexOf("a=tool:") + 7, sdp.toLowerCase().indexOf(lineBreak, sdp.toLowerCase().indexOf("a=tool:"))).trim();
		} else {
			if(sdp.indexOf("DSS") > 0) {
				serverType = 0;
			} else if(sdp.indexOf("QTSS") > 0) {
				serverType = 1;
			} else if(sdp.indexOf("RealServer") > 0) {
				serverType = 6;
			} else if (sdp.toLowerCase().indexOf("bitcontrol") > 0) {
				serverType = 8;
			}

			if(sdp.toLowerCase().indexOf("server:") != -1) {
				serverName = sdp.substring(sdp.toLowerCase().indexOf("server:") + 7, sdp.toLowerCase().indexOf(lineBreak, sdp.toLowerCase().indexOf("server:"))).trim();
			} else if (sdp.toLowerCase().indexOf("s=") != -1) {
				serverName = sdp.substring(sdp.toLowerCase().indexOf("s=") + 2, sdp.toLowerCase().indexOf("\n", sdp.toLowerCase().indexOf("s="))).trim();
			}
		}
		
		parseRange(sdp);
		
		// Splits at each line starting with "m=": parts[0] is the session section, parts[i] media
		// section i without its "m=".
		String [] parts = sdp.split("(?m)^m=");
		
		try {
			int idx;
			
			if((idx = parts[0].indexOf("c=IN IP4 ")) != -1) {
				String addr = parts[0].substring(idx + 9, DSJUtils.getNextLineBreak(parts[0], idx));

				if(DSJUtils.isMulticast(addr)) {
					DSJUtils.logln(3, "sdp switched multicast: " + addr);
					
					sdpMulticast = true;
				
					serverHost = addr;
					
					if(addr.indexOf("/") != -1) {	//ttl
						serverHost = addr.split("/")[0];
						
						try {
							ttl = new Integer(addr.split("/")[1]) ;
						} catch(Exception e) {}
					}
				}
			}
		} catch(Exception e) {}
		
		try {
			// Session-level RTCP in unicast reflection mode: the source-filter address becomes the
			// first RTCP source and each section's media port its RTCP port.
			if(parts[0].indexOf("a=rtcp") != -1) {
				if(rtcpSources == null){
					rtcpSources = new String[parts.length - 1];
					rtcpPorts = new int[parts.length - 1];
				}
				
				if(parts[0].indexOf("unicast") != -1 && parts[0].indexOf("reflection") != -1) {
					int referenceSourceIdx = parts[0].indexOf("a=source-filter: incl IN IP4 * ");
					int sourceEndIdx = DSJUtils.getNextLineBreak(parts[0], referenceSourceIdx);
						
					if (referenceSourceIdx >= 0 && sourceEndIdx != -1) rtcpSources[0] = parts[0].substring(referenceSourceIdx + 30, sourceEndIdx).trim();
						
					parseRtcpPorts(parts, 1);
				} else if(parts[0].indexOf("unicast") != -1 && parts[0].indexOf("rsi") != -1) {
					DSJUtils.logln("Distribution Source Feedback Summary mode not supported");
						
				}
			}
		} catch(Exception e) {
			DSJUtils.logErr(e, null);
		}
		
		try {
			if(parts[0].indexOf("a=control:") != -1) {	//aggregate control url
				int nam = parts[0].indexOf("a=control:") + 10;
				aggregateControl = parts[0].substring(nam, DSJUtils.getNextLineBreak(parts[0], nam));
				
				if(aggregateControl.indexOf("*") == -1) {
					aggregateControl = aggregateControl.indexOf("rtsp://") < 0 && aggregateControl.indexOf("http://") < 0 ? path + (path.lastIndexOf("/") == path.length() - 1 ? "" : "/") + aggregateControl : aggregateControl;
				} else {
					aggregateControl = null;
				}
			}
		} catch(Exception e) {}
		
		for(int pc = 1; pc < parts.length; pc++) {
			// A section without CRLF switches lineBreak to "\n" for this section; the end of the
			// loop restores it.
			if(parts[pc].indexOf(lineBreak) < 0) {
				lineBreak = "\n";
			}
			
			String trackId = null;
			
			// Payload type is the last number on the media line, e.g. "video 0 RTP/AVP 96\r\n":
			// starting three characters before LF and walking back to the space gives " 96\r",
			// trimmed to "96". A longer span keeps the last three characters; any error gives
			// "97".
			try {
				int startIdx = parts[pc].indexOf("\n") - 3;
				int endIdx = parts[pc].indexOf("\n");
				
				while(!parts[pc].substring(startIdx, startIdx + 1).equalsIgnoreCase(" ")) {
					startIdx--;
				}
				
				if(endIdx - startIdx <= 5) {
					trackId = parts[pc].substring(startIdx, endIdx).trim();
				} else {
					trackId = parts[pc].substring(parts[pc].indexOf("\n") - 3, parts[pc].indexOf("\n")).trim();
				}
			} catch (Exception ex) {
				trackId = "97";
			}
			
			int payloadType = Integer.valueOf(trackId);
			
			if(trackUrls == null) {
				trackUrls = new String[parts.length - 1];
			}
			
			if(!wmServer) {
				int nam = parts[pc].indexOf("a=control:") + 10;
				int end = DSJUtils.getNextLineBreak(parts[pc], nam);
				
				if(end < 0) {
					end = parts[pc].length();
				}
				
				trackUrls[pc - 1] = parts[pc].substring(nam, end).trim();
				trackUrls[pc - 1] = trackUrls[pc - 1].indexOf("rtsp://") < 0 && trackUrls[pc - 1].indexOf("http://") < 0 ? (
					aggregateControl != null ? 
							(aggregateControl + (aggregateControl.lastIndexOf("/") == aggregateControl.length() - 1 ? "" : "/") + trackUrls[pc - 1])
								: (path + (path.lastIndexOf("/") == path.length() - 1 ? "" : "/") + trackUrls[pc - 1])) :
										trackUrls[pc - 1];
				
				// The trailing digits of the track URL, before any '?', become trackId, e.g.
				// ".../trackID=12" gives "12"; b walks left while substring(b, a) still parses as
				// a number.
				int b = trackUrls[pc - 1].length() - 1;
				
				if(trackUrls[pc - 1].indexOf("?") != -1) {
					b = trackUrls[pc - 1].indexOf("?") - 1;	//param after trackId
				}
				
				int a = b + 1;
					
				while(b > 0) {
					try {
						Integer.parseInt(trackUrls[pc - 1].substring(b, a));
						
						b--;
					} catch(Exception e) {
						break;
					}
				}
				
				try {
					trackId = trackUrls[pc - 1].substring(b + 1, a).trim();
				} catch(Exception e) {
					trackId = String.valueOf(pc);
				}
				
				// Proxied sources store the payload type negated.
				RTPChannel channel = new RTPChannel(this, trackId, proxied ? -payloadType : payloadType, channels.size(), flags);
				
				if(trackId.length() == 0) trackId = String.valueOf(pc);
				
				// Only channels configureChannel accepts are added, and each gets the current list
				// size as its number, so numbers stay dense.
				if(configureChannel(channel, parts[pc])) {
					channels.addElement(channel);
				}
			} else {
				int streamNameIdx = parts[pc].indexOf("a=control:") + 10;
				String streamName = parts[pc].substring(streamNameIdx, parts[pc].indexOf("\r", streamNameIdx));

				boolean doAdd = true;
				
				// wmServer: a new channel goes in front of the first channel whose track id
				// contains "rtx", so those stay at the end.
				for(int i = 0; i < channels.size(); i++) {
					if(((RTPChannel)channels.get(i)).getTrackID().indexOf("rtx") >= 0) {
						RTPChannel channel = new RTPChannel(this, streamName, proxied ? -payloadType : payloadType, pc, flags);
						
						if(configureChannel(channel, parts[pc])) {
							channels.insertElementAt(channel, i);
							
							doAdd = false;
							
							break;
						}
					}
				}
				
				if(doAdd) {
					RTPChannel channel = new RTPChannel(this, streamName, proxied ? -payloadType : payloadType, channels.size(), flags);
					
					if(configureChannel(channel, parts[pc])) {
						channels.addElement(channel);
					}
				}
			}
			
			if(lineBreak.equalsIgnoreCase("\n")) {
				lineBreak = "\r\n";
			}
			
		}
		
		// -955 marks an SDP without usable channels; tunnelHttp sets the same code when it finds
		// none.
		if(channels.size() == 0) {
			errorCode = -955;
		}
	}
	
	/**
	 * e.g. "Session: 12345678;timeout=60\r\n" gives "12345678"; cutting at ';' keeps the timeout
	 * out. sessionIds is created on the first call, sized to the channels present then.
	 */
	private void parseSession(String response, int idx) {
		int start = response.indexOf("Session: ");
		
		if(sessionIds == null) {
			sessionIds = new String[channels.size()];
		}
		
		if(!wmServer) {
			try {
				if(start < 0) return;
				
				int end;
				
				if(serverType != 6) {
					end = response.indexOf(lineBreak, start);
					
					if(end < 0) end = response.indexOf("\n", start);
					if(end < 0) end = response.indexOf("\r", start);
					if(end < 0) end = response.indexOf(";", start);
					if(end < 0) end = response.indexOf("Transport");
					if(end < 0) end = response.length();
					
					if (response.indexOf(";", start) != -1 && response.indexOf(";", start) < end) {
						end = response.indexOf(";", start);	//session timeout may follow
					}
				} else{
					end = response.indexOf("\n", start);
					
					if(end < 0) end =  response.indexOf("\r", start);
					if(end < 0) end =  response.indexOf("-", start) + 2;
				}

				sessionIds[idx] = response.substring(start + 9, end).trim();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			sessionIds[idx] = response.substring(response.indexOf("Session:") + 8, response.indexOf(";", response.indexOf("Session:"))).trim();
		}
	}
	
	/**
	 * e.g. "timeout=60\r\n" gives 60; the local timeout hides the field. A value followed by ';'
	 * on the same line fails to parse and gives -1.
	 */
	private int parseTimeout(String response) {
		int timeout_start_idx = response.toLowerCase().indexOf("timeout=");
		int integer_end_idx = 0, timeout = -1;
		
		if(timeout_start_idx < 0) return -1;
		
		timeout_start_idx += 8;
		integer_end_idx = response.indexOf(lineBreak, timeout_start_idx);
		
		if(integer_end_idx < 0) {
			integer_end_idx = response.indexOf("\n", timeout_start_idx);
		}
		
		if(integer_end_idx < 0) {
			return -1;
		}
		
		try {
			timeout = new Integer(response.substring(timeout_start_idx, integer_end_idx));
		} catch (Exception e) {
			timeout = -1;
		}
		
		return timeout;
	}
	
	/**
	 * e.g. "server_port=6970-6971;ssrc=..." gives {6970, 6971} on the first call; later calls copy
	 * the array and append two ports. Falls back to "port=", then "ports="; any error gives {554}.
	 */
	private int [] parseServerPorts(String response) {
		try {
			int start = response.indexOf("server_port=") + 12;
			
			if(response.indexOf("server_port=") < 0 && (start = response.indexOf("port=") + 5) == 4 && response.indexOf("port=") < 0) {
				start = response.indexOf("ports=") + 6;
			}
			
			int end;
			
			if((end = response.indexOf(";", start)) < 0 || DSJUtils.getNextLineBreak(response, start) != -1 && DSJUtils.getNextLineBreak(response, start) < end) {
				end = DSJUtils.getNextLineBreak(response, start);
			}
			
			if(end < 0) end = response.length();
			
			String [] ports = response.substring(start, end).trim().split("-");
			
			if(serverPorts == null) {	//first call
				return ports.length == 1 ? new int[] {Integer.valueOf(ports[0])} : new int [] {Integer.valueOf(ports[0]), Integer.valueOf(ports[1])};
			} else {
				int [] temp = new int[serverPorts.length + 2];
				System.arraycopy(serverPorts, 0, temp, 0, serverPorts.length);
				
				temp[temp.length - 2] = Integer.valueOf(ports[0]);
				temp[temp.length - 1] = Integer.valueOf(ports[1]);
				
				return temp;
			}
		} catch(Exception e) {
			DSJUtils.logln("getServerPorts " + e.toString());
		}
		
		return new int[] {554};
	}

	private String parseServerAddress(String response) {
		String host;
		int nam, end;
		
		if(response.toLowerCase().indexOf("source=") >= 0 && response.toLowerCase().indexOf("destination=") == -1) {
			host = response.substring(response.indexOf("source=") + 7, response.indexOf(";", response.indexOf("source="))).trim();

			try {
				if(host.indexOf("192.168") != -1 && !(url.indexOf("192.168") >= 0 || (flags & FORCE_SDP_IP) != 0)) {
					return parseUrlPart(url, 1);
				}
			} catch (Exception ex) {}
			
			return host;
		}
		
		int ipPrefixIdx = response.toLowerCase().indexOf("destination=");

		if(ipPrefixIdx != -1) {
			nam = ipPrefixIdx + 12;
			end = response.toLowerCase().indexOf(";", nam);
	
			boolean ipSet = false;
			
			int ttlStart = -1, ttlEnd = 0;
			
			if(response.toLowerCase().indexOf("/", nam) < end && response.toLowerCase().indexOf("/", nam) != -1) {
				end = response.toLowerCase().indexOf("/", nam);
				ipSet = true;
			}
			
			try {
				if(ipSet) {
					ttlStart = end + 1;
					
					if((ttlEnd = response.toLowerCase().indexOf(";", ttlStart)) < 0) {
						ttlEnd = DSJUtils.getNextLineBreak(response, ttlStart);
					}
				} else if(response.toLowerCase().indexOf("ttl=", nam) != -1){
					ttlStart = response.toLowerCase().indexOf("ttl=", nam) + 4;
					
					if((ttlEnd = response.toLowerCase().indexOf(";", ttlStart)) < 0) {
						ttlEnd = DSJUtils.getNextLineBreak(response, ttlStart);
					}
				}
				
				if(ttlStart > 0 && ttlEnd > 0) {
					for(int j = 0; j < ttls.length; j++) {
						ttls[j] = new Integer(response.substring(ttlStart, ttlEnd));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return response.substring(nam, end);
		}
		
		return DSJUtils.parseURL(url, 1, "localhost");
	}

	private void parseContentBase(String response) {
		response = response.toLowerCase();
		
		int baseIdx;
		
		if((baseIdx = response.indexOf("content-base:")) != -1) {
			int nam = response.indexOf("://", baseIdx) + 3;

			if(nam == 2) {
				nam = response.indexOf("content-base:") + 14;
			}
			
			int end = response.indexOf(":", nam);
			int temp = end;
			
			if((temp = response.indexOf("/", nam)) > 0 && (temp < end || end == -1)) {
				end = temp;
			}
			
			serverHost = response.substring(nam, end);
			
			if(serverHost.indexOf("192.168") != -1 && !(url.indexOf("192.168") >= 0 || (flags & FORCE_SDP_IP) != 0)) {
				serverHost = parseUrlPart(url, 1);
			}
		}
		
		// A vendor name in the answer turns pinging on with a GET_PARAMETER every 280 keep-alive
		// ticks.
		if(response.indexOf("pelco") != -1) {
			pingEnabled = true;			
			pingInterval = 280;
			
			DSJUtils.logln(5, "Vendor specific (Pelco): setting up GET_PARAMETER ping at " + 300 + " sec interval");			
		}
	}

	/**
	 * e.g. "interleaved=2-3;" sets 2 and 3 on channel idx; any parse error leaves the channel
	 * unchanged.
	 */
	private void parseInterleaved(String response, int idx) {
		if(response.indexOf("interleaved=") < 0) return;
		
		try {
			int strIdx, endIdx;
			strIdx = response.indexOf("interleaved=") + 12;
			
			if ((endIdx = response.indexOf(";", strIdx)) < 0) {
				endIdx = response.indexOf("\n", response.indexOf("interleaved=") + 12);
			}
			
			String str = response.substring(response.indexOf("interleaved=") + 12, endIdx);
			((RTPChannel)channels.get(idx)).setInterleavedChannels(Integer.parseInt(str.split("-")[0]), Integer.parseInt(str.split("-")[1]));
		} catch	(Exception e) {}
	}
	
	/**
	 * An open-ended range ("npt=now-", "npt=0-" or "npt=0.x-" with nothing after the dash) makes
	 * the source live: default timeout, initial buffer time, no seeking. Otherwise
	 * "a=range:npt=0-120.5" gives a duration of 120500 ms.
	 */
	private void parseRange(String sdp) {
		try {
			if(sdp.indexOf("a=range:npt=") == -1) return;
					
			if(sdp.indexOf("a=range:npt=now-") != -1 || sdp.indexOf("a=range:npt=0-" + lineBreak) != -1 || sdp.indexOf("a=range:npt=0-\n") != -1 
					|| sdp.indexOf("a=range:npt=0.") != -1 && sdp.indexOf("-", sdp.indexOf("a=range:npt=")) != -1
						&& sdp.substring(sdp.indexOf("-", sdp.indexOf("a=range:npt=")) + 1, DSJUtils.getNextLineBreak(sdp, sdp.indexOf("-", sdp.indexOf("a=range:npt=")))).length() == 0 
					) {	//open ended
				DSJUtils.logln(4, "RTSP: source is live");
				
				liveSource = true;
				
				applyDefaultTimeout();
							
				applyBufferTime(initialBufferTime);
				
				seekable = false;
			} else {
				int idx = sdp.indexOf("a=range:npt=");
				int end = DSJUtils.getNextLineBreak(sdp, idx);
				String toParse = sdp.substring(idx + 12, end);
				
				String [] parts = toParse.split("-");
				
				if(parts.length > 1) {
					duration = (int)(Float.valueOf(parts[1].trim()).floatValue() * 1000f - Float.valueOf(parts[0].trim()).floatValue() * 1000f);
				}
			}
		} catch(Exception e) {}
	}

	private static String parseUrlPart(String url, int code) {
		int startIdx = url.indexOf("//") + 2;
		
		if(startIdx == 1)	// no protocol specifier
			startIdx = 0;
			
		switch(code) {
			case 0: 
				return url.substring(0, startIdx);
			case 1: 
				try {
					return url.substring(startIdx, url.indexOf(":", startIdx));
				} catch(Exception e) {
					return url.substring(startIdx, url.indexOf("/", startIdx) < 0 ? url.length() : url.indexOf("/", startIdx));
				}
			case 2:
				try {
					if(url.indexOf(":", startIdx) < 0) return "554";
					
					String temp = url.substring(url.indexOf(":", startIdx) + 1, url.indexOf("/", startIdx));
					
					if(temp.indexOf(":") == -1) return temp;
					return temp.substring(temp.indexOf(":") + 1);
				} catch(Exception e) {
					return "554";
				}
			case 4:
				try {
					if(url.indexOf(":", startIdx) < 0) return url.substring(url.indexOf("/", startIdx));
					return url.substring(url.indexOf("/", url.indexOf(":", startIdx)));
				} catch(Exception e) { break; }
		}

		return "?";
	}

	/**
	 * e.g. a section "audio 5004 RTP/AVP 0" stores 5004 as that section's RTCP port; a section
	 * that fails to parse is skipped.
	 */
	private void parseRtcpPorts(String [] parts, int cTyp) {
		for(int pc = 1; pc < parts.length; pc++) {
			try {
				int start = parts[pc].indexOf("audio") >= 0 ? parts[pc].indexOf("audio ") + 6 : parts[pc].indexOf("video ") + 6;
				int end = parts[pc].indexOf(" ", start);
					
				rtcpPorts[pc - 1] = Integer.valueOf(parts[pc].substring(start, end).trim());
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Sets media type and codec info of a channel from its SDP section. Returns false only when
	 * bit 0x800 drops an audio section; errors are printed and still yield true.
	 */
	private boolean configureChannel(RTPChannel channel, String part) {
		try {
			int srvMediaType = -1;
			
			// Sections starting with "OTHER" are treated like video.
			if(part.substring(0, 5).equalsIgnoreCase("video") || part.substring(0, 5).equalsIgnoreCase("OTHER")) {
				int idx = part.indexOf(" ", part.indexOf("a=rtpmap"));
				String fcc;
				
				// The four characters after the space that follows "a=rtpmap", e.g. "a=rtpmap:96
				// H264/90000" gives "H264"; without rtpmap the static payload type table decides.
				if(part.indexOf("a=rtpmap") >= 0 && idx >= 0) {
					fcc = part.substring(idx + 1, idx + 5);
				} else {
					fcc = payloadTypeToFcc(channel.getPayloadType());
				}
	 			
				DSJUtils.logln(6, "video fcc: " + fcc);
				
				int tfo = 0;
				
				if(fcc.toUpperCase().indexOf("X-") < 0) {	//lookup by fcc
					if(fcc.equalsIgnoreCase("H263")) {
						srvMediaType = DSJUtils.subTypeFromFCC("H263");
						
						// H263 followed by "-1998" or "-2000" keeps that version in fcc, which is
						// passed to the channel as codec info at the end.
						try {
							String version = part.substring(part.indexOf(fcc) + 4, part.indexOf(fcc) + 9);
							
							if(version.equalsIgnoreCase("-1998") || version.equalsIgnoreCase("-2000")) {
								fcc = fcc + version;
							}
						} catch(Exception e) {
							DSJUtils.logln(e.toString());
						}
					} else if(fcc.equalsIgnoreCase("MPV ")) {
						srvMediaType = 44;
						tfo = 2;
					} else {								
						srvMediaType = DSJUtils.subTypeFromFCC(fcc);
						tfo = 0;
					}
				} else {
					srvMediaType = videoSubtypeFromX(0, part.substring(idx, part.indexOf("\r", idx)));
				}

				DSMediaType tag = new DSMediaType(DSMediaType.MT_VIDEO, srvMediaType, tfo);

				int x, y = 0, time = -1;
				float frameRate = -1.0f;
				
				try {
					// Clock rate after the '/' of the rtpmap line, e.g. 90000 for "H264/90000".
					channel.setClockRate(Integer.valueOf(part.substring(part.indexOf("/", idx) + 1, part.indexOf("\r", idx))));
				} catch (Exception e) {}
				
				// e.g. "a=framesize:96 640-480" gives 640 by 480; "a=cliprect:0,0,480,640" gives
				// width 640 from the fourth value and height 480 from the third.
				if((idx = part.indexOf("a=framesize")) > 0) {
					String temp = part.substring(part.indexOf(" ", idx) + 1, part.indexOf("\r", idx));
					x = Integer.valueOf(temp.split("-")[0]);
					y = Integer.valueOf(temp.split("-")[1]);
				
					tag.configureVideoType(x, y, time, frameRate);
				} else if((idx = part.indexOf("a=cliprect")) > 0) {
					String temp = part.substring(part.indexOf(":", idx) + 1, part.indexOf("\r", idx));
					x = Integer.valueOf(temp.split(",")[3]);
					y = Integer.valueOf(temp.split(",")[2]);
					
					tag.configureVideoType(x, y, time, frameRate);
				}
				
				// A frameRate option overrides the SDP value; FORCE_SDP_FRAMERATE with no frame
				// rate anywhere is removed from flags with a log line.
				if((idx = part.indexOf("a=framerate:")) > 0 || frameRateText != null) {
					try {
						if(frameRateText != null) {
							frameRate = new Float(frameRateText).floatValue();
						} else {
							frameRate = new Float(part.substring(idx + 12, part.indexOf("\n", idx))).floatValue();
						}
						
						tag.setFrameRate(frameRate);
					} catch(Exception e) {}
				} else if((flags & FORCE_SDP_FRAMERATE) != 0) {
					DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp");
					
					flags &= ~ FORCE_SDP_FRAMERATE;
				}
				
				// With an fmtp line the type is set first, then dsj options and flag bits are
				// handed over as "_%name=value" strings, with the fmtp line itself placed between
				// the option strings and the flag-driven ones.
				if(part.indexOf("a=fmtp:") != -1 && srvMediaType != DSJUtils.subTypeFromFCC("H263") && srvMediaType != 149) {
					channel.setMediaType(tag);
	
					int end = part.indexOf("\r", part.indexOf("a=fmtp:"));
						
					if(end < 0) {
						end = part.indexOf("\n", part.indexOf("a=fmtp:"));
					}
					
					if (end < 0) {
						end = part.length();
					}
						
					if(videoSubType != null) {
						channel.setSDPCodecInfo("_%subType=" + videoSubType);
					}
						
					if(sendAud != -1) {
						channel.setSDPCodecInfo("_%sendAUD=" + (sendAud > 0 ? "true" : "false"));
					}
						
					if(epbValue != -1) {
						channel.setSDPCodecInfo("_%EPB=" + epbValue);
					}
					
					if(outOfBandSps != -1) {
						channel.setSDPCodecInfo("_%outOfBandSPS=" + (outOfBandSps > 0 ? "true" : "false"));
					}
					
					if((flags & 0x100000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("H264")) {
						channel.setSDPCodecInfo("_%forceInlineSPS=true");
					}
					
					channel.setSDPCodecInfo(part.substring(part.indexOf("a=fmtp:"), end).trim());
						
					if(readUserData && (tag.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || tag.getSubType() == DSJUtils.subTypeFromFCC("H264"))) {
						channel.setSDPCodecInfo("_%readUserData=true");
					}
						
					if(blockSizeSet && tag.getSubType() == DSJUtils.subTypeFromFCC("H264")) {
						channel.setSDPCodecInfo("_%extendedPackets=true");
					}
						
					if((flags & 0x80000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("H264")) {
						channel.setSDPCodecInfo("_%ommitSPS=true");
					}
						
					if((flags & 0x200000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("H264")) {
						channel.setSDPCodecInfo("_%passInlineSPS=true");
					}					
						
					if((flags & 0x100000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) {
						channel.setSDPCodecInfo("_%mp2Info=true");
					}				
						
					if((flags & 0x80000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) {
						channel.setSDPCodecInfo("_%ommitVOL=true");
					}
						
					if((flags & 0x200000) != 0 && tag.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) {
						channel.setSDPCodecInfo("_%skipUserData=true");
					}
	
				} else if(srvMediaType == 149 && embeddedSdp != null) {
					// Only the first channel of type 149 with embedded SDP takes the stream type;
					// later ones return at once without a media type.
					if(inlineSpsSeen) return true;
					
					tag = new DSMediaType(DSMediaType.MT_STREAM, 20, -1);
					
					inlineSpsSeen = true;
				} else {
					try {
						channel.setMediaType(tag);
					} catch(Exception e) {
						errorCode = -1100;
						
						closeSource(true);
						
						throw e;
					}
				}
				
				if(fcc.toLowerCase().indexOf("h263-") != -1) {
					channel.setSDPCodecInfo(fcc);
				}
				
				return true;
				
			} else if(part.substring(0, 5).equalsIgnoreCase("audio")) { 
				
				String fcc;
				
				// Bit 0x800 drops audio: the channel is closed and false returned, so it is never
				// added.
				if ((flags & 0x800) != 0) {
					DSJUtils.logln(4, "removing audio track");
									
					if (channels.contains(channel)) {
						channels.remove(channel);
					}
					
					channel.close();
					
					return false;
				}
						
				int idx = part.indexOf(" ", part.indexOf("a=rtpmap"));
				
				// Payload types below 18 use the static table; e.g. "a=rtpmap:97
				// mpeg4-generic/48000/2" gives fcc "mpeg4-generic".
				if(part.indexOf("a=rtpmap") >= 0 && idx >= 0 && channel.getPayloadType() >= 18) {
					fcc = part.substring(idx + 1, part.indexOf("/", idx));
				} else {
					fcc = payloadTypeToFcc(channel.getPayloadType());
				}
				
				DSJUtils.logln(6, "audio fcc: " + fcc);
				
				if(fcc.toUpperCase().indexOf("X-") < 0) {
					if(fcc.trim().equalsIgnoreCase("MPA")) {
						srvMediaType = 0x50;
					} else if(fcc.equalsIgnoreCase("mpeg4-generic")) {
						if(part.indexOf("a=fmtp:", idx) > 0 && part.indexOf("AAC", idx) > 0) {
							srvMediaType = 255;
						}
					} else if(fcc.equalsIgnoreCase("mp4a-latm")) {
						if(part.indexOf("a=fmtp:", idx) > 0) {
							srvMediaType = 256;
						}					
					} else if(fcc.equalsIgnoreCase("AMR")) {
						if(part.indexOf("a=fmtp:", idx) > 0) {
							srvMediaType = 1919770995;
						}
					} else  {
						srvMediaType = DSJUtils.subTypeFromFCC(fcc);
					}
				} else {
					srvMediaType = videoSubtypeFromX(1, part.substring(idx, part.indexOf("\r", idx)));
				}
				
				DSMediaType tag = new DSMediaType(DSMediaType.MT_AUDIO, srvMediaType, 0);
				
				try {
					if(part.indexOf("a=rtpmap:") != -1) {
						String temp = part.substring(part.indexOf("/", idx) + 1, part.indexOf("\r", idx));
														
						if(temp.split("/").length > 0) { 
							// e.g. "48000/2" gives rate 48000 and 2 channels, one channel when no
							// second value follows; a rate of 90000 is passed as -1 and not set as
							// clock rate.
							int sdpSampleRate = Integer.valueOf(temp.split("/")[0]);
							
							if (sdpSampleRate == 90000) {
								sdpSampleRate = -1;
							}
			
							tag.configureAudioType(sdpSampleRate, -1, temp.split("/").length > 1 ? Integer.valueOf(temp.split("/")[1]) : 1, -1);
			
							if (sdpSampleRate > 0) {
								channel.setClockRate(sdpSampleRate);
							}
						}
					}
				} catch(Exception e) { DSJUtils.logln(1, "sdpRate - " + e.toString()); }
				
				if(fcc.indexOf("G726") != -1 && fcc.indexOf("-") != -1) {
					try {
						// e.g. "G726-32" gives 32 / 8 = 4 bytes.
						tag.setBitDepth(new Integer(fcc.substring(fcc.indexOf("-") + 1).trim()).intValue() / 8);
					} catch(Exception e) {}
				}
				
				if (part.indexOf("a=fmtp:") != -1 && srvMediaType != 149) {
					channel.setMediaType(tag);
					channel.setSDPCodecInfo(part.substring(part.indexOf("a=fmtp:"), part.indexOf("\r", part.indexOf("a=fmtp:"))));
				} else if (srvMediaType == 149 && embeddedSdp != null)  {
					if(inlineSpsSeen) return true;
					
					tag = new DSMediaType(DSMediaType.MT_STREAM, 20, -1);
					
					inlineSpsSeen = true;
				} else {
					channel.setMediaType(tag);
				}	
			
				// Without fmtp the payload type number itself becomes the codec info.
				if(part.indexOf("a=fmtp:") < 0) {
					channel.setSDPCodecInfo(String.valueOf(channel.getPayloadType()));
				}
				
			}
	  
			return true;
		} catch(Exception e) {
			e.printStackTrace(); 
		}
		
		return true;
	}
		
	/**
	 * Static RTP payload type assignments as four-character codes, padded with spaces where
	 * shorter; types not listed give null.
	 */
	private static String payloadTypeToFcc (int pt) {
		String retFcc = null;
		
		switch (pt) {
		case 0:
			retFcc = "PCMU";
			
			break;
		case 1:
			retFcc = "1016";
			
			break;
		case 2:
			retFcc = "G721";
			
			break;
		case 3:
			retFcc = "GSM ";
			
			break;
		case 4:
			retFcc = "G723";
			
			break;
		case 5:
			retFcc = "DVI4";
			
			break;
		case 6:
			retFcc = "DVI4";
			
			break;
		case 7:
			retFcc = "LPC ";
			
			break;
		case 8:
			retFcc = "PCMA";
			
			break;
		case 9:
			retFcc = "G722";
			
			break;
		case 10:
			retFcc = "L16 ";
			
			break;
		case 11:
			retFcc = "L16 ";
			
			break;
		case 12:
			retFcc = "QCEL";
			
			break;
		case 13:
			retFcc = "CN  ";
			
			break;
		case 14:
			retFcc = "MPA ";
			
			break;
		case 15:
			retFcc = "G728";
			
			break;
		case 16:
			retFcc = "DVI4";
			
			break;
		case 17:
			retFcc = "DVI4";
			
			break;
		case 18:
			retFcc = "G729";
			
			break;
		case 26:
			retFcc = "JPEG";
			
			break;
		case 28:
			retFcc = "nv  ";
			
			break;
		case 31:
			retFcc = "H261";
			
			break;
		case 32:
			retFcc = "MPV ";
			
			break;
		case 33:
			retFcc = "MP2T";
			
			break;
		case 34:
			retFcc = "H263";
			
			break;
		case 36:
			retFcc = "H263";
			
			break;
		}
		
		return retFcc;
	}
	
	/**
	 * Reads the text between "X-" and the next '/' of the rtpmap value and matches known names; 0
	 * when nothing matches or parsing fails.
	 */
	private static int videoSubtypeFromX(int mediaType, String x) {
		String tag;
		
		try {
			tag = x.substring(x.indexOf("X-") + 2, x.indexOf("/"));
			if(tag.toUpperCase().indexOf("SORENSONVIDEO") != -1 || tag.toUpperCase().indexOf("SORENSON-VIDEO") != -1) {
				return DSJUtils.subTypeFromFCC("SVQ3");
			} else {
				if (tag.toUpperCase().indexOf("ASF") != -1 || tag.toUpperCase().indexOf("WMV") != -1) {
					return 149;
				} else if (tag.toUpperCase().indexOf("QT") != -1 || tag.toUpperCase().indexOf("QDM") != -1) {
					return -2;
				} else if(tag.toLowerCase().indexOf("realaudio") != -1) {
					return 270;
				}
			}
		} catch(Exception e) {}
		
		return 0;
	}
	
	/**
	 * Decodes the base64 text between "base64," and the next "m="; null when the marker is missing
	 * or decoding fails.
	 */
	private static byte [] decodeEmbeddedSdp(String sdp) {
		int start = sdp.indexOf("base64,");
		
		if(start < 0) return null;
		
		try {
			String temp = sdp.substring(start + 7, sdp.indexOf("m=", start + 7));
		    return DSJUtils.base64decode(temp.getBytes());
		} catch (Exception ex) {}
		
		return null;
	}
	
	/**
	 * The first channel with that payload type, so two channels sharing a type both resolve to the
	 * first.
	 */
	private RTPChannel findChannelByPayload(int payloadType) {
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel channelAt = (RTPChannel)channels.get(i);
			
			if(channelAt.getPayloadType() == payloadType) return channelAt;
		}
		
		return null;
	}
	
	/**
	 * Matches by interleaved id; an SSRC of -1 on either side or ignoreSsrc accepts any SSRC,
	 * otherwise the SSRCs must be equal.
	 */
	private RTPChannel findChannel(int interleavedId, int SSRC, boolean strict) {
		RTPChannel channelAt;
		
		for(int i = 0; i < channels.size(); i++) {
			channelAt = (RTPChannel)channels.get(i);
			
			int intId = channelAt.getInterleavedChannel(strict);
			
			if(intId == interleavedId) {
				if(channelAt.getSSRC() == -1 || SSRC == -1 || ignoreSsrc) return channelAt;
				if(channelAt.getSSRC() == SSRC) return channelAt;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the channel's own number from getChannelNr, not its list index, or -1.
	 */
	private int findChannelBySsrc(long SSRC) {
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSSRC() == SSRC) {
				return ((RTPChannel)channels.get(i)).getChannelNr();
			}
		}
		
		return -1;
	}
	
	/**
	 * Marks the end of stream in every channel with -1 values, sends report type 203, tears the
	 * session down and fires event -1; eos stops TcpReader from doing this twice.
	 */
	final void sendEos() {
		for(int i = 0; i < channels.size(); i++) {
			((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		}
		
		sendRtcp(203, false);
		
		try {
			teardown(false);
		} catch(Exception e) {}
		
		sendEvent(-1);
		
		eos = true;
	}
	
	/**
	 * Outside a tunnel the handler sends itself, and a missing handler is caught silently. In a
	 * tunnel, single sends one message for the channels in turn, e.g. 0, 1, 0, 1 with two
	 * channels; otherwise one message per channel.
	 */
	private void sendRtcp(int type, boolean single) {
		if(!tunnelled) {
			try {
				rtcpHandler.sendRTCP(type, single);
			} catch(Exception e) {}
			
			return;
		}
		
		if(rtcpHandler == null) return;
		
		if(!single) {
			for(int i = 0; i < channels.size(); i++) {
				byte [] message = rtcpHandler.createRTCPMessage(i, type);
				
				try {
					// Each RTCP message is preceded by a separately encoded '$'.
					tunnelOutput.write(DSJUtils.base64encode(new byte[] {'$'}));
					tunnelOutput.write(DSJUtils.base64encode(message));
					tunnelOutput.flush();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			return;
		}
		
		byte [] message = rtcpHandler.createRTCPMessage(rtcpRoundRobin++ % channels.size(), type);
		
		try {
			tunnelOutput.write(DSJUtils.base64encode(new byte[] {'$'}));
			tunnelOutput.write(DSJUtils.base64encode(message));
			tunnelOutput.flush();
		} catch(Exception e) {}
	}
	
	/**
	 * Called as a channel's media becomes known: waits up to 2 s for createGraph to make a graph,
	 * otherwise creates one and owns it. The count of created filters is what createGraph waits
	 * for.
	 */
	public CompressedJavaSource createSourceFilter(int channelIdx, DSMediaType type) {
		if(!tunnelled && status != 5) {
			reportError(5, -150);
		}
		
		long ctm = System.currentTimeMillis();
		
		while(graph == null && System.currentTimeMillis() - ctm < 2000) {
			try {
				Thread.currentThread().sleep(100);
			} catch(Exception e) {}
		}
		
		if(graph == null) {
			graph = DSGraph.createFilterGraph(0, null);
			ownsGraph = true;
		}
		
		DSJUtils.logln(3, "creating source filter for: " + type.toString());
		
		int filterFlags;
		
		// A live source with bit 1 gets 130; otherwise 2 plus bits 8 to 15 of flags, e.g. flags
		// 0x8010 give 0x8002.
		if(liveSource && (flags & 1) != 0) {
			filterFlags = 130;
		} else {
			filterFlags = 2 | flags & 0xff00;
		}
		
		CompressedJavaSource source = graph.insertCompressedSourceFilter(filterFlags, type, this);
		
		channelsBuilt++;
		
		return source;
	}
	
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}
	
	public DSMediaType[] getMediaTypes() {
		DSMediaType[] types = new DSMediaType[channels.size()];
		
		for(int i = 0; i < types.length; i++) {
			types[i] = ((RTPChannel)channels.get(i)).getMediaType();
		}
		
		return types;
	}
	
	/**
	 * Always fires event 152. Severity 2 or more closes the channel and lowers numChannels; when
	 * none remain, or channelIdx is negative for a connection-wide failure, the whole source and
	 * graph are released.
	 */
	public void notifyChannelFailure(int severity, int channelIdx, int error, String message) {
		DSJUtils.logln(3, message);
		
		fireEvent(new String[] {String.valueOf(getID()), String.valueOf(channelIdx), String.valueOf(error), message}, 152);
		
		if(severity < 2) return;
		
		try {
			((RTPChannel)channels.get(channelIdx)).close();
		} catch(Exception e) {}
		
		numChannels--;
		
		if(numChannels == 0 || channelIdx < 0) {
			closeSource(true);
			
			try {
				graph.dispose();
			} catch(Exception e) {}
			
			DSJUtils.logln(-1, message);
		}
	}
	
	/**
	 * Sets up reception from an SDP without RTSP requests: reads host and TTL from c= lines,
	 * builds a channel per usable audio or video section with its media port and payload type,
	 * marks the session described and set up, and lets runSession open the sockets.
	 */
	private void startFromSdp(String sdp) {
		try {
			sdpSource = true;
			localPort = preferredLocalPort;
			
			int hostStart = sdp.indexOf("c=IN IP4 ") + 9;
			
			serverHost = sdp.substring(hostStart, sdp.indexOf("\n", hostStart)).trim();
			
			if(serverHost.indexOf("/") != -1) {
				ttlText = serverHost.substring(serverHost.indexOf("/") + 1);
				serverHost = serverHost.substring(0, serverHost.indexOf("/"));
			}
			
			// Splits after the first "m=", so parts[i] is media section i; serverPorts has two
			// slots per section.
			String [] parts = sdp.substring(sdp.indexOf("m=") + 2).split("m=");
			
			serverPorts = new int[parts.length << 1];
			
			if(serverHost != null && serverHost.split("/").length == 3) {
				destinations = new String[Integer.parseInt(serverHost.split("/")[2])];
				ttls = new int[destinations.length];
				
				byte [] hostAddress = InetAddress.getByName(serverHost.split("/")[0]).getAddress();
				
				for(int i = 0; i < destinations.length; i++) {
					hostAddress[3]++;
					destinations[i] = InetAddress.getByAddress(hostAddress).getHostAddress();
					ttls[i] = Integer.parseInt(serverHost.split("/")[1]);
				}
			} else {
				destinations = new String[parts.length];
				ttls = new int[parts.length];
			}
			
			try {
				serverName = sdp.substring(sdp.toLowerCase().indexOf("s=") + 2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s=")));
			} catch(Exception e) {}
			
			parseRange(sdp);
			
			mediaPorts = new int[parts.length];
			
			for(int i = 0; i < parts.length; i++) {
				// Only sections mentioning "audio" or "video " count as channels.
				if(parts[i].indexOf("audio") >= 0 || parts[i].indexOf("video ") >= 0) {
					numChannels++;
					
					if(parts[i].indexOf("c=IN IP4 ") != -1) {
						int addrStart = parts[i].indexOf("c=IN IP4 ") + 9;
						int addrEnd = parts[i].indexOf("\n", addrStart);
						
						destinations[i] = parts[i].substring(addrStart, addrEnd).trim();
						
						if(destinations[i].indexOf("/") != -1) {
							ttlText = destinations[i].substring(destinations[i].indexOf("/"));
							
							try {
								ttls[i] = Integer.parseInt(ttlText.split("/")[1]);
							} catch(Exception e) {}
							
							destinations[i] = destinations[i].substring(0, destinations[i].indexOf("/"));
						}
					} else if(serverHost != null) {
						destinations[i] = serverHost;
						
						try {
							ttls[i] = Integer.valueOf(ttlText);
						} catch(Exception e) {}
					}
					
					boolean audio = parts[i].indexOf("audio ") >= 0;
					int portStart = audio ? parts[i].indexOf("audio ") + 6 : parts[i].indexOf("video ") + 6;
					int portEnd = parts[i].indexOf(" ", portStart);
					
					mediaPorts[i] = Integer.valueOf(parts[i].substring(portStart, portEnd));
					
					// Port 0 tracks and, under bit 0x800, audio tracks get no channel; numChannels
					// drops back and mediaPorts is zeroed so runSession opens no socket for them.
					if(mediaPorts[i] != 0 && (!audio || (flags & 0x800) == 0)) {
						// For a multicast host the media port is also the group port runSession
						// joins.
						if(DSJUtils.isMulticast(serverHost)) {
							serverPorts[i << 1] = mediaPorts[i];
						}
						
						int payloadType;
						
						// e.g. "a=fmtp:96 ..." gives 96; without fmtp the last token of the media
						// line "video 5004 RTP/AVP 96" gives 96.
						if(parts[i].indexOf("a=fmtp:") != -1) {
							int ptStart = parts[i].indexOf("a=fmtp:") + 7;
							int ptEnd = parts[i].indexOf(" ", ptStart);
							
							payloadType = new Integer(parts[i].substring(ptStart, ptEnd));
						} else {
							String mediaLine = parts[i].split(lineBreak)[0];
							
							payloadType = Integer.parseInt(mediaLine.substring(mediaLine.lastIndexOf(" ") + 1).trim());
						}
						
						RTPChannel channel = new RTPChannel(this, String.valueOf(i), payloadType, channels.size(), flags);
						
						if(configureChannel(channel, parts[i])) {
							channels.addElement(channel);
						}
					} else {
						if(mediaPorts[i] == 0) {
							DSJUtils.logln(4, "port is 0, removing track");
						} else {
							DSJUtils.logln(4, "removing audio track");
						}
						
						numChannels--;
						
						mediaPorts[i] = 0;	//no socket is opened for a dropped track
					}
				}
			}
			
			// With sdpSource set, runSession skips the RTSP requests and goes straight to opening
			// sockets.
			setupDone = true;
			described = true;
			
			runSession();
		} catch(Exception e) {
			e.printStackTrace();
			
			throw e instanceof RuntimeException ? (RuntimeException)e : new DSJException(e.toString(), DSJException.E_UNKNOWN);
		}
	}
	
	/**
	 * Scans the bytes for "rdrf" or "dref" atoms and in each the "url " entry (length at +4, text
	 * from +8) or else a "data" entry (text from +4, length from the 4 bytes before it minus 8),
	 * until an entry contains "rtsp". When no atom remains, the last entry is returned if it
	 * contains "rtsp", followed recursively if it names "ref.mov", else null; a file without any
	 * such atom gives an empty entry and null.
	 */
	public static String parseReferenceMovie(String movie) {
		try {
			InputStream stream;
			
			try {
				stream = new URL(movie).openStream();
			} catch(MalformedURLException e) {
				stream = new FileInputStream(new File(movie).getAbsoluteFile());
			}
			
			byte [] data = DSJUtils.readAll(stream);
			
			String text = new String(data);
			
			int pos = 0;
			int start = 0;
			int length = 0;
			
			do {
				int atom;
				
				if(pos < 0 || pos >= data.length || (atom = DSJUtils.findFCC(data, pos, "rdrf", true)) < 0 && (atom = DSJUtils.findFCC(data, pos, "dref", true)) < 0) {
					String reference = text.substring(start, start + length);
					
					if(reference.toLowerCase().indexOf("rtsp") != -1) {
						return reference;
					}
					
					if(reference.toLowerCase().indexOf("ref.mov") != -1) {
						return parseReferenceMovie(reference);
					}
					
					return null;
				}
				
				int atomStart = atom;
				
				start = (pos = DSJUtils.findFCC(data, atom, "url ", true)) + 8;
				
				if(pos < 0) {
					start = (pos = DSJUtils.findFCC(data, atomStart, "data", true)) + 4;
					length = DSJUtils.readInt(data, pos - 4, 4) - 8;
				} else {
					length = DSJUtils.readInt(data, pos + 4, 4);
				}
			} while(text.substring(start, start + length).indexOf("rtsp") == -1);
			
			return text.substring(start, start + length);
		} catch(Exception e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Its effect is setting frameTimeKnown, which keeps TcpReader from calling it again.
	 */
	private void checkFrameTimes() {
		int minFrameTime = Integer.MAX_VALUE;
		
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel channel = (RTPChannel)channels.get(i);
			
			if(channel.getMediaType() != null && channel.getMediaType().getFrameTime() < minFrameTime) {
				minFrameTime = channel.getMediaType().getFrameTime();
			}
		}
		
		frameTimeKnown = true;
	}
	
	/**
	 * Sends PLAY with a Range starting at ms, after every channel has been moved to ms; RTCP
	 * pauses during the request.
	 */
	private void playFrom(int ms) throws IOException {
		// Phase 10 lies above 4, so sendAndReceive does not throw on an unexpected answer to the
		// seek.
		requestPhase = 10;
		
		if(rtcpHandler != null) {
			rtcpHandler.pauseExecution(true);
		}
		
		request = appendCseq(new StringBuffer("PLAY ").append(aggregateControl != null ? aggregateControl : tunnelled ? playUrl : url).toString());
		request = new StringBuffer().append(request).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
		
		// e.g. 12500 gives "12.5", padded to "12.500"; 3000 gives "3.0", padded to "3.000"; 1234
		// stays "1.234".
		String start = String.valueOf(ms / 1000.0F);
		
		if(start.substring(start.indexOf(".") + 1).length() == 1) {
			start = start + "00";
		} else if(start.substring(start.indexOf(".") + 1).length() == 2) {
			start = start + "0";
		}
		
		request = new StringBuffer().append(request).append(lineBreak).append("Range: npt=").append(start).append("-").toString();
		request = new StringBuffer().append(request).append(lineBreak).append(userAgentHeader).toString();
		
		if(digestAuth) {
			request = new StringBuffer().append(request).append(digestHeader("PLAY")).toString();
		}
		
		for(int i = 0; i < channels.size(); i++) {	//before the request: the server sends the new place's first packets before its answer
			((RTPChannel)channels.get(i)).seekTo(ms);
		}
		
		if(!tunnelled) {
			try {
				sendAndReceive(request, transportMode != 1);	//over TCP the TcpReader reads the answer with the stream
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				DSJUtils.logln(2, ">> to server: \n" + maskCredentials(request));

				tunnelOutput.write(DSJUtils.base64encode(new StringBuffer().append(request).append(lineBreak).append(lineBreak).toString().getBytes()));
				tunnelOutput.flush();
			} catch(Exception e) {}
		}
		
		if(rtcpHandler != null) {
			rtcpHandler.pauseExecution(false);
		}
	}
	
	/**
	 * One run per tick: sends OPTIONS keep-alives and GET_PARAMETER pings on their tick counts,
	 * detects missing data through slowStart, ends non-live streams after idle ticks and sends
	 * RTCP every 10 ticks.
	 */
	final class KeepAliveTask extends TimerTask {
		private int ticks;
		private int idleTicks;
		
		private KeepAliveTask() {}
		
		public final void run() {
			try {
				if(closed) {
					cancel();
					
					return;
				}
				
				// Every 10 ticks for an axisCamera under FORCE_MULTICAST, or every
				// sessionTimeout-1 ticks, e.g. 60 gives ticks 0, 59, 118; tick 0 always matches,
				// so one goes out right away.
				if(axisCamera && (flags & FORCE_MULTICAST) != 0 && ticks % 10 == 0 || sessionTimeout > 0 && ticks % (sessionTimeout - 1) == 0) {
					String keepAlive = appendCseq(new StringBuffer("OPTIONS ").append(path).toString());
					
					if(sessionIds[0] != null) {
						keepAlive = new StringBuffer().append(keepAlive).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
					}
					
					keepAlive = new StringBuffer().append(keepAlive).append(lineBreak).append(userAgentHeader).toString();
					
					if(digestAuth) {
						keepAlive = new StringBuffer().append(keepAlive).append(digestHeader("OPTIONS")).toString();
					}
					
					keepAlive = new StringBuffer().append(keepAlive).append(lineBreak).append(lineBreak).toString();
					
					try {
						sendQuick(keepAlive, false);
					} catch(Exception e) {}
				}
				
				// Every pingInterval ticks, tick 0 included.
				if(pingEnabled && ticks % pingInterval == 0) {
					String ping = appendCseq(new StringBuffer("GET_PARAMETER ").append(path).toString());
					
					if(sessionIds[0] != null) {
						ping = new StringBuffer().append(ping).append(lineBreak).append("Session: ").append(sessionIds[0]).toString();
					}
					
					ping = new StringBuffer().append(ping).append(lineBreak).toString();
					
					if(digestAuth) {
						ping = new StringBuffer().append(ping).append(digestHeader("GET_PARAMETER").trim()).toString();
					}
					
					ping = new StringBuffer().append(ping).append(lineBreak).append(lineBreak).toString();
					
					try {
						sendQuick(ping, false);
					} catch(Exception e) {}
				}
				
				ticks++;
				
				// Readers set slowStart on data and each tick clears it, so a tick that finds it
				// false while not paused counts as idle. Non-live streams end with sendEos after
				// more than 4 idle ticks in a row, or more than 10 after a seek.
				if(!slowStart && !sourcePaused) {
					if(!liveSource && idleTicks % 2 != 0) {
						DSJUtils.logln(4, "no more data?");
					}
					
					idleTicks++;
					
					if(!liveSource && idleTicks > (seeked ? 10 : 4)) {
						DSJUtils.logln(4, "sending eof");
						
						sendEos();
						cancel();
						
						return;
					}
					
					// From 20 idle ticks on, a no-data event every 10 ticks.
					if(idleTicks >= 20 && idleTicks % 10 == 0) {
						fireEvent(new String[] {String.valueOf(getID()), "-1", String.valueOf(128), "no more data received"}, 152);
					}
				} else {
					idleTicks = 0;
				}
				
				// One RTCP message every 10 ticks, channels taking turns.
				if(ticks % 10 == 0 && (flags & NO_RTCP) == 0) {
					sendRtcp(201, true);
				}
				
				slowStart = false;
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Stops the graph rate, flushes every filter and sends a PLAY from the stored position.
	 */
	final class SeekTask extends TimerTask {
		private int position;
		
		private SeekTask(int position) {
			this.position = position;
		}
		
		public final void run() {
			try {
				graph.setGraphRate(0.0F);
				
				for(int i = 0; i < filters.length; i++) {
					// The last filter gets true; a filter whose flushBuffers returns 0 also gets
					// flush().
					if(filters[i].flushBuffers(i == filters.length - 1) == 0) {
						filters[i].flush();
					}
				}
				
				seeked = true;
				
				playFrom(position);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the control connection one byte at a time through a 16-byte window and splits
	 * interleaved frames: RTP payload bytes go to the matching channel, RTCP bytes to the handler.
	 * A header is looked for only at frame boundaries, and timeouts, end of stream and closed
	 * sockets end or report the stream.
	 */
	final class TcpReader extends ReceiverThread {
		/**
		 * The last 16 bytes read; at a frame start window[0] is '$', window[1] the channel id,
		 * window[2..3] the length and window[4..15] the 12-byte RTP header.
		 */
		private byte [] window = new byte[16];
		private int skipRemaining, packetCount, channelNr, payloadType, timeouts;
		
		private boolean running = true;
		private RTPChannel ch;
		
		final void finish() {
			running = false;
		}
		
		public final void run() {
			if(!wmServer && !blockSizeSet) {
				blockSize = 1504;
			}
			
			while(running) {
				try {
					synchronized(this) {
						// Blocks on this reader's monitor while the source is paused and the graph
						// active.
						while(running && !closed && sourcePaused && graph.getActive()) {
							wait();
						}
					}
					
					for(int i = 0; i < 15; i++) {
						window[i] = window[i + 1];
					}
					
					int read = 0;
				
					try {
						read = in.read();
					} catch(SocketTimeoutException ex) {
						try {
							Thread.currentThread().sleep(1000);
						} catch (InterruptedException exc) {
						}
						
						// With the read timeout at timeout/3, two timeouts pass quietly, the third
						// fires event 152 and the count starts again.
						timeouts++;
						
						if(timeouts <= 2) {
							continue;
						}
						
						fireEvent(new String[] {String.valueOf(getID()), "0", String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						
						timeouts = 0;
						
						continue;
					}
					
					if(read == -1) {
						if(liveSource) {
							notifyChannelFailure(2, -1, RTSPSource.SOCKET_ERROR, "connection closed by server");
							
							return;
						}
						
						if(graph == null || !graph.getActive()) {
							try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException exc) {
							}
							
							continue;
						}
						
						DSJUtils.logln(2, "RTSPSource - EOS");
						
						if(eos) return;
						
						sendEos();
					}

					window[15] = (byte)read;
					
					slowStart = true;
					timeouts = 0;
					
					// no header is looked for within a packet: packetCount is -15 at its header and counts each byte after it
					if(packetCount++ < packetLength - 12 || !blockSizeSet && !isValidRtp(window, 0)) {
						// RTP payload bytes go to the channel, RTCP bytes to the handler, in both
						// cases only after skipRemaining header bytes have shifted out of the
						// window.
						if(!skipNext) {
							if(ch == null || skipRemaining-- > 0 || packetCount > packetLength - 12) {	//past its packet: an answer between packets
								continue;
							}
							
							ch.read(window[0]);
						} else {
							if(channelNr < 0 || skipRemaining-- > 0) {
								continue;
							}
							
							if(channelNr >= 0 && rtcpHandler != null && (flags & NO_RTCP) == 0) {
								rtcpHandler.read(channelNr, window[0]);
							}
						}
					} else {
						payloadType = window[5] & 0x7F;
						
						// RTP: the channel is found by interleaved id and SSRC, or by payload type
						// when no interleaving was negotiated; a wmServer stream all goes to
						// channel 0.
						if(isRtpPayload(payloadType) && (!interleaved || hasInterleavedChannel(window[1] & 0xFF))) {
							skipNext = false;
							
							// The interleaved length includes the 12-byte RTP header, e.g. bytes
							// 0x05 0x20 give 1312, of which 1300 are announced to the channel as
							// payload.
							packetLength = ((window[2] & 0xFF) << 8) | (window[3] & 0xFF);
							
							int timestamp = (window[8] & 0xFF) << 24 | (window[9] & 0xFF) << 16 | (window[10] & 0xFF) << 8 | window[11] & 0xFF;
							boolean mark = (window[5] & 0x80) != 0;
							boolean extension = (window[4] & 0x10) != 0;
							boolean padded = (window[4] & 0x20) != 0;
							
							if (padded) {
								DSJUtils.logln(5, "padded packet!");
							}
							
							int cc = window[4] & 0x0F;
							int seq = (window[6] & 0xFF) << 8 | window[7] & 0xFF;
							int SSRC = (window[12] & 0xFF) << 24 | (window[13] & 0xFF) << 16 | (window[14] & 0xFF) << 8 | window[15] & 0xFF;
							
							if(!wmServer) {
								ch = findChannel(window[1] & 0xFF, SSRC, true);
								if(ch == null && !interleaved) {
									ch = findChannelByPayload(payloadType);
								}
							} else {
								ch = (RTPChannel)channels.get(0);
							}
	
							if(ch != null) {
								if(ch.getSSRC() == -1 && SSRC != -1) {
									ch.setSSRC(SSRC);
								}
								
								if (extension == false) {
									ch.prepareNextPacket(timestamp, packetLength - 12, seq, mark);
									
									// 15 header bytes are still in the window before the payload,
									// plus 4 per contributing source.
									skipRemaining = 15 + (cc << 2);
								} else {
									// The extension header is read straight from the stream; its
									// length field counts 32-bit words, e.g. 3 means 12 bytes
									// skipped, and the packet length shrinks by those plus the 4
									// header bytes.
									in.read(window, 0, 4);
									
									DSJUtils.readInt(window, 0, 2);	//profile
									
									int extensionLen = DSJUtils.readInt(window, 2, 2) << 2;
									
									for(int i = 0; i++ < extensionLen;) {
										in.read();
									}
									
									skipRemaining = 15 + (cc << 2);
									
									ch.prepareNextPacket(timestamp, (packetLength -= extensionLen + 4) - 12, seq, mark);
								}
							}
							
							// -15 reaches 0 when window[0] holds the byte right after the RTP
							// header.
							packetCount = -15;
						} else {
							// RTCP frame: window[8..11] is the sender SSRC, which selects the
							// channel, or the interleaved id does. Skipping 3 bytes shifts out the
							// id and length, so the handler receives the RTCP packet from its
							// first byte.
							skipNext = true;
							
							packetLength = ((window[2] & 0xFF) << 8) | (window[3] & 0xFF);
							
							int ssrc = (window[8] & 0xFF) << 24 | (window[9] & 0xFF) << 16 | (window[10] & 0xFF) << 8 | window[11] & 0xFF;
							
							channelNr = findChannelBySsrc(ssrc);
							
							RTPChannel tcpCh;
							
							if(channelNr < 0 && interleaved && (tcpCh = findChannel(window[1] & 0xFF, ssrc, false)) != null) {
								channelNr = tcpCh.getChannelNr();
							}
							
							skipRemaining = 3;
							
							try { 
								Thread.currentThread().sleep(2);
							} catch(Exception e) {}
							
							if(channelNr >= 0 && rtcpHandler != null) {
								rtcpHandler.prepareNextPacket(channelNr, packetLength);
							}
							
							packetCount = -15;
						}
						
						try {
							// When the average buffered time exceeds 10000, e.g. 12000 and 9000
							// for two channels give 10500, each frame header costs a 1 ms pause to
							// slow reading.
							int nb = 0;
							
							for(int k = 0; k < filters.length; k++) nb += filters[k].getBufferedTime();
							
							if(channels.size() > 0 && nb / channels.size() > 10000) {
								try { 
									Thread.sleep(1);
								} catch(Exception e) {}
							}
						} catch(Exception e) {}
					}
					
					if(started && !frameTimeKnown && channels.size() > 1) {
						checkFrameTimes();
					}
				} catch(Exception e) {
					if(e.toString().indexOf("socket closed") != -1) {
						running = false;
						
						continue;
					} else if(e.toString().toLowerCase().indexOf("connection reset") != -1) {
						notifyChannelFailure(2, -1, RTSPSource.SOCKET_ERROR, e.toString());
						
						continue;
					} else {
						DSJUtils.logln(-1, "RTSPSource, TCP run: " + e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Receives datagrams for one channel, parses each RTP header and passes payload bytes to the
	 * channel found by payload type, while RTCP datagrams go to the handler; without pre-connected
	 * sockets it connects to the first sender.
	 */
	final class UdpReader extends ReceiverThread {
		private byte [] buffer;
		private DatagramSocket socket;
		private DatagramPacket packet;
		private boolean running, skipping;
		private int channelIdx, timeouts;
		private int skipBytes, packetCount;
		private RTPChannel ch;
		
		UdpReader(DatagramSocket socket, int cIdx) {
			this.channelIdx = cIdx;
			this.socket = socket;
			
			buffer = new byte[1500];
			packet = new DatagramPacket(buffer, buffer.length);
			
			running = true;
			
			try {
				this.socket.setSoTimeout(timeout / 3);
				
				// Raised to at least a floor value, 65536 when the URL contains "video/inst".
				this.socket.setReceiveBufferSize(Math.max(receiveBufferSize, url.toLowerCase().indexOf("video/inst") != -1 ? 65536 : 32678));
			} catch(SocketException e) {}
			
			DSJUtils.logln(5, "UDP receiver created, port: " + this.socket.getLocalPort() 
					+ (this.socket.getRemoteSocketAddress() != null ? " host: " + this.socket.getRemoteSocketAddress() : ""));
		}
		
		final void finish() {
			running = false;
			
			try {
				socket.close();
			} catch(Exception e) {
			}
		}
		
		public final void run() {
			while(running) {
				try {
					synchronized(this) {
						while(running && !closed && sourcePaused && graph.getActive()) {
							wait();
						}
					}
					
					try {
						socket.receive(packet);
					} catch(SocketTimeoutException e) {
						try {
							Thread.currentThread().sleep(50);
						} catch (InterruptedException exc) {
						}
						
						timeouts++;
						
						if(timeouts <= 2) {
							continue;
						}
						
						fireEvent(new String[] {String.valueOf(getID()), String.valueOf(channelIdx), String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						
						timeouts = 0;
						
						continue;
					}
					
					//connect to the first peer that sends data
					if(!connectUdp && !peerConnected) {
						DSJUtils.logln(2, "packet received from " + packet.getSocketAddress() + ", now connecting");
						
						try {
							// The sender's port plus one becomes rtcpPort, which setupRtcp uses
							// for the first channel.
							rtcpPort = ((InetSocketAddress)packet.getSocketAddress()).getPort() + 1;
						} catch(Exception e) {}
						
						try {
							socket.connect(packet.getSocketAddress());
							
							peerConnected = true;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
						
					timeouts = 0;
	
					rtpReceived = true;
					
					slowStart = true;
					
					int len;
					
					// A datagram filling the buffer may have been cut; it is dropped and the
					// buffer made twice that length, e.g. 3000 bytes, for the next one.
					if((len = packet.getLength()) >= buffer.length) {
						buffer = new byte[len << 1];
						packet = new DatagramPacket(buffer, buffer.length);
						
						continue;
					}
					
					byte [] windowBuffer = packet.getData();
					
					for(int b = 0; b < len; b++) {
						// Only byte 0 with its top bit set, as version 2 sets it, is parsed as a
						// header.
						if(b == 0 && (windowBuffer[b] & 0x80) != 0) {
							int timestamp = (windowBuffer[b + 4] & 0xFF) << 24 | (windowBuffer[b + 5] & 0xFF) << 16 | (windowBuffer[b + 6] & 0xFF) << 8 | windowBuffer[b + 7] & 0xFF;
							
							boolean marked = (windowBuffer[b + 1] & 0x80) != 0;
							
							int payloadType = windowBuffer[b + 1] & 0xFF & 0x7F;
							
							if(isRtpPayload(payloadType)) {
								skipping = false;
								
								boolean extension = (windowBuffer[b] & 0x10) != 0;
								
								int cc = windowBuffer[b] & 0x0F;
								
								int seq = (windowBuffer[2] & 0xFF) << 8 | windowBuffer[3] & 0xFF;
								
								ch = findChannelByPayload(payloadType);
								
								int SSRC;
								
								if(ch.getSSRC() == -1 && (SSRC = (windowBuffer[8] & 0xFF) << 24 | (windowBuffer[9] & 0xFF) << 16 | (windowBuffer[10] & 0xFF) << 8 | windowBuffer[11] & 0xFF) != -1) {
									ch.setSSRC(SSRC);
								}
								
								if(extension == false) {
									ch.prepareNextPacket(timestamp, len - 12, seq, marked);
									
									// With the loop's own b++, the next byte read is 12 + 4 per
									// source, the first payload byte; with an extension it is 16 +
									// 4 per source + the extension bytes.
									skipBytes = 11 + (cc << 2);
								} else {
									DSJUtils.readInt(windowBuffer, 12, 2);	//profile
									
									int extensionLen = DSJUtils.readInt(windowBuffer, 14, 2) << 2;
									
									ch.prepareNextPacket(timestamp, len - (extensionLen + 16), seq, marked);
									
									skipBytes = 11 + (cc << 2) + 4 + extensionLen;
								}
								
								b += skipBytes;
								
								packetCount = 0;
							} else {
								// RTCP datagram: when a handler exists, the bytes from offset 12
								// go to it.
								skipping = true;
								
								if(rtcpHandler != null) {
									rtcpHandler.prepareNextPacket(channelIdx, len - 12);
									
									b += 11;
								}
							}
						} else if(!skipping) {
							if(ch != null) {
								packetCount++;
								ch.read(windowBuffer[b]);
							}
						} else if(rtcpHandler != null && (flags & NO_RTCP) == 0) {
							rtcpHandler.read(channelIdx, windowBuffer[b]);
						}
					}
				}
				
				catch(NullPointerException e) {} 
				
				catch(Exception e) 
				{
					if(e.toString().toLowerCase().indexOf("socket closed") != -1) {
						running = false;
						
						continue;
					}
					
					DSJUtils.logln(3, "UDPReceiver run: " + e.toString());
				}
			}
		}
	}
}
