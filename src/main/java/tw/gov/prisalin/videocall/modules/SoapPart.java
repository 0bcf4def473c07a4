/*
 * Collects the envelope settings through setters and turns them into one XML string in encode,
 * writing namespace declarations and text through shared helpers that escape values. The
 * envelope's prefix is taken from its qualified name and reused for the Header and Body elements.
 * Setters may be called in any order, but encode needs the namespace and name set first. The lists
 * are kept by reference, so changes made to them after setParams or setNameSpaces show up in the
 * next encode.
 */
package tw.gov.prisalin.videocall.modules;

import java.util.ArrayList;

import tw.gov.prisalin.videocall.modules.entities.NameSpace;
import tw.gov.prisalin.videocall.modules.entities.ParamInfo;

/**
 * Builds a SOAP envelope as text, e.g. with namespaceUri http://www.w3.org/2003/05/soap-envelope,
 * qualifiedName soap12:Envelope, method M and methodNamespace N:
 * &lt;soap12:Envelope xmlns:soap12="..."&gt;&lt;soap12:Body&gt;&lt;M xmlns="N"&gt;&lt;tag&gt;text&lt;/tag&gt;...
 * soapHeader and soapBody are raw XML put into Header and at the start of Body; param texts are
 * escaped.
 */
public class SoapPart {

	private String namespaceUri;
	private String qualifiedName;
	private String soapHeader;
	private String soapBody;
	private ArrayList<NameSpace> nameSpaces;
	private String method;
	private String methodNamespace;
	private ArrayList<ParamInfo> params;

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public void setSoapHeader(String soapHeader) {
		this.soapHeader = soapHeader;
	}

	public void setSoapBody(String soapBody) {
		this.soapBody = soapBody;
	}

	public void setNameSpaces(ArrayList<NameSpace> nameSpaces) {
		this.nameSpaces = nameSpaces;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setMethodNamespace(String methodNamespace) {
		this.methodNamespace = methodNamespace;
	}

	public void setParams(ArrayList<ParamInfo> params) {
		this.params = params;
	}

	/**
	 * Throws IllegalStateException when the envelope's namespace or name is missing.
	 */
	public String encode() {
		if (namespaceUri == null || qualifiedName == null || qualifiedName.length() == 0) {
			throw new IllegalStateException("envelope namespace or name missing");
		}
		// A prefix exists only when colon > 0; a name with no colon, or one starting with a colon,
		// gives an empty prefix and unprefixed Header and Body elements.
		int colon = qualifiedName.indexOf(':');
		String prefix = colon > 0 ? qualifiedName.substring(0, colon) : "";
		String p = colon > 0 ? prefix + ":" : "";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append('<').append(qualifiedName);
		// With an empty prefix the envelope namespace is declared as the default xmlns.
		appendNameSpace(sb, prefix, namespaceUri);
		appendNameSpaces(sb, nameSpaces);
		sb.append('>');
		if (soapHeader != null) {
			// Written only when soapHeader is not null; an empty string still yields an empty
			// Header element.
			sb.append('<').append(p).append("Header>").append(soapHeader).append("</").append(p).append("Header>");
		}
		sb.append('<').append(p).append("Body>");
		if (soapBody != null) {
			sb.append(soapBody);
		}
		if (method != null) {
			sb.append('<').append(method);
			if (methodNamespace != null) {
				// An empty prefix makes the method namespace the default namespace for the method
				// element and its children.
				appendNameSpace(sb, "", methodNamespace);
			}
			sb.append('>');
			if (params != null) {
				for (ParamInfo param : params) {
					// Param tag names are written as given; only the texts and namespace URIs go
					// through escape.
					sb.append('<').append(param.getTag());
					appendNameSpaces(sb, param.getNameSpaces());
					sb.append('>').append(escape(param.getText())).append("</").append(param.getTag()).append('>');
				}
			}
			sb.append("</").append(method).append('>');
		}
		// The closing tag repeats qualifiedName in full, for example </soap12:Envelope>.
		sb.append("</").append(p).append("Body></").append(qualifiedName).append('>');
		return sb.toString();
	}

	private static void appendNameSpaces(StringBuilder sb, ArrayList<NameSpace> list) {
		if (list != null) {
			for (NameSpace ns : list) {
				appendNameSpace(sb, ns.getPrefix(), ns.getUri());
			}
		}
	}

	private static void appendNameSpace(StringBuilder sb, String prefix, String uri) {
		sb.append(" xmlns");
		if (prefix != null && prefix.length() > 0) {
			sb.append(':').append(prefix);
		}
		sb.append("=\"").append(escape(uri)).append('"');
	}

	private static String escape(String text) {
		// A null text or URI becomes empty, so a param with null text yields an empty element such
		// as <tag></tag>.
		if (text == null) {
			return "";
		}
		// & is replaced first so the ampersands added by the later replacements are not escaped
		// again: a<b becomes a&lt;b, not a&amp;lt;b. Apostrophes are left as they are; attribute
		// values here are always written in double quotes.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
