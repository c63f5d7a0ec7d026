/*
 * List adapter that draws each menu item's title in a text view, highlighting the item marked as
 * selected and using the app's typeface from PrefsManager. setSelection marks exactly one item as
 * selected by index, and getView picks each row's colours from that flag when it next draws the
 * row.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterMenuList extends ArrayAdapter<ObjMenuItem>{

	ObjMenuItem 										entry;
	private Context 									context;
	private ArrayList<ObjMenuItem> 		itemslist ;
	int curSelection = 0;
	
	public AdapterMenuList(Context context, ArrayList<ObjMenuItem> listReport) {
		super(context, R.id.text, listReport);
	  this.context = context;
	  this.itemslist = listReport ;
	}		

	@Override
	public int getCount ( )
	{
		return itemslist.size ( ) ;
	}
	
	@Override
	public ObjMenuItem getItem(int position)
	{
		return itemslist.get ( position ) ;
	}
 
	@Override
	public long getItemId(int position)
	{
		// The row id is the item's own id field, not its position.
		return itemslist.get ( position ).id ;
	}	
	
	@Override
  public View getView(int position, View convertView, ViewGroup viewGroup) {
		entry	= itemslist.get ( position ) ;
		
    // Assign the view we are converting to a local variable
    View v = convertView;
    
    // First check to see if the view is null, if so, insert the view
    if (v == null) {
      // Only new rows are inflated. Recycled rows keep their old look until the lines below reset
      // text, colours and typeface, which is why both branches set both colours.
      LayoutInflater inflater = (LayoutInflater)
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(R.layout.list_item, null);
    }
    //Custom Textviews
  	TextView tvText = (TextView) v.findViewById(R.id.title);
		tvText.setText(entry.title);
		if (entry.isSelected){
			tvText.setBackgroundColor(context.getResources().getColor(R.color.menu_selected));
			tvText.setTextColor(context.getResources().getColor(R.color.menu_text));
		}
		else{		
			tvText.setTextColor(context.getResources().getColor(R.color.menu_text));
			tvText.setBackgroundColor(context.getResources().getColor(R.color.menu_plain_blue_wifi));
		}
    Typeface font = PrefsManager.getTypeface();
    tvText.setTypeface(font);    
    // Return the view
    return v;
  }
	
	/**
	 * With four items, setSelection(2) leaves only item 2 selected, and an index outside 0..size-1
	 * clears every item. Rows change only when getView next runs for them.
	 */
	public void setSelection (int index){
		curSelection = index;
		int count = itemslist.size();
    for (int i=0;i<count;i++){
    	if (i!=index)
				itemslist.get(i).isSelected = false;				
			else
				itemslist.get(i).isSelected = true;
    }
	}

}
