/*
 * Defines the orders table schema and an Order model over it, with helpers that read status and
 * the flag1 bits from the model's attributes. Equality and hashing both use remote_id only. As a
 * result, an order loaded again from the database matches an instance used as a key in maps such
 * as OrderViewController.storage.
 */
package com.torvirex.taximan.db.data.models;

import com.torvirex.taximan.lib.db.EntitySchema;
import com.torvirex.taximan.lib.db.Model;

/**
 * An order (table orders). Orders are equal when they have the same remote_id.
 */
public class Order extends Model<EntitySchema<Order>> {
    public static final EntitySchema<Order> SCHEMA = new EntitySchema<>("orders",
            "remote_id", "INTEGER UNIQUE",
            "status", "INTEGER",
            "driver", "INTEGER",
            "seconds_arrive", "INTEGER",
            "minutes_arrive", "INTEGER",
            "from_lat", "TEXT",
            "from_lon", "TEXT",
            "to_lat", "TEXT",
            "to_lon", "TEXT",
            "from_address", "TEXT",
            "to_address", "TEXT",
            "has_voucher", "INTEGER",
            "price", "REAL",
            "distance", "REAL",
            "payment_status", "TEXT",
            "phone", "TEXT",
            "flag1", "INTEGER");

    /**
     * flag1 bit: the client pays in the app.
     */
    public static final long FLAG_PAY_IN_APP = 1;

    public Order() {
        super(SCHEMA);
    }

    public boolean hasFlag1(long flag) {
        Long flag1 = getLong("flag1");
        // Any shared bit is enough: with flag1 = 3, hasFlag1(FLAG_PAY_IN_APP) gives 3 & 1 = 1,
        // which is true. A null flag1 gives false.
        return flag1 != null && (flag1 & flag) != 0;
    }

    /**
     * Whether the order has ended: status 6 (finished).
     */
    public boolean attainedFinalStatus() {
        Integer status = getInteger("status");
        return status != null && status == 6;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Order)) return false;
        Long id = getLong("remote_id");
        // Two orders without a remote_id are unequal unless they are the same object, although
        // both hash to 0.
        return id != null && id.equals(((Order) o).getLong("remote_id"));
    }

    @Override
    public int hashCode() {
        Long id = getLong("remote_id");
        return id == null ? 0 : id.hashCode();
    }
}
