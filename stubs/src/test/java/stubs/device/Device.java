// The device stand-in: runs the app in Robolectric (its host here) against the backend replacement and
// plays the phone and its user, one command a line, from standard input or a file (see README "Start").
package stubs.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PrintStream out;

    public Device(PrintStream out) {
        this.out = out;
    }

    /** Starts the backend replacement and points the app at it; call before the first activity. */
    public static String startBackend() {
        String url = Backend.start();
        Vars.ServerUrl = url;
        Vars.GoogleApiUrl = url;
        return url;
    }

    public Activity launch() {
        // a phone takes its date and time from the network unless its user turns that off
        android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        return start(Robolectric.buildActivity(InitActivity.class, new Intent(RuntimeEnvironment.getApplication(), InitActivity.class)));
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private Activity start(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(controller);
        controller.setup();
        return controller.get();
    }

    /** Lets time pass: real time for the network threads, and the same time on the app's clock. */
    public void waitMs(long ms) {
        long start = System.currentTimeMillis();
        long done = 0;
        while (done < ms) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            long now = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Brings up the activities and services that the app started, and drops the finished ones. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = current();
            if (top == null) return;
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) nextFromApplication(); // the same start, which Robolectric also lists for the application
            else next = nextFromApplication();
            if (next != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.intent.getAction())) {
                // the Google sign-in stand-in's screen: the phone's account is picked at once
                shadowOf(top).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
                changed = true;
            } else if (next != null && next.intent.getComponent() != null) {
                Intent intent = next.intent;
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                }
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                    requestCodes.put(c, next.requestCode);
                    start(c);
                } catch (ClassNotFoundException e) {
                    out.println("! no activity " + intent.getComponent().getClassName());
                }
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
            top = current();
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                Integer code = requestCodes.remove(done);
                if (!stack.isEmpty()) {
                    Activity back = current();
                    if (code != null && code >= 0) {
                        shadowOf(back).receiveResult(new Intent(back, done.get().getClass()),
                                shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    }
                    stack.peek().restart().start().resume();
                }
                changed = true;
            }
        }
    }

    private final Map<ActivityController<?>, Integer> requestCodes = new java.util.IdentityHashMap<>();

    private ShadowActivity.IntentForResult nextFromApplication() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : new ShadowActivity.IntentForResult(i, -1, null);
    }

    private final Map<String, Service> services = new java.util.HashMap<>();

    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null) return;
        try {
            Service s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, s);
            }
            s.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            out.println("! no service " + name);
        }
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null
                && (d.getOwnerActivity() == null || d.getOwnerActivity() == current())) return d.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    public View find(String what) {
        View found = find(root(), what);
        if (found == null && root() != current().getWindow().getDecorView()) {
            found = find(current().getWindow().getDecorView(), what);
        }
        return found;
    }

    private View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.equals(idName(v))) return v;
        if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x7f000000) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public String screen() {
        StringBuilder sb = new StringBuilder("activity " + current().getClass().getSimpleName() + "\n");
        print(root(), sb);
        if (ShadowToast.getLatestToast() != null) sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return sb.toString();
    }

    private void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = idName(v);
            sb.append("  ").append(id == null ? v.getClass().getSimpleName() : id).append(": ")
                    .append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), sb);
        }
    }

    public void shot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    public void gps(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** Runs one command; returns false on "quit". */
    public boolean run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        switch (w[0]) {
            case "screen": out.print(screen()); break;
            case "tap": {
                String what = line.trim().substring(4).trim();
                View v = find(what);
                if (v == null) out.println("! nothing named " + what);
                else v.performClick();
                break;
            }
            case "type": {
                View v = find(w[1]);
                if (v instanceof TextView) ((TextView) v).setText(w.length > 2 ? w[2] : "");
                else out.println("! no text field " + w[1]);
                break;
            }
            case "menu": {
                String what = line.trim().substring(5).trim();
                int id = current().getResources().getIdentifier(what, "id", current().getPackageName());
                NavigationView nav = findNavigation(current().getWindow().getDecorView());
                if (nav != null && nav.getMenu().findItem(id) != null) nav.getMenu().performIdentifierAction(id, 0);
                else if (!shadowOf(current()).clickMenuItem(id)) out.println("! no menu item " + what);
                break;
            }
            case "back": current().onBackPressed(); break;
            case "wait": waitMs(Long.parseLong(w[1])); return true;
            case "shot": shot(w[1]); out.println("saved " + new File(w[1]).getAbsolutePath()); break;
            case "gps": gps(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "account": Accounts.name(w[1], w.length > 2 ? w[2] : w[1]); break;
            case "push": Accounts.push(RuntimeEnvironment.getApplication(), new Gson().fromJson(line.trim().substring(4), Map.class)); break;
            case "firebase": {
                String[] pv = line.trim().substring(8).trim().split("\\s+", 2);
                Object value = new Gson().fromJson(pv[1], Object.class);
                FirebaseDatabase.getInstance().getReference().child(pv[0]).setValue(value);
                break;
            }
            case "quit": return false;
            default: out.println("! unknown command " + w[0]);
        }
        waitMs(300);
        return true;
    }

    private static NavigationView findNavigation(View v) {
        if (v instanceof NavigationView) return (NavigationView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationView n = findNavigation(((ViewGroup) v).getChildAt(i));
                if (n != null) return n;
            }
        }
        return null;
    }

    /** The start: stubs/start runs this class; the commands come from the file named, or standard input. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) System.setProperty("device.commands", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println("! " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        @Test
        public void run() throws Exception {
            String file = System.getProperty("device.commands");
            BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
            Device device = new Device(System.out);
            System.out.println("backend " + startBackend());
            device.launch();
            device.waitMs(1500);
            System.out.println("ready");
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    if (!device.run(line)) break;
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
            Backend.stop();
        }
    }
}
