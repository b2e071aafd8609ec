/*
 * Draws, serializes, restores and drives image elements on a page, with kind 2 as the type id that
 * the adapter methods at the end expose. parse rebuilds an ImageElement from the byte layout that
 * toBytes writes, and loads its picture from a built-in resource, the page's record store or the
 * page's own data. The keys at index 3 and 4 of KeyCodes.codes and KeyHandler.keyCodes scroll an
 * image wider than its content width by changing alignment, which paint adds to the drawing x. The
 * index 0 keys and pointer events go to the element's action, and focus and blur hand the canvas
 * to that action's onCommand and attach.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRenderer extends com.zalvodor.gui.render.RectHandler {
   /**
    * Type id returned by both getKind and getTypeId; it is public and not final, so changing it
    * changes what both report.
    */
   public static int kind = 2;

   public int getKind() {
      return kind;
   }

   public void paint(Element element, Graphics g, int x, int y, MainCanvas canvas) {
      ImageElement image = (ImageElement)element;
      if(image.image != null) {
         // The anchor is LEFT|VCENTER, so y is the vertical middle of the bounds and
         // alignment shifts x for horizontal scrolling.
         g.drawImage(image.image, image.sizes[0] + x + image.alignment + ImageTags.padding, image.sizes[1] + y + (image.sizes[3] - image.sizes[1]) / 2, Graphics.VCENTER|Graphics.LEFT);
         // An image wider than the content width spills past its bounds while scrolled, so white
         // (gray level 255) strips cover the 15 px right of the right edge and everything from x 0
         // to the left edge, each one pixel taller than the image.
         if(image.image.getWidth() > this.contentWidth(image)) {
            g.setGrayScale(255);
            g.fillRect(this.getRight(image) + x, this.getTop(image) + y, 15, image.image.getHeight() + 1);
            g.fillRect(0, this.getTop(image) + y, this.getLeft(image) + x, image.image.getHeight() + 1);
         }
      }

   }

   /**
    * Field order must match parse: imageHeight is read back as imageKey and imageWidth as dataIndex.
    */
   public byte[] toBytes(Element element) {
      ImageElement image = (ImageElement)element;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      ByteCodec.writeIntArray(image.sizes, dos);
      ByteCodec.writeInt(image.resourceId, dos);
      // When there is no action, -1 is written as its type id with an empty data array, and parse
      // turns that back into a null action because it decodes only ids of 0 or more.
      ByteCodec.writeInt(image.action == null?-1:image.action.getTypeId(), dos);
      ByteCodec.writeByteArray(image.action == null?new byte[0]:image.action.getData(), dos);
      ByteCodec.writeInt(image.blobIndex, dos);
      ByteCodec.writeInt(image.scaled, dos);
      return baos.toByteArray();
   }

    public Element parse(byte[] raw, Page page) {
        
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bais);
        
        //img
        int[] bounds = ByteCodec.readIntArray(dis);
        int imageKey = ByteCodec.readInt(dis);
        
        //action
        int id = ByteCodec.readInt(dis);
        byte[] data = ByteCodec.readByteArray(dis);
        
        int dataIndex = ByteCodec.readInt(dis);
        
        int scaled = ByteCodec.readInt(dis);
        
        // Only the resource branch sets img directly; the other two set rawBytes, which the decode
        // step after the branches turns into an image.
        Image img = null;
        byte[] rawBytes=null;
        // dataIndex < 0 with imageKey >= 0 means a built-in resource image.
        if(dataIndex < 0 && imageKey >= 0) {
           img = Resources.getImage(imageKey);
        } else if(dataIndex < 0 && imageKey < 0) {
           try {
              // Falls back to the canvas page when this page has no store of its own.
              if(page.store == null) {
                 page = AppState.instance.mainForm.page;
              }

              // Record ids are stored negated, so an imageKey of -5 reads record 5; any failure is
              // printed and leaves rawBytes null.
              rawBytes = page.store.readRecord(imageKey * -1, null);
           } catch (Exception e) {
              e.printStackTrace();
           }
        } else {
        	// A non-negative dataIndex means the image bytes come from the page itself.
        	rawBytes = page.getData(dataIndex);
        }
        
        // Runs whenever img is still null, which includes a resource lookup that returned null.
        if(img==null) img = ImageTags.createImageFromBytes(rawBytes, 2);
        
        // scaled is stored as an int, so only 1 counts as true.
        return new ImageElement(bounds, img, dataIndex, imageKey, scaled == 1, id >= 0?CommandDispatcher.decodeAction(id, data):null, this);
        
     }

   public boolean handlePointer(Element element, int x, int y, MainCanvas canvas, int type) {
      ImageElement image = (ImageElement)element;
      // Any pointer event type goes to the action, and because runAction returns false the event
      // is reported as not consumed.
      return this.runAction(image, canvas);
   }

   public boolean handleKey(Element element, int keyCode, MainCanvas canvas) {
	   
      ImageElement image = (ImageElement)element;
      // Only the codes at index 3 and 4 scroll: index 4 lowers alignment and index 3 raises it, 20
      // px per press.
      if(keyCode == KeyCodes.codes[3] || keyCode == KeyCodes.codes[4] || keyCode == KeyHandler.keyCodes[4] || keyCode == KeyHandler.keyCodes[3]) {
         // scroll an image that is wider than the available space
         if(image.image.getWidth() > this.contentWidth(image)) {
            // overflow is measured against the full canvas width, and the lower stop for alignment
            // is -(overflow + 22). Example: a 300 px image on a 240 px canvas gives overflow 60
            // and a stop of -82; starting from 10, presses give -10, -30, -50, -70, then -90
            // clamped to -82.
            int overflow = image.image.getWidth() - canvas.getWidth();
            if(keyCode != KeyCodes.codes[4] && keyCode != KeyHandler.keyCodes[4]) {
               // A press at the upper stop of 10 clears selected and returns true instead of
               // moving, so pressing at either end releases the image.
               if(image.alignment == 10) {
                  image.selected = false;
                  canvas.repaint();
                  return true;
               }

               image.alignment = image.alignment + 20;
               if(image.alignment > 10) {
                  image.alignment = 10;
               }
            } else {
               // At the lower stop the same press clears selected instead of scrolling further.
               if(image.alignment * -1 == overflow + 22) {
                  image.selected = false;
                  canvas.repaint();
                  return true;
               }

               image.alignment = image.alignment - 20;
               if(image.alignment * -1 > overflow + 22) {
                  image.alignment = (overflow + 22) * -1;
               }
            }

            canvas.repaint();
            return true;
         }
      } else if(keyCode == KeyCodes.codes[0] || keyCode == KeyHandler.keyCodes[0]) {
         return this.runAction(image, canvas);
      }

      // Reached for a scroll key on an image that fits its content width and for every other key,
      // leaving those keys to the caller.
      return false;
   }

   /**
    * Calls the action's detach with the canvas and swallows any exception; the result is always
    * false, with or without an action.
    */
   private boolean runAction(ImageElement image, MainCanvas canvas) {
      try {
         if(image.action != null) {
            image.action.detach(canvas);
         }
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * On focus, the canvas and this element go to the action's onCommand; an element without an
    * action does nothing.
    */
   public void onFocus(Element element, MainCanvas canvas) {
      ImageElement image = (ImageElement)element;
      if(image.action != null) {
         image.action.onCommand(canvas, image);
      }

   }

   /**
    * On blur, the action's attach is called with the canvas; nothing happens without an action.
    */
   public void onBlur(Element element, MainCanvas canvas) {
      ImageElement image = (ImageElement)element;
      if(image.action != null) {
         image.action.attach(canvas);
      }

   }

   // ElementRenderer names
   public int getTypeId() { return getKind(); }
   /**
    * These adapters map the ElementRenderer method names onto the methods above; onAttach runs
    * onFocus and onDetach runs onBlur.
    */
   public byte[] serialize(Element element) { return toBytes(element); }
   public Element deserialize(byte[] raw, Page page) { return parse(raw, page); }
   public boolean onPointerEvent(Element element, int x, int y, MainCanvas canvas, int type) { return handlePointer(element, x, y, canvas, type); }
   public boolean onKey(Element element, int keyCode, MainCanvas canvas) { return handleKey(element, keyCode, canvas); }
   public void onAttach(Element element, MainCanvas canvas) { onFocus(element, canvas); }
   public void onDetach(Element element, MainCanvas canvas) { onBlur(element, canvas); }
   /**
    * The content width is RectHandler's getWidth for the element, and both paint and handleKey
    * compare the image width against it.
    */
   public int contentWidth(Element element) { return getWidth(element); }
}
