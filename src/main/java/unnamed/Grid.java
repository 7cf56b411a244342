package unnamed;

/**
 * The hall grid: 6 columns by 8 rows of 40 by 40 pixel cells over the 240 by 320 screen. Cells
 * are numbered row * columns + col, and every cell index fits in a byte.
 */
public final class Grid {
    public static int columns = 6;
    public static int rows = 8;
    public static int cellWidth = 40;
    public static int cellHeight = 40;
    // The side of one cell.
    public static int size = 40;
    public static int width = columns * cellWidth;
    public static int height = rows * cellHeight;
    /**
     * A table's service cell, where its waiter stands, is its slot plus this: the cell left of
     * the table.
     */
    public static int serviceCellOffset = -1;
    /**
     * The hand-over cell of floors 2 and 3. Not 0: the path search never enters cell 0.
     */
    public static int handOverCell = 8;
    // The table cells of floors 1, 2 and 3 (6, 3 and 2 tables). Tables up to 4 seats stand in
    // the middle of their cell, larger ones at its top-left corner. The waiters' homes
    // (GameScreen.firstFloorWaiterSpots to thirdFloorWaiterSpots: cells 12 to 15, 18 and 19) and the queue are kept free.
    public static byte[] slotsA = new byte[]{21, 23, 33, 35, 45, 47};
    public static byte[] slotsB = new byte[]{26, 34, 44};
    public static byte[] slotsC = new byte[]{21, 39};
    // One collision map per floor, 0 = walkable; the floor's table cells are 1.
    public byte[] layerDataA = blockedCells(slotsA);
    public byte[] layerDataB = blockedCells(slotsB);
    public byte[] layerDataC = blockedCells(slotsC);

    private static byte[] blockedCells(byte[] slots) {
        byte[] map = new byte[columns * rows];
        for (int i = 0; i < slots.length; i++) {
            map[slots[i]] = 1;
        }
        return map;
    }
}
