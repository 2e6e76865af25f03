/* Stand-in for libVLC's DisplayManager (org.videolan.android:libvlc-all 3.6): only its type is used. */
package org.videolan.libvlc.util;

public class DisplayManager {
}
