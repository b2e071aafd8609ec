package com.zalvodor.core.tags.node;

import com.zalvodor.core.tags.image.CellHandler;

/**
 * Gives access to the element's renderer as a CellHandler.
 */
public interface ElementHost
{
    public abstract CellHandler getRenderer();
}
