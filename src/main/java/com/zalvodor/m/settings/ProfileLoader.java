/*
 * Copies device and application properties into KeyCodes and CaptureSettings at start-up. These
 * cover an image size limit from free memory, full-screen mode, snapshot encoding, user name,
 * password, telephone, font size, numbered settings and default image, video and audio values.
 * loadUserData can also set user names, passwords and a telephone from a bundled /user text
 * resource.
 */
package com.zalvodor.m.settings;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.player.CaptureSettings;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.TextUtil;

/**
 * Loads the profile from the application properties and the /user resource
 * and sets settings, media and user data; also provides the default key codes.
 *
 */
public class ProfileLoader {

    /**
     * Device-specific system properties are tried in order, and the first non-blank value wins.
     */
    public static String getImei(long sysTime)
    {
    	String[] imeiKeys = {
    		"com.sonyericsson.IMEI",
    		"com.sonyericsson.imei",
    		"com.nokia.mid.imei",
    		"phone.imei",
    		"com.siemens.mp.imei",
    		"com.siemens.imei",
    	};
    	
    	for(int i=0; i < imeiKeys.length; i++)
    	{
    		String imei =  System.getProperty(imeiKeys[i]);
    		if(!TextUtil.isBlank(imei)) { return imei; }
    	}
    	
    	// no IMEI property available
    	// The fallback is unique per start only through sysTime, e.g. platform "x" and 1000 give
    	// "x/1000".
    	return AppState.instance.platform+"/"+sysTime;
	}
	
    
    public static void loadProfile(){
	
	    AppState app = AppState.instance;
	    
	    try {
			
	        // limit the image size on devices with little memory
	        long maxImg = 0;
	        if(KeyCodes.storeMode<2)
	        {
				
				long freeMem = Resources.runtime.freeMemory();
				if(freeMem>0)
				{
					long reservedMem = 60*1024;
					
					// The limit is a tenth of what is left after reserving 60 KB, with 8 KB as the
					// floor. 1,000,000 bytes free gives 93,856, stored as 91 KB; under 60 KB free,
					// the negative result is raised to 8 KB.
					maxImg = (freeMem-reservedMem)/10;
					if(maxImg<1024*8)
						maxImg = 1024*8;
					
				}
				
				// Only reached with maxImg still 0, which happens when freeMemory reported nothing
				// positive.
				if(maxImg<=0)
					maxImg = 1024*30; //30 KB maximum per image
				KeyCodes.setInt(1,(int)(maxImg)/1024); //in KB
	        }
			
	        // full screen only when no pointer is available
	        int fullScreen = 1;
	        if(app.mainForm.hasPointerEvents() || app.mainForm.hasPointerMotionEvents())
	        	fullScreen = 0;
	        
	        KeyCodes.setInt(16,fullScreen);
	        
	        String encodings = System.getProperty("video.snapshot.encodings");
	        if(encodings!=null)
	        {
	        	// "jpeg" is checked first, so a list naming both stores jpeg.
	        	if(encodings.indexOf("jpeg")>=0)
	        		CaptureSettings.saveValue(CaptureSettings.keyPrefix+0,"jpeg");
	        	else
	        	if(encodings.indexOf("jpg") >= 0)
	        		CaptureSettings.saveValue(CaptureSettings.keyPrefix+0,"jpg");
	        }
	
	        //set username and password
	        String userName = app.profiles[0];
	        String prefix = "MLIBERA-";
	        String value = app.getAppProperty(prefix + "USER");
	        if (value != null) {
	            KeyCodes.setUser(value, userName);
	        }
	        value = app.getAppProperty(prefix + "PASS");
	        if (value != null) {
	            KeyCodes.setPassword(value, userName);
	        }
	        // Checked after PASS, so when both are set this decoded value replaces the plain one.
	        value = app.getAppProperty(prefix + "PASS-CL");
	        if (value != null) {
	            value = AppContext.decodeUrl(value);
	            KeyCodes.setPassword(value, userName);
	        }
	        // set telephone number
	        value = app.getAppProperty(prefix + "TEL");
	        if (value != null) {
	            KeyCodes.setTelephone(value);
	        }
	        
	        value = app.getAppProperty(prefix + "FONTSIZE");
	        if (!TextUtil.isBlank(value)) {
	            // Only the first letter counts: "small" gives small, "m..." medium, and anything
	            // else large.
	            int first = value.toLowerCase().charAt(0);
	            int size = Font.SIZE_LARGE;
	            if(first=='s')
	                size = Font.SIZE_SMALL;
	            else if(first=='m')
	                size = Font.SIZE_MEDIUM;
	            KeyCodes.setFontSize(size);
	            
	        }
	
	        // set settings
	        prefix = "MLIBERA-"+"APP-";
	        for (int i = 0; i < KeyCodes.config.length; i++) {
	            // -999 marks a missing or unparsable property, so a setting cannot be set to -999
	            // this way. An APP-3 property of "7" sets slot 3 to 7.
	            int setting = TextUtil.parseIntOr(app.getAppProperty(prefix + i), -999);
	            if (setting != -999) {
	                KeyCodes.setInt(i, setting);
	            }
	        }
	
	        // load audio images & media:
	        value = app.getAppProperty(prefix + "VOL");
	        // prefix still carries the APP- part here, as it does for IMG, VIDEO and AUDIO. A VOL
	        // that is not a number saves 50.
	        if (value != null)
	            CaptureSettings.saveQuality(TextUtil.parseIntOr(value, 50));
	
			// default image, video and audio
			
			value = app.getAppProperty(prefix + "IMG");
			// Fields are separated by '|'. IMG needs at least four, VIDEO five and AUDIO two, and
			// a shorter list is skipped.
			String[] fields = TextUtil.splitString(value, '|');
			
			if(fields.length>3)
	            CaptureSettings.saveVideoSettings(fields[0],fields[1],TextUtil.parseIntOr(fields[2],0),TextUtil.parseIntOr(fields[3],0));
			
			value = app.getAppProperty(prefix + "VIDEO");
			fields = TextUtil.splitString(value, '|');
			
			if(fields.length>4)
	            CaptureSettings.saveFrameSettings(fields[0],fields[1],TextUtil.parseIntOr(fields[2],0),TextUtil.parseIntOr(fields[3],0),fields[4]);
	
			value = app.getAppProperty(prefix + "AUDIO");
			fields = TextUtil.splitString(value, '|');
			
			if(fields.length>1)
	            CaptureSettings.saveAudioSettings(fields[0],fields[1],0,0,0);
			
	    } catch (Exception e) {
	        // All steps share this one try, so an exception ends the load and leaves later
	        // settings untouched.
	        TextUtil.logError(e, "loadProfileAndSetData");
	    }
	    
	}
    
    public static void loadUserData()
    {
        AppState app = AppState.instance;
        InputStream in = null;
        try {
            Class cls = app.getClass();
            
            in = cls.getResourceAsStream("/user");
            if(in==null)
                return; //no such file
            
            byte[] data = TextUtil.readStream(in,null);
            
            String[] lines = TextUtil.splitString(new String(data),'\n');
            
            if(lines.length<=0)
                return;
            
            String[] usernames = {};
            String[] passwords = {};
            // a line U<user> followed by P<password>, or a line T<telephone>
            for(int i=0; i < lines.length; i++)
            {
                // A pair needs a U line with text after the U, followed by a P line.
                // "Ux","Py","T5" gives user x, password y and telephone 5, and i++ skips the P
                // line.
                if(i+1 < lines.length && lines[i].length()>1 && lines[i+1].length()>0 && lines[i].charAt(0)=='U' && lines[i+1].charAt(0)=='P')
                {
                    usernames = TextUtil.appendString(usernames,lines[i].substring(1));
                    String password = lines[i+1].substring(1);
                    // An empty password is replaced by the current time in milliseconds, so the
                    // stored password is never blank.
                    if(TextUtil.isBlank(password))
                    	password = ""+System.currentTimeMillis();
                    passwords = TextUtil.appendString(passwords,password);
                    i++;
                }
                else if(lines[i].length()>1 && lines[i].charAt(0)=='T')
                    KeyCodes.setTelephone(lines[i].substring(1));
                
                
            }
            
            // With no pairs the existing user lists stay as they are, though a T line may already
            // have set the telephone.
            if(usernames.length<=0)
                return;
            // Names and passwords are appended together, so both arrays have the same length and
            // matching indexes.
            KeyCodes.userNames = usernames;
            KeyCodes.userPasswords = passwords;
            KeyCodes.setStrings(2,usernames);
            KeyCodes.setStrings(3,passwords);
            
        }catch(Exception e)
        {
            TextUtil.logError(e,"loadUserData");
        }
    }

    public static int[] getKeyCodes() {
        Canvas canvas = AppState.instance.mainForm;
        // Fire and direction keys come from this device's game-action mapping on the canvas; star,
        // pound and 0 are fixed key codes. Index order runs from 0 for fire to 7 for the 0 key.
        int[] keyCodes = {
                canvas.getKeyCode(Canvas.FIRE), // fire
                canvas.getKeyCode(Canvas.UP), // up
                canvas.getKeyCode(Canvas.DOWN), // down
                canvas.getKeyCode(Canvas.LEFT), // left
                canvas.getKeyCode(Canvas.RIGHT), // right
                Canvas.KEY_STAR, // asterisk
                Canvas.KEY_POUND, // pound
                Canvas.KEY_NUM0
        // 0
        };
        return keyCodes;
    }
}
