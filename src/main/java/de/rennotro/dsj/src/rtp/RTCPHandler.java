/*
 * Sends and receives RTCP control packets for a set of RTP streams over one of three transports: a
 * UDP socket per stream (unicast or multicast, with optional unicast feedback), packets
 * interleaved on a TCP connection, or a tunnelled mode in which nothing is sent. The outer handler
 * holds one RtcpChannel per stream, indexed like the RTP channels. createRTCPChannels opens the
 * UDP sockets and starts receive threads, while in interleaved mode the caller feeds bytes through
 * prepareNextPacket and then read. Parsed sender reports record the remote SSRC and timing, which
 * later receiver reports echo back, and forward NTP time and counts to the paired RTPChannel.
 * Flags such as interleaved, failed, sendDisabled, feedbackPending and running live on the outer
 * object, so every channel sees the same values.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.util.BitstreamParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.util.Vector;

public class RTCPHandler {
    /**
     * Round-robin position for sendRTCP with oneChannel set; it is taken modulo the channel count
     * on each call.
     */
    private int					sendCounter;

    private RtcpChannel[]		channelThreads;
    private Socket				tcpSocket;
    /**
     * running is shared by all channels: any channel built with a socket sets it true, and close
     * clears it, which ends every receive loop.
     */
    private boolean  			channelsCreated, running, ready = false;
    private boolean				interleaved, paused, failed, sendDisabled;
    private boolean				multicast, unicastFeedback, tunnelled;
    private InetAddress[]		addresses;
    private InetAddress			multicastInterface;
    private int[]				ttls;
    /**
     * Set whenever any channel parses an incoming packet, and cleared after an interleaved send,
     * so interleaved replies go out only after something has arrived (or while no remote SSRC is
     * known).
     */
    private boolean				feedbackPending;
    private String				cname;
    private Vector				feedbackReport;
    /**
     * Indexed by SDES item type 1 to 8; slot 0 is never read because item type 0 ends the item
     * list in parseRtcp.
     */
    private String[]			sdesItemNames = {"", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"};


    public RTCPHandler(String desc) {
	int	idx = desc.indexOf("/", 8);
	if (idx < 0 || desc.indexOf(":", 8)!=-1 && desc.indexOf(":", 8)<idx) idx = desc.indexOf(":", 8);
	if (idx < 0) idx = desc.length();
	if (idx < 0) throw new DSJException("invalid hostname", DSJException.E_UNKNOWN);
	try {
	    this.addresses = InetAddress.getAllByName(desc.substring(7, idx));
	} catch (Exception e) {
	    DSJUtils.logln(1, e.toString());
	}
	BitstreamParser.createForType(BitstreamParser.RTP);
	DSJUtils.logln(4, "created RTCPHandler");
    }

    /**
     * interleaved is set before the channels are built because the RtcpChannel constructor keeps
     * the channel number only in interleaved mode. These channels get no socket, so no receive
     * thread runs and data arrives through read. A null socket means tunnelled mode, in which
     * sendRTCP returns at once.
     */
    public RTCPHandler(int[] channels, RTPChannel[] rtpChannels, Socket s) {
	BitstreamParser.createForType(BitstreamParser.RTP);
	channelThreads = new RtcpChannel[channels.length];
	interleaved = true;
	tunnelled = s==null;
	for (int i=0; i<channels.length; i++) {
	    channelThreads[i] = new RtcpChannel(null, channels[i], rtpChannels[i], i, null, -1);
	}
	if (s!=null) {
	    tcpSocket = s;
	    try {
		// The stream is fetched again on every write in send; any failure here is ignored.
		tcpSocket.getOutputStream();
	    } catch (Exception e) {

	    }
	    DSJUtils.logln(4, "created RTCPHandler for interleaved mode. Local address: "+tcpSocket.getLocalAddress()+":"+tcpSocket.getLocalPort());
	} else {
	    DSJUtils.logln(4, "created RTCPHandler for tunnelled mode");
	}
    }



    /**
     * addr and ttls are indexed per stream, matching the loop index in createRTCPChannels. A
     * non-null udp array turns on unicast feedback, and udp[0] is kept in cname as the feedback
     * host name. Sending is disabled when the TTLs sum to zero or less, for example {0, 0}.
     */
    public RTCPHandler(InetAddress[] addr, int[] ttls, InetAddress iface, String[] udp) {
	addresses = addr;
	multicastInterface = iface;
	multicast = true;
	unicastFeedback = udp!=null;
	cname = udp==null ? null : udp[0];
	this.ttls = ttls;
	if (ttls!=null) {
	    int	ttlSum = 0;
	    for (int i=0; i<ttls.length; i++)
		ttlSum += ttls[i];
	    sendDisabled = ttlSum<=0;
	}
	BitstreamParser.createForType(BitstreamParser.RTP);
	if (!unicastFeedback)
	    DSJUtils.logln(4, "created multicast RTCPHandler");
	else
	    DSJUtils.logln(4, "created multicast RTCPHandler with unicast feedback");
    }


    /**
     * With udp true the host is read from index 0 (for example "host:port"); otherwise parsing
     * matches the single-argument constructor. It throws when neither '/' nor ':' is found.
     */
    public RTCPHandler(String desc, boolean udp) {
	int	from = udp ? 0 : 8;
	int	idx = desc.indexOf("/", from);
	// A ':' that comes before the first '/' ends the host name instead of the '/'.
	if (idx < 0 || desc.indexOf(":", from)!=-1 && desc.indexOf(":", from)<idx) idx = desc.indexOf(":", from);
	if (idx < 0) throw new DSJException("invalid hostname", DSJException.E_UNKNOWN);
	try {
	    this.addresses = InetAddress.getAllByName(desc.substring(udp ? 0 : 7, idx));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	BitstreamParser.createForType(BitstreamParser.RTP);
    }



    /**
     * Opens one UDP RTCP socket per stream and starts its receive thread. The count is udp.length
     * when udp is given, otherwise half of rtpChannels, which holds RTP/RTCP port pairs. A repeat
     * call after success returns true without doing anything. On any exception it logs the error,
     * sets failed (after which receiveByte ignores input) and returns false; threads already
     * started keep running.
     */
    public boolean createRTCPChannels(int localPort, int[] rtpChannels, int[] udp, RTPChannel[] rtpThreads) {
	if (channelsCreated) return true;

	int		num = udp!=null ? udp.length : rtpChannels.length/2;
	channelThreads = new RtcpChannel[num];

	try {
	    DatagramSocket	sck;

	    for (int i=0; i<num; i++) {
		// RTCP uses the odd entry of each pair. With localPort 5000 and i=0, the socket binds to
		// 5001 and connects to the remote port rtpChannels[1].
		int chnl = (i<<1)+1;
		if (!multicast) {
		    // When the reported OS version is 7 or higher, the socket is bound to the local host
		    // address; otherwise it listens on all interfaces.
		    if (DSEnvironment.getOSVersion()>=7) sck = new DatagramSocket((localPort+chnl), InetAddress.getLocalHost());
		    else sck = new DatagramSocket((localPort+chnl));
		    sck.connect(addresses[0], rtpChannels[chnl]);
		} else {
		    // In multicast mode the socket binds to the RTCP port, joins group addresses[i] and
		    // uses that stream's TTL.
		    sck = new MulticastSocket(rtpChannels[chnl]);
		    if (multicastInterface!=null)
			((MulticastSocket)sck).setInterface(multicastInterface);
		    ((MulticastSocket)sck).joinGroup(addresses[i]);
		    if (ttls!=null) ((MulticastSocket)sck).setTimeToLive(ttls[i]);
		}
		DSJUtils.logln(4, "created rtcp socket: "+sck.getLocalSocketAddress()+" "+(!multicast ? sck.getRemoteSocketAddress().toString() : ""));
		// A non-null cname makes the channel send through its own feedback socket to cname at port
		// udp[i].
		RtcpChannel r = new RtcpChannel(sck, rtpChannels[chnl], rtpThreads[i], i, cname, udp==null ? -1 : udp[i]);
		channelThreads[i] = r;
		r.start();
	    }
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    DSJUtils.logln(1, "failed to create RTCPChannels: "+e.toString());
	    failed = true;
	    return false;
	}
    }

    /**
     * Rebinds each channel to the RTPChannel with the same index. If the array is shorter, the
     * exception is only logged and later channels keep their previous RTPChannel.
     */
    public void setRTPChannels(RTPChannel[] threads) {
	try {
	    for (int i=0; i<channelThreads.length; i++)
		channelThreads[i].setChannel(threads[i]);
	} catch (Exception e) {
	    DSJUtils.logln("RTCP, setRTPChannels "+e.toString());
	}
    }


    /**
     * With oneChannel set, each call sends on the next channel in turn; with 2 channels the order
     * is 0, 1, 0, and so on. Otherwise all channels send. Per-channel exceptions are swallowed so
     * one failing channel does not stop the rest.
     */
    public void sendRTCP(int type, boolean oneChannel) {
	if (tunnelled || paused || sendDisabled) return;

	if (oneChannel) {
	    try {
		channelThreads[sendCounter++ % channelThreads.length].send(type);
	    } catch (Exception e) {

	    }
	} else	{
	    for (int i=0; i<channelThreads.length; i++) {
		try {
		    channelThreads[i].send(type);
		} catch (Exception ioe) {

		}
	    }
	}
    }

    /**
     * Builds a packet without sending it; in interleaved mode the result already carries the
     * 3-byte channel and length prefix.
     */
    public byte[] createRTCPMessage(int idx, int type) {
	return channelThreads[idx].buildPacket(type);
    }

    public void pauseExecution(boolean pause) {
	this.paused = pause;
    }

    /**
     * Interleaved receive path: set the expected length here, then pass each byte to read; parsing
     * runs once that many bytes have been collected.
     */
    public void prepareNextPacket(int idx, int length) {
	channelThreads[idx].setPacketLength(length);
    }

    public void read(int idx, byte b) {
	channelThreads[idx].receiveByte(b);
    }

    /**
     * Sends BYE (type 203) on all channels unless sending is disabled, then stops the receive
     * loops and closes the sockets. sendRTCP still skips the BYE while paused or tunnelled, and
     * all errors are ignored.
     */
    public void close() {
	try{
	    if (!sendDisabled) sendRTCP(203, false);
	    running = false;
	    for (int i=0; i<channelThreads.length; i++) {
		channelThreads[i].close2();
	    }
	} catch (Exception e) {

	}
    }


    /**
     * Per-stream RTCP state: a random local SSRC, the remote SSRC learned from sender reports, and
     * the last report's NTP middle bits and arrival time used for the delay fields. Its run loop
     * is only useful when the channel was built with a socket.
     */
    final class RtcpChannel extends Thread {
	private int				packetLength, bytePos, ssrc, remoteSsrc;
	private DatagramSocket	sck; //rtcp
	private RTPChannel		rtcpThread;
	private int				idx, pendingType=-1, channel;
	/**
	 * Holds one interleaved packet; receiveByte drops bytes beyond 128.
	 */
	private byte[]			buffer = new byte[128];
	private DatagramPacket	rtcpPkt, sndRtcpPacket;
	private DatagramSocket	feedbackSck;
	private long			lastSenderReportTime, lastSrNtpMiddle;

	private RtcpChannel(DatagramSocket socket, int channel, RTPChannel rtpthread, int index, String cname, int udpPort) {
	    // A random non-negative SSRC below Integer.MAX_VALUE.
	    this.ssrc = (int)(Math.random()*Integer.MAX_VALUE);
	    this.idx = index;
	    if (interleaved) this.channel = channel;
	    if (socket!=null) {
		sck = socket;
		try {
		    rtcpPkt = new DatagramPacket(new byte[1500], 1500);
		    channelsCreated = true;
		    byte[] sndBuf = new byte[128];
		    // Without a cname, packets go to addresses[0] at the RTCP port. With one, a separate
		    // connected socket to cname at udpPort is used, and failures while creating it are
		    // ignored.
		    if (cname==null)
			sndRtcpPacket = new DatagramPacket(sndBuf, 0, sndBuf.length, addresses[0], channel);
		    else {
			try {
			    feedbackSck = new DatagramSocket();
			    feedbackSck.connect(InetAddress.getByName(cname), udpPort);
			    sndRtcpPacket = new DatagramPacket(sndBuf, 0, sndBuf.length, InetAddress.getByName(cname), udpPort);
			    DSJUtils.logln(4, "feedback socket created: "+feedbackSck.getLocalSocketAddress()+" "+feedbackSck.getRemoteSocketAddress());
			} catch (Exception e) {

			}
		    }
		} catch (Exception e){}
		running = true;
	    }
	    rtcpThread = rtpthread;
	}

	final void setChannel(RTPChannel r) {
	    this.rtcpThread = r;
	}


	final void close2() {
	    // Channels without a socket (interleaved) have nothing to close. Closing the socket makes
	    // the blocked receive in run throw, and the loop then ends because running is already
	    // false.
	    if (sck==null) return;
	    try {
		sck.close();
	    } catch (Exception e) {
		if (e.toString().indexOf("Socket is closed")==-1)
		    e.printStackTrace();
	    }

	    if (feedbackSck==null) return;
	    try {
		feedbackSck.close();
	    } catch (Exception e) { }
	}

	/**
	 * The first send is held in pendingType until parseRtcp handles an incoming packet and sends
	 * it.
	 */
	public final void send(int type) {
	    // nothing received from the remote side yet: defer the packet until the first report arrives
	    if (remoteSsrc==0 && pendingType<0 && !sendDisabled) {
		pendingType = type;
		return;
	    }

	    if (interleaved) {
		try {
		    // The interleaved frame is '$', then the channel byte, a two-byte length of which
		    // buildPacket fills only the low byte, then the RTCP packet.
		    if (feedbackPending || remoteSsrc==0) {
			DSJUtils.logln(7, "send RTCP interleaved,  type "+type+" to "+tcpSocket.getRemoteSocketAddress());
			byte[] pkt = buildPacket(type);
			tcpSocket.getOutputStream().write(new byte[]{'$'});
			tcpSocket.getOutputStream().write(pkt);
			DSJUtils.dump(7, pkt, 0, pkt.length);
			feedbackPending = false;
		    }
		} catch (Exception e) {
		    DSJUtils.logln("sendRTCP "+e.toString());
		}
	    } else {
		if (sck==null) return;
		try {
		    DSJUtils.logln(7, "send RTCP type "+type+" to "+sck.getRemoteSocketAddress());
		    sndRtcpPacket.setData(buildPacket(type));
		    DSJUtils.dump(7, sndRtcpPacket.getData(), 0, sndRtcpPacket.getData().length);
		    // The feedback socket takes precedence over the RTCP socket when it exists.
		    if (feedbackSck==null) sck.send(sndRtcpPacket);
		    else feedbackSck.send(sndRtcpPacket);
		} catch (Exception exc) {
		    // Errors from a socket already closed by close are expected during shutdown and are
		    // not logged.
		    if (exc.toString().indexOf("Socket is closed")==-1 && exc.toString().indexOf("Socket operation on nonsocket")==-1)
			DSJUtils.logErr(exc, null);
		}
	    }
	}


	/**
	 * Type 201 is a receiver report: an 8-byte empty report (count 0, length word 1) until a
	 * remote SSRC is known, then 32 bytes with one report block (count 1, length 7, so (7+1)*4 =
	 * 32). It is followed by an SDES packet. Type 202 is SDES only, and 203 is an 8-byte BYE. Any
	 * other type returns null.
	 */
	private byte[] buildPacket(int type) {
	    byte[] pkt = null;

	    try {
		switch (type) {
		 case 201 :
		    byte[] header = new byte[remoteSsrc==0 ? 8 : 32];
		    header[0] = (byte)(remoteSsrc==0 ? 128 : 129);
		    header[1] = (byte)201;
		    header[3] = (byte)(remoteSsrc==0 ? 1 : 7);

		    if (remoteSsrc!=0)
			header = writeReportBlock(header, 4);
		    else
			DSJUtils.writeInt(ssrc, header, 4);

		    byte[] sdes = buildSdesPacket();
		    // The interleaved prefix is channel, zero, and payload length. For an RR of 32 bytes
		    // plus SDES of 16 bytes, pkt is 51 bytes and pkt[2] is 48.
		    pkt = new byte[header.length+sdes.length+(interleaved ? 3 : 0)];
		    if (interleaved) {
			pkt[0] = (byte)channel;
			pkt[2] = (byte)(pkt.length-3);
		    }
		    System.arraycopy(header, 0, pkt, interleaved ? 3 : 0, header.length);
		    System.arraycopy(sdes, 0, pkt, header.length+(interleaved ? 3 : 0), sdes.length);
		break;

		case 202 :
		    sdes = buildSdesPacket();
		    pkt = new byte[sdes.length+(interleaved ? 3 : 0)];
		    if (interleaved) {
			pkt[0] = (byte)channel;
			pkt[2] = (byte)(pkt.length-3);
		    }
		    System.arraycopy(sdes, 0, pkt, (interleaved ? 3 : 0), sdes.length);
		break;

		case 203 :
		    pkt = new byte[interleaved ? 11 : 8];
		    if (interleaved) {
			pkt[0] = (byte)channel;
			pkt[2] = (byte)(pkt.length-3);
		    }
		    int offs = interleaved ? 3 : 0;
		    pkt[offs]   = (byte)129;
		    pkt[offs+1] = (byte)203;
		    pkt[offs+3] = 1;
		    DSJUtils.writeInt(ssrc, pkt, offs+4);
		break;
		}
	    } catch (Exception e) {
		DSJUtils.logErr(e, null);
	    }
	    return pkt;
	}


	/**
	 * Fills report-block bytes 4 to 31. Snapshot entry 1 goes to byte 12, and entry 0 goes to the
	 * 24-bit field at 13 to 15, written as 0 when negative. Entry 3 combined with entry 4 shifted
	 * left 16 goes to 16, and entry 5 goes to 20. Byte 24 gets the last report's NTP middle bits,
	 * and byte 28 gets the elapsed time in 1/65536 seconds, so 1.5 s becomes 98304. Without an
	 * RTPChannel, all stats are zero.
	 */
	private byte[] writeReportBlock(byte[] pkt, int offs) {
	    long[]	l;
	    try {
		l = rtcpThread.getStatsSnapshot();
	    } catch (NullPointerException npe) {
		l = new long[7];
	    }
	    pkt[12] = (byte)l[1];

	    pkt[13] = l[0]<0 ? 0 : (byte)((l[0]>>16)&0xFF);
	    pkt[14] = l[0]<0 ? 0 : (byte)((l[0]>>8)&0xFF);
	    pkt[15] = l[0]<0 ? 0 : (byte)((l[0])&0xFF);

	    for (int i=0, shft=3; i<4; i++, shft--) {
		pkt[i+4]  = (byte)(ssrc>>(shft<<3));
		pkt[i+8]  = (byte)(remoteSsrc>>(shft<<3));
		pkt[i+16] = (byte)(((l[3]|(l[4]<<16))>>(shft<<3))&0xFF);
		pkt[i+20] = (byte)((l[5]>>(shft<<3))&0xFF);
		pkt[i+24] = (byte)((lastSrNtpMiddle>>(shft<<3))&0xFF);
		float	f = ((float)(int)(System.currentTimeMillis()-lastSenderReportTime))/1000f;
		pkt[i+28] = (byte)(((int)(f*65536f))>>(shft<<3));
	    }
	    return pkt;
	}


	/**
	 * One SDES chunk with a single CNAME item (type 1) holding the local host name, zero-padded to
	 * a multiple of 4. A 2-character name gives len 13 and a 16-byte packet with length word 3.
	 * When len is already a multiple of 4, four zero bytes are added. Any failure returns null.
	 */
	private byte[] buildSdesPacket() {
	    try {
		int len = 10+(InetAddress.getLocalHost().getHostName().length()+1);
		byte[] pkt = new byte[len+4-len%4];
		pkt[0] = (byte)129;
		pkt[1] = (byte)202;
		pkt[3] = (byte)(pkt.length/4-1);

		// chunk
		DSJUtils.writeInt(ssrc, pkt, 4);

		// item
		pkt[8] = 1;
		pkt[9] = (byte)InetAddress.getLocalHost().getHostName().length();
		for (int j=0; j<InetAddress.getLocalHost().getHostName().length(); j++)
		    pkt[j+10] = InetAddress.getLocalHost().getHostName().getBytes()[j];
		return pkt;
	    } catch (Exception e) {
		return null;
	    }
	}


	public final void setPacketLength(int length) {
	    packetLength = length;
	    bytePos = 0;
	}


	/**
	 * Input is ignored after channel creation has failed. Bytes past the 128-byte buffer are
	 * dropped, but they still count toward the expected length.
	 */
	public final void receiveByte(byte b) {
	    if (failed) return;

	    if (bytePos<packetLength) {
		try {
		    buffer[bytePos++] = b;
		} catch (Exception ae) {}
	    }
	    if (bytePos>=packetLength) {
		parseRtcp(buffer, 0);
	    }
	}


	/**
	 * Walks a compound packet whose 16-bit header length counts 32-bit words after the 4-byte
	 * header. It reads the packetLength field, so callers set it first, and the offs argument is
	 * overwritten with 0. It also raises feedbackPending and clears the shared feedbackReport.
	 */
	private synchronized void parseRtcp(byte[] buffer, int offs) {
	    DSJUtils.dump(7, "idx: "+idx+", received RTCP: ", buffer, 0, packetLength);
	    int p;
	    long	time, timeMSW, timeLSW;
	    offs = 0;
	    feedbackPending = true;

	    if (feedbackReport==null)
		feedbackReport = new Vector();
	    else
		feedbackReport.removeAllElements();

	    int limit = Math.min(packetLength, buffer.length);

	    while (offs + 4 <= limit) {
		// Skips the version/count byte; offs then points past the 4-byte header once the length
		// has been read.
		offs++;
		p = (buffer[offs++]&255);
		int l = (((buffer[offs++]&255)<<8) | (buffer[offs++]&255));
		int pos = offs;
		int src;

		// Stops when the body would run past the data; for example, l=6 needs 24 more bytes.
		if (offs + (l<<2) > limit) break;

		switch (p) {
		 case 200 :
		    // A sender report needs 6 words: SSRC, two NTP words, RTP timestamp, packet count and
		    // octet count.
		    if (l < 6) {
			offs += (l<<2);
			break;
		    }
		    src = 0;
		    for (int i=0, shft2=3; i<4; i++, shft2--)
			src |= ((buffer[pos++]&255)<<(shft2<<3));
		    this.remoteSsrc =  src;
		    timeMSW = timeLSW = 0;

		    for (int i=0, shft2=3; i<4; i++, shft2--)
			timeMSW |= (long)((buffer[pos++]&255)<<(shft2<<3));
		    for (int i=0, shft2=3; i<4; i++, shft2--)
			timeLSW |= (long)((buffer[pos++]&255)<<(shft2<<3));

		    // The middle 32 bits of the NTP time (low 16 of MSW, high 16 of LSW) are echoed as LSR
		    // in the next receiver report.
		    lastSrNtpMiddle = ((timeMSW&0x0000FFFF)<<16 | ((timeLSW&0xFFFFFFFFL)>>16));
		    lastSenderReportTime = System.currentTimeMillis();

		    time = 0;
		    for (int i=0, shft2=3; i<4; i++, shft2--)
			time |= (long)((buffer[pos++]&255)<<(shft2<<3));

		    int np = 0;
		    for (int i=0, shft2=3; i<4; i++, shft2--)
			np |= ((buffer[pos++]&255)<<(shft2<<3));

		    int nb = 0;
		    for (int i=0, shft2=3; i<4; i++, shft2--)
			nb |= ((buffer[pos++]&255)<<(shft2<<3));
		    DSJUtils.logln(7, "RTCP sender-report:\nSSRC: "+remoteSsrc+"\ntimeMSW: "+(timeMSW&0xFFFFFFFFL)+", timeLSW: "+timeLSW+", RTPTime: "+time+
			"\npackets: "+np+" bytes: "+nb);

		    if (rtcpThread!=null)
			rtcpThread.updateTiming(timeMSW&0xFFFFFFFFL, timeLSW&0xFFFFFFFFL, np, nb);
		    offs += (l<<2);
		break;

		case 202 :
		    // offs moves to the packet end first, so the item loop below is bounded by it. Only
		    // the first chunk is read, and a chunk carrying this channel's own SSRC is ignored.
		    offs += (l<<2);
		    if (pos + 4 > offs) break;
		    src = 0;
		    for (int i=0, shft2=3; i<4; i++, shft2--) {
			src |= ((buffer[pos++]&255)<<(shft2<<3));
		    }
		    if (src==ssrc) break;

		    feedbackReport.add("Remote SSRC");
		    feedbackReport.add(String.valueOf(src));

		    try {
			int item;
			// Name/value pairs are collected until an item type of 0, a type above 8, or an item
			// that would overrun the packet.
			while (pos+1<offs && (item=(buffer[pos++]&255))>0 && item<=8) {
			    int n = buffer[pos++]&255;
			    if (pos + n > offs) break;
			    byte[] b = new byte[n];
			    System.arraycopy(buffer, pos, b, 0, b.length);
			    feedbackReport.add(sdesItemNames[item]);
			    feedbackReport.add(new String(b));
			    pos += b.length;
			}
		    } catch (Exception fail) {

		    }
		    // A non-empty report is copied into an array and the RTPChannel is notified through
		    // updateTiming(-1, 0, 0, 0).
		    if (feedbackReport!=null && feedbackReport.size()>0) {
			String[] s = new String[feedbackReport.size()];
			try {
			    if (s.length!=0 && feedbackReport.size()!=0) {
				feedbackReport.copyInto(s);
				if (rtcpThread!=null) rtcpThread.updateTiming(-1, 0, 0, 0);
			    }
			} catch (Exception init) {
			    DSJUtils.logErr(init, null);
			}
		    }
		break;

		default: offs += (l<<2);
		break;
		}
	    }
	    bytePos = 0;

	    // pendingType still holds the type during this call, so send does not defer it again even
	    // if no remote SSRC is known yet.
	    if (pendingType>0) {
		send(pendingType);
		pendingType = -1;
	    }
	}


	/**
	 * Blocks on receive until the socket closes. Exceptions other than a closed socket are passed
	 * to the RTPChannel through notifyFailure, and the loop keeps going while running is true.
	 * PortUnreachableException from the connected socket is ignored.
	 */
	@Override
	public final void run() {
	    while (running) {
		try {
		    sck.receive(rtcpPkt);
		    byte[] d = rtcpPkt.getData();
		    int len = rtcpPkt.getLength();

		    // a datagram may carry a compound packet, split it by the length fields
		    for (int off=0; off+4<=len; off+=packetLength) {
			packetLength = ((((d[off+2])&0xFF)<<8)|(d[off+3]&0xFF));
			// Packet size is (l+1)*4 bytes; an RR with l=7 is 32 bytes, after which the next
			// header is read. A trailing partial packet is dropped.
			packetLength = (packetLength+1)<<2;
			if (off + packetLength > len) break;
			byte[] pkt = new byte[packetLength];

			System.arraycopy(d, off, pkt, 0, packetLength);
			parseRtcp(pkt, 0);
		    }

		} catch (PortUnreachableException ie) {

		} catch (Exception e) {
		    if (e.toString().indexOf("socket closed")==-1) {
			if (DSEnvironment.getDebugLevel() > 5)
			    e.printStackTrace();
			if (rtcpThread!=null)
			    rtcpThread.notifyFailure(1, 16, e.toString());
		    }
		}
	    }
	}
    }
}
