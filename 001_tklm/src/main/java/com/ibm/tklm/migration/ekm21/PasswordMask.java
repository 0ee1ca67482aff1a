/*
 * A background thread that prints a fixed mask string to standard output while its mask flag is
 * on, and keeps looping until done is set. Password starts it, turns masking on before a console
 * read and off after, then sets done and waits for the thread to end.
 */
package com.ibm.tklm.migration.ekm21;

class PasswordMask extends Thread { 

	/**
	 * volatile makes a setDone call from another thread visible to the run loop.
	 */
	private volatile boolean done = false;
	private boolean mask = false;
	private static final String maskString;
	
	static{
		// Decodes the mask text by xoring every character with a repeating five-value key
		char[] str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= (char) 65;
				break;
			case 1:
				str[i] ^= (char) 115;
				break;
			case 2:
				str[i] ^= (char) 40;
				break;
			case 3:
				str[i] ^= (char) 67;
				break;
			default:
				str[i] ^= (char) 62;
				break;
			}
		}
		maskString = new String(str).intern();
	}
	
	@Override
	public void run() { 
		int priority = Thread.currentThread().getPriority(); 
		// The thread raises itself to maximum priority while it loops, and the finally block
		// restores the old value.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY); 
		try { 
			// While mask is false, the loop spins without sleeping.
			while(!done) { 
				if (mask) { 
					System.out.print(maskString);
					try { 
						Thread.currentThread().sleep(1); 
					} catch(InterruptedException iex) {
						 
					} 
				} 
			} 
		} finally { 
			Thread.currentThread().setPriority(priority);
		} 
	}
	
	void setDone(boolean done) { 
		this.done=done;
	} 
	
	void setMask(boolean mask) { 
		this.mask=mask;
	} 
	
	/**
	 * This overrides Thread.destroy with an empty body, so calling it has no effect.
	 */
	public void destroy() { 
		
	} 

}
