/*
 * Turns parsed menu tags into layout elements. buildMenu branches on the tag name: a name starting
 * with "menuf" becomes a panel whose centered title and label/value cells come from parsing the
 * enclosed content into the shared static menuLayout flow. Any other name has its attributes read
 * into createMenuItem, which picks a handler, colour, button flag and icon, then yields an
 * IconItem or a cell placed by layoutMenuItem. The tag-string helpers produce markup in the same
 * key scheme buildMenu reads, and buildDefaultMenu appends default keys before calling buildMenu.
 */
package com.zalvodor.core.tags;

import com.zalvodor.app.AppContext;
import com.zalvodor.core.tags.image.ImageRenderer;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.image.ListSettings;
import com.zalvodor.core.tags.image.TextBlockItem;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.elements.IconItem;
import com.zalvodor.core.tags.node.StyledText;
import com.zalvodor.elements.Cell;
import com.zalvodor.elements.Group;
import com.zalvodor.elements.Element;
import com.zalvodor.m.layout.FontTags;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.media.util.Params;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.core.source.impl.RenderTask;
import com.zalvodor.core.source.impl.UploadTask;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MenuBuilder {

	
	
	/**
	 * Scratch flow used only while a "menuf" tag is built; created lazily and set to null in the
	 * finally block, so every panel build starts with a fresh flow.
	 */
	public static Flow menuLayout;
	
		
	/**
	 * Returns null when a panel holds no type-7 cells, and falls through to the final null when
	 * the panel build throws.
	 */
	public static Element buildMenu(Params ptag,Flow rc,Page page)
	{
		// The name is lowercased first, so any casing of a "menuf" prefix takes the panel branch.
		if (ptag.name.toLowerCase().indexOf("menuf")==0)
		{
		try
		{
			if (rc.x > rc.leftMargin) rc.startLine(page.pageFont.getHeight());
			rc.alignStyle=0;
			
			if (menuLayout==null) menuLayout=new Flow();
			
			String title="";
			boolean addImage=false;
			// Only the first key character is tested: any key starting with 't' sets the title,
			// any starting with 'i' and holding a true value turns the image flag on.
			for (int i=0;i<ptag.keys.length;i++)
			{
				char attr=ptag.keys[i].charAt(0);
				if (attr== 't')
					title=ptag.values[i];
				else if (attr== 'i' && ArrayUtils.isTrue(ptag.values[i]))
					addImage=true;
			}
			
						
			// The layouter's current index is saved and zeroed while the nested content is parsed,
			// then restored once the items are collected.
			int depth=TextLayouter.layouter.currentIndex;
			TextLayouter.layouter.currentIndex=0;
			
			copyLayout(menuLayout, rc);
			menuLayout.alignStyle=1;
			
			if (ArrayUtils.isEmpty(title))
				title=Resources.getString(Resources.DEFAULT_MENU_TITLE);
			//create the title lines and center them
			com.zalvodor.elements.Glyphs titleLines=TextLayouter.layoutText(title, menuLayout);
			// Centers the title by offsetting it half the free width, e.g. rc.width 200 and title
			// width 80 give an offset of 60.
			TextLayouter.layouter.setRight(titleLines, menuLayout.width, (rc.width-TextLayouter.layouter.getWidth(titleLines))/2);
						
			
			// The label array is shared so labels added while parsing the content can be copied
			// back to rc below if the array grew.
			menuLayout.labels=rc.labels;
			
			//run the eval handler
			com.zalvodor.media.util.Callback cb=new com.zalvodor.cache.ui.ResultListener(page, menuLayout, menuLayout);
			String content=PageLoader.readUntilEndTag("menuf",rc,true,true);
			PageLoader.parseString(content, cb, menuLayout);
			Element[] contents=menuLayout.items;
			//back to the real depth
			TextLayouter.layouter.currentIndex=depth;

			
			//copy the elements back if changed
			if (rc.labels!=null && menuLayout.labels.length> rc.labels.length)
				rc.labels=menuLayout.labels;
			
			if (contents.length<=0)
				return null;
			
			int count=0;
			Element[] items=new Element[contents.length];
			for (int i=0;i<contents.length;i++)
			{
				if (contents[i]!=null)
				{
					// Only elements whose owner reports type id 7 are kept, packed to the front of
					// items; they are cast to Cell afterwards.
					if (contents[i].owner.getTypeId()==7)
					{
						items[count]=contents[i];
						count++;
					}
				}
			}
			if (count<=0)
				return null;
			
			Cell[] texts=new Cell[count];
			
			int contentHeight=0;
			for (int i=0;i<count;i++)
			{
				texts[i]=(Cell)items[i];
				texts[i].font=page.pageFont;
				// Each cell adds its height (bottom of its last row minus top of its first row)
				// plus 2, e.g. top 10 and bottom 34 add 26.
				contentHeight+=texts[i].bounds[texts[i].bounds.length-1][3]-texts[i].bounds[0][1]+2;
				// For the first cell the title row is also counted, at the larger of the title and
				// first-cell heights: cell 26 and title 18 give 26 + 26 = 52.
				if (i==0) //only first text element
				{
					int titleHeight=titleLines.bounds[titleLines.bounds.length-1][3]-titleLines.bounds[0][1]+2;
					if (contentHeight> titleHeight)
						titleHeight=contentHeight;
					contentHeight+=titleHeight;
				}
				texts[i].wrap=true;
				
				//correct the locations
				int width=texts[i].header.sizes[2]-texts[i].header.sizes[0];
				texts[i].header.sizes[0]=rc.leftMargin;
				texts[i].header.sizes[2]=rc.leftMargin+width;
				
				com.zalvodor.elements.Glyphs valueLines=texts[i].body;
				valueLines.bounds[0][0]=texts[i].header.sizes[2]+2; //first row not at maximum size but can wrap
				for (int j=0;j<valueLines.bounds.length;j++)
				{
					valueLines.bounds[j][2]=menuLayout.width-rc.leftMargin; //allow to wrap
					if (j>0)
						valueLines.bounds[j][0]=rc.leftMargin+2;
				}
				
				
				PageLoader.textRenderer.rebuildBounds(texts[i]);
			}
							
			//adapt height if longer than maximum
			int maxHeight=PageListRenderer.contentHeight-4;
			int tabBarHeight=0;
			if (page.style.visible) 
				tabBarHeight+=ListSettings.itemHeight;							
			maxHeight-=tabBarHeight;
			if (contentHeight > maxHeight ) contentHeight=maxHeight ;
			//compute the panel position and size
			int[] xywh=ImageTags.layoutImageBounds(rc.width-2, contentHeight, rc);
			
						
			
			// The image flag becomes 1 or 0, and the handler registered under id 10 is cast to
			// TextBlockItem.
			return new Group(texts, titleLines, xywh, addImage?1:0, (TextBlockItem)PageLoader.findHandler(10));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on return and on exception alike, dropping the scratch flow.
			menuLayout=null;
		}
		}
		else
		{
		String url=null;
		String action=null;
		String descr=null;
		// When no t key is given the title defaults to "l"; its first character later chooses the
		// handler and default image.
		String title="l";
		String icon=null;
		
		
		String displaytype="l";
		
		String othTitle=null;
		int color=PageListRenderer.highlightColor;
		int btn=-1;
		int menuStyle=0;
		int cn=-1;
		
		// Keys are mostly matched by first character; "di"/"display" and "dt"/"displaytype" are
		// tested before the generic 'd' case, so any other 'd' key becomes the description.
		for (int i=0;i<ptag.keys.length;i++)
		{
			char attr=ptag.keys[i].charAt(0);
			char secondChar='0';
			String key=ptag.keys[i];
			if (key.length()>1) secondChar=key.charAt(1);
		
			if (attr == 'u')
				url=ptag.values[i];
			else if (attr == 'a')
			{
				action=ptag.values[i];
			}
			else if (attr == 't')
				title=ptag.values[i];
			else if ((attr == 'd' && key.length()==2 && secondChar=='i') || ptag.keys[i].compareTo("display")==0)
				icon=ptag.values[i];
			else if ((attr == 'd' && key.length()==2 && secondChar=='t') || ptag.keys[i].compareTo("displaytype")==0)
				displaytype=ptag.values[i].toLowerCase();
			else if (attr == 'd' )
				descr=ptag.values[i];
			else if (attr == 'w' ||attr == 'm')
				othTitle=ptag.values[i];
			else if ( attr == 'c' || attr == 'n' )
			{
				// A true 'c' or 'n' value makes the title end with "#cn".
				cn=ArrayUtils.isTrue(ptag.values[i])?1:0;
			}
			else if (attr == 's' && secondChar=='t')
			{
				if (ptag.values[i].indexOf("but")==0)
				{
					menuStyle=2;
				}
				else
				{
					menuStyle=1;
				}
			}
			else if (attr == 'b') // color
			{
				color=FontTags.parseHex(ptag.values[i]);
			}
			else if (attr == 'f')
			{
				// Left at -1 when absent, so createMenuItem picks the default for page or action
				// items.
				btn=ArrayUtils.isTrue(ptag.values[i])?1:0;
			}
					
		}
	
		if (cn==1)
			title+="#cn";
		
		return MenuBuilder.createMenuItem(url, title, action, descr, othTitle, icon, displaytype,color,btn, rc, page, null,menuStyle);
		}
		
		
		return null;
	}
	
	
	
	/**
	 * A url takes precedence over an action; returns null when the title is empty, when neither is
	 * set, or when no logo or handler is found. With othTitle set, layoutMenuItem adds the cell to
	 * rc itself and returns null, so this method returns null too.
	 */
	public static Element createMenuItem(String url,String title,String action,String descr,String othTitle,String icon,String displaytype,int color,int button,Flow rc,Page page,ItemHandler ih,int menuStyle)
	{
	
		boolean addFill=false;
		boolean usePage=false; //use the page as target
		boolean useCmd=false;
		if (url!=null)
			usePage=true;
		else if (action!=null)
			useCmd=true;
		
		if (displaytype==null) displaytype="l";
		// A colour of -1 means the list highlight colour.
		if (color==-1) color=PageListRenderer.highlightColor;

		//working copies, the passed values are restored for menuStyle 1 and 2
		int useColor=color;
		int useButton=button;
		
		if (!ArrayUtils.isEmpty(title) && (usePage || useCmd))
		{
			
			// Display type "w" turns the icon value into the image title and clears the icon, so
			// the image comes from the default id tables.
			if (displaytype.compareTo("w")==0)
			{
				othTitle=icon;
				icon=null;
				displaytype=null;
			}
			
			
			// The first title character selects the handler and default image, e.g. 's' for a
			// command.
			char type=title.charAt(0);
		
			if (usePage)
			{
				if (ih==null)
					ih=new XmlPageTask(type,url, false, title);
					
				
				// Page items default to button 1; action items get fill, button 0 and the menu
				// colour in place of the highlight colour.
				if (useButton<0) useButton=1;
			}
			else
			{
				if (ih==null)
					ih=createHandler(type, title, descr, action, rc);
				addFill=true;
				
				
				if (color==PageListRenderer.highlightColor)
					useColor=PageListRenderer.menuColor;
				
				if (useButton<0) useButton=0;
				
			}
			
			// Style 1 undoes the action defaults: passed colour, no fill, passed button defaulting
			// to 1. Style 2 forces fill, swaps highlight for menu colour and defaults the button
			// to 0. An action item with colour -1 under style 1 thus ends up with the highlight
			// colour.
			if (menuStyle==1)
			{
				if (useColor==PageListRenderer.menuColor)
					useColor=color;
				addFill=false;
				
				useButton=button;
				if (useButton<0) useButton=1;
			}
			else if (menuStyle==2)
			{
				if (useColor==PageListRenderer.highlightColor)
					useColor=PageListRenderer.menuColor;
				addFill=true;
				
				useButton=button;
				if (useButton<0) useButton=0;
			}
			
			// Out-parameters filled by loadImage; -1 means no resource key or data index.
			IntHolder imageKey=new IntHolder(-1);
			IntHolder dataIndex=new IntHolder(-1);
			Image logo=null;
			if (icon==null)
			{
				if (usePage)
				{
					imageKey.value=pageImageId(type, title);
				}
				else
				{
					imageKey.value=actionImageId(type, title);
				}
				
			}
			else
			{
					//load image to know the size
					logo=ImageTags.loadImage(icon, displaytype.charAt(0),displaytype,page,rc,imageKey,dataIndex,1);
			}
			
			
			// Falls back to the resource image when loading gave no image but set a key.
			if (logo==null && imageKey.value>=0)
			{
				logo=Resources.getImage(imageKey.value);
			}
			
			
			Element elem=null;
			if (logo!=null && ih !=null)
			{
				
				if (othTitle==null)
				{
					// The boolean passed tells IconItem whether the logo is wider than the flow.
					elem=new IconItem(ImageTags.computeImageBounds(logo,rc),logo,dataIndex.value,imageKey.value,logo.getWidth()>rc.width,ih,PageLoader.imageHandler);
				}
				else
				{
					elem=layoutMenuItem(rc, com.zalvodor.core.tags.image.ItemUtils.createImageItem(rc, logo, imageKey.value,dataIndex.value,othTitle, ih, rc.font, -1, useColor, rc.x, rc.y, rc.width, useButton==1,addFill,PageLoader.textRenderer));
				}
				
				
			}
			
			
			
			
			
			return elem;
			
		}
		else
			return null;
		
	}
	
	
	
	/**
	 * Starts the destination at the source's left origin, narrowed by the list gap and margin,
	 * with the page font in bold.
	 */
	private static void copyLayout(Flow dst,Flow src)
	{
		dst.prepare(src.page,src.task);
		dst.x=src.leftMargin;
		dst.leftMargin=src.leftMargin;
		
		
		dst.width=src.width- PageListRenderer.gapWidth- PageListRenderer.marginX;

		dst.font=Font.getFont(src.page.pageFont.getFace(), Font.STYLE_BOLD, src.page.pageFont.getSize());
		
		
		dst.labels=src.labels;
		
	}
		
	/**
	 * Adds the cell to rc and repositions it in place; every path returns null, so the result is
	 * the changed flow.
	 */
	public static Element layoutMenuItem(Flow rc,Cell st)
	{
		{
			PageLoader.addElement(rc, st);
		
			int width=st.header.sizes[2]-st.header.sizes[0];
			int y=st.header.sizes[1];
			
			boolean usesTwoColumns=false;
			
			// True when the cell spans more than one row, i.e. its first row starts above its
			// last.
			if (st.bounds[0][1]<st.bounds[st.bounds.length-1][1])
			{
				//label above at least one value
				if (rc.alignStyle!=0)
				{
					int valueWidth=0;
					boolean valueInRow=false;
					
					if (y>=st.body.bounds[0][1])
					{
						valueInRow=true;
						valueWidth=st.body.bounds[0][2]-st.body.bounds[0][0];
					}
					
					int x=0;
					int sumOfWidth=width+valueWidth;
					
					// Centering sums the widths of earlier items whose top is at or below y,
					// walking back until one starts higher, and offsets by half the remaining
					// width.
					if (rc.alignStyle==1)
					{
						if (x==0)
						{
						//sum the widths of the elements in the same row and center them
						for (int i=rc.items.length-1;i>=1;i--)
						{
							Element other=rc.items[i];
							if (other==null || st.equals(other) ) continue;
							int top=other.owner.getBottom(other)-other.owner.getHeight(other);
						
							
							if (top >= y)
							{
								sumOfWidth+=other.owner.getWidth(other);
							}
							else
								break;
							
						}
						
						x=(rc.width-sumOfWidth)/2;
						}
					
					}
					
					if (x<0) x=0;
					// Placement runs right to left: value at the right edge, label 3 left of it,
					// then the other row items. With width 200, label 40, value 60 and no others:
					// x 50, value 90..150, label 47..87.
					if (valueInRow)
					{
						st.body.bounds[0][2]=rc.width-x;
						st.body.bounds[0][0]=st.body.bounds[0][2]-valueWidth;
						
						x+=valueWidth+3;
					}
					
					st.header.sizes[2]=rc.width-x;
					st.header.sizes[0]=st.header.sizes[2]-width;
					x+=width+PageLoader.LINE_GAP;
				
										
					//relayout
					PageLoader.textRenderer.rebuildBounds(st);
					
					//place the other items of the row
					for (int i=rc.items.length-2;i>=1;i--)
					{
						Element other=rc.items[i];
						if (other==null || st.equals(other)) continue;
						int top=other.owner.getBottom(other)-other.owner.getHeight(other);
					
						if (top >= y)
						{
							other.owner.setRight(other,rc.width, x);
					
							x+=other.owner.getWidth(other)+ PageLoader.LINE_GAP;
						}
						else
							break;
						
					}

										
				}
			
				// A wrapping cell's last row spans from the left margin to the width minus the
				// margin.
				if (st.wrap)
				{
					//text gets wrapped, the last row spans the full width
					int last=st.body.bounds.length-1;
					st.body.bounds[last][2]=rc.width-rc.leftMargin;
					st.body.bounds[last][0]=rc.leftMargin;
					
				}
				
			}
			else
			{
				//label and value in the same row
				if (st.wrap && rc.alignStyle!=0)
				{
					usesTwoColumns=true;
					
					
				}
			}
			
			
			if (st.wrap && rc.x>rc.leftMargin)
				rc.startLine(rc.getFontHeight());
				
			
			// Only the nearest earlier non-null element is checked; if it does not share the row,
			// the cell is moved back to the left margin with its value 2 after the label.
			if (usesTwoColumns)
			{
				//check again if second column is now empty
				boolean rowShared=false;
				
				for (int i=rc.items.length-2; i>=0;i--)
				{
					
					Element other=rc.items[i];
					if (other==null || other.owner==null) continue;
					int top=other.owner.getBottom(other)-other.owner.getHeight(other);
					
					if (top >= y)
					{
						rowShared=true;
						
						
					}
					break;
				}
				if (!rowShared)
				{
					//relayout
					st.header.sizes[0]=rc.leftMargin;
					st.header.sizes[2]=st.header.sizes[0]+width;
					st.body.bounds[0][0]=st.header.sizes[2]+2;
					PageLoader.textRenderer.rebuildBounds(st);
					
					
				}
				
				return null;
			}
		}
		
		return null;
		
		
		
	}
		
	
	
	
	
	
	
	
	
	
	/**
	 * Package-visible access to copyLayout.
	 */
	static void copyLayoutState(Flow dst,Flow src)
	{
		copyLayout(dst,src);
	}
	
	/**
	 * Creates the handler for a menu item.
	 * @param type the tag type
	 * @param title the title
	 * @param descr the description
	 * @param action the action
	 * @param rc the render context
	 */
	public static ItemHandler createHandler(char type, String title, String descr,
			String action, Flow rc) {
		ItemHandler ih=null;
				
		// 'i'/'n' render the action as page-set XML, 'd' uploads, 's' goes to the command
		// dispatcher, and other types are left to AppContext.
		if (type=='i' || type=='n')
		{
			//create a render task
			String xml=wrapPageSet(action);
			ih=new RenderTask(xml);
		}
		else if (type=='d')
		{
			ih=new UploadTask(descr, action,title, false);
		}
		else if (type=='s')
		{
			ih=CommandDispatcher.createAction(descr, action, title);
		}
		else
		{
			//now use the AppContext to add support for other types
			ih=AppContext.createHandler(type, descr, action, title);
		}
		return ih;
	
	}
	
	
	/**
	 * Fixed resource ids per type character; other types ask AppContext, and any result of 0 or
	 * less falls back to 3.
	 */
	public static int actionImageId(char type,String title)
	{
		if (type=='s')
		{
			return 3;							
		}
		else if (type=='i' ||type=='n')
		{
			
			return 8;
			
		}
		else if (type=='d')
		{
			return 11;
			
		}
		else if (type=='u' || type=='q')
		{
			return 12;
		}
		else if (type=='m' || type=='h')
		{
			return 2;
		}
		else
		{
			//now use the AppContext to add support for other types
			int imageId=AppContext.customImageIndex(false, type, title);
			if (imageId>0)
			{
				return imageId;
			}
		}
		//standard type
		return 3;
	}
	
	/**
	 * Same as actionImageId for page items, with its own table.
	 */
	public static int pageImageId(char type,String title)
	{
		if ( type=='m' || type=='h')
		{
			return 2;
		}
		else if (type=='i' ||type=='n' || type=='s'|| type=='y')
		{
			return 3;
		}
		else
		{
			//now use the AppContext to add support for other types
			int imageId=AppContext.customImageIndex(true, type, title);
			if (imageId>0)
			{
				return imageId;
			}
		}
		//standard type
		return 3;
	}
	
	
	
	/**
	 * Keys match buildMenu's reading: u url, t title, di icon, dt display type, w image title; the
	 * "men" name takes the non-panel branch.
	 */
	public static String menuTag(String url,String title,String imgTitle,String icon,char displayType)
	{
		return new StringBuffer().append("<men ").append("u=\"").append(url).append("\" t=\"").append(title).append("\" di=\"").append(icon).append("\" dt=\"").append(displayType).append("\"  w=\"").append(ArrayUtils.escape(imgTitle)).append("\"/>").toString();		
	}
	
	/**
	 * Any "<pa" substring counts as already wrapped; otherwise "<x/>" becomes a ps element with
	 * the page-set title around a pa element holding "<x/>".
	 */
	public static String wrapPageSet(String xml)
	{
		if (xml.indexOf("<pa")<0)
		{
			
			xml=new StringBuffer().append("<ps t=\"").append(Resources.getString(Resources.PAGE_SET_TITLE)).append("\"><pa>")
				.append(xml).append("</pa></ps>").toString();
		}
		return xml;
	}
	
	/**
	 * The m and di/dt attributes are written only when direct or icon is non-null; buildMenu reads
	 * m as the image title.
	 */
	public static String buttonTag(char t,String label,String action,String direct,String icon,char dt)
	{
		return new StringBuffer().append("<but t=\"").append(t).append("\" a=\"").append(ArrayUtils.escape(label)).append("\" d=\"").append(ArrayUtils.escape(action)).append("\"")
			.append(direct!=null?new StringBuffer().append(" m=\"").append(ArrayUtils.escape(direct)).append("\"").toString():"")
			.append(icon!=null?new StringBuffer().append(" di=\"").append(ArrayUtils.escape(icon)).append("\" dt=\"").append(dt).append("\"").toString():"")
			.append("/>")
			.toString();
		
	}
	
	public static Element buildDefaultMenu(Params tag,Flow rc,Page page)
	{
		
		// The menu starts on a new, centered line below a rule element.
		rc.startLine(rc.getFontHeight()); //new Line
		rc.alignStyle=1;
		//create the element holding the menu element
		PageLoader.addElement(rc, LayoutTags.createRule(tag, rc));
		boolean hasImg=false, hasTitle=false;
		
		for (int i=0;i<tag.keys.length;i++)
		{
			if (tag.keys[i].compareTo("di")==0)
			{
				hasImg=true;
			}
			else if (tag.keys[i].indexOf("w")==0)
			{
				hasTitle=true;
			}
		}
		
		// Keys are appended to the caller's Params in place.
		if (!hasImg)
		{
			tag.keys=ArrayUtils.appendString(tag.keys,"di"); tag.values=ArrayUtils.appendString(tag.values,"15");
			tag.keys=ArrayUtils.appendString(tag.keys,"dt"); tag.values=ArrayUtils.appendString(tag.values,"l");
		}
		
		String def=new StringBuffer().append(' ').append(Resources.getString(Resources.DEFAULT_LABEL)).toString();
		if (!hasTitle)
		{
			tag.keys=ArrayUtils.appendString(tag.keys,"w"); tag.values=ArrayUtils.appendString(tag.values,def);
		}
		// f=0 is appended last, and buildMenu's loop keeps the last value of a key, so this
		// overrides any earlier f.
		tag.keys=ArrayUtils.appendString(tag.keys,"f"); tag.values=ArrayUtils.appendString(tag.values,"0");
		
		
		return MenuBuilder.buildMenu(tag, rc, page);
	}
	
}
