/*
 * Saves game state as numbered records in one RecordStorage store. Each record holds a four-byte
 * big-endian int or raw bytes. initStore seeds defaults only when the store does not yet exist;
 * readInt and readBytes return what was stored. Failures are printed or swallowed rather than
 * thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {
    public String storeName = "redHouseYIWA";
    public RecordStorage store = new RecordStorage(storeName);

    public final void initStore() {
        // Seeding order matters: records 1 to 45 start as int 0, then records 37, 38 and 3 to 19
        // are overwritten with their own defaults.
        if (!this.exists()) {
            this.close();
            for (int i = 1; i < 46; i++) {
                writeInt(i, 0);
            }
            writeInt(37, -1);
            byte flagBytes[] = new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            // Record 38 holds eleven zero bytes.
            writeBytes(38, flagBytes);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            // Each record from 3 to 19 gets three ints: i - 2, 0 and i + 17. So record 3 holds 1,
            // 0, 20 and record 19 holds 17, 0, 36.
            for (int i = 3; i < 20; i++) {
                try {
                    ds.writeInt(i - 2);
                    ds.writeInt(0);
                    ds.writeInt(i + 17);
                    ds.flush();
                    writeBytes(i, bs.toByteArray());
                    // Reset empties the buffer so each record gets only its own twelve bytes.
                    bs.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                bs.close();
                ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.close();
        }
    }

    public final boolean exists() {
        return store.exists();
    }

    public final void close() {
        store.close();
    }

    public final void writeInt(int idx, int value) {
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            ds.writeInt(value);
            ds.flush();
            byte data[] = bs.toByteArray();
            store.write(idx, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void writeBytes(int idx, byte[] data) {
        try {
            store.write(idx, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int readInt(int idx) {
        // Gives -1 on any failure, which callers cannot tell apart from a stored -1 such as record
        // 37's default.
        int value = -1;
        DataInputStream ds = null;
        try {
            byte[] data = store.read(idx);
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            ds = new DataInputStream(bs);
            value = ds.readInt();
        } catch (Exception e) {
        }
        return value;
    }

    public final byte[] readBytes(int idx) {
        // Null on any failure.
        byte[] data = null;
        try {
            data = store.read(idx);
        } catch (Exception e) {
        }
        return data;
    }

}
