/*
 * Reply carrying the dialled number as outphone and the Handler it came from.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Handler;

public class OutGogingCallReceiverResp {
	private Handler fromHandler;
	private String outphone;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public String getOutphone() {
		return outphone;
	}

	public void setOutphone(String outphone) {
		this.outphone = outphone;
	}
}
