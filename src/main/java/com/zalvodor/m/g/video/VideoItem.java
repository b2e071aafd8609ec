/*
 * Page element for one media clip: images, an optional MediaViewScreen, identity and URL fields.
 * As a DataStore it reads and writes a record keyed by mediaName plus id through KeyCodes.
 * writeBytes records the stored length in size, which the handler's paint uses to add the loaded
 * overlay. Callback results are passed to the owning handler's doEvent.
 */
package com.zalvodor.m.g.video;

import com.zalvodor.app.command.DataStore;
import com.zalvodor.app.command.Task;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.elements.Sized;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.media.util.Callback;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Image;

public class VideoItem extends Sized implements Linked,DataStore,Callback{	 

	public Image defaultImage;
	public Image loadedImage;
		
	
	public MediaViewScreen source;
	
	public String mediaName;	
	
	
    /**
     * -1 means no stored data; set to the data length by writeBytes and restored by the handler's
     * load.
     */
    public long size=-1;
    public int id=-1;
    public int type=-1;
    public String url=null;
    public String path=null;
    public String title=null;
    public String alternateUrl;
    public String secondaryUrl;
    public boolean autoPlay=true;
    public boolean streaming=false;
    public boolean inline=false;
    
    
    
    public MainCanvas canvas;   
    
    private VideoItem self=this;
        

    

   
    /**
     * secondaryUrl is not set here and stays null, which makes a streaming item inactive in the
     * handler's doEvent.
     */
    public VideoItem(int[] bounds, String mediaName, MediaViewScreen source,Flow con,Image defaultImage,int type,String title, String url, boolean autoPlay, String altUrl, boolean streaming,boolean inline, int id,VideoItemHandler h) {
		super(bounds,true,h);	
		
		this.mediaName=mediaName;
		
		
		this.defaultImage=defaultImage;
		this.loadedImage=Resources.getImage(Resources.LOADING_IMAGE_ID);
		
		
		this.source=source;
		
		this.id=id;
		this.type=type;
		this.title=title;
		this.url=url;
		this.autoPlay=autoPlay;
		this.streaming=streaming;
		this.alternateUrl=altUrl;
		this.inline=inline;
	}
    
	public Toggleable getLink() {
		return (Toggleable)owner;
	}	
	
	
	
	public String getName() {
		return path;
	}

		
	public byte[] readRecord(Task t){
		// The key joins name and id, so mediaName "clip" and id 3 give "clip3".
		return KeyCodes.loadRecord(mediaName+id);
		
	}
	
	public void setName(String name) {
		path=name;
	}

	
	/**
	 * Needs canvas set (by the handler's load or doEvent) and a VideoItemHandler owner; null data
	 * leaves size unchanged.
	 */
	public void writeBytes(byte[] data) {
		KeyCodes.storeRecord(mediaName+id, path, ((VideoItemHandler)owner).getFileName(this), data,canvas.page);
		if(data!=null)size=data.length;
	}
	
	
	public void reset() {
		

	}

	

	public void setPath(String path) {
		
	}	
	

	
	public int size() {
		return type;
	}
	
	
	/**
	 * Ignores id and data and re-runs the owner's doEvent with the stored canvas.
	 */
	public void onResult(int id, Object data) {
		
		((VideoItemHandler)owner).doEvent(this, canvas);
		

	}
	
}
