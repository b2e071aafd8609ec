/*
 * Holds the state of one table element that GridView draws and edits: grid corner points, layout
 * flags, optional background and overlay images, the horizontal scroll offset, the selected cell
 * and the editing flag. The renderer passed as dc becomes the owner, which getLink returns as a
 * Toggleable.
 */
package com.zalvodor.formcontrols;

import javax.microedition.lcdui.Image;

import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.elements.Sized;
import com.zalvodor.elements.Linked;

public abstract class GridItem extends Sized implements Linked {

    public GridItem(int[] bounds, int[][][] positions, String title, int rows, int columns, Image image, boolean hLines, boolean vLines, boolean scrollable, int cellSize, GridView dc) {
        super(bounds, !vLines || scrollable, dc);
        this.vLines = vLines;
        this.scrollable = scrollable;
        this.hLines = hLines;
        this.image = image;
        this.positions = positions;
        this.title = title;
        this.columns = columns;
        this.rows = rows;
        this.cellSize = cellSize;
    }

    public boolean vLines = false;
    public boolean hLines = true;
    public boolean scrollable = false;
    public Image image = null;
    /**
     * Corner points indexed [row][column], each {x, y} relative to the top-left of sizes; cell (r,
     * c) spans from point [r][c] to point [r + 1][c + 1].
     */
    public int[][][] positions;
    public int columns = -1;
    public int rows = -1;
    public String title;
    public boolean editing = false;
    public int scrollX = 0;                 // Table scrolling offset.
    /**
     * Selected {row, column}; a row equal to positions.length - 1 stands for the overlay rather
     * than a cell.
     */
    public int[] selected = new int[] {0, 0};
    public long lastTime = 0;
    public Image overlay = null;
    public int[] overlayBounds = new int[4];
    public int cellSize = -1;

    public Toggleable getLink(){
        return (Toggleable) owner;
    }

}
