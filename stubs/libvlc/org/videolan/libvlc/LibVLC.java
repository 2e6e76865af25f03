/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all 3.6), which loads native libraries
 * that cannot run on the JVM. It keeps the options it is given; it decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
