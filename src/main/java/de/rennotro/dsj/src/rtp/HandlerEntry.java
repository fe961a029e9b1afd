package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSMediaType;

/**
 * Class for RTPHandler set with setHandlerForType()
 *
 */
class HandlerEntry{
	String className;
	DSMediaType mediaType;
	
	/**
	 * Stores both values as given; neither is checked for null.
	 */
	HandlerEntry(DSMediaType mt, String cn){
		this.mediaType = mt;
		this.className = cn;
	}
}
