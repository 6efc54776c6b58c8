import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.Main;

/**
 * Stand-in start for the phone: starts GameMidlet in MicroEmulator, in its window on a device
 * with the phone's end key, or with "--headless" first, without a window. Other arguments go to
 * the emulator.
 *
 * GameMidlet.hashCode() changes every second (unlock() relies on it), and MicroEmulator finds a
 * MIDlet's context in a map keyed by the MIDlet, so its contexts are kept by identity.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        contexts.set(null, new IdentityHashMap());
        List<String> params = new ArrayList<String>(Arrays.asList(args));
        boolean headless = params.remove("--headless");
        if (!headless)
            params.addAll(0, Arrays.asList("--device", "org/microemu/device/default/end-key.xml"));
        params.addAll(Arrays.asList("--appclassloader", "system", "GameMidlet"));
        String[] all = params.toArray(new String[0]);
        if (headless)
            Headless.main(all);
        else
            Main.main(all);
    }
}
