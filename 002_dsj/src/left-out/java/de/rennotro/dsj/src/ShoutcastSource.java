/*
 * Opens an ICY/HTTP audio stream over a raw socket and reads the response header and stream format
 * on a background reader thread. It then delivers the compressed audio frame by frame to a source
 * filter in a filter graph. The constructors work out credentials and call open, which writes the
 * GET request, starts the StreamReader and polls once a second until the reader has set mediaType
 * or the timeout passes. createGraph needs the mediaType that open waited for, and it creates the
 * sourceFilter that writeSample feeds. Both threads share fields such as running, mediaType,
 * errorCode, errorMessage, bufferLength and baseTime without locking.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Vector;

public class ShoutcastSource extends NetworkSource {
	
	/**
	 * metaInt is the number of audio bytes between in-band metadata blocks, taken from the
	 * icy-metaint header line; while it is 0, readFrame never looks for metadata. open's second
	 * wait loop runs only while startupLevel is outside 0..1000, so the starting value of 100 lets
	 * it pass at once.
	 */
	private int metaInt = 0, startupLevel = 100;
	/**
	 * readBuffer receives raw socket reads during the header phase. syncWord keeps the first four
	 * bytes of the detected frame header, and isSyncAt and findSyncOffset compare its first three.
	 */
	private byte[] readBuffer = new byte[1452], syncWord = new byte[4];
	/**
	 * baseTime is -1 until the first sample and is then subtracted so timestamps start at zero.
	 * streamPosition grows by frameDuration per frame. bufferLength counts valid bytes in
	 * readBuffer while the header is read, and in frameBuffer afterwards.
	 */
	private int sampleIndex, baseTime = -1, streamPosition, bufferLength;
	private String headerTerminator = "\r\n", errorMessage = "";
	private boolean running, headerRead, titleFound;
	/**
	 * A single slot that is reused for each metadata block passed to sendMetadata.
	 */
	private byte[][] metadataBlocks = new byte[1][];
	/**
	 * Accumulates open's one-second sleeps so they can be compared against timeoutMillis;
	 * createGraph checks it again.
	 */
	private long elapsedMillis = 0L;
	/**
	 * When queued samples times frameDuration exceeds this value, writeSample may flush the source
	 * filter.
	 */
	int maxLatency = 10000;
	private String userAgent;
	
	private CompressedJavaSource sourceFilter;
	private DSGraph graph;
	
	private DSMediaType mediaType;
	private BitstreamParser parser;
	
	/**
	 * frameDuration is added to streamPosition per frame and is set to 27 or 21 by the content
	 * type. subType is 0x55 or 0xff depending on the content type. bitRate comes from icy-br
	 * multiplied by 1000.
	 */
	private int graphType, frameDuration = 27, subType, bitRate;
	
	
	public ShoutcastSource(String urlString, int graphType, PropertyChangeListener o) throws Exception {
		pcl = o;
		path = urlString;
		userAgent = "dsj_ShoutcastSource (" + DSEnvironment.getJarVersion() + ")";
		// A non-null result supplies the URL at index 2 and the user:password string at index 3.
		// Otherwise the string is opened as given, with no credentials.
		String[] loginParms  = parseCredentials(urlString);
		if(loginParms != null) {
			open(loginParms[2], loginParms[3], graphType);
		} else {
			open(urlString, null, graphType);
		}
		
	}
	
	
	public ShoutcastSource(URL url, int graphType, PropertyChangeListener o) throws Exception {
		pcl = o;
		path = url.toString();
		userAgent = "dsj_ShoutcastSource (" + DSEnvironment.getJarVersion() + ")";
		String[] loginParms  = parseCredentials(path);
		if(loginParms != null) {
			open(loginParms[2], loginParms[3], graphType);
		} else {
			open(path, null, graphType);
		}
		
	}
	
	
	public ShoutcastSource(String path, String user, String password, int graphType, PropertyChangeListener o) throws Exception {
		pcl = o;
		this.path = path;
		userAgent = "dsj_ShoutcastSource (" + DSEnvironment.getJarVersion() + ")";
		String[] loginParms  = parseCredentials(path);
		if(loginParms != null) {
			open(loginParms[2], loginParms[3], graphType);
		} else {
			// Explicit credentials are used only when the path yields none and both user and
			// password are non-null; they are joined as user:password for basic authentication.
			if(user != null && password != null) open(path, user + ":" + password, graphType);
			else open(path, null, graphType);
		}
		
	}
	
	
	/**
	 * Blocks the caller until the reader thread has parsed a usable format. It throws DSJException
	 * when the reader reports an errorCode and a plain Exception on timeout; for example, a
	 * timeoutMillis of 5000 allows at most five one-second polls.
	 */
	private void open(String urlString, String userPass, int graphType)  throws Exception {
		sendEvent(1);
		DSJUtils.logln(2, "opening: " + urlString);
		if(urlString.indexOf("icy://") != -1) {
			urlString = "http://" + urlString.substring(6);
		}
		
		this.state = 13;
		this.graphType = graphType;
		
		// Any URL containing ".pls" is fetched as a playlist and replaced by its first File entry.
		if(urlString.indexOf(".pls") != -1) {
			urlString = resolvePlaylist(urlString, userPass);
			DSJUtils.logln(2, "parsed playlist, opening first entry: " + urlString);
		}
		
		URL url = new URL(urlString);
		
		timeoutMillis = TIMEOUT;
		
		// URL.getPort returns -1 when the URL names no port, so 80 is used in that case.
		this.socket = connectToAddress(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
		// A one-second read timeout makes the reader's blocking reads return regularly; run
		// swallows SocketTimeoutException and rechecks running.
		this.socket.setSoTimeout(1000);
		
		InputStream googlePlus = this.socket.getInputStream();
		
		// Builds the HTTP/1.1 GET request by hand with CRLF line ends. Icy-Metadata: 1 asks the
		// server to interleave metadata blocks, and the final empty line ends the header.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("GET "); 
		requestBuffer.append((url.getFile().length() > 0 ? url.getFile() : "/") + " HTTP/1.1" + headerTerminator);
		requestBuffer.append("Host: " + url.getHost() + headerTerminator);
		requestBuffer.append("Connection: Keep-Alive" + headerTerminator);
		
		// If agentName is set, it prefixes the default agent, giving for example
		// "Player(dsj_ShoutcastSource (…))".
		if(agentName.length() > 0) requestBuffer.append("User-Agent: " + agentName + "(" + userAgent + ")" + headerTerminator);
		else requestBuffer.append("User-Agent: " + userAgent + headerTerminator);
		requestBuffer.append("Accept: */**" + headerTerminator);
		
		requestBuffer.append("Icy-Metadata: 1" + headerTerminator);
		if(userPass != null) {
			String temp = new String(DSJUtils.base64encode(userPass.getBytes()));
			requestBuffer.append("Authorization: Basic " + temp + headerTerminator);
		}
		requestBuffer.append(headerTerminator);
		
		DSJUtils.logln(6, requestBuffer.toString());
		this.socket.getOutputStream().write(requestBuffer.toString().getBytes());
		
		if(googlePlus == null) throw new DSJException("URLConnection, cant open stream", 1);
		sendEvent(2);
		
		
		// The StreamReader constructor sets running to true before the thread starts, so the
		// polling loop below and the reader agree on it.
		new Thread(new StreamReader(googlePlus)).start();
		// Ends once the reader has set a format with a positive sample rate and channel count, or
		// time runs out. An errorCode set by the reader aborts the wait at the next poll and
		// closes the socket.
		while(elapsedMillis < timeoutMillis && (mediaType == null || mediaType.getSampleRate() <= 0 || mediaType.getNumChannels() <= 0)) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {}
			if(errorCode != 0) { running = false; this.socket.close(); throw new DSJException(errorMessage, errorCode); }
			elapsedMillis += 1000;
		}
		if(elapsedMillis >= timeoutMillis) {
			running = false;
			this.socket.close();
			throw new Exception("ShoutcastSource: connection-timeout " + timeoutMillis);
		}
		if(mediaType.getSampleRate() < 0 || mediaType.getNumChannels() <= 0) {
			running = false;
			this.socket.close();
			throw new Exception("ShoutcastSource: could not read format " + errorMessage);
		}
		
		while(elapsedMillis < timeoutMillis && (startupLevel < 0 || startupLevel > 1000)) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {}
			elapsedMillis += 1000;
		}
		if(elapsedMillis >= timeoutMillis) {
			running = false;
			this.socket.close();
			throw new Exception("ShoutcastSource: connection-timeout " + timeoutMillis);
		}
	}
	
	
	/**
	 * <p>Terminates this network source and ceases maintenance of current Socket connection.
	 */
	@Override
	public void closeSource(boolean b) {
		if(!running) return;
		try {
			// Clearing running first ends the reader's loops, so the socket-closed exception that
			// the reader then sees is ignored instead of reported.
			running = false;
			if(socket != null) socket.close();
			else ((HttpURLConnection)null).disconnect();
			sourceFilter.shutDown(true);
			DSJUtils.logln(2, "ShoutcastSource - closed");
			sendEvent(12);
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	
	/**
	 * Creates a filtergraph to support the source.
	 * @param graphType - DSGraph type of resulting graph.
	 * @return - Graph encapsulating an IN filter to receive the data flow from this network source.
	 */
	@Override
	public DSGraph createGraph(int graphType) {
		// Delegates with no decoder filters, so only the compressed source filter is inserted.
		return createGraph(graphType, null, null);
	}
	
	
	/**
	 * Creates a filtergraph to support the source.
	 * @param graphType - DSGraph type of resulting graph.
	 * @param videoInfo - DSFilterInfo describing a video decoder filter. (This parameter is ignored)
	 * @param audioInfo - DSFilterInfo describing an audio decoder filter.
	 * @return - Graph encapsulating one or more IN filters to receive the data flow from this network source.
	 */
	@Override
	public DSGraph createGraph(int graphType, DSFilterInfo videoInfo, DSFilterInfo audioInfo) throws DSJException {
		// Builds the graph first, then adds the optional audio decoder. A decoder that fails to
		// load is reported through reportError, but the graph is still built. mediaType must
		// already be set by open.
		graph = DSGraph.createFilterGraph(graphType, pcl);

		if(audioInfo != null && !audioInfo.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(audioInfo);
			} catch(Exception e) {
				reportError(-12, 12);
			}
		} 
		
		// For subtype 0xff, graph construction fails only if open's wait ran out of time.
		if (mediaType.getSubType() == 0xff && elapsedMillis >= timeoutMillis) {
			running = false;
			throw new DSJException("ShoutcastSource: could not read frameTime", -950);
		}
		
		// Once sourceFilter is set here, writeSample stops dropping frames; before this, frames
		// read by the reader thread are discarded.
		sourceFilter = graph.insertCompressedSourceFilter(2, mediaType, this);
		filters = new CompressedJavaSource[]{sourceFilter};
		
		graph.setupComplete();
		// The graph is left stopped; the reader keeps putting samples into the source filter
		// meanwhile.
		graph.stop();
		
		sendEvent(4);
		
		return graph;
	}


	@Override
	public DSMediaType[] getMediaTypes() {
		// Returns null until the reader thread has parsed a format.
		if(mediaType != null) return new DSMediaType[]{mediaType}; 
		else return null;
	}
	
	
	private String resolvePlaylist(String playlist, String userPass) throws Exception {
		InputStream is = null;
		if(playlist.indexOf("://") >= 0 && playlist.indexOf("file://") == -1) {
			URLConnection c = openConnection(new URL(playlist));
			if(c == null) throw new DSJException("URLConnection, failed to open playlist: " + playlist, 1);
			if(this.agentName.length() > 0) c.setRequestProperty("User-Agent", this.agentName + "(" + userAgent + ")");
			else c.setRequestProperty("User-Agent", userAgent);
			c.setRequestProperty("Accept", "*/**");
			c.setRequestProperty("Connection", "Close");
			if(userPass != null) {
				c.setDoInput(true);
				String temp = new String(DSJUtils.base64encode(userPass.getBytes()));
				c.setRequestProperty("Authorization", "Basic " + temp);
				c.connect();
			}
			// At debug levels above 3, response headers are logged by index up to the size of the
			// header map.
			if(DSEnvironment.getDebugLevel() > 3) {
				Map headerFields = c.getHeaderFields();
				int i = 0;
				while( i  < headerFields.size()) {
				   DSJUtils.logln(c.getHeaderFieldKey(i) + ": " + c.getHeaderField(i++));
				}
			}
			is = c.getInputStream();
		}  else {
			if(playlist.indexOf("file://") != -1) playlist = playlist.substring(7);
			is = new FileInputStream(playlist);
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		Vector list = new Vector();
		while((line = br.readLine()) != null) {
			if(line.toLowerCase().indexOf("file") != -1) {
				list.add(line.substring(line.indexOf("=") + 1).trim());
			}
		}
		br.close();
		
		if(list.size() > 0) {
			String[] temp = new String[list.size()];
			list.copyInto(temp);
			sendMetadata(temp, 16);
			return temp[0];
		} else return playlist;
	}
	
	
	/**
	 * Runs the reader loop on a separate thread. Until a format is known, it parses socket reads
	 * in readBuffer: the response header, the content type and the first frame header. After that,
	 * it reads the stream byte by byte into frameBuffer through readFrame, cutting frames at each
	 * sync pattern.
	 */
	private final class StreamReader extends Thread {
		private byte[] frameBuffer;
		private InputStream is;
		private boolean inMetadata;
		/**
		 * Stays -1 until the first putSample returns; while it is -1, writeSample checks each
		 * sample for leftover metadata text.
		 */
		private int sampleStatus = -1;
		
		private StreamReader(InputStream is) {
			this.is = is;
			running = true;
			try {inMetadata = ((HttpURLConnection)null).usingProxy();} catch(Exception e) {}
		}
		
		/**
		 * The outer loop waits a second and re-enters the inner loop while running is still true.
		 */
		public final void run() {
			String data;
			long lt = System.currentTimeMillis();
			int bp = 0;
			
			while(running) {
				while(bp != -1 && running) {
					try {
						
						// Header phase: each read overwrites readBuffer until mediaType is set.
						if(mediaType == null) {
							bp = is.read(readBuffer);
							if(bp < 0) {errorMessage = "Shoutcast - read eof"; fail(-38); return;}
							if(!headerRead) {
								data = new String(readBuffer, 0, bp);
								
								// Handles responses that are not ICY. An HTTP 200 with a playlist
								// content type reopens the first entry of path. An #EXTM3U body
								// reopens its first non-blank line that is not a comment. Either
								// way, this reader returns. Anything else ends the reader through
								// fail(-38).
								if(data.indexOf("ICY 200 OK") == -1) {
									if(data.startsWith("HTTP/") && data.indexOf(" 200 ") != -1 && data.toLowerCase().indexOf("content-type: audio/x-scpls") != -1) {
										if (data.toLowerCase().indexOf("content-type: audio/x-scpls") != -1) {
											open(resolvePlaylist(path, null), null, graphType); return;
										}
									} else if(data.indexOf("#EXTM3U") != -1) {
										System.out.println(data);
										String entry = "";
										for(String line : data.substring(data.indexOf("#EXTM3U")).split("\r?\n"))
											if(entry.length() == 0 && line.trim().length() > 0 && !line.trim().startsWith("#")) entry = line.trim();
										open(entry, null, graphType); return;
									}
									
									if(data.indexOf("NSV") != -1) {
										errorMessage = "ShoutcastSource: NSV not supported"; 
									} else {
										errorMessage = "ShoutcastSource: unexpected ICY return " + data;
									}
									fail(-38);
									return;
								}
								bufferLength = bp;
								// read on until the end of the response header is in the buffer
								while(bufferLength < readBuffer.length && DSJUtils.findBytes(readBuffer, 0, bufferLength, (headerTerminator + headerTerminator).getBytes(), 4) < 0) {
									int i = is.read(readBuffer, bufferLength, readBuffer.length - bufferLength);
									if(i > 0) {
										bufferLength += i;
										bp +=  i;
									} else if(i < 0) {errorMessage = "Shoutcast - read eof"; fail(-38); return;}
								}
								headerRead = true;
							}
							
							int mdLoc = 0;
							
							// Header fields are parsed only when the buffer contains icy-name.
							// mdLoc points at the header's CRLFCRLF and is later advanced by 4 to
							// the first body byte.
							if(new String(readBuffer, 0, bp).toLowerCase().indexOf("icy-name") != -1) {
								mdLoc = DSJUtils.findBytes(readBuffer, 0, bp, (headerTerminator + headerTerminator).getBytes(), 4);
								
								if(mdLoc > 0) {
									data = new String(readBuffer, 0, mdLoc);
									String[] temp = data.split("\r\n");
									if(temp.length > 0) {
										String s;
										byte[][] entry = new byte[temp.length][];
										for(int i = 0; i < temp.length; i++) {
											entry[i] = temp[i].getBytes();
											s = temp[i];
											if(s.toLowerCase().indexOf("icy-metaint:") != -1) {
												// substring(12) skips "icy-metaint:", so
												// "icy-metaint:16000" gives 16000.
												try {metaInt = new Integer(s.substring(12).trim()); } catch(Exception e) { DSJUtils.logln("oops, failed to read metaInt: " + e.toString());}
											} else if(s.toLowerCase().indexOf("content-type:") != -1) {
												// The content type selects the parser kind, the
												// subtype, the frame duration and the packet size.
												// An unsupported type sets errorCode -42, which
												// open's polling loop turns into a DSJException.
												if(s.toLowerCase().indexOf("audio/mpeg") != -1) {
													parser = BitstreamParser.createForType(3);
													subType = 0x55;
													frameDuration = 27;
													packetSize = 1500;
												} else if(s.toLowerCase().indexOf("audio/aacp") != -1) {
													parser = BitstreamParser.createForType(5);
													subType = 0xff;
													frameDuration = 21;
													packetSize = 1500;
												} else {
													errorMessage = "Shoutcast - currently unsupported media type: " + s.substring(s.toLowerCase().indexOf("content-type:") + 13);
													errorCode = -42;
												}
											} else if(s.toLowerCase().indexOf("icy-br") != -1) {
												try {
													// substring(7) skips "icy-br:", so "icy-br:128"
													// gives 128000. A value that doesn't parse leaves
													// bitRate unchanged.
													bitRate = Integer.parseInt(s.toLowerCase().substring(7)) * 1000; 
												} catch(Exception e) { }
											} else if(s.toLowerCase().indexOf("icy-notice") != -1 && s.toLowerCase().indexOf("server") != -1) {
												// Skips "icy-notice" plus two more characters and
												// cuts at the first "<br>"; for example,
												// "icy-notice2:Server/1.9<br>" gives "Server/1.9".
												serverInfo = s.substring(s.toLowerCase().indexOf("icy-notice") + 12);
												if(serverInfo.toLowerCase().indexOf("<br>") != -1) {
													serverInfo = serverInfo.substring(0, serverInfo.toLowerCase().indexOf("<br>"));
												}
											} else if(s.toLowerCase().indexOf("icy-url:") != -1) {
												// icy-url replaces serverInfo when that is
												// "unknown"; otherwise it is prefixed as "url -
												// info".
												if(serverInfo.equalsIgnoreCase("unknown")) serverInfo = serverInfo = s.substring(s.toLowerCase().indexOf("icy-url:") + 8);
												else serverInfo = s.substring(s.toLowerCase().indexOf("icy-url:") + 8) + " - " + serverInfo;
											} else if(s.toLowerCase().indexOf("streamtitle") != -1) {
												titleFound = true;
											}
										}
										// Every header line is reported as a byte array.
										sendMetadata(entry, 151);
									}
									mdLoc += 4;
									// Body bytes already read count towards the metadata interval.
									// For example, with bp 1452 and the CRLFCRLF at 300, mdLoc
									// becomes 304 and metaCounter 1148.
									metaCounter = bp - mdLoc;
								}
							}
							
							// Without a recognised content type there is no parser, so reading
							// continues.
							if(parser == null) continue;

							byte[] header = null;
							byte[] copyBuffer = readBuffer;
							int headerOffset = mdLoc, csl = readBuffer.length; 
							switch(subType) {
							case 0xff:
								header = parser.getHeader(4, copyBuffer, headerOffset, csl - 4);
								break;
							case 0x55:
								header = parser.getHeader(30, copyBuffer, headerOffset, csl - 4);
								break;
							}
							
							// Once a frame header is found, offset locates it in readBuffer, and a
							// DSMediaType is built from fields the parser extracts from it.
							if(header != null) {
								int offset = DSJUtils.findBytes(readBuffer, 0, readBuffer.length, header, 4);
								DSMediaType fmt = new DSMediaType(1, subType, 0);
								int i;						
								if(subType == 0x55) {
									fmt.setSampleRate(parser.parseInt(30, header, 0, 4, 3006));
									i = parser.parseInt(30, header, 0, 4, 3008);
									fmt.setNumChannels(i == 3 ? 1 : 2);
									fmt.setBitRate(parser.parseInt(30, header, 0, 4, 3004) * 1000);
									fmt.setBitDepth(16);
									i = parser.parseInt(30, header, 3001);
									// Builds a 12-byte format block in which only bytes 0 and 6
									// are set from parsed values; the rest stay zero.
									byte[] bta = new byte[12]; 

									switch(i) {
									case 1:bta[0] = 1; break;
									case 2:bta[0] = 2; break;
									case 3:bta[0] = 4; break;
									}
									i = parser.parseInt(30, header, 3004);
									i = parser.parseInt(30, header, 3008);
									switch(i) {
									case 0: bta[6] = 1; break;
									case 1: bta[6] = 1; break;
									case 2: bta[6] = 4; break; 
									case 3: bta[6] = 8; break;
									}
									fmt.setFormatBlock(bta);
									if(DSEnvironment.getDebugLevel() > 3) parser.parseInt(30, header, 0, header.length, -1);
									
								} else if(subType ==  0xff || subType ==  0xff) {
									// Packs a 2-byte format block. For example, cha 2, idx 4 and i
									// 2 give byte0 = 2<<3 | 4>>1 = 0x12 and byte1 = 0<<7 | 2<<3 =
									// 0x10.
									fmt.setSampleRate(parser.parseInt(3, header, 0, header.length, 5216));
									i = parser.parseInt(3, header, 0, header.length, 5217);
									fmt.setNumChannels(i >= 2 ? 2 : 1);
									// Converts bits per second to bytes per second, so 128000
									// becomes 16000.
									if(bitRate > 0) fmt.setBitRate(bitRate / 8);
									fmt.setBitDepth(16);
									int cha = parser.parseInt(3, header, 0, header.length, 5214) + 1;
									int idx = parser.parseInt(3, header, 0, header.length, 5215);
									i = parser.parseInt(3, header, 0, header.length, 5217);
									byte[] formatBlock = new byte[2];
									formatBlock[0] = (byte)(cha << 3 | (idx >> 1));
									formatBlock[1] = (byte)(((idx & 0x1) << 7) | (i << 3));
									fmt.setFormatBlock(formatBlock);
									if(DSEnvironment.getDebugLevel() > 3) parser.parseInt(3, header, 0, header.length, -1);
								}
								DSJUtils.logln(5, fmt.dump());
								// Setting mediaType ends the header phase: later iterations go to
								// readFrame, and open's polling loop sees the format.
								mediaType = fmt;

								// The first four bytes of the found header become the sync pattern
								// used for all later frame cuts.
								System.arraycopy(header, 0, syncWord, 0, 4);
								
								frameBuffer = new byte[8192];
								
								// Splits the body bytes still in readBuffer, from the header up to
								// bp, into frames. A trailing partial frame stays in frameBuffer
								// for readFrame to complete.
								copyFrames(offset, bp);
								
								
								continue;
							} else {
								// No frame header in this read; its bytes still count towards the
								// metadata interval before the next read overwrites readBuffer.
								metaCounter += bp;
								continue;
							}
						}
						
						readFrame();
						
						try {sleep(2);} catch(InterruptedException ie) {}
						
					} catch(SocketTimeoutException ste) { 
					} catch(ArrayIndexOutOfBoundsException aioobe) {
						// A frame longer than frameBuffer doubles the buffer size; the old
						// contents aren't copied into the new array.
						DSJUtils.logln(6, "resizing outData");
						frameBuffer = new byte[frameBuffer.length << 1];
					} catch(Exception e) {
						// Exceptions mentioning a closed socket are expected after closeSource;
						// the loop then ends because running is false.
						if(e.toString().toLowerCase().indexOf("closed") >= 0 || e.toString().indexOf("Socket operation on nonsocket") >= 0) continue;
						e.printStackTrace();
						errorMessage = "Shoutcast - " + e.toString();
						fail(-38);
						return;
					}
				}
				
				if(!running) return;
				DSJUtils.logln(2, "ShoutcastSource - read eof");
				try {
					Thread.currentThread().sleep(1000);
				} catch(Exception e) { }
			}
		}
		
		
		/**
		 * Rebases timestamps on the first one seen; for example, a first stamp of 54 sets baseTime
		 * to 54, and a later stamp of 81 is sent as 27.
		 */
		private void writeSample(byte[] data, int offset, int size, int timeStamp) {
			if(sourceFilter == null || sourceFilter.getGraph() == null) return;
			if(baseTime < 0) baseTime = timeStamp;
			timeStamp -= baseTime;
			
			try {
				String s;
				// strip in-band metadata that ended up in the first sample
				if(sampleStatus == -1 && ((s = new String(data, offset, size)).toLowerCase().indexOf("streamtitle") != -1 || s.toLowerCase().indexOf("streamurl") != -1)) {
					int loc = s.toLowerCase().indexOf("streamtitle"), len;
					if(loc < 0) loc = s.toLowerCase().indexOf("streamurl");
					len = (offset + loc > 0) ? (data[offset + loc - 1] & 0xff) << 4 : 0;
					len = Math.max(0, Math.min(len, bufferLength - loc));
					DSJUtils.logln(6, "RESYNCED in first sample" + loc + " " + len + " " + metaInt);
					if(len > 0) {
						metadataBlocks[0] = new String(data, loc, len).getBytes();
						sendMetadata(metadataBlocks, 151);
					} else len = 1;
					System.arraycopy(frameBuffer, loc + len, frameBuffer, loc, bufferLength - (loc + len));
					metaCounter = bufferLength - (loc + len);
					bufferLength -= len + (len == 1 ? 0 : 1);
					return;
				} else {
					sampleStatus = sourceFilter.putSample(new JSampleBuffer(data, offset, size, timeStamp, sampleIndex++, 0, 1));
				}
				
				// Flushes when the queue, counted as sampleStatus frames of frameDuration, exceeds
				// maxLatency, no flush happened in the last 5 seconds, and the graph rate is not
				// positive. For example, 371 × 27 = 10017 > 10000. baseTime moves by the gap to
				// the filter's time so later stamps continue from it.
				if((sampleStatus * frameDuration > maxLatency) & System.currentTimeMillis() - lastFlush > 5000) {
					if(graph.getRate() > 0) return;
					baseTime += (timeStamp - sourceFilter.getTime());
					sourceFilter.flush();
				}
				
				
			} catch(Exception e) {
				if(graph != null && graph.getActive()) DSJUtils.logln("Shoutcast - cant send sample: " + e.toString());	
			}
		}
		
		
		/**
		 * Copies bytes one by one into frameBuffer until its last four bytes form the sync
		 * pattern. It then sends what precedes them as a sample and carries the four bytes over as
		 * the start of the next frame.
		 */
		private void copyFrames(int offset, int bp) throws Exception {
			bufferLength = 0;
			
			while(offset < bp) {
				while(!isSyncAt(bufferLength)) {
					if(offset >= bp) return;
					frameBuffer[bufferLength++] = readBuffer[offset++];
				}
				streamPosition += frameDuration;
				
				int syncOffset = findSyncOffset();
				
				if(syncOffset >= 0) {
					writeSample(frameBuffer, syncOffset, bufferLength - 4 - syncOffset, streamPosition);
				}
				System.arraycopy(frameBuffer, bufferLength - 4, frameBuffer, 0, 4);
				bufferLength = 4;
			}
			
		}
		
		
		/**
		 * Reads single bytes until the next sync pattern. Each time metaCounter reaches metaInt,
		 * it first handles the metadata block that the server inserts there. Blocks of up to 128
		 * bytes are read and reported. A larger length is treated as lost sync: the byte is kept
		 * as audio and inMetadata makes the frame check below scan for StreamTitle/StreamUrl text.
		 */
		private void readFrame() throws Exception {
			int md;
			while(!isSyncAt(bufferLength)) {
				if(metaInt > 0 && !inMetadata && metaCounter == metaInt) {
					// The length byte is counted in 16-byte units, so a byte of 3 announces 48
					// bytes. A zero byte still resets the counter.
					md = is.read() << 4;
					DSJUtils.logln(7, "Expecting " + md + " bytes of metadata");
					if (md > 0) {
						if(md > 128) {
							DSJUtils.logln(6, "unreasonable long metadata.. OUT OF SYNC");
							frameBuffer[bufferLength++] = (byte)md;
							inMetadata = true;
						} else {
							int i = 0, n, want = Math.min(readBuffer.length, (md));
							while(i < want && (n = is.read(readBuffer, i, want - i)) > 0) i += n;
							String sM = new String(readBuffer, 0, i);
							metadataBlocks[0] = sM.getBytes();
							sendMetadata(metadataBlocks, 151);
							if(!titleFound && sM.toLowerCase().indexOf("streamtitle") !=  -1) {
								titleFound = true;
							}
						}
					}
					metaCounter = 0;
				}
				int b = is.read();
				if(b < 0) throw new EOFException("Shoutcast - read eof");
				frameBuffer[bufferLength++] = (byte)b;
				metaCounter ++;
			}
			
			streamPosition += frameDuration;
			
			// resynchronize when in-band metadata was read into the frame buffer
			String s;
			// Cuts a metadata block found inside the frame buffer, using the length byte before
			// the marker. metaCounter restarts at the bytes that follow it, and no sample is sent
			// for this round.
			if(inMetadata && ((s = new String(frameBuffer, 0, bufferLength)).indexOf("StreamTitle") != -1 || s.indexOf("StreamUrl") != -1)) {
				int loc = s.indexOf("StreamTitle");
				if(loc < 0) loc = s.indexOf("StreamUrl");
				int len = loc > 0 ? (frameBuffer[loc - 1] & 0xff) << 4 : 0;
				len = Math.max(0, Math.min(len, bufferLength - loc));
				DSJUtils.dump(6, "RESYNCED " + loc + " " + len + " " + metaInt, frameBuffer, 0, bufferLength);
				if(len > 0) {
					metadataBlocks[0] = new String(frameBuffer, loc, len).getBytes();
					sendMetadata(metadataBlocks, 151);
				} else len = 1;
				System.arraycopy(frameBuffer, loc + len, frameBuffer, loc, bufferLength - (loc + len));
				metaCounter = bufferLength - (loc + len);
				// For example, with bufferLength 500, loc 100 and len 32, bytes 132..499 move to
				// 100, metaCounter becomes 368 and bufferLength 467. Without a length, only one
				// byte is dropped.
				bufferLength -= len + (len == 1 ? 0 : 1);
				inMetadata = false;
				
				return;
			} else {
				// normal case:
				int offset = findSyncOffset();
				
				if(offset >= 0) {
					writeSample(frameBuffer, offset, bufferLength - 4 - offset, streamPosition);
				}
			
				// keep the sync bytes of the next frame and clear the old tail
				System.arraycopy(frameBuffer, bufferLength - 4, frameBuffer, 0, 4);
				for(int i = 0; i < 4; i++) frameBuffer[bufferLength - (4 - i)] = 0; 
				
				bufferLength = 4;
			}
		}
	
		
		/**
		 * True when the three bytes ending at where-2 match syncWord, so with the byte at where-1
		 * a 4-byte header ends the buffer. Positions of 4 or less never match, so the four
		 * carried-over sync bytes alone are not taken as a frame end.
		 */
		private boolean isSyncAt(int where) {
			if(where <= 4) return false;
			if(frameBuffer[where - 4] == syncWord[0] && frameBuffer[where - 3] == syncWord[1] && frameBuffer[where - 2] == syncWord[2]) return true;
			else return false;
		}
		
		
		/**
		 * Returns -1 when the buffer does not start with the sync pattern, and the caller then
		 * drops the bytes without sending a sample. For subtype 0xff, the payload starts at an
		 * offset the parser reads from the header; otherwise it starts at 0.
		 */
		private int findSyncOffset() {
			if(frameBuffer[0] == syncWord[0] && frameBuffer[1] == syncWord[1] && frameBuffer[2] == syncWord[2]) {
				if(subType == 0xff) return parser.parseInt(3, frameBuffer, 0, 12, 5220);
				else return 0;
			} else return -1;
			
		}	
	}
}
