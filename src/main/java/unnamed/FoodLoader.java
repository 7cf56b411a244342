/*
 * Reads the bundled "/food" resource and fills foods with one Attributes per record, keyed by its
 * id as a Short. Nothing in the class calls load, so callers must call it before using foods; the
 * food field ends up holding the last record parsed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 食物资源加载器
 */
public final class FoodLoader {

    public  Hashtable foods = new Hashtable();

    public  Attributes food;

    public  InputStream stream;

    public  DataInputStream dataStream;

    public final void load() {
        this.stream = getClass().getResourceAsStream("/food");
        this.dataStream = new DataInputStream(this.stream);
        parseRecords(this.dataStream);
    }

    private void parseRecords(DataInputStream in) {
        try {

            // A short count comes before the records; a failed read ends parsing, and records
            // stored so far stay in the table.
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                this.food = new Attributes();
                this.food.id = in.readShort();
                // The UTF string after the id is read only to move past it and is not stored.
                in.readUTF();
                this.food.category = in.readByte();
                this.food.price = in.readShort();
                this.food.cost = in.readInt();
                this.food.cookTime = in.readByte();
                this.food.iconId = in.readShort();
                this.food.imageId = in.readShort();
                this.food.goldReward = in.readShort();
                // A repeated id replaces the earlier entry.
                this.foods.put(new Short(this.food.id), this.food);

            }


        } catch (Exception pe) {
            pe.printStackTrace();
        } finally {
            try {
                if (this.stream != null) {
                    this.stream.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ee) {
            }
        }
    }

}
