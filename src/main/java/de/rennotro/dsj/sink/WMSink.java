package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class WMSink extends NetworkSink {

	/**
	 * @param majorType		the sink's major type
	 */
	public WMSink(int majorType) {
		super(majorType);
	}

	public void start() {
		
	}

	public void close() {
		
	}

	/**
	 * Returns the local URL for receiving network stream.
	 */
	public String getLocalAddress() {
		return localAddress;
	}
	
	/**
	 * Returns the local port for receiving network stream.
	 */
	public int getPort() {
		return port;
	}

	public DSFilterInfo getProfile() {
		return wmProfile;
	}
	
	/**
	 * Chooses the audio or video profile resource by graph type; a graph with both gets "do not
	 * render".
	 */
	final DSFilterInfo defaultProfile() {
		if(!dsfg.hasMediaOfType(0)) {
			return DSFilterInfo.filterInfoForProfile(readProfileResource("img/audio.prx"));
		} else 	if(!dsfg.hasMediaOfType(1)) {
			return DSFilterInfo.filterInfoForProfile(readProfileResource("img/video.prx"));
		} else {
			return DSFilterInfo.doNotRender();
		}
	}
	
	/**
	 * Reads a profile from the classpath, falling back to the file system.
	 * Keeps printable ASCII only and collapses runs of spaces.
	 */
	private String readProfileResource(String name) {
		String profile = null;
		try {
			// A missing resource gives a null stream, and the NullPointerException sends control
			// to the file fallback.
			InputStream is = getClass().getResourceAsStream("/"+name);
			byte[] profileBytes = new byte[is.available()];
			int available, total = 0;
			// Reads in chunks of whatever is available until the buffer is full or the stream
			// ends.
			while ((total<profileBytes.length) && ((available=is.read(profileBytes, total, is.available()))>=0)) { total+=available; }
			StringBuffer sb = new StringBuffer();
			byte last = -1;
			// Keeps bytes 32 to 125 only, dropping 126, tabs and line breaks, and writes one space
			// per run of spaces.
			for (int i=0; i<profileBytes.length; i++) { if ((profileBytes[i] >= 32 && profileBytes[i]<126) &&(profileBytes[i] != 32 || last != 32)) { sb.append(new String(new byte[] {profileBytes[i]} )); last = profileBytes[i]; } }
			profile = sb.toString();
		} catch (Exception e2) {
			try {
				StringBuffer sb = new StringBuffer();
				FileInputStream fis = new FileInputStream(new File(name).getAbsoluteFile());
				byte last = -1;
				int i = 0;
				while((i=fis.read())>=0) {
					if((i >= 32 && i < 126) && (i != 32 || last != 32)) {
						sb.append(new String(new byte[] {(byte)i} ));
						last = (byte)i;
					}
				}
				profile = new String(sb.toString());
			} catch (Exception e) {e.printStackTrace();}
		}
		return profile;
	}
}
