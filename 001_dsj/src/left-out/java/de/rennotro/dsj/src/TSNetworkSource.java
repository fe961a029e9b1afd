/*
 * Receives an MPEG transport stream over UDP (unicast or multicast) or over an HTTP/1.0 GET on a
 * TCP socket, and learns the program's PIDs, stream types and codec headers before a graph is
 * built around it. A reader thread hands packets to parsePacket, which moves through discovery
 * stages recorded in boolean flags and the pids array. Meanwhile the constructor blocks in
 * awaitStreams, polling those flags every 100 ms until each stage is done or a timeout throws.
 * createGraph then packs pids and the captured header into a format block. read() supplies data
 * blocks and, with MONITOR_PAT, re-checks the PMT through parseBlock to follow a program change.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

public class TSNetworkSource extends NetworkSource implements MPEGSource {	
		
	//parsing, extraction		
	private boolean pal = true, mpeg2 = true, nonMpeg2, multicast, sizeKnown, running, 
			pidsFound, notType224 = true, programChanged, monitorPat = false, pmtFound,
			streamTypesKnown, seqHeaderFound, objectLayerFound, mpaHeaderFound, 
			rescanAudio, extHeaderFound, datagram = true;	
	/**
	 * Packet budget for finding a PMT before falling back to PIDs seen in the stream; each
	 * instance scales its own copy in pmtTicks.
	 */
	static int maxTicks = 2000;
	/**
	 * Divided by the TS packets per parsePacket call, since each call covers that many packets: 7
	 * for TCP, or datagram length / 188 for UDP, e.g. 2000 / 7 = 285.
	 */
	private int pmtTicks = maxTicks;
	/**
	 * A negative value makes awaitStreams throw "Not a transport stream".
	 */
	private int syncPos;
	/**
	 * Packet counter reused by every discovery stage as its budget; each stage resets it to 0 when
	 * it finishes.
	 */
	private int tick;
	private int sampleCount;
	private int[] programValues;

	/**
	 * readSize becomes the length of the first datagram received; the default 1316 is 7 TS packets
	 * of 188 bytes.
	 */
	private int fillPos, readSize = 1316;
	/**
	 * Length of the captured sequence or object-layer header stored after the 16 pid bytes of the
	 * format block; -1 means no header, giving a 22-byte block.
	 */
	private int extraLength = -1;
	/**
	 * Milliseconds spent in the current awaitStreams wait; the parse thread sets it to -TIMEOUT to
	 * double the remaining wait for slower stream types.
	 */
	private long elapsed;
	
	//buffer sizes
	private static int udpBufferSize = 32678;
	private static int tcpBufferSize = 10528;
	/**
	 * Bytes returned per read(); setBufferSizes keeps it a multiple of 1316.
	 */
	private static int blockSize = 1316;
	
	//bitstream data
	private int[] pids;	
	private byte[] seqHeader;
	private byte[] objLayerHeader;
	private byte[] extensionHeader;
	private byte[] packetBuf;
	private byte[] blockBuf;
		
	/**
	 * Starts at -1, so the post-increment check in parsePacket ignores the first eleven calls.
	 */
	private int callCount = -1;
	/**
	 * Bit in the constructor flags that turns on PMT monitoring in read().
	 */
	public static final int MONITOR_PAT = 0x08;
	
	//streams, graph
	private DSMediaType mediaType;
	private int debugLevel = DSEnvironment.getDebugLevel();
	
	/**
	 * Opens a UDP source on the default interface and blocks until stream parameters are known or
	 * a DSJException is thrown.
	 */
	public TSNetworkSource(String address, int port, int active, PropertyChangeListener pcl) throws IOException {
		this.a_3 = 1;
		this.path = address+":"+String.valueOf(port);
		this.b_2 = 2;
		this.pcl = pcl;
		this.pids = new int[8];
		// Every slot starts at -1, which the discovery code treats as unknown.
		for(int i = 0; i < pids.length; pids[i++] = -1);
		blockBuf = new byte[blockSize];
		packetBuf = new byte[1316];
		this.monitorPat = (active & MONITOR_PAT) != 0;
		this.streamParser = BitstreamParser.createForType(2);
		openDatagram(-1, port, address);
	}
	
	/**
	 * Same as the UDP constructor, but multicast traffic is received on the interfaceNo-th entry
	 * of the system interface list, counting from 1.
	 */
	public TSNetworkSource(String address, int port, int interfaceNo, int flags, PropertyChangeListener pcl) throws IOException {
		this.path = address+":"+String.valueOf(port);
		this.a_3 = 1;
		this.b_2 = 2;
		this.pcl = pcl;
		this.pids = new int[8];
		for(int i = 0; i < pids.length; pids[i++] = -1);
		blockBuf = new byte[blockSize];
		packetBuf = new byte[1316];
		this.monitorPat = (flags & MONITOR_PAT) != 0;
		this.streamParser = BitstreamParser.createForType(2);
		openDatagram(interfaceNo, port, address);
	}
	
	/**
	 * Sends a raw HTTP/1.0 GET, starts TcpReader on the response stream and blocks in
	 * awaitStreams.
	 */
	public TSNetworkSource(URL url, int active, PropertyChangeListener pcl) throws IOException {
		this.a_3 = 1;
		this.path = url.toString();
		this.pcl = pcl;
		this.datagram = false;
		this.b_2 = 2;
		this.pids = new int[8];
		blockBuf = new byte[blockSize];
		packetBuf = new byte[1316];
		for(int i = 0; i < pids.length; pids[i++] = -1);
		monitorPat = (active & MONITOR_PAT) != 0;
		streamParser = BitstreamParser.createForType(2);
		sendEvent(1);
		int port = url.getPort();
		if(port < 0) port = 80;
		Socket socket = new Socket(InetAddress.getByName(url.getHost()), port);
		socket.setReceiveBufferSize(tcpBufferSize);
		in = socket.getInputStream();
		bufIn = new BufferedInputStream(in);
		out = socket.getOutputStream();
		StringBuffer sb = new StringBuffer();		
		
		// Without a path the request targets "/" plus any query; otherwise getFile supplies both
		// path and query.
		if(url.getPath() == null || url.getPath().length() == 0)
			sb.append("GET /"+(url.getQuery() != null ? "?"+url.getQuery() : "")+" HTTP/1.0\r\n");
		else
			sb.append("GET "+url.getFile()+" HTTP/1.0\r\n");
		
		sb.append("Host: "+url.getHost()+":"+port+"\r\n");
		out.write(sb.toString().getBytes());
		sb.setLength(0);
		sb.append("User-Agent: ");		
		if(agentName.length() > 0) sb.append(agentName+" (dsj_TSNetworkSource)\r\n");
		else sb.append("dsj_TSNetworkSource\r\n");
		out.write(sb.toString().getBytes());		
		sb.setLength(0);
		// Requests the whole resource from byte 0 and asks the server to close the connection
		// after the response.
		sb.append("Range: bytes="+String.valueOf(0)+"-"+"\r\n");
		sb.append("Connection:Close"+"\r\n\r\n");
		out.write(sb.toString().getBytes());		
		// Blocking reads time out after 500 ms; TcpReader catches the exception and tries again,
		// so running is rechecked regularly.
		socket.setSoTimeout(500);
		new Thread(new TcpReader(url)).start();
		awaitStreams();
	}
	
	/*
	 * For usage with MPEG_TS - and server, set before instantiation. 
	 */
	public static void setBufferSizes(int udpReceiveSize, int otherReadSize) {
		// A value of -1 or below 1316 leaves the current size unchanged; the UDP size also becomes
		// the TCP receive buffer size.
		if(udpReceiveSize != -1 && udpReceiveSize >= 1316) {
			udpBufferSize = udpReceiveSize;
			tcpBufferSize = udpReceiveSize;
		}
		if(otherReadSize != -1 && otherReadSize >= 1316){
			blockSize = otherReadSize;
			// Rounds down to whole 1316-byte units, e.g. 5000 - 5000 % 1316 = 5000 - 1052 = 3948,
			// which is 3 × 1316.
			if(blockSize%1316!=0) blockSize -= blockSize%1316;
		}
	}

	/*
	* Create the necessary filters for MPEGs graph.
	* 
	* @param renderingFlags	takes any combination of rendering flags (see interface constants)
	* 
	* @return the created graph.
	*/	
	public DSGraph createGraph(int renderingFlags) {
		graph = DSGraph.createFilterGraph(renderingFlags, pcl);
		mediaType = new DSMediaType(2, 125, 3);
		// 720x576 at 25 fps when pal is set, otherwise 720x480 at 29.97 fps.
		mediaType.configureVideoType(720, pal ? 576 : 480, 24, (float)(pal ? 25 : 29.97));
		mediaType.setDataSize(blockSize);
		// Each of the 8 pids is written as a big-endian 16-bit value, e.g. 0x1011 becomes 0x10,
		// 0x11. The header follows at byte 16. With no header the 6 bytes after the pids stay
		// zero.
		byte[] fb = new byte[extraLength < 0 ? 22 : 16+extraLength];
		for(int i = 0, j = 0; i < pids.length; j+=2, i++) {
			fb[j] = (byte)(pids[i] >> 8);
			fb[j+1] = (byte)pids[i];
		}
		if(seqHeader != null) System.arraycopy(seqHeader, 0, fb, 16, extraLength);
		else if(objLayerHeader != null) System.arraycopy(objLayerHeader, 0, fb, 16, extraLength); 
		mediaType.setFormatBlock(fb);
		cjs = graph.insertCompressedSourceFilter(b_2, mediaType, this);
		graph.addPropertyChangeListener(cjs);
		filters = new CompressedJavaSource[] {cjs};			
		graph.setupComplete();
		// A fresh type-2 parser is needed because parsePmt does nothing with any other type, and
		// discovery may have switched to type 4.
		streamParser = BitstreamParser.createForType(2);
		sendEvent(8);
		return graph;
	}
		
	/**
	* Close the source.
	* 
	*/
	public void closeSource(boolean all) {
		// The filter is shut down first; sockets and streams are closed only when all is true.
		try { cjs.shutDown(all); } catch(Exception e) {}
		if(all) {
			closed = true;
			try {
				if(out != null) out.close();
				if(in != null) in.close();
				if(socket != null) socket.close();
				if(ds != null) ds.close();
				if(mcsocket != null) {
					mcsocket.leaveGroup(address);
					mcsocket.close();
				}
			} catch(Exception e) {}
		}
		try { Thread.currentThread().sleep(50); } catch(Exception e) {}
	}
	
	/*
	 * Open a source via UDP.
	 */
	private void openDatagram(int interfaceNo, int port, String address) throws IOException {		
		sendEvent(1);
		// For multicast, the chosen interface is found by walking the enumeration interfaceNo
		// times, and the first address of that interface binds the socket.
		if(DSJUtils.isMulticast(address)) {
			this.multicast = true;
			mcsocket = new MulticastSocket(port);
			if(interfaceNo != -1) { 
				int n = 0;
				Enumeration ei = NetworkInterface.getNetworkInterfaces();
				while(ei.hasMoreElements() && n < interfaceNo) {
					n++;
					theInterface = (NetworkInterface)ei.nextElement();
				}
				Enumeration e = theInterface.getInetAddresses(); 
		        InetAddress ia = (InetAddress)e.nextElement();
		        mcsocket.setInterface(ia);
			}			
			this.address = InetAddress.getByName(address);
			mcsocket.setSoTimeout(500);
			mcsocket.joinGroup(this.address);
			mcsocket.setReceiveBufferSize(udpBufferSize);
		} else {
			// Unicast binds the socket to the given local address and port.
			ds = new DatagramSocket(port, InetAddress.getByName(address));
			ds.setSoTimeout(500);
			ds.setReceiveBufferSize(udpBufferSize);
		}
		// The first buffer holds 32768 bytes so any first datagram fits; UdpReader then resizes
		// the packet to the measured length.
		byte[] buf = new byte[32768];
		packet = new DatagramPacket(buf, buf.length);
		// The reader must run before awaitStreams, because only that thread sets the flags being
		// polled.
		new Thread(new UdpReader()).start();
		awaitStreams();
	}
	
	/*
	 * Wait for sufficient stream information to be available
	 * (Timeout generates exception)
	 */
	private void awaitStreams() {
		// Each stage below polls its flag every 100 ms and adds 100 to elapsed until the flag is
		// set or elapsed reaches TIMEOUT.
		sendEvent(2);
		while(!pidsFound && elapsed < TIMEOUT) {	
			if(syncPos < 0) throw new DSJException("Not a transport stream", -1200);			
			try {				
				elapsed += 100;
				Thread.currentThread().sleep(100);
			} catch(InterruptedException ie) {}
		}		
		// Recomputed from the pids because the seen-PID fallback can set pidsFound without
		// confirming video or audio.
		pidsFound = pids[2] > 0 || pids[4] > 0;
		if(!pidsFound) {
			running = false;
			throw new DSJException("TSNetworkSource: Timeout! Could not determine PES PIDs", -1201);
		}
		
		// With video but no audio PID, audio is guessed as video PID + 1, and parsePacket later
		// also tries video PID - 1.
		if(pids[2] > 0 && pids[4] == -1) {
			pids[4] = pids[2]+1;
			rescanAudio = true;
			DSJUtils.logln("no audio pid found, rescanning with video pid+/-1");
			while(rescanAudio && elapsed < TIMEOUT) {	
				try { 
					elapsed += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {}
			}
		}
		elapsed = 0;
		DSJUtils.logln(1, "TSNetworkSource: got PES PIDs, reading streamTypes");
		//parse stream, get stream types
		while(!streamTypesKnown && elapsed < TIMEOUT) {	
			try { 
				elapsed += 100;
				Thread.currentThread().sleep(100);
			} catch(InterruptedException ie) {}
		}
		
		//in weird cases, we might get only audio PTS...
		if(elapsed >= TIMEOUT) {
			if(pids[3] > 0 || pids[5]> 0) pidsFound = true;
			else {
				running = false;
				logStreamParams();
				throw new DSJException("TSNetworkSource: TIMEOUT! Could not determine streamtypes", -1202);
			} 
		}
						
		// Waits while parsePacket decides whether a stream id of 0xe0 is MPEG-2 or the other video
		// type.
		if(!notType224) {
			while(!notType224 && elapsed < TIMEOUT) {	
				try { 
					elapsed += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {}
			}
		}
		elapsed = 0;
		logStreamParams();

		//we have the basics
		sendEvent(5);		
		// The audio parser exists only when both audio PID and type are known; the MPA header
		// search below relies on it.
		if(pids[4] > 0 && pids[5] > 0) audioParser = BitstreamParser.createForType(3);
		
		if(mpeg2) { 
			DSJUtils.logln(1, "TSNetworkSource: found MPEG2 stream, waiting for extension header");
			//get extension header
			while(!extHeaderFound && elapsed < TIMEOUT) {	
				try { 
					elapsed += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {}
			}
			elapsed = 0;
			if(pids[4] > 0) {
				//get mpa header 
				DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");
				// The audio header gets a quarter of the timeout; after that the fixed default
				// words are used.
				while(!mpaHeaderFound && elapsed < TIMEOUT/4) {	
					try { 
						elapsed += 100;
						Thread.currentThread().sleep(100);
					} catch(InterruptedException ie) {}
				}
				if(!mpaHeaderFound) {
					DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
					pids[6] = 0xfffa;
					pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
			elapsed = 0;
			DSJUtils.logln(1, "TSNetworkSource: waiting for sequence header");
			//get sequence header
			while(!seqHeaderFound && elapsed < TIMEOUT) {	
				try { 
					elapsed += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {}
			}
			if(!seqHeaderFound) DSJUtils.logln(1, "no sequenceHeader found!!");
		}
		if(nonMpeg2) {
			DSJUtils.logln(1, "TSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while(!objectLayerFound && elapsed < TIMEOUT) {	
				try { 
					elapsed += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {}
			}
			// Unlike the MPEG-2 headers, a missing object-layer header is fatal.
			if(elapsed >= TIMEOUT && !objectLayerFound) {				
				running = false;
				logStreamParams();
				throw new DSJException("TSNetworkSource: TIMEOUT! video_object_layer info not found", -1240);	
			}
		} 
		//start playing.
		sendEvent(6);
		// When b_2 is 2 the reader loops end after discovery, so stream data then comes only
		// through read().
		if(b_2 == 2) running = false;
	}
	
	private void logStreamParams() {
		if(pidsFound || streamTypesKnown) {
			DSJUtils.logln(2, "basic TS params: "); 
			DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pids[0]));
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));			
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));
		}
	}
	
			
	/**
	 * Return a number of PIDs and stream types for the current 
	 * program
	 * 
	 * @return	A 3 element int array, PMT, video, first AC3 or MPA
	 */
	public int[] getProgramPIDs() {
		// Slots 0, 2 and 4 of pids.
		return new int[] {pids[0], pids[2], pids[4]};
	}
	
	/**
	 * Return a number of PIDs and stream types for the current 
	 * program
	 * 
	 * @return	A 3 element int array holding stream types for PMT, 
	 * video and audio
	 */
	public int[] getStreamTypes() {
		return new int[] {pids[1], pids[3], pids[5]};
	}
	
	public String getServerInfo() {
		return this.path;
	}
		
	/*
	 * parses server incoming stream for essential parameters...
	 */
	final void parsePacket(byte[] buf, int read) {
		// Packets before the twelfth call are skipped.
		if(callCount++ < 10) return;
		if(callCount == 10) tick = 0;
		try {
		if(!pidsFound) {
			// syncPos is taken from the parser only after more than 10 calls that start on a 0x47
			// sync byte.
			if(syncPos == 0 && (buf[0] & 0xff) == 0x47) {
				int src = streamParser.parseInt(50, buf, 0, read, 500);
				if(tick++ > 10) { 
					syncPos = src;
					tick = 0;
				}
			}

			// The PMT PID is searched first; once pids[0] is set, later calls look for the video
			// and audio PIDs.
			if(pids[0] < 0) { //looking for PMT
				parsePmt(buf);
				tick = 0;
			} else 
				pidsFound = findPesPids(buf);

			// After pmtTicks calls without a PMT, the parser fills pids from PIDs seen, and
			// success needs PMT, video and audio.
			if(tick++ > pmtTicks && !pidsFound) { //didn't find a PMT
				if(tick == pmtTicks+2) DSJUtils.logln(1, "no PMT table found, trying " +
						"to read from seen PIDs");
				pids = streamParser.fillValues(50, buf, 0, read, 502, pids);				
				pidsFound = pids[0] >= 0 && pids[2] >= 0 && pids[4] >= 0;
				if(pidsFound) setStreamFlags();
			}
			
			if(pidsFound) {	//reset ticks to find audio stream type
				tick = 0;										
			}
		} else { //found video and audio PIDs, assumed to be valid
			// The rescan budget is 70 calls. After 35, the candidate switches to video PID - 1
			// unless that equals the PMT PID. When the budget runs out, pids[4] = -2 marks no
			// audio.
			if(rescanAudio) { //no audio pid in PMT, check for pid+/-1 in read sample
				if(tick++ > 70) {
					rescanAudio = false;
					tick = 0;
					pids[4] = -2;
					setStreamFlags();
				} else {
					boolean ckVid = pids[2]-1 != pids[0];
					int ckAud = pids[4];
					if(ckVid && tick > 35) ckAud = pids[2]-1;
					// Only the first TS packet of the buffer is checked.
					int pidAt = ((buf[1]&0x3f) << 8) | (buf[2]&0xff);
					if(pidAt == ckAud) { 
						rescanAudio = false;
						// A match records audio stream id 0xc0.
						pids[5] = 192;
						tick = 0;
						setStreamFlags();
					}
				}
			} else {
				// Stream types come from the PMT. If they are missing, the PES stream id of the
				// first payload start is used instead, so pids[3] may hold a value in 0xe0 to
				// 0xef.
				if(!streamTypesKnown) { //look for PMT								
					byte[] pmt = streamParser.getHeader(52, buf);
					if(pmt != null) {
						pids = streamParser.fillValues(52, pmt, 0, pmt.length, 503,  pids);
						streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
						if(!streamTypesKnown) {
							pids[3] = findPayloadType(buf, pids[2]);
							pids[5] = findPayloadType(buf, pids[4]);
							streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
						}
						//configure parser to parse PES
						if(pids[3] == 0x01 || pids[3] == 0x02) mpeg2 = true;
						else if(pids[3] == 0x10 || pids[3] == 0x1b) {
							nonMpeg2 = true;
							streamParser = BitstreamParser.createForType(4);
							elapsed = -TIMEOUT;							
						} else if(pids[3] >= 0xe0 && pids[3] <= 0xef) {
							if(pids[3] == 0xe0) {
								notType224 = false;
								streamParser = BitstreamParser.createForType(4);
								elapsed = -TIMEOUT;
							} else mpeg2 = true;
						}
					}
					return;
				} else {
					// For stream id 0xe0, finding header type 32 within 50 calls means type 0x10
					// and one datagram per block. Otherwise the stream is treated as MPEG-2.
					if(!notType224) {
						byte[] typeHead = streamParser.getHeader(32, buf);
						notType224 = typeHead != null || tick++ > 50;
						if(notType224) {
							nonMpeg2 = typeHead != null;
							if(nonMpeg2) {
								pids[3] = 0x10;
								if(blockSize != readSize) {
									blockSize = readSize;
									blockBuf = new byte[blockSize];
								}
							} else mpeg2 = true;
							tick = 0;
						}
						return;
					}
				}
			}
			// On the MPEG-2 path each call advances one stage: extension header, then audio
			// header, then sequence header.
			if(mpeg2) {
				if(!extHeaderFound) {
					extensionHeader = streamParser.getHeader(4, buf);
					// After 50 calls with no extension header, a fixed default header is used.
					if(tick++ > 50) {
						DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
						extensionHeader = new byte[] {0x00, 0x00, 0x01, -75, 0x14, -126, 0x00, 0x01, 
								0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; 
					}
					extHeaderFound = extensionHeader != null;
					return;
				} else if(pids[4] > 0 && !mpaHeaderFound) { 
					// Each 188-byte packet carrying the audio PID is offered to the audio parser
					// until one yields a header.
					for(int i = 0; i < buf.length; i+= 188) {
						if((buf[i] & 0xff) != 0x47) continue;
						int pidAt = ((buf[i+1]&0x3f) << 8) | (buf[i+2]&0xff);
						if(pidAt != pids[4]) continue;
						byte[] h = (byte[])audioParser.getHeader(30, buf, i, i+188);
						// A header whose second byte is 0xff is rejected.
						if(h != null && (h[1] & 0xff) != 0xff) {
							pids[6] = ((h[0] & 0xff) << 8) | (h[1] & 0xff); 
							pids[7] = ((h[2] & 0xff) << 8) | (h[3] & 0xff);
							if(debugLevel > 4) audioParser.parseInt(30, h, 0, 4, -1);
							mpaHeaderFound = true;
							break;
						}		
					}	
					return;
				} else if(!seqHeaderFound) {
					seqHeader = streamParser.getHeader(2, buf);
					seqHeaderFound = seqHeader != null;
					if(seqHeaderFound) extraLength = seqHeader.length;
					return;
				}
			} else if(nonMpeg2) {
				if(!objectLayerFound) {
					objLayerHeader = streamParser.getHeader(16, buf);
					objectLayerFound = objLayerHeader != null;
					if(objectLayerFound) {
						// The parser's length is used, or the whole header if it returns a
						// negative value.
						extraLength = streamParser.parseInt(16, objLayerHeader, 4323);
						if(extraLength < 0) extraLength = objLayerHeader.length;							
						//first byte carries the header length
						objLayerHeader[0] = (byte)extraLength;							
					}						
					return;
				}
			} 
			// Only after every header is found are buffers forwarded as samples, and only when b_2
			// is not 2.
			if (b_2 != 2) cjs.putSample(new JSampleBuffer(buf, 0, buf.length, -1, sampleCount++, -1, 0));
		}
		} catch(Exception cae) {
		}
	}
	
	/**
	 * Returns the shared blockBuf or the packet's own array, so the caller must use the data
	 * before the next call; returns null at end of stream or on error.
	 */
	public byte[] read() {
		byte[] buf = blockBuf;
		try {
			if(datagram) {
				// When datagrams are smaller than the block, whole datagrams are copied until the
				// block is full. The last datagram is cut to fit when blockSize is not a multiple of readSize.
				if(readSize < buf.length) {
					// Whole datagrams are copied until the block is full, and the last one is cut
					// to fit.
					while(fillPos < buf.length) {
						if(multicast) mcsocket.receive(packet);
						else ds.receive(packet);
						int len = Math.min(readSize, buf.length - fillPos);
						System.arraycopy(packet.getData(), 0, buf, fillPos, len);
						fillPos += len;
					} 
					fillPos = 0;
					if(monitorPat) parseBlock(buf);
					return buf;
				} else {					
					if(multicast) mcsocket.receive(packet);
					else ds.receive(packet);
					if(monitorPat) parseBlock(packet.getData());
					return packet.getData();
				}
			}		
			int read = 0;
			int avail = 0;					
			int offset = 0;
			// Reads byte by byte until the block is full when no more than one block is available.
			if((avail = bufIn.available()) <= buf.length) {				
				int count = 0;
				while(true) {
					if(count >= buf.length) break;
					int b = bufIn.read();
					if(b < 0) return null;
					buf[count++] = (byte)b;
				}
			} else bufIn.read(buf, 0, buf.length);
			if(monitorPat) parseBlock(buf);
			return buf;
		} catch(Exception ioe) {
			// A "socket closed" error closes the whole source.
			if(ioe.toString().toLowerCase().indexOf("socket closed") != -1) closeSource(true);
			return null;
		}
	}
	
	/**
	 * Derives the codec path from pids[3]. Types 0x10, 0x1b and stream id 0xe0 switch to the
	 * type-4 parser and extend the awaitStreams wait.
	 */
	private void setStreamFlags() {
		mpeg2 = pids[3] == 0x01 || pids[3] == 0x02;
		nonMpeg2 = pids[3] == 0x10 || pids[3] == 0x1b;
		notType224 = pids[3] != 0xe0;
		if(nonMpeg2 || !notType224) {
			streamParser = BitstreamParser.createForType(4);
			elapsed = -TIMEOUT;
		}
	}
	
	/**
	 * After a program change, PES PIDs are searched on every block until found. The format block
	 * is then rebuilt as in createGraph and passed with the graph id to a.
	 */
	private void parseBlock(byte[] buf) {
		if(!programChanged) parsePmt(buf);
		if(programChanged) { 
			pidsFound = findPesPids(buf);
			if(pidsFound) {
				logStreamParams();
				byte[] fb = new byte[extraLength < 0 ? 22 : 16+extraLength];
				for(int i = 0, j = 0; i < pids.length; j+=2, i++) {
					fb[j] = (byte)(pids[i] >> 8);
					fb[j+1] = (byte)pids[i];
				}
				if(seqHeader != null) System.arraycopy(seqHeader, 0, fb, 16, extraLength);
				else if(objLayerHeader != null) System.arraycopy(objLayerHeader, 0, fb, 16, extraLength); 
				mediaType.setFormatBlock(fb);
				a(graph.getID(), mediaType);
				programChanged = false;
			}
		}
	}
	
	/*
	 * Parse the PMT for PMT, video and audio PIDs/streams (streamtypes)
	 */
	private void parsePmt(byte[] buf) {
		if(streamParser.getType() != 2) return;

		byte pmt[] = streamParser.getHeader(51, buf);
		if(pmt != null) {
			programValues = streamParser.getIntValues(51, pmt, 0, pmt.length, 511);
			// Values of 5000 or more are ignored.
			if(programValues != null && programValues[0] < 5000) {
				if(monitorPat && pids[0] > 0 && pids[0] != programValues[0]) {
					DSJUtils.logln("TSNetworkSource: Program changed!");
					programChanged = true;
					pmtFound = false;
					pidsFound = false;
					// Zeroing video and audio lets findPesPids fill them again, since it only
					// overwrites slots that are 0 or less.
					for(int i = 2; i < 6; i++) pids[i] = 0;
				}
				if(!pmtFound && this.debugLevel > 1) streamParser.getIntValues(51, pmt, 0, pmt.length, -1);
				pmtFound = true;
				pids[0] = programValues[0]; //PMT PID 
			}
		}
	}
	
	
	/**
	 * Only the first packet whose PID equals the PMT PID is parsed for PES PIDs and types; the
	 * first video and first audio entries win. Other packets are skipped, except that the method
	 * returns true as soon as both PIDs are already known.
	 */
	private boolean findPesPids(byte[] buf) {
		//find it the hard way...
		for(int i = 0; i < buf.length; i += 188) {			
			if((buf[i] & 0xff) != 0x47)
				while((buf[i] & 0xff) != 0x47 && i < buf.length) i++;

			int val = streamParser.parseInt(50, buf, i, i+188, 504); //TS_PROGRAM_ID
			if(val != pids[0]) { 
				if(pids[2] > 0 && pids[4] > 0) { //PMT is typically before AV pids...
					mpeg2 = (pids[3] == 0x01 || pids[3] == 0x02);
					nonMpeg2 = (pids[3] == 0x10 || pids[3] == 0x1b);
					notType224 = pids[3] != 0xe0; 
					return true;
				}
				continue;
			}
			
			int[] pesPids = streamParser.getIntValues(52, buf, i, i+188, 520);
			int[] pesTyps = streamParser.getIntValues(52, buf, i, i+188, 521);
			if(pesPids == null || pesTyps == null) continue;
			for(int j = 0; j < pesPids.length; j++) {
				if(isVideoType(pesTyps[j]) && pids[2] <= 0) { 
					pids[2] = pesPids[j];
					pids[3] = pesTyps[j];
				} else if(isAudioType(pesTyps[j]) && pids[4] <= 0) {
					pids[4] = pesPids[j];
					pids[5] = pesTyps[j];
				}
			}
			
			streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
			mpeg2 = pids[3] == 0x01 || pids[3] == 0x02;
			nonMpeg2 = pids[3] == 0x10 || pids[3] == 0x1b;
			notType224 = pids[3] != 0xe0; 
						
			if(pids[2] > 0 && pids[4] > 0)
				return true;
			return false;
		}
		return false;
	}
	
	/*
	 * Returns the PES stream id of the first packet with the given PID
	 * that starts a payload unit, or -1 if there is none.
	 */
	private static int findPayloadType(byte[] buf, int pid) {
		// A match needs a packet-aligned 0x47, the wanted PID and the payload-unit-start bit (64
		// in byte 1). Byte 7 is then the PES stream id when the payload starts right after the
		// 4-byte header.
		for(int i = 0; i < buf.length-10; i++) {
			if((buf[i] & 0xff) != 0x47 || i%188!=0) continue;
			int p = ((buf[i+1]&0x3f) << 8) | (buf[i+2]&0xff);
			if(p != pid || ((buf[i+1] & 64) >> 6) == 0) continue;
			return buf[i+7] & 0xff;
		}
		return -1;
	}
	

	/**
	 * The first datagram is used only to size the packet buffer and is not parsed.
	 */
	private final class UdpReader extends Thread {
		
		UdpReader() {
			running = true;
		}
	
		public final void run() {
			while(running) {
				try {
					if(multicast) mcsocket.receive(packet);
					else ds.receive(packet);
					if(!sizeKnown) {
						readSize = packet.getLength();
						byte[] buf = new byte[readSize];
						packet = new DatagramPacket(buf, buf.length);
						sizeKnown = true;
						// E.g. 1316-byte datagrams hold 7 packets, so 2000 / 7 = 285.
						pmtTicks /= readSize/188;
					} else {
						byte[] buf = packet.getData();
						parsePacket(buf, packet.getLength());
					}
				} catch(Exception vic) {
				}
			}
		}
	}
	
	/**
	 * Reads the HTTP response in 1316-byte chunks and feeds each to parsePacket, waiting while the
	 * source is paused and the graph is active.
	 */
	final class TcpReader extends c {
		
		TcpReader(URL url) {
			running = true;
			pmtTicks /= 7;
		}
		
		public final void run() {
			while(running) {
				try {
					synchronized(this) {
						while(sourcePaused && graph.getActive()) wait();
					}
					int n = 0, r = 0;
					while(n < 1316 && (r = bufIn.read(packetBuf, n, 1316-n)) >= 0) n += r;
					if(r < 0) {
						running = false;
						break;
					}
					parsePacket(packetBuf, n);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
