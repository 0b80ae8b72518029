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
     * Allows limit + 1 calls before blocking, because count is checked before the increment. Once
     * blocked, the first call after the period resets the window; the window never resets while
     * under the limit, so the start point can be far in the past.
     */
    public boolean isPass() {
        long curTime = System.currentTimeMillis();
        synchronized (lock) {
            if (count > limit) {
                if (curTime - limitPoint > period) {      // 周期已过，清0
                    limitPoint = curTime;
                    count = 0;
                    return true;
                }else
                    return false;
            }
            count++;
            return true;
        }
    } // isPass
} // TiQpsControl class
