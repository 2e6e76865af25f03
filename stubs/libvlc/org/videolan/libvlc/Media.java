/*
 * Stand-in for libVLC's Media (org.videolan.android:libvlc-all 3.6): keeps its address and options,
 * and reports no tracks, since nothing is decoded.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hwDecoderEnabled;
    boolean hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void addOption(String option) {
        options.add(option);
    }

    @Override public int getTrackCount() { return 0; }
    @Override public Track getTrack(int index) { return null; }
    @Override public Stats getStats() { return null; }
    @Override public void release() { }
}
