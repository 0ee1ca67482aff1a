/*
 * A counting semaphore built on the object's own monitor. acquire and tryAcquire each take one
 * permit, waiting while the count is zero or below. release and releaseMany add permits and wake
 * waiters. The count may start at any value; for example, a starting count of -1 needs two
 * releases before one acquire proceeds.
 */
package com.ibm.tklm.keyserver.ekm;

public class PermitSemaphore
{
	protected long permits;
    
    final KeyServerProxy monitor;
    
    private static final String errorMessage = decode("");
    
    public PermitSemaphore(KeyServerProxy monitor, long permits)
    {
        this.monitor = monitor;
        this.permits = permits;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 80;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
    
    public void acquire()
    throws InterruptedException
    {
        // Interruption is checked before taking the lock, so an already interrupted thread fails
        // at once without touching the count.
        if (Thread.interrupted()) throw new InterruptedException();
        
        synchronized(this)
        {
            try
	        {
                // The count is re-checked after every wake-up, so a spurious wake-up or a permit
                // taken by another thread sends this thread back to waiting.
                while (permits <= 0)
                {
                    wait();
                }
                --permits;
                return;
            }
            catch (InterruptedException ex) 
            { 
                // Passes on a notification this thread may have consumed, so another waiter is not
                // left asleep while a permit is free.
                notify(); 
                throw ex; 
            }
        } 
    }
    
    public boolean tryAcquire(long msecs)
	throws InterruptedException
	{
        if (Thread.interrupted()) throw new InterruptedException();
        
        synchronized(this)
        {
            if (permits > 0)
            {
                --permits;
                return true;
            }
            else if (msecs <= 0) 
            {
                // A timeout of zero or less makes this a single non-blocking attempt.
                return false;
            }
            try
            {
                long startTime = System.currentTimeMillis();
                long waitTime = msecs;
                
                for (;;)
                {
                    wait(waitTime);
                    
                    if (permits > 0)
                    {
                        --permits;
                        return true;
                    }
                    else
                    {
                        long now = System.currentTimeMillis();
                        // Remaining time is counted from the first wait: with msecs 100 and no
                        // permit after 30 ms, the next wait is 70 ms.
                        waitTime = msecs - (now - startTime);
                        
                        if (waitTime <= 0) 
                        {
                            return false;
                        }
                    }
                }
            } catch (InterruptedException ex)
            {
                notify();
				throw ex;
            }
        }
    }
    
    public synchronized void release()
    {
        ++permits;
        // A single notify wakes one waiter, matching the single permit added.
        notify();
    }

    public synchronized void releaseMany(long n)
    {
        // A negative count is rejected before the permit count is touched.
        if (n < 0)
        {
            throw new IllegalArgumentException(errorMessage);        
        }
    
        permits += n;
        
        // One notify is sent per added permit, so n waiters can wake; n of 0 changes nothing.
        for (long i = 0; i < n; i++)
        {
            notify();
        }
    }
    
    public synchronized long availablePermits()
    {
        return permits;
    }
}
