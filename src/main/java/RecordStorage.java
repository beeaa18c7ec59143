/*
 * Stores byte records in record stores, keyed by the hash of a string key. An index store named
 * "harunaga" holds one record that maps each key hash to a record id, a label and the number of
 * the data store "harunaga<n>" holding it. load reads that record into caches, and flush writes it
 * back and closes the stores. Lookups use only caches[0], though both maps are read and written.
 * load must run before any lookup, and flush last.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
	/**
	 * Index record found by load; flush overwrites it, or adds a new record when none was found.
	 */
	private static MenuOption currentEntry;
	private static RecordStore store;
	/**
	 * Data stores, opened on first use by getStore and closed in flush.
	 */
	private static final RecordStore[] stores = new RecordStore[6];
	private static final IntHashMap[] caches = { new IntHashMap(128), new IntHashMap(256) };

	/**
	 * Scans the index store for a record that starts with the marker name; records before it
	 * without the marker are deleted. The match is read in the same reverse cache order flush
	 * writes: per cache a short count, then each entry's key, record id, label and store number.
	 */
	public static void load() {
		try {
			ByteBuffer b = new ByteBuffer(0);
			store = openStore("harunaga");
			RecordEnumeration records = store.enumerateRecords(null, null, true);
			while (records.hasNextElement()) {
				int ri = records.nextRecordId();
				byte[] data = store.getRecord(ri);
				if (data != null) {
					b.setData(data);
					if ("harunaga".equals(b.readUtf8("harunaga".length()))) {
						for (int i = caches.length; --i >= 0;) {
							int t = b.readShort();
							while (--t >= 0) {
								int key = b.readInt();
								caches[i].put(key, new MenuOption(b.readInt(), b.readString((byte)1), b.readByte()));
							}
						}
						currentEntry = new MenuOption(ri, "0", (byte)0);
						break;
					} else {
						deleteRecord(store, ri);
					}
				}
			}
		} catch (RecordStoreException e) {
			// A broken index store is deleted entirely, so the next start begins empty.
			deleteStore(store, "harunaga");
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	public static ByteBuffer openReader(int key) {
		return openReaderFor(key, (byte)0);
	}	

	/**
	 * Returns null when the key is unknown or the read fails; a failed record is deleted from its
	 * store.
	 */
	private static ByteBuffer openReaderFor(int key, byte prefix) {
		MenuOption entry = (MenuOption) caches[0].get(key);
		if (entry != null) {
			try {
				return new ByteBuffer(getStore(entry.kind).getRecord(entry.code));
			} catch (RecordStoreException e) {
				deleteRecord(stores[entry.kind], entry.code);
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void save(String key, String label, byte[] data) {
		saveInternal(key, label, data, 0, data.length, (byte)0);
	}

	/**
	 * Overwrites an existing record in place. If its store is full, the old record is deleted and
	 * the loop retries it as a new record. A new record goes into the first store with room among
	 * those the step below allows.
	 */
	private static void saveInternal(String key, String label, byte[] data, int offset, int length, byte prefix) {
		int hash = key.hashCode();
		MenuOption entry = (MenuOption) caches[0].get(hash);
		for (byte index = 0;;) {
			try {
				if (entry == null) {
					// A non-null put result means the hash was already mapped; this is only
					// printed.
					if (caches[0].put(hash, new MenuOption(getStore(index).addRecord(data, offset, length), label, index)) != null) {
						try {
							throw new Exception("key duplicated");
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} else {
					getStore(entry.kind).setRecord(entry.code, data, offset, length);
					entry.label = label;				
				}
				break;
			} catch (RecordStoreFullException e) {
				if (entry == null) {
					// When a store is full, a new record moves on by caches.length, trying store
					// 0, then 2, then 4, and gives up after that.
					index += caches.length;
					if (index >= stores.length) {
						e.printStackTrace();
						break;
					}
				} else {
					deleteRecord(getStore(entry.kind), entry.code);
					entry = null;
				}				
			} catch (RecordStoreException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	private static RecordStore getStore(int index) {
		return stores[index] == null ? (stores[index] = openStore("harunaga" + index)) : stores[index];
	}

	public static void saveRange(String key, String label, byte[] data, int offset, int length	) {
		saveInternal(key, label, data, offset, length, (byte)0);
	}
	
	private static void deleteRecord(RecordStore rs, int id) {
		try {
			rs.deleteRecord(id);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void deleteStore(RecordStore rs, String name) {
		closeStore(rs);
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens an existing store, creating it when missing. Returns null on failure, after posting
	 * -10 for a failed create, or -7 for other errors, which also delete the store.
	 */
	private static RecordStore openStore(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			try {
				rs = RecordStore.openRecordStore(name, true);
			} catch (RecordStoreException e2) {
				GameCore.instance.postError((byte) -10, name, e2);
			}
		} catch (Throwable e) {
			deleteStore(null, name);
			GameCore.instance.postError((byte) -7, "error at opening rms", e);
		}
		return rs;
	}

	/**
	 * Rebuilds the whole index in a 10000-byte buffer and writes it as one record; data stores and
	 * the index are closed afterwards, even on failure.
	 */
	public static void flush() {
		store = openStore("harunaga");
		ByteBuffer buf = new ByteBuffer(10000);
		buf.writeUtf8("harunaga");
		for (int i = caches.length; --i >= 0;) {
			IntHashMap cache = caches[i];
			int[] k = cache.keys();
			buf.writeShort((short)k.length);
			for (int t = k.length; --t >= 0;) {
				int m = k[t];
				MenuOption entry = (MenuOption) cache.get(m);
				buf.writeInt(m);
				buf.writeInt(entry.code);
				buf.writeString(entry.label, (byte)1);
				buf.writeByte(entry.kind);
			}
		}
		try {
			if (currentEntry == null) {
				store.addRecord(buf.data, 0, buf.getPosition());
			} else {
				store.setRecord(currentEntry.code, buf.data, 0, buf.getPosition());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			for (int i = stores.length; --i >= 0;) {
				closeStore(stores[i]);
			}
			closeStore(store);
		}
	}

	/**
	 * Label stored for a key's hash, or "0" when there is none.
	 */
	public static String getString(int key) {
		MenuOption entry = (MenuOption) caches[0].get(key);
		if (entry != null) {
			return entry.label;
		}
		return "0";
	}
}
