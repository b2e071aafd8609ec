package com.zalvodor.core.tags.image;

import com.zalvodor.app.command.KeyHandler;
import com.zalvodor.ui.task.DisplayController;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.TextInputFactory;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.tags.node.InputField;
import com.zalvodor.elements.EditField;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.m.util.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Renders a single-line text field as a rounded box and hands editing to a full-screen TextBox;
 * only fields with editable set can be edited.
 */
public class ChoiceBase extends com.zalvodor.gui.render.RectHandler implements com.zalvodor.gui.render.Toggleable
{
	public static final int TYPE_ID=5;

	public int getFieldKind() {
		return TYPE_ID;
	}

	public void paint(Element h, Graphics g,int shiftX,int shiftY,MainCanvas canvas) {
		EditField field = (EditField) h;
		
		Font oldFont=g.getFont();
		
		int x = field.sizes[0] + shiftX;
		int y = field.sizes[1] + shiftY;

		int width=getPreferredWidth(h);
		int height=getItemHeight(h);
		
		int roundedEdgesSize=10;
		
		g.setFont(TextInputFactory.font);
		
		if(!field.editable)
			g.setColor(0xFFFFFF);
		else g.setColor(PageListRenderer.itemColor);
			
		g.fillRoundRect(x, y, width, height, roundedEdgesSize, roundedEdgesSize);

		
		g.setGrayScale(0);
		g.drawRoundRect(x, y, width, height, roundedEdgesSize, roundedEdgesSize);
		
		
		// displayText is the cached, truncated display text; it is rebuilt here only when
		// null, so setText and showTextBox clear it.
		if(field.displayText==null)
			field.displayText=this.truncateText(field,TextInputFactory.font);

		String text=field.displayText;
		// The mask follows the truncated display text, as the full text of a long
		// password can draw wider than the box.
		if(field.password)
		{
			// Fill the text with the password character
			text = "";
			for (int i = 0; i < field.displayText.length(); i++) {
				text = text + '*';
			}
		}

		if(!field.enabled)
			ItemUtils.fillDotGrid(g,x+2,y+1,x+width,y+height+1,4);
		g.drawString(text,x+2+width/2,y+2, Graphics.TOP|Graphics.HCENTER);

		g.setFont(oldFont);
	}
	
	public String truncateText(EditField field,Font font)
	{
		// Stops at the first character that pushes the width past the box width less 6 px. If that
		// happens at i=10, the first 7 characters plus "..." are returned; at i<=3 the text is cut
		// with no ellipsis.
		int maxWidth=field.sizes[2]-field.sizes[0]-6;
		
		int width=0;
		for(int i=0;i<field.text.length();i++)
		{
			width+=font.charWidth(field.text.charAt(i));
			if(width>maxWidth)
			{
				return field.text.substring(0,i>3?i-3:i)+(i>3?"...":"");
			}
		}
		
		return field.text;
	}

	/**
	 * Field order must match deserialize exactly; booleans are written as 1/0 ints.
	 */
	public byte[] serialize(Element h)
	{
		EditField field=(EditField)h;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);
		
		ByteCodec.writeIntArray(field.sizes, dos);
		ByteCodec.writeString(field.text, dos);
		ByteCodec.writeInt(field.columns, dos);
		ByteCodec.writeInt(field.maxChars, dos);
		ByteCodec.writeInt(field.editable?1:0, dos);
		ByteCodec.writeInt(field.constraints, dos);
		ByteCodec.writeString(field.title, dos);
		ByteCodec.writeInt(field.password?1:0, dos);
		ByteCodec.writeInt(field.scope, dos);
		ByteCodec.writeInt(field.minChars, dos);
		
		return baos.toByteArray();
	}
	
	public Element deserialize(byte[] data, Page page) 
	{
	
		ByteArrayInputStream bais=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bais);

		int[] bounds=ByteCodec.readIntArray(dis);
		String text=ByteCodec.readString(dis);
		int columns=ByteCodec.readInt(dis);
		int maxChars=ByteCodec.readInt(dis);
		int editable=ByteCodec.readInt(dis);
		int constraints=ByteCodec.readInt(dis);
		String title=ByteCodec.readString(dis);
		int password=ByteCodec.readInt(dis);
		int inputType=ByteCodec.readInt(dis);
		int minLength=ByteCodec.readInt(dis);
		
		// Constructor argument order differs from the stream order, so match by name when changing
		// either side.
		return new EditField(bounds,text,title,columns,maxChars,minLength,constraints,editable==1,password==1,inputType,this);

	}

	public String getText(boolean upperCase,Linked host) {
		EditField field=(EditField)host;
		return field.title;
	}

	public String getValue(boolean upperCase,Linked host) {
		EditField field=(EditField)host;
		return field.text;
	}

	/**
	 * A null value becomes "" and the text is cut to field.maxChars characters. TextBox rejects
	 * initial text longer than its maximum size, which is the same maxChars value.
	 */
	public void setValue(Linked host,String text)
	{
		EditField field=(EditField)host;
		field.text=text;
		if(field.text==null)
			field.text="";
		if(field.text.length()>field.maxChars) { // Limit the text to max chars
			field.text=field.text.substring(0, field.maxChars);
		}	
		
		field.displayText=null;
	}

	public boolean onPointerPressed(Element h,int x,int y,MainCanvas canvas,int mode)
	{
		return this.showTextBox((EditField)h,canvas);
	}
	
	public boolean onKeyPressed(Element h, int key,MainCanvas canvas) {
		EditField field=(EditField)h;

		// navigation keys leave the field, every other key opens the editor
		if (key == KeyCodes.codes[1] || key == KeyHandler.keyCodes[1] ||
				key == KeyCodes.codes[2] || key == KeyHandler.keyCodes[2] ||
				key == KeyCodes.codes[3] || key == KeyHandler.keyCodes[3] ||
				key == KeyCodes.codes[7] || key == KeyHandler.keyCodes[7] ||
				key == KeyCodes.codes[4] || key == KeyHandler.keyCodes[4]
		        ) { 
			return false;
		}
		
		
		return this.showTextBox(field,canvas);
	}
	
	public boolean showTextBox(EditField field,MainCanvas canvas)
	{
		AppState appState=AppState.instance;
		
		String value=field.text;
		// rows is passed to TextBox as its constraints. TextField.PASSWORD is the MIDP PASSWORD
		// modifier, and the equality test matches it only when no other bits are set.
		if(field.constraints==TextField.PASSWORD) // a password input starts empty
			value="";
			
		if(field.editable)
		{

			TextBox tb = new TextBox(Resources.getString(Resources.titleKey), value, field.maxChars, field.constraints);
			tb.addCommand(appState.actionCommand);
			tb.addCommand(appState.backCommand);
			DisplayController screen=new DisplayController(tb,canvas,canvas,true,field);
			appState.showPage(screen,canvas);
			field.displayText=null;
			
			return true;
		}
		
		// Fields without editable never open the editor, and the key or tap is reported as not
		// consumed.
		return false;
		
	}
	

	public void applyEditorResult(Element h, MainCanvas canvas) {
		EditField field = (EditField) h;

		String txt = ItemUtils.getStoredValue(field.scope,
				field.title, canvas.page);
		// A null stored value leaves the current text unchanged.
		if (txt != null) {
			this.setValue(field, txt);
		}
	}

	public void saveEditorValue(Element h, MainCanvas canvas) {
		EditField field = (EditField) h;

		field.displayText = null;

		String value = this.getValue(true, field);
		if (value != null) {
			ItemUtils.storeValue(field.scope,
					field.title, null, value, false, canvas.page);
		}
	}

	
	
	/**
	 * Marks a field whose input was rejected; the canvas is repainted so the field shows its
	 * current text before the error alert appears.
	 */
	public void showError(Element h, MainCanvas canvas) {
		canvas.repaint();
	}
	
	// ElementRenderer names
	public int getTypeId() { return getFieldKind(); }
	public int getPreferredWidth(Element h) { return getWidth(h); }
	public int getItemHeight(Element h) { return getHeight(h); }
	public boolean onPointerEvent(Element h,int x,int y,MainCanvas canvas,int mode) { return onPointerPressed(h, x, y, canvas, mode); }
	public boolean onKey(Element h, int key,MainCanvas canvas) { return onKeyPressed(h, key, canvas); }
	public void onAttach(Element h, MainCanvas canvas) { applyEditorResult(h, canvas); }
	public void onDetach(Element h, MainCanvas canvas) { saveEditorValue(h, canvas); }

}
