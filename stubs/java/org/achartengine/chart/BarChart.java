// Stand-in for AChartEngine's bar chart: only its Type enum is used.
package org.achartengine.chart;

public final class BarChart {

	public enum Type {
		DEFAULT
	}

	private BarChart() {
	}
}
