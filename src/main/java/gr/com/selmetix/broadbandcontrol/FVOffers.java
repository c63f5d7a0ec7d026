/*
 * Lists the current offers and, when any item is tapped, shows a popup that can lead to the web.
 * The list view is set up once in onCreateView, while its contents are reloaded from BBM.BBM_DATA
 * each time the fragment resumes.
 */
package gr.com.selmetix.broadbandcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class FVOffers extends FMenuViewer {
	// offers list
	ListView offersList;
	private ArrayList<String> offers;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewer = inflater.inflate(R.layout.tab_offers, container, false);

		offersList = (ListView) viewer.findViewById(R.id.listViewOffers);
		
		offersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adpt, View v, int pos, long id) {
				// showing a popup window that can lead the user to the web
				Utils.showPopUpAndGoToWeb(getActivity());
			}
		});
		
		BBM.applyMyFont(viewer);
		
		return viewer;
	}

	@Override
	public void onResume() {
		super.onResume();

		// track active view
		FlurryAgent.onEvent("Offers");

		// update data that might change
		offers = BBM.BBM_DATA.getOffers();

		offersList.setAdapter(new AdapterOffers(getActivity().getBaseContext(),
				offers));
		
	}
}
