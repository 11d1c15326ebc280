/*
 * Checks background music: an intro played once, then a loop, run by the music service the bridge
 * starts. Known media durations are registered with Robolectric's media player shadow, and each
 * player is recorded as it is created. A player is then found by its data source, and its state is
 * read as the main looper's clock advances.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class MusicServiceTest extends BridgeTestBase {
    /**
     * Players in creation order, filled by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void addMusic() {
        // Durations of 2000 ms and 3000 ms drive completion timing; "/music/missing.ogg" is given
        // no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/intro.ogg"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/loop.ogg"), new MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Throws an AssertionError rather than returning null when no player was created for the path.
     */
    private MediaPlayer player(String path) {
        for (MediaPlayer p : players) {
            if (DataSource.toDataSource(path).equals(shadowOf(p).getDataSource())) return p;
        }
        throw new AssertionError("no player for " + path);
    }

    @Test
    public void introPlaysOnceThenTheLoopRepeatsUntilStop() {
        bridge.startBackgroundMusic("/music/intro.ogg", "/music/loop.ogg");
        ServiceController<MusicService> music = startNextService(MusicService.class);
        // A foreground notification must be shown as soon as the service starts.
        assertNotNull(shadowOf(music.get()).getLastForegroundNotification());
        MediaPlayer intro = player("/music/intro.ogg");
        MediaPlayer loop = player("/music/loop.ogg");
        assertEquals(State.STARTED, shadowOf(intro).getState());
        assertEquals(State.PREPARED, shadowOf(loop).getState());

        // Two seconds match the intro's 2000 ms, so it completes and is released while the
        // prepared loop starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(State.END, shadowOf(intro).getState());
        assertEquals(State.STARTED, shadowOf(loop).getState());
        assertTrue(loop.isLooping());
        // Seven more seconds pass two loop lengths; looping keeps it STARTED.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(State.STARTED, shadowOf(loop).getState());

        bridge.stopBackgroundMusic();
        // The stop request arrives as another start command to the same instance, with start id 2.
        music.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(music.get()).isStoppedBySelf());
        assertEquals(State.END, shadowOf(loop).getState());
    }

    @Test
    public void aFileThatCannotBePlayedLeavesTheServiceRunning() {
        bridge.startBackgroundMusic("/music/missing.ogg", "/music/loop.ogg");
        ServiceController<MusicService> music = startNextService(MusicService.class);

        MediaPlayer loop = player("/music/loop.ogg");
        assertEquals(State.STARTED, shadowOf(loop).getState());
        // Both players were still created, the failed intro's and the loop's; removing the loop
        // leaves the intro at index 0.
        assertEquals(2, players.size());
        players.remove(loop);
        assertEquals(State.END, shadowOf(players.get(0)).getState()); // the intro's, released
        assertFalse(shadowOf(music.get()).isStoppedBySelf());
    }
}
