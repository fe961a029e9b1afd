/*
 * Turns an interface ID string into a wrapped COM interface for a filter or for one of its output
 * pins. Each supported IID is matched ignoring case, then a native call fetches the interface
 * pointer. A negative result is thrown as a DSJException carrying that value as its HRESULT. A
 * successful pointer is wrapped in the matching COMObject subclass, registered with the
 * filtergraph and returned. For IMediaObject, the filter's media type and its CLSID in the audio
 * or video effect tables decide which wrapper class is built.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

/**
 * COMFactory provides methods for retrieving COM interfaces from filters and pins
 * via a try-query procedure.
 */ 
public class COMFactory{
	/** CLSIDs of DMOs handled as audio effects */
	private static String[] audioEffectClsids =  { 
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

	/** CLSIDs of DMOs handled as video effects */
	private static String[] videoEffectClsids = { 
		"{01F36CE2-0907-4D8B-979D-F151BE91C883}",
		"{1EA1EA14-48F4-4054-AD1A-E8AEE10AC805}",
		"{4DDA1941-77A0-4FB1-A518-E2185041D70C}",//TOC generator
		"{559C6BAD-1EA8-4963-A087-8A6810F9218B}",
		"{798059F0-89CA-4160-B325-AEB48EFE4F9A}",
		"{98230571-0087-4204-B020-3282538E57D3}"
	};
	
	public static final String IID_IMediaObject = 
		"{D8AD0F58-5494-4102-97C5-EC798E59BCF4}";
		
	public static final String IID_IBasicAudio = 
		"{56A868B3-0AD4-11CE-B03A-0020AF0BA770}";

	public static final String IID_IAMVideoCompression = 
		"{C6E13343-30AC-11D0-A18C-00A0C9118956}";		
	
	public static final String IID_IDVEnc = 
		"{D18E17A0-AACB-11D0-AFB0-00AA00B67A42}";
		
	public static final String IID_IAMStreamConfig = 
		"{C6E13340-30AC-11D0-A18C-00A0C9118956}";
	
	public static final String IID_IConfigAviMux = 
		"{5ACD6AA0-F482-11CE-8B67-00AA00A3F1A6}";

	public static final String IID_IConfigInterleaving = 
		"{BEE3D220-157B-11D0-BD23-00A0C911CE86}";
		
	/**
	 * The lowercase hex here matches callers' IIDs in either case, because both queryInterface
	 * methods compare IIDs with equalsIgnoreCase.
	 */
	public static final String IID_IConfigAsfWriter2 = 
			"{7989ccaa-53f0-44f0-884a-f3b03f6ae066}";
		
	public static final String IID_ICodecAPI = 
		"{901db4c7-31ce-41a2-85dc-8fa0bf41b8da}";
		
	/**
	 * Retrieves a COMObject. 
	 * @param fg optional - The filtergraph the filter is associated with. Will be derived from filter
	 * if set to null. 
	 * @param filter the filter to search on
	 * @param IID The IID to query for.
	 */
	public static COMObject queryInterface(DSFiltergraph fg, DSFilter filter, String IID) throws DSJException{
		// The -1 is only a starting value; each supported branch overwrites ptr with the native
		// result before it is checked.
		long ptr = -1;
		COMObject obj;
		// When fg is null it is taken from the filter, so filter itself must not be null.
		if (fg == null) fg = filter.getFiltergraph();
		if(IID.equalsIgnoreCase(IID_IMediaObject)){
			ptr = queryIMediaObject(fg.getID(), filter.getID(), filter.getName());
			// The native call returns the pointer on success and a failing HRESULT as a negative
			// number, which the int cast keeps as a 32-bit code for the message and error value.
			if(ptr < 0) throw new DSJException("Failed to query for IMediaObject: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = null;
			DSMediaType mt;
			try{
				// The media type comes from the first input pin's connection; if that throws, for
				// example because the pin is not connected, the first format of the first upstream
				// pin is used instead.
				mt = filter.getPin(DSFilter.PINDIR_INPUT, 0).getConnectionMediaType();
			}catch(Exception e){
				mt = filter.getFilterInfo().getUpstreamPins()[0].getFormats()[0];
			}
			// The CLSID is looked up from the filter name, so the effect tables are matched
			// against that lookup rather than against the IID.
			String clsid = DMO.getCLSIDforDMO(filter.getName());
			if(clsid == null){
				throw new DSJException("CLSID unknown for "+filter.getName(), DSJException.E_INVALID_ARG);
			}
			// obj is set only when both the major type and the table agree; an audio media type
			// paired with a video-effect CLSID leaves obj null, and the check below rejects it.
			if(mt.getMajorType() == DSMediaType.MT_AUDIO && containsClsid(clsid, audioEffectClsids)){
				obj = new DMOAudioEffect(filter, ptr, mt);
			}
			if(mt.getMajorType() == DSMediaType.MT_VIDEO && containsClsid(clsid, videoEffectClsids)){
				// One CLSID in the video table gets its own TOCGenerator wrapper; every other
				// video-effect CLSID becomes a plain DMOVideoEffect.
				if(clsid.equalsIgnoreCase("{4DDA1941-77A0-4FB1-A518-E2185041D70C}"))
					obj = new TOCGenerator(filter, ptr, mt);
				else
					obj = new DMOVideoEffect(filter, ptr, mt);
			}
			if(obj == null) throw new DSJException("DMO currently unsupported: "+filter.getName(), DSJException.E_NO_INTERFACE);//not supported
			// The object is registered only after a wrapper has been built; both throw paths above
			// return before reaching this call.
			fg.register(obj);
			
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IBasicAudio)){
			// Passing -1 for both index and direction asks for the interface on the filter itself,
			// not on one of its pins.
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IBasicAudio: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IBasicAudio(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IDVEnc)){
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IDVEnc: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IDVEnc(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IConfigAviMux)){
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IConfigAVIMux: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IConfigAviMux(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IConfigInterleaving)){
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IConfigInterleaving: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IConfigInterleaving(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IConfigAsfWriter2)){
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IConfigConfigAsfWriter2: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IConfigAsfWriter(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_ICodecAPI)){
			try{
				int os = DSEnvironment.getOSVersion();
				if(os<5){
					throw new DSJException("CodecAPI not available on this OS", -39);
				}else if(os == 5){
					String sp = System.getProperty("sun.os.patch.level");
					if((sp.indexOf("2") < 0) && (sp.indexOf("3") < 0)){
						throw new DSJException("CodecAPI requires XP SP2 or better", -39);
					}
				}
			}catch(Exception oe){}
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), -1, -1, IID);
			if(ptr < 0) throw new DSJException("Failed to query for ICodecAPI: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new ICodecAPI(filter, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IAMVideoCompression)){
			// Unlike the filter-level branches, this passes index 0 and direction 0, and the
			// result is bound to the filter's first output pin.
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), 0,0, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IAMVideoCompression: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IAMVideoCompression(filter.getPin(DSFilter.PINDIR_OUTPUT, 0), ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IAMStreamConfig)){
			// Any filter whose lowercased name contains "lame", such as "LAME Audio Encoder", is
			// refused before any native query is made.
			if(filter.getName().toLowerCase().indexOf("lame") != -1)
				throw new DSJException(blacklistMessage("LAME"), DSJException.E_UNSUPPORTED);
			ptr = queryInterface(fg.getID(), filter.getID(), filter.getName(), 0,0, IID);
			if(ptr < 0) throw new DSJException("Failed to query for IAMStreamConfig: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IAMStreamConfig(filter.getPin(DSFilter.PINDIR_OUTPUT, 0), ptr);
			fg.register(obj);
			return obj;
		}
		else
			throw new DSJException("COM interface not currently supported by dsj: "+IID, DSJException.E_NO_INTERFACE);			
	}
	
	/**
	 * Retrieves a COMObject for a specific pin.
	 * @param fg optional - the filtergraph the filter is associated with. Will be derived from the pin's
	 * filter if set to null.  
	 * @param pin the output <code>DSPin</code> to search the interface on
	 * @param IID the interface to query for 
	 */
	public static COMObject queryInterface(DSFiltergraph fg, DSFilter.DSPin pin, String IID) throws DSJException{
		long ptr = -1;
		COMObject obj;
		// The pin is checked first, then its direction, and only then is the graph derived from
		// it, so a null pin fails with E_INVALID_ARG instead of a NullPointerException.
		if(pin == null) throw new DSJException("Pin can not be null", DSJException.E_INVALID_ARG);
		if(pin.getDirection() != DSFilter.PINDIR_OUTPUT) throw new DSJException("Not an output pin", DSJException.E_INVALID_ARG);
		if (fg == null) fg = pin.getFilter().getFiltergraph();
		if(IID.equalsIgnoreCase(IID_IAMStreamConfig)){
			DSFilter f = pin.getFilter();
			if(f.getName().toLowerCase().indexOf("lame") != -1)
				throw new DSJException(blacklistMessage("LAME"), DSJException.E_UNSUPPORTED);
			// The pin's own index and direction are passed, so the interface is fetched from this
			// pin and not from the filter's first output pin.
			ptr = queryInterface(fg.getID(), f.getID(), f.getName(), pin.getIndex(),pin.getDirection(), IID);
			if(ptr < 0) throw new DSJException("Failed to query for IAMStreamConfig: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IAMStreamConfig(pin, ptr);
			fg.register(obj);
			return obj;
		}else if(IID.equalsIgnoreCase(IID_IAMVideoCompression)){
			DSFilter f = pin.getFilter();
			ptr = queryInterface(fg.getID(), f.getID(), f.getName(), pin.getIndex(),pin.getDirection(),IID);
			if(ptr < 0) throw new DSJException("Failed to query for IAMVideoCompression: "+DSJException.hresultToHexString((int)ptr), (int)ptr);
			obj = new IAMVideoCompression(pin, ptr);
			fg.register(obj);
			return obj;
		}
		else
			throw new DSJException("COM interface not currently supported by dsj: "+IID, DSJException.E_NO_INTERFACE);		
	}
	
	/**
	 * Builds the text for the E_UNSUPPORTED exception; the name passed in is placed at the start
	 * of the sentence.
	 */
	private static String blacklistMessage(String filter){
		return filter+" supports this interface, but crashes in almost all calls to it. Blacklisted";
	}
	
	/**
	 * A linear scan that ignores case, so "{ef011f79-...}" matches the uppercase table entry; an
	 * empty table returns false.
	 */
	private static boolean containsClsid(String clsid, String[] clsids){
		for(int i = 0; i<clsids.length; i++){
			if(clsids[i].equalsIgnoreCase(clsid)) return true;
		}
		return false;
	}
	
	/* 
	JNI interface 
	*/
	static native long queryInterface(long fg, long filter, String name, int index, int direction, String IID);
	/**
	 * Same return convention as above: a negative value is a failing HRESULT, any other value is
	 * the IMediaObject pointer.
	 */
	static native long queryIMediaObject(long fg, long filter, String name);
	
}
