/*
 * Draws text from one sprite strip that holds all glyphs side by side, finding each glyph's left
 * edge from a table of per-glyph widths. Widths come either from a packed string, with two 8-bit
 * widths per char, or, when that string is null, from equal cells of spacing pixels. charIndex
 * maps a character code to a glyph slot. A space advances by spacing, and codes without a slot are
 * skipped. measureWidth and charWidth compute the same advances that drawText uses, so alignment
 * offsets match what is drawn. tinted builds a recoloured font over the same widths.
 */
package pl.calmetix.pacman;

public final class BitmapFont
{
    /**
     * These four fields hold the canvas clip (x, y, width, height) saved at the start of drawText.
     * The clip is restored from them after each glyph has been clipped and drawn.
     */
    private int cursorX;
    private int cursorY;
    private int lineWidth;
    private int lineHeight;

    private final Sprite sprite;

    /**
     * Pixel width of each glyph slot, indexed by charIndex. charOffsets holds their running sums,
     * which give each glyph's x position in the strip.
     */
    private final int[] charWidths;
    /**
     * Advance for a space and, when no width table is given, the width of every uniform cell.
     */
    private final int spacing;
    public final int height;

    private int[] charOffsets;
    /**
     * Width of the '0' glyph, used as a shared cell width so digits line up in columns.
     * Integer.MIN_VALUE turns this off.
     */
    private int fixedWidth;

    /**
     * Inclusive character range that gets the fixed digit width: '0' to '9' when enabled,
     * otherwise a single space that no digit falls into.
     */
    private final char digitMin;
    private final char digitMax;

    public BitmapFont(Sprite sprite, String s, int spacing)
    {
        // The byte argument only selects the private overload, which decodes the packed width
        // string and enables fixed-width digits.
        this(sprite, s, spacing, (byte)0);
    }

    private BitmapFont(Sprite sprite, String s, int spacing, byte unused)
    {
        this(sprite, decodeWidths(s), spacing, true);
    }

    private BitmapFont(Sprite sprite, int[] widths, int spacing, boolean hasUniformDigits)
    {
        this.sprite = sprite;

        // Without a width table the strip is cut into equal cells, e.g. a 120-pixel strip with
        // spacing 8 gives 15 glyphs of width 8.
        if (widths != null)
        {
            this.charWidths = widths;
        }
        else
        {
            this.charWidths = new int[sprite.bitmap.getWidth() / spacing];

            for (int i = 0; i < this.charWidths.length; i++)
            {
                this.charWidths[i] = spacing;
            }
        }

        this.spacing = spacing;
        this.height = sprite.bitmap.getHeight();
        this.charOffsets = new int[this.charWidths.length];

        this.charOffsets[0] = 0;
        // Prefix sums of the widths give each glyph's left edge, e.g. widths {3, 5, 4} give
        // offsets {0, 3, 8}.
        for (int i = 0; i < this.charWidths.length - 1; i++)
        {
            this.charOffsets[i + 1] = this.charOffsets[i] + this.charWidths[i];
        }

        if (hasUniformDigits)
        {
            // charIndex('0') is 48 - 33 = 15, so slot 15's width becomes the digit cell width.
            this.fixedWidth = this.charWidths[charIndex('0')];
            this.digitMin = '0';
            this.digitMax = '9';
        }
        else
        {
            this.fixedWidth = Integer.MIN_VALUE;
            this.digitMin = ' ';
            this.digitMax = ' ';
        }
    }

    private static int[] decodeWidths(String widthData)
    {
        int[] result = null;
        int pos = 0;

        if (widthData != null)
        {
            int len = widthData.length();
            int hasOddPadding = 0;

            // Each char packs two widths, high byte first. A low byte of 0xFF in the last char
            // marks padding, e.g. 3 chars ending that way give 5 widths instead of 6.
            if ((widthData.charAt(len - 1) & 0xFF) == 0xFF)
            {
                hasOddPadding = 1;
            }

            result = new int[(len << 1) - hasOddPadding];

            for (int i = 0; i < len; i++)
            {
                char packed = widthData.charAt(i);
                result[pos] = packed >>> 8 & 0xFF;

                // Skips the low byte of a padded last char, which has no slot in the result.
                if (pos < result.length - 1)
                {
                    result[pos + 1] = packed & 0xFF;
                }

                pos += 2;
            }
        }

        return result;
    }

    private static int charIndex(int code)
    {
        // Integer.MIN_VALUE means no glyph. Codes below 127 map to code - 33, so a space (32)
        // gives -1, which callers treat as a blank advance, '!' gives slot 0, and codes below 32
        // get no glyph. A fixed set of codes at or above 127 map to slots 94 to 111.
        int result = Integer.MIN_VALUE;

        if (code >= 127)
        {
            switch (code)
            {
                case 211: result = 108; break;
                case 243: result = 99;  break;
                case 260: result = 103; break;
                case 261: result = 94;  break;
                case 262: result = 104; break;
                case 263: result = 95;  break;
                case 280: result = 105; break;
                case 281: result = 96;  break;
                case 321: result = 106; break;
                case 322: result = 97;  break;
                case 323: result = 107; break;
                case 324: result = 98;  break;
                case 346: result = 109; break;
                case 347: result = 100; break;
                case 377: result = 110; break;
                case 378: result = 101; break;
                case 379: result = 111; break;
                case 380: result = 102; break;
                default: break;
            }
        }
        else
        {
            int mapped = code - 33;
            if (mapped >= -1 && mapped < 112)
            {
                result = mapped;
            }
        }

        return result;
    }

    public final int measureWidth(String text)
    {
        int totalWidth = 0;
        int len = text.length();

        for (int i = 0; i < len; i++)
        {
            // Summing charWidth uses the same advances drawText applies, so the total is the exact
            // width used for alignment.
            totalWidth += charWidth(text.charAt(i));
        }

        return totalWidth;
    }

    public final BitmapFont tinted(int color)
    {
        // Recolours the strip by the colour's HSV values. The new font is given this font's width
        // array and digit setting, and its offsets are recomputed by the constructor.
        int[] hsv = ContentService.rgbToHsv(color);
        Sprite tintedSprite = ContentService.applyHsvFilter(this.sprite, 1, hsv[0], hsv[1], hsv[2]);
        boolean uniformDigits = this.fixedWidth != Integer.MIN_VALUE;

        return new BitmapFont(tintedSprite, this.charWidths, this.spacing, uniformDigits);
    }

    public final void drawText(CanvasWrapper canvas, String text, int x, int y, int align)
    {
        if (text != null && text.length() != 0)
        {
            int len = text.length();

            // Save current clip region
            this.cursorX = canvas.getClipX();
            this.cursorY = canvas.getClipY();
            this.lineWidth = canvas.getClipWidth();
            this.lineHeight = canvas.getClipHeight();
            int cursor = 0;

            // Compute alignment offset
            if (align == 2)
            {
                // Align 2 centres the text on x, e.g. text 40 pixels wide starts at x - 20. Align
                // 1 makes it end at x, and any other value starts it at x.
                cursor = -(this.measureWidth(text) >> 1);
            }
            else if (align == 1)
            {
                cursor = -this.measureWidth(text);
            }

            for (int j = 0; j < len; j++)
            {
                char ch = text.charAt(j);
                int idx = charIndex(ch);

                // Codes with no glyph (below -1) are skipped without advancing x.
                if (idx >= -1)
                {
                    if (idx == -1)
                    {
                        x += this.spacing;
                    }
                    else
                    {
                        int glyphWidth = this.charWidths[idx];
                        int centered = 0;

                        // Digits narrower than the '0' cell are centred in it, e.g. a 4-pixel
                        // digit in a 6-pixel cell gets leftPad (6 - 4) >> 1 = 1.
                        if (this.fixedWidth != Integer.MIN_VALUE && this.digitMin <= ch && ch <= this.digitMax && glyphWidth < this.fixedWidth)
                        {
                            centered = 1;
                        }

                        int leftPad = 0;
                        if (centered != 0)
                        {
                            leftPad = this.fixedWidth - glyphWidth >> 1;
                        }

                        int srcX = this.charOffsets[idx];
                        int glyphStartX = x + cursor + leftPad;

                        // Set clip region and draw the glyph from the sprite
                        canvas.clipRect(glyphStartX, y, glyphWidth, this.height);
                        // The whole strip is drawn shifted left by srcX, so this glyph lands at
                        // glyphStartX and the clip hides every other glyph.
                        canvas.drawImage(this.sprite, leftPad + (x + cursor - srcX), y, 20);

                        // The advance matches charWidth: the fixed cell for a centred digit,
                        // otherwise the glyph's own width.
                        x += centered != 0 ? this.fixedWidth : glyphWidth;

                        // Restore clip region
                        canvas.setClip(this.cursorX, this.cursorY, this.lineWidth, this.lineHeight);
                    }
                }
            }
        }
    }
    public final int charWidth(int ch)
    {
        int idx = charIndex(ch);
        int width;

        // A space returns spacing, and a digit returns at least fixedWidth. Unmapped codes return
        // 0, so measureWidth ignores them just as drawText does.
        if (idx == -1)
        {
            width = this.spacing;
        }
        else if (idx >= 0 && idx < 112)
        {
            if (this.fixedWidth != Integer.MIN_VALUE && this.digitMin <= ch && ch <= this.digitMax)
            {
                width = Math.max(this.fixedWidth, this.charWidths[idx]);
            }
            else
            {
                width = this.charWidths[idx];
            }
        }
        else
        {
            width = 0;
        }

        return width;
    }
}
