/*
 * Reads the bundled "/customer" resource and fills the customers table with one Actor2 per record,
 * keyed by its type as a Short. The constructor runs load at once. load opens the stream, and
 * parseRecords reads every record and then closes the streams. The customer field is left holding
 * the last record parsed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 顾客加载器
 */
public final class CustomerLoader {

    /**
     * Maps a Short type to its Actor2; a later record with the same type replaces the earlier one.
     */
    public  Hashtable customers = new Hashtable();

    public  InputStream stream;

    public  DataInputStream dataStream;

    public  Actor2 customer;

    public CustomerLoader() {
        load();
    }

    public final void load() {
        this.stream = getClass().getResourceAsStream("/customer");
        this.dataStream = new DataInputStream(this.stream);
        parseRecords(this.dataStream);
    }

    private void parseRecords(DataInputStream in) {
        try {

            // A short record count comes first, then each record's fields in exactly the order
            // read below; a failed read stops parsing, and records already stored stay in the
            // table.
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                this.customer = new Actor2();
                this.customer.type = in.readShort();
                this.customer.layer = in.readByte();

                byte idCount = in.readByte();
                this.customer.imageIds = new short[idCount];
                for (int j = 0; j < idCount; j++) {
                    this.customer.imageIds[j] = in.readShort();
                }

                idCount = in.readByte();
                this.customer.seatImageIds = new short[idCount];
                for (int j = 0; j < idCount; j++) {
                    this.customer.seatImageIds[j] = in.readShort();
                }

                // Times are stored as signed bytes of seconds and kept in milliseconds, so 5
                // becomes 5000.
                byte seconds = in.readByte();
                this.customer.eatingTime = 1000 * seconds;
                seconds = in.readByte();
                this.customer.orderingTime = 1000 * seconds;
                this.customer.maxCategory = in.readByte();
                this.customer.patienceLoss = in.readByte();
                this.customers.put(new Short(this.customer.type), this.customer);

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
