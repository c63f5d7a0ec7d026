/*
 * Plain holder for a menu entry's title, numeric id and selected flag, all set by the constructor.
 */
package gr.com.selmetix.broadbandcontrol;

public class ObjMenuItem {
	
	String title;
	public int id;
	boolean isSelected;
	
	public ObjMenuItem(String title, int id, boolean isSelected) {
		this.title = title;
		this.id = id;
		this.isSelected = isSelected;
	}
}
