// The device stand-in: runs the app in Robolectric (its host here) against the backend replacement and
// plays the phone and its user, one command a line, from standard input or a file (see README "Start").
package stubs.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletix.rider.activity.InitActivity;
import com.dalletix.rider.fcm_notification.MyFirebaseInstanceIDService;
import com.dalletix.rider.util.Vars;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PrintStream out;
    private TextView typedLast;                                  // the field typed into last
    private ShadowActivity.PermissionsRequest prompt;            // the permission prompt shown
    private final java.util.Set<Object> answered = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private ActivityController<? extends Activity> asking;       // the activity under the prompt, paused while it is up
    private boolean background;                                  // the app sent to the background (home)
    private Gallery gallery;
    private int shots;
    private Toast toast;
    private long toastShown, touchDown;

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
        if (!stack.isEmpty() && !background) hide(stack.peek());
        if (background) foreground(true);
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

    /** What a step checks; an exception counts as "not yet". */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** The longest a step waits for what it acts on or checks, in real time: a user waits for a screen to load. */
    private static final long PATIENCE_MS = 30000;

    /** Lets time pass until the check holds, up to the ceiling; answers whether it holds. */
    public boolean waitUntil(Check check) {
        return await(() -> check.holds() ? Boolean.TRUE : null) != null;
    }

    /** Lets time pass until the view with that id name or text is shown, up to the ceiling; null if it never is. */
    public View waitFor(String what) {
        return waitFor(what, View.class);
    }

    private <T> T waitFor(String what, Class<T> kind) {
        return await(() -> {
            View v = find(what);
            return kind.isInstance(v) ? kind.cast(v) : null;
        });
    }

    /** Lets time pass until the lookup finds something, up to the ceiling; null if it never does. */
    private <T> T await(java.util.concurrent.Callable<T> lookup) {
        long end = System.currentTimeMillis() + PATIENCE_MS;
        while (true) {
            T found;
            try {
                found = lookup.call();
            } catch (Exception e) {
                found = null;
            }
            if (found != null || System.currentTimeMillis() > end) return found;
            waitMs(100);
        }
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
            if (next != null && next.intent.getComponent() == null) {
                answer(top, next.intent);
                changed = true;
            } else if (next != null && next.intent.getComponent() != null) {
                Intent intent = next.intent;
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!stack.isEmpty()) close(stack.pop());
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
            ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top).getLastRequestedPermission();
            if (asked != null && !answered.contains(asked) && prompt == null) {
                prompt = asked;                 // the phone's prompt comes up over the activity
                asking = stack.peek().pause();
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                toastShown = SystemClock.uptimeMillis();
            }
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                close(done);
                Integer code = requestCodes.remove(done);
                if (!stack.isEmpty()) {
                    Activity back = current();
                    if (code != null && code >= 0) {
                        shadowOf(back).receiveResult(new Intent(back, done.get().getClass()),
                                shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    }
                    show(stack.peek());
                }
                changed = true;
            }
        }
    }

    /**
     * What the phone does with an intent that names no activity of the app: Google sign-in picks the
     * phone's account, the camera takes a picture where the app asks, the gallery gives one of its
     * pictures; anything else (share, store page, call) leaves the app and is printed as the phone shows it.
     */
    private void answer(Activity top, Intent intent) {
        Intent data = new Intent();
        try {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Gallery.draw(top.getContentResolver().openOutputStream(output), ++shots);
                data.setData(output);
            } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
                if (gallery == null) gallery = Gallery.install();
                data.setData(gallery.newPicture());
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                return;                         // the permission prompt (see allow)
            } else if (!"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction())) {
                out.println("phone shows " + describe(intent));
                return;
            }
        } catch (java.io.IOException e) {
            out.println("! " + e);
            return;
        }
        ActivityController<? extends Activity> c = stack.peek();
        hide(c);
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, data);
        show(c);
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + ": " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) sb.append(' ').append(intent.getData());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) sb.append("\n  ").append(key).append(": ").append(intent.getExtras().get(key));
        }
        return sb.toString();
    }

    /** Another screen covers the activity; one under the permission prompt is paused already. */
    private void hide(ActivityController<? extends Activity> c) {
        (c == asking ? c : c.pause()).stop();
    }

    /** The activity ends; a permission prompt over it goes with it. */
    private void close(ActivityController<? extends Activity> c) {
        hide(c);
        c.destroy();
        if (c == asking) {
            asking = null;
            prompt = null;
        }
    }

    /** The activity is on top again; it stays paused while the permission prompt is up over it. */
    private void show(ActivityController<? extends Activity> c) {
        c.restart().start();
        if (c != asking) c.resume();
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
            // Each start gets start id 1 and flags 0, unlike Android, which gives every start
            // request of a running service a new start id.
            s.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            out.println("! no service " + name);
        }
    }

    /** The last dialog shown that is still up over the current activity. */
    public Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();                              // a dialog's window goes with its activity's
            while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && d.getWindow() != null && (c == current() || !(c instanceof Activity))
                    && (d.getOwnerActivity() == null || d.getOwnerActivity() == current())) return d;
        }
        return null;
    }

    /** The window on top: the dialog's, else the activity's. */
    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    public View find(String what) {
        if (current() == null || background) return null;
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
                if (unseen(g, i)) continue;
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A child that the eye can't see: beside the screen, or under an opaque sibling drawn over it (a splash). */
    private static boolean unseen(ViewGroup g, int i) {
        View child = g.getChildAt(i);
        if (besideScreen(g, child)) return true;
        for (int j = i + 1; j < g.getChildCount(); j++) {
            View over = g.getChildAt(j);
            if (over.getVisibility() == View.VISIBLE && over.getBackground() != null
                    && over.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE
                    && over.getLeft() <= child.getLeft() && over.getTop() <= child.getTop()
                    && over.getRight() >= child.getRight() && over.getBottom() >= child.getBottom()) return true;
        }
        return false;
    }

    /** A pager's pages other than its current one lie beside the screen (where its swipe ends). */
    private static boolean besideScreen(ViewGroup g, View child) {
        if (!(g instanceof ViewPager) || ((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) return false;
        ViewPager pager = (ViewPager) g;
        int width = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight() + pager.getPageMargin();
        return Math.abs(child.getLeft() - pager.getPaddingLeft() - pager.getCurrentItem() * width) > 1;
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
        StringBuilder sb = new StringBuilder();
        if (background) {
            sb.append("home screen\n  app: ").append(RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(
                    RuntimeEnvironment.getApplication().getPackageManager())).append('\n');
        } else {
            sb.append("activity ").append(current().getClass().getSimpleName()).append('\n');
            print(root(), sb);
            if (typedLast instanceof AutoCompleteTextView && typedLast.isAttachedToWindow() && typedLast.getText().length() > 0) {
                ListAdapter a = ((AutoCompleteTextView) typedLast).getAdapter();
                for (int i = 0; a != null && i < a.getCount(); i++) sb.append("  drop-down: ").append(suggestion(a, i)).append('\n');
            }
            if (prompt != null) sb.append("permission request: ").append(String.join(", ", prompt.requestedPermissions)).append('\n');
        }
        if (toast != null && SystemClock.uptimeMillis() - toastShown < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            sb.append("notification: ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text a suggestion puts in its field. */
    private static String suggestion(ListAdapter a, int i) {
        return a instanceof Filterable ? String.valueOf(((Filterable) a).getFilter().convertResultToString(a.getItem(i))) : String.valueOf(a.getItem(i));
    }

    private void print(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String checked = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
            String error = t.getError() == null ? "" : "  (error: " + t.getError() + ")";
            if (t.getText().length() > 0 || !checked.isEmpty() || !error.isEmpty()) {
                String id = idName(v);
                sb.append("  ").append(id == null ? v.getClass().getSimpleName() : id).append(": ")
                        .append(checked).append(t.getText()).append(error).append('\n');
            }
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
            sb.append("  ").append(idName(v)).append(": ").append(Html.fromHtml(shadowOf((WebView) v).getLastLoadData().data).toString().trim().replaceAll("\\s+", " ")).append('\n');
        } else if (idName(v) != null && (v.isClickable() || v instanceof ImageView && ((ImageView) v).getDrawable() != null)) {
            sb.append("  ").append(idName(v)).append(v.isClickable() ? ": (button)\n" : ": (image)\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (!unseen(g, i)) print(g.getChildAt(i), sb);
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
    @SuppressWarnings("unchecked")
    public boolean run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String rest = line.trim().substring(w[0].length()).trim();
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        switch (w[0]) {
            case "screen": out.print(screen()); break;
            case "tap": tap(rest); break;
            case "type": {
                TextView v = waitFor(w[1], TextView.class);
                if (v != null) {
                    v.requestFocus();
                    // The whole text goes in with one setText call, so text-change listeners run
                    // once for it and no key events or keyboard actions reach the field, unlike
                    // typing on a real keyboard.
                    v.setText(w.length > 2 ? w[2] : "");
                    typedLast = v;
                } else out.println("! no text field " + w[1]);
                break;
            }
            case "pick": pick(rest); break;
            case "hold": {
                String what = rest.matches(".* \\d+") && find(rest) == null ? rest.substring(0, rest.lastIndexOf(' ')) : rest;
                View v = waitFor(what);
                if (v == null) { out.println("! nothing named " + what); break; }
                float[] at = centre(v);
                touch(v, MotionEvent.ACTION_DOWN, at[0], at[1]);
                waitMs(what.equals(rest) ? 1000 : Long.parseLong(rest.substring(what.length()).trim()));
                touch(v, MotionEvent.ACTION_UP, at[0], at[1]);
                break;
            }
            case "scroll": {
                View v = await(() -> {
                    View f = find(w[1]);
                    return f instanceof RecyclerView || f instanceof AdapterView || f instanceof ScrollView ? f : null;
                });
                if (v instanceof RecyclerView) ((RecyclerView) v).scrollToPosition(((RecyclerView) v).getAdapter().getItemCount() - 1);
                else if (v instanceof AdapterView) ((AdapterView<?>) v).setSelection(((AdapterView<?>) v).getCount() - 1);
                else if (v instanceof ScrollView) ((ScrollView) v).fullScroll(View.FOCUS_DOWN);
                else out.println("! no list " + w[1]);
                break;
            }
            case "map": drag(new LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2]))); break;
            case "choose": {
                Integer i = await(() -> {
                    View f = find(w[1]);
                    return f instanceof Spinner ? choice((Spinner) f, w[2]) : null;
                });
                if (i == null) out.println("! no choice " + rest);
                else ((Spinner) find(w[1])).setSelection(i);
                break;
            }
            case "rate": {
                RatingBar bar = waitFor(w[1], RatingBar.class);
                if (bar == null) { out.println("! no rating bar " + w[1]); break; }
                float[] at = centre(bar);
                float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
                float x = at[0] - bar.getWidth() / 2f + bar.getPaddingLeft() + width * (Float.parseFloat(w[2]) - 0.25f) / bar.getNumStars();
                touch(bar, MotionEvent.ACTION_DOWN, x, at[1]);
                touch(bar, MotionEvent.ACTION_UP, x, at[1]);
                break;
            }
            case "date":
            case "time": {
                Dialog d = await(() -> dialog() instanceof DatePickerDialog || dialog() instanceof TimePickerDialog ? dialog() : null);
                String[] n = w[1].split("[-:]");
                if (d instanceof DatePickerDialog && n.length == 3) {
                    ((DatePickerDialog) d).updateDate(Integer.parseInt(n[0]), Integer.parseInt(n[1]) - 1, Integer.parseInt(n[2]));
                } else if (d instanceof TimePickerDialog && n.length == 2) {
                    ((TimePickerDialog) d).updateTime(Integer.parseInt(n[0]), Integer.parseInt(n[1]));
                } else out.println("! no " + w[0] + " picker shown");
                break;
            }
            case "allow": {
                if (!waitUntil(() -> prompt != null)) { out.println("! no permission request"); break; }
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
                answered.add(prompt);
                ShadowActivity.PermissionsRequest request = prompt;
                ActivityController<? extends Activity> owner = asking;
                prompt = null;
                asking = null;
                owner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                if (owner == stack.peek() && !background) owner.resume();
                break;
            }
            case "menu": {
                int id = current().getResources().getIdentifier(rest, "id", current().getPackageName());
                NavigationView nav = await(() -> {
                    NavigationView n = findNavigation(current().getWindow().getDecorView());
                    return n != null && n.getMenu().findItem(id) != null ? n : null;
                });
                if (nav != null) nav.getMenu().performIdentifierAction(id, 0);
                else if (!shadowOf(current()).clickMenuItem(id)) out.println("! no menu item " + rest);
                break;
            }
            case "back": {
                Dialog d = dialog();                                // back closes a dialog first
                if (d != null) d.onBackPressed();
                else current().onBackPressed();
                break;
            }
            case "home": {
                if (!background) hide(stack.peek());
                foreground(false);
                break;
            }
            case "wait": waitMs(Long.parseLong(w[1])); return true;
            case "shot": shot(w[1]); out.println("saved " + new File(w[1]).getAbsolutePath()); break;
            case "gps": gps(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "autotime": {
                ActivityController<? extends Activity> left = background ? null : stack.peek();  // the user turns it in the phone's settings
                if (left != null) hide(left);
                android.provider.Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                        android.provider.Settings.Global.AUTO_TIME, "on".equals(w[1]) ? 1 : 0);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
                if (left != null) show(left);
                break;
            }
            case "account": Accounts.name(w[1], w.length > 2 ? w[2] : w[1]); break;
            case "push": Accounts.push(RuntimeEnvironment.getApplication(), new Gson().fromJson(rest, Map.class)); break;
            case "token": {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                startService(new Intent(RuntimeEnvironment.getApplication(), MyFirebaseInstanceIDService.class));
                break;
            }
            case "inbox": for (String body : Backend.messagesTo(rest)) out.println("  " + body); break;
            case "firebase": {
                String[] pv = rest.split("\\s+", 2);
                if (pv.length == 1) {                               // the driver app reads what is there
                    FirebaseDatabase.getInstance().getReference().child(pv[0]).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            out.println(new Gson().toJson(snapshot.getValue()));
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
                    break;
                }
                java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                // the driver app stamps its writes with the UTC time now
                Object value = new Gson().fromJson(pv[1].replace("{now}", utc.format(new java.util.Date())), Object.class);
                DatabaseReference node = FirebaseDatabase.getInstance().getReference().child(pv[0]);
                if (value instanceof Map) node.updateChildren((Map<String, Object>) value);  // merged, as the driver app's updateChildren does
                else node.setValue(value);
                break;
            }
            case "api": {
                String[] mp = rest.split("\\s+", 3);
                out.println(api(mp[0], mp[1], mp.length > 2 ? mp[2] : null));
                break;
            }
            case "quit": return false;
            default: out.println("! unknown command " + w[0]);
        }
        waitMs(300);
        return true;
    }

    /**
     * What a tap reaches: a view of the app's screen, else a status-bar notification, else, on the home screen,
     * the app's name; while the app is in the background only the home screen and the status bar are there.
     */
    private Object target(String what) {
        View v = find(what);
        if (v != null) return v;
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            if (what.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || what.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return background && what.equals(String.valueOf(RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(
                RuntimeEnvironment.getApplication().getPackageManager()))) ? what : null;
    }

    /** A finger's tap: on the view, else on its nearest clickable parent, or on the row of a list it lies in. */
    private void tap(String what) throws Exception {
        Object found = await(() -> target(what));
        if (found instanceof StatusBarNotification) {
            Notification n = ((StatusBarNotification) found).getNotification();
            if (n.contentIntent == null) return;                // the phone's row without an intent takes no tap
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(((StatusBarNotification) found).getTag(), ((StatusBarNotification) found).getId());
            n.contentIntent.send();
            return;
        }
        if (found instanceof String) {
            foreground(true);
            show(stack.peek());                              // the launcher brings the app's task back
            return;
        }
        if (found == null) {
            out.println("! nothing named " + what);
            return;
        }
        View v = (View) found;
        for (View row = v; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.isClickable()) {
                row.performClick();
                return;
            }
            if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        v.performClick();
    }

    /** Chooses, in the drop-down of the field typed into last, the suggestion that holds the text, as a finger does. */
    private void pick(String text) {
        if (!(typedLast instanceof AutoCompleteTextView)) {
            out.println("! no drop-down");
            return;
        }
        AutoCompleteTextView box = (AutoCompleteTextView) typedLast;
        Integer i = await(() -> {                                   // the suggestions come from the network
            ListAdapter a = box.getAdapter();
            for (int n = 0; a != null && n < a.getCount(); n++) if (suggestion(a, n).contains(text)) return n;
            return null;
        });
        if (i == null) {
            out.println("! no suggestion " + text);
            return;
        }
        if (!box.isPopupShowing()) box.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).performItemClick(i);
        typedLast = null;
    }

    /** The rider drags the map so that its centre is there. */
    private void drag(final LatLng to) {
        SupportMapFragment map = await(() -> {
            SupportMapFragment m = mapFragment(((FragmentActivity) current()).getSupportFragmentManager().getFragments());
            return m != null && m.getView() != null ? m : null;
        });
        if (map == null) {
            out.println("! no map");
            return;
        }
        float[] at = centre(map.getView());
        touch(map.getView(), MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(map.getView(), MotionEvent.ACTION_MOVE, at[0] + 80, at[1] + 80);
        map.getMapAsync(googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, googleMap.getCameraPosition().zoom)));
        shadowOf(Looper.getMainLooper()).idle();
        touch(map.getView(), MotionEvent.ACTION_UP, at[0] + 80, at[1] + 80);
    }

    private static SupportMapFragment mapFragment(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof SupportMapFragment && f.isVisible()) return (SupportMapFragment) f;
            SupportMapFragment inner = f.isAdded() ? mapFragment(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static float[] centre(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return new float[]{xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f};
    }

    /** A finger on the screen at a point of the window that shows the view. */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchDown = now;
        MotionEvent event = MotionEvent.obtain(touchDown, now, action, x, y, 0);
        v.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The entry of the spinner that holds the text, or null. */
    private Integer choice(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (texts(spinner.getAdapter().getDropDownView(i, null, spinner)).contains(text)) return i;
        }
        return null;
    }

    private String texts(View v) {
        StringBuilder sb = new StringBuilder();
        print(v, sb);
        return sb.toString();
    }

    /** The app in the foreground or in the background, as the phone's activity manager reports it. */
    private void foreground(boolean front) {
        background = !front;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Calls the backend replacement as another client (the driver app) does; answers the body. */
    public static String api(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        return body.toString("UTF-8");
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
            // the phone plays any sound or voice clip it is given (here: a silent second)
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            device.launch();
            device.waitUntil(() -> device.find("btnSignin") != null || !(device.current() instanceof InitActivity));  // the splash ends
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
