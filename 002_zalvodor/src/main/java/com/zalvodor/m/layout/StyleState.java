package com.zalvodor.m.layout;

import com.zalvodor.m.display.AlertHelper;

public class StyleState
{

    public String[] values;
    public int fontSize;
    public int fontColor;
    public boolean visible;
    public int[] borders;

    public StyleState()
    {
        values=new String[0];
        fontSize=AlertHelper.defaultSize;
        fontColor=AlertHelper.defaultColor;
        visible=true;
        borders=null;
    }

}
