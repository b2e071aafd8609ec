/*
 * Turns a parsed tag's attributes into a LabelItem that shows one of two images, picking the image
 * pair by whether a group is given. The checked state comes from the 'c' attribute, or from a
 * condition resolved through ConditionTags when one is given. With no label text, the item is
 * returned for the caller to place. With text, the item is added to the flow here and followed by
 * an image item that carries the text and a MatchTask for the same id; null is then returned so
 * the caller adds nothing more.
 */
package com.zalvodor.m.layout;

import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.LabelItem;
import com.zalvodor.gui.render.CheckBoxRenderer;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.core.source.impl.MatchTask;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class CheckboxFactory {
	
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static Element createCheckbox(Params p, Flow flow,Page page) {

		String id = null, name = null, value = "", text = null, val="";
		boolean selected =false;		
		boolean disabled = false;
		String cond = null;
		String group = "";
		int r = -1;
		
		// auslesen
		for (int i=0;i < p.keys.length;i++) {
			// Only the first character of each key is looked at, so any key starting with 'i' sets
			// the id; unknown keys are ignored and a repeated key overwrites the earlier value.
			char key = p.keys[i].charAt(0);
			switch (key) {
			case 'i':
				id = p.values[i];
				break;
			case 'n':
				name = p.values[i];
				break;
			case 't': //label
				text = p.values[i];
				break;
			case 'g': //gruppe
				group =  p.values[i];
				break;
			case 'c': //selected
				selected= TextUtil.isTrueString(p.values[i]);
				break;
			case 'd':
				disabled = TextUtil.isTrueString(p.values[i]);
				break;
			case 'o': //condition
				cond = p.values[i];
				break;
			case 'p':
				value = p.values[i];
				break;
			case 'r':
				r = TextUtil.parseIntOr(p.values[i], r);
				break;
			}
		}
		
		// An id is required; without one no element is produced.
		if (id == null) 
			return null;
		
//read val
		if (cond != null){
			// The condition has the form "x|expression": the single character before '|' picks how
			// ConditionTags resolves the expression after it, e.g. "a|foo" gives ch 'a' and val
			// "foo".
			int separator = cond.indexOf('|');
			char ch = cond.substring(0,separator).charAt(0);
			val = cond.substring(separator+1);
			val = ConditionTags.resolveValue(ch, val,true,flow,page);
			// A resolved condition overrides any 'c' attribute: null or the exact strings "null"
			// or "false" leave the box unchecked, while anything else, including an empty string,
			// checks it.
			if (val==null || val.compareTo("null")==0 || val.compareTo("false")==0)
				selected=false;
			else selected=true;
		}
		Image image, image2;
		int imageId, imageId2;
		// A grouped item falls back to its own id as the value, a single item to "1", so a
		// submitted value is never empty.
		if (group.length()>0){
			imageId = 20;
			imageId2 = 19;
			image = Resources.getImage(imageId);
			image2 = Resources.getImage(imageId2);
			if (value.length()<=0)
				value = id;
		}else{
			imageId = 18;
			imageId2 = 17;
			image = Resources.getImage(imageId);
			image2 = Resources.getImage(imageId2);
			if (value.length()<=0)
				value = "1";
		}
		
		
		//checkbox: 18,17,20,19
		LabelItem item = new LabelItem(getImageBounds(image, image2, flow), id, name,group,selected,value, disabled,image,image2,imageId,imageId2,flow.scope,r, (CheckBoxRenderer)PageLoader.findHandler( CheckBoxRenderer.TYPE_ID));
		
		
		// Blank text is judged by TextUtil.isBlank.
		if (TextUtil.isBlank(text))
			return item; //without text = single item
		
		//with text... store as layout, the label follows as a player
		PageLoader.addElement(flow, item);
		// The label starts one pixel right of the checkbox width and gets a leading space.
		MenuBuilder.layoutMenuItem(flow, ItemUtils.createImageItem(flow, Resources.getImage(45), 45, -1,
				" "+text, new MatchTask(id), flow.font, 0, -2, flow.x,
				flow.y, flow.width, false, false,PageLoader.textRenderer,item.owner.getWidth(item)+1));
		flow.startLine(2);
		return null;
	}
	
	
	/**
	 * Only the first image's size is measured; the second image is assumed to share it.
	 */
	public static int[] getImageBounds(Image image, Image image2, Flow flow) {
		int h = image.getHeight();
	    int w = image.getWidth();
		return PageLoader.computeBounds(w, h, flow);
	}
	
}
