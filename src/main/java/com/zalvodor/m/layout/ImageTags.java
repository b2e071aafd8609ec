package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.IconItem;
import com.zalvodor.gui.render.ImageHandler;
import com.zalvodor.core.tags.image.ItemUtils;
import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.ui.task.TaskHelper;
import com.zalvodor.core.source.impl.XmlPageTask;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.media.util.TextUtil;

import javax.microedition.lcdui.Image;

public class ImageTags
{
	
	public static int imageSpacing = 2;

	/**
	 * Parameters other than u and t are read as alignment. A missing URL, or an image that fails
	 * to load, yields no element.
	 */
	public static Element renderImageTag(Params params, Flow flow, Page p)
	{
	  	   	
		String url=null;
	    char type='l';
	    String mime="l";
        
        for(int i=0;i<params.keys.length;i++)
        {
        	if(params.keys[i].charAt(0)=='u') //URL
        		url = params.values[i];	
        	else if(params.keys[i].charAt(0)=='t') //type
        		mime = params.values[i].toLowerCase();
        	else
        		flow.alignStyle=LayoutTags.parseAlignment(params, i, flow.alignStyle);
        }
        
        if(url==null) return null;

        char firstLetter = mime.charAt(0);
        
	    IntHolder resourceId=new IntHolder(-1);
	    IntHolder blobIndex=new IntHolder(-1);
	    
        // Fallback mode 2 gives the fallback icon on failure, so img is null only if that icon
        // resource is missing.
        Image img = loadImage(url, firstLetter, mime, p, flow,resourceId,blobIndex, 2);

        if(img==null)
        	return null;
	        	
	    ItemHandler request = null;
	    
		
        //correct size, create icon & return it
        if(firstLetter=='r')
        {
        	request = createImageRequest(url, null, mime, flow);
        	return MenuBuilder.layoutMenuItem(flow, ItemUtils.createImageItem(flow, img, resourceId.value, -1, Resources.getString(Resources.PLAYER_LABEL), request, flow.font, -1, -1, flow.x, flow.y, flow.width, false,false, PageLoader.textRenderer));
	    	
        }else{
	    	
		    return new IconItem(imageBounds(img,flow), img, blobIndex.value, resourceId.value, img.getWidth()>flow.width, request, (ImageHandler) PageLoader.findHandler(ImageHandler.TYPE_ID));
        }
	
	}
	
	public static ItemHandler createImageRequest(String url, String cat, String mime, Flow flow)
	{
		ItemHandler request = null;
		String requestMime = null;

	    // A type without a source letter, such as plain "r", loads locally as the default type "l".
	    if(mime!=null && mime.indexOf('l')<0) mime+="l";
	    // Only a mime with 'l' after its first character gets a request mime. Otherwise
	    // requestMime stays null and charAt throws.
	    if(mime!=null && mime.indexOf('l')>0){
	     	String before="l";
	     	// If the image is already stored in the flow, the URL is replaced by its label index,
	     	// and "c" marks it as a cached lookup.
	     	int pos = TextUtil.indexOfString(flow.labels, before+url);
	     	if(pos>=0)
	          {
	     	    requestMime=before+"c|image/";
	       		url=pos+"";
	          }
	     	else
	              requestMime=before+"|image/";
	    }
      	  
	    request = new XmlPageTask(requestMime.charAt(0), url, false, requestMime);
	    return request;
	}

	
	public static int[] imageBounds(Image img, Flow f)
    {
		return layoutImageRect(img.getWidth(), img.getHeight(), f);
    }
	
	/**
	 * Returns {x, y, right, bottom}. Width is capped at the flow width minus 5, and the image
	 * wraps to a new line if it would overflow a non-empty line.
	 */
	public static int[] layoutImageRect(int w, int h, Flow f){

		int imgw = w;
		int maxWidth = f.width-5;
		if(imgw>maxWidth)
			imgw = maxWidth;
		int imgh = h;

		int[] bounds = new int[4];
		
        //CalcBounds
        bounds[0] = f.x+imageSpacing;//x
        bounds[1] = f.y;//y
        // For example, x 10 and width 40 give a right edge of 10+40+2*2 = 54.
        bounds[2] = (f.x+imgw+imageSpacing*2);
        bounds[3] = f.y+imgh;
        
        if((bounds[2]>=f.width) && (f.x>0))
        {
            f.startLine(imgh);
         
            bounds[0] = (f.x+imageSpacing);//x
            bounds[1] = (f.y);//y
            bounds[2] = (bounds[0]+imgw+imageSpacing*2);
            
            if(imgw>f.width)
            	bounds[2] = f.width;
            
            bounds[3] = bounds[1]+imgh;
        }
        
        // The bottom edge is set by the space actually reserved, which may differ from the raw
        // image height.
        bounds[3] = bounds[1] + f.reserveSpace(bounds[1], imgh);
        
        return bounds;
	}

    /**
     * Lookup order: byte cache (mime ending in 'c'), blobs stored in the flow, then by type: local
     * files or resources, another page's blobs, or a default icon. blobIndex receives the flow blob
     * index, and resourceId the built-in resource id.
     */
    public static Image loadImage(String url, char type, String mime, Page p, Flow flow, IntHolder resourceId, IntHolder blobIndex, int fallbackMode)
    {

    	
    	try{
        	String key=null;
        	Image img=null;
        	byte[] b=null;
        	
        	boolean useCache = mime!=null && mime.charAt(mime.length()-1)=='c';
        	//load from local image cache
        	if(useCache)
        	{
	            b= Resources.readCache(mime+url, null);
	            
	            if(b!=null)
	            {
	            	//store in canvas
	            	key=type+url;
	            	// Storing the bytes in the flow first lets later tags find the image by label
	            	// instead of reading the cache again.
	            	storeImage(key, b, blobIndex, p, flow);
	            	
	            	img=Image.createImage(b,0,b.length);
	            	
	            	return img; //return image
	            }  
        	}	
    	        	
            
        	// For type 'c', the id comes from the URL below, not from a label lookup.
        	if(type!='c')
        		blobIndex.value= TextUtil.indexOfString(flow.labels, type+url);
        	
        	//try to load from canvas
            if(blobIndex.value>=0)
            {
                b=p.loadData(blobIndex.value, flow.task);
                if(b!=null)
                {
                	if(useCache)
                		Resources.writeCache((mime+url), b,"image/");
                	img=Image.createImage(b,0,b.length);

                	return img;
                }

            }
            //local resource
	        if(type=='l')
	    	{
	            //from SD card, sandbox
	            if(url.charAt(0)=='/'){

                    
                    b= Resources.readResource(url);
		            if(b!=null)
		            {
		            	//store in canvas
		            	key='l'+url;
		            	storeImage(key, b, blobIndex, p, flow);
		            	
		            	img=Image.createImage(b,0,b.length);
		            	
		            	return img; //return image
		            }  
	            }

	        	//built-in resources
	            resourceId.value = TextUtil.parseIntOr(url, -1);
	            if(resourceId.value>=0)
	            {
	            	img=Resources.getImage(resourceId.value);
	              
	                if(img!=null)
	                	return img;
	                    
	            }
	            
	    	}else if(type=='c'){
				    		
	    		Page shownPage=AppState.instance.mainForm.page;
		    	if(shownPage!=null)
		    	{
			    	blobIndex.value=TextUtil.parseIntOr(url, -1);

		            // A non-numeric URL is retried as a local image, with the same fallback mode.
		            if(blobIndex.value<0) return loadImage(url,'l',"l",p,flow,resourceId, blobIndex, fallbackMode); //no numeric id, load as local image
		            
			        b=shownPage.loadData(blobIndex.value, flow.task);
		            if(b!=null)
		            {
		            	img=Image.createImage(b,0,b.length);
		            	return img;
		            }
		    	}
	            
	    	}else if(type=='r'){
	    	
	            resourceId.value=23; //default icon
	            
	            return Resources.getImage(resourceId.value);
	    	}
            
        }catch (Exception e) {
			TextUtil.logError(e, "IMAGE EXCEPTION:"+e.getMessage());
		}
        
        // Reached on any exception or when nothing loads.
        return fallbackImage(fallbackMode, resourceId, blobIndex);
    }
    
    /**
     * Decode failures and null bytes both fall back to the mode-specific icon.
     */
    public static Image createImageOrFallback(byte[] b, int fallbackMode){
    	
    	try{
    		if(b!=null)
    		 return Image.createImage(b, 0, b.length);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return fallbackImage(fallbackMode, new IntHolder(0), new IntHolder(0));
    	
    }
    
    /**
     * fallbackMode 1 and 2 return different built-in icons. blobIndex is reset so no stored blob is
     * referenced. Any other mode returns null.
     */
    public static Image fallbackImage(int fallbackMode, IntHolder resourceId, IntHolder blobIndex){
    	//replacement icon for an image that failed to load
    	if(fallbackMode==1)
        {
    		blobIndex.value=-1; //to prevent error
        	
        	resourceId.value=29;
        	return Resources.getImage(resourceId.value);        	
        }else if(fallbackMode==2)
    	{
        	blobIndex.value=-1; //to prevent error
        	resourceId.value=30;
        	return Resources.getImage(resourceId.value);        	
    	}
    	//normal image: return null
    	return null;
    }
 
    public static void storeImage(String key, byte[] b, IntHolder blobIndex, Page p, Flow flow){
    	try
    	{
	        p.appendBlob(b,key, flow);
	        // The new blob is assumed to be the last label, so the index is only valid if
	        // appendBlob appends exactly one label.
	        blobIndex.value = flow.labels.length-1;
    	}catch (Exception e) {
			e.printStackTrace();
		}

    }
    
	public static String imageTag(String url, char type)
    {
    	return "<im u=\""+url+"\" t=\""+type+"\"/>";
    }
    
    /**
     * Decodes base64 image data up to the "ini" end tag and stores it under the key "l"+timestamp.
     * It then re-dispatches as an image tag or as the tag named by a "ta..." parameter.
     */
    static public Element renderInlineImage(Params params, Page page, Flow flow){
    	
    	try{
    		
    		String defaultTag = "image";
        	for(int i=0; i<params.keys.length; i++){
        		
        		//target tag name
        		int pos= params.keys[i].indexOf("ta");
        		if(pos==0)
        		{
        			defaultTag = params.values[i];
        			// The target parameter is renamed so it will not be read again as a tag
        			// attribute.
        			params.keys[i]="__";
        		}
        	}
    		//load image bytes within inimg-tag
    		
    		long now = System.currentTimeMillis();
    		
    		byte[] b = TextUtil.decodeBase64(PageLoader.readUntilEndTag("ini", flow, true, true));
			//cached image, canvas key
    		IntHolder res=new IntHolder(-1);
			storeImage("l"+now, b, res, page,flow);
	
			//add numeric url with already existing local image key to params
			params.values = TextUtil.appendString(params.values, "l");
			params.values = TextUtil.appendString(params.values, now+"");
			
		
			if(defaultTag.compareTo("image")==0)
			{
		        //change attributes for tag name image
				params.keys = TextUtil.appendString(params.keys, "t");
	    		params.keys = TextUtil.appendString(params.keys, "u");	  	
		        return renderImageTag(params,flow,page);
			}else{
	            
	            params.name = defaultTag;
	            int prefixLength=3;
	            if(defaultTag.length()<3) prefixLength=defaultTag.length();
	            
	            // The prefix is the first three letters of the tag name, or the whole name if it
	            // is shorter.
	            params.shortName = defaultTag.substring(0,prefixLength);
	            //set default types
		        params.keys = TextUtil.appendString(params.keys, "dt");
		        params.keys = TextUtil.appendString(params.keys, "di");

	        	Resources.reset();
	        	
		        return PageFactory.createElement(params,flow,page);
			}
	        
    	}catch (Exception e) {
    		
    		TaskHelper.handleError(flow.task, "Invalid INIMG-Tag!", e);
    	}
		return null;
    }



}
