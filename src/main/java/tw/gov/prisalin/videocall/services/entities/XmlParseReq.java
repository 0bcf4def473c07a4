/*
 * Parcelable request for the XML parsing service: the id of the reply handler, the tag names to
 * look for, and the document text.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * tags are the element names whose text XmlParseService reads from xml.
 */
public class XmlParseReq implements Parcelable {

	public static final Parcelable.Creator<XmlParseReq> CREATOR = new Parcelable.Creator<XmlParseReq>() {

		@Override
		public XmlParseReq createFromParcel(Parcel source) {
			return new XmlParseReq(source);
		}

		@Override
		public XmlParseReq[] newArray(int size) {
			return new XmlParseReq[size];
		}
	};

	private int toHandler;
	private ArrayList<String> tags = null;
	private String xml;

	public XmlParseReq() {
	}

	/**
	 * Reads in write order: id, then tags, then xml.
	 */
	private XmlParseReq(Parcel in) {
		toHandler = in.readInt();
		// createStringArrayList pairs with writeStringList; a null tags list is written as a null
		// marker and comes back null.
		tags = in.createStringArrayList();
		xml = in.readString();
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeStringList(tags);
		dest.writeString(xml);
	}
}
