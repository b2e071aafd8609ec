package com.zalvodor.core.tags.node;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.core.tags.image.TextRenderer;

import javax.microedition.lcdui.Font;

/**
 * String on the screen
 */
public class StyledText extends com.zalvodor.elements.Block
{
    /**
     * the label image
     */
    public ImageElement labelItem;

    /**
     * the text to be shown
     */
    public com.zalvodor.elements.Glyphs valueItem;

    /**
     * the command to be executed when an item with an action is clicked
     */
    public ItemHandler action;

    /**
     * Null means the current graphics font is used.
     */
    public Font font;

    /**
     * Negative means the default list text colour.
     */
    public int textColor;

    /**
     * Negative means no background is drawn unless selected.
     */
    public int backgroundColor;

    public boolean wrap = true, bordered = false;

    public StyledText(ImageElement imageItem, com.zalvodor.elements.Glyphs valueItem, int[][] lines,
            ItemHandler action, Font font, int textColor, int backgroundColor, boolean wrap, boolean bordered, TextRenderer r)
    {
        // The item is selectable only when it has an action; line height comes from the font, or 0
        // so the renderer measures it on first paint.
        super(lines, action != null, font != null ? font.getHeight() : 0, r);
        this.labelItem = imageItem;
        this.valueItem = valueItem;
        this.action = action;
        this.font = font;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.wrap = wrap;
        this.bordered = bordered;
    }
}
