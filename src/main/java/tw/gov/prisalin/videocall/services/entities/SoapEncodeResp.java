/*
 * Reply holding the encoded SOAP string and the Handler it came from; both start null.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Handler;

public class SoapEncodeResp {
	private Handler fromHandler;
	private String soap;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public String getSoap() {
		return soap;
	}

	public void setSoap(String soap) {
		this.soap = soap;
	}
}
