import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A 100x100 monochrome screen: the maze scrolls and the score box slides. */
public class SmallScreenTest extends Host {
    @Test
    public void smallMonochromeScreenFollowsThePlayerAndSlidesTheScoreBox() {
        start("--device", "org/microemu/device/default/small-mono.xml");
        assertFalse(game.view.display.isColor());
        assertEquals(100, game.view.canvasHeight);
        assertFalse(game.view.largeScreen);
        newGame();
        calm();
        // The player starts at x 52, so the view first stands at 6 and reaches 0 as it goes west.
        waitFor("the view follows the player west", () -> game.view.viewX == 0);
        assertEquals(22, game.view.viewY);
        loseLastLife(10);
        // At game over the score box slid in from -50 to the middle, then down to the foot.
        assertEquals(100, game.view.scoreImageY);
    }
}
