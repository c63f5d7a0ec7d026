// Stand-in for AChartEngine's XY series: the y values of the points x = 1, 2, 3...
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final List<Double> ys = new ArrayList<Double>();

	void add(double y) {
		ys.add(y);
	}

	public int getItemCount() {
		return ys.size();
	}

	public double getY(int index) {
		return ys.get(index);
	}

	/** The largest y value, and at least 0. */
	public double getMaxY() {
		double max = 0;
		for (double y : ys) {
			max = Math.max(max, y);
		}
		return max;
	}
}
