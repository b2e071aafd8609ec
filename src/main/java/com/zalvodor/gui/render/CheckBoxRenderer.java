package com.zalvodor.gui.render;

import com.zalvodor.cache.ui.CellGroup;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.LabelItem;
import com.zalvodor.elements.Linked;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;
import com.zalvodor.core.tags.image.ItemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Checkbox renderer; checkboxes can form groups in which checking one clears others on the same
 * page.
 */
public class CheckBoxRenderer
  extends RectHandler implements Toggleable{
	public static int TYPE_ID = 6;
	
	
	
	public int getTypeId()
	  {
	    return TYPE_ID;
	  }
	  
	
  public void paint(Element node,
    Graphics canvas,
    int left,
    int top, MainCanvas display)
  {
    LabelItem checkBox = (LabelItem)node;
    Image image = checkBox.uncheckedIcon;
    if (checkBox.checked) {
      image = checkBox.checkedIcon;
    }
    int[] bounds = checkBox.sizes;
    int x = bounds[0] + left;
    // The anchor centres the image on the box: horizontally on the middle of the width and
    // vertically on the midpoint between top and bottom.
    canvas.drawImage(image, x + (bounds[2] - bounds[0]) / 2, bounds[3] + top - (bounds[3] - bounds[1]) / 2, 
      Graphics.HCENTER | Graphics.VCENTER);
    if (checkBox.locked) {
      ItemUtils.fillDotGrid(canvas, x + 2, bounds[1] + top + 3, x + image.getWidth(), 
        bounds[1] + top + image.getHeight() + 1, 2);
    }
  }
  
  /**
   * The field order here must match deserialize exactly, because both sides read and write the
   * stream by position.
   */
  public byte[] serialize(Element node)
  {
    LabelItem checkBox = (LabelItem)node;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(baos);
    RmsConverter.writeIntArray(checkBox.sizes, os);
    RmsConverter.writeInt(checkBox.checkedIconId, os);
    RmsConverter.writeInt(checkBox.uncheckedIconId, os);
    RmsConverter.writeString(checkBox.id, os);
    RmsConverter.writeString(checkBox.name, os);
    RmsConverter.writeString(checkBox.group, os);
    RmsConverter.writeBoolean(checkBox.checked, os);
    RmsConverter.writeInt(checkBox.scope, os);
    RmsConverter.writeBoolean(checkBox.locked, os);
    RmsConverter.writeString(checkBox.value, os);
    RmsConverter.writeInt(checkBox.order, os);
    return baos.toByteArray();
  }
  
  public Element deserialize(byte[] objectData, Page page)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
    DataInputStream is = new DataInputStream(bais);
    int[] bounds = RmsConverter.readIntArray(is);
    // These two ints are the icon ids, used to load the checked and unchecked images.
    int checkedIconId = RmsConverter.readInt(is);
    int uncheckedIconId = RmsConverter.readInt(is);
    
    String id = RmsConverter.readString(is);
    String name = RmsConverter.readString(is);
    String group = RmsConverter.readString(is);
    boolean checked = RmsConverter.readBoolean(is);
     int scope =RmsConverter.readInt(is);
     boolean locked =RmsConverter.readBoolean(is);
     String value=RmsConverter.readString(is);
     int order=RmsConverter.readInt(is);
    Image checkedImage = Resources.getImage(checkedIconId);
    Image uncheckedImage = Resources.getImage(uncheckedIconId);
    LabelItem checkBox = new LabelItem(bounds,
      id, name,group, checked, value,locked,checkedImage, uncheckedImage, checkedIconId, uncheckedIconId,scope,order,
      this);
    // Bottom is shrunk by one after loading, so each pass of serialize and deserialize lowers it
    // by one more.
    checkBox.sizes[3] -= 1;
    return checkBox;
  }
  
  public boolean onKey(Element node, int key, MainCanvas display)
  {
    if ((key == KeyCodes.codes[0]) || (key == KeyHandler.keyCodes[0]))
    {
      toggle((LabelItem)node, display);
      return true;
    }
    return false;
  }
  
  public boolean onPointerEvent(Element node, int state, int absy, MainCanvas display, int whichRelease)
  {
    toggle((LabelItem)node, display);
    return true;
  }
  
  private void toggle(LabelItem li, MainCanvas display)
  {
    //toggle
	  	if (li.checked)li.checked=false;
	  	else li.checked=true;
	  	// Grouping: a non-empty group name forms a group keyed by that name; order 2 clears all
	  	// other checkboxes; order 3 clears only others with order 2. Clearing happens only when the
	  	// box becomes checked.
	  	boolean grouped=false;
	  	boolean order3=false;
	  	if (li.group.length()>0) grouped=true;
	  	if (li.order==3)order3=true;
	  	if ((grouped || li.order==2 || order3) && li.checked){
	  		//uncheck the other checkboxes of the same group
		    for (int j = 0; j < display.page.elements.length; j++) {
		    	
		    	if (display.page.elements[j]!=null && display.page.elements[j].owner.getTypeId()==TYPE_ID) {
		    		LabelItem o = (LabelItem)display.page.elements[j];
		    		// Checkboxes with the same id are treated as the same box and are skipped,
		    		// including this one.
		    		if (li.id.compareTo(o.id)==0)continue;
		    		if (order3)
		    		{
		    			if (o.order==2)o.checked=false;
		    		}else
		    		{
		    			if (!grouped)o.checked=false;
		    			else
		    			{
		    				if (o.group.compareTo(li.group)==0){
		    					o.checked=false;
		    				}
		    			}
		    		}
		    		
		    	}
		    	// Checkboxes nested inside tree containers are visited cell by cell and follow the
		    	// same group rules.
		    	if (display.page.elements[j]!=null && display.page.elements[j].owner.getTypeId()==ShuffledGroupRenderer.typeId) {
		    		CellGroup g=(CellGroup)display.page.elements[j];
		    		ShuffledGroupRenderer owner= (ShuffledGroupRenderer)g.owner;
		    		for (int i = 0; i < owner.getGroupCount(g); i++) {
			  			Linked elem = owner.getItemAt(g, null, i);
			  			if (elem.getLink().getTypeId()==TYPE_ID) {
			  				LabelItem o = (LabelItem)elem;
				    		if (li.id.compareTo(o.id)==0)continue;
				    		if (order3)
				    		{
				    			if (o.order==2)o.checked=false;
				    		}else
				    		{
				    			if (!grouped)o.checked=false;
				    			else
				    			{
				    				if (o.group.compareTo(li.group)==0){
				    					o.checked=false;
				    				}
				    			}
				    		}
			  			}
			  			
			  		}
		    	}
			  }
	  	}
	    
    // Checking an order 1 box grows the page element count and forces a relayout.
    if (li.checked && li.order==1)
    {
      display.page.offset += 1;
      PageListRenderer.reloadPage(display);
    }
    display.repaint();
  }
  
  public String getText(boolean full, Linked item) {
		LabelItem li = (LabelItem)item;
		// Full text prefers the name, then the group, and falls back to the id.
		if (full && !TextUtil.isBlank(li.name))	return li.name;
		if (full && !TextUtil.isBlank(li.group))	return li.group;
		return li.id;
	}
  public String getValue(boolean full, Linked item) {
		LabelItem li = (LabelItem)item;
		if (li.checked)
		{
			// When unchecked, the full value is null, so nothing is submitted; the short form is
			// "0" or "1".
			if (full)return li.value;
			else return "1";
		}
		//unchecked
		if (full)return null;
		return "0";
	}
  public void setValue(Linked item, String v) {
		LabelItem li = (LabelItem)item;
		if (TextUtil.isTrueString(v))li.checked=true;
		else li.checked=false;
	}
  
  public void onAttach(Element node, MainCanvas display) {
	    LabelItem li = (LabelItem)node;
	    // Slot -2 keeps the plain "1"/"0" state under the key scope+id+group. A blank stored
	    // value keeps the state given at load time.
	    String v=ItemUtils.getStoredValue(-2,li.scope+li.id+li.group, display.page); 
	    if (!TextUtil.isBlank(v)) {
	    	//only reuse if it's not blank!
	    	if (v.compareTo("1")==0)li.checked=true;
	    	else li.checked=false;
	    }
	    
	  }
  
  public void onDetach(Element node, MainCanvas display) {
	  LabelItem li = (LabelItem)node;
	    String v= getValue(true, li);
	    boolean eventually=false;
	    // Two saves are made: the submit value under slot scope, and the raw state under slot
	    // -2, which onAttach reads back.
	    ItemUtils.storeValue(li.scope,li.scope+li.id+li.group, getText(true, li), v,eventually, display.page);
	    //also store the plain checked state
	    ItemUtils.storeValue(-2,li.scope+li.id+li.group, li.name, li.checked?"1":"0",eventually, display.page);
	  }
}
