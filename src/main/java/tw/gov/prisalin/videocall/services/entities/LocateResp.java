/*
 * Reply holding the Location found and the Handler it came from; both stay null until set.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.location.Location;
import android.os.Handler;

public class LocateResp {
	private Handler fromHandler;
	private Location location;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
