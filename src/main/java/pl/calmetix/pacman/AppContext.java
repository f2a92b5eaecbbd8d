/*
 * Holds the state that the screens, PacmanGame and ContentService share: the fixed logical size,
 * the engine and content service, the dialog shown over the screen, and the phone prompt's field
 * and OK command. show replaces the active dialog, and sendAction(ACTION_CLOSE) clears it. dismiss
 * leaves the dialog alone and only asks the content service to close the phone prompt.
 */
package pl.calmetix.pacman;

/**
 * The screen host: the logical screen size, the game engine and content service, the dialog
 * shown over the screen and the phone-number prompt's field and OK command.
 */
public final class AppContext {
    public static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    public static final int ACTION_CLOSE = 1;
    /** No dialog. */
    public static final OptionMenu NONE = null;
    /** A dialog flow that has already been handled and shows nothing. */
    public static final OptionMenu CONSUMED = OptionMenu.create(null, 0, 0, 0, null, null, 0);

    /** A text field's content. */
    public static final class Field {
        public String text = "";
    }

    public final int width, height, screenWidth, screenHeight;
    public int mode;
    public final PacmanGame engine;
    public final ContentService content;
    public final Command okCommand = new Command("OK");
    public final Field phoneField = new Field();
    public Sprite background;
    public Sprite menuBackground;
    /**
     * Volatile because the event thread and the fetch thread set it, while the render thread reads
     * it in PacmanGame.paintFrame.
     */
    public volatile OptionMenu activeDialog;

    public AppContext(PacmanGame engine, ContentService content, int width, int height) {
        this.engine = engine;
        this.content = content;
        // The screen size starts equal to the logical size, and all four fields are final, so none
        // of them changes after construction.
        this.width = this.screenWidth = width;
        this.height = this.screenHeight = height;
    }

    /** Shows the dialog over the screen, or closes the shown one when given null. */
    public final void show(OptionMenu dialog) {
        activeDialog = dialog;
    }

    public final boolean isActive() {
        return activeDialog != null;
    }

    public final void sendAction(int action) {
        // Other action codes are ignored.
        if (action == ACTION_CLOSE) {
            show(NONE);
        }
    }

    /** Closes the phone prompt; the game's canvas takes the input again. */
    public final void dismiss() {
        content.hidePhonePrompt();
    }
}
