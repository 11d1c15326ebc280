/*
 * Declares an empty final class marked synthetic, with no fields or methods.
 */
package com.unity3d.player;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allowlist-Based Parental Control - Block everything except what's explicitly allowed
 */
public class AllowlistAppBlocker {

    private static final String TAG = "AllowlistAppBlocker";

    // Constants for SharedPreferences
    private static final String PREFS_NAME = "app_blocking_prefs";
    /**
     * Holds a string set; saveAllowlistToPrefs always writes a fresh copy of allowedApps under
     * this key.
     */
    private static final String KEY_ALLOWED_APPS = "allowed_apps";
    /**
     * Absent means first run; the first load flips it to false and reports failure so that
     * defaults are built and written.
     */
    private static final String KEY_FIRST_RUN = "first_run";
    /**
     * Read once by the constructor; when true, monitoring resumes without a caller starting it.
     */
    private static final String KEY_BLOCKING_ENABLED = "allowlist_blocking_enabled";

    // System apps that can NEVER be blocked (CORE + CRITICAL SYSTEM SERVICES)
    private static final String[] SYSTEM_APPS_NEVER_BLOCKED = {
            // Core Android
            "android",
            "com.android.systemui",

            // Launchers
            "com.android.launcher",
            "com.android.launcher3",
            "com.google.android.launcher",

            // Essential system functions
            "com.android.phone",
            "com.android.settings",
            "com.samsung.android.settings",

            // Input methods
            "com.android.inputmethod",
            "com.samsung.android.inputmethod",
            "com.google.android.inputmethod",

            // Hardware & connectivity
            "com.android.bluetooth",
            "com.android.nfc",
            "com.android.wifi",
            "com.android.telephony",

            // Framework & core providers
            "com.android.framework",
            "com.android.provider",
            "com.android.carrierconfig",
            "com.android.carrier",

            // Google essential services
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.location",
            "com.google.android.cellbroadcast",
            "com.google.android.configupdater",
            "com.google.android.webview",

            // OEM essential services
            "com.qualcomm",
            "com.samsung.android.bixby",
            "com.sec.android",

            // Critical system functions
            "safetycore",
            "keyverifier",
            "parental",
            "contactkeys",
    };

    // Only CORE essential apps that are always allowed (regardless of allowlist)
    private static final String[] ESSENTIAL_APPS_ALWAYS_ALLOWED = {
            // CORE communication only
            "com.android.phone",                    // Phone service
            "com.samsung.android.dialer",          // Samsung dialer
            "com.google.android.dialer",           // Google Phone

            // SMS/Messages (essential)
            "com.android.mms",
            "com.android.messaging",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",

            // Contacts (essential)
            "com.android.contacts",
            "com.samsung.android.contacts",
            "com.google.android.contacts",

            // Medical/health critical
            "com.freestylelibre.app.us",
            "com.abbott.adc.freestyle.libre.us",
    };

    // DEFAULT ALLOWED LIST: Popular productive apps
    private static final String[] DEFAULT_PRODUCTIVE_APPS = {
            // Google Productivity Suite
            "com.google.android.gm",                    // Gmail
            "com.microsoft.office.outlook",             // Outlook
            "com.google.android.keep",                  // Google Keep
            "com.evernote",                             // Evernote
            "com.todoist",                              // Todoist
            "com.any.do",                               // Any.do

            // Google Workspace
            "com.google.android.apps.docs",            // Google Drive
            "com.google.android.apps.docs.editors.docs", // Google Docs
            "com.google.android.apps.docs.editors.sheets", // Google Sheets
            "com.google.android.apps.docs.editors.slides", // Google Slides

            // System Essentials
            "com.android.calendar",                     // Calendar
            "com.samsung.android.calendar",            // Samsung Calendar
            "com.google.android.calendar",             // Google Calendar
            "com.android.clock",                        // Clock/Timer
            "com.samsung.android.clock",               // Samsung Clock
            "com.google.android.deskclock",            // Google Clock
            "com.android.calculator2",                 // Calculator
            "com.samsung.android.calculator",          // Samsung Calculator
            "com.google.android.calculator",           // Google Calculator
            "com.android.calculator",

            // Navigation & Location
            "com.google.android.apps.maps",           // Google Maps

            // Health & Fitness
            "com.google.android.apps.fitness",         // Google Fit
            "com.myfitnesspal.android",                // MyFitnessPal
            "com.calm.android",                        // Calm
            "com.headspace.android",                   // Headspace

            // Camera & Media
            "com.android.camera2",                     // AOSP Camera
            "com.samsung.android.camera",              // Samsung Camera
            "com.google.android.GoogleCamera",         // Google Camera
            "com.android.camera",                      // Default camera
            "com.android.gallery3d",                   // AOSP Gallery
            "com.samsung.android.gallery3d",           // Samsung Gallery
            "com.google.android.apps.photos",          // Google Photos

            // Essential Browsers
            "com.android.chrome",                      // Chrome
            "com.google.android.chrome",               // Chrome (Google version)
    };

    /**
     * Bound to the main looper, so every check and every re-post runs on the UI thread.
     */
    private Handler handler;
    private Context context;
    /**
     * Replaced on each startMonitoring; stopAllowlistBlocking removes only the instance held here.
     */
    private Runnable checkRunnable;
    /**
     * The runnable re-posts itself only while this is true, so clearing it ends the loop even if a
     * run is already queued.
     */
    private boolean isBlockingEnabled = false;

    // THE ALLOWLIST: Only these can run
    private Set<String> allowedApps = new HashSet<>();

    /**
     * Checks act only when the most recent package differs from this one, so a blocked app that
     * stays on top is blocked once, not every two seconds, until another package is seen.
     */
    private String lastKnownApp = "";
    private long lastCheckTime = 0;

    /**
     * Order matters: the allowlist is filled first because loadBlockingState may start monitoring,
     * which logs the set size and checks packages against it.
     */
    public AllowlistAppBlocker(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());

        initializeAllowlist();
        loadBlockingState();

    }

    /**
     * Defaults are built and written when this is the first run, or when the saved set is missing
     * or empty.
     */
    private void initializeAllowlist() {
        if (loadAllowlistFromPrefs()) {
            Log.d(TAG, "Loaded saved allowlist with " + allowedApps.size() + " apps");
        } else {
            createDefaultAllowlist();
            // Writing here means the next construction finds a non-empty saved set and takes the
            // load path.
            saveAllowlistToPrefs();
            Log.d(TAG, "Created default allowlist with " + allowedApps.size() + " apps");
        }
    }

    /**
     * The result is the union of the essential list, the default list and this app's own package;
     * the HashSet drops any duplicates among them.
     */
    private void createDefaultAllowlist() {
        allowedApps.clear();

        // Add essential apps that should always be allowed
        allowedApps.addAll(Arrays.asList(ESSENTIAL_APPS_ALWAYS_ALLOWED));

        // Add our default productive apps
        allowedApps.addAll(Arrays.asList(DEFAULT_PRODUCTIVE_APPS));

        // Always allow our own app
        allowedApps.add(context.getPackageName());

        Log.d(TAG, "Created default allowlist with " + allowedApps.size() + " apps");
    }

    /**
     * Returns true only when a non-empty saved set exists, and then rebuilds allowedApps as saved
     * set plus essentials plus this app. On false, allowedApps is left as it was. The listing
     * methods call this too, so the stored list overrides in-memory contents each time.
     */
    private boolean loadAllowlistFromPrefs() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            boolean isFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
            if (isFirstRun) {
                // apply() writes asynchronously; the flag is consumed here, so only the first load
                // ever takes this branch.
                prefs.edit().putBoolean(KEY_FIRST_RUN, false).apply();
                return false; // This will trigger createDefaultAllowlist()
            }

            // The returned set is copied into allowedApps rather than kept, since a set handed out
            // by SharedPreferences must not be modified.
            Set<String> savedAllowedApps = prefs.getStringSet(KEY_ALLOWED_APPS, null);

            // An empty saved set is treated like a missing one: the method falls through to false.
            if (savedAllowedApps != null && !savedAllowedApps.isEmpty()) {
                allowedApps.clear();
                allowedApps.addAll(savedAllowedApps);
                // Essentials and this app are re-added on every load, so stored data can never
                // drop them.
                allowedApps.addAll(Arrays.asList(ESSENTIAL_APPS_ALWAYS_ALLOWED));
                allowedApps.add(context.getPackageName());

                Log.d(TAG, "Loaded " + allowedApps.size() + " apps from preferences");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading allowlist: " + e.getMessage());
        }
        return false;
    }

    /**
     * When the saved flag is true, startAllowlistBlocking also writes it back as true and posts
     * the first check.
     */
    private void loadBlockingState() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean wasBlocking = prefs.getBoolean(KEY_BLOCKING_ENABLED, false);

            if (wasBlocking) {
                Log.d(TAG, "Restoring blocking state");
                startAllowlistBlocking();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading blocking state: " + e.getMessage());
        }
    }

    /**
     * Stores a new HashSet so later changes to allowedApps never alias the set held by
     * SharedPreferences; failures are only logged.
     */
    private void saveAllowlistToPrefs() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putStringSet(KEY_ALLOWED_APPS, new HashSet<>(allowedApps))
                    .apply();
            Log.d(TAG, "Saved allowlist with " + allowedApps.size() + " apps");
        } catch (Exception e) {
            Log.e(TAG, "Error saving allowlist: " + e.getMessage());
        }
    }

    /**
     * Persists the current isBlockingEnabled value; callers set the field before calling this.
     */
    private void saveBlockingState() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(KEY_BLOCKING_ENABLED, isBlockingEnabled)
                    .apply();
            Log.d(TAG, "Saved blocking state: " + isBlockingEnabled);
        } catch (Exception e) {
            Log.e(TAG, "Error saving blocking state: " + e.getMessage());
        }
    }

    // ===  CHECK FOR BLOCK vs ALLOW ===

    private boolean isSystemAppNeverBlocked(String packageName) {
        // Any one matching rule makes a package never blocked. The rules run in this order: list
        // entries; keyword patterns, most of them only for preinstalled packages; vendor prefixes
        // unless isKnownUserApp matches; Google service words; system-level words for preinstalled
        // packages.
        String lowerPackageName = packageName.toLowerCase();

        // Exact match check
        for (String systemApp : SYSTEM_APPS_NEVER_BLOCKED) {
            // Adding the dot makes an entry match itself or its sub-packages only: "com.qualcomm"
            // matches "com.qualcomm.qti" but not "com.qualcommx".
            if (packageName.equals(systemApp) || packageName.startsWith(systemApp + ".")) {
                return true;
            }
        }

        // Package name patterns of system components, read only for apps that came with the
        // device: an app the user installed may carry any of these words in its name. Launchers,
        // keyboards and the health apps stay never blocked however they were installed.
        if (lowerPackageName.contains("launcher") ||
                lowerPackageName.contains("inputmethod") ||
                lowerPackageName.contains("dexcom") ||
                lowerPackageName.contains("libre") ||
                lowerPackageName.contains("diabetes") ||
                lowerPackageName.contains("camdiab") ||
                (packageName.contains("com.google.mainline.telemetry") ||
                packageName.contains("com.android.cameraextensions") ||
                packageName.contains("com.google.ar.core") ||
                packageName.contains("com.google.audio.hearing.visualization.accessibility.scribe") ||
                packageName.contains("com.android.role.notes.enabled") ||
                packageName.contains("rcsservice") ||
                lowerPackageName.startsWith("android.") ||
                lowerPackageName.contains("systemui") ||
                lowerPackageName.contains(".service") ||
                lowerPackageName.contains("nfc") ||
                lowerPackageName.contains("bluetooth") ||
                lowerPackageName.contains("wifi") ||
                lowerPackageName.contains("telephony") ||
                lowerPackageName.contains("framework") ||
                lowerPackageName.contains("provider") ||
                lowerPackageName.contains("process.") ||
                lowerPackageName.endsWith(".stub") ||
                lowerPackageName.contains("overlay") ||
                lowerPackageName.contains("permissions") ||
                lowerPackageName.contains("config") ||
                lowerPackageName.contains("firmware") ||
                lowerPackageName.contains("updater") ||
                lowerPackageName.contains("trigger") ||
                lowerPackageName.contains("components") ||
                lowerPackageName.contains("transcribe") ||
                lowerPackageName.contains("notifications") ||
                lowerPackageName.contains("imsservice") ||
                lowerPackageName.contains("crossdevice") ||
                lowerPackageName.contains("wallpaper") ||
                lowerPackageName.contains("qualified") ||
                lowerPackageName.contains("rilconfig") ||
                lowerPackageName.contains("support") ||
                lowerPackageName.contains("apnlib") ||
                lowerPackageName.contains("restart") ||
                lowerPackageName.contains("euicc") ||
                lowerPackageName.contains("pixel") ||
                lowerPackageName.contains("ambient") ||
                (lowerPackageName.contains("services") && !isKnownUserApp(packageName))) &&
                        isPreinstalled(packageName)) {
            // For example, a user-installed "com.example.wallpaperfun" contains "wallpaper" but
            // isPreinstalled returns false, so it falls through to the later checks.
            return true;
        }

        // Android system prefixes

        if (lowerPackageName.startsWith("com.android.") && !isKnownUserApp(packageName)) {
            // These prefix rules are not gated by isPreinstalled; the prefix plus isKnownUserApp
            // alone decide. For example, "com.android.chrome" matches the prefix, but
            // isKnownUserApp is true, so it goes on to the allowlist.
            return true;
        }

        // For example, "com.google.android.youtube" is a known user app, so it passes this rule
        // and is allowed or blocked only by the set.
        if (lowerPackageName.startsWith("com.google.android.") && !isKnownUserApp(packageName)) {
            return true;
        }

        if (lowerPackageName.startsWith("com.samsung.android.") && !isKnownUserApp(packageName)) {
            return true;
        }

        if (lowerPackageName.startsWith("com.qualcomm.") && !isKnownUserApp(packageName)) {
            return true;
        }

        if (lowerPackageName.startsWith("com.sec.android.") && !isKnownUserApp(packageName)) {
            return true;
        }

        // Specific Google system services
        if (lowerPackageName.startsWith("com.google.") &&
                (lowerPackageName.contains("gms") || lowerPackageName.contains("gsf") ||
                        lowerPackageName.contains("location") || lowerPackageName.contains("cellbroadcast") ||
                        lowerPackageName.contains("configupdater") || lowerPackageName.contains("webview") ||
                        lowerPackageName.contains("ssrestart") || lowerPackageName.contains("euicc") ||
                        lowerPackageName.contains("pixel") && !lowerPackageName.contains("launcher"))) {
            // Because && binds tighter than ||, the "launcher" exclusion applies only to the
            // "pixel" term; the other words match regardless.
            return true;
        }

        // Additional system-level checks
        if (isSystemLevelApp(lowerPackageName) && isPreinstalled(packageName)) {
            // isSystemLevelApp receives the lowercased name, while isPreinstalled needs the
            // original name for the PackageManager lookup.
            return true;
        }

        // Reaching here means isAppAllowedToRun decides by own-package and allowlist membership
        // only.
        return false;
    }

    /**
     * True when FLAG_SYSTEM is set. A package that is not installed, or any lookup error, yields
     * false, so unknown names count as not preinstalled.
     */
    private boolean isPreinstalled(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            Log.w(TAG, "Not installed: " + packageName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Substring tests on a lowercased name; && pairs bind first, so "dm" needs "trigger", "power"
     * and "test" need "service", and "debug" counts unless it is "debugger". The regex needs lib,
     * so or bin as a whole segment: "com.x.lib.y" matches, "com.x.library" does not, since the "r"
     * after "lib" breaks the word boundary.
     */
    private boolean isSystemLevelApp(String packageName) {
        return packageName.contains("dm") && packageName.contains("trigger") ||
                packageName.contains("oem") ||
                packageName.contains("ril") ||
                packageName.contains("modem") ||
                packageName.contains("radio") ||
                packageName.contains("baseband") ||
                packageName.contains("vendor") ||
                packageName.contains("hal") ||
                packageName.contains("thermal") ||
                packageName.contains("power") && packageName.contains("service") ||
                packageName.contains("performance") ||
                packageName.contains("diagnostics") ||
                packageName.contains("test") && packageName.contains("service") ||
                packageName.contains("factory") ||
                packageName.contains("engineering") ||
                packageName.contains("debug") && !packageName.contains("debugger") ||
                packageName.matches(".*\\b(lib|so|bin)\\b.*") ||
                packageName.contains("kernel") ||
                packageName.contains("driver");
    }


    /**
     * Exact names first, then keywords. It exempts these packages from the vendor-prefix and
     * "services" rules in isSystemAppNeverBlocked, so they stay under allowlist control.
     */
    private boolean isKnownUserApp(String packageName) {
        if (packageName.equals("com.google.android.youtube") ||
                packageName.equals("com.google.android.apps.youtube.music") ||
                packageName.equals("com.google.android.gm") ||
                packageName.equals("com.google.android.calendar") ||
                packageName.equals("com.google.android.apps.maps") ||
                packageName.equals("com.google.android.apps.photos") ||
                packageName.equals("com.google.android.apps.docs") ||
                packageName.equals("com.google.android.apps.docs.editors.docs") ||
                packageName.equals("com.google.android.apps.docs.editors.sheets") ||
                packageName.equals("com.google.android.apps.docs.editors.slides") ||
                packageName.equals("com.google.android.keep") ||
                packageName.equals("com.google.android.apps.translate") ||
                packageName.equals("com.google.android.apps.fitness") ||
                packageName.equals("com.google.android.apps.podcasts") ||
                packageName.equals("com.google.android.play.games") ||
                packageName.equals("com.google.android.GoogleCamera") ||
                packageName.equals("com.google.android.calculator") ||
                packageName.equals("com.google.android.deskclock") ||
                packageName.equals("com.android.chrome") ||
                packageName.equals("com.google.android.chrome") ||
                packageName.equals("com.samsung.android.calendar") ||
                packageName.equals("com.samsung.android.gallery3d") ||
                packageName.equals("com.samsung.android.camera") ||
                packageName.equals("com.samsung.android.calculator") ||
                packageName.equals("com.samsung.android.email.provider") ||
                packageName.equals("com.samsung.android.notes") ||
                packageName.equals("com.samsung.android.messaging") ||
                packageName.equals("com.sec.android.app.sbrowser") ||
                packageName.equals("com.android.camera2") ||
                packageName.equals("com.android.calculator2") ||
                packageName.equals("com.android.calendar") ||
                packageName.equals("com.android.clock") ||
                packageName.equals("com.android.gallery3d") ||
                packageName.equals("com.android.messaging") ||
                packageName.equals("com.android.mms") ||
                packageName.equals("com.android.contacts") ||
                packageName.equals("com.android.phone") ||
                packageName.equals("com.android.dialer")) {
            return true;
        }

        String lowerPackage = packageName.toLowerCase();
        // Each keyword except "gmail" is ignored when the name also contains "service"; for
        // example, "com.vendor.music.service" is not a known user app, while "com.vendor.music"
        // is.
        if ((lowerPackage.contains("youtube") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("gmail")) ||
                (lowerPackage.contains("maps") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("photos") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("drive") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("docs") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("music") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("video") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("gallery") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("camera") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("calculator") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("calendar") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("clock") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("browser") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("email") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("messaging") && !lowerPackage.contains("service")) ||
                (lowerPackage.contains("notes") && !lowerPackage.contains("service"))) {
            return true;
        }

        return false;
    }

    // === FILTERING ===

    private boolean shouldExcludeFromUI(PackageInfo packageInfo) {
        // Excludes exactly this app and never-blocked packages, the same two cases
        // isAppAllowedToRun allows outright. Every listed package is therefore blocked exactly
        // when it is absent from allowedApps.
        String packageName = packageInfo.packageName;


        if (packageName.equals(context.getPackageName())) {
            return true;
        }

        if (isSystemAppNeverBlocked(packageName)) {
            return true;
        }

        return false;
    }

    /**
     * The own-package check keeps this app runnable even if setAppAllowed removed it from the set.
     */
    private boolean isAppAllowedToRun(String packageName) {
        if (isSystemAppNeverBlocked(packageName)) {
            return true;
        }

        if (packageName.equals(context.getPackageName())) {
            return true;
        }

        return allowedApps.contains(packageName);
    }

    // === PUBLIC API METHODS ===

    public int getInstalledAppCount() {
        // Uses the same filter as the listing methods. The full listing can be shorter, though,
        // because entries whose label lookup fails are skipped there. Any error yields 0.
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            int customAppCount = 0;
            for (PackageInfo packageInfo : packages) {
                if (!shouldExcludeFromUI(packageInfo)) {
                    customAppCount++;
                }
            }

            Log.d(TAG, "Found " + customAppCount + " user-configurable apps");
            return customAppCount;
        } catch (Exception e) {
            Log.e(TAG, "Error counting apps: " + e.getMessage());
            return 0;
        }
    }

    public String getInstalledAppsDetailed() {
        try {
            // Reloads the saved allowlist so the "allowed" flags reflect stored data, not only
            // in-memory changes.
            loadAllowlistFromPrefs();

            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            List<String> appDetails = new ArrayList<>();

            for (PackageInfo packageInfo : packages) {
                if (shouldExcludeFromUI(packageInfo)) {
                    continue;
                }

                try {
                    // A failure here skips only this package; the loop goes on with the rest.
                    String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    String packageName = packageInfo.packageName;

                    // Escape the name for embedding in JSON
                    String sanitizedName = sanitizeForJSON(appName);

                    // Comes from the fixed essential list and is independent of allowedApps
                    // membership.
                    boolean isEssential = isEssentialApp(packageName);
                    boolean isAllowed = allowedApps.contains(packageName);

                    // Only the display name is escaped; the package name is inserted as is, and
                    // the booleans format as the JSON literals true and false.
                    String safeJson = String.format(
                            "{\"name\":\"%s\",\"package\":\"%s\",\"essential\":%s,\"allowed\":%s}",
                            sanitizedName,
                            packageName,
                            isEssential,
                            isAllowed
                    );

                    appDetails.add(safeJson);

                    // Log specific apps for verification
                    if (packageName.contains("youtube") || packageName.contains("drive") ||
                            packageName.contains("docs")) {
                        Log.d(TAG, "App included: " + sanitizedName + " (" + packageName + ") - allowed: " + isAllowed);
                    }

                } catch (Exception e) {
                    Log.w(TAG, "Error processing package: " + packageInfo.packageName);
                }
            }

            // Sort alphabetically
            Collections.sort(appDetails);

            // Every entry begins with {"name":" followed by the escaped label, so sorting whole
            // strings orders entries by label, case-sensitively: "Zoom" sorts before "calendar".
            String result = "[" + String.join(",", appDetails) + "]";
            Log.d(TAG, "Returning " + appDetails.size() + " apps to Unity");
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Error getting app details: " + e.getMessage());
            // Outer failures return an empty JSON array, so callers always get a parseable result.
            return "[]";
        }
    }

    /**
     * Takes the first maxApps visible packages in PackageManager order, then sorts only those; the
     * result is not the first N by name.
     */
    public String getInstalledAppsDetailedWithLimit(int maxApps) {
        try {
            loadAllowlistFromPrefs();
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            List<String> appDetails = new ArrayList<>();

            int count = 0;
            for (PackageInfo packageInfo : packages) {
                if (shouldExcludeFromUI(packageInfo)) {
                    continue;
                }

                try {
                    String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    String packageName = packageInfo.packageName;

                    appName = sanitizeForJSON(appName);

                    String safeJson = String.format(
                            "{\"name\":\"%s\",\"package\":\"%s\",\"essential\":%s,\"allowed\":%s}",
                            appName,
                            packageName,
                            isEssentialApp(packageName),
                            allowedApps.contains(packageName)
                    );

                    appDetails.add(safeJson);
                    count++;

                    // Checked after an entry is added, so a maxApps of 0 or less still returns one
                    // entry. Entries whose label lookup fails do not count toward the limit.
                    if (count >= maxApps) break;

                } catch (Exception e) {
                    Log.w(TAG, "Error processing package: " + packageInfo.packageName);
                }
            }

            Collections.sort(appDetails);
            String result = "[" + String.join(",", appDetails) + "]";
            Log.d(TAG, "Returning " + appDetails.size() + " apps to Unity (limited to " + maxApps + ")");
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Error getting limited app details: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * startIndex counts only packages not excluded from the UI, in PackageManager order. For
     * example, start 20 and count 10 skips 20 visible packages and takes the next 10. Sorting
     * happens within the batch, so joined batches are not sorted overall.
     */
    public String getInstalledAppsBatch(int startIndex, int count) {
        try {
            loadAllowlistFromPrefs();
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            List<String> appDetails = new ArrayList<>();

            int currentIndex = 0;
            int processed = 0;

            for (PackageInfo packageInfo : packages) {
                if (!shouldExcludeFromUI(packageInfo)) {
                    if (currentIndex >= startIndex && processed < count) {
                        try {
                            String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                            String packageName = packageInfo.packageName;
                            appName = sanitizeForJSON(appName);
                            String safeJson = String.format(
                                    "{\"name\":\"%s\",\"package\":\"%s\",\"essential\":%s,\"allowed\":%s}",
                                    appName,
                                    packageName,
                                    isEssentialApp(packageName),
                                    allowedApps.contains(packageName)
                            );
                            appDetails.add(safeJson);
                            processed++;
                        } catch (Exception e) {
                            Log.w(TAG, "Error processing package: " + packageInfo.packageName);
                        }
                    }
                    // Advances even when a label lookup fails inside the window, so such a batch
                    // holds fewer entries and stops later.
                    currentIndex++;
                    // Runs only for visible packages; with a count of 0 or less it breaks after
                    // the first visible package and returns "[]".
                    if (processed >= count) break;
                }
            }

            Collections.sort(appDetails);
            String result = "[" + String.join(",", appDetails) + "]";
            Log.d(TAG, "Returning batch: " + appDetails.size() + " apps (start=" + startIndex + ", count=" + count + ")");
            return result;

        } catch (Exception e) {
            Log.e(TAG, "Error getting app batch: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so escape backslashes are not doubled
     * again. For example, a"b\c becomes a\"b\\c. Runs of whitespace collapse to one space and the
     * result is trimmed; null gives "Unknown".
     */
    private String sanitizeForJSON(String input) {
        if (input == null) return "Unknown";
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ")
                .replace("\t", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Scans installed packages for an exact name match and reports the label's characters with
     * code points and Unicode names. It also reports bytes in the platform default charset and a
     * quote-only escaped JSON sample. Failures come back as message text, not exceptions.
     */
    public String debugSpecificApp(String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(packageName)) {
                    String realName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

                    StringBuilder debug = new StringBuilder();
                    debug.append("=== DEBUG APP: ").append(packageName).append(" ===\n");
                    debug.append("Display name: '").append(realName).append("'\n");
                    debug.append("Name length: ").append(realName.length()).append("\n");
                    debug.append("Characters:\n");

                    for (int i = 0; i < realName.length(); i++) {
                        char c = realName.charAt(i);
                        debug.append(String.format("  [%d] '%c' (U+%04X) %s\n",
                                i, c, (int)c, Character.getName(c)));
                    }

                    debug.append("Bytes: ");
                    for (byte b : realName.getBytes()) {
                        debug.append(String.format("%02X ", b & 0xFF));
                    }
                    debug.append("\n");

                    debug.append("JSON test:\n");
                    try {
                        String testJson = String.format(
                                "{\"name\":\"%s\",\"package\":\"%s\"}",
                                realName.replace("\"", "\\\""),
                                packageName
                        );
                        debug.append("Generated JSON: ").append(testJson).append("\n");
                    } catch (Exception jsonError) {
                        debug.append("JSON generation failed: ").append(jsonError.getMessage()).append("\n");
                    }

                    Log.d(TAG, debug.toString());
                    return debug.toString();
                }
            }
            return "App not found: " + packageName;
        } catch (Exception e) {
            return "Debug failed: " + e.getMessage();
        }
    }

    /**
     * Icons are encoded as PNG, where the quality argument has no effect. Base64.DEFAULT inserts
     * line breaks into the output. Any failure returns an empty string.
     */
    public String getAppIconAsBase64(String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Drawable icon = packageManager.getApplicationIcon(packageName);

            Bitmap bitmap = drawableToBitmap(icon);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Error getting icon for " + packageName + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Falls back to the package name itself when the package is not found or the label lookup
     * fails.
     */
    public String getAppName(String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting name for " + packageName + ": " + e.getMessage());
            return packageName;
        }
    }

    /**
     * Exact, case-sensitive linear match against the fixed list; allowedApps is not consulted.
     */
    public boolean isEssentialApp(String packageName) {
        for (String essential : ESSENTIAL_APPS_ALWAYS_ALLOWED) {
            if (essential.equals(packageName)) return true;
        }
        return false;
    }

    /**
     * Essentials can be added but never removed here. Removing a non-member changes nothing but
     * still rewrites prefs. Never-blocked packages stay runnable whatever this sets.
     */
    public void setAppAllowed(String packageName, boolean allowed) {
        Log.d(TAG, "setAppAllowed: " + packageName + " -> " + allowed);

        if (!allowed && isEssentialApp(packageName)) {
            Log.w(TAG, "Cannot disable essential app: " + packageName);
            return;
        }

        if (allowed) {
            allowedApps.add(packageName);
            Log.d(TAG, "Added to allowlist: " + packageName);
        } else {
            allowedApps.remove(packageName);
            Log.d(TAG, "Removed from allowlist: " + packageName);
        }

        saveAllowlistToPrefs();
    }

    /**
     * Replaces the whole set rather than merging; csvApps must not be null. For example, "a, b,,c"
     * yields a, b and c plus the essentials and this app, while an empty string yields only the
     * essentials and this app.
     */
    public void updateAllowlistFromCSV(String csvApps) {
        Set<String> newAllowedApps = new HashSet<>();

        newAllowedApps.addAll(Arrays.asList(ESSENTIAL_APPS_ALWAYS_ALLOWED));
        newAllowedApps.add(context.getPackageName());

        if (!csvApps.isEmpty()) {
            String[] apps = csvApps.split(",");
            for (String app : apps) {
                String trimmed = app.trim();
                if (!trimmed.isEmpty()) {
                    newAllowedApps.add(trimmed);
                }
            }
        }

        // A new set is swapped in, so iteration elsewhere on the main thread never sees a
        // half-built list.
        allowedApps = newAllowedApps;
        saveAllowlistToPrefs();
        Log.d(TAG, "Updated allowlist from CSV: " + allowedApps.size() + " apps");
    }

    /**
     * The guard keeps a second self-posting runnable chain from starting, which would double the
     * check rate.
     */
    public void startAllowlistBlocking() {
        if (isBlockingEnabled) return;

        isBlockingEnabled = true;
        saveBlockingState();
        startMonitoring();

        Log.d(TAG, "Started allowlist blocking with " + allowedApps.size() + " allowed apps");
    }

    public void stopAllowlistBlocking() {
        // Clearing the flag first means a run already executing will not re-post, even if
        // removeCallbacks misses it.
        isBlockingEnabled = false;
        // Null when monitoring never started in this instance, for example when stop is called
        // before any start.
        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
        saveBlockingState();
        Log.d(TAG, "Stopped allowlist blocking");
    }

    private void startMonitoring() {
        // The first check is posted immediately, and each later one 2000 ms after the previous run
        // finishes, so the interval excludes the check's own time.
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if (isBlockingEnabled) {
                    checkForBlockedApps();
                    handler.postDelayed(this, 2000);
                }
            }
        };

        handler.post(checkRunnable);
    }

    /**
     * A null result, such as when usage access is missing or no stats exist, does nothing.
     * lastKnownApp is updated before the decision, so an app is judged once per change.
     */
    private void checkForBlockedApps() {
        try {
            String foregroundApp = getCurrentForegroundApp();

            if (foregroundApp != null && !foregroundApp.equals(lastKnownApp)) {
                lastKnownApp = foregroundApp;

                if (!isAppAllowedToRun(foregroundApp)) {
                    Log.d(TAG, "Blocking non-allowed app: " + foregroundApp);
                    blockCurrentApp(foregroundApp);
                } else {
                    Log.d(TAG, "App allowed: " + foregroundApp);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking apps: " + e.getMessage());
        }
    }

    /**
     * Queries daily-bucket stats for the last 10 seconds and returns the package with the greatest
     * last-used time. Entries with a last-used time of 0 are never chosen, so an all-zero list
     * gives null. Without usage access the list is empty and the result is null.
     */
    private String getCurrentForegroundApp() {
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long timeMillis = System.currentTimeMillis();

            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    timeMillis - 10000,
                    timeMillis);

            if (usageStatsList != null && !usageStatsList.isEmpty()) {
                UsageStats mostRecent = null;
                long latestTime = 0;

                for (UsageStats usageStats : usageStatsList) {
                    if (usageStats.getLastTimeUsed() > latestTime) {
                        latestTime = usageStats.getLastTimeUsed();
                        mostRecent = usageStats;
                    }
                }

                return mostRecent != null ? mostRecent.getPackageName() : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting foreground app: " + e.getMessage());
        }

        return null;
    }

    /**
     * Asks OverlayBlockingService to show its overlay for the package. Only if startService throws
     * does it launch QuickBlockingActivity; that launch needs FLAG_ACTIVITY_NEW_TASK because the
     * context need not be an Activity.
     */
    private void blockCurrentApp(String packageName) {
        try {
            Intent overlayIntent = new Intent(context, OverlayBlockingService.class);
            overlayIntent.putExtra("action", "show_overlay");
            overlayIntent.putExtra("blocked_package", packageName);
            context.startService(overlayIntent);

        } catch (Exception e) {
            Log.e(TAG, "Error showing overlay, trying activity: " + e.getMessage());
            try {
                Intent blockIntent = new Intent(context, QuickBlockingActivity.class);
                blockIntent.putExtra("blocked_package", packageName);
                blockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(blockIntent);
            } catch (Exception activityError) {
                Log.e(TAG, "Fallback activity failed: " + activityError.getMessage());
            }
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap unchanged. Other drawables are drawn at their
     * intrinsic size, at least 96 px per side: a 48x48 icon becomes 96x96, and an intrinsic -1 (no
     * size) also becomes 96.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(drawable.getIntrinsicWidth(), 96);
        int height = Math.max(drawable.getIntrinsicHeight(), 96);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    public boolean isAllowlistBlockingEnabled() {
        return isBlockingEnabled;
    }

    /**
     * Joins the in-memory set with ", " in HashSet order, so the order is unspecified. An empty
     * set gives "", and prefs are not reloaded.
     */
    public String getAllowedApps() {
        StringBuilder sb = new StringBuilder();
        for (String app : allowedApps) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(app);
        }
        return sb.toString();
    }

    // === DEBUG METHOD TO VERIFY FILTERING CONSISTENCY ===

    public void debugFilteringConsistency() {
        // Logs counts over all installed packages. "Blocked" means not allowed and not
        // never-blocked, which by isAppAllowedToRun means neither this app nor in the set.
        Log.d(TAG, "=== FILTERING CONSISTENCY DEBUG ===");

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        int totalPackages = packages.size();
        int systemExcluded = 0;
        int uiIncluded = 0;
        int blockedApps = 0;

        for (PackageInfo pkg : packages) {
            String packageName = pkg.packageName;
            boolean excludedFromUI = shouldExcludeFromUI(pkg);
            boolean allowedToRun = isAppAllowedToRun(packageName);
            boolean neverBlocked = isSystemAppNeverBlocked(packageName);

            if (neverBlocked) systemExcluded++;
            if (!excludedFromUI) uiIncluded++;
            if (!allowedToRun && !neverBlocked) blockedApps++;

            // Log specific apps for verification
            if (packageName.contains("youtube") || packageName.contains("drive") ||
                    packageName.contains("docs") || packageName.contains("instagram")) {
                Log.d(TAG, String.format("%s: UI=%s, Allowed=%s, System=%s",
                        packageName, !excludedFromUI, allowedToRun, neverBlocked));
            }
        }

        // Shown-in-UI equals the total minus never-blocked packages, minus one more when this app
        // itself is not matched as never-blocked.
        Log.d(TAG, String.format("Total: %d apps, System: %d, Shown in UI: %d, Currently blocked: %d",
                totalPackages, systemExcluded, uiIncluded, blockedApps));
        Log.d(TAG, "Allowlist size: " + allowedApps.size());
    }
}
