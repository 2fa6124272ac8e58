/*
 * Gets the shared player from MusicPlayerHelper, creating it on first use, and fills it with one
 * Sound per file in the sounds asset folder only when it is empty. It then registers itself as the
 * listener, so the player's track and state callbacks redraw the labels. Each button calls into
 * the player and then redraws the mode labels from the player's own getters, so the screen never
 * holds its own copy of the repeat or shuffle mode.
 */
package com.zalmetor.boysskinsforminecraft.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalmetor.boysskinsforminecraft.R;
import com.zalmetor.boysskinsforminecraft.db.tables.items.Sound;
import com.zalmetor.boysskinsforminecraft.mediaplayer.MusicPlayer;
import com.zalmetor.boysskinsforminecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: fills the app-wide MusicPlayer with the asset sounds and starts it, then shows
 * its track and takes play/pause, repeat and shuffle presses. Opened again from the notification,
 * it only attaches itself to the player that is already going.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * The asset folder that is listed for sounds. Each Sound's id is the bare file name and its
     * value is this folder plus that name, e.g. sounds/tone_1.ogg.
     */
    private static final String SOUNDS = "sounds";

    /**
     * Indexed by MusicPlayer's repeat modes.
     */
    private static final String[] REPEATE_WORDS = {"Repeat: off", "Repeat: track", "Repeat: all"};

    private MusicPlayer musicPlayer;

    private TextView trackTitle;
    private TextView trackArtist;
    private Button playButton;
    private Button repeateButton;
    private Button shuffleButton;

    /**
     * Holds the last argument given to onStateChanged. The play button reads it to choose between
     * startPlay and stopPlay.
     */
    private boolean playIsVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        trackTitle = findViewById(R.id.trackTitle);
        trackArtist = findViewById(R.id.trackArtist);
        playButton = findViewById(R.id.playButton);
        repeateButton = findViewById(R.id.repeateButton);
        shuffleButton = findViewById(R.id.shuffleButton);

        // Only the first opening creates the player, so a later opening reuses it instead of
        // replacing it.
        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();

        // Filling and init run only for an empty player, so a reopened screen leaves the current
        // list and track alone. If listing the assets throws, the player stays empty and the error
        // is only printed.
        if (musicPlayer.isEmpty()) {
            try {
                List<Sound> sounds = new ArrayList<>();
                for (String file : getAssets().list(SOUNDS)) {
                    sounds.add(new Sound(file, SOUNDS + "/" + file));
                }
                musicPlayer.setSounds(sounds);
                musicPlayer.init(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Registration comes after the player is filled, so the three calls below draw the current
        // track, button and modes directly.
        musicPlayer.setMusicPlayerListener(this);

        onTrackChanged();
        // A playing player must show Pause, so the flag passed is the negation of isPlaying.
        onStateChanged(!musicPlayer.isPlaying());
        showModes();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playIsVisible) {
                    musicPlayer.startPlay();
                } else {
                    musicPlayer.stopPlay();
                }
            }
        });
        repeateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the mode through the array's indices: 0 to 1, 1 to 2, then 2 back to 0.
                // The player's repeat modes must therefore line up with the three words.
                musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % REPEATE_WORDS.length);
                showModes();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
                showModes();
            }
        });
    }

    private void showModes() {
        repeateButton.setText(REPEATE_WORDS[musicPlayer.getRepeateMode()]);
        shuffleButton.setText(musicPlayer.isShuffleEnabled() ? "Shuffle: on" : "Shuffle: off");
    }

    @Override
    public void onTrackChanged() {
        // Title and artist come from the player's retriever. A missing tag yields null, which
        // setText shows as empty text.
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        trackTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        trackArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
    }

    @Override
    public void onStateChanged(boolean playIsVisible) {
        this.playIsVisible = playIsVisible;
        playButton.setText(playIsVisible ? "Play" : "Pause");
    }
}
