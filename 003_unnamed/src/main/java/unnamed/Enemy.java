/*
 * Models one game piece: its position in 1/32-pixel units, an animation state machine, and its
 * drawing. The first constructor call picks static timing and speed values for the current
 * QuadraPop theme and screen-size flags. Later instances reuse those values. place() stores the
 * piece in the first free slot of QuadraPop.particles and starts state 2. Each paint() call both
 * advances the animation counters (step, tick, state) and draws, so painting once per frame is
 * also what drives the animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import eltanor.QuadraPop;

public final class Enemy {
    /**
     * Number of tick advances a piece spends in its current state before paint() changes state;
     * setState resets it from the static tuning values.
     */
    public int delay;
    // positions are stored in fixed point with 5 fractional bits
    private int posX;
    public int posY;
    public int frame;
    private boolean coloured;
    public boolean alive;
    public boolean placed;
    public int length;
    public int velocity;
    public int altVelocity;
    public boolean idleBlocked;
    /**
     * Number of paint calls that step counts before tick advances once; 0 makes tick advance on
     * every call.
     */
    private int stepTarget;
    public int step;
    public int tick;
    public int state;
    /**
     * Static tuning shared by all pieces, filled in by the first constructor while tuningPending
     * is true.
     */
    private static short frameDelay;
    private static short shortDelay;
    private static short stepLimitBase;
    private static short stepBase;
    private static int speedMin;
    private static int speedRange;
    private static boolean tuningPending;

    /**
     * Returns the shared spawn row in pixels, not this piece's own position.
     */
    public final int getRowLimit() {
        return QuadraPop.spawnY;
    }

    public final void setX(int v) {
        this.posX = v << 5;
    }

    public final int getX() {
        return this.posX >> 5;
    }

    public final int getY() {
        return this.posY >> 5;
    }

    public final void setY(int v) {
        this.posY = v << 5;
    }

    /**
     * Returns 0 for a coloured piece and 1 for a neutral one. setType(0) is the only input that
     * makes a piece coloured.
     */
    public final int getType() {
        if (this.coloured) {
            return 0;
        }
        return 1;
    }

    public final void moveLeft() {
        this.posX -= QuadraPop.cellSize << 5;
    }

    public final void moveRight() {
        this.posX += QuadraPop.cellSize << 5;
    }

    public final void moveUp() {
        this.posY -= QuadraPop.cellSize << 5;
    }

    public final void moveDown() {
        this.posY += QuadraPop.cellSize << 5;
    }

    /**
     * Takes raw fixed-point units, unlike moveDown, so shiftY(32) moves one pixel.
     */
    public final void shiftY(int v) {
        this.posY += v;
    }

    public final void shiftX(int v) {
        this.posX += v;
    }

    /**
     * Results 0 to 3 map straight to frames 0 to 3, and any other result gives 4; frame 5 is left
     * for neutral pieces.
     */
    public final void randomizeFrame() {
        int v;
        if ((v = QuadraPop.randomInt(4)) == 0) {
            this.frame = 0;
        } else if (v == 1) {
            this.frame = 1;
        } else if (v == 2) {
            this.frame = 2;
        } else if (v == 3) {
            this.frame = 3;
        } else {
            this.frame = 4;
        }
    }

    /**
     * Only state 2 draws new speeds and step targets, and state 4 zeroes everything. Any other
     * state only resets delay, keeping tick and step as they are.
     */
    public final void setState(int v) {
        this.state = v;
        if (this.state == 2) {
            this.delay = Enemy.shortDelay;
            if (QuadraPop.theme == 0) {
                // Example with theme 0 on a small screen (speedMin 40, speedRange 20, stepBase 2):
                // t = 5 gives velocity -45. Since 5 < 20/3 = 6, stepTarget is 1. With t = 8 it is
                // 2, and with t >= 10 it is 3.
                int t = QuadraPop.randomInt(Enemy.speedRange);
                this.velocity = -(Enemy.speedMin + t);
                if (t < Enemy.speedRange / 3) {
                    this.stepTarget = Enemy.stepBase - 1;
                } else if (t < Enemy.speedRange / 2) {
                    this.stepTarget = Enemy.stepBase;
                } else {
                    this.stepTarget = Enemy.stepBase + 1;
                }
                this.altVelocity = 0;
                this.tick = 0;
                // Starts step part-way through its cycle so pieces placed together do not animate
                // in lockstep; stepTarget is at least 1 here, so the modulo is defined.
                this.step = t % this.stepTarget;
            } else if (QuadraPop.theme == 1) {
                int t = QuadraPop.randomInt(Enemy.speedRange);
                if (QuadraPop.randomInt(1) == 0) {
                    this.velocity = Enemy.speedMin + t;
                } else {
                    this.velocity = -(Enemy.speedMin + t);
                }
                if (t < Enemy.speedRange / 2) {
                    this.stepTarget = Enemy.stepBase;
                } else {
                    this.stepTarget = Enemy.stepBase + 1;
                }
                if (QuadraPop.randomInt(1) == 0) {
                    this.altVelocity = this.velocity;
                } else {
                    this.altVelocity = -this.velocity;
                }
                this.tick = 0;
                this.step = t % this.stepTarget;
            } else {
                // Themes 2 and 3 end up here; these pieces stay still and only vary their step
                // rate by randomInt(2).
                this.stepTarget = Enemy.stepBase + QuadraPop.randomInt(2);
                this.altVelocity = 0;
                this.velocity = 0;
                this.tick = 0;
                this.step = 0;
            }
        } else if (this.state == 4) {
            // With delay and stepTarget at 0, every later paint call reaches the transition check
            // at once. For a non-zero theme, no branch leaves state 4, so the piece stays there
            // and is not drawn once placed.
            this.delay = 0;
            this.velocity = 0;
            this.altVelocity = 0;
            this.stepTarget = 0;
            this.tick = 0;
            this.step = 0;
        } else {
            this.delay = Enemy.frameDelay;
        }
    }

    /**
     * If all 60 slots are taken, the piece is not stored, but it is still marked placed and moved
     * to state 2.
     */
    public final void place() {
        for (int i = 0; i < 60; ++i) {
            if (QuadraPop.particles[i] == null) {
                QuadraPop.particles[i] = this;
                break;
            }
        }
        this.placed = true;
        this.setState(2);
    }

    public final void setType(int v) {
        if (v == 0) {
            this.coloured = true;
            return;
        }
        this.coloured = false;
    }

    /**
     * Draws at the whole-pixel position and advances the animation. Clip width and height start at
     * one cell and are then trimmed to the board area, so sprite strips only show the current
     * frame.
     */
    public final void paint(final Graphics graphics) {
        int posX = this.getX();
        int posY = this.getY();
        int x = posX;
        int y = posY;
        int width = QuadraPop.cellSize;
        int height = QuadraPop.cellSize;
        if ((QuadraPop.theme == 2 || QuadraPop.theme == 3) && this.state == 2) {
            final int imageHeight = QuadraPop.images[6].getHeight();
            // center the larger image on the cell
            final int offset = (imageHeight >> 1) - (QuadraPop.cellSize >> 1);
            posX -= offset;
            x = posX;
            posY -= offset;
            y = posY;
            width = (height = imageHeight);
        }
        // Example with stepTarget 4: calls with step 0 to 3 only count up, and the fifth call
        // advances tick and resets step, so tick moves once every five calls.
        if (this.step >= this.stepTarget) {
            ++this.tick;
            if (this.tick >= this.delay) {
                // Theme 0 goes from state 2 to 3 and other themes to the terminal state 4. State 3
                // restarts itself, 1 returns to 0, and 0 may enter 1 in theme 0 when idleBlocked
                // is false and randomInt(10) returns 0.
                if (this.state == 2) {
                    if (QuadraPop.theme == 0) {
                        this.setState(3);
                    } else {
                        this.setState(4);
                    }
                } else if (this.state == 3) {
                    this.setState(3);
                } else if (this.state == 1) {
                    this.setState(0);
                } else if (QuadraPop.theme == 0 && !this.idleBlocked && QuadraPop.randomInt(10) == 0) {
                    this.setState(1);
                }
                this.tick = 0;
            }
            this.step = 0;
        } else {
            ++this.step;
        }
        // Cuts off the part above boardY, either hiding the piece or moving the clip top down to
        // the board edge.
        if (posY < QuadraPop.boardY) {
            if (posY + height < QuadraPop.boardY) {
                height = 0;
            } else {
                height -= QuadraPop.boardY - posY;
                y = QuadraPop.boardY;
            }
        }
        // Placed, moving pieces in non-zero themes are also kept below topLimit and between l and
        // r, which are derived from the widths and height of images 14 to 16.
        if (this.state == 2 && QuadraPop.theme != 0) {
            final int topLimit = QuadraPop.boardY + QuadraPop.images[14].getHeight();
            final int l = QuadraPop.boardX - QuadraPop.images[14].getWidth();
            final int r = QuadraPop.boardX + QuadraPop.images[16].getWidth() + QuadraPop.images[15].getWidth();
            if (posY + height > topLimit) {
                if (posY > topLimit) {
                    height = 0;
                } else {
                    height = topLimit - posY;
                }
            }
            if (posX < l) {
                if (posX + width < l) {
                    width = 0;
                } else {
                    width -= l - posX;
                    x = l;
                }
            } else if (posX + width > r) {
                if (posX > r) {
                    width = 0;
                } else {
                    width = r - posX;
                }
            }
        }
        graphics.setClip(x, y, width, height);
        if (!this.placed) {
            switch (this.frame) {
            case 0: {
                // Anchor 20 is Graphics.TOP | LEFT. The strip is shifted left by whole cells so
                // column (tick + state * delay) sits under the clip. Example: cellSize 16, state
                // 1, delay 8, tick 3 gives column 11, a shift of 176 pixels.
                graphics.drawImage(QuadraPop.images[17], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                if (this.length != 0 && QuadraPop.theme == 0) {
                    // In theme 0 a non-zero length adds an overlay from image 22, with its column
                    // picked by length - 1 and its row by frame.
                    graphics.drawImage(QuadraPop.images[22], posX - QuadraPop.cellSize * (this.length - 1), posY - QuadraPop.cellSize * this.frame, 20);
                    break;
                }
                break;
            }
            case 1: {
                graphics.drawImage(QuadraPop.images[18], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                if (this.length != 0 && QuadraPop.theme == 0) {
                    graphics.drawImage(QuadraPop.images[22], posX - QuadraPop.cellSize * (this.length - 1), posY - QuadraPop.cellSize * this.frame, 20);
                    break;
                }
                break;
            }
            case 2: {
                graphics.drawImage(QuadraPop.images[19], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                if (this.length != 0 && QuadraPop.theme == 0) {
                    graphics.drawImage(QuadraPop.images[22], posX - QuadraPop.cellSize * (this.length - 1), posY - QuadraPop.cellSize * this.frame, 20);
                    break;
                }
                break;
            }
            case 3: {
                graphics.drawImage(QuadraPop.images[20], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                if (this.length != 0 && QuadraPop.theme == 0) {
                    graphics.drawImage(QuadraPop.images[22], posX - QuadraPop.cellSize * (this.length - 1), posY - QuadraPop.cellSize * this.frame, 20);
                    break;
                }
                break;
            }
            case 4: {
                graphics.drawImage(QuadraPop.images[21], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                if (this.length != 0 && QuadraPop.theme == 0) {
                    graphics.drawImage(QuadraPop.images[22], posX - QuadraPop.cellSize * (this.length - 1), posY - QuadraPop.cellSize * this.frame, 20);
                    break;
                }
                break;
            }
            case 5: {
                // Neutral pieces stay on one fixed frame in themes 0 and 3 and animate through the
                // strip in themes 1 and 2.
                if (QuadraPop.theme == 0 || QuadraPop.theme == 3) {
                    graphics.drawImage(QuadraPop.images[4], posX, posY, 20);
                    break;
                }
                graphics.drawImage(QuadraPop.images[4], posX - QuadraPop.cellSize * (this.tick + this.state * this.delay), posY, 20);
                break;
            }
            }
        } else if (this.state != 4) {
            // Once placed, state 2 draws image 6. Its frames are as wide as the image is tall in
            // themes 2 and 3, matching the enlarged clip above, and one cell wide otherwise. The
            // other non-terminal states draw image 5.
            if (this.state == 2) {
                if (QuadraPop.theme == 2 || QuadraPop.theme == 3) {
                    graphics.drawImage(QuadraPop.images[6], posX - QuadraPop.images[6].getHeight() * this.tick, posY, 20);
                } else {
                    graphics.drawImage(QuadraPop.images[6], posX - QuadraPop.cellSize * this.tick, posY, 20);
                }
            } else {
                graphics.drawImage(QuadraPop.images[5], posX - QuadraPop.cellSize * this.tick, posY, 20);
            }
        }
    }

    /**
     * A type of 0 makes a coloured piece with a random frame 0 to 4. Any other type gives a neutral
     * piece with frame 5.
     */
    public Enemy(final int type, final int length) {
        this.velocity = 0;
        this.altVelocity = 0;
        this.idleBlocked = true;
        this.step = 0;
        this.tick = 0;
        this.state = 0;
        // Runs only for the first instance. The values depend on the theme and screen flags at
        // that moment, and theme 3 gets speedRange 0 in both branches.
        if (Enemy.tuningPending) {
            if (QuadraPop.theme == 0) {
                Enemy.frameDelay = 8;
                Enemy.shortDelay = 4;
                Enemy.stepLimitBase = 4;
                Enemy.stepBase = 2;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    Enemy.speedMin = 40;
                    Enemy.speedRange = 20;
                } else if (QuadraPop.largeScreen || QuadraPop.mediumScreen) {
                    Enemy.speedMin = 66;
                    Enemy.speedRange = 33;
                } else {
                    Enemy.speedMin = 100;
                    Enemy.speedRange = 50;
                }
            } else if (QuadraPop.theme == 1) {
                Enemy.frameDelay = 16;
                Enemy.shortDelay = 12;
                Enemy.stepLimitBase = 2;
                Enemy.stepBase = 1;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    Enemy.speedMin = 20;
                    Enemy.speedRange = 15;
                } else if (QuadraPop.largeScreen || QuadraPop.mediumScreen) {
                    Enemy.speedMin = 33;
                    Enemy.speedRange = 25;
                } else {
                    Enemy.speedMin = 50;
                    Enemy.speedRange = 37;
                }
            } else if (QuadraPop.theme == 2) {
                Enemy.frameDelay = 16;
                Enemy.shortDelay = 12;
                Enemy.stepLimitBase = 2;
                Enemy.stepBase = 1;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    Enemy.speedMin = 0;
                    Enemy.speedRange = 5;
                } else if (QuadraPop.largeScreen || QuadraPop.mediumScreen) {
                    Enemy.speedMin = 0;
                    Enemy.speedRange = 8;
                } else {
                    Enemy.speedMin = 0;
                    Enemy.speedRange = 13;
                }
            } else {
                Enemy.frameDelay = 16;
                Enemy.shortDelay = 12;
                Enemy.stepLimitBase = 2;
                Enemy.stepBase = 1;
                if (QuadraPop.largeScreen || QuadraPop.mediumScreen) {
                    Enemy.speedMin = 0;
                    Enemy.speedRange = 0;
                } else {
                    Enemy.speedMin = 0;
                    Enemy.speedRange = 0;
                }
            }
            Enemy.tuningPending = false;
        }
        // Starts in state 0 using frameDelay and stepLimitBase, without calling setState.
        this.delay = Enemy.frameDelay;
        this.stepTarget = Enemy.stepLimitBase;
        // A new piece starts at the spawn cell, column 2 of row 0, until it is moved.
        this.posX = QuadraPop.spawnX << 5;
        this.posY = QuadraPop.spawnY << 5;
        // Matches setType: only type 0 makes a coloured piece.
        if (type == 0) {
            this.coloured = true;
            this.randomizeFrame();
        } else {
            this.coloured = false;
            this.frame = 5;
        }
        this.length = length;
        this.alive = true;
        this.placed = false;
    }

    static {
        // Sets the tuning values to zero and arms tuningPending, so the first constructor fills
        // them in.
        Enemy.frameDelay = 0;
        Enemy.shortDelay = 0;
        Enemy.stepLimitBase = 0;
        Enemy.stepBase = 0;
        Enemy.speedMin = 0;
        Enemy.speedRange = 0;
        Enemy.tuningPending = true;
    }
}
