// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.mediastream;

/** Debug log lines, written to the Android log under the tag "Linphone". */
public final class Log {
	private Log() {
	}

	/**
	 * Only d exists here; the SDK's Log also offers i, w and e.
	 */
	public static void d(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append(sb.length() > 0 ? " " : "").append(o);
		}
		android.util.Log.d("Linphone", sb.toString());
	}
}
