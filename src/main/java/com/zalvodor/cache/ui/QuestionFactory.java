/*
 * Handles question markup tags while a page is laid out. createQuestion builds a QuestionData and
 * links it to the flow by appending QUESTION_KEY to flow.spans and the struct to flow.values at
 * the same position. applyAnswerData and addHint later find the struct through getQuestionData and
 * append entries tied to a preceding selectable item. showQuestion consumes the marker and builds
 * a menu item carrying a SessionTask.
 */
package com.zalvodor.cache.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Spacer;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.m.task.SessionTask;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

/** 
 * Processes question-related markup tags and assembles layout structures */
public class QuestionFactory {

	/**
	 * Marker kept in flow.spans; its position there is also the struct's index in flow.values.
	 */
	public static int QUESTION_KEY=300;
	public static Font TITLE_FONT=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	/**question block, attributes: i (id), t (title), p (points), d/display, dt/displaytype, r (random)
*/
	public static Element createQuestion(Params tag, Flow flow, Page page){
		
		////parmas
		String id=null,title="";
		int points=10;
		char displayType='l';
		String display=null;
		boolean random = false;
		
		//subtree
		for(int a=0;a<tag.keys.length;a++){
			
			String key=tag.keys[a];
			// Most keys are matched by their first letter only, so any key starting with i, t, p
			// or r counts; c2 stays '0' for one-letter keys.
			char c=key.charAt(0);
			char c2='0';
			if(key.length()>1) c2=key.charAt(1);
			
			if(c=='i')
				id=tag.values[a];
			else if(c=='t')
				title=tag.values[a];
			else if(c=='p')
				points=TextUtil.parseIntOr(tag.values[a], points);
			else if((c=='d' && key.length()==2 && c2=='i') || tag.keys[a].compareTo("display")==0)
				display=tag.values[a];
			else if((c=='d' && key.length()==2 && c2=='t') || tag.keys[a].compareTo("displaytype")==0)
				displayType=tag.values[a].charAt(0);
			else if(c=='r')
				random=TextUtil.isTrueString(tag.values[a]);			
		}
		
		//test
		if(id==null)
			return null;
		
		try {
			QuizStore.registerKey(id, page, points, title);
		} catch (Exception e) {
			// A failed registration is only printed; the struct is still built and added.
			e.printStackTrace();
		}
		
		QuestionData struct=new QuestionData();
		struct.questionId=id;
		struct.points=points;
		struct.displayName=display;
		struct.label=title;
		struct.displayType=displayType;
		
		flow.spans=TextUtil.appendInt(flow.spans, QUESTION_KEY);
		flow.values=TextUtil.appendObject(flow.values, struct);
		
		if(random){
			TableBuilder.layoutTable(flow, page, "que", true);
			// A random question is laid out at once and shown with null args, so no new line is
			// started.
			return showQuestion(null, flow, page);
		}
		else
			return null;			
	}
	public static Element createRandom(Params tag,Flow f,Page page){
		TableBuilder.layoutTable(f, page, "rnd",false);		
		return null;
	}
	public static Element showQuestion(Params args,Flow flow,Page page){
		
		QuestionData struct=getQuestionData(flow);
		int index=TextUtil.indexOfInt(flow.spans,QUESTION_KEY);
		if(index<0)
			return null;
		else
			flow.spans[index]=-1;
		SessionTask action=new SessionTask(struct);

		String fs=null;
		// For type 'w', the display name becomes the menu text and is cleared so the fallback
		// below applies. Example: displayName "Go" gives fs "Go", and the item gets "302" with
		// type 'l'.
		if(struct.displayType=='w'){
			fs=struct.displayName;
			struct.displayName=null;
		}
		
		if(fs==null)
			fs=Resources.getString(Resources.DEFAULT_TEXT_KEY);
		if(struct.displayName==null){
			struct.displayName="302";
			struct.displayType='l';
		}
		
		//new line
		if(args!=null)
			flow.startLine(1);
		
		
		return MenuBuilder.createMenuItem (null, 
				"q", 
				"", 
				"",
				fs, 
				struct.displayName, 
				struct.displayType+"", 
				-1, -1, flow , page, action,0);
	}
	public static QuestionData getQuestionData(Flow flow) {
		try{
			int index= TextUtil.indexOfInt(flow.spans,QUESTION_KEY);
			if(index<0)
				return null;					
			// Only the first QUESTION_KEY marker is used; a wrong type in values is logged and
			// yields null.
			return (QuestionData) flow.values[index];
		}catch(Exception e){
			
			TextUtil.logError(e, "getQuestionStruct");
			
			return null;
		}
	}
	public static Element applyAnswerData(Params tag,Flow flow,Page page){
		String answer=null,source="";int points=2;
		for(int b=0;b<tag.keys.length;b++){
		
			char c=tag.keys[b].charAt(0);
			if(c=='a')
				answer=tag.values[b];
			else if(c=='s')
				source=tag.values[b];
			else if(c=='p')
				points=TextUtil.parseIntOr(tag.values[b],points);
			
		}
		// source starts as "", so only a missing 'a' or an explicit null value aborts.
		if(source==null || answer==null)
			return null;
		
		QuestionData struct=QuestionFactory.getQuestionData(flow);
		if(struct==null)
			return null;
		
		// The answer is tied to the nearest selectable item before it; if there is none, nothing
		// is recorded.
		int slot=findLastSlot(flow);
		if(slot<0)
			return null;
		
		struct.sourceTexts=TextUtil.appendString(struct.sourceTexts, source);
		struct.answerTexts=TextUtil.appendString(struct.answerTexts, answer);
		struct.answerPoints=TextUtil.appendInt(struct.answerPoints,points);
		struct.answerIndexes=TextUtil.appendInt(struct.answerIndexes,slot);
		
		struct.selectionIndexes=TextUtil.appendInt(struct.selectionIndexes, -1);
		
		PageLoader.appendElement(flow, null);
		return null;
	}
	/**
	 * Walks back from the end, with index counting steps. Example: with five items where only item
	 * 3 is selectable, item 4 fails, index becomes 2 and 3 is returned. An empty list returns -1.
	 */
	public static int findLastSlot(Flow flow){
		
		//determine index of preceeding node
		int index=1;
		while (flow.items.length - index >= 0 && !ItemUtils.isSelectable(flow.items[flow.items.length - index])) index++;
		if (flow.items.length - index < 0) return -1;		
		return flow.items.length - index;
		
	}	
	public static Element addHint(Params tag, Flow flow, Page page){
		
		String hintText=null;
		int points=1;
		for(int b=0;b<tag.keys.length;b++){
			
			char c=tag.keys[b].charAt(0);
			if(c=='t')
				hintText=tag.values[b];
			else if(c=='p')
				points=TextUtil.parseIntOr(tag.values[b],points);
				
		}
		if(hintText==null)
			return null;
		
		QuestionData struct=QuestionFactory.getQuestionData(flow);
		if(struct==null)
			return null;
		
		// Assumes items is non-empty; an empty array makes itemIndex -1 and the first lookup fails.
		int slot=-1,itemIndex=flow.items.length-1;
		
		//search for slot definition
		
		//last item
		if(ItemUtils.isSelectable(flow.items[itemIndex]))
			slot=itemIndex;
		else if(!isBlankItem(flow.items[itemIndex])){
			// The walk passes over null and other non-blank items, and a blank spacer stops it. A
			// hint placed after a blank gets slot -1, as does one whose last item is blank.
			itemIndex--;
			while(itemIndex >= 0 && !isBlankItem(flow.items[itemIndex]) && (flow.items[itemIndex]==null || !ItemUtils.isSelectable(flow.items[itemIndex])))
				itemIndex--;
			
			if(itemIndex >= 0 && ItemUtils.isSelectable(flow.items[itemIndex]))
				slot=itemIndex;
		}
		
		//store data 		
		struct.hintTexts=TextUtil.appendString(struct.hintTexts, hintText);
		struct.hintPoints=TextUtil.appendInt(struct.hintPoints,points);
		struct.slotIndex=TextUtil.appendInt(struct.slotIndex,slot);
		
		struct.secondaryIndex=TextUtil.appendInt(struct.secondaryIndex,-1);
		struct.claimed=TextUtil.appendInt(struct.claimed,0);
		
		PageLoader.appendElement(flow, null);
		return null;
	}
	/**
	 * Blank means an element with no owner that is a Spacer with marker 0. Null elements, owned
	 * elements, and owner-less non-Spacers, whose cast throws, are not blank.
	 */
	public static boolean isBlankItem(Element element) {
		if(element==null)
			return false;
		if(element.owner==null){
			try{
			if(((Spacer)element).marker!=0)
				return false;
			return true;
			}catch (Exception e) {
				return false;
			}
		}
		else
			return false;
	}

	public static Element createOptionsView(Params tag,Flow flow,Page page){
		String[] labels=new String[0];
		int[] values=new int[0];
		
		//subtree
		for(int a=0;a<tag.keys.length;a++){
			char c=tag.keys[a].charAt(0);
			// Labels come from an m or w key and point values from a p key, both comma separated;
			// points that do not parse become 0.
			if(c=='m' || c=='w')
				labels=TextUtil.splitString(tag.values[a],',');
			else if(c=='p'){
				String[] temp=TextUtil.splitString(tag.values[a],',');
				values=new int[temp.length];
				for(int b=0;b<values.length;b++)
					values[b]=TextUtil.parseIntOr(temp[b],0);
			}
		}
		// There must be one more label than values, as with p "90,50" and m "A,B,C". Otherwise,
		// even when neither key is given, values fall back to the built-in four and labels to the
		// stored list.
		if(values.length+1!=labels.length){
			labels=null;
			values=new int[]{90,80,70,50};
		}
		if(labels==null)//take from storage
			labels=TextUtil.splitString(Resources.getString(Resources.OPTIONS_KEY),',');
		
		 Image img=Resources.getImage(304);
		
		return new SelectItem(computeBounds(flow,img), img,labels,values,(ProgressItem) PageLoader.findHandler(ProgressItem.typeId));
	}
	/** 
	 * Resolves contextual layout bounds
	 */
	public static int[] computeBounds(Flow flow,Image img){
		// The height fits one title line, the image and three label gaps; the width is the flow's
		// full width.
		int h=TITLE_FONT.getHeight()+img.getHeight()+ProgressItem.labelGap*3;
		return PageLoader.computeBounds(flow.width,h,flow);		
	}
}
