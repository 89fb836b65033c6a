/*
 * Three empty subclasses mark how a template is shown: as a form, in pages, or in the
 * data-analysis view.
 */
package com.fr.web.core;

/**
 * 显示一个模板的方式: 表单、分页或数据分析.
 */
public abstract class ShowWorkBookPolicy {

	public static class Policy4Form extends ShowWorkBookPolicy {
	}

	public static class Policy4Page extends ShowWorkBookPolicy {
	}

	public static class Policy4View extends ShowWorkBookPolicy {
	}
}
