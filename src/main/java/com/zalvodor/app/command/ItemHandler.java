/*
 * Handler bound to a MainCanvas through attach and detach, receiving element commands and exposing
 * byte data and a type id.
 */
package com.zalvodor.app.command;

import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.MainCanvas;

public interface ItemHandler {

	public abstract void onCommand(MainCanvas display, Element item);
	
	public abstract void detach(MainCanvas display);

	public abstract byte[] getData();

	public abstract int getTypeId();

	public abstract void attach(MainCanvas dispatcher);

}
