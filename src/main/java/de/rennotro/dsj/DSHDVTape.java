package de.rennotro.dsj;

import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.src.MPEGSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 *
 * Filtergraph for preview, capture and tape transport control of HDV devices.
 *
 */

public class DSHDVTape extends DSFiltergraph implements AVCDevice, MPEGSource {
    /**
     * Possible values of getDeviceMode(); seekToTime(int, int, int, int) requires VCR.
     */
    static public final int   CAMERA =    0;
    static public final int   VCR =       1;

    // capture modes
    static public final int   PREVIEW =   0;
    /**
     * Possible values of getOperationMode(), the low byte of displayMode.
     */
    static public final int   T2TS    =   1;
    static public final int   T2F     =   2;
    static public final int   C2TS    =   3;
    static public final int   C2F     =   4;

    static public final int   AVC     =   0;
    static public final int   UVC     =   1;

    /**
     * Slot layout used by the getters: 0 is the PMT PID, 2 and 3 are the video PID and stream
     * type, 4 and 5 are the audio PID and stream type.
     */
    private int[] pids = new int[16];

    /**
     * Result of the last transport command, kept even when it is an error other than E_NO_TAPE.
     */
    private int transportResult;
    private String devicePath;
    /**
    * Constructs a new DSHDVTape object without explicit filter selection.
    * @param output render flags
    * @param cl optional listener for graph events, may be null
    * @throws DSJException with one of the following error codes:
    * E_NO_DEVICE = -300;
    * E_DV_BUSY = -303;
    * E_NO_TAPE = -305;
    */
    public DSHDVTape(int output, PropertyChangeListener cl) throws DSJException {
        // The listener is registered before the graph is built.
        if(cl != null) addPropertyChangeListener(cl);
        initGraph(output, DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender());
    }

    /**
    * Constructs a new DSHDVTape object with the specified source device and decoders.
    * @param output render flags
    * @param srcFilter the HDV device, as returned by getHDVDevices()
    * @param mpgDec MPEG video decoder, or null to use the configured one
    * @param ostCodec audio decoder, or null to use the configured one
    * @param cl optional listener for graph events, may be null
    * @throws DSJException with one of the following error codes:
    * E_UNKNOWN = -1;            srcFilter is not a HDV device
    * E_NO_DEVICE = -300;
    * E_DV_BUSY = -303;
    * E_NO_TAPE = -305;
    */
    public DSHDVTape(int output, DSFilterInfo srcFilter, DSFilterInfo mpgDec, DSFilterInfo ostCodec, PropertyChangeListener cl) throws DSJException {
        // A null source is swapped for doNotRender, so the CLSID check runs on an object instead
        // of throwing NullPointerException.
        if(srcFilter == null) srcFilter = DSFilterInfo.doNotRender();
        // Only the fixed HDV source CLSID is accepted, compared case-insensitively; anything else
        // throws with code -1.
        boolean correct = srcFilter.getCLSID().equalsIgnoreCase("{8C0F6AF2-0EDB-44C1-8AEB-59040BD830ED}");
        if(!correct) throw new DSJException("DSHDVTape: FilterInfo does not point to a HDV device", DSJException.E_UNKNOWN);
        // The listener is added only after the source passed the check.
        if(cl != null) addPropertyChangeListener(cl);
        initGraph(output, srcFilter, mpgDec, ostCodec);
        startEventThread();
    }

    /*
    * Takes the arguments specified in the constructor and sets up the filtergraph accordingly.
    */
    private void initGraph(int output, DSFilterInfo srcFilter, DSFilterInfo mpgDec, DSFilterInfo ostCodec) throws DSJException {
        output = applyFlags(output);

        // type must be set before initInstance. DSJService.create() grants the recording service
        // only to type 2 graphs, so this graph never gets it.
        type = 8;
        handle = initInstance(type);
        setName(String.valueOf(handle));

        initializeGraph(this.handle, DSEnvironment.getDebugLevelCap());
        setBackground(Color.black);
        // XOR flips bit 0x100, so it clears the bit if outFlags already had it set.
        if(hasAudioStream) outFlags ^= 0x100;

        // The decoder configured under the "DSHDVTape" XML node is used only when null or "none"
        // was passed. A missing element or unknown name falls back to doNotRender, but if the
        // class node itself cannot be read, mpgDec stays as passed.
        if(mpgDec == null || mpgDec.getName().equalsIgnoreCase("none")) {
            try {
                Node n = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);
                try {
                    mpgDec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name"));
                } catch(Exception e) {mpgDec = DSFilterInfo.doNotRender();}
                if(mpgDec == null) mpgDec = DSFilterInfo.doNotRender();
            } catch(Exception e){}
        }

        // Same lookup for the audio decoder under the "audiodecoder" element.
        if(ostCodec == null || ostCodec.getName().equalsIgnoreCase("none")) {
            try {
                Node n = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);
                try {
                    ostCodec = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name"));
                } catch(Exception e) {ostCodec = DSFilterInfo.doNotRender();}
                if(ostCodec == null) ostCodec = DSFilterInfo.doNotRender();
            } catch(Exception e){}
        }
         try {
            displayMode = setupDSHDVTape(handle, output, srcFilter, mpgDec, ostCodec);
        } catch(Exception e) {
            // Marked released before throwing, as in the negative-return path below.
            released = true;
            throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
        }
        // Codes below -100 are shown as HRESULT hex and others as decimal. The message is built
        // before the sign test and is used only if displayMode is negative.
        String errorMsg = "DSHDVTape, construction failed: "+(displayMode < -100 ? DSJException.hresultToHexString(displayMode) : String.valueOf(displayMode));
        if(displayMode < 0) {
            released = true;
            // Only these three codes get specific text. Any other negative code keeps the generic
            // message, and the exception always carries the raw code.
            switch(displayMode) {
                case -305: errorMsg = "DSHDVTape, device in VCR mode without tape"; break;
                case -303: errorMsg = "DSHDVTape, device busy, cant render preview"; break;
                case -300: errorMsg = "DSHDVTape, no HDV device found"; break;
            }
            throw new DSJException(errorMsg, displayMode);
        }

        // If the path cannot be read, devicePath stays null and getDeviceDescription() skips its
        // fallback.
        try {devicePath = srcFilter.getPath(); } catch(Exception e){}
        // The native array replaces the 16-slot default; the getters read indices 0, 2, 3, 4 and 5
        // from it.
        pids = nativeGetPIDs(handle);

        // This mode starts without refreshFormat, initRendering or a render thread. Rate 0 is set
        // whenever the device reports a mode above CAMERA.
        if(headless) {
            getMovieInfo(handle, movieInfo);
            startGraph(handle);
            active = true;
            if(getDeviceMode() > 0) setRate(0);
            return;
        }
        // These modes prepare rendering but skip the buffer wait and never start the render
        // thread.
        if(vmr7 || vmr9) {
            refreshFormat();
            getMovieInfo(handle, movieInfo);
            initRendering();
            startGraph(handle);
            active = true;
            if(getDeviceMode() > 0) setRate(0);
            return;
        }

        // wait until the graph has buffers allocated
        try {
            // Polls every 100 ms with no upper bound. The wait ends only when the native buffer
            // size turns non-zero or an exception, including an interrupt, is thrown.
            while(getBufferSize(handle) == 0) {
                Thread.sleep(100);
            }
        } catch(Exception e) {}
        refreshFormat();

        getMovieInfo(handle, movieInfo);
        initRendering();
        startGraph(handle);
        active = true;
        if(getDeviceMode() > 0) setRate(0);
        // The render thread runs only for canvas or panel rendering or d3d9.
        if(!headless && (nativeRender || javaAutoDraw || d3d9)) startRenderThread();
    }

    /**
    * Returns the device mode (CAMERA or VCR) the HDV device is in.
    */
    public int getDeviceMode() {
        // The device mode sits in bits 8-11 of displayMode and the operation mode in the low byte.
        // For 0x0102 this gives 1 (VCR) here and 2 (T2F) in getOperationMode().
        return (displayMode >> 8) & 0xf;
    }

    public int getOperationMode() {
        return displayMode & 0xff;
    }

    public String getDeviceDescription() {
        String s = nativeGetDeviceDesc(handle);
        // Native text is cut at the first '?'.
        if(s.indexOf("?") != -1) return s.substring(0, s.indexOf("?")).trim();
        // When the native description is blank, take the text between the first and second '#' of
        // the device path and turn each '&' (38) into a space (32), so "x#abc&def#y" gives "abc
        // def". A path without two '#' throws inside the try, and the blank result is returned.
        if(s.trim().length() == 0 && devicePath != null) {
            try {
                int i = devicePath.indexOf("#");
                s = devicePath.substring(i+1, devicePath.indexOf("#", i+1));
                byte[] b = s.getBytes();
                for(i = 0; i < b.length; i++) if(b[i] == 38) b[i] = 32;
                s = new String(b);
            } catch(Exception e){}
        }
        return s.trim();
    }

    final void clearHandle() {
        handle = -1;
    }

   /**
    * Rewinds the tape.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void rewind() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        // All transport commands use transportFlags 1024 with the command code in commandArray[4]:
        // 0 rewind, 1 fast forward, 2 scan back, 3 scan forward, 4 step back, 5 step forward, 6
        // pause, 7 stop, 8 record, 10 external record.
        commandArray[4] = 0;
        // Only E_NO_TAPE is raised; other results are just kept in transportResult.
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Scans the tape backwards.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void scanBwd() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 2;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Steps in reverse direction.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void stepBwd() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 4;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }


   /**
    * Fast forwards the tape.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void fastFwd() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 1;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Scans the tape forward.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void scanFwd() throws DSJException{
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 3;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

    public void stepFwd() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 5;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Sets the device to pause mode or continues play back if already paused.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void pause() {
        if(!active)
            throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 6;
        // commandArray[0] flips between 1 and 0 on each call. stop() and both capture methods
        // reset it to 0, so the next pause sends 1.
        commandArray[0] = (commandArray[0] == 0 ? 0x1: 0x0);
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Stops play back.
    * @throws DSJException in several error situations, this one for example:
    * E_NO_TAPE = -305;          device contains no tape
    */
    public void stop() {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 7;
        commandArray[0] = 0;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
        if(transportResult == DSJException.E_NO_TAPE)
            throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
    }

   /**
    * Toggles recording.
    * @throws DSJException with E_NOT_ACTIVE = -2 if the graph is not active
    */

    public void record() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 8;
        // commandArray[2] flips on each call, which makes this a toggle. A missing tape is not
        // reported here.
        commandArray[2] = (commandArray[2] == 0 ? 0x1: 0x0);
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
    }

    public void extRecord() throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        transportFlags = 1024;
        commandArray[4] = 10;
        transportResult = handleMovieTransport(handle, commandArray, transportFlags);
    }

   /**
    * Advances to a specific time point on the tape if in vcr mode.
    * @throws DSJException with one of the following error codes:
    * E_NOT_ACTIVE = -2;         if graph not active
    * E_UNSUPPORTED = -4;        if device not in VCR mode
    *
    */
    public void seekToTime(int h, int m, int s, int f) throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        // Seeking works only in VCR mode (device mode 1).
        if(getDeviceMode() != VCR) throw new DSJException("DSHDVTape: Device not in VCR mode", DSJException.E_UNSUPPORTED);
        // Seeks use flag 2048 with hours, minutes, seconds and frames in commandArray[4..7]. Slot
        // 4 is overwritten again by the next transport command, and the native result is not
        // checked.
        transportFlags = 2048;
        commandArray[4] = h;
        commandArray[5] = m;
        commandArray[6] = s;
        commandArray[7] = f;
        handleMovieTransport(handle, commandArray, transportFlags);
    }

   /**
    * Advances to a specific time point on the tape if in vcr mode.
    * @throws DSJException with one of the following error codes:
    * E_NOT_ACTIVE = -2;         if graph not active
    * E_UNSUPPORTED = -4;        if device not in VCR mode
    */
    public void seekToTime(int ms) {
        // hours, minutes, seconds, frames
        seekToTime(ms / 3600000, (ms % 3600000) / 60000, (ms % 60000) / 1000, (int)((ms % 1000) * getFrameRate() / 1000));
    }

   /**
    * Sends raw AVC commands to the interface.
    * @return the result of the native call
    */
    public int sendRawAVC(byte[] cmd) {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        // The native result is returned as is; a negative value does not throw.
        return nativeSendRawCommand(handle, 8, 0, cmd);
    }

    public int getExtTransportState() {
        // Reads without checking active.
        return nativeGetParameter(handle, 1, -1);
    }

    native int setupDSHDVTape(long instance, int renderFlags, DSFilterInfo srcFilter,
                                        DSFilterInfo mpgDecoder, DSFilterInfo ostCodec);

   /**
    * Starts capturing the transport stream to the given file.
    * @throws DSJException if the graph is not active or capture can't be set up
    */
    public void captureTransportStream(String fName, boolean sep, int proto) throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        // The separate flag goes to bit 16 and proto is masked into the low byte, so sep true with
        // proto 2 gives 0x10002.
        int f = (sep ? 0x1 : 0x0) << 16 | (proto & 0xff);
        // The capture call replaces displayMode, so the mode getters reflect its return
        // afterwards. A failed call leaves the negative code in displayMode as well.
        displayMode = nativeCaptureTS(handle, fName, f);
        commandArray[0] = 0;
        if(displayMode < 0) throw new DSJException("HDV, error setting up TS capture", displayMode);
        dispatchSimpleEvent(-1, HDV_STATE_CHANGED);
    }

   /**
    * Starts capturing the elementary streams to files named after fName without its extension.
    * @throws DSJException if the graph is not active or capture can't be set up
    */
    public void captureElementaryStreams(String fName, boolean preview) throws DSJException {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        // Bit 8 is always set and the preview flag goes to bit 4, so preview true gives 0x110 and
        // false gives 0x100.
        int f = 0x1 << 8 | ((preview ? 0x1 : 0x0) << 4);
        String base = fName;
        // Cuts at the first '.' in the file name part. "clip.m2t" becomes "clip", and a dot in a
        // directory name is kept.
        int sepPos = Math.max(base.lastIndexOf("/"), base.lastIndexOf("\\"));
        if(base.indexOf(".", sepPos + 1) != -1) base = base.substring(0, base.indexOf(".", sepPos + 1));
        displayMode = nativeCaptureTS(handle, base, f);
        commandArray[0] = 0;
        if(displayMode < 0) throw new DSJException("HDV, error setting up ES capture", displayMode);
        dispatchSimpleEvent(-1, HDV_STATE_CHANGED);
    }

   /**
    * Returns to "preview" graph after capture
    */
    public void setPreview() {
        if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
        // Already in preview: returns without a native call or event.
        if(getOperationMode() == PREVIEW) return;
        displayMode = nativeSetPreview(handle);
        if(displayMode < 0) throw new DSJException("HDV, error setting preview", displayMode);
        dispatchSimpleEvent(-1, HDV_STATE_CHANGED);
    }

    /**
    * Scans for HDV devices in the environment
    * @return a list of DSFilterInfos describing the devices found
    * @throws DSJException on failure without specific reason
    */
    public static DSFilterInfo[] getHDVDevices() {
        // Loads the native library first, because this static method can run before any graph
        // exists.
        DSEnvironment.loadDLL();
        int debugLevel = DSEnvironment.getDebugLevelCap();
        int numDevices = 0;
        Vector devices = new Vector();
        // A negative count is an error code. Otherwise the array size comes from the filled
        // Vector, not from the returned count.
        if((numDevices = nativeGetHDVDevices(devices, 0, debugLevel)) < 0)
            throw new DSJException("HDV, cant get devices", numDevices);

        DSFilterInfo[] fil = new DSFilterInfo[devices.size()];
        devices.copyInto(fil);
        return fil;
    }

     /**
     *
     * Returns the PID of the MPEG2 PMT table
     */
    public int getPMT_PID() {
        return pids[0];
    }

   /**
     *
     * Returns the PIDs of the program's substreams (video=0, audio=1)
     */
    public int[] getProgramPIDs() {
        // Video PID from slot 2 and audio PID from slot 4; a new array is built on each call.
        return new int[]{pids[2], pids[4]};
    }

   /**
     *
     * Returns the stream types of the program's substreams (video=0, audio=1)
     */
    public int[] getStreamTypes() {
        // Stream types sit right after each PID, in slots 3 and 5.
        return new int[]{pids[3], pids[5]};
    }

   /**
     * Returns a MPEGProgram array of length 1 containing an instance of the single
     * HDV program supported by the source.
     */
    public MPEGProgram[] getPrograms() {
        // A new single-program array is built on each call from the stored PIDs.
        MPEGProgram p = new MPEGProgram(0, pids[0]);
        int[] progs = getProgramPIDs();
        int[] types = getStreamTypes();
        p.setStreams(progs, types);
        return new MPEGProgram[]{p};
    }

    final long getHandle() {
        return handle;
    }

    native int    nativeCaptureTS(long instance, String path, int flags);
    native int    nativeSetPreview(long instance);
    native String nativeGetDeviceDesc(long handle);
    static native int nativeGetHDVDevices(Vector devList, int type, int debugCap);
    native int[]  nativeGetPIDs(long instance);
}
