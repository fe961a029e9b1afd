package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Vector;

public class HTTPAudioSink extends JSink {
	public static final int HTTP_MULTI = 64;
	
	
	private String userAgent = "dsj_HTTPAudioSink ("+DSEnvironment.getJarVersion()+")";
	private OutputStream os;
	private int outputMode, framingAdts = 0, framingRaw = 1, framing, pendingBytes;
	private boolean multi, running, configSeen;
	
	private ServerSocket ss;
	private byte[] packetBuffer;
	private Vector clients = new Vector();
	private BitstreamParser parser;
	private String cachedHeader;
	private String userName, password;
	private static final String lineEnd = "\r\n";
	
	
	
	/**
	 * An audio sink for HTTP data.
	 * With a port > 0 this sink sets up an HTTP server on that port and streams to every client that connects.
	 * With HTTP_MULTI in the options the audio is sent as multipart/x-mixed-replace.
	 * 
	 * @param fg
	 * @param port
	 * @param mt
	 * @param options
	 * @throws Exception
	 */
	public HTTPAudioSink(DSFiltergraph fg, int port, DSFilterInfo mt, int options) throws Exception{
		super(12, fg, DSFilterInfo.doNotRender(), mt, DSFilterInfo.doNotRender(), options|0x1000);
		this.outputMode = 0;
		multi = ((options&HTTP_MULTI) != 0);
		configure(port);
		addCloseListener(fg);
	}
	/**
	 * An audio sink for HTTP data that writes the audio to the given output stream.
	 * With HTTP_MULTI in the options the audio is sent as multipart/x-mixed-replace.
	 * 
	 * @param fg
	 * @param os
	 * @param mt
	 * @param options
	 * @throws Exception
	 */
	public HTTPAudioSink(DSFiltergraph fg, OutputStream os, DSFilterInfo mt, int options) throws Exception{
		super(12, fg, DSFilterInfo.doNotRender(), mt, DSFilterInfo.doNotRender(), options|0x1000);
		this.outputMode = 2;
		multi = ((options&HTTP_MULTI) != 0);
		this.os = os;
		configure(-1);
		addCloseListener(fg);
	}
	
	
	/**
	 * An audio sink that posts the audio to the given URL.
	 * Without a filter info (or with <code>DSFilterInfo.doNotRender()</code>) the audio is encoded as CCITT u-Law.
	 * Credentials contained in the URL take precedence over userName and password.
	 * 
	 * @param fg
	 * @param protocol
	 * @param userName
	 * @param password
	 * @param mt
	 * @param options
	 * @throws Exception
	 */
	public HTTPAudioSink(DSFiltergraph fg, String protocol, String userName, String password, DSFilterInfo mt, int options) throws Exception{
		// A null filter info or doNotRender() selects "CCITT u-Law".
		super(12, fg, DSFilterInfo.doNotRender(), (null != mt && mt != DSFilterInfo.doNotRender()) ? mt : DSFilterInfo.filterInfoForName("CCITT u-Law"), DSFilterInfo.doNotRender(), options|0x1000);
		this.outputMode = 1;

		String[] userDets = null;
		// When the URL carries credentials, they replace userName and password, and the URL from
		// the result is used to connect.
		if((userDets = parseCredentials(protocol)) != null){
			protocol = userDets[2];
			this.userName = userDets[0];
			this.password = userDets[1];
		}else{
			this.userName = userName;
			this.password = password;
		}
		connect(protocol);
		addCloseListener(fg);
		if(DSEnvironment.getDebugLevel() > 3)
			fg.dumpGraph(false);
	}
	

	// sizes the packet buffer for the output subtype (255: AAC, 909260615: G726, the others u-Law / a-Law)
	// and starts the client acceptor when a server port is given
	private void configure(int serverPort) throws IOException{
		DSMediaType _mt = getOutputMediaType(1);
			DSJUtils.logln(4, _mt.dump());
			switch(_mt.getSubType()){
				case 1095582544:
				case 1431126864:
				case 1463897173:
				case 1634558832:
				case 1970103152:
				// In multi mode each packet also carries the part header and a closing CRLF.
				case 2002873461: packetBuffer = new byte[240 + (multi ? header().length() + 2 : 0)]; break;
				case 909260615: packetBuffer = new byte[192 + (multi ? header().length() + 2 : 0)]; break;
				case 255: parser = BitstreamParser.createForType(BitstreamParser.AAC);
											  packetBuffer = new byte[1500]; break;
				default: throw new DSJException("unsupported mediatype: "+_mt.toString(), DSJException.E_INVALID_ARG);
			}
		if(serverPort > 0){
			// Backlog of 1, bound to the local host address only.
			ss = new ServerSocket(serverPort, 1, InetAddress.getLocalHost());
			new Thread(new ClientAcceptor()).start();
		}
		setState(1);
		sinkGraph.setRate(1f);
	}
	
	private void connect(String protocol) throws IOException{
		URL u = new URL(protocol);
		// Without a port in the URL, 80 is used.
		Socket s = new Socket(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? 80 : u.getPort());

		os = s.getOutputStream();

		DSJUtils.parseURL(protocol, 4, u.getPath());
		StringBuffer sb = new StringBuffer("POST ");
		// This path first sends a request with Content-Length 0 and no Content-Type. The 415
		// branch below reposts with the content type. AAC is refused before anything is sent.
		if(protocol.indexOf("audio/transmit.cgi") != -1){
			if(mediaType.getSubType() == 255) throw new DSJException("AAC not supported", DSJException.E_UNSUPPORTED);
			sb.append(u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "")+" HTTP/1.1"+lineEnd);
			sb.append("User-Agent: "+userAgent+lineEnd);
			sb.append("Host: "+u.getHost()+lineEnd);
			sb.append("Connection: Keep-Alive"+lineEnd);
			sb.append("Content-Length: "+0+lineEnd);
			sb.append("Cache-Control: no-cache"+lineEnd);
			if(userName != null && password != null){
				String s_ = new String(DSJUtils.base64encode((userName+":"+password).getBytes()));
				sb.append("Authorization: Basic "+s_+lineEnd);
			}
			sb.append(lineEnd);
			DSJUtils.logln(2, ">> to server\n"+maskAuthorization(sb.toString()));
			os.write(sb.toString().getBytes());
		}else{
			sb.append(u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "")+" HTTP/1.1"+lineEnd);
			sb.append("User-Agent: "+userAgent+lineEnd);
			sb.append("Host: "+u.getHost()+lineEnd);
			sb.append("Connection: Keep-Alive"+lineEnd);
			sb.append("Content-Length: "+9995999+lineEnd);
			sb.append("Cache-Control: no-cache"+lineEnd);
			sb.append("Content-Type: audio/"+encodingName()+lineEnd);
			if(userName != null && password != null){
				String s_ = new String(DSJUtils.base64encode((userName+":"+password).getBytes()));
				sb.append("Authorization: Basic "+s_+lineEnd);
			}
			sb.append(lineEnd);

			DSJUtils.logln(2, ">> to server\n"+maskAuthorization(sb.toString()));
			os.write(sb.toString().getBytes());
		}

		InputStream is = s.getInputStream();
		int cnt = 0;
		// Waits up to about one second (10 x 100 ms) for a reply. With no reply at all the
		// connection is treated as accepted.
		while(is.available() <= 0 && (cnt++) < 10)
			try{Thread.currentThread().sleep(100);}catch(InterruptedException ex){}
		if(is.available() > 0){
			byte[] buf_ = new byte[1024];
			int p_ = is.read(buf_, 0, is.available() > buf_.length ? buf_.length : is.available());
			String ret_ = new String(buf_, 0, p_);
			DSJUtils.logln(2, ">> from server\n"+ret_);
			if(ret_.indexOf("415 Unsupported Media Type") != -1 && protocol.indexOf("audio/transmit.cgi") != -1){
				// the server wants the audio in the request body: reconnect and post with content type and length
				s.close();
				s = new Socket(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? 80 : u.getPort());
				os = s.getOutputStream();
				sb.setLength(0);
				sb.append("POST ");
				sb.append(u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "")+" HTTP/1.1"+lineEnd);
				sb.append("User-Agent: "+userAgent+lineEnd);
				sb.append("Host: "+u.getHost()+lineEnd);
				sb.append("Connection: Keep-Alive"+lineEnd);
				sb.append("Content-Length: "+9995999+lineEnd);
				sb.append("Cache-Control: no-cache"+lineEnd);
				sb.append("Content-Type: audio/"+encodingName()+lineEnd);
				if(userName != null && password != null){
					String s_ = new String(DSJUtils.base64encode((userName+":"+password).getBytes()));
					sb.append("Authorization: Basic "+s_+lineEnd);
				}
				sb.append(lineEnd);
				DSJUtils.logln(2, ">> to server\n"+maskAuthorization(sb.toString()));
				os.write(sb.toString().getBytes());
			}else if(ret_.indexOf("200 OK") < 0){
				is.close();
				throw new IOException(ret_);
			}
		}

		switch(mediaType.getSubType()){
			case 1095582544:
			case 1431126864:
			case 1463897173:
			case 1634558832:
			case 1970103152:
			case 2002873461: packetBuffer = new byte[240 + (multi ? header().length() + 2 : 0)]; break;
			case 909260615: packetBuffer = new byte[192 + (multi ? header().length() + 2 : 0)]; break;
			case 255: parser = BitstreamParser.createForType(BitstreamParser.AAC);
										  packetBuffer = new byte[1500]; break;
			default: throw new DSJException("unsupported mediatype: "+mediaType.toString(), DSJException.E_INVALID_ARG);
		}
		setState(1);
		sinkGraph.setRate(1f);
	}

	// {user, password, url without them} from "scheme://user:password@host...", else null
	private static String[] parseCredentials(String url){
		int start = url.indexOf("://")+3, at = url.indexOf('@');
		if(start < 3 || at < start) return null;
		String[] up = url.substring(start, at).split(":", 2);
		return new String[]{up[0], up.length > 1 ? up[1] : "", url.substring(0, start)+url.substring(at+1)};
	}

	// hides the credentials of a Basic authorization header before the request is logged
	private String maskAuthorization(String request){
		int start = request.indexOf("Authorization: Basic ");
		if(start == -1) return request;
		start += "Authorization: Basic ".length();
		int end = request.indexOf(lineEnd, start);
		// "Authorization: Basic abc==\r\n..." becomes "Authorization: Basic ****\r\n...". If no
		// line end follows, everything after the prefix is dropped.
		return request.substring(0, start)+"****"+(end == -1 ? "" : request.substring(end));
	}

	private void addCloseListener(DSFiltergraph filtergraph) {
		try{
			filtergraph.addPropertyChangeListener(new PropertyChangeListener() {
				public final void propertyChange(final PropertyChangeEvent pce) {
					if(DSJUtils.getEventType(pce) == DSFiltergraph.CLOSING)
						close();
				}});
		}catch(Exception ex){}
	}
	
	public void close(){
		running = false;
		
		// Emptying the list makes sampleReceived write to no client from here on.
		while(clients.size() > 0) try{ clients.remove(clients.size()-1); } catch(Exception ex){}
		// Closing the server socket makes the blocked accept() throw "socket closed", which ends
		// ClientAcceptor.
		try{ if(outputMode != 0) os.close(); else ss.close();
			DSJUtils.logln(3, "HTTPAudioSink - ServerSocket closed");
		} catch(Exception ex){}
	}

	
	public void sampleReceived(SampleBuffer sb){
		DSSampleBuffer sb_ = (DSSampleBuffer)sb;
		try{
			if(sb_.getFilterID() == audioFilterId){
				int iStart = 0, iData = 0, iFrameStart = 0;
				try{
					if(mediaType.getSubType() == 255){
						if(!configSeen && DSJUtils.findFCC_BE(sb_.getSample(), "ADIF") != -1){
							parser.parseInt(5, sb_.getSample(), 0, sb_.getSampleLength(), -1);
							framing = framingRaw;
						}
					
						// The first AAC sample is never sent; it is only checked for ADIF. Framing
						// stays ADTS unless that first sample holds ADIF.
						if(!configSeen){ configSeen = true; return; }
						if(framing == framingAdts){
							iStart = parser.parseInt(3, sb_.getSample(), 0, 10, 5220);
							iData = parser.parseInt(3, sb_.getSample(), 0, 10, 5218);
							// 4 bytes in front of the payload: AU headers length (16 bits) and the AU size shifted by 3
							sb_.getSample()[iStart-4] = (byte)0; sb_.getSample()[iStart-3] = (byte)0x10;
							DSJUtils.writeShort((short)((iData-iStart) << 3), sb_.getSample(), iStart-2);
							if(outputMode == 0)
								for(int i = 0; i < clients.size(); SinkClient.write((SinkClient)clients.get(i), sb_.getSample(), iStart-4, sb_.getSampleLength()-(iStart-4)), i++);
							else os.write(sb_.getSample(), iStart-4, sb_.getSampleLength()-(iStart-4));
						}else if(framing == framingRaw){
							packetBuffer[0] = (byte)0; packetBuffer[1] = (byte)0x10;
							DSJUtils.writeShort((short)sb_.getSampleLength(), packetBuffer, 2);
							// System.arraycopy throws for samples over 1496 bytes, since the
							// 1500-byte buffer also holds the 4 prefix bytes.
							System.arraycopy(sb_.getSample(), 0, packetBuffer, 4, sb_.getSampleLength());
							if(outputMode == 0)
								for(int i = 0; i < clients.size(); SinkClient.write((SinkClient)clients.get(i), packetBuffer, 0, sb_.getSampleLength()+4), i++);
							else os.write(packetBuffer, 0, sb_.getSampleLength()+4);
						}
						return;
					}
					
					if(mediaType.getSubType() != 1431126864 && mediaType.getSubType() != 1970103152 
							&& mediaType.getSubType() != 2002873461 && mediaType.getSubType() != 1463897173
							&& mediaType.getSubType() != 1095582544 && mediaType.getSubType() != 1634558832
							&& mediaType.getSubType() != 909260615) 
									throw new DSJException("HTTPAudioSink: Unsupported format", DSJException.E_UNSUPPORTED);

					iStart = 0;
					if(multi){
						// Payload copies always start after the header, so the header written here
						// stays at the front of each packet.
						System.arraycopy(header().getBytes(), 0, packetBuffer, 0, header().getBytes().length);
						iStart = header().getBytes().length;
					}
					iData = 0;
					// bytes left over from the previous sample are completed first
					iFrameStart = iStart + pendingBytes;
					while(iData < sb_.getSampleLength()){
						// Room left in the packet for payload once the part header, the trailing
						// CRLF and any held-over bytes are counted. In multi mode the buffer is
						// 240 + header + 2 bytes, so the room is 240. Without multi, a 500-byte
						// first sample sends two 240-byte packets and keeps 20 bytes pending; the
						// next sample then starts copying at offset 20 with room for 220.
						int iCopy = Math.min(packetBuffer.length-(multi ? 2 : 0)-iStart-pendingBytes, sb_.getSampleLength()-iData);
						System.arraycopy(sb_.getSample(), iData, packetBuffer, iFrameStart, iCopy);
						iData += iCopy;
						// A packet that stays partly filled, held-over bytes included, is held
						// back. Its bytes are then kept in the buffer for the next sample.
						if(pendingBytes+iCopy < packetBuffer.length-(multi ? 2 : 0)-iStart){
							pendingBytes += iCopy;
							break;
						}
						iFrameStart = iStart;
						pendingBytes = 0;
						DSJUtils.dump(sb_.getSampleLength()+" "+iData+"\n", packetBuffer);
						if(multi){
							packetBuffer[packetBuffer.length-2] = '\r';
							packetBuffer[packetBuffer.length-1] = '\n';
						}
						if(outputMode == 0)
							for(int i = 0; i < clients.size(); SinkClient.write((SinkClient)clients.get(i), packetBuffer, 0, multi ? iStart+frameSize()+2 : frameSize()), i++);
						else os.write(packetBuffer);
					}
				}catch(Exception e){
					// An aborted connection is recognised only by the exception text. It closes
					// the sink and reports event 157 with code 256.
					if(e.toString().indexOf("caused connection abort") != -1){
						close();
						fireEvent(new String[]{
								""+getID(), "0", ""+256, e.getMessage()
						}, DSFiltergraph.SINK_ERROR);
					}else DSJUtils.logln(2, "HTTPAudio sampleReceived: "+e.toString());
					e.printStackTrace();
				}				
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	final class ClientAcceptor extends Thread{
		public final void run(){
			running = true;
			while(running){
				try{
					byte[] buf_;
					Socket newClient = ss.accept();
					// a client that sends no request must not hold up the next accept
					newClient.setSoTimeout(2000);
					HttpRequestReader  hrr = new HttpRequestReader(HTTPAudioSink.this, newClient.getInputStream(), (byte)0);
					hrr.readRequest();
					String s_ = hrr.getRequestText();
					DSJUtils.logln(3, newClient+"\n"+s_);
					if(s_.indexOf("PROPFIND") != -1 || s_.indexOf("OPTIONS") != -1){
						buf_ = responseBytes(-2);
						newClient.getOutputStream().write(buf_);
					}else{
						buf_ = responseBytes(0);
						newClient.getOutputStream().write(buf_);
						SinkClient sc = new SinkClient(HTTPAudioSink.this, newClient);
						clients.add(sc);
						DSJUtils.logln("Client added: "+sc.toString());
					}
				} catch(SocketException e) {
					// The only normal way out of the accept loop; other socket errors keep it
					// running.
					if(e.getMessage().indexOf("socket closed") != -1) return;
					else e.printStackTrace();
				} catch(Exception e){ e.printStackTrace(); }
			}
		}
		
		// -2: 501 Not Implemented, 0: 200 OK with the stream's content type
		private byte[] responseBytes(int resp){
			String ret = "";
			switch(resp){
				// Answer to PROPFIND and OPTIONS requests; such clients are not added to the list.
				case -2: ret = "HTTP/1.0 501 Not Implemented\r\nConnection: close\r\n\r\n"; break;
				case 0: 
					ret = "HTTP/1.0 200 OK\r\n"+
					"Cache-Control: no-cache\r\n"+		
					"Pragma: no-cache\r\n"+
					"Expires: Thu, 01 Dec 1994 16:00:00 GMT\r\n"+
					"Connection: close\r\n"+
					(multi ? "Content-Type: multipart/x-mixed-replace; boundary=--myboundary\r\n" : "Content-Type: audio/"+encodingName()+"\r\n")+
					"\r\n";
					break;
			}
			return ret.getBytes();
		}

	}
	
	static final class SinkClient{
		private OutputStream stream;
		private int port;
		private InetAddress address; 
		private final HTTPAudioSink owner;
		private SinkClient(HTTPAudioSink owner, Socket s) throws IOException{
			this.owner = owner;
			address = s.getInetAddress();
			port = s.getPort();
			stream = s.getOutputStream();
		}
		
		public final String toString(){
			return new String("HTTPAudioClient at "+address+", port: "+port);
		}
		
		// a client that fails to take the data is dropped
		static void write(SinkClient sc, byte[] buf, int offset, int length){
			try{
				sc.stream.write(buf, offset, length);
			}catch(Exception ex){
				DSJUtils.logln("HTTPAudioClient "+ex.toString());
				sc.owner.clients.remove(sc);
			}
		}
	}
	
	
	/**
	 * Packet payload size per subtype; subtypes not listed get 512.
	 */
	private int frameSize(){
		switch(mediaType.getSubType()){
			case 909260615: return 192;
			case 1095582544:
			case 1431126864:
			case 1463897173:
			case 1634558832:
			case 1970103152:
			case 2002873461: return 240;
			default: return 512;
		}
	}
	
	private String encodingName(){
		switch(mediaType.getSubType()){
			case 255: byte[] hdr_ = mediaType.getFormatBlock();
										  StringBuffer id = new StringBuffer();
										  // The config value is the first two format block bytes
										  // in hex, so the format block must hold at least two
										  // bytes.
										  for(int i = 0; i < 2; i++) id.append(DSJUtils.hex(hdr_[i]));
										  return "mpeg4-generic; streamtype=5; profile-level-id=15; config="+id.toString()+"; mode=AAC-hbr; sizeLength=13; indexLength=3; indexDeltaLength=3; bitrate="+mediaType.getBitRate();
			// A sample size of 3 is named G726-24; any other size is named G726-32.
			case 909260615: return "G726-"+(mediaType.getSampleSize() == 3 ? "24" : "32");
			case 1095582544:
			case 1431126864:
			case 1463897173:
			case 1634558832:
			case 1970103152:
			case 2002873461: return "basic";
			default: return null;
		}		
	}
	
	// part header used for multipart streaming
	private String header(){
		// Built once; encodingName() and frameSize() depend only on the media type.
		if(cachedHeader == null){
			StringBuffer hdr = new StringBuffer();
			hdr.append("--"+"myboundary"+"\r\n");
			hdr.append("Content-Type: "+"audio/"+encodingName()+"\r\n");
			hdr.append("Content-Length: "+String.valueOf(frameSize())+"\r\n");
			hdr.append("\r\n");
		
			cachedHeader = hdr.toString();
		}
		return cachedHeader;
	}
}
