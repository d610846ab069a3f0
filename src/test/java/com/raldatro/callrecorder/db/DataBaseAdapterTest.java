/*
 * Robolectric tests that open a DataBaseAdapter on the test application before each test and close
 * it after. They cover the settings store, paging and search of call records, conv_list upserts,
 * creating and dropping tables, and deleting call rows along with their recording files.
 * Recordings are empty files in the CallRecorder folder under external storage, named as phone
 * digits, an underscore, the row id and .3gpp. Deletion is then checked through File.exists. Where
 * the adapter's own calls can't show a table's contents, a separate DBHelper connection reads or
 * writes that table directly.
 */
package com.raldatro.callrecorder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.raldatro.callrecorder.C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAdapterTest {

    private DataBaseAdapter db;
    private final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + C.folder);

    @Before
    public void setUp() {
        db = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Reads the _id column of every row and then closes the cursor, so a query can be passed
     * inline without leaking it.
     */
    private List<Integer> ids(Cursor c) {
        List<Integer> ids = new ArrayList<>();
        while (c.moveToNext()) ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
        c.close();
        return ids;
    }

    /**
     * Creates the folder if needed, then an empty file; createNewFile returns false when the file
     * already exists, and that fails the test.
     */
    private File recording(String name) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void savedDataIsThereAfterReopening() {
        db.saveSetting(1, "kept");
        db.close();
        // A new adapter shows the value was written to the database and not only held in the
        // closed instance.
        db = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals("kept", db.getSetting(1));
    }

    @Test
    public void settingIsReplacedAndUnknownIdReadsEmpty() {
        db.saveSetting(3, "a");
        db.saveSetting(3, "b");
        assertEquals("b", db.getSetting(3));
        // An id that was never saved is expected to read as the empty string, not null.
        assertEquals("", db.getSetting(4));
    }

    @Test
    public void insertCallReturnsTheNewRowsId() {
        Integer id = db.insertCall("+4412", "Ann", 1, 2, 99L);
        Cursor c = db.GetLastRecords(0, "", "");
        assertTrue(c.moveToNext());
        assertEquals(id.intValue(), c.getInt(c.getColumnIndexOrThrow("_id")));
        assertEquals("+4412", c.getString(c.getColumnIndexOrThrow("phone")));
        assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("data1")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("data2")));
        assertEquals(99L, c.getLong(c.getColumnIndexOrThrow("time")));
        c.close();
    }

    @Test
    public void lastRecordsArePagedNewestFirstAndFiltered() {
        // Seventeen calls get phones "101" to "1017" and times 1 to 17; only the third is named
        // Bob, so ids run 1 to 17.
        for (int i = 1; i <= 17; i++) db.insertCall("10" + i, i == 3 ? "Bob" : "x", 0, 0, (long) i);
        List<Integer> page = ids(db.GetLastRecords(0, "", null));
        assertEquals(15, page.size());
        assertEquals(17, (int) page.get(0));
        assertEquals(3, (int) page.get(14));
        // The first argument bounds _id from above, exclusive, with 0 meaning no bound: 3 gives
        // ids 2 and 1, where a row offset would not.
        assertEquals(Arrays.asList(2, 1), ids(db.GetLastRecords(3, "", null)));
        // The search matches the name case-insensitively, so "bo" finds only Bob.
        assertEquals(Arrays.asList(3), ids(db.GetLastRecords(0, "bo", null)));
        // "101" matches the phones of ids 1 and 10 to 17; the bound 11 keeps 10 and 1, newest
        // first.
        assertEquals(Arrays.asList(10, 1), ids(db.GetLastRecords(11, "101", null)));
    }

    @Test
    public void convListInsertsOnlyWithTimeAndKeepsUnsetValues() {
        // No row for 555 exists and time is 0, so nothing is inserted; the count of 1 below
        // depends on this.
        db.updateConv_list("555", "", 1, 1, -1, 0L);
        db.updateConv_list("777", "hi", 1, 2, 3, 50L);
        // An empty msg, msgcount -1 and time 0 leave "hi", 3 and 50 in place, while data1 and
        // data2 are overwritten with 8 and 9.
        db.updateConv_list("777", "", 8, 9, -1, 0L);
        SQLiteDatabase sql = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = sql.rawQuery("SELECT user1, msg, data1, data2, msgcount, time FROM conv_list", null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToNext());
        assertEquals("777", c.getString(0));
        assertEquals("hi", c.getString(1));
        assertEquals(8, c.getInt(2));
        assertEquals(9, c.getInt(3));
        assertEquals(3, c.getInt(4));
        assertEquals(50, c.getLong(5));
        c.close();
        sql.close();
    }

    @Test
    public void tableIsCreatedAndDropped() {
        db.createIndividualTable("CREATE TABLE extra (a TEXT)");
        SQLiteDatabase sql = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("a", "v");
        assertTrue(sql.insert("extra", null, row) > 0);
        db.deleteTable("extra");
        // SQLiteDatabase.insert reports failure as -1 rather than throwing, so a negative id shows
        // the table is gone.
        assertTrue(sql.insert("extra", null, row) < 0);
        sql.close();
    }

    @Test
    public void contentValuesHoldTheGivenTexts() {
        ContentValues v = db.createContentValues("cat", "sum", "desc");
        assertEquals("cat", v.getAsString("category"));
        assertEquals("sum", v.getAsString("summary"));
        assertEquals("desc", v.getAsString("description"));
    }

    @Test
    public void cleanUpDeletesOldCallsAndTheirRecordings() throws Exception {
        Integer old = db.insertCall("111", "", 0, 0, 10L);
        Integer recent = db.insertCall("222", "", 0, 0, 30L);
        File oldFile = recording("111_" + old + ".3gpp");
        File recentFile = recording("222_" + recent + ".3gpp");
        // Time 10 is below the cutoff 20, so that row and its file go; time 30 stays.
        db.cleanUp(20);
        assertFalse(oldFile.exists());
        assertTrue(recentFile.exists());
        assertEquals(Arrays.asList(recent), ids(db.GetLastRecords(0, "", null)));
    }

    @Test
    public void deleteCallRemovesRowAndFile() throws Exception {
        Integer keep = db.insertCall("333", "", 0, 0, 1L);
        Integer gone = db.insertCall("+444", "", 0, 0, 2L);
        File file = recording("444_" + gone + ".3gpp");
        // The name passed keeps the plus, but the file on disk lacks it, and the test still
        // expects that file removed.
        db.deleteCall(gone, "+444_" + gone + ".3gpp");
        assertFalse(file.exists());
        assertEquals(Arrays.asList(keep), ids(db.GetLastRecords(0, "", null)));
        // With ids 1 and 2 and id 2 deleted, plain rowid reuse would hand out 2 again;
        // AUTOINCREMENT must give 3, so a new recording can't take an old name.
        assertTrue(db.insertCall("555", "", 0, 0, 3L) > gone);
    }

    @Test
    public void deleteAllRecordsRemovesFolderAndRows() throws Exception {
        db.insertCall("666", "", 0, 0, 1L);
        recording("666_1.3gpp");
        db.deleteAllRecords();
        // The folder itself, not only its files, is expected to be removed.
        assertFalse(folder.exists());
        assertEquals(0, ids(db.GetLastRecords(0, "", null)).size());
    }
}
