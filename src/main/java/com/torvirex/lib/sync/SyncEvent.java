package com.torvirex.lib.sync;

/**
 * An element of a sync queue.
 */
public abstract class SyncEvent {
}
