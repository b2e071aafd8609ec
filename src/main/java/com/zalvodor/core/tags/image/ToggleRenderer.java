/*
 * Renders and drives two-state toggle elements of kind 6, held as LinkElement, and picks between
 * two resource images by the checked flag. parse rebuilds an element from the layout that toBytes
 * writes and looks both images up in Resources by the ids saved in imageWidth and imageHeight. The
 * index 0 key or any pointer event flips the state through toggle. toggle clears other toggles on
 * the page and inside ShuffledGroupRenderer containers according to target and groupMode, and it
 * may reload the page. Blur saves the state through ItemUtils and focus reads it back, so the
 * checked flag survives leaving and re-entering the element.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.tags.node.LinkElement;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.cache.ui.CellGroup;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ToggleRenderer extends com.zalvodor.gui.render.RectHandler implements com.zalvodor.gui.render.Toggleable {
   /**
    * toggle compares each page element's owner type id against this value to find other toggles,
    * so it must stay distinct from other renderers' ids.
    */
   public static int kind = 6;

   public int getKind() {
      return kind;
   }

   /**
    * The anchor HCENTER|VCENTER centres the image in the bounds; a selected toggle
    * shows normalImage, otherwise focusImage.
    */
   public void paint(Element element, Graphics g, int x, int y, MainCanvas canvas) {
      LinkElement link = (LinkElement)element;
      Image image = link.focusImage;
      if(link.checked) {
         image = link.normalImage;
      }

      int[] bounds = link.sizes;
      int left = bounds[0] + x;
      g.drawImage(image, left + (bounds[2] - bounds[0]) / 2, bounds[3] + y - (bounds[3] - bounds[1]) / 2, Graphics.HCENTER|Graphics.VCENTER);
      // A disabled toggle gets a dot grid over the image area, starting 2 px right of and 3 px
      // below the top-left corner of the bounds.
      if(link.disabled) {
         ItemUtils.fillDotGrid(g, left + 2, bounds[1] + y + 3, left + image.getWidth(), bounds[1] + y + image.getHeight() + 1, 2);
      }

   }

   public byte[] toBytes(Element element) {
      LinkElement link = (LinkElement)element;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Fields are written in the order parse reads them; imageWidth and imageHeight hold the
      // resource ids of the two images, not sizes.
      ByteCodec.writeIntArray(link.sizes, dos);
      ByteCodec.writeInt(link.imageWidth, dos);
      ByteCodec.writeInt(link.imageHeight, dos);
      ByteCodec.writeString(link.label, dos);
      ByteCodec.writeString(link.url, dos);
      ByteCodec.writeString(link.target, dos);
      ByteCodec.writeBoolean(link.checked, dos);
      ByteCodec.writeInt(link.linkType, dos);
      ByteCodec.writeBoolean(link.disabled, dos);
      ByteCodec.writeString(link.caption, dos);
      ByteCodec.writeInt(link.groupMode, dos);
      return baos.toByteArray();
   }

    public Element parse(byte[] raw, Page page) {
    	
        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
        DataInputStream dis = new DataInputStream(bais);
        
        int[] bounds = ByteCodec.readIntArray(dis);
        int imageWidth = ByteCodec.readInt(dis);
        int imageHeight = ByteCodec.readInt(dis);
        String label = ByteCodec.readString(dis);
        String url = ByteCodec.readString(dis);
        String target = ByteCodec.readString(dis);
        boolean checked = ByteCodec.readBoolean(dis);
        int linkType = ByteCodec.readInt(dis);
        boolean disabled = ByteCodec.readBoolean(dis);
        String caption = ByteCodec.readString(dis);
        int groupMode = ByteCodec.readInt(dis);
        
        // Both resolved images and their ids go to the constructor, which keeps the ids on the
        // element so that toBytes can write them again.
        Image image = Resources.getImage(imageWidth);
        Image image2 = Resources.getImage(imageHeight);
        LinkElement lnk = new LinkElement(bounds, label, url, target, checked, caption, disabled, image, image2, imageWidth, imageHeight, linkType, groupMode, this);
        
        //remove 1px
        lnk.sizes[3]--;
        
        return lnk;
        
     }

   public boolean handleKey(Element element, int keyCode, MainCanvas canvas) {
      // Only the index 0 codes of KeyCodes.codes or KeyHandler.keyCodes toggle; every other key
      // returns false to the caller.
      if(keyCode == KeyCodes.codes[0] || keyCode == KeyHandler.keyCodes[0]) {
         LinkElement link = (LinkElement)element;
         this.toggle(link, canvas);
         return true;
      }

      return false;
   }

   /**
    * The event type and the coordinates are ignored; each call flips the state and reports the
    * event as consumed.
    */
   public boolean handlePointer(Element element, int x, int y, MainCanvas canvas, int type) {
      LinkElement link = (LinkElement)element;
      this.toggle(link, canvas);
      return true;
   }

   /**
    * Flips checked. Only when the new state is checked does it clear matching toggles on the page,
    * and it repaints in every case.
    */
   private void toggle(LinkElement link, MainCanvas canvas) {
      if(link.checked) {
         link.checked = false;
      } else {
         link.checked = true;
      }

      // Grouping rules apply only when the toggle becomes selected. With groupMode 3, only
      // groupMode 2 toggles are cleared. With no target, every other toggle is cleared. Otherwise,
      // only toggles with the same target are cleared.
      boolean hasTarget = link.target.length() > 0;
      boolean exclusive = link.groupMode == 3;
      // deselect the other toggles that belong to the same group
      if((hasTarget || link.groupMode == 2 || exclusive) && link.checked) {
         for(int i = 0; i < canvas.page.elements.length; ++i) {
            if(canvas.page.elements[i] != null && canvas.page.elements[i].owner.getTypeId() == kind) {
               LinkElement other = (LinkElement)canvas.page.elements[i];
               // Toggles are matched by label, so neither this toggle nor any other toggle with
               // the same label is ever cleared.
               if(link.label.compareTo(other.label) == 0) {
                  continue;
               }

               if(exclusive) {
                  if(other.groupMode == 2) {
                     other.checked = false;
                  }
               } else if(!hasTarget) {
                  other.checked = false;
               } else if(other.target.compareTo(link.target) == 0) {
                  other.checked = false;
               }
            }

            // Toggles inside ShuffledGroupRenderer containers are not top-level page elements, so
            // each container's items are walked with the same label, groupMode and target rules.
            if(canvas.page.elements[i] != null && canvas.page.elements[i].owner.getTypeId() == ShuffledGroupRenderer.typeId) {
               CellGroup container = (CellGroup)canvas.page.elements[i];
               ShuffledGroupRenderer group = (ShuffledGroupRenderer)container.owner;

               for(int j = 0; j < group.getGroupCount(container); ++j) {
                  Linked item = group.getItemAt(container, null, j);
                  // Only items whose link renderer reports this kind are cast to LinkElement.
                  if(item.getLink().getTypeId() == kind) {
                     LinkElement groupLink = (LinkElement)item;
                     if(link.label.compareTo(groupLink.label) != 0) {
                        if(exclusive) {
                           if(groupLink.groupMode == 2) {
                              groupLink.checked = false;
                           }
                        } else if(!hasTarget) {
                           groupLink.checked = false;
                        } else if(groupLink.target.compareTo(link.target) == 0) {
                           groupLink.checked = false;
                        }
                     }
                  }
               }
            }
         }
      }

      // Selecting a groupMode 1 toggle advances the page offset and reloads, so it acts like a
      // navigation link.
      if(link.checked && link.groupMode == 1) {
         ++canvas.page.offset;
         PageListRenderer.reloadPage(canvas);
      }

      canvas.repaint();
   }

   public String getText(boolean full, Linked host) {
      LinkElement link = (LinkElement)host;
      // With full set, the url wins when it is non-empty, then the target; otherwise the label is
      // returned. Example: an empty url, target "grp" and label "A" give "grp" when full and "A"
      // when not.
      return full && !ArrayUtils.isEmpty(link.url)?link.url:(full && !ArrayUtils.isEmpty(link.target)?link.target:link.label);
   }

   public String getValue(boolean full, Linked host) {
      LinkElement link = (LinkElement)host;
      // Checked gives the caption in full form or "1"; unchecked gives null in full form or "0",
      // so the short form is always "1" or "0".
      return link.checked?(full?link.caption:"1"):(full?null:"0");
   }

   public void setValue(Linked host, String value) {
      LinkElement link = (LinkElement)host;
      // Any value that ArrayUtils.isTrue does not accept unchecks the toggle.
      if(ArrayUtils.isTrue(value)) {
         link.checked = true;
      } else {
         link.checked = false;
      }

   }

   public void onFocus(Element element, MainCanvas canvas) {
      LinkElement link = (LinkElement)element;
      // The key joins linkType, label and target as strings, so linkType 4, label "a" and target
      // "b" give "4ab"; onBlur builds the same key.
      String key = link.linkType + link.label + link.target;
      String stored = ItemUtils.getStoredValue(-2, key, canvas.page);
      // Slot -2 holds the "1"/"0" state that onBlur writes; an empty result leaves checked
      // unchanged, and any non-empty value other than "1" unchecks the toggle.
      if(!ArrayUtils.isEmpty(stored)) {
         if(stored.compareTo("1") == 0) {
            link.checked = true;
         } else {
            link.checked = false;
         }
      }

   }

   public void onBlur(Element element, MainCanvas canvas) {
      LinkElement link = (LinkElement)element;
      String value = this.getValue(true, link);
      String key = link.linkType + link.label + link.target;
      // Two entries are stored under the same key. One goes under linkType with the full text and
      // the full value (the caption, or null when unchecked). The other goes under slot -2 with
      // the url and "1" or "0", and that is the entry onFocus reads back.
      ItemUtils.storeValue(link.linkType, key, this.getText(true, link), value, false, canvas.page);
      ItemUtils.storeValue(-2, key, link.url, link.checked?"1":"0", false, canvas.page);
   }

   // ElementRenderer names
   public int getTypeId() { return getKind(); }
   /**
    * These adapters map the ElementRenderer method names onto the methods above; onAttach restores
    * the saved state and onDetach saves it.
    */
   public byte[] serialize(Element element) { return toBytes(element); }
   public Element deserialize(byte[] raw, Page page) { return parse(raw, page); }
   public boolean onKey(Element element, int keyCode, MainCanvas canvas) { return handleKey(element, keyCode, canvas); }
   public boolean onPointerEvent(Element element, int x, int y, MainCanvas canvas, int type) { return handlePointer(element, x, y, canvas, type); }
   public void onAttach(Element element, MainCanvas canvas) { onFocus(element, canvas); }
   public void onDetach(Element element, MainCanvas canvas) { onBlur(element, canvas); }
}
