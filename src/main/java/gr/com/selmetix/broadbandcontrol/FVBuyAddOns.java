/*
 * Shows add-on packages and lets the user buy them by SMS. onResume switches between the contract
 * layout and the prepaid code-entry layout and reloads the package list from BBM_DATA into a
 * static field. Both purchase paths end in AddonsPrepareDialogIfSendSMS, which asks for
 * confirmation and sends the SMS only on yes: contract packages send the package's sms text to the
 * contract number, while prepaid sends the typed code to the prepaid number.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class FVBuyAddOns extends FMenuViewer {

    /**
     * Static so the static purchase methods can build dialogs; holds the activity from the most
     * recent onCreateView.
     */
    static Activity activity;
    
    TextView tvDuration;
    TextView tvBuy;
    Button bBuy;
    RelativeLayout relBuy;
    ListView addOns;
    RelativeLayout relPrePaid;
    EditText etDigitCode;

    /**
     * Static and replaced on every resume; BuyButtonPostClicked indexes into it by the tag of the
     * clicked view.
     */
    static ArrayList<ObjPackage> packages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.tab_addons, container, false);

        activity = getActivity();
        
        tvDuration = (TextView) viewer.findViewById(R.id.textViewDuration);
        tvBuy = (TextView) viewer.findViewById(R.id.textViewBuy);
        bBuy = (Button) viewer.findViewById(R.id.buttonBuy);
        relBuy = (RelativeLayout) viewer.findViewById(R.id.relBuy);
        addOns = (ListView) viewer.findViewById(R.id.listViewPacks);
        relPrePaid = (RelativeLayout) viewer.findViewById(R.id.relativeLayoutPre);
        
        etDigitCode = (EditText) viewer.findViewById(R.id.editTextDigitCode);
        final Button bBuyPre = (Button) viewer.findViewById(R.id.buttonBuyPre);

        bBuyPre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BuyButtonPreClicked(v);
            }
        });
        
        BBM.applyMyFont(viewer);

        return viewer;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        FlurryAgent.onEvent("Addons");
        
        // Contract users see the package list area; prepaid users see the digit code entry
        // instead.
        if(PrefsManager.isSubscriberContract()) {
            // Prepared for my contract
            tvDuration.setVisibility(View.GONE);
            tvBuy.setVisibility(View.VISIBLE);
            bBuy.setVisibility(View.INVISIBLE);
            relBuy.setVisibility(View.VISIBLE);
            relPrePaid.setVisibility(View.GONE);
        } else {
            // My Prepaid
            tvDuration.setVisibility(View.VISIBLE);
            tvBuy.setVisibility(View.GONE);
            bBuy.setVisibility(View.GONE);
            relBuy.setVisibility(View.GONE);
            relPrePaid.setVisibility(View.VISIBLE);
        }
        
        // Reloaded on each resume so the list follows the current data.
        packages = BBM.BBM_DATA.getBuyPacks();
        addOns.setAdapter(new AdapterPackages(this.getActivity(),packages));
        
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only yes sends the SMS, and cancel
     * closes it without sending.
     */
    private static void AddonsPrepareDialogIfSendSMS(String addon_title, final String phone_number, final String sms_body) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String text = activity.getString(R.string.are_you_sure_buy_addon);
        // addon_title fills the format slot in the confirmation text.
        builder.setMessage(String.format(text, addon_title))
               .setCancelable(false)
               .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                   
                   public void onClick(DialogInterface dialog, int id) {

                        Utils.sendSMS(activity, phone_number, sms_body);
                   }
               })
               .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void BuyButtonPostClicked(View v) {

        // The clicked view's tag must be an Integer position into packages, or the cast fails.
        int index = (Integer) v.getTag();

        ObjPackage pack = packages.get(index);

        AddonsPrepareDialogIfSendSMS(pack.title, BBM.contract_add_new_balance, pack.sms);
    }

    public void BuyButtonPreClicked(View v) {

        String digitcode = "";

        if (etDigitCode != null && etDigitCode.getText() != null) {
            digitcode = etDigitCode.getText().toString();
        }

        // An entry shorter than 16 characters is rejected with a toast; 16 or more passes, with no
        // upper bound or digit check here.
        if (digitcode.length() < 16) {
            Utils.tosterError(getActivity(), getString(R.string.you_entered_wrong_number));
        } else {
            // The typed code is both shown in the confirmation and sent as the SMS body; the
            // prepaid text is formatted with it first, then placed into the general confirmation
            // text.
            AddonsPrepareDialogIfSendSMS(String.format(getString(R.string.are_you_sure_buy_addon_pre), digitcode), BBM.prepaid_add_new_balance, digitcode);
        }
        
    }
    
}
