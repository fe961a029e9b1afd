/*
 * Turns a requested interface id into a native interface query and a matching Java wrapper. Both
 * queryInterface overloads first use the filter's or pin's own graph when none is given. They then
 * compare the id, ignoring case, against the known constants and call the native query. A negative
 * result is treated as a failing HRESULT and thrown as a DSJException. Otherwise the result is
 * passed to a COMObject subclass constructor, where DMO and IAMStreamConfig keep it as their
 * native handle, and the wrapper is registered with the graph before it is returned; unknown ids
 * throw with code -44.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

/**
 * Factory to retrieve a supported COM interface of connected filters.
 *
 */
public class COMFactory {

	//CLSIDs of DMOs wrapped as DMOAudioEffect
	private static String[] audioEffectIds = {
		"{120CED89-3BF4-4173-A132-3CB406CF3231}",
		"{745057C7-F353-4F2D-A7EE-58434477730E}",
		"{87FC0268-9A55-4360-95AA-004A1D9DE26C}",
		"{DAFD8210-5711-4B91-9FE3-F75B7AE279BF}",
		"{EF011F79-4000-406D-87AF-BFFB3FC39D57}",
		"{EF114C90-CD1D-484E-96E5-09CFAF912A21}",
		"{EF3E932C-D40B-4F51-8CCF-3F98F1B29D5D}",
		"{EFCA3D92-DFD8-4672-A603-7420894BAD98}",
		"{EFE6629C-81F7-4281-BD91-C9D604A95AF6}"
	};

	//CLSIDs of DMOs wrapped as DMOVideoEffect or TOCGenerator
	private static String[] videoEffectIds = {
		"{01F36CE2-0907-4D8B-979D-F151BE91C883}",
		"{1EA1EA14-48F4-4054-AD1A-E8AEE10AC805}",
		"{4DDA1941-77A0-4FB1-A518-E2185041D70C}",
		"{559C6BAD-1EA8-4963-A087-8A6810F9218B}",
		"{798059F0-89CA-4160-B325-AEB48EFE4F9A}",
		"{98230571-0087-4204-B020-3282538E57D3}"
	};

	/**Interface identifier constant for IMediaObject*/
	public static final String IID_IMediaObject = "{D8AD0F58-5494-4102-97C5-EC798E59BCF4}";
	/**Interface identifier constant for IBasicAudio*/
	public static final String IID_IBasicAudio = "{56A868B3-0AD4-11CE-B03A-0020AF0BA770}";
	/**Interface identifier constant for IAMVideoCompression*/
	public static final String IID_IAMVideoCompression = "{C6E13343-30AC-11D0-A18C-00A0C9118956}";
	/**Interface identifier constant for IDVEnc*/
	public static final String IID_IDVEnc = "{D18E17A0-AACB-11D0-AFB0-00AA00B67A42}";
	/**Interface identifier constant for IAMStreamConfig*/
	public static final String IID_IAMStreamConfig = "{C6E13340-30AC-11D0-A18C-00A0C9118956}";
	/**Interface identifier constant for IConfigAviMux*/
	public static final String IID_IConfigAviMux = "{5ACD6AA0-F482-11CE-8B67-00AA00A3F1A6}";
	/**Interface identifier constant for IConfigInterleaving*/
	public static final String IID_IConfigInterleaving = "{BEE3D220-157B-11D0-BD23-00A0C911CE86}";
	/**Interface identifier constant for IConfigAsfWriter2*/
	public static final String IID_IConfigAsfWriter2 = "{7989ccaa-53f0-44f0-884a-f3b03f6ae066}";
	/**Interface identifier constant for ICodecAPI*/
	public static final String IID_ICodecAPI = "{901db4c7-31ce-41a2-85dc-8fa0bf41b8da}";
	/**Interface identifier constant for IAMStreamSelect*/
	public static final String IID_IAMStreamSelect = "{C1960960-17F5-11D1-ABE1-00A0C905F375}";
	/**Interface identifier constant for IFileSourceFilter*/
	public static final String IID_IFileSourceFilter = "{56a868a6-0ad4-11ce-b03a-0020af0ba770}";
	/**Interface identifier constant for IFileSinkFilter2*/
	public static final String IID_IFileSinkFilter2 = "{00855B90-CE1B-11D0-BD4F-00A0C911CE86}";

	/**
	 * Retrieves COM interface and COMObject wrapper thereof.
	 *
	 * @param filtergraph	enclosing filtergraph, taken from the filter if null
	 * @param filter		DSFilter instance the interface of whose corresponding native filter is to be retrieved
	 * @param iid			interface id
	 */
	public static COMObject queryInterface(DSFiltergraph filtergraph, DSFilter filter, String iid) throws DSJException {
		// filter must be non-null, since its graph, id and name are all read from it; only the
		// graph argument may be left null.
		if (filtergraph == null) filtergraph = filter.getFiltergraph();
		if (iid.equalsIgnoreCase(IID_IMediaObject)) {
			// The native call returns either a failure HRESULT (negative, narrowed to int for the
			// exception) or a non-negative value that becomes the wrapper's handle.
			long hr = queryIMediaObject(filtergraph.getID(), filter.getID(), filter.getName());
			if (hr<0) throw new DSJException("Failed to query for IMediaObject: " + DSJException.hresultToHexString((int)hr), (int)hr);
			DMO item = null;
			DSMediaType mt;
			try {
				// The media type decides which wrapper is built. It is taken from the connection
				// of getPin(1, 0) when that succeeds, and any exception there leads to the
				// fallback below.
				mt = filter.getPin(1, 0).getConnectionMediaType();
			} catch (Exception e) {// falls back to the first format of the first upstream pin
				// If the filter has no upstream pins, or the first one lists no formats, this
				// indexing throws ArrayIndexOutOfBoundsException, which leaves the method rather
				// than becoming a DSJException.
				mt = filter.getFilterInfo().getUpstreamPins()[0].getFormats()[0];
			}
			// The CLSID is resolved natively from the filter name. It must appear in one of the
			// two lists above for a wrapper to be created.
			String clsid = DMO.getCLSIDforDMO(filter.getName());
			if (clsid == null) throw new DSJException("CLSID unknown for " + filter.getName(), -39);
			// Major type 1 together with a CLSID from audioEffectIds gives a DMOAudioEffect. The
			// comparison ignores case, so lower-case CLSIDs also match.
			if (mt.getMajorType() == 1 && containsIgnoreCase(clsid, audioEffectIds)) item = new DMOAudioEffect(filter, hr, mt);
			// Major type 0 together with a CLSID from videoEffectIds gives a video-side wrapper.
			// For example, the CLSID compared on the next line yields a TOCGenerator, and the
			// other five yield DMOVideoEffect.
			if (mt.getMajorType() == 0 && containsIgnoreCase(clsid, videoEffectIds)) {
				if (clsid.equalsIgnoreCase("{4DDA1941-77A0-4FB1-A518-E2185041D70C}")) item = new TOCGenerator(filter, hr, mt);
				else item = new DMOVideoEffect(filter, hr, mt);
			}
			// Any other pairing, such as a known audio CLSID with major type 0, leaves item null
			// and ends in code -44 even though the native query already succeeded.
			if (item == null) throw new DSJException("DMO currently unsupported: " + filter.getName(), -44);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IBasicAudio)) {
			// Pin index and direction are both -1 here, unlike the IAMVideoCompression and
			// IAMStreamConfig branches, which pass 0, 0 or a real pin's index and direction.
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IBasicAudio: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IBasicAudio item = new IBasicAudio(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IDVEnc)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IDVEnc: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IDVEnc item = new IDVEnc(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IConfigAviMux)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IConfigAVIMux: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IConfigAviMux item = new IConfigAviMux(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IConfigInterleaving)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IConfigInterleaving: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IConfigInterleaving item = new IConfigInterleaving(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IConfigAsfWriter2)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IConfigConfigAsfWriter2: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IConfigAsfWriter item = new IConfigAsfWriter(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_ICodecAPI)) {
			try {//OS version check; any exception raised here is ignored
				int version = DSEnvironment.getOSVersion();
				if (version<5) throw new DSJException("CodecAPI not available on this OS", -39);
				if (version==5) {
					String level = System.getProperty("sun.os.patch.level");
					// On OS version 5 the patch-level text must contain a "2" or a "3". For
					// example, a level of "Service Pack 1" throws, while a null property throws
					// NullPointerException, and both are absorbed by the enclosing catch.
					if (level.indexOf("2")<0 && level.indexOf("3")<0) throw new DSJException("CodecAPI requires XP SP2 or better", -39);
				}
			} catch (Exception e) {}
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for ICodecAPI: " + DSJException.hresultToHexString((int)hr), (int)hr);
			ICodecAPI item = new ICodecAPI(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IAMVideoCompression)) {
			// The query uses pin index 0 and direction 0, and the wrapper keeps filter.getPin(0,
			// 0) as its pin instead of the filter, so getServer resolves through that pin.
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), 0, 0, iid);
			if (hr<0) throw new DSJException("Failed to query for IAMVideoCompression: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IAMVideoCompression item = new IAMVideoCompression(filter.getPin(0, 0), hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IAMStreamConfig)) {
			// Any filter whose name contains "lame" in any letter case is refused with code -4
			// before the native query is made.
			if (filter.getName().toLowerCase().indexOf("lame")!=-1)
				throw new DSJException(blacklistMessage("LAME"), -4);
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), 0, 0, iid);
			if (hr<0) throw new DSJException("Failed to query for IAMStreamConfig: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IAMStreamConfig item = new IAMStreamConfig(filter.getPin(0, 0), hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IAMStreamSelect)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IAMStreamSelect: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IAMStreamSelect item = new IAMStreamSelect(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IFileSourceFilter)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IFileSourceFilter: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IFileSourceFilter item = new IFileSourceFilter(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IFileSinkFilter2)) {
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), -1, -1, iid);
			if (hr<0) throw new DSJException("Failed to query for IFileSinkFilter2: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IFileSinkFilter item = new IFileSinkFilter(filter, hr);
			filtergraph.register(item);
			return item;
		}
		else throw new DSJException("COM interface not currently supported by dsj: " + iid, -44);
	}

	/**
	 * Retrieves COM interface and COMObject wrapper thereof for pin-related interfaces.
	 *
	 * @param filtergraph	enclosing filtergraph, taken from the pin's filter if null
	 * @param pin			output pin the interface of whose corresponding native pin is to be retrieved
	 * @param iid			interface id
	 */
	public static COMObject queryInterface(DSFiltergraph filtergraph, DSFilter.DSPin pin, String iid) throws DSJException {
		if (pin==null) throw new DSJException("Pin can not be null", -39);
		// Only pins reporting direction 0 are accepted. The same value is later passed to the
		// native query as the pin direction.
		if (pin.getDirection()!=0) throw new DSJException("Not an output pin", -39);
		if (filtergraph == null) filtergraph = pin.getFilter().getFiltergraph();
		if (iid.equalsIgnoreCase(IID_IAMStreamConfig)) {
			DSFilter filter = pin.getFilter();
			if (filter.getName().toLowerCase().indexOf("lame")!=-1)
				throw new DSJException(blacklistMessage("LAME"), -4);
			// Unlike the filter-based overload, the caller's actual pin index and direction are
			// forwarded, so the wrapper is tied to exactly the pin passed in.
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), pin.getIndex(), pin.getDirection(), iid);
			if (hr<0) throw new DSJException("Failed to query for IAMStreamConfig: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IAMStreamConfig item = new IAMStreamConfig(pin, hr);
			filtergraph.register(item);
			return item;
		}
		else if (iid.equalsIgnoreCase(IID_IAMVideoCompression)) {
			DSFilter filter = pin.getFilter();
			long hr = queryInterface(filtergraph.getID(), filter.getID(), filter.getName(), pin.getIndex(), pin.getDirection(), iid);
			if (hr<0) throw new DSJException("Failed to query for IAMVideoCompression: " + DSJException.hresultToHexString((int)hr), (int)hr);
			IAMVideoCompression item = new IAMVideoCompression(pin, hr);
			filtergraph.register(item);
			return item;
		}
		else throw new DSJException("COM interface not currently supported by dsj: " + iid, -44);
	}

	private static String blacklistMessage(String filter) {
		// The filter label is prepended to the fixed text. For example, "LAME" gives "LAME
		// supports this interface, but crashes in almost all calls to it. Blacklisted".
		return filter + " supports this interface, but crashes in almost all calls to it. Blacklisted";
	}
//---------------------------------------------------------- UTILITY ------------------------------------------------------------

	private static boolean containsIgnoreCase(String s, String[] arr) {
		// The scan is linear and case-insensitive and stops at the first match. An empty array or
		// a null s both yield false, because equalsIgnoreCase returns false for null.
		boolean found = false;
		for (int i = 0; i<arr.length; i++) if (arr[i].equalsIgnoreCase(s)) {
			found = true;
			break;
		}
		return found;
	}
//---------------------------- NATIVE METHOD DECLARATIONS ----------------------------

	static native long queryInterface(long handle, long filter, String name, int pIndex, int pDir, String iid);
	/**
	 * This follows the same return convention as queryInterface: a negative value is a failing
	 * HRESULT, and anything else is used as the IMediaObject handle.
	 */
	static native long queryIMediaObject(long handle, long filter, String name);

}
