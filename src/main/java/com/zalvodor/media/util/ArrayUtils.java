/*
 * Grows, shrinks and searches small arrays by building a new array on every change, and offers
 * extra names that forward to these helpers and to TextUtil. Append helpers treat a null array as
 * empty and return a copy one longer with the value at the end. Remove helpers return a copy one
 * shorter, and search helpers return the first matching index or -1. Since every change copies the
 * whole array, adding n items one at a time copies on the order of n squared elements.
 */
package com.zalvodor.media.util;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.zalvodor.app.ui.ProgressCanvas;

/**
 * Array Utils
 *
 */
public class ArrayUtils {

    /**
     * Matches by content through compareTo and skips null entries. A null array or null search
     * string gives -1, so a null entry can never be found.
     */
    public static int indexOfString(String[] a, String s) {
        if (s == null || a == null) return -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null && a[i].compareTo(s) == 0) return i;
        }

        return -1;
    }
    
    public static int indexOfInt(int[] a, int i) {
        if (a == null) return -1;
        for (int j = 0; j < a.length; j++) {
            if (a[j] == i) return j;
        }
        return -1;
    }
    
    public static int indexOfLong(long[] a, long l) {
        if (a == null) return -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == l) return i;
        }
        return -1;
    }

    /**
     * The input is never modified, so callers must keep the returned array. For example,
     * appendInt({4, 7}, 9) gives a new {4, 7, 9}, and null with 9 gives {9}.
     */
    public static int[] appendInt(int[] a, int i) {
        int[] n;
        if (a == null) a = new int[0];
        n = new int[a.length + 1];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = i;

        return n;
    }

    public static char[] appendChar(char[] a, char c) {
        char[] n;
        if (a == null) a = new char[0];
        n = new char[a.length + 1];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = c;

        return n;
    }

    public static boolean[] appendBoolean(boolean[] a, boolean b) {
        boolean[] n;
        if (a == null) a = new boolean[0];
        n = new boolean[a.length + 1];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = b;

        return n;
    }

    public static String[] appendString(String[] a, String s) {
        String[] n;
        if (a == null) a = new String[0];
        n = new String[a.length + 1];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = s;

        return n;
    }

    /**
     * Only the outer array is copied, so the new array shares its row arrays with the old one.
     */
    public static byte[][] appendByteArray(byte[][] a, byte[] ba) {
        byte[][] n;
        if (a == null) a = new byte[0][];
        n = new byte[a.length + 1][];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = ba;

        return n;
    }

    public static int[][] appendIntArray(int[][] a, int[] row) {
        int[][] n;
        if (a == null) a = new int[0][];
        n = new int[a.length + 1][];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = row;

        return n;
    }

    public static Image[] appendImage(Image[] images, Image image) {
        Image[] n;
        if (images == null) images = new Image[0];
        n = new Image[images.length + 1];

        System.arraycopy(images, 0, n, 0, images.length);
        n[images.length] = image;

        return n;
    }

    public static Object[] appendObject(Object[] a, Object o) {
        Object[] n;
        if (a == null) a = new Object[0];
        n = new Object[a.length + 1];

        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = o;

        return n;
    }

    /**
     * A null array or one with at most one element yields a fresh empty array rather than null, so
     * repeated removal keeps returning empty arrays instead of failing.
     */
    public static String[] removeLastString(String[] a) {
        String[] n;

        if (a == null) {
            n = new String[0];
            return n;
        } else if (a.length <= 1) {
            n = new String[0];
            return n;
        }
        n = new String[a.length - 1];

        System.arraycopy(a, 0, n, 0, a.length - 1);

        return n;
    }
    
    public static int[][] removeLastIntArray(int[][] a) {
        if (a == null) return new int[0][];
        else if (a.length <= 1) return new int[0][];
        
        int[][] n = new int[a.length - 1][];
        System.arraycopy(a, 0, n, 0, a.length - 1);
        return n;
    }

    /**
     * An index outside the array returns the same array object, not a copy, while a null array
     * throws on its length. Elements after the removed slot move down one. For {x, y, z} with
     * index 1, j=0 copies x to slot 0, j=1 sets shift, and j=2 copies z to slot 1, giving {x, z}.
     */
    public static String[] removeStringAt(String[] a, int i) {
        if (i < 0 || i >= a.length) return a;
        String[] n = new String[a.length - 1];
        boolean shift = false;
        for (int j = 0; j < a.length; j++) {
            if (j == i) {
                shift = true;
            } else {
                n[j - (shift ? 1 : 0)] = a[j];
            }
        }
        return n;
    }

    /**
     * Uses the same shifting scheme as removeStringAt, including returning the input itself for an
     * out-of-range index.
     */
    public static long[] removeLongAt(long[] a, int i) {
        if (i < 0 || i >= a.length) return a;
        long[] n = new long[a.length - 1];
        boolean shift = false;
        for (int j = 0; j < a.length; j++) {
            if (j == i) {
                shift = true;
            } else {
                n[j - (shift ? 1 : 0)] = a[j];
            }
        }
        return n;
    }

    public static int[] removeIntAt(int[] a, int i) {
        if (i < 0 || i >= a.length) return a;
        int[] n = new int[a.length - 1];
        boolean shift = false;
        for (int j = 0; j < a.length; j++) {
            if (j == i) {
                shift = true;
            } else {
                n[j - (shift ? 1 : 0)] = a[j];
            }
        }
        return n;
    }

    /**
     * Row arrays are moved by reference, not copied, and an out-of-range index returns the input.
     */
    public static int[][] removeIntArrayAt(int[][] a, int i) {
        if (i < 0 || i >= a.length) return a;
        int[][] n = new int[a.length - 1][];
        boolean shift = false;
        for (int j = 0; j < a.length; j++) {
            if (j == i) {
                shift = true;
            } else {
                n[j - (shift ? 1 : 0)] = a[j];
            }
        }
        return n;
    }

    public static byte[][] removeByteArrayAt(byte[][] a, int i) {
        if (i < 0 || i >= a.length) return a;
        byte[][] n = new byte[a.length - 1][];
        boolean shift = false;
        for (int j = 0; j < a.length; j++) {
            if (j == i) {
                shift = true;
            } else {
                n[j - (shift ? 1 : 0)] = a[j];
            }
        }
        return n;
    }

    /**
     * Unlike most append helpers, it has no append overload below, so it is reached only by this
     * name.
     */
    public static long[] appendLong(long[] a, long l) {
        long[] n;
        if (a == null) a = new long[0];
        n = new long[a.length + 1];
        System.arraycopy(a, 0, n, 0, a.length);
        n[a.length] = l;
        return n;
    }

    // Other names for the helpers above and for those in TextUtil; each is a one-line call.
    public static int[] append(int[] a, int i) { return appendInt(a, i); }
    public static String[] append(String[] a, String s) { return appendString(a, s); }
    public static byte[][] append(byte[][] a, byte[] b) { return appendByteArray(a, b); }
    public static int[][] append(int[][] a, int[] r) { return appendIntArray(a, r); }
    /**
     * The overload is chosen at compile time from static types. A String[] held in an Object[]
     * variable lands here, and the result is a real Object[], so casting it to String[] fails.
     */
    public static Object[] append(Object[] a, Object o) { return appendObject(a, o); }
    public static int indexOf(String[] a, String s) { return indexOfString(a, s); }
    public static int indexOf(int[] a, int i) { return indexOfInt(a, i); }
    public static int indexOf(long[] a, long l) { return indexOfLong(a, l); }
    public static boolean isEmpty(String s) { return TextUtil.isBlank(s); }
    /**
     * parseInt, parseIntOr and parseOrDefault all forward to the same TextUtil.parseIntOr call
     * with the given fallback.
     */
    public static int parseInt(String s, int d) { return TextUtil.parseIntOr(s, d); }
    public static int parseIntOr(String s, int d) { return TextUtil.parseIntOr(s, d); }
    public static int parseOrDefault(String s, int d) { return TextUtil.parseIntOr(s, d); }
    public static long parseLong(String s, long d) { return TextUtil.parseLongOr(s, d); }
    public static boolean parseBoolean(String s) { return TextUtil.isTrueString(s); }
    public static boolean isTrue(String s) { return TextUtil.isTrueString(s); }
    public static String[] split(String s, char c) { return TextUtil.splitString(s, c); }
    public static String[] wrapText(String t, int w, Font f) { return TextUtil.wrapText(t, w, f); }
    public static String escape(String s) { return TextUtil.escapeHtml(s); }
    public static String format(String s, char c, String r) { return TextUtil.replaceChar(s, c, r); }
    public static String formatBytes(long n) { return TextUtil.formatSize(n); }
    public static byte[] toBytes(String s) { return TextUtil.decodeBase64(s); }
    public static byte[] readAll(InputStream in, ProgressCanvas p) { return TextUtil.readStream(in, p); }
    /**
     * Both single-argument logging names pass null as the second argument; reportError and the
     * two-argument logError make the same call.
     */
    public static void logError(Throwable e) { TextUtil.logError(e, null); }
    public static void logError(Throwable e, Object m) { TextUtil.logError(e, m); }
    public static void logException(Throwable e) { TextUtil.logError(e, null); }
    public static void reportError(Throwable e, Object m) { TextUtil.logError(e, m); }
}
