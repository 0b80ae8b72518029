package com.brilerix.ticommon.tiutil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each node is both the list entry and the map value, so both structures share one object per key.
 */
public class TiLinkedHashMap<K, V> implements Map<K, V> {
	TiLinkedList<K> _list = new TiLinkedList<K>();
	ConcurrentHashMap<K, TiLinkedMapNode<K, V>> _map = new ConcurrentHashMap<K, TiLinkedMapNode<K, V>>();
	
	public TiLinkedHashMap() {
	}

	public TiLinkedList<K> list() {
		return _list;
	}
	
	public synchronized V removeLast() {
		TiLinkedNode<K> node = _list.takeAwayLast();
		TiLinkedMapNode<K, V> entry = _map.remove(node.object());
		return entry.getValue();
	}
	
	public synchronized V removeFirst() {
		TiLinkedNode<K> node = _list.takeAwayFirst();
		TiLinkedMapNode<K, V> entry = _map.remove(node.object());
		return entry.getValue();
	}

	/**
	 * Size and emptiness come from the list, not the map.
	 */
	@Override
	public boolean isEmpty() {
		if (_list.size() == 0)
			return true;
		
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// the map stores nodes, so compare against the wrapped values
		for (TiLinkedMapNode<K, V> node : _map.values()) {
			V v = node.getValue();
			if (value == null ? v == null : value.equals(v))
				return true;
		}
		
		return false;
	}

	@Override
	public V get(Object key) {
		TiLinkedMapNode<K, V> node = _map.get(key);

		if (null != node)
			return node.getValue();

		return null;
	}

	/**
	 * Null keys throw from ConcurrentHashMap; null values are fine because the map stores nodes.
	 * The new node joins the list before the swap, then the replaced node unlinks itself:
	 * put(a,1), put(a,2) returns 1 and leaves one list entry. Locked like removeFirst and removeLast,
	 * so they never take a node whose map entry is not yet in place.
	 */
	@Override
	public synchronized V put(K key, V value) {
		TiLinkedMapNode<K, V> node = new TiLinkedMapNode<K, V>(key, value);
		_list.put(node);
		node = _map.put(key, node);
		
		if (node == null)
			return null;
		
		value = node.getValue();
		node.suicide();
		return value;
	}

	@Override
	public synchronized V remove(Object key) {
		// The node must also unlink itself, or the list would keep a stale entry.
		TiLinkedMapNode<K, V> node = _map.remove(key);		
		
		if (node != null) {
			V value = node.getValue();
			node.suicide();
			return value;
		}
				
		return null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void clear() {
		// Nodes handed out earlier still reference the old list, so their suicide or kick no
		// longer touches this map.
		_list = new TiLinkedList<K>();
		_map.clear();
	}

	@Override
	public Set<K> keySet() {
		// Live key view, iterated in hash order rather than list order.
		return _map.keySet();
	}

	@Override
	public Collection<V> values() {
		// A copied snapshot of values, in hash order.
		Collection<TiLinkedMapNode<K, V>> nodes = _map.values();
		Collection<V> values = new LinkedList<V>();
		
		for (TiLinkedMapNode<K, V> node : nodes)
			values.add(node.getValue());
		
		return values;
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// Entries are the stored nodes themselves, so setValue on one changes the map.
		Collection<TiLinkedMapNode<K, V>> nodes = _map.values();
		Set<Map.Entry<K, V>> set = new HashSet<Map.Entry<K, V>>();
		
		for (TiLinkedMapNode<K, V> node : nodes)
			set.add(node);
		
		return set;
	}

	@Override
	public int size() {
		return _list.size();
	}
}
