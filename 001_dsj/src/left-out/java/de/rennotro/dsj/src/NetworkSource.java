package de.rennotro.dsj.src;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;

/**
 * Base class for network sources.
 */
public class NetworkSource extends Source {
	WakeableThread sourceThread;
	
	Socket socket;
	InetAddress address;
	NetworkInterface theInterface;
	MulticastSocket mcsocket;
	DatagramSocket ds;
	DatagramPacket packet;
	InputStream in;
	BufferedInputStream bufIn;
	OutputStream out;
	String serverInfo = "unknown";
	
	/**
	 * Shared by every network source, so a change applies to all instances. PSNetworkSource polls
	 * in 100 ms steps against it, and each of its header waits can use up to this whole amount.
	 */
	public static int TIMEOUT = 10000;
		
	public String getServerInfo() {
		return serverInfo;
	}
	
	/**
	 * Sets the timeout in milliseconds. Defaults to 10000 ms.
	 * @param timeout	time-out in milliseconds
	 */
	public static void setConnectionTimeout(final int timeout) {
		NetworkSource.TIMEOUT = timeout;
	}
	
	/**
	 * Sets the user agent to be used in HTTP requests.
	 * 
	 * @param name			name of user agent
	 */
	public static void setUserAgent(final String name) {
		// PSNetworkSource appends its own suffix to this name, and sends only its own name when
		// this one is empty.
		NetworkSource.agentName = name;
	}

}
