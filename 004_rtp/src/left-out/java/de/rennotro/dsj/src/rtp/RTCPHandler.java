/*
 * Sends and receives RTCP for RTP channels, either over UDP sockets or, in interleaved mode, over
 * a shared TCP stream. A constructor resolves the host from a URL, or takes ports for interleaved
 * mode. createRTCPChannels then opens the datagram sockets and starts one RtcpChannelThread per
 * socket, and each thread's run loop parses incoming packets. Receiver reports, source
 * descriptions and BYE packets are built per thread from RTPChannel statistics and go out through
 * sendRTCP; close sends BYE and shuts the sockets. The threads share the handler's flags, the
 * resolved addresses and the source description list.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.util.BitstreamParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class RTCPHandler {

	public static final int RTCP_BYE = 203;

	private static final int PT_RR = 201;
	private static final int PT_SDES = 202;

	/**
	 * Indexed by SDES item type as parsed, 1 for CNAME through 8 for PRIV; slot 0 is never read
	 * because a type of 0 ends the item loop.
	 */
	private String[] sdesNames = {"", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"};
	/**
	 * Filled by parse with alternating label and value strings, starting with the remote SSRC, and
	 * cleared at the start of each parse.
	 */
	private Vector sourceDescription;
	private Socket interleavedSocket;

	/**
	 * Shared by every channel thread. created makes createRTCPChannels a no-op once a thread with
	 * a socket exists, sending is set by parse and lets one interleaved send go out, and failed
	 * blocks all later reads and UDP sends.
	 */
	private boolean created, sending, failed, direct, interleaved;
	private boolean ready = false, running, paused;

	/**
	 * Resolved addresses of the host; only the first entry is used for sockets and packets.
	 */
	private InetAddress[] addresval;
	private RtcpChannelThread[] threads;

	public RTCPHandler(String url) {
		int idx;
		if((idx = url.indexOf("/", 8)) < 0 || ((url.indexOf(":", 8) != -1 && url.indexOf(":", 8) < idx))) idx = url.indexOf(":", 8);
		if(idx < 0) throw new DSJException("invalid hostname", -1);
		try {
			addresval = InetAddress.getAllByName(url.substring(7, idx));
		} catch(Exception e) {
			DSJUtils.logln(1, e.toString());
		}

		BitstreamParser.createForType(32);
		DSJUtils.logln(4, "created RTCPHandler");

	}


	public RTCPHandler(String url, boolean direct) {
		this.direct = direct;
		// In direct mode the string has no scheme, so the host is searched and cut from index 0.
		int idx, from = direct ? 0 : 8;
		if((idx = url.indexOf("/", from)) < 0 || ((url.indexOf(":", from) != -1 && url.indexOf(":", from) < idx))) idx = url.indexOf(":", from);
		if(idx < 0) throw new DSJException("invalid hostname", -1);
		try {
			addresval = InetAddress.getAllByName(url.substring(direct ? 0 : 7, idx));
		} catch(Exception e) {
			e.printStackTrace();
		}

		BitstreamParser.createForType(32);
	}

	/**
	 * Interleaved mode: the threads get no socket and are not started here, so they receive data
	 * only through prepareNextPacket and read.
	 */
	public RTCPHandler(int[] ports, RTPChannel[] channels, Socket interleavedSocket) {
		BitstreamParser.createForType(32);
		threads = new RtcpChannelThread[ports.length];
		for(int i = 0; i < ports.length; i++) {
			threads[i] = new RtcpChannelThread(null, ports[i], channels, i, (byte)0);
		}
		interleaved = true;
		this.interleavedSocket = interleavedSocket;

		DSJUtils.logln(4, "created RTCPHandler for interleaved mode");
	}

	public boolean createRTCPChannels(int localPort, int[] ports, RTPChannel[] channels) {
		if(created) return true;

		int len = ports.length;
		// drop trailing unset ports
		while(len > 1 && ports[len - 1] <= 0) len--;
		threads = new RtcpChannelThread[len];
		try {
			DatagramSocket ds = null;
			if(!direct) {
				// Without direct mode a single socket on localPort + 1 is opened at the first step
				// and every thread shares it, all sending to ports[1]; steps of two give threads 0
				// and 1 for four ports.
				for(int i = 0; i < len; i += 2) {
					if(i == 0) {
						// Below OS version 7 the socket binds to the wildcard address, otherwise
						// to the local host address.
						if(DSEnvironment.getOSVersion() < 7) ds = new DatagramSocket(localPort + 1);
						else ds = new DatagramSocket(localPort + 1, InetAddress.getLocalHost());
						ds.connect(addresval[0], ports[1]);
						DSJUtils.logln(4, "created rtcp socket: " + ds.getLocalSocketAddress() + " " + ds.getRemoteSocketAddress());
					}
					// Only the thread built with count 0 takes channels[1] as a second channel;
					// thread 1 shares the socket but its channelIndex keeps it from sending or
					// closing.
					final RtcpChannelThread rtt = new RtcpChannelThread(ds, ports[1], channels, i / 2);
					threads[i / 2] = rtt;
					rtt.start();
				}
			} else {
				// Each port gets its own socket and thread: local port localPort + 2i + 1 talks to
				// ports[i] + 1, so localPort 5000 and ports[1] = 6000 give 5003 to 6001.
				// channelIndex -1 lets every such thread send and close.
				for(int i = 0; i < len; i++) {
					if(DSEnvironment.getOSVersion() < 7) ds = new DatagramSocket(localPort + (i * 2 + 1));
					else ds = new DatagramSocket(localPort + (i * 2 + 1), InetAddress.getLocalHost());
					ds.connect(addresval[0], ports[i] + 1);
					final RtcpChannelThread rtt = new RtcpChannelThread(ds, ports[i] + 1, new RTPChannel[]{channels[i]}, -1);
					DSJUtils.logln(4, "created rtcp socket: " + ds.getLocalSocketAddress() + " " + ds.getRemoteSocketAddress());
					threads[i] = rtt;
					rtt.start();
				}
			}
		} catch(Exception e) {
			// Setting failed here stops later reads and UDP sends on every thread.
			DSJUtils.logln(1, "failed to create RTCPChannel: " + e.toString());
			failed = true;
			return false;
		}
		return true;
	}

	public boolean setRTPChannels(RTPChannel[] channels) {
		int ch = 0;
		// Counts 0, 2, 4 and so on mean only thread 0 may keep a second channel; the others drop
		// theirs. Returns false at the first failing thread, leaving earlier threads updated.
		for(int i = 0; i < threads.length; i++) {
			try {
				threads[i].setChannels(channels, ch);
				ch += 2;
			} catch(Exception e) {
				return false;
			}
		}
		return true;
	}
	
	public void sendRTCP(int type) {
		if(paused) return;
		// In interleaved mode only thread 0 sends, since all threads share one TCP stream; a
		// failure in one thread does not stop the others.
		for(int i = 0; i < (interleaved ? 1 : threads.length); i++) {
			try {
				threads[i].send(type);
			} catch(Exception e) { }
		}
	}

	public void pauseExecution(boolean pause) {
		// While paused, sendRTCP sends nothing, including the BYE from close.
		paused = pause;
	}

	/**
	 * Interleaved bytes are fed by calling prepareNextPacket with the packet length, then read
	 * once per byte.
	 */
	public void prepareNextPacket(int channel, int count) {
		threads[channel].prepare(count);
	}

	public void read(int channel, byte b) {
		threads[channel].read(b);
	}

	public void setTransport(int mode) {

	}

	public void close() {
		try {
			sendRTCP(RTCP_BYE);
			// Cleared before the sockets close so the receive loops, which swallow the resulting
			// exception, see it and end.
			running = false;
			for(int i = 0; i < threads.length; i++) {
				threads[i].close();
			}
		} catch(Exception e) {

		}
	}

	/**
	 * Serves one RTCP socket or interleaved stream, optionally reporting on two RTP channels by
	 * alternating between them. With a socket its run method receives and parses datagrams;
	 * without one it gathers bytes through prepare and read.
	 */
	private final class RtcpChannelThread extends Thread {

		/**
		 * Holds bytes gathered by read; bytes past index 127 are dropped by the swallowed
		 * exception.
		 */
		private byte[] buffer = new byte[128];
		private int expectedLength, count, ssrc, secondSsrc, remoteSsrc;
		private DatagramSocket socket;
		private DatagramPacket receivePacket, sendPacket;
		private RTPChannel channel, secondChannel;
		private int channelIndex;
		private boolean toggle = true;

		private RtcpChannelThread(DatagramSocket ds, int port, RTPChannel[] channels, int count) {
			this(ds, port, channels, count, (byte)0);
		}

		/**
		 * The socket, second channel, packets and SSRC are set only when a socket is given; ssrc
		 * is random in 0 to Integer.MAX_VALUE - 1.
		 */
		private RtcpChannelThread(DatagramSocket ds, int port, RTPChannel[] channels, int count, byte mux) {
			channelIndex = count;
			if(ds != null) {
				socket = ds;
				if(channels.length > 1 && count == 0) {
					secondChannel = channels[1];
					secondSsrc = (int)(Math.random() * Integer.MAX_VALUE);
				}
				try {
					receivePacket = new DatagramPacket(new byte[1500], 1500);
					created = true;
					byte[] buf = new byte[128];
					sendPacket = new DatagramPacket(buf, 0, 128, addresval[0], port);
					ssrc = (int)(Math.random() * Integer.MAX_VALUE);
				} catch(Exception e) { }
				running = true;
			}
			channel = channels[0];
		}

		final void setChannels(RTPChannel[] channels, int count) {
			if(channels.length > 1 && count == 0) {
				secondChannel = channels[1];
				secondSsrc = (int)(Math.random() * Integer.MAX_VALUE);
			} else secondChannel = null;
			channel = channels[0];
		}

		final void close() {
			// In non-direct mode thread 1 shares thread 0's socket, so it leaves closing to the
			// others; an already closed socket is not reported.
			if(channelIndex != 1 && socket != null) try {
				socket.close();
			} catch(Exception e) {
				if(e.toString().indexOf("Socket is closed") == -1) e.printStackTrace();
			}
		}
		
		public final void send(int type) {
			if(interleaved) try {
				// Interleaved packets go out only after parse has handled an incoming packet, one
				// reply per parse.
				if(sending) {
					byte[] packet = buildPacket(type);
					interleavedSocket.getOutputStream().write (packet);
					DSJUtils.dump(5, "send RTCP interleaved,  type " + type + " to " + interleavedSocket.getRemoteSocketAddress(), packet, 0, packet.length);
					sending = false;
				}
			} catch(Exception e) {
				e.printStackTrace();
			} else if(channelIndex != 1 && !failed && socket != null) try {
				sendPacket.setData(buildPacket(type));
				DSJUtils.dump(6, "send RTCP type " + type + " to " + socket.getRemoteSocketAddress(), sendPacket.getData(), 0, sendPacket.getData().length);
				socket.send(sendPacket);
			} catch(Exception e) {
				if(e.toString().indexOf("Socket is closed") == -1) e.printStackTrace();
			}
		}

		private byte[] buildPacket(int type) {
			try {
				// With two channels each call flips toggle, so reports alternate; starting from
				// true, the first packet reports on secondChannel with secondSsrc.
				if(secondChannel != null) toggle = !toggle;
				// The CNAME sent is the user name, an @ and the local host name.
				String str = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
				byte[] buf = null;
				switch(type) {
					case 201:
						// Size is 32 bytes of RR (8-byte header plus one 24-byte report block), a
						// 4-byte SDES header, the 4-byte SSRC, the 2-byte CNAME item header, then
						// the name and its terminating 0, rounded up to a multiple of four. For example, a
						// 9-character name gives 42 + 10 = 52 bytes.
						int length = 10 + 32;
						length += str.length() + 1;
						while(length % 4 != 0) length++;
						buf = new byte[length];
						// Version 2 with one report block; length 7 is the RR's 8 words minus one.
						buf[0] = (byte)(0x80 | 1);
						buf[1] = (byte)PT_RR;
						buf[2] = 0;
						buf[3] = (byte)(1 + 6);
						//SSRC of packet sender and report block            4-31
						writeReportBlock(buf, 4, toggle);

						//SDES
						buf[32] = (byte)(0x80 | 1);
						buf[33] = (byte)PT_SDES;
						// SDES length is its word count minus one; with 52 bytes the SDES part
						// spans 20 bytes, 5 words, giving 4.
						int len = (buf.length - 36) / 4;
						buf[34] = (byte)(len >> 8);
						buf[35] = (byte)len;
						for(int i = 0, j = 3; i < 4; i++, j--) {
							buf[i + 36] = (byte)((toggle ? ssrc : secondSsrc) >> (j << 3));
						}
						//type, length and value
						buf[40] = (byte)1;
						buf[41] = (byte)(str.length());
						for(int i = 0; i < str.length(); i++) buf[i + 42] = (byte)str.getBytes()[i];
						buf[42 + str.length()] = 0;
						break;
					case 202:
						buf = new byte[(14 + 4 + str.length() + 1 + 3) & ~3];
						// Word count minus one of the SDES part for its length field. For example, a
						// 10-character name gives 32 bytes and l = 5.
						int l = (buf.length - 8) / 4 - 1;
						// Starts with an empty RR of length 1, whose SSRC writeHeader also copies
						// to bytes 12-15 as the SDES chunk SSRC; bytes 8-11 become the SDES
						// header.
						buf = writeHeader(buf, 1);
						buf[0] = (byte)(0x80 | 1);
						buf[9] = (byte)type;
						buf[10] = (byte)(l >> 8);
						buf[11] = (byte)l;
						buf[16] = 1;
						buf[17] = (byte)str.length();
						for(int i = 0; i < str.length(); i++) buf[i + 18] = (byte)str.getBytes()[i];
						buf[buf.length - 1] = 0;
						break;
					case RTCP_BYE:
						// An empty RR followed at byte 8 by BYE with one SSRC, each with a length
						// field of 1.
						buf = new byte[16];
						buf = writeHeader(buf, 1);
						buf[9] = (byte)type;
						buf[10] = 0;
						buf[11] = 1;
						break;
				}
				return buf;
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Reached when building throws; a type other than the three cases also returns null.
			return null;
		}

		private void writeReportBlock(byte[] packet, int offset, boolean channel) {
			long[] stats = null;
			float fraction = 0;
			try {
				// stats holds cumulative loss, the low and high 16 bits of the extended highest
				// sequence, jitter and last SR at indices 0 to 4, and only the low 24 bits of the
				// loss count are sent. A NullPointerException, as when secondChannel is null,
				// gives all zeros and a fraction of 255.
				stats = channel ? this.channel.getStatistics() : secondChannel.getStatistics();
				// Divides cumulative loss by the extended highest sequence number and keeps only
				// the fractional part, scaled to 1/256 units. For example, 5 lost of 1000 gives
				// 1.28, which the cast to byte below stores as 1; the catch sets 255.
				fraction = (float)stats[0] / (float)(stats[1] | (stats[2] << 16));
				fraction = (fraction - (int)fraction) * 256;
			} catch(NullPointerException e) { 
				stats = new long[5];
				fraction = 255;
			}
			//Fraction lost since last RR                        12
			packet[offset + 8] = (byte) (int)fraction;
			//Cumulative number of packets lost                 13-15
			packet[offset + 9] =   (byte) ((stats[0] >> 16) & 0xff);
			packet[offset + 10] =   (byte) ((stats[0] >> 8) & 0xff);
			packet[offset + 11] =   (byte) (stats[0] & 0xff);

			DSJUtils.logln(7, "RTCPHandler, stats: " + stats[0] + "  " + stats[1] + "  " + stats[2] + "  " + (byte) fraction
			);

			for(int i = 0, j = 3; i < 4; i++, j--) {
				//SSRC of packet sender                              4-7
				packet[offset + i] = (byte)((channel ? ssrc : secondSsrc) >> (j << 3));
				//SSRC of first source                              8-11
				packet[offset + i + 4] = (byte)(remoteSsrc >> (j << 3));
				//Extended highest sequence number received         16-19
				packet[offset + i + 12] = (byte) (((stats[1] | (stats[2] << 16)) >> (j << 3)) & 0xff);
				//Interarrival jitter                               20-23
				packet[offset + i + 16] = (byte) ((stats[3] >> (j << 3)) & 0xff);
				//Last SR packet                                    24-27
				packet[offset + i + 20] = (byte) ((stats[4] >> (j << 3)) & 0xff);
				//Delay since last SR                               28-31
				packet[offset + i + 24] = (byte) (0 >> (j << 3));
			}
		}

		private byte[] writeHeader(byte[] packet, int length) {
			//RTCP Version 2                                        0
			packet[0] = (byte)(0x80);
			//RTCP packetType RR                                    1
			packet[1] = (byte)PT_RR;
			//length - 1
			packet[2] = (byte)(length >> 8);
			packet[3] = (byte)(length);
			//SSRC of packet sender                             4-7
			for(int i = 0, j = 3; i < 4; i++, j--) {
				packet[i + 4] = (byte)(ssrc >> (j << 3));
				// Bytes 12-15 exist only in compound packets, where they carry the same SSRC for
				// the appended packet.
				if(packet.length > 12) packet[i + 12] = (byte)(ssrc >> (j << 3));
			}
			//header of the appended packet, version 2, count 1     8
			packet[8] = (byte)(0x80 | 1);
			return packet;
		}


		public final void prepare(int count) {
			// A count of 10 gives expectedLength 12, so bytes go to buffer[1] through buffer[12]
			// and the thirteenth read triggers parse.
			expectedLength = count + 2;
			this.count = 0;
		}

		public final void read(byte b) {
			if(failed) return;
			// count is incremented before the store, so the first byte lands at index 1; the read
			// after a full packet is not stored but parses from index 4, and parse resets count.
			if(count++ < expectedLength) try {
				buffer[count] = b;
			} catch(Exception e) { }
			else parse(buffer, 4);
		}

		private void parse(byte[] buffer, int startIndex) {
			DSJUtils.dump(7, "idx: " + channelIndex + ", received RTCP: ", buffer, 0, expectedLength);
			int index = startIndex;
			// end is an absolute index into buffer, capped at the array size.
			int end = Math.min(expectedLength, buffer.length);
			byte header;
			// Any parsed packet allows one interleaved send.
			sending = true;
			if(sourceDescription == null) sourceDescription = new Vector();
			else sourceDescription.removeAllElements();

			// Each pass reads a 4-byte header and then skips the body by its length field, which
			// counts words after the header; a length of 6 moves 24 bytes to the next packet.
			while(index + 4 <= end) {
				header = buffer[index++];
				int rc          = (header & 0x1f);        // reception report count

				int pt          = buffer[index++] & 0xff;        // packet type
				int length      = (buffer[index++] & 0xff) << 8 | (buffer[index++] & 0xff); // length

				DSJUtils.logln(7, "count: " + rc + ", length: " + length + ", type: " + pt);

				int j = index;
				long value;
				switch (pt) {
					case 200 :
						// A sender report needs 16 bytes after its header for SSRC, NTP and RTP
						// time; a shorter one ends the loop.
						if(j + 16 > end) {
							index = end;
							break;
						}
						for(int i = 0, k = 3; i < 4; i++, k--) {
							// ORs the sender's SSRC into remoteSsrc, which report blocks later
							// send as the source SSRC.
							remoteSsrc |= (buffer[j++] & 0xff) << (k << 3); //4-7
						}

						value = 0;
						for(int i = 0, k = 3; i < 4; i++, k--) {
							// The shift happens in int, so a top byte of 0x80 or more makes value
							// negative; the log masks the MSW with 0xffffffffL for that.
							value |= (long)((buffer[j++] & 0xff) << (k << 3)); //8-11
						}
						long ntpTimestampMSW = value;

						value = 0;
						for(int i = 0, k = 3; i < 4; i++, k--) {
							value |= (long)((buffer[j++] & 0xff) << (k << 3)); //12-15
						}
						long ntpTimestampLSW = value;

						value = 0;
						for(int i = 0, k = 3; i < 4; i++, k--) {
							value |= (long)((buffer[j++] & 0xff) << (k << 3)); //16-19
						}
						long rtpTimestamp = value;

						DSJUtils.logln(6,
								  "RTCP sender-report:\n"
								+ "SSRC: " + remoteSsrc
								+ ", timeMSW: " + (ntpTimestampMSW & 0xffffffffL)
								+ ", timeLSW: " + ntpTimestampLSW
								+ ", RTPTime: " + rtpTimestamp);

						index += length << 2;
						break;
					case 202 :
						// index moves to the end of this SDES packet, capped at end, and bounds
						// the items; a packet too short for an SSRC is skipped.
						index += length << 2;
						if(index > end) index = end;
						if(j + 4 > index) break;
						for(int i = 0, k = 3; i < 4; i++, k--) {
							remoteSsrc |= (buffer[j++] & 0xff) << (k << 3);
						}
						sourceDescription.add("Remote SSRC");
						sourceDescription.add(String.valueOf(remoteSsrc));
						int chunks;
						try {
							// Items are a type byte, a length byte and text; the loop stops at
							// type 0, a type above 8, or text running past the packet.
							while(j + 1 < index && (chunks = buffer[j++] & 0xff) > 0 && chunks <= 8) {
								int cl = buffer[j++] & 0xff;
								if(j + cl > index) break;
								byte[] temp = new byte[cl];
								System.arraycopy(buffer, j, temp, 0, cl);
								sourceDescription.add(sdesNames[chunks]);
								sourceDescription.add(new String(temp));
								j += cl;
								DSJUtils.logln(5, "RTCP Source description " + sdesNames[chunks] + ": " + new String(temp));
							}
						} catch(Exception e) { }
						break;
					default :
						index += length << 2;
						break;
				}
			}
			if(sourceDescription != null && sourceDescription.size() > 0) {
				String[] sdes = new String[sourceDescription.size()];
				sourceDescription.copyInto(sdes);
			}
			// Resets the read counter so the next interleaved packet starts over.
			count = 0;
		}

		public final void run() {
			// Exceptions, including a receive on a closed socket, are swallowed; the loop ends
			// only when running is false.
			while(running) try {
				socket.receive(receivePacket);
				byte[] data = receivePacket.getData();
				int received = Math.min(receivePacket.getLength(), data.length);
				int off = 0;
				// Finds the first byte pair that can start an RTCP header, version bits 2 and a
				// type byte from 0xC0 to 0xCF, such as 0x81 0xC9; with no match off stays 0.
				for(int i = 0; i < received - 1; i++) {
					if(((data[i] & 0xff) >> 6) == 2 && (data[i + 1] & 0xf0) == 0xc0) { off = i; break; }
				}
				// Skips datagrams too short for a header at off.
				if(off + 4 > received) continue;
				// Shifts the high length byte by 8 and the low one by 2, capped at the bytes
				// received; a length field of 0x0007 gives 28.
				expectedLength = Math.min(((data[off + 2] & 0xff) << 8 | (data[off + 3] & 0xff) << 2), received);
				parse(data, off);
			} catch(Exception e) { }
		}
	}
}
