package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File Sinks render to file.<br>
 *
 */
public class FileSink extends Sink {
	
	public static final int MP4 = 0;
	public static final int OGG = 1;
	public static final int MKV = 2;
	public static final int WEBM = 3;
	public static final int WAV = 4;
	
	/**
	 * Create a FileSink for a given file name.
	 * Missing parent directories are created.
	 * 
	 * @param name name of file to write to
	 */
	public FileSink(String name) {
		
		this.path = name;

		 try{
			 // The result of mkdirs is not checked; only an exception produces the error -40.
			 if(!new File(new File(path).getAbsoluteFile().getParent()).exists()) new File(new File(path).getAbsoluteFile().getParent()).mkdirs();
		 } catch (Exception e) {
			 throw new DSJException("failed to create parent directory", DSJException.E_INVALID_FILE);
		 }
		 majorType = FILE;
		 subType = 2;
	}
	
	/**
	 * Get file sink based on definitions in dsj.xml
	 * 
	 * @param classname class name as used in dsj.xml
	 * @param targetFile file to write to
	 * @return the configured sink, null if no module of that name is defined
	 */
	public static FileSink fromXML(String classname, String targetFile) {
		
		Element root = DSEnvironment.getXMLSetup().getDocumentElement();
		Node module = null;
		Node audioencoder, videoencoder, muxer, writer;
		
		Element sourceModules = (Element)((Element)root.getElementsByTagName("modules").item(0)).getElementsByTagName("sinkmodules").item(0);
		NodeList module_al = sourceModules.getElementsByTagName("module");
		
		Element modules;
		for(int i = 0; i < module_al.getLength(); i++) {
			modules = (Element)module_al.item(i);
			if(modules.getAttribute("name").equalsIgnoreCase(classname)) {
				module = module_al.item(i);
				break;
			}
		}
		if(module == null) return null;
		
		FileSink ret = new FileSink(targetFile);
		
		if((audioencoder = ((Element)module).getElementsByTagName("audioencoder").item(0)) != null) {
			ret.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)audioencoder).getAttribute("clsid")));
		}
		// A CLSID that cannot be resolved seems to yield a filter named "none", or a generic
		// wrapper. In that case the lookup is repeated by the name attribute.
		if(audioencoder != null && (ret.getAudioEncoderInfo().getName().equalsIgnoreCase("none") || ret.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) {
			ret.setAudioEncoder(DSFilterInfo.filterInfoForName(((Element)audioencoder).getAttribute("name")));
		}
		if((videoencoder = ((Element)module).getElementsByTagName("videoencoder").item(0)) != null) {
			ret.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)videoencoder).getAttribute("clsid")));
		}
		if(videoencoder != null && (ret.getVideoEncoderInfo().getName().equalsIgnoreCase("none") || ret.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) {
			ret.setVideoEncoder(DSFilterInfo.filterInfoForName(((Element)videoencoder).getAttribute("name")));
		}
		if((muxer = ((Element)module).getElementsByTagName("muxer").item(0)) != null) {
			ret.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)muxer).getAttribute("clsid")));
		}
		// Unlike the encoders, the muxer and writer fall back only on "none".
		if(muxer != null && ret.getMultiplexerInfo().getName().equalsIgnoreCase("none")) {
			ret.setMultiplexer(DSFilterInfo.filterInfoForName(((Element)muxer).getAttribute("name")));
		}
		if((writer = ((Element)module).getElementsByTagName("filewriter").item(0)) != null) {
			ret.setFileWriter(DSFilterInfo.filterInfoForCLSID(((Element)writer).getAttribute("clsid")));
		}
		if(writer != null && ret.getWriterInfo().getName().equalsIgnoreCase("none")) {
			ret.setFileWriter(DSFilterInfo.filterInfoForName(((Element)writer).getAttribute("name")));
		}
		
		return ret;
	}
	
	/**
	 * Create a FileSink based on one of the constants MP4, OGG, MKV, WEBM, WAV.
	 * 
	 * @param type One of the target types supported by DSJ.
	 * @param targetFile file to write to
	 * @return the configured sink, null for an unknown type
	 */
	public static FileSink forType(int type, String targetFile) throws DSJException {
		
		FileSink ret = null;
		
		DSFilterInfo muxer = null;
		DSFilterInfo audio = null;
		DSFilterInfo video = null;
		
		switch(type) {
			case MP4:
				ret = new FileSink(targetFile);
				if((muxer = DSFilterInfo.filterInfoForName("3ivx D4 Media Muxer")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setMultiplexer(muxer);
				if((audio = DSFilterInfo.filterInfoForName("3ivx D4 Audio Encoder")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setAudioEncoder(audio);
				if((video = DSFilterInfo.filterInfoForName("3ivx D4 Video Encoder")) == null) throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setVideoEncoder(video);
				break;
			case OGG:
				ret = new FileSink(targetFile);
				if((muxer = DSFilterInfo.filterInfoForCLSID("{1F3EFFE4-0E70-47C7-9C48-05EB99E20011}")) == null) throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setMultiplexer(muxer);
				if((audio = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}")) == null) throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setAudioEncoder(audio);
				if((video = DSFilterInfo.filterInfoForCLSID("{5C769985-C3E1-4F95-BEE7-1101C465F5FC}")) == null) throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setVideoEncoder(video);
				// Null stores the DoNotRender info, so no separate file writer is added for Ogg.
				ret.setFileWriter(null);
				break;
			case MKV:
				// A wrong extension is replaced at the last dot of the file name, so "a.b.avi" becomes
				// "a.b.mkv". A name with no extension gets ".mkv" appended.
				ret = new FileSink(targetFile.indexOf(".mkv") < 0 ? withExtension(targetFile, ".mkv") : targetFile);
				if((muxer = DSFilterInfo.filterInfoForCLSID("{1E1299A2-9D42-4F12-8791-D79E376F4143}")) == null) throw new DSJException("MKVSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setMultiplexer(muxer);
				// Sets bit value 8 in flags for MKV only.
				ret.flags |= 8;
				break;
			case WEBM:
				ret = new FileSink(targetFile.indexOf(".webm") < 0 ? withExtension(targetFile, ".webm") : targetFile);
				if((muxer = DSFilterInfo.filterInfoForCLSID("{ED3110F0-5211-11DF-94AF-0026B977EEAA}")) == null) throw new DSJException("WebMSink, muxer not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setMultiplexer(muxer);
				if((audio = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}")) == null) throw new DSJException("WebMSink, Vorbis encoder not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setAudioEncoder(audio);
				if((video = DSFilterInfo.filterInfoForCLSID("{ED3110F5-5211-11DF-94AF-0026B977EEAA}")) == null) throw new DSJException("WebMSink, VP8 encoder not found", DSJException.E_FILTER_NOT_FOUND);
				ret.setVideoEncoder(video);
				break;
			case WAV:
				ret = new FileSink(targetFile);
				ret.setMultiplexer(new DSFilterInfo("Wav Muxer", "{564A75B1-B81C-46ea-9C45-7281108AA9C5}"));			
				break;
			// An unknown type returns null, not an exception.
			default:
				break;
		}
		
		return ret;
	}
	
	private static String withExtension(String file, String ext) {
		int dot = file.lastIndexOf('.');
		int sep = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		return (dot > sep ? file.substring(0, dot) : file) + ext;
	}
	
	/**
	 * Set FileWriter filter for actual filewriting.<br>
	 * Passing null sets the 'DoNotRender' filter info.
	 * 
	 * @param writer file writer filter info, may be null
	 */
	public void setFileWriter(DSFilterInfo writer) {
		this.writer = writer == null ? DSFilterInfo.doNotRender() : writer;
	}
	
	/**
	 * Change name of output file.
	 * 
	 * @param name new output file
	 */
	public void setTargetFile(String name) {
		// No parent directory is created here, unlike in the constructor.
		this.path = name;
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("FileSink: ");
		ret.append(path);
		ret.append("\n");
		try{
			ret.append(audioEncoder.getName());
			ret.append("\n");
		} catch(NullPointerException npe) {}
		try{
			ret.append(videoEncoder.getName());
			ret.append("\n");
		} catch(NullPointerException npe) {}
		try{
			ret.append(muxer.getName());
			ret.append("\n");
		} catch(NullPointerException npe) {}
		try{
			ret.append(writer.getName());
		} catch(NullPointerException npe) {}
		
		return ret.toString();
	}
}
