/*
 * Drives the bridge from the command line under Robolectric. run() splits the calls on semicolons
 * and tokenizes each one. It then handles a host word itself or hands the words to invoke, which
 * reflects over the bridge and then the blocker. After every call, deliver() plays Android's part:
 * it starts the activities and services the code asked for, ends stopped or finishing ones, and
 * idles the main looper until nothing moves. printToastsAndNotifications then prints only what is
 * new, using toastsShown, the overlays set and the notifications map as memory across calls.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the game's part and Android's under Robolectric. It creates the Unity activity
 * stand-in and a TestBridge on it, as the game's script does, runs the calls given in -Dcalls
 * (";" between calls, each a bridge method and its arguments, words in double quotes one argument)
 * and prints what each returns and what it showed. Host words beside the bridge's methods:
 * "install PKG LABEL" puts an app on the device, "open PKG" brings it to the front, "wait N" lets N
 * seconds pass, "grant NAME" and "deny NAME" (usage, overlay, battery, notifications) set a
 * permission, "tap TEXT" taps what shows TEXT and "back" presses Back on the screen in front.
 * A call the bridge has no method for goes to an AllowlistAppBlocker the game creates beside it.
 *
 * mvn -B test -Dtest=UnityHostExample -Dcalls="getAndroidInfo;startTimerService 90 Focus Study;wait 5"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Robolectric's application for this run; every shadow lookup below goes through it, so they
     * all see one simulated device.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The open screens, the one in front last. */
    private final Map<Class<?>, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    /**
     * Running services keyed by class, so a second start of the same class reuses its controller
     * and only calls onStartCommand again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last printed text per notification id; a notification is printed again only when that text
     * changes.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * How many entries of Robolectric's shown-toast list are already printed; the list only grows,
     * so this index marks where new toasts begin.
     */
    private int toastsShown;
    /**
     * Overlay windows already printed, so each is printed once, the first time it appears.
     */
    private final Set<View> overlays = new HashSet<>();
    /**
     * Increasing start id passed to each onStartCommand, so the first start gets 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the app's log lines appear between the
        // calls' output.
        ShadowLog.stream = System.out;
        // The device plays each music file for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // setup() runs the activity through create, start and resume, as when the game launches.
        ActivityController<UnityPlayerActivity> unity =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Put first, so it is the front screen until another screen is put after it.
        activities.put(UnityPlayerActivity.class, unity);
        TestBridge bridge = new TestBridge(unity.get());
        // Both are built on the same activity; invoke tries the bridge first, so a name and
        // argument count present on both always reach the bridge.
        AllowlistAppBlocker blocker = new AllowlistAppBlocker(unity.get());

        // With no -Dcalls the run is a single getAndroidInfo. Example: 'tap "Start now";wait 2' is
        // two calls.
        for (String call : System.getProperty("calls", "getAndroidInfo").split(";")) {
            List<String> parts = new ArrayList<>();
            // Each match is either a double-quoted run, taken without quotes from group 1, or a
            // run of non-spaces. Example: install com.a "My App" gives install, com.a and My App.
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(call);
            while (matcher.find()) parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group());
            // A blank call, as after a trailing ';', is skipped without printing anything.
            if (parts.isEmpty()) continue;
            String[] words = parts.toArray(new String[0]);
            System.out.println("> " + call.trim());
            // Time passes one second at a time with a delivery after each, so a screen or service
            // started partway through reacts to the seconds that follow. 'wait' needs a number and
            // throws without one.
            if (words[0].equals("wait")) {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    deliver();
                }
            } else if (words[0].equals("install")) {
                // The label is the remaining words joined by single spaces, so install com.a My
                // App gives the label My App.
                install(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            } else if (words[0].equals("open")) {
                open(words[1]);
            } else if (words[0].equals("grant") || words[0].equals("deny")) {
                setPermission(words[1], words[0].equals("grant"));
            } else if (words[0].equals("tap")) {
                tap(String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
            } else if (words[0].equals("back")) {
                // Back goes to whichever screen front() reports; if that finishes, the deliver()
                // below closes it.
                front().get().onBackPressed();
            } else {
                // Idling after the call lets work it posted run before the result is printed.
                Object result = invoke(words, bridge, blocker);
                ShadowLooper.idleMainLooper();
                // A void method returns null through reflection, so nothing is printed for it.
                if (result != null) System.out.println("= " + result);
            }
            // Runs after host words too, so whatever a call started is printed right under its
            // line.
            deliver();
        }
    }

    /**
     * Returns the result of the first public method, over the targets in the order given, whose
     * name is the first word and whose parameter count is the number of remaining words. Overloads
     * with the same count are tried in getMethods order, which Java does not fix.
     */
    private Object invoke(String[] words, Object... targets) throws Exception {
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    // Only int and boolean parameters are converted; any other type gets the word
                    // as a String. Boolean.valueOf gives false for anything but 'true' in any
                    // case, and Integer.valueOf throws on a non-number.
                    args[i] = types[i] == int.class ? Integer.valueOf(word)
                            : types[i] == boolean.class ? Boolean.valueOf(word) : word;
                }
                // Returns at the first match, so a blocker method is reached only when the bridge
                // has none with that name and count.
                return method.invoke(target, args);
            }
        }
        throw new IllegalArgumentException("No bridge method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** The device's part, shared with the tests: puts an app on the device. */
    static void install(String packageName, String label) {
        // A minimal PackageInfo is enough for the package manager shadow; nonLocalizedLabel is the
        // label that getApplicationLabel reports for the app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Android gives each installed app an icon: here one solid colour, a different one an app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(packageName, new ColorDrawable(0xff000000 | packageName.hashCode()));
    }

    /** The device's part, shared with the tests: makes the app the one in front (usage stats). */
    static void open(String packageName) {
        // The app's own classes read the clock through Robolectric; this one must too.
        long now = ShadowSystem.currentTimeMillis();
        // Adds a daily usage record whose last use is now and whose end lies far in the future, so
        // the record covers any later query window. Each open adds a record, and the app opened
        // last carries the latest last-used time.
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName)
                        .setFirstTimeStamp(now)
                        .setLastTimeStamp(Long.MAX_VALUE / 2)
                        .setLastTimeUsed(now)
                        .build());
    }

    /**
     * The user's part, shared with the tests: turns a permission (usage, overlay, battery,
     * notifications) on or off in Settings.
     */
    static void setPermission(String name, boolean on) {
        // Each name sets what the matching Android check reads: the usage-stats app-op,
        // Settings.canDrawOverlays, PowerManager.isIgnoringBatteryOptimizations, or the secure
        // setting that lists enabled notification listeners.
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        if (name.equals("usage")) {
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    "android:get_usage_stats", Process.myUid(), pkg,
                    on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        } else if (name.equals("overlay")) {
            ShadowSettings.setCanDrawOverlays(on);
        } else if (name.equals("battery")) {
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(pkg, on);
        } else if (name.equals("notifications")) {
            // On writes the single entry package/com.unity3d.player.Listener; off writes null, so
            // no listener at all is enabled.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    on ? pkg + "/com.unity3d.player.Listener" : null);
        } else {
            // An unknown name throws, so a misspelt permission stops the run instead of passing
            // unnoticed.
            throw new IllegalArgumentException("No permission " + name);
        }
    }

    /**
     * The user taps what shows the text: on an overlay or the screen in front, the view showing it
     * or its nearest parent that listens for clicks; else a notification's action or the
     * notification itself, titled so.
     */
    private void tap(String text) throws PendingIntent.CanceledException {
        // Overlays are searched before the front screen, so text shown on both is tapped on the
        // overlay, which lies above it.
        List<View> shown = new ArrayList<>(overlays());
        shown.add(front().get().getWindow().getDecorView());
        for (View root : shown) {
            View view = find(root, text);
            // Climbs to the nearest ancestor with a click listener, as a real tap on text lands on
            // its clickable container. OverlayBlockingService's overlay listens on its layout, not
            // on its TextViews.
            while (view != null && !view.hasOnClickListeners()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            // A match with no clickable ancestor ends as null, and the search moves on to the next
            // root.
            if (view != null) {
                view.performClick();
                return;
            }
        }
        for (StatusBarNotification sbn : activeNotifications()) {
            Notification n = sbn.getNotification();
            // For each notification, its action titles are checked before its own title.
            for (Notification.Action action : n.actions != null ? n.actions : new Notification.Action[0]) {
                if (text.equals(action.title.toString())) {
                    action.actionIntent.send();
                    return;
                }
            }
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("Nothing shows " + text);
    }

    /**
     * Depth-first with children in index order, it returns the first visible TextView whose whole
     * text equals the argument. Partial matches don't count; Buttons match too, since they extend
     * TextView.
     */
    private View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The last entry of the insertion-ordered map is the front screen; startActivity removes and
     * re-puts a screen to move it there. With no screen open, get(-1) throws.
     */
    private ActivityController<? extends Activity> front() {
        List<ActivityController<? extends Activity>> open = new ArrayList<>(activities.values());
        return open.get(open.size() - 1);
    }

    /**
     * Only windows added with TYPE_APPLICATION_OVERLAY count; windows of any other type held by
     * the same window manager are left out.
     */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private List<StatusBarNotification> activeNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Arrays.asList(shadowOf(nm).getActiveNotifications());
    }

    /** Android's part: hands each started activity and service on, then prints what shows. */
    private void deliver() {
        // Repeats until a whole pass moves nothing, because starting or stopping one component can
        // start, stop or finish others within the same call.
        boolean moved = true;
        while (moved) {
            moved = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                moved = true;
                startActivity(intent);
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                moved = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                moved = true;
                ServiceController<? extends Service> service = services.remove(classOf(intent));
                if (service != null) stopped(service);
            }
            // One self-stopped service is removed per pass before the loop breaks, since removing
            // from the map while iterating its entries would throw
            // ConcurrentModificationException. The next pass finds any others.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    stopped(services.remove(entry.getKey()));
                    moved = true;
                    break;
                }
            }
            // Same one-per-pass removal for finishing screens, which then run pause, stop and
            // destroy in lifecycle order.
            for (Map.Entry<Class<?>, ActivityController<? extends Activity>> entry : activities.entrySet()) {
                if (entry.getValue().get().isFinishing()) {
                    activities.remove(entry.getKey()).pause().stop().destroy();
                    System.out.println("[screen " + entry.getKey().getSimpleName() + "] closed");
                    moved = true;
                    break;
                }
            }
            // Lets work posted by these lifecycle calls run before the next pass checks the queues
            // again.
            ShadowLooper.idleMainLooper();
        }
        printToastsAndNotifications();
    }

    private void stopped(ServiceController<? extends Service> service) {
        service.destroy();
        System.out.println("[service " + service.get().getClass().getSimpleName() + "] ended");
    }

    /**
     * Only explicit intents name a class. Implicit intents, and classes not on the classpath, give
     * null, which callers print as an action instead of starting anything.
     */
    private Class<?> classOf(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<?> type = classOf(intent);
        if (type == null) {
            System.out.println("[activity] " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : ""));
            return;
        }
        // Removing and then putting moves an existing screen to the end of the map, making it the
        // front. A live screen gets onNewIntent; a finishing one is built anew from this intent.
        ActivityController<? extends Activity> controller = activities.remove(type);
        if (controller != null && !controller.get().isFinishing()) {
            controller.newIntent(intent);
        } else {
            controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        }
        activities.put(type, controller);
        StringBuilder texts = new StringBuilder();
        collectTexts(controller.get().getWindow().getDecorView(), texts);
        System.out.println("[screen " + type.getSimpleName() + "]" + texts);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> type = classOf(intent);
        if (type == null) {
            System.out.println("[service] " + intent.getAction());
            return;
        }
        // A service is created once per class; every start, first or repeated, calls
        // onStartCommand with flags 0 and the next start id.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        System.out.println("[service " + type.getSimpleName() + "] onStartCommand");
    }

    /**
     * Appends ' | ' and the text of every visible TextView, depth-first, so a screen prints as
     * [screen Name] | first | second.
     */
    private void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void printToastsAndNotifications() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Reads the text field of each new toast's shadow by reflection, starting where the
        // previous print stopped.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        for (View view : overlays()) {
            // Set.add returns false for a window already printed, so each overlay prints once; a
            // removed overlay stays in the set.
            if (overlays.add(view)) {
                StringBuilder texts = new StringBuilder();
                collectTexts(view, texts);
                System.out.println("[overlay]" + texts);
            }
        }
        for (StatusBarNotification sbn : activeNotifications()) {
            Notification n = sbn.getNotification();
            // Title and text are always printed, as 'null' when missing. Sub-text is added only
            // when set, and each action title follows in brackets.
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null
                    ? " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) : "");
            for (Notification.Action action : n.actions != null ? n.actions : new Notification.Action[0]) {
                shown += " [" + action.title + "]";
            }
            // Map.put returns the previous text for the id, so a notification prints when new or
            // changed and stays silent when posted again unchanged.
            if (!shown.equals(notifications.put(sbn.getId(), shown))) {
                System.out.println("[notification " + sbn.getId() + "] " + shown);
            }
        }
    }
}
