/*
 * Streams an MPEG-DASH presentation over raw HTTP sockets and passes the media bytes through a
 * pipe to an MP4FragSource, which demuxes them and builds the graph. The constructor connects,
 * starts a SegmentLoader thread and sends the MPD request. The loader then parses the MPD, picks
 * one representation, starts the inner source and requests the initialisation segment. Each later
 * segment is requested through getNextSegment, which waits until the loader has parsed that
 * response's header, while the loader copies each response body into the pipe. Both threads share
 * the socket streams, the byte counters and the running and errorCode fields.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.xml.XMLUtils;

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
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DASHSource extends HttpSegmentSource {
	
	private URL url;
	private Socket socket;
	private OutputStream socketOutput;
	private InputStream socketInput;
	private FileOutputStream dumpStream;
	private PipedOutputStream pipeOutput;
	private String selectedStream = null;
	/**
	 * nextSegmentIndex starts at 1 because index 0 is the initialisation segment, which the loader
	 * requests itself. segmentLength is header plus body bytes of the current response, and
	 * bytesConsumed counts bytes read of it, header included. A bytesRead of -1 ends the loader's
	 * inner loop.
	 */
	private int nextSegmentIndex = 1, headerLength, segmentLength, bytesConsumed, failCount, bytesRead;
	private PipedInputStream pipeInput;
    private String userAgent = "dsj_DASHSource ("+DSEnvironment.getJarVersion()+")";    
	private Document mpd;
	private String[] segmentUrls;
	private SegmentLoader loader;
	/**
	 * Shared by the loader loop and readResponse, which both read the socket into it on the loader
	 * thread.
	 */
	private byte[] readBuffer = new byte[16384];
	private long lastRequestTime, byteCounter;
	private int minBufferValue;
	
	private DSGraph graph;
	private MP4FragSource innerSource;
	/**
	 * Holds this source for the anonymous Runnable in createInnerSource, where this would refer to
	 * the Runnable.
	 */
	private HttpSegmentSource selfSource;
	/**
	 * Set by the SegmentLoader constructor and cleared by closeSource; it stops both loader loops
	 * and makes getNextSegment return 0.
	 */
	private boolean running;
	
	/**
	 * Opens a DASH stream from an http URL.
	 * 
	 * @param url				stream URL
	 * @param dumpOption	option flags, 0x100 additionally writes the received data to disk
	 * @param pcl				listener for the media events of this source
	 */
	public DASHSource(URL url, int dumpOption, PropertyChangeListener pcl) throws Exception {
		
		DSEnvironment.getDebugLevel();
		
		this.pcl = pcl;
		this.url = url;
		path = url.toString();
		sourceType = 11;
		selfSource = this;
		
		DSJUtils.logln(2, "opening: "+url);
		sendEvent(1);
		
		// The dump file is named after the last path segment and placed in the working directory.
		// For example, path /live/stream.mpd gives .//stream.mpd.
		if((dumpOption & 0x100) != 0) {
			dumpEnabled = true;
			dumpStream = new FileOutputStream("./"+url.getPath().substring(url.getPath().lastIndexOf("/")));
		}
		
		if(url.getProtocol().equalsIgnoreCase("http")) {
			String prePath = url.getPath().substring(0, url.getPath().lastIndexOf("/")+1);			
			// Without an explicit setMinBufferTime call, minBufferValue is later taken from the
			// chosen representation's minBufferTime attribute instead.
			if(!minBufferTimeSet) minBufferTime = 1000;
			URL hostUrl = new URL(url.toString().substring(0, url.toString().indexOf(url.getPath())));
			
			socket = openSocket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			socketInput = socket.getInputStream();
			socketOutput = socket.getOutputStream();
			

			// The pipe buffers up to 256 KiB between the loader, which writes segment bodies, and
			// the inner source, which reads them.
			pipeInput = new PipedInputStream(1024*256);
			pipeOutput = new PipedOutputStream(pipeInput);
			
			loader = new SegmentLoader(socketInput);
			if(minBufferTimeSet) minBufferValue = minBufferTime;
			new Thread(loader).start();
			
			// The MPD request is sent from its own thread after a 100 ms pause. lastRequestTime is
			// stamped here so readResponse can log how long the MPD took. The request asks the
			// server to close the connection, which is why the loader reconnects once the MPD has
			// been read.
			Runnable r = new Runnable() {
				public final void run() {
					try{Thread.sleep(100);}catch(InterruptedException e){};	
					lastRequestTime = System.currentTimeMillis();
					StringBuffer req = new StringBuffer();
					req.append("GET "); req.append(url.getPath()+" HTTP/1.1\r\n");
					req.append("Host: "+url.getHost()+"\r\n");
					req.append("Connection: close\r\n");
					req.append("User-Agent: "+userAgent+"\r\n");				
					req.append("Accept: */*\r\n\r\n");
					DSJUtils.logln(7, req.toString());
					try {
						socketOutput.write(req.toString().getBytes());
					} catch(Exception e) {
					}
				}
			};
			new Thread(r).start();
		} else {
			throw new DSJException("DASHSource, unsupported protocol: "+url.getProtocol(), DSJException.E_UNSUPPORTED);
		}
	}
	
	/**
	 * With close false, only the loader loops and further segment requests are stopped; the inner
	 * source and the socket stay open.
	 */
	public void closeSource(boolean close) {
		running = false;
		if(!close) return;
		try {innerSource.closeSource(close);} catch(Exception e) {}
		try {socket.close();} catch(Exception e) {}
		try {
			((RandomAccessFile)null).close();
			(new File((String)null)).delete();
		} catch(Exception e) {
		}		
		sendEvent(12);
	}

	public int getSourceTime() {
		return innerSource.getSourceTime();
	}
	
	public boolean canSeek() {
		return false;
	}
	
	public int getMinBufferTime() {
		return innerSource.getMinBufferTime();
	}
	
    public DSGraph createGraph(int opt){
    	return createGraph(opt, null, null);
    }	
	
	public DSGraph createGraph(int opt, DSFilterInfo src, DSFilterInfo snk) {
		// Blocks until getNextSegment has run at least once (nextSegmentIndex starts at 1),
		// polling errorCode every 100 ms so that a failed setup throws instead of waiting
		// forever.
		while(nextSegmentIndex < 2) 
		{
			try{Thread.currentThread().sleep(100);}catch(Exception e){}
			if(errorCode != 0) throw new DSJException("DASHSource: failed to set up source: "+errorCode, errorCode);
		}

		if(innerSource != null) { 
			graph = innerSource.createGraph(opt, src, snk);
			try {
				filters = innerSource.getSourceFilters();
			} catch(Exception e) {e.printStackTrace();}
			return graph;
		}
		
		return null;
	}
	
	public DSMediaType[] getMediaTypes() {
		if (innerSource != null) {
			return innerSource.getMediaTypes();
		} else {
			return null;
		}
	}
	
	/**
	 * Only takes effect if called before the loader builds the segment list, because
	 * selectRepresentation reads selectedStream once. The id is matched against the
	 * representations' bandwidth attributes.
	 */
	public void selectStream(String id) {
		selectedStream = id.trim();
	}

	/**
	 * Static, so it applies to every source opened afterwards and overrides the minBufferTime
	 * given in the MPD.
	 */
	public static void setMinBufferTime(int millis) {
		minBufferTime = millis;
		minBufferTimeSet = true;
	}

	protected int getNextSegment() {
		DSJUtils.logln(7, "DASH - getNextSegment");
		// Post-increment: the first call requests index 1 and leaves nextSegmentIndex at 2. That
		// is the state createGraph waits for, and it also lets requestSegment block for the
		// header.
		if(!running) return 0;
		return loader.requestSegment(nextSegmentIndex++);
	}
	
	final class SegmentLoader extends Thread {
		private boolean headerSeen, headerParsed;
		
		/**
		 * The stream argument is not stored; the loader always reads the current socketInput
		 * field, which reconnect replaces.
		 */
		private SegmentLoader(InputStream in) {
			running = true;
		}
		
		public final void run() {
			while(running) {
				bin: while((bytesRead != -1) && running) {
					try {
						// The read length is capped at available(), so it may return 0. Inside a segment,
						// before its last eighth, an empty socket is read blocking so that a dropped
						// connection ends the stream. Zero-length reads are handled below.
						int n = Math.min(socketInput.available(), readBuffer.length);
						if(n == 0 && headerParsed && bytesConsumed < segmentLength - segmentLength/8) n = 1;
						bytesRead = socketInput.read(readBuffer, 0, n);
						// First phase: the MPD response. readResponse returns false while no data
						// has arrived, so this branch repeats until the whole MPD has been read.
						if(!headerSeen) {
							headerSeen = readResponse(readBuffer, bytesRead);
							if(headerSeen) reconnect();
							continue bin;
						}
						// Second phase, run once: a null segmentUrls means no representation has
						// been chosen yet. requestSegment(0) returns at once here, because the
						// header it would wait for is parsed by this same thread.
						if(segmentUrls == null) {
							selectRepresentation(selectedStream);
							DSJUtils.logln(7, "get init segment");
							createInnerSource(nextSegmentIndex);
							requestSegment(0);
							continue bin;
						}
						
						if(bytesRead == 0) {
							Thread.sleep(500);
							continue bin;
						}
						
						byteCounter += bytesRead;
						// The first chunk of each response holds the HTTP header. Only the bytes
						// after the blank line go to the pipe, and segmentLength is set so the
						// remaining chunks can be counted against it.
						if(!headerParsed) {
	                        if(bytesRead != 0) {
	                        	int len = 0;
	                        	String res = new String(readBuffer, 0, bytesRead, "UTF8");
	                        	if(res.indexOf("HTTP/1.1 200 OK") == -1) throw new IOException("HTTPSource: unexpected return from server: "+res);
	                        	len = parseContentLength(res);
	                        	int headerLen = res.indexOf("\r\n\r\n");
	                        	headerLength = findHeaderEnd(res);
	                        	segmentLength = len+headerLength;
	                        	
	                        	pipeOutput.write(readBuffer, headerLength, bytesRead-headerLength);
	                        	if(dumpEnabled) dumpStream.write(readBuffer, headerLength, bytesRead-headerLength);
	                        	headerParsed = true;
	                        }
	                        bytesConsumed += bytesRead;
	                        continue bin;
						} else if(bytesConsumed < segmentLength) {	
							bytesConsumed += bytesRead;
							if(bytesRead == 0 && bytesConsumed > (segmentLength-segmentLength/8)) { // no data close to the segment end: after several tries treat the segment as complete
								failCount++;
								if(failCount > 5) {
									bytesConsumed = segmentLength;
									failCount = 0;
								}
								continue bin;
							} else {
								pipeOutput.write(readBuffer, 0, bytesRead);
								if(dumpEnabled) dumpStream.write(readBuffer, 0, bytesRead);
							}
						} else if(bytesConsumed >= segmentLength) {
							DSJUtils.logln(2, "fragmentDone");
							innerSource.init();
							continue bin;
						}

						Thread.sleep(pollInterval());
					} catch(Exception e) {
						// A closed stream, or the socket that requestSegment closed to reconnect, is
						// treated as transient: wait 500 ms and retry. Any other error closes the
						// whole source.
						if (e.toString().indexOf("Stream closed") != -1 || e.toString().indexOf("Socket closed") != -1) {
							try {Thread.sleep(500);} catch (InterruptedException ie) {}
							continue bin;
						}

						e.printStackTrace();
						if(e.toString().indexOf("Read end dead") != -1) DSJUtils.logln(4, "fragSrc terminated. Read end dead");
						errorCode = -1;
						closeSource(true);
						running = false;
					}					
				}
				// The inner loop ends when bytesRead is -1; the outer loop then keeps polling at
				// the same interval until running is cleared.
				delay(pollInterval());
			}
		}
		
		/**
		 * Polls fastest (2 ms) before the inner source exists, slower as its buffer fills. For
		 * example, a bufferLevel of 300 falls through both checks and gives 10.
		 */
		private final int pollInterval() {
			if(innerSource == null) return 2;
			if(innerSource.bufferLevel() > 500) return 15;
			if(innerSource.bufferLevel() < 100) return 5;
			return 10;
		}
		
		private final void delay(int time) {
			try{Thread.sleep(time);}catch(InterruptedException e){}			
		}
		
		/**
		 * Takes the first chunk of the MPD response and keeps reading until header plus
		 * Content-Length bytes have arrived. It then checks for an MPD element, parses the XML and
		 * publishes the bandwidth of every representation. It throws on a status other than 200.
		 */
		private boolean readResponse(byte[] tmp, int bytesRead) throws IOException {
			if(bytesRead == 0) return false;
            String res = new String(tmp, 0, bytesRead, "UTF8");
            if(res.indexOf("HTTP/1.1 200 OK") == -1) {
            	errorMessage = "DASHSource: unexpected return from server: "+res;
            	throw new IOException(errorMessage);
            }            	
			
            // Example: Content-Length 3000 with the header ending at 250 means reading continues
            // until 3250 bytes are received.
            int bytesNeeded = parseContentLength(res)+findHeaderEnd(res);
            int read = 0;
            int total = bytesRead;
            //get body
            while(total < bytesNeeded && read != -1) {
                try {
                		if((read = socketInput.read(readBuffer, 0, Math.min(socketInput.available(), readBuffer.length))) > 0) {
                			total += read;
                			res += new String(readBuffer, 0, read, "UTF8");
                		} else { 
                			Thread.currentThread().sleep(10); // nothing available yet, wait briefly
                		}
                } catch (Exception e) { e.printStackTrace(); }
            }
            long now = System.currentTimeMillis();
            DSJUtils.logln(4, "mpd: ("+res.length()+"bytes"+" / "+(now-lastRequestTime)+" msec)"+res);
            if(res.indexOf("<MPD") < 0) {
            	fireEvent(new String[]{String.valueOf(getID()), String.valueOf(0), String.valueOf(-40), "Invalid file, no MPD node"}, 152);
            	errorCode = -40;
            	return false;
            }
            
            // Parsing starts at the "<?xml" prolog, or right after the response header when there is none.
            mpd = XMLUtils.buildDocument(res.substring(res.indexOf("<?xml") != -1 ? res.indexOf("<?xml") : findHeaderEnd(res)).trim());
            try {
            	// The first two characters, the PT prefix of an ISO 8601 time duration, are
            	// stripped before parsing. A missing or malformed attribute leaves duration
            	// unchanged.
            	String dur = mpd.getDocumentElement().getAttribute("mediaPresentationDuration").substring(2);
            	duration = parseIsoDuration(dur);
            } catch(Exception e) {}
            DSJUtils.logln(7, "Duration: "+duration);
            
            NodeList periods, groups, representations;
            // Only the first Period and its first Group are considered, here and in
            // selectRepresentation.
            periods = mpd.getDocumentElement().getElementsByTagName("Period");
            groups = ((Element)periods.item(0)).getElementsByTagName("Group");
            representations = ((Element)groups.item(0)).getElementsByTagName("Representation");
            String[] bws = new String[representations.getLength()];
            for(int i = 0; i < representations.getLength(); i++) {
            	bws[i] = ((Element)representations.item(i)).getAttribute("bandwidth");
            }
            // The event carries one bandwidth string per representation. These are the values
            // selectStream accepts.
            fireEvent(bws, -16);
            
            
            return true;
		}
		
		private boolean selectRepresentation(String id) {
            NodeList periods, groups, representations, segInfo, init;
            Element currentRepresentation;
            periods = mpd.getDocumentElement().getElementsByTagName("Period");
            groups = ((Element)periods.item(0)).getElementsByTagName("Group");
            representations = ((Element)groups.item(0)).getElementsByTagName("Representation");
            // Defaults to the second representation when there is more than one. For example, with
            // three representations and no matching id, index 1 is used.
            int i = representations.getLength() > 1 ? 1 : 0;
            if(id != null) {
	            for(int j = 0; j < representations.getLength(); j++) {
	            	if(((Element)representations.item(j)).getAttribute("bandwidth").equals(id)) {
	            		i = j;
	            		break;
	            	}
	            }
            } 
            
            // A missing or non-numeric attribute leaves minBufferValue as it was.
            try {if(!NetworkSource.minBufferTimeSet) minBufferValue = Integer.parseInt(((Element)representations.item(i)).getAttribute("minBufferTime"));} catch(Exception e) {}
            
            currentRepresentation = (Element)representations.item(i);
            segInfo = currentRepresentation.getElementsByTagName("SegmentInfo");
            Element segmentInfo = (Element)segInfo.item(0);
            NodeList urls = segmentInfo.getElementsByTagName("Url");
            try {
            	parseIsoDuration(((Element)segInfo.item(0)).getAttribute("duration").substring(2));
            } catch(Exception e) {}
            // Slot 0 holds the initialisation segment URL and slots 1 to n the media segment URLs,
            // in document order, so segment indices map directly to array positions.
            segmentUrls = new String[urls.getLength()+1];
            init = ((Element)segInfo.item(0)).getElementsByTagName("InitialisationSegmentURL");
            segmentUrls[0] = ((Element)init.item(0)).getAttribute("sourceURL");
            for(i = 0; i < urls.getLength(); i++) {
            	Element sl = (Element)urls.item(i);
            	segmentUrls[i+1] = sl.getAttribute("sourceURL");
            }
            return true;
		}
		
		/**
		 * Returns -1 once the index passes the last URL, and 0 when the request could not be sent
		 * or no header was waited for. Otherwise it returns the response length including its
		 * header.
		 */
		private final int requestSegment(int index) {
			if(index >= segmentUrls.length) return -1;
			
			DSJUtils.logln(7, "DASH - sending next request "+index);
			boolean reconnect = false;
			// Segments after index 1 are each fetched on a fresh connection that the server is
			// asked to close. Indices 0 and 1 share one keep-alive connection.
			if(index > 1) {
				reconnect = true;
				reconnect();
			}
			
			StringBuffer req = new StringBuffer();
			req.append("GET "); 
	        req.append(segmentUrls[index].substring(segmentUrls[index].indexOf(url.getAuthority())+url.getAuthority().length())+" HTTP/1.1\r\n");
	        req.append("Host: "); 
			req.append(url.getHost()+"\r\n");
	        if(!reconnect) req.append("Connection: keep-alive\r\n");
	        	else req.append("Connection: close\r\n");
			req.append("User-Agent: "+userAgent+"\r\n");				
			req.append("Accept: */*\r\n\r\n");

			try {
				// The counters are reset before the request is written, so the loader treats the
				// next chunk it reads as a new response header.
				headerParsed = false;
				bytesConsumed = 0;
				DSJUtils.logln(4, req.toString());
				socketOutput.write(req.toString().getBytes());
			} catch(Exception e) {
				e.printStackTrace();
				return 0;
			}
			
			if(nextSegmentIndex < 2) return 0;
			
			// Blocks the caller until the loader has parsed the response header or stopped. The return value
			// includes the header length.
			while(!headerParsed && running && errorCode == 0) {
				try{Thread.currentThread().sleep(100);}catch(InterruptedException e){}
			}
			
			if(!headerParsed) return 0;
			return segmentLength;
		}
    /**
     * For example, a header line Content-Length: 3000 followed by CRLF gives 3000; a value that
     * cannot be parsed gives -1.
     */
    private int parseContentLength(String header) {
        int pos = header.indexOf("Content-Length: ")+16;
        if(pos < 0) return -1;
        try {
            return Integer.parseInt(header.substring(pos, header.indexOf("\r\n", pos)));
        } catch (Exception e) {
        	return -1;
        }
    }
    
	/**
	 * Returns the index just past the blank line that ends the header, which is where the body
	 * starts.
	 */
	private int findHeaderEnd(String header)
    {
        try {
            return header.indexOf("\r\n\r\n")+4;
        } catch (Exception e) {
        	return -1;
        }
    }
	
	// converts the hour / minute / second part of an ISO 8601 duration into milliseconds
	private int parseIsoDuration(String dur) {
		int ret = 0;
		if(dur.indexOf("H") != -1) {
			ret += Integer.parseInt(dur.substring(0, dur.indexOf("H")))*1000*60*60;
			dur = dur.substring(dur.indexOf("H")+1);
		}
		if(dur.indexOf("M") != -1) {
			ret += Integer.parseInt(dur.substring(0, dur.indexOf("M")))*1000*60;
			dur = dur.substring(dur.indexOf("M")+1);
		}
		if(dur.indexOf("S") != -1) {
			if(dur.indexOf(".") != -1) {
				ret += Integer.parseInt(dur.substring(0, dur.indexOf(".")))*1000;
				ret += Math.round(Float.parseFloat(dur.substring(dur.indexOf("."), dur.indexOf("S")))*1000);
			} else {
				ret += Integer.parseInt(dur.substring(0, dur.indexOf("S")))*1000;
			}
		}
		return ret;
	}
	
	/**
	 * Closing the old socket makes a pending loader read fail with Socket closed, which the loader
	 * treats as transient. A failure to reconnect sets errorCode to -1 and closes the whole
	 * source.
	 */
	private void reconnect() {
		try {
			socket.close();
			socket = new Socket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
			socketInput = socket.getInputStream();
			socketOutput = socket.getOutputStream();
		} catch(Exception e) {
			e.printStackTrace();
			errorCode = -1;
			closeSource(true);
		}
	}
	
		
	}
	
	
	/**
	 * The inner source is built on its own thread so the loader is not held up by its
	 * construction. Until it is assigned, innerSource stays null, and createGraph and pollInterval
	 * check for that.
	 */
	private void createInnerSource(final int sourceIndex) {
		Runnable r = new Runnable() {
			public final void run() {
				try {
					innerSource = new MP4FragSource(selfSource, pipeInput, sourceIndex, minBufferValue, pcl);
					innerSource.duration = duration;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();
	}
}
