/*
 * Reads a Shoutcast/ICY audio stream over a raw HTTP socket and feeds its MP3 or AAC frames into a
 * DirectShow graph. openStream sends a hand-built GET and starts a reader thread, then polls once
 * a second until that thread has published mediaType with a usable sample rate and channel count,
 * until errorCode is set, or until timeout runs out. The reader parses the response header, picks
 * a BitstreamParser from the content type, builds the media type from the first frame header, and
 * then splits the byte stream into frames at each repeat of that header's sync word. It strips the
 * in-band metadata found every metaInt bytes and fires it as event 151. The constructor's thread
 * and the reader share mediaType, errorCode, errorMessage, connected, bufferFill and
 * metaByteCount; createGraph reads the mediaType found during construction.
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

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Vector;

/**
 * Live audio source from shoutcast or compatible (f.i. icecast) network audio stream (e.g. internet radio
 * station / player) supporting 'icy' protocol (http). Supported formats: mp3, aac
 * Additionally accepts .pls playlists, opening their first entry.
 */

public class ShoutcastSource extends NetworkSource {

    /**
     * metaInt is the icy-metaint interval, and 0 turns off metadata stripping; openFlags keeps the
     * debug level for reopening from a playlist; timeOffset stays -1 until the first emitted frame
     * sets the time base; framesPerSample is added to sampleTime for each frame; bufferFill counts
     * the valid bytes in outBuffer, or in readBuffer while the header is read.
     */
    private int metaInt = 0, openFlags, bufferDelay=100, sampleCounter, timeOffset=-1,
            sampleTime, bufferFill, framesPerSample = 27, formatType, bitRate;
    /**
     * Compared in emitSample against lastPutSample*framesPerSample; above it the compressed source
     * is flushed.
     */
    int latencyLimit = 10000;
    private DSMediaType mediaType;
    private CompressedJavaSource compressedSource;
    private DSGraph graph;
    private BitstreamParser bitstreamParser;
    /**
     * connected is set by the reader thread's constructor and cleared on close or error, which
     * lets the read loops end; headerRead makes the HTTP header be collected only once.
     */
    private boolean connected, headerRead, hasStreamTitle;
    /**
     * elapsedMs adds up the one-second polling steps in openStream and is checked again in
     * createGraph.
     */
    private long elapsedMs = 0, startTime;
    /**
     * metaByteCount counts audio bytes since the last metadata block; readNextBlock reads metadata
     * when it equals metaInt.
     */
    private int metaByteCount, streamId;
    /**
     * Takes the chunked reads before the format is known and the metadata payloads afterwards.
     */
    private byte[] readBuffer = new byte[1452];
    /**
     * First four bytes of the first frame header; frame boundaries are found where the first two
     * bytes match and the third matches under mask 0xfd (for MP3 that ignores the padding bit).
     */
    private byte[] syncWord = new byte[4];
    /**
     * A single slot, refilled for each metadata event.
     */
    private byte[][] metadataBuffers = new byte[1][];
    /**
     * headerTerminator doubled (CRLF CRLF) marks the end of the HTTP header.
     */
    private String headerTerminator = "\r\n", errorMessage="";
    private String userAgent = new StringBuffer("dsj_ShoutcastSource (").append(DSEnvironment.getJarVersion()).append(")").toString();


    /**
     * Creates a new ShoutcastSource instance for a valid
     * shoutcast (or compatible) stream URL using standard network settings.
     *
     * @param url URL to web source to query for media, as a String.
     * @param debugLevel passed on when the stream is reopened from a playlist
     * @param propertyChangeListener listens to 'event' property change events on filters and streams
     *
     * @throws Exception
     */
    public ShoutcastSource(String url, int debugLevel, PropertyChangeListener propertyChangeListener) throws Exception {
        // pcl is set before openStream because openStream sends events at once.
        pcl = propertyChangeListener;
        path = url;
        // A non-null result supplies the stream URL in element 2 and the user:password
        // authorization in element 3.
        String[] nwCreds = parseCredentials(path);
        if (nwCreds != null) openStream(nwCreds[2], nwCreds[3], debugLevel);
        else openStream(url, null, debugLevel);
    }

    /**
     * Creates a new ShoutcastSource instance for a valid
     * shoutcast (or compatible) stream URL using standard network settings.
     *
     * @param url URL to web source to query for media.
     * @param debugLevel passed on when the stream is reopened from a playlist
     * @param propertyChangeListener listens to 'event' property change events on filters and streams
     *
     * @throws Exception
     */
    public ShoutcastSource(URL url, int debugLevel, PropertyChangeListener propertyChangeListener) throws Exception {
        // Same flow as the String constructor, but on the URL's string form.
        pcl = propertyChangeListener;
        path = url.toString();
        String[] nwCreds = parseCredentials(path);

        if (nwCreds != null) openStream(nwCreds[2], nwCreds[3], debugLevel);
        else openStream(path, null, debugLevel);
    }


    /**
     * Creates a new ShoutcastSource instance for a valid
     * shoutcast (or compatible) stream URL using the provided authorization settings.
     * Credentials are only used when both logOn and proxy are given.
     *
     * @param url URL to web source to query for media, as a String.
     * @param logOn user name, or null.
     * @param proxy password, joined to logOn as <code>user:password</code>, or null.
     *
     *@param debugLevel passed on when the stream is reopened from a playlist
     * @param propertyChangeListener listens to 'event' property change events on filters and streams
     * @throws Exception
     */
    public ShoutcastSource(String url, String logOn, String proxy, int debugLevel, PropertyChangeListener propertyChangeListener) throws Exception {
        // Credentials embedded in the URL take precedence over logOn and proxy.
        pcl = propertyChangeListener;
        path = url;
        String[] nwCreds = parseCredentials(path);
        if (nwCreds != null) openStream(nwCreds[2], nwCreds[3], debugLevel);
        else if (logOn != null && proxy != null) {
            openStream(url, logOn+":"+proxy, debugLevel);
        }
        else openStream(url, null, debugLevel);
    }


    /**
     * Open http stream.
     *
     * @param path stream URL or playlist location
     * @param authorization <code>user:password</code> for basic authorization, or null
     * @throws Exception
     */
    private void openStream(String path, String authorization, int debugLevel) throws Exception {
        // Event 1 marks the start of connecting; event 2 follows once the request is sent.
        sendEvent(1);
        DSJUtils.logln(2, "opening: "+path);
        if (path.indexOf("icy://") != -1) path = "http://"+path.substring(6);
        // Playlist handling below does not touch openFlags, which keeps debugLevel for the nested
        // openStream calls the reader thread makes.
        sourceType = 13;
        openFlags = debugLevel;

        // A path containing .pls is first resolved to its first entry, and that entry is opened in
        // its place.
        if (path.indexOf(".pls") != -1) {
            path = resolvePlaylist(path, authorization);
            DSJUtils.logln(2, "parsed playlist, opening first entry: "+path);
        }
        URL url = new URL(path);

        timeout = TIMEOUT;
            // getPort returns -1 when the URL has no port, so port 80 is used.
            socket = openSocket(InetAddress.getByName(url.getHost()), url.getPort()<0 ? 80 : url.getPort());
            // With a one-second read timeout, blocked reads throw SocketTimeoutException, which
            // the reader loop ignores, so it can notice connected turning false.
            socket.setSoTimeout(1000);
            InputStream is = socket.getInputStream();
            StringBuffer headers = new StringBuffer();
            headers.append("GET ");
            String pathFile =  url.getFile();
            // A bare host URL has an empty file part, and a request line needs at least "/".
            if (pathFile.length() == 0) pathFile = "/";
            headers.append(pathFile+" HTTP/1.1"+headerTerminator);
            headers.append(new StringBuffer("Host: ").append(url.getHost()).append(headerTerminator).toString());
            headers.append(new StringBuffer("Connection: Keep-Alive").append(headerTerminator).toString());

            // A configured agentName is sent first, with the built-in agent string in parentheses.
            if (agentName.length() > 0)
                headers.append(new StringBuffer("User-Agent: ").append(agentName).append("(").append(userAgent).append(")").append(headerTerminator).toString());
            else headers.append(new StringBuffer("User-Agent: ").append(userAgent).append(headerTerminator).toString());
            headers.append(new StringBuffer("Accept: */**").append(headerTerminator).toString());
            // Asks the server to interleave metadata blocks and announce their spacing in an
            // icy-metaint header.
            headers.append(new StringBuffer("Icy-Metadata: 1").append(headerTerminator).toString());
            if (authorization!=null) {
                // Basic authorization is the Base64 form of the user:password bytes.
                String encoded = new String(DSJUtils.base64encode(authorization.getBytes()));
                headers.append(new StringBuffer("Authorization: Basic ").append(encoded).append(headerTerminator).toString());
            }
            // An empty line ends the request header block.
            headers.append(headerTerminator);
            /* credentials are masked in the log */
            DSJUtils.logln(6, headers.toString().replaceAll("Authorization: Basic [^\r\n]*", "Authorization: Basic ***"));
            socket.getOutputStream().write(headers.toString().getBytes());

        if (is == null) throw new DSJException("URLConnection, cant open stream", 1);
        sendEvent(2);
        // The thread's constructor sets connected to true before the thread starts.
        Thread t = new Thread(new StreamReaderThread(is));
        t.start();
        // Each step sleeps one second and adds 1000 to elapsedMs, so a timeout of 10000 ms allows
        // ten polls before giving up.
        while((mediaType == null || mediaType.getSampleRate() <= 0 || mediaType.getNumChannels() <= 0) && (elapsedMs < timeout)) {
            try { Thread.currentThread().sleep(1000); } catch(InterruptedException ie) {}
            // errorCode is set by the reader thread or by parseHeaderLine; the socket is closed
            // and the error is thrown with its message.
            if (errorCode != 0) {
               connected = false;
               if (socket != null) socket.close();
               throw new DSJException(errorMessage, errorCode);
            }
            elapsedMs += 1000;
        }
        if (elapsedMs >= timeout) {
            connected = false;
            if (socket != null) socket.close();
            throw new Exception("ShoutcastSource: connection-timeout "+timeout);
        } else if (mediaType.getSampleRate() < 0 || mediaType.getNumChannels() <= 0) {
            connected = false;
            if (socket != null) socket.close();
           throw new Exception("ShoutcastSource: could not read format "+errorMessage);
        }
        // A second wait, sharing the same elapsedMs budget, runs while bufferDelay is outside 0 to
        // 1000.
        while ((bufferDelay < 0 || bufferDelay > 1000) && (elapsedMs < timeout)) {
            try { Thread.currentThread().sleep(1000); } catch(InterruptedException ie) {}
            elapsedMs += 1000;
        }
        if (elapsedMs >= timeout) {
            connected = false;
            if (socket != null) socket.close();
            throw new Exception("ShoutcastSource: connection-timeout "+timeout);
        }
        return;
    }

    /**
     * Returns early when not connected, so repeated calls do nothing; connected is cleared first
     * so the reader loops stop, and closing the socket unblocks a pending read.
     */
    public void closeSource(boolean open) {
        if (!connected) return;        
        try {
            connected = false;
            if (socket != null) socket.close();
            else {
                HttpURLConnection uc = null;
                uc.disconnect();
            }
            // compressedSource is the filter created in createGraph; event 12 signals that the
            // source closed.
            compressedSource.shutDown(true);
            DSJUtils.logln(2, "ShoutcastSource - closed");
            sendEvent(12);                    
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the graph with no deinterlace filter.
     */
    public DSGraph createGraph(int mode) {
        return createGraph(mode, null, null);
    }
    
    public DSGraph createGraph(int mode, DSFilterInfo videoBuilder, DSFilterInfo deInterlace) throws DSJException {
        graph = DSGraph.createFilterGraph(mode, pcl);
        // A deinterlace filter named "none" is skipped; if adding it fails, an error is reported
        // and the graph is still built.
        if (deInterlace != null && !deInterlace.getName().equalsIgnoreCase("none"))
        	try { graph.addFilterToGraph(deInterlace); } catch (Exception e) { reportError(-12, 12); }

        // A media subtype of 255 after the connect timeout ran out means no frame time could be
        // read, so the graph is not built.
        if ((mediaType.getSubType() == 255) && (elapsedMs >= timeout)) {
            connected = false;
            throw new DSJException("ShoutcastSource: could not read frameTime", DSJException.E_TIMEOUT);
        }
        // Frames the reader thread reads before this filter exists are dropped, because emitSample
        // returns while compressedSource or its graph is null.
        this.compressedSource = graph.insertCompressedSourceFilter(2, mediaType, this);

        filters = new CompressedJavaSource[] { compressedSource};
        // The graph is completed and then stopped, so the caller starts playback; event 4
        // announces the ready graph.
        graph.setupComplete();
        graph.stop();
        sendEvent(4);
        return graph;
    }

    /**
     * Null until the reader thread has detected the stream format.
     */
    public DSMediaType[] getMediaTypes() {
        return (mediaType != null) ? new DSMediaType[] {mediaType} : null;
    }

     /**
     * Parse playlist file.
     *
     * @param path path name or URL of the playlist
     * @param authorization <code>user:password</code> for a protected playlist, or null
     * @return the first entry of the playlist, or path if it lists none
     *
     * @throws Exception
     */
    private String resolvePlaylist(String path, String authorization) throws Exception {
        InputStream is;
        if (path.indexOf("://") < 0 || path.indexOf("file://") != -1) {
            if (path.indexOf("file://") != -1) path = path.substring(7);
            is = new FileInputStream(path);
        } else {
            URLConnection uc = null;
            uc = openConnection(new URL(path));
            if (uc == null) throw new DSJException("URLConnection, failed to open playlist: "+path, 1);
            // Sends the same User-Agent form as openStream, and asks the server to close the
            // connection after the playlist.
            if (agentName.length() > 0) uc.setRequestProperty("User-Agent", new StringBuffer(agentName).append("(").append(userAgent).append(")").toString());
            else uc.setRequestProperty("User-Agent", userAgent);
            uc.setRequestProperty("Accept", "*/**");
            uc.setRequestProperty("Connection", "Close");
            // The connection is opened explicitly only when credentials are attached; otherwise
            // getInputStream connects.
            if (authorization != null) {
                uc.setDoInput(true);
                /* Base64-Encode credentials */
                String encoded = new String(DSJUtils.base64encode(authorization.getBytes()));
                uc.setRequestProperty("Authorization", new StringBuffer("Basic ").append(encoded).toString());
                /* Connect */
                uc.connect();
            }
            // At debug levels above 3, every response header line is logged.
            if (DSEnvironment.getDebugLevel() > 3) {
                Map headers = uc.getHeaderFields();
                for (int i = 0; i < headers.size(); i++)
                    DSJUtils.logln(new StringBuffer().append(uc.getHeaderFieldKey(i)).append(": ").append(uc.getHeaderField(i)).toString());
            }
            is = uc.getInputStream();
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        Vector files = new Vector();
        while ((line = br.readLine()) != null) {
            if (line.toLowerCase().indexOf("file") != -1) {
                line = line.substring(line.indexOf("=") + 1);
                files.add(line.trim());
            }
        }
        br.close();
        // All candidates are reported with event 16, and the first one is returned for opening.
        if (files.size() > 0) {
            String[] foundFiles = new String[files.size()];
            files.copyInto(foundFiles);
            fireEvent(foundFiles, 16); /* Notify about candidates from playlist */
            return foundFiles[0];
        }
        return path;
    }


    /* Returns the first entry line (neither empty nor starting with '#') following #EXTM3U */
    private String extractPlaylistEntry(String playlist) {
        System.out.println(playlist);
        // The text from #EXTM3U on is used, or all of it when the marker is missing; index 0 (the
        // marker line) is skipped.
        String[] p = playlist.substring(Math.max(0, playlist.indexOf("#EXTM3U"))).split("\r?\n");
        for (int i = 1; i < p.length; i++)
            if (p[i].trim().length() > 0 && !p[i].trim().startsWith("#")) return p[i].trim();
        return "";
    }

    /**
     * Runs on its own thread; it finds the format from chunked reads, then reads the socket byte
     * by byte and frames the audio until connected is cleared or a read fails.
     */
    final class StreamReaderThread extends Thread {
        /**
         * Holds the current frame, starting with its sync word; it is allocated at 8192 bytes once
         * the format is known and doubled whenever a write runs past its end.
         */
        private byte[] outBuffer;
        /**
         * While set, metadata is not read at metaInt boundaries; instead the next frame is
         * searched for StreamTitle or StreamUrl text so the stream can resync.
         */
        private boolean metadataPending;
        /**
         * Result of the last putSample, and -1 before the first frame, which is checked for
         * embedded metadata.
         */
        private int lastPutSample = -1;
        private InputStream is;

        private StreamReaderThread(InputStream is) {super();
            this.is = is;
            connected = true;
            HttpURLConnection uc = null;
            try { if (uc.usingProxy()) metadataPending = true; } catch (Exception e) {}
        }

        /**
         * Until mediaType exists, each pass handles a whole readBuffer chunk; afterwards each pass
         * reads one frame through readNextBlock.
         */
        public final void run() {
            int read = 0, headerLen = 0;
            while (connected) {
                while (read != -1 && connected) {
                    try {
                        if (mediaType == null) {
                            read = is.read(readBuffer);
                            // End of stream before the format was found is reported through
                            // errorCode, which stops openStream's wait.
                            if (read < 0) {
                                errorMessage = "Shoutcast - read eof";
                                errorCode = DSJException.E_INVALID_DATA; return;
                            }
                            if (!headerRead) {
                                String header = new String(readBuffer, 0, read);
                                // A response without "ICY 200 OK" is accepted only as HTTP/1.x 200
                                // OK; offset 8 is just past "HTTP/1.1", so " 200 OK" is checked
                                // there.
                                if (header.indexOf("ICY 200 OK") == -1) {
                                    if (header.startsWith("HTTP/1.") && header.startsWith(" 200 OK", 8) && header.indexOf("#EXTM3U") == -1) {
                                        if (header.toLowerCase().indexOf("content-type: audio/x-scpls") != -1) {
                                            // A .pls response reopens from the stored path on this
                                            // thread; the nested openStream starts a new reader
                                            // whose results land in the same fields the
                                            // constructor is polling, and this reader ends.
                                            openStream(resolvePlaylist(path, null), null, openFlags);
                                            return;
                                        }
                                    } else if (header.indexOf("#EXTM3U") != -1) {
                                        // A body with #EXTM3U is opened at its first entry; other
                                        // non-200 or unknown replies, NSV included, set an error
                                        // and end the thread.
                                        openStream(extractPlaylistEntry(header), null, openFlags);
                                        return;
                                    } else {
                                    if (header.indexOf("NSV") != -1) errorMessage = "ShoutcastSource: NSV not supported";
                                    else errorMessage  = "ShoutcastSource: unexpected ICY return "+header;
                                    errorCode = DSJException.E_INVALID_DATA;
                                    return;
                                    }
                                }

                                bufferFill = read;
                                // Keeps reading until CRLF CRLF appears or readBuffer is full, so
                                // the whole header sits in readBuffer before it is parsed.
                                while (bufferFill < readBuffer.length && DSJUtils.findBytes(readBuffer, 0, bufferFill, (headerTerminator+headerTerminator).getBytes(), 4) < 0) {/* read header - per http */
                                    int nextRead = is.read(readBuffer, bufferFill, readBuffer.length-bufferFill); if (nextRead > 0) {bufferFill += nextRead; read += nextRead;} else if (nextRead < 0) {errorMessage = "Shoutcast - read eof"; errorCode = DSJException.E_INVALID_DATA; return;}}
                                headerRead = true;
                            }
                            headerLen = 0;
                            String secchunk = new String(readBuffer, 0, read);
                            // Header lines are parsed only if the chunk contains icy-name and a
                            // header end; without that no parser is chosen, and the following
                            // chunks only add to metaByteCount.
                            if (secchunk.toLowerCase().indexOf("icy-name") != -1
                            	&& (headerLen = DSJUtils.findBytes(readBuffer, 0, read, (headerTerminator+headerTerminator).getBytes(), 4)) > 0) {
                                String chunk = new String(readBuffer, 0, headerLen);
                                String[] headerLines = chunk.split("\r\n");
                                if (headerLines.length > 0) {
                                    byte[][] headerBytes = new byte[headerLines.length][];
                                    for (int k = 0; k < headerLines.length; k ++) {
                                        headerBytes[k] = headerLines[k].getBytes();
                                        parseHeaderLine(headerLines[k]);
                                    }
                                    // The raw header lines are passed to listeners as event 151.
                                    ShoutcastSource.this.fireEvent(headerBytes, 151);
                                }
                                // The four terminator bytes are skipped, so with read 600 and the
                                // terminator at 300, headerLen becomes 304 and the 296 audio bytes
                                // already read start metaByteCount.
                                headerLen += 4;
                                metaByteCount = read - headerLen;
                            }
                            else metaByteCount += read;

                            // Runs only after a content type chose a parser; the frame header is
                            // searched from the end of the HTTP header.
                            if (bitstreamParser != null) {
                            byte[] fbHeader = null;
                            switch (formatType) {
                                case DSMediaType.AST_MP3: fbHeader = bitstreamParser.getHeader(BitstreamParser.MPA_HEADER, readBuffer, headerLen, readBuffer.length-4); break;
                                case DSMediaType.AST_AAC: fbHeader = bitstreamParser.getHeader(4, readBuffer, headerLen, readBuffer.length-4); break;
                            }
                            if (fbHeader != null) {
                                // The header bytes found are located again in the whole of
                                // readBuffer, and that offset becomes the start of framing.
                                int fbOffset = DSJUtils.findBytes(readBuffer, 0, readBuffer.length, fbHeader, 4);
                                DSMediaType type = new DSMediaType(DSMediaType.MT_AUDIO, formatType, DSMediaType.WAVEFORMAT);
                                if (formatType == DSMediaType.AST_MP3) {
                                    type.setSampleRate(bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, 0, 4, BitstreamParser.MPA_SAMPLERATE));
                                    // MPEG channel mode 3 (single channel) gives mono; every other
                                    // mode gives two channels.
                                    type.setNumChannels(bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, 0, 4, BitstreamParser.MPA_CHANNELS) == 3 ? 1 : 2);
                                    // The header's bitrate is in kbit/s and is stored in bit/s.
                                    type.setBitRate(bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, 0, 4, BitstreamParser.MPA_BITRATE)*1000);
                                    type.setBitDepth(16);

                                    // A 12-byte format block holds a little-endian short at offset
                                    // 0 mapped from the layer (1→1, 2→2, 3→4) and one at offset 6
                                    // mapped from the channel mode (0 and 1→1, 2→4, 3→8).
                                    byte[] formatBlock = new byte[12];
                                    switch (bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, BitstreamParser.MPA_LAYER)) {
                                        case 1: DSJUtils.writeShort_LE((short) 1, formatBlock, 0); break;
                                        case 2: DSJUtils.writeShort_LE((short) 2, formatBlock, 0); break;
                                        case 3: DSJUtils.writeShort_LE((short) 4, formatBlock, 0); break;
                                    }
                                    bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, BitstreamParser.MPA_BITRATE);

                                    switch (bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, BitstreamParser.MPA_CHANNELS)) {
                                        case 0: DSJUtils.writeShort_LE((short) 1, formatBlock, 6); break;
                                        case 1: DSJUtils.writeShort_LE((short) 1, formatBlock, 6); break;
                                        case 2: DSJUtils.writeShort_LE((short) 4, formatBlock, 6); break;
                                        case 3: DSJUtils.writeShort_LE((short) 8, formatBlock, 6); break;
                                    }
                                    type.setFormatBlock(formatBlock);
                                    // At debug levels above 3, the header is dumped in full.
                                    if (DSEnvironment.getDebugLevel() > 3)
                                        bitstreamParser.parseInt(BitstreamParser.MPA_HEADER, fbHeader, 0, fbHeader.length, -1);
                                }
                                else if (formatType == DSMediaType.AST_AAC
                                        || formatType == DSMediaType.AST_AAC) {
                                    // Fields the AAC parser reads from the frame header give the
                                    // sample rate and, capped at 2, the channel count.
                                    type.setSampleRate(bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, 5216));
                                    type.setNumChannels(bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, 5217) >= 2 ? 2 : 1);
                                    // bitRate comes from icy-br in bit/s; dividing by 8 gives
                                    // bytes per second, so "icy-br:64" yields 64000 and then 8000.
                                    if (bitRate > 0) type.setBitRate(bitRate/8);
                                    type.setBitDepth(16);
                                    // The parsed profile field plus 1 becomes the object type
                                    // written into the config.
                                    int objectType = bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, 5214)+1;
                                    int sFreq = bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, 5215);
                                    int chans = bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, 5217);
                                    /* AAC AudioSpecificConfig */
                                    byte[] formatBlock = new byte[2];
                                    // Packs 5 bits of object type, 4 of frequency index and 4 of
                                    // channel configuration; objectType 2, sFreq 3 and chans 2
                                    // give bytes 0x11 and 0x90.
                                    formatBlock[0] = (byte)((objectType<<3)|(sFreq>>1));
                                    formatBlock[1] = (byte)(((sFreq&1)<<7)|(chans<<3));
                                    type.setFormatBlock(formatBlock);
                                    if (DSEnvironment.getDebugLevel() > 3)
                                        bitstreamParser.parseInt(3, fbHeader, 0, fbHeader.length, -1);
                                }
                                DSJUtils.logln(5, type.dump());
                                // Publishing mediaType ends openStream's wait and moves run onto
                                // the readNextBlock path; the sync word and outBuffer are set up
                                // here too.
                                mediaType = type;
                                System.arraycopy(fbHeader, 0, syncWord, 0, 4);
                                outBuffer = new byte[8192];
                                // Frames the rest of this chunk from the frame header to the end
                                // of the read bytes.
                                scanData(fbOffset, read);
                            }
                            }

                        } else {
                            // Pauses 2 ms between frames.
                            readNextBlock();
                            try { Thread.currentThread().sleep(2); } catch (InterruptedException ie) {}
                        }
                    } catch (SocketTimeoutException e) {
                    } catch (ArrayIndexOutOfBoundsException ar) {
                        DSJUtils.logln(6, "resizing outData");
                        // Only the array length grows; bufferFill keeps its value.
                        outBuffer = new byte[outBuffer.length << 1];
                    } catch (Exception e) { if ((e.toString().toLowerCase().indexOf("closed") < 0) && (e.toString().indexOf("Socket operation on nonsocket") < 0)) { e.printStackTrace(); errorMessage = "Shoutcast - "+e.toString(); errorCode = DSJException.E_INVALID_DATA; return; } }
                }
                // Once read is -1 the inner loop is not entered again, so the thread waits in
                // one-second steps until connected is cleared.
                if (connected) {
                    DSJUtils.logln(2, "ShoutcastSource - read eof");
                    try { Thread.sleep(1000);} catch (Exception e2) {}
                }
            }
        }

        /**
         * Timestamps are relative to the first frame: with refTime 27 first, timeOffset becomes
         * 27, so that frame gets 0 and the next (54) gets 27.
         */
        private void emitSample(byte[] sampleData, int sampleOffset, int sampleLength, int refTime) {
            if (compressedSource == null || compressedSource.getGraph() == null) return;
            if (timeOffset < 0) timeOffset = refTime;

            int timeStamp = refTime-timeOffset;
            try {
                String meta;
                /* metadata inside the very first sample: cut it out and resync */
                if (lastPutSample == -1 && ((meta = new String(sampleData, sampleOffset, sampleLength)).toLowerCase().indexOf("streamtitle") != -1
                        || meta.toLowerCase().indexOf("streamurl") != -1)) {
                    // The byte just before the metadata text gives its length in 16-byte units, so
                    // a value of 2 means 32 bytes; the length is then clamped to what is buffered.
                    int meIndex = meta.toLowerCase().indexOf("streamtitle") < 0 ? meta.toLowerCase().indexOf("streamurl") : meta.toLowerCase().indexOf("streamtitle");
                    int metaLen = (sampleOffset+meIndex > 0) ? (sampleData[sampleOffset+meIndex-1] & 0xFF) << 4 : 0;
                    metaLen = clampMetaLength(metaLen, meIndex);
                    DSJUtils.logln(6, "RESYNCED in first sample"+meIndex+" "+metaLen+" "+metaInt);
                    if (metaLen > 0) {
                        metadataBuffers[0] = new String(sampleData, meIndex, metaLen).getBytes();
                        ShoutcastSource.this.fireEvent(metadataBuffers, 151);
                    } else metaLen = 1;
                    // The metadata bytes are cut out by shifting the rest of outBuffer down, and
                    // bufferFill drops by metaLen plus the length byte, or by 1 when no length was
                    // usable; the frame itself is not emitted.
                    System.arraycopy(outBuffer, meIndex+metaLen, outBuffer, meIndex, bufferFill-(meIndex+metaLen));
                    metaByteCount = bufferFill-(meIndex+metaLen);
                    bufferFill -= metaLen + ((metaLen == 1) ? 0 : 1);
                    return;
                }
                // The value putSample returns is kept for the latency check below.
                lastPutSample = compressedSource.putSample(new JSampleBuffer(sampleData, sampleOffset, sampleLength, timeStamp, sampleCounter++, 0, 1));
                
                // When the queue is too long, for example 400 × 27 = 10800 above 10000, and the
                // graph rate is not positive, the time base is moved to the source's current time
                // and the queued data is flushed.
                if ((lastPutSample*framesPerSample > latencyLimit)
                        & ((System.currentTimeMillis()-startTime > 5000))
                        && (graph.getRate() <= 0)) {
                    timeOffset += timeStamp-compressedSource.getTime();
                    compressedSource.flush();
                }
            } catch (Exception e) {
                // Failures while the graph is missing or inactive are ignored without logging.
                if (graph == null || !graph.getActive()) return;
                DSJUtils.logln("Shoutcast - cant send sample: "+e.toString());
            }
        }

        /**
         * Copies readBuffer[start, end) into outBuffer; each time the sync word shows up in the
         * last four bytes, the frame before it is emitted and those four bytes move to the front
         * as the start of the next frame.
         */
        private void scanData(int start, int end) throws Exception {
            int sampleStart;
            bufferFill = 0;
            while (start < end) {
                // Bytes left at the end of the chunk stay in outBuffer, and readNextBlock goes on
                // filling from bufferFill.
                while (!isSyncAt(bufferFill)) {
                    if (start >= end) return;
                    outBuffer[bufferFill++] = readBuffer[start++];
                }

                sampleTime += framesPerSample;
                if ((sampleStart = readFrameLength()) >= 0)
                    emitSample(outBuffer, sampleStart, bufferFill-4, sampleTime);

                System.arraycopy(outBuffer, bufferFill-4, outBuffer, 0, 4);
                bufferFill = 4;
            }
        }

        /**
         * Reads single bytes into outBuffer until the next sync word, taking out an ICY metadata
         * block whenever metaByteCount reaches metaInt.
         */
        private void readNextBlock() throws Exception {
            int sampleStart;
            while (!isSyncAt(bufferFill)) {
               if (metaInt>0 && !metadataPending && metaByteCount == metaInt) {
                   // The metadata length byte counts in 16-byte units, so 3 means 48 bytes.
                   int metaLen = is.read() << 4;
                   DSJUtils.logln(7, "Expecting "+metaLen+" bytes of metadata");
                    if (metaLen>0) {
                        // A length above 128 (a length byte above 8) is treated as loss of sync:
                        // the scaled value is kept as audio and resync by text search is switched
                        // on.
                        if (metaLen > 128) {/* unreasonable metaDataSize, assuming out of sync state */
                            DSJUtils.logln(6, "unreasonable long metadata.. OUT OF SYNC");
                            outBuffer[bufferFill++] = (byte)metaLen;
                            metadataPending = true;
                        } else {
                            // Reads until metaLen bytes, capped at readBuffer's size, have arrived
                            // or a read returns nothing.
                            int len = 0, n;
                            while (len < Math.min(readBuffer.length, metaLen) && (n = is.read(readBuffer, len, Math.min(readBuffer.length, metaLen)-len)) > 0) len += n;
                            if (len < 0) len = 0;
                            String meta = new String(readBuffer, 0, len);
                            metadataBuffers[0] = meta.getBytes();
                            ShoutcastSource.this.fireEvent(metadataBuffers, 151);
                            if (!hasStreamTitle && meta.toLowerCase().indexOf("streamtitle") != -1)
                                hasStreamTitle = true;
                        }
                    }
                    metaByteCount = 0;
                }
                int b = is.read();
                // End of stream reaches the general handler in run, which sets E_INVALID_DATA and
                // ends the thread.
                if (b < 0) throw new DSJException("Shoutcast - read eof", DSJException.E_INVALID_DATA);
                outBuffer[bufferFill++] = (byte)b;
                metaByteCount ++;
            }
            sampleTime += framesPerSample;
            String meta;
            // Unlike emitSample, this search is case-sensitive; after cutting out the metadata,
            // metadataPending is cleared so reads at metaInt boundaries resume.
            if (metadataPending && ((meta = new String(outBuffer, 0, bufferFill)).indexOf("StreamTitle") != -1 || meta.indexOf("StreamUrl") != -1)) {
                int meIndex = meta.indexOf("StreamTitle") < 0 ? meta.indexOf("StreamUrl") : meta.indexOf("StreamTitle");
                int metaLen = (meIndex > 0) ? (outBuffer[meIndex-1] & 0xFF) << 4 : 0;
                metaLen = clampMetaLength(metaLen, meIndex);
                DSJUtils.dump(6, "RESYNCED "+meIndex+" "+metaLen+" "+metaInt, outBuffer, 0, bufferFill);
                if (metaLen > 0) {
                    metadataBuffers[0] = new String(outBuffer, meIndex, metaLen).getBytes();
                    ShoutcastSource.this.fireEvent(metadataBuffers, 151);
                } else metaLen = 1;
                System.arraycopy(outBuffer, meIndex+metaLen, outBuffer, meIndex, bufferFill-(meIndex+metaLen));
                metaByteCount = bufferFill-(meIndex+metaLen);
                bufferFill -= metaLen + ((metaLen == 1) ? 0 : 1);
                metadataPending = false;
                return;
            }
            // The frame runs from sampleStart up to the sync word that ends it, and that sync word
            // becomes the first four bytes of the next frame.
            if ((sampleStart = readFrameLength()) >= 0) {
                emitSample(outBuffer, sampleStart, bufferFill-4, sampleTime);
            }
            System.arraycopy(outBuffer, bufferFill-4, outBuffer, 0, 4);
            for (int i = 0; i < 4; i++) outBuffer[bufferFill-(4-i)] = 0;
            bufferFill = 4;
        }

        /* limits a metadata length read from the stream to the bytes buffered after metaIndex */
        private int clampMetaLength(int metaLen, int metaIndex) {
            // With bufferFill 100, metaIndex 40 and metaLen 80, 60 bytes are available and 59 is
            // returned; one byte or fewer gives 0.
            int available = Math.min(bufferFill, outBuffer.length) - metaIndex;
            if (available <= 1) return 0;
            return Math.min(metaLen, available - 1);
        }

        /* true when the sync word starts 4 bytes before pos */
        private boolean isSyncAt(int pos) {
            // Positions up to 4 never match, so the sync word already at the front of outBuffer is
            // not taken as a frame end.
            if (pos <= 4) return false;
            if (outBuffer[pos-4] == syncWord[0] && outBuffer[pos-3] == syncWord[1]
                    && (outBuffer[pos-2] & 0xfd) == (syncWord[2] & 0xfd)) return true;
            return false;
        }

        /* start of the frame data in outBuffer, or -1 when outBuffer does not begin with the sync word */
        private int readFrameLength() {
            // For AAC the parser's value from the first 12 bytes is used as the data start; MP3
            // frames start at 0 with their header included.
            if (outBuffer[0] == syncWord[0] && outBuffer[1] == syncWord[1]
                    && (outBuffer[2] & 0xfd) == (syncWord[2] & 0xfd)) {
                if (formatType == DSMediaType.AST_AAC)
                    return bitstreamParser.parseInt(3, outBuffer, 0, 12, 5220);
            } else return -1;
            return 0;
        }
    }



    /**
     * Each recognised key updates shared state; an unsupported content type sets errorCode, which
     * openStream's loop turns into an exception.
     */
    private void parseHeaderLine(String header) {
        if (header.toLowerCase().indexOf("icy-metaint:") != -1) {/* metadata interval */
            // substring(12) skips "icy-metaint:", so "icy-metaint:16000" gives 16000; a parse
            // failure is only logged, leaving metaInt at 0.
            try { metaInt = new Integer(header.substring(12).trim()).intValue(); }
            catch (Exception e) { DSJUtils.logln("oops, failed to read metaInt: "+e.toString()); }
        }
        else if (header.toLowerCase().indexOf("content-type:") != -1) {/* audio subtype */
            // Only audio/mpeg and audio/aacp are recognised; each sets the parser, the format and
            // the per-frame time step (27 or 21).
            if (header.toLowerCase().indexOf("audio/mpeg") != -1) {
                bitstreamParser = BitstreamParser.createForType(BitstreamParser.MPA);
                formatType = DSMediaType.AST_MP3;
                framesPerSample = 27;
                streamId = 1500;
            } else if (header.toLowerCase().indexOf("audio/aacp") != -1) {
                bitstreamParser = BitstreamParser.createForType(BitstreamParser.AAC);
                formatType = DSMediaType.AST_AAC;
                framesPerSample = 21;
                streamId = 1500;
            } else {
                errorMessage = "Shoutcast - currently unsupported media type: "+header.substring(header.toLowerCase().indexOf("content-type:")+13);
                errorCode = DSJException.E_INVALID_TYPE; return;
            }
        }
        else if (header.toLowerCase().indexOf("icy-br") != -1) {
        	// substring(7) skips "icy-br:", so "icy-br:128" gives 128000; a value that does not
        	// parse is ignored.
        	try { bitRate = Integer.parseInt(header.toLowerCase().substring(7))*1000; }catch (Exception e) {}
        }
        else if (header.toLowerCase().indexOf("icy-notice") != -1 && header.toLowerCase().indexOf("server") != -1) {
            // Skips twelve characters from "icy-notice" (for example "icy-notice2:") and cuts the
            // text at the first <br>.
            serverName = header.substring(header.toLowerCase().indexOf("icy-notice")+12);/* server info */
            if (serverName.toLowerCase().indexOf("<br>") != -1) serverName = serverName.substring(0, serverName.toLowerCase().indexOf("<br>"));
        }
        else if (header.toLowerCase().indexOf("icy-url:") != -1) {/* station url */
            // A serverName of "unknown" is replaced by the station URL; otherwise the URL is put
            // in front, as "url - name".
            if (serverName.equalsIgnoreCase("unknown")) serverName = serverName = header.substring(header.toLowerCase().indexOf("icy-url:")+8);
            else serverName = header.substring(header.toLowerCase().indexOf("icy-url:")+8) + " - "+serverName;
        }
        else if (header.toLowerCase().indexOf("streamtitle") != -1) hasStreamTitle = true;
    }
}
