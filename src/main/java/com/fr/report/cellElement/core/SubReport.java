/*
 * Describes a sub report placed in a cell and computes it. execute reads the template at
 * packagePath from the current FRContext environment and runs it with a parameter map the caller
 * has already built; the stored parameter pairs and extendOwnerParameters are not read by execute
 * itself.
 */
package com.fr.report.cellElement.core;

import com.fr.base.FRContext;
import com.fr.report.ResultWorkBook;
import com.fr.report.TemplateWorkBook;
import com.fr.report.core.KV;

import java.util.Map;

/**
 * 单元格里的子报表: 另一个模板 (路径相对于报表环境), 给它的参数 (值可以是公式), 以及是否把
 * 所在报表的参数也传给它 (同名的以子报表自己的为准).
 */
public class SubReport implements Cloneable {

	private String packagePath;
	private KV[] parameterKVS = new KV[0];
	private boolean extendOwnerParameters;

	public SubReport() {
	}

	public SubReport(String packagePath) {
		this.packagePath = packagePath;
	}

	public String getPackagePath() {
		return packagePath;
	}

	public void setPackagePath(String packagePath) {
		this.packagePath = packagePath;
	}

	public KV[] getParameterKVS() {
		return parameterKVS;
	}

	public void setParameterKVS(KV[] parameterKVS) {
		// Null becomes an empty array, which clone relies on.
		this.parameterKVS = parameterKVS == null ? new KV[0] : parameterKVS;
	}

	public boolean isExtendOwnerParameters() {
		return extendOwnerParameters;
	}

	public void setExtendOwnerParameters(boolean extendOwnerParameters) {
		this.extendOwnerParameters = extendOwnerParameters;
	}

	/**
	 * 用 parameterMap 计算子报表. 模板读不出或算不出时记日志, 结果里没有报表.
	 */
	public ResultSubReport execute(Map parameterMap) {
		ResultWorkBook result = null;
		try {
			TemplateWorkBook workBook = FRContext.getCurrentEnv().readTemplateWorkBook(packagePath);
			// A template that reads as null is not executed, and any exception from reading or
			// executing is logged, so the method always returns a ResultSubReport, possibly with a
			// null workbook.
			if (workBook != null) {
				result = workBook.execute(parameterMap);
			}
		} catch (Exception e) {
			FRContext.getLogger().error("error happens at executing sub report " + packagePath + ": " + e.getMessage(), e);
		}
		return new ResultSubReport(packagePath, result);
	}

	public Object clone() throws CloneNotSupportedException {
		SubReport cloned = (SubReport) super.clone();
		// Copies the array and clones each non-null KV, so the copy holds its own KV objects.
		cloned.parameterKVS = parameterKVS.clone();
		for (int i = 0; i < cloned.parameterKVS.length; i++) {
			if (cloned.parameterKVS[i] != null) {
				cloned.parameterKVS[i] = (KV) cloned.parameterKVS[i].clone();
			}
		}
		return cloned;
	}

	public String toString() {
		return "SubReport[" + packagePath + "]";
	}
}
