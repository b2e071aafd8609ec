package com.zalvodor.core.tags.node;

import com.zalvodor.gui.render.ElementRenderer;

/**
 * Abstract main class. all elements extend this class
 */
public abstract class Element
{
    /**
     * is this element visible
     */
    public boolean visible = false;

    /**
     * is this element selected
     */
    public boolean selected = false;

    /**
     * Position of the element on the page.
     */
    public int positionX, positionY;

    /**
     * Row offset, 0 until set.
     */
    public int rowOffset = 0;

    /**
     * the renderer of this element
     */
    public ElementRenderer renderer;

    /**
     * init this element (set visible, renderer)
     * 
     * @param isVisible
     * @param r
     */
    public Element(boolean isVisible, ElementRenderer r)
    {
        this.visible = isVisible;
        this.renderer = r;
    }
}
