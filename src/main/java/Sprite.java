import javax.microedition.lcdui.Graphics;

/**
 * Type values handled here: 5 spawns fighters, 6 and 0x20008 are cycling hazards (damage and push),
 * 9 a pressure switch, 10 a rope, 11 and 12 decorations and effects, 15 a pickup, 19 a toggled
 * prop, 20 a plain animated sprite, 0x3000D a flying enemy, 0x40001 the player, 0x70002 an enemy
 * fighter, and 0x80010 to 0x80012 trigger areas that all carry bit 0x80000.
 */
final class Sprite {

    /** World position in fixed point: pixel * 256 */
    int posX;
    /**
     * Same fixed point as posX; the tile row is posY >> 12, and standing sprites rest at row *
     * 4096 + 3840, just above the next row.
     */
    int posY;

    /** Offset applied by the current frame's motion record */
    int deltaX;
    /**
     * Only kept while flag 0x2000000 is set: updateOffset removes the old delta before adding the
     * new one, so the position always carries exactly one frame's offset; setSequence and a
     * sequence wrap reset it to zero.
     */
    int deltaY;

    int speed;

    /** Sprite type */
    int type;

    /** Bit 0: mirrored horizontally, bit 1: mirrored vertically, plus behaviour bits */
    int flags;

    /**
     * Loaded from init[0] for types 5, 6, 0x20008 and 19; for fighters updatePatrol treats -2 as a
     * marker that keeps the high flag bits set, which updateSummon applies to the fighters it
     * spawns.
     */
    int param;

    /** 15 while the sprite is inside the view, bit 0 when it is close to the player */
    int collisionFlags;

    /**
     * Written only by saveState into slot 0; loadState does not read it back.
     */
    int index;

    /** Type-specific state machine value */
    int state;

    /** Type-specific countdown or sub-state */
    int timer;

    /**
     * For fighters this is hit points capped by maxHealth; type 5 uses it as the number of spawns
     * left and type 0x80010 as the number of entries still to ignore.
     */
    int health;

    /** Animation data for this sprite */
    SpriteSheet anim;

    /** Active sequence within the sheet */
    int sequence;

    /** Current frame index within the sequence */
    int frame;

    /** Tick counter within the current frame */
    int frameTick;

    /** Cached collision box: [left, top, right, bottom] */
    int[] bounds;

    /** Type-specific persistent data */
    int[] vars;

    /** Paired sprite */
    Sprite partner;

    /** The camera sprite */
    static Sprite camera;

    /** The player-controlled sprite */
    static Sprite player;

    /** Nearest fighter on the player's back side */
    static Sprite leftNeighbor;

    /** Nearest fighter on the player's front side */
    static Sprite rightNeighbor;

    static boolean playerActive = false;

    /**
     * Set every tick by a falling flying enemy (state 4); updateMovement clears it once the
     * player's current sequence ends and then calls wakeNearby.
     */
    static boolean wakeRequested = false;

    /**
     * Combo log indexed by actionIndex: setAction stores the move kind at its slot and writes 0 to
     * the next slot, so slots 0..2 plus one terminator fit in four entries.
     */
    static int[] actionLog = new int[4];
    /**
     * -1 means no combo in progress; a value of 1 or more makes isActionAllowed, pickAttack and
     * tryFollowUp refuse, so enemies do not start attacks mid-combo.
     */
    static int actionIndex;
    /**
     * True when the queued state differs from the current stance; updateAi then marks the current
     * log slot with 1 when the next move may chain.
     */
    static boolean actionPending;
    /**
     * Bit mask of extra moves: bit 2 uppercut from a crouch, 4 and 8 the branches chosen by
     * pickByMask, 0x10 the finisher on a stunned enemy, 0x40 the grab in updateEnemy.
     */
    static int optionMask = 1;
    /**
     * Counts consecutive setAction calls of kind 5, as pushCount does for kind 6; at 5 or more,
     * with hints enabled, considerAssist makes the enemy counter regardless of chance.
     */
    static int stuckCount;
    static int pushCount;
    /**
     * Short debounce shared by updateAi and updateMovement: set to 5 when a move starts, counted
     * down while idle, and zeroed by setAction.
     */
    static int waitTimer;
    /**
     * Decremented once per player tick in updatePlayer; enemies skip updateFollow attacks while it
     * is positive and reset it to 6 after each attack ends.
     */
    static int cooldown;

    /**
     * Sine table for whole degrees 0..180 read by sinOf and cosOf; callers multiply by the result
     * and shift right by 8, so entries carry 8 fraction bits. It must be filled before any rope or
     * angle code runs.
     */
    static short[] sineTable = null;

    /**
     * Leaves every field zero or null, including bounds, which computeBounds allocates on first
     * use.
     */
    Sprite() {
    }

    /**
     * Sheets live in GameCanvasScreen.playSheets; a negative index gives null, and paint,
     * advanceFrame and computeBounds then skip the sprite.
     */
    static final SpriteSheet getAnimation(int i) {
        if (i < 0) {
            return null;
        }
        // No upper bound check here, so the index must be within playSheets.
        return GameCanvasScreen.playSheets[i];
    }

    /**
     * Converts the spawn pixel position to fixed point, reads the type-specific init layout, and
     * registers the sprite with GameCanvasScreen.registerSprite at the end; only the type 11 early
     * return skips registration.
     */
    Sprite(int type, int animIndex, int spawnPixelX, int spawnPixelY, int[] init) {
        posX = spawnPixelX << 8;
        posY = spawnPixelY << 8;
        speed = GameCanvasScreen.scriptRunning == 0 ? 1 : 2;
        this.type = type;
        anim = getAnimation(animIndex);
        bounds = new int[4];
        switch (this.type) {
            case 5:
                // Type 5 copies init[1..] into vars, so vars[i] equals init[i + 1]; updateSummon
                // and onScriptCommand later pass this same array as the init of the fighters they
                // spawn.
                param = init[0];
                vars = new int[init.length - 1];
                for (int i = 1; i < init.length; i++) {
                    vars[i - 1] = init[i];
                }
                // A negative frameTick stops advanceFrame and makes paint use the static drawing
                // paths.
                frameTick = -1;
                // A negative vars[4] means a delayed summoner: its magnitude goes to timer, later
                // handed to runScriptCommand when the spawn count runs out, and the sprite starts in
                // state 1, waiting for onScriptCommand to arm it.
                if (vars[4] < 0) {
                    timer = -vars[4];
                    vars[4] = 0;
                    state = 1;
                    // Sets bits 30 and 31; bit 30 (0x40000000) lets pickTargets count the sprite
                    // as a neighbour even when it is not near the player.
                    flags |= 0xc0000000;
                    break;
                }
                state = 0;
                break;
            case 6:
            case 0x20008:
                // Both hazard types share the data layout read by initFromData; they differ only
                // in applyCollisions, where 6 damages and 0x20008 pushes or crushes.
                initFromData(init);
                break;
            case 9:
                // Pressure switch: vars[0] is the action id, vars[1] the mode (2 selects the
                // alternate action arguments) and vars[2] the release delay in ticks.
                vars = new int[4];
                vars[0] = init[0];
                vars[1] = init[1];
                vars[2] = init[2];
                state = 0;
                timer = -1;
                sequence = -1;
                // With sequence and frameTick both -1, paint draws the single part frame; vars[1]
                // * 2 + state picks the released or pressed picture of that mode.
                frame = (vars[1] << 1) + state;
                frameTick = -1;
                speed = 1;
                break;
            case 10:
                // Rope layout: vars[0] length in links, vars[1] the link the player holds (7 until
                // grabbed), vars[2] angular velocity, vars[3] angle in 1/256 degrees; timer
                // remembers the sign of the angle for damping.
                vars = new int[6];
                vars[0] = init[0];
                vars[1] = 7;
                vars[2] = 0;
                vars[3] = init[1] << 8;
                // Bit 0 of init[2] selects a rope that hangs straight down (0x400000); such ropes
                // never swing and draw with paintRows' vertical path.
                if ((init[2] & 1) != 0) {
                    flags |= 0x400000;
                }
                state = 0;
                timer = 1;
                frameTick = -1;
                break;
            case 11: {
                // Sheet indexes above 12 make the constructor return before registerSprite, so such
                // decorations are never registered.
                if (init[0] > 12) {
                    return;
                }
                anim = getAnimation(init[0]);
                boolean fixedFrame = false;
                // Both init[1] and init[2] negative selects an animated decoration: init[3] is the
                // sequence and init[4] the start frame, and a clear bit 0 in init[5] freezes it
                // with 0x20000000, which advanceFrame honours.
                if (init[1] < 0 && init[2] < 0) {
                    setSequence(init[3]);
                    frame = init[4];
                    if ((init[5] & 1) == 0) {
                        flags |= 0x20000000;
                        fixedFrame = true;
                    }
                } else {
                    // Otherwise init[1] and init[2] name a static sequence or part frame, drawn
                    // without ticking because frameTick is -1.
                    sequence = init[1];
                    frame = init[2];
                    frameTick = -1;
                    fixedFrame = true;
                }
                // Bits 1 and 2 of init[5] map to the horizontal and vertical mirror bits.
                if ((init[5] & 2) != 0) {
                    flags |= 1;
                }
                if ((init[5] & 4) != 0) {
                    flags |= 2;
                }
                if (fixedFrame && GameCanvasScreen.scriptRunning == 0) {
                    speed = -1;
                } else if (GameCanvasScreen.scriptRunning == 0) {
                    speed = 0;
                } else {
                    speed = 3;
                }
                flags |= 0x20;
                break;
            }
            case 12:
                state = 0;
                timer = 0;
                // Effects may be created with a null init, leaving sequence 0 and flags 0;
                // spawnEffects and others pass {sequence, flags, speed}.
                if (init != null) {
                    setSequence(init[0]);
                    flags |= init[1];
                    speed = init[2];
                }
                break;
            case 15:
                // Pickup: timer holds the kind from init[0]; only kinds 0..2 get a start sequence,
                // kind 0 refills the player in updatePickup and kind 2 latches once.
                vars = new int[2];
                vars[0] = init[1];
                vars[1] = init[2];
                timer = init[0];
                if (timer < 3) {
                    state = 0;
                    setSequence(timer);
                }
                speed = 1;
                break;
            case 19:
                param = init[0];
                frameTick = -1;
                sequence = -1;
                frame = init[1];
                if (init[2] == 0) {
                    // 0x20800000: the frozen-frame bit plus 0x800000, which hides the prop in
                    // paintSprite until onScriptCommand clears it.
                    flags = 0x20800000;
                }
                speed = 1;
                break;
            case 0x3000D:
                // Flying enemy: two hits to destroy, bit 30 set so it can be a neighbour; vars[3]
                // keeps the spawn Y as its resting height, and vars[4] gets the resting X when it
                // starts to chase.
                speed = 1;
                health = 2;
                flags = 0x40000000;
                if (init[0] == 1) {
                    flags |= 1;
                }
                vars = new int[5];
                vars[3] = posY;
                // Data distances are scaled like sheet offsets: shift to fixed point, then
                // multiply by 8/5; for example 10 becomes 2560 * 8 / 5 = 4096, one tile.
                vars[1] = (init[1] << 8) * 8 / 5;
                vars[2] = (init[2] << 8) * 8 / 5;
                state = 0;
                break;
            case 0x40001:
                // The player: 15 vars, double speed, and flags 0xC2000000, the two high bits plus
                // the motion-offset bit 0x2000000.
                vars = new int[15];
                speed = 2;
                flags = 0xC2000000;
                break;
            case 0x70002:
                speed = 1;
                // Enemy fighter: vars[3] and vars[4] are the patrol limits, vars[5] and vars[6]
                // the pauses at the left and right ends, vars[8] the kind (1 + init[5] % 10),
                // vars[12] the counter chance, vars[13] the attack chance, vars[15] the sight
                // range, and vars[16], vars[17] the step chances.
                vars = new int[18];
                vars[3] = (init[0] << 8) * 8 / 5;
                vars[4] = (init[1] << 8) * 8 / 5;
                vars[5] = init[2];
                vars[6] = init[3];
                vars[7] = init[4] >> 1;
                vars[8] = 1 + init[5] % 10;
                vars[12] = init[6];
                vars[13] = init[7];
                // init[8] packs two percentages: 2030 gives vars[16] = 30 (forward step) and
                // vars[17] = 20 (back step).
                vars[16] = init[8] % 100;
                vars[17] = init[8] / 100;
                // An init[5] above 10 selects the shorter sight range 12800 (50 pixels) instead of
                // 38400 (150 pixels).
                if (init[5] > 10) {
                    vars[15] = 12800;
                } else {
                    vars[15] = 38400;
                }
                // maxHealth reads vars[8], so the kind must be stored before this line.
                health = maxHealth();
                // Swapping keeps vars[3] as the lower X limit, which updatePatrol relies on when
                // it walks between them.
                if (vars[3] > vars[4]) {
                    int tmp = vars[3];
                    vars[3] = vars[4];
                    vars[4] = tmp;
                }
                // 0x2000000 makes the walk sequences move the enemy through their motion records;
                // bit 0 of init[4] sets the initial facing.
                flags = 0x2000000;
                if ((init[4] & 1) != 0) {
                    flags |= 1;
                }
                vars[7] = 0;
                // alignToFloorRow only acts while vars[0] is 0, which holds here because vars was
                // just allocated.
                alignToFloorRow();
                setSequence(0);
                // Patrol with timer 4 first decides the walking direction from the facing bit.
                state = 1;
                timer = 4;
                // updatePatrol compares vars[11] with posY and collapses the patrol limits to the
                // current X once the enemy has ended up on another row.
                vars[11] = posY;
                break;
            case 0x80010:
                // Trigger area: vars[0], vars[1] are the far corner in world units, vars[2] the
                // action id (600 hurts, 254 also moves the camera, 255 is held off while enemies
                // are near), vars[3] its argument, vars[4] a request to removeSprite.
                vars = new int[5];
                vars[0] = posX + (init[0] << 8) * 8 / 5;
                vars[1] = posY + (init[1] << 8) * 8 / 5;
                timer = 0;
                vars[2] = init[2];
                vars[3] = init[3];
                vars[4] = init[4];
                // A mode of 2 is stored as 1 plus flag 0x100000, which makes updateTriggerArea wait
                // while hints are off.
                if (vars[4] == 2) {
                    vars[4] = 1;
                    flags |= 0x100000;
                }
                break;
            case 0x80011:
                vars = new int[6];
                vars[0] = posX + (init[0] << 8) * 8 / 5;
                vars[1] = posY + (init[1] << 8) * 8 / 5;
                timer = 0;
                // These two values are scaled by 8/5 without the fixed-point shift; they are
                // handed unchanged to GameCanvasScreen.setCheckpoint.
                vars[2] = init[2] * 8 / 5;
                vars[3] = init[3] * 8 / 5;
                // vars[5] is the direction mode read by updateCheckpointArea, and vars[4] the last
                // argument to setCheckpoint.
                vars[5] = init[4];
                vars[4] = init[5];
                break;
            case 0x80012:
                vars = new int[5];
                // Banner area: the original spawn point is kept in vars[2] and vars[3] for drawing
                // the marker, the area is moved by init[0], init[1], and its far corner is placed
                // relative to the moved position.
                vars[2] = posX;
                vars[3] = posY;
                posX += (init[0] << 8) * 8 / 5;
                posY += (init[1] << 8) * 8 / 5;
                vars[0] = posX + (init[2] << 8) * 8 / 5;
                vars[1] = posY + (init[3] << 8) * 8 / 5;
                timer = 0;
                // A negative sequence leaves the area without a sheet, so only the area logic
                // runs; vars[4] is the banner to show, and a negative value shows none.
                if (init[4] < 0) {
                    anim = null;
                } else {
                    flags |= 0x20;
                    setSequence(init[4]);
                }
                vars[4] = init[5];
                break;
            default:
                break;
        }
        GameCanvasScreen.registerSprite(this);
    }

    /**
     * Reads the hazard layout: args[0] param, [1] the sheet row whose four sequences are on, in,
     * off and out, [2] the start state, [3] and [4] the on and off durations, [5] a phase offset,
     * [6] the repeat count and [7] the spacing between copies.
     */
    private final void initFromData(int[] args) {
        vars = new int[9];
        param = args[0];
        vars[4] = args[1];
        state = args[2];
        vars[0] = args[3];
        vars[2] = args[4];
        vars[5] = args[5];
        vars[6] = args[6];
        // Spacing is a data distance, so it gets the shift and the 8/5 scale; paintSprite and the
        // collision code step posX by it per copy.
        vars[7] = (args[7] << 8) * 8 / 5;
        // getSeqId here returns the frame count of a sequence, so vars[1] and vars[3] are the
        // lengths of the in and out transitions, which pickCycleFrame uses as tick counts.
        vars[1] = anim.getSeqId(4 * vars[4] + 1);
        vars[3] = anim.getSeqId(4 * vars[4] + 3);
        // Seeds the countdown for the start phase so updateCycle waits the right time; a negative
        // duration gives a negative timer, which never counts down and so waits for
        // applyHazardInput.
        switch (state) {
            case 0:
                timer = vars[0];
                break;
            case 1:
                timer = 0;
                break;
            case 2:
                timer = vars[2];
                break;
            case 3:
                timer = 0;
                break;
            default:
                break;
        }
        flags = 32;
        // Row 2, state 1 selects sequence 9; the same 4 * row + state mapping is used by
        // updateCycle, pickCycleFrame and applyHazardInput.
        setSequence(4 * vars[4] + state);
    }

    /**
     * Plain animated sprite of type 20 starting at frame 0 with a given speed; it allocates no
     * vars and does not call registerSprite.
     */
    Sprite(int param1, int animIndex, int x, int y, int speed) {
        posX = x << 8;
        posY = y << 8;
        this.speed = speed;
        type = 20;
        anim = getAnimation(animIndex);
        sequence = 0;
        frame = 0;
        frameTick = 0;
        flags = 32;
    }

    /** Start a new sequence; ignored when the sheet has no such sequence. */
    final void setSequence(int seqId) {
        // anim must be non-null here; an out-of-range id leaves the current sequence running.
        if (seqId < 0 || anim.seqStart == null || seqId >= anim.seqStart.length) {
            return;
        }
        // Asking for the running sequence keeps frame and tick, so update code can call this every
        // tick without restarting the animation.
        if (seqId != sequence) {
            sequence = seqId;
            frame = 0;
            frameTick = 0;
            deltaX = 0;
            deltaY = 0;
        }
        // Re-applying after a restart is harmless because updateOffset first subtracts the delta
        // it added before.
        if ((flags & 0x2000000) != 0) {
            updateOffset();
        }
    }

    /** Re-apply the frame's motion offset to posX/posY. */
    final void updateOffset() {
        posX -= deltaX;
        posY -= deltaY;
        // Frame records are five ints per frame; entries 2 and 3 are the x and y motion, scaled
        // like other data distances, so a record value of 10 moves 4096 units, one tile.
        int n = (anim.seqStart[sequence] + frame) * 5;
        deltaX = (anim.frameRecords[n + 2] << 8) * 8 / 5;
        // The mirror bits flip each axis so motion follows the sprite's facing.
        if ((flags & 1) != 0) {
            deltaX = -deltaX;
        }
        deltaY = (anim.frameRecords[n + 3] << 8) * 8 / 5;
        if ((flags & 2) != 0) {
            deltaY = -deltaY;
        }
        posX += deltaX;
        posY += deltaY;
    }

    /** True when the active sequence, including the last frame's ticks, is complete. */
    final boolean isSequenceDone() {
        // getSeqId gives the number of frames; the sequence can only be done on its last frame.
        if (frame != anim.getSeqId(sequence) - 1) {
            return false;
        }
        // getFrameIndex gives the tick duration of a frame; 0 means hold, which counts as done at
        // once. Example: a last frame lasting 4 ticks is done when frameTick reaches 3.
        int n = anim.getFrameIndex(sequence, frame);
        if (n != 0 && frameTick != n - 1) {
            return false;
        }
        return true;
    }

    /**
     * Draws the current frame at the camera-relative screen position and, for enemy fighters, a
     * health bar.
     */
    private final void paint(Graphics graphics) {
        if (anim == null) {
            return;
        }
        // World units shift down to pixels and scale by 5/8; camera.posX is added, so the camera
        // holds the negated view origin, and the screen Y gets a 10 pixel offset.
        int iPosX = 0 + (posX >> 8) * 5 / 8 + (camera.posX >> 8) * 5 / 8;
        int iPosY = 10 + (posY >> 8) * 5 / 8 + (camera.posY >> 8) * 5 / 8;
        // Three drawing modes: ticking animation, a whole static sequence, or a single part frame
        // when both frameTick and sequence are negative.
        if (frameTick >= 0) {
            anim.drawFrameAnchored(graphics, sequence, frame, iPosX, iPosY, flags, 0, 0);
        } else if (sequence >= 0) {
            anim.drawFrame(graphics, sequence, iPosX, iPosY, flags);
        } else if (frame >= 0) {
            anim.drawAllParts(graphics, frame, iPosX, iPosY, flags, 0, 0);
        }
        // Only kinds 2 and above show a bar, and not while dying or thrown (sequences 71, 72, 78,
        // 79).
        if (type == 0x70002 && vars[8] >= 2 && sequence != 79 && sequence != 78 && sequence != 71 && sequence != 72) {
            int[] box = computeBounds();
            // (box[0] + box[2]) >> 9 is the box centre in pixels; the own position is removed
            // first because the box is already in world units, giving a 32 pixel bar centred 16
            // pixels above the box top.
            int iHpX = iPosX - (posX >> 8) * 5 / 8 + (box[0] + box[2] >> 9) * 5 / 8 - 16;
            int iHpY = iPosY - (posY >> 8) * 5 / 8 + (box[1] >> 8) * 5 / 8 - 16;
            graphics.setColor(0xFF000000);
            graphics.drawRect(iHpX - 1, iHpY - 1, 33, 4);
            // Colour bands by thirds: with maximum 100, health 20 is red, 50 yellow and 80 green.
            if (health < maxHealth() / 3) {
                graphics.setColor(0xFFFF0000);
            } else if (health > 2 * maxHealth() / 3) {
                graphics.setColor(0xFF00FF00);
            } else {
                graphics.setColor(0xFFFFFF00);
            }
            // Fill width scales health to 32 pixels: 50 of 100 fills 16.
            graphics.fillRect(iHpX, iHpY, health * 32 / maxHealth(), 3);
            // Sequence 75 is the wind-up that updateFollow plays before the 74 attack.
            if (sequence == 75) {
                // marker above the enemy's head
                int markY = iPosY - 90;
                graphics.setColor(0xFF000000);
                graphics.drawRect(iPosX, markY, 4, 12);
                graphics.drawRect(iPosX, markY + 16, 4, 4);
                graphics.setColor(0xFFFF0000);
                graphics.fillRect(iPosX + 1, markY + 1, 3, 11);
                graphics.fillRect(iPosX + 1, markY + 17, 3, 3);
            }
        }
    }

    /**
     * Advances the frame clock of ticking sprites by one tick.
     */
    final void advanceFrame() {
        if (anim == null) {
            return;
        }
        // Static sprites (negative frameTick) and frozen ones (0x20000000) never advance.
        if (frameTick < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int n;
        // A frame duration of 0 holds that frame forever.
        if ((n = anim.getFrameIndex(sequence, frame)) == 0) {
            return;
        }
        frameTick++;
        // With a duration of 3, ticks 1 and 2 return here and tick 3 moves to the next frame.
        if (n > frameTick) {
            return;
        }
        frameTick = 0;
        frame++;
        // Zeroing the deltas on wrap leaves the last frame's offset in posX, so each loop of a
        // walking sequence carries the sprite forward instead of snapping back.
        if (frame >= anim.getSeqId(sequence)) {
            frame = 0;
            deltaX = 0;
            deltaY = 0;
        }
        if ((flags & 0x2000000) != 0) {
            updateOffset();
        }
    }

    /**
     * Fills and returns the sprite's shared bounds array as [left, top, right, bottom] in world
     * units; callers that widen or shrink the result change this cache until the next call.
     */
    final int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        // Rope box: vars[0] links of 2048 each give the height, and the width equals the height
        // centred on the anchor, plus one unit each side.
        if (type == 10) {
            int n = vars[0] * 2048;
            bounds[1] = posY;
            bounds[3] = posY + n;
            if ((flags & 0x400000) == 0) {
                bounds[0] = posX - n / 2 - 1;
                bounds[2] = posX + n / 2 + 1;
            } else {
                bounds[0] = posX - 2048;
                bounds[2] = posX + 2048;
                bounds[3] += 2048;
            }
            return bounds;
        }
        // Trigger types (bit 0x80000) span from their position to the far corner kept in vars[0]
        // and vars[1].
        if ((type & 0x80000) != 0) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = vars[0];
            bounds[3] = vars[1];
        } else if (anim != null) {
            // Same three modes as paint; the sheet fills bounds relative to the sprite origin.
            if (frameTick >= 0) {
                anim.computeFrameQuad(bounds, sequence, frame, 0, 0, flags, 0, 0);
            } else if (sequence >= 0) {
                anim.computeFrameRect(bounds, sequence, 0, 0, flags);
            } else if (frame >= 0) {
                anim.computePartQuad(bounds, frame, 0, 0, flags, 0, 0);
            }
            // Sheet coordinates are scaled by 8/5 into world units before the position is added,
            // matching updateOffset.
            bounds[0] *= 8;
            bounds[0] /= 5;
            bounds[0] += posX;
            bounds[1] *= 8;
            bounds[1] /= 5;
            bounds[1] += posY;
            bounds[2] *= 8;
            bounds[2] /= 5;
            bounds[2] += posX;
            bounds[3] *= 8;
            bounds[3] /= 5;
            bounds[3] += posY;
            // Player and enemy fighters are drawn 2048 lower in paintSprite, so their box moves
            // with the picture.
            if (type == 0x40001 || type == 0x70002) {
                bounds[1] += 2048;
                bounds[3] += 2048;
            }
        }
        return bounds;
    }

    /**
     * Inclusive on all edges, so boxes that only touch still count as overlapping.
     */
    static final boolean intersects(int[] list, int[] list2) {
        if (list[0] > list2[2]) {
            return false;
        }
        if (list[2] < list2[0]) {
            return false;
        }
        if (list[1] > list2[3]) {
            return false;
        }
        if (list[3] < list2[1]) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive test of a point against a [left, top, right, bottom] box.
     */
    static final boolean contains(int n, int n2, int[] list) {
        if (n < list[0]) {
            return false;
        }
        if (n > list[2]) {
            return false;
        }
        if (n2 < list[1]) {
            return false;
        }
        if (n2 > list[3]) {
            return false;
        }
        return true;
    }

    /** Rebuild the visibility and proximity bits for this frame. */
    final void updateCollisionFlags() {
        // Sets collisionFlags to 15 when the box overlaps the view, otherwise to bit 0 alone when
        // the sprite is near the player, otherwise to 0.
        int[] boundA = computeBounds();
        // Repeated hazards cover vars[6] copies vars[7] apart; with 3 copies 4096 apart the right
        // edge grows by 8192, and a negative spacing grows the left edge instead.
        if (type == 6 || type == 0x20008) {
            if (vars[7] > 0) {
                boundA[2] += (vars[6] - 1) * vars[7];
            } else {
                boundA[0] += (vars[6] - 1) * vars[7];
            }
        }
        // camera.posX is the negated view left edge, so after this shift the box overlaps the
        // 52224 by 39168 view exactly when left and top are negative and right and bottom are not.
        boundA[0] += camera.posX - 52224;
        boundA[1] += camera.posY - 39168;
        boundA[2] += camera.posX;
        boundA[3] += camera.posY;
        collisionFlags = 0;
        if (boundA[0] < 0 && boundA[2] >= 0 && boundA[1] < 0 && boundA[3] >= 0) {
            collisionFlags = 15;
            return;
        }
        // The near bit is tested only when off screen: within 52224 horizontally and 19456
        // vertically of the player.
        if (Math.abs(player.posX - posX) < 52224 && Math.abs(player.posY - posY) < 19456) {
            collisionFlags |= 1;
        }
    }

    /**
     * Bits are as of the last updateCollisionFlags call; bit 4 is set only for on-screen sprites,
     * bit 1 also for near ones.
     */
    final boolean hasFlag(int test) {
        if ((collisionFlags & test) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Respawns the player with full health and meter, facing chosen by leftRight, two tiles (2048
     * = half a tile... one half) above the given point and then dropped onto the floor.
     */
    final void reset(int posX, int posY, boolean leftRight) {
        health = 100;
        vars[5] = 100;
        playerActive = false;
        state = 1;
        timer = 0;
        flags = 0x2000000;
        if (leftRight) {
            flags |= 1;
        }
        setSequence(0);
        partner = null;
        this.posX = posX;
        // Starting 2048 above the point lets alignToFloorRow find the floor below; vars[0] must be
        // 0 first or the alignment is skipped.
        this.posY = posY - 2048;
        vars[0] = 0;
        alignToFloorRow();
        // The rollback point and fall start are seeded with the new position, because snapToGrid
        // and the ledge code restore vars[1] and vars[2].
        vars[1] = this.posX;
        vars[2] = this.posY;
        vars[3] = this.posY;
    }

    /**
     * Routes damage to the player or enemy handler and returns true in every case; other types
     * ignore damage.
     */
    final boolean applyDamage(int damage) {
        switch (type) {
            case 0x40001:
                takeDamage(damage);
                break;
            case 0x70002:
                hurt(damage, false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Player damage: it is ignored while dying (state 9) and during sequences 60, 62 and 64;
     * otherwise it lowers health and score and starts a hurt sequence.
     */
    private final boolean takeDamage(int damage) {
        if (state == 9) {
            return true;
        }
        if (sequence == 62 || sequence == 60 || sequence == 64) {
            return true;
        }
        health -= damage;
        GameCanvasScreen.playSound(-2);
        // At zero or below the player goes to state 9, which updateDeath plays out.
        if (health <= 0) {
            state = 9;
        } else if ((flags & 0x40000) == 0) {
            if ((flags & 0x80000) == 0) {
                setSequence(47);
            } else {
                setSequence(71);
            }
        } else if ((flags & 0x80000) == 0) {
            setSequence(45);
        } else {
            setSequence(46);
        }
        return true;
    }

    /**
     * Puts this sprite into sequence 70 with the stance state, and the target into 69; skipped
     * when the target is downed (state 4) or already in 53, 73 or 78.
     */
    final void attack(Sprite target) {
        if (target.state != 4 && target.sequence != 53 && target.sequence != 73 && target.sequence != 78) {
            timer = 70;
            state = vars[8];
            // timer keeps the started sequence, as updateAi expects for the move it later checks.
            setSequence(timer);
            vars[6] = -1;
            target.setSequence(69);
            GameCanvasScreen.playSound(-1);
            GameCanvasScreen.playSound(-2);
        }
    }

    /**
     * Enemy damage; stomp asks for sequence 72 instead of 71 when the enemy has ground behind it.
     */
    final void hurt(int damage, boolean stomp) {
        if (health <= 0) {
            return;
        }
        GameCanvasScreen.playSound(-2);
        // Kind 4 ignores ordinary damage; only the 1000 crush value reacts, by jumping to the
        // mirror spot behind the player or, when already downed, thrown or stunned, by dying.
        if (vars[8] == 4) {
            if (damage == 1000) {
                if (state != 14 && state != 4 && state != 12) {
                    // jump to the mirrored position behind the player
                    int oldX = posX;
                    // Mirror across the player: player at 10000 and enemy at 8000 puts the enemy
                    // at 12000; if it cannot stand there, posX is restored.
                    posX = 2 * player.posX - posX;
                    if (canStandHere(true)) {
                        flags ^= 1;
                        GameCanvasScreen.playSound(-2);
                        int[] spawn = {3, 0x40000000, 1};
                        new Sprite(12, 11, oldX >> 8, (posY >> 8) + 8, spawn);
                        spawn[0] = 2;
                        new Sprite(12, 11, posX >> 8, (posY >> 8) + 8, spawn);
                        return;
                    }
                    posX = oldX;
                    return;
                }
                state = 5;
            }
            return;
        }
        health -= damage;
        // State 6 (being knocked back) still loses health but starts no reaction.
        if (state != 6) {
            if (health <= 0) {
                // Dying while holding a rope frees the rope and drops into a fall (state 7) with
                // vars[0] as the fall start.
                if (partner != null && partner.type == 10) {
                    partner.partner = null;
                    partner.state = 0;
                    partner = null;
                    state = 7;
                    vars[0] = posY;
                    flags |= 0xc0000000;
                    return;
                }
                state = 5;
                flags |= 0xc0000000;
                return;
            }
            if (player.sequence == 64) {
                setSequence(65);
            } else {
                // A knockback hit (72) only happens when there are three tiles of ground behind;
                // otherwise the plain hurt sequence 71 plays.
                if (!hasGroundAhead(3, false)) {
                    stomp = false;
                }
                setSequence(stomp ? 72 : 71);
            }
            // Frame and tick are reset explicitly because setSequence keeps them when the same
            // hurt sequence is already playing.
            frame = 0;
            frameTick = 0;
        }
    }

    /**
     * Rolls the player back to the last tick's position when his body row is inside a blocking
     * tile; idle states 0 and falling 7 are exempt.
     */
    private final void snapToGrid() {
        if (state == 0) {
            return;
        }
        if (state == 7) {
            return;
        }
        // Adding 2048 before the shift rounds to the nearest tile edge, so the body covers columns
        // x - 1 and x.
        int x = posX + 2048 >> 12;
        int y = posY >> 12;
        if (isBlockingTile(tileAt(x, y)) || isBlockingTile(tileAt(x - 1, y))) {
            posX = vars[1];
            posY = vars[2];
        }
    }

    /**
     * Per-tick dispatch by type; the player and enemy fighters store their position in vars[1] and
     * vars[2] afterwards as the next rollback point.
     */
    final void update() {
        switch (type) {
            case 5:
                updateSummon();
                return;
            case 6:
            case 0x20008:
                updateHazard();
                return;
            case 9:
                updatePressureSwitch();
                return;
            case 10:
                updateRope();
                return;
            case 12:
                updateEffect();
                return;
            case 15:
                updatePickup();
                break;
            case 0x3000D:
                updateFlyer();
                return;
            case 0x40001:
                // snapToGrid runs before and after the player's logic so a blocked position is
                // undone both when entering and when leaving the tick.
                snapToGrid();
                updatePlayer();
                snapToGrid();
                vars[1] = posX;
                vars[2] = posY;
                return;
            case 0x70002:
                updateEnemy();
                updateEnemyBounds();
                vars[1] = posX;
                vars[2] = posY;
                return;
            case 0x80010:
                updateTriggerArea();
                return;
            case 0x80011:
                updateCheckpointArea();
                return;
            case 0x80012:
                updateBannerArea();
                return;
            default:
                break;
        }
    }

    /**
     * Effect life cycle: play the sequence, then keep asking the screen to trigger this sprite;
     * state 2 restarts it.
     */
    private final void updateEffect() {
        switch (state) {
            case 0:
                if (isSequenceDone()) {
                    state = 1;
                    return;
                }
                break;
            case 1:
                GameCanvasScreen.removeSprite(this);
                return;
            case 2:
                state = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Player tick: clamps to the view box in cinematic mode, refreshes neighbours and meter, then
     * runs either the fight logic or the exploration state machine.
     */
    private final void updatePlayer() {
        if (GameCanvasScreen.cinematicMode) {
            // In cinematic mode the player is kept inside a box shifted by camX and
            // camY.
            if (posX < 6553 - GameCanvasScreen.camX) {
                posX = 6553 - GameCanvasScreen.camX;
            }
            if (posX > 45875 - GameCanvasScreen.camX) {
                posX = 45875 - GameCanvasScreen.camX;
            }
            if (posY < 3276 - GameCanvasScreen.camY) {
                posY = 3276 - GameCanvasScreen.camY;
            }
            if (posY > 36044 - GameCanvasScreen.camY) {
                posY = 36044 - GameCanvasScreen.camY;
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Neighbours are recomputed before any fight code reads leftNeighbor or rightNeighbor this
        // tick.
        pickTargets();
        GameCanvasScreen.skipFrame = true;
        flags |= 0xc0000000;
        // vars[5] is the meter spent by canThrow and refilled by hits; it gains 1 every second
        // tick up to 100.
        if (GameCanvasScreen.frameTick % 2 == 0) {
            vars[5]++;
            if (vars[5] > 100) {
                vars[5] = 100;
            }
        }
        // Sequence 63 is the thrown reaction started by an enemy's 62 attack; until it ends only
        // the rollback check runs, then the player turns and dies if his health is gone.
        if (sequence == 63) {
            if (!isSequenceDone()) {
                resetAfterBlock();
                if (sequence != 63) {
                    alignToFloorRow();
                }
                return;
            }
            player.flags ^= 1;
            if (health <= 0) {
                state = 9;
                setSequence(22);
                frame = 5;
            }
        }
        // Hurt sequences block all state logic until they finish.
        if (sequence != 47 && sequence != 71 && sequence != 45 && sequence != 46 || isSequenceDone()) {
            // Health at zero or standing three rows below the level bottom starts the death
            // sequence 22 in state 9.
            if (state != 9 && state != 7 && (health <= 0 || (posY >> 12) - 3 >= GameCanvasScreen.mapRows)) {
                health = 0;
                setSequence(22);
                state = 9;
            }
            // Fight mode (0x80000) checks head room strictly except while crouching (state 40 or
            // flag 0x20000), then hands the tick to updateMovement.
            if (state != 9 && (flags & 0x80000) != 0) {
                boolean strict = true;
                if (state == 40 || (flags & 0x20000) != 0) {
                    strict = false;
                }
                if (!canStandHere(strict)) {
                    posX = vars[1];
                    posY = vars[2];
                }
                updateMovement();
                if (sequence == 49) {
                    // The fight idle 49 keeps X on the nearest tile edge.
                    posX = posX + 2048 >> 12 << 12;
                }
                return;
            }
            switch (state) {
                case 0:
                    if (isSequenceDone()) {
                        // State 0 waits for the sequence, then moves to the follow-up state that
                        // changeState stored in timer.
                        state = timer;
                        return;
                    }
                    break;
                case 1:
                    updateIdle();
                    return;
                case 2:
                    updateWalkIdle();
                    return;
                case 3:
                    updateWalk();
                    return;
                case 4:
                    updateTurn();
                    return;
                case 5:
                    updateStop();
                    return;
                case 6:
                    updateEdgeWobble();
                    return;
                case 7:
                    updateFall();
                    return;
                case 8:
                    updateJump();
                    return;
                case 9:
                    updateDeath();
                    return;
                case 10:
                    updateLedgeHang();
                    return;
                case 11:
                    updateRopeReach();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays seq and parks in state 0 with the next state in timer; changeState(21, 1) plays
     * landing 21 and then returns to idle.
     */
    private final void changeState(int seq, int state) {
        setSequence(seq);
        this.state = 0;
        timer = state;
    }

    /**
     * Undoes a sliding move that left the floor, unless on a rope (0x40000) or after an enemy
     * contact set 0x100000.
     */
    private final void keepOnFloor() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x100000) != 0) {
            return;
        }
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        // Both floor tiles under the body must be solid, else the position rolls back.
        if (!isSolidTile(tileAt(tileX, tileY + 1)) || !isSolidTile(tileAt(tileX - 1, tileY + 1))) {
            posX = vars[1];
            posY = vars[2];
        }
    }

    /**
     * Drops the sprite onto the nearest floor at or below its row; skipped while on a rope
     * (vars[0] not 0).
     */
    private final void alignToFloorRow() {
        if (vars[0] != 0) {
            return;
        }
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        // find the floor below
        do {
            int left = tileAt(tileX - 1, tileY);
            int right = tileAt(tileX, tileY);
            if (isSolidTile(left) || isSolidTile(right)) {
                break;
            }
            tileY++;
        } while (tileY < GameCanvasScreen.mapRows - 1);
        // then climb out of it
        int left;
        int right;
        // Then climbs while the row is solid and stands in the first free row. Example: floor
        // found at row 9, row 8 free, so posY = 8 * 4096 + 3840.
        do {
            left = tileAt(tileX - 1, tileY);
            right = tileAt(tileX, tileY);
        } while ((isSolidTile(left) || isSolidTile(right)) && --tileY > 0);
        posY = (tileY << 12) + 3840;
    }

    /**
     * Rolls back and drops to a neutral fight pose when the current spot lacks room; the check is
     * strict except while crouching.
     */
    private final void resetAfterBlock() {
        if (!canStandHere(state != 40)) {
            posX = vars[1];
            posY = vars[2];
            // A crouch restarts sequence 9, otherwise the stance is 49 on foot or 41 on a rope,
            // and queued moves are cleared.
            if (state == 40) {
                timer = 9;
                setSequence(timer);
            } else if ((flags & 0x40000) == 0) {
                timer = 49;
            } else {
                timer = 41;
            }
            setSequence(timer);
            state = 27;
            vars[6] = -1;
            vars[7] = -1;
        }
    }

    /**
     * Handles stepping in the fight stance; returns true when a step was chosen or continued, so
     * the caller skips the attack logic that tick.
     */
    private final boolean chooseAction() {
        if ((flags & 0x40000) == 0 && state != 45 && sequence != 81 && sequence != 62) {
            int n = -1;
            // Holding back steps away unless an active enemy is in contact behind; it stops a dash
            // (7), takes a long step 53 with ground, or a step 52.
            if (isBackHeld()) {
                if (leftNeighbor == null || leftNeighbor.state == 4 || leftNeighbor.state == 5 || vars[13] != 1) {
                    if (sequence == 7) {
                        n = 49;
                    } else if (vars[14] == 1 && hasGroundAhead(5, false)) {
                        n = 53;
                    } else if (vars[0] == posY || hasGroundAhead(3, false)) {
                        n = 52;
                    }
                }
            } else if (isForwardHeld()) {
                // Holding forward steps 51 and then dashes 7, unless an active enemy is in contact
                // in front.
                if (rightNeighbor == null || rightNeighbor.state == 4 || rightNeighbor.state == 5 || vars[14] != 1) {
                    if (sequence != 51 && sequence != 7) {
                        n = 51;
                    } else {
                        n = 7;
                    }
                }
            } else if (sequence == 7) {
                n = 49;
                setSequence(49);
            }
            // A dash that reaches an edge with no floor ahead stops on the tile edge.
            if (sequence == 7 && vars[0] != posY) {
                int tileX = posX + 2048 >> 12;
                if (!isSolidTile(tileAt(tileX + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
                    n = 49;
                    setSequence(49);
                    posX = tileX << 12;
                }
            }
            if (n != -1) {
                resetAfterBlock();
                if (sequence == 49 || isSequenceDone()) {
                    if (n == 52) {
                        // A back step with an on-screen flying enemy close in front turns into the
                        // 58 dodge.
                        for (int i = 0; i < GameCanvasScreen.actorCount; i++) {
                            Sprite other = GameCanvasScreen.actors[i];
                            if (other.type == 0x3000D && other.hasFlag(4) && !isBehind(other)
                                    && Math.abs(posX - other.posX) < 16384 && Math.abs(posY - other.posY) < 12288) {
                                setAction(27, 58, 0, 4);
                                return true;
                            }
                        }
                    }
                    // A repeated back step becomes a forward step with the facing flipped, which
                    // turns the player round.
                    if (n == 52 && (sequence == n || state == 27)) {
                        n = 51;
                        flags ^= 1;
                    }
                    // A vars[0] that differs from posY means the player is off his recorded floor,
                    // so he is dropped back onto it.
                    if (vars[0] != posY) {
                        alignToFloorRow();
                    }
                    timer = n;
                    setSequence(timer);
                }
                // Any step cancels the combo and queued move.
                actionIndex = -1;
                actionPending = false;
                vars[6] = -1;
                vars[7] = -1;
                return true;
            }
            // When a step or dash ends without input the pose returns to 49 on the floor.
            if (isSequenceDone() && (sequence == 51 || sequence == 52 || sequence == 53 || sequence == 7)) {
                alignToFloorRow();
                timer = 49;
                setSequence(timer);
            }
            return false;
        }
        return false;
    }

    /**
     * Maps a move sequence to damage behind (vars[9]) and in front (vars[10]); negative values
     * knock down, 1000 crushes, 1 marks the stunning moves 64 and 80.
     */
    private final void setActionModifiers(int n) {
        vars[9] = 0;
        vars[10] = 0;
        switch (n) {
            case 54:
                vars[10] = 10;
                break;
            case 55:
            case 56:
                vars[10] = 14;
                break;
            case 57:
                vars[10] = 28;
                break;
            case 58:
                vars[9] = -4;
                break;
            case 59:
                vars[10] = -6;
                break;
            case 60:
                vars[10] = 1000;
                break;
            case 61:
                vars[9] = -10;
                vars[10] = -10;
                break;
            case 64:
                vars[10] = 1;
                break;
            case 80:
                vars[10] = 1;
                break;
            default:
                break;
        }
        // A side only keeps its damage when an enemy is in contact there (classification 1).
        if (vars[13] != 1) {
            vars[9] = 0;
        }
        if (vars[14] != 1) {
            vars[10] = 0;
        }
    }

    /**
     * Returns false once the combo has passed its first step and for the heavy moves 59, 61, 62,
     * 64 and 80.
     */
    private final boolean isActionAllowed(int n) {
        if (actionIndex >= 1) {
            return false;
        }
        if (n != 61 && n != 62 && n != 80 && n != 59 && n != 64) {
            return true;
        }
        return false;
    }

    /**
     * True when the sprite lies on the side this one faces: lower X when the mirror bit is set,
     * higher X when it is clear; equal X gives false.
     */
    final boolean isBehind(Sprite sprite) {
        if ((flags & 1) != 0) {
            if (sprite.posX < posX) {
                return true;
            }
        } else if (sprite.posX > posX) {
            return true;
        }
        return false;
    }

    /**
     * Flips the mirror bit unless the sprite is already on the facing side, so afterwards this one
     * faces it (equal X flips either way).
     */
    final void faceTowards(Sprite sprite) {
        if (!isBehind(sprite)) {
            flags ^= 1;
        }
    }

    /**
     * Lets an enemy counter the player's move: by chance from its vars[12] during an allowed move,
     * or always once stuckCount or pushCount reach 5 with hints on; the counter runs only if the
     * enemy faces the player.
     */
    private final void considerAssist(Sprite sprite) {
        if (sprite.sequence == 75) {
            return;
        }
        boolean assist = false;
        if (isActionAllowed(sequence) && chance(sprite.vars[12])) {
            assist = true;
        }
        if ((stuckCount >= 5 || pushCount >= 5) && GameCanvasScreen.hintsEnabled) {
            assist = true;
        }
        if (assist && sprite.isBehind(this)) {
            attack(sprite);
        }
    }

    /**
     * Gives each side that the current move would hit a chance to counter first.
     */
    private final void applyActionModifiers() {
        setActionModifiers(sequence);
        if (vars[9] != 0) {
            considerAssist(leftNeighbor);
        }
        if (vars[10] != 0) {
            considerAssist(rightNeighbor);
        }
    }

    /**
     * Applies one side of a move to target: relation must be 1 (contact) and damage non-zero;
     * targets that are dying, dead or already knocked back are ignored.
     */
    private final void applyHit(Sprite target, int relation, int damage, boolean autoHit) {
        if (damage == 0) {
            return;
        }
        if (target == null) {
            return;
        }
        if (target.state != 5 && target.state != 10 && target.state != 6) {
            if (target.state == 14 && sequence == 55) {
                return;
            }
            if (relation != 1) {
                return;
            }
            // The stunning moves 64 and 80 on the front enemy put it in state 14 for 70 ticks and
            // keep it alive with at least 1 health.
            if (target == rightNeighbor && (sequence == 64 || sequence == 80)) {
                target.state = 14;
                if (target.health <= 0) {
                    target.health = 1;
                }
                target.vars[10] = 70;
                return;
            }
            // A crush fills the meter by half the target's health and always reaches hurt.
            if (damage == 1000) {
                vars[5] += target.health >> 1;
                if (vars[5] > 100) {
                    vars[5] = 100;
                }
                target.hurt(damage, autoHit);
            } else if (target.state != 4 && target.sequence != 53 && target.sequence != 73 && target.sequence != 78) {
                // Negative damage knocks the target back (state 6) with a knockdown time chosen by
                // move: 70 normally, 14 for 59, 21 on a rope or for 58, 35 for 44.
                if (damage < 0) {
                    damage = -damage;
                    target.state = 6;
                    flags |= 0xc0000000;
                    if (sequence != 58 && (flags & 0x40000) == 0) {
                        if (sequence == 59) {
                            target.setTimer(14);
                        } else {
                            target.setTimer(70);
                        }
                    } else {
                        target.setTimer(21);
                    }
                    if (sequence == 44) {
                        target.setTimer(35);
                    }
                    if (sequence == 59 || sequence == 58) {
                        target.faceTowards(this);
                    }
                }
                // Damage is capped at the remaining health, and half of it is added to the meter:
                // 14 against 10 health deals 10 and gains 5.
                if (damage > target.health) {
                    damage = target.health;
                }
                vars[5] += damage >> 1;
                if (vars[5] > 100) {
                    vars[5] = 100;
                }
                target.hurt(damage, autoHit);
            }
            if (sequence == 57) {
                target.setTimer(21);
            }
        }
    }

    /**
     * Applies the current move to both neighbours and plays the move sound when it touched
     * someone.
     */
    private final void resolveAssist() {
        vars[9] = 0;
        vars[10] = 0;
        setActionModifiers(sequence);
        applyHit(leftNeighbor, vars[13], vars[9], false);
        applyHit(rightNeighbor, vars[14], vars[10], false);
        if (vars[13] == 1 && vars[9] != 0 || vars[14] == 1 && vars[10] != 0) {
            switch (sequence) {
                case 61:
                    GameCanvasScreen.showHint(52);
                    break;
                case 80:
                    GameCanvasScreen.showHint(54);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Queues state action and sequence for when the current move ends, logs the move kind in the
     * combo slot, and counts repeats of kinds 5 and 6.
     */
    private final void setAction(int action, int sequence, int slot, int kind) {
        vars[6] = action;
        vars[7] = sequence;
        waitTimer = 0;
        if (slot == -1) {
            actionIndex = -1;
            actionPending = false;
        } else {
            // setAction(29, 56, 1, 5) sets actionIndex 2, actionLog[1] = 5 and actionLog[2] = 0.
            actionIndex = slot + 1;
            actionLog[slot] = kind;
            actionLog[actionIndex] = 0;
            // The pending mark is needed only when the queued state leaves the current stance.
            actionPending = action != vars[8];
        }
        if (kind == 5) {
            stuckCount++;
        } else {
            stuckCount = 0;
        }
        if (kind == 6) {
            pushCount++;
            return;
        }
        pushCount = 0;
    }

    /**
     * 0x1010 and 0x2040 are the two horizontal key groups; which one means back depends on the
     * mirror bit.
     */
    private final boolean isBackHeld() {
        if ((flags & 1) == 0) {
            if ((GameCanvasScreen.heldKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.heldKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isBackHeld for the forward direction.
     */
    private final boolean isForwardHeld() {
        if ((flags & 1) != 0) {
            if ((GameCanvasScreen.heldKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.heldKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same mapping as isBackHeld but on keys pressed this tick.
     */
    private final boolean isBackPressed() {
        if ((flags & 1) == 0) {
            if ((GameCanvasScreen.pressedKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.pressedKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same mapping as isForwardHeld but on keys pressed this tick.
     */
    private final boolean isForwardPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvasScreen.pressedKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.pressedKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The attack key group 0x4020; updateIdle widens it to 0x4021 to include key 1.
     */
    private final boolean isAttackPressed() {
        if ((GameCanvasScreen.pressedKeys & 0x4020) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Keys 2 and 8 are the two jump directions; the one counted as forward follows the mirror bit.
     */
    private final boolean isForwardJumpPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvasScreen.pressedKeys & 2) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.pressedKeys & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Opposite of isForwardJumpPressed.
     */
    private final boolean isBackJumpPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvasScreen.pressedKeys & 8) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvasScreen.pressedKeys & 2) != 0) {
            return true;
        }
        return false;
    }

    /** True when a queued action may be started now. */
    private final boolean canChainAction() {
        // A queued step 51 may always start; any other queued move waits for the current one to
        // end.
        if (vars[6] == 51) {
            return true;
        }
        if (vars[6] != -1) {
            return false;
        }
        // With nothing queued, input is read during idle 49 and 50 or within the last five frames
        // of a move: a 12-frame move accepts input from frame 7.
        if (sequence != 49 && sequence != 50) {
            if (frame + 5 >= anim.getSeqId(sequence)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stance 27 (no enemy in contact in front): attack chains 27, 28, 29 with sequences 54 then
     * 56, and a jump toward an empty side leaves the fight through pickDirection.
     */
    private final void updateFallback() {
        switch (state) {
            case 27:
                if (isAttackPressed()) {
                    setAction(28, 54, 0, 5);
                }
                break;
            case 28:
                if (isAttackPressed()) {
                    setAction(29, 56, 1, 5);
                }
                break;
            default:
                break;
        }
        if (isForwardJumpPressed() && vars[14] == 3) {
            clearPlans();
            pickDirection();
            return;
        }
        if (isBackJumpPressed() && vars[13] == 3) {
            flags ^= 1;
            clearPlans();
            pickDirection();
        }
    }

    /**
     * Starts the finishing state 45 on a downed, non-boss enemy when attack is pressed; a downed
     * enemy behind is swapped to the front first and the player turns.
     */
    private final boolean tryCounterMove() {
        updateNeighbors();
        if (rightNeighbor != null && rightNeighbor.vars[8] != 4 && rightNeighbor.state == 4
                && rightNeighbor.sequence != 73 && vars[14] != 3 && isAttackPressed()) {
            timer = 60;
            state = 45;
            // vars[10] = 30 keeps the downed enemy down while the finisher plays.
            rightNeighbor.vars[10] = 30;
            vars[6] = -1;
            vars[7] = -1;
            return true;
        }
        if (leftNeighbor != null && leftNeighbor.vars[8] != 4 && vars[14] != 1 && leftNeighbor.state == 4
                && leftNeighbor.sequence != 73 && vars[13] != 3 && isAttackPressed()) {
            // Swapping the classifications with the neighbour pointers keeps vars[14] describing
            // the front enemy.
            vars[13] = vars[14];
            vars[14] = 1;
            Sprite tmpSprite = leftNeighbor;
            leftNeighbor = rightNeighbor;
            rightNeighbor = tmpSprite;
            rightNeighbor.vars[10] = 30;
            flags ^= 1;
            timer = 60;
            state = 45;
            return true;
        }
        return false;
    }

    /**
     * Returns n when the option bit n3 is enabled in optionMask, else the fallback n2.
     */
    private final int pickByMask(int n, int n2, int n3) {
        if ((optionMask & n3) == 0) {
            return n2;
        }
        return n;
    }

    /**
     * Combo tree for stance 31 (enemy in contact in front): the state is the current node, and
     * presses queue the next node and sequence with kind 5 for attacks and 6 for pushes.
     */
    private final void updateDefense() {
        // A stunned front enemy (state 14) can be finished with 81 when option 0x10 is set, or
        // pushed with 59 while forward is held.
        if (rightNeighbor != null && vars[14] == 1 && rightNeighbor.state == 14) {
            if ((optionMask & 0x10) != 0 && isAttackPressed()) {
                setAction(31, 81, 0, 5);
                GameCanvasScreen.showHint(55);
                return;
            }
            if (isForwardHeld()) {
                setAction(31, 59, 0, 6);
                return;
            }
        }
        if (rightNeighbor != null && rightNeighbor.sequence == 58) {
            return;
        }
        // When the player is pressing but the enemy does not face him, the final line queues move
        // 59; otherwise the tree below is used.
        if (!isAttackPressed() && !isForwardHeld() || rightNeighbor.isBehind(this)) {
            if (leftNeighbor != null && vars[13] == 1 && isBackPressed()) {
                setAction(31, 58, 0, 4);
                return;
            }
            // The normal tree: 32 or 34 lead to 57, 56, 55, or through the optional nodes 33 and
            // 37 to 62 and 80.
            if (rightNeighbor.sequence != 75 && state != 38 && state != 39) {
                switch (state) {
                    case 32:
                        if (isAttackPressed()) {
                            setAction(pickByMask(33, 31, 4), 57, 1, 5);
                            return;
                        }
                        if (isForwardPressed()) {
                            setAction(31, 56, 1, 6);
                            return;
                        }
                        break;
                    case 33:
                        if (isAttackPressed()) {
                            setAction(31, 62, 2, 5);
                            return;
                        }
                        break;
                    case 34:
                        if (isAttackPressed()) {
                            setAction(pickByMask(37, 31, 8), 57, 1, 5);
                            return;
                        }
                        if (isForwardPressed()) {
                            setAction(31, 55, 1, 6);
                            return;
                        }
                        break;
                    case 37:
                        if (isForwardPressed()) {
                            setAction(31, 80, 2, 6);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                if (isAttackPressed()) {
                    setAction(32, 54, 0, 5);
                    return;
                }
                if (isForwardHeld()) {
                    setAction(34, 56, 0, 6);
                }
                return;
            }
            // While the enemy winds up (75) or the player is already in node 38 or 39, the short
            // tree 31, 38, 59 or 31, 39, 64 is used instead.
            switch (state) {
                case 31:
                    if (isAttackPressed()) {
                        setAction(38, 54, 0, 5);
                        return;
                    }
                    if (isForwardPressed()) {
                        setAction(39, 56, 0, 6);
                    }
                    return;
                case 38:
                    if (isForwardPressed()) {
                        setAction(31, 59, 1, 6);
                    }
                    return;
                case 39:
                    if (isAttackPressed()) {
                        setAction(31, 64, 1, 5);
                    }
                    return;
                default:
                    return;
            }
        }
        setAction(31, 59, 0, 5);
    }

    /**
     * Stance 41 (enemy in contact only behind): attack, dodge 58 or a forward step.
     */
    private final void updateRearGuard() {
        if (isAttackPressed()) {
            setAction(41, 54, 0, 5);
            return;
        }
        if (isBackPressed()) {
            setAction(41, 58, 0, 4);
            return;
        }
        if (isForwardHeld()) {
            setAction(41, 51, 0, 6);
        }
    }

    /**
     * Classifies each neighbour for this sprite into vars[13] (back) and vars[14] (front): 1
     * within 50 pixels of the player, 2 within 90, 3 farther or absent.
     */
    private final void updateNeighbors() {
        vars[13] = 3;
        vars[14] = 3;
        if (leftNeighbor != null) {
            int fromX = leftNeighbor.posX >> 12;
            int toX = posX >> 12;
            int tileY = posY >> 12;
            if (fromX > toX) {
                int t = fromX;
                fromX = toX;
                toX = t;
            }
            // Any non-solid floor tile between the two X columns drops the neighbour, so enemies
            // across a gap are ignored.
            for (int xi = fromX; xi < toX; xi++) {
                if (tileAt(xi, tileY + 1) != 8) {
                    leftNeighbor = null;
                }
            }
        }
        if (leftNeighbor != null) {
            int dist;
            // Distance is measured from the player; 40 pixels apart gives 1 and 70 gives 2.
            if ((dist = Math.abs(leftNeighbor.posX - player.posX) >> 8) < 50) {
                vars[13] = 1;
            } else if (dist < 90) {
                vars[13] = 2;
            }
        }
        if (rightNeighbor != null) {
            int fromX = rightNeighbor.posX >> 12;
            int toX = posX >> 12;
            int tileY = posY >> 12;
            if (fromX > toX) {
                int t = fromX;
                fromX = toX;
                toX = t;
            }
            for (int xi = fromX; xi < toX; xi++) {
                if (tileAt(xi, tileY + 1) != 8) {
                    rightNeighbor = null;
                }
            }
        }
        if (rightNeighbor != null) {
            int dist;
            if ((dist = Math.abs(rightNeighbor.posX - player.posX) >> 8) < 50) {
                vars[14] = 1;
                return;
            }
            if (dist < 90) {
                vars[14] = 2;
            }
        }
    }

    /**
     * Chooses the stance in vars[8] from the classifications: front contact gives 31, back contact
     * without front contact 41, anything else 27; downed neighbours count as absent.
     */
    private final void updateStance() {
        if (leftNeighbor != null && leftNeighbor.state == 4) {
            vars[13] = 3;
        }
        if (rightNeighbor != null && rightNeighbor.state == 4) {
            vars[14] = 3;
        }
        // vars[11] and vars[12] remember the last classifications, and any change drops the queued
        // move.
        if (vars[11] != vars[13] || vars[12] != vars[14]) {
            vars[6] = -1;
            vars[7] = -1;
        }
        vars[11] = vars[13];
        vars[12] = vars[14];
        switch (vars[13]) {
            case 1:
                switch (vars[14]) {
                    case 1:
                        vars[8] = 31;
                        return;
                    case 2:
                    case 3:
                        vars[8] = 41;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (vars[14]) {
                    case 1:
                        vars[8] = 31;
                        return;
                    case 2:
                    case 3:
                        vars[8] = 27;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (vars[14]) {
                    case 1:
                        vars[8] = 31;
                        return;
                    case 2:
                    case 3:
                        vars[8] = 27;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * True when the player may start his next move: always in idle 49, and on the tick a step (50,
     * 51, 52) ends; any other finished move switches to 50 and returns false.
     */
    private final boolean shouldAdvance() {
        if (sequence == 49) {
            return true;
        }
        if (isSequenceDone()) {
            alignToFloorRow();
            if (sequence == 50 || sequence == 52 || sequence == 51) {
                return true;
            }
            setSequence(50);
        }
        return false;
    }

    /**
     * Fight logic on foot: holds, counters, hit resolution on impact frames, starting queued
     * moves, and reading new input through the stance handlers.
     */
    private final void updateAi() {
        // State 46, set when an enemy seizes the downed player in updateFollow, holds sequence 69
        // and then recovers into stance 27 with 68.
        if (state == 46) {
            timer = 69;
            setSequence(timer);
            vars[6] = -1;
            vars[7] = -1;
            if (isSequenceDone()) {
                state = 27;
                setSequence(68);
            }
            return;
        }
        if (state != 45 && sequence != 81 && sequence != 62) {
            tryCounterMove();
        }
        int seq = sequence;
        // Attack and step sequences check for room every tick.
        if (seq == 55 || seq == 56 || seq == 54 || seq == 70 || seq == 69 || seq == 58 || seq == 62 || seq == 52 || seq == 51) {
            resetAfterBlock();
        }
        // In the finisher the player closes in with 51 or backs off with 52 until 4096 to 12800
        // away, then plays 60 and leaves the enemy in state 10 with 10 extra meter.
        if (state == 45 && rightNeighbor != null && rightNeighbor.state == 4) {
            if (Math.abs(posX - rightNeighbor.posX) > 12800) {
                setSequence(51);
                return;
            }
            if (Math.abs(posX - rightNeighbor.posX) < 4096) {
                setSequence(52);
                return;
            }
            setSequence(60);
            if (isSequenceDone()) {
                timer = 49;
                state = 31;
                vars[6] = -1;
                setSequence(timer);
                vars[5] += 10;
                if (vars[5] > 100) {
                    vars[5] = 100;
                }
                rightNeighbor.state = 10;
            }
            return;
        }
        // Sequence 68 is held while the 0x404 keys stay down; enemy follow-up hits skip a player
        // in 68 who faces them.
        if (sequence == 68 && (GameCanvasScreen.heldKeys & 0x404) != 0) {
            vars[6] = -1;
            timer = 68;
            setSequence(timer);
            stuckCount = 0;
            pushCount = 0;
            return;
        }
        if (shouldAdvance() && (GameCanvasScreen.pressedKeys & 0x404) != 0) {
            vars[6] = -1;
            timer = 68;
            setSequence(timer);
            stuckCount = 0;
            pushCount = 0;
            return;
        }
        // A queued back step with an enemy behind and none in front turns the player round
        // instead.
        if (timer == 52 && vars[13] != 3 && vars[14] != 1) {
            flags ^= 1;
            vars[6] = -1;
            timer = 49;
            setSequence(timer);
            return;
        }
        updateStance();
        // resolve hits on the impact frame of each attack
        if (frameTick == 0) {
            if (sequence == 60) {
                if (frame == 0) {
                    resolveAssist();
                }
            } else if (sequence == 61) {
                if (frame == 4) {
                    if (leftNeighbor != null) {
                        leftNeighbor.faceTowards(this);
                    }
                    if (rightNeighbor != null) {
                        rightNeighbor.faceTowards(this);
                    }
                    applyActionModifiers();
                    resolveAssist();
                }
            } else if (sequence == 64) {
                if (frame == 5) {
                    applyActionModifiers();
                    resolveAssist();
                }
            } else if (sequence == 80) {
                if (frame == 4) {
                    applyActionModifiers();
                    resolveAssist();
                }
            } else if (sequence == 54) {
                if (frame == 1) {
                    applyActionModifiers();
                    resolveAssist();
                }
            } else if (frame == 2) {
                applyActionModifiers();
                resolveAssist();
            }
        }
        // When a move ends, either the stance takes over again after the waitTimer debounce or the
        // queued state and sequence start.
        if (shouldAdvance()) {
            if (vars[6] == -1) {
                timer = 49;
                if (waitTimer <= 0) {
                    state = vars[8];
                    if (vars[13] != 1 && vars[14] != 1) {
                        actionIndex = -1;
                        actionPending = false;
                    } else {
                        actionIndex = 0;
                        actionPending = true;
                    }
                    waitTimer = 5;
                } else {
                    waitTimer--;
                }
            } else {
                state = vars[6];
                timer = vars[7];
                waitTimer = 5;
                // Queued 81 is the finisher grab: a boss is knocked instead; others lock the view,
                // enter state 16 for 3 ticks, and the player moves two tiles (8192) beside them,
                // or to the other side if the enemy cannot stand.
                if (timer == 81) {
                    if (rightNeighbor.vars[8] == 4) {
                        rightNeighbor.state = 2;
                        rightNeighbor.timer = 0;
                        rightNeighbor.vars[10] = 1;
                        rightNeighbor.flags &= 0x3fffffff;
                        attack(rightNeighbor);
                    } else {
                        GameCanvasScreen.frameDelay = 2;
                        GameCanvasScreen.viewTarget = rightNeighbor;
                        if (GameCanvasScreen.bannerPhase != 2) {
                            GameCanvasScreen.bannerPhase = 1;
                        }
                        rightNeighbor.state = 16;
                        rightNeighbor.vars[10] = 3;
                        int nx = rightNeighbor.posX;
                        if ((flags & 1) != 0) {
                            posX = rightNeighbor.posX + 8192;
                            rightNeighbor.flags &= ~1;
                        } else {
                            posX = rightNeighbor.posX - 8192;
                            rightNeighbor.flags |= 1;
                        }
                        if (!rightNeighbor.canStandHere(true)) {
                            if (posX < rightNeighbor.posX) {
                                posX = nx + 8192;
                            } else {
                                posX = nx - 8192;
                            }
                            rightNeighbor.posX = nx;
                        }
                    }
                }
                // Queued 62 throws: the enemy enters state 12 (non-bosses lose all health) and
                // lands 14336 on the far side, or the player moves instead when there is no room.
                if (timer == 62) {
                    GameCanvasScreen.frameDelay = 2;
                    GameCanvasScreen.viewTarget = rightNeighbor;
                    if (GameCanvasScreen.bannerPhase != 2) {
                        GameCanvasScreen.bannerPhase = 1;
                    }
                    rightNeighbor.state = 12;
                    if (rightNeighbor.vars[8] != 4) {
                        rightNeighbor.health = 0;
                    }
                    int nx = rightNeighbor.posX;
                    if ((flags & 1) != 0) {
                        rightNeighbor.posX = posX - 14336;
                        rightNeighbor.flags |= 1;
                    } else {
                        rightNeighbor.posX = posX + 14336;
                        rightNeighbor.flags &= ~1;
                    }
                    if (!rightNeighbor.canStandHere(true)) {
                        if (posX < rightNeighbor.posX) {
                            posX = nx - 14336;
                        } else {
                            posX = nx + 14336;
                        }
                        rightNeighbor.posX = nx;
                    }
                }
                vars[6] = -1;
                vars[7] = -1;
            }
            setSequence(timer);
            if (timer == 62) {
                GameCanvasScreen.showHint(53);
            }
        }
        // New input is read only once the current move may chain.
        if (!canChainAction()) {
            return;
        }
        if (actionPending && actionIndex >= 0) {
            actionLog[actionIndex] = 1;
        }
        switch (vars[8]) {
            case 27:
                updateFallback();
                return;
            case 31:
                updateDefense();
                return;
            case 41:
                updateRearGuard();
                break;
            default:
                break;
        }
    }

    /**
     * On a rope attack plays 44, and 44 or 46 return to the rope fight pose 41 when finished.
     */
    private final void updateInput() {
        int seq;
        if (isSequenceDone() && ((seq = sequence) == 44 || seq == 46)) {
            setSequence(41);
        }
        if (isAttackPressed()) {
            setSequence(44);
        }
    }

    /**
     * Enters fight mode when there is head room: opening sequence 48 if the front enemy is in
     * contact and not facing the player, else 54, which is also queued in vars[7].
     */
    private final void startFall() {
        if (!canStandHere(true)) {
            return;
        }
        updateNeighbors();
        flags &= ~0x20000;
        flags |= 0x80000;
        actionIndex = -1;
        state = 27;
        if (vars[14] == 1 && !rightNeighbor.isBehind(this)) {
            timer = 48;
        } else {
            timer = 54;
        }
        vars[7] = timer;
        vars[6] = -1;
        // Setting the remembered classifications to -1 forces updateStance to see a change on its
        // next run.
        vars[11] = -1;
        vars[12] = -1;
        setSequence(timer);
    }

    /**
     * Leaves fight mode and clears the combo log and index.
     */
    final void clearPlans() {
        flags &= ~0x80000;
        actionIndex = -1;
        actionPending = false;
        actionLog[0] = 0;
        actionLog[1] = 0;
        actionLog[2] = 0;
    }

    /**
     * Player tick in fight mode: leaving the fight, crouching, falling off edges, and then
     * stepping or attacking.
     */
    private final void updateMovement() {
        // After a flying enemy falls, the fight ends once the current move finishes if no enemy is
        // left nearby.
        if (wakeRequested && isSequenceDone()) {
            wakeRequested = false;
            wakeNearby();
            if ((flags & 0x80000) == 0) {
                return;
            }
        }
        // On a rope, key 1 leaves the fight and plays 32.
        if ((flags & 0x40000) != 0 && (GameCanvasScreen.pressedKeys & 1) != 0) {
            clearPlans();
            changeState(32, 1);
            return;
        }
        // Crouched (9): a down key tries to climb down, key 1 stands up into the crawling pose 8.
        if (sequence == 9) {
            if ((GameCanvasScreen.pressedKeys & 0x900) != 0 && tryClimb()) {
                clearPlans();
                return;
            }
            if ((GameCanvasScreen.pressedKeys & 1) != 0) {
                clearPlans();
                flags |= 0x20000;
                state = 1;
                setSequence(8);
                return;
            }
        }
        // Key 1 in idle 49 plays 48 and returns to exploring in state 1.
        if (sequence == 49 && (GameCanvasScreen.pressedKeys & 1) != 0) {
            clearPlans();
            changeState(48, 1);
            return;
        }
        int x = posX + 2048 >> 12;
        int y = posY >> 12;
        // State 47, set after walking off an edge in a fight, plays 51 to the end and resumes
        // stance 27.
        if (state == 47) {
            setSequence(51);
            if (!isSequenceDone()) {
                return;
            }
            state = 27;
            timer = 49;
        }
        boolean sliding = false;
        if (sequence == 56 || sequence == 80) {
            sliding = true;
        }
        // Missing floor under either column at the end of a non-sliding move makes the player fall
        // or walk off.
        if (!sliding && isSequenceDone() && (!isSolidTile(tileAt(x, y + 1)) || !isSolidTile(tileAt(x - 1, y + 1)))
                && (flags & 0x40000) == 0 && vars[0] != posY) {
            if (tryFall(true) && state == 2) {
                state = 47;
                actionIndex = -1;
                return;
            }
            state = 1;
            clearPlans();
            return;
        }
        updateNeighbors();
        // A down key in idle 49 starts the crouch (state 40, sequence 9, kind 8).
        if (sequence == 49 && (GameCanvasScreen.pressedKeys & 0x900) != 0 && state != 40 && (flags & 0x40000) == 0) {
            setSequence(49);
            setAction(40, 9, 0, 8);
        }
        // Crouching: back rolls away (11) turning round, forward rolls (13, then 14), attack
        // stands up; within the debounce after the crouch with option 2 it becomes the uppercut
        // 61.
        if (state == 40) {
            if (waitTimer <= 0) {
                actionIndex = -1;
                actionPending = false;
            } else {
                waitTimer--;
            }
            if (isSequenceDone()) {
                timer = 9;
                if (isBackHeld()) {
                    timer = 11;
                    flags ^= 1;
                } else if (isForwardHeld()) {
                    timer = 13;
                } else if (isAttackPressed() && canStandHere(true)) {
                    state = vars[8];
                    if (waitTimer > 0 && actionLog[0] == 8 && (optionMask & 2) != 0) {
                        setAction(-1, -1, 1, 5);
                        timer = 61;
                    }
                    vars[6] = -1;
                    vars[7] = -1;
                }
            }
            if (isForwardHeld() && sequence == 13 && frame >= 1) {
                timer = 14;
            }
            setSequence(timer);
        }
        // Step handling runs first; only without a step do the rope or foot attack handlers run.
        if (state != 40 && !chooseAction()) {
            if ((flags & 0x40000) != 0) {
                updateInput();
            } else {
                updateAi();
            }
        }
        resetAfterBlock();
        if (sliding) {
            keepOnFloor();
        }
    }

    /**
     * Exploration idle: snaps to the grid, checks for a fall, and turns key input into walking,
     * crawling, climbing, jumping or the fight stance.
     */
    private final void updateIdle() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        // snap to the tile grid
        posX = posX + 2048 & ~0xfff;
        if (tryFall(true)) {
            return;
        }
        final boolean attackPressed = (GameCanvasScreen.pressedKeys & 0x4021) != 0;
        final boolean upPressed = (GameCanvasScreen.pressedKeys & 0x404) != 0;
        final boolean downPressed = (GameCanvasScreen.pressedKeys & 0x900) != 0;
        final boolean leftHeld = (GameCanvasScreen.heldKeys & 0x1010) != 0;
        final boolean rightHeld = (GameCanvasScreen.heldKeys & 0x2040) != 0;
        // matchesInput counts up keys or the jump key for the given facing, so pressLeft is a jump
        // ahead and pressRight a jump the other way.
        boolean pressLeft = matchesInput(GameCanvasScreen.pressedKeys, flags);
        boolean pressRight = matchesInput(GameCanvasScreen.pressedKeys, flags ^ 1);
        partner = null;
        // Without head room the player is forced into the crawling pose (0x20000).
        if ((flags & 0x20000) == 0 && !canStandHere(true)) {
            flags |= 0x20000;
        }
        if ((flags & 0x20000) == 0) {
            // Standing pose 1 while any neighbour is on screen, else 0.
            if (leftNeighbor != null && leftNeighbor.hasFlag(4) || rightNeighbor != null && rightNeighbor.hasFlag(4)) {
                setSequence(1);
            } else {
                setSequence(0);
            }
            if (attackPressed) {
                startFall();
                return;
            }
            if (pressLeft) {
                pickDirection();
                return;
            }
            if (pressRight) {
                flags ^= 1;
                pickDirection();
                return;
            }
            if (downPressed) {
                flags |= 0x20000;
                state = 1;
                return;
            }
            // Holding a direction turns first (sequence 2, then idle) when facing away, else
            // starts walking (state 2).
            if (rightHeld) {
                if ((flags & 1) != 0) {
                    flags &= ~1;
                    changeState(2, 1);
                    return;
                }
                state = 2;
                timer = 0;
                return;
            }
            if (leftHeld) {
                if ((flags & 1) == 0) {
                    flags |= 1;
                    changeState(2, 1);
                    return;
                }
                state = 2;
                timer = 0;
            }
            return;
        }
        // Crawling pose: up stands if there is room, jump keys stand and jump, down climbs down,
        // and horizontal keys crawl (state 4) or turn (sequence 10).
        setSequence(8);
        if (attackPressed) {
            startFall();
            return;
        }
        if (upPressed) {
            if (canStandHere(true)) {
                flags &= ~0x20000;
                state = 1;
            }
        } else if (pressLeft) {
            if (canStandHere(true)) {
                flags &= ~0x20000;
                pickDirection();
            }
        } else if (pressRight) {
            if (canStandHere(true)) {
                flags ^= 1;
                flags &= ~0x20000;
                pickDirection();
            }
        } else {
            if (downPressed) {
                tryClimb();
                return;
            }
            if (rightHeld) {
                if ((flags & 1) != 0) {
                    flags &= ~1;
                    changeState(10, 1);
                    return;
                }
                state = 4;
                return;
            }
            if (leftHeld) {
                if ((flags & 1) == 0) {
                    flags |= 1;
                    changeState(10, 1);
                    return;
                }
                state = 4;
            }
        }
    }

    /**
     * Tries to lower onto a ledge on the facing side first, then on the other side, flipping the
     * facing; not on a rope.
     */
    private final boolean tryClimb() {
        if (vars[0] != 0) {
            return false;
        }
        int x = posX + 2048 >> 12;
        int y = posY >> 12;
        if (canClimbTo(x, x + ((flags & 1) != 0 ? 0 : -1), x + ((flags & 1) != 0 ? 1 : -2), y)) {
            return true;
        }
        if (canClimbTo(x, x + ((flags & 1) != 0 ? -1 : 0), x + ((flags & 1) != 0 ? -2 : 1), y)) {
            flags ^= 1;
            return true;
        }
        return false;
    }

    /**
     * Succeeds when dstX has a blocking tile under the row and edgeX is free from one row above to
     * four below, then hangs (sequence 30, then state 10) at column dstPosX.
     */
    private final boolean canClimbTo(int dstPosX, int dstX, int edgeX, int posY) {
        if (!isBlockingTile(tileAt(dstX, posY + 1))) {
            return false;
        }
        for (int i = -1; i <= 4; i++) {
            if (isBlockingTile(tileAt(edgeX, posY + i))) {
                return false;
            }
        }
        posX = dstPosX << 12;
        changeState(30, 10);
        flags &= ~0x20000;
        return true;
    }

    /**
     * Step up the given rows (1 to 3) with sequences 23 to 25, then idle.
     */
    private final int startStepUp(int rows) {
        changeState(23 + rows - 1, 1);
        return rows;
    }

    /**
     * Reach for a ledge 4 or 5 tiles up with sequences 26 or 27, then hang in state 10.
     */
    private final int startLedgeReach(int rows) {
        changeState(26 + rows - 4, 10);
        flags &= ~0x20000;
        return rows;
    }

    /**
     * Returns 6 and stops on the tile edge in pose 0 when any of the three tiles ahead at rows y
     * to y - 2 blocks, else 0.
     */
    private final int checkLedge() {
        int x = posX + 2048 >> 12;
        int edgeX = x + ((flags & 1) == 0 ? 1 : -2);
        int y = posY >> 12;
        int bc = 0;
        for (int dy = 0; dy < 3; dy++) {
            if (isBlockingTile(tileAt(edgeX, y - dy))) {
                bc |= 1 << dy;
            }
        }
        if (bc == 0) {
            return 0;
        }
        posX = x << 12;
        setSequence(0);
        state = 1;
        return 6;
    }

    /**
     * Walking start (4): moves on to the walk loop from frame 2 while the facing key is held, else
     * returns to idle once the sequence ends.
     */
    private final void updateWalkIdle() {
        if ((GameCanvasScreen.pressedKeys & 0x4021) != 0) {
            startFall();
            return;
        }
        setSequence(4);
        if (checkLedge() != 0) {
            return;
        }
        if (tryFall(isSequenceDone())) {
            return;
        }
        boolean b;
        if ((flags & 1) == 0) {
            b = (GameCanvasScreen.heldKeys & 0x2040) != 0;
        } else {
            b = (GameCanvasScreen.heldKeys & 0x1010) != 0;
        }
        if (b) {
            if (frame >= 2) {
                state = 3;
                timer = 0;
                updateWalk();
            }
        } else if (isSequenceDone()) {
            state = 1;
        }
    }

    /**
     * Walk loop (6): a jump ahead plans a jump (state 8), and a missing floor tile ahead or a
     * released key stops on the tile edge with 84.
     */
    private final void updateWalk() {
        if ((GameCanvasScreen.pressedKeys & 0x4021) != 0) {
            startFall();
            return;
        }
        setSequence(6);
        if (checkLedge() != 0) {
            return;
        }
        if (tryFall(isSequenceDone())) {
            return;
        }
        if (matchesInput(GameCanvasScreen.pressedKeys, flags)) {
            state = 8;
            timer = 0;
            return;
        }
        int tileX = posX + 2048 >> 12;
        if (vars[0] == 0 && !isSolidTile(tileAt(tileX + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
            posX = tileX << 12;
            changeState(84, 1);
            return;
        }
        boolean held;
        if ((flags & 1) == 0) {
            held = (GameCanvasScreen.heldKeys & 0x2040) != 0;
        } else {
            held = (GameCanvasScreen.heldKeys & 0x1010) != 0;
        }
        if (!held) {
            posX = tileX << 12;
            changeState(84, 1);
        }
    }

    /**
     * While crawling, a blocking tile ahead at body or head row stops in the crawling pose.
     */
    private final boolean checkSlope() {
        int cx = posX + 2048 >> 12;
        int ox = cx + ((flags & 1) == 0 ? 1 : -2);
        int y = posY >> 12;
        if (!isBlockingTile(tileAt(ox, y)) && !isBlockingTile(tileAt(ox, y - 1))) {
            return false;
        }
        posX = cx << 12;
        state = 1;
        setSequence(8);
        return true;
    }

    /**
     * Crawling start (12), then the crawl loop in state 5 from frame 1 while the key is held.
     */
    private final void updateTurn() {
        setSequence(12);
        if (checkSlope()) {
            return;
        }
        if (tryFall(isSequenceDone())) {
            return;
        }
        boolean b;
        if ((flags & 1) == 0) {
            b = (GameCanvasScreen.heldKeys & 0x2040) != 0;
        } else {
            b = (GameCanvasScreen.heldKeys & 0x1010) != 0;
        }
        if (b) {
            if (frame >= 1) {
                state = 5;
            }
        } else if (isSequenceDone()) {
            state = 1;
        }
    }

    /**
     * Crawl loop (14) until a wall, a fall, or the end of the sequence.
     */
    private final void updateStop() {
        setSequence(14);
        if (checkSlope()) {
            return;
        }
        if (tryFall(isSequenceDone())) {
            return;
        }
        if (isSequenceDone()) {
            state = 1;
        }
    }

    /**
     * Records the fall start in vars[3], then: both floor tiles present snaps Y and returns false;
     * none starts a fall and returns true; one alone walks on or wobbles when snap is true.
     */
    private final boolean tryFall(boolean snap) {
        vars[3] = posY;
        if (vars[0] != 0) {
            return false;
        }
        int x = posX + 2048 >> 12;
        int y = posY >> 12;
        // More than three rows below the level is left to the death checks.
        if (y - 3 >= GameCanvasScreen.mapRows) {
            return false;
        }
        boolean rf = isSolidTile(tileAt(x, y + 1));
        boolean lf = isSolidTile(tileAt(x - 1, y + 1));
        if (rf && lf) {
            posY = (y << 12) + 3840;
            return false;
        }
        if (!rf && !lf) {
            vars[4] = 0;
            state = 7;
            flags &= ~0x20000;
            updateFall();
            return true;
        }
        if (!snap) {
            return false;
        }
        // With only one floor column, a solid column matching the mirror bit lets the player walk
        // on (state 2); otherwise he wobbles at the edge (state 6) before falling.
        if (lf == ((flags & 1) != 0)) {
            posX = x << 12;
            posY = (y << 12) + 3840;
            state = 2;
            timer = 0;
        } else {
            posX = x << 12;
            posY = (y << 12) + 3840;
            state = 6;
            timer = 0;
            updateEdgeWobble();
        }
        return true;
    }

    /**
     * Edge wobble 18, then a fall from rest (vars[4] = 0).
     */
    private final void updateEdgeWobble() {
        setSequence(18);
        if (isSequenceDone()) {
            vars[3] = posY;
            vars[4] = 0;
            state = 7;
            flags &= ~0x20000;
        }
    }

    /**
     * Landing: fallTiles is the drop in tiles; above 5 costs score, 6 to 10 deal (fallTiles - 5) *
     * 16 damage (8 tiles deal 48), above 10 or no health kills.
     */
    private final void updateLanding() {
        int fallTiles = posY - vars[3] >> 12;
        if (fallTiles > 5) {
            GameCanvasScreen.playSound(-1);
        }
        if (fallTiles <= 10 && health != 0) {
            if (fallTiles > 5) {
                if (applyDamage((fallTiles - 5) * 16)) {
                    spawnEffects(1, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8);
                    changeState(21, 1);
                }
            } else {
                // Drops of 2 to 5 tiles only raise dust; the landing sequence 21 is followed by
                // idle.
                if (fallTiles > 1) {
                    spawnEffects(1, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8 + 2);
                }
                changeState(21, 1);
            }
            return;
        }
        spawnEffects(1, (posX >> 8) - 12, (posX >> 8) + 12, (posY >> 8) + 8 + 2);
        health = 0;
        setSequence(22);
        state = 9;
    }

    /**
     * Spawns a pair of type 12 effects from sheet 11 at the two X positions, the second mirrored;
     * owningSpriteId is used as their sequence.
     */
    private static final void spawnEffects(int owningSpriteId, int leftPixelX, int rightPixelX, int pixelY) {
        int[] spawn = {owningSpriteId, 0x40000000, 2};
        new Sprite(12, 11, leftPixelX, pixelY, spawn);
        spawn[1] |= 1;
        new Sprite(12, 11, rightPixelX, pixelY, spawn);
    }

    /**
     * Falling: speed in vars[4] grows by 512 a tick up to 3072, and the move is speed + 256, so
     * the drop per tick runs 256, 768, 1280, up to 3328.
     */
    private final void updateFall() {
        if (vars[0] != 0) {
            updateLanding();
            return;
        }
        if (sequence != 22) {
            setSequence(19);
        }
        int fallSpeed = vars[4];
        posY += fallSpeed + 256;
        int v = fallSpeed + 512;
        if (v > 3072) {
            v = 3072;
        }
        vars[4] = v;
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        // Falling three rows past the level bottom kills outright.
        if (tileY - 3 >= GameCanvasScreen.mapRows) {
            health = 0;
            setSequence(22);
            state = 9;
            return;
        }
        boolean left = isSolidTile(tileAt(tileX - 1, tileY));
        boolean right = isSolidTile(tileAt(tileX, tileY));
        // Both columns solid means the floor was reached: align and land.
        if (left && right) {
            alignToFloorRow();
            updateLanding();
            return;
        }
        if (health <= 0 && (left || right)) {
            state = 9;
            return;
        }
        // With one solid column the body is pushed a full tile into the free column so it can keep
        // falling.
        if (left) {
            tileX++;
            posX = tileX << 12;
        }
        if (right) {
            tileX--;
            posX = tileX << 12;
        }
        // Ledges are only grabbed within 24576 (six tiles) of the fall start.
        if (posY - vars[3] > 24576) {
            return;
        }
        // look for a ledge to grab
        int bestDx = 999;
        // Looks for a ledge in up to three columns on the facing side; bestDx is the column offset
        // for the hanging position.
        if ((flags & 1) != 0) {
            if (isWallRun(tileX - 1, tileX - 0, tileY - 2, tileY - 3)) {
                bestDx = 1;
            } else if (isWallRun(tileX - 2, tileX - 1, tileY - 2, tileY - 3)) {
                bestDx = 0;
            } else if (isWallRun(tileX - 3, tileX - 2, tileY - 2, tileY - 3)) {
                bestDx = -1;
            }
        } else if (isWallRun(tileX + 0, tileX - 1, tileY - 2, tileY - 3)) {
            bestDx = -1;
        } else if (isWallRun(tileX + 1, tileX + 0, tileY - 2, tileY - 3)) {
            bestDx = 0;
        } else if (isWallRun(tileX + 2, tileX + 1, tileY - 2, tileY - 3)) {
            bestDx = 1;
        }
        if (bestDx != 999) {
            posX = tileX + bestDx << 12;
            posY = (tileY + 1 << 12) + 3840;
            flags &= ~0x20000;
            state = 10;
            setSequence(28);
        }
    }

    /**
     * Plans a move toward the facing side from which tiles block in the front column (ox), the
     * near column (nx) and the column behind (px), rows 0 to 5 above the feet.
     */
    private final int pickDirection() {
        int x = posX + 2048 >> 12;
        int ox = x + ((flags & 1) == 0 ? 1 : -2);
        int nx = x + ((flags & 1) == 0 ? 0 : -1);
        int px = x + ((flags & 1) == 0 ? -1 : 0);
        int y = posY >> 12;
        int opMap = 0;
        int cMap = 0;
        int prMap = 0;
        for (int iy = 0; iy < 6; iy++) {
            if (isBlockingTile(tileAt(ox, y - iy))) {
                opMap |= 1 << iy;
            }
            if (isBlockingTile(tileAt(nx, y - iy))) {
                cMap |= 1 << iy;
            }
            if (isBlockingTile(tileAt(px, y - iy))) {
                prMap |= 1 << iy;
            }
        }
        int c;
        // Each test needs one blocked row with the rows above clear; c is that row + 1. A blocked
        // tile at y - 2 in front with y - 3 and y - 4 clear gives c = 3.
        if ((opMap & 0x70) == 16 && (cMap & 0x70) == 0) {
            c = 5;
        } else if ((cMap & 0x70) == 16 && (prMap & 0x70) == 0) {
            // A negative c means the ledge is in the near column, so the start position moves one
            // tile back first.
            c = -5;
        } else if ((opMap & 0x38) == 8 && (cMap & 0x38) == 0) {
            c = 4;
        } else if ((cMap & 0x38) == 8 && (prMap & 0x38) == 0) {
            c = -4;
        } else if ((opMap & 0x1c) == 4 && (cMap & 0x1c) == 0) {
            c = 3;
        } else if ((opMap & 0xe) == 2 && (cMap & 0xe) == 0) {
            c = 2;
        } else if ((opMap & 7) != 1 || (cMap & 7) != 0) {
            if ((opMap & 3) == 0 && (cMap & 3) == 0) {
                state = 8;
                timer = 1;
                return 0;
            }
            changeState(0, 1);
            return 6;
        } else {
            c = 1;
        }
        if (c < 0) {
            if ((flags & 1) == 0) {
                x--;
            } else {
                x++;
            }
            c = -c;
        }
        posX = x << 12;
        posY = (y << 12) + 3840;
        // Up to 3 tiles are stepped up, 4 and 5 are reached by hanging.
        if (c < 4) {
            return startStepUp(c);
        }
        return startLedgeReach(c);
    }

    /**
     * Jump phase: plays targetSequence, snaps out of walls, and grabs a ledge in reach; otherwise
     * continues, lands or stops against a wall.
     */
    private final void tryJumpAhead(int targetSequence) {
        setSequence(targetSequence);
        snapToGrid();
        int x = posX + 2048 >> 12;
        int ox = x + ((flags & 1) == 0 ? 1 : -2);
        int y = posY >> 12;
        int rX = 999;
        int rY = 2;
        // Three columns are searched; during the rising part (15) a row higher (rY 1) and a low
        // step (rY 0) are also tried.
        if ((flags & 1) != 0) {
            if (isWallRun(x, x + 1, y - 2, y - 3)) {
                rX = 2;
            } else if (isWallRun(x - 1, x, y - 2, y - 3)) {
                rX = 1;
            } else if (isWallRun(x - 2, x - 1, y - 2, y - 3)) {
                rX = 0;
            } else if (targetSequence == 15) {
                if (isWallRun(x, x + 1, y - 3, y - 4)) {
                    rX = 2;
                    rY = 1;
                } else if (isWallRun(x - 1, x, y - 3, y - 4)) {
                    rX = 1;
                    rY = 1;
                } else if (isWallRun(x - 2, x - 1, y - 3, y - 4)) {
                    rX = 0;
                    rY = 1;
                } else if (isBlockedRect(x, x + 1, y - 1, y - 2)) {
                    rX = 2;
                    rY = 0;
                } else if (isBlockedRect(x - 1, x, y - 1, y - 2)) {
                    rX = 1;
                    rY = 0;
                } else if (isBlockedRect(x - 2, x - 1, y - 1, y - 2)) {
                    rX = 0;
                    rY = 0;
                }
            }
        } else if (isWallRun(x - 1, x - 2, y - 2, y - 3)) {
            rX = -2;
        } else if (isWallRun(x, x - 1, y - 2, y - 3)) {
            rX = -1;
        } else if (isWallRun(x + 1, x, y - 2, y - 3)) {
            rX = 0;
        } else if (targetSequence == 15) {
            if (isWallRun(x - 1, x - 2, y - 3, y - 4)) {
                rX = -2;
                rY = 1;
            } else if (isWallRun(x, x - 1, y - 3, y - 4)) {
                rX = -1;
                rY = 1;
            } else if (isWallRun(x + 1, x, y - 3, y - 4)) {
                rX = 0;
                rY = 1;
            } else if (isBlockedRect(x - 1, x - 2, y - 1, y - 2)) {
                rX = -2;
                rY = 0;
            } else if (isBlockedRect(x, x - 1, y - 1, y - 2)) {
                rX = -1;
                rY = 0;
            } else if (isBlockedRect(x + 1, x, y - 1, y - 2)) {
                rX = 0;
                rY = 0;
            }
        }
        if (rX != 999) {
            posX = x + rX << 12;
            // The grab point sits 256 above the tile edge; rY 0 finishes as a one-tile step up,
            // otherwise the player hangs.
            posY = (y + rY << 12) - 256;
            flags &= ~0x20000;
            if (rY == 0) {
                startStepUp(1);
                return;
            }
            state = 10;
            setSequence(28);
            return;
        }
        boolean aheadLow = isBlockingTile(tileAt(ox, y));
        boolean aheadHigh = isBlockingTile(tileAt(ox, y - 1));
        // In open air a rising jump switches to the falling part (timer 2) at its end, or to the
        // meter move (timer 5) when canThrow allows.
        if (!aheadLow && !aheadHigh) {
            boolean right = isSolidTile(tileAt(x, y));
            boolean left = isSolidTile(tileAt(x - 1, y));
            if (!right && !left) {
                if (targetSequence != 16 && targetSequence != 83) {
                    if (isSequenceDone()) {
                        if (canThrow()) {
                            timer = 5;
                            return;
                        }
                        timer = 2;
                    }
                } else {
                    if (isSequenceDone()) {
                        state = 1;
                        return;
                    }
                    if (canThrow()) {
                        timer = 5;
                        updateJump();
                        return;
                    }
                }
                return;
            }
            // Floor under the feet ends the jump with landing 21.
            posX = x << 12;
            posY = (y << 12) - 256;
            changeState(21, 1);
            return;
        }
        // A wall ahead ends the jump on the tile edge.
        posX = x << 12;
        state = 1;
    }

    /**
     * True when the up keys (0x404) are set, or key 8 with the mirror bit clear, or key 2 with it
     * set.
     */
    private static final boolean matchesInput(int held, int mirror) {
        if ((held & 0x404) == 0 && ((held & 8) == 0 || (mirror & 1) != 0) && ((held & 2) == 0 || (mirror & 1) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Needs a jump key toward the facing, at least 10 meter, and tile value 6 in the player's own
     * cell.
     */
    private final boolean canThrow() {
        if (matchesInput(GameCanvasScreen.heldKeys, flags) && vars[5] >= 10 && 6 == tileAt(posX >> 12, posY >> 12)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the sprite down to just above the next row when a blocking tile two rows up has a free
     * row below it in either body column.
     */
    private final void snapUp() {
        int tileX = posX + 2048 >> 12;
        int tileY = posY >> 12;
        if (isBlockingTile(tileAt(tileX, tileY - 2)) && !isBlockingTile(tileAt(tileX, tileY - 1))
                || isBlockingTile(tileAt(tileX - 1, tileY - 2)) && !isBlockingTile(tileAt(tileX - 1, tileY - 1))) {
            posY = (tileY + 1 << 12) - 256;
        }
    }

    /**
     * Jump sub-phases by timer: 0 and 1 rise (15), 2 falls (16), 5 spends 10 meter on move 31, 6
     * plays 66 then 67 and falls, 7 ends with 83.
     */
    private final void updateJump() {
        switch (timer) {
            case 0:
                snapUp();
                tryJumpAhead(15);
                return;
            case 1:
                snapUp();
                tryJumpAhead(15);
                return;
            case 2:
                tryJumpAhead(16);
                return;
            case 5:
                if (canThrow()) {
                    vars[5] -= 10;
                    tryJumpAhead(31);
                    return;
                }
                // Without the meter the move switches to phase 7 at once on the same tick.
                timer = 7;
                updateJump();
                return;
            case 6:
                setSequence(66);
                if (isSequenceDone()) {
                    setSequence(67);
                    timer = 2;
                    return;
                }
                break;
            case 7:
                tryJumpAhead(83);
                break;
            default:
                break;
        }
    }

    /**
     * Death state: leaves a rope first, then falls, and plays 22 once on the ground.
     */
    private final void updateDeath() {
        if ((flags & 0x40000) != 0) {
            partner.state = 0;
            state = 1;
            vars[0] = 0;
            flags &= ~0x40000;
        }
        if (tryFall(false)) {
            return;
        }
        setSequence(22);
    }

    /**
     * Hanging from a ledge: up or forward climbs (29), down grabs a rope hanging below or drops.
     */
    private final void updateLedgeHang() {
        setSequence(28);
        posX = posX + 2048 & ~0xfff;
        if ((GameCanvasScreen.pressedKeys & 0x404) == 0 && !isForwardJumpPressed() && !isForwardPressed()) {
            if ((GameCanvasScreen.pressedKeys & 0x900) != 0) {
                // A rope counts when it is free (state 0), on the facing side, within two tiles
                // horizontally and one to three tiles below.
                for (int i = 0; i < GameCanvasScreen.ropeCount; i++) {
                    Sprite test = GameCanvasScreen.ropeActors[i];
                    if (test.state == 0 && isBehind(test) && Math.abs(posX - test.posX) < 8192
                            && posY - test.posY > 4096 && posY - test.posY < 12288) {
                        state = 11;
                        return;
                    }
                }
                state = 1;
            }
            return;
        }
        // Tests a spot 8192 ahead and 16384 up for head room, then moves back; without room the
        // climb ends crawling.
        posX += (flags & 1) == 0 ? 8192 : -8192;
        posY -= 16384;
        if (!canStandHere(true)) {
            flags |= 0x20000;
        }
        posX -= (flags & 1) == 0 ? 8192 : -8192;
        posY += 16384;
        changeState(29, 1);
    }

    /**
     * Plays the reach 39 and then grabs the first free rope within two tiles horizontally and four
     * vertically; links 0 or 2 are chosen by height.
     */
    final void updateRopeReach() {
        setSequence(39);
        if (isSequenceDone()) {
            state = 1;
            for (int i = 0; i < GameCanvasScreen.ropeCount; i++) {
                Sprite test = GameCanvasScreen.ropeActors[i];
                if (test.state == 0 && Math.abs(posX - test.posX) < 8192 && Math.abs(posY - test.posY) < 16384) {
                    if (posY - test.posY <= 12288) {
                        test.vars[1] = 0;
                    } else {
                        test.vars[1] = 2;
                    }
                    test.state = 1;
                    test.partner = this;
                    partner = test;
                    state = 1;
                    setSequence(32);
                    flags |= 0x40000;
                    break;
                }
            }
        }
    }

    /**
     * Summoner: once armed (state 2), each tick without a living fighter spends one spawn; after
     * the last, runScriptCommand(timer, 0) fires and it returns to state 1.
     */
    private final void updateSummon() {
        if (state == 2 && partner == null) {
            health--;
            if (health < 0) {
                GameCanvasScreen.runScriptCommand(timer, 0);
                state = 1;
                return;
            }
            // vars[4] becomes init[4] of the new fighter, so bit 0 picks its facing at random.
            if (chance(50)) {
                vars[4] = 0;
            } else {
                vars[4] = 1;
            }
            // The own vars act as the fighter's init, which is why the summoner keeps them in the
            // enemy layout.
            partner = new Sprite(0x70002, 0, posX >> 8, (posY >> 8) - 8, vars);
            partner.flags |= 0xc0000000;
            // param -2 keeps the fighter's high flag bits through patrol, and timer 5 with
            // vars[10] = 10 waits ten ticks before deciding a direction.
            partner.param = -2;
            partner.state = 1;
            partner.timer = 5;
            partner.vars[10] = 10;
            int[] spawn = {2, 0x40000000, 1};
            new Sprite(12, 11, posX >> 8, posY >> 8, spawn);
        }
    }

    /**
     * Hazard tick: a negative duration means a script-driven cycle (updateCycle), otherwise the
     * phase follows the global tick; collisions follow.
     */
    private final void updateHazard() {
        int savedState = state;
        if (vars[0] < 0 || vars[2] < 0) {
            updateCycle();
        } else {
            pickCycleFrame();
        }
        applyCollisions();
        // A crushing hazard coming down (entering state 0) costs score and shakes the screen for 8
        // ticks.
        if (type == 0x20008 && state == 0 && savedState != 0) {
            GameCanvasScreen.playSound(-1);
            GameCanvasScreen.shakeTicks = 8;
        }
    }

    /**
     * States 0 on, 1 going out, 2 off, 3 coming back; the waits count timer down, and a timer of 0
     * or below on entry never expires.
     */
    private final void updateCycle() {
        switch (state) {
            case 0:
                if (timer > 0) {
                    timer--;
                    if (timer == 0) {
                        state = 1;
                    }
                }
                break;
            case 1:
                if (isSequenceDone()) {
                    state = 2;
                    timer = vars[2];
                }
                break;
            case 2:
                if (timer > 0) {
                    timer--;
                    if (timer == 0) {
                        state = 3;
                    }
                }
                break;
            case 3:
                if (isSequenceDone()) {
                    state = 0;
                    timer = vars[0];
                }
                break;
            default:
                break;
        }
        setSequence((vars[4] << 2) + state);
    }

    /** Derive the cycle phase and frame from the global tick counter. */
    private final void pickCycleFrame() {
        // Period is the sum of the four durations: on 30, in 4, off 20, out 4 give 58; tick 32
        // falls in state 1 with frame 2.
        int iOnTime = vars[0];
        int iInTime = iOnTime + vars[1];
        int iOffTime = iInTime + vars[2];
        int iOutTime = iOffTime + vars[3];
        // vars[5] offsets the phase so copies of the same hazard run out of step.
        int iTick = (GameCanvasScreen.frameTick + vars[5]) % iOutTime;
        int iFrame = 0;
        if (iTick < iOnTime) {
            state = 0;
        } else if (iTick < iInTime) {
            state = 1;
            iFrame = iTick - iOnTime;
        } else if (iTick < iOffTime) {
            state = 2;
        } else {
            state = 3;
            iFrame = iTick - iOffTime;
        }
        setSequence((vars[4] << 2) + state);
        frame = iFrame;
    }

    /**
     * Type 6 damages everything its box touches while on; type 0x20008 pushes things out of its box
     * and crushes them during state 3.
     */
    private final void applyCollisions() {
        switch (type) {
            case 6:
                if (state == 0) {
                    int[] box = computeBounds();
                    if (vars[7] > 0) {
                        box[2] += (vars[6] - 1) * vars[7];
                    } else {
                        box[0] += (vars[6] - 1) * vars[7];
                    }
                    hitCheck(box, player);
                    for (int j = 0; j < GameCanvasScreen.fighterCount; j++) {
                        hitCheck(box, GameCanvasScreen.fighterActors[j]);
                    }
                }
                break;
            case 0x20008: {
                int[] box = computeBounds();
                if (vars[7] > 0) {
                    box[2] += (vars[6] - 1) * vars[7];
                } else {
                    box[0] += (vars[6] - 1) * vars[7];
                }
                // The push box is one quarter tile narrower on each side.
                box[0] += 1024;
                box[2] -= 1024;
                if (state == 0) {
                    // partner works as a latch so the dust pair appears once per down phase.
                    if (partner == null) {
                        spawnEffects(0, (posX >> 8) - 8, (posX >> 8) + 40, box[3] >> 8);
                        partner = player;
                    }
                } else {
                    partner = null;
                }
                pushCheck(box, player);
                for (int j = 0; j < GameCanvasScreen.fighterCount; j++) {
                    pushCheck(box, GameCanvasScreen.fighterActors[j]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Trims the victim's box to 3072 either side of its X, lowers the top by 1024, caps the bottom
     * at posY + 2048 minus 512, and shifts hanging victims 2048 toward their facing, then deals 20
     * on overlap.
     */
    private final void hitCheck(final int[] bounds1, final Sprite test) {
        if (test.health <= 0) {
            return;
        }
        final int[] bounds2 = test.computeBounds();
        bounds2[0] = test.posX - 3072;
        bounds2[2] = test.posX + 3072;
        bounds2[1] += 1024;
        if (test.posY + 2048 < bounds2[3]) {
            bounds2[3] = test.posY + 2048;
        }
        bounds2[3] -= 512;
        if ((test.flags & 0x40000) != 0) {
            if ((test.flags & 1) != 0) {
                bounds2[0] += 2048;
                bounds2[2] += 2048;
            } else {
                bounds2[0] -= 2048;
                bounds2[2] -= 2048;
            }
        }
        if (intersects(bounds1, bounds2)) {
            if (test == player) {
                test.applyDamage(20);
                return;
            }
            test.applyDamage(20);
        }
    }

    /**
     * Pushes the sprite 4096 clear of the box, toward the side it came from: moving left (previous
     * X in vars[1] larger) ends on the right, moving right on the left, standing still by the box
     * centre.
     */
    private final void pushCheck(final int[] bounds1, final Sprite test) {
        if (test.health <= 0) {
            return;
        }
        final int[] bounds2 = test.computeBounds();
        bounds2[0] = test.posX - 2048;
        bounds2[2] = test.posX + 2048;
        if (intersects(bounds1, bounds2)) {
            if (state == 3) {
                test.applyDamage(1000);
                return;
            }
            int midX = bounds1[0] + bounds1[2] >> 1;
            if (test.vars[1] > test.posX) {
                midX = bounds1[0];
            }
            if (test.vars[1] < test.posX) {
                midX = bounds1[2];
            }
            if (test.posX > midX) {
                if (test.posX < bounds1[2] + 4096) {
                    test.posX = bounds1[2] + 4096;
                }
            } else if (test.posX > bounds1[0] - 4096) {
                test.posX = bounds1[0] - 4096;
            }
        }
    }

    /**
     * Script input for hazards: key 0 opens, 1 closes, 2 and 3 step a counter in vars[8] that
     * triggers 0 on reaching vars[5] and 1 on reaching 0.
     */
    private final void applyHazardInput(int key) {
        int m = 0;
        switch (key) {
            case 0:
                // A -2 duration marks a hazard driven only by these keys; -1 only lets key 0 act
                // while waiting in that phase.
                if (vars[0] == -2) {
                    m = 2;
                } else if (vars[2] == -2) {
                    m = 1;
                } else if (state == 0 && vars[0] == -1) {
                    m = 2;
                } else if (state == 2 && vars[2] == -1) {
                    m = 1;
                }
                break;
            case 1:
                if (vars[0] == -2) {
                    m = 1;
                } else if (vars[2] == -2) {
                    m = 2;
                }
                break;
            case 2:
                vars[8]++;
                if (vars[8] == vars[5]) {
                    applyHazardInput(0);
                }
                break;
            case 3:
                vars[8]--;
                if (vars[8] == 0) {
                    applyHazardInput(1);
                }
                break;
            default:
                break;
        }
        switch (m) {
            case 1:
                switch (state) {
                    case 1: {
                        timer = 0;
                        state = 3;
                        int prevFrame = frame;
                        int prevLast = anim.getSeqId(sequence) - 1;
                        setSequence(vars[4] * 4 + state);
                        int nextLast = anim.getSeqId(sequence) - 1;
                        // A reversed transition mirrors its progress: at frame 2 of an 8-frame
                        // move the new 8-frame move starts at 7 * 5 / 7 = 5.
                        if (prevLast == 0) {
                            frame = nextLast;
                            return;
                        }
                        frame = nextLast * (prevLast - prevFrame) / prevLast;
                        return;
                    }
                    case 2:
                        timer = 0;
                        state = 3;
                        setSequence(vars[4] * 4 + state);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (state) {
                    case 0:
                        timer = 0;
                        state = 1;
                        setSequence(vars[4] * 4 + state);
                        return;
                    case 3: {
                        timer = 0;
                        state = 1;
                        int prevFrame = frame;
                        int prevLast = anim.getSeqId(sequence) - 1;
                        setSequence(vars[4] * 4 + state);
                        int nextLast = anim.getSeqId(sequence) - 1;
                        if (prevLast == 0) {
                            frame = nextLast;
                            return;
                        }
                        frame = nextLast * (prevLast - prevFrame) / prevLast;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /** Swinging rope: vars[2] is the angular velocity, vars[3] the angle. */
    private final void updateRope() {
        // Integrates the swing: vel += rot * 2, then the velocity falls by twice the cosine of the
        // angle.
        int rot = vars[2];
        int vel = vars[3];
        if (rot != 0 || vel != 0) {
            vel += rot << 1;
            rot -= cosOf(vel >> 8) << 1;
            int dir = timer;
            // timer keeps the sign of the angle; when it changes, the velocity loses an eighth.
            timer = vel > 0 ? 1 : -1;
            if (dir != timer) {
                rot -= rot >> 3;
            }
        }
        // While held, the player's input adjusts the swing through the vars written back here, and
        // it may release the rope, so state is checked again.
        if (state == 1) {
            if (partner == player) {
                vars[2] = rot;
                vars[3] = vel;
                player.updateGrab();
                rot = vars[2];
                vel = vars[3];
            }
            if (state == 1) {
                steerToward(partner);
            }
        }
        // Catches a player who is jumping or falling, not on a rope already, and not holding this
        // one; packFrame picks the link.
        if ((player.state == 8 || player.state == 7) && player.partner != this && (player.flags & 0x40000) == 0
                && state == 0) {
            int pt = packFrame(player);
            if (pt >= 0) {
                GameCanvasScreen.playSound(1);
                vars[1] = pt;
                state = 1;
                partner = player;
                player.partner = this;
                // A swinging rope gets a push of 512 angle and 1280 velocity toward the player's
                // facing.
                if ((flags & 0x400000) == 0) {
                    if ((player.flags & 1) != 0) {
                        vel -= 512;
                        rot -= 1280;
                    } else {
                        vel += 512;
                        rot += 1280;
                    }
                    vars[2] = rot;
                    vars[3] = vel;
                }
                steerToward(player);
                player.flags |= 0x40000;
                player.clearPlans();
                player.state = 1;
                player.setSequence(32);
            }
        }
        // The angle is capped at 20480, 80 degrees either way, and the velocity is zeroed at the
        // cap.
        if (vel < -20480) {
            vel = -20480;
            rot = 0;
        }
        if (vel > 20480) {
            vel = 20480;
            rot = 0;
        }
        // Both values under 128 in magnitude stop the rope.
        if ((vel & ~0x7f) == 0 && (rot & ~0x7f) == 0) {
            rot = 0;
            vel = 0;
        }
        vars[2] = rot;
        vars[3] = vel;
    }

    /**
     * Places the sprite at the held link: vars[1] links of 2048 along the angle, plus 10240 down;
     * link 4 is 8192 from the anchor.
     */
    private final void steerToward(final Sprite sprite) {
        int len = vars[1] * 2048;
        int ar = vars[3] >> 8;
        int rx = len * cosOf(ar) >> 8;
        int ry = len * sinOf(ar) >> 8;
        sprite.posX = posX + rx;
        sprite.posY = posY + ry + 10240;
        if (sprite == player) {
            // For the player, vars[0] holds his Y, which marks him as on a rope for the floor and
            // fall code.
            sprite.vars[0] = sprite.posY;
        }
    }

    /**
     * Lets go: frees the rope, leaves fight mode and starts a jump (state 8, phase 0) at once.
     */
    private final void releasePartner() {
        partner.state = 0;
        partner.partner = null;
        vars[0] = 0;
        state = 8;
        timer = 0;
        flags &= ~0x40000;
        clearPlans();
        updateJump();
    }

    /**
     * Player input on a rope: jump keys let go toward that side, horizontal keys pump the swing or
     * turn, up and down climb, attack enters the rope fight stance.
     */
    private final void updateGrab() {
        final Sprite partner = this.partner;
        if (GameCanvasScreen.tapState != 4 && GameCanvasScreen.tapState != 6) {
            if ((GameCanvasScreen.pressedKeys & 2) != 0) {
                flags |= 1;
                releasePartner();
            } else if ((GameCanvasScreen.pressedKeys & 8) != 0) {
                flags &= ~1;
                releasePartner();
            } else if ((GameCanvasScreen.heldKeys & 0x2040) != 0) {
                if ((partner.flags & 0x400000) != 0) {
                    if ((GameCanvasScreen.pressedKeys & 0x2040) != 0) {
                        flags ^= 1;
                    }
                } else {
                    // Pumping needs the angle on its non-positive side: an angle of -5000 with
                    // velocity 100 becomes -4744 and 100 + (20480 - 4744) / 80 = 296.
                    int vx = partner.vars[2];
                    int vy;
                    if ((vy = partner.vars[3]) <= 0) {
                        if (vx >= 0) {
                            if (vy > -1280) {
                                vy = -1280;
                            } else {
                                vy += 256;
                            }
                            vx += (20480 + vy) / 80;
                        } else if (vy < -1280) {
                            vy -= vy >> 3;
                        }
                        partner.vars[2] = vx;
                        partner.vars[3] = vy;
                    }
                    if ((flags & 0x80000) != 0) {
                        setSequence((flags & 1) == 0 ? 42 : 43);
                    } else {
                        setSequence((flags & 1) == 0 ? 35 : 36);
                    }
                    frame = 0;
                    frameTick = 0;
                }
            } else if ((GameCanvasScreen.heldKeys & 0x1010) != 0) {
                if ((partner.flags & 0x400000) != 0) {
                    if ((GameCanvasScreen.pressedKeys & 0x1010) != 0) {
                        flags ^= 1;
                    }
                } else {
                    int vx = partner.vars[2];
                    int vy;
                    if ((vy = partner.vars[3]) >= 0) {
                        if (vx <= 0) {
                            if (vy < 1280) {
                                vy = 1280;
                            } else {
                                vy -= 256;
                            }
                            vx -= (20480 - vy) / 80;
                        } else if (vy > 1280) {
                            vy -= vy >> 3;
                        }
                        partner.vars[2] = vx;
                        partner.vars[3] = vy;
                    }
                    if ((flags & 0x80000) != 0) {
                        setSequence((flags & 1) != 0 ? 42 : 43);
                    } else {
                        setSequence((flags & 1) != 0 ? 35 : 36);
                    }
                    frame = 0;
                    frameTick = 0;
                }
            } else if ((GameCanvasScreen.heldKeys & 0x404) != 0) {
                // At rest up climbs two links (sequence 33); at the top it looks for a ledge and
                // steps off with sequence 37 (two tiles) or 38 (one tile).
                int vx = partner.vars[2];
                int vy = partner.vars[3];
                if (vx == 0 && vy == 0) {
                    if (sequence != 32 && sequence != 41 && (sequence != 33 || frame != 0)) {
                        if (sequence != 33 && isSequenceDone()) {
                            if ((flags & 0x80000) != 0) {
                                setSequence(41);
                            } else {
                                setSequence(32);
                            }
                        }
                    } else {
                        clearPlans();
                        if (partner.vars[1] - 2 >= 0) {
                            partner.vars[1] -= 2;
                            setSequence(33);
                        } else {
                            // top of the rope: try to step off onto a ledge
                            int px = partner.posX >> 12;
                            int py = partner.posY >> 12;
                            int t = 0;
                            if ((flags & 1) != 0) {
                                if (isBlockedRect(px, px + 1, py - 2, py - 3)) {
                                    t = -2;
                                } else if (isBlockedRect(px, px + 1, py - 1, py - 2)) {
                                    t = -1;
                                } else if (isBlockedRect(px, px - 1, py - 2, py - 3)) {
                                    t = 2;
                                } else if (isBlockedRect(px, px - 1, py - 1, py - 2)) {
                                    t = 1;
                                }
                            } else if (isBlockedRect(px, px - 1, py - 2, py - 3)) {
                                t = 2;
                            } else if (isBlockedRect(px, px - 1, py - 1, py - 2)) {
                                t = 1;
                            } else if (isBlockedRect(px, px + 1, py - 2, py - 3)) {
                                t = -2;
                            } else if (isBlockedRect(px, px + 1, py - 1, py - 2)) {
                                t = -1;
                            }
                            if (t != 0) {
                                partner.state = 0;
                                partner.partner = null;
                                vars[0] = 0;
                                flags &= ~0x40000;
                                if (t > 0) {
                                    flags &= ~1;
                                } else {
                                    flags |= 1;
                                    t = -t;
                                }
                                changeState(t == 2 ? 37 : 38, 1);
                            } else {
                                setSequence(32);
                            }
                        }
                    }
                } else {
                    // While swinging, climbing scales angle and velocity by dx / (dx + 2): at link
                    // 4 both shrink to 4/6.
                    int dx = partner.vars[1];
                    partner.vars[3] = dx * vy / (dx + 2);
                    partner.vars[2] = dx * vx / (dx + 2);
                }
            } else if ((GameCanvasScreen.heldKeys & 0x900) != 0) {
                int vx = partner.vars[2];
                int vy = partner.vars[3];
                if (vx == 0 && vy == 0) {
                    // Down climbs two links while at least margin links stay below (6 on a
                    // straight rope, 4 on a swinging one); otherwise the player drops and the
                    // pressed keys are cleared.
                    int margin = (partner.flags & 0x400000) != 0 ? 6 : 4;
                    if (partner.vars[1] + 2 <= partner.vars[0] - margin) {
                        partner.vars[1] += 2;
                        setSequence(34);
                        clearPlans();
                    } else if ((GameCanvasScreen.pressedKeys & 0x900) == 0 && (partner.flags & 0x400000) == 0) {
                        setSequence(32);
                    } else {
                        partner.state = 0;
                        state = 1;
                        vars[0] = 0;
                        flags &= ~0x40000;
                        clearPlans();
                        GameCanvasScreen.pressedKeys = 0;
                    }
                } else {
                    int dx = partner.vars[1];
                    partner.vars[3] = dx * vy / (dx + 2);
                    partner.vars[2] = dx * vx / (dx + 2);
                }
            } else if ((GameCanvasScreen.pressedKeys & 0x4021) != 0) {
                // Attack from the rope idle 32 starts rope fighting with 40 and queues 41.
                if (sequence == 32) {
                    flags |= 0x80000;
                    actionIndex = -1;
                    timer = 40;
                    vars[7] = 41;
                    vars[6] = -1;
                    vars[11] = -1;
                    vars[12] = -1;
                    setSequence(timer);
                }
            } else if (sequence != 32 && sequence != 41 && isSequenceDone()) {
                if ((flags & 0x80000) != 0) {
                    setSequence(41);
                } else {
                    setSequence(32);
                }
            }
        } else {
            // Pause modes 4 and 6 only turn the player round.
            flags ^= 1;
        }
        // Even pause modes are cleared after one tick.
        if ((GameCanvasScreen.tapState & 1) == 0) {
            GameCanvasScreen.tapState = 0;
        }
    }

    /**
     * Ledge corner test: leftX is solid at bottomY and free at topY, and both rows of rightX are
     * free.
     */
    static final boolean isBlockedRect(int leftX, int rightX, int bottomY, int topY) {
        if (isSolidTile(tileAt(leftX, bottomY)) && !isSolidTile(tileAt(leftX, topY))
                && !isSolidTile(tileAt(rightX, bottomY)) && !isSolidTile(tileAt(rightX, topY))) {
            return true;
        }
        return false;
    }

    /**
     * Adds three free tiles below rightX, so the player can hang beside the ledge.
     */
    static final boolean isWallRun(int leftX, int rightX, int bottomY, int topY) {
        if (isBlockedRect(leftX, rightX, bottomY, topY) && !isSolidTile(tileAt(rightX, bottomY + 1))
                && !isSolidTile(tileAt(rightX, bottomY + 2)) && !isSolidTile(tileAt(rightX, bottomY + 3))) {
            return true;
        }
        return false;
    }

    /** Rope link the sprite can grab, or -1. */
    private final int packFrame(Sprite player) {
        // The player must be below the anchor and within vars[0] * 2048 horizontally, and at most
        // that plus 16384 below it.
        if (player.posY < posY) {
            return -1;
        }
        int wallMargin = 2048 * vars[0];
        if (player.posX > posX + wallMargin) {
            return -1;
        }
        if (player.posX < posX - wallMargin) {
            return -1;
        }
        if (player.posY > posY + wallMargin + 16384) {
            return -1;
        }
        // The player's reach is 6144 on his facing side, tested against a box from the anchor to
        // the rope's current end.
        int[] pb = player.computeBounds();
        if ((player.flags & 1) != 0) {
            pb[0] = player.posX - 6144;
            pb[2] = player.posX;
        } else {
            pb[0] = player.posX;
            pb[2] = player.posX + 6144;
        }
        int eLen = 2048 * vars[1];
        int ar = vars[3] >> 8;
        int rx = eLen * cosOf(ar) >> 8;
        int ry = eLen * sinOf(ar) >> 8;
        if (rx > 0) {
            bounds[0] = posX - 1024;
            bounds[2] = posX + rx + 1024;
        } else {
            bounds[0] = posX + rx - 1024;
            bounds[2] = posX + 1024;
        }
        bounds[1] = posY;
        bounds[3] = posY + ry + wallMargin - eLen;
        if (!intersects(pb, bounds)) {
            return -1;
        }
        int choice;
        // Link from depth: 14336 below the anchor gives (14336 - 6144) / 2048 = 4.
        if ((choice = (player.posY - posY - 6144) / 2048) < 0) {
            choice = 0;
        }
        int margin = (flags & 0x400000) != 0 ? 6 : 4;
        if (choice > vars[0] - margin) {
            choice = vars[0] - margin;
        }
        if (choice < 0) {
            return -1;
        }
        // Links are kept even because climbing moves two at a time.
        return choice & 0xfffe;
    }

    /**
     * Draws a rope: straight ropes hang vars[0] links 5 pixels apart; swinging ropes draw vars[1]
     * links along the angle and the rest straight down from there.
     */
    private final void paintRows(Graphics graphics) {
        int iPosX = 0 + (posX >> 8) * 5 / 8 + (camera.posX >> 8) * 5 / 8;
        int iPosY = 10 + (posY >> 8) * 5 / 8 + (camera.posY >> 8) * 5 / 8;
        if ((flags & 0x400000) != 0) {
            // hanging straight down
            int t = vars[0];
            for (int i = 1; i <= t; i++) {
                // Stops below screen row 106 and skips links far above the view.
                if (iPosY > 106) {
                    return;
                }
                if (iPosY > -2550) {
                    // Every fifth link uses part 9, the rest part 4, and part 10 ends the rope.
                    anim.drawAllParts(graphics, i % 5 == 0 ? 9 : 4, iPosX, iPosY, 0, 0, 0);
                }
                iPosY += 5;
            }
            anim.drawAllParts(graphics, 10, iPosX, iPosY, 0, 0, 0);
            return;
        }
        int rot = vars[3];
        // 1280 in 1/256 pixels is a 5 pixel step per link along the angle.
        int x = 1280 * cosOf(rot >> 8) >> 8;
        int y = 1280 * sinOf(rot >> 8) >> 8;
        // Picks one of the angled link parts per 22.5 degrees (5760 units); an angle of 0 gives
        // 25920 / 5760 = 4.
        int f = (rot + 23040 + 2880) / 5760;
        int t = vars[1];
        int w = vars[0];
        int ax = iPosX << 8;
        int ay = iPosY << 8;
        // When the step has no x part, only one link is drawn along the angle.
        if (x == 0) {
            t = 1;
        }
        for (int i = 1; i <= t; i++) {
            anim.drawAllParts(graphics, f, ax >> 8, ay >> 8, 0, 0, 0);
            ax += x;
            ay += y;
        }
        int endX = ax >> 8;
        int endY = ay >> 8;
        for (int i = t + 1; i <= w; i++) {
            anim.drawAllParts(graphics, 4, endX, endY, 0, 0, 0);
            endY += 5;
        }
    }

    /** timer becomes 1 while the player is inside the trigger area and 0 once he leaves it. */
    private final void updateTrigger() {
        // A dead player is treated as outside.
        if (player.health <= 0) {
            timer = 0;
            return;
        }
        final int[] pb = player.computeBounds();
        // Hazard areas (600) test a narrower, shorter player box.
        if (type == 0x80010 && vars[2] == 600) {
            pb[0] = player.posX - 2048;
            pb[2] = player.posX + 2048;
            pb[1] += 1024;
            pb[3] -= 1024;
        }
        final int w = vars[0];
        final int h = vars[1];
        // Leaving needs the box to clear the area by 4096, so standing on the edge does not
        // flicker.
        if (timer != 0) {
            if (pb[0] > w + 4096 || pb[2] < posX - 4096 || pb[1] > h + 4096 || pb[3] < posY - 4096) {
                timer = 0;
            }
        } else if (pb[0] <= w && pb[2] >= posX && pb[1] <= h) {
            // Entering requires the box bottom to reach the area top.
            if (pb[3] < posY) {
                return;
            }
            timer = 1;
        }
    }

    /**
     * Trigger area: 600 hurts and pushes out every tick; other areas fire once on entry, after
     * skipping health entries.
     */
    private final void updateTriggerArea() {
        if (!GameCanvasScreen.hintsEnabled && (flags & 0x100000) != 0) {
            return;
        }
        final int prevTrigger = timer;
        updateTrigger();
        if (vars[2] == 600) {
            if (timer == 1) {
                // The player takes 1 damage, is pushed 1024 away from the area centre, and starts
                // falling with the area's origin as rollback point.
                player.applyDamage(1);
                if ((player.flags & 0x40000) == 0) {
                    int mx = (vars[0] + posX) / 2;
                    if (player.posX < mx) {
                        player.posX -= 1024;
                    } else {
                        player.posX += 1024;
                    }
                    player.vars[1] = posX;
                    player.vars[2] = posY;
                    if (player.state != 7) {
                        player.vars[4] = 0;
                        player.state = 7;
                    }
                }
            }
        } else if (prevTrigger == 0 && timer == 1) {
            // Action 255 is held off (30 entries) while an enemy is within 24576 of the player.
            if (vars[2] == 255 && (leftNeighbor != null && Math.abs(leftNeighbor.posX - player.posX) < 24576
                    || rightNeighbor != null && Math.abs(rightNeighbor.posX - player.posX) < 24576)) {
                health = 30;
            }
            if (health > 0) {
                health--;
                timer = 0;
                return;
            }
            if (vars[2] != 0) {
                if (vars[2] == 254) {
                    GameCanvasScreen.cameraOffsetX = posX;
                    GameCanvasScreen.cameraOffsetY = posY;
                }
                // Action 254 also moves the camera offset to the area before runScriptCommand.
                GameCanvasScreen.runScriptCommand(vars[2], vars[3]);
            }
            if (vars[4] != 0) {
                GameCanvasScreen.removeSprite(this);
            }
        }
    }

    /**
     * Checkpoint area: fires on entry unless the player is falling; reversed follows the player's
     * facing (modes 0, 1) or is fixed (2 to 5).
     */
    private final void updateCheckpointArea() {
        if (player.state == 7) {
            return;
        }
        final int prevTrigger = timer;
        updateTrigger();
        if (prevTrigger == 0 && timer == 1) {
            boolean reversed = false;
            switch (vars[5]) {
                case 0:
                case 1:
                    reversed = (player.flags & 1) != 0;
                    break;
                case 2:
                case 3:
                    reversed = true;
                    break;
                case 4:
                case 5:
                    reversed = false;
                    break;
                default:
                    break;
            }
            if (vars[5] != 0) {
                GameCanvasScreen.removeSprite(this);
            }
            GameCanvasScreen.setCheckpoint(vars[2], vars[3], reversed, vars[4]);
        }
    }

    /**
     * Banner area, with hints on: on entry restarts the marker and shows banner vars[4]; on
     * leaving it clears the banner.
     */
    private final void updateBannerArea() {
        if (!GameCanvasScreen.hintsEnabled) {
            return;
        }
        final int prevTrigger = timer;
        updateTrigger();
        if (prevTrigger == 0 && timer == 1) {
            frame = 0;
            frameTick = 0;
            if (vars[4] >= 0) {
                GameCanvasScreen.setBanner(vars[4]);
            }
        } else if (prevTrigger == 1 && timer == 0 && vars[4] >= 0) {
            GameCanvasScreen.clearBanner();
        }
    }

    /**
     * Pressure switch: pressed while the player or any sprite's position is inside its box,
     * extended 2048 to the left.
     */
    private final void updatePressureSwitch() {
        final int[] b = computeBounds();
        b[0] -= 2048;
        boolean trig = false;
        if (contains(player.posX, player.posY, b)) {
            trig = true;
        }
        for (int i = 0; i < GameCanvasScreen.fighterCount && !trig; i++) {
            final Sprite s = GameCanvasScreen.fighterActors[i];
            if (contains(s.posX, s.posY, b)) {
                trig = true;
            }
        }
        // The press action runs once per press with argument 0, or 2 in mode 2.
        if (trig) {
            if (state == 0) {
                state = 1;
                timer = -1;
                GameCanvasScreen.runScriptCommand(vars[0], vars[1] == 2 ? 2 : 0);
            } else {
                timer = -1;
            }
        } else if (state == 1 && timer < 0) {
            timer = vars[2];
        }
        if (state == 1 && timer >= 0) {
            if (timer == 0) {
                state = 0;
                GameCanvasScreen.runScriptCommand(vars[0], vars[1] == 2 ? 3 : 1);
            }
            timer--;
        }
        // The frame shows the state of this mode: vars[1] * 2 + state.
        frame = (vars[1] << 1) + state;
    }

    /**
     * Pickup: touching it costs score, spawns an effect, and kind 0 refills health and meter.
     */
    private final void updatePickup() {
        switch (state) {
            case 0:
                if (intersects(player.computeBounds(), computeBounds())) {
                    GameCanvasScreen.playSound(-2);
                    if (timer == 0) {
                        player.health = 100;
                        player.vars[5] = 100;
                        GameCanvasScreen.lastHealthBar = 0;
                        GameCanvasScreen.lastMeterBar = 0;
                    }
                    final int[] spawn = {3, 0x40000000, 2};
                    new Sprite(12, 12, player.posX >> 8, player.posY >> 8, spawn);
                    // Kind 2 latches once: it hides and leaves the pickup list (0x800000), sets
                    // bit 30 and moves to state 1 instead of being triggered.
                    if (health == 0 && timer == 2) {
                        health = 100;
                        flags |= 0x40800000;
                        state = 1;
                        return;
                    }
                    GameCanvasScreen.removeSprite(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Body needs the 2 by 2 tiles at rows y and y - 1 free; safe also requires row y - 2 free.
     */
    private final boolean canStandHere(boolean safe) {
        final int x = posX + 2048 >> 12;
        final int y = posY >> 12;
        if (!isBlockingTile(tileAt(x, y)) && !isBlockingTile(tileAt(x, y - 1))
                && !isBlockingTile(tileAt(x - 1, y)) && !isBlockingTile(tileAt(x - 1, y - 1))) {
            if (safe && (isBlockingTile(tileAt(x, y - 2)) || isBlockingTile(tileAt(x - 1, y - 2)))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Enemy bounds keeping: clamps to a wider box in cinematic mode while on screen, and rolls
     * back out of walls with a reaction depending on state.
     */
    private final void updateEnemyBounds() {
        if (GameCanvasScreen.cinematicMode && hasFlag(4)) {
            if (posX < 6553 - GameCanvasScreen.camX) {
                posX = 6553 - GameCanvasScreen.camX;
            }
            if (posX > 77004 - GameCanvasScreen.camX) {
                posX = 77004 - GameCanvasScreen.camX;
            }
            if (posY < 3276 - GameCanvasScreen.camY) {
                posY = 3276 - GameCanvasScreen.camY;
            }
            if (posY > 59392 - GameCanvasScreen.camY) {
                posY = 59392 - GameCanvasScreen.camY;
            }
        }
        if (!canStandHere(true)) {
            posX = vars[1];
            posY = vars[2];
            // A falling enemy that hits a wall resumes fighting.
            if (state == 7) {
                state = 3;
                timer = 0;
                return;
            }
            final int x = posX + 2048 >> 12;
            final int y = posY >> 12;
            // An enemy in a hit reaction goes down (77); one stuck in a wall dies (79) unless it
            // is a boss.
            if (state != 6 && state != 16 && state != 4 && state != 12) {
                state = 3;
                timer = 0;
                vars[10] = 1;
            } else {
                state = 4;
                setSequence(77);
                flags |= 0xc0000000;
                if (isBlockingTile(tileAt(x, y)) || isBlockingTile(tileAt(x - 1, y))) {
                    if (vars[8] != 4) {
                        state = 10;
                        setSequence(79);
                    }
                    return;
                }
                alignToFloorRow();
                setTimer(14);
            }
            if (health <= 0) {
                state = 10;
                alignToFloorRow();
            }
        }
    }

    /**
     * Records vars[0] as the fall start and starts a fall (state 7) when floor is missing under
     * either column, moving a tile off a half-supported edge.
     */
    private final boolean checkSideFloors() {
        int x = posX + 2048 >> 12;
        int y = posY >> 12;
        boolean r = isBlockingTile(tileAt(x, y + 1));
        boolean l = isBlockingTile(tileAt(x - 1, y + 1));
        vars[0] = posY;
        if (r & !l) {
            posX -= 4096;
            state = 7;
            flags |= 0xc0000000;
            return true;
        }
        if (!r & l) {
            posX += 4096;
            state = 7;
            flags |= 0xc0000000;
            return true;
        }
        if (!r & !l) {
            state = 7;
            flags |= 0xc0000000;
            return true;
        }
        return false;
    }

    /**
     * Death: releases the view, counts the kill, drops loot, frees ropes and summoner links, and
     * ends cinematic mode after the last boss.
     */
    private final void die(int loot) {
        if (GameCanvasScreen.viewTarget == this) {
            GameCanvasScreen.frameDelay = 1;
            GameCanvasScreen.viewTarget = null;
            if (GameCanvasScreen.bannerPhase != 0) {
                GameCanvasScreen.bannerPhase = 3;
            }
        }
        GameCanvasScreen.removeSprite(this);
        GameCanvasScreen.killCount++;
        GameCanvasScreen.playSound(-2);
        if (loot >= 0) {
            final int[] spawn = {loot, 0x40000000, 1};
            new Sprite(12, 11, posX >> 8, (posY >> 8) + 8, spawn);
        }
        // A boss is the end of its fight, so its death completes the level.
        if (vars[8] == 4) {
            GameCanvasScreen.completeLevel(0);
        }
        wakeNearby();
        if (partner != null && partner.type == 10) {
            partner.state = 0;
            partner.partner = null;
            partner = null;
        }
        for (int j = 0; j < GameCanvasScreen.actorCount; j++) {
            if (GameCanvasScreen.actors[j].type == 5 && GameCanvasScreen.actors[j].partner == this) {
                GameCanvasScreen.actors[j].partner = null;
            }
        }
        // Kind 2 ends cinematic mode only when no other kind 2 or 3 is on screen.
        if (vars[8] == 2) {
            // keep the boss mode while another boss is on screen
            for (int i = 0; i < GameCanvasScreen.fighterCount; i++) {
                Sprite test = GameCanvasScreen.fighterActors[i];
                if ((test.vars[8] == 3 || test.vars[8] == 2) && test.hasFlag(4)) {
                    return;
                }
            }
            GameCanvasScreen.cinematicMode = false;
        }
    }

    /**
     * Enemy state machine run before updateEnemyBounds each tick: reactions, falls and deaths here,
     * then contact with the player, then patrol, chase or fight.
     */
    private final void updateEnemy() {
        if (state == 0) {
            return;
        }
        // State 17 is the hidden jump behind the player: vars[10] counts down, then it reappears
        // turned round with dust and fights (state 3).
        if (state == 17) {
            vars[10]--;
            if (vars[10] <= 0) {
                flags &= ~0x800000;
                flags ^= 1;
                final int[] spawn = {2, 0x40000000, 1};
                new Sprite(12, 11, posX >> 8, (posY >> 8) + 8, spawn);
                state = 3;
                timer = 0;
            }
            return;
        }
        if (sequence == 0 || sequence == 49) {
            alignToFloorRow();
        }
        if ((posY >> 12) - 3 >= GameCanvasScreen.mapRows) {
            die(-1);
            return;
        }
        // Kinds 2, 3 and 4 regain 2 health a tick up to their maximum.
        if ((vars[8] == 2 || vars[8] == 4 || vars[8] == 3) && health > 0) {
            health += 2;
            if (health > maxHealth()) {
                health = maxHealth();
            }
        }
        // Losing all health while patrolling, chasing or fighting goes down (77) for 7 ticks
        // first.
        if ((state == 1 || state == 2 || state == 3) && health <= 0) {
            state = 4;
            setSequence(77);
            flags |= 0xc0000000;
            setTimer(7);
        }
        switch (state) {
            // Down: counts vars[10]; a living enemy then chases again, a dead one goes to state
            // 10.
            case 4:
                flags |= 0xc0000000;
                if (checkSideFloors()) {
                    posY += 2048;
                } else {
                    alignToFloorRow();
                }
                if (health <= 0) {
                    vars[10] = 0;
                }
                vars[10]--;
                setSequence(77);
                if (vars[10] <= 0) {
                    if (health <= 0) {
                        state = 10;
                    } else {
                        state = 2;
                        timer = 0;
                        vars[10] = 1;
                        flags &= 0x3fffffff;
                    }
                }
                checkSideFloors();
                updateEnemyBounds();
                return;
            case 5:
                setSequence(78);
                alignToFloorRow();
                if (isSequenceDone()) {
                    die(4);
                }
                return;
            // Knocked back: from frame 3 it hurts other enemies it touches and knocks them back
            // facing the same way.
            case 6: {
                setSequence(73);
                flags |= 0xc0000000;
                if (frame > 2) {
                    int[] box = computeBounds();
                    for (int j = 0; j < GameCanvasScreen.fighterCount; j++) {
                        Sprite test = GameCanvasScreen.fighterActors[j];
                        if (test.state != 6 && test.state != 12 && test.state != 4 && intersects(box, test.computeBounds())) {
                            test.hurt(15, false);
                            test.state = 6;
                            if (((flags ^ test.flags) & 1) != 0) {
                                test.flags ^= 1;
                            }
                            test.setTimer(7);
                        }
                    }
                }
                if (isSequenceDone()) {
                    if (health <= 0) {
                        state = 10;
                        setSequence(79);
                    } else {
                        state = 4;
                        setSequence(77);
                    }
                }
                checkSideFloors();
                updateEnemyBounds();
                return;
            }
            // Falls 2048 a tick; landing more than 20480 (five tiles) below vars[0] kills.
            case 7:
                if (sequence != 73 && sequence != 77 && sequence != 63) {
                    setSequence(19);
                }
                flags |= 0xc0000000;
                posY += 2048;
                if (posY >> 12 >= GameCanvasScreen.mapRows) {
                    die(-1);
                    return;
                }
                if (isSolidTile(tileAt(posX >> 12, (posY >> 12) + 1))) {
                    alignToFloorRow();
                    if (posY - vars[0] > 20480) {
                        // fell too far
                        state = 4;
                        setSequence(77);
                        flags |= 0xc0000000;
                        health = 0;
                    } else {
                        state = 2;
                        timer = 0;
                    }
                    vars[10] = 7;
                    return;
                }
                updateEnemyBounds();
                return;
            // Held by the player's 66: from frame 2 it faces away from him and enters the grabbed
            // finish (state 16).
            case 8:
                if (player.sequence == 66) {
                    if (player.frame >= 2) {
                        flags &= ~1;
                        flags |= ~player.flags & 1;
                        state = 16;
                        vars[10] = 0;
                        return;
                    }
                } else {
                    state = 2;
                    timer = 0;
                }
                return;
            case 10:
                if (checkSideFloors()) {
                    posY += 2048;
                    setSequence(79);
                    return;
                }
                alignToFloorRow();
                if (isSequenceDone()) {
                    die(4);
                }
                return;
            // Thrown: from frame 22 it hurts enemies it touches and knocks them back facing the
            // other way, then lies down for 35 ticks.
            case 12:
                setSequence(63);
                flags |= 0xc0000000;
                if (frame > 21) {
                    int[] box = computeBounds();
                    for (int j = 0; j < GameCanvasScreen.fighterCount; j++) {
                        Sprite test = GameCanvasScreen.fighterActors[j];
                        if (test.state != 6 && test.state != 12 && test.state != 4 && intersects(box, test.computeBounds())) {
                            test.hurt(15, false);
                            test.state = 6;
                            if (((flags ^ test.flags) & 1) == 0) {
                                test.flags ^= 1;
                            }
                            test.setTimer(7);
                        }
                    }
                }
                if (isSequenceDone()) {
                    state = 4;
                    setSequence(77);
                    flags |= 0xc0000000;
                    flags ^= 1;
                    setTimer(35);
                    GameCanvasScreen.frameDelay = 1;
                    GameCanvasScreen.viewTarget = null;
                    if (GameCanvasScreen.bannerPhase != 0) {
                        GameCanvasScreen.bannerPhase = 3;
                    }
                }
                updateEnemyBounds();
                // Once the throw ends the view is released and the player returns to his fight
                // idle.
                if (state != 12) {
                    GameCanvasScreen.frameDelay = 1;
                    GameCanvasScreen.viewTarget = null;
                    if (GameCanvasScreen.bannerPhase != 0) {
                        GameCanvasScreen.bannerPhase = 3;
                    }
                    if ((player.flags & 0x80000) != 0) {
                        player.state = 27;
                        player.timer = 49;
                        player.setSequence(49);
                    }
                }
                return;
            // Stunned by 64 or 80 for vars[10] ticks.
            case 14:
                setSequence(76);
                vars[10]--;
                flags |= 0xc0000000;
                if (vars[10] < 0) {
                    if (health <= 0) {
                        state = 10;
                    } else {
                        state = 2;
                        timer = 0;
                        vars[10] = 1;
                        flags &= 0x3fffffff;
                    }
                }
                checkSideFloors();
                updateEnemyBounds();
                break;
            // Grabbed finish: vars[10] ticks of 76, then 73 with no health, and death when it
            // ends.
            case 16:
                flags |= 0xc0000000;
                vars[10]--;
                if (vars[10] >= 0) {
                    setSequence(76);
                    return;
                }
                setSequence(73);
                health = 0;
                if (isSequenceDone()) {
                    GameCanvasScreen.frameDelay = 1;
                    GameCanvasScreen.viewTarget = null;
                    if (GameCanvasScreen.bannerPhase != 0) {
                        GameCanvasScreen.bannerPhase = 3;
                    }
                    die(4);
                }
                return;
            default:
                break;
        }
        if (checkSideFloors()) {
            return;
        }
        // After a hurt reaction ends the enemy returns to fighting with vars[10] at least 1.
        if (sequence == 71 || sequence == 72 || sequence == 46 || sequence == 69 || sequence == 65) {
            if (!isSequenceDone()) {
                checkSideFloors();
                updateEnemyBounds();
                return;
            }
            state = 3;
            timer = 0;
            setSequence(49);
            if (vars[10] < 0) {
                vars[10] = 1;
            }
            checkSideFloors();
            updateEnemyBounds();
        }
        int op = player.sequence;
        // Contact is checked only when neighborKind allows it or the player is on a rope.
        int iSameSection = neighborKind();
        if (iSameSection != 0 || (player.flags & 0x40000) != 0) {
            final int[] pb = player.computeBounds();
            computeBounds();
            boolean hit;
            if ((player.flags & 0x40000) != 0) {
                hit = intersects(bounds, pb);
            } else {
                // On foot contact means within 10240 vertically and 8192 horizontally.
                hit = Math.abs(player.posY - posY) < 10240 && Math.abs(posX - player.posX) < 8192;
            }
            if (hit) {
                // The player's 31 with option 0x40 grabs a non-boss enemy: both enter state 8 and
                // the player plays 66 through jump phase 6.
                if (op == 31 && (optionMask & 0x40) != 0 && vars[8] != 4) {
                    state = 8;
                    player.state = 8;
                    player.timer = 6;
                    player.updateJump();
                    GameCanvasScreen.showHint(56);
                    updateEnemyBounds();
                    return;
                }
                // landing on the enemy knocks it down
                if ((op == 16 && player.posY - player.vars[0] > 6144 && !isBehind(player) || op == 19 || op == 18
                        || (op == 4 || op == 6) && posY - player.posY > 6144) && sequence != 19) {
                    state = 6;
                    setTimer(7);
                    faceTowards(player);
                    updateEnemyBounds();
                    return;
                }
                if ((player.flags & 0x40000) != 0) {
                    // A rope kick (44) at frame 3 knocks back with 30, doubled when the rope moves
                    // faster than 1000; the enemy's own 44 hits the player for 10.
                    int dmg = 0;
                    if (player.sequence == 44 && player.isBehind(this)) {
                        if (player.frame == 3 && player.frameTick == 0) {
                            dmg = -30;
                        }
                        if (Math.abs(player.partner.vars[2]) > 1000) {
                            dmg = 2 * dmg;
                        }
                    }
                    if (dmg != 0) {
                        player.applyHit(this, 1, dmg, false);
                        faceTowards(player);
                    }
                    if (sequence == 44 && frame == 3 && frameTick == 0) {
                        player.applyDamage(10);
                    }
                } else if (iSameSection == 1) {
                    int xPosX = player.posX;
                    int dist = 8192;
                    if (player.posX < posX) {
                        dist = -8192;
                    }
                    player.posX = posX + dist;
                    int x = player.posX + 2048 >> 12;
                    int y = player.posY >> 12;
                    if (!isSolidTile(tileAt(x - 1, y + 1)) || !isSolidTile(tileAt(x, y + 1))) {
                        player.posX += dist >> 1;
                        player.clearPlans();
                        player.changeState(19, 1);
                    }
                    if (!player.canStandHere(true)) {
                        player.posX = xPosX;
                    }
                } else if (iSameSection == 2) {
                    int xPosX = posX;
                    int dist = 8192;
                    if (player.posX > posX) {
                        dist = -8192;
                    }
                    posX = player.posX + dist;
                    if (!canStandHere(true)) {
                        posX = xPosX;
                    }
                }
                // The player flag 0x100000 stops keepOnFloor from undoing a slide.
                player.flags |= 0x100000;
            }
        }
        switch (state) {
            case 1:
                updatePatrol();
                break;
            case 2:
                updateChase();
                break;
            case 3:
                updateFight();
                break;
            default:
                break;
        }
        if (sequence == 49) {
            checkSideFloors();
        }
        updateEnemyBounds();
    }

    /**
     * True when t is within threshold horizontally, 10240 vertically, and on the facing side.
     */
    private final boolean isInReach(Sprite t, int threshold) {
        if (Math.abs(posX - t.posX) > threshold) {
            return false;
        }
        if (Math.abs(posY - t.posY) > 10240) {
            return false;
        }
        if ((flags & 1) == 0) {
            if (t.posX < posX) {
                return false;
            }
        } else if (t.posX > posX) {
            return false;
        }
        return true;
    }

    private final boolean canReachHero(int threshold) {
        return isInReach(GameCanvasScreen.player, threshold);
    }

    /**
     * Starts fighting (state 3) when the hero is in sight range vars[9].
     */
    private final boolean tryEngageHero() {
        if (canReachHero(vars[9])) {
            state = 3;
            timer = 0;
            vars[10] = 1;
            return true;
        }
        return false;
    }

    /** Walk back and forth between vars[3] and vars[4], pausing at each end. */
    private final void updatePatrol() {
        // Summoned fighters (param -2) keep their high flag bits, so they stay neighbours while
        // patrolling.
        if (param != -2) {
            flags &= 0x3fffffff;
        }
        vars[9] = vars[15];
        if (tryEngageHero()) {
            return;
        }
        // timer 0 and 1 wait vars[10] ticks at the right and left ends (a negative wait never
        // ends), then turn; 2 and 3 walk with sequence 4 until posX passes the limit.
        switch (timer) {
            case 0:
                setSequence(0);
                flags &= ~1;
                if (vars[10] < 0) {
                    return;
                }
                vars[10]--;
                if (vars[10] > 0) {
                    return;
                }
                flags |= 1;
                timer = 3;
                setSequence(2);
                return;
            case 1:
                setSequence(0);
                flags |= 1;
                if (vars[10] < 0) {
                    return;
                }
                vars[10]--;
                if (vars[10] > 0) {
                    return;
                }
                flags &= ~1;
                timer = 2;
                setSequence(2);
                return;
            case 2:
                if (sequence == 2 && !isSequenceDone()) {
                    return;
                }
                if (posX >= vars[4]) {
                    timer = 0;
                    vars[10] = vars[6];
                    return;
                }
                flags &= ~1;
                setSequence(4);
                return;
            case 3:
                if (sequence == 2 && !isSequenceDone()) {
                    return;
                }
                if (posX <= vars[3]) {
                    timer = 1;
                    vars[10] = vars[5];
                    return;
                }
                flags |= 1;
                setSequence(4);
                return;
            // timer 4 picks the direction from the facing; if the enemy changed rows since
            // spawning, the limits collapse to the current X and the pauses become endless.
            case 4:
                if (vars[11] != posY) {
                    vars[3] = posX;
                    vars[4] = posX;
                    vars[5] = -1;
                    vars[6] = -1;
                }
                if ((flags & 1) == 0) {
                    if (posX < vars[4]) {
                        timer = 2;
                        return;
                    }
                    timer = 0;
                    vars[10] = vars[6];
                    return;
                }
                if (posX > vars[3]) {
                    timer = 3;
                    return;
                }
                timer = 1;
                vars[10] = vars[5];
                break;
            // timer 5 is the start delay after being summoned.
            case 5:
                vars[10]--;
                if (vars[10] <= 0) {
                    timer = 4;
                    vars[10] = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chase (state 2) with doubled range: wait facing the player, walk forward with 51 while
     * ground allows, fight within 12800, give up out of range.
     */
    private final void updateChase() {
        vars[9] = vars[15] << 1;
        switch (timer) {
            case 0:
                setSequence(49);
                faceTowards(player);
                vars[10]--;
                if (vars[10] <= 0) {
                    if (!canReachHero(vars[9])) {
                        state = 1;
                        timer = 4;
                        return;
                    }
                    timer = 2;
                    return;
                }
                break;
            case 2:
                if (canReachHero(12800)) {
                    state = 3;
                    timer = 0;
                    vars[10] = 1;
                    return;
                }
                if (!canReachHero(vars[9])) {
                    timer = 3;
                    setTimer(14);
                    return;
                }
                if (hasGroundAhead(3, true)) {
                    setSequence(51);
                    return;
                }
                timer = 0;
                setTimer(7);
                return;
            case 3:
                vars[10]--;
                if (vars[10] > 0) {
                    setSequence(49);
                }
                if (vars[10] <= 0 && !canReachHero(vars[9])) {
                    state = 1;
                    timer = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hits the player for freq damage within 12800 unless the combo is past its first step or he
     * blocks with 68 facing this enemy.
     */
    private final void tryFollowUp(int freq) {
        if (actionIndex >= 1) {
            return;
        }
        if ((player.sequence != 68 || !player.isBehind(this)) && Math.abs(player.posX - posX) <= 12800) {
            player.applyDamage(freq);
        }
    }

    /**
     * Plays attack seq, hitting on the first tick of frame index; only the current front or back
     * neighbour may attack, and not during the shared cooldown.
     */
    private final void updateFollow(int seq, int index, int freq) {
        if (this != leftNeighbor && this != rightNeighbor) {
            timer = 4;
            return;
        }
        if (player.health <= 0) {
            return;
        }
        if (cooldown > 0) {
            return;
        }
        // Attack 74 first plays the wind-up 75 and only if the hero is in reach.
        if (sequence != seq && seq == 74) {
            if (!canReachHero(12800)) {
                timer = 4;
                return;
            }
            setSequence(75);
            if (!isSequenceDone()) {
                return;
            }
        }
        setSequence(seq);
        if (frame == index && frameTick == 0 && Math.abs(player.posX - posX) <= 12800) {
            // A player in 68 or 69 facing the enemy is seized (state 46) instead of hit.
            if (player.isBehind(this) && player.isDownedType()) {
                player.state = 46;
                player.vars[6] = -1;
                timer = 7;
                GameCanvasScreen.playSound(-1);
                GameCanvasScreen.playSound(-2);
            } else if (seq == 62) {
                player.applyDamage(20);
                int xPosX = player.posX;
                if ((flags & 1) != 0) {
                    player.posX = posX - 14336;
                    player.flags |= 1;
                } else {
                    player.posX = posX + 14336;
                    player.flags &= ~1;
                }
                if (!player.canStandHere(true)) {
                    if (posX < player.posX) {
                        posX = xPosX - 14336;
                    } else {
                        posX = xPosX + 14336;
                    }
                    player.posX = xPosX;
                }
                player.setSequence(63);
            } else {
                tryFollowUp(freq);
            }
        }
        // Attacks chain 14 to 15, and to 16 if still within 16384; each chain end sets the shared
        // cooldown to 6.
        if (isSequenceDone()) {
            if (timer == 14) {
                timer = 15;
            } else if (timer == 15 && Math.abs(posX - player.posX) < 16384) {
                timer = 16;
            } else {
                timer = 4;
            }
            cooldown = 6;
        }
    }

    /**
     * vars[10] is the general countdown of enemy states.
     */
    final void setTimer(int v) {
        vars[10] = v;
    }

    /**
     * Picks the next attack timer; bosses roll: under 20 a back attack with 7 tiles of ground
     * (13), under 40 throw 16, under 60 17, under 80 14, else 74 through 2.
     */
    final void pickAttack() {
        if (actionIndex >= 1) {
            return;
        }
        if (timer != 2 && timer != 13 && timer != 14) {
            state = 3;
            if (vars[8] == 4) {
                int roll;
                if ((roll = randomPercent()) < 20 && hasGroundAhead(7, true)) {
                    // A roll under 20 without the ground falls to the next band, so it becomes 16.
                    timer = 13;
                } else if (roll < 40) {
                    timer = 16;
                } else if (roll < 60) {
                    timer = 17;
                } else if (roll < 80) {
                    timer = 14;
                } else {
                    timer = 2;
                }
            } else {
                timer = 2;
            }
            setTimer(7);
        }
    }

    /**
     * True for an ally in its 74 attack (state 3, timer 2).
     */
    private final boolean isHolding(final Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        if (sprite.state == 3 && sprite.timer == 2) {
            return true;
        }
        return false;
    }

    private final void updateFight() {
        vars[9] = vars[15] << 1;
        // With the player's only neighbour in contact on one side, an enemy close to that ally
        // jumps to the mirror spot behind the player and hides for 7 ticks (state 17).
        if (timer == 0) {
            // jump over an ally standing next to the player
            Sprite target = null;
            if (leftNeighbor == null && rightNeighbor != null && rightNeighbor != this && player.vars[14] == 1) {
                target = rightNeighbor;
            }
            if (rightNeighbor == null && leftNeighbor != null && leftNeighbor != this && player.vars[13] == 1) {
                target = leftNeighbor;
            }
            if (target != null && Math.abs(posY - target.posY) < 512 && Math.abs(posX - target.posX) < 8192) {
                final int xPosX = posX;
                posX = 2 * player.posX - posX;
                if (canStandHere(true)) {
                    GameCanvasScreen.playSound(-2);
                    final int[] spawn = {3, 0x40000000, 1};
                    new Sprite(12, 11, xPosX >> 8, (posY >> 8) + 8, spawn);
                    flags |= 0x800000;
                    state = 17;
                    setTimer(7);
                    return;
                }
                posX = xPosX;
            }
        }
        switch (timer) {
            case 0:
                vars[10]--;
                if (vars[10] > 0) {
                    setSequence(49);
                }
                faceTowards(player);
                if (!canReachHero(25600)) {
                    state = 2;
                    timer = 0;
                    setTimer(14);
                }
                // After the wait a roll picks: with vars[13] 30, vars[17] 10, vars[16] 20, rolls 0
                // to 29 attack, 30 to 39 step back, 40 to 59 step forward, the rest wait 7 ticks.
                if (vars[10] <= 0) {
                    int roll = randomPercent();
                    int dist = Math.abs(player.posX - posX);
                    if (roll < vars[13]) {
                        // No attack while the cooldown runs or an ally is mid-attack.
                        if (cooldown <= 0 && !isHolding(leftNeighbor) && !isHolding(rightNeighbor)) {
                            pickAttack();
                            return;
                        }
                        break;
                    }
                    if (roll < vars[13] + vars[17]) {
                        if (dist < 24576 && hasGroundAhead(4, false) && (isSequenceDone() || sequence == 49)) {
                            setSequence(52);
                            return;
                        }
                        break;
                    }
                    if (roll < vars[13] + vars[17] + vars[16]) {
                        if (dist > 12288 && hasGroundAhead(4, true) && (isSequenceDone() || sequence == 49)) {
                            setSequence(51);
                            return;
                        }
                        break;
                    }
                    setTimer(7);
                    return;
                }
                break;
            case 2:
                updateFollow(74, 0, 30);
                return;
            case 4:
                if (canReachHero(12800)) {
                    setSequence(49);
                    timer = 0;
                    setTimer(7);
                    return;
                }
                state = 2;
                timer = 2;
                return;
            case 6:
                setSequence(53);
                if (isSequenceDone()) {
                    timer = 0;
                    setTimer(7);
                    return;
                }
                break;
            case 7:
                setSequence(70);
                if (isSequenceDone()) {
                    timer = 0;
                    setTimer(7);
                }
                break;
            // Attack 58 hits on frame 2.
            case 12:
                setSequence(58);
                if (frame == 2 && frameTick == 0) {
                    tryFollowUp(30);
                }
                if (isSequenceDone()) {
                    timer = 4;
                    cooldown = 6;
                    return;
                }
                break;
            case 13:
                setSequence(49);
                faceTowards(player);
                timer = 4;
                cooldown = 6;
                return;
            case 14:
                updateFollow(54, 0, 30);
                return;
            case 15:
                updateFollow(55, 2, 30);
                return;
            case 16:
                updateFollow(62, 0, 20);
                return;
            case 17:
                updateFollow(61, 2, 30);
                return;
            default:
                break;
        }
    }

    /**
     * Script hook: summoners spawn or arm, hazards take a choice key, props show or hide.
     */
    final void onScriptCommand(int value) {
        switch (type) {
            case 5:
                if (partner == null) {
                    if (state == 0) {
                        // vars[4] of 4 or more spawns a flying enemy with facing vars[4] - 4,
                        // otherwise a fighter from the own vars.
                        if (vars[4] >= 4) {
                            int[] vars2 = {vars[4] - 4, posX >> 8, posX >> 8};
                            partner = new Sprite(0x3000D, 14, posX >> 8, posY >> 8, vars2);
                            int[] spawn = {5, 0x40000000, 1};
                            new Sprite(12, 11, posX >> 8, posY >> 8, spawn);
                        } else {
                            partner = new Sprite(0x70002, 0, posX >> 8, (posY >> 8) - 8, vars);
                            int[] spawn = {2, 0x40000000, 1};
                            new Sprite(12, 11, posX >> 8, posY >> 8, spawn);
                        }
                    }
                    // Arming stores the spawn count in health.
                    if (state == 1) {
                        state = 2;
                        health = value;
                        return;
                    }
                }
                break;
            case 6:
            case 0x20008:
                applyHazardInput(value);
                return;
            case 19:
                if (value == 0) {
                    flags |= 0x800000;
                    return;
                }
                flags &= ~0x800000;
                break;
            default:
                break;
        }
    }

    /**
     * Draws a shadow on the floor below: scans down until either column is solid, and draws
     * nothing when the scan leaves the map; on a rope it uses the row below.
     */
    private final void paintShadow(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        final int backupPosX = posX;
        int floor;
        if (type == 20 || vars[0] == 0 || (flags & 0x40000) != 0) {
            int x = posX + 2048 >> 12;
            int y = (posY >> 12) - 1;
            while (true) {
                int t = tileAt(x, y);
                if (t == -1) {
                    return;
                }
                if (!isSolidTile(t)) {
                    t = tileAt(x - 1, y);
                    if (t == -1) {
                        return;
                    }
                    if (!isSolidTile(t)) {
                        y++;
                        continue;
                    }
                }
                floor = (y << 12) + 2048;
                break;
            }
        } else {
            floor = (posY & ~0xfff) + 4096 + 2048;
        }
        // More than 3584 above the floor selects the second shadow part.
        int dz = floor - posY >= 3584 ? 1 : 0;
        final int x = 0 + (backupPosX >> 8) * 5 / 8 + (camera.posX >> 8) * 5 / 8;
        final int y = 10 + (floor >> 8) * 5 / 8 + (camera.posY >> 8) * 5 / 8;
        GameCanvasScreen.playSheets[9].drawAllParts(graphics, dz, x, y - 2, 0, 0, 0);
    }

    /**
     * Draws by type; hidden sprites (0x800000) are skipped.
     */
    final void paintSprite(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        switch (type) {
            case 6:
            case 0x20008: {
                int x = posX;
                // Repeated hazards are drawn vars[6] times, vars[7] apart, and posX is restored.
                for (int i = 0; i < vars[6]; i++) {
                    paint(graphics);
                    posX += vars[7];
                }
                posX = x;
                return;
            }
            case 10:
                paintRows(graphics);
                return;
            case 11:
                // One decoration is hidden while an enemy is within 24576 of the player.
                if (anim == GameCanvasScreen.playSheets[12] && sequence == 2
                        && (leftNeighbor != null && Math.abs(leftNeighbor.posX - player.posX) < 24576
                        || rightNeighbor != null && Math.abs(rightNeighbor.posX - player.posX) < 24576)) {
                    return;
                }
                break;
            case 19:
                if (!GameCanvasScreen.hintsEnabled) {
                    return;
                }
                // fall through
            case 20:
                // Plain sprites with 0x4000000 draw a shadow at the position with the frame offset
                // re-applied, then restore position and deltas.
                if ((flags & 0x4000000) != 0 && GameCanvasScreen.levelId >= 0) {
                    int x = posX;
                    int y = posY;
                    int xOffset = deltaX;
                    int yOffset = deltaY;
                    updateOffset();
                    paintShadow(graphics);
                    posX = x;
                    posY = y;
                    deltaX = xOffset;
                    deltaY = yOffset;
                }
                // timer selects the palette for type 19 and 20, and is reset so the shared sheet
                // draws others normally.
                anim.paletteIndex = timer;
                paint(graphics);
                anim.paletteIndex = 0;
                return;
            case 0x40001:
                paintShadow(graphics);
                // The player is drawn 2048 lower, matching computeBounds.
                posY += 2048;
                paint(graphics);
                posY -= 2048;
                return;
            case 0x70002:
                paintShadow(graphics);
                // Enemies use their kind as the palette.
                anim.paletteIndex = vars[8];
                posY += 2048;
                paint(graphics);
                posY -= 2048;
                anim.paletteIndex = 0;
                return;
            case 0x80012:
                if (!GameCanvasScreen.hintsEnabled) {
                    return;
                }
                // Trigger areas are invisible; a banner area draws its marker at its spawn point
                // only while the player is inside.
                if (timer == 1 && anim != null) {
                    int x = posX;
                    posX = vars[2];
                    int y = posY;
                    posY = vars[3];
                    paint(graphics);
                    posX = x;
                    posY = y;
                }
                // fall through
            case 0x80010:
            case 0x80011:
                return;
            default:
                break;
        }
        paint(graphics);
    }

    /**
     * Cell lookup delegated to the screen; -1 is outside the map.
     */
    private static final int tileAt(int cellX, int cellY) {
        return GameCanvasScreen.tileAt(cellX, cellY);
    }

    /**
     * Tile value 8 is the only solid tile.
     */
    private static final boolean isSolidTile(int tile) {
        if (tile == 8) {
            return true;
        }
        return false;
    }

    /** Solid tiles and tiles outside the map block movement. */
    private static final boolean isBlockingTile(int tile) {
        // Map edges block like solid tiles but do not count as floor.
        if (tile == 8) {
            return true;
        }
        if (tile == -1) {
            return true;
        }
        return false;
    }

    /**
     * Reduces the angle into 0..359 and reads the table for 0..180; d above 180 reads entry 360 -
     * d.
     */
    static final int sinOf(int i) {
        int d;
        if ((d = i % 360) < 0) {
            d += 360;
        }
        if (d <= 180) {
            return sineTable[d];
        }
        return sineTable[360 - d];
    }

    /**
     * Cosine as sinOf(90 - i).
     */
    static final int cosOf(int i) {
        return sinOf(90 - i);
    }

    /**
     * Layout: index, posX, posY, deltaX, deltaY, flags, state, timer, health, sequence, frame,
     * frameTick, then all vars.
     */
    final int[] saveState() {
        int n = 0;
        if (vars != null) {
            n = vars.length;
        }
        final int[] stateVars = new int[12 + n];
        stateVars[0] = index;
        stateVars[1] = posX;
        stateVars[2] = posY;
        stateVars[3] = deltaX;
        stateVars[4] = deltaY;
        stateVars[5] = flags;
        stateVars[6] = state;
        stateVars[7] = timer;
        stateVars[8] = health;
        stateVars[9] = sequence;
        stateVars[10] = frame;
        stateVars[11] = frameTick;
        for (int i = 0; i < n; i++) {
            stateVars[12 + i] = vars[i];
        }
        return stateVars;
    }

    /**
     * vars must already exist with room for the saved entries; index is not restored.
     */
    final void loadState(final int[] stateVars) {
        posX = stateVars[1];
        posY = stateVars[2];
        deltaX = stateVars[3];
        deltaY = stateVars[4];
        flags = stateVars[5];
        state = stateVars[6];
        timer = stateVars[7];
        health = stateVars[8];
        sequence = stateVars[9];
        frame = stateVars[10];
        frameTick = stateVars[11];
        final int n = stateVars.length - 12;
        for (int i = 0; i < n; i++) {
            vars[i] = stateVars[12 + i];
        }
    }

    /** Find the nearest live enemies on either side of the player. */
    static final void pickTargets() {
        // Candidates must be visible, flagged 0x40000000 or near, alive and within one tile (4096)
        // vertically.
        leftNeighbor = null;
        rightNeighbor = null;
        for (int i = 0; i < GameCanvasScreen.fighterCount; i++) {
            Sprite s = GameCanvasScreen.fighterActors[i];
            if ((s.flags & 0x800000) == 0 && ((s.flags & 0x40000000) != 0 || s.hasFlag(1)) && s.health > 0
                    && Math.abs(player.posY - s.posY) <= 4096) {
                if (player.posX > s.posX) {
                    // The closest one on each side wins, except that an enemy winding up (75)
                    // keeps its place.
                    if (leftNeighbor == null || leftNeighbor.posX < s.posX && leftNeighbor.sequence != 75) {
                        leftNeighbor = s;
                    }
                } else if (rightNeighbor == null || rightNeighbor.posX > s.posX && rightNeighbor.sequence != 75) {
                    rightNeighbor = s;
                }
            }
        }
        // left/right follow the player's facing
        if ((player.flags & 1) != 0) {
            Sprite s = leftNeighbor;
            leftNeighbor = rightNeighbor;
            rightNeighbor = s;
        }
    }

    /** Drop the player out of the fighting stance when no enemy is close. */
    static final void wakeNearby() {
        // Any sprite within 6144 vertically and 46080 horizontally, or any flying enemy chasing or
        // knocked back, keeps the fight.
        for (int i = 0; i < GameCanvasScreen.fighterCount; i++) {
            Sprite s = GameCanvasScreen.fighterActors[i];
            if (Math.abs(player.posY - s.posY) <= 6144 && Math.abs(player.posX - s.posX) <= 46080) {
                return;
            }
        }
        for (int j = 0; j < GameCanvasScreen.actorCount; j++) {
            Sprite s = GameCanvasScreen.actors[j];
            if (s.type == 0x3000D && (s.state == 2 || s.state == 6)) {
                return;
            }
        }
        // Otherwise fight mode ends: crouch to the crawling pose, rope idle 32, or put-away 48.
        if ((player.flags & 0x80000) != 0) {
            player.clearPlans();
            if ((player.flags & 0x40000) == 0) {
                if (player.state == 40) {
                    player.flags |= 0x20000;
                    player.setSequence(8);
                    player.state = 1;
                    return;
                }
                player.changeState(48, 1);
                return;
            }
            player.setSequence(32);
            player.state = 1;
        }
    }

    /**
     * Flying enemy: hit by the player's attacks while touching him, rests, chases within range,
     * and falls when destroyed.
     */
    final void updateFlyer() {
        final int[] pb = player.computeBounds();
        computeBounds();
        if (timer > 0) {
            timer--;
        }
        // A hit needs the player's attack sequence and facing toward it, or the 58 dodge facing
        // away; the == binds before ^.
        if (timer <= 0 && intersects(bounds, pb) && player.isJumpPending() && player.isBehind(this) ^ player.sequence == 58) {
            final int[] spawn = {0, 0x40000000, 1};
            new Sprite(12, 14, posX >> 8, posY >> 8, spawn);
            GameCanvasScreen.playSound(-2);
            health--;
            if (health > 0) {
                state = 6;
                timer = 7;
            } else {
                state = 4;
            }
        }
        // The player box shrinks 2048 on every side for the flyer's own contact.
        pb[0] += 2048;
        pb[2] -= 2048;
        pb[1] += 2048;
        pb[3] -= 2048;
        switch (state) {
            case 0:
                setSequence(1);
                if (hasFlag(4)) {
                    vars[4] = posX;
                    state = 2;
                    return;
                }
                break;
            case 1: {
                // return to the resting point
                int dx = 768;
                // Returns to its resting point 768 per axis a tick and snaps once within 1024.
                int dy = 768;
                if (Math.abs(vars[4] - posX) < 1024 && Math.abs(vars[3] - posY) < 1024) {
                    posX = vars[4];
                    posY = vars[3];
                    state = 0;
                    return;
                }
                if (vars[4] < posX) {
                    dx = -768;
                }
                if (vars[3] < posY) {
                    dy = -768;
                }
                if (dx < 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                posX += dx;
                posY += dy;
                return;
            }
            case 2: {
                // chase the player
                if (intersects(bounds, pb)) {
                    // Touching the player deals 60 and sends it home.
                    player.applyDamage(60);
                    state = 1;
                    return;
                }
                setSequence(1);
                int dx = 1024;
                int dy = 1024;
                int targetY = player.posY - 4096;
                if (player.posX < posX) {
                    dx = -1024;
                }
                if (targetY < posY) {
                    dy = -1024;
                }
                if (dx < 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                posX += dx;
                posY += dy;
                // Gives up the chase beyond 32768 horizontally or 29696 vertically from 4096 above
                // the player.
                if (Math.abs(posX - player.posX) <= 32768 && Math.abs(posY - targetY) <= 29696) {
                    break;
                }
                state = 1;
                return;
            }
            case 4:
                // Falls 2048 a tick and drifts 256 backward until a blocking tile, then plays out
                // and is triggered.
                setSequence(2);
                if (isBlockingTile(tileAt(posX >> 12, posY >> 12))) {
                    state = 5;
                } else {
                    if ((flags & 1) == 0) {
                        posX -= 256;
                    } else {
                        posX += 256;
                    }
                    posY += 2048;
                }
                wakeRequested = true;
                return;
            case 5:
                setSequence(2);
                if (isSequenceDone()) {
                    GameCanvasScreen.removeSprite(this);
                }
                break;
            case 6: {
                // knocked back
                int dx = 1792;
                setSequence(1);
                if (timer <= 0) {
                    state = 0;
                }
                if (player.posX > posX) {
                    dx = -1792;
                }
                posX += dx;
                posY -= 768;
                return;
            }
            default:
                break;
        }
    }

    /**
     * True while playing one of the attack sequences 44, 54, 55, 56, 57, 58, 61.
     */
    final boolean isJumpPending() {
        int seq;
        if ((seq = sequence) != 54 && seq != 58 && seq != 55 && seq != 56 && seq != 61 && seq != 57 && seq != 44) {
            return false;
        }
        return true;
    }

    /**
     * True for 68 and 69.
     */
    final boolean isDownedType() {
        if (sequence != 68 && sequence != 69) {
            return false;
        }
        return true;
    }

    /** 1: the player gets pushed away, 2: this sprite gets pushed away, 0: no contact. */
    final int neighborKind() {
        // On a rope the player only counts within 8192 on both axes.
        if ((player.flags & 0x40000) != 0) {
            if (Math.abs(posX - player.posX) > 8192) {
                return 0;
            }
            if (Math.abs(posY - player.posY) > 8192) {
                return 0;
            }
        }
        // An enemy dodging (58) or stunned (76) never contacts; the player's own throws, climbs
        // and finishers also give 0.
        if (sequence != 58 && sequence != 76) {
            int op;
            if ((op = player.sequence) == 29) {
                return 2;
            }
            if (player.state != 45 && op != 66 && op != 67 && op != 37 && op != 38 && op != 39 && op != 33 && op != 34
                    && op != 28 && op != 29 && op != 61 && op != 22 && op != 80 && op != 30) {
                if (op != 55 && op != 54 && op != 59 && op != 62 && op != 81) {
                    if (op == 58) {
                        if (this == leftNeighbor) {
                            return 0;
                        }
                        return 2;
                    }
                    return 1;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /** True when the next tiles in the given direction have floor and head room. */
    final boolean hasGroundAhead(int dist, boolean forward) {
        // Checks dist columns from the own column: the floor below must be solid and three rows
        // above it free.
        int cx = posX >> 12;
        int dx = 1;
        // The step is +1 with the mirror bit set and -1 without; forward reverses it, so forward
        // walks toward the facing side. dist 3 checks cx, cx + dx, cx + 2 * dx.
        if ((flags & 1) == 0) {
            dx = -1;
        }
        int my = (posY >> 12) + 1;
        if (forward) {
            dx = -dx;
        }
        for (int xi = 0; xi < dist; xi++) {
            if (!isSolidTile(tileAt(cx, my))) {
                return false;
            }
            if (isBlockingTile(tileAt(cx, my - 1))) {
                return false;
            }
            if (isBlockingTile(tileAt(cx, my - 2))) {
                return false;
            }
            if (isBlockingTile(tileAt(cx, my - 3))) {
                return false;
            }
            cx += dx;
        }
        return true;
    }

    /**
     * 40 for kind 1, 200 for kind 4, 100 otherwise.
     */
    private final int maxHealth() {
        switch (vars[8]) {
            case 1:
                return 40;
            case 4:
                return 200;
            default:
                return 100;
        }
    }

    /**
     * 0 to 99 from the screen's random generator.
     */
    static final int randomPercent() {
        return Math.abs(GameCanvasScreen.rng.nextInt()) % 100;
    }

    /**
     * True with p percent probability; 0 or less never, 100 or more always.
     */
    static final boolean chance(int p) {
        if (randomPercent() < p) {
            return true;
        }
        return false;
    }
}
