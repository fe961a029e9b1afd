/*
 * Pushes an SDP session description to an RTSP server and runs the handshake ANNOUNCE, OPTIONS,
 * one SETUP per media track, then RECORD or PLAY. createAnnouncement sends ANNOUNCE, and
 * handleResponse reads each reply and, from the state passed to it, builds and sends the next
 * request, recursing until a final reply or a failure code comes back. The fields carry the
 * session between steps: cseq grows with each request, trackIndex counts SETUPs, and sessionId is
 * taken from a SETUP reply. A 401 reply switches to an auth branch that parses the challenge and
 * gets credentials, after which ANNOUNCE is repeated with an Authorization header. close sends
 * TEARDOWN once and closes the socket.
 */
package de.rennotro.dsj.sink.announce;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.NetworkSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Provides ANNOUNCE and RECORD/PLAY connection establishment for RTSP streaming 
 * to a Darwin Streaming Server.
 * 
 */

final class RtspAnnouncement extends StreamAnnouncement {
	/**
	 * sdpPath is both the path of the request URL and the uri used in a Digest header.
	 */
	private String username, password, nonce, sessionId, realm, url, sdpPath = "/dsj_RTPSink.sdp", scheme;
	/**
	 * skipRead makes handleResponse reuse the stored response instead of reading; authorized adds
	 * an Authorization header to later requests; basic picks Basic over Digest.
	 */
	private boolean authorized, skipRead, basic;
	/**
	 * cseq is post-incremented for each request built, so the first ANNOUNCE carries CSeq 1.
	 */
	private int cseq = 1, port, trackCount, trackIndex, flags, clientPort = -1, interleaved = 1;
	private InetAddress address;
	/**
	 * Each reply is taken from a single read of at most 1500 bytes.
	 */
	private byte[] buffer = new byte[1500];
	/**
	 * Reused for every request and cleared with setLength(0) before each new one.
	 */
	private StringBuffer request = new StringBuffer();
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * response holds the last reply, and every state check is a substring search on it.
	 */
	private String response, sdpBody;
	/**
	 * closed makes close run its TEARDOWN only once.
	 */
	private boolean closed, recording;
	
	/**
	 * Constructor.
	 * @param target
	 * @throws Exception
	 */
	RtspAnnouncement(String target) throws Exception {		
		this.target = target;
		this.type = StreamAnnouncement.DARWIN_PUSH;	
	
		// A null target falls back to local port 554; the target field set above stays null.
		if (target == null) target = "127.0.0.1:554";
		
		// Host, port and SDP name are taken from the target by parseURL, each call passing its
		// default.
		address = InetAddress.getByName(DSJUtils.parseURL(target, 1, "127.0.0.1"));
		port = Integer.parseInt(DSJUtils.parseURL(target, 2, "554"));
				
		String sdp = DSJUtils.parseURL(target, 4, "dsj_RTPSink.sdp");
		
		// The path always starts with "/": "live.sdp" becomes "/live.sdp", "/live.sdp" is kept.
		if (sdp.indexOf("/") == 0) {
			sdpPath = sdp;
		} else sdpPath = new StringBuffer("/").append(sdp).toString();
	}

	
	/**
	 * A socket given here makes createAnnouncement use it instead of opening one; a failure
	 * getting its streams is swallowed.
	 */
	final public void setSocket(Socket socket) {
		try {
			this.socket = socket;
			this.in = this.socket.getInputStream();
			this.out = this.socket.getOutputStream();
		} catch (Exception e) {	
		}
	}


	
	/**
	 * Handles username, password and sdpname, other keys are passed on to the base class.
	 */
	final public void setParameter(String key, String val) {
		// Keys are matched trimmed and case-insensitively; values are trimmed.
		if (key.trim().equalsIgnoreCase("username")) {
			username = val.trim();
		} else 	if (key.trim().equalsIgnoreCase("password")) {
			password = val.trim();
		} else if (key.trim().equalsIgnoreCase("sdpname")) {
			// A slash is always prefixed: "cam" becomes "/cam".
			sdpPath = new StringBuffer("/").append(val.trim()).toString();
		} else {
			super.setParameter(key, val);
		}
	}

	/**
	 * Announces the session description with default flags and no client port.
	 */
	final public void createAnnouncement(String sdp) throws Exception {
		// 1 | 0x80 = 0x81 sets the interleaved bit and leaves 0x100 clear, so PLAY over TCP; -1 is
		// the client port, unused when interleaved.
		int[] dummy = {1 | 0x80, -1};
		createAnnouncement(sdp, dummy);
	}
	
	/**
	 * Announces the session description and runs the RTSP handshake.
	 * Throws a DSJException on failure.
	 */
	final public void createAnnouncement(String sdp, int[] params) throws Exception {
		sdpBody = sdp;
		flags = params[0];
		// Bit 0x80 selects TCP interleaved transport; bit 0x100 selects RECORD with mode=record,
		// otherwise PLAY with mode=receive.
		interleaved =  ((flags & 0x80) != 0) ? 1 : 0;
		recording = ((flags & 0x100) != 0);
		// Base client UDP port; track i uses clientPort + 2i and the port after it.
		clientPort = params[1];

		// One track per "m=": a body with an audio and a video line splits into 3 pieces, giving 2
		// tracks.
		trackCount = sdpBody.split("m=").length - 1;
		url = new StringBuffer("rtsp://").append(address.getHostAddress()).append(":").append(port).append(sdpPath).toString();		
		if (socket == null) {
			socket = new Socket(address.getHostAddress(), port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		request.append(new StringBuffer("ANNOUNCE ").append(url).append(" RTSP/1.0\r\n").toString());
		request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());	
		request.append("Content-Type: application/sdp\r\n");
		
		// attributes come from the base class parameters (title, author, ...).
		if (attributes == null) {
			request.append(new StringBuffer("Content-Length: ").append(String.valueOf(sdpBody.length())).append("\r\n\r\n").toString());
			request.append(sdpBody);
		} else {
			// The attributes go after the session part and before the first "m=", so
			// "v=0...m=audio...m=video..." becomes part0 + attributes + "m=audio..." +
			// "m=video...".
			String[]  temp = sdpBody.split("m=");
			sdpBody = new StringBuffer().append(temp[0]).append(attributes).toString();
			for (int i = 1; i < temp.length; i++) sdpBody = new StringBuffer().append(sdpBody).append("m=").append(temp[i]).toString();
			request.append(new StringBuffer("Content-Length: ").append(String.valueOf(sdpBody.length())).append("\r\n\r\n").toString());
			request.append(sdpBody);			
		}
		
		DSJUtils.logln(2, new StringBuffer(">> - to server ").toString());
		DSJUtils.logln(2, new StringBuffer().append(request.toString()).append("\r\n").toString());

		out.write(request.toString().getBytes());
		out.flush();

		// handleResponse drives the rest of the handshake and returns 0 on success, AUTH after a
		// 401, or a negative error code.
		int res = handleResponse(ANNOUNCE);

		// sdpBody already has the attributes merged in, so the retry sends it unchanged.
		if (res == AUTH) { //second try with auth-header
			request.setLength(0);
			request.append(new StringBuffer("ANNOUNCE ").append(url).append(" RTSP/1.0\r\n").toString());
			request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());
			request.append(new StringBuffer(authHeader("ANNOUNCE")).append("\r\n").toString());	
			request.append("Content-Type: application/sdp\r\n");
			request.append(new StringBuffer("Content-Length: ").append(String.valueOf(sdpBody.length())).append("\r\n\r\n").toString());
			request.append(sdpBody);

			// Credentials are masked before logging.
			DSJUtils.logln(2, new StringBuffer(">> - to server\n").append(maskAuth(request.toString())).toString());
			out.write(request.toString().getBytes());
			res = handleResponse(ANNOUNCE);
		} 

		// -2 means ANNOUNCE or OPTIONS failed, -3 SETUP, -4 PLAY/RECORD; a second 401 on the retry
		// gives -1, since credentials are already set.
		if (res < 0) {
			throw new DSJException(response, res);
		}
	}

	/**
	 * Sends TEARDOWN and closes the connection.
	 */
	final public void close()  {
		if (closed) return;
		closed = true;
		request.setLength(0);
		request.append(new StringBuffer("TEARDOWN ").append(url).append(" RTSP/1.0\r\n").toString());
		request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());
		request.append(new StringBuffer("Session: ").append(sessionId).append("\r\n").toString());
		request.append(new StringBuffer("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")\r\n").toString());
		if (authorized) request.append(new StringBuffer(authHeader("TEARDOWN")).append("\r\n").toString());
		request.append("\r\n");

		DSJUtils.logln(2, new StringBuffer(">> - to server\n").append(maskAuth(request.toString())).toString());
		// A failed write is ignored so the socket is still closed below.
		try {
			out.write(request.toString().getBytes());
			out.flush();
		} catch (IOException e) {
		}
		try {
			socket.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Creates authentication header.
	 * @param method
	 * @return
	 */
	final private String authHeader(String method) {		
		// Returns "" when no credentials are known; callers only add it once authorized is true.
		return authorized ? buildAuthHeader(method,  username, password, nonce, realm, sdpPath, basic) : "";
	}

	/**
	 * Hides the credentials of an Authorization header before a request is logged.
	 */
	private static String maskAuth(String text) {
		// Replaces each header value up to the line end, e.g. "Authorization: Digest username=..."
		// becomes "Authorization: ***".
		return text.replaceAll("Authorization: [^\r\n]*", "Authorization: ***");
	}


	/**
	 * RTSP client state constants
	 */
	final private static int ANNOUNCE = 1;
	final private static int OPTIONS = 2;
	final private static int SETUP = 3;
	final private static int PLAY = 4;
	/**
	 * AUTH serves as both a pseudo-state and a return code.
	 */
	final private static int AUTH = -1; 


	
	/**
	 * Implement the state transitions for the RTSP state machine.  At each state, we set the next state based on the response we get.
	 * Returns error code.
	 * 
	 * @param state int request type
	 * @return int error (0: ok)
	 * @throws Exception
	 */
	final private int handleResponse(int state) throws Exception { 
		// 0 stays the result unless a branch sets it.
		int res = 0;

		//first read response  
		if (!skipRead) {			
			int len = in.read(buffer);

			// A negative length means the server closed the stream.
			if (len < 0) {
				throw new DSJException("PushAnnounce: Error, no server response", DSJException.E_UNKNOWN);
			}
			response = new String(buffer , 0 , len);
			DSJUtils.logln(2, new StringBuffer("<< from server:\n").append(response).toString());
		}
		// Only one call skips the read; the next one reads again.
		skipRead = false;

		// Any 401 overrides the requested state and routes to the auth branch.
		if (response.indexOf("RTSP/1.0 401") != -1) {
			state = AUTH;
		}

		// then handle states regarding last request
		switch(state) {	
		//  401 happened somewhere: get authentication parameters, display dialog if no previous credentials
		case AUTH: 
			// 17 is the length of "WWW-Authenticate:".
			String auth = response.substring(response.indexOf("WWW-Authenticate:") + 17).trim();
			try {
				// The scheme is the first word, e.g. "Digest" from `Digest realm="x", nonce="y"`.
				scheme = auth.substring(0, auth.indexOf(" ")).trim();
				basic = scheme.equalsIgnoreCase("basic");
				// 7 skips `realm="`; the closing quote is searched from just past the opening one.
				// If parsing throws, it is printed and later fields keep older values.
				realm = auth.substring(auth.indexOf("realm=\"") + 7, auth.indexOf("\"", auth.indexOf("realm") + 8)).trim();
				nonce = auth.substring(auth.indexOf("nonce=\"") + 7, auth.indexOf("\"", auth.indexOf("nonce") + 8)).trim();
				DSJUtils.logln(1, new StringBuffer("requires authorization: scheme: ").append(scheme).append(", realm: ").append(realm).append(", nonce: ").append(nonce).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!authorized) {
				// Credentials set by setParameter are used at once, with no dialog.
				if (username != null && password != null) {
					authorized = true;
					return AUTH;
				}
				LookAndFeel lf = null;
				// From the casts: entry 0 is a look-and-feel class name, 1 the label text, 2 the
				// title, 3 the icon.
				Object[] dialogOptions = NetworkSource.getPasswordDialogOptions();
				// The look and feel is swapped only for the dialog and restored after it.
				try {lf = UIManager.getLookAndFeel(); UIManager.setLookAndFeel((String)dialogOptions[0]);} catch (Exception e) {}
				JLabel label = new JLabel((String)dialogOptions[1]); 
				JTextField user = new JTextField(); 
				JPasswordField pw = new JPasswordField(); 
				int answer = JOptionPane.showConfirmDialog(null, new Object[]{label, user, pw}, (String)dialogOptions[2], JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, (ImageIcon)dialogOptions[3]);
				if (lf != null) {try {UIManager.setLookAndFeel(lf);} catch (Exception e) {}}

				// Cancel aborts the announcement with an IOException.
				if (answer == JOptionPane.OK_OPTION) { 
					password = new String(pw.getPassword()).trim();
					username = user.getText().trim();
					authorized = true;
				} else throw new IOException("invalid username / password");
			}
			// If credentials were already set, a repeated 401 just returns AUTH without prompting.
			res = AUTH;
			break;
			// set up the next request	    
		case ANNOUNCE:
			if (response.indexOf("RTSP/1.0 200 OK") == -1) { // check for valid response 
				// Any 3xx reply is refused with an exception.
				if (response.indexOf("RTSP/1.0 30") != -1) {
					throw new DSJException("Stream redirection is not supported yet...", DSJException.E_INVALID_ARG);
				} else {
					DSJUtils.logln(new StringBuffer("ANNOUNCE failed: ").append(response).toString());
					return -2;
				}
			}

			request.setLength(0);
			request.append(new StringBuffer("OPTIONS ").append(url).append(" RTSP/1.0\r\n").toString());
			request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());
			request.append(new StringBuffer("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")\r\n").toString());
			if (authorized) request.append(new StringBuffer(authHeader("OPTIONS")).append("\r\n").toString());
			
			DSJUtils.logln(2, new StringBuffer(">> - to server\n").append(maskAuth(request.toString())).toString());
			// The blank line ending the headers is appended at write time.
			out.write(new StringBuffer().append(request.toString()).append("\r\n").toString().getBytes());
			// The result of the whole chain comes back through this call.
			res = handleResponse(OPTIONS);

			break;
			
		case OPTIONS: 
		if (response.indexOf("RTSP/1.0 200 OK") == -1) { // check for valid response 
			DSJUtils.logln(new StringBuffer("OPTIONS failed: ").append(response).toString());
			return -2;
		}

		request.setLength(0);
		// trackID is one-based: the first SETUP asks for trackID=1.
		request.append(new StringBuffer("SETUP ").append(url).append("/trackID=").append((trackIndex + 1)).append(" RTSP/1.0\r\n").toString());
		request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());	
		// Session is only sent once an earlier SETUP reply supplied the id.
		if (sessionId != null) request.append(new StringBuffer("Session: ").append(sessionId).append("\r\n").toString());

		if (interleaved == 1) {
			// Track i uses channels 2i and 2i+1: track 1 gets interleaved=2-3.
			request.append(new StringBuffer("Transport: RTP/AVP/TCP;unicast;mode=").append(recording ? "record" : "receive").append(";interleaved=").append((trackIndex << 1)).append("-").append(((trackIndex << 1) + 1)).append("\r\n").toString());
		} else {
			// With clientPort 5000, track 1 asks for client_port=5002-5003.
			request.append(new StringBuffer("Transport: RTP/AVP;unicast;mode=").append(recording ? "record" : "receive").append(";client_port=").append(clientPort + 2*trackIndex).append("-").append(clientPort + 1 + 2*trackIndex).append("\r\n").toString());
		}

		request.append(new StringBuffer("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")\r\n").toString());
		if (authorized) request.append(new StringBuffer(authHeader("SETUP")).append("\r\n").toString());

		// Incremented before the reply is handled, so in the SETUP branch trackIndex - 1 is the
		// track just set up.
		trackIndex++;
		
		DSJUtils.logln(2, new StringBuffer(">> - to server\n").append(maskAuth(request.toString())).toString());
		out.write(new StringBuffer().append(request.toString()).append("\r\n").toString().getBytes());		
		res =  handleResponse(SETUP);	   					
		break; 

		case SETUP: 
			// check for valid response
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln(new StringBuffer("SETUP failed: ").append(response).toString());
				return -3;
			}

			// read the server ports of this track
			String portKey = "server_port=";
			String portStr = null;
			if (response.indexOf(portKey) >= 0) {
				// Takes the text after server_port= up to the line break, then drops anything from
				// ";" on and any quotes: "server_port=6970-6971;ssrc=..." gives "6970-6971".
				portStr = response.substring(response.indexOf(portKey) + portKey.length(), DSJUtils.getNextLineBreak(response, response.indexOf(portKey) + portKey.length())).trim();
				if (portStr.indexOf(";") != -1) portStr = portStr.substring(0, portStr.indexOf(";"));
				if (portStr.indexOf("\"") == 0) portStr = portStr.substring(1);
				if (portStr.indexOf("\"") != -1) portStr = portStr.substring(0, portStr.indexOf("\""));
			}
			if (portStr != null) {
				String[] sp = portStr.split("-");
					for (int i = 0; i < sp.length; i++) {
						// Track t fills slots 2t and 2t+1; with 8 slots, ports of a fifth or later
						// track are dropped.
						int slot = ((trackIndex - 1)<<1) + i;
						if (slot < 0 || slot >= serverPorts.length) break;
						serverPorts[slot] = Integer.parseInt(sp[i]);
					}
			}

			// The OPTIONS branch then checks this SETUP reply for 200 OK and sends the next
			// track's SETUP, so no new read is needed.
			if (trackIndex < trackCount) {	//we have another track, send its SETUP without reading a new response
				skipRead = true;
				if (sessionId == null && response.indexOf("Session") != -1) {
					// 9 is the length of "Session: "; a suffix such as ";timeout=60" is cut off,
					// so the bare id is sent back.
					sessionId = response.substring(response.indexOf("Session: ") + 9, response.indexOf("\r\n",response.indexOf("Session: ")));
					if (sessionId.indexOf(";") != -1) sessionId = sessionId.substring(0, sessionId.indexOf(";"));
				}  
				res = handleResponse(OPTIONS);
				break;
			}

			if (sessionId == null && response.indexOf("Session") != -1) {
				sessionId = response.substring(response.indexOf("Session: ") + 9, response.indexOf("\r\n",response.indexOf("Session: ")));
				if (sessionId.indexOf(";") != -1) sessionId = sessionId.substring(0, sessionId.indexOf(";"));
			}  

			//send a PLAY request
			request.setLength(0);
			// Recording mode sends RECORD, otherwise PLAY, both starting from time 0.
			request.append(new StringBuffer(recording ? "RECORD " : "PLAY ").append(url).append(" RTSP/1.0\r\n").toString());
			request.append(new StringBuffer("CSeq: ").append(cseq++).append("\r\n").toString());	
			request.append(new StringBuffer("Session: ").append(sessionId).append("\r\n").toString());
			request.append("Range: npt=0.000-\r\n");
			request.append(new StringBuffer("UserAgent: dsj_RTPSink (dsj ").append(DSEnvironment.getJarVersion()).append(")\r\n").toString());
			if (authorized) request.append(new StringBuffer(authHeader(recording ? "RECORD" : "PLAY")).append("\r\n").toString());

			DSJUtils.logln(2, new StringBuffer(">> - to server\n").append(maskAuth(request.toString())).toString());
			out.write(new StringBuffer().append(request.toString()).append("\r\n").toString().getBytes());    
			
			res = handleResponse(PLAY);
			
			break;

			// check for valid response
		case PLAY:
			// The final reply ends the recursion with 0 on success.
			if (response.indexOf("RTSP/1.0 200 OK") == -1) {
				DSJUtils.logln(new StringBuffer("PLAY / RECORD failed: ").append(response).toString());
				return -4;
			}
			return 0;			
		default: break;
		}

		// Carries the result of the deeper calls back up the chain.
		return res;
	}

}
