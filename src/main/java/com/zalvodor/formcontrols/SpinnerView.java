/*
 * Renders a numbered spinner and cycles its value on fire or tap, flagging spinners of the same
 * group that hold equal values. On attach, refreshMaxValue restores the stored value and sets the
 * cycle's upper bound from the spinners on the page; on detach, save writes the value back through
 * ItemUtils. cycleValue walks the page elements and the items of the first shuffled group it
 * meets, collecting peers with the same group and a different name. serialize and deserialize
 * share one field order, and typeId is compared with owner.getTypeId() to recognise spinners among
 * page elements.
 */
package com.zalvodor.formcontrols;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.cache.ui.CellGroup;
import com.zalvodor.cache.ui.TableBuilder;

public class SpinnerView extends RectHandler implements Toggleable {

    public static int typeId = 303;
    public void paint(Element item, Graphics g, int x, int y, MainCanvas dc){ drawItem(item, g, x, y, dc); }
    public boolean onKey(Element item, int key, MainCanvas dc){ return handleKey(item, key, dc); }
    public boolean onPointerEvent(Element item, int x, int y, MainCanvas dc, int action){ return handlePointer(item, x, y, dc, action); }
    public void onDetach(Element item, MainCanvas dc){ save(item, dc); }
    public void onAttach(Element item, MainCanvas dc){ refreshMaxValue(item, dc); }

    public void drawItem(Element item, Graphics g, int x, int y, MainCanvas dc){

        SpinnerItem spinner = (SpinnerItem) item;
        Font fnt = g.getFont();

         g.setColor(PageListRenderer.itemBorderColor);
        // Fills with the item border color, or red for a conflicting value, then outlines in
        // black.
        if(spinner.conflicting) g.setColor(255,0,0);
        int cellx = spinner.sizes[0] + x;
        int celly = spinner.sizes[1] + y;
        int cellw = spinner.sizes[2] - spinner.sizes[0];
        int cellh = spinner.sizes[3] - spinner.sizes[1];

        g.fillRect(cellx,celly,cellw,cellh);
        g.setGrayScale(0);
        g.drawRect(cellx,celly,cellw,cellh);
        if(spinner.showArrow) ItemUtils.fillDotGrid(g, cellx + 2, celly + 2, cellx + cellw, celly + cellh + 1, 3);
        g.setFont(TableBuilder.font);
        //value is drawn in the center
        g.drawString(spinner.value + "", (cellx + (cellw / 2)), celly + textOffset, Graphics.TOP | Graphics.HCENTER);
        // Restores the caller's font after the value is drawn in the table font.
        g.setFont(fnt);
    }


    /**
     * Field order: sizes, name, group, value, lookupId, showArrow, and deserialize reads the same
     * order. conflicting and maxValue are not stored; maxValue is recomputed on attach.
     */
    public byte[] serialize(Element node){
        SpinnerItem si = (SpinnerItem) node;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        ByteCodec.writeIntArray(si.sizes, dos);
        ByteCodec.writeString(si.name, dos);
        ByteCodec.writeString(si.group, dos);
        ByteCodec.writeInt(si.value, dos);
        ByteCodec.writeInt(si.lookupId, dos);
        ByteCodec.writeBoolean(si.showArrow, dos);
        return bos.toByteArray();
    }

    public Element deserialize(byte[] data, Page p){
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        int[] bounds = ByteCodec.readIntArray(dis);
        String name = ByteCodec.readString(dis);
        String group = ByteCodec.readString(dis);
        int value = ByteCodec.readInt(dis);
        int lookupId = ByteCodec.readInt(dis);
        boolean showArrow = ByteCodec.readBoolean(dis);

        // The rebuilt item gets this renderer as its owner.
        return new SpinnerItem(bounds, name, group, value, showArrow, lookupId, this);

    }

    public int getTypeId(){
        return typeId;
    }

    public String getText(boolean forEditing, Linked host){
        return ((SpinnerItem) host).name;
    }

    public String getValue(boolean forEditing, Linked host){
        return ((SpinnerItem) host).value + "";
    }

    public void setValue(Linked host, String value){
        ((SpinnerItem) host).value = ArrayUtils.parseOrDefault(value, ((SpinnerItem) host).value);
    }

    public boolean handleKey(Element item, int key, MainCanvas dc){
        // The fire code from either key table cycles the value; other keys return false to the
        // caller.
        if(key == KeyCodes.codes[0] || key == KeyHandler.keyCodes[0]){
            cycleValue(item, dc);
            return true;
        }
        return false;
    }

    public boolean handlePointer(Element item, int x, int y, MainCanvas dc, int action){
        // Any pointer action, wherever it lands, cycles the value.
        cycleValue(item, dc);
        return true;
    }

    // advances the value and marks spinners of the same group that share a value
    private void cycleValue(Element item, MainCanvas dc){
        SpinnerItem s = (SpinnerItem) item;
        // The spinner's own flag is cleared first and set again only if a peer matches the new
        // value.
        s.conflicting = false;
        s.value++;
        // Wraps past maxValue back to 1: with maxValue 3, a value of 3 becomes 4 and then 1.
        if(s.value > s.maxValue) s.value = 1;
        // An ungrouped spinner keeps maxValue 0, so any value raised above 0 becomes 1, and no
        // peers are checked.
        if(s.maxValue < 1){ dc.repaint(); return; }

        // values holds s's value in slot 0, then each peer's value in visiting order. peerIndexes
        // holds where each peer lives, with -1 for s itself. Both arrays are sized by the count
        // refreshMaxValue made.
        int[] values = new int[s.maxValue];
        int[] peerIndexes = new int[s.maxValue];
        int size = 1;
        for(int i = 0; i < values.length; i++) values[i] = 0;
        values[0] = s.value;
        peerIndexes[0] = -1;
        // An empty group skips all conflict checks.
        if(s.group.length() > 0){
            for(int i = 0; i < dc.page.elements.length; i++){
                if(dc.page.elements[i] != null){
                    if(dc.page.elements[i].owner.getTypeId() == SpinnerView.typeId){
                        SpinnerItem si = (SpinnerItem) dc.page.elements[i];
                        // A peer shares the group and has a different name; compareTo returning 0
                        // means the strings are equal.
                        if(si.group.compareTo(s.group) == 0 && si.name.compareTo(s.name) != 0){
                            peerIndexes[size] = i;
                            // Only positive values are matched, so the zero-filled unused slots
                            // never count as a hit. A peer with a value of 0 or less keeps its old
                            // flag.
                            if(si.value > 0){
                                int pos = ArrayUtils.indexOf(values, si.value);
                                if(pos >= 0){
                                    // Slot 0 is s itself; any other slot maps back through
                                    // peerIndexes to the earlier peer, which is flagged too.
                                    // Example: with s = 2, peer A = 3 and peer B = 3, A and B are
                                    // flagged but s is not.
                                    if(pos == 0){
                                        s.conflicting = true;
                                    }
                                    else{
                                        ((SpinnerItem) dc.page.elements[peerIndexes[pos]]).conflicting = true;
                                    }
                                    si.conflicting = true;
                                }
                                else si.conflicting = false;
                            }
                            values[size] = si.value;
                            size++;
                        }
                    }
                    else if(dc.page.elements[i].owner.getTypeId() == ShuffledGroupRenderer.typeId){
                        // if we have a shuffled group
                        CellGroup group = (CellGroup) dc.page.elements[i];
                        ShuffledGroupRenderer groupRenderer = (ShuffledGroupRenderer) group.owner;
                        // peers recorded before the group hold engine indexes
                        int first = size;
                        // loop through contained items
                        for(int j = 0; j < groupRenderer.getGroupCount(group); j++){
                            Linked cell = groupRenderer.getItemAt(group, null ,j);
                            if(cell.getLink().getTypeId() == SpinnerView.typeId){
                                // and handle the same way as in normal case, and mark all pairing elements
                                SpinnerItem si = (SpinnerItem) cell;
                                if(si.group.compareTo(s.group) == 0 && si.name.compareTo(s.name) != 0){
                                    // j is a group-local index; the lookup below uses pos < first
                                    // to tell these slots apart from page indexes.
                                    peerIndexes[size] = j;
                                    if(si.value > 0){
                                        int pos = ArrayUtils.indexOf(values, si.value);
                                        if(pos >= 0){
                                            if(pos == 0) s.conflicting = true;
                                            else{
                                                ((SpinnerItem) (pos < first ? dc.page.elements[peerIndexes[pos]] : groupRenderer.getItemAt(group, null, peerIndexes[pos]))).conflicting = true;
                                            }
                                            si.conflicting = true;
                                        }
                                        else si.conflicting = false;
                                    }
                                    values[size] = si.value;
                                    size++;
                                }
                            }
                        }
                        // Only the first shuffled group is scanned, and page elements after it are
                        // skipped, matching refreshMaxValue.
                        break;
                    }
                }
            }
        }
        dc.repaint();
    }

    public void save(Element item, MainCanvas dc){
        SpinnerItem s = (SpinnerItem) item;
        // getValue yields the number as text, which is never null, so each save stores it under
        // lookupId and name.
        String newValue = getValue(true, s);
        if(newValue != null) ItemUtils.storeValue(s.lookupId, s.name, null, newValue, false, dc.page);
    }

    /**
     * Restores the saved value, then sets maxValue to the number of spinners on the page, plus
     * the size of the first shuffled group found.
     */
    public void refreshMaxValue(Element item, MainCanvas dc){
        SpinnerItem s = (SpinnerItem) item;
        String value = ItemUtils.getStoredValue(s.lookupId, s.name, dc.page);
        if(value != null) setValue(s, value);
        // Reset before counting; without a group it stays 0.
        s.maxValue = 0;
        if(s.group.length() > 0){
            for(int i = 0; i < dc.page.elements.length; i++) {
                if ((dc.page.elements[i] != null) &&
                    (dc.page.elements[i].owner.getTypeId() == SpinnerView.typeId)) {
                    // Counts every spinner before the first shuffled group, including s and
                    // spinners of other groups. Three spinners followed by a group of 4 give
                    // maxValue 7, and spinners after the group are not counted.
                    s.maxValue++;
                } else if ((dc.page.elements[i] != null) &&
                    (dc.page.elements[i].owner.getTypeId() == ShuffledGroupRenderer.typeId)) {
                    // in case we have groups, just fetch the max value from there and not do the counting itself
                    s.maxValue += ((ShuffledGroupRenderer) dc.page.elements[i].owner).getGroupCount(dc.page.elements[i]);
                    // A shuffled group's count is added to the count made so far.
                    break;
                }
            }
        }
    }

    public static int textOffset = 2;

}
