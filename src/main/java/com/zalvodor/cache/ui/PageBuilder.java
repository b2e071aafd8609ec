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
import com.zalvodor.app.ui.MenuCanvas2;
import com.zalvodor.core.text.RecordCache;
import com.zalvodor.app.command.BackgroundTask;
import com.zalvodor.formcontrols.QuizPanelRenderer;
import com.zalvodor.media.util.ImageLoader;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.RmsConverter;
import com.zalvodor.media.util.TextUtil;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Builds the cached page list element, parses fetched entry content into the blob store, and
 * builds the choice and alternate pages opened from a list entry.
 */
public class PageBuilder
{
    /**
     * Shared by the width measurement in computeBounds; changing it changes the cached width only
     * if cachedWidth is reset to -1.
     */
    static public Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    
    static public String labelPrefix;
    static public String label1;
    static public String label2;
    static public String label3;
    static public String label4;
    static public String[] wrappedHeader;
    static public String labelSuffix;
    /**
     * -1 means not yet measured; once set it is reused on every later call, so a font or label
     * change after the first call is not reflected.
     */
    static public int cachedWidth=-1;
    
    public static Element createPageElement(Params params, Flow flow, Page page)
    {
        String load=null;
        String poll=null;
		String displayType="h";
		boolean showType = true;
        int but2=30,but3=50,but4=90,but5=150;
        long timestamp=System.currentTimeMillis();
		String tagLeft=null, tagRight=null;
        
        for (int i = 0; i < params.keys.length; i++)
        {
        	// Starting both at 1 lets a one-character key leave k2 at 1, which matches none of the
        	// two-letter cases, so a bare "b" or "t" key is ignored.
        	char k1 = 1;
        	char k2 = 1;
        	
        	if(params.keys[i].charAt(0) > k1)
        		k1 = params.keys[i].charAt(0);
        	
        	if(params.keys[i].length() > 1 && params.keys[i].charAt(1) > k2)
        		k2 = params.keys[i].charAt(1);
        
            if (k1=='u')
                load=params.values[i];
            else
                if (k1=='s')
                    poll=params.values[i];
                else
					if (k1=='d')
						displayType=params.values[i];
					else
	                    if (k1=='z')
	                        timestamp=TextUtil.parseLongOr(params.values[i],timestamp);
						else 
							if (k1=='l')
								showType=TextUtil.isTrueString(params.values[i]);
							else
			                    if (k1=='b' && k2=='2')
			                        but2=TextUtil.parseIntOr(params.values[i],but2);
			                    else
			                        if (k1=='b' && k2=='3')
			                            but3=TextUtil.parseIntOr(params.values[i],but3);
			                        else
			                            if (k1=='b' && k2=='4')
			                                but4=TextUtil.parseIntOr(params.values[i],but4);
			                            else
			                                if (k1=='b' && k2=='5')
			                                    but5=TextUtil.parseIntOr(params.values[i],but5);
			                                else
			    								if (k1=='t' && k2=='l')
			    									tagLeft=params.values[i];
			    								else
			    									if (k1=='t' && k2=='r')
			    		                                  tagRight=params.values[i];
        }

        // Without a source to load or poll there is nothing to show, so the caller gets null
        // instead of an element.
        if (load==null && poll==null)
            return null;
        
    	if (tagLeft==null)
    		tagLeft=ImageLoader.getString(ImageLoader.DEFAULT_TAG_LEFT);
    	if (tagRight==null)
    		tagRight=ImageLoader.getString(ImageLoader.DEFAULT_TAG_RIGHT);
        
        MenuCanvas2 pf = flow.task.progress;
        
        InputStreamReader input = null;

        if (load!=null)
        {
            try
            {
        		// A label prefixed with 'l' marks content already held as a page blob; it is read
        		// from there and its blob removed, otherwise the source is opened directly.
        		int index=TextUtil.indexOfString(flow.labels,'l'+load);
        		
                if (index<0)
                    input = ImageLoader.openReader(load);
            	else
	        		{
            			byte[] content = page.loadPage(index,flow.task);
	                    input = TextUtil.openReader(content,null,null);
	                    page.removeBlob(index,flow);
	        		}
            } catch (Exception e)
            {
                TextUtil.logError(e,"getting voc content");
            }
            // A failed open is only logged above; returning null here keeps a half-built element
            // from appearing.
            if (input==null)
                return null;
        
            try
            {
                // Labels must exist before parsing, because parseContent writes into the last slot
                // of wrappedHeader.
                initLabels();
                pf.setTotal(1);

        	    parseContent(input,pf,page,flow,timestamp);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        Image ov = ImageLoader.getImage(305);
        
        int[] b = computeBounds(flow,ov);
        
        Element list = new PageItem(b,ov,but2,but3,but4,but5,showType,tagLeft,tagRight,poll,displayType,
        	(QuizPanelRenderer)PageLoader.findHandler(QuizPanelRenderer.typeId));
        
        return list;
    }

    // Entries are read as three parts, each closed by an empty tag: id, header and content.
    private static void parseContent(InputStreamReader input, MenuCanvas2 pf, Page page, Flow flow, long timestamp) throws Exception
    {
        RecordCache rs = QuizStore.getStore(page);
        PageData data=PageIndex.getData(rs);
        
        data.flags=timestamp;
        
        long id=-1;
        StringBuffer header = new StringBuffer();
        int ch=input.read();
        StringBuffer actual=new StringBuffer();
        boolean isTag=false;
        StringBuffer tag=new StringBuffer();
        
        int entryCount=1;
        int counter=0;
        
        pf.setIndeterminate(true);
        // The last header line holds the running entry count shown in the progress form.
        wrappedHeader[wrappedHeader.length-1]="0"; 
        pf.setLabels(wrappedHeader);
        pf.refresh=true;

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
                            if (counter==0)
                                id=TextUtil.parseLongOr(actual.toString(),-1);
                            else
                                if (counter==1)
                                    header.append(actual);
                                else
                                {
                                    counter=-1;
                                    storeEntry(header.toString(),actual.toString(),id,data,rs);
                                    header.delete(0,header.length());
                                    id=-1;

                                    // The progress form is refreshed and the abort check runs only
                                    // every fifth stored entry, to keep redraws rare; an abort is
                                    // a break out of the read loop; the index
                                    // arrays are saved.
                                    if (entryCount%5==0)
                                    {
        				            	pf.increment(1);
        				            	
        				            	if(pf.followUpTask!=null && !pf.followUpTask.isActive()){
            								break;
            					        }

        				            	// Shows entryCount+1 because the count is incremented only
        				            	// after this block.
        				            	wrappedHeader[wrappedHeader.length-1]=new Integer(entryCount+1).toString(); 
        				            	pf.textTemp=wrappedHeader; 
        				            	pf.refresh2=true;
        				            	pf.refresh();
        				            }
                                    entryCount++;
                                }
                            counter++;
                            isTag=false;
                            actual.delete(0,actual.length());
                        }
                        else
                        {

                            String tagValue = tag.toString();
                            
                            // Tags carrying an attribute t or type whose value starts with "r" are
                            // kept unchanged; indexOf returns 0 only when the text starts with
                            // that string, which a tag body starting with a space never does here.
                            if(tagValue.indexOf(" t=\"r")<=0 && tagValue.indexOf(" type=\"r")<=0)
                            {
                            	if(tagValue.indexOf("im")==0)
                            	{
                            		
                            		// For image tags the u attribute is mapped to a stored label
                            		// index and the t attribute becomes "c".
                            		tagValue = rewriteAttribute(rewriteAttribute(tagValue, 'u', null, flow),'t',"c",flow);
                            	}
                            	else
                            	{
                            		if(tagValue.indexOf("au")==0 || tagValue.indexOf("vid")==0)
                            		{
                            			// The rewritten text is not assigned, so audio and video
                            			// tags are appended exactly as read.
                            			rewriteAttribute(rewriteAttribute(tagValue, 'u', null, flow),'l',"c",flow);
                            		}
                            	}
                            	
                            } 
                         
                            actual.append('<');
                            actual.append(tagValue);
                            actual.append('>');
                            isTag=false;
                        }
                    }
                    else
                        tag.append(c);
                }
                else
                    actual.append(c);
            ch=input.read();
        }
        
        //no end tag on last entry
       if (counter==2 && header.length()>0 && actual.length()>0 && id>0){
                storeEntry(header.toString(),actual.toString(),id,data,rs);            	
       }
        
        // The index arrays are written to their slots only after the read loop ends, so
        // entries stored before a failure are in the blob store but not in the index.
        PageIndex.writeLongArray(data.ids[0],data.keys,rs);
        PageIndex.writeIntArrayAt(data.ids[1],data.valueIds,rs);
        PageIndex.writeIntArrayAt(data.ids[2],data.listA1,rs);
        PageIndex.writeIntArrayAt(data.ids[8],data.listB1,rs);
        PageIndex.writeLongArray(data.ids[14],data.times,rs);
        PageIndex.writeLong(data.ids[15],data.flags,rs);
    }

    private static void storeEntry(String header, String content, long id, PageData data, RecordCache rs)
    {
        // The id decides whether the entry's blob is replaced or a new blob is appended; header
        // and content are stored together as one two-string record.
        int index=PageIndex.findIndex(id,rs);
        
        byte[] mydata = null;
        
        String[] header2 = { header, content };
        mydata=RmsConverter.stringArrayToBytes(header2);
        
        if (index<0)
        {
            //not yet there
            int newIndex = rs.writeWithListener(mydata,null);
            // If the store refuses the record, the entry is dropped without touching the index
            // arrays, so they stay the same length.
            if (newIndex<0)
                return;
            
            // The new entry's position and offset both equal its index in ids before appending,
            // e.g. the fourth entry gets 3.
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
        	rs.putRecordWithListener(data.valueIds[index],mydata,null);
            // A time is appended even on replace, so times can grow longer than ids when an id
            // repeats.
            data.times=TextUtil.appendLong(data.times,System.currentTimeMillis());
        }
            
        mydata=null;

    }
    
    private static String rewriteAttribute(String tag, char attribute, String loadNew, Flow flow) {
		StringBuffer tagValue2 = new StringBuffer();
		
		for (int i = 0; i < tag.length(); i++)
		{
			char c2=tag.charAt(i);
			char c3=c2;
			if (i+1<tag.length())
				c3=tag.charAt(i+1);
			if (c2==' ' && c3==attribute)
			{
				int start=tag.indexOf('\"', i+1)+1;
				int end=tag.indexOf('\"', start+1);
				String orig = tag.substring(start,end);
				
				// Skips to just before the closing quote, so the loop copies that quote and the
				// rest of the tag unchanged.
				i=end-1;
				tagValue2.append(' ');
				tagValue2.append(attribute);
				tagValue2.append("=\"");

				if(loadNew == null)
				{
					char prefix = 'l';
					if(orig.indexOf("http://")==0)
					{
						prefix = 'h';
					}
					
					int orig2 = TextUtil.indexOfString(flow.labels,prefix+orig);
					if (orig2<0 && TextUtil.parseIntOr(orig, -1)>=0)
						orig2=TextUtil.parseIntOr(orig,-1);
					if (orig2<0)
						tagValue2.append(orig);
					else
						tagValue2.append(orig2);
				}
				else
				{
					tagValue2.append(loadNew);
				}
			}
			else
				tagValue2.append(c2);
		}
		return tagValue2.toString();
	}

	public static int[] computeBounds(Flow flow, Image ov)
    {
        int height=ov.getHeight();
        
        if (font.getHeight()>height)
            height=font.getHeight();
        
        int border=ProgressItem.labelGap;
        
        // A row is the taller of image and font plus three gaps; the list is seven rows high,
        // minus one and a half gaps.
        height=3*border+height;
        height=height*7-border-border/2;
        
        if (cachedWidth<0)
        {
            initLabels();
            
            String prefix=labelPrefix;
            String l2=label4;
            String l3=labelSuffix;
            
            // Measuring with a four-digit count in brackets reserves room for counts up to 9999
            // beside the widest label.
            String s=" (9999)  ";
            char[] x=s.toCharArray();
            
            int baseWidth = font.charsWidth(x,0, x.length);
            
            x=prefix.toCharArray();
            cachedWidth = font.charsWidth(x,0, x.length)+baseWidth;
            x=l2.toCharArray();
            int width = font.charsWidth(x,0, x.length)+baseWidth;
            if (width>cachedWidth)
            	cachedWidth=width;
            x=l3.toCharArray();
            width = font.charsWidth(x,0, x.length)+baseWidth;
            if (width>cachedWidth)
            	cachedWidth=width;
        }
        
        int width=ov.getWidth()+border+cachedWidth+2*border;
        
        return PageLoader.computeBounds(width,height,flow);
    }

    public static void initLabels()
    {
        if (labelPrefix==null)
        {
            MenuCanvas2 pf = AppState.instance.progress;
            labelPrefix=" "+ImageLoader.getText(ImageLoader.TEXT_PREFIX);
            String tmp=" "+ImageLoader.getText(ImageLoader.TEXT_LABEL);
            labelSuffix=" "+ImageLoader.getText(ImageLoader.TEXT_SUFFIX);
            
            String tmp2 = ImageLoader.getString(ImageLoader.TEXT_HEADER);
            
            wrappedHeader=TextUtil.wrapText(tmp2+":",pf.getWidth(),pf.font);
            wrappedHeader=TextUtil.appendString(wrappedHeader,"0");
            label1=tmp+" 1";
            label2=tmp+" 2";
            label3=tmp+" 3";
            label4=tmp+" 4";
        }
    }
    public static void sendChoicePage(int page, boolean type, int id, String headerText, String headerTextLong, BackgroundTask task)
    {
        AppState app = AppState.instance;
        MainCanvas ba = app.mainForm;
        Page p = ba.engine;
        if (p==null)
            return;
        String[] texts=PageIndex.getPageStrings(page,id,type,QuizStore.getStore(p));
        
        // At least two strings are needed because texts[0] or texts[1] is picked by type.
        if (texts==null || texts.length<=1)
            return;
        
        int flags=0;        
        if (!type)
    		flags=1;
        
        
        headerText=TextUtil.escapeHtml(headerText);
        
        // The link data is "0" or "-1", then page, type as 1 or 0, and id, separated by '|'.
        String txt="<ps title=\""+headerText+"\" b=\""+ImageLoader.BOOK_CHOICE+"\"><pa>"+texts[flags]+"<fo cl=\"std\"/>"+LayoutTags.brTag()+"<hr>"+LayoutTags.alignedBrTag('c')+
        	MenuBuilder.buttonTag('v', "0|"+page+'|'+(type?"1":"0")+'|'+id,headerText+'<'+TextUtil.escapeHtml(headerTextLong),
        			ImageLoader.getString(ImageLoader.TEXT_LINK_A),"315",'l')+" "+
	        MenuBuilder.buttonTag('v', "-1|"+page+'|'+(type?"1":"0")+'|'+id,headerText+'<'+TextUtil.escapeHtml(headerTextLong),
	        		ImageLoader.getString(ImageLoader.TEXT_LINK_B),"305",'l')+
        			"</pa></ps>";
        
        byte[] content=txt.getBytes();
        
        // Checked before and after loading because loading can take time and the task may end
        // meanwhile; an ended task must not show the page.
        if (!task.running)
            return;

        try { PageListRenderer.showPage(app.mainForm,PageLoader.loadPage(content,"#",null,app.mainForm,task,null),null); } catch (Exception e) { TextUtil.logError(e,"sendChoicePage"); }
        
        if (!task.running)
            return;
        
        app.show(app.mainForm);
    }

 public static void sendAlternatePage(int page, boolean type, int id, String headerText, String headerTextLong, BackgroundTask task)
    {
        AppState app = AppState.instance;
        MainCanvas ba = app.mainForm;
        Page p = ba.engine;
        if (p==null)
            return;
        String[] texts=PageIndex.getPageStrings(page,id,type,QuizStore.getStore(p));
        
        if (texts==null || texts.length<=1)
            return;

        int flags=1;        

        if (!type)
    		flags=0;
        
        headerTextLong=TextUtil.escapeHtml(headerTextLong);
        
        // The link data starts with "1" or "2" for the two options, then page, type and id, as in
        // sendChoicePage.
        String txt="<ps title=\""+headerTextLong+"\" b=\""+ImageLoader.BOOK_ALT+"\"><pa>"+texts[flags]+"<fo cl=\"std\"/>"+LayoutTags.brTag()+"<hr>"+LayoutTags.alignedBrTag('c')+
    		ImageLoader.getText(ImageLoader.TEXT_SECTION)+LayoutTags.brTag()+
	        MenuBuilder.buttonTag('v', "1|"+page+'|'+(type?"1":"0")+'|'+id,
	        			TextUtil.escapeHtml(headerText)+'<'+headerTextLong,' '+ImageLoader.getString(ImageLoader.TEXT_OPTION_A),"302",'l')+" "+
	        MenuBuilder.buttonTag('v', "2|"+page+'|'+(type?"1":"0")+'|'+id,
	        			TextUtil.escapeHtml(headerText)+'<'+headerTextLong,' '+ImageLoader.getString(ImageLoader.TEXT_OPTION_B),"303",'l')+
        			"</pa></ps>";
        
        byte[] content=txt.getBytes();
        
        if (!task.running)
            return;

        try { PageListRenderer.showPage(app.mainForm,PageLoader.loadPage(content,"#",null,app.mainForm,task,null),null); } catch (Exception e) { TextUtil.logError(e,"sendAlternatePage"); }
        
        if (!task.running)
            return;
        
        app.show(app.mainForm);
    }

 }
