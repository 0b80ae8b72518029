/*
 * Fixed pool of TiThreads, all started in the constructor. addTask takes an idle thread from a
 * concurrent queue, or a random thread when none is idle, and appends the task to that thread's
 * own queue. Threads go back into the idle queue through put after each task.
 */
package com.brilerix.ticommon.tithread;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiThreadPool {
	
	public static TiThreadPool create(String name,int poolSize){
		return new TiThreadPool(name,poolSize);
	}
	
	private ConcurrentLinkedQueue<TiThread> _threads=new ConcurrentLinkedQueue<TiThread>();
	private TiThread[] _threadArray;
	private Random _random;
	
	private TiThreadPool(String name,int poolSize){
		_threadArray=new TiThread[poolSize];
		for(int i=0;i<poolSize;i++){
			_threadArray[i]=new TiThread(this,name+"-"+i);
			_threadArray[i].start();
			_threads.add(_threadArray[i]);
		}
		_random=new Random(System.nanoTime());
	}
	
	public int size(){
		return _threadArray.length;
	}
	
	public void addTask(Runnable runnable){
		TiThread t=take();
		t.addTask(runnable);
	}
	
	private TiThread take(){
		TiThread t=_threads.poll();
		if(t==null){
			// no idle thread: pick a random one
			int index=_random.nextInt(_threadArray.length);
			t=_threadArray[index];
		}
		return t;
	}
	
	void put(TiThread t){
		_threads.add(t);
	}
	
	public void dispose(){
		for(TiThread t:_threadArray){
			t.dispose();
		}
	}
}
