/*
 * Connects over HTTP to a server that streams MJPEG (multipart JPEG) and turns the stream into
 * timed samples for a DirectShow compressed source filter. The constructors call openStream, which
 * resolves options, credentials, redirects and camera view pages, then starts a FrameReader thread
 * and blocks until that thread has found the image size and a frame interval. The reader splits
 * the byte stream at the multipart boundary, measures frame timing and builds the media type. Once
 * createGraph has inserted the compressed source filter, it pushes each JPEG as a sample. The
 * reader and the outer object share fields such as running, width, height, frameInterval,
 * mediaType, headerEnd and expectedLength through static accessors.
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

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
   DSJ MJPG grabber class. Connects to an MJPEG compatible browser/network server through a URLConnection.<br>
   Opens a stream from external source and parses incoming frames. Frames are sent to the DS Push-Source<br>
   filter.
 */

public class MJPGNetworkSource extends NetworkSource
{
    public static final int NMBC			= 4096;

    /** <code>headerEnd</code> indicates start of jpg data in input buffer */
    private int headerEnd = -1;

    /**
     * Counts retries made when a camera view page is returned instead of a stream; it selects
     * which known stream path replaces the view part.
     */
    private int viewIndexAttempts = 0;

    private HttpURLConnection connection;
    /**
     * frameRateSet marks that a rate is known; authRetry limits the 401 credential prompt to one
     * retry; flag1000 is true when bit 0x1000 of flags is clear and turns on length-guided
     * boundary scanning; flag2000 turns on comment extraction; fixedRate and reversedRate come
     * from the framerate option.
     */
    private boolean frameRateSet, authRetry, flag1000, flag2000, fixedRate, reversedRate;
    /**
     * Cleared by closeSource or a failed open; the FrameReader loops run only while it is true.
     */
    private boolean running;
    private DSGraph graph;
    private CompressedJavaSource compressedSource;
    /**
     * Milliseconds per frame; stays -1 until the framerate option sets it or the reader measures
     * it, and openStream waits for it to become non-negative.
     */
    private float frameInterval = -1;
    private float frameRate = 2;
    private DSMediaType mediaType;
    private int width = -1;
    private int height = -1;
    /**
     * elapsedTime accumulates frameInterval per frame as the stream clock; frameStartOffset is the
     * elapsedTime of the first delivered frame, -1 until then; bufferSize is derived from the
     * first frame's end marker.
     */
    private int sampleIndex, elapsedTime, bufferSize, frameStartOffset = -1, flags;
    /**
     * waitedMillis counts the total time openStream has spent waiting for the reader, across both
     * of its wait loops.
     */
    private long lastFrameTime, waitedMillis = 0;
    /**
     * Up to ten measured inter-frame times in milliseconds, averaged to derive frameInterval.
     */
    private int[] frameTimes = new int[10];
    private String boundary = "--myboundary", userAgent = new String("dsj_MJPGSource ("+DSEnvironment.getJarVersion()+")");
	/* number of bytes expected in nex image */
	private int expectedLength;

	/**
	* Parameter key for <code>queryParameter_int</code>, returns the jpg.-quality to be expected.<br>
	* Note this value is static for this class and will be used by default for any new MJPGNetworkSource instances.<br>
	*/
	public static final int JPG_QUALITY = 1;
	/**
	 * Shared by all instances and only changed through setExpectedJPGQuality.
	 */
	private static int expectedJpgQuality = 100;

	/**
	 * Read when a FrameReader allocates its read buffer, so a change affects readers created
	 * later.
	 */
	private static int readBufferSize = 8192;

	/** the <code>MJPGNetworkSource</code> constructor will connect and determine the stream's format and frame rate */
	public MJPGNetworkSource(String address, PropertyChangeListener pcl) throws Exception
	{
		this.pcl = pcl;
		this.path = address;
		// Passes null credentials, so no Authorization header is sent unless the address embeds
		// them.
		openStream(address, null);
	}

	/** the <code>MJPGNetworkSource</code> constructor will connect and determine the stream's format and frame rate */
	public MJPGNetworkSource(String address, String user, String pwd, PropertyChangeListener pcl) throws Exception
	{
		// Both values are needed because they are joined as user:pwd for Basic authentication.
		if(user == null || pwd == null) throw new DSJException("Error, null username or password", DSJException.E_UNKNOWN);
		else {
			this.pcl = pcl;
			this.path = address;
			openStream(address, user+":"+pwd);
		}
	}

	public MJPGNetworkSource(String address, String user, String pwd, int flags, PropertyChangeListener pcl) throws Exception
	{
		// Null credentials become empty strings, so an Authorization header built from ":" is sent
		// even without credentials.
		if(user == null || pwd == null) user = pwd = "";
		this.pcl = pcl;
		this.path = address;
		this.flags = flags;
		// Bit 0x2000 enables passing JPEG comment segments as user data; bit 0x1000, when clear,
		// lets the reader skip boundary scanning until a frame nears its expected length.
		flag2000 = (flags&0x2000) != 0;
		flag1000 = (flags&0x1000) == 0;
		openStream(address, user+":"+pwd);
	}

    /**
     * Loops until a supported content type is returned, following redirects by changing the
     * address and repeating. A 401 or a view page may instead be handled by a recursive call that
     * completes the open, after which this call returns. After the loop it reads the boundary,
     * starts the reader thread and waits for format and frame rate, throwing if either does not
     * arrive in time.
     */
    private void openStream(String address, String userpwd) throws Exception
    {
		while(true) {
			sendEvent(1);
			sourceType = MJPG;
			String option[]=null;
			if((option = parseOptions(address)) != null) {
				// The 'dsj:' marker, the one character before it and everything after it are cut
				// from the address.
				address = address.substring(0, address.indexOf("dsj:")-1);

				frameRate = getOptionValue(option, "framerate");
				// A negative framerate, e.g. -5, gives reversedRate true, a rate of 5 and an
				// interval of 1000/5 = 200 ms; reversedRate stops the reader from measuring
				// timing.
				reversedRate = frameRate < 0;
				frameRate = Math.abs(frameRate);
				if(frameRate > 0) {
					DSJUtils.logln(5, "using fix framerate: "+frameRate);
					frameInterval = 1000.f / frameRate;
					frameRateSet = true;
					fixedRate = true;
				}
			}
			try {
				// Credentials in a query of the form ?username=U&password=P are removed from the
				// address; the password runs to the end of the string.
				if(address.indexOf("?username=") != -1) {
					username = address.substring(address.indexOf("?username=")+10, address.indexOf("&password"));
					password = address.substring(address.indexOf("password=")+9);
					address = address.substring(0, address.indexOf("?username="));
					userpwd = username+":"+password;
				}
				if(address.indexOf("@") != -1) {
					username = address.substring(address.indexOf("://")+3, address.indexOf(":", address.indexOf("://")+3));
					password = address.substring(address.indexOf(":", address.indexOf("://")+3)+1, address.indexOf("@"));
					address = getPathElement(address, 0, "http://")+address.substring(address.indexOf("@")+1);
					userpwd = username+":"+password;
				}
			} catch(Exception e) {e.printStackTrace();DSJUtils.logln("error reading credentials");};
			URL remote = new URL(address);
			DSJUtils.logln(2, "opening: "+remote);
			// timeout is reset on every pass; the reader wait below may double it for large
			// frames.
			timeout = TIMEOUT;
			connection = openConnection(remote);
			if(connection == null) throw new DSJException("URLConnection, failed to open: "+address, 1);

			if(agentName.length() > 0) userAgent = agentName+" (dsj_MJPGSource "+DSEnvironment.getJarVersion()+")";
			connection.setRequestProperty("User-Agent", userAgent);

			// Basic authentication: user:pwd is base64 encoded into the Authorization header
			// before connecting.
			if(userpwd != null) {
				connection.setDoInput(true);
				connection.setRequestProperty("Authorization", "Basic " + new String(DSJUtils.base64encode(userpwd.getBytes())));
				connection.connect();
			}
			if(DSEnvironment.getDebugLevel() > 3) {
				Map<String, List<String>> t = connection.getHeaderFields();
				int n = 0;
				while(n < t.size()) DSJUtils.logln(connection.getHeaderFieldKey(n)+": "+connection.getHeaderField(n++));
			}
			// The read timeout makes a blocking read in the reader fail with an exception instead
			// of waiting indefinitely.
			connection.setReadTimeout(timeout);

			if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				// A 401 is handled once: authRetry stays true during the recursive retry, so a
				// second 401 there falls through to the failure branch.
				if((connection.getResponseCode()==HttpURLConnection.HTTP_UNAUTHORIZED) && (!authRetry)) {
					// Bit 0x4000 of flags disables prompting and turns a 401 into an exception.
					if((flags & 0x4000) != 0) {
						connection.disconnect();
						throw new DSJException("Http connection failure: " + connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
					} else {
						String[] s = null;
						try {
							// The returned array holds user and password in its first two
							// elements; a failure closes the connection and is rethrown.
							s = requestCredentials();
						} catch(Exception e) {
							connection.disconnect();
							throw e;
						}
						authRetry = true;
						connection.disconnect();
						openStream(address, s[0]+":"+s[1]);
						authRetry = false;
					}
					// The recursive call has completed the whole open, so this invocation ends.
					return;
				}
				else if( Math.abs(connection.getResponseCode()-300)<10 ) {
					// Any status within 9 of 300, i.e. 291 to 309, is treated as a redirect; the
					// Location header becomes the new address and the loop reconnects.
					String new_adr=connection.getHeaderField("Location");
					connection.disconnect();
					if(new_adr == null) throw new DSJException("Failed to read redirect url", DSJException.E_UNKNOWN);
					DSJUtils.logln(5, "redirecting to " + new_adr);
					address=new_adr;
				}
				else {
					connection.disconnect();
					throw new DSJException("Http connection failure: " + connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
				}
			}
			else {
				// content must be MJPEG or JPEG, AXIS view pages are retried at the known stream paths
				if(connection.getContentType() == null) throw new DSJException("URLConnection, content type is null", 1);
				// A multipart stream or a single JPEG is accepted; both checks are
				// case-insensitive substring matches on the content type.
				if((connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace")==-1) &&
				   (connection.getContentType().toLowerCase().indexOf("image/jpeg")==-1)) {
					// Other content types throw unless the address is a view/index page and the
					// attempt count, compared before it is incremented, is at most 2.
					if(address.indexOf("view/index") == -1 || viewIndexAttempts++ > 2)
						throw new Exception("MJPGNetworkSource: unsupported content type: "+connection.getContentType());
					if(viewIndexAttempts == 1) {
						address = address.substring(0, address.indexOf("view"))+"axis-cgi/mjpg/video.cgi";
						openStream(address, userpwd);
						return;
					}
					else if(viewIndexAttempts == 2) {
						// Here the loop reconnects with the replacement path instead of recursing.
						address = address.substring(0, address.indexOf("view"))+"mjpg/video.mjpg";
						continue;
					}
					else return;
				}
				break;
			}
		}
		/* store boundary, assume "--myboundary" is correct when fail */
		if(connection.getContentType().toLowerCase().indexOf("boundary")>0) {
			// The boundary is the rest of the content type after 'boundary=', e.g.
			// 'multipart/x-mixed-replace; boundary=frame' gives 'frame'; a failure keeps the
			// default.
			try { boundary = connection.getContentType().substring(connection.getContentType().toLowerCase().indexOf("boundary=")+9); } catch(Exception ee) {};
			// A quoted boundary loses its first and last characters.
			if(boundary.indexOf("\"")!=-1) {
				try { boundary=boundary.substring(1, boundary.length()-1); } catch(Exception ee) {}
			}
		}
	// Try to open stream
		InputStream in=null;
		try { in = connection.getInputStream(); } catch(Exception e) {throw new DSJException("URLConnection, cant open stream: " + e.toString(), 1);}
		if(in == null) throw new DSJException("URLConnection, cant open stream", 1);

		sendEvent(2);

		// The reader thread sets width, height, mediaType and frameInterval as it parses; the
		// waits below poll those fields.
		new Thread(new FrameReader(in, boundary)).start();

		// Polls in 20 ms steps for the image size for at most half the timeout; with a 10000 ms
		// timeout that is 5000 ms.
		while((width<0 && height<0) && (waitedMillis < timeout/2)) {
			try { Thread.currentThread().sleep(20); } catch(InterruptedException ie) {}; waitedMillis+=20;
		}
		if(width > 0 && height > 0) {
			// Frames wider than 1280, or taller than 1024 once more than a third of the timeout
			// has passed, double the timeout for the frame-rate wait.
			if(width > 1280 || (height > 1024 && waitedMillis > timeout/3)) timeout<<=1;
			// Ends at once when the framerate option set the interval; otherwise it waits until
			// the reader has averaged enough frames.
			while(frameInterval < 0 && waitedMillis < timeout) {
				try { Thread.currentThread().sleep(100); } catch(InterruptedException ie) {};
				waitedMillis+=100;
			}
			if(waitedMillis >= timeout) {
				// Clearing running makes the reader thread leave its loops before the exception
				// propagates.
				running = false;
				throw new Exception("MJPGNetworkSource: connection-timeout "+timeout);
			}
		} else {
			running = false;
			throw new Exception("MJPGNetworkSource: could not read format ");
		}
	}

    public void closeSource(boolean force)
    {
    	// Clearing running before disconnecting lets the reader stop; the closed-stream exception
    	// its pending read then raises is not logged.
    	if(!running) return;
		try {
			running=false;
			connection.disconnect();
			compressedSource.shutDown(true);
			DSJUtils.logln(2, "MJPEGNetworkSource - closed");
			sendEvent(12);
		} catch(Exception e) { e.printStackTrace(); }
    }

	/**
	 * Generates a push source graph with optinal renderer filter(s).<br>
	 */
	public DSGraph createGraph(int flags)
	{
		return createGraph(flags, null, null);
	}

	/**
	 * Builds the graph around this source: optional renderers, a media type taken from the reader
	 * or built here from the known size and rate, and a compressed source filter that the reader
	 * feeds. Until compressedSource is set here the reader parses frames but delivers none.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo renderer, DSFilterInfo rendererTwo)
	{
		graph = DSGraph.createFilterGraph(flags, pcl);

		// A renderer named 'none' in any case is skipped; a failure to add one is reported as
		// error -12 and graph building continues.
		if(renderer != null && !renderer.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(renderer);
			} catch(Exception e) {reportError(-12, 12);}
		}
		if(rendererTwo != null && !rendererTwo.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(rendererTwo);
			} catch(Exception e) {reportError(-12, 12);}
		}
		// The reader normally builds mediaType from the first frame; this fallback uses frameRate,
		// and the data size is twice the estimated frame size.
		if(mediaType==null) {
			mediaType = new DSMediaType(DSMediaType.MT_VIDEO, DSJUtils.subTypeFromFCC("MJPG"), 0);
			mediaType.configureVideoType(width, height, 24, frameRate);
			mediaType.setDataSize(bufferSize<<1);
		} else if(fixedRate) {
			mediaType.setFrameTime((int)frameInterval);
			mediaType.setFrameRate(frameRate);
		}

		compressedSource = graph.insertCompressedSourceFilter(2, mediaType, this);
		filters = new CompressedJavaSource[]{compressedSource};

		graph.setupComplete();
		sendEvent(4);
		return graph;
	}

	public DSMediaType[] getMediaTypes()
	{
		// Null until the reader has parsed a frame's size or createGraph has built a type.
		return mediaType != null? new DSMediaType[]{mediaType} : null;
	}

	/** set the JPG.-quality likely to be expected with the next MJPGNetworkSource(s)
	*/
	public static void setExpectedJPGQuality(int q)
	{
		// Values outside 1 to 100 are ignored.
		if(q <= 0 | q > 100) return;
		expectedJpgQuality = q;
	}

    public int queryParameter_int(int par)
	{
		// Only JPG_QUALITY is known; every other key gives -1.
		if(par == JPG_QUALITY) return expectedJpgQuality;
		else return -1;
    }

	/**
	 * Sizes below 1500 bytes are raised to 1500.
	 */
	public static void setReadBufferSize(int sz) { MJPGNetworkSource.readBufferSize = Math.max(1500, sz); }

	/*
	 	Parses an input stream for jpeg frames and feeds the DirectShow source filter.
	*/
	final class FrameReader extends Thread
	{
		/**
		 * readBuffer holds one network read; frameBuffer collects one JPEG, starts at 80000 bytes
		 * and is replaced by a larger array when a frame does not fit.
		 */
		private byte readBuffer[]=new byte[MJPGNetworkSource.getReadBufferSize()], frameBuffer[]=new byte[80000];
		/* byte counter */
		private int frameLength, frameCount, idleCount;
		/* input stream, input buffer for the Frames, boundary bytes from the http- conection */
		private InputStream in;
		/**
		 * Bytes of the boundary text, matched directly against each read chunk.
		 */
		private byte[] boundaryBytes;

		/**
		   Creates a new instance of a FrameReader, storing a new stream and
		   the boundary bytes
		*/
		private FrameReader(InputStream i, String boundary)
		{
			in = i;
			// Set before the thread starts, so openStream's waits and closeSource already see an
			// active source.
			running=true;
			boundaryBytes = boundary.getBytes();
		}
		/**
		   Reads incoming image data and checks each block read for the
		   boundary string. If found, the collected frame is passed to the
		   source filter
		*/
		public final void run()
		{
			// Byte count of the last read; -1 means end of stream and ends the inner loop.
			int o_buffer = 0;
			lastFrameTime = System.currentTimeMillis();
			while(running) {
				while(o_buffer!=-1 && running) { try {
					in.available();
					// A positive read resets the idle counter; a read of 0 goes to the idle branch
					// and -1 ends reading.
					if((o_buffer = in.read(readBuffer))>0) {
						idleCount = 0;
						/* look for a boundary unless fast parsing is on and the expected length is not yet nearly reached */
						int n=-1;
						// Example with length-guided scanning: expectedLength 50000 and
						// readBufferSize 8192 mean no scan until frameLength reaches 41808;
						// without it every chunk is scanned. k stops boundaryBytes.length bytes
						// before the chunk end.
						if(!flag1000 || frameLength >= MJPGNetworkSource.getExpectedLength(MJPGNetworkSource.this)-MJPGNetworkSource.getReadBufferSize()) {
							ScanLoop:
							for(int k=0; k<o_buffer-boundaryBytes.length; k++) {
								if(readBuffer[k] == boundaryBytes[0]) {
									boolean match = true;
									for(int m=k, j=0; m<k+boundaryBytes.length; m++, j++) {
										// On the first mismatch the outer scan resumes at the next
										// k; a full match stores the boundary start in n.
										if(!(match = (readBuffer[m] == boundaryBytes[j]))) continue ScanLoop;
									}
									if(match) { n = k; break ScanLoop; }
								}
							}
						}
						if(n!=-1) { /* downloaded frame complete */
							/* add missing bytes to frameBuffer, from the start of image when no header end was found since the last boundary */
							int soi = MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this) < 0 ? findSoi(readBuffer, 0, n) : 0;
							if(n>0 && soi>=0) {
								try { System.arraycopy(readBuffer, soi, frameBuffer, frameLength, n-soi); }
								catch(ArrayIndexOutOfBoundsException ae) {
									// If the frame does not fit, a buffer one eighth larger than
									// needed replaces it and the partial frame and rest of the
									// chunk are dropped; e.g. 78000 held plus 4000 new gives 82000
									// + 10250 = 92250 bytes.
									if(frameLength+n > frameBuffer.length) {
										frameBuffer = new byte[frameLength+n+(frameLength+n)/8];
										frameLength = 0;
										continue;
									}
								}
								frameLength += n-soi;
							}
							if(MJPGNetworkSource.getWidth(MJPGNetworkSource.this) < 0 && MJPGNetworkSource.getHeight(MJPGNetworkSource.this)<0) { /* determine image size from JPEG data */
								int[] size = null;
								byte[] b = frameBuffer;
								// Looks for a baseline (FFC0) or progressive (FFC2) start-of-frame
								// marker; bytes 5-6 after it hold the height and bytes 7-8 the
								// width.
								for(int k=0; k<b.length-10; k++) {
									if((b[k]&0xFF)==0xFF && (b[k+1]&0xFF)==0xC0 || (b[k]&0xFF)==0xFF && (b[k+1]&0xFF)==0xC2) {
										size = new int[]{((b[k+5]&0xFF) << 8)|(b[k+6]&0xFF), ((b[k+7]&0xFF) << 8)|(b[k+8]&0xFF)};
										break;
									}
								}
								if(size != null) {
									MJPGNetworkSource.setWidth(MJPGNetworkSource.this, size[1]);
									MJPGNetworkSource.setHeight(MJPGNetworkSource.this, size[0]);

		 							b = frameBuffer;
									int f = -1;
									// bufferSize is the offset of the first end-of-image marker
									// (FFD9) plus 6, an estimate of the frame size; the media
									// type's data size is twice that.
									for(int k=0; k<b.length-1; k++) if((b[k]&0xFF)==0xFF && (b[k+1]&0xFF) == 0xD9) { f = k; break; }
									MJPGNetworkSource.setBufferSize(MJPGNetworkSource.this, f+6);
									if(frameBuffer.length < MJPGNetworkSource.getBufferSize(MJPGNetworkSource.this)) {
										frameBuffer = new byte[MJPGNetworkSource.getBufferSize(MJPGNetworkSource.this)+16384];
										System.arraycopy(readBuffer, 0, frameBuffer, 0, n);
									}
									MJPGNetworkSource.setMediaType(MJPGNetworkSource.this, new DSMediaType(DSMediaType.MT_VIDEO, DSJUtils.subTypeFromFCC("MJPG"), 0));
									// The rate comes from the framerate option when set, otherwise
									// 10 frames per second until timing is measured.
									MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).configureVideoType(MJPGNetworkSource.getWidth(MJPGNetworkSource.this), MJPGNetworkSource.getHeight(MJPGNetworkSource.this), 24, MJPGNetworkSource.isFixedRateEnabled(MJPGNetworkSource.this) ? 1000.f/MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this) : 10);

									MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).setDataSize(MJPGNetworkSource.getBufferSize(MJPGNetworkSource.this)<<1);
									sendEvent(6);
								}
							} /* ---------------- Init Width/Height & Buffer allocated ------------- */
							// With a negative framerate option timing is never measured and
							// frameInterval keeps the option value.
							if(!MJPGNetworkSource.isReversedRate(MJPGNetworkSource.this)) {
								// Intervals are averaged for frames up to 1280x1024, for frames
								// under a second apart or with a fixed rate; other large frames
								// take the else branch, which uses the single last interval at
								// once.
								if(!(MJPGNetworkSource.getWidth(MJPGNetworkSource.this) > 1280 || MJPGNetworkSource.getHeight(MJPGNetworkSource.this) > 1024) || System.currentTimeMillis()-MJPGNetworkSource.getLastFrameTime(MJPGNetworkSource.this) < 1000 || MJPGNetworkSource.isFixedRateEnabled(MJPGNetworkSource.this)) {
									// Writes the slot before the index advances; while slot 0
									// holds 1 ms or less the index steps back, so slot 0 is
									// rewritten until it holds a longer interval.
									MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this)[MJPGNetworkSource.nextSampleIndex(MJPGNetworkSource.this)] = (int)(System.currentTimeMillis() - MJPGNetworkSource.getLastFrameTime(MJPGNetworkSource.this));
									if(MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this)[0]<=1) MJPGNetworkSource.decrementSampleIndex(MJPGNetworkSource.this, 1);
									// Ten samples are averaged when the first interval is at most
									// 100 ms, five otherwise. Example: intervals of 200 ms give
									// count 5, frameInterval 200 and frameRate 5.
									if(MJPGNetworkSource.getSampleIndex(MJPGNetworkSource.this) == (MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this)[0]<=100 ? MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this).length : MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this).length/2))  {
										int s = 0, count = MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this)[0]>100 ? MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this).length/2 : MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this).length;
										for(int i=0; i<count; i++) s+= MJPGNetworkSource.getFrameTimes(MJPGNetworkSource.this)[i];
										MJPGNetworkSource.setFrameInterval(MJPGNetworkSource.this, (float)s/count);
										MJPGNetworkSource.setFrameRate2(MJPGNetworkSource.this, 1000.f/MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this));
										MJPGNetworkSource.setFixedRateSet(MJPGNetworkSource.this, true);
										// With a fixed rate only frameInterval and frameRate take
										// the measured values; otherwise the media type also gets
										// the new frame time and rate. Sampling restarts at slot 0
										// either way.
										if(MJPGNetworkSource.isFixedRateEnabled(MJPGNetworkSource.this)) MJPGNetworkSource.resetSampleIndex(MJPGNetworkSource.this, 0);
										else {
											MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).setFrameTime((int)MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this));
											MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).setFrameRate(MJPGNetworkSource.getFrameRate(MJPGNetworkSource.this));
											MJPGNetworkSource.resetSampleIndex(MJPGNetworkSource.this, 0);
										}
									}
								} else {
									MJPGNetworkSource.setFrameInterval(MJPGNetworkSource.this, (int)(System.currentTimeMillis() - MJPGNetworkSource.getLastFrameTime(MJPGNetworkSource.this)));
									MJPGNetworkSource.setFrameRate2(MJPGNetworkSource.this, 1000.f/MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this));
									MJPGNetworkSource.setFixedRateSet(MJPGNetworkSource.this, true);
									MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).setFrameTime((int)MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this));
									MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).setFrameRate(MJPGNetworkSource.getFrameRate(MJPGNetworkSource.this));
								}
							}
							MJPGNetworkSource.setLastFrameTime(MJPGNetworkSource.this, System.currentTimeMillis());
							// Sample times advance by frameInterval per frame rather than by
							// wall-clock time; while the interval is still -1 the clock does not
							// move.
							if(MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this) > 0) MJPGNetworkSource.addElapsedTime(MJPGNetworkSource.this, MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this));

							// Frames are delivered only after createGraph has inserted the
							// compressed source and it belongs to a graph.
							if(MJPGNetworkSource.getCompressedSource(MJPGNetworkSource.this) != null && MJPGNetworkSource.getCompressedSource(MJPGNetworkSource.this).getGraph() != null && frameLength > 0) {
								// The first delivered frame sets the offset, so sample times start
								// at 0.
								if(MJPGNetworkSource.getFrameStartOffset(MJPGNetworkSource.this) < 0) MJPGNetworkSource.setFrameStartOffset(MJPGNetworkSource.this, MJPGNetworkSource.getElapsedTime(MJPGNetworkSource.this));
								/* collect the JPEG comment (COM) segments before the scan data and pass them on as user data */
								if(MJPGNetworkSource.isFlag2000(MJPGNetworkSource.this)) {
									try {
										int cnt = 0, d = -1, k = 0;
										byte[] b = frameBuffer;
										// First pass: counts COM segments (FFFE) up to the
										// start-of-scan marker (FFDA) and remembers the first one;
										// each jump skips the segment length, which includes its
										// own two bytes.
										while(k<frameLength-2) {
											if((b[k]&0xff) == 255 && (b[k+1]&0xff) == 0xFE) {
												if(d < 0) d = k;
												k+=2;
												cnt++;
												int len = (b[k]&0xff)<<8 | (b[k+1]&0xff);
												k+=len; continue;
											}
											if((b[k]&0xff) == 255 && (b[k+1]&0xff) == 0xDA) break;
											k++;
										}
										byte AP[][] = cnt <= 0 ? null	: new byte[cnt][];
										int i=0; k = d;
										// Second pass from the first COM marker copies each
										// payload, the length minus the two length bytes, into its
										// own array; the arrays are sent as event 151.
										while(i<cnt) {
											if((b[k]&0xff) == 255 && (b[k+1]&0xff) == 0xFE) {
												k+=2;
												int segmentLength = (b[k]&0xff)<<8 | (b[k+1]&0xff);
												AP[i] = new byte[segmentLength-2];
												k+=2;
												System.arraycopy(b, k, AP[i], 0, AP[i].length);
												k+=AP[i].length;
												i++;
											}
											else k++;
										}
										if(AP != null) fireEvent(AP, 151);
									} catch(Exception ee) {
										DSJUtils.logln("MJPG, failed to parse / send user data "+ee.toString());
									}
								}

								// Example: an offset of 400 and an elapsed time of 1400 give a
								// sample time of 1000.
								int sampleTime = MJPGNetworkSource.getElapsedTime(MJPGNetworkSource.this)-MJPGNetworkSource.getFrameStartOffset(MJPGNetworkSource.this);
								// putSample returns a delay count; vSeqNumber grows by one per
								// delivered frame.
								int delay = MJPGNetworkSource.getCompressedSource(MJPGNetworkSource.this).putSample(new JSampleBuffer(frameBuffer, 0, frameLength, sampleTime, vSeqNumber++, -1, MJPGNetworkSource.isFixedRateSet(MJPGNetworkSource.this) ? 1 : 4));
								MJPGNetworkSource.setHeaderEnd(MJPGNetworkSource.this, -1);
								// After 2 s of stream time, if delay times frame time exceeds
								// maxBufferTime (e.g. 20 x 100 ms = 2000 ms), the clock is
								// resynced to the filter's time, queued samples are flushed and a
								// buffer overflow is reported.
								if(sampleTime > 2000 && delay > 1 && delay*MJPGNetworkSource.getMediaType(MJPGNetworkSource.this).getFrameTime() > NetworkSource.maxBufferTime) {
									MJPGNetworkSource.setElapsedTime(MJPGNetworkSource.this, MJPGNetworkSource.getCompressedSource(MJPGNetworkSource.this).getTime());
									MJPGNetworkSource.setFrameStartOffset(MJPGNetworkSource.this, 0);
									MJPGNetworkSource.getCompressedSource(MJPGNetworkSource.this).flush();
									notifyChannelFailure(0, 0, NetworkSource.BUFFER_OVERFLOW, "samples piling up");
								}
								frameCount++;
							}

							/* search for start of next image */
							MJPGNetworkSource.setHeaderEnd(MJPGNetworkSource.this, findSoi(readBuffer, n, o_buffer));
							/* search for boundary header end */
							if(MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this) < 0) MJPGNetworkSource.setHeaderEnd(MJPGNetworkSource.this, findHeaderEnd(readBuffer, n, o_buffer));
							// With neither an image start nor a blank line after the boundary, the
							// chunk is dropped and collection starts empty.
							if(MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this) < 0) { frameLength = 0; continue; }// (header is broken)

							try {
								// Content-Length is parsed from the part header text between the
								// boundary and headerEnd; a failure keeps the previous
								// expectedLength.
								MJPGNetworkSource.setExpectedLength(MJPGNetworkSource.this, parseContentLength(new String(readBuffer, n, MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this)-n)));
							} catch(Exception e) {}

							try {
								// Bytes from headerEnd to the end of the chunk begin the next
								// frame.
								System.arraycopy(readBuffer, MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this), frameBuffer, 0, o_buffer-MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this));
								frameLength = o_buffer-MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this);
							} catch(Exception la) {
								frameLength = 0;
							}
						} else { /* no boundary found, append to frameBuffer */
							// Without a known start, each chunk is searched for the image start;
							// bytes before it are read as part header text for the content length.
							if(MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this) < 0) {
 								MJPGNetworkSource.setHeaderEnd(MJPGNetworkSource.this, findSoi(readBuffer, 0, o_buffer));
 								if(MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this) >= 0) {
									try {
										MJPGNetworkSource.setExpectedLength(MJPGNetworkSource.this, parseContentLength(new String(readBuffer, 0, MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this))));
									} catch(Exception e) {};
									System.arraycopy(readBuffer, MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this), frameBuffer, 0, o_buffer-MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this));
									frameLength = o_buffer-MJPGNetworkSource.getHeaderEnd(MJPGNetworkSource.this);
								}
							} else {
								try {
									// The buffer is grown toward the expected length before the
									// append; if the copy still fails the chunk is dropped.
									ensureCapacity(frameLength + o_buffer);
									System.arraycopy(readBuffer, 0, frameBuffer, frameLength, o_buffer);
									frameLength += o_buffer;
								} catch(Exception e) {/* forgetaboutit */};
							}
						}
					} else {
						// A read of 0 bytes sleeps 20 ms and counts an idle step; after 1000
						// steps, or 5000 when frames are over 500 ms apart, event 152 reports
						// missing data and counting restarts.
						try { Thread.sleep(20); } catch(InterruptedException ei) {};
						idleCount++;
						if(idleCount > (MJPGNetworkSource.getFrameInterval(MJPGNetworkSource.this)>500.f ? 5000 : 1000)) {
							fireEvent(new String[]{String.valueOf(MJPGNetworkSource.this.getID()), "0", "128", "MJPEG - no data for "+(idleCount/100)+" sec"}, 152);
							idleCount=0;
						}
					}
				} catch(ArrayIndexOutOfBoundsException ie) {
					DSJUtils.logln(6, "resizing outData");
					// Any other array overflow in the loop doubles frameBuffer, keeping its
					// contents, and reading continues.
					frameBuffer = java.util.Arrays.copyOf(frameBuffer, frameBuffer.length<<1);
				} catch(Exception e) {
					// Closed socket or stream messages follow a disconnect by closeSource and are
					// not logged.
					if(e.toString().toLowerCase().indexOf("socket closed") < 0 && e.toString().toLowerCase().indexOf("stream closed") < 0) DSJUtils.logln("MJPEG - run "+e.toString());

				}
			} if(running) {
				// After end of stream the inner loop is not re-entered, so the thread sleeps in 1
				// s steps until running is cleared.
				DSJUtils.logln(2, "MJPGNetworkSource - read eof");
				try { Thread.sleep(1000); } catch(Exception e) {};
			}
		}
	}

	/**
	 * Growth is bounded by the larger of expectedLength and the need, plus 16384; e.g. length
	 * 80000, need 85000 and expected 120000 give limit 136384 and a new size of min(160000,
	 * 136384) = 136384. Only the frameLength bytes collected so far are copied.
	 */
	private void ensureCapacity(int needed) {
		long limit = Math.max((long)MJPGNetworkSource.getExpectedLength(MJPGNetworkSource.this), (long)needed) + 16384;
		if(needed <= frameBuffer.length || needed > limit) return;
		int size = (int)Math.min(Math.max((long)needed, (long)frameBuffer.length << 1), limit);
		byte[] grown = new byte[size];
		System.arraycopy(frameBuffer, 0, grown, 0, frameLength);
		frameBuffer = grown;
		DSJUtils.logln(6, "resizing outData, expected length "+MJPGNetworkSource.getExpectedLength(MJPGNetworkSource.this));
	}

	private int findSoi(byte[] data, int start, int length) {
		// Returns the first JPEG start-of-image marker (FFD8) from start to before length, or -1;
		// data[k+1] is also read, so the array must reach one byte past length-1.
		for(int k=start; k<length; k++) if((data[k]&0xff)==0xff && (data[k+1]&0xff) == 0xd8) return k;
		return -1;
	}

	private int findHeaderEnd(byte[] data, int start, int len) {
		// Returns the index just after the first CRLF CRLF, which ends a part header, or -1.
		for(int k=start; k<len-4; k++) if(data[k]==0xD && data[k+1]==0xA && data[k+2]==0xD && data[k+3]==0xA) return k+4;
		return -1;
	}
	} /* frame reader */

	/**
	 * The static accessors below let FrameReader reach the enclosing instance's fields; each reads
	 * or writes the field of the given instance.
	 */
	static int getReadBufferSize() {
		return readBufferSize;
	}
	static boolean markRunning(MJPGNetworkSource i, boolean b) {
		i.running = true;
		return true;
	}
	static long setLastFrameTime(MJPGNetworkSource i, long l) {
		return i.lastFrameTime = l;
	}
	static boolean isRunning(MJPGNetworkSource i) {
		return i.running;
	}
	static int getWidth(MJPGNetworkSource i) {
		return i.width;
	}
	static int getHeight(MJPGNetworkSource i) {
		return i.height;
	}
	static int setWidth(MJPGNetworkSource i, int w) {
		return i.width = w;
	}
	static int setHeight(MJPGNetworkSource i, int h) {
		return i.height = h;
	}
	static int setBufferSize(MJPGNetworkSource i, int s) {
		return i.bufferSize = s;
	}
	static int getBufferSize(MJPGNetworkSource i) {
		return i.bufferSize;
	}
	static DSMediaType setMediaType(MJPGNetworkSource i, DSMediaType t) {
		return i.mediaType = t;
	}
	static boolean isFixedRateEnabled(MJPGNetworkSource i) {
		return i.fixedRate;
	}
	static float getFrameInterval(MJPGNetworkSource i) {
		return i.frameInterval;
	}
	static DSMediaType getMediaType(MJPGNetworkSource i) {
		return i.mediaType;
	}
	static boolean isReversedRate(MJPGNetworkSource i) {
		return i.reversedRate;
	}
	static long getLastFrameTime(MJPGNetworkSource i) {
		return i.lastFrameTime;
	}
	static int[] getFrameTimes(MJPGNetworkSource i) {
		return i.frameTimes;
	}
	static int nextSampleIndex(MJPGNetworkSource i) {
		// Returns the current index and then advances it, so the caller fills the slot before the
		// step.
		return i.sampleIndex++;
	}
	static int decrementSampleIndex(MJPGNetworkSource i, int d) {
		return --i.sampleIndex;
	}
	static int getSampleIndex(MJPGNetworkSource i) {
		return i.sampleIndex;
	}
	static float setFrameInterval(MJPGNetworkSource i, float n) {
		return i.frameInterval = n;
	}
	static float setFrameRate2(MJPGNetworkSource i, float n) {
		return i.frameRate = n;
	}
	static boolean setFixedRateSet(MJPGNetworkSource i, boolean b) {
		i.frameRateSet = true;
		return true;
	}
	static float getFrameRate(MJPGNetworkSource i) {
		return i.frameRate;
	}
	static int addElapsedTime(MJPGNetworkSource i, float f) {
		// The float is added and the sum truncated to int, so fractions are lost each frame; e.g.
		// steps of 66.67 ms give 66, then 132.
		return i.elapsedTime += f;
	}
	static CompressedJavaSource getCompressedSource(MJPGNetworkSource i) {
		return i.compressedSource;
	}
	static int getFrameStartOffset(MJPGNetworkSource i) {
		return i.frameStartOffset;
	}
	static int setFrameStartOffset(MJPGNetworkSource i, int f) {
		return i.frameStartOffset = f;
	}
	static int getElapsedTime(MJPGNetworkSource i) {
		return i.elapsedTime;
	}
	static int setHeaderEnd(MJPGNetworkSource i, int value) {
		return i.headerEnd = value;
	}
	static int setElapsedTime(MJPGNetworkSource i, int value) {
		return i.elapsedTime = value;
	}
	static int getHeaderEnd(MJPGNetworkSource i) {
		return i.headerEnd;
	}
	static int setExpectedLength(MJPGNetworkSource i, int value) {
		return i.expectedLength = value;
	}
	static int resetSampleIndex(MJPGNetworkSource i, int f) {
		return i.sampleIndex = 0;
	}
	static boolean isFlag1000(MJPGNetworkSource i) {
		return i.flag1000;
	}
	static boolean isFlag2000(MJPGNetworkSource i) {
		return i.flag2000;
	}
	static boolean isFixedRateSet(MJPGNetworkSource i) {
		return i.frameRateSet;
	}
	static int getExpectedLength(MJPGNetworkSource i) {
		return i.expectedLength;
	}
}
