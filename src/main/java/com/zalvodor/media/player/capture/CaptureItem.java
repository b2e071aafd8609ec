package com.zalvodor.media.player.capture;

import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.command.DataStore;
import com.zalvodor.app.command.Task;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.elements.Sized;
import com.zalvodor.elements.Linked;
import com.zalvodor.media.util.Callback;
import com.zalvodor.m.g.video.VideoItemHandler;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Image;

public class CaptureItem extends Sized implements Linked,DataStore,Callback {

	public long size=-1;
	public int index=-1;
	public int limit=-1;
	public Image placeholderImage, previewImage;
	public MediaViewScreen mediaSource;
	public String name=null;
	public String caption=null;
	public String label;

	public String encoding=null,options;
	public boolean playable=true;
	public boolean repeat=false;
	public boolean muted=false;
	public MainCanvas holder;

	private CaptureItem self=this;
	public String storageKey;
	public CaptureItem(int[] bounds, String storageKey, MediaViewScreen mediaSource, Flow itemStyle, Image previewImage, int limit, String encoding, String name, boolean playable, String options, boolean repeat, boolean muted, int index, VideoItemHandler handler) {
		super(bounds,true,handler);
		this.storageKey=storageKey;
		this.previewImage=previewImage;

		// The placeholder image is always loaded, independent of any preview image passed in.
		this.placeholderImage=Resources.getImage(Resources.IMG_PLACEHOLDER);

		this.mediaSource=mediaSource;
		this.index=index;

		this.limit=limit;
		this.encoding=encoding;
		this.name=name;
		this.playable=playable;
		this.repeat=repeat;
		this.options=options;
		this.muted=muted;
	}

	/**
	 * The handler passed to the constructor is assumed to be a Toggleable here and a
	 * VideoItemHandler in the callbacks, so it must be both.
	 */
	public Toggleable getLink(){
		return (Toggleable)owner;
	}

	public void clear(){
		// nothing to clear
	}

	public String getCaption() {
		return this.caption;
	}

	public void setCaption(String caption) {
		this.caption=caption;
	}

	/* (non-Javadoc)
	 * @see com.zalvodor.app.command.DataStore#writeBytes(byte[])
	 */
	public void writeBytes(byte[] b) {
		// The key is storageKey followed by index, e.g. "rec" and 2 give "rec2"; readRecord uses
		// the same key, so both must change together. The holder must be set before this is
		// called.
		KeyCodes.storeRecord(this.storageKey+this.index,this.caption,((VideoItemHandler)owner).getFileName(this),b,holder.page);
		// A null buffer is still passed to storage but leaves size unchanged; size stays -1 until
		// bytes have been written.
		if(b!=null) this.size=b.length;
	}

	/* (non-Javadoc)
	 * @see com.zalvodor.app.command.DataStore#readRecord(com.zalvodor.app.command.Task)
	 */
	public byte[] readRecord(Task task) {
		return KeyCodes.loadRecord(this.storageKey+this.index);
	}
	public void onMessage(String message) {
	}
	/* (non-Javadoc)
	 * @see com.zalvodor.media.util.Callback#onResult(int, java.lang.Object)
	 */
	public void onEvent(int type, Object o) {
		((VideoItemHandler)owner).doEvent(this,this.holder);

	}

	public int size(){return limit;}
	public void reset(){clear();}
	public String getName(){return getCaption();}
	public void setName(String n){setCaption(n);}
	public void setPath(String m){onMessage(m);}
	public void onResult(int type, Object o){onEvent(type,o);}

}
