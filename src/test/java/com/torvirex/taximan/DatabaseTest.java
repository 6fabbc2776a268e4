/*
 * Checks, through the app's own database, that a committed transaction notifies the observers of a
 * saved row once with its new and previous copies, while a transaction finalized without a commit
 * notifies no one and leaves the stored value as it was.
 */
package com.torvirex.taximan;

import static org.junit.Assert.assertEquals;

import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The local database rules that committed changes rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void commitTellsTheRowsObserversRollbackTellsNobody() throws Exception {
        Database db = Application.getInstance().getDatabase();
        Session s = new Session();
        s.set("login_status", 4);
        s.save();
        // Matching on rowid picks out just the row saved above, so each find below returns that
        // row.
        QueryCriteria row = new QueryCriteria().add("rowid", s.getRowId());
        ArrayList<Model[]> told = new ArrayList<>();
        // Observers belong to the row, whichever copy of it registered them
        db.find(Session.class, row).getCommittedObservable().addObserver((o, arg) -> told.add((Model[]) arg));

        db.beginTransaction();
        s.set("login_status", 1);
        s.save();
        db.commit();
        db.finalizeTransaction();
        // Element 0 of the notified array holds the committed value (1) and element 1 the value
        // from before the transaction (4).
        assertEquals(1, told.size());
        assertEquals(1, (int) told.get(0)[0].getInteger("login_status"));
        assertEquals(4, (int) told.get(0)[1].getInteger("login_status"));

        db.beginTransaction();
        s.set("login_status", 2);
        s.save();
        // finalizeTransaction with no commit before it discards the save, so the list keeps one
        // entry and the stored status stays 1.
        db.finalizeTransaction();
        assertEquals(1, told.size());
        assertEquals(1, (int) db.find(Session.class, row).getInteger("login_status"));
    }
}
