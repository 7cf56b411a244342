/*
 * Reads character records from the "/humen" resource into humans, keyed by id as a Short. The
 * record count comes from the separate "/humen.idx" resource, whose first short is the only value
 * read from it. load opens the data stream, and parseRecords opens the index and reads both,
 * closing every stream at the end. The human field is left holding the last record parsed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 人物资源加载器
 */
public final class HumanLoader {

    public  Hashtable humans = new Hashtable();

    public  InputStream stream;

    public  DataInputStream dataStream;

    public  Actor human;

    public final void load() {
        this.stream = getClass().getResourceAsStream("/humen");
        this.dataStream = new DataInputStream(this.stream);
        parseRecords(this.dataStream);
    }



    private void parseRecords(DataInputStream in) {
        InputStream indexStream = null;
        try {
            indexStream = getClass().getResourceAsStream("/humen.idx");
            DataInputStream index = new DataInputStream(indexStream);


            // The count must match the records in "/humen"; if the data runs out first, the
            // exception ends parsing and keeps what was already stored.
            short count = index.readShort();
            for (int i = 0; i < count; i++) {

                this.human = new Actor();
                this.human.id = in.readShort();
                // The UTF string and the two unnamed bytes below are read only to stay in step
                // with the record layout and are not stored.
                in.readUTF();
                this.human.resId = in.readShort();
                this.human.serviceSkill = in.readByte();
                this.human.workSpeed = in.readByte();
                this.human.wage = in.readShort();
                this.human.unlockDay = in.readByte();
                in.readByte();
                this.human.type = in.readByte();
                in.readByte();

                this.human.portraitId = in.readShort();
                this.human.nameImageId = in.readShort();
                // A repeated id replaces the earlier entry.
                this.humans.put(new Short(this.human.id), this.human);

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
                if (indexStream != null) {
                    indexStream.close();
                }
            } catch (Exception ee) {
            }
        }

    }


}
