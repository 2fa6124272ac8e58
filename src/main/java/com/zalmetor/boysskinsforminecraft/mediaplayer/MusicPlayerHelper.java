/*
 * Holds one process-wide MusicPlayer in a static field; initMusicPlayer must run first, and
 * calling it again replaces the instance.
 */
package com.zalmetor.boysskinsforminecraft.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }
}
