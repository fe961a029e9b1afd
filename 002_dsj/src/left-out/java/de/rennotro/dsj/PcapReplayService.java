/*
 * Replays captured IPv4 traffic from a pcap or pcapng file by pulling each matching packet's
 * transport payload through a reader and sending it on. The payload goes out as UDP datagrams to a
 * target address, over an RTSP session rebuilt from the recorded requests and responses, or over
 * one accepted TCP connection in HTTP mode. Callers set the string, int and boolean parameters
 * first, then call initialize, which opens the reader and starts the threads; shutdown closes the
 * sockets and the reader. The reader, the RTSP server thread and the replay thread share this
 * object's fields: the packet buffer, counters, timestamps, the recorded request and response
 * tables, and the port and payload-type slots.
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
import java.util.Arrays;

/**
 * Replays the packets of a pcap(-ng) capture file via UDP, RTSP or HTTP.
 */
final class PcapReplayService extends DSJService {
	
	/**
	 * Sending socket, a multicast socket when the target host is a multicast address; it is not
	 * created in HTTP mode.
	 */
	private DatagramSocket udpSocket;
	@SuppressWarnings("unused")
	private DatagramPacket rtpPacket, rtpPackets[] = new DatagramPacket[4];
	private ServerSocket serverSocket;
	private Socket clientSocket;
	private InputStream clientInput;
	private OutputStream clientOutput;
	/**
	 * Shared buffer that the replay thread reads payloads into and sends from; its 1560 bytes cap
	 * the payload a pcap record may carry before its read is marked as failed.
	 */
	private byte[] buffer = new byte[1560];
	@SuppressWarnings("unused")
	private byte[][] requests, responses;
	/**
	 * Slot 0 is the source filter, 1 the destination filter, 2 the stream target and 3 the
	 * alternative RTSP source filter, each "address[:port]" or null.
	 */
	private String[] params = new String[5];
	/**
	 * Four slots each; a value of 0 marks a free slot, and the parsers fill the first free one.
	 */
	private int[] clientPorts = new int[4], serverPorts = new int[4], payloadTypes = new int[4];

	
	private PcapReader reader;
	private Thread replayThread;

	/**
	 * running is cleared by shutdown and stops both thread loops; sessionActive stays true while
	 * the RTSP dialogue is still being collected; httpConnected is true from the HTTP client's
	 * connect until the recorded HTTP response has been sent.
	 */
	private boolean running, rtspMode, sessionActive, playing, interleaved, httpMode, httpConnected;
	private String inputPath, host;
	/**
	 * maxLoops -1 repeats forever; an endPacket of 0 or less plays to the end of the file;
	 * currentRequest is the CSeq whose response is being collected, or the next table entry to
	 * search when serving; extraBytes counts trailing bytes to skip after a TCP frame.
	 */
	private int port, maxLoops = -1, loopCount, startPacket = 0, endPacket = -1, packetNumber = 1, currentRequest, responseOffset, extraBytes = -1, validPackets;
	/**
	 * Millisecond values as computed by readPacket; -1 means none seen yet.
	 */
	private long lastTimestamp = -1, firstTimestamp = -1, startTimeMillis = -1;
	
	/**
	 * Constructor
	 */
	public PcapReplayService() {
		serviceId = 191676228557018l;
	}
	
	/**
	 * 
	 * Receives details for a new playback file.
	 * @param type One of
	 * <ul>
	 * <li>0, path to the capture file</li>
	 * <li>1, a filter for the src address and (optionally) port (delimiter ":"), null for any</li>
	 * <li>2, a filter for the dst address and (optionally) port (delimiter ":")</li>
	 * <li>3, the address and (optionally) port (delimiter ":") to stream to</li>
	 * <li>4, an alternative src address filter for rtsp</li>
	 * </ul>
	 * @param param value to set
	 */
	public final void setParameter_String(int type, String param) {
		// Other type values are ignored; the filters and the target are read only by initialize,
		// so they must be set before it.
		switch(type) {
		case 0:
			inputPath = param; 
			break;
		case 1:
			params[0] = param; 
			break;
		case 2:
			params[1] = param; 
			break;
		case 3:
			params[2] = param; 
			break;
		case 4:
			params[3] = param; 
			break;
		}
	}
	
	/**
	 * 
	 * Receives all integer params (data packet range, repetitions, debug level)  
	 * @param type One of
	 * <ul>
	 * <li>0, start packet</li>
	 * <li>1, end packet</li>
	 * <li>3, total no. of repetitions, defaults to -1: loop  </li>
	 * <li>256, debug level</li>
	 * </ul>
	 * @param param value to set
	 */
	public final void setParameter_int(int type, int param) {
		// Type 2 and other values are ignored; the packet range and loop count are read live by
		// the replay thread.
		switch(type) {
		case 0:
			startPacket = param; 
			break;
		case 1:
			endPacket = param; 
			break;
		case 3:
			maxLoops = param; 
			break;
		case 256:
			debugLevel = param; 
			break;
		}
	}
	
	/**
	 * Receives all boolean params
	 * @param field One of
	 * <ul>
	 * <li>0, true for rtsp services, defaults to false  </li>
	 * <li>1, true to stream via a http server, defaults to false  </li>
	 * </ul>
	 * @param value value to set
	 */
	public final void setParameter_bool(int field, boolean value) {
		switch(field) {
		case 0: 
			rtspMode = value; 
			// The tables must exist before initialize runs readAll, which stores the collected
			// dialogue in them; the reader's constructor also reads rtspMode, so this flag must be
			// set before initialize.
			if(rtspMode) {
				requests = new byte[8][];
				responses = new byte[8][];
			}
			break;
		case 1: 
			httpMode = value; 
			break;
		}
	}
		
	/**
	 * Closes all connected sockets (if any) and signals the threads to finish.    
	 * Also posts the shutdown as an event. 
	 * @return false if service was already shut down
	 */
	public final boolean shutdown() {
		// Returns false only when nothing is running and no open server socket remains, so an HTTP
		// server still waiting for its client can be shut down.
		if(!running && (serverSocket == null || serverSocket.isClosed())) return false;
		running = false;
		// Each close sits in its own try, so a field left null by the chosen mode, or a failing
		// close, does not skip the closes after it.
		try {
			udpSocket.close();
		} catch(Exception e) {}
		try {
			serverSocket.close();
		} catch(Exception e) {}
		try {
			reader.close();
		} catch(Exception e) {}
		try {
			clientSocket.close();
		} catch(Exception e) {}
		DSJUtils.logln(1, "PCAPReplayService closed");
		postEvent(180, 1, "PCAPReplayService closed");
		return true;
	}
	
	/**
	 * Initializes the pcap reader and (if no rtsp_mode is requested) starts the replay in a separate thread. 
	 * @throws Exception if the pcap file cannot be opened or read. 
	 */
	public final void initialize() throws Exception {
		// Paths shorter than 7 characters are rejected before opening; for example "a.pcap", with
		// 6 characters, fails.
		if(inputPath == null || inputPath.length() < 7) throw new IOException("Invalid .pcap file: "+inputPath);
		DSJUtils.logln(-1, "PCAPReplayService initializing - "+inputPath);
		try {
			// PcapReader's header check throws an IOException with "Experimental format pcap" in
			// its message when it finds the pcapng layout; only that message switches to
			// PcapNgReader, and any other failure is rethrown.
			reader = new PcapReader(inputPath, params);
		} catch(IOException e) {
			if(e.toString().indexOf("Experimental format pcap") != -1)
				reader = new PcapNgReader(inputPath, params);
			else throw e;
		}
		host = params[2] == null ? (params[1] == null ? "127.0.0.1" : params[1].split(":")[0]) : params[2].split(":")[0];
	
		if(!httpMode) {
			if(DSJUtils.isMulticast(host)) udpSocket = new MulticastSocket();
			else udpSocket = new DatagramSocket();
			udpSocket.setSendBufferSize(1024*16);
			
			// In RTSP mode the recorded dialogue is read synchronously up to the PLAY exchange,
			// and that exchange starts the RTSP server; replay waits for a live PLAY, so no port
			// is set here.
			if(rtspMode) {
				reader.readAll(); 
				return;
			}
			// The port follows the same precedence as the host and falls back to 1234 when neither
			// address has a ":" part.
			port = Integer.valueOf(params[2] != null && params[2].indexOf(":") >= 0 ? params[2].split(":")[1] : (params[1] != null && params[1].indexOf(":") >= 0 ? params[1].split(":")[1] : "1234"));
			// The initial length of 1516 is replaced by setData before every send.
			rtpPacket = new DatagramPacket(buffer, 1516, InetAddress.getByName(host), port);
	
			new Thread(new ReplayThread()).start();
			DSJUtils.logln(1, "PCAPReplayService running - stream at "+host+":"+port);
		} else {
			port = Integer.valueOf(params[2] != null && params[2].indexOf(":") >= 0 ? params[2].split(":")[1] : (params[1] != null && params[1].indexOf(":") >= 0 ? params[1].split(":")[1] : "1234"));
			// Backlog 1, since the accept thread below takes a single client.
			serverSocket = new ServerSocket(port, 1, InetAddress.getByName(host));
			// interleaved makes the replay thread write payloads to the client's output stream
			// instead of sending UDP.
			interleaved = true;
			DSJUtils.logln(1, "PCAPReplayService, http server running - stream at "+host+":"+port);
			// Accepting on its own thread keeps initialize from blocking; replay starts only once
			// a client is connected, and httpConnected holds payloads back until the recorded HTTP
			// response is found and sent.
			new Thread(new Runnable() {
				public void run() {
					try {
						clientSocket = serverSocket.accept();
						clientInput = clientSocket.getInputStream();
						clientOutput = clientSocket.getOutputStream();
						httpConnected = true;
						new Thread(new ReplayThread()).start();
						DSJUtils.logln(1, "PCAPReplayService, http server running - stream at "+host+":"+port);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	@Override
	final String getServiceName() {
		return "PCAPReplayService";
	}
	
	@Override
	final int getServiceCode() {
		return 10000;
	}
	
	/**
	 * Reads pcap files and provides information on them. 
	 * Packets are read into a buffer of 1560 bytes. 
	 */
	class PcapReader extends RandomAccessFile {
		
		/**
		 * The reader's own buffer: after readPacket it holds the frame headers from offset 0, and
		 * a pcapng block body is read into it whole.
		 */
		byte[] buffer = new byte[1560];
		
		/**
		 * 1 when the file's fields are big-endian, otherwise 0; every multi-byte header field is
		 * read through this flag.
		 */
		int bigEndian;
		/**
		 * result is reused and returned by every call, so callers must use it before the next
		 * read; the filters are parsed addresses, and portFilter is the source port, or -1 for
		 * any.
		 */
		private int result[] = new int[8], srcFilter[], dstFilter[], altFilter[], packetLength, portFilter = -1;
		
		private boolean matched;
		private PcapReplayService owner;
		
		/**
		 * Constructor, takes file, and source and destination filters (optional), sets file pointer to start pos
		 * @param file path to file
		 * @param params src filter, dst filter, stream address, alternative src filter for rtsp (optional)
		 * @throws IOException
		 */
		PcapReader(String file, String[] params) throws IOException {
			// Opens the capture read-only.
			super(new File(file), "r");
			owner = PcapReplayService.this;
			
			// This is a virtual call, so for PcapNgReader the subclass header parser runs here.
			readFileHeader();
			
			srcFilter = parseFilter(params[0]); // null, or value
			
			// Only the source filter's port is compared against packets.
			if (params[0] != null && params[0].indexOf(":") != -1)
				portFilter = Integer.parseInt(params[0].split(":")[1]);
			dstFilter = parseFilter(params[1]);

			// Without params[3], parseFilter returns null and altFilter stays null; the catch
			// handles a malformed value by reusing the source filter.
			if (rtspMode) {
				try {
					altFilter = parseFilter(params[3]);
				} catch (Exception e) {
					altFilter = srcFilter;
				} // might be 'any' (null)
			}

		}
		
		private static int[] parseFilter(String param) {
			if(param == null) return null;
			int[] addr = new int[2];
			String[] ep = param.split(":");
			int off1=0, off2=0, octet=0;
			
			// parse address
			while(off1 < ep[0].length()) {
				if((off2 = ep[0].indexOf(".", off1)) < 0) off2 = ep[0].length(); 
				// Each octet is shifted into its byte position, 24 bits for the first and down to
				// 0 for the fourth.
				addr[0] |= Integer.valueOf(ep[0].substring(off1, off2)).intValue()<<(8*(3-octet));
				octet++;
				off1 = off2+1;
			}
			
			// parse port if any
			if(ep.length > 1) addr[1] = Integer.valueOf(ep[1]);
			
			return addr;
		}
		
		/**
		 * Reads packet to byte array passed.
		 * <ul>
		 * <li>int[0] = number of bytes read, -1 at the end of the file</li>
		 * <li>int[1] = number of bytes to transmit</li>
		 * <li>int[2] = delay in msec since the previous packet</li>
		 * <li>int[3] = port read from the packet header</li>
		 * <li>int[4] = ip protocol of the packet</li>
		 * </ul>
		 * 
		 * @param dst receives the packet payload
		 * @return int[] as described above, or null if the packet is to be skipped
		 */
		public int[] readPacket(byte[] dst) throws Exception {
			// Reads the 16-byte record header; a read of zero or fewer bytes is reported as end of
			// file through result[0] = -1.
			if (read(buffer, 0, 16) <= 0) {
				result[0]= -1;
				return result;
			}
			if (owner.debugLevel > 1) {
				try {
					DSJUtils.dump("Packet Nr. " + owner.packetNumber, buffer, 0, 16);
					if (bigEndian == 1) {
						DSJUtils.logln("timestamp sec: " + DSJUtils.readInt(buffer, 0));
						DSJUtils.logln("timestamp microsec: " + DSJUtils.readInt(buffer, 4));
						DSJUtils.logln("incl. length: " + DSJUtils.readInt(buffer, 8));
						DSJUtils.logln("org. length: " + DSJUtils.readInt(buffer, 12));
					} else {
						DSJUtils.logln("timestamp sec: " + DSJUtils.readInt_LE(buffer, 0));
						DSJUtils.logln("timestamp microsec: " + DSJUtils.readInt_LE(buffer, 4));
						DSJUtils.logln("incl. length: " + DSJUtils.readInt_LE(buffer, 8));
						DSJUtils.logln("org. length: " + DSJUtils.readInt_LE(buffer, 12));
					}
				} catch (Exception e) {}
			}
			// Seconds modulo 1000, times 1000, plus microseconds divided by 1000 gives
			// milliseconds; 12345 s and 678000 us become 345678. Only the differences between
			// records are used.
			long ts = (bigEndian == 1 ? (DSJUtils.readInt(buffer, 0) % 1000 * 1000) + DSJUtils.readInt(buffer, 4) / 1000 : 
					((DSJUtils.readInt_LE(buffer, 0) % 1000) * 1000) + DSJUtils.readInt_LE(buffer, 4) / 1000);
			if (owner.firstTimestamp == -1) owner.firstTimestamp = ts;
			// Delay before this packet, which is 0 for the first record read while lastTimestamp
			// is unset.
			result[2] = owner.lastTimestamp < 0 ? 0 : (int) (ts - owner.lastTimestamp);
			owner.lastTimestamp = ts;
	
			// Captured length of the frame, passed on as lth.
			packetLength = bigEndian == 1 ? DSJUtils.readInt(buffer, 8) : DSJUtils.readInt_LE(buffer, 8);
			// Overwrites the record header with the first 24 frame bytes: 14 bytes of Ethernet
			// header, then the start of the IP header at offset 14.
			if (read(buffer, 0, 24) <= 0) {
				result[0] = -1;
				return result;
			}
			return readPacketData(14, packetLength, dst);
		}
		
		/**
		 * Works on the frame headers in buffer with the IP header at offset o. For pcap records o
		 * is 14 and the rest is read from the file; for a pcapng block already in memory o is 34
		 * and the payload is copied. Fills result, applies the filters, records the RTSP or HTTP
		 * dialogue as a side effect, and returns result only for main-filter matches with a
		 * non-empty payload.
		 */
		final int[] readPacketData(int o, int lth, byte[] dst) throws IOException {
			// IP version nibble.
			int v = (buffer[o] &0xFF)>>4;
			
			// totalLth is the IP total length field; cType is used as the IP protocol, read at o+7
			// for the pcap layout and at o+9 for the pcapng one.
			int totalLth = DSJUtils.readShort(buffer, o+2), cType = v==4 ? (buffer[o+7+(o == 34 ? 2 : 0)]&0xFF) : (buffer[2]&0xFF);
			// Bytes in front of the payload: Ethernet 14 + IP 20 + TCP 20 = 54, or + UDP 8 = 42,
			// and a version above 4 adds 20; a 1358-byte UDP frame leaves 1316 payload bytes.
			int len = cType == 6 ? 54 : 42;
			if(v > 4) len += 20;
			result[1] = lth-len;
	
			// A TCP frame captured longer than its offset plus the IP total length has trailing
			// bytes, which are cut from the payload and skipped later; lth 70, o 14 and totalLth
			// 52 give 4 extra bytes.
			if (cType == 6 && lth > o+totalLth) {
				result[1] -= lth-(o+totalLth);
				if(owner.debugLevel > 0) DSJUtils.logln("WARNING, packet larger than announced: "+lth+" <> "+(totalLth+14)+",  will read "+result[1]);
				extraBytes = (lth-(o+totalLth));
			}
			
			boolean match;
			
			// check source and destination filters
			result[0] = 0;
			result[4]= cType;
			// For pcap the rest of the fixed headers, up to len, comes from the file; pcapng data
			// is already in buffer.
			if(o == 14 && read(buffer, 24, len-24) <= 0){
				result[0] = -1;
				return result;
			}
			
			// TCP options behind the fixed 20-byte header are skipped and not counted as payload.
			int opt = cType == 6 && v == 4 ? ((buffer[o+32]&0xFF)>>4)*4-20 : 0;
			if(opt > 0) {
				if(o == 14 && read(buffer, len, opt) <= 0) {
					result[0] = -1;
					return result;
				}
				result[1] -= opt;
			}
			
			// The main filter accepts IPv4 only and compares the source address and optional
			// source port at o+12 and o+20 and the destination at o+16; the packet count must also
			// have reached startPacket.
			match = v == 4 ? 
					(srcFilter == null || (DSJUtils.readInt(buffer, o+12) == srcFilter[0] && (portFilter == -1 || 
							DSJUtils.readInt(buffer, o+20, 2) == portFilter))) && (dstFilter == null || DSJUtils.readInt(buffer, o+16) == dstFilter[0])
					: false;
				match = match ? packetNumber >= owner.startPacket : match;
			matched = match;
			
			
			boolean matched2 = false, matched3 = false;
			// Only in RTSP mode, and only for packets that fail the main filter. matched2 is the
			// reverse direction, from the destination filter or the alternative source to the
			// source filter, and is taken as client requests; matched3 is the forward direction.
			// Both need at least 16 payload bytes.
			if(!matched && rtspMode) {
				matched2 = v == 4 ? ((((altFilter == null && (dstFilter == null || DSJUtils.readInt(buffer, o+12) == dstFilter[0])) && (srcFilter == null || DSJUtils.readInt(buffer, o+16) == srcFilter[0]))) ||
						(altFilter != null && (DSJUtils.readInt(buffer, o+12) == altFilter[0]) && DSJUtils.readInt(buffer, o+16) == srcFilter[0])) && result[1] >= 16
					: false;
				matched3 = v == 4 ? ((((altFilter == null && (dstFilter == null || DSJUtils.readInt(buffer, o+16) == dstFilter[0])) && (srcFilter == null || DSJUtils.readInt(buffer, o+12) == srcFilter[0]))) ||
						(altFilter != null && (DSJUtils.readInt(buffer, o+12) == srcFilter[0]) && DSJUtils.readInt(buffer, o+16) == altFilter[0])) && result[1] >= 16
					: false;
			}
			
			// For pcap, the payload is read until the full count has arrived; packets matching no
			// filter are read into buffer only to move past them.
			if(o == 14) {
				while(result[0] != result[1]) {
					// A payload too large for dst marks the packet with result[0] = -1 without
					// reading it, and the replay thread then handles the packet as the end of a
					// pass.
					if(result[1]-result[0] > dst.length) {
						result[0] = -1;
						break;
					}
					
					int rd = !match && !matched2 && !matched3 ? read(buffer, 0, result[1]-result[0]) : read(dst, 0, result[1]-result[0]);
					if(rd <= 0) {
						result[0] = -1;
						return result;
					} else
						result[0] += rd;
				}
				// Skips the trailing bytes counted above so that the next record header is read
				// from the right position.
				if(owner.extraBytes > 0) {
					seek(getFilePointer()+owner.extraBytes); 
					owner.extraBytes = 0;
				}
			} else if (match || matched2 || matched3) {
				// For pcapng, the payload begins 28 bytes after the IP header (IP 20 + UDP 8) and
				// runs for lth - (o + 8) bytes, which is the frame length minus 42.
				System.arraycopy(buffer, o+28, dst, 0, lth-(o+8));
				result[0] = lth-(o+8);
			}
			
			// While the dialogue is being collected, reverse-direction payloads are requests, and
			// any other payload after a request is part of its response.
			if(sessionActive) {
				if(matched2) {
					if(result[0] > 0) {
						// A request containing PLAY marks the point where collection stops once
						// its response arrives.
						String req = new String(dst, 0, result[0]);
						playing = req.indexOf("PLAY") != -1; 
						int cseq = parseCseq(req);
						DSJUtils.dump(7, "RtspRequest "+cseq+" "+playing, dst, 0, result[0]);
						// CSeq is used as the index into requests, which grows to fit it.
						if(cseq > 0) {
							if(cseq >= requests.length) {
								requests = Arrays.copyOf(requests, cseq+1);
								responses = Arrays.copyOf(responses, cseq+1);
							}
							currentRequest= cseq;
							requests[cseq] = req.getBytes();
						}
					}
				} else if(currentRequest > 0 && result[0] > 6) {
					// The first response after a PLAY request ends collection: sessionActive goes
					// false so readAll stops, and the RTSP server on port 554 is started once.
					sessionActive = !playing;
					if(playing) {
						if(debugLevel > 0) {
							DSJUtils.logln(1, "RTSP commands read, starting RTSP server ");
							for(int i=0; i<responses.length; i++) {
								try {
									DSJUtils.dump(7, "Request "+i, requests[i]);
									DSJUtils.dump(7, "Response "+i, responses[i]);
								} catch(Exception e) {}
							}
						}
						if(serverSocket != null) return null;
						
						serverSocket = new ServerSocket(554, 1, InetAddress.getLocalHost());
						DSJUtils.logln(5, "RTSPServer up at "+InetAddress.getLocalHost()+":"+554);
						new Thread(new RtspServerThread()).start();
						return null;
					}
					String r = new String(dst, 0, result[0]);
					// mark is the end of the header block. If Content-Length asks for more body
					// than this packet holds, the array is sized for the whole message; with 300
					// bytes read, mark 200 and length 500, 96 body bytes are present, so 704 = 204
					// + 500 bytes are allocated and responseOffset becomes 300.
					int cLen = parseContentLength(r), mark = r.indexOf("\r\n\r\n");
					if(cLen != -1 && mark != -1 && result[0] < mark+cLen+4) {
						// response continues in the following packets
						responses[currentRequest] = new byte[result[0]+(cLen-(result[0]-(mark+4)))];
						System.arraycopy(dst, 0, responses[currentRequest], 0, result[0]);
						responseOffset = result[0];
					} else {
						// A complete single-packet response, or a header-only one ending exactly
						// at the blank line, gets a fresh array; continuation packets match
						// neither case and are appended at responseOffset.
						if((cLen != -1 && mark != -1) || (cLen == -1 && mark == result[0]-4)) {
							responses[currentRequest] = new byte[result[0]];
							responseOffset = 0;
						}
						
						if(responses[currentRequest] != null) {
							System.arraycopy(dst, 0, responses[currentRequest], responseOffset, result[0]);
							int cseq = parseCseq(new String(responses[currentRequest]));
							String resp = new String(responses[currentRequest]);
							
							// DESCRIBE responses supply payload types; SETUP responses supply a
							// server port and whether RTP travels inside the TCP connection.
							if(new String(requests[currentRequest]).indexOf("DESCRIBE") != -1) parseMediaDescription(owner, resp);
							else if(new String(requests[currentRequest]).indexOf("SETUP") != -1) {
								owner.parseServerPort(resp);
								owner.interleaved = resp.indexOf("RTP/AVP/TCP") != -1;
							}
							
							DSJUtils.dump(7, "RtspResponse for CSeq "+cseq, responses[currentRequest], 0, responses[currentRequest].length);
							// Once the response carries a CSeq, further payloads are ignored until
							// the next request.
							if(cseq > 0) currentRequest = -1;
						}
					}
				}
			} else if(httpConnected) {
				// After an HTTP client has connected, the first payload containing "HTTP" is taken
				// as the recorded response, written to the client, and releases the stream.
				String req = new String(dst, 0, result[0]);
				httpConnected = req.indexOf("HTTP") == -1;
				if(!httpConnected) {
					DSJUtils.dump(7, "HTTP return found ", dst, 0, result[0]);
					clientOutput.write(dst, 0, result[0]);
				}
			}
			
			if(owner.debugLevel > 0) {
				DSJUtils.dump("Paket nr. "+owner.packetNumber+" at: "+getFilePointer()+" valid: "+(match), dst, 0, Math.min(result[1], 16));
				DSJUtils.logln("============================");
			}
			owner.packetNumber++;
			// A skipped packet returns null with its delay cleared; lastTimestamp has already
			// moved on, so its time gap is not replayed.
			if(!match || result[1] == 0) {
				result[2] = 0;
				return null;
			} else {
				owner.validPackets++;
				// Reads two bytes at buffer offset 34, using the byte order opposite to the file's
				// flag.
				result[3] = bigEndian != 1 ? (int) DSJUtils.readShort(buffer, 34) : (int) DSJUtils.readShort_LE(buffer, 34);
				return result;
			}
		}
		
		/**
		 * Rewinds, checks the 24-byte global header and resets packetNumber; the replay thread
		 * calls it to begin each new pass.
		 */
		void readFileHeader() throws IOException {
			seek(0);
			read(buffer, 0, 24);
			owner.packetNumber = 1;
			
			int a = 0, b = 4;
			
			// The magic word must match one of the accepted values at offset 0; if it is missing
			// there but found at offset 8, the file has the pcapng layout and the message that
			// initialize looks for is thrown.
			if((a = DSJUtils.readInt(buffer, 0)) != 0xd4c3b2a1 && a != 0xA1B2C3D4 && a != 0xA1B23C4D && a != 0x4D3CB2A1)
				if((a = DSJUtils.readInt(buffer, b*2)) != 0xd4c3b2a1 && a != 0xA1B2C3D4 && a != 0xA1B23C4D && a != 0x4D3CB2A1 && a != 0x4D3C2B1A && a != 0x1A2B3C4D)
					throw new IOException("Not a pcap file, magic number not at 0");
				else throw new IOException("Experimental format pcap file, not currently supported");
			
			// Sets the byte-order flag from the accepted magic value that was found.
			if(a == 0xd4c3b2a1 || a == 0xA1B2C3D4) bigEndian = a == 0xd4c3b2a1 ? 0 : 1;
			else if(a == 0xA1B23C4D || a == 0x4D3CB2A1) bigEndian = a == 0x4D3CB2A1 ? 0 : 1;
			
			// Versions above 2.4 are rejected.
			if(readShort(4) > 2 || (readShort(4) == 2 && readShort(6) > 4)) throw new IOException("Unsupported filetype version");
			
			if(owner.debugLevel > 0) {
				DSJUtils.logln(1, "endian order "+(bigEndian == 0 ? "little" : "big")+"-endian");
	
				if(bigEndian == 1) {
					DSJUtils.logln("version: "+DSJUtils.readShort(buffer, 4)+"."+DSJUtils.readShort(buffer, 6));
					DSJUtils.logln("GMT offset, msec: "+DSJUtils.readInt(buffer, 8));
					DSJUtils.logln("timestamp accuracy:: "+DSJUtils.readInt(buffer, 12));
					DSJUtils.logln("max packet length: "+DSJUtils.readInt(buffer, 16));
					DSJUtils.logln("network type: "+DSJUtils.readInt(buffer, 20));
				} else {
					DSJUtils.logln("version: "+DSJUtils.readShort_LE(buffer, 4)+"."+DSJUtils.readShort_LE(buffer, 6));
					DSJUtils.logln("GMT offset, msec: "+DSJUtils.readInt_LE(buffer, 8));
					DSJUtils.logln("timestamp accuracy:: "+DSJUtils.readInt_LE(buffer, 12));
					DSJUtils.logln("max packet length: "+DSJUtils.readInt_LE(buffer, 16));
					DSJUtils.logln("network type: "+DSJUtils.readInt_LE(buffer, 20));
				}
			}
		}
		
		/**
		 * Used in RTSP mode: reads packets until the PLAY response clears sessionActive or the
		 * file ends, which fills the request and response tables; returns null.
		 */
		final byte[][] readAll() throws Exception {
			byte[] data = new byte[1560];
			sessionActive = true; 
			while(sessionActive && getFilePointer() < length()) {
					readPacket(data);
			}
			return null;
		}
		
		/**
		 * Reads an int at off in buffer, honouring the file's byte order.
		 */
		final int readInt(int off) {
			return bigEndian == 1 ? DSJUtils.readInt(buffer, off) : DSJUtils.readInt_LE(buffer, off);
		}
		
		/**
		 * Reads a short at off in buffer, honouring the file's byte order.
		 */
		final short readShort(int off) {
			return bigEndian == 1 ? DSJUtils.readShort(buffer, off) : DSJUtils.readShort_LE(buffer, off);
		}
	}
	
	/**
	 * Reader for pcapng files.
	 */
	final class PcapNgReader extends PcapReader {
		
		/**
		 * The superclass constructor calls readFileHeader, which resolves to this class's version.
		 */
		PcapNgReader(String file, String[] params) throws IOException {
			super(file, params);
		}
		
		
		@Override
		public final int[] readPacket(byte[] dst) throws Exception {
			// Each call consumes one block; result is null for blocks carrying no accepted packet,
			// and the replay thread skips those.
			int[] result = readPcapNgBlock(dst); 
			
			return result;
		}
		
		
		/**
		 * Reads one pcapng block
		 * @param dst receives the packet payload
		 * @return packet info as with {@link PcapReader#readPacket(byte[])}, null for other blocks
		 * @throws IOException
		 */
		private int[] readPcapNgBlock(byte[] dst) throws IOException {
			// A block is type, total length, body and trailing length; the body, bl - 12 bytes, is
			// read into buffer at offset 0.
			PcapReplayService owner = PcapReplayService.this;
			int[] result = null;
			int rd;   // ignore if < 0
			
			// End of file yields a fresh result with -1 in slot 0.
			if((rd = read(buffer, 0, 4)) < 0) return new int[] { -1, 0, 0, 0, 0}; 

			int bt = readInt(0);
			if((rd = read(buffer, 0, 4)) < 0) return new int[] { -1, 0, 0, 0, 0}; 
			int bl = readInt(0);

			if(owner.debugLevel > 0) {
				DSJUtils.logln("block type: "+bt);
				DSJUtils.logln("block size: "+bl);
			}
			
			// A total length of 32 gives a 20-byte body. Bodies of buffer size or more are read in
			// chunks into the same buffer, so only the last chunk is left in it.
			if(bl-12 < buffer.length){
				if((rd = read(buffer, 0, bl-12)) < 0) return new int[] { -1, 0, 0, 0, 0}; 
			} else {
				int ix=0;
				while(ix < bl-12) {
					if((rd = read(buffer, 0, Math.min(bl-12-ix, buffer.length))) < 0) return new int[] { -1, 0, 0, 0, 0}; 
					ix += rd;
				}
			}

			short lt;
			int blt, nml;

			int ts_sec, ts_usec, inclLth, origLth;
			
			// Only packet blocks of type 6 or 2 can produce a result.
			switch(bt) {
			case 0x00000001:
				//Interface Description Block
				lt = readShort(0);
				nml = readInt(4);
				
				if(owner.debugLevel > 0) {
					DSJUtils.logln("Interface description");
					DSJUtils.logln("   link type: "+lt);
					DSJUtils.logln("   max network packet length: "+nml);
				}
				
				// Options follow the 8 fixed body bytes of the interface description.
				if(bl > 20) readOptions(8, bl-12);
				
				break;
				
			case 0x00000006:
			case 0x00000002:
				//Enhanced (or obsolete) Packet Block
				blt = readInt(0);
				ts_sec = readInt(4);
				ts_usec = readInt(8);
				inclLth = readInt(12);  //32 bits
				origLth = readInt(16);  //32 bits
				
				String t = bt == 0x02 ? "Obsolete" : "Enhanced"; 
				
				if(owner.debugLevel > 0) {
					DSJUtils.logln(t+" packet block");
					DSJUtils.logln("   Interface ID: "+blt);
					DSJUtils.logln("   timestamp: "+Long.toHexString((long)ts_sec<<32 | ts_usec));
					DSJUtils.logln("   captured length: "+inclLth);
					DSJUtils.logln("   packet length: "+origLth);
				}
				short cTyp = readShort(32);

				if(owner.debugLevel > 0) DSJUtils.logln("      Eth II, type: "+cTyp); 
				
				// only IPv4 packets are passed on
				switch(cTyp) {
				case 0x08:
					try {
						// origLth is passed as the frame length, and the IP offset of 34 makes
						// readPacketData copy from memory instead of reading the file.
						result = readPacketData(34, origLth, dst);
					} catch(Exception e) {
						e.printStackTrace();
					}
					break;
				}
				break;
				
			case 0x00000003:
				// Simple Packet Block
				rd = readInt(0);
				if(owner.debugLevel > 0) {
					DSJUtils.logln("Simple packet block");
				
					DSJUtils.logln("   packet Length: "+rd);
				}
				break; 

			case 0x00000004:
			case 0x00000005:
			default:
				break;
			}
			
			// Reads the trailing block length so that the next call starts at the following block.
			if((rd = read(buffer, 0, 4)) < 0) return new int[] { -1, 0, 0, 0, 0}; 
			int cl = readInt(0);

			if(owner.debugLevel > 0) DSJUtils.logln("closing block size: "+cl);
			
			return result;
		}
		
		/**
		 * Parses the section header block: type at 0, total length at 4, byte-order magic at 8,
		 * version at 12 and 14, section length at 16 and options from 24.
		 */
		final void readFileHeader() throws IOException {
			seek(0);
			read(buffer, 0, 24);
			packetNumber = 1;
			
			int typ, blt, bom, rd;
			short major, minor;
			long size;
			if((typ = DSJUtils.readInt(buffer, 0)) != 0x0A0D0D0A) throw new IOException("Not a pcapng file, Block Type header not at 0");
			if((bom = DSJUtils.readInt(buffer, 8)) != 0xD4C3B2A1 && bom != 0xA1B2C3D4 && bom != 0xA1B23C4D && bom != 0x4D3CB2A1 && bom != 0x4D3C2B1A && bom != 0x1A2B3C4D) 
				throw new IOException("Not a pcapng file, invalid byte order magic at 8");
			// Any other accepted magic leaves bigEndian unchanged.
			switch(bom) {
			case 0xA1B2C3D4:
			case 0x1A2B3C4D:
				bigEndian = 1;
				break;
			case 0x4D3C2B1A:
			case 0x4D3CB2A1:
				bigEndian = 0;
				break;
			}
			
				blt = readInt(4);
				major = readShort(12);
				minor = readShort(14);
				
				int off = 16;
				size   = (bigEndian == 1 ? DSJUtils.readLong(buffer, off) : DSJUtils.readLong_LE(buffer, off));
				if(debugLevel > 0) {
					DSJUtils.logln("pcapng, version: "+major+"."+minor);
					DSJUtils.logln("endian order "+(bigEndian == 0 ? "little" : "big")+"-endian");
					DSJUtils.logln("block size: "+blt);
					DSJUtils.logln("section length: "+size);
				}
				// Options are read into buffer after the fixed 24 bytes, and the trailing length
				// is then taken from the block's last four bytes.
				if(blt > 24) {
					rd = read(buffer, 24, blt-24);
					readOptions(24, blt);
				}
				
				rd = readInt(blt-4);  //end of block
				if(debugLevel > 0) DSJUtils.logln("closing block size: "+rd);
		}

		
		/**
		 * Walks type/length option records from off while below end; each value is logged only at
		 * debug level, types 2 to 10 as text, and a type 0 record ends the walk.
		 */
		private void readOptions(int off, int end) {
			while(off < end) {
				short optTyp = readShort(off);
				off += 2;
				short optLth = readShort(off);
				off += 2;
				if(debugLevel > 0) {
					DSJUtils.logln("   option type: "+optTyp);
					DSJUtils.logln("   option length: "+optLth);
					if(optLth > 0)
						switch(optTyp) {
						case 2:  // String
						case 3:  // String
						case 4:  // String
						case 5:  // String
						case 6:  // String
						case 7:  // String
						case 8:  // String
						case 9:  // String
						case 10: // String
							DSJUtils.logln("   option value: "+new String(buffer, off, optLth));
							break;
						default:
							DSJUtils.dump("   option value: ", buffer, off, off+optLth);
							break;
						}
				}
				off += optLth;
				if(optTyp == 0) break;
			}
		}
	}
	
	/**
	 * Answers the requests of a rtsp client with the responses read from the capture file.
	 */
	final class RtspServerThread extends Thread {

		/**
		 * A request longer than 2048 bytes arrives over several reads.
		 */
		private byte[] readBuffer = new byte[2048];
		private PcapReplayService owner;
		
		public RtspServerThread() {
			owner = PcapReplayService.this;
		}
		/**
		 * Serves one client at a time: it accepts when no client is connected, reads a request,
		 * answers it with the matching recorded response and, on PLAY, sets up the RTP datagrams
		 * and starts replay.
		 */
		public final void run() {
			owner.running = true;
			while(owner.running)
				try {
					if(owner.clientSocket == null) {
						// A new client restarts the search at the start of the recorded table.
						owner.clientSocket = owner.serverSocket.accept();
						owner.clientInput = owner.clientSocket.getInputStream();
						owner.clientOutput = owner.clientSocket.getOutputStream();
						owner.currentRequest = 0;
					}
					
					int read;
					// End of stream drops the client, so the next loop accepts a new one.
					if((read = owner.clientInput.read(readBuffer)) < 0) {
						owner.clientSocket = null;
						Thread.currentThread().sleep(50);
						continue;
					}
					DSJUtils.dump(7, ">> from client ", readBuffer, 0, read);
		
					String nReq = new String(readBuffer, 0, read);

					PcapReplayService owner = this.owner;
					int cseq = parseCseq(nReq);
					
					// SETUP carries the client ports that the RTP datagrams will be sent to.
					if(nReq.indexOf("SETUP") != -1)
						parseTransport( nReq );
					
					int dPoint;
					if((dPoint = nReq.toLowerCase().indexOf("rtsp")) < 0) continue;

					nReq = nReq.substring(0, nReq.toLowerCase().indexOf("rtsp")).trim();
					// look up the recorded response for this command
					boolean ok = false;
					// Searches forward from the last served entry for a recorded request that
					// starts with the same method and has a response, so repeated methods such as
					// SETUP are answered in recorded order.
					for(int i=owner.currentRequest; i<owner.requests.length; i++)
						if(owner.requests[i] != null && (new String(owner.requests[i], 0, nReq.length()).equalsIgnoreCase(nReq)) && owner.responses[i] != null) {
							// When the CSeq values differ, the recorded CSeq is replaced by the
							// client's, and the changed copy is kept in the table.
							owner.responses[i] = parseCseq(new String(owner.responses[i])) != cseq ? changeCseq(owner.responses[i], cseq) : owner.responses[i];
							owner.clientOutput.write(owner.responses[i]);
							DSJUtils.dump(7, "<< to client ", owner.responses[i], 0, owner.responses[i].length);
							owner.currentRequest = i+1;
							ok = true;
							break;
						}
					if(!ok) {
						DSJUtils.logln(7, "not found ");
						// A request with no recording gets a bare 200 OK.
						owner.clientOutput.write("RTSP/1.0 200 OK\r\n".getBytes());
					}
					if(nReq.equalsIgnoreCase("PLAY")) {
						DSJUtils.logln(1, "PCAPReplayService - rtsp negotion done, starting rtp replay");
						for(int i= 0; i < owner.clientPorts.length; i++)
							if(owner.clientPorts[i] > 0) DSJUtils.logln(1, "serverport: "+owner.serverPorts[i]+" -> clientport: "+owner.clientPorts[i]);
						
						
						// Datagrams are stored compactly, in the order of the filled client ports,
						// and all are addressed to host.
						for(int i=0, j=0; i<owner.clientPorts.length; i++) 
							if(owner.clientPorts[i] > 0) owner.rtpPackets[j++] = new DatagramPacket(new byte[64], 64, InetAddress.getByName(owner.host), owner.clientPorts[i]);
		
						// Only one replay thread runs; a later PLAY only refreshes the datagrams.
						if(owner.replayThread != null && owner.replayThread.isAlive()) continue;
						try {
							// Rewinds so that replay starts at the first packet instead of after
							// the collected dialogue.
							owner.reader.seek(0);
							owner.reader.readFileHeader();
						} catch(IOException e) {
							e.printStackTrace();
							break;
						}
						(owner.replayThread = new Thread(new ReplayThread())).start();
					}
					
				} catch(SocketException e) {
					// Closed, reset or aborted connections end the thread; other socket errors are
					// logged and the loop goes on.
					if(e.getMessage().toLowerCase().lastIndexOf("socket closed") == -1 && e.getMessage().toLowerCase().lastIndexOf("connection reset") == -1 && e.getMessage().toLowerCase().lastIndexOf("connection abort") == -1) {
						e.printStackTrace();
						continue;
					}
					break;
				} catch(Exception e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Finds the recorded request with the same first five characters and, if its response is
		 * multicast, uses the port= value. Otherwise it uses the first number of client_port= in
		 * the live request, so "client_port=5000-5001" gives 5000. The port goes into the first
		 * free client slot; the result is -1 when no port is found or parsing fails.
		 */
		private int parseTransport(String req) {
			try {
				int st=0, en=0, port;
				for(int i=0; i<owner.requests.length; i++) {
					if(owner.requests[i] != null && (new String(owner.requests[i], 0, 5).equalsIgnoreCase(req.substring(0, 5))) && owner.responses[i] != null) {
						String resp = new String(owner.responses[i]);
						if(resp.indexOf("multicast") != -1) {
							st = resp.indexOf("port=")+5;
							en = resp.indexOf("-", st);
							if(en < 0) en = resp.indexOf(";", st);
							port = Integer.valueOf(resp.substring(st, en));
							for(int j=0; j<owner.clientPorts.length; j++) if(owner.clientPorts[j] == 0) {
								owner.clientPorts[j] = port;
								return port;
							}
						}
						break;
					}
				}
				if((st = req.toLowerCase().indexOf("client_port="))	< 0) return -1;
				st += 12;				en = req.indexOf("-", st);
				port = Integer.valueOf(req.substring(st, en));
				for(int j=0; j<owner.clientPorts.length; j++) if(owner.clientPorts[j] == 0)
				{ owner.clientPorts[j] = port; return port; }
				return -1;
			} catch(Exception e) {
				return -1;
			}
		}
	}
	
	/**
	 * Thread to stream packet to destination address
	 * via UDP datagram or RTSP/TCP interleaved. 
	 */
	final class ReplayThread extends Thread {
		private PcapReplayService owner;
		
		public ReplayThread() {
			owner = PcapReplayService.this;
		}
		/**
		 * Reads packets in file order, sleeps the recorded gap before each one, and sends the
		 * payload by UDP, to a negotiated RTP port, or over the client's TCP stream.
		 */
		public final void run() {
			owner.running = true;
			
			while(owner.running) {
				try {
					int[] packet;
					// A null result means the packet was filtered out.
					if((packet = owner.reader.readPacket(owner.buffer)) == null) continue;
			
					if(packet[2] > 0) 
						Thread.currentThread().sleep(packet[2]);
					
					// packetNumber has already been advanced by the reader.
					boolean afterLast = owner.endPacket > 0 && (owner.packetNumber > owner.endPacket);
					
					if(packet[0] < 0 || afterLast) {
						try {
							DSJUtils.logln(4, "================= LOOP "+(owner.loopCount+1)+" "+owner.maxLoops+"=====================");
							
							// Replay ends when maxLoops is reached or a whole pass found nothing
							// valid. maxLoops 2 stops at the third end, so the file plays three
							// times, and 0 plays it once; with -1 only the valid-packet check can
							// stop it.
							if((owner.maxLoops >= 0) && (++owner.loopCount > owner.maxLoops) || owner.validPackets == 0) {
								if(owner.validPackets == 0) {
									owner.postEvent(181, 0, "no valid packets found");
									DSJUtils.logln(1, "no valid packets found");
								}
								owner.shutdown();
								break;
							}
							
							// Rewinds for the next pass.
							owner.reader.seek(0);
							owner.reader.readFileHeader();
						} catch(Exception e) {
							e.printStackTrace();
							break;
						}
						continue;
					}
					
					// Logged when fewer bytes were read than the payload length.
					if(packet[0] != packet[1]) DSJUtils.logln(1, "alert, wanted "+packet[1]+", got: "+packet[0]);
					
					if(!owner.rtspMode && !owner.httpMode) {
						// In plain UDP mode, the datagram is pointed at the shared buffer with
						// this packet's length.
						owner.rtpPacket.setData(owner.buffer, 0, packet[0]);
								
						try {
							owner.udpSocket.send(owner.rtpPacket);
						} catch (SocketException e) {
							// Closed or reset sockets shut the service down; other socket errors
							// only skip this packet.
							if (e.getMessage().indexOf("closed") != -1
									|| e.getMessage().indexOf("connection reset") != -1
									|| e.getMessage().indexOf("connection abort") != -1)owner.shutdown();
						}
						
					} else {
						try {
							if(!owner.interleaved) {
								// For RTSP over UDP, only protocol 17 packets are sent, routed by
								// the low 7 bits of the second payload byte, the RTP payload type;
								// unknown types are dropped.
								if(packet[4] == 17) {
									DatagramPacket pkt;
									if((pkt = findRtpPacket(owner.buffer[1]&0x7F)) == null) continue;
									pkt.setData(owner.buffer, 0, packet[0]);
									owner.udpSocket.send(pkt);
								} else continue;
							}
							else {
								// HTTP mode holds data back until the recorded HTTP response has
								// been sent.
								if(owner.httpMode && owner.httpConnected) continue;
								owner.clientOutput.write(owner.buffer, 0, packet[0]);
							}
						} catch (SocketException e) {
							if (e.getMessage().indexOf("closed") != -1
									|| e.getMessage().indexOf("connection reset") != -1
									|| e.getMessage().indexOf("connection abort") != -1)owner.shutdown();
						}
					}
	
					// Set once, at the first packet handled.
					if(owner.startTimeMillis == -1) owner.startTimeMillis = System.currentTimeMillis();
				}catch(EOFException e) {
					if(owner.validPackets == 0) {
					    owner.postEvent(181, 0, "no valid packets found");
						DSJUtils.logln(1, "no valid packets found");
						owner.shutdown();
						break;
					}
					try {
						owner.reader.seek(0);
						owner.reader.readFileHeader();
					} catch(IOException ioe) {
						ioe.printStackTrace();
						break;
					}

				} catch(IndexOutOfBoundsException e) {
					if(owner.validPackets == 0) {
					    owner.postEvent(181, 0, "no valid packets found");
						DSJUtils.logln(1, "no valid packets found");
						owner.shutdown();
						break;
					}
					try {
						owner.reader.seek(0);
						owner.reader.readFileHeader();
					} catch(IOException ioe) {
						ioe.printStackTrace();
						break;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Maps a payload type to a datagram by slot index, so payloadTypes[i] selects
		 * rtpPackets[i].
		 */
		private DatagramPacket findRtpPacket(int val) {
			for(int i=0; i<owner.payloadTypes.length; i++) if(owner.payloadTypes[i] == val)  return owner.rtpPackets[i]; 
			return null;
		}
	}
	
	/**
	 * Returns the Content-Length value, matched case-insensitively, so "Content-Length: 512\r\n"
	 * gives 512; any parse failure gives -1.
	 */
	static int parseContentLength(String res) {
		try {
			int off1 = res.toLowerCase().indexOf("content-length:")+15, off2 = res.indexOf("\r\n", off1);
			return new Integer(res.substring(off1, off2).trim());
		} catch(Exception e) {
			return -1;
		}
	}
	
	/**
	 * Returns the number after "cseq: " (case-insensitive, one space required) up to the line end,
	 * so "CSeq: 3\r\n" gives 3; it returns -1 when parsing fails.
	 */
	static int parseCseq(String res) {
		try {
			int ix = res.toLowerCase().indexOf("cseq: ")+6;
			ix = res.indexOf("\r\n", ix);
			int cseq = new Integer(res.substring(res.toLowerCase().indexOf("cseq: ")+6, ix).trim());
			return cseq;
		} catch(Exception e) {
			return -1;
		}
	}
	

	/**
	 * Stores the first number of server_port= in the first free slot, 6970 from
	 * "server_port=6970-6971"; it returns -1 in every case.
	 */
	private int parseServerPort(String res) {
		try {
			int st=0, en=0;
			if((st = res.toLowerCase().indexOf("server_port=")) < 0) return -1;
			st += 12;
			en = res.indexOf("-", st);
			int port = Integer.valueOf(res.substring(st, en));
			for(int j=0; j<serverPorts.length; j++) if(serverPorts[j] == 0)
			{ serverPorts[j] = port; break; }
		} catch(Exception e) {}
		return -1;
	}
	

	/**
	 * Splits the description at "m=" and, for each media section, puts the number after its first
	 * "a=rtpmap:" into the first free payload-type slot, 96 from "a=rtpmap:96 H264/90000"; a
	 * section without rtpmap stops the scan.
	 */
	static void parseMediaDescription(PcapReplayService owner, String res) {
		try {
			String[] s = res.split("m=");
			for(int i=1; i<s.length; i++) {
				int st=0, en=0;
				if((st = s[i].toLowerCase().indexOf("a=rtpmap:")) < 0) return;
				st += 9;
				en = s[i].indexOf(" ", st);
				int pt = Integer.valueOf(s[i].substring(st, en));
				for(int j=0; j<owner.payloadTypes.length; j++) if(owner.payloadTypes[j] == 0) {
					owner.payloadTypes[j] = pt;
					break;
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Replaces the digits after "cseq: " with the new number and returns a new array resized to
	 * fit, so "CSeq: 12" with 3 becomes "CSeq: 3", one byte shorter. It returns the input when
	 * there is no CSeq or the input is null, and string positions are used as byte positions.
	 */
	static byte[] changeCseq(byte[] response, int cseq) {
		int ix = response != null ? (new String(response)).toLowerCase().indexOf("cseq: ") : -1;
		if(ix >= 0) {
			int en = ix+6;
			while(en < response.length && response[en] >= '0' && response[en] <= '9') en++;
			byte[] num = String.valueOf(cseq).getBytes();
			byte[] out = new byte[response.length-(en-(ix+6))+num.length];
			System.arraycopy(response, 0, out, 0, ix+6);
			System.arraycopy(num, 0, out, ix+6, num.length);
			System.arraycopy(response, en, out, ix+6+num.length, response.length-en);
			response = out;
		}
		return response;
	}
}
