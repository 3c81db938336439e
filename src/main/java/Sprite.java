import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Sprite extends Canvas {
    public static int offsetX = 0;
    public static int offsetY = 0;

    public static MazeCanvas board;
    public static Pman game;
    public static int idCounter = 0;

    int type;
    int width;
    int height;
    int animFrame = 0;
    int visible = 1;
    int nextDir = -1;
    int delay = -1;
    int mode = 0;
    int hitIndex;
    int timer = 0;
    /**
     * Positions are 24.8 fixed point: the pixel value times 256.
     */
    int posX = 0;
    int posY = 0;
    int dirX = 0;
    int dirY = 0;
    int velX = 0;
    int velY = 0;
    int speed = 0;
    int dir;
    int releaseTimer;
    int cycleIndex;

    int frameX = 0;
    int frameY = 0;

    int animDelay = 0;
    int animCounter = 0;
    int animMax = 0;
    int animStep = 0;

    boolean active = false;
    boolean pingPong;
    boolean paused;

    Sprite(int width, int height) {
        this.type = Sprite.idCounter++;
        this.width = width;
        this.height = height;
    }

    public void setFrame(int lY, int lX) {
        frameY = lY;
        frameX = lX;
    }

    public void setFrameY(int lY) {
        frameY = lY;
    }

    /**
     * lx is the number of frames between steps and ly is the column count at which the animation
     * wraps or turns back.
     */
    public void setAnim(int lx, int ly, boolean nx) {
        animDelay = lx;
        animCounter = animDelay;
        animMax = ly;
        animStep = 1;
        pingPong = nx;
    }

    public void reset() {
        active = false;
        visible = 0;
        mode = 0;
        // Starts one sprite width left of the origin, in raw units, while inactive.
        posX = -width;
        delay = 0;
        nextDir = -1;
        timer = 0;
        posY = 0;
        hitIndex = -1;
        animFrame = 0;

        setFrame(0, 0);
        setSpeed(0);
        setDir(0, 0);
        setAnim(0, 0, false);
    }

    public void setPixel(int lx, int ly) {
        posX = lx << 8;
        posY = ly << 8;
    }

    public void setVelocity(int lx, int ly) {
        velX = lx;
        velY = ly;
    }

    public void setSpeed(int ls) {
        speed=ls;
        velX = speed * dirX;
        velY = speed * dirY;
    }

    public void setDir(int lx, int ly) {
        dirX = lx;
        dirY = ly;
        velX = speed * dirX;
        velY = speed * dirY;
    }

    /**
     * Finds the first active sprite other than this one that lies within 4 pixels (1024 in fixed
     * point) on both axes, skipping mode 2. Scanning stops at slot 6, and type must equal the array
     * index for the self-check to work.
     */
    public void findHit() {
        hitIndex = -1;

        for (int counter = 0; counter < 6; counter++) {
            Sprite sprite = game.ghosts[counter];
            if (Math.abs(sprite.posX - posX) < 1024 &&
                Math.abs(sprite.posY - posY) < 1024 &&
                counter != type &&
                sprite.active &&
                sprite.mode != 2
            ) {
                hitIndex = counter;
                break;
            }
        }
    }

    protected void paint(Graphics gx) {
        // animCounter counts down frames. When frameX reaches animMax it either reverses direction
        // (pingPong) or wraps back to 0 by way of -1 plus the step.
        if (animDelay > 0) {
            --animCounter;

            if (animCounter == 0) {
                animCounter = animDelay;

                if (frameX + animStep == animMax) {
                    if (pingPong) {
                        animStep = -1;
                    } else {
                        frameX = -1;
                    }
                } else if (frameX + animStep == -1) {
                    animStep = 1;
                }

                frameX += animStep;
            }
        }

        // Converts from fixed point to pixels and adds the shared scroll offset.
        int x = (posX >> 8) + offsetX;
        int y = (posY >> 8) + offsetY;

        // Drawing is skipped when the sprite is fully off screen, and for sprites in mode 1 while
        // board.blinkState is set.
        if ((x >= -8 && x <= board.canvasWidth) && (y >= -8 && y <= board.canvasHeight) &&
            (mode != 1 || (mode == 1 && !board.blinkState))
        ) {
            gx.setClip(x, y, width, height);
            // Frames are 8x8 cells of spriteSheet; the clip shows only the cell at column frameX
            // and row frameY.
            gx.drawImage(board.spriteSheet, x - (frameX << 3), y - (frameY << 3), 20);
        }
    }
}
