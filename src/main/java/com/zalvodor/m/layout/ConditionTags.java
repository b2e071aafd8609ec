/*
 * Answers page tags that print a property or show content only when a condition holds.
 * printProperty reads its type and value parameters, gets a string from resolveValue and lays it
 * out as text in the flow. evalTag reads a condition from its parameters and asks checkCondition.
 * When the condition fails, evalTag skips the tag's content in the page stream. checkCondition
 * turns device capabilities, API versions, screen size and pointer support into a boolean, using
 * splitCondition and compareValues for conditions with an operator. The only outside state read is
 * AppState.instance and the system properties.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

public class ConditionTags
{


	public static Element printProperty(Params params, Flow flow, Page p)
	{
		char type='0';
		String value=null;
		for(int i=0;i<params.keys.length;i++)
		{
			// Keys are matched by their first character only, so "t" and "type" both set the type.
			// A repeated key overwrites the earlier value.
			char key=params.keys[i].charAt(0);
			if(key=='t') //type
				type = params.values[i].toLowerCase().charAt(0);
			else if(key=='v') //value
				value = params.values[i];			
		}
		// Without a value parameter no element is produced, and the default type '0' falls to the
		// page-based lookup in resolveValue.
		if(value==null) return null;
		
		
		String result = resolveValue(type, value,false,flow,p);
		if(result==null) return null;
		
		return com.zalvodor.m.layout.TextLayouter.layoutText(result, flow);
	}
	
	/**
	 * Picks the source by type letter: 's' system property, 'a' app property, 'e' a condition
	 * result as "true" or "false", 'r' a text from KeyCodes, and anything else the page factory.
	 * Unknown 's', 'a' and 'r' keys give the string "null" rather than null. With
	 * onlyNonSensitive, IMEI keys are refused and 'r' falls through to the page factory.
	 */
	public static String resolveValue(char type, String value,boolean onlyNonSensitive,Flow f,Page p){
		String result=null;
		//get property data
		if(type=='s')
		{
			if(onlyNonSensitive && value.toLowerCase().indexOf(".imei")>=0) return null; // don't return IMEI
			result = System.getProperty(value);
			if(result==null) result = "null";
		}else if(type=='a')
		{
			result = AppState.instance.getAppProperty(value);
			if(result==null) result = "null";
		}else if(type=='e')
		{
			// The value holds a condition type and its text split at the first '|'. For example,
			// "display|width>200" checks "width>200" as a display condition.
			int pos=value.indexOf('|');
			String conditionType = value.substring(0,pos);
			value = value.substring(pos+1);
			if(checkCondition(conditionType, value, false, f, p))
				result = "true";
			else
				result = "false";
		}else if(!onlyNonSensitive && type=='r')
		{
			// A numeric value is looked up by id, and concatenating with "" turns a missing text
			// into "null". Any other value is looked up by name.
			int id = TextUtil.parseIntOr(value,-1);
			if(id>=0)
				result = ""+KeyCodes.getText(id);
			else
				result = KeyCodes.getText(value,null);
			if(result==null) result = "null";
			
		}else{
			
			//page based system props like lang
			result = PageFactory.getSystemProperty(value, type, f, p);
		}
		
		return result;
	}
	

    static public Element evalTag(Params params,Flow f, Page p){
	
    	//end tag
    	if(params.name.toLowerCase().compareTo("evalelse")==0)
    	{
    		 try{
    		
    			 //throw away all until end tag appears
    			 com.zalvodor.m.layout.PageLoader.readUntilEndTag("eval",f,false,true);
    			 
    		 }catch (Exception e) {}   		 

    		 return null;
    	}  
    	
    	String type=null;
    	String value=null;
    	boolean negate=false;
    	boolean elseEval=false;
    	for(int i=0; i<params.keys.length;i++)
    	{
    		final char key=params.keys[i].charAt(0);
    		if(key=='t')//eval type
    			type = params.values[i].toLowerCase();
    		else if(key=='v')//eval value
    			value = params.values[i];
    		else if(key=='n') //negate
    			negate =  TextUtil.isTrueString(params.values[i]);
    		else if(key=='e') //else branch
    			elseEval =  TextUtil.isTrueString(params.values[i]);
    	}    	
    	
		// Missing type or value leaves the content shown.
		if(type==null || value==null || type.length()<1) return null;
    	
		if(!checkCondition(type, value, negate, f, p))
		{
			try{
			   // A failed condition skips content. When the else flag is set, the skip stops at
			   // the evalelse tag so the else content is shown instead. Exceptions from the skip
			   // are ignored.
			   com.zalvodor.m.layout.PageLoader.readUntilEndTag(!elseEval?"eval":"evalelse",f,false,!elseEval);
			
			}catch (Exception e) {}			
		}
		
		return null;
    }
    
    
    /**
     * negate inverts the result. It also applies to the "pointer" type, which returns early.
     */
    static public boolean checkCondition(String type, String value, boolean negate, Flow f, Page p)
    {
    	if(type==null || value==null || type.length()<1) return false;
    	
    	boolean result=false;
		String property=null;
		boolean capture=false;
    	
		// Most types only choose a system property to test further down. The media, plugin and run
		// types set none, so they give false, or true when negated.
		if(type.compareTo("sysprop")==0)
			property=value;
		else if(type.compareTo("capture")==0){
			capture=true;
		    if(value.compareTo("image")==0 || value.compareTo("video")==0)
		    	property="supports.video.capture";
		    else if(value.compareTo("audio")==0)
		    	property="supports.audio.capture";
		}else if(type.compareTo("api")==0){
		    
		    if(value.indexOf("file")==0)
		    	property="microedition.io.file.FileConnection.version";
		    else if(value.compareTo("mmapi")==0)
		    	property="microedition.media.version";
		    else if(value.compareTo("bt")==0)
		    	property="bluetooth.api.version";
		    else if(value.indexOf("loc")==0)
		    	property="microedition.location.version";
		    else if(value.compareTo("pim")==0)
		    	property="microedition.pim.version";
		    else if(value.compareTo("3d")==0)
		    	property="microedition.m3g.version";
		    else if(value.compareTo("jtwi")==0)
		    	property="microedition.jtwi.version";
		    
		    
		}else if(type.compareTo("media")==0){
    		
			//not evaluated
			 
		}else if(type.compareTo("plugin")==0){
			
			//not evaluated
			
		}else if(type.compareTo("run")==0){
			
			//not evaluated
			
		}else if(type.compareTo("display")==0){
			
		    // For example, "width>200" on a form 240 wide becomes {"240", ">", "200"} and compares
		    // as true.
		    String[] parts =	splitCondition(value);
			
			if(parts[0].compareTo("height")==0)
				parts[0]=""+AppState.instance.mainForm.getHeight();
			else if(parts[0].compareTo("width")==0)
				parts[0]=""+AppState.instance.mainForm.getWidth();
			
			result=compareValues(parts);
			
		}else if(type.compareTo("pointer")==0){    
			
			if(AppState.instance.mainForm.hasPointerEvents())
				return !negate?true:false;
			else
				return !negate?false:true;
			
		}
    	
		if(property!=null){
			
			String[] parts =	splitCondition(property);
			parts[0]=System.getProperty(parts[0]);
			
			// Capture properties must equal "true". For other types, a defined property with no
			// operator means the API or property is present.
			if(capture && parts[0]!=null && parts[0].compareTo("true")==0)
				result=true;
			else if(!capture && parts[0]!=null && parts[1]==null && parts[2]==null)
				result=true;
			else
				result=compareValues(parts);
		}
    	
    	if(negate) result=!result;
    	
    	
		return result;
    }
    
    /**
     * parts holds left side, operator, right side. Values such as "1.1" become "101" so versions
     * compare as integers. If either side is not numeric, hash codes are used, which only works
     * for '=' and '!'.
     */
    private static boolean compareValues(String[] parts)
    {
    	// A condition without an operator or a right side never matches.
    	if(parts[1]==null || parts[2]==null) return false;
    	// A property the device does not define matches no comparison.
    	if(parts[0]==null) return false;
    		    	
		// Dots become zeros before parsing, so "1.1" becomes "101" and "2" stays 2.
		int a = TextUtil.parseIntOr(parts[0].replace('.','0'), -1);
		int b = TextUtil.parseIntOr(parts[2].replace('.','0'), -1);
		if(a==-1 ||b==-1)
		{
			a= parts[0].hashCode();
			b=parts[2].hashCode();
		}

		boolean result=true;
		
		if(parts[1].charAt(0)=='=')
		{
			 if(a!=b) result = false;
		}else if(parts[1].charAt(0)=='<')
		{
			 if(a>=b) result = false;
			 // For "<=" and ">=" equal sides pass. With ">=" and 5 against 5, the first test sets
			 // false and this line restores true.
			 if(a==b && parts[1].length()>1) result = true;
		}else if(parts[1].charAt(0)=='>')
		{
			if(a<=b) result = false;			
			if(a==b && parts[1].length()>1) result = true;
		}else if(parts[1].charAt(0)=='#')
		{
			// '#' is a case-insensitive substring test on the raw strings, so it needs no numbers.
			if(parts[0].toLowerCase().indexOf(parts[2].toLowerCase())<0) result = false;			
		}else
		{
			// '!' and "!=" both end here and fail only on equal values.
			if(a==b) result = false;
		}
    	
    	return result;
    }
    
    /**
     * Splits a condition into left side, operator and right side. Without a usable operator, only
     * parts[0] is set.
     */
    private static String[] splitCondition(String value)
    {
    	String[] parts = {value,null,null};
			
		// Example "height>=100": '=' is at 7 and '>' precedes it, so pos moves to 6. The split
		// gives "height", ">" and "=100", which the lines below turn into ">=" and "100".
		int pos=value.indexOf('=');
		// A '<', '>' or '!' right before the '=' starts a two-character operator such as "<=".
		if(pos>0 && "<>!".indexOf(value.charAt(pos-1))>=0)
			pos--;
		
		if(pos<0)
			pos=value.indexOf('<');
		if(pos<0)
			pos=value.indexOf('>');
		if(pos<0)
			pos=value.indexOf('!');
		if(pos<0)
			pos=value.indexOf('#');

		// An operator in the last position yields no right side, so the condition stays unsplit.
		if(pos>=0 && pos<value.length()-1)
		{
			parts[0] = value.substring(0,pos);
			parts[1] = value.substring(pos,pos+1);
			parts[2] = value.substring(pos+1);
			
			// Strips the second character of two-character operators like "!=" or "<=".
			// The '=' stays in the operator, so "<=" and ">=" also hold for equal sides.
			if(parts[2].charAt(0)=='=') parts[1] += "=";
			if(parts[2].charAt(0)=='=') parts[2] = parts[2].substring(1);
			
		}
    	
		return parts;
    }
	
	
	

}
