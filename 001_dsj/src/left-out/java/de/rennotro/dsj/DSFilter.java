package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.util.Vector;

public class DSFilter {
    DSFiltergraph myGraph;
    DSFilterInfo filterInfo;
    DSPin[] pins;
    int[] pageIndices;
    long graphPointer;
    long filterPointer;

    private String[] pageTitles;
    private int pageResult;
    private int pageCount;
    private boolean pagesLoaded, pagesChecked, pageOpen;
    private String clsid;

    public class DSPin {
        private DSFilter filter;
        private DSFilterInfo.DSPinInfo pinInfo;

        /**
         *
         * @param filter the filter this pin is part of
         * @param pinInfo a pin of that filter
         */
        DSPin(DSFilter filter, DSFilterInfo.DSPinInfo pinInfo) {
            this.filter = filter;
            this.pinInfo = pinInfo;
            this.pinInfo.a_2().getPreferredFormat();
        }

        public void setPreferredFormat(int format) {
        }

        /**
         * provides a DSPinInfo object for this pin with details about this pin's capabilities.
         * @return the DSPinInfo
         */
        public DSFilterInfo.DSPinInfo getPinInfo() {
            return pinInfo;
        }

        /**
         * returns the pin direction
         * @return 1 for input pins, 0 for output pins
         */
        public int getDirection() {
            return pinInfo.getDirection();
        }

        /**
         * returns the pin name
         * @return the name of this pin
         */
        public String getName() {
            return pinInfo.getName();
        }

        public int getIndex() {
            if (getDirection() == 1) {
                DSPin[] pins = filter.getInputs();

                for (int i = 0; i < pins.length; i++) {
                    // Pins are matched by their toString text, which combines pin name, filter
                    // name and direction, case-insensitively; two pins with names differing only
                    // in case would match the first one.
                    if (pins[i].toString().equalsIgnoreCase(toString())) return i;
                }
            } else if (getDirection() == 0) {
                DSPin[] pins = filter.getOutputs();
                for (int i = 0; i < pins.length; i++) {
                    if (pins[i].toString().equalsIgnoreCase(toString())) return i;
                }
            }
            // Also returned for any direction other than 0 or 1.
            return -1;
        }

        /**
         * returns the filter this pin is part of
         * @return DSFilter this pin is part of
         */
        public DSFilter getFilter() {
            return filter;
        }

        public String toString() {
            return getName() + ", on " + getFilter().getName() + ", dir.: " + getDirection();
        }

        /**
         * determine which pin this pin is connected to
         * @return the pin this pin is connected to, null if it isn't connected
         */
        public DSPin connectedTo() {
            Vector v = new Vector();
            String fName = filter.getName();
            // Capture devices are looked up natively by device path instead of display name.
            if (getFilter() instanceof DSCapture.CaptureDevice) fName = getFilter().getFilterInfo().getPath();
            // Any filter whose name contains "dsj_Sink" is addressed natively as "Grabber".
            if (fName.indexOf("dsj_Sink") >= 0) fName = "Grabber";
            if (getConnectedTo(filter.graphPointer, fName, getName(), getDirection(), v) >= 0) {
                try {
                    // Element 3 of the native result holds the connected filter's pointer, element
                    // 0 its pin name and element 2 its filter name.
                    long pointer = new Long(v.get(3).toString());
                    // Reuses a DSFilter the graph already knows for that pointer; otherwise a new
                    // one is created with the pointer preset and registered with the graph, so
                    // later lookups find it.
                    DSFilter filter = this.filter.getGraph().a(pointer);
                    if (filter != null) return filter.getPin(v.get(0).toString());
                    else {
                        filter = new DSFilter(this.filter.getGraph(), v.get(2).toString());
                        filter.filterPointer = pointer;
                        this.filter.getGraph().a(filter);
                        return filter.getPin(v.get(0).toString());
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        /**
         * fetches the actual media type this pin is using
         * @return a DSMediaType object or null if it couldn't be read
         */
        public DSMediaType getConnectionMediaType() {
            Vector v = new Vector();
            String fName = filter.getName();
            if (getFilter() instanceof DSCapture.CaptureDevice) fName = getFilter().getFilterInfo().getPath();
            if (fName.indexOf("dsj_Sink") >= 0) fName = "Grabber";
            int stat = nativeGetConnectionMediaType(filter.graphPointer, fName, getName(), getDirection(), v);
            if (stat >= 0) {
                DSMediaType mediaType = null;
                try {
                    mediaType = DSMediaType.a(v.get(0).toString());
                    mediaType.setFormatBlock((byte[])v.get(1));
                    // The fetched media type is also appended to the pin info's list each time
                    // this is called.
                    getPinInfo().a().add(mediaType);
                } catch (Exception e) {
                }
                // May return null when the native call succeeded but its result could not be
                // turned into a media type.
                return mediaType;
            } else throw new DSJException("Can't get connection media", stat);
        }

        final int[] capabilities(int mode) {
            int[] caps = new int[2];
            // Twenty slots are passed because the native call fills indices up to at least 17.
            int[] prefs = new int[20];
            if (getFilter() instanceof DSCapture.CaptureDevice) nativeGetCapabilities(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), prefs);
            else nativeGetCapabilities(getFilter().graphPointer, getFilter().getName(), getName(), prefs);
            // prefs[16] and prefs[17] hold frame durations in 100 ns units; 1000f/(d/10000f) turns
            // them into frame rates times 1000, so 333333 gives 30000 (30.003 fps truncated). A
            // zero duration leaves the slot at 0 rather than dividing by zero.
            if (prefs[16] != 0) caps[1] = (int)(1000f/(prefs[16]/10000f));
            if (prefs[17] != 0) caps[0] = (int)(1000f/(prefs[17]/10000f));
            return caps;
        }

        final int setOutputFormat(int mediaType, int[] outInfo) {
            if (getFilter() instanceof DSCapture.CaptureDevice) return nativeSetOutputFormat(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), mediaType, outInfo);
            else return nativeSetOutputFormat(getFilter().graphPointer, getFilter().getName(), getName(), mediaType, outInfo);
        }
    }

    DSFilter() { graphPointer = -1; filterPointer = -1; }

    /**
     * constructs a filter by name within the given graph
     * @param myGraph the graph the filter should belong to
     * @param name adapter identifier string (as used internally)
     */
    DSFilter(DSFiltergraph myGraph, String name) {
        graphPointer = -1;
        filterPointer = -1;
        filterInfo = new DSFilterInfo(name, null);
        this.graphPointer = myGraph.a_5();
        this.myGraph = myGraph;
    }

    /**
     * constructs a filter from a filter info object within the given graph
     * @param myGraph the graph the filter is part of
     * @param f the filter info object for this filter
     */
    DSFilter(DSFiltergraph myGraph, DSFilterInfo f) {
        graphPointer = -1;
        filterPointer = -1;
        filterInfo = f;
        this.graphPointer = myGraph.a_5();
        this.myGraph = myGraph;
    }

    /**
     * constructs a new DSFilter from name, CLSID and graph pointer
     * @param name the name of the filter
     * @param clsid the CLSID of the filter
     * @param grPointer the pointer to the graph this filter is part of
     */
    DSFilter(String name, String clsid, long grPointer) {
        graphPointer = -1;
        filterPointer = -1;
        filterInfo = new DSFilterInfo(name, clsid);
        this.clsid = clsid;
        this.graphPointer = grPointer;
        myGraph = DSEnvironment.getGraph(graphPointer);
    }

    DSFiltergraph getGraph() {
        // The graph is fetched from the environment by pointer when this filter was built without
        // one.
        if (myGraph == null) myGraph = DSEnvironment.getGraph(graphPointer);
        return myGraph;
    }

    /**
     * provides the complete filter info object (if it hasn't been retrieved earlier, this will be done upon call)
     * @return DSFilterInfo for this filter
     */
    public DSFilterInfo getFilterInfo() {
        // Full filter info is loaded only once and only when a graph object is present.
        if (!filterInfo.a && myGraph != null) filterInfo.a_8(myGraph.a_5());
        return filterInfo;
    }

    /**
     * name of this filter
     * @return name (as used internally)
     */
    public String getName() {
        try {
            return filterInfo.getName();
        } catch (Exception e) {}
        // Falls back to "unknown" when the name cannot be read, so callers never get an exception
        // from here.
        return "unknown";
    }

    /**
     * retrieves (and caches) the CLSID of this filter
     * @return CLSID as String
     */
    public String getCLSID() {
        if (clsid == null) clsid = nativeGetCLSIDforFilterInGraph(graphPointer, filterPointer, getName());
        return clsid;
    }

    /**
     * triggers the persistence mechanism for this filter and saves its state to file
     * @param fileName path to the save file
     */
    public void saveFilterState(String fileName) {
        int stat = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), fileName, 1);
        // Saving treats only exactly 0 as success, while loading below accepts any non-negative
        // status.
        if (stat == 0) return;
        else {
            String errCode = DSJException.hresultToHexString(stat);
            // 80004002 is the COM E_NOINTERFACE result, reported here as the filter not offering
            // IPersistStream.
            if (errCode.equalsIgnoreCase("80004002")) throw new DSJException("IPersistStream not available", stat);
            else  throw new DSJException("Can't save filter state", stat);
        }
    }

    /**
     * triggers the persistence mechanism for this filter and loads its state from file
     * @param fileName path to the filter state file
     */
    public void loadFilterState(String fileName) {
        int stat = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), fileName, 0);
        if (stat >= 0) return;
        else {
            String errCode = DSJException.hresultToHexString(stat);
            if (errCode.equalsIgnoreCase("80004002")) throw new DSJException("IPersistStream not available", stat);
            else  throw new DSJException("Can't load filter state", stat);
        }
    }

    /**
     * connects own output pin to the input pin of another filter
     * @param output the output pin of this filter to connect downstream
     * @param input the input pin in a downstream filter
     * @param format flag passed on to the native connect
     * @return true on success
     */
    public boolean connectDownstream(DSPin output, DSPin input, boolean format) {
        boolean ok = connectDownstreamPin(graphPointer, filterInfo.getName(), output.getName(), -1, input.getFilter().getName(), input.getName(), format);
        if (ok) {
            DSFilter inputFilter = input.getFilter();
            // The downstream filter's pin cache is dropped and its info refreshed because
            // connecting can change its pins.
            inputFilter.pins = null;
            inputFilter.filterInfo.a_7();
            return ok;
		} else throw new DSJException(getFilterInfo().getName()+ ": cant connect downstream", -16);
    }

    /**
     * disconnects own pin
     * @param pin pin to disconnect
     */
    public void disconnect(DSPin pin) {
        disconnectPin(graphPointer, filterInfo.getName(), pin.getName());
	}

    /**
     * provides array of pins in this filter
     * @return array with available pins
     */
    public DSPin[] getPins() {
        if (pins == null)  {
            // Pins are cached on first use; connectDownstream clears the cache on the downstream
            // filter.
            pins = new DSPin[filterInfo.a(graphPointer).length];
            for (int i = 0; i < pins.length; i++) pins[i] = new DSPin(this, filterInfo.a(graphPointer)[i]);
        }
        return pins;
    }

    /**
     * retrieve a pin of this filter, given its name
     * @param pinName name/id string
     * @return pin, null, if not found
     */
    public DSPin getPin(String pinName) {
		// getPins() is called first in the loop condition, so the pins field is filled before it
		// is read.
		for (int i = 0; i < getPins().length; i++) if (pins[i].getPinInfo().getName().equals(pinName)) return pins[i];
		return null;
	}

    /**
     * provides array of input pins in this filter
     * @return array with input pins. 
     */
    public DSPin[] getInputs() {
        // Unlike getPins, input and output arrays are built fresh on every call and are not
        // cached.
        DSPin[] ins = new DSPin[filterInfo.c(graphPointer).length];
        for (int i = 0; i < ins.length; i++) ins[i] = new DSPin(this, filterInfo.c(graphPointer)[i]);
        return ins;
    }

    /**
     * provides array of output pins in this filter
     * @return array of output pins. 
     */
    public DSPin[] getOutputs() {
        DSPin[] outs = new DSPin[filterInfo.b(graphPointer).length];
        for (int i = 0; i < outs.length; i++) outs[i] = new DSPin(this, filterInfo.b(graphPointer)[i]);
        return outs;
    }

    /**
     * selects the pinNum-th pin of the given direction in this filter
	 * @param pinDir pin direction (1 = input, 0 = output)
	 * @param pinNum pin number of that kind
	 * @return the matching pin, null if there is none
	 */
	public DSPin getPin(final int pinDir, final int pinNum) {
		int index = 0;

		for (int i = 0; i < getPins().length; i++) {
			if (getPins()[i].getDirection() == pinDir) {
				if (index == pinNum) return getPins()[i];
				index++;
			}
		}
		return null;
	}

    /**
     * access to exclusive filter parameters
     * @param key type of property to set
     * @param value value for the property specified by key
     */
    public void setParameter(String key, String value) {
        int res;
        // For the "src" key the value is transformed through DSGraph before being passed on; other
        // keys pass it unchanged.
        if ((res = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, key, key.equalsIgnoreCase("src") ? DSGraph.a(filterInfo.getName(), value) : value)) < 0) {
            throw new DSJException("DSFilter: setParameter failed", res);
        }
    }

    /**
     * render a pin downstream, i.e. connect it to some other filter
     * @param pin pin to be connected downstream
     * @return true on success, false otherwise
     */
	public boolean renderPin(DSPin pin) {
		// Only output pins (direction 0) may be rendered downstream.
		if (pin.getDirection() != 0) throw new DSJException("renderPin("+pin+"): not a downstream pin", -1005);
		return nativeRenderPin(graphPointer, filterInfo.getName(), pin.getName(), false);
	}

	public boolean renderEx(DSPin pin) {
		if (pin.getDirection() != 0) throw new DSJException("renderPin("+pin+"): not a downstream pin", -1005);
		return nativeRenderPin(graphPointer, filterInfo.getName(), pin.getName(), true);
	}

    /**
     * check for and pre-load property pages for later embedding
     * @return true if filter has property pages
     */
    private boolean loadPropPages() {
        // Runs the native check only once per filter; pagesChecked stays set even when no pages
        // were found, so a filter without pages is never probed again.
        if (!pagesLoaded && !pagesChecked) {
            pageCount = embedFilterPropertyPage(graphPointer, getID(), null, null, 0);
            pagesLoaded = pageCount > 0;
            if (pagesLoaded) {
                Vector v = new Vector();
                embedFilterPropertyPage(graphPointer, getID(), null, v, -2);

                int usedPageCount = 0;
                // Pages reported as "empty" are skipped, so pageTitles and pageIndices are
                // compacted and pageIndices maps a public page number back to the native slot.
                for (int i = 0; i < pageCount; i++) if (!(v.get(i).toString().equalsIgnoreCase("empty"))) usedPageCount++;

                pageTitles = new String[usedPageCount];
                pageIndices = new int[usedPageCount];
                // From here on pageCount is the number of non-empty pages, not the native total.
                pageCount = usedPageCount;

                int u = 0;
                // Iterates over the whole vector rather than the original pageCount, so extra
                // native entries beyond that count are also picked up if non-empty.
                for (int i = 0; i < v.size(); i++) {
                    if (!v.get(i).toString().equalsIgnoreCase("empty")) {
                        pageTitles[u] = v.get(i).toString();
                        pageIndices[u++] = i;
                    }
                }
            }
            pagesChecked = true;
        }
        return pagesLoaded;
    }

    /**
     * displays the filter's own property page.
     */
    public void showPropertiesDialog() {
        // Filters whose names contain "dsj_" never show property pages.
        if (getName().indexOf("dsj_") >= 0) return;
        showFilterPropertyPage(graphPointer, filterInfo.getName());
    }

    /**
     * embeds one of the filter's property pages into a Component
     * @param parent container for the page
     * @param pos position the page should take in the parent component
     * @param pageNum index of the page to embed
     * @return true on success, false otherwise
     */
    public boolean embedPropertiesPage(final Window parent, final Point pos, final int pageNum) {
        if (getName().indexOf("dsj_") >= 0) return false;

        if (loadPropPages() && !pageOpen) {
            pageResult = 0;

            try {
                Runnable embedder = new Runnable() {
                    public final void run() {
                        // JAWT is loaded from the running JRE's bin folder before the first embed,
                        // since embedding into a Java window needs it.
                        if (!(getGraph()).p_2) {
                            String pathToJawt = System.getProperty("java.home") + "\\bin\\jawt.dll";
                            getGraph().initJAWT(pathToJawt);
                        }
                        // page index in the top byte, x and y position in the lower 12-bit fields
                        setPageResult(DSFilter.this, embedFilterPropertyPage(graphPointer, getID(), parent, null, (pageIndices[pageNum] + 1) << 24 | ((pos.x << 12) | pos.y)));
                    }
                };
                // The embed runs on its own thread, and the caller waits briefly for its result
                // below.
                new Thread(embedder).start();
            } catch (Exception e) { pageOpen = false; }

            int count = 0;
            // Polls at most about ten times with 10 ms sleeps, roughly 100 ms in all; if the
            // embedding thread has not answered by then, pageResult is still 0 and the page counts
            // as open.
            while (pageResult == 0 && count++ < 10) {
                try { 
                    Thread.currentThread();
                    Thread.sleep(10);
                } catch (Exception ex) {}
            }
            if (pageResult < 0) throw new DSJException("can't show page: "+DSJException.hresultToHexString(pageResult), pageResult);
            // A zero result after the wait is read as success, so a late or never-arriving answer
            // also leaves pageOpen true.
            pageOpen = pageResult == 0;
            if (pageOpen) {
                try {
                    // Registers this filter with the graph as having an open page; closePropPage
                    // sends the matching -1 notice.
                    DSEnvironment.getGraph(graphPointer).a(1, 0, this);
                } catch (Exception ex) {}
            }
            return pageOpen;
        }
        return false;
    }

	/**
     * number of non-empty property pages this filter has.
     * @return total number of property pages
     */
    public int getPropPageCount() {
        if (!loadPropPages()) return 0;
        return pageCount;
    }

	/**
     * returns the titles of the filter's property pages. Could be used to build a menu of property pages
     * @return names/titles of offered property pages
     */
    public String[] getPropPageTitles() {
        if (getName().indexOf("dsj_") >= 0) return null;

        if (loadPropPages()) return pageTitles;
        return null;
    }

	/**
     * size in pixels of a given page
     * @param pageNum index of the page
     * @return dimensions of the page as int[]
     */
    public int[] getPropPageSize(final int pageNum) {
        if (getName().indexOf("dsj_") >= 0) return null;

        if (loadPropPages()) {
            // Here the page index is shifted left one bit and bit 0 is set, which marks this call
            // as a size query rather than an embed.
            int answer = embedFilterPropertyPage(graphPointer, getID(), null, null, (pageIndices[pageNum] << 1) | 1);
            // The native answer packs width into bits 12 to 23 and height into bits 0 to 11, so
            // sizes are limited to 4095 pixels; 0x280_1E0 unpacks to 640 by 480.
            return new int[]{(answer>>12) & 4095, answer & 4095};
        }
        return null;
    }

	/**
     * application of property page settings made
     */
    public void applyPropPageSettings() {
        if (getName().indexOf("dsj_") >= 0) return;

        if (loadPropPages() && pageOpen) {
            embedFilterPropertyPage(graphPointer, getID(), null, null, -3);
        }
    }

	/**
     * disassembles the embedded dialog.
     */
    public void closePropPage() {
        // pageOpen is checked first so no native page lookup happens when nothing is open.
        if (pageOpen && loadPropPages()) {
            embedFilterPropertyPage(graphPointer, getID(), null, null, -1);
            try { DSEnvironment.getGraph(graphPointer).a(-1, 0, this); } catch (Exception ex) {}
            pageOpen = false;
        }
    }

    /**
     * debug method: dumps this filter's connections via native code
     */
	public void dumpConnections() {
        if (getName().indexOf("dsj_Sink") >= 0) return;

        // Categories 7 and 0 are addressed natively by path rather than by name, the same rule
        // getID uses.
        if (getFilterInfo().category == 7 || getFilterInfo().category == 0) dumpFilterInGraph(graphPointer, getFilterInfo().getPath());
        else dumpFilterInGraph(graphPointer, getName());
    }

    public long getID() {
        // The native pointer is resolved lazily and cached; -1 marks it as not yet known.
        if (filterPointer < 0) {
            if (getFilterInfo().category == 7 || getFilterInfo().category == 0) filterPointer = nativeGetFilterPointer(graphPointer, getFilterInfo().getPath());
            else filterPointer = nativeGetFilterPointer(graphPointer, getName());
        }
        return filterPointer;
    }

    public String toString() { return getName(); }



    native long nativeGetFilterPointer(long grPointer, String filName);

    native boolean connectDownstreamPin(long grPointer, String org, String outPin, int gNum, String dest, String inPin, boolean format);

    native boolean disconnectPin(long grPointer, String filter, String pin);

    native boolean nativeRenderPin(long grPointer, String source, String pin, boolean extended);

    native boolean showFilterPropertyPage(long grPointer, String source);

    native int embedFilterPropertyPage(long grPointer, long fPointer, Component parent, Vector v, int pos);

    native void dumpFilterInGraph(long grPointer, String source);

    native int nativeSetOutputFormat(long gPointer, String pinName, String pin, int gNum, int[] settings);

    native int nativeGetCapabilities(long gPointer, String filterName, String fPin, int[] prefs);

    native int nativePersistState(long gPointer, long fPointer, String fName, String fileName, int mode);

    native int getConnectedTo(long grPointer, String filterName, String fPin, int pinDir, Vector v);

    native int nativeGetConnectionMediaType(long grPointer, String filterName, String fPin, int pinDir, Vector v);

    native String nativeGetCLSIDforFilterInGraph(long grPointer, long fPointer, String fName);

    /** helper for returning the page result from a thread */
    static int setPageResult(DSFilter fil, int res) { fil.pageResult = res; return res; }
}
