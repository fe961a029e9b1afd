/*
 * Opens a streaming session from an RTSP URL, an HTTP-tunnelled URL, an SDP file or URL, or a SAP
 * announcement, and turns its RTP packets into samples for CompressedJavaSource filters in a
 * DSGraph. open reads URL options and credentials and picks the path. connect3 runs OPTIONS,
 * DESCRIBE, SETUP and PLAY through transact and starts a UdpReceiver per stream; when no UDP
 * packet arrives within the rollover timeout, it tears the session down and repeats the handshake
 * over interleaved TCP, read by a TcpReceiver. parseSdp builds one RTPChannel per media section
 * and configureChannel sets its media type; createGraph then waits until createSourceFilter has
 * run for each channel, or a timeout passes, before it starts RTCP. Request state (cseq, session
 * ids, auth data, the in and out streams) is shared by the opening thread, the receivers and the
 * timer tasks KeepAliveTask and SeekTask.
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
import java.io.ByteArrayOutputStream;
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
 * RTSP client source. The session is set up via RTSP (optionally tunnelled through HTTP), the RTP data is
 * received via UDP (unicast or multicast) or interleaved in the RTSP TCP connection. If no UDP data arrives
 * the source switches to TCP. Basic and Digest authentication and redirects are handled, sessions described
 * by SDP files or SAP announcements can be opened as well.
 */
public class RTSPSource extends NetworkSource {
	
	/**
	 * Flag that skips the UDP attempt and receives the RTP data over TCP.
	 */
	public static final int FORCE_TCP = 0x0010;
	/**
	 * Flag that requests multicast transport.
	 */
	public static final int FORCE_MULTICAST = 0x0400;
	/**
	 * Flag that turns off RTCP.
	 */
	public static final int NO_RTCP = 0x1000;
	/**
	 * Use the framerate given in the SDP or in the "frameRate" query parameter.
	 */
	public static final int FORCE_SDP_FRAMERATE = 0x10000;
	/**
	 * Use private (192.168) server addresses reported by the server as they are instead of the URL's host.
	 */
	public static final int FORCE_SDP_IP = 0x20000;
	
	/**
	 * Match interleaved packets by channel only, ignoring the packet's ssrc.
	 */
	public static final int IGNORE_PKT_SSRC = 0x400000;
	
	/**
	 * A single random source serves every RTSPSource; it produces the x-sessioncookie that ties
	 * the GET and POST connections of an HTTP tunnel together.
	 */
	private static final SecureRandom COOKIE_RANDOM = new SecureRandom();
	
	/**
	 * Line terminator for the requests built here. parseSdp switches it to a bare LF while it
	 * parses a media section that has no CRLF and switches it back afterwards, so a request built
	 * during that time uses LF.
	 */
	private String lineBreak = "\r\n";
	
	/**
	 * openHttpTunnel replaces this value with a fresh cookie on each tunnel attempt, so a
	 * restarted tunnel never reuses an old pairing.
	 */
	private String sessionCookie = newSessionCookie();

	/**
	 * Prefix of the UDP Transport header. setup appends the client port pair, and it switches the
	 * prefix to the multicast form when FORCE_MULTICAST or an SDP multicast address is seen; that
	 * form then stays for the later SETUP requests.
	 */
	private String transportHeader = "Transport: RTP/AVP;unicast;client_port=";
	
	/**
	 * Static, so setTCPRolloverTimeout changes every source opened afterwards. A value of 0 skips
	 * UDP because tcpControl becomes false. A negative value waits 3000 ms and then fails. A
	 * positive value is the wait in ms before the switch to TCP.
	 */
	private static int tcpRolloverTimeout = 3000;

	/**
	 * Holds UdpReceiver objects for unicast and the raw MulticastSocket objects for multicast;
	 * closeReceivers tells the two apart with a cast.
	 */
	private Vector receivers = new Vector();
	private RTCPHandler rtcpHandler;
	private InetAddress localAddress;
	/**
	 * One RTPChannel per accepted SDP media section, in section order. The list index is also the
	 * stream index used for server addresses, ttls and session ids.
	 */
	private Vector channels = new Vector();
	
	/**
	 * Static defaults shared by all instances. applyBufferTime overwrites minBufferTime for live
	 * sources unless a buffer time was set explicitly.
	 */
	private static int minBufferTime = 7000, receiveBufferSize = 32768;
	private int serverType = -1;
	/**
	 * newRequest numbers every request with cseq, and cseq is reset when a new control connection
	 * is opened. The wait loops in connect3 and createGraph both add to elapsedTime, using it as a
	 * millisecond counter.
	 */
	private int cseq = 1, elapsedTime;
	/**
	 * 0 means RTP over UDP and 1 means RTP interleaved in the RTSP TCP connection. The value
	 * selects the Transport header in setup and the RTCP branch in createRtcpHandler.
	 */
	private int transportMode = 0;

	/**
	 * requestType marks the request in flight for transact: 0 OPTIONS, 1 DESCRIBE, 2 SETUP, 3
	 * PLAY, 4 TEARDOWN and 10 seek PLAY. transact uses it to choose how the reply is read and
	 * which errors lead to a resend.
	 */
	private int requestType, maxBlockSize = 4096, packetLength, liveBufferTime = 200, maxPacketSize = 1500, sessionTimeout = -1;

	private int rtcpCounter;
	private int localPort, authAttempts;
	/**
	 * RTCP port learned from the first packet's sender (sender port + 1) when UDP sockets are not
	 * connected up front; createRtcpHandler then puts it into serverPorts[1].
	 */
	private int altPort = -1;
	private int sdpTtl;
	/**
	 * A value of -1 means the option was not given in the dsj query string. Otherwise
	 * configureChannel passes the value to each video channel as extra codec info.
	 */
	private int sendAud = -1, epbFlag = -1, outOfBandSps = -1, bufferTime = -1;
	/**
	 * Counted in KeepAliveTask ticks. At the default one-second period, 250 ticks are about four
	 * minutes.
	 */
	private int pingInterval = 250, optionsInterval = 250;
	/**
	 * open copies tcpRolloverTimeout here, and connect3 uses it as the limit for the UDP wait.
	 */
	private int udpTimeout = 3000;
	
	/**
	 * -1 means no base port was set through setLocalPort; connect3 then gets a port from
	 * allocateLocalPort after DESCRIBE.
	 */
	private static int localPortBase = -1;

	/**
	 * serverPorts holds two entries per stream, RTP then RTCP, so stream n uses indexes 2n and
	 * 2n+1. rtcpPorts and clientPorts hold one entry per stream.
	 */
	private int[] serverPorts, rtcpPorts, clientPorts, ttls;
	/**
	 * SDP payload decoded from a base64 block when wmServer is set; configureChannel checks it for
	 * tracks with fcc index 149.
	 */
	private byte[] sdpBinary;
	/**
	 * Receive buffer for sendRequestWith; one read takes at most 1500 bytes of a reply.
	 */
	private byte[] readBuffer = new byte[1500];
	/**
	 * Per-stream arrays sized from the stream count in describe or openFromSdp. sessionIds[0] is
	 * the session that PLAY, TEARDOWN and the keep-alive requests name.
	 */
	private String[] serverAddresses, rtcpSources, sessionIds, trackUrls;

	private String url, request, response;
	private String serverHost;
	/**
	 * open replaces this when agentName is set; every request carries it.
	 */
	private String userAgent = "User-Agent: dsj_RTSPSource ("+DSEnvironment.getJarVersion()+")";
	private String authScheme, realm, nonce, digestUri;
	private String ttlSuffix, playUrl;
	/**
	 * Target of a 3xx reply. When connect3 fails with retrying set, open restarts itself with this
	 * URL.
	 */
	private String redirectUrl = "";
	/**
	 * Session-level a=control URL, made absolute. It is used for PLAY and TEARDOWN and as the base
	 * for relative track URLs.
	 */
	private String controlUrl;
	/**
	 * Extra header text from the dsj query string. Each value starts with a line break and is
	 * appended to the matching request.
	 */
	private String describeHeaders, setupHeaders, playHeaders;
	private String videoSubType;
	private String frameRateValue;
	private String range;
	private String originIp;

	private boolean described, setupDone, playing;
	private boolean dataReceived, wmServer, multicast, realServer;
	/**
	 * describe sets retrying on a redirect; closeSource then keeps running true so open can
	 * restart. skipInterleaved tells TcpReceiver that the current interleaved packet is RTCP.
	 * rtpSorted stops repeated calls to scanFrameTimes.
	 */
	private boolean redirected, retrying, skipInterleaved, rtpSorted, audioSkipped;
	private boolean asfMedia, sdpInput, sapInput;
	private boolean running = true;
	/**
	 * Both receivers set dataFlag for each packet and every KeepAliveTask tick clears it, so a
	 * tick without it counts as idle. longTimeout raises the idle limit after a seek.
	 */
	private boolean dataFlag, eosSent, longTimeout;
	/**
	 * cseqAuthEnabled adds authHeader to every request. authRetried and digestRetry limit how
	 * often a 401 leads to a resend.
	 */
	private boolean cseqAuthEnabled, authRetried, basicAuth;
	private boolean seekable = true, tcpControl = true;
	private boolean interleavedRtcp, httpTunnel;
	private boolean axisCamera, setParamKeyframes;
	private boolean digestRetry;
	private boolean multicastDest, sdpMulticast, hasNetworkSource;
	private boolean interfaceFound;
	/**
	 * Flag 0x8000 clears udpConnect, which leaves unicast sockets unconnected until the first
	 * packet arrives; UdpReceiver then connects to that sender and sets udpConnected.
	 */
	private boolean udpConnect = true, udpConnected;
	/**
	 * ignoreSsrc lets channelForInterleaved match on the interleaved number alone.
	 */
	private boolean useBlockSize, ignoreSsrc, redirectReset;
	/**
	 * useOrigIp makes transact replace the URL host with originIp and resend the first SETUP over
	 * a fresh connection from the same local port. retriedSetup limits that resend to one.
	 */
	private boolean pingEnabled, useOrigIp, retriedSetup;

	/**
	 * Static, so once any caller sets a buffer time, applyBufferTime no longer applies the live
	 * default for this or any later source.
	 */
	private static boolean bufferTimeSet;

	/**
	 * The tunnel's GET side is socket/in, which receives replies and RTP. httpSocket/httpOut is
	 * the POST side, which carries the base64 requests.
	 */
	private Socket httpSocket;
	private OutputStream httpOut;
	
	/**
	 * @param url RTSP URL or SDP file
	 * @param listener PropertyChangeListener to forward notifications to
	 * @throws Exception if the session could not be set up
	 */
	public RTSPSource(String url, PropertyChangeListener listener) throws Exception {
		// On failure, the partly opened session, sockets and port are released before the
		// exception reaches the caller.
		try {
			open(url, 0, listener);
		} catch (Exception e) {
			closeSource(true);	
			throw e;
		}
	}
	
	/**
	 * @param url String containing RTSP address and optional URL parameters
	 * @param flags properties such as force multicast and force TCP
	 * @param listener PropertyChangeListener to forward notifications to
	 * @throws Exception if the session could not be set up
	 */
	public RTSPSource(String url, int flags, PropertyChangeListener listener) throws Exception {
		// Same cleanup on failure as the two-argument constructor; open receives the flags
		// unchanged.
		try {
			open(url, flags, listener);
		} catch (Exception e) {
			closeSource(true);
			throw e;
		}
	}
	
	/**
	 * @param url String containing RTSP address and optional URL parameters
	 * @param username String
	 * @param password String
	 * @param flags properties such as force multicast and force TCP
	 * @param listener PropertyChangeListener to forward notifications to
	 * @throws Exception if the session could not be set up
	 */
	public RTSPSource(String url, String username, String password, int flags, PropertyChangeListener listener) throws Exception {
		// Credentials given here are replaced when the URL carries its own, because open reads
		// those afterwards.
		this.username = username;
		this.password = password;
		try {
			open(url, flags, listener);
		} catch (Exception e) {
			closeSource(true);
			throw e;
		}
	}
	
	private static String newSessionCookie() {
		// Masking with Long.MAX_VALUE clears the sign bit, so the hex string has at most 16 digits
		// and never starts with f.
		return Long.toHexString(COOKIE_RANDOM.nextLong() & Long.MAX_VALUE);
	}
	
	// hides credentials in logged requests
	private static String maskAuthorization(String msg) {
		// Replaces each header value up to its line end, Basic or Digest alike, so logged requests
		// keep their layout without the credentials.
		return msg.replaceAll("Authorization: [^\\r\\n]*", "Authorization: ***");
	}
	
	/**
	 * Runs once per open and runs again recursively for a discovered, redirected or retried URL.
	 * Each path ends with playing set, with a started tunnel, or with a DSJException.
	 */
	private void open (String url, int flags, PropertyChangeListener listener) throws Exception {		
		
		sourceKind = 5;
		sourceOffset = 0;
		
		// dsj options follow a '?dsj:' or '&dsj:' marker as name=value pairs joined by '&'. For
		// example, 'dsj:ping=60&range=10' sets the ping interval to 60 and the range to '10-'.
		if (url.indexOf("&dsj:") != -1 || url.indexOf("?dsj:") != -1) {
			try  {
				// Everything after the first 'dsj:' is taken, so the options must come last in the
				// URL.
				String dsjUrl = url.substring(url.indexOf("dsj:") + 4);
				
				// Each pair is split on '&' and '=', so a value that contains either character is
				// cut at that character.
				String[] sects = dsjUrl.split("&");
				for (int i = 0; i < sects.length; i++) {
					String[] ss = sects[i].split("=");
					if (ss[0].equalsIgnoreCase("DESCRIBE")) describeHeaders = lineBreak+ss[1];
					else if (ss[0].equalsIgnoreCase("SETUP")) {
						setupHeaders = lineBreak+ss[1];
						// A Blocksize header in the SETUP text raises maxPacketSize to the 16-bit
						// limit 65535, so larger interleaved packets pass acceptInterleavedPacket,
						// and TcpReceiver then reads packets by their length.
						useBlockSize = setupHeaders.toLowerCase().indexOf("blocksize") != -1;
						if (useBlockSize) maxPacketSize = 65535;
					}
					else if (ss[0].equalsIgnoreCase("PLAY")) playHeaders = lineBreak+ss[1];
					else if (ss[0].equalsIgnoreCase("VideoSubType")) videoSubType = ss[1].trim();
					else if (ss[0].equalsIgnoreCase("sendAUD")) sendAud = Boolean.valueOf(ss[1].trim()) ? 1 : 0;
					else if (ss[0].equalsIgnoreCase("EPB")) epbFlag= Integer.valueOf(ss[1].trim());
					else if (ss[0].equalsIgnoreCase("outOfBandSPS")) outOfBandSps = Boolean.valueOf(ss[1].trim()) ? 1 : 0;
					else if (ss[0].equalsIgnoreCase("frameRate")) {
						// Giving frameRate also sets FORCE_SDP_FRAMERATE, and configureChannel
						// uses this value instead of the SDP a=framerate.
						flags |= FORCE_SDP_FRAMERATE;
						frameRateValue = ss[1].trim();
					}
					else if (ss[0].equalsIgnoreCase("range")) {
						range = ss[1];
						// A bare start time gets an open end, so play sends '10' as 'Range:
						// npt=10-'.
						if (range.indexOf("-") < 0) range += "-";
					}
					else if (ss[0].equalsIgnoreCase("axis_no_sp")) {
						try {
							setParamKeyframes = Boolean.valueOf(ss[1].toLowerCase().trim());
							if (setParamKeyframes) DSJUtils.logln(2, "Axis: not sending SET_PARAMETER keyframe requests");
						} catch (Exception ex) {}
					}
					else if (ss[0].equalsIgnoreCase("buffertime")) {
						bufferTime = Integer.parseInt(ss[1].trim());
						// Also sets the static flag, which stops applyBufferTime from replacing
						// the buffer time for this and later sources.
						bufferTimeSet = true;
					}
					else if (ss[0].equalsIgnoreCase("ping")) {
						int pi = Integer.parseInt(ss[1].trim());
						// A value of 0 or below leaves pinging off and pingInterval unchanged.
						pingEnabled = pi > 0;
						if (pingEnabled) {
							pingInterval = pi;
							DSJUtils.logln(5, "Setting up GET_PARAMETER ping at "+pingInterval+" sec interval");
						}
					}
					else if (ss[0].equalsIgnoreCase("origIP")) {
						originIp = ss[1];
						useOrigIp = true;
					}
					else if (ss[0].equalsIgnoreCase("useOrigIP")) useOrigIp = Boolean.valueOf(ss[1]);
				}
				// parseUrlFlags merges named flag words from the option string into flags.
				flags = parseUrlFlags(flags, dsjUrl);
							
			} catch (Exception e) {
				// A parse error is only logged; options read before the failing pair stay in
				// effect.
				DSJUtils.logln("failed to parse dsj query string: " + e.toString());
			}
			// Cuts the URL just before the '?' or '&' that precedes 'dsj:'.
			url = url.substring(0, url.indexOf("dsj:")-1);
		}

		// credentials given in the URL
		try {
			// Expects '?username=...&password=...' with the password last, and removes both from
			// the URL before connecting.
			if (url.indexOf("?username=") != -1) {
				username = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
				password = url.substring(url.indexOf("password=") + 9);
				url = url.substring(0, url.indexOf("?username="));
			}
			if (url.indexOf("@") != -1) {
				username = url.substring(url.indexOf("://")+3, url.indexOf(":",url.indexOf("://")+3));
				password = url.substring(url.indexOf(":", url.indexOf("://")+3)+1, url.indexOf("@"));
				url = urlPart(url, 0) + url.substring(url.indexOf("@")+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DSJUtils.logln("error reading credentials");
		}
		
		// path keeps this URL for resolving relative control and track URLs and for the keep-alive
		// requests.
		this.url = this.path = url;
		pcl = listener;
		this.flags = flags;
		
		// The UDP attempt runs only when TCP is not forced and the rollover timeout is nonzero.
		// Otherwise connect3 goes straight to the interleaved setup.
		tcpControl = (flags & FORCE_TCP) == 0 && tcpRolloverTimeout != 0;
		// Flag bits read here: 0x80 marks a live source, 0x2000 reads user data for MP4V and H264,
		// and 0x8000 leaves UDP sockets unconnected.
		live = (flags & 0x80) != 0;
		readUserData = (this.flags & 0x2000) != 0;
		udpConnect = (this.flags & 0x8000) == 0;
		ignoreSsrc = (this.flags & IGNORE_PKT_SSRC) != 0;
		timeout = TIMEOUT;
		udpTimeout = tcpRolloverTimeout;
		// A live source cannot seek and, unless a buffer time was set, uses the short live buffer
		// of liveBufferTime ms.
		if (live) {
			applyDefaultTimeout();
			applyBufferTime(liveBufferTime);
			seekable = false;
		}
		// The dsj buffertime option takes precedence over the static minimum.
		myBufferTime = bufferTime < 0 ? minBufferTime : bufferTime;
		
		try {
			// The marker strings checked here set axisCamera, which adds the stream renewal
			// SET_PARAMETER in play.
			axisCamera = this.url.toLowerCase().indexOf("axis") != -1 || this.url.toLowerCase().indexOf("media.amp") != -1;
		} catch (Exception e) {}
		
		DSJUtils.logln(4, "opening: "+this.url);
		
		if (agentName.length() > 0) userAgent = "User-Agent: "+agentName+" (dsj_RTSPSource "+DSEnvironment.getJarVersion()+")";
	
		
		// An http scheme means RTSP tunnelled over HTTP. The tunnel does its own DESCRIBE, SETUP
		// and PLAY and starts the TcpReceiver, so open returns here.
		if (urlPart(url, 0).toLowerCase().indexOf("http") != -1) {
			tcpControl = false;
			if (!openHttpTunnel(new URL(url)))
				throw new DSJException("error setting up RTSP session: "+errorCode, -1);
			
			return;
		}
		
		// Checks run on the lower-cased URL. sdpInput needs '.sdp' and no 'rtsp:'; sapInput needs
		// 'sap' with neither 'rtsp:' nor '.sdp'.
		asfMedia = this.url.toLowerCase().indexOf(".wmv") > 0 || this.url.toLowerCase().indexOf(".asf") > 0 || this.url.toLowerCase().indexOf(".wma") > 0;
		sdpInput = this.url.toLowerCase().indexOf(".sdp") > 0 && this.url.toLowerCase().indexOf("rtsp:") < 0;
		sapInput = this.url.toLowerCase().indexOf("sap") >= 0 && this.url.toLowerCase().indexOf("rtsp:") < 0 && this.url.toLowerCase().indexOf(".sdp") < 0;
		if (sapInput) {
			// SapListener receives announcements on its own thread while this thread polls for an
			// SDP every 500 ms.
			SapListener sl = new SapListener(this.url);
			try {
				new Thread(sl.new Receiver()).start();
			} catch (Exception e) {}
			
			int waited = 0;
			// The pre-increment comparison ends the loop after timeout/500 sleeps; for example, a
			// 10000 ms timeout allows 20 sleeps.
			while (sl.getSdp() == null && (waited += 500) <= timeout)
				try { Thread.sleep(500); } catch (InterruptedException ie) {} 
			
			if (sl.getSdp() == null) {
				sl.close();
				throw new DSJException("no sap announcement received", -950);
			}
			sendEvent(1);
			// The announced SDP is opened like an SDP file, and the listener is closed only after
			// openFromSdp has run.
			openFromSdp(sl.getSdp());
			sl.close();
			if (!playing) throw new DSJException("error setting up sdp session: "+errorCode, -1);
			return;
		}
		
		// bonjour is set for URLs that name one fixed multicast group address; a service lookup
		// then supplies the host and port.
		boolean bonjour =  this.url.toLowerCase().indexOf("224.0.0.251") != -1;
		if (bonjour) {
			final String[] foundUrl = new String[1];
			TSNetworkSource.ServiceLocator sl = new TSNetworkSource.ServiceLocator(new TSNetworkSource.ServiceLocator.ServiceListener() {
				@Override
				public final void serviceFound(String host, int port) {
					try {
						// The found service becomes an http URL with the original path, so the
						// recursive open takes the tunnel branch.
						foundUrl[0] = "http://"+host+":"+port+RTSPSource.this.url.substring(RTSPSource.this.url.indexOf("/", RTSPSource.this.url.indexOf("://")+3));
						interfaceFound = true;
					} catch (Exception e) {}
				}
			});
			sl.startDiscovery();
			// Each loop pass sleeps 100 ms but adds only 1 to elapsedTime, which is compared with
			// timeout/1000. The lookup therefore waits about a tenth of the timeout, for example 1
			// s for 10000 ms.
			while (!interfaceFound && elapsedTime++ < timeout/1000)
				try {
					Thread.currentThread().sleep(100); 
				} catch (InterruptedException e) { }
			sl.stopDiscovery();
			if (interfaceFound) {
				open(foundUrl[0], this.flags, this.pcl);
				return;
			}
			throw new DSJException("no service found", -950);

		}
		
		// Request path of the URL; authHeader uses it as the uri in Digest authorization.
		digestUri = urlPart(this.url, 4);
		
		if (!sdpInput) {
			// A negative base leaves the port choice to connect3, which allocates one after
			// DESCRIBE.
			localPort = localPortBase;
			sendEvent(1);
			
			if (tcpControl) {
				this.socket = connectToHost(urlPart(this.url, 1), Integer.valueOf(urlPart(this.url, 2)).intValue());
				try {
					// Reads on the control socket give up after a third of the timeout, and
					// transact turns that into a no-response error.
					this.socket.setSoTimeout(timeout/3); 
				} catch (SocketException se) {}
				
				in = this.socket.getInputStream();
				out = this.socket.getOutputStream();
			}	
			
			// connect3 returns false when DESCRIBE fails. After a redirect, retrying is set and
			// open starts over with redirectUrl, following a non-permanent close that keeps the
			// graph and local port.
			if (!connect3()) { 
				if (retrying) {
					closeSource(false);
					retrying = false;
					try { Thread.currentThread().sleep(200); } catch (InterruptedException e) { } 
					// Resets the shared wait counter so the restarted session gets the full UDP
					// wait.
					elapsedTime = 0; 
					open(redirectUrl, this.flags, this.pcl);
				} else {
					throw new DSJException("error setting up RTSP session: "+errorCode, -1);
				}
			}
		
		} else {
			// An SDP served over HTTP is read fully into memory; any other value is treated as a
			// path or a file URL.
			HttpURLConnection sdp = null;
			byte[] bb = null;
			if (url.indexOf("http") != -1) {
				if ((sdp = openConnection(new URL(url))) == null) {
					throw new DSJException("URLConnection, failed to open: "+url, 1);
				} else {
					try {
						InputStream sis = sdp.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int n;
						while ((n = sis.read(readBuffer)) != -1) bos.write(readBuffer, 0, n);
						bb = bos.toByteArray();
					} catch (Exception e) {
						throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1);
					}
				}
			} else {
				FileInputStream fis = null;
				String fn = url.indexOf("file://") != -1 ? url.substring(url.indexOf("file://") + 7) : url;
				fis = new FileInputStream(new File(fn));
				bb = new byte[fis.available()];
				fis.read(bb, 0, fis.available());
			}
			// openFromSdp sets playing only when connect3 succeeds, so a false value here means
			// the SDP session did not start.
			openFromSdp(new String(bb));
			if (!playing) throw new DSJException("error setting up sdp session: "+errorCode, -1);
		}
	}
	
	/**
	 * Define ports used by client on localhost for both, RTP and RTCP streams.
	 * @param port first port, two consecutive ports will be used per stream
	 */
	public static void setLocalPort (int port) {
		// A base of 5000 gives two streams the ports 5000-5001 and 5002-5003, because setup asks
		// for localPort + (i << 1) and the port after it.
		localPortBase = port;
	}
	/**
	 * Get the port used for the first stream on localhost as base for all other streams.
	 * @return int
	 */
	public int getLocalPort() { 
		return localPort; 
	}
	
	public static void setMinBufferTime (int ms) {
		// Also marks the buffer time as set, so live sources keep this value instead of
		// liveBufferTime.
		minBufferTime = ms;
		bufferTimeSet = true;
	}
	
	private void applyBufferTime(int ms) {
		// Only a default: it does nothing once setMinBufferTime or the buffertime option has been
		// used. Otherwise it sets both the static and the instance value.
		if (!bufferTimeSet) minBufferTime = myBufferTime = ms;
	}

	@Override
	public int getMinBufferTime() {
		// An instance value of zero or below falls back to the static minimum.
		return myBufferTime <= 0 ? minBufferTime : myBufferTime;
	}
	
	/**
	 * Specify the size of the receive buffer for DatagramSockets.
	 * @param size int in bytes
	 */
	public static void setReceiveBufferSize(int size) {
		// Applies to UDP and multicast sockets created afterwards. UdpReceiver raises the size to
		// at least 65536 bytes for URLs containing 'video/inst' and to at least 32678 otherwise.
		receiveBufferSize = size;
	}
	
	/**
	 * Runs the RTSP handshake and starts reception, and returns true once playing is set. The UDP
	 * attempt happens only with tcpControl. If no packet arrives within udpTimeout ms, the session
	 * is torn down and redone over interleaved TCP on a new control connection. For SDP input the
	 * method only opens sockets and waits for data.
	 */
	private boolean connect3() throws Exception {		
		try {
			if (tcpControl) {
				if (!sdpInput) {
					sendEvent(2);
					String o = ""; // server reply to OPTIONS, used to identify the server
					try {
						o = options();
					} catch (DSJException dsje) { // an empty message with error code 0 requests a retry with authentication
						// Only one resend is made; transact has already loaded the credentials
						// before it threw.
						if (dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) {
							try {
								o = options();
							} catch (DSJException dsje2) {
								if (dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) throw new IOException("invalid username / password");
							}
						} else throw dsje;
					}
					// Markers in the OPTIONS reply set serverType, which later changes the SETUP
					// transport text, the keep-alive period and how the session is parsed.
					if (o.indexOf("WMServer") > 0) {
						wmServer = true;
						serverType = 5;
					} else if (o.indexOf("555") > 0) {
						serverType = 2;
					} else if (o.indexOf("VStream") > 0) {
						serverType = 4;
					} else if (o.indexOf("RealServer") > 0) {
						realServer = true;
						serverType = 6;
					}
					
					if (o.indexOf("PAUSE") >0) {}
	
					// Cleared so that serverHost comes from the DESCRIBE Content-Base or from the
					// SETUP reply.
					serverHost = null;
	
					int dr = describe();	// authentication is done here
					if (!described || dr < 0) return false;	
					
					// A base port is allocated only when none was set through setLocalPort.
					if (localPort < 0) localPort = allocateLocalPort();
	
					setup();
				} else sendEvent(2);
	
				if (setupDone) {
					
					// ASF media from this server type is played by a reader filter in createGraph,
					// so the RTSP session is torn down at once and only the description is kept.
					if (wmServer && asfMedia) { 
						try {
							teardown(true); 
							this.socket.close();
							for (int i = 0; i < channels.size(); i++)
								try { ((RTPChannel)channels.get(i)).close(); } catch (Exception e) {}
						} catch (Exception e) {}
						
						return true; 
					}
					
					// Interleaved transport needs no UDP sockets: send PLAY, then read from the
					// control connection.
					if (transportMode == 1) {
						play();
						new Thread(new TcpReceiver()).start();
						playing = true;
						return true;
					}
	
						
					// serverHost was set from Content-Base, from the SDP connection line or from
					// the SETUP reply.
					multicast = DSJUtils.isMulticast(serverHost);
	
					if (multicast) {	// set up receive sockets for multicast
						// One socket per stream, bound to that stream's RTP port serverPorts[i];
						// i/2 is the stream index.
						for (int i = 0; i < serverPorts.length; i += 2) {
							MulticastSocket mSock = new MulticastSocket(serverPorts[i]);
							mSock.setReceiveBufferSize(receiveBufferSize);
							Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
							// The interface is chosen once: the first one with an address matching
							// the local host address. Later streams reuse it.
							if (theInterface == null) {
								boolean found = false;
								while (interfaces.hasMoreElements() && !found) {
									theInterface = (NetworkInterface)interfaces.nextElement();
									try {
										Enumeration ee = theInterface.getInetAddresses();
										while (ee.hasMoreElements()) {
											localAddress = (InetAddress)ee.nextElement();
											if (localAddress != null && localAddress.getHostAddress().indexOf(InetAddress.getLocalHost().getHostAddress()) != -1) {
												found = true;
												DSJUtils.log(4, "RTSP multicast, using interface: "+theInterface);
												break;
											}
										}
									} catch (Exception e2) {}
								}
							} else {
								Enumeration ee = theInterface.getInetAddresses();
								if (ee.hasMoreElements())
									localAddress = (InetAddress)ee.nextElement();
							}
							if (localAddress != null) mSock.setInterface(localAddress);
							try {
								// A TTL from the SDP or the SETUP reply overrides the socket
								// default; 0 keeps the default.
								if (ttls[i/2] > 0) mSock.setTimeToLive(ttls[i/2]);
							} catch (Exception ie) {DSJUtils.logln(ie.toString());}
							
							address = InetAddress.getByName(serverAddresses[i/2]);
							mSock.joinGroup(address);
							DSJUtils.logln(4, "multicast, connected to: " + address +", port: " + serverPorts[i] + ", ttl: "+mSock.getTimeToLive());
							// receivers keeps the socket rather than the receiver. Closing the
							// socket in closeReceivers ends the receiver loop through a 'socket
							// closed' error.
							sourceHandler = new UdpReceiver(mSock, i / 2);
							receivers.add(mSock);
							sourceHandler.start();
						}
					} else {	// set up datagram sockets for unicast
						
						for (int i = 0; i < serverPorts.length; i += 2) {
							DatagramSocket dgSock;
							if (!sdpInput) {
								// Stream n binds localPort + 2n, the port announced in its SETUP
								// Transport header. By default the socket connects to the server's
								// RTP port, so datagrams from any other sender are dropped by the
								// socket.
								dgSock = new DatagramSocket(localPort + i);
								if (udpConnect) dgSock.connect(InetAddress.getByName(serverAddresses[i / 2]), serverPorts[i]);
							} else dgSock = new DatagramSocket(clientPorts[i / 2], InetAddress.getByName(serverAddresses[i / 2]));
	
							dgSock.setReceiveBufferSize(receiveBufferSize);
							sourceHandler = new UdpReceiver(dgSock, i / 2);
							receivers.add(sourceHandler);
							
							sourceHandler.start();
						}
					}
					// For SDP input there is no server to ask; the sockets just wait for the
					// announced stream.
					if (!sdpInput) play();
					
										
					// Polls in 100 ms steps until a receiver sets dataReceived or udpTimeout
					// passes, for example 30 polls for the default 3000 ms. A negative udpTimeout
					// waits 3000 ms.
					while (!dataReceived) {
							try {
								elapsedTime += 100;
								if (elapsedTime > (udpTimeout < 0 ? 3000 : udpTimeout)) break;
								Thread.currentThread().sleep(100);
							} catch (Exception e) {
							}
						}

				}
			}
			
			if (!dataReceived) {							// No data from UDP path, fallback to TCP
				// SDP sessions, and sessions with a negative rollover timeout, give up here
				// instead of switching to TCP.
				if (sdpInput || udpTimeout < 0 && tcpControl) { 
					closeSource(true);
					elapsedTime = timeout;
					throw new DSJException("sdp, no rtp data received, giving up", -950);
				}
				
				if (setupDone) {
					DSJUtils.logln(1, "no udp data received for "+(udpTimeout / 1000f)+" seconds, switching to tcp");
					sendEvent(3);
				}
			
				// With wmServer set, the existing control connection stays open and only the UDP
				// receivers are closed before TCP reading starts.
				if (!wmServer) {
					if (tcpControl) {
						// The old session is torn down and its sockets and channels are dropped,
						// because describe and setup rebuild the channels and session ids from
						// scratch.
						try { teardown(true); } catch (Exception e) {
							DSJUtils.logln(5, "teardown error : "+e.toString());
						}
						try {
							closeReceivers();
							this.socket.close();
						} catch (Exception e) {
							DSJUtils.logln(5, "error closing udp connection: "+e.toString());
						}
						try {
							for (int i = 0; i < channels.size(); i++)
								try { ((RTPChannel)channels.get(i)).close(); } catch (Exception e) {}
							channels.removeAllElements();
						} catch (Exception e) {}
					}
					described = setupDone = false;
					
					// Waits before reconnecting, then opens a fresh control connection to the
					// URL's host and port.
					if (tcpControl) try {  Thread.currentThread().sleep(1500);  } catch (InterruptedException e) {}
					this.socket = connectToHost(urlPart(url, 1), Integer.valueOf(urlPart(url, 2)).intValue());
					in = this.socket.getInputStream();
					out = this.socket.getOutputStream();
					try { this.socket.setSoTimeout(timeout/3); } catch (SocketException se) {}
					// Blocksize mode allows packets of up to 65535 bytes, so the socket receive
					// buffer is raised to 64<<10 = 65536 bytes.
					if (useBlockSize) try {
						if (this.socket.getReceiveBufferSize() < 64<<10) this.socket.setReceiveBufferSize(64<<10);
					} catch (SocketException se) {}
					if (!tcpControl) sendEvent(2);	
					// transportMode 1 makes setup ask for interleaved=0-1, 2-3 and so on instead
					// of client ports.
					cseq = 1;
					transportMode = 1;
					try {
						options();
					} catch (DSJException dsje) { // an empty message with error code 0 requests a retry with authentication
						if (dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) {
							try {
								options();
							} catch (DSJException dsje2) {
								if (dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) throw new IOException("invalid username / password");
							}
						} else throw dsje;
					}
					int dr = describe();
					if (!described || dr < 0) return false;
					setup();
					if (!setupDone) return false;

				} else closeReceivers();
				sourceHandler = new TcpReceiver();
				sourceHandler.start();
				if (!wmServer) play();
			}
			
		} catch (Exception e) {
			// Closes the control socket on any failure; the constructor's closeSource call does
			// the rest.
			try {
				this.socket.close();
			} catch (Exception ee) {
			}
			throw e;
		}
		playing = true;
		return true;
	}
	
	
	/**
	 * Sets up RTSP over HTTP. A GET connection receives replies and RTP, and a POST connection
	 * sends base64 requests; both carry the same x-sessioncookie. The method then sends DESCRIBE,
	 * one SETUP per track with interleaved channels 2n and 2n+1, and PLAY. The loop repeats after
	 * a 401 once new credentials are entered, and after a 3xx reply to DESCRIBE with the redirect
	 * target.
	 */
	private boolean openHttpTunnel(URL url) throws Exception {
		String d;
		while (true) {
			tcpControl = false;
			sendEvent(1);
			// Both connections go to the URL's host, on port 80 when the URL names no port.
			this.httpSocket = connectToAddress(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			httpOut = this.httpSocket.getOutputStream();
			this.socket = connectToAddress(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			in = this.socket.getInputStream();
			out = this.socket.getOutputStream();
			httpTunnel = true;
			// Records whether a socket factory exists; if so, parseSdp negates the payload index
			// passed to each RTPChannel.
			hasNetworkSource = NetworkSource.socketFactory != null;
			sessionCookie = newSessionCookie();
			/*
			 * RTSP over HTTP tunnelling: a GET connection receives the server's data,
			 * a POST connection with the same x-sessioncookie carries the base64 encoded requests.
			 */
			
			String path = url.getPath().length() > 0 ? url.getPath()+(url.getQuery() != null ? "?"+url.getQuery() : "") : "index.html";
			
			// An empty URL path is requested as 'index.html'.
			StringBuffer sb = new StringBuffer("GET ");
			sb.append(path+" HTTP/1.1"+lineBreak);
			sb.append("Accept: application/x-rtsp-tunnelled"+lineBreak);
			sb.append("x-sessioncookie: "+sessionCookie+lineBreak);
			sb.append(userAgent+lineBreak);
			sb.append("Host: "+url.getHost()+lineBreak);
			sb.append("Connection: Keep-Alive"+lineBreak);
			sb.append("Cache-Control: no-cache"+lineBreak);
	
			if (username != null && password != null) {
				String ss = (username+":"+password);
				ss = new String(DSJUtils.base64encode(ss.getBytes()));
				sb.append("Authorization: Basic "+ss+lineBreak);
			}
			sb.append(lineBreak);
			DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(sb.toString()));
			String reply;
			try {
				// With http false, sendRequest writes the GET on the receiving connection and
				// waits for its reply. A reply with neither '200 OK' nor a 3xx status throws, with
				// the reply as the message.
				reply = sendRequest(sb.toString(), false, true);
			} catch (Exception e) {
				// A 401 is recognized from the exception text. Flag 0x4000 turns the login dialog
				// off, and the third 401 is passed on to the caller.
				if (e.toString().indexOf("401") != -1) {
					if ((flags & 0x4000) != 0) {
						throw new IOException("authorization required: "+e.getMessage());
					} else if (authAttempts++ > 1) throw e;
	
					// The dialog uses lookAndFeelClass and restores the previous look and feel
					// afterwards.
					LookAndFeel lf = null;
					try  {
						lf = UIManager.getLookAndFeel();
						UIManager.setLookAndFeel(lookAndFeelClass);
					} catch (Exception ex) {}
					JLabel label = new JLabel(dialogPrompt);
					JTextField uname = new JTextField();
					JPasswordField passwd = new JPasswordField();
					int a =javax.swing.JOptionPane.showConfirmDialog(null, new Object[] { label, uname, passwd}, dialogTitle, javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE, dialogIcon);
	
					if (lf != null) try {
						UIManager.setLookAndFeel(lf);
					} catch (Exception ex) {}
					// 0 is JOptionPane.OK_OPTION. New credentials restart the loop with a fresh
					// connection pair and cookie.
					if (a == 0) {
						password = new String(passwd.getPassword()).trim();
						username = uname.getText().trim();
						continue;
					} else throw new IOException("invalid username / password");
				} else throw e;
			}
			sendEvent(2);
			String serverIp = url.getHost()+(url.getPort() > 0 ? ":"+url.getPort() : "");
			// An x-server-ip-address header replaces the host in the POST Host header and in the
			// DESCRIBE URL.
			if (reply.indexOf("x-server-ip-address") != -1) {
				try {
					int x = reply.indexOf("x-server-ip-address")+19;
					serverIp = reply.substring(x, DSJUtils.getNextLineBreak(reply, x));
				} catch (Exception e) {}
			}
			
			sb.setLength(0);
			sb.append("POST ");
			sb.append(url.getPath()+(url.getQuery() != null ? "?"+url.getQuery() : "")+" HTTP/1.0"+lineBreak);
			sb.append("Content-Type: application/x-rtsp-tunnelled"+lineBreak);
			sb.append("x-sessioncookie: "+sessionCookie+lineBreak);
			// Short.MAX_VALUE & 0x7FFF is 32767, a large Content-Length that lets the POST body
			// carry every later request of the session.
			sb.append("Content-Length: "+(Short.MAX_VALUE&0x7FFF)+lineBreak);
			sb.append(userAgent+lineBreak);
			sb.append("Host: "+serverIp+lineBreak);
			sb.append("Connection: Keep-Alive"+lineBreak);
			sb.append("Cache-Control: no-cache"+lineBreak);
		
			if (username != null && password != null) {
				String ss = (username+":"+password);
				ss = new String(DSJUtils.base64encode(ss.getBytes()));
				sb.append("Authorization: Basic "+ss+lineBreak);
			}
			sb.append(lineBreak);
			DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(sb.toString()));
			// No reply is awaited on the POST, since answers come back on the GET connection.
			sendRequest(sb.toString(), true, false);
	
			sb.setLength(0);
			
			// DESCRIBE and check result
			sb.append("DESCRIBE rtsp://"+serverIp+url.getPath() + (url.getQuery() != null ? "?"+url.getQuery() : "") + " RTSP/1.0");
			if (describeHeaders != null) sb.append(describeHeaders);
			// DESCRIBE uses a fixed CSeq of 0; later requests use newRequest's counter.
			sb.append(lineBreak + "CSeq: "+0+lineBreak);
			sb.append("Accept: application/sdp"+lineBreak);
			sb.append(userAgent+lineBreak);
			if (cseqAuthEnabled) sb.append(authHeader("DESCRIBE")+lineBreak);
			sb.append(lineBreak);
			DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(sb.toString()));
			
			// Requests go base64-encoded over the POST connection, and replies are read as plain
			// text from the GET connection.
			d = sendRequest(new String(DSJUtils.base64encode(sb.toString().getBytes())), true, true);
			// Any status other than 3xx ends the loop; a failing status has already thrown inside
			// sendRequest.
			if (d.indexOf("RTSP/1.0 3") == -1) break;
			// redirected, start over with the new location
			try {
				redirectUrl = parseRedirectLocation(d);
			} catch (Exception e) {
				throw new DSJException(d, -101);
			}
			url = new URL(redirectUrl);
		}
		// parseServerHeader sets serverHost from Content-Base before parseSdp builds one
		// RTPChannel per media section.
		parseServerHeader(d);
		parseSdp(d);
		
		if (channels.size() == 0) {
			errorCode = -955;
			return false;
		}
		
		for (int i = 0; i < channels.size(); i++) {
			DSJUtils.logln(3, channels.get(i).toString());
			// Only channels with a media type count toward numChannels, which createGraph waits
			// for.
			if (((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;
		}
		
		serverAddresses = new String[channels.size()];
		ttls = new int[channels.size()];
		for (int i = 0; i < serverAddresses.length; i++)
			serverAddresses[i] = serverHost;

		described = channels.size() > 0;
		
		// PLAY is sent to the Content-Base host followed by the tunnel URL's path.
		playUrl = serverHost+url.getPath();
		if (playUrl.indexOf("rtsp://") < 0) playUrl = "rtsp://"+playUrl;
		
		request = newRequest("SETUP "+trackUrls[0]);
		if (setupHeaders != null) request+=setupHeaders;
		request += lineBreak + userAgent + lineBreak;
		// The first track gets interleaved channels 0 for RTP and 1 for RTCP.
		request += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"+lineBreak;
		if (cseqAuthEnabled) request += authHeader("SETUP")+lineBreak;
		request += lineBreak;
		DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(request));

		d = sendRequest(new String(DSJUtils.base64encode(request.getBytes())), true, true);
		sendEvent(5);
		// setupDone lets teardown send TEARDOWN for this session from now on.
		setupDone = true;
		parseSession(d,0);
		// A 'timeout=' in the first SETUP reply sets the interval KeepAliveTask uses for its
		// OPTIONS keep-alives.
		sessionTimeout = parseTimeout(d);
		parseInterleaved(d, 0);

		for (int i = 1; i < channels.size(); i++) {
			
			request = newRequest("SETUP "+trackUrls[i]);
			if (setupHeaders != null) request+=setupHeaders;
			request += lineBreak + userAgent + lineBreak;
			if (sessionIds[0] != null)
				request += "Session: "+sessionIds[0]+lineBreak;
			// Track i uses channels 2i and 2i+1; for example, track 2 gets interleaved=4-5.
			request += "Transport: RTP/AVP/TCP;unicast;interleaved="+(i<<1)+"-"+((i<<1)+1)+lineBreak;
			if (cseqAuthEnabled) request += authHeader("SETUP")+lineBreak;
			request += lineBreak;
			DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(request));
			
			d = sendRequest(new String(DSJUtils.base64encode(request.getBytes())), true, true);
			// Each track's session id and interleaved pair come from its own reply, so numbers the
			// server assigns override the requested ones.
			parseSession(d,i);
			parseInterleaved(d, i);
		}

		request = newRequest("PLAY "+playUrl);
		if (playHeaders != null) request+=playHeaders;
		request += lineBreak + userAgent + lineBreak;
		if (sessionIds[0] != null) request += "Session: "+sessionIds[0]+lineBreak;
		if (cseqAuthEnabled) request += authHeader("PLAY")+lineBreak;
		request += lineBreak;

		DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(request));
		sendRequest(new String(DSJUtils.base64encode(request.getBytes())), true, true);

		// Tracks whose SETUP returned a different session get their own PLAY, sent without
		// waiting.
		for (int i = 1; i < channels.size(); i++) {
			if (sessionIds[i].equalsIgnoreCase(sessionIds[0])) continue;
			request = newRequest("PLAY "+playUrl);
			request += lineBreak + userAgent + lineBreak;
			request += "Session: "+sessionIds[i]+lineBreak;
			if (cseqAuthEnabled) request += authHeader("PLAY")+lineBreak;
			request += lineBreak;
			DSJUtils.logln(2, ">> to server:\n"+maskAuthorization(request));			
			sendRequest(new String(DSJUtils.base64encode(request.getBytes())), true, false);
		}

		// Marks interleaved transport so createRtcpHandler later takes the TCP branch.
		transportMode = 1;
		sourceHandler = new TcpReceiver();
		sourceHandler.start();
		sendEvent(4);
		
		return true;
	}
	
	/**
	 * Always checks the reply status.
	 */
	private String sendRequest(String req, boolean http, boolean wait) throws Exception {
		return sendRequestWith(req, http, wait, true);
	}
	
	/**
	 * Writes the request to out, or to httpOut for the tunnel. It then waits up to timeout/2 ms
	 * for bytes on in and reads a single buffer of at most 1500 bytes, so a longer reply is cut at
	 * that point.
	 */
	private String sendRequestWith(String req, boolean http, boolean wait, boolean checkResponse) throws Exception {
		if (!http) {
			out.write(req.getBytes());
			out.flush();
		} else {
			httpOut.write(req.getBytes());
			httpOut.flush();
		}
		if (!wait) return null;
		// read server reply
		long now = System.currentTimeMillis();
		// Polls every 20 ms; on timeout the whole source is closed before the exception is thrown.
		while (in.available() == 0 && System.currentTimeMillis() - now < timeout / 2) {
			try {
				Thread.currentThread().sleep(20);
			} catch (InterruptedException e) { }
		}
		if (System.currentTimeMillis() - now > timeout / 2) {
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Timeout, no data on input", -1);
		}

		int l;
		if ((l = in.read(readBuffer, 0, readBuffer.length)) < 0) return null;

		String m = new String(readBuffer, 0, l);
		DSJUtils.logln(2, "<< from server:\n"+m);
		
		// 'RTSP/1.0 3' accepts any 3xx status, which lets openHttpTunnel follow redirects.
		if (checkResponse && m.indexOf("200 OK") == -1 && m.indexOf("RTSP/1.0 3") == -1) throw new DSJException(m, -101);
		
		return m;
	}

	/**
	 * Sends one request on the control connection and reads a single reply of up to 1434 bytes;
	 * play uses it for its SET_PARAMETER requests. Returns null when the write fails.
	 */
	private String sendSimple(String request, boolean wait, boolean checkResponse) throws IOException {
		int l = 0;
		byte[] buff = new byte[1434];
		
		DSJUtils.logln(2, ">> - to server ");
		DSJUtils.logln(2, maskAuthorization(request + lineBreak));
		// In the body form, the 17-character body 'Renew-Stream: yes' plus the one CRLF added here
		// makes the 19 bytes its Content-Length announces. Any other request is closed with a
		// blank line unless it already ends with one.
		if (request.indexOf("SET_PARAMETER") != -1 && request.indexOf("Content-Length: 19") != -1) request += lineBreak;
		else if (request.indexOf(lineBreak+lineBreak) != request.length()-4) {
			request += lineBreak + lineBreak;
		}
		try {
			out.write(request.getBytes());
		} catch (IOException ie) {
			if (ie.toString().indexOf("socket closed") == -1) DSJUtils.logln("RTSPSource execute: "+ie.toString());
			return null;
		}

		// read server reply
		long now = System.currentTimeMillis();
		while (in.available() < 0 && System.currentTimeMillis() - now < timeout / 2) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) { }
		}
		if (System.currentTimeMillis() - now > timeout / 2) {
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}

		try {
			// The socket timeout of timeout/3 bounds this read; a timeout or end of stream closes
			// the source.
			l = in.read(buff);
		} catch (java.net.SocketTimeoutException ste) {
			DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}
		if (l < 0) {
			DSJUtils.logln(3, "RTSPSource execute - read eof ");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}

		String m = new String(buff, 0, l);
		// Only replies that contain an RTSP status line are logged.
		if (m.indexOf("RTSP/1.0 ") != -1) DSJUtils.logln(2, "<< from server:\n"+m);

		if (checkResponse && m.indexOf("200 OK") == -1) throw new DSJException(m, -101);
		
		return m;
	}
		
	/**
	 * Specify amount of time (ms) to wait for UDP data before the connection switches to TCP.
	 * @param timeout int, 0 skips the UDP attempt, negative values wait 3 seconds and then give up
	 */
	public static void setTCPRolloverTimeout (int timeout ) {
		// open copies this value into udpTimeout, so sources that are already running are not
		// affected.
		tcpRolloverTimeout = timeout;
	}
	

	/**
	 * Closes the channels, the RTSP session, RTCP and the receivers. With permanent false it stops
	 * there and keeps the local port, the graph and the closed state, so open can reconnect. With
	 * permanent true it also releases the port, disposes an owned graph and reports the closed
	 * state through updateState once.
	 */
	@Override
	public void closeSource(boolean permanent) {
		DSJUtils.logln(7, getID() + " RTSPSource - closeSource()");
		try {
			// During a redirect retry running stays true, so the channel wait in createGraph keeps
			// going.
			if (!retrying) running = false;
			deliver = false;
			for (int i = 0; i < channels.size(); i++) {
				try { ((RTPChannel)channels.get(i)).close(); } catch (Exception e) {}
			}
			channels.removeAllElements();
			// SDP sessions have no RTSP connection, so there is no TEARDOWN and no control socket
			// to close.
			if (!sdpInput)
				try { teardown(false); } catch (Exception e) {}
			
			try {
				rtcpHandler.close();
				rtcpHandler = null;
			} catch (Exception e) {}
			
			try { Thread.currentThread().sleep(100); } catch (Exception e) {}
			
			// With tcpControl, the UDP receivers and sourceHandler are halted; without it only
			// sourceHandler is halted.
			if (tcpControl) {
				closeReceivers();
				dataReceived = false;
			}else
				try { sourceHandler.halt(); } catch (Exception e) {}
			
			if (!sdpInput) {
				try { in.close(); } catch (Exception e) {}
				try { out.close(); } catch (Exception e) {}
				try { socket.close(); } catch (Exception e) {}
			}
			
			if (timer != null) try { timer.cancel(); } catch (Exception e) {}
			
			if (httpTunnel) {
				try { httpOut.close(); } catch (Exception e) {}
				try { httpSocket.close(); } catch (Exception e) {}
			}
						
			// Reset even for a temporary close, so a later describe and setup run in full.
			described = setupDone = false;
			if (!permanent) return;
			
			// The local port is freed only on a final close, so a retry can reuse it.
			try { releaseLocalPort(localPort); }  catch (Exception e) { }
			
			closed = true;
			// A graph created by createSourceFilter belongs to this source and is disposed here. A
			// graph returned to the caller from createGraph has ownsGraph false.
			if (ownsGraph) {
				try { graph.dispose(); } catch (Exception e) {}
				ownsGraph = false;
			}
			DSJUtils.logln(2, "RTSPSource closed ");
			if (state != 12) updateState(12, -150);
		} catch (Exception e) {
			DSJUtils.logln(", RTSP close: "+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public int getSourceTime() {
		// Reports the furthest position, the largest last-sent time over all channels; for
		// example, 4000 and 3960 ms give 4000.
		sourceTime = 0;
		for (int i = 0; i < channels.size(); i++) {
			sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		}
		return sourceTime;
	}
		
	@Override
	public void setSourceTime(int millis) {
		// Live sources ignore seeks.
		if (!seekable) return;
		
		// A pending seek is cancelled before the new one is scheduled, so quick repeated calls
		// leave only the latest target.
		if (seekTask != null) {
			seekTask.cancel();
			seekTask = null;
		}
		seekTask = new SeekTask(millis);
		scheduleTask(seekTask, 1000, -1);
	}
	
	@Override
	public void setSourceRate(float rate) {
		if (!getBuffered()) return;
	}

	
	/**
	 * Delegates without extra audio filters.
	 */
	@Override
	public DSGraph createGraph(int gFlags) throws DSJException {
		return createGraph(gFlags, null, null);
	}
	
	/**
	 * Builds the graph around the channels' source filters. If createSourceFilter already made a
	 * graph, the filters are collected and that graph is handed over. Otherwise a graph is
	 * created, the optional audio filters are added, the method waits until each channel has a
	 * source filter, live buffers are trimmed and RTCP is started.
	 */
	@Override
	public DSGraph createGraph(int gFlags, DSFilterInfo audioFilter, DSFilterInfo audioRenderer) throws DSJException {
		// A graph made earlier by createSourceFilter is reused and given to the caller, who then
		// owns it.
		if (graph != null) {
			int c = 0;
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] rtp = new RTPChannel[channels.size()];
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[c] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rtp[c++] = (RTPChannel)channels.get(i);
				}
			}
			if (pcl != null) graph.addPropertyChangeListener(pcl);
			if (audioFilter != null || audioRenderer != null) updateState(-12, 12);
			graph.setupComplete();
			sendEvent(4);
			ownsGraph = false;
			return graph;
		}
		
		// The graph is created with 0x200 added, while the later play call checks only the
		// caller's own gFlags.
		graph = DSGraph.createFilterGraph(gFlags|0x200, pcl);
		
		try {
			if (audioFilter != null && !audioFilter.getName().equalsIgnoreCase("None"))
				graph.addFilterToGraph(audioFilter);
			if (audioRenderer != null && !audioRenderer.getName().equalsIgnoreCase("None"))
				graph.addFilterToGraph(audioRenderer);
		} catch (DSJException dje) {
			DSJUtils.logln(-1, dje.toString());
			updateState(-12, 12);
		}
		// For ASF from wmServer, a reader filter opens the URL itself and its output pins are
		// rendered; the RTP channels take no part.
		if (wmServer && asfMedia) {
			try {
				DSFilter reader = graph.addFilterToGraph(DSFilterInfo.filterInfoForName("WM ASF Reader"));
				reader.setParameter("src", url);
				DSFilter.DSPin[] op = reader.getOutputs();
				for (int i = 0; i < op.length; i++) try { reader.renderPin(op[i]); } catch (Exception e) {}
				graph.setupComplete();
				sendEvent(4);
				updateState(18, -1);
			} catch (Exception dse) { 
			}
			ownsGraph = false;
			return graph;
		}
		// Waits in 100 ms steps, while the source runs, until each described channel has a source
		// filter. The limit is timeout ms, doubled once data has arrived, counted on the shared
		// elapsedTime.
		while (running && (numChannels <=0 || channelsBuilt < numChannels))
			try { 
				Thread.currentThread().sleep(100);
				elapsedTime += 100;
				if (elapsedTime > (dataFlag ? 2*timeout : timeout)) {
					DSJUtils.logln(1, "RTSPSource: only "+channelsBuilt+" of "+numChannels+" ch. built!");
					break;
				}
			} catch (Exception e) { }

		// Fails when no channel got a filter; a partial set is kept after the log line above.
		if (channels.size() == 0 || channelsBuilt == 0) {
			closeSource(true);
			graph.dispose();
			throw new DSJException("RTSPSource could not resolve streams", -1);
		}
			
		try {
			filters = new CompressedJavaSource[channelsBuilt];
			RTPChannel[] rtp = new RTPChannel[channelsBuilt];
			int c = 0;
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[c] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rtp[c++] = (RTPChannel)channels.get(i);
				}
			}
					
			graph.setupComplete();
			// Non-live graphs are left stopped after setup.
			if (!live) graph.stop();
			
			sendEvent(4);

			// For live input, older buffered samples are dropped so that every channel holds about
			// 300 ms. For example, newest sample times of 5000 and 4200 ms give max 4200, and
			// flushBuffers(3900) is called on each filter.
			if (live) {					
				int max = Integer.MAX_VALUE;
				for (int i = 0; i < filters.length; i++) {
					max = Math.min(max, filters[i].getSampleTimeAt(filters[i].getSamplesBuffered()-1));
				}
				for (int i = 0; i < filters.length; i++) {
					if (max > 300) filters[i].flushBuffers(max - 300);
				}
			}
			
			// Plays only when the caller asked for it with 0x200 in gFlags.
			if ((gFlags & 0x200) != 0) graph.play();
			
			// SDP input has no RTSP server, so no RTCP handler or keep-alive task is set up.
			if (sdpInput) return graph;

			// The handler is created once; later calls only pass it the current channels that have
			// filters.
			if (rtcpHandler == null) createRtcpHandler();
			else updateRtcpChannels();
			
			return graph;
		} catch (Exception e) {
			closeSource(true);
			graph.dispose();
			if (e instanceof DSJException) throw (DSJException)e;
			else throw new DSJException(e.toString(), -1);
		}
	}
	
	/**
	 * Starts RTCP unless NO_RTCP is set. Over UDP it opens RTCP sockets paired with the RTP ports;
	 * over interleaved TCP it uses the RTCP channel numbers from SETUP. On success it sends a
	 * receiver report (RTCP type 201) and schedules KeepAliveTask with a period of 1000, or 500
	 * for serverType 8.
	 */
	private void createRtcpHandler() {
		
		if ((flags & NO_RTCP) != 0) return;

		switch (transportMode) {

		case 0:
				
			try {
				RTPChannel[] rtp = new RTPChannel[channels.size()];
				int number = 0;
				// Only channels that got a source filter take part; the trailing array slots stay
				// null.
				for (int i = 0; i < channels.size(); i++) {
					
					if (((RTPChannel)channels.get(i)).getSourceFilter() != null)
						rtp[number++] = (RTPChannel)channels.get(i);
				}
				
				// Unicast RTCP goes to the URL's host. Multicast RTCP goes to each stream's group
				// address with its TTL and to the SDP source-filter addresses.
				if ((flags & FORCE_MULTICAST) == 0 && !multicastDest)
					rtcpHandler = new RTCPHandler(url);
				else {
					InetAddress[] adds = new InetAddress[serverAddresses.length];
					try {
						for (int i = 0; i < adds.length; i++) 
							adds[i] = InetAddress.getByName(serverAddresses[i]);
					} catch (Exception e) { }
					rtcpHandler = new RTCPHandler(adds, ttls, localAddress,
							rtcpSources);
				}
				
				// With unconnected UDP sockets, the RTCP port learned from the first RTP packet
				// replaces serverPorts[1].
				if (!udpConnect && altPort != -1) {
					try { serverPorts[1] = altPort; } catch (Exception e) {}
				}
				// Local ports come from localPort and server RTP/RTCP pairs from serverPorts; a
				// false result leaves RTCP off.
				if (rtcpHandler.createRTCPChannels(localPort, serverPorts,
						rtcpPorts, rtp)) { 
					sendRtcp(201, false);
					scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
				} else
					rtcpHandler = null;
				
			} catch (Exception e) {
				e.printStackTrace();
				DSJUtils.logln("RTSP, createRTCPHandler: " + e.toString()
								+ " " + serverPorts);
				rtcpHandler = null;
			}
			break;
			
		case 1:
			
			try {
				int[] rtcpI = null;
				// The array is created when the first channel with a nonzero RTCP interleaved
				// number is found; earlier channels keep 0 in it.
				for (int i = 0; i < channels.size(); i++) {
					RTPChannel ch = (RTPChannel)channels.get(i);
					if (ch.getInterleavedChannel(false) != 0 && rtcpI == null)
						rtcpI = new int[channels.size()];
					if (rtcpI != null) rtcpI[i] = ch.getInterleavedChannel(false);
				}
				if (rtcpI != null) {
					interleavedRtcp = true;
					RTPChannel[] c = new RTPChannel[channels.size()];
					channels.copyInto(c);
					// Interleaved RTCP is written on the control socket. Through the tunnel null
					// is passed, and sendRtcp writes base64 on httpOut instead.
					rtcpHandler = new RTCPHandler(rtcpI, c, httpTunnel ? null : socket);
					sendRtcp(201, false);
					scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				DSJUtils.logln("error setting up RTCP interleaved: "+e.toString());
			}
			
			break;
		}

	}
	
	private void updateRtcpChannels() {
		try {
			// Sized by numChannels, which can be below channels.size() when some channels have no
			// media type.
			RTPChannel[] rtp = new RTPChannel[numChannels];
			int number = 0;
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel) channels.get(i)).getSourceFilter() != null)
					rtp[number++] = (RTPChannel) channels.get(i);
			}
			rtcpHandler.setRTPChannels(rtp);
		} catch (Exception e) {
			DSJUtils.logln("RTSP, setRTCPChannels: " + e.toString());
		}
	}

	private void closeReceivers() {
		// UdpReceivers are halted; entries that fail the cast are multicast sockets and are closed
		// directly.
		for (int i = 0; i < receivers.size(); i++) {
			try {
				((UdpReceiver)receivers.get(i)).halt();
			} catch (ClassCastException cce) {
				try {
					((MulticastSocket)receivers.get(i)).close();
				} catch (Exception e) {}
			}
		}
		try {
			sourceHandler.halt();
		} catch (Exception e){}
		
		receivers.removeAllElements();
	}

	/**
	 * Decides whether the 16 bytes in packet start an interleaved packet: '$' (0x24), a channel
	 * byte, a 16-bit length, then a version-2 RTP or RTCP header. TcpReceiver calls it on each new
	 * byte of its sliding window.
	 */
	final boolean acceptInterleavedPacket(byte[] packet, int interLeavedChannel) {

		int ch;
		RTPChannel rtpC;

		if (packet[0] == 0x24) {
			boolean valid = true;
			ch = (int) packet[1] & 0xFF;
			// Channels 0 to 15 pass without a lookup. Higher numbers must belong to a channel, and
			// any channel without an RTP number (negative) accepts every number.
			if (ch >> 4 != 0) {
				valid = false;
				for (int i = 0; i < channels.size(); i++) {
					rtpC = (RTPChannel) channels.get(i);
					int rtpChannel = rtpC.getInterleavedChannel(true);
					if (rtpChannel < 0 || rtpChannel == ch) {
						valid = true;
						break;
					}
					if (rtpC.getInterleavedChannel(false) == ch) {
						valid = true;
						break;
					}
				}
			}

			// The top two bits 10 of the first RTP byte mean version 2.
			if (valid && (packet[4] & 0xC0) == 0x80) {								// RTP version 2
				ch = (int) packet[2] & 0xFF;
				ch = ch << 8;
				// Only the high length byte is compared: that value times 256 must not exceed
				// maxPacketSize. For example, length 0x05DC gives 0x0500 = 1280, which is within
				// 1500.
				if (ch > maxPacketSize) return false;

				ch = (int) packet[5] & 0x7F;
				
				// wmServer streams carry one channel, so any RTP payload is accepted.
				if (isRtpPayloadType(ch)){
					if (wmServer) return true;
					
					if (!interleavedRtcp) {
						// Without interleaved RTCP, the payload type selects the channel; through
						// the tunnel the channel number must also be known.
						if (httpTunnel && !hasInterleavedChannel(packet[1]&0xff)) return false;
						if (channelForPayload(ch) != null) return true;
					} else {
						// The SSRC is at bytes 12 to 15: 4 framing bytes plus offset 8 in the RTP
						// header.
						int ssrc = DSJUtils.readInt(packet, 12);
						if (useBlockSize && channelForSsrc(ssrc) < 0) return false;
						if (hasInterleavedChannel(packet[1]&0xff) || channelForInterleaved((int)packet[1]&0xff, ssrc, false) != null) return true;
					}
				} else if (ch >= 72 && ch <= 76) return true;
			}
		}
		return false;
	}

	// payload types 72 - 76 are RTCP packets
	private static boolean isRtpPayloadType(int pt) {
		// The marker bit is masked off, so RTCP types 200 to 204 appear as 72 to 76 (200 & 0x7F =
		// 72).
		return !(pt >= 72 && pt <= 76);
	}
	
	/**
	 * True when ch is a channel's RTP number, or when any channel has no RTP number yet.
	 */
	private boolean hasInterleavedChannel(int ch) {
		int value;
		RTPChannel rtpC;
		for (int i = 0; i < channels.size(); i++) {
			rtpC = (RTPChannel) channels.get(i);
			if ((value = rtpC.getInterleavedChannel(true)) < 0 || value == ch) return true;
		}
		
		return false;
	}
	
	/**
	 * Sends DESCRIBE once per session and fills the channels, the per-stream arrays and
	 * numChannels from the SDP reply. Returns 0 normally. After a redirect it returns -1 with
	 * retrying set, so open restarts at redirectUrl. An unreadable redirect target sets errorCode
	 * -1105 and returns 0 with described still false.
	 */
	private int describe() throws Exception {
		if (described) return 0;

		requestType = 1;
		numChannels = 0;
		request = newRequest("DESCRIBE "+url);
		if (describeHeaders != null) request+=describeHeaders;
		request += lineBreak + "Accept: application/sdp\r\n" + userAgent;
		if (cseqAuthEnabled) request += authHeader("DESCRIBE");
		try {
			response = transact(request, true);
		} catch (Exception e) {
			// Error code 0 from transact means the credentials are now loaded; the request is
			// rebuilt with a new CSeq and an Authorization header.
			if (e instanceof DSJException && ((DSJException)e).getErrorCode() == 0) {
				request = newRequest("DESCRIBE "+url);
				if (describeHeaders != null) request+=describeHeaders;
				request += lineBreak + "Accept: application/sdp\r\n" + userAgent;
				request += authHeader("DESCRIBE");
				try {
					response = transact(request, true);
				} catch (Exception e2) {
					throw e2;
				}
			} else throw e;
		}
	
		try {
			// A base64 block in the SDP is kept for configureChannel.
			if (wmServer) sdpBinary = decodeSdpBase64(response);
			if (redirected) {
				// setupDone is forced so that teardown sends TEARDOWN for the redirected session.
				setupDone = true;
				try { teardown(false); } catch (Exception e) {}
				// The counter restarts, so the first request after the restart carries CSeq 0.
				cseq = 0;
				try {
					redirectUrl = parseRedirectLocation(response);
				} catch (Exception e) {
					errorCode = -1105;
					return 0;
				}
				redirected = false;
				redirectReset = false;
				cseqAuthEnabled = false;
				retrying = true;
				return -1;
			}
		} catch (Exception e) {}		
		parseServerHeader(response);
		parseSdp(response);
		
		for (int i=0; i<channels.size(); i++) if (((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;

	
		serverAddresses = new String[channels.size()];
		sessionIds = new String[channels.size()];
		ttls = new int[channels.size()];
		for (int i = 0; i < serverAddresses.length; i++)
			serverAddresses[i] = serverHost;

		// An SDP multicast TTL applies to every stream.
		if (sdpMulticast && sdpTtl > 0) for (int i = 0; i < ttls.length; i++) ttls[i] = sdpTtl;
		
		described = channels.size() > 0;
		
		// originator address from the sdp
		int x;
		// When origIP is to be used but no address was given, the originator address after 'IN IP4
		// ' in the o= line is taken, up to the line end.
		if (useOrigIp && originIp == null && (x = response.indexOf("IN IP4 ", response.indexOf("o="))) != -1) {
			x+=7;
			int nlb = DSJUtils.getNextLineBreak(response, x);
			originIp = response.substring(x, nlb);
			DSJUtils.logln(2, "originator IP "+originIp);
		}
		return 0;
	}

	/**
	 * Sends SETUP for each track in order, the first without a session and the rest with
	 * sessionIds[0]. Over UDP it asks for client ports localPort+2n and +2n+1, over TCP for
	 * interleaved 2n and 2n+1. Server ports, addresses, interleaved numbers and SSRCs are recorded
	 * from each reply. wmServer uses a separate path that sets up tracks from index 1 on against
	 * the base URL.
	 */
	private void setup() throws IOException {
		if (!described)	throw new IOException("Not Described!");
		
		requestType = 2;
		String m = null;
		
		if (!wmServer) {
			request = newRequest("SETUP "+trackUrls[0]);
			if (setupHeaders != null) request+=setupHeaders;
			
			if (transportMode == 0) {
				// Once switched to multicast, the header stays that way for the remaining SETUP
				// requests.
				if ((flags & FORCE_MULTICAST) != 0 || sdpMulticast) transportHeader = "Transport: RTP/AVP;multicast;client_port=";
				request += lineBreak + transportHeader
					+ String.valueOf(localPort) + "-"
					+ String.valueOf(localPort + 1) + lineBreak + userAgent;
				// serverType 7, set by a redirect reply marker, gets extra transport options.
				if (serverType == 7) request+=";mode=play;RTP/AVC/TCP;unicast;mode=play";
			} else {
				request += lineBreak + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"+lineBreak + userAgent;
			}
			if (cseqAuthEnabled) request += authHeader("SETUP");
			response = transact(request, true);
			
			// A missing reply, or one containing 'closed', ends setup without setting setupDone.
			if (response == null || response.indexOf("closed") != -1) return;
			
			parseSession(response, 0);
			if (sessionIds[0] == null) throw new IOException("Could not find session info");
			
			sessionTimeout = parseTimeout(response);
			if (transportMode == 0) {
				serverPorts = parseServerPorts(response);
				// The server address is taken from the reply when none came from Content-Base,
				// when multicast is forced, or when the reply names a multicast destination.
				if (serverHost == null || (flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("multicast;destination") != -1) {
					serverHost = parseServerAddress(response);	
					multicastDest = response.toLowerCase().indexOf("multicast;destination") != -1;
					for (int i = 0; i < serverAddresses.length; i++) 
						if (serverAddresses[i] == null || (flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("destination") != -1)  
							serverAddresses[i] = serverHost;
				}
			} else {
				// Reads 'interleaved=a-b' up to ';' or the line end; for example,
				// 'interleaved=0-1;ssrc=...' gives 0 and 1. When that span is longer than 7
				// characters, the value is instead cut after the first space or control character.
				if (response.indexOf("ssrc") < 0 || transportMode == 1) {
					if (response.indexOf("interleaved") < 0)
						throw new IOException("RTSP - no interleaving info in setup return");
					int x = response.indexOf("interleaved=")+12;
					if ((x = response.indexOf(";", x)) < 0) x = DSJUtils.getNextLineBreak(response, response.indexOf("interleaved=")+12);
					if (x - (response.indexOf("interleaved=")+12) > 7) {
						x = response.indexOf("interleaved=")+12; 
						while (response.getBytes()[x++] > 0x21);
					}
					try {
						String s = response.substring(response.indexOf("interleaved=")+12, x).trim(); 
						((RTPChannel)channels.get(0)).setInterleavedChannels(Integer.parseInt(s.split("-")[0].trim()), Integer.parseInt(s.split("-")[1].trim()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				try {
					// The SSRC runs to the next ';' or line end and is parsed as decimal or, if
					// that fails, as hex. A hex value above 7FFFFFFF wraps to a negative int, and
					// FFFFFFFF becomes -1, which is treated as no SSRC.
					if (response.indexOf("ssrc=") != -1 && channelEnd(response, response.indexOf("ssrc=")) != -1) { 
						String ss = response.substring(response.indexOf("ssrc")+5, channelEnd(response, response.indexOf("ssrc="))).trim();
						int r = -1;
						try {
							r = Integer.valueOf(ss); 
						} catch (NumberFormatException e) {
							r = (int)Long.parseLong(ss, 16);
						}
						if (r != -1) ((RTPChannel)channels.get(0)).setSSRC(r);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			for (int i = 1; i < channels.size(); i++) { 		

				request = newRequest("SETUP "+trackUrls[i]);
				if (setupHeaders != null) request+=setupHeaders;
				// Later tracks join the first track's session.
				request += lineBreak + "Session: "+sessionIds[0]+lineBreak;
				if (transportMode == 0) {
					// Track i asks for ports localPort + 2i and + 2i + 1; for example, 5004-5005
					// for i = 2 with base 5000.
					request += transportHeader + String.valueOf(localPort + (i << 1))
								+ "-" + String.valueOf(localPort + (i << 1) + 1);
					if (serverType == 7) request+=";mode=play;RTP/AVC/TCP;unicast;mode=play";
				}else {
					request += "Transport: RTP/AVP/TCP;unicast;interleaved=";
					request += String.valueOf(i << 1) + "-"
								+ String.valueOf((i << 1) + 1);
				}

				request += lineBreak + userAgent;
				if (cseqAuthEnabled) request += authHeader("SETUP");
				try {
					response = transact(request, true);
				} catch (DSJException dsje) {
					if (dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) {
						request += authHeader("SETUP");
						response = transact(request, true);
					}
				}
				
				if (transportMode == 0) {
					// parseServerPorts appends this reply's pair, so serverPorts grows by two
					// entries per track.
					serverPorts = parseServerPorts(response);
					if ((flags & FORCE_MULTICAST) != 0 || response.toLowerCase().indexOf("multicast;destination") != -1) {
						multicastDest = response.toLowerCase().indexOf("multicast;destination") != -1;
						try {
							serverAddresses[i] = parseServerAddress(response);
						} catch (Exception iae) {
							DSJUtils.logln("failed to read add. channel serverIP: "+iae.toString());		
						}
					}
				} else {
					if (response.indexOf("ssrc") < 0 || transportMode == 1) {
						int x = response.indexOf("interleaved=")+12;
						if ((x = response.indexOf(";", x)) < 0) x = DSJUtils.getNextLineBreak(response, response.indexOf("interleaved=")+12);
						try {
							m = response.substring(response.indexOf("interleaved=")+12, x).trim(); 
							((RTPChannel)channels.get(i)).setInterleavedChannels(Integer.parseInt(m.split("-")[0]), Integer.parseInt(m.split("-")[1]));
						} catch (Exception e) {}
					}
				}
				
				try {
					if (response.indexOf("ssrc=") != -1 && channelEnd(response, response.indexOf("ssrc=")) != -1) { 
						String ss = response.substring(response.indexOf("ssrc")+5, channelEnd(response, response.indexOf("ssrc="))).trim();
						int r = -1;
						try {
							r = Integer.valueOf(ss); 
						} catch (NumberFormatException e) {
							r = (int)Long.parseLong(ss, 16);
						}
						if (r != -1) ((RTPChannel)channels.get(i)).setSSRC(r);
					}
				} catch (Exception e) {}
			}
			
			// serverType 8 gets RTCP right after SETUP instead of waiting for createGraph.
			if (serverType == 8 && rtcpHandler == null) createRtcpHandler();
		} else {
			// In this path there is one server port per track after the first, and an 'rtx' track
			// is set up on the 'video' URL with interleaved 0-1.
			serverPorts = new int[channels.size()-1];

			for (int i = 1; i < channels.size(); i++) {
				if (((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
					request = newRequest("SETUP "+url+"/"+((RTPChannel)channels.elementAt(i)).getTrackID());
					if (sessionIds[0] != null) request+=lineBreak+"Session: "+sessionIds[0]+lineBreak+transportHeader+lineBreak+userAgent;
					else request+=lineBreak+transportHeader+lineBreak+userAgent;
				} else { 
					request = newRequest("SETUP "+url+"/"+"video");
					request += lineBreak + "Session: "+sessionIds[0]+lineBreak + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1" + lineBreak + userAgent;
				}
				if (cseqAuthEnabled) request += authHeader("SETUP");
				
				response = transact(request, true);
				parseSession(response, 0);
				try {
					String port = response.substring(response.indexOf("server_port=")+12, response.indexOf(";", response.indexOf("server_port="))).trim();
					if (port.indexOf("-") > 0) port = port.split("-")[0];
					serverPorts[i-1] = Integer.valueOf(port);
				} catch (Exception e) {}
				try {
					int tmp = maxBlockSize;
					// maxBlockSize only grows: the reply's Blocksize replaces it when it is
					// larger.
					maxBlockSize = Integer.valueOf(response.substring(response.indexOf("Blocksize:")+10, response.indexOf("\r",response.indexOf("Blocksize: "))).trim());
					maxBlockSize = maxBlockSize > tmp ? maxBlockSize : tmp;
				} catch (Exception e) { e.printStackTrace(); }
			}
		} 
		setupDone = true;	
	}
	
	/**
	 * Returns the nearest ';', LF or CRLF at or after start, or -1 when none exists; for
	 * 'ssrc=1A2B;mode=play' it returns the index of ';'. When a line ends with CRLF, the CR comes
	 * first, so its index is returned.
	 */
	private static int channelEnd(String s, int start) {
		int e1 = s.indexOf("\r\n", start);
		if (e1 < 0) e1 = Integer.MAX_VALUE;
		int e2 = s.indexOf("\n", start);
		if (e2 < 0) e2 = Integer.MAX_VALUE;
		int e3 = s.indexOf(";", start);
		if (e3 < 0) e3 = Integer.MAX_VALUE;
		
		if (e3 < e1 && e3 < e2) return e3; 
		else if (e2 < e1 && e2 < e3) return e2; 
		else if (e1 < e3 && e1 < e2) return e1;
		return -1;
	}

	/**
	 * Sends PLAY for the control URL, or the opened URL, with sessionIds[0] and a Range header
	 * unless the PLAY headers already contain one; through the tunnel it is written as base64
	 * without waiting. With axisCamera set, outside the tunnel, and axis_no_sp not given, a
	 * SET_PARAMETER asking for a renewed stream follows; if the reply holds 551 it is resent with
	 * the request in the body.
	 */
	private void play() throws IOException {
		
		requestType = 3;
		
		request = newRequest("PLAY "+(controlUrl != null ? controlUrl : url));
		if (playHeaders != null) request+=playHeaders;
		request+=lineBreak + "Session: "+sessionIds[0];
		// Checks the whole request text, so 'range' anywhere in playHeaders or the URL suppresses
		// the default.
		if (request.toLowerCase().indexOf("range") < 0) {
			// The default starts at 0 with an open end. Over TCP, transact treats exactly 'Range:
			// npt=0.000-' as accepted without reading the status.
			if (range == null) request += lineBreak+"Range: npt=0.000-";
			else request += lineBreak+"Range: npt="+range;
		}
		
		request+=lineBreak + userAgent;
		
		if (cseqAuthEnabled) request += authHeader("PLAY");
		
		if (!httpTunnel)
			transact(request, true);
		else {
			try {
				httpOut.write(DSJUtils.base64encode(request.getBytes()));
				httpOut.flush();
			} catch (Exception e) {}
		}
		
		if (axisCamera && !httpTunnel && !setParamKeyframes) {  // requests a stream renewal from Axis servers
			try {
				request = newRequest("SET_PARAMETER "+(httpTunnel ? playUrl : url));
				request+=lineBreak + "Session: "+sessionIds[0];
				request+=lineBreak + userAgent;
				if (cseqAuthEnabled) request += authHeader("SET_PARAMETER");
				request += lineBreak + "Require: com.axis.parameters-in-header";
				request += lineBreak + "RenewStream: yes";
	
				String msg = !httpTunnel ? sendSimple(request, true, false) : sendRequestWith(new String(DSJUtils.base64encode((request + lineBreak + lineBreak).getBytes())), true, false, false);
				if (msg != null && msg.indexOf("551") != -1) {
					request = newRequest("SET_PARAMETER "+(httpTunnel ? playUrl : url));
					request+=lineBreak + "Session: "+sessionIds[0];
					request+=lineBreak + userAgent;
					if (cseqAuthEnabled) request += authHeader("SET_PARAMETER");
					request += lineBreak + "Content-Type: text/parameters";
					request += lineBreak + "Content-Length: 19";
					request += lineBreak + lineBreak + "Renew-Stream: yes";
					
					if (!httpTunnel)
						sendSimple(request, true, true);
					else {
						sendRequestWith(new String(DSJUtils.base64encode((request + lineBreak + lineBreak).getBytes())), true, false, true);
					}
				}
			} catch (Exception e) {}
		}
	}

	private String options() throws IOException {

		// requestType 0 lets transact answer a 401 on OPTIONS with a resend request even after an
		// earlier retry.
		requestType = 0;
		request = newRequest("OPTIONS "+url);
		request+=lineBreak + userAgent;
		if (cseqAuthEnabled) request += authHeader("OPTIONS");
		return transact(request, true);
	}

	private void teardown(boolean wait) throws IOException {

		// Does nothing unless a session was set up, and clears the session flags afterwards, so a
		// second call sends nothing.
		if (!setupDone) return;
		requestType = 4;

		request = newRequest("TEARDOWN "+(controlUrl != null ? controlUrl : (httpTunnel ? playUrl : url)));
		try {
			request += lineBreak + "Session: "+sessionIds[0];
		} catch (Exception e) {}
		
		request+=lineBreak + userAgent;
		if (cseqAuthEnabled) request += authHeader("TEARDOWN");
		// With wait false, transact only writes the request.
		if (!httpTunnel) transact(request, wait);
		else
			try {
				DSJUtils.logln(2, ">> to server: \n"+maskAuthorization(request));	
				httpOut.write(DSJUtils.base64encode(request.getBytes()));
				httpOut.flush();
			} catch (Exception e) {}
		playing = false;
		described = setupDone = false;
	}
	
	/**
	 * Writes a request without reading a reply: on the control connection directly, or
	 * base64-encoded on the tunnel's POST connection.
	 */
	final void sendOnly(String msg, boolean wait) throws Exception {
		if (!httpTunnel) {
			transact(msg, false);
			return;
		}
		DSJUtils.logln(2, ">> to server: \n"+maskAuthorization(msg));
		httpOut.write(DSJUtils.base64encode(msg.getBytes()));
		httpOut.flush();
	}

	/**
	 * Sends one request on the control connection and reads its reply, handling authorization and
	 * redirect statuses. Returns null when the write fails and 'connection closed' when wait is
	 * false. A 401 loads credentials and throws DSJException code 0 so the caller resends. A 3xx
	 * with a location sets redirected and returns the reply. Other failures throw IOException,
	 * except OPTIONS or GET_PARAMETER replies after PLAY.
	 */
	private String transact(String request, boolean wait) throws IOException {
		long now;
		byte[] buff;
		
		while (true) {
			buff = new byte[1500];
			// With useOrigIp, the URL host inside the request is replaced by originIp.
			if (useOrigIp && originIp != null) request = request.replace(urlPart(url, 1), originIp);
			
			DSJUtils.logln(2, ">> - to server ");
			DSJUtils.logln(2, maskAuthorization(request + lineBreak));		

			try {
				// Closes the header block: a request ending in one CRLF gets one more, any other
				// gets two, so '...agent' becomes '...agent' followed by CRLF CRLF.
				if (request.indexOf(lineBreak+lineBreak) != request.length()-4) {
					
					if (request.lastIndexOf(lineBreak) == request.length()-2)
						request += lineBreak ;
					else request += lineBreak+lineBreak;
				} 
			} catch (Exception e) {}
			
			try {
				out.write(request.getBytes());
			} catch (IOException ie) {
				if (ie.toString().indexOf("socket closed") == -1) DSJUtils.logln("RTSPSource execute: "+ie.toString());
				return null;
			}

			if(!wait) return "connection closed";
			
			// Leaves the loop after the write, except for the first SETUP with useOrigIp, which is
			// resent once over a new connection bound to the same local address and port.
			if (!useOrigIp || retriedSetup || request.indexOf("SETUP") == -1) break;
			
			// reconnect from the same local address and send the SETUP again
			InetSocketAddress local = (InetSocketAddress)socket.getLocalSocketAddress();
			socket.close();
			try {  Thread.currentThread().sleep(1500);  } catch (InterruptedException e) {}
			socket = connectWithLocalBind(InetAddress.getByName(urlPart(url, 1)), Integer.valueOf(urlPart(url, 2)).intValue(), local.getAddress(), local.getPort());
			try { this.socket.setSoTimeout(timeout/3); } catch (SocketException se) {}
			in = this.socket.getInputStream();
			out = this.socket.getOutputStream();
			retriedSetup = true;
		}
		
		// read server reply
		now = System.currentTimeMillis();
		while (in.available() < 0 && System.currentTimeMillis() - now < timeout / 2) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) { }
		}
		if (System.currentTimeMillis() - now > timeout / 2) {
			DSJUtils.logln(3, "timeout, no data on input");
			closeSource(true);
			throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
		}		
		
		String m;
		int r, l = -1;
		// DESCRIBE replies from wmServer or realServer are read until the SDP text from 'v=' on
		// reaches the Content-Length.
		if (requestType == 1 && (wmServer || realServer)) {
			r = in.read(buff);
			m = new String(buff, 0, r);
			try {
				if (requestType == 1 && m.toLowerCase().indexOf("content-length: ") > 0) {
					l = m.toLowerCase().indexOf("content-length: ")+16;
					l = Integer.valueOf(m.substring(l, m.indexOf("\r", l)));
					now = System.currentTimeMillis();
					// Compares the characters from 'v=' onward with the header value.
					while (m.length()-m.indexOf("v=") < l) {
						while (in.available() < 0 && System.currentTimeMillis() - now < timeout / 10) {
							try {
								Thread.currentThread().sleep(100);
							}
							catch (Exception e) {}
						}
						r = in.read(buff);
						m += new String(buff, 0, r);
					}
				}
			} catch (Exception e) {}
		} else {
			try {
				r = in.read(buff);
			} catch (java.net.SocketTimeoutException ste) {
				DSJUtils.logln(3, "RTSPSource execute - SocketTimeoutException");
				closeSource(true);
				throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
			}

			if (r < 0) {
				DSJUtils.logln(3, "RTSPSource execute - read eof");
				if (state != 3) { 
					closeSource(true);
					throw new DSJException("dsj_RTSPSource: Error, no server response", -1);
				} else return "";
			} else {
				m = new String(buff, 0, r);
			}
			
			// For a 200 DESCRIBE, the expected total is the Content-Length plus the header block
			// and its blank line. For example, a blank line at index 200 and Content-Length 500
			// give 704.
			if (requestType == 1 && m.toLowerCase().indexOf("content-length:") != -1 && m.indexOf(" 200 OK") != -1) {
				l = parseContentLength(m);
				int sdpStart = m.indexOf(lineBreak+lineBreak);
				if (sdpStart > 0) l += sdpStart + 4;
			}
			// Reads more when the expected length is not reached, or when a 200 reply filled the
			// 1500-byte buffer or has no line break in its last 10 characters.
			if ((l > 0 && m.length() < l-2) || ((r ==  buff.length || m.indexOf(lineBreak, m.length()-10) < 0) && m.indexOf(" 200 OK") != -1)) {
				now = System.currentTimeMillis();
	
				// Each extra read appends up to 1500 bytes; end of stream stops the loop.
				while ((l > 0 && m.length() < l) || r ==  buff.length || m.indexOf("\n", m.length()-10) < 0) {
					
					while (in.available() < 0 && System.currentTimeMillis() - now < timeout / 10) {
						try {
							Thread.currentThread().sleep(100);
						}
						catch (Exception e) {}
					}
					
					if ((r = in.read(buff)) != -1) {
						m += new String(buff, 0, r);
					} else break;
				}
			}
		}
		// An interleaved PLAY from position 0 counts as accepted without inspecting the reply
		// text.
		if (request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") > 0 && transportMode == 1) return " 200 OK";
		
		if (m.indexOf(" 200 OK") < 0)
			if ((request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") < 0) || request.indexOf("PAUSE") >= 0) {
				now = System.currentTimeMillis();
				while (m.indexOf(" 200 OK") < 0 && System.currentTimeMillis() - now < timeout / 2) {
					if ((r = in.read(buff)) <= 0) {
						try {
							Thread.currentThread().sleep(500);
						}
						catch (Exception e) {};
						continue;
					}
					m = new String(buff, 0, r);
					int sp = m.indexOf("RTSP/"); int ep = m.indexOf(lineBreak+lineBreak, sp);
					if (sp != -1) m = m.substring(sp, ep < 0 ? m.length() : ep);
				}
				if (System.currentTimeMillis() - now > 5000) DSJUtils.logln(-1, "timeout");
			} else if (m.indexOf("302 Found") == -1 && m.indexOf("RTSP/1.0 3") == -1) {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, m);

				if (m.indexOf("RTSP/1.0 401") != -1) {
					// Gives up once more than six requests have been numbered, which bounds the
					// 401 resends.
					if (cseq > 6) throw new IOException("authorization failed: " + m);
					
					// Reads the scheme, realm and nonce from WWW-Authenticate; a nonce that
					// differs from the previous one sets digestRetry.
					String s = m.substring(m.indexOf("WWW-Authenticate:")+17).trim();
					try {
						authScheme = s.substring(0, s.indexOf(" ")).trim();
						// A Basic scheme makes authHeader send Basic credentials; any other scheme
						// is answered with Digest.
						basicAuth = authScheme.equalsIgnoreCase("basic");
						realm = s.substring(s.indexOf("realm=\"")+7, s.indexOf("\"", s.indexOf("realm")+8)).trim();
						digestRetry = nonce != null && !nonce.equalsIgnoreCase(s.substring(s.indexOf("nonce=\"")+7, s.indexOf("\"", s.indexOf("nonce")+8)).trim());
						nonce = s.substring(s.indexOf("nonce=\"")+7, s.indexOf("\"", s.indexOf("nonce")+8)).trim();
						DSJUtils.logln(5, "requires authorization: scheme: "+authScheme+", realm: "+realm+", nonce: "+nonce);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// On the first 401, existing credentials are used at once; otherwise a dialog
					// asks for them unless flag 0x4000 is set.
					if (!cseqAuthEnabled) {
						if (password != null && username != null) {
							cseqAuthEnabled = true;
							throw new DSJException("", 0);
						} else if ((flags & 0x4000) != 0) {
							throw new IOException("authorization required: "+m);
						} 
						
						LookAndFeel lf = null;
						try  {
							lf = UIManager.getLookAndFeel();
							UIManager.setLookAndFeel(lookAndFeelClass);
						} catch (Exception ex) {}

						JLabel label = new JLabel(dialogPrompt);
						JTextField uname = new JTextField();
						JPasswordField passwd = new JPasswordField();

						int a =javax.swing.JOptionPane.showConfirmDialog(null, new Object[] { label, uname, passwd}, dialogTitle, javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE, dialogIcon);

						if (lf != null) try {
							UIManager.setLookAndFeel(lf);
						} catch (Exception ex) {}
						if (a == javax.swing.JOptionPane.OK_OPTION) {
							password = new String(passwd.getPassword()).trim();
							username = uname.getText().trim();
							cseqAuthEnabled = true;
							throw new DSJException("", 0);
						}
						else throw new IOException("invalid username / password");
					} else {
						// Once credentials are in use, one more 401, or any 401 with a changed
						// nonce, leads to a resend, but only for OPTIONS or a changed nonce. All
						// other cases fail as invalid username / password, or as authorization
						// required under flag 0x4000.
						if ((username != null && password != null
								&& (!authRetried || digestRetry))) {
							authRetried = true;
							if (requestType == 0 || digestRetry) {
								throw new DSJException("", 0);
							} else throw new IOException("invalid username / password");
						} else if ((flags & 0x4000) != 0) {
							throw new IOException("authorization required: "+m);
						} else throw new IOException("invalid username / password");
					}
				} else if (requestType < 5) {
					// After PLAY, an error reply to an OPTIONS or GET_PARAMETER keep-alive is
					// returned to the caller instead of failing.
					if (requestType >= 3 && (request.indexOf("OPTIONS") != -1 || request.indexOf("GET_PARAMETER") != -1)) return m;
					throw new IOException("invalid / unexpected return from server: "+m);
				}
			} else {
				DSJUtils.logln(2, "<< - from server");
				DSJUtils.logln(2, m);
				// A 3xx with a Location header marks the redirect; describe reads the new URL from
				// this reply.
				if (m.toLowerCase().indexOf("location") != -1) {
					redirected = true;
					// The reply marker checked here sets serverType 7, which adds transport
					// options in setup.
					if (m.indexOf("Google RTSP") != -1) serverType = 7;
					return m;
				}
			}
		if (m.indexOf(" 200 OK") != -1) {
				DSJUtils.logln(2, "<< - from server");
				if (!realServer) {
					try {
						// Logs only the RTSP header part of a 200 reply. When no blank line is
						// found, the log stops at the first byte outside the range 32 to 199 other
						// than CR and LF, so binary data after it is not printed.
						int sp = m.indexOf("RTSP/"); int ep = m.lastIndexOf(lineBreak+lineBreak, sp);
						if (ep < 0) {
							ep = sp+1;
							while (ep < m.length() && (m.getBytes()[ep] == 10 || m.getBytes()[ep] == 13|| ((int)0xff&(int)m.getBytes()[ep]) >= 32 && ((int)0xff&(int)m.getBytes()[ep]) < 200)) ep++;
						}
						DSJUtils.logln(2, m.substring(sp, ep < 0 ? m.length() : ep).trim());
					} catch (Exception e) {}
					DSJUtils.logln(2, "");
				} else {
					DSJUtils.logln(2, m);
				}
			}

		return m;
	}

	/**
	 * Appends the CSeq and increments it, so each built request gets the next number. Callers add
	 * the headers and transact adds the final blank line.
	 */
	private String newRequest(String rt) {
		return rt+" RTSP/1.0" + lineBreak + "CSeq: " + cseq++;
	}

	/**
	 * Returns a line break plus an Authorization header. Basic sends base64(user:password). Digest
	 * sends the response MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password) and HA2 =
	 * MD5(method:uri), all in lower-case hex; the uri is always digestUri.
	 */
	private String authHeader(String method) {
		if (basicAuth) {
			return lineBreak + "Authorization: Basic "+new String(DSJUtils.base64encode((username+":"+password).getBytes()));
		}
		try {
			MessageDigest d = MessageDigest.getInstance("MD5");
			MessageDigest e = MessageDigest.getInstance("MD5");
			StringBuffer sb = new StringBuffer();
			byte[] ba = e.digest(new String(username+":"+realm+":"+password).getBytes());
			String s;
			
			for (int i=0; i<ba.length; i++) {
				// Prefixing '0' and keeping the last two characters zero-pads each byte: 0x0a
				// gives '00a' and then '0a', while 0xff gives '0ff' and then 'ff'.
				s = "0"+(Integer.toHexString(0xff & ba[i]));
				sb.append(s.substring(s.length()-2));
			}
			String a1 = sb.toString();
			sb.setLength(0);
			e.reset();
			
			ba = e.digest(new String(method+":"+digestUri).getBytes());
			for (int i=0; i<ba.length; i++) {
				s = "0"+(Integer.toHexString(0xff & ba[i]));
				sb.append(s.substring(s.length()-2));
			}
			String a2 = sb.toString();
			// d hashes a1, ':nonce:' and a2 in sequence, which is the MD5 of 'HA1:nonce:HA2'.
			d.update(a1.getBytes());
			d.update(new String(":"+nonce+":").getBytes());
			ba = d.digest(a2.getBytes());
			sb.setLength(0);
			for (int i=0; i<ba.length; i++) {
				s = "0"+(Integer.toHexString(0xff & ba[i]));
				sb.append(s.substring(s.length()-2));
			}
			a1 = sb.toString();
			s = lineBreak+"Authorization: Digest username=\""+username+"\", realm=\""+realm+
							"\", nonce=\""+nonce+"\", uri=\""+digestUri+"\", response=\""+a1+"\"";
			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}



	/**
	 * Rebuilds the channels from an SDP text. Existing channels are closed, and the server type
	 * and info are guessed from markers. The session part before the first 'm=' gives a multicast
	 * connection address, the RTCP sources and the control URL. Each media section becomes an
	 * RTPChannel, kept when configureChannel accepts it.
	 */
	private void parseSdp(String response) {
		String sdp = null;
		if (channels.size() > 0) {
			for (int i=0; i<channels.size(); i++) {
				try {((RTPChannel)channels.get(i)).close();} catch(Exception e) {}
			}
			channels.removeAllElements();
		}
		
		// The value of the tool line, up to the line end, becomes serverInfo.
		if (response.indexOf("a=tool:LIVE555") != -1 || response.indexOf("a=tool:LIVE.COM Streaming Media") != -1) {
			serverType = 2;
			serverInfo = response.substring(response.toLowerCase().indexOf("a=tool:")+7, response.toLowerCase().indexOf(lineBreak,response.toLowerCase().indexOf("a=tool:"))).trim(); 
		}
		else{
			if(response.indexOf("DSS")>0) 	serverType = 0;		// try to determine the server
			else if(response.indexOf("QTSS")>0) serverType = 1;
			else if(response.indexOf("RealServer")>0) serverType = 6;
			else if (response.toLowerCase().indexOf("bitcontrol") > 0) serverType = 8;
		
			if (response.toLowerCase().indexOf("server:") != -1) serverInfo = response.substring(response.toLowerCase().indexOf("server:")+7, response.toLowerCase().indexOf(lineBreak,response.toLowerCase().indexOf("server:"))).trim();
			else if (response.toLowerCase().indexOf("s=") != -1) serverInfo = response.substring(response.toLowerCase().indexOf("s=")+2, response.toLowerCase().indexOf("\n",response.toLowerCase().indexOf("s="))).trim();
		}
		parseRange(response);
		String[] sects = response.split("m=");


try {
		// A multicast connection line 'c=IN IP4 group/ttl' sets serverHost to the group and sdpTtl
		// to the number after '/'; for example, '/16' gives TTL 16.
		if (((sdp = sects[0]).indexOf("c=IN IP4 ")) != -1) {
			String mc = sdp.substring(sdp.indexOf("c=IN IP4 ")+9, DSJUtils.getNextLineBreak(sdp, sdp.indexOf("c=IN IP4 ")));
			if (DSJUtils.isMulticast(mc)) {
				DSJUtils.logln(3, "sdp switched multicast: "+mc);
				sdpMulticast = true;
				serverHost = mc;
				if (mc.indexOf("/") != -1) {
					serverHost = mc.split("/")[0];
					try {
						sdpTtl = new Integer(mc.split("/")[1]);
					} catch (Exception iae) {}
				}
			}
		}
} catch (Exception e) {}

try {
		// For a=rtcp with unicast reflection, the source-filter address and the media ports become
		// the RTCP targets.
		if ((sdp = sects[0]).indexOf("a=rtcp") != -1) {
			if (rtcpSources == null) {
				// The arrays hold one entry per media section and are created only once per
				// source.
				rtcpSources = new String[sects.length-1];
				rtcpPorts = new int[sects.length-1];
			}
			if (sdp.indexOf("unicast") != -1 && sdp.indexOf("reflection") != -1) {
				int pi = sdp.indexOf("a=source-filter: incl IN IP4 * ");
				int end = DSJUtils.getNextLineBreak(sdp, pi);
				if (pi >= 0 && end != -1) rtcpSources[0] = sdp.substring(pi+30, end).trim();
				parseRtcpPorts(sects, 1);
			}  else if (sdp.indexOf("unicast") != -1 && sdp.indexOf("rsi") != -1) {
				DSJUtils.logln("Distribution Source Feedback Summary mode not supported");
			}
		}
} catch (Exception e) {
 DSJUtils.logErr(e, null);
}

// session level control url


try {
		if (sects[0].indexOf("a=control:") != -1) {
			int start = sects[0].indexOf("a=control:")+10;
			// A relative control URL is joined to path with exactly one '/' between them. A '*'
			// clears controlUrl, so the opened URL is used.
			controlUrl = sects[0].substring(start, DSJUtils.getNextLineBreak(sects[0], start));
			if (controlUrl.indexOf("*") == -1) {
				if (controlUrl.indexOf("rtsp://") < 0 && controlUrl.indexOf("http://") < 0) 
					controlUrl = path+(path.lastIndexOf("/") == path.length()-1 ? "" : "/")+ controlUrl;
			} else controlUrl = null;
		}
} catch (Exception e) {}
	
		for (int i = 1; i < sects.length; i++) {
					
			// Sections without CRLF switch lineBreak to LF until the end of this iteration.
			if (sects[i].indexOf(lineBreak) < 0) lineBreak = "\n";
			String o;
			int x = 0;
			try {
				// The payload type is the last token of the m= line, found by walking back from
				// three characters before the first LF to a space; 'video 0 RTP/AVP 96' gives
				// '96'. On failure it defaults to 97.
				x = sects[i].indexOf("\n")-3;
				int end = sects[i].indexOf("\n");
				while (!sects[i].substring(x, x+1).equalsIgnoreCase(" ")) x--;
				if (end - x <= 5) o = sects[i].substring(x, end).trim();
				else o = sects[i].substring(sects[i].indexOf("\n")-3, sects[i].indexOf("\n")).trim();
			} catch (Exception e) {
				o = "97";
			}
			int fccIndex = Integer.valueOf(o).intValue();

			if (trackUrls == null) trackUrls = new String[sects.length-1];
			if (!wmServer) {
				int start = sects[i].indexOf("a=control:")+10;
				int end = DSJUtils.getNextLineBreak(sects[i], start);
				if (end < 0) end = sects[i].length();
				// The track URL is the a=control value; relative values are joined to controlUrl,
				// or else to path.
				trackUrls[i-1] = sects[i].substring(start, end).trim();
				if (trackUrls[i-1].indexOf("rtsp://") < 0 && trackUrls[i-1].indexOf("http://") < 0) {
					if (controlUrl != null) {
						trackUrls[i-1] = controlUrl+(controlUrl.lastIndexOf("/") == controlUrl.length()-1 ? "" : "/") + trackUrls[i-1];
					}
					else
						trackUrls[i-1] = path+(path.lastIndexOf("/") == path.length()-1 ? "" : "/")+ trackUrls[i-1];
				}
				// the track id is the number at the end of the track url
				int k = trackUrls[i-1].length()-1;
				// Digits are collected backward from just before any '?': '.../trackID=3' yields
				// '3' and '.../track12?x=1' yields '12'.
				if (trackUrls[i-1].indexOf("?") != -1) k = trackUrls[i-1].indexOf("?")-1;
				int l = k+1;
				while (k > 0) {
					try {
						Integer.parseInt(trackUrls[i-1].substring(k,l));
						k--;
						continue;
					} catch (Exception e) {}
					break;
				}
				String track;
				try {
					track = trackUrls[i-1].substring(k+1,l).trim();
					
				} catch (Exception ep) {
					track = String.valueOf(i);
				}
				// The payload index is negated when a socket factory exists; the channel number is
				// the next free index.
				RTPChannel channel = new RTPChannel(this, track, hasNetworkSource ? -fccIndex : fccIndex, channels.size(), flags);
				if (track.length() == 0) String.valueOf(i);
				// configureChannel returns false only for removed audio tracks, and those channels
				// are not added.
				if (configureChannel(channel, sects[i])) channels.addElement(channel);
				
			} else {
				// In wmServer sections, the track name runs to the next CR, and a new channel is
				// inserted ahead of the first 'rtx' track.
				int p = sects[i].indexOf("a=control:") + 10;
				String tckName = sects[i].substring(p, sects[i].indexOf("\r", p));
				boolean replaced = false;
				for (int j = 0; j < channels.size(); j++) {
					if (((RTPChannel)channels.get(j)).getTrackID().indexOf("rtx") >= 0) {
						RTPChannel channel = new RTPChannel(this, tckName, hasNetworkSource ? -fccIndex : fccIndex, i, flags);
						if (configureChannel(channel, sects[i])) {
							channels.insertElementAt(channel, j);
							replaced = true;
							break;
						}
					}
				}
	
				if (!replaced) {
					RTPChannel channel = new RTPChannel(this, tckName, hasNetworkSource ? -fccIndex : fccIndex, channels.size(),	flags);
					if (configureChannel(channel, sects[i])) channels.addElement(channel);
				}
			}
			
			if (lineBreak.equalsIgnoreCase("\n")) lineBreak = "\r\n";
		}
		
		if (channels.size() == 0) errorCode = -955;
	}

	/**
	 * Stores the Session header value. For most server types it ends at the earliest ';', or at
	 * the line end ('Date:' when it follows), so 'Session: 12345678;timeout=60' stores '12345678'.
	 * serverType 6 reads to the line end, and wmServer reads to the first ';'.
	 */
	private void parseSession(String response, int channel) {

		int in;
		int z = response.indexOf("Session: ");
		// Created on first use, sized from the current channel count.
		if (sessionIds == null) sessionIds = new String[channels.size()];
		
		if (!wmServer) {
			try {
				if (serverType != 6) {
					in = response.indexOf("Date:",z);
					if ( in < 0) in = response.indexOf(lineBreak,z);
					if ( in < 0) in = response.indexOf("\n",z);
					if ( in < 0) in = response.indexOf("\r",z);
					if ( in < 0) in = response.indexOf(";",z);
					if ( in < 0) in = response.indexOf("Transport");
					if ( in < 0) in = response.length();
					// A ';' before the chosen end takes precedence, which drops the timeout
					// parameter.
					if (response.indexOf(";",z) != -1 && response.indexOf(";",z) < in) in = response.indexOf(";",z);
				} else {
					in = response.indexOf("\n",z);
					if ( in < 0) in = response.indexOf("\r",z);
					if ( in < 0) in = response.indexOf("-",z)+2;
				}
				// z + 9 skips 'Session: '.
				sessionIds[channel] = response.substring(z + 9, in).trim();
			}			
			catch (Exception e) {
				e.printStackTrace();	
			}
		}
		else {					
			sessionIds[channel] = response.substring(response.indexOf("Session:")+8, response.indexOf(";",response.indexOf("Session:"))).trim();	
		}
	}

	/**
	 * Reads the text after 'timeout=' up to the line end, so 'timeout=60' gives 60; no match, or
	 * any other text before the line end, gives -1.
	 */
	private int parseTimeout(String s) {
		int b = s.toLowerCase().indexOf("timeout=");
		if (b < 0) return -1;
		b+=8;
		int e = s.indexOf(lineBreak,b);
		if (e < 0) e = s.indexOf("\n",b);
		if (e < 0) return -1;
		try {
			return new Integer(s.substring(b, e));
			
		} catch (Exception i) {
			return -1;
		}
	}
	
	/**
	 * Reads 'server_port=a-b' (or 'port=' or 'ports=') up to ';' or the line end. The first call
	 * returns {a} or {a, b}; later calls append a and b to serverPorts, so two tracks give {6970,
	 * 6971, 6972, 6973}. Any failure returns {554}.
	 */
	private int[] parseServerPorts(String response) {	
		int port;
		try {
			port = response.indexOf("server_port=")+12;
			if (response.indexOf("server_port=") < 0) {
				port = response.indexOf("port=")+5;
				// indexOf returns -1 when 'port=' is missing, which makes port 4; only then is
				// 'ports=' tried.
				if (port == 4 && response.indexOf("port=") < 0) port = response.indexOf("ports=")+6;	
			}
		
			int end = response.indexOf(";",port);	
			if (end < 0 || DSJUtils.getNextLineBreak(response, port) != -1 && DSJUtils.getNextLineBreak(response, port) < end) end = DSJUtils.getNextLineBreak(response, port);
			if (end < 0) end = response.length();
			String[] sections;				
			sections = response.substring(port, end).trim().split("-");
			if (serverPorts == null) {
				if (sections.length == 1) return new int[] {Integer.valueOf(sections[0]).intValue()};
				else return new int[] {Integer.valueOf(sections[0]).intValue(),Integer.valueOf(sections[1]).intValue()};
			}	
			
			int[] temp = new int[serverPorts.length+2];
			System.arraycopy(serverPorts,0, temp, 0, serverPorts.length);
			temp[temp.length-2] = Integer.valueOf(sections[0]).intValue();
			temp[temp.length-1] = Integer.valueOf(sections[1]).intValue();
			return temp;
	
		} catch (Exception e) {
			DSJUtils.logln("getServerPorts "+e.toString());
			return new int[] {554};
		}
	}

	/**
	 * Finds the stream's server address in a SETUP reply. source= without destination= gives the
	 * source host. destination= gives the destination and fills every TTL from '/ttl' or 'ttl='.
	 * Otherwise the URL host is used.
	 */
	private String parseServerAddress(String response) {
		if (response.toLowerCase().indexOf("source=") >= 0 && response.toLowerCase().indexOf("destination=") == -1) {
			String host = response.substring(response.indexOf("source=")+7, response.indexOf(";",response.indexOf("source="))).trim();
			try {
				// A source in the private address range checked here is replaced by the URL host,
				// unless the URL itself is in that range or FORCE_SDP_IP is set.
				if (host.indexOf("192.168") != -1 && url.indexOf("192.168") < 0 && (flags & FORCE_SDP_IP) == 0) host = urlPart(url, 1);
			} catch (Exception e) {}
			return host;
		}
		
		if (response.toLowerCase().indexOf("destination=") != -1) {
			boolean range = false;
			
			int z = response.toLowerCase().indexOf("destination=")+12;
			int x = response.toLowerCase().indexOf(";",z);
			// A '/' before the next ';' means 'destination=group/ttl', and the group ends at the
			// '/'.
			if (response.toLowerCase().indexOf("/",z) < x && response.toLowerCase().indexOf("/",z) != -1) {
				x = response.toLowerCase().indexOf("/",z);
				range = true;
			}
			
			try {
				int p1 = -1;
				int p2 = 0;
				if (range) {
					p1 = x+1;
					if ((p2 = response.toLowerCase().indexOf(";", p1)) < 0) p2 = DSJUtils.getNextLineBreak(response, p1);
				}
				
				else if (response.toLowerCase().indexOf("ttl=",z) != -1) {
					p1 = response.toLowerCase().indexOf("ttl=",z)+4;
					if ((p2 = response.toLowerCase().indexOf(";",p1)) < 0) p2 = DSJUtils.getNextLineBreak(response, p1);
				}
				if (p1 > 0 && p2 > 0) for (int k = 0; k < ttls.length; k++) ttls[k] = new Integer(response.substring(p1, p2));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response.substring(z, x); 
		} else 	{	
			return DSJUtils.parseURL(url, 1, "localhost");
		}
	}
	
	/**
	 * Takes serverHost from Content-Base, between '://' and the next ':' or '/', on the
	 * lower-cased reply. A vendor marker turns on GET_PARAMETER pings every 280 ticks.
	 */
	private void parseServerHeader(String s) {
			
		s = s.toLowerCase();
		if (s.indexOf("content-base:") != -1) {
			int i = 0;
			// Without '://', indexOf gives -1, so the sum is 2 and the host is read from just
			// after 'content-base: '.
			if ((i = s.indexOf("://", s.indexOf("content-base:"))+3) == 2) i = s.indexOf("content-base:")+14;
			int end = s.indexOf(":",i);
			int tmpE = s.indexOf("/",i);
			
			if (tmpE > 0 && (tmpE < end || end == -1)) end = tmpE;
			
			serverHost = s.substring(i, end);
			if (serverHost.indexOf("192.168") != -1 && url.indexOf("192.168") < 0 && (flags & FORCE_SDP_IP) == 0) serverHost = urlPart(url, 1);
		}
		if (s.indexOf("pelco") != -1) {
			pingEnabled = true;
			pingInterval = 280;
			DSJUtils.logln(5, "Vendor specific (Pelco): setting up GET_PARAMETER ping at 300 sec interval");
		}
	}
	
	/**
	 * Reads 'interleaved=a-b' up to ';' or LF and stores both numbers on the given channel; an
	 * error leaves the channel unchanged.
	 */
	private void parseInterleaved(String s, int channel) {
		if (s.indexOf("interleaved=") < 0) return;
		try {
			int x = s.indexOf(";", s.indexOf("interleaved=")+12);
			if (x < 0) x = s.indexOf("\n", s.indexOf("interleaved=")+12); 
			s = s.substring(s.indexOf("interleaved=")+12, x); 
			((RTPChannel)channels.get(channel)).setInterleavedChannels(Integer.parseInt(s.split("-")[0]), Integer.parseInt(s.split("-")[1])); 
		} catch (Exception e) {}
	}
	
	
	
	/**
	 * Reads 'a=range:npt='. An open end ('now-', '0-' then the line end, or '0.x-' with nothing
	 * after the dash) makes the source live. Otherwise duration is end minus start in ms; for
	 * example, 'npt=0-120.5' gives 120500.
	 */
	private void parseRange(String tmp) {
		
		try {
			if (tmp.indexOf("a=range:npt=") == -1) return;
			if (tmp.indexOf("a=range:npt=now-") != -1 || tmp.indexOf("a=range:npt=0-"+lineBreak) != -1 || tmp.indexOf("a=range:npt=0-\n") != -1 || tmp.indexOf("a=range:npt=0.") != -1 && tmp.indexOf("-",tmp.indexOf("a=range:npt=")) != -1 && tmp.substring(tmp.indexOf("-",tmp.indexOf("a=range:npt="))+1, DSJUtils.getNextLineBreak(tmp, tmp.indexOf("-",tmp.indexOf("a=range:npt=")))).length() == 0) {
				DSJUtils.logln(4, "RTSP: source is live");
				live = true;
				applyDefaultTimeout();
				applyBufferTime(liveBufferTime);
				seekable = false;
				return;
			} 
			String[] ss = tmp.substring(tmp.indexOf("a=range:npt=")+12, DSJUtils.getNextLineBreak(tmp, tmp.indexOf("a=range:npt="))).split("-"); 
			if (ss.length > 1) duration = (int)(Float.valueOf(ss[1].trim()).floatValue()*1000-Float.valueOf(ss[0].trim()).floatValue()*1000);
		} catch (Exception e) {}
	
		return ;
	}		
	
	
	private static String urlPart(String url, int part) {
		
		int protIndx = url.indexOf("//")+2;
		if (protIndx == 1) protIndx = 0;
		
		switch (part) {
		case 0:	return url.substring(0,protIndx);
		case 1:	// HOST 
			try {
				return url.substring(protIndx, url.indexOf(":",protIndx));
			} catch (Exception e) {
				// Without a ':' after the scheme, substring throws and the host ends at '/' or at
				// the end of the URL.
				return url.substring(protIndx, url.indexOf("/",protIndx) < 0 ? url.length() : url.indexOf("/",protIndx));
			}
		case 2:	// PORT
			try {
				if (url.indexOf(":",protIndx) < 0) return "554";
				
				// The port runs from the ':' to the first '/'; a URL without a path throws and
				// gives 554.
				String p = url.substring(url.indexOf(":",protIndx)+1,url.indexOf("/",protIndx));
				return p.indexOf(":") == -1 ? p : p.substring(p.indexOf(":")+1);
			} catch (Exception e) { return "554"; }
		case 4:	// PATH
			try {
				if (url.indexOf(":",protIndx) < 0) return url.substring(url.indexOf("/",protIndx));
				else return url.substring(url.indexOf("/",url.indexOf(":",protIndx)));
			} catch (Exception e3) {}
		}
		return "?";
	}
	
	/**
	 * Takes the number after 'audio ' or 'video ' in each media section as that stream's RTCP
	 * port; for example, 'video 5004 RTP/AVP 96' gives 5004.
	 */
	private void parseRtcpPorts(String[] streams, int offset) {
		int start, end;
		for (int i = 1; i < streams.length; i++) {
			try {
				start = streams[i].indexOf("audio") >= 0 ? streams[i].indexOf("audio ")+6 : streams[i].indexOf("video ")+6;
				end = streams[i].indexOf(" ",start); 
				rtcpPorts[i-1] = Integer.valueOf(streams[i].substring(start, end).trim()); 
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Sets the channel's media type and codec info from its SDP media section and returns true. It
	 * returns false after removing an audio track when flag 0x800 is set. Video reads a
	 * four-character code from a=rtpmap and audio reads the full encoding name; the clock rate,
	 * frame size, frame rate and a=fmtp line are passed to the channel.
	 */
	private boolean configureChannel(RTPChannel channel, String track) {
		try {
			
			int begin, end, fccIndex;
			String fcc;
			
			if (track.substring(0, 5).equalsIgnoreCase("video") || track.substring(0, 5).equalsIgnoreCase("OTHER")) {
				int subType = 0;
				
				begin = track.indexOf(" ", track.indexOf("a=rtpmap"));	
				// Takes the 4 characters after the rtpmap payload number, so 'a=rtpmap:96
				// H264/90000' gives 'H264'. Without rtpmap the static payload type name is used.
				if (track.indexOf("a=rtpmap") >= 0 && begin >= 0) fcc = track.substring(begin+1, begin+5);
				else fcc = payloadTypeName(channel.getPayloadType());
				DSJUtils.logln(6, "video fcc: "+fcc);
				if (fcc.toUpperCase().indexOf("X-") < 0) {
					if (fcc.equalsIgnoreCase("H263")) {
						fccIndex = DSJUtils.subTypeFromFCC("H263");
						try {
							// Extends H263 to 'H263-1998' or 'H263-2000' when the SDP name says
							// so; the extended name is passed to the channel at the end.
							String s = track.substring(track.indexOf(fcc)+4,track.indexOf(fcc)+9);
							if (s.equalsIgnoreCase("-1998") || s.equalsIgnoreCase("-2000")) fcc = fcc+s;
						} catch (Exception e) {DSJUtils.logln(e.toString());}
					} else if (fcc.equalsIgnoreCase("MPV ")) {
						fccIndex = 44; subType = 2;
					}
					else fccIndex = DSJUtils.subTypeFromFCC(fcc);
				} else {
					fccIndex = fccFromSdp(0, track.substring(begin, track.indexOf("\r", begin)));
				}
				
				DSMediaType dsmt = new DSMediaType(0,fccIndex, subType);

				try {
					// The clock rate runs from after '/' to CR, for example 90000.
					channel.setClockRate(Integer.valueOf(track.substring(track.indexOf("/", begin)+1, track.indexOf("\r", begin))));
				} catch (Exception e) {}
					
				int x = 0;
				// 'a=framesize:96 640-480' gives 640 by 480. An a=cliprect uses its fourth and
				// third fields as width and height, so '0,0,480,640' gives 640 by 480.
				if ((x = track.indexOf("a=framesize"))  > 0) {
					String s = track.substring(track.indexOf(" ", x)+1, track.indexOf("\r", x));
					dsmt.configureVideoType(Integer.valueOf(s.split("-")[0]),Integer.valueOf(s.split("-")[1]), -1, -1.0F);
				}
				else if ((x = track.indexOf("a=cliprect")) > 0) {
					String s = track.substring(track.indexOf(":", x)+1, track.indexOf("\r", x));
					dsmt.configureVideoType(Integer.valueOf(s.split(",")[3]), Integer.valueOf(s.split(",")[2]), -1, -1.0F);
				}
				// A frameRate option overrides the SDP value; with neither present,
				// FORCE_SDP_FRAMERATE is removed from flags.
				if ((x = track.indexOf("a=framerate:")) > 0 || frameRateValue != null) {
					try { 
						dsmt.setFrameRate(frameRateValue != null ? new Float(frameRateValue).floatValue() : new Float(track.substring(x+12, track.indexOf("\n",x))).floatValue());
					} catch (Exception e) {}
				} else if ((flags & FORCE_SDP_FRAMERATE) != 0) {
					DSJUtils.logln(1, "FORCE_SDP_FRAMERATE - invalid option, no framerate given in sdp");
					flags &= ~FORCE_SDP_FRAMERATE;
				}

				// The fmtp line is passed to the channel together with optional '_%' settings from
				// the dsj options and from flag bits for H264 and MP4V.
				if (track.indexOf("a=fmtp:") != -1 && fccIndex != 149 && fccIndex != DSJUtils.subTypeFromFCC("H263")) {
					channel.setMediaType(dsmt);
					end = track.indexOf("a=fmtp:");
					end = track.indexOf("\r",end); if (end < 0) end = track.indexOf("\n",track.indexOf("a=fmtp:")); if (end < 0) end = track.length();
					if (videoSubType != null) channel.setSDPCodecInfo("_%subType="+videoSubType);
					if (sendAud != -1) channel.setSDPCodecInfo("_%sendAUD="+(sendAud > 0 ? "true" : "false"));
					if (epbFlag!= -1) channel.setSDPCodecInfo("_%EPB="+epbFlag);
					if (outOfBandSps != -1) channel.setSDPCodecInfo("_%outOfBandSPS="+(outOfBandSps > 0 ? "true" : "false"));

					if ((flags & 0x100000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("H264")) channel.setSDPCodecInfo("_%forceInlineSPS=true");
					channel.setSDPCodecInfo(track.substring(track.indexOf("a=fmtp:"), end).trim());
					if (readUserData && (dsmt.getSubType() == DSJUtils.subTypeFromFCC("MP4V") || dsmt.getSubType() == DSJUtils.subTypeFromFCC("H264"))) channel.setSDPCodecInfo("_%readUserData=true");
					if (useBlockSize &&  dsmt.getSubType() == DSJUtils.subTypeFromFCC("H264")) channel.setSDPCodecInfo("_%extendedPackets=true");
					if ((flags & 0x80000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("H264")) channel.setSDPCodecInfo("_%ommitSPS=true");
					if ((flags & 0x200000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("H264")) channel.setSDPCodecInfo("_%passInlineSPS=true");
					if ((flags & 0x100000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) channel.setSDPCodecInfo("_%mp2Info=true");
					if ((flags & 0x80000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) channel.setSDPCodecInfo("_%ommitVOL=true");
					if ((flags & 0x200000) != 0 && dsmt.getSubType() == DSJUtils.subTypeFromFCC("MP4V")) channel.setSDPCodecInfo("_%skipUserData=true");
				} else if (fccIndex == 149 && sdpBinary != null) {
					if (audioSkipped) return true;
					new DSMediaType(2, 20, -1);
					audioSkipped = true;
				} else {
					try {
					// A media type the channel rejects sets errorCode -1100 and closes the source;
					// the rethrown exception is caught below, and the method still returns true.
					channel.setMediaType(dsmt);
					} catch (Exception e) {
						errorCode = -1100;
						closeSource(true);
						throw e;
					}
				}

				if (fcc.toLowerCase().indexOf("h263-") != -1) channel.setSDPCodecInfo(fcc);
				
			} else if (track.substring(0, 5).equalsIgnoreCase("audio")) {
				if ((flags & 0x800) != 0) {
					DSJUtils.logln(4, "removing audio track");
					if (channels.contains(channel)) channels.remove(channel);
					channel.close();
					return false;
				}
				
				begin = track.indexOf(" ", track.indexOf("a=rtpmap"));
				// Audio names run to the '/', so 'a=rtpmap:97 mpeg4-generic/44100/2' gives
				// 'mpeg4-generic'; static payload types below 18 use the table name.
				if (track.indexOf("a=rtpmap") >= 0 && begin >= 0 &&  channel.getPayloadType() >= 18) fcc = track.substring(begin+1, track.indexOf("/", begin));
				else fcc = payloadTypeName(channel.getPayloadType());
				DSJUtils.logln(6, "audio fcc: "+fcc);
				int subCategory = 0;
				fccIndex = -1;
				if (fcc.toUpperCase().indexOf("X-") < 0) {
					 if (fcc.trim().equalsIgnoreCase("MPA")) fccIndex = 80;
					 else if (fcc.equalsIgnoreCase("mpeg4-generic")) {
						 if (track.indexOf("a=fmtp:", begin) > 0 && track.indexOf("AAC", begin) > 0) fccIndex = 255;
					 } else if (fcc.equalsIgnoreCase("mp4a-latm")) {
						 if (track.indexOf("a=fmtp:", begin) > 0) fccIndex = 256;
					 } else if (fcc.equalsIgnoreCase("AMR")) {
						 if (track.indexOf("a=fmtp:", begin) > 0) fccIndex = 0x726D6173;
					 } else fccIndex = DSJUtils.subTypeFromFCC(fcc);
				} else fccIndex = fccFromSdp(1, track.substring(begin, track.indexOf("\r", begin)));
				DSMediaType dsmt = new DSMediaType(1,fccIndex, subCategory);
				
				try { 
					if (track.indexOf("a=rtpmap:") != -1) {
						// From the same example, the rate is 44100 and the channel count 2, with 1
						// as the default count. A rate of 90000 is passed as -1 and not set as the
						// clock rate.
						String s = track.substring(track.indexOf("/", begin)+1, track.indexOf("\r", begin));
						if (s.split("/").length > 0) {
							int rate = Integer.valueOf(s.split("/")[0]).intValue();
							if (rate == 90000) rate = -1; 
							dsmt.configureAudioType(rate, 
							-1, s.split("/").length > 1 ? Integer.valueOf(s.split("/")[1]).intValue() : 1, -1);
							if  (rate > 0) channel.setClockRate(rate);
						}
					}
				} catch (Exception nfe) {
					DSJUtils.logln(1, "sdpRate - "+nfe.toString());
				}
				
				// G726 names carry the bit rate after '-', so 'G726-32' gives a bit depth of 32/8
				// = 4.
				if (fcc.indexOf("G726") != -1 && (begin = fcc.indexOf("-")) != -1) {
					try {
						dsmt.setBitDepth(new Integer(fcc.substring(begin+1).trim()).intValue() / 8);
					} catch (Exception e) {}
				}
				
				if (track.indexOf("a=fmtp:") != -1 && fccIndex != 149) {
					channel.setMediaType(dsmt);
					end = track.indexOf("\r", track.indexOf("a=fmtp:"));
					channel.setSDPCodecInfo(track.substring(track.indexOf("a=fmtp:"), end));
				} else if (fccIndex == 149 && sdpBinary != null) {
					if (audioSkipped) return true;
					new DSMediaType(2, 20, -1);
					audioSkipped = true;
				} else channel.setMediaType(dsmt);
				// Without an fmtp line, the payload type number is passed as codec info.
				if (track.indexOf("a=fmtp:") < 0) channel.setSDPCodecInfo(String.valueOf(channel.getPayloadType()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Names the static RTP payload types, padded to four characters where shorter; dynamic types
	 * give null.
	 */
	private static String payloadTypeName(int pt) {
		switch (pt) {
		case 0: return "PCMU";
		case 3: return "GSM ";
		case 4: return "G723";
		case 5:
		case 6: return "DVI4";
		case 7: return "LPC ";
		case 8: return "PCMA";
		case 9: return "G722";
		case 10:
		case 11: return "L16 ";
		case 12:	return "QCEL";
		case 13:	return "CN  ";
		case 15:	return "G728";
		case 16:	return "DVI4";
		case 17:	return "DVI4";
		case 18:	return "G729";
		case 14: 	return "MPA ";
		case 26:	return "JPEG";
		case 31: 	return "H261";
		case 32:	return "MPV ";
		case 33:	return "MP2T";
		case 36:
		case 34:	return "H263";
		case 28:	return "nv  ";
		case 1:	return "1016";
		case 2:	return "G721";
		default:	return null;
		}
	}

	/**
	 * Maps an 'X-name/...' rtpmap value to a subtype index by the text between 'X-' and '/'; the
	 * result is 0 when the name is unknown or cannot be parsed.
	 */
	private static int fccFromSdp(int type, String nonm) {
		try {
			String fccs =  nonm.substring(nonm.indexOf("X-")+2, nonm.indexOf("/"));
			if (fccs.toUpperCase().indexOf("SORENSONVIDEO") != -1 || fccs.toUpperCase().indexOf("SORENSON-VIDEO") != -1) return DSJUtils.subTypeFromFCC("SVQ3");
			if (fccs.toUpperCase().indexOf("ASF") != -1 || fccs.toUpperCase().indexOf("WMV") != -1) return type == 0 ? 149 : 149;
			if (fccs.toUpperCase().indexOf("QT") != -1 || fccs.toUpperCase().indexOf("QDM") != -1) return type == 0 ? -2 : -2;
			if (fccs.toLowerCase().indexOf("realaudio") != -1) return 270;
			return 0;
		} catch (Exception e) {}

		return 0;
	}
	
	/**
	 * Decodes the text between 'base64,' and the next 'm='; the result is null when there is no
	 * block or decoding throws.
	 */
	private static byte[] decodeSdpBase64(String sdp) {
		int l;
		byte[] by = null;
		if ((l = sdp.indexOf("base64,")) < 0) return null;
		
		try {
			by = DSJUtils.base64decode(sdp.substring(l+7,sdp.indexOf("m=",l+7)).getBytes());
		} catch (Exception e) {}
		return by;
	}
	
	/**
	 * Returns the first channel with this payload type, so channels that share one type all map to
	 * the first.
	 */
	private RTPChannel channelForPayload(int pt) {
		RTPChannel rtpC;
		for (int i = 0; i < channels.size(); i++) {
			rtpC = (RTPChannel)channels.get(i);
			if (rtpC.getPayloadType() == pt) return rtpC;
		}
		return null;
	}
	
	/**
	 * Matches the interleaved number (RTP when rtp is true, otherwise RTCP) and then the SSRC,
	 * unless either SSRC is unknown (-1) or ignoreSsrc is set.
	 */
	private RTPChannel channelForInterleaved(int interleavedChannel, int ssrc, boolean rtp) {
		int value;
		RTPChannel rtpC;
		for (int i = 0; i < channels.size(); i++) {
			rtpC = (RTPChannel)channels.get(i);
			value = rtpC.getInterleavedChannel(rtp);
			if (value == interleavedChannel)
				if(rtpC.getSSRC() == -1 || ssrc == -1 || ignoreSsrc) return rtpC;
				else if(rtpC.getSSRC() == ssrc) return rtpC;
		}
		
		return null;
	}
	
	/**
	 * Returns the channel number, not the list index.
	 */
	private int channelForSsrc(long ssrc) {
		for (int i = 0; i < channels.size(); i++) {
			if (((RTPChannel)channels.get(i)).getSSRC() == ssrc) return ((RTPChannel)channels.get(i)).getChannelNr();
		}
		
		return -1;
	}
	
	/**
	 * Marks the end on every channel with a -1 packet, sends an RTCP BYE (type 203), tears down
	 * without waiting and posts event -1. eosSent stops TcpReceiver from doing this twice.
	 */
	@Override
	final void sendEndOfStream() {
		for (int i = 0; i < channels.size(); i++) {
			((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		}
		sendRtcp(203, false);
		try { teardown(false); } catch (Exception e) {}
		sendEvent(-1);
		eosSent = true;
	}

	/**
	 * Outside the tunnel, the handler sends the packet itself, and a missing handler is passed
	 * over by the catch. Through the tunnel, each message is written as base64 on httpOut: one per
	 * channel when send is false, otherwise one channel in turn chosen by rtcpCounter.
	 */
	private void sendRtcp(int type, boolean send) {
		if (!httpTunnel) {
			try {
				rtcpHandler.sendRTCP(type, send);
			} catch(Exception nce) {}
			return;
		}
		if (rtcpHandler == null) return;
		
		if (!send) {
	 		for (int i = 0; i < channels.size(); i++) {
	 			byte[] b = rtcpHandler.createRTCPMessage(i, type);
	 			try {
	 				httpOut.write(DSJUtils.base64encode(b));
	 				httpOut.flush();
	 			} catch (Exception e) {e.printStackTrace();}
	 		}
		} else {
			// Cycles through the channels: with two channels, counter values 0, 1 and 2 pick
			// channels 0, 1 and 0.
			byte[] b = rtcpHandler.createRTCPMessage(rtcpCounter++%channels.size(), type);
			try {
				httpOut.write(DSJUtils.base64encode(b));
				httpOut.flush();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Called from TcpReceiver; it sets rtpSorted, so it runs once per session.
	 */
	private void scanFrameTimes() {
		int minFrameTime = Integer.MAX_VALUE;
		for (int i = 0; i < channels.size(); i++) {
			RTPChannel channel = (RTPChannel)channels.get(i);
			if (channel.getMediaType().getFrameTime() < minFrameTime) minFrameTime = channel.getMediaType().getFrameTime();
		}
		rtpSorted = true;
	}

	
	/**
	 * Reads datagrams for one stream and splits each one, byte by byte, into RTP payload for the
	 * matching RTPChannel or RTCP bytes for the RTCPHandler.
	 */
	final class UdpReceiver extends ChannelReceiver {
		private int offset;
		private int packetCount;
		private int channelIndex;
		private int timeoutCount;
		private boolean running;
		private boolean skipping;
		private RTPChannel channel;
		private byte[] buffer;
		private DatagramSocket socket;
		private DatagramPacket packet;
		
		UdpReceiver(DatagramSocket socket, int i) {
			channelIndex = i;
			this.socket = socket;
			buffer = new byte[1500];
			packet = new DatagramPacket(buffer, buffer.length);
			running = true;
			
			try {
				this.socket.setSoTimeout(timeout/3); 
				// The buffer is at least 65536 bytes for URLs containing 'video/inst' and at least
				// 32678 otherwise.
				this.socket.setReceiveBufferSize(Math.max(receiveBufferSize, url.toLowerCase().indexOf("video/inst") != -1? 64<<10 : 32678));
			} catch (SocketException se) {}

			DSJUtils.logln(5, "UDP receiver created, port: "+this.socket.getLocalPort()+(this.socket.getRemoteSocketAddress() != null ? " host: "+this.socket.getRemoteSocketAddress() : ""));
			
		}
		
		@Override
		final void halt() {
			running = false;
			try {
				socket.close();
			} catch (Exception e) {}
		}
		
		@Override
		public final void run() {
			while (running) {
				try {
					synchronized(this) {
						// Waits while the source is paused and the graph is active.
						while (running && !closed &&  sourcePaused && graph.getActive()) 
							wait();
					}
					
					try {
						// receive waits up to timeout/3; the third timeout in a row posts a
						// no-data notification.
						socket.receive(packet);
					} catch (java.net.SocketTimeoutException ste) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException ie) {} 
						if (++timeoutCount > 2) {
							postNotification(new String[] {String.valueOf(getID()), String.valueOf(channelIndex), String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
							timeoutCount = 0;
						} else continue;
					}
					
					// With unconnected sockets, the first sender is adopted: the socket connects
					// to it, and its port + 1 becomes the RTCP port.
					if (!udpConnect && !udpConnected) {
						DSJUtils.logln(2, "packet received from "+packet.getSocketAddress()+", now connecting");
						try {
							altPort = ((InetSocketAddress)packet.getSocketAddress()).getPort()+1;
						} catch (Exception e) {}
						try {
							socket.connect(packet.getSocketAddress());
							udpConnected = true;
						} catch (Exception e) {e.printStackTrace();}
					}
					
					if (false) continue;

					timeoutCount = 0;	// any packet arriving resets the timeout counter

					dataReceived = true;
					dataFlag = true;
					int limit, t;
					
					// A datagram that fills the buffer may be truncated, so the buffer grows to
					// twice that length (3000 for 1500) and the packet is dropped.
					if ((limit = packet.getLength()) >= buffer.length) {
						buffer = new byte[limit << 1];
						packet = new DatagramPacket(buffer, buffer.length);
						continue;
					}
					
					byte[] buff = packet.getData();
					for (int i = 0; i < limit; i++) {
						// A first byte with bit 0x80 set starts the header. The timestamp is bytes
						// 4 to 7, and byte 1 holds both the marker and the payload type.
						if (i == 0 && (buff[i] & 0x80) != 0) {
							t = (int)buff[i+4]&0xFF;
							t = (t << 8 | (int)buff[i+5]&0xFF);
							t = (t << 8 | (int)buff[i+6]&0xFF);
							t = (t << 8 | (int)buff[i+7]&0xFF);
							boolean marker = (buff[i+1]& 0x80) != 0;
							int pType = (int)buff[i+1]&0xFF & 0x7F;
							if (isRtpPayloadType(pType)) {
								skipping = false;
								boolean extension = (buff[i] & 0x10) != 0;
								int cpcCount = buff[i] & 0xF;
								int seq = (int)buff[2]&0xFF;
								seq = (seq << 8 | (int)buff[3]&0xFF);
								channel = channelForPayload(pType);
								
								 // The SSRC in bytes 8 to 11 is learned from the first packet; -1
								 // counts as unknown.
								 if (channel.getSSRC() == -1) {
									 int ssrc = (int)buff[8]&0xFF;
									 ssrc = (ssrc << 8 | (int)buff[9]&0xFF);
									 ssrc = (ssrc << 8 | (int)buff[10]&0xFF);
									 ssrc = (ssrc << 8 | (int)buff[11]&0xFF);
									 
									 if (ssrc != -1) channel.setSSRC(ssrc);
								}
		
								// The payload length excludes the 12-byte header. The offset plus
								// the loop's i++ makes reading start at byte 12 + 4 per CSRC.
								if (!extension) {
									channel.prepareNextPacket(t, limit - (12), seq, marker);
									offset = 11 + (cpcCount<<2); 
								} else {
									DSJUtils.readInt(buff, 12, 2);
									// The extension length is in 32-bit words, so a value of 2
									// skips 8 bytes after the 4-byte extension header.
									int extLen = (int)DSJUtils.readInt(buff, 14, 2) << 2;
									channel.prepareNextPacket(t, limit - (16 + extLen), seq, marker);
									offset = 11+ (cpcCount<<2) + 4 + extLen;
								}
								i+=offset;
								packetCount = 0;
								
							} else {
								// For RTCP datagrams, everything after the first 12 bytes goes to
								// the handler for this stream.
								skipping = true;
								if (rtcpHandler != null) { 
									rtcpHandler.prepareNextPacket(channelIndex, limit-(12));
									i+= 11;
								} 
							}
						} else if (!skipping) {
							if (channel != null) {
								packetCount++; 
								channel.read(buff[i]);
							}
						} else if (rtcpHandler != null && (flags & NO_RTCP) == 0) {
							rtcpHandler.read(channelIndex,buff[i]);
						}
					}
					
				} catch (NullPointerException ne) {
				} catch (Exception se) {
					// A closed socket ends the loop; halt closes the socket so that this happens.
					if (se.toString().toLowerCase().indexOf("socket closed") != -1)
						running = false;
					else DSJUtils.logln(3, "UDPReceiver run: "+se.toString());
				}
			}
		}
	}

	
	/**
	 * Reads the interleaved stream one byte at a time through a 16-byte window. When the window
	 * holds '$', a channel byte, the length and a 12-byte RTP header, a new packet starts; the
	 * bytes that then shift out of header[0] are payload for the current channel or for the
	 * RTCPHandler.
	 */
	final class TcpReceiver extends ChannelReceiver {
		private byte[] header = new byte[16];
		private int skipCount;
		private int packetCount, timeoutCount;
		private int interleavedChannel, payloadType;	
		private boolean running = true;
		private RTPChannel channel;
		
		TcpReceiver() {	}

		@Override
		final void halt() {
			running = false;
		}

		@Override
		public final void run() {
			
			if (!wmServer && !useBlockSize) maxBlockSize = 1504;
		 
			while (running) {
				try {	
					synchronized(this) {
						while (running && !closed &&  sourcePaused && graph.getActive()) 
							wait();
					}	
					// Shifts the window left by one, and the new byte goes into header[15].
					for (int i = 0; i < 15; i++) header[i] = header[i+1];
					
					int b = 0;
					try {
						b = in.read();
					} catch (java.net.SocketTimeoutException ste) {
						// Three read timeouts in a row, each followed by a 1 s pause, post a
						// no-data notification.
						try {    Thread.sleep(1000); }  catch (InterruptedException ie) { }
						if (++timeoutCount > 2) {
							postNotification(new String[] {String.valueOf(getID()), "0", String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
							timeoutCount = 0;
						} else continue;
					}

					// At end of stream, live sources report a failure and stop; other sources send
					// EOS once the graph is active.
					if (b == -1) {
						if (live) {
							notifyChannelFailure(2, -1, 256, "connection closed by server");
							return;
						}
						if (graph == null || !graph.getActive()) {
							try { Thread.sleep(100); } catch (InterruptedException ie) { }
							continue;
						}
						DSJUtils.logln(2, "RTSPSource - EOS");
						if (eosSent) return;
						sendEndOfStream();
					}
					
					header[15] = (byte)b;
					dataFlag = true;
					timeoutCount = 0;
					// Bytes that do not start a packet are payload. In blocksize mode a header
					// match is also ignored while the current packet still has bytes left.
					if (!acceptInterleavedPacket(header, 0) && (!useBlockSize || packetCount < packetLength-12)) {
						// payload byte of the current packet
						if (!skipInterleaved) {
							// skipCount drops the header bytes still in the window. After a packet
							// start, 15 bytes (channel, two length bytes and 12 RTP header bytes)
							// plus 4 per CSRC shift out before the first payload byte.
							if (channel == null || skipCount-- > 0) continue;
							channel.read(header[0]);
						} else {
							if (interleavedChannel < 0 || skipCount-- > 0) continue;
							if (rtcpHandler != null && (flags & NO_RTCP) == 0) rtcpHandler.read(interleavedChannel, header[0]);
						}
						packetCount++;
					} else {
						payloadType = (int)header[5]&0x7F;
						if (isRtpPayloadType(payloadType) && (!interleavedRtcp || hasInterleavedChannel(header[1]&0xff))) {
							skipInterleaved = false;
							// The length from bytes 2 and 3 covers the RTP header and payload; for
							// example, 0x05 0xDC gives 1500, of which 1488 are payload bytes.
							packetLength = ((int)header[2]&0xFF) << 8 | (int)header[3]&0xFF;
							
							int t = ((int)header[8]&0xFF) << 24 | ((int)header[9]&0xFF) << 16 | ((int)header[10]&0xFF) << 8 | (int)header[11]&0xFF;
							boolean marker = (header[5]& 0x80) != 0;
							boolean extension = (header[4] & 0x10) != 0;
							boolean padded = (header[4] & 0x20) != 0;
							if (padded) DSJUtils.logln(5, "padded packet!");
							int pCount = header[4] & 0xF;
							
							int seq = (int)header[6]&0xFF;
							seq = (seq << 8 | (int)header[7]&0xFF);
							int ssrc = (int)header[12]&0xFF;
							ssrc = (ssrc << 8 | (int)header[13]&0xFF);
							ssrc = (ssrc << 8 | (int)header[14]&0xFF);
							ssrc = (ssrc << 8 | (int)header[15]&0xFF);
							
							if (!wmServer) {
								if (!interleavedRtcp) channel = channelForPayload(payloadType);
								else channel = channelForInterleaved((int)header[1]&0xFF, ssrc, true);
							} else channel = (RTPChannel)channels.get(0);

							if (channel != null) {
								 if (channel.getSSRC() == -1 && ssrc != -1) channel.setSSRC(ssrc);
								
								if (!extension) {
									channel.prepareNextPacket(t, packetLength -12, seq, marker);
									skipCount = 15 + (pCount << 2);
								}
								else {
									// The extension header and body are read straight from the
									// stream, bypassing the window.
									in.read(header, 0, 4);
									DSJUtils.readInt(header, 0, 2);
									int extLen = (int)DSJUtils.readInt(header, 2, 2) << 2;
									int extI = 0;
									while (extI++ < extLen) in.read();
									skipCount = 15 + (pCount << 2);
									channel.prepareNextPacket(t, packetLength - (16 + extLen), seq, marker);
								}
							}
							packetCount = 0;
						} else {
							// RTCP packet
							skipInterleaved = true;
							// For RTCP, the channel and length bytes are skipped (skipCount 3) and
							// the rest goes to the handler for the channel found by SSRC or
							// interleaved number.
							packetLength = ((int)header[2]&0xFF) << 8 | (int)header[3]&0xFF;
							int ssrc = ((int)header[8]&0xFF) << 24 | ((int)header[9]&0xFF) << 16 | ((int)header[10]&0xFF) << 8 | (int)header[11]&0xFF;
							interleavedChannel = channelForSsrc(ssrc);
							RTPChannel rtpChannel;
							if (interleavedChannel < 0 && interleavedRtcp && (rtpChannel = channelForInterleaved((int)header[1]&0xFF, ssrc, false)) != null) interleavedChannel = rtpChannel.getChannelNr();
							skipCount = 3;
							try {
								Thread.sleep(2);
							} catch (Exception e) {}
							if (interleavedChannel >= 0 && rtcpHandler != null) rtcpHandler.prepareNextPacket(interleavedChannel, packetLength);
							packetCount = -12;
						}
						
						try {
							int bTime = 0;
							// When the filters hold more than 10 s of data per channel on average,
							// the reader sleeps 1 ms per packet.
							for (int i = 0; i < filters.length; i++) bTime+=filters[i].getBufferedTime();
							if (channels.size() > 0 && bTime / channels.size() > 10000) {
								try {
									Thread.sleep(1);
								} catch (Exception e) {}
							}
						} catch (Exception e) {} 
					}
				
					if (playing && !rtpSorted && channels.size() > 1) scanFrameTimes();
				
				} catch (Exception e) {
					if (e.toString().indexOf("socket closed") != -1)
						running = false;
					else if (e.toString().toLowerCase().indexOf("connection reset") != -1) notifyChannelFailure(2, -1, 256, e.toString());
					else DSJUtils.logln(-1, "RTSPSource, TCP run: "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Runs on the source's timer once per period. It sends OPTIONS keep-alives and GET_PARAMETER
	 * pings on tick multiples, counts idle ticks to end non-live streams, and sends RTCP receiver
	 * reports every 10 ticks.
	 */
	final class KeepAliveTask extends TimerTask {
		/**
		 * Starts at -1 so the first run matches no multiple, since in Java -1 % n is -1.
		 */
		private int tick = -1;
		private int idleTicks;
		private RTSPSource owner = RTSPSource.this;
		
		@Override
		public final void run() {
			try {
				if (owner.closed) { 
					cancel();
					return;
				}
				
				// With a session timeout of 60, OPTIONS goes out at ticks 0, 59, 118 and so on,
				// which is just under the timeout at a 1 s period. axisCamera with multicast adds
				// one every 10 ticks.
				if (((owner.axisCamera && (owner.flags & FORCE_MULTICAST) != 0 && tick%10 == 0) || owner.sessionTimeout > 0 && tick%(owner.sessionTimeout-1) == 0))  {
					String request = owner.newRequest("OPTIONS "+owner.path);
					if (owner.sessionIds[0] != null) request+=owner.lineBreak+"Session: "+owner.sessionIds[0];
					request+=owner.lineBreak + owner.userAgent;
					if (owner.cseqAuthEnabled) request += owner.authHeader("OPTIONS");
					request += owner.lineBreak + owner.lineBreak;
					
					try {
						owner.sendOnly(request, false);
					} catch (Exception e) {}
				}
				
				if (owner.pingEnabled && tick%owner.pingInterval == 0)  {
					String request = owner.newRequest("GET_PARAMETER "+owner.path);
					if (owner.sessionIds[0] != null) request+=owner.lineBreak+"Session: "+owner.sessionIds[0];
					request += owner.lineBreak;
					if (owner.cseqAuthEnabled) request += owner.authHeader("GET_PARAMETER");
					request += owner.lineBreak + owner.lineBreak;
					try {
						owner.sendOnly(request, false);
					} catch (Exception e) {}
				} else if (false && tick%owner.optionsInterval == 0)  {
					String request = owner.newRequest("OPTIONS "+owner.path);
					if (owner.sessionIds[0] != null) request+=owner.lineBreak+"Session: "+owner.sessionIds[0];
					request += owner.lineBreak;
					if (owner.cseqAuthEnabled) request += owner.authHeader("OPTIONS");
					request += owner.lineBreak + owner.lineBreak;
					
					try {
						owner.sendOnly(request, false);
					} catch (Exception e) {}
				}
				tick++;
				
			
				// Any packet since the last tick, or a pause, resets the idle count.
				if (owner.dataFlag || owner.sourcePaused) idleTicks = 0;
				else {
	
					if (!owner.live && idleTicks % 2 != 0) DSJUtils.logln(4, "no more data?");
					idleTicks++;
				
					// Non-live streams end after 5 idle ticks, or after 11 once a seek has set
					// longTimeout.
					if (!owner.live && idleTicks > (owner.longTimeout ? 10 : 4)) {
						DSJUtils.logln(4, "sending eof");
						owner.sendEndOfStream();
						cancel();
						return;
					}
					// From the 20th idle tick on, every 10th tick posts a no-data notification.
					if (idleTicks >= 20 && idleTicks%10 == 0) 
						owner.postNotification(new String[] {String.valueOf(owner.getID()), "-1", String.valueOf(128), "no more data received"}, 152);
				} 
					
				if (tick%10 == 0 && (owner.flags & NO_RTCP) == 0) owner.sendRtcp(201, true);		
				
				// Cleared so the next tick sees only new packets.
				owner.dataFlag = false;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Runs one seek: it sets the graph rate to 0, flushes the filters, pauses RTCP, sends PLAY
	 * with 'Range: npt=seconds-' and moves each channel to the new time.
	 */
	final class SeekTask extends TimerTask {
		private int seekTime;
		private RTSPSource owner = RTSPSource.this;
		
		private SeekTask(int millis) {
			seekTime = millis;
		}
		
		@Override
		public final void run() {
			try {
				
				owner.graph.setGraphRate(0.0F);
				int val;
				for (int i = 0; i < owner.filters.length; i++) {
					// Only the last filter gets true; a filter whose flushBuffers returns 0 is
					// flushed fully.
					val = owner.filters[i].flushBuffers(i == owner.filters.length-1);
					if (val == 0) owner.filters[i].flush();
				}
				owner.longTimeout = true;
				owner.requestType = 10;
				if (owner.rtcpHandler != null) owner.rtcpHandler.pauseExecution(true);
				owner.request = owner.newRequest("PLAY "+(owner.controlUrl != null ? owner.controlUrl : owner.url));
				owner.request+=owner.lineBreak + "Session: "+owner.sessionIds[0];

				// Milliseconds become seconds with three decimals: 1500 gives '1.5' and then
				// '1.500', and 2000 gives '2.0' and then '2.000'.
				String time = String.valueOf(seekTime/1000f);
				int msl = time.substring(time.indexOf(".")+1).length();
				if (msl == 1) time += "00"; 
				else if (msl == 2) time += "0";
				
				owner.request+=owner.lineBreak+"Range: npt="+time+"-";		
				
				owner.request+=owner.lineBreak + owner.userAgent;
			
				if (owner.cseqAuthEnabled) owner.request += owner.authHeader("PLAY");
				
				if (!owner.httpTunnel)
					try {
						owner.transact(owner.request, true);
					} catch (Exception e) {e.printStackTrace();}
				else {
					try {
						owner.httpOut.write(DSJUtils.base64encode(owner.request.getBytes()));
						owner.httpOut.flush();
					} catch (Exception e) {}
				}
				
				int c;
				for (c = 0; c < owner.channels.size(); c++) {
					((RTPChannel)owner.channels.get(c)).seekTo(seekTime);
				}
				if (owner.rtcpHandler != null) owner.rtcpHandler.pauseExecution(false);
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Called once per channel. It waits up to 2 s for a graph and creates and owns one if none
	 * appears, then inserts a compressed source filter for the format and counts it in
	 * channelsBuilt, which createGraph waits on.
	 */
	@Override
	public CompressedJavaSource createSourceFilter(int mode, DSMediaType format) {
		if (!httpTunnel && state != 5) updateState(5, -150);
		
		long now = System.currentTimeMillis();
		while (graph == null && System.currentTimeMillis() - now < 2000)
			try { 
				Thread.currentThread().sleep(100);
			} catch (Exception e) { }
			
		if (graph == null) {
			graph = DSGraph.createFilterGraph(0, null);
			ownsGraph = true;
		}
		DSJUtils.logln(3, "creating source filter for: "+format.toString());
		// The mode argument is replaced: 130 for live sources with flag bit 1, otherwise 2 plus
		// the flag bits in 0xFF00.
		mode = live && (flags & 1) != 0 ? 130 : 2|flags&0xFF00;
		CompressedJavaSource fS = graph.insertCompressedSourceFilter(mode, format, this);
		channelsBuilt++;
		return fS;
	}
	
	/**
	 * Returns the source filters created for the stream's channels.
	 * @return CompressedJavaSource[]
	 */
	@Override
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	} 
	
	/**
	 * One entry per channel, null for channels without a media type.
	 */
	@Override
	public DSMediaType[] getMediaTypes() {
		DSMediaType[] mf = new DSMediaType[channels.size()];
		for (int i = 0; i < mf.length; i++) mf[i] = ((RTPChannel)channels.get(i)).getMediaType();
		
		return mf;
	}
	
	/**
	 * Posts the failure. Sources from 2 up also close the channel and decrement numChannels, and
	 * the whole source closes when no channel remains or the index is negative.
	 */
	@Override
	public void notifyChannelFailure(int source, int channelIndex, int reason, String desc) {
		DSJUtils.logln(3, desc);
		postNotification(new String[] {String.valueOf(getID()), String.valueOf(channelIndex), String.valueOf(reason), desc}, 152);
		if (source < 2) return;
		try {
			((RTPChannel)channels.get(channelIndex)).close();
		} catch (Exception e) {}
		numChannels--;
		if (numChannels == 0 || channelIndex < 0) {
			closeSource(true);
			try { graph.dispose(); } catch (Exception e) {}
			DSJUtils.logln(-1, desc);
		}
	}
	
	/**
	 * Opens a session described only by SDP. It builds server addresses, TTLs and ports per media
	 * section, drops tracks with port 0 and removed audio, then runs connect3 with described and
	 * setupDone already true. Errors are printed and leave playing false.
	 */
	private void openFromSdp(String sdp) {
		try {
			sdpInput = true;
			
			localPort = localPortBase;
			
			int start = sdp.indexOf("c=IN IP4 ")+9;
			int end;
			// The session c= line gives the default host, and a '/ttl' suffix is split off into
			// ttlSuffix.
			serverHost = sdp.substring(start, sdp.indexOf("\n",start)).trim();

			if (serverHost.indexOf("/") != -1) {
				ttlSuffix = serverHost.substring(serverHost.indexOf("/")+1);
				serverHost = serverHost.substring(0, serverHost.indexOf("/"));
			}
			String[] streams = sdp.substring(sdp.indexOf("m=")+2).split("m=");
			// Two slots per stream (RTP, RTCP); they are filled only for multicast hosts.
			serverPorts = new int[streams.length << 1];
			
			if (serverHost != null && serverHost.split("/").length == 3) {
				// Addresses count up from the base address: a base ending in .1 with a count of 3
				// gives .2, .3 and .4, since the octet is raised before its first use.
				int addressCount = Integer.parseInt(serverHost.split("/")[2]);
				// the addresses are derived by counting up the last octet of the base address
				if (addressCount < 0 || addressCount > 255) throw new IllegalArgumentException("invalid number of addresses in sdp: "+addressCount);
				serverAddresses = new String[addressCount];
				ttls = new int[serverAddresses.length];
				
				InetAddress ia = InetAddress.getByName(serverHost.split("/")[0]);
				byte[] ba = ia.getAddress();
				for (int i = 0; i < serverAddresses.length; i++) {
					ba[3]++;
					serverAddresses[i] = InetAddress.getByAddress(ba).getHostAddress();
					ttls[i] = Integer.parseInt(serverHost.split("/")[1]);
				}
			} else {
				serverAddresses = new String[streams.length];
				ttls = new int[streams.length];
			}

			try {
				serverInfo = sdp.substring(sdp.toLowerCase().indexOf("s=")+2,
						sdp.toLowerCase().indexOf("\r",sdp.toLowerCase().indexOf("s=")));
			} catch (Exception e) {}
			parseRange(sdp);
							
			clientPorts = new int[streams.length];
			int removed = 0;
			for (int i = 0; i < streams.length; i++) {
				int k = i - removed;	// position of this stream in the arrays, which shrink as tracks are removed
					
				if (streams[i].indexOf("audio") >= 0 || streams[i].indexOf("video ") >= 0) {
					numChannels++;
					// A per-section c= line overrides the session host and gives its own TTL after
					// '/'.
					if (streams[i].indexOf("c=IN IP4 ") != -1) {
						start = streams[i].indexOf("c=IN IP4 ")+9;
						end = streams[i].indexOf("\n",start);
						serverAddresses[k] = streams[i].substring(start, end).trim();
						if (serverAddresses[k].indexOf("/") != -1) {
							this.ttlSuffix = serverAddresses[k].substring(serverAddresses[k].indexOf("/"));
							try {
								ttls[k] = Integer.parseInt(ttlSuffix.split("/")[1]);
							} catch (Exception ne) {}
							serverAddresses[k] = serverAddresses[k].substring(0, serverAddresses[k].indexOf("/"));
						}
					} else if (serverHost != null) {
						serverAddresses[k] = serverHost;
						try {
							ttls[k] = Integer.valueOf(ttlSuffix).intValue();
						} catch (Exception ne) {}
					}					
							
					boolean audio = (start = streams[i].indexOf("audio ")) >= 0; 

					start = (start >= 0 ? streams[i].indexOf("audio ")+6 : streams[i].indexOf("video ")+6);
					end = streams[i].indexOf(" ", start);
					// The client port is the number after 'audio ' or 'video '; connect3 binds the
					// stream's socket to it.
					clientPorts[k] = Integer.valueOf(streams[i].substring(start, end)).intValue();
						
					if (clientPorts[k] != 0 && (!audio || (flags & 0x800) == 0)) {
						// For a multicast host, the RTP port to join equals the announced port.
						if (DSJUtils.isMulticast(serverHost)) serverPorts[k << 1] = clientPorts[k];
	
						int payloadDescriptionIndex = 0;
					
						// The payload type comes from a=fmtp, or else from the last token of the
						// m= line; for example, 'video 5004 RTP/AVP 96' gives 96.
						if (streams[i].indexOf("a=fmtp:") != -1) {
							payloadDescriptionIndex = streams[i].indexOf("a=fmtp:")+7;
							end = streams[i].indexOf(" ", payloadDescriptionIndex);
							payloadDescriptionIndex = new Integer(streams[i].substring(payloadDescriptionIndex, end)).intValue();
						} else {
							String s;
							payloadDescriptionIndex = Integer.parseInt((s = streams[i].split(lineBreak)[0]).substring(s.lastIndexOf(" ")+1).trim());
						}
	
						RTPChannel channel = new RTPChannel(this, String.valueOf(i), payloadDescriptionIndex, channels.size(), flags);
						if (configureChannel(channel, streams[i])) channels.addElement(channel);
					} else {
						if (clientPorts[k] == 0) DSJUtils.logln(4, "port is 0, removing track");
						else DSJUtils.logln(4, "removing audio track");
						
						// A dropped track is cut out of every per-stream array at k. For example,
						// with sections video, audio (dropped) and video, the third section is
						// written at k = 1.
						numChannels--;
						removed++;
						String[] temp = new String[serverAddresses.length-1];
						
						System.arraycopy(serverAddresses, 0, temp, 0, k);
						System.arraycopy(serverAddresses, k+1, temp, k, temp.length-k);
						serverAddresses = temp;
						try {
							int[] ttempt = new int[ttls.length-1];
							System.arraycopy(ttls, 0, ttempt, 0, k);
							System.arraycopy(ttls, k+1, ttempt, k, ttempt.length-k);
							ttls = ttempt;
						} catch (Exception e) {}
						int[] tempt = new int[serverPorts.length-2];
						System.arraycopy(serverPorts, 0, tempt, 0, k << 1);
						System.arraycopy(serverPorts, (k << 1)+2, tempt, k << 1, tempt.length-(k << 1));
						serverPorts = tempt;
						int[] ctemp = new int[clientPorts.length-1];
						System.arraycopy(clientPorts, 0, ctemp, 0, k);
						System.arraycopy(clientPorts, k+1, ctemp, k, ctemp.length-k);
						clientPorts = ctemp;
					}
				} 
			}
		
			// No RTSP handshake takes place; connect3 only opens sockets and waits for data.
			described = setupDone = true;
			connect3();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Extracts an rtsp URL from a QuickTime reference movie.
	 * @param path URL or file path of the reference movie
	 * @return String the URL or null
	 */
	public static String parseReferenceMovie(String path) {
		// Searches a reference file for 'rdrf' or 'dref' atoms, reads their 'url ' or 'data'
		// entries and returns the first one containing 'rtsp', following nested 'ref.mov'
		// references. Returns null when none is found or reading fails.
		try {
			new StringBuffer();
			InputStream testStream;
			try {
				testStream = new URL(path).openStream();
			} catch (MalformedURLException mue) {
				testStream = new FileInputStream(new File(path).getAbsoluteFile());
			}
			byte[] b = DSJUtils.readAll(testStream);
			String data = new String(b);
			
			int x = 0, next = 0, length = 0;

			do {	// cycle through the references
				int atom;
				// When no further atom is found, the last reference read decides the result.
				if (x < 0 || x >= b.length || (atom = DSJUtils.findFCC(b, x, "rdrf", true)) < 0 && (atom = DSJUtils.findFCC(b, x, "dref", true)) < 0) {
					String ref = data.substring(next, next+length);
					if (ref.toLowerCase().indexOf("rtsp") != -1) return ref;
					if (ref.toLowerCase().indexOf("ref.mov") != -1) return parseReferenceMovie(ref);
					return null;
				}

				// A 'url ' entry has its length in the 4 bytes after the tag and its text 8 bytes
				// after the tag. A 'data' entry has its size in the 4 bytes before the tag, minus
				// 8 header bytes, and its text right after the tag.
				next = (x = DSJUtils.findFCC(b, atom, "url ", true)) + 8;
				if (x < 0) {									// binary data reference
					next = (x = DSJUtils.findFCC(b, atom, "data", true)) + 4;
					length = DSJUtils.readInt(b, x-4, 4) - 8;
				} else {
					length = DSJUtils.readInt(b, x+4, 4);
				}
			} while (data.substring(next, next+length).indexOf("rtsp") == -1);
				
			return data.substring(next, next+length);
		} catch (Exception e) { e.printStackTrace();}
		
		return null;
	}
		
}
