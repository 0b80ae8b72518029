/*
 * Two-argument callback whose process method receives a T and a K together.
 */
package com.brilerix.ticommon.tiutil;

public interface TiDoubleCallback<T, K> {
	void process(T param1, K param2);
}
