/*
 * Wraps a video and audio capture device as a stream buffer source. Once the graph has called
 * notifySource, it can toggle the capture rate through the graph and expose the device's video
 * processing controls, which are fetched once and then cached.
 */
package de.rennotro.dsj.sbe;

import de.rennotro.dsj.CaptureDeviceControls;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

public class StreamBufferCaptureSource extends StreamBufferSource{
	private CaptureDeviceControls controls;

	public StreamBufferCaptureSource(DSFilterInfo videoInput){
		info = videoInput;
		type = SB_SRC_CAPTURE;
	}

	public StreamBufferCaptureSource(DSFilterInfo videoInput, DSFilterInfo audioInput, int format) {
		info = (videoInput == null) ? DSFilterInfo.doNotRender() : videoInput;
		// A null input becomes the doNotRender placeholder, so the infos returned later are never
		// null.
		audioInfo = (audioInput == null) ? DSFilterInfo.doNotRender() : audioInput;
		dvFlags = format;
		type = SB_SRC_CAPTURE;
	}

	public void controlSource(int what, int value){
		if(!added) throw new DSJException("StreamBufferSource: not active", DSJException.E_NOT_ACTIVE);

		int[] par = new int[8];
		switch(what){
			case SRC_RATE:
				// Flips the rate between 0 and 1. It starts at 1, so the first call sends 0.
				// par[0] carries the SRC_RATE code.
				rate = rate==0 ? 1 : 0;
				par[0] = 0;
				par[1] = rate;
				filtergraph.controlSourceGraph(par);
				break;
			default:
				throw new DSJException("StreamBufferCaptureSource: control parameter not supported", DSJException.E_CTRL_NOT_SUPPORTED);
		}
	}

	public Object getControls(){
		if(!added) throw new DSJException("StreamBufferCaptureSource: not active", DSJException.E_NOT_ACTIVE);

		// A failed native query leaves controls null, so the next call asks the device again.
		if(controls!=null) return controls;
		int[] controlList = new int[125];
		if(CaptureDeviceControls.getVProcControls(devicePointer, controlList)){
			controls = new CaptureDeviceControls(0, (devicePointer), controlList, null);
			return controls;
		}

		return null;
	}

	public DSFilterInfo[] getDeviceInfos() {
		return new DSFilterInfo[] {info, audioInfo};
	}
}
