package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named int values kept in one RMS record, so they survive a restart. init() loads them, putInt
 * changes only the table, and commit() writes the whole table back.
 */
public final class SaveStore {

    private static final String STORE_NAME = "save";
    private static SaveStore instance;
    private Hashtable values;

    public static void init() {
        if (instance == null) {
            instance = new SaveStore();
            instance.values = new Hashtable();
            instance.load();
        }
    }

    public static SaveStore getInstance() {
        return instance;
    }

    /**
     * Values not committed before this are lost.
     */
    public static void release() {
        instance = null;
    }

    public final int getInt(String key, int defaultValue) {
        Integer value = (Integer) values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value.intValue();
    }

    public final void putInt(String key, int value) {
        values.put(key, new Integer(value));
    }

    /**
     * The record holds the pair count, then each key (UTF) and its int.
     */
    public final void commit() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeInt(((Integer) values.get(key)).intValue());
            }
            out.close();
            byte[] data = bytes.toByteArray();

            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record of a new store gets id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(store);
    }

    private void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // A new store has no record yet, so every read gets its default.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    values.put(key, new Integer(in.readInt()));
                }
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(store);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
