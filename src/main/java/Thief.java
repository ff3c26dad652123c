/*
 * Loads the game's graphics and per-level data into static arrays that the rest of the program
 * shares. loadImages reads fixed tables from the MIDlet's resource blob and builds the sprite
 * frame images through loadFrames and PNG assembly. loadLevel streams one level file into
 * dataBuffer, reads the header ints, decodes the RLE tile layers and minimap, and builds tile
 * images from "/t1". loadTables must follow it: it continues reading dataBuffer with the same
 * cursor dataBufferPos, so records have to be read in exactly the order they are stored. Progress
 * is reported to midlet.showProgress throughout.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance shares it; only the key arrays and the minimap
 * fields are per instance.
 */
public class Thief extends Canvas {
	static Random random = new Random();
	/**
	 * Owning MIDlet, used for sounds, strings, key consumption, menus and state changes.
	 */
	static ThiefMIDlet midlet;
	/**
	 * Slots 11 and 12 hold the map width and height in cells, taken from state[1] and state[2];
	 * tileTypes is indexed as x + width * y.
	 */
	static int[] viewState = new int[29];
	/**
	 * Latched direction flags, set from keys at the start of update and cleared at its end. In
	 * free-camera mode keyLeft, keyRight, keyUp and keyDown pan left, right, up and down, and gameplay
	 * reads the same four as its directions.
	 */
	static boolean keyLeft;
	static boolean keyUp;
	static boolean keyRight;
	static boolean keyDown;
	/**
	 * Latched from keyMap[5]; with no other mode active it starts animation 13, and while bit 0x2
	 * is set it requests leaving that animation.
	 */
	static boolean action;
	/**
	 * Confirm latch from key 16 or keyMap[4]: performs the selected action, advances screens and
	 * fires tools.
	 */
	static boolean keyConfirm;
	/**
	 * True for a frame in which no key was held or a script was running; branches that test
	 * !noKeyHeld therefore act only while some key is still down.
	 */
	static boolean noKeyHeld;
	/**
	 * Secondary latches from keyMap[7], [6], [9] and [8]; they also feed keyLeft and keyRight, and on
	 * a stair context they climb directly.
	 */
	static boolean keyUpRight;
	static boolean keyUpLeft;
	static boolean keyDownRight;
	static boolean keyDownLeft;
	/**
	 * Scrolling text box shown over play; while its align is 3 the rest of update is skipped.
	 */
	static TextWidget popup;
	static TextWidget[] dialogItems;
	static Image[] cornerImages;
	/**
	 * drawScene draws nearly all HUD, map, shop and lock graphics from set 13, mostly as strips. A
	 * frame is chosen by shifting the image left under a clip the size of one cell.
	 */
	static Image[][] spriteImages;
	/**
	 * Per sprite set, byte 0 is the width and byte 1 the height, followed by four bytes per frame
	 * whose third and fourth bytes are that frame's width and height.
	 */
	static byte[][] frameData;
	/**
	 * Three bytes per palette entry, handed to buildPng as the frame palette.
	 */
	static byte[][] frameColors;
	/**
	 * Offset into resource of each sprite set; -1 means the set has no data and loadFrames
	 * skips it.
	 */
	static int[] spriteOffsets;
	/**
	 * Pairs of arguments for createImage, two ints per spriteImages[13] slot; a first value of -1
	 * leaves the slot empty.
	 */
	static int[] imageRanges;
	static int[] levelSkips;
	static byte[][] lootPalettes;
	static byte[][] stancePalettes;
	static int[] contextIcons;
	static byte animation;
	static byte[][] playerFigures;
	static byte[] playerHitboxes = {9, 14, 9, 15, 9, 15};
	/**
	 * Player contact bar: x offset 30 and width 4, shifted left by 4 into position units and
	 * mirrored when the player faces left.
	 */
	static byte[] playerBar = {30, 4};
	/**
	 * Silhouette tables: eight bytes per frame, holding two rectangles as x, y, w, h.
	 */
	static byte[][] silhouettes;
	static byte[][] guardFigures;
	/**
	 * Contact panel for type 1 slots: x offset 26 and width 14, scaled by 16 like playerBar.
	 */
	static byte[] guardPanel = {26, 14};
	static byte[] guardHitboxes;
	static byte[][] upperFramePairs = {new byte[0], {41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71},
			new byte[0]};
	static byte[][] civilianFigures;
	static byte[] civilianHitboxes;
	/**
	 * Each cell packs three decoded layers: the first plane in bits 24-31, the second in bits
	 * 16-23 and the third in the low byte.
	 */
	static int[] mapTiles;
	/**
	 * One tile code per map cell, row-major with viewState[11] cells per row; codes up to 15 give
	 * a surface height within the tile, and codes 16 to 20 form the group that sets the ladder
	 * flag.
	 */
	static byte[] tileTypes;
	/**
	 * Indexed by tile id. A null entry makes drawScene fill the tile with a colour from tileColors
	 * instead, or skip it when the id has no pair there.
	 */
	static Image[] tileImages;
	/**
	 * The fixed-point conversions (value * CELL_SIZE >> 8) and the hard-coded << 4 pixel steps in
	 * drawScene only agree when this is 16.
	 */
	static int CELL_SIZE = 16;
	/**
	 * Pairs of tile index and opaque ARGB color for flat colored tiles, so it has room for seven
	 * such tiles.
	 */
	static int[] tileColors = new int[14];
	/**
	 * Indexed by an entity's type field (entities[i + 3]); only slots 0 to 2 are filled by
	 * loadImages.
	 */
	static byte[][][] modelFigures = new byte[4][][];
	/**
	 * Per-type (x offset, width) pairs per frame code, scaled by 16 in the contact tests.
	 */
	static byte[][] hitboxes = new byte[4][];
	static int[] state;
	/**
	 * Timer records of 3 ints: flags (bit 0 running, bit 1 repeat, bit 2 fired this frame), a
	 * period word and a countdown.
	 */
	static int[] timers;
	/**
	 * Seven ints per record: flags (bit 1 hides it), x, y, a packed frame selector, then words of
	 * packed frame bytes.
	 */
	static int[] counters;
	/**
	 * Records of 18 ints: 0 flags, 1 and 2 x and y in 1/256-tile units, 3 model, 4 figure in the
	 * low byte with the facing bit at 256, 5 frame, 7 AI state, 8 tick counter, 9 to 13 behaviour
	 * parameters, 15 a value subtracted from record 0, 16 current state, 17 queued state.
	 */
	static int[] entities;
	/**
	 * Targets for tool 1. Word 0 holds bit 0 available, bit 1 reachable this frame and bit 2
	 * selected; words 1 and 2 hold a position.
	 */
	static int[][] blockTables;
	/**
	 * Four ints per prop: flags, x, y, and the value passed to drawIcon. Flag bit 8 draws the prop
	 * in front of entities, bits 1 and 2 hide it, and an x of -256 also hides it.
	 */
	static int[] pickups;
	/**
	 * Read at the low half of viewState[26] plus 4; the high half of that entry is the lock's pin
	 * count. passages is read the same way.
	 */
	static int[] locks;
	/**
	 * Records of 9 ints; fields 1,2 and 5,6 hold two fixed-point positions, and an entity at the
	 * edge of a tile compares its own tile to both.
	 */
	static int[] passages;
	/**
	 * Two ints per menu line; bit 2 of the first greys the line out.
	 */
	static int[] itemList;
	/**
	 * Records of 5 ints selected by the low byte of state[10]; +1 to +4 give the respawn x, y,
	 * animation and frame.
	 */
	static int[] spawnTable;
	static int[][] animTables;
	static byte[] tableStrides;
	static byte[] scriptAlt;
	static byte[] extraData;
	/**
	 * Scripted camera record written by runScript command 3. It is null when no script controls
	 * the camera. [0] holds flags, [2] is a packed type/which target or -1, and [3]/[4] hold a
	 * fixed point position.
	 */
	static int[] actorState;
	/**
	 * Postfix condition lists are built in these two 16-slot buffers, so a record's condCount must
	 * not exceed 16.
	 */
	static int[] condTokens = new int[16];
	static int[] condOutput = new int[16];
	/**
	 * Four entries of three ints: remaining life (0 means unused), then x and y in world fixed
	 * point.
	 */
	static int[] particles = new int[12];
	/**
	 * Bits 2 and up choose the 19-pixel cell of portrait strip 39. When the low two bits equal 1,
	 * two small dark marks are drawn.
	 */
	static byte animFrame;
	/**
	 * Selected shop entry, 0 to 6, moved through shopNeighbours.
	 */
	static int menuIndex;
	/**
	 * Shop entries as byte pairs: a stock or kind first (-1 leaves the shop, 0 means sold out),
	 * then the price.
	 */
	static byte[] costs;
	/**
	 * Copied into costs at each level load, so edits to costs never touch these defaults.
	 */
	static byte[] defaultCosts = {2, 30, 2, 20, 2, 40, 2, 100, 1, 60, 1, 70, -1, -1};
	/**
	 * Four neighbour entries per shop entry, in the order keyLeft, keyRight, keyUp, keyDown; the 28
	 * bytes cover 7 entries.
	 */
	static byte[] shopNeighbours = {2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6, 3, 5, 1, 1, 4, 3, 2, 2, 6, 6, 3, 0};
	/**
	 * Statistic counters bumped during play; [1] holds the collected percentage and [0] counts
	 * gameplay frames.
	 */
	static int[] puzzleState;
	/**
	 * Loot values, 6 per category, indexed by ((kind >> 8) - 2) * 6 + (kind & 0xFF).
	 */
	static byte[] lootValues;
	/**
	 * Grid size and first drawn column and row for the map screen; changing the start values
	 * scrolls the map.
	 */
	int mapWidth;
	int mapHeight;
	/**
	 * Map-view scroll offsets, changed by one per direction each frame and kept in range by
	 * clampScroll.
	 */
	int mapScrollX;
	int mapScrollY;
	/**
	 * Two layers of mapWidth * mapHeight bytes. The first layer's bit 0x80 makes a cell visible,
	 * and the second layer picks the cell's graphic.
	 */
	byte[] mapPixels;
	/**
	 * Zero means follow entities[0..4]. Any other value is an index into entities whose +1/+2
	 * slots give the followed position.
	 */
	static int cameraMode;
	/**
	 * Text selector for the 0x60000 context: either a plain textOffsets index, or, above 65536, a
	 * chunk index in the high half to be inserted into the text named by the low half.
	 */
	static int actionCode;
	/**
	 * Inventory counts indexed by action index; a purchase adds to menuIndex + 1, and using an
	 * item subtracts from it unless flag 0x40 is set.
	 */
	static byte[] amounts;
	/**
	 * Value tallied from collected pickups when the level ends, then moved into money on the shop
	 * screen.
	 */
	static int loot;
	static int money;
	static int ammo;
	/**
	 * Shared read cursor into dataBuffer, which runScript switches between extraData and
	 * scriptAlt.
	 */
	static int dataBufferPos;
	static byte[] dataBuffer;
	public boolean[] keyHeld;
	public boolean[] keyJustPressed;

	/**
	 * Key arrays cover 19 key codes; puzzleState and amounts persist across levels because
	 * loadLevel never reallocates them.
	 */
	public Thief(ThiefMIDlet owner) {
		midlet = owner;
		keyHeld = new boolean[19];
		keyJustPressed = new boolean[19];
		puzzleState = new int[13];
		amounts = new byte[15];
		setFullScreenMode(true);
	}

	/**
	 * Resource layout: a 2-byte frame count, width, height, four bytes per frame, a palette count
	 * byte with three bytes per color, then per frame a 4-byte big-endian length and that many
	 * bytes of 4-bit pixels.
	 */
	public void loadFrames(int index) {
		int off = spriteOffsets[index];
		if (off == -1) {
			return;
		}
		byte[] data = ThiefMIDlet.resource;
		int frameCount = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		int w = data[off++] & 0xff;
		int h = data[off++] & 0xff;
		frameData[index] = new byte[2 + (frameCount << 2)];
		frameData[index][0] = (byte) w;
		frameData[index][1] = (byte) h;
		for (int i = 0; i < frameCount; i++) {
			frameData[index][2 + (i << 2)] = data[off++];
			frameData[index][2 + (i << 2) + 1] = data[off++];
			frameData[index][2 + (i << 2) + 2] = data[off++];
			frameData[index][2 + (i << 2) + 3] = data[off++];
		}
		int colorCount = data[off++] & 0xff;
		frameColors[index] = new byte[colorCount * 3];
		for (int i = 0; i < colorCount * 3; i++) {
			frameColors[index][i] = (byte) (data[off++] & 0xff);
		}
		spriteImages[index] = new Image[frameCount];
		for (int i = 0; i < frameCount; i++) {
			int frameWidth = frameData[index][2 + (i << 2) + 2] & 0xff;
			int frameHeight = frameData[index][2 + (i << 2) + 3] & 0xff;
			int dataLen = ((data[off++] & 0xff) << 24) + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 8) + (data[off++] & 0xff);
			// A zero length leaves that frame's image null and consumes no pixel bytes.
			if (dataLen != 0) {
				byte[] pngData = ThiefMIDlet.buildPng(frameWidth, frameHeight, 4, data, off, dataLen, frameColors[index], true, false);
				spriteImages[index][i] = midlet.createImageFromBytes(pngData, 0, pngData.length);
				off += dataLen;
			}
			// Only the first eight sets report progress, about five steps each; for example index
			// 2, n = 10, i = 4 gives 3 + 10 + 2 = 15.
			if (index < 8 && i % (frameCount / 5) == 0) {
				midlet.showProgress(3 + index * 5 + 5 * i / frameCount);
			}
		}
	}

	/**
	 * All tables come from fixed offsets in the MIDlet's resource data; spriteOffsets must be read before
	 * the loop because it drives loadFrames.
	 */
	public void loadImages() {
		silhouettes = new byte[4][];
		silhouettes[0] = midlet.copyBytes(69222, 752);
		silhouettes[1] = midlet.copyBytes(69974, 568);
		silhouettes[2] = midlet.copyBytes(70542, 224);
		playerFigures = midlet.readByteArrays(68658, 277);
		guardFigures = midlet.readByteArrays(68935, 191);
		civilianFigures = midlet.readByteArrays(69126, 96);
		lootPalettes = midlet.readByteArrays(70766, 133);
		lootValues = midlet.copyBytes(70899, 36);
		stancePalettes = midlet.readByteArrays(70935, 94);
		contextIcons = midlet.readInts(71029, 52);
		tableStrides = midlet.copyBytes(71385, 11);
		guardHitboxes = midlet.copyBytes(71173, 142);
		civilianHitboxes = midlet.copyBytes(71315, 70);
		imageRanges = midlet.readInts(71448, 400);
		spriteOffsets = midlet.readInts(71396, 52);
		levelSkips = midlet.readInts(71848, 64);
		modelFigures[0] = playerFigures;
		modelFigures[1] = guardFigures;
		modelFigures[2] = civilianFigures;
		hitboxes[0] = playerHitboxes;
		hitboxes[1] = guardHitboxes;
		hitboxes[2] = civilianHitboxes;
		// Collect garbage before the image decoding that allocates most of the memory.
		System.gc();
		spriteImages = new Image[14][];
		frameData = new byte[13][];
		frameColors = new byte[13][];
		for (int i = 0; i < spriteOffsets.length; i++) {
			loadFrames(i);
		}
		// Slot 13 holds loose images created from imageRanges pairs; slots 2-7 and 21-23 are then
		// overwritten by palette variants.
		spriteImages[13] = new Image[50];
		for (int i = 0; i < 50; i++) {
			if (imageRanges[i << 1] != -1) {
				spriteImages[13][i] = midlet.createImage(imageRanges[i << 1], imageRanges[(i << 1) + 1]);
				if ((i & 0xf) == 1) {
					midlet.showProgress(40 + 15 * i / 50);
				}
			}
		}
		for (int i = 2; i < 8; i++) {
			// The same 96x16 4-bit pixel block is rendered six times, each with a different
			// palette from lootPalettes.
			byte[] bgPng = ThiefMIDlet.buildPng(96, 16, 4, ThiefMIDlet.resource, 54334, 348, lootPalettes[i - 2], true, true);
			spriteImages[13][i] = midlet.createImageFromBytes(bgPng, 0, bgPng.length);
		}
		// Palettes are dropped once their images exist, so lootPalettes and stancePalettes can no longer be
		// used.
		lootPalettes = (byte[][]) null;
		for (int i = 21; i < 24; i++) {
			byte[] hudPng = ThiefMIDlet.buildPng(26, 14, 4, ThiefMIDlet.resource, 55595, 136, stancePalettes[i - 21], true, true);
			spriteImages[13][i] = midlet.createImageFromBytes(hudPng, 0, hudPng.length);
		}
		stancePalettes = (byte[][]) null;
		// Aliases of spriteImages[13] slots 26 to 29, not copies.
		cornerImages = new Image[4];
		cornerImages[0] = spriteImages[13][26];
		cornerImages[1] = spriteImages[13][27];
		cornerImages[2] = spriteImages[13][28];
		cornerImages[3] = spriteImages[13][29];
		System.gc();
	}

	public void onEnter() {
	}

	public void onExit() {
	}

	/**
	 * Drops every per-level table so the garbage collector can reclaim them before the next level
	 * is read; prints the free heap in bytes.
	 */
	public void releaseMemory() {
		mapTiles = null;
		tileTypes = null;
		mapPixels = null;
		animTables = (int[][]) null;
		scriptAlt = null;
		extraData = null;
		counters = null;
		pickups = null;
		locks = null;
		blockTables = (int[][]) null;
		passages = null;
		timers = null;
		itemList = null;
		spawnTable = null;
		dataBuffer = null;
		for (int i = 0; i < ThiefMIDlet.widgets.length; i++) {
			ThiefMIDlet.widgets[i] = null;
		}
		popup = null;
		actorState = null;
		System.gc();
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append(freeMemory).append("b").toString());
	}

	public void loadLevel(int level) {
		// Levels 0-7 (level >> 1 below 4) come from "/c1", higher levels from "/c2"; levelSkips
		// holds two skip counts for each level pair.
		String path = new StringBuffer().append("/c").append(level >> 1 < 4 ? "1" : "2").toString();
		int[] skips = Thief.levelSkips;
		int index = level >> 1;
		InputStream streamLevel = null;
		try {
			streamLevel = this.getClass().getResourceAsStream(path);
		} catch (Exception ignored) {
		}
		try {
			// Skips to this level pair's block; skips[2 * index + 1] is skipped after the data
			// block.
			for (long left = skips[index * 2 + 0], n; left > 0 && (n = streamLevel.skip(left)) > 0; left -= n) {
			}
		} catch (Exception ignored) {
		}
		midlet.showProgress(1);
		tileImages = null;
		dialogItems = null;
		state = null;
		entities = null;
		this.releaseMemory();
		midlet.showProgress(2);
		try {
			// The block length includes its own 4-byte length field, hence the minus four.
			dataBuffer = new byte[this.readInt(streamLevel) - 4];
			dataBufferPos = 0;
			midlet.readFully(streamLevel, dataBuffer);
			for (long left = skips[index * 2 + 1], n; left > 0 && (n = streamLevel.skip(left)) > 0; left -= n) {
			}
		} catch (Exception ignored) {
		}
		// The first 18 ints of dataBuffer become state, leaving the cursor at byte 72, where
		// loadTables resumes.
		state = new int[18];
		for (int i = 0; i < 18; i++) {
			state[i] = this.readInt();
		}
		midlet.showProgress(3);
		Thief.viewState[11] = state[1];
		Thief.viewState[12] = state[2];
		int cells = Thief.viewState[11] * Thief.viewState[12];
		// Three planes of cells bytes each, decoded in one pass and then merged per cell.
		byte[] tiles = new byte[cells * 3];
		Thief.mapTiles = new int[cells];
		try {
			// A leading int is read and discarded before the compressed length.
			this.readInt(streamLevel);
			int length = this.readInt(streamLevel);
			byte[] buffer = new byte[length];
			midlet.readFully(streamLevel, buffer);
			this.decodeRle(tiles, buffer, 0, length);
		} catch (Exception ignored) {
		}
		for (int i = 0; i < cells; i++) {
			// With 100 cells, cell 7 combines tiles[7], tiles[107] and tiles[207].
			Thief.mapTiles[i] = ((tiles[i] & 0xff) << 24) | ((tiles[cells + i] & 0xff) << 16) | (tiles[(cells << 1) + i] & 0xff);
		}
		midlet.showProgress(4);
		// 256 bits, one per tile image, most significant bit first; tiles whose bit is clear get
		// no image, but their data is still stepped over.
		byte[] usedTiles = new byte[32];
		try {
			midlet.readFully(streamLevel, usedTiles);
		} catch (Exception ignored) {
		}
		tileTypes = new byte[Thief.viewState[11] * Thief.viewState[12]];
		try {
			this.readInt(streamLevel);
			int length = this.readInt(streamLevel);
			byte[] buffer = new byte[length];
			midlet.readFully(streamLevel, buffer);
			this.decodeRle(tileTypes, buffer, 0, length);
		} catch (Exception ignored) {
		}
		midlet.showProgress(5);
		try {
			// Minimap: a width byte, a height byte, then two bytes per pixel.
			mapWidth = streamLevel.read();
			mapHeight = streamLevel.read();
			mapPixels = new byte[mapWidth * mapHeight * 2];
			midlet.readFully(streamLevel, mapPixels);
			streamLevel.close();
		} catch (Exception ignored) {
		}
		midlet.showProgress(6);
		System.gc();
		long freeBeforeTiles = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append("T:").append(freeBeforeTiles).append("b").toString());
		// "/t1" is read into a buffer of fixed size; its first two bytes give the tile image
		// count.
		byte[] tileData = new byte[26067];
		try {
			InputStream ts = this.getClass().getResourceAsStream("/t1");
			midlet.readFully(ts, tileData);
			ts.close();
		} catch (Exception ignored) {
		}
		int off = 0;
		int tileCount = (tileData[off++] & 0xff) << 8;
		tileCount += tileData[off++] & 0xff;
		if (tileImages == null) {
			tileImages = new Image[tileCount];
		}
		midlet.showProgress(7);
		int colorCount = 0;
		for (int i = 0; i < tileImages.length; i++) {
			// Flag 0 means no image, 1 a flat color followed by three RGB bytes; otherwise the low
			// seven bits give the palette size and the top bit is passed through to buildPng.
			byte flag = tileData[off++];
			if (flag != 0) {
				if (flag == 1) {
					// Plain colored tile: remember its index and ARGB color
					tileColors[colorCount << 1] = i;
					tileColors[(colorCount << 1) + 1] = -16777216 | ((tileData[off++] & 0xff) << 16) | ((tileData[off++] & 0xff) << 8) | (tileData[off++] & 0xff);
					colorCount++;
				} else {
					boolean used = (usedTiles[i >> 3] & (1 << 7 - (i % 8))) != 0;
					byte[] palette = (byte[]) null;
					int paletteLen = (flag & 0x7f) * 3;
					if (used) {
						palette = new byte[paletteLen];
						System.arraycopy(tileData, off, palette, 0, paletteLen);
					}
					off += paletteLen;
					// Palettes under 16 colors use 4 bits per pixel, so 8 * 16 = 128 bytes;
					// otherwise 256. For example, flag 0x8C gives 12 colors, 36 palette bytes and
					// 128 pixel bytes.
					int pixelLen = (flag & 0x7f) < 16 ? (CELL_SIZE >> 1) * CELL_SIZE : CELL_SIZE * CELL_SIZE;
					if (used) {
						byte[] imgData = ThiefMIDlet.buildPng(CELL_SIZE, CELL_SIZE, (flag & 0x7f) < 16 ? 4 : 8, tileData, off, pixelLen, palette, (flag & 0x80) == 128, false);
						tileImages[i] = midlet.createImageFromBytes(imgData, 0, imgData.length);
					}
					off += pixelLen;
				}
			}
			// Reports progress every fourth tile, rising from 7 toward 100.
			if ((i & 3) == 1) {
				midlet.showProgress(7 + 93 * (i + 1) / tileImages.length);
			}
		}
		System.gc();
		long freeAfterTiles = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append(freeAfterTiles).append("b").toString());
	}

	/**
	 * Big-endian; at end of stream read returns -1, which the mask turns into 255.
	 */
	public int readInt(InputStream streamLevel) throws IOException {
		return ((streamLevel.read() & 0xff) << 24) + ((streamLevel.read() & 0xff) << 16) + ((streamLevel.read() & 0xff) << 8) + (streamLevel.read() & 0xff);
	}

	/**
	 * readByte, readUnsignedShort, readShort and readInt all advance the shared cursor
	 * dataBufferPos.
	 */
	public int readByte() {
		return dataBuffer[dataBufferPos++] & 0xff;
	}

	public int readUnsignedShort() {
		return ((dataBuffer[dataBufferPos++] & 0xff) << 8) | dataBuffer[dataBufferPos++] & 0xff;
	}

	// Values above 49151 are taken as negative
	public int readShort() {
		int value = readUnsignedShort();
		if (value > 49151) {
			value -= 65536;
		}
		return value;
	}

	public int readInt() {
		return ((dataBuffer[dataBufferPos++] & 0xff) << 24) | (dataBuffer[dataBufferPos++] & 0xff) << 16
				| (dataBuffer[dataBufferPos++] & 0xff) << 8 | dataBuffer[dataBufferPos++] & 0xff;
	}

	/**
	 * Writes big-endian at an absolute offset and leaves the cursor unchanged.
	 */
	public void writeInt(int off, int val) {
		dataBuffer[off++] = (byte) (val >> 24 & 255);
		dataBuffer[off++] = (byte) (val >> 16 & 255);
		dataBuffer[off++] = (byte) (val >> 8 & 255);
		dataBuffer[off++] = (byte) (val & 255);
	}

	/**
	 * Must run after loadLevel, while dataBuffer is still set, and it clears dataBuffer when done.
	 */
	public void loadTables() {
		for (int i = 0; i < 9; i++) {
			int item = this.readByte();
			// The first nine amounts keep the larger of the stored value and the level's value;
			// entry 8 is then forced to -1.
			if (Thief.amounts[i] < item) {
				Thief.amounts[i] = (byte) item;
			}
		}
		Thief.amounts[8] = -1;
		int numItem = this.readByte();
		itemList = new int[numItem * 2];
		for (int i = 0; i < numItem * 2; i += 2) {
			itemList[i + 0] = this.readInt();
			itemList[i + 1] = this.readUnsignedShort();
		}
		int numSpawn = this.readByte();
		spawnTable = new int[numSpawn * 5];
		// Slot 0 of each spawn record is never read and stays 0.
		for (int i = 0; i < numSpawn * 5; i += 5) {
			spawnTable[i + 1] = this.readUnsignedShort();
			spawnTable[i + 2] = this.readUnsignedShort();
			spawnTable[i + 3] = this.readUnsignedShort();
			spawnTable[i + 4] = this.readByte();
		}
		int timerCount = this.readByte();
		timers = new int[timerCount * 3];
		for (int i = 0; i < timerCount * 3; i += 3) {
			timers[i + 0] = this.readInt();
			timers[i + 1] = this.readInt();
			// Slot 2 caches the low 16 bits of slot 1.
			timers[i + 2] = timers[i + 1] & 0xffff;
		}
		int numEnt = this.readByte();
		entities = new int[numEnt * 18];
		for (int i = 0; i < numEnt * 18; i++) {
			entities[i] = this.readInt();
		}
		for (int i = 0; i < numEnt * 18; i += 18) {
			if (entities[i + 3] == 2) {
				entities[i + 0] = entities[i + 0] | 0x20000;
			}
			int steps = entities[i + 5];
			// A step count of 255 takes maxIndex directly; any other count applies stepForward
			// that many times, starting from the stored value.
			if (steps == 255) {
				entities[i + 5] = maxIndex(modelFigures[entities[i + 3]], entities[i + 4] & 0xff);
			} else {
				while (steps > 0) {
					entities[i + 5] = stepForward(modelFigures[entities[i + 3]], entities[i + 4] & 0xff, entities[i + 5]);
					steps--;
				}
			}
		}
		int numBlk = this.readByte();
		blockTables = new int[numBlk][];
		for (int l = 0; l < numBlk; l++) {
			int blockFlags = this.readInt();
			int blockX = this.readUnsignedShort();
			int blockY = this.readUnsignedShort();
			int bits = this.readInt();
			// The four bytes of bits are separate counts and n is their sum; for example
			// 0x02010300 gives n = 6 and an array of 4 + 12 ints.
			int n = (bits >> 24 & 0xff) + (bits >> 16 & 0xff) + (bits >> 8 & 0xff) + (bits & 0xff);
			blockTables[l] = new int[4 + (n << 1)];
			blockTables[l][0] = blockFlags;
			blockTables[l][1] = blockX;
			blockTables[l][2] = blockY;
			blockTables[l][3] = bits;
			for (int i = 0; i < n << 1; i += 2) {
				int pointX = this.readUnsignedShort();
				int pointY = this.readUnsignedShort();
				blockTables[l][4 + i] = pointX;
				blockTables[l][4 + i + 1] = pointY;
			}
			this.setTileTypes(l);
		}
		int pickupCount = this.readByte();
		pickups = new int[pickupCount * 4];
		// Fields are stored in a different order from the one they are read in, so the slot
		// indices must stay matched to the stream order.
		for (int l = 0; l < pickupCount * 4; l += 4) {
			pickups[l + 3] = this.readInt();
			pickups[l + 1] = this.readUnsignedShort();
			pickups[l + 2] = this.readUnsignedShort();
			pickups[l + 0] = this.readByte();
		}
		int lockCount = this.readByte();
		locks = new int[lockCount * 5];
		for (int l = 0; l < lockCount * 5; l += 5) {
			locks[l + 1] = this.readUnsignedShort();
			locks[l + 2] = this.readUnsignedShort();
			locks[l + 3] = this.readInt();
			locks[l + 0] = this.readInt();
			locks[l + 4] = this.readInt();
		}
		int passageCount = this.readByte();
		passages = new int[passageCount * 9];
		for (int l = 0; l < passageCount * 9; l += 9) {
			passages[l + 1] = this.readUnsignedShort();
			passages[l + 2] = this.readUnsignedShort();
			passages[l + 5] = this.readUnsignedShort();
			passages[l + 6] = this.readUnsignedShort();
			passages[l + 3] = this.readInt();
			passages[l + 0] = this.readInt();
			passages[l + 4] = this.readInt();
			passages[l + 7] = this.readUnsignedShort();
			passages[l + 8] = this.readByte();
		}
		int counterCount = this.readByte();
		counters = new int[counterCount * 7];
		for (int l = 0; l < counterCount * 7; l++) {
			counters[l] = this.readInt();
		}
		int scriptAltLength = this.readInt();
		scriptAlt = new byte[scriptAltLength];
		System.arraycopy(dataBuffer, dataBufferPos, scriptAlt, 0, scriptAltLength);
		// The cursor moves past scriptAlt; extraData is the last block read, so the cursor is not
		// advanced after it.
		dataBufferPos += scriptAltLength;
		int extraDataLength = this.readInt();
		extraData = new byte[extraDataLength];
		System.arraycopy(dataBuffer, dataBufferPos, extraData, 0, extraDataLength);
		// Groups the tables by slot for indexed access; slot 5 has no table.
		animTables = new int[][] {
				state, counters, entities, pickups, locks, null, passages, timers, itemList, spawnTable, puzzleState
		};
		// Field 15 of the first entity packs ammo above its low four bits, which are all set.
		entities[15] = (ammo << 4) | 0xf;
		viewState[1] = 0;
		viewState[0] = 0;
		viewState[3] = 8;
		viewState[2] = 8;
		viewState[9] = -10000;
		viewState[6] = -10000;
		this.updateCamera();
		// Bit 0x800 of state[0] chooses the level menu with state[11] = 8; otherwise the list menu
		// is built from state[5].
		if ((state[0] & 0x800) != 0) {
			state[11] = 8;
			this.buildLevelMenu();
		} else {
			state[11] = 3;
			this.buildListMenu(state[5]);
		}
		for (int l = 0; l < puzzleState.length; l++) {
			puzzleState[l] = 0;
		}
		animation = 13;
		if ((ThiefMIDlet.options & 0x10) == 0) {
			state[0] |= 0x10;
		}
		ThiefMIDlet.cheatFlags &= 0x7fffffff;
		if ((ThiefMIDlet.cheatFlags & 8) != 0) {
			state[0] |= 0x200;
		}
		if (ThiefMIDlet.level == 2 && (ThiefMIDlet.cheatFlags & 7) == 7) {
			itemList[2] |= 2;
		}
		if (!ThiefMIDlet.levelSelectMode && ThiefMIDlet.level < 14) {
			state[0] |= 0x100;
		}
		Thief.costs = new byte[Thief.defaultCosts.length];
		System.arraycopy(Thief.defaultCosts, 0, Thief.costs, 0, Thief.defaultCosts.length);
		// Below level 7 the copied costs entry 10 is zeroed.
		if (ThiefMIDlet.level < 7) {
			Thief.costs[10] = 0;
		}
		dataBuffer = null;
		resetInput();
		midlet.takeKeyPress();
	}

	/**
	 * Each pair holds x and y with 8 fractional bits, so >> 8 gives the cell; for example (0x0300,
	 * 0x0500) on a map 20 cells wide gives offset 3 + 100 = 103.
	 */
	public void setTileTypes(int block) {
		int n = (blockTables[block][3] >> 24 & 0xff) + (blockTables[block][3] >> 16 & 0xff) + (blockTables[block][3] >> 8 & 0xff)
				+ (blockTables[block][3] & 0xff);
		// When bit 0 of the block header is set, cells get codes -16, -15 or -14, chosen by
		// comparing the pair index l >> 1 with the packed counts; otherwise they are cleared to 0.
		boolean available = (blockTables[block][0] & 1) != 0;
		for (int l = 0; l < n << 1; l += 2) {
			int off = (blockTables[block][4 + l] >> 8) + Thief.viewState[11] * (blockTables[block][4 + l + 1] >> 8);
			if (available) {
				if (l >> 1 < (blockTables[block][3] >> 24 & 0xff)) {
					Thief.tileTypes[off] = -16;
				} else if (l >> 1 < (blockTables[block][3] >> 24 & 0xff) + (blockTables[block][3] >> 16 & 0xff)) {
					Thief.tileTypes[off] = -15;
				} else if (l >> 1 < (blockTables[block][3] >> 24 & 0xff) + (blockTables[block][3] >> 16 & 0xff) + (blockTables[block][3] >> 8 & 0xff)) {
					Thief.tileTypes[off] = -14;
				} else {
					Thief.tileTypes[off] = -14;
				}
			} else {
				Thief.tileTypes[off] = 0;
			}
		}
	}

	// Run-length decoding: byte 24 is followed by a count and the value to repeat
	private void decodeRle(byte[] out, byte[] data, int start, int length) {
		int op = 0;
		int ip = start;
		while (ip < start + length) {
			byte value = data[ip++];
			int runLength = 1;
			if ((value & 0xff) == 24) {
				runLength = data[ip++] & 0xff;
				value = data[ip++];
			}
			while (true) {
				if (runLength-- <= 0) {
					break;
				}
				out[op++] = (byte) (value & 0xff);
			}
		}
	}

	/*
	 * Drives a tile-map game screen on a Canvas: it positions a camera, builds and paints menu
	 * dialogs, and runs a byte-coded trigger script. updateCamera reads entity positions in 8.8 fixed
	 * point (256 units per tile). It stops the view at camera-stop tiles, clamps it to the map, and
	 * eases viewState[9..10] toward the target. The menu builders fill ThiefMIDlet.widgets from slot 2
	 * upward, and layoutMenu then sizes the list. runScript walks trigger records in extraData,
	 * evaluates each record's postfix condition list, and applies the matching action list from
	 * scriptAlt to the entity tables. It then returns to extraData to read the next record.
	 */
	public void updateCamera() {
		if (Thief.cameraMode != 0) {

			int camX = Thief.entities[Thief.cameraMode + 1];
			int camY = Thief.entities[Thief.cameraMode + 2];
			// With CELL_SIZE 16, 22528/16 = 1408, which is 5.5 tiles, so the target sits
			// horizontally centred. The vertical offset is (128<<7)/16 = 1024, which is 4 tiles.
			camX -= 22528 / Thief.CELL_SIZE;
			camY -= (112 + Thief.CELL_SIZE << 7) / Thief.CELL_SIZE;
			int tile = (Thief.entities[Thief.cameraMode + 1] >> 8)
					+ (Thief.entities[Thief.cameraMode + 2] >> 8)
							* Thief.viewState[11];
			// scan for the nearest camera-stop tile in each direction
			int leftTile = tile;
			// Each scan needs a stop tile somewhere in its direction, because the index is never
			// bounds-checked.
			while ((Thief.tileTypes[leftTile] & 0xff) != 15
					|| (Thief.mapTiles[leftTile] >> 24 & 0xff) != 251) {
				leftTile--;
			}
			// Masking drops the sub-tile fraction, so the bound is measured from the left edge of
			// the target's own tile.
			int minX = (Thief.entities[Thief.cameraMode + 1] & 0xffffff00)
					- (tile - leftTile) * Thief.CELL_SIZE * 16;
			if (camX < minX) {
				camX = minX;
			}
			int startTile = tile;
			int rightTile = startTile;
			while ((Thief.tileTypes[rightTile] & 0xff) != 15
					|| (Thief.mapTiles[rightTile] >> 24 & 0xff) != 251) {
				rightTile++;
			}
			int maxX = (Thief.entities[Thief.cameraMode + 1] & 0xffffff00)
					+ (rightTile - startTile) * Thief.CELL_SIZE * 16
					- (176 - Thief.CELL_SIZE << 4);
			if (camX > maxX) {
				camX = maxX;
			}
			int upTile = tile;
			int rowsUp;
			for (rowsUp = 0; (Thief.tileTypes[upTile] & 0xff) != 15
					|| (Thief.mapTiles[upTile] >> 24 & 0xff) != 251; rowsUp++) {
				upTile -= Thief.viewState[11];
			}
			int minY = (Thief.entities[Thief.cameraMode + 2] & 0xffffff00)
					- (rowsUp * Thief.CELL_SIZE * 16);
			if (camY < minY) {
				camY = minY;
			}

			int downTile = tile;
			int rowsDown;
			for (rowsDown = 0; (Thief.tileTypes[downTile] & 0xff) != 15
					|| (Thief.mapTiles[downTile] >> 24 & 0xff) != 251; rowsDown++) {
				downTile += Thief.viewState[11];
			}
			int limit = (Thief.entities[Thief.cameraMode + 2] & 0xffffff00)
					+ (rowsDown * Thief.CELL_SIZE * 16)
					- (112 - Thief.CELL_SIZE << 4);
			if (camY > limit) {
				camY = limit;
			}
			// Final clamp to the map. With CELL_SIZE 16 the view may end at most 1808 units before
			// the last row and 2832 units before the last column.
			limit = (Thief.viewState[12] << 8) - 28928 / Thief.CELL_SIZE;
			if (camY > limit) {
				camY = limit;
			}
			if (camY < 0) {
				camY = 0;
			}
			limit = (Thief.viewState[11] << 8) - 45312 / Thief.CELL_SIZE;
			if (camX > limit) {
				camX = limit;
			}
			if (camX < 0) {
				camX = 0;
			}
			// -10000 marks an unplaced camera: jump straight to the target
			if (Thief.viewState[9] == -10000) {
				Thief.viewState[9] = camX;
				Thief.viewState[10] = camY;
			} else {
				// Averaging halves the remaining gap each frame. For example, a stored 0 with a
				// target of 800 becomes 400, then 600.
				Thief.viewState[9] = camX + Thief.viewState[9] >> 1;
				Thief.viewState[10] = camY + Thief.viewState[10] >> 1;
			}
		} else {
			int flags = Thief.entities[0];
			int targetX = Thief.entities[1];
			int targetY = Thief.entities[2];
			int pose = Thief.entities[4];
			boolean slow = false;
			int halfView = 22528 / Thief.CELL_SIZE;
			if ((flags & 0x200000) != 0) {
				// The low 16 bits of viewState[26] index a record whose +3 low byte names the linked
				// record, with 255 meaning none. The linked record's position is then read from a stride of
				// 9.
				int linked = Thief.passages[(Thief.viewState[26] & 0xffff) + 3] & 0xff;
				if (linked != 255) {
					targetX = Thief.passages[linked * 9 + 1];
					targetY = Thief.passages[linked * 9 + 2] + (Thief.CELL_SIZE << 3);
				}
			}
			// A scripted target overrides the entity. Entry [2] is preferred over the fixed point
			// position in [3]/[4], and flag 0x2000000 selects slow easing.
			if (Thief.actorState != null) {
				if (Thief.actorState[2] != -1) {
					int type = Thief.actorState[2] >> 8 & 0xff;
					int which = Thief.actorState[2] & 0xff;
					int[] table;
					int offset;
					// Type 5 selects a whole block table at offset 0, and any other type selects a
					// record of tableStrides[type] ints. In both cases +1/+2 are x/y.
					if (type == 5) {
						table = Thief.blockTables[which];
						offset = 0;
					} else {
						table = Thief.animTables[type];
						offset = which
								* Thief.tableStrides[type];
					}
					targetX = table[offset + 1];
					targetY = table[offset + 2];
				} else if (Thief.actorState[3] != -1) {
					targetX = Thief.actorState[3];
					targetY = Thief.actorState[4];
				}
				if ((Thief.actorState[0] & 0x2000000) != 0) {
					slow = true;
				}
			}
			int camX = targetX - halfView;
			int camY = targetY - (112 + Thief.CELL_SIZE << 7) / Thief.CELL_SIZE;
			if (Thief.actorState == null) {
				// Flag 0x800 makes the camera follow viewState[14] instead of the entity, and it
				// also turns off the horizontal stop-tile and map clamps below.
				if ((flags & 0x800) != 0) {
					camX = Thief.viewState[14] - halfView;
				} else {
					camX = targetX - halfView;
				}
				int anim = pose & 0xff;
				// In these poses, or under flag 0x4000, the view is shifted toward the side that
				// pose bit 0x100 selects. With CELL_SIZE 16 the shift is 1152 units.
				if (anim == 15 || anim == 16 || anim == 17 || (flags & 0x4000) != 0) {
					camX += (pose & 0x100) == 256 ? -(halfView - (Thief.CELL_SIZE << 4))
							: halfView - (Thief.CELL_SIZE << 4);
				}
				// If viewState[14] lies more than half a view behind the facing side, the camera
				// switches to it.
				if ((Thief.entities[0] & 0x1b000) != 0) {
					if ((Thief.entities[4] & 0x100) == 256
							&& Thief.viewState[14] < Thief.entities[1] - halfView
							|| (Thief.entities[4] & 0x100) != 256
							&& Thief.viewState[14] > Thief.entities[1] + halfView) {
						camX = Thief.viewState[14] - halfView;
					}
				}
			}
			int tile = (targetX >> 8) + (targetY >> 8) * Thief.viewState[11];
			int scan = tile;
			// Type 64 on the target tile or the tile above latches bit 1024 of state[0], and type
			// 65 clears it. The bit persists between those tiles and forces slow easing.
			if (Thief.tileTypes[tile] == 64
					|| Thief.tileTypes[tile - Thief.viewState[11]] == 64) {
				Thief.state[0] |= 1024;
			} else if (Thief.tileTypes[tile] == 65
					|| Thief.tileTypes[tile - Thief.viewState[11]] == 65) {
				Thief.state[0] &= -1025;
			}
			if ((Thief.state[0] & 1024) != 0) {
				slow = true;
			}
			int count;
			int limit;
			if ((flags & 0x800) == 0) {
				for (; (Thief.tileTypes[scan] & 0xff) != 15
						|| (Thief.mapTiles[scan] >> 24 & 0xff) != 251; scan--) {
				}
				limit = (targetX & 0xffffff00) - ((tile - scan) * 16 << 4) + 32;
				if (camX < limit) {
					camX = limit;
				}
				scan = tile;
				for (; (Thief.tileTypes[scan] & 0xff) != 15
						|| (Thief.mapTiles[scan] >> 24 & 0xff) != 251; scan++) {
				}
				// With CELL_SIZE 16 the right bound subtracts (161<<8)/16 = 2576.
				limit = (targetX & 0xffffff00) + ((scan - tile) * 16 << 4)
						- (176 - Thief.CELL_SIZE + 1 << 8) / Thief.CELL_SIZE;
				if (camX > limit) {
					camX = limit;
				}
			}
			scan = tile;
			for (count = 0; (Thief.tileTypes[scan] & 0xff) != 15
					|| (Thief.mapTiles[scan] >> 24 & 0xff) != 251; count++) {
				scan -= Thief.viewState[11];
			}
			limit = (targetY & 0xffffff00) - (count * 16 * 16);
			if (camY < limit) {
				camY = limit;
			}
			scan = tile;
			for (count = 0; (Thief.tileTypes[scan] & 0xff) != 15
					|| (Thief.mapTiles[scan] >> 24 & 0xff) != 251; count++) {
				scan += Thief.viewState[11];
			}
			limit = (targetY & 0xffffff00) + (count * 16 * 16) - (112 / Thief.CELL_SIZE - 1
					<< 8);
			if (camY > limit) {
				camY = limit;
			}
			limit = (Thief.viewState[12] << 8) - 28928 / Thief.CELL_SIZE;
			if (camY > limit) {
				camY = limit;
			}
			if (camY < 0) {
				camY = 0;
			}
			if ((flags & 0x800) == 0) {
				limit = (Thief.viewState[11] << 8) - 45312 / Thief.CELL_SIZE;
				if (camX > limit) {
					camX = limit;
				}
				if (camX < 0) {
					camX = 0;
				}
			}
			// Slow mode moves one eighth of the gap per frame. For example, a stored 0 with a
			// target of 800 gives 100.
			if (Thief.viewState[9] == -10000) {
				Thief.viewState[9] = camX;
				Thief.viewState[10] = camY;
			} else if (!slow) {
				Thief.viewState[9] = camX + Thief.viewState[9] >> 1;
				Thief.viewState[10] = camY + Thief.viewState[10] >> 1;
			} else {
				Thief.viewState[9] += camX - Thief.viewState[9] >> 3;
				Thief.viewState[10] += camY - Thief.viewState[10] >> 3;
			}
		}
	}
	/**
	 * The text runs from textOffsets[index] up to textOffsets[index + 1] in the shared byte pool.
	 * When data is given, replacePlaceholder builds the bytes from that slice and data. Otherwise
	 * the slice is copied as is.
	 */
	TextWidget createLabel(int index, byte[] data, int alignX, int align, int width) {
		TextWidget label = new TextWidget(Thief.midlet);
		byte[] bytes;
		if (data != null) {
			bytes = Thief.midlet.replacePlaceholder(ThiefMIDlet.text,
					ThiefMIDlet.textOffsets[index],
					ThiefMIDlet.textOffsets[index + 1], data);
		} else {
			bytes = new byte[ThiefMIDlet.textOffsets[index + 1]
					- ThiefMIDlet.textOffsets[index]];
			System.arraycopy(ThiefMIDlet.text,
					ThiefMIDlet.textOffsets[index], bytes, 0, bytes.length);
		}
		// The bytes are decoded with the platform default encoding.
		label.setText(new String(bytes, 0, bytes.length), alignX, align, width);
		return label;
	}
	boolean isStateIdle() {
		return Thief.state[11] == 0;
	}
	/**
	 * state[11] selects which menu to rebuild. Values with no case, including 0 as tested by
	 * isStateIdle, build nothing.
	 */
	void dispatchState() {
		switch (Thief.state[11]) {
		case 2:
			buildListMenu(-1);
			break;
		case 3:
			buildListMenu(Thief.state[5]);
			break;
		case 4:
			buildListMenu(Thief.state[6]);
			break;
		case 5:
			buildStatsMenu();
			break;
		case 8:
			buildLevelMenu();
			break;
		}
	}
	/**
	 * Every sprite slot is cleared first, so slots 0 and 1 stay null unless layoutMenu later needs
	 * a scroll bar.
	 */
	void buildDialog(int value, int firstIndex, int secondIndex) {
		for (int m = 0; m < ThiefMIDlet.widgets.length; m++) {
			ThiefMIDlet.widgets[m] = null;
		}
		Thief.dialogItems = new TextWidget[2];
		Thief.dialogItems[0] = new TextWidget(Thief.midlet);
		if (Thief.state[7] != 0) {
			byte[] data;
			// The number is turned into digit characters. For example, 7 gives "7", and 12 takes
			// this branch: 48 + 1 followed by 48 + 2, giving "12".
			if (value / 10 > 0) {
				data = new byte[2];
				data[0] = (byte) (48 + value / 10);
				data[1] = (byte) (48 + value % 10);
			} else {
				data = new byte[1];
				data[0] = (byte) (48 + value);
			}
			Thief.dialogItems[0] = createLabel(firstIndex, data, 1, 13, 176);
		} else {
			Thief.dialogItems[0].setText("", 1, 13, 176);
		}
		Thief.dialogItems[0].color = 11171839;
		Thief.dialogItems[1] = new TextWidget(Thief.midlet);
		Thief.dialogItems[1] = createLabel(secondIndex, null, 1, 13, 176);
		Thief.dialogItems[1].color = 11171839;
		// The scroll and selection state is reset so a newly built menu opens at the top with
		// nothing selected.
		ThiefMIDlet.scrollPos = 0;
		ThiefMIDlet.scrollTarget = 0;
		ThiefMIDlet.selected = -1;
		ThiefMIDlet.menuColumn = 0;
		ThiefMIDlet.slideIn = 16;
		ThiefMIDlet.slideOut = 0;
	}
	void buildLevelMenu() {
		int slot = 2;
		// state[9] packs two text indexes: the high 16 bits are the header line and the low 16
		// bits are the single entry.
		buildDialog(Thief.state[8], 157, Thief.state[9] >> 16);
		ThiefMIDlet.widgets[slot++] = createLabel(Thief.state[9] & 0xffff, null, 4, 12,
				118);
		ThiefMIDlet.widgets[3] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.widgets[3].color = 15658717;
		layoutMenu();
	}
	void buildListMenu(int escapeLabel) {
		int index = 2;
		// Entries start at slot 2. An optional escape entry comes first, then the items, and label
		// 111 always takes the next free slot.
		buildDialog(Thief.state[7], 110, Thief.state[4]);
		if (escapeLabel != -1) {
			ThiefMIDlet.widgets[index++] = createLabel(escapeLabel, null, 4, 12, 118);
		}
		if (Thief.state[11] != 4) {
			// itemList holds (flags, text index) pairs. Only pairs with bit 0 set are listed, and
			// state 4 shows none of them. The sprites array must have room for every listed pair
			// plus the footer.
			for (int i = 0; i < Thief.itemList.length; i += 2) {
				if ((Thief.itemList[i + 0] & 1) != 0) {
					ThiefMIDlet.widgets[index++] = createLabel(
							Thief.itemList[i + 1], null, 4, 13, 110);
				}
			}
		}
		ThiefMIDlet.widgets[index] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.widgets[index].color = 15658717;
		layoutMenu();
	}
	public void buildStatsMenu() {
		int slot = 2;
		// releaseMemory runs before the labels are built, ahead of buildDialog.
		releaseMemory();
		buildDialog(Thief.state[7], 110, Thief.state[4]);
		ThiefMIDlet.widgets[slot] = new TextWidget(Thief.midlet);
		String s = Thief.midlet.getString(112);
		// The first stat line shows puzzleState[0] / 8 through formatTime. Labels 113..121 follow
		// with puzzleState[1..9], and the first of those gets a percent sign. The footer lands in
		// slot 12.
		ThiefMIDlet.widgets[slot++].setText(
				new StringBuffer().append(s).append(" ")
						.append(formatTime(Thief.puzzleState[0] / 8)).toString(),
				4, 14, 110);
		for (int j = 1; j < 10; j++) {
			s = Thief.midlet.getString(112 + j);
			ThiefMIDlet.widgets[slot] = new TextWidget(Thief.midlet);
			ThiefMIDlet.widgets[slot++]
					.setText(
							new StringBuffer().append(s).append(" ")
									.append(Thief.puzzleState[j])
									.append(j == 1 ? "%" : "").toString(),
							4, 14, 110);
		}
		ThiefMIDlet.widgets[slot] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.widgets[slot].color = 15658717;
		layoutMenu();
	}
	public void layoutMenu() {
		// The total height starts at 2 and adds each non-null entry from slot 2 onward plus a 2
		// pixel gap.
		ThiefMIDlet.menuHeight = 2;
		for (int i = 2; i < ThiefMIDlet.widgets.length; i++) {
			if (ThiefMIDlet.widgets[i] != null) {
				ThiefMIDlet.menuHeight += ThiefMIDlet.widgets[i].getHeight() + 2;
			}
		}
		// The bar widgets in slots 0 and 1 exist only when the content is taller than 136. The
		// slot 1 height shrinks as content grows: for a height of 200, 14552/200 = 72, 72*3 >> 2 =
		// 54, plus 5 gives 59.
		if (ThiefMIDlet.menuHeight > 136) {
			ThiefMIDlet.widgets[0] = new TextWidget(Thief.midlet);
			ThiefMIDlet.widgets[0].align = 7;
			ThiefMIDlet.widgets[0].height = 136;
			ThiefMIDlet.widgets[1] = new TextWidget(Thief.midlet);
			ThiefMIDlet.widgets[1].align = 8;
			ThiefMIDlet.widgets[1].height = (14552 / ThiefMIDlet.menuHeight * 3 >> 2) + 5;
		}
	}
	/**
	 * Every record in extraData is processed in a single pass. The do-while reads at least one
	 * record, so extraData must not be empty.
	 */
	public void runScript() {
		Thief.dataBufferPos = 0;
		Thief.dataBuffer = Thief.extraData;
		do {
			int result = 0;
			int recordPos = Thief.dataBufferPos;
			// Each record header is three big-endian ints. triggerFlags holds flags, actionOffset is the offset of
			// the action list in scriptAlt, and condCount is the number of postfix tokens that
			// follow.
			int triggerFlags = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
			int actionOffset = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
			int condCount = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
			int tokenCount = 0;
			while (condCount-- != 0) {
				int condition;
				int condType = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
				// A byte with the high bit clear is a test that pushes 0 or 1. A byte with the
				// high bit set is an operator token pushed unchanged, where low bits 0 mean AND
				// and 1 means OR.
				if ((condType & 0x80) == 0) {
					int type = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
					int which = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
					int[] record;
					int off;
					if (type == 5) {
						record = Thief.blockTables[which];
						off = 0;
					} else {
						record = Thief.animTables[type];
						off = which
								* Thief.tableStrides[type];
					}
					condition = 0;
					switch (condType & 0x7f) {
					case 0:
						int expected = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
						int mask = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
						// Type 0 is a mask test: it holds when the record's flags masked by mask
						// equal expected.
						condition = (record[off + 0] & mask) == expected ? 1
								: 0;
						break;
					case 1:
						int x = readUnsignedShort();
						int y = readUnsignedShort();
						// Type 1 compares only whole-tile coordinates, because >> 8 drops the
						// fraction.
						condition = (record[off + 1] >> 8 == x >> 8
								&& record[off + 2] >> 8 == y >> 8) ? 1 : 0;
						break;
					default:
						int index = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
						int operand = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
						// Types 2 to 6 compare field [index] of the record with the operand, and
						// any other type pushes 0.
						switch (condType & 0x7f) {
						case 2:
							condition = record[off + index] == operand ? 1 : 0;
							break;
						case 3:
							condition = record[off + index] > operand ? 1 : 0;
							break;
						case 4:
							condition = record[off + index] < operand ? 1
									: 0;
							break;
						case 5:
							condition = record[off + index] >= operand ? 1
									: 0;
							break;
						case 6:
							condition = record[off + index] <= operand ? 1
									: 0;
							break;
						}
					}
					Thief.condTokens[tokenCount++] = (condition != 0) ? 1 : 0;
				} else {
					Thief.condTokens[tokenCount++] = condType;
				}
			}
			int[] tokens = Thief.condTokens;
			int[] output = Thief.condOutput;
			if (tokenCount == 1) {
				result = (tokens[0] == 1) ? 1 : 0;
			} else if (tokenCount == 3) {
				if ((tokens[2] & 0x7f) != 0) {
					result = ((tokens[0] | tokens[1]) == 1) ? 1 : 0;
				} else {
					result = ((tokens[0] & tokens[1]) == 1) ? 1 : 0;
				}
			} else {
				// reduce the postfix list pass by pass until one value is left
				while (tokenCount != 0) {
					if (tokenCount == 1) {
						result = (tokens[0] == 1) ? 1 : 0;
						tokenCount = 0;
						continue;
					}
					int src = 0;
					int dst = 0;
					while (src < tokenCount) {
						int left = tokens[src];
						int right = tokens[src + 1];
						int op = tokens[src + 2];
						int combined = 0;
						// Each operand, operand, operator triple is folded into one value.
						// Otherwise tokens are copied across up to and including the next
						// operator. For example, [1, 0, AND, 1, OR] reduces to [0, 1, OR] and then
						// to [1].
						if ((left & 0x80) == 0
								&& (right & 0x80) == 0
								&& (op & 0x80) == 128) {
							switch (op & 0x7f) {
							case 0:
								combined = left & right;
								break;
							case 1:
								combined = left | right;
								break;
							}
							output[dst++] = combined;
							src += 3;
							continue;
						}
						while (src < tokenCount
								&& ((output[dst++] = tokens[src++]) & 0x80) != 128) {
						}
					}
					tokenCount = dst;
					// The two buffers swap roles, so the output of one pass becomes the input of
					// the next.
					int[] swap = tokens;
					tokens = output;
					output = swap;
				}
			}
			// After the conditions, dataBufferPos points at the next record. It is saved so the action
			// list can be read from scriptAlt without losing the place.
			int nextRecordPos = Thief.dataBufferPos;
			if (result != 0) {
				// Bit 0 of triggerFlags marks a fired trigger that is skipped. Bit 1 makes the trigger
				// write bit 0 back into its own header before acting, so it fires once.
				if ((triggerFlags & 1) == 0) {
					// a one-shot trigger marks itself as done
					if ((triggerFlags & 2) != 0) {
						writeInt(recordPos, triggerFlags | 1);
					}
					Thief.dataBufferPos = actionOffset;
					Thief.dataBuffer = Thief.scriptAlt;
					int actionCount = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
					while (actionCount-- > 0) {
						int cmd = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
						switch (cmd) {
						case 3:
							int pairCount = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
							// Command 3 allocates 6 header ints plus pairCount pairs read into slots 6
							// onward. Slots 1 and 5 are never written and stay 0.
							Thief.actorState = new int[(pairCount << 1) + 6];
							Thief.state[0] |= 8;
							Thief.actorState[0] = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
									| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
									| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
									| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
							Thief.actorState[2] = readShort();
							Thief.actorState[3] = readUnsignedShort();
							Thief.actorState[4] = readUnsignedShort();
							for (int n = 0; n < pairCount; n++) {
								Thief.actorState[(6 + (n << 1))] = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
								Thief.actorState[(6 + (n << 1)) + 1] = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
							}
							// A record with no pairs gets flag 0x10000000 set. Flag 0x4000000
							// resets the camera so the next updateCamera snaps rather than eases.
							if (pairCount == 0) {
								Thief.actorState[0] |= 268435456;
							}
							if ((Thief.actorState[0] & 67108864) != 0) {
								Thief.viewState[9] = -10000;
							}
							break;
						case 0:
						case 1:
						case 2:
							int type = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
							int which = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
							int[] table;
							int offset;
							if (type == 5) {
								table = Thief.blockTables[which];
								offset = 0;
							} else {
								table = Thief.animTables[type];
								offset = which
										* Thief.tableStrides[type];
							}
							switch (cmd) {
							case 0:
								int setBits = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
								int clearMask = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
								// Command 0 first clears the clearMask bits and then sets the
								// setBits, so a bit present in both ends up set.
								table[offset + 0] = (table[offset + 0] & (clearMask ^ 0xffffffff)) | setBits;
								break;
							case 1:
								int posX = readUnsignedShort();
								int posY = readUnsignedShort();
								table[offset + 1] = posX;
								table[offset + 2] = posY;
								break;
							case 2:
								int fieldCount = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
								for (int n = 0; n < fieldCount; n++) {
									int fieldIndex = Thief.dataBuffer[Thief.dataBufferPos++] & 0xff;
									int fieldValue = ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 24)
											| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 16)
											| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 8)
											| ((Thief.dataBuffer[Thief.dataBufferPos++] & 0xff) << 0);
									// The field indexes come straight from the script and are
									// added to the record offset.
									table[offset + fieldIndex] = fieldValue;
								}
								break;
							}
							break;
						}
					}
				}
			}
			// The cursor and buffer are restored whether or not the trigger fired, so the loop
			// continues with the next record in extraData.
			Thief.dataBufferPos = nextRecordPos;
			Thief.dataBuffer = Thief.extraData;
		} while (Thief.dataBufferPos < Thief.dataBuffer.length);
	}
	public void paintScreen(Graphics g) {
		Image image = Thief.spriteImages[13][37];
		// The frame is drawn piecewise from one image, and each clip shows only one part of it.
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		Thief.midlet.setClipRect(g, 0, 0, 15, 32);
		g.drawImage(image, 0, 0, 20);
		Thief.midlet.setClipRect(g, 161, 0, 15, 32);
		g.drawImage(image, 112, 0, 20);
		Thief.midlet.setClipRect(g, 0, 32, 31, 16);
		g.drawImage(image, 0, 0, 20);
		Thief.midlet.setClipRect(g, 145, 32, 31, 16);
		g.drawImage(image, 112, 0, 20);
		for (int firstColor = 31; firstColor < 144; firstColor += 16) {
			Thief.midlet.setClipRect(g, firstColor, 33, 16, 9);
			g.drawImage(image, firstColor, -16, 20);
		}
		for (int secondColor = 48; secondColor < 188; secondColor += 16) {
			Thief.midlet.setClipRect(g, 5, secondColor, 8, 16);
			g.drawImage(image, -15, secondColor - 16, 20);
			Thief.midlet.setClipRect(g, 163, secondColor, 8, 16);
			g.drawImage(image, 127, secondColor - 16, 20);
		}
		Thief.midlet.setClipRect(g, 3, 188, 14, 16);
		g.drawImage(image, -15, 188, 20);
		Thief.midlet.setClipRect(g, 159, 188, 14, 16);
		g.drawImage(image, 127, 188, 20);
		// The full 176x204 area is restored before the text is drawn.
		g.setClip(0, 0, 176, 204);
		int firstColor = Thief.dialogItems[0].color;
		int secondColor = Thief.dialogItems[1].color;
		// In state 1 both header lines are painted in color 0. The saved colors are written back
		// afterward, so the stored widgets keep their own colors.
		if (Thief.state[11] == 1) {
			Thief.dialogItems[0].color = 0;
			Thief.dialogItems[1].color = 0;
		}
		Thief.dialogItems[0].paint(g, 0, -1);
		// The second line is placed directly under the first, overlapping by one pixel.
		Thief.dialogItems[1].paint(g, 0, -1 + Thief.dialogItems[0].height - 1);
		Thief.dialogItems[0].color = firstColor;
		Thief.dialogItems[1].color = secondColor;
	}

	/*
	 * Paints one frame of the 176x204 canvas from shared static state, picking a layout by
	 * state[11]: a map of revealed cells, scrolling label menus, a portrait and shop panel, or by
	 * default the play view. The play view places everything relative to the camera in viewState[9] and
	 * viewState[10], which are 8.8 fixed-point values where 256 is one tile. It then layers ground tiles,
	 * overlay tiles, back props, pickups, actors and front props, followed by aiming, lock and
	 * lighting overlays, and finally the status bars and popup. Entity data sits in flat int arrays
	 * read with fixed strides. The image and entity tables are dereferenced without null checks, so
	 * they must be filled before drawScene runs.
	 */
    /**
     * Each branch sets its own clip before drawing and returns when done, so the clip left by the
     * previous frame does not matter.
     */
    public void drawScene(Graphics graphics) {
        // Converts the camera's sub-tile fraction (low byte, 256 per tile) to pixels with >> 4;
        // the 40 added to fineY is the top of the play area. Example: viewState[9] = 0x350 has fraction
        // 0x50, giving fineX = -5.
        int fineX = -((viewState[9] & 0xff) >> 4) + 0;
        int fineY = -((viewState[10] & 0xff) >> 4) + 40;
        // Whole-tile camera position; it is used only to choose which way the tile loops run.
        int cameraTileX = viewState[9] >> 8;
        int cameraTileY = viewState[10] >> 8;
        graphics.setClip(0, 0, 176, 204);
        // Draw order of the tile rows and columns depends on the camera side
        int startColumn = viewState[6] < cameraTileX ? 0 : viewState[11] - 1;
        // With viewState[6] left of the camera tile, columns run from 0 up to viewState[11] - 1; otherwise
        // they run from viewState[11] - 1 down to 0. The end values are one past the last column, so
        // the != tests in the loops stop at the right place.
        int endColumn = viewState[6] < cameraTileX ? viewState[11] : -1;
        int columnStep = viewState[6] < cameraTileX ? 1 : -1;
        // Rows are chosen the same way from viewState[7] and the camera row, using viewState[12] rows.
        int startRow = viewState[7] < cameraTileY ? 0 : viewState[12] - 1;
        int endRow = viewState[7] < cameraTileY ? viewState[12] : -1;
        int rowStep = viewState[7] < cameraTileY ? 1 : -1;
        // Pixel steps that match the tile steps, so tileX and tileY stay in step with column and
        // row whichever direction the loops run.
        int columnPixelStep = columnStep << 4;
        int rowPixelStep = rowStep << 4;
        // Values 1 to 8 pick a special screen; any other value draws the play view.
        switch (state[11]) {
            case 1:
                {
                    // Map screen
                    graphics.setColor(13417352);
                    graphics.fillRect(0, 0, 176, 204);
                    // Cells are laid out from (20, 58) at 8 pixels each, starting at mapScrollY
                    // and mapScrollX and running to the far edge of the grid.
                    int rowStart = this.mapScrollY;
                    int columnStart = mapScrollX;
                    int cellY = 58;
                    int layerSize = mapWidth * mapHeight;
                    int row = rowStart;
                    while (row != mapHeight) {
                        int cell = columnStart + row * mapWidth;
                        int cellX = 20;
                        int column = columnStart;
                        while (column != mapWidth) {
                            // A cell is drawn only when bit 0x80 of its first-layer byte is set.
                            // Cells starting off the canvas are skipped, and whole cells spilling
                            // past the window are covered by the margin fills after the loop.
                            if (cellX < 176 && cellY < 204 && (mapPixels[cell] & 0x80) != 0) {
                                midlet.setClipRect(graphics, cellX, cellY, 8, 8);
                                // The second-layer byte selects an 8x8 cell of image 20: its low 7
                                // bits give the column, and bit 0x80 selects the second row,
                                // counted back from x = 200. Example: 0x83 gives offsetRow 1 and
                                // offsetX = 200 - 24 = 176.
                                int offsetX = 8 * (mapPixels[cell + layerSize] & 0x7f);
                                int offsetRow = 0;
                                if ((mapPixels[cell + layerSize] & 0x80) != 0) {
                                    offsetRow = 1;
                                    offsetX = 200 - 8 * (mapPixels[cell + layerSize] & 0x7f);
                                }
                                graphics.drawImage(spriteImages[13][20], cellX - offsetX, cellY - 8 * offsetRow, 20);
                            }
                            column++;
                            cell++;
                            cellX += 8;
                        }
                        row++;
                        cellY += 8;
                    }
                    // The colour is still the background colour, so these four fills repaint
                    // everything outside the window from (20, 58) to (156, 184).
                    graphics.setClip(0, 0, 176, 204);
                    graphics.fillRect(0, 0, 20, 204);
                    graphics.fillRect(0, 0, 176, 58);
                    graphics.fillRect(156, 0, 20, 204);
                    graphics.fillRect(0, 184, 176, 20);
                    paintScreen(graphics);
                    return;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                {
                    // Scrolling text and menu screens
                    graphics.setClip(0, 0, 176, 204);
                    graphics.setColor(4437);
                    graphics.fillRect(0, 0, 176, 204);
                    paintScreen(graphics);
                    graphics.setClip(0, 52, 176, 136);
                    // Clamps the shared scroll position to 0..menuHeight-1 and writes the
                    // clamped value back to the shared field.
                    if (ThiefMIDlet.scrollPos < 0) {
                        ThiefMIDlet.scrollPos = 0;
                    } else if (ThiefMIDlet.scrollPos >= ThiefMIDlet.menuHeight) {
                        ThiefMIDlet.scrollPos = ThiefMIDlet.menuHeight - 1;
                    }
                    int top;
                    // Content taller than the 136-pixel window scrolls: the position is scaled
                    // onto the overflow range and capped there. Example: menuHeight 300 and
                    // scrollPos 150 give range 164, offset 150*164/293 = 83, and top = -31.
                    // Shorter content is centred; a height of 100 gives top = 70.
                    if (ThiefMIDlet.menuHeight > 136) {
                        int range = ThiefMIDlet.menuHeight - 136;
                        int offset = ThiefMIDlet.scrollPos * range / (ThiefMIDlet.menuHeight - 4 - 3);
                        if (offset > range) {
                            offset = range;
                        }
                        top = 52 - offset;
                    } else {
                        top = 52 + (136 - ThiefMIDlet.menuHeight >> 1);
                    }
                    int lineY = 2;
                    int first = 2;
                    // A label with align 12 in slot 2 is drawn as a heading without a bullet, and
                    // list items then start from slot 3.
                    if (ThiefMIDlet.widgets[2].align == 12) {
                        ThiefMIDlet.widgets[2].paint(graphics, 28, 2 + top);
                        lineY = 2 + (ThiefMIDlet.widgets[2].getHeight() + 2);
                        first++;
                    }
                    int index;
                    // An item is painted only while the label after it exists, so the last
                    // non-null label is left for the closing line after the loop. Label index maps
                    // to itemList pair index - first.
                    for (index = first; index < ThiefMIDlet.widgets.length && ThiefMIDlet.widgets[index + 1] != null; index++) {
                        // In state 5 every item gets an outlined bullet and the light colour.
                        // Other states grey out items whose flag bit 2 is set and give them a
                        // filled bullet.
                        if (state[11] != 5) {
                            if ((itemList[(index - first) * 2 + 0] & 2) != 0) {
                                graphics.setColor(6710886);
                                ThiefMIDlet.widgets[index].color = 6710886;
                                // The 4x4 bullet is centred vertically on a text line: half the
                                // font height, minus 2.
                                graphics.fillRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            } else {
                                graphics.setColor(15658717);
                                ThiefMIDlet.widgets[index].color = 15658717;
                                graphics.drawRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            }
                        } else {
                            graphics.setColor(15658717);
                            graphics.drawRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            ThiefMIDlet.widgets[index].color = 15658717;
                        }
                        ThiefMIDlet.widgets[index].paint(graphics, 36, lineY + top);
                        lineY += ThiefMIDlet.widgets[index].getHeight() + 2;
                    }
                    graphics.setColor(15658717);
                    // The closing label is drawn at x 28 without a bullet, in the light colour.
                    ThiefMIDlet.widgets[index].paint(graphics, 28, lineY + top);
                    ThiefMIDlet.widgets[index].getHeight();
                    if (ThiefMIDlet.widgets[0] != null) {
                        // Scroll bar
                        ThiefMIDlet.widgets[0].paint(graphics, 151, 52);
                        // The thumb travels the 112-pixel track less its own height. It is scaled
                        // by the same divisor as the content offset, so thumb and content move
                        // together.
                        int track = 112 - ThiefMIDlet.widgets[1].getHeight();
                        int thumb = ThiefMIDlet.scrollPos * track / (ThiefMIDlet.menuHeight - 4 - 3);
                        if (thumb > track) {
                            thumb = track;
                        }
                        ThiefMIDlet.widgets[1].paint(graphics, 151, 64 + thumb);
                    }
                    return;
                }
            case 6:
            case 7:
                {
                    // Portrait screen and shop
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 204);
                    // Panel image 40 is centred horizontally at y 19; panelBottom is the first row
                    // below it and anchors the price and label rows.
                    int panelBottom = 19 + spriteImages[13][40].getHeight();
                    int panelX = 176 - spriteImages[13][40].getWidth() >> 1;
                    graphics.drawImage(spriteImages[13][40], panelX, 19, 20);
                    ThiefMIDlet.widgets[3].getHeight();
                    // Draws image 38 in a 55x55 window, then a 19x15 cell of strip 39 chosen by
                    // animFrame >> 2. Example: animFrame 9 shifts the strip 2 * 19 = 38 pixels.
                    midlet.setClipRect(graphics, panelX + 88, 58, 55, 55);
                    graphics.drawImage(spriteImages[13][38], panelX + 88, 58, 20);
                    midlet.setClipRect(graphics, panelX + 88 + 24, 98, 19, 15);
                    graphics.drawImage(spriteImages[13][39], panelX + 88 + 24 - (animFrame >> 2) * 19, 98, 20);
                    if ((animFrame & 3) == 1) {
                        graphics.setColor(0);
                        midlet.setClipRect(graphics, 0, 0, 176, 204);
                        graphics.drawRect(panelX + 88 + 25, 67, 2, 1);
                        graphics.drawRect(panelX + 88 + 31, 67, 2, 1);
                    }
                    midlet.setClipRect(graphics, 0, 0, 176, 204);
                    // Only one overlay shows. widgets[5] along the bottom edge wins, then the popup
                    // in state 6, then the shop grid in state 7.
                    if (ThiefMIDlet.widgets[5] != null) {
                        ThiefMIDlet.widgets[5].paint(graphics, 0, 204 - ThiefMIDlet.widgets[5].getHeight());
                    } else if (popup != null && state[11] == 6) {
                        popup.paint(graphics, 0, 0);
                    } else if (state[11] == 7) {
                        int slot;
                        // Six slots in a 3x2 grid with a 24-pixel pitch. Frame image 41 holds two
                        // 20-pixel frames side by side, and the selected slot shows the second.
                        // Example: slot 4 is column 1, row 1, at (panelX + 41, 80).
                        for (slot = 0; slot < 6; slot++) {
                            int slotX = panelX + 17 + 24 * (slot % 3);
                            int slotY = 56 + 24 * (slot / 3);
                            midlet.setClipRect(graphics, slotX, slotY, 20, 20);
                            graphics.drawImage(spriteImages[13][41], slotX - (slot == menuIndex ? 20 : 0), slotY, 20);
                            // icon >> 8 is always 0 here, so the six slot icons come from image 0,
                            // columns 1 to 6.
                            int icon = 0 | slot + 1;
                            int iconSet = icon >> 8 & 0xff;
                            midlet.setClipRect(graphics, slotX + 2, slotY + 2, 16, 16);
                            graphics.drawImage(spriteImages[13][iconSet], slotX + 2 - (icon & 0xff) * 16, slotY + 2, 20);
                        }
                        // After the loop slot equals 6, so this seventh slot below the grid is
                        // highlighted when menuIndex is 6. Its icon column comes from
                        // contextIcons[12], in image 1.
                        int slotX = panelX + 17;
                        midlet.setClipRect(graphics, slotX, 104, 20, 20);
                        graphics.drawImage(spriteImages[13][41], slotX - (slot == menuIndex ? 20 : 0), 104, 20);
                        midlet.setClipRect(graphics, slotX + 2, 106, 16, 16);
                        graphics.drawImage(spriteImages[13][1], slotX + 2 - (contextIcons[12] & 0xff) * 16, 106, 20);
                        midlet.setClipRect(graphics, 0, 0, 176, 204);
                        // Text 129 from the midlet is drawn after every amount, and its width
                        // places each amount right-aligned just before it.
                        String currency = midlet.getString(129);
                        int currencyWidth = graphics.getFont().stringWidth(currency);
                        // The block shows only when the selected slot's first price byte is not
                        // -1. It shows the owned count from amounts[menuIndex + 1] at top
                        // left, money at top right, and the price under the panel.
                        if (costs[menuIndex << 1] != -1) {
                            ThiefMIDlet.widgets[0].paint(graphics, 1, 19 - ThiefMIDlet.widgets[0].getHeight() - 1);
                            graphics.setColor(15658717);
                            graphics.drawString(Integer.toString(amounts[menuIndex + 1]), 1 + ThiefMIDlet.widgets[0].getTextWidth(),
                                    19 - ThiefMIDlet.widgets[0].getHeight() - 1, 20);
                            // Reserves the width of the currency plus three digits, so widgets[1]
                            // and widgets[2] stay left of amounts up to three digits wide.
                            int priceWidth = currencyWidth + graphics.getFont().stringWidth("000");
                            ThiefMIDlet.widgets[1]
                                    .paint(graphics, 176 - priceWidth - 2 - ThiefMIDlet.widgets[1].getTextWidth(), 19 - ThiefMIDlet.widgets[1].getHeight() - 1);
                            graphics.setColor(15658717);
                            // Anchor 24 is TOP|RIGHT, so the number ends exactly where the
                            // currency text starts.
                            graphics.drawString(Integer.toString(money), 175 - currencyWidth, 19 - ThiefMIDlet.widgets[1].getHeight() - 1,
                                    24);
                            graphics.drawString(currency, 175, 19 - ThiefMIDlet.widgets[1].getHeight() - 1, 24);
                            ThiefMIDlet.widgets[2].paint(graphics, 176 - priceWidth - 2 - ThiefMIDlet.widgets[2].getTextWidth(), panelBottom + 1);
                            graphics.setColor(15658717);
                            graphics.drawString(Integer.toString(costs[(menuIndex << 1) + 1]), 175 - currencyWidth, panelBottom + 2, 24);
                            graphics.drawString(currency, 175, panelBottom + 2, 24);
                        }
                        if (ThiefMIDlet.widgets[3] != null) {
                            ThiefMIDlet.widgets[3].paint(graphics, 1, panelBottom + 1);
                        }
                        if (popup != null) {
                            popup.paint(graphics, 0, 0);
                        }
                    }
                    return;
                }
            default:
                {
                    // Game view: ground tile layer
                    midlet.setClipRect(graphics, 0, 40, 176, 112);
                    graphics.setColor(13056);
                    graphics.fillRect(0, 40, 176, 112);
                    // world * 16 >> 8 is the same as world >> 4 pixels. Rows and columns wholly
                    // outside the play area are skipped but still stepped, so cell keeps matching
                    // row and column.
                    int tileY = ((0 - viewState[10]) * CELL_SIZE >> 8) + startRow * CELL_SIZE;
                    int row = startRow;
                    while (row != endRow) {
                        if (tileY >= -CELL_SIZE && tileY < 112) {
                            int cell = row * viewState[11] + startColumn;
                            int tileX = (0 - viewState[9] >> 4) + (startColumn << 4);
                            int column = startColumn;
                            while (column != endColumn) {
                                if (tileX >= -CELL_SIZE && tileX < 176) {
                                    // Ground tile id from bits 24-31; 255 leaves the cell
                                    // unpainted.
                                    int tile = mapTiles[cell] >> 24 & 0xff;
                                    int attributes = mapTiles[cell] & 0xff;
                                    if (tile != 255) {
                                        int transform = 0;
                                        if ((attributes >> 7 & 1) == 1) {
                                            // Transform 2 is Sprite.TRANS_MIRROR, a horizontal
                                            // flip of the tile.
                                            transform = 2;
                                        }
                                        if (tileImages[tile] == null) {
                                            // Linear search of the id and colour pairs; an id with
                                            // no pair is not drawn at all.
                                            int colorIndex = 0;
                                            while (true) {
                                                if (colorIndex >= tileColors.length >> 1) {
                                                    break;
                                                }
                                                if (tile == tileColors[colorIndex << 1]) {
                                                    graphics.setColor(tileColors[(colorIndex << 1) + 1]);
                                                    graphics.fillRect(tileX, tileY + 40, CELL_SIZE, CELL_SIZE);
                                                    break;
                                                }
                                                colorIndex++;
                                            }
                                        } else {
                                            graphics.drawRegion(tileImages[tile], 0, 0, CELL_SIZE, CELL_SIZE, transform, tileX, tileY + 40, 20);
                                        }
                                    }
                                }
                                column += columnStep;
                                cell += columnStep;
                                tileX += columnPixelStep;
                            }
                        }
                        row += rowStep;
                        tileY += rowPixelStep;
                    }
                    // Overlay tile layer
                    int overlayY = (0 - viewState[10] >> 4) + (startRow << 4);
                    int overlayRow = startRow;
                    while (overlayRow != endRow) {
                        if (overlayY >= -CELL_SIZE && overlayY < 112) {
                            int cell = overlayRow * viewState[11] + startColumn;
                            int tileX = (0 - viewState[9] >> 4) + (startColumn << 4);
                            int column = startColumn;
                            while (column != endColumn) {
                                if (tileX >= -CELL_SIZE && tileX < 176) {
                                    int tile = mapTiles[cell] >> 16 & 0xff;
                                    int attributes = mapTiles[cell] & 0xff;
                                    if (tile != 255) {
                                        int transform = 0;
                                        if ((attributes >> 6 & 1) == 1) {
                                            transform = 2;
                                        }
                                        if (tileImages[tile] == null) {
                                            int colorIndex = 0;
                                            while (true) {
                                                if (colorIndex >= tileColors.length >> 1) {
                                                    break;
                                                }
                                                if (tile == tileColors[colorIndex << 1]) {
                                                    graphics.setColor(tileColors[(colorIndex << 1) + 1]);
                                                    graphics.fillRect(tileX, overlayY + 40, CELL_SIZE, CELL_SIZE);
                                                    break;
                                                }
                                                colorIndex++;
                                            }
                                        } else {
                                            graphics.drawRegion(tileImages[tile], 0, 0, CELL_SIZE, CELL_SIZE, transform, tileX, overlayY + 40, 20);
                                        }
                                    }
                                }
                                column += columnStep;
                                cell += columnStep;
                                tileX += columnPixelStep;
                            }
                        }
                        overlayRow += rowStep;
                        overlayY += rowPixelStep;
                    }
                    // Maps a world coordinate to the screen as (world * 16 >> 8) + origin. With
                    // viewState[9] = 0x350, originX = -5 - 48 = -53, so an object at x 0x350 lands at
                    // screen x 0.
                    int originX = fineX - ((viewState[9] & ~0xff) * CELL_SIZE >> 8);
                    int originY = fineY - ((viewState[10] & ~0xff) * CELL_SIZE >> 8);
                    // Right and bottom view edges in world units: (176 + 16 << 8) / 16 = 3072,
                    // twelve tiles, and 2048, eight tiles. The culling tests add 256 more on every
                    // side, so objects straddling an edge still draw.
                    int viewRight = viewState[9] + (176 + CELL_SIZE << 8) / CELL_SIZE;
                    int viewBottom = viewState[10] + (112 + CELL_SIZE << 8) / CELL_SIZE;
                    // Props behind the actors
                    for (int prop = pickups.length - 4; prop != -4; prop -= 4) {
                        int propX = (pickups[prop + 1] * CELL_SIZE >> 8) + originX;
                        int propY = (pickups[prop + 2] * CELL_SIZE >> 8) + originY - 15;
                        if ((pickups[prop + 0] & 8) == 0 && (pickups[prop + 0] & 1) == 0 && (pickups[prop + 0] & 2) == 0
                                && pickups[prop + 1] != -256 && pickups[prop + 1] >= viewState[9] - 256 && pickups[prop + 1] <= viewRight + 256
                                && pickups[prop + 2] >= viewState[10] - 256 && pickups[prop + 2] <= viewBottom + 256) {
                            drawIcon(graphics, pickups[prop + 3], propX, propY, true);
                        }
                    }
                    // Animated objects go between the back props and the actors. Bits 2-5 of the fourth
                    // value pick one of the frame words after it; its low byte times 8 sets how
                    // far that word is shifted from 24 before the low byte is kept as the frame.
                    // The sprite set is 8 plus bits 16-23.
                    for (int object = counters.length - 7; object != -7; object -= 7) {
                        if ((counters[object + 0] & 1) == 0 && counters[object + 1] >= viewState[9] - 256 && counters[object + 1] <= viewRight + 256
                                && counters[object + 2] >= viewState[10] - 256 && counters[object + 2] <= viewBottom + 256) {
                            int frame = counters[object + 4 + (counters[object + 3] >> 2 & 0xf)] >> 24 - ((counters[object + 3] & 0xff) << 3) & 0xff;
                            drawTile(graphics, 3, 8 + (counters[object + 3] >> 16 & 0xff), frame + 1, originX, originY, counters[object + 1], counters[object + 2],
                                    false, 0, 0, 0, 0);
                        }
                    }
                    // Actors are drawn last to first, so actor 0 ends up on top. The lower frame
                    // comes from bits 4-7 of index 5 and the upper frame from bits 0-3 of the next
                    // list. Both frames are read even for actors that are then culled.
                    for (int actor = entities.length - 18; actor != -18; actor -= 18) {
                        boolean flipped = (entities[actor + 4] & 0x100) == 256;
                        byte frame = modelFigures[entities[actor + 3]][(entities[actor + 4] & 0xff) << 1][entities[actor + 5] >> 4 & 0xf];
                        if (entities[actor + 1] >= viewState[9] - 256 && entities[actor + 1] <= viewRight + 256 && entities[actor + 2] >= viewState[10] - 256
                                && entities[actor + 2] <= viewBottom + 256 && (entities[actor + 0] & 0x10000000) == 0) {
                            // Only actors other than 0 that have flag 0x400000 are raised, by a
                            // quarter of index 8. Actor 0 instead gets viewState[0] and viewState[1] as
                            // extra offsets.
                            int lift = 0;
                            if (actor != 0 && (entities[actor + 0] & 0x400000) != 0) {
                                lift = entities[actor + 8] >> 2;
                            }
                            // The lower body uses sprite set 2 * type + 1 and the upper body set 2
                            // * type, drawn after it so it overlaps.
                            drawTile(graphics, entities[actor + 3], (entities[actor + 3] << 1) + 1, frame, originX, originY, entities[actor + 1], entities[actor + 2], flipped,
                                    entities[actor + 14], lift, actor != 0 ? 0 : viewState[0], actor != 0 ? 0 : viewState[1]);
                            byte upperFrame = modelFigures[entities[actor + 3]][((entities[actor + 4] & 0xff) << 1) + 1][entities[actor + 5] & 0xf];
                            // Upper frames of 100 or more stand for a pair from upperFramePairs[type].
                            // Frame 103 picks pair 3, frames 53 and 58 of type 1, the only type
                            // that has pairs.
                            if ((upperFrame & 0x7f) >= 100) {
                                drawTile(graphics, entities[actor + 3], entities[actor + 3] << 1, upperFramePairs[entities[actor + 3]][upperFrame - 100 << 1], originX, originY,
                                        entities[actor + 1], entities[actor + 2], flipped, entities[actor + 14], lift, actor != 0 ? 0 : viewState[0],
                                        actor != 0 ? 0 : viewState[1]);
                                drawTile(graphics, entities[actor + 3], entities[actor + 3] << 1, upperFramePairs[entities[actor + 3]][(upperFrame - 100 << 1) + 1], originX, originY,
                                        entities[actor + 1], entities[actor + 2], flipped, entities[actor + 14], lift, actor != 0 ? 0 : viewState[0],
                                        actor != 0 ? 0 : viewState[1]);
                            } else {
                                drawTile(graphics, entities[actor + 3], entities[actor + 3] << 1, upperFrame, originX, originY, entities[actor + 1], entities[actor + 2], flipped,
                                        entities[actor + 14], lift, actor != 0 ? 0 : viewState[0], actor != 0 ? 0 : viewState[1]);
                            }
                        }
                    }
                    // Props in front of the actors
                    for (int prop = pickups.length - 4; prop != -4; prop -= 4) {
                        int propX = (pickups[prop + 1] * CELL_SIZE >> 8) + originX;
                        int propY = (pickups[prop + 2] * CELL_SIZE >> 8) + originY - 15;
                        if ((pickups[prop + 0] & 8) != 0 && (pickups[prop + 0] & 1) == 0 && (pickups[prop + 0] & 2) == 0
                                && pickups[prop + 1] != -256 && pickups[prop + 1] >= viewState[9] - 256 && pickups[prop + 1] <= viewRight + 256
                                && pickups[prop + 2] >= viewState[10] - 256 && pickups[prop + 2] <= viewBottom + 256) {
                            drawIcon(graphics, pickups[prop + 3], propX, propY, true);
                        }
                    }
                    // While actor 0 has either bit of 0x3000, a line runs from the point
                    // (viewState[14], viewState[15]) back along the vector (viewState[18], viewState[19]).
                    if ((entities[0] & 0x3000) != 0) {
                        // Aiming arrow
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(2230794);
                        int aimX = (viewState[14] * CELL_SIZE >> 8) + originX;
                        int aimY = (viewState[15] * CELL_SIZE >> 8) + originY;
                        graphics.drawLine(aimX, aimY, aimX - viewState[18], aimY - viewState[19]);
                        // The head is one eighth of the vector; adding it and its perpendiculars
                        // (-headY, headX) and (headY, -headX) gives two V shapes. Example: vector
                        // (40, 0) gives lines from 35 back to (40 back, +/-5) and from 5 ahead to
                        // (aimX, aimY +/- 5).
                        int headX = viewState[18] >> 3;
                        int headY = viewState[19] >> 3;
                        graphics.drawLine(aimX + headX - viewState[18], aimY + headY - viewState[19], aimX - headY - viewState[18],
                                aimY + headX - viewState[19]);
                        graphics.drawLine(aimX + headX - viewState[18], aimY + headY - viewState[19], aimX + headY - viewState[18],
                                aimY - headX - viewState[19]);
                        graphics.setColor(7405567);
                        graphics.drawLine(aimX + headX, aimY + headY, aimX - headY, aimY + headX);
                        graphics.drawLine(aimX + headX, aimY + headY, aimX + headY, aimY - headX);
                        // 4202496 is 0x402000, so both bits must be set. An 8x8 cell of image 34
                        // is then drawn, chosen by bits 17-18 of viewState[13] plus one and raised or
                        // lowered by viewState[13] >> 14.
                        if ((entities[0] & 0x402000) == 4202496) {
                            midlet.setClipRect(graphics, aimX - 4, aimY - 4 + (viewState[13] >> 14), 8, 8);
                            graphics.drawImage(spriteImages[13][34], aimX - 4 - ((viewState[13] >> 17 & 3) + 1) * 8,
                                    aimY - 4 + (viewState[13] >> 14), 20);
                        }
                    }
                    midlet.setClipRect(graphics, 0, 40, 176, 112);
                    // Drawn when lock display bit 0x20000 and state[0] bit 0x80 are clear and
                    // the current item type is 8 with a non-zero high half in viewState[2]. That
                    // contextIcons entry gives the image in bits 8-15 and the 16-pixel column in its
                    // low 5 bits.
                    if ((entities[0] & 0x20000) == 0 && (state[0] & 0x80) == 0 && (viewState[2] & 0x1f) == 8 && viewState[2] >> 16 != 0) {
                        // Icon of the held item above the player
                        int iconX = (entities[1] * CELL_SIZE >> 8) - 8 + originX;
                        int iconY = (entities[2] * CELL_SIZE >> 8) - 49 + originY;
                        int iconSet = contextIcons[viewState[2] >> 16] >> 8 & 0xff;
                        midlet.setClipRect(graphics, iconX, iconY, 16, 16);
                        graphics.drawImage(spriteImages[13][iconSet], iconX - (contextIcons[viewState[2] >> 16] & 0x1f) * 16, iconY, 20);
                    }
                    if ((entities[0] & 0x20000) != 0) {
                        // Lock with its pins
                        int lock = 0;
                        if (viewState[26] >> 16 == 4) {
                            lock = Thief.locks[(viewState[26] & 0xffff) + 4];
                        } else if (viewState[26] >> 16 == 6) {
                            lock = passages[(viewState[26] & 0xffff) + 4];
                        }
                        // Locks with more than three pins are widened: the image's halves are
                        // placed extraWidth apart and joined by drawn bars. Example: 5 pins give
                        // extraWidth 80 and lockX = (176 - 120) >> 1 = 28; the right half lands at
                        // 108 and the bars are 80 - 40 = 40 pixels long.
                        int extraWidth = lock >> 16 > 3 ? (lock >> 16) * 20 - 20 : 0;
                        int lockX = 176 - (80 + (extraWidth != 0 ? extraWidth - 40 : 0)) >> 1;
                        Image lockImage = spriteImages[13][33];
                        if (extraWidth != 0) {
                            midlet.setClipRect(graphics, lockX, 42, lockImage.getWidth() >> 1, lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX, 42, 20);
                            midlet.setClipRect(graphics, lockX + extraWidth, 42, lockImage.getWidth() >> 1, lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX + extraWidth - (lockImage.getWidth() >> 1), 42, 20);
                            midlet.setClipRect(graphics, 0, 0, 176, 204);
                            graphics.setColor(0);
                            extraWidth -= 40;
                            int barX = lockX + (lockImage.getWidth() >> 1);
                            graphics.drawLine(barX, 45, barX + extraWidth, 45);
                            graphics.drawLine(barX, 48, barX + extraWidth, 48);
                            graphics.drawLine(barX, 42 + lockImage.getHeight() - 4 - 3, barX + extraWidth,
                                    42 + lockImage.getHeight() - 4 - 3);
                            graphics.drawLine(barX, 42 + lockImage.getHeight() - 2 - 3 + 1, barX + extraWidth,
                                    42 + lockImage.getHeight() - 2 - 3 + 1);
                            graphics.setColor(12303291);
                            graphics.drawLine(barX, 47, barX + extraWidth, 47);
                            graphics.drawLine(barX, 42 + lockImage.getHeight() - 3 - 3, barX + extraWidth,
                                    42 + lockImage.getHeight() - 3 - 3);
                            graphics.setColor(-7829368);
                            graphics.drawLine(barX, 46, barX + extraWidth, 46);
                            graphics.drawLine(barX, 42 + lockImage.getHeight() - 2 - 3, barX + extraWidth,
                                    42 + lockImage.getHeight() - 2 - 3);
                            // Returns lockX to the left edge of the left half, so the pins line up
                            // from it.
                            lockX = barX - (lockImage.getWidth() >> 1);
                        } else {
                            midlet.setClipRect(graphics, lockX, 42, lockImage.getWidth(), lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX, 42, 20);
                        }
                        Image pinImage = spriteImages[13][32];
                        // A two-pin lock shifts its pins 10 pixels to the right to centre them.
                        if (lock >> 16 == 2) {
                            lockX += 10;
                        }
                        // Each pin shows a 20-pixel frame of strip 32. Pins below viewState[25] >> 16
                        // show frame 5 while actor 0 has bit 0x40000, otherwise frame 0. The
                        // current pin cycles through frames 1 to 4 with frameCount, and later
                        // pins show frame 0.
                        for (int pin = 0; pin < lock >> 16; pin++) {
                            midlet.setClipRect(graphics, lockX + 10 + pin * 20, 52, 20, 22);
                            if (pin < viewState[25] >> 16) {
                                graphics.drawImage(pinImage, lockX + 10 + (pin - ((entities[0] & 0x40000) != 0 ? 5 : 0)) * 20, 52,
                                        20);
                            } else if (pin == viewState[25] >> 16) {
                                graphics.drawImage(pinImage, lockX + 10 + (pin - ((ThiefMIDlet.frameCount & 3) + 1)) * 20, 52, 20);
                            } else {
                                graphics.drawImage(pinImage, lockX + 10 + pin * 20, 52, 20);
                            }
                        }
                    }
                    // pulse runs from -3 to 4, so over eight frames inset goes 3, 2, 1, 0, 1, 2,
                    // 3, 4, and the rectangle shrinks by inset on each side.
                    if ((entities[0] & 0x4000) != 0) {
                        int markX = (viewState[14] * CELL_SIZE >> 8) + originX;
                        int markY = (viewState[15] * CELL_SIZE >> 8) + originY;
                        int pulse = (ThiefMIDlet.frameCount & 7) - 3;
                        int inset = pulse < 0 ? -pulse : pulse;
                        if ((entities[0] & 0x18000) != 0) {
                            // Each live particle (non-zero life) shows the 8x8 cell 5 - life of
                            // image 34. markX and markY are left at the last live particle, where
                            // bit 0x10000 adds a 4x4 piece of the image's first cell.
                            for (int particle = 0; particle < 4; particle++) {
                                if (particles[particle * 3 + 0] != 0) {
                                    markX = (particles[particle * 3 + 1] * CELL_SIZE >> 8) + originX;
                                    markY = (particles[particle * 3 + 2] * CELL_SIZE >> 8) + originY;
                                    midlet.setClipRect(graphics, markX - 2, markY - 2, 8, 8);
                                    graphics.drawImage(spriteImages[13][34], markX - 2 - 8 * (5 - particles[particle * 3 + 0]), markY - 2, 20);
                                }
                            }
                            if ((entities[0] & 0x10000) != 0) {
                                midlet.setClipRect(graphics, markX, markY, 4, 4);
                                graphics.drawImage(spriteImages[13][34], markX - 2, markY - 2, 20);
                            }
                        } else {
                            graphics.setClip(0, 0, 176, 204);
                            graphics.setColor(-65281);
                            graphics.drawRect(markX + inset, markY + inset, CELL_SIZE - 1 - (inset << 1), CELL_SIZE - 1 - (inset << 1));
                        }
                    }
                    // Drawn only while bit 0x20 is set and the aiming bits 0x3000 are clear. It is
                    // centred on (viewState[20], viewState[21]) by subtracting half a tile.
                    if ((entities[0] & 0x20) != 0 && (entities[0] & 0x3000) == 0) {
                        // Pulsing target marker, coloured by viewState[13]
                        int targetX = (viewState[20] * CELL_SIZE >> 8) + originX - (CELL_SIZE >> 1);
                        int targetY = (viewState[21] * CELL_SIZE >> 8) + originY - (CELL_SIZE >> 1);
                        int pulse = (ThiefMIDlet.frameCount & 7) - 3;
                        int inset = pulse < 0 ? -pulse : pulse;
                        // The colour steps where viewState[13] >> 16 reaches 16 and 40. The tile-sized
                        // clip keeps the shrinking rectangle inside the tile.
                        if (viewState[13] >> 16 < 16) {
                            graphics.setColor(-16711936);
                        } else if (viewState[13] >> 16 < 40) {
                            graphics.setColor(-65281);
                        } else {
                            graphics.setColor(-65536);
                        }
                        graphics.setClip(targetX, targetY, CELL_SIZE, CELL_SIZE);
                        graphics.drawRect(targetX + inset, targetY + inset, CELL_SIZE - 1 - (inset << 1), CELL_SIZE - 1 - (inset << 1));
                    }
                    // Actor 0's brightness at index 14, or viewState[28] while darkness bit 0x800 is
                    // set, is copied into all three channels. Example: 0x40 gives 0xff404040.
                    int brightness = entities[14];
                    if ((entities[0] & 0x800) != 0) {
                        brightness = viewState[28];
                    }
                    // Grey level used for the top and bottom bars
                    int barColor = 0xff000000 | (brightness & 0xff) << 16 | (brightness & 0xff) << 8 | brightness & 0xff;
                    // These equal originY and originX computed again; playerX and playerY are
                    // actor 0's screen position.
                    int screenTop = -((viewState[10] & 0xff) * CELL_SIZE >> 8) + 40 - ((viewState[10] & ~0xff) * CELL_SIZE >> 8);
                    int screenLeft = -((viewState[9] & 0xff) * CELL_SIZE >> 8) + 0 - ((viewState[9] & ~0xff) * CELL_SIZE >> 8);
                    int playerY = (entities[2] * CELL_SIZE >> 8) + screenTop;
                    int playerX = (entities[1] * CELL_SIZE >> 8) + screenLeft;
                    if ((entities[0] & 0x800) != 0) {
                        // Darkness around the player
                        Image mask = spriteImages[13][31];
                        playerY -= 50;
                        graphics.setColor(0);
                        midlet.setClipRect(graphics, 0, 40, 176, 112);
                        graphics.fillRect(0, 0, 176, playerY);
                        graphics.fillRect(0, playerY, 60, 112 - playerY + 40);
                        graphics.fillRect(116, playerY, 88, 112 - playerY + 40);
                        graphics.fillRect(60, playerY + 56, 56, 56);
                        graphics.drawImage(mask, 88, playerY, 17);
                    }
                    if ((entities[0] & 0x8000000) != 0) {
                        // Closing fade towards the player
                        int fade = entities[8] < 16 ? entities[8] : 16;
                        graphics.setColor(0);
                        midlet.setClipRect(graphics, 0, 0, 176, 204);
                        int centerX = playerX + ((entities[4] & 0x100) == 256 ? -14 : 14);
                        int left;
                        if ((left = (centerX - 2) * fade / 16) > 0) {
                            graphics.fillRect(0, 0, left, 204);
                        }
                        int top;
                        if ((top = (playerY - 2) * fade / 16) > 0) {
                            graphics.fillRect(0, 0, 176, top);
                        }
                        int right;
                        if ((right = (174 - centerX) * fade / 16) > 0) {
                            graphics.fillRect(176 - right, 0, right, 204);
                        }
                        int bottom;
                        if ((bottom = (202 - playerY) * fade / 16) > 0) {
                            graphics.fillRect(0, 204 - bottom, 176, bottom);
                        }
                    }
                    // Status bars
                    midlet.setClipRect(graphics, 0, 0, 176, 204);
                    // The sign bit of ThiefMIDlet.cheatFlags swaps the grey for a fixed colour. Image
                    // 24 hangs above the play area (anchor 36, BOTTOM|LEFT, at y 40), and image 25
                    // starts at y 152.
                    if ((ThiefMIDlet.cheatFlags & 0x80000000) != 0) {
                        graphics.setColor(-10053257);
                    } else {
                        graphics.setColor(barColor);
                    }
                    graphics.fillRect(0, 0, 176, 40);
                    graphics.fillRect(0, 152, 176, 52);
                    graphics.drawImage(spriteImages[13][24], 176 - spriteImages[13][24].getWidth() >> 1, 40, 36);
                    graphics.drawImage(spriteImages[13][25], 176 - spriteImages[13][25].getWidth() >> 1, 152, 20);
                    // The stance icon comes from entities[14] & 0xff00 and bit 2 of actor 0's flags.
                    // 0x4000 shows 22 without the bit; 0x8000 shows 22 with it and 21 without;
                    // 0xc000 shows 21; anything else shows 23.
                    int stanceImage = 23;
                    int stanceFlag = (entities[0] & 2) != 0 ? 1 : 0;
                    switch (entities[14] & 0xff00) {
                        case 16384:
                            if (stanceFlag == 0) {
                                stanceImage = 22;
                            }
                            break;
                        case 32768:
                            if (stanceFlag != 0) {
                                stanceImage = 22;
                                break;
                            }
                            stanceImage = 21;
                            break;
                        case 49152:
                            stanceImage = 21;
                            break;
                        default:
                            break;
                    }
                    graphics.drawImage(spriteImages[13][stanceImage], 88, 165, 17);
                    // Maps the low nibble of entities[15], 0 to 15, onto 0 to 6 empty segments,
                    // since 1536 is 6 * 256. Example: 7 gives 1536 * 7 / 15 = 716, and 716 >> 8 =
                    // 2. The remaining segments fill the left slots of a six-slot row ending at
                    // image 25's right edge.
                    int emptySegments = 1536 * (entities[15] & 0xf) / 15 >> 8;
                    int segmentWidth = spriteImages[13][30].getWidth();
                    for (int segment = 0; segment < 6 - emptySegments; segment++) {
                        int segmentX = 176 - (176 - spriteImages[13][25].getWidth() >> 1) - (6 - segment) * segmentWidth;
                        graphics.drawImage(spriteImages[13][30], segmentX, 154, 20);
                    }
                    // Selected item, sliding while it changes
                    midlet.setClipRect(graphics, (176 - spriteImages[13][25].getWidth() >> 1) + 3, 164, 16, 17);
                    // Low half of viewState[2]: bits 0-4 give the type and column, bits 8-15 the image
                    // set, and bit 0x80 the slide direction. Bits 5-6 give a slide of 0, 4, 8 or
                    // 12 pixels.
                    int item = viewState[2] & 0xffff;
                    byte count = amounts[item & 0x1f];
                    int slide = (viewState[2] & 0x60) >> 3;
                    int slideOffset = (item & 0x80) != 0 ? slide : -slide;
                    // Type 8 with a non-zero high half shows that contextIcons entry instead. Entries
                    // in sets 2 to 7 at column 0 take their count from amounts[9..14], and
                    // types 0 and 7 show no count.
                    if ((item & 0x1f) == 8 && viewState[2] >> 16 != 0) {
                        item = contextIcons[viewState[2] >> 16];
                        if (item >> 8 >= 2 && item >> 8 <= 7 && (item & 0xff) == 0) {
                            count = amounts[(item >> 8) - 2 + 9];
                        }
                    }
                    if ((item & 0x1f) == 0 || (item & 0x1f) == 7) {
                        count = -1;
                    }
                    int itemSet = item >> 8 & 0xff;
                    midlet.setClipRect(graphics, (176 - spriteImages[13][25].getWidth() >> 1) + 3, 164, 16, 17);
                    graphics.drawImage(spriteImages[13][itemSet], (176 - spriteImages[13][25].getWidth() >> 1) + 3 - (item & 0x1f) * 16, 165 + slideOffset,
                            20);
                    // While sliding, the next item from viewState[4] is drawn 16 pixels above or below
                    // in the same image set, so both icons scroll through the 16x17 clip together.
                    int nextItem = viewState[4] & 0xffff;
                    if (slideOffset != 0) {
                        if ((nextItem & 0x1f) == 8 && viewState[4] >> 16 != 0) {
                            nextItem = contextIcons[viewState[4] >> 16];
                        }
                        graphics.drawImage(spriteImages[13][itemSet], (176 - spriteImages[13][25].getWidth() >> 1) + 3 - (nextItem & 0x1f) * 16,
                                165 + slideOffset + ((nextItem & 0x80) != 0 ? -16 : 16), 20);
                    }
                    midlet.setClipRect(graphics, 0, 0, 176, 204);
                    // Image 47 is a strip of 4-pixel digit cells. The first digit shows entities[15]
                    // >> 4 beside the gauge and the second the item count; a count of 3 shifts the
                    // strip 12 pixels.
                    int digitX = 176 - (176 - spriteImages[13][25].getWidth() >> 1) - 6 * segmentWidth + 17;
                    int digitY = 154 + spriteImages[13][30].getHeight() + 2;
                    midlet.setClipRect(graphics, digitX + 2, digitY, 4, 8);
                    graphics.drawImage(spriteImages[13][47], digitX + 2 - (entities[15] >> 4 << 2), digitY, 20);
                    if (count != -1) {
                        midlet.setClipRect(graphics, (176 - spriteImages[13][25].getWidth() >> 1) + 3 + 19, 163, 4, 8);
                        graphics.drawImage(spriteImages[13][47], (176 - spriteImages[13][25].getWidth() >> 1) + 3 + 19 - (count << 2), 163, 20);
                    }
                    // animation indexes spriteImages[13] directly and is shown in an 81x30 window
                    // at the top.
                    byte portrait = Thief.animation;
                    midlet.setClipRect(graphics, 47, 5, 81, 30);
                    graphics.drawImage(spriteImages[13][portrait], 47, 5, 20);
                    // The popup is painted last so it covers the whole HUD.
                    if (popup != null) {
                        midlet.setClipRect(graphics, 0, 0, 176, 204);
                        popup.paint(graphics, 0, 0);
                    }
                    return;
                }
        }
    }

	/*
	 * A game canvas that keeps most of its state in shared static arrays, mainly viewState, state and
	 * entities, and reads and writes them from every method. state[11] holds the current mode:
	 * toggleView, showMainMenu and openDialog set it, and showMessage reads it. Drawing works on
	 * packed tile ids and per-frame geometry tables. Menu and popup text is built as TextWidget
	 * objects in ThiefMIDlet.widgets. animFrame and the two-nibble frame indices are moved by small
	 * step methods.
	 */
    /**
     * The low byte picks a 16-pixel column and bits 8-15 pick a row image in spriteImages[13]. For
     * example 0x0203 draws row 2 at x-48, so with the clip on only column 3 shows at x. Anchor 20
     * is TOP|LEFT.
     */
    public void drawIcon(Graphics g, int id, int x, int y, boolean useClip) {
        int idx = id & 0xff;
        int row = (id >> 8) & 0xff;
        if (useClip) {
            midlet.setClipRect(g, x, y, 16, 16);
        }
        g.drawImage(spriteImages[13][row], x - idx * 16, y, 20);
    }

    public void drawTile(Graphics g, int silhouetteIndex, int spriteSet, int frameCode, int originX,
                    int originY, int worldX, int worldY, boolean mirrored, int shade,
                    int lift, int shiftX, int shiftY) {
        // Bit 7 of frameCode flips mirroring and the low 7 bits are a 1-based frame. For example
        // 0x83 flips mirroring and reads frame 2 at bytes 10-13.
        if ((frameCode & 0x80) != 0) mirrored = !mirrored;
        int frame = (frameCode & 0x7f) - 1;
        int sx = frameData[spriteSet][2 + frame * 4];
        int sy = frameData[spriteSet][2 + frame * 4 + 1] + lift;
        int sw = frameData[spriteSet][2 + frame * 4 + 2];
        int sh = frameData[spriteSet][2 + frame * 4 + 3];
        // The sprite is anchored at its horizontal centre and 2 pixels above its bottom edge.
        int baseX = (worldX * CELL_SIZE >> 8) - (frameData[spriteSet][0] >> 1) + originX;
        int baseY = (worldY * CELL_SIZE >> 8) - (frameData[spriteSet][1] - 2) + originY;
        // Visible band of the screen lies between y = 40 and y = 152
        int clipY = 40 > baseY + shiftY ? 40 : baseY + shiftY;
        // If the bottom edge passes 152 the height is cut to 152 - top. A negative result means
        // the sprite starts below the band, so nothing is drawn.
        int visH = 152 > (baseY + shiftY) + frameData[spriteSet][1] ? frameData[spriteSet][1] : 152 - (baseY + shiftY);
        if (visH < 0) return;
        byte[] silhouette = silhouettes[silhouetteIndex];
        // The shade rectangles are drawn only for even tile ids. When mirrored, each x is
        // reflected as width - (x + w).
        if (silhouette != null && (spriteSet & 1) == 0) {
            // Grey shade built from the low byte of the shade value
            g.setColor(-16777216 | ((shade & 0xff) << 16) | ((shade & 0xff) << 8) | (shade & 0xff));
            int rectX = mirrored ? frameData[spriteSet][0] - (silhouette[frame * 8] + silhouette[frame * 8 + 2]) : silhouette[frame * 8];
            g.fillRect(baseX + rectX, baseY + silhouette[frame * 8 + 1], silhouette[frame * 8 + 2], silhouette[frame * 8 + 3]);
            rectX = mirrored ? frameData[spriteSet][0] - (silhouette[frame * 8 + 4] + silhouette[frame * 8 + 6]) : silhouette[frame * 8 + 4];
            g.fillRect(baseX + rectX, baseY + silhouette[frame * 8 + 5], silhouette[frame * 8 + 6], silhouette[frame * 8 + 7]);
        }
        midlet.setClipRect(g, baseX + shiftX, clipY, frameData[spriteSet][0], visH);
        if (mirrored) {
            // The source x is reflected within the frame width to match drawRegion transform 2,
            // which is the horizontal mirror.
            sx = frameData[spriteSet][0] - sx - sw;
        }
        g.drawRegion(spriteImages[spriteSet][frame], 0, 0, sw, sh, mirrored ? 2 : 0,
                baseX + sx + shiftX, baseY + sy + shiftY, 20);
    }

    public void toggleView() {
        // Calls must alternate. The first saves viewState[9] and viewState[10] into viewState[14] and viewState[15],
        // and the next one restores them.
        if (state[11] != 1) {
            clampScroll();
            viewState[14] = viewState[9];
            viewState[15] = viewState[10];
            viewState[9] = entities[1] - 5632;
            if (viewState[9] < 0) {
                viewState[9] = 0;
            }
            viewState[10] = 0;
            state[11] = 1;
        } else {
            viewState[9] = viewState[14];
            viewState[10] = viewState[15];
            state[11] = 0;
        }
        resetInput();
    }

    public void clampScroll() {
        // The upper bounds are applied before the lower ones, so a map narrower than 17 (width 10
        // gives -7) ends at 0.
        int maxX = this.mapWidth - 17;
        if (this.mapScrollX > maxX) {
            this.mapScrollX = maxX;
        }
        int maxY = this.mapHeight - 15;
        if (this.mapScrollY > maxY) {
            this.mapScrollY = maxY;
        }
        if (this.mapScrollX < 0) {
            this.mapScrollX = 0;
        }
        if (this.mapScrollY < 0) {
            this.mapScrollY = 0;
        }
    }

    public void markCells(int region) {
        boolean first = true;
        int cell = 0;
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                // The region is compared against the low 7 bits, so cells already marked still
                // match.
                if ((this.mapPixels[cell] & 127) == region) {
                    this.mapPixels[cell] |= 128;
                    if (first) {
                        // Only the first match in scan order moves the view, centred 8 left and 7
                        // up and not clamped. With no match mapScrollX and mapScrollY keep their values.
                        this.mapScrollX = x - 8;
                        this.mapScrollY = y - 7;
                        first = false;
                    }
                }
                cell++;
            }
        }
    }

    public void showMainMenu(boolean showText) {
        onEnter();
        // Slots 0-4 are refilled here and in buildMenuItems, so sprites needs a length of at least
        // 5.
        for (int i = 0; i < ThiefMIDlet.widgets.length; i++) {
            ThiefMIDlet.widgets[i] = null;
        }
        int slot = 0;
        while (slot < 2) {
            ThiefMIDlet.widgets[slot] = new TextWidget(midlet);
            ThiefMIDlet.widgets[slot].setStringRes(126 + slot, 4, 0, 44 + 44);
            ThiefMIDlet.widgets[slot].color = 11171839;
            slot++;
        }
        ThiefMIDlet.widgets[slot] = new TextWidget(midlet);
        ThiefMIDlet.widgets[slot].setStringRes(126 + slot, 4, 0, 58);
        ThiefMIDlet.widgets[slot].color = 11171839;
        ThiefMIDlet.font.stringWidth(new StringBuffer().append("000").append(midlet.getString(129)).toString());
        menuIndex = 0;
        buildMenuItems();
        state[11] = 6;
        // The popup appears only when the caller asks for it and bit 16 of state[0] is set.
        if (showText && (state[0] & 16) != 0) {
            popup = new TextWidget(midlet);
            popup.setStringRes(136, 1, 3, 176 - 32);
        }
    }

    public void buildMenuItems() {
        int firstStr = 104 + menuIndex;
        int secondStr = 130 + menuIndex;
        // Index 6 breaks the 104+i and 130+i string pattern and uses 141/142 instead.
        if (menuIndex == 6) {
            firstStr = 141;
            secondStr = 142;
        }
        ThiefMIDlet.widgets[3] = new TextWidget(midlet);
        String s = midlet.getString(firstStr);
        // Each menu entry uses two bytes in costs, and only the first is read here. -1 means no
        // cost suffix. For example a cost of 5 gives "name (5)".
        if (costs[menuIndex << 1] != -1) {
            s = new StringBuffer().append(s).append(" (").append(costs[menuIndex << 1]).append(")").toString();
        }
        ThiefMIDlet.widgets[3].setText(s, 4, 0, 100);
        ThiefMIDlet.widgets[3].color = 15658717;
        ThiefMIDlet.widgets[4] = new TextWidget(midlet);
        ThiefMIDlet.widgets[4].setStringRes(secondStr, 1, 0, 176);
        ThiefMIDlet.widgets[4].color = 15658717;
    }

    public void openDialog() {
        state[11] = 2;
        buildListMenu(-1);
    }

    public boolean isLocked() {
        return (state[0] & 128) != 0;
    }

    public void recordStat(int kind) {
        // High bytes 2-7 with a zero low byte go to amounts[9..14], and high byte 0 indexes
        // amounts by its low byte.
        if ((kind >> 8) >= 2 && (kind >> 8) <= 7 && (kind & 255) == 0) {
            amounts[((kind >> 8) - 2) + 9]++;
        } else if ((kind >> 8) == 0) {
            amounts[kind & 255]++;
        } else if (kind == 2050) {
            // Only the high nibble of entities[15] is incremented; the low nibble is kept. ammo
            // mirrors the new count.
            int low = entities[15] & 15;
            int high = (entities[15] & 240) >> 4;
            high++;
            entities[15] = (high << 4) + low;
            ammo = high;
        }
    }

    public void showMessage(int id) {
        popup = new TextWidget(midlet);
        popup.setIconId(id);
        String msg = null;
        // The high byte selects which string family is used and the low byte offsets within it. In
        // family 0 the prefix is string 103 while in mode 7 and string 102 otherwise.
        switch (id >> 8) {
            case 0:
                msg = new StringBuffer().append(midlet.getString(state[11] == 7 ? 103 : 102)).append(" ").append(midlet.getString(80 + (id & 255))).toString();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                msg = new StringBuffer().append(midlet.getString(101)).append(" ").append(midlet.getString(74 + ((id >> 8) - 2))).append(" ").append(midlet.getString(68 + (id & 255))).toString();
                break;
            case 8:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(88 + (id & 255))).toString();
                break;
            case 9:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(91 + (id & 255))).toString();
                break;
            case 10:
                msg = new StringBuffer().append(midlet.getString(102)).append(" ").append(midlet.getString(94 + (id & 255))).toString();
                break;
        }
        popup.setText(msg, 1, 3, 176 - 32);
    }

    public void advanceAnim() {
        // The low 2 bits hold the state. State 0 makes two separate randomBelow draws, state 1
        // waits for stateTicks to reach a multiple of 8, and state 2 counts steps in the upper
        // bits.
        switch (animFrame & 3) {
            case 0:
                if (randomBelow(64) < 4) {
                    animFrame = 1;
                    return;
                } else if (randomBelow(64) < 8) {
                    animFrame = 2;
                    return;
                } else {
                    return;
                }
            case 1:
                if ((ThiefMIDlet.stateTicks & 7) == 0) {
                    animFrame = 0;
                    return;
                }
                return;
            case 2:
                // Upper bits count the steps of this animation
                animFrame += 4;
                // Starting from 2, the value goes 6, 10, 14 and then 18, whose upper bits equal 4,
                // so state 2 lasts four calls.
                if (animFrame >> 2 == 4) {
                    animFrame = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public int stepForward(byte[][] figures, int figure, int frame) {
        // The high and low nibbles move independently up to the lengths of the paired arrays minus
        // 1. Once both limits are reached the value wraps to 0. With lengths 3 and 5 the sequence
        // is 0x00, 0x11, 0x22, 0x23, 0x24, 0x00.
        int lower = (frame >> 4) & 15;
        int upper = frame & 15;
        int lowerMax = figures[(figure & 255) << 1].length - 1;
        int upperMax = figures[((figure & 255) << 1) + 1].length - 1;
        if (lower == lowerMax && upper == upperMax) {
            upper = 0;
            lower = 0;
        } else {
            if (lower < lowerMax) {
                lower++;
            }
            if (upper < upperMax) {
                upper++;
            }
        }
        return ((lower & 15) << 4) | (upper & 15);
    }

    public int stepBack(byte[][] figures, int figure, int frame) {
        int lower = (frame >> 4) & 15;
        int upper = frame & 15;
        // Only the larger nibble is lowered, or both when they are equal. From 0x00 the value wraps
        // to the limits that stepForward wraps at.
        if (lower == 0 && upper == 0) {
            return maxIndex(figures, figure);
        }
        if (lower > upper) {
            lower--;
        } else if (lower < upper) {
            upper--;
        } else {
            lower--;
            upper--;
        }
        return ((lower & 15) << 4) | (upper & 15);
    }

    public int maxIndex(byte[][] figures, int figure) {
        // Packs the same two limits that stepForward wraps at. Arrays longer than 16 are cut to 4
        // bits by the mask.
        return ((figures[(figure & 255) << 1].length - 1 & 15) << 4) | (figures[((figure & 255) << 1) + 1].length - 1 & 15);
    }

	/*
	 * Runs one frame of a tile-based stealth game whose state lives almost entirely in static arrays
	 * shared with ThiefMIDlet and helper methods. Entities are packed 18 ints per slot in entities,
	 * with slot 0 the player. Each slot holds a flag word at +0, x and y at +1 and +2 (256 units per
	 * tile), the type at +3, the animation and facing at +4 and the frame at +5. update first latches
	 * input. It then either drives a screen chosen by state[11] or runs the player state machine:
	 * stairs, the context action chosen through viewState[2], tool aiming and flight, guard vision and
	 * contact, pickups, timers and script dialogue. Flags set by one section are read later in the
	 * same call or in the next one, so the order of the sections matters, and every input latch is
	 * cleared at the end of each call.
	 */
    // Per-frame logic: input, menus, player state machine, entities and triggers.
    public void update() {
        // Each direction is latched from a fixed key index or from its remapped keyMap slot; |=
        // keeps a press until the flags are cleared at the end of update.
        keyLeft |= (ThiefMIDlet.keys[14] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[2]]);
        keyRight |= (ThiefMIDlet.keys[15] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[3]]);
        keyUp |= (ThiefMIDlet.keys[12] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[0]]);
        keyDown |= (ThiefMIDlet.keys[13] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[1]]);
        keyConfirm |= (ThiefMIDlet.keys[16] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[4]]);
        action |= ThiefMIDlet.keys[ThiefMIDlet.keyMap[5]];
        keyUpLeft |= ThiefMIDlet.keys[ThiefMIDlet.keyMap[6]];
        Thief.keyUpRight |= ThiefMIDlet.keys[ThiefMIDlet.keyMap[7]];
        keyDownLeft |= ThiefMIDlet.keys[ThiefMIDlet.keyMap[8]];
        keyDownRight |= ThiefMIDlet.keys[ThiefMIDlet.keyMap[9]];
        // The secondary keys also count as the main horizontal inputs: keyMap[6] and [8] act as
        // keyLeft, and keyMap[7] and [9] act as keyRight.
        keyLeft |= (keyUpLeft || keyDownLeft);
        keyRight |= (Thief.keyUpRight || keyDownRight);
        // Scan all 19 key slots; idle stays 1 only when none of them is held.
        int idle = 1;
        for (int key = 0; key < 19; ++key) {
            if (ThiefMIDlet.keys[key] != false) {
                idle = 0;
            }
        }
        // With nothing held, or with a script running, every latch is dropped and noKeyHeld marks
        // the frame as key-free for the branches that wait for a held key.
        if (idle != 0 || Thief.actorState != null) {
            Thief.noKeyHeld = true;
            Thief.keyLeft = false;
            Thief.keyRight = false;
            Thief.keyUp = false;
            Thief.keyDown = false;
            Thief.keyConfirm = false;
            Thief.keyUpLeft = false;
            Thief.keyDownLeft = false;
            Thief.keyUpRight = false;
            Thief.keyDownRight = false;
        }
        // Flag 0x100 enables the camera key. With flag 0x80000000 also set, the camera is panned
        // by hand instead of following the player.
        if ((ThiefMIDlet.cheatFlags & 0x100) != 0x0) {
            if ((ThiefMIDlet.cheatFlags & 0x80000000) != 0x0) {
                int camX = Thief.viewState[9];
                int camY = Thief.viewState[10];
                // Each held direction moves the target by one tile (256 units).
                if (Thief.keyLeft) {
                    camX -= 256;
                }
                if (Thief.keyRight) {
                    camX += 256;
                }
                if (Thief.keyUp) {
                    camY -= 256;
                }
                if (Thief.keyDown) {
                    camY += 256;
                }
                // Lower the clamp by a screen-sized margin; with CELL_SIZE 16 the margin is 28928 /
                // 16 = 1808, so a 20-row map caps camY at 5120 - 1808 = 3312.
                int maxCamY = (Thief.viewState[12] << 8) - 28928 / Thief.CELL_SIZE;
                if (camY > maxCamY) {
                    camY = maxCamY;
                }
                if (camY < 0) {
                    camY = 0;
                }
                // Same for x with a margin of 45312 / 16 = 2832; a 40-column map caps camX at
                // 10240 - 2832 = 7408.
                int maxCamX = (Thief.viewState[11] << 8) - 45312 / Thief.CELL_SIZE;
                if (camX > maxCamX) {
                    camX = maxCamX;
                }
                if (camX < 0) {
                    camX = 0;
                }
                // Move halfway to the clamped target each frame: from 1000 toward a target of 1256
                // the camera goes to 1128, then 1192, approaching without overshoot.
                Thief.viewState[9] = camX + Thief.viewState[9] >> 1;
                Thief.viewState[10] = camY + Thief.viewState[10] >> 1;
                // The directions were spent on panning, so they are cleared before the gameplay
                // code can read them.
                Thief.keyDown = false;
                Thief.keyUp = false;
                Thief.keyRight = false;
                Thief.keyLeft = false;
            }
            // Key 18 toggles the free camera and is consumed, so one press flips it only once.
            if (ThiefMIDlet.keys[18]) {
                ThiefMIDlet.cheatFlags ^= 0x80000000;
                ThiefMIDlet.keys[18] = false;
            }
        }
        // Flag 0x20 with key 10 steps cameraMode to the next 18-int slot, wrapping to 0 at the end
        // of entities, and sets viewState[9] to -10000 as the respawn and warp paths also do.
        if ((ThiefMIDlet.cheatFlags & 0x20) != 0x0 && ThiefMIDlet.keys[10]) {
            Thief.midlet.takeKeyPress();
            Thief.cameraMode += 18;
            Thief.viewState[9] = -10000;
            if (Thief.cameraMode >= Thief.entities.length) {
                Thief.cameraMode = 0;
            }
        }
        // The popup scrolls one step per frame, and scrollRatio is its progress in 1/256 units.
        // With height 3 and width 144 the divisor is (4 * 144) >> 6 = 9, so the ratio reaches 256
        // at step 9.
        if (Thief.popup != null) {
            final TextWidget popup = Thief.popup;
            final int scrollPos = popup.scrollPos + 1;
            popup.scrollPos = scrollPos;
            Thief.popup.scrollRatio = (scrollPos << 8) / ((Thief.popup.getHeight() + 1) * Thief.popup.width >> 6);
            // Close when fully scrolled, or on confirm after step 4; resetInput drops the confirm
            // so it does not also act further down.
            if (Thief.popup.scrollRatio >= 256 || ((ThiefMIDlet.keys[16] || ThiefMIDlet.keys[ThiefMIDlet.keyMap[4]]) && Thief.popup.scrollPos > 4)) {
                Thief.keyConfirm = false;
                Thief.popup = null;
                this.resetInput();
            }
            // An open popup with align 3 holds the game: nothing below runs this frame.
            if (Thief.popup != null && Thief.popup.align == 3) {
                return;
            }
        }
        // Bit 0x8000000 of the player word runs a 24-frame sequence counted in entities[8]; all
        // other gameplay is skipped until it ends.
        if ((Thief.entities[0] & 0x8000000) != 0x0) {
            // During the sequence, state bit 0x20 is cleared every frame and only the player's
            // channel is stepped.
            Thief.state[0] &= 0xFFFFFFDF;
            this.stepChannel(0);
            ++entities[8];
            // At frame 24 the sequence ends: puzzleState[4] counts it, and the count in bits 4 to 7
            // of entities[15] decides between MIDlet state 37 and a respawn.
            if (Thief.entities[8] == 24) {
                entities[0] &= 0xF7FFFFFF;
                ++puzzleState[4];
                if ((Thief.entities[15] & 0xF0) >> 4 <= 0) {
                    Thief.state[0] |= 0x40;
                    Thief.midlet.setState(37);
                }
                else {
                    Thief.popup = null;
                    Thief.actorState = null;
                    // Respawn record index: 5 ints per record, so a low byte of 3 in state[10]
                    // reads spawnTable[15] to [19].
                    final int spawnBase = (Thief.state[10] & 0xFF) * 5;
                    Thief.entities[1] = Thief.spawnTable[spawnBase + 1];
                    Thief.entities[2] = Thief.spawnTable[spawnBase + 2];
                    // updateCamera runs with viewState[9] at -10000, and both camera coordinates
                    // are overwritten right after it, so the final view is the fixed offset from
                    // the spawn point computed below.
                    Thief.viewState[9] = -10000;
                    this.updateCamera();
                    // With CELL_SIZE 16, ((112 + 96) << 7) / 16 = 1664 puts the camera 6.5 tiles
                    // above the spawn point, and 22528 / 16 = 1408 puts it 5.5 tiles to its left.
                    Thief.viewState[10] = Thief.entities[2] - (112 + Thief.CELL_SIZE * 6 << 7) / Thief.CELL_SIZE;
                    Thief.viewState[9] = Thief.entities[1] - 22528 / Thief.CELL_SIZE;
                    Thief.entities[4] = Thief.spawnTable[spawnBase + 3];
                    Thief.entities[5] = Thief.spawnTable[spawnBase + 4];
                    // The respawned player gets bit 0x400 and loses bit 0x8.
                    entities[0] |= 0x400;
                    entities[0] &= 0xFFFFFFF7;
                    // Drop the cell marker nibble everywhere so no marker from before the respawn
                    // remains.
                    for (int cell = 0; cell < Thief.mapTiles.length; ++cell) {
                        mapTiles[cell] &= 0xFFFFFFF0;
                    }
                    // Visit the other slots from the last down to 18. A slot without 0x40 but with
                    // 0x100 loses 0x100 unless state bit 0x200 is set, and has +7, +8, +16 and +17
                    // reset; a type 1 slot also loses 0x2000.
                    for (int slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
                        if ((Thief.entities[slot + 0] & 0x40) == 0x0 && (Thief.entities[slot + 0] & 0x100) != 0x0) {
                            if ((Thief.state[0] & 0x200) == 0x0) {
                                entities[slot] &= 0xFFFFFEFF;
                            }
                            Thief.entities[slot + 7] = 5;
                            Thief.entities[slot + 16] = -1;
                            Thief.entities[slot + 17] = 1;
                            Thief.entities[slot + 8] = 0;
                            if (Thief.entities[slot + 3] == 1) {
                                entities[slot] &= 0xFFFFDFFF;
                            }
                        }
                    }
                }
            }
            return;
        }
        // A nonzero state[11] selects a screen that replaces gameplay for this frame; update
        // returns right after the switch.
        if (Thief.state[11] != 0) {
            switch (Thief.state[11]) {
                case 1: {
                    // Case 1: on its first frame (state bit 0x1) the first half of mapPixels gets
                    // bit 0x80, and the state bit is cleared so this runs only once.
                    if ((Thief.state[0] & 0x1) != 0x0) {
                        for (int k = 0; k < this.mapPixels.length >> 1; ++k) {
                            this.mapPixels[k] |= 0x80;
                        }
                        state[0] &= 0xFFFFFFFE;
                    }
                    // Directions scroll the map view by one per frame, clampScroll keeps the
                    // offsets in range, and confirm leaves through toggleView.
                    if (Thief.keyLeft) {
                        --this.mapScrollX;
                    }
                    if (Thief.keyRight) {
                        ++this.mapScrollX;
                    }
                    if (Thief.keyUp) {
                        --this.mapScrollY;
                    }
                    if (Thief.keyDown) {
                        ++this.mapScrollY;
                    }
                    this.clampScroll();
                    if (Thief.keyConfirm) {
                        this.toggleView();
                        break;
                    }
                    break;
                }
                // Case 2 waits for confirm and returns to play; case 3 does the same after
                // playMusic(9).
                case 2: {
                    if (Thief.keyConfirm) {
                        this.resetInput();
                        Thief.state[11] = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (Thief.keyConfirm) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 0;
                        break;
                    }
                    break;
                }
                // Case 4 resets cameraMode; confirm moves to case 5 and builds the stats menu.
                case 4: {
                    Thief.cameraMode = 0;
                    if (Thief.keyConfirm) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 5;
                        this.buildStatsMenu();
                        break;
                    }
                    break;
                }
                case 5: {
                    if (Thief.keyConfirm) {
                        Thief.midlet.playMusic(9);
                        // With state bit 0x100 set and the MIDlet not complete, confirm returns to
                        // the main menu; otherwise it goes to MIDlet state 17.
                        if ((Thief.state[0] & 0x100) != 0x0 && !Thief.midlet.isComplete()) {
                            this.showMainMenu(true);
                        }
                        else {
                            Thief.midlet.setState(17);
                        }
                        this.resetInput();
                        break;
                    }
                    break;
                }
                case 6: {
                    // Case 6, first frame: money takes the level's loot, guarded by widgets[5]
                    // being null. The message shows string 137 when the loot is 0, else string 138
                    // with %N replaced by the amount. loot is zeroed so it cannot be added twice.
                    if (ThiefMIDlet.widgets[5] == null && Thief.popup == null) {
                        Thief.money += Thief.loot;
                        ThiefMIDlet.widgets[5] = new TextWidget(Thief.midlet);
                        if (Thief.loot == 0) {
                            ThiefMIDlet.widgets[5].setStringRes(137, 1, 15, 144);
                        }
                        else {
                            ThiefMIDlet.widgets[5].setText(ThiefMIDlet.replaceAll(Thief.midlet.getString(138), "%N", "" + Thief.loot), 1, 15, 144);
                        }
                        Thief.loot = 0;
                        // Return so the message exists before any confirm is read.
                        return;
                    }
                    // Confirm with no popup open drops the message and enters the shop (case 7).
                    if (Thief.keyConfirm && Thief.popup == null) {
                        ThiefMIDlet.widgets[5] = null;
                        Thief.state[11] = 7;
                        this.resetInput();
                    }
                    this.advanceAnim();
                    break;
                }
                case 7: {
                    if (Thief.keyConfirm && Thief.popup == null) {
                        // Two bytes per entry: the first holds the stock or kind, the second the
                        // price.
                        final byte cost = Thief.costs[(Thief.menuIndex << 1) + 1];
                        final byte kind = Thief.costs[(Thief.menuIndex << 1) + 0];
                        // Kind -1 leaves the shop through onExit to MIDlet state 17; kind 0 shows
                        // string 139; too little money shows string 140.
                        if (kind == -1) {
                            this.onExit();
                            this.resetInput();
                            Thief.midlet.setState(17);
                        }
                        else if (kind == 0) {
                            Thief.popup = this.createLabel(139, null, 1, 2, 144);
                        }
                        else if (Thief.money < cost) {
                            Thief.popup = this.createLabel(140, null, 1, 2, 144);
                        }
                        else {
                            // Purchase example: menuIndex 2, stock 3, price 10 and money 25 leave
                            // stock 2, money 15 and amounts[3] one higher. The menu is then
                            // rebuilt and message menuIndex + 1 is shown.
                            Thief.midlet.playMusic(9);
                            --costs[Thief.menuIndex << 1];
                            Thief.money -= cost;
                            ++amounts[Thief.menuIndex + 1];
                            this.buildMenuItems();
                            this.showMessage(0 | Thief.menuIndex + 1);
                        }
                        this.resetInput();
                    }
                    this.advanceAnim();
                    // Directions move through shopNeighbours, four bytes per entry. From entry 1,
                    // keyLeft reads byte 4 (entry 0) and keyRight reads byte 5 (entry 2).
                    if (Thief.keyLeft || Thief.keyRight || Thief.keyUp || Thief.keyDown) {
                        Thief.midlet.playMusic(8);
                        if (Thief.keyLeft) {
                            Thief.menuIndex = Thief.shopNeighbours[(Thief.menuIndex << 2) + 0];
                        }
                        else if (Thief.keyRight) {
                            Thief.menuIndex = Thief.shopNeighbours[(Thief.menuIndex << 2) + 1];
                        }
                        else if (Thief.keyUp) {
                            Thief.menuIndex = Thief.shopNeighbours[(Thief.menuIndex << 2) + 2];
                        }
                        else if (Thief.keyDown) {
                            Thief.menuIndex = Thief.shopNeighbours[(Thief.menuIndex << 2) + 3];
                        }
                        // The key is consumed so that one press moves the cursor once.
                        Thief.midlet.takeKeyPress();
                        this.buildMenuItems();
                        break;
                    }
                    break;
                }
                // Case 8: confirm switches to case 3 and builds the list menu from state[5].
                case 8: {
                    if (Thief.keyConfirm) {
                        Thief.midlet.playMusic(9);
                        this.resetInput();
                        Thief.state[11] = 3;
                        this.buildListMenu(Thief.state[5]);
                        break;
                    }
                    break;
                }
            }
            // In every screen mode, while widgets[0] exists, up and down scroll it by 12 per
            // frame.
            if (ThiefMIDlet.widgets[0] != null) {
                if (Thief.keyDown) {
                    ThiefMIDlet.scrollPos += 12;
                }
                if (Thief.keyUp) {
                    ThiefMIDlet.scrollPos -= 12;
                }
            }
            return;
        }
        // Key 11 drops any script and popup and opens the pause menu.
        if (ThiefMIDlet.keys[11]) {
            Thief.actorState = null;
            Thief.popup = null;
            Thief.midlet.showPauseMenu();
            return;
        }
        // Flag 0x80 with key 17 sets state bit 0x2, which ends the level at the bottom of update.
        if ((ThiefMIDlet.cheatFlags & 0x80) != 0x0 && ThiefMIDlet.keys[17]) {
            state[0] |= 0x2;
        }
        // puzzleState[0] counts gameplay frames.
        ++puzzleState[0];
        this.updateEntities();
        // Marks that a branch has already used this frame's input or animation; most later
        // sections run only while it is still false.
        boolean handled = false;
        // Last frame of the player's current animation, used to detect when an animation ends.
        int maxFrame = this.maxIndex(Thief.modelFigures[Thief.entities[3]], Thief.entities[4]);
        // Bit 0x2 of the player word is set exactly while animation 13 rests on its last frame;
        // later sections use it to choose between the two variants of an action.
        if ((Thief.entities[4] & 0xFF) == 13 && Thief.entities[5] == maxFrame) {
            entities[0] |= 0x2;
        }
        else {
            entities[0] &= 0xFFFFFFFD;
        }
        // Animation 9, unless state bit 0x80 is set, steps every other frame. On its last frame it
        // starts the 0x8000000 sequence with entities[8] at 0 and state bit 0x20 set. It always
        // counts as handled.
        if ((Thief.entities[4] & 0xFF) == 9 && (Thief.state[0] & 0x80) == 0x0) {
            if ((Thief.entities[0] & 0x8000000) == 0x0) {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == maxFrame) {
                    entities[0] |= 0x8000000;
                    state[0] |= 0x20;
                    Thief.entities[8] = 0;
                }
            }
            handled = true;
        }
        // Player cell index: tile column plus width times tile row. x 0x0530 and y 0x0300 on a
        // 40-wide map give 5 + 120 = 125.
        int tile = (Thief.entities[1] >> 8) + Thief.viewState[11] * (Thief.entities[2] >> 8);
        // Facing step: bit 0x100 of entities[4], shifted right by 7 and masked with 2, is 2 when
        // facing left, so dir is -1 facing left and +1 facing right.
        int dir = 1 - (Thief.entities[4] >> 7 & 0x2);
        int below = tile + Thief.viewState[11];
        if (below >= 0 && below < Thief.tileTypes.length) {
            final int belowType = Thief.tileTypes[below] & 0xFF;
        }
        // Each case advances entities[5] through stepForward or stepBack. A one-shot animation
        // returns at its end to idle 0, or to 10 while bit 0x8 is set.
        switch (Thief.entities[4] & 0xFF) {
            // Looping animations step only on even stateTicks, at half rate.
            case 0:
            case 6:
            case 7:
            case 10:
            case 23:
            case 32: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                    break;
                }
                break;
            }
            // Animations 1, 3, 4, 5 and 11 set viewState[8], the speed factor read by the
            // horizontal step below; it is zeroed after that step.
            case 1: {
                Thief.viewState[8] = 1;
                entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                entities[0] &= 0xFFFFFBF9;
                // With no key held and viewState[5] empty, the current frame is stored there; a
                // new press within 4 frame steps of it switches to animation 3 further down.
                if (Thief.noKeyHeld && Thief.viewState[5] == -1) {
                    Thief.viewState[5] = Thief.entities[5];
                    break;
                }
                break;
            }
            // Turn: when the animation wraps to frame 0, return to idle and flip facing bit 0x100.
            case 2: {
                entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    entities[4] ^= 0x100;
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            case 3: {
                Thief.viewState[8] = 3;
                entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                break;
            }
            case 4:
            case 5: {
                Thief.viewState[8] = 1;
                entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                break;
            }
            // Animation 8 plays once from playerFigures and returns to idle.
            case 8: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                }
                handled = true;
                break;
            }
            case 11: {
                Thief.viewState[8] = 1;
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.noKeyHeld && Thief.viewState[5] == -1) {
                    Thief.viewState[5] = Thief.entities[5];
                    break;
                }
                break;
            }
            // Animation 12 returns to 10 when it wraps. On the frame before its last, it scans
            // other slots that share the player's tile row, have a type with nonzero low 2 bits,
            // and touch the player (0x8000).
            case 12: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xA);
                    break;
                }
                handled = true;
                if ((Thief.entities[5] & 0xF) == (maxFrame & 0xF) - 1) {
                    for (int other = Thief.entities.length - 18; other != 0; other -= 18) {
                        if (Thief.entities[2] >> 8 == Thief.entities[other + 2] >> 8 && (Thief.entities[other + 3] & 0x3) != 0x0 && (Thief.entities[other + 0] & 0x8000) != 0x0) {
                            // A hit sets entities[8] to -(2 + randomBelow(4)). Negative values
                            // skip the contact tests and rise by one per frame at the end of
                            // update.
                            Thief.midlet.playMusic(1);
                            Thief.entities[8] = -(2 + this.randomBelow(4));
                            // stepTimer receives 0 when flag 0x1 is set, else 2. When it returns
                            // true, puzzleState[6] and [11] count the hit, and [12] does too for a
                            // type 2 slot.
                            if (this.stepTimer(other, ((ThiefMIDlet.cheatFlags & 0x1) != 0x0) ? 0 : 2)) {
                                ++puzzleState[6];
                                ++puzzleState[11];
                                if (Thief.entities[other + 3] == 2) {
                                    ++puzzleState[12];
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Animation 13 has three drivers: forward while 0x80000 or 0x400 is set, backward
            // while 0x4 is set, and a short forward start while 0x10 is set.
            case 13: {
                if ((Thief.entities[0] & 0x80400) != 0x0) {
                    if (Thief.entities[5] != maxFrame) {
                        entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                        // Reaching the last frame clears 0x400. If 0x80000 is set, both bits are
                        // then cleared and 0x4 is set so the animation plays back.
                        if (Thief.entities[5] == maxFrame) {
                            entities[0] &= 0xFFFFFBFF;
                        }
                        handled = true;
                        break;
                    }
                    if ((Thief.entities[0] & 0x80000) != 0x0) {
                        entities[0] &= 0xFFF7FBFF;
                        entities[0] |= 0x4;
                    }
                    break;
                }
                else if ((Thief.entities[0] & 0x4) != 0x0) {
                    // Playing back: at frame 0 the next animation follows the request bits. 0x80
                    // gives 18; 0x100 or 0x200 give 19 with the cursor 192 right of and 352 above
                    // the player; 0x100000 gives 27; otherwise idle.
                    if (Thief.entities[5] != 0) {
                        entities[5] = this.stepBack(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                        if (Thief.entities[5] == 0) {
                            if ((Thief.entities[0] & 0x80) != 0x0) {
                                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x12);
                            }
                            else if ((Thief.entities[0] & 0x100) != 0x0) {
                                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                                Thief.entities[5] = 0;
                                viewState[14] = entities[1] + 192;
                                Thief.viewState[15] = Thief.entities[2] - 352;
                            }
                            else if ((Thief.entities[0] & 0x200) != 0x0) {
                                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                                Thief.entities[5] = 0;
                                viewState[14] = entities[1] + 192;
                                Thief.viewState[15] = Thief.entities[2] - 352;
                            }
                            else if ((Thief.entities[0] & 0x100000) != 0x0) {
                                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1B);
                            }
                            else {
                                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                            }
                            // Mask 0xFFF7F829 clears 0x2, 0x4, 0x10, 0x40, 0x80, 0x100, 0x200,
                            // 0x400 and 0x80000, ending every request that led to this point.
                            entities[0] &= 0xFFF7F829;
                        }
                    }
                    handled = true;
                    break;
                }
                // 0x10 start: play until the frame's low nibble reaches 1, then switch to
                // animation 14 with 0x20 set, which enables target selection.
                if ((Thief.entities[0] & 0x10) != 0x0) {
                    if ((Thief.entities[5] & 0xF) < 1) {
                        entities[5] = this.stepForward(Thief.modelFigures[Thief.entities[3]], Thief.entities[4], Thief.entities[5]);
                    }
                    else {
                        entities[0] &= 0xFFFFFFEF;
                        entities[0] |= 0x20;
                        entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xE);
                        Thief.entities[5] = 0;
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 14 with 0x20 plays to its end and switches to 15. With 0x40 it plays back
            // to 0 and then re-enters 13 at frame 17, in reverse (0x4), with viewState[13]
            // cleared.
            case 14: {
                if ((Thief.entities[0] & 0x20) != 0x0) {
                    if (Thief.entities[5] != maxFrame) {
                        entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                        handled = true;
                        break;
                    }
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xF);
                    Thief.entities[5] = 0;
                    entities[0] |= 0x20;
                    break;
                }
                else {
                    if ((Thief.entities[0] & 0x40) != 0x0) {
                        if (Thief.entities[5] == 0) {
                            entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                            entities[0] |= 0x4;
                            Thief.entities[5] = 17;
                            Thief.viewState[13] = -1;
                        }
                        else {
                            entities[5] = this.stepBack(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                        }
                        handled = true;
                        break;
                    }
                    break;
                }
            }
            // Animations 15 to 17 advance only after a launch (0x1000), and stop at their last
            // frame.
            case 15:
            case 16:
            case 17: {
                if ((Thief.entities[0] & 0x1000) != 0x0 && Thief.entities[5] != maxFrame) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 18 plays once and returns to idle.
            case 18: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            // Animations 19 and 21 play to their last frame and set 0x4000, which activates the
            // throw block further down.
            case 19:
            case 21: {
                if (Thief.entities[5] != maxFrame) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                    if ((Thief.entities[0] & 0x4000) == 0x0) {
                        entities[0] |= 0x4000;
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animations 20 and 22 play once after a throw and return to idle.
            case 20:
            case 22: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
            // Animation 24 chains into 25 when it wraps.
            case 24: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x19);
                    Thief.entities[5] = 0;
                }
                break;
            }
            // Animations 25 and 28 loop at quarter rate (stateTicks a multiple of 4).
            case 25:
            case 28: {
                if ((ThiefMIDlet.stateTicks & 0x3) == 0x0) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                    break;
                }
                break;
            }
            // Animation 27 chains into 28 and sets animation to 17.
            case 27: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1C);
                    Thief.entities[5] = 0;
                    Thief.animation = 17;
                    break;
                }
                break;
            }
            // Animation 29, on wrap: return to 13 played forward (0x400) and leave the 0x100000
            // mode. If the slot in the low byte of entities[6] carries a pickup (its +6 is not
            // -1), that pickup is moved by the slot's position, marked collected, and forgotten by
            // the slot.
            case 29: {
                if ((ThiefMIDlet.stateTicks & 0x1) == 0x0) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == 0) {
                    entities[0] |= 0x400;
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    entities[0] &= 0xFFEFFFFF;
                    Thief.animation = 13;
                    final int ownerSlot = Thief.entities[6] & 0xFF;
                    if (Thief.entities[ownerSlot + 6] != -1) {
                        final int pIdx = (Thief.entities[ownerSlot + 6] & 0xFF) * 4;
                        pickups[pIdx + 1] += Thief.entities[ownerSlot + 1];
                        pickups[pIdx + 2] += Thief.entities[ownerSlot + 2];
                        pickups[pIdx] |= 0x1;
                        Thief.entities[ownerSlot + 6] = -1;
                        this.recordStat(Thief.pickups[pIdx + 3]);
                        this.showMessage(Thief.pickups[pIdx + 3]);
                        Thief.midlet.playMusic(3);
                        ++puzzleState[5];
                    }
                    handled = true;
                    break;
                }
                break;
            }
            // Animation 30 plays to its end. The first time it gets there it sets bit 0x200000 and
            // the one-frame state bit 0x4000, and puts viewState[9] at -10000.
            case 30: {
                if (Thief.entities[5] != maxFrame) {
                    entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                }
                if (Thief.entities[5] == maxFrame && (Thief.entities[0] & 0x200000) == 0x0) {
                    entities[0] |= 0x200000;
                    state[0] |= 0x4000;
                    Thief.viewState[9] = -10000;
                }
                handled = true;
                break;
            }
            // Animation 31 plays once and returns to idle.
            case 31: {
                entities[5] = this.stepForward(Thief.playerFigures, Thief.entities[4], Thief.entities[5]);
                if (Thief.entities[5] == 0) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                handled = true;
                break;
            }
        }
        // Horizontal step = 128 * (viewState[8] + 1) / divisor, signed by facing. Animation 1 with
        // factor 1 moves 64 per frame, animation 3 with factor 3 moves 128, and animation 11 with
        // factor 1 moves 256 / 10 = 25. Facing left negates the step.
        final int stepX = 128 * (Thief.viewState[8] + 1) / (((Thief.entities[4] & 0xFF) == 11) ? 10 : 4) * (1 - (((Thief.entities[4] & 0x100) >> 8 & 1) << 1));
        switch (Thief.entities[4] & 0xFF) {
            case 1:
            case 3:
            case 11:
            case 23: {
                // A blocking cell (type 15) ahead returns the player to idle instead of moving.
                if (Thief.tileTypes[tile + dir] == 15) {
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                    Thief.entities[5] = 0;
                    handled = true;
                    break;
                }
                entities[1] += stepX;
                break;
            }
            // The climbing animations also change y by 64 per frame: up for 4, down for 5.
            case 4: {
                entities[1] += stepX;
                entities[2] -= 64;
                break;
            }
            case 5: {
                entities[1] += stepX;
                entities[2] += 64;
                break;
            }
        }
        // The speed factor is used up here; animations must set it again every frame.
        Thief.viewState[8] = 0;
        // Cell and neighbours are taken again after the move; out-of-range neighbours read as type
        // 0.
        int tileNow = (Thief.entities[1] >> 8) + Thief.viewState[11] * (Thief.entities[2] >> 8);
        final int dirNow = 1 - (Thief.entities[4] >> 7 & 0x2);
        final int under = tileNow + Thief.viewState[11];
        if (under >= 0 && under < Thief.tileTypes.length) {
            final int underType = Thief.tileTypes[under] & 0xFF;
        }
        final int above = tileNow - Thief.viewState[11];
        if (above >= 0 && above < Thief.tileTypes.length) {
            final int aboveType = Thief.tileTypes[above] & 0xFF;
        }
        // Diagonal neighbours relative to facing: front-up, front-down, back-up and back-down.
        int diagonal = tileNow + dirNow - Thief.viewState[11];
        final int frontUpType = (diagonal >= 0 && diagonal < Thief.tileTypes.length) ? (Thief.tileTypes[diagonal] & 0xFF) : 0;
        diagonal = tileNow + dirNow + Thief.viewState[11];
        final int frontDownType = (diagonal >= 0 && diagonal < Thief.tileTypes.length) ? (Thief.tileTypes[diagonal] & 0xFF) : 0;
        diagonal = tileNow - dirNow - Thief.viewState[11];
        final int backUpType = (diagonal >= 0 && diagonal < Thief.tileTypes.length) ? (Thief.tileTypes[diagonal] & 0xFF) : 0;
        diagonal = tileNow - dirNow + Thief.viewState[11];
        final int backDownType = (diagonal >= 0 && diagonal < Thief.tileTypes.length) ? (Thief.tileTypes[diagonal] & 0xFF) : 0;
        // tile types 16..20 are stair tiles
        final boolean onStairs = Thief.tileTypes[tileNow] == 16 || Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 17
                || Thief.tileTypes[tileNow] == 20 || Thief.tileTypes[tileNow] == 19;
        // climbUp and climbDown apply only while already on the stairs (bit 0x1). They look for
        // stair pieces that continue upward ahead or downward behind, and the reverse.
        boolean climbUp = (Thief.entities[0] & 0x1) != 0x0 && onStairs && (frontUpType == 16 || frontUpType == 18
                || frontUpType == 20 || backDownType == 16 || backDownType == 17 || backDownType == 19);
        boolean climbDown = (Thief.entities[0] & 0x1) != 0x0 && onStairs && (frontDownType == 16 || frontDownType == 17
                || frontDownType == 19 || backUpType == 16 || backUpType == 18 || backUpType == 20);
        // upperStair and lowerStair split the stair pieces at the player's cell into types 18/20
        // and 17/19.
        final boolean upperStair = Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20;
        final boolean lowerStair = Thief.tileTypes[tileNow] == 17 || Thief.tileTypes[tileNow] == 19;
        // Stepping off the bottom: on a 17 or 19 cell, once y is at least halfway into the tile
        // (fraction 128 with CELL_SIZE 16), bit 0x1 is dropped and walking resumes.
        if (climbDown && (Thief.tileTypes[tileNow] == 17 || Thief.tileTypes[tileNow] == 19) && Thief.entities[2] >= (Thief.entities[2] & 0xFFFFFF00) + (Thief.CELL_SIZE << 3)) {
            Thief.entities[5] = 0;
            entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1);
            entities[0] &= 0xFFFFFFFE;
            handled = true;
            climbUp = false;
            climbDown = false;
        }
        // Starting a descent from a 20 cell, with a 16 piece ahead-down and x at least 120 into
        // the cell: set 0x1 and animation 7. Snap y to fraction 240, and x to fraction 240 facing
        // right or 0 facing left, then mark the cell with 4.
        if (!handled && (Thief.entities[0] & 0x1) == 0x0 && Thief.tileTypes[tileNow] == 20 && frontDownType == 16 && Thief.entities[1] >= (Thief.entities[1] & 0xFFFFFF00) + 120) {
            entities[0] |= 0x1;
            entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
            Thief.entities[5] = 0;
            Thief.viewState[5] = -1;
            entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
            entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
            handled = true;
            climbDown = true;
            Thief.mapTiles[tileNow] &= ~0xF;
            Thief.mapTiles[tileNow] |= 4;
        }
        // Starting an ascent from a 19 cell with a 16 piece ahead-up: animation 6, x fraction 0
        // facing right or 240 facing left, y fraction 240, cell marker 8.
        if (!handled && (Thief.entities[0] & 0x1) == 0x0 && Thief.tileTypes[tileNow] == 19 && frontUpType == 16) {
            entities[0] |= 0x1;
            entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
            Thief.entities[5] = 0;
            Thief.viewState[5] = -1;
            entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
            entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
            handled = true;
            climbUp = true;
            Thief.mapTiles[tileNow] &= ~0xF;
            Thief.mapTiles[tileNow] |= 8;
        }
        // Reaching an 18 or 20 cell while climbing (animation 4 or 6) leaves the stairs: idle, bit
        // 0x1 cleared, position snapped to x fraction 120 and y fraction 240.
        if (!handled && (Thief.entities[0] & 0x1) != 0x0 && (Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20) && ((Thief.entities[4] & 0xFF) == 4 || (Thief.entities[4] & 0xFF) == 6)) {
            Thief.entities[5] = 0;
            entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
            entities[0] &= 0xFFFFFFFE;
            handled = true;
            climbUp = false;
            climbDown = false;
            entities[1] = (Thief.entities[1] & 0xFFFFFF00) + 120;
            entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
        }
        // Off the stairs, on a 17 cell (for canClimbUp) or an 18 cell (for canClimbDown), not
        // already moving that way, with a 16 piece diagonally ahead up or down. These feed the
        // stair context and the confirm actions.
        final boolean canClimbUp = Thief.tileTypes[tileNow] == 17 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[0] & 0x1) == 0x0
                && Thief.tileTypes[tileNow + (1 - (Thief.entities[4] >> 7 & 0x2)) - Thief.viewState[11]] == 16;
        final boolean canClimbDown = Thief.tileTypes[tileNow] == 18 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[0] & 0x1) == 0x0
                && Thief.tileTypes[tileNow + (1 - (Thief.entities[4] >> 7 & 0x2)) + Thief.viewState[11]] == 16;
        // Idle on the stairs switches to the in-place climbing animation 6 or 7.
        if ((Thief.entities[4] & 0xFF) == 0) {
            if (climbUp) {
                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                Thief.entities[5] = 0;
            }
            else if (climbDown) {
                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                Thief.entities[5] = 0;
            }
        }
        // Rewrite the player's cell marker: 1 facing right or 2 facing left off the stairs; on the
        // stairs, 8 during animations 4 and 6, else 4.
        if ((Thief.entities[0] & 0x1) == 0x0) {
            mapTiles[tileNow] &= ~0xF;
            if ((Thief.entities[4] & 0x100) == 0x100) {
                mapTiles[tileNow] |= 2;
            }
            else {
                mapTiles[tileNow] |= 1;
            }
        }
        else {
            mapTiles[tileNow] &= 0xFFFFFFF0;
            if ((Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 6) {
                mapTiles[tileNow] |= 4;
            }
            else {
                mapTiles[tileNow] |= 8;
            }
        }
        // Bits 5 and 6 of viewState[2] lock action cycling. Set to 0x60 on a change, they step
        // down by 32 to 0x40, 0x20 and 0, so another change is possible after three frames.
        if ((Thief.viewState[2] & 0x60) != 0x0) {
            Thief.viewState[2] -= 32;
        }
        // Animation value 14 or 15 falls back to 13 whenever stateTicks is a multiple of 32.
        if ((Thief.animation == 15 || Thief.animation == 14) && (ThiefMIDlet.stateTicks & 0x1F) == 0x0) {
            Thief.animation = 13;
        }
        // Code entry mode (bit 0x20000). viewState[25] keeps a countdown in its top byte, the
        // entered length in bits 16 to 23, and two bits per entry from bit 0 upward.
        if ((Thief.entities[0] & 0x20000) != 0x0) {
            // A countdown above 1 drops by 1 << 24 each frame. At 1 the mode ends: 0x20000 and
            // 0x40000 are cleared, the player goes idle and animation is set to 13. Bit 0x8000000
            // puts 8 in the top byte, so the exit comes 7 frames after it is set.
            if (Thief.viewState[25] >> 24 > 1) {
                Thief.viewState[25] -= 16777216;
            }
            else if (Thief.viewState[25] >> 24 == 1) {
                entities[0] &= 0xFFF9FFFF;
                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                Thief.entities[5] = 0;
                Thief.viewState[25] = 0;
                Thief.animation = 13;
            }
            else if (!Thief.noKeyHeld) {
                // Entries are taken only while a key is held; confirm clears 0x40000 and starts
                // the exit countdown.
                if (Thief.keyConfirm) {
                    entities[0] &= 0xFFFBFFFF;
                    viewState[25] |= 0x8000000;
                }
                else {
                    // append the pressed direction (2 bits) to the entered code
                    int codeLength = Thief.viewState[25] >> 16 & 0xFF;
                    // keyUp, keyRight, keyDown and keyLeft encode as 0, 1, 2 and 3.
                    int keyCode = 0;
                    if (Thief.keyUp) {
                        keyCode = 0;
                    }
                    else if (Thief.keyRight) {
                        keyCode = 1;
                    }
                    else if (Thief.keyDown) {
                        keyCode = 2;
                    }
                    else if (Thief.keyLeft) {
                        keyCode = 3;
                    }
                    viewState[25] |= keyCode << (codeLength << 1);
                    ++codeLength;
                    Thief.viewState[25] = codeLength << 16 | Thief.viewState[25] & 0xFF00FFFF;
                    // Only the entered prefix is compared; after 2 entries the mask is 0xF.
                    final int mask = (1 << (codeLength << 1)) - 1;
                    int expected = 0;
                    if (Thief.viewState[26] >> 16 == 4) {
                        expected = Thief.locks[(Thief.viewState[26] & 0xFFFF) + 4];
                    }
                    else if (Thief.viewState[26] >> 16 == 6) {
                        expected = Thief.passages[(Thief.viewState[26] & 0xFFFF) + 4];
                    }
                    // Take an expected value of 0x00020006 (length 2, entries 2 then 1). keyDown
                    // gives 0x00010002: the prefix matches but the length differs, so 0x40000 is
                    // set. keyRight then gives 0x00020006 and both match. A wrong prefix resets
                    // viewState[25] to 0.
                    if ((expected & mask) == (Thief.viewState[25] & mask)) {
                        if ((expected & 0xFF0000) == (Thief.viewState[25] & 0xFF0000)) {
                            // Success on a locks record (tag 4) clears its bit 0 and
                            // collects the pickup named by the low byte of +3, or shows string 66
                            // when that byte is 255. A passages record only loses bit 0.
                            if (Thief.viewState[26] >> 16 == 4) {
                                locks[Thief.viewState[26] & 0xFFFF] &= 0xFFFFFFFE;
                                final int pickIdx = Thief.locks[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                                if (pickIdx != 255) {
                                    pickups[pickIdx * 4] |= 0x1;
                                    this.recordStat(Thief.pickups[pickIdx * 4 + 3]);
                                    this.showMessage(Thief.pickups[pickIdx * 4 + 3]);
                                    Thief.midlet.playMusic(3);
                                }
                                else {
                                    Thief.popup = new TextWidget(Thief.midlet);
                                    Thief.popup.setStringRes(66, 1, 2, 144);
                                }
                            }
                            else {
                                passages[Thief.viewState[26] & 0xFFFF] &= 0xFFFFFFFE;
                            }
                            // Start the exit countdown, count the success in puzzleState[2] and
                            // call playMusic(3).
                            viewState[25] |= 0x8000000;
                            Thief.animation = 13;
                            ++Thief.puzzleState[2];
                            Thief.midlet.playMusic(3);
                        }
                        else {
                            entities[0] |= 0x40000;
                        }
                    }
                    else {
                        Thief.viewState[25] = 0;
                    }
                    this.resetInput();
                }
            }
            handled = true;
        }
        // Bit 0x100000: viewState[25] counts frames, and at 16 the player moves to animation 29.
        // If the slot in the low byte of entities[6] leaves its idle animation before then, the
        // mode is dropped back to 13 played forward.
        if ((Thief.entities[0] & 0x100000) != 0x0) {
            ++viewState[25];
            if (Thief.viewState[25] == 16) {
                entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1D);
                Thief.entities[5] = 0;
                Thief.animation = 13;
            }
            else {
                final int ownerSlot = Thief.entities[6] & 0xFF;
                if ((Thief.entities[ownerSlot + 4] & 0xFF) != 0x0) {
                    entities[0] |= 0x400;
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    entities[0] &= 0xFFEFFFFF;
                    Thief.animation = 13;
                }
            }
            handled = true;
        }
        // Bit 0x200000 holds the player at the passages record named by viewState[26]. On the first
        // frame (record bit 0x8 still clear), markCells is called with the record's +8 value; then
        // 0x8 is set.
        if ((Thief.entities[0] & 0x200000) != 0x0) {
            if ((Thief.passages[(Thief.viewState[26] & 0xFFFF) + 0] & 0x8) == 0x0) {
                this.markCells(Thief.passages[(Thief.viewState[26] & 0xFFFF) + 8]);
            }
            passages[Thief.viewState[26] & 0xFFFF] |= 0x8;
            // Without a script and without state bit 0x4000: releasing every key leaves the mode
            // with animation 31 and clears record bit 0x8. Confirm warps to the linked record in
            // the low byte of +3 (9 ints per record) at its +5/+6 position, clears the cell
            // markers and flags the origin with 0x20.
            if (Thief.actorState == null && (Thief.state[0] & 0x4000) == 0x0) {
                if (!Thief.noKeyHeld && !Thief.keyConfirm) {
                    entities[0] &= 0xFFDFFFFF;
                    Thief.viewState[9] = -10000;
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1F);
                    Thief.entities[5] = 0;
                    passages[Thief.viewState[26] & 0xFFFF] &= 0xFFFFFFF7;
                }
                else if (Thief.keyConfirm) {
                    final int linkIdx = Thief.passages[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                    for (int cell = 0; cell < Thief.mapTiles.length; ++cell) {
                        mapTiles[cell] &= 0xFFFFFFF0;
                    }
                    if (linkIdx != 255) {
                        Thief.entities[1] = Thief.passages[linkIdx * 9 + 5];
                        Thief.entities[2] = Thief.passages[linkIdx * 9 + 6];
                        entities[0] &= 0xFFDFFFFF;
                        entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1F);
                        Thief.entities[5] = 0;
                        this.resetInput();
                        Thief.passages[(Thief.viewState[26] & 0xFFFF) + 0] &= 0xFFFFFFF7;
                        Thief.passages[(Thief.viewState[26] & 0xFFFF) + 0] |= 0x20;
                        // Recompute the cell so the tile tests and the standing height further
                        // down use the new position.
                        tileNow = (Thief.entities[1] >> 8) + (Thief.entities[2] >> 8) * Thief.viewState[11];
                    }
                }
            }
            handled = true;
        }
        // Bit 0x800, started by action 7. A positive entities[8] counts down and ends the mode at
        // 0. Otherwise a held key other than keyLeft or keyRight recentres the cursor 384 above the
        // player and sets entities[8] to 1, so the mode ends on the next frame.
        if ((Thief.entities[0] & 0x800) != 0x0) {
            if (Thief.entities[8] > 0) {
                --entities[8];
                if (Thief.entities[8] == 0) {
                    entities[0] &= 0xFFFFF7FF;
                    handled = true;
                    this.resetInput();
                }
            }
            else if (!Thief.noKeyHeld) {
                if (!Thief.keyLeft & !Thief.keyRight && Thief.entities[8] == 0) {
                    Thief.viewState[14] = Thief.entities[1];
                    Thief.viewState[15] = Thief.entities[2] - 384;
                    handled = true;
                    this.resetInput();
                    Thief.entities[8] = 1;
                }
            }
        }
        // The high 16 bits name the context under the player; the action index is the low bits
        // without bit 7.
        final int groupBits = Thief.viewState[2] & 0xFFFF0000;
        final int actionIdx = Thief.viewState[2] & 0xFF7F;
        // Actions are taken only without state bit 0x80, when nothing has handled the frame, and
        // while none of 0x1000, 0x2000, 0x4000, 0x8000, 0x10000 or 0x80000 (mask 0x9F000) is set.
        if ((Thief.state[0] & 0x80) == 0x0 && !handled && (Thief.entities[0] & 0x9f000) == 0x0) {
            // keyUp steps the action index up and keyDown steps it down, wrapping through 0 to 8: 8
            // up gives 0, and 0 down gives 8. The old code goes to viewState[4] and the new index
            // to viewState[3]; bit 7 records an upward step, and 0x60 starts the lockout.
            if ((Thief.keyUp || Thief.keyDown) && (Thief.viewState[2] & 0x60) == 0x0) {
                final int oldIdx = Thief.viewState[2] & 0x1F;
                int newIdx = Thief.keyUp ? (oldIdx + 1) : (oldIdx - 1);
                if (newIdx == 9) {
                    newIdx = 0;
                }
                if (newIdx == -1) {
                    newIdx = 8;
                }
                Thief.viewState[4] = Thief.viewState[2];
                Thief.viewState[2] = ((Thief.viewState[2] & 0xFFFFFF00) | (Thief.keyUp ? 128 : 0) | 0x60 | newIdx);
                Thief.viewState[3] = newIdx;
                handled = true;
                entities[0] &= 0xFFFFFFF7;
                // Changing the action also leaves mode 0x8 and its animations 10 and 11.
                if ((Thief.entities[4] & 0xFF) == 10 || (Thief.entities[4] & 0xFF) == 11) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                    Thief.entities[5] = 0;
                }
            }
            // Context 0x80000 starts animation 13 forward with bit 0x80000 set; the pickup loop
            // below collects the item when that animation rests on its last frame.
            if (groupBits == 524288 && (Thief.entities[0] & 0x80000) == 0x0) {
                entities[0] |= 0x80000;
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                Thief.entities[5] = 0;
                handled = true;
            }
            // State bit 0x2000 is a stair request waiting for the turn (animation 2) to finish;
            // once it has, the player climbs if a climb starts here in either direction.
            if ((Thief.state[0] & 0x2000) != 0x0) {
                handled = true;
                if ((Thief.entities[4] & 0xFF) != 2) {
                    state[0] &= 0xFFFFDFFF;
                    if (canClimbDown) {
                        entities[0] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                        entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 4;
                    }
                    else if (canClimbUp) {
                        entities[0] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                        entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 8;
                    }
                }
            }
            // On the stair context the secondary keys climb at once: keyDownLeft and keyDownRight go
            // down, keyUpRight and keyUpLeft go up.
            if (!handled && groupBits == 131072) {
                if ((Thief.keyDownLeft || Thief.keyDownRight) && canClimbDown) {
                    entities[0] |= 0x1;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                    Thief.entities[5] = 0;
                    Thief.viewState[5] = -1;
                    entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                    entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                    Thief.mapTiles[tileNow] &= -16;
                    Thief.mapTiles[tileNow] |= 4;
                    handled = true;
                }
                if ((Thief.keyUpRight || Thief.keyUpLeft) && canClimbUp) {
                    entities[0] |= 0x1;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                    Thief.entities[5] = 0;
                    Thief.viewState[5] = -1;
                    entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                    entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                    Thief.mapTiles[tileNow] &= -16;
                    Thief.mapTiles[tileNow] |= 8;
                    handled = true;
                }
            }
            // Confirm performs the selected action. Index 8 runs the context action for the
            // current group; any other index needs a positive amount of that item.
            if (!handled && Thief.keyConfirm && (Thief.viewState[2] & 0x60) == 0x0) {
                handled = true;
                if (actionIdx == 8) {
                    if (groupBits == 131072 && canClimbUp) {
                        entities[0] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (Thief.entities[4] >> 8 & 0x1) * 240;
                        entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 8;
                    }
                    else if (groupBits == 131072 && canClimbDown) {
                        entities[0] |= 0x1;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                        Thief.entities[5] = 0;
                        Thief.viewState[5] = -1;
                        entities[1] = (Thief.entities[1] & 0xFFFFFF00) + (1 - (Thief.entities[4] >> 8 & 0x1)) * 240;
                        entities[2] = (Thief.entities[2] & 0xFFFFFF00) + 240;
                        Thief.mapTiles[tileNow] &= -16;
                        Thief.mapTiles[tileNow] |= 4;
                    }
                    else if ((groupBits == 131072 && upperStair && !canClimbDown) || (groupBits == 131072 && lowerStair && !canClimbUp)) {
                        state[0] |= 0x2000;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                        Thief.entities[5] = 0;
                    }
                    else if (groupBits == 393216) {
                        Thief.popup = new TextWidget(Thief.midlet);
                        final byte[] text;
                        if (Thief.actionCode > 65536) {
                            final int chunkIdx = Thief.actionCode >> 16;
                            final byte[] chunk = new byte[ThiefMIDlet.textOffsets[chunkIdx + 1] - ThiefMIDlet.textOffsets[chunkIdx]];
                            System.arraycopy(ThiefMIDlet.text, ThiefMIDlet.textOffsets[chunkIdx], chunk, 0, chunk.length);
                            text = Thief.midlet.replacePlaceholder(ThiefMIDlet.text, ThiefMIDlet.textOffsets[Thief.actionCode & 0xFFFF], ThiefMIDlet.textOffsets[(Thief.actionCode & 0xFFFF) + 1], chunk);
                        }
                        else {
                            final int textIdx = Thief.actionCode & 0xFFFF;
                            text = new byte[ThiefMIDlet.textOffsets[textIdx + 1] - ThiefMIDlet.textOffsets[textIdx]];
                            System.arraycopy(ThiefMIDlet.text, ThiefMIDlet.textOffsets[textIdx], text, 0, text.length);
                        }
                        Thief.popup.setText(new String(text, 0, text.length), 1, 2, 144);
                    }
                    else if (groupBits == 458752 || groupBits == 262144) {
                        entities[0] |= 0x20000;
                        Thief.viewState[25] = 0;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x18);
                        Thief.entities[5] = 0;
                        Thief.animation = 18;
                    }
                    else if (groupBits == 589824 || groupBits == 655360) {
                        int[] table = Thief.locks;
                        if (Thief.viewState[26] >> 16 == 6) {
                            table = Thief.passages;
                        }
                        final int[] array = table;
                        final int flagsIdx = (Thief.viewState[26] & 0xFFFF) + 0;
                        array[flagsIdx] &= 0xFFFFFFFE;
                        if (Thief.viewState[26] >> 16 == 4) {
                            final int pickIdx = Thief.locks[(Thief.viewState[26] & 0xFFFF) + 3] & 0xFF;
                            if (pickIdx != 255) {
                                pickups[pickIdx * 4] |= 0x1;
                                this.recordStat(Thief.pickups[pickIdx * 4 + 3]);
                                this.showMessage(Thief.pickups[pickIdx * 4 + 3]);
                                Thief.midlet.playMusic(3);
                            }
                        }
                        final int objIndex = table[(Thief.viewState[26] & 0xFFFF) + 3] >> 16 & 0xFF;
                        final int kindInfo = Thief.pickups[objIndex * 4 + 3];
                        final int amountIdx = (kindInfo >> 8) - 2 + 9;
                        --Thief.amounts[amountIdx];
                    }
                    else if (groupBits == 327680) {
                        entities[0] |= 0x4;
                        entities[0] |= 0x100000;
                        Thief.viewState[25] = 0;
                        Thief.animation = 17;
                    }
                    else if (groupBits == 65536) {
                        if ((Thief.entities[0] & 0x200000) == 0x0 && (Thief.entities[4] & 0xFF) != 30) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x1E);
                            Thief.entities[5] = 0;
                        }
                    }
                    else if (groupBits == 0) {
                        entities[0] &= 0xFFFFBFD7;
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            entities[0] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x0);
                            Thief.entities[5] = 0;
                        }
                    }
                }
                else if (Thief.amounts[actionIdx & 0xFF] > 0) {
                    // Index 0 turns on mode 0x8, playing 10, or 12 when resting in 13; when the
                    // mode is already on it plays 12.
                    if (actionIdx == 0) {
                        if ((Thief.entities[0] & 0x8) == 0x0) {
                            entities[0] |= 0x8;
                            if ((Thief.entities[0] & 0x2) != 0x0) {
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xC);
                                Thief.entities[5] = 0;
                            }
                            else {
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xA);
                                Thief.entities[5] = 0;
                            }
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xC);
                            Thief.entities[5] = 0;
                        }
                    }
                    else if (actionIdx == 1 || actionIdx == 2 || actionIdx == 3) {
                        // Indices 1 to 3 start aiming. The action is refused (handled false, input
                        // kept) if 0x10 or 0x20 is set. Otherwise the target and velocity are
                        // cleared, the cursor goes 192 right of and 352 above the player, and the
                        // tool bit is set: 0x400000, 0x800000 (with the aim point copied from the
                        // cursor) or 0x1000000.
                        if ((Thief.entities[0] & 0x20) != 0x0 || (Thief.entities[0] & 0x10) != 0x0) {
                            handled = false;
                        }
                        else {
                            Thief.viewState[13] = -1;
                            Thief.viewState[17] = (Thief.viewState[16] = 0);
                            viewState[14] = entities[1] + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                            if (actionIdx == 1) {
                                entities[0] |= 0x400000;
                            }
                            else if (actionIdx == 2) {
                                entities[0] |= 0x800000;
                                Thief.viewState[20] = Thief.viewState[14];
                                Thief.viewState[21] = Thief.viewState[15];
                            }
                            else {
                                entities[0] |= 0x1000000;
                            }
                            // From rest in 13, go straight to selection with animation 14 and
                            // 0x20; otherwise clear 0x20 and 0x40 and run the 0x10 start of 13.
                            if ((Thief.entities[0] & 0x2) != 0x0) {
                                entities[0] |= 0x20;
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xE);
                                Thief.entities[5] = 0;
                            }
                            else {
                                entities[0] &= 0xFFFFFF9F;
                                entities[0] |= 0x10;
                                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                                Thief.entities[5] = 0;
                            }
                        }
                    }
                    else if (actionIdx == 4) {
                        // Index 4: from rest in 13, 0x80 makes the reverse end in 18; otherwise 18
                        // plays at once. An item is used unless flag 0x40 is set, and the low
                        // nibble of entities[15] becomes 15 while its high nibble is kept.
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            entities[0] |= 0x80;
                            entities[0] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x12);
                            Thief.entities[5] = 0;
                        }
                        if ((ThiefMIDlet.cheatFlags & 0x40) == 0x0) {
                            --amounts[4];
                        }
                        entities[15] = ((entities[15] & 0xF0) | 0xF);
                    }
                    else if (actionIdx == 5) {
                        // Indices 5 and 6 start a throw with animation 21 or 19 and the cursor 192
                        // right of and 352 above the player; from rest in 13 they set 0x200 or
                        // 0x100 so the reverse does it. The throw is refused while 0x4000 is
                        // active.
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            entities[0] |= 0x200;
                            entities[0] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else if ((Thief.entities[0] & 0x4000) == 0x0) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x15);
                            Thief.entities[5] = 0;
                            viewState[14] = entities[1] + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                        }
                        else {
                            handled = false;
                        }
                    }
                    else if (actionIdx == 6) {
                        if ((Thief.entities[0] & 0x2) != 0x0) {
                            entities[0] |= 0x100;
                            entities[0] |= 0x4;
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                        }
                        else if ((Thief.entities[0] & 0x4000) == 0x0) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x13);
                            Thief.entities[5] = 0;
                            viewState[14] = entities[1] + 192;
                            Thief.viewState[15] = Thief.entities[2] - 352;
                        }
                        else {
                            handled = false;
                        }
                    }
                    else if (actionIdx == 7) {
                        // Index 7 toggles mode 0x800, turning it on only in animations 13, 0, 10,
                        // 6 or 7. The cursor goes to camera x + ((176 + 16) << 7) / 16 = camera x
                        // + 1536 and 384 above the player, and entities[14] is saved in
                        // viewState[28].
                        if ((Thief.entities[0] & 0x800) == 0x0) {
                            if ((Thief.entities[4] & 0xFF) == 13 || (Thief.entities[4] & 0xFF) == 0 || (Thief.entities[4] & 0xFF) == 10 || (Thief.entities[4] & 0xFF) == 6 || (Thief.entities[4] & 0xFF) == 7) {
                                entities[0] |= 0x800;
                                Thief.viewState[14] = Thief.viewState[9] + (176 + Thief.CELL_SIZE << 7) / Thief.CELL_SIZE;
                                Thief.viewState[15] = Thief.entities[2] - 384;
                                Thief.viewState[28] = Thief.entities[14];
                            }
                        }
                        else {
                            entities[0] &= 0xFFFFF7FF;
                        }
                    }
                }
                // Only an accepted action consumes the input; a refused one leaves it for the
                // sections below.
                if (handled) {
                    this.resetInput();
                }
            }
        }
        // Groups are rebuilt every frame: the old code is kept, the group is cleared, and each
        // detector below sets its own. When the new group differs from the previous frame's, the
        // index resets to 8 so that confirm runs the new context action.
        final int prevCode = Thief.viewState[2];
        viewState[2] &= 0xFFFF;
        // Being able to climb, or standing on a stair piece off the stairs, gives group 0x20000.
        if ((canClimbDown || canClimbUp) && (Thief.entities[0] & 0x1) == 0x0) {
            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x20000;
            if ((prevCode & 0xFFFF0000) != 0x20000) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
            }
        }
        if ((Thief.entities[0] & 0x1) == 0x0 && (upperStair || lowerStair)) {
            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x20000;
            if ((prevCode & 0xFFFF0000) != 0x20000) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
            }
        }
        // Throw block (0x4000): flight (0x8000), landing (0x10000), or aiming the cursor.
        if (!handled && (Thief.entities[0] & 0x4000) != 0x0) {
            // Flight: velocity gains acceleration and position gains velocity. Then every trail
            // mark ages by one frame and the first free one is refilled with 4 frames at the
            // current position.
            if ((Thief.entities[0] & 0x8000) != 0x0) {
                viewState[16] += Thief.viewState[18];
                viewState[17] += Thief.viewState[19];
                viewState[14] += Thief.viewState[16];
                viewState[15] += Thief.viewState[17];
                for (int mark = 0; mark < 4; ++mark) {
                    if (Thief.particles[mark * 3 + 0] != 0) {
                        --particles[mark * 3];
                    }
                }
                for (int mark = 0; mark < 4; ++mark) {
                    if (Thief.particles[mark * 3 + 0] == 0) {
                        Thief.particles[mark * 3 + 0] = 4;
                        Thief.particles[mark * 3 + 1] = Thief.viewState[14];
                        Thief.particles[mark * 3 + 2] = Thief.viewState[15];
                        break;
                    }
                }
                // Once y passes the stored target y in viewState[24], the item lands: 0x8000 gives
                // way to 0x10000, the frame counter in viewState[13] restarts at 0, and
                // playMusic(0) is called.
                if (Thief.viewState[15] > Thief.viewState[24]) {
                    entities[0] &= 0xFFFF7FFF;
                    entities[0] |= 0x10000;
                    Thief.viewState[13] = 0;
                    Thief.midlet.playMusic(0);
                }
            }
            else if ((Thief.entities[0] & 0x10000) != 0x0) {
                // Landing: with CELL_SIZE 16, marks scatter around the impact by randomBelow(1024)
                // - 512 in x and randomBelow(512) - 256 in y, while the high half of viewState[13]
                // counts frames.
                for (int mark = 0; mark < 4; ++mark) {
                    if (Thief.particles[mark * 3 + 0] != 0) {
                        --particles[mark * 3];
                    }
                }
                for (int mark = 0; mark < 4; ++mark) {
                    if (Thief.particles[mark * 3 + 0] == 0) {
                        Thief.particles[mark * 3 + 0] = 4;
                        Thief.particles[mark * 3 + 1] = Thief.viewState[14] + (this.randomBelow(Thief.CELL_SIZE << 6) - (Thief.CELL_SIZE << 5));
                        Thief.particles[mark * 3 + 2] = Thief.viewState[15] + (this.randomBelow(Thief.CELL_SIZE << 5) - (Thief.CELL_SIZE << 4));
                        break;
                    }
                }
                viewState[13] += 65536;
                // On frame 8, slots within 4 columns and 2 rows of the impact react. For action 6,
                // unless flag 0x4 is set, they get animation 9 (17 for a type 1 slot with 0x2000),
                // bit 0x40 and bonus counts. For any other action they get 0x80.
                if (Thief.viewState[13] >> 16 == 8) {
                    for (int slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
                        final int tx = Thief.entities[slot + 1] >> 8;
                        final int ty = Thief.entities[slot + 2] >> 8;
                        if (tx >= (Thief.viewState[14] >> 8) - 4 && tx <= (Thief.viewState[14] >> 8) + 4 && ty >= (Thief.viewState[15] >> 8) - 2 && ty <= (Thief.viewState[15] >> 8) + 2) {
                            if (actionIdx == 6) {
                                if ((ThiefMIDlet.cheatFlags & 0x4) == 0x0) {
                                    entities[slot] |= 0x40;
                                    Thief.entities[slot + 5] = 0;
                                    Thief.entities[slot + 4] = ((Thief.entities[slot + 4] & 0xFFFFFF00) | 0x9);
                                    if (Thief.entities[slot + 3] == 1 && (Thief.entities[slot + 0] & 0x2000) != 0x0) {
                                        Thief.entities[slot + 4] = ((Thief.entities[slot + 4] & 0xFFFFFF00) | 0x11);
                                    }
                                    ++puzzleState[7];
                                    ++puzzleState[11];
                                    if (Thief.entities[slot + 3] == 2) {
                                        ++puzzleState[12];
                                    }
                                }
                            }
                            else {
                                entities[slot] |= 0x80;
                                ++puzzleState[9];
                            }
                        }
                    }
                }
                else if (Thief.viewState[13] >> 16 > 16) {
                    // After 16 frames the throw ends: mask 0xFFFEBFFF clears 0x10000 and 0x4000.
                    entities[0] &= 0xFFFEBFFF;
                    Thief.viewState[13] = -1;
                }
            }
            else {
                // Aiming: the cursor moves 160 per frame in the facing direction; its cell index
                // is capped at the last cell.
                viewState[14] += ((Thief.entities[4] & 0x100) == 0x100) ? -160 : 160;
                int cursorTile = (Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8);
                if (cursorTile >= Thief.tileTypes.length) {
                    cursorTile = Thief.tileTypes.length - 1;
                }
                // More than 2816 (11 tiles) from the player, or on a blocking cell, cancels the
                // throw: mask 0xFFFF3FFF clears 0x4000 and 0x8000 and the player goes idle.
                if (((Thief.entities[4] & 0x100) == 0x100 && Thief.viewState[14] < Thief.entities[1] - 2816) || ((Thief.entities[4] & 0x100) == 0x0 && Thief.viewState[14] > Thief.entities[1] + 2816) || (Thief.tileTypes[cursorTile] & 0xFF) == 0xF) {
                    entities[0] &= 0xffff3fff;
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                    Thief.entities[5] = 0;
                }
                else if (Thief.keyConfirm) {
                    // Confirm throws: 19 becomes 20, 21 becomes 22, 0x8000 starts flight, and
                    // amounts[6] or [5] drops by one unless flag 0x40 is set.
                    int throwAnim;
                    if ((Thief.entities[4] & 0xFF) == 19) {
                        throwAnim = 20;
                    }
                    else {
                        throwAnim = 22;
                    }
                    entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | throwAnim);
                    Thief.entities[5] = 0;
                    entities[0] |= 0x8000;
                    if ((ThiefMIDlet.cheatFlags & 0x40) == 0x0) {
                        int item;
                        if ((Thief.entities[4] & 0xFF) == 20) {
                            item = 6;
                        }
                        else {
                            item = 5;
                        }
                        --amounts[item];
                    }
                    // The throw starts 192 left of and 576 above the player, and
                    // viewState[23]/[24] keep the target. Horizontal speed is distance >> 4, so x
                    // arrives in 16 frames; gravity is 16 per frame; the vertical start speed is
                    // |dx| * 16 / (2 * vx), made negative. A target 1600 to the right gives vx 100
                    // and vy -128, which rises and ends 128 below the start height after 16
                    // frames.
                    final int originX = entities[1] - 192;
                    final int originY = Thief.entities[2] - 576;
                    Thief.viewState[23] = Thief.viewState[14];
                    Thief.viewState[24] = Thief.viewState[15];
                    Thief.viewState[16] = Thief.viewState[14] - originX >> 4;
                    Thief.viewState[18] = 0;
                    Thief.viewState[19] = 16;
                    Thief.viewState[17] = (Thief.viewState[14] - originX < 0 ? -(Thief.viewState[14] - originX) : Thief.viewState[14] - originX) * Thief.viewState[19] / (Thief.viewState[16] << 1);
                    Thief.viewState[17] = ((Thief.viewState[17] < 0) ? Thief.viewState[17] : (-Thief.viewState[17]));
                    Thief.viewState[14] = originX;
                    Thief.viewState[15] = originY;
                    // Old trail marks are wiped at launch.
                    int i = 0;
                    while (i < Thief.particles.length) {
                        Thief.particles[i] = 0;
                        ++i;
                    }
                }
            }
            handled = true;
        }
        else if (!handled && (Thief.entities[0] & 0x20) != 0x0) {
            // Selection block (0x20). With CELL_SIZE 16 the target window spans columns player - 10
            // to player when facing left, or player + 2 to player + 13 when facing right, and rows
            // from the camera row down by 7.
            final int vty = Thief.viewState[10] >> 8;
            int winLeft = (Thief.entities[1] >> 8) - (((Thief.entities[4] & 0x100) == 0x100) ? (176 / Thief.CELL_SIZE - 1) : -2);
            int winRight = winLeft + 176 / Thief.CELL_SIZE - (((Thief.entities[4] & 0x100) == 0x100) ? 1 : 0);
            int winBottom = vty + 112 / Thief.CELL_SIZE;
            boolean closeAim = false;
            // Targets are picked only before a launch (0x1000) and before the flight result
            // (0x2000).
            if ((Thief.entities[0] & 0x3000) == 0x0) {
                // Tool 1: each available block target inside the window is checked for a clear
                // line.
                if ((Thief.entities[0] & 0x400000) != 0x0) {
                    for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
                        final int[] block = Thief.blockTables[bi];
                        final int flagsIdx = 0;
                        block[flagsIdx] &= 0xFFFFFFFD;
                        if ((Thief.blockTables[bi][0] & 0x1) != 0x0 && Thief.blockTables[bi][1] >> 8 >= winLeft && Thief.blockTables[bi][1] >> 8 <= winRight && Thief.blockTables[bi][2] >> 8 >= vty && Thief.blockTables[bi][2] >> 8 <= winBottom) {
                            // Direction from the cursor to the target scaled to one tile per step:
                            // dx 600 and dy 800 with dist 1000 give steps of 144 and 192.
                            final int dx = Thief.blockTables[bi][1] - Thief.viewState[14];
                            final int dy = Thief.blockTables[bi][2] - Thief.viewState[15];
                            final int dist = this.isqrt(dx * dx + dy * dy);
                            if (dist != 0) {
                                int vx = dx * 16 / dist << 4;
                                int vy = dy * 16 / dist << 4;
                                int cx = Thief.viewState[14];
                                int cy = Thief.viewState[15];
                                final int targetDist = this.isqrt((Thief.entities[1] - Thief.blockTables[bi][1]) * (Thief.entities[1] - Thief.blockTables[bi][1]) + (Thief.entities[2] - Thief.blockTables[bi][2]) * (Thief.entities[2] - Thief.blockTables[bi][2]));
                                boolean ok = true;
                                boolean end = false;
                                // trace towards the target until a wall or the target distance is reached
                                while (ok && !end) {
                                    cx += vx;
                                    cy += vy;
                                    final int d = this.isqrt((Thief.entities[1] - cx) * (Thief.entities[1] - cx) + (Thief.entities[2] - cy) * (Thief.entities[2] - cy));
                                    if (Thief.tileTypes[(cx >> 8) + Thief.viewState[11] * (cy >> 8)] == 15) {
                                        end = true;
                                        ok = false;
                                    }
                                    if (d >= targetDist) {
                                        end = true;
                                    }
                                }
                                // Targets the trace reached without hitting a blocking cell get
                                // bit 0x2 for this frame.
                                if (ok) {
                                    final int[] reachedBlock = Thief.blockTables[bi];
                                    final int reachedFlagsIdx = 0;
                                    reachedBlock[reachedFlagsIdx] |= 0x2;
                                }
                            }
                        }
                    }
                    // With nothing selected, select the first reachable target not already marked
                    // 0x4.
                    if (Thief.viewState[13] == -1) {
                        for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0 && (Thief.blockTables[bi][0] & 0x4) == 0x0) {
                                final int[] block = Thief.blockTables[bi];
                                final int flagsIdx = 0;
                                block[flagsIdx] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                    }
                    // keyRight moves the selection to the next reachable target and keyLeft to the
                    // previous one.
                    if (Thief.keyRight && Thief.viewState[13] != -1) {
                        final int[] selBlock = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                        final int selFlagsIdx = 0;
                        selBlock[selFlagsIdx] &= 0xFFFFFFFB;
                        for (int bi = (Thief.viewState[13] & 0xFFFF) + 1; bi < Thief.blockTables.length; ++bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0) {
                                final int[] nextBlock = Thief.blockTables[bi];
                                final int nextFlagsIdx = 0;
                                nextBlock[nextFlagsIdx] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.keyLeft && Thief.viewState[13] != -1) {
                        final int[] selBlock = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                        final int selFlagsIdx = 0;
                        selBlock[selFlagsIdx] &= 0xFFFFFFFB;
                        for (int bi = (Thief.viewState[13] & 0xFFFF) - 1; bi >= 0; --bi) {
                            if ((Thief.blockTables[bi][0] & 0x2) != 0x0) {
                                final int[] prevBlock = Thief.blockTables[bi];
                                final int prevFlagsIdx = 0;
                                prevBlock[prevFlagsIdx] |= 0x4;
                                Thief.viewState[13] = bi;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.keyConfirm && Thief.viewState[13] != -1 && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Confirm with a nonzero velocity launches (0x1000), uses amounts[1]
                        // unless flag 0x40 is set, and calls playMusic(2).
                        entities[0] |= 0x1000;
                        if ((ThiefMIDlet.cheatFlags & 0x40) == 0x0) {
                            --amounts[1];
                        }
                        this.resetInput();
                        Thief.midlet.playMusic(2);
                    }
                    // The aim point is the selected target. Once the high half of viewState[13]
                    // passes 40 it jitters by up to ±128. Between 17 and 40 it jitters by ±64 when
                    // randomBelow(24) is at least 40 minus that count, so a count of 30 needs a
                    // roll of 10 or more.
                    if (Thief.viewState[13] != -1) {
                        Thief.viewState[20] = Thief.blockTables[Thief.viewState[13] & 0xFFFF][1];
                        Thief.viewState[21] = Thief.blockTables[Thief.viewState[13] & 0xFFFF][2];
                        int i = Thief.viewState[13] >> 16;
                        if (i > 40) {
                            viewState[20] += this.randomBelow(256) - 128;
                            viewState[21] += this.randomBelow(256) - 128;
                        }
                        else if (i > 16) {
                            i = 40 - i;
                            if (this.randomBelow(24) >= i) {
                                viewState[20] += this.randomBelow(128) - 64;
                                viewState[21] += this.randomBelow(128) - 64;
                            }
                        }
                    }
                }
                else if ((Thief.entities[0] & 0x1000000) != 0x0) {
                    // Tool 3: each frame, non-0x40 slots inside the window are flagged 0x10, and a
                    // selection that left the window is dropped.
                    for (int slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
                        entities[slot] &= 0xFFFFFFEF;
                        if ((Thief.entities[slot + 0] & 0x40) == 0x0 && Thief.entities[slot + 1] >> 8 >= winLeft && Thief.entities[slot + 1] >> 8 <= winRight && Thief.entities[slot + 2] >> 8 >= vty && Thief.entities[slot + 2] >> 8 <= winBottom) {
                            entities[slot] |= 0x10;
                        }
                    }
                    if (Thief.viewState[13] != -1 && (Thief.entities[(Thief.viewState[13] & 0xFFFF) + 0] & 0x10) == 0x0) {
                        entities[Thief.viewState[13] & 0xFFFF] &= 0xFFFFFFDF;
                        Thief.viewState[21] = (Thief.viewState[20] = 0);
                        Thief.viewState[13] = -1;
                    }
                    // Select the first flagged slot, scanning from the last; keyRight moves toward
                    // lower slots and keyLeft toward higher ones.
                    if (Thief.viewState[13] == -1) {
                        for (int slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
                            if ((Thief.entities[slot + 0] & 0x10) != 0x0 && (Thief.entities[slot + 0] & 0x20) == 0x0) {
                                entities[slot] |= 0x20;
                                Thief.viewState[13] = slot;
                                break;
                            }
                        }
                    }
                    if (Thief.keyRight && Thief.viewState[13] != -1) {
                        entities[Thief.viewState[13] & 0xFFFF] &= 0xFFFFFFDF;
                        for (int slot = (Thief.viewState[13] & 0xFFFF) - 18; slot != 0; slot -= 18) {
                            if ((Thief.entities[slot + 0] & 0x10) != 0x0) {
                                entities[slot] |= 0x20;
                                Thief.viewState[13] = slot;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.keyLeft && Thief.viewState[13] != -1) {
                        entities[Thief.viewState[13] & 0xFFFF] &= 0xFFFFFFDF;
                        for (int slot = (Thief.viewState[13] & 0xFFFF) + 18; slot != Thief.entities.length; slot += 18) {
                            if ((Thief.entities[slot + 0] & 0x10) != 0x0) {
                                entities[slot] |= 0x20;
                                Thief.viewState[13] = slot;
                                break;
                            }
                        }
                        this.resetInput();
                    }
                    else if (Thief.keyConfirm && Thief.viewState[13] != -1 && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Tool 3 launches the same way, using amounts[3].
                        entities[0] |= 0x1000;
                        if ((ThiefMIDlet.cheatFlags & 0x40) == 0x0) {
                            --amounts[3];
                        }
                        this.resetInput();
                        Thief.midlet.playMusic(2);
                    }
                    // The aim point is the selected slot, 320 above its position, with the same
                    // jitter as tool 1.
                    if (Thief.viewState[13] != -1) {
                        Thief.viewState[20] = Thief.entities[(Thief.viewState[13] & 0xFFFF) + 1] + 0;
                        Thief.viewState[21] = Thief.entities[(Thief.viewState[13] & 0xFFFF) + 2] - 320;
                        int i = Thief.viewState[13] >> 16;
                        if (i > 40) {
                            viewState[20] += this.randomBelow(256) - 128;
                            viewState[21] += this.randomBelow(256) - 128;
                        }
                        else if (i > 16) {
                            i = 40 - i;
                            if (this.randomBelow(24) >= i) {
                                viewState[20] += this.randomBelow(128) - 64;
                                viewState[21] += this.randomBelow(128) - 64;
                            }
                        }
                    }
                }
                else if ((Thief.entities[0] & 0x800000) != 0x0) {
                    // Tool 2: the aim point moves 160 per frame in the facing direction with the
                    // counter held at 0. Going out of range, or the cursor sitting on a blocking
                    // cell, closes the aim.
                    viewState[20] += ((Thief.entities[4] & 0x100) == 0x100) ? -160 : 160;
                    Thief.viewState[13] = 0;
                    if (((Thief.entities[4] & 0x100) == 0x100 && Thief.viewState[20] < Thief.entities[1] - 2816) || ((Thief.entities[4] & 0x100) == 0x0 && Thief.viewState[20] > Thief.entities[1] + 2816) || Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] == 15) {
                        closeAim = true;
                    }
                    else if (Thief.keyConfirm && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)) {
                        // Tool 2 launches using amounts[2].
                        entities[0] |= 0x1000;
                        if ((ThiefMIDlet.cheatFlags & 0x40) == 0x0) {
                            --amounts[2];
                        }
                        Thief.midlet.playMusic(2);
                    }
                }
                // After launch, viewState[22] keeps the distance from the player to the aim point
                // as the projectile's travel limit.
                if ((Thief.entities[0] & 0x1000) != 0x0) {
                    Thief.viewState[22] = this.isqrt((Thief.entities[1] - Thief.viewState[20]) * (Thief.entities[1] - Thief.viewState[20]) + (Thief.entities[2] - Thief.viewState[21]) * (Thief.entities[2] - Thief.viewState[21]));
                }
            }
            // Flight or result: the position moves by the velocity each frame.
            if ((Thief.entities[0] & 0x3000) != 0x0) {
                viewState[14] += Thief.viewState[16];
                viewState[15] += Thief.viewState[17];
                final int travelled = this.isqrt((Thief.entities[1] - Thief.viewState[14]) * (Thief.entities[1] - Thief.viewState[14]) + (Thief.entities[2] - Thief.viewState[15]) * (Thief.entities[2] - Thief.viewState[15]));
                if ((Thief.entities[0] & 0x2000) == 0x0) {
                    boolean stopped = false;
                    boolean hit = true;
                    // Hitting a blocking cell stops the flight as a miss; reaching the travel
                    // limit stops it as a possible hit.
                    if (Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] == 15) {
                        stopped = true;
                        hit = false;
                    }
                    if (travelled >= Thief.viewState[22]) {
                        stopped = true;
                    }
                    if (stopped) {
                        Thief.viewState[17] = 0;
                        Thief.viewState[16] = 0;
                        entities[0] &= 0xFFFFEFFF;
                        entities[0] |= 0x2000;
                        // A possible hit can still miss by the same counter rules as the jitter:
                        // always past 40 frames, by chance between 17 and 40.
                        if (hit) {
                            if (Thief.viewState[13] >> 16 > 40) {
                                hit = false;
                            }
                            else if (Thief.viewState[13] >> 16 > 16) {
                                final int missThreshold = 40 - (Thief.viewState[13] >> 16);
                                if (this.randomBelow(24) >= missThreshold) {
                                    hit = false;
                                }
                            }
                        }
                        if (hit) {
                            // Tool 1 hit: snap to the aim point and retire the target (bit 0
                            // cleared). The landing point goes to entities[10]/[11] with bit
                            // 0x2000000, and puzzleState[3] counts the hit.
                            if ((Thief.entities[0] & 0x400000) != 0x0) {
                                Thief.viewState[14] = Thief.viewState[20];
                                Thief.viewState[15] = Thief.viewState[21];
                                final int[] block = Thief.blockTables[Thief.viewState[13] & 0xFFFF];
                                final int flagsIdx = 0;
                                block[flagsIdx] &= 0xFFFFFFFE;
                                entities[0] |= 0x2000000;
                                Thief.entities[10] = Thief.viewState[14];
                                Thief.entities[11] = Thief.viewState[15];
                                ++puzzleState[3];
                            }
                            else if ((Thief.entities[0] & 0x1000000) != 0x0 && Thief.entities[(Thief.viewState[13] & 0xFFFF) + 1] + 0 >> 8 == Thief.viewState[20] >> 8 && Thief.entities[(Thief.viewState[13] & 0xFFFF) + 2] - 320 >> 8 == Thief.viewState[21] >> 8 && this.stepTimer(Thief.viewState[13] & 0xFFFF, ((ThiefMIDlet.cheatFlags & 0x2) != 0x0) ? 0 : 6)) {
                                // A tool 3 hit counts only if the aim cell still matches the
                                // slot's cell and stepTimer (0 with flag 0x2, else 6) returns
                                // true.
                                ++puzzleState[8];
                                ++puzzleState[11];
                                if (Thief.entities[(Thief.viewState[13] & 0xFFFF) + 3] == 2) {
                                    ++puzzleState[12];
                                }
                            }
                        }
                        // Tool 2 always marks where it stopped as a landing point.
                        if ((Thief.entities[0] & 0x800000) != 0x0) {
                            entities[0] |= 0x2000000;
                            Thief.entities[10] = Thief.viewState[14];
                            Thief.entities[11] = Thief.viewState[15];
                        }
                        // Keep only the target index; the frame counter restarts for the result
                        // phase.
                        viewState[13] &= 0xFFFF;
                    }
                }
                else if ((Thief.entities[0] & 0x2000) != 0x0) {
                    // The result phase lasts 8 frames, then the selection is closed.
                    viewState[13] += 65536;
                    if (Thief.viewState[13] >> 16 > 8) {
                        closeAim = true;
                    }
                }
            }
            else if (Thief.viewState[13] != -1) {
                // Aiming at a selected target: the velocity is the unit direction times 16,
                // shifted left by 4, about 256 per frame. The pose follows the slope (dy << 8) /
                // |dx|: above 106 gives 17, below -106 gives 16, otherwise or straight vertical
                // 15. dx 300 and dy 200 give 170, so 17.
                Thief.viewState[16] = Thief.viewState[20] - Thief.viewState[14];
                Thief.viewState[17] = Thief.viewState[21] - Thief.viewState[15];
                int absDx;
                if (Thief.viewState[16] < 0) {
                    absDx = -Thief.viewState[16];
                }
                else {
                    absDx = Thief.viewState[16];
                }
                final int distX = absDx;
                final int aimDist = this.isqrt(Thief.viewState[16] * Thief.viewState[16] + Thief.viewState[17] * Thief.viewState[17]);
                if (aimDist != 0) {
                    Thief.viewState[18] = Thief.viewState[16] * 16 / aimDist;
                    Thief.viewState[19] = Thief.viewState[17] * 16 / aimDist;
                    if (distX == 0) {
                        entities[4] = ((entities[4] & 0xFFFFFF00) | 0xF);
                    }
                    else if ((Thief.viewState[17] << 8) / distX > 106) {
                        entities[4] = ((entities[4] & 0xFFFFFF00) | 0x11);
                    }
                    else if ((Thief.viewState[17] << 8) / distX < -106) {
                        entities[4] = ((entities[4] & 0xFFFFFF00) | 0x10);
                    }
                    else {
                        entities[4] = ((entities[4] & 0xFFFFFF00) | 0xF);
                    }
                    Thief.viewState[16] = Thief.viewState[18] << 4;
                    Thief.viewState[17] = Thief.viewState[19] << 4;
                    // Frames spent aiming are counted; after 64 the selection closes.
                    viewState[13] += 65536;
                    if (Thief.viewState[13] >> 16 > 64) {
                        closeAim = true;
                    }
                }
                else {
                    closeAim = true;
                }
            }
            // Closing, or moving the action index off 1 to 3, plays 14 back (0x40) and clears
            // every target mark. Mask 0xFE3FCFDF drops 0x20, 0x1000, 0x2000 and the three tool
            // bits.
            if (closeAim || ((Thief.viewState[2] & 0xFF7F) != 1 && (Thief.viewState[2] & 0xFF7F) != 2 && (Thief.viewState[2] & 0xFF7F) != 3)) {
                entities[4] = ((entities[4] & 0xFFFFFF00) | 0xE);
                entities[0] |= 0x40;
                int i = 0;
                while (i < Thief.blockTables.length) {
                    final int[] block = Thief.blockTables[i];
                    final int flagsIdx = 0;
                    block[flagsIdx] &= 0xFFFFFFFD;
                    final int[] sameBlock = Thief.blockTables[i];
                    final int sameFlagsIdx = 0;
                    sameBlock[sameFlagsIdx] &= 0xFFFFFFFB;
                    ++i;
                }
                int slot = Thief.entities.length - 18;
                while (slot != 0) {
                    entities[slot] &= 0xFFFFFFEF;
                    entities[slot] &= 0xFFFFFFDF;
                    slot -= 18;
                }
                Thief.viewState[13] = -1;
                Thief.viewState[21] = (Thief.viewState[20] = 0);
                entities[0] &= 0xfe3fcfdf;
            }
            handled = true;
        }
        // While resting in 13 (0x2) outside mode 0x800, keyLeft, keyRight or action request the
        // reverse (0x4), and viewState[5] is cleared.
        if ((Thief.entities[0] & 0x2) != 0x0 && (Thief.entities[0] & 0x800) == 0x0) {
            if (Thief.keyLeft || (Thief.keyRight | Thief.action)) {
                entities[0] |= 0x4;
            }
            handled = true;
            Thief.viewState[5] = -1;
        }
        else if (!handled && (Thief.entities[0] & 0x800) != 0x0) {
            // In mode 0x800 the cursor moves 128 left or right unless the cell on that side of it
            // blocks.
            final int cursorTile = (Thief.viewState[14] >> 8) + (Thief.viewState[15] >> 8) * Thief.viewState[11];
            if (Thief.tileTypes[cursorTile + (Thief.keyRight ? 1 : (Thief.keyLeft ? -1 : 0))] != 15) {
                if (Thief.keyRight) {
                    viewState[14] += 128;
                }
                if (Thief.keyLeft) {
                    viewState[14] -= 128;
                }
            }
            handled = true;
        }
        else if (!handled && Thief.action && (Thief.entities[0] & 0x406) == 0x0) {
            // action starts animation 13 forward (0x400) when none of 0x2, 0x4 or 0x400 is set.
            entities[0] |= 0x400;
            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
            Thief.entities[5] = 0;
            handled = true;
        }
        else if (!handled && (Thief.keyLeft || Thief.keyRight)) {
            // A press against the facing turns first (animation 2). Otherwise the player walks
            // with 1, with 11 in mode 0x8, or with 3 under state bit 0x80, unless already moving
            // or blocked ahead; on the stairs the player climbs with 4 or 5.
            if (Thief.keyLeft && (Thief.entities[4] & 0x100) == 0x0) {
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                Thief.entities[5] = 0;
            }
            else if (Thief.keyRight && (Thief.entities[4] & 0x100) == 0x100) {
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x2);
                Thief.entities[5] = 0;
            }
            else {
                if (!climbUp && !climbDown) {
                    if ((Thief.state[0] & 0x80) != 0x0) {
                        if ((Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 3 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[4] & 0xFF) != 6 && (Thief.entities[4] & 0xFF) != 7 && Thief.tileTypes[tileNow + dirNow] != 15) {
                            Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x3);
                            Thief.entities[5] = 0;
                            entities[0] &= 0xFFFFFFFE;
                        }
                    }
                    else if ((Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 3 && (Thief.entities[4] & 0xFF) != 11 && (Thief.entities[4] & 0xFF) != 4 && (Thief.entities[4] & 0xFF) != 5 && (Thief.entities[4] & 0xFF) != 6 && (Thief.entities[4] & 0xFF) != 7 && Thief.tileTypes[tileNow + dirNow] != 15) {
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 11 : 1));
                        Thief.entities[5] = 0;
                        entities[0] &= 0xFFFFFFFE;
                    }
                }
                else if (climbUp && (Thief.entities[4] & 0xFF) != 4) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x4);
                    Thief.entities[5] = 0;
                }
                else if (climbDown && (Thief.entities[4] & 0xFF) != 5) {
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x5);
                    Thief.entities[5] = 0;
                }
                // A press whose walk frame is within 4 steps of the frame stored at release
                // switches to animation 3 and leaves mode 0x8.
                if (((Thief.entities[4] & 0xFF) == 1 || (Thief.entities[4] & 0xFF) == 11) && Thief.viewState[5] != -1 && (Thief.entities[5] & 0xF) - (Thief.viewState[5] & 0xF) < 4 && Thief.tileTypes[tileNow + dirNow] != 15) {
                    if ((Thief.entities[4] & 0xFF) != 3) {
                        Thief.entities[5] = 0;
                    }
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x3);
                    entities[0] &= 0xFFFFFFF7;
                }
            }
            Thief.viewState[5] = -1;
            handled = true;
        }
        // Standing height: for cell types up to 15 the y fraction is (14 - type) << 4, so type 10
        // gives 64 and type 14 gives 0; walking on an 18 or 20 piece gives 224. It is applied
        // after the contact tests.
        int standY = Thief.entities[2];
        if (Thief.tileTypes[tileNow] <= 15) {
            standY = (Thief.entities[2] & 0xFFFFFF00) + (14 - Thief.tileTypes[tileNow] << 4);
        }
        else if ((Thief.entities[4] & 0xFF) == 1 && (Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20)) {
            standY = (Thief.entities[2] & 0xFFFFFF00) + 224;
        }
        final int targetY = standY;
        // Timer records run from last to first. Bit 0x4 lasts a single frame because it is cleared
        // before each countdown step.
        for (int wi = Thief.timers.length - 3; wi != -3; wi -= 3) {
            if ((Thief.timers[wi + 0] & 0x1) != 0x0) {
                timers[wi] &= 0xFFFFFFFB;
                if (--timers[wi + 2] <= 0) {
                    timers[wi] |= 0x4;
                    if ((Thief.timers[wi + 0] & 0x2) == 0x0) {
                        timers[wi] &= 0xFFFFFFFE;
                    }
                    // Reload: a high half of 0 gives a fixed period; otherwise the period is min
                    // (low half) + randomBelow(max - min), so 0x00280010 gives 16 +
                    // randomBelow(24).
                    if (Thief.timers[wi + 1] >> 16 == 0) {
                        Thief.timers[wi + 2] = Thief.timers[wi + 1];
                    }
                    else {
                        Thief.timers[wi + 2] = (Thief.timers[wi + 1] & 0xFFFF) + this.randomBelow((Thief.timers[wi + 1] >> 16) - (Thief.timers[wi + 1] & 0xFFFF));
                    }
                }
            }
        }
        // Share of bit-0x10 pickups that are collected: 3 of 4 gives (768 * 100 / 4) >> 8 = 75,
        // and with none counted the value is 100.
        if ((Thief.state[0] & 0x80) == 0x0) {
            int n = 0;
            int on = 0;
            for (int pi = Thief.pickups.length - 4; pi != -4; pi -= 4) {
                if ((Thief.pickups[pi + 0] & 0x10) != 0x0) {
                    ++n;
                    if ((Thief.pickups[pi + 0] & 0x1) != 0x0) {
                        ++on;
                    }
                }
            }
            if (n == 0) {
                Thief.puzzleState[1] = 100;
            }
            else {
                Thief.puzzleState[1] = (on << 8) * 100 / n >> 8;
            }
        }
        boolean tableMatched = false;
        // First locks record at the player's cell (5 ints per record). An active record that
        // needs an item (0x4) offers 0x90000 once its pickup is collected, 0x70000 code entry when
        // it has 0x2, else text with chunk 74 + kind - 2. An inactive record without 0x8 offers
        // text 66.
        for (int rec = Thief.locks.length - 5; rec != -5 && !tableMatched; rec -= 5) {
            if (Thief.locks[rec + 1] >> 8 == Thief.entities[1] >> 8 && Thief.locks[rec + 2] >> 8 == Thief.entities[2] >> 8) {
                if ((Thief.locks[rec + 0] & 0x1) != 0x0) {
                    if ((Thief.locks[rec + 0] & 0x4) != 0x0) {
                        final int pickIdx = Thief.locks[rec + 3] >> 16 & 0xFF;
                        final int kind = Thief.pickups[pickIdx * 4 + 3] >> 8;
                        if ((Thief.pickups[pickIdx * 4 + 0] & 0x1) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x90000;
                            if ((prevCode & 0xFFFF0000) != 0x90000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.contextIcons[9] = (kind << 8 | 0x0);
                            Thief.viewState[26] = 262144 | rec;
                        }
                        else if ((Thief.locks[rec + 0] & 0x2) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x70000;
                            if ((prevCode & 0xFFFF0000) != 0x70000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.viewState[26] = 262144 | rec;
                        }
                        else {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                            if ((prevCode & 0xFFFF0000) != 0x60000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.actionCode = (74 + (kind - 2) << 16 | 0x43);
                        }
                    }
                    else if ((Thief.locks[rec + 0] & 0x2) != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x70000;
                        if ((prevCode & 0xFFFF0000) != 0x70000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.viewState[26] = 262144 | rec;
                    }
                }
                else if ((Thief.locks[rec + 0] & 0x8) == 0x0) {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                    if ((prevCode & 0xFFFF0000) != 0x60000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                    Thief.actionCode = 66;
                }
                tableMatched = true;
            }
        }
        // passages records (9 ints) match at either position; the first position is taken once, the
        // second every time. Bit 0x20 becomes 0x40, then 0x10, then clears, one step per frame.
        int slot = Thief.passages.length - 9;
        boolean matched = false;
        while (slot != -9) {
            if ((Thief.passages[slot + 0] & 0x20) != 0x0) {
                passages[slot] &= 0xFFFFFFDF;
                passages[slot] |= 0x40;
            }
            else if ((Thief.passages[slot + 0] & 0x40) != 0x0) {
                passages[slot] &= 0xFFFFFFBF;
                passages[slot] |= 0x10;
            }
            else if ((Thief.passages[slot + 0] & 0x10) != 0x0) {
                passages[slot] &= 0xFFFFFFEF;
            }
            // Groups: 0xA0000 when the needed item is collected, 0x40000 for a code, 0x60000 for
            // text (+7 as actionCode), and 0x10000 for an inactive record. viewState[26] uses tag
            // 6.
            if ((!matched && Thief.passages[slot + 1] >> 8 == Thief.entities[1] >> 8 && Thief.passages[slot + 2] >> 8 == Thief.entities[2] >> 8) || (Thief.passages[slot + 5] >> 8 == Thief.entities[1] >> 8 && Thief.passages[slot + 6] >> 8 == Thief.entities[2] >> 8)) {
                if ((Thief.passages[slot + 0] & 0x1) != 0x0) {
                    if ((Thief.passages[slot + 0] & 0x4) != 0x0) {
                        final int pickIdx = Thief.passages[slot + 3] >> 16 & 0xFF;
                        final int kind = Thief.pickups[pickIdx * 4 + 3] >> 8;
                        if ((Thief.pickups[pickIdx * 4 + 0] & 0x1) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0xA0000;
                            if ((prevCode & 0xFFFF0000) != 0xA0000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.contextIcons[10] = (kind << 8 | 0x0);
                            Thief.viewState[26] = 393216 | slot;
                        }
                        else if ((Thief.passages[slot + 0] & 0x2) != 0x0) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x40000;
                            if ((prevCode & 0xFFFF0000) != 0x40000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.viewState[26] = 393216 | slot;
                        }
                        else {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                            if ((prevCode & 0xFFFF0000) != 0x60000) {
                                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                            }
                            Thief.actionCode = (74 + (kind - 2) << 16 | 0x43);
                        }
                    }
                    else if ((Thief.passages[slot + 0] & 0x2) != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x40000;
                        if ((prevCode & 0xFFFF0000) != 0x40000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.viewState[26] = 393216 | slot;
                    }
                    else if (Thief.passages[slot + 7] != 0x0) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x60000;
                        if ((prevCode & 0xFFFF0000) != 0x60000) {
                            Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                        }
                        Thief.actionCode = Thief.passages[slot + 7];
                    }
                }
                else {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x10000;
                    if ((prevCode & 0xFFFF0000) != 0x10000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                    Thief.viewState[26] = 393216 | slot;
                }
                matched = true;
            }
            slot -= 9;
        }
        // For each non-player slot, cframe is the current frame code (low 7 bits) minus 1, read
        // from the animation row at the frame step in bits 4 to 7 of +5.
        for (slot = Thief.entities.length - 18; slot != 0; slot -= 18) {
            final int cframe = (Thief.modelFigures[Thief.entities[slot + 3]][(Thief.entities[slot + 4] & 0xFF) << 1][Thief.entities[slot + 5] >> 4 & 0xF] & 0x7F) - 1;
            // While the player rests in 13, an idle slot facing the same way, touching, and
            // without 0x10000000 offers group 0x50000 and is remembered in entities[6] as tag 2 |
            // slot.
            if ((Thief.entities[0] & 0x2) != 0x0 && (Thief.entities[slot + 0] & 0x10000000) == 0x0 && (Thief.entities[slot + 0] & 0x40) == 0x0 && (Thief.entities[slot + 4] & 0xFF) == 0x0 && (Thief.entities[slot + 4] & 0x100) == (Thief.entities[4] & 0x100) && (Thief.entities[slot + 0] & 0x8000) != 0x0) {
                Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x50000;
                if ((prevCode & 0xFFFF0000) != 0x50000) {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                }
                Thief.viewState[26] = 131072 | slot;
                Thief.entities[6] = Thief.viewState[26];
            }
            else if (Thief.entities[slot + 6] != -1 && (Thief.entities[slot + 0] & 0x40) != 0x0) {
                // A slot that has 0x40 drops its carried pickup at its own position and forgets
                // it.
                final int pIdx = (Thief.entities[slot + 6] & 0xFF) * 4;
                pickups[pIdx + 1] += Thief.entities[slot + 1];
                pickups[pIdx + 2] += Thief.entities[slot + 2];
                pickups[pIdx] &= 0xFFFFFFFD;
                pickups[pIdx] &= 0xFFFFFFFE;
                Thief.entities[slot + 6] = -1;
            }
            else if ((Thief.entities[0] & 0x2000000) != 0x0) {
                // With a landing point set, slots within 2816 of it and 3 rows, whose +7 is 0 or
                // 5, get 0x1000; the point is cleared right after this loop.
                final int dx = Thief.entities[slot + 1] - Thief.entities[10];
                final int dy = Thief.entities[slot + 2] - Thief.entities[11];
                if (this.isqrt(dx * dx + dy * dy) < 2816 && (Thief.entities[slot + 7] == 0x0 || Thief.entities[slot + 7] == 5) && Thief.entities[slot + 2] >> 8 >= (Thief.entities[11] >> 8) - 3 && Thief.entities[slot + 2] >> 8 <= (Thief.entities[11] >> 8) + 3) {
                    entities[slot] |= 0x1000;
                }
            }
            else if ((Thief.entities[slot + 0] & 0x40) != 0x0 && (Thief.entities[slot + 0] & 0x400000) == 0x0 && (Thief.entities[slot + 0] & 0x10000000) == 0x0) {
                // Slots with 0x40 start a counter in +8; once it passes 40 they get 0x200000 and
                // 0x10000000, and puzzleState[10] counts them.
                entities[slot] |= 0x400000;
                Thief.entities[slot + 8] = 0;
            }
            else if ((Thief.entities[slot + 0] & 0x800000) != 0x0) {
                // 0x800000 returns the slot to idle; mask 0xEF1FFFBF clears 0x40, 0x200000,
                // 0x400000, 0x800000 and 0x10000000.
                entities[slot] &= 0xef1fffbf;
                Thief.entities[slot + 4] = ((Thief.entities[slot + 4] & 0xFFFFFF00) | 0x0);
                Thief.entities[slot + 5] = 0;
            }
            if ((Thief.entities[slot + 0] & 0x400000) != 0x0 && (Thief.entities[slot + 0] & 0x200000) == 0x0 && Thief.entities[slot + 8] > 40) {
                entities[slot] |= 0x200000;
                entities[slot] |= 0x10000000;
                ++puzzleState[10];
            }
            // 0x1000000 is recomputed each frame: the player is within 2 rows and 1024 (4 tiles)
            // horizontally.
            entities[slot] &= 0xfeffffff;
            final int d = Thief.entities[slot + 1] - Thief.entities[1];
            int absDx;
            if (d < 0) {
                absDx = -d;
            }
            else {
                absDx = d;
            }
            final int distX = absDx;
            if (Thief.entities[2] >> 8 >= (Thief.entities[slot + 2] >> 8) - 2 && Thief.entities[2] >> 8 <= (Thief.entities[slot + 2] >> 8) + 2 && distX < (Thief.CELL_SIZE << 4) * 4) {
                entities[slot] |= 0x1000000;
            }
            entities[slot] &= 0xffffbfff;
            // Vision is skipped while a script runs or while the slot has 0x80.
            if (Thief.actorState == null && (Thief.entities[slot + 0] & 0x80) == 0x0) {
                // view cone of the guard in front of it, half cone for the near zone
                int offsetX = ((Thief.entities[slot + 4] & 0x100) != 0x100) ? 0 : -(6 * Thief.CELL_SIZE << 4);
                // A type 1 slot in animation 10 at frame 4 looks the other way. The box is 1536
                // wide by 768 tall above the slot: at x 0x2000 facing left it spans 0x1A00 to
                // 0x2000, and its near half 0x1D00 to 0x2000.
                final boolean turning = Thief.entities[slot + 3] == 1 && (Thief.entities[slot + 4] & 0xFF) == 10 && Thief.entities[slot + 5] == 4;
                if (offsetX == 0 && turning) {
                    offsetX = -(6 * Thief.CELL_SIZE << 4);
                }
                else if (offsetX != 0 && turning) {
                    offsetX = 0;
                }
                final int viewLeft = Thief.entities[slot + 1] + offsetX;
                final int viewTop = Thief.entities[slot + 2] - (3 * Thief.CELL_SIZE << 4);
                final int viewW = 6 * Thief.CELL_SIZE << 4;
                final int viewH = 3 * Thief.CELL_SIZE << 4;
                final boolean inView = Thief.entities[1] >= viewLeft && Thief.entities[1] <= viewLeft + viewW && Thief.entities[2] >= viewTop && Thief.entities[2] <= viewTop + viewH;
                final int mx = Thief.entities[slot + 1] + (offsetX >> 1);
                final boolean mview = Thief.entities[1] >= mx && Thief.entities[1] <= mx + (viewW >> 1) && Thief.entities[2] >= viewTop && Thief.entities[2] <= viewTop + viewH;
                final boolean playerResting = (Thief.entities[0] & 0x2) != 0x0;
                boolean spot = false;
                // Detection depends on bits 8 to 15 of entities[14]. 0x4000 needs the near half
                // with the player not resting in 13. 0x8000 needs the full box, or only the near
                // half while resting. 0xC000 accepts either. A slot with 0x100 sees the full box
                // unless the player rests in 13 at level 0.
                switch (Thief.entities[14] & 0xFF00) {
                    case 16384: {
                        if (!playerResting && mview) {
                            spot = true;
                        }
                        break;
                    }
                    case 32768: {
                        if ((!playerResting && inView) || (playerResting && mview)) {
                            spot = true;
                        }
                        break;
                    }
                    case 49152: {
                        if (inView || mview) {
                            spot = true;
                        }
                        break;
                    }
                }
                if (inView && (Thief.entities[slot + 0] & 0x100) != 0x0 && ((Thief.entities[0] & 0x2) == 0x0 || (Thief.entities[14] & 0xFF00) != 0x0)) {
                    spot = true;
                }
                // A slot that sees the player gets 0x4000; otherwise bit 0x10000 is cleared.
                if (spot) {
                    entities[slot] |= 0x4000;
                }
                else {
                    entities[slot] &= 0xfffeffff;
                }
            }
            // Contact test (0x8000): the slot's hit box from hitboxes, scaled by 16 and mirrored
            // by facing, against the player's bar from playerBar (offset 480, width 64), within 280
            // vertically. It is skipped in animations 8, 11 and 16, while entities[8] is negative,
            // and for frames with a zero offset.
            final int hitX = Thief.hitboxes[Thief.entities[slot + 3]][cframe << 1] << 4;
            final int hitW = Thief.hitboxes[Thief.entities[slot + 3]][(cframe << 1) + 1] << 4;
            entities[slot] &= 0xffff7fff;
            if ((Thief.entities[slot + 4] & 0xFF) != 8 && (Thief.entities[slot + 4] & 0xFF) != 16 && (Thief.entities[slot + 4] & 0xFF) != 11 && Thief.entities[8] >= 0 && hitX != 0) {
                final int playerW = Thief.frameData[0][0] << 4;
                final int barX = Thief.playerBar[0] << 4;
                final int barW = Thief.playerBar[1] << 4;
                int playerLeft;
                if ((Thief.entities[4] & 0x100) == 0x0) {
                    playerLeft = Thief.entities[1] - (playerW >> 1) + barX;
                }
                else {
                    playerLeft = Thief.entities[1] + (playerW >> 1) - (barX + barW);
                }
                final int otherW = Thief.frameData[Thief.entities[slot + 3] << 1][0] << 4;
                int otherLeft;
                if ((Thief.entities[slot + 4] & 0x100) == 0x0) {
                    otherLeft = Thief.entities[slot + 1] - (otherW >> 1) + hitX;
                }
                else {
                    otherLeft = Thief.entities[slot + 1] + (otherW >> 1) - (hitX + hitW);
                }
                if (playerLeft <= otherLeft + hitW && playerLeft + barW >= otherLeft && Thief.entities[2] < Thief.entities[slot + 2] + 280 && Thief.entities[2] > Thief.entities[slot + 2] - 280) {
                    entities[slot] |= 0x8000;
                }
            }
            // Type 1 reach test (0x80000): the player's hitboxes[0] first pair against the slot's
            // panel from guardPanel (416, 224); skipped while the player is in animation 9 or 30.
            if (Thief.entities[slot + 3] == 1) {
                entities[slot] &= 0xfff7ffff;
                if ((Thief.entities[4] & 0xFF) != 9 && (Thief.entities[4] & 0xFF) != 30) {
                    final int reachX = Thief.hitboxes[0][0] << 4;
                    final int reachW = Thief.hitboxes[0][1] << 4;
                    final int guardW = Thief.frameData[2][0] << 4;
                    final int panelX = Thief.guardPanel[0] << 4;
                    final int panelW = Thief.guardPanel[1] << 4;
                    int guardLeft;
                    if ((Thief.entities[slot + 4] & 0x100) == 0x0) {
                        guardLeft = Thief.entities[slot + 1] - (guardW >> 1) + panelX;
                    }
                    else {
                        guardLeft = Thief.entities[slot + 1] + (guardW >> 1) - (panelX + panelW);
                    }
                    final int playerW = Thief.frameData[0][0] << 4;
                    int reachLeft;
                    if ((Thief.entities[4] & 0x100) == 0x0) {
                        reachLeft = Thief.entities[1] - (playerW >> 1) + reachX;
                    }
                    else {
                        reachLeft = Thief.entities[1] + (playerW >> 1) - (reachX + reachW);
                    }
                    if (guardLeft <= reachLeft + reachW && guardLeft + panelW >= reachLeft && Thief.entities[2] < Thief.entities[slot + 2] + 280 && Thief.entities[2] > Thief.entities[slot + 2] - 280) {
                        entities[slot] |= 0x80000;
                    }
                }
            }
            this.stepChannel(slot);
        }
        // First uncollected pickup (bits 0 to 2 clear) at the player's cell. It is collected when
        // animation 13 rests on its last frame, which clears 0x80000 and starts the reverse;
        // otherwise it offers group 0x80000.
        boolean found = false;
        for (int s = Thief.pickups.length - 4; s != -4 && !found; s -= 4) {
            if ((Thief.pickups[s + 0] & 0x7) == 0x0 && Thief.pickups[s + 1] >> 8 == Thief.entities[1] >> 8 && Thief.pickups[s + 2] >> 8 == Thief.entities[2] >> 8) {
                if ((Thief.entities[4] & 0xFF) == 13 && Thief.entities[5] == maxFrame) {
                    pickups[s] |= 0x1;
                    entities[0] &= 0xFFF7FFFF;
                    entities[0] |= 0x4;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0xD);
                    this.recordStat(Thief.pickups[s + 3]);
                    this.showMessage(Thief.pickups[s + 3]);
                    Thief.midlet.playMusic(3);
                }
                else {
                    Thief.viewState[2] = Thief.viewState[2] & 0xFFFF | 0x80000;
                    if ((prevCode & 0xFFFF0000) != 0x80000) {
                        Thief.viewState[2] = Thief.viewState[2] & 0xFFFF0000 | 0x8;
                    }
                }
                found = true;
                Thief.pickups[s + 0] = Thief.pickups[s + 0];
            }
        }
        // The landing point lasts for one pass of the slot loop.
        entities[0] &= 0xfdffffff;
        // Counters step their +3 low byte while running: with 0x4 up to limit - 1, with 0x2 while
        // nonzero, with neither always; above the limit the value wraps to 0. With limit 5 a free
        // counter runs 0 to 5 and back to 0, 0x4 stops it at 4, and 0x2 stops it once it wraps to
        // 0.
        for (int counter = Thief.counters.length - 7; counter != -7; counter -= 7) {
            boolean flag = false;
            if ((Thief.counters[counter + 0] & 0x4) != 0x0 && (Thief.counters[counter + 3] & 0xFF) < (Thief.counters[counter + 3] >> 8 & 0xFF) - 1) {
                flag = true;
            }
            else if ((Thief.counters[counter + 0] & 0x2) != 0x0 && (Thief.counters[counter + 3] & 0xFF) != 0x0) {
                flag = true;
            }
            else if ((Thief.counters[counter + 0] & 0x6) == 0x0) {
                flag = true;
            }
            if (flag) {
                ++counters[counter + 3];
                if ((Thief.counters[counter + 3] & 0xFF) > (Thief.counters[counter + 3] >> 8 & 0xFF)) {
                    counters[counter + 3] &= 0xFFFFFF00;
                }
            }
        }
        for (int bi = 0; bi < Thief.blockTables.length; ++bi) {
            this.setTileTypes(bi);
        }
        // Level before and after the player's channel step. Newly reaching 0xC000, or reaching it
        // with animation already 13, forces animation 13 and, once, sets bit 31 and calls
        // playMusic(5). A low byte of 0 clears bit 31.
        final int prevLevel = Thief.entities[14] & 0xFF00;
        this.stepChannel(0);
        if ((Thief.entities[14] & 0xFF00) == 49152 && (prevLevel != 49152 || Thief.animation == 13)) {
            Thief.animation = 13;
            if ((Thief.entities[0] & 0x80000000) == 0x0) {
                entities[0] |= 0x80000000;
                Thief.midlet.playMusic(5);
            }
        }
        else if ((Thief.entities[14] & 0xFF) == 0x0) {
            entities[0] &= Integer.MAX_VALUE;
        }
        // Unhandled frames finish motions. Climbing up stops into 6 at a frame whose low 2 bits
        // are 3, unless on an upper piece; climbing down stops into 7 unless on a lower piece. Off
        // the stairs, other animations, or walks at such a frame, return to idle.
        if (!handled) {
            if ((Thief.entities[0] & 0x1) != 0x0) {
                if ((Thief.entities[4] & 0xFF) == 4) {
                    if ((Thief.entities[5] & 0x3) == 3 && !upperStair) {
                        Thief.entities[5] = 0;
                        Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x6);
                    }
                }
                else if ((Thief.entities[4] & 0xFF) == 5 && (Thief.entities[5] & 0x3) == 3 && !lowerStair) {
                    Thief.entities[5] = 0;
                    Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | 0x7);
                }
            }
            else if (((Thief.entities[4] & 0xFF) != 0 && (Thief.entities[4] & 0xFF) != 1 && (Thief.entities[4] & 0xFF) != 10 && (Thief.entities[4] & 0xFF) != 11) || (((Thief.entities[4] & 0xFF) == 1 || (Thief.entities[4] & 0xFF) == 3 || (Thief.entities[4] & 0xFF) == 11) && (Thief.entities[5] & 0x3) == 3)) {
                Thief.entities[5] = 0;
                Thief.entities[4] = ((Thief.entities[4] & 0xFFFFFF00) | (((Thief.entities[0] & 0x8) != 0x0) ? 10 : 0));
                Thief.viewState[5] = -1;
            }
        }
        // The standing height applies on floors and on 18 and 20 pieces.
        if (Thief.tileTypes[tileNow] <= 15 || Thief.tileTypes[tileNow] == 18 || Thief.tileTypes[tileNow] == 20) {
            Thief.entities[2] = targetY;
        }
        // With no context group, mask 0xFFF0 keeps bits 4 to 15 and the index comes back from
        // viewState[3].
        if ((Thief.viewState[2] & 0xFFFF0000) == 0x0) {
            viewState[2] &= 0xFFF0;
            viewState[2] |= Thief.viewState[3];
        }
        // runScript may start or advance actorState; while one exists, state bit 0x8 is set.
        this.runScript();
        if (Thief.actorState != null) {
            state[0] |= 0x8;
            // 0x8000000 ends the script: counter +1 is incremented and once it is above 0 the
            // script is dropped, the frame after the end flag is set. 0x4000000 also puts
            // viewState[9] at -10000.
            if ((Thief.actorState[0] & 0x8000000) != 0x0) {
                if ((Thief.actorState[0] & 0x4000000) != 0x0) {
                    Thief.viewState[9] = -10000;
                }
                if (++actorState[1] > 0) {
                    Thief.actorState = null;
                    state[0] &= 0xFFFFFFF7;
                }
            }
            else if ((Thief.actorState[0] & 0x10000000) == 0x0) {
                // Dialogue lines are int pairs from index 6. The first is a string id, or a low
                // and high pair in its halves from which one id is picked at random. The second is
                // a 12-bit colour expanded by 17 per nibble, so 0xF80 becomes 0xFFFF8800.
                // 0x40000000 selects align 3.
                if (Thief.popup == null) {
                    if (6 + ((Thief.actorState[0] & 0xFFFF) << 1) < Thief.actorState.length) {
                        int stringId = Thief.actorState[6 + ((Thief.actorState[0] & 0xFFFF) << 1)];
                        final int color = Thief.actorState[7 + ((Thief.actorState[0] & 0xFFFF) << 1)];
                        if ((stringId >> 16 & 0xFFFF) != 0x0) {
                            stringId = ((stringId >> 16 & 0xFFFF) + this.randomBelow((stringId & 0xFFFF) - (stringId >> 16 & 0xFFFF)));
                        }
                        (Thief.popup = this.createLabel(stringId, null, 1, ((Thief.actorState[0] & 0x40000000) != 0x0) ? 3 : 2, 144)).color = -16777216 + ((color >> 8 & 0xF) * 17 << 16) + ((color >> 4 & 0xF) * 17 << 8) + (color & 0xF) * 17;
                        ++actorState[0];
                    }
                    // When no line is left (no popup was made), start waiting (0x10000000) with
                    // the counter at 0.
                    if (Thief.popup == null) {
                        actorState[0] |= 0x10000000;
                        Thief.actorState[1] = 0;
                    }
                }
            }
            else if (++Thief.actorState[1] > ((Thief.actorState[0] & 0xFF0000) >> 16) * 8 || Thief.midlet.takeKeyPress() != -1) {
                // Waiting ends after (bits 16 to 23) * 8 frames or on a key press, and then the
                // end flag is set.
                this.resetInput();
                actorState[0] |= 0x8000000;
                Thief.actorState[1] = 0;
            }
        }
        // State bit 0x4000 is a one-frame pulse.
        if ((Thief.state[0] & 0x4000) != 0x0) {
            state[0] &= 0xFFFFBFFF;
        }
        // Recovery after a hit: -5 reaches 0 in 5 frames.
        if (Thief.entities[8] < 0) {
            ++entities[8];
        }
        // All latches are cleared so the next frame starts only from the keys held then.
        Thief.keyUpLeft = false;
        Thief.keyDownLeft = false;
        Thief.keyUpRight = false;
        Thief.keyDownRight = false;
        Thief.keyLeft = false;
        Thief.keyRight = false;
        Thief.keyUp = false;
        Thief.keyDown = false;
        Thief.action = false;
        Thief.keyConfirm = false;
        Thief.noKeyHeld = false;
        // State bit 0x2 ends the level once, while state[11] is not yet 4. The free camera goes
        // off, the script and popup are dropped, and loot is summed from collected pickups of
        // categories 2 to 7 (kind 0x0403 reads lootValues[15]). Then the results list is built
        // from state[6].
        if ((Thief.state[0] & 0x2) != 0x0 && Thief.state[11] != 4) {
            ThiefMIDlet.cheatFlags &= Integer.MAX_VALUE;
            Thief.popup = null;
            Thief.actorState = null;
            Thief.loot = 0;
            int pi = Thief.pickups.length - 4;
            while (pi != -4) {
                final int kind = Thief.pickups[pi + 3];
                if (kind >> 8 >= 2 && kind >> 8 <= 7 && (Thief.pickups[pi + 0] & 0x1) != 0x0) {
                    Thief.loot += Thief.lootValues[((kind >> 8) - 2) * 6 + (kind & 0xFF)];
                }
                pi -= 4;
            }
            Thief.state[11] = 4;
            this.buildListMenu(Thief.state[6]);
            return;
        }
        // State bit 0x4 reloads the level once the script has finished.
        if ((Thief.state[0] & 0x4) != 0x0 && Thief.actorState == null) {
            state[0] &= 0xFFFFFFFB;
            this.loadLevel(ThiefMIDlet.level);
            this.loadTables();
            Thief.state[11] = 0;
            return;
        }
        // The camera follows the player only outside free-camera mode.
        if ((ThiefMIDlet.cheatFlags & 0x80000000) == 0x0) {
            this.updateCamera();
        }
    }

	/*
	 * Advances every entity record in entities except record 0 by one tick. It first steps the sprite's
	 * animation frame and moves the entity along the x axis, or diagonally for figures 4 and 5, using
	 * fixed-point coordinates with 256 units per tile. It then reads the tile codes around the entity
	 * from tileTypes and runs an AI state machine. That machine picks a state and a queued follow-up state,
	 * maps them to an animation index for the entity's model, and finally snaps the y coordinate to
	 * the surface height of the tile it stands on. All of this works on static arrays shared by the
	 * class, and record 0 of entities is both read and written while the other records are processed.
	 */
    /**
     * Runs a fixed order of phases on each record: animation stepping, horizontal movement, tile
     * sampling, forced reactions to flags, the AI switch, slope handling, state-to-figure mapping,
     * then the y snap. Later phases only act while decided is still false, so the first phase
     * that sets a state wins.
     */
    void updateEntities() {
        // entity records are 18 ints long; the record at index 0 is not updated here
        for (int eptr = this.entities.length - 18; eptr != 0; eptr -= 18) {
            // Last frame index of the current figure. Figures 9, 10 and 17 compare field 5 against
            // it to stop or reverse at the end of the cycle.
            int frameCount = this.maxIndex(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4]);
            // Stays true while a looping or movement figure plays. Once a one-shot figure such as
            // 2, 8 or 11 is mid-cycle it turns false, and that skips both the position step and
            // every AI decision this tick.
            boolean canAct = true;
            int curHSpeed = 1;
            // A record with flag 0x10000000 is skipped entirely: no animation, movement, AI or
            // snapping.
            if ((this.entities[eptr + 0] & 0x10000000) == 0) {
                // advance the animation frame of the current figure
                switch (this.entities[eptr + 4] & 0xFF) {
                    case 0:
                    case 6:
                    case 7:
                        // Figures 0, 6 and 7 advance only on even stateTicks, so they animate at
                        // half the rate of figures 1, 4 and 5.
                        if ((ThiefMIDlet.stateTicks & 1) == 0)
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                        break;
                    case 1:
                    case 4:
                    case 5:
                        this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                        break;
                    case 2:
                        this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                        // A frame of 0 after stepForward is taken as the end of the one-shot
                        // cycle. The entity then flips its facing bit, goes back to figure 0 with
                        // the facing bit kept, and sets field 16 to -1 so the queued state in
                        // field 17 can be applied further down.
                        if (this.entities[eptr + 5] == 0) {
                            this.entities[eptr + 4] ^= 256;
                            this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 0;
                            this.entities[eptr + 16] = -1;
                        } else
                            canAct = false;
                        break;
                    case 3:
                        // Figure 3 uses curHSpeed 2, which raises the per-tick step from 64 to 96
                        // units.
                        curHSpeed = 2;
                        this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                        break;
                    case 8:
                        if ((ThiefMIDlet.stateTicks & 1) == 0) {
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            if (this.entities[eptr + 5] == 0) {
                                // Figure 8 returns to figure 0 at the end of its cycle but does
                                // not clear field 16, so no queued state is taken from this.
                                this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 0;
                            }
                        }
                        canAct = false;
                        break;
                    case 9:
                        // Holds figure 9 on its last frame instead of wrapping.
                        if (this.entities[eptr + 5] != frameCount)
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                        canAct = false;
                        break;
                }
                // Model 1 has extra figures numbered above 9; these run after the shared switch,
                // which has no cases for them.
                if (this.entities[eptr + 3] == 1 && (this.entities[eptr + 4] & 0xFF) > 9) {
                    switch (this.entities[eptr + 4] & 0xFF) {
                        case 10:
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                // Figure 10 plays forward to the last frame, then backward to
                                // frame 0, with flag 0x800 giving the direction. On reaching frame
                                // 0 backward it re-arms forward play and drops to figure 0.
                                if ((this.entities[eptr + 0] & 0x800) != 0) {
                                    this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                                    if (this.entities[eptr + 5] == frameCount)
                                        this.entities[eptr + 0] &= -2049;
                                } else {
                                    this.entities[eptr + 5] = this.stepBack(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                                    if (this.entities[eptr + 5] == 0) {
                                        this.entities[eptr + 0] |= 2048;
                                        this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 0;
                                    }
                                }
                            }
                            break;
                        case 11:
                            // At the end of figure 11 the entity gets flag 0x2000 and figure 12,
                            // and field 16 becomes -1 so a queued state may follow.
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            if (this.entities[eptr + 5] == 0) {
                                this.entities[eptr + 0] |= 8192;
                                this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 12;
                                this.entities[eptr + 16] = -1;
                            } else
                                canAct = false;
                            break;
                        case 12:
                            // Figure 12 loops at half rate, like figure 0 does for the entities
                            // without flag 0x2000.
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            }
                            break;
                        case 13:
                            curHSpeed = 1;
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            break;
                        case 14:
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            if (this.entities[eptr + 5] == 0) {
                                this.entities[eptr + 4] ^= 256;
                                this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 12;
                                this.entities[eptr + 16] = -1;
                            }
                            canAct = false;
                            break;
                        case 15:
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            // On frame 3 of the low nibble, with flag 0x80000 on this entity and
                            // record 0 not already in figure 9, record 0 is switched to figure 8
                            // from frame 0. Because frames are counted per tick, this happens once
                            // per cycle of figure 15.
                            if ((this.entities[eptr + 5] & 0xF) == 3 && (this.entities[eptr + 0] & 0x80000) != 0 && (this.entities[4] & 0xFF) != 9) {
                                this.entities[4] = this.entities[4] & -256 | 8;
                                this.entities[5] = 0;
                                // Keeps only the flag bits of record 0 that are set in this mask
                                // and clears all the others.
                                this.entities[0] &= 0xfe240249;
                                if ((this.entities[0] & 0x200000) != 0) {
                                    this.entities[0] &= -2097153;
                                    // Clears bit 8 of the passages record whose offset is in the
                                    // low 16 bits of viewState[26].
                                    this.passages[(this.viewState[26] & 0xFFFF) + 0] &= -9;
                                    this.viewState[9] = -10000;
                                }
                                animation = 13;
                                cameraMode = 0;
                                this.midlet.playMusic(1);
                                this.entities[0] |= 33554432;
                                this.entities[10] = this.entities[1];
                                this.entities[11] = this.entities[2];
                                // Field 15 of record 0 packs two 4-bit counters: amm in bits 0 to
                                // 3 and mag in bits 4 to 7. Example: 0x23 gives mag 2 and amm 3.
                                int amm = this.entities[15] & 15;
                                int mag = (this.entities[15] & 240) >> 4;
                                if (mag > 0) {
                                    // Subtracts this entity's field 15 from amm. With amm 3 and a
                                    // value of 5 the result is -2, so amm wraps to 15, mag drops
                                    // to 1, record 0 gets figure 9, field 15 becomes 0x1F and ammo
                                    // becomes 1. When mag is 0, field 15 and ammo are left
                                    // unchanged.
                                    int newAmm = amm - (this.entities[eptr + 15] & '\uffff');
                                    if (newAmm < 0) {
                                        newAmm = 15;
                                        mag--;
                                        this.entities[4] = this.entities[4] & -256 | 9;
                                        this.entities[5] = 0;
                                    }
                                    this.entities[15] = (mag << 4) + newAmm;
                                    this.ammo = mag;
                                }
                            }
                            // When figure 15 wraps, field 16 is set to 0 rather than -1, so no
                            // queued state is pulled in and the entity returns to figure 12.
                            if (this.entities[eptr + 5] == 0) {
                                this.entities[eptr + 16] = 0;
                                this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 12;
                            }
                            break;
                        case 16:
                            // Figure 16 advances at half rate and blocks movement and AI until it
                            // wraps back to figure 12.
                            if ((ThiefMIDlet.stateTicks & 1) == 0) {
                                this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                                if (this.entities[eptr + 5] == 0) {
                                    this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 12;
                                }
                            }
                            canAct = false;
                            break;
                        case 17:
                            if (this.entities[eptr + 5] != frameCount)
                                this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            canAct = false;
                            break;
                        case 18:
                            // At the end of figure 18 the entity drops flag 0x2000 and returns to
                            // figure 0; the rows of figureByState then map states 0 to 2 to
                            // figures 0 to 2 again instead of 12 to 14.
                            this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                            if (this.entities[eptr + 5] == 0) {
                                this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | 0;
                                this.entities[eptr + 0] &= -8193;
                                this.entities[eptr + 16] = -1;
                            } else
                                canAct = false;
                            break;
                    }
                }
                // Model 2 has only figure 10 above 9; it plays forward and backward like model 1's
                // figure 10, with flag 0x40000 giving the direction and no change of figure at
                // either end.
                if (this.entities[eptr + 3] == 2 && (this.entities[eptr + 4] & 0xFF) > 9) {
                    switch (this.entities[eptr + 4] & 0xFF) {
                        case 10:
                            if ((this.entities[eptr + 0] & 0x40000) != 0) {
                                this.entities[eptr + 5] = this.stepForward(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                                if (this.entities[eptr + 5] == frameCount)
                                    this.entities[eptr + 0] &= -262145;
                            } else {
                                this.entities[eptr + 5] = this.stepBack(modelFigures[this.entities[eptr + 3]], this.entities[eptr + 4], this.entities[eptr + 5]);
                                if (this.entities[eptr + 5] == 0)
                                    this.entities[eptr + 0] |= 262144;
                            }
                            break;
                    }
                }
                if (canAct) {
                    // Step per tick is 128 * (curHSpeed + 1) / 4, signed by the facing bit. Speed
                    // 1 facing right gives +64, speed 2 facing left gives -96; that is a quarter
                    // or three-eighths of a tile.
                    int delta = (128 * (curHSpeed + 1)) / 4 * (1 - (((this.entities[eptr + 4] & 256) >> 8 & 1) << 1));
                    // Only figures 1 and 3, and figure 13 of model 1, move straight; figures 4 and
                    // 5 also move 64 units up or down, one step per tick.
                    if ((this.entities[eptr + 4] & 255) == 1 || (this.entities[eptr + 4] & 255) == 3 || (this.entities[eptr + 3] == 1 && (this.entities[eptr + 4] & 255) == 13)) {
                        this.entities[eptr + 1] += delta;
                    } else if ((this.entities[eptr + 4] & 255) == 4) {
                        this.entities[eptr + 1] += delta;
                        this.entities[eptr + 2] -= 64;
                    } else if ((this.entities[eptr + 4] & 255) == 5) {
                        this.entities[eptr + 1] += delta;
                        this.entities[eptr + 2] += 64;
                    }
                }
                // tile index of the entity and its neighbours in the map
                int ch = (this.entities[eptr + 1] >> 8) + this.viewState[11] * (this.entities[eptr + 2] >> 8);
                // Bit 8 of the figure word shifted right by 7 lands on bit 1, so dir is 1 when
                // facing right and -1 when facing left; all "ahead" and "behind" neighbours below
                // use it.
                int dir = 1 - (this.entities[eptr + 4] >> 7 & 2);
                int aheadType = 0;
                // Neighbour indices outside data read as tile 0. The entity's own index ch is used
                // without this check, so ch must always fall inside the map.
                if (ch + dir >= 0 && ch + dir < this.tileTypes.length)
                    aheadType = this.tileTypes[ch + dir];
                int aboveType = 0;
                if (ch - this.viewState[11] >= 0 && ch - this.viewState[11] < this.tileTypes.length)
                    aboveType = this.tileTypes[ch - this.viewState[11]];
                int frontUpType = 0;
                if (ch + dir - this.viewState[11] >= 0 && ch + dir - this.viewState[11] < this.tileTypes.length)
                    frontUpType = this.tileTypes[ch + dir - this.viewState[11]];
                int frontDownType = 0;
                if (ch + dir + this.viewState[11] >= 0 && ch + dir + this.viewState[11] < this.tileTypes.length)
                    frontDownType = this.tileTypes[ch + dir + this.viewState[11]];
                int backUpType = 0;
                if (ch - dir - this.viewState[11] >= 0 && ch - dir - this.viewState[11] < this.tileTypes.length)
                    backUpType = this.tileTypes[ch - dir - this.viewState[11]];
                int backDownType = 0;
                if (ch - dir + this.viewState[11] >= 0 && ch - dir + this.viewState[11] < this.tileTypes.length)
                    backDownType = this.tileTypes[ch - dir + this.viewState[11]];
                boolean ladder = (this.tileTypes[ch] == 16 || this.tileTypes[ch] == 18 || this.tileTypes[ch] == 17 || this.tileTypes[ch] == 20 || this.tileTypes[ch] == 19);
                // Bit 0 is set when state 4 or 5 begins from the ground and cleared when state 1
                // is forced on tiles 18 or 20. The ladder-command and slope logic below read it
                // through this flag.
                boolean inair = (this.entities[eptr + 0] & 0x1) != 0;
                // upCmd needs the ahead-above or behind-below tile to continue the climb upward;
                // downCmd checks the mirrored pair, ahead-below and behind-above. Both only change
                // states 1 and 3 further down.
                boolean upCmd = inair && ladder && (frontUpType == 16 || frontUpType == 18 || frontUpType == 20 || backDownType == 16 || backDownType == 17 || backDownType == 19);
                boolean downCmd = inair && ladder && (frontDownType == 16 || frontDownType == 17 || frontDownType == 19 || backUpType == 16 || backUpType == 18 || backUpType == 20);
                boolean platformUp = this.tileTypes[ch] == 18;
                boolean platformDown = this.tileTypes[ch] == 17;
                boolean ladderUp = this.tileTypes[ch] == 20;
                boolean ladderDown = this.tileTypes[ch] == 19;
                // With bit 0 clear, a tile code of 15 directly ahead makes the entity turn around
                // instead of walking on.
                boolean blockedAhead = (this.entities[eptr + 0] & 0x1) == 0 && aheadType == 15;
                boolean facingRight = (this.entities[eptr + 4] >> 8 & 1) == 0;
                boolean facingLeft = !facingRight;
                int backX = entities[eptr + 1] & (0xFFFFFFFF << 8);
                if ((this.entities[eptr + 4] >> 8 & 1) == 0) backX += this.CELL_SIZE;
                else backX += (this.CELL_SIZE << 4) - this.CELL_SIZE;
                int frontX = this.entities[eptr + 1] & (0xFFFFFFFF << 8);
                if ((this.entities[eptr + 4] >> 8 & 1) == 0) frontX += (this.CELL_SIZE << 4) - this.CELL_SIZE;
                else frontX += this.CELL_SIZE;
                // Starts true whenever the animation phase blocked movement, so a playing one-shot
                // figure skips all the checks below that test !decided.
                boolean decided = !canAct;
                int state = -1;
                int figure = -1;
                // Enters state 5 only once the x offset within the tile is at least (16 - 1) << 3
                // = 120 of 256. For example, tile 4 needs x >= 1144.
                if (!decided && (this.entities[eptr + 0] & 0x1) == 0 && this.tileTypes[ch] == 20 && frontDownType == 16 && this.entities[eptr + 1] >= (this.entities[eptr + 1] & (0xFFFFFFFF << 8)) + (this.CELL_SIZE - 1 << 3)) {
                    state = 5;
                    decided = true;
                }
                if (!decided && (this.entities[eptr + 0] & 0x1) == 0 && this.tileTypes[ch] == 19 && frontUpType == 16) {
                    state = 4;
                    decided = true;
                }
                // An entity in figure 4 that reaches tile 18 or 20 with bit 0 set goes back to
                // state 1 and sets flags 2 and 4. It is placed at offsets 120 and 240 in its tile,
                // where 15 * 8 = 120 and 16 * 15 = 240.
                if (!decided && (this.entities[eptr + 0] & 0x1) != 0 && (this.tileTypes[ch] == 18 || this.tileTypes[ch] == 20) && (this.entities[eptr + 4] & 255) == 4) {
                    state = 1;
                    decided = true;
                    this.entities[eptr + 0] &= -2;
                    this.entities[eptr + 0] |= 2;
                    this.entities[eptr + 0] |= 4;
                    upCmd = downCmd = false;
                    this.entities[eptr + 1] = (this.entities[eptr + 1] & (0xFFFFFFFF << 8)) + 15 * 8;
                    this.entities[eptr + 2] = (this.entities[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 15;
                }
                // Leaving a downward climb needs the y offset within the tile to be at least 16 <<
                // 3 = 128, the lower half of the tile.
                if (!decided && downCmd && (this.tileTypes[ch] == 17 || this.tileTypes[ch] == 19) && this.entities[eptr + 2] >= (this.entities[eptr + 2] & (0xFFFFFFFF << 8)) + (this.CELL_SIZE << 3)) {
                    state = 1;
                    decided = true;
                    this.entities[eptr + 0] &= -2;
                    this.entities[eptr + 0] |= 2;
                    this.entities[eptr + 0] |= 4;
                    upCmd = downCmd = false;
                }
                // Flag 0x200000 stops the tick counter in field 8, which freezes every timeout
                // below that is based on it.
                if ((this.entities[eptr + 0] & 0x200000) == 0)
                    this.entities[eptr + 8]++;
                // Field 12 holds a minimum in its low 16 bits and a maximum in its high 16 bits,
                // both in units of 8 ticks. With min 5 and max 10 no update happens before tick
                // 41. After that, each tick it happens if randomBelow(80 - ticks) returns 0, and
                // it is certain once the counter reaches 80.
                boolean aiUpdate = (this.entities[eptr + 16] != 7 && this.entities[eptr + 8] > (this.entities[eptr + 12] & '\uffff') * 8);
                int countUpdateFrames = ((this.entities[eptr + 12] >> 16 & '\uffff') - (this.entities[eptr + 12] & '\uffff')) * 8;
                if (aiUpdate && countUpdateFrames > 0) {
                    countUpdateFrames = (this.entities[eptr + 12] >> 16 & '\uffff') * 8 - this.entities[eptr + 8];
                    aiUpdate = (countUpdateFrames > 0) ? (this.randomBelow(countUpdateFrames) == 0) : true;
                }
                // While field 16 is 7, field 13's low 16 bits, times 8 ticks, set when state 0 may
                // leave it.
                boolean stateUpdate = (this.entities[eptr + 16] == 7 && this.entities[eptr + 8] > (this.entities[eptr + 13] & '\uffff') * 8);
                if ((this.state[0] & 0x200) != 0)
                    this.entities[eptr + 0] |= 0x100;
                // Flag 0x80 forces AI state 7 once. Because field 7 then equals 7, the counter is
                // not reset again until state 7 times out and clears the flag.
                if (!decided && (this.entities[eptr + 0] & 0x80) != 0 && this.entities[eptr + 7] != 7) {
                    this.entities[eptr + 7] = 7;
                    this.entities[eptr + 8] = 0;
                    decided = true;
                }
                // Flag 0x1000 is handled once and cleared here, which puts the entity in AI state
                // 1. It turns toward record 0's field 10 position if that lies behind it, and
                // otherwise takes state 1.
                if (!decided && (this.entities[eptr + 0] & 0x1000) != 0) {
                    if ((this.entities[10] > this.entities[eptr + 1] && facingLeft) || (this.entities[10] < this.entities[eptr + 1] && facingRight)) {
                        state = 2;
                        figure = 1;
                    } else {
                        state = 1;
                    }
                    this.entities[eptr + 0] &= -4097;
                    this.entities[eptr + 7] = 1;
                    this.entities[eptr + 8] = 0;
                    if (this.entities[eptr + 3] == 1) {
                        this.animation = 16;
                        this.midlet.playMusic(6);
                    }
                    decided = true;
                }
                // Flag 0x4000 is handled only while 0x10000 is clear. Setting 0x10000 keeps it
                // from firing again until AI state 5 clears that bit. Model 2 needs 0x20000 as
                // well to switch to AI state 3, while model 1 switches to AI state 2 unless
                // already in state 2 or 4.
                if (!decided && (this.entities[eptr + 0] & 0x4000) != 0 && (this.entities[eptr + 0] & 0x10000) == 0) {
                    this.entities[eptr + 0] |= 0x10000;
                    if (this.entities[eptr + 3] == 2 && this.entities[eptr + 7] != 3) {
                        if ((this.entities[eptr + 0] & 0x20000) != 0) {
                            this.entities[eptr + 7] = 3;
                            this.entities[eptr + 8] = 0;
                            this.animation = 14;
                            this.midlet.playMusic(7);
                            if ((facingRight && this.entities[1] > this.entities[eptr + 1]) || (facingLeft && this.entities[1] < this.entities[eptr + 1])) {
                                state = 2;
                                figure = 3;
                            } else {
                                state = 3;
                            }
                            decided = true;
                        }
                    } else if (this.entities[eptr + 3] == 1 && this.entities[eptr + 7] != 2 && this.entities[eptr + 7] != 4) {
                        this.entities[eptr + 7] = 2;
                        this.entities[eptr + 8] = 0;
                        this.animation = 15;
                        this.midlet.playMusic(4);
                        if ((facingLeft && this.entities[1] > this.entities[eptr + 1]) || (facingRight && this.entities[1] < this.entities[eptr + 1])) {
                            state = 2;
                            figure = 1;
                        } else {
                            state = 1;
                        }
                        decided = true;
                    }
                }
                if (!decided) {
                    // AI state machine
                    switch (this.entities[eptr + 7]) {
                        // Idle: a random AI update moves the entity to state 7. A state-7 timeout
                        // goes to state 1 only when field 9 is non-zero.
                        case 0:
                            if ((this.state[0] & 0x200) == 0)
                                this.entities[eptr + 0] &= -257;
                            if (aiUpdate) {
                                state = 7;
                                this.entities[eptr + 8] = 0;
                            }
                            if (stateUpdate) {
                                if (this.entities[eptr + 9] != 0)
                                    state = 1;
                                this.entities[eptr + 8] = 0;
                            }
                            break;
                        case 1:
                            this.entities[eptr + 0] |= 0x100;
                            if (this.entities[eptr + 3] == 1 && this.entities[eptr + 16] == 1 && (this.entities[eptr + 0] & 0x2000) == 0) {
                                state = 8;
                                figure = 1;
                            }
                            // The pursuit ends once the entity reaches the same tile column as
                            // record 0's field 10 position, or meets a turn tile ahead, which
                            // drops it to state 0.
                            if (((this.entities[10] >> 8) == (this.entities[eptr + 1] >> 8) || blockedAhead) && this.entities[eptr + 16] != 0) {
                                this.entities[eptr + 8] = 0;
                                state = 0;
                            }
                            // After 40 ticks of state 0 the entity gives up and switches to AI
                            // state 5, playing figure 9 first for model 1.
                            if (this.entities[eptr + 8] > 40 && this.entities[eptr + 16] == 0) {
                                if (this.entities[eptr + 3] == 1) {
                                    state = 9;
                                    figure = 1;
                                } else
                                    state = 1;
                                this.entities[eptr + 7] = 5;
                                this.entities[eptr + 8] = 0;
                            }
                            break;
                        case 2:
                            this.entities[eptr + 0] |= 0x100;
                            if (!inair && !ladder) {
                                if ((this.entities[eptr + 0] & 0x4000) == 0) {
                                    // On flat ground the entity turns at a tile whose flag bit
                                    // blocks its facing direction, bit 1 when facing left and bit
                                    // 2 when facing right.
                                    if ((facingLeft && (this.mapTiles[ch] & 1) != 0) || (facingRight && (this.mapTiles[ch] & 2) != 0)) {
                                        state = 2;
                                        figure = 1;
                                    }
                                    // At the last flagged tile before an unflagged one, the entity
                                    // looks for any passages record placed on its own tile. Finding
                                    // one ends the chase in AI state 5; otherwise it turns back.
                                    if ((this.mapTiles[ch] & 0xF) != 0 && (this.mapTiles[ch + dir] & 0xF) == 0) {
                                        boolean found = false;
                                        // Walks the 9-int records from the last down to offset 0;
                                        // the loop ends at -9, so passages.length must be a
                                        // multiple of 9.
                                        int passage = this.passages.length - 9;
                                        while (passage != -9) {
                                            if ((this.entities[eptr + 1] >> 8) == (this.passages[passage + 1] >> 8) && (this.entities[eptr + 2] >> 8) == (this.passages[passage + 2] >> 8)) {
                                                found = true;
                                                break;
                                            }
                                            if ((this.entities[eptr + 1] >> 8) == (this.passages[passage + 5] >> 8) && (this.entities[eptr + 2] >> 8) == (this.passages[passage + 6] >> 8)) {
                                                found = true;
                                                break;
                                            }
                                            passage -= 9;
                                        }
                                        if (found) {
                                            this.entities[eptr + 7] = 5;
                                            this.entities[eptr + 8] = 0;
                                            if ((this.entities[eptr + 0] & 0x2000) != 0) {
                                                state = 9;
                                                figure = 1;
                                            } else {
                                                state = 1;
                                                figure = -1;
                                            }
                                        } else {
                                            state = 2;
                                            figure = 1;
                                        }
                                    }
                                }
                            } else {
                                // While climbing or on a ladder tile, figure 4 turns at tiles with
                                // flag 4 and figure 5 at tiles with flag 8. The second test also
                                // turns when the ladder continues but the next tile along it has
                                // no flags.
                                if ((this.entities[eptr + 4] & 255) == 4 && (this.mapTiles[ch] & 4) != 0) {
                                    state = 2;
                                    figure = 5;
                                } else if ((this.entities[eptr + 4] & 255) == 5 && (this.mapTiles[ch] & 8) != 0) {
                                    state = 2;
                                    figure = 4;
                                }
                                if ((this.entities[eptr + 4] & 255) == 4 && frontUpType == 16 && (this.mapTiles[ch] & 0xF) != 0 && (this.mapTiles[ch + dir - this.viewState[11]] & 0xF) == 0) {
                                    state = 2;
                                    figure = 5;
                                } else if ((this.entities[eptr + 4] & 255) == 5 && frontDownType == 16 && (this.mapTiles[ch] & 0xF) != 0 && (this.mapTiles[ch + dir + this.viewState[11]] & 0xF) == 0) {
                                    state = 2;
                                    figure = 4;
                                }
                            }
                            // Flag bit 2 in field 0 is set when the entity was placed on tile 18
                            // or 20, which keeps it from re-entering the same slope straight away.
                            if (platformUp && !inair && (this.mapTiles[ch] & 4) != 0 && (this.entities[eptr + 0] & 4) == 0) {
                                if (frontDownType != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                    figure = -1;
                                }
                            } else if (platformDown && !inair && (this.mapTiles[ch] & 8) != 0 && (this.entities[eptr + 0] & 4) == 0) {
                                if (frontUpType != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                    figure = -1;
                                }
                            }
                            // With flag 0x80000 a model without 0x2000 first plays state 8 and
                            // queues state 10. Otherwise state 10 is picked at random after at
                            // least 8 to 13 ticks, as long as figure 15 isn't already playing.
                            if ((this.entities[eptr + 0] & 0x80000) != 0) {
                                if ((this.entities[eptr + 0] & 0x2000) == 0) {
                                    state = 8;
                                    figure = 10;
                                    break;
                                }
                                if (this.entities[eptr + 8] > 8 + this.randomBelow(6) && (this.entities[eptr + 0] & 0x2000) != 0 && (this.entities[eptr + 4] & 255) != 15) {
                                    state = 10;
                                    figure = -1;
                                    if (!inair && !ladder && this.randomBelow(32) > 8)
                                        figure = 1;
                                    this.entities[eptr + 8] = 0;
                                }
                                break;
                            }
                            int dist = this.entities[eptr + 1] - this.entities[1];
                            if (dist < 0)
                                dist = -dist;
                            // The distance is along x only: under 16 * 6 << 3 = 768 units (3
                            // tiles) the entity walks, and over 768 it runs. Past (17 * 6) << 4 =
                            // 1632 units, a bit more than 6 tiles, it gives up when it is in any
                            // state other than 0, 1 or 3.
                            if (dist < this.CELL_SIZE * 6 << 3 && (this.entities[eptr + 16] == 3 || this.entities[eptr + 16] == 0)) {
                                state = 1;
                                figure = -1;
                            } else if (dist > this.CELL_SIZE * 6 << 3 && (this.entities[eptr + 16] == 1 || this.entities[eptr + 16] == 0)) {
                                state = 3;
                                figure = -1;
                            } else if (dist > (this.CELL_SIZE + 1) * 6 << 4) {
                                this.entities[eptr + 7] = 5;
                                this.entities[eptr + 8] = 0;
                                if ((this.entities[eptr + 0] & 0x2000) != 0) {
                                    state = 9;
                                    figure = 1;
                                } else {
                                    state = 1;
                                    figure = -1;
                                }
                            }
                            break;
                        // After 24 ticks this entity takes AI state 6 and sets flag 0x2000000 on
                        // record 0. It also copies its own position into record 0's fields 10 and
                        // 11.
                        case 3:
                            this.entities[eptr + 0] |= 0x100;
                            if (this.entities[eptr + 16] == 0 || this.entities[eptr + 16] == 1) {
                                state = 3;
                            }
                            if (this.entities[eptr + 8] > 24) {
                                this.entities[eptr + 7] = 6;
                                this.entities[eptr + 8] = 0;
                                state = 6;
                                this.entities[0] |= 0x2000000;
                                this.entities[10] = this.entities[eptr + 1];
                                this.entities[11] = this.entities[eptr + 2];
                            }
                            break;
                        case 5:
                            if ((this.entities[eptr + 0] & 0x10000) != 0)
                                this.entities[eptr + 0] &= -65537;
                            if ((this.entities[eptr + 0] & 0x2000) != 0 && this.entities[eptr + 16] != 9) {
                                state = 9;
                                figure = 1;
                            }
                            if (this.entities[eptr + 8] > 240 && (this.state[0] & 0x200) == 0)
                                this.entities[eptr + 0] &= -257;
                            // Fields 10 and 11 each pack a tile: x in bits 8 to 15, y in bits 0 to
                            // 7, and a direction in bit 31. Reaching either of these tiles, or 480
                            // ticks passing, ends state 5 in AI state 0.
                            if (this.entities[eptr + 8] > 480 || (this.entities[eptr + 1] >> 8) == (this.entities[eptr + 10] >> 8 & 255) && this.entities[eptr + 2] >> 8 == (this.entities[eptr + 10] & 255) || (this.entities[eptr + 1] >> 8) == (this.entities[eptr + 11] >> 8 & 255) && this.entities[eptr + 2] >> 8 == (this.entities[eptr + 11] & 255)) {
                                this.entities[eptr + 7] = 0;
                                this.entities[eptr + 8] = 0;
                                state = 0;
                            }
                            break;
                        // A 24-tick pause, after which the entity returns to AI state 5.
                        case 6:
                            this.entities[eptr + 0] |= 0x100;
                            if (this.entities[eptr + 8] > 24) {
                                state = 1;
                                this.entities[eptr + 7] = 5;
                                this.entities[eptr + 8] = 0;
                            }
                            break;
                        case 7:
                            // Model 1 may randomly take state 10 or 2 after 8 ticks, but only from
                            // state 0. After 64 ticks the forced state ends, clearing flag 0x80 so
                            // it can be forced again.
                            if (this.entities[eptr + 3] == 1) {
                                if ((this.entities[eptr + 0] & 0x2000) == 0)
                                    state = 8;
                                if (this.entities[eptr + 8] > 8) {
                                    if (this.randomBelow(16) == 0 && this.entities[eptr + 16] == 0) {
                                        state = 10;
                                    } else if (this.randomBelow(16) == 0 && this.entities[eptr + 16] == 0) {
                                        state = 2;
                                    }
                                }
                            } else if (this.entities[eptr + 3] == 2) {
                                state = 0;
                            }
                            if (this.entities[eptr + 8] > 64) {
                                this.entities[eptr + 0] &= -129;
                                this.entities[eptr + 7] = 5;
                                this.entities[eptr + 8] = 0;
                                if (this.entities[eptr + 3] == 1)
                                    state = 9;
                                else
                                    state = 0;
                            }
                            break;
                    }
                    if (this.entities[eptr + 7] == 0 || this.entities[eptr + 7] == 5) {
                        // For example field 10 = 0x80000305 marks tile (3, 5) with bit 31 set. An
                        // entity facing right that stands there, with field 9 non-zero, turns and
                        // queues state 1.
                        if ((((this.entities[eptr + 10] >> 31) & 1) != (this.entities[eptr + 4] >> 8 & 1) && (this.entities[eptr + 1] >> 8) == (this.entities[eptr + 10] >> 8 & 255) && this.entities[eptr + 2] >> 8 == (this.entities[eptr + 10] & 255)) || ((((this.entities[eptr + 11] >> 31) & 1) != (this.entities[eptr + 4] >> 8 & 1) && (this.entities[eptr + 1] >> 8) == (this.entities[eptr + 11] >> 8 & 255) && this.entities[eptr + 2] >> 8 == (this.entities[eptr + 11] & 255))) && this.entities[eptr + 9] != 0) {
                            state = 2;
                            figure = 1;
                            decided = true;
                        }
                    }
                    // The queued states 4 and 5 are left alone; otherwise the turn queues figure 3
                    // when the entity was running in state 3, and figure 1 when it was not.
                    if (blockedAhead && this.entities[eptr + 17] != 4 && this.entities[eptr + 17] != 5) {
                        state = 2;
                        if (this.entities[eptr + 16] == 3)
                            figure = 3;
                        else
                            figure = 1;
                    }
                }
                if (!decided) {
                    boolean tlc = (this.entities[eptr + 0] & 2) != 0;
                    boolean trc = (this.entities[eptr + 0] & 4) != 0;
                    // Field 9 selects the direction of travel on slopes: 1, or AI state 5, treats
                    // rising tiles as climbable when facing left, while 2 mirrors that. In both, a
                    // slope with no ladder continuation in frontDownType or frontUpType becomes a turn.
                    if ((this.entities[eptr + 7] == 0 && this.entities[eptr + 9] == 1) || this.entities[eptr + 7] == 5) {
                        if (facingRight) {
                            if (platformUp && tlc) {
                                state = 2;
                                figure = 1;
                            }
                            if (platformDown && !inair && !trc) {
                                if (frontUpType != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                }
                            }
                        } else if (facingLeft) {
                            if (platformUp && !inair && !trc) {
                                if (frontDownType != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                }
                            }
                            if (platformDown && tlc) {
                                state = 2;
                                figure = 1;
                            }
                        }
                    } else if (this.entities[eptr + 7] == 0 && this.entities[eptr + 9] == 2) {
                        if (facingRight) {
                            if (platformUp && !inair && !trc) {
                                if (frontDownType != 16) {
                                    state = 2;
                                    figure = 5;
                                } else {
                                    state = 5;
                                }
                            }
                            if (platformDown && tlc) {
                                state = 2;
                                figure = 1;
                            }
                        } else if (facingLeft) {
                            if (platformUp && tlc) {
                                state = 2;
                                figure = 1;
                            }
                            if (platformDown && !inair && !trc) {
                                if (frontUpType != 16) {
                                    state = 2;
                                    figure = 4;
                                } else {
                                    state = 4;
                                }
                            }
                        }
                    }
                    // Bits 1 and 2 last one pass only, except that bit 2 is kept while the entity
                    // is still on a ladder tile.
                    if (tlc) {
                        this.entities[eptr + 0] &= -3;
                    }
                    if (ladder == false && trc) {
                        this.entities[eptr + 0] &= -5;
                    }
                }
                // animation index for each state, per sprite model
                int[][] figureByState = new int[][]{{-1}, {((this.entities[eptr + 0] & 0x2000) != 0 ? 12 : 0), ((this.entities[eptr + 0] & 0x2000) != 0 ? 13 : 1), ((this.entities[eptr + 0] & 0x2000) != 0 ? 14 : 2), 3, 4, 5, -1, 10, 11, 18, 15}, {0, 1, 2, 3, 4, 5, 10, 0, -1, -1, -1}};
                boolean figureChange = false;
                // With bit 0 set, a walk or run request becomes a climb in state 4 or 5 whenever
                // the ladder continues in the matching direction.
                if (inair && (state == 1 || state == 3)) {
                    if (upCmd)
                        state = 4;
                    else if (downCmd)
                        state = 5;
                }
                // A new state takes effect only when it differs from field 16 and maps to a figure
                // other than -1. The figure chosen with it is queued in field 17.
                if (state != -1 && figureByState[this.entities[eptr + 3]][state] != -1) {
                    if (this.entities[eptr + 16] != state) {
                        this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | figureByState[this.entities[eptr + 3]][state];
                        figureChange = true;
                        this.entities[eptr + 16] = state;
                        this.entities[eptr + 17] = figure;
                    }
                }
                // Field 16 is -1 only after a one-shot figure ends. The queued state then becomes
                // current and field 17 is cleared, so each queued state runs once.
                if (this.entities[eptr + 16] == -1 && this.entities[eptr + 17] != -1 && figureByState[this.entities[eptr + 3]][this.entities[eptr + 17]] != -1) {
                    if (inair && (this.entities[eptr + 17] == 1 || this.entities[eptr + 17] == 3)) {
                        if (upCmd)
                            this.entities[eptr + 17] = 4;
                        else if (downCmd)
                            this.entities[eptr + 17] = 5;
                    }
                    this.entities[eptr + 4] = this.entities[eptr + 4] & -256 | figureByState[this.entities[eptr + 3]][this.entities[eptr + 17]];
                    figureChange = true;
                    this.entities[eptr + 16] = this.entities[eptr + 17];
                    this.entities[eptr + 17] = -1;
                }
                if (figureChange) {
                    {
                        // A changed figure always restarts at frame 0. Figure 10 also starts in
                        // forward play by setting its direction flag.
                        this.entities[eptr + 5] = 0;
                        if (this.entities[eptr + 3] == 1) {
                            if ((this.entities[eptr + 4] & 255) == 10)
                                this.entities[eptr + 0] |= 2048;
                        } else if (this.entities[eptr + 3] == 2)
                            if ((this.entities[eptr + 4] & 255) == 10)
                                this.entities[eptr + 0] |= 0x40000;
                        // Starting a climb from the ground sets bit 0 and moves x within the tile
                        // to 0 or 240 (60 * 4). State 4 facing left uses 240 and facing right uses
                        // 0, and state 5 is the mirror of that.
                        if (this.entities[eptr + 16] == 4 && !inair) {
                            this.entities[eptr + 0] |= 1;
                            this.entities[eptr + 1] = (this.entities[eptr + 1] & (0xFFFFFFFF << 8)) + ((this.entities[eptr + 4] >> 8) & 1) * 60 * 4;
                        }
                        if (this.entities[eptr + 16] == 5 && !inair) {
                            this.entities[eptr + 0] |= 1;
                            this.entities[eptr + 1] = (this.entities[eptr + 1] & (0xFFFFFFFF << 8)) + (1 - ((this.entities[eptr + 4] >> 8) & 1)) * 60 * 4;
                        }
                    }
                }
                // Walking in figure 1 over tiles 17 to 20 holds y at offset 224 (16 * 14) in the
                // tile.
                if ((this.entities[eptr + 4] & 255) == 1 && (this.tileTypes[ch] == 18 || this.tileTypes[ch] == 20 || this.tileTypes[ch] == 17 || this.tileTypes[ch] == 19))
                    this.entities[eptr + 2] = (this.entities[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 14;
                int laddery = this.entities[eptr + 2];
                // Tile codes 0 to 15 set the surface offset to (14 - code) * 16. Code 0 gives 224,
                // code 14 gives 0 and code 15 gives -16, just inside the tile above. Tiles 18 and
                // 20 use 224 only in figure 1, and other codes leave y unchanged.
                if (this.tileTypes[ch] <= 15)
                    laddery = (this.entities[eptr + 2] & (0xFFFFFFFF << 8)) + (14 - this.tileTypes[ch]) * 16;
                else if ((this.entities[eptr + 4] & 255) == 1 && (this.tileTypes[ch] == 18 || this.tileTypes[ch] == 20))
                    laddery = (this.entities[eptr + 2] & (0xFFFFFFFF << 8)) + 16 * 14;
                if (this.tileTypes[ch] <= 15 || this.tileTypes[ch] == 18 || this.tileTypes[ch] == 20)
                    this.entities[eptr + 2] = laddery;
            }
        }
    }

	/*
	 * Holds the game's shared static state (the flat entity array, tile map, view slots and key
	 * tables) and the per-frame logic that steps entity values. `stepChannel` and `stepTimer` read and
	 * write entity slots at a base offset `ent`; entity 0 is the one at offset 0, and `viewState[11]`
	 * is taken as the map row width. Key events pass through `setKeyState` into
	 * `keyHeld`/`keyJustPressed`, and `updateKeys` later copies them into `ThiefMIDlet.keys` before
	 * repainting.
	 */
    // Formats a number of seconds as mm:ss
    public static final String formatTime(int sec) {
        // For example, 125 gives min 2 and sec 5, so the result is "02:05"; 6000 seconds gives a
        // three-digit minute field.
        int min = sec / 60;
        sec -= min * 60;
        return twoDigits(min) + (char) ':' + twoDigits(sec);
    }
    public static final String twoDigits(int num) {
        // Negative values become "00" rather than a signed string.
        return (num < 10) ? ((num < 0) ? "00" : ("0" + num)) : ("" + num);
    }

    // Moves the low byte of the entity's value 16 steps towards the target in its high byte,
    // the target being chosen from the terrain below the entity
    public void stepChannel(int ent) {
        // The high byte of `channel` holds the target and the low byte holds the current value.
        int channel = Thief.entities[ent + 14];
        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            channel = Thief.viewState[28];
        }

        int gx = (Thief.entities[ent + 1] >> 8);
        int gy = (Thief.entities[ent + 2] >> 8);
        int cellIdx = gx + Thief.viewState[11] * gy;
        // Terrain is read from the cell one row above, since `viewState[11]` is subtracted from
        // the index.
        int groundTerrain = Thief.tileTypes[cellIdx - Thief.viewState[11]] & 255;

        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            // With flag 2048, entity 0 takes its position from `viewState[14]`/`[15]` and reads
            // that cell itself, with no row offset.
            groundTerrain = Thief.tileTypes[(Thief.viewState[14] >> 8) + Thief.viewState[11] * (Thief.viewState[15] >> 8)] & 255;
        }

        // Flag 134217728 on entity 0 zeroes the target for every entity; other terrain codes keep
        // the existing target.
        if ((Thief.entities[0] & 134217728) != 0) {
            channel &= 255;
        } else if (groundTerrain == 0) {
            channel &= 255;
        } else if (groundTerrain == 240) {
            channel = (channel & 255) | 49152;
        } else if (groundTerrain == 241) {
            channel = (channel & 255) | 32768;
        } else if (groundTerrain == 242) {
            channel = (channel & 255) | 16384;
        }

        // For example, a low byte of 0x20 with a target of 0x80 becomes 0x30, keeping the high
        // byte.
        if ((channel & 255) < ((channel >> 8) & 255)) {
            channel = (channel & 0xff00) | ((channel + 16) & 255);
        } else if ((channel & 255) > ((channel >> 8) & 255)) {
            channel = (channel & 0xff00) | ((channel - 16) & 255);
        }

        if (ent == 0 && (Thief.entities[0] & 2048) != 0) {
            Thief.viewState[28] = channel;
        } else {
            Thief.entities[ent + 14] = channel;
        }
    }

    // Subtracts delta from the timer in the high half of the entity's slot 15; returns true when it runs out
    public boolean stepTimer(int ent, int delta) {
        // This is 1 when bit 256 of slot 4 matches entity 0's slot 4.
        int sameFacing = (Thief.entities[4] & 256) == (Thief.entities[ent + 4] & 256) ? 1 : 0;
        boolean justExpired = false;

        // The random draw happens before the flag-64 check, so it consumes randomness even when
        // the method returns early. Type 2 always quadruples delta; type 1 does so 44 times in 64.
        if (sameFacing != 0 && (Thief.entities[ent + 3] == 2 || (Thief.entities[ent + 3] == 1 && Thief.randomBelow(64) < 44))) {
            delta <<= 2;
        }

        if ((Thief.entities[ent + 0] & 64) != 0) {
            return false;
        }

        // The timer is the high 16 bits of slot 15. For example, 0x00050003 with delta 2 gives 3,
        // and with the quadrupled delta 8 gives -3, which counts as expired.
        int timer = (Thief.entities[ent + 15] >> 16) - delta;
        if (timer <= 0) {
            if (Thief.entities[ent + 3] == 1 && (Thief.entities[ent + 0] & 8192) != 0) {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 17;
            } else {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 9;
            }
            // Flag 64 makes every later call return false until something clears it.
            Thief.entities[ent + 0] = Thief.entities[ent + 0] | 64;
            timer = 0;
            justExpired = true;
        } else {
            if (Thief.entities[ent + 3] == 1 && (Thief.entities[ent + 0] & 8192) != 0) {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 16;
            } else {
                Thief.entities[ent + 4] = (Thief.entities[ent + 4] & -256) | 8;
            }
            Thief.entities[ent + 0] = Thief.entities[ent + 0] & -65537;
            Thief.entities[ent + 0] = Thief.entities[ent + 0] | 256;
            if (Thief.entities[ent + 3] == 2) {
                Thief.entities[ent + 0] = Thief.entities[ent + 0] | 131072;
            } else {
                Thief.entities[ent + 7] = 2;
                if (sameFacing != 0) {
                    Thief.entities[ent + 16] = -1;
                    Thief.entities[ent + 17] = 2;
                } else {
                    Thief.entities[ent + 16] = 0;
                }
            }
        }

        // Only the high half is rewritten; the low 16 bits of slot 15 are kept.
        Thief.entities[ent + 15] = (int) ((timer << 16) + (Thief.entities[ent + 15] & 65535));
        Thief.entities[ent + 5] = 0;
        return justExpired;
    }

    // Integer square root by Newton's method
    static int isqrt(int dist) {
        int root = dist;
        if (dist > 0) {
            int prevRoot;
            do {
                prevRoot = root;
                // For example, 10 goes 10, 5, 3, then 3 again, so the loop stops and returns 3.
                // Non-positive input is returned unchanged.
                root = (prevRoot + ((dist) / prevRoot)) >> 1;
            } while (root < prevRoot && root > 0);
            return root;
        } else {
            return root;
        }
    }

    static int randomBelow(int end) {
        // Masking to 24 bits keeps the value non-negative; `end` must be positive or the modulo
        // throws.
        return (random.nextInt() & 16777215) % end;
    }

    public void paint(Graphics g) {
        midlet.paint(g);
    }

    public void updateKeys() {
        // A just-pressed slot sets `keys` and clears its own flag. A slot with `keyHeld` set
        // clears `keys`; otherwise `keys` keeps its last value.
        for (int i = 0; i < 19; i++) {
            if (keyJustPressed[i]) {
                keyJustPressed[i] = false;
                ThiefMIDlet.keys[i] = true;
            } else if (keyHeld[i]) {
                ThiefMIDlet.keys[i] = false;
            }
        }

        repaint();
    }

    public void resetInput() {
        for (int i = 0; i < 19; i++) {
            keyJustPressed[i] = false;
            keyHeld[i] = false;
            ThiefMIDlet.keys[i] = false;
        }

        // `noKeyHeld` is the only flag left true.
        keyLeft = keyUp = keyRight = keyDown = action = keyConfirm = false;
        noKeyHeld = true;
    }

    // Maps a key code to one of 19 key slots and records its state
    void setKeyState(int keyCode, boolean pressed) {
        int slot = -1;

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            slot = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == Canvas.KEY_STAR) {
            slot = 11;
        } else if (keyCode == Canvas.KEY_POUND) {
            slot = 10;
        } else if (keyCode == -22 || keyCode == 22) {
            slot = 18;
        } else if (keyCode == -21 || keyCode == 21) {
            slot = 17;
        } else {
            // If `getGameAction` throws, the raw key code is compared against the action constants
            // instead.
            int gameAction = keyCode;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception swallow) {
            }

            if (gameAction == Canvas.UP) {
                slot = 12;
            } else if (gameAction == Canvas.LEFT) {
                slot = 14;
            } else if (gameAction == Canvas.RIGHT) {
                slot = 15;
            } else if (gameAction == Canvas.DOWN) {
                slot = 13;
            } else if (gameAction == Canvas.FIRE) {
                slot = 16;
            }
        }

        if (slot != -1) {
            // Because `keyHeld` is set to the inverse of `r`, a call from `keyPressed` leaves it
            // false, while a call from `keyReleased` sets it true and records the slot.
            keyHeld[slot] = !pressed;

            if (pressed) {
                keyJustPressed[slot] = true;
            }

            if (keyHeld[slot]) {
                // `keyHistory` is a ring buffer: `keyHistoryPos` advances and wraps at its length
                // before the write.
                midlet.keyHistoryPos = (midlet.keyHistoryPos + 1) % midlet.keyHistory.length;
                midlet.keyHistory[midlet.keyHistoryPos] = slot;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }
}
