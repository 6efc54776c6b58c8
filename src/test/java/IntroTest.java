/*
 * Drives the intro from the title picture by setting STATE_INTRO, then follows its wipe through
 * three raw pictures into the rotary menu and checks that going back builds it again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The framework's intro, entered as the first transition. */
public class IntroTest {
    @Test
    public void theIntroWipesThroughItsThreePicturesIntoTheMenu() throws Exception {
        GameMidlet midlet = Emulator.start();
        VideoCanvas canvas = midlet.mainMenu;
        // Waiting for the title lets the start sequence reach it before the state is switched.
        Emulator.waitFor(() -> canvas.showingTitle);
        SplashScreen intro = midlet.introScreen;
        midlet.setState(GameMidlet.STATE_INTRO);
        Emulator.waitFor(() -> Emulator.current() == intro && intro.imageIndex == 0);
        assertEquals("/_v.raw", intro.currentImagePath);
        Emulator.waitFor(() -> intro.scrollX > 30);
        assertEquals("the wipe's first tile", 3, intro.mapData[intro.paddedWidth / 8]);
        Emulator.waitFor(() -> intro.imageIndex == 1);
        assertEquals("/_logo.raw", intro.currentImagePath);
        Emulator.waitFor(() -> intro.imageIndex == 2);
        assertEquals("/_title.raw", intro.currentImagePath);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuScreen);
        // Leaving drops the intro, so returnToPrevious has to build a new one; the last wait
        // therefore reads midlet.introScreen afresh rather than the local intro.
        assertNull("dropped once left", midlet.introScreen);
        assertEquals(GameMidlet.STATE_GAME, midlet.currentState);
        midlet.returnToPrevious();
        Emulator.waitFor(() -> Emulator.current() == midlet.introScreen && midlet.introScreen.imageIndex == 0);
    }
}
