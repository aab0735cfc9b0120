package com.xd.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part of running the app under Robolectric, as a device would: it launches each
 * activity and service that the app starts, destroys the activities that finish, and runs the main
 * looper with its clock moving on with real time (the socket and HTTP replies arrive on other threads).
 */
public class AppHost {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<String, Service> services = new HashMap<>();
    /** The intents for other apps' screens, in the order the app sent them. */
    public final List<Intent> outside = new ArrayList<>();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /** When set, each screen and dialog is printed with its texts as it is reached or changes. */
    public boolean print;
    private final Map<Object, String> printed = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private static AppHost previous;

    public AppHost() {
        network(true);
        // a test is a new process: the screens of the test before go, and so does its socket (static,
        // it outlives its app) with the listeners that MainService gave it, which start screens from
        // that test's application
        if (previous != null) {
            for (ActivityController<? extends Activity> c : previous.activities) c.get().finish();
        }
        previous = this;
        if (MainActivity.getInstance() != null) {
            io.socket.client.Socket socket = com.xd.chat.socket.IOSocket.getInstance().getIoSocket();
            socket.off();
            socket.disconnect();
            // and the requests it still held for want of a connection (the server was down)
            ((java.util.Collection<?>) ReflectionHelpers.getField(socket, "sendBuffer")).clear();
        }
        // a device creates the app's content providers when its process starts (Picasso's among them)
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's network: connected over Wi-Fi, or none. */
    public void network(boolean connected) {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        connectivity.setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Launches an activity as the launcher would, then runs what it starts. */
    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        int at = activities.size();
        launch(intent == null ? new Intent(app, activity) : intent.setComponent(new ComponentName(app, activity)));
        step();
        return activity.cast(activities.get(at).get());
    }

    /**
     * Starts the app from Splash as a returning user of the stub server (language chosen, username
     * stored) and runs it until MainActivity shows that user's data.
     */
    public MainActivity startAs(String username) {
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("first_open_passed", true)
                .putString("lang", "en").putString("my_username", username).commit();
        start(Splash.class, null);
        runUntil(() -> find(MainActivity.class) != null && new java.io.File(app.getFilesDir(), "data.json").exists());
        return find(MainActivity.class);
    }

    /** The newest activity that is not finishing (the one on screen), or null. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The newest open activity of that class, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (type.isInstance(a) && !a.isFinishing() && !a.isDestroyed()) return type.cast(a);
        }
        return null;
    }

    /** Runs the app until the condition holds, or fails after 20 s. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time; on screen: " + top());
            sleep(40);
        }
    }

    /** Runs the app for that long of real (and looper) time. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(40);
        }
    }

    /** One turn: the looper runs 50 ms of its clock, then each started or stopped component is handled. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                more = true;
                Service service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.onDestroy();
            }
            if ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                launch(intent);
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                Activity a = c.get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    more = true;
                    if (stopped.remove(a)) c.destroy();
                    else c.pause().stop().destroy();
                }
            }
            Activity top = top();
            if (top != null && stopped.remove(top)) {
                more = true;
                controllerOf(top).restart().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (print) printScreen();
    }

    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved != null) component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            // another app's screen (browser, store, share, the permission dialog): recorded, not run
            outside.add(intent);
            if (print) System.out.println("-> outside the app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity below = top();
            if (below != null) {
                controllerOf(below).pause().stop();
                stopped.add(below);
            }
            activities.add(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : activities) if (c.get() == a) return c;
        return null;
    }

    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The user answers the system's permission dialog, the last one the app opened: the
     * permissions are granted (or stay refused), and the system hands the result to the screen
     * that asked.
     */
    public void answerPermissions(boolean allow) {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent request = null;
        for (Intent i : outside) if (i.hasExtra(names)) request = i;
        String[] permissions = request.getStringArrayExtra(names);
        if (allow) shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(names, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        step();
    }

    /** The first shown view (in the newest dialog, else on the screen) whose text is that, or null. */
    public View shown(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) view = findText(dialog.getWindow().getDecorView(), text);
        if (view == null && top() != null) view = findText(top().getWindow().getDecorView(), text);
        return view;
    }

    /** Clicks what shows that text, as a finger would (the nearest clickable view around it). */
    public void tap(String text) {
        View view = shown(text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        step();
    }

    /** Every shown text of a view tree, hints of empty fields included. */
    public static Set<String> texts(View root) {
        Set<String> out = new LinkedHashSet<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, Set<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) t = ((EditText) v).getHint();
            if (t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void printScreen() {
        Activity a = top();
        if (a != null) printOnChange(a, "screen " + a.getClass().getSimpleName(), a.getWindow().getDecorView());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) printOnChange(d, "dialog on " + (a == null ? "?" : a.getClass().getSimpleName()), d.getWindow().getDecorView());
    }

    private void printOnChange(Object key, String title, View root) {
        String texts = String.join(" | ", texts(root));
        if (texts.equals(printed.get(key))) return;
        printed.put(key, texts);
        System.out.println("== " + title + ": " + texts);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
