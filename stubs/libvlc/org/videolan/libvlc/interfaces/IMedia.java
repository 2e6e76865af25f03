/* Stand-in for libVLC's IMedia (org.videolan.android:libvlc-all 3.6): the members VlcEngine reads. */
package org.videolan.libvlc.interfaces;

/**
 * Declares track, statistics and state types for media, but, unlike libVLC's own IMedia, no
 * parsing, metadata or event-listener methods.
 */
public interface IMedia {

    /** libvlc_state_t values, as getPlayerState() gives them. */
    class State {
        public static final int NothingSpecial = 0;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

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
