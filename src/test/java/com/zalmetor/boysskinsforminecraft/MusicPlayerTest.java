/*
 * Each test builds MediaPlayerActivity, which fills and starts the shared player from the asset
 * sounds. It then drives the player by button clicks or by broadcasting the player's widget
 * actions. Each test checks the player's flags, the screen labels and the notification with id 0.
 * setUp fakes the media layer so every sound lasts DURATION ms, and maps each asset file to a
 * metadata source carrying a title and an artist. Time moves only when the main looper is idled,
 * so each broadcast and each track end is followed by an explicit idle.
 */
package com.zalmetor.boysskinsforminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmetor.boysskinsforminecraft.activities.MediaPlayerActivity;
import com.zalmetor.boysskinsforminecraft.db.tables.items.Sound;
import com.zalmetor.boysskinsforminecraft.mediaplayer.MusicPlayer;
import com.zalmetor.boysskinsforminecraft.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player's jobs, run through the app as it joins them: MediaPlayerActivity started under
 * Robolectric, and the notification's buttons pressed by their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * Every faked sound lasts 2000 ms, and idleToTrackEnd waits 100 ms beyond that.
     */
    private static final int DURATION = 2000;
    /**
     * Index i holds the title of tone_(i+1).ogg. The tests expect the first track played to be
     * tone_1.
     */
    private static final String[] TITLES = {"Tone 330 Hz", "Tone 440 Hz", "Tone 550 Hz"};
    private static final String ARTIST = "Sine Band";

    private Application context;
    private NotificationManager notificationManager;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notificationManager = context.getSystemService(NotificationManager.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Robolectric names a file-descriptor data source through this transform. Keying it on the
        // offset gives each asset file its own string, the same one used with addMetadata below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < TITLES.length; i++) {
            // The start offset of sound i's asset file is the part of the key that differs between
            // the three files.
            String source = "asset@" + context.getAssets().openFd(sound(i).getValue()).getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, TITLES[i]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        }
        // The helper's player outlives a test in Robolectric's sandbox: each test starts a new one.
        MusicPlayerHelper.initMusicPlayer(context);
    }

    /**
     * Builds the same Sound the activity builds for tone_(i+1).ogg: the id is the file name, the
     * value is sounds/ plus that name.
     */
    private static Sound sound(int i) {
        String file = "tone_" + (i + 1) + ".ogg";
        return new Sound(file, "sounds/" + file);
    }

    /**
     * setup runs create, start and resume, so the activity fills and starts the player. The helper
     * then returns that same shared player.
     */
    private MusicPlayer start() {
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        return MusicPlayerHelper.getMusicPlayer();
    }

    /**
     * The broadcast is handled on the main looper, so the idle must come before any assertion can
     * see the press.
     */
    private void press(String action) {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleToTrackEnd() {
        // Idling 2100 ms passes the completion at 2000 ms but stops short of a second one at 4000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    private String screen(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        // Id 0 is the notification id these tests read the player's notification from.
        return shadowOf(notificationManager).getNotification(0);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Checks that track i is the current one in the notification and on the screen. */
    private void assertTrack(int i) {
        // The notification text is the artist, a dash and the title, e.g. Sine Band - Tone 330 Hz
        // for track 0.
        assertEquals(ARTIST + " - " + TITLES[i], notificationText());
        assertEquals(TITLES[i], screen(R.id.trackTitle));
        assertEquals(ARTIST, screen(R.id.trackArtist));
    }

    @Test
    public void startPlaysTheFirstSoundWithItsNotificationAndScreen() {
        MusicPlayer player = start();

        assertTrue(player.isPlaying());
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals("Now playing:", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrack(0);
        assertEquals("Pause", screen(R.id.playButton));
    }

    @Test
    public void repeatAndShuffleButtonsStepThePlayersModes() {
        MusicPlayer player = start();

        // Three clicks step through SINGLE_TRACK_REPEATE, REPEATE_ALL and back to NO_REPEATE. Only
        // single-track repeat leaves the player looping.
        activity.findViewById(R.id.repeateButton).performClick();
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
        assertTrue(player.isLooping());
        assertEquals("Repeat: track", screen(R.id.repeateButton));
        activity.findViewById(R.id.repeateButton).performClick();
        assertEquals(MusicPlayer.REPEATE_ALL, player.getRepeateMode());
        assertFalse(player.isLooping());
        activity.findViewById(R.id.repeateButton).performClick();
        assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());

        activity.findViewById(R.id.shuffleButton).performClick();
        assertTrue(player.isShuffleEnabled());
        assertEquals("Shuffle: on", screen(R.id.shuffleButton));
        activity.findViewById(R.id.shuffleButton).performClick();
        assertFalse(player.isShuffleEnabled());
    }

    @Test
    public void contentIntentOpensThePlayerScreenOnTheCurrentTrack() throws Exception {
        MusicPlayer player = start();
        // Moving to track 1 first lets the reopened screen prove it shows the live track rather
        // than track 0.
        press(MusicPlayer.WIDGET_BUTTON_NEXT);

        notification().contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The player is no longer empty here, so this second activity only attaches to it, and
        // playback goes on.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, opened).setup().get();

        assertTrue(player.isPlaying());
        assertTrack(1);
    }

    @Test
    public void playButtonsPauseAndResumeKeepingTheNotification() {
        MusicPlayer player = start();

        // WIDGET_BUTTON toggles between pause and play, and the notification stays posted while
        // paused.
        press(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player.isPlaying());
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals("Play", screen(R.id.playButton));

        press(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player.isPlaying());
        assertEquals("Pause", screen(R.id.playButton));

        activity.findViewById(R.id.playButton).performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", screen(R.id.playButton));
    }

    @Test
    public void nextAndBackWrapAroundTheSounds() {
        MusicPlayer player = start();

        // Back from track 0 wraps to the last track, 2, and next from track 2 wraps to 0.
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertTrack(2);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertTrack(0);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertTrack(1);
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertTrack(0);
        assertTrue(player.isPlaying());

        player.enableShuffleRepeate(true);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        // With shuffle on, the next track is not fixed, so the test only checks that the title is
        // one of the three.
        assertTrue(Arrays.asList(TITLES).contains(screen(R.id.trackTitle)));
    }

    @Test
    public void closeButtonRemovesTheNotificationAndPauses() {
        MusicPlayer player = start();

        press(MusicPlayer.WIDGET_BUTTON_CLOSE);

        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(player.isPlaying());
        assertEquals("Play", screen(R.id.playButton));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        MusicPlayer player = start();

        // With no repeat, the first end moves from track 0 to track 1. The next two go to track 2
        // and then past the last track, which lands on track 0 and halts.
        idleToTrackEnd();
        assertTrack(1);
        assertTrue(player.isPlaying());
        idleToTrackEnd();
        idleToTrackEnd();
        // Halted on the first track: the screen follows, the notification is not posted again.
        assertEquals(TITLES[0], screen(R.id.trackTitle));
        assertFalse(player.isPlaying());

        // Under REPEATE_ALL, back goes from 0 to 2 and play resumes. The end of track 2 then wraps
        // to track 0 while still playing.
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        press(MusicPlayer.WIDGET_BUTTON);
        idleToTrackEnd();
        assertTrack(0);
        assertTrue(player.isPlaying());

        // Single-track repeat sets looping, so the end of track 0 keeps the same track and
        // playback goes on.
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        idleToTrackEnd();
        assertTrue(player.isLooping());
        assertTrack(0);
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopMusicPlayerStopsPlaybackAndRemovesTheNotification() {
        MusicPlayer player = start();

        MusicPlayerHelper.stopMusicPlayer();

        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void initStartsAtTheGivenSoundAndNamesUntaggedSounds() throws Exception {
        // Each pair is the id passed to init and the title expected. A known id starts at that
        // sound, and an empty or unknown id falls back to the first sound.
        String[][] cases = {{"tone_2.ogg", TITLES[1]}, {"", TITLES[0]}, {"unknown.ogg", TITLES[0]}};
        List<Sound> sounds = new ArrayList<>(Arrays.asList(sound(0), sound(1), sound(2)));
        for (String[] idAndTitle : cases) {
            // A new player for each case, so every init starts from an empty one.
            MusicPlayerHelper.initMusicPlayer(context);
            MusicPlayerHelper.getMusicPlayer().setSounds(sounds);
            MusicPlayerHelper.getMusicPlayer().init(idAndTitle[0]);
            assertEquals(ARTIST + " - " + idAndTitle[1], notificationText());
        }

        // With the added metadata cleared, the player's fallback names must appear in both the
        // collapsed text and the expanded layout.
        ShadowMediaMetadataRetriever.reset();
        MusicPlayerHelper.initMusicPlayer(context);
        MusicPlayerHelper.getMusicPlayer().setSounds(sounds);
        MusicPlayerHelper.getMusicPlayer().init(null);

        assertEquals("Unknown artist - Unknown track", notificationText());
        FrameLayout expanded = new FrameLayout(context);
        // bigContentView is a RemoteViews. Applying it inflates the expanded layout so its text
        // views can be read.
        expanded.addView(notification().bigContentView.apply(context, expanded));
        assertEquals("Unknown track", ((TextView) expanded.findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("Unknown artist", ((TextView) expanded.findViewById(R.id.notificationArtist)).getText().toString());
    }
}
