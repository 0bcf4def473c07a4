/*
 * Queries the call log content provider for outgoing calls only, newest first, and packs the first
 * row into a Bundle.
 */
package tw.gov.prisalin.videocall.modules;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;

import tw.gov.prisalin.videocall.MyApplication;

/**
 * Reads the last outgoing call from the call log.
 */
public class OutGoingRecord {

	/**
	 * Returns "number", "date" (ms) and "duration" (s) of the newest outgoing call, or null when
	 * there is none or the call log cannot be read (e.g. READ_CALL_LOG not granted).
	 */
	public Bundle outgoingRecord() {
		Cursor c = null;
		try {
			// The call type is bound as a selection argument, and sorting by DATE descending makes
			// the first row the most recent call.
			c = MyApplication.getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION },
					CallLog.Calls.TYPE + "=?", new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE) },
					CallLog.Calls.DATE + " DESC");
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			Bundle record = new Bundle();
			// Column indexes 0, 1 and 2 follow the projection order NUMBER, DATE, DURATION.
			record.putString("number", c.getString(0));
			record.putLong("date", c.getLong(1));
			record.putLong("duration", c.getLong(2));
			return record;
		} catch (SecurityException e) {
			return null;
		} finally {
			// The cursor is closed on every path, including the early return and the
			// SecurityException case.
			if (c != null) {
				c.close();
			}
		}
	}
}
