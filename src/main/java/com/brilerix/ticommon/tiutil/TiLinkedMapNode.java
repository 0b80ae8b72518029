/*
 * Map entry that is also a list node: the node's stored object serves as the key, while the value
 * is held separately and can be replaced through setValue.
 */
package com.brilerix.ticommon.tiutil;

import java.util.Map;

public class TiLinkedMapNode<K, V> extends TiLinkedNode<K> implements Map.Entry<K, V> {
	private V _value;
	
	public TiLinkedMapNode(K node, V value) {
		super(node);
		setValue(value);
	}

	@Override
	public K getKey() {
		return super.object();
	}

	@Override
	public V setValue(V value) {
		V prev = _value;
		_value = value;
		return prev;
	}

	@Override
	public V getValue() {
		return _value;
	}
}
