/*
 * Runs PlaySongActivity under Robolectric with a registered fake media file and checks that
 * creating the screen loads and starts that file and destroying it ends the player.
 */
package com.dallelix.birthdaysongwithname;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaySongActivityTest {
    @Test
    public void playsTheGivenFileAndReleasesItOnClose() {
        String path = "/sdcard/BirthdaySong/Anna.mp3";
        // Registers a 3000 ms duration and no preparation delay for this path; Robolectric's
        // player rejects a data source it has no media info for, so setDataSource would throw
        // without this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaySongActivity.class).putExtra("audiopath", path);
        // setup() runs create through resume, so onCreate has already started playback here.
        ActivityController<PlaySongActivity> controller = Robolectric.buildActivity(PlaySongActivity.class, intent).setup();
        // The test reads the activity's package-private player field directly, so that field must
        // stay visible to this package.
        ShadowMediaPlayer player = shadowOf(controller.get().mediaPlayer);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Destroying runs onDestroy, whose release() moves the player to END.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
