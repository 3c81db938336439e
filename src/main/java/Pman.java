/*
 * Runs a MIDP maze game. The MIDlet builds the canvas and six shared sprites, loads a stored high
 * score from a record store, and starts a thread that drives everything through the integer state
 * field. Commands change state on the UI thread, while the loop thread reads it once per 50 ms
 * frame: 5 sets up the title screen, 6 animates it, 7 resets a new game, 3 builds a maze, 1
 * handles touches during play, and 2 and 4 run round-end and death sequences. State 10 matches no
 * case, so paused frames pass idle. The loop ends when state falls to 0 or below, and then the
 * MIDlet quits. Score, lives, level and tick are shared with MazeCanvas and Sprite through package
 * fields and the static Sprite.game reference.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Driver app
public class Pman extends MIDlet implements CommandListener {

    // UI display
    private Display display;

    // Game view
    public MazeCanvas view;

    /**
     * Target length of one loop iteration in milliseconds; a frame that takes 30 ms of work sleeps
     * the other 20.
     */
    private final int frameTime = 50;

    // Game state
    int level;
    /**
     * Set to 1 when a game starts and raised by one at the end of each state 2 sequence.
     */
    int rounds;
    int score;
    /**
     * Set to -1 when a game starts in state 7, together with shownLives.
     */
    int shownScore;
    /**
     * Kept as 5000 when the record store holds no saved record or reading it fails.
     */
    int hiScore = 5000;
    int lives;
    int shownLives;
    /**
     * Added to score for each mode 1 sprite caught and doubled after each catch.
     */
    int ghostBonus;
    /**
     * Written by commandAction on the UI thread and read by GameLoop on its own thread; the switch
     * in run lists the values it handles.
     */
    int state;
    /**
     * Frame counter within the current state; each state sets it back to 0 or 1 when it hands over
     * to the next.
     */
    int tick;
    /**
     * Holds the state that was running when Pause was chosen, so Resume can restore it.
     */
    int pausedState;
    /**
     * Cleared when a game starts; when set, game over stores the score even if it does not beat
     * hiScore.
     */
    boolean forceSave;
    boolean bonusGiven;

    // Game sprites
    Sprite player;
    Sprite spare;
    Sprite bonus;
    /**
     * Sixteen slots, but the constructor fills only 0 to 5, and findHit scans only those six.
     */
    Sprite[] ghosts = new Sprite[16];

    // Game commands
    private Command exitCmd;
    /**
     * Pause and the in-game Exit are shown during play, Play and menuExitCmd on the title screen,
     * and resumeCmd replaces Pause while paused.
     */
    private Command pauseCmd;
    private Command playCmd;
    private Command menuExitCmd;
    private Command resumeCmd;

    // Game loop thread
    private GameLoop loop;

    // Item points and frames
    private int[] pointValues;
    /**
     * Parallel to pointValues and indexed the same way, by level capped at 3.
     */
    private int[] pointFrames;

    /**
     * Builds the commands, the canvas and the sprites, and wires the static Sprite references; the
     * loop is not started until startApp.
     */
    public Pman() {
        exitCmd = new Command("Exit", Command.SCREEN, 1);
        pauseCmd = new Command("Pause", Command.SCREEN, 2);
        playCmd = new Command("Play!", Command.SCREEN, 1);
        menuExitCmd = new Command("Exit", Command.SCREEN, 2);
        resumeCmd = new Command("Resume", Command.SCREEN, 2);
        // Indexed by level capped at 3, so level 2 scores 700 and level 6 scores 1000.
        pointValues = new int[] { 200, 500, 700, 1000 };
        pointFrames = new int[] { 0, 2, 3, 5 };

        // Create the display
        display = Display.getDisplay(this);

        // Create the view with a reference to this object
        view = new MazeCanvas(display, this);

        // Let sprites access game's stuff
        Sprite.game = this;

        // Init characters
        Sprite.idCounter = 0;
        Sprite.board = view;
        // With idCounter reset just above, each sprite's type equals its array index 0 to 5, which
        // findHit relies on to skip itself.
        for (int i = 0; i < 6; ++i) {
            ghosts[i] = new Sprite(8, 8);
        }
        // The player is slot 0, so its own type of 0 keeps findHit from reporting the player as
        // touching itself.
        player = ghosts[0];

        // The sixth sprite doubles as the one whose mode 9 marks a bonus item in the hit
        // handling.
        bonus = ghosts[5];
    }

    public void startApp() {
        // Coming back from pauseApp, the loop still runs the game where it was left.
        if (loop != null) {
            return;
        }

        // The first frame of the loop runs case 5 and builds the title screen.
        state = 5;

        // Load the hi-score from RMS
        loadHiScore();

        // Show the game
        display.setCurrent(view);
        // Command events go to commandAction, which only changes state and the command set.
        view.setCommandListener(this);

        // Create the game thread
        loop = new GameLoop(this);

        // Start the game thread
        loop.start();
    }

    /**
     * Record 1 holds the high score as a single int written by saveHiScore. Any exception leaves
     * hiScore unchanged.
     */
    private void loadHiScore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pmanHiScore", true);
            // A next record ID of 1 means no record has been added to the store yet, so the
            // default hiScore stays.
            if (rs.getNextRecordID() == 1) {
                rs.closeRecordStore();
                return;
            }

            byte[] recData = rs.getRecord(1);

            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(recData)
            );

            // Reads the four big-endian bytes that DataOutputStream.writeInt wrote in saveHiScore.
            hiScore = dis.readInt();

            dis.close();
            rs.closeRecordStore();
        } catch (Exception ex) { /* Ignore exceptions */ }
    }

    /**
     * Serialises hiScore into a four-byte record and stores it as record 1, adding it the first
     * time and overwriting it afterwards. Called from the loop thread at game over; failures are
     * swallowed.
     */
    public void saveHiScore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("pmanHiScore", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(hiScore);

            dos.close();

            byte[] recData = baos.toByteArray();

            // An empty store gets its first record, which receives ID 1; after that, record 1 is
            // replaced in place.
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(recData, 0, recData.length);
            } else {
                rs.setRecord(1, recData, 0, recData.length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
            // A failed save still closes the store it opened, so its open count does not grow.
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception closeEx) { /* Ignore exceptions */ }
            }
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    /**
     * Called by the loop thread once its loop ends; notifyDestroyed tells the platform the MIDlet
     * has finished.
     */
    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == menuExitCmd) {
            // State 0 ends the while loop in GameLoop.run, which then calls quit.
            state = 0;
        }

        if (c == exitCmd) {
            view.removeCommand(exitCmd);
            view.removeCommand(pauseCmd);
            view.removeCommand(resumeCmd);

            // Leaving a game returns to the title screen through state 5, with needsClear set so
            // the canvas is cleared.
            state = 5;
            view.needsClear = true;
        }

        if (c == playCmd) {
            // State 7 resets the game counters and then moves to state 3 to build the first maze.
            state = 7;
        }

        if (c == pauseCmd) {
            pausedState = state;

            view.removeCommand(pauseCmd);
            view.addCommand(resumeCmd);

            // State 10 matches no case in the loop, so frames only sleep until Resume restores
            // pausedState.
            state = 10;
        }

        if (c == resumeCmd) {
            view.removeCommand(resumeCmd);
            view.addCommand(pauseCmd);

            state = pausedState;
        }
    }

    // Game loop
    public static class GameLoop extends Thread {

        private final Pman game;

        public GameLoop(Pman game) {
            this.game = game;
        }

        /**
         * Runs one state step per frame and then sleeps out the rest of frameTime. Everything it
         * touches lives on the shared Pman object.
         */
        public void run() {
            // While game has not exited
            while (game.state > 0) {
                // Frame start time
                long frameStart = System.currentTimeMillis();

                // Update state
                switch (game.state) {
                    // Play: player.hitIndex names the slot of a sprite touching the player, or is
                    // -1 when there is none. What happens depends on that sprite's mode.
                    case 1: {
                        if (game.player.hitIndex > -1) {
                            if (game.ghosts[game.player.hitIndex].mode == 1) {
                                // Mode 2 is skipped by findHit, so a caught sprite cannot be
                                // caught again on the next frame.
                                game.ghosts[game.player.hitIndex].mode = 2;
                                game.ghosts[game.player.hitIndex].frameX = 11;
                                // ghostBonus doubles after each catch: 200, 400, 800, then 1600 and
                                // more all use the last frame choice below.
                                game.score += game.ghostBonus;

                                int scoreFrame;

                                // A second catch, with ghostBonus at 400, picks frame 1; a fifth,
                                // at 3200, falls through to frame 6.
                                if (game.ghostBonus == 200) {
                                    scoreFrame = 0;
                                } else if (game.ghostBonus == 400) {
                                    scoreFrame = 1;
                                } else if (game.ghostBonus == 800) {
                                    scoreFrame = 4;
                                } else {
                                    scoreFrame = 6;
                                }

                                game.view.setPopup(0, scoreFrame, 10);

                                game.ghostBonus <<= 1;
                            } else if (game.ghosts[game.player.hitIndex].mode == 9) {
                                game.view.flashTimer = 0;
                                // Level is capped at 3 for the lookup, so level 1 scores 500 and
                                // any level from 3 up scores 1000.
                                game.score += game.pointValues[game.level < 4 ? game.level : 3];
                                game.bonus.active = false;
                                // Clearing hitIndex and the bonus sprite's active flag keeps the
                                // item from scoring again on the next frame.
                                game.player.hitIndex = -1;

                                game.view.setPopup(0,
                                    game.pointFrames[game.level < 4 ? game.level : 3],
                                    10
                                );
                            } else if (game.ghosts[game.player.hitIndex].mode == 0) {
                                // Touching a sprite in mode 0 costs a life; state 4 plays the
                                // death sequence with tick counting from 0.
                                game.tick = 0;
                                game.state = 4;
                            }
                        }

                        game.view.repaint();
                        break;
                    }
                    // Round end: the first tick hides sprites 1 to 5 and places a popup, later
                    // ticks move the score image, and the sequence ends by raising level and
                    // rounds and handing over to state 3.
                    case 2: {
                        if (game.tick++ == 0) {
                            for (int i = 1; i < 6; ++i) {
                                game.ghosts[i].active = false;
                            }
                            // posY is fixed point with 8 fraction bits, so posY >> 8 is the pixel
                            // row; a player at row 64 puts the popup 8 above at 56, and one at row
                            // 40 puts it 8 below at 48.
                            game.view.setPopupAt(
                                1, 1, 40, 50,
                                (((game.player.posY >> 8) > 61) ? (game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8)
                            );
                            game.view.showScore(-50);
                        } else if (game.tick < 40 && !game.view.largeScreen) {
                            // The first 40 ticks move scoreImageY toward half of canvasHeight in
                            // steps of 5; after that it runs up to canvasHeight in full.
                            if (game.view.scoreImageY + 15 < (game.view.canvasHeight / 2)) {
                                game.view.scoreImageY +=5;
                            }
                        } else if (game.view.scoreImageY < game.view.canvasHeight && !game.view.largeScreen) {
                            game.view.scoreImageY += 5;
                        } else if (!game.view.largeScreen || (game.view.largeScreen && game.tick > 80)) {
                            // Level stops rising at 4, which is the value the pointValues lookup
                            // already caps.
                            if (game.level < 4) {
                                ++game.level;
                            }

                            ++game.rounds;
                            game.tick = 0;
                            game.state = 3;
                        }

                        game.view.repaint();
                        break;
                    }
                    // Maze start: tick 0 builds the maze and shows a popup, and at tick 50, about
                    // 2.5 seconds at 50 ms a frame, play resumes in state 1.
                    case 3: {
                        game.view.repaint();

                        if (game.tick++ == 0) {
                            game.view.setPopupAt(1, 0, 50, 50, 64);
                            game.view.buildMaze();
                        } else if (game.tick == 50) {
                            game.tick = 0;
                            game.state = 1;
                        }
                        break;
                    }
                    // Death sequence driven by tick: spin, lose a life at tick 15, a shrink
                    // animation, hiding at tick 28, then at tick 50 either back to play or on to
                    // game over.
                    case 4: {
                        if (game.tick++ == 0) {
                            game.player.animDelay = 0;
                            game.view.showScore(-50);
                        }

                        game.view.repaint();

                        if (game.tick < 20) {
                            // Each group of four ticks shows frame rows 1, 2, 0 and 3 in turn,
                            // with row 1 also setting column 3.
                            if (game.tick % 4 == 0)
                                game.player.setFrame(1, 3);
                            else if (game.tick % 4 == 1)
                                game.player.setFrameY(2);
                            else if (game.tick % 4 == 2)
                                game.player.setFrameY(0);
                            else if (game.tick % 4 == 3)
                                game.player.setFrameY(3);

                            // At tick 15 lives drops by one; with 2 left the popup uses frame 3 (5
                            // minus 2), and its third argument is 35 while lives remain or 50 on
                            // the last life.
                            if (game.tick == 15) {
                                --game.lives;
                                game.view.setPopupAt(
                                    1, (5 - game.lives), (game.lives > 0 ? 35 : 50), 50,
                                    ((game.player.posY >> 8 > 61) ? (game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8)
                                );
                            }
                        } else if (game.tick < 28) {
                            // Ticks 20 to 27 give (tick >> 1) - 10 as rows 0, 0, 1, 1, 2, 2, 3, 3,
                            // all in column 5.
                            game.player.setFrame((game.tick >> 1) - 10, 5);
                        } else if (game.tick == 28) {
                            game.player.active = false;
                        } else if (game.tick == 50) {
                            // While lives remain, the level is reset and play restarts with tick
                            // back at 0.
                            if (game.lives > 0) {
                                game.view.resetLevel();
                                game.tick = 0;
                                game.state = 1;
                            } else {
                                if (game.score > game.hiScore || game.forceSave) {
                                    game.view.setPopupAt(
                                        1, 6,
                                        45, 50,
                                        ((game.player.posY >> 8 > 61) ? (game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8)
                                    );
                                }
                            }
                        } else if (game.tick > 50 && game.tick < 100 && !game.view.largeScreen) {
                            // After game over on a small screen, ticks 51 to 99 move scoreImageY
                            // toward half the canvas height in steps of 5.
                            if (game.view.scoreImageY + 15 < (game.view.canvasHeight / 2)) {
                                game.view.scoreImageY +=5;
                            }
                        } else if (game.tick > 100 && game.view.scoreImageY < game.view.canvasHeight && !game.view.largeScreen) {
                            game.view.scoreImageY += 5;
                        } else if (game.tick > 100) {
                            // The score replaces hiScore and is written to the record store only
                            // when it is higher or forceSave is set.
                            if (game.score > game.hiScore || game.forceSave) {
                                game.hiScore = game.score;
                                game.saveHiScore();
                            }

                            // Gameplay commands are removed here; state 5 adds the menu commands.
                            game.view.removeCommand(game.exitCmd);
                            game.view.removeCommand(game.pauseCmd);

                            game.tick = 0;
                            game.state = 5;
                            game.view.needsClear = true;
                            game.view.repaint();
                        }
                        break;
                    }
                    // Title animation: ticks 2 to 25 open altSpriteSheet vertically from its
                    // middle, 50 to 94 open a second strip of it horizontally, and 136 to 180 open
                    // highScoreImage the same way. In the gaps the last picture stays, and after
                    // 220 the cycle restarts.
                    case 6: {
                        int width;
                        int height;

                        // When largeScreen is set a fixed position is used; otherwise an 89x49
                        // image is centred on the canvasWidth by canvasHeight area.
                        if (game.view.largeScreen) {
                            width = 10;
                            height = 36;
                        } else {
                            // For a 128 by 160 canvas this gives width (128 - 90) >> 1 = 19 and
                            // height (160 - 49) >> 1 = 55.
                            width = ((game.view.canvasWidth - 90) >> 1);
                            height = ((game.view.canvasHeight - 49) >> 1);
                        }

                        game.view.mazeGraphics.setColor(0xffffff);

                        // The comparison uses tick before the increment, so the body runs with
                        // tick from 2 to 25; the later branches also see the incremented value.
                        if (game.tick++ < 25) {
                            // The clip grows from the middle: at tick 2 it starts at height + 23
                            // and is 3 pixels tall, and at tick 25 it starts at height and is 49
                            // tall.
                            game.view.mazeGraphics.setClip(
                                width,
                                height + (25 - game.tick),
                                89, (game.tick << 1) - 1
                            );
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left
                            // corner sits at width, height.
                            game.view.mazeGraphics.drawImage(game.view.altSpriteSheet, width, height, 20);

                            if (game.tick < 25) {
                                // Two white lines trace the opening edges; at tick 10 they lie at
                                // height + 15 and height + 33, and they are left out on the final
                                // frame.
                                game.view.mazeGraphics.drawLine(
                                    width,
                                    height + 25 - game.tick,
                                    width + 89,
                                    height + 25 - game.tick
                                );
                                game.view.mazeGraphics.drawLine(
                                    width,
                                    height + 23 + game.tick,
                                    width + 89,
                                    height + 23 + game.tick
                                );
                            }
                        } else if (game.tick > 49 && game.tick < 95) {
                            // At tick 50 the clip is 4 pixels wide starting at width + 44, and at
                            // tick 94 it is 92 wide starting at width, opening out from near the
                            // middle.
                            game.view.mazeGraphics.setClip(
                                width + (94 - game.tick),
                                height,
                                (game.tick - 48) << 1, 49
                            );
                            // Drawing the image 49 pixels higher places its rows from 49 down
                            // inside the same box, so this phase shows a different strip.
                            game.view.mazeGraphics.drawImage(game.view.altSpriteSheet, width, height - 49, 20);

                            if (game.tick < 92) {
                                game.view.mazeGraphics.drawLine(
                                    width + (94 - game.tick),
                                    height,
                                    width + (94 - game.tick),
                                    height + 49
                                );
                                game.view.mazeGraphics.drawLine(
                                    width + 47 + (game.tick - 50),
                                    height,
                                    width + 47 + (game.tick - 50),
                                    height + 49
                                );
                            }
                        } else if (game.tick > 135 && game.tick < 181) {
                            // Same opening as the previous phase, from tick 136 to 180, drawn with
                            // highScoreImage.
                            game.view.mazeGraphics.setClip(
                                width + (180 - game.tick),
                                height,
                                (game.tick - 135) << 1, 49
                            );
                            game.view.mazeGraphics.drawImage(game.view.highScoreImage, width, height, 20);

                            if (game.tick < 180) {
                                game.view.mazeGraphics.drawLine(
                                    width + (180 - game.tick),
                                    height,
                                    width + (180 - game.tick),
                                    height + 49
                                );
                                game.view.mazeGraphics.drawLine(
                                    width + 45 + (game.tick - 136),
                                    height,
                                    width + 45 + (game.tick - 136),
                                    height + 49
                                );
                            }
                        } else if (game.tick > 220) {
                            // Setting tick to 1 makes the next frame's tick++ < 25 true again, so
                            // the first phase plays once more.
                            game.tick = 1;
                        }

                        // player.nextDir is set to -1 in state 5, and nextDir 2 moves the menu
                        // straight into a new game.
                        if (game.player.nextDir == 2) {
                            game.state = 7;
                            game.tick = 0;
                        }

                        game.view.repaint();
                        break;
                    }
                    // Title setup: puts the view and player at fixed positions, clears and redraws
                    // the maze bitmap, shows the menu commands, then hands over to state 6 at tick
                    // 1.
                    case 5: {
                        game.view.viewX = 0;
                        game.view.viewY = 0;
                        // setPixel shifts into 8.8 fixed point, so -10 pixels is stored as -2560.
                        game.player.setPixel(-10, 0);
                        game.view.setViewOffset(-10, 0);
                        game.view.clearMaze();
                        game.view.renderHighScoreImage();

                        game.view.addCommand(game.playCmd);
                        game.view.addCommand(game.menuExitCmd);

                        game.state = 6;
                        game.tick = 1;
                        game.view.repaint();
                        game.player.nextDir = -1;
                        break;
                    }
                    // New game: resets score, lives, level and flags, swaps the menu commands for
                    // the gameplay ones, and goes to state 3 with tick 0 so the first maze is
                    // built.
                    case 7: {
                        game.score = 0;
                        game.shownScore = -1;
                        game.lives = 3;
                        game.shownLives = -1;
                        game.level = 0;
                        game.rounds = 1;
                        game.forceSave = false;
                        game.bonusGiven = false;
                        game.view.needsClear = true;
                        game.tick = 0;
                        game.state = 3;
                        game.view.clearMaze();
                        // Limits drawing on mazeGraphics to a 110 by 122 region at the origin,
                        // replacing the clip left by the title animation.
                        game.view.mazeGraphics.setClip(0, 0, 110, 122);
                        game.view.removeCommand(game.playCmd);
                        game.view.removeCommand(game.menuExitCmd);
                        game.view.addCommand(game.exitCmd);
                        game.view.addCommand(game.pauseCmd);
                        game.view.repaint();
                        break;
                    }
                }

                // Time taken by this frame for processing
                long realFrameTime = System.currentTimeMillis() - frameStart;

                // A frame that ran longer than frameTime does not sleep, so the game slows down
                // rather than skipping ahead.
                try {
                    // Rest the remaining frame time
                    if (realFrameTime < game.frameTime) {
                        sleep(game.frameTime - realFrameTime);
                    }
                } catch (Exception ex) {
                    // Ignore exception if sleep is disturbed
                }
            }

            // Reached only after state has been set to 0 or below.
            game.quit();
        }
    }
}
