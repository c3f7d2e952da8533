/*
 * Robolectric tests that drive MainActivity3 through its song list, play, next and back buttons,
 * seek bar, time label and back key. Before each test, launch registers a fake stream for each
 * song, and each song's length differs. The helpers click, run the main looper and read which song
 * plays from the seek bar's maximum. The player under test is a static field read by reflection,
 * and interstitial shows are counted from the ad stub's log lines.
 */
package com.bramevel.appmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {

    /** Song i lasts BASE + i seconds, so the seek bar's max tells which song plays. */
    private static final int BASE = 4_000_000;

    private ActivityController<MainActivity3> controller;
    private MainActivity3 activity;
    private ListView list;
    private SeekBar seekBar;
    private TextView time;
    private ImageButton play;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so its views and list
        // adapter exist before the loop below reads fullsongpath.
        controller = Robolectric.buildActivity(MainActivity3.class).setup();
        activity = controller.get();
        // Each song gets a stream the shadow player knows, prepared with no delay; tests may
        // re-register a song to add a delay or an error.
        for (int i = 0; i < activity.fullsongpath.size(); i++) {
            stream(i, 0);
        }
        list = activity.findViewById(R.id.listView);
        seekBar = activity.findViewById(R.id.seekBar);
        time = activity.findViewById(R.id.time);
        play = activity.findViewById(R.id.play);
    }

    @Test
    public void startsUnderItsOwnIdAndListsTheSongs() {
        assertEquals("com.amunamixe.appmusic2018", activity.getPackageName());
        assertEquals(13, list.getAdapter().getCount());
        for (int i = 0; i < 13; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.textView)).getText().toString();
            System.out.println(title);
            // Rows are numbered from 01, so row 0 must start with "01." and row 12 with "13.".
            assertTrue(title, title.startsWith(String.format("%02d.", i + 1)));
        }
    }

    @Test
    public void pickPlaysThatSongWithPauseShownAndAnInterstitial() throws Exception {
        // This replaces song 4's zero-delay stream from launch with one that takes 3000 ms to
        // prepare.
        stream(4, 3_000);
        long clicked = SystemClock.uptimeMillis();
        shadowOf(list).performItemClick(4);
        // An unchanged clock shows that the click returned without blocking until the stream was
        // ready.
        assertEquals("the screen waited for the stream", clicked, SystemClock.uptimeMillis());
        // Advancing the clock past the preparation delay lets the prepared callback run and start
        // playback.
        idleFor(3_000);
        assertEquals(4, playing());
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_pause, icon());
        idle();
        // The stub's load runs as a posted task, so the looper must idle before show() can be
        // called and logged.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void playTogglesPauseAndPlay() throws Exception {
        pick(0);
        idle();
        play.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.btn_play, icon());
        play.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_pause, icon());
        idle();
        // Two shows are logged after the pick and the two taps.
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void nextFollowsThePickAndWrapsToTheFirst() {
        pick(4);
        press(R.id.next);
        assertEquals(5, playing());
        // Song 12 is the last of the 13 songs, so next must wrap around to song 0.
        pick(12);
        press(R.id.next);
        assertEquals(0, playing());
    }

    @Test
    public void backFollowsThePickAndWrapsToTheLast() {
        pick(5);
        press(R.id.buck);
        assertEquals(4, playing());
        // From song 0, back must wrap around to song 12, the last song.
        pick(0);
        press(R.id.buck);
        assertEquals(12, playing());
    }

    @Test
    public void progressFollowsThePlayerEverySecond() throws Exception {
        pick(0);
        idleFor(65_000);
        awaitProgress(65_000);
        // 65,000 ms is shown as minutes and padded seconds: 1:05.
        assertEquals("1:05", time.getText().toString());
        idleFor(3_725_000 - 65_000);
        awaitProgress(3_725_000);
        // 3,725,000 ms is 1 h 2 min 5 s, which is shown as 1:2:05, with unpadded minutes once
        // hours appear.
        assertEquals("1:2:05", time.getText().toString());
    }

    @Test
    public void seekShowsTheTimeAndSeeksOnRelease() throws Exception {
        pick(0);
        drag(30_000);
        assertEquals("0:30", time.getText().toString());
        idle();
        assertEquals(30_000, player().getCurrentPosition());
    }

    @Test
    public void timeControlCountsDownOnceASecond() throws Exception {
        pick(0);
        // Pausing first keeps the position at 5000 ms, so the countdown starts from a fixed value.
        play.performClick();
        drag(5_000);
        idle();
        awaitProgress(5_000);
        time.performClick();
        idle();
        assertEquals("0:05", time.getText().toString());
        idleFor(2_000);
        // Two seconds of looper time take the display from 0:05 down to 0:03.
        assertEquals("0:03", time.getText().toString());
    }

    @Test
    public void backKeyPausesAndCloses() throws Exception {
        pick(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player().isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSongStillLoadingWhenBackIsPressedDoesNotStartLater() throws Exception {
        // The delayed stream means that back arrives while song 1 is still preparing.
        stream(1, 3_000);
        shadowOf(list).performItemClick(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(3_000);
        assertFalse(player().isPlaying());
    }

    @Test
    public void recreatingReleasesTheOldPlayerAndEndsItsProgressThread() throws Exception {
        pick(0);
        MediaPlayer old = player();
        Thread progress = null;
        // The thread is matched by its outer activity, because progress threads left over from
        // earlier tests may still be running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MainActivity3.mythread1 && owner(t) == activity) {
                progress = t;
            }
        }
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        // Waits up to 3 seconds for the thread to end after recreate.
        progress.join(3_000);
        assertFalse(progress.isAlive());
    }

    @Test
    public void aFailingStreamIsOnlyLogged() throws Exception {
        // The registered exception makes setting song 2's source throw; the test then checks that
        // a later pick still plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.fullsongpath.get(2).Path),
                new IOException("stream down"));
        pick(2);
        assertFalse(player().isPlaying());
        pick(3);
        assertEquals(3, playing());
        assertTrue(player().isPlaying());
    }

    private void pick(int position) {
        shadowOf(list).performItemClick(position);
        idle();
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    /** The song's stream lasts BASE + song seconds and takes preparationDelay ms to get ready. */
    private void stream(int song, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.fullsongpath.get(song).Path),
                new MediaInfo(BASE + 1000 * song, preparationDelay));
    }

    private static Object owner(Thread progress) throws Exception {
        // Reads the inner thread's hidden reference to the activity that created it.
        Field outer = MainActivity3.mythread1.class.getDeclaredField("this$0");
        outer.setAccessible(true);
        return outer.get(progress);
    }

    private int playing() {
        // Song i lasts BASE + 1000·i ms; for song 4, (4,004,000 − 4,000,000) / 1000 = 4.
        return (seekBar.getMax() - BASE) / 1000;
    }

    private int icon() {
        // Gives the resource id the button's current drawable was created from, which tells pause
        // from play.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /** Moves the seek bar as a finger would, then lets go. */
    private void drag(int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    /** The progress thread posts once a second of real time; waits until it has shown the player's position. */
    private void awaitProgress(int position) throws InterruptedException {
        // At most 50 tries of 100 ms, about 5 seconds of real time, before the final assert
        // reports the mismatch.
        for (int tries = 0; tries < 50 && seekBar.getProgress() != position; tries++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(position, seekBar.getProgress());
    }

    private static void idle() {
        // Runs every main-looper task already due without moving the clock; idleFor below also
        // advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MediaPlayer player() throws Exception {
        // get(null) works because mp is static, so a single player field is shared by every
        // activity instance, including recreated ones.
        Field mp = MainActivity3.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }
}
