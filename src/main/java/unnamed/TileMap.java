/*
 * Loads a grid of tile indices with its tile size and tile sheet reference, then draws the visible
 * tiles by clipping the sheet. load looks up the sheet by id, reads the grid dimensions and the
 * tile size, and reads one byte per tile unless flag is 1. draw returns at once when no sheet was
 * found.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 瓦片地图
public final class TileMap
        extends Resource {

    public short[][] tiles;
    public byte flag = 0;// 1：不读取瓦片数据
    public int tileWidth = 16;// 瓦片宽度
    public int tileHeight = 16;// 瓦片高度
    public PngSprite tileSet;// 瓦片精灵图
    public short tileSetId;// 瓦片图ID
    public byte imageIndex;// 绘制瓦片图时使用的图层

    public final void load(DataInputStream dataInputStream)
            throws IOException {
        // 读取贴图数据
        this.tileSetId = dataInputStream.readShort();
        imageIndex = dataInputStream.readByte();
        // A negative id means no sheet, and draw then returns without drawing anything.
        if (this.tileSetId >= 0) {
            this.tileSet = Resource.findSprite(this.tileSetId);
        } else {
            this.tileSet = null;
        }
        int rows = dataInputStream.readShort();
        int cols = dataInputStream.readShort();
        tileWidth = dataInputStream.readShort();
        tileHeight = dataInputStream.readShort();
        this.flag = dataInputStream.readByte();
        // With flag 1 the tile grid is not read and tiles stays null.
        if (this.flag == 1) {
            // 没有瓦片数据
            return;
        }
        if (rows < 0 || cols < 0) {
            throw new IOException("invalid tile map size: " + rows + "x" + cols);
        }
        tiles = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Each tile takes one unsigned byte, 0 to 255; at end of stream read() stores -1.
                tiles[row][col] = (short) dataInputStream.read();
            }
        }
    }

    /**
     * 绘制瓦片地图
     * @param graphics
     * @param offSetX x坐标
     * @param offSetY y坐标
     */
    public final void draw(Graphics graphics, int offSetX, int offSetY,
            int flip) {
        if (this.tileSet == null) {
            return;
        }
        // 瓦片图一行瓦片数量
        int colCount = this.tileSet.getWidth()
                / tileWidth
                + ((this.tileSet.getWidth() % tileWidth) == 0 ? 0 : 1);
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                if (Resource.overlaps(offSetX, offSetY, col * tileWidth,
                        row * tileHeight, tileWidth, tileHeight)) {
                    // The clip is the tile's screen rectangle. It stays set after the loop, so
                    // callers reset it before drawing anything else.
                    graphics.setClip(col * tileWidth - offSetX, row
                            * tileHeight - offSetY, this.tileWidth,
                            this.tileHeight);
                    // colCount rounds up: a 100-pixel sheet of 16-pixel tiles gives 6 + 1 = 7
                    // columns. Index 10 is then sheet column 3 and row 1, so tileX 48 and tileY
                    // 16. The whole sheet is drawn shifted by those amounts, and only that tile
                    // shows through the clip.
                    int tileX = (tiles[row][col] % colCount) * tileWidth;
                    int tileY = (tiles[row][col] / colCount) * tileHeight;
                    this.tileSet.drawFrame(graphics, col * tileWidth
                            - tileX - offSetX, row * tileHeight - tileY
                            - offSetY, this.imageIndex,
                            -1, 0);
                }
            }
        }
    }
}
