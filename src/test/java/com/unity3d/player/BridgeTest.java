/*
 * Exercises the bridge's plain calls: logging, toasts, permission checks and requests, and the
 * usage-stats probe. Device permission state is set through UnityHostExample before each check.
 * Started settings screens and toasts are read back from Robolectric's shadows in the order the
 * bridge produced them.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends BridgeTestBase {

    /**
     * Sets all four permission keys at once so no state from an earlier step leaks into the next
     * check.
     */
    private void setPermissions(boolean usage, boolean overlay, boolean battery, boolean notifications) {
        UnityHostExample.setPermission("usage", usage);
        UnityHostExample.setPermission("overlay", overlay);
        UnityHostExample.setPermission("battery", battery);
        UnityHostExample.setPermission("notifications", notifications);
    }

    /**
     * True only for an exact message under the "UnityTestBridge" tag; a prefix or other tag does
     * not match.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("UnityTestBridge").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void bridgeChecksLogAndReportTheApiLevel() {
        bridge.printHelloWorld();
        bridge.printMessage("ready");

        // The level reported is the SDK the test runs under, 35 here.
        assertEquals("Android API Level: 35", bridge.getAndroidInfo());
        assertTrue(logged("Hello World from Android!"));
        assertTrue(logged("Unity says: ready"));
    }

    @Test
    public void toastFromAnotherThreadIsShownOnTheUiThread() throws Exception {
        // join makes the bridge call return before the count is read. A count of 0 then shows the
        // toast was only posted to the main looper, and idling the looper shows it.
        Thread unityThread = new Thread(() -> bridge.showToast("Stay focused"));
        unityThread.start();
        unityThread.join();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stay focused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionStatusFollowsTheDevice() {
        setPermissions(false, false, false, false);
        assertFalse(bridge.hasUsageStatsPermission());
        assertFalse(bridge.hasDisplayOverOtherAppsPermission());
        assertFalse(bridge.isBatteryOptimizationIgnored());
        assertFalse(bridge.hasNotificationAccess());
        assertFalse(bridge.hasAllDeepFocusPermissions());
        // Each flag is reported in fixed order, and every missing permission is listed,
        // comma-separated.
        assertEquals("Usage: false, Display: false, Battery: false, Notifications: false",
                bridge.checkAllFocusFriendPermissions());
        assertEquals("Usage Access, Display Over Apps, Battery Optimization, Notification Access",
                bridge.getMissingFocusFriendPermissions());

        // Deep focus does not need notification access.
        setPermissions(true, true, true, false);
        assertTrue(bridge.hasAllDeepFocusPermissions());
        assertEquals("Notification Access", bridge.getMissingFocusFriendPermissions());

        // With only one permission missing, the list is that single name with no separators.
        setPermissions(true, false, true, true);
        assertEquals("Display Over Apps", bridge.getMissingFocusFriendPermissions());

        setPermissions(true, true, true, true);
        assertEquals("Usage: true, Display: true, Battery: true, Notifications: true",
                bridge.checkAllFocusFriendPermissions());
        // "None" stands for an empty missing list.
        assertEquals("None", bridge.getMissingFocusFriendPermissions());
    }

    /**
     * Pops the next started activity, so requests must be asserted in the order they were made.
     * Only the new-task bit is masked, so other flags may also be set.
     */
    private void assertRequested(String action, String data, String toast) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getData() == null ? null : intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRequestsOpenTheSettingsScreenAndAskTheUser() {
        // Overlay and battery requests target this app's own package URI; usage and notification
        // screens carry no data.
        String packageUri = "package:" + app.getPackageName();
        bridge.requestUsageStatsPermission();
        assertRequested(Settings.ACTION_USAGE_ACCESS_SETTINGS, null,
                "Please enable Usage Access for Focus Friend");
        bridge.requestDisplayOverOtherAppsPermission();
        assertRequested(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri,
                "Please enable 'Display over other apps' for Focus Friend");
        bridge.requestIgnoreBatteryOptimization();
        assertRequested(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri,
                "Please allow Focus Friend to ignore battery optimization");
        bridge.requestNotificationAccess();
        assertRequested("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", null,
                "Please enable notification access for Focus Friend");
        // Null here proves each request started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void usageStatsCheckCountsAppsOnlyWithUsageAccess() {
        open("com.example.game");
        open("com.example.social");
        setPermissions(true, false, false, false);
        // Each opened package is counted once: two opens give two apps, but only while usage
        // access is granted.
        assertEquals("Found 2 apps with usage data", bridge.testUsageStats());

        setPermissions(false, false, false, false);
        assertEquals("Usage Stats permission required", bridge.testUsageStats());
    }
}
