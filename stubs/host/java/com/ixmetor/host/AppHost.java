package com.ixmetor.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on this machine, where Robolectric is its host (stand-in for a device and
 * its launcher). It starts the manifest's launcher Activity, answers the storage permission
 * request as a user tapping Allow (or Deny), lets start-up run on to the next screen, and prints
 * what the main screen shows. Tests start the app the same way.
 * Run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final long WAIT_MS = 20000;
    /** Services started and not yet stopped, by class name (of servicesApp's run). */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static Application servicesApp;
    private static int startIds;

    @Test
    public void start() {
        Activity main = launch(true);
        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("Title: " + main.getTitle());
        for (String text : visibleTexts(main)) {
            System.out.println("  " + text);
        }
    }

    /**
     * Starts the launcher Activity and answers the storage request. Returns the screen start-up
     * opens, or the launcher Activity itself when it opens none (refused storage).
     */
    public static Activity launch(boolean allowStorage) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = open(launcher);
        Intent next = nextStarted();
        if (next != null && next.hasExtra("permissions")) {
            Activity request = open(next);
            String[] permissions = next.getStringArrayExtra("permissions");
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                if (allowStorage) {
                    shadowOf(app).grantPermissions(permissions[i]);
                    results[i] = PackageManager.PERMISSION_GRANTED;
                } else {
                    // After a denial the system shows the rationale from then on.
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            request.onRequestPermissionsResult(1, permissions, results);
            if (!allowStorage) {
                idle();
                return first;
            }
            next = nextStarted();
        }
        return next == null ? first : open(next);
    }

    /**
     * Builds the Activity an intent names, taking it through create, start and resume.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, waiting for background work, until some Activity starts another
     * one; returns that intent, or null when none is started in time.
     */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + WAIT_MS;
        Intent next;
        while (((next = shadowOf(app).getNextStartedActivity()) == null || isPermissionDialog(next))
                && System.currentTimeMillis() < end) {
            idle();
            sleep();
        }
        return next;
    }

    /**
     * The system's permission dialog, which this host answers itself.
     */
    private static boolean isPermissionDialog(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    /**
     * Runs what is due on the main looper, after running the services the app started.
     */
    public static void idle() {
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does for started services what a device does, since Robolectric only records startService:
     * each intent the app started goes to onStartCommand of the running instance of its service,
     * or of a new one (created first); an instance that stopped itself for its last start id is
     * destroyed. An IntentService thus runs onHandleIntent on its own worker thread for real, and
     * what it posts to the main looper (Messenger, Handler) runs on the next idle(). idle() and
     * nextStarted() call this, so a test queues a job through the app and then calls
     * awaitServices() (or idles) until the service has done it.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app) {
            // a new test: the services of the last one are gone with its application
            services.clear();
            lastStartIds.clear();
            servicesApp = app;
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> running = it.next();
            ShadowService shadow = shadowOf(running.getValue().get());
            int last = lastStartIds.get(running.getKey());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) {
                running.getValue().destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            lastStartIds.put(name, ++startIds);
            controller.withIntent(intent).startCommand(0, startIds);
        }
    }

    /**
     * Runs the main looper and the started services until every service has stopped itself (an
     * IntentService does once it has handled all its intents); false if one still runs after ms.
     */
    public static boolean awaitServices(long ms) {
        long end = System.currentTimeMillis() + ms;
        idle();
        while (!services.isEmpty() && System.currentTimeMillis() < end) {
            sleep();
            idle();
        }
        idle();
        return services.isEmpty();
    }

    /** Runs the main looper and the started services until the condition holds; fails if it does not within ms. */
    public static void waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            sleep();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not met within " + ms + " ms");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first view of that type in the tree under view (view itself included), or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts of the TextViews on screen, in layout order.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
