import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps values on the phone between runs, one record store per name, holding the value as text in
 * its first record.
 */
public final class SaveData
{
  /**
   * Whether a value has been saved under a name.
   *
   * @param name   the record store name.
   */
  public static boolean exists(String name)
  {
    String[] names = RecordStore.listRecordStores();
    // listRecordStores gives null when the MIDlet suite has no stores.
    for (int i = 0; names != null && i < names.length; i++)
    {
      if (names[i].equals(name))
        return true;
    }
    return false;
  }

  /**
   * Read the value saved under a name.
   *
   * @param name   the record store name.
   * @return       the saved record.
   */
  public static byte[] read(String name) throws RecordStoreException
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    try
    {
      // Record IDs start at 1, so the first record added is record 1.
      return store.getRecord(1);
    }
    finally
    {
      // The store is closed even when getRecord throws.
      store.closeRecordStore();
    }
  }

  /**
   * Turn a record read by {@link #read(String)} back into a number.
   *
   * @param record   the saved record.
   * @throws NumberFormatException when the record isn't a number.
   */
  public static long toLong(byte[] record)
  {
    // The bytes are decoded with the platform's default encoding, and only an optional '-' and
    // digits parse.
    return Long.parseLong(new String(record));
  }

  /**
   * Save a number under a name, replacing any value saved before.
   *
   * @param value   the number to save.
   * @param name    the record store name.
   */
  public static void write(long value, String name) throws RecordStoreException
  {
    byte[] record = Long.toString(value).getBytes();
    RecordStore store = RecordStore.openRecordStore(name, true);
    try
    {
      // The first write adds record 1, and later writes overwrite it, so the store holds only one
      // record.
      if (store.getNumRecords() == 0)
        store.addRecord(record, 0, record.length);
      else
        store.setRecord(1, record, 0, record.length);
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
