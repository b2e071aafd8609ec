/*
 * Holds one numbered spinner cell: bounds, name, group, current value, the lookup id for its
 * stored value, and the renderer that owns it, which getLink returns.
 */
package com.zalvodor.formcontrols;

import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.elements.Sized;
import com.zalvodor.elements.Linked;

public class SpinnerItem extends Sized implements Linked {

    public SpinnerItem(int[] bounds, String name, String group, int value, boolean showArrow, int lookupId, SpinnerView renderer) {

        super(bounds, !showArrow, renderer);
        this.name = name;
        this.group = group;
        this.value = value;
        this.lookupId = lookupId;
        this.showArrow = showArrow;
    }

    /**
     * SpinnerView sets this when a peer in the same group holds the same value.
     */
    public boolean conflicting = false;
    public int maxValue = 1;
    public String name, group;
    public int value;
    public boolean showArrow = false;
    public int lookupId = -1;

    public Toggleable getLink(){
        return (Toggleable) owner;
    }

}
