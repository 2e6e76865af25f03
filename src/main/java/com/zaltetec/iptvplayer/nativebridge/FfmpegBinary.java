package com.zaltetec.iptvplayer.nativebridge;

import android.content.Context;

import java.io.File;

/**
 * Locates the ffmpeg executable shipped as libffmpeg.so in the app's
 * native library directory.
 */
final class FfmpegBinary {
    private FfmpegBinary() {}

    /**
     * Path only. Whether the file exists and can run is checked by isAvailable.
     */
    static String path(Context ctx) {
        return ctx.getApplicationInfo().nativeLibraryDir + "/libffmpeg.so";
    }

    static boolean isAvailable(Context ctx) {
        File bin = new File(path(ctx));
        return bin.exists() && bin.canExecute();
    }
}
