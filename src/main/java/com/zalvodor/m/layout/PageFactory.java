/*
 * Routes parsed tags to the factory that builds their layout element, or to AppContext for any tag
 * not matched here. A preview variant runs the same tests but returns null, a Spacer placeholder
 * or an AppContext preview screen instead of real elements. The class also creates renderers from
 * stored type ids and answers named system properties as strings. openPageStream builds markup for
 * a folder listing from KeyCodes' folder tree and returns it as a reader for the page parser,
 * using getPathTitle for the heading.
 */
package com.zalvodor.m.layout;

import com.zalvodor.app.AppState;
import com.zalvodor.app.AppContext;
import com.zalvodor.core.tags.MenuBuilder;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Spacer;
import com.zalvodor.gui.render.CheckBoxRenderer;
import com.zalvodor.gui.render.ElementRenderer;
import com.zalvodor.core.tags.image.ChoiceItem;
import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.gui.render.TextRenderer;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.util.Resources;
import com.zalvodor.media.util.Params;
import com.zalvodor.media.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Maps parsed page tags to layout elements; tags not matched here fall through to AppContext.
 */
public class PageFactory {

	/**
	 * Tests run in order and the first match wins; some compare the full name exactly and others
	 * only check that shortName starts with a prefix, e.g. a shortName of "menu" matches
	 * indexOf("men")==0 and goes to buildMenu, while "but" must match exactly.
	 */
	public static Element createElement(Params p, Flow flow, Page page) {
		if (p.name == null)
			return null;
		String prefix = p.shortName;
		if (p.name.compareTo("br")==0)
			return LayoutTags.layoutBreak(p,flow,page);
		else if (prefix.indexOf("fo")==0)
			return FontTags.applyFontTags(p, flow, page);
		else if (prefix.indexOf("im") == 0)
			return ImageTags.renderImageTag(p, flow, page);
		else if (prefix.indexOf("li")==0|| prefix.indexOf("men")==0||prefix.compareTo("but")==0)
			return MenuBuilder.buildMenu(p, flow, page);
		else if (p.name.compareTo("hr")==0)
			return LayoutTags.createRule(p, flow);
		else if (prefix.compareTo("bac") == 0)
			return MenuBuilder.buildDefaultMenu(p, flow, page);
		else if (prefix.compareTo("tex")==0)
			return TextInputFactory.createTextInput(p, flow, page);	
		else if (prefix.compareTo("che")==0)
			return CheckboxFactory.createCheckbox(p, flow, page);
		else if (p.name.compareTo("out")==0)
			return ConditionTags.printProperty(p, flow, page);
		else if (prefix.indexOf("ini") == 0)
			return ImageTags.renderInlineImage(p, page, flow);
		else if (p.name.indexOf("eval")==0)
			return ConditionTags.evalTag(p, flow, page);
		else if (p.name.indexOf("sele")==0)
			return ItemBuilder.createItem(p, flow, page);
		else if (p.name.indexOf("spa") == 0)
			return LayoutTags.repeatChar(p, flow);
		// Every tag not matched above is handed to AppContext with its shortName.
		return AppContext.createScreen(prefix, p, flow, page);
	}
		
	/**
	 * Tags that take no room in a preview give null, and input-like tags (tex, che, key, sele)
	 * give an empty Spacer to hold their place; "ini" and "spa" have no branch here, so they reach
	 * createPreviewScreen.
	 */
	public static Element createElement(String path, Params p, Flow flow, Page page) {
		if (p.name == null)
			return null;
		
		String prefix = p.shortName;
		if (p.name.compareTo("br")==0)
			return null;
		else if (prefix.indexOf("fo")==0)
			return null;
		else if (prefix.indexOf("im") == 0)
			return null;
		else if (prefix.indexOf("li")==0|| prefix.indexOf("men")==0||prefix.compareTo("but")==0)
			return null;
		else if (p.name.compareTo("hr")==0)
			return null;
		else if (prefix.compareTo("bac") == 0)
			return null;
		else if (prefix.compareTo("tex")==0)
			return new Spacer();	
		else if (prefix.compareTo("che")==0)
			return new Spacer();
		else if (p.name.compareTo("out")==0)
			return null;
		else if (prefix.compareTo("key") == 0)
			return new Spacer();
		else if (p.name.indexOf("eval")==0)
			return null;
		else if (p.name.indexOf("sele")==0)
			return new Spacer();
		
		return AppContext.createPreviewScreen(prefix, p, flow, page);
	}
	
	/**
	 * Builds a renderer for a stored type id; ids not known here are handed to AppContext.
	 */
	public static ElementRenderer createByType(int type) {
		if (type == ChoiceBase.TYPE_ID)
			return new ChoiceBase();
		if (type == CheckBoxRenderer.TYPE_ID)
			return new CheckBoxRenderer();
		if (type == 7) // text renderer
			return new TextRenderer();
		if (type == ChoiceItem.TYPE)
			return new ChoiceItem();
		return AppContext.createActivity(type);
	}
	
	public static String getSystemProperty(String prop, char ctype, Flow flow, Page page) {
		// Most properties are matched on the lower-cased name, but "bt" and "keys" are compared
		// against the original prop and so match only in lower case.
		String name = prop.toLowerCase(); 
		if (name.compareTo("contenttypes") == 0)
			return "";
		else if (prop.compareTo("bt") == 0)
		{
			String btver = System.getProperty("bluetooth.api.version");
			// If either Bluetooth property exists this returns its value; otherwise control falls
			// through to AppContext.createTextOverlay.
			if (btver != null || System.getProperty("bluetooth.connected.devices.max")!=null)
				return btver != null ? btver : System.getProperty("bluetooth.connected.devices.max");
		} 
		else if (prop.compareTo("keys")==0){
			StringBuffer s = new StringBuffer();
			// Each code is followed by a comma, so codes {a, b} yield "a,b,".
			for (int i=0;i<KeyCodes.codes.length;i++){
				s.append(KeyCodes.codes[i]);
				s.append(',');
			}
			return s.toString();
		} 
		else if (name.compareTo("memtotal") == 0)
		{
				return TextUtil.formatSize(Resources.runtime.totalMemory());
		} 
		else if (name.compareTo("memfree") == 0)
		{
			return TextUtil.formatSize(Resources.runtime.freeMemory());
		}
		else if (name.compareTo("discmemfree") == 0)
		{
			return TextUtil.formatSize(KeyCodes.freeDiscMemory());
		}
		else if (name.compareTo("transfered") == 0)
		{
			return TextUtil.formatSize(KeyCodes.bytesTransferred);
		}
		else if (name.compareTo("transfercosts") == 0)
		{
			//factor * transfered / divisor

			long t = KeyCodes.bytesTransferred;
			// Factor, divisor and byte count are each raised to at least 1 before multiplying in
			// long arithmetic; e.g. t=5000, f=3, d=1000 gives 15000/1000 = 15, while a result of 0
			// or less is returned as "0".
			int d = KeyCodes.costDivisor;
			int f = KeyCodes.costFactor;
			if (f<1)
				f=1;
			if (d<1)
				d=1;
			if (t<1)
				t=1;
			int costs = (int)(t * f / d);
			if (costs > 0)
				return ""+costs;
			return "0";
		}
		else if (name.compareTo("cachesize") == 0)
		{
			// Integer division truncates, so 1536 yields "1KB".
			return ""+(AppContext.cacheSize / 1024) + "KB";
		}
		else if (name.compareTo("cacheused") == 0)
		{
			return ""+(AppState.instance.counter / 1024) + "KB";
		}
		// Reached for unknown properties and for "bt" when no Bluetooth property exists.
		return AppContext.createTextOverlay(prop, ctype, flow, page);
	}
	/**
	 * A new panel starts once more than this many items have been written, so the value 9 gives
	 * ten items per panel.
	 */
	public static int itemsPerRow = 9;
	/**
	 * The desktop variant only swaps the link extension, category, title string, back target and
	 * button icon; the markup built below is otherwise the same.
	 */
	public static InputStreamReader openPageStream(String folder, boolean desktopFile) {
		String ext = "sr", category = "0", btn = "44",  back ="index";
		int title = Resources.titleId; 
		if (desktopFile){
			ext = "srd"; category = "0d"; title = Resources.settingsTitleId; back ="einstellungen.xml"; btn = "22";
		}
		
		int parent = 0;
		// A non-numeric folder parses to the default -1, so it, like a negative number,
		// reaches the path lookup.
		int id = TextUtil.parseIntOr(folder, -1);
		// A non-numeric folder also parses to -1 here, so both it and a negative number are looked
		// up as a path.
		if (id < 0) { //path
			id = KeyCodes.findId(folder);
		}
		String pageTitle = Resources.getString(title) + ": "
				+ TextUtil.escapeHtml(getPathTitle(id));
		parent = KeyCodes.getParentId(id);
		// At the root (id 0 with parent 0) back points to the fixed back target plus "|y";
		// otherwise to the parent and category, e.g. parent 2 in the normal mode gives "2|0".
		String out = "<ps t=\""+pageTitle+"\" ico=\"21\" back=\""+((id==0 && parent==0)?(back+"|y"):(parent+"|"+category))+"\"><pa>";
		int[] folders = KeyCodes.getChildIds(id);
		long[] files = KeyCodes.getChildHandles(id);
		
		int panelItems = 0;
		if (folders.length > 0)
			for (int i=folders.length - 1;i >= 0;i--) {
				out += MenuBuilder.menuTag(""+folders[i], category,
						KeyCodes.getFolderName(folders[i]), "21", 'l');
				panelItems++;
				if (panelItems > itemsPerRow && i+1<folders.length) {
					panelItems = 0;
					out += "</pa><pa>";
				}
			}
		
		for (int i = files.length - 1; i >= 0; i--) {
			out += MenuBuilder.menuTag(files[i] + "",
					ext, KeyCodes.getHandleTitle(files[i]),
					btn, 'l');
			panelItems++;
			if (panelItems > itemsPerRow && i+1<files.length) {
				panelItems = 0;
				out += "</pa><pa>";
			}
		}

		// An empty folder gets a message string so the panel is not left blank.
		if ((files.length <= 0) && (folders.length <= 0)) {
			out += Resources.getString(Resources.emptyMessageId);
		}
		out += "</pa></ps>";
		// The string is encoded with the platform default charset and the reader decodes it with
		// the same default.
		return new InputStreamReader(
				new ByteArrayInputStream(out.getBytes()));
	}

	/**
	 * Walks parent ids up to the root and joins folder names with " > ", e.g. folder 7 under
	 * folder 3 under the root gives "name of 3 > name of 7"; id 0 returns the root title instead.
	 */
	public static String getPathTitle(int categoryId) {
		if (categoryId == 0)
			return Resources.getString(Resources.rootTitleId);
		String path = KeyCodes.getFolderName(categoryId);
		int id = KeyCodes.getParentId(categoryId);
		if (id == 0)
			return path;
		while (id > 0) {
			path = KeyCodes.getFolderName(id) + " > " + path;
			id = KeyCodes.getParentId(id);
		}
		return path;
	}
}
