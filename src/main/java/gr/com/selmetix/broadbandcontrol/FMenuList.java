/*
 * Builds a menu list from two parallel resource arrays, one of labels and one of integer values.
 * Clicking a row highlights it and replaces the contents of the R.id.tutview_fragment container
 * with the screen for that entry. The selected row comes from PrefsManager when the view is
 * created. A "view" extra on the activity intent overrides it on resume. It is saved back on
 * pause, and the statistics screen is rebuilt when the orientation really changes.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class FMenuList extends Fragment {
	
	

    /**
     * Both fields are set in onCreateView and then used by the resume, pause and configuration
     * handlers, so those handlers expect the view to have been created.
     */
    private AdapterMenuList adapter = null;
    private ListView list = null;
	private int curOrientation;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View viewer = inflater.inflate(R.layout.tut_list, container, false);
    	
        // The starting orientation is kept so that onConfigurationChanged can tell a real rotation
        // from other configuration changes.
        curOrientation = getActivity().getApplication().getResources().getConfiguration().orientation;
        
    	list = (ListView)viewer.findViewById(R.id.listMenu);
        
        //Create list elements array
        String[] uiBindFrom = getResources().getStringArray(R.array.listArrayMenu);
        int[] uiBindFromIds = getResources().getIntArray(R.array.listValuesMenu);
        
        ArrayList<ObjMenuItem> menu = new ArrayList<ObjMenuItem>();
        int length = uiBindFrom.length;
        // The value array must have at least as many entries as the label array, or indexing it
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
        	ObjMenuItem mi = new ObjMenuItem(uiBindFrom[i], uiBindFromIds[i], false);
            menu.add(mi);
		}
        int iCurrentTab = PrefsManager.getCurrentView();
     
        
        getActivity().getIntent().getExtras();
        
        adapter = new AdapterMenuList(getActivity(), menu);
    
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setCacheColorHint(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapt, View v, int position,
                    long id) {
            
                // The adapter tracks the highlighted row itself, so it must be told the new
                // position and redrawn before the ListView check state is set.
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                
                list.setItemChecked(position, true);
                // For a real tap, id is whatever the adapter reports for the row. For the
                // programmatic clicks in this class, the position is passed as the id, so
                // updateUrl receives the row index.
                updateUrl((int) id);
                
            }
        });
        
        
        // Replays the saved selection as a click so that the matching screen is loaded on first
        // display. For example, a stored value of 3 highlights row 3 and calls updateUrl(3).
        list.performItemClick(adapter.getView(iCurrentTab, null, null), iCurrentTab, iCurrentTab);
        

        
        BBM.applyMyFont(viewer);
        
        return viewer;
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();
    	
		Bundle bundle = getActivity().getIntent().getExtras();
        int iView = -1;
        
    	// The extras bundle is null when the activity was started without extras. The default of
    	// -1 means no screen was requested, and the current one stays.
    	if (bundle != null)
    		iView = bundle.getInt("view", -1);
    	
    	if (iView != -1)
    		list.performItemClick(adapter.getView(iView, null, null), iView, iView);
    }
    
    @Override
    public void onPause() {
    	// Stores the highlighted row so that the next onCreateView reopens the same screen.
    	PrefsManager.setCurrentView(adapter.curSelection);
    	super.onPause();
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    	
    	/* React only when the orientation has actually changed */
    	if (newConfig.orientation != curOrientation) {
    		
    		if (adapter != null && list != null) {
    			
    			// The new orientation is stored before any reload so that later changes are
    			// compared against it.
    			curOrientation = newConfig.orientation;		

    	        /* Reload the statistics fragment if it is the current selection */
    	        if (adapter.curSelection == BBM.M_DC_STATS) {
    	        	list.performItemClick(adapter.getView(adapter.curSelection, null, null), adapter.curSelection, adapter.curSelection);
    	        }
    		}
    	}
    }
    


	/**
	 * Builds a fresh fragment for the given id and swaps it into the container. The two about and
	 * terms ids share FVMore, and only the "screenID" argument tells them apart.
	 */
	public void updateUrl(int id) {

		Fragment newFragment = null;
		switch (id) {
		case BBM.M_ACC:
			newFragment = new FVAccount();
			break;
		case BBM.M_BUY_ADDONS:
				newFragment = new FVBuyAddOns();
			break;
		case BBM.M_OFFERS:
			newFragment = new FVOffers();
			break;
		case BBM.M_DC_STATS:
			newFragment = new FVMobileCounterStatistics();
			break;
		// The about and terms cases both open FVMore and differ only in the "screenID" argument.
		case BBM.M_ABOUT:{
			Bundle extras = new Bundle();
			extras.putInt("screenID", FVMore.ABOUT);
	         // Create new fragment to add     
			newFragment = new FVMore();
			newFragment.setArguments(extras); 
		}
			break;
		case BBM.M_TERMS:{
			Bundle extras = new Bundle();
			extras.putInt("screenID", FVMore.TERMS);
			// Create new fragment to add 
			newFragment = new FVMore();
			newFragment.setArguments(extras);
		}

			break;
		case BBM.M_APPS:
			newFragment = new FVApps();
			break;
		default:
			break;
		}

		// No back-stack entry is added, so each selection replaces the previous screen outright.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// Replace whatever is in the fragment container view with this fragment

		transaction.replace(R.id.tutview_fragment, newFragment);
		
		// Commit the transaction
		transaction.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Registers the fragment to take part in the host activity's options menu.
        setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
}
