package com.fr.report.core.expand;

/**
 * 一个模板格扩展出的全部组 (getSonBoxElement), 以及扩展时带头的格:
 * leftLeadBEB 是横向 (行) 上带动它的那一格的 box, upLeadBEB 是纵向上的; 带头的是自己时指向自己.
 * 带头的格互相冲突时两者都是 BEB_ERROR. 公式算出数组, 要按数组扩展的格先把 leftLeadBEB
 * 记为 BEB_SELF_MARK_EXPAND_FORMULA. sonBEBs, leftParBEB 与 upParBEB 是模板上子格与左父, 上父格的 box.
 */
public abstract class AnalysisBox {

	public static final AnalysisBox BEB_ERROR = new MarkBox("ERROR");
	public static final AnalysisBox BEB_SELF_MARK_EXPAND_FORMULA = new MarkBox("SELF_MARK_EXPAND_FORMULA");

	public AnalysisBox leftLeadBEB;
	public AnalysisBox upLeadBEB;

	public AnalysisBox[] sonBEBs;
	public AnalysisBox leftParBEB;
	public AnalysisBox upParBEB;

	/**
	 * 分析类型, 0 为不可分析; 排序方向, 0 横向, 1 纵向, 2 两向.
	 */
	private int analysisType;
	private int sortType;

	public abstract ChartCell[] getSonBoxElement();

	public abstract int getColumnIndex();

	public abstract int getRowIndex();

	public AnalysisBox getLeftLeadBEB() {
		return leftLeadBEB;
	}

	public AnalysisBox getUpLeadBEB() {
		return upLeadBEB;
	}

	public AnalysisBox getLeftParBEB() {
		return leftParBEB;
	}

	public AnalysisBox getUpParBEB() {
		return upParBEB;
	}

	public AnalysisBox[] getSonBEBs() {
		return sonBEBs;
	}

	public int getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(int analysisType) {
		this.analysisType = analysisType;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	/**
	 * 只作记号用的 box: 不在表格上, 没有组.
	 */
	private static final class MarkBox extends AnalysisBox {
		private final String name;

		MarkBox(String name) {
			this.name = name;
		}

		public ChartCell[] getSonBoxElement() {
			return new ChartCell[0];
		}

		public int getColumnIndex() {
			return -1;
		}

		public int getRowIndex() {
			return -1;
		}

		public String toString() {
			return "BEB_" + name;
		}
	}
}
