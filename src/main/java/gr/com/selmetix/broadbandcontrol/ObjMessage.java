/*
 * Serializable record of a message with a title, subtitle, full text and long timestamp, all set
 * once in the constructor; toString lists every field by name.
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;

public class ObjMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	String title;
	String subtitle;
	String fulltext;
	long timestamp;
	
	public ObjMessage(String title, String subtitle, String fulltext,
			long timestamp) {
		this.title = title;
		this.subtitle = subtitle;
		this.fulltext = fulltext;
		this.timestamp = timestamp;
	}

	public String toString() {
		return "title: " + title + ", subtitle: " + subtitle + ", fulltext: " + fulltext + ", timestamp: " + timestamp;
	}
}
