package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sink for exporting files.
 */
public class FileSink extends Sink {
	
	public static final int MP4 = 0;
	public static final int OGG = 1;
	public static final int MKV = 2;
	public static final int WEBM = 3;
	public static final int WAV = 4;
	
	
	/**
	 * Creates a file sink writing to the given path.
	 * Missing parent directories are created.
	 *
	 * @param path	file to write to
	 */
	public FileSink(String path) {
		this.path = path;
		// The path is made absolute so that a bare file name still has a parent to check. Any
		// exception here is rethrown as DSJException -40.
		try { if(!(new File(new File(this.path).getAbsoluteFile().getParent())).exists()) (new File(new File(this.path).getAbsoluteFile().getParent())).mkdirs(); } catch(Exception e) { throw(new DSJException("failed to create parent directory", -40)); }
		majorType = 2;
		subType = 2;
	}
	
	/**
	 * Builds a sink from the named sink module of the XML setup.
	 * @param identifier	module name
	 * @param target	target file
	 * @return	the sink, or <code>null</code> if no such module exists
	 */
	public static FileSink fromXML(String identifier, String target) {
		// Only the first modules and sinkmodules elements are searched. The first module whose
		// name matches case-insensitively is used.
		Element doc = DSEnvironment.getXMLSetup().getDocumentElement();
        NodeList nl = ((Element)doc.getElementsByTagName("modules").item(0)).getElementsByTagName("sinkmodules");
        Node fsNode = null;
        Node aNode, vNode, mNode, fwNode;
        nl = ((Element)nl.item(0)).getElementsByTagName("module");
        for(int i = 0; i < nl.getLength(); i++) {
        	if(((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(identifier)) {
        		fsNode = nl.item(i);
        		break;
        	}
        }
        if(fsNode == null) return(null);
        // The sink, and so its parent directory, is created before any filter is read.
        FileSink fs = new FileSink(target);
        
        if((aNode = ((Element)fsNode).getElementsByTagName("audioencoder").item(0)) != null) {
        	fs.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)aNode).getAttribute("clsid")));
        }
        
        // A CLSID result named "none" or "ACM Wrapper" is replaced by a lookup on the module's
        // name attribute.
        if((aNode != null) && (fs.getAudioEncoderInfo().getName().equalsIgnoreCase("none") || fs.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) {
        	fs.setAudioEncoder(DSFilterInfo.filterInfoForName(((Element)aNode).getAttribute("name")));
        }
        
        if((vNode = ((Element)fsNode).getElementsByTagName("videoencoder").item(0)) != null) {
        	fs.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)vNode).getAttribute("clsid")));
        }
        
        // The video encoder has the same fallback, with "ICM Wrapper" as the generic name.
        if((vNode != null) && (fs.getVideoEncoderInfo().getName().equalsIgnoreCase("none") || fs.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) {
        	fs.setVideoEncoder(DSFilterInfo.filterInfoForName(((Element)vNode).getAttribute("name")));
        } 
        
        if((mNode = ((Element)fsNode).getElementsByTagName("muxer").item(0)) != null) {
        	fs.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)mNode).getAttribute("clsid")));
        }
        
        // The muxer and the file writer fall back to their name only when the CLSID result is
        // named "none".
        if((mNode != null) && (fs.getMultiplexerInfo().getName().equalsIgnoreCase("none"))) {
        	fs.setMultiplexer(DSFilterInfo.filterInfoForName(((Element)mNode).getAttribute("name")));
        }
        
        if((fwNode = ((Element)fsNode).getElementsByTagName("filewriter").item(0)) != null) {
        	fs.setFileWriter(DSFilterInfo.filterInfoForCLSID(((Element)fwNode).getAttribute("clsid")));        	
        }
        
        if((fwNode != null) && (fs.getWriterInfo().getName().equalsIgnoreCase("none"))) {
        	fs.setFileWriter(DSFilterInfo.filterInfoForName(((Element)fwNode).getAttribute("name")));
        } 
        
        return(fs);
	}
	
	
	/**
	 * Gets a filesink with the filters for the given container type set up.
	 * @param type	one of FileSink.MP4, FileSink.OGG, FileSink.MKV, FileSink.WEBM, FileSink.WAV
	 * @param target	target file
	 * @return	set up filesink, <code>null</code> for an unknown type
	 */
	public static FileSink forType(int type, String target) throws DSJException {
		FileSink fs = null;
		
		DSFilterInfo aEnc = null;
		DSFilterInfo vEnc = null;
		DSFilterInfo mux = null;
		
		switch (type) {
			case MP4	:
				fs = new FileSink(target);
				// A missing filter throws -10 after the sink and its parent directory already
				// exist.
				if((mux = DSFilterInfo.filterInfoForName("3ivx D4 Media Muxer")) == null) throw(new DSJException("MP4Sink, 3ivX filters not found", -10));
				fs.setMultiplexer(mux);
				if((aEnc = DSFilterInfo.filterInfoForName("3ivx D4 Audio Encoder")) == null) throw(new DSJException("MP4Sink, 3ivX filters not found", -10));
				fs.setAudioEncoder(aEnc);
				if((vEnc = DSFilterInfo.filterInfoForName("3ivx D4 Video Encoder")) == null) throw(new DSJException("MP4Sink, 3ivX filters not found", -10));
				fs.setVideoEncoder(vEnc);
				break;
				
			case OGG	: 
				fs = new FileSink(target);
                if((mux = DSFilterInfo.filterInfoForCLSID("{1F3EFFE4-0E70-47C7-9C48-05EB99E20011}")) == null) throw(new DSJException("OggSink, filters not found", -10));
                fs.setMultiplexer(mux);
                if((aEnc = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}")) == null) throw(new DSJException("OggSink, filters not found", -10));
                fs.setAudioEncoder(aEnc);
                if((vEnc = DSFilterInfo.filterInfoForCLSID("{5C769985-C3E1-4F95-BEE7-1101C465F5FC}")) == null) throw(new DSJException("OggSink, filters not found", -10));
                fs.setVideoEncoder(vEnc);
                // Only OGG stores doNotRender as the writer explicitly.
                fs.setFileWriter(null);
				break;
				
			case MKV	: 
				// Without ".mkv" anywhere in the target, everything from the first dot of the
				// file name is replaced. For example "clip.avi" becomes "clip.mkv" and "a.b.avi"
				// becomes "a.mkv". A file name without a dot gets ".mkv" appended.
				fs = new FileSink(target.indexOf(".mkv") < 0 ? withExtension(target, ".mkv") : target);
                if((mux = DSFilterInfo.filterInfoForCLSID("{1E1299A2-9D42-4F12-8791-D79E376F4143}")) == null) throw(new DSJException("MKVSink, filters not found", -10));
                fs.setMultiplexer(mux);
                // Only MKV sets the value 8 in flags, and it chooses no encoders.
                fs.flags |= 8;
				break;
				
			case WEBM:
                // The name is derived the same way as for MKV: "clip.avi" becomes "clip.webm".
                fs = new FileSink(target.indexOf(".webm") < 0 ? withExtension(target, ".webm") : target);
                if((mux = DSFilterInfo.filterInfoForCLSID("{ED3110F0-5211-11DF-94AF-0026B977EEAA}")) == null) throw(new DSJException("WebMSink, muxer not found", -10));
                fs.setMultiplexer(mux);
                if((aEnc = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}")) == null) throw(new DSJException("WebMSink, Vorbis encoder not found", -10));
                fs.setAudioEncoder(aEnc);
                if((vEnc = DSFilterInfo.filterInfoForCLSID("{ED3110F5-5211-11DF-94AF-0026B977EEAA}")) == null) throw(new DSJException("WebMSink, VP8 encoder not found", -10));
                fs.setVideoEncoder(vEnc);
                break;
            case WAV:
                fs = new FileSink(target);
                // The WAV muxer is built from a fixed name and CLSID, so there is no not-found
                // check.
                fs.setMultiplexer(new DSFilterInfo("Wav Muxer", "{564A75B1-B81C-46ea-9C45-7281108AA9C5}"));
                break;
		}
		
		// An unknown type falls through the switch and returns null.
		return fs;
	}
	
	private static String withExtension(String target, String ext) {
		int start = Math.max(target.lastIndexOf('/'), target.lastIndexOf('\\')) + 1;
		int dot = target.indexOf('.', start);
		return (dot < 0 ? target : target.substring(0, dot)) + ext;
	}
	
	/**
	 * Sets file writer (file output).
	 * @param fwInfo	filterinfo to use as file writer, <code>null</code> for {@link DSFilterInfo#doNotRender()}
	 */
	public void setFileWriter(DSFilterInfo fwInfo) {
		writer = (fwInfo == null) ? DSFilterInfo.doNotRender() : fwInfo;
	}
	
	
	/**
	 * Sets target file to be used by the file writer associated with this sink.
	 * 
	 * @param target
	 */
	public void setTargetFile(String target) {
		// Unlike the constructor, this does not create parent directories.
		this.path = target;
	}
	
	/**
	 * Debug method that lists the path and the filters set on this sink.	  
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("FileSink: ");
		sb.append(path);
		sb.append("\n");
		// Unset filters are skipped by catching the NullPointerException.
		try {
			sb.append(audioEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
		try {
			sb.append(videoEncoder.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
		try {
			sb.append(muxer.getName());
			sb.append("\n");
		} catch(NullPointerException e) {}
		try {
			sb.append(writer.getName());
		} catch(NullPointerException e) {}
		
		return sb.toString();
	}
}
