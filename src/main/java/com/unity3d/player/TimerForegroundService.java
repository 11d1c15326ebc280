/*
 * Runs a foreground service that keeps either a countdown or a count-up timer going, shows its
 * time in an ongoing notification and broadcasts each tick. onStartCommand chooses by the intent
 * action: UPDATE_TIMER only rewrites the notification text, STOP_TIMER stops the service, and any
 * other action sets the title, message and mode and then starts a timer plus a timed partial wake
 * lock. Both timer kinds call back once a second into updateNotification, which rebuilds the whole
 * notification from the shared title and message fields. Each start first runs cancelAllTimers, so
 * after a start only the new timer is running. onDestroy cancels the timers, releases the wake
 * lock and removes the notification.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class TimerForegroundService extends Service {
    private static final String TAG = "TimerForegroundService";
    /**
     * Used by the channel and by both notification builders; on Android 8 and later a channel's
     * settings are fixed once it is created, so changed settings need a new ID.
     */
    private static final String CHANNEL_ID = "FocusTimerChannelMax1";
    /**
     * Shared by startForeground and updateNotification, so each per-second notify replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2002;
    
    private NotificationManager notificationManager;
    /**
     * cancelAllTimers cancels and nulls both timer fields; the delayed stop in onFinish relies on
     * that nulling.
     */
    private CountDownTimer countDownTimer;
    private CountUpTimer countUpTimer;
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Overwritten on every start and read by createNotification on every rebuild.
     */
    private String notificationTitle = "Focus Timer";
    private String notificationMessage = "Time remaining";
    /**
     * Read from the start intent, defaulting to 0; with 0 a count-up timer reaches its maximum on
     * its first tick, since 0 elapsed is not below 0, and its wake lock lasts only 5000 ms.
     */
    private int maxTimerDurationInSeconds;
    private boolean isCountUp = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Initialize components
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the per-second
        // callbacks keep firing.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "FocusFriend::TimerWakeLock");
        // Not reference counted, so a new start's acquire replaces the timeout of the one held.
        wakeLock.setReferenceCounted(false);
        
        // Create notification channel
        createNotificationChannel();
        
        Log.d(TAG, "Timer service created");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no action or extras to act on, so nothing is started.
        if (intent == null) return START_NOT_STICKY;
        
        String action = intent.getAction();
        
        // Changes only the notification text; the running timer is untouched, so its next tick
        // overwrites this text. A missing "remaining" extra shows "0:00:00".
        if ("UPDATE_TIMER".equals(action)) {
            // Update notification with remaining time
            int remainingSeconds = intent.getIntExtra("remaining", 0);
            // Stopping leads to onDestroy, which cancels timers and releases the wake lock.
            updateNotification(formatTime(remainingSeconds));
        } else if ("STOP_TIMER".equals(action)) {
            // Stop service
            stopSelf();
        } else {
            // Check if this is a count-up timer
            isCountUp = intent.getBooleanExtra("countUp", false);
            
            // Start timer from intent
            notificationTitle = intent.getStringExtra("title");
            // getStringExtra returns null when the extra is absent, which the defaults below
            // replace.
            notificationMessage = intent.getStringExtra("message");
            maxTimerDurationInSeconds = intent.getIntExtra("maxTimerDurationInSeconds", 0);
            
            // Use default values based on timer type
            if (notificationTitle == null) {
                notificationTitle = isCountUp ? "Focus Session" : "Focus Timer";
            }
            
            if (notificationMessage == null) {
                notificationMessage = isCountUp ? "Time elapsed" : "Time remaining";
            }
            
            if (isCountUp) {
                // Count-up timer
                startForeground(NOTIFICATION_ID, createNotification("00:00"));
                startCountUpTimer();
                
                // Acquire wake lock
                if (wakeLock != null) {
                    // For example, 7200 s gives a timeout of 7,205,000 ms; onDestroy may release
                    // the lock earlier.
                    wakeLock.acquire(maxTimerDurationInSeconds * 1000L + 5000L); // Max duration + 5 seconds
                }
                
                Log.d(TAG, "Count-up timer started");
            } else {
                // Count-down timer
                int durationSeconds = intent.getIntExtra("duration", 60);
                startForeground(NOTIFICATION_ID, createNotification(formatTime(durationSeconds)));
                startCountDownTimer(durationSeconds);
                
                // Acquire wake lock
                if (wakeLock != null) {
                    // Same timed acquire, e.g. 1500 s gives 1,505,000 ms. If the lock is already
                    // held from an earlier start, this timeout replaces the earlier one.
                    wakeLock.acquire(durationSeconds * 1000L + 5000L); // Duration + 5 seconds
                }
                
                Log.d(TAG, "Count-down timer started for " + durationSeconds + " seconds");
            }
        }
        
        return START_NOT_STICKY;
    }
    
    private void startCountDownTimer(int durationSeconds) {
        // Cancelling first keeps a timer from an earlier start from ticking on and overwriting the
        // same notification.
        cancelAllTimers();
        
        countDownTimer = new CountDownTimer(durationSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors, so 61,900 ms left shows 61 seconds, formatted as
                // "0:01:01".
                int remaining = (int)(millisUntilFinished / 1000);
                updateNotification(formatTime(remaining));
                
                // Broadcast update
                Intent updateIntent = new Intent("com.focusfriend.TIMER_TICK");
                // Countdown ticks carry "remaining", and count-up ticks carry "elapsed"; receivers
                // tell them apart by "isCountUp".
                updateIntent.putExtra("remaining", remaining);
                updateIntent.putExtra("isCountUp", false);
                sendBroadcast(updateIntent);
            }
            
            @Override
            public void onFinish() {
                updateNotification("00:00");
                
                // Broadcast completion
                Intent completeIntent = new Intent("com.focusfriend.TIMER_COMPLETE");
                completeIntent.putExtra("isCountUp", false);
                sendBroadcast(completeIntent);
                
                // Stop service after a delay, unless another timer has been started since
                new Handler().postDelayed(() -> {
                    // Inside the lambda, this is the finishing CountDownTimer, so the stop is
                    // skipped if a later start has replaced countDownTimer or cancelAllTimers has
                    // set it to null.
                    if (countDownTimer == this) stopSelf();
                }, 2000);
                
                Log.d(TAG, "Count-down timer completed");
            }
        }.start();
    }
    
    private void startCountUpTimer() {
        cancelAllTimers();
        
        // The limit is passed in milliseconds, for example 7200 s becomes 7,200,000 ms.
        countUpTimer = new CountUpTimer(maxTimerDurationInSeconds * 1000L, 1000) {
            @Override
            public void onTick(int elapsedSeconds) {
                // Check if we've reached the maximum duration
                if (elapsedSeconds >= maxTimerDurationInSeconds) {
                    updateNotification(formatTime(maxTimerDurationInSeconds) + " - Max reached");
                } else {
                    updateNotification(formatTime(elapsedSeconds));
                }
                
                // Broadcast update
                Intent updateIntent = new Intent("com.focusfriend.TIMER_TICK");
                updateIntent.putExtra("elapsed", elapsedSeconds);
                updateIntent.putExtra("isCountUp", true);
                sendBroadcast(updateIntent);
            }
            
            @Override
            public void onMaxReached() {
                updateNotification(formatTime(maxTimerDurationInSeconds) + " - Max reached");
                
                // Broadcast max reached
                Intent maxReachedIntent = new Intent("com.focusfriend.TIMER_MAX_REACHED");
                // The max-reached broadcast carries no extras.
                sendBroadcast(maxReachedIntent);
                
                Log.d(TAG, "Count-up timer reached maximum (2 hours)");
            }
        };
        
        countUpTimer.start();
    }
    
    private void cancelAllTimers() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        
        if (countUpTimer != null) {
            countUpTimer.cancel();
            countUpTimer = null;
        }
    }
    
    /**
     * Called on every tick, so both PendingIntents are rebuilt each second; FLAG_UPDATE_CURRENT
     * reuses the one matching each request code, 0 for the activity and 1 for the service.
     */
    private Notification createNotification(String timeText) {
        // Create intent to open the app when notification is tapped
        Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        
        // setOnlyAlertOnce matters because this notification is re-posted every second, so only
        // the first post may alert.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(timeText)
                .setSubText(notificationMessage)
                .setSmallIcon(getSmallIconResId())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent); // Make notification clickable
                
        // The Stop button sends STOP_TIMER back through onStartCommand.
        Intent stopIntent = new Intent(this, TimerForegroundService.class);
        stopIntent.setAction("STOP_TIMER");
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent);
        
        return builder.build();
    }
    
    private int getSmallIconResId() {
        // Try known notification icon names in order
        String[] oneSignalIconNames = {
            "ic_stat_onesignal_default",
            "ic_onesignal_large_icon_default",
            "ic_notification",
            "ic_stat_notification",
            "notification_icon_small",
            "notification_icon"
        };
        
        // getIdentifier returns 0 for a name it cannot find, so the first name that resolves wins;
        // the lookup repeats on every notification rebuild.
        for (String iconName : oneSignalIconNames) {
            int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
            if (resId != 0) {
                Log.d(TAG, "Using notification icon: " + iconName + " (ID: " + resId + ")");
                return resId;
            }
        }
        
        // Final fallback: use app icon
        Log.w(TAG, "No OneSignal icons found, trying app icon");
        try {
            return getApplicationInfo().icon;
        } catch (Exception e) {
            // Only reached if reading the application info throws, falling back to a system
            // drawable.
            Log.e(TAG, "Failed to get app icon, using system default");
            return android.R.drawable.ic_menu_recent_history;
        }
    }
    
    private void updateNotification(String timeText) {
        // updateNotification posts under the shared NOTIFICATION_ID, so it replaces the current
        // ongoing notification.
        if (notificationManager != null) {
            Notification notification = createNotification(timeText);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
    
    private void showCompletionNotification(String title, String message) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getSmallIconResId())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        
        // ID 2003 differs from NOTIFICATION_ID, so this auto-cancelling notification sits beside
        // the ongoing one rather than replacing it.
        notificationManager.notify(2003, notification);
    }
    
    private void createNotificationChannel() {
        // Channels exist only on Android 8 and later; on older versions the builders' channel ID
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Focus Timer",
                NotificationManager.IMPORTANCE_HIGH
            );
            
            channel.setDescription("Shows focus timer countdown");
            // No sound or vibration, since the notification is re-posted every second.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setBypassDnd(true);
            
            notificationManager.createNotificationChannel(channel);
            Log.d(TAG, "Notification channel created");
        }
    }
    
    private String formatTime(int seconds) {
        // For example, 3725 s gives hours 1, minutes (3725 - 3600) / 60 = 1 and secs 3725 % 60 =
        // 5, formatted "1:01:05"; hours are not zero-padded.
        int hours = seconds / 3600;
        int minutes = (seconds - hours * 3600) / 60;
        int secs = seconds % 60;
        return String.format("%1d:%02d:%02d", hours, minutes, secs);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancelling removes pending handler callbacks, so no tick posts a notification after the
        // service is gone.
        cancelAllTimers();
        
        // The timed acquire may already have lapsed, so release only runs while the lock is still
        // held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        
        // Passing true removes the ongoing notification together with leaving the foreground
        // state.
        stopForeground(true);
        
        Log.d(TAG, "Timer service destroyed");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents, never bound.
        return null; // We don't provide binding
    }
    
    /**
     * Count-up timer implementation
     */
    private abstract class CountUpTimer {
        private final long maxDuration;
        private final long interval;
        private Handler handler;
        private Runnable timerRunnable;
        private long startTime;
        /**
         * Keeps onMaxReached and its final tick to a single call per start.
         */
        private boolean maxReachedTriggered = false;
        
        public CountUpTimer(long maxDuration, long interval) {
            this.maxDuration = maxDuration;
            this.interval = interval;
            // The Handler binds to the looper of the thread that builds the timer, so all ticks
            // run on that thread.
            this.handler = new Handler();
        }
        
        public void start() {
            startTime = System.currentTimeMillis();
            maxReachedTriggered = false;
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    // Elapsed time is measured from startTime on each run instead of counting
                    // ticks, so late posts do not add up; 65,400 ms gives 65 seconds.
                    long elapsed = currentTime - startTime;
                    int elapsedSeconds = (int)(elapsed / 1000);
                    
                    // Check if we've reached the maximum duration
                    if (elapsed >= maxDuration) {
                        if (!maxReachedTriggered) {
                            onMaxReached();
                            // Sends one last tick with the limit in seconds, for example 7,200,000
                            // ms gives 7200.
                            onTick((int)(maxDuration / 1000)); // Show max duration
                        }
                        maxReachedTriggered = true; // Don't reset on further ticks
                    } else {
                        onTick(elapsedSeconds);
                    }
                    
                    // Reschedules even after the maximum, so the runnable keeps running until
                    // cancel removes it.
                    handler.postDelayed(this, interval);
                }
            };
            
            // Posted without delay, so the first tick reports 0 elapsed seconds.
            handler.post(timerRunnable);
        }
        
        public void cancel() {
            // Before start, timerRunnable is null, so cancel does nothing.
            if (handler != null && timerRunnable != null) {
                handler.removeCallbacks(timerRunnable);
            }
        }
        
        public abstract void onTick(int elapsedSeconds);
        public abstract void onMaxReached();
    }
}
