package com.fr.report.core.expand;

import com.fr.data.DataModel;
import com.fr.data.impl.DBTableData;

import java.lang.ref.WeakReference;

/**
 * 记下每个线程上正在计算报表的对象 (generator). 这个线程上建数据库查询结果时, 若 generator
 * 是 ExpandableReportBase, 由它决定建哪种结果 (如一层层读的或一页页查的). 只记弱引用,
 * 计算完丢掉的 generator 不会因这里而留在内存里.
 */
public class GeneratorRegistry {

	private static final ThreadLocal CURRENT = new ThreadLocal();

	private GeneratorRegistry() {
	}

	/**
	 * 当前线程接下来由 generator 计算报表.
	 */
	public static void register(Object generator) {
		CURRENT.set(generator == null ? null : new WeakReference(generator));
	}

	/**
	 * 当前线程上的 generator 是它时不再记着.
	 */
	public static void unregister(Object generator) {
		if (getGenerator() == generator) {
			CURRENT.remove();
		}
	}

	/**
	 * 当前线程上的 generator, 没有时为 null.
	 */
	public static Object getGenerator() {
		WeakReference ref = (WeakReference) CURRENT.get();
		return ref == null ? null : ref.get();
	}

	/**
	 * 由当前线程上的 generator 给 tableData 的查询建结果; 没有这样的 generator 时为 null.
	 */
	public static DataModel createDataModel(DBTableData tableData) {
		Object generator = getGenerator();
		if (generator instanceof ExpandableReportBase) {
			return ((ExpandableReportBase) generator).createDataModel(tableData, tableData.getQuery());
		}
		return null;
	}
}
