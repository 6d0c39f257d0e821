/*
 * Wraps one SQLite file whose opened_files table stores paths of opened files in three forms:
 * absolute, without drive, and file name alone. The connection lives in a static field, so every
 * SQLDatabase instance, whether made directly or through getInstance, shares the one opened by the
 * first constructor that succeeds. Writes run between startTransaction and endTransaction, and
 * reads return raw cursors the caller must close. importDatabase replaces the file on disk and
 * restarts the process so the static connection reopens on the new data.
 */
package ellanix.file_tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLDatabase
{
    private static final String DATABASE_NAME = "ellanix_file_tracker.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by all instances; once set, later constructors build a helper but do not open another
     * connection.
     */
    private static volatile SQLiteDatabase database;
    
    private static final String ID = "_id";
    private static final String ABSOLUTEPATH = "absolutepath";
    private static final String PATHWITHOUTDRIVE = "path_without_drive";
    private static final String FILENAME = "filename";
    private static final String OTHER = "other";
    private static final String OTHER2 = "other2";
    
    private static final String OPENED_FILES = "opened_files";

    private static volatile SQLDatabase single_db_instance;
    /**
     * Opens the writable connection only when none exists yet. An SQLException while opening is
     * logged and toasted, leaving database null.
     */
    public SQLDatabase(Context context)
    {
        try
        {
            DatabaseOpenHelper dh = new DatabaseOpenHelper(context);
            
            if (database == null)
            {
                database = dh.getWritableDatabase();
            }
        }
        catch (SQLException e)
        {
            Log.d("DXITag", "200: " + e);
            Toast.makeText(context,"Something went wrong with the database", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SQLDatabase getInstance(Context context)
    {
        if (single_db_instance == null)
        {
            single_db_instance = new SQLDatabase(context);
        }
        return single_db_instance;
    }
    
    private void startTransaction()
    {
        database.beginTransaction();
    }
    
    /**
     * Marks success before ending, so the changes made since startTransaction are committed.
     */
    private void endTransaction()
    {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Selects one column of opened_files in ascending _id order: 1 absolutepath, 2
     * path_without_drive, 3 filename. Any other table name or column number, or an exception from
     * the query, returns null. The cursor holds the column at index 0, and the caller must close
     * it.
     */
    public Cursor getValues(String table, int which_column)
    {
        try
        {
            if (table.equals("opened_files"))
            {
                if (which_column == 1)
                {
                    return database.rawQuery("SELECT absolutepath FROM opened_files ORDER BY _id ASC",null);
                }
                else if (which_column == 2)
                {
                    return database.rawQuery("SELECT path_without_drive FROM opened_files ORDER BY _id ASC",null);
                }
                else if (which_column == 3)
                {
                    return database.rawQuery("SELECT filename FROM opened_files ORDER BY _id ASC",null);
                }
            }
        }
        catch (Exception e)
        {
            
        }
        return null;
    }

    /**
     * Inserts one row with the three path forms, leaving other and other2 null and letting SQLite
     * assign _id. Exceptions are swallowed, so a failed insert is silent.
     */
    public void add_Opened_File(String absolutepath, String path_without_drive, String filename)
    {
        try
        {
            startTransaction();
            ContentValues content = new ContentValues();
            content.put(ABSOLUTEPATH, absolutepath);
            content.put(PATHWITHOUTDRIVE, path_without_drive);
            content.put(FILENAME, filename);

            database.insert(OPENED_FILES, null, content);

            endTransaction();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Deletes every row whose absolutepath equals the argument exactly. Single quotes are doubled
     * so the value stays one SQL literal; for example /sdcard/it's.txt becomes
     * '/sdcard/it''s.txt'.
     */
    public void deleteFromDBAbsolute_1(String absolutepath)
    {
        try
        {
            startTransaction();

            absolutepath = absolutepath.replace("'","''");

            String query = "DELETE FROM " + OPENED_FILES + " WHERE " + ABSOLUTEPATH + " = '" + absolutepath + "'";
            database.execSQL(query);

            endTransaction();
        }
        catch (Exception e)
        {
            
            Log.d("DXITag","231: " + e);
        }
    }


    /**
     * Works like deleteFromDBAbsolute_1 but matches path_without_drive, so one call removes every
     * row with that path even when the rows differ in drive.
     */
    public void deleteFromDBpathWithoutDrive_2(String path_without_drive)
    {
        try
        {
            startTransaction();

            path_without_drive = path_without_drive.replace("'","''");

            String query = "DELETE FROM " + OPENED_FILES + " WHERE " + PATHWITHOUTDRIVE + " = '" + path_without_drive + "'";
            database.execSQL(query);

            endTransaction();
        }
        catch (Exception e)
        {

            Log.d("DXITag","231: " + e);
        }
    }

    /**
     * Matches on filename alone, so every row for a file of that name is removed whatever folder
     * it was in.
     */
    public void deleteFromDBFile_3(String filename)
    {
        try
        {
            startTransaction();

            filename = filename.replace("'","''");

            String query = "DELETE FROM " + OPENED_FILES + " WHERE " + FILENAME + " = '" + filename + "'";
            database.execSQL(query);

            endTransaction();
        }
        catch (Exception e)
        {
            Log.d("DXITag","231: " + e);
        }
    }

    /**
     * Does nothing if dbPath does not exist, and throws IOException for a file that is not a
     * database. The -shm and -wal files are deleted along with the main file so stale WAL pages
     * are not applied to the imported copy. The process restart at the end reopens the static
     * connection on the new file.
     */
    public void importDatabase(String dbPath, Context context) throws IOException
    {
        File newDb = new File(dbPath);
        if (newDb.exists())
        {
            // A file without SQLite's header is refused before the record is deleted.
            byte[] header = new byte[16];
            try (FileInputStream in = new FileInputStream(newDb))
            {
                if (in.read(header) != header.length || !new String(header, "US-ASCII").equals("SQLite format 3\0"))
                {  throw new IOException("Not a database: " + dbPath);  }
            }

            File current = context.getDatabasePath(DATABASE_NAME);
            if (current.exists())
            {
                current.delete();
            }

            File shm = new File(context.getDatabasePath(DATABASE_NAME) + "-shm");
            if (shm.exists())
            {
                shm.delete();
            }

            File wal = new File(context.getDatabasePath(DATABASE_NAME) + "-wal");
            if (wal.exists())
            {
                wal.delete();
            }

            DatabaseOpenHelper doh = new DatabaseOpenHelper(context);
            doh.close();

            File currentDB = context.getDatabasePath(DATABASE_NAME);
            FileInputStream src = new FileInputStream(newDb);
            FileOutputStream dst = new FileOutputStream(currentDB);

            FileUtil.copyFile(src, dst);
            SQLiteDatabase db = doh.getWritableDatabase();

            db.close();

            // restartApplication ends the process, so this call does not return normally.
            HomeActivityHelper.restartApplication(context);
        }
    }
    
    public String getDBPath(Context context)
    {
        return context.getDatabasePath(DATABASE_NAME).toString();
    }

    /**
     * Runs SQLite's wal_checkpoint in TRUNCATE mode, which writes the write-ahead log into the
     * main file and empties the log. The first result column is the busy flag; 1 means the
     * checkpoint could not finish, and a RuntimeException is thrown.
     */
    public void saveDBCheckpoint()
    {
        try (Cursor cursor = database.rawQuery("pragma wal_checkpoint(truncate)", null))
        {
            if (cursor.moveToFirst())
            {
                int iBusy = cursor.getInt(0);
                if (iBusy == 1)
                {
                    throw new RuntimeException("Checkpoint was blocked from completing");
                }
            }
        }
    }

    public String getDatabaseName()
    {
        return DATABASE_NAME;
    }
    
    private class DatabaseOpenHelper extends SQLiteOpenHelper
    {
        DatabaseOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override 
        public void onCreate(SQLiteDatabase db)
        {
            // _id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and new rows normally get
            // increasing ids. getValues relies on this when it orders by _id to return rows in
            // insertion order.
            String create_Opened_File =
                    "CREATE TABLE " + OPENED_FILES +
                            "(" +
                            " " + ID + " INTEGER PRIMARY KEY," +
                            " " + ABSOLUTEPATH + " TEXT ," +
                            " " + PATHWITHOUTDRIVE + " TEXT ," +
                            " " + FILENAME + " TEXT ," +
                            " " + OTHER + " TEXT ," +
                            " " + OTHER2 + " TEXT" +
                            ")";
            db.execSQL(create_Opened_File);
        }

        @Override 
        public void onUpgrade(SQLiteDatabase db, int version1, int version2)
        {
            onCreate(db);
        }
    }
}
