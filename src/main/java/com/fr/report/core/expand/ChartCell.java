/*
 * Abstract base for one result group: subclasses supply the owning AnalysisBox, the group's index
 * in it, the left and up neighbours, and the cells. clone is made public here and stays Object's
 * shallow copy.
 */
package com.fr.report.core.expand;

import java.util.Iterator;

/**
 * 一组扩展结果: 同一模板格在左邻与上邻的一种组合下扩展出的各格. 它属于那个模板格的
 * AnalysisBox (getBEB), 各格由 getResultBoxIterator 逐个给出.
 */
public abstract class ChartCell implements Cloneable {

	public abstract AnalysisBox getBEB();

	/**
	 * 这一组在它的 AnalysisBox 里的序号.
	 */
	protected abstract int getBEIndex();

	public abstract NeighbourElement getLeftNE();

	public abstract NeighbourElement getUpNE();

	public abstract Iterator getResultBoxIterator();

	public abstract int getResultBoxSize();

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
