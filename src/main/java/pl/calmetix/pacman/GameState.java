/*
 * Construction loads the map asset first, then either restores a saved record whose version and
 * map header match or starts a new game at level 1. save and loadState write and read the same
 * fixed sequence of big-endian fields. loadMap scans the cells once, records start, target, door,
 * gate and bonus positions and rewrites the marker cells. countCells then rebuilds dot counts and
 * big-dot slots from the current cells. startLevel resets timers, sets difficulty and places every
 * ghost at its start cell, with waits from GameScreen2's tables. isBlocked answers movement
 * queries with wrap-around, and the event methods share one lock.
 */
package pl.calmetix.pacman;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds the map, ghost positions and timers, flag bits, a 16-row score table (descending,
 * zero-terminated) and an event stack. All stack and skip-list access locks on events.
 */
public final class GameState
{
    /**
     * loadState accepts a record only when its first two bytes equal this value.
     */
    public static final int SAVE_VERSION = 30;
    public int bonusCell;
    public int bonusRow;
    public int doorRow;
    public int doorCol;
    public int doorCol2;
    public int gateRow;
    public int gateCol;
    /**
     * dotsTotal counts cells of value 1 or 2 in the freshly loaded map, while dotsLeft is
     * recounted by countCells from the current cells.
     */
    public int dotsTotal;
    public int dotsLeft;
    /**
     * Number of value-17 cells left. While it is above zero, startLevel uses wait row 0.
     */
    public int keysLeft;
    /**
     * Seven cell indices built by loadMap: ghost 3's start, the cells above targets 3 and 2, the
     * cells below targets 1 and 0, and the left and right door cells.
     */
    int[] freeCells;
    /**
     * Bit set changed by setFlag, addFlag and toggleSound. hasFlag needs every given bit to be
     * set, testFlag any of them.
     */
    public int flags;
    public int powerTimer;
    public int ghostCombo;
    public int bonusTimer;
    public int turboTimer;
    public int shieldTimer;
    public int freezeTimer;
    public int score;
    public int extraLifeScore;
    public int level;
    public int lives;
    public int levelTime;
    public int difficulty;
    public int keyHintTime;
    /**
     * Row-major cells, with index = row * mapWidth + col, sized mapHeight * mapWidth by loadMap.
     */
    public byte[] mapData;
    public int mapVersion;
    public int mapWidth;
    public int mapHeight;
    public Object lock = new Object();
    /**
     * Ghost slots run 0 to 4, but ghostWait and ghostTarget have only four slots, so slot 4 never
     * has a wait or a target.
     */
    public final int[] ghostFacing = new int[5];
    public final int[] ghostCol = new int[5];
    public final int[] ghostRow = new int[5];
    public final int[] ghostMode = new int[5];
    public final int[] ghostWait = new int[4];
    public final int[] ghostStart = new int[5];
    public final int[] ghostTarget = new int[4];
    /**
     * Up to four value-2 cells with their 34-pixel boxes. Unused slots hold -1 and null.
     */
    public int[] bigDotCells = new int[4];
    public Rect[] bigDotRects = new Rect[4];
    /**
     * Row i of the three tables is one entry. Rows are kept in descending score order, and a score
     * of 0 ends the list.
     */
    public int[] scoreTable = new int[16];
    public int[] levelTable = new int[16];
    public long[] dateTable = new long[16];
    /**
     * Table row of the score recorded last, or -1 when none was recorded.
     */
    public int selectedRow = -1;
    public int speedSetting = 1;
    /**
     * Stack of pending events. It is also the monitor for every access to itself and to skipList.
     */
    public final Stack events;
    /**
     * Objects that nextEvent discards and queueEvent refuses, until clearStacks empties the list.
     */
    private Vector skipList;

    
    /**
     * Creates a new GameState and initializes the map.  
     * If saved state data is provided, it is restored; otherwise starts a fresh game level.
     * Also initializes the event stack and skip list.
     */
    public GameState(ByteArrayInputStream savedState)
    {
    	// The map must load first, because loadState compares the saved header with it and reads
    	// straight into mapData, whose length loadMap fixes.
    	loadMap();
        if (savedState == null || !loadState(savedState)) {
        	// A missing or mismatched record starts level 1 with 3 lives and score 0. The flags
        	// argument -1 clears every flag bit, and the map is not reloaded since it was just
        	// loaded.
        	startLevel(1, 3, 0, -1, 0, false);
        }else {
            // A restored map still needs its dot, big-dot and value-17 counts rebuilt.
            countCells();        	
        }        
        this.events = new Stack();
        this.skipList = new Vector();
    }

    /** The record loadState reads back: see loadState for the layout. */
    public final byte[] save()
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Fields go in this exact order: version, map header, raw map cells, game counters and
        // timers, per-ghost data, then a row count and 16 score rows. loadState must read them
        // back with the same widths and order.
        writeNumber(out, SAVE_VERSION, 2);
        writeNumber(out, this.mapVersion, 1);
        writeNumber(out, this.mapHeight, 1);
        writeNumber(out, this.mapWidth, 1);
        out.write(this.mapData, 0, this.mapData.length);
        writeNumber(out, this.flags, 4);
        writeNumber(out, this.score, 4);
        writeNumber(out, this.extraLifeScore, 4);
        writeNumber(out, this.level, 2);
        writeNumber(out, this.lives, 1);
        writeNumber(out, this.speedSetting, 1);
        writeNumber(out, this.difficulty, 2);
        writeNumber(out, this.levelTime, 4);
        writeNumber(out, this.powerTimer, 4);
        writeNumber(out, this.ghostCombo, 1);
        writeNumber(out, this.bonusTimer, 4);
        writeNumber(out, this.turboTimer, 4);
        writeNumber(out, this.shieldTimer, 4);
        writeNumber(out, this.freezeTimer, 4);
        for (int i = 0; i < 5; i++) {
            writeNumber(out, this.ghostMode[i], 1);
            writeNumber(out, this.ghostFacing[i], 1);
            writeNumber(out, this.ghostCol[i], 1);
            writeNumber(out, this.ghostRow[i], 1);
            writeNumber(out, this.ghostStart[i], 2);
            // Ghost 4 has no target or wait slot, so its record is 6 bytes against 12 for each
            // other ghost.
            if (4 != i) {
                writeNumber(out, this.ghostTarget[i], 2);
                writeNumber(out, this.ghostWait[i], 4);
            }
        }
        // Row count for loadState, which reads that many rows but keeps only the first 16.
        writeNumber(out, 16, 1);
        for (int row = 0; row < 16; row++) {
            writeNumber(out, this.scoreTable[row], 4);
            writeNumber(out, this.levelTable[row], 2);
            writeNumber(out, this.dateTable[row], 8);
        }
        return out.toByteArray();
    }

    private static void writeNumber(java.io.ByteArrayOutputStream out, long value, int bytes)
    {
        // Writes the low bytes of value, most significant first, e.g. 0x1234 with 2 bytes writes
        // 0x12 then 0x34. Higher bits are dropped.
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }

    public static int speedForSetting(int setting)
    {
        // Grows by 25% per setting above 1, e.g. setting 1 gives 51000 and setting 3 gives
        // 51000*150/100 = 76500.
        return 51000 * ((setting - 1) * 25 + 100) / 100;
    }

	private boolean loadState(ByteArrayInputStream savedState)
    {
		boolean loaded = false;
		
    	// On a version mismatch, false is returned with only the version bytes consumed, and the
    	// constructor then starts a new game.
    	if (SAVE_VERSION == (int)PacmanGame.readNumber(savedState, 2)) {		
			int mapver = (int)PacmanGame.readNumber(savedState, 1);
			int maph = (int)PacmanGame.readNumber(savedState, 1);
			int mapw = (int)PacmanGame.readNumber(savedState, 1);
			
			// The saved map must match the loaded asset in version and in both sizes, because its
			// cells are read raw into the existing buffer.
			if (mapver == this.mapVersion && maph == this.mapHeight && mapw == this.mapWidth) {
				savedState.read(this.mapData, 0, this.mapData.length);
				this.flags = (int)PacmanGame.readNumber(savedState, 4);
				this.score = (int)PacmanGame.readNumber(savedState, 4);
				this.extraLifeScore = (int)PacmanGame.readNumber(savedState, 4);
				this.level = (int)PacmanGame.readNumber(savedState, 2);
				this.lives = (int)PacmanGame.readNumber(savedState, 1);
				this.speedSetting = (int)PacmanGame.readNumber(savedState, 1);
				this.difficulty = (int)PacmanGame.readNumber(savedState, 2);
				this.levelTime = (int)PacmanGame.readNumber(savedState, 4);
				this.powerTimer = (int)PacmanGame.readNumber(savedState, 4);
				this.ghostCombo = (int)PacmanGame.readNumber(savedState, 1);
				this.bonusTimer = (int)PacmanGame.readNumber(savedState, 4);
				this.turboTimer = (int)PacmanGame.readNumber(savedState, 4);
				this.shieldTimer = (int)PacmanGame.readNumber(savedState, 4);
				this.freezeTimer = (int)PacmanGame.readNumber(savedState, 4);
				
				for (int i = 0; i < 5; i++) {
					this.ghostMode[i] = (int)PacmanGame.readNumber(savedState, 1);
					this.ghostFacing[i] = (int)PacmanGame.readNumber(savedState, 1);
					this.ghostCol[i] = (int)PacmanGame.readNumber(savedState, 1);
					this.ghostRow[i] = (int)PacmanGame.readNumber(savedState, 1);
					this.ghostStart[i] = (int)PacmanGame.readNumber(savedState, 2);					
					if (4 != i) {
						this.ghostTarget[i] = (int)PacmanGame.readNumber(savedState, 2);
						this.ghostWait[i] = (int)PacmanGame.readNumber(savedState, 4);
					}
				}

				// Rows past the 16th are still read so the stream stays aligned, then they are
				// dropped.
				int allTimeHigh = (int)PacmanGame.readNumber(savedState, 1);

				for(int row = 0; row < allTimeHigh; row++)
				{
					int points = (int)PacmanGame.readNumber(savedState, 4);
					int difficulty = (int)PacmanGame.readNumber(savedState, 2);
					long timestamp = PacmanGame.readNumber(savedState, 8);
					
					if (row < 16) {
						this.scoreTable[row] = points;
						this.levelTable[row] = difficulty;
						this.dateTable[row] = timestamp;					
					}
				}
				loaded = true;
			}
		}
		return loaded;
    }



    private void loadMap()
    {
        InputStream inStream = null;

        try
        {
            // Load map data
            inStream = GameUtils.openAsset("map1.bin");
            if (inStream == null) {
                // Error is not an Exception, so it escapes the catch below and reaches the caller.
                // The finally block still runs.
                throw new Error("map1.bin not found");
            }

            // Read map header and allocate data buffer
            this.mapVersion = inStream.read();
            this.mapHeight = inStream.read();
            this.mapWidth = inStream.read();

            int mapSize = this.mapHeight * this.mapWidth;
            // The buffer is reused when the size is unchanged, so a reload for a new level
            // overwrites the cells in place.
            if (this.mapData == null || mapSize != this.mapData.length) {
                this.mapData = new byte[mapSize];
            }

            // Read map cell data
            new DataInputStream(inStream).readFully(this.mapData);
            int leftDoorIndex = 0;
            int rightDoorIndex = 0;
            this.dotsTotal = 0;

            // Scan map for special entities (dots, doors, ghosts, starts)
            int idx = 0;
            for (int row = 0; row < this.mapHeight; ++row)
            {
                for (int col = 0; col < this.mapWidth; ++col)
                {
                    // Values 1 and 2 count toward dotsTotal and stay on the map. Marker cells are
                    // recorded and cleared to 0. Ghost targets 41 to 44 are set to 7 instead,
                    // which isBlocked treats as a wall. The gate cell 9 is recorded and kept.
                    switch (this.mapData[idx])
                    {
                        case 1:
                        case 2:
                        {
                            ++this.dotsTotal;
                            break;
                        }

                        case 25:
                        {
                            this.bonusRow = row;
                            this.bonusCell = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 9:
                        {
                            this.gateCol = col;
                            this.gateRow = row;
                            break;
                        }

                        case 26:
                        {
                            // A door in the left half sets doorCol, doorRow and the left index,
                            // e.g. width 28 gives columns 0 to 13. Any other door sets only
                            // doorCol2 and the right index.
                            if (col < this.mapWidth >> 1)
                            {
                                this.doorCol = col;
                                this.doorRow = row;
                                leftDoorIndex = idx;
                                this.mapData[idx] = 0;
                            }
                            else
                            {
                                this.doorCol2 = col;
                                rightDoorIndex = idx;
                                this.mapData[idx] = 0;
                            }
                            break;
                        }

                        case 30:
                        {
                            this.ghostStart[4] = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 31:
                        {
                            this.ghostStart[3] = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 32:
                        {
                            this.ghostStart[2] = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 33:
                        {
                            this.ghostStart[1] = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 34:
                        {
                            this.ghostStart[0] = idx;
                            this.mapData[idx] = 0;
                            break;
                        }

                        case 41:
                        {
                            this.ghostTarget[3] = idx;
                            this.mapData[idx] = 7;
                            break;
                        }

                        case 42:
                        {
                            this.ghostTarget[2] = idx;
                            this.mapData[idx] = 7;
                            break;
                        }

                        case 43:
                        {
                            this.ghostTarget[1] = idx;
                            this.mapData[idx] = 7;
                            break;
                        }

                        case 44:
                        {
                            this.ghostTarget[0] = idx;
                            this.mapData[idx] = 7;
                            break;
                        }
                    }
                    ++idx;
                }
            }

            // This is built after the scan because it needs every start, target and door index.
            // Subtracting or adding mapWidth selects the cell one row above or below a target.
            this.freeCells = new int[] { this.ghostStart[3], this.ghostTarget[3] - this.mapWidth, this.ghostTarget[2] - this.mapWidth, this.ghostTarget[1] + this.mapWidth, this.ghostTarget[0] + this.mapWidth, leftDoorIndex, rightDoorIndex };
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {}
            }
        }
    }

    /** Scans map cells to count dots and record the positions of type-2 cells. */
    private void countCells()
    {
        this.dotsLeft = 0;
        this.keysLeft = 0;

        int mapSize = this.mapHeight * this.mapWidth;
        int width = this.mapWidth;
        int index = 0;

        // Walk through all map cells
        for (int cellIndex = 0; cellIndex < mapSize; ++cellIndex)
        {
            byte cell = this.mapData[cellIndex];
            if (cell == 1)
            {
                ++this.dotsLeft;
            }
            else if (cell == 2)
            {
                this.bigDotCells[index] = cellIndex;
                // Cells are 17 pixels wide, and the 34-pixel box starts 8 pixels left of and above
                // the cell. For example, index 30 on a 28-wide map is column 2, row 1, so the box
                // starts at (26, 9).
                this.bigDotRects[index] = new Rect(cellIndex % width * 17 - 8, cellIndex / width * 17 - 8, 34, 34);
                ++this.dotsLeft;
                ++index;
            }
            else if (cell == 17)
            {
                ++this.keysLeft;
                // Each value-17 cell sets the hint time back to 30000.
                this.keyHintTime = 30000;
            }
        }

        // Clear unused slots
        for (; index < 4; ++index)
        {
            this.bigDotCells[index] = -1;
            this.bigDotRects[index] = null;
        }
    }

    /** Sets up a new level: position ghosts, reset timers, adjust difficulty, configure ghost waits. */
    public final void startLevel(int startLevel, int lives, int score, int flags, int extraFlags, boolean loadMap)
    {
        // A startLevel of 0 means level 1 with difficulty reset to 0. Otherwise a difficulty below
        // 2 rises to at least level - 1: difficulty 0 with startLevel 3 gives 2. A difficulty of 2
        // or more is left alone.
        int defaultDifficulty = startLevel == 0 ? 1 : 0;
        int newLevel = Math.max(1, startLevel);

        this.level = newLevel;

        if (defaultDifficulty != 0)
        {
            this.difficulty = 0;
        }
        else if (this.difficulty < 2)
        {
            this.difficulty = Math.max(this.difficulty, newLevel - 1);
        }

        this.lives = lives;
        this.score = score;

        // At a score of 25000 or more, the previous threshold is kept.
        if (score < 25000)
        {
            this.extraLifeScore = 25000;
        }

        // Clears the bits passed in flags, then adds bit 8 from level 100 up, or extraFlags below
        // it.
        this.setFlag(flags, false);
        this.addFlag(100 <= newLevel ? 8 : extraFlags);

        if (loadMap)
        {
            this.loadMap();
            this.turboTimer = 0;
            this.shieldTimer = 0;
            this.freezeTimer = 0;

            // Power-up timers are reset only on a map reload. The bonus timer gets 1800000 when
            // difficulty is below 2, and 0 otherwise.
            this.bonusTimer = this.difficulty < 2 ? 1800000 : 0;

            // testFlag(264) is true if bit 8 or bit 256 is set. Only when both are clear, at
            // difficulty 0, does the bonus cell get value 16.
            if (this.difficulty == 0 && !this.testFlag(264))
            {
                this.mapData[this.bonusCell] = 16;
            }
        }

        this.levelTime = 0;
        this.powerTimer = 0;
        this.ghostCombo = 0;
        // Must follow the map reload so the big-dot cells and counts reflect fresh cells.
        this.countCells();

        newLevel = this.level;
        int speedIndex;

        // A type-17 cell forces wait row 0. Otherwise difficulty selects the row, capped at 2.
        if (this.keysLeft > 0)
        {
            speedIndex = 0;
        }
        else
        {
            speedIndex = this.difficulty;
            speedIndex = Math.min(speedIndex, 2);
        }

        for(int i = 0; i < 5; i++)
        {
            int startIdx = this.ghostStart[i];
            this.ghostCol[i] = startIdx % this.mapWidth;
            this.ghostRow[i] = startIdx / this.mapWidth;

            switch (i)
            {
                case 0:
                {
                    this.ghostFacing[i] = 1;
                    this.ghostMode[i] = 1;
                    // Waits shrink by 600 per level above 1, with a floor of 1200 here and 600 for
                    // ghost 1; e.g. level 3 takes 1200 off. Ghosts 2 and 3 take the table value
                    // unchanged.
                    this.ghostWait[i] = Math.max(GameScreen2.ghost0WaitTimes[speedIndex] - (newLevel - 1 << 1) * 300, 1200);
                    break;
                }
                case 1:
                {
                    this.ghostFacing[i] = 1;
                    this.ghostMode[i] = 1;
                    this.ghostWait[i] = Math.max(GameScreen2.ghost1WaitTimes[speedIndex] - (newLevel - 1 << 1) * 300, 600);
                    break;
                }
                case 2:
                {
                    this.ghostFacing[i] = 2;
                    this.ghostMode[i] = 1;
                    this.ghostWait[i] = GameScreen2.ghost2WaitTimes[speedIndex];
                    break;
                }
                case 3:
                {
                    // Ghost 3 starts facing 0 or 3 at random, with mode 4 instead of 1.
                    this.ghostFacing[i] = PacmanGame.randomInt(2) == 0 ? 0 : 3;
                    this.ghostMode[i] = 4;
                    this.ghostWait[i] = GameScreen2.ghost3WaitTimes[speedIndex];                    
                    break;
                }
                // Slot 4 has no wait entry, because ghostWait has four slots.
                case 4:
                {
                	this.ghostFacing[i] = 0;
                	this.ghostMode[i] = 11;
                }
            }
        }
    }

    public final void setFlag(int flag, boolean enable)
    {
        if (enable)
        {
            this.flags |= flag;
        }
        else
        {
            // Clearing uses the complement, so setFlag(-1, false) clears every bit.
            this.flags &= ~flag;
        }
    }

    public final void pushEvent(Object obj)
    {
        // Unlike queueEvent, this pushes duplicates and skipped objects too. nextEvent discards
        // the skipped ones.
        synchronized (this.events)
        {
            this.events.push(obj);
        }
    }

    public final boolean isReady()
    {
        // True only for an untouched start: level at most 1, score 0 and levelTime 0.
        return this.level <= 1 && this.score == 0 && this.levelTime == 0;
    }

    public final boolean isBlocked(int col, int row, int direction, boolean passGate)
    {
        switch (direction)
        {
            case 0:
            {
                // Steps one cell in the direction (0 left, 1 up, 2 down, 3 right) with
                // wrap-around. Adding the size first keeps the remainder non-negative, so going
                // left from column 0 gives mapWidth - 1. Any other direction tests the current
                // cell.
                col = (this.mapWidth + col - 1) % this.mapWidth;
                break;
            }
            case 1:
            {
                row = (this.mapHeight + row - 1) % this.mapHeight;
                break;
            }
            case 2:
            {
                row = (row + 1) % this.mapHeight;
                break;
            }
            case 3:
            {
                col = (col + 1) % this.mapWidth;
                break;
            }
        }

        int mapIndex = this.mapWidth * row + col;
        byte cell = this.mapData[mapIndex];

        // Cells 3 to 10 block. When passGate is true, value 9 does not.
        return 3 <= cell && cell <= 10 && (!passGate || cell != 9);
    }

    /** Pops the most recent non-skipped event from the stack. Returns null if all are skipped. */
    public final Object nextEvent()
    {
        Object result;

        synchronized (this.events)
        {
            try
            {
                do
                {
                    // Skipped objects are popped and lost. The loop ends at the first object not
                    // on the skip list, or when the stack empties.
                    result = this.events.pop();
                }
                while (this.skipList.contains(result));
            }
            catch (EmptyStackException ex)
            {
                result = null;
            }
        }

        return result;
    }

    public final void queueEvent(Object obj)
    {
        synchronized (this.events)
        {
            // contains compares with equals, so an equal object that is already waiting or skipped
            // is not pushed again.
            if (!this.events.contains(obj) && !this.skipList.contains(obj))
            {
                this.events.push(obj);
            }
        }
    }

    public final boolean hasFlag(int flag)
    {
        // True only when every bit in flag is set, e.g. with flags 8, hasFlag(264) is false while
        // testFlag(264) is true.
        return flag == (this.flags & flag);
    }

    public final void clearStacks()
    {
        synchronized (this.events)
        {
            this.events.removeAllElements();
            this.skipList.removeAllElements();
        }
    }

    public final void removeEvent(Object obj)
    {
        synchronized (this.events)
        {
            // The object is not taken off the stack. nextEvent drops it when it is popped, and
            // queueEvent refuses it until clearStacks runs.
            this.skipList.addElement(obj);
        }
    }

    public final boolean testFlag(int flag)
    {
        return (this.flags & flag) != 0;
    }

    public final void toggleSound()
    {
        // Flips only the lowest bit, value 1.
        this.flags ^= 1;
    }

    public final void addFlag(int flag)
    {
        this.flags |= flag;
    }
}
