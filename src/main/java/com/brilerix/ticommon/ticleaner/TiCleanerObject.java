/*
 * Base for objects closed after sitting idle: setClearnerExpire starts the idle clock and
 * registers the object, keepAlive restarts the clock, and suicide withdraws it. On expiry the
 * cleaner thread queues onCleanUpRunnable on its pool.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedNode;

/**
 * TiCleanerObject，实现可自动循环回收的有限内存对象的重写方法
 * 
 * 
 */
public abstract class TiCleanerObject {

	private TiLinkedNode<TiCleanerObject> _cleanerNode;
	private long lastUpdate;

	/**
	 * 由回收线程池执行的任务，调用onCleanUp()
	 */
	protected Runnable onCleanUpRunnable = new Runnable() {
		public void run() {
			onCleanUp();
		}
	};

	/**
	 * keepAlive(),方法，刷新最后更新时间并将_cleanerNode移至队尾
	 */
	protected void keepAlive() {
		lastUpdate = System.currentTimeMillis();

		if (_cleanerNode != null) {
			_cleanerNode.kick();
		}
	}

	/**
	 * setClearnerExpire(),用于设定TiCleanerObject回收时间
	 * 
	 * @param expireMillis
	 *            ,回收时间ms
	 */

	protected void setClearnerExpire(long expireMillis) {
		// Set before registering, so a scan that sees the new node never measures idle time from
		// zero.
		lastUpdate = System.currentTimeMillis();
		// 将this放入容器
		_cleanerNode = TiCleaner.put(expireMillis, this);
	}

	/**
	 * 获得回收项已生存时间
	 * 
	 * @return long 返回生存时间ms
	 */

	protected long getExpire() {
		// Elapsed idle time: an object last updated 1200 ms ago gives 1200.
		return System.currentTimeMillis() - lastUpdate;
	}

	/**
	 * suicide,自杀方法，使之前回收的东西不再被回收
	 */

	protected void suicide() {

		if (_cleanerNode != null) {
			_cleanerNode.suicide();
		}
	}

	/**
	 * 
	 * onCleanUp(),超时回收时执行的方法
	 */

	protected abstract void onCleanUp();
}
