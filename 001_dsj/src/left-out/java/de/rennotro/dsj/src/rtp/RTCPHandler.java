/*
 * Handles the receiver side of RTCP for a set of RTP channels. It resolves the remote host from a
 * URL-like string, opens UDP sockets next to the RTP ports and starts one RTCPThread per socket.
 * Each thread parses incoming sender reports and source descriptions, and passes the sender-report
 * NTP time to its RTPChannel. Outgoing packets are built from channel statistics: a receiver
 * report plus SDES, a standalone SDES, or a BYE. Callers construct the handler, call
 * createRTCPChannels, then use sendRTCP or feed bytes with prepareNextPacket and read, and call
 * close last; the outer flags failed, paused and running are shared by every thread.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.util.BitstreamParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 *	instance of this class handles RTCP packets on receiver side
 *
 */
public class RTCPHandler {
	/**
	 * Filled by the constructor and left null if the lookup throws; only element 0 is used, both
	 * as the connect target and as the send destination.
	 */
	private InetAddress[]	addresses;
	
	/**
	 * channelsCreated is set by each RTCPThread constructor, so later createRTCPChannels calls
	 * return true at once. failed silences both sending and byte input on every thread, while
	 * paused only blocks sendRTCP.
	 */
	private boolean 		channelsCreated, running, failed, paused, separateSockets;
	
	private RTCPThread[]	rtcpThreads;
	private boolean 		active = false;
	
	public static final int RTCP_BYE = 203;
	
	public RTCPHandler(String host) {
		// The host lies between index 7 and the first '/' or ':' found from index 8 on, so the
		// first seven characters are skipped; if neither separator is found, construction fails
		// with a DSJException.
		int hostPos = host.indexOf("/", 8);
		if(hostPos < 0) hostPos = host.indexOf(":", 8);
		if(hostPos < 0) throw new DSJException("invalid hostname", -1);
		try {
			addresses = InetAddress.getAllByName(host.substring(7, hostPos));
		} catch(Exception e) {
			e.printStackTrace();
		}
		BitstreamParser.createForType(32);
	}
	
	public RTCPHandler(String host, boolean separateSockets) {		
		this.separateSockets = separateSockets;
		// With separate sockets the whole string up to the first '/' or ':' is the host, searched
		// and cut from index 0.
		int hostPos = host.indexOf("/", separateSockets ? 0 : 8);
		if(hostPos < 0) hostPos = host.indexOf(":", separateSockets ? 0 : 8);
		if(hostPos < 0) throw new DSJException("invalid hostname", -1);
		try {
			addresses = InetAddress.getAllByName(host.substring(separateSockets ? 0 : 7, hostPos));
		} catch(Exception e) {
			e.printStackTrace();
		}
		BitstreamParser.createForType(32);
	}
	
	public boolean createRTCPChannels(int basePort, int[] ports, RTPChannel[] targets) {
		if(channelsCreated) return true;
		
		int pl = ports.length;
		while(pl > 1 && ports[pl-1] <= 0) pl--;
		rtcpThreads = new RTCPThread[pl];
		
		try {
			DatagramSocket socket = null;
			if(!separateSockets) {
				// In shared mode only i == 0 opens a socket, bound to basePort+1 and connected to
				// ports[1]. Every later thread reuses that socket with all targets and gets index
				// i/2, so for pl 4 the threads get indices 0 and 1.
				for(int i = 0; i <pl; i+=2) {
					if(i == 0) {
						socket = new DatagramSocket(basePort+1);						
						socket.connect(addresses[0], ports[1]);
						DSJUtils.logln(4, "created rtcp socket: "+socket.getLocalSocketAddress()+" "+socket.getRemoteSocketAddress());
					} 
					rtcpThreads[i/2] = new RTCPThread(socket, ports[1], targets, i/2);
					rtcpThreads[i/2].start();
				}
			} else {
				for(int i = 0; i < pl; i++) {
					// Each channel gets its own socket at basePort+2i+1, connected to its port+1;
					// for basePort 6000 and ports {7000, 7002} this gives 6001→7001 and 6003→7003.
					socket = new DatagramSocket(basePort+i*2+1);						
					socket.connect(addresses[0], ports[i]+1);
					RTCPThread rt =  new RTCPThread(socket, ports[i]+1, new RTPChannel[] { targets[i] }, -1);
					DSJUtils.logln(4, "created rtcp socket: "+socket.getLocalSocketAddress()+" "+socket.getRemoteSocketAddress());
					rtcpThreads[i] = rt;
					rt.start();
				}				
			}
		} catch(Exception e) {
			DSJUtils.logln(1, "failed to create RTCPChannel");
			// Threads started before the exception keep running, but failed now makes them ignore
			// sends and fed bytes.
			failed = true;
			return false;
		}
		return true;
	}
	
	public void sendRTCP(int type) {
		if(paused) return;
		for(int i = 0; i < rtcpThreads.length; i++) {
			try{
				rtcpThreads[i].sendPacket(type);
			}	catch(Exception e) {
				//ok - just dont send
			}
		}
	}
	
	public void pauseExecution(boolean pause) {
		paused = pause;
	}
	
	public void prepareNextPacket(int idx, int len) {
		rtcpThreads[idx].expectLength(len);
	}
	
	public void read(int idx, byte in) {
		rtcpThreads[idx].receiveByte(in);
	}
	
	public void setTransport(int transport) {
		//nothing
	}
	
	public void close() {
		try {
			// The BYE goes out before the sockets are closed; clearing running lets each run loop
			// end once its blocked receive returns or throws.
			sendRTCP(RTCP_BYE);
			running = false;
			for(int i = 0; i < rtcpThreads.length; i++) {
					rtcpThreads[i].close2();
			}
		} catch(Exception e) { }
	}
	
	/**
	 * thread that provides RTCP socket interface (one for each RTCP channel).
	 */
	private final class RTCPThread extends Thread {
		private int ssrc, altSsrc, remoteSsrc;
		private DatagramSocket socket;
		private	DatagramPacket receivePacket, sendPacket;
		private int channelIdx;
		private RTPChannel channel;
		private RTPChannel secondChannel;
		private boolean alternate = true; //if two channels are in one socket we alternate
		
		private RTCPThread(DatagramSocket socket, int port, RTPChannel[] channels, int idx) {
			this.socket = socket;
			channel = channels[0];
			channelIdx = idx;
			// Only a thread with index 0 that is given more than one channel serves a second
			// channel, under its own random SSRC.
			if(channels.length > 1 && idx == 0) {
				secondChannel = channels[1];
				altSsrc = (int)(Math.random()*Integer.MAX_VALUE);
			} else secondChannel = null;
			try {
				receivePacket = new DatagramPacket(new byte[1500], 1500);
				channelsCreated = true;
				byte[] b = new byte[128];
				sendPacket = new DatagramPacket(b, 0, b.length,
						 addresses[0], port);
				ssrc = (int)(Math.random()*Integer.MAX_VALUE);
			} catch(Exception e){}
			running = true;
		}
		
		final void close2() {
			// A thread with index 1 shares the socket of index 0, so it neither closes nor sends
			// on it.
			if(channelIdx == 1) return;
			try {
				socket.close();
			} catch (Exception e) {
				if(e.toString().indexOf("Socket is closed") == -1) e.printStackTrace();
			}
		}
		
		public final void sendPacket(int type) {
			if(channelIdx == 1 || failed || socket == null) return;
			try {
				sendPacket.setData(buildPacket(type));				
				DSJUtils.dump(6, "send RTCP type "+type+" to "+socket.getRemoteSocketAddress(), sendPacket.getData(), 0, sendPacket.getData().length);
				socket.send(sendPacket);
			} 
			catch(Exception e) {
				if(e.toString().indexOf("Socket is closed") == -1) e.printStackTrace();
				return;
			}
		}
		
		private byte[] buildPacket(int type) {
			try {
				byte[] b = null;
				// With two channels the flag flips before each build, so the first packet uses the
				// second channel and altSsrc, and the next uses the first channel and ssrc.
				if(secondChannel != null) alternate = !alternate;
				String nickname = System.getProperty("user.name")+"@"+InetAddress.getLocalHost().getHostName();
				
				switch(type) {
				case 203:	//bye
					// The BYE is compound: writeHeader makes an 8-byte empty receiver report, then
					// bytes 8 to 15 form the BYE with length 1 and the SSRC at 12.
					b = new byte[16];
					b = writeHeader(b, 1);
					b[9] = (byte)203;
					b[10] = (byte)0x00;				//length 1
					b[11] = (byte)0x01;
					break;
				case 202:	//source description
					// The size covers the 8-byte report, the 8-byte SDES header and SSRC, the 2
					// item bytes, the name and a zero byte, rounded up to four; a 10-character
					// name gives 32 bytes.
					b = new byte[(18+nickname.length()+1+3) & ~3];
					b = writeHeader(b, 1);
					b[0] = (byte)0x81;				//version 2, no padding, 1 SRC
					b[9] = (byte)type;
					// The length counts the words after the SDES header word; for 32 bytes it is
					// (32-8)/4-1 = 5.
					b[10] = (byte)(((b.length-8)/4-1)>>8);	//length in words minus one
					b[11] = (byte)((b.length-8)/4-1);	
					b[16] = (byte)0x01;
					b[17] = (byte)(nickname.length());
					for(int i = 0; i < nickname.length(); i++) b[18+i] = nickname.getBytes()[i];
					b[b.length-1] = 0x00;
					break;
				case 201:	//receiver report
					// The receiver report is header word b[0..3] plus a 28-byte block at 4, so
					// length 7 means 8 words, and the SDES part starts at byte 32. L adds one byte
					// for the terminating zero and is rounded up to a multiple of four. For a
					// 10-character name, L is 53 and endLen is 56.
					int L = 42+nickname.length()+1;
					int endLen = (L + 3) & ~3;
					b = new byte[endLen];
					b[0] = (byte)0x81; 				//version 2, no padding, 1 report block
					b[1] = (byte)0xc9; 				//201
					b[2] = (byte)0;
					b[3] = (byte)7;
					writeReportBlock(b, 4, alternate);
					//SDES
					b[32] = (byte)0x81;				//version 2, no padding, 1 SRC
					b[33] = (byte)0xca;				//type to SDES
					// This is the SDES length in 32-bit words after its header word, using integer
					// division. For endLen 56 it is (56-36)/4 = 5.
					int sdesPktLen = (endLen-36)/4;
					b[34] = (byte)(sdesPktLen>>8);
					b[35] = (byte)sdesPktLen;
					for(int i = 0, ii = 3; i < 4; i++, ii--) b[i+36] = (byte)((alternate ? ssrc : altSsrc)>>ii*8);
					b[40] = (byte)0x01;
					b[41] = (byte)(nickname.length());
					for(int i = 0; i < nickname.length(); i++) b[42+i] = nickname.getBytes()[i];
					b[42+nickname.length()] = 0x0; //end with 0x0 in sdes packets
					break;			
				default:
					break;
				}
				return b;			
			} catch (Exception e) {
				return null;
			}
		}
		
		private void writeReportBlock(byte[] b, int idx, boolean alt) {
			float f0 = 0f;
			long[] c = alt ? channel.getStatistics() : secondChannel.getStatistics();
			// The fraction lost is c[0] divided by the 32-bit value built from c[1] and c[2],
			// scaled to 256ths and capped at 255. For c[0] 5, c[1] 100 and c[2] 0 this is
			// 0.05*256, so the byte is 12.
			f0 = (float)c[0]/(float)(c[1] | (c[2]<<16));	//fr lost
			b[idx+8] = (byte)Math.min(255, (int)(f0*256.0f));
			b[idx+9] = (byte)((c[0]>>16)&0xff);	//cu lost
			b[idx+10] = (byte)((c[0]>>8)&0xff);		
			b[idx+11] = (byte)((c[0])&0xff);	
			// All words are written big-endian: the local SSRC of the chosen channel, the last
			// remote SSRC, the highest sequence number, jitter and LSR, with DLSR always zero.
			for(int i = 0, ii = 3; i < 4; i++, ii--) {
				b[i+idx] = (byte)((alt ? ssrc : altSsrc)>>ii*8);						//ssrc of source associated
				b[i+idx+4] = (byte)(remoteSsrc>>ii*8);	
				b[i+idx+12] = (byte)(((c[1] | (c[2]<<16))>>ii*8)&0xff);	//highest seq received
				b[i+idx+16] = (byte)((c[3]>>ii*8)&0xff);			//jitter
				b[i+idx+20] = (byte)((c[4]>>ii*8)&0xff);			//LSR
				b[i+idx+24] = (byte)((0>>ii*8));									//DLSR
			}
		}
		
		private byte[] writeHeader(byte[] b, int type) {
			b[0] = (byte)0x80;						//version 2, no padding
			b[1] = (byte)0xc9;						//201
			b[2] = (byte)0;	
			b[3] = (byte)1;
			for(int i = 0, ii = 3; i < 4; i++, ii--) {b[i+4] = (byte)(ssrc>>ii*8); 
				if(b.length > 12) b[i+12] = (byte)(ssrc>>ii*8);	//ssrc
			}
			b[8] = (byte)0x81;	
			return b;
		}
		
		/**
		 * The two extra bytes are added to the length; storage restarts at position 0.
		 */
		public final void expectLength(int len) {
			bufferLimit = len+2;
			bufferPos = 0;
		}
		
		private byte[] buffer = new byte[128];
		private int bufferPos, bufferLimit;
		
		public final void receiveByte(byte in) {
			if(failed) return;
			// bufferPos is incremented before the store, so bytes land from buffer[1]. For len 10
			// the limit is 12, bytes fill buffer[1..12], and the 13th byte triggers parsing.
			// Stores beyond the 128-byte buffer throw and the byte is dropped.
			if(bufferPos++ < bufferLimit) {
				try {
					buffer[bufferPos] = in;
				} catch (Exception e) {
					return;
				}
				return;
			}
			parseRTCP(buffer, 4);
		}
		
		private void parseRTCP(byte[] b, int idx) {
			DSJUtils.dump(6, "idx: "+channelIdx+", received RTCP: ", b, 0, bufferLimit);
			// Each pass reads a 4-byte header (count from the low 5 bits, type, 16-bit length),
			// then moves past that packet.
			for(int i = idx; i < bufferLimit; ) {
				//32
				int rCount = (b[i++]) & 0x1f; //report count
				int pt = (b[i++]) & 0xff;     //packet type
				int pLen = ((b[i++] & 0xff)<<8) | ((b[i++]) & 0xff);	//length

				DSJUtils.logln(6, "count: "+rCount+", length: "+pLen+", type: "+pt);
				
				switch(pt) {
				case 200: //sender report	
					//32
					for(int j = 0, jj = 3; j < 4; j++, jj--) remoteSsrc |= ((long) (b[i++] & 0xff))<<(jj*8);					//SSRC of sender
					//32	
					long timeMSW = 0;
					for(int j = 0, jj = 3; j < 4; j++, jj--) timeMSW |= (long) ((b[i++] & 0xff)<<(jj*8));			//NTP timestamp, most.sig.
					//32
					long timeLSW = 0;
					for(int j = 0, jj = 3; j < 4; j++, jj--) timeLSW |= (long) ((b[i++] & 0xff)<<(jj*8));			//NTP timestamp, lest.sig.
					//32
					long rtpTimestamp = 0;
					for(int j = 0, jj = 3; j < 4; j++, jj--) rtpTimestamp |= (long) ((b[i++] & 0xff)<<(jj*8));		//RTP timestamp
					//32
					int packets = 0;
					for(int j = 0, jj = 3; j < 4; j++, jj--) i++;		//packet count
					//32
					int octets = 0;
					for(int j = 0, jj = 3; j < 4; j++, jj--) i++;		//octet count
					DSJUtils.logln(6, "RTCP sender-report:\nSSRC: "+remoteSsrc+", timeMSW: "+(timeMSW&0xffffffffl)+", timeLSW: "+timeLSW+", RTPTime: "+rtpTimestamp);
					// Both NTP words are masked to unsigned 32-bit values before being passed to
					// the channel.
					if(channel != null) channel.setSenderReportTime((timeMSW&0xffffffffl), timeLSW&0xffffffffl);
					break;
				case 202:  //description
					for(int j = 0, jj = 3; j < 4; j++, jj--) remoteSsrc |= (b[i++] & 0xff)<<(jj*8);
					int sdesType = (b[i++] & 0xff);
					int sdesLen = (b[i++] & 0xff);
					if(sdesType == 1) {
						byte[] sc = new byte[sdesLen];
						System.arraycopy(b, i, sc, 0, sdesLen);
					}
					// Skips the item, the zero end byte and padding, then aligns down to four; for
					// a 10-byte name starting at packet offset 0, i goes from 20 to 27, then 24.
					i+=sdesLen; i+=7; i-=(i%4);
					break;
				default:
					// The length field is words minus one, so header plus pLen*4 lands on the next
					// packet.
					i+=(pLen<<2);
					break;
				}
			}
		}
		
		public final void run() {
			while(running) {
				try {
					socket.receive(receivePacket);
					// With byte 2 zero, bufferLimit is four times the length field, so a length of
					// 6 gives 24. Parsing stops at the first packet boundary at or past that
					// value.
					bufferLimit = ((receivePacket.getData()[2] & 0xff)<<8) | ((receivePacket.getData()[3] & 0xff)<<2);		//bytelength of RTCP packet (with header)
					parseRTCP(receivePacket.getData(), 0);
				} catch(Exception e) {}
			}
		}		
	}
}
