// The game's save records, numbered from 0, kept in one MIDP record store.
public class RecordStore {

    private static javax.microedition.rms.RecordStore store;

    public static void open() throws Exception {
        store = javax.microedition.rms.RecordStore.openRecordStore("save", true);
    }

    public static int count() throws Exception {
        return store.getNumRecords();
    }

    public static void add(byte[] data) throws Exception {
        store.addRecord(data, 0, data.length);
    }

    public static void set(int index, byte[] data) throws Exception {
        store.setRecord(index + 1, data, 0, data.length);
    }

    public static byte[] get(int index) throws Exception {
        return store.getRecord(index + 1);
    }
}
