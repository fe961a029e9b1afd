/*
 * Supplies a DirectShow graph with WMV, AVI or MPEG data (subtypes 0, 1 and 40) read from a Java
 * InputStream or a URL. Either way the data is wrapped in a BufferedInputStream that is marked at
 * its start. A seek or reset can then go back with reset() and move forward with skip() or reads.
 * createGraph inserts a compressed source filter whose 16-byte format block carries the stream
 * length and the number of bytes initially available. syncRead, asyncRead and streamSeek then
 * serve requests by position, and they share one reusable buffer and the remaining count.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public class AsyncSource extends Source{
	
	private BufferedInputStream bufferedStream;
	private InputStream inputStream;
	private URL url;
	private DSGraph graph;
	
	/**
	 * Shared output buffer for both read methods. It is replaced by a larger one when a request
	 * exceeds it, and it is overwritten by each read.
	 */
	private byte[] buffer = new byte[512000];
	private long length;
	private int remaining;
	private boolean notSeekable;
	private int initialAvailable;
	private int format = -1;
	
	
	private static boolean isSupportedFormat(int subtype) {
		if(subtype == 0 ||  //wmv
		   subtype == 1 || //avi
		   subtype == 40) {  //mpg
            return true;
		}
		return false;
	}
	
	/** Receive stream via a java <code>InputStream</code>.<br>
	 * The stream has to support mark / reset.
	 * 
	 * @param stream source data
	 * @param format subtype: 0, 1 (AVI) or 40 (MPEG)
	 * @param pcl property change listener for DirectShow messages
	 */
	public AsyncSource(InputStream stream, int format, PropertyChangeListener pcl) {
		if(isSupportedFormat(format)==false) throw new DSJException("AsyncSource, subtype currently unsupported", DSJException.E_INVALID_TYPE);
		sourceType = JAS;
		transport = ASYNC;
		this.pcl = pcl;
		this.format = format;
		try{					
			if(stream instanceof BufferedInputStream) {
				bufferedStream = (BufferedInputStream)stream;
			} else bufferedStream = new BufferedInputStream(stream);
			if(bufferedStream.markSupported()) {
				// The mark's read limit is the number of bytes available now. Once more than that
				// has been read and the buffer no longer holds the mark, reset throws and seeks
				// fail.
				bufferedStream.mark(stream.available());
			} else notSeekable = true;
		}catch(Exception e) {}
	
		if(notSeekable) throw new DSJException("Stream not seekable", DSJException.E_NO_STREAM);
		try{				
			length = bufferedStream.available();
			initialAvailable = bufferedStream.available();
		}catch(Exception e) {e.printStackTrace();}
		
		// A stream reporting no available bytes is given a nominal length of 1000000.
		if(length == 0) length = 1000000;
		sendEvent(2);
	}
	
	/** Receive stream over network.
	 * 
	 * @param url source address. The format is derived from the
	 * file suffix (avi, mpg, wmv).
	 * @param pcl property change listener for DirectShow messages
	 * 
	 * @throws IOException 
	 */
	public AsyncSource(URL url, PropertyChangeListener pcl) throws IOException{
		sourceType = JAS;
		transport = ASYNC;
		path = url.toString();
		this.url = url; this.pcl = pcl;
		// The format comes from the text after the last dot; for example, "clip.mpg" gives 40. A
		// URL with no dot makes substring throw, and an unknown suffix leaves format at -1, which
		// is rejected below.
		String suffix = url.toString().substring(url.toString().lastIndexOf("."));
		if(suffix.toLowerCase().indexOf("avi")!= -1) {			
			format = 1;
		}else if(suffix.toLowerCase().indexOf("mpg")!= -1) {
			format = 40;
		}else if(suffix.toLowerCase().indexOf("wmv")!= -1) {
			format = 0;
		}
		if(isSupportedFormat(format)==false) throw new DSJException("AsyncSource, subtype currently unsupported", DSJException.E_INVALID_TYPE);
		sendEvent(1);
		open(this.url);
			
		try{
			// For a file: URL the file size is used. For other schemes URI-to-File throws
			// IllegalArgumentException, and the content length from open is kept unless it is
			// negative (unknown), in which case the available count is used.
			length = new File(URI.create(url.toString())).length();
		}catch(IllegalArgumentException ex) {				
			try {
				if(length < 0) length = inputStream.available();
			}catch(IOException e) {}
		}catch(Exception e) {}
		try{
			initialAvailable = inputStream.available();
		}catch(Exception e) {e.printStackTrace();}
		if(length == 0) length = 1000000;
		sendEvent(2);			
	}	
	
	
	public int getSubType() {
		return format;
	}
	
	private void open(URL url) throws IOException {		
		if(inputStream != null) {
			try {
				inputStream.close();
			}catch(Exception e) {e.printStackTrace();}
		} 		
		java.net.URLConnection connection = url.openConnection();
		inputStream  = connection.getInputStream();	
		// This is -1 when the server sends no content length; in that case the mark limit falls
		// back to the available count.
		length = connection.getContentLengthLong();
		if(inputStream instanceof BufferedInputStream) {
			bufferedStream = (BufferedInputStream)inputStream;
		} else bufferedStream = new BufferedInputStream(inputStream);
		if(bufferedStream.markSupported()) {
			bufferedStream.mark(length > 0 ? (int)length : bufferedStream.available());
		} else notSeekable = true;
			
		if(notSeekable) throw new DSJException("Stream not seekable", DSJException.E_NO_STREAM);
	}
	
	
	/**
	 * Graph setup.
	 * 
	 * @param priority flags passed on to <code>DSGraph.createFilterGraph</code>
	 */
	public DSGraph createGraph(int priority) {
		// AVI graphs get the extra priority flag 0x1000 when the filter graph is created.
		if(format == 1) priority |= 0x1000;
		graph = DSGraph.createFilterGraph(priority, pcl);
		
		DSEnvironment.registerGraph(graph);
		if(pcl != null) graph.addPropertyChangeListener(pcl);
	 
		DSMediaType mType = new DSMediaType(DSMediaType.MT_STREAM, 
				format, -1);
		byte[] fBlock = new byte[16];
		// Bytes 8 to 11 of the format block carry the length and bytes 12 to 15 the initial
		// available count; the first eight bytes stay zero.
		DSJUtils.writeInt((int)length, fBlock, 8);
		DSJUtils.writeInt(initialAvailable, fBlock, 12);
		mType.setFormatBlock(fBlock);		
		cjs = graph.insertCompressedSourceFilter(2, mType, this);
		filters = new CompressedJavaSource[]{cjs};		
		graph.setupComplete();
		cjs.setFlag(2, 0, 0.0f);		
		// For AVI, a helper thread waits 500 ms after setup, then moves the graph to time 0 and
		// sets full volume.
		if(format == 1) {
			// rewind and set volume shortly after setup
			Runnable r = new Runnable() {
				public final void run() {
			            Thread cur = Thread.currentThread();
			            
						try{cur.sleep(500);}catch(Exception e){}
						graph.setTimeValue(0);	
						graph.setVolume(1.0f);
					}				
			};
			final Thread t = new Thread(r);
			t.start();		
		}
		return graph;
	}	
	
	public void closeSource(boolean killReader) {		
		try {						
			bufferedStream.close();
			DSJUtils.logln(2, "AsyncSource closed");
		}catch(Exception e) {}
	}	
	
	/** Seek method.
	 * 
	 * Implemented by resetting the stream and skipping to 
	 * the requested position.
	 */
	public boolean streamSeek(int pos) {
		try{
		    // Every seek starts over from the mark, so the cost grows with the target position
		    // rather than with the distance moved.
		    bufferedStream.reset();
			long skipped = 0;
			if((skipped = bufferedStream.skip((long)pos)) != (long)pos) DSJUtils.logln(6, "async - skip error");
			// skip may return fewer bytes than asked for, so the rest is consumed one byte at a
			// time.
			while(skipped != pos) {
				bufferedStream.read();
				skipped++;
			}
			remaining = bufferedStream.available();
			return true;
		}catch(Exception e) {
			if(e.toString().toLowerCase().indexOf("socket closed") <0 && e.toString().toLowerCase().indexOf("stream closed") < 0) 
				DSJUtils.logln(-1, "async, streamSeek: "+ e.toString());
		}
		return false;
	}
	
	/**
	 * Reads from the <code>InputStream</code>.
	 * 
	 * @param bytesToRead < 0 -> reset the stream and skip this many bytes (returns null)
	 *                      0 -> reset the stream (returns null)
	 *                    > 0 -> read this many bytes
	 * @return filled byte buffer
	 */
	public byte[] syncRead(int bytesToRead) {
		try {
			if(bytesToRead < 0) {
				try{
				    bufferedStream.reset();
					bufferedStream.skip(Math.abs(bytesToRead));
					remaining = bufferedStream.available();
					return null;
				}catch(Exception e) {e.printStackTrace();}
			} else if(bytesToRead == 0) {
				try{
				    bufferedStream.reset();
					remaining = bufferedStream.available();	
					DSJUtils.logln(6, "reset stream, pos: "+ (length-remaining));
					return null;
				}catch(Exception e) {e.printStackTrace();}
			}
			// The returned array can be longer than the request, and only its first bytesToRead
			// bytes apply. If the stream ends early, the bytes up to bytesToRead are filled with
			// zeros.
			if(bytesToRead > buffer.length) buffer = new byte[bytesToRead];			
			int bytesRead = 0, n;
			while(bytesRead < bytesToRead && (n = bufferedStream.read(buffer, bytesRead, bytesToRead - bytesRead)) > 0) bytesRead += n;
			java.util.Arrays.fill(buffer, bytesRead, bytesToRead, (byte)0);
			remaining = bufferedStream.available();	
			DSJUtils.logln(6, "java sync read: "+ bytesRead +" left "+ remaining);
			return buffer;
		}catch(Exception e) {}
		return null;
	}
	
	/**
	 * Performs an asynchronous read.
	 * 
	 * @param bytesToRead maximum number of bytes to read
	 * @return filled byte buffer
	 */
	public byte[] asyncRead(int bytesToRead) {
		try {
			if(bytesToRead > buffer.length) buffer = new byte[bytesToRead];
			DSJUtils.logln(6, "java async read "+ bytesToRead +" bytes at: "+ (length-remaining) +", remain.: "+ remaining);		
			int bytesRead = 0, n;
			while(bytesRead < bytesToRead && (n = bufferedStream.read(buffer, bytesRead, bytesToRead - bytesRead)) > 0) bytesRead += n;
			// As in syncRead, a short read leaves zeros up to bytesToRead. For example, asking for
			// 4096 bytes with 1000 left gives 1000 data bytes followed by 3096 zeros.
			java.util.Arrays.fill(buffer, bytesRead, bytesToRead, (byte)0);
			remaining = bufferedStream.available();			
			return buffer;
		}catch(Exception e) {
			if(e.toString().toLowerCase().indexOf("socket closed") <0 && e.toString().toLowerCase().indexOf("stream closed") < 0) 
				DSJUtils.logln(2, "asyncRead: "+ e.toString());
		}
		return null;
	}	
	
	public boolean canSeek() {
		return true;
	}
	
	public int getAvailable() {
		try {
			return bufferedStream.available();
		}catch(Exception e) {
			// If available() fails, for instance after closeSource has closed the stream, the
			// count from the last read or seek is returned.
			return remaining;
		}
	}	
}
