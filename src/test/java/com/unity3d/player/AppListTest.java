/*
 * Tests the bridge's app list and allowlist against packages put on the device with the host's
 * install helper. getInstalledAppsDetailed returns a JSON array, sorted by label, of objects with
 * name, package, essential and allowed. app() builds one such object so expected strings match
 * exactly, and listedPackages pulls out just the packages. savedAllowlist reads the allowed_apps
 * set straight from the app_blocking_prefs preferences, so tests check what is saved, not only
 * what the bridge reports.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppListTest extends BridgeTestBase {
    /**
     * Packages the bridge must report as essential; the CSV tests expect every one to stay on the
     * allowlist whatever the CSV holds.
     */
    private static final String[] ESSENTIAL = {
            "com.android.phone", "com.samsung.android.dialer", "com.google.android.dialer",
            "com.android.mms", "com.android.messaging", "com.google.android.apps.messaging",
            "com.samsung.android.messaging", "com.android.contacts", "com.samsung.android.contacts",
            "com.google.android.contacts", "com.freestylelibre.app.us", "com.abbott.adc.freestyle.libre.us",
    };

    /**
     * Field order and unquoted booleans must match the bridge's output exactly, since whole
     * strings are compared. Example: app("Gmail", "com.google.android.gm", false, true) gives
     * {"name":"Gmail","package":"com.google.android.gm","essential":false,"allowed":true}.
     */
    private static String app(String name, String pkg, boolean essential, boolean allowed) {
        return String.format("{\"name\":\"%s\",\"package\":\"%s\",\"essential\":%s,\"allowed\":%s}",
                name, pkg, essential, allowed);
    }

    private Set<String> listedPackages() {
        Set<String> packages = new TreeSet<>();
        // The TreeSet sorts the captured packages and drops duplicates, so comparisons ignore the
        // list's order.
        Matcher m = Pattern.compile("\"package\":\"([^\"]*)\"").matcher(bridge.getInstalledAppsDetailed());
        while (m.find()) packages.add(m.group(1));
        return packages;
    }

    private Set<String> savedAllowlist() {
        SharedPreferences prefs = app.getSharedPreferences("app_blocking_prefs", Context.MODE_PRIVATE);
        // null when no allowlist has been saved.
        return prefs.getStringSet("allowed_apps", null);
    }

    @Test
    public void installedAppsAreListedSortedWithoutSystemAppsOrThisApp() {
        install("com.example.social", "Social");
        install("com.android.contacts", "Contacts");
        install("com.android.systemui", "System UI");
        install("com.google.android.gm", "Gmail");

        // System UI is left out and the rest sort by label. Contacts comes out essential and
        // allowed, Gmail allowed but not essential, Social neither.
        assertEquals("[" + app("Contacts", "com.android.contacts", true, true) + ","
                + app("Gmail", "com.google.android.gm", false, true) + ","
                + app("Social", "com.example.social", false, false) + "]",
                bridge.getInstalledAppsDetailed());
        assertEquals(3, bridge.getInstalledAppCount());
    }

    @Test
    public void systemAppFilterTakesExactNamesSubPackagesPrefixesAndKeywords() {
        String[] kept = {
                "com.sec.androidx", "com.google.android.youtube", "com.samsung.android.notes",
                "com.android.chrome", "com.example.library", "com.example.debugger",
        };
        String[] excluded = {
                "android", "com.android.settings.intelligence", "com.google.android.apps.nbu.files",
                "com.samsung.android.game.gos", "com.example.wallpaper", "com.example.lib.app",
                "com.example.debug", "com.acme.vendor.tool", "com.example.services",
        };
        // Installed before being flagged, because preinstalled edits the package info the shadow
        // already holds.
        for (String pkg : kept) install(pkg, "App");
        for (String pkg : excluded) install(pkg, "App");
        // All came with the device: the name patterns apply to those alone.
        for (String pkg : kept) preinstalled(pkg);
        for (String pkg : excluded) preinstalled(pkg);
        // Installed by the user: common words count only for launchers, keyboards and health apps.
        String[] userKept = {"com.example.pixel.support", "com.halo.config", "com.example.vendor.debug"};
        String[] userExcluded = {"com.teslacoilsw.launcher", "com.example.inputmethod", "com.dexcom.g7"};
        for (String pkg : userKept) install(pkg, "App");
        for (String pkg : userExcluded) install(pkg, "App");

        Set<String> expected = new TreeSet<>(Arrays.asList(kept));
        expected.addAll(Arrays.asList(userKept));
        // Only the kept and userKept packages remain: all nine preinstalled exclusions and all
        // three user-installed ones are filtered out.
        assertEquals(expected, listedPackages());
    }

    /**
     * Sets FLAG_SYSTEM on the installed package's own ApplicationInfo, the flag Android uses for
     * apps that came with the device.
     */
    private void preinstalled(String pkg) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.flags |=
                ApplicationInfo.FLAG_SYSTEM;
    }

    @Test
    public void labelsAreEscapedForJson() {
        // The expected name shows the escaping: quotes become \", the backslash doubles, the
        // newline with the two spaces after it becomes one space, and the trailing tab is trimmed.
        install("com.example.tools", "Say \"Hi\"\n  C:\\Tools\t");
        assertEquals("[" + app("Say \\\"Hi\\\" C:\\\\Tools", "com.example.tools", false, false) + "]",
                bridge.getInstalledAppsDetailed());
    }

    @Test
    public void limitAndBatchCountFromTheStartOfTheList() {
        // Labels run in reverse of package order: app0 Delta, app1 Charlie, app2 Bravo, app3
        // Alpha.
        String[] names = {"Delta", "Charlie", "Bravo", "Alpha"};
        for (int i = 0; i < names.length; i++) install("com.example.app" + i, names[i]);

        // Limit and batch pick by position in the order app0 to app3, then sort by label. Limit 2
        // takes app0 and app1, printed Charlie then Delta; batch (1, 2) takes app1 and app2. Batch
        // (3, 5) has only app3 left, and a start of 4 is past the end, giving [].
        assertEquals("[" + app("Charlie", "com.example.app1", false, false) + ","
                + app("Delta", "com.example.app0", false, false) + "]",
                bridge.getInstalledAppsDetailedWithLimit(2));
        assertEquals("[" + app("Bravo", "com.example.app2", false, false) + ","
                + app("Charlie", "com.example.app1", false, false) + "]",
                bridge.getAppsBatch(1, 2));
        assertEquals("[" + app("Alpha", "com.example.app3", false, false) + "]",
                bridge.getAppsBatch(3, 5));
        assertEquals("[]", bridge.getAppsBatch(4, 5));
    }

    @Test
    public void appIconIsABase64PngAndEmptyWhenUnknown() {
        install("com.example.game", "Game");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.game", new ColorDrawable(Color.RED));

        // The first four bytes are the start of the PNG signature. The 96-pixel bitmap is filled
        // by the red drawable, so its centre (48, 48) is red.
        byte[] png = Base64.decode(bridge.getAppIconAsBase64("com.example.game"), Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(48, 48));
        // An unknown package gives an empty string rather than throwing.
        assertEquals("", bridge.getAppIconAsBase64("com.example.missing"));
    }

    @Test
    public void appNamesAndEssentialApps() {
        install("com.example.game", "Game");
        assertEquals("Game", bridge.getAppName("com.example.game"));
        // An unknown package's name falls back to the package itself.
        assertEquals("com.example.missing", bridge.getAppName("com.example.missing"));

        for (String pkg : ESSENTIAL) assertTrue(pkg, bridge.isEssentialApp(pkg));
        assertFalse(bridge.isEssentialApp("com.example.game"));
        // Gmail is on the default allowlist yet isn't essential, so allowed and essential are
        // separate flags.
        assertFalse(bridge.isEssentialApp("com.google.android.gm"));
    }

    @Test
    public void allowlistChangesAreSavedAndListedAndEssentialAppsStay() {
        install("com.example.game", "Game");
        bridge.setAppAllowed("com.example.game", true);
        assertTrue(savedAllowlist().contains("com.example.game"));
        // A new bridge reads the saved allowlist, so the change outlives the bridge that made it.
        assertEquals("[" + app("Game", "com.example.game", false, true) + "]",
                new TestBridge(activity).getInstalledAppsDetailed());

        bridge.setAppAllowed("com.example.game", false);
        // Turning an essential app off leaves it on the saved allowlist.
        bridge.setAppAllowed("com.android.phone", false);
        assertFalse(savedAllowlist().contains("com.example.game"));
        assertTrue(savedAllowlist().contains("com.android.phone"));
        assertEquals("[" + app("Game", "com.example.game", false, false) + "]",
                bridge.getInstalledAppsDetailed());
    }

    @Test
    public void csvReplacesTheAllowlistKeepingEssentialAppsAndThisApp() {
        Set<String> always = new HashSet<>(Arrays.asList(ESSENTIAL));
        always.add(app.getPackageName());

        // Items are trimmed and blanks dropped, so ' com.example.game , ,com.example.notes,' adds
        // exactly two packages.
        bridge.updateAllowlistFromCSV(" com.example.game , ,com.example.notes,");
        Set<String> expected = new HashSet<>(always);
        expected.addAll(Arrays.asList("com.example.game", "com.example.notes"));
        assertEquals(expected, savedAllowlist());

        // An empty CSV still leaves the essential apps and this app.
        bridge.updateAllowlistFromCSV("");
        assertEquals(always, savedAllowlist());
    }

    @Test
    public void firstRunSavesTheDefaultsAndLaterRunsKeepTheSavedAllowlist() {
        // Before any change the saved allowlist already holds the defaults, Gmail and this app
        // among them.
        assertTrue(savedAllowlist().contains("com.google.android.gm"));
        assertTrue(savedAllowlist().contains(app.getPackageName()));

        bridge.updateAllowlistFromCSV("com.example.game");
        // After a CSV, defaults not named in it are gone, Gmail included, while essential apps
        // stay.
        String allowed = new AllowlistAppBlocker(activity).getAllowedApps();
        assertTrue(allowed.contains("com.example.game"));
        assertTrue(allowed.contains("com.android.phone"));
        assertFalse(allowed.contains("com.google.android.gm"));
    }

    @Test
    public void debugCallsDumpTheLabelTheAllowlistAndTheCounts() {
        install("com.example.go", "Go");
        install("com.android.systemui", "System UI");
        AllowlistAppBlocker blocker = new AllowlistAppBlocker(activity);

        String dump = blocker.debugSpecificApp("com.example.go");
        // The dump shows the label, its length, each character with its code point and Unicode
        // name, and its bytes in hex with a trailing space: 'Go' is 47 6F.
        assertTrue(dump.contains("Display name: 'Go'\nName length: 2\n"));
        assertTrue(dump.contains("  [1] 'o' (U+006F) LATIN SMALL LETTER O\n"));
        assertTrue(dump.contains("Bytes: 47 6F \n"));
        assertTrue(dump.contains("Generated JSON: {\"name\":\"Go\",\"package\":\"com.example.go\"}"));
        assertEquals("App not found: com.example.none", blocker.debugSpecificApp("com.example.none"));

        // The allowlist text is separated by comma and space, so the phone app is either followed
        // by ', ' or last.
        assertTrue(blocker.getAllowedApps().contains("com.android.phone, ")
                || blocker.getAllowedApps().endsWith("com.android.phone"));

        // Counts go to the log rather than the return value. With System UI filtered out, Go is
        // the one app shown, and not being allowed, it is the one blocked.
        blocker.debugFilteringConsistency();
        assertTrue(ShadowLog.getLogsForTag("AllowlistAppBlocker").stream().anyMatch(item ->
                item.msg.matches("Total: \\d+ apps, System: \\d+, Shown in UI: 1, Currently blocked: 1")));
    }
}
