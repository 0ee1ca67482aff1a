package com.ibm.tklm.server.api.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read/write lock, handed out as its read half and its write half.
 */
public class KLMLockPair {

	private KLMReadLock readLock;
	private KLMWriteLock writeLock;

	public KLMLockPair(String name) {
		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = new KLMReadLock(lock.readLock(), name);
		writeLock = new KLMWriteLock(lock.writeLock(), name);
	}

	public KLMLock getReadLock() {
		return readLock;
	}

	public KLMLock getWriteLock() {
		return writeLock;
	}
}
