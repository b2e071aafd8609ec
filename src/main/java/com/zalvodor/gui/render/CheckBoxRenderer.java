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
import com.zalvodor.media.util.ImageLoader;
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
    // hoverIcon is shown when unchecked and normalIcon when checked.
    Image image = checkBox.hoverIcon;
    if (checkBox.checked) {
      image = checkBox.normalIcon;
    }
    int[] bounds = checkBox.sizes;
    int x = bounds[0] + left;
    // Anchor 3 centres the image on the box: horizontally on the middle of the width and
    // vertically on the midpoint between top and bottom.
    canvas.drawImage(image, x + (bounds[2] - bounds[0]) / 2, bounds[3] + top - (bounds[3] - bounds[1]) / 2, 
      3);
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
    RmsConverter.writeInt(checkBox.marginLeft, os);
    RmsConverter.writeInt(checkBox.marginTop, os);
    RmsConverter.writeString(checkBox.label, os);
    RmsConverter.writeString(checkBox.tooltip, os);
    RmsConverter.writeString(checkBox.url, os);
    RmsConverter.writeBoolean(checkBox.checked, os);
    RmsConverter.writeInt(checkBox.gravity, os);
    RmsConverter.writeBoolean(checkBox.locked, os);
    RmsConverter.writeString(checkBox.action, os);
    RmsConverter.writeInt(checkBox.order, os);
    return baos.toByteArray();
  }
  
  public Element deserialize(byte[] objectData, Page page)
  {
    ByteArrayInputStream baos = new ByteArrayInputStream(objectData);
    DataInputStream is = new DataInputStream(baos);
    int[] bounds = RmsConverter.readIntArray(is);
    // These two ints are the icon ids, written from marginLeft and marginTop, and are used to load
    // the checked and unchecked images.
    int id1 = RmsConverter.readInt(is);
    int id2 = RmsConverter.readInt(is);
    
    String label = RmsConverter.readString(is);
    String tooltip = RmsConverter.readString(is);
    String url = RmsConverter.readString(is);
    boolean checked = RmsConverter.readBoolean(is);
     int gravity =RmsConverter.readInt(is);
     boolean locked =RmsConverter.readBoolean(is);
     String action=RmsConverter.readString(is);
     int order=RmsConverter.readInt(is);
    Image normalImage = ImageLoader.loadImage(id1);
    Image hoverImage = ImageLoader.loadImage(id2);
    LabelItem checkBox = new LabelItem(bounds,
      label, tooltip,url, checked, action,locked,normalImage, hoverImage, id1, id2,gravity,order,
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
	  	// Grouping: a non-empty url forms a group keyed by url; order 2 clears all other
	  	// checkboxes; order 3 clears only others with order 2. Clearing happens only when the box
	  	// becomes checked.
	  	boolean order1=false;
	  	boolean order3=false;
	  	if (li.url.length()>0) order1=true;
	  	if (li.order==3)order3=true;
	  	if ((order1 || li.order==2 || order3) && li.checked){
	  		//uncheck the other checkboxes of the same group
		    for (int j = 0; j < display.engine.elements.length; j++) {
		    	
		    	if (display.engine.elements[j]!=null && ((Element)display.engine.elements[j]).owner.getTypeId()==TYPE_ID) {
		    		LabelItem o = (LabelItem)display.engine.elements[j];
		    		// Checkboxes with the same label are treated as the same box and are skipped,
		    		// including this one.
		    		if (li.label.compareTo(o.label)==0)continue;
		    		if (order3)
		    		{
		    			if (o.order==2)o.checked=false;
		    		}else
		    		{
		    			if (!order1)o.checked=false;
		    			else
		    			{
		    				if (o.url.compareTo(li.url)==0){
		    					o.checked=false;
		    				}
		    			}
		    		}
		    		
		    	}
		    	// Checkboxes nested inside tree containers are visited cell by cell and follow the
		    	// same group rules.
		    	if (display.engine.elements[j]!=null && ((Element)display.engine.elements[j]).owner.getTypeId()==ShuffledGroupRenderer.typeId) {
		    		CellGroup g=(CellGroup)(((Element)display.engine.elements[j]));
		    		ShuffledGroupRenderer owner= (ShuffledGroupRenderer)g.owner;
		    		for (int i = 0; i < owner.getCellCount(g); i++) {
			  			Linked elem = owner.getCell(g, null, i);
			  			if (elem.getLink().getTypeId()==TYPE_ID) {
			  				LabelItem o = (LabelItem)elem;
				    		if (li.label.compareTo(o.label)==0)continue;
				    		if (order3)
				    		{
				    			if (o.order==2)o.checked=false;
				    		}else
				    		{
				    			if (!order1)o.checked=false;
				    			else
				    			{
				    				if (o.url.compareTo(li.url)==0){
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
      display.engine.offset += 1;
      PageListRenderer.reloadPage(display);
    }
    display.repaint();
  }
  
  public String getText(boolean full, Linked item) {
		LabelItem li = (LabelItem)item;
		// Full text prefers the tooltip, then the url, and falls back to the label.
		if (full && !TextUtil.isBlank(li.tooltip))	return li.tooltip;
		if (full && !TextUtil.isBlank(li.url))	return li.url;
		return li.label;
	}
  public String getValue(boolean full, Linked item) {
		LabelItem li = (LabelItem)item;
		if (li.checked)
		{
			// When unchecked, the full value is null, so nothing is submitted; the short form is
			// "0" or "1".
			if (full)return li.action;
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
	    // Slot -2 keeps the plain "1"/"0" state under the key gravity+label+url. A blank stored
	    // value keeps the state given at load time.
	    String v=ItemUtils.getStoredValue(-2,li.gravity+li.label+li.url, display.engine); 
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
	    // Two saves are made: the submit value under slot gravity, and the raw state under slot
	    // -2, which onAttach reads back.
	    ItemUtils.storeValue(li.gravity,li.gravity+li.label+li.url, getText(true, li), v,eventually, display.engine);
	    //also store the plain checked state
	    ItemUtils.storeValue(-2,li.gravity+li.label+li.url, li.tooltip, li.checked?"1":"0",eventually, display.engine);
	  }
}
