/*
 * Reply object holding the last outgoing call record together with the Handler it came from.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Bundle;
import android.os.Handler;

/**
 * callRecord is OutGoingRecord.outgoingRecord(): number, date and duration of the last outgoing
 * call, or null when there is none.
 */
public class AsynGetPhoneCallInfoResp {
	private Handler fromHandler;
	/**
	 * May be null, so check it before reading the number, date and duration keys.
	 */
	private Bundle callRecord;

	public Handler getFromHandler() {
		return fromHandler;
	}

	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public Bundle getCallRecord() {
		return callRecord;
	}

	public void setCallRecord(Bundle callRecord) {
		this.callRecord = callRecord;
	}
}
