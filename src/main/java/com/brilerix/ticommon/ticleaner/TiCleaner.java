/*
 * Groups objects that expire after sitting idle into one list per distinct expiry duration, and
 * hands those lists to a single scanning thread. put finds or creates the list for an expiry and
 * records a new container in the copy-on-write List that the thread iterates. It then appends the
 * object and wakes the thread in case that expiry shortens its wait. Loading the class starts a
 * thread backed by a three-worker pool; initialize replaces it with a new one and dispose stops
 * it.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * TiCleaner为自动回收器类
 * 
 * @initialize：为初始化方法，用于获得一个示例，并且在需要时启动自动回收器的回收线程
 * @put(Long,TiCleanerObject):添加一个可被自动回收的对象实例
 * @dispose():关闭自动回收器的回收线程
 * @report():获得当前自动回收器的汇报数据
 */
public class TiCleaner {

	public static TiCleanerThread Instance;

	/**
	 * Only touched under the class lock; equal expiries share one list, and entries are never
	 * removed.
	 */
	private static HashMap<Long, TiLinkedList<TiCleanerObject>> _map = new HashMap<Long, TiLinkedList<TiCleanerObject>>();
	/**
	 * Copy-on-write so the cleaner thread and report can iterate without the lock while put
	 * appends.
	 */
	static CopyOnWriteArrayList<TiCleanerContainer> List = new CopyOnWriteArrayList<TiCleanerContainer>();

	static {
		// 默认以3个回收线程启动
		initialize(3);
	}

	/**
	 * 初始化ticleaner.<code>initialize</code>
	 * <p>
	 * 定义自动回收线程数量,若线程存在则销毁线程再新建线程
	 * 
	 * @param cleanerThreadPoolSize
	 *            int,自动回收线程的池容量
	 */

	public static synchronized void initialize(int cleanerThreadPoolSize) {
		if (Instance == null) {
			Instance = new TiCleanerThread(cleanerThreadPoolSize);
			Instance.start();
		} else {
			Instance.dispose();
			Instance = new TiCleanerThread(cleanerThreadPoolSize);
			Instance.start();
		}
	}

	/**
	 * 初始化对象
	 * <p>
	 * 若当前key值的链接不存在则新建并放入_map
	 * <p>
	 * 容器不存在则新建并将容器与时间封装成一个CleanerContainer对象
	 * <p>
	 * 放入对象后唤醒回收线程
	 * 
	 * @param Long
	 *            expireMillis ,对象过期时间
	 * @param TiCleanerObject
	 *            object，TiCleanerObject对象
	 */
	public static synchronized TiLinkedNode<TiCleanerObject> put(
			Long expireMillis, TiCleanerObject object) {
		TiLinkedList<TiCleanerObject> list = _map.get(expireMillis);
		if (list == null) {
			list = new TiLinkedList<TiCleanerObject>();
			_map.put(expireMillis, list);
			List.add(new TiCleanerContainer(expireMillis, list));
		}

		TiLinkedNode<TiCleanerObject> node = list.put(object);

		// Requires a live Instance, so after dispose call initialize before any further put.
		Instance.wakeup(expireMillis);

		return node;
	}

	/**
	 * 停止自动回收线程.<code>dispose</code>
	 * 
	 * @return void
	 */
	public static synchronized void dispose() {
		Instance.dispose();
		Instance = null;
	}

	/**
	 * 遍历List再转换为字符串
	 * <p>
	 * 获得TiCleaner的信息
	 * 
	 */
	public static String report() {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("TiCleaner Report:\r\n");

		for (TiCleanerContainer container : List) {
			strBuffer.append("Expire: " + container.ExpireMillis + ", class: "
					+ container.List.getClass().getName() + ", size: "
					+ container.List.size() + ".\r\n");
		}

		return strBuffer.toString();
	}
}
