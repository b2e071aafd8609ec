/*
 * Holds an image with its bounds, source indexes, alignment, action and scale flag; the element
 * counts as interactive when it is scaled or has an action.
 */
package com.zalvodor.core.tags.node;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.core.tags.image.ImageRenderer;

import javax.microedition.lcdui.Image;

public class ImageElement extends com.zalvodor.elements.Sized
{
    public Image image;

    public int blobIndex = -1, resourceId = -1;

    public int alignment = 0;

    public ItemHandler action = null;

    public int scaled = 0;

    /**
     * an image element
     * 
     * @param image
     * @param blobIndex
     * @param resourceId
     * @param action
     * @param r
     */
    public ImageElement(int[] bounds, Image image, int blobIndex, int resourceId, boolean scaled, ItemHandler action, ImageRenderer r)
    {
        super(bounds, scaled || action != null, r);
        // The bounds array passed in is stored directly as sizes.
        this.sizes = bounds;
        this.image = image;
        this.blobIndex = blobIndex;
        this.resourceId = resourceId;
        this.action = action;
        // The scale flag is stored as an int, 1 when scaled and otherwise 0.
        if (scaled) this.scaled = 1;
    }

}
