/*
 * Shared Robolectric fixture for the bridge tests. Before each test it builds a set-up
 * UnityPlayerActivity and a TestBridge on it. Subclasses call the bridge, then pull the intent it
 * started from the application's shadow queue and build the named service or activity from it.
 * That mimics Android's delivery step.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The game's part (a TestBridge on the Unity activity) and Android's (delivering its intents). */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * The application whose shadow records every activity and service start, whichever context the
     * bridge used.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected UnityPlayerActivity activity;
    protected TestBridge bridge;

    @Before
    public void createBridge() {
        // setup() runs the activity through create, start and resume, so the bridge gets a live
        // activity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        bridge = new TestBridge(activity);
    }

    protected void install(String packageName, String label) {
        UnityHostExample.install(packageName, label);
    }

    protected void open(String packageName) {
        UnityHostExample.open(packageName);
    }

    /** The next started service intent, which must name the class, delivered to a new service. */
    protected <T extends Service> ServiceController<T> startNextService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Start id 1 marks the first command; later commands delivered to the same controller in
        // subclasses use 2.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The next started activity intent, which must name the class, delivered to a new activity. */
    protected <T extends Activity> ActivityController<T> startNextActivity(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() builds the views, so callers can read them at once.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Pre-order walk. Button extends TextView, so a label such as "Return to Focus Friend" is
     * collected along with plain texts.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
