/*
 * Parcelable pair of prefix and URI, so that namespace lists can travel inside SoapEncodeReq
 * through an Intent. writeToParcel and the private Parcel constructor must keep the same field
 * order: prefix first, then uri.
 */
package tw.gov.prisalin.videocall.modules.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One namespace declaration, written as xmlns:prefix="uri" (xmlns="uri" when prefix is empty).
 */
public class NameSpace implements Parcelable {

	/**
	 * The platform rebuilds instances from a Parcel through this public static field, which must
	 * keep the name CREATOR.
	 */
	public static final Parcelable.Creator<NameSpace> CREATOR = new Parcelable.Creator<NameSpace>() {

		@Override
		public NameSpace createFromParcel(Parcel source) {
			return new NameSpace(source);
		}

		@Override
		public NameSpace[] newArray(int size) {
			return new NameSpace[size];
		}
	};

	private String prefix;
	private String uri;

	/**
	 * Leaves both fields null; SoapPart writes a null prefix as a default xmlns and a null URI as
	 * an empty value.
	 */
	public NameSpace() {
	}

	private NameSpace(Parcel in) {
		prefix = in.readString();
		uri = in.readString();
	}

	public NameSpace(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(prefix);
		dest.writeString(uri);
	}
}
