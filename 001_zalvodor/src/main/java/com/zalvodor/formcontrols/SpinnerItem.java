package com.zalvodor.formcontrols;

import com.zalvodor.core.tags.image.CellHandler;
import com.zalvodor.core.tags.node.BaseItem;
import com.zalvodor.core.tags.node.ElementHost;

/**
 * Runtime state of one spinner; conflicting and maxValue are recomputed and never serialized.
 */
public class SpinnerItem extends BaseItem implements ElementHost {

    public SpinnerItem(int[] bounds, String name, String group, int value, boolean showArrow, int lookupId, SpinnerView renderer) {

        // The second base argument is the negation of showArrow.
        super(bounds, !showArrow, renderer);
        this.name = name;
        this.group = group;
        this.value = value;
        this.lookupId = lookupId;
        this.showArrow = showArrow;
    }

    public boolean conflicting = false;
    /**
     * Upper bound of the cycle, set by SpinnerView.refreshMaxValue.
     */
    public int maxValue = 1;
    public String name, group;
    public int value;
    public boolean showArrow = false;
    public int lookupId = -1;

    public CellHandler getRenderer(){
        return (CellHandler) renderer;
    }

}
