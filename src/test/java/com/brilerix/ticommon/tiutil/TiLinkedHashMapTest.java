/*
 * Tests a map that keeps its keys in insertion order and can remove entries from either end, first
 * in a single thread and then while another thread keeps adding entries.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TiLinkedHashMapTest {

	@Test
	public void putReplacesRemoveKeepsInsertionOrder() {
		TiLinkedHashMap<String, Integer> map = new TiLinkedHashMap<String, Integer>();
		assertNull(map.put("a", 1));
		map.put("b", 2);
		map.put("c", 3);
		map.put("d", 4);
		// put returns the old value, 2, and the size stays at 4 because no new key was added.
		assertEquals(Integer.valueOf(2), map.put("b", 20));
		assertEquals(4, map.size());
		assertEquals(Integer.valueOf(20), map.get("b"));

		// the replaced key moved to the tail: a, c, d, b
		assertEquals(Integer.valueOf(1), map.removeFirst());
		assertEquals(Integer.valueOf(20), map.removeLast());
		assertEquals(2, map.size());

		assertEquals(Integer.valueOf(3), map.remove("c"));
		assertEquals(1, map.size());
		assertFalse(map.containsKey("c"));
		assertEquals(Integer.valueOf(4), map.removeFirst());
		assertEquals(0, map.size());
	}

	@Test(timeout = 60000)
	public void removeFirstWhilePutsRunKeepsMapAndListTogether() throws Exception {
		final TiLinkedHashMap<Integer, Integer> map = new TiLinkedHashMap<Integer, Integer>();
		// removeFirst must return keys 0, 1, 2 and so on in exact order, which shows that the key
		// list and the map stay in step while puts run at the same time.
		final int count = 200000;
		Thread putter = new Thread(() -> {
			for (int i = 0; i < count; i++)
				map.put(i, i);
		});
		putter.setDaemon(true);
		putter.start();
		// Spins until all count keys have been taken; removed grows only after a successful
		// removeFirst on a map that is not empty.
		for (int removed = 0; removed < count;) {
			if (!map.isEmpty()) {
				assertEquals(Integer.valueOf(removed), map.removeFirst());
				removed++;
			}
		}
		putter.join(10000);
		// Both the map and its key set must be empty afterwards, so no key is left behind in
		// either structure.
		assertTrue(map.isEmpty());
		assertTrue(map.keySet().isEmpty());
	}
}
