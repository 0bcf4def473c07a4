package tw.gov.prisalin.videocall.modules.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParamInfo implements Parcelable {

	public static final Parcelable.Creator<ParamInfo> CREATOR = new Parcelable.Creator<ParamInfo>() {

		@Override
		public ParamInfo createFromParcel(Parcel source) {
			return new ParamInfo(source);
		}

		@Override
		public ParamInfo[] newArray(int size) {
			return new ParamInfo[size];
		}
	};

	private String tag;
	private String text;
	private ArrayList<NameSpace> nameSpaces = null;

	public ParamInfo() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: tag, text, then the list. Changing
	 * one order without the other misreads the parcel.
	 */
	private ParamInfo(Parcel in) {
		tag = in.readString();
		text = in.readString();
		// NameSpace's class loader lets the list elements be rebuilt; a null list written by
		// writeList comes back as null.
		nameSpaces = in.readArrayList(NameSpace.class.getClassLoader());
	}

	public ParamInfo(String tag, String text, ArrayList<NameSpace> nameSpaces) {
		this.tag = tag;
		this.text = text;
		this.nameSpaces = nameSpaces;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes by the caller show up here.
	 */
	public ArrayList<NameSpace> getNameSpaces() {
		return this.nameSpaces;
	}

	public void setNameSpaces(ArrayList<NameSpace> nameSpaces) {
		this.nameSpaces = nameSpaces;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 *
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May
	 *            be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tag);
		dest.writeString(text);
		dest.writeList(nameSpaces);
	}
}
