package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.Vector;

/**<p>Public class that represents a DirectShow filter.<br>
 * DSFilter objects can be obtained either from a DSFiltergraph object or from the DSEnvironment (as system level filters).<br>
 * The same DSFilter object will always be associated with one and only one graph or DSFiltergraph().</p>
 */
public class DSFilter {
	
	long filterPointer = -1;
	DSFilterInfo filterInfo;
	private DSPin[] pins;
	private String[] propPageTitles;
	int[] propPageIndices;
	private int embedResult;

	private int propPageCount;

	long graphPointer = -1;
	DSFiltergraph myGraph;
	private boolean propPagesLoaded;
	private boolean propPagesQueried;
	private boolean propPageShown;
	String clsid, pinName;
	
	public static final int PINDIR_OUTPUT = 0;
	public static final int PINDIR_INPUT = 1; 

	DSFilter() {	}
	
	/** For filters created inside the graph (render etc.) */
	DSFilter(DSFiltergraph graph, String name) {
		this.filterInfo = new DSFilterInfo(name, null);
		this.graphPointer = graph.getHandle();
		this.myGraph = graph;	
	}
	
	/** For filters created inside the graph (render etc.) */
	DSFilter(DSFiltergraph graph, String name, String clsid, long filterPointer) {
		this.filterInfo = new DSFilterInfo(name, clsid);
		this.clsid = clsid;
		this.filterPointer = filterPointer;
		this.graphPointer = graph.getHandle();
		this.myGraph = graph;	
	}

	/** For filters created inside the graph (render etc.) */
	DSFilter(DSFiltergraph graph, DSFilterInfo info) {
		this.filterInfo = info;
		this.graphPointer = graph.getHandle();
		this.myGraph = graph;	
	}
 
	/** For filters known only by the native graph pointer; the graph object is looked up from it. */
	DSFilter(String name, String clsid, long ptr) {
		this.filterInfo = new DSFilterInfo(name, clsid);
		this.clsid = clsid;
		this.graphPointer = ptr;
		myGraph = DSEnvironment.getGraph(graphPointer);
	}
		
	DSFiltergraph getGraph() {
		if(myGraph == null) myGraph = DSEnvironment.getGraph(graphPointer);
		return myGraph;
	}
	
	/**Use this method to obtain the DSFiltergraph object to which this filter belongs.
	 * @return The graph's DSJ wrapper.
	 */
	public DSFiltergraph getFiltergraph() { 
		return getGraph();
	}
	
	boolean isActive() {
		if(getGraph() == null) return false;
		return getGraph().getActive();
	}
	
	final void detach(int type) {
		graphPointer = -1;
	}
	
	final long getGraphPointer() { return graphPointer; }
	
	final void refresh() {
		pins = null;
		getFilterInfo().changed();
	}
	
	
	/**Returns information on the current filter.<br>See {@link DSFilterInfo} for details.
	 * @return DSFilterInfo Object.
	 */
	public DSFilterInfo getFilterInfo() { 
		checkValid();
		// Info is loaded lazily from the graph, and only once a graph object is attached.
		if (!filterInfo.resolved && myGraph != null) {
			filterInfo.CLSID = clsid;
			filterInfo.resolveFilterInfo(graphPointer, getID());
		}
		return filterInfo; 
	}
		

	/**Returns the Name string of this filter.<br>
	 * This is the filter's DirectShow friendly name that is used as unique identifier inside the graph.
	 * @return DirectShow friendly name/unique identifier.
	 */
	public String getName() { 		
		try { 
			// Any failure reading the name yields "unknown", so toString and messages never throw
			// here.
			return filterInfo.getName();
		} catch (Exception e) {
			return "unknown";
		}
	}
	
	/**Returns the CLSID string of this filter.<br>
	 * @return CLSID string, if known.
	 */
	public String getCLSID() {
		checkValid();
		if (clsid == null) {
			clsid = nativeGetCLSIDforFilterInGraph(graphPointer, filterPointer, getName());
		}
		return clsid; 
	}
	
	final long getPointer() {
		return filterPointer;
	}
	
	/**Saves the current internal state of the Filter (DSFilter) to the specified file.<br>
	 * This method is a wrapper for IPersistStream.
	 * @param filePath The path of the output file. If null, the name of this filter plus .stg extension is used.
	 * @throws DSJException If an error occurs.
	*/
	public void saveFilterState(String filePath) throws DSJException {
		checkValid();
		if (filePath == null) filePath = getName()+".stg";
		if (filePath.indexOf("file://", 0) != -1) filePath = filePath.substring(8, filePath.length());
		filePath = filePath.trim();
		// Parent directories are created on a best-effort basis. Any failure, including a path
		// with no parent, is ignored, and the native call reports the real error.
		try { if(!new File(filePath).getParentFile().exists()) new File(filePath).getParentFile().mkdirs(); } catch(Exception e) {};
		int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), filePath, 1);
		if (result == 0) {
			return;
		} else {
			String s = DSJException.hresultToHexString(result);
			// 80004002 is the COM E_NOINTERFACE HRESULT. It means the filter does not expose
			// IPersistStream.
			if (s.equalsIgnoreCase("80004002")) throw new DSJException(getName() + " - IPersistStream not available", result);
			throw new DSJException("Can't save filter state: " + DSJException.hresultToHexString(result), result);
		}
	}
	
	/**Saves the current internal state of the Filter (DSFilter) to a byte array.<br>
	 * This method is a wrapper for IPersistStream. 
	 * @return byte[] containing the saved state.
	 * @throws DSJException If an error occurs.
	*/
	public byte[] getFilterState() throws DSJException {
		checkValid();
		// A random suffix gives each call its own temporary storage file under the path from
		// property 11. A collision is possible but unlikely.
		int r = (int)(Math.random()*100000);
		int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+r+".stg", 1);
		if (result == 0) {
			return DSEnvironment.readStorageStream(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+r+".stg", "dsj_FilterState");
		} else {
			String s = DSJException.hresultToHexString(result);
			if (s.equalsIgnoreCase("80004002")) throw new DSJException(getName() + " - IPersistStream not available", result);
			throw new DSJException("Can't get filter state: " + DSJException.hresultToHexString(result), result);
		}
	}
	
	/**Loads the internal state of the Filter (DSFilter) that has been previously saved.<br>
	 * This method is a wrapper for IPersistStream. 
	 * @param path Path of the file that holds the filter state information.
	 * @throws DSJException If an error occurs.
	*/
	public void loadFilterState(String path) throws DSJException {
		checkValid();
		int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), path, 0);
		// Unlike saving, loading accepts any non-negative HRESULT, so success codes such as
		// S_FALSE count as success.
		if (result >=0) {
			return;
		} else {
			String s = DSJException.hresultToHexString(result);
			if (s.equalsIgnoreCase("80004002")) throw new DSJException("IPersistStream not available", result);
			throw new DSJException("Can't load filter state", result);
		}
	}

	/**Connects an output pin of this filter to an input pin of another filter.<br>
	 * @param out Upstream output pin of this filter.
	 * @param in Downstream input pin of other filter.
	 * @param verify Passed on to the native connect call.
	 * @return true If successful.
	 * @throws DSJException If an error occurs.
	 */
	public boolean connectDownstream(DSPin out, DSPin in, boolean verify) throws DSJException {
		checkValid();
		// -1 as the preferred media type means the first supported type is used. After connecting,
		// the downstream filter's pin cache is cleared because its pins may change.
		int result = connectDownstreamPin(graphPointer, filterInfo.getName(), filterPointer, out.getName(), -1, in.getFilter().getName(), in.getFilter().filterPointer, in.getName(), verify);
		if (result < 0) throw new DSJException(getFilterInfo().getName() + ": cant connect downstream " + DSJException.hresultToHexString(result), result);
		in.getFilter().clearPinCache();
		if (result >= 0) return true;
		return false;
	}
	
	/**Connects an output pin of this filter to an input pin of another filter using the given format.
	 * @param out Upstream output pin of this filter.
	 * @param format <i>-1</i> to connect with first supported MediaType, or index number of a MediaType.
	 * @param in Downstream input pin of other filter.
	 * @return true If successful.
	 */
	public boolean connectWithFormat(DSPin out, int format, DSPin in) {
		checkValid();
		int result = connectDownstreamPin(graphPointer, filterInfo.getName(), filterPointer, out.getName(), format, in.getFilter().getName(), in.getFilter().filterPointer, in.getName(), true);
		if (result < 0) throw new DSJException(getFilterInfo().getName() + ": cant connect with format " + DSJException.hresultToHexString(result), result);
		in.getFilter().clearPinCache();
		if (result >= 0) return true;
		return false;
	}

	/**Disconnects the given pin of this filter.<br>
	 * @param out Pin of this filter.
	 * @throws DSJException If an error occurs.
	 */
	public void disconnect(DSPin out)	 throws DSJException {
		checkValid();
		int result = disconnectPin(graphPointer, getFilterInfo().getName(), filterPointer, out.getName());
		if (result < 0) throw new DSJException("Failed to disconnect " + DSJException.hresultToHexString(result), result);
	}
	
	// pin caches are rebuilt on demand
	private void clearPinCache() {
		pins = null;
		filterInfo.clearPins();
	}
	
	/**Returns all pins of the filter.
	 * @return Array of {@link DSFilter.DSPin} objects - empty if none.
	 */
	public DSPin[] getPins() {
		checkValid();
		if (pins == null) {
			// Pins are built once and cached until refresh or clearPinCache resets them to null.
			pins = new DSPin[getFilterInfo().resolvePins(graphPointer, getID()).length];
			for (int i = 0; i < pins.length; i++) pins[i] = new DSPin(this, filterInfo.resolvePins(graphPointer, getID())[i]);					
		}
		return pins;
	}
	
	/**Returns the pin with the specified name.
	 * @param pinName Pin name ('Capture', 'Pin Out', 'Stream' etc.).
	 * @return The {@link DSFilter.DSPin} object - null if not found.
	 */
	public DSPin getPin(String pinName) {
		checkValid();
		for (int i = 0; i < getPins().length; i++) if (pins[i].getPinInfo().getName().equals(pinName)) return pins[i];
		return null;
	}

	/** Returns all input pins of this filter.
	 * @return Array of {@link DSFilter.DSPin} objects - empty if none.
	 */
	public DSPin[] getInputs() {
		checkValid();
		DSPin[] in = new DSPin[getFilterInfo().resolveUpstreamPins(graphPointer, getID()).length];
		for (int i = 0; i < in.length; i++) in[i] = new DSPin(this, getFilterInfo().resolveUpstreamPins(graphPointer, getID())[i]);
		return in;
	}

	/**Returns all output pins of this filter.
	 * @return Array of {@link DSFilter.DSPin} objects.
	 */
	public DSPin[] getOutputs() {
		checkValid();
		DSPin[] out = new DSPin[getFilterInfo().resolveDownstreamPins(graphPointer, getID()).length];
		for (int i = 0; i < out.length; i++) out[i] = new DSPin(this, getFilterInfo().resolveDownstreamPins(graphPointer, getID())[i]);
		return out;
	}
	
	/**Provides access to individual pins of a filter.<br>
	 * This method is used to access particular pins of filters that contain many similar pins. For all other cases see {@link DSFilter#getOutputs()} and {@link DSFilter#getInputs()}.
	 * @param direction One of {@link DSFilter#PINDIR_INPUT DSFilter.PINDIR_INPUT} or {@link DSFilter#PINDIR_OUTPUT DSFilter.PINDIR_OUTPUT}.
	 * @param num Number of the pin to be returned.
	 * @return The {@link DSFilter.DSPin} object - null if not found.
	 */
	public DSPin getPin(int direction, int num) {
		checkValid();
		int n = 0;
		// num counts only pins of the given direction. Example: for pins [in, out, in],
		// getPin(PINDIR_INPUT, 1) returns the third pin.
		for (int i = 0; i < getPins().length; i++) 
			if (getPins()[i].getDirection() == direction) 
				if (n == num) return getPins()[i];
				else n++;
		return null;
	}
	
	/**Returns a pin on this filter with the specified <i>major type</i> of its first format in the specified direction.<br>
	 * <p>This method is used to access particular pins of filters that contain many similar pins. 
	 * For all other cases see {@link DSFilter#getOutputs()} and {@link DSFilter#getInputs()}.
	 * <br>Use in combination with {@link DSPin#connectedTo()} to find free pins.</p> 
	 * @param direction One of {@link DSFilter#PINDIR_INPUT DSFilter.PINDIR_INPUT} or {@link DSFilter#PINDIR_OUTPUT DSFilter.PINDIR_OUTPUT}.
	 * @param matchType -1 or a major type value.
	 * @param connected Match connection state? 
	 * @param num Number of the matching pin to return, or a negative value for the first match.
	 * @return The {@link DSFilter.DSPin} object - null if not found.
	 */
	public DSPin getPin(int direction, int matchType, boolean connected, int num) {
		checkValid();
		DSPin[] pins = (direction == PINDIR_OUTPUT) ? getOutputs() : getInputs();
		int n = -1;
		for (int i = 0; i < pins.length; i++) {
			// When a type is requested, pins with no formats are skipped, so index 0 below is
			// never read from an empty array.
			if ((pins[i].getPinInfo().getFormats().length == 0) && (matchType != -1)) continue;
			if ((matchType != -1) && (pins[i].getPinInfo().getFormats()[0].getMajorType() != matchType)) continue;
			DSPin conn = pins[i].connectedTo();
			if (conn == null && connected) continue;
			if (conn != null && !connected) continue;
			// A negative num returns the first pin that passes all filters. Otherwise n counts
			// matches from 0.
			if (num < 0) return pins[i];
			n++;
			if (n == num) return pins[i];
		} 
		return null;
	}
	
	public void setParameter(String key, String value) {
		checkValid();
		int result = 0;
		if (key.equalsIgnoreCase("src")) {
			// The graph is stopped before a source swap, so the new source is not connected into a
			// running graph.
			if(myGraph.getActive()) {
				myGraph.stop();
			}
			// A result above 100 that differs from the current pointer is taken as a new native
			// filter pointer for the replaced source. Smaller non-negative results leave the
			// pointer unchanged, and negative results fall through to the exception below.
			if((result = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, key, key.equalsIgnoreCase("src") ? DSGraph.resolveFilePath(filterInfo.getName(), value) : value, new byte[1])) > 100 && result != filterPointer) {
				this.filterPointer = result;
				this.filterInfo.name = value;
				if(!myGraph.keepsTimeValue()) myGraph.setTimeValue(0);
			} 
		} else if (key.equalsIgnoreCase("data")) { 	// hex String data
			result = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, key, "none", DSJUtils.byteArrayFromHexString(value));
		}
		if (result < 0) throw new DSJException("DSFilter: setParameter failed: " + DSJException.hresultToHexString(result), result);
	} 
	
	/**Automatic pin connection/rendering.<br>
	 * Renders a free output pin downstream of this filter.
	 * @param pin The pin to render.
	 * @return True if successful.
	 */
	public boolean renderPin(DSPin pin) throws DSJException {
		checkValid();
		if (pin.getDirection() != PINDIR_OUTPUT) throw new DSJException("renderPin(" + pin + "): not a downstream pin", DSJException.E_WRONG_PINDIR);
		// Both the filter name and the pin name must be non-empty, because native code finds them
		// by name. Otherwise error -39 is thrown.
		if (filterInfo.getName() != null && filterInfo.getName().length() != 0 && pin.getName() != null && pin.getName().length() != 0) {
			int result = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer, pin.getName(), false);
			if (result < 0) throw new DSJException("failed to render pin: "+ pin + ", " + DSJException.hresultToHexString(result), result); 
			else if (result == 0) return true;
			return false;
		}
		throw new DSJException("invalid pin: " + pin, DSJException.E_INVALID_ARG);
	}
	
	/**Automatic pin connection/rendering with the extended render directive.<br>
	 * Renders a free output pin downstream of this filter.
	 * @param pin The pin to render.
	 * @return True if successful.
	 */
	public boolean renderEx(DSPin pin) throws DSJException {
		checkValid();
		if (pin.getDirection() != PINDIR_OUTPUT) throw new DSJException("renderPin(" + pin + "): not a downstream pin", DSJException.E_WRONG_PINDIR);
		int result = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer, pin.getName(), true);
		if (result < 0) throw new DSJException("failed to render pin: "+ pin + ", " + DSJException.hresultToHexString(result), result); 
		else if (result == 0) return true;
		return false;
	}
	
	/* cached propertyPage details */
	private boolean loadPropPages() {
		// Native code is queried once only. After the first attempt, a filter with no pages
		// returns false without calling native code again.
		if(propPagesLoaded || propPagesQueried) return propPagesLoaded;
		// Command 0 asks native code for the raw page count, and command -2 then fills the vector
		// with page titles.
		propPageCount = embedFilterPropertyPage(graphPointer, getID(), null, null, 0, -1);
		propPagesLoaded = propPageCount > 0;
		if(propPagesLoaded) {
			Vector v = new Vector();
			embedFilterPropertyPage(graphPointer, getID(), null, v, -2, -1);
			int count = 0;
			for(int i = 0; i < propPageCount; i++) {
				try {
					// Entries titled "empty" are left out. propPageIndices maps each remaining
					// position back to its native page index, and all later page calls pass that
					// native index.
					if(!v.get(i).toString().equalsIgnoreCase("empty")) {
						count++;
					}
				} catch (Exception e) {		}
			}
			this.propPageTitles = new String[count];
			propPageIndices = new int[count];
			propPageCount = count;
			int in = 0;
			for(int i = 0; i < v.size(); i++) {
				if(!v.get(i).toString().equalsIgnoreCase("empty")) {
					propPageTitles[in] = v.get(i).toString();
					propPageIndices[in++] = i;
				}
			}
		}
		propPagesQueried = true;
		return propPagesLoaded;
	}
	
	/**Displays a filter's own property pages in new dialog window.
	 */
	public void showPropertiesDialog() {
		// Filters whose names contain "dsj_" are skipped here and in the other property-page
		// methods.
		if (getName().indexOf("dsj_") >= 0) return;
		checkValid();
		if(this instanceof DSCapture.CaptureDevice) showFilterPropertyPage(graphPointer, filterInfo.getPath(), filterPointer);
		else showFilterPropertyPage(graphPointer, filterInfo.getName(), filterPointer);
	}
	
	/**Sets the specified component as parent and embeds property page in it.
	 * @param parent  The window (Component) that should serve as parent.
	 * @param location Location in the parent window.
	 * @param index Index of the property page used for embedding.
	 * @return <code>true</code> If successful.
	 * @throws DSJException If an error occurs.
	 */
	public boolean embedPropertiesPage(final Window parent, final Point location, final int index) throws DSJException {
		if (getName().indexOf("dsj_") >= 0) return false;
		if(!loadPropPages() || propPageShown) return false;
		checkValid();
		// embedResult is reset so the polling loop below can tell when the background thread has
		// written its result.
		embedResult = 0;
		try { 
			Runnable ppRun = new Runnable() {
				public final void run() {
					if(!getGraph().jawtInitialized) {
						String path = System.getProperty("java.home") + "\\bin\\jawt.dll";
						getGraph().initJAWT(path);
					}
					// The command packs the page as index+1 into bits 24 and up, x into bits 12-23
					// and y into the low 12 bits. Example: page index 0 at (100, 50) gives
					// (1<<24)|(100<<12)|50 = 16777216+409600+50. Coordinates above 4095 spill into
					// the neighbouring field.
					embedResult = embedFilterPropertyPage(graphPointer, getID(), parent, null, ((propPageIndices[index]+1)<<24) | (location.x<<12) | location.y, -1);
				}
			};
			Thread ppT = new Thread(ppRun);
			ppT.start(); 
		} catch (Exception e) { propPageShown = false; } 
		int i = 0;
		// Waits at most about ten 10 ms sleeps for the embedding thread to set embedResult. If it
		// is still 0 afterwards, the page is treated as shown even though the native call may not
		// have returned.
		while (embedResult == 0 && i++ < 10) { try { Thread.currentThread().sleep(10); } catch (Exception e) { } }
		if (embedResult < 0) throw new DSJException("can't show page: " + DSJException.hresultToHexString(embedResult), embedResult);
		propPageShown = embedResult == 0;
		if(propPageShown) try { DSEnvironment.getGraph(graphPointer).trackPropertyPage(1, 0, this); } catch (Exception e) {}
		return propPageShown;
	}
	
	/**Returns the number of property pages available from this filter.
	 * @return Page count.
	 */
	public int getPropPageCount() {
		if(!loadPropPages()) return 0;
		return propPageCount;
	}
	
	/**Returns titles of property pages available from this filter.
	 * @return Page titles.
	 */
	public String[] getPropPageTitles() {
		if (getName().indexOf("dsj_") >= 0) return null;
		if(!loadPropPages()) return null;
		return propPageTitles;
	}
	

	/**Returns the preferred size for the property page of this filter at specified index.
	 * @param index Index of the property page.
	 * @return Preferred size for the property page at index.
	 */
	public int[] getPropPageSize(int index) {
		if (getName().indexOf("dsj_") >= 0) return null;
		if (!loadPropPages()) return null;
		checkValid();
		// The size query uses (page index << 1) | 1. Note that this packs the index differently
		// from the embed command.
		int res = embedFilterPropertyPage(graphPointer, getID(), null, null, (propPageIndices[index]<<1) | 1, -1);
		// The native result packs width into bits 12-23 and height into the low 12 bits. Example:
		// res = (640<<12)|480 yields {640, 480}.
		return new int[] {(res >> 12) & 0xfff, res & 0xfff};
	}
	
	/**Applies changes made through property page to current graph.
	 */
	public void applyPropPageSettings() {
		if (getName().indexOf("dsj_") >= 0) return;
		if(!loadPropPages() || !propPageShown) return;
		checkValid();
		embedFilterPropertyPage(graphPointer, getID(), null, null, -3, -1);
	}
	
	/**Closes the property page associated with this filter.
	 */
	public void closePropPage() {
		if(!propPageShown || !loadPropPages()) return;
		checkValid();
		embedFilterPropertyPage(graphPointer, getID(), null, null, -1, -1);
		try { DSEnvironment.getGraph(graphPointer).trackPropertyPage(-1, 0, this); } catch (Exception e) {}
		propPageShown = false;
	}
	
	/**Dumps identification information of this filter's connections.
	 */
	public void dumpConnections() {
		if (getName().indexOf("dsj_Sink") >= 0) return;
		checkValid();
		// Types 7 and 0 are identified to native code by their path rather than their friendly
		// name. The same rule applies in getID.
		if(getFilterInfo().getType() == 7 
				|| getFilterInfo().getType() == 0) dumpFilterInGraph(graphPointer, getFilterInfo().getPath(), filterPointer);
		else dumpFilterInGraph(graphPointer, getName(), filterPointer);
	}
	
	/** More concise String form */
	@Override
	public String toString() {
		return getName();
	}
	
	/**Returns the native filter pointer (as long).<br>
	 * Native code is queried for the pointer only while it is not yet known.
	 * @return The native filter's pointer.
	 */
	public long getID() {
		checkValid();
		// A negative pointer means not yet resolved. It is looked up once and then cached.
		if(filterPointer < 0) {
			if(filterInfo.getType() == 7 
					|| filterInfo.getType() == 0) {
				filterPointer = nativeGetFilterPointer(graphPointer, filterInfo.getPath());
			} else {
				filterPointer = nativeGetFilterPointer(graphPointer, getName());
			}
			
		}		
		return filterPointer;
	} 

	final void checkValid() {
		// graphPointer is set to -1 by invalidate, after which every checked call fails with code
		// -3.
		if(graphPointer < 0) throw new DSJException("The native object is no longer valid", DSJException.E_NULL);
	}
	
	//////////////////// JNI
	
	native long nativeGetFilterPointer(long filterGraphPointer, String filterName);
	
	native int connectDownstreamPin(long graphPointer, String fromFilter, long filterPointer, String outputPin, int preferredMT, String downstreamFilter, long downstreamPointer, String downstreamPin, boolean verify);
	
	native int disconnectPin(long graphPointer, String name, long filterPointer, String pinName);

	native int nativeRenderPin(long graphPointer, String filter, long filterPointer, String pin, boolean useVideo);
	
	native boolean showFilterPropertyPage(long graphPointer, String name, long filterPointer);
	
	native int embedFilterPropertyPage(long graphPointer, long filterPointer, java.awt.Component c, Vector v, int command, int index);
	
	native void dumpFilterInGraph(long graphPointer, String name, long filterPointer);
	
	native int nativeSetOutputFormat(long graphPointer, String name, String pinName, int formatType, int[] format);
	
	native int nativeGetCapabilities(long graphPointer, String fPointerOrName, String pName, int[] cap);
	
	native int nativePersistState(long graphPointer, long filterPointer, String filterName, String filePath, int direction);
    	
	// list in vector: connected pin name (0), filter name (2), filter pointer (3)
	native int getConnectedTo(long graphPointer, String filterName, String pinName, int direction, int index, Vector list);
	
	native int nativeGetConnectionMediaType(long graphPointer, String filterName, long filterPointer, String pinName, int direction, Vector mediaType);
	
	native int nativeGetAvailableOutputTypes(long graphPointer, String filterName, long filterPointer, String pinName, Vector mediaTypes);
	
	native String nativeGetCLSIDforFilterInGraph(long graphPointer, long filterPointer, String filterName);
	
	/**
	 * Public class for communication with DirectShow filter output/input pins.<br>
	 * DSPin objects hold references to their parent object 
	 * and provide some filter-related functionality.
	 */
	public class DSPin {
		private DSFilterInfo.DSPinInfo pinInfo;
		private DSFilter filter;
		private DSFilter owner;
		
		DSPin(DSFilter f, DSFilterInfo.DSPinInfo pi) {
			owner = DSFilter.this;
			filter = f;
			pinInfo = pi;
			// Touches the preferred format at construction time so that format info is loaded
			// before the pin is used.
			pinInfo.getPreferredFormat();
		}
		
		/**Returns information on the current pin.<br>See {@link DSFilterInfo.DSPinInfo} for details.
		 * @return DSPin DSFilterInfo.DSPinInfo object.
		 */
		public DSFilterInfo.DSPinInfo getPinInfo() {
			return pinInfo;
		}
		
		/** Returns the pin direction (PINDIR_INPUT or PINDIR_OUTPUT).
		 * @return Pin direction.
		 */
		public int getDirection() {
			return pinInfo.getDirection();
		}
		
		/**Returns the (unique) name of the pin on it's owner filter.
		 * @return Pin name.
		 */
		public String getName() {
			return pinInfo.getName();
		}
		
		/**Returns the index of this pin among the filter's input or output pins, depending on its direction.
		 * @return Pin index, -1 if not found.
		 */
		public int getIndex() { 
			if(getDirection() == PINDIR_INPUT) {
				DSPin[] pins = filter.getInputs();
				for(int i = 0; i < pins.length; i++) {
					// Pins are matched by toString, which combines pin name, filter name and
					// direction.
					if(pins[i].toString().equalsIgnoreCase(toString())) return i;
				}
			} else if (getDirection() == PINDIR_OUTPUT) {
				DSPin[] pins = filter.getOutputs();
				for(int i = 0; i < pins.length; i++) {
					if(pins[i].toString().equalsIgnoreCase(toString())) return i;
				}
			}
			return -1;
		}		
		
		/**Returns the filter object to which this pin belongs.
		 * @return Parent filter object.
		 */
		public DSFilter getFilter() {
			return filter;
		}
		
		@Override
		public String toString() {
			return getName()+", on "+getFilter().getName()+", dir.: "+getDirection();
		}
		
		/**Finds the pin to which the current pin is connected.
		 * @return {@link de.rennotro.dsj.DSFilter.DSPin} Object - null if not connected.
		 */
		public DSPin connectedTo() {
			Vector con = new Vector();
			String fName = filter.getName();
			if(getFilter() instanceof DSCapture.CaptureDevice) fName = getFilter().getFilterInfo().getPath();
			// Sink filters are addressed natively under the name "Grabber". The same mapping is
			// used in the methods below.
			if(fName.indexOf("dsj_Sink") >= 0) fName = "Grabber";
			if(owner.getConnectedTo(filter.graphPointer, fName, getName(), getDirection(), getIndex(), con) >= 0) {
				try {
					// The vector holds the connected pin name at 0, the filter name at 2 and the
					// filter pointer at 3. Any parse or lookup failure is swallowed and null is
					// returned.
					long fp = new Long(con.get(3).toString()).longValue(); 
					DSFilter f = filter.getGraph().findFilterByPointer(fp);
					if(f != null ) return f.getPin(con.get(0).toString());
					// A filter not yet known to the graph object is wrapped and registered, so
					// later lookups of this pointer find it.
					f = new DSFilter(filter.getGraph(), con.get(2).toString());
					f.filterPointer = fp;
					filter.getGraph().trackFilter(f);
					return f.getPin(con.get(0).toString());
				} catch (Exception ex) {
				}
			}
			return null;
		}
		
		/**For connected pins returns specifics on the current connection's <i>mediatype</i>.
		 * <p>See native documentation for <i>struct AM_MEDIA_TYPE</i> for details.</p>
		 * @return DSMediaType object.
		 * @throws DSJException If an error occurs.
		 */
		public DSMediaType getConnectionMediaType() throws DSJException {
			Vector mediaType = new Vector();
			String fName = filter.getName();
			if(getFilter() instanceof DSCapture.CaptureDevice) fName = getFilter().getFilterInfo().getPath();
			if(fName.indexOf("dsj_Sink") >= 0) fName = "Grabber";
			int result = owner.nativeGetConnectionMediaType(filter.graphPointer, fName, filter.getPointer(), getName(), getDirection(), mediaType);
			if (result < 0) throw new DSJException("Can't get connection mediatype: " + DSJException.hresultToHexString(result), result);
			DSMediaType f = null;
			try {
				String[] tmp = mediaType.get(0).toString().split(",");
				// The first vector entry is a comma-separated triple of ints for the DSMediaType
				// constructor. On malformed data null is returned instead of throwing.
				f = new DSMediaType(Integer.parseInt(tmp[0].trim()), Integer.parseInt(tmp[1].trim()), Integer.parseInt(tmp[2].trim()));
				f.initFromByteArray((byte[])mediaType.get(1));
				if(mediaType.size() > 2) f.setSubTypeGUID(mediaType.get(2).toString());
				pinInfo.setConnectionMediaType(f);
			} catch (Exception ie) { }
			return f;
		}
		
		/** For out pins returns the <i>mediatypes</i> the pin can output, given current graph configuration.
		 * <p>See native documentation for <i>struct AM_MEDIA_TYPE</i> for details.</p>
		 * @return DSMediaType Objects.
		 * @throws DSJException If an error occurs.
		 */
		public DSMediaType[] getAvailableOutputTypes() throws DSJException {
			if(getDirection() != PINDIR_OUTPUT) throw new DSJException("not an output pin", DSJException.E_UNSUPPORTED);
			// Output types depend on the upstream connection, so they are refused while the first
			// input exists but is unconnected.
			if((filter.getPin(PINDIR_INPUT, 0)) != null && (filter.getPin(PINDIR_INPUT, 0)).connectedTo() == null) throw new DSJException("input not connected", DSJException.E_UNSUPPORTED);
			Vector mediaTypes = new Vector();
			String fName = filter.getName();
			if(getFilter() instanceof DSCapture.CaptureDevice) fName = getFilter().getFilterInfo().getPath();
			if(fName.indexOf("dsj_Sink") >= 0) fName = "Grabber";
			int result = owner.nativeGetAvailableOutputTypes(filter.graphPointer, fName, filter.getPointer(), getName(), mediaTypes);
			if (result < 0) throw new DSJException("Can't get output types: " + DSJException.hresultToHexString(result), result);			
			DSMediaType[] types = new DSMediaType[mediaTypes.size()];
			mediaTypes.copyInto(types);
			return types;
		}
		
		/**Returns the capabilities for this pin in the selected format.
		 * @return Capabilities of this pin in selected format as int[].
		 */
		public int[] getFormatCaps() {
			// The buffer carries input as well as output. cap[0] is the pin index and cap[1] the
			// selected format, both read by the native call before it fills the array.
			int[] cap = new int[26];
			cap[0] = getIndex(); 
			if(getFilter() instanceof DSCapture.CaptureDevice) cap[1] = ((DSCapture.CaptureDevice)getFilter()).getSelectedFormat(this);
			if(getFilter() instanceof DSCapture.CaptureDevice) owner.nativeGetCapabilities(getFilter().getGraphPointer(), getFilter().getFilterInfo().getPath(), getName(), cap);
			else owner.nativeGetCapabilities(getFilter().getGraphPointer(), getFilter().getName(), getName(), cap);
			// When the native call puts this marker value in cap[0], only the first 10 entries are
			// meaningful, so the array is truncated.
			if(cap[0] == 0x73647561) {
				int[] tmp = new int[10];
				System.arraycopy(cap, 0, tmp, 0, 10);
				return tmp;
			} else 
				return cap;
		}
		
		/** Value range of the given capability type, taken from the pin's capabilities.
		 */
		final int[] getCapabilityRange(int capType) {
			int[] val = new int[4];
			int[] cap = new int[26];
			cap[0] = getIndex();
			if(getFilter() instanceof DSCapture.CaptureDevice) cap[1] = ((DSCapture.CaptureDevice)getFilter()).getSelectedFormat(this);
			else if (getFilter().getName().equalsIgnoreCase("HDV_Device")) cap[1] = 0x1;
			int result;
			if(getFilter() instanceof DSCapture.CaptureDevice) result = owner.nativeGetCapabilities(getFilter().getGraphPointer(), getFilter().getFilterInfo().getPath(), getName(), cap);
			else result = owner.nativeGetCapabilities(getFilter().getGraphPointer(), getFilter().getName(), getName(), cap);
			switch(capType) {
			case 0 : 
				// If the native query fails, a default frame-rate range of 0 to 30 is returned.
				if(result < 0) return new int[] {0, 30};
				// cap[22] and cap[23] hold frame durations in 100 ns units, so 10000 of them make
				// one millisecond. Example: 333333 gives 1000/33.33 = 30 fps. The shorter duration
				// (cap[22]) becomes the maximum rate val[1], and the longer one becomes val[0].
				if(cap[22] != 0) val[1] = (int)(1000.0f/(cap[22]/10000f));
				if(cap[23] != 0) val[0] = (int)(1000.0f/(cap[23]/10000f));
				break;
			case 1 :
				val[0] = cap[4];
				val[1] = cap[5];
				val[2] = cap[6];
				val[3] = cap[7];
				break;
			case 2 : 
				val[0] = cap[8];
				val[1] = cap[9];
				val[2] = cap[10];
				val[3] = cap[11];
				break;
			case 12 : 
				val[0] = cap[7];
				val[1] = cap[8];
				break;
			}
			return val;
		}

		
		final int setOutputFormat(int index, int[] parameters) {
			if(getFilter() instanceof DSCapture.CaptureDevice) return owner.nativeSetOutputFormat(getFilter().getGraphPointer(), getFilter().getFilterInfo().getPath(), getName(), index, parameters);
			else return owner.nativeSetOutputFormat(getFilter().getGraphPointer(), getFilter().getName(), getName(), index, parameters);
		}
 	}
}
