/*
 * Drives a tile-map game screen on a Canvas: it positions a camera, builds and paints menu
 * dialogs, and runs a byte-coded trigger script. updateCamera reads entity positions in 8.8 fixed
 * point (256 units per tile). It stops the view at camera-stop tiles, clamps it to the map, and
 * eases viewState[9..10] toward the target. The menu builders fill ThiefMIDlet.sprites from slot 2
 * upward, and layoutMenu then sizes the list. runScript walks trigger records in extraData,
 * evaluates each record's postfix condition list, and applies the matching action list from
 * scriptAlt to the entity tables. It then returns to extraData to read the next record.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief
extends Canvas {
	static Random random = new Random();
	static ThiefMIDlet midlet;
	/**
	 * Shared view slots. [9]/[10] hold the eased camera position and [11] is the map width in
	 * tiles, used as the row stride. [12] is the row count used for the vertical clamp, and [14]
	 * is an x target for the camera.
	 */
	static int[] viewState = new int[29];
	static boolean inMenu;
	static boolean dirty;
	static boolean dirty2;
	static boolean action;
	static boolean isDirty;
	static boolean running;
	static boolean dashRight;
	static boolean dashDown;
	static boolean dashLeft;
	static TextWidget popup;
	static TextWidget[] dialogItems;
	static Image[] images;
	static Image[][] tileImages;
	static int[] mapTiles;
	static byte[] tileTypes;
	static int tileSize;
	static int[] state;
	static int[] entities;
	static int[][] blockTables;
	static int[] enemies;
	static int[] itemList;
	static int[][] animTables;
	static byte[] animStrides;
	static byte[] scriptAlt;
	static byte[] extraData;
	/**
	 * Scripted camera record written by runScript command 3. It is null when no script controls
	 * the camera. [0] holds flags, [2] is a packed type/which target or -1, and [3]/[4] hold a
	 * fixed point position.
	 */
	static int[] actorState;
	static {
		tileSize = 16;
	}
	/**
	 * Postfix condition lists are built in these two 16-slot buffers, so a record's condCount must
	 * not exceed 16.
	 */
	static int[] condStack = new int[16];
	static int[] tempStack = new int[16];
	static int[] bonusState;
	/**
	 * Zero means follow entities[0..4]. Any other value is an index into entities whose +1/+2
	 * slots give the followed position.
	 */
	static int cameraMode;
	/**
	 * Shared read cursor into dataBuffer, which runScript switches between extraData and
	 * scriptAlt.
	 */
	static int readPos;
	static byte[] dataBuffer;
	public void updateCamera() {
		if (Thief.cameraMode != 0) {

			int camX = Thief.entities[Thief.cameraMode + 1];
			int camY = Thief.entities[Thief.cameraMode + 2];
			// With tileSize 16, 22528/16 = 1408, which is 5.5 tiles, so the target sits
			// horizontally centred. The vertical offset is (128<<7)/16 = 1024, which is 4 tiles.
			camX -= 22528 / Thief.tileSize;
			camY -= (112 + Thief.tileSize << 7) / Thief.tileSize;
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
					- (tile - leftTile) * Thief.tileSize * 8;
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
					+ (rightTile - startTile) * Thief.tileSize * 16
					- (176 - Thief.tileSize << 4);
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
					- (rowsUp * Thief.tileSize * 16);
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
					+ (rowsDown * Thief.tileSize * 16)
					- (112 - Thief.tileSize << 4);
			if (camY > limit) {
				camY = limit;
			}
			// Final clamp to the map. With tileSize 16 the view may end at most 1808 units before
			// the last row and 2832 units before the last column.
			limit = (Thief.viewState[12] << 8) - 28928 / Thief.tileSize;
			if (camY > limit) {
				camY = limit;
			}
			if (camY < 0) {
				camY = 0;
			}
			limit = (Thief.viewState[11] << 8) - 45312 / Thief.tileSize;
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
			int halfView = 22528 / Thief.tileSize;
			if ((flags & 0x200000) != 0) {
				// The low 16 bits of viewState[26] index a record whose +3 low byte names an enemy
				// slot, with 255 meaning none. The enemy's position is then read from a stride of
				// 9.
				int enemy = Thief.enemies[(Thief.viewState[26] & 0xffff) + 3] & 0xff;
				if (enemy != 255) {
					targetX = Thief.enemies[enemy * 9 + 1];
					targetY = Thief.enemies[enemy * 9 + 2] + (Thief.tileSize << 3);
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
					// record of animStrides[type] ints. In both cases +1/+2 are x/y.
					if (type == 5) {
						table = Thief.blockTables[which];
						offset = 0;
					} else {
						table = Thief.animTables[type];
						offset = which
								* Thief.animStrides[type];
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
			int camY = targetY - (112 + Thief.tileSize << 7) / Thief.tileSize;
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
				// pose bit 0x100 selects. With tileSize 16 the shift is 1152 units.
				if (anim == 15 || anim == 16 || anim == 17 || (flags & 0x4000) != 0) {
					camX += (pose & 0x100) == 256 ? -(halfView - (Thief.tileSize << 4))
							: halfView - (Thief.tileSize << 4);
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
				// With tileSize 16 the right bound subtracts (161<<8)/16 = 2576.
				limit = (targetX & 0xffffff00) + ((scan - tile) * 16 << 4)
						- (176 - Thief.tileSize + 1 << 8) / Thief.tileSize;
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
			limit = (targetY & 0xffffff00) + (count * 16 * 16) - (112 / Thief.tileSize - 1
					<< 8);
			if (camY > limit) {
				camY = limit;
			}
			limit = (Thief.viewState[12] << 8) - 28928 / Thief.tileSize;
			if (camY > limit) {
				camY = limit;
			}
			if (camY < 0) {
				camY = 0;
			}
			if ((flags & 0x800) == 0) {
				limit = (Thief.viewState[11] << 8) - 45312 / Thief.tileSize;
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
	TextWidget createLabel(int index, byte[] data, int align, int len, int vx) {
		TextWidget text = new TextWidget(Thief.midlet);
		byte[] bytes;
		if (data != null) {
			bytes = Thief.midlet.replacePlaceholder(ThiefMIDlet.textData,
					ThiefMIDlet.textOffsets[index],
					ThiefMIDlet.textOffsets[index + 1], data);
		} else {
			bytes = new byte[ThiefMIDlet.textOffsets[index + 1]
					- ThiefMIDlet.textOffsets[index]];
			System.arraycopy(ThiefMIDlet.textData,
					ThiefMIDlet.textOffsets[index], bytes, 0, bytes.length);
		}
		// The bytes are decoded with the platform default encoding.
		text.setText(new String(bytes, 0, bytes.length), align, len, vx);
		return text;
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
		for (int m = 0; m < ThiefMIDlet.sprites.length; m++) {
			ThiefMIDlet.sprites[m] = null;
		}
		Thief.dialogItems = new TextWidget[2];
		Thief.dialogItems[0] = new TextWidget(Thief.midlet);
		if (Thief.state[7] != 0) {
			byte[] data;
			// The number is turned into digit characters. For example, 7 gives "7", and 12 takes
			// this branch: '1' followed by 48 + 2, giving "12".
			if (value / 10 > 0) {
				data = new byte[2];
				data[0] = (byte) 49;
				data[1] = (byte) (48 + (value - 10));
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
		ThiefMIDlet.targetScroll = 0;
		ThiefMIDlet.selectedItem = -1;
		ThiefMIDlet.cursorMode = 0;
		ThiefMIDlet.scrollUpCount = 16;
		ThiefMIDlet.scrollDownCount = 0;
	}
	void buildLevelMenu() {
		int j = 2;
		// state[9] packs two text indexes: the high 16 bits are the header line and the low 16
		// bits are the single entry.
		buildDialog(Thief.state[8], 157, Thief.state[9] >> 16);
		ThiefMIDlet.sprites[j++] = createLabel(Thief.state[9] & 0xffff, null, 4, 12,
				118);
		ThiefMIDlet.sprites[3] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.sprites[3].color = 15658717;
		layoutMenu();
	}
	void buildListMenu(int escapeLabel) {
		int index = 2;
		// Entries start at slot 2. An optional escape entry comes first, then the items, and label
		// 111 always takes the next free slot.
		buildDialog(Thief.state[7], 110, Thief.state[4]);
		if (escapeLabel != -1) {
			ThiefMIDlet.sprites[index++] = createLabel(escapeLabel, null, 4, 12, 118);
		}
		if (Thief.state[11] != 4) {
			// itemList holds (flags, text index) pairs. Only pairs with bit 0 set are listed, and
			// state 4 shows none of them. The sprites array must have room for every listed pair
			// plus the footer.
			for (int i = 0; i < Thief.itemList.length; i += 2) {
				if ((Thief.itemList[i + 0] & 1) != 0) {
					ThiefMIDlet.sprites[index++] = createLabel(
							Thief.itemList[i + 1], null, 4, 13, 110);
				}
			}
		}
		ThiefMIDlet.sprites[index] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.sprites[index].color = 15658717;
		layoutMenu();
	}
	public void buildStatsMenu() {
		int field = 2;
		// releaseMemory runs before the labels are built, ahead of buildDialog.
		releaseMemory();
		buildDialog(Thief.state[7], 110, Thief.state[4]);
		ThiefMIDlet.sprites[field] = new TextWidget(Thief.midlet);
		String s = Thief.midlet.getString(112);
		// The first stat line shows bonusState[0] / 8 through formatTime. Labels 113..121 follow
		// with bonusState[1..9], and the first of those gets a percent sign. The footer lands in
		// slot 12.
		ThiefMIDlet.sprites[field++].setText(
				new StringBuffer().append(s).append(" ")
						.append(formatTime(Thief.bonusState[0] / 8)).toString(),
				4, 14, 110);
		for (int j = 1; j < 10; j++) {
			s = Thief.midlet.getString(112 + j);
			ThiefMIDlet.sprites[field] = new TextWidget(Thief.midlet);
			ThiefMIDlet.sprites[field++]
					.setText(
							new StringBuffer().append(s).append(" ")
									.append(Thief.bonusState[j])
									.append(j == 1 ? "%" : "").toString(),
							4, 14, 110);
		}
		ThiefMIDlet.sprites[field] = createLabel(111, null, 1, 13, 118);
		ThiefMIDlet.sprites[field].color = 15658717;
		layoutMenu();
	}
	public void layoutMenu() {
		// The total height starts at 2 and adds each non-null entry from slot 2 onward plus a 2
		// pixel gap.
		ThiefMIDlet.menuHeight = 2;
		for (int i = 2; i < ThiefMIDlet.sprites.length; i++) {
			if (ThiefMIDlet.sprites[i] != null) {
				ThiefMIDlet.menuHeight += ThiefMIDlet.sprites[i].getHeight() + 2;
			}
		}
		// The bar widgets in slots 0 and 1 exist only when the content is taller than 136. The
		// slot 1 height shrinks as content grows: for a height of 200, 14552/200 = 72, 72*3 >> 2 =
		// 54, plus 5 gives 59.
		if (ThiefMIDlet.menuHeight > 136) {
			ThiefMIDlet.sprites[0] = new TextWidget(Thief.midlet);
			ThiefMIDlet.sprites[0].align = 7;
			ThiefMIDlet.sprites[0].height = 136;
			ThiefMIDlet.sprites[1] = new TextWidget(Thief.midlet);
			ThiefMIDlet.sprites[1].align = 8;
			ThiefMIDlet.sprites[1].height = (14552 / ThiefMIDlet.menuHeight * 3 >> 2) + 5;
		}
	}
	/**
	 * Every record in extraData is processed in a single pass. The do-while reads at least one
	 * record, so extraData must not be empty.
	 */
	public void runScript() {
		Thief.readPos = 0;
		Thief.dataBuffer = Thief.extraData;
		do {
			int result = 0;
			int controlPos = Thief.readPos;
			// Each record header is three big-endian ints. props holds flags, cmp is the offset of
			// the action list in scriptAlt, and condCount is the number of postfix tokens that
			// follow.
			int props = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
			int cmp = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
			int condCount = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
					| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
			int top = 0;
			while (condCount-- != 0) {
				int condition;
				int condType = Thief.dataBuffer[Thief.readPos++] & 0xff;
				// A byte with the high bit clear is a test that pushes 0 or 1. A byte with the
				// high bit set is an operator token pushed unchanged, where low bits 0 mean AND
				// and 1 means OR.
				if ((condType & 0x80) == 0) {
					int type = Thief.dataBuffer[Thief.readPos++] & 0xff;
					int which = Thief.dataBuffer[Thief.readPos++] & 0xff;
					int[] value;
					int off;
					if (type == 5) {
						value = Thief.blockTables[which];
						off = 0;
					} else {
						value = Thief.animTables[type];
						off = which
								* Thief.animStrides[type];
					}
					condition = 0;
					switch (condType & 0x7f) {
					case 0:
						int value1 = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
						int value2 = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
						// Type 0 is a mask test: it holds when the record's flags masked by value2
						// equal value1.
						condition = (value[off + 0] & value2) == value1 ? 1
								: 0;
						break;
					case 1:
						int x = readUnsignedShort();
						int y = readUnsignedShort();
						// Type 1 compares only whole-tile coordinates, because >> 8 drops the
						// fraction.
						condition = (value[off + 1] >> 8 == x >> 8
								&& value[off + 2] >> 8 == y >> 8) ? 1 : 0;
						break;
					default:
						int index = Thief.dataBuffer[Thief.readPos++] & 0xff;
						int operand = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
								| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
						// Types 2 to 6 compare field [index] of the record with the operand, and
						// any other type pushes 0.
						switch (condType & 0x7f) {
						case 2:
							condition = value[off + index] == operand ? 1 : 0;
							break;
						case 3:
							condition = value[off + index] > operand ? 1 : 0;
							break;
						case 4:
							condition = value[off + index] < operand ? 1
									: 0;
							break;
						case 5:
							condition = value[off + index] >= operand ? 1
									: 0;
							break;
						case 6:
							condition = value[off + index] <= operand ? 1
									: 0;
							break;
						}
					}
					Thief.condStack[top++] = (condition != 0) ? 1 : 0;
				} else {
					Thief.condStack[top++] = condType;
				}
			}
			int[] condStack = Thief.condStack;
			int[] end = Thief.tempStack;
			if (top == 1) {
				result = (condStack[0] == 1) ? 1 : 0;
			} else if (top == 3) {
				if ((condStack[2] & 0x7f) != 0) {
					result = ((condStack[0] | condStack[1]) == 1) ? 1 : 0;
				} else {
					result = ((condStack[0] & condStack[1]) == 1) ? 1 : 0;
				}
			} else {
				// reduce the postfix list pass by pass until one value is left
				while (top != 0) {
					if (top == 1) {
						result = (condStack[0] == 1) ? 1 : 0;
						top = 0;
						continue;
					}
					int src = 0;
					int dst = 0;
					while (src < top) {
						int left = condStack[src];
						int right = condStack[src + 1];
						int op = condStack[src + 2];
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
							end[dst++] = combined;
							src += 3;
							continue;
						}
						while (src < top
								&& ((end[dst++] = condStack[src++]) & 0x80) != 128) {
						}
					}
					top = dst;
					// The two buffers swap roles, so the output of one pass becomes the input of
					// the next.
					int[] swap = condStack;
					condStack = end;
					end = swap;
				}
			}
			// After the conditions, readPos points at the next record. It is saved so the action
			// list can be read from scriptAlt without losing the place.
			int lastPos = Thief.readPos;
			if (result != 0) {
				// Bit 0 of props marks a fired trigger that is skipped. Bit 1 makes the trigger
				// write bit 0 back into its own header before acting, so it fires once.
				if ((props & 1) == 0) {
					// a one-shot trigger marks itself as done
					if ((props & 2) != 0) {
						writeInt(controlPos, props | 1);
					}
					Thief.readPos = cmp;
					Thief.dataBuffer = Thief.scriptAlt;
					int count = Thief.dataBuffer[Thief.readPos++] & 0xff;
					while (count-- > 0) {
						int cmd = Thief.dataBuffer[Thief.readPos++] & 0xff;
						switch (cmd) {
						case 3:
							int i = Thief.dataBuffer[Thief.readPos++] & 0xff;
							// Command 3 allocates 6 header ints plus i pairs read into slots 6
							// onward. Slots 1 and 5 are never written and stay 0.
							Thief.actorState = new int[(i << 1) + 6];
							Thief.state[0] |= 8;
							Thief.actorState[0] = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
									| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
									| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
									| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
							Thief.actorState[2] = readShort();
							Thief.actorState[3] = readUnsignedShort();
							Thief.actorState[4] = readUnsignedShort();
							for (int n = 0; n < i; n++) {
								Thief.actorState[(6 + (n << 1))] = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
								Thief.actorState[(6 + (n << 1)) + 1] = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
							}
							// A record with no pairs gets flag 0x10000000 set. Flag 0x4000000
							// resets the camera so the next updateCamera snaps rather than eases.
							if (i == 0) {
								Thief.actorState[0] |= 268435456;
							}
							if ((Thief.actorState[0] & 67108864) != 0) {
								Thief.viewState[9] = -10000;
							}
							break;
						case 0:
						case 1:
						case 2:
							int type = Thief.dataBuffer[Thief.readPos++] & 0xff;
							int which = Thief.dataBuffer[Thief.readPos++] & 0xff;
							int[] table;
							int offset;
							if (type == 5) {
								table = Thief.blockTables[which];
								offset = 0;
							} else {
								table = Thief.animTables[type];
								offset = which
										* Thief.animStrides[type];
							}
							switch (cmd) {
							case 0:
								int setBits = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
								int clearMask = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
										| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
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
								int fieldCount = Thief.dataBuffer[Thief.readPos++] & 0xff;
								for (int n = 0; n < fieldCount; n++) {
									int fieldIndex = Thief.dataBuffer[Thief.readPos++] & 0xff;
									int fieldValue = ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 24)
											| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 16)
											| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 8)
											| ((Thief.dataBuffer[Thief.readPos++] & 0xff) << 0);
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
			Thief.readPos = lastPos;
			Thief.dataBuffer = Thief.extraData;
		} while (Thief.readPos < Thief.dataBuffer.length);
	}
	public void paintScreen(Graphics g) {
		Image image = Thief.tileImages[13][37];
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
		for (int i = 31; i < 144; i += 16) {
			Thief.midlet.setClipRect(g, i, 33, 16, 9);
			g.drawImage(image, i, -16, 20);
		}
		for (int j = 48; j < 188; j += 16) {
			Thief.midlet.setClipRect(g, 5, j, 8, 16);
			g.drawImage(image, -15, j - 16, 20);
			Thief.midlet.setClipRect(g, 163, j, 8, 16);
			g.drawImage(image, 127, j - 16, 20);
		}
		Thief.midlet.setClipRect(g, 3, 188, 14, 16);
		g.drawImage(image, -15, 188, 20);
		Thief.midlet.setClipRect(g, 159, 188, 14, 16);
		g.drawImage(image, 127, 188, 20);
		// The full 176x204 area is restored before the text is drawn.
		g.setClip(0, 0, 176, 204);
		int i = Thief.dialogItems[0].color;
		int j = Thief.dialogItems[1].color;
		// In state 1 both header lines are painted in color 0. The saved colors are written back
		// afterward, so the stored widgets keep their own colors.
		if (Thief.state[11] == 1) {
			Thief.dialogItems[0].color = 0;
			Thief.dialogItems[1].color = 0;
		}
		Thief.dialogItems[0].paint(g, 0, -1);
		// The second line is placed directly under the first, overlapping by one pixel.
		Thief.dialogItems[1].paint(g, 0, -1 + Thief.dialogItems[0].height - 1);
		Thief.dialogItems[0].color = i;
		Thief.dialogItems[1].color = j;
	}
}
