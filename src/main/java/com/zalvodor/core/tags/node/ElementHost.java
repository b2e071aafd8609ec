package com.zalvodor.core.tags.node;

import com.zalvodor.gui.render.Toggleable;

/**
 * Gives access to the element's renderer as a Toggleable.
 */
public interface ElementHost
{
    public abstract Toggleable getRenderer();
}
