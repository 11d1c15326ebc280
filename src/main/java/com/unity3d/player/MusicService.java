/*
 * Plays background music from a foreground service. A START intent first puts up an ongoing
 * low-importance notification. It then prepares a looping player for the loop file and a one-shot
 * player for the intro, and the intro's completion starts the loop. introPlayer and loopPlayer are
 * the only state; releasePlayers clears both, so each START and each STOP or destruction begins
 * from no players.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Background music for the game: plays the intro file once, then the loop file over and over,
 * as a foreground service so that it keeps playing while the game is in the background.
 * The "action" extra tells START (with "introPath" and "loopPath") from STOP.
 */
public class MusicService extends Service {
    private static final String TAG = "MusicService";
    private static final String CHANNEL_ID = "FocusMusicChannel";
    private static final int NOTIFICATION_ID = 2004;

    private MediaPlayer introPlayer;
    private MediaPlayer loopPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and START_NOT_STICKY asks the system not to restart the
        // service after it is killed.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getStringExtra("action");
        if ("START".equals(action)) {
            // A service started with startForegroundService must go foreground promptly.
            startForeground(NOTIFICATION_ID, createNotification());
            playMusic(intent.getStringExtra("introPath"), intent.getStringExtra("loopPath"));
        } else if ("STOP".equals(action)) {
            releasePlayers();
            // Passing true also removes the notification put up by startForeground.
            stopForeground(true);
            stopSelf();
            Log.d(TAG, "Music stopped");
        }
        return START_NOT_STICKY;
    }

    private void playMusic(String introPath, String loopPath) {
        // A new START replaces whatever plays now.
        releasePlayers();

        // The loop is prepared before the intro so it is ready when the intro ends; if it can't be
        // prepared, only the intro plays.
        loopPlayer = preparePlayer(loopPath);
        if (loopPlayer != null) {
            loopPlayer.setLooping(true);
        }

        introPlayer = preparePlayer(introPath);
        // Without a playable intro the loop starts at once; if neither file plays, the
        // notification stays with no sound.
        if (introPlayer == null) {
            startLoop();
            return;
        }
        // With the host's three-second media info, the loop starts three seconds after START.
        introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "Intro finished");
                startLoop();
            }
        });
        introPlayer.start();
        Log.d(TAG, "Playing intro: " + introPath);
    }

    /**
     * The intro player is released before the loop starts, so at most one player is playing.
     */
    private void startLoop() {
        if (introPlayer != null) {
            introPlayer.release();
            introPlayer = null;
        }
        if (loopPlayer != null) {
            loopPlayer.start();
            Log.d(TAG, "Playing loop");
        }
    }

    /** Returns a prepared player for the file, or null when it can't be played. */
    private MediaPlayer preparePlayer(String path) {
        if (path == null || path.isEmpty()) {
            Log.w(TAG, "No music file given");
            return null;
        }
        // prepare() is synchronous, so the player can start as soon as this returns. On any
        // failure the new player is released before returning null.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + path + ": " + e.getMessage());
            player.release();
            return null;
        }
    }

    private void releasePlayers() {
        if (introPlayer != null) {
            introPlayer.release();
            introPlayer = null;
        }
        if (loopPlayer != null) {
            loopPlayer.release();
            loopPlayer = null;
        }
    }

    private Notification createNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists leaves it in place, so repeating this on every
        // START changes nothing.
        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Focus Music", NotificationManager.IMPORTANCE_LOW));

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Focus Friend")
                .setContentText("Playing background music")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayers();
        Log.d(TAG, "Music service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }
}
