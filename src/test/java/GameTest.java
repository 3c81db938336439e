/*
 * Plays each job of the game in real time inside the one MIDlet that Host starts for the JVM.
 * Because that MIDlet is shared, every test first calls newGame, which goes back to the title and
 * presses fire, so results never depend on test order. Tests write game fields only through
 * betweenFrames, which runs the change on the event thread between frames, and read pairs of
 * fields the same way through snapshot. calm takes the ghosts out, so the player's own walk west
 * from the start eats pellets while a test places sprites where it needs them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game on MicroEmulator's default 176x176 colour screen, each from the title,
 * played in real time.
 */
public class GameTest extends Host {
    /** The first pellet the player eats, west of the start: row 23, column 15. */
    private static final int FIRST_PELLET = (23 << 5) + 15;

    /**
     * Host.start returns at once when a game already runs, so only the first class to start in the
     * JVM chooses the device; this class asks for the defaults.
     */
    @BeforeClass
    public static void startHost() {
        start();
    }

    /**
     * Masks off the alpha byte so only the colour counts, e.g. 0xffffff00 matches 0xffff00;
     * returns at the first matching pixel and false when none of the whole image matches.
     */
    private static boolean shows(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** Moves the player onto the power pellet at the lower left. */
    private static void onPowerPellet() {
        game.player.setPixel(0, 88);
    }

    /** The score and the pellets left, read between two frames. */
    private static int[] snapshot() {
        // Both fields are read in one event-thread run, so no frame falls between them and the
        // score always matches the pellets gone.
        final int[] seen = new int[2];
        betweenFrames(() -> {
            seen[0] = game.score;
            seen[1] = game.view.pelletCount;
        });
        return seen;
    }

    @Test
    public void titleOpensItsImageThenTheScorePanelWithPlayAndExit() {
        newGame();
        command("Exit");
        waitForTitle();
        assertEquals(Arrays.asList("Play!", "Exit"), commands());
        assertEquals(128, game.view.spriteSheet.getWidth());
        assertEquals(98, game.view.altSpriteSheet.getHeight());
        // The same image first holds the title in white, then the yellow score panel, so the two
        // waits must run in this order.
        waitFor("the title image opens", () -> shows(game.view.mazeImage, 0xffffff));
        waitFor("the HIGH SCORE and LAST SCORE panel shows",
            () -> shows(game.view.mazeImage, 0xffff00));
    }

    @Test
    public void playStartsAGameWithThreeLivesAndAFullMaze() {
        newGame();
        // Leaves non-zero values behind, so the asserts below prove that Play! resets them rather
        // than finding them already at zero.
        betweenFrames(() -> {
            game.score = 1230;
            game.lives = 1;
            game.level = 2;
        });
        command("Exit");
        waitForTitle();
        command("Play!");
        waitFor("the round intro", () -> game.state == 3);
        // Read during the round intro, before play begins and any pellet adds to the score.
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertEquals(0, game.level);
        assertEquals(1, game.rounds);
        waitFor("play begins", () -> game.state == 1);
        assertEquals(242, game.view.pelletCount);
        assertEquals(Arrays.asList("Exit", "Pause"), commands());
    }

    @Test
    public void arrowsQueueATurnWallsStopThePlayerAndTheTunnelWraps() {
        newGame();
        calm();
        key(Canvas.UP);
        waitFor("the turn north is taken", () -> game.player.dir == 1);
        // The first way north from the start opens at column 14, two tiles west.
        assertEquals(44, game.player.posX >> 8);
        waitFor("the wall stops the player", () -> game.player.velY == 0);
        assertEquals(76, game.player.posY >> 8);
        betweenFrames(() -> {
            game.player.setPixel(0, 52);
            // In the same fixed point, -512 is two pixels west.
            game.player.setVelocity(-512, 0);
            game.player.dir = 4;
        });
        waitFor("the tunnel wraps to the east side", () -> game.player.posX >> 8 > 90);
    }

    @Test
    public void pelletsScoreTenAndTheLastOneClearsTheLevel() {
        newGame();
        calm();
        waitFor("a pellet is eaten", () -> game.score > 0);
        int[] seen = snapshot();
        // With the ghosts gone only pellets score, so 239 left gives 10 * 3 = 30.
        assertEquals(10 * (242 - seen[1]), seen[0]);
        // With one pellet left, the next one eaten clears the level.
        betweenFrames(() -> game.view.pelletCount = 1);
        waitFor("the level clears", () -> game.state == 2);
        waitFor("the next round begins", () -> game.state == 1);
        assertEquals(1, game.level);
        assertEquals(2, game.rounds);
        assertEquals(5, game.view.levelIndex);
        // The pellet the first round ate is back, so the maze was refilled for the new level.
        assertEquals(1, game.view.tileTypes[FIRST_PELLET]);
    }

    @Test
    public void powerPelletFrightensGhostsThatScore200Then400AndGoHome() {
        newGame();
        calm();
        final Sprite first = game.ghosts[1];
        final Sprite second = game.ghosts[2];
        // An array lets the lambda hand back the ghost's way as the event thread saw it, before
        // the power pellet turns it round.
        final int[] dir = new int[1];
        betweenFrames(() -> {
            first.active = true;
            // No choice of way for a second, so that the turn round shows.
            first.delay = 20;
            dir[0] = first.dir;
            second.active = true;
            second.mode = 0;
            second.setPixel(50, 40);
            onPowerPellet();
        });
        waitFor("the power pellet is eaten", () -> game.view.powerTimer > 0);
        // Compared with the limit of 60 at level 4 in the next test, this shows the fright
        // shortening by level.
        assertTrue(game.view.powerTimer > 300);
        assertEquals(game.view.oppositeDir[dir[0]], first.dir);
        assertEquals(1, first.mode);
        assertEquals(1, second.mode);
        int score = snapshot()[0];
        betweenFrames(() -> onPlayer(first));
        waitFor("the first ghost is caught", () -> first.mode == 2);
        assertEquals(score + 200, game.score);
        assertTrue(game.view.popupTimer > 0);
        betweenFrames(() -> onPlayer(second));
        waitFor("the second ghost is caught", () -> second.mode == 2);
        // 600 over the start is 200 for the first ghost plus 400 for the second.
        assertEquals(score + 600, game.score);
        waitFor("the eyes reach the house", () -> first.mode == 5);
        waitFor("the ghost comes out again", () -> first.mode == 0);
    }

    @Test
    public void frightShortensByLevelBlinksNearItsEndAndRunsOut() {
        newGame();
        calm();
        final Sprite ghost = game.ghosts[1];
        betweenFrames(() -> {
            game.level = 4;
            ghost.active = true;
            onPowerPellet();
        });
        waitFor("the power pellet is eaten", () -> game.view.powerTimer > 0);
        assertTrue(game.view.powerTimer <= 60);
        waitFor("frightened ghosts blink", () -> game.view.blinkState);
        waitFor("the fright runs out", () -> game.view.powerTimer == 0 && ghost.mode == 0);
    }

    @Test
    public void ghostsHuntTouchingOneCostsALifeAndTheyLeaveOnTheirTimers() {
        newGame();
        waitFor("the ghost outside the house takes a way", () -> game.ghosts[1].dir != 4);
        waitFor("a ghost catches the player", () -> game.state == 4);
        int lives = game.lives;
        int pellets = game.view.pelletCount;
        waitFor("the round restarts", () -> game.state == 1);
        // Keeps the ghost from catching the player again while the test waits for the house
        // timers.
        betweenFrames(() -> game.ghosts[1].active = false);
        assertEquals(lives - 1, game.lives);
        assertEquals(pellets, game.view.pelletCount);
        // Zero means the pellet the player ate before the catch stays eaten after the restart.
        assertEquals(0, game.view.tileTypes[FIRST_PELLET]);
        waitFor("the ghost with the shortest timer leaves", () -> game.ghosts[3].mode == 0);
        assertEquals(3, game.ghosts[2].mode);
        assertEquals(3, game.ghosts[4].mode);
    }

    /** Plays until the next pellet leaves that many, the bonus item shows and the player stops. */
    private static void showBonusAt(final int pelletsLeft) {
        newGame();
        calm();
        // One more than wanted, so the next pellet eaten leaves exactly pelletsLeft.
        betweenFrames(() -> game.view.pelletCount = pelletsLeft + 1);
        waitFor("the bonus item shows", () -> game.bonus.active);
        // The player stands still from here on, so only onPlayer can bring it onto the bonus item.
        waitFor("the player stops at a wall", () -> game.player.velX == 0);
    }

    @Test
    public void bonusItemShowsAt180PelletsLeftAndScores200OnLevel0() {
        showBonusAt(180);
        final int[] score = new int[1];
        betweenFrames(() -> {
            score[0] = game.score;
            onPlayer(game.bonus);
        });
        waitFor("the bonus item is eaten", () -> !game.bonus.active);
        assertEquals(score[0] + 200, game.score);
    }

    @Test
    public void bonusItemShowsAgainAt80AndGoesUneatenAfter90Frames() {
        showBonusAt(80);
        int score = snapshot()[0];
        // The stopped player never reaches the item, so it goes by its timer and the score stays
        // the same.
        waitFor("the bonus item goes", () -> !game.bonus.active);
        assertEquals(score, game.score);
    }

    @Test
    public void oneExtraLifeOnlyPast20000() {
        newGame();
        calm();
        // The next pellet makes 20005, which crosses 20000.
        betweenFrames(() -> game.score = 19995);
        waitFor("an extra life", () -> game.lives == 4);
        betweenFrames(() -> game.score = 30000);
        waitFor("the new score is drawn", () -> game.shownScore >= 30000);
        // An empty change waits for one more event-thread run after the draw, so a second extra
        // life would already show.
        betweenFrames(() -> { });
        assertEquals(4, game.lives);
    }

    @Test
    public void gameOverSavesABeatenHighScoreAndShowsTheTitle() throws Exception {
        newGame();
        calm();
        // Measured from the current high score, which earlier tests may have raised.
        int record = game.hiScore + 1000;
        loseLastLife(record);
        assertEquals(0, game.lives);
        assertEquals(record, game.hiScore);
        assertEquals(record, game.score);
        // Record 1 holds the high score as one big-endian int, read here with DataInputStream.
        RecordStore store = RecordStore.openRecordStore("pmanHiScore", false);
        assertEquals(record, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    @Test
    public void aScoreBelowTheHighScoreIsNotSavedAfterAGameThatBeatIt() {
        newGame();
        calm();
        int high = game.hiScore;
        // This game passes the high score on screen, then leaves by Exit.
        betweenFrames(() -> game.score = high + 10);
        // The high score rises during play, before the game ends.
        waitFor("the high score is raised", () -> game.hiScore > high);
        newGame();
        calm();
        int raised = game.hiScore;
        loseLastLife(10);
        // Ending at 10 leaves the raised high score in place.
        assertEquals(raised, game.hiScore);
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
        newGame();
        final Sprite ghost = game.ghosts[1];
        command("Pause");
        assertEquals(Arrays.asList("Exit", "Resume"), commands());
        // Read on the event thread, then compared after half a second with no frames run in
        // between.
        int x = snapshotX(ghost);
        Thread.sleep(500);
        assertEquals(x, ghost.posX);
        command("Resume");
        assertEquals(Arrays.asList("Exit", "Pause"), commands());
        waitFor("play goes on", () -> ghost.posX != x);
    }

    @Test
    public void thePlatformPausingAndResumingTheMIDletKeepsItsOneGameGoing() throws Exception {
        newGame();
        MIDletAccess platform = MIDletBridge.getMIDletAccess(game);
        platform.pauseApp();
        platform.startApp();
        assertEquals(1, game.state);
        // Counts every live thread in the JVM, so a second game loop started by startApp would
        // show as 2.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread instanceof Pman.GameLoop).count());
    }

    private static int snapshotX(final Sprite sprite) {
        final int[] x = new int[1];
        betweenFrames(() -> x[0] = sprite.posX);
        return x[0];
    }

    @Test
    public void largeScreenKeepsTheMazeStillWithTheScoresAndLivesAroundIt() {
        // Runs without newGame first, since largeScreen depends only on the device chosen at
        // start.
        assertTrue(game.view.largeScreen);
        newGame();
        calm();
        waitFor("the score is drawn", () -> game.score > 0 && game.shownScore == game.score);
        assertEquals(game.lives, game.shownLives);
        waitFor("the player moves west", () -> game.player.posX >> 8 < 30);
        // The view offset holds these values after the player has moved west, so the maze does not
        // scroll.
        assertEquals(-33, game.view.viewX);
        assertEquals(-27, game.view.viewY);
    }
}
