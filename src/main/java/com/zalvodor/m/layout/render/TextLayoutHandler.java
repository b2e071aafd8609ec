package com.zalvodor.m.layout.render;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.gui.render.BoxRenderer;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.media.util.RmsConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Renders laid-out text (Glyphs) and builds it from the lines TextLayouter measured. Row i holds
 * the chars from offsets[i-1] (0 for the first row) up to offsets[i], with bounds {left, top,
 * right, bottom}; spacing places the text in its row: 0 bottom, 1 centre, 2 top.
 */
public class TextLayoutHandler extends BoxRenderer
{
  public int currentIndex = -1;
  public Glyphs lastLine = null;
  public char[] cachedWords = null;
  public int[] cachedSpans = null;
  
  public int getTypeId()
  {
    return 1;
  }
  
  public void reset()
  {
    lastLine = null;
    cachedWords = null;
    cachedSpans = null;
  }
  
  public Glyphs layout(int[][] rows, int[] ends, char[] text, int spacing, Flow flow)
  {
    return new Glyphs(rows, ends, text, spacing, this);
  }
  
  public void paint(Element node, Graphics g, int x, int y, MainCanvas display)
  {
    Glyphs glyphs = (Glyphs)node;
    int h = g.getFont().getHeight();
    int start = 0;
    // This stops at the shorter of offsets and bounds, so mismatched lengths draw fewer rows
    // instead of failing.
    for (int i = 0; i < glyphs.offsets.length && i < glyphs.bounds.length; i++)
    {
      int[] row = glyphs.bounds[i];
      int top = row[1];
      // E.g. font height 12, row top 10, bottom 30: spacing 0 draws at 18, spacing 1 at 14, any
      // other value at 10.
      if (glyphs.spacing == 0) {
        top = row[3] - h;
      } else if (glyphs.spacing == 1) {
        top = (row[1] + row[3] - h) / 2;
      }
      // Row bounds are relative to the element, hence the x and y offsets added here.
      g.drawChars(glyphs.chars, start, glyphs.offsets[i] - start, x + row[0], y + top, Graphics.TOP | Graphics.LEFT);
      start = glyphs.offsets[i];
    }
  }
  
  /**
   * The write order here (bounds, offsets, chars, spacing) must match the read order in
   * deserialize.
   */
  public byte[] serialize(Element node)
  {
    Glyphs glyphs = (Glyphs)node;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    RmsConverter.writeIntMatrix(glyphs.bounds, dos);
    RmsConverter.writeIntArray(glyphs.offsets, dos);
    RmsConverter.writeChars(glyphs.chars, dos);
    RmsConverter.writeInt(glyphs.spacing, dos);
    return baos.toByteArray();
  }
  
  public Element deserialize(byte[] data, Page page)
  {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    // This reads in the same order serialize writes.
    int[][] rows = RmsConverter.readIntMatrix(dis);
    int[] ends = RmsConverter.readIntArray(dis);
    char[] text = RmsConverter.readChars(dis);
    int spacing = RmsConverter.readInt(dis);
    return new Glyphs(rows, ends, text, spacing, this);
  }
}
