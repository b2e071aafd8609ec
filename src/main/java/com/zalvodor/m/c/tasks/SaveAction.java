/*
 * Carries the arguments for an alternate page request, both as a background task and as a storable
 * item of type 302. toBytes packs position, enabled, value, path and label as separate byte
 * arrays, and the byte[][] constructor reads them back by the same indexes. When run, execute
 * hands all five to PageBuilder.sendAlternatePage and repaints the main form; detach first puts up
 * a loading progress screen.
 */
package com.zalvodor.m.c.tasks;

import com.zalvodor.app.AppState;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.elements.Element;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.RmsConverter;

public class SaveAction extends BackgroundTask implements ItemHandler{
	
	public static int typeId = 302;
	
    private String label;
    private int value;
    private int position;
    private boolean enabled;
    private String path;
    
    public SaveAction(int position,boolean enabled,int value,String path,String label)
    {
        this.position = position;
        this.enabled = enabled;
        this.value = value;
        this.path = path;
        this.label = label;
    }
    
    public SaveAction(byte[][] data)
    {
        //deserialisation
        this.position = RmsConverter.readFirstInt(data[0]);
        // enabled is stored as the int 1 or 0, so any other stored value reads back as false.
        this.enabled = RmsConverter.readFirstInt(data[1])==1;
        this.value = RmsConverter.readFirstInt(data[2]);
        // Strings use the platform default encoding on both sides, so a round trip holds only
        // under the same encoding.
        this.path = new String(data[3]);
        this.label = new String(data[4]);
    }
    
    
    
    public byte[] toBytes()
    {
        return RmsConverter.serialiseByteArrays(new byte[][]
        {RmsConverter.intToBytes(this.position), 
            RmsConverter.intToBytes(enabled?1:0),
            RmsConverter.intToBytes(value),
            this.path.getBytes(),
            this.label.getBytes()
        });
    }
    
    protected void execute() {
        
        PageBuilder.sendAlternatePage(position, enabled, value, path, label, this);
        this.screen = AppState.instance.mainForm;
        AppState.instance.mainForm.repaint();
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
