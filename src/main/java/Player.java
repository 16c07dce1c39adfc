/**
 * Moves the hero across a tile grid 16 tiles wide with 16 px tiles. updateJump runs once per tick:
 * it takes new input only when idle, walks two pixels per tick when tile probes allow, runs the
 * rise-and-return cycle driven by riseTimer, and hands states 3 and 4 to updateState, whose frame
 * sequence shifts the hero 26 px and flips facingRight. probeTile and tileAt read
 * GameScreen.levelTiles, and each update ends by choosing drawOffset from pose, boost timer,
 * facing and frame.
 */
class Player extends Sprite {

    /**
     * Image base per pose 0 to 3; index 4, which is 40, is the boost image.
     */
    public static final int[] stepOffsets = { 0, 10, 20, 30, 40 };
    public boolean climbing = false;
    public int riseTimer = 0;
    public int fallAnim = 0;
    public int lastX = 0;
    public int dropDist = 0;
    public boolean facingRight = true;
    public int pose = 0;
    public int drawOffset = 0;
    public int score;
    public int kills;
    public int lives;
    public int boostTimer = 0;
    public int shieldTimer = 0;
    public boolean wallHit = false;
    public int groundX = 0;
    public int animTimer = 0;
    public int maxRise = 60;
    public int hurt = 0;
    public int hurtFlag = 0;

    public static final int[] frameBob = { 0, 1, 2, 3, 4, 3, 2, 1 };

    /**
     * Maps tile ids for probeTile: 0 is free, nonzero blocks, and 2 is reported on its own by the
     * rise probe.
     */
    public static final int[] tileFlags = { 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1 };

    Player(int worldX, int worldY, TileMap tm) {
        super(worldX, worldY, tm);
        // Uses the constructor arguments, as Sprite leaves the position fields at -1.
        maxX = level.totalWidth - worldX - 18;
        maxY = GameScreen.levelTiles.length - worldY - 16;
        speed = 10;
        timer = 0;
    }

    public static void updateHeroScreen(Player hero) {
        hero.screenX = GameScreen.viewX + hero.worldX - level.scrollX;
        hero.screenY = GameScreen.viewY + hero.worldY - level.scrollY;
        // groundX is the screen x where the last vertical move began.
        hero.groundX = GameScreen.viewX + hero.lastX - level.scrollX;
    }

    public static void updateJump(Player hero, int horizontal, int vertical, boolean allowClimbOrFall) {
        if (hero.state == 3 || hero.state == 4) {
            updateState(hero);
            return;
        }
        // New input is taken only when no step or vertical move is running, and horizontal input
        // wins over vertical.
        if (hero.velocityX == 0 && hero.subState == 0) {
            if (horizontal != 0) {
                hero.velocityX = horizontal;
            } else {
                // The cycle fields reset only when riseTimer is 0; subState takes vertical even
                // when it is 0, which leaves the hero idle.
                if (vertical != 0 && hero.riseTimer == 0) {
                    hero.lastX = hero.worldX;
                    hero.wallHit = true;
                    hero.dropDist = 0;
                    hero.fallAnim = 0;
                    hero.animTimer = 8;
                }
                hero.subState = vertical;
            }
        }
        // A step stays within x 0 to below maxX, where the probes still read inside the level, and
        // needs solid tiles in the facing-side row and the row below at the target, unless
        // allowClimbOrFall is false. Horizontal input during a rise forces descent instead.
        if (hero.velocityX != 0) {
            if (hero.subState == 0 && hero.riseTimer == 0) {
                int facingDir = hero.facingRight ? +1 : -1;
                int nextX = hero.worldX + 2 * hero.velocityX;
                if (nextX >= 0 && nextX < hero.maxX && ((probeTile(hero.worldX + hero.velocityX + 3, hero.worldY, facingDir, 0) != 0
                        && probeTile(hero.worldX + hero.velocityX + 3, hero.worldY, 0, 1) != 0)
                        || !allowClimbOrFall)) {
                    // Applied twice: each tick moves 2*velocityX px and advances two frames.
                    // Frames 0,2,4,6 move 8 px at velocityX 1. The step ends only when frame wraps
                    // to 0 and the input differs.
                    hero.worldX += hero.velocityX;
                    hero.worldX += hero.velocityX;
                    hero.frame++;
                    hero.frame++;
                    hero.frame &= 7;
                    if (horizontal != hero.velocityX && hero.frame == 0) {
                        hero.velocityX = 0;
                    }
                } else {
                    hero.velocityX = 0;
                    hero.frame = 0;
                }
            } else {
                hero.subState = 1;
            }
        }
        if (hero.subState != 0) {
            if (hero.subState < 0) {
                // Rise trace: riseTimer grows 4 per tick, so with maxRise 60 it caps after 15
                // ticks, with fallAnim going 0 to 3 as riseTimer>>4 before it is forced to 5 for
                // the return.
                hero.riseTimer += 4;
                hero.fallAnim = (hero.riseTimer >> 4);
                if (hero.riseTimer >= hero.maxRise) {
                    hero.subState = 1;
                    hero.riseTimer = hero.maxRise;
                    hero.fallAnim = 5;
                    hero.animTimer = 7;
                }
                // Facing right probes riseTimer px above the hero; facing left probes riseTimer+8
                // px below it.
                int dropOffset = (hero.facingRight ? -hero.riseTimer : (hero.riseTimer + 8));
                int blocking = probeTile(hero.worldX + 3, hero.worldY + dropOffset + 2, 0, 2);
                switch (blocking) {
                    case 2: {
                        hero.subState = 1;
                        // A flag 2 tile ends the rise and hands its pixel position to GameScreen.
                        GameScreen.pendingTileX = hero.worldX + 3;
                        GameScreen.pendingTileY = hero.worldY + dropOffset + 2;
                    }
                    break;
                    case 98:
                    case 99:
                    case 1: {
                        // A blocking tile flips facing and snaps worldY to a 16 px boundary. From
                        // facing left with worldY 96 and riseTimer 20, the offset is 28,
                        // (96-8+28)&0xFFF0 is 112, and adding 6 gives 118. From facing right with
                        // the same values, (96+16-20)&0xFFF0 is 80.
                        hero.facingRight = !hero.facingRight;
                        if (hero.facingRight) {
                            hero.worldY = (hero.worldY - 8 + dropOffset) & 0xFFF0;
                            hero.worldY += 6;
                        } else {
                            hero.worldY = (hero.worldY + 16 + dropOffset) & 0xFFF0;
                        }
                        hero.climbing = true;
                        hero.subState = 1;
                        hero.dropDist = 0;
                        hero.animTimer = 7;
                        if (blocking == 98) {
                            hero.worldX -= 8;
                            hero.dropDist = 5;
                        }
                        if (blocking == 99) {
                            hero.worldX += 8;
                            hero.dropDist = 9;
                        }
                    }
                    break;
                }
            } else if (hero.fallAnim > 4) {
                // Return trace: riseTimer falls 8 per tick, so from 60 it goes 52, 44 and on to -4
                // at the eighth tick, where it is clamped to 0 and the hero is idle again.
                hero.riseTimer -= 8;
                if (hero.animTimer > 0) {
                    hero.animTimer--;
                }
                if (hero.riseTimer <= 0) {
                    hero.subState = 0;
                    hero.riseTimer = 0;
                    hero.climbing = false;
                }
            } else {
                // A downward start passes here five ticks until fallAnim reaches 5; on the next
                // tick the return branch finds riseTimer at most 0 and ends the move.
                hero.fallAnim++;
                hero.animTimer--;
            }
        }
        if (hero.facingRight) {
            // Only when facing right does the tile row below pick the pose, probing x+10 and then
            // x+11, so the second match wins; other tiles keep the previous pose.
            int tileBelow = tileAt(hero.worldX + 10, hero.worldY);
            if (tileBelow == 4 || tileBelow == 5 || tileBelow == 6) {
                hero.pose = 1;
            } else if (tileBelow == 10 || tileBelow == 11 || tileBelow == 12) {
                hero.pose = 0;
            } else if (tileBelow == 19 || tileBelow == 20 || tileBelow == 21) {
                hero.pose = 2;
            } else if (tileBelow == 22 || tileBelow == 23 || tileBelow == 24) {
                hero.pose = 3;
            }
            tileBelow = tileAt(hero.worldX + 11, hero.worldY);
            if (tileBelow == 4 || tileBelow == 5 || tileBelow == 6) {
                hero.pose = 1;
            } else if (tileBelow == 10 || tileBelow == 11 || tileBelow == 12) {
                hero.pose = 0;
            } else if (tileBelow == 19 || tileBelow == 20 || tileBelow == 21) {
                hero.pose = 2;
            } else if (tileBelow == 22 || tileBelow == 23 || tileBelow == 24) {
                hero.pose = 3;
            }
        }
        int imgOffset = stepOffsets[hero.pose];
        // Boost above 32 always shows image 40. From 32 down it alternates in 4-tick blocks by bit
        // 2: 28 to 31 show the pose and 24 to 27 the boost.
        if (hero.boostTimer != 0) {
            if (hero.boostTimer > 32) {
                imgOffset = 40;
            } else {
                if ((hero.boostTimer & 4) == 0) {
                    imgOffset = 40;
                }
            }
        }
        if (!hero.facingRight) {
            imgOffset += 5;
        }
        // Example: pose 2, frame 3, facing left gives 20 + 5 + frameBob 3 = 28.
        hero.drawOffset = frameBob[hero.frame] + imgOffset;
    }

    public static void updateState(Player hero) {
        // State 2 waits for riseTimer 0, then needs tile 17 under both x+3 and x+11, in the row
        // below when facing right or two rows higher when facing left.
        if (hero.state == 2) {
            if (hero.riseTimer != 0) {
                return;
            }
            if (hero.facingRight
                    && tileAt(hero.worldX + 11, hero.worldY) == 17
                    && hero.facingRight
                    && tileAt(hero.worldX + 3, hero.worldY) == 17) {
                hero.frame = 0;
                hero.state = 3;
            } else if (!hero.facingRight
                    && tileAt(hero.worldX + 11, hero.worldY - 32) == 17
                    && !hero.facingRight
                    && tileAt(hero.worldX + 3, hero.worldY - 32) == 17) {
                hero.frame = 0;
                hero.state = 3;
            }
        } else if (hero.state == 3) {
            // State 3 counts frame up to 4; then state 4 moves 26 px, flips facing and counts
            // frame back to 0 before returning to state 2, one step per call.
            if (hero.frame == 4) {
                hero.state = 4;
                if (hero.facingRight) {
                    hero.worldY += 26;
                } else {
                    hero.worldY -= 26;
                }
                hero.facingRight = !hero.facingRight;
            } else {
                hero.frame++;
            }
        } else {
            if (hero.frame == 0) {
                hero.state = 2;
            } else {
                hero.frame--;
            }
        }
        int imgOffset = stepOffsets[hero.pose];
        if (hero.boostTimer != 0) {
            if (hero.boostTimer > 32) {
                imgOffset = 40;
            } else {
                if ((hero.boostTimer & 4) == 0) {
                    imgOffset = 40;
                }
            }
        }
        if (!hero.facingRight) {
            imgOffset += 5;
        }
        hero.drawOffset = frameBob[hero.frame] + imgOffset;
    }

    public static void updateDrawOffset(Player hero) {
        int imgOffset = stepOffsets[hero.pose];
        if (hero.boostTimer != 0) {
            if (hero.boostTimer > 32) {
                imgOffset = 40;
            } else {
                if ((hero.boostTimer & 4) == 0) {
                    imgOffset = 40;
                }
            }
        }
        if (!hero.facingRight) {
            imgOffset += 5;
        }
        hero.drawOffset = frameBob[hero.frame] + imgOffset;
    }

    // Mode 0: both tiles solid, mode 1: both tiles free, otherwise the blocking kind
    // (98 = only left side blocked, 99 = only right side blocked)
    public static int probeTile(int px, int py, int nx, int modality) {
        // A row above the grid returns 0 whatever the mode.
        if ((py >> 4) + nx < 0) {
            return 0;
        }
        // The two probes cover a 16 px wide body: px 40, py 70, nx 1 reads row 5, columns 2 and 3,
        // which are indices 82 and 83.
        int left = tileFlags[GameScreen.levelTiles[(((py >> 4) + nx) * 16) + (px >> 4)]];
        int right = tileFlags[GameScreen.levelTiles[(((py >> 4) + nx) * 16) + ((px + 15) >> 4)]];
        if (modality == 0) {
            if (left != 0 && right != 0) {
                return left;
            }
            return 0;
        } else if (modality == 1) {
            if (left != 0 || right != 0) {
                return 0;
            }
            return 1;
        } else {
            // Gives 98 or 99 only when the blocking side has flag 1; otherwise it returns the
            // blocking flag as is, preferring the left tile.
            if (left != 0 || right != 0) {
                if (left == 1 && right == 0) {
                    return 98;
                } else if (left == 0 && right == 1) {
                    return 99;
                } else if (left != 0) {
                    return left;
                } else {
                    return right;
                }
            }
            return 0;
        }
    }

    public static int tileAt(int px, int py) {
        // Reads the tile one row below py's row, without a flag lookup.
        return GameScreen.levelTiles[(((py >> 4) + 1) * 16) + (px >> 4)];
    }
}
