/*
 * Draws a grouped bar chart with Java2D. It clears the area to white, centres the title at the
 * top, and finds the largest value across all series and categories. Each bar is scaled against
 * that value, between the title and a bottom strip kept for category labels. Nothing past the
 * title is drawn when there is no data, no category or series, or no vertical room left.
 */
package com.fr.chart;

import com.fr.base.Style;
import com.fr.data.ChartData;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * 把图表按数据画在 width x height (像素) 的区域里: 标题在上, 各分类一组柱子, 每个系列一种颜色,
 * 数值轴从 0 到最大值.
 */
public class ChartPainter {

	/**
	 * Series colours, reused in turn once there are more series than colours.
	 */
	private static final Color[] COLORS = {new Color(0x4572A7), new Color(0xAA4643), new Color(0x89A54E),
			new Color(0x80699B), new Color(0x3D96AE), new Color(0xDB843D)};

	private final Chart chart;
	private final ChartData chartData;
	private final int width;
	private final int height;

	public ChartPainter(Chart chart, ChartData chartData, int width, int height) {
		this.chart = chart;
		this.chartData = chartData;
		this.width = width;
		this.height = height;
	}

	public Chart getChart() {
		return chart;
	}

	public ChartData getChartData() {
		return chartData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics2D g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setFont(Style.DEFAULT_STYLE.getFont());
		FontMetrics fm = g.getFontMetrics();
		int top = 4;
		Object title = chart == null ? null : chart.getTitle();
		if (title != null) {
			g.setColor(Color.black);
			String text = title.toString();
			g.drawString(text, Math.max(0, (width - fm.stringWidth(text)) / 2), top + fm.getAscent());
			top += fm.getHeight() + 4;
		}
		int categories = chartData == null ? 0 : chartData.getCategoryLabelCount();
		int series = chartData == null ? 0 : chartData.getSeriesCount();
		if (categories == 0 || series == 0) {
			return;
		}
		// Starting from 0 keeps the axis base at zero, so non-positive or non-numeric values do
		// not raise the scale.
		double max = 0;
		for (int s = 0; s < series; s++) {
			for (int c = 0; c < categories; c++) {
				max = Math.max(max, valueOf(chartData.getValueAt(s, c)));
			}
		}
		int bottom = height - fm.getHeight() - 4;
		int plotHeight = bottom - top;
		if (plotHeight <= 0 || width <= 0) {
			return;
		}
		double groupWidth = (double) width / categories;
		// Each category group has 10% padding on each side and splits the middle 80% equally among
		// the series. For example, width 400 with 4 categories and 2 series gives groupWidth 100
		// and barWidth 40.
		double barWidth = groupWidth * 0.8 / series;
		for (int c = 0; c < categories; c++) {
			for (int s = 0; s < series; s++) {
				double v = valueOf(chartData.getValueAt(s, c));
				// Heights are proportional to max. For example, with max 200, value 50 and
				// plotHeight 120, h is 30. A non-positive max makes every bar zero high.
				int h = max <= 0 ? 0 : (int) Math.round(v / max * plotHeight);
				int x = (int) Math.round(c * groupWidth + groupWidth * 0.1 + s * barWidth);
				g.setColor(COLORS[s % COLORS.length]);
				g.fillRect(x, bottom - h, Math.max(1, (int) Math.round(barWidth)), h);
			}
			Object label = chartData.getCategoryLabel(c);
			if (label != null) {
				g.setColor(Color.black);
				String text = label.toString();
				g.drawString(text, (int) Math.round(c * groupWidth + (groupWidth - fm.stringWidth(text)) / 2),
						bottom + fm.getAscent() + 2);
			}
		}
		g.setColor(Color.gray);
		g.drawLine(0, bottom, width, bottom);
	}

	/**
	 * Numbers are used as they are and other values are parsed from their trimmed text. Null or
	 * unparsable values count as 0.
	 */
	private static double valueOf(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value != null) {
			try {
				return Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
