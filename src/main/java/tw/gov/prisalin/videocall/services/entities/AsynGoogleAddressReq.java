/*
 * Parcelable request carrying a Location to be turned into an address, plus the integer id of the
 * handler that should get the reply. The service resolves that id through EventHandler.getHandler.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class AsynGoogleAddressReq implements Parcelable {

	public static final Parcelable.Creator<AsynGoogleAddressReq> CREATOR = new Parcelable.Creator<AsynGoogleAddressReq>() {

		@Override
		public AsynGoogleAddressReq createFromParcel(Parcel source) {
			return new AsynGoogleAddressReq(source);
		}

		@Override
		public AsynGoogleAddressReq[] newArray(int size) {
			return new AsynGoogleAddressReq[size];
		}
	};

	/**
	 * Stays 0 when never set, so the reply goes to whatever handler is registered under id 0.
	 */
	private int toHandler;
	private Location location;

	public AsynGoogleAddressReq() {
	}

	/**
	 * Fields are read back in the order writeToParcel writes them: the id first, then the
	 * location.
	 */
	private AsynGoogleAddressReq(Parcel in) {
		toHandler = in.readInt();
		// Location's class loader is passed so the nested Parcelable can be rebuilt; a null
		// location reads back as null.
		location = in.readParcelable(Location.class.getClassLoader());
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeParcelable(location, flags);
	}
}
