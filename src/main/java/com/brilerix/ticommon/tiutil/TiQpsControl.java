package com.brilerix.ticommon.tiutil;

import java.util.concurrent.TimeUnit;

public class TiQpsControl {

    private long limitPoint;            // 计时起点

    private int count = 0;              // 计数

    private int limit;                  // QPS

    private long period;                // 以毫秒为单位的计数周期

    private final Object lock = new Object();

    public TiQpsControl(int limit, int period, TimeUnit timeUnit) {
        limitPoint = System.currentTimeMillis();
        this.period = timeUnit.toMillis(period);
        this.limit = limit;
    }

    /**
     * Allows limit calls per period, then refuses until the period has passed; the first call after
     * that starts a new window and is counted in it.
     */
    public boolean isPass() {
        long curTime = System.currentTimeMillis();
        synchronized (lock) {
            if (curTime - limitPoint > period) {      // 周期已过，重新计数
                limitPoint = curTime;
                count = 0;
            }
            if (count >= limit)
                return false;
            count++;
            return true;
        }
    } // isPass
} // TiQpsControl class
