/*
 * Parcelable request for a location fix, flattened to two ints so that it fits in an Intent extra.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * timeout is the oldest fix, in ms, that LocateService accepts (0 or less: any age); toHandler is
 * the id of the handler the reply goes to.
 */
public class LocateReq implements Parcelable {

	public static final Parcelable.Creator<LocateReq> CREATOR = new Parcelable.Creator<LocateReq>() {

		@Override
		public LocateReq createFromParcel(Parcel source) {
			return new LocateReq(source);
		}

		@Override
		public LocateReq[] newArray(int size) {
			return new LocateReq[size];
		}
	};

	/**
	 * Both fields default to 0, so a request whose timeout is never set accepts a fix of any age.
	 */
	private int timeout;
	private int toHandler;

	public LocateReq() {
	}

	/**
	 * Must read timeout and then toHandler, matching writeToParcel; since both are ints, swapping
	 * the order would silently exchange the two values.
	 */
	private LocateReq(Parcel in) {
		timeout = in.readInt();
		toHandler = in.readInt();
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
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
		dest.writeInt(timeout);
		dest.writeInt(toHandler);
	}
}
