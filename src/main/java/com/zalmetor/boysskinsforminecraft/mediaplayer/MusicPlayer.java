/*
 * A MediaPlayer subclass that plays a list of Sound items from the app's assets, keeping an index
 * into that list, a repeat mode and a shuffle flag. init picks and starts a track, while next,
 * back and onCompletion move the index and call loadTrack, which starts playback only if the
 * static started flag is set. Each load reads title, artist and cover art through a
 * MediaMetadataRetriever into one RemoteViews, which serves as the expanded notification on API 16
 * and up. Broadcasts from the notification buttons reach SwitchButtonListener, which forwards them
 * through a static reference to the OnButtonsClickListener methods. setSounds with a non-empty
 * list and setMusicPlayerListener must come before playback calls, since the listener is called
 * without null checks.
 */
package com.zalmetor.boysskinsforminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalmetor.boysskinsforminecraft.R;
import com.zalmetor.boysskinsforminecraft.activities.MediaPlayerActivity;
import com.zalmetor.boysskinsforminecraft.db.tables.items.Sound;
import com.zalmetor.boysskinsforminecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Used to open assets, look up the notification service and build the RemoteViews.
     */
    private final Context context;
    /**
     * Playlist that currentSound indexes; it starts empty until setSounds replaces it.
     */
    private List<Sound> sounds;

    /**
     * Broadcast actions attached to the notification buttons and matched in
     * SwitchButtonListener.onReceive.
     */
    public static final String WIDGET_BUTTON = "com.zalmetor.boysskinsforminecraft.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.zalmetor.boysskinsforminecraft.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "com.zalmetor.boysskinsforminecraft.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "com.zalmetor.boysskinsforminecraft.WIDGET_BUTTON_CLOSE";

    /**
     * Filled from the track metadata; setName swaps empty values for placeholders and builds name
     * as "artist - track".
     */
    private String track;
    private String artist;
    private String name;

    /**
     * Built by addNotification16 and posted again unchanged by startPlay and stopPlay under the
     * same id 0.
     */
    private Notification musicNotification;
    private NotificationManager mNotificationManager;

    private MusicPlayerListener musicPlayerListener;

    /**
     * Static so the static receiver can read it to choose between play and pause; it also decides
     * whether loadTrack starts the new track.
     */
    private static boolean started;

    private int currentSound = 0;

    /**
     * Holds one of the three constants below; set through setRepeateMode so looping stays in step
     * with it.
     */
    private int repeateMode = NO_REPEATE;
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    /**
     * When true, next, back and onCompletion pick a random index, which can be the current one
     * again.
     */
    public boolean shuffleEnabled = false;

    private Random r = new Random();

    /**
     * Wires the completion callback, hands this instance to the receiver, and builds the content
     * intent and notification layout once for reuse.
     */
    public MusicPlayer(Context context) {
        super();
        this.context = context;

        mNotificationManager =
                (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);

        sounds = new ArrayList<>();

        // Looping stays off so onCompletion fires at track end; only SINGLE_TRACK_REPEATE turns it
        // on through setRepeateMode.
        setLooping(false);

        setOnCompletionListener(this);

        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The listener slot is static, so the most recently constructed MusicPlayer receives the
        // button actions.
        SwitchButtonListener.setListener(this);
        context.registerReceiver(switchButtonListener,
                new IntentFilter());

        // The content intent reopens MediaPlayerActivity with its parent stack;
        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent rather than making a new
        // one.
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // One RemoteViews is reused across tracks; loads update its cover and texts, and
        // play-state changes swap the play button image.
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);

    }

    private PendingIntent resultPendingIntent;

    private RemoteViews view;

    /**
     * Runs at track end only when not in single-track repeat, because that mode loops natively.
     * Shuffle takes priority over repeat mode. Example with three sounds at index 2: NO_REPEATE
     * moves to 0 with started cleared, so track 0 is prepared but silent, while REPEATE_ALL moves
     * to 0 and keeps playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                currentSound = r.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:
                        if (currentSound < sounds.size() - 1) {
                            ++currentSound;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // End of the list: go back to the first track without playing it
                            currentSound = 0;
                            // Clearing started before loadTrack keeps it from calling start(), so
                            // playback halts at the first track.
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            ++currentSound;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Stores the given list as the playlist; currentSound is left unchanged.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by sound id; the first match sets currentSound, and with no match the index
     * stays where it was.
     */
    private void getSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Kept between loads so getMediaMetadataRetriever can expose it; each load releases the
     * previous one first.
     */
    private MediaMetadataRetriever mmr;

    /**
     * Opens the asset named by the current Sound's value, reads metadata, then re-prepares the
     * player synchronously and refreshes the notification layout. Because it starts only when
     * started is set, a track change keeps a playing player playing and a paused one paused.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd=context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();

        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // setDataSource is only allowed in the idle state, so reset() is needed after the previous
        // track was prepared or played.
        reset();

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closed only after both the retriever and the player have been given the descriptor.
        afd.close();

        prepare();

        setName();

        // With no embedded picture, the cover falls back to the music_disk drawable.
        byte[] artBytes =  mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        if (started) {
            start();
        }
    }

    /**
     * A null or empty id keeps the current index. Unlike loadTrack it does not call reset(), so
     * the player must already be idle, and it always starts playback, which also posts the
     * notification.
     */
    public void init(String id) throws IOException {
        if (!TextUtils.isEmpty(id)) {
            getSound(id);
        }

        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();

        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        setName();

        byte[] artBytes =  mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        this.prepare();
        // Full volume on both the left and right channels.
        this.setVolume(1, 1);

        start();
    }

    /**
     * The returned retriever is released on the next load, so callers should not keep it past a
     * track change.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Also writes the placeholders back into artist and track, so the notification texts show them
     * too. Example: artist null, track "Song" gives "Unknown artist - Song".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }

        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }

        this.name = artist + " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE turns on native looping; any other value, unknown ones included,
     * turns it off. With an unknown value and no shuffle, onCompletion matches no case and does
     * nothing.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Works apart from the repeat mode, but onCompletion ignores it under single-track repeat
     * because it returns early there.
     */
    public void enableShuffleRepeate(boolean enable) {
        this.shuffleEnabled = enable;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }



    /**
     * Posts a plain notification before API 16 and the button layout from 16 on, then sets started
     * so the receiver's play button next means pause.
     */
    @Override
    public void start() {
        super.start();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }

        started = true;
    }

    /**
     * Each button gets a broadcast PendingIntent with request code 0; their different actions keep
     * them apart. Notification id 0 makes each post replace the last.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);


        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);


        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);


        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);


        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();

        // The player is running here, so the toggle button shows the pause image.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);

        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Pre-API-16 variant: a plain ongoing notification with no buttons, opening the player screen
     * when tapped.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Removes the notification before stopping and resets the toggle image so a later notification
     * opens in the play state.
     */
    @Override
    public void stop() {
        mNotificationManager.cancelAll();

        super.stop();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Used for the close button: unlike stopPlay it cancels the notification, then tells the
     * listener to show its play control.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Ignores repeat mode and wraps at the end; with three sounds, index 2 goes to 0. The listener
     * is told even if loading failed.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            ++currentSound;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Wraps at the start; with three sounds, index 0 goes to 2.
     */
    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else if (currentSound > 0) {
            --currentSound;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Calls super.start() to resume without rebuilding the notification; it re-posts the stored
     * one with the pause image instead.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Calls super.pause() so the notification is not cancelled as in pause(); it is re-posted
     * showing the play image.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onStateChanged gets true when the play control should be visible (paused) and false while
     * playing.
     */
    public interface MusicPlayerListener {
        void onTrackChanged();
        void onStateChanged(boolean playIsVisible);
    }

    /**
     * Static nested receiver, so it can be created without a MusicPlayer instance; it reaches the
     * player only through the static clickListener and the outer static started flag.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button toggles on started: it pauses when playing and resumes otherwise.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else
            if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else
            if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else
            if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

}
