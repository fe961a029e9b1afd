/*
 * Wraps a file, given as filter info or as a path, as a stream buffer source.
 */
package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

public class StreamBufferFileSource extends StreamBufferSource {
	public StreamBufferFileSource(DSFilterInfo fileSrc){
		info = fileSrc;
		type = SB_SRC_FILE;
	}

	public StreamBufferFileSource(String path){
		info = DSFilterInfo.createFileInfo(path);
		type = SB_SRC_FILE;
	}
}
