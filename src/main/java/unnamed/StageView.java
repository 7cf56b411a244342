package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageView {
   public byte backgroundLevel = 0;
   public byte smallTableLevel = 0;
   public byte largeTableLevel = 0;
   public byte panelLevel = 0;
   public byte upperFloors = 0;
   public static final int[] backgroundCosts;
   public static final int[] backgroundGold;
   public static final int[] panelGold;
   public static final int[] panelCosts;
   public static final int[] smallTableCosts;
   public static final int[] smallTableGold;
   public static final int[] largeTableCosts;
   public static final int[] largeTableGold;
   public static final int[] upperFloorCosts;
   public static final int[] upperFloorGold;
   public Grid grid;
   public byte[] layerA;
   public byte[] layerB;
   public byte[] layerC;
   public byte[][] layers;
   public static short[] backgroundIds;
   public static short mapIconId;
   public Sprite mapSprite = null;
   public static short[][] tableImageIds;
   public static short[] panelIconIds;
   public Vector tables;
   public Table currentTable;

   public StageView() {
      this.layers = new byte[3][];
      this.tables = new Vector();
      this.initItems();
      // The map sprite is placed relative to the screen size minus the current view origin.
      this.mapSprite = new Sprite(Resource.findAnimation(mapIconId), (short)(ImageUtil.screenWidth - GameScreen.viewX), (short)(ImageUtil.screenHeight - GameScreen.viewY), -1);
      // Creates a tinted panel one unit smaller than the grid size on each side.
      int effectSize = Grid.size - 1;
      ImageUtil.createTintedPanel(50, effectSize, effectSize, 0);
   }

   /**
    * Builds one table per slot in each of the three slot lists, in order A, B, C, so a table's id
    * equals its position in tables.
    */
   public final void initItems() {
      this.grid = new Grid();
      this.layerA = this.grid.layerDataA;
      this.layerB = this.grid.layerDataB;
      this.layerC = this.grid.layerDataC;
      this.layers[0] = this.layerA;
      this.layers[1] = this.layerB;
      this.layers[2] = this.layerC;

      int i;
      for(i = 0; i < Grid.slotsA.length; ++i) {
         this.currentTable = new Table();
         this.currentTable.drawState = (byte)0;
         this.currentTable.floor = (byte)1;
         this.currentTable.slot = Grid.slotsA[i];
         this.currentTable.variant = (byte)i;
         this.currentTable.id = (short)this.tables.size();
         // The service cell is its slot shifted by Grid.serviceCellOffset, cast to a byte.
         this.currentTable.serviceCell = (byte)(this.currentTable.slot + Grid.serviceCellOffset);
         this.tables.addElement(this.currentTable);
      }

      for(i = 0; i < Grid.slotsB.length; ++i) {
         this.currentTable = new Table();
         this.currentTable.drawState = (byte)0;
         this.currentTable.floor = (byte)2;
         this.currentTable.slot = Grid.slotsB[i];
         this.currentTable.variant = (byte)i;
         this.currentTable.id = (short)this.tables.size();
         this.currentTable.serviceCell = (byte)(this.currentTable.slot + Grid.serviceCellOffset);
         this.currentTable.capacity = (byte)6;
         this.tables.addElement(this.currentTable);
      }

      for(i = 0; i < Grid.slotsC.length; ++i) {
         this.currentTable = new Table();
         this.currentTable.drawState = (byte)0;
         this.currentTable.floor = (byte)3;
         this.currentTable.slot = Grid.slotsC[i];
         this.currentTable.variant = (byte)i;
         this.currentTable.id = (short)this.tables.size();
         this.currentTable.serviceCell = (byte)(this.currentTable.slot + Grid.serviceCellOffset);
         this.currentTable.capacity = (byte)8;
         this.tables.addElement(this.currentTable);
      }

   }

   public final void paint(Graphics g) {
      int stageCols;
      int stageRows;
      int col;
      int row;
      // Only background levels 0 to 3 paint a background; any other value skips straight to the panel
      // and header icons.
      if (this.backgroundLevel != 0 && this.backgroundLevel != 1 && this.backgroundLevel != 2) {
         if (this.backgroundLevel == 3) {
            // Rounds up so a partial tile still covers the right or bottom edge; a width of 100
            // gives 100/41 = 2, remainder 18, so 3 columns.
            stageCols = Grid.width % 41 > 0 ? Grid.width / 41 + 1 : Grid.width / 41;
            stageRows = Grid.height % 25 > 0 ? Grid.height / 25 + 1 : Grid.height / 25;

            for(col = 0; col < stageCols; ++col) {
               for(row = 0; row < stageRows; ++row) {
                  Resource.draw(g, backgroundIds[this.backgroundLevel], (short)(GameScreen.viewX + col * 41), (short)(GameScreen.viewY + 25 * row), 0);
               }
            }

            this.mapSprite.draw(g, 0);
         }
      } else {
         // Background levels 0 to 2 tile a 36 by 36 background, also rounded up; a height of 72 gives exactly
         // 2 rows with no extra.
         stageCols = Grid.width % 36 > 0 ? Grid.width / 36 + 1 : Grid.width / 36;
         stageRows = Grid.height % 36 > 0 ? Grid.height / 36 + 1 : Grid.height / 36;

         for(col = 0; col < stageCols; ++col) {
            for(row = 0; row < stageRows; ++row) {
               Resource.draw(g, backgroundIds[this.backgroundLevel], (short)(GameScreen.viewX + col * 36), (short)(GameScreen.viewY + row * 36), 0);
            }
         }

         // Of the 36-pixel backgrounds, only level 2 overlays the map sprite.
         if (this.backgroundLevel == 2) {
            this.mapSprite.draw(g, 0);
         }
      }

      Resource.draw(g, panelIconIds[this.panelLevel], GameScreen.viewX, GameScreen.viewY, 0);
      Resource.draw(g, 7, (short)(GameScreen.viewX + GameScreen.queueSpots[1][0]), (short)(GameScreen.viewY + GameScreen.queueSpots[1][1] - 25), 0);
      // The extra icon shows only once the set duration has passed since the round started and the
      // screen state is 10.
      if (System.currentTimeMillis() - GameScreen.startClock >= GameScreen.duration && GameScreen.screenState == 10) {
         Resource.draw(g, 796, (short)(GameScreen.viewX + 5 + GameScreen.queueSpots[1][0]), (short)(GameScreen.viewY + GameScreen.queueSpots[1][1] - 30), 0);
      }

   }

   public final void paintHeader(Graphics g) {
      Resource.draw(g, 462, GameScreen.viewX, GameScreen.viewY, 0);
   }

   public final void paintFooter(Graphics g) {
      Resource.draw(g, 465, GameScreen.viewX, GameScreen.viewY, 0);
   }

   static {
      // Tier tables start at 0 so index 0 means no tier; panelGold and panelCosts hold the same
      // values as backgroundGold and backgroundCosts.
      backgroundCosts = new int[]{0, 8000, 13000, 18000};
      backgroundGold = new int[]{0, 80, 100, 200};
      panelGold = new int[]{0, 80, 100, 200};
      panelCosts = new int[]{0, 8000, 13000, 18000};
      smallTableCosts = new int[]{0, 2000, 8000, 12000};
      smallTableGold = new int[]{0, 50, 80, 100};
      largeTableCosts = new int[]{0, 30000, 50000};
      largeTableGold = new int[]{0, 150, 300};
      upperFloorCosts = new int[]{0, 50000, 150000};
      upperFloorGold = new int[]{0, 500, 500};
      backgroundIds = new short[]{10, 9, 360, 962};
      mapIconId = 474;
      // One row of table images per table size (2, 4, 6 and 8 seats), indexed by the upgrade level.
      tableImageIds = new short[][]{{99, 587, 589, 591}, {195, 586, 588, 590}, {592, 963, 594, 594}, {957, 958, 593, 593}};
      panelIconIds = new short[]{5, 4, 347, 961};
   }
}
