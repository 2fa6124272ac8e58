/*
 * Playback control callbacks; MusicPlayer implements them and its nested broadcast receiver calls
 * them when notification buttons are pressed.
 */
package com.zalmetor.boysskinsforminecraft.interfaces;

public interface OnButtonsClickListener {

    void next();

    void back();

    void startPlay();

    void stopPlay();

    void pause();

}
