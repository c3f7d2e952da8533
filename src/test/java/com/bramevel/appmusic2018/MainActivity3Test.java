package com.bramevel.appmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {

    /** Song i lasts BASE + i seconds, so the seek bar's max tells which song plays. */
    private static final int BASE = 4_000_000;

    private MainActivity3 activity;
    private ListView list;
    private SeekBar seekBar;
    private TextView time;
    private ImageButton play;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity3.class).setup().get();
        for (int i = 0; i < activity.fullsongpath.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.fullsongpath.get(i).Path),
                    new MediaInfo(BASE + 1000 * i, 0));
        }
        list = (ListView) activity.findViewById(R.id.listView);
        seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        time = (TextView) activity.findViewById(R.id.time);
        play = (ImageButton) activity.findViewById(R.id.play);
    }

    @Test
    public void startsUnderItsOwnIdAndListsTheSongs() {
        assertEquals("com.amunamixe.appmusic2018", activity.getPackageName());
        assertEquals(13, list.getAdapter().getCount());
        for (int i = 0; i < 13; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.textView)).getText().toString();
            System.out.println(title);
            assertTrue(title, title.startsWith(String.format("%02d.", i + 1)));
        }
    }

    @Test
    public void pickPlaysThatSongWithPauseShownAndAnInterstitial() throws Exception {
        pick(4);
        assertEquals(4, playing());
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_pause, icon());
        idle();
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
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void nextFollowsThePickAndWrapsToTheFirst() {
        pick(4);
        activity.findViewById(R.id.next).performClick();
        assertEquals(5, playing());
        pick(12);
        activity.findViewById(R.id.next).performClick();
        assertEquals(0, playing());
    }

    @Test
    public void backFollowsThePickAndWrapsToTheLast() {
        pick(5);
        activity.findViewById(R.id.buck).performClick();
        assertEquals(4, playing());
        pick(0);
        activity.findViewById(R.id.buck).performClick();
        assertEquals(12, playing());
    }

    @Test
    public void progressFollowsThePlayerEverySecond() throws Exception {
        pick(0);
        idleFor(65_000);
        awaitProgress(65_000);
        assertEquals("1:05", time.getText().toString());
        idleFor(3_725_000 - 65_000);
        awaitProgress(3_725_000);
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
        play.performClick();
        drag(5_000);
        idle();
        awaitProgress(5_000);
        time.performClick();
        idle();
        assertEquals("0:05", time.getText().toString());
        idleFor(2_000);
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
    public void aFailingStreamIsOnlyLogged() throws Exception {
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
    }

    private int playing() {
        return (seekBar.getMax() - BASE) / 1000;
    }

    private int icon() {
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
        for (int tries = 0; tries < 50 && seekBar.getProgress() != position; tries++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(position, seekBar.getProgress());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MediaPlayer player() throws Exception {
        Field mp = MainActivity3.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }
}
