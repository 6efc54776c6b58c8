import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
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
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    //! Starts the program and takes it past the logo and title to the menu picture, extras off.
    static VideoCanvas menuPicture() throws Exception {
        VideoCanvas canvas = start().mainMenu;
        waitFor(() -> canvas.showingTitle || canvas.keyReady);
        if (canvas.showingTitle)
            press('5');
        canvas.extraCount = 0;
        waitFor(() -> canvas.keyReady && !canvas.videoPlaying && current() == canvas);
        return canvas;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) {
        access().keyPressed(key);
        access().keyReleased(key);
    }

    static void command(Command command) {
        access().commandAction(command, current());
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
