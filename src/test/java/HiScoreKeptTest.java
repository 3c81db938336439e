/*
 * Shows the high score outliving the JVM: this test starts the MIDlet with file record stores
 * under a temporary user.home and ends a game at 7000. It then runs main of this class in a new
 * JVM with the same user.home and class path, which starts the MIDlet afresh and prints the high
 * score it read. The parent reads the child's merged output to its end and looks for 7000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The record store pmanHiScore, kept in files, carries the high score to the next start. */
public class HiScoreKeptTest extends Host {
    @Rule
    public TemporaryFolder userHome = new TemporaryFolder();

    @Test
    public void aSavedHighScoreIsReadAtTheNextStart() throws Exception {
        File home = userHome.getRoot();
        // Set before start, so this JVM and the child, given the same folder, keep the record
        // store in one place.
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        // A new empty folder holds no record, so the start uses its default of 5000.
        assertEquals(5000, game.hiScore);
        newGame();
        calm();
        loseLastLife(7000);

        Process next = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            HiScoreKeptTest.class.getName()
        ).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = next.getInputStream();
        // Reading to the end of the stream also waits until the child has closed its output.
        for (int b = in.read(); b != -1; b = in.read()) {
            output.write(b);
        }
        // The child's output is the failure message, so a failed run shows what the child printed.
        assertTrue(output.toString(), output.toString().contains("high score at start: 7000"));
    }

    /** The next start, in a JVM of its own. */
    public static void main(String[] args) {
        start("--rms", "file");
        System.out.println("high score at start: " + game.hiScore);
        System.exit(0);
    }
}
