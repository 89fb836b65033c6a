package com.fr.report.core;

/**
 * 公式引用了只有分页之后才知道的值 (如页码), 扩展时算不出来; 这样的格子先记为 PageCalObj.MARK,
 * 分页时再算.
 */
public class PageCalRelationRuntimeException extends RuntimeException {

	public PageCalRelationRuntimeException(String message) {
		super(message);
	}
}
