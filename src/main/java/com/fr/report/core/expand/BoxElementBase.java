/*
 * Keeps a cell's child cells in a list created on the first add, so the list stays null until
 * then. getSonBoxCESize reports 0 in that state, and callers must keep the index passed to
 * getSonBoxCE below that size.
 */
package com.fr.report.core.expand;

import com.fr.report.AnalyCellElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析预览里扩展出的格子的共同部分: 记着以它为左父或上父扩展出的子格, 按加入的先后.
 */
public abstract class BoxElementBase extends AbstractBoxElement {

	protected List sonBoxList;

	public int getSonBoxCESize() {
		return sonBoxList == null ? 0 : sonBoxList.size();
	}

	public AnalyCellElement getSonBoxCE(int index) {
		return (AnalyCellElement) sonBoxList.get(index);
	}

	/**
	 * 加一个子格; null 不加.
	 */
	public void addSonBoxCE(AbstractBoxElement sonBoxCE) {
		if (sonBoxCE == null) {
			return;
		}
		if (sonBoxList == null) {
			sonBoxList = new ArrayList();
		}
		sonBoxList.add(sonBoxCE);
	}
}
