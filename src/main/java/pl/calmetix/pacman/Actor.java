package pl.calmetix.pacman;

// Moving maze actor: the player (index 4) or one of the ghosts (0-3).
//
// Positions are fixed-point: TILE_SZ units per tile, 500 units per pixel.
// advance() moves the actor, handles the tile it enters and, for ghosts,
// picks the next direction.
public final class Actor
 {
    /**
     * Fixed-point scale: one tile is 8500 units and one pixel is 500 units, so a tile is 17 pixels
     * wide. A position of 3*8500+4250 = 29750 is the centre of column 3, at pixel 59.
     */
    private static final int TILE_SZ = 8500;
    private static final int TILE_HALF = 4250;
    private static final int PLAYER_INDEX = 4;

    // Directions.
    private static final int WEST = 0;
    private static final int NORTH = 1;
    private static final int SOUTH = 2;
    private static final int EAST = 3;

    // Message code used to play a sound.
    private static final int MSG_SOUND = 17;

    // Ghost speed while the freeze timer runs.
    private static final int FROZEN_SPEED = 6375;

    // State flags.
    private static final int STATE_DOT = 0x100;
    private static final int STATE_PILL = 0x200;
    private static final int STATE_DOOR = 0x10000;

    // Parent game.
    private final GameScreen2 game;
    // Shared game state (maze grid, actor positions, timers).
    private final GameState maze;

    // 0-3 for the ghosts, 4 for the player.
    private final int index;

    // Current position in fixed-point units (TILE_SZ per tile, 500 per pixel).
    public int posX;
    public int posY;

    // Bounding rectangle in pixels for collision checks.
    public Rect bounds;

    /**
     * Scratch list of open directions filled by chooseDirection. Only the first count entries are
     * valid on each call.
     */
    private final int[] candidates = new int[4];

    // Set while this ghost shares tile and direction with a lower-index ghost,
    // then counts down. While positive, speed is halved.
    private int stallTimer;

    // Per-step flags, see hasFlag() and setFlag().
    private int stateFlags;

    public Actor(GameScreen2 game, int index) {
        this.game = game;
        this.maze = game.state;
        this.index = index;
        this.bounds = new Rect();

        reset(game.state);
    }

    /**
     * Works in tile units here, so the squares stay small. A 3-by-4 tile offset gives 25.
     */
    private static int distanceSquared(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0, dy = y1 - y0;
        return dx * dx + dy * dy;
    }

    public final void setFlag(int flag, boolean add) {
        if (add) {
            stateFlags |= flag;
        } else {
            stateFlags &= ~flag;
        }
    }

    public final int getTileY() {
        return maze.ghostRow[index];
    }

    public final int getTileX() {
        return maze.ghostCol[index];
    }

    // Returns the actor's current movement mode from the game state.
    public final int getMode() {
        return maze.ghostMode[index];
    }

    // True if the current movement mode is target.
    public final boolean isMode(int target) {
        return target == maze.ghostMode[index];
    }

    /**
     * Speed bonus used only for modes 3 and 4. The tunnel slowdown takes precedence over the
     * index-3 bonus.
     */
    private int adjustSpeed(
            int tileX, int tileY,
            int levelIndex, int baseSpeed) {
        // Here start is 5% of the base speed. A base of 100000 gives 5000.
        int start = GameScreen2.baseSpeeds[maze.speedSetting] * 5 / 100;

        // The tunnel is the doorRow row, left of or at doorCol, or right of or at doorCol2.
        boolean inTunnel = maze.doorRow == tileY
                && (tileX <= maze.doorCol || maze.doorCol2 <= tileX);
        boolean isBlinky = (index == 3);

        if (inTunnel) {
            // This averages with the small value, which roughly halves the speed. 75000 becomes
            // (75000+5000)>>1 = 40000.
            baseSpeed = (baseSpeed + start) >> 1;
        } else if (isBlinky) {
            // Level 5 gives a threshold of 22. Below 22 dotsLeft adds 2*start, and below 44 it
            // adds start. From level 17 on the threshold stays at 60.
            int threshold = (levelIndex <= 16) ? (levelIndex * 3 + 7) : 60;
            if (maze.dotsLeft < threshold) {
                baseSpeed += start << 1;
            } else if (maze.dotsLeft < (threshold << 1)) {
                baseSpeed += start;
            }
        }

        return baseSpeed;
    }

    // Approaches a target value, clamping so it doesn't overshoot.
    private static int approach(int current, int target, int delta) {
        // The value steps by delta without passing target. approach(1000, 4250, 3000) gives 4000,
        // and the next call gives 4250.
        if (current < target) {
            int y = current + delta;
            if (target < y)
                y = target;
            return y;
        }
        if (target < current) {
            int y = current - delta;
            if (y < target)
                y = target;
            return y;
        }
        return current;
    }

    // Moves the actor for dt milliseconds. wish is the player's requested
    // direction, phase the mode the actor should switch to.
    // Returns true if the maze contents changed.
    public final boolean advance(
            int dt, int wish, int phase) {
        // These values are cached from the state. Timers and position are written back only at the
        // end, so the order of the write-backs below matters.
        final GameState maze = this.maze;
        final GameScreen2 game = this.game;
        final int idx = index;

        final byte[] cells = maze.mapData;
        final int mapW = maze.mapWidth, mapH = maze.mapHeight;
        final int wpx = mapW * TILE_SZ,
                hpx = mapH * TILE_SZ;
        int score = maze.score;
        final int mode = getMode();
        final int tx = maze.ghostCol[idx];
        final int ty = maze.ghostRow[idx];
        int facing = maze.ghostFacing[idx];

        // Calculate actor speed based on level, mode, and entity type.
        int speed;
        // While freezeTimer runs, ghosts move at a fixed 6375 units per second whatever their mode
        // or level. Only mode-6 ghosts keep their normal speed.
        if (PLAYER_INDEX != idx
                && 6 != mode
                && 0 < maze.freezeTimer) {
            speed = (FROZEN_SPEED * dt / 1000);
        } else {
            // The table gives units per second, scaled by percent with integer truncation. It is
            // converted to a per-call step by dt below.
            speed = GameScreen2.baseSpeeds[this.maze.speedSetting];
            final int level = maze.level;
            if (level <= 3) {
                switch (mode) {
                    case 1:
                    case 2:
                    case 5:
                        speed = speed * 50 / 100; // 50%
                        break;
                    case 3:
                    case 4:
                        speed = adjustSpeed(tx, ty, level, speed * 75 / 100); // 75%
                        break;
                    case 6:
                        speed = speed * 150 / 100; // 150%
                        break;
                    case 11:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 71 / 100; // 71% while eating
                        } else {
                            speed = speed * 80 / 100; // 80%
                        }
                        break;
                    case 12:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 79 / 100; // 79% while eating
                        } else {
                            speed = speed * 90 / 100; // 90%
                        }
                        break;
                    default:
                        break;
                }
            } else if (level <= 9) {
                switch (mode) {
                    case 1:
                    case 2:
                    case 5:
                        speed = speed * 55 / 100; // 55%
                        break;
                    case 3:
                    case 4:
                        speed = adjustSpeed(tx, ty, level, speed * 85 / 100); // 85%
                        break;
                    case 6:
                        speed = speed * 150 / 100; // 150%
                        break;
                    case 11:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 79 / 100; // 79%
                        } else {
                            speed = speed * 90 / 100; // 90%
                        }
                        break;
                    case 12:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 83 / 100; // 83%
                        } else {
                            speed = speed * 95 / 100; // 95%
                        }
                        break;
                    default:
                        break;
                }
            } else if (level <= 19) {
                switch (mode) {
                    case 1:
                    case 2:
                    case 5:
                        speed = speed * 60 / 100; // 60%
                        break;
                    case 3:
                    case 4:
                        speed = adjustSpeed(tx, ty, level, speed * 95 / 100); // 95%
                        break;
                    case 6:
                        speed = speed * 150 / 100;
                        break;
                    case 11:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 87 / 100; // 87%
                        } else {
                            speed = speed * 100 / 100; // 100%
                        }
                        break;
                    case 12:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 87 / 100; // 87%
                        } else {
                            speed = speed * 100 / 100; // 100%
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (mode) {
                    case 1:
                    case 2:
                    case 5:
                        speed = speed * 60 / 100; // 60%
                        break;
                    case 3:
                    case 4:
                        speed = adjustSpeed(tx, ty, level, speed * 95 / 100); // 95%
                        break;
                    case 6:
                        speed = speed * 150 / 100;
                        break;
                    case 11:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 79 / 100; // 79%
                        } else {
                            speed = speed * 90 / 100; // 90%
                        }
                        break;
                    case 12:
                        if (0 != (stateFlags & (STATE_DOT | STATE_PILL))) {
                            speed = speed * 83 / 100; // 83%
                        } else {
                            speed = speed * 95 / 100; // 95%
                        }
                        break;
                    default:
                        break;
                }
            }
            // Applies on top of the level table whenever turboTimer runs. 90% of 100000 becomes
            // 135000.
            switch (mode) {
                case 11:
                case 12:
                    if (maze.turboTimer > 0) {
                        speed = speed * 150 / 100; // 150%
                    }
                    break;
                default:
                    break;
            }
            // At 100000 units/s and dt=20 ms the step is 2000 units, about 4 pixels.
            speed = speed * dt / 1000;
        }
        // Ghosts sharing tile and direction with a lower-index ghost slow down.
        if (PLAYER_INDEX != idx) {
            // The check looks only at lower indices, so ghost 0 is never slowed this way. Of two
            // stacked ghosts, only the higher index halves.
            int c = 0;
            for (int i = 0; i < idx; ++i) {
                int itx = maze.ghostCol[i];
                int ity = maze.ghostRow[i];
                int idir = maze.ghostFacing[i];
                if (itx == tx && ity == ty && idir == facing) {
                    c = 33;
                    break;
                }
            }
            // The timer counts calls, not milliseconds. After ghosts part, the halving lasts up to
            // 32 more calls.
            if (c == 0) {
                int prev = stallTimer;
                if (prev > 0)
                    c = prev - 1;
            }
            stallTimer = c;
            if (c > 0)
                speed >>= 1;
        }
        // The step is capped at one tile, so one call crosses at most one tile boundary. The wrap
        // arithmetic below also relies on speed <= TILE_SZ.
        if (speed < 0 || TILE_SZ < speed) {
            speed = TILE_SZ;
        }

        // Position the actor is aligned to on the current tile.
        final int dx = tx * TILE_SZ + (1 != mode && 2 != mode ? (6 == mode
                && (ty == maze.gateRow || ty == maze.gateRow - 1)
                && (tx == maze.gateCol || tx == maze.gateCol - 1) ? 0
                        : TILE_HALF)
                : 0);
        // Modes 1 and 2 align x to the tile's left edge, not its centre. Mode 6 does the same on
        // the 2x2 block ending at gateCol and gateRow. y always aligns to the row centre.
        final int dy = ty * TILE_SZ + TILE_HALF;
        // The player and mode 1 keep moving while aligning to the other axis.
        final boolean cornerCut = (PLAYER_INDEX == idx || 1 == mode);

        int x = posX, y = posY;
        int nextCol = tx, nextRow = ty;

        // Align to the cross axis, then advance along the current direction.
        boolean moving = true;
        switch (facing) {
            case WEST: {
                // Actors other than the player and mode 1 spend the step aligning. If alignment
                // completes in this step, they also advance along the heading by the distance just
                // used to align. Being 1000 units off gives a 1000-unit advance.
                if (y != dy) {
                    final int v = approach(y, dy, speed);
                    if (!cornerCut) {
                        moving = false;
                        if (v == dy) {
                            x -= Math.abs(y - v);
                        }
                    }
                    y = v;
                }
                if (moving) {
                    // Adding wpx keeps the left operand non-negative, so leaving column 0 wraps to
                    // the last column. With mapW=28 and x=2000, a step of 3000 gives 237000, which
                    // is column 27.
                    x = (x - speed + wpx) % wpx;
                    nextCol = x / TILE_SZ;
                }
                break;
            }
            case NORTH: {
                if (x != dx) {
                    final int v = approach(x, dx, speed);
                    if (!cornerCut) {
                        moving = false;
                        if (v == dx) {
                            y -= Math.abs(x - v);
                        }
                    }
                    x = v;
                }
                if (moving) {
                    y = (y - speed + hpx) % hpx;
                    nextRow = y / TILE_SZ;
                }
                break;
            }
            case SOUTH: {
                if (x != dx) {
                    final int v = approach(x, dx, speed);
                    if (!cornerCut) {
                        moving = false;
                        if (v == dx) {
                            y += Math.abs(x - v);
                        }
                    }
                    x = v;
                }
                if (moving) {
                    y = (y + speed) % hpx;
                    nextRow = y / TILE_SZ;
                }
                break;
            }
            case EAST: {
                if (y != dy) {
                    final int v = approach(y, dy, speed);
                    if (!cornerCut) {
                        moving = false;
                        if (v == dy) {
                            x += Math.abs(y - v);
                        }
                    }
                    y = v;
                }
                if (moving) {
                    x = (x + speed) % wpx;
                    nextCol = x / TILE_SZ;
                }
                break;
            }
            default:
                break;
        }

        // ---- Tile entry: look up maze grid and branch on contents ----
        final byte tile = cells[mapW * nextRow + nextCol];
        // Modes 2 and 6 may pass tile 9.
        final boolean passGate = (2 == mode) || (6 == mode);
        boolean changed;
        // Tiles 3 to 10 block movement. Tile 9 blocks except in modes 2 and 6.
        if (tile < 3 || tile > 10 || passGate && tile == 9) {
            changed = nextCol != tx || nextRow != ty;
            final int cx = nextCol * TILE_SZ + TILE_HALF;
            final int cy = nextRow * TILE_SZ + TILE_HALF;
            // isBlocked returning true means the way is closed, matching the wish and
            // candidate checks that require false. The actor stops at the centre when it just
            // entered a tile or faces a closed way.
            if (changed || maze.isBlocked(nextCol, nextRow, facing,
                    passGate)) {
                // Don't move past the tile centre.
                switch (facing) {
                    case WEST:
                        if (x < cx) {
                            x = cx;
                            game.app.stopEatingSound();
                        }
                        break;
                    case NORTH:
                        if (y < cy) {
                            y = cy;
                            game.app.stopEatingSound();
                        }
                        break;
                    case SOUTH:
                        if (y > cy) {
                            y = cy;
                            game.app.stopEatingSound();
                        }
                        break;
                    case EAST:
                        if (x > cx) {
                            x = cx;
                            game.app.stopEatingSound();
                        }
                        break;
                    default:
                        game.app.stopEatingSound();
                        break;
                }
            }
        } else {
            // Blocked: stay aligned on the current tile.
            x = dx;
            // Here changed is false, so no tile is consumed and ghosts do not re-plan this call.
            nextCol = tx;
            nextRow = ty;
            changed = false;
            y = dy;
            game.app.stopEatingSound();
        }

        // ---- Player interactions at the new tile ----
        boolean freeze;
        if (PLAYER_INDEX == idx) {
            int powerTimer = maze.powerTimer;
            int bonusTimer = maze.bonusTimer;
            int turboTimer = maze.turboTimer;
            int shieldTimer = maze.shieldTimer;
            int freezeTimer = maze.freezeTimer;
            int curMode = mode;

            // Turn to the wished direction when possible.
            if (wish < 4 && wish != facing
                    && !maze.isBlocked(nextCol, nextRow, wish, false)) {
                // Direction values of 4 and above mean no wish. The new heading is stored now, but
                // the position only follows it on the next call.
                facing = wish;
            }

            // Power pill timer; back to mode 11 when it runs out.
            if (12 == curMode) {
                // powerTimer keeps mode 12 alive. When it runs out the mode drops back to 11 and a
                // sound is posted once.
                powerTimer -= dt;
                if (powerTimer > 0) {
                    curMode = 12;
                } else {
                    powerTimer = 0;
                    curMode = 11;
                    game.app.post(MSG_SOUND, GameScreen2.pillEaten);
                }
            }

            // Bonus item timer; removes the item when it runs out.
            freeze = false;
            // bonusTimer is the bonus item's lifetime. On expiry, the item cell at index bonusCell
            // is cleared only if something is still there.
            if (bonusTimer > 0) {
                bonusTimer -= dt;
                if (0 >= bonusTimer) {
                    bonusTimer = 0;
                    if (0 != cells[maze.bonusCell]) {
                        cells[maze.bonusCell] = 0;
                        freeze = true;
                    }
                }
            }

            if (turboTimer > 0) {
                turboTimer -= dt;
                if (0 >= turboTimer) {
                    turboTimer = 0;
                    freeze = true;
                    game.app.post(MSG_SOUND, GameScreen2.turboEnd);
                }
            }
            if (shieldTimer > 0) {
                shieldTimer -= dt;
                if (0 >= shieldTimer) {
                    shieldTimer = 0;
                    freeze = true;
                    game.app.post(MSG_SOUND, GameScreen2.shieldEnd);
                }
            }
            if (freezeTimer > 0) {
                freezeTimer -= dt;
                if (0 >= freezeTimer) {
                    freezeTimer = 0;
                    freeze = true;
                    game.app.post(MSG_SOUND, GameScreen2.freezeEnd);
                }
            }

            // ---- Tile consumption and side-effect processing ----
            if (changed && (11 == curMode || 12 == curMode)) {
                // This runs at most once per tile entry, and only while the player is in mode 11
                // or 12. counter stays -1 unless a dot or pill was eaten.
                int counter = -1;
                // Clearing the eating flags each time a tile is entered ends the eating slowdown
                // after one tile without food.
                stateFlags &= ~(STATE_DOT | STATE_PILL);

                // Consume the tile.
                final int pos = maze.mapWidth * nextRow + nextCol;
                final byte cell = cells[pos];
                // The cell is cleared before the switch, so each item scores once.
                cells[pos] = 0;
                switch (cell) {
                    case 0:
                        game.app.stopEatingSound();
                        break;

                    case 1: {
                        score += 10;
                        // dotsLeft drops with every dot or pill, so counter rises by one per item
                        // eaten. It also feeds the index-3 speed thresholds.
                        counter = maze.dotsTotal - (--maze.dotsLeft);
                        stateFlags |= STATE_DOT;
                        PacmanGame app = game.app;
                        // Only the first dot after eatingSoundOn was cleared starts the looping
                        // eat sound.
                        if (!app.eatingSoundOn) {
                            if (!app.state.hasFlag(1) && app.sounds != null) {
                                app.sounds.play(9, -1);
                            }
                            app.eatingSoundOn = true;
                        }
                        break;
                    }

                    case 2: {
                        if (maze.hasFlag(1024)) {
                            powerTimer = 8*1000;
                        } else {
                            powerTimer = GameScreen2.antibioticDuration(maze);
                        }
                        // A pill whose timer comes out as zero or less still scores but starts no
                        // mode 12.
                        if (powerTimer > 0)
                            curMode = 12;
                        score += 50;
                        counter = maze.dotsTotal - (--maze.dotsLeft);
                        stateFlags |= STATE_PILL;
                        maze.ghostCombo = 0;
                        if (maze.dotsLeft > 0) {
                            game.app.post(MSG_SOUND, GameScreen2.antibioticPickup);
                        }
                        break;
                    }

                    case 11:
                        score += 100;
                        game.app.post(MSG_SOUND, GameScreen2.ghostEaten);
                        bonusTimer = 0;
                        freeze = true;
                        break;

                    case 17:
                        // Tile 17 decrements keysLeft and then scores like tile 16.
                        maze.keysLeft--;
                        //$FALL-THROUGH$
                    case 16:
                        score += 200;
                        maze.addFlag(8);
                        game.app.post(MSG_SOUND, GameScreen2.fruitEaten);
                        bonusTimer = 0;
                        freeze = true;
                        break;

                    case 18:
                        if (maze.hasFlag(2048)) {
                            // With the flag set, each power-up tile gives 1000 more points and
                            // lasts 15 s instead of 5 s.
                            score += 1300;
                            turboTimer = 15 * 1000;
                        } else {
                            score += 300;
                            turboTimer = 5 * 1000;
                        }
                        game.app.post(MSG_SOUND, GameScreen2.turboPickup);
                        bonusTimer = 0;
                        freeze = true;
                        break;

                    case 19:
                        if (maze.hasFlag(4096)) {
                            score += 1400;
                            shieldTimer = 15 * 1000;
                        } else {
                            score += 400;
                            shieldTimer = 5 * 1000;
                        }
                        game.app.post(MSG_SOUND, GameScreen2.shieldPickup);
                        bonusTimer = 0;
                        freeze = true;
                        break;

                    case 20:
                        if (maze.hasFlag(8192)) {
                            score += 1500;
                            freezeTimer = 15 * 1000;
                        } else {
                            score += 500;
                            freezeTimer = 5 * 1000;
                        }
                        game.app.post(MSG_SOUND, GameScreen2.freezePickup);
                        freeze = true;
                        bonusTimer = 0;
                        break;

                    default:
                        break;
                }

                // A bonus item appears at the 70th and 170th eaten dot.
                if (170 == counter || 70 == counter) {
                    // Only at counts 70 and 170. If difficulty is below 2 and flag 264 is off, the
                    // item is always 16. Otherwise 16 comes only at 170 with flag 264 off, unless
                    // the level is 100.
                    final boolean baseBonus = maze.difficulty < 2;
                    final boolean flip = maze.testFlag(264);
                    int bonusType = 0;
                    if (baseBonus && !flip)
                        bonusType = 16;
                    else if (170 == counter && !flip && 100 != maze.level)
                        bonusType = 16;
                    if (0 == bonusType) {
                        // The rolls are made in turn. At level 5 or above with all three timers
                        // idle, the odds are 1/3 for 18, 2/9 for 19, 4/27 for 20 and 8/27 for 11.
                        if (3 <= maze.level && turboTimer <= 0 && 0 == PacmanGame.randomInt(3)) {
                            bonusType = 18;
                        } else if (4 <= maze.level && shieldTimer <= 0 && 0 == PacmanGame.randomInt(3)) {
                            bonusType = 19;
                        } else if (5 <= maze.level && freezeTimer <= 0 && 0 == PacmanGame.randomInt(3)) {
                            bonusType = 20;
                        } else {
                            bonusType = 11;
                        }
                    }
                    cells[maze.bonusCell] = (byte) bonusType;
                    freeze = true;
                    // The lifetime follows difficulty alone. An item drawn at random still stays
                    // 30 minutes when difficulty is below 2.
                    bonusTimer = baseBonus ? (30 * 60 * 1000) : (10 * 1000);
                }
            }
            // Write back timers (cached locally during processing)
            maze.powerTimer = powerTimer;
            // These must be written before the score commit below, which is skipped for phases 7
            // and 13.
            maze.bonusTimer = bonusTimer;
            maze.turboTimer = turboTimer;
            maze.shieldTimer = shieldTimer;
            maze.freezeTimer = freezeTimer;

            // The player's mode comes only from its own timers. The incoming phase is overwritten.
            phase = curMode;
        } else {
            // ---- Ghost AI: determine if direction change is needed at tile boundary ----
            int waitTime = maze.ghostWait[index];
            int nextMode;
            // ghostWait is a wait timer in ms. While above zero it forces mode 1. A value of -1,
            // or any negative, means no wait and is left untouched.
            if (waitTime >= 0) {
                waitTime -= dt;
                if (waitTime > 0) {
                    nextMode = 1;
                } else {
                    waitTime = 0;
                    nextMode = mode;
                }
            } else {
                nextMode = mode;
            }
            switch (nextMode) {
                case 1:
                    if (changed) {
                        if (waitTime <= 0) {
                            // The wait ends on the row below gateRow, where mode 1 turns into
                            // mode 2.
                            if (nextRow == maze.gateRow + 1) {
                                nextMode = 2;
                            }
                            waitTime = 0;
                        }
                        facing = chooseDirection(nextCol, nextRow, facing, nextMode);
                    }
                    break;
                case 2:
                    if (changed) {
                        // This reads the tile before the move (tx, ty), not the entered one. On
                        // tile 9 the ghost leaves west or east at random and takes the requested
                        // phase.
                        if (9 == cells[maze.mapWidth * ty + tx]) {
                            facing = (PacmanGame.randomInt(2) == 0) ? WEST : EAST;
                            waitTime = -1;
                            nextMode = phase;
                        } else {
                            facing = chooseDirection(nextCol, nextRow, facing, nextMode);
                        }
                    }
                    break;
                case 3:
                case 4:
                    if (!changed && nextMode == phase)
                        break;
                    // A phase change reverses the ghost immediately, even mid-tile. Otherwise it
                    // only re-plans on entering a new tile.
                    if (nextMode != phase) {
                        // Reverse when switching mode.
                        facing = GameScreen2.oppositeDirection(facing);
                        nextMode = phase;
                    }
                    facing = chooseDirection(nextCol, nextRow, facing, nextMode);
                    break;
                case 5:
                    if (!changed && nextMode == phase)
                        break;
                    // Switching out of mode 5 takes the new phase without reversing.
                    nextMode = phase;
                    facing = chooseDirection(nextCol, nextRow, facing, nextMode);
                    break;
                case 6:
                    // On reaching tile 9, switch to mode 1 with a short wait.
                    if (changed) {
                        if (9 == cells[maze.mapWidth * ty + tx]) {
                            nextMode = 1;
                            // The ghost waits 300 ms in mode 1 on tile 9.
                            waitTime = 300;
                            stateFlags |= STATE_DOOR;
                        } else {
                            facing = chooseDirection(nextCol, nextRow, facing, nextMode);
                        }
                    }
                    break;
                default:
                    break;
            }

            maze.ghostWait[index] = waitTime;
            // A requested phase 7 overrides whatever the AI chose.
            if (7 != phase) {
                phase = nextMode;
            }
            freeze = false;
        }
        // Flag 1 marks that a new tile was entered in this call.
        setFlag(0x1, changed);

        // In phases 7 and 13 the position, facing and score are not committed. Only the mode
        // change below is applied.
        if (phase != 13 && phase != 7) {
            maze.score = score;
            // Only one life is added per call. A score jump across two thresholds grants the
            // second life on a later call.
            if (maze.extraLifeScore <= score) {
                maze.lives++;
                maze.extraLifeScore += 25 * 1000;
                game.app.post(MSG_SOUND, GameScreen2.extraLife);
            }
            maze.ghostCol[idx] = nextCol;
            maze.ghostRow[idx] = nextRow;
            maze.ghostFacing[idx] = facing;
            posX = x;
            posY = y;
            // The bounds are re-centred on the new position in pixels, keeping their size.
            bounds.x = x / 500 - (bounds.width >> 1);
            bounds.y = y / 500 - (bounds.height >> 1);
        }
        if (phase != mode)
            setMode(phase);
        return freeze;
    }

    /**
     * The result is always a direction 0-3. With no open candidate, the current direction is
     * returned.
     */
    private int chooseDirection(
            int tileX, int tileY,
            int currentDir, int mode) {
        final int reverse = GameScreen2.oppositeDirection(currentDir);
        int dir = currentDir;
        final GameState state = maze;

        // In mode 1 the ghost keeps its heading while open and reverses only when isBlocked reports
        // it closed.
        if (1 == mode) {
            // Mode 1 only ever reverses.
            if (state.isBlocked(tileX, tileY, currentDir, false))
                dir = reverse;
        } else {
            int count = 0;
            final boolean passGate = 2 == mode || 6 == mode;

            // Collect open directions into the candidates array.
            if (2 == mode) {
                // Mode 2 may reverse. All other modes exclude the reverse direction.
                for (int i = 0; i < 4; ++i) {
                    if (!state.isBlocked(tileX, tileY, i, passGate)) {
                        candidates[count++] = i;
                    }
                }
            } else {
                // On the row above gateRow, these modes never choose north.
                int obsRow = state.gateRow - 1;
                // Exclude reversing.
                for (int i = 0; i < 4; ++i) {
                    if (i == reverse)
                        continue;
                    // No turning north on this row.
                    if (obsRow == tileY && NORTH == i) {
                        continue;
                    }
                    if (!state.isBlocked(tileX, tileY, i, passGate)) {
                        candidates[count++] = i;
                    }
                }
            }

            // A single candidate is taken without computing a target.
            if (1 < count) {
                int targetX = 0;
                int targetY = 0;
                boolean hasTarget = false;
                switch (mode) {
                    case 2: {
                        // Tile positions are stored as row*mapWidth+col. Index 29 with mapWidth 28
                        // is column 1, row 1.
                        int cell = state.ghostStart[3];
                        targetX = cell % state.mapWidth;
                        targetY = cell / state.mapWidth;
                        hasTarget = true;
                        break;
                    }
                    case 3: { // Chase: target depends on the ghost.
                        final int bx = state.ghostCol[PLAYER_INDEX];
                        final int by = state.ghostRow[PLAYER_INDEX];
                        targetX = bx;
                        targetY = by;
                        switch (index) {
                            case 0: { // The player, or its own target tile when within 8 tiles.
                                int alert = 64;
                                // A squared distance of 64 or less means within 8 tiles. A
                                // distance of (6,6) gives 72, which is still outside.
                                if (distanceSquared(tileX, tileY, bx, by) <= alert) {
                                    int cell = state.ghostTarget[index];
                                    targetX = cell % state.mapWidth;
                                    targetY = cell / state.mapWidth;
                                }
                                hasTarget = true;
                                break;
                            }
                            case 1: { // 2 tiles ahead of the player.
                                // With the player at (10,10) facing east the point is (12,10).
                                // With ghost 3 at (8,14) the target is (16,6). Targets may lie off
                                // the maze, since only distances are used.
                                switch (state.ghostFacing[PLAYER_INDEX]) {
                                    case WEST:
                                        targetX -= 2;
                                        break;
                                    case NORTH:
                                        targetY -= 2;
                                        break;
                                    case SOUTH:
                                        targetY += 2;
                                        break;
                                    case EAST:
                                        targetX += 2;
                                        break;
                                    default:
                                        break;
                                }
                                // Double the vector from ghost 3 to that point.
                                targetX += (targetX - state.ghostCol[3]);
                                targetY += (targetY - state.ghostRow[3]);
                                hasTarget = true;
                                break;
                            }
                            case 2: { // 4 tiles ahead of the player.
                                switch (state.ghostFacing[PLAYER_INDEX]) {
                                    case WEST:
                                        targetX -= 4;
                                        break;
                                    case NORTH:
                                        targetY -= 4;
                                        break;
                                    case SOUTH:
                                        targetY += 4;
                                        break;
                                    case EAST:
                                        targetX += 4;
                                        break;
                                    default:
                                        break;
                                }
                                hasTarget = true;
                                break;
                            }
                            case 3: // The player's tile.
                                hasTarget = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 4:
                    case 5: { // The ghost's own target tile.
                        int cell = state.ghostTarget[index];
                        targetX = cell % state.mapWidth;
                        targetY = cell / state.mapWidth;
                        hasTarget = true;
                        break;
                    }
                    case 6: {
                        int cell = state.ghostStart[2];
                        targetX = cell % state.mapWidth;
                        targetY = cell / state.mapWidth;
                        hasTarget = true;
                        break;
                    }
                    default:
                        break;
                }
                // Mode 5 always picks at random among the candidates, so the target read for it is
                // not used.
                if (5 == mode || !hasTarget) {
                    // Random choice among open directions.
                    dir = candidates[PacmanGame.randomInt(count)];
                } else {
                    // Choose the direction minimizing distance to target.
                    int minDist = 0x7fffffff;
                    // The comparison is strict, so ties go to the earliest candidate in the order
                    // west, north, south, east.
                    for (int i = 0; i < count; ++i) {
                        int testX, testY;
                        switch (candidates[i]) {
                            case WEST:
                                testX = tileX - 1;
                                testY = tileY;
                                break;
                            case NORTH:
                                testX = tileX;
                                testY = tileY - 1;
                                break;
                            case SOUTH:
                                testX = tileX;
                                testY = tileY + 1;
                                break;
                            case EAST:
                                testX = tileX + 1;
                                testY = tileY;
                                break;
                            default:
                                continue;
                        }
                        int dist = distanceSquared(testX, testY, targetX, targetY);
                        if (dist < minDist) {
                            minDist = dist;
                            dir = candidates[i];
                        }
                    }
                }

            } else if (0 < count) {
                // With exactly one open direction the ghost takes it, even in mode 5.
                dir = candidates[0];
            }
        }
        return dir;
    }

    // Initialise (or reset) the actor to its position in the game state.
    public final void reset(GameState state) {
        // Start half a tile further right when the state asks for it, except in modes 1 and 2.
        final int index = this.index;
        int x = state.ghostCol[index];
        int y = state.ghostRow[index];
        int startScore = state.ghostMode[index];
        // Modes 1 and 2 start on the tile's left edge, matching the alignment used in advance.
        if (0 < state.levelTime && 1 != startScore && 2 != startScore) {
            this.posX = (x * TILE_SZ + TILE_HALF);
        } else {
            this.posX = (x * TILE_SZ);
        }
        this.posY = (y * TILE_SZ + TILE_HALF);
        // 30x30-pixel box centred on the start position. Column 13 centre is 114750 units, 229 px,
        // so the box x is 214.
        bounds.set(posX / 500 - 15, posY / 500 - 15, 30, 30);

        stateFlags = 0;
    }

    // Returns the actor's facing direction from the game state.
    public final int getDirection() {
        return maze.ghostFacing[index];
    }

    // Sets the actor's movement mode in the game state.
    public final void setMode(int mode) {
        maze.ghostMode[index] = mode;
    }

    // True if all bits of flag are set in stateFlags.
    public final boolean hasFlag(int flag) {
        return flag == (stateFlags & flag);
    }
}
