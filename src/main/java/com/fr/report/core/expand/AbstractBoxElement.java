/*
 * Base for cells expanded in analysis preview. It holds two plain flags, flState and selfFilter,
 * that only their own accessors touch here, and leaves keeping track of child cells to subclasses.
 */
package com.fr.report.core.expand;

import com.fr.report.AbstractCellElement;
import com.fr.report.AnalyCellElement;

/**
 * 分析预览里扩展出的格子的共同部分; 子类记着以它为父的子格 (addSonBoxCE).
 */
public abstract class AbstractBoxElement extends AbstractCellElement implements AnalyCellElement {

	private int flState;
	private boolean selfFilter;

	public int getFlState() {
		return flState;
	}

	public void setFlState(int flState) {
		this.flState = flState;
	}

	public boolean isSelfFilter() {
		return selfFilter;
	}

	public void setSelfFilter(boolean selfFilter) {
		this.selfFilter = selfFilter;
	}

	protected abstract void addSonBoxCE(AbstractBoxElement sonBoxCE);
}
