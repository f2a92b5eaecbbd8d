/*
 * When shown after the last life is lost, this screen inserts the final score into the descending
 * 16-row table, raises difficulty and restarts the game at level 1 with the map reloaded. It then
 * formats each used row into rank, level, score and date strings. It also derives column and row
 * positions from the font metrics. paint draws a title, a header and the rows, stopping above the
 * button. Key and pointer input reach onCommand, where command 0 leaves the screen.
 */
package pl.calmetix.pacman;

public final class HighScoreScreen extends Dialog
{
    private String[] rankLabels;
    private String[] levels;
    private String[] scores;
    private String[] dates;
    private BitmapFont font;
    private BitmapFont smallFont;
    private BitmapFont titleFont;
    private BitmapFont dateFont;
    private final int dateWidth;
    private final int timeWidth;
    private final int margin;
    /**
     * Left edge of rank labels 1 to 9, one '0' width in from the margin, so their colons line up
     * with two-digit ranks drawn at the margin.
     */
    private final int columnX;
    private final int rowHeight;
    private final int startY;
    private Sprite backButton;

    public HighScoreScreen(PacmanGame game)
    {
        super(game, 480, 800);
        GameState gameState = game.state;

        // Record the score and reset the game once no lives are left
        if (gameState.lives == 0) {
            int score = gameState.score;
            int level = gameState.level;
            // Only a positive final score is recorded, and only then does difficulty rise. The
            // game restarts either way.
            if (score > 0) {
                gameState.selectedRow = -1;
                int slot = 0;
                // Finds the first empty row or the first row with a lower score, so equal scores
                // stay above the new one. For example, scores {900, 500, 0, ...} and 600 give slot
                // 1, with 500 moved to row 2. If all 16 rows hold scores at least as high,
                // selectedRow stays -1 and nothing is stored.
                while (slot < 16) {
                    if (gameState.scoreTable[slot] == 0) {
                        gameState.selectedRow = slot;
                        break;
                    }
                    if (gameState.scoreTable[slot] >= score) {
                        slot++;
                        continue;
                    }
                    // Moves rows slot to 14 down by one, dropping row 15.
                    for (int shift = 15; slot < shift; shift--) {
                        gameState.levelTable[shift] = gameState.levelTable[shift - 1];
                        gameState.scoreTable[shift] = gameState.scoreTable[shift - 1];
                        gameState.dateTable[shift] = gameState.dateTable[shift - 1];
                    }
                    gameState.selectedRow = slot;
                    break;
                }
                if (gameState.selectedRow >= 0) {
                    gameState.levelTable[gameState.selectedRow] = level;
                    gameState.scoreTable[gameState.selectedRow] = score;
                    gameState.dateTable[gameState.selectedRow] = PacmanGame.currentTime();
                }
                gameState.difficulty++;
            }
            // Starts a new game at level 1 with 3 lives and a reloaded map. Only the flag bits set
            // in 15624 are cleared; the others are kept.
            gameState.startLevel(1, 3, 0, 15624, 0, true);
        }

        // Count valid scores
        int count = 0;
        // The table ends at its first non-positive score.
        while (count < 16 && gameState.scoreTable[count] > 0) {
            count++;
        }
        rankLabels = new String[count];
        levels = new String[count];
        scores = new String[count];
        dates = new String[count];

        // Format score entries
        for (int row = 0; row < count; row++) {
            // The row just recorded is marked with " >" in place of ":".
            rankLabels[row] = (row == gameState.selectedRow) ? (row + 1) + " >" : (row + 1) + ":";
            levels[row] = Integer.toString(gameState.levelTable[row]);
            scores[row] = Integer.toString(gameState.scoreTable[row]);
            dates[row] = PacmanGame.formatTimestamp(gameState.dateTable[row]);
        }

        font = game.font;
        smallFont = this.font;
        titleFont = game.getNormalFont();
        dateFont = game.detailFont;
        // Column widths are measured from fixed sample strings, and margin centres their combined
        // width on the dialog.
        dateWidth = dateFont.measureWidth("1968-05-07 09:00");
        timeWidth = this.smallFont.measureWidth("10:000");
        margin = (width - dateWidth - timeWidth) / 2;
        columnX = margin + font.charWidth('0');
        rowHeight = titleFont.height * 5 / 2;
        int gap = 48;
        // Vertically centres the title, header and rows, but never places them above y = 48.
        startY = Math.max((height - rowHeight * count) / 2 - smallFont.height * 3 / 2 - titleFont.height * 3 / 2, gap);
        backButton = PacmanGame.loadImage("but");
        loadImage("board");
        // With the button image, one image button sits in the bottom-right corner of the 480 by
        // 800 area. Without it, a text button is built instead.
        if (backButton != null) {
            int buttonW = backButton.bitmap.getWidth();
            int buttonH = backButton.bitmap.getHeight();
            BitmapFont normalFont = game.getNormalFont();
            BitmapFont highlightFont = game.getHighlightFont();
            String label = "Powr\u00f3t".toUpperCase();
            setButtons(new MenuItem[]{new MenuItem(game, 480 - buttonW, 800 - buttonH, label, normalFont, highlightFont, backButton)});
        } else {
            setButtons(new MenuItem[]{new MenuItem(game, width >> 1, height - 60 - 5, (width >> 1) - 5, "Powr\u00f3t")});
        }
        disableLast();
    }


	private void drawRule(int x1, int y1, int x2, int y2)
    {
    	canvas.setColor(14518425); // light line
    	canvas.drawLine(x1, y1, x2, y2);
    	canvas.setColor(13395575); // darker line one pixel below
    	canvas.drawLine(x1, y1+1, x2, y2+1);
    }

	@Override
	public final void clearSavedStates()
    {
        font = null;
        smallFont = null;
        titleFont = null;
        dateFont = null;
        this.dates = null;
        this.scores = null;
        this.levels = null;
        rankLabels = null;
        backButton = null;
        super.clearSavedStates();
    }

    @Override
    public final boolean onKey(int type, int key)
    {
        // Keys act only when the base class accepts them. -1 and -3 move the selection back, -2
        // and -4 move it forward, -6 and -7 run command 0, and -5 runs the selected item. The
        // method always returns false.
        if (true == super.onKey(type, key))
        {
            switch (key)
            {
                case -1:
                case -3:
                {
                    super.moveSelection(-1);
                    break;
                }


                case -2:
                case -4:
                {
                    super.moveSelection(1);
                    break;
                }

                case -6:
                case -7:
                {
                    onCommand(0);
                    break;
                }

            	case -5:
                {
                    onCommand(findSelected());
                    break;
                }
            }
            invalidate();
        }

        return false;
    }

    @Override
    public final boolean onPointer(int action, int x, int y)
    {
        if (null != this.popup)
        {
            // Popup coordinates are made relative to this dialog. A release (action 2) either runs
            // the popup's value or clears its pressed state.
            if (true == this.popup.onPointer(action, x - this.x, y - this.y) && 2 == action)
            {
                onCommand(popupSelectedValue());
            }
            else if (2 == action)
            {
                popup.clearPressed();
            }
        }
        else
        {
            if (true == super.onPointer(action, x, y))
            {
                // A release on a handled pointer runs the selected item. A release anywhere else
                // only repaints.
                if (2 == action)
                {
                    onCommand(findSelected());
                }
                invalidate();
            }
            else if (2 == action)
            {
                invalidate();
            }
        }

        return false;
    }

    @Override
    public final boolean onToken(Object token)
    {
        super.onToken(token);

        boolean handled;
        // The game is saved when the screen is shown (REPAINT_TOKEN). Any other token reports not
        // handled after the base class has seen it.
        if (Component.REPAINT_TOKEN == token)
        {
        	this.app.saveGame();
            handled = true;
        }
        else
        {
            handled = false;
        }

        return handled;
    }

    @Override
    public final boolean paint()
    {
        // Draws only when dirty, but releaseWait runs either way.
        if (dirty)
        {
            int margin = this.margin;
            // levelX is the left edge of the level and date column. Scores are right-aligned at
            // width - margin.
            int levelX = width - margin - dateWidth;
            int rowHeight = this.rowHeight;
            // Rules sit gap pixels above each row top, e.g. a rowHeight of 40 gives a gap of 5.
            int gap = rowHeight * 2 / 15;
            int limit = buttons[0].y;
            int startY = this.startY;

            drawBackground();
            
            for (int i = 0; i < buttons.length; i++)
            {
                buttons[i].render(0L, canvas);
            }

            smallFont.drawText(canvas, "Najlepsze wyniki", width >> 1, startY, 2);

            int rowY = startY + smallFont.height * 3 / 2;
            BitmapFont titleFont = this.titleFont;

            if (rankLabels.length > 0)
            {
                titleFont.drawText(canvas, "poziom", levelX, rowY, 0);
                titleFont.drawText(canvas, "punkty", width - margin, rowY, 1);
                int rowTop = rowY + titleFont.height * 3 / 2;

                this.drawRule(margin, rowTop - gap, width - margin, rowTop - gap);

                for (int row = 0; row < this.rankLabels.length; row++)
                {
                    // Rank labels use the larger font. They are moved down by titleFont.height and
                    // up by the height difference between font and dateFont, which lines them up
                    // with the date line.
                    font.drawText(canvas, rankLabels[row], row < 9 ? columnX : margin, rowTop + titleFont.height - (font.height - dateFont.height), 0);
                    titleFont.drawText(canvas, levels[row], levelX, rowTop, 0);
                    titleFont.drawText(canvas, scores[row], width - margin, rowTop, 1);
                    dateFont.drawText(canvas, dates[row], levelX, rowTop + titleFont.height, 0);

                    rowTop += rowHeight;
                    this.drawRule(margin, rowTop - gap, width - margin, rowTop - gap);

                    // Stops once the next row would reach the top of the first button.
                    if (limit <= rowTop + rowHeight) break;
                }

            }
            // Show placeholder when no scores yet
            else
            {
                titleFont.drawText(canvas, "tu pojawi\u0105 si\u0119 wyniki...", width >> 1, rowY, 2);
            }
            
            
        	
        }
        return releaseWait(false);
    }

    @Override
    public final boolean onCommand(int command)
    {
        boolean handled = true;
        switch (command)
        {

            case 0:
            {
                waitForDismiss();
                // A state still at level 1 with no score and no level time goes straight to screen 1.
                // Otherwise screen 1 is requested at the saved level.
                if (this.app.state.isReady())
                {
                    this.app.switchScreen(1, 1);
                }
                else
                {
                    this.app.requestLevel(1);
                }
                break;
            }
            // Any other command is reported as not handled.
            default:
            {
                handled = false;
                break;
            }
        }

        return handled;
    }
}
