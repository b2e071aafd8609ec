/*
 * Paints, handles input for, serializes and lays out StyledText elements, which pair an image
 * label with a text body and keep a bounds array of row rectangles. The rebuildLines method keeps
 * bounds as the label's four sizes followed by the text's line rectangles. The scrollBy, scrollTo
 * and resize methods first pass the change to the label's and text's own owners, then rebuild
 * bounds, so paint and getTextWidth read current rows. The toBytes and parse methods must keep the
 * same field order, and the short wrappers at the end route the renderer interface calls to these
 * methods.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.AppState;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.serial.ByteCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer extends com.zalvodor.gui.render.BoxRenderer
{
    /**
     * Static and set by each constructor to AppState.instance, so every instance shares one value.
     */
    public static AppState theme;

    public void paint(Element element, Graphics g, int x, int y, MainCanvas host)
    {
        // Saved so the graphics colour can be restored after the highlight fill has changed it.
        int colorBackup = g.getColor();

        StyledText item = (StyledText) element;

        if (item.font != null)
        {
            g.setFont(item.font);
        }
        // Filled on first paint from the item font if one is set, otherwise from the font already
        // on the graphics.
        if (item.lineHeight <= 0)
        {
            item.lineHeight = g.getFont().getHeight();
        }
        // A negative backgroundColor means no background; selection draws a highlight even then.
        if (item.selected || item.backgroundColor >= 0)
        {
            if (item.selected)
            {
                
                g.setColor(PageListRenderer.separatorColor);
            }
            else
            {
                g.setColor(item.backgroundColor);
            }
            // Each entry reads as {left, top, right, bottom}, with entries on one visual row
            // sharing the same top.
            int[][] lines = item.bounds;
            int start = 0;
            int lastRowY = -1;
            // one rounded rectangle is filled for every visual row of line parts
            for (int i = 0; i <= lines.length; i++)
            {
                // A row ends when the top grows past the previous entry's top, and i equal to the
                // length flushes the last row; with tops 0, 0, 12 the fill covers entries 0 to 1
                // at i = 2, then entry 2 at i = 3.
                if ((i == lines.length) || (lastRowY < lines[i][1] && i > 0))
                {
                    // Rows after the first start one pixel further left and are one pixel wider.
                    int x1 = x + lines[start][0] - (start > 0 ? 1 : 0);
                    int w = (lines[i - 1][2] - lines[start][0]) + (start > 0 ? 1 : 0);

                    int y1 = y + lines[start][1];
                    int h = lines[i - 1][3] - lines[start][1];
                    g.fillRoundRect(x1, y1, w, h, 10, 10);
                    if (item.bordered)
                    {
                        // The border is drawn in black, and the fill colour is put back so the
                        // next row is filled in the same colour.
                        int c = g.getColor();
                        g.setColor(0x0);
                        g.drawRoundRect(x1, y1, w, h, 10, 10);
                        g.setColor(c);
                    }
                    start = i;
                }
                if (i < lines.length)
                {
                    lastRowY = lines[i][1];
                }
            }
            g.setColor(colorBackup);
        }

        // The label is drawn one pixel lower than the text.
        PageLoader.imageHandler.paint(item.labelItem, g, x, y + 1, host);
        if (item.textColor >= 0)
        {
            g.setColor(item.textColor);
        }
        else
        {
            g.setColor(PageListRenderer.textColor);
        }
        // Selection overrides both the item's colour and the list default.
        if (item.selected)
        {
            g.setColor(PageListRenderer.lightColor);
        }

        PageLoader.textHandler.paint(item.valueItem, g, x, y, host);
    }

    public boolean onSelect(Element element, int keyCode, MainCanvas host)
    {
        StyledText item = (StyledText) element;
        int[] codes = KeyCodes.codes;

        if (item.action != null)
        {
            // Other keys return false, so the caller can still handle them.
            if (keyCode == KeyHandler.keyCodes[0] || keyCode == codes[0])
            {
                item.action.detach(host);
                return true;
            }
        }

        return false;
    }

    public boolean onPointerPressed(Element element, int x, int y, MainCanvas host, int pointerID)
    {
        StyledText item = (StyledText) element;
        if (item.action != null)
        {
            // Any press runs the action, whatever the coordinates.
            item.action.detach(host);
            return true;
        }
        return false;
    }

    public void prepare(Element element, MainCanvas canvas)
    {
        StyledText item = (StyledText) element;
        if (item.action != null)
        {
            item.action.onCommand(canvas, item);
        }
        // With wrap set, each entry that ends a visual row, and the last entry, gets its right
        // edge moved to the item width so the highlight reaches the edge; with tops 0, 0, 12,
        // entries 1 and 2 change and entry 0 keeps its edge.
        if (item.wrap)
        {
            int[][] lines = item.bounds;
            for (int i = 0; i < lines.length - 1; i++)
            {
                if (lines[i][1] < lines[i + 1][1])
                {
                    lines[i][2] = PageListRenderer.getItemWidth(canvas);
                }
            }
            lines[lines.length - 1][2] = PageListRenderer.getItemWidth(canvas);
            item.bounds = lines;
        }
    }

    public byte[] toBytes(Element element)
    {
        StyledText item = (StyledText) element;
        // Field order here must match the reads in parse.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        ByteCodec.writeByteArray(PageLoader.imageHandler.serialize(item.labelItem), os);
        ByteCodec.writeByteArray(PageLoader.textHandler.serialize(item.valueItem), os);
        // An id of -1 marks "no action"; decodeAction gives null for it.
        if (item.action == null)
        {
            // An empty byte array is still written so the stream layout is the same with or
            // without an action.
            ByteCodec.writeInt(-1, os);
            ByteCodec.writeByteArray(new byte[0], os);
        }
        else
        {
            ByteCodec.writeInt(item.action.getTypeId(), os);
            ByteCodec.writeByteArray(item.action.getData(), os);
        }
        ByteCodec.writeIntMatrix(item.bounds, os);
        // A missing font writes -1 for face, style and size, and parse tests only the face.
        ByteCodec.writeInt(item.font == null ? -1 : item.font.getFace(), os);
        ByteCodec.writeInt(item.font == null ? -1 : item.font.getStyle(), os);
        ByteCodec.writeInt(item.font == null ? -1 : item.font.getSize(), os);
        ByteCodec.writeInt(item.textColor, os);
        ByteCodec.writeInt(item.backgroundColor, os);
        ByteCodec.writeBoolean(item.wrap, os);
        ByteCodec.writeBoolean(item.bordered, os);
        return baos.toByteArray();
    }

    public Element parse(byte[] data, Page page)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bais);

        // Reads happen in the exact order toBytes writes them; reordering either side misreads
        // every later field.
        byte[] labelItemBytes = ByteCodec.readByteArray(is);
        byte[] valueItemBytes = ByteCodec.readByteArray(is);
        int actionType = ByteCodec.readInt(is);
        byte[] actionData = ByteCodec.readByteArray(is);
        int[][] lines = ByteCodec.readIntMatrix(is);
        int fontFace = ByteCodec.readInt(is);
        int fontStyle = ByteCodec.readInt(is);
        int fontSize = ByteCodec.readInt(is);
        int textColor = ByteCodec.readInt(is);

        int backgroundColor = ByteCodec.readInt(is);
        boolean wrap = ByteCodec.readBoolean(is);
        boolean bordered = ByteCodec.readBoolean(is);
        
        Font font = null;
        // The font is built again from its three parts, and when the face is -1 the item keeps no
        // font.
        if (fontFace != -1) font = Font.getFont(fontFace, fontStyle, fontSize);
        ImageElement labelItem = (ImageElement)PageLoader.imageHandler.deserialize(labelItemBytes, page);
        Glyphs valueItem = (Glyphs)PageLoader.textHandler.deserialize(valueItemBytes, page);
        ItemHandler action = CommandDispatcher.decodeAction(actionType, actionData);
        // This renderer is passed in so the element paints and serializes through it again.
        return new StyledText(labelItem, valueItem, lines, action, font, textColor, backgroundColor, wrap, bordered, this);
        
    }

    public void scrollBy(Element element, int h)
    {
        StyledText item = (StyledText) element;
        // The height change is applied to the text and the label by their owners, then bounds is
        // rebuilt from their new rows.
        item.valueItem.owner.setHeight(item.valueItem, h);
        item.labelItem.owner.setHeight(item.labelItem, h);
        rebuildLines(item);
    }
    public void scrollTo(Element element, int y)
    {
        StyledText item = (StyledText) element;
        item.valueItem.owner.setTop(item.valueItem, y);
        item.labelItem.owner.setTop(item.labelItem, y);
        rebuildLines(item);
    }

    public void resize(Element element, int width, int height)
    {
        StyledText item = (StyledText) element;
        // The text is laid out first so its row bounds are current when the label position is
        // worked out.
        item.valueItem.owner.setRight(item.valueItem, width, height);
        // label on the same row as the last text line: place it right before the text
        if (item.valueItem.bounds[item.valueItem.bounds.length - 1][1] == item.labelItem.sizes[1]){
            int labelWidth = item.labelItem.owner.getWidth(item.labelItem);
            // The label's right edge sits 2 pixels left of the first text line and its left edge
            // is one label width before that; text starting at x = 40 with a label 16 wide gives
            // right 38 and left 22.
            item.labelItem.sizes[2] = item.valueItem.bounds[0][0] - 2;
            item.labelItem.sizes[0] = item.labelItem.sizes[2] - labelWidth;
        }
        rebuildLines(item);
    }

    /**
     * the first entry holds the label bounds, followed by the text lines
     */
    public void rebuildLines(StyledText item)
    {
        // One extra slot holds the label; the label's sizes are copied, while the text rows are
        // shared by reference.
        int[][] lines = new int[item.valueItem.bounds.length + 1][];
        lines[0] = new int[4];
        System.arraycopy(item.labelItem.sizes, 0, lines[0], 0, 4);
        for (int i = 0; i < item.valueItem.bounds.length; i++)
        {
            lines[i + 1] = item.valueItem.bounds[i];
        }
        item.bounds = lines;
    }

    /**
     * Draws nothing, since paint already fills the highlight.
     */
    protected void paintBackground(Element element, Graphics g, int x,
            int y)
    {

    }

    public int getElementType()
    {
        return 7;
    }

    public TextRenderer()
    {
        theme = AppState.instance;
    }

    public int getTextWidth(Element element)
    {
        int[][] lines = ((StyledText) element).bounds;
        // When the first and last entries share a top, everything is on one row and the width runs
        // from the first entry's left; otherwise only the last entry is measured, so left 10 and
        // right 90 on one row give 80.
        int startPart = lines.length - 1;
        if (lines[0][1] == lines[startPart][1]) startPart = 0;
        return ( (lines[lines.length - 1][2] - lines[startPart][0]));
    }

    // ElementRenderer names
    public boolean onKey(Element element, int keyCode, MainCanvas host) { return onSelect(element, keyCode, host); }
    public boolean onPointerEvent(Element element, int x, int y, MainCanvas host, int pointerID) { return onPointerPressed(element, x, y, host, pointerID); }
    public void onAttach(Element element, MainCanvas canvas) { prepare(element, canvas); }
    public byte[] serialize(Element element) { return toBytes(element); }
    public Element deserialize(byte[] data, Page page) { return parse(data, page); }
    public void setHeight(Element element, int h) { scrollBy(element, h); }
    public void setTop(Element element, int y) { scrollTo(element, y); }
    public void setRight(Element element, int width, int height) { resize(element, width, height); }
    protected void drawFrame(Element element, Graphics g, int x, int y) { paintBackground(element, g, x, y); }
    public int getTypeId() { return getElementType(); }
    public int getWidth(Element element) { return getTextWidth(element); }
}
