/*
 * Shared groundwork for network-backed sources: process-wide settings (socket factory, HTTP
 * connector, multicast interface, password-dialog look, time constraints) held in static fields,
 * plus helpers that parse HTTP header text and source URLs for credentials and "dsj:" options. URL
 * options are turned into an int of flag bits by applyDsjOptions. Sockets are opened with the
 * instance timeout, which applyDefaultTimeout sets to 30000 unless setConnectionTimeout was called
 * first. Even local UDP ports, each with its odd neighbour free, are handed out by allocatePort
 * and tracked until releasePort.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class NetworkSource extends Source {

	WakeableThread sourceHandler;

	static SocketFactory socketFactory;
	private static HTTPConnector httpConnector;
	Socket socket;
	InetAddress address;
	static NetworkInterface theInterface;
	MulticastSocket mcsocket;
	DatagramSocket ds;
	DatagramPacket packet;

	InputStream in;
	BufferedInputStream bufIn;
	OutputStream out;
	FileOutputStream fileOut;

	String streamUrl, host;
	/**
	 * getServerInfo returns "unknown" until a subclass assigns serverName.
	 */
	String serverName = "unknown", username, password;
	int timeout, errorCode, waitTime;
	boolean ownsGraph, nativeCallbacks, readUserData, dumpEnabled;
	TimerTask seekTask;
	CompressedJavaSource videoFilter, audioFilter;

	static String dialogTitle = "Authorization required!";
	static String dialogPrompt = "Please enter username & password:";
	static String lookAndFeelClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	static ImageIcon dialogIcon = null;
	
	/**
	 * Option bits that applyDsjOptions sets when the URL names them with the value "true".
	 */
	public static final int LIVE_SRC = 128;
	public static final int KF_NOTIFY = 512;
	public static final int READ_USER_DATA = 8192;
	public static final int NO_USER_PROMPT = 16384;
	public static final int UDP_UNCONNECTED = 32768;

	public static final int FASTSTART = 1<<18;
	/**
	 * Each MP4V_* constant has the same bit value as its H264_* partner, so one bit carries both
	 * meanings.
	 */
	public static final int H264_FASTSTART = FASTSTART;
	public static final int H264_OMMIT_SPS = 1<<19;
	public static final int MP4V_OMMIT_VOL = H264_OMMIT_SPS;
	public static final int H264_FORCE_INLINE_SPS = 1<<20;
	public static final int MP4V_MP2_VIDEOINFO = H264_FORCE_INLINE_SPS;
	public static final int H264_PASS_INLINE_SPS = 1<<21;
	public static final int MP4V_SKIP_UD = H264_PASS_INLINE_SPS;
	
	/**
	 * Error codes form a separate value space from the option flags; several values coincide
	 * (STARVING and LIVE_SRC are both 128), so the two kinds must not be mixed in one int.
	 */
	public static final int CONNECTION_TIMEOUT = 2;
	public static final int RECEIVE_TIMEOUT = 4;
	public static final int BUFFER_OVERFLOW = 8;	
	public static final int RTCP_RECEIVE_ERROR = 16;
	public static final int SEEK_FAILURE = 32;
	public static final int MAX_DURATION = 64;
	public static final int STARVING = 128;
	public static final int SOCKET_ERROR = 256;
	public static final int HTTP_ERROR = 512;
	
	/**
	 * Selectors for setTimeConstraint and getTimeConstraint, not values themselves.
	 */
	public static final int MAX_FRAME_TIME = 1;
	public static final int MAX_BUFFER_TIME = 2;
	public static final int IDLE_TIMEOUT = 33;
	
	private static int maxFrameTime = 5000;
	static int maxBufferTime = 3000, minBufferTime;
	static boolean minBufferTimeSet;
	static int idleTimeout = 1500;
	protected int myBufferTime;

	boolean closed;
	boolean retryEnabled = true;
	boolean started;
	
	/**
	 * Static, so one call to setConnectionTimeout affects every instance; nothing shown clears it
	 * again.
	 */
	private static boolean connectionTimeoutSet;
	static boolean useProxy;

	public NetworkSource() throws Exception {
		super();
	}

	public String getServerInfo() {
		return serverName;
	}
	
	public static void setConnectionTimeout(int millis) {
		// This sets TIMEOUT, while the connect methods below use timeout.
		TIMEOUT = millis;
		// Once set, applyDefaultTimeout no longer writes 30000 into the instance timeout.
		connectionTimeoutSet = true;
	}
	
	/**
	 * Leaves timeout unchanged when a connection timeout was configured; otherwise openSocket gets
	 * a 30000 connect bound.
	 */
	final void applyDefaultTimeout() {
		if(!connectionTimeoutSet) 
			timeout = 30000;
	}
	
	/**
	 * <p>Sets the User-Agent header string for HTTP requests /
	 * the application name for RTSP requests.</p>
	 * 
	 * @param agentName
	 */
	public static void setUserAgent(String agentName) {
		NetworkSource.agentName = agentName;
	}
	
	
	/**
	 * <p>Allows to set a title, prompt, look&feel, and icon for (username/password) dialogs.</p>
	 *
	 * @param dialogTitle title string for the dialog's frame
	 * @param dialogPrompt prompt string preceeding user/pass fields
	 * @param lookAndFeelClass look and feel for the dialog
	 * @param dialogIcon optional icon to be shown
	 */
	public static void configurePasswordDialog(String dialogTitle, String dialogPrompt, String lookAndFeelClass, ImageIcon dialogIcon) {
		// Null arguments keep the current setting, so a caller can change just one of the four.
		if(dialogTitle != null) NetworkSource.dialogTitle = dialogTitle;
		if(dialogPrompt != null) NetworkSource.dialogPrompt = dialogPrompt;
		if(lookAndFeelClass != null) NetworkSource.lookAndFeelClass = lookAndFeelClass;
		if(dialogIcon != null) NetworkSource.dialogIcon = dialogIcon;
	}
	
	/**
	 * <p>Retrieves a four-element Object array with strings / an ImageIcon that
	 * represent the current local settings for password dialogs.</p>
	 *  
	 * @return array containing current configuration for password dialogs in the order look and feel, prompt, title, icon
	 */
	public static Object[] getPasswordDialogOptions() {
		// The order differs from the parameter order of configurePasswordDialog: look and feel
		// first, then prompt, title, icon.
		return new Object[] {lookAndFeelClass, dialogPrompt, dialogTitle, dialogIcon};
	}
	
	/**
	 * Defines which network interface to join the multicast group on.
	 * 
	 * @param theInterface the network interface to join the multicast group on.
	 */
	public static void setNetworkInterface(NetworkInterface theInterface) {
		NetworkSource.theInterface = theInterface;
	}
	

	/**
	 * <p>Find the default interface address bound to the address returned
	 * by InetAddress.getLocalHost().</p>
	 */
	public static InetAddress getDefaultInterfaceAddress() throws Exception {
		// Walks every interface and each of its addresses, comparing the textual host address with
		// that of InetAddress.getLocalHost(); the first match wins and null means none matched.
		Enumeration intfcs = NetworkInterface.getNetworkInterfaces();
		while(intfcs.hasMoreElements()) {
			NetworkInterface e = (NetworkInterface)intfcs.nextElement();
			Enumeration subs = e.getInetAddresses();
			InetAddress intfAddr;
			while(subs.hasMoreElements() && (intfAddr = (InetAddress)subs.nextElement()) != null) {
				if(intfAddr.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) return intfAddr;
			}
		}
		return null;
	}
	

	/**
	 * Searches a lowercased copy so the header name matches in any case, then reads the original
	 * from 15 characters on (the length of "content-length:") up to the next CRLF, e.g.
	 * "Content-Length: 1024\r\n" gives 1024. A missing CRLF or non-numeric value gives -1.
	 */
	static int parseContentLength(String s) {
			try {
				int c = s.toLowerCase().indexOf("content-length:");
				int end = s.indexOf("\r\n", c+15);
				return new Integer(s.substring(c+15, end).trim());
			} catch(Exception e) {
				return -1;
			}
		}
	
	static String parseLocation(String s) throws Exception {
		// 9 is the length of "location:", so c points just past the header name.
		int c = s.toLowerCase().indexOf("location:") + 9;
		int end = DSJUtils.getNextLineBreak(s, c);
		if(c >= 0 && end >= 0) {
			String redirectUrl = s.substring(c, end).trim();
			DSJUtils.logln(2, "Redirect, streamlocation "+redirectUrl);
			return redirectUrl;
		}
		// Reached when either index is negative.
		throw new DSJException("can't read redirect url", DSJException.E_UNKNOWN);
	}

	/**
	 * Temporarily switches the Swing look and feel, shows a modal OK/Cancel dialog, then restores
	 * the previous look and feel if one was read.
	 */
	final String[] requestCredentials() {
		LookAndFeel laf = null;
		try {
			laf = UIManager.getLookAndFeel();
			UIManager.setLookAndFeel(lookAndFeelClass);
		} catch (Exception e) {}
		// Starts with a single space; the trim on return removes it when the user types nothing.
		final JTextField user = new JTextField(" ");
		JLabel prompt = new JLabel(dialogPrompt);
		
		// request focus for the user field once the dialog is shown
		user.addComponentListener(new ComponentAdapter() {
			public final void componentShown(ComponentEvent e) {user.requestFocusInWindow();}
		});
		
		JPasswordField pass = new JPasswordField();
		int opt = JOptionPane.showConfirmDialog(null,	new Object[] {prompt,user,pass},  dialogTitle, JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE, dialogIcon);
		if(laf != null) try { UIManager.setLookAndFeel(laf); } catch (Exception e) {}
		// Any result other than OK, including closing the window, throws E_CANCELLED instead of
		// returning.
		if(opt == JOptionPane.OK_OPTION) return new String[] {user.getText().trim(), (new String(pass.getPassword())).trim()};
		else throw new DSJException("User cancelled", DSJException.E_CANCELLED);
	}

	final String[] parseCredentials(String s) {
		String[] credentials = null;
		try {
			if(s.indexOf("?username=") != -1) {
				credentials = new String[4];
				credentials[0] = s.substring(s.indexOf("?username=")+10, s.indexOf("&password"));
				credentials[1] = s.substring(s.indexOf("password=")+9);
				credentials[2] = s.substring(0, s.indexOf("?username="));
				credentials[3] = credentials[0] + ":" + credentials[1];
			}
			// Checked second, so for a URL with both forms the "user:pass@" values replace the
			// query ones. The user is read from after "://" to the next ':' and the password from
			// there to '@'.
			if(s.indexOf("@") != -1) {
				credentials = new String[4];
				credentials[0] = s.substring(s.indexOf("://")+3, s.indexOf(":", s.indexOf("://")+3));
				credentials[1] = s.substring(s.indexOf(":", s.indexOf("://")+3)+1, s.indexOf("@"));
				credentials[2] = getPathElement(s, 0,"http://")+s.substring(s.indexOf("@")+1);
				credentials[3] = credentials[0] + ":" + credentials[1];
			}
		} catch (Exception e) {DSJUtils.logln(1, "error reading credentials: "+e.toString());}
		return credentials;
	}
	
	static String[] parseOptions(String s) {
		// Only a "dsj:" that starts a query parameter enables parsing; e.g.
		// "...?dsj:LIVE_SRC=true&NO_AUDIO=true" yields {"LIVE_SRC=true", "NO_AUDIO=true"}.
		if(s.indexOf("&dsj:") != -1 || s.indexOf("?dsj:") != -1) {
			try { return s.substring(s.indexOf("dsj:")+4).split("&"); 
			} catch (Exception e) {
				DSJUtils.logln("failed to split dsj query string: "+e.toString());
			}
		}
		return null;
	}

	/**
	 * Case-insensitive lookup returning the first matching value as a float; malformed entries are
	 * skipped after printing a stack trace. -1 means not found, so a caller cannot tell it from an
	 * option set to -1.
	 */
	static float getOptionValue(String[] params, String name) {
		float ret = -1;
		String[] tmp;
		for(int i = 0; i < params.length; i++) {
			try {
				tmp = params[i].split("=");
				if(tmp[0].equalsIgnoreCase(name))
					return new Float(tmp[1]).floatValue();
			} catch (Exception e) {e.printStackTrace();}
		}
		return ret;
	}

	/**
	 * ORs in one bit for each recognised name whose value is "true" in any case; other values,
	 * unknown names and entries without '=' leave the flags unchanged. E.g. 0 with
	 * "LIVE_SRC=true&NO_AUDIO=false" gives 128.
	 */
	static int applyDsjOptions(int iFlags, String str) {
		try {
			// Uses log rather than logln so the later ", out:" text ends up on the same log line.
			DSJUtils.log(5, "parsing url flags, in: "+iFlags);
			String[] params = str.split("&");
			String[] tmp;
			for(int i = 0; i < params.length; i++) {
				tmp = params[i].split("=");
				if(tmp[0].equalsIgnoreCase("LIVE_SRC")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= LIVE_SRC; }
					catch (Exception e) {}
				} 
				else if(tmp[0].equalsIgnoreCase("FORCE_SDP_FRAMERATE")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<16; }
					catch (Exception e) {}
				} 
				else if(tmp[0].equalsIgnoreCase("NO_RTCP")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<12; }
					catch (Exception e) {}
				} 
				else if(tmp[0].equalsIgnoreCase("FORCE_TCP")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<4; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("FORCE_MULTICAST")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<10; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("NO_AUDIO")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<11; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("KF_NOTIFY")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= KF_NOTIFY; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("READ_USER_DATA")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= READ_USER_DATA; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("NO_USER_PROMPT")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= NO_USER_PROMPT; } 
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("UDP_UNCONNECTED")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= UDP_UNCONNECTED; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("FORCE_SDP_IP")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<17; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("H264_FASTSTART")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<18; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("H264_OMMIT_SPS")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<19; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("H264_FORCE_INLINE_SPS")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<20; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("H264_PASS_INLINE_SPS")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<21; }
					catch (Exception e) {}
				}
				else if(tmp[0].equalsIgnoreCase("IGNORE_PKT_SSRC")) {
					try { if(tmp[1].equalsIgnoreCase("true")) iFlags |= 1<<22; }
					catch (Exception e) {}
				}
			}
		} catch (Exception e) {}
		DSJUtils.logln(5, ", out: "+iFlags);
		return iFlags;
	}
	
	static boolean isLocalHost(String s) throws Exception {
		if(s.indexOf("127.0.0.1") != -1 || s.equalsIgnoreCase("localhost")) return true;
		else if(InetAddress.getLocalHost().getHostAddress().indexOf(s.substring(0, s.lastIndexOf("."))) != -1) return true;
		return false;
	}
	
	public static void setTimeConstraint(int which, int value) {
		switch(which) {
		case MAX_FRAME_TIME: maxFrameTime = value; return;
		case MAX_BUFFER_TIME: maxBufferTime = value; return;
		// break and return end the call the same way here; unknown selectors are ignored.
		case IDLE_TIMEOUT: idleTimeout = value; break;
		default: break;
		}
	}
	/**
	 * Only MAX_FRAME_TIME and MAX_BUFFER_TIME are answered; any other selector, IDLE_TIMEOUT
	 * included, returns -1.
	 */
	public static int getTimeConstraint(int which) {
		switch(which) {
		case MAX_FRAME_TIME: return maxFrameTime;
		case MAX_BUFFER_TIME: return maxBufferTime;
		default: return -1;
		}			
	}
	
	public static void setHTTPConnector(HTTPConnector connector) {
		httpConnector = connector;
	}

	static HttpURLConnection openConnection(URL url) throws Exception {
		// Without a connector the URL's own connection is cast, which throws ClassCastException
		// for non-HTTP URLs; passing null to setHTTPConnector restores this path.
		return httpConnector == null ? (HttpURLConnection)url.openConnection() : httpConnector.createConnection(url);
	}
	
	
	public static void setSocketFactory(SocketFactory f) {
		socketFactory = f;
	}

	final Socket openSocket(String host, int port) throws IOException {
		if(socketFactory == null) {
			// Without a custom factory, the socket is created unconnected so that timeout
			// can bound the connect. A custom factory's createSocket(host, port) connects without
			// this timeout.
			Socket s = SocketFactory.getDefault().createSocket();
			s.connect(new InetSocketAddress(host, port), timeout);
			return s;
		} else return socketFactory.createSocket(host, port);
	}

	final Socket openSocket(InetAddress addr, int port) throws IOException {
		// Same timeout handling as the host-name overload above.
		if(socketFactory == null) {
			Socket s = SocketFactory.getDefault().createSocket();
			s.connect(new InetSocketAddress(addr, port), timeout);
			return s;
		} else return socketFactory.createSocket(addr, port);
	}
	
	/**
	 * Binds the given local address and port and connects at once, with no connect timeout on
	 * either path.
	 */
	static Socket connectWithLocalBind(InetAddress addr, int dstPort, InetAddress localAddr, int localPort) throws IOException {
		if(socketFactory == null) {
			return SocketFactory.getDefault().createSocket(addr, dstPort, localAddr, localPort);
		} else return socketFactory.createSocket(addr, dstPort, localAddr, localPort);
	}

	

	/**
	 * Even ports handed out by allocatePort and not yet released; the synchronized static methods
	 * serialise access to it.
	 */
	private static Vector usedPorts = new Vector();

	/** an even local UDP port, free with the one above it for RTCP */
	static synchronized int allocatePort() throws IOException {
		while(true) {
			DatagramSocket s = new DatagramSocket(0);
			// Clearing the low bit makes the port even, e.g. an OS-chosen 50003 becomes 50002 and
			// its RTCP partner is 50003.
			int port = s.getLocalPort() & ~1;
			s.close();
			// Zero or an already handed-out port means trying again with a fresh OS-chosen port;
			// the loop has no retry limit.
			if(port == 0 || usedPorts.contains(new Integer(port))) continue;
			try {
				// Binding and closing each port checks that both are free right now; a failure on
				// either retries from the start.
				new DatagramSocket(port).close();
				new DatagramSocket(port+1).close();
			} catch(IOException e) { continue; }
			usedPorts.add(new Integer(port));
			return port;
		}
	}

	/**
	 * Removes by Integer equality, so an unknown port is a no-op; without this call the number is
	 * never handed out again.
	 */
	static synchronized void releasePort(int port) {
		usedPorts.remove(new Integer(port));
	}
}
