/*
 * Draws and drives a collapsible panel for a PageItem: six coloured rows showing how many pages
 * sit in each group list, then a row of three icons for collapsing, toggling showAll and opening
 * an editor. Counts come from PageIndex's shared PageData and are reloaded at most every two
 * seconds while painting. selectedRow ties painting, keys and pointer input together: 0 means
 * nothing chosen, 1 to 6 are the group rows and 7 to 9 the icons, and isRowEnabled decides which
 * rows can be chosen. serialize and deserialize store the item's bounds, limits and texts in a
 * fixed order.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.cache.PageData;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.c.tasks.ShiftAction;
import com.zalvodor.m.c.tasks.ShowScreenAction;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CacheView extends RectHandler {

    public static int TYPE_ID = 305;
    /**
     * Each row advances by rowHeight plus three paddings, which is 6 pixels of gap at the value 2.
     */
    public static int PADDING = 2;

    public void paint(Element p, Graphics g, int posx, int posy, MainCanvas pc) {
        PageItem page = (PageItem)p;
        int[] bounds = page.sizes;
        long now = System.currentTimeMillis();
        // Counts are refreshed at most once per 2000 ms of painting, so changes to the group lists
        // appear on the first paint after that interval.
        if ((page.lastRefreshTime + 2000L) < now) {
            page.lastRefreshTime = now;
            loadCounts(page, pc.page);
        }
        Font prev = g.getFont();
        g.setFont(PageBuilder.font);
        // The * 0 term places the first row at the panel top; each later row adds rowHeight + 3 *
        // PADDING.
        int baseY = posy + bounds[1] + PADDING / 2 + (page.rowHeight + PADDING * 3) * 0;
        // bounds is read as left, top, right, bottom: widths are bounds[2] - bounds[0] and heights
        // bounds[3] - bounds[1].
        int textWidth = page.sizes[2] - bounds[0];
        int leftX = posx + bounds[0];
        g.setColor(0xFFFFFF);
        g.fillRect(posx + bounds[0], posy + bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        // Rows 1 and 6 pass a limit of 0, so they are only coloured as short when empty; rows 2 to
        // 5 use the item's limits.
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count1, 0, PageBuilder.labelPrefix, g, textWidth, page, 1);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count2, page.limit2, PageBuilder.label1, g, textWidth, page, 2);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count3, page.limit3, PageBuilder.label2, g, textWidth, page, 3);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count4, page.limit4, PageBuilder.label3, g, textWidth, page, 4);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count5, page.limit5, PageBuilder.label4, g, textWidth, page, 5);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        drawRow(page.pageImage, leftX, baseY, page.rowHeight, page.count6, 0, PageBuilder.labelSuffix, g, textWidth, page, 6);
        baseY = baseY + (page.rowHeight + PADDING * 3) * 1;
        // navigation icons
        int stepX = page.prevIcon.getWidth() + PADDING*3;
        g.drawImage(page.prevIcon, leftX + PADDING, baseY+PADDING+page.rowHeight/2, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(page.nextIcon, leftX + stepX, baseY+PADDING+page.rowHeight/2, Graphics.VCENTER | Graphics.LEFT);
        // The third icon is drawn only when extraText is set, the same hasEditor test used by key
        // and pointer input.
        if (!TextUtil.isBlank(page.extraText)) {
            g.drawImage(page.lockIcon, leftX + stepX*2, baseY+PADDING+page.rowHeight/2, Graphics.VCENTER | Graphics.LEFT);
        }
        // Rows 7, 8 and 9 frame the first, second and third icon, each step adding stepX; with a
        // 16-pixel icon the frame sits at leftX, leftX + 22 and leftX + 44.
        if (page.selectedRow >= 7) {
            g.setColor(255, 0, 0);
            int sx = leftX;
            if (page.selectedRow >= 8) {
                sx += stepX * 1;
            }
            if (page.selectedRow == 9) {
                sx += stepX * 1;
            }
            g.drawRect(sx, baseY, page.prevIcon.getWidth() + PADDING, page.rowHeight);
        }
        baseY = baseY + (page.rowHeight + PADDING*3) * 1;
        g.setColor(0x000000);
        // The black frame runs from the panel top down to just above where a further row would
        // start.
        g.drawRect(leftX,posy+bounds[1],textWidth+PADDING/2,baseY-(posy+bounds[1])-PADDING);
        g.setFont(prev);
    }

    /**
     * Colours a row blue when selected, yellow when empty or, with showAll off, below its limit,
     * and green otherwise. && binds before ||, so an empty row stays yellow even with showAll on.
     * Example: limit 30 with 12 pages is yellow, and turns green once showAll is on.
     */
    private void drawRow(Image icon, int xpos, int ypos, int rowHeight, int cnt, int lim, String label, Graphics g, int width, PageItem page, int rowIndex) {
        String text = label + " (" + cnt + ")";
        if (rowIndex == page.selectedRow) {
            g.setColor(0x72B1FF);
        } else if (!page.showAll && cnt < lim || cnt <= 0) {
            g.setColor(0xFFFA66);
        } else {
            g.setColor(0x92FF83);
        }
        int textX = xpos + icon.getWidth() + PADDING;
        g.fillRect(xpos + PADDING/2, ypos, width, PADDING*2+rowHeight);
        g.drawImage(icon, xpos + PADDING, ypos+PADDING+rowHeight/2, Graphics.VCENTER | Graphics.LEFT);
        g.setColor(0x000000);
        // The text is centred on the row's middle by subtracting half the font height.
        g.drawString(text, textX, ypos + PADDING + rowHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * isBasic selects the A lists, the set PageIndex.selectList returns for asc = true, so counts
     * match what movePage and pickRandomIndex act on.
     */
    public void loadCounts(PageItem page, Page ctx) {
        PageData data = PageIndex.getData(QuizStore.getStore(ctx));
        if (data == null) {
            return;
        }
        if (page.isBasic) {
            page.count1 = data.listA1.length;
            page.count2 = data.listA2.length;
            page.count3 = data.listA3.length;
            page.count4 = data.listA4.length;
            page.count5 = data.listA5.length;
            page.count6 = data.listA6.length;
        } else {
            page.count1 = data.listB1.length;
            page.count2 = data.listB2.length;
            page.count3 = data.listB3.length;
            page.count4 = data.listB4.length;
            page.count5 = data.listB5.length;
            page.count6 = data.listB6.length;
        }
        // If the refreshed counts disable the selected row, selection falls back to 0.
        if (!isRowEnabled(page.selectedRow, page)) {
            page.selectedRow = 0;
        }
    }

    private void showHint(PageItem page, MainCanvas pc) {
        // Only rows 0 to 6 reach the action; icon rows are handled by their own branches in the
        // callers.
        if (page.selectedRow < 0 || page.selectedRow > 6) {
            return;
        }
        ShiftAction act = new ShiftAction(3, page.selectedRow, page.isBasic, -1, page.nameText, page.descText);
        act.attach(AppState.instance.mainForm);
    }

    private void openEditor(PageItem page, MainCanvas pc) {
        new ShowScreenAction(page.extraText, page.footerText, QuizStore.getStore(pc.page)).show(pc);
    }

    public boolean onKey(Element element, int key, MainCanvas pc) {
        PageItem page = (PageItem)element;
        int[] map = KeyCodes.codes;
        boolean hasEditor = !TextUtil.isBlank(page.extraText);
        // codes[0] activates: a collapsed panel opens on row 1, row 7 collapses it, row 8 toggles
        // showAll, row 9 opens the editor only if one exists, and a group row shows its hint. The
        // key is consumed in every one of these cases.
        if (key == map[0]) {
            if (!page.expanded) {
                page.expanded = true;
                page.selectedRow = 1;
                pc.repaint();
            } else if (page.selectedRow == 7) {
                page.expanded = false;
                page.selectedRow = 0;
                pc.repaint();
            } else if (page.selectedRow == 8) {
                page.showAll = !page.showAll;
                pc.repaint();
            } else if (page.selectedRow == 9 && hasEditor) {
                openEditor(page, pc);
            } else {
                if (page.selectedRow > 0) {
                    showHint(page, pc);
                }
            }
            return true;
        } else if (page.expanded && key == map[2]) {
            page.selectedRow++;
            while (!isRowEnabled(page.selectedRow, page)) {
                page.selectedRow++;
                if (page.selectedRow > 7 && !hasEditor) {
                    break;
                }
                if (page.selectedRow > 8) {
                    break;
                }
            }
            if (page.selectedRow > 8 && !hasEditor) {
                page.selectedRow = 8;
            } else if (page.selectedRow > 9) {
                page.selectedRow = 9;
            }
            // When the selected row's bottom edge passes the canvas height the view scrolls by one
            // repeat step.
            int itemBottom = page.originY + page.sizes[1] + page.rowHeight * (page.selectedRow + 1);
            if (itemBottom > pc.getHeight()) {
                pc.scrollOffset -= KeyHandler.repeatStep;
            }
            pc.repaint();
            return true;
        } else if (page.expanded && key == map[1]) {
            page.selectedRow--;
            while (!isRowEnabled(page.selectedRow, page)) {
                page.selectedRow--;
                if (page.selectedRow < 1) {
                    break;
                }
            }
            if (page.selectedRow < 1) {
                page.selectedRow = 1;
            }
            // If row 1 itself is disabled the selection jumps to row 7 instead.
            if (!isRowEnabled(page.selectedRow, page)) {
                page.selectedRow = 7;
            }
            int topOffset = page.originY + page.sizes[1] + page.rowHeight * page.selectedRow;
            if (topOffset < 0) {
                pc.scrollOffset += KeyHandler.repeatStep;
            }
            pc.repaint();
            return true;
        }
        return false;
    }

    public boolean onPointerEvent(Element element, int px, int py, MainCanvas pc, int type) {
        PageItem page = (PageItem)element;
        int[] bounds = page.sizes;
        int baseX = page.originX;
        int baseY = page.originY;
        // Rows are hit-tested with the same rowHeight + 3 * PADDING step as paint, numbered from 1
        // at the panel top.
        int stepY = page.rowHeight + PADDING * 3;
        int idx = 1;
        int stepX = page.prevIcon.getWidth() + PADDING*2;
        boolean hasEditor = !TextUtil.isBlank(page.extraText);
        for (int y = bounds[1] + baseY; y < baseY + bounds[1] + bounds[3]; y += stepY) {
            if (py > y && py < y + stepY) {
                page.selectedRow = idx;
                // On the icon row the x position picks the icon: the first collapses, the second
                // toggles showAll and the third opens the editor when one exists.
                if (page.selectedRow >= 7) {
                    if (px < bounds[0] + baseX + stepX) {
                        page.selectedRow = 0;
                        page.expanded = false;
                        pc.repaint();
                        return true;
                    }
                    if (px < bounds[0] + baseX + stepX*2) {
                        page.showAll = !page.showAll;
                        pc.repaint();
                        return true;
                    }
                    if (hasEditor && px < bounds[0] + baseX + stepX*3) {
                        openEditor(page, pc);
                        return true;
                    }
                } else {
                    // A group row shows its hint only if enabled; the loop then goes on over the
                    // lower rows and the method still returns false.
                    if (isRowEnabled(page.selectedRow, page)) {
                        showHint(page, pc);
                    }
                }
            }
            idx++;
        }
        return false;
    }

    /**
     * Icon rows are always selectable; row 1 needs a non-negative count, row 6 a positive one, and
     * rows 2 to 5 a count at or above their limit or, with showAll on, any positive count.
     * Example: limit3 = 50 with 20 pages keeps row 3 disabled until showAll is on.
     */
    private boolean isRowEnabled(int idx, PageItem page) {
        if (idx >= 7) {
            return true;
        }
        if (idx == 1 && page.count1 >= 0) {
            return true;
        }
        if (idx == 6 && page.count6 > 0) {
            return true;
        }
        if (idx == 2 && page.count2 >= page.limit2) {
            return true;
        }
        if (idx == 3 && page.count3 >= page.limit3) {
            return true;
        }
        if (idx == 4 && page.count4 >= page.limit4) {
            return true;
        }
        if (idx == 5 && page.count5 >= page.limit5) {
            return true;
        }
        if (page.showAll) {
            if (idx == 2 && page.count2 > 0) {
                return true;
            }
            if (idx == 3 && page.count3 > 0) {
                return true;
            }
            if (idx == 4 && page.count4 > 0) {
                return true;
            }
            if (idx == 5 && page.count5 > 0) {
                return true;
            }
        }
        return false;
    }

    public void onAttach(Element element, MainCanvas display) {
        super.onAttach(element, display);
        PageBuilder.initLabels();
        try {
            PageItem page = (PageItem)element;
            PageData data = PageIndex.getData(QuizStore.getStore(display.page));
            // Clearing selected lets pickRandomIndex offer every group-1 page again; any failure
            // here is ignored.
            data.selected = new int[0];
        } catch (Exception e) {}
    }

    protected void applyFocusColor(Element e, Graphics g) {
        // An expanded panel is framed in green instead of the default focus colour.
        if (((PageItem)e).expanded) {
            g.setColor(0,255,0);
        } else {
            super.applyFocusColor(e,g);
        }
    }

    /**
     * Writes bounds, the four limits, isBasic and the four texts; counts, selection, showAll and
     * expanded are not stored and start from their defaults after deserialize.
     */
    public byte[] serialize(Element p) {
        PageItem page = (PageItem)p;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RmsConverter.writeIntArray(page.sizes, dos);
        RmsConverter.writeInt(page.limit2, dos);
        RmsConverter.writeInt(page.limit3, dos);
        RmsConverter.writeInt(page.limit4, dos);
        RmsConverter.writeInt(page.limit5, dos);
        RmsConverter.writeBoolean(page.isBasic, dos);
        RmsConverter.writeString(page.nameText, dos);
        RmsConverter.writeString(page.descText, dos);
        RmsConverter.writeString(page.extraText, dos);
        RmsConverter.writeString(page.footerText, dos);
        return baos.toByteArray();
    }

    public Element deserialize(byte[] data, Page ctx) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // Fields are read back in exactly the order serialize writes them, so a change to one side
        // needs the same change on the other.
        int[] bounds = RmsConverter.readIntArray(dis);
        int l2 = RmsConverter.readInt(dis);
        int l3 = RmsConverter.readInt(dis);
        int l4 = RmsConverter.readInt(dis);
        int l5 = RmsConverter.readInt(dis);
        boolean basic = RmsConverter.readBoolean(dis);
        String name = RmsConverter.readString(dis);
        String desc = RmsConverter.readString(dis);
        String extra = RmsConverter.readString(dis);
        String footer = RmsConverter.readString(dis);
        // The page image is loaded from resource 305 on each deserialize rather than kept in the
        // stored bytes.
        return new PageItem(bounds, Resources.getImage(305), l2, l3, l4, l5, basic, name, desc, extra, footer, this);
    }

    public int getTypeId() {
        return TYPE_ID;
    }
}
