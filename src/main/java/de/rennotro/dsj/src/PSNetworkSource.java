/*
 * Opens an HTTP connection to an MPEG program stream, learns its stream ids, stream types and
 * codec headers from the first packets, and builds a DSGraph whose compressed source filter is fed
 * from this object. The constructor starts a StreamReader thread that reads fixed 1316-byte chunks
 * and hands each one to parsePacket. parsePacket moves through one detection stage per chunk by
 * setting shared flags. Meanwhile the constructor thread polls those flags in waitForStreamInfo,
 * with a time budget for each stage. With PULL transport the reader thread stops once probing
 * ends, and later data is pulled through read(). createGraph relies on the detected ids and
 * headers, so it only makes sense after the constructor has returned.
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
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PSNetworkSource extends NetworkSource implements MPEGSource {

    /**
     * StreamReader fills this one array with each 1316-byte chunk and passes it to parsePacket.
     * waitForStreamInfo's single VOP probe also reads it.
     */
    private byte[]  packetBuffer = new byte[1316];

    private DSMediaType mediaType;

    /**
     * These flags are written by parsePacket on the reader thread and polled by waitForStreamInfo
     * on the constructor thread. For MPEG2 they are set in the order pidsFound, extensionFound,
     * mpaFound, sequenceFound. For other video types bitstreamFound follows pidsFound.
     */
    private boolean running, isPal = true;
    private boolean pidsFound, isMpeg2, isNonMpeg2, sequenceFound, extensionFound, mpaFound, bitstreamFound;
    private boolean isDatagram = true, headerDone = true;

    /**
     * formatLength stays -1 until a sequence or VOL header is stored. It is the number of header
     * bytes that createGraph copies behind the 16 id bytes.
     */
    private int packetSize = 1316, formatLength = -1;
    /**
     * retryCount is shared by the extension probe and the VOP probe, and the VOP probe sets it
     * back to zero when it finishes. eofCount accumulates end-of-stream hits in read() until a
     * full-buffer read clears it.
     */
    private int retryCount, sampleCounter, bufferOffset, eofCount;

    /**
     * Built once when the class loads. Each constructor call with a non-null agentName wraps the
     * current value again.
     */
    private static String userAgentString = new StringBuilder("dsj_PSNetworkSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
    /**
     * Only sets the size of readBuffer for instances created afterwards, because each instance
     * allocates its buffer during construction.
     */
    static int bufferSize = 1316;
    /**
     * Sum of the 100 ms sleeps in the current wait stage of waitForStreamInfo, compared against
     * TIMEOUT. parsePacket can also write it from the reader thread.
     */
    private long waitedMillis;
    /**
     * Every entry starts at -1, meaning not found yet.
     */
    private int[] pids;
    private byte[] sequenceHeader, extensionHeader, fallbackHeader, readBuffer;
    //0 pmt pid, 2 video pid, 3 video type, 4 audio pid, 5 audio type, 6/7 mpa header values

    /**
     * Create mpeg program-stream source reading from a network url.
     *
     * @param url url linking to network source
     * @param lookAt flags, 0x800 excludes audio
     * @param pcl property change listener receiving change events for this source
     *
     * @throws Exception if the connection fails or the stream parameters could not be determined in time.
     */
    public PSNetworkSource(URL url, int lookAt, PropertyChangeListener pcl) throws Exception {
        // The DSJException thrown by waitForStreamInfo comes out of this constructor, so no
        // instance exists if probing times out.
        sourceType = PSNET;
        path = url.toString();
        this.pcl = pcl;

        // Clearing this sends read() down the stream branch, which reads from bufIn, instead of
        // the datagram branch.
        isDatagram = false;

        // With PULL, the probing thread stops after detection, and the graph afterwards gets its
        // data only by calling read().
        transport = PULL;

        // Bit 0x800 sets nativeCallbacks. That skips audio id detection and the MPA probe, and
        // leaves the audio slots of the format block at zero.
        nativeCallbacks = (lookAt&0x800)!=0;

        // Eight slots, laid out as the comment below the fields describes.
        pids = new int[8];
        readBuffer = new byte[bufferSize];
        for (int i=0;i<pids.length;i++) pids[i] = -1;

        //PS/TS is not a bitstream
        streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

        sendEvent(1);

        // Prefixes the static user agent with agentName.
        if (agentName!=null) userAgentString = new StringBuilder(agentName).append(" ( ").append(userAgentString).append(" )").toString();

        mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_PS, DSMediaType.MPEG2_VIDEO_INFO);

        HttpURLConnection zurl = openConnection(url);

        zurl.setRequestProperty("User-Agent", userAgentString);
        // Asks for the resource from its first byte and for the connection to close after the
        // response.
        zurl.setRequestProperty("Range", "bytes=0-");
        zurl.setRequestProperty("Connection", "Close");

        sendEvent(2);

        this.in = zurl.getInputStream();

        // bufIn must exist before the StreamReader starts, because its run loop reads from bufIn
        // right away.
        bufIn = new BufferedInputStream(in);

        (new Thread(new StreamReader(url))).start();

        // Blocks until the reader thread has supplied stream ids and headers, or until a stage
        // runs out of time.
        waitForStreamInfo();
    }

    /* static class variables */

    public static void setBufferSizes(int networkBufferSize, int datagramBufferSize) {
        // A value of -1 leaves bufferSize unchanged.
        if (datagramBufferSize!=-1) {
            bufferSize = datagramBufferSize;
            // Rounds down to a whole number of 1316-byte packets. For example, 3000 leaves 3000 %
            // 1316 = 368, so bufferSize becomes 2632.
            if (bufferSize%1316!=0) bufferSize-=bufferSize%1316;
        }
    }

    /* Interface methods */

    @Override
    public DSGraph createGraph(int videoRendering) {
        return createGraph(videoRendering, null, null);
    }

    /**
     * Create DSGraph instance providing a compressed source filter for processing of data read from this NetworkSource.
     *
     * @param videoRendering video rendering mode passed on to the filtergraph
     * @param videoFilter optional video filter to be added to graph ("none" or null to skip).
     * @param audioFilter optional audio processing filter to be added to graph ("none" or null to skip).
     *
     * @return DSGraph instance of resulting filtergraph.
     *
     * @see de.rennotro.dsj.DSGraph
     */
    @Override
    public DSGraph createGraph(int videoRendering, DSFilterInfo videoFilter, DSFilterInfo audioFilter) {
        // A failure to add an optional filter is reported with reportError, and graph construction
        // continues without that filter.
        graph = DSGraph.createFilterGraph(videoRendering,pcl);
        if (videoFilter!=null && !videoFilter.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(videoFilter);
            } catch (Exception e) { reportError(-12, 12); }
        }
        if (audioFilter!=null && !audioFilter.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(audioFilter);
            } catch (Exception e) { reportError(-12, 12); }
        }

        // Width 720 with 576 lines at 25 fps when isPal is set, otherwise 480 lines at 29.97 fps.
        mediaType.configureVideoType(720, isPal ? 576 : 480, 24, isPal ? 25 : 29.97f);

        mediaType.setDataSize(bufferSize);

        // Holds 16 bytes of ids followed by the header. With no header stored, formatLength is -1
        // and the block is 22 bytes with only the ids filled in.
        byte[] formatBlock = new byte[formatLength < 0 ? 22 : 16+formatLength];
        for (int i=0,   c=0;i<pids.length;i++) {
            // Each pids entry becomes a big-endian 16-bit pair at offset 2*i. For example, pids[2]
            // = 0x1e0 puts 0x01, 0xe0 at bytes 4 and 5, and an unset -1 gives 0xff, 0xff. When
            // nativeCallbacks is set, slots 4 and 5 are skipped, so their bytes stay zero, but c
            // still advances so that later slots keep their offsets.
            if (!nativeCallbacks || (i!=4 && i!=5)) {
                formatBlock[c] = (byte)(pids[i]>>8);
                formatBlock[c+1] = (byte)(pids[i]);
            }
            c+=2;
        }
        // An MPEG2 sequence header takes priority. Otherwise the VOL header from the non-MPEG2
        // path is copied. Both lengths equal formatLength.
        if (sequenceHeader!=null) {
            System.arraycopy(sequenceHeader, 0, formatBlock, 16, formatLength);
        } else if (fallbackHeader!=null) {
            System.arraycopy(fallbackHeader, 0, formatBlock, 16, formatLength);
        }

        mediaType.setFormatBlock(formatBlock);

        // Replaces the bufferSize set above, so the media type reports the 1316-byte packet size.
        mediaType.setDataSize(packetSize);

        // Registers this object as the data provider of the inserted source filter, which is why
        // read() must keep working after probing.
        cjs = graph.insertCompressedSourceFilter(2, mediaType, this);

        graph.addPropertyChangeListener(cjs);
        if (pcl!=null) graph.addPropertyChangeListener(pcl);

        filters = new CompressedJavaSource[] {cjs};

        graph.setupComplete();

        sendEvent(8);

        return graph;
    }

    @Override
    public DSMediaType[] getMediaTypes() {
        if(mediaType!=null) return new DSMediaType[] {mediaType};
        return null;
    }

    @Override
    public void closeSource(boolean shutDown) {

        // Shutdown errors from the filter are ignored. Without shutDown, the streams stay open and
        // only a short pause follows.
        try{ cjs.shutDown(shutDown); } catch (Exception e) {}

        if (!shutDown) {
            try { Thread.currentThread().sleep(50); } catch (Exception e) {}
            return;
        }

        closed = true;
        // Every close shares this one try block, so an exception in one close skips the closes
        // after it.
        try {
            if (out != null) out.close();
            in.close();
            socket.close();
        } catch (Exception e) {}

        sendEvent(12);

        try { Thread.currentThread().sleep(50); } catch (Exception e) {}
    }

    private void waitForStreamInfo() {
        // Polls every 100 ms until parsePacket has seen a stream map with a video id, or until
        // TIMEOUT has been spent.
        while(!pidsFound && waitedMillis < TIMEOUT) {
            try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
        }
        // Recomputed here with > 0, so an id of 0 does not count. An audio id alone also passes
        // this check, although parsePacket's own flag requires a video id.
        pidsFound = pids[2]>0 || pids[4]>0;
        if (!pidsFound) {
                running = false;
                throw new DSJException("PSNetworkSource: timeout! Could not determine PES PIDs", DSJException.E_MPG_NO_PID);
        }

        /** wait for the elementary stream header check */
        if (!headerDone) {
            // Waits for the VOP probe that parsePacket starts for stream type 0xe0. waitedMillis
            // is not reset first, so this wait only uses what remains of the first budget.
            while(!headerDone && waitedMillis < TIMEOUT) {
                try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
            }
        }
        sendEvent(5);

        // Each of the following stages gets its own full budget.
        waitedMillis = 0;

        if (isMpeg2) {
            DSJUtils.logln(2, "PSNetworkSource: found MPEG2 stream, waiting for extension header");
            // Running out of time here is not an error. The MPA and sequence stages still get
            // their turn.
            while(!extensionFound && waitedMillis<TIMEOUT) {
                try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
            }
            waitedMillis = 0;

            /** try to get the mpa header */
            DSJUtils.logln(2, "PSNetworkSource: waiting for mpa header");
            // Creates the MPA parser here, on this thread. parsePacket uses it on the reader
            // thread once extensionFound is set.
            if (!nativeCallbacks) {
                audioParser = BitstreamParser.createForType(BitstreamParser.MPA);

                // Waits at most half of TIMEOUT, and ends immediately when the stream has no audio
                // id.
                while(!mpaFound && pids[4]>0 && waitedMillis<TIMEOUT/2) {
                    try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
                }

                if (!mpaFound) {
                    DSJUtils.logln(2, "PSNetworkSource: no mpa header");
                    // fall back to default mpa header values
                    pids[6] = 0xfffa;
                    pids[7] = 0x1445;
                    mpaFound = true;
                }
            }

            waitedMillis = 0;

            DSJUtils.logln(2, "PSNetworkSource: waiting for sequence header");
            while(!sequenceFound && waitedMillis<TIMEOUT) {
                try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
            }
            // Not fatal. Without a sequence header, formatLength stays -1 and createGraph builds
            // the 22-byte block with ids only.
            if (!sequenceFound) DSJUtils.logln("no sequenceHeader found!!");

        } else if (isNonMpeg2) {
            DSJUtils.logln(2, "PSNetworkSource: found non MPEG2 stream types, reading bitstream");
            while(!bitstreamFound && waitedMillis < TIMEOUT) {
                try {waitedMillis += 100;Thread.currentThread().sleep(100); } catch (InterruptedException e1) {}
            }
            // Unlike the MPEG2 path, a missing VOL header ends construction with a DSJException.
            if (waitedMillis>=TIMEOUT && !bitstreamFound) {
              running = false;
              this.logStreamParams();
              throw new DSJException("PSNetworkSource: timeout! video_object_layer info not found", DSJException.E_MP4_NO_VOL);

            }
        } else if (!headerDone) {
            // A single probe on the shared chunk buffer, using the same rule as the VOP branch in
            // parsePacket. It advances retryCount by one and, when it decides, sets the stream
            // kind.
            byte[] header = streamParser.getHeader(BitstreamParser.MPEG4_VOP, packetBuffer);
            headerDone = header!=null || retryCount++>50;
            if (headerDone) {
                isNonMpeg2 = header!=null;
                if (isNonMpeg2) {
                  pids[3] = 0x10;
                } else isMpeg2 = true;
                retryCount = 0;
            }
        }
        // Logged only when the debug level is above 1.
        if (DSEnvironment.getDebugLevel() > 1) logStreamParams();
        sendEvent(6);

        // transport 2 ends the probing thread here. From then on, data reaches the filter only
        // through read().
        if(transport==PULL) running = false;
    }

    private void logStreamParams() {
        if (pidsFound) {
            DSJUtils.logln("basic PS params: ");
            DSJUtils.logln("video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));
            DSJUtils.logln("audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));
        }
    }

    public int getPMT_PID() {
        return pids[0];
    }

    public int[] getProgramPIDs() {
        return new int[] {pids[2], pids[4]};
    }

    public int[] getStreamTypes() {
        return new int[] {pids[3], pids[5]};
    }

    public MPEGProgram[] getPrograms() {
        MPEGProgram p = new MPEGProgram(0, pids[0]);

        p.setStreams(getProgramPIDs(), getStreamTypes());

        return new MPEGProgram[] {p};
    }

    @Override
    public String getServerInfo() {
        return path;
    }

    /**
     * Runs on the reader thread and handles one detection stage per chunk, then returns. The next
     * chunk goes to the next pending stage. Any exception is swallowed, which drops that chunk.
     */
    final void parsePacket(byte[] packet) {
        try{
                if (!pidsFound) {
                    // Only a program stream map can supply the ids. Chunks without a map are
                    // ignored until one arrives.
                    byte[] psMap = streamParser.getHeader(BitstreamParser.PS_MAP, packet);
                    if (psMap!=null) {
                        if (DSEnvironment.getDebugLevel()>3) streamParser.parseInt(BitstreamParser.PS_MAP, psMap, -1);

                        int[] streamTypes = streamParser.getIntValues(BitstreamParser.PS_MAP, psMap, BitstreamParser.PS_MAP_STREAMTYPE);

                        int[] streampids = streamParser.getIntValues(BitstreamParser.PS_MAP,psMap, BitstreamParser.PS_MAP_PID);
                        if (streampids!=null) {

                            // When several entries match, the last video and the last audio entry
                            // in the map win.
                            for (int i =0;i<streampids.length; i++) {
                                if (isVideoStreamType(streamTypes[i])) {
                                    pids[2] = streampids[i];
                                    pids[3] = streamTypes[i];
                                }
                                else if (!nativeCallbacks && isAudioStreamType(streamTypes[i])) {
                                    pids[4] = streampids[i];
                                    pids[5] = streamTypes[i];
                                }
                            }
                        }
                        // Only a video id completes this stage. Without one, the next chunk is
                        // searched for a map again.
                        pidsFound = pids[2]>=0;
                        // Stream type 1 or 2 selects the MPEG2 path, and types 0x10 and 0x1b
                        // switch to the MPEG4 parser.
                        if (pids[3]==1 || pids[3]==2) isMpeg2 = true;
                        else if (pids[3]==0x10 || pids[3]==0x1b) {
                            isNonMpeg2 = true;
                            streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
                            // Pushes the shared wait counter below zero, which lengthens whichever
                            // wait loop in waitForStreamInfo is counting when the write lands. A
                            // later reset to zero there discards the extra time.
                            waitedMillis = -TIMEOUT;
                        }
                        else if (pids[3]>=0xe0 && pids[3]<=0xef) {
                            // Only 0xe0 starts the VOP probe. Other values in the range leave
                            // isMpeg2 and isNonMpeg2 clear, so detection ends without a codec
                            // header.
                            if (pids[3]==0xe0) {
                                headerDone = false;
                                streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
                            }
                        } else {
                            // Any other value is treated as MPEG2, including -1 when the map named
                            // no video id.
                            isMpeg2 = true;
                        }
                    }
                    return;
                }
                if (isMpeg2) {
                    if (!extensionFound) { //extension
                        extensionHeader = streamParser.getHeader(BitstreamParser.MPEG_EXT, packet);
                        /** after 50 packets without extension header assume mpeg1 */
                        retryCount++;
                        // retryCount is raised before this test, so the default header is used on
                        // the 51st chunk that lacks an extension header.
                        if (retryCount>50) {
                            DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
                            extensionHeader = new byte[] {0x00,0x00,0x01,(byte)0xb5,0x14,(byte)0x82,0x00,0x01,0x00,0x00,0x00,0x00,0x00,0x00};
                        }
                        extensionFound = extensionHeader!=null;
                        return;
                    }

                    // This stage applies only when this source handles audio and an audio id is
                    // known.
                    if (!nativeCallbacks && pids[4]>0 && !mpaFound) {
                        // Tries every offset where a start code is followed by the audio id byte,
                        // so the last valid header in the chunk wins.
                        for (int i=0;i<packet.length;i++) if (DSJUtils.MPEGStart(packet, i) && (packet[i+3]&0xff)==pids[4]) {
                            byte[] mpaHeader = audioParser.getHeader(BitstreamParser.MPA_HEADER, packet, i);
                            if (mpaHeader!=null) {
                                // Packs the first four header bytes into two big-endian values.
                                // For example, 0xff 0xfb 0x90 0x44 gives pids[6] = 0xfffb and
                                // pids[7] = 0x9044.
                                pids[6] = (mpaHeader[0]&0xff)<<8 | mpaHeader[1]&0xff;
                                pids[7] = (mpaHeader[2]&0xff)<<8 | mpaHeader[3]&0xff;
                                mpaFound = true;
                            }
                        }
                        return;
                    }

                    if (!sequenceFound) {
                        sequenceHeader = streamParser.getHeader(BitstreamParser.MPEG_SEQ, packet);
                        sequenceFound = sequenceHeader!=null;
                        if (sequenceFound) {
                            // createGraph copies exactly this many bytes of the sequence header
                            // into the format block.
                            formatLength = sequenceHeader.length;
                        }
                        return;
                    }
            } else if (isNonMpeg2) {
                if (!bitstreamFound) {
                    fallbackHeader = streamParser.getHeader(BitstreamParser.MPEG4_VOL, packet);
                    bitstreamFound = fallbackHeader!=null;
                    if (bitstreamFound) {
                        // Uses the length parsed from the VOL header, or the whole array when
                        // parsing gives a negative value. The length is then written into byte 0
                        // as a single byte, so only its low 8 bits survive.
                        formatLength = streamParser.parseInt(BitstreamParser.MPEG4_VOL, fallbackHeader, BitstreamParser.VOL_LENGTH);
                        if (formatLength<0)formatLength = fallbackHeader.length;
                        fallbackHeader[0] = (byte)formatLength;
                    }
                    return;
                }
            } else if (!headerDone) {
                byte[] header = streamParser.getHeader(BitstreamParser.MPEG4_VOP, packet);
                // Post-increment means the 52nd chunk without a VOP header settles on MPEG2. A
                // found header marks the stream with type 0x10.
                if (header!=null || retryCount++>50) {
                    isNonMpeg2 = header!=null;
                    if (isNonMpeg2) {
                      pids[3] = 0x10;
                    } else isMpeg2 = true;
                    retryCount = 0;
                    headerDone = true;
                }
                return;
            }

            // Chunks are pushed to the filter directly only for transports other than PULL.
            if (transport!=PULL) {
                    cjs.putSample(new JSampleBuffer(packet, 0, packet.length, -1, sampleCounter++, -1, 0));
            } else running = false; // probing is done: leave the rest of the stream to read()
        } catch (Exception e) {
        }
    }

    /**
     * Feeds the source filter in PULL mode. It continues from wherever the probing thread stopped
     * in bufIn, so chunks consumed while probing are not delivered again.
     */
    @Override
    public byte[] read() {
        try{
            int i=0;
            if (isDatagram) {
                // Collects whole datagrams of packetSize bytes until readBuffer is full. For
                // example, a 2632-byte buffer takes two 1316-byte datagrams.
                if (packetSize<readBuffer.length) {
                    while (bufferOffset<readBuffer.length) {
                        ds.receive(packet);
                        System.arraycopy(packet.getData(), 0, readBuffer, bufferOffset, packetSize);
                        bufferOffset+=packetSize;
                    }

                    // Resetting the offset lets the next call refill the same array from the
                    // start.
                    bufferOffset = 0;

                    try { Thread.currentThread().sleep(1); } catch (Exception e) {}
                    return readBuffer;
                } else {
                    ds.receive(packet);
                    try { Thread.currentThread().sleep(1); } catch (Exception e) {}
                    return packet.getData();
                }
            } else {
                // When fewer bytes are waiting than the buffer holds, bytes are read one at a
                // time. If none were available, the loop stops after the first byte; only the
                // bytes read are returned.
                if ((i=bufIn.available())<readBuffer.length) {
                    int j=0;
                    for (;j<readBuffer.length;j++) {
                        int value = bufIn.read();

                        // End of stream: the bytes read so far are returned. After more than 500
                        // such hits without an intervening full-buffer read, an end marker sample
                        // is queued and null is returned.
                        if (value==-1) {
                            eofCount++;
                            if (eofCount>500) {
                                cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
                                sendEvent(-1);
                                return null;
                            }
                            break;
                        }
                        readBuffer[j] = (byte)value;
                        if (i==0) {
                            try { Thread.currentThread().sleep(1); } catch (Exception e) {}
                            j++;
                            break;
                        }
                    }
                    // Null when the stream ended before any byte; otherwise a copy trimmed to the
                    // j bytes actually read.
                    return j==0 ? null : java.util.Arrays.copyOf(readBuffer, j);
                } else { bufIn.read(readBuffer, 0, readBuffer.length);
                eofCount = 0;}

                return readBuffer;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The probing thread. It runs parsePacket on consecutive 1316-byte chunks until running is
     * cleared or the stream ends.
     */
    final class StreamReader extends WakeableThread {
        private PSNetworkSource source;

        /**
         * Sets running before the thread starts, so the run loop does not exit at once. The url
         * argument is not used here.
         */
        StreamReader(URL that) {
            source = PSNetworkSource.this;
            source.running = true;
            source.readBuffer = new byte[bufferSize];
        }

        @Override
        public final void run() {
            while(source.running) {
                try{
                    // Blocks while the source is paused and its graph is active.
                    synchronized(this) { while(source.sourcePaused && source.graph.getActive()) wait();}

                    // Partial reads are added up until a full 1316-byte chunk has arrived.
                    int n = 0, r;
                    while (n<1316 && (r = source.bufIn.read(source.packetBuffer, n, 1316-n))>0) n+=r;
                    // A short count means the stream ended, so the loop stops and waiting stages
                    // in waitForStreamInfo run into their timeouts.
                    if (n<1316) { source.running = false; break; }
                    source.parsePacket(source.packetBuffer);
                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }
}
