/*
 * Loads a run-length encoded grid of small color indices from a stream and paints it as solid
 * rectangles. load must run before draw, because draw walks the cells array that load allocates.
 * Each row is stored as pairs of run length and color index. Cells that a row leaves unfilled stay
 * 0, and draw skips them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 彩色色块图精灵资源
 */
public final class ColorMap
        extends Resource {

    public int cellWidth = 8;
    public int cellHeight = 8;
    public byte[][] cells;

    public final void load(final DataInputStream inputStream)
            throws IOException {
        this.cellWidth = inputStream.readShort();
        this.cellHeight = inputStream.readShort();
        int rows = inputStream.readShort();
        int cols = inputStream.readShort();
        if (rows < 0 || cols < 0) {
            throw new IOException("invalid color map size: " + rows + "x" + cols);
        }
        this.cells = new byte[rows][cols];
        for (int row = 0; row < rows; row++) {
            // blockCount counts bytes, not blocks, so the loop below steps by 2: a value of 6
            // reads three length and color pairs.
            byte blockCount = inputStream.readByte();
            int col = 0;
            // 每个色块占两个字节：长度、颜色
            for (int block = 0; block < blockCount; block += 2) {
                byte blockLen = inputStream.readByte();
                byte colorIndex = inputStream.readByte();
                // Keeps the write index inside the row: with cols 10 and col already 8, a run of 3
                // exceeds the 2 cells left and the load fails.
                if (blockLen > cols - col) {
                    throw new IOException("color map row overflow: " + row);
                }
                for (int step = 0; step < blockLen; step++) {
                    cells[row][col++] = colorIndex;
                }
            }
        }
    }

    /**
     * 绘制色块图
     * @param g
     * @param offSetX x坐标
     * @param offSetY y坐标
     */
    public final void draw(Graphics g, int offSetX, int offSetY,
            int flip) {
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                // Indices 1 to 6 each pick a fixed RGB color. Any other nonzero index keeps
                // whatever color the previous cell set.
                switch (cells[row][col]) {
                    case 1:
                        g.setColor(255, 0, 0);
                        break;
                    case 2:
                        g.setColor(0, 0, 255);
                        break;
                    case 3:
                        g.setColor(0, 255, 255);
                        break;
                    case 4:
                        g.setColor(128, 128, 128);
                        break;
                    case 5:
                        g.setColor(128, 0, 0);
                        break;
                    case 6:
                        g.setColor(255, 255, 255);
                        break;
                }
                if (cells[row][col] != 0) {
                    // Each cell maps to a cellWidth by cellHeight block. With 8 by 8 cells, row 2
                    // and col 3 fill from offSetX + 24, offSetY + 16.
                    g.fillRect(offSetX + col * cellWidth,
                            offSetY + row * cellHeight,
                            cellWidth, cellHeight);
                }
            }
        }
    }
}
