/*
 * Holds one PRE and one POST data item and hands out the limits, packages and offers of whichever
 * matches PrefsManager.isSubscriberContract: POST when true, PRE otherwise. It is Serializable and
 * starts with an empty item of each type. Callers replace items by type, in pairs, or by taking
 * another instance's items.
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;
import java.util.ArrayList;

public class ObjData implements Serializable{
	private static final long serialVersionUID = 1L;
	private ObjDataItem itemPre;
	private ObjDataItem itemPost;

	public ObjData() {
		itemPre = new ObjDataItem(Type.PRE);
		itemPost = new ObjDataItem(Type.POST);
	}

	/**
	 * An UNDEFINED type changes nothing.
	 */
	public void addDataItem(ObjDataItem item, Type type) {
		switch (type) {
		case PRE:
			itemPre = item;
			break;
		case POST:
			itemPost = item;
			break;
		default:
			break;
		}
	}

	/**
	 * Note the argument order: the post item comes first.
	 */
	public void addDataItems(ObjDataItem diPost, ObjDataItem diPre) {
		itemPre = diPre;
		itemPost = diPost;
	}

	/**
	 * Discards both items and fills new ones with their start values.
	 */
	public void startValues() {
		itemPost = new ObjDataItem(Type.POST);
		itemPost.startValues();
		itemPre = new ObjDataItem(Type.PRE);
		itemPre.startValues();
	}

	/**
	 * The choice is made on every call, so a change of contract type takes effect without
	 * reloading data.
	 */
	public ArrayList<ObjLimit> getPlanLimits() {
		return (PrefsManager.isSubscriberContract() ? itemPost.limits
				: itemPre.limits);
	}

	public ArrayList<ObjPackage> getBuyPacks() {
		return (PrefsManager.isSubscriberContract() ? itemPost.packages
				: itemPre.packages);
	}

	public ArrayList<String> getOffers() {
		return (PrefsManager.isSubscriberContract() ? itemPost.offers
				: itemPre.offers);
	}

	public void printAllData(String where) {
		System.err.println(where + " - START");
		System.err.println(this.toString());
		System.err.println(where + " - END");
	}

	enum Type {
		PRE, POST, UNDEFINED
	};

	@Override
	public String toString() {
		String str = "";
		str += "POST {\n";
		str += itemPost.toString();
		str += "}\n";
		str += "PRE {\n";
		str += itemPre.toString();
		str += "}\n";
		return str;
	}

	/**
	 * Takes the other instance's item references, so both objects then share the same items.
	 */
	public void setData(ObjData data) {
		this.itemPost = data.itemPost;
		this.itemPre = data.itemPre;

	}

}
