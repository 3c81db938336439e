import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in a game, even a paused one, goes back to the title; Exit there ends the MIDlet. */
public class ExitTest extends Host {
    @Test
    public void exitLeavesAPausedGameForTheTitleAndTheTitleEndsTheMIDlet() {
        start();
        newGame();
        command("Pause");
        command("Exit");
        waitForTitle();
        assertEquals(Arrays.asList("Play!", "Exit"), commands());
        command("Exit");
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
