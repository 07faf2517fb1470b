/*
 * Saves a byte array in the "ducatiextreme" record store on a background thread. saveData puts the
 * array in pendingData and starts a thread on the shared TrackCanvas instance, whose run deletes
 * the store, reopens it with create enabled and adds the array as a record.
 */
import javax.microedition.rms.RecordStore;

public class RecordSaver implements Runnable {
    public static final boolean ENABLED = true;
    public static byte[] pendingData;
  
    public static void saveData(byte[] data) {
        if (data == null) {
            return;
        }
        RecordSaver.pendingData = data;
        // run is synchronized on the shared instance, so overlapping saves run one after another,
        // each reading pendingData when it reaches addRecord.
        new Thread(TrackCanvas.recordSaver).start();
    }

    public synchronized void run() {
        try {
            try {
                RecordStore.deleteRecordStore("ducatiextreme");
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Record store ducatiextreme not found:").append(exception.toString()).toString());
            }
            try {
                RecordStore recordStore = RecordStore.openRecordStore("ducatiextreme", true);
                try {
                    recordStore.addRecord(pendingData, 0, pendingData.length);
                } finally {
                    // The store is closed even when addRecord throws.
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Save record ducatiextreme failed:").append(exception.toString()).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
