/*
 * Reply holding the map from tag to text and the Handler it came from.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Handler;

import java.util.HashMap;

/**
 * values maps each tag that was found to its text; it is null when nothing was found.
 */
public class XmlParseResp {
	private Handler fromHandler;
	/**
	 * Check for null before calling get; on a non-null map, a missing key means that tag was not
	 * found.
	 */
	private HashMap<String, String> values;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public HashMap<String, String> getValues() {
		return values;
	}

	public void setValues(HashMap<String, String> values) {
		this.values = values;
	}
}
