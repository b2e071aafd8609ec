/*
 * Renders and drives VideoItem elements. paint draws the default image and, once stored data
 * exists, the loaded overlay. serialize and deserialize write and read an item's fields in a fixed
 * order, including the embedded MediaViewScreen as type id plus data. A select key or pointer
 * event reaches doEvent, which opens the item's screen through detach. onAttach and onDetach
 * restore and save the stored size and hand the item to its screen.
 */
package com.zalvodor.m.g.video;

import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.layout.ImageTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class VideoItemHandler extends RectHandler implements Toggleable{

			
	public VideoItemHandler() {

		
	}

	public static int TYPE_ID=201;
	
	public int getTypeId(){
		return TYPE_ID;
	}

	public void paint(Element e,Graphics g,int xOffset,int yOffset,MainCanvas c){
		VideoItem item=(VideoItem)e;
		// Drawn VCENTER, so with sizes[3]=100, yOffset=0 and height 20, y is 90 and the image
		// centres on that line.
		int x=item.sizes[0]+xOffset+ImageTags.imageSpacing;
		int y=item.sizes[3]+yOffset-(this.getHeight(e)/2);
		g.drawImage(item.defaultImage, x, y,Graphics.VCENTER|Graphics.LEFT);
		if(item.size>0){
			g.drawImage(item.loadedImage, x, y,Graphics.VCENTER|Graphics.LEFT);
		}
	}
	
	
	/**
	 * deserialize reads fields in this exact order. path, size and secondaryUrl are not written,
	 * so a rebuilt item gets them from load or keeps its defaults.
	 */
	public byte[] serialize(Element item) {	   
	    VideoItem video=(VideoItem)item;
	    ByteArrayOutputStream bo=new ByteArrayOutputStream();
	    DataOutputStream d=new DataOutputStream(bo);
	    ByteCodec.writeIntArray(video.sizes, d);
	    // -1 with an empty array marks a missing screen; deserialize tests for a negative type.
	    ByteCodec.writeInt(video.source==null?-1:video.source.getTypeId(), d);
	    ByteCodec.writeByteArray(video.source==null?new byte[0]:video.source.getData(), d);	    
	    ByteCodec.writeString(video.mediaName, d);
	    ByteCodec.writeInt(video.id, d);
	    ByteCodec.writeInt(video.type, d);
	    ByteCodec.writeString(video.title, d);
	    ByteCodec.writeString(video.url, d);
	    ByteCodec.writeInt(video.autoPlay?1:0, d);	    
	    ByteCodec.writeInt(video.streaming?1:0, d);	    
	    ByteCodec.writeInt(video.inline?1:0, d);	    
	    ByteCodec.writeString(video.alternateUrl, d);
	    
	    return bo.toByteArray();
	}
	
	public Element deserialize(byte[] data,Page page) {
	    
	    ByteArrayInputStream bi=new ByteArrayInputStream(data);
		DataInputStream d=new DataInputStream(bi);
	    int[] bounds=ByteCodec.readIntArray(d);
	    
	    int sourceType=ByteCodec.readInt(d);
		byte[] sourceData=ByteCodec.readByteArray(d);
		
		// The decoded action must be a MediaViewScreen or the cast throws.
		MediaViewScreen source=sourceType<0?null:(MediaViewScreen)CommandDispatcher.decodeAction(sourceType, sourceData);
		
	    String mediaName=ByteCodec.readString(d);
	    int id=ByteCodec.readInt(d);
	    int type=ByteCodec.readInt(d);
	    String title=ByteCodec.readString(d);
	    String url=ByteCodec.readString(d);
	
	    boolean autoPlay=ByteCodec.readInt(d)==1;
	    boolean streaming=ByteCodec.readInt(d)==1;
	    boolean inline=ByteCodec.readInt(d)==1;
	    String alternateUrl=ByteCodec.readString(d);
	    
	   // The rebuilt item gets no Flow and the default image from Resources instead of any earlier
	   // image.
	   return new VideoItem(bounds,mediaName,source, null,Resources.getImage(Resources.DEFAULT_IMAGE_ID),type,title,url,autoPlay, alternateUrl, streaming, inline,id,this);   
	}
	
	
	public String getText(boolean visited, Linked host) {
		VideoItem item=(VideoItem)host;
		return item.mediaName;
	}
	
	public String getValue(boolean visited, Linked host) {
		return null;
	}
	
	public void setValue(Linked item,String text){
		
	}
	
    public boolean handlePointer(Element item, int x, int y,MainCanvas c,int type){
    	return doEvent(item,c);
		
	}
	
	public boolean handleKey(Element item, int key,MainCanvas c){
        
		// Activates on a key equal to the first entry of either key table.
		if (key == KeyCodes.codes[0] || key == KeyHandler.keyCodes[0]) {
        	
			return doEvent(item,c);
        }
        return false;
	}


	/**
	 * The canvas is set before the source check, so writeBytes can use it later. The screen opens
	 * when the item is not streaming, or when both extra URLs are non-empty. For a streaming item
	 * with alternateUrl "a" and no secondaryUrl, nothing opens, yet the method returns true.
	 * Exceptions are reported and return false.
	 */
	public boolean doEvent(Element item,MainCanvas c){
		try{
		VideoItem video=(VideoItem)item;
		video.canvas=c;
		if(video.source==null)return false;		
		if(!video.streaming || (!ArrayUtils.isEmpty(video.alternateUrl)&&!ArrayUtils.isEmpty(video.secondaryUrl))){
			video.source.detach(c);
		}
		return true;
		}catch(Exception ex){
			ArrayUtils.reportError(ex, "doEvent");
			
			return false;
		}
	}
	
	
	public void load(Element item,MainCanvas c) { 
		VideoItem video=(VideoItem)item;
		video.canvas=c;
		if(video.source!=null){
			// Lets the screen copy this item's title, URLs and flags before anything is activated.
			video.source.onCommand(c,video);
		}
		
		// Key is name, id and "_sz", e.g. "clip3_sz". A missing or unparsable value gives -1.
		video.size=ArrayUtils.parseLong(ItemUtils.getStoredValue(-2, video.mediaName+video.id+"_sz", c.page),-1); 
		video.path=KeyCodes.resolvePath(video.mediaName+video.id);
	}	
	
    public void clear(Element item, MainCanvas c){ 
    	VideoItem video=(VideoItem)item;
    	// Saves size as text so load can parse it back, and stores "-1" when nothing is stored.
    	ItemUtils.storeValue(-2, video.mediaName+video.id+"_sz", null, video.size+"", false, c.page);
    	ItemUtils.storeValue(video.id, video.mediaName, null, video.mediaName+video.id, true, c.page);
    	// attach releases the screen's capture resources.
    	if(video.source!=null)
    		video.source.attach(c);
    	
    }    
	public String getFileName(Linked host) {

		VideoItem item=(VideoItem)host;
		// Keeps the text after the first '/'. A path "video/mp4" with mediaName "clip" gives
		// "clip.mp4"; with no '/', indexOf returns -1 and the whole path is kept.
		return item.mediaName+"."+item.path.substring(item.path.indexOf('/')+1);
	}
	
	public boolean onPointerEvent(Element item, int x, int y,MainCanvas c,int type){return handlePointer(item,x,y,c,type);}
	public boolean onKey(Element item, int key,MainCanvas c){return handleKey(item,key,c);}
	public void onAttach(Element item,MainCanvas c){load(item,c);}
	public void onDetach(Element item,MainCanvas c){clear(item,c);}
}
