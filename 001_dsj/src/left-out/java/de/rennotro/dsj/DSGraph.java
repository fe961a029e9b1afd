/*
 * Builds and runs a native media filter graph, either from a binary graph file or from an XML
 * description of filters and connections, and feeds it from Java-side sources. The constructor or
 * loadGraph creates the native instance and calls activate, which reads stream and movie
 * information and may start rendering. Compressed sources are gathered in a pending list until
 * activation, then held in an array that the buffering methods poll. Native code reports status
 * through handleEvent, which drives pausePlayback and startPlayback, while timeOverride,
 * initialTime and lastSourceTime let a Java source supply the playback clock.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.Source;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DSGraph extends DSFiltergraph {
    private Document xmlDocument;
    private boolean sourceParamSet, buffered;
    private Source source;
    private JavaSourceFilter javaVideoSource, javaAudioSource;
    /**
     * Holds compressed sources inserted before activation; activate, or a later insertion, moves
     * them into compressedSources and sets this back to null.
     */
    private Vector pendingCompressedSources;
    private CompressedJavaSource[] compressedSources;
    private boolean sourceRateEnabled, endReached;
    private boolean primed, started;
    /**
     * Time returned by getTime for source types 5 and 6; for type 5, -1 means the source's own
     * clock is used instead.
     */
    private int timeOverride = -1;
    private int lastSourceTime = -1;
    /**
     * Stays negative (-2 at start, -1 after a single-source startPlayback) while setSourceTime may
     * drive timeOverride; setInitialTime stores a start time here.
     */
    private int initialTime = -2;
    private int finishedSources;
    private int lastProgress;

    float scale = 1f;

    /**
     * Creates no native graph, so every field keeps its default until a caller sets it up.
     */
    DSGraph(){

    }

    public DSGraph(String file, int filterflags, PropertyChangeListener l){
        // Rejects null, names shorter than four characters, and paths whose last segment is "null"
        // in any case, before any native work starts.
        if (file==null ||file.length()<4 || file.substring(file.lastIndexOf(File.separator)+1, file.length()).equalsIgnoreCase("null")) throw new IllegalArgumentException("Invalid file, DSMovie construction failed");

        // Flag bits 2 and 4 force audio and video; with neither set, no streams are forced and the
        // default rate becomes 30.
        noStreams = ((filterflags & 6) == 0);
        forceAudio = ((filterflags & 2)!= 0);
        forceVideo = ((filterflags & 4)!= 0);
        if (noStreams) defaultRate = 30;
        if (l != null) this.addPropertyChangeListener(l);

        try{
            // A name with no dot makes lastIndexOf return -1 and substring throw, which the catch
            // below turns into loadGraph; "empty" from createFilterGraph takes this route.
            if (file.substring(file.lastIndexOf("."), file.length()).equalsIgnoreCase(".grf")){
                applyFlags(filterflags);
                this.type = 2;
                this.setBackground(Color.black);
                this.graphHandle = initInstance(type);
                this.setName(String.valueOf(graphHandle));
                this.initializeGraph(graphHandle, DSEnvironment.getGraphOptions());
                try{
                    // Native setup returns -1 on failure and -2 for a static graph; a Java
                    // exception here is reported as the same failure.
                    setupResult = setupDSGraph(graphHandle, file, filterflags);
                }catch (Exception e){
                    failed = true;
                    throw new DSJException("dsj, unknown error in dll", -1);
                }
                if (setupResult == -1) {
                    failed = true;
                    throw new DSJException("dsj, unknown error in dll", -1);
                }
                if (audioEnabled){
                    try{
                        this.audioStream = new DSAudioStream();
                    }catch (Exception e){
                        throw new IllegalArgumentException("error in dll, can't deliver audio");
                    }
                }
                // A graph already marked static stays static; otherwise the -2 result decides.
                if (!this.staticGraph) staticGraph = (setupResult == -2);
                activate();
                return;
            }
            loadGraph(file, filterflags);
        }catch (StringIndexOutOfBoundsException sioob){
            loadGraph(file, filterflags);
        }

    }

    /**
     * "empty" has no dot, so the constructor reaches loadGraph, which builds the native instance
     * and graph builder and returns before reading any XML or activating.
     */
    public static DSGraph createFilterGraph(int flags, PropertyChangeListener l){
        return new DSGraph("empty", flags, l);
    }

    /**
     * Passes options 0; a null render filter is replaced by DSFilterInfo.doNotRender().
     */
    public static JavaSourceGraph createJavaSourceGraph(int sourceType, int width, int height, float fps, String renderTo, DSFilterInfo rFilter, boolean rOwn, PropertyChangeListener l){
        return new JavaSourceGraph(sourceType, 0, width, height, fps, renderTo,
                ((rFilter == null)? DSFilterInfo.doNotRender() : rFilter), rOwn, l);
    }

    public static JavaSourceGraph createJavaSourceGraph(int sourceType, int options, int width, int height, float fps, String renderTo, DSFilterInfo rFilter, boolean rOwn, PropertyChangeListener l){
        return new JavaSourceGraph(sourceType, options, width, height, fps, renderTo,
                ((rFilter == null)? DSFilterInfo.doNotRender() : rFilter), rOwn, l);
    }

    /**
     * Turns an XML graph description into native filters and connections, then activates the
     * graph.
     */
    private void loadGraph(String file, int filterflags){
        applyFlags(filterflags);
        this.type = 2;
        this.graphHandle = initInstance(type);
        this.setName(String.valueOf(graphHandle));
        this.initializeGraph(graphHandle, DSEnvironment.getGraphOptions());
        this.initGraphBuilder(graphHandle, filterflags);
        if (file.equalsIgnoreCase("empty")) return;

        // Marked active before parsing, so activate runs only because started is still false.
        this.active = true;

        // A ".xgr" name is read as a file; any other string goes to buildDocument as given.
        if (file.toLowerCase().endsWith(".xgr")) xmlDocument = XMLUtils.buildDocument(new File(file).getAbsoluteFile());
        else xmlDocument = XMLUtils.buildDocument(file);

        if (xmlDocument == null) throw new IllegalArgumentException("DSGraph: invalid XML");

        NodeList filter =  xmlDocument.getDocumentElement().getElementsByTagName("FILTER");

        DSFilter f;
        String name;

        for (int i=0; i<filter.getLength(); i++){
            name = ((Element)filter.item(i)).getAttribute("ID");
            // IDs in the XML use underscores for spaces, and the same replacement is applied to
            // connection endpoints below so the names match.
            name = name.replace('_', ' ');
            f = addFilterToGraph(new DSFilterInfo(name, ((Element)filter.item(i)).getAttribute("clsid")));
            if (f == null) throw new DSJException("failed to createFilter: "+name, -12);
            NodeList ch = ((Element)filter.item(i)).getElementsByTagName("PARAM");
            int setParamRes;
            for (int j=0; j<ch.getLength(); j++){
                // Only a PARAM named "src" is applied; its value goes through resolveFilePath, so
                // "LOAD" or "SAVE" open a file dialog.
                if (((Element)ch.item(j)).getAttribute("name").equalsIgnoreCase("src")){
                    setParamRes = setFilterParameter(graphHandle, name, f.getID(), ((Element)ch.item(j)).getAttribute("name"), resolveFilePath(name, ((Element)ch.item(j)).getAttribute("value")));
                    // A native result of 2 records that a source parameter was set.
                    if (setParamRes == 2){
                        if (!sourceParamSet) sourceParamSet = true;
                    }
                }
            }
        }



        NodeList connect =  xmlDocument.getDocumentElement().getElementsByTagName("connect");

        String sn, sp, dn, dp;

        // ioch and po hold, in step, the filter names and pins whose incoming connection returned
        // -2; oo is the ordered list and orig the connections not yet placed.
        Vector ioch = new Vector();
        Vector oo = new Vector();
        Vector po = new Vector();
        Vector orig = new Vector();

        // order the connections: start with one whose source is no other connection's destination
        for (int i=0; i<connect.getLength(); i++) orig.add(connect.item(i));
        // Moves into oo the first connection whose source filter is not the destination of any
        // connection, so ordering starts at a head of the chain.
        for (int i=0; i<orig.size();i++){
            sn = ((Element)orig.get(i)).getAttribute("src");
            boolean external = false;
            for (int j=0; j<orig.size() && !(external = ((Element)orig.get(j)).getAttribute("dest").equalsIgnoreCase(sn)); j++);
            if (!external) {
                oo.add(orig.remove(i));
                break;
            }
        }

        // Each pass continues from the destination of the last placed connection, taking a
        // remaining connection that starts there; otherwise it appends another remaining
        // connection whose source is no remaining destination.
        while (oo.size()<connect.getLength()){
            sn = ((Element)oo.get(oo.size()-1)).getAttribute("dest");
            dp = ((Element)oo.get(oo.size()-1)).getAttribute("destPin");
            dn = null;
            for (int i=0; i<orig.size();i++){
                if (((Element)orig.get(i)).getAttribute("src").equalsIgnoreCase(sn)) {
                    oo.add(orig.remove(i));
                    break;
                }
                else{
                    for (int j=0; j<orig.size();j++){
                        String candidate = ((Element)orig.get(j)).getAttribute("src");
                        boolean external = false;
                        for (int k=0; k<orig.size() && !(external = ((Element)orig.get(k)).getAttribute("dest").equalsIgnoreCase(candidate)); k++);
                        if (!external) {
                            oo.add(orig.remove(j));
                            break;
                        }
                    }
                }

            }
        }

        boolean direct;

        int conres;
        for (int i=0; i<oo.size(); i++){
            sn = ((Element)oo.get(i)).getAttribute("src");
            sp = ((Element)oo.get(i)).getAttribute("srcpin");
            sn = sn.replace('_', ' ');
            dn = ((Element)oo.get(i)).getAttribute("dest");
            dp = ((Element)oo.get(i)).getAttribute("destpin");
            dn = dn.replace('_', ' ');
            // a connection starting at a filter that was skipped before passes the skip on downstream
            boolean exceptionFilter = false;
            // A connection leaving a filter whose input was skipped is not made; the skipped entry
            // is moved to its destination so every later link in that chain is skipped too.
            for (int j=0; j<ioch.size(); j++){
                if (sn.equalsIgnoreCase(ioch.get(j).toString())){
                    ioch.removeElementAt(j);
                    po.removeElementAt(j);
                    ioch.add(dn);
                    po.add(dp);
                    exceptionFilter = true;
                    break;
                }
            }
            if (!exceptionFilter){
                // The optional "direct" attribute must equal "yes", in any case, to request a
                // direct connection.
                direct = ((Element)oo.get(i)).getAttribute("direct").equalsIgnoreCase("yes");
                // -2 means the connection was skipped and its destination is recorded for the
                // chain rule; any other negative result disposes the graph and throws with that
                // code.
                if ((conres = connect(graphHandle, sn, sp, dn, dp, direct)) == -2){
                    ioch.add(dn);
                    po.add(dp);
                }else if (conres < 0){
                    dispose();
                    throw new DSJException("DSGraph: cant connect "+sn+" & "+dn+": "+String.valueOf(conres), conres);
                }
            }
        }
        // initXMLGraph is always called; returning false marks the graph static unless it already
        // was.
        if (!staticGraph) staticGraph = !initXMLGraph(graphHandle);
        else initXMLGraph(graphHandle);
        activate();
    }

    /**
     * Completes activation once per graph: later calls return while the graph is active and
     * started.
     */
    final void activate(){
        if (active && started) return;
        started = true;
        // Freezes the sources inserted so far into the array that buffering and event handling
        // read.
        if (pendingCompressedSources != null){
            compressedSources = new CompressedJavaSource[pendingCompressedSources.size()];
            pendingCompressedSources.copyInto(compressedSources);
            pendingCompressedSources.removeAllElements();
            pendingCompressedSources = null;
        }

        // Chooses the normal path unless setupResult is 1 or every compressed source has a major
        // type other than 0 and 2; that other case sets up the graph as audio-only.
        if (setupResult != 1 && (compressedSources == null ||
                (findCompressedSource(0) != null ||
                        findCompressedSource(2) != null))){
            if (staticGraph){
                flags |= 0x10;
                movieLength = 400;
                movieType = 0;
                getMovieInfo(graphHandle, movieInfo);
                applyMovieInfo(graphHandle);
                this.active = true;
            }
            else{
                if (!preloaded && !interactive){
                    try{
                        // Polls every 100 ms until the native buffer size is non-zero; any
                        // exception, including an interrupt, ends the wait without a report.
                        while (getBufferSize(graphHandle) == 0) {
                            Thread.currentThread().sleep(100);
                        }
                    }catch (Exception e){}

                    this.readStreams();

                    getMovieInfo(graphHandle, movieInfo);
                    this.finishSetup();

                    applyMovieInfo(graphHandle);
                    this.active = true;
                    // Rendering starts here only when no streams were forced, audio was forced or
                    // keepAlive is set; otherwise a caller starts it.
                    if (noStreams || forceAudio || keepAlive) startRendering();
                }
                else{
                    this.readStreams();
                    getMovieInfo(graphHandle, movieInfo);
                    this.finishSetup();
                    applyMovieInfo(graphHandle);
                    this.active = true;
                }
            }
        }
        else{
            // On this path finishSetup runs after the movie info is applied, whereas the branches
            // above call it before.
            this.audioOnly = true;
            staticGraph = false;
            movieLength = 400;
            movieType = 0;
            getMovieInfo(graphHandle, movieInfo);
            applyMovieInfo(graphHandle);
            finishSetup();
            active = true;
        }
    }

    /**
     * Called once the caller has built the graph itself; unlike loadGraph, it sets staticGraph
     * from initXMLGraph alone, without keeping an earlier static flag.
     */
    public boolean setupComplete(){
        staticGraph = !initXMLGraph(graphHandle);
        if (audioEnabled){
            try{
                this.audioStream = new DSFiltergraph.DSAudioStream();
            }catch (Exception e){
                // Audio is switched off before throwing, so a caller that catches the exception
                // continues without an audio stream.
                audioEnabled = false;
                throw new DSJException("error in dll, can't deliver audio.", -20);
            }
        }
        activate();
        return true;
    }

    public int getDuration(){
        // A source that is not an AsyncSource supplies its own duration; async sources and the
        // no-source case use the graph's.
        if (source != null && !(source instanceof AsyncSource)) return source.getSourceDuration();
        return super.getDuration();
    }

    public int getTime(){
        if (!active) throw new DSJException("Graph not active", -2);
        if (source != null) {
            final int type = source.getType();
            // Type 6 always reports timeOverride, even while it is still -1.
            if (type == 6) return timeOverride;
            else if (type == 5) return (timeOverride >= 0)? timeOverride : source.getSourceTime();
        }
        return super.getTime();
    }

    public void setTimeValue(int value){
        if (!active) throw new DSJException("Graph not active", -2);
        // Seeking to 0, or any seek without a source, goes to the graph directly.
        if (source == null || value == 0) super.setTimeValue(value);
        else{
            if (source instanceof AsyncSource){
                // When the first source filter's media subtype is 1, the rate is set to 0 around
                // the seek and then to 1.
                boolean vo = source.getSourceFilters()[0].getMediaType().getSubType() == 1;
                if (vo) super.setRate(0f);
                super.setTimeValue(value);
                if (vo) super.setRate(1f);
            }
            else{
                // A source that cannot seek ignores the request without error.
                if (!source.canSeek()) return;
                source.getSourceTime();
                source.setSourceTime(value);
            }
        }
    }

    public void setRate(float rate){
        if (!active) throw new DSJException("Graph not active", -2);
        // The source only follows rate changes after startPlayback has set sourceRateEnabled; the
        // graph always does.
        if (source != null && sourceRateEnabled) source.setSourceRate(rate);
        super.setRate(rate);
    }

    /**
     * Changes only the graph rate and never the source rate.
     */
    public void setGraphRate(float rate){
        if (!active) throw new DSJException("Graph not active", -2);
        super.setRate(rate);
    }

    public JavaSourceFilter insertJavaSourceFilter(int width, int height, float fps, int jpegQuality){
        javaVideoSource = null;
        // Qualities below 256 get bit 0x100 when the "JSource_bitdepth" preference reads 32; e.g.
        // 80 becomes 336. A missing or non-numeric preference keeps the default of 24 and no bit
        // is added.
        if (jpegQuality <256){
            int dephtl = 24;
            try{
                dephtl = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth")).intValue();
            }catch (Exception e){}
            if (dephtl == 32) jpegQuality = jpegQuality | 0x100;
        }

        int add;
        // The native call returns a positive filter handle; zero or less means the filter could
        // not be added.
        if ((add = addJavaSourceFilter(graphHandle, width, height, fps, jpegQuality)) > 0 ) javaVideoSource = new JavaSourceFilter(graphHandle, 0, add);
        else throw new IllegalArgumentException("Filter not installed");

        javaVideoSource.configureVideo(width, height, fps, jpegQuality);
        ByteBuffer buf = javaVideoSource.getByteBuffer();
        // The filter's NIO buffer is registered natively and the returned handle is kept on the
        // filter for later updates.
        long f = setSourceNIOBuffer(graphHandle, 0, add, buf);
        javaVideoSource.setBufferHandle(f);
        return javaVideoSource;
    }

    public JavaSourceFilter insertJavaAudioSource(int bitsPerSample, int channels, float sampleRate, int packetSize, DSFilterInfo ai, String audioOut){
        if (sampleRate > 48000) throw new DSJException("dsj_JavaAudioSource, invalid sampleRate", -250);
        // small values are taken as kHz
        if (sampleRate <= 48) sampleRate*=1000;
        javaAudioSource = null;
        if (ai == null) ai = DSFilterInfo.doNotRender();
        int add;
        int ps = 22050;
        // The packet size stays 22050 below 32000 Hz; otherwise it is the rate divided by bytes
        // per sample, e.g. 44100 Hz at 16 bits gives 22050.
        if (sampleRate>=32000) ps = (int)(sampleRate / (bitsPerSample / 8));
        if ((add = addJavaAudioSourceFilter(graphHandle, bitsPerSample, channels, sampleRate, ps, packetSize, ai, audioOut)) > 0){
            javaAudioSource = new JavaSourceFilter(graphHandle, 1, add);
            javaAudioSource.configureAudio(ps, bitsPerSample, channels, sampleRate);
        }
        else throw new DSJException("Filter not available", -10);

        return javaAudioSource;
    }

    /**
     * Adds a native source fed from a Java buffer; before activation the new source waits in the
     * pending list, after activation it is merged and starts feeding at once.
     */
    public CompressedJavaSource insertCompressedSourceFilter(int bufferSizeindex, DSMediaType type, Source source){
        boolean fedByExternal = false;
        // A missing pending list together with an existing array means the graph was already
        // activated, so this insertion has to be merged by hand.
        if (pendingCompressedSources == null){
            pendingCompressedSources = new Vector();
            if (compressedSources != null) fedByExternal = true;
        }
        int res, ti[] = type.toIntArray();
        // Only the low eight bits of bufferSizeindex reach native code; element 11 of the type
        // array is then used as the filter handle.
        res = nativeInsertCompressedSource(graphHandle, ti, type.getFormatBlock(), bufferSizeindex & 0xff);
        if (res < 0) throw new DSJException("CompressedSrc - filter creation failed: "+res, res);
        CompressedJavaSource newSource = new CompressedJavaSource(source, graphHandle, ti[11], bufferSizeindex, type);
        pendingCompressedSources.add(newSource);

        long pos = setCompressedSourceBuffer(graphHandle, ti[0], ti[11], newSource.getNioBuffer());
        if (pos < 0) throw new DSJException("CompressedSrc - filter setup failed: "+DSJException.hresultToHexString((int)pos), (int)pos);
        // the high bits flag that the source still has to be rendered
        boolean render = (pos & 0xf00000000000000L) != 0;
        if (render) pos = pos & 0xffffffffffffffL;
        newSource.setStreamPosition(pos);

        if  (render){
            // Registered before rendering so the source receives this graph's property change
            // events.
            addPropertyChangeListener(newSource);
            res = nativeRenderSource(graphHandle, type.getMajorType(), type.getSubType());
            if (res < 0){
                dispose();
                throw new DSJException("Render AsyncSource failed: "+DSJException.hresultToHexString(res), res);
            }
        }
        // Each insertion replaces the graph's source with the one passed here.
        this.source = source;

        if (fedByExternal) {
            try{
                // Puts element 0 of the current array ahead of the pending sources, rebuilds the
                // array from the list, then starts the new source and sets the volume to 1;
                // failures are printed, not thrown.
                pendingCompressedSources.insertElementAt(this.compressedSources[0], 0);
                this.compressedSources = new CompressedJavaSource[pendingCompressedSources.size()];
                pendingCompressedSources.copyInto(compressedSources);
                pendingCompressedSources.removeAllElements();
                pendingCompressedSources = null;
                newSource.startFeeding();
                setVolume(1);
            }catch (Exception e){ e.printStackTrace(); }
        }
        return newSource;
    }

    final boolean isBufferingNeeded(){
        if (compressedSources != null)
            return (source.getTransport() != 2 && source.getTransport() != 4) ? isReady() : true;
        else return true;
    }

    final void setTimeOverride(int time){
        this.timeOverride = time;
    }

    final void setInitialTime(int time){
        this.initialTime = time;
        timeOverride = time;
    }

    final int getInitialTime(){
        return initialTime;
    }

    final void setSourceTime(int time){
        this.lastSourceTime = time;
        // Updates the reported time only while initialTime is negative, so a start time set by
        // setInitialTime stays in place.
        if (initialTime < 0) timeOverride = time;
    }

    final int getSourceTime(){
        return lastSourceTime;
    }

    /**
     * Returns the first source of the given major type; a null array raises an exception that is
     * caught and turned into null.
     */
    private CompressedJavaSource findCompressedSource(int type){
        try{
            for (int i=0; i<compressedSources.length; i++){
                if (compressedSources[i].getMediaType().getMajorType() == type) return compressedSources[i];
            }
            return null;
        }catch (Exception e){ return null; }
    }

    /**
     * Clears flushing on every source, mutes, and schedules the earlier volume to come back after
     * 1500 ms; if scheduling fails, the volume is restored at once.
     */
    final int muteDuringStart(int delay){
        for (int i=0; i<compressedSources.length; i++) compressedSources[i].clearFlushing();
        final float v = getVolume();
        setVolume(0);
        try{
            DSEnvironment.schedule(new VolumeTask(v), 1500, -1);
        }catch (Exception e){ setVolume(v); }
        return 0;
    }

    /**
     * Once the end has been reached this is true whatever the buffer state.
     */
    final boolean isReady(){
        if (!getActive()) return false;
        if (endReached) return true;
        return buffered;
    }

    final boolean isEnded(){
        return endReached;
    }

    /**
     * Sends the mean buffer fill, e.g. 40 and 75 give 115 / 2 = 57, and only when it changed and
     * is at most 100.
     */
    final void updateProgress(){
        int sum = 0;
        if (compressedSources == null) return;
        for (int i=0; i<compressedSources.length; i++){
            sum += compressedSources[i].getBufferFillPercent();
        }
        int p = sum / compressedSources.length;
        if (p != lastProgress){
            if (p <= 100){
                notifyListeners(p, 17, 2);
                lastProgress = p;
            }
        }
    }

    final void pausePlayback(boolean override){

        if (!getActive()) return;
        // Without override, no pause near the end: with a duration of 60000, any time above 54000
        // keeps playing.
        if (!override &&
                (endReached || (getDuration()>0 && getTime() > getDuration()- getDuration()/10)))
            return;


        // Pauses only from the buffered state; clearing primed makes the next startPlayback
        // require the full minimum buffer again.
        if (!buffered) return;
        buffered = false;
        primed = false;

        notifyListeners(-1, 17, 2);
        try{
            applyVolume(0f);
        }catch(DSJException e){}
        // Goes through this class's setRate, so the source is stopped too once rate forwarding is
        // on.
        if (!override) setRate(0);
    }

    final void startPlayback(){
        if (!active || compressedSources == null || buffered) return;
        for (int i=0; i<compressedSources.length; i++){
            // Every source needs at least its minimum buffered time, halved once primed (e.g. 4000
            // becomes 2000); the first short source ends the call with buffered false.
            buffered = compressedSources[i].getBufferedTime() >= compressedSources[i].getMinBufferTime() / ((primed)? 2 : 1);
            if (!buffered) return;
        }
        if (source != null) notifyListeners(-1, 18, 2);
        primed = true;
        // Resumes through the superclass, so the source rate is left alone, and only when the
        // graph is stopped.
        if (buffered && (super.getRate() == 0)) {
            super.setRate(1f);
        }

        boolean anySeeking = false;
        for (int i=0; i<compressedSources.length; i++){
            if (compressedSources[i].isSeeking()) anySeeking = true;
        }

        if (anySeeking){
            // align all streams to the one that is furthest ahead
            int latest = 0;
            int latestIndex = -1;
            int st;
            for (int i=0; i<compressedSources.length; i++){
                st = compressedSources[i].peekSampleTime();
                if (st > latest) {
                    latest = st;
                    latestIndex = i;
                }
            }
            // For source type 5, every other stream is flushed up to that time.
            if (source.getType() == 5){
                for (int i=0; i<compressedSources.length; i++){
                    if (i != latestIndex) compressedSources[i].flushBuffers(latest);
                }
            }
        }

        for (int i=0; i<compressedSources.length; i++){
            compressedSources[i].startFeeding();
        }

        // With a single source, initialTime becomes -1, so later setSourceTime calls drive the
        // reported time.
        if (compressedSources.length < 2) initialTime = -1;

        sourceRateEnabled = true;

    }

    /**
     * Status -1 marks the end, 0 pauses, 1 tries to start, 3 counts a finished source; after every
     * source has finished, listeners get code 9.
     */
    final void handleEvent(long timeStamp, int status){
        switch (status){
            case -1: endReached = true; break;
            case 0: pausePlayback(false); break;
            case 1: startPlayback(); break;
            case 2: break;
            case 3:
                finishedSources++;
                if (finishedSources == compressedSources.length) notifyListeners(-1, 9, 2);
                break;
            default: break;
        }
    }

    /**
     * "LOAD" and "SAVE", in any case, open a file dialog and return the chosen directory and file;
     * cancelling throws, while any other dialog error is ignored and s is returned as given.
     */
    static String resolveFilePath(String filter, String s){
        File f = null;
        try{
            if (s.equalsIgnoreCase("LOAD")) {
                FileDialog fd = new FileDialog(new Frame(), "load source file", FileDialog.LOAD);
                fd.setVisible(true);
                if (fd.getFile() == null) throw new DSJException("no source file selected", -1);
                return fd.getDirectory()+File.separator+fd.getFile();
            }
            else if (s.equalsIgnoreCase("SAVE")) {
                FileDialog fd = new FileDialog(new Frame(), "set destination file", FileDialog.SAVE);
                fd.setVisible(true);
                if (fd.getFile() == null) throw new DSJException("no destination file selected", -1);
                return fd.getDirectory()+File.separator+fd.getFile();
            }
        }catch (DSJException e) { throw e;
        }catch (Exception e) {}

        // For a "File Writer" filter, the parent directory of the target is created if it is
        // missing; the path itself is returned unchanged.
        if (filter!= null && filter.equalsIgnoreCase("File Writer")){
            f = new File(s).getAbsoluteFile();
            if (!(new File(f.getParent()).exists())){
                try{
                    new File(f.getParent()).mkdirs();
                }catch(Exception e){
                    throw new DSJException("FileWriter: parent directory could not be created", -1);
                }
            }
        }
        return s;
    }

    /**
     * Detaches the image and audio of the Java video and audio sources before closing the source.
     */
    void closeSources(boolean cleanUpVideo){
        if (javaVideoSource != null) javaVideoSource.setJavaImage(null);
        if (javaAudioSource != null) javaAudioSource.setJavaAudio(null);
        if (this.source != null) source.closeSource(cleanUpVideo);

    }

    final long getNativeHandle(){
        return graphHandle;
    }

    /**
     * Implemented in the native library; the callers above treat negative or failing results as
     * errors.
     */
    native int setupDSGraph(long nativeID, String intempfile, int filterflags);
    native int initGraphBuilder(long nativeID, int filterflags);
    native boolean initXMLGraph(long nativeID);

    native int addJavaSourceFilter(long nativeID, int width, int height, float fps, int jpegQuality);

    native int addJavaAudioSourceFilter(long nativeID, int channels, int bitsPerSample, float sampleRate, int packetSize, int graphFlags, DSFilterInfo ai, String ar);
    native int setSourceGraphRenderFile(long nativeID, String file, DSFilterInfo ai, boolean render);
    native int nativeInsertCompressedSource(long graphRef, int[] format, byte[] formatBlock, int graphFlags);
    native int nativeRenderSource(long graphRef, int majorType, int subType);

    native long setSourceNIOBuffer(long nativeID, int type, long filterHandle, ByteBuffer buffer);
    native long setCompressedSourceBuffer(long nativeID, int majorType, long filterHandle, ByteBuffer buffer);
    native int nioUpdate(long graphHandle, int type, long filterHandle, int len, int flag);

    /**
     * Puts back the volume captured by muteDuringStart when the timer fires.
     */
    private final class VolumeTask extends TimerTask{
        private float v;

        private VolumeTask(float v){
            this.v = v;
        }

        public final void run(){
            setVolume(v);
        }
    };
}
