package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Vector;

/**
 * Reads an HTTP live stream (m3u playlists with MPEG-TS segments) and feeds the segment data
 * through a pipe into a {@linkplain TSNetworkSource}.
 */
public class HTTPStreamingSource extends HttpSegmentSource implements MPEGSource {
	private Source thisSource;
	private SubstreamInfo substreamInfo;
	
	TSNetworkSource tsSource;
	
	private String[] playlistSegments;
	private Vector segmentQueue = new Vector();
	private String userAgent = new StringBuilder("dsj_HTTPStreamingSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
	private String variantPath, currentSegmentPath, filePathNoName, fileName;
	private byte[] readBuffer = new byte[16384];
		
	private StreamReader reader;
	
	private int segmentBytesRead, segmentLength, segmentCounter = 1, bytesRead;
	private int headerLength, stallCount, bandwidth;
	private long waitedMillis;
	
	private DSGraph graph;
	
	boolean running;
	
	private boolean prebuffered;
	private boolean variantMode;
	private URL url;
	private FileOutputStream dumpStream;	
	PipedOutputStream pipeOut;
	PipedInputStream pipeIn;
	HttpSegmentSource parentSource;
	boolean sourceReady, live;
	long byteCounter;

    /**
     * Constructor for a new source wrapping a {@linkplain TSNetworkSource}.
     * If the protocol of the URL is not supported, a DSJException is thrown. 
     *
     * @param url			The URL of the m3u playlist. 
     * @param flags			Determines static operation properties.
     * @param pcl			A PropertyChangeListener to be informed about changes and new data from this source.
	 * @throws DSJException If the protocol of the URL is not supported.
     */
	public HTTPStreamingSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		DSEnvironment.getDebugLevel();
		this.pcl = pcl;
		this.flags = flags;
		thisSource = this;
		sendEvent(1);
		openUrl(url);
	}
	
    /**
     * Constructor for a new source wrapping a {@linkplain TSNetworkSource}, selecting the starting bandwidth.
     * If the protocol of the URL is not supported, a DSJException is thrown. 
     *
     * @param url			The URL of the m3u playlist. 
     * @param flags			Determines static operation properties.
     * @param startBandwidth The bandwidth to start with, negative values are raised to 0. See {@link #selectBandwidth(int)}.
     * @param pcl			A PropertyChangeListener to be informed about changes and new data from this source.
	 * @throws DSJException If the protocol of the URL is not supported.
     */
	public HTTPStreamingSource(URL url, int flags, int startBandwidth, PropertyChangeListener pcl) throws Exception {
		DSEnvironment.getDebugLevel();
		this.pcl = pcl;
		this.flags = flags;
		thisSource = this;
		this.bandwidth = Math.max(0, startBandwidth);
		sendEvent(1);
		openUrl(url);
	}
	
	/**
	 * Opens a URL pointing to an m3u playlist. 
	 * @param url			The url to point at
	 * @throws IOException 
	 * @throws DSJException 
	 */
	private void openUrl(URL url) throws IOException {
		this.url = url;
		this.path = this.url.toString();
		this.status = 11;	
		DSJUtils.logln(2, "opening: "+this.url);
		
		if ((flags & 0x100) != 0) {
			dumpEnabled = true;
			dumpStream = new FileOutputStream("./"+this.url.getPath().substring(url.getPath().lastIndexOf("/")));	
		}
		
		if (this.url.getProtocol().equalsIgnoreCase("http")) {			
			this.filePathNoName = this.url.getPath().substring(0, this.url.getPath().lastIndexOf("/")+1);
			this.fileName = this.url.getFile().substring(this.url.getFile().lastIndexOf("/")+1);
			this.timeout = 1000;
			
			URL host = new URL(this.url.toString().substring(0, this.url.toString().indexOf(this.url.getPath())));			
			parentSource = this;
			reader = new StreamReader(openSocket(InetAddress.getByName(this.url.getHost()), this.url.getPort() < 0 ? 80 : this.url.getPort() ));
			
			new Thread( reader ).start();
		} else throw new DSJException("HTTPSource, unsupported protocol: "+this.url.getProtocol(), DSJException.E_UNSUPPORTED);
	}
	
	
	public void closeSource(boolean notify) {
		running = false;
		// With notify false only the loop flag is cleared. The TS source and socket are left open.
		if (!notify) return;
		
		try {
			tsSource.closeSource(notify);
		} catch (Exception e) {}
		
		try {
			reader.closeSocket();
		} catch (Exception e) {}
		
		try {
			// no temporary file is kept, so this always ends in the catch
			RandomAccessFile tempFile = null;
			String tempFileName = null;
			tempFile.close();
			new File(tempFileName).delete();
		} catch (Exception e) {}
		
		sendEvent(12);
	}
	
	public int getNumChannels() {
		return 1;
	}


	public boolean canSeek() {
		return false;
	}
	
	
	public int getSourceTime() {
		// Stays -1 when the filter array is empty. filters is filled by createGraph.
		sourceTime = -1;
		for (int i = 0; i < filters.length; i++) {
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		}
		return sourceTime;
	}
	
	public DSGraph createGraph(int renderFlags) {
		return createGraph(renderFlags, null, null);
	}
		
	public DSGraph createGraph(int renderFlags, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer) {
				
		// Blocks until the reader has seen a valid playlist or an error message of at least two
		// characters is set; there is no timeout, so an unresponsive server keeps the caller here.
		while (!sourceReady && (errorMessage == null || errorMessage.length() < 2)) { try { Thread.currentThread().sleep(100); } catch (Exception ex) {} }
		//because failure might occur after sourceReady has been set
		if (errorMessage != null && errorMessage.length() > 2) throw new DSJException(errorMessage, DSJException.E_HTTP_ERROR);
		
		//we might be asking for graph too early
		while (this.segmentCounter < 3 || (tsSource == null && this.segmentCounter < 6)) {
			// Waits until at least two segments have been requested (segmentCounter starts at 1
			// and requestSegment adds one per request), or five if the TS source has not appeared
			// yet. It ends early once the TS source has scanned the stream.
			try { Thread.currentThread().sleep(100); } catch (Exception ex) {}
			if (errorCode != 0) throw new DSJException("HTTPStreamingSource: failed to set up source: "+(errorMessage != null && errorMessage.length() > 2 ? errorMessage : String.valueOf(errorCode)), errorCode);
			if (tsSource != null && tsSource.streamScanned) break;
		}
		// Null is returned when five segment requests pass without a TS source being created.
		if (tsSource != null) {
			graph = tsSource.createGraph(renderFlags, videoRenderer, audioRenderer);
			try { filters = tsSource.getSourceFilters(); } catch (Exception e) { DSJUtils.logErr(2, e, "HTTPStreaming no source filter"); }
			return graph;
		}
		return null;
	}
	
	public DSMediaType[] getMediaTypes() {
		if (tsSource != null) return tsSource.getMediaTypes();
		return null;
	}
	
	
	/**
	 * Selects the bandwidth of the variant stream to request. An option matching <code>bandwidth</code>
	 * exactly is chosen if there is one, otherwise a neighbouring option.
	 * A negative value clears the selection.
	 * 
	 * @param bandwidth the wanted bandwidth
	 */
	public void selectBandwidth(int bandwidth) {
		// Ignored until the master playlist has produced substreamInfo. A negative value also
		// holds the reader thread in its wait for a bandwidth.
		if (substreamInfo == null) return;
		
		this.bandwidth  = bandwidth;
		if (bandwidth < 0) variantPath = null;
		else variantPath = substreamInfo.getVariantPaths()[findBandwidthIndex()];
	}
	
	/**
	 * Returns the current bandwidth selection which determines the variant stream 
	 * requested.
	 * 
	 * @return the selected bandwidth or -1 if none is selected
	 */
	public int getSelectedBandwidth() {
		if (substreamInfo == null || variantPath == null) return -1;
		for (int i = 0; i < substreamInfo.getBandwidthOptions().length; i++) {
			if (variantPath.equalsIgnoreCase(substreamInfo.getVariantPaths()[i])) return substreamInfo.getBandwidthOptions()[i];
		}
		return -1;
	}
	
	
	//index of the bandwidth option to use for the wanted bandwidth
	private int findBandwidthIndex() {
		// Worked example for ascending options {200000, 500000, 1000000}: wanted 600000 gives 1,
		// wanted 2000000 gives 2, wanted 100000 gives 0. For descending {1000000, 500000, 200000},
		// wanted 600000 gives the first option below it, index 1.
		if (substreamInfo == null) return 0;
		
		int lastBW = -1;
		boolean ascending = false;
		for (int i = 0; i < substreamInfo.getBandwidthOptions().length; i++) {
			int option = substreamInfo.getBandwidthOptions()[i];
			if (option == bandwidth) return i;
			if (lastBW >= 0 && option > lastBW) ascending = true;
			lastBW = option;
		}
		if (ascending) {
			for (int i = 0; i < substreamInfo.getBandwidthOptions().length; i++) {
				if (substreamInfo.getBandwidthOptions()[i] > bandwidth) {
					return i > 0 ? i-1 : 0;
				}
			}
			lastBW = 0;
			int retIndex = 0;
			for (int i = 0; i < substreamInfo.getBandwidthOptions().length; i++) { 
				if (substreamInfo.getBandwidthOptions()[i] > lastBW){
					retIndex = i;
				}
				lastBW = substreamInfo.getBandwidthOptions()[i];
			}
			return retIndex;
		}
		for (int i = 0; i < substreamInfo.getBandwidthOptions().length; i++) {
			if (substreamInfo.getBandwidthOptions()[i] < bandwidth) {
				return i;
			}
		}
		return 0;
	}

	protected void childSourceClosed(int rCode, String msg) {
		DSJUtils.logln(4, "HTTPStreaming - child source closed w/ errorCode :"+rCode);
		// Recorded so that createGraph's wait loops stop with this code and message.
		errorMessage = msg;
		errorCode = rCode;
	}
	
	public int getPMT_PID() {
		if (tsSource == null) return -1;
		return tsSource.getPMT_PID();
	}
	
	public int[] getProgramPIDs() {
		if (tsSource == null) return null;
		return tsSource.getProgramPIDs();
	}
	
	public int[] getStreamTypes() {
		if (tsSource == null) return null;
		return tsSource.getStreamTypes();
	}
	
	public MPEGProgram[] getPrograms() {
		if (tsSource == null) return null;
		return tsSource.getPrograms();
	}
	
	/**
	 * Requests the playlists and segments from the server and writes the segment data into the TS pipe.
	 */
	final class StreamReader extends Thread {		
		private OutputStream socketOut;
		private InputStream socketIn;
		private Socket socket;
		private boolean playlistParsed, headerParsed, connected, segmentHeaderParsed;
		private int attemptCount;
		
		private HTTPStreamingSource owner;
		
		
		private StreamReader(Socket s) throws IOException {
			owner = HTTPStreamingSource.this;
			socket = s;
			socketOut = socket.getOutputStream();
			socketIn = socket.getInputStream();
			connected = true;
		}
		
		
		private void closeSocket() {
			connected = false;
			try {				
				socket.close();
			} catch (IOException e) {}
		}
		
		public final void run() {					
			long now = System.currentTimeMillis();
			
			StringBuffer header = new StringBuffer();
			
			header.append("GET ");
			header.append(requestTarget(url.getPath()) +" HTTP/1.1\r\n");
			header.append("Host: "+url.getHost()+"\r\n");
			header.append("Connection: close\r\n");			
			header.append("User-Agent: "+userAgent+"\r\n");			
			header.append("Accept: */*\r\n\r\n");
			
			DSJUtils.logln(6, header.toString());
			try {
				socketOut.write(header.toString().getBytes());
			} catch (Exception ex) {}
			
			while (bytesRead != -1 && connected) {
				try {
					// Before segment streaming is prebuffered, waits for data in 10 ms steps, 19
					// sleeps or about 190 ms at most. The following read may still return 0 bytes,
					// and each branch below has to cope with that.
					int limit = 0; 
					if (playlistSegments != null && !prebuffered) 
					while (socketIn.available() == 0) {
						limit += 10;
						if (limit >= 200) { 
							break;
						}
						Thread.sleep(10);
					}
					int toRead = Math.min(socketIn.available(), readBuffer.length);
					// Inside a segment, before its last eighth, an empty socket is read blocking so that a dropped connection ends the stream.
					if (toRead == 0 && segmentHeaderParsed && segmentBytesRead < segmentLength - (segmentLength / 8)) toRead = 1;
					try {
						bytesRead = socketIn.read(readBuffer, 0, toRead);
					} catch (SocketTimeoutException ste) { bytesRead = 0; }
					
					if (!headerParsed) {
						headerParsed = parseHeaderResponse(readBuffer, bytesRead);
						
						if (headerParsed) {
							// Playlist requests are sent with "Connection: close", so every
							// further request needs a fresh socket.
							reconnect();
							
							if (playlistParsed) {
								//now we know we're dealing with an m3u and can start up source reading from pipedInStream
								if (tsSource == null) {
									final int tsFlags = flags;
									new Thread(new Runnable() {							
										public void run() {
											try {
												DSJUtils.logln(4, "HTTPStreaming - starting TSSource "+running);
												// A 256 KiB pipe between this reader and the TS
												// source. pipeOut.write blocks once that much data
												// is waiting unread.
												pipeIn = new PipedInputStream(1024 * 256);
												pipeOut = new PipedOutputStream(pipeIn); 
												TSNetworkSource.setConnectionTimeout(10000);
												tsSource = new TSNetworkSource(parentSource, pipeIn, tsFlags, pcl);
												tsSource.duration = duration;
											} catch (Exception e) {
												fireEvent(new String[]{String.valueOf(getID()), "0", String.valueOf(512), e.toString()}, 152);
												DSJUtils.logErr(-1, e, "HTTPStreaming startTSSource");
											}
										}
									}).start();
									
									// pipeOut is created on the thread started above. Only this
									// 500 ms pause orders it before the first segment data is
									// written to it.
									try { Thread.currentThread().sleep(500); } catch (InterruptedException ex) {}
								}
								
								DSJUtils.logln(4, "Requesting first segment");
								requestSegment(false);
							} else {
								//master playlist: wait for a valid bandwidth, then request the variant playlist
								Thread.sleep(200);
								
								// Keeps the reader thread here until bandwidth is non-negative,
								// which only the constructor or selectBandwidth can set.
								while (bandwidth < 0) {
									Thread.sleep(200);
								}
								
								requestSegmentInfo();
							}
						}
						continue;
					} else if (!playlistParsed) {
						playlistParsed = parsePlaylist(readBuffer, bytesRead);
						
						if (playlistParsed) {
							//now we know we're dealing with an m3u and can start up source reading from pipedInStream
							
							reconnect();
							
							if (tsSource == null) {
								final int tsFlags = flags;
								new Thread(new Runnable() {							
									public void run() {
										try {
											DSJUtils.logln(4, "HTTPStreaming - starting TSSource "+running);
											pipeIn = new PipedInputStream(1024 * 256);
											pipeOut = new PipedOutputStream(pipeIn); 
											TSNetworkSource.setConnectionTimeout(10000);
											tsSource = new TSNetworkSource(parentSource, pipeIn, tsFlags, pcl);
											tsSource.duration = duration;											
										} catch (Exception e) {
											fireEvent(new String[]{String.valueOf(getID()), "0", String.valueOf(512), e.toString()}, 152);
											DSJUtils.logErr(-1, e, "HTTPStreaming startTSSource");
										}
									}
								}).start();
								
								try { Thread.currentThread().sleep(500); } catch (InterruptedException ex) {}
							}
							
							DSJUtils.logln(4, "Requesting first segment");
							requestSegment(false);
						}
						continue;
					} else {
						byteCounter += bytesRead;
						
						if (!segmentHeaderParsed) {
							segmentHeaderParsed = parseDataResponse(readBuffer, bytesRead);
							// Header bytes are counted as well, matching segmentLength, which is
							// Content-Length plus header length.
							segmentBytesRead += bytesRead;
							continue;
						}
						
						sourceReady = true;
						//Ready to read more of the segment?						
						if (segmentBytesRead < segmentLength) {
							segmentBytesRead += bytesRead;
							
							//Tail of segment?
							if (bytesRead == 0 && segmentBytesRead > segmentLength - (segmentLength / 8)) {
								// Zero-byte reads inside the last eighth of a segment are counted.
								// After more than five of them the segment is treated as complete.
								// Example: segmentLength 188200 gives a threshold of 164675 bytes.
								stallCount ++;
								if (stallCount > 5) { segmentBytesRead = segmentLength; stallCount = 0; }
								continue;
							}
							
							pipeOut.write(readBuffer, 0, bytesRead);
							if (dumpEnabled) dumpStream.write(readBuffer, 0, bytesRead);
						} else {
							if (segmentBytesRead >= segmentLength) {
								//playlist reload, segment switching etc. here
								if (segmentQueue.size() == 0) {
									// A playlist with #EXT-X-ENDLIST ends the reader once its
									// queue is empty. A live one is reloaded and its new entries
									// are queued.
									if (!live) {
										prebuffered = true;
										socket.close();	
										running = false;
										DSJUtils.logln(4, "HTTPStreaming: done reading");
										return;
									}
									playlistParsed = false;
									DSJUtils.logln(4, "HTTPStreaming: reloading m3u");
									reconnect();
									requestSegmentInfo();
									if (playlistParsed) return;
									continue;
								}
								
								// The segment path is the variant path up to its last slash plus
								// the URI line of the entry. Example: "low/index.m3u8" with entry
								// "10,\nseg1.ts" gives "low/seg1.ts".
								currentSegmentPath = variantPath.substring(0, variantPath.lastIndexOf("/")+1)+segmentQueue.remove(0).toString().split("\n")[1];

								if (false) {
									dumpStream.flush();
									dumpStream.close();
									dumpStream = new FileOutputStream(segmentCounter+".ts");
								}
								
								reconnect();
								requestSegment(false);
								continue;
							}
						}
					} 
				
					Thread.sleep(getReadDelay());
				} catch (Exception ex) {
					// These are the messages java.io piped streams use when the reading side is
					// gone, so they mark the TS source ending rather than a network error.
					if (ex.toString().indexOf("Read end dead") != -1 || ex.toString().indexOf("Pipe closed") != -1) {
						DSJUtils.logln(4, "tsfs terminated");
					} else {
						DSJUtils.logErr(2, ex, "HTTPStreaming read loop");
						if (!sourceReady) errorMessage = "HTTPStreamingSource: "+ex.toString();
					}
					closeSocket();
					running = false;
				}						
			}
			
			try {
				Thread.sleep(getReadDelay());
			} catch (InterruptedException e)  {}
		}
		
		//How long to wait for next read
		private int getReadDelay() {
			// Throttles reading by the TS source backlog: 15 ms above 500 queued samples, 5 ms
			// below 100, 10 ms in between.
			if (tsSource == null) return 2;
			if (tsSource.queuedSampleCount() > 500) return 15;
			if (tsSource.queuedSampleCount() < 100) return 5;
			return 10;
		}
		
		//Indicates whether header was received 
		private boolean parseHeaderResponse(byte[] data, int read) throws IOException {
			if (read == 0) {
				try { Thread.currentThread().sleep(20); } catch (InterruptedException ex) {}
				return false;
			}
			
			int clen, contentStart, l = read;
			String dString = new String(data, 0, l, "UTF8");
			
			if (dString.indexOf("HTTP/1.1 200 OK") == -1) {
				// On a 3xx response the Location value is followed by opening the new URL. That
				// starts a new reader, and this one's socket is closed so its loop ends.
				if (dString.indexOf("HTTP/1.1 30") != -1) {
					l = dString.indexOf("Location:")+9;
					String bLoc = dString.substring(l, dString.indexOf("\r\n", l));
					DSJUtils.logln(2, "Redirecting to "+bLoc);
					fireEvent((Object) bLoc, 55);
					HTTPStreamingSource.this.sendEvent(13);
					closeSocket();
					try { Thread.currentThread().sleep(100); } catch (Exception ex) { ; }
					openUrl(new URL(bLoc));
					return false;
				} else {
					reportError(-952, "HTTPStreamingSource: unexpected return from server: "+dString);
					return false;
				}
			}
						
			contentStart = findHeaderEnd(dString);
			clen = parseContentLength(dString);		
			int actualRead = 0;
			waitedMillis = 0;
			
			// Each pass adds 10 ms to the wait, so at most 49 passes are made while the body is
			// shorter than header plus Content-Length. A missing Content-Length gives -1 and ends
			// the wait early.
			while (l < contentStart + clen && actualRead != -1 && (waitedMillis += 10) < 500) {
				try {
					actualRead = socket.getInputStream().read(readBuffer, 0, Math.min(socket.getInputStream().available(), readBuffer.length));
					if (actualRead > 0) {
						l += actualRead;
						dString += new String(readBuffer, 0, actualRead, "UTF8");
					} else {
						Thread.currentThread().sleep(10);
					}
				} catch (Exception e) {
					return false;
				}
			}
			
			if (dString.indexOf("#EXTM3U") < 0) {
				// A reply with "Content-Type:application/octet-stream" fails at once. Other
				// non-playlist replies fail only on the fourth one, since attemptCount is compared
				// before it is incremented.
				if (dString.indexOf("Content-Type:application/octet-stream") != -1 || attemptCount++ >= 3) {
					reportError(-40, "HTTPStreamingSource: not an m3u playlist");
				}
				return false;
			}
			sourceReady = true;
			
			
			try {
				if (dString.indexOf("Server: ") != -1) { 
					serverName = dString.substring(dString.indexOf("Server: ")+8, dString.indexOf("\n", dString.indexOf("Server: ")));
				}
			} catch (Exception e) { DSJUtils.logErr(2, e, "HTTPStreaming parse server"); }

			
			int playlistStart = dString.indexOf("\n", dString.indexOf("#EXTM3U")) + 1;
			String playlist = dString.substring(playlistStart).trim();
			
			// Variant entries mark a master playlist. variantMode makes requestSegmentInfo fetch
			// the chosen variant instead of the original file.
			if (playlist.indexOf("#EXT-X-STREAM-INF:") != -1) { 
				variantMode = true;
				fireEvent(buildSubstreamInfo(playlist), 149);
				return true;
			} else if (playlist.indexOf("#EXTINF:") != -1) {
				// A media playlist returned directly is parsed here, so run() skips its separate
				// playlist step.
				byte[] reply = dString.getBytes("UTF8");
				playlistParsed =  parsePlaylist(reply, reply.length);
				return true;
			}
				
			return false;
		}
		
		private void reportError(int error, String message) {
			errorMessage = message;
			fireEvent(new String[]{String.valueOf(owner.getID()), "0", String.valueOf(error), message}, 152);
			closeSource(true);
		}
		
		//builds substreamInfo from #EXT-X-STREAM-INF entries
		private SubstreamInfo[] buildSubstreamInfo(String streamInfo) {
			DSJUtils.logln(4, "building info:\n"+streamInfo);
			String[] variants = streamInfo.split("#EXT-X-STREAM-INF:");
			int[] bandWidths = new int[variants.length-1];
			String[] variantPaths = new String[variants.length-1];
			
			for (int a = 1; a < variants.length; a ++) {
				// Entries without BANDWIDTH= keep bandwidth 0 and a null path.
				int index = variants[a].indexOf("BANDWIDTH=");
				if (index >= 0) {
					index += 10;
					
					int end = variants[a].indexOf("\n", index);
					int comma = variants[a].indexOf(",", index);
					if (comma >= 0 && (end < 0 || comma < end)) 
						end = comma;
				
					// The value ends at the next comma or line end. Example:
					// "BANDWIDTH=1280000,RESOLUTION=..." gives 1280000.
					bandWidths[a-1] = Integer.parseInt(variants[a].substring(index, end).trim());
					variantPaths[a-1] = variants[a].split("\n")[1];
				}
			}
					
			substreamInfo = new SubstreamInfo(thisSource, 0, 2, bandWidths, variantPaths);
			return new SubstreamInfo[]{substreamInfo};
		}
		
		//requests the playlist of the selected variant, or the original playlist
		private boolean requestSegmentInfo() {
			// A variant is chosen only while variantPath is unset, so reloads stay on the same
			// variant unless selectBandwidth changes it.
			if (variantMode && variantPath == null){
				DSJUtils.logln(3, "wanted "+bandwidth+" chosen "+findBandwidthIndex()+" "+substreamInfo.getBandwidthOptions()[findBandwidthIndex()]);
				variantPath = substreamInfo.getVariantPaths()[findBandwidthIndex()];
			}
			
			StringBuffer header = new StringBuffer();
			header.append("GET ");
			
			if (variantMode) {
				// Strips the playlist directory if the variant path already contains it (the root
				// directory only as a leading slash), so it is
				// not doubled. Example: "/live/" with "/live/low/index.m3u8" requests
				// "/live/low/index.m3u8".
				if (variantPath.startsWith(filePathNoName) || (filePathNoName.length() > 1 && variantPath.indexOf(filePathNoName) != -1)) variantPath = variantPath.substring(variantPath.indexOf(filePathNoName)+filePathNoName.length());
				header.append(requestTarget(filePathNoName + variantPath) +" HTTP/1.1\r\n");				
			} else {
				header.append(requestTarget(filePathNoName +fileName)+" HTTP/1.1\r\n");
			}
			header.append("Host: ");
			header.append(url.getHost()+"\r\n");
			header.append("Connection: close\r\n");			
			header.append("User-Agent: "+userAgent+"\r\n");			
			header.append("Accept: */*\r\n\r\n");
						
			try {
				DSJUtils.logln(4, "request EXTINF:\n"+header.toString());
				socketOut.write(header.toString().getBytes());
			} catch (Exception ex) { 
				DSJUtils.logErr(2, ex, "HTTPStreaming requestEXTINF"); 
			}
			
			return true;
		}
		
		//Parses the playlist server response
		private boolean parsePlaylist(byte[] data, int read) throws IOException {			
			int clen, contentStart, l = read;			
			if (read == 0) { 
				return false;
			}

			String dString = new String(data, 0, Math.min(data.length, l), "UTF8");			
			
			if (dString.indexOf("#EXTM3U") < 0) return false;
			
			contentStart = findHeaderEnd(dString);
			clen = parseContentLength(dString);	
			
			int actualRead = 0;
			waitedMillis = 0;
			while (l < contentStart + clen && actualRead != -1 && (waitedMillis += 10) < 500) {
				try {
					actualRead = socketIn.read(readBuffer, 0, Math.min(socketIn.available(), readBuffer.length));
					if (actualRead > 0) { l += actualRead; dString += new String(readBuffer, 0, actualRead, "UTF8"); }
					else Thread.currentThread().sleep(10);
				} catch (Exception e) { DSJUtils.logErr(2, e, "HTTPStreaming parseM3U read()");  }
			}
			
			DSJUtils.logln(4, dString);
						
			dString = dString.substring(dString.indexOf("#EXTM3U"));
			
			// Element 0 holds the header tags. Each later element starts with the duration line
			// and has the segment URI on its second line.
			String[] previousSegments = playlistSegments;
			playlistSegments = dString.split("\n#EXTINF:");
			
			live = playlistSegments[playlistSegments.length-1].toUpperCase().indexOf("#EXT-X-ENDLIST") == -1;
			
			if (!live) {
				// For a finished playlist, cuts the trailing end tag from the last entry at its
				// last '#'.
				playlistSegments[playlistSegments.length-1] = playlistSegments[playlistSegments.length-1].substring(0, playlistSegments[playlistSegments.length-1].lastIndexOf("#")-1).trim();
			} else {
				DSJUtils.logln(4, "HTTPStreaming - source is live");
			}
			
			for (int a = 1; a < playlistSegments.length; a ++) {
				// Only entries neither waiting in the queue nor listed in the previous playlist are
				// added, so a reloaded live playlist does not queue a segment twice.
				if (!segmentQueue.contains(playlistSegments[a]) && !listedBefore(previousSegments, playlistSegments[a])) segmentQueue.add(playlistSegments[a]);
				
				//for finite mode we keep cumulative duration updated
				if (!live) {
					try {
						String segmentDef = playlistSegments[a].split("\n")[0]; 
						segmentDef = segmentDef.substring(0, segmentDef.indexOf(",")); 
						duration += Math.round(Float.parseFloat(segmentDef) * 1000);
					} catch (Exception e) { DSJUtils.logErr(2, e, "HTTPStreaming read segments"); }
				}
				
			}
			
			
			// A live reload without new entries requests the playlist again.
			if (live && segmentQueue.size() == 0 && previousSegments != null) { reconnect(); requestSegmentInfo(); return false; }
			
			// With no variant path the segment prefix is empty, because lastIndexOf returns -1 and -1
			// + 1 is 0.
			if (variantPath == null) variantPath = "";
			// Needs at least one #EXTINF entry; an empty queue makes remove(0) throw.
			currentSegmentPath = variantPath.substring(0, variantPath.lastIndexOf("/")+1)+segmentQueue.remove(0).toString().split("\n")[1];
			
			return true;
		}
		
		private boolean parseDataResponse(byte[] data, int read) throws IOException {
			if (read == 0) return false;
			
			String dString = new String(data, 0, read, "UTF8");
			
			//handle return w/o segment
			if (dString.indexOf("HTTP/1.1 200 OK") == -1) throw new IOException("HTTPSource: unexpected return from server: "+dString);
			
			int contentLength = parseContentLength(dString);
			headerLength = findHeaderEnd(dString);
			// findHeaderEnd returns 3 when no blank line is found. A value beyond the bytes read
			// means the header did not arrive in this read.
			if (headerLength < 4 || headerLength > read) throw new IOException("HTTPSource: incomplete response header from server");
			segmentLength = contentLength + headerLength;
						
			pipeOut.write(data, headerLength, read-headerLength);
			if (dumpEnabled) dumpStream.write(data, headerLength, read-headerLength);
			
			// A whole segment arriving in the first read with nothing queued marks the stream
			// prebuffered, which turns off the wait for available data.
			if (segmentQueue.size() == 0 && read >= segmentLength) prebuffered = true;
			
			return true;
		}
		
		private boolean requestSegment(boolean init) {
			StringBuffer  header = new StringBuffer();
			header.append("GET ");
			if (currentSegmentPath.startsWith(filePathNoName) || (filePathNoName.length() > 1 && currentSegmentPath.indexOf(filePathNoName) != -1)) currentSegmentPath = currentSegmentPath.substring(currentSegmentPath.indexOf(filePathNoName)+filePathNoName.length());
			header.append(requestTarget(filePathNoName +currentSegmentPath)+" HTTP/1.1\r\n");
			header.append("Host: ");
			header.append(url.getHost()+"\r\n");
			header.append("Connection: keep-alive\r\n");			
			header.append("User-Agent: "+userAgent+"\r\n");			
			header.append("Accept: */*\r\n\r\n");
						
			try {
				segmentHeaderParsed = false;
				segmentBytesRead = 0;
				DSJUtils.logln(4, header.toString());
				socketOut.write(header.toString().getBytes());
			} catch (Exception ex) { 
				DSJUtils.logErr(2, ex, "HTTPStreaming request segment"); 
			}
			
			segmentCounter++;
			return true;
		}
		
		//request target for the request line, with surrounding whitespace removed and control characters and spaces percent-encoded
		private String requestTarget(String path) {
			String p = path.trim();
			StringBuilder sb = new StringBuilder(p.length());
			for (int i = 0; i < p.length(); i++) {
				char c = p.charAt(i);
				// Example: a space becomes "%20" and a tab "%09", so the request line stays a
				// single token.
				if (c <= 0x20 || c == 0x7f) sb.append(String.format("%%%02X", (int) c));
				else sb.append(c);
			}
			return sb.toString();
		}
		
		//whether an entry was listed in the previously parsed playlist
		private boolean listedBefore(String[] previous, String entry) {
			if (previous == null) return false;
			for (int i = 1; i < previous.length; i++) {
				if (previous[i].trim().equals(entry.trim())) return true;
			}
			return false;
		}
		
		private int parseContentLength(String data) {
			int ret = data.indexOf("Content-Length: ")+16;
			if (ret < 0) return -1;
			try {
				ret = Integer.parseInt(data.substring(ret, data.indexOf("\r\n", ret)));
			} catch (Exception e) {
				return -1;
			}
			return ret;
		}
		
		private int findHeaderEnd(String data) {
			try {
				// Returns 3 rather than -1 when no blank line is present, because indexOf gives -1
				// and 4 is added.
				return data.indexOf("\r\n\r\n") + 4;
			} catch (Exception ex) { return -1; }			
		}
		
		private void reconnect() {
			try {
				socket.close();
				Thread.currentThread().sleep(500);
				socket = openSocket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
				socketIn = socket.getInputStream();
				socketOut = socket.getOutputStream();
			} catch (Exception e) { 
				DSJUtils.logErr(2, e, "HTTPStreaming closeAndReopen"); 
			}
		}
	}
}
