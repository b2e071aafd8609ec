/*
 * Describes one media-playback screen: the mime type, path, source, auto-play and repeat flags,
 * and a stream holder that a player is built from. It is a background task; getData and the
 * byte[][] constructor turn its persistent fields into bytes and back. The player and error form
 * it drives are static fields on MediaHelper, so the command handler, PlayerThread and MediaHelper
 * all read and replace the same player. Commands start, stop and rewind that player, and player
 * events go back to MediaHelper.onPlayerEvent.
 */
package com.zalvodor.m.g.audio;

import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.media.MediaHelper;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.media.util.StreamHolder;
import com.zalvodor.serial.ByteCodec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MediaPlayerForm extends BackgroundTask implements ItemHandler,CommandListener, PlayerListener {
	
	
	/**
	 * Starts as an empty holder; the first constructor replaces it only when a non-null holder is
	 * passed.
	 */
	public StreamHolder info=new StreamHolder();
	public String mimeType;
	
	public boolean repeat=false;
	public boolean autoPlay=false;
	public boolean closeOnStop=false;	
	
	public String path;
	
	
	public MainCanvas canvas; 
	public Element item;
	
	public String source;
	
	public boolean enabled=true;
	
	
	
	
	
	public MediaPlayerForm(StreamHolder info,boolean closeOnStop,String mimeType,Displayable parent,String path){
        
		
		
		// Lower-cased so later comparisons ignore case; a null mime type throws
		// NullPointerException here.
		this.mimeType=mimeType.toLowerCase();
		if(info!=null)this.info=info;
		this.closeOnStop=closeOnStop;
		this.displayable=parent;
		this.path=path;
		
		
		
		
	}
	
	public MediaPlayerForm(int index,String mimeType,String path,String source,boolean autoPlay,boolean repeat,Displayable parent){
        

		this.mimeType=mimeType.toLowerCase();
		this.index=index;

		this.path=path;
		this.source=source;
		
		this.autoPlay=autoPlay;
		this.repeat=repeat;
		this.displayable=parent;
	}
	
	
	/**
	 * Expects at least six arrays in getData order: index, mime type, path, source, auto-play,
	 * repeat. A flag is true only when its int decodes to 1. closeOnStop and info keep their
	 * defaults.
	 */
	public MediaPlayerForm(byte[][] data) {
		index=ByteCodec.bytesToInt(data[0]);
		mimeType=new String(data[1]);		
		path=new String(data[2]);	
		source=new String(data[3]);	
		autoPlay=ByteCodec.bytesToInt(data[4])==1;	
		repeat=ByteCodec.bytesToInt(data[5])==1;
	}

	/**
	 * The array order must match the byte[][] constructor, which reads entries by position.
	 */
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(new byte[][]{
				ByteCodec.intToBytes(index),
				mimeType.getBytes(),
				path.getBytes(),
				source.getBytes(),
				ByteCodec.intToBytes(autoPlay?1:0),
				ByteCodec.intToBytes(repeat?1:0)
		});
	}
	
	/**
	 * -1 until the second or byte[][] constructor sets it.
	 */
	public int index=-1; 
	public int getTypeId(){
		return TYPE_ID;
	}
	
	/**
	 * Returned by getTypeId so a stored screen can be matched to its kind when its getData bytes
	 * are decoded.
	 */
	public static int TYPE_ID=202; 
	
	public void attach(MainCanvas c){		
		
		MediaHelper.restoreScreen(this);
	}
	
	/**
	 * Keeps the canvas for later playback, then shows the parent displayable through the inherited
	 * show.
	 */
	public void detach(MainCanvas c){		
		
		this.canvas=c;
		
		show(displayable);
	}
	
	
	/**
	 * Stores the canvas and element that execute passes to MediaHelper.startPlayback. The canvas
	 * stands in as parent when none was given, and the task is shown at once only when autoPlay is
	 * set.
	 */
	public void onCommand(MainCanvas c, Element item) {
		this.canvas=c;
		this.item=item;
		
		if(displayable==null){
			displayable=c;
		}
		if(autoPlay){
			show(c);
		}
	}
	
	
	/**
	 * Returns to the canvas when one is known, otherwise to the original parent.
	 */
	protected void back(){
		if(canvas!=null)displayable=canvas;
		MediaHelper.restoreScreen(this);
	}
	
	protected void execute(){
		MediaHelper.startPlayback(this,canvas,item);
	}
	
	

    
	/**
	 * Player and error form are read from MediaHelper once, at entry. Help starts playback and
	 * retry stops it, each swapping the two commands on the error form. Info stops the player and
	 * rewinds it to 0. With closeOnStop it also closes the player and sets the shared field to
	 * null, so the re-dispatched help command finds no player and builds a new one on a
	 * PlayerThread. Without closeOnStop, help simply restarts the rewound player.
	 */
	public void commandAction(Command c, Displayable d) {
		Player player=MediaHelper.player;
		Form errorForm=MediaHelper.errorForm;
		if (c.equals(MediaHelper.backCommand)) {
			 
			 
			 back();
			
		} else if (c.equals(MediaHelper.helpCommand)) {
			 
			 try{ 
				
				
				 // A new player is built only when none exists and closeOnStop is set.
				 if(player==null && closeOnStop){
					 // This form is passed both as the data source and as the listener and
					 // playback target.
					 PlayerThread t=new PlayerThread(this);
					 t.startWith(this);
				 }else{

					 player.start();
					 errorForm.addCommand(MediaHelper.retryCommand);
					 errorForm.removeCommand(MediaHelper.helpCommand);
				 }
			 }catch(Exception ex){} 
			 
		} else if (c.equals(MediaHelper.retryCommand)) {
			 
			 try{
				 player.stop();
				 errorForm.addCommand(MediaHelper.helpCommand);
				 errorForm.removeCommand(MediaHelper.retryCommand);
			 }catch(Exception ex){} 
			 
		}else if (c.equals(MediaHelper.infoCommand)) {
			 
			 try{
				  if(player!=null){
					 player.stop();		
					 player.setMediaTime(0);
				 }
			 }catch(Exception ex){}
			 
			 
			 try{
				if(closeOnStop){
				    if(player!=null)player.close();
				    MediaHelper.player=null;
				}
			 }catch(Exception ex){}
			 
			 
			 
			 this.commandAction(MediaHelper.helpCommand, d);
	
		}
		
	}
    
    
    
    /**
     * Only the event name is forwarded; the player and eventData are not passed on.
     */
    public void playerUpdate(Player player, String event, Object eventData){
    	
    	MediaHelper.onPlayerEvent(this, event);
    	
            
    }
    
	
}
