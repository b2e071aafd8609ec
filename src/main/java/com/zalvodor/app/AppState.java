/*
 * MIDlet entry point that owns the display and the forms shown on it, and turns commands into
 * screen changes. The constructor stores this instance in AppState.instance and in static fields
 * of Resources, CommandDispatcher and ScreenFlow, so those classes can reach it; startApp then
 * creates the display and a loader screen, once. showIndex, showDisplayable, showForm and
 * switchToNextForm change the current screen, while addPage, prunePages, clearPages and showPage
 * keep a synchronized array of DisplayHandler pages. shutdown sets exiting, which makes showIndex
 * and showDisplayable return at once, and then closes forms, pages, record stores and key state.
 */
package com.zalvodor.app;

import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.DisplayHandler;
import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.app.command.LoaderScreen;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.core.text.RecordPageStore;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.MediaPreviewCanvas;
import com.zalvodor.app.ui.MenuCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.ui.PageNavigator;
import com.zalvodor.app.ui.ScreenModel;
import com.zalvodor.app.ui.ProgressCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class AppState extends MIDlet implements CommandListener {

	public static AppState instance;
	
	public Display display;
	
	public String[] menuLabels=new String[0];
    public Image[] images=new Image[0];
  	
    public PageNavigator navigator;
    public ProgressCanvas progress;
    public MainCanvas mainForm;
    public MainCanvas nextForm;
    /**
     * Slots may be null, since prunePages leaves one trailing null and clearPages nulls entries,
     * so every loop over it checks for null. All access goes through synchronized methods.
     */
    private DisplayHandler[] pages=new DisplayHandler[0];

    /**
     * When set, switchToNextForm shows this form in place of mainForm and then makes it the next
     * form.
     */
    public MainCanvas queuedForm=null;
    
    public MenuCanvas menu;
    /**
     * Its screen is where the results command returns to; commandAction clears it after one use.
     */
    public ScreenModel resultsReturn;
    public String[] sceneNames=null;
    public String[] sceneIds=null;
    public String[] serverUrls={"http://mobile-server.example:8080/mobile/"};
    public String[] profiles={"moco"};
    public boolean[] flags={true};
    public int retries=0;
    

    public String[] errors=new String[0];
    public String[]history=new String[0];
    public long[]timestamps=new long[0];
    public byte[][] blobs=new byte[0][0];
    public int counter;
    public String encoding;
    
    
    

    public String platform="j2me";
    public String sessionId="";
    public String lastError = "";

    public String version="0.9.64";
    public String appName=version;
    public String deviceId="";
    public String[] items=new String[0], names;
    public boolean paused=false;
    public boolean repaintPending=false;
    
    
    public Command backCommand;
    public Command confirmCommand;
    public boolean historyEnabled;
    public Command resultsCommand;
    public Command actionCommand;
    public Command exitCommand;
    
    
    public AppState()
    {
    	instance=this;
    	
    	Resources.midlet=this;
    	
    	CommandDispatcher.midlet=this;
    	ScreenFlow.state=this;
        
    	navigator=new PageNavigator();
    	
    	
    	
    }
    /**
     * Only clears the pending-refresh flag; forms and display stay as they are for the next
     * startApp.
     */
    protected void pauseApp() {
    	PageListRenderer.pendingRefresh=false;
   	}

	public boolean exiting=false;
	
	/**
	 * Ignores isUnconditional and always runs the full shutdown with no navigator.
	 */
	protected void destroyApp(boolean isUnconditional) {
		shutdown(null);
	}

    /**
     * Commands are matched with equals against the stored fields; a command matching none of them
     * does nothing.
     */
    public void commandAction(Command command, Displayable d) {
        
        // Pages are dropped before the index is shown, so none survive the return.
        if(command.equals(backCommand))
          { clearPages();showIndex(); }
        else if(command.equals(resultsCommand))
        {
            // A stored screen is shown once and then forgotten, so a second results press goes to
            // the index.
            if(resultsReturn.screen==null) showIndex();
            else
            {
             display.setCurrent(resultsReturn.screen); 
             resultsReturn.screen=null;
            }
        }
        else if(command.equals(actionCommand))
        {
        	try{
        	// Sends KeyCodes.codes[0] as a key press to the canvas that raised the command; if d
        	// is not a MainCanvas the cast throws and the catch ignores it.
        	KeyHandler.handleKey(KeyCodes.codes[0],(MainCanvas)d);
        	}catch(Exception e){}
        }
        

    }

 
    
    /**
     * exiting is set first so showIndex and showDisplayable ignore calls made during teardown. All
     * steps share one try, so an exception in one skips every later step without any report. The
     * page argument goes only to KeyCodes.shutdown.
     */
    public void shutdown(PageNavigator page)
	{
		try{
			
			this.exiting=true;
				
				// Only forms that still hold a page are closed, so a form that never loaded is
				// skipped.
				if(mainForm!=null && mainForm.page!=null) PageListRenderer.closePage(mainForm);	
				
				if(nextForm!=null && nextForm.page!=null) PageListRenderer.closePage(nextForm);	
			
			AppContext.reset();
	
		clearPages();
		
		RecordPageStore.closeAll();
		
		KeyCodes.flush();
		KeyCodes.shutdown(page);
		KeyCodes.reset();
			
		
			
	    
		}catch(Exception e){}
    
	}
    
	/**
	 * MIDP calls startApp again on resume after pauseApp, so the display==null guard limits setup
	 * to the first call and later resumes keep the current screen. Setup errors are shown through
	 * Resources.showError.
	 */
	protected void startApp() 
    {
    	try{
	        if(display==null){
	            display=Display.getDisplay(this);
	            confirmCommand=new Command(Resources.getString(Resources.closeLabel),Command.OK,1);
	            progress=new ProgressCanvas();
	            LoaderScreen s=new LoaderScreen();
	            s.show((Displayable)null);
	        }
        
    	}catch(Exception e){Resources.showError(Resources.getString(Resources.ERROR_KEY),e,this,null);}
    }
    
    /**
     * Reuses mainForm only if its page holds at least one element. Otherwise it creates a new
     * form and loads index.xml through the navigator.
     */
    public void showIndex(){
    	if(this.exiting)return;
    	
    	// Each link is checked before getCount, so a form whose page or element list is null is
    	// rebuilt instead of throwing.
    	if(mainForm!=null && mainForm.page!=null && mainForm.page.elements!=null && mainForm.page.getCount() > 0) { 
    		
    		display.setCurrent(mainForm);
    	}
    	else {
    		mainForm=new MainCanvas(false);
        	XmlPageTask task=new XmlPageTask('y',"index.xml",false,null);
        	task.detach(mainForm);
    	}
    }
    
    public void showDisplayable(Displayable f)
    {
    	if(this.exiting)return;
    	PageListRenderer.pendingRefresh=false;
    	// A text box set current again while it is shown takes no more typed keys.
    	if (!(f instanceof TextBox) || display.getCurrent() != f) display.setCurrent(f);
    }
    public void pushHistory(){}
    
    public MediaPreviewCanvas currentForm;
    /**
     * Closes the preview form shown before, then shows f and returns it.
     */
    public MediaPreviewCanvas showForm(MediaPreviewCanvas f) {
    	
    	if(this.currentForm!=null)this.currentForm.close();
    	this.currentForm=null;
    	this.currentForm=f;
    	showDisplayable(f);
    	
    	return this.currentForm;
  	}
    
    /**
     * Replaces pages with the array ScreenFlow.appendItem returns; synchronized like the other
     * page methods.
     */
    public synchronized void addPage(DisplayHandler p)
    {
        pages=ScreenFlow.appendItem(pages,p);
    }
    
    /**
     * Two passes: count the non-null active pages, then copy them in order into an array of
     * count+1 slots, keeping their order with one null slot at the end. Example: [A active, null,
     * B inactive, C active] becomes [A, C, null].
     */
    public synchronized void prunePages()
    {
        int c=0;
        for(int i=0;i<pages.length;i++)
        {
            if(pages[i]!=null && pages[i].isActive())c++;
        }
        DisplayHandler[]activePages=new DisplayHandler[c+1];
        int k=0;
        for(int i=0;i<pages.length;i++)
        {
            if(pages[i]!=null && pages[i].isActive())
            {
                activePages[k]=pages[i];
                k++;
            }
            
        }
        
        pages=activePages;
    }
    
    /**
     * Each page is refreshed before its slot is cleared; a page whose refresh throws is logged and
     * skipped, and the loop goes on.
     */
    public synchronized void clearPages()
    {
        for(int i=0;i<pages.length;i++)
        {
            try{
            if(pages[i]!=null)
            { pages[i].refresh();pages[i]=null;  }
            }catch(Exception e){e.printStackTrace();}
        }
        pages=new DisplayHandler[0];
    }
    
    /**
     * p is registered before it gets cur, so it is already in pages while setDisplay runs.
     */
    public synchronized void showPage(DisplayHandler p,Displayable cur)
    {
        this.addPage(p);
        p.setDisplay(cur);
    }

	
	/**
	 * Shows queuedForm if one is waiting, otherwise mainForm. It then closes the old nextForm and
	 * replaces it with a fresh MainCanvas(true), or with the queued form, which also empties the
	 * queue. mainForm itself is not changed; the form shown is returned.
	 */
	public MainCanvas switchToNextForm() {
			MainCanvas d=mainForm;
		    if(queuedForm!=null) d=queuedForm;
		    display.setCurrent(d);
		    PageListRenderer.closePage(nextForm);
		    nextForm=null;
		    nextForm=new MainCanvas(true);
		    if(queuedForm!=null)
		    {
			    nextForm=queuedForm;
			    queuedForm=null;
		    }
		    Resources.reset();
			d.repaint();d.repaint();
			return d;
		
	}
    
}
