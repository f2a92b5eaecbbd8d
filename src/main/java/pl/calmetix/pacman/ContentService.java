/*
 * Keeps the app's licence and reminder timing in a small record file, runs network fetches and
 * premium SMS orders behind a progress dialog, and hosts the phone prompt and the drawing and
 * image helpers the menus share. Each long task shows a progress dialog through host. On success
 * it hands its result to PacmanGame, which closes the progress and passes the result to the shown
 * screen. On failure a yes/no error dialog replaces the progress, and onChoice routes the answer
 * to a stored retry or give-up action. readRecord and verifyRecord must keep the same field order.
 */
package pl.calmetix.pacman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import billing.PremiumSms;

/**
 * The app's link to its content server and to premium SMS: license acceptance, update-check and
 * promo timing kept in a saved record, HTTP fetches, SMS orders, the phone-number prompt, and the
 * drawing and image helpers the menus share. The system property pacman.contentServer (e.g.
 * http://127.0.0.1:8080) sends every fetch to that server, keeping each URL's path and query.
 */
public final class ContentService {
    public static final int keyBase = 0;
    public static final int keyDivisor = 1;
    /** The promo offers ("Serwisy"): their SMS numbers, kept like the others, and order codes. */
    public static final int[] contentNumbers = {0, 0};
    public static final String[] contentTypes = {"NEWS", "GRY"};
    private static final String[] contentNames = {"Wiadomości", "Nowe gry"};
    /** Posted with code 10 to leave the app. */
    public static final Object exitToken = new Object();
    public static final String pricingText = "8064, 2800, 7228, 7428, 7928";
    /**
     * A long, so that multiplying a day count by it cannot overflow int.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /** Days until the next update reminder: check failed, up to date, ordered or declined, later. */
    private static final int[] TRIAL_DAYS = {1, 14, 7, 3};

    public boolean paused;
    public boolean activated;
    /**
     * Boolean.getBoolean reads the system property pacman.storeReady and gives false when it is
     * absent.
     */
    public boolean storeReady = Boolean.getBoolean("pacman.storeReady");
    public int selectedIndex;
    public long promoEndTime;
    public long trialEndTime;
    /**
     * One timestamp per content type; hasValidSlot treats 0 as not yet ordered.
     */
    public final long[] lastShown = new long[contentTypes.length];
    public String extensionDot = "";
    public String extensionSuffix = "";
    public BitmapFont mainFont;
    public BitmapFont descriptionFont;
    public AppContext host;
    private final Activity activity;
    private OptionMenu progressDialog;
    private OptionMenu errorDialog;
    private Runnable retry;
    private Runnable giveUp;
    private AlertDialog prompt;

    public ContentService(Activity activity) {
        this.activity = activity;
        // With no readable record (no file, or a read error), the update reminder starts at 14
        // days and the promo at 7.
        if (!readRecord()) {
            trialEndTime = now() + TRIAL_DAYS[1] * DAY;
            promoEndTime = now() + 7 * DAY;
        }
    }

    private File recordFile() {
        return new File(activity.getFilesDir(), "content.rec");
    }

    private boolean readRecord() {
        try {
            // A short file throws EOFException, an IOException. Fields read before the failure
            // keep their values, and the constructor then resets only the two end times.
            DataInputStream in = new DataInputStream(new FileInputStream(recordFile()));
            try {
                activated = in.readBoolean();
                trialEndTime = in.readLong();
                promoEndTime = in.readLong();
                selectedIndex = in.readInt();
                // The loop length follows contentTypes, so adding a type changes the record
                // layout, and files with fewer entries fail at EOF.
                for (int i = 0; i < lastShown.length; i++) {
                    lastShown[i] = in.readLong();
                }
                return true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Saves the record; false when it cannot be written. */
    public final boolean verifyRecord(boolean unused) {
        try {
            // Writes in exactly readRecord's order; FileOutputStream truncates the old file first.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(recordFile()));
            try {
                out.writeBoolean(activated);
                out.writeLong(trialEndTime);
                out.writeLong(promoEndTime);
                out.writeInt(selectedIndex);
                for (int i = 0; i < lastShown.length; i++) {
                    out.writeLong(lastShown[i]);
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The license was accepted. */
    public final boolean activate() {
        activated = true;
        return verifyRecord(false);
    }

    /** Sets the next update reminder by reason (see TRIAL_DAYS). */
    public final boolean startTrial(int reason) {
        // reason indexes TRIAL_DAYS: 0 gives one day, 1 fourteen, 2 seven and 3 three; any other
        // value throws ArrayIndexOutOfBoundsException.
        trialEndTime = now() + TRIAL_DAYS[reason] * DAY;
        return verifyRecord(false);
    }

    /** The promo was declined: offer it again in a week. */
    public final boolean resetTrial() {
        promoEndTime = now() + 7 * DAY;
        return verifyRecord(false);
    }

    /** An offer not ordered yet is selected. */
    public final boolean hasValidSlot() {
        // The bounds check comes first, so a selectedIndex at or past the number of types gives
        // false instead of throwing.
        return selectedIndex < contentTypes.length && lastShown[selectedIndex] == 0;
    }

    public final void advanceIndex() {
        // Wraps round: with two types, 1 becomes 0.
        selectedIndex = (selectedIndex + 1) % contentTypes.length;
    }

    public static String buildContentText(int index) {
        return "Serwis " + contentNames[index] + ": najświeższe informacje prosto na Twój telefon.\n\nZamówić serwis (SMS o treści START "
                + contentTypes[index] + ")?";
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Nine digits, optionally after +48. */
    public static boolean isPhoneNumber(String number) {
        // matches needs the whole string to match, so spaces or dashes fail; 123456789 and
        // +48123456789 pass, while 48123456789 does not.
        return number.matches("(\\+48)?[0-9]{9}");
    }

    public static String decodeUtf8(byte[] data) {
        try {
            // The catch covers UnsupportedEncodingException, an IOException; UTF-8 is a required
            // charset, so it is not expected here.
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    public final void switchScreen(int screen) {
        PacmanGame game = host.engine;
        // Screen 3 means the configured start screen (2, the main menu, by default), so this path
        // never builds changeScreen's level intro; other values pass through unchanged.
        game.changeScreen(screen == 3 ? game.settings.startScreen : screen);
    }

    private void showProgress(String text) {
        // The dialog is remembered so that closeProgress and onChoice can tell it apart from other
        // dialogs.
        host.show(progressDialog = OptionMenu.createSimple(host, text));
    }

    /** Closes the progress text if it is still shown. */
    final void closeProgress() {
        // Clears the host's dialog only while the progress is still on top, so an error or screen
        // dialog shown meanwhile stays.
        if (progressDialog != null && host.activeDialog == progressDialog) {
            host.show(AppContext.NONE);
        }
        progressDialog = null;
    }

    private void fail(String error, Runnable retry, Runnable giveUp) {
        this.retry = retry;
        this.giveUp = giveUp;
        // The error dialog replaces the progress, so the progress is forgotten rather than closed.
        progressDialog = null;
        host.show(errorDialog = OptionMenu.createTitled(host, 0, error, OptionMenu.yesNo));
    }

    /** Takes the choice of this service's own dialogs; false for the screen's. */
    final boolean onChoice(OptionMenu dialog) {
        // Choices on the progress text are swallowed.
        if (dialog == progressDialog) {
            return true;
        }
        if (dialog != errorDialog) {
            return false;
        }
        errorDialog = null;
        host.show(AppContext.NONE);
        (dialog.getSelectedIndex() == 0 ? retry : giveUp).run();
        return true;
    }

    /** Shows the progress text, fetches the URL (POSTing body when given) and hands the bytes to the screen. */
    public final void beginPost(final String progress, final String url, final byte[] body, final String error) {
        showProgress(progress);
        // The fetch runs on its own thread, and its bytes, or null after giving up, reach the
        // event thread through deliverData, which also closes the progress.
        new Thread(new Runnable() {
            public void run() {
                byte[] data = fetch(url, body);
                if (data != null) {
                    host.engine.deliverData(data);
                } else {
                    fail(error, new Runnable() {
                        public void run() {
                            // A retry repeats the whole call with the same arguments, so the
                            // progress shows again.
                            beginPost(progress, url, body, error);
                        }
                    }, new Runnable() {
                        public void run() {
                            host.engine.deliverData(null);
                        }
                    });
                }
            }
        }, "fetch").start();
    }

    private static byte[] fetch(String address, byte[] body) {
        String server = System.getProperty("pacman.contentServer");
        try {
            URL url = new URL(address);
            if (server != null) {
                // getFile is the path plus the query, so only the scheme, host and port are
                // replaced by the property's value.
                url = new URL(server + url.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any final status other than 200 counts as failure.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Sends a premium SMS; true when it went through and was paid. */
    final boolean sendSms(String number, String text) {
        return PremiumSms.send(number, text);
    }

    /** Shows the progress text, sends the SMS order and hands the result to the screen's setFocus. */
    public final void beginAltDownload(final String progress, final String number, final String text, final String error) {
        showProgress(progress);
        // Unlike beginPost, the SMS is sent on the calling thread, and the result goes straight to
        // deliverSent.
        if (sendSms(number, text)) {
            host.engine.deliverSent(true);
        } else {
            fail(error, new Runnable() {
                public void run() {
                    beginAltDownload(progress, number, text, error);
                }
            }, new Runnable() {
                public void run() {
                    host.engine.deliverSent(false);
                }
            });
        }
    }

    /** Opens the page in the device's browser. */
    public final boolean openUrl(String url) {
        try {
            // An Intent that no activity can handle throws ActivityNotFoundException, a
            // RuntimeException, which gives false.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Asks for a phone number over the game, starting from host.phoneField's text; OK and Anuluj
     * reach the shown screen's onEvent as host.okCommand or a cancel command.
     */
    public final void showPhonePrompt() {
        // Dialogs must be built on the UI thread, so the work is posted there; prompt is written
        // there and read there again by hidePhonePrompt.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final EditText field = new EditText(activity);
                field.setInputType(InputType.TYPE_CLASS_PHONE);
                field.setText(host.phoneField.text);
                // Not cancelable, so Back cannot close it; only the two buttons can, and each
                // sends a command to the screen.
                prompt = new AlertDialog.Builder(activity).setTitle("Numer telefonu").setView(field).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // The text is stored before OK is posted, so the screen finds it
                                // in host.phoneField when it handles OK.
                                host.phoneField.text = field.getText().toString();
                                host.engine.deliverCommand(host.okCommand);
                            }
                        }).setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                host.engine.deliverCommand(new Command("Anuluj"));
                            }
                        }).show();
            }
        });
    }

    final void hidePhonePrompt() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (prompt != null && prompt.isShowing()) {
                    prompt.dismiss();
                }
            }
        });
    }

    /** Cuts the image into a 3x3 grid of equal tiles, row by row. */
    public static Sprite[] splitIntoNine(Sprite image) {
        // Integer division drops leftover pixels: a 100x50 image gives 33x16 tiles and ignores the
        // last column and the last two rows.
        int w = image.bitmap.getWidth() / 3;
        int h = image.bitmap.getHeight() / 3;
        Sprite[] tiles = new Sprite[9];
        for (int i = 0; i < 9; i++) {
            // Tiles are at least 1x1, so images smaller than 3 pixels still give valid bitmaps.
            tiles[i] = Sprite.create(Math.max(1, w), Math.max(1, h));
            // The whole image is drawn top-left anchored (20) and offset by the tile's position,
            // and the tile's bounds crop it; tile 5 is column 2, row 1.
            tiles[i].getCanvas().drawImage(image, -(i % 3) * w, -(i / 3) * h, 20);
        }
        return tiles;
    }

    /** A frame of the nine tiles over width x height: corners as they are, edges and centre stretched. */
    public static void drawNinePatch(CanvasWrapper c, Sprite[] tiles, int width, int height, int margin) {
        // Grid lines sit at 0, margin, size-margin and size; width 100 with margin 10 gives
        // columns 0..10, 10..90 and 90..100.
        int[] xs = {0, margin, width - margin, width};
        int[] ys = {0, margin, height - margin, height};
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            int row = i / 3;
            // The translation is added by hand because this draws on the raw canvas.
            android.graphics.Rect target = new android.graphics.Rect(xs[col] + c.getTranslateX(), ys[row] + c.getTranslateY(),
                    xs[col + 1] + c.getTranslateX(), ys[row + 1] + c.getTranslateY());
            c.canvas.drawBitmap(tiles[i].bitmap, null, target, null);
        }
    }

    /** A vertical scroll bar 8 px wide: the track is visible high, the thumb shows pos and visible of total. */
    public static void drawScrollBar(CanvasWrapper c, int total, int visible, int pos, int x, int y, int track, int thumb) {
        c.setColor(track);
        c.fillRect(x, y, 8, visible);
        // A total of 0 would divide by zero, so no thumb is drawn then.
        if (total > 0) {
            c.setColor(thumb);
            // The thumb's top is pos scaled from total to visible, and its length is visible
            // squared over total, kept between 8 and visible; total 400, visible 100 and pos 200
            // give top y+50 and length 25.
            c.fillRect(x, y + pos * visible / total, 8, Math.max(8, Math.min(visible, visible * visible / total)));
        }
    }

    /** Hue 0..359, saturation and value 0..255. */
    public static int[] rgbToHsv(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb | 0xff000000, hsv);
        // Hue is truncated, while saturation and value are rounded: 0xff0000 gives {0, 255, 255}.
        return new int[] {(int) hsv[0], Math.round(hsv[1] * 255), Math.round(hsv[2] * 255)};
    }

    /**
     * A recoloured copy keeping each pixel's alpha. Mode 1 paints every pixel in (hue, saturation,
     * value) scaled by the pixel's own value, so white turns into exactly that colour. Mode 0 sets
     * the hue and scales the pixel's saturation and value by the given percentages.
     */
    public static Sprite applyHsvFilter(Sprite sprite, int mode, int hue, int saturation, int value) {
        int w = sprite.bitmap.getWidth();
        int h = sprite.bitmap.getHeight();
        int[] pixels = new int[w * h];
        sprite.getPixels(pixels, w, 0, 0, w, h);
        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each pixel converts at full alpha, and its own alpha comes back from p >>> 24 when
            // the pixel is rebuilt.
            Color.colorToHSV(p | 0xff000000, hsv);
            if (mode == 1) {
                // Mode 1 treats saturation and value as levels from 0 to 255; any other mode
                // treats them as percentages, so 100 keeps the pixel's own.
                hsv[1] = saturation / 255f;
                // A white pixel (value 1) ends with exactly value/255, and black stays black.
                hsv[2] = hsv[2] * value / 255f;
            } else {
                hsv[1] = Math.min(1f, hsv[1] * saturation / 100f);
                hsv[2] = Math.min(1f, hsv[2] * value / 100f);
            }
            // Hue is replaced in every mode.
            hsv[0] = hue;
            pixels[i] = Color.HSVToColor(p >>> 24, hsv);
        }
        return Sprite.fromPixels(pixels, w, h);
    }
}
