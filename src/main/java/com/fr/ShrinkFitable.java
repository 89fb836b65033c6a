package com.fr;

/**
 * 能按内容调整行高或列宽 (缩小到合适) 的东西.
 */
public interface ShrinkFitable {

	void shrinkTOFit();
}
