package com.zalvodor.core.tags.image;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.node.ChoiceData;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.core.tags.node.InputField;
import com.zalvodor.m.util.ArrayUtils;
import com.zalvodor.m.util.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.m.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Edits a ChoiceData through a system List screen. The list is reused, and is rebuilt only when
 * the selection mode or the source element changes.
 */
public class ChoiceItem extends ChoiceBase implements CommandListener {
	
	public static int TYPE=9;
 
	Command selectCommand;
	public List list=null;
	
	public boolean multiSelect = false;
	public ChoiceData lastSource = null;
	public MainCanvas screen = null;
	
	public int getItemType(){
		return TYPE;
	}

	
	public ChoiceItem(){
		createList(false);
		
	}

	/**
	 * An EXCLUSIVE list cannot become MULTIPLE, so a new List and command are created whenever the
	 * mode differs.
	 */
	private void createList(boolean multiSelect){
		  selectCommand =new Command(Resources.getLabel(Resources.SELECT), Command.ITEM, 1);
		  this.multiSelect = multiSelect;
		  
		  list=null;
		  list=new List(Resources.getTitle(Resources.LIST_TITLE),multiSelect?List.MULTIPLE:List.EXCLUSIVE);
		  
          list.addCommand(selectCommand);
          list.setSelectCommand(selectCommand);
          
          list.setCommandListener(this);
	}
	
	public void bind(Element element, MainCanvas canvas) {
		ChoiceData cd=(ChoiceData)element;
		
		// A value stored under scope -2 and the key scope plus name restores the previous
		// selection.
		String text=ItemUtils.getStoredValue(-2,cd.scope+cd.name, canvas.engine);

		if(text!=null){			
			setSelectedText(cd,text);
		}
		this.screen = canvas;
	}

	
	
	/**
	 * The field order must match fromBytes exactly.
	 */
	public byte[] toBytes(Element element) {
		ChoiceData cd=(ChoiceData)element;
    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	DataOutputStream dos=new DataOutputStream(baos);
    	 
    	ByteCodec.writeInts(cd.ids, dos);

    	ByteCodec.writeStrings(cd.values, dos);
    	ByteCodec.writeStrings(cd.labels, dos);
    	
    	ByteCodec.writeInts(cd.selectedIndices, dos);

    	ByteCodec.writeInt(cd.multiSelect?1:0,dos);
    	 
    	ByteCodec.writeInt(cd.listType,dos);
    	
    	ByteCodec.writeBoolean(cd.active, dos);
    	
    	ByteCodec.writeString(cd.name, dos);
    	ByteCodec.writeInt(cd.scope,dos);
    	     	
    	return baos.toByteArray();
	}
	
	public Element fromBytes(byte[] bt, Page page){
    	ByteArrayInputStream bais=new ByteArrayInputStream(bt);
		DataInputStream dis=new DataInputStream(bais);
    	    
    	int[] ids=ByteCodec.readInts(dis);
    	
    	String[] values=ByteCodec.readStrings(dis);
    	String[] labels=ByteCodec.readStrings(dis);

    	
    	int[] selectedIndices=ByteCodec.readInts(dis);
    	
    	boolean multiSelect = ByteCodec.readInt(dis)==1;
    	
    	int listType = ByteCodec.readInt(dis);
    	
    	boolean active=ByteCodec.readBoolean(dis);
    	
    	String name = ByteCodec.readString(dis);
    	
    	int scope = ByteCodec.readInt(dis);
    	
    
    	// The first selected index is passed separately; this requires selectedIndices to be
    	// non-empty.
    	return new ChoiceData(ids,values,labels,multiSelect,selectedIndices,selectedIndices[0],name,listType,active,scope,this);
	}
	
	public String getSelectedText(boolean store,ElementHost item) {
		ChoiceData cd=(ChoiceData)item;
		
		StringBuffer sb=new StringBuffer();
		int index;
		
		// With store set, the selection is saved and null is returned instead of text.
		if(store){
			this.saveSelection(cd, screen);
			return null;
		} else {

		
			for(int i=0;i<cd.selectedIndices.length;i++){
				if(i>0)sb.append(';');
				index = cd.selectedIndices[i];
				// Each entry uses the value, falling back to the label when the value is missing
				// or empty. Entries are joined with ';'.
				sb.append(cd.values.length>index && !ArrayUtils.isEmpty(cd.values[index]) ? cd.values[index] : cd.labels[index]);
		
				
			}
			

		}
		return sb.toString();
	}
	

	
	public void setSelectedText(ElementHost item, String text) {
		 ChoiceData fi=(ChoiceData)item;
		 
		 // Text is matched against values, not labels. Unknown parts are skipped, and if nothing
		 // matches the first entry is selected.
		 String[] strs = ArrayUtils.split(text, ';');
		 int index;
		 fi.selectedIndices = new int[0];
		 for(int i=0;i<strs.length;i++){
			 index = ArrayUtils.indexOf(fi.values, strs[i]);
			 if(index>=0)
				 fi.selectedIndices = ArrayUtils.appendInt(fi.selectedIndices, index);
		 }

		 if(fi.selectedIndices.length<=0){
			 fi.selectedIndices=new int[]{0};
		 }
		 index = fi.selectedIndices[0];
		 fi.selectedText=fi.labels.length>index ? (!ArrayUtils.isEmpty(fi.labels[index]) ? fi.labels[index] : fi.values[index]) : "";
		
	     // Clearing the cache forces the displayed selection to be recomputed.
	     fi.selectionCache=null;
	}

	
	public void unbind(Element element, MainCanvas canvas) {
		
		this.saveSelection(element,canvas);
		
		this.screen=null;
		this.lastSource=null;
	}

	private void saveSelection(Element element, MainCanvas canvas){
		ChoiceData f=(ChoiceData)element;
		
		
		String text=getSelectedText(false,f);
		if(text!=null){
			ItemUtils.storeValue(-2,f.scope+f.name,f.name, text, false, canvas.engine);
			//block other values
			int index;
			// Clears the entries previously stored for every option before writing only the
			// current selection as "_name__index" keys.
			for(int i=0;i<f.values.length;i++){
				index = ArrayUtils.indexOf(canvas.engine.hrefs,"_"+f.name+"__"+i);
				if(index>=0){
					canvas.engine.hrefs[index]=null;
					canvas.engine.titles[index]=null;
				}
			}
			
			for(int i=0;i<f.selectedIndices.length;i++){
				index = f.selectedIndices[i]; 

				String value = f.values.length>index && !ArrayUtils.isEmpty(f.values[index]) ? f.values[index] : f.labels[index];
				ItemUtils.storeValue(f.scope,"_"+f.name+"__"+index, f.name, value, false, canvas.engine);
			}

		}
	}
	
	
	
	
	
	public boolean showChoice(InputField item, MainCanvas canvas) {
		ChoiceData source=(ChoiceData)item;
		
		if(!source.active) return false;
 	
		if(multiSelect!=source.multiSelect){
			this.createList(source.multiSelect);
		}
		int idx;
		// Rebuild the entries only for a different source. The same source keeps its list and only
		// its selection is reapplied.
		if(lastSource==null || lastSource!=source){
			list.deleteAll();		
			for(int i=0;i<source.values.length;i++){
				String labelText=source.values[i];
				if(!ArrayUtils.isEmpty(source.labels[i]))
					labelText=source.labels[i];
				list.append(labelText, null);
						
			}
		}
		
		for(int i=0;i<source.selectedIndices.length;i++){
			idx = source.selectedIndices[i];
			
			list.setSelectedIndex(idx,true);
		}
		
		screen=canvas;
		lastSource=source;
		AppState.ScreenFlags.setCurrent(list);
		return true;
	}



	public void commandAction(Command cmd, Displayable d) {
		if(cmd!=null){
			int[] indices =new int[0];
			String text="";
			String sep="";
			for(int i=0;i<lastSource.values.length;i++){
				if(list.isSelected(i)){
					indices = ArrayUtils.appendInt(indices, i);
					text=text+sep+lastSource.values[i];
					sep=";";
				}
			}
			// An empty choice falls back to the first entry, matching setSelectedText.
			if(indices.length<=0){
				indices = new int[]{0};
			}
			
			lastSource.selectedIndices = indices;
			
			// The value text is re-parsed into selectedIndices, so options whose value does not
			// match their own text are dropped.
			setSelectedText(lastSource, text);
			
			AppState.ScreenFlags.setCurrent(screen);	
			screen.repaint();
		} 
	}
}
