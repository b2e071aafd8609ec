/*
 * Builds an EditField from a parsed tag's attributes, taking the initial text from either the 'v'
 * attribute or a resolved condition. The numeric and password flags are mapped to TextField
 * constraints. A requested size in characters is turned into both the pixel bounds and a column
 * count, and both use the width of 'm' in a small system font.
 */
package com.zalvodor.m.layout;

import com.zalvodor.elements.EditField;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public class TextInputFactory {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static Element createTextInput(Params p, Flow flow,Page page) {

		String id = null, val = ""; int size = -1, max=0,format=0;
		String cond = null;
		boolean numeric=false, password= false;
		boolean editable = true;

		// auslesen
		int i = 0;
		while (i < p.keys.length) {
			// Both 'a' and 'd' set editable, 'd' inverted, so whichever appears later in the keys
			// wins.
			char name = p.keys[i].charAt(0);
			switch (name) {
			case 'i':
				id = p.values[i];
				break;
			case 'v':
				val = p.values[i];
				break;
			case 's':
				size = TextUtil.parseIntOr(p.values[i], size);
				break;
			case 'm':
				max = TextUtil.parseIntOr(p.values[i], max);
				break;
			case 'f':
				format = TextUtil.parseIntOr(p.values[i], format);				
				break;
			case 'n':
				numeric = TextUtil.isTrueString(p.values[i]);
				break;
			case 'p':
				password = TextUtil.isTrueString(p.values[i]);
				break;
			case 'a': //alwaysInput
				editable = TextUtil.isTrueString(p.values[i]);
				break;
			case 'o': //condition
				cond = p.values[i];
				break;
			case 'd':
				editable = !TextUtil.isTrueString(p.values[i]);
				break;
			}
			i++;
		}
		
		if (id == null) 
			return null;
		
		// The condition has the form "x|expression" like the checkbox one; an unresolved value
		// becomes an empty string rather than null.
		if (cond != null){ //read val
			int separator = cond.indexOf('|');
			char ch = cond.substring(0,separator).charAt(0);
			String expression = cond.substring(separator+1);
			val = ConditionTags.resolveValue(ch, expression,true,flow,page);
			if (val==null)
				val="";
		}
		
		// Numeric replaces ANY with DECIMAL, and password is OR-ed on as a flag, so both can apply
		// at once.
		int constraints = TextField.ANY;
		if (numeric) constraints = TextField.DECIMAL;
		if (password)
			constraints = constraints | TextField.PASSWORD;
		
		return new EditField(getBounds(size,flow),val,id,computeColumns(size, flow.width),max,format,constraints,editable,password,flow.scope, (ChoiceBase) com.zalvodor.m.layout.PageLoader.findHandler(ChoiceBase.TYPE_ID));	
	}
	
	public static int[] getBounds(int size, Flow flow) {
		// Without a size the field fills the rest of the line; with one it is (m-width + 1) *
		// (size + 1) + 4 pixels wide, e.g. m-width 6 and size 10 give 7 * 11 + 4 = 81.
		int h = font.getHeight() + 4;
	    int w = flow.width - 2 - flow.x + flow.leftMargin;
		if (size > 0)
			w = (font.charWidth('m') + 1) * (size+1) + 4;
		return PageLoader.computeBounds(w, h, flow);

	}
	
	/**
	 * A requested size that fits the width is kept; otherwise columns are counted by starting at
	 * charwidth + 8 and adding charwidth + 1 per column, e.g. charwidth 6 and width 30 step
	 * through 14, 21, 28, 35 and return 4, and a width at or below charwidth + 8 returns 1.
	 */
	public static int computeColumns(int size, int width) {
		int charwidth = font.charWidth('m');
		if (size > 0)
			if ((charwidth + 1) * (size+1) + 4 < width)
				return size; // no conversion
		int counter = 1;
		int sums = charwidth + 8;
		while (sums < width) {
			sums = sums + charwidth + 1;
			counter++;
		}
		return counter;
	}
	
	
}
