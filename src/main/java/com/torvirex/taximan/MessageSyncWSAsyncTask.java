/*
 * Reads the unread message rows, lowest remote_id first, into the shared in-memory queue whose
 * size changes notify its observers. Application.writeSyncAnswer() calls it after each committed
 * sync while holding the database lock.
 */
package com.torvirex.taximan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvirex.lib.sync.UnreadMessagesQueue;
import com.torvirex.taximan.pojo.Message;
import com.torvirex.taximan.syncv2.MsgSyncEvent;

/**
 * Message sync helpers.
 */
public class MessageSyncWSAsyncTask {

    /**
     * Adds every unread row of the messages table to Application's UnreadMessagesQueue (rows
     * already queued are skipped).
     */
    public static void handleUnresolvedMessages(SQLiteDatabase db) {
        UnreadMessagesQueue queue = Application.getInstance().getUnreadMessagesQueue();
        // Ordered by remote_id, so new messages are appended in that order after anything already
        // queued.
        Cursor c = db.rawQuery(
                "SELECT remote_id, text, sentOn FROM messages WHERE read = ? ORDER BY remote_id",
                new String[]{"0"}
        );
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.remote_id = c.getLong(0);
                m.text = c.getString(1);
                m.sentOn = c.getString(2);
                queue.add(new MsgSyncEvent(m));
            }
        } finally {
            c.close();
        }
    }
}
