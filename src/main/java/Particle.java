/**
 * Moves collectable particles and applies their effects. The status value selects the motion in
 * updateMotion: 2 and then 3 drift upward and end inactive, while other nonzero values fall under
 * gravity in fixed point and bounce off the floor and the side walls. setStatus keeps the shared
 * activeCount in step, applyItem collects a particle, and updateScreen maps world to screen
 * coordinates through the shared level's scroll.
 */
class Particle {

    /**
     * Shared by all particles; each constructor replaces it.
     */
    public static TileMap level;
    /**
     * Counts particles with nonzero status and is kept by setStatus; the direct switch from 2 to 3
     * stays nonzero, so it needs no update.
     */
    public static int activeCount = 0;
    public int status = 0;
    public int kind = 0;
    public int worldX;
    public int worldY;
    public int screenY;
    public int screenX;
    public int velocityFrac = 16384;
    public int accum = 0;
    public int velocity = 0;

    Particle(TileMap tm) {
        level = tm;
    }

    public void setStatus(int status) {
        if (this.status != 0 && status == 0) {
            activeCount--;
        } else if (this.status == 0 && status != 0) {
            activeCount++;
        }
        this.status = status;
    }

    public static void updateScreen(Particle p) {
        p.screenX = GameScreen.viewX + p.worldX - level.scrollX;
        p.screenY = GameScreen.viewY + p.worldY - level.scrollY;
    }

    public static void updateMotion(Particle p) {
        // Float trace: applyItem starts status 2 at velocity 0. Eight ticks rise 8 px and reach
        // velocity 8, then status 3 rises while velocity goes 9 to 13 and clears at 14, for 13 px
        // in all.
        if (p.status == 3) {
            p.velocity++;
            if (p.velocity >= 14) {
                p.setStatus(0);
            } else {
                p.worldY--;
            }
        } else if (p.status == 2) {
            p.velocity++;
            if (p.velocity >= 8) {
                p.status = 3;
            }
            p.worldY--;
        } else {
            // Fixed-point motion with 14 fractional bits
            p.accum += p.velocity;
            p.worldY += (p.accum >> 14);
            p.accum &= 0x00003fff;
            // Velocity is in 1/16384 px per tick, and gravity adds 2048, an eighth of a pixel,
            // each tick. At the floor a falling speed of 32768 (2 px per tick) rebounds at -8192.
            if (p.worldY >= 128) {
                p.worldY = 128;
                p.velocity >>= 2;
                p.velocity = -p.velocity;
            } else {
                p.velocity += 2048;
                // The sign of velocityFrac is the direction. Its magnitude gains 12288 per tick
                // and sheds 16384 per whole pixel, giving 3 px every 4 ticks. Leftward it holds
                // the magnitude's complement (~), which stays negative when the magnitude is 0.
                if (p.velocityFrac < 0) {
                    p.velocityFrac -= 12288;
                    p.worldX -= ~p.velocityFrac >> 14;
                } else {
                    p.velocityFrac += 12288;
                    p.worldX += (p.velocityFrac >> 14);
                }
                if (p.velocityFrac < -16384) {
                    p.velocityFrac += 16384;
                } else if (p.velocityFrac >= 16384) {
                    p.velocityFrac -= 16384;
                }
                // Hitting either side wall complements velocityFrac, which flips its sign and so
                // its direction.
                if (p.worldX < 0) {
                    p.worldX = 0;
                    p.velocityFrac = ~p.velocityFrac;
                }
                if (p.worldX > 240) {
                    p.worldX = 240;
                    p.velocityFrac = ~p.velocityFrac;
                }
            }
        }
    }

    public static void applyItem(Particle p, Player player) {
        // The particle is deactivated first, and only kind 1 reactivates, as a floating score
        // marker 2 px right and 8 px down. Other kinds set timers or flags and stay inactive.
        p.setStatus(0);
        switch (p.kind) {
            case 1: {
                player.score += 250;
                GameScreen.hudDirty = true;
                p.velocity = 0;
                p.worldX += 2;
                p.worldY += 8;
                p.setStatus(2);
            }
            break;
            case 2: {
                GameScreen.freezeTimer = 500;
            }
            break;
            case 3: {
                GameScreen.absorbMode = true;
            }
            break;
            case 4: {
                player.kills++;
                GameScreen.scoreDirty = true;
            }
            break;
            case 5: {
                GameScreen.countdownDivider = 500;
            }
            break;
            case 6: {
                player.shieldTimer = 200;
            }
            break;
            case 7: {
                player.boostTimer = 300;
            }
            break;
        }
    }
}
