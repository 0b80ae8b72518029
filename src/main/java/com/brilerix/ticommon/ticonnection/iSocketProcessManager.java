/*
 * Supplies an iSocketProcesser for each TiConnection and accepts processers through put.
 */
package com.brilerix.ticommon.ticonnection;

public interface iSocketProcessManager {
	iSocketProcesser get(TiConnection connection);
	void put(iSocketProcesser processer);
}
