/*
 * Opens an HTTP audio stream, works out its audio format and feeds the incoming bytes as timed
 * samples into a compressed source filter of a graph. Each constructor resolves credentials and
 * calls open. open connects, prompts for credentials once on a 401, and reads the format from the
 * content type. For a multipart/x-mixed-replace response, the format comes instead from the first
 * part header. open then starts a StreamReader thread. createGraph is meant to run after open; it
 * inserts the filter that deliverSamples feeds. The caller and the reader share running, waitedMs,
 * mediaType, frameDuration and formatReady as plain fields.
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


public class HTTPAudioSource extends NetworkSource	{
	
	/**
	 * Kept so closeSource can disconnect; a disconnect makes the reader's blocking reads fail.
	 */
	private HttpURLConnection connection;
	
	private DSMediaType mediaType;
	
	/**
	 * Set by open when the response is multipart, which switches the reader to boundary scanning;
	 * verbose turns on AU header logging.
	 */
	private boolean multipart, verbose = true;
	/**
	 * chunkSize sizes the reader's buffers when StreamReader is built, so later changes do not
	 * resize them; timeOrigin stays -1 until the first sample is delivered.
	 */
	private int chunkSize = 1500, blockLength, timeOrigin = -1, streamTime;
	/**
	 * frameDuration is the number of milliseconds added to streamTime per delivered block; open's
	 * multipart wait treats values outside 0..1000 as not yet known.
	 */
	private int subType, headerLength, pendingBytes, sampleCounter, frameDuration = 100;
	/**
	 * indexLength and sizeLength are the bit widths of each AU header's index and size fields,
	 * taken from the content-type parameters.
	 */
	private int pollDelay = 50, indexLength, sizeLength;
	
	private CompressedJavaSource	compressedSource;
	
	private DSGraph graph;
	
	/**
	 * formatReady is set by the reader after the first valid AU header; retrying stops a second
	 * credential prompt; resyncNeeded makes the reader scan for a header start.
	 */
	private boolean running, formatReady, retrying, resyncNeeded;

	private static boolean minBufferTimeSet;

	/**
	 * Static, so shared by all instances; deliverSamples halves it at each instance's first sample
	 * unless setMinBufferTime was called.
	 */
	static int minBufferTime = 0;
	
	/**
	 * One wait budget shared by open's waits and createGraph's wait; the reader sets it to TIMEOUT
	 * on a format error so those waits end at once.
	 */
	private long waitedMs = 0L;
	
	/**
	 * Index 0 holds the AU header byte length and index 1 the summed AU payload size; -1 in index
	 * 1 marks a header the reader rejected.
	 */
	private int[] auHeaderInfo = new int[2];
	
	/**
	 * Indexed by the 4-bit sampling frequency index read from the config bytes; indexes 13 to 15
	 * give 0.
	 */
	private final int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 
										22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0}; 
	
	/**
	 * Replaced in open by the response's boundary= parameter when one is present.
	 */
	private String boundary = "--myboundary", lastError = "";
	
	private String userAgent  = "dsj_HTTPAudioSource ("+DSEnvironment.getJarVersion()+")";

	/**
	 * When parseCredentials returns an array, its third entry is used as the connect string and
	 * its fourth as the user:password credentials.
	 */
	public HTTPAudioSource(String path, int encrypted, PropertyChangeListener pcl) throws Exception {	
		this.pcl = pcl;
		this.path = path;
		
		String[] auth;

		if((auth = parseCredentials(path)) != null) open(auth[2], auth[3]);
		else open(path, null);
	}
	
	public HTTPAudioSource(URL path, int encrypted, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		this.path = path.toString();
		
		String[] auth;

		if((auth = parseCredentials(this.path)) != null) open(auth[2], auth[3]);
		else open(this.path, null);
		
	}
	
	/**
	 * The explicit user and password are sent only when the URL carries no credentials of its own;
	 * they are joined as user:pass.
	 */
	public HTTPAudioSource(String url, String user, String pass, int encrypted, PropertyChangeListener pcl) throws Exception {
		if(user == null || pass == null) throw new DSJException("Error, null username or password", -1);
		
		this.pcl = pcl;
		this.path = url;
		
		String[] auth;

		if((auth = parseCredentials(this.path)) != null) open(auth[2], auth[3]);  
		else open(this.path, user + ":" + pass);		
	}


	private void open(String connectStr, String auth) throws Exception {
		
		
		// A nested call after a 401 skips the open event and log line, so each is sent once.
		if(!retrying) {
			sendEvent(1);
			DSJUtils.logln(2, "opening: "+connectStr);
		}
		status = 12;
		URL url = new URL(connectStr);
		
		timeout = TIMEOUT;

		connection = openConnection(url);
		if(connection == null) throw new DSJException("URLConnection, failed to open: "+connectStr, 1);

		// A non-empty agentName is put in front of the default agent string, which then appears in
		// parentheses.
		if(agentName.length() > 0) connection.setRequestProperty("User-Agent", agentName+"("+userAgent+")");
		else connection.setRequestProperty("User-Agent", userAgent);
		connection.setRequestProperty("Accept", "audio/*");
 		// Basic authentication sends the base64 of the user:pass string, and the connection is
 		// opened at once.
 		if(auth != null) {
			connection.setDoInput(true);
			String encoding = new String(DSJUtils.base64encode(auth.getBytes()));
			connection.setRequestProperty  ("Authorization", "Basic " + encoding);
			connection.connect();
		}

		if(DSEnvironment.getDebugLevel() > 3) {
			Map headers = connection.getHeaderFields();
			for(int i=0;i<headers.size();i++) DSJUtils.logln(connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
		}
		
		
		connection.setReadTimeout(timeout);
		// On a first 401 the credentials are prompted for and open calls itself with them. That
		// nested call does the whole setup, including starting the reader, so this call returns
		// straight after it; a second 401 throws.
		if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			if(connection.getResponseCode() == 401 && !retrying) {
				String[] credentials;
				try { credentials = promptCredentials(); }
				catch(Exception e) {
					connection.disconnect();					
					throw e;
				}

				retrying = true;
				connection.disconnect();
				
				open(connectStr, credentials[0]+":"+credentials[1]);
				retrying = false;
				return;
			} 
			connection.disconnect();
			throw new DSJException("Http connection failure: "+connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
		}
		
		if(connection.getContentType() != null) {
			
			// For multipart responses the boundary is the text after boundary=, with surrounding
			// quotes removed, e.g. boundary="xyz" becomes xyz. The rate and channels stay zero
			// until the reader parses the first part.
			if(connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") != -1) {
				multipart = true;

				if(connection.getContentType().toLowerCase().indexOf("boundary") > 0) {
					try { boundary = connection.getContentType().substring(connection.getContentType().toLowerCase().indexOf("boundary=")+9); }
					catch (Exception e) { }
					
					if(boundary.indexOf("\"") != -1) 
						try { boundary = boundary.substring(1, boundary.length()-1); }
						catch (Exception e) { }
				}
				mediaType = new DSMediaType(1, 0, 0);
			}
			else {
				// The subtype runs from after audio/ to the next line break, else to the next
				// semicolon, else to the end; e.g. audio/basic;rate=8000 gives basic.
				if(connection.getContentType().toLowerCase().indexOf("audio/") != -1) {

					int start =  connection.getContentType().toLowerCase().indexOf("audio/")+6;
					final int nlStart = DSJUtils.getNextLineBreak(connection.getContentType(),
								connection.getContentType().toLowerCase().indexOf("audio/"));
					int end = nlStart >= 0 ? nlStart : connection.getContentType().toLowerCase().indexOf(";", 
								connection.getContentType().toLowerCase().indexOf("audio/"));
					end = end >= 0 ? end : connection.getContentType().length();
					String type = null;
					if(start >= 0 && end >= 0) type = connection.getContentType().substring(start, end);
					if(type == null) throw new Exception("HTTPAudioSource: unsupported content type: "+connection.getContentType());
					
					mediaType = new DSMediaType(1, 0, 0);
					configureFormat(type, connection.getContentType());
				}
				else throw new Exception("HTTPAudioSource: unsupported content type: "+connection.getContentType());
			}
		}
		else {
			throw new DSJException("URLConnection, content type is null", 1);
		}
		InputStream is = null;

		try { is = connection.getInputStream(); }			
		catch(Exception e) { throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1); }
		
		if(is == null) throw new DSJException("URLConnection, cant open stream", 1);

		sendEvent(2);
		// The reader is started before the waits below, because for multipart streams only the
		// reader can fill in the format.
		new Thread(new StreamReader(is, boundary)).start();
		
		if(!multipart) return;
	
		// the format of multipart streams is only known once the reader has seen the first part header
		while((mediaType.getSampleRate() <= 0 || mediaType.getNumChannels() <= 0) && waitedMs < timeout/2) {
			try { Thread.currentThread().sleep(1000); }
			catch (InterruptedException ie) { }
			waitedMs += 1000;
		}
		
		if(mediaType.getSampleRate() < 0 || mediaType.getNumChannels() <= 0) {
			running = false;
			throw new Exception("HTTPAudioSource: could not read format "+lastError);
		}

		// Takes the rest of the same budget to wait for a frameDuration between 0 and 1000 ms.
		while((frameDuration<0 || frameDuration>1000) && waitedMs < timeout) {
			try { Thread.currentThread().sleep(1000); }
			catch (InterruptedException ie) { }
			waitedMs += 1000;
		}
		
		if(waitedMs >= timeout) {
			running = false;
			throw new Exception("HTTPAudioSource: connection-timeout "+timeout);
		}
	}
	
	/**
	 * Returns at once unless the reader is running. running is cleared before the disconnect, so
	 * the reader's loops stop instead of reading again; exceptions are only printed.
	 */
	public void closeSource(boolean wait) {
		if(!running) return;
		
		try {
			running = false;
			connection.disconnect();
			compressedSource.shutDown(true);
			DSJUtils.logln(2, "HTTPAudioSource - closed");
			sendEvent(12);
		} catch (Exception e) { e.printStackTrace(); }
	
	}

	public DSGraph createGraph(int threadMode) {
		return createGraph(threadMode, null, null);
	}
		
	/**
	 * A second filter is added unless its name is none; a failure to add it is reported and graph
	 * building goes on.
	 */
	public DSGraph createGraph(int threadMode, DSFilterInfo dsfi, DSFilterInfo dsfi2) throws DSJException {	
		graph = DSGraph.createFilterGraph(threadMode, pcl);
		
		if(dsfi2 != null && !dsfi2.getName().equalsIgnoreCase("none"))
			try { graph.addFilterToGraph(dsfi2); }
			catch (Exception e) { reportError(-12, 12); }
		
		// For the AU framed format the frame time is only known after the reader's first valid
		// header, so this polls in 100 ms steps from what is left of waitedMs.
		if(mediaType.getSubType() == 0xFF) {
			// wait for the reader to derive the frame time from the first AU header
			while(!formatReady && waitedMs < timeout) {
				try { Thread.currentThread().sleep(100); }
				catch (InterruptedException ie) { }
				waitedMs += 100;
			}
			
			if(waitedMs >= timeout) {
				running = false;
				throw new DSJException("HTTPAudioSource: could not read frameTime", -950);
			}			
		}
		
		// The inserted filter is the one deliverSamples feeds; until it exists, every sample read
		// is dropped.
		compressedSource = graph.insertCompressedSourceFilter(2, mediaType, this);

		filters = new CompressedJavaSource[] { compressedSource };
		
		graph.setupComplete();
		graph.stop();
		sendEvent(4);
		return graph;
	}
	
	public DSMediaType[] getMediaTypes() {

		// Returns one media type, or null when open never set one.
		if(mediaType != null) return new DSMediaType[] {mediaType};
		return null;
		
	}	
	
	public static void setMinBufferTime(int buffer) {
		minBufferTime = buffer;
		minBufferTimeSet = true;
	}
	
	public int getMinBufferTime() {
		return minBufferTime;
	}
	
	
	/**
	 * Sets the subtype, rate, channels and block timing for a content subtype; config is the full
	 * content-type string, or null when called for a multipart part.
	 */
	private void configureFormat(String type, String config) throws Exception {

		if(type.equalsIgnoreCase("basic")) {
			subType = DSJUtils.subTypeFromFCC("PCMU");
			mediaType.setSubType(subType);
			mediaType.setSampleRate(8000);
			mediaType.setNumChannels(1);
			mediaType.setSampleSize(8);
			chunkSize = 512;
			mediaType.setDataSize(chunkSize<<1);
			
			// 8000 / 512 gives 15 in integer math, so frameDuration is 1000 / 15 = 66 ms and
			// pollDelay is 16 ms.
			frameDuration = (1000/ (mediaType.getSampleRate()/chunkSize));
			pollDelay = frameDuration / 4;
			
		} else if(type.equalsIgnoreCase("G726-32")) {
			mediaType.setSubType(DSJUtils.subTypeFromFCC("G726"));
			subType = DSJUtils.subTypeFromFCC("G726");
			mediaType.setSampleRate(8000);
			mediaType.setNumChannels(1);
			mediaType.setBitDepth(4);
			
			chunkSize = 256;
			
			// 8000 / (256 << 1) gives 15, so frameDuration is 66 ms and pollDelay is 61 ms.
			frameDuration = 1000 / (mediaType.getSampleRate() / (chunkSize<<1));
			pollDelay = frameDuration - 5;

		} else if (type.equalsIgnoreCase("mpeg4-generic")) {
			// Needs its config from the response's own content type, which multipart parts do not
			// pass in.
			if(multipart) throw new DSJException("content type \""+type+"\" unsupported with multipart streams", -4);
			if (config == null) throw new DSJException("mpeg4-generic, no config data", -39);
			
			subType = 0xFF;
			mediaType.setSubType(255);
			String strMatch = config;
			this.sizeLength = parseFmtpInt(strMatch, "sizelength");
			this.indexLength = parseFmtpInt(strMatch, "indexlength");
			// e.g. sizelength=13 and indexlength=3 give 16 bits per AU header; a zero total would
			// make the reader divide by zero.
			if(this.sizeLength < 0 || this.indexLength < 0 || this.sizeLength + this.indexLength <= 0)
				throw new DSJException("mpeg4-generic, invalid AU header config", -39);
			parseFmtpInt(strMatch, "indexdeltalength");
			parseFmtpInt(strMatch, "profile-level-id");

			try { mediaType.setBitRate(parseFmtpInt(strMatch,"bitrate")); }
			catch (Exception e) { e.printStackTrace(); }
			
			
			// The config hex runs from after config= to the next semicolon, or to the end.
			String hex = strMatch.substring(strMatch.indexOf("config=")+7);
			if (hex.indexOf(";") > 0) hex = hex.substring(0, hex.indexOf(";"));

			byte[] data = hexToBytes(hex);

			// sampling frequency index from the AudioSpecificConfig
			int sri = ((data[0] & 0x7) << 1) | (data[1] & 0xFF) >> 7;
			mediaType.setSampleRate(sampleRates[sri]);


			BitstreamParser bp = BitstreamParser.createForType(5); 
			// A parsed value of 1 or less gives mono; any other value gives stereo.
			mediaType.setNumChannels(bp.parseInt(2, data, 0, data.length, 5203) <= 1 ? 1 : 2);

			mediaType.setSampleSize(16);
			mediaType.setFormatBlock(data);

			this.frameDuration = 23;

		} else throw new DSJException("unsupported content type: "+type, -4);
		
		DSJUtils.logln(5, mediaType.dump());
		
	}

	/**
	 * Each pair of hex digits becomes one byte, e.g. 1210 gives 0x12 0x10; an odd last digit is
	 * ignored and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String hex) {
		int len = hex.length()/2;
		byte[] ret = new byte[len];
		for (int i = 0; i < ret.length; i++) ret[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
		return ret;
	}
	
	/**
	 * Finds id without regard to case, then the next '='. The value runs up to the next semicolon,
	 * else a line break, else the end. A missing id, a missing '=' or a value that is not a number
	 * gives 0; e.g. id indexlength in sizelength=13;indexlength=3 gives 3.
	 */
	private static int parseFmtpInt(final String s, final String id) {
		final String match = s.toLowerCase();
		int pos = match.indexOf(id.toLowerCase());
		if (pos < 0) return 0;
		
		if((pos = match.indexOf("=", pos)) < 0) return 0;			
		
		int end = match.indexOf(";", pos);
		if (end < 0) end = DSJUtils.getNextLineBreak(match, pos);	
		if (end < 0) end = match.length();
		
		if (end < 0) return 0;
		
		int v = 0;
		try { v = Integer.valueOf(match.substring(pos + 1, end)); }
		catch (Exception e) { }
		return v;
	}

	
	final class StreamReader extends Thread	{
		
		private InputStream is;
		private byte[]	readBuffer, outData;
		private byte[] boundaryBytes;
		
		/**
		 * Setting running here makes it true before open's waits begin.
		 */
		private StreamReader(InputStream is, String boundary) {
			readBuffer = new byte[chunkSize];
			outData = new byte[chunkSize<<1];

			this.is = is; 
			running = true;
			boundaryBytes = boundary.getBytes();
		}
		
		/**
		 * Reads whole chunks, AU framed units or multipart blocks until end of stream. Afterwards
		 * size stays -1, so the outer loop only logs end of stream and sleeps a second at a time
		 * until running is cleared.
		 */
		public final void run() {
			int i, j, size = 0;
			
			while(running) {
				while(size != -1 && running) {
					try {
						
						if(!multipart) {
							if(subType != 0xFF) {
								// Partial reads are joined until a full chunk is read, so every
								// delivered block is chunkSize bytes and advances streamTime by
								// frameDuration.
								for(size=0;size<chunkSize;) {
									i = is.read(readBuffer, size, chunkSize-size);
									if(i < 0) {
										size = -1;
										break;
									}
									size += i;
								}

								if(size < 0) break;
								
								if(frameDuration > 0) streamTime += frameDuration;
								deliverSamples(readBuffer, 0, chunkSize, streamTime);
								
								if(compressedSource == null) continue;
								
								// Slows the loop to a third of pollDelay when the filter already
								// buffers 5 or more samples.
								if(pollDelay > 0 && compressedSource.getSamplesBuffered() >= 5) {   
									try { Thread.currentThread().sleep(pollDelay/3); }
									catch (InterruptedException ie) { }
								}
							
								continue;
							}

							size = 0;
							j = 0;

							// after a bad AU header, skip ahead until an AU headers length of 16 bits shows up
							if(resyncNeeded) {
								// Reads two bytes at a time until they are 0x00 0x10, then reads
								// the other 14 bytes after them, so the buffer again starts at a
								// 16-byte prefix.
								is.read(readBuffer, 0, 2);
								if(readBuffer[0] != 0 || readBuffer[1] != 0x10) continue;
								
								resyncNeeded = false;
								while(j < 14 && (i = is.read(readBuffer, j+2, 14-j)) >= 0) j += i;
								if(j < 14) {
									size = -1;
									break;
								}
							
							} else {
								while (j < 16 && (i = is.read(readBuffer, j, 16-j)) >= 0) j += i;
								if(j < 16) {
									size = -1;
									break;
								}
							}
							


							final byte[] b = readBuffer;
							
							int auHeaderLength = 0; 
							int currentIdx = 0, result, sum = 0;
							// The first 16 bits give the AU headers length in bits; only 1..16 is
							// accepted. e.g. 16 bits with 13 + 3 bit fields gives one AU and a
							// header of 2 + 2 = 4 bytes.
							result = DSJUtils.getBits(b, 0, 16);
							
							if (result <= 0 || result > 16) {
								auHeaderInfo[1] = -1;
							} else {
								auHeaderLength = 2 + result/8;
								int auNumber = result/(sizeLength+indexLength);
								currentIdx = result;
								
								for(int count=0; count < auNumber; count++) {
									sum += DSJUtils.getBits(b, currentIdx, sizeLength);
									currentIdx += sizeLength + indexLength;
								}

								if(verbose) {
									DSJUtils.logln("AU Headers length: "+result);
									DSJUtils.logln("nr.AUs: "+auNumber+", data size: "+sum);
									DSJUtils.dump("AUHeader; ", b, 0, (result/8+2));
								}
								
								auHeaderInfo[0] = auHeaderLength;
								auHeaderInfo[1] = sum;
							}

							// A summed size outside 1..960 bytes is taken as a lost header
							// position, and scanning starts.
							if(auHeaderInfo[1] <= 0 || auHeaderInfo[1] > 960) {
								resyncNeeded = true;
								continue;
							}
							
							if(!formatReady) {
								// With no bitrate the frame time is 125; e.g. 64000 bit/s is 8000
								// bytes/s, and with a 400-byte AU that gives 1000 / 20 = 50.
								if(mediaType.getBitRate() == 0) mediaType.setFrameTime(125);
								else mediaType.setFrameTime(1000/Math.max(1, (int)((mediaType.getBitRate()/8.0f) / auHeaderInfo[1])));
								formatReady = true;
							}
							
							// The first 16 bytes are already in the buffer, so only the rest up to
							// header plus payload is read; delivery then starts after the header.
							int end = auHeaderInfo[1] + auHeaderInfo[0];
							for(size = 16; size < end;) {
								i = is.read(readBuffer, size, end-size);
								if(i < 0) {
									size = -1;
									break;
								}
								size += i;
							}
							
							if(size < 0) break;
							
							streamTime += frameDuration;
							deliverSamples(readBuffer, auHeaderInfo[0], end, streamTime);		
							
							continue;
						}
						
						// Reads at most 128 bytes, placed after any bytes still pending.
						size = is.read(readBuffer, pendingBytes, 128-pendingBytes);
						
						if(size < 0) break;
						
						pendingBytes += size;
						j = -1;

						// look for the part boundary in the bytes just read
						for(i=0; i<size - boundaryBytes.length; i++) {
							if(readBuffer[i] == boundaryBytes[0]) {
								boolean ok = true;
								for(int k=i; k < i+boundaryBytes.length && (ok = (readBuffer[k] == boundaryBytes[k-i])); k++) ;
									
								if(ok) {
									j = i;
									break;
								}
							}
						}
						
						if(j <0) {
							pendingBytes = 0;
							continue;
						}

						// Moves back over dashes and line breaks in front of the boundary, so the
						// header text starts at the delimiter line.
						if(j >= 2) while(j > 0 && (readBuffer[j-1] == '-' || readBuffer[j-1] == '\n' || readBuffer[j-1] == '\r')) j--;
						String headers = new String(readBuffer, j, size-j);
						
						i = headers.toLowerCase().indexOf("content-length:");
						// Without a content-length line headerLength is -1; headers not yet fully
						// read are dropped as well.
						headerLength = i < 0 ? -1 : DSJUtils.findFCC(headers.getBytes(), i, "\n\r\n\r", false) + 4;
						
						if(headerLength < 0 || headerLength+j > pendingBytes) {
							pendingBytes = 0;
							continue;
						}
						
						headerLength += j;	

						// The first part's content-type gives the subtype after audio/. On error
						// the message is kept for open's exception, waitedMs ends open's wait, and
						// the thread stops.
						if(mediaType.getSampleRate() <= 0 || mediaType.getNumChannels() <= 0) {
							try {
								String reported = null;
								headers = new String(readBuffer, j, pendingBytes);
								i = headers.toLowerCase().indexOf("content-type:");

								if(i >= 0) {
									i += 13;
									int lineEnd = DSJUtils.getNextLineBreak(headers, i);
	
									if(lineEnd >= 0) {
										reported = headers.substring(i, lineEnd);
										reported = reported.substring(reported.indexOf("audio/") + 6).trim();
									}
								}
								
								configureFormat(reported, null);
								
							} catch (Exception e) {
								lastError = "- "+e.getMessage();
								waitedMs = TIMEOUT;
								return;
							}	
						}

						blockLength = parseContentLength(new String(readBuffer, j, pendingBytes));
						
						// Moves the payload bytes already read to the front of the buffer; a block
						// shorter than those bytes or longer than the buffer is dropped.
						System.arraycopy(readBuffer, headerLength, readBuffer, 0, pendingBytes - headerLength);
						size = pendingBytes - headerLength;

						if(blockLength < size || blockLength > readBuffer.length) {
							pendingBytes = 0;
							continue;
						}

						// Reads until the block is whole, then delivers it and pauses pollDelay if
						// more than chunkSize bytes are already waiting; end of stream here ends
						// the thread.
						while(true) {
							if(size == blockLength) {
								
								if(frameDuration > 0) streamTime += frameDuration;
								deliverSamples(readBuffer, 0, blockLength, streamTime);
								pendingBytes = 0;

								i = is.available();
								if(i > chunkSize) {
									try { Thread.currentThread().sleep(pollDelay); }
									catch (InterruptedException ie) { }
								}

								break;
							} 
							
							i = is.read(readBuffer, size, blockLength-size);

							if(i < 0) return;
							size += i;
						}
					} 
					catch (ArrayIndexOutOfBoundsException aioe) {
						// Doubles outData and goes on with the next read.
						DSJUtils.logln(6, "resizing outData");
						outData = new byte[outData.length << 1];
					}
					catch (Exception e) {
						// Messages about a closed socket or stream are not printed, so a close is
						// silent.
						if(e.toString().toLowerCase().indexOf("socket closed") < 0 
							&& e.toString().toLowerCase().indexOf("stream closed") < 0)
												e.printStackTrace();
					}
				}

				if(!running) return;
				
				DSJUtils.logln(2, "HTTPAudioSource - read eof");
				
				try { Thread.currentThread().sleep(1000); } 
				catch (Exception e) { }
			}
		}

		/**
		 * Samples read before createGraph are dropped. The first delivered time becomes the
		 * origin, so e.g. stream times 66, 132 and 198 become 0, 66 and 132.
		 */
		private void deliverSamples(byte[] data, int off, int size, int sampleTime) {
			if(compressedSource == null || compressedSource.getGraph() == null) return;
			
			if(timeOrigin < 0) {
				if(!minBufferTimeSet) minBufferTime /= 2;
				timeOrigin = sampleTime;
			}	
				
			sampleTime = sampleTime - timeOrigin;
			// Subtype 255 is passed from the AU payload offset, the four listed subtypes from
			// offset 0, and any other subtype is not delivered.
			switch(subType) {
				case 255:
					try {
						compressedSource.putSample(new JSampleBuffer(data, off, size, sampleTime, sampleCounter++, 0, 1));
					}
					catch (Exception e) {
						e.printStackTrace();
						System.err.println("HTTPAudio - cant send sample");
					}
					break;
				case 909260615:	
				case 1095582544:
				case 1431126864:
				case 1463897173:
					try {
						compressedSource.putSample(new JSampleBuffer(data, 0, size, sampleTime, sampleCounter++, 0, 1));	
					}
					catch (Exception e) {
						e.printStackTrace();
						System.err.println("HTTPAudio - cant send sample");
					}
			}
		}
	}
}
