// Stand-in for AChartEngine's category series: a list of values.
package org.achartengine.model;

public class CategorySeries {

	private final XYSeries series = new XYSeries();

	/** The title is not kept: nothing draws it. */
	public CategorySeries(String title) {
	}

	public void add(double value) {
		series.add(value);
	}

	/** The values as points x = 1, 2, 3... */
	public XYSeries toXYSeries() {
		return series;
	}
}
