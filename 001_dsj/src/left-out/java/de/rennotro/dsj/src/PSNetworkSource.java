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
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Reads an MPEG program stream over HTTP and pushes it into a filter graph for further processing.
 * <p>
 * The stream's headers are parsed to determine the PIDs and stream types of the substreams
 * before a CompressedJavaSource filter is set up for the respective format.
 * </p>
 */

public class PSNetworkSource extends NetworkSource implements MPEGSource {
	/**
	 * StreamReader reads at most 1316 bytes into this per call and passes the whole array to
	 * processPacket.
	 */
	private byte[] packetBuffer = new byte[1316];
	private boolean running,
			 		pal = true,
			 		pidsFound,
			 		isMpeg2,
			 		isMpeg4,
					sequenceHeaderFound,
					extensionHeaderFound,
					audioHeaderFound,
					vopFound,
					isDatagram = true,
					streamTypeKnown = true;
	
	private int packetSize = 1316,
		   		extraDataLength = -1,
		   		probeCount,
		   		sampleIndex,
		   		datagramOffset;
	private static int receiveBufferSize = 1316;
	/**
	 * readBuffer is allocated from this at construction, so a new size only affects sources
	 * created afterwards.
	 */
	static int dataBufferSize = 1316;
	
	private long waitedMillis;
	
	private int[] pidTable;		// 0-1: PAT: pid, value; 2-3: video: pid, streamtype; 4-5: audio: pid, streamtype; 6-7: mpa header
	private byte[] 	sequenceHeader,		// sequence header
				   	extensionHeader,	// mpeg2 extension start
					objectLayerHeader,	// mpeg4 video object layer
					readBuffer;
	
	/**
	 * Connects to the given URL via HTTP, starts reading and waits for the stream parameters.
	 */
	public PSNetworkSource(URL url, int transport, PropertyChangeListener pcl) throws IOException {
		this.type = 2;
		this.path = url.toString();
		this.pcl = pcl;
		this.isDatagram = false;

		this.transport = 2;
		
		pidTable = new int[8];
		readBuffer = new byte[dataBufferSize];
		// -1 means "not found". waitForStreamInfo requires a PID > 0, while processPacket treats
		// >= 0 as found.
		for(int i = 0; i < pidTable.length; i++) pidTable[i] = -1;
		
		streamParser = BitstreamParser.createForType(2);
		sendEvent(1);
		
		String host = url.getHost();
		// URL.getPort returns -1 when the URL names no port.
		int port = Integer.valueOf(url.getPort());
				
		if(port < 0) port = 80;
		
		socket = new Socket(InetAddress.getByName(host), port);
		socket.setReceiveBufferSize(receiveBufferSize);
		sendEvent(2);
		in = socket.getInputStream();
		bufIn = new BufferedInputStream(in);
		
		out = socket.getOutputStream();
		StringBuffer headerBuffer = new StringBuffer();
		if(url.getPath() == null || url.getPath().length() == 0) {
			headerBuffer.append("GET /" + (url.getQuery() != null ? "?" + url.getQuery() : "") + " HTTP/1.0\r\n");
		} else {
			headerBuffer.append("GET " + url.getFile() + " HTTP/1.0\r\n");
		}		
		headerBuffer.append("Host: " + host + ":" + port + "\r\n");
		out.write(headerBuffer.toString().getBytes());
		headerBuffer.setLength(0);
		
		headerBuffer.append("User-Agent: ");
		if(agentName.length() > 0) {
			headerBuffer.append(agentName + "(dsj_PSNetworkSource)\r\n");
		} else {
			headerBuffer.append("dsj_PSNetworkSource\r\n");
		}

		headerBuffer.append("Range: bytes=0-\r\n");
		headerBuffer.append("Connection:Close\r\n\r\n");

		out.write(headerBuffer.toString().getBytes());

		// The reader must be running before waitForStreamInfo, which only polls flags that
		// processPacket sets. The constructor blocks until those are found or it throws.
		Thread t = new Thread(new StreamReader(url)); 
		t.start();
		
		waitForStreamInfo();
	}
	
	/**
	 * Sets the socket receive buffer size and the data buffer size. Pass -1 to leave a value unchanged.
	 * The data buffer size is rounded down to a multiple of 1316.
	 * @param receive		TCP receive buffer
	 * @param data			data buffer for filter
	 */
	public static void setBufferSizes(final int receive, final int data) {
		if(receive != -1) PSNetworkSource.receiveBufferSize = receive;
		if(data != -1) {
			PSNetworkSource.dataBufferSize = data;
			// Rounds down, e.g. 5000 becomes 5000 - 1052 = 3948 (3 x 1316). Values below 1316
			// become 0.
			if(PSNetworkSource.dataBufferSize % 1316 != 0) {
				PSNetworkSource.dataBufferSize -= (PSNetworkSource.dataBufferSize % 1316);
			}
		}
	}
	
	/**
	 * Creates the filter graph and inserts a compressed source filter configured from the parsed stream parameters.
	 * @param mSize			value passed on to DSGraph.createFilterGraph
	 * @return 				the generated graph object
	 */	
	public DSGraph createGraph(int mSize) {
		graph = DSGraph.createFilterGraph(mSize, pcl);
		
		DSMediaType mt;
		mt = new DSMediaType(2, 124, 3);
		mt.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25 : 29.97f);
		mt.setDataSize(dataBufferSize);
		
		// The first 16 bytes hold the eight pidTable entries as big-endian 16-bit values, so -1
		// becomes 0xFF 0xFF. Header bytes follow. Without a header the block is 22 bytes, and the
		// last 6 stay zero.
		byte[] fb = new byte[extraDataLength < 0 ? 22 : 16 + extraDataLength];
		for(int i = 0, j = 0; i < pidTable.length; i++, j += 2) {
			fb[j] = (byte)(pidTable[i] >> 8);
			fb[j + 1] = (byte)(pidTable[i]);
		}		
		if(sequenceHeader != null) {
			System.arraycopy(sequenceHeader, 0, fb, 16, extraDataLength);
		} else if(objectLayerHeader != null) {
			System.arraycopy(objectLayerHeader, 0, fb, 16, extraDataLength);
		}
		mt.setFormatBlock(fb);
		mt.setDataSize(packetSize);		
		cjs = graph.insertCompressedSourceFilter(transport, mt, this);
				
		graph.addPropertyChangeListener(cjs);
		
		if(pcl != null) graph.addPropertyChangeListener(pcl);
		
		filters = new CompressedJavaSource[] { cjs };
		
		graph.setupComplete();
		sendEvent(8);
		
		return graph;
	}


	public void closeSource(boolean close) {
		// Failures are ignored so that closing the streams still happens. With close false, the
		// socket stays open.
		try { cjs.shutDown(close); } catch(Exception e) {}
		if(close) {
			closed = true;
			try {
				if(out != null) out.close();
				in.close();
				socket.close();
			} catch(Exception e) {}
		}
		try {
			Thread.currentThread().sleep(50);
		} catch(Exception e) {}
	}
	
	/*
	 * wait for header data to arrive
	 */
	private void waitForStreamInfo() {
		while(!pidsFound && waitedMillis < TIMEOUT) {
			try {
				waitedMillis += 100;
				Thread.currentThread().sleep(100);
			} catch(InterruptedException ie) {};
		}
		
		// Either a video or an audio PID suffices here.
		pidsFound = pidTable[2] > 0 || pidTable[4] > 0;

		if(!pidsFound) {
			running = false;
			throw new DSJException("PSNetworkSource: timeout! Could not determine PES PIDs", -1201);
		}
		
		if(!streamTypeKnown) {
			while(!streamTypeKnown && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {};
			}
		}
		sendEvent(5);
		waitedMillis = 0;
	
		if(isMpeg2) {
			DSJUtils.logln(2, "PSNetworkSource: found MPEG2 stream, waiting for extension header");
			while(!extensionHeaderFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {};
			}

			waitedMillis = 0;

			DSJUtils.logln(2, "PSNetworkSource: waiting for mpa header");
			
			audioParser = BitstreamParser.createForType(3);
			// Waits only half the timeout. Afterwards audio is always marked found, using the
			// default values below if needed.
			while(!audioHeaderFound && waitedMillis < TIMEOUT/2) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {};
			}
			
			if(!audioHeaderFound) {
				DSJUtils.logln(2, "PSNetworkSource: no mpa header");
				// use a default mpa header
				pidTable[6] = 0x0000FFFA;
				pidTable[7] = 0x00001445;
				audioHeaderFound = true;			// force audio
			}
			waitedMillis = 0;
			DSJUtils.logln(2, "PSNetworkSource: waiting for sequence header");
			while(!sequenceHeaderFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {};
			}
			// A missing sequence header is only logged. createGraph then builds the format block
			// without extra data.
			if(!sequenceHeaderFound) {
				DSJUtils.logln("no sequenceHeader found!!");
			}
		} else if(isMpeg4) {
			DSJUtils.logln(2, "PSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while(!vopFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {};
			}
			if(waitedMillis >= TIMEOUT && !vopFound) {
				running = false;
				logStreamParams();
				throw new DSJException("PSNetworkSource: timeout! video_object_layer info not found", -1240);
			}			
		} else if(!streamTypeKnown) {
			// One probe of the packet currently in packetBuffer. A hit selects MPEG-4 with stream
			// type 0x10, anything else selects MPEG-2.
			byte[] check = streamParser.getHeader(32, packetBuffer);
			streamTypeKnown = check != null || probeCount++ > 50;
			if(streamTypeKnown) {
				isMpeg4 = (check != null);
				if(isMpeg4) pidTable[3] = 0x00000010;
				else isMpeg2 = true;
				probeCount = 0;
			}
		}
		if(DSEnvironment.getDebugLevel() > 1) logStreamParams();
		sendEvent(6);
		
		// With transport 2 the reader thread stops after its current packet, and data then comes
		// only through read().
		if(transport == 2) {
			running = false;
		}
	}
	
	private void logStreamParams() {
		if(pidsFound) {
			DSJUtils.logln("basic PS params: ");
			DSJUtils.logln("video PID: " + DSJUtils.decHex(pidTable[2]) + ", streamtype: " + DSJUtils.decHex(pidTable[3]));
			DSJUtils.logln("audio PID: " + DSJUtils.decHex(pidTable[4]) + ", streamtype: " + DSJUtils.decHex(pidTable[5]));
		}
	}
	
	/**
	 * Returns the program's PIDs: the PAT entry, the video PID and the audio PID.
	 * @return	an array of program ids as described above
	 */
	public int[] getProgramPIDs() {
		return new int[] { pidTable[0], pidTable[2], pidTable[4] };
	}
	
	/**
	 * Returns the stream types of this stream: the PAT value, the video stream type and the audio stream type.
	 * @return	the stream types as described above
	 */
	public int[] getStreamTypes() {
		return new int[] { pidTable[1], pidTable[3], pidTable[5] };
	}
	
	public String getServerInfo() {
		return path;
	}
	
	/**
	 * Each call does at most one detection step and returns, so packets used for detection are
	 * never forwarded. Samples go out only once every header for the detected format is known. All
	 * exceptions are swallowed.
	 */
	final void processPacket(byte[] packet) {
		try{
		byte[] check;
		if(!pidsFound) {
			check = streamParser.getHeader(62, packet);
			if(check != null) {
				if(DSEnvironment.getDebugLevel() > 3) streamParser.parseInt(62, check, -1);
				int[] sTypes = streamParser.getIntValues(62, check, 627);
				int[] pids = streamParser.getIntValues(62, check, 626);
				if(pids != null) {
					for(int i = 0; i < pids.length; i++) {
						if(isVideoStreamType(sTypes[i])) {
							pidTable[2] = pids[i];
							pidTable[3] = sTypes[i];
						} else if(isAudioStreamType(sTypes[i])) {
							pidTable[4] = pids[i];
							pidTable[5] = sTypes[i];
						}
					}
				}
				pidsFound = pidTable[2] >= 0;
				// Types 1 and 2 take the MPEG-2 path, 16 and 27 the MPEG-4 path. For 224 to 239
				// detection continues elsewhere, and only 224 starts a bitstream probe. Any other
				// type falls back to MPEG-2.
				if(pidTable[3] == 1 || pidTable[3] == 2) {
					isMpeg2 = true;
					return;
				} else if(pidTable[3] == 16 || pidTable[3] == 27) {
					isMpeg4 = true;
					streamParser = BitstreamParser.createForType(4);
					waitedMillis = -TIMEOUT;				// gives the start header search extra time
					return;
				} else if(pidTable[3] >= 224 && pidTable[3] <= 239) {
					if(pidTable[3] == 224) {
						streamTypeKnown = false;
						streamParser = BitstreamParser.createForType(4);
					}
					return;
				}
				isMpeg2 = true;
			}
			return;
		}
		if(isMpeg2) {
			if(!extensionHeaderFound) {
				extensionHeader = streamParser.getHeader(4, packet);
				
				// Counts packets while no extension header is found; the 51st such packet switches
				// to the default.
				probeCount++;
				if(probeCount > 50) {
					DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
					// this is likely to be a mpeg1 video since there is no extension header
					extensionHeader = new byte[] { 0, 0, 1, (byte)0xb5, (byte)20, (byte)0x82, 0, 1, 0, 0, 0, 0, 0, 0 };
				}
				extensionHeaderFound = extensionHeader != null;
				return;
			} else {
				if(pidTable[4] > 0 && !audioHeaderFound) {
					for(int i = 0; i < packet.length; i++) {
						if(DSJUtils.MPEGStart(packet, i)) {
							// Matches the byte after the start code against the audio PID.
							if((packet[i + 3] & 0x000000FF) == pidTable[4]) {
								byte[] mpaHeader = audioParser.getHeader(30, packet, i);
								if(mpaHeader != null) {
									// Packs the first four header bytes into two 16-bit values,
									// e.g. 0x12 0x34 0x56 0x78 gives 0x1234 and 0x5678.
									pidTable[6] = ((((int)mpaHeader[0] & 0x000000FF) << 8) | mpaHeader[1] & 0x000000FF);
									pidTable[7] = ((((int)mpaHeader[2] & 0x000000FF) << 8) | mpaHeader[3] & 0x000000FF);
									audioHeaderFound = true;
								}
							}
						}
					}
					return;
				}

				if(!sequenceHeaderFound) {
					sequenceHeader = streamParser.getHeader(2, packet);
					sequenceHeaderFound = sequenceHeader != null;
					// createGraph copies exactly this many bytes after the 16 PID bytes.
					if(sequenceHeaderFound) extraDataLength = sequenceHeader.length;
					return;
				}
			}
		} else if(!streamTypeKnown) {
			check = streamParser.getHeader(32, packet);
			if(check != null || probeCount++ > 50) {
				isMpeg4 = (check != null);
				if(isMpeg4) pidTable[3] = 0x00000010;
				else isMpeg2 = true;
				probeCount = 0;
				streamTypeKnown = true;
			}
			return;
		} else if(isMpeg4) {
			if(!vopFound) {
				objectLayerHeader = streamParser.getHeader(16, packet);
				vopFound = objectLayerHeader != null;

				if(vopFound) {
					extraDataLength = streamParser.parseInt(16, objectLayerHeader, 4323);
					if(extraDataLength < 0 ) extraDataLength = objectLayerHeader.length;
					// The length is stored as a byte, so values above 127 read back negative and
					// values above 255 wrap.
					objectLayerHeader[0] = (byte)extraDataLength;
				}
				return;
			}
		}
		if(transport != 2) cjs.putSample(new JSampleBuffer(packet, 0, packet.length, -1, sampleIndex++, -1, 0));
		} catch(Exception e) {
		}
	}
	
	/**
	 * Reads the next block of data from the network.
	 * 
	 * @return	the data read, or null on error
	 */		
	public byte[] read() {
		try{
		if(isDatagram) {
			// Assembles readBuffer from whole datagrams of packetSize bytes. This needs
			// readBuffer.length to be a multiple of packetSize; otherwise the last copy fails and
			// null is returned.
			if(packetSize < readBuffer.length) {
				while(datagramOffset < readBuffer.length) {
					ds.receive(packet);
					System.arraycopy(packet.getData(), 0, readBuffer, datagramOffset, packetSize);
					datagramOffset += packetSize;
				}
				datagramOffset = 0;
				try {
					Thread.currentThread().sleep(1);
				} catch(Exception e) { }
				return readBuffer;
			} else {	
				ds.receive(packet);
				try {
					Thread.currentThread().sleep(1);
				} catch(Exception e) { }
				return packet.getData();
			}
		} else {
			int read = 0, avail = 0;
			if((avail = bufIn.available()) < readBuffer.length) {
				int i = 0;
				// reads byte by byte until the buffer is full
				do {
					if(i >= readBuffer.length) return readBuffer;
					readBuffer[i++] = (byte)bufIn.read();
				} while(i < readBuffer.length);
				try {
					Thread.currentThread().sleep(1);
				} catch(Exception e) { }
			} else {
				bufIn.read(readBuffer, 0, readBuffer.length);
			}
			return readBuffer;
		}
		} catch(Exception e) {
		}
		return null;
	}

	/*
	 * Thread reading data packets from network and processing them.
	 */
	final class StreamReader extends WakeableThread {
		/**
		 * running is set before the thread starts so that run() does not exit at once.
		 */
		StreamReader(URL u) {
			running = true;
			readBuffer = new byte[dataBufferSize];
		}
		
		public final void run() {
			while(running) {
				try {
					synchronized(this) {
					// graph is only dereferenced while paused, so reading works before createGraph
					// as long as the source is not paused.
					while(sourcePaused && graph.getActive()) {
						this.wait();
					}
					}
					int n = 0, r;
					while(n < 1316 && (r = bufIn.read(packetBuffer, n, 1316-n)) > 0) n += r;
					if(n < 1316) {running = false; break;}
					processPacket(packetBuffer);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
