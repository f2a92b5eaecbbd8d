package pl.calmetix.pacman;

import java.util.Vector;

public final class TextBlock extends Component {

    private final String[] lines;

    private final int lineHeight;

    private final int textOffset;

    /**
     * paint switches to pendingFont and redraws whenever it differs from activeFont.
     */
    private BitmapFont pendingFont;

    private BitmapFont activeFont;

    /**
     * Negative means no background fill.
     */
    private int backgroundColor = -1;

    public TextBlock(AppContext ctx, int x, int y, int width, String text, BitmapFont font) {
        this(ctx, x, y, width, wrapText(width, text, font), font);
    }

    private TextBlock(AppContext ctx, int x, int y, int width, String[] lines, BitmapFont font) {
        // Height is worked out from the font here because super must come first; e.g. font height
        // 20 gives 26 per line, so 3 lines give 78.
        super(ctx, x, y, width, font.height * 130 / 100 * lines.length);
        pendingFont = font;
        activeFont = pendingFont;
        lineHeight = activeFont.height * 130 / 100;
        // Centers the glyphs within the line; e.g. (26 - 20) >> 1 = 3.
        textOffset = lineHeight - activeFont.height >> 1;
        this.lines = lines;
    }

    private static String[] wrapText(int width, String text, BitmapFont font) {
        String[] lines;
        StringBuffer sb = new StringBuffer("");
        Vector linesVector = new Vector();
        // splitWidth is the width of the line being built; spaceLastMet is the index of its last
        // space, or -1.
        int splitWidth = 0, spaceLastMet = -1;
        for (int i = 0; i < text.length(); i++) {
            boolean write = true;
            char current = text.charAt(i);
            if (current == ' ') {
                spaceLastMet = i;
            } else if (current == '\r') {
                continue;
            }
            // Breaking at >= width keeps every line strictly narrower than width.
            if (current == '\n' || font.charWidth(current) + splitWidth >= width) {
                if (spaceLastMet != -1 && current != '\n') {
                    // drop the part after the last space; it is read again for the next line
                    sb.delete(sb.length() - (i - spaceLastMet), sb.length());
                    current = text.charAt(spaceLastMet);
                } else {
                    // With no space on the line the word is cut, and the current character starts
                    // the next line; a newline itself is dropped.
                    spaceLastMet = i;
                }
                linesVector.addElement(sb.toString());
                sb.delete(0, sb.length());
                // A space or newline at the break is not carried onto the new line.
                write = current != '\n' && current != ' ';
                i = spaceLastMet;
                splitWidth = 0;
                spaceLastMet = -1;
            }
            if (write) {
                splitWidth += font.charWidth(current);
                sb.append(current);
            }
        }
        // Adds the final partial line; empty text yields no lines and a height of 0.
        if (sb.length() > 0) {
            linesVector.addElement(sb.toString());
        }
        lines = new String[linesVector.size()];
        for (int i = 0; i < linesVector.size(); i++) {
            lines[i] = (String) linesVector.elementAt(i);
        }
        return lines;
    }

    @Override
    public final boolean paint() {
        if (!(activeFont == pendingFont)) {
            activeFont = pendingFont;
            dirty = true;
        }
        if (dirty) {
            // A negative backgroundColor leaves the background unfilled.
            if (backgroundColor >= 0) {
                canvas.setColor(backgroundColor);
                canvas.fillRect(0, 0, width, height);
            }
            int my = 0;
            int rey = canvas.getClipY();
            int rclipy = canvas.getClipHeight();
            int shift = 0;
            int lineHeight = this.lineHeight;
            for (int i = 0; i < lines.length; ++i) {
                // A line is skipped when its bottom lies above the clip top or it is empty;
                // drawing stops once a line starts below the clip bottom.
                if (!((lineHeight + shift) < rey || lines[i].length() == 0)) {
                    if (shift > rey + rclipy) {
                        break;
                    }
                    activeFont.drawText(canvas, lines[i], 0, my + textOffset, 0);
                }
                shift += lineHeight;
                my += lineHeight;
            }
        }
        // Always false: after this frame dirty stays off until dirtyToken or the font changes, or
        // a parent sets dirty.
        return false;
    }

}
