/* Stand-in for libVLC's IMedia (org.videolan.android:libvlc-all 3.6): the members VlcEngine reads. */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    abstract class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public int type;
        public int id;
        public String codec;
        public String language;
    }

    class AudioTrack extends Track {
        public int channels;
    }

    class VideoTrack extends Track {
        public int width;
        public int height;
    }

    class Stats {
        public int displayedPictures;
        public int lostPictures;
    }

    int getTrackCount();
    Track getTrack(int index);
    Stats getStats();
    void release();
}
