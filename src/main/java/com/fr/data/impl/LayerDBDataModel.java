/*
 * A layered query result for SQL without parameters, which passes an empty parameter array to
 * AbstractDBDataModel.
 */
package com.fr.data.impl;

import com.fr.report.parameter.Parameter;

/**
 * 一层一层读出的查询结果 (见 AbstractDBDataModel), 查询不带参数.
 */
public class LayerDBDataModel extends AbstractDBDataModel {

	public LayerDBDataModel(Connection database, String sql) {
		super(database, sql, new Parameter[0]);
	}
}
