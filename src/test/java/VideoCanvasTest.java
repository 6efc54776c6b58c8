/*
 * Drives the clip canvas through Emulator, and a VideoPlayer on its own. Checks the start's logo
 * and title, digit keys choosing entries, melodies, idle extras, and the frames of /a.vid and
 * /loop.vid pixel by pixel. Frames are read back through ExtendedImage.getPixelBytes as 16 by 8
 * one-bit rows and compared with FULL or edited copies of it. Resource, melody and localized-text
 * decoding are checked on GameMidlet's helpers. The start test runs first by name, since only it
 * sees the program come up.
 */
import static org.junit.Assert.*;

import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The clips: start, keys, melodies, extras, and the player and resource rules they rest on. */
// The start test comes first: the others begin where it leaves the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VideoCanvasTest {
    /**
     * The first frame of both test clips, as two bytes per 16-pixel row over eight rows.
     */
    static final byte[] FULL = { (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F,
            (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F, (byte) 0xF0, 0x0F };

    /**
     * Reads the player's whole 16 by 8 picture: (16+7)/8 gives two bytes a row, 16 bytes in all.
     */
    static byte[] pixels(VideoPlayer player) {
        byte[] bits = new byte[16];
        player.extendedImage.getPixelBytes(bits, 0, 0, 16, 8);
        return bits;
    }

    /**
     * Copies FULL and replaces the two bytes of one row, so row 2 sits at bytes 4 and 5.
     */
    static byte[] frame(int row, int left, int right) {
        byte[] bits = FULL.clone();
        bits[row * 2] = (byte) left;
        bits[row * 2 + 1] = (byte) right;
        return bits;
    }

    @Test
    public void aStartShowsLogoThenTitleThenTheMenuPictureOnAKey() throws Exception {
        // The time is taken before start, which holds only on the first start in this JVM, because
        // start reuses a running program.
        long start = System.currentTimeMillis();
        VideoCanvas canvas = Emulator.start().mainMenu;
        Emulator.waitFor(() -> canvas.showingTitle);
        assertTrue("the logo stays 2 s", System.currentTimeMillis() - start >= 2000);
        assertNotNull(canvas.logoImage);
        assertNotNull(canvas.titleImage);
        // The first key leaves the title for the menu picture without playing a clip, and three
        // entries are loaded.
        Emulator.press('1');
        Emulator.waitFor(() -> canvas.keyReady);
        assertFalse(canvas.showingTitle);
        assertFalse("the first key plays no clip", canvas.videoPlaying);
        assertSame(canvas, Emulator.current());
        assertEquals(3, canvas.entryCount);
    }

    @Test
    public void digitKeyPlaysItsEntryCentredWithItsMelody() throws Exception {
        VideoCanvas canvas = Emulator.menuPicture();
        Emulator.midlet.soundOn = true;
        Melody.lastPlayed = null;
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> canvas.videoPlaying && canvas.pendingKey == 0);
        assertEquals("/a.vid", canvas.video.videoPath);
        // The 16 by 8 clip is centred on 176 by 176: (176-16)/2 = 80 across and (176-8)/2 = 84
        // down.
        assertEquals((176 - 16) / 2, canvas.video.destX);
        assertEquals((176 - 8) / 2, canvas.video.destY);
        Emulator.waitFor(() -> !canvas.videoPlaying);
        // full frame, then the patch at 8,2 (0xAA, 0x55), then the stream's bytes 4 and 5
        byte[] last = frame(2, 0xFF, 0x81);
        last[7] = 0x55;
        assertArrayEquals(last, pixels(canvas.video));
        assertEquals("melody 32 at frame 7", "132 bpm 32/4 33/8", Melody.lastPlayed.toString());

        // Digit d plays entry d-1, so key 3 plays entry 2, here with sound off and no melody.
        Emulator.midlet.soundOn = false;
        Melody.lastPlayed = null;
        Emulator.press(Canvas.KEY_NUM3);
        Emulator.waitFor(() -> canvas.videoPlaying);
        Emulator.waitFor(() -> !canvas.videoPlaying);
        assertNull("sound off", Melody.lastPlayed);
    }

    @Test
    public void keyZeroPlaysTheTenthEntryAndTheClipsGoOn() throws Exception {
        VideoCanvas canvas = Emulator.menuPicture();
        String[] entries = canvas.entries;
        // Ten entries let key 0 reach index 9; the finally puts back the three loaded entries for
        // the tests after.
        canvas.entries = new String[10];
        java.util.Arrays.fill(canvas.entries, "a.vid");
        canvas.entryCount = 10;
        try {
            Emulator.press(Canvas.KEY_NUM0);
            Emulator.waitFor(() -> canvas.videoPlaying && canvas.pendingKey == 9);
            Emulator.waitFor(() -> !canvas.videoPlaying);
        } finally {
            canvas.entries = entries;
            canvas.entryCount = 3;
        }
    }

    @Test
    public void keysPastTheEntriesDoNothing() throws Exception {
        VideoCanvas canvas = Emulator.menuPicture();
        // a key that starts a clip sets pendingKey to its entry
        canvas.pendingKey = 7;
        Emulator.press(Canvas.KEY_NUM4);
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.press(Canvas.KEY_STAR);
        Thread.sleep(200);
        assertFalse(canvas.videoPlaying);
        assertEquals(7, canvas.pendingKey);
    }

    @Test
    public void extrasStartAtRandomWhenIdle() throws Exception {
        VideoCanvas canvas = Emulator.menuPicture();
        // An extra starts only while nothing plays and is zeroed once one starts. It has
        // pendingKey -1 and plays /loop.vid once, even though that clip's header makes it loop.
        canvas.extraCount = 1;
        Emulator.waitFor(() -> canvas.videoPlaying);
        canvas.extraCount = 0;
        assertEquals("/loop.vid", canvas.video.videoPath);
        assertEquals(-1, canvas.pendingKey);
        assertFalse("an extra plays once", canvas.video.looping);
    }

    @Test
    public void patchAndStreamFramesFollowTheFullFrameAndTheLastDelayIsCut() throws Exception {
        // frameDelay is set to -1 before each update here, and each update then moves one frame
        // on, as the changing pixels show.
        VideoPlayer player = new VideoPlayer(Emulator.start());
        player.open("/a.vid", 0, 0);
        assertArrayEquals(FULL, pixels(player));
        assertEquals(50, player.frameDelay);
        player.frameDelay = -1;
        assertTrue(player.update());
        assertArrayEquals(patched(), pixels(player));
        assertEquals(50, player.frameDelay);
        player.frameDelay = -1;
        assertTrue(player.update());
        byte[] streamed = patched();
        streamed[4] = (byte) 0xFF;
        streamed[5] = (byte) 0x81;
        assertArrayEquals(streamed, pixels(player));
        assertEquals("400 ms less 300", 100, player.frameDelay);
        player.frameDelay = -1;
        assertFalse("the count is reached", player.update());
    }

    static byte[] patched() {
        byte[] bits = frame(2, 0xF0, 0xAA);
        bits[7] = 0x55;
        return bits;
    }

    @Test
    public void loopingClipStartsAgainAtItsEnd() throws Exception {
        VideoPlayer player = new VideoPlayer(Emulator.start());
        player.open("/loop.vid", 0, 0);
        // /loop.vid's header turns looping on. Past its second frame it returns to frame 0 and
        // FULL; after setLooping(false) it plays frame 1 and then stops.
        assertTrue(player.looping);
        player.frameDelay = -1;
        assertTrue(player.update());
        assertArrayEquals(patched(), pixels(player));
        player.frameDelay = -1;
        assertTrue(player.update());
        assertEquals(0, player.currentFrame);
        assertArrayEquals(FULL, pixels(player));
        player.setLooping(false);
        player.frameDelay = -1;
        assertTrue(player.update());
        player.frameDelay = -1;
        assertFalse(player.update());
    }

    @Test
    public void resourcesAndMelodiesDecodeByTheirLayouts() throws Exception {
        Emulator.start();
        // findResource gives null for a type the resources lack. decodeMelody reads the bytes
        // after the first two in pairs, so an odd count gives null.
        assertNull("no type 99", GameMidlet.findResource(99));
        assertArrayEquals(new byte[] { 0, (byte) 133, 33, 4, 34, 8 }, GameMidlet.readResourceBytes(33));
        assertEquals("120 bpm 60/4", GameMidlet.decodeMelody(new byte[] { 0, 120, 60, 4 }).toString());
        assertNull("odd byte", GameMidlet.decodeMelody(new byte[] { 0, 120, 60, 4, 61 }));
    }

    @Test
    public void theLocaleChoosesItsSectionOfSrIni() throws Exception {
        GameMidlet midlet = Emulator.start();
        try {
            // de-DE picks the German section; fr-FR has none, so lines are read from the file's
            // start, and the finally clears the property for the other tests.
            System.setProperty("microedition.locale", "de-DE");
            midlet.loadLocalization();
            assertEquals("Los", midlet.getText(10));
            System.setProperty("microedition.locale", "fr-FR");
            midlet.loadLocalization();
            assertEquals("no section: lines from the start", "Go", midlet.getText(10));
        } finally {
            System.clearProperty("microedition.locale");
        }
    }
}
