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
        InputStream stream2 = null;
        try {
            stream2 = getClass().getResourceAsStream("/humen.idx");
            DataInputStream in2 = new DataInputStream(stream2);


            short count = in2.readShort();
            for (int i = 0; i < count; i++) {

                this.human = new Actor();
                this.human.radius = in.readShort();
                in.readUTF();
                this.human.resId = in.readShort();
                this.human.height = (short) in.readByte();
                this.human.width = (short) in.readByte();
                this.human.speed = in.readShort();
                this.human.dirX = in.readByte();
                in.readByte();
                this.human.type = in.readByte();
                in.readByte();

                this.human.depth = in.readShort();
                this.human.anchor = in.readShort();
                this.humans.put(new Short(this.human.radius), this.human);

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
                if (stream2 != null) {
                    stream2.close();
                }
            } catch (Exception ee) {
            }
        }

    }


}
