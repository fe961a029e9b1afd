/*
 * Reads an MJPEG stream over HTTP, optionally with Basic authentication, and feeds each JPEG frame
 * as a sample to a compressed source filter in a DirectShow graph. open connects, checks the
 * content type, takes the multipart boundary from the header and starts a FrameReader thread. It
 * then blocks until that thread has parsed the frame size from the first JPEG and measured frame
 * timing. The reader splits the byte stream at the boundary, assembles frames in a growable buffer
 * and pushes each one once createGraph has built the filter. Both threads share width, height, the
 * timing fields and the streaming flag; clearing streaming, which closeSource does, stops the
 * reader.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * MJPEG over http source with background frame analysis. 
 */
public class MJPGNetworkSource extends NetworkSource {
	
	
	/**
	 * Despite its name, frameRate holds the mean frame interval in milliseconds from
	 * updateFrameRate, staying -1 until the first window is measured; targetFrameRate is derived
	 * from it as frames per second.
	 */
	private float frameRate = -1, targetFrameRate = 25;
	/**
	 * copyOffset is negative while no frame start has been found, and is otherwise the offset in
	 * the last chunk where the current frame began.
	 */
	private int width = -1, height = -1, dataSize, frameCount2, frameTimeSum, copyOffset = -1;
	private HttpURLConnection connection;
	private String boundary;
	private boolean streaming;
	private long waitedMillis = 0;
		
	private DSGraph graph;
	private CompressedJavaSource sourceFilter;
	/**
	 * Inter-frame intervals in milliseconds, indexed by frameCount2 and averaged in windows of 10,
	 * or of 5 when the first interval is 200 ms or more.
	 */
	private int[] frameTimes = new int[10];
	private long lastFrameTime;
		
		/** Read MJPEG stream over http without authentication.
		 * @param url address of the source stream
		 * @param pcl listener to callback messages
		 */
		public MJPGNetworkSource(String url,  PropertyChangeListener pcl) {
			this.pcl = pcl;
			this.path = url;
			open(url, null);
			
		}
				
		/** Read MJPEG stream over http with basic authentication.
		 * @param url address of the source stream
		 * @param user user name
		 * @param pw password
		 * @param pcl listener to callback messages
		 */
		public MJPGNetworkSource(String url, String user, String pw,  PropertyChangeListener pcl) {
			if(user == null || pw == null) throw new DSJException("Error, null username or password", -1);
			this.pcl = pcl;
			this.path = url;
			// The credentials are joined as user:password, and open base64-encodes them into the
			// Authorization header.
			open(url, user+ ":"+ pw);
		}	
		
		
		private void open(String url, String auth) {
			try{
				sendEvent(1);
				type = 4;
				URL u = new URL(url);
				DSJUtils.logln(2, "opening: "+ u);
				connection = (HttpURLConnection)u.openConnection();
				// When there is no authentication, no explicit connect is made here; the
				// getContentType call below opens the connection implicitly.
				if(auth != null) {
					connection.setDoInput(true);	
					connection.setRequestProperty("Authorization", "Basic "+new String(DSJUtils.base64encode(auth.getBytes())));
					connection.connect();					
				}
				if(connection == null ||  connection.getContentType() == null) throw new DSJException("URLConnection, failed to open: " + url, 1);
				if(connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") == -1 &&
						connection.getContentType().toLowerCase().indexOf("image/jpeg") == -1) 
					throw new Exception("MJPGNetworkSource: unsupported content type: "+connection.getContentType());
				
				boundary = "--myboundary";
				// For example, a content type of multipart/x-mixed-replace;boundary=frame gives
				// "frame", the text after "boundary=".
				if (connection.getContentType().indexOf("boundary") > 0) {
						try{
							boundary = connection.getContentType().substring(connection.getContentType().indexOf("boundary=") + 9);
						}catch(Exception e) {/*keeping the default boundary */}
				}
				
				final InputStream is = connection.getInputStream();
				sendEvent(2);
				// The FrameReader constructor sets streaming to true, so the flag is already set
				// before the wait loops below run.
				new Thread(new FrameReader(is, boundary)).start();
				
				// waiting for stream to start flowing and frame properties to be available:
				while(width < 0 && height < 0) {
					if(waitedMillis >= TIMEOUT / 2) {
						break;
					}
					try{
						(Thread.currentThread()).sleep(1000);
					}catch(InterruptedException e) {}
					waitedMillis += 1000;
				}
				if(width > 0 && height > 0) {
					// The second wait lasts until an interval average exists and is at most 1000
					// ms, with a total limit of TIMEOUT.
					while(frameRate < 0 || frameRate> 1000) {
						if(waitedMillis >= TIMEOUT) {
							break;
						}
						try{
							(Thread.currentThread()).sleep(1000);
						}catch(InterruptedException e) {}
						waitedMillis += 1000;
					}		
					if(waitedMillis  >= TIMEOUT) {
						streaming = false;
						throw new Exception("MJPGNetworkSource: connection-timeout "+ TIMEOUT);
					}
				} else {
					streaming = false;
				throw new Exception("MJPGNetworkSource: could not read format");
				}

			}catch(Exception e) {				
				throw rethrowUnchecked(e);
			}
		}
		
		
		/* (non-Javadoc)
		 * @see de.rennotro.dsj.src.Source#closeSource(boolean)
		 */
		public void closeSource(boolean clearBuffer) {
			if(streaming == false) return;
			try{
				streaming = false;
				// Disconnecting makes the reader's blocking read fail. The reader does not print
				// "socket closed" or "stream closed" errors, and its loops end because streaming
				// is already false.
				connection.disconnect();			
				sourceFilter.shutDown(true);
				DSJUtils.logln(2, "MJPEGNetworkSource - closed");
			}catch(Exception e) {e.printStackTrace();}
		}
		
		/**
		 * Graph setup.
		 * 
		 * Build a filter graph for decompression.
		 * 
		 * @param priority flags passed on to <code>DSGraph.createFilterGraph</code>
		 */
		public DSGraph createGraph(int priority) {
			graph = DSGraph.createFilterGraph(priority, pcl);

			DSMediaType mType = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);
			// updateFrameRate can derive very low rates from slow streams, so the media type is
			// given at least 2 frames per second.
			if(targetFrameRate < 2) targetFrameRate = 2; // minimum frame rate for the media type
			mType.configureVideoType(width, height, 24, targetFrameRate);
			// dataSize comes from the first frame as the EOI offset plus 6, so it is only valid
			// after open has returned.
			mType.setDataSize(dataSize);			
			sourceFilter = graph.insertCompressedSourceFilter(2, mType, this);
			filters = new CompressedJavaSource[]{sourceFilter};	
			graph.setupComplete();
			sendEvent(7);
			return graph;
		}
		
		
		/**
		 * Runs on its own thread and reads the HTTP body in 8 KiB chunks. Each chunk either
		 * completes a frame (a boundary is found), searches for the first SOI marker, or is
		 * appended to the frame being built.
		 */
		private final class FrameReader extends Thread {
			private InputStream is;
			private byte[] boundary, readBuffer = new byte[8192], frameBuffer = new byte[3*16384];
			private int frameLength;
			
			private FrameReader(InputStream is, String boundary) {
				this.is = is;
				streaming = true;
				this.boundary = boundary.getBytes();
			}
			
			public final void run() {
				try{
					// Skips whatever data is already buffered, so that assembly starts from fresh
					// data.
					is.skip(is.available());
				}catch(Exception e) {e.printStackTrace();}
				lastFrameTime = System.currentTimeMillis();
				int read = 0, boundaryPos = -1;
				// After end of stream, read stays -1 and the inner loop is not re-entered. The
				// thread then only sleeps in one-second steps until streaming is cleared.
				while(streaming) {
					while(read != -1 && streaming) {
						try{
							if((read = is.read(readBuffer, 0, readBuffer.length))>0) {
								boundaryPos = nextFrameAt(readBuffer, read);
								if(boundaryPos != -1) {
									
									// filling in incoming data, so taking care of 
									// boundary only appearing in next fragment:									
									if(copyOffset >=0) {
										ensureCapacity(frameLength + boundaryPos);
										System.arraycopy(readBuffer, 0, frameBuffer, frameLength, 
												boundaryPos);
										frameLength += boundaryPos;
									}
									
									// first complete frame: reading the format from the JPEG header
									int[] dims;
									if(width < 0 && height < 0 && (dims = parseDimensions(frameBuffer)) != null) {
										width = dims[1];
										height = dims[0];
										// The EOI search runs over the whole frameBuffer from
										// index 0, so dataSize reflects the first complete frame.
										dataSize = findEndOfImage(0, frameBuffer)+6;
										sendEvent(6);
										printFrameInfo(frameBuffer, this.frameLength + boundaryPos);
									}
									
									// frame complete, filling timers and pushing frame:
									frameTimes[nextFrame()] = (int)(System.currentTimeMillis() - getLastFrameTime());
									// With a first interval of, say, 40 ms, the average is
									// computed after 10 frames; with a first interval of 250 ms,
									// it is computed after 5 frames.
									if(getFrameCount() == (frameTimes[0] < 200 ? frameTimes.length : frameTimes.length/2)) updateFrameRate();
									lastFrameTime = System.currentTimeMillis();
									// The sample timestamp advances by the current mean interval,
									// not by the interval actually measured.
									accumulateFrameTime(getFrameRate());
									// Frames are dropped until createGraph has created the filter
									// and attached it to a graph. Empty frames are never pushed.
									if(getSourceFilter() != null && getSourceFilter().getGraph() != null && this.frameLength > 0) {
										getSourceFilter().putSample(new JSampleBuffer(frameBuffer, 0, this.frameLength, getFrameTimeSum(), vSeqNumber++, -1, 1));
										copyOffset = -1;
									}
							
									// data for new frame may already be in incoming buffer,
									// trying to align to beginning of frame:
									copyOffset = findStartOfImage(readBuffer, read);
									if(copyOffset < 0 && boundaryPos < read-boundary.length) {
										copyOffset = boundaryPos+boundary.length;
									}
									// If neither case applies, copyOffset is still negative, so
									// the copy throws and the frame restarts empty. The next chunk
									// then goes through the SOI search branch.
									try{
										System.arraycopy(readBuffer, copyOffset, frameBuffer, 0, read-copyOffset);
										this.frameLength = read-copyOffset;
									}catch(Exception e) {
										this.frameLength = 0;
									}
		
								} else if(copyOffset < 0) {
									// at beginning of new frame but array is not aligned,
									// just reading until data with beginning of frame marker
									// is found:									
									if((copyOffset = findStartOfImage(readBuffer, read)) >= 0) {
										System.arraycopy(readBuffer, copyOffset, frameBuffer, 0, read-copyOffset);
										this.frameLength = read-copyOffset;
									}
	
								} else {
									try{
									ensureCapacity(this.frameLength + read);
									System.arraycopy(readBuffer, 0, frameBuffer, this.frameLength, read);
									this.frameLength += read;
									}catch(Exception e) {}
								}
							}
						}catch(ArrayIndexOutOfBoundsException e) {frameBuffer = Arrays.copyOf(frameBuffer, frameBuffer.length << 1);
						}catch(Exception e) {
							if(e.toString().toLowerCase().indexOf("socket closed") <0 && e.toString().toLowerCase().indexOf("stream closed") < 0)
								e.printStackTrace();
						}
					} 
					if(streaming) {
						DSJUtils.logln(2, "MJPGNetworkSource - read eof");
						try{
						(Thread.currentThread()).sleep(1000);
						}catch(Exception e) {}
					}

				}
				
			}
			
			private void updateFrameRate() {
				// The window size matches the one chosen in run. For example, ten intervals of 40
				// ms sum to 400, which gives a mean of 40 ms and a target rate of 1000 / 40 = 25
				// frames per second.
				int lastFrameTimeSum = 0, calcIndex = (frameTimes[0] >= 200 ? frameTimes.length/2 : frameTimes.length);
				for(int i = 0; i < calcIndex; i++) lastFrameTimeSum += frameTimes[i];
				setFrameRate((float)lastFrameTimeSum/(float)calcIndex);
				setTargetFrameRate(1000f/getFrameRate());
				// Sets the slot index back to 0, so the next window overwrites frameTimes from the
				// start.
				resetFrameCount(0);
			}
			
			private void ensureCapacity(int needed) {
				// Growth at least doubles the buffer. For example, needing 50000 bytes with a
				// capacity of 49152 gives a new capacity of 98304.
				if(needed > frameBuffer.length) frameBuffer = Arrays.copyOf(frameBuffer, Math.max(needed, frameBuffer.length << 1));
			}
			
			
			/**
			 * Returns the start of the first full boundary match in the chunk, or -1. Only matches
			 * that start before max minus the boundary length are checked, and a boundary split
			 * across two chunks is not found.
			 */
			private int nextFrameAt(byte[] b, int max) {
				for(int i = 0; i<max-boundary.length; i++) {
					if(b[i] == boundary[0]) {
						boolean found = true;
						for(int j = i; j< i+boundary.length; j++) { 
							if(b[j] != boundary[j-i]) {
								found = false;
								break;
							}
						}
						if(found) return i;
					}
				}
				return -1;
			}
			
			private void printFrameInfo(byte[] fb, int length) {
				DSJUtils.logln(2, "JPEG frame: ");
				int start = findStartOfImage(fb, length);
				int end = findEndOfImage(0, fb);
				DSJUtils.logln(2, "  headerlength: "+ findHuffmanTable(fb));
				DSJUtils.logln(2, "  frame length: "+ length);
				DSJUtils.logln(2, "  start code at: "+ start);
				DSJUtils.logln(2, "  end code at: "+ end);
				int[] dims = parseDimensions(fb);
				if(dims != null) DSJUtils.logln(2, "  Dimension: "+ dims[1]+ " * "+ dims[0]);
				try{
					DSJUtils.logln(2, readComment(fb));
				}catch(NullPointerException e) {}
			}
		
			// DHT marker (0xFFC4)
			private int findHuffmanTable(byte[] fb) {
				for(int i = 0; i< fb.length-1; i++) { 
					// Java bytes are signed, so -1 is 0xFF and -60 is 0xC4; the other marker
					// searches use the same comparison.
					if(fb[i] == -1 && fb[i+1] == -60) return i;
				}
				return -1;
			}

			// SOI marker (0xFFD8)
			private int findStartOfImage(byte[] fb, int len) {
				for(int i = 0; i< len-1; i++) { 
					if(fb[i] == -1 && fb[i+1] == -40) return i;
				}
				return -1;
			}
			
			// EOI marker (0xFFD9)
			private int findEndOfImage(int startOffset, byte[] fb) {
				for(int i = 0; i< fb.length-1; i++) { 
					if(fb[i] == -1 && fb[i+1] == -39) return i;

				}
				return -1;
			}		
			
			// SOF0 / SOF2 marker (0xFFC0 / 0xFFC2), returns {height, width}
			private int[] parseDimensions(byte[] b) {
				// In an SOF segment, the marker is followed by a 2-byte length and a 1-byte
				// precision. The 16-bit big-endian height is at offset 5 and the width at offset
				// 7.
				for(int i = 0; i < b.length-10; i++) {
					if(b[i] == -1 && b[i+1] == -64) return new int[] {((b[i+5]&0xff)<<8) | (frameBuffer[i+6]&0xff), ((frameBuffer[i+7]&0xff)<<8) | (frameBuffer[i+8]&0xff)};
					else if(b[i] == -1 && b[i+1] == -62) return new int[] {((b[i+5]&0xff)<<8) | (frameBuffer[i+6]&0xff), ((frameBuffer[i+7]&0xff)<<8) | (frameBuffer[i+8]&0xff)};
				}
				return null;
			}			
			
			// COM marker (0xFFFE)
			private String readComment(byte[] b) {
				for(int i = 0; i < b.length-1; i++) {
					if(b[i] == -1 && b[i+1] == -2) {
						// The allocated size is the 16-bit big-endian segment length that follows
						// the COM marker.
						byte[] result = new byte[((b[i+2]&0xff)<<8) | (frameBuffer[i+3]&0xff)];
						return new String(result);
					}
				}
				return null;
			}	
			
		} // end frame reader
				
		private int resetFrameCount(int frameCount) {
			return this.frameCount2 = 0;
		}

		private int nextFrame() {
			return frameCount2++;
		}
		
		private int getFrameCount() {
			return frameCount2;
		}

		private int accumulateFrameTime(float avg) {
			// The compound assignment adds the float to the int sum and truncates the result
			// toward zero.
			return this.frameTimeSum += avg;
		}
		
		private int getFrameTimeSum() {
			return frameTimeSum;
		}

		private float setFrameRate(float avgFrameRate) {
			return this.frameRate = avgFrameRate;
		}

		private float getFrameRate() {
			return frameRate;
		}

		private float setTargetFrameRate(float frameRate) {
			return this.targetFrameRate = frameRate;
		}

		private long getLastFrameTime() {
			return lastFrameTime;
		}

		private CompressedJavaSource getSourceFilter() {
			return sourceFilter;
		}
		
		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
			throw (T) thrown;
		}
}
