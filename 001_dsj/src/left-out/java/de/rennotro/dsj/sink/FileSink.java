/*
 * Describes a file output as a chain of audio encoder, video encoder, multiplexer and writer, with
 * one fixed output path. Callers get an instance either from a named module in the XML setup or
 * from one of the fixed container types MP4, OGG and MKV. In both routes the constructor runs
 * first and creates any missing parent directories. The setters are then applied, and a null
 * filter is stored as the "do not render" info.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileSink extends Sink {
	/**
	 * Container codes accepted by forType; any other value makes forType return null.
	 */
	public static final int MP4 = 0;
	public static final int OGG = 1;
	public static final int MKV = 2;
	
	public FileSink(String path) {
		this.path = path;
		try {
			// Creates the whole missing directory chain, for example "out/a/b.avi" creates
			// "out/a". Any failure, including a path with no parent, becomes a DSJException with
			// code -40.
			if (!(new File(new File(this.path).getAbsoluteFile().getParent()).exists())) new File(new File(this.path).getAbsoluteFile().getParent()).mkdirs();
		} catch (Exception e) {throw new DSJException("failed to create parent directory", -40);}

		majorType = Sink.FILE;
		subType = 2;
	}
	
	/**
	 * Finds the first module under modules/sinkmodules whose name attribute matches type, ignoring
	 * case. It returns null when none matches and otherwise fills a new sink from that module's
	 * child elements.
	 */
	public static FileSink fromXML(String type, String path) {
		Element root = DSEnvironment.getXMLSetup().getDocumentElement();
		Element modules = (Element)root.getElementsByTagName("modules").item(0);
		Element sMods = (Element)modules.getElementsByTagName("sinkmodules").item(0);
		NodeList list = sMods.getElementsByTagName("module");
		Node n = null;
		for(int i = 0; i < list.getLength(); i++) {
			Element m = (Element)list.item(i);
			if(m.getAttribute("name").equalsIgnoreCase(type)) {n = list.item(i); break;}
		}
		
		if(n == null) return null;
		FileSink s = new FileSink(path);
		Element audioEnc;
		// Each component is looked up by its clsid attribute first.
		if((audioEnc = (Element)((Element)n).getElementsByTagName("audioencoder").item(0)) != null) {
			s.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(audioEnc.getAttribute("clsid")));
		}
		// If the CLSID lookup gives an info named "none" or the generic "ACM Wrapper", the name
		// attribute is tried instead. This check needs the setter above to have stored an info
		// whose name can be read.
		if(audioEnc != null && (s.getAudioEncoderInfo().getName().equalsIgnoreCase("none") || s.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) {
			s.setAudioEncoder(DSFilterInfo.filterInfoForName(audioEnc.getAttribute("name")));
		}

		Element videoEnc;
		if((videoEnc = (Element)((Element)n).getElementsByTagName("videoencoder").item(0)) != null) {
			s.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(videoEnc.getAttribute("clsid")));
		}
		// The same fallback applies to video, where the generic filter is "ICM Wrapper".
		if(videoEnc != null && (s.getVideoEncoderInfo().getName().equalsIgnoreCase("none") || s.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) {
			s.setVideoEncoder(DSFilterInfo.filterInfoForName(videoEnc.getAttribute("name")));
		}

		Element muxer;
		if((muxer = (Element)((Element)n).getElementsByTagName("muxer").item(0)) != null) {
			s.setMultiplexer(DSFilterInfo.filterInfoForCLSID(muxer.getAttribute("clsid")));
		}
		// The multiplexer and writer fall back to their name only when the CLSID result is named
		// "none".
		if(muxer != null && (s.getMultiplexerInfo().getName().equalsIgnoreCase("none"))) {
			s.setMultiplexer(DSFilterInfo.filterInfoForName(muxer.getAttribute("name")));
		}

		Element filewriter;
		if((filewriter = (Element)((Element)n).getElementsByTagName("filewriter").item(0)) != null) {
			s.setFileWriter(DSFilterInfo.filterInfoForCLSID(filewriter.getAttribute("clsid")));
		}
		if(filewriter != null && (s.getWriterInfo().getName().equalsIgnoreCase("none"))) {
			s.setFileWriter(DSFilterInfo.filterInfoForName(filewriter.getAttribute("name")));
		}

		return s;

	}

	/**
	 * Builds a sink for one of the fixed container codes. Every filter listed for the chosen case
	 * is required, and a missing one throws a DSJException with code -10.
	 */
	public static FileSink forType(int type, String path) {
		DSFilterInfo muxer = null;
		DSFilterInfo audioInfo = null;
		DSFilterInfo videoInfo = null;
		
		FileSink s = null;

		switch(type) {
			case MP4:
				s = new FileSink(path);
				
				muxer = DSFilterInfo.filterInfoForName("3ivx D4 Media Muxer");
				if(muxer != null) s.setMultiplexer(muxer);
				else throw new DSJException("MP4Sink, 3ivX filters not found", -10);

				audioInfo = DSFilterInfo.filterInfoForName("3ivx D4 Audio Encoder");
				if(audioInfo != null) s.setAudioEncoder(audioInfo);
				else throw new DSJException("MP4Sink, 3ivX filters not found", -10);

				videoInfo = DSFilterInfo.filterInfoForName("3ivx D4 Video Encoder");
				if(videoInfo != null) s.setVideoEncoder(videoInfo);
				else throw new DSJException("MP4Sink, 3ivX filters not found", -10);
				break;
			case OGG:
				s = new FileSink(path);
				muxer = DSFilterInfo.filterInfoForCLSID("{1F3EFFE4-0E70-47C7-9C48-05EB99E20011}");
				if(muxer != null) s.setMultiplexer(muxer);
				else throw new DSJException("OggSink, filters not found", -10);

				audioInfo = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}");
				if(audioInfo != null) s.setAudioEncoder(audioInfo);
				else throw new DSJException("OggSink, filters not found", -10);

				videoInfo = DSFilterInfo.filterInfoForCLSID("{5C769985-C3E1-4F95-BEE7-1101C465F5FC}");
				if(videoInfo != null) s.setVideoEncoder(videoInfo);
				else throw new DSJException("OggSink, filters not found", -10);

				// The OGG chain sets no separate writer: null is stored as the "do not render"
				// info instead of the default file writer.
				s.setFileWriter(null);
				break;
			case MKV:
				// Forces a ".mkv" extension by cutting at the last dot of the file name, e.g.
				// "out.avi" becomes "out.mkv"; a name with no dot gets ".mkv" appended.
				int dot = path.lastIndexOf(".");
				// The ".mkv" check matches anywhere in the path, so "x.mkv.tmp" stays unchanged. A
				// dot counts only if it comes after the last separator, so "dir.v1/out" becomes
				// "dir.v1/out.mkv".
				if(path.indexOf(".mkv") < 0) path = (dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(0, dot) : path) + ".mkv";
				s = new FileSink(path);
				muxer = DSFilterInfo.filterInfoForCLSID("{1E1299A2-9D42-4F12-8791-D79E376F4143}");
				if(muxer != null) s.setMultiplexer(muxer);
				else throw new DSJException("MKVSink, filters not found", -10);
				// Only a multiplexer is set, and NO_TRANSCODE is added to the flags, so both
				// encoders keep their "do not render" defaults.
				s.flags |= Sink.NO_TRANSCODE;
				break;
		}
		return s;
	}

	/**
	 * Sets the filter that writes the output. Passing <code>null</code> means no writer is added.
	 * 
	 * @param writer	<code>DSFilterInfo</code> describing the filewriter (filter name or CLSID)
	 */
	public void setFileWriter(DSFilterInfo writer) {
		// Because null is replaced here, getWriterInfo does not return null after this call.
		if(writer == null) writer = DSFilterInfo.doNotRender();
		this.writer = writer;
	}
	
	/**
	 * Returns information on the sink's core components.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("FileSink: ");		
		sb.append(path);
		sb.append("\n");
		// Lists the path and then each component name on its own line; a null component is
		// skipped.
		try {
			sb.append(audioEncoder.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
		try {
			sb.append(videoEncoder.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
		try {
			sb.append(muxer.getName());
			sb.append("\n");
		} catch (NullPointerException exc) {}
		try {
			sb.append(writer.getName());
		} catch (NullPointerException exc) {}
		
		return sb.toString();
	}

}
