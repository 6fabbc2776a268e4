package com.torvirex.taximan;

/**
 * An entry of the dashboard's ViewDeque. The id tells the handler which controller a message
 * comes from; messages carrying another id than the top's are dropped.
 */
public abstract class ViewController {
    protected final int id;
    /** Whether the ViewDeque holds this controller; set and read on its handler thread. */
    boolean inDeque;

    protected ViewController(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Called by the ViewDeque (on its handler thread) when this controller comes to the top.
     */
    protected abstract void activate();
}
