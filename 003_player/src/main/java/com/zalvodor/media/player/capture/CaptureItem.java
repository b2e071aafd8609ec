package com.zalvodor.media.player.capture;

import com.zalvodor.media.data.Storage;
import com.zalvodor.media.display.MediaDisplayable;
import com.zalvodor.media.playback.MediaCallback;
import com.zalvodor.media.playback.MediaPlayer;
import com.zalvodor.media.player.source.MediaSource;
import com.zalvodor.media.ui.ItemStyle;
import com.zalvodor.media.ui.host.ItemHost;
import com.zalvodor.media.ui.item.BaseItem;
import com.zalvodor.media.ui.item.CaptionedItem;
import com.zalvodor.media.util.EventListener;
import com.zalvodor.media.util.Strings;

import javax.microedition.lcdui.Image;

public class CaptureItem extends BaseItem implements CaptionedItem,MediaCallback,EventListener {

	public long size=-1;
	public int index=-1;
	public int limit=-1;
	public Image placeholderImage, previewImage;
	public MediaSource mediaSource;
	public String name=null;
	public String caption=null;
	public String label;

	public String encoding=null,options;
	public boolean playable=true;
	public boolean repeat=false;
	public boolean muted=false;
	public MediaDisplayable holder;

	private CaptureItem self=this;
	public String storageKey;
	public CaptureItem(int[] itemStyleDefaultArray, String storageKey, MediaSource ms, ItemStyle itemStyle, Image previewImage, int limit, String encoding, String name, boolean playable, String options, boolean repeat, boolean muted, int index, CaptureController ac) {
		super(itemStyleDefaultArray,true,ac);
		this.storageKey=storageKey;
		this.previewImage=previewImage;

		// The placeholder image is always loaded, independent of any preview image passed in.
		this.placeholderImage=Strings.getImage(Strings.IMG_PLACEHOLDER);

		this.mediaSource=ms;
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
	 * The listener passed to the constructor is assumed to be an ItemHost here and a
	 * CaptureController in the callbacks, so it must be both.
	 */
	public ItemHost getHost(){
		return (ItemHost)listener;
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
	 * @see com.zalvodor.media.playback.MediaCallback#writeBytes(byte[])
	 */
	public void writeBytes(byte[] b) {
		// The key is storageKey followed by index, e.g. "rec" and 2 give "rec2"; readBytes uses
		// the same key, so both must change together. The holder must be set before this is
		// called.
		Storage.writeMedia(this.storageKey+this.index,this.caption,((CaptureController)listener).getMediaType(this),b,((MediaDisplayable)holder).slot);
		// A null buffer is still passed to storage but leaves size unchanged; size stays -1 until
		// bytes have been written.
		if(b!=null) this.size=b.length;
	}

	/* (non-Javadoc)
	 * @see com.zalvodor.media.playback.MediaCallback#readBytes(com.zalvodor.media.playback.MediaPlayer)
	 */
	public byte[] readBytes(MediaPlayer player) {
		return Storage.readBytes(this.storageKey+this.index);
	}
	public void onMessage(String message) {
	}
	/* (non-Javadoc)
	 * @see com.zalvodor.media.util.EventListener#onEvent(int, java.lang.Object)
	 */
	public void onEvent(int type, Object o) {
		((CaptureController)listener).updateItem(this,this.holder);

	}

}
