/*
 * Opens an HTTP connection to an audio resource, optionally sending Basic authorization, and uses
 * the response content type to configure a DSMediaType for PCMU, G726 or mpeg4-generic AAC audio,
 * or marks the stream as multipart. connect then starts a StreamReader thread that reads the body
 * in a loop and cuts it into fixed-size packets, AAC access units behind AU headers, or multipart
 * chunks sized by their Content-Length header. Each piece is timestamped and pushed into the
 * CompressedJavaSource filter that createGraph inserts; until that filter exists, read data is
 * discarded. The reader and the owning object share fields such as running, bufferOffset,
 * bytesRead and frameTimeKnown, and closeSource clears running to end the loop and shuts the
 * filter down.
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Every constructor connects at once, so a constructed instance already has a running reader
 * thread; createGraph must run before any sample reaches a graph.
 */
public class HTTPAudioSource extends NetworkSource {
	/**
	 * Created in connect and filled by configureCodec, either from the response content type or,
	 * for multipart streams, from the first chunk's header.
	 */
	private DSMediaType mediaType;
    /**
     * Null until createGraph runs; sendSamples drops data while it is null.
     */
    private CompressedJavaSource source;
    private DSGraph graph;
	private HttpURLConnection connection;
	
	/**
	 * running controls the reader loop; frameTimeKnown and headerPending drive AAC unit parsing;
	 * authRetry marks the single retry after a 401 response.
	 */
	private boolean multipart, authRetry, frameTimeKnown, headerPending, running, verbose = true;
	/**
	 * boundary is replaced by the value after "boundary=" in a multipart content type; contentType
	 * receives an error text if the first chunk cannot be configured.
	 */
	private String contentType = "", boundary = "--myboundary";
	/**
	 * bufferTime is the per-unit time step added to bytesRead, which serves as the running
	 * timestamp; baseTimestamp stays -1 until the first sample is sent.
	 */
	private int codecType, auSizeLength, auIndexLength, bufferTime = 100, sleepTime = 50, bufferOffset, chunkLimit, 
		contentLength, baseTimestamp = -1, bytesRead, packetSize = 1500, 
		sampleCount;    // just to keep track of amount of igested samples when using JSampleBuffer
	/**
	 * Milliseconds already spent waiting in connect and createGraph, compared against timeout; it
	 * is never reset between the waits.
	 */
	private long startTime = 0;
	/**
	 * Static, so once setMinBufferTime is called it applies to every instance.
	 */
	private static boolean bufferTimeOverridden;
	/**
	 * Indexed by the 4-bit sampling frequency index read from the AAC config bytes; the last three
	 * entries yield a rate of 0.
	 */
	private final int[] sampleRateTable = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
	16000, 12000, 11025, 8000, 7350, 0, 0, 0 };	
	/**
	 * Reused result of parseAuHeaders, [0] header bytes and [1] summed data size; callers must
	 * read it before the next call overwrites it.
	 */
	private int[] auHeaderResult = new int[2];
	/**
	 * Default User-Agent; when agentName is non-empty this value follows it in parentheses.
	 */
	private String userAgent = new StringBuffer("dsj_HTTPAudioSource (").append(DSEnvironment.getJarVersion()).append(")").toString();

    /**
     * Establish a connection with the media resource referenced by the given remote uri.
     * @param uri file to connect to
     * @param connectionSpeed not used
     * @param pcl for connection status messages
     * @exception Exception during initialization
     */
	 public HTTPAudioSource(String uri, int connectionSpeed, PropertyChangeListener pcl) throws Exception {
	 	this.pcl = pcl;
	 	this.path = uri;
	 	
	 	String auth[];
	 	// When parseCredentials yields a result, its entries 2 and 3 are passed to connect as the
	 	// url and the authorization string.
	 	if((auth = parseCredentials(uri))!=null) connect(auth[2], auth[3]);
	 	else connect(uri, null);
	 }
	 	
    /**
     * Establish a connection with the media resource referenced by the given url.
     * @param url file to connect to
     * @param connectionSpeed not used
     * @param pcl for connection status messages
     * @exception Exception during initialization
     */
	public HTTPAudioSource(URL url, int connectionSpeed, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		this.path = url.toString();

		String auth[];
		if((auth = parseCredentials(path))!=null) connect(auth[2], auth[3]);
		else connect(path, null);
	}
	 
    /**
     * Establish a connection with the network resource referenced by the given remote uri,
     * using the given username/password combination. Only to be used if user authentication
     * is required for requesting the resource.
     * @param path file to connect to
     * @param userName username required for authentication
     * @param pwd password required for authentication
     * @param connectionSpeed not used
     * @param pcl for connection status messages
     * @exception Exception during initialization 
     */
	public HTTPAudioSource(String path, String userName, String pwd, int connectionSpeed, PropertyChangeListener pcl) throws Exception {	
		// Rejects missing credentials before any connection attempt.
		if(userName == null || pwd == null) throw new DSJException("Error, null username or password", DSJException.E_UNKNOWN);
		this.pcl = pcl;
		this.path = path;
		
		String auth[];
		// Credentials found in the path take precedence over userName and pwd.
		if((auth = parseCredentials(path))!=null) connect(auth[2], auth[3]);
		else connect(path, new StringBuffer(userName).append(":").append(pwd).toString());
	}
	
	
	/**
	 * Attempt to establish connection. 
	 * @param streamSrc resource
	 * @param auth <i>null</i> or "username:password"
	 * @throws Exception
	 */
	private void connect(String streamSrc, String auth) throws Exception {
		// The status event and log line are sent only on the first attempt, not on the retry after
		// a 401.
		if(!authRetry) {
			sendEvent(1);
			DSJUtils.logln(2, "opening: "+streamSrc);
		}
		sourceType = 12;
		URL url = new URL(streamSrc);
        timeout = TIMEOUT;
		connection = openConnection(url);
		
		if(connection == null) throw new DSJException("URLConnection, failed to open: " + streamSrc, 1);

		if(agentName.length()>0) connection.setRequestProperty("User-Agent", new StringBuffer(agentName).append("(").append(userAgent).append(")").toString());
		else connection.setRequestProperty("User-Agent", userAgent);
		connection.setRequestProperty("Accept", "audio/*");
		
		// Credentials are sent up front as Basic authorization, the base64 of "user:password";
		// without them the request has no Authorization header and may come back 401.
		if(auth != null) {
			connection.setDoInput(true);
			connection.setRequestProperty("Authorization", new StringBuffer("Basic ").append(new String(DSJUtils.base64encode(auth.getBytes()))).toString());
			connection.connect();
		}
		
		if(DSEnvironment.getDebugLevel()>3) {
			Map fields = connection.getHeaderFields();
			for(int i = 0; i<fields.size(); i++)  DSJUtils.logln(new StringBuffer().append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i)).toString());
		}
        connection.setReadTimeout(timeout);	
		// A 401 on the first attempt asks for credentials, closes this connection and calls
		// connect once more with them; any other status, or a second 401, disconnects and throws.
		if(connection.getResponseCode()!=200) {
			if(connection.getResponseCode()!=401 || authRetry) {
				connection.disconnect();
				throw new DSJException("Http connection failure: "+connection.getResponseCode() + " " +connection.getResponseMessage(), 1);
			}

			String[] usrPwd;
			try{
				usrPwd = requestCredentials();
			} catch(Exception e) {
				connection.disconnect();
				throw e;
			}
			authRetry = true;
			connection.disconnect();
			connect(streamSrc, new StringBuffer(usrPwd[0]).append(":").append(usrPwd[1]).toString());
			// Reset so a later call starts as a first attempt again; if the retry throws,
			// authRetry stays true.
			authRetry = false;
			return;
		}
		if(connection.getContentType() == null) throw new DSJException("URLConnection, content type is null", 1);
		
		// Multipart streams get an empty audio type here; the reader fills in rate and channels
		// from the first chunk's Content-Type.
		if(connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") != -1) {
			multipart = true;
			if(connection.getContentType().toLowerCase().indexOf("boundary")>0) {
				// The index comes from the lower-case copy, which has the same length as the
				// original. E.g. for boundary="xyz" the substring is "\"xyz\"", and the quote
				// check below cuts it to xyz; any failure keeps the previous value.
				try{boundary = connection.getContentType().substring(connection.getContentType().toLowerCase().indexOf("boundary=")+9);}catch(Exception e) {}
				if(boundary.indexOf("\"")!=-1) {
					try{boundary = boundary.substring(1, boundary.length()-1);}catch(Exception e) {}
				}
			}
			mediaType = new DSMediaType(DSMediaType.MT_AUDIO, 0, DSMediaType.WAVEFORMAT);
		} else if(connection.getContentType().toLowerCase().indexOf("audio/") == -1) {
			throw new Exception("HTTPAudioSource: unsupported content type: " + connection.getContentType());
		} else {
			// The subtype runs from after "audio/" to a line break, a ';' or the end; e.g.
			// "audio/mpeg4-generic; config=..." yields "mpeg4-generic".
			int contentStart = 0, contentEnd = 0;
			String audioType = null;
			contentStart = connection.getContentType().toLowerCase().indexOf("audio/") + 6;
			contentEnd = DSJUtils.getNextLineBreak(connection.getContentType(), connection.getContentType().toLowerCase().indexOf("audio/"));
			if(contentEnd<0) contentEnd = connection.getContentType().toLowerCase().indexOf(";", connection.getContentType().toLowerCase().indexOf("audio/"));
			if(contentEnd<0) contentEnd = connection.getContentType().length();
	
			if(contentStart < 0 || contentEnd < 0) throw new Exception("HTTPAudioSource: unsupported content type: " + connection.getContentType());
			audioType = connection.getContentType().substring(contentStart, contentEnd);
		
			if(audioType == null) throw new Exception("HTTPAudioSource: unsupported content type: " + connection.getContentType());
			mediaType = new DSMediaType(DSMediaType.MT_AUDIO, 0, DSMediaType.WAVEFORMAT);
			// The full content type is passed so mpeg4-generic can read its parameters from it.
			configureCodec(audioType, connection.getContentType());
		}
		
		InputStream in;
		try{in = connection.getInputStream();}catch(Exception e) {
            throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1);
        }
		if(in == null) throw new DSJException("URLConnection, cant open stream", 1);
		sendEvent(2);
		
		// The reader starts before any graph exists, so early data is read and discarded until
		// createGraph inserts the filter.
		new Thread(new StreamReader(in, boundary)).start();

		
		// For other streams the format is already known from the content type, so no waiting is
		// needed.
		if(!multipart) return;
		
		// wait until the stream reader has read the media format from the first chunk
		while((mediaType.getSampleRate()<=0 || mediaType.getNumChannels()<=0) && startTime<timeout/2) {
			// Polls once a second, for at most half of timeout.
			try{Thread.currentThread().sleep(1000);} catch(InterruptedException e) {}
			startTime += 1000;
		}
		// The reader leaves the format unset if configuring it failed; contentType then holds its
		// error text.
		if(mediaType.getSampleRate()<0 || mediaType.getNumChannels()<=0) {
			running = false;
			throw new Exception("HTTPAudioSource: could not read format " + contentType);
		}

		// wait for a valid frame time
		while((bufferTime<0 || bufferTime>1000) && startTime<timeout) {
			try{Thread.currentThread().sleep(1000);} catch(InterruptedException e) {}
			startTime += 1000;
		}
		
		// startTime accumulates across both waits, so their total is bounded by timeout.
		if(startTime >= timeout) {
			running = false;
			throw new Exception("HTTPAudioSource: connection-timeout "+timeout);
		}
	}
	
	/**
	 * Runs once because of closed; clearing running ends the reader loop, and the reader does not
	 * print stack traces for socket- or stream-closed errors that follow the disconnect.
	 */
	public void closeSource(boolean clearBuffers) {
		if(closed) return;
		closed = true;
		try{
			running = false;
			connection.disconnect();
			source.shutDown(true);
			DSJUtils.logln(2, "HTTPAudioSource - closed");
			sendEvent(12);
		}catch(Exception e) {e.printStackTrace();}
	}


    /**
     * Overload with no extra filter.
     */
    public DSGraph createGraph(int filterGraphType) {
        return createGraph(filterGraphType, null, null);
    }
            
    /**
     * Create a graph for playback.<br>
	 * Creates the filter graph, adds the optional filter and inserts the compressed
	 * source filter that the stream reader feeds.
     * @param filterGraphType flag for graph type
     * @param fInfo not used
     * @param siparation filter to add to the graph, ignored if <i>null</i> or named "none"
     * @return the created graph
     * @exception DSJException errors during Graph creation
     */
	public DSGraph createGraph(int filterGraphType, DSFilterInfo fInfo, DSFilterInfo siparation) throws DSJException {		
		graph = DSGraph.createFilterGraph(filterGraphType, pcl);

		// A failure to add the extra filter is reported but does not stop graph creation.
		if(siparation!=null && !siparation.getName().equalsIgnoreCase("none")) {
			try {
                graph.addFilterToGraph(siparation);
            } catch(Exception e) {reportError(-12, 12);}
		}
		
		// For this subtype the graph waits in 100 ms steps until the reader has derived a frame
		// time; startTime continues from the waits done in connect.
		if(mediaType.getSubType() == 0xFF) {
			while(!frameTimeKnown && startTime<timeout) {
				try{Thread.currentThread().sleep(100);} catch(InterruptedException e) {}
				startTime += 100;
			}
		
			if(startTime >= timeout) {
				running = false;
				throw new DSJException("HTTPAudioSource: could not read frameTime", DSJException.E_TIMEOUT);
			}
		}
		
    	// Once source is set, sendSamples stops discarding and the reader's data reaches the
    	// graph.
    	source = graph.insertCompressedSourceFilter(2, mediaType, this);
    	filters = new CompressedJavaSource[] {source};
        graph.setupComplete();
        graph.stop();
		sendEvent(4);
		return graph;
	}
    
    /**
     * One-element array, or null before a format exists.
     */
    public DSMediaType[] getMediaTypes() {
    	if(mediaType!=null) return new DSMediaType[] {mediaType};
    	else return null;
    }

	/**
	 * Shared by every instance; unless set through setMinBufferTime, it is halved again when each
	 * instance sends its first sample.
	 */
	static int minBufferTime = 0;
	
	/**
	 * Sets the minimum buffer time and marks it as explicitly set, so that it is
	 * no longer halved when the first sample arrives.
	 * @param dt minimum buffer time
	 */
	public static void setMinBufferTime(int dt) {
		minBufferTime = dt;
		bufferTimeOverridden = true;
	}

	public int getMinBufferTime() {
		return minBufferTime;
	}
	
	/**
	 * Maps an audio subtype name to media type fields and to the packet size and timing the reader
	 * uses; any other name throws.
	 */
	private void configureCodec(String codec, String fullCodec) throws Exception {
		// Example: packetSize 512 at 8000 Hz gives bufferTime = 1000*512/8000 = 64 ms, sleepTime
		// 16 ms and a data size of 1024.
		if(codec.equalsIgnoreCase("basic")) {
            codecType = DSJUtils.subTypeFromFCC("PCMU");
            mediaType.setSubType(codecType);
            mediaType.setSampleRate(8000);
            mediaType.setNumChannels(1);
            mediaType.setSampleSize(8);
            packetSize = 512;
            mediaType.setDataSize(packetSize << 1);	
            bufferTime = 1000*packetSize/mediaType.getSampleRate();
            sleepTime = bufferTime/4;
		} else if(codec.equalsIgnoreCase("G726-32")) {
			mediaType.setSubType(DSJUtils.subTypeFromFCC("G726"));
			codecType = DSJUtils.subTypeFromFCC("G726");
			mediaType.setSampleRate(8000);
			mediaType.setNumChannels(1);
            mediaType.setBitDepth(4);
            packetSize = 256;
			bufferTime = 1000*(packetSize<<1)/mediaType.getSampleRate();	
			sleepTime = bufferTime-5;
		} else if(codec.equalsIgnoreCase("mpeg4-generic")) {
			if(multipart) throw new DSJException("content type \""+codec+"\" unsupported with multipart streams", DSJException.E_UNSUPPORTED);
			if(fullCodec == null) throw new DSJException("mpeg4-generic, no config data", DSJException.E_INVALID_ARG);
			codecType = DSMediaType.AST_AAC;
			mediaType.setSubType(codecType);
			auSizeLength = parseIntParam(fullCodec, "sizelength");
			auIndexLength = parseIntParam(fullCodec, "indexlength");
			parseIntParam(fullCodec, "indexdeltalength");
			parseIntParam(fullCodec, "profile-level-id");
			try{mediaType.setBitRate(parseIntParam(fullCodec, "bitrate"));} catch(Exception e) {e.printStackTrace();}
			
			// The config parameter is a hex string running to the next ';' or the end of the
			// content type.
			String config = fullCodec.substring(fullCodec.indexOf("config=")+7);
			if(config.indexOf(";")>0) config = config.substring(0, config.indexOf(";"));
			byte cfg[] = hexToBytes(config);
			// The sampling frequency index is the low 3 bits of byte 0 followed by the top bit of
			// byte 1. E.g. config "1210" gives bytes 0x12, 0x10: ((0x12&7)<<1)|(0x10>>7) = 4, so
			// 44100 Hz.
			int idx = ((cfg[0]&7)<<1) | ((cfg[1]&255)>>7);
			mediaType.setSampleRate(sampleRateTable[idx]);
			BitstreamParser bsp = BitstreamParser.createForType(BitstreamParser.AAC);
			int nChannels = bsp.parseInt(BitstreamParser.AAC_ASC, cfg, 0, cfg.length, 5203);
			// Channel counts above two are stored as 2.
			mediaType.setNumChannels(nChannels<=1 ? 1 : 2);
			mediaType.setSampleSize(16);
			mediaType.setFormatBlock(cfg);
			// Fixed 23 ms timestamp step per access unit.
			bufferTime = 23;
		} else {
			throw new DSJException("unsupported content type: " + codec, DSJException.E_UNSUPPORTED);
		}
		DSJUtils.logln(5, mediaType.dump());
	}
	
	/**
	 * Decodes pairs of hex digits, e.g. "1210" gives {0x12, 0x10}; an odd trailing digit is
	 * ignored and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String config) {
		byte[] cfg = new byte[config.length()/2];
		for(int i = 0; i<cfg.length; i++) cfg[i] = (byte)Integer.parseInt(config.substring(i<<1, (i<<1)+2), 16);
		return cfg;
	}
	
	/**
	 * Finds the first case-insensitive occurrence of the name, then takes the text between the
	 * next '=' and the following ';', line break or end. E.g. "sizelength=13;indexlength=3" with
	 * "sizelength" gives 13; a missing name, '=' or integer gives 0.
	 */
	private static int parseIntParam(String s, String param) {
		String ls = s.toLowerCase(), cmp = param.toLowerCase();
		int start = ls.indexOf(cmp), end;
		if(start<0) return 0;
		if((start = ls.indexOf("=", start))<0) return 0;
		if((end = ls.indexOf(";", start))<0) end = DSJUtils.getNextLineBreak(ls, start);
		if(end<0) end = ls.length();
		if(end<0) return 0;
		try{return Integer.valueOf(ls.substring(start+1, end));}catch(Exception e) {return 0;}
	}
    
    /* ---------------------------------------------------------------- */
    
    /* --							Inner class StreamReader 					 -- */
    
    /* ---------------------------------------------------------------- */
	
	final class StreamReader extends Thread {
		private InputStream in;
		/**
		 * buffer is sized from packetSize when the reader is constructed; later changes to
		 * packetSize do not resize it.
		 */
		private byte buffer[], outBuffer[], boundBuffer[];
		
		private StreamReader(InputStream in, String boundary) {
			buffer = new byte[packetSize];
			outBuffer = new byte[packetSize<<1];
			this.in = in;
			// Set in the calling thread, so running is already true when connect starts waiting.
			running = true;
			boundBuffer = boundary.getBytes();
		}
		
		public final void run() {
			int offset = 0;
			long now = System.currentTimeMillis();
			
			while(running) {
				try{
					// offset becomes -1 at end of stream, which ends this loop; the outer loop
					// then keeps sleeping until running is cleared, since offset stays -1.
					while((offset != -1) && running) {
						// The do/while(false) lets break abandon the current unit and return to
						// reading.
						do {
							if(multipart) {
								// Reads up to 128 header bytes at bufferOffset; the boundary
								// search below covers positions 0 to offset minus the boundary
								// length.
								offset = in.read(buffer, bufferOffset, 128-bufferOffset);
								if(offset<0) break;
								bufferOffset += offset;
								int bPos = -1;
								for(int i = 0; i<offset-boundBuffer.length; i++) {
									if(buffer[i] == boundBuffer[0]) {
										boolean found = true;
										for(int j = i; j<i+boundBuffer.length; j++) {
											found = buffer[j] == boundBuffer[j-i];
											if(!found) break;
										}
										if(found) {
											bPos = i;
											break;
										}
									}
								}
								// No boundary in this read: discard it and start over.
								if(bPos<0) {
									bufferOffset = 0;
									break;
								}
								// Steps back over preceding '-', CR and LF so bPos points at the
								// start of the boundary line.
								if(bPos>=2) while(bPos>0 && (buffer[bPos-1] == '-' || buffer[bPos-1] == '\n' || buffer[bPos-1] == '\r')) bPos--;
								
								// The chunk header must lie entirely within the bytes read so far,
								// otherwise they are discarded; after adding bPos, contentLength
								// is the payload's start in buffer.
								contentLength = findContentLength(HTTPAudioSource.this, new String(buffer, bPos, offset-bPos));
								if(contentLength<0 || (contentLength+bPos)>bufferOffset) {
									bufferOffset = 0;
									break;
								} 
								contentLength += bPos;
								
								// First chunk only: configures the format from its Content-Type.
								// On failure the error text is stored and startTime set to TIMEOUT
								// so connect stops waiting, and the reader exits.
								if(mediaType.getSampleRate()<=0 || mediaType.getNumChannels()<=0) {
									try{
										String conType = parseContentType(HTTPAudioSource.this, new String(buffer, bPos, bufferOffset));
										configureFromHeader(HTTPAudioSource.this, conType, null);
									} catch(Exception e) {contentType = "- "+e.getMessage(); startTime = TIMEOUT; return;}
								}
								
								int sMediaSize = parseChunkLength(new String(buffer, bPos, bufferOffset));
								if(sMediaSize<0) {
									bufferOffset = 0;
									break;
								}
								
								chunkLimit = sMediaSize;
								// Moves the payload bytes already read to the buffer start, then
								// reads until exactly chunkLimit bytes are present; end of stream
								// inside a chunk ends the thread.
								System.arraycopy(buffer, contentLength, buffer, 0, bufferOffset-contentLength);
								
								int totalOffset = bufferOffset-contentLength;
								
								do{
									offset = in.read(buffer, totalOffset, chunkLimit-totalOffset);
									if(offset<0) return;
									totalOffset += offset;
								} while(totalOffset != chunkLimit);
								
								now = System.currentTimeMillis();
								// Each chunk advances the timestamp by bufferTime ms.
								if(bufferTime>0) bytesRead += bufferTime;
								sendSamples(buffer, 0, chunkLimit, bytesRead);
								bufferOffset = 0;
								// Sleeps sleepTime when more than one packet's worth of data is
								// already waiting.
								int avail = in.available();
								if(avail>packetSize) {
									try{Thread.currentThread().sleep(sleepTime);} catch(InterruptedException e) {}
								}
							} else if(codecType == DSMediaType.AST_AAC) {
								offset = 0;
								if(headerPending) {
									if(in.read(buffer, 0, 2)<0) {
										offset = -1;
										break;
									}
									if(buffer[0] == 0 && buffer[1] == 16) {
										headerPending = false;
										while(offset<14) {
											int read = in.read(buffer, offset+2, 14-offset);
											if(read<0) {
												offset = -1;
												break;
											}
											offset += read;
										}
									} else continue;
								} else { 
									while(offset<16) {
										int read = in.read(buffer, offset, 16-offset);
										if(read<0) {
											offset = -1;
											break;
										}
										offset += read;
									}
								}
								if(offset<0) break;
								int[] res = parseAuHeaders(HTTPAudioSource.this, buffer);
								// The first valid unit fixes the frame time: 125 without a
								// bitrate, else 1000 divided by units per second. E.g. bitrate
								// 64000 and 400 data bytes: 64000/8/400 = 20, so a frame time of
								// 50.
								if(!frameTimeKnown && res[1]>0 && res[1]<=960) {
									int auDataSize = res[1];
									if(mediaType.getBitRate() == 0) mediaType.setFrameTime(125);
									else mediaType.setFrameTime(1000/(int)(mediaType.getBitRate()/8.0f/auDataSize));
									frameTimeKnown = true;
								}
								// An out-of-range data size marks the header as pending so the
								// next pass scans for a new one.
								if(res[1]<=0 || res[1]>960) {
									headerPending = true;
									continue;
								}
								// The 16 bytes already read count as the start of the unit;
								// reading continues up to the header bytes plus the data size.
								offset = 16;
								int aulen = res[0] + res[1];
								while(offset<aulen) {
									int read = in.read(buffer, offset, aulen-offset);
									if(read<0) {
										offset = -1;
										break;
									}
									offset += read;
								}
								if(offset<0) break;
								bytesRead += bufferTime;
								sendSamples(buffer, res[0], aulen, bytesRead);
								
							} else {
								// Other codecs: fill exactly packetSize bytes and send them as one
								// sample.
								offset = 0;
								while(offset<packetSize) {
									int read = in.read(buffer, offset, packetSize-offset);
									if(read<0) {
										offset = -1;
										break;
									}
									offset += read;
								} ;
								if(offset<0) break;
								if(bufferTime>0) bytesRead += bufferTime;
								sendSamples(buffer, 0, packetSize, bytesRead);
								
								// Backs off for a third of sleepTime while the filter holds five
								// or more buffered samples.
								if(source!=null && sleepTime>0 && source.getSamplesBuffered()>=5) {
									try{Thread.currentThread().sleep(sleepTime/3);} catch(InterruptedException e) {}
								}
							}
						} while(false);
					}
					if(running) {
						DSJUtils.logln(2, "HTTPAudioSource - read eof");
						try{Thread.currentThread().sleep(1000);}catch(Exception e) {}
					}
				} catch(ArrayIndexOutOfBoundsException aiobe) {
					// An index error doubles outBuffer and the outer loop resumes reading.
					DSJUtils.logln(6, "resizing outData");
					outBuffer = new byte[outBuffer.length<<1];
				} catch(Exception e) {
					// Closed socket or stream errors follow closeSource, so they are not printed.
					if(e.toString().toLowerCase().indexOf("socket closed")<0 && e.toString().toLowerCase().indexOf("stream closed")<0) e.printStackTrace(); 
					if(running) {
						try{Thread.currentThread().sleep(1000);}catch(Exception ie) {}
					}
				} 
			}
		}
		
		/**
		 * Makes timestamps relative to the first sent value. E.g. if five 64 ms packets were
		 * discarded before the filter existed, the sixth carries 384, becomes 0, and the next one
		 * 64.
		 */
		private void sendSamples(byte[] buf, int offset, int length, int time) {
			if(source == null || source.getGraph() == null) return;
			if(baseTimestamp<0) {
				if(!bufferTimeOverridden) minBufferTime /= 2;
				baseTimestamp = time;
			}
			time -= baseTimestamp;
			switch(codecType) {
			case DSMediaType.AST_AAC:
				// AAC starts the sample after the AU headers; the listed FourCC codecs start at 0,
				// and any other codec type sends nothing.
				try{source.putSample(new JSampleBuffer(buf, offset, length, time, sampleCount++, 0, 1));}catch(Exception e) {
					e.printStackTrace();
					System.err.println("HTTPAudio - cant send sample");
				}
				break;
			// FourCC subtypes G726, PCMA, PCMU and ULAW
			case 0x36323747:
			case 0x414D4350:
			case 0x554D4350:
			case 0x57414C55:
				try{source.putSample(new JSampleBuffer(buf, 0, length, time, sampleCount++, 0, 1));}catch(Exception e) {
					e.printStackTrace();
					System.err.println("HTTPAudio - cant send sample");
				}
				break;
			}
		}
		
	}
	
	 /* ---------------------------------------------------------------- */
    
    /* -- package local HTTPAudioSource specific fields and methods
	   -- for direct access from StreamReader inner class                -- */
    
    /* ---------------------------------------------------------------- */
    
	 static int getPacketSize(HTTPAudioSource ref) {
		return ref.packetSize;
	}
	 
	static boolean markRunning(HTTPAudioSource ref, boolean run) {
		 return ref.running = true;
	 }
	
	static long getTimeValue(HTTPAudioSource ref, long val) {
		return val;
	}
	
	static boolean isRunning(HTTPAudioSource ref) {
		return ref.running;
	}
	
	static boolean isMultipart(HTTPAudioSource ref) {
		return ref.multipart;
	}
	
	 static int getCodecType(HTTPAudioSource ref) {
		return ref.codecType;
	}

	 static int getBufferTime(HTTPAudioSource ref) {
		return ref.bufferTime;
	}
	 
	 static int addBytesRead(HTTPAudioSource ref, int ofs) {
		 return ref.bytesRead += ofs;
	 }
	 
	static int getBytesRead(HTTPAudioSource ref) {
		return ref.bytesRead;
	}
	 
	static CompressedJavaSource getSource(HTTPAudioSource ref) {
		return ref.source;
	}
	 
	static int getSleepTime(HTTPAudioSource ref) {
		return ref.sleepTime;
	}
	
	static boolean isHeaderPending(HTTPAudioSource ref) {
		return ref.headerPending;
	}
	
	static boolean setHeaderPending(HTTPAudioSource ref, boolean pending) {
		return ref.headerPending = pending;
	}
	
	/**
	 * Reads the AU header section at the start of the buffer.
	 * @return header size in bytes and summed AU data size, the latter -1 if the header length is invalid
	 */
	static int[] parseAuHeaders(HTTPAudioSource ref, byte buffer[]) {
		// The first 16 bits give the AU header section length in bits; only 1 to 16 is accepted.
		int auHeaderLen = DSJUtils.getBits(buffer, 0, 16);
		int dataLen = 0;
		
		if(auHeaderLen <= 0 || auHeaderLen>16) {
			ref.auHeaderResult[1] = -1;
			return ref.auHeaderResult;
		}

		// E.g. 16 bits with sizelength 13 and indexlength 3: header bytes = 16/8 + 2 = 4, one AU
		// header, and its 13-bit size read from bit 16 is the data size.
		int headerLenBytes = (auHeaderLen>>3)+2;
		int nrAUHeaders = auHeaderLen / (ref.auSizeLength + ref.auIndexLength);
		int bitOffset = auHeaderLen;
		
		
		for(int i = 0; i<nrAUHeaders; i++) {
			dataLen += DSJUtils.getBits(buffer, bitOffset, ref.auSizeLength);
			bitOffset += ref.auSizeLength + ref.auIndexLength;
		}
		
		// verbose starts true, so every parsed unit is logged and dumped.
		if(ref.verbose) {
			DSJUtils.logln("AU Headers length: "+auHeaderLen);
			DSJUtils.logln("nr.AUs: "+nrAUHeaders+", data size: "+dataLen);
			DSJUtils.dump("AUHeader; ", buffer, 0, (auHeaderLen>>3) + 2);
		}
		ref.auHeaderResult[0] = headerLenBytes;
		ref.auHeaderResult[1] = dataLen;
		return ref.auHeaderResult;
	}
	
	static boolean isFrameTimeKnown(HTTPAudioSource ref) {
		return ref.frameTimeKnown;
	}
	
	static int getBufferOffset(HTTPAudioSource ref) {
		return ref.bufferOffset;
	}
	
	static int addBufferOffset(HTTPAudioSource ref, int val) {
		return ref.bufferOffset += val;
	}
	
	static int resetBufferOffset(HTTPAudioSource ref, int val) {
		return ref.bufferOffset = 0;
	}
	
	static int setContentLength(HTTPAudioSource ref, int val) {
		return ref.contentLength = val;		
	}
	
	/**
	 * Searches from the Content-Length line for the four-byte line-break pattern through findFCC
	 * and adds 4 to step past it; returns -1 when there is no Content-Length line.
	 */
	static int findContentLength(HTTPAudioSource ref, String content) {
		String lCase = content.toLowerCase();
		int idx =  lCase.indexOf("content-length:");
		if(idx<0) return -1;
		return DSJUtils.findFCC(content.getBytes(), idx, "\n\r\n\r", false) + 4;
	}
	
	static int getContentLength(HTTPAudioSource ref) {
		return ref.contentLength;
	}
	
	/**
	 * E.g. "Content-Length: 1024\r\n" gives 1024; a missing or unparsable value gives -1.
	 */
	private static int parseChunkLength(String content) {
		String lCase = content.toLowerCase();
		int start = lCase.indexOf("content-length:");
		if(start<0) return -1;
		start += 15;
		int end = DSJUtils.getNextLineBreak(lCase, start);
		if(end<0) end = lCase.length();
		try{return Integer.parseInt(lCase.substring(start, end).trim());}catch(Exception e) {return -1;}
	}
	
	static int addContentOffset(HTTPAudioSource ref, int val) {
		return ref.contentLength += val;
	}
	
	static DSMediaType getMediaType(HTTPAudioSource ref) {
		return ref.mediaType;
	}
	
	/**
	 * Returns the trimmed text after "audio/" on the Content-Type line, e.g. "Content-Type:
	 * audio/basic\r\n" gives "basic"; returns null without the header or a line break after it.
	 */
	static String parseContentType(HTTPAudioSource ref, String chunkHeader) {
		int startIdx = -1, endIdx = -1;
		if((startIdx = chunkHeader.toLowerCase().indexOf("content-type:")) < 0) return null;
		startIdx += 13;
		if((endIdx = DSJUtils.getNextLineBreak(chunkHeader, startIdx)) < 0) return null;
		
		String contentType = chunkHeader.substring(startIdx, endIdx);
		return contentType.substring(contentType.indexOf("audio/")+6).trim();
	}
	
	/**
	 * fullHeader is not passed on; with multipart set, configureCodec rejects mpeg4-generic before
	 * its missing parameters would matter.
	 */
	static void configureFromHeader(HTTPAudioSource ref, String contentType, String fullHeader) throws Exception {
		ref.configureCodec(contentType, null);
	}
	
	static String setContentType(HTTPAudioSource ref, String contentType) {
		return ref.contentType = contentType;
	}
	
	static long setStartTime(HTTPAudioSource ref, long val) {
		return ref.startTime = val;
	}
	
	static int setChunkLimit(HTTPAudioSource ref, int val) {
		return ref.chunkLimit = val;
	}
	
	static int getChunkLimit(HTTPAudioSource ref) {
		return ref.chunkLimit;
	}
	
	static int getBaseTimestamp(HTTPAudioSource ref) {
		return ref.baseTimestamp;
	}
	
	static boolean isBufferTimeOverridden() {
		return bufferTimeOverridden;
	}
	
	static int setBaseTimestamp(HTTPAudioSource ref, int val) {
		return ref.baseTimestamp = val;
	}
	
	/**
	 * Post-increment: returns the current index, then advances it.
	 */
	static int nextSampleIndex(HTTPAudioSource ref) {
		return ref.sampleCount++;
	}
	
	static boolean setFrameTimeKnown(HTTPAudioSource ref, boolean val) {
		return ref.frameTimeKnown = true;
	}
}
