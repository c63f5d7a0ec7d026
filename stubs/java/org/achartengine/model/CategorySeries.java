// Stand-in for AChartEngine's category series: a list of values.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	private final List<Double> values = new ArrayList<Double>();

	/** The title is not kept: nothing draws it. */
	public CategorySeries(String title) {
	}

	public void add(double value) {
		values.add(value);
	}

	/** The values as points x = 1, 2, 3... */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries();
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
		return series;
	}
}
