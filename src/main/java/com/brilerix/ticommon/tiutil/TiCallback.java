/*
 * Single-argument callback whose process method receives one value of type T.
 */
package com.brilerix.ticommon.tiutil;

public interface TiCallback<T> {
	void process(T param);
}
