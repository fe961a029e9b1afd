/*
 * Opens an HTTP connection to a Motion JPEG source, reads the multipart stream on a background
 * reader thread, and feeds each complete JPEG frame as a compressed sample into a DirectShow-style
 * filter graph. connect2 resolves credentials, a framerate query, redirects, 401 retries and
 * content type, then starts the FrameReader. It blocks until the reader has found the first
 * frame's resolution and a frame interval, or it times out. The reader fills the shared mediaType,
 * width, height, rate and timing fields, and createGraph uses them to build the graph whose
 * outputSource the reader then pushes frames into. closeSource clears running, which ends the
 * reader loop.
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

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MJPGNetworkSource extends NetworkSource {
    public static final int NMBC = 4096;
    /**
     * Key that queryParameter_int answers with expectedJpgQuality.
     */
    public static final int JPG_QUALITY = 1;

    private HttpURLConnection connection;

    private CompressedJavaSource outputSource;

    private DSGraph graph;

    private DSMediaType mediaType;

    private boolean running;
    /**
     * width and height stay -1 until the reader parses the first frame, and connect2 polls them.
     * frameEndOffset is where image data starts in readChunk, or -1 when not yet found.
     * chunkLength is the part's announced byte count and stays 0 until one is parsed. elapsedMs
     * and baseTimestamp build the sample timestamps.
     */
    private int width = -1, height = -1, headerLength, sampleIndex, elapsedMs, frameEndOffset = -1,
            retryCount, chunkLength, baseTimestamp = -1, flags;
    /**
     * frameIntervalMs stays negative until a rate is fixed or measured. connect2 waits for it to
     * turn positive before returning.
     */
    private float frameIntervalMs = -1, frameRate = 2.0f;
    /**
     * rateFixed comes from a framerate query parameter. rateUnknown (negative parameter) turns off
     * measuring. authRetry allows only one credential prompt per connection attempt.
     */
    private boolean rateMeasured, authRetry, userDataEnabled, rateFixed, rateUnknown;
    /**
     * True unless bit 0x1000 of flags is set. While true, findFrameStart skips the boundary search
     * until the frame is near its expected length.
     */
    private boolean frameScanOnly;
    /**
     * waitedMs adds up connect2's polling sleeps. lastFrameMs is the wall-clock time of the
     * previous boundary and is used to measure frame intervals.
     */
    private long waitedMs = 0, lastFrameMs;
    /**
     * Ring of the last measured inter-frame gaps in milliseconds, which are averaged into
     * frameIntervalMs.
     */
    private int[] frameIntervals = new int[10];
    /**
     * Used when the Content-Type header carries no boundary parameter.
     */
    private String boundary = "--myboundary";
    /**
     * Shared by all instances and reported through queryParameter_int. setExpectedJPGQuality keeps
     * it within 1 to 100.
     */
    private static int expectedJpgQuality = 100;
    /**
     * Static size of the read chunk. Each FrameReader reads it when constructed, so a change
     * affects only readers created later.
     */
    private static int readBufferSize = 8192;

    private String userAgent = "dsj_MJPGSource (" + DSEnvironment.getJarVersion() + ")";

    /**
     * Connects without credentials. A 401 reply then leads to promptCredentials unless the URL
     * itself carries a user name and password.
     */
    public MJPGNetworkSource(String url, PropertyChangeListener pcl) throws Exception {
        this.pcl = pcl;
        this.path = url;
        connect2(url, null);
    }

    /**
     * Rejects null credentials up front, unlike the flags constructor, which replaces them with
     * empty strings.
     */
    public MJPGNetworkSource(
            String url, String username, String password, PropertyChangeListener pcl)
            throws Exception {
        if (username == null || password == null)
            throw new DSJException("Error, null username or password", -1);
        this.pcl = pcl;
        this.path = url;
        connect2(url, username + ":" + password);
    }

    /**
     * flags selects behaviour bits: 0x2000 sends JPEG comment segments as user data, 0x1000 turns
     * off the gated boundary scan, and 0x4000 makes a 401 reply fail instead of prompting.
     */
    public MJPGNetworkSource(
            String url, String username, String password, int flags, PropertyChangeListener pcl)
            throws Exception {
        if (username == null || password == null) {
            username = "";
            password = "";
        }
        this.pcl = pcl;
        this.path = url;
        this.flags = flags;
        userDataEnabled = (flags & 0x2000) != 0;
        frameScanOnly = (flags & 0x1000) == 0;
        connect2(url, username + ":" + password);
    }

    /**
     * Recurses on itself for redirects, the credential retry and alternate camera paths, each time
     * with a fresh connection. The nested call does the full setup, so the caller returns right
     * after it.
     */
    private void connect2(String url, String auth) throws Exception {
        URL mUrl;
        sendEvent(1);
        sourceType = 4;

        String[] paras;
        // When parseDsjQuery finds dsj parameters, the URL is cut one character before "dsj:" to
        // drop the separator. For framerate 12.5 the fixed interval is 1000 / 12.5 = 80 ms. A
        // value of -12.5 gives the same fixed rate and also sets rateUnknown, which disables
        // measuring.
        if ((paras = parseDsjQuery(url)) != null) {
            url = url.substring(0, url.indexOf("dsj:") - 1);
            this.frameRate = getFloatParam(paras, "framerate");
            rateUnknown = this.frameRate < 0;
            this.frameRate = Math.abs(frameRate);
            if (frameRate > 0) {
                DSJUtils.logln(5, "using fix framerate: " + frameRate);
                this.frameIntervalMs = 1000 / frameRate;
                this.rateMeasured = true;
                this.rateFixed = true;
            }
        }

        try {
            // Credentials passed as "?username=u&password=p" are cut out of the URL and replace
            // any auth argument. The password is everything after "password=".
            if (url.indexOf("?username=") != -1) {
                userName = url.substring(url.indexOf("?username=") + 10, url.indexOf("&password"));
                password = url.substring(url.indexOf("password=") + 9);
                url = url.substring(0, url.indexOf("?username="));
                auth = userName + ":" + password;
            }

            if (url.indexOf("@") != -1) {
                userName =
                        url.substring(
                                url.indexOf("://") + 3,
                                url.indexOf(":", url.indexOf("://") + 3));
                password =
                        url.substring(
                                url.indexOf(":", url.indexOf("://") + 3) + 1, url.indexOf("@"));
                url = urlPrefix(url, 0, "http://") + url.substring(url.indexOf("@") + 1);
                auth = userName + ":" + password;
            }

        } catch (Exception e) {
            e.printStackTrace();
            DSJUtils.logln("error reading credentials");
        }

        mUrl = new URL(url);
        DSJUtils.logln(2, "opening: " + mUrl);
        timeout = TIMEOUT;
        connection = openConnection(mUrl);

        if (connection == null) {
            throw new DSJException(
                    "URLConnection, failed to open: " + url, 1);
        }

        // A non-empty agentName is put ahead of the library tag in the User-Agent header.
        if (agentName.length() > 0) {
            userAgent = agentName + " (dsj_MJPGSource " + DSEnvironment.getJarVersion() + ")";
        }

        connection.setRequestProperty("User-Agent", userAgent);

        // With credentials, a Basic Authorization header carries the base64 of "user:password",
        // and the connection opens at once. Otherwise getResponseCode below opens it.
        if (auth != null) {
            connection.setDoInput(true);
            connection.setRequestProperty(
                    "Authorization",
                    "Basic " + new String(DSJUtils.base64encode(auth.getBytes())));
            connection.connect();
        }
        // diagnostics
        int debug = DSEnvironment.getDebugLevel();
        // At debug levels above 3, every response header is logged by index.
        if (debug > 3) {
            Map hp = connection.getHeaderFields();
            int cn = 0;
            while (cn < hp.size())
                DSJUtils.logln(
                        connection.getHeaderFieldKey(cn)
                                + ": "
                                + connection.getHeaderField(cn++));
        }

        // The read timeout applies to the reader thread's blocking reads as well.
        connection.setReadTimeout(timeout);

        // -------------- reply ok ...?

        if (connection.getResponseCode() != 200) {
            // On the first 401, the user is prompted and connect2 is re-entered with the new
            // credentials. authRetry stops a second 401 from prompting again, so that one fails as
            // a general error.
            if (connection.getResponseCode() == 401 && !authRetry) {
                if ((flags & 0x4000) != 0) {
                    connection.disconnect();
                    throw new DSJException(
                            "Http connection failure: "
                                    + connection.getResponseCode()
                                    + " "
                                    + connection.getResponseMessage(),
                            1);
                }
                String[] cred;
                try {
                    cred = promptCredentials();
                } catch (Exception e) {
                    connection.disconnect();
                    throw e;
                }
                authRetry = true;
                connection.disconnect();
                connect2(url, cred[0] + ":" + cred[1]);
                authRetry = false;
                return;
            } else if (Math.abs(connection.getResponseCode() - 300) < 10) {
                String redir = connection.getHeaderField("Location");
                connection.disconnect();
                if (redir == null) {
                    throw new DSJException("Failed to read redirect url", -1);
                }
                DSJUtils.logln(5, "redirecting to " + redir);
                connect2(redir, auth);
                return;
            } else {
                connection.disconnect();
                throw new DSJException(
                        "Http connection failure: "
                                + connection.getResponseCode()
                                + " "
                                + connection.getResponseMessage(),
                        1);
            }
        }

        // ---------------------- check content type

        if (connection.getContentType() == null)
            throw new DSJException("URLConnection, content type is null", 1);

        if (connection.getContentType().toLowerCase().indexOf("multipart/x-mixed-replace") == -1
                && connection.getContentType().toLowerCase().indexOf("image/jpeg") == -1) {
            // For a URL containing "view/index" that returns some other content type, the first
            // retry replaces everything from "view" with "axis-cgi/mjpg/video.cgi" and the second
            // with "mjpg/video.mjpg". Further mismatches throw.
            if (url.indexOf("view/index") == -1 || retryCount++ > 2)
                throw new Exception(
                        "MJPGNetworkSource: unsupported content type: "
                                + connection.getContentType());
            else {
                if (retryCount == 1) {
                    url = url.substring(0, url.indexOf("view")) + "axis-cgi/mjpg/video.cgi";
                    connect2(url, auth);
                    return;
                } else if (retryCount == 2) {
                    url = url.substring(0, url.indexOf("view")) + "mjpg/video.mjpg";
                    connect2(url, auth);
                    return;
                } else {
                    return;
                }
            }
        }

        // The boundary is the text after "boundary=" in the Content-Type. If it contains a quote,
        // the first and last characters are dropped.
        if (connection.getContentType().toLowerCase().indexOf("boundary") > 0) {
            try {
                boundary = connection.getContentType().substring(
                    connection.getContentType().toLowerCase().indexOf(
                        "boundary=") +
                    9);
            } catch (Exception e) {}

            if (boundary.indexOf("\"") != -1) {
                try {
                    boundary = boundary.substring(1, boundary.length() - 1);
                } catch (Exception e) {}
            }
        }

        // ---------------- connect to datastream
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            throw new DSJException(
                    "URLConnection, cant open stream: " + e.toString(), 1);
        }

        if (inputStream == null) {
            throw new DSJException("URLConnection, cant open stream", 1);
        }

        sendEvent(2);

        // The reader thread starts before the waits below, because those waits depend on fields
        // that only the reader sets.
        new Thread(new FrameReader(inputStream, boundary)).start();

        // Polls every 20 ms, for up to half the timeout, until the first frame has given a
        // resolution.
        while (this.width < 0 && this.height < 0 && waitedMs < timeout / 2) {
            try {
                Thread.currentThread().sleep(20);
            } catch (InterruptedException e) {}
            waitedMs += 20;
        }

        if (width > 0 && height > 0) {
            // The timeout is doubled when the width is over 1280, or when the height is over 1024
            // and more than a third of it has already been spent.
            if (width > 1280 || height > 1024 && waitedMs > timeout / 3) {
                timeout <<= 1;
            }

            // Waits in 100 ms steps until a fixed or measured frame interval exists. Without one
            // the sample timestamps could not advance.
            while (frameIntervalMs < 0 && waitedMs < timeout) {
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {}
                waitedMs += 100;
            }

            if (waitedMs >= timeout) {
                running = false;
                throw new Exception("MJPGNetworkSource: connection-timeout " + timeout);
            }

        } else {
            running = false;
            throw new Exception("MJPGNetworkSource: could not read format ");
        }
    }

    @Override
    public void closeSource(boolean reinit) {
        // Does nothing once stopped, so repeated calls are harmless.
        if (!running) return;

        try {
            // running is cleared before the disconnect so the reader loop ends rather than logging
            // the resulting stream error.
            running = false;
            connection.disconnect();
            outputSource.shutDown(true);
            DSJUtils.logln(2, "MJPEGNetworkSource - closed");
            sendEvent(12);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DSGraph createGraph(int renderer) {
        return createGraph(renderer, null, null);
    }

    @Override
    public DSGraph createGraph(int renderer, DSFilterInfo vCodec, DSFilterInfo aCodec) {
        graph = DSGraph.createFilterGraph(renderer, pcl);
        if (vCodec != null && !vCodec.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(vCodec);
            } catch (Exception e) {
                reportError(-12, 12);
            }
        }

        if (aCodec != null && !aCodec.getName().equalsIgnoreCase("none")) {
            try {
                graph.addFilterToGraph(aCodec);
            } catch (Exception e) {
                reportError(-12, 12);
            }
        }

        // The reader normally supplies mediaType. This fallback builds one from the current width,
        // height and frameRate, with a sample size twice the header length. An existing type only
        // has its rate overwritten when the rate is fixed.
        if (mediaType == null) {
            mediaType = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);

            mediaType.configureVideoType(width, height, 24, frameRate);
            mediaType.setDataSize(headerLength << 1);

        } else {
            if (rateFixed) {
                mediaType.setFrameTime((int) frameIntervalMs);
                mediaType.setFrameRate(frameRate);
            }
        }

        // The compressed source filter pulls from this object. Once outputSource is set, the
        // reader starts forwarding frames.
        outputSource = graph.insertCompressedSourceFilter(2, mediaType, this);
        filters = new CompressedJavaSource[] {outputSource};
        graph.setupComplete();
        sendEvent(4);
        return graph;
    }

    @Override
    public DSMediaType[] getMediaTypes() {
        if (mediaType != null) return new DSMediaType[] {mediaType};
        return null;
    }

    public static void setExpectedJPGQuality(int jpgQuality) {
        // Values outside 1 to 100 are ignored, and the previous quality is kept.
        if (jpgQuality <= 0 | jpgQuality > 100) return;
        expectedJpgQuality = jpgQuality;
    }

    @Override
    public int queryParameter_int(int val) {
        // Any key other than JPG_QUALITY yields -1.
        if (val == 1) return expectedJpgQuality;
        return -1;
    }

    public static void setReadBufferSize(int size) {
        // Sizes below 1500 are raised to 1500.
        readBufferSize = Math.max(1500, size);
    }

    /** nested FrameReader class - reads mjpg-stream into buffer and sends complete frames off to
     * graph-component */
    final class FrameReader extends Thread {
        /**
         * frameBuffer collects the bytes of the current JPEG. It is grown or replaced as frames
         * outgrow it, so its length is not the frame size. frameLength is.
         */
        private byte[] readChunk = new byte[readBufferSize], frameBuffer = new byte[80000];
        private InputStream input;
        private byte[] boundaryBytes;
        /**
         * idleCount counts consecutive empty reads. It is reset by any read that returns data and
         * after each no-data signal.
         */
        private int frameLength, idleCount, sentFrames;

        /** Creates the framereader
         *
         * @param in InputStream
         * @param boundary String
         */
        private FrameReader(InputStream in, String boundary) {
            this.input = in;
            // running is set here, before the thread starts, so the run loop is already enabled
            // when connect2 begins polling.
            running = true;
            boundaryBytes = boundary.getBytes();
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            int nread = 0, boundaryIndex;
            lastFrameMs = System.currentTimeMillis();

            // After end of stream, nread stays -1 and the inner loop is skipped. While running,
            // the outer loop then sleeps one second per pass.
            while (running) {
                while (nread != -1 && running) {
                    try {
                        input.available();

                        if ((nread = input.read(readChunk)) > 0) {
                            idleCount = 0;
                            // A boundary in this chunk closes the current frame: the bytes before
                            // it complete the frame, and the bytes after its MIME header start the
                            // next one.
                            boundaryIndex =
                                    findFrameStart(readChunk, nread, boundaryBytes, frameLength);

                            if (boundaryIndex != -1) {
                                // If the tail does not fit, the buffer is reallocated 12.5% larger
                                // than needed and the partly collected frame is dropped. For
                                // example, 78000 collected plus a 4000-byte tail gives 82000 +
                                // 10250 = 92250 bytes.
                                if (boundaryIndex > 0) {
                                    try {
                                        System.arraycopy(
                                                readChunk,
                                                0,
                                                frameBuffer,
                                                frameLength,
                                                boundaryIndex);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        if (frameLength + boundaryIndex > frameBuffer.length) {
                                            // give it a bit more
                                            frameBuffer =
                                                    new byte
                                                            [frameLength
                                                                    + boundaryIndex
                                                                    + ((frameLength + boundaryIndex)
                                                                            / 8)];
                                            frameLength = 0;
                                            continue;
                                        }
                                    }
                                    frameLength += boundaryIndex;
                                }

                                /* we're collecting in frameBuffer until here - if it's
                                 * the first complete frame, we grab resolution and
                                 * header-section - if not yet done.
                                 */
                                if (width < 0 && height < 0) {
                                    // Resolution comes from the frame's first SOF0 or SOF2 marker.
                                    // headerLength is derived from the first FFD9 offset, and the
                                    // media type is sized at twice that. Until createGraph runs,
                                    // the frame rate is 10, or the fixed rate if one is set.
                                    int[] s = jResolution(frameBuffer);
                                    if (s != null) {
                                        width = s[1];
                                        height = s[0];
                                        headerLength = findJpegEnd(frameBuffer) + 6;
                                        if (frameBuffer.length < headerLength) {
                                            frameBuffer =
                                                    new byte[headerLength + 16384];
                                            System.arraycopy(
                                                    readChunk,
                                                    0,
                                                    frameBuffer,
                                                    0,
                                                    boundaryIndex);
                                        }

                                        mediaType =
                                                new DSMediaType(
                                                        0,
                                                        DSJUtils.subTypeFromFCC("MJPG"),
                                                        0);

                                        mediaType.configureVideoType(
                                                width,
                                                height,
                                                24,
                                                rateFixed ? (1000f / frameIntervalMs) : 10f);
                                        mediaType.setDataSize(headerLength << 1);
                                        sendEvent(6);
                                    }
                                }

                                if (!rateUnknown) {
                                    // For frames larger than 1280 by 1024 without a fixed rate, a
                                    // single gap of at least one second is taken as the frame
                                    // interval at once.
                                    if ((width > 1280 || height > 1024)
                                            && System.currentTimeMillis() - lastFrameMs >= 1000
                                            && !rateFixed) {
                                        frameIntervalMs = (int) (System.currentTimeMillis()
                                                - lastFrameMs);
                                        frameRate = 1000F / frameIntervalMs;
                                        rateMeasured = true;
                                        mediaType.setFrameTime((int) frameIntervalMs);
                                        mediaType.setFrameRate(frameRate);
                                    } else {
                                        // Gaps are stored in frameIntervals. While slot 0 holds a
                                        // gap of 1 ms or less, the index is stepped back so that
                                        // slot is overwritten.
                                        frameIntervals[sampleIndex++] = (int) (System
                                                        .currentTimeMillis()
                                                - lastFrameMs);
                                        if (frameIntervals[0] <= 1) sampleIndex--;

                                        // short intervals? can clock ok
                                        if (sampleIndex
                                                == ((frameIntervals[0] <= 100)
                                                        ? frameIntervals.length
                                                        : (frameIntervals.length / 2))) {
                                            int i, tot = 0;
                                            int max = frameIntervals[0] > 100 ?
                                                    frameIntervals.length / 2 :
                                                    frameIntervals.length;
                                            for (i = 0; i < max; i++)
                                                tot += frameIntervals[i];
                                            frameIntervalMs = (float) tot / max;
                                            frameRate = 1000 / frameIntervalMs;
                                            rateMeasured = true;
                                            if (rateFixed)
                                                sampleIndex = 0;
                                            else {
                                                mediaType.setFrameTime((int) frameIntervalMs);
                                                mediaType.setFrameRate(frameRate);
                                                sampleIndex = 0;
                                            }
                                        }
                                    }
                                }
                                lastFrameMs = System.currentTimeMillis();

                                // Timestamps advance by the nominal frame interval, not by
                                // wall-clock time. The float is truncated when it is added to the
                                // int.
                                if (frameIntervalMs > 0) {
                                    elapsedMs += frameIntervalMs;
                                }

                                // ---- send frame
                                if (outputSource != null
                                        && outputSource.getGraph() != null
                                        && frameLength > 0) {
                                    // The first forwarded frame fixes the base, so timestamps
                                    // start at 0. Frames before the graph exists still advance
                                    // elapsedMs.
                                    if (baseTimestamp < 0) baseTimestamp = elapsedMs;

                                    // Comment segments (FF FE) before the start-of-scan marker (FF
                                    // DA) are counted. Each 16-bit big-endian length includes its
                                    // own two bytes, so i lands just past the segment.
                                    if (userDataEnabled) try {
                                            // collect JPEG comment (COM) segments preceding the
                                            // start of scan and send them as user data
                                            int i = 0, cn, nr = 0, idx = -1;
                                            while (i < frameLength - 2) {
                                                if (frameBuffer[i] == (byte) 0xff
                                                        && frameBuffer[i + 1] == (byte) 0xfe) {
                                                    if (idx < 0) idx = i;
                                                    nr++;
                                                    cn = (frameBuffer[i += 2] & 0xff) << 8
                                                            | frameBuffer[i + 1] & 0xff;
                                                    i += cn;
                                                    continue;
                                                }
                                                // SOS - header section done
                                                if (frameBuffer[i] == (byte) 0xff
                                                        && frameBuffer[i + 1] == (byte) 0xda) {
                                                    break;
                                                }
                                                i++;
                                            }
                                            byte[][] ct = null;
                                            if (nr > 0) {
                                                // A second pass from the first comment offset copies
                                                // each payload, which is the length minus two bytes.
                                                // The arrays are sent as a signal with code 151, and
                                                // parse failures are only logged.
                                                ct = new byte[nr][];
                                                i = 0;
                                                cn = idx;
                                                while (i < nr) {
                                                    if (frameBuffer[cn] == (byte) 0xff
                                                            && frameBuffer[cn + 1] == (byte) 0xfe) {
                                                        cn += 2;
                                                        ct[i] =
                                                                new byte
                                                                        [((frameBuffer[cn] & 0xff)
                                                                                                << 8)
                                                                                        | (frameBuffer[
                                                                                                        cn
                                                                                                                + 1]
                                                                                                & 0xff)
                                                                                - 2];
                                                        cn += 2;
                                                        System.arraycopy(
                                                                frameBuffer,
                                                                cn,
                                                                ct[i],
                                                                0,
                                                                ct[i].length);
                                                        cn += ct[i].length;
                                                        i++;
                                                    } else {
                                                        cn++;
                                                    }
                                                }
                                            }
                                            if (ct != null) sendSignal(ct, 151);
                                        }
                                        catch (Exception e) {
                                            DSJUtils.logln("MJPG, failed to parse / send user data " + e.toString());
                                        }

                                    int rel = elapsedMs - baseTimestamp;
                                    // putSample returns a lag count. The last argument is 1 once a
                                    // rate has been measured or fixed, and 4 before that.
                                    int lag =
                                            outputSource.putSample(
                                                    new JSampleBuffer(
                                                            frameBuffer,
                                                            0,
                                                            frameLength,
                                                            rel,
                                                            vSeqNumber++,
                                                            -1,
                                                            rateMeasured
                                                                    ? 1
                                                                    : 4));

                                    frameEndOffset = -1;

                                    // detect if we underrun/lag behind
                                    if (rel > 2000 && lag > 1
                                            && lag * mediaType.getFrameTime() > maxBufferTime) {
                                        elapsedMs = outputSource.getTime();
                                        baseTimestamp = 0;
                                        outputSource.flush();
                                        notifyChannelFailure(
                                                0,
                                                0,
                                                8,
                                                "samples piling up");
                                    }
                                    sentFrames++;
                                }

                                // The next frame's data starts at the first SOI (FF D8) after the
                                // boundary. If there is none, it starts after the blank line that
                                // ends the part's MIME header.
                                frameEndOffset = findJpegStart(readChunk, boundaryIndex, nread);
                                if (frameEndOffset < 0)
                                    frameEndOffset = findHeaderEnd(readChunk, boundaryIndex, nread);

                                // no image data marker found in buffer: discard & continue
                                if (frameEndOffset < 0) {
                                    frameLength = 0;
                                    continue;
                                }
                                else {
                                    try {
                                        // The header text between the boundary and the data is
                                        // parsed for the part length. When it exceeds the buffer,
                                        // the buffer becomes that length plus 16384. A parse
                                        // failure leaves chunkLength and the buffer unchanged.
                                        chunkLength =
                                                MJPGNetworkSource.parseContentLength(
                                                        new String(
                                                                readChunk,
                                                                boundaryIndex,
                                                                frameEndOffset - boundaryIndex));
                                        // if so, size up frame buffer if necessary
                                        if (chunkLength > frameBuffer.length) {
                                            frameBuffer =
                                                    new byte[chunkLength + 16384];
                                            DSJUtils.logln(
                                                    6,
                                                    "resizing outData, expected length "
                                                            + chunkLength);
                                        }
                                    } catch (Exception e) {}
                                    try {
                                        System.arraycopy(
                                                readChunk,
                                                frameEndOffset,
                                                frameBuffer,
                                                0,
                                                nread - frameEndOffset);
                                        frameLength = (nread - frameEndOffset);
                                    } catch (Exception e) {
                                        frameLength = 0;
                                    }
                                }
                            }
                            // append currently collected to frame buffer
                            else {
                                // Still looking for the start of an image. The header before the
                                // SOI gives the expected length, and the data from the SOI onward
                                // starts the frame.
                                if (frameEndOffset < 0) {
                                    frameEndOffset = findJpegStart(readChunk, nread);
                                    if (frameEndOffset >= 0) {
                                        // get expected size from header
                                        try {
                                            chunkLength =
                                                    MJPGNetworkSource.parseContentLength(
                                                            new String(readChunk, 0, frameEndOffset));
                                            // if so, size up frame buffer
                                            if (chunkLength > frameBuffer.length) {
                                                frameBuffer =
                                                        new byte[chunkLength + 16384];
                                                DSJUtils.logln(
                                                        6,
                                                        "resizing outData, expected length "
                                                                + chunkLength);
                                            }
                                        } catch (Exception e) {}

                                        System.arraycopy(
                                                readChunk,
                                                frameEndOffset,
                                                frameBuffer,
                                                0,
                                                nread - frameEndOffset);
                                        frameLength = (nread - frameEndOffset);
                                    }
                                } else {
                                    try {
                                        // A chunk without a boundary is appended. On overflow, the
                                        // buffer is doubled, or grown to the exact need if that is
                                        // larger. For example, 79000 collected plus 8192 read in
                                        // an 80000 buffer grows it to 160000.
                                        System.arraycopy(
                                                readChunk,
                                                0,
                                                frameBuffer,
                                                frameLength,
                                                nread);
                                        frameLength += nread;
                                    } catch (Exception e) {
                                        byte[] grown = new byte[Math.max(frameBuffer.length << 1, frameLength + nread)];
                                        System.arraycopy(frameBuffer, 0, grown, 0, frameLength);
                                        System.arraycopy(readChunk, 0, grown, frameLength, nread);
                                        frameBuffer = grown;
                                        frameLength += nread;
                                    }
                                }
                            }
                        } else {
                            // A read that returns zero bytes sleeps 20 ms. After 1000 such passes,
                            // or 5000 when frames are more than 500 ms apart, signal 152 reports
                            // the stall.
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                            }
                            idleCount++;

                            if (idleCount > (frameIntervalMs > 500 ? 5000 : 1000)) {
                                sendSignal(
                                        new String[]{
                                            String.valueOf(getID()),
                                            "0",
                                            "128",
                                            "MJPEG - no data for "
                                                    + (idleCount / 100)
                                                    + " sec"
                                        },
                                        152);
                                idleCount = 0;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // The buffer is replaced by a new one twice as long, and the bytes
                        // collected so far are not carried over.
                        DSJUtils.logln(6, "resizing outData");
                        frameBuffer = new byte[frameBuffer.length << 1];
                    } catch (Exception e) {
                        // Errors whose text mentions a closed socket or stream, such as those
                        // after closeSource disconnects, are not logged.
                        if (e.toString().toLowerCase().indexOf("socket closed") < 0
                                && e.toString().toLowerCase().indexOf("stream closed") < 0)
                            DSJUtils.logln("MJPEG - run " + e.toString());
                    }
                }
                if (running) {
                    DSJUtils.logln(2, "MJPGNetworkSource - read eof");

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                }
            }
        }

        /** Looks for the multipart boundary in the read chunk. While frame scanning is enabled,
         * the search only starts once the frame is close to its expected length.
         *
         * @param src byte[]
         * @param len int
         * @param pattern byte[]
         * @param collected int
         * @return int
         */
        private int findFrameStart(byte[] src, int len, byte[] pattern, int collected) {
            // With frame scanning on, the search waits until collected reaches chunkLength minus
            // readBufferSize. With chunkLength 50000 and a buffer of 8192, that means 41808 bytes.
            // While chunkLength is 0 every chunk is searched. The result is the offset of the
            // first full match, or -1.
            if (!frameScanOnly || collected >= chunkLength - readBufferSize) {
                for (int idx = 0; idx < len - pattern.length; idx++) {
                    if (src[idx] == pattern[0]) {
                        boolean match = true;
                        for (int k = idx; k < idx + pattern.length
                                && (match = src[k] == pattern[k - idx]); k++) {}
                        if (match) return idx;
                    }
                }
            }
            return -1;
        }

        /** Reads height and width from the first SOF0 / SOF2 marker.
         *
         * @param src byte[]
         * @return int[] {height, width} or null
         */
        private static int[] jResolution(byte[] src) {
            // In an SOF segment the height is at marker offset +5 and the width at +7, each 16
            // bits big-endian. That is why the pair is returned height first.
            for (int idx = 0; idx < src.length - 10; idx++) {
                if (src[idx] == (byte) 0xff && src[idx + 1] == (byte) 0xc0
                        || src[idx] == (byte) 0xff && src[idx + 1] == (byte) 0xc2) {
                    return new int[] {(src[idx + 5] & 0xff) << 8 | src[idx + 6] & 0xff,
                            (src[idx + 7] & 0xff) << 8 | src[idx + 8] & 0xff};
                }
            }
            return null;
        }

        /** Looks for JPEG end tag in buffer.
         *
         * @param src byte[]
         * @return int
         */
        private static int findJpegEnd(byte[] src) {
            // Returns the offset of the first end-of-image marker (FF D9) anywhere in the array,
            // including stale bytes beyond the current frame.
            for (int idx = 0; idx < src.length - 1; idx++) {
                if (src[idx] == (byte) 0xff && src[idx + 1] == (byte) 0xd9)
                    return idx;
            }
            return -1;
        }

        /** Looks for JPEG start tag in buffer.
         *
         * @param src byte[]
         * @param l int
         * @return int
         */
        private static int findJpegStart(byte[] src, int l) {
            for (int idx = 0; idx < l - 1; idx++) {
                if (src[idx] == (byte) 0xff && src[idx + 1] == (byte) 0xd8)
                    return idx;
            }
            return -1;
        }

        /** Looks for JPEG start tag in buffer, beginning at the given offset.
         *
         * @param src byte[]
         * @param start int
         * @param l int
         * @return int
         */
        private static int findJpegStart(byte[] src, int start, int l) {
            // Same search, limited to offsets from start up to the last byte pair before l.
            for (int idx = start; idx < l - 1; idx++) {
                if (src[idx] == (byte) 0xff && src[idx + 1] == (byte) 0xd8)
                    return idx;
            }
            return -1;
        }

        /** Scans from first frame boundary match and returns offset of consecutive double linebreak
         * (indicating the end of the MIME header section)
         *
         * @param src byte[]
         * @param start int
         * @param end int
         * @return int
         */
        private static int findHeaderEnd(byte[] src, int start, int end) {
            // The returned offset is the first byte after the CR LF CR LF sequence, where the
            // part's body begins.
            for (int i = start; i < end - 4; i++) {
                if (src[i] == (byte) '\r'
                        && src[i + 1] == (byte) '\n'
                        && src[i + 2] == (byte) '\r'
                        && src[i + 3] == (byte) '\n') {
                    return i + 4;
                }
            }
            return -1;
        }
    }

}
