// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.mediastream.video;

/** A remote-video window handle. This stand-in shows no video; the app only names the type. */
public class AndroidVideoWindowImpl {
}
