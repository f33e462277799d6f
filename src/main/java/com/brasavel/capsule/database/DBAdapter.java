/*
 * Keeps the app's holders, position fixes and messages in one SQLite database, reached through a
 * single shared helper; every public method is static and takes a Context. Beans are written as
 * Gson JSON next to the key columns used for lookup, sorting and upsert, and are read back by
 * parsing that JSON. For push messages the isRead and state columns are laid over the parsed bean.
 * Writes to holders and positions notify the matching ContentUri so observers can reload, while
 * push and system message changes send no notification.
 */
package com.brasavel.capsule.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.SystemPushMessageData;
import com.brasavel.capsule.constants.ContentUri;
import com.brasavel.utils.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the holders (one marked current), their positions, and the push and system
 * messages. Each row keeps its bean as JSON next to the columns it is looked up by.
 */
public class DBAdapter {

    private static final String DB_NAME = "capsule.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, instead of onCreate, on databases
     * created under a lower version.
     */
    private static final int DB_VERSION = 1;

    private static final String T_HOLDER = "holders";
    private static final String T_POSITION = "positions";
    private static final String T_PUSH = "push_messages";
    private static final String T_SYSTEM = "system_messages";

    /**
     * One Gson instance serves every read and write, and Gson can be shared across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * The shared helper, replaced only inside db() when a different application context appears
     * and guarded by db()'s class lock.
     */
    private static DBHelper sHelper;

    private static class DBHelper extends SQLiteOpenHelper {
        /**
         * The application context the helper was built with; db() compares it by identity to
         * decide whether to reuse the helper.
         */
        final Context context;

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With holderId as the primary key, two holders with one id keep only one row. sort
            // keeps the list index given to saveHolders, and isCurrent holds the 0/1 current mark.
            db.execSQL("CREATE TABLE " + T_HOLDER + " (holderId INTEGER PRIMARY KEY,"
                    + " sort INTEGER, isCurrent INTEGER DEFAULT 0, json TEXT)");
            // A fix stored again replaces its old row and moves to the end.
            db.execSQL("CREATE TABLE " + T_POSITION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " holderId INTEGER, json TEXT, UNIQUE (holderId, json))");
            // A message is keyed by holder, server id and push kind, so the same messageId under
            // another holder or kind is a separate row. time is TEXT, so ordering by it compares
            // strings, not numbers.
            db.execSQL("CREATE TABLE " + T_PUSH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " holderId INTEGER, messageId INTEGER, isPush INTEGER, time TEXT,"
                    + " isRead INTEGER DEFAULT 0, state INTEGER DEFAULT 0, json TEXT,"
                    + " UNIQUE (holderId, messageId, isPush))");
            // messageTime is the only column besides the JSON, and getList_limit orders by it.
            db.execSQL("CREATE TABLE " + T_SYSTEM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " messageTime INTEGER, json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized on the class so two threads cannot both build a helper. The first
     * getWritableDatabase call creates the file and runs onCreate; later calls return the open
     * database.
     */
    private static synchronized SQLiteDatabase db(Context ctx) {
        // Using the application context means any Activity or Service context maps to the same
        // helper, and the helper never holds on to an Activity.
        Context app = ctx.getApplicationContext();
        if (sHelper == null || sHelper.context != app) {
            // A new application (a test's) gets its own database; the old one is closed.
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = new DBHelper(app);
        }
        return sHelper.getWritableDatabase();
    }

    private static void notifyChange(Context ctx, android.net.Uri uri) {
        // A null observer excludes none of the observers registered for uri.
        ctx.getContentResolver().notifyChange(uri, null);
    }

    // ---------------------------------------------------------------- holders

    /**
     * Replaces the stored holders, in list order. The current mark stays on its holder when that
     * holder is still in the list.
     */
    public static void saveHolders(Context ctx, List<HolderBean> holders) {
        SQLiteDatabase db = db(ctx);
        // The current id is read before the delete below erases the mark. -1 stands for none.
        long currentId = -1;
        Cursor c = db.query(T_HOLDER, new String[]{"holderId"}, "isCurrent = 1", null,
                null, null, null);
        if (c.moveToFirst()) {
            currentId = c.getLong(0);
        }
        c.close();
        // The delete and the inserts share one transaction, so readers never see the table empty
        // or half filled, and a thrown error leaves the old rows.
        db.beginTransaction();
        try {
            db.delete(T_HOLDER, null, null);
            // A null list simply empties the table.
            if (holders != null) {
                for (int i = 0; i < holders.size(); i++) {
                    HolderBean holder = holders.get(i);
                    ContentValues values = new ContentValues();
                    values.put("holderId", holder.getHolderId());
                    // sort is the list index: for [A, B, C], A gets 0, B 1 and C 2, which is the
                    // order getHolders and getCurrentHolder read by.
                    values.put("sort", i);
                    // If the old current holder is missing from the new list, no row is marked,
                    // and getCurrentHolder then falls back to the first row by sort.
                    values.put("isCurrent", holder.getHolderId() == currentId ? 1 : 0);
                    values.put("json", GSON.toJson(holder));
                    // REPLACE lets a repeated holderId in the list overwrite the earlier row, so
                    // the later copy and its sort index are kept.
                    db.insertWithOnConflict(T_HOLDER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(ctx, ContentUri.HOLDER_CONTENT_URI);
    }

    /**
     * Marks holderId as the current holder and unmarks the others.
     */
    public static void setCurrentHolder(Context ctx, long holderId) {
        ContentValues values = new ContentValues();
        values.put("isCurrent", 0);
        SQLiteDatabase db = db(ctx);
        // Clears every mark first, then sets one. The two updates are separate statements, so a
        // reader between them sees no current holder, and an unknown holderId leaves all holders
        // unmarked.
        db.update(T_HOLDER, values, null, null);
        values.put("isCurrent", 1);
        db.update(T_HOLDER, values, "holderId = ?", new String[]{String.valueOf(holderId)});
        notifyChange(ctx, ContentUri.HOLDER_CONTENT_URI);
    }

    /**
     * The holder marked current, else the first stored one, else null.
     */
    public static HolderBean getCurrentHolder(Context ctx) {
        // isCurrent DESC puts the marked row first. With none marked, sort ASC picks the first in
        // list order, and LIMIT 1 returns just that row.
        Cursor c = db(ctx).query(T_HOLDER, new String[]{"json"}, null, null, null, null,
                "isCurrent DESC, sort ASC", "1");
        HolderBean holder = null;
        if (c.moveToFirst()) {
            holder = GSON.fromJson(c.getString(0), HolderBean.class);
        }
        c.close();
        return holder;
    }

    public static List<HolderBean> getHolders(Context ctx) {
        Cursor c = db(ctx).query(T_HOLDER, new String[]{"json"}, null, null, null, null, "sort ASC");
        // An empty list, never null, when no holders are stored.
        List<HolderBean> list = new ArrayList<HolderBean>();
        while (c.moveToNext()) {
            list.add(GSON.fromJson(c.getString(0), HolderBean.class));
        }
        c.close();
        return list;
    }

    public static HolderBean getHolderById(Context ctx, long holderId) {
        Cursor c = db(ctx).query(T_HOLDER, new String[]{"json"}, "holderId = ?",
                new String[]{String.valueOf(holderId)}, null, null, null);
        // Stays null when the id is not stored.
        HolderBean holder = null;
        if (c.moveToFirst()) {
            holder = GSON.fromJson(c.getString(0), HolderBean.class);
        }
        c.close();
        return holder;
    }

    // ---------------------------------------------------------------- positions

    /**
     * A null position (the holder has none yet) stores nothing.
     */
    public static void addHolderPosition(Context ctx, HolderPositionDto position) {
        if (position == null) {
            return;
        }
        insertPosition(db(ctx), position);
        notifyChange(ctx, ContentUri.POSITION_CONTENT_URI);
    }

    /**
     * Stores the fixes in list order, so the last one becomes the holder's last position.
     */
    public static void addPositions(Context ctx, List<HolderPositionDto> positions) {
        SQLiteDatabase db = db(ctx);
        // The whole batch goes in one transaction, and observers get one notification after it.
        db.beginTransaction();
        try {
            for (HolderPositionDto position : positions) {
                insertPosition(db, position);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(ctx, ContentUri.POSITION_CONTENT_URI);
    }

    /**
     * holderId and the whole JSON form the unique key, so a fix equal in every field to a stored
     * one replaces it with a new, higher _id. Storing A, then B, then A again leaves B then A,
     * with A last.
     */
    private static void insertPosition(SQLiteDatabase db, HolderPositionDto position) {
        ContentValues values = new ContentValues();
        values.put("holderId", position.getHolderID());
        values.put("json", GSON.toJson(position));
        db.insertWithOnConflict(T_POSITION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The position stored last for the holder, or null.
     */
    public static HolderPositionDto getLastPosition(Context ctx, long holderId) {
        // _id grows with every insert, a REPLACE included, so _id DESC gives the fix stored most
        // recently, not the one with the latest time inside it.
        Cursor c = db(ctx).query(T_POSITION, new String[]{"json"}, "holderId = ?",
                new String[]{String.valueOf(holderId)}, null, null, "_id DESC", "1");
        HolderPositionDto position = null;
        if (c.moveToFirst()) {
            position = GSON.fromJson(c.getString(0), HolderPositionDto.class);
        }
        c.close();
        return position;
    }

    // ---------------------------------------------------------------- push messages

    /**
     * One received push, stored under its own holder.
     */
    public static void savePushData(Context ctx, PushMessageData data) {
        // The message's own holderId decides its row here, while savePushDataList uses the
        // caller's holderId for all of its messages.
        insertPushData(db(ctx), data, data.getHolderId());
    }

    /**
     * Stores the messages under holderId; a message already stored is replaced.
     */
    public static void savePushDataList(Context ctx, List<PushMessageData> list, long holderId) {
        // A null list stores nothing and opens no transaction.
        if (list == null) {
            return;
        }
        SQLiteDatabase db = db(ctx);
        db.beginTransaction();
        try {
            for (PushMessageData data : list) {
                insertPushData(db, data, holderId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A stored message keeps its local read mark and answer (state) when the new copy has none.
     */
    private static void insertPushData(SQLiteDatabase db, PushMessageData data, long holderId) {
        // Kept as the string "1" or "0" so it can be bound as a selection argument.
        String isPush = data.isPushMsg() ? "1" : "0";
        int isRead = data.getIsRead();
        int state = data.getState();
        Cursor c = db.query(T_PUSH, new String[]{"isRead", "state"},
                "holderId = ? AND messageId = ? AND isPush = ?",
                new String[]{String.valueOf(holderId), String.valueOf(data.getMessageId()), isPush},
                null, null, null);
        // A new value of 0 counts as unset. A stored isRead of 1 with a new 0 keeps 1, and a new
        // state of 0 keeps a stored -1 or 1; any nonzero new value wins.
        if (c.moveToFirst()) {
            if (isRead == 0) {
                isRead = c.getInt(0);
            }
            if (state == 0) {
                state = c.getInt(1);
            }
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("holderId", holderId);
        values.put("messageId", data.getMessageId());
        values.put("isPush", data.isPushMsg() ? 1 : 0);
        // The text from timeOf is also the value updateIsReadBy matches on.
        values.put("time", timeOf(data));
        values.put("isRead", isRead);
        values.put("state", state);
        values.put("json", GSON.toJson(data));
        // REPLACE deletes the old row and inserts a new one with a new _id. The old JSON is
        // overwritten, so an address stored by updateMessageAdress remains only if the new copy
        // carries it.
        db.insertWithOnConflict(T_PUSH, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The message's date, or its datatime when the date is empty.
     */
    private static String timeOf(PushMessageData data) {
        return StringUtil.isEmpty(data.getDate()) ? data.getDatatime() : data.getDate();
    }

    /**
     * The holder's newest messages first.
     */
    public static List<PushMessageData> getPushMessageDatas_limit(Context ctx, long holderId, int limit) {
        // The ordering compares time as text, and messageId DESC breaks ties between messages with
        // the same time.
        Cursor c = db(ctx).query(T_PUSH, new String[]{"json", "isRead", "state"}, "holderId = ?",
                new String[]{String.valueOf(holderId)}, null, null,
                "time DESC, messageId DESC", String.valueOf(limit));
        List<PushMessageData> list = new ArrayList<PushMessageData>();
        while (c.moveToNext()) {
            PushMessageData data = GSON.fromJson(c.getString(0), PushMessageData.class);
            // The columns overwrite the values parsed from the JSON, because the update methods
            // below change only the columns and leave the JSON as it was.
            data.setIsRead(c.getInt(1));
            data.setState(c.getInt(2));
            list.add(data);
        }
        c.close();
        return list;
    }

    /**
     * Number of stored messages of the holder.
     */
    public static int countAllPushData(Context ctx, long holderId) {
        // queryNumEntries returns a long, which the cast narrows to int.
        return (int) DatabaseUtils.queryNumEntries(db(ctx), T_PUSH, "holderId = ?",
                new String[]{String.valueOf(holderId)});
    }

    public static void updatePushDataToRead(Context ctx, long holderId) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Touches only the holder's unread rows; the JSON keeps its old isRead, which the read
        // method replaces anyway.
        db(ctx).update(T_PUSH, values, "holderId = ? AND isRead = 0",
                new String[]{String.valueOf(holderId)});
    }

    public static void updateIsRead(Context ctx, PushMessageData data) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Matches on the same three-column key that insertPushData upserts by, with the holder
        // taken from data itself.
        db(ctx).update(T_PUSH, values, "holderId = ? AND messageId = ? AND isPush = ?",
                new String[]{String.valueOf(data.getHolderId()), String.valueOf(data.getMessageId()),
                        data.isPushMsg() ? "1" : "0"});
    }

    /**
     * Marks read the holder's message sent at time (its date or datatime).
     */
    public static void updateIsReadBy(Context ctx, String time, long holderId) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Marks every message of the holder whose stored time equals the string exactly, so two
        // messages sharing a time are both marked.
        db(ctx).update(T_PUSH, values, "holderId = ? AND time = ?",
                new String[]{String.valueOf(holderId), time});
    }

    /**
     * Stores the resolved address in the stored copy of data.
     */
    public static void updateMessageAdress(Context ctx, String address, PushMessageData data) {
        // The address is also set on the caller's object before the object is written out.
        data.setAddress(address);
        ContentValues values = new ContentValues();
        values.put("json", GSON.toJson(data));
        // When no row matches the key, nothing is stored.
        db(ctx).update(T_PUSH, values, "holderId = ? AND messageId = ? AND isPush = ?",
                new String[]{String.valueOf(data.getHolderId()), String.valueOf(data.getMessageId()),
                        data.isPushMsg() ? "1" : "0"});
    }

    public static void deletePushData(Context ctx, long messageId) {
        // Deletes by messageId alone, across all holders and both push kinds.
        db(ctx).delete(T_PUSH, "messageId = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * 1 agreed, 0 pending, -1 refused.
     */
    public static void updatePushDataState(Context ctx, long messageId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Like deletePushData, matches on messageId alone, across holders and push kinds.
        db(ctx).update(T_PUSH, values, "messageId = ?", new String[]{String.valueOf(messageId)});
    }

    // ---------------------------------------------------------------- system messages

    /**
     * The newest system messages first.
     */
    public static List<SystemPushMessageData> getList_limit(Context ctx, int limit) {
        // Orders by messageTime DESC, so the largest epoch milliseconds, the newest messages, come
        // first.
        Cursor c = db(ctx).query(T_SYSTEM, new String[]{"json"}, null, null, null, null,
                "messageTime DESC", String.valueOf(limit));
        List<SystemPushMessageData> list = new ArrayList<SystemPushMessageData>();
        while (c.moveToNext()) {
            list.add(GSON.fromJson(c.getString(0), SystemPushMessageData.class));
        }
        c.close();
        return list;
    }

    // ---------------------------------------------------------------- all

    /**
     * Empties every table (another account logs in).
     */
    public static void delAllData(Context ctx) {
        // Four separate deletes run with no transaction around them; the helper and the file stay,
        // and only the rows go.
        SQLiteDatabase db = db(ctx);
        db.delete(T_HOLDER, null, null);
        db.delete(T_POSITION, null, null);
        db.delete(T_PUSH, null, null);
        db.delete(T_SYSTEM, null, null);
        // Only holder and position observers are told; message changes send no notification.
        notifyChange(ctx, ContentUri.HOLDER_CONTENT_URI);
        notifyChange(ctx, ContentUri.POSITION_CONTENT_URI);
    }
}
