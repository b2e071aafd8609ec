/*
 * Keeps a per-store index of pages in the blob store: a key list, a list of value blob ids, twelve
 * group lists in two sets of six, and per-page times. getData loads all of it once into a PageData
 * kept in the store's cursor, and the other public methods work on that shared object, so changes
 * made by movePage or pickRandomIndex are seen by later calls. selectList and setList map a group
 * number and set flag onto the same fields and blob slots, and movePage writes both lists and the
 * times back to their blobs.
 */
package com.zalvodor.cache;

import com.zalvodor.core.text.RecordCache;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.media.util.TextUtil;

import java.util.Random;

/**
 * Utility methods for managing the page index.
 */
public class PageIndex extends RecordPageStore {

    /**
     * Loads the page data index from the blob store and caches it there.
     * If no index exists a new empty one is created and saved.
     */
    public static PageData getData(RecordCache bs) {
        // Built once per blob store and kept in bs.cursor, so later calls share the same
        // PageData and see each other's in-memory changes.
        if (bs.cursor == null) {
            // Slot 25 holds the table of blob ids for this index; an empty result is treated as no
            // index and a new table is built.
            int[] ids = readIntArray(25, bs);
            PageData md = new PageData();
            if (ids.length <= 0) {
                // A new index reserves 18 blobs: keys, values, twelve group lists, then times,
                // timestamp, group ids and time keys.
                ids = new int[18];
                // Each reserved blob starts as a four-byte placeholder; a failed append is ignored
                // and leaves that id at 0.
                byte[] empty = new byte[] { 0, 0, 0, 0 };
                for (int i = 0; i < ids.length; i++) {
                    try {
                        ids[i] = appendBytes(empty, bs);
                    } catch (Exception e) {}
                }
                // Only the id table is set and written on this path; the list fields keep whatever
                // PageData starts with until something assigns them.
                md.ids = ids;
                writeIntArray(25, ids, bs);
            } else {
                md.ids = ids;
                // ids[0] and ids[1] hold the keys and the value blob ids, ids[2] to ids[7] the A
                // lists and ids[8] to ids[13] the B lists, the same slots setList writes to.
                md.keys = readLongArray(ids[0], bs);
                md.valueIds = readIntArrayAt(ids[1], bs);
                md.listA1 = readIntArrayAt(ids[2], bs);
                md.listA2 = readIntArrayAt(ids[3], bs);
                md.listA3 = readIntArrayAt(ids[4], bs);
                md.listA4 = readIntArrayAt(ids[5], bs);
                md.listA5 = readIntArrayAt(ids[6], bs);
                md.listA6 = readIntArrayAt(ids[7], bs);
                md.listB1 = readIntArrayAt(ids[8], bs);
                md.listB2 = readIntArrayAt(ids[9], bs);
                md.listB3 = readIntArrayAt(ids[10], bs);
                md.listB4 = readIntArrayAt(ids[11], bs);
                md.listB5 = readIntArrayAt(ids[12], bs);
                md.listB6 = readIntArrayAt(ids[13], bs);
                // A table of 15 or fewer ids carries no times, timestamp, group ids or time keys;
                // times is then made with one zero entry per key.
                if (ids.length > 15) {
                    md.times = readLongArray(ids[14], bs);
                    md.timestamp = readLongValue(ids[15], bs);
                    md.groupIds = readIntArrayAt(ids[16], bs);
                    md.timeKeys = readLongArray(ids[17], bs);
                } else {
                    md.times = new long[md.keys.length];
                }
            }
            bs.cursor = md;
        }
        return (PageData) bs.cursor;
    }

    /**
     * Finds the position of a key in the key list, starting the search
     * near the position a sorted list would hold it at.
     */
    public static int findIndex(long key, RecordCache bs) {
        // Probes at eighths of the list, lowest position first, and starts at the first probe
        // whose key is not above the needle, scanning backwards and then forwards. Example with 40
        // keys: probes sit at 5, 10, 15, 20, 25, 30 and 35, and if keys[5] <= key the scan starts
        // at 5. Because searchFrom covers the whole array in either direction, the probes only
        // choose where scanning begins, and a missing key still gives -1.
        PageData md = getData(bs);
        long[] keys = md.keys;
        int len = keys.length;
        // Lists under 20 keys are scanned forward from the start.
        if (len < 20) {
            return searchFrom(key, 0, true, bs);
        }
        if (keys[len / 8] <= key) {
            return searchFrom(key, len / 8, false, bs);
        }
        if (keys[len / 4] <= key) {
            return searchFrom(key, len / 4, false, bs);
        }
        if (keys[(len / 4) + (len / 8)] <= key) {
            return searchFrom(key, (len / 4) + (len / 8), false, bs);
        }
        if (keys[len / 2] <= key) {
            return searchFrom(key, len / 2, false, bs);
        }
        if (keys[(len / 2) + (len / 8)] <= key) {
            return searchFrom(key, len / 2 + len / 8, false, bs);
        }
        if (keys[(len / 2) + (len / 4)] <= key) {
            return searchFrom(key, len / 2 + len / 4, false, bs);
        }
        if (keys[(len / 2) + (len / 4) + (len / 8)] <= key) {
            return searchFrom(key, len / 2 + len / 4 + len / 8, false, bs);
        }
        // When every probe key is above the needle, scanning starts at the seven-eighths probe and
        // runs forward first.
        return searchFrom(key, len / 2 + len / 4 + len / 8, true, bs);
    }

    /**
     * Searches for a key starting at a given position, forwards or backwards.
     */
    private static int searchFrom(long needle, int from, boolean forward, RecordCache bs) {
        PageData md = getData(bs);
        long[] keys = md.keys;
        // An empty key list returns -1 without scanning.
        if (keys.length <= 0) {
            return -1;
        }
        // The two loops together visit every index, so any stored key is found; with duplicate
        // keys the one met first in the first direction is returned.
        if (forward) {
            for (int i = from; i < keys.length; i++) {
                if (keys[i] == needle) {
                    return i;
                }
            }
            for (int i = from; i >= 0; i--) {
                if (keys[i] == needle) {
                    return i;
                }
            }
        } else {
            for (int i = from; i >= 0; i--) {
                if (keys[i] == needle) {
                    return i;
                }
            }
            for (int i = from; i < keys.length; i++) {
                if (keys[i] == needle) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Loads the strings for a given page from a specific group list.
     */
    public static String[] getPageStrings(int group, int position, boolean asc, RecordCache bs) {
        try {
            PageData md = getData(bs);
            // Group lists hold page ids, not positions: list[position] gives a page id, valueIds
            // maps that id to its blob, and the blob's bytes are decoded into strings.
            int[] list = selectList(group, asc, md);
            // An unknown group, an out-of-range position or any exception during the read all give
            // null.
            if (list == null) {
                return null;
            }
            if (position >= 0 && position < list.length) {
                int pageId = list[position];
                byte[] buf = readBytes(md.valueIds[pageId], bs);
                return bytesToStringArray(buf);
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns a random position in the group's list; for group 1 positions
     * that were already picked are skipped.
     */
    public static int pickRandomIndex(int group, boolean ascending, RecordCache bs) {
        if (bs == null) {
            return -1;
        }
        PageData md = getData(bs);
        int[] list = selectList(group, ascending, md);
        Random selector = new Random();
        // A negative draw is flipped to positive; Integer.MIN_VALUE stays negative after the flip
        // and is later set to the last position.
        int val = selector.nextInt();
        if (val < 0) {
            val *= -1;
        }
        int counter = 0;
        // Shrinks the draw by dividing by 10 until it fits, adding 1 after each of the first five
        // divisions and subtracting 1 after later ones. Example with 30 entries and a draw of
        // 12345: 1235, 124, then 13, which is kept. With an empty list the value keeps shrinking
        // until it reaches -1, and -1 is returned.
        while (val >= list.length) {
            val /= 10;
            counter++;
            if (counter >= 0 && counter <= 5) {
                val++;
            } else if (counter > 5) {
                val--;
            }
        }
        if (val < 0) {
            val = list.length - 1;
        }
        if (val >= list.length) {
            val = list.length - 1;
        }
        // Group 1 avoids page ids already in md.selected: it steps forward from the pick and, on
        // reaching the end, rescans from 0 up to the first pick; if it still lands on a used id it
        // returns -1. The chosen id is recorded so later calls skip it. Group 0 maps to the same
        // list but records nothing.
        if (group == 1 && val >= 0) {
            int orig = val;
            while (TextUtil.indexOfInt(md.selected, list[val]) >= 0) {
                val++;
                if (val < list.length) {
                    continue;
                }
                for (val = 0; val < list.length && TextUtil.indexOfInt(md.selected, list[val]) >= 0 && val <= orig; val++) {}
                if (val >= list.length) {
                    val = list.length - 1;
                }
                if (TextUtil.indexOfInt(md.selected, list[val]) >= 0) {
                    return -1;
                }
                break;
            }
            if (val >= 0 && val < list.length) {
                md.selected = TextUtil.appendInt(md.selected, list[val]);
            }
            return val;
        }
        return val;
    }

    /**
     * Moves a page from one group to another and updates its timestamp.
     */
    public static void movePage(int index, int from, int to, boolean ascending, RecordCache bs) {
        PageData md = getData(bs);
        int[] fromList, toList;
        try {
            fromList = selectList(from, ascending, md);
            toList = selectList(to, ascending, md);
            // index is a position in the from-list; the page id there is removed, appended to the
            // end of the to-list, and both lists are stored through setList before the page's time
            // is stamped and the times blob rewritten.
            int pageId = fromList[index];
            fromList = TextUtil.removeIntAt(fromList, index);
            toList = TextUtil.appendInt(toList, pageId);
            setList(from, fromList, ascending, md, bs);
            setList(to, toList, ascending, md, bs);
            md.times[pageId] = System.currentTimeMillis();
            writeLongArray(md.ids[14], md.times, bs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the correct list based on group id and list set.
     */
    private static int[] selectList(int group, boolean asc, PageData md) {
        // Groups 0 and 1 share one list; asc picks the A set and otherwise the B set, the same
        // choice CacheView.loadCounts makes from isBasic. Any other group gives null.
        if (asc) {
            if (group == 1 || group == 0) {
                return md.listA1;
            } else if (group == 2) {
                return md.listA2;
            } else if (group == 3) {
                return md.listA3;
            } else if (group == 4) {
                return md.listA4;
            } else if (group == 5) {
                return md.listA5;
            } else if (group == 6) {
                return md.listA6;
            }
        } else {
            if (group == 1 || group == 0) {
                return md.listB1;
            } else if (group == 2) {
                return md.listB2;
            } else if (group == 3) {
                return md.listB3;
            } else if (group == 4) {
                return md.listB4;
            } else if (group == 5) {
                return md.listB5;
            } else if (group == 6) {
                return md.listB6;
            }
        }
        return null;
    }

    /**
     * Updates and persists a modified list for a given group.
     */
    private static void setList(int group, int[] list, boolean asc, PageData md, RecordCache bs) {
        // blobIndex is the slot in md.ids for the list, 2 to 7 for the A set and 8 to 13 for the B
        // set, mirroring the order getData reads. A group outside 0 to 6 leaves it at -1, and
        // md.ids[-1] throws.
        int blobIndex = -1;
        if (asc) {
            if (group == 1 || group == 0) {
                md.listA1 = list;
                blobIndex = 2;
            } else if (group == 2) {
                md.listA2 = list;
                blobIndex = 3;
            } else if (group == 3) {
                md.listA3 = list;
                blobIndex = 4;
            } else if (group == 4) {
                md.listA4 = list;
                blobIndex = 5;
            } else if (group == 5) {
                md.listA5 = list;
                blobIndex = 6;
            } else if (group == 6) {
                md.listA6 = list;
                blobIndex = 7;
            }
        } else {
            if (group == 1 || group == 0) {
                md.listB1 = list;
                blobIndex = 8;
            } else if (group == 2) {
                md.listB2 = list;
                blobIndex = 9;
            } else if (group == 3) {
                md.listB3 = list;
                blobIndex = 10;
            } else if (group == 4) {
                md.listB4 = list;
                blobIndex = 11;
            } else if (group == 5) {
                md.listB5 = list;
                blobIndex = 12;
            } else if (group == 6) {
                md.listB6 = list;
                blobIndex = 13;
            }
        }
        writeIntArrayAt(md.ids[blobIndex], list, bs);
    }
}
