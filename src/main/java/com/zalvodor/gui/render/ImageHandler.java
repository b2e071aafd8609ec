package com.zalvodor.gui.render;

import com.zalvodor.app.AppState;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.IconItem;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer for icon elements embedded in paged documents.
 */
public class ImageHandler extends RectHandler {

	public static int TYPE_ID=2;
	/* (non-Javadoc)
	 * @see com.zalvodor.gui.render.ElementRenderer#getTypeId()
	 */
	public int getTypeId() {
		return ImageHandler.TYPE_ID;
	}
	
	
	public void paint(Element c, Graphics g, int x, int y,MainCanvas display) {
		IconItem icon=(IconItem) c;
		if (icon.icon!=null) {
			// The horizontal scrollOffset and the spacing are added to the left edge; the
			// image is centered vertically in the box.
			g.drawImage(icon.icon,icon.sizes[0]+x+icon.scrollOffset+ImageTags.imageSpacing,icon.sizes[1]+y+(icon.sizes[3]-icon.sizes[1])/2,Graphics.VCENTER|Graphics.LEFT);
			if (icon.icon.getWidth()>this.getWidth(icon)) {

                // When the icon is wider than its box, the overflow is covered with white: a 15
                // pixel strip on the right and everything left of the box.
                g.setGrayScale(255);
                //right
                g.fillRect(this.getRight(icon) + x, this.getTop(icon) + y, 15,
                        icon.icon.getHeight()+1);         
                //left
                g.fillRect(0, this.getTop(icon) + y, this.getLeft(icon) + x, icon.icon.getHeight()+1);
            }
		}
	}


	
	public byte[] serialize(Element c) {
		
		IconItem icon=(IconItem)c;

		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		
		RmsConverter.writeIntArray(icon.sizes,dos);
		RmsConverter.writeInt(icon.resourceId,dos);
		RmsConverter.writeInt(icon.onClick==null?-1:icon.onClick.getTypeId(),dos);	
		RmsConverter.writeByteArray(icon.onClick==null?new byte[0]:icon.onClick.getData(),dos);	
		RmsConverter.writeInt(icon.blobIndex,dos);
		RmsConverter.writeInt(icon.large,dos);
		
		return baos.toByteArray();
	}
	
	public Element deserialize(byte[] data, Page page) {
		
		ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);
		
		int[] sizes=RmsConverter.readIntArray(dis);
		int resourceId=RmsConverter.readInt(dis);
		int onClickId=RmsConverter.readInt(dis);
		byte[] onClickData=RmsConverter.readByteArray(dis);
		int blobIndex=RmsConverter.readInt(dis);
		int largeFlag=RmsConverter.readInt(dis);
	
		Image icon=null;
		byte[] image=null;
		// A negative blobIndex with a non-negative resourceId means resourceId is an image id;
		// both negative means a stored blob id negated; otherwise blobIndex is a blob index of the
		// page.
		if(blobIndex<0&&resourceId>=0) // load the icon by id
		{
			
			icon=Resources.getImage(resourceId);
		}
		else if(blobIndex<0&&resourceId<0)
		{
			try
			{
				// Pages without storage read the blob from the storage of the display's current
				// page.
				if(page.store==null) page=AppState.instance.mainForm.page;
				image=page.store.readRecord(resourceId*-1,null);
				
			}
			catch(Exception any)
			{
				any.printStackTrace();
			}
		}
		else image=page.getBlob(blobIndex);
		
		if (icon==null)
			icon=ImageTags.createImageOrFallback(image, 2);
		
		boolean isLarge=false;
		if(largeFlag==1) isLarge=true;
		
	    return new IconItem(sizes,icon,blobIndex,resourceId,isLarge,onClickId>=0?CommandDispatcher.decodeAction(onClickId, onClickData):null,this);
	}


	


    /* (non-Javadoc)
	 * @see com.zalvodor.gui.render.ElementRenderer#onAttach(com.zalvodor.elements.Element, com.zalvodor.app.ui.MainCanvas)
	 */
	public void onAttach(Element c, MainCanvas display) {
		IconItem ic=(IconItem)c;
		if(ic.onClick!=null)
			ic.onClick.onCommand(display,ic);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvodor.gui.render.ElementRenderer#onDetach(com.zalvodor.elements.Element, com.zalvodor.app.ui.MainCanvas)
	 */
	public void onDetach(Element c, MainCanvas display) {
		IconItem ic=(IconItem)c;
		if(ic.onClick!=null)
			ic.onClick.attach(display);
	}
	
	    /**
	     * On a pointer event, activate the icon's action.
	     * @param c     Element.
	     * @param x     X coordinate.
	     * @param y     Y coordinate.
	     * @param display
         * @param type
	     */
	    public boolean onPointerEvent(Element c, int x, int y, MainCanvas display, int type) {
	        return activate((IconItem)c,display);
	    }
	    
	    
	    /**
	     * Scrolls icons wider than their area horizontally; the fire key
	     * activates the icon's action.
	     * @param element Element.
	     * @param key     Integer code.
	     * @param display
	     */
	    public boolean onKey(Element element, int key, MainCanvas display) {
	    	
        	IconItem icon=(IconItem) element;
        	int[] codes=KeyCodes.codes;
        	int fire=codes[0];
        	int rightKey=codes[4];
        	int leftKey=codes[3];
        	int enter=KeyHandler.keyCodes[0];
        	
        	
        	if(key == leftKey || key == rightKey || key == KeyHandler.keyCodes[4] || key == KeyHandler.keyCodes[3])
        	{
                if(icon.icon.getWidth()>this.getWidth(icon))
                {
                	// Scroll limits: scrollOffset runs from 10 on the left down to -(maxDif+22) on the
                	// right, in steps of 20.
                	int maxDif=icon.icon.getWidth()-display.getWidth();
                	if(key == rightKey || key == KeyHandler.keyCodes[4])
                	{
                		// At the right limit a further press gives up selection, so focus can
                		// leave the icon.
                		if(icon.scrollOffset*-1==(maxDif+22))
                		{
                			icon.selected=false;
                			display.repaint();
                			return true;
                		}
                		icon.scrollOffset-=20;
                		if(icon.scrollOffset*-1>(maxDif+22))
                			icon.scrollOffset=(maxDif+22)*-1;
                	}
                	else
                	{
                		// At the left limit a further press gives up selection in the same way.
                		if(icon.scrollOffset==10)
                		{
                			icon.selected=false;
                			display.repaint();
                			return true;
                		}
                		icon.scrollOffset+=20;
                		if(icon.scrollOffset>10)
                			icon.scrollOffset=10;
                	}
                     display.repaint();
                     return true;
                }
            }
        	else if(key == fire || key == enter)
        	{        	
        		
        		return this.activate(icon, display);
        		
        	}
        	
        	
	    	// Scroll keys on an icon that fits its box are not handled, which lets focus move on.
	    	return false;
	    }
	    
	    	
	    
	    private boolean activate(IconItem icon, MainCanvas display)
	    {
	    	
	    	try
	    	{
	    		if (icon.onClick!=null)
	    			icon.onClick.detach(display);
	    	}
	    	catch(Exception any)
	    	{
	    	}
	    	// Always returns false, even after the action ran; errors from the action are ignored.
	    	return false;
	    }
	    
	    
	
	
}
