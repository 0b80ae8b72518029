package com.brilerix.ticommon.tiutil;

/**
 * Doubly linked list of TiLinkedNode, oldest at the head. Every method locks the list, so the
 * cleaner thread can unlink nodes while other threads add and kick them.
 */
public class TiLinkedList<T> {
	private TiLinkedNode<T> _first;
	private TiLinkedNode<T> _last;
	private int _size;

	public TiLinkedList() {
	}

	public TiLinkedNode<T> put(T object) {
		return put(new TiLinkedNode<T>(object));
	}

	/**
	 * Appends the node at the tail and links it to this list.
	 */
	public synchronized TiLinkedNode<T> put(TiLinkedNode<T> node) {
		// The list field marks membership, so remove and kick ignore any node whose list is not
		// this one.
		node.list = this;
		node.next = null;
		node.previous = _last;
		if (_last == null) {
			_first = node;
		} else {
			_last.next = node;
		}
		_last = node;
		_size++;
		return node;
	}

	public synchronized TiLinkedNode<T> getFirst() {
		return _first;
	}

	public synchronized int size() {
		return _size;
	}

	/**
	 * Unlinks the node and sets its list back to null; a node of another list, or one already
	 * removed, is left alone.
	 */
	public synchronized void remove(TiLinkedNode<T> node) {
		if (node.list != this) {
			return;
		}
		if (node.previous == null) {
			_first = node.next;
		} else {
			node.previous.next = node.next;
		}
		if (node.next == null) {
			_last = node.previous;
		} else {
			node.next.previous = node.previous;
		}
		node.previous = null;
		node.next = null;
		node.list = null;
		_size--;
	}

	/**
	 * Moves the node to the tail, so a list kicked on every update stays ordered oldest first.
	 */
	public synchronized void kick(TiLinkedNode<T> node) {
		// A node already at the tail has nothing to move, and the size stays the same.
		if (node.list != this || node == _last) {
			return;
		}
		// remove clears the links and put appends at the tail. Java locks are reentrant, so these
		// nested synchronized calls cannot deadlock.
		remove(node);
		put(node);
	}

	public synchronized TiLinkedNode<T> takeAwayFirst() {
		TiLinkedNode<T> node = _first;
		if (node != null) {
			remove(node);
		}
		return node;
	}

	public synchronized TiLinkedNode<T> takeAwayLast() {
		TiLinkedNode<T> node = _last;
		if (node != null) {
			remove(node);
		}
		return node;
	}
}
