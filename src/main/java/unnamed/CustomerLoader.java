package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 顾客加载器
 */
public final class CustomerLoader {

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

            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                this.customer = new Actor2();
                this.customer.type = in.readShort();
                this.customer.layer = in.readByte();

                byte namCnt = in.readByte();
                this.customer.imageIds = new short[namCnt];
                for (int j = 0; j < namCnt; j++) {
                    this.customer.imageIds[j] = in.readShort();
                }

                namCnt = in.readByte();
                this.customer.pathIds = new short[namCnt];
                for (int j = 0; j < namCnt; j++) {
                    this.customer.pathIds[j] = in.readShort();
                }

                byte tmp = in.readByte();
                this.customer.lastTick = 1000 * tmp;
                tmp = in.readByte();
                this.customer.startTime = 1000 * tmp;
                this.customer.flags = in.readByte();
                this.customer.hp = (short) in.readByte();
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
