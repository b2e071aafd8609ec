package com.zalvodor.core.tags.node;

import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.tags.image.ToggleRenderer;

import javax.microedition.lcdui.Image;

/**
 * resembles a link element/command element/button
 */
public class LinkElement extends com.zalvodor.elements.Sized implements com.zalvodor.elements.Linked
{
    /**
     * The label of this link
     */
    public String label = null;

    /**
     * the url to be called
     */
    public String url = null;

    /**
     * is this element checked
     */
    public boolean checked = false;

    /**
     * is this element disabled
     */
    public boolean disabled = false;

    /**
     * Images drawn in the normal and focused states.
     */
    public Image normalImage, focusImage;

    public String target, caption;

    /**
     * -1 marks values that are not set.
     */
    public int imageWidth = -1, imageHeight = -1, linkType = -1,
            groupMode = -1;

    /**
     * init this link
     * 
     * @param bounds
     *            the complete bounds
     * @param label
     *            the label of this link
     * @param url
     *            the url to be called
     * @param target
     * @param checked
     *            is it checked
     * @param caption
     * @param disabled
     * @param normalImage
     * @param focusImage
     * @param imageWidth
     * @param imageHeight
     * @param linkType
     * @param groupMode
     * @param r
     */
    public LinkElement(int[] bounds, String label, String url, String target, boolean checked, String caption, boolean disabled, Image normalImage, Image focusImage, int imageWidth, int imageHeight, int linkType, int groupMode, ToggleRenderer r)
    {
        // Disabled links are created not selectable.
        super(bounds, !(disabled), r);
        
        this.label = label;
        this.url = url;
        this.checked = checked;

        this.normalImage = normalImage;
        this.focusImage = focusImage;

        this.target = target;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.linkType = linkType;
        this.groupMode = groupMode;

        this.caption = caption;

        this.disabled = disabled;
    }

    public Toggleable getLink()
    {
        return (Toggleable) owner;
    }

}
