/*
 * Serializable record of one SMS holding its sender, body text and long timestamp, taken from the
 * constructor arguments; toString prints all three.
 */
package gr.com.selmetix.broadbandcontrol;

import java.io.Serializable;

public class ObjSMS implements Serializable {

	private static final long serialVersionUID = 1L;
	String from;
	String body;
	long timestamp;
	
	public ObjSMS(String sms_phone, String sms_body, long sms_time) {
		from = sms_phone;
		body = sms_body;
		timestamp = sms_time;
	}

	public String toString() {
		return "from: " + from + ", body: " + body + ", timestamp: " + timestamp;
	}

}
