package gr.com.selmetix.broadbandcontrol;

import android.app.Fragment;

/**
 * Base of the screens that FMenuList.updateUrl puts into the viewer container.
 */
public class FMenuViewer extends Fragment {
}
