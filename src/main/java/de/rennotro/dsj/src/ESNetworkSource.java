/*
 * Receives an MPEG-2 video elementary stream over UDP, unicast or multicast, and passes each
 * complete picture as a sample into a filter graph. The constructor opens the socket, starts a
 * PacketReceiver thread, and then blocks until that thread has reported an extension header and a
 * sequence header, or until the wait times out. After the first packet, which is only measured,
 * processPacket collects the headers and then hands the data to handlePacket. handlePacket buffers
 * bytes in sBuffer and cuts them at picture start codes. createGraph builds the media type from
 * the captured sequence header.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

/**
 * Elementary Stream via UDP reception.
 */

@SuppressWarnings("unused")
public class ESNetworkSource extends NetworkSource {

	private DSMediaType mediaType;
	/**
	 * running keeps the receiver loop alive; the two found flags are set on the receiver thread
	 * and polled by waitForHeaders on the constructing thread.
	 */
	private boolean running, initialized = false, waitForHeaders = true, sequenceHeaderFound, extensionFound, 
						multicast, packetSizeKnown;
	/**
	 * sequenceHeaderLength stays -1 until a sequence header arrives, and createGraph sizes the
	 * format block from it.
	 */
	private int packetSize = 1316, sequenceHeaderLength = -1, headerAttempts, sampleIndex;
	
	private static String versionString = "dsj_ESNetworkSource (" + DSEnvironment.getJarVersion() + ")";
	private static int recvBuffSize = 32768, defaultBuffSize = 1560;
	
	private long waitedMillis;
	private byte[] sequenceHeader, extensionHeader;
	/**
	 * Holds bytes of the current picture; buffPos counts the valid bytes in it.
	 */
	private byte[] sBuffer = new byte[50000];
	private int buffPos = 0;
	
	/**
	 * duration is the frame time in milliseconds; the default of 33 is replaced by a value derived
	 * from the sequence header.
	 */
	private int timestamp, duration = 33;

	/**
	 * Create NetworkSource.
	 * 
	 * @param path String indicating local IP and port
	 * @param type not used
	 * @param pcl optional PropertyChangeListener that receives the source's events
	 */
	public ESNetworkSource(String path, int type, PropertyChangeListener pcl) throws Exception {
		sourceType = 16;
		this.path = path;
		this.pcl = pcl;
		nativeCallbacks = true;
		
		timeout = TIMEOUT;
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		sendEvent(1);
		
		if(agentName != null) versionString = agentName + " ( " + versionString + " )";
		mediaType = new DSMediaType(DSMediaType.MT_VIDEO, DSMediaType.VST_MPEG2, DSMediaType.MPEG2_VIDEO_INFO);
				
		// Host is path element 1 and port is element 2, with the given fallbacks; this call
		// returns only after the header wait finishes.
		openSocket(Integer.parseInt(getPathElement(path, 2, "1234")), getPathElement(path, 1, "127.0.0.1"));
		
	}
	

	@Override
	public DSGraph createGraph(int flags) {
		return createGraph(flags, null, null);
	}


	@Override
	public DSGraph createGraph(int flags, DSFilterInfo renderer, DSFilterInfo deint) {
		
		graph = DSGraph.createFilterGraph(flags, pcl);
				
		// A filter named "none", in any case, is skipped; a failed add is reported and the graph
		// is still built.
		if(renderer != null && !renderer.getName().equalsIgnoreCase("none"))
			try {	graph.addFilterToGraph(renderer); } catch(Exception e) { reportError(-12, 12); }
		
		if(deint != null && !deint.getName().equalsIgnoreCase("none"))
			try {	graph.addFilterToGraph(deint); } catch(Exception e) { reportError(-12, 12); }

		// These defaults stay in effect only when no sequence header was captured.
		mediaType.configureVideoType(720, 480, 24, 29.97f);
		// The sequence header is copied after 16 leading bytes, so a 12-byte header gives a
		// 28-byte block; without a header the block is 22 bytes.
		byte[] ff = new byte[sequenceHeaderLength < 0 ? 22 : 16 + sequenceHeaderLength];
		if(sequenceHeader != null) {
			System.arraycopy(sequenceHeader, 0, ff, 16, sequenceHeaderLength);
			mediaType.setWidth(streamParser.parseInt(BitstreamParser.MPEG_SEQ, sequenceHeader, 0, sequenceHeader.length, BitstreamParser.SEQ_WIDTH));
			mediaType.setHeight(streamParser.parseInt(BitstreamParser.MPEG_SEQ, sequenceHeader, 0, sequenceHeader.length, BitstreamParser.SEQ_HEIGHT));
			mediaType.setFrameTime(duration);
			mediaType.setExtendedField(DSMediaType.VX_INTERLACE, 0x01);
		}
		mediaType.setFormatBlock(ff);
		
		// handlePacket pushes pictures into cjs; before this assignment, putSample fails inside
		// its try and the picture is dropped.
		cjs = graph.insertCompressedSourceFilter(2, mediaType, this); 
		
		graph.addPropertyChangeListener(cjs);
		
		if(pcl != null) graph.addPropertyChangeListener(pcl);
		
		filters = new CompressedJavaSource[] {cjs};

		graph.setupComplete();

		sendEvent(8);
		return graph;
	}
	
	@Override
	public DSMediaType[] getMediaTypes() {
		return (mediaType == null) ? null : new DSMediaType[] {mediaType};
	}

	/**
	 * Close Source and clean up.
	 */
	@Override
	public void closeSource(boolean cleanUp) {
		try {
			// Runs even without cleanUp; any exception, such as cjs never having been created, is
			// ignored.
			cjs.shutDown(cleanUp);
		} catch(Exception e) {}
		if(cleanUp) {
			// Clearing running and then closing the socket makes a blocked receive throw, which
			// ends the receiver loop.
			running = false;
			closed = true;
			try {	out.close(); } catch(Exception e) {}
			try {	in.close(); } catch(Exception e) {}
			try {	if(multicast) mcsocket.close(); else ds.close(); } catch(Exception e) {}
			sendEvent(12);
		}
	}	

	private void openSocket(int port, String host) throws Exception {
		if(DSJUtils.isMulticast(host)) {
			multicast = true;
			mcsocket = new MulticastSocket(port);
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			// When no interface was preset, searches for the interface that holds the local host's
			// address.
			if(theInterface == null) {
				// pick the interface that carries the local host address
				boolean found = false;
				while(nifs.hasMoreElements() && !found) {
					theInterface = nifs.nextElement();
					try {
						Enumeration<InetAddress> iads = theInterface.getInetAddresses();
						while(iads.hasMoreElements()) {
							InetAddress interf = iads.nextElement();
							if(interf != null && interf.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress())) {	
								found = true;
								DSJUtils.log(5, "ES multicast, using interface: " + theInterface);
								break;
					            
							}
						}
					} catch(Exception e) {}
				}
				// With no match, the interface stays unset and setNetworkInterface is skipped.
				if(!found) theInterface = null;
			} else {
				Enumeration<InetAddress> iads = theInterface.getInetAddresses();
				if(iads.hasMoreElements()) address = iads.nextElement();
			}
			address = InetAddress.getByName(host);
			// A receive timeout of a third of the timeout keeps the receiver loop cycling, so it
			// can count silent intervals.
			mcsocket.setSoTimeout(timeout / 3);
			if(theInterface != null) mcsocket.setNetworkInterface(theInterface);
			mcsocket.joinGroup(address);
			DSJUtils.logln(5, "multicast, connected to: " + address + ", port: " + port);
			mcsocket.setReceiveBufferSize(recvBuffSize);
		} else {
			ds = new DatagramSocket(port, InetAddress.getByName(host));
			ds.setReceiveBufferSize(recvBuffSize);
			ds.setSoTimeout(timeout / 3);
		}

		sendEvent(2);

		byte[] buff = new byte[32768];
		packet = new DatagramPacket(buff, buff.length);
		
		// Started before waiting, because the headers are detected on the receiver thread.
		new Thread(new PacketReceiver()).start();
		
		waitForHeaders();
	}
	
	/**
	 * Polls in 100 ms steps, in two phases of up to TIMEOUT each: first the extension header, then
	 * the sequence header. This matches the order in which processPacket looks for them, so the
	 * worst case is about twice TIMEOUT.
	 */
	private void waitForHeaders() {
		if(waitForHeaders) {
			while(!extensionFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {
					// ignore
				}
			}
			waitedMillis = 0;
			waitedMillis = 0;
			if(!sequenceHeaderFound) DSJUtils.logln(5, "ESNetworkSource: waiting for sequence header");
			while(!sequenceHeaderFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch(InterruptedException ie) {
					// ignore
				}
			}
			if(!sequenceHeaderFound) DSJUtils.logln("no sequenceHeader found!!");
		}
	}
	
	/**
	 * Processes incoming packets: collects the extension and sequence headers
	 * first, then passes the data on to handlePacket.
	 * @param buff packet data
	 * @param pLen number of valid bytes in buff
	 */
	final void processPacket(byte[] buff, int pLen) {
		try {
			// waitForHeaders
			if(waitForHeaders) {
				if(!extensionFound) {
					extensionHeader = streamParser.getHeader(BitstreamParser.MPEG_EXT, buff);
					headerAttempts ++;

					// After more than 50 packets without an extension header, a fixed header is
					// substituted so that startup can continue.
					if(headerAttempts > 50) extensionHeader = new byte[] {0x00, 0x00, 0x01, (byte)0xb5, 0x14, (byte)0x82, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
					extensionFound = (extensionHeader != null);
					return;
				}
				if(!sequenceHeaderFound) {
					sequenceHeader = streamParser.getHeader(BitstreamParser.MPEG_SEQ, buff);
					sequenceHeaderFound = (sequenceHeader != null);
					
					if(sequenceHeaderFound) {
						sequenceHeaderLength = sequenceHeader.length;
						// The parsed rate is read as hundredths of a frame per second: 2997 gives
						// 29.97, so duration is 33 ms.
						duration = (int)(1000f / (streamParser.parseInt(BitstreamParser.MPEG_SEQ, sequenceHeader, 0, sequenceHeader.length, BitstreamParser.SEQ_FR) / 100f));
						DSJUtils.dump(7, "Sequence header", sequenceHeader);
					}
					return;
				}
			}
			
			handlePacket(buff, 0, pLen);
		} catch(Exception e) {
		}
	}
	
	public boolean handlePacket(byte[] buff, int offset, int pLen) {
		// The scan restarts 3 bytes before the old end, so it finds a start code split across
		// packets. On an empty buffer it starts at 1, so the picture's own start code at offset 0
		// is not matched.
		int pos = buffPos > 3 ? buffPos - 3 : 1;
		
		while(buffPos + pLen > sBuffer.length) {
			growFrameBuffer(buffPos);
		}
		System.arraycopy(buff, 0, sBuffer, buffPos, pLen);
		buffPos += pLen;
		
		while(pos <= buffPos - 4) {
			// The bytes 00 00 01 00 are the MPEG picture start code; everything before it is one
			// complete picture.
			if(sBuffer[pos] == 0 && sBuffer[pos + 1] == 0 && sBuffer[pos + 2] == 1 && sBuffer[pos + 3] == 0) {
				// Timestamps advance by duration for each picture (33, 66, 99 ...); a zero
				// duration gives 0.
				int mSampleTime = duration > 0 ? timestamp += duration : 0;
				// Reads the 3-bit picture coding type that follows the 10-bit temporal reference
				// in the picture header at the start of the buffer.
				int mSampleType = (sBuffer[5] & 0xff) >> 3 & 7;
				
				DSJUtils.dump(7, "picture complete, size " + pos + " time " + mSampleTime + " frameType " + mSampleType, sBuffer, 0, 64);
				try {
					// Only coding type 1, an intra-coded picture, passes 1 as the last argument.
					cjs.putSample(new JSampleBuffer(sBuffer, 0, pos, mSampleTime, sampleIndex++, -1, mSampleType == 1 ? 1 : 0));
				} catch(Exception e) {}

				// The next picture's start code moves to offset 0; the pos++ below then resumes
				// the scan at 1.
				buffPos -= pos;
				System.arraycopy(sBuffer, pos, sBuffer, 0, buffPos);
				pos = 0;
			}
			pos++;
		}
		
		return true;
	}
	
	private void growFrameBuffer(int position) {
		byte[] tmp = new byte[position];
		System.arraycopy(sBuffer, 0, tmp, 0, position);
		// The buffer grows by a factor of 1.2 (50000 to 60000), and the first position bytes are
		// kept.
		sBuffer = new byte[(int)(sBuffer.length * 1.2f)];
		System.arraycopy(tmp, 0, sBuffer, 0, position);
	}
	
	final class PacketReceiver extends Thread {
		private int timeoutCount;
		private ESNetworkSource parent;
		
		private PacketReceiver() {
			parent = ESNetworkSource.this;
			// running is set here, so the loop runs as soon as the thread starts.
			running = true;
		}
		
		@Override
		public final void run() {
			
			while(parent.running) {
				try {
					if(parent.multicast) parent.mcsocket.receive(parent.packet);
					else parent.ds.receive(parent.packet);
					

					// The first datagram only sets packetSize and is not processed.
					if(!packetSizeKnown) {
						packetSize = parent.packet.getLength();
						packetSizeKnown = true;
					}  else {
						timeoutCount = 0;
						processPacket(parent.packet.getData(), parent.packet.getLength());
					}
				} catch(SocketTimeoutException ste) {
					timeoutCount++;
					// Three consecutive timeouts fire a no-data event, and then the count
					// restarts.
					if(timeoutCount > 2) {
						fireEvent(new String[] {String.valueOf(parent.getID()), "-1", String.valueOf(128), "SocketTimeoutException: no more data received"}, 152);
						timeoutCount = 0;
					}					
				} catch(SocketException se) {
					// Closed, reset or aborted sockets end the loop; other socket errors let it
					// retry.
					if(se.getMessage().indexOf("socket closed") != -1 ||
							se.getMessage().indexOf("connection reset") != -1 ||
							se.getMessage().indexOf("connection abort") != -1) parent.running = false;
				} catch(Exception e) {
					e.printStackTrace();
				}

			}			
		}	
	}


}
