/*
 * Loads the game's graphics and per-level data into static arrays that the rest of the program
 * shares. loadImages reads fixed tables from the MIDlet's resource blob and builds the sprite
 * frame images through loadFrames and PNG assembly. loadLevel streams one level file into
 * dataBuffer, reads the header ints, decodes the RLE tile layers and minimap, and builds tile
 * images from "/t1". loadTables must follow it: it continues reading dataBuffer with the same
 * cursor dataBufferLen, so records have to be read in exactly the order they are stored. Progress
 * is reported to midlet.showProgress throughout.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance shares it; only the key arrays and the minimap
 * fields are per instance.
 */
public class Thief extends Canvas {
	static Random random = new Random();
	static ThiefMIDlet midlet;
	/**
	 * Slots 11 and 12 hold the map width and height in cells, taken from state[1] and state[2];
	 * tileTypes is indexed as x + width * y.
	 */
	static int[] viewState = new int[29];
	static boolean inMenu;
	static boolean dead;
	static boolean dirty;
	static boolean dirty2;
	static boolean action;
	static boolean isRunning;
	static boolean isDirty;
	static boolean running;
	static boolean dashRight;
	static boolean dashDown;
	static boolean dashLeft;
	static TextWidget popup;
	static TextWidget[] dialogItems;
	static Image[] images;
	static Image[][] tileImages;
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
	 * Offset into resourceData of each sprite set; -1 means the set has no data and loadFrames
	 * skips it.
	 */
	static int[] cellX;
	/**
	 * Pairs of arguments for createImage, two ints per tileImages[13] slot; a first value of -1
	 * leaves the slot empty.
	 */
	static int[] cellY;
	static int[] levelData;
	static byte[][] bgData;
	static byte[][] hudData;
	static int[] cellFlags;
	static byte animation;
	static byte[][] animFrames;
	static byte[] spriteDims = {9, 14, 9, 15, 9, 15};
	static byte[] panelDims = {30, 4};
	static byte[][] dataChunks;
	static byte[][] tileSetB;
	static byte[] flags = {26, 14};
	static byte[] frameTable;
	static byte[][] animFrames2 = {new byte[0], {41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71},
			new byte[0]};
	static byte[][] tileSetC;
	static byte[] buffer;
	/**
	 * Each cell packs three decoded layers: the first plane in bits 24-31, the second in bits
	 * 16-23 and the third in the low byte.
	 */
	static int[] mapTiles;
	static byte[] tileTypes;
	static Image[] tileImages2;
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
	static byte[][][] frameData2 = new byte[4][][];
	static byte[][] hitboxes = new byte[4][];
	static int[] state;
	static int[] objectTable;
	static int[] counters;
	static int[] entities;
	static int[][] blockTables;
	static int[] pickups;
	static int[] enemyTable;
	static int[] enemies;
	static int[] itemList;
	static int[] spawnTable;
	static int[][] animTables;
	static byte[] animStrides;
	static byte[] scriptAlt;
	static byte[] extraData;
	static int[] actorState;
	static int[] tempA = new int[16];
	static int[] tempStack = new int[16];
	static int[] tempB = new int[12];
	static byte animFrame;
	static int menuIndex;
	static byte[] costs;
	/**
	 * Copied into costs at each level load, so edits to costs never touch these defaults.
	 */
	static byte[] defaultRules = {2, 30, 2, 20, 2, 40, 2, 100, 1, 60, 1, 70, -1, -1};
	static byte[] sequence = {2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6, 3, 5, 1, 1, 4, 3, 2, 2, 6, 6, 3, 0};
	static int[] puzzleState;
	static byte[] regionData;
	int mapWidth;
	int mapHeight;
	int mapScrollX;
	int mapScrollY;
	byte[] mapPixels;
	static int dx;
	static int dy;
	static byte[] amounts;
	static int loot;
	static int money;
	static int ammo;
	static int dataBufferLen;
	static byte[] dataBuffer;
	public boolean[] keyHeld;
	public boolean[] keyJustPressed;

	/**
	 * Key arrays cover 19 key codes; puzzleState and amounts persist across levels because
	 * loadLevel never reallocates them.
	 */
	public Thief(ThiefMIDlet dlet) {
		midlet = dlet;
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
		int off = cellX[index];
		if (off == -1) {
			return;
		}
		byte[] data = ThiefMIDlet.resourceData;
		int n = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		int w = data[off++] & 0xff;
		int h = data[off++] & 0xff;
		frameData[index] = new byte[2 + (n << 2)];
		frameData[index][0] = (byte) w;
		frameData[index][1] = (byte) h;
		for (int i = 0; i < n; i++) {
			frameData[index][2 + (i << 2)] = data[off++];
			frameData[index][2 + (i << 2) + 1] = data[off++];
			frameData[index][2 + (i << 2) + 2] = data[off++];
			frameData[index][2 + (i << 2) + 3] = data[off++];
		}
		int len = data[off++] & 0xff;
		frameColors[index] = new byte[len * 3];
		for (int i = 0; i < len * 3; i++) {
			frameColors[index][i] = (byte) (data[off++] & 0xff);
		}
		tileImages[index] = new Image[n];
		for (int i = 0; i < n; i++) {
			int frameWidth = frameData[index][2 + (i << 2) + 2] & 0xff;
			int frameHeight = frameData[index][2 + (i << 2) + 3] & 0xff;
			int dataLen = ((data[off++] & 0xff) << 24) + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 8) + (data[off++] & 0xff);
			// A zero length leaves that frame's image null and consumes no pixel bytes.
			if (dataLen != 0) {
				byte[] pngData = ThiefMIDlet.buildPng(frameWidth, frameHeight, 4, data, off, dataLen, frameColors[index], true, false);
				tileImages[index][i] = midlet.createImageFromBytes(pngData, 0, pngData.length);
				off += dataLen;
			}
			// Only the first eight sets report progress, about five steps each; for example index
			// 2, n = 10, i = 4 gives 3 + 10 + 2 = 15.
			if (index < 8 && i % (n / 5) == 0) {
				midlet.showProgress(3 + index * 5 + 5 * i / n);
			}
		}
	}

	/**
	 * All tables come from fixed offsets in the MIDlet's resource data; cellX must be read before
	 * the loop because it drives loadFrames.
	 */
	public void loadImages() {
		dataChunks = new byte[4][];
		dataChunks[0] = midlet.copyBytes(69222, 752);
		dataChunks[1] = midlet.copyBytes(69974, 568);
		dataChunks[2] = midlet.copyBytes(70542, 224);
		animFrames = midlet.readByteArrays(68658, 277);
		tileSetB = midlet.readByteArrays(68935, 191);
		tileSetC = midlet.readByteArrays(69126, 96);
		bgData = midlet.readByteArrays(70766, 133);
		regionData = midlet.copyBytes(70899, 36);
		hudData = midlet.readByteArrays(70935, 94);
		cellFlags = midlet.readInts(71029, 52);
		animStrides = midlet.copyBytes(71385, 11);
		frameTable = midlet.copyBytes(71173, 142);
		buffer = midlet.copyBytes(71315, 70);
		cellY = midlet.readInts(71448, 400);
		cellX = midlet.readInts(71396, 52);
		levelData = midlet.readInts(71848, 64);
		frameData2[0] = animFrames;
		frameData2[1] = tileSetB;
		frameData2[2] = tileSetC;
		hitboxes[0] = spriteDims;
		hitboxes[1] = frameTable;
		hitboxes[2] = buffer;
		// Collect garbage before the image decoding that allocates most of the memory.
		System.gc();
		tileImages = new Image[14][];
		frameData = new byte[13][];
		frameColors = new byte[13][];
		for (int i = 0; i < cellX.length; i++) {
			loadFrames(i);
		}
		// Slot 13 holds loose images created from cellY pairs; slots 2-7 and 21-23 are then
		// overwritten by palette variants.
		tileImages[13] = new Image[50];
		for (int i = 0; i < 50; i++) {
			if (cellY[i << 1] != -1) {
				tileImages[13][i] = midlet.createImage(cellY[i << 1], cellY[(i << 1) + 1]);
				if ((i & 0xf) == 1) {
					midlet.showProgress(40 + 15 * i / 50);
				}
			}
		}
		for (int i = 2; i < 8; i++) {
			// The same 96x16 4-bit pixel block is rendered six times, each with a different
			// palette from bgData.
			byte[] bgPng = ThiefMIDlet.buildPng(96, 16, 4, ThiefMIDlet.resourceData, 54334, 348, bgData[i - 2], true, true);
			tileImages[13][i] = midlet.createImageFromBytes(bgPng, 0, bgPng.length);
		}
		// Palettes are dropped once their images exist, so bgData and hudData can no longer be
		// used.
		bgData = (byte[][]) null;
		for (int i = 21; i < 24; i++) {
			byte[] hudPng = ThiefMIDlet.buildPng(26, 14, 4, ThiefMIDlet.resourceData, 55595, 136, hudData[i - 21], true, true);
			tileImages[13][i] = midlet.createImageFromBytes(hudPng, 0, hudPng.length);
		}
		hudData = (byte[][]) null;
		// Aliases of tileImages[13] slots 26 to 29, not copies.
		images = new Image[4];
		images[0] = tileImages[13][26];
		images[1] = tileImages[13][27];
		images[2] = tileImages[13][28];
		images[3] = tileImages[13][29];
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
		enemyTable = null;
		blockTables = (int[][]) null;
		enemies = null;
		objectTable = null;
		itemList = null;
		spawnTable = null;
		dataBuffer = null;
		for (int i = 0; i < ThiefMIDlet.sprites.length; i++) {
			ThiefMIDlet.sprites[i] = null;
		}
		popup = null;
		actorState = null;
		System.gc();
		long f = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append(f).append("b").toString());
	}

	public void loadLevel(int level) {
		// Levels 0-7 (level >> 1 below 4) come from "/c1", higher levels from "/c2"; levelData
		// holds two skip counts for each level pair.
		String path = new StringBuffer().append("/c").append(level >> 1 < 4 ? "1" : "2").toString();
		int[] levels = Thief.levelData;
		int index = level >> 1;
		InputStream streamLevel = null;
		try {
			streamLevel = this.getClass().getResourceAsStream(path);
		} catch (Exception ignore1) {
		}
		try {
			// Skips to this level pair's block; levels[2 * index + 1] is skipped after the data
			// block.
			streamLevel.skip(levels[index * 2 + 0]);
		} catch (Exception ignore2) {
		}
		midlet.showProgress(1);
		tileImages2 = null;
		dialogItems = null;
		state = null;
		entities = null;
		this.releaseMemory();
		midlet.showProgress(2);
		try {
			// The block length includes its own 4-byte length field, hence the minus four.
			dataBuffer = new byte[this.readInt(streamLevel) - 4];
			dataBufferLen = 0;
			midlet.readFully(streamLevel, dataBuffer);
			streamLevel.skip(levels[index * 2 + 1]);
		} catch (Exception ignore3) {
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
		} catch (Exception ignore4) {
		}
		for (int i = 0; i < cells; i++) {
			// With 100 cells, cell 7 combines tiles[7], tiles[107] and tiles[207].
			Thief.mapTiles[i] = ((tiles[i] & 0xff) << 24) | ((tiles[cells + i] & 0xff) << 16) | (tiles[(cells << 1) + i] & 0xff);
		}
		midlet.showProgress(4);
		// 256 bits, one per tile image, most significant bit first; tiles whose bit is clear get
		// no image, but their data is still stepped over.
		byte[] mapIcons = new byte[32];
		try {
			midlet.readFully(streamLevel, mapIcons);
		} catch (Exception ignore5) {
		}
		tileTypes = new byte[Thief.viewState[11] * Thief.viewState[12]];
		try {
			this.readInt(streamLevel);
			int length = this.readInt(streamLevel);
			byte[] buffer = new byte[length];
			midlet.readFully(streamLevel, buffer);
			this.decodeRle(tileTypes, buffer, 0, length);
		} catch (Exception ignore6) {
		}
		midlet.showProgress(5);
		try {
			// Minimap: a width byte, a height byte, then two bytes per pixel.
			mapWidth = streamLevel.read();
			mapHeight = streamLevel.read();
			mapPixels = new byte[mapWidth * mapHeight * 2];
			midlet.readFully(streamLevel, mapPixels);
			streamLevel.close();
		} catch (Exception ignore7) {
		}
		midlet.showProgress(6);
		System.gc();
		long f = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append("T:").append(f).append("b").toString());
		// "/t1" is read into a buffer of fixed size; its first two bytes give the tile image
		// count.
		byte[] tiles2 = new byte[26067];
		try {
			InputStream ts = this.getClass().getResourceAsStream("/t1");
			midlet.readFully(ts, tiles2);
			ts.close();
		} catch (Exception ignore8) {
		}
		int off = 0;
		int imgN = (tiles2[off++] & 0xff) << 8;
		imgN += tiles2[off++] & 0xff;
		if (tileImages2 == null) {
			tileImages2 = new Image[imgN];
		}
		midlet.showProgress(7);
		int colorCount = 0;
		for (int i = 0; i < tileImages2.length; i++) {
			// Flag 0 means no image, 1 a flat color followed by three RGB bytes; otherwise the low
			// seven bits give the palette size and the top bit is passed through to buildPng.
			byte flag = tiles2[off++];
			if (flag != 0) {
				if (flag == 1) {
					// Plain colored tile: remember its index and ARGB color
					tileColors[colorCount << 1] = i;
					tileColors[(colorCount << 1) + 1] = -16777216 | ((tiles2[off++] & 0xff) << 16) | ((tiles2[off++] & 0xff) << 8) | (tiles2[off++] & 0xff);
					colorCount++;
				} else {
					boolean hasPalette = (mapIcons[i >> 3] & (1 << 7 - (i % 8))) != 0;
					byte[] palette = (byte[]) null;
					int paletteLen = (flag & 0x7f) * 3;
					if (hasPalette) {
						palette = new byte[paletteLen];
						System.arraycopy(tiles2, off, palette, 0, paletteLen);
					}
					off += paletteLen;
					// Palettes under 16 colors use 4 bits per pixel, so 8 * 16 = 128 bytes;
					// otherwise 256. For example, flag 0x8C gives 12 colors, 36 palette bytes and
					// 128 pixel bytes.
					int compressedLen = (flag & 0x7f) < 16 ? (CELL_SIZE >> 1) * CELL_SIZE : CELL_SIZE * CELL_SIZE;
					if (hasPalette) {
						byte[] imgData = ThiefMIDlet.buildPng(CELL_SIZE, CELL_SIZE, (flag & 0x7f) < 16 ? 4 : 8, tiles2, off, compressedLen, palette, (flag & 0x80) == 128, false);
						tileImages2[i] = midlet.createImageFromBytes(imgData, 0, imgData.length);
					}
					off += compressedLen;
				}
			}
			// Reports progress every fourth tile, rising from 7 toward 100.
			if ((i & 3) == 1) {
				midlet.showProgress(7 + 93 * (i + 1) / tileImages2.length);
			}
		}
		System.gc();
		long f2 = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append(f2).append("b").toString());
	}

	/**
	 * Big-endian; at end of stream read returns -1, which the mask turns into 255.
	 */
	public int readInt(InputStream streamLevel) throws IOException {
		return ((streamLevel.read() & 0xff) << 24) + ((streamLevel.read() & 0xff) << 16) + ((streamLevel.read() & 0xff) << 8) + (streamLevel.read() & 0xff);
	}

	/**
	 * readByte, readUnsignedShort, readShort and readInt all advance the shared cursor
	 * dataBufferLen.
	 */
	public int readByte() {
		return dataBuffer[dataBufferLen++] & 0xff;
	}

	public int readUnsignedShort() {
		return ((dataBuffer[dataBufferLen++] & 0xff) << 8) | dataBuffer[dataBufferLen++] & 0xff;
	}

	// Values above 49151 are taken as negative
	public int readShort() {
		int i = readUnsignedShort();
		if (i > 49151) {
			i -= 65536;
		}
		return i;
	}

	public int readInt() {
		return ((dataBuffer[dataBufferLen++] & 0xff) << 24) | (dataBuffer[dataBufferLen++] & 0xff) << 16
				| (dataBuffer[dataBufferLen++] & 0xff) << 8 | dataBuffer[dataBufferLen++] & 0xff;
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
		int numObj = this.readByte();
		objectTable = new int[numObj * 3];
		for (int i = 0; i < numObj * 3; i += 3) {
			objectTable[i + 0] = this.readInt();
			objectTable[i + 1] = this.readInt();
			// Slot 2 caches the low 16 bits of slot 1.
			objectTable[i + 2] = objectTable[i + 1] & 0xffff;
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
				entities[i + 5] = maxIndex(frameData2[entities[i + 3]], entities[i + 4] & 0xff);
			} else {
				while (steps > 0) {
					entities[i + 5] = stepForward(frameData2[entities[i + 3]], entities[i + 4] & 0xff, entities[i + 5]);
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
				int a1 = this.readUnsignedShort();
				int a2 = this.readUnsignedShort();
				blockTables[l][4 + i] = a1;
				blockTables[l][4 + i + 1] = a2;
			}
			this.setTileTypes(l);
		}
		int numOpt = this.readByte();
		pickups = new int[numOpt * 4];
		// Fields are stored in a different order from the one they are read in, so the slot
		// indices must stay matched to the stream order.
		for (int l = 0; l < numOpt * 4; l += 4) {
			pickups[l + 3] = this.readInt();
			pickups[l + 1] = this.readUnsignedShort();
			pickups[l + 2] = this.readUnsignedShort();
			pickups[l + 0] = this.readByte();
		}
		int numDlg = this.readByte();
		enemyTable = new int[numDlg * 5];
		for (int l = 0; l < numDlg * 5; l += 5) {
			enemyTable[l + 1] = this.readUnsignedShort();
			enemyTable[l + 2] = this.readUnsignedShort();
			enemyTable[l + 3] = this.readInt();
			enemyTable[l + 0] = this.readInt();
			enemyTable[l + 4] = this.readInt();
		}
		int numExm = this.readByte();
		enemies = new int[numExm * 9];
		for (int l = 0; l < numExm * 9; l += 9) {
			enemies[l + 1] = this.readUnsignedShort();
			enemies[l + 2] = this.readUnsignedShort();
			enemies[l + 5] = this.readUnsignedShort();
			enemies[l + 6] = this.readUnsignedShort();
			enemies[l + 3] = this.readInt();
			enemies[l + 0] = this.readInt();
			enemies[l + 4] = this.readInt();
			enemies[l + 7] = this.readUnsignedShort();
			enemies[l + 8] = this.readByte();
		}
		int numHlp = this.readByte();
		counters = new int[numHlp * 7];
		for (int l = 0; l < numHlp * 7; l++) {
			counters[l] = this.readInt();
		}
		int len01 = this.readInt();
		scriptAlt = new byte[len01];
		System.arraycopy(dataBuffer, dataBufferLen, scriptAlt, 0, len01);
		// The cursor moves past scriptAlt; extraData is the last block read, so the cursor is not
		// advanced after it.
		dataBufferLen += len01;
		int len02 = this.readInt();
		extraData = new byte[len02];
		System.arraycopy(dataBuffer, dataBufferLen, extraData, 0, len02);
		// Groups the tables by slot for indexed access; slot 5 has no table.
		animTables = new int[][] {
				state, counters, entities, pickups, enemyTable, null, enemies, objectTable, itemList, spawnTable, puzzleState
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
		if ((ThiefMIDlet.saveFlags & 0x10) == 0) {
			state[0] |= 0x10;
		}
		ThiefMIDlet.flags &= 0x7fffffff;
		if ((ThiefMIDlet.flags & 8) != 0) {
			state[0] |= 0x200;
		}
		if (ThiefMIDlet.level == 2 && (ThiefMIDlet.flags & 7) == 7) {
			itemList[2] |= 2;
		}
		if (!ThiefMIDlet.pendingLoad && ThiefMIDlet.level < 14) {
			state[0] |= 0x100;
		}
		Thief.costs = new byte[Thief.defaultRules.length];
		System.arraycopy(Thief.defaultRules, 0, Thief.costs, 0, Thief.defaultRules.length);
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
	public void setTileTypes(int i) {
		int n = (blockTables[i][3] >> 24 & 0xff) + (blockTables[i][3] >> 16 & 0xff) + (blockTables[i][3] >> 8 & 0xff)
				+ (blockTables[i][3] & 0xff);
		// When bit 0 of the block header is set, cells get codes -16, -15 or -14, chosen by
		// comparing l with the packed counts; otherwise they are cleared to 0.
		boolean flag = (blockTables[i][0] & 1) != 0;
		for (int l = 0; l < n << 1; l += 2) {
			int off = (blockTables[i][4 + l] >> 8) + Thief.viewState[11] * (blockTables[i][4 + l + 1] >> 8);
			if (flag) {
				if (l < (blockTables[i][3] >> 24 & 0xff)) {
					Thief.tileTypes[off] = -16;
				} else if (l < (blockTables[i][3] >> 24 & 0xff) + (blockTables[i][3] >> 16 & 0xff)) {
					Thief.tileTypes[off] = -15;
				} else if (l < (blockTables[i][3] >> 24 & 0xff) + (blockTables[i][3] >> 16 & 0xff) + (blockTables[i][3] >> 8 & 0xff)) {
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
}
