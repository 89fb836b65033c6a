package com.fr.data.core;

import com.fr.base.FRContext;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;

/**
 * 取数据集里的值的工具方法.
 */
public class DataUtils {

	private DataUtils() {
	}

	/**
	 * 第 row 行第 column 列 (都从0起) 的值. model 为 null, 行列不在 model 里或取值出错 (记到日志)
	 * 时为 null.
	 */
	public static Object getTableDataValue(DataModel model, int row, int column) {
		if (model == null || row < 0 || column < 0) {
			return null;
		}
		try {
			if (!model.hasRow(row) || column >= model.getColumnCount()) {
				return null;
			}
			return model.getValueAt(row, column);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}
}
