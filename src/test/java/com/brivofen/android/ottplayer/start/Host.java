/*
 * Plays a TV device for the app under Robolectric: it keeps its own activity stack of controllers
 * and a list of started services, and settle() alternates hostDuties(), drawFrame() and 50 ms
 * steps of the main looper while sleeping real time so background threads can progress.
 * hostDuties() announces a network to each new callback, starts the activities and services the
 * app asked for, and reaps stopped services and finishing activities, resuming the new top.
 * perform() turns a text command into focus, clicks, key events, waits or output; find(), dialog()
 * and dispatch() look at the showing dialog before the foreground activity. The constructor sets
 * non-touch mode and registers decoders, so a Host is built before launch().
 */
package com.brivofen.android.ottplayer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a device, played on Robolectric for the start command and the tests: launches the
 * launcher activity, then starts whatever activities and services the app asks for, announces the network,
 * runs the loopers while background threads work in real time, and performs a user's actions
 * (text ID VALUE, click ID, key KEYCODE_X, wait MS, screen, shot FILE.png, quit).
 */
public class Host {
    /** A TV screen: 960x540 dp, landscape, television UI mode. */
    public static final String QUALIFIERS = "w960dp-h540dp-land-television-mdpi";

    /**
     * All reports (started and finished components, screen dumps, saved shots) go to standard
     * output.
     */
    private final PrintStream out = System.out;
    /**
     * Bottom to top: the last controller is the top activity; finish() removes entries, and
     * finishing ones stay until hostDuties() reaps them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Callbacks already told onAvailable, so each registered callback hears of the network once.
     */
    private final Set<ConnectivityManager.NetworkCallback> announced = new HashSet<>();
    private final Application app;
    /**
     * Index into the shown toasts up to which screen() has printed, so each toast is printed once.
     */
    private int toastsSeen;
    /**
     * Keeps "[app closed]" from being printed on every later round once the stack is empty.
     */
    private boolean closed;
    /**
     * Bitmap reused across frames and rebuilt only when the decor view's size changes.
     */
    private Bitmap frame;

    public Host(Application app) {
        this.app = app;
        // a TV has no touch screen: views take focus from the D-pad
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // a TV has decoders for its streams' video and audio (Robolectric's device has none)
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            // Each decoder advertises a format holding just the MIME type, which the capabilities
            // builder needs.
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            boolean video = mime.startsWith("video");
            // Video gets AVC High and audio AAC LC; the level field is set to AVCLevel42 for both.
            level.profile = video ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            // The color format list is given only for video; audio passes null.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mime)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                    .setColorFormats(video ? new int[] {0x7F420888} : null).build()).build());
        }
    }

    /** Points the config URL setting at the backend stand-in (when given) and starts the launcher activity. */
    public void launch(String backend) throws Exception {
        // A null or empty backend keeps the stored config_url, which noConfigAt in the tests
        // depends on.
        if (backend != null && !backend.isEmpty()) {
            app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("config_url", backend + "/v1/android/config").commit();
        }
        // The launcher intent comes from the manifest's launcher activity; its component names the
        // first activity started.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        out.println("start: " + launcher.getComponent().getClassName());
        startActivity(launcher);
        // The 500 ms settle lets the first activity run its start-up work and the requests it
        // makes.
        settle(500);
    }

    /** Performs one action; false on quit. */
    public boolean perform(String line) throws Exception {
        // At most three parts, so a text value may hold spaces: "text name a b" gives {"text",
        // "name", "a b"}.
        String[] part = line.split("\\s+", 3);
        switch (part[0]) {
            case "text": {
                TextView v = (TextView) find(part[1]);
                v.requestFocus();
                // A text action without a value clears the field.
                v.setText(part.length > 2 ? part[2] : "");
                break;
            }
            case "click":
                find(part[1]).performClick();
                break;
            case "key": {
                // Takes the constant's name, such as KEYCODE_BACK or KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString(part[1]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + part[1]);
                long now = SystemClock.uptimeMillis();
                // DOWN and UP share this down time; UP gets a later event time after the 50 ms
                // settle, as a real press does.
                dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                settle(50);
                dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
                break;
            }
            // wait, screen and shot return before the 300 ms settle that follows input actions.
            case "wait":
                settle(Long.parseLong(part[1]));
                return true;
            case "screen":
                screen();
                return true;
            case "shot":
                shot(part[1]);
                return true;
            case "quit":
                return false;
            default:
                throw new IllegalArgumentException("unknown action " + part[0]);
        }
        // Gives the app 300 ms of device time to react to the input before the next action.
        settle(300);
        return true;
    }

    // ---- the host: activities, services, network, loopers

    public Activity foreground() {
        // Walks down from the top and skips activities that called finish() but are not yet
        // reaped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    public void startActivity(Intent intent) throws Exception {
        String cls = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        // singleTask, singleTop or FLAG_ACTIVITY_CLEAR_TOP all reuse a living instance of the same
        // class, wherever it sits in the stack.
        boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
            || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        // Iterates over a copy because finish() removes entries from stack.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) finish(c);
        } else if (single) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().getClass().getName().equals(cls) && !c.get().isFinishing()) {
                    // Everything above the reused instance is finished, top first, before it gets
                    // the new intent and comes back to the front.
                    for (int j = stack.size() - 1; j > i; j--) finish(stack.get(j));
                    c.newIntent(intent);
                    c.restart().resume().visible();
                    out.println("  [activity] " + shortName(cls) + " (new intent)");
                    return;
                }
            }
        }
        // The old top is paused and stopped before the new activity is built, in the order a
        // device uses.
        Activity top = foreground();
        if (top != null) controllerOf(top).pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        stack.add(c);
        out.println("  [activity] " + shortName(cls));
        // setup() takes the new activity through create, start, resume and visible.
        c.setup();
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    private void finish(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        // finish() is not called twice on an activity that is already finishing.
        if (!a.isFinishing()) a.finish();
        // A RuntimeException from a lifecycle step is dropped so the controller still leaves the
        // stack and the finish is still reported.
        try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        stack.remove(c);
        out.println("  [finished] " + shortName(a.getClass().getName()));
    }

    /** Runs the main looper for ms of device time while background threads work in real time. */
    public void settle(long ms) throws Exception {
        // Steps include the end: settle(500) runs 11 steps, 550 ms of looper time. Real sleep is
        // 50 ms per step until 4000 ms of it, then 1 ms, so settle(60000) gives background threads
        // about 4 s of real time.
        long step = 50;
        long real = 0;
        for (long t = 0; t <= ms; t += step) {
            // Host work runs before each looper step, so intents and callbacks posted in one step
            // are served in the next.
            hostDuties();
            drawFrame();
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
            if (real < 4000) { Thread.sleep(step); real += step; } else Thread.sleep(1);
        }
        hostDuties();
    }

    /** The display's part: draws the top window (and a dialog) each frame, as a screen does. */
    private void drawFrame() {
        Activity a = foreground();
        if (a == null) return;
        View root = a.getWindow().getDecorView();
        // Before the first layout the decor view has no size and there is nothing to draw.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        root.draw(canvas);
        Dialog d = dialog();
        // The dialog is drawn over the activity at the canvas origin; shot() centers it instead.
        if (d != null && d.getWindow() != null) d.getWindow().getDecorView().draw(canvas);
    }

    private void hostDuties() throws Exception {
        // Repeats while a round changed something, since a started activity or service may ask for
        // more; 20 rounds at most per call.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A copy, since onAvailable may register or unregister callbacks; every callback gets
            // the same network, id 1.
            for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                if (announced.add(cb)) { cb.onAvailable(ShadowNetwork.newInstance(1)); changed = true; }
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // An implicit intent gets the component of the activity the package manager
                // resolves it to.
                if (next.getComponent() == null) {
                    next.setComponent(app.getPackageManager().resolveActivity(next, 0).getComponentInfo().getComponentName());
                }
                startActivity(next);
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // Each requested service is created and given one start command with flags 0 and
                // start id 1.
                ServiceController<? extends Service> s = Robolectric.buildService(type, next).create().startCommand(0, 1);
                services.add(s);
                out.println("  [service] " + shortName(type.getName()));
                changed = true;
            }
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                // A service that called stopSelf is destroyed and dropped from the list.
                if (shadowOf(s.get()).isStoppedBySelf()) {
                    s.destroy();
                    services.remove(s);
                    out.println("  [service done] " + shortName(s.get().getClass().getName()));
                    changed = true;
                }
            }
            // Only when the finished activity was the topmost entry is the new foreground
            // restarted and resumed; wasTop is cleared after the first entry checked.
            boolean wasTop = true;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    finish(c);
                    if (wasTop) {
                        Activity top = foreground();
                        if (top != null) controllerOf(top).restart().resume().visible();
                    }
                    changed = true;
                }
                wasTop = false;
            }
            if (stack.isEmpty() && !closed) { out.println("  [app closed]"); closed = true; }
            // A round that changed nothing means the host is idle and the loop ends early.
            if (!changed) return;
        }
    }

    // ---- user input and output

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The newest dialog still showing wins; dismissed ones stay in the shadow's list.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private void dispatch(KeyEvent event) {
        Dialog d = dialog();
        boolean handled;
        View root;
        if (d != null) {
            // A showing dialog gets keys first, as the window above the activity.
            handled = d.dispatchKeyEvent(event);
            root = d.getWindow().getDecorView();
        } else if (foreground() != null) {
            handled = foreground().dispatchKeyEvent(event);
            root = foreground().getWindow().getDecorView();
        } else {
            return;
        }
        // what the window does with an unhandled D-pad key: move the focus that way
        int direction = focusDirection(event.getKeyCode());
        // Only an unhandled DOWN of a D-pad key moves the focus; UP and other keys do nothing
        // more.
        if (!handled && direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = focused(root);
            View next = focused != null ? focused.focusSearch(direction) : null;
            if (next != null) next.requestFocus(direction);
        }
    }

    private static int focusDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** The focused view under root (the window's own focus record is not kept without a real window). */
    public static View focused(View root) {
        // Depth-first: the first focused view in child order is returned, or null if none is
        // focused.
        if (root.isFocused()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = focused(((ViewGroup) root).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // If the app's package has no such id, the name is looked up under the fixed package name.
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "com.brivofen.android.ottplayer");
        Dialog d = dialog();
        View v = null;
        // A view in the showing dialog is preferred over one with the same id in the activity.
        if (d != null && d.getWindow() != null) v = d.getWindow().getDecorView().findViewById(id);
        if (v == null && foreground() != null) v = foreground().getWindow().getDecorView().findViewById(id);
        // A name with no id (id 0) or a view not on screen both end here.
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    private void screen() {
        Activity a = foreground();
        out.println("  activity: " + (a == null ? "none" : shortName(a.getClass().getName())));
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts shown since the last screen() are printed.
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.println("  toast: " + toastText(toasts.get(i)));
        }
        toastsSeen = toasts.size();
        Dialog d = dialog();
        if (d != null) {
            out.println("  dialog: " + d.getClass().getSimpleName());
            if (d instanceof android.app.AlertDialog) {
                CharSequence title = shadowOf((android.app.AlertDialog) d).getTitle();
                CharSequence message = shadowOf((android.app.AlertDialog) d).getMessage();
                if (title != null && title.length() > 0) out.println("    title: " + title);
                if (message != null) out.println("    message: " + message);
            }
            // Dialog texts are indented one level deeper than the activity's.
            if (d.getWindow() != null) texts(d.getWindow().getDecorView(), "    ");
        }
        if (a != null) {
            View focus = d != null && d.getWindow() != null ? focused(d.getWindow().getDecorView()) : null;
            // Focus in the dialog counts first; without it the activity's focused view is
            // reported.
            if (focus == null) focus = focused(a.getWindow().getDecorView());
            out.println("  focus: " + (focus == null ? "none" : describe(focus)));
            texts(a.getWindow().getDecorView(), "  ");
        }
    }

    private String toastText(Toast t) {
        if (t.getView() != null) {
            StringBuilder b = new StringBuilder();
            collectText(t.getView(), b);
            // Text from a custom toast view is used when its TextViews hold any.
            if (b.length() > 0) return b.toString().trim();
        }
        try {
            // Otherwise the text is read from the shadow's private field; if that fails, the
            // latest toast's text is used, which may belong to another toast.
            java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadowOf(t)));
        } catch (ReflectiveOperationException e) {
            return ShadowToast.getTextOfLatestToast();
        }
    }

    private void collectText(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private void texts(View v, String indent) {
        // Hidden views and everything under them are skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Edit fields are listed even when empty; other TextViews only when they hold text.
            if (v instanceof EditText || (text != null && text.length() > 0)) {
                out.println(indent + "text " + describe(v));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private String describe(View v) {
        String name = v.getClass().getSimpleName();
        if (v.getId() != View.NO_ID) {
            // The id's resource entry name replaces the class name; an id without an entry throws
            // and the class name stays.
            try { name = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException ignored) { }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        return name + text + (v.isEnabled() ? "" : " (disabled)");
    }

    private void shot(String file) throws Exception {
        Activity a = foreground();
        if (a == null) return;
        View root = a.getWindow().getDecorView();
        // Width and height are at least 1 because a bitmap cannot be created with a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Centers the dialog: with a 960x540 root and a 600x300 dialog the offset is (180,
            // 120); a dialog larger than the root is drawn at 0.
            canvas.translate(Math.max(0, (root.getWidth() - dv.getWidth()) / 2f), Math.max(0, (root.getHeight() - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream fo = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.println("  saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static String shortName(String cls) {
        // "a.b.LoginActivity" gives "LoginActivity"; a name without dots gives lastIndexOf -1 and
        // is returned whole.
        return cls.substring(cls.lastIndexOf('.') + 1);
    }
}
