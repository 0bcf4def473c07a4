/*
 * Parses an XML string into a DOM held by the instance, then returns the text of the k-th element
 * with a given tag name. parse must succeed before getTagText returns anything, and each
 * successful parse replaces the previous document.
 */
package tw.gov.prisalin.videocall.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlParser {
    private Document doc;

    public XmlParser() {
    }

    public void parse(String strXml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 不解析外部實體，平台不支援時略過
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        // A parse that throws leaves doc unchanged, so later lookups still read the last document
        // that parsed.
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The text is read as characters, so the prolog's encoding does not matter. Parse errors go
        // to the caller.
        doc = db.parse(new InputSource(new StringReader(strXml)));

    }
    public String getTagText(String tagName, int k) {
        String text = null;
        if (doc == null) {
            System.out.println("Xml Parser : doc==null");
            return null;
        }
        // Elements are counted in document order from 0; a k out of range gives a null node and so
        // a null result. Example: in <a><b>x</b><b>y</b></a>, tag "b" with k=1 returns "y".
        Node node = doc.getElementsByTagName(tagName).item(k);
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Only the first child is read: <b>x<i/>y</b> returns "x", and an empty element or
                // one whose first child is a comment returns null.
                Node child = node.getFirstChild();
                if (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        text = child.getNodeValue();
                    }
                }
            }
        }
        return text;
    }

}
