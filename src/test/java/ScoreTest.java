/*
 * Feeds scores to submitScore on a separate thread and answers its name box through Emulator.
 * Checks a refused name, an accepted name, a cancelled entry, the list as the info screen shows
 * it, and insertEntry's ordering of a full list of five.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Name entry and the high score list. */
public class ScoreTest {
    /**
     * Set on the submit thread and read only after join, which orders the write before the read.
     */
    boolean result;

    Thread submit(GameMidlet midlet, int score) {
        Thread thread = new Thread(() -> result = midlet.submitScore(score));
        thread.start();
        return thread;
    }

    @Test
    public void aSubmittedScoreAsksForANameAndInfoListsIt() throws Exception {
        GameMidlet midlet = Emulator.start();
        Emulator.menuPicture();
        midlet.entryCount = 0;
        Thread thread = submit(midlet, 30);
        Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
        TextBox nameBox = (TextBox) Emulator.current();
        // J-o is refused with text 23 while the submit thread keeps waiting; Jo-e 1 is then taken
        // and stored as Joe1, without the dash and the space.
        nameBox.setString("J-o");
        Emulator.command(midlet.okCommand, nameBox);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        assertEquals("too short", midlet.getText(23), ((Alert) Emulator.current()).getString());
        assertTrue("keeps waiting", thread.isAlive());
        nameBox.setString("Jo-e 1");
        Emulator.command(midlet.okCommand, nameBox);
        thread.join(20000);
        assertTrue(result);
        assertEquals(1, midlet.entryCount);
        assertEquals("Joe1", midlet.entryNames[0]);
        assertEquals(30, midlet.entryScores[0]);

        Thread second = submit(midlet, 50);
        // it asks once it polls for the answer, which it clears first
        Emulator.waitFor(() -> Emulator.current() == nameBox && second.getState() == Thread.State.TIMED_WAITING);
        // Cancel makes submitScore return false and leaves the list as it was, yet maxLevel still
        // becomes the submitted 50.
        Emulator.command(midlet.cancelCommand, nameBox);
        second.join(20000);
        assertFalse(result);
        assertEquals("cancel inserts nothing", 1, midlet.entryCount);
        assertEquals("the level is kept", 50, midlet.maxLevel);

        midlet.lastLevel = 7;
        // as HighScoreScreen's restart does after submitScore
        midlet.setState(GameMidlet.STATE_GAME);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
        Emulator.menu();
        Emulator.run(4);
        Emulator.waitFor(() -> Emulator.current() == midlet.infoScreen && midlet.infoScreen.buffer != null);
        // The lines run: the level, the last level, a TOP line, then '1', the name and the score
        // of the one entry. The null at index 6 shows that nothing follows it.
        assertArrayEquals(new String[] { "50", "Last level 7", "TOP 1", "1", "Joe1", "30", null },
                java.util.Arrays.copyOf(midlet.infoScreen.lines, 7));
        Emulator.menuLetGo();
        Emulator.press('1');
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
    }

    @Test
    public void entriesGoInByScoreAndTheFullListKeepsFive() throws Exception {
        GameMidlet midlet = Emulator.start();
        midlet.entryCount = 0;
        // Scores 50 down to 10 fill the five places. 35 takes its place and pushes 10 out. The
        // second 30 goes after the first one and pushes 20 out, and 20 is then below the last
        // entry and refused.
        for (int score = 50; score >= 10; score -= 10)
            assertTrue(midlet.insertEntry(score, "n" + score));
        assertTrue(midlet.insertEntry(35, "new"));
        assertTrue("equal scores go after", midlet.insertEntry(30, "same"));
        assertFalse("below the last", midlet.insertEntry(20, "low"));
        assertEquals(5, midlet.entryCount);
        assertArrayEquals(new int[] { 50, 40, 35, 30, 30 }, midlet.entryScores);
        assertArrayEquals(new String[] { "n50", "n40", "new", "n30", "same" }, midlet.entryNames);
    }
}
