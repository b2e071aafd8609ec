package com.zalvodor.m.layout;

public class ParseState
{

    public int position;
    public int markStart;
    public int markEnd;
    public char[] chars;
    public int[] offsets;
    public int[][] values;
    public boolean active;

    /**
     * Starts with empty offset and value arrays, so a fresh state is active with nothing marked.
     */
    public ParseState()
    {
        position=0;
        markStart = 0;
        markEnd=0;
        offsets = new int[0];
        values = new int[0][];
        active=true;
    }



}
