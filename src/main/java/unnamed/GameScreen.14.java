/*
 * Holds the game's scene state (stage, actors, table slots, item lists, coin and gold totals) and
 * restores it from a saved record. loadRecord checks the record, reads its bytes through saveData
 * and decodes them with a DataInputStream in a fixed order: counters and stage fields, then one
 * entry per actor, then one entry per slot, then item ids. Because the fields carry no tags, this
 * read order must match the order used when the record was written. Actors are placed into deckA,
 * effects2, blocks or reserveUnits and are also added to activeObjects.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {
  public int selectedIndex;
  public Betrag amount;
   
  public static short state = 0;
  public static short bgY = 0;
  public static Font font;
  public int focusIndex = -1;
   
  public static final short button_id[] = {
  	  240, 241
  };
  public static boolean flagged = false;
  public static boolean buttonOverlap = false;
  public Image background2 = null;
  public static byte mode2 = 0;
  public static final short back_id[] = {134, 135, 136, 137, 138, 139, 167, 168, 220};
  public static final short dialog_id[];
  public static final short panelIds[];
  public static final short panelIdsAlt[];
  public static final short borderIds[];
  public static final short decorIds[];
  public StageView level;

  public Table activeSlot;

  public Attributes currentItem;

  public int cursorOffset = 0;

  public static int coinCount;
  public static int gold;
  public HumanLoader cardTable = new HumanLoader();
  public FoodLoader itemRegistry = new FoodLoader();

  public Vector activeObjects = new Vector();
  
  public Vector reserveUnits = new Vector();
  
  public Vector deckA = new Vector();
  
  public Vector effects2 = new Vector();
  
  public Vector blocks = new Vector();
  
  public Vector slots;
  
  public Hashtable cache2 = new Hashtable();
  public Vector drawOrder = new Vector();
  
  /**
   * Indexed by the current size of deckA during loading, so row n gives the position of the nth
   * restored actor; more saved actors than rows throws, and loadRecord returns false.
   */
  public static final short[][] blockTableA;
  
  public static final short[][] blockTableB;
  public static final short[][] blockTableC;
  
  /**
   * Position rows for reserve units, indexed the same way by reserveUnits size.
   */
  public static final short[][] layoutTable;
  
  public byte saveMode;
  public SaveData saveData;
  public static final int costs[];
  
  // Rebuilds the stage, units, slots and item lists from a saved record
  private boolean loadRecord(int id) {
    int iLength = 0;
    boolean iExist = hasRecordFlag(id);
    // The length is read before the existence check, so both lookups always run; a missing record
    // or a length of zero or less returns false before any bytes are read.
    iLength = readRecordLength(id);
    if(!iExist)
        return false;
    
    if(iLength <= 0)
        return false;
    byte bytes[] = saveData.readBytes(iLength);
    java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(bytes);
    java.io.DataInputStream dataStream = new java.io.DataInputStream(byteStream);
    try {
      level = new StageView();
      // slots is the same Vector as level.tables, so slot changes below change the new stage's
      // tables.
      slots = level.tables;
      coinCount = dataStream.readInt();
      gold = dataStream.readInt();
      // Five ints are narrowed to bytes, so only the low 8 bits of each saved value are kept.
      level.stageType = (byte)dataStream.readInt();
      level.phase = (byte)dataStream.readInt();
      level.state = (byte)dataStream.readInt();
      level.iconIndex = (byte)dataStream.readInt();
      level.level = (byte)dataStream.readInt();
      // Every actor consumes one boolean and one int even when it is not restored, which keeps the
      // stream aligned; the enumeration order of cardTable.humans must match the save order.
      Enumeration enumeration = cardTable.humans.elements();
      boolean flag;
      int k;
      for(; enumeration.hasMoreElements();)
      {
      	Actor actor = (Actor)enumeration.nextElement();
          flag = dataStream.readBoolean();
          k = dataStream.readInt();
          if(flag)
          {
              if(actor.type == 0)
              {
                  if(k == 1)
                  {
                      // dirY records the actor's index within its deck, e.g. the third actor with
                      // k == 2 gets dirY 2 and blockTableB[2].
                      actor.dirY = (byte)deckA.size();
                      actor.state = 1;
                      actor.position = blockTableA[deckA.size()];
                      deckA.addElement(actor);
                  } else
                  if(k == 2)
                  {
                      actor.dirY = (byte)effects2.size();
                      actor.state = 2;
                      actor.position = blockTableB[effects2.size()];
                      effects2.addElement(actor);
                  } else
                  if(k == 3)
                  {
                      actor.dirY = (byte)blocks.size();
                      actor.state = 3;
                      actor.position = blockTableC[blocks.size()];
                      blocks.addElement(actor);
                  }
                  // A type 0 actor whose k is not 1, 2 or 3 joins no deck but still gets a sprite
                  // and enters activeObjects.
                  actor.flipped = true;
                  actor.frameStep = 0;
                  actor.createSprite();
                  // The overlay is built only when that counter equals 1, and plays the same
                  // sequence as the actor's sprite.
                  if(getCounter(costs[4]) == 1)
                  {
                      actor.overlay = new Sprite(Resource.findAnimation(77), actor.sprite.x, actor.sprite.y, -1);
                      actor.overlay.playSequence(actor.sprite.sequence, -1);
                  }
                  actor.sprite.anchor = 0;
                  actor.sprite.playSequence(0, -1);
                  activeObjects.addElement(actor);
              } else
              if(actor.type == 1)
              {
                  actor.flipped = true;
                  actor.dirY = (byte)reserveUnits.size();
                  actor.flipped = true;
                  actor.frameStep = 0;
                  actor.position = layoutTable[reserveUnits.size()];
                  actor.createSprite();
                  actor.sprite.anchor = 0;
                  actor.sprite.playSequence(0, -1);
                  reserveUnits.addElement(actor);
                  activeObjects.addElement(actor);
              }
          }
         
      }

      // One int is read and discarded to move past it before the slot entries.
      dataStream.readInt();
      for(int i = 0; i < slots.size(); i++)
      {
          flag = dataStream.readBoolean();
          k = dataStream.readInt();
          activeSlot = (Table)slots.elementAt(i);
          activeSlot.active = flag;
          activeSlot.tableType = (byte)k;
          if(activeSlot.active)
          {
              // Types 2 and 4 choose their tile from level.phase, types 6 and 8 from level.state;
              // any other type keeps its existing imageId.
              if(activeSlot.tableType == 2)
              {
                  activeSlot.imageId = StageView.tileIds[0][level.phase];
              } else
              if(activeSlot.tableType == 4)
              {
                  activeSlot.imageId = StageView.tileIds[1][level.phase];
              } else
              if(activeSlot.tableType == 6)
              {
                  activeSlot.imageId = StageView.tileIds[2][level.state];
              } else
              if(activeSlot.tableType == 8)
                  activeSlot.imageId = StageView.tileIds[3][level.state];
              activeSlot.buildSprite();
              activeSlot.sprite.anchor = 0;
              // Slot 6 is shifted left half a cell and up a quarter cell and has its level
              // lowered; slots 9 and above shift up a quarter cell only.
              if(i == 6)
              {
                  activeSlot.level--;
                  activeSlot.sprite.x -= Grid.cellWidth / 2;
                  activeSlot.sprite.y -= Grid.cellHeight / 4;
              } else
              if(i >= 9)
                  activeSlot.sprite.y -= Grid.cellHeight / 4;
          }
         
      }

      cache2.clear();
      int h = dataStream.readInt();
      for(int j = 0; j < h; j++)
      {
          short itemId = dataStream.readShort();
          // An id missing from foods yields null, and reading minX then throws, so the load fails.
          currentItem = (Attributes)itemRegistry.foods.get(new Short(itemId));
          cache2.put(new Short(currentItem.minX), currentItem);
      }

      // drawOrder is rebuilt from items not listed in the record; each one is inserted at the
      // front, so the list ends up in reverse enumeration order.
      drawOrder.removeAllElements();
      for(Enumeration enumeration1 = itemRegistry.foods.elements(); enumeration1.hasMoreElements();)
      {
          currentItem = (Attributes)enumeration1.nextElement();
          if(!cache2.contains(currentItem))
              if(drawOrder.isEmpty())
                  drawOrder.addElement(currentItem);
              else
                  drawOrder.insertElementAt(currentItem, 0);
      }

      // The finally block still runs after this return and closes both streams.
      return true;
    }
    catch(Exception exception)
    {
        exception.printStackTrace();
        // Clearing level marks the failed load, but actors, slots and lists filled before the
        // exception keep their partial contents.
        level = null;
    }
    finally{
     try
     {
         if(dataStream != null)
             dataStream.close();
         if(byteStream != null)
             byteStream.close();
         dataStream = null;
         byteStream = null;
     }
     catch(Exception closeException)
     {
         closeException.printStackTrace();
     }
     }
    // Reached only when an exception was thrown during decoding.
    return false;
  }
}
