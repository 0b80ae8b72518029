/*
 * TiConnector calls connected with the new connection, or connectFailed on timeout.
 */
package com.brilerix.ticommon.ticonnection;

/**
 * 
 * TiEventSocketConnect接口，接口的处理
 * 
 */
public interface TiEventSocketConnect {
	void connected(TiConnection connection);
	
	void connectFailed();
}
