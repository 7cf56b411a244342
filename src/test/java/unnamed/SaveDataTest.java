/*
 * Checks that SaveData.initStore fills a new record store with its default records, and that a
 * second SaveData opened on the same store name keeps values written earlier instead of rewriting
 * the defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void initStoreWritesTheDefaultsOnlyOnce() throws Exception {
        HeadlessHost.start();
        SaveData save = new SaveData();
        save.store = new RecordStorage("saveDataTest");
        save.initStore();
        assertTrue(save.exists());
        assertEquals(0, save.readInt(1));
        assertEquals(-1, save.readInt(37));
        assertEquals(11, save.readBytes(38).length);
        // Record 3 holds three ints in a row, with defaults 1, 0 and 20.
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(save.readBytes(3)));
        assertEquals(1, header.readInt());
        assertEquals(0, header.readInt());
        assertEquals(20, header.readInt());

        save.writeInt(40, 7);
        save.writeBytes(50, new byte[]{5});
        // The store is closed before a second instance opens it under the same name.
        save.close();

        SaveData again = new SaveData();
        again.store = new RecordStorage("saveDataTest");
        again.initStore();
        assertEquals(7, again.readInt(40));
        assertEquals(5, again.readBytes(50)[0]);
        // Record 51 was never written, so it still reads -1.
        assertEquals(-1, again.readInt(51));
    }
}
