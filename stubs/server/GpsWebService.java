/*
 * Stand-in for the dispatch centre's GPS web service (the SOAP 1.2 endpoint that
 * services/LocationService posts InsertGPSDataIntoDB to). Not the real service: a single-file
 * program on this machine's loopback.
 *
 *   java stubs/server/GpsWebService.java [port]      (default 8091)
 *   URL: http://127.0.0.1:PORT/GpsWebService.asmx    (R.string.longstr1)
 *
 * Each POST must hold a soap12 Envelope whose Body has InsertGPSDataIntoDB (namespace
 * http://tempuri.org/) with strPhone_No, strApp_Lat, strApp_Lon, strRadius and uKey; lat, lon and
 * radius must be numbers. The row is kept in memory, printed as one line, and the answer is an
 * InsertGPSDataIntoDBResponse with the row count. Anything else gets HTTP 500 and a SOAP fault.
 * GET lists the stored rows as text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class GpsWebService {

	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final String TEMPURI = "http://tempuri.org/";
	static final String[] FIELDS = { "strPhone_No", "strApp_Lat", "strApp_Lon", "strRadius", "uKey" };
	static final List<String[]> rows = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/GpsWebService.asmx", GpsWebService::handle);
		server.start();
		System.out.println("GpsWebService listening on http://127.0.0.1:" + port + "/GpsWebService.asmx");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				StringBuilder sb = new StringBuilder();
				synchronized (rows) {
					for (String[] row : rows) {
						sb.append(String.join("\t", row)).append('\n');
					}
				}
				reply(ex, 200, "text/plain; charset=utf-8", sb.toString());
				return;
			}
			String[] row;
			try {
				row = parse(ex.getRequestBody().readAllBytes());
			} catch (Exception e) {
				reply(ex, 500, "application/soap+xml; charset=utf-8", envelope("<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
						+ "<soap:Reason><soap:Text xml:lang=\"en\">" + esc(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>"));
				return;
			}
			int count;
			synchronized (rows) {
				rows.add(row);
				count = rows.size();
			}
			System.out.println("row " + count + ": " + String.join(" | ", row));
			reply(ex, 200, "application/soap+xml; charset=utf-8", envelope("<InsertGPSDataIntoDBResponse xmlns=\"" + TEMPURI
					+ "\"><InsertGPSDataIntoDBResult>" + count + "</InsertGPSDataIntoDBResult></InsertGPSDataIntoDBResponse>"));
		} finally {
			ex.close();
		}
	}

	/** Returns the five fields in FIELDS order; throws with the reason when the request is malformed. */
	static String[] parse(byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new DefaultHandler());
		Document doc = db.parse(new ByteArrayInputStream(body));
		Element env = doc.getDocumentElement();
		if (!SOAP12.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName())) {
			throw new Exception("not a SOAP 1.2 envelope");
		}
		NodeList calls = env.getElementsByTagNameNS(TEMPURI, "InsertGPSDataIntoDB");
		if (calls.getLength() != 1) {
			throw new Exception("no InsertGPSDataIntoDB in the body");
		}
		Element call = (Element) calls.item(0);
		String[] row = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			NodeList l = call.getElementsByTagNameNS(TEMPURI, FIELDS[i]);
			String v = l.getLength() == 1 ? l.item(0).getTextContent().trim() : "";
			if (v.isEmpty()) {
				throw new Exception("missing " + FIELDS[i]);
			}
			row[i] = v;
		}
		for (int i = 1; i <= 3; i++) {
			try {
				Double.parseDouble(row[i]);
			} catch (NumberFormatException e) {
				throw new Exception(FIELDS[i] + " is not a number");
			}
		}
		return row;
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
