/*
 * Holds the style of a page element: string values, background and font colors, visibility and
 * optional borders, starting from renderer defaults.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.ui.PageListRenderer;

public class StyleState
{

    public String[] values;
    public int backgroundColor;
    public int fontColor;
    public boolean visible;
    public int[] borders;

    public StyleState()
    {
        values=new String[0];
        backgroundColor=PageListRenderer.whiteColor;
        fontColor=PageListRenderer.textColor;
        visible=true;
        borders=null;
    }

}
