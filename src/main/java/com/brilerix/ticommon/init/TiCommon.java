/*
 * Initializes tracing at the given level, then transactions with sessionTimeout multiplied by
 * 1000, so 30 becomes 30000.
 */
package com.brilerix.ticommon.init;

import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;

/**
 * 
 * tiCommon组件外部初始入口类
 * 
 * @initialize: 初始化组件的方法
 */
public class TiCommon {
	static public void initialize(TiTraceLevel level, int sessionTimeout) {
		TiTracer.initialize(level);
		TiTransaction.initialize(sessionTimeout * 1000);
	}
}
