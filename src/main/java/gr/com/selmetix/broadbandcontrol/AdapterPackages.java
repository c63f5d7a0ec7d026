/*
 * Binds ObjPackage items to package_item rows, showing title, duration and price with the
 * PrefsManager typeface. The item's sms field picks the row's mode, and the buy button forwards
 * clicks to FVBuyAddOns.BuyButtonPostClicked with itself as the only argument.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterPackages extends ArrayAdapter<ObjPackage>{

	private ArrayList<ObjPackage>itemslist ;
	private Context context; 
	ObjPackage entry;
	
	public AdapterPackages(Context context, ArrayList<ObjPackage> listItems) { 
		super(context, R.id.textViewTitle, listItems);
	    this.context = context;
	    this.itemslist = listItems;
	} 

	@Override
    public int getCount() { 
        return itemslist.size(); 
    } 

	@Override
    public ObjPackage getItem(int position) { 
        return itemslist.get(position); 
    } 

	@Override
    public long getItemId(int position) { 
        return position; 
    } 

	
	public View getView(int position, View convertView, ViewGroup viewGroup) { 

		entry = itemslist.get(position);
        View v = convertView; 

        // Inflation happens only for a new row; every view below is refilled on each call because
        // a recycled row keeps the previous item's state, visibility included.
        if (v == null) { 
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            v = vi.inflate(R.layout.package_item, null); 
        } 
        
		TextView tvTitle = (TextView)v.findViewById(R.id.textViewTitle);
		TextView tvDuration = (TextView)v.findViewById(R.id.textViewDuration);
		TextView tvPrice = (TextView)v.findViewById(R.id.textViewPrice);
		TextView tvBuy = (TextView)v.findViewById(R.id.textViewBuy);
		Button bBuy = (Button)v.findViewById(R.id.buttonBuy);
		RelativeLayout relBuy = (RelativeLayout)v.findViewById(R.id.relBuy);

		
		tvTitle.setText(entry.title);
		tvDuration.setText(entry.duration);
		tvPrice.setText(entry.price);
		
		// An empty sms shows the duration and hides the buy area; any other value swaps them.
		// tvBuy stays hidden either way. sms must not be null, as equals is called on it.
		if (entry.sms.equals("")) {
			tvDuration.setVisibility(View.VISIBLE);
			bBuy.setVisibility(View.GONE);
			tvBuy.setVisibility(View.GONE);		
			relBuy.setVisibility(View.GONE);
		}
		else {
			tvDuration.setVisibility(View.GONE);
			bBuy.setVisibility(View.VISIBLE);
			tvBuy.setVisibility(View.GONE);		
			relBuy.setVisibility(View.VISIBLE);
		}
		
		// The click handler receives only the button, so the row position rides along as its tag;
		// resetting it on each bind keeps a recycled row from reporting its old position.
		bBuy.setTag(position);
		
		bBuy.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {

				FVBuyAddOns.BuyButtonPostClicked(v);
			}
        	
		});
		

		Typeface font = PrefsManager.getTypeface();
		tvTitle.setTypeface(font);		
		tvDuration.setTypeface(font);
		tvPrice.setTypeface(font);
		tvBuy.setTypeface(font);
		bBuy.setTypeface(font);
       return v; 
	}
	
	
}
