/*
 * Static registry that turns numeric type ids and page tags into the objects that render or handle
 * them, plus several hooks with empty bodies. createActivity and deserializeEvent map an id to a
 * new renderer or event, createScreen and createPreviewScreen map a tag or parameter name to an
 * element, and createEventForButton parses a button's label and data into a task. Many public
 * methods here only forward to one of these, so callers may use either name and get the same
 * result. Any id or tag that nothing matches gives null.
 */
package com.zalvodor.app;

import com.zalvodor.app.command.ItemHandler;
import com.zalvodor.m.g.video.VideoItemHandler;
import com.zalvodor.m.g.audio.MediaPlayerForm;
import com.zalvodor.m.g.audio.MediaViewScreen;
import com.zalvodor.cache.ui.ProgressItem;
import com.zalvodor.cache.ui.PageBuilder;
import com.zalvodor.cache.ui.QuestionFactory;
import com.zalvodor.cache.ui.PolylineElement;
import com.zalvodor.cache.ui.TableBuilder;
import com.zalvodor.formcontrols.QuizPanelRenderer;
import com.zalvodor.formcontrols.ShuffledGroupRenderer;
import com.zalvodor.formcontrols.SpinnerView;
import com.zalvodor.cache.ui.GridBuilder;
import com.zalvodor.m.task.NavigateTask;
import com.zalvodor.m.task.PageTask;
import com.zalvodor.m.task.SessionTask;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.Params;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.ElementRenderer;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Spacer;

public class AppContext {

    public static AppState app;
    
    public static int[][]keyTableA={
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
    };

    
    public static int[][]keyTableB={
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
        {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
    };
    
    public static int[]seedValues={(int)2l,(int)9l,(int)7l};
    public static long cacheSize=0l;

    public static long startTime=0l;

    /**
     * Empty body, as is afterPage below, so calling either has no effect on the page or the flow.
     */
    public static void beforePage(Page p,Flow flow)
    {
    }

    public static void afterPage(Page p,Flow flow)
    {
    }

    /**
     * Returns null for every id.
     */
    public static ElementRenderer createUnusedActivity(int id)
    {
        return null;
    }
    
    /**
     * Compares id with each renderer class's id in turn and returns a new instance of the first
     * match, so a fresh object is built on every call. If two classes shared an id, only the
     * earlier check could be reached; an id that matches none gives null.
     */
    public static ElementRenderer createActivity(int id)
    {
        if(id==SpinnerView.typeId) return new SpinnerView();
        if(id==PolylineElement.typeId) return new PolylineElement();
        if(id==ProgressItem.typeId) return new ProgressItem();
        if(id==QuizPanelRenderer.typeId) return new QuizPanelRenderer();
        if(id==ShuffledGroupRenderer.typeId) return new ShuffledGroupRenderer();
        if(id==VideoItemHandler.TYPE_ID) return new VideoItemHandler();
        
        return null;
    }
    /**
     * Empty body; AppState.shutdown calls it during teardown, so cleanup added here would run
     * there.
     */
    public static void reset()
    {
    }

	/**
	 * Picks a builder either by exact tag match (compareTo gives 0 only for equal strings) or, for
	 * the position and record cases, by pt.name starting with a prefix (indexOf returns 0). Tests
	 * run top to bottom and the first hit returns, so the tag tests before the position tests win
	 * over them. Example: tag "aud" with pt.name "x" fails every earlier test and reaches
	 * MediaFactory.createAudio; no match at all gives null.
	 */
	public static Element createScreen(String tag, Params pt,Flow flow,Page p) {

		if(tag.compareTo("que")==0)
		  return QuestionFactory.createQuestion(pt,flow,p);
		if(tag.compareTo("rnd")==0)
		  return QuestionFactory.createRandom(pt,flow,p);
		if(tag.compareTo("ans")==0)
		  return QuestionFactory.applyAnswerData(pt,flow,p);
		if(tag.compareTo("hin")==0)
		  return QuestionFactory.addHint(pt,flow,p);
		if(tag.compareTo("ord")==0)
			  return TableBuilder.createCell(pt,flow,p);
		if(tag.compareTo("res")==0)
			  return QuestionFactory.createOptionsView(pt,flow,p);
		if(tag.compareTo("voc")==0)
			  return PageBuilder.createPageElement(pt,flow,p);
		// "positionma" is not a prefix of "positionprema" because they differ at the ninth
		// character, so this test never captures names meant for the next one.
		if(pt.name.indexOf("positionma")==0)
			  return GridBuilder.create(pt,flow,p);
		if(pt.name.indexOf("positionprema")==0)
			  return GridBuilder.runGridCommand(pt,flow,p);
		
		if(tag.compareTo("vid")==0)
		  return com.zalvodor.media.factory.MediaFactory.createVideo(pt,flow,p);
		if(tag.compareTo("aud")==0)
		  return com.zalvodor.media.factory.MediaFactory.createAudio(pt,flow,p);
		
		if(pt.name.indexOf("recordim")==0)
			  return com.zalvodor.media.factory.CaptureFactory.createImage(pt,flow,p);
		if(pt.name.indexOf("recordau")==0)
			  return com.zalvodor.media.factory.CaptureFactory.createAudioCapture(pt,flow,p);
		
		if(pt.name.indexOf("recordvi")==0)
			  return com.zalvodor.media.factory.CaptureFactory.createCamera(pt,flow,p);
		
		
		return null;
	}


	/**
	 * Only "que" builds a real preview. Order cells and positionma items get an empty Spacer as a
	 * placeholder, and every other tag or name, including one that matches no test, gives null.
	 */
	public static Element createPreviewScreen(String tag, Params pt,Flow flow,Page p) {

		if(tag.compareTo("que")==0)
		  return QuestionFactory.showQuestion(pt,flow,p);
		if(tag.compareTo("ord")==0 || pt.name.indexOf("positionma")==0 )
		  return new Spacer();
		if(tag.compareTo("ans")==0 || tag.compareTo("hin")==0 || tag.compareTo("res")==0 || pt.name.compareTo("voc")==0)
		  return null;
		if(tag.compareTo("vid")==0 || tag.compareTo("aud")==0)
		  return null;
		
		if(pt.name.indexOf("recordvi")==0)
		  return null;
		if(pt.name.indexOf("recordau")==0)
			  return null;
		if(pt.name.indexOf("recordvi")==0)
			  return null;
		
		
		
		return null;
	}
	
	/**
	 * Ignores its arguments and returns null, so createCustomAction, which forwards here, also
	 * gives null.
	 */
	public static ItemHandler createNullScreen(String title, String interaction, String target)
    {
        
        return null;
    }

	/**
	 * From here down to resolve, each method passes its arguments unchanged to one implementation
	 * in this class and returns that result.
	 */
	public static ItemHandler createCustomAction(String title, String interaction, String target) {
		return createNullScreen(title, interaction, target);
	}

	public static ItemHandler decodeCustomAction(int id, byte[][] info) {
		return deserializeEvent(id, info);
	}

	/**
	 * getImageIndex returns -1 for every input, so this does too.
	 */
	public static int customImageIndex(boolean pageItem, char type, String title) {
		return getImageIndex(pageItem, type, title);
	}

	/**
	 * createTextOverlay returns null for every input, so this does too.
	 */
	public static String resolveSystem(String text, char type, Flow flow, Page p) {
		return createTextOverlay(text, type, flow, p);
	}

	public static ItemHandler createHandler(char type, String data, String label, String text) {
		return createEventForButton(type, data, label, text);
	}

	public static Element createCustom(String tag, Params pt, Flow flow, Page p) {
		return createScreen(tag, pt, flow, p);
	}

	public static Element createFallback(String tag, Params pt, Flow flow, Page p) {
		return createPreviewScreen(tag, pt, flow, p);
	}

	public static ElementRenderer createByType(int id) {
		return createActivity(id);
	}

	/**
	 * decodeUrl returns its argument, so the URL comes back as given.
	 */
	public static String resolve(String url) {
		return decodeUrl(url);
	}

	/**
	 * Rebuilds an event from its type id; each event's constructor reads its own fields from info.
	 * The ids are checked in order, the first match wins, and an unknown id gives null.
	 */
	public static ItemHandler deserializeEvent(int id,byte[][] info) {
		
		if(id==SessionTask.typeId)
            return new SessionTask(info);
        if(id==NavigateTask.typeId)
            return new NavigateTask(info);
        if(id==PageTask.typeId)
            return new PageTask(info);
        if(id== MediaPlayerForm.TYPE_ID)
            return new MediaPlayerForm(info);
        if(id== MediaViewScreen.TYPE_ID)
            return new MediaViewScreen(info);
	
		
		return null;
	}
	
	/**
	 * Returns null for all input.
	 */
	public static String createTextOverlay(String text,char type,Flow flow,Page p) {

		return null;
	}

	/**
	 * Returns -1 for all input.
	 */
	public static int getImageIndex(boolean pageItem,char type,String title) {

		return -1;
	}
	
	/**
	 * Returns url as given; decode below forwards here.
	 */
	public static String decodeUrl(String url) {

		return url;
	}
	public static String decode(String url) { return decodeUrl(url); }
	
	/**
	 * Only type 'v' builds an event. label holds four '|'-separated ints: direction, group,
	 * ascending flag (1 = true) and position. data splits on '<' into two action strings.
	 * Example: label "0|5|1|2" with data "a<b" gives PageTask(5,true,2,"a","b"), while a nonzero
	 * direction gives a NavigateTask. Parse and index errors are logged, and null is returned.
	 */
	public static ItemHandler createEventForButton(char type, String data,
			String label, String text) {
		
		// Every other type returns before any parsing, so its data and label are never examined.
		if(type!='v')return null;
		
		try {
			String[] action=ArrayUtils.split(data,'<');
			String[] parts=ArrayUtils.split(label,'|');
			int direction=Integer.parseInt(parts[0]);
			int group=Integer.parseInt(parts[1]);
			// Only a value that parses to exactly 1 counts as ascending; 0, 2 and -1 all give
			// false.
			boolean ascending=Integer.parseInt(parts[2])==1;
			int position=Integer.parseInt(parts[3]);
			
			if(direction==0)
			    return new PageTask(group,ascending,position,action[0],action[1]);
			return new NavigateTask(direction,group,ascending,position,action[0],action[1]);
			
		} catch (Exception e) {
			ArrayUtils.logError(e,"getEventForButton-MLE");
		}	
		return null;
	}

	
}
