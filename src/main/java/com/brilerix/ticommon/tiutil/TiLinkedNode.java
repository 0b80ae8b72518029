/*
 * Doubly linked list node holding one object plus links to its neighbours and its owning
 * TiLinkedList, to which suicide and kick delegate when set.
 */
package com.brilerix.ticommon.tiutil;

public class TiLinkedNode<T> {
	TiLinkedNode<T> previous;
	TiLinkedNode<T> next;
	TiLinkedList<T> list;
	private T _object;
	
	public TiLinkedNode(T node) {
		_object = node;
	}

	public T object() {
		return _object;
	}
	
	public T setObject(T obj) {
		T o = _object;
		_object = obj;
		return o;
	}

	public TiLinkedNode<T> next() {
		return next;
	}

	public TiLinkedNode<T> previous() {
		return previous;
	}	
	
	/**
	 * Does nothing when the node belongs to no list.
	 */
	public void suicide() {	// self-annihilation
		if (null != list)
			list.remove(this);
	}
	
	public void kick() {
		if (null != list)
			list.kick(this);
	}
}
