/*
 * Shows a choice element in one reusable system List and writes the picks back into the element
 * and into the page's stored values. bind restores a stored selection through setSelectedText, and
 * showTextBox fills the list from the element's options, marks its selected indices and shows the
 * list. commandAction then copies the list's marks back into the element and returns to the saved
 * canvas. unbind and getSelectedText(true) both go through saveSelection, which stores the joined
 * value text under scope -2 and each selected option under the element's own scope. toBytes and
 * fromBytes handle the element's fields in one fixed order.
 */
package com.zalvodor.core.tags.image;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.EditField;
import com.zalvodor.core.tags.node.InputField;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.elements.Linked;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Edits a com.zalvodor.elements.ChoiceItem through a system List screen. The list is reused, and
 * is rebuilt only when the selection mode or the source element changes.
 */
public class ChoiceItem extends ChoiceBase implements CommandListener {
	
	/**
	 * Type id returned by getItemType and getTypeId; it is public and not final, so reassigning it
	 * changes the id reported by every instance.
	 */
	public static int TYPE=9;
 
	/**
	 * One command serves both as a list command and as the list's select command, so picking an
	 * entry reaches commandAction the same way as choosing the command.
	 */
	Command selectCommand;
	public List list=null;
	
	/**
	 * Mode of the current list; showTextBox compares it with the element's multiple flag to decide
	 * whether a new list must be built.
	 */
	public boolean multiSelect = false;
	/**
	 * Element whose options the list currently holds; commandAction writes the result into it, and
	 * a different element makes showTextBox rebuild the entries.
	 */
	public com.zalvodor.elements.ChoiceItem lastSource = null;
	/**
	 * Canvas that commandAction returns to, and the page source that saveSelection uses when
	 * getSelectedText is called with store set.
	 */
	public MainCanvas screen = null;
	
	public int getItemType(){
		return TYPE;
	}

	
	/**
	 * Builds an exclusive list up front, so list is never null when showTextBox first runs.
	 */
	public ChoiceItem(){
		createList(false);
		
	}

	/**
	 * A List's choice type is fixed when it is constructed, so a mode change needs a new List; a
	 * fresh command is created and this object is registered as its listener each time.
	 */
	private void createList(boolean multiSelect){
		  selectCommand =new Command(Resources.getString(Resources.SELECT), Command.ITEM, 1);
		  this.multiSelect = multiSelect;
		  
		  list=null;
		  list=new List(Resources.getString(Resources.LIST_TITLE),multiSelect?List.MULTIPLE:List.EXCLUSIVE);
		  
          list.addCommand(selectCommand);
          list.setSelectCommand(selectCommand);
          
          list.setCommandListener(this);
	}
	
	/**
	 * The lookup key is the int scope concatenated with the title, so scope 3 and title "c" give
	 * "3c", the key saveSelection writes. With nothing stored, the element keeps the selection it
	 * already has.
	 */
	public void bind(Element element, MainCanvas canvas) {
		com.zalvodor.elements.ChoiceItem choice=(com.zalvodor.elements.ChoiceItem)element;
		
		String text=ItemUtils.getStoredValue(-2,choice.scope+choice.title, canvas.page);

		if(text!=null){			
			setSelectedText(choice,text);
		}
		this.screen = canvas;
	}

	
	
	/**
	 * Field order is sizes, option values, option texts, selected indices, multiple as 1 or 0,
	 * columns, enabled, title, scope; fromBytes reads in exactly this order.
	 */
	public byte[] toBytes(Element element) {
		com.zalvodor.elements.ChoiceItem choice=(com.zalvodor.elements.ChoiceItem)element;
    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	DataOutputStream dos=new DataOutputStream(baos);
    	 
    	ByteCodec.writeIntArray(choice.sizes, dos);

    	ByteCodec.writeStringArray(choice.optionValues, dos);
    	ByteCodec.writeStringArray(choice.optionTexts, dos);
    	
    	ByteCodec.writeIntArray(choice.selectedIndices, dos);

    	ByteCodec.writeInt(choice.multiple?1:0,dos);
    	 
    	ByteCodec.writeInt(choice.columns,dos);
    	
    	ByteCodec.writeBoolean(choice.enabled, dos);
    	
    	ByteCodec.writeString(choice.title, dos);
    	ByteCodec.writeInt(choice.scope,dos);
    	     	
    	return baos.toByteArray();
	}
	
	/**
	 * The first selected index is also passed separately, so the stored index array must hold at
	 * least one entry.
	 */
	public Element fromBytes(byte[] data, Page page){
    	ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);
    	    
    	int[] bounds=ByteCodec.readIntArray(dis);
    	
    	String[] labels=ByteCodec.readStringArray(dis);
    	String[] values=ByteCodec.readStringArray(dis);

    	
    	int[] selectedIndices=ByteCodec.readIntArray(dis);
    	
    	// Only the value 1 reads as true; any other int reads as false.
    	boolean multiSelect = ByteCodec.readInt(dis)==1;
    	
    	int columns = ByteCodec.readInt(dis);
    	
    	boolean enabled=ByteCodec.readBoolean(dis);
    	
    	String name = ByteCodec.readString(dis);
    	
    	// The last int is the scope that toBytes wrote last.
    	int inputType = ByteCodec.readInt(dis);
    	
    
    	return new com.zalvodor.elements.ChoiceItem(bounds,labels,values,multiSelect,selectedIndices,selectedIndices[0],name,columns,enabled,inputType,this);
	}
	
	/**
	 * With store set, the selection is saved through saveSelection using the bound canvas and null
	 * is returned. Otherwise each selected option is joined with ';', taking its value when
	 * present and non-empty and its text otherwise. Example: values {"a","","c"}, texts
	 * {"A","B","C"} and indices {0,1} give "a;B".
	 */
	public String getSelectedText(boolean store,Linked item) {
		com.zalvodor.elements.ChoiceItem choice=(com.zalvodor.elements.ChoiceItem)item;
		
		StringBuffer sb=new StringBuffer();
		int index;
		
		if(store){
			this.saveSelection(choice, screen);
			return null;
		} else {

		
			for(int i=0;i<choice.selectedIndices.length;i++){
				if(i>0)sb.append(';');
				index = choice.selectedIndices[i];
				// The length check covers optionValues being shorter than optionTexts; optionTexts
				// is indexed without a check.
				sb.append(choice.optionValues.length>index && !ArrayUtils.isEmpty(choice.optionValues[index]) ? choice.optionValues[index] : choice.optionTexts[index]);
		
				
			}
			

		}
		return sb.toString();
	}
	

	
	public void setSelectedText(Linked item, String text) {
		 com.zalvodor.elements.ChoiceItem choice=(com.zalvodor.elements.ChoiceItem)item;
		 
		 // Text is matched against optionValues, not optionTexts. Unknown parts are skipped, and if nothing
		 // matches the first entry is selected.
		 String[] strs = ArrayUtils.split(text, ';');
		 int index;
		 // Reset first, so only parts of the new text end up selected.
		 choice.selectedIndices = new int[0];
		 for(int i=0;i<strs.length;i++){
			 index = ArrayUtils.indexOf(choice.optionValues, strs[i]);
			 if(index>=0)
				 choice.selectedIndices = ArrayUtils.appendInt(choice.selectedIndices, index);
		 }

		 if(choice.selectedIndices.length<=0){
			 choice.selectedIndices=new int[]{0};
		 }
		 index = choice.selectedIndices[0];
		 // Display text follows the first selected index: its option text, or its value when the
		 // text is empty, or "" when the index lies beyond optionTexts.
		 choice.text=choice.optionTexts.length>index ? (!ArrayUtils.isEmpty(choice.optionTexts[index]) ? choice.optionTexts[index] : choice.optionValues[index]) : "";
		
	     choice.displayText=null;
	}

	
	/**
	 * Saves before forgetting the canvas; clearing lastSource also makes the next showTextBox
	 * rebuild the list entries.
	 */
	public void unbind(Element element, MainCanvas canvas) {
		
		this.saveSelection(element,canvas);
		
		this.screen=null;
		this.lastSource=null;
	}

	/**
	 * Writes the joined text under scope -2 with the key bind reads, blanks the key and name of
	 * each "_title__i" entry for every option index, then stores one entry per selected index
	 * under the element's scope. Example: title "c" with indices {1}: "_c__0" and "_c__1" are
	 * blanked, and since blanked keys are skipped by lookup, a new "_c__1" entry is appended.
	 */
	private void saveSelection(Element element, MainCanvas canvas){
		com.zalvodor.elements.ChoiceItem choice=(com.zalvodor.elements.ChoiceItem)element;
		
		
		String text=getSelectedText(false,choice);
		if(text!=null){
			ItemUtils.storeValue(-2,choice.scope+choice.title,choice.title, text, false, canvas.page);
			//block other values
			int index;
			for(int i=0;i<choice.optionValues.length;i++){
				index = ArrayUtils.indexOf(canvas.page.storedKeys,"_"+choice.title+"__"+i);
				if(index>=0){
					canvas.page.storedKeys[index]=null;
					canvas.page.storedNames[index]=null;
				}
			}
			
			for(int i=0;i<choice.selectedIndices.length;i++){
				index = choice.selectedIndices[i]; 

				// Same value-or-text fallback as getSelectedText.
				String value = choice.optionValues.length>index && !ArrayUtils.isEmpty(choice.optionValues[index]) ? choice.optionValues[index] : choice.optionTexts[index];
				ItemUtils.storeValue(choice.scope,"_"+choice.title+"__"+index, choice.title, value, false, canvas.page);
			}

		}
	}
	
	
	
	
	
	/**
	 * A disabled element returns false and shows nothing; otherwise the list is prepared and
	 * shown, true is returned, and the result arrives later in commandAction.
	 */
	public boolean showTextBox(EditField item, MainCanvas canvas) {
		com.zalvodor.elements.ChoiceItem source=(com.zalvodor.elements.ChoiceItem)item;
		
		if(!source.enabled) return false;
 	
		if(multiSelect!=source.multiple){
			this.createList(source.multiple);
		}
		int idx;
		// Entries are rebuilt only for a different element; for the same element the existing
		// labels stay and only the marks are set.
		if(lastSource==null || lastSource!=source){
			list.deleteAll();		
			for(int i=0;i<source.optionValues.length;i++){
				// Each label is the option text, falling back to the value when the text is empty.
				String labelText=source.optionValues[i];
				if(!ArrayUtils.isEmpty(source.optionTexts[i]))
					labelText=source.optionTexts[i];
				list.append(labelText, null);
						
			}
		}
		
		// In an exclusive list, marking one index unselects the others.
		for(int i=0;i<source.selectedIndices.length;i++){
			idx = source.selectedIndices[i];
			
			list.setSelectedIndex(idx,true);
		}
		
		screen=canvas;
		lastSource=source;
		AppState.instance.showDisplayable(list);
		return true;
	}



	/**
	 * Needs lastSource set by showTextBox. Each marked entry, in order, adds its index and its
	 * value to a ';'-joined text; with none marked, index 0 is used. Example: marks on 0 and 2
	 * give indices {0,2} and text "v0;v2". Control then goes back to the saved canvas, which is
	 * repainted.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if(cmd!=null){
			int[] indices =new int[0];
			String text="";
			String sep="";
			for(int i=0;i<lastSource.optionValues.length;i++){
				if(list.isSelected(i)){
					indices = ArrayUtils.appendInt(indices, i);
					text=text+sep+lastSource.optionValues[i];
					sep=";";
				}
			}
			if(indices.length<=0){
				indices = new int[]{0};
			}
			
			lastSource.selectedIndices = indices;
			
			// The value text is re-parsed into codes, so options whose value does not
			// match their own text are dropped; the picked indices and text are set again after it.
			setSelectedText(lastSource, text);
			lastSource.selectedIndices = indices;
			lastSource.text = !ArrayUtils.isEmpty(lastSource.optionTexts[indices[0]]) ? lastSource.optionTexts[indices[0]] : lastSource.optionValues[indices[0]];
			
			AppState.instance.showDisplayable(screen);	
			screen.repaint();
		} 
	}

	// ElementRenderer and Toggleable names
	public int getTypeId(){ return getItemType(); }
	/**
	 * These forward the interface names to the methods above, so both names behave the same.
	 */
	public void onAttach(Element element, MainCanvas canvas) { bind(element, canvas); }
	public byte[] serialize(Element element) { return toBytes(element); }
	public Element deserialize(byte[] data, Page page){ return fromBytes(data, page); }
	public String getValue(boolean store,Linked item) { return getSelectedText(store, item); }
	public void setValue(Linked item, String text) { setSelectedText(item, text); }
	public void onDetach(Element element, MainCanvas canvas) { unbind(element, canvas); }
}
