/*
 * Models a two-state signal guarded by the object's monitor. acquire waits for the cleared state
 * and sets it; release waits for the set state and clears it. Every real change wakes all waiters,
 * and both calls return false when the wait runs out.
 */
package de.rennotro.dsj;

final class TimedLock {
	private boolean signaled = false;
    
    TimedLock() {
    }

    private synchronized void setSignaled(boolean value) {
        if (value != signaled) {
        	signaled = value;
            notifyAll();
        }
    }

    final synchronized boolean acquire(long timeout) throws InterruptedException {
        boolean acquired = awaitState(false, 15);
        if (acquired) {
            setSignaled(true);
        }
        return acquired;
    }

    final synchronized boolean release(long timeout) throws InterruptedException {
        boolean released = awaitState(true, 15);
        if (released) {
            setSignaled(false);
        }
        return released;
    }

    /**
     * A timeout of zero waits with no limit. Otherwise the remaining time is recomputed from a
     * fixed deadline after each wakeup, so early wakeups do not lengthen the total wait.
     */
    private synchronized boolean awaitState(boolean state, long timeout) throws InterruptedException {
        if (timeout == 0L) {
            while (signaled != state) {
                wait();
            }
            return true;
        }
        long timeoutMillis = timeout;
        long now = System.currentTimeMillis();
        long endTime = now + timeoutMillis;
        while ((signaled != state) && (timeoutMillis > 0)) {
            wait(timeoutMillis);
            timeoutMillis = endTime - System.currentTimeMillis();
        }
        if (signaled == state) {
            return true;
        } else {
            return false;
        }
    }
}
