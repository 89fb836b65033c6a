package com.fr.report.core.expand;

import java.util.HashMap;
import java.util.Map;

/**
 * 把一块模板表格扩展成结果的执行器的共同部分. executeContext 是一次执行里各处共用的东西
 * (名字到值), 执行器把它放进计算器的属性 EXECUTE_CONTEXT_KEY 下, 公式与数据集都能取到.
 */
public abstract class BaseCaseExecutor extends AbstractExpander {

	public static final Object EXECUTE_CONTEXT_KEY = "$$EXECUTE_CONTEXT";

	protected Map executeContext = new HashMap();
}
