/*
 * Wraps one read lock of a ReentrantReadWriteLock under a name used in traces and toString.
 * tryLock waits up to getTimeout() seconds.
 */
package com.ibm.tklm.server.api.lock;

import com.ibm.tklm.common.exception.KLMLockException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KLMReadLock extends KLMLock {

	private ReentrantReadWriteLock.ReadLock readLock;
	private static final String CLASS_NAME = KLMReadLock.class.getName();
	private String name;

	public KLMReadLock(ReentrantReadWriteLock.ReadLock readLock, String name){
		this.readLock=readLock;
		this.name=name;
	}

	public void tryLock() throws KLMLockException{
		debug.entry("KLMLOCKS",CLASS_NAME,"tryLock on "+name);

		boolean result=false;
		long timeout_in_seconds=getTimeout();

		try{
			// An interrupt or a timeout both surface as KLMLockException, the timeout using the
			// message key CTGKM3101E.
			result=readLock.tryLock(timeout_in_seconds,TimeUnit.SECONDS);
		}catch(InterruptedException e){
			debug.trace("KLMLOCKS", CLASS_NAME,"tryLock",e);
			throw new KLMLockException(e.getLocalizedMessage());
		}

		if(!result){
			KLMLockException klme = new KLMLockException("CTGKM3101E");
			debug.trace("KLMLOCKS", CLASS_NAME,"tryLock",klme);
			throw klme;
		}
		
		debug.exit("KLMLOCKS", CLASS_NAME,"tryLock on "+name);
	}

	public void unlock(){
		debug.entry("KLMLOCKS", CLASS_NAME,"unlock "+name);
		try{
			// A RuntimeException, such as releasing a lock this thread does not hold, is traced
			// rather than thrown.
			readLock.unlock();
		}catch(RuntimeException rte){
			debug.trace("KLMLOCKS", CLASS_NAME,"unlock",rte);
		}
		debug.exit("KLMLOCKS", CLASS_NAME,"unlock "+name);
	}
	
	public String toString(){
		return name;
	}

}
