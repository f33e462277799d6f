package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brasavel.capsule.bean.ChatMsgBean;

/**
 * The chat store of one user and one watch. All chats share one SQLite table; userId and holderId
 * keep them apart, so every query and update is limited to this pair.
 */
public class ChatDatabase {

    static final String TABLE = "chat_msg";

    private final SQLiteOpenHelper mHelper;
    private final String mUserId;
    private final String mHolderId;

    ChatDatabase(SQLiteOpenHelper helper, String userId, String holderId) {
        mHelper = helper;
        mUserId = userId;
        mHolderId = holderId;
    }

    /**
     * Same arguments as SQLiteDatabase.query; the selection is added to this chat's own filter.
     */
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        String where = "userId=? AND holderId=?";
        int extra = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[2 + extra];
        args[0] = mUserId;
        args[1] = mHolderId;
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
        }
        for (int i = 0; i < extra; i++) {
            args[2 + i] = selectionArgs[i];
        }
        return mHelper.getReadableDatabase().query(TABLE, columns, where, args, null, null, orderBy, limit);
    }

    /**
     * Stores a message and returns its row id.
     */
    public int insert(ChatMsgBean bean) {
        ContentValues values = new ContentValues();
        values.put("userId", mUserId);
        values.put("holderId", mHolderId);
        values.put("direction", bean.getDirection());
        values.put("state", bean.getState());
        values.put("length", bean.getLength());
        values.put("type", bean.getMsgType());
        values.put("time", bean.getMsgTime());
        values.put("path", bean.getPath());
        // An unknown server id stays empty, which the list reads back as 0.
        values.put("msg_id", bean.getMessageId() != 0 ? String.valueOf(bean.getMessageId()) : null);
        values.put("url", bean.getUrl());
        values.put("msg", bean.getMsg());
        return (int) mHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Sets the sending state; a messageId of 0 leaves the stored server id as it is.
     */
    public void updateState(int id, int state, long messageId) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        if (messageId != 0) {
            values.put("msg_id", String.valueOf(messageId));
        }
        update(id, values);
    }

    /**
     * Records where a downloaded voice file was saved.
     */
    public void updatePath(int id, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        update(id, values);
    }

    private void update(int id, ContentValues values) {
        mHelper.getWritableDatabase().update(TABLE, values, "_id=? AND userId=? AND holderId=?",
                new String[]{String.valueOf(id), mUserId, mHolderId});
    }

    /**
     * Opens the chat database file; the columns are the ones ChatFragment.setChatList reads.
     */
    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "userId TEXT, holderId TEXT, "
                    + "direction INTEGER, state INTEGER, length INTEGER, type INTEGER, time INTEGER, "
                    + "path TEXT, msg_id TEXT, url TEXT, msg TEXT, "
                    + "latitude REAL, longitude REAL, reportTime INTEGER, address TEXT, "
                    + "title TEXT, content TEXT, target INTEGER, contentUrl TEXT)");
            db.execSQL("CREATE INDEX chat_msg_owner ON " + TABLE + " (userId, holderId)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
