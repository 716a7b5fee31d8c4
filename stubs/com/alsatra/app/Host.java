/*
 * Stand-in for the phone that hosts the app: Robolectric runs MainActivity, follows each activity
 * and service the app starts, prints what each screen and notification shows, answers the camera,
 * gallery and speech recognizer, and takes commands from standard input.
 * Run: mvn -q test-compile exec:exec@app [-Dalsatra.port=8080]   (the stand-in server must be up)
 */
package com.alsatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Host {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (browser, dialer, camera, gallery), newest last; screen() prints and clears them. */
    final List<Intent> opened = new ArrayList<>();
    Intent external;
    int toasts = 0;
    /** Running services by class name, as the app started them. */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    /** True after the home key, until the app is launched again. */
    boolean home;

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        System.exit(junit.run(Host.class).wasSuccessful() ? 0 : 1);
    }

    /** The interactive run: a screen, a prompt, a command, until quit or the end of input. */
    @Test public void run() throws Exception {
        gps(18.0179, -76.7936);
        launchApp();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Commands: tap <tag|text> · type <tag|\"hint\"> <text> · map <lat> <lng> · gps <lat> <lng> · photo <file> · say <words>"
                + " · wait <s> · back · home · launch · quit");
        while (true) {
            settle();
            System.out.println(screen());
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (System.console() == null) System.out.println(line); // echo piped input
            if (line == null || line.trim().equals("quit")) return;
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap": tap(line.trim().substring(4)); break;
                    case "type": {
                        // type <tag> <text>, or type "<hint or text>" <text>
                        String rest = line.trim().substring(5).trim();
                        int cut = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
                        type(rest.substring(rest.startsWith("\"") ? 1 : 0, cut < 0 ? rest.length() : cut - (rest.startsWith("\"") ? 1 : 0)),
                                cut < 0 ? "" : rest.substring(cut).trim());
                        break;
                    }
                    case "map": tapMap(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "gps": gps(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "photo": photo(line.trim().substring(6).trim()); break;
                    case "say": say(line.trim().substring(4).trim()); break;
                    case "wait": waitSeconds(Integer.parseInt(w[1])); break;
                    case "back": back(); break;
                    case "home": home(); break;
                    case "launch": launchApp(); break;
                    default: System.out.println("? " + line);
                }
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    // ---------- driving the app ----------

    public Activity launch(Intent i) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> a : stack) if (!a.get().isDestroyed()) a.pause().stop().destroy();
                stack.clear();
            } else if (!stack.isEmpty() && !current().isFinishing() && !home) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(c, i).setup());
            home = false;
            return current();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on the app's icon: MainActivity starts with whatever sign-in the phone kept. */
    public Activity launchApp() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The home key: the screen in front pauses and stops; services keep running. */
    public void home() {
        if (!home && !stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        home = true;
    }

    /** The back key closes an open dialog first, else goes back from the screen. */
    public void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed(); else current().onBackPressed();
        settle();
    }

    public Activity current() { return stack.get(stack.size() - 1).get(); }

    /** Runs the main thread until no call is in flight, following started and finished activities. */
    public Activity settle() {
        int quiet = 0;
        for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end && quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            boolean busy = moved || Api.http.dispatcher().runningCalls().stream().anyMatch(c -> !c.request().url().encodedPath().equals("/ws"));
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 20 : 5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return stack.isEmpty() ? null : current();
    }

    boolean follow() {
        boolean moved = false;
        Intent next;
        Application app = RuntimeEnvironment.getApplication();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(c, next).create());
                }
                services.get(name).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            moved = true;
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = services.remove(next.getComponent().getClassName());
            if (s != null) { s.destroy(); moved = true; }
        }
        while (!stack.isEmpty() && (next = shadowOf(current()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current().getPackageName())) launch(next);
            else opened.add(external = next);
            moved = true;
        }
        while (stack.size() > 1 && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
            moved = true;
        }
        return moved;
    }

    /** Advances the app's clock, so delayed work such as polls runs. */
    public void waitSeconds(int s) {
        for (int i = 0; i < s; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); settle(); }
    }

    /** Grants location and puts the device at this spot. */
    public void gps(double lat, double lng) {
        // Each call also grants both location permissions, unlike a phone, where only the user
        // grants them; a test that denied them gets them back by calling this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The view with this tag, else the first shown view whose text is this; dialogs first. */
    public View find(String target) {
        Dialog d = dialog();
        View v = d == null ? null : find(d.getWindow().getDecorView(), target);
        return v != null ? v : find(current().getWindow().getDecorView(), target);
    }

    static View find(View v, String target) {
        return find(v, w -> target.equals(w.getTag()) || w instanceof TextView && ((TextView) w).getText().toString().equals(target)
                || w instanceof EditText && String.valueOf(((EditText) w).getHint()).equals(target));
    }

    /** The first shown view, depth first, that passes the test. */
    static View find(View v, Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), test);
                if (f != null) return f;
            }
        }
        return null;
    }

    public void tap(String target) {
        Dialog d = dialog();
        if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
            ListView list = ((AlertDialog) d).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(target)) { shadowOf(list).performItemClick(i); settle(); return; }
            }
        }
        View v = find(target);
        // performClick runs only the click listener and sends no touch events, so touch listeners
        // and pressed states that a finger would trigger do not happen.
        if (v != null) v.performClick();
        else if (!tapMarker(target)) throw new IllegalArgumentException("nothing to tap: " + target);
        settle();
    }

    /** A tap on the map pin with this title, where osmdroid drew it. */
    boolean tapMarker(String title) {
        MapView map = map();
        if (map == null) return false;
        map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
        for (Overlay o : map.getOverlays()) {
            if (!(o instanceof Marker) || !title.equals(((Marker) o).getTitle())) continue;
            Point p = map.getProjection().toPixels(((Marker) o).getPosition(), null);
            return o.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0), map);
        }
        return false;
    }

    public void type(String tag, String text) {
        View v = find(tag);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field: " + tag);
        ((EditText) v).setText(text);
    }

    MapView map() { return (MapView) find(current().getWindow().getDecorView(), v -> v instanceof MapView); }

    /** A single tap on the map, as osmdroid hands it to the app. */
    public void tapMap(double lat, double lng) {
        MapView map = map();
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0);
        // Only MapEventsOverlay layers get the tap, and each of them gets it; osmdroid's MapView
        // hands a tap to its overlays in turn and stops at the first that takes it.
        for (Overlay o : map.getOverlays()) if (o instanceof MapEventsOverlay) ((MapEventsOverlay) o).onSingleTapConfirmed(e, map);
        settle();
    }

    /** The camera or the gallery that the app opened answers with this image file. */
    public void photo(String file) throws Exception {
        Intent req = external;
        if (req != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(req.getAction())) {
            Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                o.write(Files.readAllBytes(new File(file).toPath()));
            }
            answer(null);
        } else if (req != null && Intent.ACTION_GET_CONTENT.equals(req.getAction())) {
            answer(new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        } else {
            throw new IllegalStateException("no camera or gallery is open");
        }
        // The app reads the photo off the main thread, then posts to it.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        settle();
    }

    /** The speech recognizer that the app opened hears these words. */
    public void say(String words) {
        if (external == null || !RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(external.getAction())) throw new IllegalStateException("no speech recognizer is open");
        answer(new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    }

    /** The other app that the current screen opened for a result returns RESULT_OK with this data. */
    void answer(Intent data) {
        Intent req = external;
        external = null;
        // Every answer is RESULT_OK; a real camera, gallery or speech recognizer can also come
        // back cancelled, which never happens here.
        shadowOf(current()).receiveResult(req, Activity.RESULT_OK, data);
        settle();
    }

    // ---------- what the screen shows ----------

    public String screen() {
        StringBuilder s = new StringBuilder("==== " + (home ? "home screen (AlsaTra in the background)" : current().getClass().getSimpleName()) + " ====\n");
        if (!home) print(current().getWindow().getDecorView(), s);
        Dialog d = home ? null : dialog();
        if (d != null) {
            s.append("---- dialog ----\n");
            print(d.getWindow().getDecorView(), s);
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ListView list = ((AlertDialog) d).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) s.append("  • ").append(list.getAdapter().getItem(i)).append('\n');
            }
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) s.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notified.add(n)) s.append("(notification) ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (Intent o : opened) s.append("(opens) ").append(o.getAction()).append(o.getData() == null ? "" : " " + o.getData()).append('\n');
        opened.clear();
        return s.toString();
    }

    static void print(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE || v instanceof ListView) return;
        String tag = v.getTag() instanceof String ? " #" + v.getTag() : "";
        String off = v.isEnabled() ? "" : " (disabled)";
        if (v instanceof MapView) {
            s.append("[map]");
            for (Overlay o : ((MapView) v).getOverlays()) if (o instanceof Marker && ((Marker) o).getTitle() != null) s.append(" ◉ ").append(((Marker) o).getTitle());
            s.append('\n');
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            s.append("✎ ").append(e.getText().length() > 0 ? e.getText() : "(" + e.getHint() + ")").append(tag).append('\n');
        } else if (v instanceof CompoundButton) {
            s.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((CompoundButton) v).getText()).append(tag).append(off).append('\n');
        } else if (v instanceof Button) {
            s.append("[ ").append(((Button) v).getText()).append(" ]").append(tag).append(off).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            s.append(t.isSelected() ? "(•) " : t.isClickable() ? "› " : "").append(t.getText()).append(tag).append(off).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
