package com.torvirex.taximan.pojo;

/**
 * A row of the messages table.
 */
public class Message {
    public long remote_id;
    /** HTML text. */
    public String text;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String sentOn;
}
