package com.fr.report.core.expand;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 逐格遍历的共同部分: current 总是提前找好的下一格 (没有了为 null), currentRow 与 currentColumn
 * 是它的位置 (开始前列为 -1). 子类的 advance 从这个位置往后找下一格.
 */
public abstract class CellIteratorBase implements Iterator {

	protected int currentRow = 0;
	protected int currentColumn = -1;
	protected Object current;

	protected CellIteratorBase() {
	}

	/**
	 * 找下一格放进 current, 并记下它的位置; 没有了时 current 为 null.
	 */
	protected abstract void advance();

	public boolean hasNext() {
		return current != null;
	}

	public Object next() {
		if (current == null) {
			throw new NoSuchElementException("At last element");
		}
		Object result = current;
		advance();
		return result;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
