/*
 * Streams a fixed playlist with play and pause, next, previous and list selection, and shows
 * banner and interstitial ads. onCreate fills the playlist, wires the controls and starts a
 * polling thread. Next and Back go through playSong and a list click sets up its own player, and
 * both paths start playback through startWhenPrepared. The static player mp is shared by the
 * listeners, the polling thread and playSong. currentSongIndex records which entry of fullsongpath
 * is current, so Next and Back can wrap around, and the seek bar works in milliseconds, which
 * update formats into the time label.
 */
package com.bramevel.appmusic2018;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity3 extends AppCompatActivity {

    /**
     * The three parts are joined in onCreate and compared with the running package name.
     */
    String packagePrefix = "com.amuna";
    String packageMiddle = "mixe.app";
    String packageSuffix = "music2018";
    private ImageButton Play, Next, Back;
    private SeekBar seekBar1;
    /**
     * The player is static, so it outlives this activity instance until the next instance
     * releases it. Each progress thread polls until its own activity is destroyed.
     */
    private static MediaPlayer mp;
    /**
     * fprogress1 holds the last seek bar value in milliseconds and is applied when the user lets
     * go of the bar; currentSongIndex is the position in fullsongpath of the current song,
     * starting at 0.
     */
    private int fprogress1, currentSongIndex = 0;
    private TextView Tv_time1;
    private InterstitialAd interstitial;
    InterstitialAd mInterstitialAd;

    /**
     * Filled once in onCreate and not changed afterwards, so it holds 13 songs once onCreate
     * returns.
     */
    ArrayList<Song> fullsongpath = new ArrayList<>();

    /**
     * A stream is prepared off the UI thread and started here once it is ready, unless the screen
     * is closing by then.
     */
    private final MediaPlayer.OnPreparedListener startWhenPrepared = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            if (!isFinishing()) {
                player.start();
                // The seek bar maximum is set here because the duration is only known once
                // preparation completes.
                seekBar1.setMax(player.getDuration());
                Play.setImageResource(R.drawable.btn_pause);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        // Crash on purpose when running under a different package name
        if (this.getPackageName().compareTo(packagePrefix + packageMiddle + packageSuffix) != 0) {
            String error = null;
            error.getBytes();
        }

        seekBar1 = findViewById(R.id.seekBar);
        Play = findViewById(R.id.play);
        Next = findViewById(R.id.next);
        Back = findViewById(R.id.buck);
        Tv_time1 = findViewById(R.id.time);
        // A player left by an earlier instance of this activity is released before the new one is
        // made.
        if (mp != null) {
            mp.release();
        }
        // The fresh player has no data source until playSong or a list click gives it one.
        mp = new MediaPlayer();

        AdView adView = this.findViewById(R.id.adssveiw);
        final AdRequest adRequest = new AdRequest.Builder()

                .setRequestAgent("android_studio:ad_template")

                .build();
        adView.loadAd(adRequest);



        // Play toggles pause and resume on the current player and swaps the icon to match; each
        // resume also loads an interstitial that is shown as soon as it has loaded.
        Play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mp.isPlaying()) {
                    if (mp != null) {
                        mp.pause();
                        Play.setImageResource(R.drawable.btn_play);
                    }
                } else {

                    if (mp != null) {
                        mp.start();
                        Play.setImageResource(R.drawable.btn_pause);

                        // Create an ad.
                        interstitial = new InterstitialAd(getApplicationContext());
                        interstitial.setAdUnitId(getString(R.string.adssveiw2));

                        // Create ad request.
                        AdRequest adRequest = new AdRequest.Builder().build();

                        // Begin loading your interstitial.
                        interstitial.loadAd(adRequest);
                        interstitial.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded() {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                    });

                    }
                }
            }
        });


        Next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // check if next song is there or not
                if (currentSongIndex < (fullsongpath.size() - 1)) {
                    playSong(currentSongIndex + 1);
                    // The index moves on even when playSong only logged a failure, so the next
                    // press continues from the failed song.
                    currentSongIndex = currentSongIndex + 1;
                } else {
                    // play first song
                    playSong(0);
                    currentSongIndex = 0;
                }
                // Create an ad.
                interstitial = new InterstitialAd(getApplicationContext());
                interstitial.setAdUnitId(getString(R.string.adssveiw2));

                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
            });

            }
        });

        Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // check if previous song is there or not
                if (currentSongIndex > 0) {
                    playSong(currentSongIndex - 1);
                    currentSongIndex = currentSongIndex - 1;
                } else {
                    // play last song
                    playSong(fullsongpath.size() - 1);
                    currentSongIndex = fullsongpath.size() - 1;
                }
                // Create an ad.
                interstitial = new InterstitialAd(getApplicationContext());
                interstitial.setAdUnitId(getString(R.string.adssveiw2));

                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
                interstitial.loadAd(adRequest);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                });

            }
        });



        // The order of adds fixes each song's index. That index is used by Next, Back, playSong
        // and the list row positions.
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rai%20Maroc/Aminux-2017/01.Jehdi%20Tsala.mp3",
                "01.Jehdi Tsala"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rai%20Maroc/Aminux-2017/02.Makayen%20Ma.mp3",
                "02.Makayen Ma"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rai%20Maroc/Aminux-2017/03.Machi%20B7alhom.mp3",
                "03.Machi B7alhom"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rai%20Maroc/Aminux-2017/04.l3abti%20bia.mp3",
                "04.l3abti bia"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rai%20Maroc/Aminux-2017/05.TFAT%20CHEM3A.mp3",
                "05.TFAT CHEM3A"));

        fullsongpath.add(new Song("http://jdidmp3.org/music/demo/Maroc%20Musique/Amine-Aminux-2017/01.%20L3ech9%20Lmamno3%20homage%20akil%202017.mp3",
                "06.L3ech9 Lmamno3 "));

        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rap/Amine-Aminux-2016/Amine%20Aminux%20-%20Wayema%202015.mp3",
                "07.Wayema"));

        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rap/Amine-Aminux-2016/Aminux%20-%20Samhili%20(Officiel%20Lyric%20Video%202015).mp3",
                "08.Samhili"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rap/Amine-Aminux-2016/Aminux%20-%20Kanbghik.mp3",
                "09.Kanbghik"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rap/Amine-Aminux-2016/AL%20AMINE(Aminux)-TFAT%20CHEM3A.mp3",
                "10.TFAT CHEM3A"));
        fullsongpath.add(new Song("http://hibamp3.co/music/mp3/Music%20Rap/Amine-Aminux-2016/AL%20AMINE%20aka%20Aminux-l3abti%20bia.mp3",
                "11.l3abti bia"));


        fullsongpath.add(new Song("http://www.maghreb.space/62234/b5b3702a6e31302141826e4cf21b85a6/___www_maghrebspace_net__19112016100935294Amine%20aminux.mp3",
                "12.al3ichk mamno3"));

        fullsongpath.add(new Song("http://www.maghreb.space/62234/b5b3702a6e31302141826e4cf21b85a6/___www_maghrebspace_net__22112016100634918Amine%20aminux.mp3",
                "13.khayna"));




        // Row positions match fullsongpath indices, so the clicked pos can be used directly as the
        // song index.
        ListView ls = findViewById(R.id.listView);
        ls.setAdapter(new MyCustomAdapter1());
        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The old player is stopped, released and replaced with a fresh instance instead of
            // being reset.
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    mp.stop();
                    mp.release();
                    mp = new MediaPlayer();
                    // The stream is prepared off the UI thread and startWhenPrepared starts it. Any
                    // failure is only logged.
                    mp.setDataSource(fullsongpath.get(pos).Path);
                    mp.setOnPreparedListener(startWhenPrepared);
                    // currentSongIndex is updated only after prepareAsync is reached; if
                    // setDataSource throws, the catch skips it and the old index stays.
                    mp.prepareAsync();
                    currentSongIndex = pos;

                    // Create an ad.
                    interstitial = new InterstitialAd(getApplicationContext());
                    interstitial.setAdUnitId(getString(R.string.adssveiw2));

                    // Create ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Begin loading your interstitial.
                    interstitial.loadAd(adRequest);
                    interstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
            });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only on release, using the last value stored by
                // onProgressChanged, so dragging does not seek at every step.
                mp.seekTo(fprogress1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for the polling thread's setProgress calls, so the time label
                // follows playback as well as dragging.
                fprogress1 = progress;
                update(progress);
            }
        });

        // One poller is started per activity instance; it reads the static mp each second.
        mythread1 my = new mythread1();  // create thread
        my.start();

    }
    /**
     * Formats a millisecond count as [h:]m:ss, padding only seconds. Example: 3725000 gives hours
     * 1, remainder 125000 gives minutes 2, remainder 5000 gives seconds 5, so the label reads
     * 1:2:05.
     */
    public void update(int duration) {
        String mDuration = "";
        int hours = duration / (1000 * 60 * 60);
        int minutes = duration % (1000 * 60 * 60) / (1000 * 60);
        duration = duration % (1000 * 60 * 60) % (1000 * 60);
        int seconds = duration / 1000;
        if (hours > 0)
            mDuration = hours + ":";
        if (seconds < 10) {
            mDuration += minutes + ":" + "0" + seconds;
        } else {
            mDuration += minutes + ":" + seconds;
        }
        Tv_time1.setText(mDuration);
    }

    /**
     * This counts down from the seek bar progress in milliseconds, ticking once per second.
     */
    public void timeControl(View view) {
        // With a progress of 30000, the timer ticks at about 30000, 29000 and so on toward 0, each
        // tick rewriting the time label.
        int progress = seekBar1.getProgress();
        new CountDownTimer(progress, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The milliseconds left are passed to update.
                int time = (int) millisUntilFinished;
                update(time);
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Supplies one row per song, showing only its Title.
     */
    private class MyCustomAdapter1 extends BaseAdapter {
        @Override
        public int getCount() {
            return fullsongpath.size();
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {

            // A new row view is inflated on every call; the view passed in is not reused.
            View myView = getLayoutInflater().inflate(R.layout.row, null);
            Song s = fullsongpath.get(pos);

            TextView title = myView.findViewById(R.id.textView);
            title.setText(s.Title);

            return myView;
        }
    }

    /**
     * This polls the player once a second until its activity is destroyed and posts the position
     * to the UI thread, because views may only be touched there.
     */
    class mythread1 extends Thread {
        @Override
        public void run() {
            // Each loop pass checks mp and isDestroyed before sleeping for one second.
            while (mp != null && !isDestroyed()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                seekBar1.post(new Runnable() {
                    @Override
                    public void run() {
                        // mp is read when the UI thread runs this, so it uses whichever player is
                        // current then, possibly one created by a later list click.
                        seekBar1.setProgress(mp.getCurrentPosition());
                    }
                });
            }
        } // run()
    }
    /**
     * songIndex must lie within fullsongpath. The stream is prepared off the UI thread and
     * startWhenPrepared starts it. On a failure the error is logged and the button icon is left
     * unchanged.
     */
    public void playSong(int songIndex) {
        // Play song
        try {
            // reset returns the same player to its idle state so a new source can be set, whereas
            // a list click replaces the player.
            mp.reset();
            mp.setDataSource(fullsongpath.get(songIndex).Path);
            mp.setOnPreparedListener(startWhenPrepared);
            mp.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pauses rather than stops the player, then finishes; the static player stays held
        // until the next onCreate releases it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mp.isPlaying()) {
                if (mp != null) {
                    mp.pause();
                }
            }
            finish();

        }
        // The super call still runs after finish, so default back handling also receives the key.
        return super.onKeyDown(keyCode, event);
    }
}
