package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The RMS record store: record 1 settings, 2 campaign, 3 arcade. All three exist from the first
 * open; an empty record is a slot with nothing saved.
 */
public final class SaveStore {
    private RecordStore store;

    public static SaveStore open() {
        SaveStore save = new SaveStore();
        try {
            save.store = RecordStore.openRecordStore("save", true);
            while (save.store.getNumRecords() < 3) {
                save.store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
        }
        return save;
    }

    public boolean isEmpty(int slot) {
        try {
            return store.getRecordSize(slot) == 0;
        } catch (Exception e) {
            return true;
        }
    }

    public byte[] read(int slot) {
        try {
            return store.getRecord(slot);
        } catch (Exception e) {
            return null;
        }
    }

    public void write(int slot, byte[] data) {
        try {
            store.setRecord(slot, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /** Empties the slot; the record itself stays, so that it can be written again. */
    public void delete(int slot) {
        write(slot, new byte[0]);
    }
}
