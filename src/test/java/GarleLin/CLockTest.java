/*
 * Tests that CLock.getInstance hands out one shared lock that the holding thread can take again.
 * They also check that it keeps other threads out until each take has been matched by a release.
 * Both tests use a helper thread that signals through a latch once it holds the lock.
 */
package GarleLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CLockTest {
	/**
	 * Starts a thread that takes and releases the lock; the latch opens once it got it.
	 */
	private static CountDownLatch otherThreadLocks() {
		final CountDownLatch cGot = new CountDownLatch(1);
		Thread cThread = new Thread(new Runnable() {
			public void run() {
				CLock.getInstance().myLock();
				cGot.countDown();
				CLock.getInstance().myUnlock();
			}
		});
		// Daemon, so a helper still blocked after a failed test does not keep the JVM running.
		cThread.setDaemon(true);
		cThread.start();
		return cGot;
	}

	@Test(timeout = 20000)
	public void reentrantOnOneThread() throws Exception {
		assertSame(CLock.getInstance(), CLock.getInstance());

		CLock.getInstance().myLock();
		CLock.getInstance().myLock();
		CLock.getInstance().myUnlock();
		// Still held once, so another thread must wait.
		CountDownLatch cGot = otherThreadLocks();
		// Waiting 300 ms without the latch opening shows the helper is blocked; two locks and one
		// unlock leave one hold.
		assertFalse(cGot.await(300, TimeUnit.MILLISECONDS));
		CLock.getInstance().myUnlock();
		assertTrue(cGot.await(5, TimeUnit.SECONDS));
	}

	/**
	 * An instance field; JUnit builds a new test object per test, so it starts at 0.
	 */
	private int m_iCount;

	@Test(timeout = 20000)
	public void exclusiveAcrossThreads() throws Exception {
		CLock.getInstance().myLock();
		CountDownLatch cGot = otherThreadLocks();
		assertFalse(cGot.await(300, TimeUnit.MILLISECONDS));
		CLock.getInstance().myUnlock();
		assertTrue(cGot.await(5, TimeUnit.SECONDS));

		// Two threads doing read-modify-write under the lock lose no update.
		Runnable cAdd = new Runnable() {
			public void run() {
				for (int i = 0; i < 100000; i++) {
					CLock.getInstance().myLock();
					int iCount = m_iCount;
					// Yielding between the read and the write lets the other thread run there,
					// which would lose updates if the lock did not exclude it.
					if (i % 1000 == 0)
						Thread.yield();
					m_iCount = iCount + 1;
					CLock.getInstance().myUnlock();
				}
			}
		};
		Thread cFirst = new Thread(cAdd);
		Thread cSecond = new Thread(cAdd);
		cFirst.start();
		cSecond.start();
		// Joining both threads also makes their writes visible before m_iCount is read.
		cFirst.join();
		cSecond.join();
		// 2 threads times 100000 increments.
		assertEquals(200000, m_iCount);
	}
}
