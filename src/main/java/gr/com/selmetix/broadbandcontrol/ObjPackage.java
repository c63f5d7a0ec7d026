/*
 * Serializable package entry with title, price, sms and duration strings, each empty until
 * assigned; ObjDataItem.startValues fills only the fields that apply to a plan type.
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;

public class ObjPackage implements Serializable {

	private static final long serialVersionUID = 1L;
	String title = "";
	String price = "";
	String sms = "";
	String duration = "";
	
	@Override
	public String toString() {
		return "[" + title + ": " + price + " | sms: " + sms + " | duration: " + duration + "]";
	}
}
