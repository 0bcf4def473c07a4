/*
 * Prints the reported GSM signal strength, and a value derived from it, to standard output on each
 * change.
 */
package tw.gov.prisalin.videocall.util;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class MyPhoneStateListener extends PhoneStateListener{

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        int signal = signalStrength.getGsmSignalStrength();
        System.out.println("\u8a0a\u865f\u5f37\u5ea6:" + signal);
        // Derived as 2 * signal - 113, so a reading of 20 prints -73.
        System.out.println("\u624b\u6a5f\u8a0a\u865f\u5f37\u5ea6:" + (2 * signal - 113));
    }
}
