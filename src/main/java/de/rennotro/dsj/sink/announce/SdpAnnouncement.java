/*
 * Writes the session description, with any attributes put before the first media line, to the
 * target file, which defaults to dsj_RTPSink.sdp in the working directory.
 */
package de.rennotro.dsj.sink.announce;

import java.io.FileOutputStream;

/**
 * Writes the session description to the file named by the target.
 */
final class SdpAnnouncement extends StreamAnnouncement {

	SdpAnnouncement(String target) {
		this.target = target == null ? "dsj_RTPSink.sdp" : target;
		this.type = StreamAnnouncement.SDP;
	}

	public void createAnnouncement(String sdp) throws Exception {
		if (attributes != null) sdp = sdp.replaceFirst("m=", attributes+"m=");
		// An existing file is overwritten.
		FileOutputStream fos = new FileOutputStream(target);
		fos.write(sdp.getBytes());
		fos.close();
	}

	public void createAnnouncement(String sdp, int[] ports) throws Exception {
		createAnnouncement(sdp);
	}
}
