/*
 * Holds one plan's lists of offers, packages and data limits for a plan type from ObjData.Type,
 * and is Serializable so it can be stored or passed whole. The constructor starts with empty
 * lists. startValues then replaces them with a built-in set chosen by that type. toString prints
 * all three lists through their elements' own toString methods.
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;
import java.util.ArrayList;

public class ObjDataItem implements Serializable{

	private static final long serialVersionUID = 1L;
	enum SMS {
		SMS_NUMBER,
		SMS_TEXT
	};
	
	public ObjDataItem(ObjData.Type type) {
		plantype = type;
		offers = new ArrayList<String>();
		packages = new ArrayList<ObjPackage>();
		limits = new ArrayList<ObjLimit>();
	}
	
	ObjData.Type plantype;
	ArrayList<String> offers;
	ArrayList<ObjPackage> packages;
	ArrayList<ObjLimit> limits;
	
	/**
	 * Replaces the lists with fixed defaults: three packages with durations for PRE, or two
	 * packages with sms codes for POST; offers is reset to empty in both cases. Any other type
	 * leaves the lists unchanged, and a null plantype makes the switch throw NullPointerException.
	 */
	public void startValues() {
		ObjPackage pack;
		ObjLimit limit;
		
		switch (plantype) {
			case PRE:
				offers = new ArrayList<String>();
				packages = new ArrayList<ObjPackage>();
				
				pack = new ObjPackage();
				pack.title = "1 GB";
				pack.price = "5€";
				pack.duration = "1 ημέρα";
				packages.add(pack);
				
				pack = new ObjPackage();
				pack.title = "2 GB";
				pack.price = "10€";
				pack.duration = "7 ημέρες";
				packages.add(pack);
				
				pack = new ObjPackage();
				pack.title = "3 GB";
				pack.price = "30€";
				pack.duration = "30 ημέρες";
				packages.add(pack);
				
				limits = new ArrayList<ObjLimit>();
				
				limit = new ObjLimit();
				limit.title = "1 GB";
				// Each limit string is the megabyte count matching its title, so 1 GB is 1024 and
				// 3 GB is 3072.
				limit.limit = "1024";
				limits.add(limit);
				
				limit = new ObjLimit();
				limit.title = "2 GB";
				limit.limit = "2048";
				limits.add(limit);
				
				limit = new ObjLimit();
				limit.title = "3 GB";
				limit.limit = "3072";
				limits.add(limit);
				
				break;
				
			case POST:
				offers = new ArrayList<String>();
				packages = new ArrayList<ObjPackage>();
				
				pack = new ObjPackage();
				pack.title = "100 MB";
				pack.price = "3€";
				pack.sms = "100MB";
				packages.add(pack);
				
				pack = new ObjPackage();
				pack.title = "500 MB";
				pack.price = "10€";
				pack.sms = "500MB";
				packages.add(pack);
				
				limits = new ArrayList<ObjLimit>();
				
				limit = new ObjLimit();
				limit.title = "100 MB";
				limit.limit = "100";
				limits.add(limit);
				
				limit = new ObjLimit();
				limit.title = "500 MB";
				limit.limit = "500";
				limits.add(limit);
				break;
		}
	}

	@Override
	public String toString() {
		String result = "";
		
		result += "	offers {\n";
		result += "	" + offers.toString();
		result += "	}\n";
		result += "	packages {\n";
		result += "	" + packages.toString();
		result += "	}\n";
		result += "	limits {\n";
		result += "	" + limits.toString();
		result += "	}\n";
		
		return result;
	}
}
