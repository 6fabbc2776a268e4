package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.EntitySchema;
import com.torvirex.taximan.lib.db.Model;

/**
 * A named setting (table settings), e.g. session_id, order_id, my_user_id.
 */
public class Setting extends Model<EntitySchema<Setting>> {
    public static final EntitySchema<Setting> SCHEMA = new EntitySchema<>("settings",
            "name", "TEXT UNIQUE",
            "value", "TEXT");

    public Setting() {
        super(SCHEMA);
    }
}
