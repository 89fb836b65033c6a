package com.fr.report.cellElement;

/**
 * 单元格的扩展方向: 0 向下, 1 向右, 2 不扩展.
 */
public class CellExpandAttr {

	private byte direction = 0;

	public byte getDirection() {
		return direction;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}
}
