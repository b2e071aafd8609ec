/*
 * Reads device and descriptor settings into KeyCodes and CaptureSettings. loadProfile derives a
 * memory budget, a no-pointer flag and a snapshot encoding from the platform, then applies
 * MLIBERA- application properties. Its numbered APP- values are applied last, so they can replace
 * those derived slots. loadUserData reads user/password pairs and a telephone number from the
 * /user resource, while getKeyCodes and getDeviceId report device keys and an identifier. Both
 * loaders log and swallow any exception, so a failure leaves the settings applied before it in
 * place.
 */
package com.zalvodor.core.text;

import com.zalvodor.media.player.CaptureSettings;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;
import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class ProfileLoader {

	public static String getDeviceId(long fallbackKey) {
		final String[] ids = new String[] {
				"com.sonyericsson.IMEI",
				"com.sonyericsson.imei",
				"com.nokia.mid.imei",
				"phone.imei",
				"com.siemens.mp.imei",
				"com.siemens.imei"
		};
		
		String s;
		
		// Vendor-specific properties are tried in order and the first non-empty one is used; with
		// none, the result is the platform plus "/" and fallbackKey.
		for (int i=0; i<ids.length; i++) {
			s=System.getProperty(ids[i]);
			if (ArrayUtils.isEmpty(s))
				continue;
			
			return s;
		}
		
		return AppState.instance.platform+"/"+fallbackKey;
		
	}
	
	
	/**
	 * Load the profile
	 * 
	 */
	public static void loadProfile() {
		
		final AppState context = AppState.instance;
		
		final String filePrefix="/conf/";
		
		final String prefix="MLIBERA-";
		
		try {
		
			String s;

			
			long memfree;
			
			
			if (KeyCodes.storeMode < 2) {
				
				memfree=0;
				
				memfree=Resources.runtime.freeMemory();
				
				// Any positive reading ends at 8 KB or more. For example, 1,000,000 bytes free
				// gives (1,000,000 - 61,440) / 10 = 93,856, stored as 91. A reading of 100,000
				// gives 3,856, which is raised to 8,192 and stored as 8. A reading under 60K goes
				// negative and is also raised to 8,192.
				if (memfree>0) {
					//minus 60K for rest
					memfree -= 1024L*60L;
					
					memfree /= 10L; // take 1/10th
					
					if (memfree<1024*8)
						memfree=1024*8;
										
				}
					
				// Only a zero or negative free-memory reading reaches this, giving a 30 KB budget.
				if (memfree<=0)
					memfree=1024*30;
				
				// memory budget in KB
				KeyCodes.setInt(1, (int)memfree/1024);
				
			}

			boolean touch=false;
			
			if (context.mainForm.hasPointerEvents() || context.mainForm.hasPointerMotionEvents()) {
				touch=true;
			}
			
			// 1 when the canvas has no pointer support
			KeyCodes.setInt(16,touch?0:1);
			
			s = System.getProperty("video.snapshot.encodings");
	
			if (s != null) {
				// When both names appear, "jpeg" wins; with neither, no encoding is saved.
				if (s.indexOf("jpeg") >= 0) {
					CaptureSettings.saveValue(CaptureSettings.keyPrefix+0, "jpeg");
		
				} else if (s.indexOf("jpg") >= 0) {
					CaptureSettings.saveValue(CaptureSettings.keyPrefix+0, "jpg");
		
				}
	
			}
			
			final String dataName=context.profiles[0];
			
			String s2;
			
			
			s2=prefix+"USER";
			s=context.getAppProperty(s2);
			if (s!=null)
				KeyCodes.setUser(s, dataName);

			s2=prefix+"PASS";
			s=context.getAppProperty(s2);
			if (s!=null)
				KeyCodes.setPassword(s,dataName);

			
			// Read after PASS, so a PASS-CL value replaces it, after passing through
			// AppContext.decode.
			s2=prefix+"PASS-CL";
			s=context.getAppProperty(s2);
			if (s!=null)
				KeyCodes.setPassword(AppContext.decode(s),dataName);

			s2=prefix+"TEL";
			s=context.getAppProperty(s2);
			if (s!=null)
				KeyCodes.setTelephone(s);
			
			
			s2=prefix+"FONTSIZE";
			s=context.getAppProperty(s2);
			if (!ArrayUtils.isEmpty(s)) {
				// Only the first letter counts, ignoring case: "Small" gives SIZE_SMALL, "medium"
				// gives SIZE_MEDIUM, and any other letter gives SIZE_LARGE.
				s=s.toLowerCase().charAt(0)+"";
				final int size = (s.equals("s"))?Font.SIZE_SMALL:((s.equals("m"))?Font.SIZE_MEDIUM :Font.SIZE_LARGE);
				KeyCodes.setFontSize(size);
			}
			
			
			//read additional flags in the format prefix+"APP-"+nr=value
			s = prefix+"APP-";
			// Keys run from APP-0 to APP-(config.length-1). The value -999 marks a missing or
			// unparsable entry, so that exact number can't be set. These writes come after slots 1
			// and 16 above and override them.
			for (int i=0; i<KeyCodes.config.length; i++) {
				s2 = context.getAppProperty(s+i);
				final int iVal = ArrayUtils.parseInt(s2,-999);
				if (iVal!=-999) {
					KeyCodes.setInt(i, iVal);
				}
			}
			
			s2=prefix+"APP-VOL";
			s=context.getAppProperty(s2);
			
			if (s != null) {
				// An unparsable volume saves 50.
				CaptureSettings.saveQuality(ArrayUtils.parseInt(s, 50));
			}
			
			String[] parts;
			
			s2=prefix+"APP-IMG";
			s=context.getAppProperty(s2);
			parts = ArrayUtils.split(s, '|');
			// Fewer than four "|" fields skip the image settings, and extra fields are ignored.
			// Video below needs five fields and audio needs two.
			if (parts.length>3) {
				CaptureSettings.saveVideoSettings(parts[0], parts[1], ArrayUtils.parseInt(parts[2], 0), ArrayUtils.parseInt(parts[3], 0));
			}
			
			s2=prefix+"APP-VIDEO";
			s=context.getAppProperty(s2);
			parts = ArrayUtils.split(s, '|');
			if (parts.length>4) {
				CaptureSettings.saveFrameSettings(parts[0], parts[1], ArrayUtils.parseInt(parts[2], 0), ArrayUtils.parseInt(parts[3], 0), parts[4]);
			}
			
			s2=prefix+"APP-AUDIO";
			s=context.getAppProperty(s2);
			parts = ArrayUtils.split(s, '|');
			if (parts.length>1) {
				CaptureSettings.saveAudioSettings(parts[0], parts[1], 0, 0, 0);
			}
			
		
			
		} catch (Exception e) {
			// A failure skips every later setting, while earlier ones stay applied.
			ArrayUtils.logError(e,"loadProfileAndSetData");
		}
		
	}
	
    
    /**
     * find all usernames
     * 
     */
    public static void loadUserData() {
    	
	    try {
	    	
			//read the /user resource
			InputStream in=AppState.instance.getClass().getResourceAsStream("/user");
			if (in==null) {
				//no user file
				return;
			}
			
			
			byte []buffer;	
			buffer=ArrayUtils.readAll(in, null);
			
			String []lines=ArrayUtils.split(new String(buffer), '\n');

			if (lines.length<=0)
				return;
			
			String name;
			String password;
			
			String[] users = new String[0];
			String[] passwords = new String[0];
			
			
			for (int i=0; i<lines.length; i++) {

				// A "U" line with a name must be followed directly by a "P" line. For example,
				// "Ualice", "Pkey", "T555" yields user alice, password key and telephone 555.
				// Other lines are skipped.
				if (i+1<lines.length && lines[i].length()>1 && lines[i+1].length() > 0 && lines[i].charAt(0)=='U' && lines[i+1].charAt(0)=='P') {
					//user and password
					name=lines[i].substring(1);
					users = ArrayUtils.appendString(users, name);
					
					// Consumes the P line so the loop does not read it again as a line of its own.
					i++;
					password = lines[i].substring(1);
					if (ArrayUtils.isEmpty(password)) {
						// An empty password is replaced by the current time in milliseconds, so
						// both arrays stay the same length.
						password = ""+System.currentTimeMillis();
					}
					passwords = ArrayUtils.appendString(passwords, password);
				} else if (lines[i].length()>1 && lines[i].charAt(0)=='T') {
					//telephone number found
					KeyCodes.setTelephone( lines[i].substring(1) );
				}
				
			}
			
			// Existing user lists stay unchanged unless at least one pair was found.
			if (users.length <= 0)
				return;
				
			KeyCodes.userNames = users;
			KeyCodes.userPasswords = passwords;
			
			KeyCodes.setStrings(2, users);
			KeyCodes.setStrings(3,passwords);

			} catch (Exception e) {
				ArrayUtils.logError(e, "loadUserData");
			}
    }
    
    
    
    
	/**
	 * Returns eight codes in a fixed order: fire, up, down, left and right from the canvas's
	 * device mapping, then the standard star, pound and zero key codes.
	 */
	public static int[] getKeyCodes() {

        int keySelect,keyUp,keyDown,keyLeft,keyRight,keyStar,keyPound,keyZero;
        
        final Canvas canvas = AppState.instance.mainForm;
        
        keySelect=canvas.getKeyCode(Canvas.FIRE);
        keyUp=canvas.getKeyCode(Canvas.UP);
        keyDown=canvas.getKeyCode(Canvas.DOWN);
        keyLeft=canvas.getKeyCode(Canvas.LEFT);
        keyRight=canvas.getKeyCode(Canvas.RIGHT);
        keyStar=Canvas.KEY_STAR;
        keyPound=Canvas.KEY_POUND;
        keyZero=Canvas.KEY_NUM0;
        
        return new int[]{keySelect,keyUp,keyDown,keyLeft,keyRight,keyStar,keyPound,keyZero};
            
    }

}
