/*
 * Moves a page between numbered groups in the page index and then opens a random page of the
 * group, as a background task and as a storable item of type 303. execute applies the move chosen
 * by mode and picks the next position with PageIndex.pickRandomIndex. It then either sends a
 * choice page through PageBuilder or, when the group has no page, shows an error page built from
 * the ERROR_MESSAGE resource. detach shows a loading progress screen first, and the fields
 * round-trip through toBytes and the byte[][] constructor.
 */
package com.zalvodor.m.c.tasks;

import com.zalvodor.app.AppState;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;

public class ShiftAction extends BackgroundTask implements ItemHandler{
	
	public static int typeId = 303;
	
    private String label;
    private int position;
    private int group;
    private boolean ascending;
    private String path;
    private int mode;
    
    public ShiftAction(int mode,int group,boolean ascending,int position,String path,String label)
    {
        this.group = group;
        this.ascending = ascending;
        this.position = position;
        this.path = path;
        this.label = label;
        this.mode = mode;
    }
    
    public ShiftAction(byte[][] data)
    {
        //deserialisation
        this.group = RmsConverter.readFirstInt(data[0]);
        this.ascending = RmsConverter.readFirstInt(data[1])==1;
        this.position = RmsConverter.readFirstInt(data[2]);
        this.path = new String(data[3]);
        this.label = new String(data[4]);
        this.mode = RmsConverter.readFirstInt(data[5]);
    }
    
    
    
    public byte[] toBytes()
    {
        // Order is group, ascending, position, path, label, mode, matching the indexes read in the
        // byte[][] constructor.
        return RmsConverter.serialiseByteArrays(new byte[][]
        {RmsConverter.intToBytes(this.group), 
            RmsConverter.intToBytes(ascending?1:0),
            RmsConverter.intToBytes(position),
            this.path.getBytes(),
            this.label.getBytes(),
            RmsConverter.intToBytes(this.mode)
        });
    }
    
    protected void execute() {
        
        AppState app = AppState.instance;
        // The store comes from the page now on the main form, so both the move and the pick act on
        // that page's records.
        RecordCache store = QuizStore.getStore(app.mainForm.page);
        // mode 1 moves the page one group on, mode 2 moves it back to group 1
        if(this.mode==1)
        {
        	// Group 6 is the highest group moved into here: from group 3 the page goes to 4, while
        	// from group 6 it stays.
        	if(this.group<6)
        		PageIndex.movePage(position,group,this.group+1,ascending,store);
        }
        else
        if(this.mode==2)
        {
        	// A page already in group 1 is left in place.
        	if(this.group>1)
        		PageIndex.movePage(position,group,1,ascending,store);
        }
        
        // position is replaced by a random page from the current group; a negative result means
        // none is available.
        position = PageIndex.pickRandomIndex(this.group,ascending,store);
        // The pick uses this.group, not the group just moved into, so after moving a page from 3
        // to 4 the next page still comes from 3. The new position also replaces the one toBytes
        // writes.
        if(position<0)
        {
        	
        	// Any failure while building or showing the error page is ignored, so the task still
        	// reaches the navigation step.
        	try { PageListRenderer.showPage(app.mainForm, PageLoader.loadPage(Resources.getString(Resources.ERROR_MESSAGE).getBytes(), "#", null, app.mainForm, this, null), null); } catch (Exception e) { }
        	
        	// navigateOnError comes from BackgroundTask; when it is false the method returns
        	// before screen is set and before the repaint.
        	if(this.navigateOnError)
	        	app.showDisplayable(app.mainForm);
        	else
        		return;
        }
        else
        	PageBuilder.sendChoicePage(group, ascending, position, path, label, this);
        this.screen = app.mainForm;
        app.mainForm.repaint();
    }

    protected void release() {

    }
   

    public void detach(MainCanvas parent)
    {
        TaskHelper.showProgress(this,Resources.getString(Resources.LOADING_TITLE),"",0);
        this.showDisplayable(parent);
    }

	public byte[] getData() { return toBytes(); }


	public int getTypeId() {
		return typeId;
	}

	public void attach(MainCanvas parent) {
		
	}

	public void onCommand(MainCanvas display, Element item) {
	
	}



}
