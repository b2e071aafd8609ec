/*
 * Renders and handles Cell elements. Paint fills rounded backgrounds for each row group of the
 * cell's bounds, draws the header through the image handler and draws the body through the text
 * handler. Key and pointer input trigger the cell's action. Serialization writes a fixed field
 * sequence that deserialize reads back in the same order. The layout setters move the header and
 * body through their own owners, then rebuild the cell's bounds with the header's rectangle as row
 * 0 followed by the body rows.
 */
package com.zalvodor.gui.render;

import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Glyphs;
import com.zalvodor.elements.IconItem;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.media.util.RmsConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer extends BoxRenderer {

    public static AppState theme;
    
    public int getTypeId() { return 7; }

    public TextRenderer(){
      super();
      // The static theme field is shared by every instance and is reassigned each time a renderer
      // is built.
      theme=AppState.instance;
    }
    
    protected void drawFrame(Element e, Graphics g, int x, int y){
      // no frame
    }
    
    public void paint(Element e, Graphics g, int x, int y, MainCanvas display) {
      int oldColor=g.getColor();
      Cell cell=(Cell)e;
      if(cell.font!=null) g.setFont(cell.font);
      // The line height is filled in lazily from the active font, after the cell's own font has
      // been applied.
      if(cell.lineHeight<=0) cell.lineHeight=g.getFont().getHeight();
      
      // Background is drawn only when selected or when backgroundColor holds a colour; a negative
      // backgroundColor means no background.
      if(cell.selected||cell.backgroundColor>=0){
        int[][] bounds=cell.bounds;
        int lastTop=-1;
        int startLine=0;
        // The loop runs one step past the last row so that the final group is flushed. A group
        // closes when a row's top is greater than the previous row's top.
        for(int j=0; j<=bounds.length; j++){
          // For example, rows [10,0,50,12], [52,0,90,12] and [0,12,40,24] close a group at j=2:
          // left x+10, width 80, height 12. The next group starts at row 2 and closes at j=3.
          if(j==bounds.length||lastTop<bounds[j][1]&&j>0){
            int segmentLeft=x+bounds[startLine][0]-(startLine>0?1:0); // widen follow-up segments by one pixel
            // The last row's right edge minus the group's left edge, e.g. 10 to 90 gives 80.
            int segmentWidth=(bounds[j-1][2]-bounds[startLine][0])+(startLine>0?1:0);
            if(cell.selected) g.setColor(PageListRenderer.separatorColor); else g.setColor(cell.backgroundColor);
            // The height runs from the group's first top to its last row's bottom. The corner arcs
            // are 10 by 10.
            g.fillRoundRect(segmentLeft, y+bounds[startLine][1], segmentWidth, bounds[j-1][3]-bounds[startLine][1],10,10);
            if(cell.bordered){
              int old=g.getColor();
              g.setColor(0);
              
              g.drawRoundRect(segmentLeft, y+bounds[startLine][1], segmentWidth, bounds[j-1][3]-bounds[startLine][1],10,10);
              g.setColor(old);
            }
            startLine=j;
          }
          if(j<bounds.length) lastTop=bounds[j][1];
        }
        // The old colour is restored only after the background. The text colour set below stays on
        // the Graphics afterwards.
        g.setColor(oldColor);
      }
    
      // The header is drawn one pixel lower than the body.
      PageLoader.imageHandler.paint(cell.header,g,x,y+1,display);
      // A non-negative textColor is used as the text colour; selection overrides it below.
      if(cell.textColor>=0) g.setColor(cell.textColor);
      else g.setColor(PageListRenderer.textColor);
      if(cell.selected) g.setColor(PageListRenderer.lightColor);
      PageLoader.textHandler.paint(cell.body,g,x,y,display);
    }
    
    public boolean onKey(Element e, int key, MainCanvas display) {
      Cell cell=(Cell)e;
      // Only the first code of each key table triggers the action. Other keys return false so the
      // caller can handle them.
      if(cell.action!=null&&(key==KeyHandler.keyCodes[0]||key==KeyCodes.codes[0])) {
        cell.action.detach(display);
        return true;  }
      else return false;
    }
    
    public boolean onPointerEvent(Element e, int button, int pressed, MainCanvas display, int force) {
      Cell cell=(Cell)e;
      // Any pointer event, whatever the button or press state, triggers the action.
      if(cell.action!=null) {
        cell.action.detach(display);
        return true;  }
      else return false;
    }
    
    // RMS serialization:
    public byte[] serialize(Element e) {
      Cell cell=(Cell)e;
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      DataOutputStream dos=new DataOutputStream(baos);
      // Nested elements are written as length-prefixed byte arrays from their own handlers, so
      // deserialize can hand each one back to the same handler.
      RmsConverter.writeByteArray(PageLoader.imageHandler.serialize(cell.header),dos);
      RmsConverter.writeByteArray(PageLoader.textHandler.serialize(cell.body),dos);
      // An id of -1 marks "no action"; decodeAction gives null for it.
      if(cell.action==null){
        RmsConverter.writeInt(-1,dos);
        RmsConverter.writeByteArray(new byte[0],dos);
      } else {
        RmsConverter.writeInt(cell.action.getTypeId(),dos);
        RmsConverter.writeByteArray(cell.action.getData(),dos);
      }
      RmsConverter.writeIntMatrix(cell.bounds,dos);
      // A font is stored as face, style and size. Without a font, all three are -1, and
      // deserialize checks only the face to decide.
      RmsConverter.writeInt(cell.font==null?-1:cell.font.getFace(),dos);
      RmsConverter.writeInt(cell.font==null?-1:cell.font.getStyle(),dos);
      RmsConverter.writeInt(cell.font==null?-1:cell.font.getSize(),dos);
      RmsConverter.writeInt(cell.textColor,dos);
      RmsConverter.writeInt(cell.backgroundColor,dos);
      RmsConverter.writeBoolean(cell.wrap,dos);
      RmsConverter.writeBoolean(cell.bordered,dos);
      return baos.toByteArray();
    }

    public Element deserialize(byte[] data, Page page) {
      // Reads must follow exactly the order used in serialize, or every later field is misread.
      DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
      byte[] header = RmsConverter.readByteArray(dis);
      byte[] body = RmsConverter.readByteArray(dis);
      int actionType=RmsConverter.readInt(dis);
      byte[] actionData=RmsConverter.readByteArray(dis);
      int[][] bounds=RmsConverter.readIntMatrix(dis); 
      int fFace=RmsConverter.readInt(dis);
      int fStyle=RmsConverter.readInt(dis);
      int fSize=RmsConverter.readInt(dis);
      int textColor=RmsConverter.readInt(dis);
      int backgroundColor=RmsConverter.readInt(dis);
      boolean wrap=RmsConverter.readBoolean(dis);
      boolean bordered=RmsConverter.readBoolean(dis);
      
      Font f=null;
      if(fFace!=-1) f=Font.getFont(fFace,fStyle,fSize);
      return new Cell((IconItem)PageLoader.imageHandler.deserialize(header, page),
                      (Glyphs)PageLoader.textHandler.deserialize(body, page),
                      bounds,
                      CommandDispatcher.decodeAction(actionType,actionData),
                      f,textColor,backgroundColor,wrap,bordered,this);
    }
    
    public void onAttach(Element e, MainCanvas display) {
      Cell cell=(Cell)e;
      // The action is notified first, with the cell, before the bounds are changed.
      if(cell.action!=null) cell.action.onCommand(display, cell);
      if(cell.wrap){
        int[][]bounds=cell.bounds;
        // Each row followed by a lower row is stretched to the item width, so a wrapped line's
        // background reaches the right edge. Rows on the same line keep their right edges. This
        // expects at least one bounds row.
        for(int i=0; i<bounds.length-1; i++){
          // stretch every line that is followed by a wrapped line
          if(bounds[i][1]<bounds[i+1][1]) bounds[i][2]=PageListRenderer.getItemWidth(display);
        }
        bounds[bounds.length-1][2]=PageListRenderer.getItemWidth(display); // set end bound
        cell.bounds=bounds;
      }
    }
    
    public void setTop(Element e, int top) {
      Cell c=(Cell)e;
      // The body and header are moved by their own owners before the bounds are rebuilt from their
      // new positions.
      c.body.owner.setTop(c.body,top);
      c.header.owner.setTop(c.header,top);
      rebuildBounds(c);
    }
    
    public void setHeight(Element e, int height) {
      Cell c=(Cell)e;
      c.body.owner.setHeight(c.body,height);
      c.header.owner.setHeight(c.header,height);
      rebuildBounds(c);
    }
    
    public void setRight(Element e, int right, int width) {
      Cell c=(Cell)e;
      c.body.owner.setRight(c.body,right,width);
      // The header is moved only when the body's last row has the same top as the header, meaning
      // the body ends on the header's line.
      if(c.body.bounds[c.body.bounds.length-1][1]==c.header.sizes[1]){
        // place the header just left of the first body line
        int iconWidth=c.header.owner.getWidth(c.header);
        // The header's right edge is set 2 pixels left of the body's first row, and its left edge
        // is that minus the icon width. A first left of 40 with a 16-pixel icon gives right 38 and
        // left 22.
        c.header.sizes[2]=(c.body.bounds[0][0])-2;
        c.header.sizes[0]=c.header.sizes[2]-iconWidth;
      }
      rebuildBounds(c);
    }
    
    public void rebuildBounds(Cell c){
      // Row 0 is a copy of the first four header sizes. The body rows are shared by reference, so
      // later edits to the body's bounds show through.
      int[][] bounds=new int[c.body.bounds.length+1][];
      bounds[0]=new int[4];
      System.arraycopy(c.header.sizes,0,bounds[0],0,4);
      for(int i=0; i<c.body.bounds.length; i++) 
        bounds[i+1]=c.body.bounds[i];
      c.bounds=bounds;
    }
    
    public int getWidth(Element e) {
      int[][] bounds=((Cell)e).bounds;
      int x2;
      x2=bounds.length-1;
      // A single-line cell measures from the first row's left to the last row's right. A
      // multi-line cell measures only its last row. For example, [0,0,16,12] and [20,0,80,12] give
      // 80, while a last row of [0,12,60,24] under a different top gives 60.
      if(bounds[0][1]==bounds[x2][1]) x2=0; // if single line bounds
      x2=bounds[bounds.length-1][2]-bounds[x2][0];
      return x2;
    }
}
