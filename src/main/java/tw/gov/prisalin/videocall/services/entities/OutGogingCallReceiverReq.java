/*
 * Parcelable request that holds only the integer id of the handler outgoing-call notices should
 * reach, written and read back as a single int.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class OutGogingCallReceiverReq implements Parcelable {

	public static final Parcelable.Creator<OutGogingCallReceiverReq> CREATOR = new Parcelable.Creator<OutGogingCallReceiverReq>() {

		@Override
		public OutGogingCallReceiverReq createFromParcel(Parcel source) {
			return new OutGogingCallReceiverReq(source);
		}

		@Override
		public OutGogingCallReceiverReq[] newArray(int size) {
			return new OutGogingCallReceiverReq[size];
		}
	};

	/**
	 * Stays 0 when never set; the id is looked up in EventHandler, where an id nobody registered
	 * gives null.
	 */
	private int toHandler;

	public OutGogingCallReceiverReq() {
	}

	private OutGogingCallReceiverReq(Parcel in) {
		toHandler = in.readInt();
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
	}
}
