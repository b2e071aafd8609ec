package com.zalvodor.m.layout;

public class ParseState
{

    public int pos;
    public int current;
    public int currentNext;
    public char[] text;
    public int[] newLine;
    public int[][] command;
    public boolean afterBreak;

    /**
     * Starts with empty offset and value arrays, so a fresh state is active with nothing marked.
     */
    public ParseState()
    {
        pos=0;
        current = 0;
        currentNext=0;
        newLine = new int[0];
        command = new int[0][];
        afterBreak=true;
    }



}
