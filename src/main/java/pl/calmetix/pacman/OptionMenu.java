/*
 * Centered modal panel with a nine-patch frame, a vertically scrolling column of child components
 * and an optional bottom strip that shows one option label at a time, with animated arrows on both
 * sides. The create factories load the shared sprites once. They then size the viewport from the
 * items, shrinking the panel when the content fits and enabling the scrollbar when it overflows.
 * Keys and pointer events change scroll or selection state and store a new dirtyToken; render then
 * calls paint, which advances the 100 px scroll step and the 200 ms label-width blend and draws
 * everything. scrollOffset and scrollEnd are shared between input and paint under lock. Confirming
 * an option posts event 18 to the engine.
 */
package pl.calmetix.pacman;

public final class OptionMenu extends Component {
    public final int menuId;

    /** Scrollable content viewport height. */
    private final int viewHeight;
    /** Inner content width (menu width minus frame margins). */
    private final int innerWidth;
    /** Clip width of the scrollable viewport. */
    private int viewWidth;
    /** Whether the scrollbar is rendered. */
    private final boolean showScrollbar;
    /** Child components rendered inside the scrollable viewport. */
    private final Component[] items;

    /**
     * Ready-made label sets for the option strip; the Polish texts read OK, Another time, Cancel,
     * Yes and No.
     */
    public static final String[] okOnly = { "OK" };
    public static final String[] okLater = { "OK", "Innym razem" };
    public static final String[] cancelLabels = { "OK", "Anuluj" };
    public static final String[] yesNo;

    static {
        yesNo = new String[] { "Tak", "Nie" };
    }

    /** Wave table animating the option arrows, scaled by 1024. */
    public static int[] waveTable = { 0, 100, 200, 297, 392, 483, 569, 650, 724, 792, 851, 903, 946, 980, 1004, 1019, 1024 };

    /**
     * These statics are shared by all menus and loaded once by create. frames are the nine slices
     * of the frame sprite, and frameMargin is the width of its corner slice, which insets the
     * content on every side.
     */
    private static Sprite[] frames;
    private static Sprite indicatorImage;
    private static int indicatorWidth;
    private static int indicatorHeight;
    private static int menuHeight;
    private static int sectionWidth;
    /**
     * Holds the whole option-strip sprite: menuHeight rows made of three sectionWidth-wide parts,
     * drawn as a left cap, a repeated middle and a right cap.
     */
    private static int[] pixels;
    private static int frameMargin;

    private OptionMenu(AppContext ctx, int menuId, int x, int y, int width, int height, int viewHeight,
            boolean showScrollbar, String[] labels, int selectedIndex, BitmapFont font, Component[] items,
            int contentHeight) {
        super(ctx, x, y, width, height);
        this.menuId = menuId;
        this.viewHeight = viewHeight;
        innerWidth = width - (frameMargin << 1);
        viewWidth = innerWidth;
        this.showScrollbar = showScrollbar;
        this.items = items;
        this.contentHeight = contentHeight;
        if (labels != null && labels.length > 0) {
            this.labels = labels;
            optionWidths = new int[labels.length];
            this.selectedIndex = selectedIndex;
            this.font = font;
            lineHeight = this.font.height;
            // Shift binds looser than minus, so this is (menuHeight - lineHeight) / 2, which
            // centers the text; e.g. 40 and 20 give 10.
            optionY = menuHeight - lineHeight >> 1;
            // Strip height leaves 10 px above the strip sprite and 10 px below it.
            optionHeight = menuHeight + 20;
            // Vertical position of the arrows, centered in the strip.
            scrollY = optionHeight - indicatorHeight >> 1;
            for (int i = 0; i < optionWidths.length; i++) {
                optionWidths[i] = this.font.measureWidth(labels[i]);
            }
            if (labels.length > 1) {
                // Zero tells paint to start the arrow wave on its first frame.
                waveStart = 0;
            }
        } else {
            this.labels = null;
            optionWidths = null;
            this.font = null;
            lineHeight = 0;
            optionHeight = 0;
            optionY = 0;
        }
    }

    private static int resolveWidth(AppContext ctx, int width) {
        // -1 selects the fixed width 432; any other value is returned unchanged.
        if (width == -1) {
            int screenWidth = ctx.screenWidth;
            width = 432;
        }
        return width;
    }

    public static int computeWidth(AppContext ctx) {
        // Width available to an item inside a default-width menu: 432 minus both frame margins,
        // minus the 10 px inset on each side. It depends on frameMargin, which create sets when it
        // first loads the frame.
        return (resolveWidth(ctx, -1) - (frameMargin << 1) - 20);
    }

    /**
     * Reuses buffer only if it is at least w by h, otherwise allocates a new sprite. Callers must
     * keep the returned sprite, not the argument.
     */
    public static Sprite drawMenu(OptionMenu menu, Sprite buffer) {
        int w = menu.width;
        int h = menu.height;
        if (buffer == null || buffer.bitmap.getWidth() < w || buffer.bitmap.getHeight() < h) {
            buffer = Sprite.create(w, h);
        }
        CanvasWrapper c = buffer.getCanvas();
        c.setClip(0, 0, w, h);
        // Drawn at -x, -y so that the part of host.background lying under the menu lands at the
        // buffer origin, behind the frame.
        c.drawImage(menu.host.background, -menu.x, -menu.y, 20);
        ContentService.drawNinePatch(buffer.getCanvas(), frames, menu.width, menu.height, frameMargin);
        return buffer;
    }

    public static OptionMenu create(AppContext ctx, int id, int width, int height, Component[] items,
            String[] options, int selectedIndex) {
        if (frames == null) {
            frames = ContentService.splitIntoNine(PacmanGame.loadSprite("dc"));
            frameMargin = frames[0].bitmap.getWidth();
        }
        if (pixels == null) {
            Sprite titleSprite = PacmanGame.loadSprite("db");
            int sw = titleSprite.bitmap.getWidth();
            sectionWidth = sw / 3;
            menuHeight = titleSprite.bitmap.getHeight();
            pixels = new int[menuHeight * sw];
            titleSprite.getPixels(pixels, sw, 0, 0, sw, menuHeight);
        }
        if (indicatorImage == null) {
            indicatorImage = PacmanGame.loadSprite("da");
            indicatorWidth = indicatorImage.bitmap.getWidth();
            indicatorHeight = indicatorImage.bitmap.getHeight();
        }

        // With no context, only the shared sprites are loaded, and a zero-size menu without items
        // or labels is returned.
        if (ctx == null) {
            return new OptionMenu(null, id, 0, 0, 0, 0, 0, false, null, 0, null, null,
                    0);
        }

        width = resolveWidth(ctx, width);

        // -1 selects the fixed height 720.
        if (height == -1) {
            int screenHeight = ctx.screenHeight;
            height = 720;
        }

        int contentHeight = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Null entries add no height.
                contentHeight += items[i] == null ? 0 : items[i].height;
            }
        }

        BitmapFont font = ctx.engine.titleFont;
        // Viewport height is the panel height minus both margins, the 10 px top pad, and either
        // the option strip or a 10 px bottom pad. E.g. 720 with margin 16 and menuHeight 40 gives
        // 720-32-10-60 = 618.
        int totalHeight = height - (frameMargin << 1);
        totalHeight -= 10; // top pad inside scroll area

        // bottom pad
        if (options != null) {
            totalHeight -= menuHeight + 20;
        } else {
            totalHeight -= 10;
        }

        // Scrolling turns on only when content is taller than the viewport; an exact fit neither
        // scrolls nor shrinks.
        boolean scrollEnabled = totalHeight - contentHeight < 0;

        // E.g. a viewport of 618 with content 200 shrinks the panel by 418 and makes the viewport
        // exactly 200.
        if (totalHeight - contentHeight > 0) {
            // shrink the menu to fit its content
            height -= totalHeight - contentHeight;
            totalHeight -= totalHeight - contentHeight;
        }

        // The panel is centered on the screen.
        return new OptionMenu(ctx, id,
            ((ctx.screenWidth - width) >> 1),
            ((ctx.screenHeight - height) >> 1),
            width, height,
            totalHeight, scrollEnabled, options, selectedIndex, font,
            items != null ? items : new Component[0], contentHeight);
    }

    public static OptionMenu createTitled(AppContext ctx, int id, String title, String[] options) {
        return buildMenu(ctx, id, title, options, 0);
    }

    public static OptionMenu createTitledAt(AppContext ctx, int id, String title,
            String[] options, int selectedIndex) {
        return buildMenu(ctx, id, title, options, selectedIndex);
    }

    public static OptionMenu createSimple(AppContext ctx, String title) {
        // The single-button form has no option strip and uses id 0.
        return buildMenu(ctx, 0, title, null, 0);
    }

    private static OptionMenu buildMenu(AppContext ctx, int id, String title,
            String[] options, int selectedIndex) {
        BitmapFont font = ctx.engine.bodyFont;
        // The title becomes one TextBlock wrapped in the body font to the default inner width.
        Component[] items = title == null
            ? null
            : new Component[] { new TextBlock(ctx, 0, 0, computeWidth(ctx), title, font) };
        return OptionMenu.create(ctx, id, -1, -1, items, options, selectedIndex);
    }

    /**
     * Key -1 reveals earlier content and -2 later content, each as one animated 100 px step. -3
     * and -4 cycle the options, and -5 confirms. Type 1 is ignored by all of them, confirm needs
     * type 0, and false is always returned.
     */
    @Override
    public final boolean onKey(int type, int key) {
        switch (key) {
        case -1:
            if (type != 1) {
                synchronized (lock) {
                    // scrollOffset lies in [viewHeight - contentHeight, 0]. A new scroll starts
                    // only away from that limit and when none is running.
                    if (scrollOffset < 0 && scrollEnd == 0) {
                        dirtyToken = new Object();
                        scrollDown = true;
                        scrollEnd = toLocalTime(host.engine.currentTime()) + SCROLL_DURATION_MS;
                    }
                }
            }
            break;
        case -2:
            if (type != 1) {
                synchronized (lock) {
                    // The mirror of the check above: a scroll starts only while content remains
                    // below the viewport.
                    if (scrollOffset > viewHeight - contentHeight && scrollEnd == 0) {
                        dirtyToken = new Object();
                        scrollDown = false;
                        scrollEnd = toLocalTime(host.engine.currentTime()) + SCROLL_DURATION_MS;
                    }
                }
            }
            break;
        case -3:
            if (type != 1 && labels != null) {
                dirtyToken = new Object();
                // Steps from the shown choice, pending or not. Adding the length keeps the modulus
                // non-negative; e.g. 3 labels at index 0 gives 2.
                pendingIndex = (labels.length + getSelectedIndex() - 1) % labels.length;
            }
            break;
        case -4:
            if (type != 1 && labels != null) {
                dirtyToken = new Object();
                // Wraps from the last label back to 0.
                pendingIndex = (getSelectedIndex() + 1) % labels.length;
            }
            break;
        case -5:
            if (type == 0 && labels != null) {
                host.engine.post(18, null);
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * pressed marks a press that began on the label and has not been released yet.
     */
    private volatile boolean pressed;
    /**
     * y of the last drag sample; Integer.MIN_VALUE means no drag is active.
     */
    private int dragStart = Integer.MIN_VALUE;
    /**
     * -1 means no option change is waiting for paint to commit.
     */
    private volatile int pendingIndex = -1;
    /**
     * Local time at which the label-width blend ends; 0 when no blend is running.
     */
    private long transitionEnd = 0;
    /**
     * Vertical shift of the content, kept within [viewHeight - contentHeight, 0].
     */
    private int scrollOffset;
    private boolean scrollDown;
    /**
     * Local end time of the running scroll step; 0 when idle.
     */
    private long scrollEnd = 0;
    private final int optionHeight;
    private final int[] optionWidths;
    private final String[] labels;
    private int selectedIndex;
    private final BitmapFont font;
    private final int optionY;
    private int scrollY;
    private long waveStart;
    private boolean toggle;
    private final int lineHeight;
    private Object lock = new Object();
    /** Total height of the items. */
    private final int contentHeight;

    @Override
    public final boolean onPointer(int type, int x, int y) {
        // Makes the coordinates relative to the inside of the frame.
        x -= frameMargin;
        y -= frameMargin;
        // While an option change is waiting, all pointer input is ignored.
        if (pendingIndex == -1) {
            if (dragStart != Integer.MIN_VALUE) {
                if (type == 1) {
                    int origScrollOffset = scrollOffset;
                    synchronized (lock) {
                        // Clamped to the scroll range; e.g. viewport 618 and content 800 allow
                        // [-182, 0], so dragging 50 px down from -100 gives -50.
                        scrollOffset = Math.min(0, Math.max(viewHeight - contentHeight, scrollOffset + (y - dragStart)));
                        if (origScrollOffset != scrollOffset) {
                            dirtyToken = new Object();
                        }
                    }
                    dragStart = y;
                } else if (type == 2) {
                    // Release ends the drag; the repaint switches the scrollbar back to its idle
                    // colour.
                    dirtyToken = new Object();
                    dragStart = Integer.MIN_VALUE;
                }
            } else if (x < 0 || x >= width || y < 0 || y >= viewHeight) {
                if (labels != null) {
                    // y now measures from the top of the option strip.
                    y = y - viewHeight;
                    if (x >= 0 && x < innerWidth && y >= 0
                            && y < optionHeight) {
                        // tx is half the space left beside the label box (label width plus 24
                        // padding plus 30). Taps left of it act as the left arrow, and taps right
                        // of innerWidth - tx as the right arrow. E.g. innerWidth 400 and label 100
                        // give 123.
                        int tx = (innerWidth - (optionWidths[selectedIndex] + 24 + 30)) >> 1;
                        if (x < tx) {
                            if (type == 2) {
                                // left
                                onKey(0, -3);
                            }
                        } else if (x > innerWidth - tx) {
                            if (type == 2) {
                                // right
                                onKey(0, -4);
                            }
                        } else {
                            // Confirmation needs a press and a release both on the label.
                            if (type == 0) {
                                dirtyToken = new Object();
                                pressed = true;
                            } else if (pressed && type == 2) {
                                dirtyToken = new Object();
                                pressed = false;
                                host.engine.post(18, null);
                            }
                        }
                    }
                }
            } else {
                // Inside the viewport, an overflowing list starts a drag on press. Otherwise a
                // single item receives the event in its own coordinates, and with several items it
                // is dropped.
                if (viewHeight < contentHeight) {
                    // scroll
                    if (type == 0) {
                        if (viewHeight < contentHeight) {
                            dragStart = y;
                        }
                    }
                } else if (items.length == 1) {
                    Component item = items[0];
                    item.onPointer(type, x - item.x, y - item.y);
                }
            }
            // Any release cancels a press that was started on the label.
            if (type == 2) {
                pressed = false;
            }
        }
        return false;
    }

    /** Gets the currently selected option index. */
    public final int getSelectedIndex() {
        // A pending choice wins, so repeated keys step on from the last request rather than from
        // the committed one.
        return pendingIndex != -1 ? pendingIndex : selectedIndex;
    }

    @Override
    public final boolean paint() {
        boolean repaint = false;

        // Saves the clip and translation set by render; popState at the end restores them.
        pushState();

        // Only a dirty frame redraws the full panel; clean frames repaint just the moving arrows.
        if (dirty) {
            canvas.setClip(0, 0, width, height);
            canvas.drawImage(host.menuBackground, 0, 0, 20);
        }

        // Origin moves to the viewport's top-left corner: inside the frame and 10 px below its
        // top.
        canvas.translate(frameMargin, frameMargin + 10);

        int currentWidth, selected;

        int shownOffset;

        canvas.setClip(0, 0, viewWidth, viewHeight);

        synchronized (lock) {
            // A scroll step runs for SCROLL_DURATION_MS and moves 100 px. scrollOffset itself
            // changes only when the step is committed, and frames in between show an interpolated
            // offset.
            if (scrollEnd != 0) {
                repaint = true;
                if (now > scrollEnd) {
                    int newOffset = scrollOffset + (scrollDown ? 1 : -1) * 100;
                    if (newOffset < viewHeight - contentHeight) {
                        newOffset = viewHeight - contentHeight;
                    }
                    if (newOffset > 0) {
                        newOffset = 0;
                    }
                    scrollEnd = 0;
                    shownOffset = scrollOffset = newOffset;
                } else {
                    // Elapsed share of the step; e.g. with scrollEnd 50 ms ahead, 150 of 200 ms
                    // have passed, so content moves 75 px.
                    int newOffset = scrollOffset + (scrollDown ? 1 : -1) * 100 * (int) (SCROLL_DURATION_MS - scrollEnd + now)
                        / (int) SCROLL_DURATION_MS;
                    if (newOffset < viewHeight - contentHeight) {
                        newOffset = viewHeight - contentHeight;
                        // On reaching a limit early, the step ends now, so the next frame commits
                        // the clamped offset.
                        scrollEnd = now;
                    } else if (newOffset > 0) {
                        newOffset = 0;
                        scrollEnd = now;
                    }
                    shownOffset = newOffset;
                }
            } else {
                shownOffset = scrollOffset;
            }
        }

        if (dirty) {
            canvas.translate(10, 0);
            int sy = shownOffset;
            int size = items.length;
            for (int i=0; i<size; i++) {
                Component item = items[i];
                // Items are stacked by height, and each item's own y is added; only those
                // overlapping the viewport are drawn.
                int ay = sy + item.y;
                if (ay + item.height > 0 && ay < viewHeight) {
                    canvas.translate(0, sy);
                    // Forced dirty so that each item redraws in full over the freshly cleared
                    // background; an item returning true keeps the menu repainting.
                    item.dirty = true;
                    item.render(frameTime, canvas);
                    repaint |= item.dirty;
                    canvas.translate(0, -sy);
                }
                sy += item.height;
            }
            canvas.translate(-10, 0);

            if(showScrollbar){
                // Drawn 10 px from the viewport's right edge, in a lighter colour while dragging.
                ContentService.drawScrollBar(canvas, contentHeight, viewHeight, -shownOffset,
                    viewWidth - 8 - 2, 0, 0x662233, dragStart == Integer.MIN_VALUE ? 0x773344 : 0x884455);
            }
        }

        canvas.translate(0, viewHeight);

        if (labels != null) {
            canvas.setClip(0, 0, innerWidth, optionHeight);
            if (dirty) {
                // Switching options blends the strip width linearly over 200 ms; e.g. from 100 to
                // 60 with 50 ms left gives (100*50 + 60*150)/200 = 70. The label text changes only
                // when the blend ends.
                selected = this.pendingIndex;
                if (selected != -1) {
                    repaint = true;
                    if (transitionEnd == 0) {
                        transitionEnd = now + 200;
                        currentWidth = optionWidths[selectedIndex];
                    } else if(now <= transitionEnd) {
                        int t = (int) (transitionEnd - now);
                        currentWidth = (optionWidths[selectedIndex] * t + optionWidths[selected] * (200 - t))
                            / 200;
                    } else {
                        selectedIndex = selected;
                        // A key pressed during the blend left a newer choice pending for the next one.
                        if (pendingIndex == selected) {
                            pendingIndex = -1;
                        }
                        currentWidth = optionWidths[selected];
                        transitionEnd = 0;
                    }
                } else {
                    currentWidth = optionWidths[selectedIndex];
                }
            } else {
                currentWidth = optionWidths[selectedIndex];
            }

            // Left edge of the label box, which is centered and 24 px wider than the text.
            int tx = (innerWidth - (currentWidth + 24)) >> 1;
            if (labels.length > 1) {
                // waveStart is the next time the arrows reverse, every 500 ms; the loops keep it
                // within (now, now + 500] even after skipped frames.
                if (waveStart == 0) {
                    waveStart = now + 500;
                } else if ( waveStart <= now) {
                    do {
                        toggle = !toggle;
                        waveStart = waveStart + 500;
                    } while (waveStart <= now);
                } else {
                    while (waveStart > now + 500) {
                        toggle = !toggle;
                        waveStart = waveStart - 500;
                    }
                }
                // The index runs from 16 at the start of a half-period down to 0. toggle reverses
                // it, so the offset sweeps out and back between 0 and 15 px. E.g. 125 ms left
                // gives index 4, so 392*15>>10 = 5, or 13 when toggled.
                int table = (waveTable.length - 1) * (int) (waveStart - now) / 500;
                int offset = waveTable[toggle ? (waveTable.length - 1) - table : table] * 15 >> 10;
                if (!dirty) {
                    // On clean frames the old arrow areas are erased from menuBackground, covering
                    // the arrow plus its 15 px travel. The source is offset by the current origin,
                    // and the areas are clamped to the menu's left and right edges.
                    int rightStart = tx - (indicatorWidth << 1) - 15;
                    int viewLeft = -frameMargin;
                    rightStart = Math.max(viewLeft, rightStart);
                    canvas.drawRegion(host.menuBackground, frameMargin + rightStart, frameMargin + 10 + viewHeight + scrollY, indicatorWidth + 15, indicatorHeight, 0, rightStart, scrollY);
                    rightStart = tx + currentWidth + 24 + indicatorWidth;
                    viewLeft = width - (indicatorWidth + 15) - frameMargin;
                    rightStart = Math.min(viewLeft, rightStart);
                    canvas.drawRegion(host.menuBackground, frameMargin + rightStart, frameMargin + 10 + viewHeight + scrollY, indicatorWidth + 15, indicatorHeight, 0, rightStart, scrollY);
                }

                // Both arrows move outward from the label box by offset.
                canvas.drawRegion(indicatorImage, 0, 0, indicatorWidth, indicatorHeight, 0, tx - (indicatorWidth << 1)
                    - offset, scrollY);
                canvas.drawRegion(indicatorImage, 0, 0, indicatorWidth, indicatorHeight, 2, tx + (currentWidth + 24) + indicatorWidth
                    + offset, scrollY);
            }

            if (dirty) {
                // Left cap at tx, right cap ending at the box's right edge, and the middle tiled
                // between them under a clip that cuts the last tile.
                canvas.drawRGB(pixels, 0, sectionWidth * 3, tx, 10, sectionWidth, menuHeight);
                canvas.drawRGB(pixels, sectionWidth * 2, sectionWidth * 3, tx + (currentWidth + 24 - sectionWidth), 10, sectionWidth, menuHeight);
                canvas.setClip(tx + sectionWidth, 10, (currentWidth + 24 - (sectionWidth << 1)), optionHeight);
                for (int i = 0; i < (currentWidth + 24 - (sectionWidth << 1)); i+=sectionWidth) {
                    canvas.drawRGB(pixels, sectionWidth, sectionWidth * 3, tx + sectionWidth + i, 10, sectionWidth, menuHeight);
                }
                // The clip follows the blended width while the text stays centered on its own
                // width, so a narrowing box trims the label's edges.
                canvas.setClip(tx + 12, optionY + 10, currentWidth, lineHeight);
                font.drawText(canvas, labels[selectedIndex], (innerWidth - optionWidths[selectedIndex]) >> 1,
                        optionY + 10, 0);
            }
        }
        canvas.translate(-frameMargin, -(frameMargin + viewHeight));

        popState();

        // True while a scroll step or option change runs or an item asks for it; render keeps it
        // as dirty, so the next frame is a full redraw.
        return repaint;
    }

    /**
     * Duration of one 100 px scroll step.
     */
    private static final long SCROLL_DURATION_MS = 200;
}
