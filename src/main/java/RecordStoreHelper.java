/*
 * open loads every pair of a store into a static table and remembers which record holds each key,
 * so put can overwrite that record instead of adding another. get and getInt are static and read
 * whatever the latest open on any helper loaded, so callers open, read or write, then close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key and value settings over a MIDP RecordStore. Each record holds one pair as two UTF strings,
 * the key and then its value.
 */
public final class RecordStoreHelper
{
	/**
	 * Static and shared by every helper; each open replaces it.
	 */
	private static Hashtable values = new Hashtable();
	/**
	 * Maps each key to the id of the record that holds it; put uses it to choose between setRecord
	 * and addRecord.
	 */
	private Hashtable recordIds;
	private RecordStore store;

	/**
	 * Opens the store, creating it when missing, and reads all its pairs; get reads them until
	 * the next open.
	 */
	public void open(String name) throws RecordStoreException, IOException
	{
		this.store = RecordStore.openRecordStore(name, true);
		// Replacing the table means keys from a store opened before no longer show through get.
		values = new Hashtable();
		this.recordIds = new Hashtable();
		RecordEnumeration records = this.store.enumerateRecords(null, null, false);
		while (records.hasNextElement())
		{
			int id = records.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
			String key = in.readUTF();
			values.put(key, in.readUTF());
			// If two records hold the same key, whichever the enumeration reaches later wins, both
			// in values and in recordIds.
			this.recordIds.put(key, new Integer(id));
		}
		records.destroy();
	}

	/**
	 * Writes the pair through to the store, replacing the key's old value.
	 */
	public void put(String key, String value) throws RecordStoreException, IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		out.writeUTF(value);
		byte[] data = bytes.toByteArray();
		Integer id = (Integer) this.recordIds.get(key);
		if (id == null)
		{
			// addRecord returns the new record's id, which is kept so the next put on this key
			// overwrites that record.
			this.recordIds.put(key, new Integer(this.store.addRecord(data, 0, data.length)));
		} else
		{
			this.store.setRecord(id.intValue(), data, 0, data.length);
		}
		values.put(key, value);
	}

	public void close() throws RecordStoreException
	{
		this.store.closeRecordStore();
	}

	/**
	 * The key's value in the store last opened, or null.
	 */
	public static String get(String key)
	{
		return (String) values.get(key);
	}

	public static int getInt(String key, int defaultValue)
	{
		String value = get(key);
		// Integer.parseInt throws NumberFormatException if the stored value is not a decimal
		// integer.
		return value == null ? defaultValue : Integer.parseInt(value);
	}
}
