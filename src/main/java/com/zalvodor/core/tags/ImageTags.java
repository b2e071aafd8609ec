package com.zalvodor.core.tags;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.image.ImageRenderer;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.LayoutTags;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.media.util.Params;
import com.zalvodor.m.util.Resources;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image tag rendering and image loading.
 */
public class ImageTags {
	// horizontal padding around an image
	public static int padding=2;
	
	/**
	 * Image renderer.
	 *
	 * Returns null when no url is given or the image cannot be loaded.
	 */
	public static Element createImageTag(Params tag, Flow c, Page source)
	{
		String url=null;
		String typeString = "l";
		for(int i=0; i<tag.keys.length;i++)
		{
			// Only the first key character is checked; every other key goes to the break parser.
			char key=tag.keys[i].charAt(0);
			if(key=='u') //url
				url=tag.values[i];
			else if(key=='t') //type
				typeString=tag.values[i].toLowerCase();
			else
			{
				//break id
				c.alignStyle = LayoutTags.parseAlignment(tag, i, c.alignStyle);
			}
		}
		if(url==null) return null;
		
		// The type letter selects the load path; a trailing 'c' in the full type string enables
		// the cache.
		char type = typeString.charAt(0);
		IntHolder imageKey=new IntHolder(-1);
		IntHolder dataIndex=new IntHolder(-1);
		Image img=loadImage(url, type, typeString, source, c, imageKey, dataIndex, 2);
		
		if(img==null) return null;
		
		// Type 'r' images become menu items with their own source instead of plain image elements.
		if(type=='r')
		{
			ItemHandler handler=createImageSource(url, null, typeString, c);
			return MenuBuilder.layoutMenuItem(c, ItemUtils.createImageItem(c,img,imageKey.value,-1, Resources.getString(Resources.IMAGE_LABEL), handler,  c.font, -1, -1, c.x, c.y, c.width, false, false,PageLoader.textRenderer));
		}
		int[] bounds=computeImageBounds(img,c);
				
		// Records whether the image is wider than the line before the bounds clamp it.
		boolean tooWide=img.getWidth()>c.width;
		return new ImageElement(bounds, img,dataIndex.value,imageKey.value,tooWide, null,(ImageRenderer)PageLoader.findHandler(ImageRenderer.kind));
		
	}

	/**
	 * Creates the source handler for an image.
	 */
	public static ItemHandler createImageSource(String url, String label, String typeString, Flow c) 
	{
		String filesrc=null;
		// A type without a source letter, such as plain "r", loads locally as the default type "l".
		if(typeString!=null && typeString.indexOf('l')<0) typeString+="l";
		// The 'l' must sit after the first character, so "l" alone leaves
		// filesrc null.
		if(typeString!=null && typeString.indexOf('l')>0)
		{
			filesrc="l";
			//file name search
			int id = ArrayUtils.indexOf(c.labels, filesrc+url);
			if(id>=0)
			{
				// The "c" marker means url now holds a data index rather than a name.
				filesrc=filesrc+"c";
				url=id+"";
			}
			filesrc=filesrc+"|image/";
		}
		// filesrc must be set here; a null or unmatched typeString makes charAt throw.
		return new XmlPageTask(filesrc.charAt(0),url,false,filesrc);
	}

	/**
	 * Computes the bounds {x1, y1, x2, y2} of an image on the current line.
	 */
	public static int[] computeImageBounds(Image img, Flow c) 
	{
		return layoutImageBounds(img.getWidth(), img.getHeight(), c);
	}
	
	public static int[] layoutImageBounds(int picw, int pich, Flow c)
	{
		// Keeps a 5 pixel margin, so on a 100 wide line an image is at most 95 wide.
		if(picw>(c.width)-5) picw=(c.width)-5;
		
		int[] bounds=new int[]{c.x + padding, c.y, c.x + picw + (2*padding), c.y + pich};
		if(bounds[2]>=c.width )
		{
			// Wraps only when the line already holds content; at x=0 it stays and overflows.
			if(c.x>0)
			{
				// does not fit: move to the next line
				c.startLine(pich);
				bounds[0]=c.x+padding;
				bounds[1]=c.y;
				bounds[2]=bounds[0]+picw+(2*padding);
				if(picw>c.width) bounds[2]=c.width;
				bounds[3]=bounds[1]+pich;
			}
		}	
		// The height is always limited by the connection, even when no wrap happened.
		bounds[3] = bounds[1] + c.reserveSpace(bounds[1],pich);
		return bounds;
	}
	
	public static Image loadImage(String url, char type, String typeString, Page source, Flow c, IntHolder imageKey, IntHolder dataIndex, int fallback)
	{
		try 
		{
		    boolean cacheNet=false;
            // The cache key joins the full type string and the url, matching the key used on
            // write.
            if(typeString!=null && typeString.charAt(typeString.length()-1)=='c') 
                cacheNet=true;
            
            if(cacheNet)
            {
                byte[] bytes = Resources.readCache(typeString+url, null);
                if(bytes!=null) 
                {
                    //need to store so that we can access it afterwards through engines direct image requests
                    storeImage(type+url, bytes, dataIndex, source, c);                
                    return Image.createImage(bytes,0,bytes.length);
                }    
            }
                		    
			// For type 'c' the url itself is the data index, set below, so no name lookup is done.
			if(type!='c') dataIndex.value = ArrayUtils.indexOf(c.labels, type+url);
			
            if(dataIndex.value>=0)
            {
				//try from current page
                byte[] bytes = source.loadData(dataIndex.value, c.task);                
                if(bytes!=null)
                {
                	if(cacheNet) Resources.writeCache(typeString+url, bytes, "image/");
                    return Image.createImage(bytes, 0, bytes.length);
                }    
			}
			if(type=='l')
			{
				//try to load from local storage
				if(url.charAt(0)=='/') //absolute path: load from the application resources
				{
					byte[] bytes = Resources.readResource(url);
					if(bytes!=null)
					{
						
						storeImage(type+url, bytes, dataIndex, source, c); //store in page so that we can access it later again for another item
						return Image.createImage(bytes,0,bytes.length);
					}	
				}
                
                //try to load from keyimg
				imageKey.value = ArrayUtils.parseInt(url, -1);
				if(imageKey.value>=0) 
				{
					Image icon=Resources.getImage(imageKey.value);
                    if(icon!=null) return icon;
				}
                
                
			}
			else if(type=='c')
			{
				//load from current page
				Page engine=AppState.instance.mainForm.page;
				if(engine!=null)
				{
					dataIndex.value = ArrayUtils.parseInt(url, -1);
					// A non-numeric url retries as a local image, with the default type and no
					// cache.
					if(dataIndex.value<0) return loadImage(url, 'l', "l", source, c, imageKey, dataIndex, fallback);
					
					byte[] bytes = engine.loadData(dataIndex.value, c.task);                
		            if(bytes!=null) return Image.createImage(bytes, 0, bytes.length);
		                			
				}	
			}
			else if(type=='r')
			{
				// Type 'r' always uses the icon at index 23, whatever the url.
				imageKey.value = 23;									
				return Resources.getImage(imageKey.value);
			}
			
			
		} catch (Exception e) {
						
			ArrayUtils.logError(e, "IMAGE EXCEPTION:"+e.getMessage());
		}
		//	load default image
		return createFallbackImage(fallback, imageKey, dataIndex);
	}

	public static Image createImageFromBytes(byte[] imgBytes, int fallback)
	{
		try {
			if(imgBytes!=null) return Image.createImage(imgBytes, 0, imgBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The image is chosen only by fallback; 1 and 2 give icons, any other value gives null.
		return createFallbackImage(fallback, new IntHolder(0), new IntHolder(0));
	}

	/**
	 * Creates an image from a stream, or the fallback image if that fails.
	 */
	public static Image createImageFromStream(InputStream imgStream, int fallback)
	{
		try {
			if(imgStream!=null) return Image.createImage(imgStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFallbackImage(fallback, new IntHolder(0), new IntHolder(0));
	}
	public static Image createFallbackImage(int fallback, IntHolder imageKey, IntHolder dataIndex)
	{
		if(fallback==1)
		{
			dataIndex.value = -1;
			imageKey.value = 29;	
			return Resources.getImage(imageKey.value);
		}
		else if(fallback==2)
		{
			dataIndex.value = -1;
			imageKey.value = 30;	
			return Resources.getImage(imageKey.value);
		}
		return null;
	}
	
	public static void storeImage(String url, byte[] bytes, IntHolder dataIndex, Page engine, Flow c) 
	{
		try 
		{
			engine.addData(bytes, url, c);
			// Assumes addData appends, so the newest entry's index is the length minus one.
			dataIndex.value = c.labels.length-1;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

    public static String buildImageTagMarkup(String url, char type) 
    {
        return "<im u=\""+url+"\" t=\""+type+"\"/>";
    }
    public static Element createFetchedImageTag(Params tag, Page source, Flow c) 
    {
 
        String target = "image";
        try 
        {
	        for(int i=0; i<tag.keys.length; i++) 
	        {
	            // Target keys are renamed to "__" so later tag parsing ignores them.
	            if(tag.keys[i].indexOf("ta")==0) //target
        		{
	                target = tag.values[i];
	                tag.keys[i] = "__";
        		}
	        }
	        
	        // The current time gives a fresh name for the temporary image, read back as url
	        // "l"+tempId.
	        long tempId = System.currentTimeMillis();
	        //store temp mem cache image
	        String content = PageLoader.readUntilEndTag("ini", c, true, true);
	        byte[] bytes = ArrayUtils.toBytes(content);
	        IntHolder dataIndex=new IntHolder(-1);
			storeImage("l"+tempId, bytes, dataIndex, source, c);
	        //transform into a normal image tag (which will load from resource)
	        tag.values = ArrayUtils.append(tag.values, "l");
	        tag.values = ArrayUtils.append(tag.values, tempId+"");
	        if(target.compareTo("image")==0) 
	        {
	            tag.keys = ArrayUtils.append(tag.keys, "t"); 
	            tag.keys = ArrayUtils.append(tag.keys, "u"); 
		        
		        return createImageTag(tag, c, source);
	        }
	        else
	        {
	            //to other render task
	            tag.name = target;
	            int prefixLength=3;
	            // The prefix is the first three characters of the target name, or fewer if it is
	            // shorter.
	            if(target.length()<3) prefixLength=target.length();
	            tag.shortName = target.substring(0,prefixLength);
	            tag.keys = ArrayUtils.append(tag.keys, "dt"); 
	            tag.keys = ArrayUtils.append(tag.keys, "di"); 
	            
	            // render next tag
	    		Resources.reset();
	    		return TagFactory.createElement(tag, c, source); 
	        }
        } catch (Exception e) {
        	ScreenFlow.showError(c.task,"Invalid INIMG-Tag!",e);
		}
		return null;
        
    }
}
