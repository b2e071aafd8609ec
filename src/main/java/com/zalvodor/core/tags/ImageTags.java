package com.zalvodor.core.tags;

import com.zalvodor.app.AppState;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.app.command.ScreenFlow;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.core.tags.image.ImageRenderer;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.ImageElement;
import com.zalvodor.app.ui.MainCanvas;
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
		IntHolder currentdir=new IntHolder(-1);
		IntHolder currentid=new IntHolder(-1);
		Image img=loadImage(url, type, typeString, source, c, currentdir, currentid, 2);
		
		if(img==null) return null;
		
		// Type 'r' images become menu items with their own source instead of plain image elements.
		if(type=='r')
		{
			ItemHandler source2=createImageSource(url, null, typeString, c);
			return MenuBuilder.layoutMenuItem(c, ItemUtils.createImageItem(c,img,currentdir.value,-1, Resources.getString(Resources.R), source2,  c.font, -1, -1, c.x, c.y, c.width, false, false,PageLoader.textRenderer));
		}
		int[] im=computeImageBounds(img,c);
				
		// Records whether the image is wider than the line before the bounds clamp it.
		boolean mw=img.getWidth()>c.width;
		return new ImageElement(im, img,currentid.value,currentdir.value,mw, null,(ImageRenderer)PageLoader.findHandler(ImageRenderer.kind));
		
	}

	/**
	 * Creates the source handler for an image.
	 */
	public static ItemHandler createImageSource(String url, String label, String suffix, Flow c) 
	{
		String filesrc=null;
		// A type without a source letter, such as plain "r", loads locally as the default type "l".
		if(suffix!=null && suffix.indexOf(108)<0) suffix+="l";
		// 108 is the character 'l'; it must sit after the first character, so "l" alone leaves
		// filesrc null.
		if(suffix!=null && suffix.indexOf(108)>0)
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
		// filesrc must be set here; a null or unmatched suffix makes charAt throw.
		ItemHandler source2=new XmlPageTask(filesrc.charAt(0),url,false,filesrc);
		return source2;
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
		
		int[] im=new int[]{c.x + padding, c.y, c.x + picw + (2*padding), c.y + pich};
		if(im[2]>=c.width )
		{
			// Wraps only when the line already holds content; at x=0 it stays and overflows.
			if(c.x>0)
			{
				// does not fit: move to the next line
				c.startLine(pich);
				im[0]=c.x+padding;
				im[1]=c.y;
				im[2]=im[0]+picw+(2*padding);
				if(picw>c.width) im[2]=c.width;
				im[3]=im[1]+pich;
			}
		}	
		// The height is always limited by the connection, even when no wrap happened.
		im[3] = im[1] + c.reserveSpace(im[1],pich);
		return im;
	}
	
	public static Image loadImage(String url, char type, String type_string, Page source, Flow c, IntHolder currentdir, IntHolder currentid, int addImg)
	{
		try 
		{
		    boolean cacheNet=false;
            // The cache key joins the full type string and the url, matching the key used on
            // write.
            if(type_string!=null && type_string.charAt(type_string.length()-1)=='c') 
                cacheNet=true;
            
            if(cacheNet)
            {
                byte[] barr = Resources.readCache(type_string+url, null);
                if(barr!=null) 
                {
                    //need to store so that we can access it afterwards through engines direct image requests
                    storeImage(type+url, barr, currentid, source, c);                
                    return Image.createImage(barr,0,barr.length);
                }    
            }
                		    
			// For type 'c' the url itself is the data index, set below, so no name lookup is done.
			if(type!='c') currentid.value = ArrayUtils.indexOf(c.labels, type+url);
			
            if(currentid.value>=0)
            {
				//try from current page
                byte[] barr = source.loadPage(currentid.value, c.task);                
                if(barr!=null)
                {
                	if(cacheNet) Resources.writeCache(type_string+url, barr, "image/");
                    return Image.createImage(barr, 0, barr.length);
                }    
			}
			if(type=='l')
			{
				//try to load from local storage
				if(url.charAt(0)=='/') //absolute path: load from the application resources
				{
					byte[] barr = Resources.readResource(url);
					if(barr!=null)
					{
						
						storeImage(type+url, barr, currentid, source, c); //store in page so that we can access it later again for another item
						return Image.createImage(barr,0,barr.length);
					}	
				}
                
                //try to load from keyimg
				currentdir.value = ArrayUtils.parseInt(url, -1);
				if(currentdir.value>=0) 
				{
					Image i_=Resources.getIcon(currentdir.value);
                    if(i_!=null) return i_;
				}
                
                
			}
			else if(type=='c')
			{
				//load from current engine
				Page p2=((MainCanvas)AppState.ScreenFlags.canvas).engine;
				if(p2!=null)
				{
					currentid.value = ArrayUtils.parseInt(url, -1);
					// A non-numeric url retries as a local image, with the default type and no
					// cache.
					if(currentid.value<0) return loadImage(url, 'l', "l", source, c, currentdir, currentid, addImg);
					
					byte[] barr = p2.loadPage(currentid.value, c.task);                
		            if(barr!=null) return Image.createImage(barr, 0, barr.length);
		                			
				}	
			}
			else if(type=='r')
			{
				// Type 'r' always uses the icon at index 23, whatever the url.
				currentdir.value = 23;									
				return Resources.getIcon(currentdir.value);
			}
			
			
		} catch (Exception e) {
						
			ArrayUtils.logError(e, "IMAGE EXCEPTION:"+e.getMessage());
		}
		//	load default image
		return createFallbackImage(addImg, currentdir, currentid);
	}

	public static Image createImageFromBytes(byte[] imgBytes, int addImg)
	{
		try {
			if(imgBytes!=null) return Image.createImage(imgBytes, 0, imgBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback is chosen only by addImg; 1 and 2 give icons, any other value gives null.
		return createFallbackImage(addImg, new IntHolder(0), new IntHolder(0));
	}

	/**
	 * Creates an image from a stream, or the fallback image if that fails.
	 */
	public static Image createImageFromStream(InputStream imgStream, int addImg)
	{
		try {
			if(imgStream!=null) return Image.createImage(imgStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createFallbackImage(addImg, new IntHolder(0), new IntHolder(0));
	}
	public static Image createFallbackImage(int aut, IntHolder currentdir, IntHolder currentid)
	{
		if(aut==1)
		{
			currentid.value = -1;
			currentdir.value = 29;	
			return Resources.getIcon(currentdir.value);
		}
		else if(aut==2)
		{
			currentid.value = -1;
			currentdir.value = 30;	
			return Resources.getIcon(currentdir.value);
		}
		return null;
	}
	
	public static void storeImage(String url, byte[] barr, IntHolder currentid, Page engine, Flow c) 
	{
		try 
		{
			engine.addData(barr, url, c);
			// Assumes addData appends, so the newest entry's index is the length minus one.
			currentid.value = c.labels.length-1;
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
 
        String img_type = "image";
        try 
        {
	        for(int i=0; i<tag.keys.length; i++) 
	        {
	            // Target keys are renamed to "__" so later tag parsing ignores them.
	            if(tag.keys[i].indexOf("ta")==0) //target
        		{
	                img_type = tag.values[i];
	                tag.keys[i] = "__";
        		}
	        }
	        
	        // The current time gives a fresh name for the temporary image, read back as url
	        // "l"+nr.
	        long nr = System.currentTimeMillis();
	        //store temp mem cache image
	        String res = PageLoader.readUntilEndTag("ini", c, true, true);
	        byte[] barr = ArrayUtils.toBytes(res);
	        IntHolder currentid=new IntHolder(-1);
			storeImage("l"+nr, barr, currentid, source, c);
	        //transform into a normal image tag (which will load from resource)
	        tag.values = ArrayUtils.append(tag.values, "l");
	        tag.values = ArrayUtils.append(tag.values, nr+"");
	        if(img_type.compareTo("image")==0) 
	        {
	            tag.keys = ArrayUtils.append(tag.keys, "t"); 
	            tag.keys = ArrayUtils.append(tag.keys, "u"); 
		        
		        return createImageTag(tag, c, source);
	        }
	        else
	        {
	            //to other render task
	            tag.name = img_type;
	            int te=3;
	            // The prefix is the first three characters of the target name, or fewer if it is
	            // shorter.
	            if(img_type.length()<3) te=img_type.length();
	            tag.shortName = img_type.substring(0,te);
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
