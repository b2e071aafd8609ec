/*
 * Starts the application in the background. initialize fills the shared AppState with commands,
 * menu and canvases, and opens the key-code store and its config. It then reconciles the stored
 * app name, loads user data or profile by storeMode, and opens either index.xml on mainForm or a
 * SetupWizard. That screen becomes displayable, and exceptions raised along the way go to
 * ScreenFlow.showError.
 */
package com.zalvodor.app.command;

import com.zalvodor.core.source.impl.SetupWizard;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.FontTags;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.ProfileLoader;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.MenuCanvas;
import com.zalvodor.app.ui.Navigator;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.ScreenModel;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreFullException;

public class LoaderScreen extends BackgroundTask {
	public LoaderScreen() {
		autoStart=false;
	}

	protected void initialize() {
		AppState state = AppState.instance;
		AppContext.app = state;
		try {
			// One name slot per entry in items.
			state.names=new String[state.items.length];
			
			//init error reportings
			ScreenFlow.showForm(this, null, Resources.getString(Resources.MSG_LOADING), 0);
			
			state.resultsReturn = new ScreenModel();
	           
			FontTags.initFontSizes();
			
			progress.setStatus(Resources.getString(0));
			progress.setProgress(0);
			
			// create commands
			state.backCommand = new Command(Resources.getString(Resources.LABEL_BACK), Command.OK, 1);
			state.actionCommand = new Command(Resources.getString(Resources.LABEL_SELECT), Command.OK, 1);
			state.exitCommand = new Command(Resources.getString(Resources.LABEL_EXIT),
					Command.CANCEL, 1);
			state.resultsCommand=new Command(Resources.getString(Resources.LABEL_BACK),
					Command.OK, 1);

			// build the menu
			progress.setStatus(Resources.getString(Resources.MSG_LOADING_MAIN));

			state.menu = new MenuCanvas();
			
			progress.setProgress(0);
			// Two canvases that differ only by their constructor flag; mainForm later receives
			// index.xml.
			state.mainForm=new MainCanvas(false);
			state.nextForm=new MainCanvas(true);
						
			//init alerts
			PageLoader.initHandlers();
			
			progress.setStatus(Resources.getString(Resources.MSG_INIT));
			progress.setProgress(0);

			PageLoader.currentSource=null;

			// The store must be open before loadConfig, and config must be loaded before config
			// slots are read below.
			KeyCodes.openStore();
			KeyCodes.loadConfig();	
			KeyCodes.activeEntries = new long[0];
			progress.setProgress(0);
			
			// Scroll step is a tenth of the progress screen height, e.g. 320 pixels gives a
			// 10-pixel step per key press.
			KeyHandler.repeatStep=progress.getHeight() / 10;
			progress.setProgress(0);
			
			// config[2] holds the record id of the stored app name. A differing stored name sets
			// storeMode to 2 and is overwritten. With no record, e.g. config[2]=0, a new one is
			// added and its id saved back into slot 2.
			int nameRecord=KeyCodes.config[2];
			if (nameRecord>0) {
				byte[] storedName=KeyCodes.readBytes(nameRecord);
				if (storedName!=null && new String(storedName).compareTo(state.appName)!=0)
					KeyCodes.storeMode=2;
				//overwrite the stored name
				KeyCodes.writeBytes(nameRecord, state.appName.getBytes());					
			} else {			
				nameRecord=KeyCodes.addRecord(state.appName.getBytes());
			}
			KeyCodes.setInt(2, nameRecord);
			
			// Only storeMode 1 counts as a new store. That case loads user data and opens the
			// wizard instead of index.xml.
			boolean newStore=KeyCodes.storeMode==1;
			//if we have userdata then load it now
			if(newStore) {
				ProfileLoader.loadUserData();
			}

			// Both storeMode 1 and 2 load the profile.
			if(KeyCodes.storeMode>0) {
				ProfileLoader.loadProfile();
			}

			// Config slot 1 is scaled by 1024, e.g. 64 gives 65536.
			AppContext.cacheSize=(KeyCodes.config[1])*1024;

			Navigator.init();
			
			// Property lookups have their own try so a failure here does not abort startup; a null
			// encoding falls back to ISO-8859-1.
			try {
				state.encoding=System.getProperty("microedition.encoding");
				if(state.encoding==null)state.encoding="ISO-8859-1";
				state.platform=System.getProperty("microedition.platform");
				state.deviceId=ProfileLoader.getDeviceId(KeyCodes.deviceKey);
			} catch (java.lang.Exception e) {
			}

			progress.setIndex(0);
			progress.setProgress(0);
			// Layout is sized from mainForm before any page is opened.
			PageListRenderer.initLayout(state.mainForm.getWidth(), state.mainForm.getHeight(), null);
			
			progress.setStatus(Resources.getString(Resources.MSG_OPEN));
			progress.setProgress(0);
			
			//if not using wizard then open the index file
			if(!newStore) {
				// The uncached index task shares this screen's progress so loading keeps reporting
				// through it.
				XmlPageTask task=new XmlPageTask('y',"index.xml",false,null);
				task.showTitle=true;
				task.cached=false;
				task.progress=this.progress;
				ScreenFlow.setMessage(task, Resources.getString(Resources.MSG_INDEX));
				CommandDispatcher.dispatchCommand('y', "index.xml", state.mainForm, this, task, false, null);					
				displayable=state.mainForm;
			} else {
				// Without index.xml, the wizard's form is what gets shown.
				SetupWizard wizard=new SetupWizard(true);
				wizard.run(null);
				
				displayable=wizard.form;
			}
			if(KeyCodes.storeMode>0 && newStore)
				KeyCodes.setInt(10, 1);
						
		} catch(RecordStoreFullException e) {
			// A full record store gets its own message instead of the generic init error.
			ScreenFlow.showError(this, Resources.getString(Resources.ERR_STORE_FULL), e);				
			e.printStackTrace();
		}catch (java.lang.Exception e) {
			ScreenFlow.showError(this, Resources.getString(Resources.ERR_INIT), e);
			e.printStackTrace();
		}
	}

	
	
	protected void onShow() {
	}

	/**
	 * Pausing does not suspend; it stops the task and destroys the application at once.
	 */
	protected void onPause() {
		running=false;
		AppState.instance.notifyDestroyed();
	}

}
