package com.zalvodor.media.util;

/**
 * A parsed markup tag: its name, the first characters of the name, attribute names and values,
 * or the plain text between tags.
 */
public class Params {
    public String name, shortName;
    /**
     * keys and values start as empty arrays rather than null.
     */
    public String[] keys = new String[0], values = new String[0];
    public char[] text;
    public boolean isTag, endTag, selfClosing;
}
