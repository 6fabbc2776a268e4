package com.torvirex.taximan.lib.db;

import android.util.Log;

import com.torvirex.taximan.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

/**
 * A row of the table that its schema describes: named attributes plus the row identity (rowid,
 * null until first saved). Getters convert between the stored types. Attributes set since the
 * row was loaded or saved are the changes that the next save writes.
 */
public class Model<S extends EntitySchema<?>> {

    /**
     * Committed observers and flowable of each row ("table:rowid"), shared by all instances of it.
     */
    private static final HashMap<String, Row> sRows = new HashMap<>();

    private final EntitySchema<?> mSchema;
    private final HashMap<String, Object> mValues = new HashMap<>();
    private final LinkedHashSet<String> mChanged = new LinkedHashSet<>();
    private Long mRowId;
    // Observers of an instance not saved yet; they move to the row on its insert
    private Row mOwnRow;

    protected Model(S schema) {
        mSchema = schema;
    }

    public Integer getInteger(String attr) {
        BigDecimal d = number(get(attr));
        return d == null ? null : d.intValue();
    }

    public Long getLong(String attr) {
        BigDecimal d = number(get(attr));
        return d == null ? null : d.longValue();
    }

    public Float getFloat(String attr) {
        BigDecimal d = number(get(attr));
        return d == null ? null : d.floatValue();
    }

    public String getString(String attr) {
        Object v = get(attr);
        return v == null ? null : v.toString();
    }

    /**
     * Whether the attribute holds a value.
     */
    public boolean has(String attr) {
        return mSchema.has(attr) && mValues.get(attr) != null;
    }

    public void set(String attr, Object value) {
        check(attr);
        if (value == JSONObject.NULL) {
            value = null;
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        mValues.put(attr, value);
        mChanged.add(attr);
    }

    /**
     * Sets the attributes named by the JSON keys; other keys are skipped.
     */
    public void setFromJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (mSchema.has(key)) set(key, json.opt(key));
        }
    }

    /**
     * The attributes changed since the row was loaded or saved, as JSON.
     */
    public JSONObject getChangesJson() {
        JSONObject json = new JSONObject();
        try {
            for (String attr : mChanged) {
                Object v = mValues.get(attr);
                json.put(attr, v == null ? JSONObject.NULL : v);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Writes the changes (all values for a new row) in the current transaction, or in its own one
     * outside a transaction. Observers are told on commit.
     */
    public void save() throws Database.Exception {
        Application.getInstance().getDatabase().save(this);
    }

    /**
     * Makes this a copy of the other model: its attributes, changes and row identity.
     */
    public void updateFrom(Model<?> other) {
        mValues.clear();
        mValues.putAll(other.mValues);
        mChanged.clear();
        mChanged.addAll(other.mChanged);
        setRowId(other.mRowId);
    }

    /**
     * The row's observers; after a commit they get update(obs, Model[]{committed, before}).
     */
    public Observable getCommittedObservable() {
        return row().observable;
    }

    /**
     * Emits the row's committed state after each commit.
     */
    public Flowable<Model> getCommittedFlowable() {
        return row().processor;
    }

    /**
     * Equal when of the same class with equal attribute values (compared as text).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        Model<?> m = (Model<?>) o;
        for (String attr : mSchema.getAttributes()) {
            if (!Objects.equals(getString(attr), m.getString(attr))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = getClass().hashCode();
        for (String attr : mSchema.getAttributes()) {
            h = 31 * h + Objects.hashCode(getString(attr));
        }
        return h;
    }

    EntitySchema<?> getSchema() {
        return mSchema;
    }

    HashMap<String, Object> values() {
        return mValues;
    }

    LinkedHashSet<String> changed() {
        return mChanged;
    }

    /**
     * The row's SQLite rowid; null until the model is first saved.
     */
    public Long getRowId() {
        return mRowId;
    }

    void setRowId(Long rowId) {
        synchronized (sRows) {
            mRowId = rowId;
            if (rowId != null && mOwnRow != null) {
                String key = key(mSchema.getTable(), rowId);
                if (!sRows.containsKey(key)) sRows.put(key, mOwnRow);
                mOwnRow = null;
            }
        }
    }

    /**
     * Tells the committed row's observers and flowable subscribers.
     */
    static void notifyCommitted(Model committed, Model before) {
        Row r;
        synchronized (sRows) {
            r = sRows.get(key(committed.mSchema.getTable(), committed.mRowId));
        }
        if (r == null) return;
        r.observable.fire(new Model[]{committed, before});
        r.processor.onNext(committed);
    }

    private Row row() {
        synchronized (sRows) {
            if (mRowId == null) {
                if (mOwnRow == null) mOwnRow = new Row();
                return mOwnRow;
            }
            String key = key(mSchema.getTable(), mRowId);
            Row r = sRows.get(key);
            if (r == null) {
                r = new Row();
                sRows.put(key, r);
            }
            return r;
        }
    }

    private static String key(String table, Long rowId) {
        return table + ":" + rowId;
    }

    private Object get(String attr) {
        check(attr);
        return mValues.get(attr);
    }

    private void check(String attr) {
        if (!mSchema.has(attr)) throw new NoSuchAttributeException(mSchema.getTable() + "." + attr);
    }

    private static BigDecimal number(Object v) {
        if (v == null) return null;
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static class Row {
        final CommittedObservable observable = new CommittedObservable();
        final PublishProcessor<Model> processor = PublishProcessor.create();
    }

    /**
     * An Observable whose observers are each called even when an earlier one throws.
     */
    private static class CommittedObservable extends Observable {
        private final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<>();

        @Override
        public void addObserver(Observer o) {
            if (o == null) throw new NullPointerException();
            mObservers.addIfAbsent(o);
        }

        @Override
        public void deleteObserver(Observer o) {
            mObservers.remove(o);
        }

        @Override
        public void deleteObservers() {
            mObservers.clear();
        }

        @Override
        public int countObservers() {
            return mObservers.size();
        }

        @Override
        public void notifyObservers(Object arg) {
            if (!hasChanged()) return;
            clearChanged();
            for (Observer o : mObservers) {
                try {
                    o.update(this, arg);
                } catch (RuntimeException e) {
                    Log.e(Application.TAG, "Committed observer failed", e);
                }
            }
        }

        void fire(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    public static class NoSuchAttributeException extends RuntimeException {
        public NoSuchAttributeException(String attr) {
            super("No such attribute: " + attr);
        }
    }
}
