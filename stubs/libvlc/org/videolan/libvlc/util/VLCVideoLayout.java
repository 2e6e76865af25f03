/* Stand-in for libVLC's VLCVideoLayout (org.videolan.android:libvlc-all 3.6): the frame it draws in. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
