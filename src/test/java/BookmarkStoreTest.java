/*
 * Checks SettingsStore's bookmark records. Each test deletes the record store first, then reads
 * names, items and symbologies back after adding, renaming or clearing entries. An empty store
 * reads as one placeholder row: "<..>" with an empty item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

/** The bookmark records of SettingsStore: name;item#symbology, the empty store, renaming, clearing. */
public class BookmarkStoreTest {
    private SettingsStore store;

    /** Empties the bookmark store (RMS is shared by every test in the JVM). */
    static void clear() {
        TestHost.boot();
        try {
            // The store name comes from Strings.get, which gives the key "STORE" itself when the
            // table lacks it. A missing store throws RecordStoreException, which is ignored.
            RecordStore.deleteRecordStore(Strings.get("STORE"));
        } catch (RecordStoreException e) {
            // there was none
        }
    }

    @Before
    public void setUp() {
        clear();
        store = new SettingsStore();
    }

    @Test
    public void emptyStoreGivesThePlaceholderRow() {
        assertArrayEquals(new String[] {"<..>"}, store.getNames());
        assertArrayEquals(new String[] {""}, store.getItems());
    }

    @Test
    public void decodedTextWithHashKeepsItsTailAndSymbology() {
        store.addEntry("Page", "http://example.com/a#top", "QR Code");
        assertArrayEquals(new String[] {"http://example.com/a#top"}, store.getItems());
        assertArrayEquals(new String[] {"QR Code"}, store.getSymbologies());
    }

    @Test
    public void clearingBeforeAnyReadEmptiesTheStore() {
        // removeAll runs here on an instance that has read nothing. A second instance then writes,
        // and a third clears, so the placeholder row shows that the last clear emptied the stored
        // record.
        store.removeAll(); // nothing stored yet
        new SettingsStore().addEntry("A", "one", "QR Code");
        SettingsStore fresh = new SettingsStore();
        fresh.removeAll();
        assertArrayEquals(new String[] {"<..>"}, fresh.getNames());
    }

    @Test
    public void lastEntryCanBeRenamed() {
        store.addEntry("A", "one", "QR Code");
        store.addEntry("B", "two", "QR Code");
        String[] names = store.getNames();
        store.updateEntry(names[1], "Z");
        assertEquals("Z", store.getNames()[1]);
    }
}
