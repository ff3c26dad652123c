/*
 * Runs the application shell of a phone game. It loads a packed resource blob and a string table,
 * steps a numbered screen state on a 125 ms timer, and draws loading screens, splash images and
 * sliding menus on a 176x204 canvas. setState clears the widget slots and rebuilds them from menu
 * triples copied out of the blob at fixed offsets, so whichever blob is loaded must match those
 * offsets. tick advances timed screens and menu choices, handleInput moves the selection and
 * animations, and paint draws whatever state is current. Options, unlocked levels and game totals
 * persist in one RMS record, written by saveGame and read back in the same order by loadSave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ThiefMIDlet extends MIDlet {
    /**
     * Three bytes per colour, passed as palette data to buildPng. Entering state 5 from state 4
     * adds 160 to the third byte of every colour whose third byte is not 0xFF.
     */
    byte[] palette;
    /**
     * Ring of recent key codes, sized from the cheat code length (6); checkCombo reads it backward
     * from keyHistoryPos, wrapping to the end.
     */
    public int[] keyHistory;
    public int[] recentKeys;
    public int keyHistoryPos;
    /**
     * Nine rows of six key codes that share their first five codes and differ in the last one; the
     * index of a matched row selects the cheatFlags bit that state 9 toggles.
     */
    public static final int[][] CHEAT_CODES;
    static Thief game;
    static ThiefTask task;
    static Timer timer;
    static Display display;
    static boolean paused;
    /**
     * One pressed flag per key index, 19 in all; takeKeyPress clears every flag, and setState
     * calls it so a press never carries into a new screen.
     */
    static boolean[] keys;
    /**
     * Current screen id. The static block sets it to -1, and it stays there until the
     * constructor's setState(0).
     */
    static byte state;
    static Font font;
    static int frameCount;
    /**
     * Ticks since the state was entered; states 2 to 4 reset it so the splash timeout in tick
     * counts from entry.
     */
    static int stateTicks;
    /**
     * Single shared blob that loadResource replaces; copyBytes offsets always refer to whichever
     * file was loaded last.
     */
    static byte[] resource;
    /**
     * Sixteen drawing slots: 0 and 1 hold the loading label, splash parts or the scrollbar track
     * and thumb, and slot i+2 holds menu entry i.
     */
    static TextWidget[] widgets;
    /**
     * Menu as byte triples; setState fills it from blob slices or builds it by hand, then
     * buildMenu lays it out.
     */
    static byte[] menu;
    /**
     * Pixel height of all menu rows plus 2 px gaps, starting at 2; above 139 the menu scrolls.
     */
    static int menuHeight;
    /**
     * slideIn counts down from 16 by 2 per handleInput; slideOut counts up from 2, and reaching 16
     * enters the selected entry's target state.
     */
    static int slideIn;
    static int slideOut;
    /**
     * 0 or 1, set by the column keys; paint uses it to skip entries of the other column when
     * picking the selection.
     */
    static int menuColumn;
    /**
     * Pixel offset into the menu; paint selects the last selectable entry whose top is at or above
     * it.
     */
    static int scrollPos;
    static int selected;
    /**
     * Position that scrollPos moves toward, at most 12 px per handleInput.
     */
    static int scrollTarget;
    static int selectedY;
    static int inputTicks;
    /**
     * Set when a run starts from the level select screen; states 17, 20 and 21 then reload saved
     * progress or clear totals instead of keeping the run's results.
     */
    static boolean levelSelectMode;
    Image[] images;
    /**
     * String i is text[textOffsets[i] .. textOffsets[i+1]), one byte per character.
     */
    static byte[] text;
    static short[] textOffsets;
    /**
     * paint waits while either flag is set; painting marks a paint in progress, and showProgress
     * waits on it before touching widgets[0].
     */
    static boolean paintLocked;
    static boolean painting;
    /**
     * One bit per matched key sequence; state 23 unlocks all eight levels when bit 0x10 is set.
     */
    static int cheatFlags;
    /**
     * Bit 0x1 silences playMusic and is toggled together with 0x2; bit 0x10 is toggled by the
     * second options entry and set once level reaches 3; bit 0x20 is set on leaving state 36.
     */
    static byte options;
    /**
     * Number of entries on the level select screen, from 0 to 8.
     */
    static byte unlockedLevels;
    /**
     * Key indices: entries 0 to 4 act as up, down, column 1, column 0 and select in handleInput,
     * and replaceKeys looks up any entry by digit. State 0 loads it from the blob; until then its
     * first two entries are equal, and saveGame refuses to write.
     */
    static byte[] keyMap;
    static byte level;
    static Player[] players;
    /**
     * Ten clips cut from the blob by loadMusic; currentSound is the index of the clip in
     * players[0], -1 before any is loaded.
     */
    static byte[][] sounds;
    static byte currentSound;
    /**
     * Percentage from 0 to 100, drawn as a bar of up to 77 px on the loading screen.
     */
    int progress;
    /**
     * Characters shown for key indices 0 to 11, used by replaceKeys.
     */
    String keyChars;
    /**
     * Fixed PNG byte runs that buildPng copies unchanged: the signature and header chunk, the end
     * chunk, and a transparency chunk.
     */
    static final byte[] PNG_HEADER;
    static final byte[] PNG_IEND;
    static final byte[] PNG_TRNS;
    
    /**
     * The static block has already created widgets and the menu array. The first two strings are
     * loaded before setState(0) so the loading screen can draw its label, then the timer starts
     * with no delay and fires every 125 ms.
     */
    public ThiefMIDlet() {
        palette = new byte[] { 51, 51, 51, 68, -35, 17, -1, -1, -1, 34, 119, 0, 17, 85, 0, 0, -103, 0 };
        images = new Image[6];
        keyChars = "0123456789#*";
        System.gc();
        ThiefMIDlet.keys = new boolean[19];
        ThiefMIDlet.font = Font.getFont(64, 0, 8);
        ThiefMIDlet.game = new Thief(this);
        ThiefMIDlet.display = Display.getDisplay((MIDlet)this);
        ThiefMIDlet.task = new ThiefTask(this);
        this.loadText(false);
        this.keyHistory = new int[ThiefMIDlet.CHEAT_CODES[0].length];
        this.recentKeys = new int[ThiefMIDlet.CHEAT_CODES[0].length];
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println(new StringBuffer().append(freeMemory / 1024L).append("k").toString());
        // The 71912-byte blob supplies the splash images, the key map and the game's images that
        // state 0 loads on a later tick.
        this.loadResource("/r0", 71912);
        this.setState(0);
        (ThiefMIDlet.timer = new Timer()).schedule(ThiefMIDlet.task, 0L, 125L);
    }
    
    public void readFully(final InputStream inputStream, final byte[] array) throws IOException {
        int offset = 0;
        // Asks read for the remaining space until the array is full or read returns -1; the caller
        // gets no count, so a short stream leaves trailing bytes at zero.
        for (int count = 0; offset != array.length && count != -1; count = inputStream.read(array, offset, array.length - offset), offset += count) {}
    }
    
    /**
     * Runs readText with progress reporting, collecting garbage before and after because the
     * string table is large.
     */
    public void loadText(final boolean readAll) {
        System.gc();
        this.readText(readAll, true);
        System.gc();
    }
    
    /**
     * The text file holds two ints, total character count and string count, then each string in
     * readUTF form. Exceptions are swallowed, which leaves the table partly filled.
     */
    public void readText(final boolean readAll, final boolean reportProgress) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/text");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int textSize = dataInputStream.readInt();
            final int stringCount = dataInputStream.readInt();
            // The first call (readAll false) allocates the arrays from the sizes in the file. A call
            // with readAll true rereads every string into those arrays, so the first call must have run.
            if (!readAll) {
                ThiefMIDlet.text = new byte[textSize];
                ThiefMIDlet.textOffsets = new short[stringCount + 1];
            }
            // Only the first two strings are needed before the full text is loaded
            final int count = readAll ? stringCount : 2;
            for (int i = 0; i < count; ++i) {
                final char[] charArray = dataInputStream.readUTF().toCharArray();
                for (int j = 0; j < charArray.length; ++j) {
                    // Casting each char to byte keeps only its low 8 bits, so the table holds one
                    // byte per character.
                    ThiefMIDlet.text[ThiefMIDlet.textOffsets[i] + j] = (byte)charArray[j];
                }
                // Offsets are shorts, so the running total must stay below 32768. For example,
                // "Go" then "Stop" give offsets 0, 2 and 6.
                ThiefMIDlet.textOffsets[i + 1] = (short)(ThiefMIDlet.textOffsets[i] + charArray.length);
                // Reports progress every 16 strings, starting at i = 1, on a scale from 80 to 95.
                // With 320 strings, i = 161 gives 80 + 15*161/320 = 87.
                if (reportProgress && readAll && (i & 0xF) == 0x1) {
                    this.showProgress(80 + 15 * i / count);
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the loading screen at once, from inside a long load, by taking over the state and
     * waiting for paint to finish.
     */
    void showProgress(final int value) {
        if (ThiefMIDlet.paused) {
            return;
        }
        // Skips the redraw unless the bar's pixel width changes. From progress 0, a value of 1
        // gives 77/100 = 0 px, the same width, so it returns.
        if (this.progress * 77 / 100 == value * 77 / 100) {
            return;
        }
        this.progress = value;
        // Switches to state 0 and unlocks painting so paint draws the loading screen; the old
        // state is restored at the end.
        final byte previous = ThiefMIDlet.state;
        ThiefMIDlet.state = 0;
        ThiefMIDlet.paintLocked = false;
        final TextWidget textWidget = new TextWidget(this);
        textWidget.setStringRes(0, 1, 0, 176);
        textWidget.color = 16777215;
        // Waits for any paint in progress to finish before replacing widgets[0], so paint never
        // sees the slot half set up.
        while (ThiefMIDlet.painting) {
            try {
                Thread.sleep(5L);
            }
            catch (Exception ex) {}
        }
        ThiefMIDlet.widgets[0] = textWidget;
        try {
            Thread.sleep(15L);
        }
        catch (InterruptedException ex) {}
        ((Canvas)ThiefMIDlet.game).repaint();
        ((Canvas)ThiefMIDlet.game).serviceRepaints();
        // The loading screen clears widgets[0] once it has been drawn
        try {
            // paint sets widgets[0] to null once it has drawn the loading screen, so this loop
            // waits until the frame is actually drawn.
            while (ThiefMIDlet.widgets[0] != null) {
                Thread.sleep(5L);
            }
        }
        catch (InterruptedException ex) {}
        // Leaves paintLocked set on return, and paint waits while it stays set.
        ThiefMIDlet.paintLocked = true;
        ThiefMIDlet.state = previous;
    }
    
    public void loadResource(final String path, final int size) {
        // Dropping the old blob and collecting first keeps the old and new buffers from being held
        // in memory together.
        ThiefMIDlet.resource = null;
        System.gc();
        // size must match the resource's length, because copyBytes callers use fixed offsets. If the
        // resource is missing or short, the exception is swallowed and the rest of the buffer
        // stays zero.
        ThiefMIDlet.resource = new byte[size];
        try {
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            this.readFully(resourceAsStream, ThiefMIDlet.resource);
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs at most once, because sounds stays non-null after the first call. It is called in state
     * 5 right after /s0 is loaded, so the offsets refer to that file.
     */
    public void loadMusic() {
        if (ThiefMIDlet.sounds != null) {
            return;
        }
        ThiefMIDlet.sounds = new byte[10][];
        // 80 bytes at offset 973 give 20 big-endian ints, read as ten (offset, length) pairs; a
        // zero length leaves that clip null.
        final int[] soundRanges = this.readInts(973, 80);
        for (int i = 0; i < 10; ++i) {
            if (soundRanges[(i << 1) + 1] != 0) {
                ThiefMIDlet.sounds[i] = this.copyBytes(soundRanges[i << 1], soundRanges[(i << 1) + 1]);
            }
        }
        ThiefMIDlet.players = new Player[1];
        try {
            // Prefetches clip 9 so it can start at once. If clip 9 is null, the stream constructor
            // throws, the exception is caught, and players[0] stays null.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ThiefMIDlet.sounds[9]);
            ThiefMIDlet.players[0] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            ThiefMIDlet.players[0].prefetch();
            ThiefMIDlet.currentSound = 9;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Keeps a single player. Requests 1 and 8 play nothing, 9 plays clip 9, and every other
     * request plays clip 3. Nothing plays while options bit 0x1 is set, and any player failure is
     * swallowed.
     */
    public void playMusic(final int requested) {
        if ((ThiefMIDlet.options & 0x1) != 0x0) {
            return;
        }
        try {
            if (requested == 1 || requested == 8) {
                return;
            }
            int sound;
            if (requested == 9) {
                sound = 9;
            }
            else {
                sound = 3;
            }
            // If the wanted clip is already loaded it is restarted. Otherwise the old player is
            // stopped and closed before the new one is built. For example, playMusic(3) with clip
            // 9 loaded closes that player, creates clip 3, and sets currentSound to 3.
            if (sound == ThiefMIDlet.currentSound) {
                ThiefMIDlet.players[0].start();
            }
            else if (ThiefMIDlet.sounds[sound] != null) {
                if (ThiefMIDlet.players[0] != null) {
                    ThiefMIDlet.players[0].stop();
                    ThiefMIDlet.players[0].close();
                    ThiefMIDlet.players[0] = null;
                }
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ThiefMIDlet.sounds[sound]);
                ThiefMIDlet.players[0] = Manager.createPlayer(byteArrayInputStream, (sound < 0) ? "audio/x-wav" : "audio/midi");
                ThiefMIDlet.players[0].prefetch();
                ThiefMIDlet.players[0].start();
                ThiefMIDlet.currentSound = (byte)sound;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns false when the store is missing or unreadable, or when the first byte is not 1, and
     * leaves the in-memory values as they were in the last two cases.
     */
    public boolean loadSave() {
        boolean loaded = false;
        try {
            // Opens without creating, so a first run throws here and the catch returns false.
            final RecordStore store = RecordStore.openRecordStore("Thief1", false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            if (byteArrayInputStream.read() == 1) {
                // Skips the second byte, which saveGame always writes as 0.
                byteArrayInputStream.read();
                ThiefMIDlet.options = (byte)byteArrayInputStream.read();
                ThiefMIDlet.unlockedLevels = (byte)byteArrayInputStream.read();
                ThiefMIDlet.level = (byte)byteArrayInputStream.read();
                ThiefMIDlet.cheatFlags = (byteArrayInputStream.read() << 24) + (byteArrayInputStream.read() << 16) + (byteArrayInputStream.read() << 8) + byteArrayInputStream.read();
                // Reads up to amounts.length bytes, so the length of amounts must match what
                // saveGame wrote.
                byteArrayInputStream.read(Thief.amounts);
                // Two bytes, high byte first; for example 0x01 then 0x2C give 300.
                Thief.money = (byteArrayInputStream.read() << 8) + byteArrayInputStream.read();
                Thief.loot = (byteArrayInputStream.read() << 8) + byteArrayInputStream.read();
                Thief.ammo = byteArrayInputStream.read();
                loaded = true;
            }
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        return loaded;
    }
    
    /**
     * Does nothing without a game or before the key map is loaded. Errors during the write are
     * swallowed.
     */
    public void saveGame() {
        if (ThiefMIDlet.game == null) {
            return;
        }
        if (ThiefMIDlet.keyMap[0] == ThiefMIDlet.keyMap[1]) {
            return;
        }
        try {
            // Deleting the whole store first means the one record added below gets ID 1, the ID
            // loadSave reads.
            RecordStore.deleteRecordStore("Thief1");
        }
        catch (Exception ex) {}
        System.gc();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Record layout, read back in the same order by loadSave: version 1, a zero byte,
            // options, unlockedLevels, level, cheatFlags big-endian, amounts, score and loot as
            // 16-bit big-endian, then lives. Scores above 65535 keep only their low 16 bits.
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ThiefMIDlet.options);
            byteArrayOutputStream.write(ThiefMIDlet.unlockedLevels);
            byteArrayOutputStream.write(ThiefMIDlet.level);
            byteArrayOutputStream.write(ThiefMIDlet.cheatFlags >> 24 & 0xFF);
            byteArrayOutputStream.write(ThiefMIDlet.cheatFlags >> 16 & 0xFF);
            byteArrayOutputStream.write(ThiefMIDlet.cheatFlags >> 8 & 0xFF);
            byteArrayOutputStream.write(ThiefMIDlet.cheatFlags & 0xFF);
            byteArrayOutputStream.write(Thief.amounts, 0, Thief.amounts.length);
            byteArrayOutputStream.write(Thief.money >> 8 & 0xFF);
            byteArrayOutputStream.write(Thief.money & 0xFF);
            byteArrayOutputStream.write(Thief.loot >> 8 & 0xFF);
            byteArrayOutputStream.write(Thief.loot & 0xFF);
            byteArrayOutputStream.write(Thief.ammo & 0xFF);
            byteArrayOutputStream.close();
            final byte[] record = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("Thief1", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        // Clears the task's lastTick after the slow store write, as the state 0 load and the
        // entries to states 2 to 4 also do.
        ThiefMIDlet.task.lastTick = 0;
    }
    
    /**
     * Returns the highest pressed key index, or -1 if none, and clears every flag. For example,
     * with keys 3 and 16 both set it returns 16.
     */
    public int takeKeyPress() {
        int key = -1;
        for (int i = 0; i < 19; ++i) {
            if (ThiefMIDlet.keys[i]) {
                key = i;
            }
            ThiefMIDlet.keys[i] = false;
        }
        return key;
    }
    
    /**
     * Shows the game canvas and lets tick and paint run again.
     */
    public void startApp() {
        ThiefMIDlet.display.setCurrent(ThiefMIDlet.game);
        ThiefMIDlet.paused = false;
    }
    
    /**
     * If the game is interrupted during play (state 13) while the game reports itself idle, it is
     * switched to the pause menu.
     */
    public void pauseApp() {
        ThiefMIDlet.paused = true;
        if (ThiefMIDlet.state == 13 && ThiefMIDlet.game != null && ThiefMIDlet.game.isStateIdle()) {
            this.showPauseMenu();
        }
    }
    
    public void showPauseMenu() {
        this.setState(15);
    }
    
    /**
     * Cancelling the timer stops all further ticks before the MIDlet is destroyed.
     */
    public void destroyApp(final boolean unconditional) {
        this.pauseApp();
        ThiefMIDlet.timer.cancel();
        this.notifyDestroyed();
    }
    
    /**
     * Levels advance by 2 from 0, so this holds only at level 14.
     */
    public boolean isComplete() {
        return ThiefMIDlet.level + 2 == 16;
    }
    
    /**
     * Clears all 16 widget slots and pending keys, then builds the screen for newState. Some cases
     * change newState, for example 14 to 39 and 16 to 13. Cases that call setState recursively
     * also set newState to that value, because the assignment at the end runs after the nested
     * call and would otherwise overwrite its state.
     */
    public void setState(int newState) {
        final byte previous = ThiefMIDlet.state;
        for (int i = 0; i < 16; ++i) {
            ThiefMIDlet.widgets[i] = null;
        }
        System.gc();
        this.takeKeyPress();
        switch (newState) {
            case 0: {
                ThiefMIDlet.display.flashBacklight(8000);
                (ThiefMIDlet.widgets[0] = new TextWidget(this)).setStringRes(0, 1, 0, 176);
                ThiefMIDlet.widgets[0].color = 16777215;
                break;
            }
            case 2: {
                ThiefMIDlet.display.flashBacklight(8000);
                // Resetting stateTicks restarts the 24-tick splash timeout in tick.
                ThiefMIDlet.stateTicks = 0;
                ThiefMIDlet.task.lastTick = 0;
                (ThiefMIDlet.widgets[0] = new TextWidget(this)).setImage(this.createImage(0, 516));
                break;
            }
            case 3: {
                ThiefMIDlet.display.flashBacklight(8000);
                ThiefMIDlet.stateTicks = 0;
                ThiefMIDlet.task.lastTick = 0;
                (ThiefMIDlet.widgets[0] = new TextWidget(this)).setImage(this.createImage(516, 1745));
                break;
            }
            case 4: {
                ThiefMIDlet.display.flashBacklight(8000);
                ThiefMIDlet.stateTicks = 0;
                ThiefMIDlet.task.lastTick = 0;
                // Replaces the blob with /r1. The title image below is built from its first 718
                // bytes, and state 5 reads them again before loading the next blob.
                this.loadResource("/r1", 3279);
                ThiefMIDlet.widgets[0] = new TextWidget(this);
                try {
                    ThiefMIDlet.widgets[0].setImage(Image.createImage("/s1"));
                }
                catch (Exception ex) {}
                ThiefMIDlet.widgets[1] = new TextWidget(this);
                // String 162 with its %N replaced by "1", drawn in white near the bottom.
                ThiefMIDlet.widgets[1].setText(replaceAll(this.getString(162), "%N", "1"), 1, 0, 176);
                ThiefMIDlet.widgets[1].color = 16777215;
                // Builds a 165x52, 4-bit indexed image. The 718 blob bytes are passed as prebuilt
                // data, so buildPng copies them in unchanged.
                final byte[] png = buildPng(165, 52, 4, ThiefMIDlet.resource, 0, 718, this.palette, true, true);
                this.images[0] = this.createImageFromBytes(png, 0, png.length);
                this.images[5] = this.createImage(952, 2327);
                // This sprite is drawn next to every menu entry that buildMenu creates.
                this.images[1] = Thief.spriteImages[13][19];
                this.images[4] = this.createImage(718, 234);
                break;
            }
            case 5: {
                // Runs only on the first entry after the splash. It recolours the title and must
                // rebuild it before /r1 is replaced by /s0, /a0 and the music clips.
                if (previous == 4) {
                    for (int j = 0; j < this.palette.length; j += 3) {
                        if (this.palette[j + 2] != -1) {
                            final byte[] palette = this.palette;
                            final int index = j + 2;
                            // Adds 160 to the third byte; for example 17 becomes 177, stored as
                            // the byte -79.
                            palette[index] += (byte)160;
                        }
                    }
                    final byte[] png = buildPng(165, 52, 4, ThiefMIDlet.resource, 0, 718, this.palette, true, true);
                    this.images[0] = this.createImageFromBytes(png, 0, png.length);
                    this.loadResource("/s0", 1053);
                    this.loadMusic();
                    // The 221-byte /a0 blob holds every menu slice read by later states; the
                    // highest slice, (213, 8), ends exactly at 221.
                    this.loadResource("/a0", 221);
                }
                if (ThiefMIDlet.game != null) {
                    ThiefMIDlet.game.onEnter();
                }
                // Main menu: 15 bytes, so five entries.
                ThiefMIDlet.menu = this.copyBytes(0, 15);
                this.buildMenu();
                break;
            }
            case 6: {
                // When a level is in progress, entry 0 becomes selectable (layout 5) and entry 1
                // leads to state 24.
                ThiefMIDlet.menu = this.copyBytes(123, 12);
                if (ThiefMIDlet.level != 0) {
                    ThiefMIDlet.menu[4] = 24;
                    ThiefMIDlet.menu[2] = 5;
                }
                this.buildMenu();
                break;
            }
            case 7: {
                ThiefMIDlet.menu = this.copyBytes(15, 12);
                int itemCount = 0;
                // Strings 41 and 42 are chosen by the mute bit and inserted at the %N of string
                // 23. buildMenu keeps these pre-built widgets because their slots are no longer
                // null, and overwrites their text only if the entry's text index is not -1.
                final int soundText = ((ThiefMIDlet.options & 0x1) != 0x0) ? 42 : 41;
                final byte[] soundBytes = new byte[ThiefMIDlet.textOffsets[soundText + 1] - ThiefMIDlet.textOffsets[soundText]];
                System.arraycopy(ThiefMIDlet.text, ThiefMIDlet.textOffsets[soundText], soundBytes, 0, soundBytes.length);
                final byte[] firstLine = this.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[23], ThiefMIDlet.textOffsets[24], soundBytes);
                ThiefMIDlet.widgets[2] = new TextWidget(this);
                ThiefMIDlet.widgets[2].setText(new String(firstLine, 0, firstLine.length), 1, 5, 155);
                ThiefMIDlet.widgets[2].image = this.images[1];
                ++itemCount;
                // The second line does the same with bit 0x10 and string 25.
                final int hintText = ((ThiefMIDlet.options & 0x10) != 0x0) ? 42 : 41;
                final byte[] hintBytes = new byte[ThiefMIDlet.textOffsets[hintText + 1] - ThiefMIDlet.textOffsets[hintText]];
                System.arraycopy(ThiefMIDlet.text, ThiefMIDlet.textOffsets[hintText], hintBytes, 0, hintBytes.length);
                final byte[] secondLine = this.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[25], ThiefMIDlet.textOffsets[26], hintBytes);
                ThiefMIDlet.widgets[3] = new TextWidget(this);
                ThiefMIDlet.widgets[3].setText(new String(secondLine, 0, secondLine.length), 1, 5, 155);
                ThiefMIDlet.widgets[3].image = this.images[1];
                ++itemCount;
                this.buildMenu();
                break;
            }
            case 9: {
                ThiefMIDlet.menu = this.copyBytes(27, 15);
                int itemCount = 0;
                // The application name and vendor come from the MIDlet properties and are inserted
                // at %N of strings 61 and 62; the build string below goes into string 63.
                final byte[] nameBytes = this.getAppProperty("MIDlet-Name").getBytes();
                final byte[] nameLine = this.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[61], ThiefMIDlet.textOffsets[62], nameBytes);
                ThiefMIDlet.widgets[2] = new TextWidget(this);
                ThiefMIDlet.widgets[2].setText(new String(nameLine, 0, nameLine.length), 1, 4, 155);
                ++itemCount;
                final byte[] vendorBytes = this.getAppProperty("MIDlet-Vendor").getBytes();
                final byte[] vendorLine = this.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[62], ThiefMIDlet.textOffsets[63], vendorBytes);
                ThiefMIDlet.widgets[3] = new TextWidget(this);
                ThiefMIDlet.widgets[3].setText(new String(vendorLine, 0, vendorLine.length), 1, 4, 155);
                ++itemCount;
                final byte[] versionBytes = "1.3.6 31345 2005-09-13".getBytes();
                final byte[] versionLine = this.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[63], ThiefMIDlet.textOffsets[64], versionBytes);
                ThiefMIDlet.widgets[4] = new TextWidget(this);
                ThiefMIDlet.widgets[4].setText(new String(versionLine, 0, versionLine.length), 1, 4, 155);
                ++itemCount;
                this.buildMenu();
                break;
            }
            case 10: {
                ThiefMIDlet.menu = this.copyBytes(51, 9);
                this.buildMenu();
                break;
            }
            case 11: {
                ThiefMIDlet.menu = this.copyBytes(60, 9);
                this.buildMenu();
                break;
            }
            case 12: {
                ThiefMIDlet.menu = this.copyBytes(69, 9);
                this.buildMenu();
                break;
            }
            case 13: {
                // Gameplay: loads the level data and then its tables on every entry to state 13.
                ThiefMIDlet.game.loadLevel(ThiefMIDlet.level);
                ThiefMIDlet.game.loadTables();
                break;
            }
            case 14: {
                // New game: level 0, totals cleared and saved, then state 39, which tick turns
                // into setState(13) on the next tick.
                ThiefMIDlet.level = 0;
                ThiefMIDlet.levelSelectMode = false;
                this.resetSave();
                this.saveGame();
                newState = 39;
                break;
            }
            case 15: {
                if (ThiefMIDlet.game != null) {
                    ThiefMIDlet.menu = this.copyBytes(150, 15);
                    // isLocked turns entry 1 into layout 6, which is not selectable.
                    if (ThiefMIDlet.game.isLocked()) {
                        ThiefMIDlet.menu[5] = 6;
                    }
                    this.buildMenu();
                    // With slideIn at 0 the pause menu appears without the slide-in animation.
                    ThiefMIDlet.slideIn = 0;
                }
                break;
            }
            case 16: {
                // Assigning 13 here, without calling setState(13), returns to play without
                // reloading the level. States 18 and 19 do the same.
                ThiefMIDlet.game.dispatchState();
                newState = 13;
                break;
            }
            // Level finished. A run from level select reloads the saved progress and returns to
            // the main menu. Finishing level 14 shows screen 26, resets totals and unlocks all
            // levels. Otherwise the next level starts.
            case 17: {
                if (ThiefMIDlet.levelSelectMode) {
                    ThiefMIDlet.levelSelectMode = false;
                    this.loadSave();
                    this.setState(5);
                    newState = 5;
                    break;
                }
                if (this.isComplete()) {
                    this.setState(26);
                    this.resetSave();
                    // At level 14 this gives (14 >> 1) + 1 = 8 unlocked entries.
                    ThiefMIDlet.unlockedLevels = (byte)((ThiefMIDlet.level >> 1) + 1);
                    ThiefMIDlet.level = 0;
                    newState = 26;
                }
                else {
                    final byte reached = (byte)((ThiefMIDlet.level >> 1) + 1);
                    if (reached > ThiefMIDlet.unlockedLevels) {
                        ThiefMIDlet.unlockedLevels = reached;
                    }
                    // Level 2 becomes 4, which is at least 3 and so sets option bit 0x10; level 0
                    // becomes 2 and does not.
                    ThiefMIDlet.level += 2;
                    if (ThiefMIDlet.level >= 3) {
                        ThiefMIDlet.options |= 0x10;
                    }
                    this.setState(13);
                    newState = 13;
                }
                // Saves after either branch, so the advanced level, or level 0 after the last
                // level, is stored.
                this.saveGame();
                break;
            }
            case 18: {
                ThiefMIDlet.game.toggleView();
                newState = 13;
                break;
            }
            case 19: {
                ThiefMIDlet.game.openDialog();
                newState = 13;
                break;
            }
            case 20:
            // Both go through state 39 into a fresh level load: a level-select run starts with
            // cleared totals, any other run with the saved ones.
            case 34: {
                newState = 39;
                if (ThiefMIDlet.levelSelectMode) {
                    this.resetSave();
                    break;
                }
                this.loadSave();
                break;
            }
            case 21: {
                // Back to the main menu, restoring saved progress when leaving a level-select run.
                this.setState(5);
                if (ThiefMIDlet.levelSelectMode) {
                    this.loadSave();
                    ThiefMIDlet.levelSelectMode = false;
                }
                newState = 5;
                break;
            }
            case 22: {
                ThiefMIDlet.menu = this.copyBytes(201, 12);
                this.buildMenu();
                break;
            }
            case 23: {
                if ((ThiefMIDlet.cheatFlags & 0x10) != 0x0) {
                    // Setting unlockedLevels here also changes the value that the next saveGame
                    // stores.
                    ThiefMIDlet.unlockedLevels = 8;
                }
                if (ThiefMIDlet.unlockedLevels == 0) {
                    // With nothing unlocked, a fixed two-entry menu is used.
                    ThiefMIDlet.menu = this.copyBytes(135, 6);
                }
                else {
                    // One selectable entry per unlocked level, with target -1 so tick state 23
                    // turns the chosen index into a level. A last entry returns to state 6. For
                    // example, 3 unlocked levels give a 12-byte menu of four entries.
                    final byte[] levelNames = this.copyBytes(213, 8);
                    ThiefMIDlet.menu = new byte[3 * (ThiefMIDlet.unlockedLevels + 1)];
                    for (int l = 0; l < ThiefMIDlet.unlockedLevels; ++l) {
                        ThiefMIDlet.menu[3 * l] = levelNames[l];
                        ThiefMIDlet.menu[3 * l + 1] = -1;
                        ThiefMIDlet.menu[3 * l + 2] = 5;
                    }
                    ThiefMIDlet.menu[3 * ThiefMIDlet.unlockedLevels] = 20;
                    ThiefMIDlet.menu[3 * ThiefMIDlet.unlockedLevels + 1] = 6;
                    ThiefMIDlet.menu[3 * ThiefMIDlet.unlockedLevels + 2] = 5;
                }
                this.buildMenu();
                break;
            }
            case 24: {
                // With no level in progress, play starts directly.
                if (ThiefMIDlet.level == 0) {
                    ThiefMIDlet.levelSelectMode = false;
                    this.setState(13);
                    newState = 13;
                    break;
                }
                ThiefMIDlet.menu = this.copyBytes(141, 9);
                this.buildMenu();
                break;
            }
            case 25: {
                ThiefMIDlet.menu = this.copyBytes(174, 9);
                this.buildMenu();
                break;
            }
            case 26: {
                ThiefMIDlet.menu = this.copyBytes(183, 6);
                this.buildMenu();
                break;
            }
            case 29: {
                ThiefMIDlet.menu = this.copyBytes(42, 9);
                this.buildMenu();
                break;
            }
            case 30: {
                ThiefMIDlet.menu = this.copyBytes(78, 27);
                this.buildMenu();
                break;
            }
            case 31: {
                ThiefMIDlet.menu = this.copyBytes(105, 9);
                this.buildMenu();
                break;
            }
            case 33: {
                ThiefMIDlet.menu = this.copyBytes(114, 9);
                this.buildMenu();
                break;
            }
            case 36: {
                ThiefMIDlet.menu = this.copyBytes(189, 6);
                this.buildMenu();
                break;
            }
            case 37: {
                this.loadSave();
                ThiefMIDlet.menu = this.copyBytes(195, 6);
                // Picks the heading by level band: 0-3, 4-7, 8-11, 12-14. buildMenu reads these
                // bytes with & 0xFF, so -98 to -95 become strings 158 to 161; level 6, for
                // example, shows string 159. Higher levels keep the blob's byte.
                if (ThiefMIDlet.level < 4) {
                    ThiefMIDlet.menu[0] = -98;
                }
                else if (ThiefMIDlet.level < 8) {
                    ThiefMIDlet.menu[0] = -97;
                }
                else if (ThiefMIDlet.level < 12) {
                    ThiefMIDlet.menu[0] = -96;
                }
                else if (ThiefMIDlet.level <= 14) {
                    ThiefMIDlet.menu[0] = -95;
                }
                this.buildMenu();
                break;
            }
            case 40: {
                ThiefMIDlet.menu = this.copyBytes(165, 9);
                // States 40 and 41 share one slice and differ only in entry 1's target, 20 or 21.
                ThiefMIDlet.menu[4] = 20;
                this.buildMenu();
                break;
            }
            case 41: {
                ThiefMIDlet.menu = this.copyBytes(165, 9);
                ThiefMIDlet.menu[4] = 21;
                this.buildMenu();
                break;
            }
            default: {
                break;
            }
        }
        // Written last, so a state redirected by a case replaces the one requested.
        ThiefMIDlet.state = (byte)newState;
    }
    
    /**
     * Starts a run with 3 ammo and empty totals; it is not saved until saveGame runs.
     */
    public void resetSave() {
        Thief.ammo = 3;
        for (int i = 0; i < Thief.amounts.length; ++i) {
            Thief.amounts[i] = 0;
        }
        Thief.money = 0;
        Thief.loot = 0;
    }
    
    // Menu entries are triples: text index, target state (-1 = select in place), layout flags
    public void buildMenu() {
        int index = 0;
        for (int i = 0; i < ThiefMIDlet.menu.length; i += 3) {
            // Keeps widgets that setState prepared for this menu, such as the options and about
            // lines.
            if (ThiefMIDlet.widgets[index + 2] == null) {
                (ThiefMIDlet.widgets[index + 2] = new TextWidget(this)).image = this.images[1];
            }
            // Low nibble of the flags: 4 is a label, 5 a selectable entry, 6 a non-selectable
            // entry. Any other value leaves the widget blank.
            switch (ThiefMIDlet.menu[i + 2] & 0xF) {
                case 4: {
                    if (ThiefMIDlet.menu[i] != -1) {
                        ThiefMIDlet.widgets[index + 2].setStringRes(ThiefMIDlet.menu[i] & 0xFF, 1, ThiefMIDlet.menu[i + 2] & 0xF, 159);
                    }
                    break;
                }
                case 5: {
                    if (ThiefMIDlet.menu[i] != -1) {
                        // Full-width selectable entries wrap at 155 px, and entries with a column
                        // flag at 73 px. For example, flags 0x25 mean layout 5 with width 73.
                        ThiefMIDlet.widgets[index + 2].setStringRes(ThiefMIDlet.menu[i] & 0xFF, 1, ThiefMIDlet.menu[i + 2] & 0xF, ((0 == (ThiefMIDlet.menu[i + 2] & 0xF0)) ? 159 : 77) - 4);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (ThiefMIDlet.menu[i] != -1) {
                        ThiefMIDlet.widgets[index + 2].setStringRes(ThiefMIDlet.menu[i] & 0xFF, 1, ThiefMIDlet.menu[i + 2] & 0xF, 155);
                        break;
                    }
                    break;
                }
            }
            ++index;
        }
        ThiefMIDlet.menuHeight = 2;
        index = 0;
        for (int j = 0; j < ThiefMIDlet.menu.length; j += 3) {
            // Entries flagged 0x10 share the row of the next entry and add no height; paint draws
            // 0x20 entries 85 px to the right.
            if ((ThiefMIDlet.menu[j + 2] & 0xF0) != 0x10) {
                ThiefMIDlet.menuHeight += ThiefMIDlet.widgets[index + 2].getHeight() + 2;
            }
            ++index;
        }
        // Too tall for the visible area: add a scrollbar track and thumb
        if (ThiefMIDlet.menuHeight > 139) {
            (ThiefMIDlet.widgets[0] = new TextWidget(this)).align = 7;
            ThiefMIDlet.widgets[0].height = 139;
            ThiefMIDlet.widgets[1] = new TextWidget(this);
            ThiefMIDlet.widgets[1].align = 8;
            // Thumb height shrinks as the menu grows. For menuHeight 200: 15290 / 200 = 76, 76 * 3
            // >> 2 = 57, plus 5 gives 62.
            ThiefMIDlet.widgets[1].height = (15290 / ThiefMIDlet.menuHeight * 3 >> 2) + 5;
        }
        // Each rebuilt menu starts at the top with nothing selected, and slides in from 16.
        ThiefMIDlet.scrollPos = 0;
        ThiefMIDlet.scrollTarget = 0;
        ThiefMIDlet.selected = -1;
        ThiefMIDlet.menuColumn = 0;
        ThiefMIDlet.slideIn = 16;
        ThiefMIDlet.slideOut = 0;
    }
    
    public void paint(Graphics graphics) {
        if (ThiefMIDlet.paused) {
            ThiefMIDlet.display.flashBacklight(8000);
            return;
        }
        while (ThiefMIDlet.paintLocked || ThiefMIDlet.painting) {
            try {
                ThiefMIDlet.display.flashBacklight(8000);
                Thread.sleep(5L);
            }
            catch (Exception ex) {}
        }
        ThiefMIDlet.painting = true;
        // Full-screen clip; the menu branch narrows it later.
        this.setClipRect(graphics, 0, 0, 176, 204);
        Thief.randomBelow(2);
        switch (ThiefMIDlet.state) {
            case 0: {
                if (ThiefMIDlet.widgets[0] != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    ThiefMIDlet.widgets[0].paint(graphics, 176 - ThiefMIDlet.widgets[0].width >> 1, 204 - ThiefMIDlet.widgets[0].getHeight() - 20 >> 1);
                    // The bar frame sits below the label and is 80x16; the fill grows to 77 *
                    // progress / 100 px.
                    graphics.drawRect(48, 204 + ThiefMIDlet.widgets[0].getHeight() - 16 >> 1, 80, 16);
                    graphics.fillRect(50, (204 + ThiefMIDlet.widgets[0].getHeight() - 16 >> 1) + 2, 77 * this.progress / 100, 13);
                    // Clearing the slot tells showProgress that this frame has been drawn.
                    ThiefMIDlet.widgets[0] = null;
                    ThiefMIDlet.display.flashBacklight(8000);
                    graphics.setColor(0);
                    final long freeMemory = Runtime.getRuntime().freeMemory();
                    graphics.drawString(new StringBuffer().append("").append(freeMemory).toString(), 0, 0, 20);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // State 3 uses a white background, state 2 its own colour, and the others black.
                graphics.setColor((ThiefMIDlet.state == 3) ? 16777215 : ((ThiefMIDlet.state == 2) ? 6697864 : 0));
                graphics.fillRect(0, 0, 176, 204);
                if (ThiefMIDlet.widgets[0] != null) {
                    final int y = 204 - ThiefMIDlet.widgets[0].getHeight() >> 1;
                    int shift = 0;
                    if (ThiefMIDlet.state == 4) {
                        shift = 18;
                    }
                    // Centres the splash widget; state 4 moves it down 18 px to make room for the
                    // title image above.
                    ThiefMIDlet.widgets[0].paint(graphics, 176 - ThiefMIDlet.widgets[0].width >> 1, y + shift);
                }
                if (this.images[0] != null) {
                    graphics.drawImage(this.images[0], 176 - this.images[0].getWidth() >> 1, 3, 20);
                }
                if (ThiefMIDlet.state == 4) {
                    ThiefMIDlet.widgets[1].paint(graphics, 176 - ThiefMIDlet.widgets[1].width >> 1, 204 - ThiefMIDlet.widgets[1].getHeight() - 2);
                    break;
                }
                break;
            }
            case 13: {
                ThiefMIDlet.game.drawScene(graphics);
                break;
            }
            case 38:
            case 39: {
                break;
            }
            default: {
                // The pause menu and states 40 and 41 are drawn over the game's screen; other
                // menus use a plain background with a title image.
                if (ThiefMIDlet.state == 15 || ThiefMIDlet.state == 40 || ThiefMIDlet.state == 41) {
                    graphics.setColor(4437);
                    graphics.fillRect(0, 0, 176, 204);
                    ThiefMIDlet.game.paintScreen(graphics);
                }
                else {
                    graphics.setColor(1052696);
                    graphics.fillRect(0, 0, 176, 204);
                    if (ThiefMIDlet.state == 26 || ThiefMIDlet.state == 36) {
                        if (this.images[5] != null) {
                            graphics.drawImage(this.images[5], 176 - this.images[5].getWidth() >> 1, 10, 20);
                        }
                    }
                    else if (this.images[0] != null) {
                        graphics.drawImage(this.images[0], 176 - this.images[0].getWidth() >> 1, 3, 20);
                    }
                }
                // Items start 8 px in without a scrollbar and 4 px in with one.
                int left = 4;
                if (ThiefMIDlet.widgets[0] == null) {
                    left += 4;
                }
                // Keeps scrollPos within 0 .. menuHeight - 1 before it is used for layout.
                if (ThiefMIDlet.scrollPos < 0) {
                    ThiefMIDlet.scrollPos = 0;
                }
                else if (ThiefMIDlet.scrollPos >= ThiefMIDlet.menuHeight) {
                    ThiefMIDlet.scrollPos = ThiefMIDlet.menuHeight - 1;
                }
                int top;
                if (ThiefMIDlet.menuHeight > 139) {
                    final int overflow = ThiefMIDlet.menuHeight - 139;
                    // Maps the scroll range onto the hidden height. widgets[menu.length / 3 + 1]
                    // is the last entry. With menuHeight 200 and a last entry 20 px high, overflow
                    // is 61 and the divisor 173, so scrollPos 100 gives offset 35 and top 30.
                    int offset = ThiefMIDlet.scrollPos * overflow / (ThiefMIDlet.menuHeight - ThiefMIDlet.widgets[ThiefMIDlet.menu.length / 3 + 1].getHeight() - 7);
                    if (offset > overflow) {
                        offset = overflow;
                    }
                    top = 65 - offset;
                }
                else {
                    // Short menus are centred in the 139-px area; menuHeight 99 gives margin 20
                    // and top 85.
                    final int margin = 139 - ThiefMIDlet.menuHeight >> 1;
                    top = 65 + margin;
                }
                this.setClipRect(graphics, 0, 65, 176, 139);
                // Items slide in and out from alternating sides
                int direction = -1;
                ThiefMIDlet.selected = -1;
                int index = 0;
                int y = 2;
                for (int i = 0; i < ThiefMIDlet.menu.length; i += 3) {
                    int slide = 0;
                    if (ThiefMIDlet.slideIn != 0) {
                        // Lower rows start further off-screen, and the subtracted term grows as
                        // slideIn falls, so rows arrive top first. At slideIn 16 every row is at
                        // least 176 px away; at 2 a row within about 104 px of the area top is in
                        // place. Slide-out measures from the bottom instead, so the bottom rows
                        // leave first.
                        slide = (y + top - 65) * 176 / 139 - ((8 - ThiefMIDlet.slideIn) * 176 >> 3);
                    }
                    else if (ThiefMIDlet.slideOut != 0) {
                        slide = (204 - y - top) * 176 / 139 - ((8 - ThiefMIDlet.slideOut) * 176 >> 3);
                    }
                    if (slide < 0) {
                        slide = 0;
                    }
                    // Each row comes from the opposite side to the one before; a 0x10 entry shares
                    // its side with the entry after it.
                    int x = slide * direction;
                    if ((ThiefMIDlet.menu[i + 2] & 0xF0) != 0x10) {
                        direction = -direction;
                    }
                    if ((ThiefMIDlet.menu[i + 2] & 0xF0) == 0x20) {
                        x += 85;
                    }
                    ThiefMIDlet.widgets[index + 2].paint(graphics, left + x + ((ThiefMIDlet.widgets[index + 2].align == 1) ? (155 - ThiefMIDlet.widgets[index + 2].width >> 1) : 0), y + top);
                    // Picks the last selectable entry whose top is at or above scrollPos, or the
                    // first one if none is yet chosen. With menuColumn 0, entries flagged 0x10 are
                    // skipped; with 1, entries flagged 0x20 are skipped.
                    if ((ThiefMIDlet.scrollPos >= y || ThiefMIDlet.selected == -1) && (ThiefMIDlet.menu[i + 2] & 0xF) == 0x5) {
                        final int column = ThiefMIDlet.menu[i + 2] & 0xF0;
                        if ((ThiefMIDlet.menuColumn == 1 && column != 32) || (ThiefMIDlet.menuColumn == 0 && column != 16)) {
                            ThiefMIDlet.selected = index;
                            ThiefMIDlet.selectedY = y;
                        }
                    }
                    if ((ThiefMIDlet.menu[i + 2] & 0xF0) != 0x10) {
                        y += ThiefMIDlet.widgets[index + 2].getHeight() + 2;
                    }
                    ++index;
                }
                int item = 0;
                for (int j = 0; j < ThiefMIDlet.menu.length; j += 3) {
                    ThiefMIDlet.widgets[item + 2].highlighted = (ThiefMIDlet.selected == item);
                    ++item;
                }
                if (ThiefMIDlet.widgets[0] != null) {
                    // The scrollbar moves right by up to 9 px while the menu slides.
                    final int barShift = (ThiefMIDlet.slideIn + ThiefMIDlet.slideOut) * 9 >> 4;
                    ThiefMIDlet.widgets[0].paint(graphics, 167 + barShift, 65);
                    int track = 115 - ThiefMIDlet.widgets[1].getHeight();
                    // Positions the thumb in proportion to scrollPos over the 115-px track minus
                    // its own height, clamped to the track's end.
                    int thumb = ThiefMIDlet.scrollPos * track / (ThiefMIDlet.menuHeight - ThiefMIDlet.widgets[ThiefMIDlet.menu.length / 3 + 1].getHeight() - 4 - 3);
                    if (thumb > track) {
                        thumb = track;
                    }
                    ThiefMIDlet.widgets[1].paint(graphics, 167 + barShift, 77 + thumb);
                    break;
                }
                break;
            }
        }
        ThiefMIDlet.painting = false;
    }
    
    /**
     * Advances the current state once per timer tick; nothing happens while paused.
     */
    public void tick() {
        if (ThiefMIDlet.paused) {
            return;
        }
        // 64 ticks of 125 ms make 8 s, less than the 8.5 s flash, so the backlight is renewed
        // before it ends.
        if ((++ThiefMIDlet.frameCount & 0x3F) == 0x0) {
            ThiefMIDlet.display.flashBacklight(8500);
        }
        ++ThiefMIDlet.stateTicks;
        switch (ThiefMIDlet.state) {
            case 0: {
                // Waits two ticks so the first loading frame appears before the heavy loading
                // starts.
                if (ThiefMIDlet.stateTicks < 2) {
                    break;
                }
                // The key map comes from /r0 and must be loaded before saveGame will write.
                ThiefMIDlet.keyMap = this.copyBytes(68647, 11);
                this.showProgress(2);
                final long freeMemory = Runtime.getRuntime().freeMemory();
                System.out.println(new StringBuffer().append(freeMemory / 1024L).append("k").toString());
                ThiefMIDlet.game.loadImages();
                this.showProgress(75);
                System.gc();
                this.loadSave();
                ThiefMIDlet.task.lastTick = 0;
                this.loadText(true);
                this.showProgress(100);
                System.gc();
                final long freeAfterLoad = Runtime.getRuntime().freeMemory();
                System.out.println(new StringBuffer().append(freeAfterLoad / 1024L).append("k").toString());
                // Progress goes 2, 75, then 80 to 95 from the text load, then 100, before the
                // first splash.
                this.setState(2);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // Each splash lasts 24 ticks, about 3 s, or until any key is pressed; state 4 is
                // followed by the main menu, state 5.
                if (ThiefMIDlet.stateTicks <= 24 && this.takeKeyPress() == -1) {
                    break;
                }
                this.setState(ThiefMIDlet.state + 1);
                break;
            }
            case 7: {
                final int choice = this.handleInput();
                if (choice != -1) {
                    int index = 0;
                    if (choice == index) {
                        // Entry 0 toggles mute and bit 0x2 together, and entry 1 toggles bit 0x10.
                        // Each sets its own target to 7 and starts a slide-out, so the screen is
                        // rebuilt with the new labels, and saves the change.
                        if ((ThiefMIDlet.options & 0x1) != 0x0) {
                            ThiefMIDlet.options &= ~2;
                            ThiefMIDlet.options &= ~1;
                        }
                        else {
                            ThiefMIDlet.options |= 2;
                            ThiefMIDlet.options |= 1;
                        }
                        ThiefMIDlet.menu[choice * 3 + 1] = 7;
                        ThiefMIDlet.slideOut = 2;
                        this.saveGame();
                    }
                    ++index;
                    if (choice == index) {
                        if ((ThiefMIDlet.options & 0x10) != 0x0) {
                            ThiefMIDlet.options &= ~0x10;
                        }
                        else {
                            ThiefMIDlet.options |= 0x10;
                        }
                        ThiefMIDlet.menu[choice * 3 + 1] = 7;
                        ThiefMIDlet.slideOut = 2;
                        this.saveGame();
                    }
                }
                break;
            }
            case 9: {
                // checkCombo returns row + 1, so combo is the matched row. Row 4, for example,
                // flips bit 0x10. Mute is lifted only long enough to play clip 3 as confirmation.
                final int combo = this.checkCombo() - 1;
                if (combo != -1) {
                    final byte savedOptions = ThiefMIDlet.options;
                    ThiefMIDlet.options &= ~1;
                    this.playMusic(3);
                    ThiefMIDlet.options = savedOptions;
                    ThiefMIDlet.cheatFlags ^= 1 << combo;
                    this.saveGame();
                }
                this.handleInput();
                break;
            }
            case 13: {
                ThiefMIDlet.game.update();
                break;
            }
            case 15: {
                if (this.handleInput() == 0) {
                    // Resumes play without setState, so the level is not reloaded; the select
                    // press is dropped so the game does not see it.
                    ThiefMIDlet.state = 13;
                    this.takeKeyPress();
                    break;
                }
                break;
            }
            case 23: {
                final int choice = this.handleInput();
                if (choice != -1) {
                    // Choice n selects level 2n; for example, choice 2 gives level 4. Totals are
                    // cleared, and levelSelectMode makes finishing return to the main menu.
                    ThiefMIDlet.level = (byte)((choice + 1) * 2 - 2);
                    ThiefMIDlet.levelSelectMode = true;
                    this.resetSave();
                    this.setState(13);
                    break;
                }
                break;
            }
            case 25: {
                final int choice = this.handleInput();
                if (choice != -1) {
                    // Entry 1 deletes the store and clears every saved value in memory; either
                    // choice then returns to the options screen.
                    if (choice == 1) {
                        try {
                            RecordStore.deleteRecordStore("Thief1");
                        }
                        catch (Exception ex) {}
                        ThiefMIDlet.options = 0;
                        ThiefMIDlet.cheatFlags = 0;
                        ThiefMIDlet.unlockedLevels = 0;
                        ThiefMIDlet.level = 0;
                        this.resetSave();
                    }
                    this.setState(7);
                    break;
                }
                break;
            }
            case 36: {
                this.handleInput();
                // handleInput changes the state only when the slide-out completes, so the bit is
                // set once the screen is left.
                if (ThiefMIDlet.state != 36) {
                    ThiefMIDlet.options |= 0x20;
                    break;
                }
                break;
            }
            case 38: {
                this.destroyApp(true);
                return;
            }
            case 39: {
                // State 39 is a one-tick step into a full level load.
                this.setState(13);
                break;
            }
            default: {
                this.handleInput();
                break;
            }
        }
    }
    
    /**
     * Returns the index of a selected entry whose target is -1. An entry with a target starts the
     * slide-out instead and the call returns -1. Keys are ignored while either slide runs.
     */
    public int handleInput() {
        int result = -1;
        ThiefMIDlet.inputTicks += 2;
        if (ThiefMIDlet.slideIn != 0) {
            ThiefMIDlet.slideIn -= 2;
        }
        else if (ThiefMIDlet.slideOut != 0) {
            ThiefMIDlet.slideOut += 2;
            if (ThiefMIDlet.slideOut == 16) {
                // Uses the selection made when the slide started; setState then clears it and
                // rebuilds the screen.
                this.setState(ThiefMIDlet.menu[ThiefMIDlet.selected * 3 + 1]);
            }
        }
        else {
            // Select is keyMap[4] or key index 16 or 18; it plays clip 9 as a click.
            if ((ThiefMIDlet.keys[ThiefMIDlet.keyMap[4]] || ThiefMIDlet.keys[16] || ThiefMIDlet.keys[18]) && ThiefMIDlet.selected != -1) {
                if (ThiefMIDlet.menu[ThiefMIDlet.selected * 3 + 1] != -1) {
                    ThiefMIDlet.slideOut = 2;
                }
                else {
                    result = ThiefMIDlet.selected;
                }
                this.playMusic(9);
                return result;
            }
            // Up gives -1 and down +1; pressing both gives 0.
            final int direction = ((ThiefMIDlet.keys[ThiefMIDlet.keyMap[0]] || ThiefMIDlet.keys[12]) ? -1 : 0) + ((ThiefMIDlet.keys[ThiefMIDlet.keyMap[1]] || ThiefMIDlet.keys[13]) ? 1 : 0);
            if (direction != 0) {
                boolean found = false;
                // Jump to the next selectable item if it is close enough, else just scroll
                if (ThiefMIDlet.selected != -1 && ThiefMIDlet.scrollPos >= ThiefMIDlet.selectedY - 16 && ThiefMIDlet.scrollPos <= ThiefMIDlet.selectedY + ThiefMIDlet.widgets[ThiefMIDlet.selected + 2].getHeight() + 18) {
                    int y = ThiefMIDlet.selectedY;
                    int index = ThiefMIDlet.selected;
                    // Walks from the selected entry in the key's direction, adding or removing
                    // entry heights, within 102 px of selectedY, until it finds a selectable entry
                    // on another row.
                    while (index >= 0 && index < ThiefMIDlet.menu.length / 3 && !found && y > ThiefMIDlet.selectedY - 102 && y < ThiefMIDlet.selectedY + 102) {
                        if (direction == -1) {
                            if ((ThiefMIDlet.menu[index * 3 + 2] & 0xF0) != 0x20) {
                                y -= ThiefMIDlet.widgets[index + 2].getHeight() + 2;
                            }
                        }
                        else if ((ThiefMIDlet.menu[index * 3 + 2] & 0xF0) != 0x10) {
                            y += ThiefMIDlet.widgets[index + 2].getHeight() + 2;
                        }
                        index += direction;
                        if (index < 0 || index >= ThiefMIDlet.menu.length / 3 || found || y <= ThiefMIDlet.selectedY - 102 || y >= ThiefMIDlet.selectedY + 102) {
                            continue;
                        }
                        found = ((ThiefMIDlet.menu[index * 3 + 2] & 0xF) == 0x5 && y != ThiefMIDlet.selectedY);
                    }
                    if (found) {
                        // Scrolling to that entry's top makes paint select it. playMusic ignores
                        // request 8, so nothing plays.
                        ThiefMIDlet.scrollTarget = y;
                        this.playMusic(8);
                    }
                }
                if (!found) {
                    // With no close entry, the key scrolls 12 px.
                    ThiefMIDlet.scrollTarget = ThiefMIDlet.scrollPos + direction * 12;
                }
            }
            // Moves at most 12 px per call; from 0 toward 30 the position goes 12, 24, then 30.
            if (ThiefMIDlet.scrollTarget > ThiefMIDlet.scrollPos) {
                if (ThiefMIDlet.scrollTarget > ThiefMIDlet.scrollPos + 12) {
                    ThiefMIDlet.scrollPos += 12;
                }
                else {
                    ThiefMIDlet.scrollPos = ThiefMIDlet.scrollTarget;
                }
            }
            else if (ThiefMIDlet.scrollTarget < ThiefMIDlet.scrollPos) {
                if (ThiefMIDlet.scrollTarget < ThiefMIDlet.scrollPos - 12) {
                    ThiefMIDlet.scrollPos -= 12;
                }
                else {
                    ThiefMIDlet.scrollPos = ThiefMIDlet.scrollTarget;
                }
            }
            if (ThiefMIDlet.keys[ThiefMIDlet.keyMap[2]] || ThiefMIDlet.keys[14]) {
                ThiefMIDlet.menuColumn = 1;
            }
            if (ThiefMIDlet.keys[ThiefMIDlet.keyMap[3]] || ThiefMIDlet.keys[15]) {
                ThiefMIDlet.menuColumn = 0;
            }
        }
        return -1;
    }
    
    /**
     * Decodes an image stored at the given offset of the current blob.
     */
    public Image createImage(final int offset, final int length) {
        return Image.createImage(this.copyBytes(offset, length), 0, length);
    }
    
    /**
     * Fresh copy of a blob slice; an offset or length past the blob throws.
     */
    public byte[] copyBytes(final int offset, final int length) {
        final byte[] array = new byte[length];
        System.arraycopy(ThiefMIDlet.resource, offset, array, 0, length);
        return array;
    }
    
    /**
     * Reads big-endian ints; the length should be a multiple of 4. For example, bytes 00 00 01 02
     * give 258.
     */
    public int[] readInts(final int offset, final int length) {
        final byte[] bytes = this.copyBytes(offset, length);
        final int[] array = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            array[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8) + (bytes[i + 3] & 0xFF);
        }
        return array;
    }
    
    /**
     * Reads a count byte, then that many arrays, each with a one-byte length prefix. Lengths are
     * signed bytes, so each array holds at most 127 bytes.
     */
    public byte[][] readByteArrays(int offset, final int length) {
        final byte[][] array = new byte[ThiefMIDlet.resource[offset++]][];
        for (int j = 0; j < array.length; ++j) {
            final byte size = ThiefMIDlet.resource[offset++];
            array[j] = this.copyBytes(offset, size);
            offset += size;
        }
        return array;
    }
    
    public Image createImageFromBytes(final byte[] array, final int offset, final int length) {
        final Image image = Image.createImage(array, offset, length);
        System.gc();
        return image;
    }
    
    /**
     * Clamps a rectangle to the 176x204 screen, on one side per axis. For example, x = -10 with
     * width 50 becomes x = 0 with width 40.
     */
    public void setClipRect(final Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        else if (x + width > 176) {
            width = 176 - x;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        else if (y + height > 204) {
            height = 204 - y;
        }
        graphics.setClip(x, y, width, height);
    }
    
    /**
     * Converts string i's bytes with the platform default encoding.
     */
    public String getString(final int index) {
        final byte[] array = new byte[ThiefMIDlet.textOffsets[index + 1] - ThiefMIDlet.textOffsets[index]];
        System.arraycopy(ThiefMIDlet.text, ThiefMIDlet.textOffsets[index], array, 0, array.length);
        return new String(array, 0, array.length);
    }
    
    // Copies source[start..end) and replaces "%N" with value
    public byte[] replacePlaceholder(final byte[] source, final int start, final int end, final byte[] value) {
        final int length = end - start;
        // Sizes the result for exactly one two-byte placeholder. For example, 9 source bytes with
        // a two-byte value give 9 bytes.
        final byte[] result = new byte[length - 2 + value.length];
        int pos = 0;
        for (int i = 0; i < length; ++i) {
            if (i != length - 1 && source[start + i] == 37 && source[start + i + 1] == 78) {
                System.arraycopy(value, 0, result, pos, value.length);
                pos += value.length;
                ++i;
            }
            else {
                result[pos++] = source[start + i];
            }
        }
        return result;
    }
    
    /**
     * Replaces each occurrence in turn; for example, "%N of %N" with "1" gives "1 of 1".
     */
    public static String replaceAll(String string, final String pattern, final String replacement) {
        int index;
        do {
            index = string.indexOf(pattern);
            if (index >= 0) {
                string = new StringBuffer().append(string.substring(0, index)).append(replacement).append(string.substring(index + pattern.length())).toString();
            }
        } while (index >= 0);
        return string;
    }
    
    // Replaces "%K<digit>" with the character of the mapped key
    public char[] replaceKeys(final char[] chars) {
        char[] result = chars;
        for (int i = 0; i < result.length; ++i) {
            // Each match shrinks the array by two. For example, "Press %K4" becomes "Press " plus
            // keyChars at keyMap[4]. The scan continues in the new array from the same index.
            if (i < result.length - 2 && result[i] == '%' && result[i + 1] == 'K') {
                final char[] replaced = new char[result.length - 2];
                if (i != 0) {
                    System.arraycopy(result, 0, replaced, 0, i);
                }
                replaced[i] = this.keyChars.charAt(ThiefMIDlet.keyMap[result[i + 2] - '0']);
                if (i != result.length - 3) {
                    System.arraycopy(result, i + 3, replaced, i + 1, result.length - i - 3);
                }
                result = replaced;
            }
        }
        return result;
    }
    
    // Returns 1 + the index of the cheat code matching the last six keys, or 0
    public int checkCombo() {
        // Copies the last six keys, oldest first, walking backward from keyHistoryPos.
        int pos = this.keyHistoryPos;
        for (int i = 0; i < 6; ++i) {
            this.recentKeys[6 - i - 1] = this.keyHistory[pos];
            if (--pos < 0) {
                pos = this.keyHistory.length - 1;
            }
        }
        int match = 0;
        for (int j = 0; j < ThiefMIDlet.CHEAT_CODES.length; ++j) {
            match = j + 1;
            for (int k = 0; k < 6; ++k) {
                if (this.recentKeys[k] != ThiefMIDlet.CHEAT_CODES[j][k]) {
                    match = 0;
                    break;
                }
            }
            if (match != 0) {
                break;
            }
        }
        // Clearing the history stops the same sequence from matching again on the next tick.
        if (match != 0) {
            for (int l = 0; l < 6; ++l) {
                this.keyHistory[l] = -1;
            }
        }
        return match;
    }
    
    // Builds an indexed-colour PNG in memory; without prebuiltData the pixels are stored in an uncompressed zlib block
    public static byte[] buildPng(final int width, final int height, final int bitDepth, final byte[] data, final int dataOffset, final int dataLength, final byte[] paletteData, final boolean transparent, final boolean prebuiltData) {
        // Bytes per row, rounded up. For 165 pixels at 4 bits, (660 + 7) >> 3 = 83, so imageSize =
        // (83 + 1) * 52 = 4368.
        final int rowBytes = width * bitDepth + 7 >> 3;
        final int imageSize = (rowBytes + 1) * height;
        final byte[] png = new byte[69 + (prebuiltData ? dataLength : (imageSize + 11)) + paletteData.length + (transparent ? 13 : 0)];
        System.arraycopy(ThiefMIDlet.PNG_HEADER, 0, png, 0, 29);
        // Writes width and height into the header chunk as 16-bit big-endian values, then the bit
        // depth.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bitDepth;
        // Computes the header CRC over its type and 13 data bytes (17 bytes ending at 29), then
        // writes the palette chunk's length and type.
        int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), paletteData.length), 1347179589);
        System.arraycopy(paletteData, 0, png, pos, paletteData.length);
        pos += paletteData.length;
        int chunkEnd = writeInt(png, pos, crc32(png, pos, paletteData.length + 4));
        if (transparent) {
            System.arraycopy(ThiefMIDlet.PNG_TRNS, 0, png, chunkEnd, 13);
            chunkEnd += 13;
        }
        int end;
        if (prebuiltData) {
            // Prebuilt bytes are copied unchanged between the transparency chunk and the end
            // chunk, so they must already carry their own chunk framing and CRCs.
            System.arraycopy(data, dataOffset, png, chunkEnd, dataLength);
            end = chunkEnd + dataLength;
        }
        else {
            int dataPos = writeInt(png, writeInt(png, chunkEnd, imageSize + 11), 1229209940);
            // Writes the two-byte zlib header, then a single stored block: a final-block flag, the
            // length in little-endian, and its ones' complement. A stored block holds at most
            // 65535 bytes.
            png[dataPos++] = 120;
            png[dataPos++] = (byte)218;
            png[dataPos++] = 1;
            png[dataPos++] = (byte)imageSize;
            png[dataPos++] = (byte)(imageSize >> 8);
            png[dataPos++] = (byte)(~imageSize);
            png[dataPos++] = (byte)(~imageSize >> 8);
            for (int i = 0; i < height; ++i) {
                // Each row starts with filter byte 0, so its pixels are stored as they are.
                png[dataPos++] = 0;
                System.arraycopy(data, dataOffset + i * rowBytes, png, dataPos, rowBytes);
                dataPos += rowBytes;
            }
            // Adler-32 covers only the raw rows. The chunk CRC covers the type (4), zlib header
            // (2), block header (5), rows and checksum (4), so it spans 15 + imageSize bytes.
            dataPos = writeInt(png, dataPos, adler32(png, dataPos, imageSize));
            end = writeInt(png, dataPos, crc32(png, dataPos, 15 + imageSize));
        }
        System.arraycopy(ThiefMIDlet.PNG_IEND, 0, png, end, 12);
        return png;
    }
    
    /**
     * Big-endian store; returns the position after the four bytes so calls can be chained.
     */
    public static int writeInt(final byte[] array, int pos, final int value) {
        array[pos++] = (byte)(value >> 24);
        array[pos++] = (byte)(value >> 16);
        array[pos++] = (byte)(value >> 8);
        array[pos++] = (byte)value;
        return pos;
    }
    
    // CRC-32 of the length bytes that end at position end
    public static int crc32(final byte[] array, final int end, final int length) {
        // Bitwise CRC-32 with the reflected polynomial and no lookup table: the register starts at
        // all ones and the result is inverted.
        int crc = -1;
        final int start = end - length;
        for (int i = start; i < end; ++i) {
            int j = (crc ^ array[i]) & 0xFF;
            for (int k = 0; k < 8; ++k) {
                if ((j & 0x1) == 0x1) {
                    j = (0xEDB88320 ^ j >>> 1);
                }
                else {
                    j >>>= 1;
                }
            }
            crc = (j ^ crc >>> 8);
        }
        return ~crc;
    }
    
    // Adler-32 of the length bytes that end at position end
    public static int adler32(final byte[] array, final int end, final int length) {
        // sum1 starts at 1 and both sums are kept modulo 65521. A single byte 0x61 gives sum1 = 98
        // and sum2 = 98, so the result is (98 << 16) + 98.
        int sum1 = 1;
        int sum2 = 0;
        final int start = end - length;
        for (int i = start; i < end; ++i) {
            sum1 = (sum1 + (array[i] & 0xFF)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }
        return (sum2 << 16) + sum1;
    }
    
    static {
        PNG_HEADER = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
        PNG_IEND = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        PNG_TRNS = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        CHEAT_CODES = new int[][] { { 7, 8, 3, 8, 3, 0 }, { 7, 8, 3, 8, 3, 1 }, { 7, 8, 3, 8, 3, 2 }, { 7, 8, 3, 8, 3, 3 }, { 7, 8, 3, 8, 3, 4 }, { 7, 8, 3, 8, 3, 5 }, { 7, 8, 3, 8, 3, 6 }, { 7, 8, 3, 8, 3, 7 }, { 7, 8, 3, 8, 3, 8 } };
        // Stays paused until startApp runs; the state is -1 until the constructor enters the
        // loading screen.
        ThiefMIDlet.paused = true;
        ThiefMIDlet.state = -1;
        ThiefMIDlet.widgets = new TextWidget[16];
        // An empty menu makes the menu loops do nothing until setState builds one.
        ThiefMIDlet.menu = new byte[0];
        ThiefMIDlet.keyMap = new byte[11];
        // -1 matches no clip, so the first playMusic call always builds a new player.
        ThiefMIDlet.currentSound = -1;
    }
    
}
