/*
 * Publishes a video filtergraph's frames as a Motion-JPEG multipart stream, either to HTTP clients
 * connecting on a local TCP port or to a single given OutputStream. sampleReceived is the data
 * path: each video sample is either copied into a BGR image and JPEG-encoded into a shared buffer,
 * or forwarded as-is, and then written as one "--myboundary" part to every registered client or to
 * the stream. In server mode, AcceptThread reads each request with RequestReader, answers it and
 * adds streaming clients to the shared clients vector. close, triggered by the filtergraph's
 * CLOSING event, stops the accept loop and closes every output.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class MJPGSink extends JSink {
	
	private ServerSocket serverSocket;
	private boolean running;
	private int bytesPerLine;
	/**
	 * With frameSkip at 1, every video frame is sent; a value n would send one frame out of every
	 * n.
	 */
	private int frameSkip = 1;
	private int frameCounter;


	/**
	 * 0 means serving HTTP clients over the server socket, and 1 means writing to the OutputStream
	 * passed in.
	 */
	private int outputMode;
	/**
	 * 1 when this sink encodes JPEG itself, which happens when no encoder filter is given or its
	 * name is "none".
	 */
	private int encodeJpeg;
	private int pixelCount;

	/**
	 * Written by the accept thread and read by the sample callback; Vector's methods are
	 * synchronized individually.
	 */
	private Vector clients = new Vector();
	
	/**
	 * Backing array of image's raster, so bytes copied here change the image directly without a
	 * separate set call.
	 */
	private byte[] imageData;	
	private BufferedImage image;
	/**
	 * Holds one encoded frame at a time; it is filled and reset within each sampleReceived call.
	 */
	private ByteArrayOutputStream jpegBuffer;	
	private OutputStream output; 
	
	public MJPGSink(DSFiltergraph fg, int port, DSFilterInfo dsfi, DSFilterInfo dsfi2, int flags) throws Exception {
        super(4, fg, dsfi, dsfi2, DSFilterInfo.doNotRender(), flags | 0x800);
        
        outputMode = 0;        

        pixelCount = (int)fg.getMediaDimension().getWidth() * (int)fg.getMediaDimension().getHeight();
        encodeJpeg = ((dsfi == null) || (dsfi.getName().equalsIgnoreCase("none"))) ? 1 : 0;

        if(encodeJpeg == 1) {        
        	image = new BufferedImage((int)fg.getMediaDimension().getWidth() , (int)fg.getMediaDimension().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			imageData = ((DataBufferByte)image.getWritableTile(image.getWidth(), image.getHeight()).getDataBuffer()).getData();
			// Uses the graph's bit depth in bytes per pixel, or 3 when the depth is not positive;
			// for example, 640 pixels at 24 bits gives 1920 bytes per line.
			bytesPerLine = image.getWidth() * (fg.getBitDepth() > 0 ? fg.getBitDepth() / 8 : 3);
			jpegBuffer = new ByteArrayOutputStream(pixelCount);
        }
        
        
        // Backlog of 1, bound to the local host's address rather than to all interfaces.
        serverSocket = new ServerSocket(port,1,InetAddress.getLocalHost());
        (new Thread(new AcceptThread())).start();
        
        setState(1);
        sinkGraph.setRate(1.0f);
                
        addCloseListener(fg);
    }
    
    public MJPGSink(DSFiltergraph fg, OutputStream stream, DSFilterInfo dsfi, DSFilterInfo dsfi2, int flags) throws Exception {
        super(4, fg, dsfi, dsfi2, DSFilterInfo.doNotRender(), flags | 0x800);
        
        outputMode = 1;
        output = stream;
        pixelCount = (int)fg.getMediaDimension().getWidth() * (int)fg.getMediaDimension().getHeight();
        encodeJpeg = ((dsfi == null) || (dsfi.getName().equalsIgnoreCase("none"))) ? 1 : 0;
       	

		   if(encodeJpeg == 1) {        
		        	image = new BufferedImage((int)fg.getMediaDimension().getWidth() , (int)fg.getMediaDimension().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					imageData = ((DataBufferByte)image.getWritableTile(image.getWidth(), image.getHeight()).getDataBuffer()).getData();
					bytesPerLine = image.getWidth() * (fg.getBitDepth() > 0 ? fg.getBitDepth() / 8 : 3);
					jpegBuffer = new ByteArrayOutputStream(pixelCount);
		        }
        
        	addCloseListener(fg);
        	


			setState(1);
        	sinkGraph.setRate(1.0f);
    }

    /**
     * Any exception while registering is swallowed, and the sink then simply won't close on its
     * own.
     */
    private void addCloseListener(DSFiltergraph fg) {
    	try {
	    	fg.addPropertyChangeListener(new PropertyChangeListener() {
				public final void propertyChange(PropertyChangeEvent e) {
					// Closing the filtergraph closes this sink's outputs too.
					if(DSJUtils.getEventType(e) == DSFiltergraph.CLOSING) close();
				}
			});
    	}
		catch(Exception e) { }
    }
    
    public void close() {
		// Stops the accept loop. In server mode, closing the socket also makes the blocked accept
		// throw, which ends the thread.
		running = false;		
		if(outputMode == 1) {
			try { output.close(); } catch(Exception e) { };
			DSJUtils.logln(3, "MJPGSink - Stream closed");
		} else {    		
    		while(clients.size() > 0) { try { ((Client)clients.remove(clients.size() - 1)).out.close(); } catch(Exception e) { } };
    		
    		try {
    			serverSocket.close();
    			DSJUtils.logln(3, "MJPGSink - ServerSocket closed");
    		} catch(Exception ex) { };
    	}
    }
	
	public void sampleReceived(SampleBuffer sbuf) {
		DSSampleBuffer sb = (DSSampleBuffer)sbuf;
		try {
			long id = sb.getFilterID();
			if(id == videoFilterId) {
				frameCounter ++;
				// The counter resets only after a frame is sent, so skipped frames accumulate
				// until they reach frameSkip.
				if(frameCounter < frameSkip) return;
				
				if(encodeJpeg == 1) {
					int lineLength = bytesPerLine;
					int off = 0;
					// Rows are copied from the end of the sample backwards into the raster from
					// its start, which flips bottom-up rows to top-down. For 640x480 at 3 bytes,
					// the first copy starts at 921600 - 1920 = 919680.
					int lineStart = sb.getSampleLength() - lineLength;
					// copy the sample's lines in reverse order into the image raster
					while(lineStart >= 0) {						
						System.arraycopy(sb.getSample(), lineStart, imageData, off, lineLength);
						lineStart -= lineLength;
						off += lineLength;
					}
					
					// Every client receives the same encoded bytes before the buffer is reset for
					// the next frame.
					ImageIO.write(image, "JPG", jpegBuffer);
					
					if(outputMode == 0) {
						for (int i=0;i<clients.size();i++)	
							((Client)clients.get(i)).sendBufferedFrame();						
					} else writeFrameToStream(sb);
							
					jpegBuffer.reset();
				} else {
					// Without self-encoding, the sample bytes are sent unchanged but are still
					// labelled image/jpeg.
					if(outputMode == 0) {
						for (int i=0;i<clients.size();i++)	
							((Client)clients.get(i)).sendSample(sb);
					} else writeFrameToStream(sb);
				} 
				frameCounter = 0;
			} else {
				long len = streamPosition;
						
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Sends one multipart part: a boundary, a Content-Length equal to the sample or JPEG size, and
	 * then the data, flushed so the frame is not held in a buffer.
	 */
	private void writeFrameToStream(DSSampleBuffer sb) {
		try {
			int length = (encodeJpeg == 0) ? sb.getSampleLength() : jpegBuffer.size();
			String header = "--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + length + "\r\n\r\n";
			output.write(header.getBytes());
			if(encodeJpeg == 0) output.write(sb.getSample(), 0, sb.getSampleLength());
			else jpegBuffer.writeTo(output);
			output.flush();
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	
	final class AcceptThread extends Thread{
	  
	   public final void run(){	      
		  // running is set here, and close clears it.
		  running=true;
	      while(running){
	         try{
	            Socket clientSocket = serverSocket.accept();    
	            // a client that sends no request must not hold up the next accept
	            clientSocket.setSoTimeout(2000);
	            RequestReader rr = new RequestReader(clientSocket.getInputStream());
	            // Only one read of up to 2048 bytes is taken as the request.
	            rr.readRequest();
	            String s = rr.request.toString();
	            
	            DSJUtils.logln(6, clientSocket+"\n"+s);
	        	                        	        	
	            // These methods get a 501 reply. A request matches when the text appears anywhere
	            // in it, not only in the method.
	            if((s.indexOf("PROPFIND") != -1) || (s.indexOf("OPTIONS") != -1))
	            	clientSocket.getOutputStream().write(responseHeader(-2));
	            else if ((s.indexOf("image/jpeg") != -1) || (rr.getPath().toLowerCase().indexOf(".mjpg") != -1) || (rr.getPath().toLowerCase().indexOf(".mjpeg") != -1)){
	            	clientSocket.getOutputStream().write(responseHeader(0));
	                Client c = new Client(clientSocket);
	                clients.add(c);
	                DSJUtils.logln("Client added: " + c.toString());
	            }	            
	         }catch(SocketException se){	        	
	        	 // The socket-closed message marks a normal shutdown from close, so the thread
	        	 // returns quietly.
	        	 if(se.getMessage().indexOf("socket closed") == -1) {
	        		 se.printStackTrace();	        		 
	        	 } else return;
	         }
	         catch(Exception ex) { 
	        	 ex.printStackTrace();
	         }
	      }
	   }
	   
	   /**
	    * -2 gives a 501 reply and 0 gives the multipart stream header; any other value gives an
	    * empty byte array.
	    */
	   private byte[] responseHeader(int flavour){
		   String header = "";
		   
	   	   switch(flavour){
	   	   case -2:			//not implemented
	   		   header="HTTP/1.0 501 Not Implemented\r\nConnection: close\r\n\r\n";
	   		   break;	   		   
	   	   case 0: 			//mjpg stream
	   		   header="HTTP/1.0 200 OK\r\n" +
	   				  "Cache-Control: no-cache\r\n" +
	   				  "Pragma: no-cache\r\n" +
	   				  "Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n" +
	   				  "Connection: close\r\n" +
	   				  "Content-Type: multipart/x-mixed-replace; boundary=--myboundary\r\n\r\n";		   
	   	   }	   	      
	         return header.getBytes();
	   }
	}	

	final class Client{
		private OutputStream out;
		private int port;
		private InetAddress address;

		private Client(Socket client)throws IOException{
			address=client.getInetAddress();
			port = client.getPort();
			out = client.getOutputStream();
		}

		public final String toString(){
			return new String("MJPGClient at "+address+", port: "+port);
		}

		/**
		 * Reads the outer jpegBuffer, so it must run before that buffer is reset. Only a
		 * SocketException drops the client; other errors are printed and the client stays.
		 */
		final void sendBufferedFrame(){
			try {			
				String header = "--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + String.valueOf(MJPGSink.this.jpegBuffer.size()) + "\r\n\r\n";
				out.write(header.getBytes());
				MJPGSink.this.jpegBuffer.writeTo(out);
			} catch (SocketException se) {
				DSJUtils.logln(3, se.getMessage() + ", removing " + this.toString());
				clients.remove(this);
				try { out.close(); } catch(IOException ioe) { }
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}	
			
		/**
		 * Unlike sendBufferedFrame, any exception here removes the client and closes its stream.
		 */
		final void sendSample(DSSampleBuffer sb){
			try {			
				String header = "--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + String.valueOf(sb.getSampleLength()) + "\r\n\r\n";
				out.write(header.getBytes());				
				out.write(sb.getSample(), 0, sb.getSampleLength());
			} catch (Exception e) {
				DSJUtils.logln(3, e.getMessage() + ", removing " + this.toString());
				clients.remove(this);
				try { out.close(); } catch(IOException ioe) { }
			} 
		}
		
	}
	
	final class RequestReader {	
		private InputStream input;
	    StringBuffer request = new StringBuffer(2048);
	    private byte[] buffer = new byte[2048];
		private String[] pathParts;
		
	    private RequestReader(InputStream in){
	       	input = in;
	    }
	        
	    /**
	     * Each byte becomes one char. The target between the first two spaces is split at the
	     * first '?', so "GET /cam.mjpg?x=1 HTTP/1.0" gives ["/cam.mjpg", "x=1"].
	     */
	    final void readRequest(){	        	
	       	request.setLength(0);
	       	int i=0;
	       	try{
	       		i = input.read(buffer);
	       	}catch(IOException ie){
	       		ie.printStackTrace();
	       		i=-1;
	       	}
	       	for(int k=0; k<i; k++)
	       		request.append((char) buffer[k]);
	       	
	       	String req=request.toString();
	        int b=req.indexOf(' ');
	       	// When there is no second space, indexOf returns -1, the test fails and pathParts
	       	// becomes null.
	       	if((b!=-1) && (b<req.indexOf(' ',b+1))){
	       		req=req.substring(b+1, req.indexOf(' ', b+1));
	       		b=req.indexOf("?");
		       	pathParts = (b < 0) ? new String[]{req} : new String[]{req.substring(0,b), req.substring(b+1,req.length())};
	       		
	       	}else pathParts=null;	                
	    }

	    /**
	     * Returns the target without its query string.
	     */
	    final String getPath(){
	    	return pathParts[0];
	    }
	}	
	
}
