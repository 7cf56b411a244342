package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A record store opened on first use. Records are numbered from 1.
 */
public final class RecordStorage {
    public String name;
    private RecordStore store;

    public RecordStorage(String name) {
        this.name = name;
    }

    public final boolean exists() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(this.name)) {
                return true;
            }
        }
        return false;
    }

    public final void close() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e) {
            }
            this.store = null;
        }
    }

    /**
     * Creates the store and empty records up to id as needed.
     */
    public final void write(int id, byte[] data) throws Exception {
        open(true);
        while (this.store.getNextRecordID() <= id) {
            this.store.addRecord(new byte[0], 0, 0);
        }
        this.store.setRecord(id, data, 0, data.length);
    }

    // Throws when the store or the record is not there.
    public final byte[] read(int id) throws Exception {
        open(false);
        return this.store.getRecord(id);
    }

    private void open(boolean create) throws Exception {
        if (this.store == null) {
            this.store = RecordStore.openRecordStore(this.name, create);
        }
    }
}
