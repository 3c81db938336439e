import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the MIDlet in MicroEmulator without a window, once per JVM, and drives it as a player
 * does: keys, the commands on screen, and the fields the game loop reads.
 */
class Host {
    static Pman game;

    static void start(String... options) {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        for (String option : options) {
            args.add(option);
        }
        args.add("Pman");
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet starts", () -> Sprite.game != null);
        game = Sprite.game;
        waitForTitle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the title once its first frame has passed, so that it takes keys. */
    static void waitForTitle() {
        waitFor("the title shows", () -> game.state == 6 && game.tick > 2);
    }

    static void key(int gameAction) {
        game.view.keyPressed(game.view.getKeyCode(gameAction));
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Object c : shownCommands()) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Selects the command of that label among those the game screen shows. */
    static void command(String label) {
        for (Object c : shownCommands()) {
            if (((Command) c).getLabel().equals(label)) {
                game.commandAction((Command) c, game.view);
                return;
            }
        }
        fail(label + " is not among " + commands());
    }

    private static List<?> shownCommands() {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<Object>((List<?>) m.invoke(game.view));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From wherever the game is, back to the title and into a new game at the start of play. */
    static void newGame() {
        if (game.state != 6) {
            command("Exit");
        }
        waitForTitle();
        key(Canvas.FIRE);
        waitFor("play begins", () -> game.state == 1);
    }

    /** Makes a change on the event thread, between two frames, and waits until it is made. */
    static void betweenFrames(final Runnable change) {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(() -> {
            change.run();
            done.countDown();
        });
        waitFor("the change is made", () -> done.getCount() == 0);
    }

    /** Takes the ghosts out of the maze, so that only what a test sets up can touch the player. */
    static void calm() {
        betweenFrames(() -> {
            for (int i = 1; i < 5; i++) {
                game.ghosts[i].active = false;
            }
        });
    }

    /** Ends the game at that score, a ghost on the player at its last life, and waits for the title. */
    static void loseLastLife(final int score) {
        waitFor("the player stops at a wall", () -> game.player.velX == 0);
        betweenFrames(() -> {
            game.lives = 1;
            game.score = score;
            game.bonusGiven = true;
            game.ghosts[1].active = true;
            onPlayer(game.ghosts[1]);
        });
        waitFor("the ghost catches the player", () -> game.state == 4);
        waitForTitle();
    }

    /** Puts a sprite on the player for the next frame's hit test. */
    static void onPlayer(Sprite sprite) {
        sprite.posX = game.player.posX;
        sprite.posY = game.player.posY;
    }
}
