import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

/**
 * A make.app with one entry: its clip plays at once and loops by its header's flag. The program
 * runs in a JVM of its own, with that make.app ahead on the class path.
 */
public class SingleClipTest {
    @Test
    public void oneEntryPlaysItsClipAtOnceAndLoops() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String path = "target/test-classes/single" + File.pathSeparator + System.getProperty("java.class.path");
        Process child = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", path, "SingleClipTest")
                .redirectErrorStream(true).start();
        InputStream out = child.getInputStream();
        String text = new Scanner(out).useDelimiter("\\A").next();
        assertEquals(text, 0, child.waitFor());
        assertTrue(text, text.contains("looped loop.vid"));
    }

    //! In the child JVM: waits for the clip to pass its last frame and start again.
    public static void main(String[] args) throws Exception {
        VideoCanvas canvas = Emulator.start().mainMenu;
        Emulator.waitFor(() -> canvas.started && canvas.video.currentFrame == 1);
        Emulator.waitFor(() -> canvas.video.currentFrame == 0);
        System.out.println("looped " + canvas.video.videoPath);
        System.exit(canvas.entryCount == 1 && canvas.video.looping ? 0 : 1);
    }
}
