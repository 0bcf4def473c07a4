// Small stand-in replacement of the Linphone SDK for this app (own code, written from the app's calls).
package org.linphone.mediastream.video.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** The view layouts use for the camera preview and the remote video (a plain TextureView here). */
public class CaptureTextureView extends TextureView {
	public CaptureTextureView(Context context) {
		super(context);
	}

	public CaptureTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptureTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
