/*
 * Holds the app's SQLite tables and runs all model reads and writes under one reentrant lock, so a
 * thread's transaction is never interleaved with another thread's query or save. A caller pairs
 * beginTransaction() with finalizeTransaction(), calling commit() in between to keep the work;
 * nested begins join the outer transaction and only the outermost commit reaches SQLite. save()
 * records each written row once per transaction, with its state before the first write, and
 * commit() re-reads those rows after the SQLite commit to notify their committed observers.
 */
package com.torvirex.taximan.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.db.data.models.Setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's SQLite database ("taximan.db"), one table per model. Models are saved inside
 * beginTransaction() … commit() … finalizeTransaction(); commit() then tells every saved row's
 * committed observers. The transaction holds the (reentrant) database lock from begin to finalize.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "taximan.db";
    private static final int VERSION = 1;

    /**
     * Hold counts add up: each beginTransaction() and each find() or save() takes one hold and
     * gives it back, except that a begin's hold is given back by its finalizeTransaction(), not by
     * commit().
     */
    private final ReentrantLock mLock = new ReentrantLock();
    // The fields below belong to the lock holder
    private boolean mTxOpen;
    /**
     * Number of beginTransaction() calls nested inside the open one; while above zero, commit()
     * does nothing and finalizeTransaction() only decrements it.
     */
    private int mJoined;
    /**
     * Keyed "table:rowid", in first-save order, so each row is notified once per commit however
     * often it was saved.
     */
    private final LinkedHashMap<String, Saved> mSaved = new LinkedHashMap<>();

    public Database(Context ctx) {
        super(ctx, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created only on a fresh database; existing installs never run onCreate again.
        db.execSQL(Session.SCHEMA.createTableSql());
        db.execSQL(Order.SCHEMA.createTableSql());
        db.execSQL(Setting.SCHEMA.createTableSql());
        db.execSQL("CREATE TABLE messages (remote_id INTEGER UNIQUE, text TEXT, sentOn TEXT, read INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void acquireLock() {
        mLock.lock();
    }

    public void releaseLock() {
        mLock.unlock();
    }

    /**
     * Returns the first row that meets the criteria, or null.
     */
    public <T extends Model> T find(Class<T> cls, QueryCriteria criteria) throws Database.Exception {
        T m = instantiate(cls);
        Model<?> model = m;
        EntitySchema<?> schema = model.getSchema();
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (Map.Entry<String, Object> c : criteria.getValues().entrySet()) {
            String col = c.getKey();
            // Unknown columns fail before the lock is taken, with a runtime
            // NoSuchAttributeException rather than Database.Exception.
            if (!"rowid".equals(col) && !schema.has(col)) {
                throw new Model.NoSuchAttributeException(schema.getTable() + "." + col);
            }
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(col);
            // A null criterion becomes "col IS NULL", because "= NULL" never matches in SQL.
            if (c.getValue() == null) {
                where.append(" IS NULL");
            } else {
                where.append(" = ?");
                // Values are bound as text, e.g. add("rowid", 7L) binds "7".
                args.add(c.getValue().toString());
            }
        }
        acquireLock();
        // Uses the writable connection so the query sees rows written by the transaction this
        // thread has open.
        try (Cursor cur = getWritableDatabase().rawQuery(
                "SELECT rowid, * FROM " + schema.getTable() + where + " LIMIT 1",
                args.toArray(new String[0]))) {
            if (!cur.moveToFirst()) return null;
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String col = cur.getColumnName(i);
                if ("rowid".equals(col)) {
                    model.setRowId(cur.getLong(i));
                } else if (schema.has(col)) {
                    model.values().put(col, read(cur, i));
                }
            }
            return m;
        } catch (SQLException e) {
            throw new Exception(e);
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the first row that meets the criteria, or a new unsaved model holding the criteria
     * values that are attributes.
     */
    public <T extends Model> T findOrInstantiate(Class<T> cls, QueryCriteria criteria) throws Database.Exception {
        T m = find(cls, criteria);
        if (m == null) {
            m = instantiate(cls);
            for (Map.Entry<String, Object> c : criteria.getValues().entrySet()) {
                // Criteria such as "rowid" that are not attributes are not copied; the new model
                // stays unsaved with a null rowid.
                if (m.getSchema().has(c.getKey())) m.set(c.getKey(), c.getValue());
            }
        }
        return m;
    }

    public void beginTransaction() {
        // The lock is taken even when joining, and the matching finalizeTransaction() releases
        // that hold.
        acquireLock();
        if (mTxOpen) {
            // Joins the transaction already open on this thread
            mJoined++;
            return;
        }
        try {
            getWritableDatabase().beginTransaction();
        } catch (RuntimeException e) {
            // If SQLite cannot begin, the hold just taken is given back so the lock is not left
            // held.
            releaseLock();
            throw e;
        }
        mTxOpen = true;
        mSaved.clear();
    }

    /**
     * Commits the transaction, then tells each saved row's observers (committed, before).
     */
    public void commit() throws Database.Exception {
        if (!mLock.isHeldByCurrentThread() || !mTxOpen) throw new Exception("No transaction to commit");
        // A joined level returns here, leaving the real commit to the outermost caller.
        if (mJoined > 0) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (RuntimeException e) {
            throw new Exception(e);
        } finally {
            // The flag is reset even when the commit throws, so a later finalizeTransaction() does
            // not end the SQLite transaction a second time.
            mTxOpen = false;
        }
        ArrayList<Saved> saved = new ArrayList<>(mSaved.values());
        mSaved.clear();
        // Notifications run after the SQLite commit but while this thread still holds the lock;
        // each row is re-read by rowid to pass its committed state, and rows no longer found are
        // skipped.
        for (Saved s : saved) {
            Model committed = find(s.cls, new QueryCriteria().add("rowid", s.rowId));
            if (committed != null) Model.notifyCommitted(committed, s.before);
        }
    }

    /**
     * Ends the transaction; without commit() it is rolled back and nobody is told.
     */
    public void finalizeTransaction() {
        // A thread without the lock has nothing to end and must not release a hold it does not
        // own.
        if (!mLock.isHeldByCurrentThread()) return;
        try {
            if (mJoined > 0) {
                mJoined--;
            } else if (mTxOpen) {
                mTxOpen = false;
                mSaved.clear();
                // Ending without setTransactionSuccessful() rolls back all writes since begin;
                // after commit() mTxOpen is already false and only the lock is released.
                getWritableDatabase().endTransaction();
            }
        } finally {
            releaseLock();
        }
    }

    /**
     * Writes the model's changes (all its values for a new row) and records the row for commit().
     */
    void save(Model m) throws Database.Exception {
        acquireLock();
        try {
            // Read under the lock, so the flag belongs to this thread's transaction when one is
            // open.
            boolean own = !mTxOpen;
            if (own) beginTransaction();
            try {
                SQLiteDatabase db = getWritableDatabase();
                EntitySchema<?> schema = m.getSchema();
                Long rowId = m.getRowId();
                ContentValues cv = new ContentValues();
                Model before = null;
                if (rowId == null) {
                    for (String attr : schema.getAttributes()) {
                        // Null attributes are left out of a new row and become the columns'
                        // defaults or NULL.
                        if (m.values().get(attr) != null) put(cv, attr, m.values().get(attr));
                    }
                    String first = schema.getAttributes().iterator().next();
                    // The first attribute is passed as the null-column hack, so a model with no
                    // values still inserts a row with that column NULL.
                    m.setRowId(db.insertOrThrow(schema.getTable(), first, cv));
                } else {
                    // Only the first save of a row in this transaction captures "before", so it is
                    // the state prior to the transaction; later saves keep that earlier record.
                    if (!mSaved.containsKey(schema.getTable() + ":" + rowId)) {
                        before = find(m.getClass(), new QueryCriteria().add("rowid", rowId));
                    }
                    for (Object attr : m.changed()) {
                        put(cv, (String) attr, m.values().get(attr));
                    }
                    // With no changes the UPDATE is skipped, yet the row is still recorded for
                    // notification.
                    if (cv.size() > 0) {
                        db.update(schema.getTable(), cv, "rowid = ?", new String[]{rowId.toString()});
                    }
                }
                String key = schema.getTable() + ":" + m.getRowId();
                if (!mSaved.containsKey(key)) mSaved.put(key, new Saved(m.getClass(), m.getRowId(), before));
                // Cleared only after a successful write; if the write throws, the changes stay for
                // a retry.
                m.changed().clear();
                if (own) {
                    // Outside a transaction observers are not told
                    mSaved.clear();
                    commit();
                }
            } finally {
                if (own) finalizeTransaction();
            }
        } catch (SQLException e) {
            throw new Exception(e);
        } finally {
            releaseLock();
        }
    }

    /**
     * Integers, longs and doubles keep numeric storage; every other type, e.g. a String or
     * BigDecimal, is stored as its text.
     */
    private static void put(ContentValues cv, String col, Object v) {
        if (v == null) {
            cv.putNull(col);
        } else if (v instanceof Integer) {
            cv.put(col, (Integer) v);
        } else if (v instanceof Long) {
            cv.put(col, (Long) v);
        } else if (v instanceof Float) {
            // Through the text form, so 12.3f is stored as 12.3
            cv.put(col, Double.valueOf(v.toString()));
        } else if (v instanceof Double) {
            cv.put(col, (Double) v);
        } else {
            cv.put(col, v.toString());
        }
    }

    /**
     * NULL and BLOB columns both read as null.
     */
    private static Object read(Cursor cur, int i) {
        switch (cur.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cur.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cur.getDouble(i);
            case Cursor.FIELD_TYPE_STRING:
                return cur.getString(i);
            default:
                return null;
        }
    }

    private static <T extends Model> T instantiate(Class<T> cls) throws Database.Exception {
        try {
            // getConstructor() finds only public constructors, so every model class needs a public
            // no-arg one.
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new Exception(e);
        }
    }

    private static class Saved {
        final Class<? extends Model> cls;
        final Long rowId;
        /**
         * Row state before the transaction's first write; null for a row inserted in it.
         */
        final Model before;

        Saved(Class<? extends Model> cls, Long rowId, Model before) {
            this.cls = cls;
            this.rowId = rowId;
            this.before = before;
        }
    }

    /**
     * Checked wrapper for SQLite and reflection failures; within this class it hides
     * java.lang.Exception, hence the qualified name in throws clauses.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }

        public Exception(Throwable cause) {
            super(cause);
        }
    }
}
