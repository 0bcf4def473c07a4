/*
 * Reply holding the resolved Address and the Handler it came from; both fields start null.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.location.Address;
import android.os.Handler;

public class AsynGoogleAddressResp {
	private Handler fromHandler;
	private Address address;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
