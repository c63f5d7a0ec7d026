// Stand-in for AChartEngine's XY series: a list of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final List<Double> xs = new ArrayList<Double>();
	private final List<Double> ys = new ArrayList<Double>();

	void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public int getItemCount() {
		return xs.size();
	}

	public double getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}

	/** The largest y value, or 0 when the series is empty. */
	public double getMaxY() {
		if (ys.isEmpty()) {
			return 0;
		}
		double max = ys.get(0);
		for (double y : ys) {
			if (y > max) {
				max = y;
			}
		}
		return max;
	}
}
