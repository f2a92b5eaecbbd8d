/*
 * Runs the game on two threads. A daemon event thread takes posted events from a queue one at a
 * time and sends each to the active dialog or the shown screen, while the inherited render loop
 * calls paintFrame. Input, fetch and SMS results, and prompt commands from other threads all
 * arrive through post, so screens handle them only on the event thread. changeScreen and
 * paintFrame share frameLock, so a screen never changes in the middle of a frame. paintFrame keeps
 * a snapshot of the screen taken before a run of dialogs and puts it back when they close.
 */
package pl.calmetix.pacman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The game: fonts, sounds, the saved state, the shown screen and the dialog over it. Input and
 * posted events are handled one at a time on the event thread; frames are painted on the render
 * thread.
 *
 * Post codes: 1 the intro of level arg, 10 exit, 11 ContentService.switchScreen(arg), 17 the token
 * arg to the shown screen's onToken, 18 the shown dialog's choice to the screen's onMessage.
 * Screen modes: 1 play, 2 main menu, 3 level intro, 4 game catalogue, 5 high scores.
 */
public class PacmanGame extends BufferedScene {
    public static final Object resumeToken = new Object();
    public static final Object stopToken = new Object();
    public static final Object pauseToken = new Object();
    public static final Object MENU_TOKEN = new Object();
    /** Sound asset paths by sound index; index 9 is the looping eating sound. */
    public static final String[] SOUND_PATHS = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9"};
    /** Premium numbers per purchase item, from the price list in the game's terms. */
    private static final String[] PURCHASE_NUMBERS = {"7228", "7428", "7928", "7428", "7428", "7928", "7928", "7428",
            "7228", "7428", "7428", "7228", "7428", "7228", "7428", "7228"};
    /**
     * Internal post codes are negative, so they never clash with the public codes 1 to 18.
     */
    private static final int POINTER = -1, KEY = -2, PURCHASED = -3, DATA = -4, SENT = -5, COMMAND = -6;
    private static final Random random = new Random();

    public static final class Settings {
        public int startScreen = 2;
    }

    public AppContext host;
    public GameState state;
    public final Settings settings = new Settings();
    public int screenMode;
    public SoundManager sounds;
    /** Set while the looping eating sound plays; stopEatingSound clears it. */
    public boolean eatingSoundOn;
    public BitmapFont font, titleFont, bodyFont, detailFont, largeFont;
    public final BitmapFont[] tintedFonts = new BitmapFont[3];
    private BitmapFont smallFont;
    /**
     * Volatile because the event thread reads it outside frameLock while changeScreen writes it.
     */
    private volatile Component screen;
    private OptionMenu shownDialog;
    private boolean screenPainted;
    /** The screen as it was when the first of a run of dialogs opened; it is put back when they close. */
    private Sprite underDialog;
    private int level = 1;
    private final Object frameLock = new Object();
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private Thread eventThread;

    public boolean activate() {
        // Fonts are built before the threads start, since screens use them from the first frame; a
        // missing font image gives a 1x1 sprite instead of an error.
        largeFont = new BitmapFont(loadSprite("fontl"), null, 14);
        smallFont = new BitmapFont(loadSprite("fonts"), null, 10);
        font = largeFont.tinted(0xffdd55);
        titleFont = largeFont.tinted(0xffffff);
        bodyFont = smallFont.tinted(0xffffff);
        detailFont = smallFont.tinted(0xbbbbbb);
        host.content.mainFont = bodyFont;
        host.content.descriptionFont = smallFont.tinted(0xeeddcc);
        // readRecord gives null when there is no saved file or it cannot be read.
        state = new GameState(readRecord());
        GameHolder.instance = new GameHolder(this);
        eventThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends once shutdown clears eventThread or interrupts the blocked take.
                while (eventThread == Thread.currentThread()) {
                    try {
                        handle(events.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "events");
        eventThread.setDaemon(true);
        eventThread.start();
        startLoop();
        // The first screen arrives as event 11 with 3, which ContentService.switchScreen turns
        // into settings.startScreen.
        post(11, new Integer(3));
        return true;
    }

    /** Stops both threads. */
    public final void shutdown() {
        stopLoop();
        Thread t = eventThread;
        // The field is cleared before the interrupt, so the loop's identity check fails even if
        // the interrupt arrives between events.
        eventThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public final BitmapFont getNormalFont() {
        // Built on first use and then reused.
        if (tintedFonts[0] == null) {
            tintedFonts[0] = smallFont.tinted(0xeeeeee);
        }
        return tintedFonts[0];
    }

    public final BitmapFont getHighlightFont() {
        if (tintedFonts[1] == null) {
            tintedFonts[1] = smallFont.tinted(0xffdd55);
        }
        return tintedFonts[1];
    }

    public final void post(int code, Object arg) {
        // add never blocks, since the queue is unbounded, and events are handled in the order they
        // were posted.
        events.add(new Object[] {new Integer(code), arg});
    }

    public final void onPointerDown(int x, int y) {
        // Pointer events carry {type, x, y}, with type 0 for down, 1 for move and 2 for up.
        post(POINTER, new int[] {0, x, y});
    }

    public final void onPointerMove(int x, int y) {
        post(POINTER, new int[] {1, x, y});
    }

    public final void onPointerUp(int x, int y) {
        post(POINTER, new int[] {2, x, y});
    }

    /** A key press (type 0) or release (type 1) with the game's key code (-1 up ... -7). */
    public final void onKey(int type, int key) {
        post(KEY, new int[] {type, key});
    }

    /** Hands a fetch result (null on failure) to the shown screen's onData. */
    final void deliverData(byte[] data) {
        // handle unwraps this array, so data may be null for a fetch that failed.
        post(DATA, new Object[] {data});
    }

    /** Hands an SMS order's result to the shown screen's setFocus. */
    final void deliverSent(boolean ok) {
        post(SENT, Boolean.valueOf(ok));
    }

    /** Hands the phone prompt's command to the shown screen's onEvent. */
    final void deliverCommand(Command command) {
        post(COMMAND, command);
    }

    private void handle(Object[] event) {
        int code = ((Integer) event[0]).intValue();
        Object arg = event[1];
        Component screen = this.screen;
        // Read once, so the whole event goes to the same dialog or screen even if another thread
        // changes them meanwhile.
        OptionMenu dialog = host.activeDialog;
        switch (code) {
            case POINTER: {
                int[] p = (int[]) arg;
                if (dialog != null) {
                    // Dialogs get coordinates relative to their own position, while the screen
                    // gets them unchanged.
                    dialog.onPointer(p[0], p[1] - dialog.x, p[2] - dialog.y);
                } else if (screen != null) {
                    screen.onPointer(p[0], p[1], p[2]);
                }
                break;
            }
            case KEY: {
                int[] k = (int[]) arg;
                if (dialog != null) {
                    dialog.onKey(k[0], k[1]);
                } else if (screen != null) {
                    screen.onKey(k[0], k[1]);
                }
                break;
            }
            case PURCHASED: {
                int[] r = (int[]) arg;
                screen.onFlagChanged(r[0], r[1] != 0);
                break;
            }
            case DATA:
                // The progress closes before the screen sees the data, so onData may show its own
                // dialog.
                host.content.closeProgress();
                screen.onData((byte[]) ((Object[]) arg)[0]);
                break;
            case SENT:
                host.content.closeProgress();
                screen.setFocus(((Boolean) arg).booleanValue());
                break;
            case COMMAND:
                screen.onEvent((Command) arg);
                break;
            case 1:
                switchScreen(3, ((Integer) arg).intValue());
                break;
            case 10:
                shutdown();
                AppHost.instance.activity.finish();
                break;
            case 11:
                host.content.switchScreen(((Integer) arg).intValue());
                break;
            case 17:
                // onToken returns true when the screen handles the token itself; an unhandled
                // resumeToken falls back to resumeAndNotify.
                if (!screen.onToken(arg) && arg == resumeToken) {
                    resumeAndNotify();
                }
                break;
            case 18:
                // ContentService first claims its own progress and error dialogs, and only other
                // dialogs reach the screen.
                if (dialog != null && !host.content.onChoice(dialog)) {
                    screen.onMessage(dialog);
                }
                break;
            default:
                break;
        }
    }

    /** The app was stopped: play pauses, the screen's clock and the frames stop. */
    public final void pauseApp() {
        Component screen = this.screen;
        // Only a running screen is paused, so repeated pauses do nothing more to it.
        if (screen != null && !screen.isPaused()) {
            screen.pause();
        }
        // stopToken reaches the screen on the event thread, after any events already queued.
        post(17, stopToken);
        setPaused(true);
        // The game is saved at once on the caller's thread, so the state is on disk even if the
        // process ends while stopped.
        saveGame();
    }

    /** The app is back: frames run again and the screen confirms through resumeToken. */
    public final void resumeApp() {
        setPaused(false);
        post(17, resumeToken);
    }

    /** Resumes the shown screen's clock and tells it that the app is back. */
    public final void resumeAndNotify() {
        Component screen = this.screen;
        if (screen != null && screen.isPaused()) {
            screen.resume();
            // pauseToken tells the screen only after its clock runs again.
            post(17, pauseToken);
        }
    }

    public final void requestLevel(int mode) {
        switchScreen(mode, state.level);
    }

    public final void switchScreen(int mode, int level) {
        this.level = level;
        changeScreen(mode);
    }

    public final void showHighScores() {
        changeScreen(5);
    }

    /** Builds the screen for the mode and shows it; lack of memory shows ExitScreen instead. */
    public final void changeScreen(int mode) {
        // Mode 2 and any unknown mode build GameScreen.
        screenMode = mode;
        Component next;
        try {
            switch (mode) {
                case 1:
                    next = new GameScreen2(this);
                    break;
                case 3:
                    next = new GhostScoreScreen(this, level);
                    break;
                case 4:
                    next = new GiftOrderScreen(host);
                    break;
                case 5:
                    next = new HighScoreScreen(this);
                    break;
                default:
                    next = new GameScreen(this);
                    break;
            }
        } catch (OutOfMemoryError e) {
            next = new ExitScreen(this);
        }
        Component old;
        // Swapped under frameLock, so paintFrame never sees a new screen paired with the old
        // dialog or painted flag.
        synchronized (frameLock) {
            old = screen;
            screen = next;
            // Any dialog, a ContentService progress included, closes along with the old screen.
            host.show(AppContext.NONE);
            shownDialog = null;
            screenPainted = false;
        }
        if (old != null) {
            // Called outside the lock, so the old screen's cleanup does not hold up painting.
            old.clearSavedStates();
        }
        // The repaint token is handed to the screen directly on this thread rather than posted.
        next.onToken(Component.REPAINT_TOKEN);
    }

    protected final void paintFrame(CanvasWrapper c) {
        synchronized (frameLock) {
            Component screen = this.screen;
            if (screen == null) {
                return;
            }
            long now = currentTime();
            OptionMenu dialog = host.activeDialog;
            if (!screenPainted) {
                // A new screen is painted once before any dialog, so the dialog's background shows it.
                screen.render(now, c);
                screenPainted = true;
            }
            // Work happens only when the dialog changes. A dialog opening after none takes two
            // copies of the buffer: a clean one for restoring and a dimmed one as host.background.
            // A switch between dialogs keeps both copies and only redraws the dimmed background.
            if (dialog != shownDialog) {
                if (dialog != null) {
                    if (shownDialog == null) {
                        underDialog = new Sprite(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                        host.background = Sprite.create(bitmap.getWidth(), bitmap.getHeight());
                        CanvasWrapper b = host.background.getCanvas();
                        b.canvas.drawBitmap(bitmap, 0, 0, null);
                        Overlay.dim(b);
                    }
                    host.menuBackground = OptionMenu.drawMenu(dialog, host.menuBackground);
                    c.drawImage(host.background, 0, 0, 20);
                    dialog.dirty = true;
                } else {
                    // Closing the last dialog puts back the screen as it was before the first one
                    // opened.
                    c.drawImage(underDialog, 0, 0, 20);
                    screen.dirty = true;
                }
                shownDialog = dialog;
            }
            if (dialog != null) {
                // While a dialog is shown only the dialog renders, and the screen underneath stays
                // frozen in the snapshot.
                dialog.render(now, c);
            } else {
                screen.render(now, c);
            }
        }
    }

    /** The shown screen, for the host. */
    public final Component getScreen() {
        return screen;
    }

    public final void playSound(int index) {
        // While state flag 1 is set, no sound plays.
        if (sounds != null && !state.hasFlag(1)) {
            sounds.play(index, 0);
        }
    }

    /** Stops the looping eating sound. */
    public final void stopEatingSound() {
        if (sounds != null) {
            sounds.stop(9);
        }
        eatingSoundOn = false;
    }

    /** Orders the item by premium SMS; the result reaches the shown screen's onFlagChanged. */
    public final void purchase(int item) {
        // item indexes PURCHASE_NUMBERS, so only 0 to 15 are valid; item 3, for example, sends
        // PACMAN#3 to 7428.
        boolean paid = host.content.sendSms(PURCHASE_NUMBERS[item], "PACMAN#" + item);
        // Posted, so onFlagChanged runs on the event thread, with 1 for paid and 0 otherwise.
        post(PURCHASED, new int[] {item, paid ? 1 : 0});
    }

    private static File recordFile() {
        return new File(AppHost.instance.activity.getFilesDir(), "game.rec");
    }

    private static ByteArrayInputStream readRecord() {
        File file = recordFile();
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is read into memory before GameState parses it.
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                return new ByteArrayInputStream(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the game state to the app's own storage. */
    public final void saveGame() {
        byte[] record;
        // The state is serialised under state.lock, and the file is written only after the lock is
        // released.
        synchronized (state.lock) {
            record = state.save();
        }
        try {
            FileOutputStream out = new FileOutputStream(recordFile());
            try {
                out.write(record);
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String formatTimestamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    /** Reads a big-endian number of the given byte count; missing bytes read as 0. */
    public static long readNumber(InputStream in, int bytes) {
        long value = 0;
        try {
            for (int i = 0; i < bytes; i++) {
                // read returns -1 at the end, which max turns into 0; bytes 0x01 0x02 with a count
                // of 2 give 258, and 0x01 alone gives 256.
                value = value << 8 | Math.max(0, in.read());
            }
        } catch (IOException e) {
        }
        return value;
    }

    public static int randomInt(int n) {
        // n must be positive, as Random.nextInt requires.
        return random.nextInt(n);
    }

    /** The image asset name + ".png", or null when there is none. */
    public static Sprite loadImage(String name) {
        try {
            InputStream in = Assets.manager.open(name + ".png");
            try {
                Bitmap b = BitmapFactory.decodeStream(in);
                // Copied as a mutable ARGB_8888 bitmap, so it can be drawn into and read back; an
                // undecodable file gives null.
                return b == null ? null : new Sprite(b.copy(Bitmap.Config.ARGB_8888, true));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Like loadImage, but a missing image gives an empty 1x1 sprite. */
    public static Sprite loadSprite(String name) {
        Sprite sprite = loadImage(name);
        return sprite != null ? sprite : Sprite.create(1, 1);
    }

    public static Sprite recolor(Sprite sprite, int mode, int rgb) {
        int[] hsv = ContentService.rgbToHsv(rgb);
        return recolor(sprite, mode, hsv[0], hsv[1], hsv[2]);
    }

    public static Sprite recolor(Sprite sprite, int mode, int hue, int saturation, int value) {
        return ContentService.applyHsvFilter(sprite, mode, hue, saturation, value);
    }

    /** Each channel scaled by percent and capped at 255. */
    public static int scaleColor(int color, int percent) {
        // A percent over 100 brightens; 0x804020 at 150 gives 0xC06030.
        int r = Math.min(255, (color >> 16 & 255) * percent / 100);
        int g = Math.min(255, (color >> 8 & 255) * percent / 100);
        int b = Math.min(255, (color & 255) * percent / 100);
        return r << 16 | g << 8 | b;
    }

    /** percent of b over a, e.g. 0 gives a and 100 gives b. */
    public static int mixColor(int a, int b, int percent) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 255;
            int cb = b >> shift & 255;
            // Mixes channel by channel with integer division, and alpha is dropped; mixing
            // 0x000000 and 0xFFFFFF at 50 gives 0x7F7F7F.
            result |= (ca + (cb - ca) * percent / 100) << shift;
        }
        return result;
    }

    /**
     * Puts the 30x30 frame at frameX of the sheet, turned by the J2ME transform, into out as ARGB
     * with its alpha scaled by alpha/255; row is a scratch line of 30.
     */
    public static void rotateBitmap(int[] out, int[] row, Sprite sheet, int transform, int frameX, int alpha) {
        // The frame is first drawn, turned, into a fresh 30x30 sprite, then read back one row at a
        // time.
        Sprite frame = Sprite.create(30, 30);
        frame.getCanvas().drawRegion(sheet, frameX, 0, 30, 30, transform, 0, 0);
        for (int y = 0; y < 30; y++) {
            frame.getPixels(row, 30, 0, y, 30, 1);
            for (int x = 0; x < 30; x++) {
                int c = row[x];
                // An alpha of 255 keeps each pixel's own alpha, and 128 scales an opaque 255 down
                // to 128.
                out[y * 30 + x] = ((c >>> 24) * alpha / 255) << 24 | (c & 0xffffff);
            }
        }
    }

    /** A vertical gradient from top to bottom colour. */
    public static void drawGradientBar(CanvasWrapper c, int x, int y, int width, int height, int top, int bottom) {
        for (int i = 0; i < height; i++) {
            // The first row is exactly top and the last exactly bottom, and a one-row bar uses top
            // alone.
            c.setColor(mixColor(top, bottom, height > 1 ? i * 100 / (height - 1) : 0));
            c.fillRect(x, y + i, width, 1);
        }
    }

    /** A one-pixel frame: top and left in light, bottom and right in dark. */
    public static void drawFrame(CanvasWrapper c, int x, int y, int width, int height, int light, int dark) {
        c.setColor(light);
        c.fillRect(x, y, width, 1);
        c.fillRect(x, y, 1, height);
        c.setColor(dark);
        // The dark lines are drawn last, so they cover the light ones at the bottom-left and
        // top-right corners.
        c.fillRect(x, y + height - 1, width, 1);
        c.fillRect(x + width - 1, y, 1, height);
    }
}
