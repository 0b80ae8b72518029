/*
 * Checks TiCleanerObject expiry: an object scheduled with setClearnerExpire gets onCleanUp once
 * its time in milliseconds passes, keepAlive restarts that time, and suicide withdraws the object
 * so it is never cleaned. TiCleaner.report groups scheduled objects by expiry, one line per group
 * with its size.
 */
package com.brilerix.ticommon.ticleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TiCleanerTest {

	static class Item extends TiCleanerObject {
		/**
		 * Counts down once in onCleanUp, so tests can wait for the cleanup or check that it has
		 * not happened.
		 */
		final CountDownLatch cleaned = new CountDownLatch(1);

		@Override
		protected void onCleanUp() {
			cleaned.countDown();
		}
	}

	@Test(timeout = 10000)
	public void expiresAfterItsTime() throws Exception {
		Item item = new Item();
		long start = System.currentTimeMillis();
		item.setClearnerExpire(301);
		assertTrue(item.cleaned.await(5, TimeUnit.SECONDS));
		// Cleanup must not come early: at least 300 ms must pass between scheduling and the latch
		// release.
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test(timeout = 10000)
	public void keepAlivePostponesAndSuicideStops() throws Exception {
		Item kept = new Item();
		Item killed = new Item();
		kept.setClearnerExpire(1502);
		killed.setClearnerExpire(1502);
		Thread.sleep(500);
		kept.keepAlive();
		killed.suicide();
		// without keepAlive it would be cleaned at 1500 ms; now at about 2000 ms
		assertEquals(1, kept.cleaned.getCount());
		// keepAlive at about 500 ms moves the expiry to about 2000 ms, so nothing may happen in
		// the next 1250 ms, which ends near 1750 ms.
		assertTrue(!kept.cleaned.await(1250, TimeUnit.MILLISECONDS));
		assertTrue(kept.cleaned.await(5, TimeUnit.SECONDS));
		// killed was due at about 1500 ms, and more than that has passed by now, yet its latch was
		// never released because suicide withdrew it.
		assertEquals(1, killed.cleaned.getCount());
	}

	@Test
	public void reportListsEachGroup() {
		// The hour-long expiries keep these objects from being cleaned during the run; the two
		// with the same value must be reported as one group of size 2.
		new Item().setClearnerExpire(3600003);
		new Item().setClearnerExpire(3600003);
		new Item().setClearnerExpire(3600004);
		String report = TiCleaner.report();
		assertTrue(report, report.contains("Expire: 3600003, class: com.brilerix.ticommon.tiutil.TiLinkedList, size: 2."));
		assertTrue(report, report.contains("Expire: 3600004, class: com.brilerix.ticommon.tiutil.TiLinkedList, size: 1."));
	}
}
