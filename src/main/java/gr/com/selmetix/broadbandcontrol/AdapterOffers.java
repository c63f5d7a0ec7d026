/*
 * Turns a list of HTML-marked strings into list rows: each row shows one string, parsed by
 * Html.fromHtml, in its textViewTitle with the typeface from PrefsManager.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterOffers extends ArrayAdapter<String>{

	private ArrayList<String>itemslist ;
	private Context context; 
	String entry;
	
	public AdapterOffers(Context context, ArrayList<String> listItems) { 
		super(context, R.id.textViewTitle, listItems);
	    this.context = context;
	    this.itemslist = listItems;
	} 

	@Override
    public int getCount() { 
        return itemslist.size(); 
    } 

	@Override
    public String getItem(int position) { 
        return itemslist.get(position); 
    } 

	@Override
    public long getItemId(int position) { 
        return position; 
    } 

	
	/**
	 * Inflates offer_item only when no recycled view is passed in; text and font are set on every
	 * call, since a recycled row still shows the item it held before.
	 */
	public View getView(int position, View convertView, ViewGroup viewGroup) { 

		entry = itemslist.get(position);
        View v = convertView; 

        if (v == null) { 
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            v = vi.inflate(R.layout.offer_item, null); 
        } 
        
		TextView tvTitle = (TextView)v.findViewById(R.id.textViewTitle);
	
		// SPANNABLE keeps the styling spans that Html.fromHtml builds from the markup.
		tvTitle.setText(Html.fromHtml(entry), TextView.BufferType.SPANNABLE);

		Typeface font = PrefsManager.getTypeface();		
		tvTitle.setTypeface(font);
		
       return v; 
	}
	
	
}
