package de.rennotro.dsj.src;

/*package private base thread for stream readers that can be woken up from a wait*/
class WakeableThread extends Thread {
	boolean terminated;
	
	/**
	 * Override this to implement the work done in the thread.
	 */
	public void run() {
		
	}
	
	void finish() {
		terminated = true;
	}
	
	/**
	 * Wakes up a waiting thread.
	 * @param value any value different from 0 will release a blocked thread
	 */
	final synchronized void signal(float value) {
		// Wakes one thread waiting on this object's monitor; zero is ignored.
		if (value != 0) notify();
	}
}
