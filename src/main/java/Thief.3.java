/*
 * Paints one frame of the 176x204 canvas from shared static state, picking a layout by
 * gameState[11]: a map of revealed cells, scrolling label menus, a portrait and shop panel, or by
 * default the play view. The play view places everything relative to the camera in vars[9] and
 * vars[10], which are 8.8 fixed-point values where 256 is one tile. It then layers ground tiles,
 * overlay tiles, back props, pickups, actors and front props, followed by aiming, lock and
 * lighting overlays, and finally the status bars and popup. Entity data sits in flat int arrays
 * read with fixed strides. The image and entity tables are dereferenced without null checks, so
 * they must be filled before drawScene runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends Canvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    /**
     * Packed shared values. drawScene reads indices 9 and 10 as the camera position, 11 and 12 as
     * the map width and height in tiles, 2 and 4 as the current and next selected item, 14 and 15
     * as a marked point, and 18 and 19 as an aim vector.
     */
    static int[] vars = new int[29];
    static boolean active;
    static boolean paused;
    static boolean repaintPending;
    static boolean loaded;
    static Popup popup;
    static Image[] images;
    /**
     * drawScene draws nearly all HUD, map, shop and lock graphics from set 13, mostly as strips. A
     * frame is chosen by shifting the image left under a clip the size of one cell.
     */
    static Image[][] imageSets;
    static byte[][] byteTables;
    static int[] intTable;
    static int[] itemTable;
    static byte portraitFrame;
    static byte[] buffer;
    // Pairs of extra frames drawn on top of an actor's upper body frame
    static byte[][] partFrames = {new byte[0], {41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71},
            new byte[0]};
    static byte[] byteData;
    /**
     * One int per cell, row-major with vars[11] cells per row. Bits 24-31 hold the ground tile and
     * bits 16-23 the overlay tile, with 255 meaning none. In the low byte, bit 7 mirrors the
     * ground tile and bit 6 mirrors the overlay tile.
     */
    static int[] tileMap;
    /**
     * Indexed by tile id. A null entry makes drawScene fill the tile with a colour from tileColors
     * instead, or skip it when the id has no pair there.
     */
    static Image[] tileImages;
    /**
     * The fixed-point conversions (value * tileSize >> 8) and the hard-coded << 4 pixel steps in
     * drawScene only agree when this is 16.
     */
    static int tileSize = 16;
    // Pairs of tile id and fill colour for tiles that have no image
    static int[] tileColors = new int[14];
    /**
     * For each actor type, list 2a holds the lower-body frames of animation a and list 2a+1 holds
     * its upper-body frames.
     */
    static byte[][][] animations = new byte[4][][];
    static int[] gameState;
    /**
     * Seven ints per pickup: flags (bit 1 hides it), x, y, a packed frame selector, then words of
     * packed frame bytes.
     */
    static int[] pickups;
    /**
     * Eighteen ints per actor; actor 0 is the one the HUD follows. The ints are flags, x, y, type,
     * animation (bit 8 flips it) and packed frame counters. Later indices, such as 8, 14 and 15,
     * feed lift, brightness, stance and the gauges.
     */
    static int[] actors;
    /**
     * Four ints per prop: flags, x, y, and the value passed to drawProp. Flag bit 8 draws the prop
     * in front of actors, bits 1 and 2 hide it, and an x of -256 also hides it.
     */
    static int[] props;
    /**
     * Read at the low half of vars[26] plus 4; the high half of that entry is the lock's pin
     * count. safeLocks is read the same way.
     */
    static int[] doorLocks;
    static int[] safeLocks;
    /**
     * Two ints per menu line; bit 2 of the first greys the line out.
     */
    static int[] menuFlags;
    /**
     * Four entries of three ints: remaining life (0 means unused), then x and y in world fixed
     * point.
     */
    static int[] particles = new int[12];
    /**
     * Bits 2 and up choose the 19-pixel cell of portrait strip 39. When the low two bits equal 1,
     * two small dark marks are drawn.
     */
    static byte faceFrame;
    static int shopSelection;
    /**
     * Two bytes per shop slot. A -1 in the first hides the info block; the second is the price
     * shown.
     */
    static byte[] shopPrices;
    /**
     * Grid size and first drawn column and row for the map screen; changing the start values
     * scrolls the map.
     */
    int mapColumns;
    int mapRows;
    int mapColumnStart;
    int mapRowStart;
    /**
     * Two layers of mapColumns * mapRows bytes. The first layer's bit 0x80 makes a cell visible,
     * and the second layer picks the cell's graphic.
     */
    byte[] mapCells;
    /**
     * Per-slot counts. Index 0 follows the selected item's type; indices 9 to 14 belong to
     * itemTable entries in image sets 2 to 7.
     */
    static byte[] itemCounts;
    static int money;

    /**
     * Each branch sets its own clip before drawing and returns when done, so the clip left by the
     * previous frame does not matter.
     */
    public void drawScene(Graphics graphics) {
        // Converts the camera's sub-tile fraction (low byte, 256 per tile) to pixels with >> 4;
        // the 40 added to fineY is the top of the play area. Example: vars[9] = 0x350 has fraction
        // 0x50, giving fineX = -5.
        int fineX = -((vars[9] & 0xff) >> 4) + 0;
        int fineY = -((vars[10] & 0xff) >> 4) + 40;
        // Whole-tile camera position; it is used only to choose which way the tile loops run.
        int cameraTileX = vars[9] >> 8;
        int cameraTileY = vars[10] >> 8;
        graphics.setClip(0, 0, 176, 204);
        // Draw order of the tile rows and columns depends on the camera side
        int startColumn = vars[6] < cameraTileX ? 0 : vars[11] - 1;
        // With vars[6] left of the camera tile, columns run from 0 up to vars[11] - 1; otherwise
        // they run from vars[11] - 1 down to 0. The end values are one past the last column, so
        // the != tests in the loops stop at the right place.
        int endColumn = vars[6] < cameraTileX ? vars[11] : -1;
        int columnStep = vars[6] < cameraTileX ? 1 : -1;
        // Rows are chosen the same way from vars[7] and the camera row, using vars[12] rows.
        int startRow = vars[7] < cameraTileY ? 0 : vars[12] - 1;
        int endRow = vars[7] < cameraTileY ? vars[12] : -1;
        int rowStep = vars[7] < cameraTileY ? 1 : -1;
        // Pixel steps that match the tile steps, so tileX and tileY stay in step with column and
        // row whichever direction the loops run.
        int columnPixelStep = columnStep << 4;
        int rowPixelStep = rowStep << 4;
        // Values 1 to 8 pick a special screen; any other value draws the play view.
        switch (gameState[11]) {
            case 1:
                {
                    // Map screen
                    graphics.setColor(13417352);
                    graphics.fillRect(0, 0, 176, 204);
                    // Cells are laid out from (20, 58) at 8 pixels each, starting at mapRowStart
                    // and mapColumnStart and running to the far edge of the grid.
                    int rowStart = this.mapRowStart;
                    int columnStart = mapColumnStart;
                    int cellY = 58;
                    int layerSize = mapColumns * mapRows;
                    int row = rowStart;
                    while (row != mapRows) {
                        int cell = columnStart + row * mapColumns;
                        int cellX = 20;
                        int column = columnStart;
                        while (column != mapColumns) {
                            // A cell is drawn only when bit 0x80 of its first-layer byte is set.
                            // Cells starting off the canvas are skipped, and whole cells spilling
                            // past the window are covered by the margin fills after the loop.
                            if (cellX < 176 && cellY < 204 && (mapCells[cell] & 0x80) != 0) {
                                midlet.clip(graphics, cellX, cellY, 8, 8);
                                // The second-layer byte selects an 8x8 cell of image 20: its low 7
                                // bits give the column, and bit 0x80 selects the second row,
                                // counted back from x = 200. Example: 0x83 gives offsetRow 1 and
                                // offsetX = 200 - 24 = 176.
                                int offsetX = 8 * (mapCells[cell + layerSize] & 0x7f);
                                int offsetRow = 0;
                                if ((mapCells[cell + layerSize] & 0x80) != 0) {
                                    offsetRow = 1;
                                    offsetX = 200 - 8 * (mapCells[cell + layerSize] & 0x7f);
                                }
                                graphics.drawImage(imageSets[13][20], cellX - offsetX, cellY - 8 * offsetRow, 20);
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
                    drawFrame(graphics);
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
                    drawFrame(graphics);
                    graphics.setClip(0, 52, 176, 136);
                    // Clamps the shared scroll position to 0..contentHeight-1 and writes the
                    // clamped value back to the shared field.
                    if (ThiefMIDlet.scrollPosition < 0) {
                        ThiefMIDlet.scrollPosition = 0;
                    } else if (ThiefMIDlet.scrollPosition >= ThiefMIDlet.contentHeight) {
                        ThiefMIDlet.scrollPosition = ThiefMIDlet.contentHeight - 1;
                    }
                    int top;
                    // Content taller than the 136-pixel window scrolls: the position is scaled
                    // onto the overflow range and capped there. Example: contentHeight 300 and
                    // scrollPosition 150 give range 164, offset 150*164/293 = 83, and top = -31.
                    // Shorter content is centred; a height of 100 gives top = 70.
                    if (ThiefMIDlet.contentHeight > 136) {
                        int range = ThiefMIDlet.contentHeight - 136;
                        int offset = ThiefMIDlet.scrollPosition * range / (ThiefMIDlet.contentHeight - 4 - 3);
                        if (offset > range) {
                            offset = range;
                        }
                        top = 52 - offset;
                    } else {
                        top = 52 + (136 - ThiefMIDlet.contentHeight >> 1);
                    }
                    int lineY = 2;
                    int first = 2;
                    // A label with align 12 in slot 2 is drawn as a heading without a bullet, and
                    // list items then start from slot 3.
                    if (ThiefMIDlet.labels[2].align == 12) {
                        ThiefMIDlet.labels[2].paint(graphics, 28, 2 + top);
                        lineY = 2 + (ThiefMIDlet.labels[2].getHeight() + 2);
                        first++;
                    }
                    int index;
                    // An item is painted only while the label after it exists, so the last
                    // non-null label is left for the closing line after the loop. Label index maps
                    // to menuFlags pair index - first.
                    for (index = first; index < ThiefMIDlet.labels.length && ThiefMIDlet.labels[index + 1] != null; index++) {
                        // In state 5 every item gets an outlined bullet and the light colour.
                        // Other states grey out items whose flag bit 2 is set and give them a
                        // filled bullet.
                        if (gameState[11] != 5) {
                            if ((menuFlags[(index - first) * 2 + 0] & 2) != 0) {
                                graphics.setColor(6710886);
                                ThiefMIDlet.labels[index].color = 6710886;
                                // The 4x4 bullet is centred vertically on a text line: half the
                                // font height, minus 2.
                                graphics.fillRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            } else {
                                graphics.setColor(15658717);
                                ThiefMIDlet.labels[index].color = 15658717;
                                graphics.drawRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            }
                        } else {
                            graphics.setColor(15658717);
                            graphics.drawRect(28, lineY + top + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                            ThiefMIDlet.labels[index].color = 15658717;
                        }
                        ThiefMIDlet.labels[index].paint(graphics, 36, lineY + top);
                        lineY += ThiefMIDlet.labels[index].getHeight() + 2;
                    }
                    graphics.setColor(15658717);
                    // The closing label is drawn at x 28 without a bullet, in the light colour.
                    ThiefMIDlet.labels[index].paint(graphics, 28, lineY + top);
                    ThiefMIDlet.labels[index].getHeight();
                    if (ThiefMIDlet.labels[0] != null) {
                        // Scroll bar
                        ThiefMIDlet.labels[0].paint(graphics, 151, 52);
                        // The thumb travels the 112-pixel track less its own height. It is scaled
                        // by the same divisor as the content offset, so thumb and content move
                        // together.
                        int track = 112 - ThiefMIDlet.labels[1].getHeight();
                        int thumb = ThiefMIDlet.scrollPosition * track / (ThiefMIDlet.contentHeight - 4 - 3);
                        if (thumb > track) {
                            thumb = track;
                        }
                        ThiefMIDlet.labels[1].paint(graphics, 151, 64 + thumb);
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
                    int panelBottom = 19 + imageSets[13][40].getHeight();
                    int panelX = 176 - imageSets[13][40].getWidth() >> 1;
                    graphics.drawImage(imageSets[13][40], panelX, 19, 20);
                    ThiefMIDlet.labels[3].getHeight();
                    // Draws image 38 in a 55x55 window, then a 19x15 cell of strip 39 chosen by
                    // faceFrame >> 2. Example: faceFrame 9 shifts the strip 2 * 19 = 38 pixels.
                    midlet.clip(graphics, panelX + 88, 58, 55, 55);
                    graphics.drawImage(imageSets[13][38], panelX + 88, 58, 20);
                    midlet.clip(graphics, panelX + 88 + 24, 98, 19, 15);
                    graphics.drawImage(imageSets[13][39], panelX + 88 + 24 - (faceFrame >> 2) * 19, 98, 20);
                    if ((faceFrame & 3) == 1) {
                        graphics.setColor(0);
                        midlet.clip(graphics, 0, 0, 176, 204);
                        graphics.drawRect(panelX + 88 + 25, 67, 2, 1);
                        graphics.drawRect(panelX + 88 + 31, 67, 2, 1);
                    }
                    midlet.clip(graphics, 0, 0, 176, 204);
                    // Only one overlay shows. labels[5] along the bottom edge wins, then the popup
                    // in state 6, then the shop grid in state 7.
                    if (ThiefMIDlet.labels[5] != null) {
                        ThiefMIDlet.labels[5].paint(graphics, 0, 204 - ThiefMIDlet.labels[5].getHeight());
                    } else if (popup != null && gameState[11] == 6) {
                        popup.paint(graphics, 0, 0);
                    } else if (gameState[11] == 7) {
                        int slot;
                        // Six slots in a 3x2 grid with a 24-pixel pitch. Frame image 41 holds two
                        // 20-pixel frames side by side, and the selected slot shows the second.
                        // Example: slot 4 is column 1, row 1, at (panelX + 41, 80).
                        for (slot = 0; slot < 6; slot++) {
                            int slotX = panelX + 17 + 24 * (slot % 3);
                            int slotY = 56 + 24 * (slot / 3);
                            midlet.clip(graphics, slotX, slotY, 20, 20);
                            graphics.drawImage(imageSets[13][41], slotX - (slot == shopSelection ? 20 : 0), slotY, 20);
                            // icon >> 8 is always 0 here, so the six slot icons come from image 0,
                            // columns 1 to 6.
                            int icon = 0 | slot + 1;
                            int iconSet = icon >> 8 & 0xff;
                            midlet.clip(graphics, slotX + 2, slotY + 2, 16, 16);
                            graphics.drawImage(imageSets[13][iconSet], slotX + 2 - (icon & 0xff) * 16, slotY + 2, 20);
                        }
                        // After the loop slot equals 6, so this seventh slot below the grid is
                        // highlighted when shopSelection is 6. Its icon column comes from
                        // itemTable[12], in image 1.
                        int slotX = panelX + 17;
                        midlet.clip(graphics, slotX, 104, 20, 20);
                        graphics.drawImage(imageSets[13][41], slotX - (slot == shopSelection ? 20 : 0), 104, 20);
                        midlet.clip(graphics, slotX + 2, 106, 16, 16);
                        graphics.drawImage(imageSets[13][1], slotX + 2 - (itemTable[12] & 0xff) * 16, 106, 20);
                        midlet.clip(graphics, 0, 0, 176, 204);
                        // Text 129 from the midlet is drawn after every amount, and its width
                        // places each amount right-aligned just before it.
                        String currency = midlet.getText(129);
                        int currencyWidth = graphics.getFont().stringWidth(currency);
                        // The block shows only when the selected slot's first price byte is not
                        // -1. It shows the owned count from itemCounts[shopSelection + 1] at top
                        // left, money at top right, and the price under the panel.
                        if (shopPrices[shopSelection << 1] != -1) {
                            ThiefMIDlet.labels[0].paint(graphics, 1, 19 - ThiefMIDlet.labels[0].getHeight() - 1);
                            graphics.setColor(15658717);
                            graphics.drawString(Integer.toString(itemCounts[shopSelection + 1]), 1 + ThiefMIDlet.labels[0].getWidth(),
                                    19 - ThiefMIDlet.labels[0].getHeight() - 1, 20);
                            // Reserves the width of the currency plus three digits, so labels[1]
                            // and labels[2] stay left of amounts up to three digits wide.
                            int priceWidth = currencyWidth + graphics.getFont().stringWidth("000");
                            ThiefMIDlet.labels[1]
                                    .paint(graphics, 176 - priceWidth - 2 - ThiefMIDlet.labels[1].getWidth(), 19 - ThiefMIDlet.labels[1].getHeight() - 1);
                            graphics.setColor(15658717);
                            // Anchor 24 is TOP|RIGHT, so the number ends exactly where the
                            // currency text starts.
                            graphics.drawString(Integer.toString(money), 175 - currencyWidth, 19 - ThiefMIDlet.labels[1].getHeight() - 1,
                                    24);
                            graphics.drawString(currency, 175, 19 - ThiefMIDlet.labels[1].getHeight() - 1, 24);
                            ThiefMIDlet.labels[2].paint(graphics, 176 - priceWidth - 2 - ThiefMIDlet.labels[2].getWidth(), panelBottom + 1);
                            graphics.setColor(15658717);
                            graphics.drawString(Integer.toString(shopPrices[(shopSelection << 1) + 1]), 175 - currencyWidth, panelBottom + 2, 24);
                            graphics.drawString(currency, 175, panelBottom + 2, 24);
                        }
                        if (ThiefMIDlet.labels[3] != null) {
                            ThiefMIDlet.labels[3].paint(graphics, 1, panelBottom + 1);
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
                    midlet.clip(graphics, 0, 40, 176, 112);
                    graphics.setColor(13056);
                    graphics.fillRect(0, 40, 176, 112);
                    // world * 16 >> 8 is the same as world >> 4 pixels. Rows and columns wholly
                    // outside the play area are skipped but still stepped, so cell keeps matching
                    // row and column.
                    int tileY = ((0 - vars[10]) * tileSize >> 8) + startRow * tileSize;
                    int row = startRow;
                    while (row != endRow) {
                        if (tileY >= -tileSize && tileY < 112) {
                            int cell = row * vars[11] + startColumn;
                            int tileX = (0 - vars[9] >> 4) + (startColumn << 4);
                            int column = startColumn;
                            while (column != endColumn) {
                                if (tileX >= -tileSize && tileX < 176) {
                                    // Ground tile id from bits 24-31; 255 leaves the cell
                                    // unpainted.
                                    int tile = tileMap[cell] >> 24 & 0xff;
                                    int attributes = tileMap[cell] & 0xff;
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
                                                    graphics.fillRect(tileX, tileY + 40, tileSize, tileSize);
                                                    break;
                                                }
                                                colorIndex++;
                                            }
                                        } else {
                                            graphics.drawRegion(tileImages[tile], 0, 0, tileSize, tileSize, transform, tileX, tileY + 40, 20);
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
                    int overlayY = (0 - vars[10] >> 4) + (startRow << 4);
                    int overlayRow = startRow;
                    while (overlayRow != endRow) {
                        if (overlayY >= -tileSize && overlayY < 112) {
                            int cell = overlayRow * vars[11] + startColumn;
                            int tileX = (0 - vars[9] >> 4) + (startColumn << 4);
                            int column = startColumn;
                            while (column != endColumn) {
                                if (tileX >= -tileSize && tileX < 176) {
                                    int tile = tileMap[cell] >> 16 & 0xff;
                                    int attributes = tileMap[cell] & 0xff;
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
                                                    graphics.fillRect(tileX, overlayY + 40, tileSize, tileSize);
                                                    break;
                                                }
                                                colorIndex++;
                                            }
                                        } else {
                                            graphics.drawRegion(tileImages[tile], 0, 0, tileSize, tileSize, transform, tileX, overlayY + 40, 20);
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
                    // vars[9] = 0x350, originX = -5 - 48 = -53, so an object at x 0x350 lands at
                    // screen x 0.
                    int originX = fineX - ((vars[9] & ~0xff) * tileSize >> 8);
                    int originY = fineY - ((vars[10] & ~0xff) * tileSize >> 8);
                    // Right and bottom view edges in world units: (176 + 16 << 8) / 16 = 3072,
                    // twelve tiles, and 2048, eight tiles. The culling tests add 256 more on every
                    // side, so objects straddling an edge still draw.
                    int viewRight = vars[9] + (176 + tileSize << 8) / tileSize;
                    int viewBottom = vars[10] + (112 + tileSize << 8) / tileSize;
                    // Props behind the actors
                    for (int prop = props.length - 4; prop != -4; prop -= 4) {
                        int propX = (props[prop + 1] * tileSize >> 8) + originX;
                        int propY = (props[prop + 2] * tileSize >> 8) + originY - 15;
                        if ((props[prop + 0] & 8) == 0 && (props[prop + 0] & 1) == 0 && (props[prop + 0] & 2) == 0
                                && props[prop + 1] != -256 && props[prop + 1] >= vars[9] - 256 && props[prop + 1] <= viewRight + 256
                                && props[prop + 2] >= vars[10] - 256 && props[prop + 2] <= viewBottom + 256) {
                            drawProp(graphics, props[prop + 3], propX, propY, true);
                        }
                    }
                    // Pickups go between the back props and the actors. Bits 2-5 of the fourth
                    // value pick one of the frame words after it; its low byte times 8 sets how
                    // far that word is shifted from 24 before the low byte is kept as the frame.
                    // The sprite set is 8 plus bits 16-23.
                    for (int pickup = pickups.length - 7; pickup != -7; pickup -= 7) {
                        if ((pickups[pickup + 0] & 1) == 0 && pickups[pickup + 1] >= vars[9] - 256 && pickups[pickup + 1] <= viewRight + 256
                                && pickups[pickup + 2] >= vars[10] - 256 && pickups[pickup + 2] <= viewBottom + 256) {
                            int frame = pickups[pickup + 4 + (pickups[pickup + 3] >> 2 & 0xf)] >> 24 - ((pickups[pickup + 3] & 0xff) << 3) & 0xff;
                            drawSpritePart(graphics, 3, 8 + (pickups[pickup + 3] >> 16 & 0xff), frame + 1, originX, originY, pickups[pickup + 1], pickups[pickup + 2],
                                    false, 0, 0, 0, 0);
                        }
                    }
                    // Actors are drawn last to first, so actor 0 ends up on top. The lower frame
                    // comes from bits 4-7 of index 5 and the upper frame from bits 0-3 of the next
                    // list. Both frames are read even for actors that are then culled.
                    for (int actor = actors.length - 18; actor != -18; actor -= 18) {
                        boolean flipped = (actors[actor + 4] & 0x100) == 256;
                        byte frame = animations[actors[actor + 3]][(actors[actor + 4] & 0xff) << 1][actors[actor + 5] >> 4 & 0xf];
                        if (actors[actor + 1] >= vars[9] - 256 && actors[actor + 1] <= viewRight + 256 && actors[actor + 2] >= vars[10] - 256
                                && actors[actor + 2] <= viewBottom + 256 && (actors[actor + 0] & 0x10000000) == 0) {
                            // Only actors other than 0 that have flag 0x400000 are raised, by a
                            // quarter of index 8. Actor 0 instead gets vars[0] and vars[1] as
                            // extra offsets.
                            int lift = 0;
                            if (actor != 0 && (actors[actor + 0] & 0x400000) != 0) {
                                lift = actors[actor + 8] >> 2;
                            }
                            // The lower body uses sprite set 2 * type + 1 and the upper body set 2
                            // * type, drawn after it so it overlaps.
                            drawSpritePart(graphics, actors[actor + 3], (actors[actor + 3] << 1) + 1, frame, originX, originY, actors[actor + 1], actors[actor + 2], flipped,
                                    actors[actor + 14], lift, actor != 0 ? 0 : vars[0], actor != 0 ? 0 : vars[1]);
                            byte upperFrame = animations[actors[actor + 3]][((actors[actor + 4] & 0xff) << 1) + 1][actors[actor + 5] & 0xf];
                            // Upper frames of 100 or more stand for a pair from partFrames[type].
                            // Frame 103 picks pair 3, frames 53 and 58 of type 1, the only type
                            // that has pairs.
                            if ((upperFrame & 0x7f) >= 100) {
                                drawSpritePart(graphics, actors[actor + 3], actors[actor + 3] << 1, partFrames[actors[actor + 3]][upperFrame - 100 << 1], originX, originY,
                                        actors[actor + 1], actors[actor + 2], flipped, actors[actor + 14], lift, actor != 0 ? 0 : vars[0],
                                        actor != 0 ? 0 : vars[1]);
                                drawSpritePart(graphics, actors[actor + 3], actors[actor + 3] << 1, partFrames[actors[actor + 3]][(upperFrame - 100 << 1) + 1], originX, originY,
                                        actors[actor + 1], actors[actor + 2], flipped, actors[actor + 14], lift, actor != 0 ? 0 : vars[0],
                                        actor != 0 ? 0 : vars[1]);
                            } else {
                                drawSpritePart(graphics, actors[actor + 3], actors[actor + 3] << 1, upperFrame, originX, originY, actors[actor + 1], actors[actor + 2], flipped,
                                        actors[actor + 14], lift, actor != 0 ? 0 : vars[0], actor != 0 ? 0 : vars[1]);
                            }
                        }
                    }
                    // Props in front of the actors
                    for (int prop = props.length - 4; prop != -4; prop -= 4) {
                        int propX = (props[prop + 1] * tileSize >> 8) + originX;
                        int propY = (props[prop + 2] * tileSize >> 8) + originY - 15;
                        if ((props[prop + 0] & 8) != 0 && (props[prop + 0] & 1) == 0 && (props[prop + 0] & 2) == 0
                                && props[prop + 1] != -256 && props[prop + 1] >= vars[9] - 256 && props[prop + 1] <= viewRight + 256
                                && props[prop + 2] >= vars[10] - 256 && props[prop + 2] <= viewBottom + 256) {
                            drawProp(graphics, props[prop + 3], propX, propY, true);
                        }
                    }
                    // While actor 0 has either bit of 0x3000, a line runs from the point
                    // (vars[14], vars[15]) back along the vector (vars[18], vars[19]).
                    if ((actors[0] & 0x3000) != 0) {
                        // Aiming arrow
                        graphics.setClip(0, 0, 176, 204);
                        graphics.setColor(2230794);
                        int aimX = (vars[14] * tileSize >> 8) + originX;
                        int aimY = (vars[15] * tileSize >> 8) + originY;
                        graphics.drawLine(aimX, aimY, aimX - vars[18], aimY - vars[19]);
                        // The head is one eighth of the vector; adding it and its perpendiculars
                        // (-headY, headX) and (headY, -headX) gives two V shapes. Example: vector
                        // (40, 0) gives lines from 35 back to (40 back, +/-5) and from 5 ahead to
                        // (aimX, aimY +/- 5).
                        int headX = vars[18] >> 3;
                        int headY = vars[19] >> 3;
                        graphics.drawLine(aimX + headX - vars[18], aimY + headY - vars[19], aimX - headY - vars[18],
                                aimY + headX - vars[19]);
                        graphics.drawLine(aimX + headX - vars[18], aimY + headY - vars[19], aimX + headY - vars[18],
                                aimY - headX - vars[19]);
                        graphics.setColor(7405567);
                        graphics.drawLine(aimX + headX, aimY + headY, aimX - headY, aimY + headX);
                        graphics.drawLine(aimX + headX, aimY + headY, aimX + headY, aimY - headX);
                        // 4202496 is 0x402000, so both bits must be set. An 8x8 cell of image 34
                        // is then drawn, chosen by bits 17-18 of vars[13] plus one and raised or
                        // lowered by vars[13] >> 14.
                        if ((actors[0] & 0x402000) == 4202496) {
                            midlet.clip(graphics, aimX - 4, aimY - 4 + (vars[13] >> 14), 8, 8);
                            graphics.drawImage(imageSets[13][34], aimX - 4 - ((vars[13] >> 17 & 3) + 1) * 8,
                                    aimY - 4 + (vars[13] >> 14), 20);
                        }
                    }
                    midlet.clip(graphics, 0, 40, 176, 112);
                    // Drawn when lock display bit 0x20000 and gameState[0] bit 0x80 are clear and
                    // the current item type is 8 with a non-zero high half in vars[2]. That
                    // itemTable entry gives the image in bits 8-15 and the 16-pixel column in its
                    // low 5 bits.
                    if ((actors[0] & 0x20000) == 0 && (gameState[0] & 0x80) == 0 && (vars[2] & 0x1f) == 8 && vars[2] >> 16 != 0) {
                        // Icon of the held item above the player
                        int iconX = (actors[1] * tileSize >> 8) - 8 + originX;
                        int iconY = (actors[2] * tileSize >> 8) - 49 + originY;
                        int iconSet = itemTable[vars[2] >> 16] >> 8 & 0xff;
                        midlet.clip(graphics, iconX, iconY, 16, 16);
                        graphics.drawImage(imageSets[13][iconSet], iconX - (itemTable[vars[2] >> 16] & 0x1f) * 16, iconY, 20);
                    }
                    if ((actors[0] & 0x20000) != 0) {
                        // Lock with its pins
                        int lock = 0;
                        if (vars[26] >> 16 == 4) {
                            lock = Thief.doorLocks[(vars[26] & 0xffff) + 4];
                        } else if (vars[26] >> 16 == 6) {
                            lock = safeLocks[(vars[26] & 0xffff) + 4];
                        }
                        // Locks with more than three pins are widened: the image's halves are
                        // placed extraWidth apart and joined by drawn bars. Example: 5 pins give
                        // extraWidth 80 and lockX = (176 - 120) >> 1 = 28; the right half lands at
                        // 108 and the bars are 80 - 40 = 40 pixels long.
                        int extraWidth = lock >> 16 > 3 ? (lock >> 16) * 20 - 20 : 0;
                        int lockX = 176 - (80 + (extraWidth != 0 ? extraWidth - 40 : 0)) >> 1;
                        Image lockImage = imageSets[13][33];
                        if (extraWidth != 0) {
                            midlet.clip(graphics, lockX, 42, lockImage.getWidth() >> 1, lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX, 42, 20);
                            midlet.clip(graphics, lockX + extraWidth, 42, lockImage.getWidth() >> 1, lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX + extraWidth - (lockImage.getWidth() >> 1), 42, 20);
                            midlet.clip(graphics, 0, 0, 176, 204);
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
                            midlet.clip(graphics, lockX, 42, lockImage.getWidth(), lockImage.getHeight());
                            graphics.drawImage(lockImage, lockX, 42, 20);
                        }
                        Image pinImage = imageSets[13][32];
                        // A two-pin lock shifts its pins 10 pixels to the right to centre them.
                        if (lock >> 16 == 2) {
                            lockX += 10;
                        }
                        // Each pin shows a 20-pixel frame of strip 32. Pins below vars[25] >> 16
                        // show frame 5 while actor 0 has bit 0x40000, otherwise frame 0. The
                        // current pin cycles through frames 1 to 4 with frameCounter, and later
                        // pins show frame 0.
                        for (int pin = 0; pin < lock >> 16; pin++) {
                            midlet.clip(graphics, lockX + 10 + pin * 20, 52, 20, 22);
                            if (pin < vars[25] >> 16) {
                                graphics.drawImage(pinImage, lockX + 10 + (pin - ((actors[0] & 0x40000) != 0 ? 5 : 0)) * 20, 52,
                                        20);
                            } else if (pin == vars[25] >> 16) {
                                graphics.drawImage(pinImage, lockX + 10 + (pin - ((ThiefMIDlet.frameCounter & 3) + 1)) * 20, 52, 20);
                            } else {
                                graphics.drawImage(pinImage, lockX + 10 + pin * 20, 52, 20);
                            }
                        }
                    }
                    // pulse runs from -3 to 4, so over eight frames inset goes 3, 2, 1, 0, 1, 2,
                    // 3, 4, and the rectangle shrinks by inset on each side.
                    if ((actors[0] & 0x4000) != 0) {
                        int markX = (vars[14] * tileSize >> 8) + originX;
                        int markY = (vars[15] * tileSize >> 8) + originY;
                        int pulse = (ThiefMIDlet.frameCounter & 7) - 3;
                        int inset = pulse < 0 ? -pulse : pulse;
                        if ((actors[0] & 0x18000) != 0) {
                            // Each live particle (non-zero life) shows the 8x8 cell 5 - life of
                            // image 34. markX and markY are left at the last live particle, where
                            // bit 0x10000 adds a 4x4 piece of the image's first cell.
                            for (int particle = 0; particle < 4; particle++) {
                                if (particles[particle * 3 + 0] != 0) {
                                    markX = (particles[particle * 3 + 1] * tileSize >> 8) + originX;
                                    markY = (particles[particle * 3 + 2] * tileSize >> 8) + originY;
                                    midlet.clip(graphics, markX - 2, markY - 2, 8, 8);
                                    graphics.drawImage(imageSets[13][34], markX - 2 - 8 * (5 - particles[particle * 3 + 0]), markY - 2, 20);
                                }
                            }
                            if ((actors[0] & 0x10000) != 0) {
                                midlet.clip(graphics, markX, markY, 4, 4);
                                graphics.drawImage(imageSets[13][34], markX - 2, markY - 2, 20);
                            }
                        } else {
                            graphics.setClip(0, 0, 176, 204);
                            graphics.setColor(-65281);
                            graphics.drawRect(markX + inset, markY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
                        }
                    }
                    // Drawn only while bit 0x20 is set and the aiming bits 0x3000 are clear. It is
                    // centred on (vars[20], vars[21]) by subtracting half a tile.
                    if ((actors[0] & 0x20) != 0 && (actors[0] & 0x3000) == 0) {
                        // Pulsing target marker, coloured by vars[13]
                        int targetX = (vars[20] * tileSize >> 8) + originX - (tileSize >> 1);
                        int targetY = (vars[21] * tileSize >> 8) + originY - (tileSize >> 1);
                        int pulse = (ThiefMIDlet.frameCounter & 7) - 3;
                        int inset = pulse < 0 ? -pulse : pulse;
                        // The colour steps where vars[13] >> 16 reaches 16 and 40. The tile-sized
                        // clip keeps the shrinking rectangle inside the tile.
                        if (vars[13] >> 16 < 16) {
                            graphics.setColor(-16711936);
                        } else if (vars[13] >> 16 < 40) {
                            graphics.setColor(-65281);
                        } else {
                            graphics.setColor(-65536);
                        }
                        graphics.setClip(targetX, targetY, tileSize, tileSize);
                        graphics.drawRect(targetX + inset, targetY + inset, tileSize - 1 - (inset << 1), tileSize - 1 - (inset << 1));
                    }
                    // Actor 0's brightness at index 14, or vars[28] while darkness bit 0x800 is
                    // set, is copied into all three channels. Example: 0x40 gives 0xff404040.
                    int brightness = actors[14];
                    if ((actors[0] & 0x800) != 0) {
                        brightness = vars[28];
                    }
                    // Grey level used for the top and bottom bars
                    int barColor = 0xff000000 | (brightness & 0xff) << 16 | (brightness & 0xff) << 8 | brightness & 0xff;
                    // These equal originY and originX computed again; playerX and playerY are
                    // actor 0's screen position.
                    int screenTop = -((vars[10] & 0xff) * tileSize >> 8) + 40 - ((vars[10] & ~0xff) * tileSize >> 8);
                    int screenLeft = -((vars[9] & 0xff) * tileSize >> 8) + 0 - ((vars[9] & ~0xff) * tileSize >> 8);
                    int playerY = (actors[2] * tileSize >> 8) + screenTop;
                    int playerX = (actors[1] * tileSize >> 8) + screenLeft;
                    if ((actors[0] & 0x800) != 0) {
                        // Darkness around the player
                        Image mask = imageSets[13][31];
                        playerY -= 50;
                        graphics.setColor(0);
                        midlet.clip(graphics, 0, 40, 176, 112);
                        graphics.fillRect(0, 0, 176, playerY);
                        graphics.fillRect(0, playerY, 60, 112 - playerY + 40);
                        graphics.fillRect(116, playerY, 88, 112 - playerY + 40);
                        graphics.fillRect(60, playerY + 56, 56, 56);
                        graphics.drawImage(mask, 88, playerY, 17);
                    }
                    if ((actors[0] & 0x8000000) != 0) {
                        // Closing fade towards the player
                        int fade = actors[8] < 16 ? actors[8] : 16;
                        graphics.setColor(0);
                        midlet.clip(graphics, 0, 0, 176, 204);
                        int centerX = playerX + ((actors[4] & 0x100) == 256 ? -14 : 14);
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
                    midlet.clip(graphics, 0, 0, 176, 204);
                    // The sign bit of ThiefMIDlet.flags swaps the grey for a fixed colour. Image
                    // 24 hangs above the play area (anchor 36, BOTTOM|LEFT, at y 40), and image 25
                    // starts at y 152.
                    if ((ThiefMIDlet.flags & 0x80000000) != 0) {
                        graphics.setColor(-10053257);
                    } else {
                        graphics.setColor(barColor);
                    }
                    graphics.fillRect(0, 0, 176, 40);
                    graphics.fillRect(0, 152, 176, 52);
                    graphics.drawImage(imageSets[13][24], 176 - imageSets[13][24].getWidth() >> 1, 40, 36);
                    graphics.drawImage(imageSets[13][25], 176 - imageSets[13][25].getWidth() >> 1, 152, 20);
                    // The stance icon comes from actors[14] & 0xff00 and bit 2 of actor 0's flags.
                    // 0x4000 shows 22 without the bit; 0x8000 shows 22 with it and 21 without;
                    // 0xc000 shows 21; anything else shows 23.
                    int stanceImage = 23;
                    int stanceFlag = (actors[0] & 2) != 0 ? 1 : 0;
                    switch (actors[14] & 0xff00) {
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
                    graphics.drawImage(imageSets[13][stanceImage], 88, 165, 17);
                    // Maps the low nibble of actors[15], 0 to 15, onto 0 to 6 empty segments,
                    // since 1536 is 6 * 256. Example: 7 gives 1536 * 7 / 15 = 716, and 716 >> 8 =
                    // 2. The remaining segments fill the left slots of a six-slot row ending at
                    // image 25's right edge.
                    int emptySegments = 1536 * (actors[15] & 0xf) / 15 >> 8;
                    int segmentWidth = imageSets[13][30].getWidth();
                    for (int segment = 0; segment < 6 - emptySegments; segment++) {
                        int segmentX = 176 - (176 - imageSets[13][25].getWidth() >> 1) - (6 - segment) * segmentWidth;
                        graphics.drawImage(imageSets[13][30], segmentX, 154, 20);
                    }
                    // Selected item, sliding while it changes
                    midlet.clip(graphics, (176 - imageSets[13][25].getWidth() >> 1) + 3, 164, 16, 17);
                    // Low half of vars[2]: bits 0-4 give the type and column, bits 8-15 the image
                    // set, and bit 0x80 the slide direction. Bits 5-6 give a slide of 0, 4, 8 or
                    // 12 pixels.
                    int item = vars[2] & 0xffff;
                    byte count = itemCounts[item & 0x1f];
                    int slide = (vars[2] & 0x60) >> 3;
                    int slideOffset = (item & 0x80) != 0 ? slide : -slide;
                    // Type 8 with a non-zero high half shows that itemTable entry instead. Entries
                    // in sets 2 to 7 at column 0 take their count from itemCounts[9..14], and
                    // types 0 and 7 show no count.
                    if ((item & 0x1f) == 8 && vars[2] >> 16 != 0) {
                        item = itemTable[vars[2] >> 16];
                        if (item >> 8 >= 2 && item >> 8 <= 7 && (item & 0xff) == 0) {
                            count = itemCounts[(item >> 8) - 2 + 9];
                        }
                    }
                    if ((item & 0x1f) == 0 || (item & 0x1f) == 7) {
                        count = -1;
                    }
                    int itemSet = item >> 8 & 0xff;
                    midlet.clip(graphics, (176 - imageSets[13][25].getWidth() >> 1) + 3, 164, 16, 17);
                    graphics.drawImage(imageSets[13][itemSet], (176 - imageSets[13][25].getWidth() >> 1) + 3 - (item & 0x1f) * 16, 165 + slideOffset,
                            20);
                    // While sliding, the next item from vars[4] is drawn 16 pixels above or below
                    // in the same image set, so both icons scroll through the 16x17 clip together.
                    int nextItem = vars[4] & 0xffff;
                    if (slideOffset != 0) {
                        if ((nextItem & 0x1f) == 8 && vars[4] >> 16 != 0) {
                            nextItem = itemTable[vars[4] >> 16];
                        }
                        graphics.drawImage(imageSets[13][itemSet], (176 - imageSets[13][25].getWidth() >> 1) + 3 - (nextItem & 0x1f) * 16,
                                165 + slideOffset + ((nextItem & 0x80) != 0 ? -16 : 16), 20);
                    }
                    midlet.clip(graphics, 0, 0, 176, 204);
                    // Image 47 is a strip of 4-pixel digit cells. The first digit shows actors[15]
                    // >> 4 beside the gauge and the second the item count; a count of 3 shifts the
                    // strip 12 pixels.
                    int digitX = 176 - (176 - imageSets[13][25].getWidth() >> 1) - 6 * segmentWidth + 17;
                    int digitY = 154 + imageSets[13][30].getHeight() + 2;
                    midlet.clip(graphics, digitX + 2, digitY, 4, 8);
                    graphics.drawImage(imageSets[13][47], digitX + 2 - (actors[15] >> 4 << 2), digitY, 20);
                    if (count != -1) {
                        midlet.clip(graphics, (176 - imageSets[13][25].getWidth() >> 1) + 3 + 19, 163, 4, 8);
                        graphics.drawImage(imageSets[13][47], (176 - imageSets[13][25].getWidth() >> 1) + 3 + 19 - (count << 2), 163, 20);
                    }
                    // portraitFrame indexes imageSets[13] directly and is shown in an 81x30 window
                    // at the top.
                    byte portrait = Thief.portraitFrame;
                    midlet.clip(graphics, 47, 5, 81, 30);
                    graphics.drawImage(imageSets[13][portrait], 47, 5, 20);
                    // The popup is painted last so it covers the whole HUD.
                    if (popup != null) {
                        midlet.clip(graphics, 0, 0, 176, 204);
                        popup.paint(graphics, 0, 0);
                    }
                    return;
                }
        }
    }
}
