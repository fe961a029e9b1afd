package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Closes the MKV sink when an event of type 22 arrives.
 */
final class MKVSinkCloseListener implements PropertyChangeListener {
	private MKVSink ms;
	
	MKVSinkCloseListener(MKVSink ms) {
		this.ms = ms;
	}
	
	public final void propertyChange(PropertyChangeEvent pce) {
		// Only event type 22 closes the sink, and every other event is ignored.
		if(DSJUtils.getEventType(pce) == DSFiltergraph.CLOSING) {
			ms.close();
		}
	}
}
