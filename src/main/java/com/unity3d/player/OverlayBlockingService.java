/*
 * Puts one opaque full-screen window above other apps naming the blocked app, and on a tap takes
 * it down, brings the Unity activity forward and stops itself. windowManager and overlayView hold
 * at most one window at a time. removeOverlay is the one place that takes it down: before each new
 * show, on the tap, and in onDestroy. Every path that can't add the window starts
 * QuickBlockingActivity with the blocked package instead.
 */
package com.unity3d.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a full-screen overlay over a blocked app (extras action="show_overlay" and
 * "blocked_package"). A tap removes it and opens the Unity activity. Without the "display over
 * other apps" permission, or when the window can't be added, QuickBlockingActivity is shown instead.
 */
public class OverlayBlockingService extends Service {
    private static final String TAG = "OverlayBlockingService";

    private WindowManager windowManager;
    private View overlayView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored.
        if (intent != null && "show_overlay".equals(intent.getStringExtra("action"))) {
            showOverlay(intent.getStringExtra("blocked_package"));
        }
        return START_NOT_STICKY;
    }

    private void showOverlay(String blockedPackage) {
        // A second block replaces the overlay that shows rather than stacking another.
        removeOverlay();

        // The permission is checked on each show, so granting it later takes effect at the next
        // block without restarting the service.
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "No overlay permission, showing blocking activity for " + blockedPackage);
            showBlockingActivity(blockedPackage);
            return;
        }

        try {
            // Any exception from here to addView, such as the system refusing the window, lands in
            // the catch and falls back to the blocking activity.
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            View view = createOverlayView(getAppName(blockedPackage));
            // MATCH_PARENT both ways with OPAQUE covers the whole screen. No FLAG_NOT_FOCUSABLE or
            // FLAG_NOT_TOUCHABLE is set, so the window takes input, and taps reach the layout's
            // listener.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE
            );
            windowManager.addView(view, params);
            // Stored only after addView succeeds, so removeOverlay never tries to remove a window
            // that was not added.
            overlayView = view;
            Log.d(TAG, "Overlay shown for: " + blockedPackage);
        } catch (Exception e) {
            Log.e(TAG, "Error showing overlay: " + e.getMessage());
            showBlockingActivity(blockedPackage);
        }
    }

    private View createOverlayView(String appName) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#1a237e")); // Dark blue, as the blocking screen

        TextView messageText = new TextView(this);
        messageText.setText("Is " + appName + " distracting you?");
        messageText.setTextSize(24);
        messageText.setTextColor(Color.WHITE);
        messageText.setGravity(Gravity.CENTER);
        layout.addView(messageText);

        TextView hintText = new TextView(this);
        hintText.setText("Tap anywhere to return to Focus Friend");
        hintText.setTextSize(12);
        hintText.setTextColor(Color.parseColor("#bbbbbb"));
        hintText.setGravity(Gravity.CENTER);
        layout.addView(hintText);

        // The listener sits on the layout; the TextViews aren't clickable, so a tap on either text
        // also reaches it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToFocusFriend();
            }
        });
        return layout;
    }

    /**
     * A package that can't be found, null included, is named 'this app', giving 'Is this app
     * distracting you?'.
     */
    private String getAppName(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            Log.w(TAG, "Could not find app name for: " + packageName);
            return "this app";
        }
    }

    private void returnToFocusFriend() {
        removeOverlay();
        try {
            Intent mainIntent = new Intent(this, UnityPlayerActivity.class);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP finishes
            // anything above an existing Unity activity in its task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            Log.d(TAG, "Returned to Focus Friend");
        } catch (Exception e) {
            Log.e(TAG, "Error returning to Focus Friend: " + e.getMessage());
        }
        // Runs even when the start failed, so the service ends after every tap.
        stopSelf();
    }

    private void showBlockingActivity(String blockedPackage) {
        try {
            Intent blockIntent = new Intent(this, QuickBlockingActivity.class);
            blockIntent.putExtra("blocked_package", blockedPackage);
            // The package travels as the blocked_package extra, with the same task flags as the
            // return path.
            blockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(blockIntent);
        } catch (Exception e) {
            Log.e(TAG, "Blocking activity failed: " + e.getMessage());
        }
    }

    /**
     * The reference is cleared even when removeView throws, so a second call does nothing.
     */
    private void removeOverlay() {
        if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                Log.e(TAG, "Error removing overlay: " + e.getMessage());
            }
            overlayView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeOverlay();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
