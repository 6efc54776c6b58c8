import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GameMidlet under MicroEmulator's Headless through the Launcher, once per test JVM, and
 * works it as a user does: keys and commands go through MicroEmulator's DisplayAccess.
 */
class Emulator {
    interface Condition {
        boolean holds() throws Exception;
    }

    static GameMidlet midlet;

    static synchronized GameMidlet start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(() -> {
                try {
                    Launcher.main(new String[] { "--headless", "--propertiesjad", "src/main/resources/GameMidlet.jad" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                    && MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) != null);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    //! Starts the program and takes it past the logo and title, or from the menu, to the menu
    //! picture, extras off.
    static VideoCanvas menuPicture() throws Exception {
        VideoCanvas canvas = start().mainMenu;
        if (midlet.menuScreen == current())
            run(0);
        waitFor(() -> canvas.showingTitle || canvas.keyReady);
        if (canvas.showingTitle)
            press('5');
        canvas.extraCount = 0;
        // go's worker clears itself once the clips show; a go before that is ignored
        waitFor(() -> canvas.keyReady && !canvas.videoPlaying && current() == canvas && midlet.worker == null);
        return canvas;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    //! Presses a key and waits until the event thread has handled it.
    static void press(int key) throws Exception {
        access().keyPressed(key);
        access().keyReleased(key);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        assertTrue(handled.await(20, TimeUnit.SECONDS));
    }

    static void command(Command command, Displayable on) {
        access().commandAction(command, on);
    }

    //! Opens the rotary menu from the clips with the end key.
    static MenuScreen menu() throws Exception {
        if (start().menuScreen != current()) {
            menuPicture();
            menuLetGo();
            press(-12);
        }
        waitFor(() -> current() == midlet.menuScreen && midlet.menuScreen.buffer != null);
        return midlet.menuScreen;
    }

    //! Waits until the menu's last thread has let go of it: once stopped, it leaves after its 50 ms
    //! sleep and drops the buffer, so a menu started again before that stays blank. A user's hand
    //! is slower than that.
    static void menuLetGo() throws Exception {
        waitFor(() -> midlet.menuScreen.buffer == null);
    }

    //! Turns the menu to the item at index and runs it with fire.
    static void run(int index) throws Exception {
        MenuScreen menu = midlet.menuScreen;
        while (menu.selected != index)
            press(-4);
        press(-5);
    }

    static Displayable current() {
        return access().getCurrent();
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
