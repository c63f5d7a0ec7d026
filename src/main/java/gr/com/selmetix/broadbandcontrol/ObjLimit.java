/*
 * Pairs a display title with a limit value, both strings that default to empty, and prints them as
 * [title: limit].
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;

public class ObjLimit implements Serializable{

	private static final long serialVersionUID = 1L;
	String title = "";
	String limit = "";

	@Override
	public String toString() {
		return "[" + title + ": " + limit + "]";
	}
}
