package com.torvirex.taximan.syncv2;

import com.torvirex.lib.sync.SyncEvent;
import com.torvirex.taximan.pojo.Message;

/**
 * Sync event for one inbound message; events are equal when their messages' remote_id is.
 */
public class MsgSyncEvent extends SyncEvent {

    private final Message mRow;

    public MsgSyncEvent(Message row) {
        mRow = row;
    }

    public Message getRow() {
        return mRow;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MsgSyncEvent && ((MsgSyncEvent) o).mRow.remote_id == mRow.remote_id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mRow.remote_id);
    }
}
