/*
 * Opens the rotary menu with the end key through Emulator and checks turning it, running its items
 * and the screens they open: go and play back to the clips, the sound, music and vibrate toggles,
 * info, about and help. Each test may start on whatever screen the one before left, so
 * Emulator.menu and menuPicture first bring the program to a known screen. Before a key or command
 * leaves a screen, menuLetGo waits until the menu's old thread has dropped its buffer.
 */
import static org.junit.Assert.*;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The framework's rotary menu and the screens it opens. */
public class MenuTest {
    @Test
    public void theEndKeyOpensTheMenuAndKeysTurnIt() throws Exception {
        // The first label is read from commands[0] rather than fixed, since running item 0 swaps
        // playCommand into that slot.
        MenuScreen menu = Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        assertEquals(0, menu.selected);
        assertEquals(midlet.commands[0].getLabel(), menu.selectedLabel);
        Emulator.press(-4);
        assertEquals("Sound off", menu.selectedLabel);
        // From item 1, '4' steps back to 0, and '2' then wraps from 0 round to the last item.
        Emulator.press('4');
        assertEquals(0, menu.selected);
        Emulator.press('2');
        assertEquals("wraps to the last", "Exit", menu.selectedLabel);
        Emulator.press('8');
        Emulator.press('6');
        Emulator.press(-3);
        Emulator.press(-2);
        assertEquals(1, menu.selected);
        Emulator.press(-1);
        assertEquals(0, menu.selected);
    }

    @Test
    public void goAndPlayReturnToTheClips() throws Exception {
        Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        Emulator.run(0);
        Emulator.waitFor(() -> Emulator.current() == midlet.mainMenu);
        assertSame(midlet.playCommand, midlet.commands[0]);
        assertEquals(GameMidlet.STATE_OPTIONS, midlet.currentState);
        Emulator.menu();
        // '5' runs the selected item just as fire does in run, and it reaches the clips again.
        Emulator.press('5');
        Emulator.waitFor(() -> Emulator.current() == midlet.mainMenu);
        assertSame(midlet.playCommand, midlet.commands[0]);
    }

    @Test
    public void aClipWaitsWhileTheMenuShowsAndNoExtraStarts() throws Exception {
        // Key 1 starts entry 0; pendingKey 0 shows the clip thread has taken it before the end key
        // is pressed.
        VideoCanvas canvas = Emulator.menuPicture();
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> canvas.videoPlaying && canvas.pendingKey == 0);
        Emulator.menuLetGo();
        Emulator.press(-12);
        // the menu shows, and the clip thread has ended the frame it was in and sleeps
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.menuScreen
                && canvas.thread.getState() == Thread.State.TIMED_WAITING);
        int frame = canvas.video.currentFrame;
        // extraCount 1 gives an extra its chance to start; the frame and path staying the same for
        // a second show the clip is held and that no extra replaced it.
        canvas.extraCount = 1;
        Thread.sleep(1000);
        assertEquals(frame, canvas.video.currentFrame);
        assertEquals("/a.vid", canvas.video.videoPath);
        canvas.extraCount = 0;
        // Running item 0 returns to the clips, where the held clip plays on to its last frame,
        // index 3.
        Emulator.run(0);
        Emulator.waitFor(() -> !canvas.videoPlaying);
        assertEquals(3, canvas.video.currentFrame);
    }

    @Test
    public void soundMusicAndVibrateTurnIntoTheirOpposites() throws Exception {
        MenuScreen menu = Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        // Each run of items 1 to 3 flips one setting and swaps that slot's command for its
        // opposite, so the item's label turns from Sound off to Sound on; vibrate off also turns
        // Light off.
        Emulator.run(1);
        assertFalse(midlet.soundOn);
        assertSame(midlet.soundOnCommand, midlet.commands[1]);
        assertEquals("Sound on", menu.selectedLabel);
        Emulator.run(2);
        assertFalse(midlet.musicOn);
        assertSame(midlet.musicOnCommand, midlet.commands[2]);
        Emulator.run(3);
        assertFalse(midlet.vibrationOn);
        assertFalse(Light.on);
        assertSame(midlet.vibrateOnCommand, midlet.commands[3]);

        Emulator.run(0);
        VideoCanvas canvas = Emulator.menuPicture();
        // Clearing lastPlayed first ties the null check to this one clip, played on the clips with
        // sound off.
        Melody.lastPlayed = null;
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> canvas.videoPlaying);
        Emulator.waitFor(() -> !canvas.videoPlaying);
        assertNull("sound off: no melody", Melody.lastPlayed);

        Emulator.menu();
        // Running items 1 to 3 once more turns all three settings back on with their Off commands,
        // leaving the defaults for later tests.
        for (int i = 1; i <= 3; i++)
            Emulator.run(i);
        assertTrue(midlet.soundOn && midlet.musicOn && midlet.vibrationOn && Light.on);
        assertSame(midlet.soundOffCommand, midlet.commands[1]);
        assertSame(midlet.musicOffCommand, midlet.commands[2]);
        assertSame(midlet.vibrateOffCommand, midlet.commands[3]);
    }

    @Test
    public void infoShowsTheLevelAndNoEntriesUntilAKey() throws Exception {
        Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        // Item 4 opens info; with no entries, its first line is the level, 0, followed by the
        // no-scores text. scrollY growing shows that it scrolls by itself, and any key, here '1',
        // returns through returnToPrevious to STATE_GAME.
        Emulator.run(4);
        Emulator.waitFor(() -> Emulator.current() == midlet.infoScreen && midlet.infoScreen.buffer != null);
        String[] lines = midlet.infoScreen.lines;
        assertEquals("0", lines[0]);
        assertEquals("No high scores", lines[1]);
        assertEquals("yet", lines[2]);
        int scrolled = midlet.infoScreen.scrollY;
        Emulator.waitFor(() -> midlet.infoScreen.scrollY > scrolled);
        Emulator.menuLetGo();
        Emulator.press('1');
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
        assertEquals("returnToPrevious", GameMidlet.STATE_GAME, midlet.currentState);
    }

    @Test
    public void aboutAndHelpShowTheirFormsUntilBack() throws Exception {
        Emulator.menu();
        GameMidlet midlet = Emulator.midlet;
        Emulator.run(6);
        Emulator.waitFor(() -> Emulator.current() == midlet.aboutForm);
        assertTrue(((StringItem) midlet.aboutForm.get(0)).getText().endsWith("Version: 1.0.0"));
        Emulator.menuLetGo();
        Emulator.command(midlet.backCommand, midlet.aboutForm);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
        Emulator.run(5);
        Emulator.waitFor(() -> Emulator.current() == midlet.helpForm);
        assertEquals(midlet.getText(31), ((StringItem) midlet.helpForm.get(0)).getText());
        Emulator.menuLetGo();
        Emulator.command(midlet.backCommand, midlet.helpForm);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
    }
}
