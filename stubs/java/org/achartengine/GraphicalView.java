// Stand-in for AChartEngine's chart view: fills the background and draws each point as a bar,
// the series side by side per point, heights scaled to the largest y. No axes, labels or legend.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint();

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(renderer.getBackgroundColor());

		int seriesCount = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		int slots = 0;
		double maxY = 0;
		for (int s = 0; s < seriesCount; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			slots = Math.max(slots, series.getItemCount());
			maxY = Math.max(maxY, series.getMaxY());
		}
		if (slots == 0 || maxY <= 0) {
			return;
		}

		float width = getWidth();
		float height = getHeight();
		float slotWidth = width / slots;
		// A quarter of each slot is left empty on either side of its bars.
		float barWidth = slotWidth / 2 / seriesCount;
		for (int s = 0; s < seriesCount; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			for (int i = 0; i < series.getItemCount(); i++) {
				double y = series.getY(i);
				if (y <= 0) {
					continue;
				}
				float left = i * slotWidth + slotWidth / 4 + s * barWidth;
				float top = height - (float) (y / maxY * height);
				canvas.drawRect(left, top, left + barWidth, height, paint);
			}
		}
	}
}
