/*
 * Drives the blocking screen through the bridge and checks what the user sees and where each exit
 * leads. Each test asks the bridge to block a package, takes the QuickBlockingActivity intent it
 * started from the application's queue, and builds that activity. The test then reads every text
 * in the screen's content view in tree order, so index 1 is always the question line. Exits are
 * checked by popping the next started activity, which must be the Unity activity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BlockingScreenTest extends BridgeTestBase {

    /**
     * Texts come depth-first from the content view, so buttons' labels appear too, in layout
     * order.
     */
    private static List<String> screenTexts(ActivityController<QuickBlockingActivity> screen) {
        return texts(screen.get().findViewById(android.R.id.content));
    }

    @Test
    public void blockingScreenNamesTheInstalledApp() {
        // Registering a label is what lets the question read "Game" rather than the package name.
        install("com.example.game", "Game");
        bridge.testBlockingForApp("com.example.game");

        ActivityController<QuickBlockingActivity> screen = startNextActivity(QuickBlockingActivity.class);
        assertEquals(
                List.of("\ud83c\udfaf", "Is Game distracting you?", "Stay focused on what matters",
                        "Return to Focus Friend", "Tap anywhere to continue"),
                screenTexts(screen));
        assertEquals("Blocked com.example.game", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownPackagesFallBackToKeywordNamesOrThisAppAndNewIntentsRebuild() {
        // With no package from this call, the screen still names Instagram.
        bridge.testCustomBlocking();
        ActivityController<QuickBlockingActivity> screen = startNextActivity(QuickBlockingActivity.class);
        assertEquals("Is Instagram distracting you?", screenTexts(screen).get(1));

        // A known package gets its own name, while an unknown package and null both fall back to
        // "this app".
        String[][] cases = {
                {"com.zhiliaoapp.musically", "Is TikTok distracting you?"},
                {"com.example.unknown", "Is this app distracting you?"},
                {null, "Is this app distracting you?"},
        };
        for (String[] c : cases) {
            bridge.testBlockingForApp(c[0]);
            // newIntent reuses the same activity instance, so a size of 5 proves the screen is
            // rebuilt rather than appended to.
            screen.newIntent(shadowOf(app).getNextStartedActivity());
            List<String> texts = screenTexts(screen);
            assertEquals(5, texts.size());
            assertEquals(c[1], texts.get(1));
        }
    }

    /**
     * Depth-first search returning the first Button met, or null if the tree has none.
     */
    private static Button button(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void buttonTapAnywhereAndBackOpenUnityAndCloseTheScreen() {
        // way 0 taps the button, 1 taps the root layout, 2 presses back, each on a fresh screen.
        for (int way = 0; way < 3; way++) {
            bridge.testBlockingForApp("com.example.game");
            QuickBlockingActivity screen = startNextActivity(QuickBlockingActivity.class).get();
            ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            if (way == 0) {
                button(root).performClick();
            } else if (way == 1) {
                root.performClick();
            } else {
                screen.onBackPressed();
            }

            // The blocking intent was already popped by startNextActivity, so the next one must be
            // the Unity launch.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(app.getPackageName(), next.getComponent().getPackageName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
            assertTrue(screen.isFinishing());
        }
    }
}
