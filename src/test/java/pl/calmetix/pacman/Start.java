/*
 * Drives the game under Robolectric the way a device would, from one test method. run() starts the
 * local content server and puts its address in a system property before the activity is built,
 * restores saved files, then calls start() and feeds each script line to step(). step() turns
 * commands into touches, key presses, dialog actions and lifecycle changes, and follows each with
 * pass() so the looper and clocks move on. The controller field and the AppHost and GameHolder
 * singletons are shared state, so start() must run before any step() or shot().
 */
package pl.calmetix.pacman;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game as a device would: starts the content server stand-in, the real Activity with
 * native graphics at 480x800, fires the surface callbacks Robolectric leaves out, replays the
 * script (-Dscript=FILE) and writes screens as PNG files under target/. The app's storage is kept
 * in target/appdata between runs (-Dfresh=true starts clean). Run by the README's start command.
 *
 * Script lines: down X Y | move X Y | up X Y | tap X Y | key ANDROID_KEYCODE | wait MS | shot NAME |
 * type TEXT (into the phone prompt) | prompt ok|cancel | pause | resume | restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the working directory; its files are copied into the app's files dir before
     * start() and copied back after the activity is destroyed.
     */
    static final File DATA = new File("target/appdata");
    /**
     * Set by start() and replaced on "restart"; the key, pause and resume commands act on
     * whichever activity it currently holds.
     */
    ActivityController<PacmanActivity> controller;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, and address() reports the one actually bound;
        // the updates file can be chosen with -Dupdates.
        ContentServer server = new ContentServer(0, new File("stubs/data/regulamin.txt"),
                new File(System.getProperty("updates", "stubs/data/updates-none.txt")));
        System.setProperty("pacman.contentServer", server.address());
        try {
            // Boolean.getBoolean is true only when the property is "true" in any case, so an
            // absent or misspelt -Dfresh still restores the saved files.
            if (!Boolean.getBoolean("fresh")) {
                // On a first run target/appdata does not exist, listFiles gives null and copy()
                // does nothing.
                copy(DATA, org.robolectric.RuntimeEnvironment.getApplication().getFilesDir());
            }
            start();
            String script = System.getProperty("script");
            // With no script, two lines wait 1.5 s and then write target/start.png.
            List<String> lines = script == null ? List.of("wait 1500", "shot start")
                    : Files.readAllLines(new File(script).toPath());
            for (String line : lines) {
                // Trimming lets indented lines and trailing spaces parse; blank and "#" lines are
                // skipped inside step().
                step(line.trim());
            }
            // The activity is taken through pause, stop and destroy before copying, so anything
            // written during those callbacks is already in the files dir.
            controller.pause().stop().destroy();
            DATA.mkdirs();
            copy(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), DATA);
        } finally {
            // Runs even when a script line throws, so the server's port is released.
            server.stop();
        }
    }

    void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(PacmanActivity.class).setup();
        GameView view = AppHost.instance.gameView;
        SurfaceHolder holder = view.getHolder();
        // Robolectric's fake surface holder never calls its callbacks itself, so each one is fired
        // by hand, with a 480x800 size that matches the qualifiers.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        pass(500);
    }

    /** The shown dialog's id, or -1 for none. */
    static int dialog() {
        OptionMenu d = ((PacmanGame) GameHolder.instance.scene).host.activeDialog;
        return d == null ? -1 : d.menuId;
    }

    /** Picks a dialog option with one arrow key (21 back, 22 forward, 0 none) and confirms it. */
    void choose(int arrow) throws Exception {
        // The codes are Android keycodes: 21 is DPAD_LEFT, 22 DPAD_RIGHT and 23 DPAD_CENTER.
        if (arrow != 0) {
            step("key " + arrow);
            pass(300);
        }
        step("key 23");
        pass(500);
    }

    /** Lets time pass: the main looper runs and the clocks move on. */
    static void pass(long ms) throws InterruptedException {
        // Works in 20 ms slices of real sleep plus main-looper idling, so other threads and the
        // paused looper advance together; pass(500) runs 25 slices, pass(30) rounds up to two (40
        // ms), pass(0) does nothing.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // The down time and event time are equal, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        AppHost.instance.gameView.dispatchTouchEvent(e);
        e.recycle();
    }

    void step(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // The split limit of 2 keeps the rest of the line whole: "tap 10 20" gives command "tap"
        // and arg "10 20", which n splits into "10" and "20"; a missing coordinate makes parseInt
        // or the array index throw.
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] n = arg.split(" ");
        switch (w[0]) {
            case "down": touch(MotionEvent.ACTION_DOWN, Integer.parseInt(n[0]), Integer.parseInt(n[1])); pass(60); break;
            case "move": touch(MotionEvent.ACTION_MOVE, Integer.parseInt(n[0]), Integer.parseInt(n[1])); pass(60); break;
            case "up": touch(MotionEvent.ACTION_UP, Integer.parseInt(n[0]), Integer.parseInt(n[1])); pass(200); break;
            // The same argument string is reused, so a tap is a down, 60 ms, an up, then 200 ms.
            case "tap": step("down " + arg); step("up " + arg); break;
            case "key":
                // Each key is sent as a down followed by an up with the same code, so handlers for
                // either action see it.
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(arg)));
                pass(200);
                break;
            case "wait": pass(Long.parseLong(arg)); break;
            case "shot": shot(arg); break;
            // Works only while the latest dialog is an AlertDialog that contains an EditText;
            // otherwise findEdit fails.
            case "type": findEdit().setText(arg); pass(100); break;
            // Any argument other than "ok" presses the negative button.
            case "prompt":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(arg.equals("ok") ? AlertDialog.BUTTON_POSITIVE
                        : AlertDialog.BUTTON_NEGATIVE).performClick();
                pass(300);
                break;
            case "pause": controller.pause(); pass(200); break;
            case "resume": controller.resume(); pass(300); break;
            // Builds a fresh activity and fires the surface callbacks again; the server and the
            // files dir are kept.
            case "restart":
                controller.pause().stop().destroy();
                start();
                break;
            // An unrecognised command fails the test rather than being skipped.
            default: throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    static EditText findEdit() {
        // The cast throws when the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return (EditText) findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when the tree
     * has none.
     */
    static android.view.View findEdit(android.view.View v) {
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findEdit(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes the back buffer to target/NAME.png. */
    static void shot(String name) throws Exception {
        PacmanGame game = (PacmanGame) GameHolder.instance.scene;
        Bitmap copy;
        // The bitmap is copied while holding game.bufferLock, so other code holding that lock
        // cannot change it during the copy.
        synchronized (game.bufferLock) {
            copy = game.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        // The target directory must already exist, or FileOutputStream throws; PNG is lossless, so
        // the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name + ".png");
    }

    /**
     * Copies regular files at the top level only, skipping subdirectories and overwriting existing
     * files; when the source does not exist, nothing is created.
     */
    static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files != null) {
            to.mkdirs();
            for (File f : files) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
