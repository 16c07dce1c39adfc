/**
 * Moves bouncing balls through a level one fixed-point step at a time and turns them back at the
 * play area's walls, floor and solid tiles. move reads and writes only the Ball passed in, plus
 * the shared tables and GameScreen's level. setActive keeps a per-type count of active balls in
 * static fields. Every ball shares one TileMap, which updateScreen reads to turn a level position
 * into a screen position. Each move adds the whole pixels of the velocities to the position and
 * resolves bounces against the old position. It then rebuilds the velocities from their leftover
 * fraction plus the type's speed and the gravity-driven accel.
 */
class Ball {

    /**
     * Nonzero means active. Change it only through setActive so the static counts stay right; the
     * constructor sets it to 0 without touching them.
     */
    public int active;
    /**
     * Index into speedByType, 0 to 5; only types 0 to 3 are counted by setActive.
     */
    public int type;
    public int posX;
    public int posY;
    /**
     * 16384 is one pixel per move. After each move it holds the carried fraction plus or minus the
     * type's speed.
     */
    public int velX;
    public int velY;
    /**
     * The real vertical speed in the same fixed point. Gravity is added each move and the result
     * becomes velY, so -32768 launches the ball upward two pixels per move.
     */
    public int accel;
    /**
     * Index into sizes and gravityByKind; only kinds 1, 2 and 4 get tile collision in move.
     */
    public int kind;
    public int screenX;
    public int screenY;
    public int extra;
    /**
     * Shared by all balls; each new Ball overwrites it.
     */
    public static TileMap map;
    /**
     * Number of type-0 balls made active through setActive; the other three counters work the same
     * way for types 1 to 3.
     */
    public static int countType0 = 0;
    public static int countType1 = 0;
    public static int countType2 = 0;
    public static int countType3 = 0;
    /**
     * Square size in pixels for each kind.
     */
    public static int[] sizes = {0, 8, 16, 24, 32};
    public static int[] steps = {0, -8192, -16384, -24576, -32768};
    /**
     * Added to accel each move; kind 1 gains 3072, which is 0.1875 pixels per move per move.
     */
    public static int[] gravityByKind = {0, 3072, 2048, 768, 512};
    /**
     * Indexed by a tile id from GameScreen.levelTiles; a nonzero entry means the tile blocks
     * balls.
     */
    public static int[] solidTiles = {0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1};
    /**
     * Horizontal speed per type; 20480 is 1.25 pixels per move, and types 4 and 5 get none.
     */
    public static int[] speedByType = {20480, 16384, 24576, 28672, 0, 0};

    Ball(TileMap tileMap, int type) {
        this.active = 0;
        this.kind = 0;
        this.velX = 16384;
        this.velY = 0;
        this.accel = 0;
        this.extra = 0;
        map = tileMap;
        this.type = type;

    }

    /**
     * Counts change only on a switch between zero and nonzero, so setting the same state twice
     * counts once.
     */
    public void setActive(int active) {
        if (this.active !=0 && active==0) {
            if (this.type==0) countType0--;
            else if (this.type==1) countType1--;
            else if (this.type==2) countType2--;
            else if (this.type==3) countType3--;
        } else if (this.active==0 && active !=0) {
            if (this.type==0) countType0++;
            else if (this.type==1) countType1++;
            else if (this.type==2) countType2++;
            else if (this.type==3) countType3++;
        }
        this.active = active;
    }

    /**
     * Screen position is the view origin plus the level position minus the map's scroll.
     */
    public static void updateScreen(Ball ball) {
        ball.screenX = GameScreen.viewX + ball.posX - map.scrollX;
        ball.screenY = GameScreen.viewY + ball.posY - map.scrollY;
    }

    /**
     * Kinds other than 1, 2 and 4 skip the tile tests and bounce only off the edges.
     */
    public static void move(Ball ball) {
        int oldX = ball.posX;
        int oldY = ball.posY;
        // velocities are fixed point with 14 fractional bits
        ball.posX += ball.velX >> 14;
        ball.posY += ball.velY >> 14;
        // Mirrors across the left edge: a position of -3 becomes 3.
        if (ball.posX < 0) {
            ball.posX = -ball.posX;
            ball.velX = -ball.velX;
        }
        // Mirrors across the right limit 256 minus size: with size 16 the limit is 240, so 243
        // becomes 2 * 240 - 243 = 237.
        if (ball.posX > 256 - sizes[ball.kind]) {
            ball.posX = -ball.posX + ((256 - sizes[ball.kind]) << 1);
            ball.velX = -ball.velX;
        }
        if (ball.posY < 0) {
            ball.posY = -ball.posY;
            ball.velY = -ball.velY;
            // After hitting the top, accel is made positive so the ball falls back.
            if (ball.accel < 0) {
                ball.accel = -ball.accel;
            }
        }
        // At the floor the ball is mirrored back and relaunched at -32768, whatever its falling
        // speed.
        if (ball.posY > (GameScreen.lastRow * 16) - sizes[ball.kind]) {
            ball.posY = -ball.posY + ((GameScreen.lastRow * 16 - sizes[ball.kind]) << 1);
            ball.velY = -ball.velY;
            ball.accel = -32768;
        }
        // The stuck flags mark direct contact with a tile above, below or beside the center; the
        // corner flags mark a diagonal tile.
        boolean stuckY = false;
        boolean stuckX = false;
        boolean cornerY = false;
        boolean cornerX = false;
        // Solid flags of the tiles the ball can overlap, row-major from the tile holding its
        // top-left pixel: 3x3 for kind 4, 2x2 for kinds 1 and 2.
        int[] tiles = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        int tileIndex = 0;
        if (ball.kind == 4) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // Columns past 15 read as empty, since the level is 16 tiles wide.
                    if ((ball.posX >> 4) + col >= 16) {
                        tiles[tileIndex++] = 0;
                    } else {
                        tiles[tileIndex++] = solidTiles[GameScreen.levelTiles[(row + (ball.posY >> 4)) * 16 + ((ball.posX >> 4) + col)]];
                    }
                }
            }
            tileIndex = 0;
            int centerX = ball.posX + (sizes[ball.kind] >> 1);
            int centerY = ball.posY + (sizes[ball.kind] >> 1);
            for (int ty = 0; ty < 3; ty++) {
                for (int tx = 0; tx < 3; tx++) {
                    // The increment leaves tileIndex 1-based: 1 is the top-left cell and 9 the
                    // bottom-right.
                    if (tiles[tileIndex++] != 0) {
                        // Masking with 0xFFF0 rounds down to a tile edge: posX 37 gives 32, and
                        // the cell's tile starts 16 * tx further right.
                        int tileX = (ball.posX & 0xFFF0) + (tx << 4);
                        int tileY = (ball.posY & 0xFFF0) + (ty << 4);
                        // A tile spanning the center's column counts only when the ball moves
                        // toward it, down if the center is in its upper half, up otherwise.
                        if (centerX >= tileX && centerX <= tileX + 16) {
                            if (centerY < tileY + 8) {
                                if (ball.velY > 0) {
                                    stuckY = true;
                                }
                            } else if (ball.velY < 0) {
                                stuckY = true;
                            }
                        } else if (centerY >= tileY && centerY <= tileY + 16) {
                            if (centerX < tileX + 8) {
                                if (ball.velX > 0) {
                                    stuckX = true;
                                }
                            } else if (ball.velX < 0) {
                                stuckX = true;
                            }
                        } else {
                            // Only corner cells 1, 3, 7 and 9 reach here, since the center always
                            // lies in the middle column and row. Each shifts to its corner nearest
                            // the ball; cell 9 keeps its top-left.
                            if (tileIndex == 1) {
                                tileX += 15;
                                tileY += 15;
                            }
                            if (tileIndex == 3) {
                                tileY += 15;
                            }
                            if (tileIndex == 7) {
                                tileX += 15;
                            }
                            int dx = tileX - centerX;
                            int dy = tileY - centerY;
                            // Inside 16 pixels, the 32-pixel ball's radius: dx 9 and dy 12 give
                            // 225 < 256. An axis flips only while moving toward the corner with
                            // the other offset under 14.
                            if (dx * dx + dy * dy < 256) {
                                if (tileIndex == 1 && ball.velX < 0 && dy * dy < 196) {
                                    cornerX = true;
                                }
                                if (tileIndex == 1 && ball.velY < 0 && dx * dx < 196) {
                                    cornerY = true;
                                }
                                if (tileIndex == 3 && ball.velX > 0 && dy * dy < 196) {
                                    cornerX = true;
                                }
                                if (tileIndex == 3 && ball.velY < 0 && dx * dx < 196) {
                                    cornerY = true;
                                }
                                if (tileIndex == 7 && ball.velX < 0 && dy * dy < 196) {
                                    cornerX = true;
                                }
                                if (tileIndex == 7 && ball.velY > 0 && dx * dx < 196) {
                                    cornerY = true;
                                }
                                if (tileIndex == 9 && ball.velX > 0 && dy * dy < 196) {
                                    cornerX = true;
                                }
                                if (tileIndex == 9 && ball.velY > 0 && dx * dx < 196) {
                                    cornerY = true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (ball.kind == 2) {
            // A 16-pixel ball can overlap at most 2x2 tiles.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    if ((ball.posX >> 4) + col >= 16) {
                        tiles[tileIndex++] = 0;
                    } else {
                        tiles[tileIndex++] = solidTiles[GameScreen.levelTiles[(row + (ball.posY >> 4)) * 16 + ((ball.posX >> 4) + col)]];
                    }
                }
            }
            tileIndex = 0;
            int centerX = ball.posX + (sizes[ball.kind] >> 1);
            int centerY = ball.posY + (sizes[ball.kind] >> 1);
            for (int ty = 0; ty < 2; ty++) {
                for (int tx = 0; tx < 2; tx++) {
                    if (tiles[tileIndex++] != 0) {
                        int tileX = (ball.posX & 0xFFF0) + (tx << 4);
                        int tileY = (ball.posY & 0xFFF0) + (ty << 4);
                        if (centerX >= tileX && centerX <= tileX + 16) {
                            if (centerY < tileY + 8) {
                                if (ball.velY > 0) {
                                    stuckY = true;
                                }
                            } else if (ball.velY < 0) {
                                stuckY = true;
                            }
                        } else if (centerY >= tileY && centerY <= tileY + 16) {
                            if (centerX < tileX + 8) {
                                if (ball.velX > 0) {
                                    stuckX = true;
                                }
                            } else if (ball.velX < 0) {
                                stuckX = true;
                            }
                        } else {
                            // In the 2x2 grid the 1-based indices 1 to 4 are all corners.
                            if (tileIndex == 1) {
                                tileX += 15;
                                tileY += 15;
                            }
                            if (tileIndex == 2) {
                                tileY += 15;
                            }
                            if (tileIndex == 3) {
                                tileX += 15;
                            }
                            int dx = tileX - centerX;
                            int dy = tileY - centerY;
                            // Radius 8 for the 16-pixel ball; the per-axis offset must be under 6.
                            if (dx * dx + dy * dy < 64) {
                                if (tileIndex == 1 && ball.velX < 0 && dy * dy < 36) {
                                    cornerX = true;
                                }
                                if (tileIndex == 1 && ball.velY < 0 && dx * dx < 36) {
                                    cornerY = true;
                                }
                                if (tileIndex == 2 && ball.velX > 0 && dy * dy < 36) {
                                    cornerX = true;
                                }
                                if (tileIndex == 2 && ball.velY < 0 && dx * dx < 36) {
                                    cornerY = true;
                                }
                                if (tileIndex == 3 && ball.velX < 0 && dy * dy < 36) {
                                    cornerX = true;
                                }
                                if (tileIndex == 3 && ball.velY > 0 && dx * dx < 36) {
                                    cornerY = true;
                                }
                                if (tileIndex == 4 && ball.velX > 0 && dy * dy < 36) {
                                    cornerX = true;
                                }
                                if (tileIndex == 4 && ball.velY > 0 && dx * dx < 36) {
                                    cornerY = true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (ball.kind == 1) {
            // An 8-pixel ball uses a 2x2 grid too.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    if ((ball.posX >> 4) + col >= 16) {
                        tiles[tileIndex++] = 0;
                    } else {
                        tiles[tileIndex++] = solidTiles[GameScreen.levelTiles[(row + (ball.posY >> 4)) * 16 + ((ball.posX >> 4) + col)]];
                    }
                }
            }
            tileIndex = 0;
            int centerX = ball.posX + (sizes[ball.kind] >> 1);
            int centerY = ball.posY + (sizes[ball.kind] >> 1);
            for (int ty = 0; ty < 2; ty++) {
                for (int tx = 0; tx < 2; tx++) {
                    // The second row or column is read only when the top or left edge lies in the
                    // lower half of its tile: posX 53 spans 53 to 60, inside the tile 48 to 63.
                    if ((ty != 1 || (ball.posY & 8) != 0) && (tx != 1 || (ball.posX & 8) != 0)) {
                        if (tiles[tileIndex++] != 0) {
                            int tileX = (ball.posX & 0xFFF0) + (tx << 4);
                            int tileY = (ball.posY & 0xFFF0) + (ty << 4);
                            if (centerX >= tileX && centerX <= tileX + 16) {
                                if (centerY < tileY + 8) {
                                    if (ball.velY > 0) {
                                        stuckY = true;
                                    }
                                } else if (ball.velY < 0) {
                                    stuckY = true;
                                }
                            } else if (centerY >= tileY && centerY <= tileY + 16) {
                                if (centerX < tileX + 8) {
                                    if (ball.velX > 0) {
                                        stuckX = true;
                                    }
                                } else if (ball.velX < 0) {
                                    stuckX = true;
                                }
                            } else {
                                if (tileIndex == 1) {
                                    tileX += 15;
                                    tileY += 15;
                                }
                                if (tileIndex == 2) {
                                    tileY += 15;
                                }
                                if (tileIndex == 3) {
                                    tileX += 15;
                                }
                                int dx = tileX - centerX;
                                int dy = tileY - centerY;
                                // Radius 4 for the 8-pixel ball; the per-axis offset must be under
                                // 2.
                                if (dx * dx + dy * dy < 16) {
                                    if (tileIndex == 1 && ball.velX < 0 && dy * dy < 4) {
                                        cornerX = true;
                                    }
                                    if (tileIndex == 1 && ball.velY < 0 && dx * dx < 4) {
                                        cornerY = true;
                                    }
                                    if (tileIndex == 2 && ball.velX > 0 && dy * dy < 4) {
                                        cornerX = true;
                                    }
                                    if (tileIndex == 2 && ball.velY < 0 && dx * dx < 4) {
                                        cornerY = true;
                                    }
                                    if (tileIndex == 3 && ball.velX < 0 && dy * dy < 4) {
                                        cornerX = true;
                                    }
                                    if (tileIndex == 3 && ball.velY > 0 && dx * dx < 4) {
                                        cornerY = true;
                                    }
                                    if (tileIndex == 4 && ball.velX > 0 && dy * dy < 4) {
                                        cornerX = true;
                                    }
                                    if (tileIndex == 4 && ball.velY > 0 && dx * dx < 4) {
                                        cornerY = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Skipped cells still advance tileIndex so the indices keep naming grid
                        // positions.
                        tileIndex++;
                    }
                }
            }
        }
        // Direct contact wins over corners. Negating velY only flips the carried fraction, so
        // direction comes from accel: a ball that was falling is relaunched at -32768, a rising
        // one gets a non-negative accel.
        if (stuckY) {
            ball.posY = oldY;
            ball.velY = -ball.velY;
            cornerX = false;
            cornerY = false;
            if (ball.velY < 0) {
                ball.accel = -32768;
            } else if (ball.accel < 0) {
                ball.accel = -ball.accel;
            }
        }
        // stuckX also clears both corner flags, so the corner bounces apply only when neither axis
        // touched directly.
        if (stuckX) {
            ball.posX = oldX;
            ball.velX = -ball.velX;
            cornerX = false;
            cornerY = false;
        }
        if (cornerY) {
            ball.posY = oldY;
            ball.velY = -ball.velY;
            if (ball.velY < 0) {
                ball.accel = -32768;
            } else if (ball.accel < 0) {
                ball.accel = -ball.accel;
            }
        }
        if (cornerX) {
            ball.posX = oldX;
            ball.velX = -ball.velX;
        }
        // The mask keeps the low 14 bits, 0 to 16383 even for negatives, as a carried fraction
        // before the speed is re-added. Type 0 from 16384 moves 1, 1, 1, 1, 2: five pixels per
        // four moves. A zero velX counts as leftward.
        if (ball.velX > 0) {
            ball.velX &= 16383;
            ball.velX += speedByType[ball.type];
        } else {
            ball.velX &= 16383;
            ball.velX -= speedByType[ball.type];
        }
        // The vertical fraction carries the same way, with accel in place of a fixed speed.
        ball.velY &= 16383;
        ball.accel += gravityByKind[ball.kind];
        ball.velY += ball.accel;
    }

}
