package com.zalvodor.m.layout;

public class ParseState
{

    public int pos;
    public int lineWidth;
    public int lineStart;
    public char[] text;
    public int[] lineEnds;
    public int[][] lineBounds;
    public boolean firstLine;

    /**
     * Starts on the first line with empty lineEnds and lineBounds.
     */
    public ParseState()
    {
        pos=0;
        lineWidth = 0;
        lineStart=0;
        lineEnds = new int[0];
        lineBounds = new int[0][];
        firstLine=true;
    }



}
