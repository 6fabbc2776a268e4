package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.EntitySchema;
import com.torvirex.taximan.lib.db.Model;

/**
 * The driver's session (table session). Equal sessions have equal attribute values.
 */
public class Session extends Model<EntitySchema<Session>> {
    public static final EntitySchema<Session> SCHEMA = new EntitySchema<>("session",
            "login_status", "INTEGER",
            "in_order", "INTEGER",
            "order_id", "INTEGER",
            "queue", "TEXT",
            "logged_out", "TEXT");

    public Session() {
        super(SCHEMA);
    }
}
