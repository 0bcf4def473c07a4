/*
 * Parcelable copy of SoapPart's settings plus the reply handler id, so a caller can send a whole
 * envelope description to the encoding service in one Intent extra. The field order in
 * writeToParcel and in the private constructor must match exactly, so a new field has to go in at
 * the same position in both. The two lists are written with writeList, which records each
 * element's class so that element can be rebuilt with the class loader passed on read.
 */
package tw.gov.prisalin.videocall.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import tw.gov.prisalin.videocall.modules.entities.NameSpace;
import tw.gov.prisalin.videocall.modules.entities.ParamInfo;

/**
 * The parts SoapPart builds the envelope from: the envelope's namespace URI and qualified name
 * (e.g. soap12:Envelope), extra namespaces declared on it, optional raw header and body XML, and
 * the method element (name, its default namespace, one child per param).
 */
public class SoapEncodeReq implements Parcelable {

	public static final Parcelable.Creator<SoapEncodeReq> CREATOR = new Parcelable.Creator<SoapEncodeReq>() {

		@Override
		public SoapEncodeReq createFromParcel(Parcel source) {
			return new SoapEncodeReq(source);
		}

		@Override
		public SoapEncodeReq[] newArray(int size) {
			return new SoapEncodeReq[size];
		}
	};

	private int toHandler;
	private String namespaceUri;
	private String qualifiedName;
	private String soapHeader;
	private String soapBody;
	/**
	 * Null lists are allowed: writeList stores a null marker, readArrayList returns null, and
	 * SoapPart then writes no extra namespaces or no params.
	 */
	private ArrayList<NameSpace> nameSpaces = null;
	private String method;
	private String methodNamespace;
	private ArrayList<ParamInfo> params = null;

	public SoapEncodeReq() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private SoapEncodeReq(Parcel in) {
		toHandler = in.readInt();
		namespaceUri = in.readString();
		qualifiedName = in.readString();
		soapHeader = in.readString();
		soapBody = in.readString();
		// NameSpace's class loader lets each element's CREATOR be found; ParamInfo elements
		// likewise have to be something writeList can write and readArrayList can rebuild.
		nameSpaces = in.readArrayList(NameSpace.class.getClassLoader());
		method = in.readString();
		methodNamespace = in.readString();
		params = in.readArrayList(ParamInfo.class.getClassLoader());
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getSoapHeader() {
		return soapHeader;
	}

	public void setSoapHeader(String soapHeader) {
		this.soapHeader = soapHeader;
	}

	public String getSoapBody() {
		return soapBody;
	}

	public void setSoapBody(String soapBody) {
		this.soapBody = soapBody;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this request.
	 */
	public ArrayList<NameSpace> getNameSpaces() {
		return nameSpaces;
	}

	public void setNameSpaces(ArrayList<NameSpace> nameSpaces) {
		this.nameSpaces = nameSpaces;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethodNamespace() {
		return methodNamespace;
	}

	public void setMethodNamespace(String methodNamespace) {
		this.methodNamespace = methodNamespace;
	}

	public ArrayList<ParamInfo> getParams() {
		return params;
	}

	public void setParams(ArrayList<ParamInfo> params) {
		this.params = params;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeString(namespaceUri);
		dest.writeString(qualifiedName);
		dest.writeString(soapHeader);
		dest.writeString(soapBody);
		dest.writeList(nameSpaces);
		dest.writeString(method);
		dest.writeString(methodNamespace);
		dest.writeList(params);
	}
}
