/*
 * Shows the device's mobile, roaming and WiFi data use in three ways: as text with progress bars,
 * as a table of today, last 7 and last 30 days, and as a three-month bar chart. onCreateView looks
 * up the views and loads the preferences and month names. onResume fills all three parts and
 * starts a handler loop that refreshes the counters and chart every five seconds, and onPause
 * stops it. Counter totals come from shared preferences, while table and chart figures come from
 * BBM.db queries. onResume, getBarDataset and getBarRenderer each check
 * PrefsManager.isSubscriberContract on their own to decide whether roaming appears.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class FVMobileCounterStatistics extends FMenuViewer {
	/**
	 * Month names from R.array.months, indexed by Calendar.MONTH (0 to 11) in setChartSettings, so
	 * the array needs at least twelve entries; being static it is shared by all instances and
	 * reloaded on each onCreateView.
	 */
	private static String[] aMonths;

	private TextView tvStatsTableToday;
	private TextView tvStatsTableLast7;
	private TextView tvStatsTableLast30;
	private RelativeLayout rlStatsChartView;

	private RelativeLayout roaming_layout;
	private TextView tvMc_mobile_total;
	private TextView tvMc_roaming_total;
	private TextView tvMc_wifi_total;

	private ProgressBar pbMi;
	private ProgressBar pbRg;
	private ProgressBar pbWiFi;

	/**
	 * Created with no arguments, so it posts to the thread that builds the fragment, and the
	 * runnable's view updates run there.
	 */
	private Handler hlMiUpdater = new Handler();

	// refreshes the counters and the chart every 5 seconds
	private Runnable raMiUpdater = new Runnable() {
		// Re-posts itself after each run, so the loop goes on until onPause removes it;
		// updateStatsTable is not part of this loop and changes only on resume.
		public void run() {
			updateMobileCounterTable();
			createChart();
			hlMiUpdater.postDelayed(this, 5000);
		}
	};

	/**
	 * Shared Preferences
	 */
	private SharedPreferences settings;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewer = null;

		// With no container nothing is inflated, and the view fields stay null.
		if (container == null) {
			return null;
		} else {
			viewer = inflater.inflate(R.layout.tab_stats_counter, container, false);
		}

		// Must be set before any update method runs, since updateMobileCounterTable and
		// getFirstRun read from it.
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		aMonths = getResources().getStringArray(R.array.months);

		tvStatsTableToday = (TextView) viewer.findViewById(R.id.tv_stats_today);
		tvStatsTableLast7 = (TextView) viewer.findViewById(R.id.tv_stats_last7);
		tvStatsTableLast30 = (TextView) viewer
				.findViewById(R.id.tv_stats_last30);

		rlStatsChartView = (RelativeLayout) viewer
				.findViewById(R.id.stats_chart);

		// counter
		roaming_layout = (RelativeLayout) viewer.findViewById(R.id.rel_rom);
		tvMc_mobile_total = (TextView) viewer.findViewById(R.id.mc_mobile_total);
		tvMc_wifi_total = (TextView) viewer.findViewById(R.id.mc_wifi_total);
		tvMc_roaming_total = (TextView) viewer.findViewById(R.id.mc_roaming_total);

		pbMi = (ProgressBar) viewer.findViewById(R.id.mc_mobile_total_bar);
		pbRg = (ProgressBar) viewer.findViewById(R.id.mc_roaming_total_bar);
		pbWiFi = (ProgressBar) viewer.findViewById(R.id.mc_wifi_total_bar);

		BBM.applyMyFont(viewer);
		
		return viewer;
	}

	// chart pane creation
	private void createChart() {
		// The dataset is built first because the renderer needs one series renderer per series, in
		// the same order.
		XYMultipleSeriesDataset dataSet = getBarDataset();
		XYMultipleSeriesRenderer renderer = getBarRenderer(dataSet);

		setChartSettings(renderer);

		GraphicalView view = ChartFactory.getBarChartView(getActivity(),
				dataSet, renderer, BarChart.Type.DEFAULT);

		// Each refresh builds a new chart view and swaps it in, so the pane holds one chart at a
		// time.
		rlStatsChartView.removeAllViews();
		rlStatsChartView.addView(view);

	}

	@Override
	public void onResume() {
		super.onResume();

		// tracking appView
		FlurryAgent.onEvent("Mobile counter");

		//roaming settings
		if (PrefsManager.isSubscriberContract()) {
			// The roaming row shows only for contract subscribers, matching the extra roaming
			// series in the chart.
			roaming_layout.setVisibility(View.VISIBLE);
		} else {
			roaming_layout.setVisibility(View.GONE);
		}
		
		updateMobileCounterTable();
		updateStatsTable();
		createChart();

		// The first timed refresh comes five seconds later, since the three calls above have just
		// drawn the screen.
		hlMiUpdater.postDelayed(raMiUpdater, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Removing the callback ends the self-posting loop, so no updates are posted while the
		// fragment is paused.
		hlMiUpdater.removeCallbacks(raMiUpdater);
	}

	/**
	 * Reads each usage total and plan size from preferences, writes a usage sentence per type and
	 * sets each progress bar to a 0 to 100 share of its plan.
	 */
	private void updateMobileCounterTable() {
		// make sure we keep on track
		if (DataCounterService.isRunning) {
			// Called only while the service reports it is running, before the stored totals are
			// read below.
			DataCounterService.updateTraffic();
		}

		// Stored totals are divided by BBM.MEGABYTE to give the MB figures shown in the text.
		float fSettingsMobile = Utils.toFloat(settings, "mobile", 0) / BBM.MEGABYTE;
		float fSettingsWifi = Utils.toFloat(settings, "wifi", 0) / BBM.MEGABYTE;
		float fSettingsRoaming = Utils.toFloat(settings, "roaming", 0)
				/ BBM.MEGABYTE;

		// A plan of 0 means no limit: the text then leaves out a plan size, and the bar uses a
		// fixed scale below.
		int iSavedMiPlan = Utils.toInt(settings, "plan_mi", BBM.plan_mi_default);
		int iSavedWifiPlan = Utils.toInt(settings, "plan_wifi", BBM.plan_wifi_default);
		int iSavedRgPlan = Utils.toInt(settings, "plan_rg", BBM.plan_rg_default);

		// usage rounded to two decimals

		float fSettingsMobileConverted = Float
				.parseFloat(String.format("%1$.2f", fSettingsMobile).replace(
						",", "."));

		// Some locales format with a comma as decimal separator, which Float.parseFloat rejects,
		// hence the replace; these rounded values feed only the bar checks, not the text.
		float fSettingsWiFiConverted = Float
				.parseFloat(String.format("%1$.2f", fSettingsWifi).replace(",",
						"."));

		float fSettingsRoamingConverted = Float
				.parseFloat(String.format("%1$.2f", fSettingsRoaming).replace(
						",", "."));

		String source;
		// apply data to text views
		if (iSavedMiPlan == 0) {
			// The formatted resource is parsed as HTML so its markup renders; in the other branch
			// the plan size is passed as the second argument.
			source = String.format(getString(R.string.you_have_used),
					fSettingsMobile);
			tvMc_mobile_total.setText(Html.fromHtml(source));
		} else {
			source = String.format(
					getString(R.string.you_have_used_out_of), fSettingsMobile,
					iSavedMiPlan);
			tvMc_mobile_total.setText(Html.fromHtml(source));
		}

		if (iSavedWifiPlan == 0) {
			source = String.format(getString(R.string.you_have_used),
					fSettingsWifi);
			tvMc_wifi_total.setText(Html.fromHtml(source));
		} else {
			source = String.format(
					getString(R.string.you_have_used_out_of), fSettingsWifi,
					iSavedWifiPlan);
			tvMc_wifi_total.setText(Html.fromHtml(source));
		}

		if (iSavedRgPlan == 0) {
			source = String.format(getString(R.string.you_have_used),
					fSettingsRoaming);
			tvMc_roaming_total.setText(Html.fromHtml(source));
		} else {
			source = String.format(
					getString(R.string.you_have_used_out_of),
					fSettingsRoaming, iSavedRgPlan);
			tvMc_roaming_total.setText(Html.fromHtml(source));
		}

		/*
		 * Usage close to 0 gives an empty bar; without a plan any other usage
		 * gives a small fixed bar
		 */

		if (iSavedMiPlan == 0 && fSettingsMobileConverted < 0.01f
				|| (iSavedMiPlan != 0 && fSettingsMobileConverted < 0.01f)) {

			// Both halves of the condition reduce to rounded usage under 0.01 MB, which empties
			// the bar whatever the plan; otherwise a missing plan gives 2 out of 100, and a real
			// plan keeps the real values.
			fSettingsMobile = 0;
			iSavedMiPlan = 100;
		} else if (iSavedMiPlan == 0 && fSettingsMobileConverted >= 0) {
			fSettingsMobile = 2;
			iSavedMiPlan = 100;
		}

		if (iSavedRgPlan == 0 && fSettingsRoamingConverted < 0.01f
				|| (iSavedRgPlan != 0 && fSettingsRoamingConverted < 0.01f)) {

			fSettingsRoaming = 0;
			iSavedRgPlan = 100;
		} else if (iSavedRgPlan == 0 && fSettingsRoamingConverted >= 0) {
			fSettingsRoaming = 2;
			iSavedRgPlan = 100;
		}

		if (iSavedWifiPlan == 0 && fSettingsWiFiConverted < 0.01f
				|| (iSavedWifiPlan != 0 && fSettingsWiFiConverted < 0.01f)) {

			fSettingsWifi = 0;
			iSavedWifiPlan = 100;
		} else if (iSavedWifiPlan == 0 && fSettingsWiFiConverted >= 0) {
			fSettingsWifi = 2;
			iSavedWifiPlan = 100;
		}

		// Share of the plan in percent, e.g. 250 MB of a 500 MB plan gives 100 * 250 / 500 = 50.
		float fPrgMobile = ((100 * fSettingsMobile) / iSavedMiPlan);

		float fPrgRoaming = ((100 * fSettingsRoaming) / iSavedRgPlan);

		float fPrgWiFi = ((100 * fSettingsWifi) / iSavedWifiPlan);

		// if fPrgMobile is smaller than 1 it will be rounded to 0, but the user might have used some data
		int iPrgMobile = (int) fPrgMobile;
		// Example: 3.2 MB of a 500 MB plan gives 0.64, cast to 0, then raised to 2 so the used
		// data still shows.
		if (fSettingsMobile > 0 && iPrgMobile < 2) {
			iPrgMobile = 2;
		}

		int iPrgRoaming = (int) fPrgRoaming;
		if (fSettingsRoaming > 0 && iPrgRoaming < 2) {
			iPrgRoaming = 2;
		}

		int iPrgWiFi = (int) fPrgWiFi;
		if (fSettingsWifi > 0 && iPrgWiFi < 2) {
			iPrgWiFi = 2;
		}

		// The maximum is fixed at 100 because the progress values are percentages; usage above the
		// plan gives values over 100, which the bar shows as full.
		pbMi.setMax(100);
		pbMi.setProgress(iPrgMobile);

		pbRg.setMax(100);
		pbRg.setProgress(iPrgRoaming);

		pbWiFi.setMax(100);

		pbWiFi.setProgress(iPrgWiFi);

	}

	/**
	 * Renderers are matched to dataset series by order, so the contract check here must agree with
	 * the one in getBarDataset.
	 */
	public XYMultipleSeriesRenderer getBarRenderer(
			XYMultipleSeriesDataset dataset) {
		double max = 0;
		int SERIES_NR = dataset.getSeriesCount();
		for (int i = 0; i < SERIES_NR; i++) {
			double cury = dataset.getSeriesAt(i).getMaxY();
			if (max < cury) {
				max = cury;
			}

		}
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		// Text sizes come from dimension resources, so they scale with the device density.
		renderer.setGridColor(getResources().getColor(R.color.grey));
		renderer.setShowGrid(true);
		renderer.setChartTitleTextSize(getResources().getDimension(
				R.dimen.fontsize_counter_text));

		renderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.fontsize_chartlabel_text));

		renderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.fontsize_chartlabel_text));

		renderer.setLegendTextSize(getResources().getDimension(
				R.dimen.fontsize_legend_text));

		renderer.setMargins(new int[] { 30, 30, 30, 15 });
		renderer.setYLabels(5);

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		// first series (e.g. Mobile) in red color
		r.setColor(getResources().getColor(R.color.red_color));
		renderer.addSeriesRenderer(r);

		// if user is post distinguish between mobile and roaming
		// second series (e.g. Roaming)
		if (PrefsManager.isSubscriberContract()) {
			r = new SimpleSeriesRenderer();
			r.setColor(getResources().getColor(R.color.galazio_roaming));
			renderer.addSeriesRenderer(r);
		}

		// third (or second) series (e.g. WiFi) in blue color
		r = new SimpleSeriesRenderer();
		r.setColor(getResources().getColor(R.color.menu_plain_blue_wifi));
		renderer.addSeriesRenderer(r);

		return renderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 * 
	 * @param renderer
	 *            the renderer to set the properties to
	 */

	private void setChartSettings(XYMultipleSeriesRenderer renderer) {

		// chart title
		renderer.setChartTitle(getString(R.string.menu_statistics) + " ("
				+ getString(R.string.mb_per_month) + ")");

		renderer.setXTitle(getString(R.string.month_name));

		renderer.setYTitle("MB");
		// The range 0.5 to 3.5 leaves half a unit on each side of the three month bars at x 1, 2
		// and 3.
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(3.5);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(getResources().getColor(R.color.white));
		renderer.setLabelsColor(getResources().getColor(
				R.color.blue_chart_labels));
		renderer.setMarginsColor(getResources().getColor(R.color.white));
		renderer.setAntialiasing(true);
		renderer.setBarSpacing(0.5); // space between the bars
		renderer.setYLabelsAlign(Paint.Align.RIGHT); // align numbers on axis
		renderer.setFitLegend(true);
		renderer.setShowLabels(true);
		// Numeric x labels are turned off so only the month names added below appear.
		renderer.setXLabels(0);
		// no zoom support for the chart
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setZoomEnabled(false);
		renderer.setExternalZoomEnabled(false);

		// custom labels on the x-axis
		Calendar c = Calendar.getInstance();
		// current month
		String m3 = aMonths[c.get(Calendar.MONTH)];
		// Calendar.add rolls back across the year, e.g. in January (MONTH 0) the labels become
		// November, December, January.
		c.add(Calendar.MONTH, -1);
		// month - 1
		String m2 = aMonths[c.get(Calendar.MONTH)];
		c.add(Calendar.MONTH, -1);
		// month -2
		String m1 = aMonths[c.get(Calendar.MONTH)];
		// The oldest month goes at x 1 and the current month at x 3.
		renderer.addXTextLabel(1, m1);
		renderer.addXTextLabel(2, m2);
		renderer.addXTextLabel(3, m3);
	}

	/**
	 * Builds an XY multiple bar series dataset.
	 * 
	 * @return the XY multiple bar series dataset
	 */
	private XYMultipleSeriesDataset getBarDataset() {
		int SERIES_NR;
		String[] SERIES_NAME;
		float[][] allseries;

		// differentiate between mobile and roaming if user is post contract
		if (PrefsManager.isSubscriberContract()) {
			// contract mobile,
			SERIES_NR = 3;
			SERIES_NAME = new String[] { "Mobile", "Roaming", "WiFi" };

			// Each result must hold at least three values, read in order by the loop below;
			// argument 0 feeds Mobile, 1 Roaming and 2 WiFi.
			float sumMi[] = BBM.db.getTrafficSum3Months(0);
			float sumRg[] = BBM.db.getTrafficSum3Months(1);
			float sumWiFI[] = BBM.db.getTrafficSum3Months(2);

			allseries = new float[][] { sumMi, sumRg, sumWiFI };
		} else {
			// mobile - wifi
			SERIES_NR = 2;
			SERIES_NAME = new String[] { "Mobile", "WiFi" };

			// Without a contract roaming is neither queried nor drawn, so the chart has two
			// series.
			float sumMi[] = BBM.db.getTrafficSum3Months(0);
			float sumWiFI[] = BBM.db.getTrafficSum3Months(2);

			allseries = new float[][] { sumMi, sumWiFI };
		}

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		for (int i = 0; i < SERIES_NR; i++) {
			CategorySeries series = new CategorySeries(SERIES_NAME[i]);

			// The three values become three bars in this order, lined up with the month labels
			// from setChartSettings.
			for (int k = 0; k < 3; k++) {
				series.add(allseries[i][k]);
			}

			dataset.addSeries(series.toXYSeries());
		}

		return dataset;

	}

	/**
	 * Returns true when the flag is absent; settings is set only in onCreateView, so this must run
	 * after it.
	 */
	public boolean getFirstRun() {
		return Utils.toBoolean(settings, "firstRun", true);
	}

	private void updateStatsTable() {
		String val;
		// Totals for today and the last 7 and 30 days, shown in MB with two decimals; this table
		// refreshes only in onResume.
		val = String.format("%.2f", BBM.db.getTrafficSumToday()
				/ BBM.MEGABYTE);
		tvStatsTableToday.setText(val + " MB");

		val = String.format("%.2f", BBM.db.getTrafficSum(7)
				/ BBM.MEGABYTE);
		tvStatsTableLast7.setText(val + " MB");

		val = String.format("%.2f", BBM.db.getTrafficSum(30)
				/ BBM.MEGABYTE);
		tvStatsTableLast30.setText(val + " MB");
	}

}
