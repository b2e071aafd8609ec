/*
 * Draws, serializes and handles input for a GridItem table, while subclasses decide through
 * applySelection what a confirmed cell does. A table has two modes, kept in the item's editing
 * flag. Outside editing, a selected scrollable table pans sideways in 10-pixel steps with keys[3]
 * and keys[4]. Inside editing, the keys move selected over the cells and over an extra last row
 * that stands for the overlay. The fire key and pointer taps enter editing, confirm the selected
 * cell, or leave editing from the overlay, and each change asks the canvas to repaint.
 */
package com.zalvodor.formcontrols;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.serial.ByteCodec;

public abstract class GridView extends RectHandler implements Toggleable {
    /**
     * Table view
     */

    public void drawItem(Element item, Graphics g, int x, int y, MainCanvas dc){
        GridItem td = (GridItem) item;
        // Every later drawing step is shifted by the scroll offset, so grid lines, the highlight
        // and the overlay move with the image.
        x += td.scrollX;

        int[] bounds = td.sizes;
        int[][][] positions = td.positions;
        Image image = td.image;

        if(image == null){
            // draw a simple rectangular box, if no image is set
            g.drawRect(bounds[0] + x, bounds[1] + y, bounds[2] - bounds[0], bounds[3] - bounds[1]);
        }
        else{
            g.drawImage(image, bounds[0] + x, bounds[1] + y, Graphics.LEFT | Graphics.TOP);
            // For a scrollable table with an image, paints white strips as tall as the image: 10
            // pixels right of getRight, and from the screen's left edge up to getLeft shifted by
            // x. It then returns to black for the lines.
            if(td.scrollable){
                g.setGrayScale(255);
                g.fillRect(getRight(item), y + getTop(td), 10, image.getHeight());
                g.fillRect(0, y + getTop(td), x + getLeft(td), image.getHeight());
                g.setGrayScale(0);
            }
        }

        // Draws one line per row of points, from its first to its last point, then one per column,
        // from row 0 to the last row; both sets depend only on hLines.
        if(td.hLines){
            for(int i = 0; i < positions.length; i++)
                g.drawLine(bounds[0] + x + positions[i][0][0], bounds[1] + y + positions[i][0][1], bounds[0] + x + positions[i][positions[i].length - 1][0], bounds[1] + y + positions[i][positions[i].length - 1][1]);
            for(int i = 0; i < positions[0].length; i++)
                g.drawLine(bounds[0] + x + positions[0][i][0], bounds[1] + y + positions[0][i][1], bounds[0] + x + positions[positions.length - 1][i][0], bounds[1] + y + positions[positions.length - 1][i][1]);
        }

        int[] overlayBounds = td.overlayBounds;
        int[] selected = td.selected;

        // Draws the overlay at overlayBounds shifted like the grid; overlay must be set whenever
        // vLines is false.
        if(!td.vLines) g.drawImage(td.overlay, overlayBounds[0] + x, overlayBounds[1] + y, Graphics.LEFT | Graphics.TOP);
        if(td.editing){
            g.setColor(0xff0000);
            // The last row index means the overlay is selected, so the overlay box is outlined
            // instead of a cell.
            if(selected[0] >= positions.length - 1)
                g.drawRect(overlayBounds[0] + x, overlayBounds[1] + y, overlayBounds[2], overlayBounds[3]);
            else{
                int cellx = bounds[0] + x + positions[selected[0]][selected[1]][0];
                int celly = bounds[1] + y + positions[selected[0]][selected[1]][1];
                // Size comes from the diagonal corner: point [1][2] at (40, 20) and point [2][3]
                // at (70, 35) give a 30 by 15 box, drawn twice one pixel apart for a thicker
                // frame.
                int cellw = positions[selected[0] + 1][selected[1] + 1][0] - positions[selected[0]][selected[1]][0];
                int cellh = positions[selected[0] + 1][selected[1] + 1][1] - positions[selected[0]][selected[1]][1];
                g.drawRect(cellx, celly, cellw, cellh);
                g.drawRect(cellx - 1, celly - 1, cellw + 2, cellh + 2);
            }
            g.setGrayScale(0);
        }
   }


    /**
     * Writes in a fixed order: sizes, rows, columns, vLines, hLines, scrollable, title, positions
     * as bytes from GridBuilder.toBytes, then cellSize; a reader must consume that order. Images,
     * scroll offset, selection and editing are not written.
     */
    public ByteArrayOutputStream serializeGrid(Element node){
        GridItem ti = (GridItem) node;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        ByteCodec.writeIntArray(ti.sizes, dos);
        ByteCodec.writeInt(ti.rows, dos);
        ByteCodec.writeInt(ti.columns, dos);
        ByteCodec.writeBoolean(ti.vLines, dos);
        ByteCodec.writeBoolean(ti.hLines, dos);
        ByteCodec.writeBoolean(ti.scrollable, dos);
        ByteCodec.writeString(ti.title, dos);
        ByteCodec.writeByteArray(com.zalvodor.cache.ui.GridBuilder.toBytes(ti.positions), dos);
        ByteCodec.writeInt(ti.cellSize, dos);

        return bos;
    }

    /**
     * handleKey calls this only for rows before the overlay row; handlePointer calls it for any
     * tap outside the overlay while editing.
     */
    protected abstract void applySelection(GridItem item, MainCanvas dc);

    public boolean handleKey(Element item, int key, MainCanvas dc){
        GridItem td = (GridItem) item;
        int[][][] positions = td.positions;
        int[] keys = KeyCodes.codes;
        // Pan mode applies to a selected scrollable table that is not editing and a key other than
        // fire. Keys other than keys[3] and keys[4] in this state return false.
        if(td.scrollable && item.selected && !td.editing && key != keys[0]){
            if((key == keys[3] || key == keys[4]) && td.scrollable){
                // This branch keeps scrollX between -(diff + 10) and 10: with a 300-pixel image on
                // a 240-pixel canvas, diff is 60, and seven presses of keys[4] from 0 stop the
                // offset at -70.
                int diff = td.image.getWidth() - dc.getWidth();
                if(key == KeyCodes.codes[4] || key == KeyHandler.keyCodes[4]){
                    td.scrollX -= 10;
                    if(td.scrollX * - 1 > (diff + 10)) td.scrollX = (diff + 10) * -1;
                }
                else{
                    td.scrollX += 10;
                    if(td.scrollX > 10) td.scrollX = 10;
                }
                dc.repaint();
                return true;
            }
        }
        else{
            // Fire either starts editing, confirms a cell, or ends editing when the overlay row is
            // selected.
            if(item.selected && key == keys[0]){
                if(td.editing){
                    if(td.selected[0] == positions.length - 1)
                        td.editing = false;
                    else
                        applySelection(td, dc);
                }
                else
                    td.editing = true;
                dc.repaint();
                return true;
            }
            else if(td.editing && item.selected){
                if(key == keys[1]){
                    td.selected[0]--;
                    if(td.selected[0] < 0) td.selected[0] = 0;
                    dc.repaint();
                    // Adjusts dc.scrollOffset by the repeat step when the selected row rises above the
                    // screen top.
                    if(td.originY + td.sizes[1] + positions[td.selected[0]][0][1] < 0) dc.scrollOffset = dc.scrollOffset + KeyHandler.repeatStep;
                    return true;
                }
                else if(key == keys[2]){
                    // The selection may move onto the overlay row (positions.length - 1) but no
                    // further.
                    td.selected[0]++;
                    if(td.selected[0] >= positions.length) td.selected[0] = positions.length - 1;
                    int y = 0;
                    // y is the bottom edge of the selected row: the top of the next row of points,
                    // or the overlay's bottom on the overlay row. If that edge falls below the
                    // canvas, the page scrolls by one repeat step.
                    if(td.selected[0] < positions.length - 1) y = positions[td.selected[0] + 1][0][1];
                    else y = td.overlayBounds[3] + td.overlayBounds[1];
                    if(td.originY + td.sizes[1] + y > dc.getHeight()) dc.scrollOffset = dc.scrollOffset - KeyHandler.repeatStep;
                    dc.repaint();
                    return true;
                }
                else if(key == keys[3] && td.selected[0] < positions.length - 1){
                    td.selected[1]--;
                    if(td.selected[1] < 0) td.selected[1] = 0;
                    // When the cell's left edge is off the left of the screen, the table pans back
                    // 10 pixels per press.
                    if(td.scrollX + td.sizes[0] + positions[td.selected[0]][td.selected[1]][0] < 0) td.scrollX+=10;
                    dc.repaint();
                    return true;
                }
                else if(key == keys[4] && td.selected[0] < positions.length - 1){
                    td.selected[1]++;
                    // Clamped to positions[0].length - 2, the last cell, because each row has one
                    // more point than cells: 5 points per row allow columns 0 to 3.
                    if(td.selected[1] >= positions[0].length - 1) td.selected[1] = positions[0].length - 2;
                    if(td.scrollX + td.sizes[0] + positions[td.selected[0]][td.selected[1] + 1][0] > dc.getWidth()) td.scrollX -= 10;
                    dc.repaint();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every pointer action is handled alike and always consumed; action is not read.
     */
    public boolean handlePointer(Element item, int x, int y, MainCanvas dc, int action){
        GridItem td = (GridItem) item;
        int[][][] positions = td.positions;
        int[] bounds = td.sizes;
        int scrollx = td.scrollX;
        int dispy = td.originY;
        {
            int[] overlay = td.overlayBounds;
            // Picks the row and column whose span strictly contains the point, in screen terms
            // using originY and scrollX. A point on a line or outside the grid keeps the previous
            // index.
            for(int i = 0; i < positions.length - 1; i++){
                if(y > bounds[1] + positions[i][0][1] + dispy && y < bounds[1] + positions[i + 1][0][1] + dispy){
                    td.selected[0] = i;
                    break;
                }
            }

            for(int i = 0; i < positions[0].length - 1; i++){
                if(x > bounds[0] + positions[0][i][0] + scrollx && x < bounds[0] + positions[0][i + 1][0] + scrollx){
                    td.selected[1] = i;
                    break;
                }
            }

            // x becomes a grid x before the overlay test, which compares against overlayBounds
            // without the sizes offset; a tap inside the overlay only ends editing.
            x -= scrollx;
            if(x > overlay[0] && x < overlay[0] + overlay[2] && y > dispy + overlay[1] && y < dispy + overlay[1] + overlay[3]){
                td.editing = false;
                dc.repaint();
                return true;
            }
        }
        // Any other tap confirms the selected cell while editing, or starts editing otherwise.
        if(td.editing){
            applySelection(td, dc);
        }
        else{
            td.editing = true;
        }

        dc.repaint();
        return true;
    }

    /**
     * Uses green focus while editing, otherwise the inherited color.
     */
    protected void applyFocusColor(Element item, Graphics g){
        if(((GridItem) item).editing) g.setColor(0, 255, 0);
        else super.applyFocusColor(item, g);
    }

    public String getName(boolean forEditing, Linked host){
        return ((GridItem) host).title;
    }

    public static int gap = 2;

}
