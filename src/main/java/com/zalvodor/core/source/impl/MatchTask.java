/*
 * Stores a text pattern as item type 14, serialised as one byte array. On detach it scans the
 * canvas's current page and finds each selectable element whose owner reports a value equal to the
 * pattern. It sends each match the key KeyCodes.codes[0] through that owner's onKey. attach and
 * onCommand do nothing.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.gui.render.Toggleable;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.serial.ByteCodec;

public class MatchTask implements ItemHandler {

	String pattern;
	
	public MatchTask(String pattern) {
		this.pattern = pattern;
	}
	public MatchTask(byte[][] values) {
		this.pattern = new String(values[0]);
	}
	public byte[] getData() {
		return ByteCodec.serialiseByteArrays(
				new byte[][] {
					pattern.getBytes()
				}
			);
	}

	public int getTypeId() {
		return 14;
	}

	public void attach(MainCanvas canvas) {
	}

	/**
	 * canvas must be non-null with a loaded page.
	 */
	public void detach(MainCanvas canvas) {
		
		// trigger every selectable element whose value equals the pattern
		Element[] elems = canvas.page.elements;
		for(int i = 0; i < elems.length; i++) {
			if(!ItemUtils.isSelectable(elems[i])) continue;
			Element e = elems[i];
			// The match is exact and case-sensitive. The owner must be a Toggleable and the
			// element a Linked, or the casts fail.
			if(((Toggleable)e.owner).getValue(false, (Linked)e).compareTo(this.pattern)==0) {
				e.owner.onKey(e, KeyCodes.codes[0], canvas);
			}
		}
	}

	public void onCommand(MainCanvas canvas, Element elem) {
	}

}
