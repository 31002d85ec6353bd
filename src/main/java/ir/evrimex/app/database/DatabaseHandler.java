/*
 * Keeps the app's local SQLite store: fixed message and e-mail tables, a table of chat
 * departments, and further tables made on demand with the same four-column layout as the message
 * table. Records go in through the add methods and come back as whole tables. Rows are matched by
 * their code column when an answer or a new code arrives. Callers pass table names, which are
 * spliced into the SQL text.
 */
package ir.evrimex.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ir.evrimex.app.item.CHATClass;
import ir.evrimex.app.item.MassageClass;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Version 1 is passed to SQLiteOpenHelper; raising it triggers onUpgrade, which only logs.
     */
    private static int DATABASE_VERSION = 1;
    private static String DATABASE_NAME = "PASOKHGOManager";
    private static String TABLE_MASSAGE = "massageTable";
    private static String TABLE_EMAIL = "emailTable";
    private static String TABLE_Chat_NUM = "numTable";



    private static final String KEY_DEP_ID = "depID";
    private static final String KEY_DEP_NAME = "depNAME";
    private static final String ID = "id";
    private static final String KEY_MASSAGE = "massage";
    private static final String KEY_ANSWER = "answer";
    private static final String KEY_CODE = "code";

    static String TABLE_NAME;


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);


    }


    /**
     * Runs when the database file is first created; IF NOT EXISTS lets each statement run without
     * error if its table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        // CREATE 1 TABLE
        String CREATE_TABLE_MASSAGE = "CREATE TABLE IF NOT EXISTS " + TABLE_MASSAGE +
                "(" + ID + " INTEGER PRIMARY KEY, " + KEY_MASSAGE + " TEXT, "
                + KEY_ANSWER + " TEXT, " + KEY_CODE + " INTEGER " + ")";

        db.execSQL(CREATE_TABLE_MASSAGE);

        // CREATE 2 TABLE
        String CREATE_TABLE_EMAIL = "CREATE TABLE IF NOT EXISTS " + TABLE_EMAIL +
                "(" + ID + " INTEGER PRIMARY KEY, " + KEY_MASSAGE + " TEXT, "
                + KEY_ANSWER + " TEXT, " + KEY_CODE + " INTEGER " + ")";

        db.execSQL(CREATE_TABLE_EMAIL);

        // CREATE 3 TABLE
        String CREATE_TABLE_CHAT_NUM = "CREATE TABLE IF NOT EXISTS " + TABLE_Chat_NUM +
                "(" + ID + " INTEGER PRIMARY KEY, " + KEY_DEP_ID + " TEXT, " +
                KEY_DEP_NAME + " TEXT " + ")";


        db.execSQL(CREATE_TABLE_CHAT_NUM);


    }

    /**
     * Opens the writable database and creates a table under the given name unless one exists. The
     * name is pasted into the SQL as raw text, so it must form a valid table identifier.
     */
    public void addTable(String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_TABLE_CHAT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                "(" + ID + " INTEGER PRIMARY KEY, " + KEY_MASSAGE + " TEXT, "
                + KEY_ANSWER + " TEXT, " + KEY_CODE + " INTEGER " + ")";

        db.execSQL(CREATE_TABLE_CHAT);
    }

    /**
     * No schema change happens here: existing tables stay as they are and only a log line is
     * written.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("TAG", "Upgrading settings database from version "
                + oldVersion + " to " + newVersion);
    }


    /**
     * Stores message text, answer and code in the named table, which must already exist with the
     * message layout.
     */
    public void addMASSAGE(MassageClass m, String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MASSAGE, m.getMassage());
        values.put(KEY_ANSWER, m.getAnswer());
        values.put(KEY_CODE, m.getCode());
        // The id column is left out, so SQLite assigns the next row id through the INTEGER PRIMARY
        // KEY.
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Records a chat department's id and name in the chat-number table.
     */
    public void addCHAT(CHATClass m) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DEP_ID, m.getId());
        values.put(KEY_DEP_NAME, m.getName());
        db.insert(TABLE_Chat_NUM, null, values);
        db.close(); // Closing database connection
    }


    /**
     * Reads all rows of the named table in storage order; an empty table gives an empty list.
     */
    public List<MassageClass> getMassageList(String TABLE_NAME) {
        List<MassageClass> MASS = new ArrayList<MassageClass>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                MassageClass mass = new MassageClass();
                mass.setMassage(c.getString(c.getColumnIndex(KEY_MASSAGE)));
                mass.setAnswer(c.getString(c.getColumnIndex(KEY_ANSWER)));
                mass.setCode(c.getInt(c.getColumnIndex(KEY_CODE)));
                MASS.add(mass);
            } while (c.moveToNext());
        }
        c.close();
        return MASS;
    }

    /**
     * Reads every department row back in storage order; an empty table gives an empty list.
     */
    public List<CHATClass> getChatList() {
        List<CHATClass> MASS = new ArrayList<CHATClass>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_Chat_NUM;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                CHATClass mass = new CHATClass();
                mass.setId(c.getString(c.getColumnIndex(KEY_DEP_ID)));
                mass.setName(c.getString(c.getColumnIndex(KEY_DEP_NAME)));
                MASS.add(mass);
            } while (c.moveToNext());
        }
        c.close();
        return MASS;
    }

    /**
     * Sets the answer on every row of the named table whose code equals the given one. Both values
     * are bound as arguments, so several rows can change, and no match changes nothing.
     */
    public void updateMassage(String answer, int code, String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        String ansQuery = "UPDATE " + TABLE_NAME + " SET " + KEY_ANSWER + " = ?" + " WHERE " + KEY_CODE + " = ?";
        db.execSQL(ansQuery, new Object[]{answer, code});
        Log.e("ANSWERQUERY", ansQuery);

    }

    /**
     * Replaces one code with another on all matching rows; both numbers are written straight into
     * the SQL text inside double quotes instead of being bound.
     */
    public void updateCode(int oldcode, int newcode, String TABLE_NAME) {
        SQLiteDatabase db = this.getWritableDatabase();
        String ansQuery = "UPDATE " + TABLE_NAME + " SET " + KEY_CODE + " = " + "\"" + newcode + "\"" + " WHERE " + KEY_CODE + " = " + "\"" + oldcode + "\"";
        db.execSQL(ansQuery);
        Log.e("ANSWERQUERY", ansQuery);

    }


}
