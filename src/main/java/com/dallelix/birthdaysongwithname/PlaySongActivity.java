/*
 * Plays the audio file whose path arrives in the "audiopath" intent extra as soon as the screen is
 * created, and frees the player when the screen is destroyed.
 */
package com.dallelix.birthdaysongwithname;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class PlaySongActivity extends AppCompatActivity {
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is created outside the try, so onDestroy always has one to release, even when
        // loading the file failed.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("audiopath"));
            // prepare() is the synchronous form, so start() runs only once the source is ready;
            // any failure in these three steps is only logged and the screen stays open silent.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("Error: ", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }
}
