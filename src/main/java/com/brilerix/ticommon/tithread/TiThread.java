/*
 * Worker thread that runs queued tasks one by one in arrival order, and waits while its queue is
 * empty; a task's exception is logged at Error level and the loop goes on.
 */
package com.brilerix.ticommon.tithread;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

public class TiThread extends Thread {
	
	private static TiTracer tracer=TiTracer.create(TiThread.class);
	
	private LinkedBlockingQueue<Runnable> _queue=new LinkedBlockingQueue<Runnable>();
	private boolean _running;
	
	private TiThreadPool _pool;
	
	public TiThread(TiThreadPool pool,String name){
		setPriority(Thread.MAX_PRIORITY);
		setName(name);
		_pool=pool;
	}
	
	public void addTask(Runnable r) {
		_queue.add(r);
	}
	
	@Override
    public void run() {
		_running=true;
    	Runnable r=null;
	    while(_running){
	    	try{
	    		r=_queue.take();
	    		if(r!=null){
	    			r.run();
	    		}
	    	}catch (Throwable e) {
	    		if(tracer.ErrorAvailable()){
	    			tracer.Error(e);
	    		}
	    	}finally{
		    	// Runs after every task, failed ones too, so each finished task puts this thread
		    	// in the pool's idle queue once more.
		    	if(_running)
					_pool.put(this);
			}
	    }
	}

	public void dispose(){
		_running=false;
		// wakes the thread blocked in take() so the loop can exit
		_queue.add(new Runnable(){			
			public void run(){
				
			}
		});
	}
}
