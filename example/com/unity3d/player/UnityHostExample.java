package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the game's part and Android's under Robolectric. It creates the Unity activity
 * stand-in and a TestBridge on it, as the game's script does, runs the calls given in -Dcalls
 * (";" between calls, each a bridge method and its arguments) and prints what each returns and
 * what it showed. Host words beside the bridge's methods: "install PKG LABEL" puts an app on the
 * device, "open PKG" brings it to the front, "wait N" lets N seconds pass.
 *
 * mvn -B test -Dtest=UnityHostExample -Dcalls="getAndroidInfo;startTimerService 90 Focus Study;wait 5"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    private int toastsShown;
    private final Set<View> overlays = new HashSet<>();
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The device plays each music file for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        ActivityController<UnityPlayerActivity> unity =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activities.put(UnityPlayerActivity.class, unity);
        TestBridge bridge = new TestBridge(unity.get());

        for (String call : System.getProperty("calls", "getAndroidInfo").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + call.trim());
            if (words[0].equals("wait")) {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    deliver();
                }
            } else if (words[0].equals("install")) {
                install(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            } else if (words[0].equals("open")) {
                open(words[1]);
            } else {
                Object result = invoke(bridge, words);
                ShadowLooper.idleMainLooper();
                if (result != null) System.out.println("= " + result);
            }
            deliver();
        }
    }

    private Object invoke(TestBridge bridge, String[] words) throws Exception {
        for (Method method : TestBridge.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                args[i] = types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word) : word;
            }
            return method.invoke(bridge, args);
        }
        throw new IllegalArgumentException("No bridge method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** The device's part, shared with the tests: puts an app on the device. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The device's part, shared with the tests: makes the app the one in front (usage stats). */
    static void open(String packageName) {
        // The app's own classes read the clock through Robolectric; this one must too.
        long now = ShadowSystem.currentTimeMillis();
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

    /** Android's part: hands each started activity and service on, then prints what shows. */
    private void deliver() {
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
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    stopped(services.remove(entry.getKey()));
                    moved = true;
                    break;
                }
            }
            ShadowLooper.idleMainLooper();
        }
        printToastsAndNotifications();
    }

    private void stopped(ServiceController<? extends Service> service) {
        service.destroy();
        System.out.println("[service " + service.get().getClass().getSimpleName() + "] ended");
    }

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
        ActivityController<? extends Activity> controller = activities.get(type);
        if (controller != null && !controller.get().isFinishing()) {
            controller.newIntent(intent);
        } else {
            controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            activities.put(type, controller);
        }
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
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        System.out.println("[service " + type.getSimpleName() + "] onStartCommand");
    }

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
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && overlays.add(view)) {
                StringBuilder texts = new StringBuilder();
                collectTexts(view, texts);
                System.out.println("[overlay]" + texts);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null
                    ? " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) : "");
            if (!shown.equals(notifications.put(sbn.getId(), shown))) {
                System.out.println("[notification " + sbn.getId() + "] " + shown);
            }
        }
    }
}
