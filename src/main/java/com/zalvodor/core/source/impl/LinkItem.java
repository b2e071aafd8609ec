/*
 * Holds a labelled link as a serialisable item of type 6 and passes it to SettingsHandler.
 * onCommand records the canvas and prepares settings for the chosen element, and detach records
 * the canvas and fires the settings event. getData and the byte-array constructor carry the title
 * and url as two byte arrays, in that order.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;

public class LinkItem implements ItemHandler {

		public String url;
		public String title;
		public String saveId;
		public int settingsType = -1;
		public String[] fieldNames;
		public MainCanvas display;
		public int webMode = -1;

		public LinkItem(String label, String url) {
			// Keeps the second '|'-separated piece when there is one, and otherwise the whole url.
			String[] entries = ArrayUtils.split(url, '|');
			this.url = entries.length>1?entries[1]:entries[0];
			this.title = label==null?"":label;
		}
		public LinkItem(byte[][] values) {
			this.title = new String(values[0]);
			this.url = new String(values[1]);
		}
		public byte[] getData() {
			return ByteCodec.serialiseByteArrays(
					new byte[][] {
						title.getBytes(),
						url.getBytes()
					}
				);
		}

		public int getTypeId() {
			return 6;
		}
		protected void dispatch() {
			SettingsHandler.doSettingsEvent(this);
		}
		public void detach(MainCanvas canvas) {
			this.display = canvas;
			dispatch();
		}		
		public void attach(MainCanvas canvas) {
		}

		public void onCommand(MainCanvas canvas, Element elem) {
			this.display = canvas;
			SettingsHandler.prepareSettings(this, elem);
		}
}
