/*
 * Tests the timer foreground service the bridge starts, in countdown and count-up modes. Each test
 * starts the service from the bridge's intent. Time is advanced on the main looper, and the
 * service's notification (id 2002), broadcasts and stop state are read back. Later commands such
 * as update, restart or stop reach the running instance as further start commands with id 2.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

public class TimerServiceTest extends BridgeTestBase {

    /**
     * The notification currently posted under id 2002, which reflects each per-second update.
     */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2002);
    }

    /**
     * Returns null when the extra is absent, instead of throwing.
     */
    private static String extra(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /**
     * Counts every broadcast with the action so far, so a repeat would show as 2.
     */
    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Runs every task posted to the main looper that falls due within the given seconds.
     */
    private static void passSeconds(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void countdownCountsDownEachSecondAndEndsTwoSecondsAfterZero() {
        // Arguments are seconds, title and message; the message becomes the sub text.
        bridge.startTimerService(3, "Focus", "Study");
        ServiceController<TimerForegroundService> timer = startNextService(TimerForegroundService.class);
        Notification first = shadowOf(timer.get()).getLastForegroundNotification();
        assertEquals("Focus", extra(first, Notification.EXTRA_TITLE));
        // Time is shown as H:MM:SS, so 3 seconds gives 0:00:03.
        assertEquals("0:00:03", extra(first, Notification.EXTRA_TEXT));
        assertEquals("Study", extra(first, Notification.EXTRA_SUB_TEXT));
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        passSeconds(1);
        assertEquals("0:00:02", extra(shown(), Notification.EXTRA_TEXT));
        // The newest broadcast is the tick, carrying the seconds left: 3 - 1 = 2.
        Intent tick = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.focusfriend.TIMER_TICK", tick.getAction());
        assertEquals(2, tick.getIntExtra("remaining", -1));

        // After 3 seconds the count hits zero and completion is broadcast once. The stop is still
        // pending and lands 2 seconds later, at 5 seconds.
        passSeconds(2);
        assertEquals(1, broadcasts("com.focusfriend.TIMER_COMPLETE"));
        assertFalse(shadowOf(timer.get()).isStoppedBySelf());
        passSeconds(2);
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
    }

    @Test
    public void aTimerStartedRightAfterOneEndsRunsOnWithItsOwnWakeLock() {
        bridge.startTimerService(1, "Focus", "Study");
        ServiceController<TimerForegroundService> timer = startNextService(TimerForegroundService.class);
        passSeconds(1);
        assertEquals(1, broadcasts("com.focusfriend.TIMER_COMPLETE"));

        // The new start arrives within the first timer's two-second stop delay.
        bridge.startTimerService(30, "Focus", "Again");
        timer.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        passSeconds(10); // past the first timer's delayed stop and its lock's 6 s
        assertFalse(shadowOf(timer.get()).isStoppedBySelf());
        assertEquals("Again", extra(shown(), Notification.EXTRA_SUB_TEXT));
        // The latest wake lock is the one taken for the new timer, and it must still be held after
        // 10 seconds.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tappingOpensUnityAndTheStopActionEndsTheTimer() {
        bridge.startTimerService(90, "Focus", "Study");
        ServiceController<TimerForegroundService> timer = startNextService(TimerForegroundService.class);
        Notification n = shadowOf(timer.get()).getLastForegroundNotification();

        // Tapping the notification opens the Unity activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());

        assertEquals(1, n.actions.length);
        assertEquals("Stop", n.actions[0].title.toString());
        // The single action carries "STOP_TIMER"; delivered as a start command, it makes the
        // service stop itself.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("STOP_TIMER", stop.getAction());
        timer.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
    }

    @Test
    public void defaultsStandInForAMissingTitleAndMessage() {
        // A null message falls back to "Time remaining".
        bridge.startTimerService(60, "Focus", null);
        Notification countdown = shadowOf(startNextService(TimerForegroundService.class).get())
                .getLastForegroundNotification();
        assertEquals("Time remaining", extra(countdown, Notification.EXTRA_SUB_TEXT));

        bridge.startCountUpTimer(null, null, 60);
        // A second started intent builds a fresh service instance for the count-up timer.
        Notification countUp = shadowOf(startNextService(TimerForegroundService.class).get())
                .getLastForegroundNotification();
        // Count-up fills a null title with "Focus Session" and a null message with "Time elapsed".
        assertEquals("Focus Session", extra(countUp, Notification.EXTRA_TITLE));
        assertEquals("Time elapsed", extra(countUp, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void updateAndStopReachTheRunningTimerAndTimeIsFormatted() {
        bridge.startTimerService(3725, "Focus", "Study");
        ServiceController<TimerForegroundService> timer = startNextService(TimerForegroundService.class);
        // 3725 s = 1 h + 2 min + 5 s, hence 1:02:05.
        assertEquals("1:02:05", extra(shadowOf(timer.get()).getLastForegroundNotification(), Notification.EXTRA_TEXT));

        bridge.updateTimerNotification(59);
        // The update reaches the running instance as a start command, so 59 seconds reads 0:00:59.
        timer.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("0:00:59", extra(shown(), Notification.EXTRA_TEXT));

        bridge.stopTimerService();
        // stopTimerService uses stopService rather than a command, so the test destroys the
        // service itself; destroy must cancel the notification.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TimerForegroundService.class.getName(), stopped.getComponent().getClassName());
        timer.destroy();
        assertNull(shown());
    }

    @Test
    public void countUpCountsUpAndReportsTheMaximumOnce() {
        // Counts up from zero to a maximum of 3 seconds.
        bridge.startCountUpTimer("Focus", "Deep work", 3);
        startNextService(TimerForegroundService.class);
        passSeconds(2);
        assertEquals("0:00:02", extra(shown(), Notification.EXTRA_TEXT));
        assertEquals("Deep work", extra(shown(), Notification.EXTRA_SUB_TEXT));

        passSeconds(1);
        // At the maximum the text gains " - Max reached" and stops advancing; the maximum is
        // broadcast only once.
        assertEquals("0:00:03 - Max reached", extra(shown(), Notification.EXTRA_TEXT));
        passSeconds(3);
        assertEquals("0:00:03 - Max reached", extra(shown(), Notification.EXTRA_TEXT));
        assertEquals(1, broadcasts("com.focusfriend.TIMER_MAX_REACHED"));
    }
}
