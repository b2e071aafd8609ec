/*
 * Walks the user through a short key-code setup on an InfoCanvas and then leaves to a page. step
 * starts at -1 for the start screen, runs 0 to 4 for five key steps, jumps to 7 for the done
 * screen, and ends the wizard above 7. onResult stores a received code for the current step,
 * persists all codes, advances step and redraws through detach. The back command sets step to 9 to
 * leave at once.
 */
package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.InfoCanvas;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.media.util.Callback;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SetupWizard implements ItemHandler, Callback, CommandListener {

	public InfoCanvas form;
	int step = -1;
	MainCanvas previous;
	boolean helpMode;
	
	public SetupWizard(boolean helpMode) {
		this.helpMode = helpMode;
		form = new InfoCanvas(this);
		form.addCommand(AppState.instance.backCommand);
		form.setCommandListener(this);
		form.heading = Resources.getString(Resources.HINT_MENU);
	}
	
	public void onResult(int mode, Object result) {
		// Only steps 0 to 7 store a code, so a result on the start screen only advances. A failed
		// cast or save is swallowed, and step still moves on.
		if(result!=null && step>=0 && step<=7) {
				try{
						int code = ((Integer)result).intValue();
						KeyCodes.codes[step] = code;
						KeyCodes.saveCodes(KeyCodes.codes);
					}catch(Exception ex) {}
		}
		step++;
		detach(null);
	}
	
	public void open(MainCanvas prev) {
		detach(prev);
	}

	public void run(MainCanvas prev) {
		detach(prev);
	}

	public void detach(MainCanvas prev) {
		if(prev!=null) previous = prev;
		
		if(step>7) { /// fertig
			// Help mode, or no remembered canvas, loads help.xml or index.xml. Otherwise the
			// previous canvas comes back.
			if(helpMode || previous==null) {
				new XmlPageTask('y', helpMode?"help.xml":"index.xml", false, null).detach(AppState.instance.mainForm);
				AppState.instance.showDisplayable(AppState.instance.progress);
			}else AppState.instance.showDisplayable(previous);
			return;
		}else if(step>4) {
			// After step 4 the wizard jumps to 7, so the next result gives 8 and finishes.
			step = 7;
			form.subtitle = "";
			form.mainText = Resources.getString(Resources.STEP_DONE);
		}else if(step<0) {
			step = -1;
			form.subtitle = "";
			form.mainText = Resources.getString(Resources.MENU_START);
		}else {
		
			form.mainText = Resources.getString(Resources.STEP_PREFIX)+" ";
			if(step==0) form.subtitle = Resources.getString(Resources.STEP_1);
			else if(step==1) form.subtitle = Resources.getString(Resources.STEP_2);
			else if(step==2) form.subtitle = Resources.getString(Resources.STEP_3);
			else if(step==3) form.subtitle = Resources.getString(Resources.STEP_4);
			else form.subtitle = Resources.getString(Resources.STEP_5);
			form.subtitle += ":";
		}
		AppState.instance.showDisplayable(form);
		form.repaint();
	}

	public void attach(MainCanvas prevCanvas) {
	}
	public byte[] getData() {return null;}
	public int getTypeId() {
		return 0;
	}
	public void onCommand(MainCanvas cmdCanvas, Element elem) {
	
	}
	public void commandAction(Command c, Displayable d) {
		if(c.equals(AppState.instance.backCommand)) {
			step = 9;
			detach(null);
		}
	
	}
}
