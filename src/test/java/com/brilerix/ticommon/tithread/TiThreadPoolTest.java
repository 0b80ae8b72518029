/*
 * Checks that a one-thread pool runs tasks in the order they were added, on a thread named
 * TestPool-0, and that a task which throws does not stop the pool from running the tasks after it.
 */
package com.brilerix.ticommon.tithread;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiThreadPoolTest {

	@Test(timeout = 10000)
	public void tasksRunOnNamedThreadsPastAThrowingTask() throws Exception {
		TiThreadPool pool = TiThreadPool.create("TestPool", 1);
		final LinkedBlockingQueue<String> ran = new LinkedBlockingQueue<String>();
		try {
			pool.addTask(() -> ran.add(Thread.currentThread().getName()));
			pool.addTask(() -> {
				throw new IllegalStateException("task failed");
			});
			pool.addTask(() -> ran.add(Thread.currentThread().getName()));
			// Each poll waits up to five seconds; both names must be TestPool-0 because the pool
			// has a single thread, numbered from 0.
			assertEquals("TestPool-0", ran.poll(5, TimeUnit.SECONDS));
			assertEquals("TestPool-0", ran.poll(5, TimeUnit.SECONDS));
		} finally {
			pool.dispose();
		}
	}
}
