package com.zalvodor.core.source.impl;

import com.zalvodor.app.AppContext;
import com.zalvodor.app.AppState;
import com.zalvodor.app.command.CommandDispatcher;
import com.zalvodor.media.player.CaptureSettings;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.m.util.Resources;

import javax.microedition.lcdui.Font;

/**
 * Handles settings/configuration links: preparing initial values for settings
 * fields and executing settings changes.
 */
public class SettingsHandler {

	/**
	 * Resolves the settings type of the link and fills the form fields of the page
	 * with the current values.
	 */
	public static void prepareSettings(LinkItem link,Element element) {
		MainCanvas display=link.display;
		String[] fieldNames=null;
		String[] values=null;
		
		String url=link.url;
		String title=link.title;
		
		// The settings type is resolved only once; after that link.settingsType stays at 1 to 7 and
		// later calls skip this block, while an unknown url leaves it negative and no fields are
		// filled.
		if (link.settingsType<0) {
			// settings type not resolved yet, derive it from the link url
			
			if (url.indexOf("userData")==0) {
				link.settingsType=1;
				// The title has the form "pageId|a|b". For "p7|x|y" the save id becomes "p7" and
				// the title becomes "x|y"; with only "p7" the title is left unchanged.
				String[] titleParts=ArrayUtils.split(title,'|');
				link.saveId=titleParts[0];//page id for save
				if (titleParts.length>1) link.title=titleParts[1];
				if (titleParts.length>2) link.title=titleParts[1]+"|"+titleParts[2];
				// Both "userData" and "userDataWeb" map to type 1, but only "userDataWeb" sets
				// webMode 1, which makes saving follow the title link instead of opening the user
				// data screen.
				if (url.compareTo("userDataWeb")==0) {
					link.webMode=1;
				}
			}
			else if (url.compareTo("appData")==0) {
				link.settingsType=2;
			}
			else if (url.compareTo("setFontFace")==0) {
				link.settingsType=3;
			}
			else if (url.compareTo("setFontSize")==0) {
				link.settingsType=4;
			}
			else if (url.compareTo("capAudio")==0) {
				link.settingsType=5;
			}
			else if (url.compareTo("capImg")==0) {
				link.settingsType=6;
			}
			else if (url.compareTo("volume")==0) {
				link.settingsType=7;
			}
		}
		
		switch (link.settingsType) {
			case 1:
				//restore user name
				
				fieldNames=new String[]{"user","pass","tel"};
				// With webMode 1 no values are set, so the fields are not prefilled, because the
				// replace step below needs both arrays.
				if (link.webMode != 1) {
					values=new String[]{KeyCodes.getUser(link.saveId),"",KeyCodes.telephone};
				}
				
				break;
			
			case 2:
				//app data
				fieldNames=new String[]{"pksize","pkcosts","trreset","cache","cachereset","fiocache","location","locstd","locdis","allon","fc","fr_img","fr_audio","fr_video","buffers","pointer","frs","cti"}; 
				{
					int maxFileActive=KeyCodes.getInt(6);
					// These values must line up index by index with the fieldNames above;
					// doSettingsEvent reads the same indexes (3, 4, 9, 11 to 17), so reordering
					// either array shifts the meaning of every field after it.
					values=new String[] {
							(KeyCodes.costDivisor/1024)+""
							,(KeyCodes.costFactor)+""
							,"0",
							KeyCodes.config[1]+"",
							"0",KeyCodes.getInt(5)+"",maxFileActive+"",
							(maxFileActive==-1)?"1":"0",
							(maxFileActive<-1)?"1":"0",
							KeyCodes.config[7]+"",
							null,
							KeyCodes.getText("fr_img", ""),
							KeyCodes.getText("fr_audio", ""),
							KeyCodes.getText("fr_video", ""),
							KeyCodes.getInt(15)+"",
							KeyCodes.getInt(16)+"",
							KeyCodes.getInt(17)+"",
							KeyCodes.getInt(18)+""
						};
				}
				break;
			case 5:
				//audio
				fieldNames=new String[]{"device","rate","bits","channels","encoding"}; 
				{
					values=new String[] {
							CaptureSettings.getAudioType(),
							CaptureSettings.getAudioRate()+"",
							CaptureSettings.getAudioBits()+"",
							CaptureSettings.getAudioChannels()+"",
							CaptureSettings.getAudioCodec()
					};
				}
				break;
			case 6:
				//images
				fieldNames=new String[]{"idevice","iheight","iwidth","iencoding","vdevice","vheight","vwidth","vencoding","vfps"}; 
				{
					values=new String[] {
							CaptureSettings.getVideoType(),
							CaptureSettings.getVideoHeight()+"",
							CaptureSettings.getVideoWidth()+"",
							CaptureSettings.getCodec()+"",
							
							CaptureSettings.getSourceType(false),
							CaptureSettings.getHeight()+"",
							CaptureSettings.getWidth()+"",
							CaptureSettings.getVideoCodec(),
							CaptureSettings.getFps()
					};
				}
			break;
			case 7:
				//volume
				fieldNames=new String[]{"vol"}; 
				{
					values=new String[] {
							CaptureSettings.getQuality()+"",
					};
				}
			break;
		}//switch
		// The field names are kept on the link so that doSettingsEvent can read back the same fields.
		// Types 3 and 4 store null, so for them data is null and only the title is used.
		link.fieldNames=fieldNames;
		
		if (fieldNames!=null && values!=null) {
			CommandDispatcher.replaceValues(display.page,fieldNames,values);
		}
	}

	
	/**
	 * Reads the form fields of the page and applies the settings of the link.
	 */
	public static void doSettingsEvent(LinkItem link) {
		AppState state=AppState.instance;
		int nextScreen = -1;
		try {
			
			MainCanvas display=link.display;
			
			// data follows the order of link.fieldNames. For types 3 and 4 it is null, so those
			// cases must not index it.
			String[] data=(link.fieldNames==null)?null:CommandDispatcher.collectValues(false,display.page,link.fieldNames);
		
			
			int lastScreen=Resources.lastScreen;
			switch (link.settingsType) {
				case 1:
					/*
					 * store user name, password and telephone number
					 */
					
					if (data[0]==null) return;
					String saveId=link.saveId;
					
					KeyCodes.setUser(data[0],saveId);
					state.lastError=null;
					
					if (ArrayUtils.isEmpty(data[1])==false) {
						String password=data[1];
						KeyCodes.setPassword(AppContext.resolve(password),saveId);
						
					}
					if (data[2]!=null) KeyCodes.setTelephone(data[2]);
					
					Resources.reset();
					
					// The title must hold a '|' after its first character, as in "k|target"; the
					// first character of the part before the bar becomes the key char.
					if (link.webMode == 1 && link.title!=null && link.title.length()>0) {
						XmlPageTask task=null;
						if (link.title.indexOf('|')>0) {
							String[] parts=ArrayUtils.split(link.title,'|');
							task=new XmlPageTask(parts[0].charAt(0),parts[1],false,parts[0]);
						}
						if (task!=null) task.activate(display);
					}
					else nextScreen=Resources.SCREEN_USER_DATA;
				
				break;
						
				case 2:
					/*
					 * store the application settings
					 */

					if (data[0]!=null || data[3]!=null) {
						if (ArrayUtils.isEmpty(data[3])==false) {
							KeyCodes.setInt(1,ArrayUtils.parseInt(data[3],KeyCodes.config[1]));
							// Keeps the byte limit in step with the new value, which is entered in
							// KiB: 64 gives 65536.
							AppContext.cacheSize=KeyCodes.config[1]*1024;
						}
						
					}
						if (ArrayUtils.isTrue(data[4])) {
							AppState.instance.history=new String[0];
							AppState.instance.blobs=new byte[0][0];
							AppState.instance.counter=0;
						}
					
					if (ArrayUtils.isEmpty(data[15])==false) {
						int oldfps=KeyCodes.getInt(16);
						int fps=ArrayUtils.parseInt(data[15],0);
						if (fps!=oldfps) {
							KeyCodes.setInt(16,fps);
							PageListRenderer.pendingRefresh = false;
						}
					}
					if (ArrayUtils.isEmpty(data[16])==false) {
						KeyCodes.setInt(17,ArrayUtils.parseInt(data[16],KeyCodes.getInt(17)));
					}
					if (ArrayUtils.isEmpty(data[17])==false) {
						KeyCodes.setInt(18,ArrayUtils.parseInt(data[17],KeyCodes.getInt(18)));
					}
					if (ArrayUtils.isEmpty(data[9])==false) {
						KeyCodes.setInt(7,ArrayUtils.parseInt(data[9],0));
					}
					if (data[11]!=null) KeyCodes.setText("fr_img", data[11]);
					if (data[12]!=null) KeyCodes.setText("fr_audio", data[12]);
					if (data[13]!=null) KeyCodes.setText("fr_video",data[13]);
					
					nextScreen = Resources.SCREEN_SETTINGS;
														
				break;
						
				case 3:
					/*
					 * set font face (system, monospace or proportional)
					 */
					int face=KeyCodes.fontFace;
					// Only the first letter of the title counts; any other letter leaves the
					// current face, and an empty title throws and lands in the error handler.
					char firstFace=link.title.toLowerCase().charAt(0);
					if (firstFace=='s') face=Font.FACE_SYSTEM;
					else if (firstFace=='m') face=Font.FACE_MONOSPACE;
					else if (firstFace=='p') face=Font.FACE_PROPORTIONAL;
					KeyCodes.setFontFace(face);

					nextScreen=Resources.SCREEN_FONT_FACE;
														
				break;
			
				case 4:
					/*
					 * set font size (small, medium or large)
					 */
					int size=KeyCodes.fontSize;
					char firstSize=link.title.toLowerCase().charAt(0);
					if (firstSize=='s') size=Font.SIZE_SMALL;
					else if (firstSize=='m') size=Font.SIZE_MEDIUM;
					else if (firstSize=='l') size=Font.SIZE_LARGE;
					KeyCodes.setFontSize(size);
				
			
					nextScreen=Resources.SCREEN_FONT_SIZE;
					
				break;
				
				case 5:
					/*
					 * set all audio, if possible
					 */
					 if (data[0]!=null) {
						// The argument order differs from the field order: encoding (field 4),
						// then bits (2), rate (1) and channels (3).
						CaptureSettings.saveAudioSettings(data[0],data[4],ArrayUtils.parseInt(data[2],0),ArrayUtils.parseInt(data[1],0),ArrayUtils.parseInt(data[3],0));	
						nextScreen=Resources.SCREEN_SETTINGS;
					 }
					 
				break;
						
				case 6:
					if (data[0]!=null || data[4]!=null) {
						/*
						 * set all image items, if possible
						 *  "idevice","iheight","iwidth","iencoding","vdevice","vheight","vwidth","vencoding","vfps"
						 */
						if (data[0]!=null) CaptureSettings.saveVideoSettings(data[0],data[3],ArrayUtils.parseInt(data[2],0),ArrayUtils.parseInt(data[1],0));
						if (data[4]!=null) CaptureSettings.saveFrameSettings(data[4],data[7],ArrayUtils.parseInt(data[6],0),ArrayUtils.parseInt(data[5],0),data[8]);
						nextScreen=Resources.SCREEN_SETTINGS;
					}
				break;
				case 7:
					/*
					 * set volume
					 */
					if (ArrayUtils.isEmpty(data[0])==false) {
						// 50 is used only when the text does not parse; empty input skips the
						// change and the navigation.
						CaptureSettings.saveQuality(ArrayUtils.parseInt(data[0],50));
						nextScreen = Resources.SCREEN_VOLUME;
					}
				break;
			}
			
			// nextScreen stays -1 when nothing was applied, so the current screen is kept.
			if (nextScreen>=0) {
				Resources.navigate(Resources.getString(nextScreen),Resources.getString(lastScreen),display);
			}
		}
		catch (Exception e) {
			ArrayUtils.logError(e,"doSettingsEvent");
			Resources.showError(Resources.getString(Resources.SCREEN_ERROR), e, link, null);
			
		}
	}
}
