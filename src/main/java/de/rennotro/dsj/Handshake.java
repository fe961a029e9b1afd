/*
 * A one-slot signal between threads: offer waits until the flag is clear and then sets it, and
 * take waits until it is set and then clears it. Every method holds the object's monitor, and wait
 * releases it, so an offer and a take can meet.
 */
package de.rennotro.dsj;

final class Handshake
{ 
	private boolean signaled = false;
	
	private Handshake(boolean signaled) { }
	
	Handshake() { this(false); }

	private synchronized void setSignaled(boolean bool) 
	{ 
		if(bool != signaled)
		{ 	
			signaled = bool;
        	notifyAll(); 
		}
    }
	
	final synchronized boolean offer(long timeOut) 
			throws InterruptedException 
	{ 
		boolean b = awaitState(false, 15);
		if (b) setSignaled(true);
		return b;
	}
	 
    final synchronized boolean take(long timeOut)
    	throws InterruptedException
	{ 
    	boolean b = awaitState(true, 15);
        if (b) setSignaled(false);
        return b; 
	}
	 
    private synchronized boolean awaitState(boolean signal, long timeOut)
    		throws InterruptedException
    {
    	// A zero timeout waits with no limit and, when it returns, always reports success.
    	if (timeOut == 0l) {
			while (signaled != signal)
				wait();
			return true;
		}
    	
    	long startTime = System.currentTimeMillis();
		long rest = timeOut;
		
		while (signaled != signal && rest > 0) {
			wait(rest);
			// The remaining time is recomputed from the start, so repeated or early wakeups do not
			// stretch the total wait: with a start of 1000 and a timeout of 15, a wakeup at 1010
			// leaves 5 ms.
			rest = startTime + timeOut - System.currentTimeMillis();
		}
		if (signaled == signal)
			return true;
		else
			return false;
    }
}
