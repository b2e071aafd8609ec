/*
 * Builds a page element from markup parameters, filling a record store from a tagged text source,
 * and builds the two generated question pages shown on the main canvas. createPageElement reads
 * its settings from the parameter keys and opens the source from a page blob or a bundled
 * resource. It hands the reader to parseContent, which splits the text into id, header and content
 * parts, stores each entry through storeEntry, and writes the index arrays at the end. The static
 * labels and cached width are shared by computeBounds and parseContent; initLabels fills them once
 * and must run before parseContent touches wrappedHeader. The two send methods read stored strings
 * back by group and position and show a generated page with two buttons.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.app.AppState;
import com.zalvodor.cache.PageData;
import com.zalvodor.cache.PageIndex;
import com.zalvodor.m.quiz.QuizStore;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.core.tags.Page;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.elements.Element;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.ProgressCanvas;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.formcontrols.QuizPanelRenderer;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class PageBuilder
{
    /**
     * Used by computeBounds to measure label widths; cachedWidth below is only valid for this
     * font.
     */
    static public Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    /**
     * These label strings stay null until initLabels runs, and a null labelPrefix is the sign that
     * they have not been built yet.
     */
    static public String labelPrefix;
    static public String label1;
    static public String label2;
    static public String label3;
    static public String label4;
    /**
     * Wrapped header lines for the progress display. The last slot holds the running entry count:
     * initLabels writes "0" there and parseContent overwrites it.
     */
    static public String[] wrappedHeader;
    static public String labelSuffix;
    /**
     * Widest label width plus a sample count, computed once by computeBounds; -1 means not yet
     * measured.
     */
    static public int cachedWidth=-1;
    
    /**
     * Returns null when neither a load key nor a poll key is present, or when the load source
     * cannot be opened. Errors thrown while parsing are only printed, and the element is still
     * built.
     */
    public static Element createPageElement(Params params, Flow flow, Page page)
    {
        String load=null;
        String poll=null;
		String displayType="h";
		boolean showType = true;
        int limit2=30,limit3=50,limit4=90,limit5=150;
        long timestamp=System.currentTimeMillis();
		String tagLeft=null, tagRight=null;
        
        // Keys are matched by their first character only, so "url" acts like "u"; the b and t keys
        // also need the second character. When a key repeats, the last value wins. A number that
        // does not parse keeps the previous value, e.g. b3=abc leaves limit3 at 50.
        for (int i = 0; i < params.keys.length; i++)
        {
        	// Starting both at 1 lets a one-character key leave secondChar at 1, which matches none of the
        	// two-letter cases, so a bare "b" or "t" key is ignored.
        	char firstChar = 1;
        	char secondChar = 1;
        	
        	if(params.keys[i].charAt(0) > firstChar)
        		firstChar = params.keys[i].charAt(0);
        	
        	if(params.keys[i].length() > 1 && params.keys[i].charAt(1) > secondChar)
        		secondChar = params.keys[i].charAt(1);
        
            if (firstChar=='u')
                load=params.values[i];
            else
                if (firstChar=='s')
                    poll=params.values[i];
                else
					if (firstChar=='d')
						displayType=params.values[i];
					else
	                    if (firstChar=='z')
	                        timestamp=TextUtil.parseLongOr(params.values[i],timestamp);
						else 
							if (firstChar=='l')
								showType=TextUtil.isTrueString(params.values[i]);
							else
			                    if (firstChar=='b' && secondChar=='2')
			                        limit2=TextUtil.parseIntOr(params.values[i],limit2);
			                    else
			                        if (firstChar=='b' && secondChar=='3')
			                            limit3=TextUtil.parseIntOr(params.values[i],limit3);
			                        else
			                            if (firstChar=='b' && secondChar=='4')
			                                limit4=TextUtil.parseIntOr(params.values[i],limit4);
			                            else
			                                if (firstChar=='b' && secondChar=='5')
			                                    limit5=TextUtil.parseIntOr(params.values[i],limit5);
			                                else
			    								if (firstChar=='t' && secondChar=='l')
			    									tagLeft=params.values[i];
			    								else
			    									if (firstChar=='t' && secondChar=='r')
			    		                                  tagRight=params.values[i];
        }

        if (load==null && poll==null)
            return null;
        
    	if (tagLeft==null)
    		tagLeft=Resources.getString(Resources.DEFAULT_TAG_LEFT);
    	if (tagRight==null)
    		tagRight=Resources.getString(Resources.DEFAULT_TAG_RIGHT);
        
        ProgressCanvas progress = flow.task.progress;
        
        InputStreamReader input = null;

        if (load!=null)
        {
            try
            {
        		// The load name is looked up among the flow labels with an 'l' prefix. A hit means
        		// the data sits in a page blob, which is read once and then removed; a miss falls
        		// back to a bundled resource of that name.
        		int index=TextUtil.indexOfString(flow.labels,'l'+load);
        		
                if (index<0)
                    input = Resources.openReader(load);
            	else
	        		{
            			byte[] content = page.loadData(index,flow.task);
	                    input = TextUtil.openReader(content,null,null);
	                    page.removeBlob(index,flow);
	        		}
            } catch (Exception e)
            {
                TextUtil.logError(e,"getting voc content");
            }
            // A failed lookup or open leaves input null, and the element is then dropped rather
            // than built empty.
            if (input==null)
                return null;
        
            try
            {
                // initLabels must come before parseContent, which writes into wrappedHeader.
                initLabels();
                progress.setTotal(1);

        	    parseContent(input,progress,page,flow,timestamp);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        Image icon = Resources.getImage(305);
        
        int[] bounds = computeBounds(flow,icon);
        
        // The poll value and display type pass through unchanged, and the renderer is the handler
        // registered under QuizPanelRenderer.typeId.
        return new PageItem(bounds,icon,limit2,limit3,limit4,limit5,showType,tagLeft,tagRight,poll,displayType,
        	(QuizPanelRenderer)PageLoader.findHandler(QuizPanelRenderer.typeId));
    }

    // Entries are read as three parts, each closed by an empty tag: id, header and content.
    private static void parseContent(InputStreamReader input, ProgressCanvas progress, Page page, Flow flow, long timestamp) throws Exception
    {
        // All entries go into the record store of the given page, while the index arrays held in
        // data grow in memory as entries are stored.
        RecordCache rs = QuizStore.getStore(page);
        PageData data=PageIndex.getData(rs);
        
        // The timestamp from the z key, or the current time, becomes the index's own timestamp and
        // is written with the arrays at the end.
        data.timestamp=timestamp;
        
        long id=-1;
        StringBuffer header = new StringBuffer();
        int ch=input.read();
        StringBuffer partText=new StringBuffer();
        boolean isTag=false;
        StringBuffer tag=new StringBuffer();
        
        // entryCount counts stored entries starting from 1, and part says which of the three parts
        // the text being gathered belongs to.
        int entryCount=1;
        int part=0;
        
        progress.setIndeterminate(true);
        wrappedHeader[wrappedHeader.length-1]="0"; 
        progress.setLabels(wrappedHeader);
        progress.refresh=true;

        // A '<' always starts a new tag, even inside an open one, and any text outside tags goes
        // to partText. For input "7<>cat<>a cat<>" the parts are id 7, header "cat" and content "a
        // cat", and the entry is stored when the third empty tag closes.
        while (ch>=0)
        {
            char c=(char)ch;
            if (c=='<')
            {
                isTag=true;
                tag.delete(0,tag.length());
                
            }
            else
                if (isTag)
                {
                    if (c=='>')
                    {
                        if (tag.length()==0)
                        {
                            // An id that is not a number becomes -1, and inside this loop the
                            // entry is still stored under that id.
                            if (part==0)
                                id=TextUtil.parseLongOr(partText.toString(),-1);
                            else
                                if (part==1)
                                    header.append(partText);
                                else
                                {
                                    // part is set to -1 so that the increment below starts the
                                    // next entry at part 0.
                                    part=-1;
                                    storeEntry(header.toString(),partText.toString(),id,data,rs);
                                    header.delete(0,header.length());
                                    id=-1;

                                    // The progress form is refreshed and the abort check runs only
                                    // every fifth stored entry, to keep redraws rare; an abort is
                                    // a break out of the read loop; the index
                                    // arrays are saved.
                                    if (entryCount%5==0)
                                    {
        				            	progress.increment(1);
        				            	
        				            	if(progress.followUpTask!=null && !progress.followUpTask.isActive()){
            								break;
            					        }

        				            	// The count shown is one ahead of the entries stored, e.g.
        				            	// "6" after the fifth entry.
        				            	wrappedHeader[wrappedHeader.length-1]=new Integer(entryCount+1).toString(); 
        				            	progress.extraLines=wrappedHeader; 
        				            	progress.refreshText=true;
        				            	progress.refresh();
        				            }
                                    entryCount++;
                                }
                            part++;
                            isTag=false;
                            partText.delete(0,partText.length());
                        }
                        else
                        {

                            // Non-empty tags stay in the content text, with their angle brackets
                            // restored after any attribute rewriting.
                            String tagValue = tag.toString();
                            
                            // Tags that carry a t or type attribute whose value starts with r are
                            // copied unchanged. The check needs a positive index, so the attribute
                            // must follow the tag name.
                            if(tagValue.indexOf(" t=\"r")<=0 && tagValue.indexOf(" type=\"r")<=0)
                            {
                            	// For tags starting with im, the u attribute is mapped to a label
                            	// index and the t attribute is set to "c".
                            	if(tagValue.indexOf("im")==0)
                            	{
                            		
                            		tagValue = rewriteAttribute(rewriteAttribute(tagValue, 'u', null, flow),'t',"c",flow);
                            	}
                            	else
                            	{
                            		if(tagValue.indexOf("au")==0 || tagValue.indexOf("vid")==0)
                            		{
                            			rewriteAttribute(rewriteAttribute(tagValue, 'u', null, flow),'l',"c",flow);
                            		}
                            	}
                            	
                            } 
                         
                            partText.append('<');
                            partText.append(tagValue);
                            partText.append('>');
                            isTag=false;
                        }
                    }
                    else
                        tag.append(c);
                }
                else
                    partText.append(c);
            ch=input.read();
        }
        
        //no end tag on last entry
       if (part==2 && header.length()>0 && partText.length()>0 && id>0){
                storeEntry(header.toString(),partText.toString(),id,data,rs);            	
       }
        
        // The index arrays are written to their slots only after the read loop ends, so
        // entries stored before a failure are in the blob store but not in the index.
        PageIndex.writeLongArray(data.ids[0],data.keys,rs);
        PageIndex.writeIntArrayAt(data.ids[1],data.valueIds,rs);
        PageIndex.writeIntArrayAt(data.ids[2],data.listA1,rs);
        PageIndex.writeIntArrayAt(data.ids[8],data.listB1,rs);
        PageIndex.writeLongArray(data.ids[14],data.times,rs);
        PageIndex.writeLong(data.ids[15],data.timestamp,rs);
    }

    /**
     * Saves one header and content pair as a two-string record. It rewrites the existing record
     * when the id is already indexed and appends a new record otherwise.
     */
    private static void storeEntry(String header, String content, long id, PageData data, RecordCache rs)
    {
        // The position findIndex returns is later used directly in data.valueIds, so it must
        // follow the same order as the in-memory arrays.
        int index=PageIndex.findIndex(id,rs);
        
        byte[] record = null;
        
        String[] parts = { header, content };
        record=RmsConverter.stringArrayToBytes(parts);
        
        if (index<0)
        {
            //not yet there
            int newIndex = rs.writeWithListener(record,null);
            // If the store cannot write the record, the index arrays are left unchanged, so no key
            // points at a missing record.
            if (newIndex<0)
                return;
            
            // The new entry's position is the old key count, and that position is appended to both
            // listA1 and listB1; e.g. the fourth new entry gets position 3 in each.
            int pos=data.keys.length;
            
            data.keys=TextUtil.appendLong(data.keys,id);
            data.times=TextUtil.appendLong(data.times,System.currentTimeMillis());
            
            data.valueIds=TextUtil.appendInt(data.valueIds,newIndex);
            data.listA1=TextUtil.appendInt(data.listA1,pos);
            data.listB1=TextUtil.appendInt(data.listB1,pos);
        }
        else
        {
            //already there
        	rs.putRecordWithListener(data.valueIds[index],record,null);
            data.times=TextUtil.appendLong(data.times,System.currentTimeMillis());
        }
            
        record=null;

    }
    
    /**
     * Rewrites each attribute whose name starts with the given letter to that single letter,
     * putting in the replacement or, when that is null, a label index. With "lpic.png" at label
     * index 3, img url="pic.png" t="x" becomes img u="3" t="x". A second call for 't' with "c"
     * then gives img u="3" t="c".
     */
    private static String rewriteAttribute(String tag, char attribute, String replacement, Flow flow) {
		StringBuffer result = new StringBuffer();
		
		for (int i = 0; i < tag.length(); i++)
		{
			char c=tag.charAt(i);
			char next=c;
			if (i+1<tag.length())
				next=tag.charAt(i+1);
			if (c==' ' && next==attribute)
			{
				// The value lies between the first two quotes after the space. i jumps to just
				// before the closing quote, so that quote is copied on the next pass.
				int start=tag.indexOf('\"', i+1)+1;
				int end=tag.indexOf('\"', start+1);
				String value = tag.substring(start,end);
				
				i=end-1;
				result.append(' ');
				result.append(attribute);
				result.append("=\"");

				if(replacement == null)
				{
					char prefix = 'l';
					if(value.indexOf("http://")==0)
					{
						prefix = 'h';
					}
					
					int labelIndex = TextUtil.indexOfString(flow.labels,prefix+value);
					if (labelIndex<0 && TextUtil.parseIntOr(value, -1)>=0)
						labelIndex=TextUtil.parseIntOr(value,-1);
					if (labelIndex<0)
						result.append(value);
					else
						result.append(labelIndex);
				}
				else
				{
					result.append(replacement);
				}
			}
			else
				result.append(c);
		}
		return result.toString();
	}

	public static int[] computeBounds(Flow flow, Image icon)
    {
        // Height is the larger of the icon and font heights plus three gaps, taken seven times,
        // less one and a half gaps. With a 16-pixel row and a gap of 2 this is (6+16)*7-2-1 = 151.
        int height=icon.getHeight();
        
        if (font.getHeight()>height)
            height=font.getHeight();
        
        int gap=ProgressItem.labelGap;
        
        height=3*gap+height;
        height=height*7-gap-gap/2;
        
        // Each of the prefix, the group label and the suffix is measured with the sample count "
        // (9999)  " appended. The widest result is measured once and reused on every later call.
        if (cachedWidth<0)
        {
            initLabels();
            
            String prefix=labelPrefix;
            // label4 stands in for all four group labels, which differ only in their last digit.
            String lastGroupLabel=label4;
            String suffix=labelSuffix;
            
            String s=" (9999)  ";
            char[] x=s.toCharArray();
            
            int baseWidth = font.charsWidth(x,0, x.length);
            
            x=prefix.toCharArray();
            cachedWidth = font.charsWidth(x,0, x.length)+baseWidth;
            x=lastGroupLabel.toCharArray();
            int width = font.charsWidth(x,0, x.length)+baseWidth;
            if (width>cachedWidth)
            	cachedWidth=width;
            x=suffix.toCharArray();
            width = font.charsWidth(x,0, x.length)+baseWidth;
            if (width>cachedWidth)
            	cachedWidth=width;
        }
        
        // The width adds the icon, one gap before the labels and two after them; e.g. a 20-pixel
        // icon, gap 2 and cachedWidth 100 give 126.
        int width=icon.getWidth()+gap+cachedWidth+2*gap;
        
        return PageLoader.computeBounds(width,height,flow);
    }

    /**
     * Fills the label strings on the first call only, using labelPrefix as the done flag. It wraps
     * the header to the width and font of the progress canvas taken from the application state.
     */
    public static void initLabels()
    {
        if (labelPrefix==null)
        {
            ProgressCanvas progress = AppState.instance.progress;
            labelPrefix=" "+Resources.getString(Resources.TEXT_PREFIX);
            String groupLabel=" "+Resources.getString(Resources.TEXT_LABEL);
            labelSuffix=" "+Resources.getString(Resources.TEXT_SUFFIX);
            
            String header = Resources.getString(Resources.TEXT_HEADER);
            
            wrappedHeader=TextUtil.wrapText(header+":",progress.getWidth(),progress.font);
            // The extra "0" line is the slot that parseContent rewrites with the entry count.
            wrappedHeader=TextUtil.appendString(wrappedHeader,"0");
            label1=groupLabel+" 1";
            label2=groupLabel+" 2";
            label3=groupLabel+" 3";
            label4=groupLabel+" 4";
        }
    }
    /**
     * Shows the stored text for one group and position with a show-answer button and a skip
     * button. It does nothing if there is no current page or if fewer than two strings come back.
     */
    public static void sendChoicePage(int group, boolean ascending, int position, String headerText, String headerTextLong, BackgroundTask task)
    {
        AppState app = AppState.instance;
        MainCanvas canvas = app.mainForm;
        Page p = canvas.page;
        if (p==null)
            return;
        String[] texts=PageIndex.getPageStrings(group,position,ascending,QuizStore.getStore(p));
        
        if (texts==null || texts.length<=1)
            return;
        
        // Ascending order shows the first string and descending order the second;
        // sendAlternatePage picks the other one of the pair.
        int textIndex=0;        
        if (!ascending)
    		textIndex=1;
        
        
        // Only the short header is escaped here; the long header is escaped where it is placed in
        // the buttons.
        headerText=TextUtil.escapeHtml(headerText);
        
        // The link data is "0" or "-1", then group, ascending as 1 or 0, and position, separated by '|'.
        String txt="<ps title=\""+headerText+"\" b=\""+Resources.BOOK_CHOICE+"\"><pa>"+texts[textIndex]+"<fo cl=\"std\"/>"+LayoutTags.brTag()+"<hr>"+LayoutTags.alignedBrTag('c')+
        	MenuBuilder.buttonTag('v', "0|"+group+'|'+(ascending?"1":"0")+'|'+position,headerText+'<'+TextUtil.escapeHtml(headerTextLong),
        			Resources.getString(Resources.TEXT_SHOW_ANSWER),"315",'l')+" "+
	        MenuBuilder.buttonTag('v', "-1|"+group+'|'+(ascending?"1":"0")+'|'+position,headerText+'<'+TextUtil.escapeHtml(headerTextLong),
	        		Resources.getString(Resources.TEXT_SKIP),"305",'l')+
        			"</pa></ps>";
        
        // getBytes uses the platform default charset.
        byte[] content=txt.getBytes();
        
        // Checking running before and after loading stops a cancelled task from replacing the
        // display.
        if (!task.running)
            return;

        try { PageListRenderer.showPage(app.mainForm,PageLoader.loadPage(content,"#",null,app.mainForm,task,null),null); } catch (Exception e) { TextUtil.logError(e,"sendChoicePage"); }
        
        if (!task.running)
            return;
        
        app.showDisplayable(app.mainForm);
    }

 /**
  * Shows the other string of the pair with known and not-known buttons. It returns early under the
  * same conditions as sendChoicePage.
  */
 public static void sendAlternatePage(int group, boolean ascending, int position, String headerText, String headerTextLong, BackgroundTask task)
    {
        AppState app = AppState.instance;
        MainCanvas canvas = app.mainForm;
        Page p = canvas.page;
        if (p==null)
            return;
        String[] texts=PageIndex.getPageStrings(group,position,ascending,QuizStore.getStore(p));
        
        if (texts==null || texts.length<=1)
            return;

        int textIndex=1;        

        if (!ascending)
    		textIndex=0;
        
        // Here the long header is escaped up front and used as the page title, while the short
        // header is escaped inside each button.
        headerTextLong=TextUtil.escapeHtml(headerTextLong);
        
        // The link data starts with "1" or "2" for the two options, then group, ascending and position, as in
        // sendChoicePage.
        String txt="<ps title=\""+headerTextLong+"\" b=\""+Resources.BOOK_ALT+"\"><pa>"+texts[textIndex]+"<fo cl=\"std\"/>"+LayoutTags.brTag()+"<hr>"+LayoutTags.alignedBrTag('c')+
    		Resources.getString(Resources.TEXT_SECTION)+LayoutTags.brTag()+
	        MenuBuilder.buttonTag('v', "1|"+group+'|'+(ascending?"1":"0")+'|'+position,
	        			TextUtil.escapeHtml(headerText)+'<'+headerTextLong,' '+Resources.getString(Resources.TEXT_KNOWN),"302",'l')+" "+
	        MenuBuilder.buttonTag('v', "2|"+group+'|'+(ascending?"1":"0")+'|'+position,
	        			TextUtil.escapeHtml(headerText)+'<'+headerTextLong,' '+Resources.getString(Resources.TEXT_NOT_KNOWN),"303",'l')+
        			"</pa></ps>";
        
        byte[] content=txt.getBytes();
        
        if (!task.running)
            return;

        try { PageListRenderer.showPage(app.mainForm,PageLoader.loadPage(content,"#",null,app.mainForm,task,null),null); } catch (Exception e) { TextUtil.logError(e,"sendAlternatePage"); }
        
        if (!task.running)
            return;
        
        app.showDisplayable(app.mainForm);
    }

 }
