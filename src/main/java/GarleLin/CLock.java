/*
 * Wraps a single ReentrantLock behind an eagerly created static instance, so every caller of
 * myLock and myUnlock contends for the same lock.
 */
package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one process-wide lock around all traffic into and out of the engine. It is reentrant: the
 * owning thread may take it again and must release it as often as it took it.
 */
public class CLock {
	// Created with the class, so threads racing into getInstance all get the same lock.
	private static final CLock m_cInstance = new CLock();

	/**
	 * Final and set once, so the lock object never changes for the life of the process.
	 */
	private final ReentrantLock m_cLock = new ReentrantLock();

	private CLock() {
	}

	public static CLock getInstance() {
		return m_cInstance;
	}

	public void myLock() {
		m_cLock.lock();
	}

	/**
	 * ReentrantLock throws IllegalMonitorStateException when the calling thread does not hold the
	 * lock.
	 */
	public void myUnlock() {
		m_cLock.unlock();
	}
}
