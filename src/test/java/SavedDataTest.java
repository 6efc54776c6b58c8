/*
 * Saves and reloads the program's record: a first start with no record store, the cfg setting
 * written by destroyApp, each saved field round-tripped through saveData, and scores kept over a
 * real exit. A GameMidlet built inside the test loads the same store, and that is how each reload
 * is checked. The methods run in name order, so the first sees no store and the last ends the
 * emulated program.
 */
import static org.junit.Assert.*;

import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The saved record: read back at start, with the sound, music and vibrate settings. */
// The first start comes first, and the exit last: the program does not come back after it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedDataTest {
    @Test
    public void aFirstStartWithoutAStoreKeepsTheDefaults() throws Exception {
        GameMidlet midlet = Emulator.start();
        // listRecordStores gives null when no store exists, so this has to run before anything
        // saves.
        assertNull(RecordStore.listRecordStores());
        midlet.loadData();
        assertEquals(0, midlet.entryCount);
        assertTrue(midlet.soundOn && midlet.musicOn && midlet.vibrationOn);
        assertTrue(midlet.settings.isEmpty());
        assertNull(midlet.playerName);
        assertFalse(midlet.saveFailed);
    }

    @Test
    public void cfgGoesRoundThroughDestroyAppAndTheNextStart() throws Exception {
        Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        // Items 1 and 3 turn sound and vibrate off, so cfg holds one digit per setting in sound,
        // music, vibrate order, with 1 for on: here "010".
        Emulator.run(1);
        Emulator.run(3);
        midlet.destroyApp(false);
        assertEquals("sound off, music on, vibrate off", "010", midlet.getSetting("cfg"));
        GameMidlet again = new GameMidlet();
        assertFalse(again.soundOn);
        assertTrue(again.musicOn);
        assertFalse(again.vibrationOn);
        assertSame(again.soundOnCommand, again.commands[1]);
        assertSame(again.vibrateOnCommand, again.commands[3]);
        Melody.lastPlayed = null;
        // The cfg loaded by the new instance has sound off, so its clips play no melody.
        again.mainMenu.playMelodyAt(0);
        assertNull("silent", Melody.lastPlayed);
        // Turns sound and vibrate back on in the running program for the tests after this one.
        Emulator.run(1);
        Emulator.run(3);
    }

    @Test
    public void savedFieldsComeBackFieldByField() throws Exception {
        GameMidlet midlet = Emulator.start();
        midlet.settings.clear();
        midlet.playerName = "Ann";
        midlet.playerInfo = "info";
        midlet.unlocks[3] = 1;
        midlet.playTime = 65400;
        midlet.entryCount = 2;
        midlet.entryNames[0] = "Bob";
        midlet.entryScores[0] = 90;
        midlet.entryNames[1] = "Cy";
        midlet.entryScores[1] = 80;
        midlet.maxLevel = 9;
        midlet.lastLevel = 4;
        midlet.newEntry = false;
        midlet.inputText = "Ann";
        midlet.remainingLives = 3;
        // The second round adds a settings key, so the save is checked both with an empty map and
        // with one entry.
        for (int round = 0; round < 2; round++) {
            midlet.saveData();
            GameMidlet again = new GameMidlet();
            assertEquals("Ann", again.playerName);
            assertEquals("info", again.playerInfo);
            assertArrayEquals(midlet.unlocks, again.unlocks);
            // 65400 comes back as 65000; the part below a thousand is not kept.
            assertEquals("whole seconds", 65000, again.playTime);
            assertEquals(2, again.entryCount);
            assertArrayEquals(midlet.entryNames, again.entryNames);
            assertArrayEquals(midlet.entryScores, again.entryScores);
            assertEquals(9, again.maxLevel);
            assertEquals(4, again.lastLevel);
            assertFalse(again.newEntry);
            assertEquals("Ann", again.inputText);
            assertEquals(3, again.remainingLives);
            assertEquals(midlet.settings, again.settings);
            midlet.settings.put("key", "value");
        }
    }

    @Test
    public void scoresSurviveTheExitAndTheNextStart() throws Exception {
        GameMidlet midlet = Emulator.start();
        // back to the clips first: the earlier test leaves the menu's thread running
        Emulator.menuPicture();
        // submitScore blocks until its name box is answered, so it runs on its own thread while
        // the test types Dee and presses OK.
        Thread thread = new Thread(() -> midlet.submitScore(85));
        thread.start();
        Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
        ((TextBox) Emulator.current()).setString("Dee");
        Emulator.command(midlet.okCommand, Emulator.current());
        thread.join(20000);
        Emulator.menuLetGo();
        midlet.setState(GameMidlet.STATE_GAME);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
        Emulator.menu();
        // The end key pressed on the menu exits the program, so the wait is for the current MIDlet
        // to change rather than for a screen.
        Emulator.access().keyPressed(-12);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        GameMidlet again = new GameMidlet();
        // With the earlier test's Bob 90 and Cy 80 still in the list, Dee's 85 goes second of
        // three, and the reloaded lists match the running ones.
        assertEquals(3, again.entryCount);
        assertEquals("Dee", again.entryNames[1]);
        assertArrayEquals(midlet.entryNames, again.entryNames);
        assertArrayEquals(midlet.entryScores, again.entryScores);
        assertEquals(midlet.maxLevel, again.maxLevel);
        assertEquals(midlet.lastLevel, again.lastLevel);
    }
}
