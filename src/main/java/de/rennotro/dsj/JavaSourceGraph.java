package de.rennotro.dsj;

import java.beans.PropertyChangeListener;

/**
 * A graph with a Java video source (and an audio source if asked for), rendered to a file or by the given renderer.
 */
public class JavaSourceGraph extends DSGraph {

	JavaSourceGraph(int cfg, int format, int width, int height, float fps, String fileName, DSFilterInfo rendererInfo,
			boolean audio, PropertyChangeListener dspc) {
		super("empty", cfg, dspc);
		// The source is inserted before rendering; a negative result throws with the HRESULT in
		// hex, and setupComplete is not reached.
		insertJavaSourceFilter(width, height, fps, format);
		int res;
		if((res = setSourceGraphRenderFile(handle, fileName, rendererInfo, audio)) < 0)
			throw new DSJException("JavaSourceGraph, render failed: " + DSJException.hresultToHexString(res), res);
		setupComplete();
	}
}
