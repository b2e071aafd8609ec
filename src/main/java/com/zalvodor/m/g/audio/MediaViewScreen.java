/*
 * Runs a capture-or-view flow for one VideoItem. onCommand copies the item's title, URLs and
 * auto-play flag into this task. detach starts capture by mode: 0 is video with the flag true, 1
 * is audio, 2 is video with the flag false. execute runs in the background and either saves
 * captured data (after stop), captures an image (mode 0) or prepares a capture form. The busy and
 * reloading flags link commandAction to execute, and only the mode is persisted.
 */
package com.zalvodor.m.g.audio;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.DataStore;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.media.player.MediaCapture;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.elements.Element;
import com.zalvodor.m.g.video.VideoItem;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MediaViewScreen extends BackgroundTask implements ItemHandler,CommandListener{
	
	/**
	 * Set when a mode 0 start or any stop is accepted; while it is true, start and stop commands
	 * are ignored. Each execute path clears it.
	 */
	public boolean busy=false;
	/**
	 * When true, a successful capture or save is followed by sendMediaMessage; the byte[][]
	 * constructor leaves it true.
	 */
	public boolean showOnSuccess=true;


	public String url=null;
	public String title=null;
	public boolean autoPlay=true;
	
	
	/**
	 * Holds the displayable in place before execute replaces it with nextScreen or
	 * MediaCapture.form, so commandAction can act on the earlier screen.
	 */
	public Displayable current;
	public Displayable nextScreen;	
	
	public DataStore source;	

	/**
	 * Set by the stop command so that the next execute takes the save branch instead of capturing
	 * again.
	 */
	public boolean reloading=false;
	
	public MainCanvas canvas; 
	public VideoItem item;
	
	
	public MediaViewScreen(Displayable parent,boolean showOnSuccess,int mode){
        
		this.displayable=parent;
		this.showOnSuccess=showOnSuccess;
		this.mode=mode;
	}
	
	/**
	 * Selects the capture kind in detach and execute; values other than 0, 1 and 2 start nothing
	 * in detach.
	 */
	public int mode;
	
	/**
	 * Restores only the mode; displayable stays null until onCommand or detach falls back to the
	 * canvas.
	 */
	public MediaViewScreen(byte[][] data) {
		mode=ByteCodec.bytesToInt(data[0]);
	}

	
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(new byte[][]{
				ByteCodec.intToBytes(mode),				
		});
	}
	
	public int getTypeId(){
		return TYPE_ID;
	}
	public static int TYPE_ID=205; 
	
	public void attach(MainCanvas c){
		
		// Frees capture resources tied to the current displayable before repainting the canvas.
		MediaCapture.releaseResources(displayable);
		c.repaint();
		
	}	
	
	public void detach(MainCanvas c){
		
		this.canvas=c;
		if(displayable==null){
			displayable=c;
		}
		
		if(mode==0){
						
			MediaCapture.startVideoCapture(this, displayable, source, true, title, url, autoPlay,false);
		}else if(mode==1){
			
			MediaCapture.startAudioCapture(this, displayable, title, autoPlay);
		}else if(mode==2){			
		
			MediaCapture.startVideoCapture(this, displayable, source, false, title, url, autoPlay,false);
		}
		
	
		
		
	}
	
	
	/**
	 * The element must be a VideoItem, or the cast throws ClassCastException. Empty title or URL
	 * strings are stored as null.
	 */
	public void onCommand(MainCanvas c, Element element) {
		this.item=(VideoItem)element;
		this.source=item;
		
	    
	    this.title=ArrayUtils.isEmpty(item.title)?null:item.title;
	    this.url=ArrayUtils.isEmpty(item.url)?null:item.url;
		this.autoPlay=item.autoPlay;
		this.canvas=c;
		
		if(this.displayable==null){
			this.displayable=c;
		}		
		
	}
		
	

	
	protected void back(){
		MediaCapture.releaseResources(displayable);		
		
	    // Only a canvas needs a repaint here; other displayables are left as they are.
	    if(displayable.equals(canvas)){
		   canvas.repaint();
	    }
		
	}
	
	protected void execute(){
		
		/*
		 * reload
		 */
		if(reloading){
			// Clears the inherited stopped flag before showing the loading form, so this run is
			// not treated as stopped.
			stopped=false;
			ScreenFlow.showForm(this, Resources.getString(Resources.TITLE_LOADING), Resources.getString(Resources.MESSAGE_LOADING), 4);			
			reloading=false;
			// On a successful save the flow moves to nextScreen when one is set. With
			// showOnSuccess it reloads and repaints the page, then sends the message; displayable
			// is cast to MainCanvas, so it must be a canvas at that point.
			if(MediaCapture.saveCapturedData(screen, canvas, source, screen)){
				
				if(this.nextScreen!=null)displayable=nextScreen;
				if(showOnSuccess){					
				    PageListRenderer.reloadPage(this.screen);					
					this.screen.repaint();
					MediaCapture.sendMediaMessage(source, this, (MainCanvas)displayable,mode);
				}
				
			}
			// Cleared whether or not the save succeeded; the return skips the capture branches.
			busy=false;			
			return;
		}
		
		current=displayable;
		
		
		/*
		 * player
		 */
		if(mode==0){
				    
		    // The capture target is nextScreen when set, else this task's screen. Without an item,
		    // both extra URLs are null and streaming is false.
		    if(MediaCapture.captureImage(displayable, nextScreen==null?screen:nextScreen, source, title, url, autoPlay, item==null?null:item.alternateUrl,item==null?null:item.secondaryUrl, item!=null && item.streaming, false)){
		    	if(this.nextScreen!=null)displayable=nextScreen;
		       if(showOnSuccess){
		    	   MediaCapture.sendMediaMessage(source, this, (MainCanvas)displayable,mode);
		       }
		    }
		    busy=false;
		    
		    
		    
		    
		    return;
		    	    
		}
		
		// Cleared before preparing, since modes 1 and 2 end here. prepareCapture gets true for
		// mode 2 and false for mode 1.
		busy=false;
		MediaCapture.prepareCapture(displayable,mode!=1, source, this,item==null?null:item.alternateUrl,item==null?null:item.secondaryUrl, item!=null && item.streaming);
		displayable=MediaCapture.form;
		
		
		
		
		
	}
	
	
	public void commandAction(Command c, Displayable d) {
		// Undoes the switch to MediaCapture.form made in execute, so commands act on the screen
		// that launched the capture.
		if(this.current!=null)this.displayable=current;
	

		if (c.equals(AppState.instance.backCommand)) { 
			
			
			
			MediaCapture.releaseResources(displayable);
			AppState.instance.showDisplayable(displayable);
			
		       if(displayable.equals(canvas)){
		          canvas.repaint();
		       }
			
		}else if(c.equals(MediaCapture.startCommand) && !busy){
			// Only mode 0 blocks repeated starts, because only its execute branch captures right
			// away.
			if(mode==0){
				busy=true;
			}
			show(displayable);
			
			
		}else if(c.equals(MediaCapture.stopCommand) && !busy){
			// Marks a save as pending and shows the canvas; the reload branch of execute clears
			// both flags.
			busy=true;
			reloading=true;
			show(canvas);
			
			
		}
		
	}
}
