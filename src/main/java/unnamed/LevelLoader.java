/*
 * Loads one level's coin goals, customer size weights, spawn rate and customer templates. reset
 * must run before any load, because both load paths copy customers out of the CustomerLoader it
 * creates. loadLevel either builds a fixed setup for id -1 or calls readResource. readResource
 * finds the level's byte offset in an index resource and passes the data stream, positioned there,
 * to readLevelData. templates is cleared on every load, so it holds only the current level's
 * customers, keyed by customer type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class LevelLoader {
   public short type;
   public int startCoins;
   public int targetCoins;
   public int spawnRate;
   public int[] sizeWeights;
   /**
    * Stage 1 uses the 4-entry row, stage 2 the 6-entry row, and stage 3 and later the 8-entry row.
    */
   public int[][] endlessSizeWeights = new int[][]{{25, 25, 25, 25}, {10, 15, 20, 20, 15, 10}, {10, 15, 15, 15, 15, 15, 10, 5}};
   public int[] endlessSpawnRates;
   /**
    * Counts loads of type 18 levels. In this class only the constructor sets it and only loadLevel
    * changes it.
    */
   public int stage;
   public InputStream stream;
   public DataInputStream dataStream;
   public InputStream indexStream;
   public DataInputStream indexDataStream;
   public CustomerLoader customerLoader;
   public Hashtable templates;
   /**
    * The customer most recently copied by a load; each copy is also stored in templates.
    */
   public Actor2 customer;
   // Save slot the current day started from; 0 when there is none (a fresh game), so a retry
   // after a loss starts a new game instead of loading a record.
   public int recordId;

   public LevelLoader() {
      // Spawn rates by stage for type 18 levels, falling from 150 to 5; stage 8 and later use the
      // last value.
      this.endlessSpawnRates = new int[]{150, 120, 90, 70, 40, 30, 20, 10, 5};
      this.stage = 0;
      this.templates = new Hashtable();
   }

   public final void reset() {
      // A new loader is made on each call, and loadLevel reads customer templates from it.
      this.customerLoader = new CustomerLoader();
   }

   public final void loadLevel(int levelId) {
      if (levelId == -1) {
         this.templates.clear();
         this.startCoins = 1500;
         this.targetCoins = 1800;
         this.type = 0;
         // Id -1 reads no resources: 1500 start coins, 1800 target, type 0, and customer 0
         // spawning every 15000 ms with chance 100. sizeWeights and spawnRate keep what the
         // previous load left.
         this.customer = ((Actor2)this.customerLoader.customers.get(new Short(Short.parseShort("0")))).copy();
         this.customer.spawnInterval = 15000L;
         this.customer.spawnChance = 100;
         this.templates.put(new Short(this.customer.type), this.customer);
      } else {
         this.templates.clear();
         this.readResource(levelId);
         // Type 18 levels pick size-weight and spawn-rate tables by stage, and each load advances the stage
         // by one.
         if (this.type == 18) {
            // Stage 0 keeps the sizeWeights read from data; stages 1 to 3 use tables 0 to 2, higher
            // stages stay on the last table.
            if (this.stage > 3) {
               this.sizeWeights = this.endlessSizeWeights[2];
            } else if (this.stage > 0) {
               this.sizeWeights = this.endlessSizeWeights[this.stage - 1];
            }

            // With 9 rates, stage 3 picks 70, and stage 8 or more picks 5; a negative stage leaves
            // the rate read from data.
            if (this.stage >= this.endlessSpawnRates.length - 1) {
               this.spawnRate = this.endlessSpawnRates[this.endlessSpawnRates.length - 1];
            } else if (this.stage >= 0) {
               this.spawnRate = this.endlessSpawnRates[this.stage];
            }

            // The increment comes after the lookups, so the first type 18 load uses stage 0.
            ++this.stage;
         }

      }
   }

   public final void readResource(int levelId) {
      // Both resources are reopened on each call, so the data stream starts at byte 0 and skipping
      // the indexed offset lands on the level's record.
      this.stream = this.getClass().getResourceAsStream("/testInfo");
      this.dataStream = new DataInputStream(this.stream);
      this.indexStream = this.getClass().getResourceAsStream("/testInfo.idx");
      this.indexDataStream = new DataInputStream(this.indexStream);

      try {
         try {
            // The index maps level ids to byte offsets in the data file.
            int offset = -1;
            // Index layout: a short entry count, then a short level id and an int offset for each
            // entry; the first matching id wins.
            short entryCount = this.indexDataStream.readShort();

            for(int i = 0; i < entryCount; ++i) {
               short entryId = this.indexDataStream.readShort();
               int entryOffset = this.indexDataStream.readInt();
               if (entryId == levelId) {
                  offset = entryOffset;
                  break;
               }
            }

            if (offset == -1) {
               // For an unknown id, everything but templates keeps its previous values; the
               // finally block still closes all four streams.
               return;
            }

            this.dataStream.skipBytes(offset);
            this.readLevelData(this.dataStream);
         } catch (Exception e) {
            // Read errors are printed and swallowed, so a failed load leaves the fields partly
            // updated.
            e.printStackTrace();
         }
      } finally {
         try {
            if (this.stream != null) {
               this.stream.close();
            }

            if (this.dataStream != null) {
               this.dataStream.close();
            }

            if (this.indexStream != null) {
               this.indexStream.close();
            }

            if (this.indexDataStream != null) {
               this.indexDataStream.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   private void readLevelData(DataInputStream in) {
      try {
         // Record layout: short, UTF, short start coins, short, UTF, int target coins, byte type,
         // then a byte count of size weights and one byte per weight.
         in.readShort();
         in.readUTF();
         this.startCoins = in.readShort();
         in.readShort();
         in.readUTF();
         this.targetCoins = in.readInt();
         this.type = in.readByte();
         byte countLength = in.readByte();
         this.sizeWeights = new int[countLength];

         for(int i = 0; i < countLength; ++i) {
            this.sizeWeights[i] = in.readByte();
         }

         this.spawnRate = in.readByte();
         // Each section starts with a tag byte; only tag 0 reads further bytes.
         byte sectionCount = in.readByte();

         for(int section = 0; section < sectionCount; ++section) {
            switch(in.readByte()) {
            case 0:
               byte customerCount = in.readByte();

               for(int i = 0; i < customerCount; ++i) {
                  // Per customer: a short id, two skipped bytes, a spawn interval byte and a spawn
                  // chance byte.
                  short customerId = in.readShort();
                  this.customer = ((Actor2)this.customerLoader.customers.get(new Short(customerId))).copy();
                  in.readByte();
                  in.readByte();
                  // Spawn intervals are stored in seconds and kept in milliseconds.
                  this.customer.spawnInterval = 1000 * in.readByte();
                  this.customer.spawnChance = in.readByte();
                  // A later customer of the same type replaces the earlier one in templates.
                  this.templates.put(new Short(this.customer.type), this.customer);
               }
               break;
            default:
               break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
