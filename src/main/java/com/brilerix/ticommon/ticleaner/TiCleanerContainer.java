/*
 * Pairs an expiry duration in milliseconds with the list of objects sharing it; the cleaner thread
 * expires an entry once its idle time reaches ExpireMillis.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;

/**
 * 
 * TiCleanerContainer,为TiCleanerObject的队列容器，用超时时间来标记队列
 * 
 */
public class TiCleanerContainer {
	// <code>ExpireMillis</code>用来标记容器的超时时间
	long ExpireMillis;
	// <code>List</code>为TiCleanerObject的队列
	TiLinkedList<TiCleanerObject> List;

	/**
	 * 
	 * TiCleanerContainer
	 * 
	 * @param expireMillis
	 *            ，容器的超时时间ms
	 * @param list
	 *            ，TiCleanerObject类的队列
	 */
	public TiCleanerContainer(long expireMillis,
			TiLinkedList<TiCleanerObject> list) {
		ExpireMillis = expireMillis;
		List = list;
	}
}
