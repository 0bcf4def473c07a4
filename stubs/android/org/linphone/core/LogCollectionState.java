// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.core;

/**
 * Only Disabled and Enabled exist here; the SDK's enum also has EnabledWithoutPreviousLogHandler.
 */
public enum LogCollectionState {
	Disabled, Enabled
}
