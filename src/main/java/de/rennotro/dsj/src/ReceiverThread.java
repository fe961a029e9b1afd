/*
 * Thread whose pulse wakes one waiter on a nonzero value; finish sets terminated.
 */
package de.rennotro.dsj.src;

class ReceiverThread extends WakeableThread{
	boolean terminated;

	public void run(){
	}
	
	void finish(){
		terminated = true;
	}
	
	final synchronized void pulse(float f){
		if(f != (float)0)
			notify();
	}
	
}
