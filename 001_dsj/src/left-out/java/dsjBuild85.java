/*
 * Constructs each library class with empty strings, zeros or nulls and calls a set of their static
 * and instance methods. The DSMovie and DSBDAGraph objects are kept so that later calls can use
 * them. The network and file source constructors run inside one try block whose exceptions are all
 * ignored. The method then ends by throwing a DSJException.
 */
import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSConstants;
import de.rennotro.dsj.DSDVCam;
import de.rennotro.dsj.DSDvd;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSHDVTape;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMovie;
import de.rennotro.dsj.DSStreamBufferGraph;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SwingMovieController;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.sbe.DVREditingSession;
import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.sink.DVPlayoutSink;
import de.rennotro.dsj.sink.DumpSink;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.USB_DVR2Sink;
import de.rennotro.dsj.sink.WMNetSink;
import de.rennotro.dsj.sink.WMPushSink;
import de.rennotro.dsj.src.AsyncSource;
import de.rennotro.dsj.src.MJPGNetworkSource;
import de.rennotro.dsj.src.PSNetworkSource;
import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.RTPSource;
import de.rennotro.dsj.src.RTSPSource;
import de.rennotro.dsj.src.TSFileSource;
import de.rennotro.dsj.src.TSNetworkSource;

import java.net.URL;

public class dsjBuild85 {
	/**
	 * Public static counter that nothing in main reads.
	 */
	public static int version = 5;
	
	public static void main(String[] args) {
		DSConstants.eventToString(14);
		DSJUtils.getEventType(null);

		// This DSMovie is reused further down for getRendererControls and getTrack.
		DSMovie movie = new DSMovie("", 0, null);
		new DSDvd(0, 0, null);
		new SwingMovieController();
		new DSGraph("", 0, null);
		new DSDVCam(0, null);
		new DSCapture(0, null, false, null, null);
		DSBDAGraph graph = new DSBDAGraph(0, 0, null);
		graph.scanChannel(-1, -1, -1, -1);
		graph.getEPG();
		new DSStreamBufferGraph(0, null, null);
		
		new DVREditingSession("", "");
		new StreamBufferSource();
		new StreamBufferCaptureSource(null);
		new StreamBufferFileSource("");
		new StreamBufferBDASource(null, 0);
		Registry.isKeyAccessible(1, "");
		movie.getRendererControls();
		DSEnvironment.getXMLPreference("");
		DSFilterInfo.filterInfoForName("");
		
		new WMNetSink(null, 8080, DSFilterInfo.doNotRender(), false);
		new WMPushSink(null, "http://www.media-host.example", null, false, "", "");
		FileSink.fromXML("IS_MPEGSink", "test.mpg");
		new DVPlayoutSink();
		new USB_DVR2Sink();
		new DumpSink("x.264", 0);
		new DSHDVTape(0, null);
		
		movie.getTrack(1);
		
		new JSampleBuffer(new byte[5], 0, 1, 0, 0, 0, 0);
		
		// Any exception inside this block ends the block at once, so the constructors after the
		// failing one do not run.
		try {
			new TSFileSource("", null);
			// new URL("") has no protocol and throws MalformedURLException, so none of the
			// remaining sources in this block are constructed.
			new AsyncSource(new URL(""), null);
			new MJPGNetworkSource("", null);
			new RTSPSource("", null);
			new RTPSource(new String[]{""}, null);
			new RTMPSource("", 1, "", "", null);
			new TSNetworkSource("127.0.0.1", 1234, 0, null);
			new PSNetworkSource(new URL("http://127.0.0.1:1234"), 0, null);
		} catch (Exception e) {}
		
		// main declares no checked exceptions, so DSJException must be unchecked; reaching this
		// line always ends the program with it.
		throw new DSJException("", -1);
	}
}
