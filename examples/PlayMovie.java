/*
 * Opens the file named by the first argument as a J2D-rendered DSFiltergraph, shows it in an AWT
 * Frame, plays it for two seconds, then stops and disposes the graph before the frame.
 */
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;

/** Plays the media file given as argument in a Frame for two seconds, printing the events it receives. */
public class PlayMovie {
	public static void main(String[] args) throws Exception {
		DSEnvironment.setDebugLevel(1);
		// Each graph event is printed as its type, taken from the new value, and its parameter,
		// the old value.
		DSFiltergraph graph = DSFiltergraph.createDSFiltergraph(args[0], DSFiltergraph.J2D, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				System.out.println("event " + DSJUtils.getEventType(e) + ", value " + e.getOldValue());
			}
		});
		Frame frame = new Frame(args[0]);
		frame.add(graph.asComponent());
		frame.pack();
		frame.setVisible(true);
		graph.play();
		System.out.println("playing " + graph + ", duration " + graph.getDuration() + " ms");
		Thread.sleep(2000);
		graph.stop();
		graph.dispose();
		frame.dispose();
	}
}
