/*
 * Records the graph's source to a file. initialize creates a sink and attaches it to every source
 * filter, so their samples reach it. File name, directory, interlace and subtitle settings must be
 * set before initialize, while subtitle text needs the sink to exist. controlService pauses and
 * resumes by detaching and reattaching the filters; shutdown detaches them and closes the sink.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

final class RecordingService extends DSJService {
	private DSGraph graph;
	private Source source;
	private JSink sink;

	private DSMediaType sampleType = new DSMediaType(DSMediaType.MT_TEXT, 0, 0);
	private String fileName = "", directory = ".";
	private boolean extFlag;
	private int sampleTime = -1;
	
	private static DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	
	final String getServiceName() { return "StreamRecordingService"; }
	
	RecordingService(DSFiltergraph fg, int handle) throws DSJException {
		super(fg);
		graph = (DSGraph)fg;
		source = graph.getSource();
		this.handle = handle;
		if (source == null) throw new DSJException("Source not found", DSJException.E_POINTER);
		// The default name is the parsed source path, an underscore, the time as
		// year_month_day_hour_minute_second, and .mkv.
		fileName = DSJUtils.parseURL(source.getPath(), 1, "")+"_"+df.format(new Date())+".mkv";
		checksum = 99161256022235L;
	}
	
	public final void initialize() throws Exception {
		// Video or audio filters get sink type 13 with a two-slot type array. A slot is null when
		// its filter is missing, and audio is also dropped when handle bit 0x800 is set.
		if (source.getSourceFilter(DSMediaType.MT_VIDEO) != null || source.getSourceFilter(DSMediaType.MT_AUDIO) != null) {
			DSMediaType v = (source.getSourceFilter(DSMediaType.MT_VIDEO) == null) ? (null) : (source.getSourceFilter(DSMediaType.MT_VIDEO).getMediaType());
			try {
				// With no video filter v is null, and the resulting exception is swallowed.
				if (extFlag) v.setExtendedField(DSMediaType.VX_INTERLACE, 1);
			} catch (Exception exc) {
			}
			DSMediaType a = ((source.getSourceFilter(DSMediaType.MT_AUDIO) == null) || (handle&0x800) != 0) ? (null) : (source.getSourceFilter(DSMediaType.MT_AUDIO).getMediaType());
			DSMediaType[] mediaTypes = new DSMediaType[]{v, a};
			sink = JSink.create(13, graph, new FileOutputStream(directory+"/"+fileName), mediaTypes, handle);
		} else if (source.getSourceFilter(DSMediaType.MT_STREAM) != null) {
			DSMediaType[] mediaTypes = new DSMediaType[]{source.getSourceFilter(DSMediaType.MT_STREAM).getMediaType()};
			sink = JSink.create(15, graph, new FileOutputStream(directory+"/"+fileName), mediaTypes, handle);
		}
		for (int i = 0; i < source.getSourceFilters().length; i++) {
			source.getSourceFilters()[i].setSink(sink);
		}
		
		DSJUtils.logln(4, "will record to "+directory+"/"+fileName);
		ready = true;
	}
	
	public final boolean shutdown() {
		if (ready && sink != null) {
			for (int i = 0; i < source.getSourceFilters().length; i++)
				source.getSourceFilters()[i].setSink((JSink) null);
			sink.close();
			DSJUtils.logln(4, "SRS - service closed");
			firePropertyChange(DSFiltergraph.SERVICE_EVENT, CLOSED, null);
			return true;
		}
		return false;
	}
	
	public final void setParameter_bool(int i, boolean b) {
		switch (i) {
			case SRS_SRC_INTERLACED:
				extFlag = b;
				break;
			case SRS_ENABLE_SUBS:
				// Sets bit 0 of the handle passed to JSink.create, so it only takes effect before
				// initialize.
				handle |= 1;
				break;
		}
	}
	
	public final void setParameter_int(int i, int value) {
		switch(i) {
			// Applies to subtitle samples sent afterwards through SRS_SUB; it is -1 until set.
			case SRS_TEXT_DUR:
				sampleTime = value;
				break;
		}
	}
	
	public final void setParameter_String(int i, String s) {
		switch(i) {
			case SRS_FILE:
				fileName = s;
				break;
			case SRS_DIR:
				directory = s;
				try {
					if (!new File(directory).exists()) new File(directory).mkdirs();
				} catch (Exception exc) {
				}
				break;
			case SRS_SUB:
				// Wraps the text bytes as a text sample with the current duration and hands it
				// straight to the sink.
				JSampleBuffer sb = new JSampleBuffer(sampleType, s.getBytes());
				sb.setSampleTime(sampleTime);
				sink.sampleReceived(sb);
				break;
		}
	}
	
	public final void controlService(int f, int skip, int to) {
		switch (f) {
			case TRANSPORT:
				// Pausing detaches the filters before signalling the sink; resuming signals the
				// sink first and reattaches the filters after.
				if (skip == PAUSE) {
					for (int i = 0; i < source.getSourceFilters().length; i++)
						source.getSourceFilters()[i].setSink((JSink) null);
					sink.setSinkOption(4097, -1);
				} else if (skip == RUN) {
					sink.setSinkOption(4096, -1);
					for (int i = 0; i < source.getSourceFilters().length; i++)
						source.getSourceFilters()[i].setSink(sink);
				}
				break;
		}
	}
}
