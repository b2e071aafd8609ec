package com.zalvodor.core.tags;

import com.zalvodor.app.AppState;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.m.layout.TextLayouter;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.Params;

import javax.microedition.media.Manager;

/**
 * Evaluates condition tags against system, application and device properties.
 */
public class ConditionTags {
	
	/**
	 * Resolves the property given by the tag's type and value and renders it as text.
	 *
	 * Returns null when no value is given or the property cannot be resolved.
	 */
	public static Element evaluateTag(Params tag, Flow c, Page source)
	{
        // Type stays '0' when no t key is present, so resolveProperty falls through to
        // TagFactory.getSystemInfo.
        char type='0';
        String value=null;
        for(int i=0; i<tag.keys.length; i++)
        {
        	// Only the first character of each key is matched, so "type" and "t" are treated
        	// alike.
        	char key=tag.keys[i].charAt(0);
            if(key=='t') //type
            	type = tag.values[i].toLowerCase().charAt(0);
            else if(key=='v') //value
                value = tag.values[i];
        }
		if(value==null) return null;
        
    	String txt = resolveProperty(type,value,false, c, source);
        if(txt==null) return null;
        
        return TextLayouter.layoutText(txt,c);
	}
	/**
	 * isSysProp hides any property whose name contains ".imei" and disables the resource branch.
	 */
	public static String resolveProperty(char type, String value, boolean isSysProp, Flow c, Page source) 
    {
	    String txt = null;
	    if(type=='s')
	    {
	        // The check is case-insensitive; a filtered property yields null rather than the text
	        // "null".
	        if(isSysProp && value.toLowerCase().indexOf(".imei")>=0) return null;
	        txt = System.getProperty(value);
	        // A missing property renders as the literal text "null", so the tag still produces
	        // output.
	        if(txt==null) txt = "null";
	    }
	    else if (type=='a')
	    {
	        txt = AppState.midlet.getAppProperty(value);
	        if(txt==null) txt="null";
	    }
	    else if(type=='e')
	    {
	        // value has the form "type|value"
	        int i=value.indexOf('|');
	        // Without a '|', indexOf returns -1 and substring throws, so 'e' values must contain
	        // the separator.
	        String type2 = value.substring(0,i);
	        String value2 = value.substring(i+1);
	        if(checkCondition(type2, value2,false,c,source)) return "true";
	        else return "false";
	    }
	    else if( !isSysProp && type=='r')
	    {
	        //resource
	        int r=ArrayUtils.parseInt(value, -1);
	        // A non-negative number is a resource key; anything else is looked up by text.
	        if(r>=0)
	        {
	            txt = ""+KeyCodes.getText(r);
	        }
	        else
	        {
	            txt = KeyCodes.findText(value,null);
	        }
	            
	        if(txt==null) txt = "null";
	    }
	    else
	    {
	        txt = TagFactory.getSystemInfo(value, type, c, source);
	    }
	    return txt;
    }

	/**
	 * Eval-tag dispatcher: skips the guarded content when the condition does not hold.
	 *
	 * Always returns null.
	 */
	public static Element handleEvalTag(Params tag, Flow connection, Page source)
	{
		// evalelse reached directly means the preceding eval held, so its own content is skipped.
		if(tag.name.toLowerCase().compareTo("evalelse")==0)
		{
			try 
			{
				PageLoader.readUntilEndTag("eval", connection, false, true);
			} catch (Exception e) {}
			return null;
		}
		
		{
  	        String type=null;
            String value=null;
            boolean neg=false;
            boolean el=false;
            for(int i=0; i<tag.keys.length; i++)
            {
            	char key=tag.keys[i].charAt(0);
                if(key=='t') //type
                	type = tag.values[i].toLowerCase();   
                else if(key=='v') //value
                    value = tag.values[i];           
                else if(key=='n') neg = ArrayUtils.parseBoolean(tag.values[i]);
                else if(key=='e') el = ArrayUtils.parseBoolean(tag.values[i]);
            }            
			// A missing or empty type or value leaves the guarded content in place, as if the
			// condition held.
			if(type==null || value==null || type.length()<1) return null;
			
			if(!ConditionTags.checkCondition(type, value,neg,connection,source))
			{
			    try 
			    {
			        // With e set the eval body is read up to its evalelse; the last flag is false
			        // then.
			        PageLoader.readUntilEndTag(el?"evalelse": "eval", connection, false, !el);
			    } catch (Exception e) {}
			}
		}
		return null;
		        	
	}
    public static boolean checkCondition(String type, String value, boolean neg, Flow c, Page source)
    {
        if(type==null || value==null || type.length()<1) return false;
        
        boolean ret=false;
        
        String sysProp=null;
        boolean mediaCap=false;
        // The whole value, including any operator such as "microedition.profiles=MIDP-2.0", is
        // passed on for splitting.
        if(type.compareTo("sysprop")==0) sysProp=value;
        else if(type.compareTo("capture")==0)
        {
            mediaCap=true;
            // Image capture is checked through the video capture property, as both use one flag.
            if(value.compareTo("image")==0 || value.compareTo("video")==0) sysProp="supports.video.capture";
            else if(value.compareTo("audio")==0) sysProp="supports.audio.capture";
        }
        else if(type.compareTo("api")==0)
        {
            // indexOf(...)==0 accepts any value starting with "file" or "loc".
            if(value.indexOf("file")==0) sysProp = "microedition.io.file.FileConnection.version";
            else if (value.compareTo("mmapi")==0) ret=true;
            else if(value.compareTo("bt")==0) sysProp = "bluetooth.api.version";
            else if(value.indexOf("loc")==0) sysProp = "microedition.location.version";
            else if(value.compareTo("pim")==0) sysProp = "microedition.pim.version";
            else if(value.compareTo("3d")==0) sysProp = "microedition.m3g.version";
            else if(value.compareTo("jtwi")==0) sysProp = "microedition.jtwi.version";
        }
        else if(type.compareTo("display")==0)
        {
            String h[] = splitCondition(value);
            // Only the left side is replaced by the live size, so "width>200" compares the canvas
            // width with 200.
            if(h[0].compareTo("height")==0) h[0]=""+AppState.midlet.canvas.getHeight();
            else if(h[0].compareTo("width")==0) h[0]=""+AppState.midlet.canvas.getWidth();
            
            ret = compareVersions(h);
        }
        else if(type.compareTo("media")==0)
        {
            String ct[] = Manager.getSupportedContentTypes(null);
            if(ct!=null)
            {
	            for(int ii=0; ii<ct.length; ii++)
	            {
	                // The match needs index >0, so a value at the start of a content type never
	                // matches.
	                if(ct[ii].toLowerCase().indexOf(value)>0) 
	                {
	                    ret = true;
	                    break;
	                }
	            }
            }
            
        }      
        else if(type.compareTo("plugin")==0)
        {
            // no check: evaluates to false
        }  
        else if(type.compareTo("run")==0)
        {
            // no check: evaluates to false
        }  
        else if(type.compareTo("pointer")==0)
        {
            // Returns directly, so neg is applied here.
            if(neg) return !AppState.midlet.canvas.hasPointerEvents();
            return AppState.midlet.canvas.hasPointerEvents();
        }  

        if(sysProp!=null)
        {
            String h[] = splitCondition(sysProp);
            h[0] = System.getProperty(h[0]);
            // Capture properties count only when the property reads exactly "true", whatever
            // operator is given.
            if(mediaCap && h[0]!=null && h[0].compareTo("true")==0) ret=true;
            else if(!mediaCap && h[0]!=null && h[1]==null && h[2]==null) ret = true;
            else ret = compareVersions(h);
        }
        // Negation applies after every branch, so unknown types become true when neg is set.
        if(neg) ret = !ret;
        return ret;
    }

    private static boolean compareVersions(String h[])
    {
        // No operator or right side means the comparison fails.
        if(h[1]==null || h[2]==null) return false;
        // A property the device does not define matches no comparison.
        if(h[0]==null) return false;
        
        // Dots become zeros so "2.0" parses as 200; "2.10" gives 20010 and "2.9" gives 209.
        int i=ArrayUtils.parseInt(h[0].replace('.', '0'), -1);
        int j=ArrayUtils.parseInt(h[2].replace('.', '0'), -1);
        // If either side is not numeric, both fall back to hash codes, so only = and ! stay
        // meaningful.
        if(i==-1 || j==-1)
        {
            // not numeric: compare hash codes instead
            i=h[0].hashCode();
            j=h[2].hashCode();
        }

        if(h[1].charAt(0)=='=') {
            if(i==j) return true;
            else return false;
        }
        else if(h[1].charAt(0)=='<') 
        {
            if(i==j) return h[1].length()>1;
            if(i<j) return true;
            else return false;
        }
        else if(h[1].charAt(0)=='>')
        {
            if(i==j) return h[1].length()>1;
            if(i>j) return true;
            else return false;
        }
        else if(h[1].charAt(0)=='#')
        {
            // contains check, case-insensitive
            if(h[0].toLowerCase().indexOf(h[2].toLowerCase())>=0) return true;
            else return false;
        }
		else
		{
			// Any operator not listed, '!' included, tests inequality.
			if(i!=j) return true;
			else return false;
		}
    }
    private static String[] splitCondition(String sysProp)
    {
        // Slots are {left, operator, right}; operator and right stay null without a split.
        String[] h = new String[]{sysProp,null,null};
        int i=sysProp.indexOf('=');
        // A '<', '>' or '!' right before the '=' starts a two-character operator such as "<=".
        if(i>0 && "<>!".indexOf(sysProp.charAt(i-1))>=0) i--;
        // Operators are searched in a fixed order, so an '=' anywhere takes precedence over an
        // earlier '<'.
        if(i<0) i = sysProp.indexOf('<');
        if(i<0) i = sysProp.indexOf('>');
        if(i<0) i = sysProp.indexOf('!');
        if(i<0) i = sysProp.indexOf('#');
        // A trailing operator with nothing after it is treated as no operator.
        if(i<0 || i>=sysProp.length()-1) return h;
        h[0] = sysProp.substring(0,i);
        h[1] = (sysProp.substring(i,i+1));
        h[2] = (sysProp.substring(i+1));
        // Drops the second character of two-character operators, so "a!=b" gives right side "b".
        // The '=' stays in the operator, so "<=" and ">=" also hold for equal sides.
        if(h[2].charAt(0)=='=') h[1] += "=";
        if(h[2].charAt(0)=='=') h[2] = h[2].substring(1);
        return h;
    }
}
