/*
 * Callback that receives each connection handed to accept.
 */
package com.brilerix.ticommon.ticonnection;

/**
 * 
 * TiEventSocketAccept接口，用于处理接口
 * 
 */
public interface TiEventSocketAccept {
	void accept(TiConnection connection);
}
