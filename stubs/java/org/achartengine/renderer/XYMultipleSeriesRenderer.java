// Stand-in for AChartEngine's chart renderer: keeps the series renderers and the background
// colour, which the stand-in GraphicalView draws; the other settings are accepted and dropped.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the series renderers by index and the background colour. setApplyBackgroundColor ignores
 * its argument in this stub, whereas AChartEngine fills the background only when that flag is
 * true.
 */
public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private int backgroundColor = Color.TRANSPARENT;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setGridColor(int color) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setLegendTextSize(float size) {
	}

	public void setMargins(int[] margins) {
	}

	public void setYLabels(int count) {
	}

	public void setChartTitle(String title) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title) {
	}

	public void setXAxisMin(double min) {
	}

	public void setXAxisMax(double max) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setLabelsColor(int color) {
	}

	public void setMarginsColor(int color) {
	}

	public void setAntialiasing(boolean antialiasing) {
	}

	public void setBarSpacing(double spacing) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setFitLegend(boolean fit) {
	}

	public void setShowLabels(boolean show) {
	}

	public void setXLabels(int count) {
	}

	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
	}

	public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setExternalZoomEnabled(boolean enabled) {
	}

	public void addXTextLabel(double x, String text) {
	}
}
