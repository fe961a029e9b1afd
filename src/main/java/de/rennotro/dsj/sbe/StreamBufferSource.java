/*
 * Base class holding the state the graph and subclasses share: type code, rate, filter infos,
 * graph and device pointer.
 */
package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSStreamBufferGraph;

/* source feeding a DSStreamBufferGraph: capture device, BDA tuner or file */
public class StreamBufferSource {
	int type;
	int rate = 1;
	int dvFlags;
	DSFilterInfo info;
	DSFilterInfo audioInfo;
	DSStreamBufferGraph filtergraph;
	long graphPointer;
	long devicePointer;
	boolean added;
	public final static int SB_SRC_CAPTURE = 0;
	public final static int SB_SRC_BDA = 1;
	public final static int SB_SRC_FILE = 2;

	public final static int SRC_RATE = 0;
	public final static int SRC_TIME = 1;

	public int getType(){
		return type;
	}

	public DSFilterInfo getInfo(){
		return info;
	}

	public DSFilterInfo[] getDeviceInfos() {
		return new DSFilterInfo[] {info, audioInfo};
	}

	/**
	 * Must run before any call that checks added or uses devicePointer; it is what marks the
	 * source as active.
	 */
	public void notifySource(DSStreamBufferGraph sbGraph, long gPtr){
		filtergraph = sbGraph;
		devicePointer = gPtr;
		added = true;
	}

	/**
	 * The default implementations do nothing or return null or a three-slot -1 array; subclasses
	 * replace them.
	 */
	public void controlSource(int what, int value){}

	public Object getControls(){
		return null;
	}

	public int getSrcFlags(){
		return 0;
	}

	public int[] getSrcParameters() {
		return new int[] {-1, -1, -1};
	}
}
