import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base MIDlet with persistence, localization, high scores and screen state handling.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {

    /**
     * No state.
     */
    public static final int NO_STATE = 0;

    /**
     * Player's name.
     */
    public String playerName = null;

    /**
     * Additional player information that is saved with the data.
     */
    public String playerInfo;

    /**
     * About text.
     */
    public final String aboutText = "\n\u00A9 2002\n" +
                                    "Sample Soft GmbH\n\n" +
                                    "www.samplesoft.example\n\n" +
                                    "Version: ";

    //! Our persistence store name.
    private final String storeName = "DataHS2002";

    /**
     * The unlocks array.
     */
    public byte[] unlocks = new byte[10];

    /**
     * Reference to the display object.
     */
    public Display display;

    /**
     * Whether sound is turned on or off.
     */
    public boolean soundOn = true;

    /**
     * Whether game music is turned on or off.
     */
    public boolean musicOn = true;

    /**
     * Whether vibration is turned on or off.
     */
    public boolean vibrationOn = true;

    //! Whether a previous save operation failed.
    boolean saveFailed = false;

    //! The key used to scramble the saved data.
    private String xorKey = "Afgh6Sg";

    /**
     * Standard exit command.
     */
    public Command exitCommand;

    /**
     * Put settings in here and they are kept in the persistent store.
     */
    Hashtable settings = new Hashtable();

    //! Our localization information is contained in this hashtable.
    Hashtable messages = new Hashtable();

    //! Our internal alert. Used to show messages easily.
    Alert alert;

    //! Set by findResource.
    static int dataLength;

    //! The contents of the resource archive.
    static byte[] resourceBytes;

    //! The time this midlet was created.
    static long startTime = System.currentTimeMillis();

    /**
     * Our last entered name HS.
     */
    public String inputText;

    /**
     * How many high score entries to keep.
     */
    public int maxEntries = 5;

    /**
     * Contains the number of high score entries.
     */
    public int entryCount;

    /**
     * Contains the time the game was played (in ms).
     */
    public long playTime;

    //! The high score names.
    public String[] entryNames;

    //! The high score values.
    public int[] entryScores;

    //! Our last level.
    public int lastLevel;

    //! Our maximum achieved level.
    public int maxLevel;

    //! The remaining number of lives.
    int remainingLives;

    //! Whether this game qualified for a highscore.
    public boolean newEntry = true;

    /**
     * General OK command.
     */
    public Command okCommand;

    //! General skip command.
    public Command skipCommand;

    /**
     * General CANCEL command.
     */
    public Command cancelCommand;

    //! Our internal name input box.
    private TextBox nameBox;

    //! The last dialog result.
    private int inputResult;

    /**
     * Intro state.
     */
    public static final int STATE_INTRO = 0;

    /**
     * Game state.
     */
    public static final int STATE_GAME = 1;

    /**
     * Options state.
     */
    public static final int STATE_OPTIONS = 2;

    /**
     * About state.
     */
    public static final int STATE_ABOUT = 3;

    /**
     * Info state.
     */
    public static final int STATE_INFO = 4;

    /**
     * Help state.
     */
    public static final int STATE_HELP = 5;

    /**
     * Score state.
     */
    public static final int STATE_SCORES = 6;

    //! Contains the go command.
    public Command goCommand;

    /**
     * Contains the play command.
     */
    public Command playCommand;

    //! Contains the continue command.
    public Command continueCommand;

    /**
     * Contains the info command.
     */
    public Command infoCommand;

    /**
     * Contains the sound on command.
     */
    public Command soundOnCommand;

    /**
     * Contains the sound off command.
     */
    public Command soundOffCommand;

    /**
     * Contains the music on command.
     */
    public Command musicOnCommand;

    /**
     * Contains the music off command.
     */
    public Command musicOffCommand;

    /**
     * Contains the vibrate on command.
     */
    public Command vibrateOnCommand;

    /**
     * Contains vibrate off command.
     */
    public Command vibrateOffCommand;

    /**
     * Contains the about command.
     */
    public Command aboutCommand;

    //! Contains the back command.
    public Command backCommand;

    /**
     * Contains the scores command.
     */
    public Command scoresCommand;

    /**
     * Contains the help command.
     */
    public Command helpCommand;

    /**
     * Contains the pause command.
     */
    public Command pauseCommand;

    /**
     * Contains the hook command objects.
     */
    public Command[] commands;

    int currentState;
    int previousState = STATE_GAME;

    //! Contains the menu indexes of the individual commands.
    int soundIndex, musicIndex, vibrateIndex;

    VideoCanvas optionsMenu;

    MenuScreen menuScreen;
    HighScoreScreen infoScreen;
    public SplashScreen introScreen;
    Form aboutForm, helpForm;

    //! Contains the worker thread.
    Thread worker;

    //! Whether we have started the game.
    boolean started, needsConfig = true, ready = false, paused = false;

    //! Reference to the buffer image.
    Image bufferImage;
    Image pixelImage;

    //! Pixel access to pixelImage.
    ExtendedImage pixelBuffer;

    VideoCanvas mainMenu = null;

    /**
     * This function returns the current system time divided by 1000.
     *
     * @return The current time (in seconds) XOR'ed with a fixed key.
     */
    public int currentTimeKey() {
        // The current time in whole seconds, XOR'ed with a fixed constant, so the value changes
        // once per second.
        return (int) (System.currentTimeMillis() / 1000L) ^ 0x49660823;
    }

    //! To be overriden by derived classes.
    public boolean canUnlock(int index) {
        return true;
    }


    //! Is always false, to be overriden by derived classes.
    public boolean isScoreMode() {
        return false;
    }

    //! Always qualifies, to be overriden by derived classes.
    public final boolean isQualifying(int score) {
        return true;
    }

    public void onCommand(Command command, Displayable displayable) {
    }

    public String getResultMessage() {
        return null;
    }

    /**
     * Loads our localization information.
     */
    public void loadLocalization() {
        // retrieve our language
        String language = System.getProperty("microedition.locale");
        // Without a locale property, lines are taken from the start of the file.
        boolean anyLocale = (language == null), found = false;
        // A line counts as a section tag when the locale starts with it. A locale such as de-DE
        // selects a section tagged de.
        while (!found) {
            try {
                InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/sr.ini"));
                String value;
                // readLine returns an empty string at end of input, so an empty line also ends the
                // scan.
                while ((value = readLine(reader)).length() > 0) {
                    if (!anyLocale && language.startsWith(value))
                        anyLocale = true;
                    else if (anyLocale) {
                        try {
                            // A message line is a four-digit id, one separator character, then the
                            // text, with backslashes turned into line breaks. The first line that
                            // does not parse this way, such as the next section's tag, ends the
                            // section.
                            messages.put(Integer.valueOf(value.substring(0, 4)), value.substring(5).replace('\\', '\n'));
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
                reader.close();
                // If no section tag matched the locale, the file is read again, taking lines from
                // the start.
                if (!anyLocale) {
                    anyLocale = true;
                    continue;
                }
                found = true;
            } catch (Exception e) {
                notifyDestroyed();
            }
        }
    }

    /**
     * Retrieves a localization string.
     *
     * @param index The message index.
     * @return The localized version of the requested string.
     */
    public String getText(int index) {
        // Returns null for ids that were not loaded.
        return (String) messages.get(new Integer(index));
    }

    /**
     * Main unlock module.
     *
     * @param index The level.
     * @return Whether we can unlock this level.
     */
    public boolean unlock(int index) {
        // Indices at or past the length of the unlocks array are refused.
        if (index >= unlocks.length)
            return false;
        // Both this key and hashCode() come from the current second, so they match unless the
        // clock ticks between the two calls. The second comparison covers that tick.
        int code = currentTimeKey();
        boolean valid = code == hashCode();
        if (!valid) valid = currentTimeKey() == hashCode();
        if (valid)
            if (canUnlock(index)) {
                unlocks[index] = 1;
                // Index 0 is not saved here; ensureLives saves after it refills.
                if (index > 0) saveData();
                return true;
            }
        return false;
    }

    /**
     * Retrieves a setting from the local map.
     *
     * @param key The key string.
     * @return The string we are looking for.
     */
    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * Writes a serialized form of the current state to persistance.
     */
    public void saveData() {
        RecordStore store = null;
        try {
            try {
                // Deleting the store first keeps exactly one record in it. A missing store throws,
                // and that is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Reserves two bytes for the record length that is filled in below.
            out.writeShort(0);
            out.writeUTF(playerName != null ? playerName : "");
            out.writeUTF(playerInfo != null ? playerInfo : "");
            String imei = System.getProperty("com.siemens.IMEI");
            out.writeUTF(imei != null ? imei : "");
            out.write(unlocks);
            // Stored in whole seconds, so 65,400 ms becomes 65.
            out.writeInt((int) (playTime / 1000L));
            out.writeInt(entryCount);
            out.writeInt(maxLevel);
            out.writeInt(lastLevel);
            // Only the first entryCount entries are written, and the count written above tells a
            // reader how many name and score pairs follow.
            for (int i = 0; i < entryCount; i++) {
                out.writeUTF(entryNames[i]);
                out.writeInt(entryScores[i]);
            }
            out.writeBoolean(newEntry);
            out.writeUTF(inputText != null ? inputText : "");
            out.writeInt(remainingLives);
            // The size is followed by alternating key and value strings.
            out.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration names = settings.keys();
                Enumeration values = settings.elements();
                while (names.hasMoreElements()) {
                    out.writeUTF((String) names.nextElement());
                    out.writeUTF((String) values.nextElement());
                }
            }
            byte[] data = bos.toByteArray();
            // The two placeholder bytes are overwritten with the total record length, big-endian,
            // before scrambling. A 300-byte record starts with 0x01, 0x2C.
            data[0] = (byte) (data.length >> 8);
            data[1] = (byte) (data.length & 0xff);
            xorCrypt(data);
            store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
            // Any I/O or record store failure ends here, and only this flag records it.
            saveFailed = true;
        }
    }

    /**
     * Reads back what saveData wrote, in its order. Without a record the defaults stay.
     */
    public void loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data;
            try {
                // saveData deletes the store before adding, so its one record is the first.
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            xorCrypt(data);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readShort();
            playerName = in.readUTF();
            playerInfo = in.readUTF();
            // The IMEI is not kept.
            in.readUTF();
            in.readFully(unlocks);
            playTime = in.readInt() * 1000L;
            entryCount = in.readInt();
            maxLevel = in.readInt();
            lastLevel = in.readInt();
            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = in.readUTF();
                entryScores[i] = in.readInt();
            }
            newEntry = in.readBoolean();
            inputText = in.readUTF();
            remainingLives = in.readInt();
            for (int i = in.readInt(); i > 0; i--)
                settings.put(in.readUTF(), in.readUTF());
        } catch (Exception e) {
        }
    }

    /**
     * Applies the internal scrambling algorithm (using xorKey) to the
     * given buffer.
     *
     * @param buffer The buffer we are processing.
     */
    private final void xorCrypt(byte[] buffer) {
        // Each byte is XOR'ed with the key byte at i modulo the key length and with the low eight
        // bits of i. Applying it twice restores the data, so the same routine scrambles and
        // unscrambles. With a 7-byte key, byte 9 is XOR'ed with key byte 2 and with 9.
        byte[] key = xorKey.getBytes();
        for (int i = 0; i < buffer.length; i++)
            buffer[i] ^= key[i % key.length] ^ i;
    }

    /**
     * Refills the lives when none are left.
     */
    boolean ensureLives() {
        // Refills to 10 lives only when none are left and unlock(0) succeeds.
        if (remainingLives == 0) {
            if (unlock(0)) {
                remainingLives = 10;
                saveData();
            }
            else return false;
        }
        return true;
    }

    /**
     * Subtracts one player life.
     */
    void useLife() {
        // Saves after every lost life so the count survives an exit.
        remainingLives--;
        saveData();
    }

    /**
     * Returns whether name entry is available.
     *
     * @return Always true.
     */
    public final boolean isNameEntryEnabled() {
        return true;
    }

    /**
     * Shows a internal alert with the given message.
     *
     * @param message The message to display.
     */
    public void showAlert(String message) {
        alert.setString(message);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Overriden to return our custom hashcode.
     *
     * @return The hashcode.
     */
    public int hashCode() {
        // Gives the same value as currentTimeKey, so this object's hash changes every second.
        return (int) (System.currentTimeMillis() / 1000L) ^ 0x49660823;
    }

    /**
     * Reads a resource as a byte array.
     * @param obj The caller's context, required for JAR
     *            access.
     * @param file The filename we want.
     * @return The read in content, or NULL on failure.
     */
    public static byte[] readResource(Object obj, String file) {
        try {
            DataInputStream in = new DataInputStream(obj.getClass().getResourceAsStream(file));

            // The resource begins with a 4-byte big-endian length, followed by that many bytes.
            byte[] data = new byte[in.readInt()];

            in.readFully(data);

            in.close();
            return data;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries to read the given resource into the given buffer.
     *
     * @param owner Owner of the resource interface.
     * @param resource The resource to read.
     * @param image The buffer to receive the data.
     */
    public static void readResourceInto(Object owner, String resource, byte[] image) {
        DataInputStream in = new DataInputStream(owner.getClass().getResourceAsStream(resource));
        try {
            // Reads at most the buffer's size; the rest of the resource is left unread.
            int length = Math.min(in.readInt(), image.length);
            in.readFully(image, 0, length);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads in the main resource.
     *
     * @param obj Reference to the caller's class.
     * @param resource The resource file to read.
     */
    public static void loadResourceData(Object obj, String resource) {
        resourceBytes = readResource(obj, resource);
    }

    /**
     * This function returns an input stream of the resource with the
     * given type.
     *
     * @param resourceType The resource type to look for.
     * @return The input stream for the requested resource, NULL if not found.
     */
    public static InputStream findResource(int resourceType) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceBytes));

            // The archive starts with one unsigned byte giving the entry count. The do-while reads
            // at least one entry even when that count is 0.
            int count = in.read(), i = 0, type, index, length;
            do {
                type = (in.readByte() & 0xFF);
                index = in.readInt();
                length = in.readInt();
            } while (++i < count && resourceType != type);

            // When nothing matches, type holds the last entry read, so this comparison decides the
            // miss.
            if (resourceType != type)
                return null;

            // The table holds count entries of 9 bytes each: a type byte, an index int and a
            // length int. After reading i entries, the rest of the table is skipped, and index
            // counts from the end of the table. With count 3 and a match at the second entry, this
            // skips 9 + index bytes.
            in.skip((count - i) * (1 + 2 * 4) + index);
            // Marking with the data length lets the caller reset to the start of the data.
            in.mark(length);
            // readResourceBytes sizes its buffer from this static, so it reflects only the most
            // recent successful lookup.
            dataLength = length;
            return in;
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * This static function searches for a resource with the given type Id inside
     * our virtual resource archive file and returns its content.
     *
     * @param resourceType The resource type to read.
     * @return The desired resource value, or NULL if not found.
     */
    public static byte[] readResourceBytes(int resourceType) {
        try {
            DataInputStream in = (DataInputStream) findResource(resourceType);
            byte[] result = new byte[dataLength];
            in.readFully(result);
            in.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Our common line reader layer. Stops on CR and ignore LF.
     *
     * @param in Source data reader.
     * @return The line as string.
     * @throws IOException If reading fails.
     */
    public static String readLine(InputStreamReader in) throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Stops at CR or end of input and drops LF, so it returns "" at end of input.
        for (int ch = in.read(); ch != -1 && ch != 13; ch = in.read())
            if (ch != 10) buffer.append((char) ch);
        return buffer.toString();
    }

    /**
     * This function checks whether the given level is higher than our maximum
     * reached one and updates the internal field.
     *
     * @param level The last reached level.
     * @return Whether the maximum level was increased or not.
     */
    public final boolean updateMaxLevel(int level) {
        if (level > maxLevel) {
            maxLevel = level;
            // Reaching a new maximum clears newEntry.
            newEntry = false;
            return true;
        }
        return false;
    }

    /**
     * Optionally shows a name input screen for the last score.
     *
     * @param alert Optional alert shown before the input box.
     * @return Whether the input was not cancelled.
     */
    public boolean showInputDialog(Alert alert) {
        inputResult = 0;
        nameBox.setString(inputText != null ? inputText : "");
        if (alert != null)
            display.setCurrent(alert, nameBox);
        else
            display.setCurrent(nameBox);
        // Polls every 250 ms until handleInputCommand sets inputResult from a command callback. It
        // must run on a thread other than the one that delivers commands. Result 1 is OK, 2 is
        // skip and 3 is cancel, so OK and skip both count as accepted.
        try {
            while (inputResult == 0)
                Thread.sleep(250);
        } catch (Exception e) {
            return false;
        }
        return inputResult < 3;
    }

    /**
     * This function handles basic commands and delegates other certain
     * operations to derived implementations.
     *
     * @param command The command activated.
     * @param displayable Displayable on which the command was activated.
     */
    public void handleInputCommand(Command command, Displayable displayable) {
        if (command == okCommand || command == skipCommand) {
            inputText = filterText(nameBox.getString());
            // A name shorter than three characters after filtering leaves inputResult at 0, so the
            // dialog keeps waiting.
            if (inputText.length() < 3)
                display.setCurrent(new Alert("Info", getText(23), null, null));
            else if (command == skipCommand)
                inputResult = 2;
            else
                inputResult = 1;
        } else if (command == cancelCommand)
            inputResult = 3;
        else
            onCommand(command, displayable);
    }

    /**
     * Filter out unwanted characters for the player's name.
     *
     * @param name The original entered name.
     * @return The filtered name.
     */
    private String filterText(String name) {
        String result = "";
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Keeps ASCII digits and letters plus lowercase ä, ö and ü. "Jo-e 1" becomes "Joe1".
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') ||
                    (ch >= 'a' && ch <= 'z') || ch == '\u00e4' || ch == '\u00f6' || ch == '\u00fc')
                result += ch;
        }
        return result;
    }


    /**
     * Submits a score by optionally ensuring remaining lives if in score mode,
     * retrieving desired player's name if in name entry and inserting it into
     * the HS list.
     *
     * @param score The score value.
     * @return Whether the score has qualified.
     */
    public final boolean submitScore(int score) {
        // The maximum level is updated before the dialog, so it is kept even when name entry is
        // cancelled.
        updateMaxLevel(score);
        boolean result = true;
        if (isNameEntryEnabled() && !showInputDialog(null))
            return false;
        String message = getResultMessage();
        insertEntry(score, inputText);
        // Lives are charged only in score mode, and only when the player pressed OK rather than
        // skip.
        if (isScoreMode() && inputResult == 1)
            if (!ensureLives())
                return false;
            else {
                result = isQualifying(score);
                message = getResultMessage();
                if (message == null)
                    if (result) {
                        newEntry = true;
                        // A life is used only for a qualifying score that produced no result
                        // message.
                        useLife();
                    }
                    else
                        message = getText(24);
                if (message != null)
                    showAlert(message);
            }
        saveData();
        return result;
    }

    /**
     * Inserts an entry into the highscore list.
     *
     * @param score The score of this entry.
     * @param name The name of this entry.
     * @return Whether insertion was successful.
     */
    public boolean insertEntry(int score, String name) {
        int position = 0;
        // Equal scores go after existing ones. With scores 50, 40, 30, 20, 10 and five slots, 35
        // lands at index 2 and 10 drops off, while a score of 10 or less is refused. entryNames
        // and entryScores must hold at least maxEntries elements.
        while (position < entryCount && score <= entryScores[position])
            position++;
        if (position == maxEntries)
            return false;
        if (entryCount < maxEntries)
            entryCount++;
        for (int i = entryCount - 1; i > position; i--) {
            entryNames[i] = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
        }
        entryScores[position] = score;
        entryNames[position] = name;
        return true;
    }

    /**
     * Returns a pointer to the back buffer. The width is rounded down to a
     * multiple of eight and enlarged by eight pixels.
     *
     * @return The back buffer image.
     */
    public Image getBackBuffer(Canvas canvas) {
        if (bufferImage == null)
            bufferImage = Image.createImage((canvas.getWidth() & ~7) + 8, canvas.getHeight());
        return bufferImage;
    }

    /**
     * Loads an entire screen-sized image from the given resource file.
     *
     * @param file The source resource file.
     * @return The image, or NULL if it couldn't be read.
     */
    public Image loadCanvasImage(Canvas canvas, String file) {
        // Uses the same width rule as getBackBuffer.
        int width = (canvas.getWidth() & ~7) + 8;
        int height = canvas.getHeight();
        // pixelImage is created once and reused, so each load overwrites the previous picture and
        // returns the same Image object.
        if (pixelImage == null) {
            pixelImage = Image.createImage(width, height);
            pixelBuffer = new ExtendedImage(pixelImage);
        }
        return !readImageResource(this, pixelBuffer, file, width, height) ? null : pixelImage;
    }

    /**
     * Get an image from the resource archive.
     *
     * @param resourceId The image's resource id.
     * @return The image, if found.
     */
    public Image loadArchiveImage(Canvas canvas, int resourceId) {
        int width = (canvas.getWidth() & ~7) + 8;
        int height = canvas.getHeight();
        if (pixelImage == null) {
            pixelImage = Image.createImage(width, height);
            pixelBuffer = new ExtendedImage(pixelImage);
        }
        return !readImageFromArchive(pixelBuffer, resourceId, width, height) ? null : pixelImage;
    }

    public VideoCanvas getOptionsMenu() {
        return optionsMenu;
    }

    //! Override this function to do the OnShow logic.
    public void onShow(Displayable displayable) {
    }

    /**
     * Restore all settings, on the first call from the saved configuration.
     */
    public void restoreSettings() {
        // The first call reads "cfg": three characters, '1' or '0', for sound, music and
        // vibration. "101" turns only music off, and a shorter value throws. Later calls reapply
        // the current flags, which also refreshes the menu commands.
        if (needsConfig) {
            String value = getSetting("cfg");
            if (value != null) {
                setSound(value.charAt(0) == '1');
                setMusic(value.charAt(1) == '1');
                setVibration(value.charAt(2) == '1');
            }
            needsConfig = false;
        } else {
            setSound(soundOn);
            setMusic(musicOn);
            setVibration(vibrationOn);
        }
    }

    /**
     * Leaves the clips for the menu.
     */
    public void progress() {
        setState(STATE_GAME);
    }

    /**
     * Switches to the previous active screen.
     */
    public void returnToPrevious() {
        setState(previousState);
    }

    /**
     * The central state machine of this MIDlet.
     *
     * @param state The new state to activate.
     */
    public void setState(int state) {
        // The menu thread is stopped on every transition, including one back to STATE_GAME.
        if (menuScreen != null) menuScreen.stopThread();
        // Switching to the game before the menu screen exists is ignored and leaves previousState
        // untouched.
        if (state == STATE_GAME && menuScreen == null) {
            return;
        }
        // previousState is recorded before any screen changes, so returnToPrevious goes back one
        // step only. Calling it twice alternates between two states.
        previousState = currentState;
        VideoCanvas options = getOptionsMenu();
        options.onHide();
        // The intro screen is dropped once any other state is entered.
        if (introScreen != null && state != STATE_INTRO) {
            introScreen.stopThread();
            introScreen = null;
        }
        if (infoScreen != null) infoScreen.stopThread();
        currentState = state;
        // STATE_SCORES has no case here, so it only stops the running screens and records the
        // state.
        switch (state) {
            case STATE_INTRO:
                // Made anew when it was dropped on leaving it, as returnToPrevious may come back.
                if (introScreen == null) {
                    introScreen = new SplashScreen(this);
                    introScreen.setExitCommand(backCommand);
                }
                display.setCurrent(introScreen);
                introScreen.startThread();
                break;
            case STATE_GAME:
                display.setCurrent(menuScreen);
                menuScreen.startThread();
                break;
            case STATE_OPTIONS:
                menuScreen.setCommand(0, playCommand);
                display.setCurrent(options);
                onShow(options);
                options.onShow();
                break;
            case STATE_ABOUT:
                display.setCurrent(aboutForm);
                break;
            case STATE_INFO:
                display.setCurrent(infoScreen);
                infoScreen.startThread();
                break;
            case STATE_HELP:
                display.setCurrent(helpForm);
                break;
        }
    }

    /**
     * Hands the menu screen to the options menu, then switches to the options view.
     */
    public void run() {
        optionsMenu.onHide();
        optionsMenu.setListener(menuScreen);
        setState(STATE_OPTIONS);
        // Clearing worker lets commandAction start a new thread for the next go or continue
        // command.
        worker = null;
    }

    /**
     * The centralized command dispatcher. Override this method to provide additional
     * commands for this derivation. Make sure you call the base implementation too.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Every command, including those matched here, falls through to handleInputCommand. Unless
        // it is OK, skip or cancel, it then reaches onCommand.
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if ((command == goCommand || command == continueCommand) && worker == null) {
            // Because of the worker == null check, a go or continue command pressed while the
            // worker runs is ignored.
            if (menuScreen != null) menuScreen.stopThread();
            worker = new Thread(this);
            worker.start();
        } else if (command == playCommand)
            setState(STATE_OPTIONS);
        else if (command == backCommand || command == pauseCommand)
            setState(STATE_GAME);
        else if (command == scoresCommand)
            setState(STATE_SCORES);
        else if (command == infoCommand)
            setState(STATE_INFO);
        else if (command == helpCommand)
            setState(STATE_HELP);
        else if (command == aboutCommand)
            setState(STATE_ABOUT);
        else if (command == soundOnCommand)
            setSound(true);
        else if (command == soundOffCommand)
            setSound(false);
        else if (command == musicOnCommand)
            setMusic(true);
        else if (command == musicOffCommand)
            setMusic(false);
        else if (command == vibrateOnCommand)
            setVibration(true);
        else if (command == vibrateOffCommand)
            setVibration(false);
        // pass the command on to the name input handling
        handleInputCommand(command, displayable);
    }

    /**
     * Activates the sound option.
     *
     * @param enable Whether to turn on or off the option.
     */
    public void setSound(boolean enable) {
        soundOn = enable;
        if (menuScreen != null)
            menuScreen.setCommand(soundIndex, enable ? soundOffCommand : soundOnCommand);
    }

    /**
     * Activates the music option.
     *
     * @param enable Whether to turn on or off the option.
     */
    public void setMusic(boolean enable) {
        musicOn = enable;
        if (menuScreen != null)
            menuScreen.setCommand(musicIndex, enable ? musicOffCommand : musicOnCommand);
    }

    /**
     * Activates the vibration option.
     *
     * @param enable Whether to turn on or off the option.
     */
    public void setVibration(boolean enable) {
        vibrationOn = enable;
        // Vibration also switches the options menu light.
        if (enable) {
            if (menuScreen != null)
                menuScreen.setCommand(vibrateIndex, vibrateOffCommand);
            optionsMenu.setLight(true);
        } else {
            if (menuScreen != null)
                menuScreen.setCommand(vibrateIndex, vibrateOnCommand);
            optionsMenu.setLight(false);
        }
    }

    /**
     * Loads an image from the resource archive.
     *
     * @param resourceId The desired image's resourceId.
     * @param image The buffer image to fill.
     * @param width The image's width.
     * @param height The image's height.
     * @return Whether the image resource was found.
     */
    public static boolean readImageFromArchive(ExtendedImage image, int resourceId, int width, int height) {
        return readImageStream(findResource(resourceId), image, width, height);
    }

    /**
     * This function loads a B&W image from a given Java Archive resource.
     *
     * @param owner The context for the source file.
     * @param image The buffer image to receive the data.
     * @param file The filename of the image.
     * @param width The image's width.
     * @param height The image's height.
     * @return If we could load anything at all.
     */
    public static boolean readImageResource(Object owner, ExtendedImage image, String file, int width, int height) {
        DataInputStream imageData = new DataInputStream(owner.getClass().getResourceAsStream(file));
        try {
            // Skips the 4-byte length header that readResource reads as an int.
            imageData.skip(4);
            return readImageStream(imageData, image, width, height);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This function reads an image byte array from the given input stream,
     * one row of packed pixels at a time.
     *
     * @param in The file we are reading.
     * @param image The image to receive the data.
     * @param width The image's width.
     * @param height The image's height.
     * @return False if there is no stream, true otherwise.
     */
    public static boolean readImageStream(InputStream in, ExtendedImage image, int width, int height) {
        if (in == null)
            return false;
        // Pixels are packed eight per byte, so a row takes width/8 bytes rounded up. Widths of 104
        // and 101 both need 13 bytes.
        int limit = (width - 1) / 8 + 1;
        byte[] buffer = new byte[limit];
        try {
            for (int y = 0; y < height; y++) {
                in.read(buffer);
                image.setPixels(buffer, 0, y, width, 1);
            }
            in.close();
            buffer = null;
        } catch (Exception e) {
        }
        // Read errors after the stream is found still report true, so true only means the resource
        // existed.
        return true;
    }

    /**
     * Loads an image from the Java Archive file.
     *
     * @param file The desired image resource's filename.
     * @param width The picture's width.
     * @param height The picture's height.
     * @return The image, or NULL if it couldn't be read.
     */
    public static ExtendedImage createResourceImage(Object owner, String file, int width, int height) {
        ExtendedImage img = new ExtendedImage(Image.createImage(width, height));
        return !readImageResource(owner, img, file, width, height) ? null : img;
    }

    /**
     * This function tries creating the desired image by hitting the given resource.
     *
     * @param file The image's filename.
     * @param width The width.
     * @param height The height.
     * @return The requested image, or NULL if an error occured.
     */
    public static Image loadImageResource(Object owner, String file, int width, int height) {
        ExtendedImage img = createResourceImage(owner, file, width, height);
        return img != null ? img.getImage() : null;
    }

    /**
     * This function builds a melody better suited for our general layout.
     *
     * @param notes What notes to play and which duration.
     * @param tempo The BPM value.
     * @return The translated melody.
     */
    public static Melody buildMelody(int[][] notes, int tempo) {
        MelodyComposer composer = new MelodyComposer();
        composer.setBPM(tempo);
        try {
            for (int i = 0; i < notes.length; i++)
                composer.appendNote(notes[i][0], notes[i][1]);
            return composer.getMelody();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * This function decodes the next melody from the given array.
     *
     * @param data The source byte array.
     * @return The next melody, or NULL if it couldn't be decoded.
     */
    public static Melody decodeMelody(byte[] data) {
        MelodyComposer composer = new MelodyComposer();
        int index = 0;
        // The first two bytes are the BPM, big-endian, so 0x00, 0x78 gives 120. The rest are note
        // and duration pairs read as unsigned bytes. An odd trailing byte throws inside the try
        // and yields null.
        composer.setBPM(data[index++] << 8 | data[index++] & 0xFF);
        try {
            while (index < data.length)
                composer.appendNote(data[index++] & 0xFF, data[index++] & 0xFF);
            return composer.getMelody();
        } catch (Exception e) {
            System.out.println(e);
        }
        return null;
    }

    /**
     * Override this function to handle your individual initialization...
     */
    public void initialize() {
        loadLocalization();
        loadData();
    }


    /**
     * Our default CTor
     */

    public GameMidlet() {
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];
        // Localization is loaded before the main menu canvas is built.
        initialize();
        mainMenu = new VideoCanvas(this);
        optionsMenu = mainMenu;
        display = Display.getDisplay(this);
        // A command's priority is the icon frame MenuScreen shows for it.
        goCommand = new Command(getText(10), Command.SCREEN, 0);
        playCommand = new Command(getText(11), Command.SCREEN, 1);
        soundOnCommand = new Command(getText(13), Command.SCREEN, 2);
        soundOffCommand = new Command(getText(14), Command.SCREEN, 3);
        musicOnCommand = new Command(getText(15), Command.SCREEN, 4);
        musicOffCommand = new Command(getText(16), Command.SCREEN, 5);
        vibrateOnCommand = new Command(getText(17), Command.SCREEN, 6);
        vibrateOffCommand = new Command(getText(18), Command.SCREEN, 7);
        infoCommand = new Command(getText(20), Command.SCREEN, 8);
        helpCommand = new Command(getText(21), Command.HELP, 9);
        aboutCommand = new Command(getText(22), Command.SCREEN, 10);
        exitCommand = new Command(getText(25), Command.EXIT, 11);
        backCommand = new Command(getText(12), Command.BACK, 1);
        okCommand = new Command(getText(26), Command.OK, 1);
        skipCommand = new Command(getText(27), Command.SCREEN, 1);
        cancelCommand = new Command(getText(28), Command.CANCEL, 1);
        // Sound, music and vibration start on, so their slots offer the off commands. MenuScreen
        // fires the last command on the end key.
        commands = new Command[] {goCommand, soundOffCommand, musicOffCommand, vibrateOffCommand,
                                  infoCommand, helpCommand, aboutCommand, exitCommand};
        soundIndex = 1;
        musicIndex = 2;
        vibrateIndex = 3;
        menuScreen = new MenuScreen(this, commands);
        infoScreen = new HighScoreScreen(this);
        introScreen = new SplashScreen(this);
        introScreen.setExitCommand(backCommand);
        aboutForm = new Form(getText(22));
        aboutForm.append(aboutText + getAppProperty("MIDlet-Version"));
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        helpForm = new Form(getText(21));
        helpForm.append(getText(31));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        alert = new Alert("Info");
        nameBox = new TextBox(getText(32), "", 20, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(skipCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        // Applies the saved configuration before the clips play their melodies.
        restoreSettings();
    }

	public void startApp() {
		Display.getDisplay(this).setCurrent(mainMenu);
		mainMenu.loadResources(this);
	}
	
    public void pauseApp() {

    }

    public void destroyApp(boolean flag) {
        settings.put("cfg", (soundOn ? "1" : "0") + (musicOn ? "1" : "0") + (vibrationOn ? "1" : "0"));
        saveData();
    }

    /**
     * Destroy the application without prompting the user
     */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
