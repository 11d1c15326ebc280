/*
 * Gives a calling layer, described in its comments as Unity, a flat set of instance methods that
 * return plain strings, booleans and ints. The methods cover logging helpers, permission checks
 * with settings-screen launchers, test launches of QuickBlockingActivity, pass-through calls to an
 * AllowlistAppBlocker built in the constructor, and start/stop intents for MusicService and
 * TimerForegroundService. Most methods wrap their work in try/catch, log the exception message and
 * return a neutral default, so failures stay out of the caller. showToast casts the stored Context
 * to UnityPlayerActivity, so toasts need that activity as the constructor argument.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class TestBridge {
    private static final String TAG = "UnityTestBridge";
    /**
     * Serves every system-service lookup, intent launch and toast; the permission and settings
     * methods dereference it without a null check.
     */
    private Context context;
    /**
     * One blocker per bridge; all allowlist calls below go through this instance, so its state
     * lives as long as the bridge does.
     */
    private AllowlistAppBlocker allowlistBlocker;
    
    /**
     * Creates the blocker eagerly and outside any try, so an exception from AllowlistAppBlocker's
     * constructor escapes this constructor.
     */
    public TestBridge(Context context) {
        this.context = context;
        this.allowlistBlocker = new AllowlistAppBlocker(context);
        
        // Log creation for debugging
        android.util.Log.d(TAG, "TestBridge created with allowlist blocking support!");
    }
    
    public void printHelloWorld() {
        android.util.Log.d(TAG, "Hello World from Android!");
        System.out.println("Hello World printed to System.out!");
    }
    
    public void printMessage(String message) {
        android.util.Log.d(TAG, "Unity says: " + message);
        System.out.println("Unity message: " + message);
    }
    
    /**
     * For a device with SDK_INT 34 this returns "Android API Level: 34".
     */
    public String getAndroidInfo() {
        String info = "Android API Level: " + android.os.Build.VERSION.SDK_INT;
        android.util.Log.d(TAG, info);
        return info;
    }
    
    /**
     * Toasts must be shown on the main thread, so the work is posted through runOnUiThread. The
     * log line after it may run before the toast appears. With a null context nothing is shown or
     * logged.
     */
    public void showToast(final String message) {
        if (context != null) {
            ((UnityPlayerActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
            android.util.Log.d(TAG, "Toast shown: " + message);
        }
    }
    
    // Check if usage stats permission is granted
    public boolean hasUsageStatsPermission() {
        try {
            android.app.AppOpsManager appOpsManager = (android.app.AppOpsManager) 
                context.getSystemService(Context.APP_OPS_SERVICE);
            // Asks AppOps about the usage-stats op for this process's uid and package; only
            // MODE_ALLOWED counts as granted, and every other mode returns false.
            int mode = appOpsManager.checkOpNoThrow(
                "android:get_usage_stats",
                android.os.Process.myUid(),
                context.getPackageName()
            );
            boolean hasPermission = (mode == android.app.AppOpsManager.MODE_ALLOWED);
            
            android.util.Log.d(TAG, "Usage Stats Permission: " + hasPermission);
            return hasPermission;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking usage stats permission: " + e.getMessage());
            return false;
        }
    }
    
    // Request usage stats permission
    public void requestUsageStatsPermission() {
        try {
            // Opens the system list of apps with usage access; the user must switch this app on
            // there. Nothing reports the result, so the caller has to check again with
            // hasUsageStatsPermission after returning.
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            showToast("Please enable Usage Access for Focus Friend");
            android.util.Log.d(TAG, "Requested Usage Stats permission");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error requesting usage stats permission: " + e.getMessage());
        }
    }
    
    // Check if display over other apps permission is granted
    public boolean hasDisplayOverOtherAppsPermission() {
        // Called directly with no try/catch, unlike the other checks.
        boolean hasPermission = android.provider.Settings.canDrawOverlays(context);
        android.util.Log.d(TAG, "Display Over Other Apps Permission: " + hasPermission);
        return hasPermission;
    }
    
    // Request display over other apps permission
    public void requestDisplayOverOtherAppsPermission() {
        try {
            // The "package:" URI opens this app's own overlay toggle instead of the full app list.
            Intent intent = new Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:" + context.getPackageName())
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            showToast("Please enable 'Display over other apps' for Focus Friend");
            android.util.Log.d(TAG, "Requested Display Over Other Apps permission");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error requesting overlay permission: " + e.getMessage());
        }
    }
    
    // Check if battery optimization is disabled
    public boolean isBatteryOptimizationIgnored() {
        try {
            android.os.PowerManager powerManager = (android.os.PowerManager) 
                context.getSystemService(Context.POWER_SERVICE);
            // Returns true only when this package is already exempt from battery optimization.
            boolean isIgnored = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            
            android.util.Log.d(TAG, "Battery optimization ignored: " + isIgnored);
            return isIgnored;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking battery optimization: " + e.getMessage());
            return false;
        }
    }
    
    // Request battery optimization to be ignored
    public void requestIgnoreBatteryOptimization() {
        try {
            // The package URI points the request at this app.
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            showToast("Please allow Focus Friend to ignore battery optimization");
            android.util.Log.d(TAG, "Requested battery optimization ignore");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error requesting battery optimization: " + e.getMessage());
        }
    }
    
    // Check if notification access is granted
    public boolean hasNotificationAccess() {
        try {
            // The secure setting holds the enabled notification listeners as one string; a null
            // value, when none are set, counts as no access.
            String enabledListeners = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                "enabled_notification_listeners"
            );
            String packageName = context.getPackageName();
            
            // A substring test: any entry that contains this package name anywhere counts as
            // access.
            boolean hasAccess = enabledListeners != null && enabledListeners.contains(packageName);
            android.util.Log.d(TAG, "Notification access: " + hasAccess);
            return hasAccess;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking notification access: " + e.getMessage());
            return false;
        }
    }
    
    // Request notification access
    public void requestNotificationAccess() {
        try {
            // The settings action is given as a literal string rather than a Settings constant.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            
            showToast("Please enable notification access for Focus Friend");
            android.util.Log.d(TAG, "Requested notification access");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error requesting notification access: " + e.getMessage());
        }
    }
    
    // Check all permissions at once
    public String checkAllFocusFriendPermissions() {
        boolean usageStats = hasUsageStatsPermission();
        boolean overlay = hasDisplayOverOtherAppsPermission();
        boolean battery = isBatteryOptimizationIgnored();
        boolean notifications = hasNotificationAccess();
        
        String result = String.format(
            "Usage: %s, Display: %s, Battery: %s, Notifications: %s",
            usageStats, overlay, battery, notifications
        );
        
        android.util.Log.d(TAG, "All Focus Friend permissions: " + result);
        return result;
    }
    
    // Check if all Deep Focus permissions are granted
    public boolean hasAllDeepFocusPermissions() {
        boolean usageStats = hasUsageStatsPermission();
        boolean overlay = hasDisplayOverOtherAppsPermission();
        boolean battery = isBatteryOptimizationIgnored();
        return usageStats && 
               overlay && 
               battery;
    }
    
    // Get missing permissions as a readable string
    public String getMissingFocusFriendPermissions() {
        // Each missing grant adds its label followed by ", ". The regex then strips the final
        // separator. If usage access and battery are missing, the result is "Usage Access, Battery
        // Optimization"; if nothing is missing, it is "None".
        StringBuilder missing = new StringBuilder();
        
        if (!hasUsageStatsPermission()) {
            missing.append("Usage Access, ");
        }
        if (!hasDisplayOverOtherAppsPermission()) {
            missing.append("Display Over Apps, ");
        }
        if (!isBatteryOptimizationIgnored()) {
            missing.append("Battery Optimization, ");
        }
        if (!hasNotificationAccess()) {
            missing.append("Notification Access, ");
        }
        
        String result = missing.length() > 0 ? 
            missing.toString().replaceAll(", $", "") : "None";
        
        android.util.Log.d(TAG, "Missing Focus Friend permissions: " + result);
        return result;
    }
    
    // Test function to show custom blocking screen for Instagram
    public void testCustomBlocking() {
        try {
            // The extra key must match the one QuickBlockingActivity reads; NEW_TASK is needed
            // when launching from a non-Activity context.
            Intent intent = new Intent(context, QuickBlockingActivity.class);
            intent.putExtra("blocked_package", "com.instagram.android");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            
            android.util.Log.d(TAG, "Showed custom blocking screen for Instagram");
            showToast("Showing custom blocking screen!");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error showing custom blocking screen: " + e.getMessage());
        }
    }
    
    // Test function with any app package
    public void testBlockingForApp(String packageName) {
        try {
            Intent intent = new Intent(context, QuickBlockingActivity.class);
            // A null package reaches the blocking screen as a missing extra, and the screen then
            // shows the generic phrase.
            intent.putExtra("blocked_package", packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            
            android.util.Log.d(TAG, "Showed custom blocking screen for: " + packageName);
            showToast("Blocked " + packageName);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error showing blocking screen for " + packageName + ": " + e.getMessage());
        }
    }
    
    // Start allowlist-based app blocking
    public void startAllowlistBlocking() {
        try {
            // The toast and log run only if the blocker call returns normally; an exception skips
            // both.
            allowlistBlocker.startAllowlistBlocking();
            showToast("Allowlist blocking started - only productive apps allowed!");
            android.util.Log.d(TAG, "Started allowlist blocking");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error starting allowlist blocking: " + e.getMessage());
        }
    }
    
    // Stop allowlist-based app blocking  
    public void stopAllowlistBlocking() {
        try {
            allowlistBlocker.stopAllowlistBlocking();
            showToast("Allowlist blocking stopped");
            android.util.Log.d(TAG, "Stopped allowlist blocking");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error stopping allowlist blocking: " + e.getMessage());
        }
    }
    
    // Test allowlist blocking (try to open Instagram - should be blocked)
    public void testAllowlistBlocking() {
        // Start blocking first
        startAllowlistBlocking();
        
        // Prompt the user to open Instagram
        showToast("Try opening Instagram - it should be blocked!");
    }
    
    // Check if allowlist blocking is active
    public boolean isAllowlistBlockingActive() {
        try {
            // Any exception reports blocking as inactive.
            return allowlistBlocker.isAllowlistBlockingEnabled();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking allowlist blocking status: " + e.getMessage());
            return false;
        }
    }
    
    // Get count of installed apps (for debug)
    public int getInstalledAppCount() {
        try {
            // Returns 0 on failure, the same value as having no apps.
            return allowlistBlocker.getInstalledAppCount();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting app count: " + e.getMessage());
            return 0;
        }
    }
    
    // Get detailed info about all installed apps (for debugging)
    public String getInstalledAppsDetailed() {
        try {
            // Falls back to "[]", the shape of an empty list.
            return allowlistBlocker.getInstalledAppsDetailed();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting detailed app info: " + e.getMessage());
            return "[]";
        }
    }
    
    // Get detailed app info with a limit
    public String getInstalledAppsDetailedWithLimit(int limit) {
        try {
            return allowlistBlocker.getInstalledAppsDetailedWithLimit(limit);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting detailed app info: " + e.getMessage());
            return "[]";
        }
    }
    
    // Get a batch of detailed app info
    public String getAppsBatch(int offset, int count) {
        try {
            // Offset and count pass through unchanged; paging behaviour, range checks included,
            // belongs to the blocker.
            return allowlistBlocker.getInstalledAppsBatch(offset, count);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting apps batch: " + e.getMessage());
            return "[]";
        }
    }
    
    // Get app icon as base64 string for Unity
    public String getAppIconAsBase64(String packageName) {
        try {
            // An empty string on failure means "no icon" to the caller.
            return allowlistBlocker.getAppIconAsBase64(packageName);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting app icon: " + e.getMessage());
            return "";
        }
    }
    
    // Get user-friendly app name
    public String getAppName(String packageName) {
        try {
            // Falls back to the raw package name on failure, unlike QuickBlockingActivity's own
            // lookup, which falls back to "this app".
            return allowlistBlocker.getAppName(packageName);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting app name: " + e.getMessage());
            return packageName;
        }
    }
    
    // Check if app is essential (always allowed)
    public boolean isEssentialApp(String packageName) {
        try {
            return allowlistBlocker.isEssentialApp(packageName);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error checking if app is essential: " + e.getMessage());
            return false;
        }
    }
    
    // Set app allowed/blocked state
    public void setAppAllowed(String packageName, boolean allowed) {
        try {
            // The log runs only if the update returns without throwing.
            allowlistBlocker.setAppAllowed(packageName, allowed);
            android.util.Log.d(TAG, "Set app " + packageName + " allowed: " + allowed);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error setting app allowed state: " + e.getMessage());
        }
    }
    
    // Update complete allowlist from Unity CSV
    public void updateAllowlistFromCSV(String csvList) {
        try {
            allowlistBlocker.updateAllowlistFromCSV(csvList);
            // The logged count comes from a plain split and may not match what the blocker stored.
            // "a,b,c" counts 3, "a,b," counts 2 because trailing empty parts are dropped, and ""
            // counts 1.
            android.util.Log.d(TAG, "Updated allowlist from CSV with " + csvList.split(",").length + " apps");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error updating allowlist from CSV: " + e.getMessage());
        }
    }
    
    // Test usage stats with more details
    public String testUsageStats() {
        // Returns a message instead of querying when usage access is missing, since the query
        // depends on that access.
        if (!hasUsageStatsPermission()) {
            return "Usage Stats permission required";
        }
        
        try {
            android.app.usage.UsageStatsManager usageStatsManager = 
                (android.app.usage.UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            
            long end = System.currentTimeMillis();
            // 1000*60*60*24 is 86,400,000 ms, which fits in an int before it widens to long.
            long start = end - 1000 * 60 * 60 * 24; // Last 24 hours
            java.util.List<android.app.usage.UsageStats> stats = 
                usageStatsManager.queryUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY, start, end);
            
            // Reports the number of UsageStats entries returned for the last day.
            String result = "Found " + stats.size() + " apps with usage data";
            android.util.Log.d(TAG, result);
            return result;
        } catch (Exception e) {
            String error = "Error getting usage stats: " + e.getMessage();
            android.util.Log.e(TAG, error);
            return error;
        }
    }

    // Method to start the background music service
    public void startBackgroundMusic(String introPath, String loopPath) {
        try {
            // Starting and stopping both send commands to the same service class, told apart by
            // the "action" extra.
            Intent serviceIntent = new Intent(context, MusicService.class);
            serviceIntent.putExtra("action", "START");
            serviceIntent.putExtra("introPath", introPath);
            serviceIntent.putExtra("loopPath", loopPath);

            // From API 26 a background start must go through startForegroundService, which obliges
            // the service to enter the foreground promptly; older versions use startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            android.util.Log.d("AndroidBridge", "Started background music service");
        } catch (Exception e) {
            android.util.Log.e("AndroidBridge", "Error starting music service: " + e.getMessage());
        }
    }

    // Method to stop the background music service
    public void stopBackgroundMusic() {
        try {
            Intent serviceIntent = new Intent(context, MusicService.class);
            serviceIntent.putExtra("action", "STOP");
            // Stopping goes through startService with a "STOP" command rather than stopService, so
            // the service handles its own shutdown. It also uses plain startService even on API
            // 26+.
            context.startService(serviceIntent);
            android.util.Log.d("AndroidBridge", "Stopped background music service");
        } catch (Exception e) {
            android.util.Log.e("AndroidBridge", "Error stopping music service: " + e.getMessage());
        }
    }

    // Method to start countdown timer foreground service
    public void startTimerService(int durationInSeconds, String title, String message) {
        try {
            // Counts down from the given seconds; title and message travel as extras for the
            // service to use.
            Intent intent = new Intent(context, TimerForegroundService.class);
            intent.putExtra("duration", durationInSeconds);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            
            android.util.Log.d(TAG, "Timer service started for " + durationInSeconds + " seconds");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to start timer service: " + e.getMessage());
        }
    }

    // Method to stop the timer foreground service
    public void stopTimerService() {
        try {
            Intent intent = new Intent(context, TimerForegroundService.class);
            // Unlike the music service, the timer is stopped directly with stopService, and no
            // command reaches the service first.
            context.stopService(intent);
            android.util.Log.d(TAG, "Timer service stopped");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to stop timer service: " + e.getMessage());
        }
    }

    // Method to update timer notification (for external updates if needed)
    public void updateTimerNotification(int remainingSeconds) {
        try {
            Intent intent = new Intent(context, TimerForegroundService.class);
            // Sent as an action on a plain startService call rather than as a foreground start;
            // "remaining" carries the seconds left.
            intent.setAction("UPDATE_TIMER");
            intent.putExtra("remaining", remainingSeconds);
            context.startService(intent);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to update timer notification: " + e.getMessage());
        }
    }

    // Count-up timer service methods
    public void startCountUpTimer(String title, String message, int maxDurationInSeconds) {
        try {
            // Uses the same service as the countdown; the "countUp" flag and the maximum-duration
            // extra take the place of "duration".
            Intent intent = new Intent(context, TimerForegroundService.class);
            intent.putExtra("countUp", true);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("maxTimerDurationInSeconds", maxDurationInSeconds);
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            
            android.util.Log.d(TAG, "Count-up timer service started");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to start count-up timer service: " + e.getMessage());
        }
    }

}
