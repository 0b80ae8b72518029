/*
 * Runs the scan that expires idle TiCleanerObjects. Each pass walks every container's list from
 * its head, queues onCleanUp for each entry whose idle time has reached the container's expiry,
 * and stops at the first live entry. The smallest time left over all heads becomes the next wait,
 * capped at one hour. put calls wakeup under the same monitor so a shorter new expiry ends the
 * wait early, and dispose clears _running and notifies so the loop stops.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

/**
 * 
 * TiCleanerThread是一个线程类，对List集合中对象实时维护
 * 
 * @TiCleanerThread:构造方法，用于缓存池的创建和设置线程优先级和状态
 * @run():重写run方法
 * 
 */
public class TiCleanerThread extends Thread {
	private static final TiTracer tracer = TiTracer.create(TiCleanerThread.class);
	/**
	 * One hour; the wait used when nothing is registered, and the value _realSleep holds outside a
	 * wait.
	 */
	private static final long DEFAULT_SLEEP = 1000 * 60 * 60;

	private boolean _running;

	private long _sleep;

	private TiThreadPool _pool;

	/**
	 * Length of the current wait, compared by wakeup to decide whether a new expiry could end
	 * sooner.
	 */
	private long _realSleep;

	private boolean _wakeup;

	/**
	 * Optional hook given each wait length just before waiting.
	 */
	public TiCallback<Long> fixSleep;

	/**
	 * TiCleanerThread ，为Thread类的封装类,_pool为执行回收任务的线程池
	 * 
	 * @param cleanerThreadPoolSize
	 *            Int,线程数
	 */
	TiCleanerThread(int cleanerThreadPoolSize) {
		_pool = TiThreadPool.create("TiCleaner", cleanerThreadPoolSize);
		this.setName("TiCleanerThread");
		this.setPriority(Thread.MAX_PRIORITY);
		_realSleep = DEFAULT_SLEEP;

		_running = true;
	}

	/**
	 * run()
	 * <p>
	 * 重写Thread类的run()方法, for循环遍历List回收其中对象
	 * 
	 * 
	 */
	public void run() {
		long t = System.currentTimeMillis();
		int check = 0;
		int clean = 0;
		while (_running) {
			_sleep = DEFAULT_SLEEP;

			TiLinkedList<TiCleanerObject> list;
			TiLinkedNode<TiCleanerObject> node;
			for (TiCleanerContainer container : TiCleaner.List) {
				list = container.List;

				node = list.getFirst();
				// Treats the head as the oldest entry: once it is still live, the rest of this
				// list is skipped.
				while (node != null) {
					if (tracer.DebugAvailable()) {
						check++;
					}

					long expire = node.object().getExpire();
					// Time left; with ExpireMillis 30000 and 12000 ms idle this is 18000, which
					// caps this pass's wait.
					long sleep = container.ExpireMillis - expire;
					if (_sleep > sleep) {
						_sleep = sleep;
					}

					if (expire >= container.ExpireMillis) {
						if (tracer.DebugAvailable()) {
							clean++;
						}

						node.suicide();
						TiCleanerObject object = node.object();
						_pool.addTask(object.onCleanUpRunnable);

						// Re-reads the head after suicide instead of following the removed node.
						node = list.getFirst();
					} else {
						node = null;
					}
				}
			}

			if (tracer.DebugAvailable()) {
				t = System.currentTimeMillis() - t;
				tracer.Debug("Clean Cost: " + t + ", Check: " + check
						+ ", Clean: " + clean + ", at: "
						+ System.currentTimeMillis());
				t = System.currentTimeMillis();
				check = 0;
				clean = 0;
			}

			// A time left of zero or less means an entry reached expiry this pass, so the loop
			// rescans without waiting.
			if (_sleep > 0) {
				try {
					synchronized (this) {
						if (tracer.DebugAvailable()) {
							tracer.Debug("Start Sleep: " + _sleep + ", at: "
									+ System.currentTimeMillis());
							t = System.currentTimeMillis();
						}

						// _realSleep is read by wakeup under the same lock; it is set back to one
						// hour after the wait, and _wakeup keeps a wakeup that came during the scan,
						// so wakeups between waits are not skipped.
						_realSleep = _sleep;
						fixSleep(_realSleep);
						if (!_wakeup)
							this.wait(_realSleep);
						_wakeup = false;
						_realSleep = DEFAULT_SLEEP;
					}
				} catch (InterruptedException e) {
					tracer.Warn(e);
				}

				if (tracer.DebugAvailable()) {
					t = System.currentTimeMillis() - t;
					tracer.Debug("End Sleep: " + t + ", at: "
							+ System.currentTimeMillis());
					t = System.currentTimeMillis();
				}

			} else {
				if (tracer.DebugAvailable()) {
					tracer.Debug("No Sleep: " + _sleep + ", at: "
							+ System.currentTimeMillis());
					t = System.currentTimeMillis();
				}
			}
		}
	}

	public void fixSleep(Long realSleep) {
		if (fixSleep != null) {
			fixSleep.process(realSleep);
		}
	}

	/**
	 * wakeup(), 新的超时时间不长于当前等待时间时唤醒线程
	 */

	public void wakeup(long sleep) {
		synchronized (this) {
			// While waiting 5000 ms, an expiry of 30000 cannot end sooner and is ignored; 2000
			// wakes the thread to recompute.
			if (_realSleep < sleep) {
				return;
			}

			if (tracer.DebugAvailable()) {
				tracer.Debug("Wakeup: " + _sleep + ", at: "
						+ System.currentTimeMillis());
			}
			_wakeup = true;
			this.notify();
		}
	}

	/**
	 * dispose(),将_running置为false，唤醒线程并销毁_pool指向的线程池
	 * <p>
	 * 
	 */

	public void dispose() {
		// Set before notifying, so the woken loop ends after its current pass; the pool is shut
		// down afterwards.
		_running = false;

		synchronized (this) {
			if (tracer.DebugAvailable()) {
				tracer.Debug("Dispose, at: " + System.currentTimeMillis());
			}
			this.notify();
		}

		_pool.dispose();
	}
}
