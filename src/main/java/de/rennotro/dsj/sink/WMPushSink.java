package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

/**
 * Sink that pushes a Windows Media stream to a server with the given credentials.
 */
public class WMPushSink extends WMSink {

	/**
	 * Constructs a new <code>WMPushSink</code>
	 * 
	 * @param filter			Up to graph endpoint ("partially constructed" graph)
	 * @param url				Location of Windows Media (push) server
	 * @param profile			Windows Media profile to use in encoding
	 * @param showLocal			Determines whether the graph's "display section" should receive the same stream as sent to the server
	 * @param userName			User name with which to authenticate against server
	 * @param passwd			Password for user on server
	 */
	public WMPushSink(DSFiltergraph filter, String url, DSFilterInfo profile, boolean showLocal, String userName, String passwd) {
		super(NetworkSink.WM_NET);
		subType = Sink.DS_NETWORK;
		dsfg = filter;
		pushServerURL = url;
		this.userName = userName;
		passWord = passwd;
		// A null profile is replaced with defaultProfile(), which reads dsfg, so dsfg must be set
		// first.
		if(profile == null) wmProfile = defaultProfile();
		else wmProfile = profile;

		if(showLocal) flags |= Sink.DISPLAY_LOCAL;
	}


}
