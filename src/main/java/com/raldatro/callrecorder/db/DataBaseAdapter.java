/*
 * Wraps one writable SQLite database for a call recorder, holding call records, settings keyed by
 * id and a conversation list, and deletes recording files on external storage along with their
 * rows. open() must be called first, since it creates the helper and the database handle that
 * every other method uses; close() releases them through the helper. Recording files are found by
 * joining the external storage root, C.folder and a name built from the phone number.
 */
package com.raldatro.callrecorder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.raldatro.callrecorder.C;

import java.io.File;

public class DataBaseAdapter {

    private DBHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;

    public DataBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns this so it can be chained after the constructor; until it runs, database is null and
     * every query method throws NullPointerException.
     */
    public DataBaseAdapter open() throws SQLException {
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteTable(String tablename) {
        // "if exists" makes dropping a missing table a no-op rather than an error.
        database.execSQL("drop table if exists " + tablename + ";");
    }

    public void createIndividualTable(String query) {
        database.execSQL(query);
    }

    public ContentValues createContentValues(String category,String summary, String description) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("summary", summary);
        values.put("description", description);
        return values;
    }




    /**
     * Settings stored in the settings table, keyed by id
     */
    public void saveSetting(Integer setting_id, String data){

        // Works as an upsert: the select decides whether to update only the data column or to
        // insert a row with the given id, so saveSetting(3, "x") twice leaves one row 3.
        String q = "SELECT * FROM settings WHERE _id = " + setting_id + " limit 1";
        Cursor c = database.rawQuery(q, null);

        if (c.moveToNext()) {

            ContentValues initialValues = new ContentValues();
            initialValues.put("data", data);
            database.update("settings", initialValues, "_id = " + setting_id, null);
        }
        else {

            ContentValues initialValues = new ContentValues();
            initialValues.put("_id", setting_id);
            initialValues.put("data", data);
            database.insert("settings", null, initialValues);
        }

        c.close();
    }

    public String getSetting(Integer setting_id){

        // A missing id yields the empty string, so callers cannot tell an unset setting from one
        // saved as empty.
        String res = "";
        String q = "SELECT * FROM settings WHERE _id = "+setting_id+" limit 1";
        Cursor c = database.rawQuery(q, null);

        if (c.moveToNext()) {
            res = c.getString(c.getColumnIndexOrThrow("data"));
        }

        c.close();
        return res;
    }




    public void cleanUp(Integer time){

        // Each record older than the given time loses its file, named phone_id.3gpp under
        // C.folder, and then its row.
        String query = "SELECT _id, phone FROM records WHERE time < "+time;
        Cursor c = database.rawQuery(query, null);

        while(c.moveToNext()){

            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder+c.getString(c.getColumnIndexOrThrow("phone"))+"_"+c.getInt(c.getColumnIndexOrThrow("_id"))+".3gpp");
            DeleteRecursive(path);
            database.delete("records", "_id = "+c.getInt(c.getColumnIndexOrThrow("_id")), null);
        }

        c.close();

    }

    public Integer insertCall(String phone, String name, Integer data1, Integer data2, Long time){

        // Define the new call record
        ContentValues initialValues = new ContentValues();
        initialValues.put("phone", phone);
        initialValues.put("name", name);
        initialValues.put("data1", data1);
        initialValues.put("data2", data2);
        initialValues.put("time", time);
        database.insert("records", null, initialValues);

         // recover last id
        String query = "SELECT MAX(_id) AS max_id FROM records";
        Cursor cursor = database.rawQuery(query, null);

        // Variable to hold the max ID value
        int maxId = 0;

        if (cursor.moveToFirst()) {
            do {
                maxId = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        // Close the cursor
        cursor.close();

        return maxId;
    }

    /**
     * Pages newest-first, 15 rows at a time: a positive lastid keeps only smaller ids, so passing
     * the smallest id of the last page loads the next; a non-empty filter is matched with LIKE
     * against phone or name.
     */
    public Cursor GetLastRecords(Integer lastid, String filter, String cond){

        String start = "";
        if(lastid > 0) start = "WHERE";

        String[] args = null;
        if(filter.length() > 0) {

            args = new String[]{"%"+filter+"%", "%"+filter+"%"};

            // When lastid already added WHERE, the filter needs AND; e.g. lastid 40 and filter
            // "ab" give "WHERE _id < 40 AND (phone LIKE ? OR name LIKE ?)" with both arguments
            // "%ab%".
            if(start.length() > 1)
                filter = "AND (phone LIKE ? OR name LIKE ?)";
            else
                filter = "(phone LIKE ? OR name LIKE ?)";

            start = "WHERE";
        }

        // define rule if inserting filter as well
        String q = "SELECT * FROM records "+start+" "+((lastid > 0)?" _id < "+lastid+" ":"")+" "+filter+" ORDER BY _id DESC limit 15 COLLATE NOCASE";
        return database.rawQuery(q, args);
    }

    /**
     * Upsert keyed by user1: msgcount -1, an empty msg or time 0 leave those columns untouched on
     * update.
     */
    public void updateConv_list(String msisdn, String msg, Integer data1, Integer data2, Integer msgcount, Long time){

        Boolean update = false;
        String q = "SELECT user1 FROM conv_list WHERE user1 = ? limit 1";
        Cursor c = database.rawQuery(q, new String[]{msisdn});

        if (c.moveToNext())
            update = true;

        c.close();

        if(update){

            ContentValues initialValues = new ContentValues();
            initialValues.put("data1", data1);
            initialValues.put("data2", data2);
            if(msgcount > -1) initialValues.put("msgcount", msgcount);
            if(msg.length() > 0) initialValues.put("msg", msg);
            if(time != 0) initialValues.put("time", time);
            database.update("conv_list", initialValues, "user1 = ? ", new String[]{msisdn});
        }
        else {

            ContentValues initialValues = new ContentValues();
            initialValues.put("user1", msisdn);
            initialValues.put("data1", data1);
            initialValues.put("data2", data2);
            if(msgcount > -1) initialValues.put("msgcount", msgcount);
            if(msg.length() > 0) initialValues.put("msg", msg);
            // A new conversation row is written only when time is non-zero.
            if(time != 0){
                initialValues.put("time", time);
                database.insert("conv_list", null, initialValues);
            }
        }
    }

    /**
     * pn must be the file name relative to C.folder; any plus signs are stripped before it is
     * deleted.
     */
    public void deleteCall(Integer id, String pn){

        database.delete("records", "_id = "+id, null);

        // delete media file as well
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder+pn.replaceAll("\\+",""));
        file.delete();
    }

    public void deleteAllRecords(){

        // delete media file as well
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+C.folder);
        // Removes the whole C.folder directory, itself included, before clearing every row.
        DeleteRecursive(dir);

        database.delete("records", "_id > -1", null);
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     */
    void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        }

        fileOrDirectory.delete();

    }
}
