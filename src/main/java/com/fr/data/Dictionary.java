/*
 * Base for dictionaries that supply model/view pairs to selection widgets. Subclasses compute the
 * pairs in createEntryList. entrys caches that list until reset, and clone clears the cache so a
 * copy recomputes it. The optional condition is the only state this class writes to or reads from
 * XML. Equality compares just the concrete class and that condition.
 */
package com.fr.data;

import com.fr.base.FCloneable;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.condition.Condition;
import com.fr.data.core.DataXMLUtils;
import com.fr.report.io.xml.ReportXMLUtils;
import com.fr.report.script.Calculator;

import java.util.Iterator;
import java.util.List;

/**
 * 数据字典: 一串实际值 (model) 与显示值 (view) 的对, 供下拉框、按钮组、下拉树等控件选值.
 * 算出的对留着, 直到 reset 后下次 entrys 再算; 可带一个过滤条件 (下拉树按它逐个筛掉值).
 */
public abstract class Dictionary implements XMLable, FCloneable {

	private Condition condition;
	/**
	 * 上次算出的对, reset 后为 null.
	 */
	private transient List entryList;

	/**
	 * 算字典的对时要用到的名字 (如参数或别的控件), 它们的值变了字典就要重算; 默认没有.
	 */
	public String[] getDependence(Calculator calculator) {
		return new String[0];
	}

	/**
	 * 字典的对 (MV), 按顺序; 没算过或 reset 后用 calculator 重算.
	 */
	public Iterator entrys(Calculator calculator) {
		List list = entryList;
		// The cache is not keyed by calculator, so a call with a different calculator still gets
		// the earlier list until reset is called.
		if (list == null) {
			list = createEntryList(calculator);
			entryList = list;
		}
		return list.iterator();
	}

	/**
	 * 算出字典的所有对 (MV).
	 */
	protected abstract List createEntryList(Calculator calculator);

	/**
	 * 丢掉算好的对, 下次 entrys 时重算.
	 */
	public void reset() {
		entryList = null;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void readXML(XMLableReader reader) {
		// Only a child element named Condition is read. The dictionary's own node and any other
		// children are ignored here.
		if (reader.isChildNode() && "Condition".equals(reader.getTagName())) {
			this.condition = (Condition) DataXMLUtils.readXMLable(reader, Condition.class);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		// 只有能写成XML的条件才保存
		if (condition instanceof XMLable) {
			ReportXMLUtils.writeXMLable(writer, (XMLable) condition, "Condition");
		}
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == this.getClass()
				&& ComparatorUtils.equals(this.condition, ((Dictionary) obj).condition);
	}

	public int hashCode() {
		// This stays consistent with equals, because equal dictionaries always share a class. All
		// dictionaries of one class hash the same whatever their condition.
		return this.getClass().hashCode();
	}

	public Object clone() throws CloneNotSupportedException {
		Dictionary cloned = (Dictionary) super.clone();
		// 复制品自己重算, 不与原字典共用算好的对
		cloned.entryList = null;
		return cloned;
	}

	/**
	 * 字典的一对: 实际值与显示值; 两者都相等的对相等.
	 */
	public static class MV {

		private Object model;
		private Object view;

		public MV(Object model, Object view) {
			this.model = model;
			this.view = view;
		}

		public Object getModel() {
			return model;
		}

		public Object getView() {
			return view;
		}

		public boolean equals(Object obj) {
			return obj instanceof MV
					&& ComparatorUtils.equals(this.model, ((MV) obj).model)
					&& ComparatorUtils.equals(this.view, ((MV) obj).view);
		}

		public int hashCode() {
			// Combines model and view, with a null part contributing 0.
			return 31 * (model == null ? 0 : model.hashCode()) + (view == null ? 0 : view.hashCode());
		}

		public String toString() {
			return model + "=" + view;
		}
	}
}
