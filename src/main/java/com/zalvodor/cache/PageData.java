package com.zalvodor.cache;

/**
 * The flashcard index of a record cache, as read by PageIndex: record ids in ids, page keys with
 * their value records, the pages of groups 1 to 6 in both directions (A forward, B reverse) and
 * the times a page was last moved. Every array starts empty.
 */
public class PageData {
    public int[] ids = new int[0];
    public long[] keys = new long[0];
    public int[] valueIds = new int[0];
    public int[] listA1 = new int[0], listA2 = new int[0], listA3 = new int[0], listA4 = new int[0], listA5 = new int[0], listA6 = new int[0];
    public int[] listB1 = new int[0], listB2 = new int[0], listB3 = new int[0], listB4 = new int[0], listB5 = new int[0], listB6 = new int[0];
    /**
     * Indexed by page id, not by list position, so it needs one entry per page id.
     */
    public long[] times = new long[0];
    public long timestamp;
    public int[] groupIds = new int[0];
    public long[] timeKeys = new long[0];
    /**
     * Page ids already picked in group 1. PageIndex never writes this array to a blob.
     */
    public int[] selected = new int[0];
}
