/*
 * Reads an MPEG transport stream from a UDP socket (unicast or multicast), an HTTP connection or a
 * pipe fed by a parent HttpSegmentSource. It works out the program, the PIDs, the stream types and
 * the codec headers the decoder graph needs. A receiver thread passes each raw block to
 * processPacket, which moves one discovery step at a time and records what it finds in flags and
 * in the shared pids array. Meanwhile the constructor thread blocks in awaitStreamInfo, polling
 * those flags in phases until each is set or the time budget runs out. createGraph then packs the
 * PIDs and the header into a format block for the compressed source filter. In PULL mode, read()
 * supplies the data, and deliverPacket handles PAT monitoring, recording and rebroadcasting.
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
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TSNetworkSource is an MPEG transport stream source that may be configured to read from a UDP or HTTP stream.
 */
public class TSNetworkSource extends NetworkSource implements MPEGSource {
	/**
	 * Discovery flags written by processPacket on the receiver thread and polled by
	 * awaitStreamInfo on the constructor thread; mpeg2Video and videoStreamKnown start true, so
	 * MPEG-2 handling is the default until a stream type says otherwise.
	 */
	private boolean running, pal = true, programKnown, pesPidsKnown, pmtFound, pidsGiven, streamTypesKnown, mpeg2Video = true, mpeg4Video,
			aacAudio, ac3Audio, sequenceHeaderFound, extensionHeaderFound, mpaHeaderFound, videoHeaderFound, aacHeaderFound, ac3HeaderFound,
			multicastMode, datagramMode = true, pipeMode, videoStreamKnown = true, audioRescan, monitorPat = false,
			programChanged, resolvePrograms, recording, graphReady, receiverDone;
	/**
	 * tsPacketSize 0 means not yet measured and a negative value means not a transport stream;
	 * headerLength -1 means no codec header, which gives a 22-byte format block; initCount counts
	 * discarded warm-up calls; carryLength -1 means no datagram tail is pending.
	 */
	private int tsPacketSize = 0, udpPacketSize = 1316, headerLength = -1, retryCount, sampleIndex, outFill, initCount = -1,
			debugLevel = DSEnvironment.getDebugLevel(), pmtPid = -1, programsResolved, carryLength = -1, timeoutCount, audioStreamsSeen,
			audioStreamIndex;
	/**
	 * -1 means unknown, in which case createGraph falls back to 25 or 29.97 depending on pal.
	 */
	private float frameRate = -1;

	protected boolean streamScanned;
	/**
	 * Static defaults shared by every instance; constructors size outData from outBufferSize, so a
	 * change only affects sources created afterwards.
	 */
	private static int socketBufferSize = 32678, outBufferSize = 1316;
	/**
	 * Number of packets processPacket counts, once a PMT PID is known, before falling back to PIDs
	 * read from the packets themselves; TcpReader lowers it to a seventh for HTTP input.
	 */
	static int pmtRetryLimit = 4000;
	private int pmtLimit = pmtRetryLimit;

	/** MonitorProgram flag */
	public static final int MONITOR_PAT = 0x00000008;
	/** Record flag */
	public static final int RECORD = 0x00000100;
	/** takes an array of pids */
	public static final int VPS = 0x00001000;

	/**
	 * Milliseconds spent in the current awaitStreamInfo phase; processPacket sets it to -TIMEOUT
	 * to extend the budget for slow header phases, and closeSource sets it to TIMEOUT to end any
	 * wait.
	 */
	private long waitCounter;
	/**
	 * pids layout: [0] PMT PID, [2] video PID, [3] video stream type, [4] audio PID, [5] audio
	 * stream type, [6] and [7] audio header values; -1 means unknown and -2 marks an audio PID
	 * given up on after the rescan.
	 */
	private int[] pids, programPmtPids, programNumbers, videoSize;
	/**
	 * carryBuffer holds the part of a datagram that did not fit in outData, which read() places
	 * first on its next call; firstPacket is a copy of the first pipe block, searched for MPEG-4
	 * and H.264 headers.
	 */
	private byte[] seqHeader, extHeader, videoHeader, rawBuffer, outData, firstPacket, carryBuffer = new byte[1318];
	/**
	 * Copied into audioStreamIndex by each constructor, so setAudioStreamIndex affects only
	 * sources built later.
	 */
	private static int defaultAudioStreamIndex = 0;

	private String recordName;
	private DSMediaType mediaType;
	private BitstreamParser videoParser;
	private HttpSegmentSource parentSource;
	/**
	 * Parallel arrays taken from the last PMT parsed; entry i of each describes the same
	 * elementary stream.
	 */
	private int[] streamPids, streamTypes, descriptorKeys, descriptorValues;
	/**
	 * Indexed by the sequence header's aspect ratio index; only indices 1 to 3 are read, so the
	 * first row is a placeholder.
	 */
	private static final int[][] aspectRatios = {{1, 1}, {1, 1}, {4, 3}, {16, 9}};
	/**
	 * Indexed by the SPS aspect ratio index; processPacket uses only indices 1 to 15, and index
	 * 255 carries explicit values instead.
	 */
	private static final int[][] sarTable = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11},
		{32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}};
	private RawReceiver rawReceiver;
	private PipedInputStream pipe;
	/**
	 * One MPEGProgram per PMT PID seen in the PAT, with no duplicate PMT PIDs; streams are filled
	 * in by selectPmt and resolveProgramStreams.
	 */
	private Vector programList = new Vector();
	private TSNetworkSink sink;
	private HttpURLConnection httpConn;
	private static String agentString = "dsj_TSNetworkSource (" + DSEnvironment.getJarVersion() + ")";
	/**
	 * Media type attached to every buffer forwarded to the rebroadcast sink.
	 */
	private DSMediaType sinkMediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, 0);

	/**
	 *  class constructor for UDP capture
	 *
	 *@param  localHost   IP Address to bind to
	 *@param  port        the port to read from
	 *@param  flags       configuration flags
	 *@param  pcl         an implementation of PropertyChangeListener to listen for system
	 *                    events
	 *@exception  Exception  on error while opening the Socket
	 */
	public TSNetworkSource(String localHost, int port, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		sourceType = TSNET;
		path = localHost + ":" + String.valueOf(port);
		transport = PULL;
		this.pcl = pcl;
		// -1 marks every slot unknown; processPacket parses the PAT only while pids[0] is
		// negative.
		pids = new int[8];
		for (int i = 0; i < pids.length; i++)
			pids[i] = -1;
		outData = new byte[outBufferSize];
		rawBuffer = new byte[udpPacketSize];
		monitorPat = (flags & MONITOR_PAT) != 0;
		// Flag 0x800 turns on nativeCallbacks, which skips the audio header waits and leaves the
		// audio slots of the format block zero.
		nativeCallbacks = ((flags & 0x00000800) != 0);
		// Flag 0x10 makes awaitStreamInfo also wait until every program in the PAT has its streams
		// resolved.
		resolvePrograms = (flags & 0x00000010) != 0;
		recording = (flags & RECORD) != 0;
		recordName = localHost + ":" + String.valueOf(port) + ".ts";
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);
		audioStreamIndex = defaultAudioStreamIndex;

		// Starts the UDP receiver and blocks until the stream is described or a timeout is
		// reported, so the constructor returns a ready source or throws.
		openSocket(port, localHost);
	}

	/**
	 * class constructor for UDP capture with program stream monitoring
	 *
	 * @param localHost the IP address to bind to
	 * @param port the port to read from
	 * @param program an object detailing the PMT PID and a list of contained PIDs
	 * @param flags configuration flags
	 * @param pcl an implementation of PropertyChangeListener to listen for system events
	 * @exception Exception on error while opening the Socket
	 */
	public TSNetworkSource(String localHost, int port, MPEGProgram program, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		path = localHost + ":" + String.valueOf(port);
		sourceType = TSNET;
		this.pcl = pcl;
		transport = PULL;

		pids = new int[8];
		for (int i = 0; i < pids.length; i++)
			pids[i] = -1;
		outData = new byte[outBufferSize];
		rawBuffer = new byte[udpPacketSize];
		monitorPat = (flags & MONITOR_PAT) != 0;
		nativeCallbacks = ((flags & 0x00000800) != 0);

		resolvePrograms = (flags & 0x00000010) != 0;
		recording = (flags & RECORD) != 0;
		recordName = localHost + ":" + String.valueOf(port) + ".ts";
		// A null program leaves pmtPid at -1, so this behaves like the plain UDP constructor and
		// the PMT is picked from the PAT.
		if (program != null) {
			// A fixed pmtPid restricts selectPmt to this PID, and a non-negative pids[0] makes
			// processPacket skip PAT parsing.
			pmtPid = program.getPMT_PID();
			pids[0] = pmtPid;
		}
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);
		audioStreamIndex = defaultAudioStreamIndex;

		openSocket(port, localHost);
	}

	/**
	 *  class constructor for HTTP capture
	 *
	 * @param url   the URL of the stream
	 * @param flags configuration flags
	 * @param pcl   an implementation of PropertyChangeListener to listen for system
	 *              events
	 * @exception   Exception  on error while opening the HTTP stream
	 */
	public TSNetworkSource(URL url, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		sourceType = TSNET;
		path = url.toString();
		this.pcl = pcl;
		// Switches read() and closeSource to the stream branch, which uses bufIn and httpConn.
		datagramMode = false;
		transport = PULL;
		this.pids = new int[8];
		this.outData = new byte[outBufferSize];
		this.rawBuffer = new byte[udpPacketSize];
		for (int i = 0; i < pids.length; i++)
			pids[i] = -1;

		monitorPat = (flags & MONITOR_PAT) != 0;
		nativeCallbacks = ((flags & 0x00000800) != 0);

		resolvePrograms = (flags & 0x00000010) != 0;
		recording = (flags & RECORD) != 0;
		recordName = url.getPath() + ".ts";
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		// agentString is static, so the wrapped value is shared with every later instance.
		if (agentName != null)
			agentString = agentName + " ( " + agentString + " )";
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);

		audioStreamIndex = defaultAudioStreamIndex;
		// Raised before the connection opens, matching the order used by openSocket.
		sendEvent(1);
		httpConn = openConnection(url);
		httpConn.setRequestProperty("User-Agent", agentString);
		// Requests the resource from byte 0 and asks the server to keep the connection open.
		httpConn.setRequestProperty("Range", "bytes=0-");
		httpConn.setRequestProperty("Connection", "Keep-Alive");
		in = httpConn.getInputStream();
		bufIn = new BufferedInputStream(in);
		// The file name is the last path segment with dots and colons replaced; for example,
		// "/live/ch1.ts" becomes "ch1-ts", written to "ch1-ts.ts".
		if (recording) {
			recordName = url.getPath();
			recordName = recordName.substring(recordName.lastIndexOf("/") + 1);
			recordName = recordName.replace(".", "-");
			recordName = recordName.replace(":", "_");
			DSJUtils.logln(2, "recording to " + recordName + ".ts");
			try {
				// If the file cannot be opened, fileOut stays unset; later writes sit in try
				// blocks that ignore the resulting exception.
				fileOut = new FileOutputStream(recordName + ".ts");
			} catch (Exception e) {}
		}
		// TcpReader sets running and lowers pmtLimit before it starts reading, so processPacket
		// already sees HTTP settings when awaitStreamInfo begins polling.
		TcpReader tcpRecv = new TcpReader(url);
		(new Thread(tcpRecv)).start();
		awaitStreamInfo();
	}

	/**
	 * class constructor for UDP capture - explicit PIDs
	 *
	 * @param localHost the IP address to bind to
	 * @param port the port to read from
	 * @param pids  an array holding the PMT PID at index 0, video PID and stream type at 2 and 3, audio PID and stream type at 4 and 5
	 * @param flags configuration flags
	 * @param pcl an implementation of PropertyChangeListener to listen for system events
	 * @exception Exception on error while opening the Socket
	 */
	public TSNetworkSource(String localHost, int port, int[] pids, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		path = localHost + ":" + String.valueOf(port);
		sourceType = TSNET;
		transport = PULL;
		this.pcl = pcl;
		this.pids = new int[8];

		// Copies at most eight entries; a shorter array leaves the remaining slots 0 rather than
		// -1, for example {0x100, 0, 0x101, 0x02, 0x102, 0x03} gives PMT 0x100, video 0x101 and
		// audio 0x102.
		System.arraycopy(pids, 0, this.pids, 0, Math.min(8, pids.length));
		// A non-positive PMT entry becomes 0 and pmtPid stays -1; a positive one fixes the PMT PID
		// that selectPmt looks for.
		if (this.pids[0] <= 0)
			this.pids[0] = 0;
		else
			pmtPid = this.pids[0];
		if (this.pids[1] < 0)
			this.pids[1] = 0;
		// Rejects the array when the PMT PID, the video stream type and the audio stream type are
		// all unset.
		if (this.pids[0] <= 0 && this.pids[3] <= 0 && this.pids[5] <= 0) {
			throw new DSJException("invalid PIDs", DSJException.E_INVALID_ARG);
		}
		// With pidsGiven, awaitStreamInfo marks PIDs and types known as soon as the packet size
		// has been measured, without waiting for a PMT.
		this.pidsGiven = true;
		outData = new byte[outBufferSize];
		rawBuffer = new byte[udpPacketSize];

		monitorPat = ((flags & MONITOR_PAT) != 0);
		nativeCallbacks = ((flags & 0x00000800) != 0);
		resolvePrograms = (flags & 0x00000010) != 0;
		recording = (flags & RECORD) != 0;
		recordName = localHost + ":" + String.valueOf(port) + ".ts";
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);
		audioStreamIndex = defaultAudioStreamIndex;

		openSocket(port, localHost);
	}

	/**
	 * class constructor for a transport stream read from a pipe
	 *
	 * @param streamFilter the SegmentSource that feeds the pipe
	 * @param is the stream piping TS packets from streamFilter
	 * @param flags configuration flags
	 * @param pcl an implementation of PropertyChangeListener to listen for system events
	 * @exception Exception on error while opening Stream
	 */
	TSNetworkSource(HttpSegmentSource streamFilter, InputStream is, int flags, PropertyChangeListener pcl) throws Exception {
		super();
		sourceType = TSNET;
		this.pcl = pcl;
		// Errors found while waiting go back to this parent through reportError instead of being
		// thrown.
		parentSource = streamFilter;
		datagramMode = false;
		pipeMode = true;
		transport = PULL;
		pids = new int[8];
		outData = new byte[outBufferSize];
		rawBuffer = new byte[udpPacketSize];
		for (int i = 0; i < pids.length; i++)
			pids[i] = -1;
		monitorPat = (flags & MONITOR_PAT) != 0;
		nativeCallbacks = ((flags & 0x00000800) != 0);

		resolvePrograms = (flags & 0x00000010) != 0;
		recording = (flags & RECORD) != 0;
		// Doubles this source's wait budget for every awaitStreamInfo phase.
		TIMEOUT <<= 1;
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		if (is instanceof BufferedInputStream) bufIn = (BufferedInputStream)is;
		else bufIn = new BufferedInputStream(is);
		// The stream must be a PipedInputStream, or this cast throws; the pipe is closed together
		// with bufIn when the receiver ends.
		pipe = (PipedInputStream) is;
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);
		audioStreamIndex = defaultAudioStreamIndex;
		// The RawReceiver constructor sets running and sets initCount to 10, so processPacket
		// skips its warm-up discard for piped input.
		rawReceiver = new RawReceiver();
		Thread recvThread = new Thread(rawReceiver);
		recvThread.start();

		awaitStreamInfo();
	}

	/**
	 * Use this method to set the socket's internal receive buffer size and the internal buffer size for data processing.<br>
	 *
	 * @param socketBufSize the size of the socket's internal receive buffer; overrides default (32678)
	 * @param internalBufSize the size of the internal buffer for data processing; overrides default (1316); rounded down to a multiple of 1316
	 */
	public static void setBufferSizes(int socketBufSize, int internalBufSize) {
		// -1, or any value below 1316, keeps the current size; the internal size is rounded down
		// to a multiple of 1316, for example 5000 becomes 3948 (three packets of 1316).
		if (socketBufSize != -1 && socketBufSize >= 1316) socketBufferSize = socketBufSize;
		if (internalBufSize != -1 && internalBufSize >= 1316) {
			outBufferSize = internalBufSize;
			if (internalBufSize % 1316 != 0) {
				outBufferSize -= outBufferSize % 1316;
			}
		}
	}

	/**
	 * Allows to override default behaviour of looking for the first track in a transport stream
	 * during automatic stream type determination.
	 *
	 * @param index the index of the track to use, i.e. 0 = first track found, 1 = second track found, etc..
	 */
	public static void setAudioStreamIndex(int index) {
		// Read only by constructors, so it applies to the next source created.
		defaultAudioStreamIndex = index;
	}

	@Override
	public DSGraph createGraph(int subType) {
		return createGraph(subType, null, null);
	}

	/**
	 *  Creates a DSGraph for the input.<br>
	 *
	 * @param subType the type of graph to create
	 * @param dsti1 an additional filter to add, may be null
	 * @param dsti2 an additional filter to add, may be null
	 * @return DSGraph  the graph object for controlling and configuring the playback
	 */
	@Override
	public DSGraph createGraph(int subType, DSFilterInfo dsti1, DSFilterInfo dsti2) {
		graph = DSGraph.createFilterGraph(subType, pcl);
		// A filter named "none" is skipped; a failure to add a filter is reported but does not
		// stop graph creation.
		if (dsti1 != null && !dsti1.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(dsti1);
			} catch (Exception e) {
				reportError(-12, 12);
			}
		}
		if (dsti2 != null && !dsti2.getName().equalsIgnoreCase("none")) {
			try {
				graph.addFilterToGraph(dsti2);
			} catch (Exception e) {
				reportError(-12, 12);
			}
		}
		if (mediaType == null) mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);

		// Only a non-MPEG-2 stream with a parsed H.264 size uses its real dimensions and frame
		// rate; everything else is configured as 720 wide with a PAL or NTSC height.
		if (!mpeg2Video && videoSize != null) {
			mediaType.configureVideoType(videoSize[0], videoSize[1], 24, (frameRate > 0 ? frameRate : pal ? 25.0f : 29.97f));
		} else {
			mediaType.configureVideoType(720, pal ? 576 : 480, 24, (pal ? 25.0f : 29.97f));
		}
		mediaType.setDataSize(outBufferSize);
		// Format block layout: 16 bytes holding the eight pids entries as big-endian 16-bit
		// values, followed by the codec header; with no header it is 22 bytes. For example,
		// pids[2] = 0x100 puts 0x01, 0x00 at offsets 4 and 5.
		byte[] fb = new byte[headerLength < 0 ? 22 : 16 + headerLength];
		for (int i = 0, j = 0; i < pids.length; i++, j += 2) {
			// j still advances for skipped slots, so with nativeCallbacks the audio PID and type
			// bytes stay zero.
			if (nativeCallbacks && (i == 4 || i == 5)) continue;
			fb[j] = (byte) (pids[i] >> 8);
			fb[j + 1] = (byte) pids[i];
		}
		// An MPEG-2 sequence header takes precedence over an MPEG-4 or H.264 header; headerLength
		// must match whichever array is copied.
		if (seqHeader != null) {
			System.arraycopy(seqHeader, 0, fb, 16, headerLength);
		}
		else if (videoHeader != null) {
			System.arraycopy(videoHeader, 0, fb, 16, headerLength);
		}
		mediaType.setFormatBlock(fb);
		cjs = graph.insertCompressedSourceFilter(2, mediaType, this);
		graph.addPropertyChangeListener(cjs);
		filters = new CompressedJavaSource[]{cjs};

		graph.setupComplete();
		// Once graphReady is set, RawReceiver stops passing blocks to processPacket.
		graphReady = true;
		// A fresh MPEG-2 parser is needed because parsePat returns early for any other parser
		// type, and deliverPacket relies on parsePat for PAT monitoring.
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		sendEvent(8);
		return graph;
	}

	/**
	 *	Closes the Reader.
	 *
	 * @param hurry if true, stops reading Samples immediately
	 */
	@Override
	public void closeSource(boolean hurry) {
		// A second call does nothing once closed is set.
		if (closed) return;
		DSJUtils.logln(3, "TSNetworkSource close");
		try {
			cjs.shutDown(hurry);
		} catch (Exception e) {}

		// Without hurry, only the filter is shut down; sockets, streams and the recording file
		// stay open.
		if (hurry) {
			closed = true;
			running = false;
			// Setting waitCounter to TIMEOUT ends any awaitStreamInfo loop still polling, and
			// running false stops the UDP and TCP receiver loops.
			waitCounter = TIMEOUT;

			try {
				// Gives the receiver threads time to see the new flags before their sockets are
				// closed under them.
				Thread.currentThread().sleep(50);
			} catch (Exception e) {}
			try {
				// Datagram mode closes mcsocket or ds; HTTP mode closes socket or disconnects
				// httpConn; pipe mode leaves the pipe to the RawReceiver.
				if (datagramMode) {
					if (multicastMode)
						mcsocket.close();
					else
						ds.close();
				} else if (!pipeMode) {
					if (socket != null)
						socket.close();
					else if (httpConn != null)
						httpConn.disconnect();
				}
			} catch (Exception e) {
				DSJUtils.logErr(1, e, "TSNetwork closeSource");
			}
			try {
				bufIn.close();
			} catch (Exception e) {}
			sendEvent(12);
			if (recording) {
				try {
					fileOut.close();
				} catch (Exception e) {}
			}
		}
		try {
			Thread.currentThread().sleep(50);
		} catch (Exception e) {}
	}

	/**
	 *  retrieve a list with the types of streams found in this source
	 *
	 * @return   DSMediaType the Mediatype of the reader
	 */
	@Override
	public DSMediaType[] getMediaTypes() {
		if (mediaType != null)
			return new DSMediaType[]{mediaType};
		else
			return null;
	}

	private void openSocket(int port, String localAddress) throws Exception {
		sendEvent(1);
		// A multicast address joins the group on a MulticastSocket; any other address binds a
		// plain datagram socket to that local address.
		if (DSJUtils.isMulticast(localAddress)) {
			multicastMode = true;
			mcsocket = new MulticastSocket(port);
			if (theInterface != null) {

				Enumeration e = theInterface.getInetAddresses();
				// Uses the first address of the configured interface for outgoing multicast
				// membership.
				InetAddress ia = (InetAddress) e.nextElement();
				mcsocket.setInterface(ia);
				DSJUtils.logln(2, "TS multicast, using interface: " + theInterface);
			}
			address = InetAddress.getByName(localAddress);
			mcsocket.setReuseAddress(true);
			// The 500 ms receive timeout lets UdpReceiver and read() regain control regularly
			// instead of blocking forever.
			mcsocket.setSoTimeout(500);
			mcsocket.joinGroup(address);
			mcsocket.setReceiveBufferSize(socketBufferSize);
		} else {
			ds = new DatagramSocket(port, InetAddress.getByName(localAddress));
			ds.setReuseAddress(true);
			ds.setSoTimeout(500);
			ds.setReceiveBufferSize(socketBufferSize);
		}
		if (recording) {
			try {
				// This recording is named after the address alone, not after recordName.
				fileOut = new FileOutputStream(localAddress + ".ts");
			} catch (Exception e) {}
		}
		// The single packet object, with a 2632-byte buffer, is shared by UdpReceiver and read().
		byte[] buf = new byte[2632];
		packet = new DatagramPacket(buf, buf.length);

		UdpReceiver udpRecv = new UdpReceiver();
		(new Thread(udpRecv)).start();

		awaitStreamInfo();
	}

	/**
	 * Runs on the constructor thread in phases: PIDs, then stream types, then the video probe,
	 * then the codec headers, then other programs. Each phase polls its flag every 100 ms and adds
	 * 100 to waitCounter until the flag is set or TIMEOUT is reached; a negative waitCounter set
	 * by processPacket lengthens the current phase.
	 */
	private void awaitStreamInfo() {
		sendEvent(2);

		while (!pesPidsKnown && waitCounter < TIMEOUT) {
			// processPacket stores a negative size when the first blocks do not parse as TS
			// packets.
			if (tsPacketSize < 0) {
				reportError(DSJException.E_MPG_NO_TS, "Not a transport stream");
				return;
			}
			try {
				waitCounter += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) {}
			// running turns false when the source is closed or the receiver stops, and the method
			// then returns without reporting.
			if (!running) return;
			if (pidsGiven && tsPacketSize > 0) {
				pesPidsKnown = true;
				streamTypesKnown = true;
				applyStreamTypes();
			}
		}
		// After the loop, the PIDs count as known if a PMT was parsed, if a video or audio PID was
		// set, or if nativeCallbacks is on.
		pesPidsKnown = pmtFound || pids[2] > 0 || pids[4] > 0 || nativeCallbacks;

		if (!pesPidsKnown) {
			running = false;
			if (!closed) reportError(DSJException.E_MPG_NO_PID, "Timeout! Could not determine PES PIDs");
			return;
		}

		// With a video PID but no audio PID from a PMT, audio is guessed at the video PID plus
		// one; processPacket also tries the video PID minus one and clears audioRescan when it
		// succeeds or gives up.
		if (!pmtFound && pids[2] > 0 && pids[4] == -1 && !nativeCallbacks) { //video-stream without audiopid?
			pids[4] = pids[2] + 1;
			audioRescan = true;
			DSJUtils.logln("no audio pid found, rescanning with video pid+/-1");
			while (audioRescan && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
				if (!running) return;
			}
		}
		// Each phase starts with a fresh budget.
		waitCounter = 0;
		if (!streamTypesKnown) DSJUtils.logln(1, "TSNetworkSource: got PES PIDs, reading streamTypes");
		while (!streamTypesKnown && waitCounter < TIMEOUT) {
			try {
				waitCounter += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) {}
		}
		// Fails only when the budget ran out while both the video and audio stream types are still
		// unset.
		if (!checkTimeout(pids[3] <= 0 && !nativeCallbacks && pids[5] <= 0)) {
			if (!closed) reportError(DSJException.E_MPG_NO_PID, "Timeout! Could not determine PES PIDs");
			return;
		}
		pesPidsKnown = true;


		if (!videoStreamKnown) {
			while (!videoStreamKnown && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
		}
		waitCounter = 0;
		logPids();
		sendEvent(5);

		// The MPEG audio parser is the default; the AC3 and AAC branches below replace it.
		if (pids[4] > 0 && pids[5] > 0) {
			audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		}
		if (mpeg2Video) {
			DSJUtils.logln(1, "TSNetworkSource: found MPEG2 stream, waiting for extension header");
			while (!extensionHeaderFound && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			waitCounter = 0;
			if (pids[4] > 0 && !nativeCallbacks) {
				if (!ac3Audio) {
					DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");
					// MPEG audio headers get only a quarter of the budget; on failure, fixed
					// default values are stored instead of an error.
					while (!mpaHeaderFound && waitCounter < TIMEOUT / 4) {
						try {
							waitCounter += 100;
							Thread.currentThread().sleep(100);
						} catch (InterruptedException ie) {}
					}
					if (!mpaHeaderFound) {
						DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
						pids[6] = 0xfffa;
						pids[7] = 0x1445;
						mpaHeaderFound = true;
					}
				} else { //AC3
					DSJUtils.logln(1, "TSNetworkSource: waiting for ac3 header");
					// Parser type 17 is the one processPacket's AC3 branch also uses.
					audioParser = BitstreamParser.createForType(17);
					while (!ac3HeaderFound && waitCounter < TIMEOUT) {
						try {
							waitCounter += 100;
							Thread.currentThread().sleep(100);
						} catch (InterruptedException ie) {}
					}
					if (!checkTimeout(ac3HeaderFound)) {
						reportError(-1240, "TSNetworkSource: TIMEOUT! AC3 headers not found");
						return;
					}
					waitCounter = 0;
				}
			}
			// Without a video PID the method returns here, skipping the sequence header wait, the
			// later phases and the final running reset.
			if (pids[2] < 0) return;
			waitCounter = 0;
			DSJUtils.logln(1, "TSNetworkSource: waiting for sequence header");
			while (!sequenceHeaderFound && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			// A missing sequence header is only logged; createGraph then uses a 22-byte format
			// block.
			if (!sequenceHeaderFound) {
				DSJUtils.logln(1, "no sequenceHeader found!!");
			}
		}
		if (mpeg4Video) {
			if (streamParser.getType() != BitstreamParser.MPEG4)
				streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			// H.264 needs a separate AVC parser for SPS and PPS extraction.
			if (pids[3] == 0x1b && videoParser == null) videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			if (!videoHeaderFound) DSJUtils.logln(1, "TSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while (!videoHeaderFound && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			if (!checkTimeout(videoHeaderFound)) {
				reportError(DSJException.E_MP4_NO_VOL, "TIMEOUT! video_object_layer / SPS info not found");
				return;
			}
			waitCounter = 0;
			// MPEG audio alongside MPEG-4 or H.264 video gets the same quarter-budget wait and
			// fallback defaults as in the MPEG-2 branch.
			if (pids[4] > 0 && !aacAudio && !ac3Audio && !nativeCallbacks) {
				DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");
				while (!mpaHeaderFound && waitCounter < TIMEOUT / 4) {
					try {
						waitCounter += 100;
						Thread.currentThread().sleep(100);
					} catch (InterruptedException ie) {}
				}
				if (!mpaHeaderFound) {
					DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
					pids[6] = 0xfffa;
					pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
		}
		// AAC and AC3 headers are required: a timeout here is an error, not a fallback.
		if (aacAudio && !nativeCallbacks) {
			audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
			while (!aacHeaderFound && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			if (!checkTimeout(aacHeaderFound)) {
				reportError(-1240, "TSNetworkSource: TIMEOUT! AAC headers not found");
				return;
			}
			waitCounter = 0;
		}
		if (ac3Audio && !nativeCallbacks) {
			audioParser = BitstreamParser.createForType(17);
			while (!ac3HeaderFound && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			if (!checkTimeout(ac3HeaderFound)) {
				reportError(-1240, "TSNetworkSource: TIMEOUT! AC3 headers not found");
				return;
			}
			waitCounter = 0;
		}
		// Waits until every program listed in the PAT has its streams resolved, then turns
		// resolution off so processPacket stops trying.
		if (resolvePrograms) {
			DSJUtils.logln(1, "TSNetworkSource: resolving additional programs");
			while (programsResolved < programList.size() && waitCounter < TIMEOUT) {
				try {
					waitCounter += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) {}
			}
			resolvePrograms = false;
		}
		sendEvent(6);

		// In PULL mode this stops the UdpReceiver and TcpReader loops, so from now on read() takes
		// the socket or stream data directly; RawReceiver checks closed instead and keeps running.
		if (transport == PULL) running = false;
	}

	/**
	 * Returns false only when the budget is exhausted and the awaited condition failed, and in
	 * that case stops the receivers and logs the PIDs found so far.
	 */
	private boolean checkTimeout(boolean succeeded) {
		if (waitCounter >= TIMEOUT && !succeeded) {
			running = false;
			logPids();
			return false;
		}
		return true;
	}

	private void reportError(int error, String errString) {
		// In pipe mode the error is passed to the parent source after closing the receiver;
		// otherwise the exception propagates out of the constructor that called awaitStreamInfo.
		if (pipeMode) {
			rawReceiver.closeReceiver();
			fireEvent(new String[]{String.valueOf(parentSource.getID()), "0",	String.valueOf(error), errString}, 152);
			parentSource.childSourceClosed(error, errString);
		} else {
			throw new DSJException(errString, error);
		}
	}

	private void logPids() {
		if (pesPidsKnown || streamTypesKnown) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: " + DSJUtils.decHex(pids[0]));
			DSJUtils.logln(2, "video PID: " + DSJUtils.decHex(pids[2]) + ", streamtype: " + DSJUtils.decHex(pids[3]));
			DSJUtils.logln(2, "audio PID: " + DSJUtils.decHex(pids[4]) + ", streamtype: " + DSJUtils.decHex(pids[5]));
		}
	}

	/**
	 * Retrieves the PMT PID of the stream.
	 *
	 * @return the PMT PID
	 *
	 */
	public int getPMT_PID() {
		return pids[0];
	}

	/**
	 * Retrieves an array containing the video and audio PIDs of the currently selected stream.
	 *
	 * @return an array consisting of [0] video PID and [1] audio PID
	 *
	 */
	public int[] getProgramPIDs() {
		// Entries are -1 while unknown, and the audio entry is -2 after a failed audio rescan.
		return new int[]{pids[2], pids[4]};
	}

	/**
	 * Retrieves an array containing the video and audio stream types of the currently selected stream.
	 *
	 * @return an array consisting of [0] video stream type and [1] audio stream type
	 *
	 */
	public int[] getStreamTypes() {
		return new int[]{pids[3], pids[5]};
	}

	/**
	 * Retrieves an array of MPEGProgram objects describing contained programs and streams.
	 *
	 * @return an array of MPEGProgram objects
	 *
	 */
	public MPEGProgram[] getPrograms() {
		// Returns a snapshot array; later programs added by parsePat are not reflected in it.
		MPEGProgram[] programs = new MPEGProgram[programList.size()];
		programList.copyInto(programs);
		return programs;
	}

	/**
	 *  Broadcast the MPEGProgram
	 *
	 * @param host destination host
	 * @param mpp MPEGPrograms to include
	 * @param flags configuration flags
	 * @exception Exception  if the graph is null or inactive
	 */
	public void broadcast(String host, MPEGProgram[] mpp, int flags) throws Exception {
		// The sink is created only once; later calls are ignored, and a creation failure is
		// logged, not thrown. deliverPacket then feeds every block to it.
		if (graph == null || !graph.getActive()) throw new DSJException("Graph null or imactive", DSJException.E_NOT_ACTIVE);
		try {
			if (sink == null) sink = new TSNetworkSink(graph, host, mpp, flags);
		} catch (Exception e) {
			DSJUtils.logErr(2, e, "TSNetwork broadcast");
		}
	}

	/** Sets the display aspect from the H.264 SAR index, or from sarWidth:sarHeight for index 255. */
	private static void applyVideoConfig(DSMediaType mt, int width, int height, int sarIndex, int sarWidth, int sarHeight) {
		// For example, a 1440x1080 picture with index 14 ({4, 3}) sets the aspect to 5760:3240.
		int[] sar = sarIndex == 255 ? new int[] {sarWidth, sarHeight} : sarTable[sarIndex];
		mt.setExtendedField(DSMediaType.VX_ASPECT_X, width * sar[0]);
		mt.setExtendedField(DSMediaType.VX_ASPECT_Y, height * sar[1]);
	}

	@Override
	public String getServerInfo() {
		return path;
	}

	@Override
	final int queuedSampleCount() {
		// Only pipe mode queues samples; a failure while counting yields 0.
		if (!pipeMode) return 0;
		try {
			return rawReceiver.queueSize();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Called by the receiver thread for each raw block, with len valid bytes. Each call advances
	 * at most one discovery step (packet size, PAT and PMT, stream types, video probe, codec
	 * headers) and returns. Once everything is known, it resolves other programs and, in push
	 * mode, forwards the block. Any exception is logged and the block is dropped.
	 */
	final void processPacket(byte[] data, int len) {
		// initCount starts at -1, so the first eleven calls (values -1 through 9) are discarded.
		if (initCount++ < 10) return;
		if (initCount == 10) retryCount = 0;
		try {
			if (!pesPidsKnown) {
				// The size is measured only on blocks starting with the 0x47 sync byte; retryCount
				// must pass 10, so the twelfth measurement is the one stored.
				if (tsPacketSize == 0 && data[0] == 0x47) {
					int size = streamParser.parseInt(BitstreamParser.TS_PKT, data, 0, len, BitstreamParser.TS_SYNC_WIDTH);
					// A failed parse of a short block (192 bytes or less) takes the block length
					// as the packet size; a failed parse of a longer block stays negative and is
					// reported as not TS.
					if (size < 0 && len <= 192) size = len;
					if (retryCount++ > 10) {
						tsPacketSize = size;
						retryCount = 0;
					}
					return;
				}
				// retryCount is reset on each pass while the PAT is being sought, so the fallback
				// count below only advances once a PMT PID is known.
				if (pids[0] < 0) { //first we need a PMT pid
					parsePat(data);
					retryCount = 0;
					if (pids[0] > 0) pesPidsKnown = selectPmt(data);
				} else {
					pesPidsKnown = selectPmt(data);
				}

				// After pmtLimit packets without a PMT, PIDs are read from the packets seen; they
				// count as known only when the PMT, video and audio slots are all non-negative.
				if (retryCount++ > pmtLimit && !pesPidsKnown) {
					// Logs once, on the first fallback attempt.
					if (retryCount == pmtLimit + 2) DSJUtils.logln(1, "no PMT table found, trying to read from seen PIDs");
					pids = streamParser.fillValues(BitstreamParser.TS_PKT, data, 0, len, BitstreamParser.TS_PES_PIDS, pids);
					pesPidsKnown = (pids[0] >= 0 && pids[2] >= 0 && pids[4] >= 0);
					if (pesPidsKnown) updateStreamFlags();
				}
				if (pesPidsKnown) retryCount = 0;
				return;
			} //~pesPidsKnown

			// The audio guess is tried for up to 70 packets, and after 35 the video PID minus one
			// is tried unless that is the PMT PID. For video 0x100, the guess is 0x101 first and
			// then 0xFF. Giving up stores -2.
			if (audioRescan) {
				if (retryCount++ > 70) {
					audioRescan = false;
					retryCount = 0;
					pids[4] = -2;
					updateStreamFlags();
				} else {
					boolean belowVideoFree = (((pids[2] - 1) != pids[0]));
					int audioPid = pids[4];
					if (belowVideoFree && retryCount > 35) {
						audioPid = pids[2] - 1;
					}
					// Only the first packet of each block is checked here.
					int pid = ((data[1] & 0x3f) << 8) | (data[2] & 0xff);
					if (pid == audioPid) {
						audioRescan = false;
						pids[5] = 0xc0;
						retryCount = 0;
						updateStreamFlags();
					}
				}
			} else {
				if (!streamTypesKnown) {
					// Stream types are still missing, so the PMT is parsed again with the same
					// selection rules as selectPmt.
					byte[] pmt = streamParser.getHeader(BitstreamParser.TS_PMT, data);
					if (pmt == null) return;
					streamPids = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS);
					streamTypes = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_TYPES);
					descriptorKeys = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 506);
					descriptorValues = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 507);
					if (streamPids != null && streamTypes != null) {
						for (int i = 0; i < streamPids.length; i++) {
							try {
								// As in selectPmt, the last video entry wins, and audio uses the
								// entry whose running count equals audioStreamIndex.
								if (isVideoStreamType(streamTypes[i])) {
									pids[2] = streamPids[i];
									pids[3] = streamTypes[i];
								} else if (isAudioStreamType(streamTypes[i]) && audioStreamsSeen++ == audioStreamIndex) {
									DSJUtils.logln(4, "TSNetworkSrc, using audiostream PID " + streamPids[i] + ", idx " + audioStreamIndex);
									pids[4] = streamPids[i];
									pids[5] = streamTypes[i];
								} else if (streamTypes[i] == 0x06 && (descriptorValues[i] == DSJUtils.subTypeFromFCC("HEVC") || descriptorValues[i] == DSJUtils.subTypeFromFCC("CVEH"))) {
									pids[2] = streamPids[i];
									pids[3] = descriptorValues[i];
								}
							} catch (Exception e) {
								DSJUtils.logErr(2, e, "TSNetwork readPIDs");
							}
						}
						// Known once every PID that is set has a non-negative stream type.
						streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);

						if (!streamTypesKnown) { //try to read stream types from detected pids
							// As a fallback, the type is taken from the stream id byte of a start
							// packet for each PID in this block.
							pids[3] = findStreamType(data, pids[2]);
							pids[5] = findStreamType(data, pids[4]);
							streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
						}
						//catch non-handeled MPEG2 streams
						if (pids[3] == 0x01 || pids[3] == 0x02) mpeg2Video = true;
						else if (pids[3] == 0x10 || pids[3] == 0x1b) {
							// MPEG-4 and H.264 types switch to the MPEG-4 parser, and -TIMEOUT
							// doubles the waiting budget for the header phase.
							mpeg4Video = true;
							streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
							waitCounter = -TIMEOUT;
						} else if (pids[3] >= 0xe0 && pids[3] <= 0xef) {
							// 0xe0 alone is ambiguous and is probed for an MPEG-4 VOP below; the
							// rest of the 0xe0 to 0xef range is treated as MPEG-2.
							if (pids[3] == 0xe0) {
								videoStreamKnown = false;
								streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
								waitCounter = -TIMEOUT;
							} else mpeg2Video = true;
						}
					}
					return;
				}
				// Probes up to 51 blocks for an MPEG-4 VOP; finding none falls back to MPEG-2.
				if (!videoStreamKnown) {
					byte[] vs = streamParser.getHeader(BitstreamParser.MPEG4_VOP, data);
					videoStreamKnown = (vs != null || retryCount++ > 50);
					if (videoStreamKnown) {
						mpeg4Video = (vs != null);
						if (mpeg4Video) {
							pids[3] = 0x10;
							// MPEG-4 output is sent in 1316-byte blocks; outBufferSize is static,
							// so this also changes the size for sources created later.
							if (outBufferSize != udpPacketSize) {
								outBufferSize = udpPacketSize;
								outData = new byte[outBufferSize];
							}
						} else mpeg2Video = true;
						retryCount = 0;
					}
					return;
				}
			}

			// MPEG-2 order: extension header, then audio header, then sequence header, one step
			// per call.
			if (mpeg2Video) {
				if (!extensionHeaderFound) {
					extHeader = streamParser.getHeader(BitstreamParser.MPEG_EXT, data);
					// After 50 misses, a fixed default extension header is used so the phase
					// always completes.
					if (++retryCount > 50) {
						DSJUtils.logln(7, "using default extension header");
						extHeader = new byte[]{0, 0, 1, (byte)0xB5, 0x14, (byte)0x82, 0, 1, 0, 0, 0, 0, 0, 0};
					}
					extensionHeaderFound = (extHeader != null);
					return;
				}
				// With nativeCallbacks the audio header phase is skipped entirely.
				if (pids[4] > 0 && !nativeCallbacks) {
					if (!ac3Audio && !mpaHeaderFound) {
						// Walks the block one TS packet at a time and reads each packet's 13-bit
						// PID from bytes 1 and 2.
						for (int i = 0; i < len; i += tsPacketSize) {
							if ((data[i] & 0xff) == 0x47) {
								int pid = ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
								if (pid == pids[4]) {
									if (audioParser == null) audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
									byte[] mpah = audioParser.getHeader(BitstreamParser.MPA_HEADER, data, i, i + 188);
									if (mpah != null && (mpah[1] & 0xff) != 0xff) {
										// Packs the first four header bytes as two 16-bit values;
										// for example, bytes FF FB 90 64 give pids[6] = 0xFFFB and
										// pids[7] = 0x9064.
										pids[6] = ((mpah[0] & 0xff) << 8) | (mpah[1] & 0xff);
										pids[7] = ((mpah[2] & 0xff) << 8) | (mpah[3] & 0xff);
										if (debugLevel > 4) audioParser.parseInt(BitstreamParser.MPA_HEADER, mpah, 0, 4, -1);
										mpaHeaderFound = true;
										return;
									}
								}
							}
						}
						return;
					}
					if (ac3Audio && !ac3HeaderFound) {
						for (int i = 0; i < len; i += tsPacketSize) {
							int pid = ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
							if (pid == pids[4]) {
								byte[] acah = audioParser.getHeader(17000, data, i, i + tsPacketSize);
								if (acah != null) {
									DSJUtils.dump(3, "AC3 frame header", acah);
									// pids[6] takes the top two bits of the fifth header byte, for
									// example 0x50 gives 1; pids[7] is a value parsed from the
									// header.
									pids[6] = (acah[4] & 0xFF) >> 6;
									pids[7] = audioParser.parseInt(17000, acah, 0, acah.length, 17053);
									ac3HeaderFound = true;
									return;
								}
							}
						}
						return;
					}
				}

				if (!sequenceHeaderFound) {
					// Each packet on the video PID is copied into its own array before the search,
					// so a header that runs past one packet is not found.
					for (int i = 0; i < len && seqHeader == null; i += tsPacketSize)
						if ((((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff)) == pids[2]) seqHeader = streamParser.getHeader(BitstreamParser.MPEG_SEQ, Arrays.copyOfRange(data, i, i + tsPacketSize));
					sequenceHeaderFound = (seqHeader != null);
					if (sequenceHeaderFound) {
						// Indices 1 to 3 map to 1:1, 4:3 and 16:9 through aspectRatios, so index 2
						// gives 4:3; other values leave the aspect unset.
						int par = streamParser.parseInt(BitstreamParser.MPEG_SEQ, seqHeader, 0, seqHeader.length, BitstreamParser.SEQ_AR_IX);
						if (par > 0 && par < 4) {
							mediaType.setExtendedField(DSMediaType.VX_ASPECT_X, aspectRatios[par][0]);
							mediaType.setExtendedField(DSMediaType.VX_ASPECT_Y, aspectRatios[par][1]);
						}
						// headerLength sizes the format block in createGraph and deliverPacket.
						headerLength = seqHeader.length;
					}
					return;
				}
			} else {
				if (mpeg4Video && !videoHeaderFound) {
					if (pids[3] == 0x10) {		// MPEG4
						// In pipe mode the saved first block is searched first, since the current
						// block may not contain the VOL.
						if (firstPacket != null) {
							videoHeader = streamParser.getHeader(BitstreamParser.MPEG4_VOL, firstPacket);
						}
						if (videoHeader == null) {
							videoHeader = streamParser.getHeader(BitstreamParser.MPEG4_VOL, data);
						}

						videoHeaderFound = (videoHeader != null);
						if (videoHeaderFound) {
							headerLength = streamParser.parseInt(BitstreamParser.MPEG4_VOL, videoHeader, BitstreamParser.VOL_LENGTH);
							if (headerLength < 0) headerLength = videoHeader.length;
							// The first byte of the stored header is overwritten with its length.
							videoHeader[0] = (byte) headerLength;
						}
					} else if (pids[3] == 0x1b) {	// h.264
						byte[] sps = null;
						if (firstPacket != null) {
							sps = videoParser.getHeader(7, firstPacket, 0);
							byte[] pps = videoParser.getHeader(8, firstPacket, 0);
							if (sps != null && pps != null) {
								// Layout: byte 0 is reserved (later holding the SAR index), the
								// SPS starts at 1, one byte separates it from the PPS. With a
								// 20-byte SPS and a 5-byte PPS, the array is 27 bytes with the PPS
								// at 22.
								byte[] combo = new byte[sps.length + pps.length + 2];
								System.arraycopy(sps, 0, combo, 1, sps.length);
								System.arraycopy(pps, 0, combo, 2 + sps.length, pps.length);
								// If emulation prevention bytes are reported, they are stripped
								// before any field is parsed.
								int fmtFix = videoParser.parseInt(BitstreamParser.EMUL_PREV_BIT, combo, 0, combo.length, -1);
								if ( fmtFix > 0 ) {
									combo = videoParser.transform(combo, BitstreamParser.EMUL_PREV_BIT);
								}
								DSJUtils.dump(5, "fs sps_pps ", combo, 0, combo.length);
								if (DSEnvironment.getDebugLevel() > 4) videoParser.parseInt(104, combo, 5, combo.length, -1);
								int picWid = videoParser.parseInt(104, combo, 5, combo.length, BitstreamParser.AVC_WIDTH_MBS);
								int picHei = videoParser.parseInt(104, combo, 5, combo.length, BitstreamParser.AVC_HEIGHT_MBS);
								int fMbOnly = videoParser.parseInt(104, combo, 5, combo.length, 8037);
								int fCrFlag = videoParser.parseInt(104, combo, 5, combo.length, 8040);

								// Sizes are macroblock counts plus one, times 16, and the height
								// doubles when fMbOnly is 0. For example, 119 and 67 with fMbOnly
								// 1 give 1920x1088, and with fCrFlag set and tab = 8 the height
								// becomes 1080.
								videoSize = new int[]{(picWid + 1) << 4 , ((picHei + 1) << 4) * (2 - fMbOnly)};
								if (fCrFlag > 0) {
									int tal = 2 * videoParser.parseInt(104, combo, 5, combo.length, 8041);
									int tar = 2 * videoParser.parseInt(104, combo, 5, combo.length, 8042);
									videoSize[0] -= tal + tar;
									int tat, tab;
									if (fMbOnly > 0) {
										tat = 2 * videoParser.parseInt(104, combo, 5, combo.length, 8043);
										tab = 2 * videoParser.parseInt(104, combo, 5, combo.length, 8044);
									} else {
										tat = 4 * videoParser.parseInt(104, combo, 5, combo.length, 8043);
										tab = 4 * videoParser.parseInt(104, combo, 5, combo.length, 8044);
									}
									videoSize[1] -= tat + tab;
								}
								// Indices 1 to 15 use sarTable and are also stored in byte 0; 255
								// reads explicit width and height values; anything else leaves the
								// aspect unset.
								int tarIdx = videoParser.parseInt(104, combo, 5, combo.length, 8060);
								if (tarIdx > 0 && tarIdx < 16) {
									combo[0] = (byte) tarIdx;
									applyVideoConfig(mediaType, videoSize[0], videoSize[1], tarIdx, -1, -1);
								} else if (tarIdx == 255) {
									applyVideoConfig(mediaType, videoSize[0], videoSize[1], tarIdx,
											videoParser.parseInt(104, combo, 5, combo.length, 8038),
											videoParser.parseInt(104, combo, 5, combo.length, 8039) );
								}
								videoHeader = combo;
								int timeScale =  videoParser.parseInt(104, combo, 5, combo.length, 8049);
								// The parsed value is divided by 100, so 5000 gives 50 fps; zero
								// or negative leaves the rate unknown.
								frameRate = timeScale > 0 ? (float)timeScale / 100f : -1;
								headerLength = videoHeader.length;
								videoHeaderFound = true;
							}
						}
						// The saved block was enough; otherwise the current block is scanned.
						if (videoHeaderFound) return;

						// The inner while moves i byte by byte to the next sync byte, so a
						// misaligned block is still read packet by packet.
						for (int i = 0; i < len; i += tsPacketSize) {
							while (i < len - tsPacketSize && (data[i] & 0xff) != 0x47) i++; // resync to the next sync byte
							int pid = ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
							if (pid == pids[2]) {
								// Scans each video packet for start codes and inspects the NAL
								// unit found at each one.
								for (int k = i; k < i + tsPacketSize - 3; k++) {
									if (DSJUtils.MPEGStart(data, k)) {
										byte[] packetLine = videoParser.getHeader(102, data, k);
										if (videoHeader == null && packetLine != null && (packetLine[0] != 0x47)) {
											int nalFlag = videoParser.parseInt(102, packetLine, 0, 1, BitstreamParser.AVC_NAL_NRI);
											int nalType = videoParser.parseInt(102, packetLine, 0, 1, BitstreamParser.AVC_NAL_TYPE);
											int nalLen  = videoParser.parseInt(102, packetLine, 0, 1, 8002);
											// Only an SPS NAL with a non-zero nalFlag is used, and
											// only while no header has been stored yet; its SPS
											// and PPS are extracted and sized exactly as above.
											if (nalType == 7 && nalFlag != 0) {
												byte[] sps_pps = videoParser.getHeader(105, data, nalLen + 1);
												int fmtFix = videoParser.parseInt(BitstreamParser.EMUL_PREV_BIT, sps_pps, 0, sps_pps.length, -1);
												if ( fmtFix > 0 ) {
													sps_pps = videoParser.transform(sps_pps, BitstreamParser.EMUL_PREV_BIT);
												}
												DSJUtils.dump(5, "sps_pps ", sps_pps, 0, sps_pps.length);
												int picWid = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, BitstreamParser.AVC_WIDTH_MBS);
												int picHei = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, BitstreamParser.AVC_HEIGHT_MBS);
												int fMbOnly = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8037);
												int fCrFlag = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8040);

												videoSize = new int[]{(picWid + 1) << 4 , ((picHei + 1) << 4) * (2 - fMbOnly)};
												if (fCrFlag > 0) {
													int tal = 2 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8041);
													int tar = 2 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8042);
													videoSize[0] -= tal + tar;
													int tat, tab;
													if (fMbOnly > 0) {
														tat = 2 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8043);
														tab = 2 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8044);
													} else {
														tat = 4 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8043);
														tab = 4 * videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8044);
													}
													videoSize[1] -= tat + tab;
												}
												int tarIdx = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8060);
												if (tarIdx > 0 && tarIdx < 16) {
													sps_pps[0] = (byte) tarIdx;
													applyVideoConfig(mediaType, videoSize[0], videoSize[1], tarIdx, -1, -1);
												} else if (tarIdx == 255) {
													applyVideoConfig(mediaType, videoSize[0], videoSize[1], tarIdx,
															videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8038),
															videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8039) );
												}
												videoHeader = sps_pps;
												int timeScale =  videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8049);
												frameRate = timeScale > 0 ? (float)timeScale / 100f : -1;
												headerLength = videoHeader.length;
												videoHeaderFound = true;
											}
										}
									}
								}
							}
						}
					}
					return;
				}
				// AAC parameters come from the ADTS header of the first matching audio packet.
				if (aacAudio && !aacHeaderFound) { // eventually do aac headers
					for (int i = 0; i < len; i += tsPacketSize) {
						int pid = ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
						if (pid == pids[4]) {
							if (audioParser == null) audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
							byte[] adts = audioParser.getHeader(3, data, i, i + tsPacketSize);
							if (adts != null) {
								// 1 is added to the parsed value, so a parsed 1 gives object type
								// 2.
								int audioObjectType = 1 + audioParser.parseInt(3, adts, 0, adts.length, 5214);
								int sampleFrequencyIndex = audioParser.parseInt(3, adts, 0, adts.length, 5215);
								int channelConfiguration = audioParser.parseInt(3, adts, 0, adts.length, 5217);
								if (audioObjectType > 0 && sampleFrequencyIndex >= 0 && channelConfiguration >= 0) {
									// Packs the values into two bytes: object type 2, frequency
									// index 4 and channel configuration 2 give 0x12 and 0x10, so
									// pids[6] = 0x1210 and pids[7] = 0.
									pids[6] = ((audioObjectType << 3) | (sampleFrequencyIndex >> 1) ) << 8 | (((sampleFrequencyIndex & 1) << 7) | (channelConfiguration << 3));
									pids[7] = 0;
									aacHeaderFound = true;
									if (debugLevel > 4) {
										DSJUtils.dump("aac header", adts);
										audioParser.parseInt(3, adts, 0, adts.length, -1);
										byte[] dca = new byte[4];
										dca[0] = (byte) ((audioObjectType << 3) | (sampleFrequencyIndex >> 1) );
										dca[1] = (byte) (((sampleFrequencyIndex & 1) << 7) | (channelConfiguration << 3));
										audioParser.parseInt(BitstreamParser.AAC_ASC, dca, 0, 4, -1);
									}
									return;
								}
							}
						}
					}
					return;
				}
				// This loop walks data.length rather than len, and sleeps 2 ms for each packet on
				// the audio PID.
				if (ac3Audio && !ac3HeaderFound) {
					for (int i = 0; i < data.length; i += tsPacketSize) {
						int pid = ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
						if (pid == pids[4]) {
							try { Thread.sleep(2); } catch (Exception e) {}
							if (audioParser == null) audioParser = BitstreamParser.createForType(17);
							byte[] acah = audioParser.getHeader(17000, data, i, i + tsPacketSize);
							if (acah != null) {
								DSJUtils.dump(3, "AC3 frame header", acah);
								pids[6] = (acah[4] & 0xFF) >> 6;
								pids[7] = audioParser.parseInt(17000, acah, 0, acah.length, 17053);
								ac3HeaderFound = true;
								return;
							}
						}
					}
					return;
				}
			}
			// Runs only once every header phase is complete, since each earlier phase returns
			// early.
			if (resolvePrograms && programsResolved < programList.size()) resolveProgramStreams(data);
			// Marks that all discovery steps have been passed at least once.
			streamScanned = true;

			// In push mode every block goes straight to the filter with an increasing sample
			// index; in PULL mode read() supplies the data instead.
			if (transport != PULL) {
				cjs.putSample(new JSampleBuffer(data, 0, data.length, -1, sampleIndex++, -1, 0));
			}

		} catch (Exception e) {
			// Any exception, such as an index running past a short block, drops only this block.
			DSJUtils.logErr(2, e, "TSNetwork - processNWData");
		}
	}

	/**
	 *  Not for external use.
	 */
	@Override
	public byte[] read() {
		// Called by the filter in PULL mode after awaitStreamInfo has stopped the receiver
		// threads, so the socket, stream or queue is read here directly.
		try {
			if (closed) return null;

			if (datagramMode) {
				// A datagram tail left over from the previous call goes first.
				if (carryLength > 0) {
					System.arraycopy(carryBuffer, 0, outData, 0, carryLength);
					outFill = carryLength;
					carryLength = -1;
				}
				// Keeps receiving until outData is full. With a 2632-byte buffer and 1500-byte
				// datagrams, the second datagram contributes 1132 bytes, and its last 368 are
				// carried to the next call.
				while (outFill < outData.length) {
					try {
						if (multicastMode)
							mcsocket.receive(packet);
						else
							ds.receive(packet);

					} catch (SocketTimeoutException e) {
						// After more than ten consecutive timeouts a no-data event is fired and
						// the count restarts.
						timeoutCount++;
						if (timeoutCount > 10) {
							fireEvent(new String[]{String.valueOf(getID()), "0", String.valueOf(128),
								"SocketTimeoutException: no more data received"}, 152);
							timeoutCount = 0;
						}
						// outFill is kept, so a partly filled buffer continues on the next call.
						return null;
					}
					timeoutCount = 0;
					{
						int bytes = outFill + packet.getLength() > outData.length ? outData.length - outFill : packet.getLength();
						if (outFill + packet.getLength() > outData.length) {
							carryLength = packet.getLength() - bytes;
							System.arraycopy(packet.getData(), bytes, carryBuffer, 0, carryLength);
						}
						System.arraycopy(packet.getData(), 0, outData, outFill, bytes);
						outFill += bytes;
					}
				}
				// The same outData array is returned on every call and overwritten by the next
				// one, so callers must use it before calling again.
				outFill = 0;
				deliverPacket(outData);
				return outData;
			} else if (!pipeMode) {
				// When no more than a buffer's worth is available, bytes are read one at a time,
				// blocking until the buffer is full or the stream ends; otherwise a single bulk
				// read is done.
				int da = bufIn.available();
				if (da <= outData.length) {
					int inval = 0;
					for (int i = 0; i < outData.length; i++) {
						inval = bufIn.read();
						if (inval < 0) {
							return null;
						} else {
							outData[i] = (byte) inval;
						}
					}
				} else {
					int len = bufIn.read(outData, 0, outData.length);
					if (len < 0) return null;
				}
				deliverPacket(outData);
				return outData;

			}
			// pipe mode: samples come from the raw receiver queue
			JSampleBuffer sbuf = rawReceiver.nextSample();
			// Blocks in nextSample until a block is queued or the receiver has finished.
			if (sbuf != null) {
				if (recording) {
					try {
						fileOut.write(sbuf.getSample(), 0, sbuf.getSampleLength());
						fileOut.flush();
					} catch (Exception e) {}
				}

				return sbuf.getSample();
			}
			// An empty queue with a finished receiver means end of stream, which is signalled to
			// the filter.
			DSJUtils.logln(4, "TSNet: rawRead returned null, closing");
			running = false;
			cjs.setFlag(4, 1, 1.0F);
			return null;

		} catch (Exception e) {
			// A closed socket triggers a hurried close; any other failure just yields null for
			// this call.
			if (e.toString().toLowerCase().indexOf("socket closed") != -1) {
				closeSource(true);
			}
		}
		return null;
	}

	/**
	 * Called for every block that reaches the graph, from read() or from TcpReader, before it is
	 * passed on.
	 */
	private void deliverPacket(byte[] buf) {
		// While monitoring, a PAT change triggers a new PMT search on later blocks, and once
		// found, the rebuilt format block is sent to the native demultiplexer.
		if (monitorPat) {
			if (!programChanged) parsePat(buf);
			if (programChanged) {
				pesPidsKnown = selectPmt(buf);
				if (pesPidsKnown) {
					logPids();
					// Built like the block in createGraph, except that the audio slots are always
					// filled.
					byte[] fb = new byte[headerLength < 0 ? 22 : 16 + headerLength];
					for (int i = 0, j = 0; i < pids.length; i++, j += 2) {
						fb[j] = (byte) (pids[i] >> 8);
						fb[j + 1] = (byte) pids[i];
					}
					if (seqHeader != null) {
						System.arraycopy(seqHeader, 0, fb, 16, headerLength);
					}
					else if (videoHeader != null) {
						System.arraycopy(videoHeader, 0, fb, 16, headerLength);
					}
					mediaType.setFormatBlock(fb);
					nativeConfigureDemux(graph.getID(), mediaType.getFormatBlock());
					programChanged = false;
				}
			}
		}
		if (recording) {
			try {
				fileOut.write(buf);
				fileOut.flush();
			} catch (Exception e) {}
		}
		// Each block is wrapped in a new buffer tagged with sinkMediaType.
		if (sink != null) sink.sampleReceived(new JSampleBuffer(sinkMediaType, buf));
	}

	/**
	 * Recomputes the video flags from pids[3], clearing as well as setting them. For example, 0x1b
	 * sets mpeg4Video, clears mpeg2Video, installs the MPEG-4 parser and extends the wait budget.
	 */
	private void updateStreamFlags() {
		mpeg2Video = (pids[3] == 0x01 || pids[3] == 0x02);
		mpeg4Video = (pids[3] == 0x10 || pids[3] == 0x1b);
		videoStreamKnown = pids[3] != 0xe0;
		if (mpeg4Video || !videoStreamKnown) {
			streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			waitCounter = -TIMEOUT;
		}
	}

	private void parsePat(byte[] data) {
		// PAT parsing is skipped while an MPEG-4 parser is installed; createGraph restores an
		// MPEG-2 parser.
		if (streamParser.getType() != BitstreamParser.MPEG2) return;
		byte[] pat = streamParser.getHeader(BitstreamParser.TS_PAT, data);
		if (pat == null) return;
		if (debugLevel > 4) streamParser.parseInt(BitstreamParser.TS_PAT, pat, 0, pat.length, -1);
		programPmtPids = streamParser.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PIDS);
		if (programPmtPids == null) return;
		programNumbers = streamParser.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PRG_NRS);
		for (int i = 0; i < programPmtPids.length; i++) {
			boolean known = false;
			// programList gets only PMT PIDs not already listed, so repeated PATs add no
			// duplicates.
			for (int k = 0; k < programList.size(); k++) known |= ((MPEGProgram) programList.get(k)).getPMT_PID() == programPmtPids[i];
			if (!known) programList.add(new MPEGProgram(programNumbers[i], programPmtPids[i]));
		}
		// A change is detected when the first PAT entry's PMT PID differs from the current one.
		if (monitorPat && pids[0] > 0 && (pids[0] != programPmtPids[0])) { //new program?
			DSJUtils.logln("TSNetworkSource: Program changed!");
			programChanged = true;
			programKnown = false;
			pesPidsKnown = false;
			// Clears the video and audio PIDs and types to 0 so the next PMT fills them again.
			for (int i = 2; i < 6; i++) pids[i] = 0;
		}
		if (!programKnown && debugLevel > 3) streamParser.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, -1);
		programKnown = true;
		// The first program in the PAT always becomes the current PMT PID.
		pids[0] = programPmtPids[0];
	}

	/**
	 * Returns true once a PMT for the chosen program has been parsed from data and pids updated;
	 * requires programPmtPids from parsePat when pmtPid is unset.
	 */
	private boolean selectPmt(byte[] data) {
		byte[] pmt = null;
		// Without a fixed PID, each PAT program is tried in order, and the parser parameter
		// selects which PMT PID getHeader looks for.
		if (pmtPid < 0) {
			for (int i = 0; i < programPmtPids.length; i++) {
				streamParser.setParserParameter(BitstreamParser.TS_PMT, programPmtPids[i]); // select the PMT PID to parse
				if ((pmt = streamParser.getHeader(BitstreamParser.TS_PMT, data)) != null) {
					// With several programs, a PMT whose parsed value is 0x7f is skipped for the
					// next one.
					if (programPmtPids.length > 1 && streamParser.parseInt(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 515) == 0x7f) continue;
					pids[0] = programPmtPids[i];
					DSJUtils.logln(3, "Using program: " + i + ", PMT PID: " + programPmtPids[i]);
					break;
				}
			}
		} else {
			streamParser.setParserParameter(BitstreamParser.TS_PMT, pmtPid);
			if ((pmt = streamParser.getHeader(BitstreamParser.TS_PMT, data)) != null) {
				pids[0] = pmtPid;
			}
		}

		if (pmt == null) return false;
		if (debugLevel > 3) streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, -1);

		streamPids = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS);
		streamTypes = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_TYPES);
		descriptorKeys = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 506);
		descriptorValues = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 507);
		if (streamPids != null && streamTypes != null) {
			// Stores the streams on the matching program and counts it as resolved.
			for (int i = 0; i < programList.size(); i++) {
				MPEGProgram o = (MPEGProgram) programList.get(i);
				if (o.getPMT_PID() == pids[0]) {
					o.setStreams(streamPids, streamTypes);
					programsResolved++;
					break;
				}
			}
			// Audio streams are counted from 0 on each call. With audioStreamIndex 1 and audio
			// entries 0x101 and 0x102, 0x102 is chosen, while the last video entry wins.
			audioStreamsSeen = 0;
			for (int i = 0; i < streamPids.length; i++) {
				try {
					if (isVideoStreamType(streamTypes[i])) {
						pids[2] = streamPids[i];
						pids[3] = streamTypes[i];
					} else if (isAudioStreamType(streamTypes[i]) && audioStreamsSeen++ == audioStreamIndex) {
						DSJUtils.logln(4, "TSNetworkSrc, using audiostream PID " + streamPids[i] + " idx " + audioStreamIndex);
						pids[4] = streamPids[i];
						pids[5] = streamTypes[i];
					} else if (streamTypes[i] == 0x06 && (descriptorValues[i] == DSJUtils.subTypeFromFCC("HEVC") || descriptorValues[i] == DSJUtils.subTypeFromFCC("CVEH"))) {
						pids[2] = streamPids[i];
						pids[3] = descriptorValues[i];
					}
				} catch (Exception e) {}
			}
			pmtFound = true;
			// With nativeCallbacks the audio type is not needed for the types to count as known.
			streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (nativeCallbacks || pids[4] < 0 || pids[5] >= 0);
			applyStreamTypes();
			// Leaves the parser set to the selected PMT so later getHeader calls in processPacket
			// find it.
			streamParser.setParserParameter(BitstreamParser.TS_PMT, pids[0]);
			return true;
		}
		return false;
	}

	/**
	 * Only sets flags and never clears them, unlike updateStreamFlags; 0xe0 is left for the VOP
	 * probe.
	 */
	private void applyStreamTypes() {
		if (pids[3] == 0x01 || pids[3] == 0x02) mpeg2Video = true;
		else if (pids[3] == 0x10 || pids[3] == 0x1b) {
			mpeg4Video = true;
			mpeg2Video = false;
			streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if (pids[3] == 0x1b && videoParser == null) videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			retryCount = 0;
		} else if (pids[3] >= 0xe0 && pids[3] <= 0xef) {
			if (pids[3] == 0xe0) {
				videoStreamKnown = false;
				streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
				retryCount = 0;
			} else mpeg2Video = true;
		}
		// 0x0f enables the AAC header phase; 0x81 or 0x06 enable the AC3 one.
		if (pids[5] == 0x0f) aacAudio = true;
		else if (pids[5] == 0x81 || pids[5] == 0x06) ac3Audio = true;
	}

	/**
	 * Tries to parse the PMT of every program still without streams from this block, counting each
	 * one found.
	 */
	private void resolveProgramStreams(byte[] data) {
		try {
			MPEGProgram mpgp = null;
			for (int i = 0; i < programList.size(); i++) {
				mpgp = (MPEGProgram) programList.get(i);
				if (mpgp.getStreams() == null) {
					streamParser.setParserParameter(BitstreamParser.TS_PMT, mpgp.getPMT_PID());
					byte[] pmt = streamParser.getHeader(BitstreamParser.TS_PMT, data);
					if (pmt != null) {
						mpgp.setStreams( streamParser.getIntValues( BitstreamParser.TS_PMT,
												pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS),
										 streamParser.getIntValues( BitstreamParser.TS_PMT,
												pmt,  0, pmt.length, BitstreamParser.TS_PES_TYPES) );
						programsResolved++;
					}
				}
			}
		} catch (Exception e) {}
		// Outside the try, so the parser is always pointed back at the current program's PMT, even
		// after an exception.
		streamParser.setParserParameter(BitstreamParser.TS_PMT, pids[0]);
	}

	/**
	 * Returns the stream id byte of the first start packet for pid in buf, or -1 if none is
	 * present.
	 */
	private static int findStreamType(byte[] buf, int pid) {
		for (int i = 0; i < buf.length - 10; i++) {
			if ((buf[i] & 0xff) == 0x47) {
				// Only sync bytes at 188-byte boundaries count as packet starts.
				if (i % 188 != 0) continue;
				// Byte 1 is masked with 0x3f, so its start indicator bit is excluded from the PID.
				int auPid = ((buf[i + 1] & 0x3f) << 8) | (buf[i + 2] & 0xff);
				if (auPid == pid) {
					if ( ((buf[i + 1] & 0x40) >> 6) != 0 ) { // start indicator set?
						return buf[i + 7] & 0xff; // byte following the PES start code prefix
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Pipe-mode producer: reads 1316-byte blocks (seven 188-byte packets) from the pipe into a
	 * sample queue that read() drains through nextSample.
	 */
	final class RawReceiver extends WakeableThread {

		/**
		 * A Vector, whose methods are synchronized, shared between this thread and the reader
		 * calling nextSample.
		 */
		private Vector sampleQueue = new Vector();
		private TSNetworkSource source;

		RawReceiver()  {
			super();
			source = TSNetworkSource.this;
			source.running = true;
			source.initCount = 10;
		}

		final void closeReceiver() {
			try {
				// Flags end of stream on the filter and marks the last queued sample; with an
				// empty queue the lookup throws and is ignored.
				if (source.cjs != null) {
					source.cjs.setFlag(4, 1, 1.0F);
					((JSampleBuffer) sampleQueue.get(sampleQueue.size() - 1)).setSampleFlags(128);
				}
			} catch (Exception e) {}
			// Setting closed ends this receiver's loop and makes read() return null.
			source.closed = true;
			try {
				source.bufIn.close();
				source.pipe.close();
			} catch (Exception e) {
				DSJUtils.logErr(2, e, "TSNetwork closeReceiver");
			}
		}

		@Override
		public final void run() {
			// Skips to the first sync byte and consumes the rest of that packet, so later
			// 1316-byte reads start on packet boundaries.
			try {
				while (source.bufIn.read() != 0x47); //assuming TS, skip to the first sync byte
				source.bufIn.read(source.rawBuffer, 0, 187);
			} catch (Exception e) {}
			while (!source.closed) {
				try {
					// Waits on this object while the source is paused and the graph is active.
					synchronized (this) {
						while (source.sourcePaused && source.graph.getActive()) wait();
					}
					// read may return fewer bytes than asked, so the loop repeats until the block
					// is full; end of stream closes the receiver.
					for (int offs = 0; offs < source.rawBuffer.length; ) {
						int inval = source.bufIn.read(source.rawBuffer, offs, source.rawBuffer.length - offs);
						if (inval < 0) {
							closeReceiver();
							return;
						}
						offs += inval;
					}
					// Discovery runs only until createGraph sets graphReady.
					if (!source.graphReady) source.processPacket(source.rawBuffer, source.rawBuffer.length);
					sampleQueue.add(new JSampleBuffer(source.rawBuffer, 0, source.rawBuffer.length, 0, 0, 0, 0));
					// The first block is kept for the MPEG-4 and H.264 header search in
					// processPacket.
					if (source.firstPacket == null) {
						source.firstPacket = new byte[1316];
						System.arraycopy(source.rawBuffer, 0, source.firstPacket, 0, source.rawBuffer.length);
					}
				} catch (Exception e) {
					// A writer that has gone away means normal end of stream: the last sample is
					// marked, receiverDone lets nextSample return null, and the streams are left
					// open.
					if (e.toString().indexOf("Write end dead") != -1 || e.toString().indexOf("Pipe broken") != -1) {
						if (source.cjs != null) {
							source.cjs.setFlag(4, 1, 1.0F);
							try {
								((JSampleBuffer) sampleQueue.get(sampleQueue.size() - 1)).setSampleFlags(128);
							} catch (Exception sse) {}
						}
						source.receiverDone = true;
						return;
					}
					DSJUtils.logErr(2, e, "TSNetwork - RawReceiver run()");
				}
			}
			try {
				source.bufIn.close();
				source.pipe.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Polls every 5 ms; returns null only when the queue is empty and the receiver has
		 * finished.
		 */
		final JSampleBuffer nextSample() {
			try {
				while (sampleQueue.size() == 0) {
					if (source.receiverDone) return null;
					Thread.currentThread().sleep(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (JSampleBuffer) sampleQueue.remove(0);
		}

		final int queueSize() {
			return sampleQueue.size();
		}
	}

	/**
	 * HTTP producer: fills rawBuffer byte by byte and passes each full block to processPacket and
	 * deliverPacket, until awaitStreamInfo stops it in PULL mode or the stream ends.
	 */
	final class TcpReader extends WakeableThread {

		private TSNetworkSource source;

		TcpReader(URL url) {
			super();
			source = TSNetworkSource.this;
			source.running = true;
			// HTTP input falls back from a missing PMT sooner: 4000 / 7 gives 571 packets.
			source.pmtLimit = pmtRetryLimit / 7;
		}

		@Override
		public final void run() {
			// Loops while running; once awaitStreamInfo clears it, read() takes over bufIn.
			while (source.running) {
				try {
					synchronized (this) {
						while (source.sourcePaused && source.graph.getActive()) wait();
					}
					for (int i = 0; i < source.rawBuffer.length; i++) {
						int inval = source.bufIn.read();
						if (inval < 0) {
							source.running = false;
							break;
						} else {
							source.rawBuffer[i] = (byte) inval;
						}
						// Only the first byte of a block is realigned to a sync byte; the other
						// bytes are taken as they come.
						if (i == 0 && source.rawBuffer[i] != 0x47) {
							while (source.rawBuffer[i] != 0x47) {
								if ((inval = source.bufIn.read()) < 0) {
									source.running = false;
									i = source.rawBuffer.length;
									break;
								} else {
									source.rawBuffer[i] = (byte) inval;
								}
							}
						}
					}

					source.processPacket(source.rawBuffer, source.rawBuffer.length);
					deliverPacket(source.rawBuffer);
				} catch (Exception e) {
					// A closed socket ends the thread quietly; other errors are logged and reading
					// continues.
					if (e.toString().indexOf("Socket closed") != -1) return;
					DSJUtils.logErr(2, e, "TSNetwork tcp read");
				}
			}
		}
	}

	/**
	 * UDP producer used during discovery: each datagram goes to processPacket until running is
	 * cleared, after which read() receives from the same socket.
	 */
	final class UdpReceiver extends Thread {

		private TSNetworkSource source;

		private UdpReceiver() {
			super();
			source = TSNetworkSource.this;
			source.running = true;
		}

		@Override
		public final void run() {
			// Exits when closeSource or awaitStreamInfo clears running; the 500 ms socket timeout
			// keeps the check regular.
			while (source.running) {
				try {
					try {
						if (multicastMode)
							mcsocket.receive(packet);
						else
							ds.receive(packet);
					} catch (SocketTimeoutException e) {
						// Each timeout sleeps 50 ms; the eleventh in a row fires a no-data event
						// and restarts the count.
						Thread.currentThread().sleep(50);
						timeoutCount++;
						if (timeoutCount <= 10) continue;
						fireEvent(new String[]{String.valueOf(getID()), "0", String.valueOf(128),
							"SocketTimeoutException: no more data received"}, 152);
						timeoutCount = 0;
					}
					timeoutCount = 0;
					byte[] buf = packet.getData();
					// Passes the datagram's length, not the buffer size, so only received bytes
					// are examined; any exception in a cycle is ignored and the loop continues.
					processPacket(buf, packet.getLength());
				} catch (Exception e) {}
			}
		}
	}
}
