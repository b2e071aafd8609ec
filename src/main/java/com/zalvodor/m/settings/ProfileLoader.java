package com.zalvodor.m.settings;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.player.CaptureSettings;
import com.zalvodor.media.util.ImageLoader;
import com.zalvodor.media.util.TextUtil;

/**
 * Loads the profile from the application properties and the /user resource
 * and sets settings, media and user data; also provides the default key codes.
 *
 */
public class ProfileLoader {

    public static String getImei(long sysTime)
    {
    	String[] imei_keys = {
    		"com.sonyericsson.IMEI",
    		"com.sonyericsson.imei",
    		"com.nokia.mid.imei",
    		"phone.imei",
    		"com.siemens.mp.imei",
    		"com.siemens.imei",
    	};
    	
    	// The first non-blank property wins, in the order of the key list.
    	for(int i=0; i < imei_keys.length; i++)
    	{
    		String imei =  System.getProperty(imei_keys[i]);
    		if(!TextUtil.isBlank(imei)) { return imei; }
    	}
    	
    	// no IMEI property available
    	return AppState.instance.platform+"/"+sysTime;
	}
	
    
    public static void loadProfile(){
	
	    AppState app = AppState.instance;
	    
	    String conf = "/conf/";
	
	    // The fallback is unique per start only through sysTime, e.g. appId "x" and 1000 give
	    // "x/1000".
	    String profil = "";
		
	    try {
			
	        int num = -1;
	        
	        // limit the image size on devices with little memory
	        long maxImg = 0;
	        if(KeyCodes.storeMode<2)
	        {
				
				long freeMem = ImageLoader.runtime.freeMemory();
				if(freeMem>0)
				{
					// 60 KB are reserved; a tenth of what is left is allowed per image, at least 8
					// KB. Example: 700 KB free gives 64 KB.
					long fphMem = 60*1024;
					
					maxImg = (freeMem-fphMem)/10;
					if(maxImg<1024*8)
						maxImg = 1024*8;
					
				}
				
				// Used when free memory was reported as 0 or less.
				if(maxImg<=0)
					maxImg = 1024*30; //30 KB maximum per image
				// Setting 1 holds the image limit in KB.
				KeyCodes.setSetting(1,(int)(maxImg)/1024); //in KB
	        }
			
	        // full screen only when no pointer is available
	        int full = 1;
	        // Either pointer capability turns full screen off.
	        if(app.canvas.hasPointerEvents() || app.canvas.hasPointerMotionEvents())
	        	full = 0;
	        
	        KeyCodes.setSetting(16,full);
	        
	        String snap = System.getProperty("video.snapshot.encodings");
	        if(snap!=null)
	        {
	        	// "jpeg" is checked before "jpg" and takes precedence.
	        	if(snap.indexOf("jpeg")>=0)
	        		CaptureSettings.saveValue(CaptureSettings.keyPrefix+0,"jpeg");
	        	else
	        	if(snap.indexOf("jpg") >= 0)
	        		CaptureSettings.saveValue(CaptureSettings.keyPrefix+0,"jpg");
	        }
	
	        //set username and password
	        String userName = app.profiles[0];
	        String prefixProf = "MLIBERA-";
	        String us = app.getAppProperty(prefixProf + "USER");
	        if (us != null) {
	            KeyCodes.setUser(us, userName);
	        }
	        us = app.getAppProperty(prefixProf + "PASS");
	        if (us != null) {
	            KeyCodes.setPassword(us, userName);
	        }
	        us = app.getAppProperty(prefixProf + "PASS-CL");
	        if (us != null) {
	            // The PASS-CL value is decoded and, being set after PASS, overrides it.
	            us = AppContext.decodeUrl(us);
	            KeyCodes.setPassword(us, userName);
	        }
	        // set telephone number
	        us = app.getAppProperty(prefixProf + "TEL");
	        if (us != null) {
	            KeyCodes.setTelephone(us);
	        }
	        
	        us = app.getAppProperty(prefixProf + "FONTSIZE");
	        if (!TextUtil.isBlank(us)) {
	            // Only the first letter counts: s small, m medium, anything else large.
	            int first = us.toLowerCase().charAt(0);
	            int font = Font.SIZE_LARGE;
	            if(first=='s')
	                font = Font.SIZE_SMALL;
	            else if(first=='m')
	                font = Font.SIZE_MEDIUM;
	            KeyCodes.setFontSize(font);
	            
	        }
	
	        // set settings
	        prefixProf = "MLIBERA-"+"APP-";
	        for (int i = 0; i < KeyCodes.config.length; i++) {
	            // -999 marks a missing or unparsable property, so that value can never be set
	            // through this loop.
	            int tmp = TextUtil.parseIntOr(app.getAppProperty(prefixProf + i), -999);
	            if (tmp != -999) {
	                KeyCodes.setSetting(i, tmp);
	            }
	        }
	
	        // load audio images & media:
	        us = app.getAppProperty(prefixProf + "VOL");
	        if (us != null)
	            CaptureSettings.saveQuality(TextUtil.parseIntOr(us, 50));
	
			// default image, video and audio
			
			us = app.getAppProperty(prefixProf + "IMG");
			// IMG needs at least 4 fields separated by '|', VIDEO 5, AUDIO 2; shorter values are
			// ignored.
			String[] tmp = TextUtil.splitString(us, '|');
			
			if(tmp.length>3)
	            CaptureSettings.saveVideoSettings(tmp[0],tmp[1],TextUtil.parseIntOr(tmp[2],0),TextUtil.parseIntOr(tmp[3],0));
			
			us = app.getAppProperty(prefixProf + "VIDEO");
			tmp = TextUtil.splitString(us, '|');
			
			if(tmp.length>4)
	            CaptureSettings.saveFrameSettings(tmp[0],tmp[1],TextUtil.parseIntOr(tmp[2],0),TextUtil.parseIntOr(tmp[3],0),tmp[4]);
	
			us = app.getAppProperty(prefixProf + "AUDIO");
			tmp = TextUtil.splitString(us, '|');
			
			if(tmp.length>1)
	            CaptureSettings.saveAudioSettings(tmp[0],tmp[1],0,0,0);
			
	    } catch (Exception e) {
	        // Any failure stops the rest of the profile loading; settings already applied stay.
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
            
            String us = new String(data);
            String[] lines = TextUtil.splitString(us,'\n');
            
            if(lines.length<=0)
                return;
            
            String[] usernames = {};
            String[] passwords = {};
            // a line U<user> followed by P<password>, or a line T<telephone>
            for(int i=0; i < lines.length; i++)
            {
                // A U line needs at least one character of name and must be directly followed by a
                // P line; the pair is consumed together.
                if(i+1 < lines.length && lines[i].length()>1 && lines[i+1].length()>0 && lines[i].charAt(0)=='U' && lines[i+1].charAt(0)=='P')
                {
                    usernames = TextUtil.appendString(usernames,lines[i].substring(1));
                    String password = lines[i+1].substring(1);
                    // A blank password is replaced by the current time in milliseconds.
                    if(TextUtil.isBlank(password))
                    	password = ""+System.currentTimeMillis();
                    passwords = TextUtil.appendString(passwords,password);
                    i++;
                }
                else if(lines[i].length()>1 && lines[i].charAt(0)=='T')
                    KeyCodes.setTelephone(lines[i].substring(1));
                
                
            }
            
            // Existing users are kept if the file holds no U/P pair.
            if(usernames.length<=0)
                return;
            KeyCodes.userNames = usernames;
            KeyCodes.userPasswords = passwords;
            KeyCodes.setStringArray(2,usernames);
            KeyCodes.setStringArray(3,passwords);
            
        }catch(Exception e)
        {
            TextUtil.logError(e,"loadUserData");
        }
    }

    public static int[] getKeyCodes() {
        Canvas canvas = AppState.instance.mainForm;
        // The last three are raw key codes for '*', '#' and '0'.
        int[] keyCodes = {
                canvas.getKeyCode(Canvas.FIRE), // fire
                canvas.getKeyCode(Canvas.UP), // up
                canvas.getKeyCode(Canvas.DOWN), // down
                canvas.getKeyCode(Canvas.LEFT), // left
                canvas.getKeyCode(Canvas.RIGHT), // right
                42, // asterisk
                35, // pound
                48
        // 0
        };
        return keyCodes;
    }
}
