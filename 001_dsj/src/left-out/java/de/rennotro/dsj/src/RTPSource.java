/*
 * Receives RTP datagrams for at most two URLs and turns each distinct payload type into an
 * RTPChannel whose bytes feed a compressed source filter in a DSGraph. init starts a background
 * thread that opens one receive socket per URL, joining the group for multicast hosts. That thread
 * then waits until every socket has seen data, shrinking numChannels or failing once TIMEOUT
 * passes. Each ReceiveThread parses the RTP header, finds or creates the channel for its payload
 * type and passes payload bytes to it one at a time; packets with payload types 72 to 76 go to the
 * RTCP handler instead. createGraph blocks until filterCount, which createSourceFilter increments,
 * reaches numChannels, then collects the filters, finishes graph setup and starts RTCP. A
 * NoDataTask then watches the dataReceived flag that receive threads set and signals end of stream
 * after a run of idle ticks.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Receives RTP streams (unicast or multicast) and feeds them into a DSGraph via compressed source filters.
 */

public class RTPSource extends NetworkSource {
		
	/**
	 * One ReceiveThread per opened socket, added in URL order by resolveStreams; closeSource shuts
	 * them all down and empties the list.
	 */
	private Vector rtpThreads = new Vector();
	private RTCPHandler rtcpHandler;
	/**
	 * RTPChannel objects, one per distinct RTP payload type seen on any socket, created lazily
	 * from the receive threads by findOrCreateChannel; a channel's position in this list is its
	 * index.
	 */
	private Vector channels = new Vector();	
	
	/**
	 * Static, so the value set by setMinBufferTime or by a FlushTask applies to every RTPSource
	 * instance.
	 */
	static private int minBufferTime = 500;
	/**
	 * Milliseconds spent in the resolve wait loop, grown by 100 per pass and compared with
	 * TIMEOUT.
	 */
	private int waitedMillis;	
	private int sequence = 0, rtcpPort = 8080, port;
	private String[] urls;
	private int[] ports, localPorts;
	/**
	 * Per-URL flags, set by each ReceiveThread on its first datagram and counted by
	 * resolveStreams.
	 */
	private boolean[] resolved;
	private String firstUrl, host;	
	private boolean allResolved, multicast, dataReceived;
	private Socket[] sockets;
	/**
	 * Set by the resolver thread on failure; volatile because createGraph polls it from another
	 * thread.
	 */
	private volatile boolean resolveFailed;
	
	/**
	 * Creates a source for the given rtp urls using the default local ports.
	 * @param paths specifying the sources. Only rtp access is supported right now.
	 * @param pcl PropertyChangeListener for events from system
	 */
	public RTPSource(String[] paths, PropertyChangeListener pcl) {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		init(paths, null, pcl);
	}
	
	/**
	 * Creates a source for the given rtp urls.
     * @param paths specifying the sources. Only rtp access is supported right now.
	 * @param localPorts desired local ports for the connections
	 * @param pcl PropertyChangeListener for events from system
	 */
	public RTPSource(String[] paths, int[] localPorts, PropertyChangeListener pcl) {
		String userAgent = "User-Agent: dsj_RTPSource (" + DSEnvironment.getJarVersion() + ")";
		init(paths, localPorts, pcl);
	}
	
	/**
	 * Checks the URL count, sizes the per-URL arrays from it and starts resolving on a separate
	 * thread; numChannels starts as the URL count and may shrink later. Without localPorts the
	 * unicast sockets bind to 8080 and 8082, one for each of the at most two URLs.
	 */
	private void init(String[] paths, int[] localPorts, PropertyChangeListener pcl) {
		this.urls = paths;
		if(this.urls.length > 2) {
			throw new DSJException("RTPSource, no more than 2 streams per session", -1);
		}
		
		mediaKind = 8;
		streamIndex = 0;
		
		firstUrl = urls[0];
		path = urls[0];
		if(localPorts != null) {
			this.localPorts = localPorts;
		} else {
			this.localPorts = new int[]{8080, 8082};
		}		
		this.pcl = pcl;
		if(agentName.length() > 0) {
			String userAgent = "User-Agent: " + agentName + " (dsj_RTP_SOURCE - " + DSEnvironment.getJarVersion() + ")";
		}
		
		numChannels = urls.length;
		sockets = new Socket[numChannels];

		resolved = new boolean[numChannels];
		ports = new int[numChannels];
		sendEvent(1);
		final Runnable server = new Runnable() {
			public final void run() {
				try {
					// Runs on its own thread so the constructor returns at once; any exception
					// thrown while resolving is reported here, the source is closed and
					// createGraph stops waiting.
					resolveStreams();
				} catch (Exception e) {
					reportError(e.toString(), 12);
					closeSource(true);
					resolveFailed = true;
				}
			}
		};
		new Thread(server).start();
	}
	
	/**
	 * Sets the minimum buffer time.
	 * @param minBufferTime minimum amount in milliseconds before buffered play can start
	 */
	static public void setMinBufferTime(int minBufferTime) {
		RTPSource.minBufferTime = minBufferTime;
	}
	
	/**
	 * @return number of milliseconds worth to pre-receive before buffered play can start
	 */
	public int getMinBufferTime() {
		return minBufferTime;
	}

	/**
	 * Opens receive sockets for all urls and waits until data arrives on each of them.
	 * @throws IOException
	 */
	private boolean resolveStreams() throws IOException {
		
		// For each URL the host and port come from parseAddress, and a URL without a port gets
		// 554; ports[i] keeps the remote port for the RTCP setup in startRtcp.
		for(int i = 0; i < urls.length; i++) {
			host = parseAddress(urls[i], 1);
			port = Integer.parseInt(parseAddress(urls[i],2));
			ports[i] = port;
			multicast = DSJUtils.isMulticast(host);
			if(multicast) {
				MulticastSocket msocket = new MulticastSocket(port);
				
				Enumeration nis = NetworkInterface.getNetworkInterfaces();
				Enumeration ipAddresses;
				InetAddress ip = null;
				while ( nis.hasMoreElements() ) {
					theInterface = (NetworkInterface)nis.nextElement();
					ipAddresses = theInterface.getInetAddresses();
					// Takes only the first address of each interface; the loop stops at the
					// interface whose first address equals the local host address, otherwise ip
					// ends as the first address of the last interface that has one.
					if (!ipAddresses.hasMoreElements()) continue;
					ip = (InetAddress)ipAddresses.nextElement();
					if(ip != null && ip.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
						break;
					}
				}
				msocket.setInterface(ip);
				// Joining the group on the chosen interface lets the socket, bound to the stream's
				// own port, receive the multicast datagrams.
				address = InetAddress.getByName(host);
				msocket.joinGroup(address);
				ReceiveThread rt = new ReceiveThread( msocket, i);
				rtpThreads.add(rt);
				rt.start();
			} else { /* unicast */
				// The unicast socket binds the local port for this URL index and is connected to
				// the remote host and port, so Java delivers only datagrams from that peer.
				DatagramSocket socket = new DatagramSocket(localPorts[i]);
				socket.connect(InetAddress.getByName(host), port);
				rtpReceiver = new ReceiveThread( socket, i);
				rtpThreads.add(rtpReceiver);
				rtpReceiver.start();
			}
			sendEvent(2);
		}
		
		// Polls every 100 ms. Once waitedMillis exceeds TIMEOUT with one of two URLs resolved,
		// numChannels drops to 1, the error is reported and the method still returns true; with
		// none resolved the loop breaks and the exception below is thrown.
		while (!allResolved) {
			int tally = 0;
			for (int i = 0; i < urls.length; i++)
				if (resolved[i])
					tally++;
			
			allResolved = (tally == urls.length);

			try {
				waitedMillis += 100;
				
				if (waitedMillis > TIMEOUT) {
					if (tally == 0) {
						break;
					} else {
						numChannels = tally;
						reportError("not all streams could be resolved", 12);
						return true;
					}
				}
				Thread.currentThread().sleep(100);
			} catch (Exception e) {}
		}

		// The exception reaches the resolver thread's catch in init, which reports it, closes
		// again and sets resolveFailed so createGraph stops waiting.
		if (!allResolved) {
			closeSource(true);
			throw new DSJException("no data received for " + (TIMEOUT/1000.0f) + " seconds", -950);
		}
		return true;
	}

	/**
	 * Stops delivery, closes the channels, the RTCP handler and each receive thread's socket, then
	 * cancels the timer; exceptions are swallowed so a partly opened source can still be closed.
	 */
	public void closeSource(boolean disconnect) {
		try {
			
			deliver = false;
			for (int i = 0; i < channels.size(); i++) (
				(RTPChannel)channels.get(i)).close();
						
			if (rtcpHandler != null) rtcpHandler.close();

			// Receive threads are shut down whether all, some or no streams resolved.
			for (int i = 0; i < rtpThreads.size(); i++) {
				((ReceiveThread)rtpThreads.get(i)).shutdown();
			}
			rtpThreads.removeAllElements();
			for (int i = 0; i < sockets.length; i++) if (sockets[i] != null) sockets[i].close();

			if(timer != null) timer.cancel();
			DSJUtils.logln(2, "RTPSource closed");
		} catch (Exception e) {}
	}

	/**
	 * @return the time of the source source in milliseconds
	 */
	public int getSourceTime() {
		// Reports the furthest point delivered: the largest last-sent time over all channels, or 0
		// when no channel exists yet.
		sourceTime = 0;
		for(int i = 0; i < channels.size(); i++) {
			sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		}
		return sourceTime;
	}
	
	/**
	 * Schedules a flush of the buffers of all source filters; the given time is not used.
	 * @param milliSeconds the requested time
	 */
	public void setSourceTime(int milliSeconds) {
		// Cancelling the pending task keeps at most one flush queued when seeks come in quick
		// succession.
		if(seekTask != null) {
			seekTask.cancel();
			seekTask = null;
		}
		seekTask = new FlushTask(milliSeconds);
		
		scheduleTask(seekTask, 1000, -1);
	}
	
	public void setSourceRate(float rate) {
		if (!getBuffered())
			return;
		
	}
	
	/**
	 * @param renderMode render mode for the graph to build
	 * @return the DSGraph connected to the RTPSource
	 */
	public DSGraph createGraph(int renderMode) {
				
		// On the first call the graph is built here with flag 0x200 added to renderMode; later
		// calls, or a graph already made by createSourceFilter, take the else branch.
		if (graph == null) {
			graph = DSGraph.createFilterGraph(renderMode | 0x200, pcl);

			// Blocks until every expected channel has created its source filter or resolving
			// fails; otherwise numChannels <= 0 keeps it waiting.
			while (!resolveFailed && (numChannels <= 0 || filterCount < numChannels))
				try {
					Thread.currentThread().sleep(100);
				} catch (Exception e) {}
			
			if (resolveFailed || channels.size() == 0) {
				graph.dispose();
				throw new DSJException("RTSPSource could not resolve streams",-1);
			}
			// Only channels that already hold a source filter are copied, packed from index 0, so
			// trailing slots stay null when fewer channels than numChannels have filters.
			filters = new CompressedJavaSource[numChannels];
			RTPChannel[] rc = new RTPChannel[numChannels];
			
			int startIndex = 0;
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[startIndex] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rc[startIndex++] = (RTPChannel)channels.get(i);
				}
			}

			graph.setupComplete();
			graph.stop();

			
			sendEvent(7);
			// RTCP starts only after the filters exist, since startRtcp passes on just the
			// channels that have one.
			if(rtcpHandler == null) startRtcp();
			
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {}
		} else {
			int startIndex = 0;
			// The wait runs only if no filter exists yet and ends once every known channel has
			// one; with no channels it does not wait at all.
			if (filterCount == 0) {
				while (filterCount < channels.size())
					try {
						Thread.currentThread().sleep(100);
					} catch (Exception e) {}
			}
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] rc = new RTPChannel[channels.size()];
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[startIndex] = ((RTPChannel)channels.get(i)).getSourceFilter();
					rc[startIndex++] = (RTPChannel)channels.get(i);
				}
			}
			// A graph built by createSourceFilter got no listener, so pcl is attached here.
			if (pcl != null)
				graph.addPropertyChangeListener(pcl);
			// Setup and event 7 are repeated only for a graph that is not yet active.
			if (!graph.getActive()) {
				graph.setupComplete();
				graph.stop();
				
				sendEvent(7);
			}
			if(rtcpHandler == null) startRtcp();
		}
		return graph;
	}
	
	/**
	 * Builds an RTCPHandler for the first URL and gives it the remote RTP ports and the channels
	 * with filters. On success it sends packet 202 and starts the periodic NoDataTask; on failure
	 * rtcpHandler is reset to null so the next createGraph call tries again.
	 */
	private void startRtcp() {
		try {
			RTPChannel[] rc = new RTPChannel[numChannels];
			int startIndex = 0;
			for (int i = 0; i < channels.size(); i++) {
				if (((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					rc[startIndex++] = (RTPChannel)channels.get(i);
				}
			}
			rtcpHandler = new RTCPHandler(firstUrl, true);
	
			// URLs beyond the number of channels get port -1, so the handler is told there is no
			// channel for them.
			if(channels.size() < ports.length) {
				for(int i = channels.size(); i < ports.length; i++) {
					ports[i] = -1; /* no channel for this stream */
				}
			}
			if (rtcpHandler.createRTCPChannels(rtcpPort, ports, rc)) {
				rtcpHandler.sendRTCP(202); /* SDES */
				scheduleTask(new NoDataTask(), 0, 1000);
			} else rtcpHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String parseAddress(String addrRaw,int addr) {
		int j;
		if ((j = addrRaw.indexOf("//")+2) == 1) j = 0;
		switch(addr) {
			case 0: return addrRaw.substring(0, j);
			case 1:
				try {return (addrRaw.substring(j, addrRaw.indexOf(":", j)));}
				catch(Exception ec){return (addrRaw.substring( j, addrRaw.indexOf("/", j )));}
			case 2:
				try{
					if(addrRaw.indexOf(":",j)<0) return "554";
					else return addrRaw.substring(addrRaw.indexOf(":",j)+1, addrRaw.length());
				} catch(Exception e) {
					return "554";
				}
			default: return "?";
		}	
	}

	/**
	 * Maps a payload type number to the four-character code used to build the media subtype;
	 * unlisted types return null.
	 */
	private static String payloadFormatName(int payloadType) {
		switch (payloadType) {
			case 0: return "PCMU";
			case 1: return "1016";
			case 2: return "G721";
			case 3: return "GSM ";
			case 4: return "G723";
			case 5: return "DVI4";
			case 6: return "DVI4";
			case 7: return "LPC ";
			case 8: return "PCMA";
			case 9: return "G722";
			case 10: return "L16 ";
			case 11: return "L16 ";
			case 12: return "QCEL";
			case 13: return "CN  ";
			case 14: return "MPA ";
			case 15: return "G728";
			case 16: return "DVI4";
			case 17: return "DVI4";
			case 18: return "G729";
			case 26: return "JPEG";
			case 28: return "nv  ";
			case 31: return "H261";
			case 32: return "MPV ";
			case 33: return "MP2T";
			case 34: return "H263"; 
			default: return null;
		}
	}
	
	/**
	 * Waits up to 4000 ms for createGraph to build the graph, otherwise builds one itself with
	 * flag 512 and no listener. Each call increments filterCount, which createGraph's wait loop
	 * compares with numChannels.
	 */
	public CompressedJavaSource createSourceFilter(int streamStatus, DSMediaType spec) {
		if (state != 5)
			setState(5, -150);
		
		long start = System.currentTimeMillis();

		while (graph == null && System.currentTimeMillis() - start < 4000) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {}
		}
		if (graph == null)
			graph = DSGraph.createFilterGraph(512, null);
		DSJUtils.logln(3, "creating source filter for: " + spec.toString());
		
		CompressedJavaSource jsf = graph.insertCompressedSourceFilter(2, spec, this);
		
		filterCount++;

		return jsf;
	}
	
	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}
			
	/**
	 * A failing channel ends the whole session: the error is reported, every stream is closed and
	 * the graph disposed.
	 */
	public void notifyChannelFailure(int streamID, int exSourceRate, String reason) {
		reportError(reason, 12);
		closeSource(true);
		graph.dispose();
	}
	
	/**
	 * The payload type is the second header byte masked with 0x7f, so a second byte of 200 to 204
	 * becomes 72 to 76; packets in that range are refused here, and the receive loop hands them to
	 * the RTCP handler.
	 */
	static boolean isSupportedPayload(int payloadType) {
		if (payloadType >= 72 && payloadType <= 76) return false;
		return true;
	}
	
	/**
	 * Channels are keyed by payload type, so one socket can yield several channels, and equal
	 * types on two sockets share one. Types up to 18 get 1 as the first DSMediaType argument,
	 * higher ones 0; the channel's name is its 1-based position and its index the 0-based one.
	 */
	private RTPChannel findOrCreateChannel(int payloadType) {
		RTPChannel rc;
		for (int i = 0; i < channels.size(); i++) {
			rc = (RTPChannel)channels.get(i);
			if (rc.getPayloadType() == payloadType) return rc;
		}

		rc = new RTPChannel(this, String.valueOf(channels.size()+1), payloadType, channels.size());
		DSMediaType sampleFormat = null;
		if(payloadType <= 18) sampleFormat = new DSMediaType(1, DSJUtils.subTypeFromFCC(payloadFormatName(payloadType)), -1);
		else sampleFormat = new DSMediaType(0, DSJUtils.subTypeFromFCC(payloadFormatName(payloadType)), -1);
		rc.setMediaType(sampleFormat);
		rc.setSDPCodecInfo(String.valueOf(payloadType));

		channels.addElement(rc);

		return rc;
	}

	/**
	 * Passes -1 for timestamp, length and sequence to each channel, then sends RTCP packet 203 and
	 * event -1; a missing handler's exception is ignored so the event is still sent.
	 */
	private void sendEof() {

		for (int i = 0; i < channels.size(); i++)
			((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);

		try {
			rtcpHandler.sendRTCP( 203 );
		} catch ( Exception e ) {}
		sendEvent( -1 );
	}
	
	/**
	 * Receives datagrams from one socket and splits each into header and payload bytes;
	 * channelIndex is the URL index, not the index of an RTPChannel.
	 */
	final class ReceiveThread extends c {

		private boolean running, skipping;
		private int channelIndex, headerLength, count;
		private RTPChannel channel;
		private DatagramSocket socket;
		private DatagramPacket packet;

		ReceiveThread( DatagramSocket socket, int channelIndex) {
			this.channelIndex = channelIndex;
			this.socket = socket;
			// DatagramSocket truncates datagrams longer than 1500 bytes, and the one packet object
			// is reused for every receive.
			byte[] buffer = new byte[ 1500 ];
			packet = new DatagramPacket( buffer, buffer.length );
			running = true;
		}
		
		/**
		 * Closing the socket makes a blocked receive throw, and with running already false the
		 * loop then ends.
		 */
		final void shutdown() {
			running = false;
			socket.close();
		}
		
		public final void run() {

			while (running) {
				try {	
					// Blocks in wait() on this thread object while the source is paused and the
					// graph is active.
					synchronized (this) { while (sourcePaused && graph.getActive()) wait(); }
					socket.receive(packet);

					// Any datagram, even one dropped below, marks the URL resolved and counts as
					// data for NoDataTask.
					resolved[channelIndex] = true;
					dataReceived = true;

					int len = packet.getLength();
					byte[] b = packet.getData();

					for (int i = 0; i < len; i++) {

						if (i == 0 && (b[i] & 0x80) != 0) {  /* RTP header */
							// A header needs 12 bytes plus 4 per CSRC entry; shorter packets are
							// dropped whole.
							if (len < 12 + ((b[i] & 0xf) << 2)) break;
							// The timestamp is bytes 4 to 7, big-endian; the marker is the top bit
							// and the payload type the low 7 bits of byte 1.
							int ts = (0xff & b[i + 4]) << 24 | (0xff & b[i + 5]) << 16 | (0xff & b[i + 6]) << 8 | 0xff & b[i + 7];
							boolean marker = (b[i+1] & 0x80) != 0;
							int payloadType = (b[i + 1] & 0xff) & 0x7f;
							
							if (isSupportedPayload(payloadType)) {
								skipping = false;

								int csrcCount = b[i] & 0xf;
								int seq = (0xff & b[2]) << 8 | 0xff & b[3];

								try {
									channel = findOrCreateChannel(payloadType);
							
									if (channel != null) {
										// The SSRC from bytes 8 to 11 is stored only once, on the
										// first packet of a channel whose SSRC is still -1.
										if(channel.getSSRC() == -1) {
											int ssrc =  (0xff & b[8]) << 24 | (0xff &b[9]) << 16 |(0xff &b[10]) << 8 |  0xff & b[11];
											channel.setSSRC(ssrc);
										}
										channel.prepareNextPacket(ts, len - 12, seq, marker);
									}
									else 
										DSJUtils.logln(2, "ERROR Channel is null " + payloadType);
								
								} catch (DSJException rtpEx) {
									// Any DSJException stops this thread, but only codes -1100 and
									// -950 are reported.
									if (rtpEx.getErrorCode() == -1100) {
										reportError(
											"ERROR no handler for rtp payload type: " + payloadType,
											12);
									} else if (rtpEx.getErrorCode() == -950) {
										reportError(rtpEx.toString(), 12);
									}
									shutdown();
									return;
								}

								// Skips the header in place. Example: with 2 CSRC entries
								// headerLength is 11 + 8 = 19, so i goes from 0 to 19 and the
								// loop's i++ lands on byte 20, the first payload byte.
								headerLength = 11+(csrcCount<<2);
								i += headerLength;
								count = 0;
							} else {
								// A refused payload type switches to skipping mode, so the rest of
								// this packet goes byte by byte to the RTCP handler for this URL
								// index.
								skipping = true;
								if (rtcpHandler != null) rtcpHandler.prepareNextPacket(channelIndex, len - 12);
							}
						} else if (!skipping) {
							// Payload bytes, and whole packets whose first byte lacks the top bit,
							// go one at a time to the last channel this thread used; count tracks
							// payload bytes since the last header.
							if (channel != null) {
								count++;
								channel.read(b[i]);
							}
						} else if (rtcpHandler != null)
							rtcpHandler.read(channelIndex, b[i]);
					}
				} catch (Exception e) {
					// Other receive or parse errors are ignored and the loop keeps running.
					if (e.toString().indexOf("socket closed") != -1)
						running = false;
				}
			}
		}
	}
	
	/**
	 * Flushing local buffer before a seek
	 */
	private final class FlushTask extends TimerTask {
		
		FlushTask(int seekTime) {
		}
		
		/**
		 * Each filter flushes its buffers, with true passed only for the last one, and flush() is
		 * called only when flushBuffers returns 0. Afterwards the static minimum buffer time
		 * becomes 5000 ms for every instance.
		 */
		public final void run() {
			try {
				for (int i = 0; i < filters.length; i++) {
					int ret = 0;
					if((ret = filters[i].flushBuffers(i == filters.length -1)) == 0) {
						filters[i].flush();
					}
				}
				setMinBufferTime(5000);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Signals end of media when no data has arrived for several ticks and
	 * periodically sends RTCP receiver reports.
	 */
	private final class NoDataTask extends TimerTask {

		/**
		 * ticks counts every run; idleTicks counts consecutive runs without data.
		 */
		private int idleTicks, ticks;
		
		public final void run() {
			try {
				ticks++;
			if (!dataReceived && !sourcePaused) {
				DSJUtils.logln(2, "no more data?");
				idleTicks++;
				// Example: five runs in a row without data raise idleTicks to 5, which exceeds 4,
				// so end of stream is sent and the task cancels itself; a single run with data
				// resets the count.
				if (idleTicks > 4) {
					DSJUtils.logln(2, "sending eof");
					sendEof();
					cancel();
					return;
				}
			} else {
				idleTicks = 0;
			}
			// Every tenth run sends RTCP packet 201; a missing handler's exception is ignored.
			if (ticks % 10 == 0) {
				try {
					rtcpHandler.sendRTCP( 201 );
				} catch ( Exception e ) {}
			}
			// Cleared on each run so the next run sees only data received since this one.
			dataReceived = false;
			} catch (Exception e) {}
		}
	}
}
