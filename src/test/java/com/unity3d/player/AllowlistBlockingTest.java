/*
 * Tests allowlist blocking through the bridge. Each test starts blocking and brings an app to the
 * front with open. It then lets two seconds pass for one blocker check and reads the service and
 * activity starts that the check queued. Services are started by hand with the base's
 * startNextService, so the overlay can be inspected before and after each tap. Social and Notes
 * are installed and the overlay permission granted before every test.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class AllowlistBlockingTest extends BridgeTestBase {

    @Before
    public void installApps() {
        install("com.example.social", "Social");
        install("com.example.notes", "Notes");
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Every window the window manager holds, of every type, so tests compare counts against a
     * value taken before rather than assume none.
     */
    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** Opens the app and lets one check of the blocker (every 2 s) pass. */
    private void openAndCheck(String packageName) {
        open(packageName);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void disallowedAppInFrontGetsAnOverlayNamingItThatATapCloses() {
        bridge.startAllowlistBlocking();
        assertTrue(bridge.isAllowlistBlockingActive());
        // Counted before blocking, so windows present from the start don't upset the checks.
        int windowsBefore = overlays().size();
        openAndCheck("com.example.social");

        ServiceController<OverlayBlockingService> service = startNextService(OverlayBlockingService.class);
        assertEquals(windowsBefore + 1, overlays().size());
        View overlay = overlays().get(overlays().size() - 1);
        assertTrue(texts(overlay).contains("Is Social distracting you?"));

        // A second block replaces the overlay rather than stacking another.
        Intent again = new Intent(app, OverlayBlockingService.class)
                .putExtra("action", "show_overlay").putExtra("blocked_package", "com.example.social");
        // Start id 2 follows the first start; the count staying at one more than before shows the
        // old window was removed first.
        service.withIntent(again).startCommand(0, 2);
        assertEquals(windowsBefore + 1, overlays().size());

        // The tap leaves one queued start of the Unity activity and the window count back where it
        // began.
        overlays().get(overlays().size() - 1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(windowsBefore, overlays().size());
    }

    @Test
    public void withoutOverlayPermissionTheBlockingScreenIsShown() {
        // Withdraws the permission granted in installApps, for this test alone.
        ShadowSettings.setCanDrawOverlays(false);
        bridge.testAllowlistBlocking();
        openAndCheck("com.example.social");

        startNextService(OverlayBlockingService.class);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickBlockingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.social", next.getStringExtra("blocked_package"));
    }

    @Test
    public void allowedAndSystemAppsAreNotBlocked() {
        bridge.setAppAllowed("com.example.notes", true);
        bridge.startAllowlistBlocking();
        openAndCheck("com.example.notes");
        // Settings and this app itself are opened without being allowed here, yet none of the
        // three openings may start a service.
        openAndCheck("com.android.settings");
        openAndCheck(app.getPackageName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewBridgeResumesSavedBlockingAndStoppedBlockingBlocksNothing() {
        bridge.startAllowlistBlocking();
        TestBridge resumed = new TestBridge(activity); // as when the game starts again
        bridge.stopAllowlistBlocking();
        assertFalse(bridge.isAllowlistBlockingActive());
        // Stopping through one bridge leaves the other's view unchanged, and the resumed bridge
        // still blocks Social.
        assertTrue(resumed.isAllowlistBlockingActive());
        openAndCheck("com.example.social");
        startNextService(OverlayBlockingService.class);

        resumed.stopAllowlistBlocking();
        // A fresh bridge reads the stopped state, so the stop was saved.
        assertFalse(new TestBridge(activity).isAllowlistBlockingActive());
        openAndCheck("com.example.notes");
        // Four more seconds allow two further checks, and still no service start is queued.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
