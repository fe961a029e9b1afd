/*
 * Replays the packets of a pcap capture file as a live network stream. PcapReader walks the
 * capture record by record, keeps IPv4 packets whose addresses match the configured endpoints,
 * strips the Ethernet, IP and UDP or TCP headers, and hands the payload to RtpSenderThread
 * together with a delay taken from the capture timestamps. RtpSenderThread sleeps for that delay
 * and resends the payload over UDP (unicast or multicast), to a single accepted TCP client in HTTP
 * mode, or to an RTSP client. In RTSP mode the capture is first scanned to record requests and
 * responses by CSeq; RtspThread then answers a client with those recordings and starts the sender
 * on PLAY. All inner classes share the outer fields, so the setParameter methods must be called
 * before initialize.
 */
package de.rennotro.dsj;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/* Plays back raw RTP data contained within a .pcap file.
 * Can handle RTP/UDP as well as RTP/TCP/HTTP.
*/

final class PcapReplayService
	extends DSJService
{

	private DatagramSocket udpSocket; 		// playback socket
	private DatagramPacket packet; 			// template packet
	/**
	 * Filled on PLAY with one packet per nonzero client port, in order; findPacketForPayload pairs
	 * index i here with payloadTypes[i].
	 */
	private DatagramPacket[] packets = new DatagramPacket[4]; 		// only used for RTSP via UDP
	private ServerSocket serverSocket; 		// TCP receive socket
	private Socket clientSocket; 			// TCP client socket, for RTSP and http
	private InputStream clientInput;		// TCP, http or rtsp
	private OutputStream clientOutput;		// TCP, http or rtsp
	/**
	 * Payload buffer that RtpSenderThread passes to readNextPacket and sends from; its 1560 bytes
	 * bound the largest payload readNextPacket will copy, and larger ones are skipped.
	 */
	private byte[] buffer = new byte[1560]; 		// max. packet size
	/**
	 * Indexed by RTSP CSeq number, so only CSeq values 1 to 7 are recorded; allocated when RTSP is
	 * enabled.
	 */
	private byte[][] requests; 					// rtsp commands
	private byte[][] responses; 				// rtsp responses
	/**
	 * Slot 0 filters on source address, slot 1 filters on destination address and is the fallback
	 * stream target, slot 2 overrides the stream target, and slot 3 is the RTP peer in RTSP mode;
	 * each holds "a.b.c.d" with an optional ":port".
	 */
	private String[] endpoints = new String[5];
	private int[] clientPorts = new int[4]; 		// only used for RTSP via UDP
	private int[] serverPorts = new int[4]; 		// only used for RTSP via UDP
	/**
	 * RTP payload numbers from the SDP a=rtpmap lines, in media order; 0 marks a free slot.
	 */
	private int[] payloadTypes = new int[4];
	private PcapReader pcapReader;
	private Thread rtpSenderThread;			// rtsp replay thread, started once
	private boolean running;
	private boolean rtspEnabled;
	private boolean replaying;
	private boolean rtspPlaying;
	private boolean interleaved; 			// if packets get transfered interleaved via TCP
	private boolean httpMode;
	private boolean httpRequestPending;
	private String pcapPath;
	private String streamHost;
	private int maxLoops = -1; 				// maximum number of loops, -1 means forever
	/**
	 * loopLimit is the first packet number that can match; startFrame, when above 0, is the packet
	 * number after which playback rewinds; packetNumber counts records from 1 and is reset by
	 * readFileHeader; requestIndex is the CSeq slot of the RTSP exchange being recorded or served.
	 */
	private int loopIteration, loopLimit = 0, startFrame = -1, packetNumber = 1,
		requestIndex, requestOffset, skipBytes = -1, validPacketCount, streamPort;
	/**
	 * Millisecond values built by readNextPacket; previousTimestamp changes only on valid packets,
	 * so a delay spans any skipped records in between.
	 */
	private long previousTimestamp = -1, firstTimestamp = -1, lastSendTime = -1;
	private int logLevel;
	
	public PcapReplayService()
	{
		checksum = 191676228557018L;
	}
	
	/**
	 * Selector 0 sets the capture path and selectors 1 to 4 set endpoints 0 to 3; other selectors
	 * are ignored.
	 */
	public final void setParameter_String(int selector, String value)
	{
		switch (selector)
		{
			case 0:
			pcapPath = value;
			return;
			case 1:
			endpoints[0] = value;
			return;
			case 2:
			endpoints[1] = value;
			return;
			case 3:
			endpoints[2] = value;
			return;
			case 4:
			endpoints[3] = value;
			return;
		}
	}
	
	/**
	 * Selectors 0, 1, 3 and 256 set loopLimit, startFrame, maxLoops and logLevel; any other
	 * selector is ignored.
	 */
	public final void setParameter_int(int selector, int value)
	{
		switch (selector)
		{
			case 3:
			maxLoops = value;
			return;
			case 1:
			startFrame = value;
			return;
			case 0:
			loopLimit = value;
			return;
			case 256:
			logLevel = value;
			return;
		}
	}
	
	/**
	 * Selector 0 enables RTSP and allocates eight request and response slots; it must come before
	 * initialize, because the PcapReader constructor reads rtspEnabled and readNextPacket writes
	 * into those arrays. Selector 1 selects HTTP serving.
	 */
	public final void setParameter_bool(int selector, boolean value)
	{
		switch (selector)
		{
			case 0:
			rtspEnabled = value;
			if (rtspEnabled)
			{
				requests = new byte[8][];
				responses = new byte[8][];
			}
			return;
			case 1:
			httpMode = value;
			return;
		}
	}
	
	/**
	 * Returns false when already stopped, so the close and the event happen once per run; each
	 * close has its own catch, so a null or failing resource does not stop the others.
	 */
	public final boolean shutdown()
	{
		if (!running) return false;
		running = false;
		try { udpSocket.close(); } catch (Exception e) { }
		try { serverSocket.close(); } catch (Exception e) { }
		try { pcapReader.close(); } catch (Exception e) { }
		try { clientSocket.close(); } catch (Exception e) { }
		DSJUtils.logln(1, "PCAPReplayService closed");
		firePropertyChange(DSFiltergraph.SERVICE_EVENT, 1, "PCAPReplayService closed");
		return true;
	}
	
	public final void initialize()
		throws Exception
	{
		// Paths shorter than seven characters are refused; for example "a.pcap" has six.
		if (pcapPath == null || pcapPath.length() < 7) throw new IOException("Invalid .pcap file: " + pcapPath); 
		DSJUtils.logln(-1, "PCAPReplayService initializing - " + pcapPath);
		
		pcapReader = new PcapReader(pcapPath, endpoints);
		running = true;
			
		// Host precedence is endpoint slot 2, then slot 1, then loopback; only the part before ":"
		// is used.
		streamHost = (endpoints[2] == null ? (endpoints[1] == null ? "127.0.0.1" : endpoints[1].split( ":" )[0]) : endpoints[2].split( ":" )[0]);
		
		if (!httpMode)
		{
			// Multicast hosts get a MulticastSocket for sending.
			if (DSJUtils.isMulticast(streamHost))
				udpSocket = new MulticastSocket();
			else
				udpSocket = new DatagramSocket();
			udpSocket.setSendBufferSize(16384);
			
			// RTSP mode scans the capture synchronously here to record the RTSP exchange; the RTSP
			// server and sender thread are started from readNextPacket, so no stream port is set
			// up on this path.
			if (rtspEnabled) { pcapReader.replayPackets(pcapReader); return; }
			streamPort = Integer.valueOf((endpoints[2] == null || endpoints[2].indexOf(":") < 0 ? (endpoints[1] == null || endpoints[1].indexOf(":") < 0 ? "1234" : endpoints[1].split( ":" )[1]) : endpoints[2].split( ":" )[1]));
			// The template's length is replaced by setData before each send.
			packet = new DatagramPacket(buffer, 1516, InetAddress.getByName(streamHost), streamPort);
			new Thread(new RtpSenderThread()).start();
			
			DSJUtils.logln(1, "PCAPReplayService running - stream at " + streamHost + ":" + streamPort);
		}
		else
		{
			streamPort = Integer.valueOf((endpoints[2] == null || endpoints[2].indexOf(":") < 0 ? (endpoints[1] == null || endpoints[1].indexOf(":") < 0 ? "1234" : endpoints[1].split( ":" )[1]) : endpoints[2].split( ":" )[1]));
			// Backlog 1 and the single accept below mean one HTTP client is served per initialize.
			serverSocket = new ServerSocket(streamPort, 1, InetAddress.getByName(streamHost));
			interleaved = true;
			DSJUtils.logln(1, "PCAPReplayService, http server running - stream at " + streamHost + ":" + streamPort);
			Runnable acceptor = new Runnable()
				{
					public void run()
					{
						try
						{
							clientSocket = serverSocket.accept();
							clientInput = clientSocket.getInputStream();
							clientOutput = clientSocket.getOutputStream();
							// The sender holds back stream data until readNextPacket has found and
							// forwarded the captured HTTP reply.
							httpRequestPending = true;
							new Thread(new RtpSenderThread()).start();
							DSJUtils.logln(1, "PCAPReplayService, http server running - stream at " + streamHost + ":" + streamPort);
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				};
			new Thread(acceptor).start();
		}
	}
	
	final int getDefaultPort()
	{
		return 10000;
	}	

	final String getServiceName()
	{
		return "PCAPReplayService";
	}
	
	/**
	 * Takes the number after "server_port=" up to the next "-" and stores it in the first free
	 * serverPorts slot; "server_port=6970-6971" stores 6970. The result is -1 on every path, so
	 * only the stored port matters.
	 */
	private int parseServerPort(String request)
	{
		try
		{
			int idx;
			if ((idx = request.toLowerCase().indexOf("server_port=")) < 0)
				return -1;
			idx += 12;
			int serverPort = Integer.valueOf(request.substring( idx, request.indexOf("-", idx)));
			for (int i=0; i<serverPorts.length; i++)
			{
				if (serverPorts[i] == 0)
				{
					serverPorts[i] = serverPort;
					break;
				}
			}
		}
		catch (Exception e) {  }
		return -1;
	}
	
	static int parseContentLength(String rtspResponse)
	{
		try
		{
			
			// "Content-Length: 512\r\n" gives 512: the index skips the 15-character header name
			// and the value ends at the next CRLF; any parse failure returns -1.
			int idx = rtspResponse.toLowerCase().indexOf("content-length:") + 15;
			int idx2 = rtspResponse.indexOf("\r\n",  idx);
			return new Integer(rtspResponse.substring( idx, idx2).trim());
		}
		catch (Exception e) { return -1; }
	}
	
	static int parseCseq(String rtspRequest)
	{
		try
		{
			// The search ignores case but needs a space after the colon; "CSeq: 3\r\n" gives 3,
			// and a failure gives -1.
			int idx = rtspRequest.toLowerCase().indexOf("cseq: ") + 6;
			int idx2 = rtspRequest.indexOf("\r\n",  idx);
			return new Integer(rtspRequest.substring( idx, idx2).trim());
		}
		catch (Exception e) { return -1; }
	}
	
	/**
	 * Splits the SDP at "m=" so each piece after the first is one media section, and stores the
	 * number after "a=rtpmap:" up to the next space in the first free payloadTypes slot;
	 * "a=rtpmap:96 H264/90000" gives 96. The first section without an rtpmap ends the scan.
	 */
	static void parseSdp(PcapReplayService ep, String sdp)
	{
		try
		{
			int idx;
			String[] tmp = sdp.split("m=");
			for (int i=1; i<tmp.length; i++)
			{
				if ((idx = tmp[i].toLowerCase().indexOf("a=rtpmap:")) < 0) break;
				idx += 9;
				int rtpmap = Integer.valueOf(tmp[i].substring( idx, tmp[i].indexOf(" ", idx)));
				for (int j=0; j<ep.payloadTypes.length; j++)
				{
					if (ep.payloadTypes[j] == 0)
					{
						ep.payloadTypes[j] = rtpmap;
						break;
					}
				}
			}
		}
		catch (Exception e) {  }
	}
	
	/**
	 * Serves RTSP on the socket opened in readNextPacket by replaying recorded responses: each
	 * client request is matched by method against the recorded requests from requestIndex on, so
	 * responses go out in captured order.
	 */
	final class RtspThread
		extends Thread
	{
		private byte[] readBuffer = new byte[2048];
		
		public void run()
		{
			running = true;
			while (running)
			{
				try
				{
					if (clientSocket == null)
					{
						// One client at a time; requestIndex returns to 0 so a new client starts
						// again from the first recorded request.
						clientSocket = serverSocket.accept();
						clientInput = clientSocket.getInputStream();
						clientOutput = clientSocket.getOutputStream();
						requestIndex = 0;
					}
					
					int read;
					// End of stream drops the client and, after a 50 ms pause, the next pass
					// accepts a new one.
					if ((read = clientInput.read(readBuffer)) < 0)
					{	
						clientSocket = null;
						Thread.currentThread().sleep(50);
						continue;
					}
					DSJUtils.dump(7, ">> from client ", readBuffer, 0, read);
					// intercept rtsp setup to get udp ports
					String tmp1 = new String(readBuffer, 0, read);
					int requestNumber = parseCseq(tmp1);
					if (tmp1.indexOf("SETUP") != -1)
					{
						parseTransportPorts(tmp1);
					}
					if (tmp1.toLowerCase().indexOf("rtsp") < 0) continue;
					tmp1 = tmp1.substring( 0, tmp1.toLowerCase().indexOf("rtsp")).trim();
					boolean found = false;
					for (int i=requestIndex; i<requests.length; i++)
					{
						if (requests[i] == null || !(new String(requests[i], 0, tmp1.length())).equalsIgnoreCase(tmp1)) {
							continue;
						}
						if (responses[i] == null) continue;
						
						// response-nr and response might not be in order, so we change the nr to match the request we got
						int currRespNumber = parseCseq(new String(responses[i]));
						// Example: the recorded response carries CSeq 5 but the client sent CSeq
						// 2, so the stored response is rewritten to say 2 before sending, and it
						// stays rewritten.
						if (currRespNumber != requestNumber)
						{
							String resp = new String(responses[i], "ISO-8859-1");
							int idx, idx2;
							if ((idx = resp.toLowerCase().indexOf("cseq: ")) >= 0
								&& (idx2 = resp.indexOf("\r\n", idx + 6)) >= 0)
								responses[i] = (resp.substring(0, idx + 6) + requestNumber + resp.substring(idx2)).getBytes("ISO-8859-1");
						}
						clientOutput.write(responses[i]);
						
						DSJUtils.dump(7, "<< to client ", responses[i], 0, responses[i].length);
						// The next search starts after this slot, so a repeated method is answered
						// by its next recorded response.
						requestIndex = i+1;
						found = true;
						break;
					}
					
					if (!found)
					{
						DSJUtils.logln(7, "not found ");
						// A request with no recording gets a bare status line.
						clientOutput.write("RTSP/1.0 200 OK\r\n".getBytes()); 
					}
					if (tmp1.equalsIgnoreCase("PLAY"))
					{
						DSJUtils.logln(1, "PCAPReplayService - rtsp negotion done, starting rtp replay");

						for (int i=0; i<clientPorts.length; i++)
							if (clientPorts[i] > 0)
								DSJUtils.logln(1, "serverport: " + serverPorts[i] + " -> clientport: " + clientPorts[i]);
						// Client packets are filled in client port order and packed over empty
						// slots.
						int count = 0;
						for (int i=0; i<clientPorts.length; i++)
							if (clientPorts[i] > 0)
								packets[count++] = new DatagramPacket(new byte[64], 64,
									InetAddress.getByName(streamHost), clientPorts[i]);
						// The sender is started once; the reader is rewound to the first record
						// because the RTSP scan left it partway through the file.
						if (rtpSenderThread == null || !rtpSenderThread.isAlive())
						{
							try { pcapReader.seek(0); pcapReader.readFileHeader(); } catch (IOException e)
							{ e.printStackTrace(); return; }

							rtpSenderThread = new Thread(new RtpSenderThread());
							rtpSenderThread.start();
						}
					}
				}
				catch (SocketException e)
				{
					// These socket messages end the thread; other socket errors are printed and
					// the loop goes on.
					if (e.getMessage().toLowerCase().indexOf("socket closed") != -1
						|| e.getMessage().toLowerCase().indexOf("connection reset") != -1
						|| e.getMessage().toLowerCase().indexOf("connection abort") != -1)
						break;
					e.printStackTrace();
				}
				catch (Exception e) { e.printStackTrace(); }
			} 
		}
		
		/**
		 * Records one client port for a SETUP request and returns it, or returns -1 when none is
		 * found or all four slots are used.
		 */
		private int parseTransportPorts(String rtspRequest)
		{
			try
			{
				// first, we check if we are already operating in multicast mode
				for (int i=0; i<requests.length; i++)
				{
					// The first recorded request with the same first five characters, such as
					// "SETUP", is the only one examined.
					if (requests[i] == null || !(new String(requests[i], 0, 5)).equalsIgnoreCase(rtspRequest.substring( 0, 5))) {
						continue;
					}
					if (responses[i] == null) continue;
					
					String currResponse = new String(responses[i]);
					if (currResponse.indexOf("multicast") != -1)
					{
						// if we are, we search the response for the ports
						int idx = currResponse.indexOf("port=") + 5;
						int idx2 = currResponse.indexOf("-", idx);
						if (idx2 < 0) idx2 = currResponse.indexOf(";", idx);
						int clientPort = Integer.valueOf(currResponse.substring( idx, idx2));
						for (int j=0; j<clientPorts.length; j++)
						{
							if (clientPorts[j] == 0)
							{
								clientPorts[j] = clientPort;
								return clientPort;
							}
						}
					}
					break;
				}
				
				int idx;
				// Otherwise the port is the one after "client_port=" in the live request.
				if ((idx = rtspRequest.toLowerCase().indexOf("client_port=")) < 0)
					return -1;
				idx += 12;
				int clientPort = Integer.valueOf(rtspRequest.substring( idx, rtspRequest.indexOf("-", idx)));
				for (int i=0; i<clientPorts.length; i++)
				{
					if (clientPorts[i] == 0)
					{
						clientPorts[i] = clientPort;
						return clientPort;
					}
				}
			}
			catch (Exception e) {  }
			return -1;
		}
	}
	
	/**
	 * Reads pcap records through one file cursor shared by the sender thread, the RTSP scan and
	 * the rewinds; a rewind is seek(0) followed by readFileHeader.
	 */
	final class PcapReader
		extends RandomAccessFile
	{
		private final PcapReplayService owner = PcapReplayService.this;
		private byte[] buffer = new byte[1560]; // max. packet length
		/**
		 * Result of readNextPacket: slot 0 is bytes read or -1, slot 1 the expected payload
		 * length, slot 2 the delay in ms, slot 3 a 16-bit field at offset 34, and slot 4 the IP
		 * protocol number.
		 */
		private int[] packetInfo = new int[8];
		private int[] sourceEndpoint, destEndpoint, rtpEndpoint;
		private int byteOrder, packetLength;
		private boolean matched;
		
		PcapReader(String pcapPath, String[] endpoints)
			throws IOException
		{
			super(new File(pcapPath), "r");
			
			// Sets byteOrder and packetNumber before any record is read.
			readFileHeader(); // check if it's a valid file
			
			sourceEndpoint = parseAddress(endpoints[0]);
			destEndpoint = parseAddress(endpoints[1]);
			// A missing slot 3 leaves rtpEndpoint null; only a malformed one falls back to the
			// source endpoint.
			if (rtspEnabled)
				try { rtpEndpoint = parseAddress(endpoints[3]); } catch (Exception e) { rtpEndpoint = sourceEndpoint; }
		}
		
		/**
		 * Reads one record. Returns packetInfo for a matched packet with payload, null for any
		 * other packet, and packetInfo with slot 0 at -1 when a read comes up empty.
		 */
		public final int[] readNextPacket(byte[] payload)
			throws Exception
		{
			if (read(buffer, 0, 16) <= 0)
			{
				packetInfo[0] = -1;
				return packetInfo;
			}
			
			if (PcapReplayService.this.logLevel > 1)
			{
				try
				{
					DSJUtils.dump("Packet Nr. " + packetNumber, buffer, 0, 16);
					if (byteOrder == 1)
					{
						DSJUtils.logln("timestamp sec: " + DSJUtils.readInt(buffer, 0));
						DSJUtils.logln("timestamp microsec: " + DSJUtils.readInt(buffer, 4));
						DSJUtils.logln("incl. length: " + DSJUtils.readInt(buffer, 8));
						DSJUtils.logln("org. length: " + DSJUtils.readInt(buffer, 12));
					}
					else
					{
						DSJUtils.logln("timestamp sec: " + DSJUtils.readInt_LE(buffer, 0));
						DSJUtils.logln("timestamp microsec: " + DSJUtils.readInt_LE(buffer, 4));
						DSJUtils.logln("incl. length: " + DSJUtils.readInt_LE(buffer, 8));
						DSJUtils.logln("org. length: " + DSJUtils.readInt_LE(buffer, 12));
					}
				}
				catch (Exception e) { }
			}
			
			long timestamp = 0;
			// Timestamps keep the seconds modulo 1000 plus the milliseconds: 1234 s and 567890 us
			// give 234567. Across a wrap the delay turns negative and the sender does not sleep.
			timestamp += (byteOrder == 1 ? (DSJUtils.readInt(buffer, 0) % 1000) * 1000 : (DSJUtils.readInt_LE(buffer, 0) % 1000) * 1000);
			timestamp += (byteOrder == 1 ? DSJUtils.readInt(buffer, 4) / 1000 : DSJUtils.readInt_LE(buffer, 4) / 1000);
			if (firstTimestamp == -1)
				firstTimestamp = timestamp;
			packetInfo[2] = (int) (previousTimestamp < 0 ? 0 : timestamp - previousTimestamp);
			// The included length from the record header; the header offsets below assume a
			// 14-byte Ethernet header.
			packetLength = (byteOrder == 1 ? DSJUtils.readInt(buffer, 8) : DSJUtils.readInt_LE(buffer, 8));
			
			if (read(buffer, 0, 24) <= 0)
			{
				packetInfo[0] = -1;
				return packetInfo;
			}
			// The 24 bytes read are the Ethernet header plus the first 10 IP bytes, so byte 14
			// holds the IP version, bytes 16-17 the IPv4 total length and byte 23 the IPv4
			// protocol.
			int v = (buffer[14] & 0xff) >> 4;
			int origWidth = DSJUtils.readShort(buffer, 16);
			int protocol = (v == 4 ? (buffer[23] & 0xff) : (buffer[2] & 0xff));
			// Headers to skip: 14 Ethernet, 20 IPv4 and 8 UDP give 42; TCP adds 12 for a 20-byte
			// header, and a version above 4 adds 20 for the longer IPv6 header.
			int endPos = (protocol == 6 ? 42+12 : 42); // 42 for UDP
			if (v > 4)
				endPos += 20;
			packetInfo[1] = packetLength - endPos;
			// Captured bytes beyond the IP total length plus 14 are trailing padding: with 60
			// bytes captured and a total length of 40, 6 bytes are cut from the payload and
			// skipped after it.
			if (protocol == 6 && packetLength > origWidth + 14)
			{
				packetInfo[1] -= packetLength - (origWidth + 14);
				if (PcapReplayService.this.logLevel > 0) DSJUtils.logln("WARNING, packet larger than announced: " + packetLength + " <> " + (origWidth + 14) + ",  will read " + packetInfo[1]);
				skipBytes = packetLength - (origWidth + 14);
			}
			packetInfo[0] = 0;
			packetInfo[4] = protocol;
			
			if (read(buffer, 24, endPos-24) <= 0)
			{
				packetInfo[0] = -1;
				return packetInfo;
			}
			
			if (protocol == 6)
			{
				// Byte endPos-8 holds the TCP data offset in its high nibble; a value of 8 means
				// 32 header bytes, so 12 option bytes are read and taken off the payload length.
				int tcpOptions = ((buffer[endPos - 8] & 0xff) >> 4) * 4 - 20;
				if (tcpOptions > 0)
				{
					if (read(buffer, endPos, tcpOptions) <= 0)
					{
						packetInfo[0] = -1;
						return packetInfo;
					}
					endPos += tcpOptions;
					packetInfo[1] -= tcpOptions;
				}
			}
			boolean isHttp = false;
			boolean isRtsp = false;
			// Addresses are read at offsets 26 (source) and 30 (destination) as 32-bit values; a
			// null endpoint accepts any address, and ports are not compared.
			matched = (v == 4
				&& (sourceEndpoint == null || DSJUtils.readInt(buffer, 26) == sourceEndpoint[0])
				&& (destEndpoint == null || DSJUtils.readInt(buffer, 30) == destEndpoint[0]));
			if (matched)
				matched = packetNumber >= loopLimit;
			// isRtsp takes packets going from the destination endpoint to the source endpoint, or
			// from rtpEndpoint to the source; isHttp takes the opposite direction. Payloads below
			// 16 bytes count as neither.
			if (!matched && rtspEnabled)
			{
				if (v == 4)
					isRtsp = (rtpEndpoint == null && (destEndpoint == null || DSJUtils.readInt(buffer, 26) == destEndpoint[0])
						&& (sourceEndpoint == null || DSJUtils.readInt(buffer, 30) == sourceEndpoint[0])
						|| (rtpEndpoint != null && DSJUtils.readInt(buffer, 26) == rtpEndpoint[0]
							&& DSJUtils.readInt(buffer, 30) == sourceEndpoint[0]));
				
				if (packetInfo[1] < 16) isRtsp = false;
				if (v == 4)
					isHttp = (rtpEndpoint == null && (destEndpoint == null || DSJUtils.readInt(buffer, 30) == destEndpoint[0])
						&& (sourceEndpoint == null || DSJUtils.readInt(buffer, 26) == sourceEndpoint[0])
						|| (rtpEndpoint != null && DSJUtils.readInt(buffer, 26) == sourceEndpoint[0]
							&& DSJUtils.readInt(buffer, 30) == rtpEndpoint[0]));
					
				if (packetInfo[1] < 16) isHttp = false;
			}
			// Reads the payload until slot 0 reaches the expected length; a payload larger than
			// the caller's array is skipped over and reported as -1.
			while (packetInfo[0] != packetInfo[1])
			{
				
				int m = (packetInfo[1] - packetInfo[0]);
				if (m > payload.length)
				{
					seek(getFilePointer() + m);
					packetInfo[0] = -1;
					break;
				}
				
				// Only payloads that are used go into the caller's array; all others land in the
				// internal buffer and are dropped.
				int packetLength = (matched || isRtsp || isHttp ? read(payload, 0, m) : read(buffer, 0, m));
				if (packetLength <= 0)
				{
					packetInfo[0] = -1;
					return packetInfo;
				}
				packetInfo[0] += packetLength;
			}
			
			if (skipBytes > 0)
			{
				seek(getFilePointer() + skipBytes);
				skipBytes = 0;
			}

			// During the RTSP scan, requests are stored by CSeq, and the server packets that
			// follow are assembled into the response for that CSeq.
			if (replaying)
			{
				// check if the video comes by TCP/http or RTSP SETUP udp/(interleaved tcp)
				if (isRtsp)
				{
					// getProtocolVersion returns 0, so every request with payload is recorded.
					if (getProtocolVersion(this.owner) < 6 && packetInfo[0] > 0)
					{
						String tmp1 = new String(payload, 0, packetInfo[0]);
						rtspPlaying = (tmp1.indexOf("PLAY") != -1);
						int idx = parseCseq(tmp1);
						DSJUtils.dump(7, "RtspRequest " + idx + " " + rtspPlaying, payload, 0, packetInfo[0]);
						if (idx > 0 && idx < requests.length)
						{
							requestIndex = idx;
							requests[idx] = tmp1.getBytes();
						}
					}
				}
				else
				if (isHttp)
				{
					// requestIndex above 0 means a request is waiting for its response; after a
					// response with a CSeq it becomes -1, so further server packets are ignored
					// until the next request.
					if (requestIndex > 0 && packetInfo[0] > 6)
					{
						// Once a PLAY request has been recorded, the next qualifying server packet
						// ends the scan and brings up the RTSP server on port 554 of the local
						// host, at most once.
						replaying = !rtspPlaying;
						if (rtspPlaying)
						{
							if (PcapReplayService.this.logLevel > 0)
							{
								DSJUtils.logln(1, "RTSP commands read, starting RTSP server ");
								for (int i=0; i<responses.length; i++)
									try { DSJUtils.dump(7, "Request " + i, requests[i]);
										DSJUtils.dump(7, "Response " + i, responses[i]); } catch (Exception e) {}
							}
							
							if (serverSocket != null) return (null);
							serverSocket = new ServerSocket(554, 1, InetAddress.getLocalHost());
							DSJUtils.logln(5, "RTSPServer up at " + InetAddress.getLocalHost() + ":554");
							new Thread(new RtspThread()).start();
							return (null);
						}
						
						String tmp1 = new String(payload, 0, packetInfo[0]);
						int contentLength = parseContentLength(tmp1);
						int idx = tmp1.indexOf("\r\n\r\n");
						
						// A response split over packets gets an array of its full size, header end
						// plus 4 plus Content-Length: with the blank line at 100 and 300 body
						// bytes that is 404 bytes, of which a first packet of 200 fills the start,
						// and requestOffset marks 200.
						if ((contentLength != -1 && idx != -1)
							&& packetInfo[0] < idx + contentLength + 4
							&& idx + contentLength + 4 - packetInfo[0] <= payload.length)
						{
							responses[requestIndex] = new byte[packetInfo[0] + (contentLength - (packetInfo[0] - (idx + 4)))];
							System.arraycopy(payload, 0, responses[requestIndex], 0, packetInfo[0]);
							requestOffset = packetInfo[0];
						}
						else
						{
							// A complete response in one packet, or one without Content-Length
							// that ends in a blank line, gets an array of its own size; a
							// continuation packet keeps the earlier array and is copied at
							// requestOffset.
							if (((contentLength != -1 && idx != -1)
								|| (contentLength == -1 && idx == packetInfo[0]-4)))
							{
								responses[requestIndex] = new byte[packetInfo[0]];
								requestOffset = 0;
							}
							if (responses[requestIndex] != null)
							{
								System.arraycopy(payload, 0, responses[requestIndex], requestOffset, packetInfo[0]);
								int respNumber = parseCseq(new String(responses[requestIndex]));
								String currResponse = new String(responses[requestIndex]);
								// check for RTSP and SDP data
								if ((new String(requests[requestIndex])).indexOf("DESCRIBE") != -1)
									parseSdp(this.owner, currResponse);
								else
								if ((new String(requests[requestIndex])).indexOf("SETUP") != -1)
								{
									parseServerPort(currResponse);
									interleaved = (currResponse.indexOf("RTP/AVP/TCP") != -1);
								}
								
								DSJUtils.dump(7, "RtspResponse for CSeq " + respNumber, responses[requestIndex], 0, responses[requestIndex].length);
								
								if (respNumber > 0)
									requestIndex = -1;
							}
						}
					}
				}
			}
			else if (httpRequestPending)
			{
				// here we handle the http streaming scenario
				String tmp1 = new String(payload, 0, packetInfo[0]);
				// In HTTP mode the first packet containing "HTTP" is taken as the captured reply
				// and sent to the client, which releases the stream.
				httpRequestPending = (tmp1.indexOf("HTTP") == -1);
				if (!httpRequestPending)
				{
					DSJUtils.dump(7, "HTTP return found ", payload, 0, packetInfo[0]);
					clientOutput.write(payload, 0, packetInfo[0]);
				}
			}
			
			if (PcapReplayService.this.logLevel > 0)
			{
				DSJUtils.dump("Paket nr. " + packetNumber + " at: " + getFilePointer() + " valid: " + matched, payload, 0, Math.min(packetInfo[1], 16));
				DSJUtils.logln("============================");
			}
			packetNumber++;
			
			// Unmatched or empty packets return null with no delay, so they take no playback time.
			if (!matched || packetInfo[1] == 0)
			{
				packetInfo[2] = 0;
				return null;
			}
			
			validPacketCount++;
			previousTimestamp = timestamp;
			// Slot 3 takes the 16-bit field at offset 34, which follows a 20-byte IPv4 header.
			packetInfo[3] = (int) (byteOrder == 1 ? DSJUtils.readShort_LE(buffer, 34) : DSJUtils.readShort(buffer, 34));
			
			return packetInfo;
		}
		
		/**
		 * Rewinds to the 24-byte global header and resets the packet count; the sender calls it
		 * after each seek(0) to restart a pass.
		 */
		final void readFileHeader()
			throws IOException
		{
			try
			{
				seek(0);
				read(buffer, 0, 24);
				packetNumber = 1;
				// A magic number read as 0xD4C3B2A1 means a little-endian file (byteOrder 0);
				// otherwise it must read as 0xA1B2C3D4, a big-endian file (byteOrder 1).
				byteOrder = (DSJUtils.readInt(buffer, 0) == 0xD4C3B2A1 ? 0 : 1);
				if (byteOrder == 1)
				{
					if (DSJUtils.readInt(buffer, 0) != 0xA1B2C3D4)
						throw new IOException("Not a pcap file, invalid magic number at 0");
				}
				// Versions above 2.4 are refused.
				if (DSJUtils.readShort_LE(buffer, 4) > 2 || (DSJUtils.readShort_LE(buffer, 4) == 2 && DSJUtils.readShort_LE(buffer, 6) > 4))
					throw new IOException("Unsupported filetype version");
				if (PcapReplayService.this.logLevel > 0)
				{
					DSJUtils.logln(1, "endian order " + (byteOrder == 0 ? "little" : "big") + "-endian");
					if (byteOrder != 1)
					{
						DSJUtils.logln("version: " + DSJUtils.readShort_LE(buffer, 4) + "." + DSJUtils.readShort_LE(buffer, 6));
						DSJUtils.logln("GMT offset, msec: " + DSJUtils.readInt_LE(buffer, 8));
						DSJUtils.logln("timestamp accuracy:: " + DSJUtils.readInt_LE(buffer, 12));
						DSJUtils.logln("max packet length: " + DSJUtils.readInt_LE(buffer, 16));
						DSJUtils.logln("network type: " + DSJUtils.readInt_LE(buffer, 20));
					}
					else
					{
						DSJUtils.logln("version: " + DSJUtils.readShort(buffer, 4) + "." +  DSJUtils.readShort(buffer, 6));
						DSJUtils.logln("GMT offset, msec: " + DSJUtils.readInt(buffer, 8));
						DSJUtils.logln("timestamp accuracy:: " + DSJUtils.readInt(buffer, 12));
						DSJUtils.logln("max packet length: " + DSJUtils.readInt(buffer, 16));
						DSJUtils.logln("network type: " + DSJUtils.readInt(buffer, 20));
					}
				}
			}
			catch (Exception e) { }
		}
		
		private int[] parseAddress(String addr)
		{
			if (addr == null) return null;
			int[] ret = new int[2];
			String[] tmp = addr.split(":");
			for (int i=0, idx=0, idx2=0; idx<tmp[0].length(); i++)
			{
				if ((idx2 = tmp[0].indexOf( ".", idx)) < 0)
					idx2 = tmp[0].length();
				ret[0] |= (Integer.valueOf(tmp[0].substring( idx, idx2)) << (8*(3-i)));
				idx = idx2 + 1;
			}
			if (tmp.length > 1) ret[1] = Integer.valueOf(tmp[1]);
			return ret;
		}
	
		// reads through the capture to collect the rtsp requests and responses
		byte[][] replayPackets(PcapReader pcapReader)
			throws Exception
		{		
			// Runs until PLAY has been seen and the server started, which clears replaying, or
			// until the end of the file.
			byte[] payload = new byte[1560];
			
			pcapReader.owner.replaying = true;
			while (pcapReader.owner.replaying && pcapReader.getFilePointer() < pcapReader.length())
			{
				pcapReader.readNextPacket(payload);
			}  
			
			return null;
		}
	} // end nested class PcapReader
	
	/**
	 * Paces and sends payloads from the shared reader until shutdown clears running.
	 */
	final class RtpSenderThread
		extends Thread
	{
		
		public void run()
		{
			running = true;
			while (running)
			{
				try
				{ 
					int[] packetInfo = pcapReader.readNextPacket(buffer);
					// null means a skipped packet, and the loop reads the next one at once.
					if (packetInfo == null) continue;
					if (packetInfo[2] > 0) Thread.sleep(packetInfo[2]);
					int packetLength = packetInfo[0];
					// Reaching the end of the file, or passing startFrame, ends a pass.
					boolean lastPacket = (startFrame > 0 && packetNumber > startFrame);
					if (packetLength < 0 || lastPacket)
					{
						try
						{
							DSJUtils.logln(4, "================= LOOP " + (loopIteration+1) + " " + maxLoops + "=====================");
							// Passes total maxLoops plus one: with maxLoops 0 the first end stops,
							// and with -1 playback loops without end. If no valid packet has been
							// found at all, the service stops with an error event.
							if (maxLoops >= 0 && ++loopIteration > maxLoops || validPacketCount == 0)
							{
								if (validPacketCount == 0)
								{
									firePropertyChange(DSFiltergraph.SERVICE_ERROR, 0, "no valid packets found");
									DSJUtils.logln(1, "no valid packets found");
								}
								shutdown();
								break;
							}
							pcapReader.seek(0);
							pcapReader.readFileHeader();
							continue;
						}
						catch (Exception e) { e.printStackTrace(); break; }
					}
					
					if (packetInfo[0] != packetInfo[1])
						DSJUtils.logln(1, "alert, wanted " + packetInfo[1] + ", got: " + packetInfo[0] );
					
					if (!rtspEnabled && !httpMode)
					{
						packet.setData(buffer, 0, packetLength);
						try
						{
							udpSocket.send(packet);
						}
						catch (SocketException e)
						{
							if (e.getMessage().indexOf("closed") != -1
								|| e.getMessage().toLowerCase().indexOf("connection reset") != -1
								|| e.getMessage().toLowerCase().indexOf("connection abort") != -1)
								shutdown();
						}
						
					} 
					else 
					{
						try
						{
							if (interleaved)
							{
								// TCP interleaved
								if (httpMode && httpRequestPending) continue;
								clientOutput.write(buffer, 0, packetLength);
								
							}
							else
							{
								// When RTP goes over UDP, only UDP packets are forwarded; the RTP
								// payload type in the second byte, without the marker bit, picks
								// the client packet.
								if (packetInfo[4] != 17) continue;
								// UDP
								DatagramPacket clientPacket = findPacketForPayload(buffer[1] & 0x7F);
								if (clientPacket == null) continue;
								clientPacket.setData(buffer, 0, packetLength);
								udpSocket.send(clientPacket);
							}
						}
						catch (SocketException e)
						{
							if (e.getMessage().indexOf("closed") != -1
								|| e.getMessage().toLowerCase().indexOf("connection reset") != -1
								|| e.getMessage().toLowerCase().indexOf("connection abort") != -1)
								shutdown();
						}
					}
					// Records the time of the first send only.
					if (lastSendTime == -1) lastSendTime = System.currentTimeMillis();
				}
				catch (EOFException e)
				{
					// EOF and index errors are handled like the end of a pass, but without
					// counting toward maxLoops.
					if (validPacketCount == 0)
					{
							firePropertyChange(DSFiltergraph.SERVICE_ERROR, 0, "no valid packets found");
							DSJUtils.logln(1, "no valid packets found");
							shutdown();
							break;
					}
					try { pcapReader.seek(0); pcapReader.readFileHeader(); } catch (IOException ioe)
					{ ioe.printStackTrace(); return; }
				}
				catch (IndexOutOfBoundsException e)
				{
					if (validPacketCount == 0)
					{
							firePropertyChange(DSFiltergraph.SERVICE_ERROR, 0, "no valid packets found");
							DSJUtils.logln(1, "no valid packets found");
							shutdown();
							break;
					}
					try { pcapReader.seek(0); pcapReader.readFileHeader(); } catch (IOException ioe)
					{ ioe.printStackTrace(); return; }
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		/**
		 * Returns null when the payload type was not in the SDP, so that packet is not sent.
		 */
		private DatagramPacket findPacketForPayload(int id)
		{
			for (int i=0; i<payloadTypes.length; i++)
				if (payloadTypes[i] == id)
					return (packets[i]);
			return (null);
		}
	} // end nested class RtpSenderThread

	static int getProtocolVersion(PcapReplayService pcapReplayService)
	{
		return 0;
	}
}
