/*
 * Touches the library's public API by building one object of each imported media graph, source and
 * sink type and calling their static helpers, passing empty strings, zeros and nulls. Everything
 * runs in one pass through main, and results are not kept.
 */
import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSConstants;
import de.rennotro.dsj.DSDVCam;
import de.rennotro.dsj.DSDvd;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMovie;
import de.rennotro.dsj.DSStreamBufferGraph;
import de.rennotro.dsj.SwingMovieController;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.sbe.DVREditingSession;
import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.WMNetSink;
import de.rennotro.dsj.sink.WMPushSink;

/** Build time class that references the library's public interface. */

public class dsjBuild {
	/**
	 * Read only by the comparison at the end of main.
	 */
	public static int version = 5;
	
	/**
	 * Command-line arguments are ignored, and the calls run in sequence with no shared state
	 * between them.
	 */
	public static void main(String args[]) {
		DSMovie res = new DSMovie("", 0, null);
		DSDvd dvd = new DSDvd(0, 0, null);
		SwingMovieController ma = new SwingMovieController();
		DSGraph g = new DSGraph("", 0, null);
		DSDVCam dvcam = new DSDVCam(0, null);
		DSCapture capture = new DSCapture(0, null, false, null, null);
		DSBDAGraph bda = new DSBDAGraph(0, 0, null);
		// Called on a graph constructed from zeros and a null argument.
		bda.getEPG();
		DSStreamBufferGraph sb = new DSStreamBufferGraph(0, null, null);
		DVREditingSession dvres = new DVREditingSession("", "");
		StreamBufferSource sbs = new StreamBufferSource();
		StreamBufferCaptureSource sbcs = new StreamBufferCaptureSource(null);
		StreamBufferFileSource sbfs = new StreamBufferFileSource("");
		StreamBufferBDASource sbbs = new StreamBufferBDASource(null, 0);
		Registry.isKeyAccessible(1, "");
		Object cntrls = res.getRendererControls();
		// Takes a port number and the filter-info value from doNotRender.
		WMNetSink netSink = new WMNetSink(null, 8080, DSFilterInfo.doNotRender(), false);
		WMPushSink ws = new WMPushSink(null, "http://www.publisher.example", null, false, "", "");
		FileSink.fromXML("IS_MPEGSink", "test.mpg");
		DSConstants.eventToString(0x0e);
		DSJUtils.getEventType(null);
		// With version set to 5, 5 > 4 holds, so the empty block is entered.
		if(version > 4) {
		}
	}
}
