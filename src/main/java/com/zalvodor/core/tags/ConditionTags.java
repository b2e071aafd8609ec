/*
 * Turns markup tags into text or into skipped content by testing properties of the device, the
 * application and the screen. evaluateTag reads a type letter and a value, resolveProperty turns
 * them into a string, and TextLayouter lays that string out. The string can come from a system
 * property, an application property, a resource text, a condition result, or TagFactory's system
 * info. handleEvalTag reads a condition from eval tags and, when it fails, has PageLoader consume
 * the flow up to the matching evalelse or eval end tag. checkCondition maps each condition type to
 * a property name or a direct test, and splitCondition with compareVersions evaluate an optional
 * operator such as ">=" inside the value. All methods are static and there are no fields.
 */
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
        // Only the first character of each key and of the type value counts, so "type" and "t"
        // both work; with no type key the '0' default reaches the last branch of resolveProperty.
        char type='0';
        String value=null;
        for(int i=0; i<tag.keys.length; i++)
        {
        	char key=tag.keys[i].charAt(0);
            if(key=='t') //type
            	type = tag.values[i].toLowerCase().charAt(0);
            else if(key=='v') //value
                value = tag.values[i];
        }
		if(value==null) return null;
        
    	// Passes restricted as false, so ".imei" names are readable here and 'r' resolves resource
    	// texts.
    	String txt = resolveProperty(type,value,false, c, source);
        if(txt==null) return null;
        
        return TextLayouter.layoutText(txt,c);
	}
	/**
	 * restricted hides any property whose name contains ".imei" and disables the resource branch.
	 */
	public static String resolveProperty(char type, String value, boolean restricted, Flow c, Page source) 
    {
	    String txt = null;
	    if(type=='s')
	    {
	        // The name is lowercased before the search, so ".IMEI" is hidden as well.
	        if(restricted && value.toLowerCase().indexOf(".imei")>=0) return null;
	        txt = System.getProperty(value);
	        // A missing property becomes the text "null" rather than null, so evaluateTag still
	        // renders something.
	        if(txt==null) txt = "null";
	    }
	    else if (type=='a')
	    {
	        txt = AppState.instance.getAppProperty(value);
	        if(txt==null) txt="null";
	    }
	    else if(type=='e')
	    {
	        // value has the form "type|value"
	        int i=value.indexOf('|');
	        // For "display|width>=240" the condition type is "display" and its value is
	        // "width>=240"; the type is not lowercased, so it must already match checkCondition's
	        // lowercase names.
	        String conditionType = value.substring(0,i);
	        String conditionValue = value.substring(i+1);
	        // neg is false here, so an inverse test must be written with an operator such as "!="
	        // in the value.
	        if(checkCondition(conditionType, conditionValue,false,c,source)) return "true";
	        else return "false";
	    }
	    else if( !restricted && type=='r')
	    {
	        //resource
	        int resourceId=ArrayUtils.parseInt(value, -1);
	        // A numeric value such as "12" selects a text by index; anything else is looked up by
	        // name, and a failed lookup ends as "null".
	        if(resourceId>=0)
	        {
	            txt = ""+KeyCodes.getText(resourceId);
	        }
	        else
	        {
	            txt = KeyCodes.getText(value,null);
	        }
	            
	        if(txt==null) txt = "null";
	    }
	    else
	    {
	        // Types not handled above, including 'r' when restricted, go to
	        // TagFactory.getSystemInfo.
	        txt = TagFactory.getSystemInfo(value, type, c, source);
	    }
	    return txt;
    }

	/**
	 * Eval-tag dispatcher: skips the guarded content when the condition does not hold.
	 *
	 * Always returns null.
	 */
	public static Element handleEvalTag(Params tag, Flow flow, Page source)
	{
		// Reaching evalelse as a normal tag means the content before it was kept, so the else part
		// up to the eval end tag is consumed instead.
		if(tag.name.toLowerCase().compareTo("evalelse")==0)
		{
			try 
			{
				PageLoader.readUntilEndTag("eval", flow, false, true);
			} catch (Exception e) {}
			return null;
		}
		
		{
  	        String type=null;
            String value=null;
            boolean neg=false;
            boolean withElse=false;
            for(int i=0; i<tag.keys.length; i++)
            {
            	char key=tag.keys[i].charAt(0);
                if(key=='t') //type
                	type = tag.values[i].toLowerCase();   
                else if(key=='v') //value
                    value = tag.values[i];           
                else if(key=='n') neg = ArrayUtils.parseBoolean(tag.values[i]);
                else if(key=='e') withElse = ArrayUtils.parseBoolean(tag.values[i]);
            }            
			// An incomplete tag is ignored, so its content is read as if the condition held.
			if(type==null || value==null || type.length()<1) return null;
			
			// On a false condition the content is skipped up to evalelse when e is set, so the
			// else part is read next, or to the eval end otherwise; a true condition consumes
			// nothing.
			if(!ConditionTags.checkCondition(type, value,neg,flow,source))
			{
			    try 
			    {
			        PageLoader.readUntilEndTag(withElse?"evalelse": "eval", flow, false, !withElse);
			    } catch (Exception e) {}
			}
		}
		return null;
		        	
	}
    public static boolean checkCondition(String type, String value, boolean neg, Flow c, Page source)
    {
        // Unknown types leave ret false, which neg can still turn true.
        if(type==null || value==null || type.length()<1) return false;
        
        boolean ret=false;
        
        String sysProp=null;
        boolean mediaCap=false;
        if(type.compareTo("sysprop")==0) sysProp=value;
        else if(type.compareTo("capture")==0)
        {
            mediaCap=true;
            // Image and video capture share one property, which must read exactly "true" below.
            if(value.compareTo("image")==0 || value.compareTo("video")==0) sysProp="supports.video.capture";
            else if(value.compareTo("audio")==0) sysProp="supports.audio.capture";
        }
        else if(type.compareTo("api")==0)
        {
            // "file" and "loc" match by prefix, the rest exactly; "mmapi" is true without a
            // lookup, and an unknown api name stays false.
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
            // For "height<=320" the left side becomes the form's current height; other left sides
            // are compared as written.
            String parts[] = splitCondition(value);
            if(parts[0].compareTo("height")==0) parts[0]=""+AppState.instance.mainForm.getHeight();
            else if(parts[0].compareTo("width")==0) parts[0]=""+AppState.instance.mainForm.getWidth();
            
            ret = compareVersions(parts);
        }
        else if(type.compareTo("media")==0)
        {
            String ct[] = Manager.getSupportedContentTypes(null);
            if(ct!=null)
            {
	            for(int ii=0; ii<ct.length; ii++)
	            {
	                // The value must occur after the first character: "mpeg" matches "audio/mpeg"
	                // at index 6, but a value found at index 0 does not count.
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
            if(neg) return !AppState.instance.mainForm.hasPointerEvents();
            return AppState.instance.mainForm.hasPointerEvents();
        }  

        // api names carry no operator, so they only test that the property exists; a sysprop value
        // such as "some.version>=1.1" has its left side read as the property name.
        if(sysProp!=null)
        {
            String parts[] = splitCondition(sysProp);
            parts[0] = System.getProperty(parts[0]);
            // Any other capture value reaches compareVersions, which returns false because no
            // operator was split off.
            if(mediaCap && parts[0]!=null && parts[0].compareTo("true")==0) ret=true;
            else if(!mediaCap && parts[0]!=null && parts[1]==null && parts[2]==null) ret = true;
            else ret = compareVersions(parts);
        }
        if(neg) ret = !ret;
        return ret;
    }

    private static boolean compareVersions(String parts[])
    {
        if(parts[1]==null || parts[2]==null) return false;
        // A property the device does not define matches no comparison.
        if(parts[0]==null) return false;
        
        // Dots become zeros, so "1.1" gives 101 against 200 for "2.0"; "1.10" (1010) against "1.2"
        // (102) orders by digit count.
        int left=ArrayUtils.parseInt(parts[0].replace('.', '0'), -1);
        int right=ArrayUtils.parseInt(parts[2].replace('.', '0'), -1);
        // If either side is not numeric both use hash codes, so '=' still tests string equality
        // while '<' and '>' order the hash codes.
        if(left==-1 || right==-1)
        {
            // not numeric: compare hash codes instead
            left=parts[0].hashCode();
            right=parts[2].hashCode();
        }

        if(parts[1].charAt(0)=='=') {
            if(left==right) return true;
            else return false;
        }
        else if(parts[1].charAt(0)=='<') 
        {
            if(left==right) return parts[1].length()>1;
            if(left<right) return true;
            else return false;
        }
        else if(parts[1].charAt(0)=='>')
        {
            if(left==right) return parts[1].length()>1;
            if(left>right) return true;
            else return false;
        }
        else if(parts[1].charAt(0)=='#')
        {
            // contains check, case-insensitive
            if(parts[0].toLowerCase().indexOf(parts[2].toLowerCase())>=0) return true;
            else return false;
        }
		else
		{
			// Any other operator, in practice '!' from "!=" or "!", means not equal.
			if(left!=right) return true;
			else return false;
		}
    }
    private static String[] splitCondition(String condition)
    {
        String[] parts = new String[]{condition,null,null};
        // '=' is searched first so it wins over single-character operators; in "width>=240" it
        // sits at 6 and the '>' before it moves pos to 5.
        int pos=condition.indexOf('=');
        // A '<', '>' or '!' right before the '=' starts a two-character operator such as "<=".
        if(pos>0 && "<>!".indexOf(condition.charAt(pos-1))>=0) pos--;
        if(pos<0) pos = condition.indexOf('<');
        if(pos<0) pos = condition.indexOf('>');
        if(pos<0) pos = condition.indexOf('!');
        if(pos<0) pos = condition.indexOf('#');
        // With no operator, or one as the last character as in "a<", parts[1] and parts[2] stay
        // null.
        if(pos<0 || pos>=condition.length()-1) return parts;
        parts[0] = condition.substring(0,pos);
        parts[1] = (condition.substring(pos,pos+1));
        parts[2] = (condition.substring(pos+1));
        // Drops the second character of two-character operators, so "a!=b" gives right side "b".
        // The '=' stays in the operator, so "<=" and ">=" also hold for equal sides.
        if(parts[2].charAt(0)=='=') parts[1] += "=";
        // "width>=240" ends here as {"width", ">=", "240"}.
        if(parts[2].charAt(0)=='=') parts[2] = parts[2].substring(1);
        return parts;
    }
}
