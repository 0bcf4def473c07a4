/*
 * A process-wide registry maps integer ids to Handlers, so a request can carry a plain int through
 * an Intent and the service can still find where to reply. Both accessors lock on the class, so
 * registration and lookup may run on different threads.
 */
package tw.gov.prisalin.videocall;

import android.os.Handler;
import android.util.SparseArray;

/**
 * Where the services answer. TimerService, NpaLocateService and LocationService report to
 * mainActivityHandler; the other services look the requester's handler up by the id it put in its
 * request (toHandler). The String keys name the Intent extras that carry each service's request.
 */
public class EventHandler {

	public static final String asynGoogleAddressService = "asynGoogleAddressService";
	public static final String locateService = "locateService";
	public static final String outgoingCallReceiverService = "outgoingCallReceiverService";
	public static final String soapEncodeService = "soapEncodeService";
	public static final String xmlParseService = "xmlParseService";

	public static Handler mainActivityHandler = null;

	/**
	 * Keyed by the id a requester puts in its request's toHandler field; a later setHandler with
	 * the same id replaces the earlier handler.
	 */
	private static final SparseArray<Handler> handlers = new SparseArray<Handler>();

	/**
	 * Registers handler under id; a null handler removes the id.
	 */
	public static synchronized void setHandler(int id, Handler handler) {
		if (handler == null) {
			handlers.remove(id);
		} else {
			handlers.put(id, handler);
		}
	}

	/**
	 * Returns null for an id nobody registered. Services call this from their worker threads too.
	 */
	public static synchronized Handler getHandler(int id) {
		return handlers.get(id);
	}
}
