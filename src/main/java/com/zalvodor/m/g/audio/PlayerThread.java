/*
 * Background thread that builds a player from a form's stream holder and mime type. It publishes
 * the player in MediaHelper.player before prefetching it, registers the target as listener, clears
 * the shared error form and starts playback. Exceptions are printed.
 */
package com.zalvodor.m.g.audio;

import com.zalvodor.app.media.MediaHelper;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class PlayerThread extends Thread {

	private final MediaPlayerForm form;
	MediaPlayerForm target;

	PlayerThread(MediaPlayerForm form) {
		this.form=form;
	}
	 
	 /**
	  * The target gets the listener and the playback call, while the constructor's form supplies
	  * the stream, mime type, canvas and item.
	  */
	 public void startWith(MediaPlayerForm form){
	        
		 this.target=form;
		 start();
	 }
	
	 public void run() {
	  
	  try{
		  	Player player=null;
	        form.info.prepare();
			player=Manager.createPlayer(form.info.stream,form.mimeType);
			MediaHelper.player=player;
			player.prefetch();
			player.addPlayerListener(target);
			MediaHelper.errorForm=null;
			MediaHelper.startPlayback(target,form.canvas,form.item);

		
			
	  }catch (Exception e) {
	   e.printStackTrace();
	  }
	 }
}
