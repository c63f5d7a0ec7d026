/*
 * Shows either the terms of use or the about page, chosen by the screenID argument. Each page is a
 * title plus an HTML file loaded from the app's assets into a web view.
 */
package gr.com.selmetix.broadbandcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

public class FVMore extends FMenuViewer {

	public static final int TERMS = 0;
	public static final int ABOUT = 1;

	private int screenID = TERMS;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewer = inflater.inflate(R.layout.more_about, container, false);

		Bundle extras = getArguments();
		if (extras != null) {
			// Without arguments or a screenID key the terms page is shown.
			screenID = extras.getInt("screenID", TERMS);
		}

		TextView textViewTitle = (TextView) viewer
				.findViewById(R.id.textViewTabTitle);
		WebView aboutInfo = (WebView) viewer.findViewById(R.id.about_infotext);
		// The web view's text size follows the main text dimension, cut to whole pixels.
		aboutInfo.getSettings().setDefaultFontSize(
				(int) getResources().getDimension(R.dimen.fontsize_main_text));

		switch (screenID) {
		case TERMS:
			textViewTitle.setText(R.string.terms_of_use);
			aboutInfo.loadUrl("file:///android_asset/terms.html");
			break;
		case ABOUT:
			textViewTitle.setText(R.string.about);
			aboutInfo.loadUrl("file:///android_asset/about.html");
			break;
		// An unknown screenID leaves the title and web view as inflated, with no page loaded.
		default:
			break;
		}

		BBM.applyMyFont(viewer);

		return viewer;
	}
}
